package com.garvefen.mobipower.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared helpers: input checks, toasts, MD5, sizes, bitmaps, colours and date formats.
 */
public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isEmail(String email) {
		return email != null
				&& email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/** An 11-digit mainland mobile number. */
	public static boolean checkMobilePhone(String number) {
		return number != null && number.matches("^1[34578]\\d{9}$");
	}

	/** True when the password holds at least one letter and one digit. */
	public static boolean checkPassword(String password) {
		return password != null && password.matches(".*[a-zA-Z].*")
				&& password.matches(".*\\d.*");
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5Sign(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2pixel(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/** The centre of the bitmap cut to a circle of the given diameter. */
	public static Bitmap createCircleImage(Bitmap source, int min) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, (min - source.getWidth()) / 2f,
				(min - source.getHeight()) / 2f, paint);
		return target;
	}

	public static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static void logMessage(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** The day of the time as yyyyMMdd: it ends table names, so it holds digits only. */
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
	}

	/** Today as formatDate gives it. */
	public static String formatDateTime() {
		return formatDate(System.currentTimeMillis());
	}

	/** Local midnight at the start of the day of the time. */
	public static long getDayBeginTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getTodayTime(long time) {
		return getDayBeginTime(time);
	}

	public static String formatClock(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	public static String formatMonthDay(long time) {
		return new SimpleDateFormat("M月d日").format(new Date(time));
	}

	/** A duration in milliseconds as hours:minutes. */
	public static String formatHourTime(long duration) {
		long minutes = duration / 60000;
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}

	public static String formatHourPointTime(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/** month counts from 1. */
	public static int getDaysOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
