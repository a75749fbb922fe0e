/*
 * Shows daily step totals from StayPointDatabaseManager as an animated bar graph, over either a
 * seven-day range or one calendar month. Both ranges are kept as local-midnight millisecond
 * values. The arrows shift them through addWeek/substractWeek or addMonth/substractMonth. The date
 * panels open DatePickActivity, whose answers arrive in onActivityResult. Every path ends in
 * showGraphBar, whose query reads isWeekShowFlag, so the flag must be set before the call;
 * initLimitInfo supplies the earliest allowed time used by the left arrows and passed to the
 * picker.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.graph.Bar;
import com.garvefen.mobipower.graph.BarGraph;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataStatisticsActivity extends BaseActivity implements View.OnClickListener{

	private TextView mWeekPromptTv;
	private TextView mMonthPromptTv;
	
	private TextView mFromDateTv;	// 开始日期
	private TextView mToDateTv;		// 结束日期
	private TextView mMonthTv;
	private ImageView mBackIconIv;	// 返回按钮
	private ImageView mLeftArrowIv;
	private ImageView mRightArrowIv;
	private BarGraph mGraphBar;

	private RelativeLayout mDayDateRl;
	private RelativeLayout mMonthDateRl;

	// [start] 用于左右滑动返回
	private VelocityTracker tracker;
	private float xDown;
	private float xMove;
	private float xVeloccity;
	private float distanceX;
	// [end] 用于左右滑动返回

	
	private long fromDate = 0, toDate = 0, fromDateOfOneMonth = 0, toDateOfOneMonth = 0;  
	private String fromDateStr = "", toDateStr = "", monthDateStr = "";

	/**
	 * false sends the next tap on the day panel to the start-date pick, true to the end-date pick;
	 * onActivityResult toggles it after each returned date.
	 */
	private boolean mChosenFlag = false; // 用以区分选择开始日期还是结束日期

	private List<LocationPedoBean> mDataList = new ArrayList<LocationPedoBean>(); // 用以存储从数据库取出的数据集合
	private StayPointDatabaseManager manager = null;
	private ArrayList<Bar> mBarList = new ArrayList<Bar>(); // 用以显示图标的数据集合

	/**
	 * Both limits stay 0 when the summary table has no rows, so the fromDate check in
	 * substractWeek then never clamps.
	 */
	private long firstSummaryDataTime; // summary 数据集合中第一条记录的时间戳减去一天
	private long finalSummaryDataTime; // 最后一条记录的时间戳
	private boolean isWeekShowFlag = true; // true 是周显示，fasle 是月显示
	
	/**
	 * One day, 86,400,000 ms, used for every day step in the week and month ranges.
	 */
	private long dayTimeMillisecond = 1000 * 60 * 60 * 24;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_statistic_layout);
		MobiApplication.setMIUI6(DataStatisticsActivity.this);
		manager = StayPointDatabaseManager.getInstance(DataStatisticsActivity.this);
		
		mWeekPromptTv = (TextView)findViewById(R.id.week_prompt_tv);
		mMonthPromptTv = (TextView)findViewById(R.id.month_prompt_tv);
		
		mFromDateTv = (TextView)findViewById(R.id.from_date_tv);
		mToDateTv = (TextView)findViewById(R.id.to_date_tv);
		mMonthTv = (TextView)findViewById(R.id.month_tv);
		mBackIconIv = (ImageView)findViewById(R.id.back_icon_iv);
		mLeftArrowIv = (ImageView)findViewById(R.id.left_arrow_iv);
		mRightArrowIv = (ImageView)findViewById(R.id.right_arrow_iv);
		mDayDateRl = (RelativeLayout)findViewById(R.id.day_date_rl);
		mMonthDateRl = (RelativeLayout)findViewById(R.id.month_date_rl);
		mGraphBar = (BarGraph)findViewById(R.id.graph_bar);
		
		mWeekPromptTv.setOnClickListener(this);
		mMonthPromptTv.setOnClickListener(this);
		mBackIconIv.setOnClickListener(this);
		mLeftArrowIv.setOnClickListener(this);
		mRightArrowIv.setOnClickListener(this);
		mDayDateRl.setOnClickListener(this);
		mMonthDateRl.setOnClickListener(this);
		
		// 初始化一周的日历
		fromDate = getInitialFromDate();
		// These calls also fill fromDateStr, toDateStr and monthDateStr as side effects, which is
		// why the labels are set only afterwards.
		toDate = getInitialToDate();
		initialDateOfOneMonth();
		mFromDateTv.setText(fromDateStr);
		mToDateTv.setText(toDateStr);
		mMonthTv.setText(monthDateStr);
		
		// isWeekShowFlag starts true, so the week range is drawn first.
		if (isWeekShowFlag){
			showGraphBar(fromDate, toDate);
		}else {
			showGraphBar(fromDateOfOneMonth, toDateOfOneMonth);
		}
		
		// 给每条柱子一个点击事件
		mGraphBar.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {

			@Override
			public void onClick(int index) {
				// The index comes from the graph; the toast shows that bar's target value, which
				// showGraphBar set from the day's step count.
				Bar bar = mGraphBar.getBars().get(index);
				String promptStr = " 共计 " + bar.getTargetValue() + "步";
				
				Utils.showToast(DataStatisticsActivity.this, promptStr);
			}
			
		});
		
		// Runs after the first query, so the two limits are still 0 while onCreate draws the
		// graph; they only matter to later arrow and picker actions.
		initLimitInfo();
	}
	
	
	// 初始化数据库中记录的开始和结束时间
	public void initLimitInfo(){
		// Treats the list as ordered oldest first. The first row gives the lower limit one day
		// early, so the strict less-than checks in substractWeek and DatePickActivity still let
		// that row's own day through.
		List<LocationPedoBean> list = manager.getSummaryList();
		if (list != null && list.size() > 0){
			LocationPedoBean firstBean = list.get(0);
			LocationPedoBean finalBean = list.get(list.size() - 1);
			firstSummaryDataTime = firstBean.getTime() - dayTimeMillisecond;
			finalSummaryDataTime = finalBean.getTime();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		Bundle bundle = null;

		switch (v.getId()) {
			case R.id.back_icon_iv:
				finish();
				break;
			case R.id.week_prompt_tv:
				mWeekPromptTv.setBackgroundResource(R.drawable.week_controller_press);
				mMonthPromptTv.setBackgroundResource(R.drawable.month_controller_unpress);
				mDayDateRl.setVisibility(View.VISIBLE);
				mMonthDateRl.setVisibility(View.GONE);
				isWeekShowFlag = true;
				
				showGraphBar(fromDate, toDate);
				break;
			case R.id.month_prompt_tv:
				mWeekPromptTv.setBackgroundResource(R.drawable.week_controller_unpress);
				mMonthPromptTv.setBackgroundResource(R.drawable.month_controller_press);
				mDayDateRl.setVisibility(View.GONE);
				mMonthDateRl.setVisibility(View.VISIBLE);
				isWeekShowFlag = false;
				
				showGraphBar(fromDateOfOneMonth, toDateOfOneMonth);
				break;
			// The flag only flips when a date comes back. A cancelled pick therefore leaves the
			// next tap on the same endpoint, start or end.
			case R.id.day_date_rl:
				intent = new Intent(this, DatePickActivity.class);
				bundle = new Bundle();
				
				int requestCode = 0;
				if (!mChosenFlag){
					bundle.putString("title", "开始日期");
					requestCode = Constants.REQUEST_STATISTIC_FROM_DATE;
				}else {
					bundle.putString("title", "结束日期");
					requestCode = Constants.REQUEST_STATISTIC_TO_DATE;
				}
				// Both limits go to the picker, which rejects dates after now or before
				// firstSummaryDataTime.
				bundle.putLong("firstSummaryDataTime", firstSummaryDataTime);
				bundle.putLong("finalSummaryDataTime", finalSummaryDataTime);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, requestCode);
				break;
			case R.id.month_date_rl:
				intent = new Intent(this, DatePickActivity.class);
				bundle = new Bundle();
				bundle.putString("title", "选择月份");
				bundle.putLong("firstSummaryDataTime", firstSummaryDataTime);
				bundle.putLong("finalSummaryDataTime", finalSummaryDataTime);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, Constants.REQUEST_STATISTIC_MONTH_DATE);
				break;
			case R.id.left_arrow_iv:
				// Week and month ranges are stored separately, so the arrows move only the range
				// on show and switching tabs restores the other untouched.
				if (isWeekShowFlag){
					substractWeek();
				}else {
					substractMonth();
				}
				break;
			case R.id.right_arrow_iv:
				if (isWeekShowFlag){
					addWeek();
				}else {
					addMonth();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case Constants.REQUEST_STATISTIC_FROM_DATE: // 开始日期
				// A picker left without confirming sets no result, so data is null and the range
				// stays as it was.
				if (data != null && data.getExtras() != null){
					fromDateStr = String.valueOf(data.getExtras().getString("date_str"));
					mFromDateTv.setText(fromDateStr);
					fromDate = data.getExtras().getLong("date_long");
					mChosenFlag = true;
					
					showGraphBar(fromDate, toDate);
				}
				break;
			case Constants.REQUEST_STATISTIC_TO_DATE: // 结束日期
				if (data != null && data.getExtras() != null){
					toDateStr = String.valueOf(data.getExtras().getString("date_str"));
					mToDateTv.setText(toDateStr);
					toDate = data.getExtras().getLong("date_long");
					mChosenFlag = false;
					
					showGraphBar(fromDate, toDate);
				}
				break;

			case Constants.REQUEST_STATISTIC_MONTH_DATE: //月份
				if (data != null && data.getExtras() != null){
					monthDateStr = String.valueOf(data.getExtras().getString("date_str"));
					// date_str is yyyy-MM-dd, e.g. 2024-03-15; the label keeps 2024-03, and
					// getMonthDateByString ignores the trailing -15 and yields 1 March at
					// midnight.
					mMonthTv.setText(monthDateStr.substring(0, 7)); // 仅取字符串中的年份和月份
					String yearStr = monthDateStr.substring(0, 4);
					String monthStr = monthDateStr.substring(5, 7);
					int days = Utils.getDaysOfMonth(Integer.parseInt(yearStr), Integer.parseInt(monthStr)); 
					fromDateOfOneMonth = getMonthDateByString(monthDateStr);
					// End is midnight of the month's last day: March has 31 days, so start plus 30
					// days lands on 31 March.
					toDateOfOneMonth = fromDateOfOneMonth + (days - 1) * dayTimeMillisecond;

					showGraphBar(fromDateOfOneMonth , toDateOfOneMonth);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Rebuilds mBarList with one bar per returned row (step count, time) and restarts a 2.2 s
	 * animation; an empty or null result clears the graph and shows a no-records toast. The
	 * parameters shadow the fields, so the month range passes through without touching fromDate
	 * and toDate.
	 */
	public void showGraphBar(long fromDate, long toDate){

		mDataList = manager.getSummaryList(fromDate, toDate, isWeekShowFlag);
		
		if (mDataList != null && mDataList.size() == 0){
			Utils.showToast(DataStatisticsActivity.this, "没有查到记录亲~");
			mBarList.clear();
			mGraphBar.setBars(mBarList);
		}else if (mDataList != null && mDataList.size() > 0){
			if (mBarList != null && mBarList.size() > 0){
				mBarList.clear();
			}
			
			for (int i = 0; i < mDataList.size(); i++){
				mBarList.add(new Bar(mDataList.get(i).getStep(), mDataList.get(i).getTime()));
			}
			mGraphBar.setBars(mBarList);
		}else {
			Utils.showToast(DataStatisticsActivity.this, "没有查到记录亲~");
			mBarList.clear();
			mGraphBar.setBars(mBarList);
		}

		mGraphBar.setDuration(2200);
		mGraphBar.setInterpolator(new AccelerateDecelerateInterpolator());
		mGraphBar.animateToTargetValues();
	}
	
	
	public long getInitialFromDate(){
		// Six days back rather than seven, so together with today the range covers seven calendar
		// days. Formatting then parsing drops the time of day, leaving local midnight.
		Date date = new Date(System.currentTimeMillis() - dayTimeMillisecond * (7 - 1));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		fromDateStr = format.format(date);
		return getDateByString(fromDateStr);
	}
	
	public long getInitialToDate(){
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		toDateStr = format.format(date);
		return getDateByString(toDateStr);
	}
	
	public void initialDateOfOneMonth(){
		// For example 2024-02: February 2024 has 29 days, so the end is midnight of 29 February.
		Date date = new Date(System.currentTimeMillis());      
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");      
		monthDateStr = format.format(date); 
		String yearStr = monthDateStr.substring(0, 4);
		String monthStr = monthDateStr.substring(5, 7);
		int days = Utils.getDaysOfMonth(Integer.parseInt(yearStr), Integer.parseInt(monthStr)); 
		fromDateOfOneMonth = getMonthDateByString(monthDateStr);
		toDateOfOneMonth = fromDateOfOneMonth + (days - 1) * dayTimeMillisecond;
	}
	
	
	// 月份显示的时候，点击向右箭头，月份加1
	public void addMonth(){
		// Never moves past the current calendar month: in that case it rebuilds the same string
		// and shows a toast. Otherwise December rolls over to January of the next year, e.g.
		// 2023-12 to 2024-01; months below 10 get a leading zero so substring(5, 7) keeps working.
		String targetDateStr = "";
		
		String sourceYearStr = monthDateStr.substring(0, 4);
		String sourceMonthStr = monthDateStr.substring(5, 7);
		
		int sourceYearInt = Integer.parseInt(sourceYearStr);
		int sourceMonthInt = Integer.parseInt(sourceMonthStr);
		
		Calendar calendar = Calendar.getInstance();
		
		int nowYearInt = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1.
		int nowMonthInt = calendar.get(Calendar.MONTH) +1;
		
		if (sourceYearInt == nowYearInt && sourceMonthInt == nowMonthInt){
			targetDateStr += String.valueOf(nowYearInt) + "-"
					+ ( (nowMonthInt < 10) ? ("0"+nowMonthInt) : nowMonthInt);
			Utils.showToast(DataStatisticsActivity.this, "现在还没有将来的记录呦~");
		}else {
			if (sourceMonthInt == 12){
				sourceYearInt += 1;
				sourceMonthInt = 1;
				targetDateStr += String.valueOf(sourceYearInt) + "-"
						+ ( sourceMonthInt < 10 ? ("0"+sourceMonthInt) : sourceMonthInt);
			}else {
				sourceMonthInt += 1;
				targetDateStr += String.valueOf(sourceYearInt) + "-"
						+ ( sourceMonthInt < 10 ? ("0"+sourceMonthInt) : sourceMonthInt);
			}
		}
		// monthDateStr is now yyyy-MM, unlike the yyyy-MM-dd left by a picker result; only the
		// first seven characters are read, so both forms work.
		monthDateStr = targetDateStr;
		mMonthTv.setText(monthDateStr.substring(0, 7)); // 仅取字符串中的年份和月份
		String yearStr = monthDateStr.substring(0, 4);
		String monthStr = monthDateStr.substring(5, 7);
		int days = Utils.getDaysOfMonth(Integer.parseInt(yearStr), Integer.parseInt(monthStr)); 
		fromDateOfOneMonth = getMonthDateByString(monthDateStr);
		toDateOfOneMonth = fromDateOfOneMonth + (days - 1) * dayTimeMillisecond;

		showGraphBar(fromDateOfOneMonth , toDateOfOneMonth);
	}
	
	// 月份显示的时候，点击向左箭头，月份减1
	public void substractMonth(){
		// The lower limit is the month of firstSummaryDataTime: at that month it stays and shows a
		// toast, otherwise January rolls back to December of the prior year, e.g. 2024-01 to
		// 2023-12.
		String targetDateStr = "";
		
		String firstSummaryDateStr = getMonthDateByLong(firstSummaryDataTime);
		String firstSummaryYearStr = firstSummaryDateStr.substring(0, 4);
		String firstSummaryMonthStr = firstSummaryDateStr.substring(5, 7);
		
		int firstSummaryYearInt = Integer.parseInt(firstSummaryYearStr);
		int firstSummaryMonthInt = Integer.parseInt(firstSummaryMonthStr);
		
		String sourceYearStr = monthDateStr.substring(0, 4);
		String sourceMonthStr = monthDateStr.substring(5, 7);
		
		int sourceYearInt = Integer.parseInt(sourceYearStr);
		int sourceMonthInt = Integer.parseInt(sourceMonthStr);
		
		if (sourceYearInt == firstSummaryYearInt && sourceMonthInt == firstSummaryMonthInt){
			targetDateStr += String.valueOf(sourceYearInt) + "-"
					+ ( (sourceMonthInt < 10) ? ("0"+sourceMonthInt) : sourceMonthInt);
			Utils.showToast(DataStatisticsActivity.this, "前边没有记录啦~");
		}else {
			if (sourceMonthInt == 1){
				sourceYearInt -= 1;
				sourceMonthInt = 12;
				targetDateStr += String.valueOf(sourceYearInt) + "-"
						+ ( sourceMonthInt < 10 ? ("0"+sourceMonthInt) : sourceMonthInt);
			}else {
				sourceMonthInt -= 1;
				targetDateStr += String.valueOf(sourceYearInt) + "-"
						+ ( sourceMonthInt < 10 ? ("0"+sourceMonthInt) : sourceMonthInt);
			}
		}
		monthDateStr = targetDateStr;
		mMonthTv.setText(monthDateStr.substring(0, 7)); // 仅取字符串中的年份和月份
		String yearStr = monthDateStr.substring(0, 4);
		String monthStr = monthDateStr.substring(5, 7);
		int days = Utils.getDaysOfMonth(Integer.parseInt(yearStr), Integer.parseInt(monthStr)); 
		fromDateOfOneMonth = getMonthDateByString(monthDateStr);
		toDateOfOneMonth = fromDateOfOneMonth + (days - 1) * dayTimeMillisecond;

		showGraphBar(fromDateOfOneMonth , toDateOfOneMonth);
	}
	
	// 周数据显示，点击所右箭头，周日期加一周
	public void addWeek(){

		// The new week starts on the old end date, so neighbouring weeks share a day: 4th-10th
		// becomes 10th-16th. Refused if the range already ends today.
		long today = Utils.getDayBeginTime(System.currentTimeMillis());
		if (toDate >= today){
			Utils.showToast(DataStatisticsActivity.this, "现在还没有将来的记录呦~");
		}else {
			fromDate = toDate;
			toDate = toDate + dayTimeMillisecond * (7 - 1);
			// Clamps to today and rebuilds a full seven-day range back from it.
			if (toDate > today){
				toDate = today;
				fromDate = toDate - dayTimeMillisecond * (7 - 1);
			}
		}

		// fromDateStr and toDateStr are not updated here; the labels are formatted straight from
		// the millisecond values.
		mFromDateTv.setText(getDateByLong(fromDate));
		mToDateTv.setText(getDateByLong(toDate));

		showGraphBar(fromDate, toDate);
	}
	
	// 周数据显示，点击向左箭头，周日期减一周
	public void substractWeek(){
		// The new week ends on the old start day, the mirror of addWeek: 10th-16th becomes
		// 4th-10th. If the start falls before firstSummaryDataTime, the range is pinned there and
		// extended six days forward, with a toast.
		toDate = fromDate;
		fromDate = fromDate - dayTimeMillisecond * (7 - 1);
		
		if (fromDate < firstSummaryDataTime){
			fromDate = firstSummaryDataTime;
			toDate = fromDate + dayTimeMillisecond * (7 - 1);
			Utils.showToast(DataStatisticsActivity.this, "前边没有记录啦~");
		}

		mFromDateTv.setText(getDateByLong(fromDate));
		mToDateTv.setText(getDateByLong(toDate));
		
		showGraphBar(fromDate, toDate);
	}
	

	/**
	 * Parses only a leading yyyy-MM, so any day part is ignored and the result is the first of
	 * that month at local midnight. A failed parse is logged and the current time is returned
	 * instead of throwing.
	 */
	public static long getMonthDateByString(String dateStr){
		Date date = new Date();
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			date = sdf.parse(dateStr);
		}catch(Exception e){
			// 格式不对
			System.out.println("String to Date error" + e.getMessage());
		}
		return date.getTime();
		
	}
	
	/**
	 * Same fallback as getMonthDateByString: a failed parse returns the current moment.
	 */
	public long getDateByString(String dateStr){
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
	
	public String getDateByLong(long time){
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = format.format(date);
		return dateStr;
	}
	
	public String getMonthDateByLong(long time){
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		String dateStr = format.format(date);
		return dateStr;
	}
	
	// [start] 左右滑动返回
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// One tracker per gesture: it is obtained on the first event and recycled on
			// ACTION_UP. The 1000 ms unit gives velocity in pixels per second.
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
					// Only the last ACTION_MOVE position and speed count. The speed is taken as an
					// absolute value, so direction comes only from the sign of the distance.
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
