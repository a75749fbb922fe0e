/* Stand-in for Tencent XG push's XGPushConfig: the debug switch. */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	static boolean sDebug;

	public static void enableDebug(Context context, boolean debug) {
		sDebug = debug;
	}
}
