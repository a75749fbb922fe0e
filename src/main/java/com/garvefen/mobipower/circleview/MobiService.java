package com.garvefen.mobipower.circleview;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.garvefen.mobipower.protect.RestartServiceBroadcastReceiver;
import com.garvefen.mobipower.util.MyLog;

/**
 * IntentService whose one worker thread stays in onHandleIntent until the service is destroyed,
 * so start intents after the first queue up unhandled. Messages to the service come by broadcast instead.
 */
public class MobiService extends IntentService {
	
	private static final String TAG = "MobiService";
	/**
	 * Static so the share screens can reach the tables without binding. It is null until onCreate
	 * opens them, so callers must check for null.
	 */
	public static TableCollection mTabCollection = null;

	private ActionReceiver uiActionRec = null;
	private volatile boolean mDestroyed = false;

	public MobiService() {
		super(null);
		MyLog.d(TAG, "Constructor");
	}

	public MobiService(String name) {
		super(name);
		MyLog.d(TAG, "Constructor");
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		MyLog.d(TAG, "onBind()");
		return super.onBind(intent);
	}


	@Override
	public void onCreate() {
		MyLog.d(TAG, "onCreate()");

		// 添加防护服务
		super.onCreate();
		startDefender();

		// A collection left by an earlier instance in the same process is closed before a new one
		// is opened.
		if (mTabCollection != null) {
			closeDataBase();
		}

		openDatabaseAndTable();

		registerAllReceivers();
	}

	private void startDefender() {

		Intent restartintent = new Intent(this,
				RestartServiceBroadcastReceiver.class);
		restartintent.setAction("com.idea.service.restart.location");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0,
				restartintent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Fires the restart broadcast now, then every 10 * 60 * 1000 = 600000 ms (ten minutes) of
		// elapsed time, waking the device. The same action and request code 0 give an equal
		// PendingIntent, so a later call replaces this alarm instead of adding one.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
				10 * 60 * 1000, sender);

	}

	private void registerAllReceivers() {
		MyLog.d(TAG, "registerreceivers");
		
		/* register uiActionRec with intent filter */
		if (uiActionRec == null) {
			// UI_ACTION gives a UIActionReceiver. An existing receiver is reused.
			uiActionRec = ReceiverFactory.create(ActionType.UI_ACTION);
		}
		IntentFilter uiActionIntentFilter = new IntentFilter(ActionType.ACTION_UIACTION);
		// Only broadcasts with the action "mobipowerUIAction" reach this receiver.
		registerReceiver(uiActionRec, uiActionIntentFilter);
	}

	private void unregisterAllReceivers() {
		if (uiActionRec != null) {
			unregisterReceiver(uiActionRec);
			uiActionRec = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.d(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		MyLog.d(TAG, "setIntentRedelivery()");
		super.setIntentRedelivery(enabled);
	}
	
	public TableCollection getAllTables() {
		return mTabCollection;
	}

	/*
	 * onHandleIntent
	 * 
	 * param(1): For this service, the input for "intent" is not useful. When we
	 * want to send messages to this service thread, we need to send it through
	 * Broadcast.
	 * 
	 * Keeps the worker thread alive by sleeping forever.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		MyLog.d(TAG, "onHandleIntent");

		// Returns only once the service is destroyed, so IntentService never stops itself after
		// the first intent. Interrupts are logged and ignored.
		while (!mDestroyed) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void openDatabaseAndTable() {
		mTabCollection = new TableCollection(this);
		mTabCollection.openDatabase();
	}
	
	/**
	 * Precondition: mTabCollection is not null.
	 */
	private void closeDataBase() {
		mTabCollection.closeDataBase();
		mTabCollection = null;
	}
	
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "Service - onDestory()");
		
		unregisterAllReceivers();
		mDestroyed = true;
	
		super.onDestroy();

		// add this codes to restart service
		Intent intent = new Intent();
		intent.setClass(this, MobiService.class);
		// Starts the service again right after teardown. The still-open static tables are closed
		// by the next onCreate.
		startService(intent);

	}
}
