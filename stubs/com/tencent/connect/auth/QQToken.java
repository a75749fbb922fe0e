/* Stand-in for Tencent QQ connect's QQToken: an app's signed-in access token and openid. */
package com.tencent.connect.auth;

public class QQToken {

	private String mAccessToken;
	private String mOpenId;
	private long mExpiresAt;

	public QQToken(String appId) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getOpenId() {
		return mOpenId;
	}

	/** expiresIn is the token's lifetime in seconds. */
	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
	}
}
