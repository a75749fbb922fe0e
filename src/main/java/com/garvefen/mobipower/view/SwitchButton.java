package com.garvefen.mobipower.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garvefen.mobipower.R;

/**
 * A two-position switch: a track with a thumb at one end; a tap toggles it (CompoundButton's
 * click). The settings screen stores "off" as checked, so the checked position shows the grey
 * track (switch_button_off) with the thumb on the left, and the unchecked one the coloured track
 * (switch_button_bg) with the thumb on the right.
 */
public class SwitchButton extends CompoundButton {

	private Drawable mTrackOn;
	private Drawable mTrackOff;
	private Drawable mThumb;
	private Drawable mThumbPressed;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackOn = getResources().getDrawable(R.drawable.switch_button_bg);
		mTrackOff = getResources().getDrawable(R.drawable.switch_button_off);
		mThumb = getResources().getDrawable(R.drawable.switch_button_unpressed);
		mThumbPressed = getResources().getDrawable(R.drawable.switch_button_pressed);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mTrackOn.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
		int h = mTrackOn.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		Drawable track = isChecked() ? mTrackOff : mTrackOn;
		track.setBounds(left, top, right, bottom);
		track.draw(canvas);

		Drawable thumb = isPressed() ? mThumbPressed : mThumb;
		int size = bottom - top;
		int thumbLeft = isChecked() ? left : right - size;
		thumb.setBounds(thumbLeft, top, thumbLeft + size, bottom);
		thumb.draw(canvas);
	}
}
