/*
 * Builds a vertical two-page slider: three stacked children are sized so the whole layout is
 * taller than its parent, and the layout slides itself up or down by animating its own Y
 * translation. onMeasure fixes the sizes, and onSizeChanged then looks up child views, builds the
 * animator and wires a wave click to scrollDown and a spring-back to scrollUp. Vertical drags of
 * more than 100 pixels are taken from the children in onInterceptTouchEvent and turned into
 * scrollDown or scrollUp in onTouchEvent. Each slide broadcasts Constants.UIACTION with a "flag"
 * extra, updates Constants.isUp and may play a sound.
 */
package com.garvefen.mobipower;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.wavepager.MobiWavePager;

public class ScrollLayout extends LinearLayout {
	ValueAnimator anim;
	TranslateAnimation animY;
	MobiWavePager mWavePager;
	RelativeLayout dial_plate;
	RelativeLayout clock_rotate_rl;
	RelativeLayout layoutUp;
	RelativeLayout layoutLow;
	RelativeLayout layoutMid;
	/**
	 * Holds three buttons but is never filled in the code shown here.
	 */
	Button[] buttons = new Button[3];
	/**
	 * Taken from the measure pass; mMiddleHeight is one third of the parent height, rounded down
	 * by integer division.
	 */
	int mHeight, mWidth, mMiddleHeight;

	/**
	 * Reset to false at every intercept call and on each upward slide by drag.
	 */
	public static boolean mCancle = false;
	private float mLastMotionX;
	private MySpringBackScrollView scrollView;
	private boolean mTouchY = false;

	private float mLastMotionY;

	public ScrollLayout(Context context) {
		super(context, null);
		Constants.isUp = true;
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.ScrollLayoutStyle);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The first and third children get the height minus one third, and the middle child gets one
	 * third. The layout reports twice the height minus one third, so only part of it fits on
	 * screen. For a height of 1800: the middle is 600, the children are 1200, 600 and 1200, and
	 * the measured height is 3000. Children past index 2 are not measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		mWidth = specWidthSize;
		mHeight = specHeightSize;
		mMiddleHeight = mHeight / 3;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			switch (i) {
			case 0:
				v.measure(
						MeasureSpec.makeMeasureSpec(mWidth,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mHeight - mMiddleHeight,
								MeasureSpec.EXACTLY));
				break;
			case 1:
				v.measure(
						MeasureSpec.makeMeasureSpec(mWidth,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mMiddleHeight,
								MeasureSpec.EXACTLY));
				break;
			case 2:
				v.measure(
						MeasureSpec.makeMeasureSpec(mWidth,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mHeight - mMiddleHeight,
								MeasureSpec.EXACTLY));
				break;
			}
		}
		setMeasuredDimension(specWidthSize, 2 * specHeightSize - mMiddleHeight);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs after the first measure, so mHeight and mMiddleHeight already hold values for the
		// width and slide distance set here. The views are looked up here rather than in a
		// constructor because the children exist only once the layout has been inflated.
		clock_rotate_rl = (RelativeLayout) findViewById(R.id.clock_rotate_rl);
		dial_plate = (RelativeLayout) findViewById(R.id.dial_plate);
		scrollView = (MySpringBackScrollView) findViewById(R.id.pathScrollView);
		scrollView.setOnSpringBackListener(new MySpringBackScrollView.OnSpringBackListener() {
			@Override
			public void springBack() {
				ScrollLayout.this.scrollUp();
			}
		});
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clock_rotate_rl
				.getLayoutParams();
		// Gives the clock block the same value as the first child's height, 1200 in the example
		// above.
		params.width = mHeight - mMiddleHeight;
		clock_rotate_rl.setLayoutParams(params);

		// A new animator is built on each size change. It drives setTranslationY on the whole
		// layout for 500 ms, with the motion slowing near the end.
		anim = new ValueAnimator();
		anim.setDuration(500);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int i = ((Integer) animation.getAnimatedValue()).intValue();
				ScrollLayout.this.setTranslationY(i);
			}
		});
		mWavePager = (MobiWavePager) findViewById(R.id.wavePager);
		layoutLow = (RelativeLayout) findViewById(R.id.layoutLow);

		mWavePager.setTouchable(true);
		mWavePager.setOnWaveClickListener(new MobiWavePager.OnWaveClickListener() {
			@Override
			public void onWaveClick() {
				ScrollLayout.this.scrollDown();
			}
		});
	}

	/**
	 * Only acts when the layout rests exactly at translation 0. It slides the layout up by the
	 * first child's height, e.g. from 0 to -1200, which brings the lower part into view, and
	 * broadcasts flag=false.
	 */
	public void scrollDown() {
		if (getTranslationY() == 0) {
			Intent intent = new Intent(Constants.UIACTION);
			intent.putExtra("flag", false);
			this.getContext().sendBroadcast(intent);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutLow
					.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			layoutLow.setLayoutParams(params);

			FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) clock_rotate_rl
					.getLayoutParams();
			params1.setMargins(0, 0, 0, 0);
			clock_rotate_rl.setLayoutParams(params1);
			anim.setIntValues(0, -(mHeight - mMiddleHeight));
			anim.start();
			Constants.isUp = false;
			playSoundEffect();
		}
	}

	/**
	 * The mirror of scrollDown: it acts only when the layout is off its rest position and animates
	 * from wherever it is back to 0. Because it starts from the current value, it can also take
	 * over a slide that is partly done.
	 */
	public void scrollUp() {
		if (getTranslationY() != 0) {
			Intent intent = new Intent(Constants.UIACTION);
			intent.putExtra("flag", true);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutLow
					.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			layoutLow.setLayoutParams(params);

			FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) clock_rotate_rl
					.getLayoutParams();
			params1.setMargins(0, 0, 0, 0);
			clock_rotate_rl.setLayoutParams(params1);
			this.getContext().sendBroadcast(intent);
			anim.setIntValues((int) getTranslationY(), 0);
			anim.start();
			Constants.isUp = true;
			playSoundEffect();
		}
	}

	/**
	 * Creates a new player for each slide and releases it when playback completes, so overlapping
	 * slides each own their own player.
	 */
	private void playSoundEffect() {
		if (Constants.isVoicePlay) {
			MediaPlayer mp = MediaPlayer.create(getContext(),
					Constants.SCROLL_MEDIA_RESOURCE_ID);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		}
	}

	/**
	 * Returns true for every event, so after the DOWN it keeps receiving the whole gesture. The
	 * baseline moves after each trigger, so a longer drag needs another 100 pixels before it
	 * triggers again.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float y = ev.getY();

		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			mLastMotionY = y;
			mTouchY = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// A Y value that drops by more than 100 pixels means the finger moved up. A slide is
			// skipped while the animator is still running, so a second trigger cannot restart it.
			if (ev.getY() - mLastMotionY < -100) {
				if (!anim.isRunning()) {
					scrollDown();
				}
				this.mLastMotionY = ev.getY();
				mTouchY = true;
				mCancle = false;
				break;
			} else if (ev.getY() - mLastMotionY > 100) {
				if (!anim.isRunning()) {
					scrollUp();
				}
				this.mLastMotionY = ev.getY();
				mTouchY = true;
				break;
			}
			break;
		}

		}
		return true;
	}

	/**
	 * Records the DOWN position as the baseline and returns true only once a MOVE has gone more
	 * than 100 pixels up or down from it. From then on the rest of the gesture goes to
	 * onTouchEvent, while taps and small moves stay with the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean vertical = false;
		int action = ev.getAction();
		float y = ev.getY();
		mCancle = false;
		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			mLastMotionY = y;
			mTouchY = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (ev.getY() - mLastMotionY < -100
					|| ev.getY() - mLastMotionY > 100) {
				vertical = true;
			}
			break;
		}
		}
		return vertical;
	}

}
