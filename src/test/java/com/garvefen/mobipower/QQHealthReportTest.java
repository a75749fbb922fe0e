/*
 * Checks the step report sent to QQ Health. A QQ account, a goal, a height, the day's totals and
 * one half-hour walk are stored first. The main screen and the pedometer service then run, and the
 * test reads the parameters the test server received. PushService's report span is rewritten
 * through reflection so its timer fires within the test. Its timer thread is found by class name,
 * so the test can wait for its sleep and interrupt it after each case. The last case checks that
 * no report follows a logout.
 */
package com.garvefen.mobipower;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.service.PushService;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QQ Health step report: MainActivity's first step update, PushService's timer and its end at logout. */
public class QQHealthReportTest extends ThirdPartyTestBase {

	/** A QQ login's saved account, the goal, the height, the day's totals and a half-hour walk. */
	private void givenQQUserWithDay(int steps, int calories, float height) {
		// The goal of 4000 is the base of achieve: 2000 steps give 50 percent, while 9000 would
		// give 225 and is capped at 100.
		SharePreferencesEditHelper prefs = prefs();
		prefs.setGoalStep(4000);
		prefs.setUserHeight(height);
		prefs.setQQHealthOpenId("QQREPORT01");
		prefs.setQQHealthToken("QQTOKEN01");
		prefs.setQQHealthPf("openmobile_android");
		long now = System.currentTimeMillis();
		LocationPedoBean present = new LocationPedoBean();
		present.setTime(now);
		present.setDescription("bean_exit");
		present.setStep(steps);
		present.setCalorie(calories);
		PresentDatabaseManager.getInstance(app).addPresent(present);
		// The walk starts one minute after today's midnight so it falls within today. The exit and
		// enter points 30 minutes apart give the reported duration of 30 * 60 = 1800 seconds.
		long walkStart = Utils.getTodayTime(now) + 60_000;
		StayPointDatabaseManager.getInstance(app).addBean(stayPoint(walkStart, "bean_exit"));
		StayPointDatabaseManager.getInstance(app).addBean(stayPoint(walkStart + 30 * 60_000, "bean_enter"));
	}

	private static LocationPedoBean stayPoint(long time, String description) {
		LocationPedoBean bean = new LocationPedoBean();
		bean.setTime(time);
		bean.setDescription(description);
		return bean;
	}

	/** Starts the main screen and the pedometer service it starts; the service's first update reaches MainActivity. */
	private MainActivity startMainScreenAndPedometer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service;
		// Drains every started service but builds only LocAndPedoService, whose first update
		// reaches MainActivity and sends the first report. Other services the main screen started,
		// PushService among them, are consumed here and left for each test to build itself.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(LocAndPedoService.class.getName())) {
				Robolectric.buildService(LocAndPedoService.class, service).create().startCommand(0, 1);
			}
		}
		waitFor("the first report", () -> server.lastQQReport() != null);
		return main;
	}

	@Test
	public void mainScreenFirstUpdateAndPushServiceTimerReportTheDay() throws Exception {
		givenQQUserWithDay(2000, 70, 1.75f);
		MainActivity main = startMainScreenAndPedometer();
		Map<String, String> report = server.lastQQReport();
		assertEquals("QQTOKEN01", report.get("access_token"));
		assertEquals(QQ_APP_ID, report.get("oauth_consumer_key"));
		assertEquals("QQREPORT01", report.get("openid"));
		assertEquals("openmobile_android", report.get("pf"));
		// The time parameter is in seconds; a delta of five allows for the delay between sending
		// and checking.
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(report.get("time")), 5.0);
		assertEquals("2000", report.get("steps"));
		assertEquals("70", report.get("calories"));
		assertEquals("800", report.get("distance"));
		assertEquals("1800", report.get("duration"));
		// achieve is the day's steps against the goal in percent: 2000 of 4000 gives 50.
		assertEquals("50", report.get("achieve"));
		assertEquals("4000", report.get("target"));

		// PushService (started by the main screen) hears the next step update and reports on its timer.
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, new Intent(app, PushService.class));
		// The span is set before create, so the timer's first sleep lasts only one second.
		setSpan(push.get(), 1000);
		push.create().startCommand(0, 1);
		// requestCount asks for a fresh count, and idling the main looper delivers that update to
		// the running PushService.
		main.requestCount();
		shadowOf(Looper.getMainLooper()).idle();
		// The timer thread sleeps one short span (instead of two hours) and then the usual span again.
		Thread timer = timerThread();
		// Waiting for TIMED_WAITING makes sure the first sleep has begun with the short span
		// before the span is lengthened. The report after that sleep is then the second and last
		// one within the wait.
		waitFor("the timer's first sleep", () -> timer.getState() == Thread.State.TIMED_WAITING);
		setSpan(push.get(), 2 * 60 * 60 * 1000);
		waitFor("the timer's report", () -> server.qqReports().size() == 2);
		// Only the fields derived from the stored walk and goal are compared with the first
		// report.
		assertEquals(report.get("distance"), server.lastQQReport().get("distance"));
		assertEquals(report.get("duration"), server.lastQQReport().get("duration"));
		assertEquals(report.get("achieve"), server.lastQQReport().get("achieve"));
	}

	@Test
	public void achievementIsCappedAt100AndDistanceScalesWithHeight() throws Exception {
		// 9000 steps against the 4000 goal is 225 percent, so achieve must show the cap of 100.
		// The lower height of 1.40 gives a distance of 320 where 1.75 gave 800.
		givenQQUserWithDay(9000, 35, 1.40f);
		startMainScreenAndPedometer();
		assertEquals("100", server.lastQQReport().get("achieve"));
		assertEquals("320", server.lastQQReport().get("distance"));
	}

	@Test
	public void logoutEndsPushServiceSoNoReportFollows() throws Exception {
		qqLogin("QQREPORT02", "小周");
		// qqLogin starts PushService, so the next started service is its intent.
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService());
		// A 200 ms span makes the timer report well within the wait.
		setSpan(push.get(), 200);
		push.create().startCommand(0, 1);
		waitFor("a timer report", () -> server.lastQQReport() != null);

		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		personal.findViewById(R.id.user_logout_tv).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the logout", () -> prefs().getUserToken().isEmpty());
		// Logout must stop PushService; the controller's destroy then runs the service's teardown,
		// which the recorded stop does not do under Robolectric.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		push.destroy();
		// AsyncTask's serial executor runs tasks in order, so this countdown runs only after any
		// report task queued before it has finished. The count taken next therefore already
		// includes that report.
		CountDownLatch inFlight = new CountDownLatch(1); // a report already on its way still arrives
		AsyncTask.SERIAL_EXECUTOR.execute(inFlight::countDown);
		assertTrue(inFlight.await(15, TimeUnit.SECONDS));
		int reports = server.qqReports().size();
		// One second is five of the 200 ms spans; with the timer ended, the report count must not
		// grow over it.
		long end = System.currentTimeMillis() + 1000;
		waitFor("five more spans", () -> System.currentTimeMillis() > end);
		assertEquals(reports, server.qqReports().size());
	}

	/**
	 * Writes PushService's private span in milliseconds. The first case changes it while the timer
	 * runs and relies on the next sleep taking the new value.
	 */
	private static void setSpan(PushService service, int millis) throws Exception {
		Field span = PushService.class.getDeclaredField("send2QQCenterSpan");
		span.setAccessible(true);
		span.setInt(service, millis);
	}

	/**
	 * Scans every live thread and returns the first whose class name ends with the timer's nested
	 * class name, failing the test if none is running.
	 */
	private static Thread timerThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("PushService$SendInfo2QQCenterThread")) {
				return thread;
			}
		}
		throw new AssertionError("no PushService timer thread");
	}

	/** PushService's timer sleeps on a thread of its own: end it (an interrupt ends its loop). */
	@After
	public void stopPushServiceTimers() {
		// Without this, a timer left sleeping from one case could go on sending reports that the
		// next case counts.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("PushService$SendInfo2QQCenterThread")) {
				thread.interrupt();
			}
		}
	}
}
