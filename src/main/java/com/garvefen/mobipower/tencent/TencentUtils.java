/*
 * Keeps at most one result dialog in a static field: showResultDialog first closes any earlier
 * one, and dismissDialog empties the field whether or not that dialog was still showing.
 */
package com.garvefen.mobipower.tencent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Messages for the QQ sign-in: a result dialog, toasts from any thread, and closing the dialog.
 */
public class TencentUtils {

	private static Dialog mDialog;

	public static void showResultDialog(Context context, String msg, String title) {
		dismissDialog();
		mDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("知道了", null).create();
		mDialog.show();
	}

	public static void toastMessage(final Activity activity, final String message) {
		// Runs the toast on the UI thread, so a background callback may call this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
