package com.garvefen.mobipower.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.R;

/**
 * A small centred dialog with a spinning image and a prompt, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog createDialog(Context context) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialog);
		dialog.setContentView(R.layout.dialog_loading_layout);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The image is the first view of the layout, beside the prompt.
		TextView prompt = (TextView) findViewById(R.id.loading_prompt_tv);
		ImageView image = (ImageView) ((ViewGroup) prompt.getParent()).getChildAt(0);
		image.startAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.constant_speed_rotate_anim));
	}

	public void setMessage(String message) {
		TextView prompt = (TextView) findViewById(R.id.loading_prompt_tv);
		prompt.setText(message);
	}
}
