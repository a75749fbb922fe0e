/*
 * Draws a sine wave across the view and places the adapter's marks on it, one third of the width
 * apart, so the user can move the selection along them. mOffset is the one scroll position that
 * drawing, dragging and the settle animation all read and write. mSelected is set by setAdapter,
 * pulled back into range in onDraw and otherwise changed only by select, which also moves the
 * adapter's current index to the selection minus one. While the view is resumed, a runnable posted
 * every 50 ms advances the wave's phase. setAdapter needs a non-null adapter, since it calls
 * getCount on it at once.
 */
package com.garvefen.mobipower.wavepager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

/**
 * The day marks laid along a gently moving wave, three to a screen width, the selected one in
 * the middle. A horizontal drag (when touchable) scrolls the marks and settles on the nearest
 * one; scrollControl steps one mark left or right; a tap selects the tapped mark and reports a
 * click. Settling on another mark tells the adapter (onSelected). The wave moves between
 * onResume and onPause.
 */
public class MobiWavePager extends View {

	/**
	 * Called when a touch ends without becoming a drag, wherever the tap lands, even outside every
	 * mark.
	 */
	public interface OnWaveClickListener {
		void onWaveClick();
	}

	/**
	 * With PHASE_STEP at 0.08 radians per 50 ms frame, the wave advances 1.6 radians a second, one
	 * full cycle in about 3.9 s.
	 */
	private static final long FRAME_DELAY = 50;
	private static final float PHASE_STEP = 0.08f;

	private WaveAdapter mAdapter;
	private OnWaveClickListener mWaveClickListener;
	/**
	 * Until setTouchable(true), onTouchEvent returns false, so touches pass on to the parent.
	 */
	private boolean mTouchable = false;

	/** The selected mark, in the middle of the view at rest. */
	private int mSelected = 0;
	/** Horizontal scroll in pixels: mark i is centred when mOffset == i * spacing. */
	private float mOffset = 0;
	/**
	 * Radians added to the sine argument; it keeps growing for as long as the view stays resumed.
	 */
	private float mPhase = 0;
	/**
	 * Keeps onResume from posting the runnable twice, and tells the runnable whether to post
	 * itself again.
	 */
	private boolean mResumed = false;

	private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mWavePath = new Path();
	private final float mDensity;
	private final int mTouchSlop;

	private float mDownX;
	private float mLastX;
	private boolean mDragging;
	/**
	 * Obtained on the first handled event of a gesture and recycled by endTouch on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Non-null only while a settle animation runs; stopScroll cancels it and clears the field.
	 */
	private ValueAnimator mScrollAnimator;

	/**
	 * Posts itself again only while mResumed is set, so onPause clears the flag and also removes
	 * any post still pending.
	 */
	private final Runnable mWaveRunnable = new Runnable() {
		@Override
		public void run() {
			mPhase += PHASE_STEP;
			invalidate();
			if (mResumed) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public MobiWavePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mWavePaint.setStyle(Paint.Style.STROKE);
		mWavePaint.setStrokeWidth(2 * mDensity);
		mWavePaint.setColor(0x99FFFFFF);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.WHITE);
	}

	/**
	 * Selects the last mark, or 0 when there are none, so with 5 marks the selection is 4 and the
	 * adapter's index is 3. Before layout getWidth() is 0, so mOffset becomes 0 here and
	 * onSizeChanged recomputes it.
	 */
	public void setAdapter(WaveAdapter adapter) {
		stopScroll();
		mAdapter = adapter;
		// The newest mark, the last, is selected at start.
		mSelected = Math.max(0, adapter.getCount() - 1);
		// attach sets the index without calling onSelected, so this starting state is not reported
		// as a user choice.
		adapter.attach(this, mSelected - 1);
		mOffset = mSelected * getSpacing();
		invalidate();
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}

	public void setOnWaveClickListener(OnWaveClickListener listener) {
		mWaveClickListener = listener;
	}

	/** Steps the selection one mark to the left (older) when true, to the right when false. */
	public void scrollControl(boolean left) {
		// Does nothing without an adapter or past either end; otherwise it slides, and select
		// reports the change when the slide arrives.
		if (mAdapter == null) {
			return;
		}
		int target = mSelected + (left ? -1 : 1);
		if (target >= 0 && target < mAdapter.getCount()) {
			scrollToMark(target);
		}
	}

	public void onResume() {
		if (!mResumed) {
			mResumed = true;
			post(mWaveRunnable);
		}
	}

	public void onPause() {
		mResumed = false;
		removeCallbacks(mWaveRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops both the wave frames and any running settle, so neither keeps invalidating the
		// detached view.
		removeCallbacks(mWaveRunnable);
		stopScroll();
		super.onDetachedFromWindow();
	}

	/**
	 * One third of the width, so the centred selection has one neighbour on each side; it is 0
	 * before layout.
	 */
	private float getSpacing() {
		return getWidth() / 3f;
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * Keeps the scroll between mark 0 and the last mark: width 900 with 4 marks gives a spacing of
	 * 300 and a range of 0 to 900. With no marks the range collapses to 0.
	 */
	private float clampOffset(float offset) {
		return Math.max(0, Math.min(offset, Math.max(0, getCount() - 1) * getSpacing()));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stopScroll();
		// Re-centres on the selection at the new spacing; cancelling first stops an animation from
		// writing an offset measured in the old width.
		mOffset = mSelected * getSpacing();
	}

	/**
	 * The wavelength is two spacings, so mark i gets sin(πi + phase) and neighbouring marks sit at
	 * mirrored heights. At phase π/2, mark 0 lies one amplitude below baseY (screen y grows
	 * downward) and mark 1 one amplitude above it.
	 */
	private float waveY(float contentX, float baseY, float amplitude) {
		float wavelength = 2 * getSpacing();
		return baseY + amplitude * (float) Math.sin(2 * Math.PI * contentX / wavelength + mPhase);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		int count = getCount();
		// The adapter may have shrunk since the last frame. The selection and offset are clamped
		// directly, without calling select, so the adapter is not told.
		if (mSelected >= count) {
			mSelected = Math.max(0, count - 1);
			mOffset = clampOffset(mOffset);
		}
		float spacing = getSpacing();
		float centerX = width / 2f;
		float baseY = height * 0.55f;
		float amplitude = height * 0.1f;

		// The wave scrolls with the marks: x on screen is content x - mOffset + centerX.
		mWavePath.reset();
		// Samples every 4 px and maps each screen x back to content x, so the drawn line passes
		// through the mark positions as they scroll.
		for (int x = 0; x <= width; x += 4) {
			float y = waveY(x + mOffset - centerX, baseY, amplitude);
			if (x == 0) {
				mWavePath.moveTo(x, y);
			} else {
				mWavePath.lineTo(x, y);
			}
		}
		canvas.drawPath(mWavePath, mWavePaint);

		mMarkPaint.setColor(0x44FFFFFF);
		// A one-dp line at the centre, where the selection comes to rest; it is drawn even when
		// there are no marks.
		canvas.drawRect(centerX - mDensity / 2, 0, centerX + mDensity / 2, height, mMarkPaint);

		if (count == 0) {
			return;
		}
		// The smaller of height/14 and spacing/6. Even the selected mark's 1.4× circle (0.23
		// spacing) plus a neighbour's circle (0.17) stays well under one spacing.
		float radius = Math.min(height / 14f, spacing / 6f);
		// Only marks near the view are fetched, plus one extra on each side for circles and text
		// that cross an edge. With spacing 300, centerX 450 and mOffset 900: first = floor(1.5) −
		// 1 = 0, and last = ceil(4.5) + 1 = 6 before it is clamped to count − 1.
		int first = Math.max(0, (int) Math.floor((mOffset - centerX) / spacing) - 1);
		int last = Math.min(count - 1, (int) Math.ceil((mOffset + centerX) / spacing) + 1);
		for (int i = first; i <= last; i++) {
			MobiWaveMark mark = mAdapter.getItemMark(i);
			// A null mark leaves a gap, but its slot still counts for spacing and selection.
			if (mark == null) {
				continue;
			}
			float contentX = i * spacing;
			float x = contentX - mOffset + centerX;
			float y = waveY(contentX, baseY, amplitude);
			boolean selected = i == mSelected;
			float r = selected ? radius * 1.4f : radius;

			mMarkPaint.setColor(selected ? 0xFFFFA032 : 0xFFFFFFFF);
			canvas.drawCircle(x, y, r, mMarkPaint);
			mMarkPaint.setColor(iconColor(mark.getIcon()));
			canvas.drawCircle(x, y, r * 0.6f, mMarkPaint);

			// Size and alpha are set for every mark because the paint is shared; setAlpha changes
			// only the alpha of the white set in the constructor.
			mTextPaint.setTextSize((selected ? 13 : 11) * mDensity);
			mTextPaint.setAlpha(selected ? 255 : 170);
			if (mark.getDate() != null) {
				canvas.drawText(mark.getDate(), x, height * 0.18f, mTextPaint);
			}
			if (mark.getTime() != null) {
				canvas.drawText(mark.getTime(), x, y - r - 6 * mDensity, mTextPaint);
			}
			if (mark.getStep() != null) {
				canvas.drawText(mark.getStep(), x, y + r + mTextPaint.getTextSize() + 4 * mDensity, mTextPaint);
			}
		}
	}

	private static int iconColor(int icon) {
		switch (icon) {
		case MobiWaveMark.ICON_ENTER:
			return 0xFF3CB371;
		case MobiWaveMark.ICON_EXIT:
			return 0xFFE9573F;
		case MobiWaveMark.ICON_SUMMARY:
			return 0xFF3A8EE6;
		default:
			return 0xFFB0B0B0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN means this view receives no further events from that
		// gesture.
		if (!mTouchable || getCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopScroll();
			mDownX = mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only once the finger moves past the touch slop from the down point;
			// the parent is then asked not to take over the gesture.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mDragging) {
				// Moving the finger right lowers the offset, which brings lower-index marks toward
				// the centre; the clamp stops at both ends.
				mOffset = clampOffset(mOffset - (x - mLastX));
				mLastX = x;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			float spacing = getSpacing();
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				// A fling carries on by at most one mark.
				float coast = Math.max(-spacing, Math.min(spacing, mVelocityTracker.getXVelocity() * 0.1f));
				scrollToMark(Math.round((mOffset - coast) / spacing));
			} else {
				// Converts the tap to content x and rounds it to a mark. With width 900, offset
				// 600 and a tap at 800: round((600 + 800 − 450) / 300) = 3. A tap beyond every
				// mark snaps back to the selection.
				int tapped = Math.round((mOffset + x - getWidth() / 2f) / spacing);
				if (tapped >= 0 && tapped < getCount()) {
					scrollToMark(tapped);
				} else {
					scrollToMark(mSelected);
				}
				// Reported at once, while the slide runs, so the click usually comes before select
				// changes the selection.
				if (mWaveClickListener != null) {
					mWaveClickListener.onWaveClick();
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture settles on the nearest mark, with no fling and no click.
			scrollToMark(Math.round(mOffset / getSpacing()));
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** Slides smoothly to the mark and selects it when it arrives. */
	private void scrollToMark(int index) {
		stopScroll();
		// The index is clamped into 0..count−1 and becomes 0 when there are no marks. If the view
		// already rests there, select runs at once; otherwise a 300 ms decelerating slide writes
		// mOffset on each frame.
		final int target = Math.max(0, Math.min(index, getCount() - 1));
		float targetOffset = target * getSpacing();
		if (mOffset == targetOffset) {
			select(target);
			return;
		}
		mScrollAnimator = ValueAnimator.ofFloat(mOffset, targetOffset);
		mScrollAnimator.setDuration(300);
		mScrollAnimator.setInterpolator(new DecelerateInterpolator());
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mScrollAnimator.addListener(new AnimatorListenerAdapter() {
			// cancel() calls onAnimationCancel and then onAnimationEnd. Without this flag, a slide
			// cut short by stopScroll would still select its old target.
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					mScrollAnimator = null;
					select(target);
				}
			}
		});
		mScrollAnimator.start();
	}

	private void stopScroll() {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
			mScrollAnimator = null;
		}
	}

	private void select(int index) {
		mSelected = index;
		invalidate();
		// The adapter's index is the selection minus one, the first of the three marks shown.
		// onSelected fires only when that index changes, so snapping back to the same mark stays
		// quiet.
		if (mAdapter != null && mAdapter.getCurrentIndex() != index - 1) {
			mAdapter.setCurrentIndex(index - 1);
			mAdapter.onSelected();
		}
	}
}
