/*
 * Lets the user set body weight by scrolling a horizontal ruler, shows the value as a whole
 * number, and saves it from the save icon. On open the stored weight is turned into a scroll
 * offset, and each scroll is turned back into a weight. Both directions use the same linear map
 * onto the width that Utils.dip2pixel gives for 1262. Saving writes the weight locally and, when a
 * user token exists, also posts it to the profile endpoint on a background task. A fast rightward
 * swipe on the activity acts as back.
 */
package com.garvefen.mobipower.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.HorizontalsScrollViewListener;
import com.garvefen.mobipower.view.ObservableHorizontalScrollView;

import org.json.JSONObject;

public class WeightChooseActivity extends BaseActivity implements
		HorizontalsScrollViewListener, View.OnClickListener {
	private ImageView mBackIconIv, mSaveIconIv;
	/**
	 * The default of 70 is replaced by the stored weight in onCreate.
	 */
	private float mWeight = 70;
	private ObservableHorizontalScrollView mWeightScrollView;
	private TextView mWeightValueTv;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private float xVeloccity, xMove, distanceX, xDown;
	private VelocityTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight_choose_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
		mSaveIconIv = (ImageView) findViewById(R.id.save_icon_iv);
		mBackIconIv.setOnClickListener(this);
		mSaveIconIv.setOnClickListener(this);
		mWeightScrollView = (ObservableHorizontalScrollView) findViewById(R.id.weight_scrollview);
		mWeightValueTv = (TextView) findViewById(R.id.weight_value_tv);

		mWeightScrollView.setScrollViewListener(this);
		mWeight = mSharePreferencesEditHelper.getUserWeight();
		setWeightScrollViewValue();

	}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView,
			int x, int y, int oldx, int oldy) {
		if (scrollView == mWeightScrollView) {
			// Maps the offset linearly onto 25..205: offset 0 gives 25 and the full width gives
			// 205. For example, an offset of half that width gives 180 * 0.5 + 25 = 115, which is
			// then rounded to a whole number.
			mWeight = 180 * (1.0f * x / Utils.dip2pixel(this, 1262.0f)) + 25;
			mWeight = Math.round(mWeight);
			mWeightValueTv.setText(String.format("%.0f", mWeight));
			mWeightScrollView.scrollTo(x, y);
		}
	}

	private void setWeightScrollViewValue() {
		mWeightValueTv.setText(String.format("%.0f", mWeight));
		// Inverse of the mapping in onScrollChanged: a weight of 70 gives (70 - 25) / 180 = 0.25
		// of the width. The scroll is posted so that it runs after the view has been laid out,
		// when scrollTo can take effect.
		final int scrollX = (int) (Utils.dip2pixel(this, 1262.0f) * ((mWeight - 25) / 180));
		mWeightScrollView.post(new Runnable() {
			@Override
			public void run() {
				mWeightScrollView.scrollTo(scrollX, 0);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;
		case R.id.save_icon_iv:
			// The upload is only tried with a non-empty token. The local weight is saved either
			// way, and the activity closes without waiting for the server reply.
			if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
				try {
					// The request body has the form {"profile":{"weight":w},"user_token":token}.
					JSONObject mJson = new JSONObject();
					JSONObject mJsonObject = new JSONObject();
					mJsonObject.put("weight", mWeight);
					mJson.put("profile", mJsonObject);
					mJson.put("user_token",
							mSharePreferencesEditHelper.getUserToken());
					ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
					mChangeProfileTask.execute(mJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mSharePreferencesEditHelper.setUserWeight(mWeight);
			finish();
			break;
		}
	}

	private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject mResult = null;
			try {
				String url = Constants.CHANGE_PROFILE;
				if (params[0] != null) {
					mResult = new HttpClient().uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mResult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A status of success needs no action. On failed, code 4001 (user token missing)
				// and code 4002 (user does not exist) each show a toast, and other codes are
				// ignored. Any exception here, including one from a null result, is only printed.
				String mResponseStatus = result.getString("status");
				if (mResponseStatus.equals("success")) {
				} else if (mResponseStatus.equals("failed")) {
					int mReason = result.getInt("reason_code");
					switch (mReason) {
					case 4001:
						Utils.showToast(WeightChooseActivity.this, "用户token缺失");
						break;
					case 4002:
						Utils.showToast(WeightChooseActivity.this, "用户不存在");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();// 当为null时从资源池中取出一个初始化对象
		}
		tracker.addMovement(event);// 将事件添加到VelocityTracker中
		// The 1000 ms unit makes the velocities read later come out in pixels per second.
		tracker.computeCurrentVelocity(1000);// 设置1秒内运动的像素
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			xVeloccity = Math.abs(tracker.getXVelocity());// 获取每秒x轴方向的速度
			xMove = event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			// Counts as a back swipe when the finger ends more than 150 px to the right of where
			// it went down and the last horizontal speed is above 200 px/s. For example, down at
			// 100 and a last move at 300 gives a distance of 200, which qualifies if the speed is
			// 250. Leftward swipes give negative distances and never qualify.
			distanceX = xMove - xDown;
			if (distanceX > 150 && xVeloccity > 200) {
				onBackPressed();
			}
			// 数值重置为0
			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;
			tracker.recycle();// 结束后释放该对象，防止内存泄漏
			tracker = null;
			break;
		}
		return super.onTouchEvent(event);

	}
}
