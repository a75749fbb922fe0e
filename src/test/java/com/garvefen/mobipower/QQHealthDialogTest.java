/*
 * Drives the QQ Health warning dialog with Robolectric. Each case opens the dialog with an
 * openIDFrom extra, checks the text and button label it picks, clicks a button, then polls the
 * stored preferences until the QQ login or account switch has finished. With no QQ login yet, the
 * dialog offers a login. When the app is signed in with one QQ account and the dialog comes for
 * another, its button reads as a switch. Results are read from prefs(), from serverTokenOf, and
 * from the next activity and service the application started.
 */
package com.garvefen.mobipower;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.garvefen.mobipower.activity.QQHealthCenterWarningDialogActivity;
import com.garvefen.mobipower.activity.WelcomeActivity;
import com.garvefen.mobipower.service.PushService;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QQHealthCenterWarningDialogActivity, opened from QQ Health with the extra openIDFrom. */
public class QQHealthDialogTest extends ThirdPartyTestBase {

	/**
	 * Builds the intent carrying the open id and runs the activity through setup(), so its views
	 * exist and its click handlers are set before the test reads or clicks them.
	 */
	private QQHealthCenterWarningDialogActivity open(String openIDFrom) {
		Intent intent = new Intent(app, QQHealthCenterWarningDialogActivity.class).putExtra("openIDFrom", openIDFrom);
		return Robolectric.buildActivity(QQHealthCenterWarningDialogActivity.class, intent).setup().get();
	}

	@Test
	public void withoutQQLoginOffersQQLogin_cancelGoesToWelcome_loginSignsInAsQQUserAgainWithValidSession() throws Exception {
		QQHealthCenterWarningDialogActivity dialog = open("QQHEALTH01");
		assertEquals("您需要使用QQ登录莫比动力,才能在QQ健康中看到数据哦~", ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
		assertEquals("QQ登录", ((Button) dialog.findViewById(R.id.process_btn)).getText().toString());
		// Cancel is checked for two effects: the welcome screen is the next started activity, and
		// the dialog itself is finishing.
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());

		// The local QQ account is set before the dialog is opened again, and its open id equals
		// the extra, so the click is expected to log in that same account.
		Tencent.setLocalAccount("QQHEALTH01", "健康达人");
		dialog = open("QQHEALTH01");
		dialog.findViewById(R.id.process_btn).performClick();
		// The login finishes off the main thread, so the test polls until the stored QQ Health
		// open id is the one given. Only then is the user token compared with the server's token
		// for that id.
		waitFor("the QQ login", () -> "QQHEALTH01".equals(prefs().getQQHealthOpenId()));
		assertEquals(serverTokenOf(3, "QQHEALTH01"), prefs().getUserToken());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		// A successful login also starts PushService, read as the next service the application
		// started.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// No user token (the debug screen's logout clears only that) but a still valid QQ session: it logs in again.
		prefs().setUserToken("");
		// A second account with the user token already emptied checks that the login path runs
		// again and stores a token for the new open id.
		Tencent.setLocalAccount("QQHEALTH02", "健康达人2");
		open("QQHEALTH02").findViewById(R.id.process_btn).performClick();
		waitFor("the second QQ login", () -> "QQHEALTH02".equals(prefs().getQQHealthOpenId()));
		assertEquals(serverTokenOf(3, "QQHEALTH02"), prefs().getUserToken());
	}

	@Test
	public void withAnotherQQAccountSwitchesLogsOutAndLogsInTheQQHealthAccount() throws Exception {
		// qqLogin leaves the app signed in as account A; A's token is kept to show that the switch
		// ends with a different one.
		qqLogin("QQ_ACCOUNT_A", "甲");
		String tokenA = prefs().getUserToken();
		Tencent.setLocalAccount("QQ_ACCOUNT_B", "乙");
		QQHealthCenterWarningDialogActivity dialog = open("QQ_ACCOUNT_B");
		assertEquals("切换", ((Button) dialog.findViewById(R.id.process_btn)).getText().toString());
		dialog.findViewById(R.id.process_btn).performClick();
		// The open id alone is not enough to wait on; the token must also be non-empty before it
		// is compared with A's.
		waitFor("the switch", () -> "QQ_ACCOUNT_B".equals(prefs().getQQHealthOpenId()) && !prefs().getUserToken().isEmpty());
		String tokenB = prefs().getUserToken();
		assertNotEquals(tokenA, tokenB);
		assertEquals(serverTokenOf(3, "QQ_ACCOUNT_B"), tokenB);
		// The profile nickname is stored separately from the token, so it gets its own wait.
		waitFor("B's profile", () -> "乙".equals(prefs().getUserNickName()));
	}
}
