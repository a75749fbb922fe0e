/*
 * Lets the user pick a daily step goal, either by tapping one of three preset levels that fill the
 * step field or by typing a number, and stores it. readInit loads the stored level and step count
 * into the views on creation, and onClick then updates goalType and the field as levels are
 * tapped. Both save paths parse and range-check the field. The save icon also sends the goal to
 * the server through ChangeProfileTask before writing preferences, while the confirm button writes
 * preferences only. onTouchEvent closes the screen on a quick rightward swipe, keeping gesture
 * state across events in the tracker fields.
 */
package com.garvefen.mobipower.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class ExerciseGoalActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mBackIconIv;
	private ImageView mSaveIconIv;
	private RelativeLayout mOrdinaryLevelRl;
	private RelativeLayout mActiveLevelRl;
	private RelativeLayout mCrazyLevelRl;
	private ImageView mOrdinaryLevelIv;
	private ImageView mActiveLevelIv;
	private ImageView mCrazyLevelIv;
	private TextView mOrdinaryLevelTv;
	private TextView mActiveLevelTv;
	private TextView mCrazyLevelTv;
	private EditText mGoalStepEt;
	private Button mSureBtn;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	/**
	 * Last parsed step count; it is written to preferences only after it passes the 1000 to 100000
	 * check.
	 */
	private int goalStep;
	/**
	 * Preset level chosen by a tap or loaded in readInit; it is saved alongside goalStep but is
	 * not itself checked.
	 */
	private int goalType;
	/**
	 * Obtained on the first touch event of a gesture and recycled on ACTION_UP, so each gesture
	 * measures velocity from fresh samples.
	 */
	private VelocityTracker tracker;
	private float distanceX;
	/**
	 * Raw screen X of ACTION_DOWN and of the latest ACTION_MOVE; both go back to 0 on ACTION_UP.
	 */
	private float xDown;
	private float xMove;
	/**
	 * Absolute horizontal speed, in pixels per second, taken from the latest ACTION_MOVE.
	 */
	private float xVeloccity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_goal_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
		mSaveIconIv = (ImageView) findViewById(R.id.save_icon_iv);
		mOrdinaryLevelRl = (RelativeLayout) findViewById(R.id.ordinary_level_iv_rl);
		mActiveLevelRl = (RelativeLayout) findViewById(R.id.active_level_iv_rl);
		mCrazyLevelRl = (RelativeLayout) findViewById(R.id.crazy_level_iv_rl);
		mOrdinaryLevelTv = (TextView) findViewById(R.id.ordinary_level_tv);
		mActiveLevelTv = (TextView) findViewById(R.id.active_level_tv);
		mCrazyLevelTv = (TextView) findViewById(R.id.crazy_level_tv);
		mOrdinaryLevelIv = (ImageView) findViewById(R.id.ordinary_level_iv);
		mActiveLevelIv = (ImageView) findViewById(R.id.active_level_iv);
		mCrazyLevelIv = (ImageView) findViewById(R.id.crazy_level_iv);
		mGoalStepEt = (EditText) findViewById(R.id.goal_step_et);
		mSureBtn = (Button) findViewById(R.id.sure_btn);
		mBackIconIv.setOnClickListener(this);
		mSaveIconIv.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
		mOrdinaryLevelRl.setOnClickListener(this);
		mActiveLevelRl.setOnClickListener(this);
		mCrazyLevelRl.setOnClickListener(this);
		// Runs after every view is bound because it writes to the level icons, texts and step
		// field.
		readInit();
	}
	
	private void saveInfo(){
		try{
			// Empty or non-numeric text throws NumberFormatException, so the user gets the error
			// toast and nothing is saved or sent.
			goalStep = Integer.parseInt(mGoalStepEt.getText().toString());
		}catch(Exception e){
			e.printStackTrace();
			Utils.showToast(ExerciseGoalActivity.this, getResources().getString(R.string.error_toast));
			return;
		}
		// Bounds are inclusive: 1000 and 100000 pass, while 999 or 100001 show the invalid-goal
		// toast and keep the screen open.
		if (goalStep < 1000 || goalStep > 100000) {
			Utils.showToast(
					ExerciseGoalActivity.this,
					getResources().getString(
							R.string.activity_exercise_goal_setting_invalid));
			return;
		}
		try {
			// The body nests the goal under profile.sport_target and puts the stored user token at
			// the top level; a goal of 8000 becomes profile {sport_target: 8000}.
			JSONObject obj = new JSONObject();
			JSONObject detailObj = new JSONObject();
			detailObj.put("sport_target", goalStep);
			obj.put("profile", detailObj);
			obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
			ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
			// execute returns at once; the upload runs in the background and its result is
			// reported later through onPostExecute.
			mChangeProfileTask.execute(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Preferences are written without waiting for the server reply, so the local goal changes
		// even if the upload later fails.
		mSharePreferencesEditHelper.setGoalStep(goalStep);
		mSharePreferencesEditHelper.setGoalType(goalType);
		Utils.showToast(ExerciseGoalActivity.this, "保存成功");
		// finish does not cancel the task, so onPostExecute can still show a toast after the
		// screen closes.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;
		case R.id.save_icon_iv:
			saveInfo();
			break;
		// Uses the same parse and range checks as saveInfo, but the goal is only stored locally:
		// nothing is sent to the server and no success toast appears.
		case R.id.sure_btn:
			try {
				goalStep = Integer.parseInt(mGoalStepEt.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showToast(ExerciseGoalActivity.this, getResources().getString(R.string.error_toast));
				return;
			}
			if (goalStep < 1000 || goalStep > 100000) {
				Utils.showToast(
						ExerciseGoalActivity.this,
						getResources()
								.getString(
										R.string.activity_exercise_goal_setting_invalid));
				return;
			}
			mSharePreferencesEditHelper.setGoalStep(goalStep);
			mSharePreferencesEditHelper.setGoalType(goalType);
			finish();
			break;
		// Each level row marks itself pressed with white text and resets the other two to
		// unpressed and gray. It then overwrites the step field with that level's preset, which
		// the user may still edit before saving.
		case R.id.ordinary_level_iv_rl:
			goalType = Constants.GOAL_TYPE_ORDINARY;
			mOrdinaryLevelIv
					.setImageResource(R.drawable.ordinary_level_icon_press);
			mActiveLevelIv
					.setImageResource(R.drawable.active_level_icon_unpress);
			mCrazyLevelIv.setImageResource(R.drawable.crazy_level_icon_unpress);
			mOrdinaryLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mActiveLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mCrazyLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_ORDINARY));
			break;
		case R.id.active_level_iv_rl:
			goalType = Constants.GOAL_TYPE_ACTIVE;
			mOrdinaryLevelIv
					.setImageResource(R.drawable.ordinary_level_icon_unpress);
			mActiveLevelIv
					.setImageResource(R.drawable.active_level_icon_press);
			mCrazyLevelIv.setImageResource(R.drawable.crazy_level_icon_unpress);
			mOrdinaryLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mActiveLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mCrazyLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_ACTIVE));
			break;
		case R.id.crazy_level_iv_rl:
			goalType = Constants.GOAL_TYPE_CRAZY;
			mOrdinaryLevelIv
					.setImageResource(R.drawable.ordinary_level_icon_unpress);
			mActiveLevelIv
					.setImageResource(R.drawable.active_level_icon_unpress);
			mCrazyLevelIv.setImageResource(R.drawable.crazy_level_icon_press);
			mOrdinaryLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mActiveLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_defaultgray));
			mCrazyLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_CRAZY));
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights only the stored level's row and leaves the other rows untouched; a stored type
	 * matching no case highlights nothing.
	 */
	public void readInit() {
		goalType = mSharePreferencesEditHelper.getGoalType();
		switch (goalType) {
		case Constants.GOAL_TYPE_ORDINARY:
			mOrdinaryLevelIv
					.setImageResource(R.drawable.ordinary_level_icon_press);
			mOrdinaryLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_ORDINARY));
			break;
		case Constants.GOAL_TYPE_ACTIVE:
			mActiveLevelIv.setImageResource(R.drawable.active_level_icon_press);
			mActiveLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_ACTIVE));
			break;
		case Constants.GOAL_TYPE_CRAZY:
			mCrazyLevelIv.setImageResource(R.drawable.crazy_level_icon_press);
			mCrazyLevelTv.setTextColor(getResources().getColor(
					R.color.activity_personal_data_tv_chosenwhite));
			mGoalStepEt.setText(String.valueOf(Constants.EXERCISE_GOAL_STEP_CRAZY));
			break;
		default:
			break;
		}
		// The stored step count is written last, so it replaces any preset text the switch above
		// put in the field; a stored goal of 9000 shows 9000 whatever the level.
		int goalStep = mSharePreferencesEditHelper.getGoalStep();
		mGoalStepEt.setText(String.valueOf(goalStep));
	}

	// A fast rightward swipe closes the screen
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained lazily because the previous one is recycled and nulled at the
		// end of each gesture.
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		// A unit of 1000 gives velocity in pixels per second.
		tracker.computeCurrentVelocity(1000);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the speed of the latest move is kept, so a swipe that slows just before lifting
			// may not count.
			xVeloccity = Math.abs(tracker.getXVelocity());
			xMove = event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			// Positive distance means the finger moved right; down at 100 with a last move at 40
			// gives -60, so a leftward swipe does not close the screen. A tap with no ACTION_MOVE
			// leaves xMove at 0, making the distance -xDown.
			distanceX = xMove - xDown;
			if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
					&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				onBackPressed();
			}
			// Resetting the values and recycling the tracker keep one gesture's data from leaking
			// into the next.
			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;
			tracker.recycle();
			tracker = null;
			break;
		default:
			break;
		}
		// The event still goes to the base class whether or not the swipe closed the screen.
		return super.onTouchEvent(event);
	}

	/**
	 * Uploads the profile JSON off the main thread and reports the outcome with toasts on the main
	 * thread.
	 */
	private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.CHANGE_PROFILE;
				// A null argument skips the request and yields null, which onPostExecute treats
				// like a network failure; an exception thrown here does the same.
				if (params[0] != null) {
					HttpClient mHttpClient = new HttpClient();
					object = mHttpClient.uploadJsonObject(url, params[0]);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Utils.showToast(ExerciseGoalActivity.this, "数据请求处理失败,请检查网络并重试");
				return;
			}
			try {
				// A missing status or reason_code key throws and is caught without a toast. Only a
				// failed status with code 4001 or 4002 produces a message, and success stays
				// silent.
				String status = (String) result.getString("status");
				if (!status.equals("success")) {
					if(status.equals("failed")){
						int reasonCode = result.getInt("reason_code");
						switch (reasonCode) {
						case 4001:
							Utils.showToast(ExerciseGoalActivity.this, "用户token缺失");
							break;
						case 4002:
							Utils.showToast(ExerciseGoalActivity.this, "用户不存在");
							break;
						default:
							break;
						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
