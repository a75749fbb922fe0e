package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;

/**
 * The launcher splash: shows the welcome screen for a moment, then opens MainActivity and
 * finishes.
 */
public class WelcomeActivity extends Activity {
	private static final long SPLASH_DELAY = 2000;

	private Handler mHandler = new Handler();

	private Runnable mEnterMainRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		MobiApplication.setMIUI6(this);
		mHandler.postDelayed(mEnterMainRunnable, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash with Back does not open MainActivity afterwards.
		mHandler.removeCallbacks(mEnterMainRunnable);
		super.onDestroy();
	}
}
