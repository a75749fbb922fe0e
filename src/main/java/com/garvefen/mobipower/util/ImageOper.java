package com.garvefen.mobipower.util;

import android.graphics.Bitmap;

/**
 * Bitmap scaling.
 */
public class ImageOper {

	/** The bitmap scaled to width x height; a size of 0 returns the source. */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, int width, int height) {
		if (width == 0 || height == 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
