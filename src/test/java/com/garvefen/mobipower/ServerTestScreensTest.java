/*
 * Runs the debug screen ServerTestActivity against the test server. Three buttons must start their
 * screens, and the exit button must log out. The share URL the screen builds must serve a page
 * holding the expected names and numbers. The SMS screen's submit must reach the server, shown by
 * the code the server stored for that number.
 */
package com.garvefen.mobipower;

import android.widget.EditText;

import com.garvefen.mobipower.activity.ServerShareActivity;
import com.garvefen.mobipower.activity.ServerTestActivity;
import com.garvefen.mobipower.activity.SmsAuthenticateActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserTelRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug screens: ServerTestActivity and what its buttons open, ServerShareActivity. */
public class ServerTestScreensTest extends ThirdPartyTestBase {

	/**
	 * Clicks a button and returns the class name of the activity it started. Reading consumes that
	 * start, so each call sees only its own click.
	 */
	private String nextStarted(ServerTestActivity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void serverTestButtonsOpenTheirScreensLogOutAndBuildTheShareUrl() throws Exception {
		// A stored token gives the exit button something to clear; its emptying is then the sign
		// that logout finished.
		prefs().setUserToken(serverTokenOf(1, "wx_debug"));
		ServerTestActivity activity = Robolectric.buildActivity(ServerTestActivity.class).setup().get();
		assertEquals(UserTelRegisterActivity.class.getName(), nextStarted(activity, R.id.register_btn));
		assertEquals(UserLoginActivity.class.getName(), nextStarted(activity, R.id.login_btn));
		assertEquals(SmsAuthenticateActivity.class.getName(), nextStarted(activity, R.id.reg_sms_authenticate_btn));
		activity.findViewById(R.id.exit_btn).performClick();
		waitFor("the logout", () -> prefs().getUserToken().isEmpty());
		assertEquals("用户退出成功", ShadowToast.getTextOfLatestToast());

		// The page is fetched from the URL createShareUrl returns and must contain all four
		// fragments. The page text is the failure message, so a mismatch shows what was served.
		activity.findViewById(R.id.share_btn).performClick();
		try (InputStream in = new URL(activity.createShareUrl()).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("小明 boy") && page.contains("你好 Tom") && page.contains(">18951<") && page.contains(">99999<"));
		}
		// ServerShareActivity is only set up, checking that it builds without throwing.
		Robolectric.buildActivity(ServerShareActivity.class).setup();
	}

	@Test
	public void smsAuthenticateSendsTheSmsRequest() {
		SmsAuthenticateActivity sms = Robolectric.buildActivity(SmsAuthenticateActivity.class).setup().get();
		((EditText) sms.findViewById(R.id.telephone_et)).setText("13800138000");
		sms.findViewById(R.id.submmit_btn).performClick();
		// The request completes off the main thread, so the test waits for the success toast
		// before asking the server for the code it stored for the number.
		waitFor("the SMS request", () -> "手机号上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.lastSmsCode("13800138000"));
	}
}
