package com.garvefen.mobipower.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.circleview.MobiService;
import com.garvefen.mobipower.service.LocAndPedoService;

/**
 * The services' guard alarm: each sender sets a repeating alarm with its own action, and this
 * receiver starts that service again (a running service just gets another start command).
 */
public class RestartServiceBroadcastReceiver extends BroadcastReceiver {
	/** Sent by LocAndPedoService. */
	private static final String ACTION_RESTART = "com.idea.service.restart";
	/** Sent by circleview's MobiService. */
	private static final String ACTION_RESTART_LOCATION = "com.idea.service.restart.location";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_RESTART.equals(action)) {
			context.startService(new Intent(context, LocAndPedoService.class));
		} else if (ACTION_RESTART_LOCATION.equals(action)) {
			context.startService(new Intent(context, MobiService.class));
		}
	}
}
