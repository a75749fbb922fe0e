/*
 * Lets the user pick a height in metres by scrolling a ruler, mapping scroll offset to height
 * linearly in both directions. Saving stores the height in preferences and, when a user token
 * exists, also posts it to the server in the background. A fast horizontal swipe to the right goes
 * back.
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
import com.garvefen.mobipower.view.ObservableScrollView;
import com.garvefen.mobipower.view.ScrollViewListener;

import org.json.JSONObject;

public class HeightChooseActivity extends BaseActivity implements
		ScrollViewListener, View.OnClickListener {

	/**
	 * The default is replaced in onCreate by the stored height before the ruler is positioned.
	 */
	private float mHeight = 1.75f;

	private ObservableScrollView mHeightScrollView;
	private TextView mHeightValueTv;

	private ImageView mBackIconIv, mSaveIconIv;

	private SharePreferencesEditHelper mSharePreferencesEditHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_height_choose_layout);
        MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);

		mHeightScrollView = (ObservableScrollView) findViewById(R.id.height_scrollview);
		mHeightValueTv = (TextView) findViewById(R.id.height_value_tv);
		mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
		mSaveIconIv = (ImageView) findViewById(R.id.save_icon_iv);

		mBackIconIv.setOnClickListener(this);
		mSaveIconIv.setOnClickListener(this);

		mHeightScrollView.setScrollViewListener(this);

		mHeight = mSharePreferencesEditHelper.getUserHeight();
		setHeightScrollViewValue();
	}

	private void setHeightScrollViewValue() {
		mHeightValueTv.setText(String.format("%.02f", mHeight));

		// A 1262 dp ruler spans 1.8 m, with offset 0 at 2.30 m. For 1.75 m the offset is (2.3 -
		// 1.75) / 1.8 ≈ 0.306 of the range.
		final float scrollRange = Utils.dip2pixel(this, 1262);
		final int scrollOffset = (int) (float) ((2.3 - mHeight) / 1.8 * scrollRange);

		// Posted so the scroll runs after layout, when the view has content it can scroll over.
		mHeightScrollView.post(new Runnable() {
			@Override
			public void run() {
				mHeightScrollView.scrollTo(0, scrollOffset);
			}
		});
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollview, int x, int y,
			int oldx, int oldy) {
		if (scrollview == mHeightScrollView) {
			float scrollY = y;
			float scrollRange = Utils.dip2pixel(this, 1262);
			// Inverse of the mapping above: y = 0 gives 2.30, and y at half the range gives 1.40.
			mHeight = (float) (2.3 - 1.8 * scrollY / scrollRange);
			mHeightValueTv.setText(String.format("%.02f", mHeight));

			mHeightScrollView.scrollTo(x, y);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;

		case R.id.save_icon_iv:
			// The server is updated only with a token; the local save below happens either way.
			if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
				try {
					JSONObject obj = new JSONObject();

					JSONObject detailObj = new JSONObject();
					detailObj.put("height", mHeight);
					obj.put("profile", detailObj);
					obj.put("user_token",
							mSharePreferencesEditHelper.getUserToken());

					ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
					mChangeProfileTask.execute(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The activity finishes without waiting for the server, so a later error toast comes
			// after the screen has closed.
			mSharePreferencesEditHelper.setUserHeight(mHeight);
			finish();
			break;
		}
	}

	private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.CHANGE_PROFILE;
				if (params[0] != null) {
					object = (new HttpClient()).uploadJsonObject(url,
							params[0]);
				}
				return object;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {

				String status = result.getString("status");
				// Effectively true only when status is "failed".
				if (!status.equals("success") && status.equals("failed")) {
					int reasonCode = result.getInt("reason_code");
					switch (reasonCode) {
					// Only the two listed codes show a message; any other code is ignored.
					case 4001:
						Utils.showToast(HeightChooseActivity.this, "用户token缺失");
						break;
					case 4002:
						Utils.showToast(HeightChooseActivity.this, "用户不存在");
						break;
					default:
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private float distanceX;
	private float xDown;
	private float xMove;
	private float xVeloccity;

	/**
	 * Created on the first event of a gesture and recycled on ACTION_UP.
	 */
	private VelocityTracker tracker;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		// A unit of 1000 ms gives velocity in pixels per second.
		tracker.computeCurrentVelocity(1000);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			xDown = event.getRawX();

		}

			break;
		case MotionEvent.ACTION_UP: {
			// Positive when the finger moved right. Going back needs both distance and speed above
			// their thresholds.
			distanceX = xMove - xDown;

			if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
					&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				onBackPressed();
			}

			// Cleared so the next gesture starts from zero.
			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;

			tracker.recycle();
			tracker = null;

		}

			break;
		case MotionEvent.ACTION_MOVE: {

			// Absolute value, so only the distance sign decides direction.
			xVeloccity = Math.abs(tracker.getXVelocity());
			xMove = event.getRawX();

		}
			break;
		}

		// The event is still passed to the default handling after tracking.
		return super.onTouchEvent(event);
	}

}
