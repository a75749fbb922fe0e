/*
 * Drives the circular dial on the main screen using the views of a layout passed in by its caller.
 * It finds the dial widgets, loads the rotation and pulse animations, and wires taps so the dial
 * cycles through step, calorie and time panels and the side arrows send scroll broadcasts. Callers
 * feed it data through updateData, updateTime and updateThreeCircle; step counts measured against
 * the goal saved in preferences set the stars, the flashing cup and the three pulsing rings. The
 * fields showTab and isAnimationOpen carry state between calls, and animStep is reused, so a new
 * count cancels the previous one.
 */
package com.garvefen.mobipower;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.bean.PedoHolder;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.util.ArrayList;

/**
 * 控制转盘上的内容：
 * 1、显示三色环转盘
 * 2、右上角的星星数量
 * 3、步伐数、卡里路、消耗时间
 * 4、转盘上的三个图标和背景
 * 5、杯子
 *
 */
class DialHolder {

	RelativeLayout clockRotateLayout;
	ImageView rotateCircleIv;
	ImageView transparentBg;
	TextView stepTv, calTv, timeTv;
	TextView holdTv;
	TextView goalNum;
	ImageView star;

	LinearLayout calLayout;
	LinearLayout stepLayout;
	LinearLayout timeLayout;

	Activity mActivity;

	ValueAnimator animStep;

	View rootView;
	Animation initRotateAnim;
	Animation constantRotateAnimation;

	Utils mUtils;

	FrameLayout cupFrame;
	ImageView lightIV;

	SharePreferencesEditHelper mSharePreferencesEditHelper;

	public DialHolder(final Activity activity, View rootView) {
		mActivity = activity;
		this.rootView = rootView;

		mSharePreferencesEditHelper=new SharePreferencesEditHelper(mActivity);

		// showTab must be zero before the switchDataShow call at the end of the constructor, which
		// then shows the step panel and leaves showTab at 1.
		showTab = 0;

		star = (ImageView) rootView.findViewById(R.id.stars);
		stepTv = (TextView) rootView.findViewById(R.id.step_dial);
		timeTv = (TextView) rootView.findViewById(R.id.time_dial);
		calTv = (TextView) rootView.findViewById(R.id.calorie_dial);
		goalNum = (TextView) rootView.findViewById(R.id.goal_num);
		leftIV = (ImageView) rootView.findViewById(R.id.left_iv);
		rightIV = (ImageView) rootView.findViewById(R.id.right_iv);
		llayout=(LinearLayout) rootView.findViewById(R.id.llayout);

		// 三个动画效果
		image1 = (ImageView) rootView.findViewById(R.id.image1);
		image2 = (ImageView) rootView.findViewById(R.id.image2);
		image3 = (ImageView) rootView.findViewById(R.id.image3);

		animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.animation1);
		animation1.setInterpolator(new LinearInterpolator());

		animation2 = AnimationUtils.loadAnimation(mActivity, R.anim.animation2);
		animation2.setInterpolator(new LinearInterpolator());

		animation3 = AnimationUtils.loadAnimation(mActivity, R.anim.animation3);
		animation3.setInterpolator(new LinearInterpolator());


		rotateCircleIv = (ImageView) rootView.findViewById(R.id.rotate_circle_iv);
		transparentBg = (ImageView) rootView.findViewById(R.id.transparent_bg_iv);

		clockRotateLayout = (RelativeLayout) rootView.findViewById(R.id.clock_rotate_rl);
		clockRotateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchDataShow();
			}
		});

		calLayout = (LinearLayout) rootView.findViewById(R.id.calorie_dial_layout);
		stepLayout = (LinearLayout) rootView.findViewById(R.id.step_dial_layout);
		timeLayout = (LinearLayout) rootView.findViewById(R.id.time_dial_layout);

		// One animator serves every step update. It counts an integer from 0 up to the new step
		// over 1.5 seconds, writing each value to stepTv.
		animStep = new ValueAnimator();
		animStep.setDuration(1500);
		animStep.setInterpolator(new LinearInterpolator());
		animStep.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int num = (Integer) animation.getAnimatedValue();
				stepTv.setText(Integer.toString(num));

			}
		});
		animStep.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		initRotateAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.clock_rotate_anim);
		initRotateAnim.setInterpolator(new DecelerateInterpolator());
		constantRotateAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.constant_speed_rotate_anim);
		constantRotateAnimation.setInterpolator(new LinearInterpolator());

		// When the decelerating start-up spin ends, the dial switches to the steady linear spin,
		// so each setStepTv call gives a fast spin that settles into constant rotation.
		initRotateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				slowRotateAnimation();
			}
		});

		cupFrame = (FrameLayout) rootView.findViewById(R.id.cupFrame);
		lightIV = (ImageView) rootView.findViewById(R.id.iv_light);

		leftIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both arrows send the same action and differ only in the boolean flag extra: true
				// for the left arrow, false for the right.
				Intent intent = new Intent(Constants.SCROLLACTION);
				intent.putExtra("flag", true);
				activity.sendBroadcast(intent);
			}
		});

		rightIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Constants.SCROLLACTION);
				intent.putExtra("flag", false);
				activity.sendBroadcast(intent);
			}
		});
		switchDataShow();
	}

	boolean isAnimationOpen = false;
	ImageView leftIV, rightIV;
	LinearLayout llayout;
	int showTab;

	/**
	 * 步伐转盘和时间转盘的切换
	 */
	public void switchDataShow() {
		// showTab cycles through 0, 1 and 2; it is reset here before use and incremented after, so
		// each tap shows the next of step, calorie and time. llayout, which holds the arrows, is
		// visible only with the step panel.
		if (showTab == 3) {
			showTab = 0;
		}
		switch (showTab) {
		case 0:
			stepLayout.setVisibility(View.VISIBLE);
			calLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.GONE);
			llayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			stepLayout.setVisibility(View.GONE);
			calLayout.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.GONE);
			llayout.setVisibility(View.INVISIBLE);
			break;
		case 2:
			stepLayout.setVisibility(View.GONE);
			calLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.VISIBLE);
			llayout.setVisibility(View.INVISIBLE);
			break;
		}
		showTab++;
	}

	/**
	 * 打开闪烁动画
	 */
	public void setLight() {
		cupFrame.setVisibility(View.VISIBLE);
		// Fades the light from full to 20 percent over 600 ms and back again. With 20 repeats that
		// makes 21 passes, about 12.6 seconds, after which only another setLight call flashes it
		// again.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
		animation.setDuration(600);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(20);
		lightIV.setAnimation(animation);
		animation.startNow();
	}

	ImageView image1, image2, image3;
	Animation animation1, animation2, animation3;

	/**
	 * 设置动画效果
	 *
	 * @param step
	 */
	public void setStepTv(int step) {
		// Cancelling first stops any count still running from a previous update, so the text
		// restarts from 0 toward the new value.
		animStep.cancel();
		animStep.setIntValues(0, step);
		animStep.start();
		startRotateAnimation();
	}

	public void setHoldTv(int hold) {
		holdTv.setText(Integer.toString(hold));
	}

	/**
	 * 更新数据
	 *
	 * @param bean
	 *            step和calorie的bean
	 * @param goAnim
	 *            是否要动画
	 */
	public void updateData(PedoHolder bean, boolean goAnim) {
		int step = bean.getStep();
		int calorie = bean.getCalorie();
		goalNum.setText(mSharePreferencesEditHelper.getGoalStep() + "");
		// Without animation the number is set directly and any cup flash is cleared; the goal
		// check below may start the flash again.
		if (goAnim) {
			setStepTv(step);
		} else {
			stepTv.setText(Integer.toString(step));
			lightIV.clearAnimation();
		}
		// Stars follow thirds of the goal, using integer division. Example: with a goal of 9000, a
		// count below 3000 gives star0, below 6000 star1, below 9000 star2, and 9000 or more gives
		// star3 plus the flashing cup. A goal of 0 or less sends every step count to star3.
		if (step >= mSharePreferencesEditHelper.getGoalStep()) {
			setLight();
			star.setImageResource(R.drawable.star3);
		} else {
			if (step < mSharePreferencesEditHelper.getGoalStep() / 3) {
				star.setImageResource(R.drawable.star0);
			} else if (step < 2 * mSharePreferencesEditHelper.getGoalStep() / 3){
				star.setImageResource(R.drawable.star1);
			} else {
				star.setImageResource(R.drawable.star2);
			}
			cupFrame.setVisibility(View.GONE);
		}
		calTv.setText(Integer.toString(calorie));
	}

	/**
	 * 开始加速动画
	 */
	private void startRotateAnimation() {
		if (initRotateAnim != null) {
			rotateCircleIv.startAnimation(initRotateAnim);

		}
	}

	/**
	 * 维持匀速动画
	 */
	private void slowRotateAnimation() {
		if (constantRotateAnimation != null) {
			rotateCircleIv.startAnimation(constantRotateAnimation);
		}
	}

	/**
	 * 停止动画
	 */
	private void stopRotateAnimation() {
		rotateCircleIv.clearAnimation();
	}

	/**
	 * 更新时间
	 *
	 * @param listBean
	 */
	public void updateTime(ArrayList<LocationPedoBean> listBean) {
		// For each entry whose state is 1, adds its time minus the next entry's time; the last
		// entry is never paired. Example: times 5000, 3000 and 1000 with states 1, 0 and 1 add
		// only 2000. With fewer than two entries the total stays 0.
		long time = 0;
		for (int i = 0; i < listBean.size() - 1; i++) {
			if (listBean.get(i).getState() == 1) {
				time += listBean.get(i).getTime()
						- listBean.get(i + 1).getTime();
			}
		}
		timeTv.setText(Utils.formatHourTime(time));
	}

	/**
	 * 更新三个背景
	 *
	 * @param bean
	 */
	public void updateThreeCircle(PedoHolder bean) {
		int step = bean.getStep();
		if (step >= mSharePreferencesEditHelper.getGoalStep()) {
			// isAnimationOpen keeps repeated updates at or above the goal from restarting the
			// rings. It is cleared only when the step count falls below the goal.
			if (!isAnimationOpen) {
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image1.startAnimation(animation1);
				image2.startAnimation(animation2);
				image3.startAnimation(animation3);
				transparentBg.setVisibility(View.INVISIBLE);
				isAnimationOpen = true;
			}
		} else {
			image1.clearAnimation();
			image2.clearAnimation();
			image3.clearAnimation();
			image1.setVisibility(View.INVISIBLE);
			image2.setVisibility(View.INVISIBLE);
			image3.setVisibility(View.INVISIBLE);
			animation1.cancel();
			animation2.cancel();
			animation3.cancel();
			rotateCircleIv.setBackgroundResource(R.drawable.rotate_circle);
			transparentBg.setVisibility(View.VISIBLE);
			isAnimationOpen = false;
		}
	}

	/**
	 * Same logic as the PedoHolder overload, but the step comes from a location record. Both
	 * overloads share isAnimationOpen, so a change made through one affects the other.
	 */
	public void updateThreeCircle(LocationPedoBean mPresentBean) {
		int currentStep = mPresentBean.getStep();
		if (currentStep >= mSharePreferencesEditHelper.getGoalStep()) {
			if (!isAnimationOpen) {
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image1.startAnimation(animation1);
				image2.startAnimation(animation2);
				image3.startAnimation(animation3);
				transparentBg.setVisibility(View.INVISIBLE);
				isAnimationOpen = true;
			}
		} else {
			image1.clearAnimation();
			image2.clearAnimation();
			image3.clearAnimation();
			image1.setVisibility(View.INVISIBLE);
			image2.setVisibility(View.INVISIBLE);
			image3.setVisibility(View.INVISIBLE);
			animation1.cancel();
			animation2.cancel();
			animation3.cancel();
			transparentBg.setVisibility(View.VISIBLE);
			rotateCircleIv.setBackgroundResource(R.drawable.rotate_circle);
			isAnimationOpen = false;
		}
	}
}
