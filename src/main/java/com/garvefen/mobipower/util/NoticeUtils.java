/*
 * Schedules and cancels a daily repeating wall-clock alarm that broadcasts an intent with a
 * caller-given action. It uses the application context held in a static field. openNotification
 * finds the next occurrence of the given hour and minute and registers it with AlarmManager, and
 * cancleNotification rebuilds a matching PendingIntent so the alarm can be removed.
 */
package com.garvefen.mobipower.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.MobiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 设置定时器
 * 
 */
public class NoticeUtils {
	private static Context mContext = MobiApplication.mContext;

	/**
	 * 开启通知栏，每天在指定时间重复提醒
	 * 
	 * @param notice_hour
	 * @param notice_minute
	 */
	public static void openNotification(int notice_hour, int notice_minute, String intent_action) {
				// The current time is formatted by getTime and split on the space, slashes and
				// colons; HH yields a 24-hour value, which matches HOUR_OF_DAY below.
				String[] dateTimeParts = getTime(System.currentTimeMillis())
				.split(" ");
		String[] dateParts = dateTimeParts[0].split("/");
		String[] timeParts = dateTimeParts[1].split(":");
		int currentYear = Integer.parseInt(dateParts[0]);
		int currentMonth = Integer.parseInt(dateParts[1]);
		int currentDay = Integer.parseInt(dateParts[2]);
		int currentHour = Integer.parseInt(timeParts[0]);
		int currentMinute = Integer.parseInt(timeParts[1]);
		// The two conditions below are complementary, so exactly one of them sets c, and an equal
		// hour and minute counts as still to come today. For a 09:00 notice, at 08:30 the first
		// branch gives today at 09:00:00, and at 09:15 the second moves the first trigger to
		// tomorrow.
		Calendar c = Calendar.getInstance();
		// 提醒时间未到，则从今天开始
		if (currentHour < notice_hour
				|| (currentHour == notice_hour && currentMinute <= notice_minute)) {
			c.set(Calendar.YEAR, currentYear);
			c.set(Calendar.MONTH, currentMonth - 1);
			c.set(Calendar.DATE, currentDay);
			c.set(Calendar.HOUR_OF_DAY, notice_hour);
			c.set(Calendar.MINUTE, notice_minute);
			c.set(Calendar.SECOND, 0);
		}
		// 提醒时间已过，则从明天开始
		if (currentHour > notice_hour
				|| (currentHour == notice_hour && currentMinute > notice_minute)) {
			c.set(Calendar.YEAR, currentYear);
			c.set(Calendar.MONTH, currentMonth - 1);
			// Calendar is lenient by default, so a day one past the month's end rolls over into
			// the next month.
			c.set(Calendar.DATE, currentDay + 1);
			c.set(Calendar.HOUR_OF_DAY, notice_hour);
			c.set(Calendar.MINUTE, notice_minute);
			c.set(Calendar.SECOND, 0);
		}
		Intent intent = new Intent(intent_action);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pi);
	}

	/**
	 * 取消定时器
	 * 
	 */
	public static void cancleNotification(String intent_action) {
		// This uses the same action and request code 0 as openNotification, so the PendingIntent
		// matches the registered alarm.
		Intent intent = new Intent(intent_action);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * The result's layout is the one openNotification's parsing relies on.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime(long timeInMillis) {
		Date date = new Date(timeInMillis);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return format.format(date);
	}

}
