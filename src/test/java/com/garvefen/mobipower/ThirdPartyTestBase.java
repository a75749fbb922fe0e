package com.garvefen.mobipower;

import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** What the tests of third-party login, QQ Health and the receivers share. */
public abstract class ThirdPartyTestBase extends AppTestBase {

	/** The QQ app id the screens create their Tencent instance with. */
	protected static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	/** The stand-ins keep their sign-ins in statics that outlive a test: sign everyone out. */
	@Before
	public void signOutThirdParties() {
		Tencent.createInstance(QQ_APP_ID, app).logout(app);
		ShareSDK.initSDK(app);
		for (Platform platform : ShareSDK.getPlatformList()) {
			platform.removeAccount();
		}
		ShareSDK.setLocalAccount(null, null);
	}

	/** Presses QQ login on the login screen with the QQ account openId and waits for the login to land. */
	protected UserLoginActivity qqLogin(String openId, String nickname) {
		Tencent.setLocalAccount(openId, nickname);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.third_bind_qq_iv).performClick();
		waitFor("the QQ login", () -> openId.equals(prefs().getQQHealthOpenId()) && !prefs().getUserToken().isEmpty());
		return login;
	}

	/** The user token the server gives the third-party account (user_source 1 WeChat, 2 Weibo, 3 QQ). */
	protected static String serverTokenOf(int userSource, String platformUserId) throws Exception {
		JSONObject body = new JSONObject().put("nickname", "x").put("user_source", userSource).put("access_token", platformUserId);
		return new HttpClient().uploadJsonObject(Constants.USER_LOGIN_THIRD, body).getString("user_token");
	}
}
