/* Stand-in for the Baidu map SDK's MapStatusUpdateFactory: makes the MapStatusUpdates BaiduMap applies. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

	private MapStatusUpdateFactory() {
	}

	public static MapStatusUpdate newLatLng(LatLng target) {
		MapStatusUpdate u = new MapStatusUpdate();
		u.target = target;
		return u;
	}

	public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
		MapStatusUpdate u = new MapStatusUpdate();
		u.target = target;
		u.zoom = zoom;
		return u;
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		MapStatusUpdate u = new MapStatusUpdate();
		u.target = status.target;
		u.zoom = status.zoom;
		return u;
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		MapStatusUpdate u = new MapStatusUpdate();
		u.zoom = zoom;
		return u;
	}

	/** Centres the bounds and zooms so that they fit the map view. */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		MapStatusUpdate u = new MapStatusUpdate();
		u.bounds = bounds;
		return u;
	}

	/** Centres the bounds and zooms so that they fit width x height pixels (the view's size when not positive). */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
		MapStatusUpdate u = newLatLngBounds(bounds);
		u.width = width;
		u.height = height;
		return u;
	}
}
