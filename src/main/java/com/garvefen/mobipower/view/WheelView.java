/*
 * Two pieces of state drive the wheel: the float mPosition, which moves smoothly, and the integer
 * mCurrentItem, which setPosition keeps at the rounded position and changeCurrent reports only
 * when it differs. Touch moves feed setPosition directly, and release hands off to snapTo, whose
 * ValueAnimator feeds setPosition every frame until it lands on a whole item. A new touch or
 * setCurrentItem cancels that animator, and a cancelled run skips finishScrolling, so the finished
 * event comes only from a snap that completes. Drawing reads mPosition alone.
 */
package com.garvefen.mobipower.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garvefen.mobipower.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the adapter's items in a column, the current one in the middle band.
 * A drag turns the wheel (the current item follows the row in the band, and each change is
 * reported to the changing listeners); on release it coasts a little and snaps to an item, and
 * the scrolling listeners hear when a drag starts and when the wheel has come to rest.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	/**
	 * Null means no items: getItemsCount returns 0, drawing stops after the band, and touches are
	 * ignored.
	 */
	private WheelAdapter mAdapter;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	private int mCurrentItem = 0;
	/** Scroll position in items: the current item is the one nearest to it. */
	private float mPosition = 0;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable mBackground;
	private final Drawable mCenterBand;
	/**
	 * Pixels per row, 2.2 times the text size; it also converts drag distance in pixels to items.
	 */
	private final int mItemHeight;

	/**
	 * True from the first move of a drag until an uncancelled snap ends; it pairs each started
	 * report with one finished report.
	 */
	private boolean mScrolling;
	private float mLastY;
	private VelocityTracker mVelocityTracker;
	/**
	 * The running snap, or null; stopAnimation and finishScrolling clear it.
	 */
	private ValueAnimator mAnimator;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mItemHeight = (int) (textSize * 2.2f);
		mBackground = getResources().getDrawable(R.drawable.wheel_bg);
		mCenterBand = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		// Stopped so that a running snap does not keep moving the wheel once the items change.
		stopAnimation();
		int count = getItemsCount();
		// Keeps the current item inside the new count without telling the listeners; with an empty
		// adapter it becomes 0. Example: item 7 and a new adapter of 5 items gives item 4.
		if (mCurrentItem >= count) {
			mCurrentItem = Math.max(0, count - 1);
		}
		// Puts the wheel exactly on that item, dropping any fractional position.
		mPosition = mCurrentItem;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Moves the wheel to the item at once; the changing listeners hear of a change. */
	public void setCurrentItem(int index) {
		// Out-of-range indexes, and any index while there are no items, are ignored.
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		stopAnimation();
		mPosition = index;
		changeCurrent(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private void changeCurrent(int index) {
		// Listeners hear only real changes, with the old and the new index.
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	/** Sets the scroll position (clamped to the items) and follows it with the current item. */
	private void setPosition(float position) {
		int count = getItemsCount();
		// Clamps to 0 through count-1; with no items, min gives -1 and max then gives 0. Example:
		// with three items, 1.6 stays 1.6 and makes item 2 current, while 2.7 is clamped to 2.
		mPosition = Math.max(0, Math.min(position, count - 1));
		if (count > 0) {
			changeCurrent(Math.round(mPosition));
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
		// Width fits the longest item measured in one-CJK-character widths, at least two, plus one
		// row height; height fits mVisibleItems rows, so 5 rows of 50 px with no padding ask for
		// 250 px. resolveSize lets the parent's spec override both.
		int width = (int) (Math.max(maxLength, 2) * mTextPaint.measureText("字")) + mItemHeight
				+ getPaddingLeft() + getPaddingRight();
		int height = mVisibleItems * mItemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mBackground.setBounds(0, 0, width, height);
		mBackground.draw(canvas);

		// Centre of the padded area; the band is one row high around it and spans the full width.
		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
		mCenterBand.setBounds(0, (int) (centerY - mItemHeight / 2f), width, (int) (centerY + mItemHeight / 2f));
		mCenterBand.draw(canvas);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Moves the baseline so that the text is centred vertically on y.
		float textOffset = -(mTextPaint.descent() + mTextPaint.ascent()) / 2;
		int half = mVisibleItems / 2 + 1;
		// Reaches one row past the visible half on each side so that partly shown edge rows are
		// drawn. Example: 5 visible items gives half 3, and at position 4.4 rows 1 to 8 are drawn,
		// cut to the items.
		int first = Math.max(0, (int) Math.floor(mPosition) - half);
		int last = Math.min(count - 1, (int) Math.ceil(mPosition) + half);
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
		for (int i = first; i <= last; i++) {
			float distance = i - mPosition;
			float y = centerY + distance * mItemHeight;
			// Rows fade as they leave the middle band.
			float fade = Math.max(0f, 1f - Math.abs(distance) / (half + 0.5f));
			// The current row is drawn darker (0x20 grey) than the others (0x70).
			int grey = i == mCurrentItem ? 0x20 : 0x70;
			// Alpha falls linearly to 0 at half + 0.5 rows away; with half 3, a row 1.75 rows off
			// keeps half its opacity.
			mTextPaint.setColor(Color.argb((int) (255 * fade), grey, grey, grey));
			String text = mAdapter.getItem(i);
			// A null item leaves its row empty.
			if (text != null) {
				canvas.drawText(text, centerX, y + textOffset, mTextPaint);
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled or empty lets the touch go elsewhere, and no tracker is
		// started.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopAnimation();
			mLastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The start is reported once per drag, on the first move rather than on the down.
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			// A finger moving down (y growing) lowers the position and brings earlier items to the
			// centre; one row height of travel moves one item.
			setPosition(mPosition - (event.getY() - mLastY) / mItemHeight);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			// A cancelled gesture gets no fling and simply snaps to the nearest item. Example: at
			// position 3.2, with rows of 50 px and a release speed of -400 px/s, the target is
			// round(3.2 + 2) = 5.
			float velocity = event.getAction() == MotionEvent.ACTION_UP ? mVelocityTracker.getYVelocity() : 0;
			// The tracker is recycled after each gesture, and the next down obtains a fresh one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Coast for about a quarter second at the release speed, then settle on an item.
			snapTo(Math.round(mPosition - velocity * 0.25f / mItemHeight));
			break;
		}
		return true;
	}

	private void snapTo(int target) {
		// Clamped again because a fast fling can point past either end.
		target = Math.max(0, Math.min(target, getItemsCount() - 1));
		float distance = Math.abs(target - mPosition);
		mAnimator = ValueAnimator.ofFloat(mPosition, target);
		// Duration adds 60 ms per item of distance to a 150 ms base, capped at 600 ms; a 2.5-item
		// snap takes 300 ms.
		mAnimator.setDuration((long) Math.min(600, 150 + distance * 60));
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPosition((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// One flag per run: cancel is followed by end, and this flag keeps a cancelled snap
			// from reporting the wheel at rest.
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					finishScrolling();
				}
			}
		});
		mAnimator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			// Cancelling leaves mScrolling set, so a drag that interrupts a snap reports no second
			// start.
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	private void finishScrolling() {
		mAnimator = null;
		// Finished is reported only when a drag set mScrolling, so a snap after a tap with no move
		// stays silent.
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
