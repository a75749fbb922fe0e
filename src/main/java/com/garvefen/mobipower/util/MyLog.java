package com.garvefen.mobipower.util;

import android.util.Log;

import com.garvefen.mobipower.BuildConfig;

/**
 * Log wrapper: debug lines only in debug builds, errors always.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
