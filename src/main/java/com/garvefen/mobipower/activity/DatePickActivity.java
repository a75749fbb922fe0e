/*
 * Lets the user pick a calendar day and hands it back as a yyyy-MM-dd string and a local-midnight
 * millisecond value. The caller passes a title and the summary time limits as extras. Confirming
 * checks the date against now and the lower limit, and only a valid date sets RESULT_OK and
 * closes. Leaving by a right swipe finishes without a result, which the caller sees as null data.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickActivity extends Activity implements View.OnClickListener{

	private DatePicker mDatePicker;
	private Button mSureBtn;
	private int year;
	private int month;
	private int day;
	private TextView mTitleTv;
	
	// [start] 用于左右滑动返回
	private VelocityTracker tracker;
	private float xDown;
	private float xMove;
	private float xVeloccity;
	private float distanceX;
	// [end] 用于左右滑动返回
	
	private long firstSummaryDataTime; // summary 数据集合中的第一条记录的时间戳
	private long finalSummaryDataTime; // 最后一条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datepick_layout);
		MobiApplication.setMIUI6(DatePickActivity.this);
		
		Calendar.getInstance();
		
		mDatePicker = (DatePicker)findViewById(R.id.datePicker);
		mSureBtn = (Button)findViewById(R.id.sure_btn);
		mTitleTv = (TextView)findViewById(R.id.title_tv);
		mSureBtn.setOnClickListener(this);
		
		// getExtras() must be non-null: the caller has to pass the title and both limits.
		mTitleTv.setText(getIntent().getExtras().getString("title"));
		firstSummaryDataTime = getIntent().getExtras().getLong("firstSummaryDataTime");
		finalSummaryDataTime = getIntent().getExtras().getLong("finalSummaryDataTime");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sure_btn:
				
				StringBuffer sb=new StringBuffer();
                // DatePicker months count from 0, hence the +1; year 2024, month 2, day 5 gives
                // 2024-03-05.
                sb.append(String.format("%d-%02d-%02d",
                        mDatePicker.getYear(),
                        mDatePicker.getMonth() + 1,
                        mDatePicker.getDayOfMonth()));
				long chosenDate = getDateByString(sb.toString());
				
				// chosenDate is midnight, so today passes the future check at any time of day.
				if (chosenDate > (new Date()).getTime()){
					Utils.showToast(DatePickActivity.this, "不能选择将来呦~");
				}else if (chosenDate < firstSummaryDataTime ){
					Utils.showToast(DatePickActivity.this, "前边没有记录啦~");
				}else{
					// Both forms go back; for month picks the caller reads only the first seven
					// characters of the string.
					Intent data = new Intent();
					data.putExtra("date_str", sb.toString());
					data.putExtra("date_long", chosenDate);
					setResult(RESULT_OK, data);
					finish();
				}
				break;

			default:
				break;
		}
	}
	
	
	/**
	 * A failed parse is logged and returns the current time instead of throwing.
	 */
	public static long getDateByString(String dateStr){
		Date date = new Date();
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.parse(dateStr);
		}catch(Exception e){
			// 格式不对
			System.out.println("String to Date error" + e.getMessage());
		}
		return date.getTime();
	}

	public long getFirstSummaryDataTime() {
		return firstSummaryDataTime;
	}

	public void setFirstSummaryDataTime(long firstSummaryDataTime) {
		this.firstSummaryDataTime = firstSummaryDataTime;
	}

	public long getFinalSummaryDataTime() {
		return finalSummaryDataTime;
	}

	public void setFinalSummaryDataTime(long finalSummaryDataTime) {
		this.finalSummaryDataTime = finalSummaryDataTime;
	}


	
	// [start] 左右滑动返回
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Same swipe-to-close handling as the statistics screen: one tracker per gesture,
				// recycled on ACTION_UP, with velocity in pixels per second.
				if (tracker == null ){
					tracker = VelocityTracker.obtain();
				}
				tracker.addMovement(event);
				tracker.computeCurrentVelocity(1000);
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						xDown = event.getRawX();// 屏幕坐标
						break;
					}
					
					case MotionEvent.ACTION_UP:{
						distanceX = xMove - xDown;
						if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
								&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD){
							// 手势向右滑动时关闭当前页面
							finish();
						}
						
						xDown = 0;
						xMove = 0;
						xVeloccity = 0;
						distanceX = 0;
						tracker.recycle();
						tracker = null;
						break;
					}
					
					case MotionEvent.ACTION_MOVE:{
						xVeloccity = Math.abs(tracker.getXVelocity());
						xMove = event.getRawX();
						break;
					}
					
					default:{
						break;
					}
				}
				
				return super.onTouchEvent(event);
			}
		// [end] 左右滑动返回
}
