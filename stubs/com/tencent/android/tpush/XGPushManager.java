/* Stand-in for Tencent XG push's XGPushManager: registration answers, on the main thread, with a
 * local device token made once per process; no push ever arrives. */
package com.tencent.android.tpush;

import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class XGPushManager {

	private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (XGPushConfig.sDebug) {
					Log.d("XGPushManager", "registered, token " + TOKEN);
				}
				callback.onSuccess(TOKEN, 0);
			}
		});
	}
}
