/*
 * Checks Utils' date helpers against the default time zone: formatDate gives an eight-digit key
 * that changes only at local midnight, and LocationDatabaseManager's getList returns the beans
 * whose time falls on the asked day. The second test moves the default zone to New York around a
 * daylight-saving change and restores it before its duration and month-length checks.
 */
package com.garvefen.mobipower;

import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.util.Utils;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static com.garvefen.mobipower.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The date rules Utils' callers rely on. */
public class UtilsTest extends AppTestBase {

	@Test
	public void formatDateNamesOneLocationTablePerLocalDay() {
		long today = Utils.getDayBeginTime(System.currentTimeMillis());
		assertTrue(Utils.formatDate(today).matches("\\d{8}"));
		// Adding DAY - 1 to the day's start stays within that day here, so the key must match,
		// while one millisecond before midnight is already the previous day.
		assertEquals(Utils.formatDate(today), Utils.formatDate(today + DAY - 1));
		assertNotEquals(Utils.formatDate(today - 1), Utils.formatDate(today));
		// With no argument, formatDateTime must give the same key as formatDate of the current
		// time.
		assertEquals(Utils.formatDate(System.currentTimeMillis()), Utils.formatDateTime());

		LocationDatabaseManager locations = LocationDatabaseManager.getInstance(app);
		// One bean falls a millisecond before today's midnight and two within today, so
		// yesterday's list holds 1 and today's holds 2.
		for (long time : new long[] { today - 1, today, today + HOUR }) {
			LocationBean bean = new LocationBean();
			bean.setTime(time);
			locations.addBean(bean);
		}
		assertEquals(1, locations.getList(today - DAY).size());
		assertEquals(2, locations.getList(today).size());
	}

	@Test
	public void dayBeginIsLocalMidnightAndMonthsCountFromOne() {
		TimeZone zone = TimeZone.getDefault();
		try {
			ZoneId newYork = ZoneId.of("America/New_York");
			// The default zone is JVM-wide, so the finally block puts it back for the other tests.
			TimeZone.setDefault(TimeZone.getTimeZone(newYork));
			// 8 March 2026 has 23 hours there: midnight is EST, noon is EDT.
			long midnight = ZonedDateTime.of(2026, 3, 8, 0, 0, 0, 0, newYork).toInstant().toEpochMilli();
			long lateEvening = ZonedDateTime.of(2026, 3, 8, 23, 59, 0, 0, newYork).toInstant().toEpochMilli();
			// Only 22 h 59 min of real time separate the EST midnight from this EDT evening, so
			// the day's start must come from the zone's rules.
			assertEquals(midnight, Utils.getDayBeginTime(lateEvening));
			assertEquals(midnight, Utils.getTodayTime(midnight));
			assertEquals("20260308", Utils.formatDate(lateEvening));
			// Two minutes past 23:59 is 00:01 on 9 March, so the key rolls over at local midnight.
			assertEquals("20260309", Utils.formatDate(lateEvening + 2 * MINUTE));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Hours are not padded, minutes take two digits and leftover seconds are dropped: 2 h 5
		// min 59 s gives 2:05.
		assertEquals("0:45", Utils.formatHourTime(45 * MINUTE));
		assertEquals("2:05", Utils.formatHourTime(2 * HOUR + 5 * MINUTE + 59 * 1000));
		assertEquals(29, Utils.getDaysOfMonth(2024, 2)); // months count from 1
		// 2026 is no leap year, and month 12 giving 31 shows that 12 is read as December.
		assertEquals(28, Utils.getDaysOfMonth(2026, 2));
		assertEquals(31, Utils.getDaysOfMonth(2026, 12));
	}
}
