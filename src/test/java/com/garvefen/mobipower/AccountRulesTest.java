/*
 * Robolectric tests of the account checks in Utils and HttpClient and of the refusals each account
 * screen shows, run against the stub server through the inherited helpers. Each test types into
 * fields and clicks buttons, then checks the latest toast together with the stored preferences,
 * the server's bindings or the database file. Many tests check that a refused step changes nothing
 * stored: the token stays empty, the password hash keeps its old value, the database file keeps
 * its bytes and no restore marker appears. Toasts that follow a server reply are awaited with
 * waitFor; those shown before any request is sent are asserted at once.
 */
package com.garvefen.mobipower;

import com.garvefen.mobipower.activity.EmailBindActivity;
import com.garvefen.mobipower.activity.ForgetPasswordActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.ModifyEmailActivity;
import com.garvefen.mobipower.activity.ModifyPasswordActivity;
import com.garvefen.mobipower.activity.SettingActivity;
import com.garvefen.mobipower.activity.TelephoneBindActivity;
import com.garvefen.mobipower.activity.UserEmailRegisterActivity;
import com.garvefen.mobipower.activity.UserInfoDownloadEnsureDialogActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserTelRegisterActivity;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the account jobs rest on. */
public class AccountRulesTest extends AccountsTestBase {

	@Test
	public void utilsAccountChecks() {
		// The cases accept an email with a subaddress and subdomain and refuse a missing domain or
		// a bare number.
		assertTrue(Utils.isEmail("li.ming+x@mail.example.com"));
		assertFalse(Utils.isEmail("li@"));
		assertFalse(Utils.isEmail("13800138000"));
		// The phone cases accept an 11-digit number that starts with 1. They refuse 10 digits, a
		// leading 2, non-digit text and null.
		assertTrue(Utils.checkMobilePhone("13800138000"));
		assertFalse(Utils.checkMobilePhone("暂未绑定"));
		assertFalse(Utils.checkMobilePhone("1380013800"));
		assertFalse(Utils.checkMobilePhone("23800138000"));
		assertFalse(Utils.checkMobilePhone(null));
		// Passwords need both letters and digits; all-letter and all-digit strings are refused.
		assertTrue(Utils.checkPassword("abc12345"));
		assertFalse(Utils.checkPassword("abcdefgh"));
		assertFalse(Utils.checkPassword("12345678"));
		assertTrue(Utils.isEmpty("  "));
		// Pins md5Sign to a fixed lowercase hex digest. Other tests compare the stored password
		// with md5Sign, so a change here affects them too.
		assertEquals("5dba6284fe6f4b615694a6ec08e46428", Utils.md5Sign("secret123"));
	}

	@Test
	public void httpClientGivesNullOnNon200AndReadsReplies() throws Exception {
		HttpClient http = new HttpClient();
		// An unknown endpoint gives null, yet a refused SMS request still returns its body, with
		// the failure in reason_code.
		assertNull(http.uploadJsonObject(Constants.SERVER_URI + "/no_such_endpoint", new JSONObject()));
		assertEquals(Constants.SMS_AUTHENTICATE_FAILED,
				http.uploadJsonObject(Constants.SMS_AUTH, new JSONObject().put("to_number", "12")).getInt("reason_code"));
		String token = serverRegister("email", "li@example.com", "secret123");
		JSONObject profile = http.get(Constants.VIEW_PROFILE_ALL,
				new PostParameter[] { new PostParameter("user_token", token) }).asJSONObject();
		assertEquals("li@example.com", profile.getJSONObject("user_profile").getString("email"));
		// Form encoding: the space becomes '+', '&' becomes %26, and the Chinese character becomes
		// its UTF-8 bytes, percent-encoded.
		assertEquals("a=1&b=%E4%BD%A0+%26", HttpClient.encodeParameters(
				new PostParameter[] { new PostParameter("a", 1), new PostParameter("b", "你 &") }));
	}

	@Test
	public void loginRefusesBadAccountBeforeRequestAndShowsServerRefusal() throws Exception {
		serverRegister("mobile", "13900139000", "secret123");
		UserLoginActivity login = start(UserLoginActivity.class);
		for (String bad : new String[] { "", "li@", "1390013900" }) {
			type(login, R.id.username_et, bad);
			click(login, R.id.login_btn);
			assertEquals("登录账号格式不合理,请输入邮箱号或手机号", toast());
		}
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.username_et, "13900139000");
		type(login, R.id.password_et, "wrong123");
		click(login, R.id.login_btn);
		waitFor(() -> "用户认证失败".equals(toast()));
		assertEquals("", prefs().getUserToken());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerRefusesWrongSmsCodeAndExistingUser() throws Exception {
		serverRegister("mobile", "13800138000", "secret123");
		UserTelRegisterActivity reg = start(UserTelRegisterActivity.class);
		type(reg, R.id.telephone_num_et, "13800138000");
		type(reg, R.id.password_et, "secret123");
		type(reg, R.id.password_confirm_et, "secret123");
		click(reg, R.id.get_auth_code_ll);
		settle();
		String code = server.lastSmsCode("13800138000");
		// Chooses a code that always differs from the one the server sent, so the screen's own
		// comparison has to fail.
		type(reg, R.id.auth_code_et, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.register_btn);
		assertEquals("验证码输入错误,请检查", toast());

		// With the correct code the request goes through, and the server refuses it because the
		// number was registered above.
		type(reg, R.id.auth_code_et, code);
		click(reg, R.id.register_btn);
		waitFor(() -> "用户已经注册".equals(toast()));
		assertEquals("", prefs().getUserToken());
	}

	@Test
	public void resetRefusesPhoneNotBoundToAccount() throws Exception {
		serverRegister("mobile", "13700137000", "oldpass12");
		ForgetPasswordActivity forget = start(ForgetPasswordActivity.class);
		type(forget, R.id.username_et, "13700137000");
		type(forget, R.id.telephone_binding_et, "13700137001");
		type(forget, R.id.reset_password_et, "newpass34");
		click(forget, R.id.get_auth_code_ll);
		settle();
		type(forget, R.id.auth_code_et, server.lastSmsCode("13700137001"));
		click(forget, R.id.confirm_modify_btn);
		waitFor(() -> "验证手机和用户绑定手机不一致".equals(toast()));
		assertFalse(forget.isFinishing());
	}

	@Test
	public void loggedInRefusals() throws Exception {
		serverRegister("email", "zhao@example.com", "secret123");
		serverRegister("mobile", "13600136000", "oldpass12");
		login("13600136000", "oldpass12");

		ModifyPasswordActivity modify = start(ModifyPasswordActivity.class);
		type(modify, R.id.old_password_et, "notmine1");
		type(modify, R.id.new_password_et, "newpass34");
		click(modify, R.id.confirm_modify_btn);
		waitFor(() -> "用户认证失败".equals(toast()));
		assertEquals(Utils.md5Sign("oldpass12"), prefs().getUserPass());

		Intent intent = new Intent(app, EmailBindActivity.class).putExtra("isBound", false);
		EmailBindActivity bind = start(EmailBindActivity.class, intent);
		waitFor(() -> bind.findViewById(R.id.auth_code_iv).getVisibility() == View.VISIBLE);
		type(bind, R.id.email_id_et, "zhao@example.com");
		type(bind, R.id.auth_code_et, server.lastPicCode());
		type(bind, R.id.password_et, "wrong123");
		click(bind, R.id.confirm_bind_btn);
		assertEquals("请输入用户正确的密码", toast());
		type(bind, R.id.password_et, "oldpass12");
		click(bind, R.id.confirm_bind_btn);
		waitFor(() -> "邮箱已经被别人注册".equals(toast()));
	}

	@Test
	public void codesLeftEmptyBeforeTheServerSentOneAreRefused() throws Exception {
		serverRegister("email", "wang@example.com", "secret123");
		login("wang@example.com", "secret123");
		TelephoneBindActivity tel = start(TelephoneBindActivity.class);
		type(tel, R.id.telephone_num_et, "13500135000");
		type(tel, R.id.password_et, "secret123");
		click(tel, R.id.verify_btn);
		assertEquals("验证码不正确,请检查", toast());

		// The picture codes have not loaded yet: their requests wait behind this one.
		CountDownLatch loaded = new CountDownLatch(1);
		// Occupies AsyncTask's serial executor until the latch opens, so tasks queued behind it
		// stay pending.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loaded.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		try {
			EmailBindActivity bind = start(EmailBindActivity.class, new Intent(app, EmailBindActivity.class).putExtra("isBound", false));
			type(bind, R.id.email_id_et, "zhao@example.com");
			type(bind, R.id.password_et, "secret123");
			click(bind, R.id.confirm_bind_btn);
			assertEquals("验证码输入错误,请检查", toast());
			ModifyEmailActivity modify = start(ModifyEmailActivity.class);
			type(modify, R.id.old_email_et, "wang@example.com");
			type(modify, R.id.new_email_et, "zhao@example.com");
			click(modify, R.id.modify_email_btn);
			assertNotEquals("邮箱修改成功", toast());
		} finally {
			// Released in finally, so a failing assertion never leaves the executor blocked for
			// later tests.
			loaded.countDown();
		}
		settle();
		// settle() lets the held requests run first, so a binding made late would show up here.
		assertNull(server.tokenOf("13500135000"));
		assertNull(server.tokenOf("zhao@example.com"));
	}

	@Test
	public void registrationTellsWhenBindingTheNewAccountFails() {
		UserTelRegisterActivity tel = start(UserTelRegisterActivity.class);
		fillPhoneRegister(tel, "13800138000");
		server.failNext(Constants.ADD_MOBILE);
		click(tel, R.id.register_btn);
		waitFor(() -> "数据请求处理失败,请检查网络并重试".equals(toast()));

		UserEmailRegisterActivity email = start(UserEmailRegisterActivity.class);
		waitFor(() -> email.findViewById(R.id.auth_code_iv).getVisibility() == View.VISIBLE);
		type(email, R.id.email_et, "li@example.com");
		type(email, R.id.password_et, "secret123");
		type(email, R.id.password_confirm_et, "secret123");
		type(email, R.id.auth_code_et, server.lastPicCode());
		server.failNext(Constants.BIND_EMAIL);
		// The previous step left the same toast text showing; clearing it makes waitFor match only
		// a new toast.
		ShadowToast.reset();
		click(email, R.id.register_btn);
		waitFor(() -> "数据请求处理失败,请检查网络并重试".equals(toast()));
	}

	@Test
	public void loginEndsWhenThePortraitCannotBeFetched() throws Exception {
		String token = serverRegister("mobile", "13100131000", "secret123");
		serverUpload(Constants.USER_IMG_BACK_UP, token, "img", token + ".jpg", png());
		server.failNext(Constants.HOST + "/client/files/img/" + token + ".jpg");
		login("13100131000", "secret123");
		assertEquals("恭喜您,登录成功", toast());
	}

	@Test
	public void settingsSendLoggedOutUserToLogin() {
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.modify_password_rl);
		assertEquals("请您先登录", toast());
		next(settings, UserLoginActivity.class);
		click(settings, R.id.upload_data_rl);
		next(settings, UserLoginActivity.class);
	}

	@Test
	public void cancellingRestoreWritesMarkerSoItIsNotOfferedAgain() throws Exception {
		String token = serverRegister("mobile", "13300133000", "secret123");
		MainScreenSupport.present(1234);
		serverUpload(Constants.USER_DB_BACKUP, token, "db", "mobipower.db",
				Files.readAllBytes(new File(MobiDatabaseHelper.getDATABASE_NAME()).toPath()));

		MainActivity main = start(MainActivity.class);
		loginFromMenu(main, "13300133000");
		UserInfoDownloadEnsureDialogActivity offer = follow(main, UserInfoDownloadEnsureDialogActivity.class);
		click(offer, R.id.cancel_btn);
		assertTrue(offer.isFinishing());
		assertTrue(new File(new File(MobiDatabaseHelper.getDATABASE_NAME()).getParent(), "finishWrite.txt").exists());

		loginFromMenu(main, "13300133000");
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void restoreThatFailsKeepsTheDatabaseAndSaysSo() throws Exception {
		String token = serverRegister("mobile", "13300133000", "secret123");
		// The backup holds step 1234 and the local database is then set to 1, so the test can see
		// whether the restore happened.
		MainScreenSupport.present(1234);
		File db = new File(MobiDatabaseHelper.getDATABASE_NAME());
		serverUpload(Constants.USER_DB_BACKUP, token, "db", "mobipower.db", Files.readAllBytes(db.toPath()));
		MainScreenSupport.present(1);
		File marker = new File(db.getParent(), "finishWrite.txt");

		MainActivity main = start(MainActivity.class);
		loginFromMenu(main, "13300133000");
		UserInfoDownloadEnsureDialogActivity offer = follow(main, UserInfoDownloadEnsureDialogActivity.class);
		server.failNext(Constants.HOST + "/client/files/db/" + token + ".db");
		click(offer, R.id.ensure_btn);
		waitFor(offer::isFinishing);
		assertEquals("数据请求处理失败,请检查网络并重试", toast());
		// After the failed download, the local step is still 1 and no marker exists.
		assertEquals(1, PresentDatabaseManager.getInstance(app).getPresent().getStep());
		assertFalse(marker.exists());

		// The download breaks off halfway.
		UserInfoDownloadEnsureDialogActivity again = start(UserInfoDownloadEnsureDialogActivity.class);
		byte[] before = Files.readAllBytes(db.toPath());
		// The same failure toast is expected again, so the old one is cleared before it.
		ShadowToast.reset();
		// Yields 100 'x' bytes and then throws. The database bytes must equal those read before,
		// so partial data never replaces the file.
		again.write2SDFromInput(new InputStream() {
			int left = 100;

			@Override
			public int read() throws IOException {
				if (left-- <= 0) {
					throw new IOException("connection reset");
				}
				return 'x';
			}
		});
		waitFor(again::isFinishing);
		assertEquals("数据请求处理失败,请检查网络并重试", toast());
		assertArrayEquals(before, Files.readAllBytes(db.toPath()));
		assertFalse(marker.exists());
	}
}
