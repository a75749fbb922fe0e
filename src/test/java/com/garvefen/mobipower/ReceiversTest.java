/*
 * Sends broadcasts into the application and checks what its receivers do. The integral broadcast
 * shows a toast only for one type. The restart receiver, reached by an alarm or a direct
 * broadcast, starts the service that matches the intent's action. Broadcasts are delivered by
 * idling the main looper after each send.
 */
package com.garvefen.mobipower;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvefen.mobipower.protect.RestartServiceBroadcastReceiver;
import com.garvefen.mobipower.service.LocAndPedoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Qihoo integral broadcast and the services' restart alarm. */
public class ReceiversTest extends AppTestBase {

	@Test
	public void integralBroadcastShowsTheCreditOfAnActivation() {
		// Type 3 with a credit must show no toast. Only the type-5 broadcast shows one, and that
		// toast carries its credit, 30.
		app.sendBroadcast(new Intent("com.qihoo.gamead.INTEGRAL").putExtra("type", 3).putExtra("credit", 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		app.sendBroadcast(new Intent("com.qihoo.gamead.INTEGRAL").putExtra("type", 5).putExtra("credit", 30));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("亲，您成功激活了一个应用，赠送: 30", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartAlarmStartsThePedometerServiceAgain() {
		// Creating the pedometer service schedules its alarms. The loop keeps the last one whose
		// pending intent targets RestartServiceBroadcastReceiver; if none does, restart stays null
		// and the next check fails.
		Robolectric.buildService(LocAndPedoService.class).create();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm restart = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RestartServiceBroadcastReceiver.class.getName())) {
				restart = alarm;
			}
		}
		assertEquals("com.idea.service.restart", shadowOf(restart.operation).getSavedIntent().getAction());
		// Clearing the started services first ensures the service read after the alarm was started
		// by the alarm, not by the creation above.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(restart);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocAndPedoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// the circle's MobiService sets the same alarm with its own action
		app.sendBroadcast(new Intent("com.idea.service.restart.location").setClass(app, RestartServiceBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// Called with the location action, the same receiver starts MobiService rather than the
		// pedometer service.
		assertEquals("com.garvefen.mobipower.circleview.MobiService", shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
