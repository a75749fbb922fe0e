package com.garvefen.mobipower.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvefen.mobipower.view.FloatView;

/**
 * Keeps the floating step counter (view/FloatView) on screen while it runs; the settings screen
 * starts and stops it.
 */
public class FloatService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		new FloatView(this).show();
	}

	@Override
	public void onDestroy() {
		FloatView.remove();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
