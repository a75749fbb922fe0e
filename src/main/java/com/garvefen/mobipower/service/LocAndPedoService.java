/*
 * Runs in the background to count steps and follow the device's location, turning location fixes
 * into stored movement points, stay-point enter and exit records, and a summary row when the date
 * changes. The pedometer callbacks and the location listener both update mLastBean, the current
 * state persisted through PresentDatabaseManager. That state holds the last position, a reference
 * time, the step and calorie counts, and whether the device is staying ("bean_enter") or moving
 * ("bean_exit"). onCreate restores that state, seeds the pedometer from it, starts location
 * scanning, and registers receivers for count requests, resets, screen changes and foreground
 * toggles. Results leave as package-scoped broadcasts and database rows, and onDestroy unregisters
 * the five receivers.
 */
package com.garvefen.mobipower.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.core.Pedometer;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.protect.RestartServiceBroadcastReceiver;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NoticeUtils;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class LocAndPedoService extends Service{

	private static final String TAG = LocAndPedoService.class.getSimpleName();
	
	/**
	 * Broadcast actions and extra keys used by this service; every broadcast it sends is
	 * restricted to this app's package.
	 */
	public static final String ACTION_LOCATION_UPDATE = "com.garvefen.mobipower.location.update";
	public static final String INTENT_KEY_LATITUDE = "com.garvefen.mobipower.key.latitude";
	public static final String INTENT_KEY_LONGITUDE = "com.garvefen.mobipower.key.longitude";
	public static final String ACTION_DATABASE_UPDATE = "com.garvefen.mobipower.database.update";
	
	public static final int MSG_CONNECT = 1;
    public static final int MSG_DISCONNECT = 2;
    public static final String ACTION_PEDOMETER_UPDATE = "com.garvefen.mobipower.pedometer.update";
    public static final String ACTION_COUNT_REQUEST = "com.garvefen.mobipower.pedometer.getCountRequest";
    public static final String ACTION_COUNT_RESPONSE = "com.garvefen.mobipower.pedometer.getCountResponse";
    public static final String ACTION_PEDOMETER_RESET = "com.garvefen.mobipower.pedometer.reset";
    public static final String INTENT_KEY_STEP = "com.garvefen.mobipower.key.step";
    public static final String INTENT_KEY_CALORIES = "com.garvefen.mobipower.key.calories";

	private Pedometer mPedometer;
	private LocationClient mLocationClient;
	private LocationClientOption mOptions;
	private LocationUpdateListener mLocationUpdateListener;
	private PresentDatabaseManager presentManager;
	private StayPointDatabaseManager stayPointManager;
	private LocationDatabaseManager locationManager;
	/**
	 * Current state that each location fix is compared with; its time is reset on every recorded
	 * move, stay exit and date change, so the time elapsed since it measures how long the device
	 * has stayed near one point.
	 */
	private LocationPedoBean mLastBean;
	private PedometerGetCountBroadcastReceiver mReceiver;
	private PedometerResetStepCaloriesReceiver mPedometerResetReceiver;
	private BroadcastReceiver mPreServiceReceiver, mPreServiceSwitchReceiver;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	
	/**
	 * True while the foreground notification must be refreshed whenever new counts arrive.
	 */
	private boolean isPreService = false;
	/**
	 * Counts shown in the foreground notification, seeded from the last summary row and then
	 * refreshed from pedometer broadcasts.
	 */
	private int step,calorie;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(LocAndPedoService.this);
		locationManager = LocationDatabaseManager.getInstance(this);
		stayPointManager = StayPointDatabaseManager.getInstance(this);
		presentManager = PresentDatabaseManager.getInstance(this);

		// onUpdate broadcasts the new counts and mirrors them into mLastBean, which reaches the
		// database on the next saveBeanPrefs call.
		mPedometer = new Pedometer(this) {

			@Override
			public void onUpdate(int step, float calories) {
				sendPedometerBroadcast(step, calories);
				mLastBean.setStep(step);
				mLastBean.setCalorie((int) calories);
			}

			@Override
			public void onValidate(int step) {
				// Ignores its argument and rebroadcasts the pedometer's current counts.
				sendPedometerBroadcast();
			}

			@Override
			public void onRestEnd(int step) {
			}
		};
		mPedometer.setEnable(true);

		mLocationClient = new LocationClient(getApplicationContext());
		mLocationUpdateListener = new LocationUpdateListener();
		mLocationClient.registerLocationListener(mLocationUpdateListener);
		// Fixes from here on arrive in LocationUpdateListener.onReceiveLocation.
		startTracking();
		
		// pedometer
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_COUNT_REQUEST);
        mReceiver = new PedometerGetCountBroadcastReceiver();
        registerReceiver(mReceiver, intentFilter);
        
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ACTION_PEDOMETER_RESET);
        mPedometerResetReceiver = new PedometerResetStepCaloriesReceiver();
        registerReceiver(mPedometerResetReceiver, intentFilter2);
        
        mLastBean = new LocationPedoBean();
		// loadBeanPrefs replaces the bean just created with the stored state, or a default one;
		// seeding the pedometer from it keeps the counts across a service restart, and they are
		// broadcast at once.
		loadBeanPrefs();
		mPedometer.setStep(mLastBean.getStep());
		mPedometer.setCalories(mLastBean.getCalorie());
		sendPedometerBroadcast();
		
		IntentFilter mScreenIntentFilter = new IntentFilter();
		mScreenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// The Pedometer is itself a BroadcastReceiver and gets screen on and off events directly.
		this.registerReceiver(mPedometer, mScreenIntentFilter);

		startDefender();
		/** notification */
		boolean noticeOpen = mSharePreferencesEditHelper.getNoticeOpen();
		if(noticeOpen){
			int noticeHour = mSharePreferencesEditHelper.getNoticeHour();
			// -1 means no time was stored, so the notice falls back to 8:30.
			if(noticeHour == -1){
				noticeHour = 8;
			}
			int noticeMinute = mSharePreferencesEditHelper.getNoticeMinute();
			if(noticeMinute == -1){
				noticeMinute = 30;
			}
			NoticeUtils.cancleNotification(Constants.ACTION_NOTICE);
			NoticeUtils.openNotification(noticeHour,noticeMinute,Constants.ACTION_NOTICE);
		}
		
		/** PreSerivceOpen */
		IntentFilter pedometerIntentFilter = new IntentFilter();
		pedometerIntentFilter.addAction(ACTION_PEDOMETER_UPDATE);
		pedometerIntentFilter.setPriority(Integer.MAX_VALUE);
		// Listens to this service's own pedometer broadcasts so the foreground notification text
		// follows the counts.
		this.registerReceiver(mPreServiceReceiver = new MyPreSerivceBroadcastReceiver(), pedometerIntentFilter);
		
		StayPointDatabaseManager stayPointDatabaseManager = StayPointDatabaseManager.getInstance(LocAndPedoService.this);
		List<LocationPedoBean> list = stayPointDatabaseManager.getSummaryList();
		// A null or empty list leaves both counts at 0.
		if (list != null && list.size() > 0) {
			LocationPedoBean bean = list.get(list.size() - 1);
			step = bean.getStep();
			calorie = bean.getCalorie();
		}
		boolean isPreServiceOpen = mSharePreferencesEditHelper.getPreServiceOpen();
		if (isPreServiceOpen) {
			doForeground();
			isPreService = true;
		} else {
			stopForeground(true);
			isPreService = false;
		}
		IntentFilter intentFilter3 = new IntentFilter("com.garvefen.mobipower.preservice");
		this.registerReceiver(mPreServiceSwitchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				// A missing extra reads as false and drops the foreground state.
				boolean isOpen = bundle.getBoolean("isPreServiceOpen");
				if (isOpen) {
					isPreService = true;
					doForeground();
				} else {
					stopForeground(true);
					isPreService = false;
				}
			}
		}, intentFilter3);
	}
	
	/**
	 * Posts an ongoing notification showing step and calorie under id 1;
	 * MyPreSerivceBroadcastReceiver calls this again with the same id to replace the shown counts.
	 * Tapping it opens MainActivity with SINGLE_TOP, so an instance already on top is reused.
	 */
	protected void doForeground() {
		Intent intent = new Intent(this,MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification= new Notification(R.drawable.ic_launcher, "莫比动力努力工作中...", System.currentTimeMillis());
        notification.setLatestEventInfo(this, "莫比动力", "步数：" + step + "\n卡路里：" + calorie, mPendingIntent);
        notification.flags=Notification.FLAG_ONGOING_EVENT;
        startForeground(1, notification);
	}

	/**
	 * Keeps step and calorie in sync with each pedometer broadcast and, while isPreService is set,
	 * reposts the notification.
	 */
	public class MyPreSerivceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_PEDOMETER_UPDATE)) {
				try {
					step = intent.getIntExtra(INTENT_KEY_STEP, 0);
					// Calories travel as a float and are truncated, for example 12.9 becomes 12.
					calorie = (int) intent.getFloatExtra(INTENT_KEY_CALORIES, 0);
					if (isPreService) {
						doForeground();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// restores state from the database.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Every receiver registered in onCreate is unregistered here, or it would outlive the
		// service.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mPedometerResetReceiver);
		unregisterReceiver(mPedometer);
		unregisterReceiver(mPreServiceReceiver);
		unregisterReceiver(mPreServiceSwitchReceiver);
		mPedometer.setEnable(false);
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void startTracking() {
		mOptions = new LocationClientOption();
		mOptions.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mOptions.setCoorType("bd09ll");
		// First scan interval is 60000 ms; the listener later switches between 1 minute while
		// moving and 3 minutes while staying.
		mOptions.setScanSpan(60000);
		mOptions.setNeedDeviceDirect(false);
		mOptions.setIsNeedAddress(true);
		mLocationClient.setLocOption(mOptions);

		mLocationClient.start();
		// Asks for a fix right away instead of waiting for the first interval.
		if (mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
	}

	private void stopTracking() {
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	public class LocationUpdateListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix whose latitude lies between -1 and 1 or whose longitude is not above 1 is
			// ignored, which drops 0,0 results.
			if (Math.abs(location.getLatitude()) > 1.0 && location.getLongitude() > 1.0) {
				
				// Address and street are kept only for network fixes; other fix types store empty
				// strings.
				String address = ((location.getLocType() == BDLocation.TypeNetWorkLocation) ? location.getAddrStr() : "");
				String street = ((location.getLocType() == BDLocation.TypeNetWorkLocation) ? location.getStreet() : "");
				long currentTime = System.currentTimeMillis();
				
				// summary
				String lastDate = Utils.formatDate(mLastBean.getTime());
				String currentDate = Utils.formatDate(currentTime);
				// Comparing formatted dates of the state time and now detects a new day; one
				// summary row is then stored, timestamped with the start of the current day and
				// carrying the pedometer totals, before the counters are zeroed and the state time
				// reset.
				if (!lastDate.equals(currentDate)) {
					LocationPedoBean bean = new LocationPedoBean();
					bean.setTime(Utils.getDayBeginTime(currentTime));
					bean.setDescription("bean_summary");
					bean.setLatitude(location.getLatitude());
					bean.setLongitude(location.getLongitude());
					bean.setAddress(address);
					bean.setStreet(street);
					bean.setStep(mPedometer.getStep());
					bean.setCalorie((int) mPedometer.getCalories());
					stayPointManager.addBean(bean);
					// reset pedometer
					mPedometer.setStep(0);
					mPedometer.setCalories(0);
					mLastBean.setTime(System.currentTimeMillis());
					mLastBean.setStep(0);
					mLastBean.setCalorie(0);
					saveBeanPrefs();
					
					sendDatabaseBroadcast();
				}
				
				// latitude , longitude
				LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				LatLng lastLatLng = new LatLng(mLastBean.getLatitude(), mLastBean.getLongitude());
				float[] results = new float[4];
				Location.distanceBetween(lastLatLng.latitude,
						lastLatLng.longitude, currentLatLng.latitude,
						currentLatLng.longitude, results);
				// results[0] is the distance in meters between the last recorded point and this
				// fix.
				double deltaDistance = results[0];
				boolean isNeedBroadCast = true;
				// Milliseconds since the state time, used for the 20-minute stay test.
				double deltaTime = currentTime - mLastBean.getTime();
				
				// Staying state: only a move of more than 200 m ends it; nearer fixes change
				// nothing and send no location broadcast.
				if (mLastBean.getDescription().equals("bean_enter")) { // bean_enter
					if (deltaDistance > 200) { 
						// last bean_exit
						mLastBean.setTime(currentTime);
						mLastBean.setStep(mPedometer.getStep());
						mLastBean.setCalorie((int) mPedometer.getCalories());
						mLastBean.setDescription("bean_exit");
						stayPointManager.addBean(mLastBean);
						// current location
						mLastBean.setLatitude(location.getLatitude());
						mLastBean.setLongitude(location.getLongitude());
						mLastBean.setAddress(address);
						mLastBean.setStreet(street);
						saveBeanPrefs();
						// store location
						LocationBean bean = new LocationBean();
						bean.setTime(currentTime);
						bean.setLatitude(location.getLatitude());
						bean.setLongitude(location.getLongitude());
						bean.setAddress("");
						locationManager.addBean(bean);
						// broadcast
						sendDatabaseBroadcast();
						// begin short-time interval
						mOptions.setScanSpan(60000); // 1min
						mLocationClient.setLocOption(mOptions);
					}
				} else { 
					// Moving state: being more than 50 m from the last recorded point counts as a
					// move and is stored.
					if (deltaDistance > 50) {
						// store location
						LocationBean bean = new LocationBean();
						bean.setTime(currentTime);
						bean.setAddress("");
						bean.setLatitude(location.getLatitude());
						bean.setLongitude(location.getLongitude());
						locationManager.addBean(bean);
						// record
						mLastBean.setTime(currentTime);
						mLastBean.setLatitude(location.getLatitude());
						mLastBean.setLongitude(location.getLongitude());
						mLastBean.setAddress(address);
						mLastBean.setStreet(street);
						mLastBean.setStep(mPedometer.getStep());
						mLastBean.setCalorie((int) mPedometer.getCalories());
						saveBeanPrefs();
						// broadcast
						sendDatabaseBroadcast();
					} else {
						// Within 50 m for over 1,200,000 ms: for example a last move at 10:00 and
						// a fix 30 m away at 10:25 gives 25 minutes, so a stay entry is stored at
						// the current coordinates, carrying the time of the last move, and
						// scanning slows to 3 minutes.
						if (deltaTime > 20 * 60 * 1000) { 
							// last bean_enter
							mLastBean.setLatitude(location.getLatitude());
							mLastBean.setLongitude(location.getLongitude());
							mLastBean.setAddress(address);
							mLastBean.setStreet(street);
							mLastBean.setDescription("bean_enter");
							stayPointManager.addBean(mLastBean);
							// broadcast
							sendDatabaseBroadcast();
							// begin long-time interval
							mOptions.setScanSpan(3 * 60 * 1000); // 3min
							mLocationClient.setLocOption(mOptions);
						}
						// staying in place: no location broadcast
						isNeedBroadCast = false;
					}
					// Reached only after a move of more than 50 m, since a nearer fix clears the
					// flag.
					if (isNeedBroadCast) { // broadcast
						sendLocationBroadcast(location.getLatitude(),
								location.getLongitude());
					}
				}
			}
			// Runs after every callback, including ignored fixes.
			saveBeanPrefs();
		}

	}
	
	/**
	 * Writes mLastBean as the single current-state record that loadBeanPrefs reads back.
	 */
	void saveBeanPrefs() {
		presentManager.addPresent(mLastBean);
	}

	/**
	 * The default state is "bean_exit" at 0,0, so the first accepted fix, more than 1 degree from
	 * the origin, is far beyond 50 m and is recorded as a move.
	 */
	void loadBeanPrefs() {
		mLastBean = presentManager.getPresent();
		if(mLastBean == null){
			mLastBean = new LocationPedoBean();
			mLastBean.setTime(System.currentTimeMillis());
			mLastBean.setDescription("bean_exit");
			mLastBean.setLatitude(0);
			mLastBean.setLongitude(0);
			mLastBean.setAddress("");
			mLastBean.setStreet("");
			mLastBean.setStep(0);
			mLastBean.setCalorie(0);
			presentManager.addPresent(mLastBean);
		}
	}
	
	// pedometer
	private void sendPedometerBroadcast() {
		sendPedometerBroadcast(mPedometer.getStep(), mPedometer.getCalories());
	}

	/**
	 * setPackage limits delivery to this app, including this service's own
	 * MyPreSerivceBroadcastReceiver.
	 */
	private void sendPedometerBroadcast(int step, float calories) {
		Intent stepIntent = new Intent();
		stepIntent.setAction(ACTION_PEDOMETER_UPDATE);
		stepIntent.setPackage(getPackageName());
		stepIntent.putExtra(INTENT_KEY_STEP, step);
		stepIntent.putExtra(INTENT_KEY_CALORIES, calories);
		sendBroadcast(stepIntent);
	}
	
	// location 
	private void sendLocationBroadcast() {
		// Sends the last recorded position, not a new fix.
		sendLocationBroadcast(mLastBean.getLatitude(), mLastBean.getLongitude());
	}

	private void sendLocationBroadcast(double latitude, double longitude) {
		Intent locatinIntent = new Intent();
		locatinIntent.setAction(ACTION_LOCATION_UPDATE);
		locatinIntent.setPackage(getPackageName());
		locatinIntent.putExtra(INTENT_KEY_LATITUDE, latitude);
		locatinIntent.putExtra(INTENT_KEY_LONGITUDE, longitude);
		sendBroadcast(locatinIntent);
	}
	
	private void sendDatabaseBroadcast(){
		Intent databaseIntent = new Intent();
		databaseIntent.setAction(ACTION_DATABASE_UPDATE);
		databaseIntent.setPackage(getPackageName());
		sendBroadcast(databaseIntent);
	}

	/**
	 * Answers a count request with the current pedometer counts and the last recorded position.
	 */
	public class PedometerGetCountBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_COUNT_REQUEST)) {
				try {
					sendPedometerBroadcast();
					sendLocationBroadcast();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class PedometerResetStepCaloriesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_PEDOMETER_RESET)) {
				try {
					// Only the pedometer counters are zeroed; mLastBean is not touched here.
					mPedometer.setStep(0);
					mPedometer.setCalories(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Schedules a repeating alarm every 300000 ms (five minutes) that broadcasts the restart
	 * action to RestartServiceBroadcastReceiver.
	 */
	private void startDefender() {
		Intent intent = new Intent(this, RestartServiceBroadcastReceiver.class);
		intent.setAction("com.idea.service.restart");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, firstime,
		300000L, sender);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartServiceIntent = new Intent(
				getApplicationContext(),this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		PendingIntent restartServicePendingIntent = PendingIntent.getService(
				getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);
		super.onTaskRemoved(rootIntent);
	}
	
}
