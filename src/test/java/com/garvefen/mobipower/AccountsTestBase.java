package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: driving screens, waiting for the server, seeding accounts. */
public abstract class AccountsTestBase extends AppTestBase {

	/** Lets every AsyncTask started so far finish and deliver its result, twice over for chains. */
	protected static void settle() {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			try {
				assertTrue(done.await(15, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Fills the phone register form for number (password secret123) with the SMS code the server sent. */
	protected static void fillPhoneRegister(Activity reg, String number) {
		type(reg, R.id.telephone_num_et, number);
		type(reg, R.id.password_et, "secret123");
		type(reg, R.id.password_confirm_et, "secret123");
		click(reg, R.id.get_auth_code_ll);
		settle();
		type(reg, R.id.auth_code_et, server.lastSmsCode(number));
	}

	/** POSTs a multipart file (and the token as a text part when the endpoint wants it). */
	protected static void serverUpload(String url, String token, String part, String fileName, byte[] data)
			throws Exception {
		HttpPost post = new HttpPost(url);
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("user_token", new StringBody(token));
		entity.addPart(part, new ByteArrayBody(data, fileName));
		post.setEntity(entity);
		new DefaultHttpClient().execute(post).getEntity().consumeContent();
	}

	/** A small real PNG (the portrait). */
	protected static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Logs in through the login screen and waits until it closes. */
	protected UserLoginActivity login(String account, String password) {
		UserLoginActivity login = start(UserLoginActivity.class);
		type(login, R.id.username_et, account);
		type(login, R.id.password_et, password);
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		return login;
	}

	/** Logs in from the menu's login entry and hands the login's result back to the menu. */
	protected static UserLoginActivity loginFromMenu(MainActivity main, String account) {
		click(main, R.id.login_tv);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		UserLoginActivity login = start(UserLoginActivity.class, started.intent);
		type(login, R.id.username_et, account);
		type(login, R.id.password_et, "secret123");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}
}
