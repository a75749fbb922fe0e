package com.garvefen.mobipower.circleview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Android hands a registered receiver the context that registered it (the
 * activity or the service; the circle's receivers cast it so), where Robolectric attaches every
 * component to the application's context and hands a receiver the sender's. The tests claim the
 * receivers a component registers as it is created.
 */
@Implements(BroadcastReceiver.class)
public class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {

	private static final Map<BroadcastReceiver, Context> sOwners = new IdentityHashMap<BroadcastReceiver, Context>();

	@RealObject
	private BroadcastReceiver mReceiver;

	/** Gives every registered receiver that has no owner yet to `owner`, the component just created. */
	static void claim(Context owner) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (!sOwners.containsKey(w.broadcastReceiver)) {
				sOwners.put(w.broadcastReceiver, owner);
			}
		}
	}

	static void reset() {
		sOwners.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		Context owner = sOwners.get(mReceiver);
		super.onReceive(owner != null ? owner : context, intent, abort);
	}
}
