/*
 * Callback reporting new and old scroll offsets of an ObservableHorizontalScrollView.
 */
package com.garvefen.mobipower.view;

public interface HorizontalsScrollViewListener {
	public void onScrollChanged(ObservableHorizontalScrollView scrollView,

	int x, int y, int oldx, int oldy);
}
