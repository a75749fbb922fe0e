/*
 * Callback reporting new and old scroll offsets of an ObservableScrollView.
 */
package com.garvefen.mobipower.view;

public interface ScrollViewListener {
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);
}
