/*
 * Tests the main screen as launched: the dial's step, calorie and time values and goal, the day
 * marks, the first-run guide, the sliding menu and its entries, the dial's panel cycle, day arrows
 * and route list scroll, back-to-exit, and the new-year flower rain. Rows are stored the way the
 * pedometer service stores them through MainScreenSupport, and screens are started through its
 * start, which also starts the service. Dates for the new-year checks come from a static mock of
 * Calendar.getInstance, closed after each check.
 */
package com.garvefen.mobipower;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvefen.mobipower.activity.DataStatisticsActivity;
import com.garvefen.mobipower.activity.ExerciseGoalActivity;
import com.garvefen.mobipower.activity.ExercisePreferenceActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.SettingActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserTelRegisterActivity;
import com.garvefen.mobipower.activity.WelcomeActivity;
import com.garvefen.mobipower.util.DateUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.FlowersView;
import com.garvefen.mobipower.wavepager.MobiWaveMark;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.garvefen.mobipower.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherStartsMainScreenWithDial() {
		// now fixes the present row's time and today's midnight, from which the other rows are
		// placed.
		long now = System.currentTimeMillis();
		long today = Utils.getDayBeginTime(now);
		new SharePreferencesEditHelper(app).setGoalStep(6000);
		addRow("bean_summary", today, 5200, 48); // yesterday's summary, kept at the next day's start
		// Leaving at 8:00 and arriving at 8:45 give the time dial its 0:45.
		addRow("bean_exit", today + 8 * HOUR, 900, 9);
		addRow("bean_enter", today + 8 * HOUR + 45 * MINUTE, 1100, 11);
		// The present row holds today's running count, which the step and calorie dials show.
		setPresent(row("bean_exit", now, 1234, 56));

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Three seconds of looper time let the welcome screen start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = start(next).get();

		assertEquals("1234", text(main, R.id.step_dial));
		assertEquals("56", text(main, R.id.calorie_dial));
		assertEquals("0:45", text(main, R.id.time_dial)); // from leaving at 8:00 to arriving at 8:45
		assertEquals("6000", text(main, R.id.goal_num));
		// Two marks are expected: yesterday, from the summary stored at today's midnight, and
		// today, from the present row.
		UiController.MarkAdapter marks = controller(main).mAdapter;
		assertEquals(2, marks.getCount());
		MobiWaveMark yesterday = marks.getItemMark(0);
		MobiWaveMark present = marks.getItemMark(1);
		assertEquals("昨天 5200", yesterday.getDate() + " " + yesterday.getStep());
		assertEquals("今天 1234", present.getDate() + " " + present.getStep());
	}

	@Test
	public void firstRunGuideShowsTwoHelpSetsThenSavesItsFlag() {
		// cleanStart cleared the stored guide flag, so the first launch shows the guide's first
		// help set.
		MainActivity main = launch();
		View button = main.findViewById(R.id.hide_help_btn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.helpDial).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.helpWave).getVisibility());

		button.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.helpDial).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.helpWave).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.helpScroll).getVisibility());

		// The second click ends the guide, hides the button and saves MarkFinishGuide, which a new
		// launch reads to skip the guide.
		button.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.helpWave).getVisibility());
		assertEquals(View.GONE, button.getVisibility());
		assertTrue(app.getSharedPreferences("mobipowerIntroduceStatus", 0).getBoolean("MarkFinishGuide", false));

		MainActivity again = launch();
		assertEquals(View.GONE, again.findViewById(R.id.helpDial).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.hide_help_btn).getVisibility());
	}

	@Test
	public void slidingMenuOpensAndEachItemOpensItsScreen() {
		ActivityController<MainActivity> controller = start(null);
		MainActivity main = controller.get();
		View menu = main.getSlidingMenu();
		// The swipe goes from x=20 by ten moves of 25 px every 20 ms and ends at x=270: 250 px in
		// 220 ms along a third of the menu's height.
		float y = menu.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 10; i++) {
			menu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 25, y, 0));
		}
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 270, y, 0));
		idle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// Closing the menu first checks that the menu icon opens it again.
		main.getSlidingMenu().showContent();
		idle();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.sliding_menu_iv).performClick();
		idle();
		assertTrue(main.getSlidingMenu().isMenuShowing());

		assertEquals(View.VISIBLE, main.findViewById(R.id.login_and_register_ll).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.user_nickname_tv).getVisibility());
		// The logged-in state comes only from prefs, and pause then resume makes the menu read
		// them again.
		SharePreferencesEditHelper prefs = new SharePreferencesEditHelper(app);
		prefs.setUserToken("token");
		prefs.setUserNickname("小明");
		prefs.setUserProvince("广东");
		prefs.setUserCity("深圳");
		controller.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.login_and_register_ll).getVisibility());
		assertEquals("小明 广东 深圳", text(main, R.id.user_nickname_tv) + " " + text(main, R.id.province_name_tv)
				+ " " + text(main, R.id.city_name_tv));

		int[] items = { R.id.item_personal_data_iv, R.id.item_exercise_preference_iv, R.id.item_exercise_goal_iv,
				R.id.item_track_data_iv, R.id.item_setting_iv, R.id.login_tv, R.id.register_tv };
		Class<?>[] screens = { PersonalDataActivity.class, ExercisePreferenceActivity.class, ExerciseGoalActivity.class,
				DataStatisticsActivity.class, SettingActivity.class, UserLoginActivity.class, UserTelRegisterActivity.class };
		// items and screens pair by index: each click must start the screen at the same position.
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The active-life item starts nothing and shows the stay-tuned toast.
		main.findViewById(R.id.item_mobi_active_iv).performClick();
		assertEquals(main.getString(R.string.activity_setting_stay_tuned), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialCyclesArrowsMoveTheDayAndTheRouteListScrollsIn() {
		// Every data source gets a 500 ms media info, which Robolectric's media player needs
		// before a source can be loaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		long now = System.currentTimeMillis();
		long today = Utils.getDayBeginTime(now);
		// A summary kept at a day's midnight belongs to the day before: 3100 counts for two days
		// ago, 3200 for yesterday, and the route rows lie yesterday between 9:00 and 10:00.
		addRow("bean_summary", today - DAY, 3100, 31);
		addRow("bean_exit", today - DAY + 9 * HOUR, 2000, 20);
		addRow("bean_enter", today - DAY + 10 * HOUR, 2900, 29);
		addRow("bean_summary", today, 3200, 32);
		setPresent(row("bean_exit", now, 777, 7));
		MainActivity main = launch();

		View dial = main.findViewById(R.id.clock_rotate_rl);
		int[] panels = { R.id.calorie_dial_layout, R.id.time_dial_layout, R.id.step_dial_layout };
		// Each click on the dial shows the next panel, calorie, time, then step; after three
		// clicks the step panel is back and calorie is gone.
		for (int panel : panels) {
			dial.performClick();
			assertEquals(View.VISIBLE, main.findViewById(panel).getVisibility());
		}
		assertEquals(View.GONE, main.findViewById(R.id.calorie_dial_layout).getVisibility());

		// One day back the dial shows yesterday's summary 3200 and 32, and the route list has
		// three items.
		main.findViewById(R.id.left_iv).performClick();
		idle();
		assertEquals("3200 32", text(main, R.id.step_dial) + " " + text(main, R.id.calorie_dial));
		assertEquals(3, ((ListView) main.findViewById(R.id.pathlist)).getAdapter().getCount());
		// Two days back it shows the summary stored at yesterday's midnight.
		main.findViewById(R.id.left_iv).performClick();
		idle();
		assertEquals("3100", text(main, R.id.step_dial));
		// Two steps forward return to today, which shows the present row's 777 and 7; today has no
		// route rows, so the no-path view shows.
		main.findViewById(R.id.right_iv).performClick();
		idle();
		main.findViewById(R.id.right_iv).performClick();
		idle();
		assertEquals("777 7", text(main, R.id.step_dial) + " " + text(main, R.id.calorie_dial));
		assertEquals(View.VISIBLE, main.findViewById(R.id.nopath).getVisibility());

		View layout = main.findViewById(R.id.sliding_scrollLayout);
		// Scrolling down moves the layout up by a negative translation and swaps in the scroll-up
		// button; scrolling up brings it back to zero.
		main.findViewById(R.id.scroll_down).performClick();
		idle();
		assertTrue(layout.getTranslationY() < 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.scroll_up).getVisibility());
		main.findViewById(R.id.scroll_up).performClick();
		idle();
		assertEquals(0f, layout.getTranslationY(), 0f);
		assertEquals(View.VISIBLE, main.findViewById(R.id.scroll_down).getVisibility());
	}

	/** A screen exactly as wide as the dial's pictures: the unscaled pictures stay shown. */
	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void dialOnAScreenAsWideAsItsPicturesKeepsThemDrawable() {
		MainActivity main = launch();
		// Each of the dial's three pictures must still hold a bitmap that is not recycled.
		for (int id : new int[] { R.id.rotate_circle_iv, R.id.transparent_bg_iv, R.id.line_iv }) {
			assertFalse(((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap().isRecycled());
		}
	}

	@Test
	public void backOnceWarnsAndTwiceFinishes() {
		MainActivity main = launch();
		// The first back press only shows the again-to-exit toast; a second press right after it
		// finishes the screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.activity_main_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** getSpecial reads Calendar.getInstance(): the test sets the date that call returns. */
	private static MockedStatic<Calendar> onDate(int year, int month, int day) {
		// CALLS_REAL_METHODS keeps every other Calendar static real; only getInstance returns a
		// calendar fixed at 10:00 on the given day, with month as a zero-based Calendar constant.
		MockedStatic<Calendar> calendar = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS);
		calendar.when(Calendar::getInstance).thenAnswer(call -> new GregorianCalendar(year, month, day, 10, 0));
		return calendar;
	}

	@Test
	public void flowerRainShowsOverTheMainScreenAtNewYear() {
		// The mock lasts only for its try block, so each launch sees its own date: 30 December
		// 2026 shows flowers still falling.
		try (MockedStatic<Calendar> date = onDate(2026, Calendar.DECEMBER, 30)) {
			FlowersView flowers = launch().findViewById(R.id.flower);
			assertEquals(View.VISIBLE, flowers.getVisibility());
			assertFalse(flowers.isEnd());
		}
		// 5 January lies outside the window, so the flower view is gone.
		try (MockedStatic<Calendar> date = onDate(2027, Calendar.JANUARY, 5)) {
			assertEquals(View.GONE, launch().findViewById(R.id.flower).getVisibility());
		}
	}

	@Test
	public void newYearRunsFromDecember30ToJanuary4() {
		// 29 December and 5 January sit one day outside the window, 30 December and 4 January at
		// its two ends; 30 November and 1 February test other months.
		int[][] days = { { Calendar.DECEMBER, 29 }, { Calendar.DECEMBER, 30 }, { Calendar.DECEMBER, 31 },
				{ Calendar.JANUARY, 1 }, { Calendar.JANUARY, 4 }, { Calendar.JANUARY, 5 }, { Calendar.NOVEMBER, 30 },
				{ Calendar.FEBRUARY, 1 } };
		boolean[] special = { false, true, true, true, true, false, false, false };
		for (int i = 0; i < days.length; i++) {
			try (MockedStatic<Calendar> date = onDate(2026, days[i][0], days[i][1])) {
				// The message holds the zero-based month, so 29 December fails as "11/29".
				assertEquals(days[i][0] + "/" + days[i][1], special[i], DateUtil.getSpecial());
			}
		}
	}
}
