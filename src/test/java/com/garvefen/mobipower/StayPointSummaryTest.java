/*
 * Checks how StayPointDatabaseManager assigns stored rows to days. A summary row is written at the
 * midnight that starts the next day, and the day readers must report it on the day it sums up. The
 * first test covers the summary list, the per-day route list and the inclusive range query. The
 * second covers the share figures and both range modes when no present row exists. Rows are stored
 * with MainScreenSupport.addRow.
 */
package com.garvefen.mobipower;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.util.Utils;

import org.junit.Test;

import java.util.List;

import static com.garvefen.mobipower.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;

/** A day's summary is stored at the start of the next day (as the service writes it at rollover). */
public class StayPointSummaryTest extends AppTestBase {

	/**
	 * Joins description and step so that one assertion checks both.
	 */
	private static String describe(LocationPedoBean bean) {
		return bean.getDescription() + " " + bean.getStep();
	}

	@Test
	public void eachSummaryIsReadBackOnItsOwnDay() {
		long today = Utils.getDayBeginTime(System.currentTimeMillis());
		long yesterday = today - DAY;
		long dayBefore = today - 2 * DAY;
		// A summary stored at yesterday's midnight sums up the day before yesterday.
		addRow("bean_summary", yesterday, 4000, 40); // the day before yesterday's
		addRow("bean_exit", yesterday + 9 * HOUR, 1000, 10);
		addRow("bean_enter", yesterday + 10 * HOUR, 2500, 25);
		addRow("bean_summary", today, 5000, 50); // yesterday's
		StayPointDatabaseManager stayPoints = StayPointDatabaseManager.getInstance(app);

		List<LocationPedoBean> marks = stayPoints.getSummaryList();
		// Each summary is reported one day before the time it was stored: the row at yesterday's
		// midnight reads as dayBefore.
		assertEquals(dayBefore, marks.get(0).getTime());
		assertEquals(yesterday, marks.get(1).getTime());
		assertEquals(5000, marks.get(1).getStep());

		// Yesterday at noon. Its route holds the summary stored at today's midnight and the two
		// events, newest first: summary, then enter at 10:00, then exit at 9:00.
		List<LocationPedoBean> route = stayPoints.getListByDay(yesterday + 12 * HOUR);
		assertEquals(3, route.size());
		assertEquals("bean_summary 5000", describe(route.get(0)));
		assertEquals("bean_enter 2500", describe(route.get(1)));
		// The day before yesterday has no events, only its summary.
		List<LocationPedoBean> quietDay = stayPoints.getListByDay(dayBefore + HOUR);
		assertEquals(1, quietDay.size());
		assertEquals("bean_summary 4000", describe(quietDay.get(0)));
		// The row at today's midnight belongs to yesterday, so today has no rows.
		assertEquals(0, stayPoints.getListByDay(today + HOUR).size());

		// The range includes both ends: dayBefore and yesterday yield their two summaries in
		// order.
		List<LocationPedoBean> days = stayPoints.getSummaryList(dayBefore, yesterday, true);
		assertEquals("bean_summary 4000", describe(days.get(0)));
		assertEquals("bean_summary 5000", describe(days.get(1)));
		// A range whose start and end are the same day still returns that day.
		assertEquals(1, stayPoints.getSummaryList(dayBefore, dayBefore, true).size());
	}

	@Test
	public void withNoPresentStoredTheShareAndTodaysRangeStillRead() {
		long today = Utils.getDayBeginTime(System.currentTimeMillis());
		addRow("bean_summary", today, 5000, 50); // yesterday's
		StayPointDatabaseManager stayPoints = StayPointDatabaseManager.getInstance(app);
		// With no present row, today's count reads as 0, while the best day still comes from the
		// stored summary.
		assertEquals(0, stayPoints.getShareInfo().getTodayStepCount());
		assertEquals(5000, stayPoints.getShareInfo().getHistoryMaxStepCount());
		// Both values of the week flag must place yesterday's summary second in the range from two
		// days back through today.
		for (boolean week : new boolean[] { true, false }) {
			List<LocationPedoBean> days = stayPoints.getSummaryList(today - 2 * DAY, today, week);
			assertEquals("bean_summary 5000", describe(days.get(1)));
		}
	}
}
