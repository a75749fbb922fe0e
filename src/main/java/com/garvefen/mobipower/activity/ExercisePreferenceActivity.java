/*
 * Edits three exercise preferences: a frequency picked in a separate dialog activity, the most
 * frequent sport chosen from three rows, and an aerobic or anaerobic type set with a switch.
 * readInit loads the stored values into the fields and views. The click and switch handlers then
 * change only the fields and highlights, and saveInfo writes all three back to preferences when
 * the save icon is tapped. The frequency returns through onActivityResult from the dialog that
 * opens when its text is tapped. Leaving by the back icon or a fast rightward swipe writes
 * nothing.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.SwitchButton;

public class ExercisePreferenceActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView mExerciseFrequencyTv;
	private RelativeLayout mWalkOftenRl;
	private RelativeLayout mRunOftenRl;
	private RelativeLayout mBadmintonOftenRl;
	private TextView mWalkTv;
	private TextView mRunTv;
	private TextView mAerobicPromptTv;
	private TextView mAnaerobicPromptTv;
	private TextView mBadmintonTv;
	private ImageView mWalkIv;
	private ImageView mRunIv;
	private ImageView mBadmintonIv;
	private ImageView mBackIconIv;
	private ImageView mSaveIconIv;
	private SwitchButton mSwitchButton;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	/**
	 * Shown in mExerciseFrequencyTv; it is replaced only by a RESULT_OK reply from the frequency
	 * dialog.
	 */
	private int frequency;
	/**
	 * Loaded from preferences, then set by the switch listener; saveInfo saves it as is.
	 */
	private int exerciseType;
	/**
	 * Set by the three sport rows; a stored value that matches none of them is saved back
	 * unchanged.
	 */
	private int exerciseOften;
	/**
	 * Tracker and coordinates for the swipe-back gesture; all are cleared when the finger lifts.
	 */
	private VelocityTracker tracker;
	private float distanceX;
	private float xDown;
	private float xMove;
	private float xVeloccity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_preference_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mExerciseFrequencyTv = (TextView) findViewById(R.id.exercise_frequency_tv);
		mWalkOftenRl = (RelativeLayout) findViewById(R.id.walk_often_rl);
		mRunOftenRl = (RelativeLayout) findViewById(R.id.run_often_rl);
		mBadmintonOftenRl = (RelativeLayout) findViewById(R.id.badminton_often_rl);
		mWalkTv = (TextView) findViewById(R.id.walk_tv);
		mRunTv = (TextView) findViewById(R.id.run_tv);
		mAerobicPromptTv = (TextView) findViewById(R.id.aerobic_prompt);
		mAnaerobicPromptTv = (TextView) findViewById(R.id.anaerobic_prompt);
		mBadmintonTv = (TextView) findViewById(R.id.badminton_tv);
		mWalkIv = (ImageView) findViewById(R.id.walk_iv);
		mRunIv = (ImageView) findViewById(R.id.run_iv);
		mBadmintonIv = (ImageView) findViewById(R.id.badminton_iv);
		mBackIconIv  = (ImageView) findViewById(R.id.back_icon_iv);
		mSaveIconIv  = (ImageView) findViewById(R.id.save_icon_iv);
		mSwitchButton=(SwitchButton) findViewById(R.id.switch_button);
		mBackIconIv.setOnClickListener(this);
		mSaveIconIv.setOnClickListener(this);
		mExerciseFrequencyTv.setOnClickListener(this);
		mWalkOftenRl.setOnClickListener(this);
		mRunOftenRl.setOnClickListener(this);
		mBadmintonOftenRl.setOnClickListener(this);
		// Keeps the two prompt colours and exerciseType in step: checked highlights anaerobic,
		// unchecked highlights aerobic.
		mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked){
            		mAnaerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
            		mAerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
            		exerciseType = Constants.EXERCISE_TYPE_ANAEROBIC;
            	}else{
            		mAnaerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
            		mAerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
            		exerciseType = Constants.EXERCISE_TYPE_AEROBIC;
            	}
            }
        });
		// readInit colours the prompts itself as well as setting the switch, so the display is
		// right without relying on this listener firing.
		readInit();
	}
	
	
	/**
	 * Only the stored choices are highlighted; the other rows, and any stored value that matches
	 * no case, are left untouched.
	 */
	public void readInit() {
		frequency = mSharePreferencesEditHelper.getExerciseFrequency();
		exerciseOften = mSharePreferencesEditHelper.getExerciseOften();
		exerciseType = mSharePreferencesEditHelper.getExerciseType();
		// String.valueOf is needed because setText with a bare int would be read as a resource id.
		mExerciseFrequencyTv.setText(String.valueOf(frequency));
		switch (exerciseOften) {
		case Constants.EXERCISE_OFTEN_WALK:
			mWalkIv.setImageResource(R.drawable.walk_icon_press);
			mWalkTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
			break;
		case Constants.EXERCISE_OFTEN_RUN:
			mRunIv.setImageResource(R.drawable.run_icon_press);
			mRunTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
			break;
		case Constants.EXERCISE_OFTEN_BADMINTON:
			mBadmintonIv.setImageResource(R.drawable.badminton_icon_press);
			mBadmintonTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
			break;
		default:
			break;
		}
		switch (exerciseType) {
		case Constants.EXERCISE_TYPE_ANAEROBIC:
			mSwitchButton.setChecked(true);
			mAnaerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
    		mAerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
			break;
		case Constants.EXERCISE_TYPE_AEROBIC:
			mSwitchButton.setChecked(false);
			mAnaerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
    		mAerobicPromptTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does no validation and makes no server call: the three current fields go straight to
	 * preferences, including values unchanged since readInit.
	 */
	private void saveInfo(){
		mSharePreferencesEditHelper.setExerciseType(exerciseType);
		mSharePreferencesEditHelper.setExerciseFrequency(frequency);
		mSharePreferencesEditHelper.setExerciseOften(exerciseOften);
		Utils.showToast(ExercisePreferenceActivity.this, "保存成功");
		finish();
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_icon_iv:
				// Leaves through onBackPressed without saving, so changes made on this screen are
				// dropped.
				onBackPressed();
				break;
			case R.id.save_icon_iv:
				saveInfo();
				break;
			case R.id.exercise_frequency_tv:
				Intent intent = new Intent(ExercisePreferenceActivity.this, ExerciseFrequencyDialogActivity.class);
				// The request code routes the chosen number back through onActivityResult.
				startActivityForResult(intent, Constants.REQUEST_EXERCISE_FREQUENCY);
				break;
			// Each sport row selects itself and resets the other two to gray text and unpressed
			// icons.
			case R.id.walk_often_rl:
				exerciseOften = Constants.EXERCISE_OFTEN_WALK;
				mWalkTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
				mRunTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mBadmintonTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mWalkIv.setImageResource(R.drawable.walk_icon_press);
				mRunIv.setImageResource(R.drawable.run_icon_unpress);
				mBadmintonIv.setImageResource(R.drawable.badminton_icon_unpress);
				break;
			case R.id.run_often_rl:
				exerciseOften = Constants.EXERCISE_OFTEN_RUN;
				mWalkTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mRunTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
				mBadmintonTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mWalkIv.setImageResource(R.drawable.walk_icon_unpress);
				mRunIv.setImageResource(R.drawable.run_icon_press);
				mBadmintonIv.setImageResource(R.drawable.badminton_icon_unpress);
				break;
			case R.id.badminton_often_rl:
				exerciseOften = Constants.EXERCISE_OFTEN_BADMINTON;
				mWalkTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mRunTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_defaultgray));
				mBadmintonTv.setTextColor(getResources().getColor(R.color.activity_personal_data_tv_chosenwhite));
				mWalkIv.setImageResource(R.drawable.walk_icon_unpress);
				mRunIv.setImageResource(R.drawable.run_icon_unpress);
				mBadmintonIv.setImageResource(R.drawable.badminton_icon_press);
				break;
			default:
				break;
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_EXERCISE_FREQUENCY:
			// A cancelled dialog keeps the previous frequency, and a reply without the frequency
			// extra yields 2.
			if(resultCode == RESULT_OK){
				int frequency_get = data.getIntExtra(Constants.EXTRA_FREQUENCY_NUMBER_KEY, 2);
				frequency = frequency_get;
				// The new value is only displayed here; it reaches preferences when the save icon
				// is tapped.
				mExerciseFrequencyTv.setText(""+frequency);
			}
			break;
		default:
			break;
		}
		
		
	}
	
	// A fast rightward swipe closes the screen
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tracker is obtained lazily for each gesture because ACTION_UP recycles and clears it.
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		// Velocity is computed in pixels per second from the samples gathered so far.
		tracker.computeCurrentVelocity(1000);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the speed of the last move event counts toward the swipe test.
			xVeloccity = Math.abs(tracker.getXVelocity());
			xMove = event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			// Positive distance means a rightward move: down at 50 with a last move at 350 gives
			// 300. The screen closes only if that exceeds the distance threshold and the speed
			// exceeds the velocity threshold.
			distanceX = xMove - xDown;
			if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
					&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				onBackPressed();
			}
			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;
			// Clearing and recycling here keep one gesture's samples and coordinates from
			// affecting the next.
			tracker.recycle();
			tracker = null;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	
}
