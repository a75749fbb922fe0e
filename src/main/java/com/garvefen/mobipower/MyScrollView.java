/*
 * Scroll view that also detects a rightward swipe. It tracks each gesture with a VelocityTracker,
 * and on release it calls the close listener when horizontal travel and speed both beat the
 * vertical ones and their thresholds. Every event still goes to ScrollView, so vertical scrolling
 * keeps working.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

import com.garvefen.mobipower.util.Constants;

public class MyScrollView extends ScrollView {

	private float xDistance, yDistance, xLast, yLast;

	private float xVeloccity, yVeloccity;

	private boolean moved = false;

	private Activity mActivity;

	private VelocityTracker tracker;

	private OnCloseActivityListener onCloseActivityListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(ev);// 将滑动事件逐个纪录下来
		// A unit of 1000 gives velocities in pixels per second.
		tracker.computeCurrentVelocity(1000);// 调用下面两个方法之前，必须先调这个方法
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// X keeps its sign, so only a rightward fling counts; Y uses its magnitude.
			xVeloccity = tracker.getXVelocity(); // 系统测出来的
			yVeloccity = Math.abs(tracker.getYVelocity()); // 系统测出来的
			// The first move overwrites the down point as the start of travel.
			if (!moved) {
				moved = true;
				xLast = ev.getX();
				yLast = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			float curX = ev.getX();
			float curY = ev.getY();
			xDistance = curX - xLast;
			yDistance = Math.abs(curY - yLast);
			// Example: x going from 100 to 400 with 30 px of vertical drift gives 300 against 30;
			// close fires only if 300 and the x velocity also pass their thresholds, and the
			// listener must be set by then.
			if (xDistance > yDistance && xVeloccity > yVeloccity
					&& xDistance > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
					&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				onCloseActivityListener.close();
			}
			moved = false;
			xDistance = yDistance = 0f;
			xLast = yLast = 0f;
			// The tracker is recycled here, and a new one is obtained at the next touch event.
			tracker.recycle();
			tracker = null;
			xVeloccity = 0f;
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnCloseActivityListener {
		public void close();
	}

	public void setOnCloseActivityListener(OnCloseActivityListener onCloseActivityListener) {
		this.onCloseActivityListener = onCloseActivityListener;
	}

}
