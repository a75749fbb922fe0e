/* Stand-in for the Baidu map SDK's OverlayOptions: the description of one thing drawn on the map
 * (marker, polyline, ground image). BaiduMap keeps them and draws them in zIndex order. */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;

public abstract class OverlayOptions {

	int zIndex;

	public int getZIndex() {
		return zIndex;
	}

	abstract void draw(Canvas canvas, BaiduMap map, Resources res);
}
