/*
 * Walks the app's start under Robolectric from the launcher activity through each activity that
 * the previous one starts, then prints the visible view tree of the last screen reached. Each
 * activity is built and set up from the intent that started it, every service it queued is created
 * and started, and the main looper then runs five seconds before the next started intent is read.
 * The walk follows only intents that name a component and ends when a screen starts none.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the host): not a test, left out of the normal test run.
 * Run with `mvn -q test -Dtest=AppStart`. It resolves the manifest's launcher, drives each activity
 * it starts through its start as the host would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The shared stub server is started before any activity is built, so the app finds it
		// running when it first reads its address.
		StubServer.shared();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity activity = null;
		while (intent != null) {
			// The first intent carries only action, category and package, so its class comes from
			// the resolved launcher; intents started later name their component.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : launcher.activityInfo.name;
			activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			System.out.println("== " + name);
			Intent service;
			// Robolectric only records service starts, so each queued one is built, created and
			// given a start command here until the queue is empty.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
				System.out.println("== service " + service.getComponent().getClassName());
			}
			// Five seconds of looper time let delayed posts, such as a splash screen's timer,
			// start the next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			intent = shadowOf(activity).getNextStartedActivity();
			// Implicit intents are skipped; when none with a component remains, intent is null,
			// the loop ends and activity holds the last screen.
			while (intent != null && intent.getComponent() == null) {
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Prints a view and its children depth first, skipping invisible or gone views with their
	 * whole subtree; a line is printed only for a view with an app id or non-empty text.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are turned into entry
		// names, so framework and generated ids print no name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (id != null || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text.isEmpty() ? "" : " \"" + text + "\""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children are indented one more step only under a named view, so unnamed
				// containers add no depth.
				print(group.getChildAt(i), id != null ? indent + "  " : indent);
			}
		}
	}
}
