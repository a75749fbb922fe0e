package com.garvefen.mobipower.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from URLs in the background and keeps them by URL.
 */
public class DrawableManager {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	private static DrawableManager sInstance;

	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized DrawableManager getInstance() {
		if (sInstance == null) {
			sInstance = new DrawableManager();
		}
		return sInstance;
	}

	/**
	 * Returns the cached drawable of the URL, or null after starting a load whose result (null on
	 * failure) reaches the callback on the main thread.
	 */
	public Drawable fetchDrawableOnThread(final String url, final ImageCallback callback) {
		synchronized (mCache) {
			if (mCache.containsKey(url)) {
				return mCache.get(url);
			}
		}
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						drawable = new BitmapDrawable(bitmap);
						synchronized (mCache) {
							mCache.put(url, drawable);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable result = drawable;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(result, url);
					}
				});
			}
		}.start();
		return null;
	}
}
