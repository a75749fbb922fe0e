/*
 * Reads the source Uri, the output Uri and the aspect extras that Crop put in the intent, decodes
 * the source and hands it to CropImageView. Done cuts the view's crop rectangle out of the decoded
 * bitmap and writes it as JPEG on a worker thread. The result is set back on the UI thread before
 * the activity finishes.
 */
package com.garvefen.mobipower.crop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.garvefen.mobipower.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen that Crop starts: shows the source image with a movable crop area and writes the
 * area as a JPEG to the output Uri.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private CropImageView mCropIv;
	private Bitmap mBitmap;
	private Uri mSaveUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_layout);
		mCropIv = (CropImageView) findViewById(R.id.crop_iv);
		findViewById(R.id.done_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		Intent intent = getIntent();
		mSaveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			mBitmap = loadBitmap(intent.getData());
		} catch (Exception e) {
			// A source that cannot be opened or decoded ends the screen at once with RESULT_ERROR
			// and the exception.
			setResultError(e);
			finish();
			return;
		}
		// Missing aspect extras read as 0, which the view takes as a free crop.
		mCropIv.setImageBitmap(mBitmap, intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0),
				intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0));
	}

	private Bitmap loadBitmap(Uri source) throws IOException {
		InputStream in = getContentResolver().openInputStream(source);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		// decodeStream gives null for data it cannot decode, so that case is turned into an error
		// as well.
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + source);
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			saveCrop();
			break;
		case R.id.cancel_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	private void saveCrop() {
		Rect r = mCropIv.getCropRect();
		// The cut is made on the UI thread, so the worker only compresses and writes.
		final Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		// The dialog cannot be cancelled, so the screen stays until the write ends.
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.crop_saving), true, false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Throwable error = null;
				try {
					OutputStream out = getContentResolver().openOutputStream(mSaveUri);
					try {
						cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						// The stream is closed even when compress throws.
						out.close();
					}
				} catch (Exception e) {
					error = e;
				}
				final Throwable result = error;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						if (result == null) {
							// Crop.getOutput reads this Uri back.
							setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri));
						} else {
							setResultError(result);
						}
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Crop.getError reads the Throwable back from this extra.
	 */
	private void setResultError(Throwable error) {
		setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, error));
	}
}
