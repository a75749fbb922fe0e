/* Stand-in for the Baidu map SDK's UiSettings: takes the gesture and compass switches; the plain map
 * stand-in has no compass and no gestures to switch. */
package com.baidu.mapapi.map;

public class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
