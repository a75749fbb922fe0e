/*
 * Lets the user pick a daily notice time on a 24-hour TimePicker, seeded from the stored hour and
 * minute, or 8:30 when none are stored. The time-changed listener keeps mNoticeHour and
 * mNoticeMinute in step with the picker. Confirming saves those fields, cancels the notification
 * scheduled for Constants.ACTION_NOTICE and schedules a new one at the picker's current time.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NoticeUtils;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

public class NoticeActivity extends Activity implements View.OnClickListener ,TimePicker.OnTimeChangedListener{

	
	private TimePicker mNoticeTimePicker;
	/**
	 * Mirrors the picker; until the user moves it, these hold the stored values, which are -1 when
	 * nothing is stored, even though the picker then shows 8:30.
	 */
	private int mNoticeHour;
	private int mNoticeMinute;
	
	private Button mSureButton;
	private Button mCancelButton;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_notice_set_layout);
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		initComponent();
		// 24-hour mode is set before initData, so the seeded hour is shown in the 0–23 range.
		mNoticeTimePicker.setIs24HourView(true);
		
		initData();
		
		// The listener is attached after initData, so seeding the picker does not call
		// onTimeChanged.
		mNoticeTimePicker.setOnTimeChangedListener(this);
		
		mSureButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sure_iv:
			mSharePreferencesEditHelper.setNoticeHour(mNoticeHour);
			mSharePreferencesEditHelper.setNoticeMinute(mNoticeMinute);
			// The notice already scheduled for this action is cancelled before the new time is
			// registered.
			NoticeUtils.cancleNotification(Constants.ACTION_NOTICE);
			
			// The schedule reads the picker directly, while the saved preferences take the
			// mirrored fields.
			NoticeUtils.openNotification(mNoticeTimePicker.getCurrentHour(), mNoticeTimePicker.getCurrentMinute(),Constants.ACTION_NOTICE);
			finish();
			break;
		
		case R.id.cancel_iv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
		mNoticeHour = hourOfDay;
		mNoticeMinute = minute;
	}

	private void initData() {
		mNoticeHour = mSharePreferencesEditHelper.getNoticeHour();
		// A stored value of -1 means no time was saved; the picker then shows hour 8 and, below,
		// minute 30.
		if(mNoticeHour == -1) mNoticeTimePicker.setCurrentHour(8);
		else mNoticeTimePicker.setCurrentHour(mNoticeHour);
		
		mNoticeMinute = mSharePreferencesEditHelper.getNoticeMinute();
		if(mNoticeMinute == -1) mNoticeTimePicker.setCurrentMinute(30);
		else mNoticeTimePicker.setCurrentMinute(mNoticeMinute);
	}

	private void initComponent() {
		mNoticeTimePicker = (TimePicker) findViewById(R.id.notice_time_picker);
		mSureButton = (Button) findViewById(R.id.sure_iv);
		mCancelButton = (Button) findViewById(R.id.cancel_iv);
	}
}
