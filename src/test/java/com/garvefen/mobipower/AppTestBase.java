package com.garvefen.mobipower;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test of the app shares: the stub server, started before any app class reads its
 * address, and a clean start (the app keeps its database under a fixed /data/data path, outside
 * Robolectric's own folders, and its singletons outlive a test); the screens' steps and what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final StubServer server = StubServer.shared();

	protected Application app;

	@Before
	public void cleanStart() {
		app = RuntimeEnvironment.getApplication();
		server.reset();
		LocationClient.reset();
		MobiDatabaseHelper.getInstance(app).close();
		delete(new File("/data/data/com.garvefen.mobipower"));
		DatabaseResetHepler.resetDatabaseManager(app);
	}

	/**
	 * Runs the main looper, its clock kept in step with the real time slept, until the condition
	 * holds: the stub server, AsyncTasks and services work on real threads.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) {
		waitFor("the condition", condition);
	}

	/** The screen the activity started last, which must be of the given class. */
	protected static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds and shows the screen the activity started last, which must be of the given class. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/** Clicks the view and returns the screen the click started, built and shown. */
	protected <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
		from.findViewById(viewId).performClick();
		return follow(from, cls);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected SharePreferencesEditHelper prefs() {
		return new SharePreferencesEditHelper(app);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Registers an account on the server as the register screens do; returns its token. */
	protected static String serverRegister(String key, String account, String password) throws Exception {
		JSONObject body = new JSONObject().put(key, account)
				.put("password", new String(Base64.encode(password.getBytes("UTF-8"), Base64.DEFAULT)));
		return new HttpClient().uploadJsonObject(Constants.USER_REGISTER, body).getString("user_token");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
