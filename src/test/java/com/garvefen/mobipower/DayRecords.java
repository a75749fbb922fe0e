package com.garvefen.mobipower;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.garvefen.mobipower.MainScreenSupport.DAY;
import static com.garvefen.mobipower.MainScreenSupport.addRow;
import static com.garvefen.mobipower.MainScreenSupport.row;
import static org.robolectric.Shadows.shadowOf;

/** Stores the rows the statistics, route and share screens read, the way LocAndPedoService stores them. */
final class DayRecords {

	private DayRecords() {
	}

	/** Local midnight of the day daysBack days before today. */
	static long midnight(int daysBack) {
		return Utils.getTodayTime(System.currentTimeMillis() - daysBack * DAY);
	}

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	static String month(long time) {
		return new SimpleDateFormat("yyyy-MM").format(new Date(time));
	}

	/** The summary of a past day: the service stores it at the next midnight. */
	static void summary(long dayMidnight, int step) {
		addRow("bean_summary", dayMidnight + DAY, step, 0);
	}

	/** Summaries of the days 1..days back, step 100 per day back, except the day skip. */
	static void summaries(int days, int skip) {
		for (int back = days; back >= 1; back--) {
			if (back != skip) {
				summary(midnight(back), 100 * back);
			}
		}
	}

	/** An enter or exit row of today. */
	static void stay(Application app, long time, String description, double lat, double lng, String address) {
		LocationPedoBean bean = row(description, time, 100, 0);
		bean.setLatitude(lat);
		bean.setLongitude(lng);
		bean.setAddress(address);
		StayPointDatabaseManager.getInstance(app).addBean(bean);
	}

	static void fix(Application app, long time, double lat, double lng) {
		LocationBean bean = new LocationBean();
		bean.setTime(time);
		bean.setLatitude(lat);
		bean.setLongitude(lng);
		bean.setAddress("");
		LocationDatabaseManager.getInstance(app).addBean(bean);
	}

	/** Today: home (A) until +2 min, then a walk east along latitude 39.9 to the office (B) at +3 min. */
	static void homeToOffice(Application app) {
		long day = midnight(0);
		stay(app, day + 60000, "bean_enter", 39.9, 116.40, "家");
		stay(app, day + 120000, "bean_exit", 39.9, 116.40, "家");
		fix(app, day + 120000, 39.9, 116.40);
		fix(app, day + 150000, 39.9, 116.405);
		fix(app, day + 170000, 39.9, 116.41);
		stay(app, day + 180000, "bean_enter", 39.9, 116.41, "公司");
	}

	/** Taps the type icon of a row of the main screen's route list; returns the intent it starts. */
	static Intent tapRouteIcon(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.pathlist);
		list.getChildAt(row).findViewById(R.id.type).performClick();
		return shadowOf(main).getNextStartedActivity();
	}
}
