/* Stand-in for the Baidu map SDK's Marker: a marker the map holds, made from the MarkerOptions added;
 * handed to BaiduMap.OnMarkerClickListener when it is tapped. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker {

	final MarkerOptions options;

	Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
