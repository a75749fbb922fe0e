/*
 * Drives LocAndPedoService through the main screen. Accelerometer samples become counted steps
 * that are broadcast, shown on the dial and stored as the present row. Location fixes delivered
 * through LocationClient become stay-point rows and stored moves, and they refresh the already
 * open route list. A fix on a new day writes the past day's summary and resets the count, and a
 * destroyed service stops listening. Before each test the default time zone is moved so it is noon
 * now, and it is restored afterwards.
 */
package com.garvefen.mobipower;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.TimeZone;

import static com.garvefen.mobipower.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's part of the main screen: steps from the accelerometer, fixes from Baidu location. */
public class StepAndLocationTest extends AppTestBase {

	/**
	 * The default zone from before the test, put back in restoreZone.
	 */
	private TimeZone zone;

	/** A zone where it is noon now, so "25 minutes ago" is today whenever the test runs. */
	@Before
	public void noonZone() {
		zone = TimeZone.getDefault();
		// Minutes from the current UTC time of day to noon. At 03:00 UTC that is +540, giving
		// GMT+09:00. At 20:00 UTC it is -480, giving GMT-08:00. Either way the local time is noon.
		int minutes = (int) ((12 * HOUR - System.currentTimeMillis() % DAY) / 60000);
		// The sign and the absolute hours and minutes form a custom GMT zone ID.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * A network-type fix whose address text is also used as the street.
	 */
	private static BDLocation fix(double latitude, double longitude, String address) {
		BDLocation location = new BDLocation();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setLocType(BDLocation.TypeNetWorkLocation);
		location.setAddrStr(address);
		location.setStreet(address);
		return location;
	}

	/**
	 * A present row marked as an exit, at the same coordinates as fix A below.
	 */
	private static LocationPedoBean presentAt(long time, int step, int calorie) {
		LocationPedoBean bean = row("bean_exit", time, step, calorie);
		bean.setLatitude(39.9);
		bean.setLongitude(116.4);
		return bean;
	}

	@Test
	public void accelerometerStepsAreCountedAndShownOnTheDial() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = launch();

		// 400 samples at 20 Hz cover 20 s. z swings 9.81 ± 3 at 2 Hz, which is 40 cycles, so about
		// 40 steps. The range 38..42 allows for edge effects.
		for (int i = 0; i < 20 * 20; i++) { // 20 s at 20 Hz, two steps a second
			float z = (float) (9.81 + 3 * Math.sin(2 * Math.PI * 2 * i / 20.0));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 0, z }).build());
		}
		idle();

		// Only the most recent update broadcast is read, so it carries the final count.
		Intent update = lastBroadcast(LocAndPedoService.ACTION_PEDOMETER_UPDATE);
		int steps = update.getIntExtra(LocAndPedoService.INTENT_KEY_STEP, 0);
		assertTrue(steps + " steps", steps >= 38 && steps <= 42);
		assertTrue(update.getFloatExtra(LocAndPedoService.INTENT_KEY_CALORIES, 0) > 0);
		assertEquals(Integer.toString(steps), text(main, R.id.step_dial));
		// The dial and the stored present row must agree with the broadcast count.
		assertEquals(steps, PresentDatabaseManager.getInstance(app).getPresent().getStep());
	}

	@Test
	public void fixesAreStoredAndTheOpenScreenRouteListShowsThem() {
		long now = System.currentTimeMillis();
		// Per the stored present row, the user left A 25 minutes ago with 100 steps.
		setPresent(presentAt(now - 25 * MINUTE, 100, 5)); // left A 25 minutes ago
		MainActivity main = launch();

		LocationClient.deliverLocation(fix(39.9, 116.4, "A")); // still at A after 20 minutes: entered A
		LocationClient.deliverLocation(fix(39.91, 116.41, "B")); // over 200 m away: left A
		LocationClient.deliverLocation(fix(39.911, 116.411, "C")); // over 50 m on: a move
		idle();

		// Two stay-point rows result: enter A, stamped with the earlier leave time, then exit A.
		List<LocationPedoBean> rows = StayPointDatabaseManager.getInstance(app).getList();
		assertEquals(2, rows.size());
		assertEquals("bean_enter A", rows.get(0).getDescription() + " " + rows.get(0).getAddress());
		assertEquals(now - 25 * MINUTE, rows.get(0).getTime());
		assertEquals("bean_exit A", rows.get(1).getDescription() + " " + rows.get(1).getAddress());
		// Two moves are stored for today, and the second is fix C.
		List<LocationBean> moves = LocationDatabaseManager.getInstance(app).getList(now);
		assertEquals(2, moves.size());
		assertEquals(39.911, moves.get(1).getLatitude(), 1e-9);

		// The same main screen, not a new one, so the list was refreshed in place.
		ListView route = main.findViewById(R.id.pathlist); // the open screen, not created again
		assertEquals(View.VISIBLE, route.getVisibility());
		assertEquals(2, route.getAdapter().getCount());
		View stay = route.getAdapter().getView(0, null, route);
		// A stay item shows the span from its enter time to its exit time.
		assertEquals(Utils.formatHourPointTime(rows.get(0).getTime()) + "-" + Utils.formatHourPointTime(rows.get(1).getTime()),
				text(stay, R.id.time));
		assertEquals("留步欣赏~", text(stay, R.id.content));
	}

	@Test
	public void fixOnANewDayWritesThePastDaySummaryAndResetsTheCount() {
		long now = System.currentTimeMillis();
		// The present row is a day old, so the next fix falls on a new day.
		setPresent(presentAt(now - DAY, 4321, 40));
		MainActivity main = launch();
		assertEquals("4321", text(main, R.id.step_dial));

		LocationClient.deliverLocation(fix(39.9, 116.4, "A"));
		idle();

		StayPointDatabaseManager stayPoints = StayPointDatabaseManager.getInstance(app);
		// The summary is stored at today's midnight and carries the past day's steps and calories.
		LocationPedoBean summary = stayPoints.getBeanByTime(now);
		assertEquals(Utils.getDayBeginTime(now), summary.getTime());
		assertEquals(4321, summary.getStep());
		assertEquals(40, summary.getCalorie());
		// The summary list reports that row as the previous day.
		assertEquals(Utils.getDayBeginTime(now) - DAY, stayPoints.getSummaryList().get(0).getTime());
		assertEquals(2, controller(main).mAdapter.getCount()); // the open screen's marks: the past day and today
		// The dial resets to 0 after the rollover.
		assertEquals("0", text(main, R.id.step_dial));
		// The database update at the rollover does not bring yesterday's count back.
		assertEquals(0, PresentDatabaseManager.getInstance(app).getPresent().getStep());

		// A count request is answered with a fresh update broadcast, which must also say 0.
		app.sendBroadcast(new Intent(LocAndPedoService.ACTION_COUNT_REQUEST));
		idle();
		assertEquals(0, lastBroadcast(LocAndPedoService.ACTION_PEDOMETER_UPDATE).getIntExtra(LocAndPedoService.INTENT_KEY_STEP, -1));
	}

	@Test
	public void aDestroyedServiceTakesNoMoreFixesNorSamples() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Creating and then destroying the service must leave no sensor listeners behind.
		Robolectric.buildService(LocAndPedoService.class).create().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		LocationClient.deliverLocation(fix(39.9, 116.4, "A"));
		idle();
		List<LocationBean> moves = LocationDatabaseManager.getInstance(app).getList(System.currentTimeMillis());
		// Either no list or an empty one counts as "nothing stored" for a fix sent after destroy.
		assertTrue(moves == null || moves.isEmpty());
	}
}
