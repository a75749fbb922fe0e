package com.garvefen.mobipower.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


public class DateUtil {
	public static boolean getSpecial() {
        Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (month == 11 && day >= 30 && day <= 31
				|| month == 0 && day >= 1 && day <= 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the post time ("yyyy-MM-dd HH:mm:ss", as the circle server sends it) lies within
	 * the last 24 hours. An unreadable time is not new.
	 */
	public static boolean isNew(String postTimestamp, Context context) {
		try {
			Date posted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(postTimestamp);
			return System.currentTimeMillis() - posted.getTime() < 24 * 60 * 60 * 1000L;
		} catch (Exception e) {
			return false;
		}
	}

	/** A time in milliseconds as "yyyy-MM/dd": the year, one "-", then month and day. */
	public static String unixtimeToDayTime(long unixtime) {
		return new SimpleDateFormat("yyyy-MM/dd").format(new Date(unixtime));
	}
}
