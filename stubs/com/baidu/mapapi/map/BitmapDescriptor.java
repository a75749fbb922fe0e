/* Stand-in for the Baidu map SDK's BitmapDescriptor: names a drawable resource; the map decodes it
 * when it draws. */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int mResourceId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}

	/** The decoded image, or null when the resource is no bitmap. */
	Bitmap load(Resources res) {
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(res, mResourceId);
		}
		return mBitmap;
	}
}
