/*
 * Asks the system connectivity service for the active network; with no network, or one not yet
 * connected, the check is false.
 */
package com.garvefen.mobipower.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class NetUtil {

	/** True when some network is connected. */
	public static boolean checkNetStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
