/*
 * Callbacks marking when a WheelView's scrolling starts and when it ends.
 */
package com.garvefen.mobipower.view;

public interface OnWheelScrollListener {
	
	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);
}
