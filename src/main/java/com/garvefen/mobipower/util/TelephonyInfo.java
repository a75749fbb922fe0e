/*
 * Wraps lookups of device and SIM identifiers. Each getter that uses the TelephonyManager returns
 * null when the system service lookup in the constructor gave null, while the Android ID and model
 * lookups never use that manager.
 */
package com.garvefen.mobipower.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class TelephonyInfo {

	private TelephonyManager tm;

	public TelephonyInfo(Context context) {
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getPhoneNumber() {
		return (tm == null) ? null : tm.getLine1Number();
	}

	public String getIMEI() {
		return (tm == null) ? null : tm.getDeviceId();
	}

	/**
	 * Reads the Android ID from secure settings through the context passed in, not the stored
	 * manager.
	 */
	public String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id;
	}

	public String getNetworkOperatorName() {
		return (tm == null) ? null : tm.getNetworkOperatorName();
	}

	public String getSIM() {
		return (tm == null) ? null : tm.getSimSerialNumber();
	}

	/**
	 * Static because it only reads Build.MODEL and needs no context.
	 */
	public static String getDevice() {
		return Build.MODEL;
	}
}
