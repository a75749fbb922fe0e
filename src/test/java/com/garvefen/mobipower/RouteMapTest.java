/*
 * Exercises MapActivity as opened from the main screen's route rows, along with the route list's
 * adapter, the location store's range query and the map's share dialog. Day data is written
 * through DayRecords, and the main screen is started with MainScreenSupport. The map's state is
 * read from the Baidu map inside the activity's map container. Map widths are checked by
 * converting the home-to-office longitude difference into pixels at the map's zoom. The screen
 * qualifier fixes the display size so those pixel checks repeat.
 */
package com.garvefen.mobipower;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.MapActivity;
import com.garvefen.mobipower.activity.ShareDialogActivity;
import com.garvefen.mobipower.adapter.PathAdapter;
import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.tencent.connect.share.QQShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route map opened from the main screen's route rows, and the map's share. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteMapTest extends AppTestBase {

	/**
	 * HOME and OFFICE differ only in longitude, by 0.01 degree, so the walk's width on the map
	 * depends only on that difference.
	 */
	private static final LatLng HOME = new LatLng(39.9, 116.40);
	private static final LatLng OFFICE = new LatLng(39.9, 116.41);

	@Test
	public void routeIconsOpenTheMapWithTheWalkFittedBetweenItsStartAndEnd() {
		DayRecords.homeToOffice(app);
		MainActivity main = MainScreenSupport.launch();

		// rows run newest first: the walk to the office first
		ActivityController<MapActivity> walk = Robolectric.buildActivity(MapActivity.class,
				DayRecords.tapRouteIcon(main, 0)).create();
		// The map is read right after create, so the first check sees the fit made before the
		// activity is started.
		BaiduMap map = map(walk.get());
		// fitted before the map has loaded: the walk spans the screen's width less 50 px
		assertEquals(MobiApplication.screenWidth - 50, spanPx(map.getMapStatus()), 1);
		walk.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("步行", text(walk.get(), R.id.pathinfo));
		assertEquals("公司", text(walk.get(), R.id.locationInfo));
		// once loaded, the start and end markers fill the map's width
		assertAt(new LatLng(39.9, 116.405), map.getMapStatus().target);
		// spanPx at the loaded zoom must equal the container's width within one pixel, meaning the
		// two markers span it.
		assertEquals(walk.get().findViewById(R.id.mapContainer).getWidth(), spanPx(map.getMapStatus()), 1);
	}

	@Test
	public void routeIconOpensTheMapOfAStayMarkedWhereTheStayWasNotAtTheFirstFixAway() {
		long day = DayRecords.midnight(0);
		DayRecords.fix(app, day + 60000, HOME.latitude, HOME.longitude);
		DayRecords.stay(app, day + 60000, "bean_enter", HOME.latitude, HOME.longitude, "家");
		DayRecords.stay(app, day + 120000, "bean_exit", HOME.latitude, HOME.longitude, "家");
		// The assertions below require the stay's map to centre on HOME, where the stay was
		// stored, not on this later fix away from it.
		DayRecords.fix(app, day + 120000, HOME.latitude, 116.404); // stored with the exit, 340 m on
		MainActivity main = MainScreenSupport.launch();

		MapActivity stay = Robolectric.buildActivity(MapActivity.class, DayRecords.tapRouteIcon(main, 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("停留", text(stay, R.id.pathinfo));
		assertEquals("家", text(stay, R.id.locationInfo));
		assertAt(HOME, map(stay).getMapStatus().target);
		// A stay is shown at a fixed zoom of 17 rather than fitted to a span.
		assertEquals(17f, map(stay).getMapStatus().zoom, 0f);
	}

	@Test
	public void aDayWithOneRouteRowShowsItAndTheListTakesRowsAddedLater() {
		long day = DayRecords.midnight(0);
		MainActivity main = MainScreenSupport.launch();
		ArrayList<LocationPedoBean> rows = new ArrayList<LocationPedoBean>();
		rows.add(MainScreenSupport.row("bean_enter", day + 60000, 100, 0));
		// Constructing RouteHolder fills the route plate. With one row the list must be visible
		// with one item and the empty view gone.
		new RouteHolder(main, main.findViewById(R.id.route_plate), rows);
		ListView route = main.findViewById(R.id.pathlist);
		assertEquals(View.VISIBLE, route.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.nopath).getVisibility());
		assertEquals(1, route.getAdapter().getCount());

		rows.add(0, MainScreenSupport.row("bean_exit", day + 120000, 100, 0));
		// A separate ListView gets the adapter and is laid out by hand, since a list makes its
		// child views only during layout.
		PathAdapter adapter = new PathAdapter(main, rows);
		ListView list = new ListView(main);
		list.setAdapter(adapter);
		layout(list);
		rows.add(0, MainScreenSupport.row("bean_enter", day + 180000, 100, 0));
		adapter.notifyDataSetChanged();
		layout(list);
		adapter.notifyDataSetChanged();
		layout(list);
		// After notifying and laying out again, every one of the three rows must have a child
		// view.
		assertEquals(3, list.getChildCount());
	}

	private static void layout(View view) {
		// Measures at exactly 720 by 2000 px, tall enough for all rows to get a child.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 2000);
	}

	/** A range over several days reads each day's fixes, and a day without a table adds none. */
	@Test
	public void fixesOfARangeComeFromEveryDayOnIt() {
		// Fixes go at noon on the first day, the day after and three days after; the two days
		// between hold none.
		long noon = DayRecords.midnight(4) + 12 * MainScreenSupport.HOUR;
		DayRecords.fix(app, noon, 39.90, 116.40);
		DayRecords.fix(app, noon + MainScreenSupport.DAY, 39.91, 116.40);
		DayRecords.fix(app, noon + 3 * MainScreenSupport.DAY, 39.93, 116.40);
		LocationDatabaseManager locations = LocationDatabaseManager.getInstance(app);
		// The three-day range returns all three fixes with the last at 39.93. The two-day range
		// ends before the third fix and returns two.
		List<LocationBean> fixes = locations.getList(noon, noon + 3 * MainScreenSupport.DAY);
		assertEquals(3, fixes.size());
		assertEquals(39.93, fixes.get(2).getLatitude(), 1e-9);
		assertEquals(2, locations.getList(noon, noon + 2 * MainScreenSupport.DAY).size());
	}

	@Test
	public void mapShareSavesTheSnapshotAndEachDialogButtonHandsTheFileOn() {
		DayRecords.homeToOffice(app);
		MainActivity main = MainScreenSupport.launch();
		MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, DayRecords.tapRouteIcon(main, 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		mapActivity.findViewById(R.id.share).performClick();
		// Sharing hides the top bar and starts ShareDialogActivity with the snapshot's path, which
		// must name a non-empty PNG file.
		assertEquals(View.INVISIBLE, mapActivity.findViewById(R.id.relative_top).getVisibility());
		Intent dialog = shadowOf(mapActivity).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), dialog.getComponent().getClassName());
		String path = dialog.getStringExtra("filePath");
		assertTrue(path.endsWith(".png") && new File(path).length() > 0);

		// Each button is tried on a fresh dialog built from the same intent, since tap builds a
		// new activity on every call.
		ShareDialogActivity share = tap(dialog, R.id.share_qq_friend_btn);
		assertEquals(path, QQShare.getLastShareParams().getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onComplete"));
		assertTrue(share.isFinishing());
		tap(dialog, R.id.button_share_weixin_friend_btn);
		assertEquals(path, ShareSDK.getPlatform(app, Wechat.NAME).getLastShareParams().getImagePath());
		tap(dialog, R.id.button_share_weixin_circle_btn);
		assertEquals(path, ShareSDK.getPlatform(app, WechatMoments.NAME).getLastShareParams().getImagePath());
		share = tap(dialog, R.id.more_share_btn);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Builds and shows a new share dialog from the intent, clicks one button, and idles the main
	 * looper so posted work such as toasts has run before the caller checks.
	 */
	private static ShareDialogActivity tap(Intent dialog, int button) {
		ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, dialog).setup().get();
		share.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return share;
	}

	private static BaiduMap map(MapActivity activity) {
		return ((MapView) activity.findViewById(R.id.mapContainer)).getMap();
	}

	private static void assertAt(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 1e-9);
		assertEquals(expected.longitude, actual.longitude, 1e-9);
	}

	/** The pixel width of the walk from home to the office (one latitude) at the status's zoom. */
	private static double spanPx(MapStatus status) {
		// The world is 256 px wide at zoom 0 and doubles with each zoom level. At zoom 17 the 0.01
		// degree span is 0.01 / 360 * 256 * 131072, about 932 px.
		return (OFFICE.longitude - HOME.longitude) / 360 * 256 * Math.pow(2, status.zoom);
	}
}
