/*
 * Abstract broadcast receiver base holding a MobiService field that starts null.
 */
package com.garvefen.mobipower.circleview;

import android.content.BroadcastReceiver;

public abstract class ActionReceiver extends BroadcastReceiver {
	protected MobiService mService = null;

	public ActionReceiver() {
	}
}
