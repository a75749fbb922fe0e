/*
 * Drives the main screen. It loads daily summary marks from the stay-point database into a wave
 * pager, keeps a "present" bean up to date from the pedometer broadcasts of the location and
 * pedometer service, and refreshes the dial and route views for the selected day. onResume loads
 * the marks on the first resume only, then registers three receivers and asks the service for
 * counts; onPause unregisters the same receivers. A receiver for ScrollLayout's UIACTION broadcast
 * switches which scroll control is visible and blinking. The help overlays are shown in two steps.
 */
package com.garvefen.mobipower;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.bean.PedoHolder;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.MyLog;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.wavepager.MobiWaveMark;
import com.garvefen.mobipower.wavepager.MobiWavePager;
import com.garvefen.mobipower.wavepager.WaveAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * UI control class
 */
public class UiController {
	Activity mActivity;
	MarkAdapter mAdapter;
	MobiWavePager mWavePager;
	StayPointDatabaseManager staypointManager;
	ScrollLayout scrollLayout;
	DialHolder mDialHolder;
	RouteHolder mRouteHolder;
	ValueAnimator animSlide;
	LinearLayout top_liner;
	ImageView scrollUp;
	ImageButton scrollDown;
	ImageView scrollLogo;

	LocationPedoBean mPresentBean;
	LocationPedoBean mPrevBean;
	LocationPedoBean mSelectedBean;
	List<LocationPedoBean> mSummaryList;

	ServiceBroadcastReceiver mReceiver;
	boolean mSoundEnabled;
	boolean mVibratorEnabled;

	long mSelectedDayBeginTime;
	boolean mIsToday = true;
	boolean mDialInit = false;
	int currentPoint = 0;
	AlphaAnimation animation;

	/**
	 * Feeds the summary list to the wave pager. getItemMark, getItem and setItem are synchronized
	 * on the adapter, so reads of the list and writes from the pedometer receiver are serialized.
	 */
	class MarkAdapter extends WaveAdapter {
		volatile int thisPosition = 0;
		List<LocationPedoBean> list;

		public MarkAdapter(List<LocationPedoBean> list) {
			this.list = list;
		}

		/**
		 * Reads the bean at getCurrentIndex()+1 and reloads the dial and route only when that bean
		 * falls on a different day from the cached mSelectedDayBeginTime, so staying within one
		 * day costs no database query. mIsToday is worked out again on every call, even when the
		 * day has not changed.
		 */
		@Override
		public void onSelected() {
			LocationPedoBean currentBean = getItem(getCurrentIndex() + 1);
			if (currentBean != null) {
				mSelectedBean = currentBean;

				long beginTime = Utils.getDayBeginTime(mSelectedBean.getTime());
				if (beginTime != mSelectedDayBeginTime) {
					mSelectedDayBeginTime = beginTime;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PedoHolder pedoholder = getSummary(mSelectedBean
									.getTime());
							// The summary lookup needs an exact time match; when none matches, the
							// live present bean is shown instead.
							if (pedoholder == null)
								pedoholder = mPresentBean;
							ArrayList<LocationPedoBean> listBean = staypointManager
									.getListByDay(mSelectedBean.getTime());
							if (listBean != null) {
								mDialHolder.updateData(pedoholder, true);
								mDialHolder.updateTime(listBean);
								mRouteHolder.updateData(mActivity, listBean);
								mDialHolder.updateThreeCircle(mPresentBean);
							}
						}
					});
				}
				mIsToday = mSelectedDayBeginTime == Utils.getDayBeginTime(System
						.currentTimeMillis());
			}
		}

		@Override
		public int getCount() {

			return list.size();
		}

		/**
		 * Returns null when the position is out of range. A null or "bean_dummy" entry gets a
		 * placeholder mark with an empty date. Position 0 always gets the plain icon. The date
		 * label depends on how far the time lies before today's start T: a time at or after T,
		 * within the 86,400,000 ms before T, within the 172,800,000 ms before T, or older, which
		 * gets a month-day text. For example, a time at T minus one hour takes the second label.
		 */
		@Override
		public synchronized MobiWaveMark getItemMark(int position) {
			MobiWaveMark mark = null;

			String time, step, date;

			if (position < getCount() && position >= 0) {
				if (list.get(position) != null
						&& !list.get(position).getDescription()
								.equals("bean_dummy")) {
					int icon = MobiWaveMark.ICON_PLAIN;
					if (position > 0) {
						String desc = list.get(position).getDescription();
						if (desc.equals("bean_enter")) {
							icon = MobiWaveMark.ICON_ENTER;
						} else if (desc.equals("bean_exit")) {
							icon = MobiWaveMark.ICON_EXIT;
						} else if (desc.equals("bean_summary")) {
							icon = MobiWaveMark.ICON_SUMMARY;
						}
					}

					if (list.get(position).getTime() >= Utils
							.getDayBeginTime(System.currentTimeMillis())) {
						date = "今天";
					} else if (list.get(position).getTime() >= Utils
							.getDayBeginTime(System.currentTimeMillis())
							- 1000 * 60 * 60 * 24) {
						date = "昨天";
					} else if (list.get(position).getTime() >= Utils
							.getDayBeginTime(System.currentTimeMillis())
							- 1000 * 60 * 60 * 24 * 2) {
						date = "前天";
					} else {
						date = Utils.formatMonthDay(list.get(position)
								.getTime());
					}
					time = Utils.formatClock(list.get(position).getTime());
					step = Integer.toString(list.get(position).getStep());
					mark = new MobiWaveMark(time, step, icon, date);

				} else {
					mark = new MobiWaveMark("时间", "步数", MobiWaveMark.ICON_PLAIN, "");
				}
			}
			return mark;
		}

		public synchronized LocationPedoBean getItem(int position) {
			if (position < list.size() && position >= 0) {
				return list.get(position);
			} else {
				return null;
			}
		}

		/**
		 * Positions out of range are ignored; a valid write redraws the pager.
		 */
		public synchronized void setItem(int position, LocationPedoBean bean) {
			if (position < list.size() && position >= 0) {
				list.set(position, bean);
				invalidate();
			}
		}

	}

	final float MENU_RATE = 0.8f;
	boolean mMenuShown = false;

	/**
	 * Any failure while wiring the views is caught and only printed, so the controller can be left
	 * with some fields null.
	 */
	public UiController(Activity activity, View view) {
		try {
			mActivity = activity;

			mPresentBean = new LocationPedoBean();
			mDialHolder = new DialHolder(activity,
					view.findViewById(R.id.dial_plate));
			mWavePager = (MobiWavePager) view.findViewById(R.id.wavePager);
			scrollLayout = (ScrollLayout) view
					.findViewById(R.id.sliding_scrollLayout);
			scrollLogo = (ImageView) view.findViewById(R.id.scroll_logo);
			scrollDown = (ImageButton) view.findViewById(R.id.scroll_down);
			scrollUp = (ImageView) view.findViewById(R.id.scroll_up);
			scrollUp.setClickable(false);

			// Fades from alpha 1.0 to 0.2 over 3000 ms, then runs 3 more times in reverse
			// direction, so one blink cycle lasts 12 s and ends back at full alpha.
			animation = new AlphaAnimation(1.0f, 0.2f);

			animation.setDuration(3000);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(3);
			scrollDown.setAnimation(animation);
			View.OnClickListener scrollUpClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollLayout.scrollUp();

				}
			};
			scrollUp.setOnClickListener(scrollUpClickListener);
			// Consumes only MOVE events, so dragging over the button does nothing, while DOWN and
			// UP still reach the button and a tap still triggers the click listener below.
			scrollDown.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						ret = true;
						break;
					}
					return ret;
				}

			});
			View.OnClickListener scrollDownClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollLayout.scrollDown();
				}
			};
			scrollDown.setOnClickListener(scrollDownClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when ScrollLayout broadcasts flag=false after sliding down. It hides the down control
	 * and logo, shows the up control and starts a fresh blink on it; scrollUpAnim does the
	 * reverse.
	 */
	private void scrollDownAnim() {
		scrollDown.setVisibility(View.GONE);
		scrollDown.clearAnimation();
		scrollLogo.setVisibility(View.GONE);
		scrollUp.setVisibility(View.VISIBLE);
		animation = new AlphaAnimation(1.0f, 0.2f);
		animation.setDuration(3000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(3);
		scrollUp.setAnimation(animation);
		animation.startNow();
	}

	private void scrollUpAnim() {
		scrollDown.setVisibility(View.VISIBLE);
		scrollLogo.setVisibility(View.VISIBLE);
		scrollUp.setVisibility(View.GONE);
		scrollUp.clearAnimation();

		animation = new AlphaAnimation(1.0f, 0.2f);
		animation.setDuration(3000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(3);
		scrollDown.setAnimation(animation);
		animation.startNow();
	}

	public boolean isMenuShown() {
		return mMenuShown;
	}

	/**
	 * When the database is missing or has no summaries, it adds one "bean_summary" bean stamped
	 * with the current time, so the adapter always has at least one item. The RouteHolder is built
	 * from the day of the bean at current index + 1; a failure there is only printed.
	 */
	public void loadMark() {
		staypointManager = StayPointDatabaseManager.getInstance(mActivity);
		if (staypointManager.isExist()) {
			mSummaryList = staypointManager.getSummaryList();
		} else {
			mSummaryList = new ArrayList<LocationPedoBean>();
		}

		if (mSummaryList == null) {
			mSummaryList = new ArrayList<LocationPedoBean>();
		}

		if (mSummaryList.size() == 0) {
			LocationPedoBean bean = new LocationPedoBean();
			bean.setTime(System.currentTimeMillis());
			bean.setDescription("bean_summary");
			mSummaryList.add(bean);
		}

		mPresentBean.setTime(System.currentTimeMillis());
		mAdapter = new MarkAdapter(mSummaryList);

		mWavePager.setAdapter(mAdapter);

		mSelectedBean = mAdapter.getItem(mAdapter.getCurrentIndex() + 1);
		try {
			mRouteHolder = new RouteHolder(mActivity,
					mActivity.findViewById(R.id.route_plate),
					staypointManager.getListByDay(mSelectedBean.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * After this call, any method that uses mActivity (onResume, register, requestCount, the
	 * receivers) must not run.
	 */
	public void onDestroy() {
		mActivity = null;
	}

	public void onResume() {
		// Constants.resumeTime counts resumes, so loadMark runs only on the first one and later
		// resumes reuse the existing adapter.
		Constants.resumeTime++;
		if (Constants.resumeTime == 1) {
			loadMark();
		}
		mAdapter.onSelected();
		// Registers before requesting counts, so the service's ACTION_COUNT_RESPONSE can arrive
		// while a receiver is registered.
		register();
		requestCount();

		mWavePager.onResume();
	}

	public void onPause() {
		unregister();
		MyLog.e("pause", "pause");
		mWavePager.onPause();

	}

	void requestCount() {
		Intent intent = new Intent();
		intent.setAction(LocAndPedoService.ACTION_COUNT_REQUEST);

		mActivity.sendBroadcast(intent);
	}

	/**
	 * Reacts to ScrollLayout's UIACTION broadcast: flag=true, sent by scrollUp, restores the down
	 * control; false switches to the up control. A missing extra counts as false.
	 */
	BroadcastReceiver uiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("flag", false)) {
				scrollUpAnim();
			} else {
				scrollDownAnim();
			}
		}
	};

	BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("flag", false)) {
				mWavePager.scrollControl(true);
			} else {
				mWavePager.scrollControl(false);
			}
		}
	};

	/**
	 * Creates a new ServiceBroadcastReceiver on each call and keeps only the newest one, so each
	 * register must be matched by one unregister before the next register.
	 */
	void register() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(LocAndPedoService.ACTION_COUNT_RESPONSE);
		filter.addAction(LocAndPedoService.ACTION_PEDOMETER_UPDATE);
		filter.addAction(LocAndPedoService.ACTION_LOCATION_UPDATE);
		filter.addAction(LocAndPedoService.ACTION_DATABASE_UPDATE);

		mReceiver = new ServiceBroadcastReceiver();

		mActivity.registerReceiver(mReceiver, filter);

		IntentFilter uiFilter = new IntentFilter();
		uiFilter.addAction(Constants.UIACTION);
		uiFilter.setPriority(Integer.MAX_VALUE);
		mActivity.registerReceiver(uiReceiver, uiFilter);

		IntentFilter scrollFilter = new IntentFilter();
		scrollFilter.addAction(Constants.SCROLLACTION);
		scrollFilter.setPriority(Integer.MAX_VALUE);
		mActivity.registerReceiver(scrollReceiver, scrollFilter);
	}

	public void unregister() {
		mActivity.unregisterReceiver(mReceiver);
		mActivity.unregisterReceiver(uiReceiver);
		mActivity.unregisterReceiver(scrollReceiver);
	}

	public LocationPedoBean getPresentStayPointBean() {
		LocationPedoBean bean = new LocationPedoBean(mPresentBean);

		bean.setDescription("bean_present");
		return bean;
	}

	/**
	 * Linear search that matches the time exactly and returns null when nothing matches.
	 */
	private LocationPedoBean getSummary(long summaryTime) {
		for (LocationPedoBean bean : mSummaryList) {
			if (bean.getTime() == summaryTime) {
				return bean;
			}
		}
		return null;
	}

	public class ServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A pedometer update stamps the present bean with the current time, writes a new
			// bean_present copy into the last adapter slot and updates the dial only when today is
			// selected. The first dial update passes true and later ones pass false. The present
			// bean is stored in the database even if the UI steps throw.
			if (intent.getAction().equals(LocAndPedoService.ACTION_PEDOMETER_UPDATE)) {
				try {
					mPresentBean.setTime(System.currentTimeMillis());
					mPresentBean.setStep(intent.getIntExtra(
							LocAndPedoService.INTENT_KEY_STEP, 0));
					mPresentBean
							.setCalorie((int) intent.getFloatExtra(
									LocAndPedoService.INTENT_KEY_CALORIES, 0));

					mAdapter.setItem(mAdapter.getCount() - 1,
							getPresentStayPointBean());
					if (mIsToday) {
						if (!mDialInit) {
							mDialHolder.updateData(mPresentBean, true);
							mDialInit = true;
						} else {
							mDialHolder.updateData(mPresentBean, false);
						}
						mDialHolder.updateThreeCircle(mPresentBean);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				PresentDatabaseManager manager = PresentDatabaseManager
						.getInstance(mActivity);
				manager.addPresent(mPresentBean);
			} else if (intent.getAction().equals(LocAndPedoService.ACTION_DATABASE_UPDATE)) {
				// A change in the summary count means a new summary was stored, so the marks are
				// rebuilt and the selection is applied again. Otherwise, when today is selected,
				// only today's times and route are refreshed.
				if (staypointManager.getSummaryList().size() != mSummaryList.size()) {
					loadMark(); // a day's summary was stored: the marks with the new day
					mAdapter.onSelected();
				} else if (mIsToday) {
					ArrayList<LocationPedoBean> listBean = staypointManager
							.getListByDay(System.currentTimeMillis());
					if (listBean != null) {
						mDialHolder.updateTime(listBean);
						mRouteHolder.updateData(mActivity, listBean);
					}
				}
			}
		}

	}

	/**
	 * Shows every help overlay at once, but not the hide button.
	 */
	public void showHelpInformation(View v) {
		View view = null;
		view = v.findViewById(R.id.helpDial);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpScroll);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpShare);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpSummary);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpWave);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpWaveSegment);
		view.setVisibility(View.VISIBLE);
	}

	public void hideAllHelpInformation(View v) {
		View view = null;
		view = v.findViewById(R.id.helpDial);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpScroll);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpShare);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpSummary);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpWave);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpWaveSegment);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.hide_help_btn);
		view.setVisibility(View.GONE);
	}

	/**
	 * Step one of the guided help shows the dial hint and the hide button.
	 * hideFirstHelpInformation then hides the step-one hints and moves on to step two,
	 * showSecondHelpInformation.
	 */
	public void showFirstHelpInformation(View v) {
		View view = null;
		view = v.findViewById(R.id.helpDial);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.hide_help_btn);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the share and summary hints, in case showHelpInformation made them visible.
	 */
	public void hideFirstHelpInformation(View v) {
		View view = null;
		view = v.findViewById(R.id.helpShare);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpSummary);
		view.setVisibility(View.GONE);
		view = v.findViewById(R.id.helpDial);
		view.setVisibility(View.GONE);
		showSecondHelpInformation(v);
	}

	public void showSecondHelpInformation(View v) {
		View view = null;
		view = v.findViewById(R.id.helpWave);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpWaveSegment);
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.helpScroll);
		view.setVisibility(View.VISIBLE);
	}
}
