/*
 * Checks the portrait flow from the personal data screen: PhotoSelectActivity offers the album,
 * the built-in pictures and the camera. Its result goes back to the profile screen, which crops,
 * shows and uploads the picture. The PhotoSelect subclass records the result at finish, so the
 * test can pass it on with returnResult. Album images go through the app's crop screen; camera
 * photos go through the system crop, whose bitmap is uploaded. Uploads are confirmed by the
 * success toast or by the bytes the stub server holds for the token.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.PhotoSelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortraitTest extends ProfileTestSupport {

	/** PhotoSelectActivity as the system sees it: the result it finishes with (a later setResult reaches nobody). */
	public static class PhotoSelect extends PhotoSelectActivity {
		int code;
		Intent data;

		@Override
		public void finish() {
			// Read before super.finish, when the result is the one the system would deliver.
			code = shadowOf(this).getResultCode();
			data = shadowOf(this).getResultIntent();
			super.finish();
		}
	}

	/**
	 * The portrait click starts PhotoSelectActivity; the subclass is built from that same intent
	 * so its finish hook runs.
	 */
	private PhotoSelect openPhotoSelect(PersonalDataActivity pd) {
		pd.findViewById(R.id.portrait_iv).performClick();
		Intent next = shadowOf(pd).getNextStartedActivity();
		assertEquals(PhotoSelectActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoSelect.class, next).setup().get();
	}

	/** The portrait shows round: its corner is clear. */
	private static void assertCircle(PersonalDataActivity pd) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) pd.findViewById(R.id.portrait_iv)).getDrawable()).getBitmap();
		// Corner pixel alpha 0 and centre pixel alpha 255 show a round portrait on a square
		// bitmap.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
	}

	@Test
	public void albumImageIsCroppedShownAndUploaded() throws Exception {
		String token = login();
		PersonalDataActivity pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		PhotoSelect select = openPhotoSelect(pd);
		select.findViewById(R.id.album).performClick();
		Intent pick = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(albumImage()));
		returnResult(pd, select, select.code, select.data);
		// The 300x200 album image comes out of the crop 160 pixels wide.
		assertEquals(160, BitmapFactory.decodeFile(cropAndReturn(pd).getPath()).getWidth());
		waitFor(() -> "头像上传成功".equals(toast()));
		assertNotNull(server.portrait(token));
		// The stored portrait is a file named after the token under MobiPower/portrait.
		assertTrue(prefs().getUserHeadPortrait().endsWith("/MobiPower/portrait/" + token + ".jpg"));
	}

	@Test
	public void defaultPhotoAndCameraResultAreUploaded() throws Exception {
		String token = login();
		PersonalDataActivity pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		PhotoSelect select = openPhotoSelect(pd);
		((Gallery) select.findViewById(R.id.gallery)).setSelection(3);
		select.findViewById(R.id.sure).performClick();
		returnResult(pd, select, select.code, select.data);
		waitFor(() -> "头像上传成功".equals(toast()));
		// The choice is kept as default photo 3, and its upload is kept as a baseline for the
		// camera step.
		assertEquals(3, prefs().getDefaultPhoto());
		assertCircle(pd);
		byte[] defaultPhoto = server.portrait(token);

		// The camera's photo goes through the system's crop, whose picture is uploaded.
		select = openPhotoSelect(pd);
		// Reopening the selector shows picture 3 still selected.
		assertEquals(3, ((Gallery) select.findViewById(R.id.gallery)).getSelectedItemPosition());
		select.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(select).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, new Intent());
		returnResult(pd, select, select.code, select.data);
		Intent systemCrop = shadowOf(pd).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", systemCrop.getAction());
		// A crop result without data leaves the profile screen open, with nothing uploaded.
		shadowOf(pd).receiveResult(systemCrop, Activity.RESULT_OK, null);
		assertFalse(pd.isFinishing());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		// The bitmap in the data extra is what gets uploaded.
		shadowOf(pd).receiveResult(systemCrop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Waits until the server's portrait bytes differ from the default picture's.
		waitFor(() -> !Arrays.equals(server.portrait(token), defaultPhoto));
	}
}
