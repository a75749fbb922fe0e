/*
 * Offers three portrait sources: a Gallery of nine built-in drawables, the camera and the album.
 * Each choice ends the activity with its own result code. Confirming a drawable returns 1000 with
 * its resource id and stores the gallery position; a camera shot returns 997; an album pick
 * returns 996 with the picked data. The camera writes to a file named after the user token under
 * external storage, and tapping the fullscreen view closes without a choice.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.adapter.GalleryAdapter;
import com.garvefen.mobipower.crop.Crop;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import java.io.File;

public class PhotoSelectActivity extends Activity {

	/**
	 * TAKE_PHOTO matches the literal 1 passed when the camera activity starts.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int ALBUM = 2;
	private static final int DEFAULT = 3;

	private ImageView album;
	private ImageView camera;
	private ImageView fullscreen;

	private Gallery gallery;
	private TextView sureBtn;

	/**
	 * Drawable ids shown in the gallery; the confirmed item's id is returned to the caller.
	 */
	private Integer[] mps = new Integer[] { R.drawable.default_photo_one,
			R.drawable.default_photo_two, R.drawable.default_photo_three,
			R.drawable.default_photo_four, R.drawable.default_photo_five,
			R.drawable.default_photo_six, R.drawable.default_photo_seven,
			R.drawable.default_photo_eight, R.drawable.default_photo_nine };
	
	
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_select);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		gallery = (Gallery) findViewById(R.id.gallery);
		sureBtn = (TextView) findViewById(R.id.sure);
		gallery.setAdapter(new GalleryAdapter(this, mps));
		album = (ImageView) findViewById(R.id.album);
		camera = (ImageView) findViewById(R.id.camera);
		fullscreen = (ImageView) findViewById(R.id.fullscreen);
		int mDefaultPhotoPostion = mSharePreferencesEditHelper.getDefaultPhoto();
		// Restores the selection from the value saved as getSelectedItemId when the user last
		// confirmed.
		gallery.setSelection(mDefaultPhotoPostion);

		fullscreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String pa = Environment.getExternalStorageDirectory()
							+ "/MobiPower/portrait/";
					File photoPath = new File(pa);
					if (!photoPath.exists()) {
						photoPath.mkdirs();
					}
					// The file name is the user token plus ".jpg", so a new shot for the same
					// token overwrites the old file.
					File mFile = new File(photoPath, mSharePreferencesEditHelper.getUserToken()+".jpg");
					Intent camera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					camera.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mFile));
					camera.putExtra("return-data", true);
					startActivityForResult(camera, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Crop.pickImage(PhotoSelectActivity.this);
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The cast expects the adapter's selected item to be an Integer drawable id.
				int resourceId = (Integer) gallery.getSelectedItem();
				mSharePreferencesEditHelper.setDefaultPhoto((int) gallery.getSelectedItemId());
				Intent intent = new Intent();
				intent.putExtra("resourceId", resourceId);
				setResult(1000, intent);
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case TAKE_PHOTO:
			if (resultCode == RESULT_OK){
				setResult(997);
				finish();
			}
			break;

		case DEFAULT:
			finish();
			break;
		// 9162 is the request code of the picker started through Crop.pickImage.
		case 9162: // image picked through Crop.pickImage
			if (resultCode == RESULT_OK){
				setResult(996, data);
				finish();
			}
			break;
		default:
			break;
		}
		// Runs after every branch and sets the result code to the one the child activity returned.
		setResult(resultCode);
	}
}
