package com.garvefen.mobipower;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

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
	 * On MIUI V6 and later: a translucent status bar tinted by the window background, with dark
	 * status bar icons. Does nothing on other systems.
	 */
	public static void setMIUI6(Activity activity) {
		if (!isMIUI6()) {
			return;
		}
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content != null && content.getChildCount() > 0) {
			View root = content.getChildAt(0);
			root.setFitsSystemWindows(true);
		}
		try {
			Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
			Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
			setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isMIUI6() {
		try {
			Class<?> properties = Class.forName("android.os.SystemProperties");
			Method get = properties.getMethod("get", String.class, String.class);
			String version = (String) get.invoke(null, "ro.miui.ui.version.name", "");
			// "V6", "V7", ...
			return version.startsWith("V") && Integer.parseInt(version.substring(1)) >= 6;
		} catch (Exception e) {
			return false;
		}
	}
}
