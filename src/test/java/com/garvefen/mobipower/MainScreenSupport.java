package com.garvefen.mobipower;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.LocAndPedoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the main-screen tests: data as the service stores it, and the screen's start. */
final class MainScreenSupport {

	static final long MINUTE = 60 * 1000L;
	static final long HOUR = 60 * MINUTE;
	static final long DAY = 24 * HOUR;

	private MainScreenSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static LocationPedoBean row(String description, long time, int step, int calorie) {
		LocationPedoBean bean = new LocationPedoBean();
		bean.setDescription(description);
		bean.setTime(time);
		bean.setStep(step);
		bean.setCalorie(calorie);
		bean.setAddress("");
		bean.setStreet("");
		return bean;
	}

	static void addRow(String description, long time, int step, int calorie) {
		StayPointDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addBean(row(description, time, step, calorie));
	}

	static void setPresent(LocationPedoBean bean) {
		PresentDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addPresent(bean);
	}

	/** Today's running count, as the service keeps it. */
	static void present(int step) {
		setPresent(row("bean_exit", System.currentTimeMillis(), step, 0));
	}

	/** The application whose LocAndPedoService runs: a running service is not created again. */
	private static Application serviceRunsIn;

	/** Starts MainActivity with the intent, then the service it asks for, as the host does. */
	static ActivityController<MainActivity> start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent service = shadowOf(app).getNextStartedService();
		if (serviceRunsIn != app && service != null
				&& service.getComponent().getClassName().equals(LocAndPedoService.class.getName())) {
			Robolectric.buildService(LocAndPedoService.class, service).create().startCommand(0, 1);
			serviceRunsIn = app;
		}
		idle();
		return controller;
	}

	static MainActivity launch() {
		return start(null).get();
	}

	static UiController controller(MainActivity main) {
		return ((ContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mController;
	}

	/** The last broadcast sent with the action. */
	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}
}
