/* Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map's centre and zoom, or a fit to
 * bounds, made by MapStatusUpdateFactory and applied by BaiduMap. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	LatLng target;
	float zoom = Float.NaN;
	LatLngBounds bounds;
	int width;
	int height;

	MapStatusUpdate() {
	}

	/** The status after this update; a fit to bounds without a size of its own uses the view's. */
	MapStatus applyTo(MapStatus current, int viewWidth, int viewHeight) {
		LatLng newTarget = current.target;
		float newZoom = current.zoom;
		if (bounds != null) {
			newTarget = bounds.getCenter();
			int w = width > 0 ? width : viewWidth;
			int h = height > 0 ? height : viewHeight;
			if (w > 0 && h > 0) {
				newZoom = BaiduMap.fitZoom(bounds, w, h);
			}
		} else {
			if (target != null) {
				newTarget = target;
			}
			if (!Float.isNaN(zoom)) {
				newZoom = zoom;
			}
		}
		newZoom = Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, newZoom));
		return new MapStatus(newTarget, newZoom);
	}
}
