package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that sees Back before the keyboard does: Back closes the activity it was given
 * (the comment window) at once, instead of only hiding the keyboard first.
 */
public class EditTextPreIme extends EditText {

	private Activity mActivity;

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mActivity != null) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				mActivity.finish();
			}
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
