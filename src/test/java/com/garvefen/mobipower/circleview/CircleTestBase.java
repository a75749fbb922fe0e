package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvefen.mobipower.AppTestBase;
import com.garvefen.mobipower.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The circle's tests share this: the circle's own singletons cleared, the circle started as the
 * program starts it (MobiCircleView, then the MobiService it starts, created by the host), and a
 * wait for the in-process server's answers.
 */
@Config(shadows = ShadowRegisteredReceiver.class)
public abstract class CircleTestBase extends AppTestBase {

	@Before
	public void cleanCircle() {
		if (MobiService.mTabCollection != null) {
			MobiService.mTabCollection.closeDataBase();
			MobiService.mTabCollection = null;
		}
		CircleItemDetailView.isGetShare = false;
		ShadowRegisteredReceiver.reset();
	}

	/** The image loader's threads stop with the test, so no late picture reaches the next test's looper. */
	@After
	public void stopImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Starts the circle and the service it asks for; returns once its first list is shown. */
	protected MobiCircleView startCircle() {
		MobiCircleView circle = Robolectric.buildActivity(MobiCircleView.class).setup().get();
		ShadowRegisteredReceiver.claim(circle);
		startRequestedService();
		final ListView list = list(circle);
		waitFor(() -> rows(list) == 10);
		return circle;
	}

	/** The host's part: creates and starts the service that the app asked for. */
	protected void startRequestedService() {
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(MobiService.class.getName(), service.getComponent().getClassName());
		ShadowRegisteredReceiver.claim(Robolectric.buildService(MobiService.class, service).create().startCommand(0, 1).get());
	}

	/** Builds and shows the screen that `from` started last, and claims the receivers it registered. */
	@Override
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		T activity = super.follow(from, cls);
		ShadowRegisteredReceiver.claim(activity);
		return activity;
	}

	protected static ListView list(Activity circle) {
		return (ListView) circle.findViewById(R.id.pd_list);
	}

	/** Rows other than the header and footer. */
	protected static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row at `i` (after the header) as the list shows it. */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** A tap on row `i`. */
	protected static void tapRow(ListView list, int i) {
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(row(list, i), position, list.getAdapter().getItemId(position));
	}

	/** Fetches a page as the post page's WebView would (the stub counts a view). */
	protected static void fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
	}
}
