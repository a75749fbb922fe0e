/*
 * Covers the statistics screen: the week arrows and their bounds, month mode, the date picker
 * round trip through startActivityForResult, and BarGraph scaling and tap handling on a bare
 * graph. Past days are stored through DayRecords and today's count through
 * MainScreenSupport.present. After each click the main looper is idled so that posted UI work
 * lands before anything is read. Ranges are checked through the from and to date texts, and bars
 * through their target values, which the helpers at the bottom collect.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;

import com.garvefen.mobipower.activity.DataStatisticsActivity;
import com.garvefen.mobipower.activity.DatePickActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.graph.Bar;
import com.garvefen.mobipower.graph.BarGraph;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.garvefen.mobipower.DayRecords.date;
import static com.garvefen.mobipower.DayRecords.midnight;
import static com.garvefen.mobipower.DayRecords.month;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics screen (menu), its date picker and its bar graph; a phone-sized screen so the bars have width. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatisticsTest extends AppTestBase {

	/**
	 * Toast texts shown at the future end and the past end. They are compared word for word.
	 */
	private static final String NO_FUTURE = "现在还没有将来的记录呦~";
	private static final String NO_EARLIER = "前边没有记录啦~";

	@Test
	public void menuStatisticsGraphsTheLastSevenDaysAndTellsABarsTotal() {
		// As the expected bar lists show, day n back holds n*100 steps, and the day given second
		// has no summary.
		DayRecords.summaries(6, 3);
		MainScreenSupport.present(250);
		MainActivity main = MainScreenSupport.launch();
		main.findViewById(R.id.item_track_data_iv).performClick();
		DataStatisticsActivity stats = Robolectric.buildActivity(DataStatisticsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Advances the main looper three seconds, so that delayed posts from the screen run before
		// the graph is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// The default range is the seven days ending today: 6 back to 0.
		assertRange(stats, 6, 0);
		// day 3 back has no summary: its bar is the placeholder 1; today is the running count
		assertEquals(Arrays.asList(600, 500, 400, 1, 200, 100, 250), targets(stats));
		// Pressing and releasing on bar 1 (five days back, 500 steps) toasts that bar's total.
		tapBar(graph(stats), 1, 1);
		assertEquals(" 共计 500步", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weekArrowsMoveBySixDaysWithinTheRecordsAndToastAtTheEnds() {
		DayRecords.summaries(20, 0);
		MainScreenSupport.present(0);
		DataStatisticsActivity stats = openStatistics();

		// Moving right at the newest week only toasts. The range stays 6..0.
		click(stats, R.id.right_arrow_iv);
		assertTrue(ShadowToast.showedToast(NO_FUTURE));
		assertRange(stats, 6, 0);
		// Each arrow shifts both ends by six days, not seven, so neighbouring weeks share an end
		// day: 6..0, 12..6, 18..12.
		click(stats, R.id.left_arrow_iv);
		assertRange(stats, 12, 6);
		click(stats, R.id.left_arrow_iv);
		assertRange(stats, 18, 12);
		assertFalse(ShadowToast.showedToast(NO_EARLIER));
		// 24 days back passes the bound (a day before the first record, 20 back): a full week from it
		click(stats, R.id.left_arrow_iv);
		assertTrue(ShadowToast.showedToast(NO_EARLIER));
		// From 24..18 the start is clamped to 21, one day before the first record, and the end to
		// a full week after it: 21..15, seven bars.
		assertRange(stats, 21, 15);
		assertEquals(7, graph(stats).getBars().size());
		// Moving right after the clamp shifts by six again: 15..9, then 9..3. The next move would
		// reach 3..-3.
		click(stats, R.id.right_arrow_iv);
		assertRange(stats, 15, 9);
		click(stats, R.id.right_arrow_iv);
		// past the end, the range is clamped to the week that ends today, without the toast
		click(stats, R.id.right_arrow_iv);
		assertRange(stats, 6, 0);
		// The last toast is still the earlier one, so clamping to the week that ends today did not
		// toast.
		assertEquals(NO_EARLIER, ShadowToast.getTextOfLatestToast());
		// Today's count of 0 is drawn as the placeholder 1, the same as a day without a record.
		assertEquals(Arrays.asList(600, 500, 400, 300, 200, 100, 1), targets(stats));
		// Now at the newest week, moving right toasts the future message.
		click(stats, R.id.right_arrow_iv);
		assertEquals(NO_FUTURE, ShadowToast.getTextOfLatestToast());
		assertRange(stats, 6, 0);
	}

	@Test
	public void aPastWeekEndingOnADayWithoutARecordDrawsThatDayAsThePlaceholder() {
		DayRecords.summaries(12, 6);
		MainScreenSupport.present(250);
		DataStatisticsActivity stats = openStatistics();

		click(stats, R.id.left_arrow_iv);
		assertRange(stats, 12, 6);
		// Day 6 back ends the range and has no summary, so it takes the placeholder 1. Today's 250
		// lies outside this range.
		assertEquals(Arrays.asList(1200, 1100, 1000, 900, 800, 700, 1), targets(stats));
	}

	@Test
	public void monthViewArrowsStopAtTheFirstRecordsMonthAndAtThePresentMonth() {
		// The first and only record sits on the 15th, two months back. Every month has a 15th, and
		// it is bar index 14.
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, -2);
		first.set(Calendar.DAY_OF_MONTH, 15);
		DayRecords.summary(com.garvefen.mobipower.util.Utils.getTodayTime(first.getTimeInMillis()), 4321);
		MainScreenSupport.present(0);
		// The previous month is computed here, before the screen opens, for the month comparisons
		// below.
		Calendar previous = Calendar.getInstance();
		previous.add(Calendar.MONTH, -1);
		DataStatisticsActivity stats = openStatistics();

		// Month mode shows the month row and hides the day range row.
		click(stats, R.id.month_prompt_tv);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.month_date_rl).getVisibility());
		assertEquals(View.GONE, stats.findViewById(R.id.day_date_rl).getVisibility());
		assertEquals(month(System.currentTimeMillis()), text(stats, R.id.month_tv));
		// The present month is the latest month, so moving right only toasts.
		click(stats, R.id.right_arrow_iv);
		assertTrue(ShadowToast.showedToast(NO_FUTURE));
		assertEquals(month(System.currentTimeMillis()), text(stats, R.id.month_tv));
		click(stats, R.id.left_arrow_iv);
		assertEquals(month(previous.getTimeInMillis()), text(stats, R.id.month_tv));
		// Two moves left reach the first record's month.
		click(stats, R.id.left_arrow_iv);
		assertEquals(month(first.getTimeInMillis()), text(stats, R.id.month_tv));
		// one bar a day of that month; the 15th holds its summary
		assertEquals(first.getActualMaximum(Calendar.DAY_OF_MONTH), graph(stats).getBars().size());
		// Bars start at day 1, so index 14 is the 15th.
		assertEquals(4321, graph(stats).getBars().get(14).getTargetValue());
		// Nothing is stored before this month, so moving left toasts and the month stays.
		click(stats, R.id.left_arrow_iv);
		assertTrue(ShadowToast.showedToast(NO_EARLIER));
		assertEquals(month(first.getTimeInMillis()), text(stats, R.id.month_tv));
		click(stats, R.id.right_arrow_iv);
		assertEquals(month(previous.getTimeInMillis()), text(stats, R.id.month_tv));

		// Back in week mode, the graph returns to seven bars.
		click(stats, R.id.week_prompt_tv);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.day_date_rl).getVisibility());
		assertEquals(7, graph(stats).getBars().size());
	}

	@Test
	public void dayAndMonthFieldsOpenThePickerAndThePickedDatesSetTheRange() {
		DayRecords.summaries(40, 0);
		MainScreenSupport.present(0);
		DataStatisticsActivity stats = openStatistics();

		// Each field opens the picker with its own request code and title: 1003 for the start day,
		// 1004 for the end day, 1005 for the month.
		pick(stats, R.id.day_date_rl, 1003, "开始日期", midnight(10));
		assertEquals(date(midnight(10)), text(stats, R.id.from_date_tv));
		// From 10 days back through today, counted inclusively, gives 11 bars.
		assertEquals(11, graph(stats).getBars().size());
		pick(stats, R.id.day_date_rl, 1004, "结束日期", midnight(5));
		assertEquals(date(midnight(5)), text(stats, R.id.to_date_tv));
		// From 10 back through 5 back gives six bars, 1000 down to 500.
		assertEquals(Arrays.asList(1000, 900, 800, 700, 600, 500), targets(stats));

		// 35 days back always lies in a past month: the graph shows that whole month
		long day = midnight(35);
		click(stats, R.id.month_prompt_tv);
		// The month picker is reached from the month row, which is visible only after the month
		// prompt is clicked.
		pick(stats, R.id.month_date_rl, 1005, "选择月份", day);
		assertEquals(month(day), text(stats, R.id.month_tv));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		// The picked month is shown whole: one bar per day of that month.
		assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), graph(stats).getBars().size());
	}

	@Test
	public void pickerRefusesTheFutureAndDaysBeforeTheFirstRecordButTakesToday() {
		DayRecords.summaries(20, 0);
		MainScreenSupport.present(0);
		DataStatisticsActivity stats = openStatistics();
		// The picker is built from the intent the screen started for a result, so it receives the
		// same extras.
		click(stats, R.id.day_date_rl);
		DatePickActivity picker = Robolectric.buildActivity(DatePickActivity.class,
				shadowOf(stats).getNextStartedActivityForResult().intent).setup().get();

		// Tomorrow is refused with the "no future" toast.
		setDate(picker, midnight(0) + MainScreenSupport.DAY);
		picker.findViewById(R.id.sure_btn).performClick();
		assertEquals("不能选择将来呦~", ShadowToast.getTextOfLatestToast());
		// Thirty days back precedes the first record (20 back). It gets the "no earlier" toast and
		// the picker stays open.
		setDate(picker, midnight(30));
		picker.findViewById(R.id.sure_btn).performClick();
		assertEquals(NO_EARLIER, ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		// Today passes both checks. The picker finishes with RESULT_OK.
		setDate(picker, midnight(0));
		picker.findViewById(R.id.sure_btn).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
	}

	@Test
	public void barGraphScalesToTheRoundedUpMaximumAndClicksOnlyWhenReleasedOnThePressedBar() {
		// A bare Activity only supplies a context, so the graph is tested outside the statistics
		// screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BarGraph graph = new BarGraph(activity);
		final List<Integer> clicked = new ArrayList<Integer>();
		graph.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
			@Override
			public void onClick(int index) {
				clicked.add(index);
			}
		});
		// The graph is measured and laid out at exactly 600x500, because the drawn tops below are
		// computed from that height of 500.
		graph.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 600, 500);

		// leading digit 3 is odd: the axis tops at 400, so 347 reaches 500 - 500 * 347 / 400
		graph.setBars(bars(347, 100));
		// 500 - 500 * 347 / 400 = 66.25, truncated to 66.
		assertEquals(66, drawnTop(graph, 0));
		// 500 - 500 * 100 / 400 = 375.
		assertEquals(375, drawnTop(graph, 1));
		// 347 of 400 is about 87 %, which falls in the top region. 80 of 400 is 20 %, which falls
		// in the bottom one.
		assertEquals(R.color.graph_region_color_five, graph.judgeColor(347, 400));
		assertEquals(R.color.graph_region_color_one, graph.judgeColor(80, 400));

		// Pressing bar 0 and releasing on bar 1 must not click. Pressing and releasing on bar 1
		// clicks once, so only index 1 is recorded.
		tapBar(graph, 0, 1);
		tapBar(graph, 1, 1);
		assertEquals(Arrays.asList(1), clicked);

		// leading digit 8 is even: the axis tops at 1000, not 900
		graph.setBars(bars(820));
		// 500 - 500 * 820 / 1000 = 90.
		assertEquals(90, drawnTop(graph, 0));

		// a bar added through the list, above the scale, takes the top region; below it the first
		graph.getBars().add(bars(2000).get(0));
		// A redraw gives the added bar its region.
		draw(graph);
		assertEquals(R.color.graph_region_color_five, graph.judgeColor(2000, 1000));
		// A negative value still maps to the lowest region rather than falling outside every
		// region.
		assertEquals(R.color.graph_region_color_one, graph.judgeColor(-5, 1000));
	}

	/**
	 * Builds the screen with no intent and idles once, so its posted initial load is done before
	 * the first click.
	 */
	private DataStatisticsActivity openStatistics() {
		DataStatisticsActivity stats = Robolectric.buildActivity(DataStatisticsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return stats;
	}

	/** Taps a date field, checks the picker it opens, picks the day and hands the result back. */
	private void pick(DataStatisticsActivity stats, int field, int requestCode, String title, long day) {
		click(stats, field);
		ShadowActivity.IntentForResult request = shadowOf(stats).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		DatePickActivity picker = Robolectric.buildActivity(DatePickActivity.class, request.intent).setup().get();
		assertEquals(title, text(picker, R.id.title_tv));
		setDate(picker, day);
		picker.findViewById(R.id.sure_btn).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// Hands the picker's result code and data back to the statistics screen under the original
		// request, then idles so the new range is drawn.
		shadowOf(stats).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calendar.MONTH and DatePicker both count months from zero, so the month passes through
	 * without adjustment.
	 */
	private static void setDate(DatePickActivity picker, long day) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Each click is followed by an idle, so toasts and range updates are visible to the next
	 * assertion.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins both ends into one string, so a failure reports the whole range at once.
	 */
	private static void assertRange(DataStatisticsActivity stats, int fromBack, int toBack) {
		assertEquals(date(midnight(fromBack)) + " " + date(midnight(toBack)),
				text(stats, R.id.from_date_tv) + " " + text(stats, R.id.to_date_tv));
	}

	private static BarGraph graph(DataStatisticsActivity stats) {
		return (BarGraph) stats.findViewById(R.id.graph_bar);
	}

	/**
	 * Collects target values, not current values, so the result does not depend on how far the
	 * bars have grown.
	 */
	private static List<Integer> targets(DataStatisticsActivity stats) {
		List<Integer> targets = new ArrayList<Integer>();
		for (Bar bar : graph(stats).getBars()) {
			targets.add(bar.getTargetValue());
		}
		return targets;
	}

	/**
	 * Each bar gets the number both as its target and as its current value, so the drawn height
	 * reflects the full value at once.
	 */
	private static ArrayList<Bar> bars(int... values) {
		ArrayList<Bar> bars = new ArrayList<Bar>();
		for (int value : values) {
			Bar bar = new Bar(value, 0);
			bar.setValue(value);
			bars.add(bar);
		}
		return bars;
	}

	/**
	 * Draws onto an off-screen bitmap of the graph's laid-out size. Bitmap.createBitmap throws on
	 * a zero width or height, so layout must come first.
	 */
	private static void draw(BarGraph graph) {
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * The bar regions are read after drawing, so a draw comes first.
	 */
	private static int drawnTop(BarGraph graph, int index) {
		draw(graph);
		return graph.getBars().get(index).getRegion().getBounds().top;
	}

	/** Presses the drawn bar pressed and releases on the bar released. */
	private static void tapBar(BarGraph graph, int pressed, int released) {
		draw(graph);
		Rect down = graph.getBars().get(pressed).getRegion().getBounds();
		Rect up = graph.getBars().get(released).getRegion().getBounds();
		// The down event is at time 0 and the up event at 10 ms, each at the center of its bar's
		// drawn bounds.
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, down.centerX(), down.centerY(), 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, up.centerX(), up.centerY(), 0));
	}
}
