/*
 * Dimming overlay that fades its own alpha with one reused 500 ms linear ValueAnimator.
 * showOverlay fades to 0.6 and hideOverlay to 0, each starting from the current alpha, so a
 * reversal mid-fade continues from where it is. Every constructor starts a fade-out, and when a
 * fade ends at alpha 0 the view becomes GONE.
 */
package com.garvefen.mobipower;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class OverlayView extends View{
	ValueAnimator animOverlay;
	
	//鼠标点击的坐标
	private float mLastMotionX;
	private float mLastMotionY;
	
	public OverlayView(Context context) {
		super(context, null);
		initAnim();
		hideOverlay();
	}
	
	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.ScrollLayoutStyle);
		initAnim();
		hideOverlay();
	}
	
	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnim();
		hideOverlay();
	}
	
	public void initAnim() {
		animOverlay = new ValueAnimator();
		animOverlay.setDuration(500);
		animOverlay.setInterpolator(new LinearInterpolator());
		animOverlay.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				// Example: showing from alpha 0, the value is 0.3 after 250 ms.
				setAlpha((Float) animation.getAnimatedValue());
			}
		});
		animOverlay.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
			}
			public void onAnimationRepeat(Animator animation) {
			}
			public void onAnimationEnd(Animator animation) {
				// Only a finished fade-out hides the view; a fade-in ends at 0.6 and leaves it
				// visible.
				if (getAlpha() == 0f)
					setVisibility(View.GONE);
			}
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	public void showOverlay() {
		// Made visible first, because a GONE view would not draw the fade-in.
		setVisibility(View.VISIBLE);
		animOverlay.setFloatValues(getAlpha(), 0.6f);
		animOverlay.setTarget(this);
		animOverlay.start();
	}
	
	public void hideOverlay() {
		
		animOverlay.setFloatValues(getAlpha(), 0f);
		animOverlay.setTarget(this);
		animOverlay.start();
	}
}
