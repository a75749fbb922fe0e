/*
 * Shows a draggable step-count bubble as a system-alert overlay window. The constructor inflates
 * the bubble layout and registers a receiver for pedometer update broadcasts, which reformat the
 * count through setText. show then seeds the count from the last database summary row and adds the
 * window at a saved or default position. Touches move the window while dragging and save its
 * top-left corner on release, and a release within 5 pixels of the press opens MainActivity when
 * another app's task is on top. remove detaches the window and unregisters the receiver held in
 * static fields.
 */
package com.garvefen.mobipower.view;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import java.lang.reflect.Field;
import java.util.List;

public class FloatView extends View {
	private Context mContext;
	private static WindowManager mWManager;
	private WindowManager.LayoutParams mWMParams;
	private static View mTableTip;
	private static BroadcastReceiver mReceiver;
	private ImageView imageview;
	private float xView; // x对应view上坐标
	private float yView;
	private float xDownScreen; // down时对应屏幕坐标
	private float yDownScreen;
	private float xScreen; // move或up时对应屏幕坐标
	private float yScreen;
	/**
	 * Cached after the first successful reflective lookup; 0 means not found yet, so a failed
	 * lookup is retried on every call.
	 */
	private static int statusBarHeight = 0;
	private TextView mStepCount;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private int step;

	public FloatView(Context context) {
		super(context);
		mContext = context;
		init();
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocAndPedoService.ACTION_PEDOMETER_UPDATE);
		// Highest priority, so this receiver is ordered first if the update arrives as an ordered
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		mReceiver = new MyBroadcastReceiver();
		// The receiver is unregistered only in remove.
		mContext.registerReceiver(mReceiver, filter);
		mWManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
	}

	private void init() {
		mTableTip = LayoutInflater.from(mContext).inflate(R.layout.float_layout,
				null);
		imageview = (ImageView) mTableTip.findViewById(R.id.fff);
		mStepCount = (TextView) mTableTip.findViewById(R.id.float_step_count);
	}

	public void show() {
		StayPointDatabaseManager pointDatabaseManager = StayPointDatabaseManager
				.getInstance(mContext);
		List<LocationPedoBean> summarylist = pointDatabaseManager
				.getSummaryList();
		// When the summary list is null or empty, step keeps its previous value, which is 0 on a
		// fresh instance.
		if (summarylist != null && summarylist.size() > 0) {
			LocationPedoBean summary = summarylist.get(summarylist.size() - 1);
			step = summary.getStep();
		}

		setText(step);

		// Display size in pixels, used only for the default position.
		int screenWidth = mWManager.getDefaultDisplay().getWidth();
		int screenHight = mWManager.getDefaultDisplay().getHeight();
		mTableTip.setBackgroundColor(0);
		mTableTip.setOnTouchListener(mTouchListener);

		mWMParams = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ALERT floats above other apps; FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL
		// lets touches outside the bubble reach the windows below.
		mWMParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mWMParams.format = PixelFormat.RGBA_8888;
		mWMParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The window takes the image's layout width and height, so the bubble is sized by its
		// image.
		mWMParams.width = imageview.getLayoutParams().width;
		mWMParams.height = imageview.getLayoutParams().height;
		int x = mSharePreferencesEditHelper.getFloatPosistionX();
		int y = mSharePreferencesEditHelper.getFloatPositionY();

		// -1 for both coordinates means no saved position; x is then the screen width and y the
		// midpoint of status bar height and screen height, e.g. 1080x1920 with a 50 px bar gives x
		// 1080, y 985.
		if (x == -1 && y == -1) {
			mWMParams.x = screenWidth;
			mWMParams.y = (getStatusBarHeight() + screenHight) / 2;
		} else {
			mWMParams.x = x;
			mWMParams.y = y;
		}
		mWManager.addView(mTableTip, mWMParams);
	}

	/**
	 * 获得状态栏的高度
	 */
	private int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			try {
				// Reads the internal status_bar_height dimension id by reflection; any failure is
				// printed and leaves the height at 0, so the touch math then uses raw screen y.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		float lastX, lastY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 获取相对View的坐标，即以此View左上角为原点
				xView = event.getX();
				yView = event.getY();
				// The press point is kept to tell a tap from a drag; the current point starts
				// there too, so a release with no moves counts as a tap.
				xDownScreen = event.getRawX();
				yDownScreen = event.getRawY() - getStatusBarHeight(); // 减去状态栏高度
				xScreen = event.getRawX();
				yScreen = event.getRawY() - getStatusBarHeight();
				break;
			case MotionEvent.ACTION_MOVE:
				xScreen = event.getRawX();
				yScreen = event.getRawY() - getStatusBarHeight();
				updateViewPosition();
				break;
			case MotionEvent.ACTION_UP:
				// Saves the top-left corner as finger screen position minus the offset inside the
				// view, the same value updateViewPosition applies; show reads it back.
				mSharePreferencesEditHelper.setFloatPositionX((int) (xScreen - xView));
				mSharePreferencesEditHelper.setFloatPositionY((int) (yScreen - yView));
				// Under 5 px of travel on both axes is a tap, e.g. down at (100,200) and up at
				// (103,204).
				if (Math.abs(xScreen - xDownScreen) < 5
						&& Math.abs(yScreen - yDownScreen) < 5) {
					String packName = mContext.getPackageName();
					ActivityManager am = (ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					// Only the top task is checked; MainActivity is started only if that task's
					// top activity name lacks this package name, so a tap while the app is in
					// front does nothing.
					List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
					if (info != null && info.size() > 0) {
						if (!(info.get(0).topActivity.toString()
								.contains(packName))) {
							Intent i = new Intent(mContext,
									MainActivity.class);
							// NEW_TASK lets an activity start from a non-activity context;
							// SINGLE_TOP reuses an instance already on top.
							i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							mContext.startActivity(i);
						}
					}
				}
				break;
			}
			return true;
		}
	};
	

	/**
	 * 更新 View 位置
	 */
	private void updateViewPosition() {
		// 更新浮动窗口位置参数
		mWMParams.x = (int) (xScreen - xView);
		mWMParams.y = (int) (yScreen - yView);
		// 手指移动的时候更新悬浮窗的坐标
		mWManager.updateViewLayout(mTableTip, mWMParams);
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(LocAndPedoService.ACTION_PEDOMETER_UPDATE)) {
				try {
					// A missing extra shows 0 steps.
					int step = intent.getIntExtra(
							LocAndPedoService.INTENT_KEY_STEP, 0);
					setText(step);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setText(int data) {
		// Below 1000 the number is shown as is; from 1000 up it shows thousands with one truncated
		// decimal, e.g. 12345 gives 12 and 345/100 = 3, so "12.3K". At 10000 and above the text
		// size also drops to 10.
		if (data < 1000) {
			mStepCount.setText("" + data);
		} else if (data >= 1000 && data < 10000) {
			Integer N = data % 1000;
			int n = N / 100;
			int m = data / 1000;
			mStepCount.setText(m + "." + n + "K");
		} else {
			Integer N = data % 1000;
			int n = N / 100;
			int m = data / 1000;
			mStepCount.setTextSize(10);
			mStepCount.setText(m + "." + n + "K");
		}
	}

	public static void remove() {

		// mTableTip, mWManager and mReceiver are static, so this removes the view and the receiver
		// of the most recently constructed FloatView.
		if (mTableTip != null) {
			mWManager.removeView(mTableTip);
			mTableTip.getContext().unregisterReceiver(mReceiver);
		}
	}
}
