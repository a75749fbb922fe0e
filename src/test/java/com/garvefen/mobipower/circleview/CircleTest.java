/*
 * Drives the circle screens end to end: each test starts MobiCircleView through startCircle, which
 * also brings up MobiService and waits for ten rows, then taps rows, tabs and buttons and checks
 * the screens that follow. The checks read toasts, the share params each ShareSDK Platform
 * records, the broadcast actions the app sends, the requests the in-process server receives and
 * the rows MobiService.mTabCollection keeps in its database. The expected titles and counts follow
 * that server's content. The helpers at the end count and close cursors, run raw SQL on the
 * service's database, list sent actions and drag a finger down the list.
 */
package com.garvefen.mobipower.circleview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garvefen.mobipower.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circle's jobs, each from MobiCircleView's own start, and the rules they rest on. */
public class CircleTest extends CircleTestBase {

	@Test
	public void listsPostsOfChosenTabAndOrder() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		// Newest first; the first row also fills the banner.
		assertEquals("减脂 第1帖", text(row(list, 0), R.id.title));
		assertEquals("减脂 第1帖", text(list, R.id.pd_banner_title));

		// Sorting by views puts post 11 first, with the 283 views the server holds for it.
		circle.findViewById(R.id.tv_order_scan).performClick();
		waitFor(() -> text(row(list, 0), R.id.title).equals("减脂 第11帖"));
		assertEquals("283次浏览", text(row(list, 0), R.id.scan_num));

		// The hot tab loads another set of posts, again ten rows long.
		list.findViewById(R.id.pd_tab_hot).performClick();
		waitFor(() -> text(row(list, 0), R.id.title).startsWith("增肌"));
		assertEquals(10, rows(list));
	}

	@Test
	public void postOpensItsPageFavourShareAndCountsOnLeaving() throws Exception {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		tapRow(list, 0);
		CircleItemDetailView detail = follow(circle, CircleItemDetailView.class);
		// Row 0 is post 1, so the page's WebView loads post_two with postid=1.
		String url = shadowOf((WebView) detail.findViewById(R.id.item_detail_ww)).getLastLoadedUrl();
		assertTrue(url.endsWith("/client/post_two?postid=1"));

		View favor = detail.findViewById(R.id.iv_favor);
		// Favouring toggles: the second tap removes the post from the favourites table, so
		// getCircleFavorItem then reports false.
		favor.performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		favor.performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertFalse(MobiService.mTabCollection.getCircleFavorItem(url));

		// Sharing is tried only once the static isGetShare flag turns true; cleanCircle resets it
		// before each test.
		waitFor(() -> CircleItemDetailView.isGetShare);
		detail.findViewById(R.id.iv_share).performClick();
		ShareCircleItemView share = follow(detail, ShareCircleItemView.class);
		share.findViewById(R.id.iv_weixin).performClick();
		// The WeChat share must carry the post's page URL, and the table of shared posts gains
		// exactly one row.
		assertEquals(url, ShareSDK.getPlatform(share, Wechat.NAME).getLastShareParams().getUrl());
		assertEquals(1, count(MobiService.mTabCollection.getAllSharedCircle()));

		// The page's load counts a view; leaving the page brings the new count to the list.
		fetch(url);
		// The expected 54 includes the view that fetch has just counted.
		detail.onBackPressed();
		waitFor(() -> text(row(list, 0), R.id.scan_num).equals("54次浏览"));
	}

	@Test
	public void commentOfOneToTwoHundredCharactersIsSent() {
		MobiCircleView circle = startCircle();
		tapRow(list(circle), 1);
		CircleItemDetailView detail = follow(circle, CircleItemDetailView.class);
		detail.findViewById(R.id.detail_comment).performClick();
		CircleDetailCommentView comment = follow(detail, CircleDetailCommentView.class);

		// Empty, blank and 201-character comments are each refused: the screen stays open and
		// keeps the text.
		for (String refused : new String[] { "", "   ", repeat(201) }) {
			comment.et_comment.setText(refused);
			comment.findViewById(R.id.send_comment).performClick();
			assertFalse(comment.isFinishing());
			assertEquals(refused, comment.et_comment.getText().toString());
		}
		// Exactly 200 characters is accepted: the screen closes and the server receives the text
		// unchanged.
		comment.et_comment.setText(repeat(200));
		comment.findViewById(R.id.send_comment).performClick();
		assertTrue(comment.isFinishing());
		// Row 1 is post 2, hence comments(2).
		waitFor(() -> server.comments(2).size() == 1);
		assertEquals(repeat(200), server.comments(2).get(0));
		// The answer reloads the post's page.
		waitFor(() -> broadcasts().contains("mobipoweractionrefreshcircleitemdetail"));
	}

	@Test
	public void logListsFavouredAndSharedPosts() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		// Post 1 is favoured and post 2 is shared through QQ, so each of the log's lists holds one
		// post.
		tapRow(list, 0);
		follow(circle, CircleItemDetailView.class).findViewById(R.id.iv_favor).performClick();
		tapRow(list, 1);
		CircleItemDetailView detail = follow(circle, CircleItemDetailView.class);
		waitFor(() -> CircleItemDetailView.isGetShare);
		detail.findViewById(R.id.iv_share).performClick();
		follow(detail, ShareCircleItemView.class).findViewById(R.id.iv_qq).performClick();

		CircleLogView log = Robolectric.buildActivity(CircleLogView.class).setup().get();
		ListView favors = (ListView) log.findViewById(R.id.list_favor);
		assertEquals(1, favors.getAdapter().getCount());
		assertEquals("减脂 第1帖", text(row(favors, 0), R.id.title));

		// The share tab makes the second list visible; tapping its row starts the detail screen
		// with the post's URL as the circle_item_url extra.
		log.findViewById(R.id.tv_share_circle_item).performClick();
		ListView shares = (ListView) log.findViewById(R.id.list_share);
		assertEquals(View.VISIBLE, shares.getVisibility());
		assertEquals("减脂 第2帖", text(row(shares, 0), R.id.title));
		tapRow(shares, 0);
		Intent open = shadowOf(log).getNextStartedActivity();
		assertTrue(open.getStringExtra("circle_item_url").endsWith("postid=2"));
	}

	@Test
	public void logStartedOnItsOwnListsAFavouredPostOnceTheServiceIsThere() {
		MobiCircleView circle = startCircle();
		tapRow(list(circle), 0);
		follow(circle, CircleItemDetailView.class).findViewById(R.id.iv_favor).performClick();
		// the app starts again: the tables stay on disk, the service is not there yet
		MobiService.mTabCollection.closeDataBase();
		// Closing and dropping the table collection leaves the database file but no service, so
		// the log screen has nothing to read yet.
		MobiService.mTabCollection = null;

		CircleLogView log = Robolectric.buildActivity(CircleLogView.class).setup().get();
		// The log screen already exists, so its list can be filled only after this call creates
		// the service.
		startRequestedService();
		ListView favors = (ListView) log.findViewById(R.id.list_favor);
		// The adapter stays null until the data arrives, so the wait is on the adapter rather than
		// on a row count.
		waitFor(() -> favors.getAdapter() != null);
		assertEquals("减脂 第1帖", text(row(favors, 0), R.id.title));
	}

	@Test
	public void articleShowsItsTextAndShares() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		// The 百科 tab lists five unread articles; the warm-up article is then found by its title,
		// not by a fixed position.
		list.findViewById(R.id.pd_tab_baike).performClick();
		assertEquals("百科", text(circle.getWindow().getDecorView(), R.id.page_title));
		assertEquals(5, rows(list));
		List<String> titles = new ArrayList<String>();
		int warmUp = -1;
		for (int i = 0; i < 5; i++) {
			titles.add(text(row(list, i), R.id.title));
			assertEquals("未读", text(row(list, i), R.id.tv_read));
			if (titles.get(i).equals("运动前的热身")) {
				warmUp = i;
			}
		}
		assertTrue(titles.contains("走路的正确姿势"));
		tapRow(list, warmUp);
		ArticleShowView article = follow(circle, ArticleShowView.class);
		assertEquals("运动前的热身", text(article.getWindow().getDecorView(), R.id.tv_title));
		assertTrue(text(article.getWindow().getDecorView(), R.id.tv_article_content).contains("先原地踏步两分钟"));
		// Opening the article records it in the news-notified table with isRead set to 1; the
		// check reads the cursor's last row.
		Cursor read = MobiService.mTabCollection.getNewsNotfy();
		read.moveToLast();
		assertEquals("运动前的热身", read.getString(read.getColumnIndex("at_title")));
		assertEquals(1, read.getInt(read.getColumnIndex("isRead")));

		// The article's share screen hands QQ the article title and a title URL ending in
		// /shares/3.
		article.findViewById(R.id.iv_choice).performClick();
		ShareNotifyNewsView share = follow(article, ShareNotifyNewsView.class);
		share.findViewById(R.id.iv_qq).performClick();
		Platform.ShareParams sp = ShareSDK.getPlatform(share, QQ.NAME).getLastShareParams();
		assertEquals("运动前的热身", sp.getTitle());
		assertTrue(sp.getTitleUrl().endsWith("/shares/3"));
	}

	@Test
	public void serviceAnswersActionBroadcasts() throws Exception {
		MobiCircleView circle = startCircle();
		String url = first("select post_url from circle_new where post_title='减脂 第3帖'").getString(0);

		// ActionType 4 with a postid makes the service fetch that post's share body and store it
		// under circle_item_share_body in the PrefName preferences.
		circle.sendBroadcast(new Intent("mobipowerUIAction").putExtra("ActionType", 4).putExtra("postid", "3"));
		waitFor(() -> "减脂圈子的第3篇文章。坚持运动，每天进步一点点。".equals(
				circle.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("circle_item_share_body", null)));

		fetch(url);
		// ActionType 7 with a post_url makes the service refresh that post's counts; after the
		// fetch the row holds 160 and the refresh action is broadcast.
		circle.sendBroadcast(new Intent("mobipowerUIAction").putExtra("ActionType", 7).putExtra("post_url", url));
		waitFor(() -> broadcasts().contains("mobipoweractionrefreshcircleitemcountsinfo"));
		assertEquals(160, first("select post_view_counts from circle_new where post_title='减脂 第3帖'").getInt(0));
	}

	@Test
	public void coldStartWaitsForTheServiceBeforeItsFirstRequest() {
		MobiCircleView circle = Robolectric.buildActivity(MobiCircleView.class).setup().get();
		// The service is started by hand later, so its absence at first can be checked.
		ShadowRegisteredReceiver.claim(circle);
		long asked = System.nanoTime();
		TabCollectionUtil.startService(circle); // the service is created on this thread: no waiting for it
		// startService must return within half a second (500000000 ns), with no service yet
		// created.
		assertTrue(System.nanoTime() - asked < 500000000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A second of main-looper time must pass with no mobipowerUIAction sent and no rows shown,
		// as nothing answers yet.
		assertFalse(broadcasts().contains("mobipowerUIAction"));
		assertEquals(0, rows(list(circle)));

		startRequestedService();
		waitFor(() -> rows(list(circle)) == 10);
		// Once the service runs, the list fills and the ten posts also reach news_notifyed.
		assertEquals(10, first("select count(*) from news_notifyed").getInt(0));
	}

	@Test
	public void detailTitleFollowsTheChosenTab() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		// The comment tab's posts share one title prefix, and the detail page's title names that
		// tab.
		list.findViewById(R.id.pd_tab_comment).performClick();
		waitFor(() -> text(row(list, 0), R.id.title).startsWith("耍酷"));
		tapRow(list, 0);
		CircleItemDetailView detail = follow(circle, CircleItemDetailView.class);
		assertEquals("耍酷", text(detail.getWindow().getDecorView(), R.id.tv_page_title));
	}

	@Test
	public void pullRefreshesAndLoadMoreGoesOnToTheEnd() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		// A post added to the server before the pull must come first after the refresh.
		server.addPost(0, "新帖", "刚写的");
		pullDown(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past a tap's delay
		assertNull(shadowOf(circle).getNextStartedActivity()); // the pull began on a row: no post opens
		waitFor(() -> text(row(list, 0), R.id.title).equals("新帖"));

		// The footer is the hint's parent view; one click loads the rest, 13 rows in all, and the
		// hint keeps offering more.
		View footer = (View) list.findViewById(R.id.pd_footer_hint).getParent();
		footer.performClick();
		waitFor(() -> rows(list) == 13);
		assertEquals("查看更多", text(list, R.id.pd_footer_hint));

		int sent = broadcasts().size();
		// The next click finds nothing left: the hint changes and no broadcast is sent, so the
		// count of sent intents is unchanged.
		footer.performClick();
		assertEquals("已全部加载", text(list, R.id.pd_footer_hint));
		assertEquals(sent, broadcasts().size());
	}

	@Test
	public void aRowOrPageWithoutItsDataOpensNothingAndBreaksNothing() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		list.performItemClick(new View(circle), 1, 1); // no cached item for this view
		assertNull(shadowOf(circle).getNextStartedActivity());
		tapRow(list, 0);
		follow(circle, CircleItemDetailView.class);

		// A detail page started with no URL, or with a URL lacking a postid, must still come up
		// without finishing.
		for (Intent page : new Intent[] { new Intent(app, CircleItemDetailView.class),
				new Intent(app, CircleItemDetailView.class).putExtra("circle_item_url", HttpUrls.CIRCLE_SERVER + "/post_two") }) {
			assertFalse(Robolectric.buildActivity(CircleItemDetailView.class, page).setup().get().isFinishing());
		}
	}

	@Test
	public void muscleCodesTakeEveryPart() {
		// Each true flag adds a comma and a code: index 0 gives 1, index 2 gives 4 and index 7
		// gives 9, so the eighth part is mapped too.
		assertEquals(",1,4", StringUtil.muscleBooleanToString(new boolean[] { true, false, true }));
		assertEquals(",9,2", StringUtil.muscleBooleanToString(new boolean[] { false, false, false, false, false, false, false, true }));
	}

	@Test
	public void bitmapFilesAreClosedOnceRead() throws Exception {
		File png = new File(app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Twenty rounds of load, scale and copy must leave fewer than 20 extra open descriptors,
		// so a round does not keep its files open.
		int before = openFiles();
		for (int i = 0; i < 20; i++) {
			assertNotNull(BitmapUtil.loadBitmapFromFilePath(png.getPath()));
			assertNotNull(BitmapUtil.scaleImage(png.getPath(), 20, 20));
			BitmapUtil.copy(new ByteArrayInputStream(new byte[10]), new File(app.getCacheDir(), "copy" + i));
		}
		assertTrue(openFiles() - before < 20);
	}

	/**
	 * Counts the entries of /proc/self/fd, so it needs a system that provides that directory.
	 */
	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void withoutNetworkTabsShowTheDialogAndStay() {
		MobiCircleView circle = startCircle();
		ListView list = list(circle);
		ConnectivityManager cm = (ConnectivityManager) circle.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the default network inactive, a tab press must show the no-network dialog and leave
		// the newest tab selected.
		shadowOf(cm).setDefaultNetworkActive(false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.findViewById(R.id.pd_tab_hot).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前没有网络连接，请稍后再试！", shadowOf(dialog).getMessage().toString());
		assertTrue(list.findViewById(R.id.pd_tab_new).isSelected());
		assertFalse(list.findViewById(R.id.pd_tab_hot).isSelected());
	}

	/**
	 * A string of n copies of one character, made by replacing the NUL chars of a fresh array.
	 */
	private static String repeat(int n) {
		return new String(new char[n]).replace('\0', '走');
	}

	/**
	 * Returns the row count and closes the cursor.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Runs raw SQL on the service's database and moves to the first row; the caller gets the open
	 * cursor.
	 */
	private static Cursor first(String sql) {
		Cursor c = MobiService.mTabCollection.db.rawQuery(sql, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * The action of each broadcast sent through the application so far.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** A finger drawn down over the list's rows and let go. */
	private static void pullDown(ListView list) {
		// Down at y 250, moves in 20-pixel steps to 450 with events ten milliseconds apart, then
		// lifts at 450.
		long t = 0;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 250, 0));
		for (int y = 270; y <= 450; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 450, 0));
	}
}
