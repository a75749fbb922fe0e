/*
 * Builds the main screen as a sliding-menu layout, with the content fragment in front and the menu
 * fragment behind, and scales both canvases as the menu opens. onCreate also starts the update
 * check, push registration and feedback sync. When a QQ health openid is stored, it also listens
 * for pedometer broadcasts, asks for a step count and starts PushService. The first update that
 * arrives fills the step and calorie fields. sendInfo2QQCenter then derives duration, distance and
 * achievement, posts them from an AsyncTask, and unregisters the receiver. On special dates, a
 * handler-driven loop draws falling flowers over the screen.
 */
package com.garvefen.mobipower.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garvefen.mobipower.ContentFragment;
import com.garvefen.mobipower.MenuFragment;
import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.service.PushService;
import com.garvefen.mobipower.slidingmenu.lib.SlidingMenu;
import com.garvefen.mobipower.slidingmenu.lib.app.SlidingFragmentActivity;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.DateUtil;
import com.garvefen.mobipower.util.MyLog;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.FlowersView;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity {
	
	private ServiceBroadcastReceiver mReceiver;
	private MobiDatabaseHelper dbHelp;
	/**
	 * These metrics are filled by the receiver and by sendInfo2QQCenter, then read by the upload
	 * task on its background thread.
	 */
	private int steps;
	private int calories;
	private int distance;
	private int durationTime;
	private int targetSteps;
	private int achieve;
	private int dataCreateTime;
	public SlidingMenu sm;
	private Fragment mContent;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime = 0;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private SharedPreferences mPrefs;
	/**
	 * Null whenever the flower overlay is not showing; the redraw handler checks it before every
	 * frame.
	 */
	private FlowersView fv = null;
	/**
	 * Restarts the animation from one flower and drops any pending frame, so only one loop runs;
	 * the first frame comes after 200 ms.
	 */
	public void update(){
		fv.setEnd(false);
		fv.clearAllFlower();
		fv.addRandomFlower();
		mRedrawHandler.removeMessages(0);
		mRedrawHandler.sleep(200);
		
	}
	/**
	 * Each message adds a flower, redraws, and schedules the next frame 20 ms later, about 50
	 * frames a second. The loop ends once fv is null or marked ended. It is created as a field, so
	 * it handles messages on the thread that built the activity.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (fv==null||fv.isEnd()) {
				return;
			}
			fv.addRandomFlower();
			fv.invalidate();
			sleep(20);
		}

		/**
		 * Clearing message 0 first keeps at most one frame in the queue, even when update() and
		 * the loop both schedule.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	/**
	 * Needs the layout to be set already because it looks up the view; onCreate calls it only
	 * after setContentView. SetView takes height first, then width.
	 */
	private void showFlowerView() {
		fv = (FlowersView) this.findViewById(R.id.flower);
		fv.LoadFlowerImage(R.drawable.wish_bag);
		fv.setVisibility(View.VISIBLE);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		fv.SetView(dm.heightPixels, dm.widthPixels);
		update();
	}

	/**
	 * Marking the view ended makes the next queued frame return without rescheduling, which stops
	 * the loop.
	 */
	private void stopShowFlowerView() {
		if (fv!=null) {
			fv.setEnd(true);
			fv.invalidate();
			fv.setVisibility(View.GONE);
		}
		fv = null;
		
	}
	public void checkFlowersShow(String smsBody) {
		showFlowerView();
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPrefs = getSharedPreferences("yuandan", 0);
		if (hasSmartBar())
		{
            getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}
		setContentView(R.layout.layout_main);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		Constants.resumeTime = 0;
		Constants.isVoicePlay = mSharePreferencesEditHelper.isVoicePlay();
		Constants.SCROLL_MEDIA_RESOURCE_ID = mSharePreferencesEditHelper.getVoiceResourceId();
		// 获取屏幕宽度
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Kept in static fields so other classes can read the screen size without a context.
		MobiApplication.screenWidth = wm.getDefaultDisplay().getWidth();
		MobiApplication.screenHeight = wm.getDefaultDisplay().getHeight();
		if (DateUtil.getSpecial()) {
			MyLog.e("flower", "flowers");
			showFlowerView();
		}
		// If the inflated layout already contains menu_frame, a dummy view goes behind and sliding
		// is turned off. Otherwise the menu frame is inflated behind. Either way, the MenuFragment
		// transaction below targets menu_frame.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		// set the Above View Fragment
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		// The fragment is restored under the same "mContent" key that onSaveInstanceState writes,
		// so recreation reuses it rather than adding a second one.
		if (mContent == null)
			mContent = new ContentFragment();

		// set the Behind View Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
		// customize the SlidingMenu
		sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeEnabled(false);
		sm.setBehindScrollScale(0.3f);
		sm.setFadeDegree(0.3f);
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The behind view grows from 0.75 when closed to 1.0 when open; for example,
				// percentOpen 0.5 gives 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, -canvas.getWidth() / 2, canvas.getHeight() / 2);

			}
		});
		sm.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The front view shrinks from 1.0 to 0.75 as the menu opens, pivoting on its left
				// edge at mid-height; fully open gives 1 - 0.25 = 0.75.
				float scale = (float) (1 - 0.25 * percentOpen);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
				 
			}
		});
		
		startService();
		// The receiver is registered before requestCount broadcasts, so a reply to that request
		// can be received.
		if (!Utils.isEmpty(mSharePreferencesEditHelper.getQQHealthOpenId())) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(LocAndPedoService.ACTION_PEDOMETER_UPDATE);
			mReceiver = new ServiceBroadcastReceiver();
			registerReceiver(mReceiver, filter);
			requestCount();
			Intent intent = new Intent(this, PushService.class);
			startService(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The null check is needed because the receiver may never have been registered, or
		// sendInfo2QQCenter may already have unregistered it and cleared the field.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	private void startService() {
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		registerTXXG();
		FeedbackAgent agent = new FeedbackAgent(MainActivity.this);
		agent.sync();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Any new intent restarts the flow at WelcomeActivity and closes this instance.
		Intent intentTo = new Intent(this, WelcomeActivity.class);
		startActivity(intentTo);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two presses within 3 seconds exit. For example, a press at 0 ms shows the toast, a
			// press at 2000 ms finishes, and a press at 4000 ms would show the toast again.
			if (System.currentTimeMillis() - mExitTime > (1000 * 3)) {
				Toast.makeText(this, getResources().getString(R.string.activity_main_again_exit), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void registerTXXG() {
		XGPushConfig.enableDebug(this, false);
		// Both callbacks are empty, so the registration result is not acted on here.
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
			@Override
			public void onSuccess(Object arg0, int arg1) {
			}

			@Override
			public void onFail(Object arg0, int arg1, String arg2) {
			}
		});
	}

	public void sendInfo2QQCenter() {
		try {
			StayPointDatabaseManager mStayPointDatabaseManager = StayPointDatabaseManager.getInstance(this);
			PresentDatabaseManager mPresentDatabaseManager = PresentDatabaseManager.getInstance(this);
			dataCreateTime = (int) (System.currentTimeMillis() / 1000);
			mPresentDatabaseManager.getPresent();
			durationTime = 0;
			ArrayList<LocationPedoBean> listBean = mStayPointDatabaseManager.getListByDay(System.currentTimeMillis());
			if (listBean != null && listBean.size() > 0) {
				long tempmin = 0;
				// Each record with state 1 adds the time gap to the following record. The last
				// record only ends a gap, so it is never counted on its own.
				for (int i = 0; i < listBean.size() - 1; i++) {
					if (listBean.get(i).getState() == 1) {
						tempmin += (listBean.get(i).getTime() - listBean.get(i + 1).getTime());
					}
				}
				// The summed gap is divided by 1000; for example, a gap of 90000 gives 90.
				durationTime = (int) (tempmin * 1.0f / 1000);
			}
			float userHeight = mSharePreferencesEditHelper.getUserHeight();
			// Calories are scaled by 800/70 and by height relative to 1.75. For example, 70
			// calories at height 1.75 gives 800, and at height 1.40 gives 640.
			distance = (int) (calories * 800 * 1.0f / 70 * (1.0f * userHeight / 1.75f));
			targetSteps = mSharePreferencesEditHelper.getGoalStep();
			// For example, 5000 of 8000 steps gives 62.5, truncated to 62. A goal of 0 with some
			// steps gives infinity, which the int cast turns into the largest int and the cap
			// lowers to 100; 0 steps of 0 gives NaN, which casts to 0.
			achieve = (int) (steps * 1.0f / targetSteps * 100);
			if (achieve >= 100) {
				achieve = 100;
			}
			UploadInfo2QQCenterTask mUploadInfo2QQCenterTask = new UploadInfo2QQCenterTask();
			mUploadInfo2QQCenterTask.execute();
			// The receiver is dropped after the first upload starts. An exception earlier in this
			// method skips this line and leaves it registered.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class UploadInfo2QQCenterTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject = null;
			try {

				String token = mSharePreferencesEditHelper.getQQHealthToken();
				String openId = mSharePreferencesEditHelper.getQQHealthOpenId();
				String pf = mSharePreferencesEditHelper.getQQHealthPf();
				// Time, distance, steps, duration, calories, achievement and target are sent as
				// form parameters, together with the stored QQ token, openid and pf.
				PostParameter[] p = new PostParameter[] { new PostParameter("access_token", token),
						new PostParameter("oauth_consumer_key", Constants.QQ_APP_O_AUTH_CONSUMER_KEY), new PostParameter("openid", openId),
						new PostParameter("pf", pf), new PostParameter("time", dataCreateTime),
						new PostParameter("distance", distance), new PostParameter("steps", steps),
						new PostParameter("duration", durationTime), new PostParameter("calories", calories),
						new PostParameter("achieve", achieve), new PostParameter("target", targetSteps) };
				String url = Constants.UPLOAD_RUNNING_INFO_TO_TENCENT;
				jsonObject = new HttpClient().post(url, p).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					int codeId = result.getInt("ret");
					String msg = result.getString("msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LocAndPedoService.ACTION_PEDOMETER_UPDATE)) {
				try{
				// A missing step extra gives 0. Calories arrive as a float and are truncated to an
				// int before the upload derives distance from them.
				steps = intent.getIntExtra(LocAndPedoService.INTENT_KEY_STEP, 0);
				calories = (int) intent.getFloatExtra(LocAndPedoService.INTENT_KEY_CALORIES, 0);
				
					sendInfo2QQCenter();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After starting the chosen screen, the super result is still returned; other ids fall
		// through to it unchanged.
		switch (item.getItemId()) {
		case R.id.action_share:
			Intent intent = new Intent(this, ShareActivity.class);
			startActivity(intent);
			break;
		case R.id.setting:
			Intent intent2 = new Intent(this, SettingActivity.class);
			startActivity(intent2);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 检测设备底部有没有智能条
	 */
	private boolean hasSmartBar() {
		boolean iRet = false;
		try {
			// Calls a hasSmartBar method on Build through reflection. When it exists, its value is
			// returned directly; when the lookup or call throws, the device-name checks below
			// decide.
			Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
			return ((Boolean) method.invoke(null)).booleanValue();
		} catch (Exception e) {

		}
		// 判定指定的一些设备
		if (Build.DEVICE.equals("mx2")) {
			// Among the checked device names only "mx2" gives true; every other name leaves the
			// default of false.
			iRet = true;
		} else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
			iRet = false;
		}
		return iRet;
	}
	public void requestCount() {
		// Sends ACTION_COUNT_REQUEST as a broadcast; onCreate calls this only after registering
		// the receiver for pedometer updates.
		final Intent intent = new Intent();
		intent.setAction(LocAndPedoService.ACTION_COUNT_REQUEST);
		sendBroadcast(intent);        
	}
}
