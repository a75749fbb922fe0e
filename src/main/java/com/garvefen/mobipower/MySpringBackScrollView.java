package com.garvefen.mobipower;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garvefen.mobipower.util.Constants;

/**
 * A ScrollView that snaps to a whole multiple of the row height on release, and calls springBack
 * when released at the top.
 */
public class MySpringBackScrollView extends ScrollView {

	private Bitmap image;
	private int scrollCount = 0;
	private int iamgeY;
	private float mLastX;
	private int scrollY;
	private int height;
	private boolean scrollUp = true;

	private OnSpringBackListener onSpringBackListener;
	private ScrollViewListener scrollViewListener = null;

	interface OnSpringBackListener {
		public void springBack();
	}

	public interface ScrollViewListener {
		void onScrollChanged(MySpringBackScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	public MySpringBackScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		image = BitmapFactory.decodeResource(getResources(), R.drawable.walk);
		// The image height is used only as the snap threshold, at half of it, in onTouchEvent.
		iamgeY = image.getHeight();
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// The row height is set by RouteHolder after it measures a row. A zero value makes the
		// integer division on ACTION_UP throw.
		height = Constants.PATH_LISTVIEW_ITEM_HEIGHT;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getY();
			break;
		case MotionEvent.ACTION_UP:

			// dispatchTouchEvent runs before onTouchEvent, so the scrollY read here is the value
			// onTouchEvent snaps from.
			scrollY = this.getScrollY();
			float mUpx = ev.getY();
			// At the top, a release after dragging downwards calls springBack while scrollUp is
			// true. Otherwise the second release at the top does. scrollCount is reset only when
			// snapping forward to the next row.
			if (scrollY == 0) {
				scrollCount++;
				if (scrollUp && (mUpx - mLastX) > 0) {
					 onSpringBackListener.springBack();
					scrollUp = true;

				} else if (scrollCount == 2) {
					 onSpringBackListener.springBack();
					scrollUp = true;
				}
			}
			break;

		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean handled = false;
		height = Constants.PATH_LISTVIEW_ITEM_HEIGHT;
		switch (action) {
		case MotionEvent.ACTION_UP:
			// For example, scrollY 250 and height 100 give 2 rows and a remainder of 50. With a 80
			// px image the threshold is 40, so it snaps to 300; a remainder of 30 snaps to 200. A
			// remainder exactly at the threshold does not snap.
			int rows = (int) Math.floor(scrollY / height);

			double remainder = scrollY % height;// 余数

			if (remainder > iamgeY * 0.5) {
				int target = (rows + 1) * height;
				 this.smoothScrollTo(0, target);
				scrollUp = false;
				scrollCount = 0;
			} else if (remainder < iamgeY * 0.5) {
				int target = rows * height;
				this.smoothScrollTo(0, target);
			}
			// ACTION_UP is consumed here and never passed to super, so no fling starts after the
			// snap.
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onTouchEvent(ev);
		}

		return handled;
	}

	public void setOnSpringBackListener(OnSpringBackListener onSpringBackListener) {
		this.onSpringBackListener = onSpringBackListener;
	}

}
