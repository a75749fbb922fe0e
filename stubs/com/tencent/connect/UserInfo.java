/* Stand-in for Tencent QQ connect's UserInfo: answers the signed-in local account's profile
 * (nickname) on the main thread, or an error when the token holds no valid session. */
package com.tencent.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mToken.isSessionValid()) {
					listener.onError(new UiError(100030, "not logged in", "no valid QQ session"));
					return;
				}
				JSONObject info = new JSONObject();
				try {
					info.put("ret", 0);
					info.put("nickname", Tencent.getLocalNickname());
				} catch (JSONException e) {
					listener.onError(new UiError(-1, "user info failed", e.toString()));
					return;
				}
				listener.onComplete(info);
			}
		});
	}
}
