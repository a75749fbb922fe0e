/*
 * Covers logging in with QQ, WeChat and Weibo, logging out, and the bind and login screens reached
 * from other screens. Helpers and the account server come from ThirdPartyTestBase: qqLogin, prefs,
 * server, serverTokenOf and waitFor. Login results arrive asynchronously, so each test waits on a
 * condition over the stored preferences before asserting. Per the assertions, the server token is
 * keyed by platform number: 1 for WeChat, 2 for Weibo and 3 for QQ.
 */
package com.garvefen.mobipower;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.ServerTestActivity;
import com.garvefen.mobipower.activity.TelephoneBindActivity;
import com.garvefen.mobipower.activity.ThirdPartyBindActivity;
import com.garvefen.mobipower.activity.ThirdPartyLoginActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.service.PushService;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThirdPartyLoginTest extends ThirdPartyTestBase {

	@Test
	public void qqLoginSavesQQHealthAccountStartsPushAndRestoresProfile_andLogsInAgainWithValidSession() throws Exception {
		// qqLogin returns the login screen it used, which is checked below for finishing and for
		// the next screen it starts.
		UserLoginActivity login = qqLogin("QQOPENID0001", "小张");
		assertEquals("openmobile_android", prefs().getQQHealthPf());
		// The stored health token must equal the access token held by the Tencent instance for
		// QQ_APP_ID.
		assertEquals(Tencent.createInstance(QQ_APP_ID, app).getQQToken().getAccessToken(), prefs().getQQHealthToken());
		assertTrue(prefs().isThridPartyLogin());
		assertEquals(serverTokenOf(3, "QQOPENID0001"), prefs().getUserToken());
		// A successful login starts the push service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		// Waits until both the restored nickname and the finishing screen are seen, because they
		// can arrive in either order.
		waitFor("the profile", () -> "小张".equals(prefs().getUserNickName()) && login.isFinishing());
		assertEquals("恭喜您,登录成功", ShadowToast.getTextOfLatestToast());
		// After the login succeeds, the next screen started is phone binding.
		assertEquals(TelephoneBindActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// the pedometer's answer to the login's count request: the login screen reports the day, in whole seconds
		app.sendBroadcast(new Intent(LocAndPedoService.ACTION_PEDOMETER_UPDATE).putExtra(LocAndPedoService.INTENT_KEY_STEP, 1500));
		waitFor("the login screen's report", () -> server.lastQQReport() != null);
		// Report times are in whole seconds, so a delta of 1 tolerates a second boundary between
		// sending and checking.
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(server.lastQQReport().get("time")), 1.0);

		// The QQ session is still valid: pressing QQ login signs in again (here as another QQ account).
		qqLogin("QQOPENID0002", "小李");
		assertEquals(serverTokenOf(3, "QQOPENID0002"), prefs().getUserToken());
	}

	@Test
	public void weChatAndWeiboLoginThroughShareSDK() throws Exception {
		// Selects the account that the next WeChat login returns.
		ShareSDK.setLocalAccount("wx_user_7", "微信用户");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.third_bind_weixin_iv).performClick();
		waitFor("the WeChat login", () -> !prefs().getUserToken().isEmpty());
		assertEquals(serverTokenOf(1, "wx_user_7"), prefs().getUserToken());

		// The token is cleared so the Weibo wait below sees a new token, not the WeChat one left
		// over.
		prefs().setUserToken("");
		ShareSDK.setLocalAccount("wb_user_8", "微博用户");
		login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.third_bind_sina_weibo_iv).performClick();
		waitFor("the Weibo login", () -> !prefs().getUserToken().isEmpty());
		assertEquals(serverTokenOf(2, "wb_user_8"), prefs().getUserToken());
	}

	@Test
	public void logoutClearsThirdPartyAccountsAndStopsPushService() {
		qqLogin("QQOPENID0003", "小王");
		// WeChat is given an account as well, so the logout is checked for clearing it too.
		ShareSDK.getPlatform(app, Wechat.NAME).showUser(null);
		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		personal.findViewById(R.id.user_logout_tv).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the logout", () -> prefs().getUserToken().isEmpty());
		assertFalse(ShareSDK.getPlatform(app, Wechat.NAME).isValid());
		assertFalse(Tencent.createInstance(QQ_APP_ID, app).isSessionValid());
		assertEquals("", prefs().getQQHealthOpenId());
		// Logging out stops the push service that the login started.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bindScreenShows_andThirdPartyLoginScreenFromServerTestLogsIn() throws Exception {
		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		personal.findViewById(R.id.third_party_login_rl).performClick();
		Intent bindIntent = shadowOf(personal).getNextStartedActivity();
		assertEquals(ThirdPartyBindActivity.class.getName(), bindIntent.getComponent().getClassName());
		// The screen's title is the first child of the first child of the content root.
		ViewGroup bind = Robolectric.buildActivity(ThirdPartyBindActivity.class, bindIntent).setup().get().findViewById(android.R.id.content);
		assertEquals("第三方账号绑定", ((TextView) ((ViewGroup) bind.getChildAt(0)).getChildAt(0)).getText().toString());

		ServerTestActivity serverTest = Robolectric.buildActivity(ServerTestActivity.class).setup().get();
		serverTest.findViewById(R.id.third_login_btn).performClick();
		Intent loginIntent = shadowOf(serverTest).getNextStartedActivity();
		assertEquals(ThirdPartyLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		ThirdPartyLoginActivity login = Robolectric.buildActivity(ThirdPartyLoginActivity.class, loginIntent).setup().get();
		// The account has to be set before the QQ button is pressed, so that the login picks it
		// up.
		Tencent.setLocalAccount("QQOPENID0004", "小赵");
		login.findViewById(R.id.tencent_btn).performClick();
		// Waits for both the QQ open ID and the server token, because they are stored by separate
		// steps.
		waitFor("the QQ login", () -> "QQOPENID0004".equals(prefs().getQQHealthOpenId()) && !prefs().getUserToken().isEmpty());
		assertEquals(serverTokenOf(3, "QQOPENID0004"), prefs().getUserToken());
	}
}
