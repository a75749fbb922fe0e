/* Stand-in for Tencent QQ connect's QQShare: shareToQQ records the params (getLastShareParams), refuses a
 * local image that does not exist at once, on the caller's thread (the SDK checks its params before it
 * hands them on), and otherwise reports completion on the main thread; no QQ client is involved. */
package com.tencent.connect.share;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {

	public static final int SHARE_TO_QQ_TYPE_IMAGE = 1;
	public static final String SHARE_TO_QQ_KEY_TYPE = "key_type";
	public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "image_local_url";
	public static final String SHARE_TO_QQ_APP_NAME = "app_name";
	public static final String SHARE_TO_QQ_EXT_INT = "ext_int";

	private static Bundle sLastShareParams;

	public QQShare(Context context, QQToken token) {
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		sLastShareParams = params;
		String image = params.getString(SHARE_TO_QQ_IMAGE_LOCAL_URL);
		if (image != null && !new File(image).exists()) {
			listener.onError(new UiError(-6, "非法的图片地址!", null));
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
				} catch (JSONException e) {
				}
				listener.onComplete(response);
			}
		});
	}

	/** The params of the last shareToQQ call, or null. */
	public static Bundle getLastShareParams() {
		return sLastShareParams;
	}
}
