/* Stand-in for Tencent QQ connect's Tencent: one instance per app id whose login signs in the local
 * account (set with setLocalAccount, a default one otherwise) and answers on the main thread. */
package com.tencent.tauth;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	/** A login's lifetime in seconds (90 days). */
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private static final HashMap<String, Tencent> sInstances = new HashMap<String, Tencent>();
	private static String sOpenId = "LOCALQQUSER00000000000000000001";
	private static String sNickname = "QQ用户";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = sInstances.get(appId);
		if (tencent == null) {
			tencent = new Tencent(appId);
			sInstances.put(appId, tencent);
		}
		return tencent;
	}

	/** Sets the QQ account that the next logins sign in. */
	public static void setLocalAccount(String openId, String nickname) {
		sOpenId = openId;
		sNickname = nickname;
	}

	/** The local account's nickname, as UserInfo answers it. */
	public static String getLocalNickname() {
		return sNickname;
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		final String openId = sOpenId;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				mToken.setAccessToken(accessToken, String.valueOf(EXPIRES_IN));
				mToken.setOpenId(openId);
				JSONObject values = new JSONObject();
				try {
					values.put("ret", 0);
					values.put("openid", openId);
					values.put("access_token", accessToken);
					values.put("expires_in", String.valueOf(EXPIRES_IN));
					values.put("pf", "openmobile_android");
				} catch (JSONException e) {
					listener.onError(new UiError(-1, "login failed", e.toString()));
					return;
				}
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
		mToken.setAccessToken(null, "0");
		mToken.setOpenId(null);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
