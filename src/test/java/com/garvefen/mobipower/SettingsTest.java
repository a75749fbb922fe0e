/*
 * Drives the settings screen and what its switches and rows reach. That covers the daily notice
 * alarm and the notification it posts, the voice choice and its playback, the foreground
 * keep-alive, the floating step window, and the update, help, guide and sister-app rows. Each test
 * opens settings from the main screen, clicks views and idles the looper. It then checks the
 * stored preferences, the shadowed alarm, notification, window and package managers, and which
 * services were started or stopped. NoticeUtils' static context is reset before each test.
 */
package com.garvefen.mobipower;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garvefen.mobipower.activity.GuideViewActivity;
import com.garvefen.mobipower.activity.HelpActivity;
import com.garvefen.mobipower.activity.NoticeActivity;
import com.garvefen.mobipower.activity.SettingActivity;
import com.garvefen.mobipower.activity.VoiceActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.FloatService;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NoticeUtils;
import com.garvefen.mobipower.view.FloatView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ProfileTestSupport {

	/**
	 * As in a new process: NoticeUtils keeps the application context it found when it loaded, and
	 * under Robolectric each test has a new application in the same class loader.
	 */
	@Before
	public void freshNoticeUtils() throws Exception {
		// The field is static, so null is passed as the target when the new application is written
		// into it.
		Field f = NoticeUtils.class.getDeclaredField("mContext");
		f.setAccessible(true);
		f.set(null, app);
	}

	private SettingActivity openSettings() {
		return open(startMain(), R.id.item_setting_iv, SettingActivity.class);
	}

	/**
	 * Returns every alarm on the AlarmManager; the tests count them all as notice alarms, so any
	 * other alarm set meanwhile would be counted too.
	 */
	private List<ScheduledAlarm> noticeAlarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Yesterday's total (a summary row) and today's count, as the pedometer service stores them. */
	private void storeDays(int yesterdaySteps, int todaySteps) {
		// The summary row carries yesterday's steps and the present row today's, so the tests can
		// tell which count a screen or notice used.
		LocationPedoBean summary = new LocationPedoBean();
		summary.setDescription(LocationPedoBean.BEAN_SUMMARY);
		summary.setTime(AlarmManager.INTERVAL_DAY);
		summary.setStep(yesterdaySteps);
		StayPointDatabaseManager.getInstance(app).addBean(summary);
		LocationPedoBean present = new LocationPedoBean();
		present.setDescription(LocationPedoBean.BEAN_PRESENT);
		present.setStep(todaySteps);
		PresentDatabaseManager.getInstance(app).addPresent(present);
	}

	/** FloatService's window among the windows shown, or null. */
	private static View floatWindow(FloatService service) {
		// Looks through every view the window manager shows and returns the one holding the step
		// count view, or null once the service has removed its window.
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.float_step_count) != null) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void dailyNoticeSwitchAndTimeSetTheAlarmWhichPostsYesterdaysResult() {
		SettingActivity settings = openSettings();
		View noticeSwitch = settings.findViewById(R.id.notice_switch_button);
		// The notice starts on, so the first click turns it off: the preference is false, the time
		// row stops being clickable and no alarm stays scheduled. The second click schedules
		// exactly one.
		noticeSwitch.performClick();
		assertFalse(prefs().getNoticeOpen());
		assertFalse(settings.findViewById(R.id.mobi_notice_rl).isClickable());
		assertTrue(noticeAlarms().isEmpty());
		noticeSwitch.performClick();
		assertTrue(prefs().getNoticeOpen());
		assertEquals(1, noticeAlarms().size());

		NoticeActivity notice = open(settings, R.id.mobi_notice_rl, NoticeActivity.class);
		TimePicker picker = (TimePicker) notice.findViewById(R.id.notice_time_picker);
		// 8 is the hour shown before any time has been saved.
		assertEquals(8, (int) picker.getCurrentHour());
		picker.setCurrentHour(21);
		picker.setCurrentMinute(15);
		notice.findViewById(R.id.sure_iv).performClick();
		assertEquals(21, prefs().getNoticeHour());
		assertEquals(15, prefs().getNoticeMinute());
		// Confirming replaces the alarm, so the first one now fires at the chosen time and repeats
		// daily.
		ScheduledAlarm alarm = noticeAlarms().get(0);
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(alarm.getTriggerAtMs());
		// Compared as minutes of the day: 21 * 60 + 15 = 1275.
		assertEquals(21 * 60 + 15, when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// At the alarm the receiver posts yesterday's steps against the goal.
		storeDays(3500, 100);
		// The alarm is fired by broadcasting the intent saved in its pending intent.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("您昨天没有达到运动目标哦：", shadowOf(posted.get(0)).getContentTitle().toString());
		// The posted text must carry yesterday's 3500, not today's 100.
		assertTrue(shadowOf(posted.get(0)).getContentText().toString().startsWith("共计3500步"));
	}

	@Test
	public void noticeAlarmIsTodayUntilItsMinuteHasPassedThenTomorrow() {
		// Minutes from now (the app reads the wall clock): this minute and later are today, earlier ones tomorrow.
		int[] offsets = { 0, 1, -1, -60 };
		// offsets and daysLater are read in pairs. The current minute (0) and the next (1) trigger
		// today. One minute ago (-1) and one hour ago (-60) trigger tomorrow.
		int[] daysLater = { 0, 0, 1, 1 };
		for (int i = 0; i < offsets.length; i++) {
			Calendar now;
			Calendar notice;
			long trigger;
			do { // again if the minute turned meanwhile
				now = Calendar.getInstance();
				notice = (Calendar) now.clone();
				// The notice time is whole minutes; if the clock's minute turned during the call,
				// the today-or-tomorrow choice could differ, so the loop redoes the pair.
				notice.set(Calendar.SECOND, 0);
				notice.set(Calendar.MILLISECOND, 0);
				notice.add(Calendar.MINUTE, offsets[i]);
				NoticeUtils.openNotification(notice.get(Calendar.HOUR_OF_DAY), notice.get(Calendar.MINUTE), Constants.ACTION_NOTICE);
				trigger = noticeAlarms().get(0).getTriggerAtMs();
			} while (Calendar.getInstance().get(Calendar.MINUTE) != now.get(Calendar.MINUTE));
			notice.add(Calendar.DATE, daysLater[i]);
			// Compared in whole seconds, since the notice's seconds and milliseconds were cleared.
			assertEquals("offset " + offsets[i], notice.getTimeInMillis() / 1000, trigger / 1000);
		}
	}

	@Test
	public void voiceSwitchAndSoundAreSavedRestoredAtStartAndPlayed() {
		List<DataSource> played = new ArrayList<DataSource>();
		// Every data source given to a MediaPlayer is recorded and reported as 500 ms long, so the
		// test can read the last sound played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		// The resource URI played for inhale_man, built from the package name and the raw id.
		DataSource inhaleMan = DataSource.toDataSource("android.resource://com.garvefen.mobipower/" + R.raw.inhale_man);
		SettingActivity settings = openSettings();
		// Confirming the sound shown keeps a playable one.
		open(settings, R.id.mobi_voice_rl, VoiceActivity.class).findViewById(R.id.sure_iv).performClick();
		// Confirming without a new choice saves cheer.
		assertEquals(R.raw.cheer, prefs().getVoiceResourceId());

		VoiceActivity voice = open(settings, R.id.mobi_voice_rl, VoiceActivity.class);
		// Choosing a sound plays it at once. Confirming saves it, and reopening must show its
		// radio button checked.
		voice.findViewById(R.id.inhale_man).performClick();
		assertEquals(inhaleMan, played.get(played.size() - 1));
		voice.findViewById(R.id.sure_iv).performClick();
		voice = open(settings, R.id.mobi_voice_rl, VoiceActivity.class);
		assertEquals(R.id.inhale_man, ((RadioGroup) voice.findViewById(R.id.voice_radio_group)).getCheckedRadioButtonId());
		voice.findViewById(R.id.sure_iv).performClick();
		assertEquals(R.raw.inhale_man, prefs().getVoiceResourceId());

		// After a new start the main screen's layout plays the chosen sound when it scrolls.
		Constants.SCROLL_MEDIA_RESOURCE_ID = R.raw.cheer;
		((ScrollLayout) startMain().findViewById(R.id.sliding_scrollLayout)).scrollDown();
		// The static resource id was set to cheer just before, so hearing inhale_man on scroll
		// shows the main screen used the saved choice rather than a value left in Constants.
		assertEquals(inhaleMan, played.get(played.size() - 1));

		// Turning the voice off must clear both the preference and the static flag and disable the
		// voice row.
		settings.findViewById(R.id.voice_switch_button).performClick();
		assertFalse(prefs().isVoicePlay());
		assertFalse(Constants.isVoicePlay);
		assertFalse(settings.findViewById(R.id.mobi_voice_rl).isClickable());
	}

	@Test
	public void keepAliveSwitchStopsAndRestartsTheForegroundNotice() {
		// The service is created before settings opens, so it has a foreground notification for
		// the switch to stop and restart.
		LocAndPedoService service = Robolectric.buildService(LocAndPedoService.class).create().get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.pre_service_button).performClick();
		idle();
		assertFalse(prefs().getPreServiceOpen());
		assertTrue(shadowOf(service).isForegroundStopped());
		settings.findViewById(R.id.pre_service_button).performClick();
		idle();
		assertTrue(prefs().getPreServiceOpen());
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void floatingWindowShowsTodaysCountIsDraggableAndFollowsItsSwitch() {
		storeDays(500, 2345);
		SettingActivity settings = openSettings();
		View floatSwitch = settings.findViewById(R.id.mobi_float_button);
		// The float switch starts on, so off then on again must start FloatService.
		floatSwitch.performClick();
		assertFalse(prefs().getFloatOpen());
		floatSwitch.performClick();
		assertTrue(prefs().getFloatOpen());
		Intent started;
		// Skips other started services until FloatService's intent appears; if it never does,
		// started ends as null and the loop fails.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!FloatService.class.getName().equals(started.getComponent().getClassName()));

		ServiceController<FloatService> controller = Robolectric.buildService(FloatService.class, started).create();
		View window = floatWindow(controller.get());
		// 2345 steps show as 2.3K: divided by 1000 with the second decimal cut, not rounded.
		assertEquals("2.3K", ((TextView) window.findViewById(R.id.float_step_count)).getText().toString());
		long t = SystemClock.uptimeMillis();
		// A drag from (20, 30) to (120, 230) moves 100 px across, so the window's x becomes 100,
		// and the final position must be saved.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 230, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 230, 0));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
		assertEquals(100, lp.x);
		assertEquals(lp.x, prefs().getFloatPosistionX());
		assertEquals(lp.y, prefs().getFloatPositionY());

		// Switching off stops the service; destroy must then remove the window and unregister
		// FloatView's receiver.
		floatSwitch.performClick();
		assertEquals(FloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		assertNull(floatWindow(controller.get()));
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.broadcastReceiver instanceof FloatView.MyBroadcastReceiver);
		}
	}

	@Test
	public void floatViewShowsCountsFrom1000AsThousands() {
		ServiceController<FloatService> controller = Robolectric.buildService(FloatService.class).create();
		TextView count = (TextView) floatWindow(controller.get()).findViewById(R.id.float_step_count);
		// With no count delivered yet, the view shows 0.
		assertEquals("0", count.getText().toString());
		int[] steps = { 999, 1000, 1099, 9999, 10000, 123456 };
		// Counts under 1000 show as they are. From 1000 on they are divided by 1000 with one
		// decimal kept and the rest cut: 1099 gives 1.0K, 9999 gives 9.9K and 123456 gives 123.4K.
		String[] shown = { "999", "1.0K", "1.0K", "9.9K", "10.0K", "123.4K" };
		float normalSize = count.getTextSize();
		// 10 sp in pixels: 10 times the scaled density.
		float smallSize = 10 * app.getResources().getDisplayMetrics().scaledDensity;
		for (int i = 0; i < steps.length; i++) {
			// Each count reaches the view through the pedometer update broadcast carrying the step
			// extra.
			app.sendBroadcast(new Intent(LocAndPedoService.ACTION_PEDOMETER_UPDATE).putExtra("com.garvefen.mobipower.key.step", steps[i]));
			idle();
			assertEquals(shown[i], count.getText().toString());
			// From 10000 on the text is set smaller.
			assertEquals(shown[i], steps[i] < 10000 ? normalSize : smallSize, count.getTextSize(), 0.01);
		}
		controller.destroy();
	}

	@Test
	public void settingRowsCheckUpdateGiveFeedbackHelpGuideAndSisterApps() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.version_update_rl).performClick();
		idle();
		// The update check ends with the no-update message shown as a toast.
		assertEquals(settings.getString(R.string.activity_setting_no_update), toast());
		settings.findViewById(R.id.user_feedback_rl).performClick();
		settings.findViewById(R.id.mobi_recommand_rl).performClick();
		// Neither the feedback row nor the recommend row may start an activity.
		assertNull(shadowOf(settings).getNextStartedActivity());
		HelpActivity help = open(settings, R.id.mobi_help_rl, HelpActivity.class);
		// The help page loads a web URL into its WebView.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http"));

		GuideViewActivity guide = open(settings, R.id.mobi_version_rl, GuideViewActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePager);
		// The guide has three pages; the enter button on the last one finishes the guide without
		// starting another screen.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		idle();
		pager.findViewById(R.id.enterBtn).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		// Sister apps: the link when not installed, the app itself when it is.
		settings.findViewById(R.id.fitness_download).performClick();
		Intent link = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// With the sister app not installed, its row opens the download link in a view intent.
		assertTrue(link.getDataString().endsWith("/client/muscle_download"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.mobi.custom";
		// Installing a package with a MAIN and LAUNCHER activity makes the badminton row start
		// that component instead of a link.
		shadowOf(app.getPackageManager()).installPackage(installed);
		ComponentName launcher = new ComponentName("com.mobi.custom", "com.mobi.custom.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		settings.findViewById(R.id.badmintion_download).performClick();
		assertEquals(launcher, shadowOf(settings).getNextStartedActivity().getComponent());
	}
}
