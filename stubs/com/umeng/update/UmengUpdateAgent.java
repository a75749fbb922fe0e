/* Stand-in for Umeng update's UmengUpdateAgent: there is no update server, so every check answers
 * "no update". The answer is posted on the main thread, so the listener set right after update()
 * receives it, as with the real asynchronous check. */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sListener;

	/** No update is ever downloaded, so the network kind changes nothing. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** With auto popup on an update would show a dialog; none is ever found, so nothing shows. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sListener != null) {
					sListener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse());
				}
			}
		});
	}

	/** Only an update that was found has a dialog; the stand-in finds none. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
