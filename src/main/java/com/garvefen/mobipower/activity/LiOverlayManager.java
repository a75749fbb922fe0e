package com.garvefen.mobipower.activity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a set of overlays (the route's markers and lines) on a map, fits the map to them, and
 * centres the map on a marker that is tapped.
 */
public class LiOverlayManager implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap mBaiduMap;
	private List<OverlayOptions> mOverlayOptions = new ArrayList<OverlayOptions>();

	public LiOverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public void setData(List<OverlayOptions> overlayOptions) {
		mOverlayOptions = overlayOptions;
	}

	/** Adds the overlays to the map. */
	public void addToMap() {
		for (OverlayOptions options : mOverlayOptions) {
			mBaiduMap.addOverlay(options);
		}
	}

	/** Fits the map to the bounds of the markers and lines. */
	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean hasPoint = false;
		for (OverlayOptions options : mOverlayOptions) {
			if (options instanceof MarkerOptions) {
				builder.include(((MarkerOptions) options).getPosition());
				hasPoint = true;
			} else if (options instanceof PolylineOptions) {
				for (LatLng point : ((PolylineOptions) options).getPoints()) {
					builder.include(point);
					hasPoint = true;
				}
			}
		}
		if (hasPoint) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(marker.getPosition()));
		return true;
	}
}
