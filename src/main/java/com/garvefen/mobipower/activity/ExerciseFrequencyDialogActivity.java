/*
 * Lets the user pick a training frequency from 1 to 100, starting at 2, and returns it to the
 * caller. Sure puts the value under Constants.EXTRA_FREQUENCY_NUMBER_KEY with RESULT_OK; cancel
 * finishes without setting a result. A quick rightward swipe also closes the dialog.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Constants;

/**
 * 训练频率选择界面
 * 
 */
public class ExerciseFrequencyDialogActivity extends Activity implements
		View.OnClickListener {
	private Button mCancelBtn;
	private Button mSureBtn;
	private NumberPicker mNumberPicker;
	private VelocityTracker tracker;
	private float xDown, distanceX, xMove, xVeloccity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_exercise_frequency_layout);
		MobiApplication.setMIUI6(this);
		mNumberPicker = (NumberPicker) this.findViewById(R.id.number_picker);
		mNumberPicker.getChildAt(0).setFocusable(false);
		mSureBtn = (Button) this.findViewById(R.id.sure_btn);
		mCancelBtn = (Button) this.findViewById(R.id.cancel_btn);
		mSureBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		// The range is set before the value so that 2 falls inside 1..100.
		mNumberPicker.setMaxValue(100);
		mNumberPicker.setMinValue(1);
		mNumberPicker.setValue(2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure_btn:
			Intent data = new Intent();
			data.putExtra(Constants.EXTRA_FREQUENCY_NUMBER_KEY, mNumberPicker.getValue());
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A tracker is obtained on the first event of a gesture and recycled on ACTION_UP, so each
	 * gesture measures its own velocity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (tracker == null){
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
			xVeloccity = Math.abs(tracker.getXVelocity());
			xMove = event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			// Only a rightward drag gives a positive distance: down at 100 and last move at 400
			// gives 300, which must exceed the distance threshold while the last move speed
			// exceeds the velocity threshold; with no move event xMove is 0 and the distance is
			// negative.
			distanceX = xMove - xDown;
			if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD && xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				this.finish();
			}
			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;
			tracker.recycle();
			tracker = null;
			break;
		}
		return super.onTouchEvent(event);
	}
}
