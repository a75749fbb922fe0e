package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.os.Looper;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.crop.Crop;
import com.garvefen.mobipower.crop.CropImageActivity;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the profile and settings tests share: the main screen's menu, a login, the server's view. */
abstract class ProfileTestSupport extends AppTestBase {

	/** The main screen, as the launcher leaves it. */
	protected MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Hands from the result that child finished with, for the request from made last. */
	protected static void returnResult(Activity from, Activity child) {
		returnResult(from, child, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static void returnResult(Activity from, Activity child, int code, Intent data) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), code, data);
	}

	/** An image file in the album: a 300x200 PNG, as its Uri. */
	protected Uri albumImage() throws Exception {
		File picked = new File(app.getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(picked);
	}

	/** The crop screen that from started: done is clicked and its result handed back; returns the cropped file. */
	protected File cropAndReturn(Activity from) throws Exception {
		CropImageActivity crop = follow(from, CropImageActivity.class);
		File cropped = new File(Crop.getOutput(crop.getIntent()).getPath());
		// The host's file output (the JVM keeps Android's file descriptors closed to Robolectric's resolver).
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.fromFile(cropped), new FileOutputStream(cropped));
		crop.findViewById(R.id.done_btn).performClick();
		waitFor(crop::isFinishing);
		returnResult(from, crop);
		return cropped;
	}

	/** Registers a user on the stub server and stores its token as the login code does. */
	protected String login() throws Exception {
		String token = serverRegister("email", "runner@example.com", "abc123");
		prefs().setUserToken(token);
		return token;
	}

	/** The user's profile as the server's view_profile_all shows it. */
	protected static JSONObject serverProfile(String token) throws Exception {
		return new HttpClient().get(Constants.VIEW_PROFILE_ALL + "?user_token=" + token).asJSONObject().getJSONObject("user_profile");
	}

	/** Waits (running the main looper) until the server's profile holds key, and returns it. */
	protected JSONObject awaitServerProfile(String token, String key) throws Exception {
		JSONObject[] profile = new JSONObject[1];
		waitFor("the server's " + key, () -> {
			try {
				profile[0] = serverProfile(token);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return profile[0].has(key);
		});
		return profile[0];
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into et (after setting it to start, when start is not null), key by key. */
	protected static void type(EditText et, String start, String text) {
		if (start != null) {
			et.setText(start);
		}
		et.setSelection(et.length());
		for (char c : text.toCharArray()) {
			et.getText().insert(et.getSelectionEnd(), String.valueOf(c));
		}
	}
}
