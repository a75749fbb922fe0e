/*
 * Forwards every scroll offset change to one optional listener, after the base class has handled
 * it; setting a new listener replaces the old one, and null stops the reports.
 */
package com.garvefen.mobipower.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its HorizontalsScrollViewListener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	private HorizontalsScrollViewListener scrollViewListener = null;

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(HorizontalsScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Until a listener is set, scrolling reports nothing.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
