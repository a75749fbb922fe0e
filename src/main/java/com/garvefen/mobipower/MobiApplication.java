package com.garvefen.mobipower;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context and the screen size (MainActivity measures it)
 * for code that has no context of its own.
 */
public class MobiApplication extends Application {

	public static int screenWidth;
	public static int screenHeight;
	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	/**
	 * The status-bar tint hook for MIUI 6 screens. It does nothing on other systems, and this
	 * version runs on no MIUI system.
	 */
	public static void setMIUI6(Activity activity) {
	}
}
