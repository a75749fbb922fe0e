/* Stand-in for Tencent XG push's XGPushConfig: the debug switch and the registered device token. */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	static boolean sDebug;
	static String sToken;

	public static void enableDebug(Context context, boolean debug) {
		sDebug = debug;
	}

	/** The device token of the last registration, or null when not registered. */
	public static String getToken(Context context) {
		return sToken;
	}
}
