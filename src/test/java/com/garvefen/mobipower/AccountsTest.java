/*
 * End-to-end Robolectric tests of each account job, started from the screen where a user starts
 * it: the main menu, login, settings or personal data. They run against the stub server and check
 * the stored preferences, the server's bindings and tokens, and which activity starts next.
 * Several jobs chain: logging in by email leads to phone binding, and changing a password is
 * followed by binding an email with the new one. The restore and upload tests set the local step
 * count through MainScreenSupport so they can tell which database ended up where.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garvefen.mobipower.activity.EmailBindActivity;
import com.garvefen.mobipower.activity.ForgetPasswordActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.ModifyEmailActivity;
import com.garvefen.mobipower.activity.ModifyPasswordActivity;
import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.SettingActivity;
import com.garvefen.mobipower.activity.TelephoneBindActivity;
import com.garvefen.mobipower.activity.UploadEnsureDialogActivity;
import com.garvefen.mobipower.activity.UserEmailRegisterActivity;
import com.garvefen.mobipower.activity.UserInfoDownloadEnsureDialogActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserTelRegisterActivity;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from where the user starts it, against the stub server. */
public class AccountsTest extends AccountsTestBase {

	@Test
	public void registerByPhoneFromMenu() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.register_tv);
		UserTelRegisterActivity reg = follow(main, UserTelRegisterActivity.class);
		fillPhoneRegister(reg, "13800138000");
		click(reg, R.id.register_btn);
		waitFor(reg::isFinishing);

		// The saved token must equal the server's, and the database folder takes the token as its
		// name.
		String token = server.tokenOf("13800138000");
		assertEquals(token, prefs().getUserToken());
		assertEquals("13800138000", prefs().getUserBindingTelephoneNumber());
		assertEquals(token, prefs().getDatabaseFolderName());
		// A freshly started main screen shows the nickname instead of the login and register
		// links.
		main = start(MainActivity.class);
		assertEquals(View.GONE, main.findViewById(R.id.login_and_register_ll).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_nickname_tv).getVisibility());
	}

	@Test
	public void registerByEmailWithPictureCode() {
		UserTelRegisterActivity tel = start(UserTelRegisterActivity.class);
		click(tel, R.id.change_email_login_tv);
		UserEmailRegisterActivity reg = follow(tel, UserEmailRegisterActivity.class);
		waitFor(() -> reg.findViewById(R.id.auth_code_iv).getVisibility() == View.VISIBLE);
		type(reg, R.id.email_et, "li@example.com");
		type(reg, R.id.password_et, "secret123");
		type(reg, R.id.password_confirm_et, "secret123");
		// The picture code is typed in lowercase and still accepted.
		type(reg, R.id.auth_code_et, server.lastPicCode().toLowerCase());
		click(reg, R.id.register_btn);
		waitFor(reg::isFinishing);

		assertEquals(server.tokenOf("li@example.com"), prefs().getUserToken());
		assertEquals("li@example.com", prefs().getUserBindingEmail());
		// The stored password is its md5Sign hash, not the plain text.
		assertEquals(Utils.md5Sign("secret123"), prefs().getUserPass());
	}

	@Test
	public void loginFromMenuDownloadsProfileAndPortrait() throws Exception {
		String token = serverRegister("email", "li@example.com", "secret123");
		JSONObject profile = new JSONObject().put("nickname", "小李").put("weight", 70f).put("height", 1.8f)
				.put("sex", false).put("age", 30).put("sport_target", 8000).put("province", "北京").put("city", "朝阳区");
		HttpClient http = new HttpClient();
		http.uploadJsonObject(Constants.CHANGE_PROFILE, new JSONObject().put("user_token", token).put("profile", profile));
		http.uploadJsonObject(Constants.ADD_MOBILE, new JSONObject().put("user_token", token)
				.put("mobile_num", "13900139000").put("check_sms", true));
		serverUpload(Constants.USER_IMG_BACK_UP, token, "img", token + ".jpg", png());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		UserLoginActivity login = loginFromMenu(controller.get(), "li@example.com");

		SharePreferencesEditHelper p = prefs();
		assertEquals(token, p.getUserToken());
		assertEquals(70f, p.getUserWeight(), 0.001);
		assertEquals(1.8f, p.getUserHeight(), 0.001);
		// The profile sends sex as false, which must be stored as SEX_WOMAN.
		assertEquals(Constants.SEX_WOMAN, p.getUserSex());
		assertEquals(30, p.getUserAge());
		assertEquals(8000, p.getGoalStep());
		assertEquals("朝阳区", p.getUserCity());
		assertEquals("13900139000", p.getUserBindingTelephoneNumber());
		// The portrait is stored as a URI, and its file must be non-empty.
		assertTrue(new File(Uri.parse(p.getUserHeadPortrait()).getPath()).length() > 0);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Login returns RESULT_OK, and the main screen starts nothing after it.
		assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity());
		// The nickname is read only after the main screen goes through a pause and resume.
		controller.pause().resume();
		assertEquals("小李", ((TextView) controller.get().findViewById(R.id.user_nickname_tv)).getText().toString());
	}

	@Test
	public void forgotPasswordResetsItByPhoneCode() throws Exception {
		serverRegister("mobile", "13700137000", "oldpass12");
		UserLoginActivity login = start(UserLoginActivity.class);
		click(login, R.id.forget_password_tv);
		ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
		type(forget, R.id.username_et, "13700137000");
		type(forget, R.id.telephone_binding_et, "13700137000");
		type(forget, R.id.reset_password_et, "newpass34");
		click(forget, R.id.get_auth_code_ll);
		settle();
		type(forget, R.id.auth_code_et, server.lastSmsCode("13700137000"));
		click(forget, R.id.confirm_modify_btn);
		waitFor(forget::isFinishing);
		assertEquals("恭喜您,修改成功", toast());

		login("13700137000", "newpass34");
		assertEquals(server.tokenOf("13700137000"), prefs().getUserToken());
	}

	@Test
	public void changePasswordInSettingsThenBindEmailWithIt() throws Exception {
		serverRegister("mobile", "13600136000", "oldpass12");
		login("13600136000", "oldpass12");
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.modify_password_rl);
		ModifyPasswordActivity modify = follow(settings, ModifyPasswordActivity.class);
		type(modify, R.id.old_password_et, "oldpass12");
		type(modify, R.id.new_password_et, "newpass34");
		click(modify, R.id.confirm_modify_btn);
		waitFor(modify::isFinishing);
		assertEquals("修改密码成功", toast());

		PersonalDataActivity personal = start(PersonalDataActivity.class);
		click(personal, R.id.email_rl);
		Intent intent = next(personal, EmailBindActivity.class);
		// With no email bound yet, the personal data screen sends isBound as false.
		assertFalse(intent.getBooleanExtra("isBound", true));
		EmailBindActivity bind = start(EmailBindActivity.class, intent);
		waitFor(() -> bind.findViewById(R.id.auth_code_iv).getVisibility() == View.VISIBLE);
		type(bind, R.id.email_id_et, "zhao@example.com");
		type(bind, R.id.auth_code_et, server.lastPicCode());
		type(bind, R.id.password_et, "newpass34");
		click(bind, R.id.confirm_bind_btn);
		waitFor(bind::isFinishing);

		assertEquals("zhao@example.com", prefs().getUserBindingEmail());
		assertEquals(prefs().getUserToken(), server.tokenOf("zhao@example.com"));
	}

	@Test
	public void bindPhoneAfterEmailLoginThenChangeIt() throws Exception {
		serverRegister("email", "wang@example.com", "secret123");
		UserLoginActivity login = login("wang@example.com", "secret123");
		TelephoneBindActivity bind = follow(login, TelephoneBindActivity.class);
		assertEquals(View.GONE, bind.findViewById(R.id.old_telephone_num_et).getVisibility());
		bindPhone(bind, "13500135000");

		PersonalDataActivity personal = start(PersonalDataActivity.class);
		click(personal, R.id.telephone_rl);
		TelephoneBindActivity change = follow(personal, TelephoneBindActivity.class);
		TextView old = (TextView) change.findViewById(R.id.old_telephone_num_et);
		assertEquals(View.VISIBLE, old.getVisibility());
		assertEquals("13500135000", old.getText().toString());
		bindPhone(change, "13500135001");
		assertEquals(prefs().getUserToken(), server.tokenOf("13500135001"));
		assertEquals(null, server.tokenOf("13500135000"));
	}

	/**
	 * Always types secret123, so it suits only accounts registered with that password.
	 */
	private void bindPhone(TelephoneBindActivity bind, String number) {
		type(bind, R.id.telephone_num_et, number);
		click(bind, R.id.get_auth_code_ll);
		settle();
		type(bind, R.id.auth_code_et, server.lastSmsCode(number));
		type(bind, R.id.password_et, "secret123");
		click(bind, R.id.verify_btn);
		waitFor(bind::isFinishing);
		assertEquals("手机号绑定成功", toast());
		assertEquals(number, prefs().getUserBindingTelephoneNumber());
	}

	@Test
	public void logoutFromPersonalData() throws Exception {
		String token = serverRegister("mobile", "13400134000", "secret123");
		login("13400134000", "secret123");
		prefs().setNoticeOpen(true);
		prefs().setUserNickname("小王");

		PersonalDataActivity personal = start(PersonalDataActivity.class);
		click(personal, R.id.user_logout_tv);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(personal::isFinishing);

		assertEquals("用户退出成功", toast());
		SharePreferencesEditHelper p = prefs();
		assertEquals("", p.getUserToken());
		assertEquals("default", p.getDatabaseFolderName());
		assertEquals("莫比用户", p.getUserNickName());
		assertTrue(p.getNoticeOpen());
		JSONObject again = new HttpClient().uploadJsonObject(Constants.USER_LOGOUT, new JSONObject().put("user_token", token));
		assertEquals(Constants.LOGOUT_USER_ALREADY_LOGGED_OUT, again.getInt("reason_code"));
	}

	@Test
	public void loginWithCloudDataOffersRestoreThatReopensDatabase() throws Exception {
		String token = serverRegister("mobile", "13300133000", "secret123");
		MainScreenSupport.present(1234);
		serverUpload(Constants.USER_DB_BACKUP, token, "db", "mobipower.db",
				Files.readAllBytes(new File(MobiDatabaseHelper.getDATABASE_NAME()).toPath()));
		MainScreenSupport.present(1);

		MainActivity main = start(MainActivity.class);
		loginFromMenu(main, "13300133000");
		UserInfoDownloadEnsureDialogActivity offer = follow(main, UserInfoDownloadEnsureDialogActivity.class);
		click(offer, R.id.ensure_btn);
		waitFor(offer::isFinishing);

		assertEquals("您的运动数据恢复完成", toast());
		assertEquals(1234, PresentDatabaseManager.getInstance(app).getPresent().getStep());
		assertTrue(new File(new File(MobiDatabaseHelper.getDATABASE_NAME()).getParent(), "finishWrite.txt").exists());
	}

	@Test
	public void uploadDataFromSettingsStoresDatabase() throws Exception {
		String token = serverRegister("mobile", "13200132000", "secret123");
		login("13200132000", "secret123");
		MainScreenSupport.present(4321);

		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.upload_data_rl);
		UploadEnsureDialogActivity upload = follow(settings, UploadEnsureDialogActivity.class);
		click(upload, R.id.ensure_btn);
		waitFor(upload::isFinishing);

		assertEquals("您的运动数据备份完成", toast());
		assertNotNull(server.database(token));
		assertArrayEquals(Files.readAllBytes(new File(MobiDatabaseHelper.getDATABASE_NAME()).toPath()), server.database(token));
	}

	/** Job 10: ModifyEmailActivity, started directly, shows the picture code and checks its form. */
	@Test
	public void modifyEmailScreenShowsThePictureCodeAndChecksItsForm() {
		// An empty form is refused for its old email first, then a malformed new email, and a
		// complete form with the picture code reports success.
		ModifyEmailActivity modify = start(ModifyEmailActivity.class);
		waitFor(() -> modify.findViewById(R.id.auth_code_iv).getVisibility() == View.VISIBLE);
		click(modify, R.id.modify_email_btn);
		assertEquals("旧邮箱不能为空,请检查", toast());
		type(modify, R.id.old_email_et, "old@example.com");
		type(modify, R.id.new_email_et, "new.example.com");
		click(modify, R.id.modify_email_btn);
		assertEquals("新邮箱格式不正确,请检查", toast());
		type(modify, R.id.new_email_et, "new@example.com");
		type(modify, R.id.auth_code_et, server.lastPicCode());
		click(modify, R.id.modify_email_btn);
		assertEquals("邮箱修改成功", toast());
	}
}
