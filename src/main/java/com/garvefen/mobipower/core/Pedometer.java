/*
 * Counts steps and estimates calories from accelerometer samples, switching the sensor between a
 * 50 ms sampling period while moving and a 1 s period at rest. Each sample reaching
 * onSensorChanged is scaled to about 1024 per g and handed to Rest. When Rest reports that the
 * still/moving state flipped, the listener is registered again at the other period, and only
 * moving samples go on to Pedo. Pedo smooths the squared magnitude and finds upward crossings of a
 * self-adjusting threshold; it confirms a run after three well-spaced crossings, then counts each
 * in-range crossing as a step. Results are reported by calling the on… methods, whose bodies here
 * are empty.
 */
package com.garvefen.mobipower.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;

import com.garvefen.mobipower.util.Utils;

public class Pedometer extends BroadcastReceiver implements SensorEventListener{
	/**
	 * 传感器数据采样率
	 */
	public static final int SAMPLERATE = 20;
	public static final int SLOWRATE = 1;
	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
	/**
	 * 传感器数据
	 */
	SensorManager sensorManager;
	Sensor sensor;
	Pedo pedo;
	Rest rest;
	/**
	 * 用户身高(m)
	 */
	float userHeight = 1.75f;
	/**
	 * 用户体重(kg)
	 */
	float userWeight = 70f;
	/**
	 * xyz轴数据
	 */
	int accel[]= new int[3];
	public static boolean wasScreenOn = true;
	long tick;
	PowerManager.WakeLock wakeLock;

	public Pedometer(Context context) {
		super();
		pedo = new Pedo();
		rest = new Rest();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if(sensor == null)
			Utils.logMessage("Pedometer", "Accelerometer is not supported!");
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SensorTag");
	}
	
	/**
	 * Screen-on only sets wasScreenOn. On screen-off, 500 ms later the listener is removed and
	 * registered again, at the period matching Rest's state at that moment.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;
			Runnable runnable = new Runnable() {
				public void run() {
					sensorManager.unregisterListener(Pedometer.this);
					if(rest.isRest())
						sensorManager.registerListener(Pedometer.this, sensor, 1000000);
					else
						sensorManager.registerListener(Pedometer.this, sensor, 50000);
				}
			};
			new Handler().postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;
		}
	}
	
	public void setEnable(boolean enable){
		if(enable){
			if (sensor != null) {
				// 50000 µs is 20 Hz, matching SAMPLERATE. Pedo counts all its windows in samples
				// at this rate. At rest, the 1 s rate that Rest counts in seconds.
				sensorManager.registerListener(this, sensor, rest.isRest() ? 1000000 : 50000);
			}
			tick = System.currentTimeMillis();
		}else{
			sensorManager.unregisterListener(this);
		}
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (event == null)
			return;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			long timeDiff = System.currentTimeMillis() - tick;
			tick = System.currentTimeMillis();
			
			/*
			 * 将重力加速度值归一化到1024(g)
			 */
			for (int i = 0; i < 3; i++) {
				// Converts m/s² to units where 1 g is 1024, e.g. 4.905 m/s² gives 512. The cast
				// truncates toward zero.
				accel[i] = (int)( 1024 * event.values[i] / 9.81f );
			}
			
			/*
			 * 计算运动、静止
			 */
			if(rest.calculateRest(accel)){
				sensorManager.unregisterListener(this);
				if(rest.isRest())
					sensorManager.registerListener(this, sensor, 1000000);
				else
					sensorManager.registerListener(this, sensor, 50000);
			}
			// At rest no samples reach Pedo, so its sample counter stands still until motion
			// resumes.
			if (!rest.isRest()) {
				/*
				 * 计算步数
				 */
				pedo.calculateStep(accel);
			}
			break;
		}
	}
	/**
	 * 运动前置判断，检测到上一步，噪音跳步有可能是运动状态，等第三步的时才予以确认 CROSS_PRECISION 增大，
	 * 该算法的误差累积就会增大，但重连的几率会增大，例如你突发奇想停下，一直抖动，之前的误差累积就会出现 CROSS_PRECISION
	 * 减小，误差的累积就会小，但不容易重连，例如你恢复运动，过了很久的单步才触发算法，之前的十几步就不统计，
	 * CROSS_PRECISION大和小的问题要做好权衡，根据你的实际需要而定
	 */
	
	class Pedo{
		/**
		 * 缓存数据
		 */
		private static final int FILTER_SIZE = 5;
		/**
		 * 动态窗口步频跟踪，周期控制
		 */
		private static final int STEP_WINDOW = 20;
		/**
		 * 步数监听接口回调
		 */
		public int stepCount = 0;
		/**
		 * 卡路里监听接口回调
		 */
		public float calories = 0;
		private int validCount = 3; 					// 验证的次数
		/**
		 * This is the longest accepted gap between crossings: 100 samples, i.e. 5 s at 20 Hz. A
		 * longer gap drops the confirmation.
		 */
		private int stepWinMax = 5 * SAMPLERATE; 		// 5 * 20 = 100，最大窗口
		private int stepWinMin = SLOWRATE;				// 1，最小窗口
		private int sampleMean; 						// 均值，计算多次的信号量的横轴坐标均值，得到曲线频率的多少来确定时间窗口
		private int th; 								// 当前阈值
		private boolean stepFound = false; 				// 步伐被找到
		private int stepWin = STEP_WINDOW; 
		/**
		 * Sets the threshold period: th is recomputed every 2 × window + 1 samples. window is 0
		 * until the first setWindow call, so th is recomputed on every sample until then.
		 */
		private int window;								// 当前窗口
		private long sampleStamp; 						// 全局采样计数
		private long stepStamp; 						// 步伐计数
		private long validStamp[] = new long[validCount]; 	// 验证计数（步伐）记录
		private int validCnt; 							// 验证计数
		private int[] sampleFilter = new int[FILTER_SIZE]; 		// 采样过滤缓存
		private int sampleFilterTail = 0; 				// 缓存尾部位置
		private int caloriesLastStep; 					// 卡路里上一次记录步数
		private long caloriesStamp; 					// 卡路里上一次采样时间戳
		private int CROSS_PRECISION = 50; 				// 交叉精度，相对于Y坐标系数
		private int TH_MIN = 125; 						// 用户可容忍的最大振幅阈值
		private int thMax; 								// 振幅最大值
		private int thMin; 								// 振幅最小值，周期内统计
		private int thCount; 							// 当前周期内样本数量
		private int thInterval; 						// 振幅间隙
		private int[] thEdge = new int[2]; 				// 边界，上一次的max和min
		/**
		 * [0] is the held signal level after a call and [1] the level before it. A crossing is [1]
		 * ≤ th < [0].
		 */
		private int[] crossReg = new int[2]; 			// 交叉寄存器

		private void setWindow(int w) {
			window = w;
		}

		/**
		 * 计算采样缓存数据的平均值
		 * @param filter
		 * @return
		 */
		private int mean(int[] filter) {
			int nSum = 0;
			for (int i = 0; i < filter.length; i++) {
				nSum += filter[i];
			}

			return nSum / FILTER_SIZE;
		}

		/**
		 * 每个时钟周期检测到采样平均值与阈值之间的关系（阈值是变化的,阈值中间值）<br>
		 * 第一次前一个周期的信号量小于阈值，在下一个周期大于阈值，则找到一次峰值XX<br>
		 * 第二次需要信号的误差大于CROSS_PRECISION，即锯齿式的信号不纳入计算 <br>
		 * 只要找到就返回，否则下一次再寻找这个交叉点 <br>
		 * 步伐波形中的阈值是动态变化的，会存在着不断自动校正的情况
		 * @param s 信号量 横轴坐标值（sample_mean 表示周期内传感器采集的信号量平均值）
		 * @return 是否找到交叉
		 */
		private boolean findCross(int s) {
			// Worked case: th = 0, thInterval = 200, crossReg[0] = −30. s = 40 moves 70 > 50 from
			// the held level, so crossReg[0] becomes 40, and −30 ≤ 0 < 40 reports a crossing. With
			// s = 10 instead, the held level stays −30 and nothing is found.
			boolean found = false;
			crossReg[1] = crossReg[0];
			
			/*
			 * 交叉阈值判断，同向的信号，增大那个交叉
			 * 振幅过大会影响CROSS_PRECISION判断，
			 * 不会振幅过小，基本上用户可以容忍的
			 */
			if (thInterval >= TH_MIN)
				if ((s > crossReg[0] && s - crossReg[0] > CROSS_PRECISION) || (s < crossReg[0] 
						&& crossReg[0] - s > CROSS_PRECISION))
					crossReg[0] = s;

			if (s >= thMax)
				thMax = s;
			if (s <= thMin)
				thMin = s;

			// 每两个窗口长度更新一次阈值
			if (thCount++ >= window * 2) {
				// th is the midpoint of the period's extremes, e.g. max 600 and min −200 give th
				// 200 and thInterval 800.
				th = (thMax + thMin) / 2;
				thInterval = thMax - thMin;
				thCount = 0;
				thEdge[0] = thMin;
				thEdge[1] = thMax;
				thMax = s;
				thMin = s;
			}

			if (crossReg[1] <= th && crossReg[0] > th)
				found = true;

			return found;
		}
		
		/**
		 * 步频计算
		 * @param accel 加速度信号量(xyz)
		 * @return 是否找到交叉
		 */
		public boolean calculateStep(int[] accel) {

			boolean stepChanged = false;
			
			// 采样数量递加
			sampleStamp++;

			// calculate m 合成量
			sampleFilter[sampleFilterTail] = (accel[0] * accel[0] + accel[1] * accel[1] + accel[2] * accel[2]) / 1024 - 1024;
			sampleFilterTail = (sampleFilterTail + 1) % FILTER_SIZE;

			// 求平均值，横轴坐标值
			sampleMean = mean(sampleFilter);
			// 三轴合成信号判断
			if (findCross(sampleMean)) { // cross ok
				if (stepWinMax >= sampleStamp - stepStamp && sampleStamp - stepStamp >= stepWinMin // 符合峰间隙的要求，峰间隙错开
						) {
					if (!stepFound) { // first
						validStamp[validCnt] = sampleStamp;
						validCnt++;
						if (validCnt < validCount) { // 验证次数还未饱和
							Pedometer.this.onValidate(validCnt);
						} else if (validCnt == validCount) { // cross 3 OK
							stepFound = true;
							validCnt = 0;
							// record
							for (int i = 0; i < validCount; i++) {
								// 记录
								recordStep(validStamp[i]);
								stepChanged = true;
							}

							// Mean gap of the three crossings, clamped to 1..100. E.g. stamps 100,
							// 120, 140 give (140 − 100) / 2 = 20.
							stepWin = (int) ((validStamp[validCount - 1] - validStamp[0]) / (validCount - 1));
							if (stepWin > stepWinMax)
								stepWin = stepWinMax;
							if (stepWin < stepWinMin)
								stepWin = stepWinMin;
							setWindow(stepWin); // 动态更新
						}
					} else { // cross ok
						// 记录
						recordStep(sampleStamp);
						stepChanged = true;

						// Blends the latest gap with the estimate, e.g. gap 16 and stepWin 20 give
						// 18.
						stepWin = (int) (sampleStamp - stepStamp + stepWin) / 2;
						setWindow(stepWin);
					}
				} else { // 记录步点，然后重新认证
					// 交叉放大
					stepFound = false;
					validCnt = 0;
					stepWin = STEP_WINDOW;
					setWindow(stepWin);
				}
				stepStamp = sampleStamp;
			} else {
				// A silence over 100 samples also drops confirmation. The next crossing's gap is
				// then over 100 as well, so it is rejected too and only becomes the new reference.
				if (stepWinMax < sampleStamp - stepStamp) {
					// 交叉缩小
					stepFound = false;
					validCnt = 0;
					stepWin = STEP_WINDOW;
					setWindow(stepWin);
				}
			}
			return stepChanged;
		}
		
		/**
		 * 卡路里计算
		 * @param step 根据间隔时间计数的步数
		 * @param time 间隔时间单位2s
		 * @return
		 */
		private float calculateCalories(int step, float time) {
			float newCalories = 0;
			float strLen = 0;
			float speed = 0;
			float power = 0;
			
			// 步长
			float stepPer2Seconds = step * 2 / time;// 频率
			if (stepPer2Seconds < 2.0f)
				strLen = userHeight / 5;
			else if (stepPer2Seconds < 3.0f)
				strLen = userHeight / 4;
			else if (stepPer2Seconds < 4.0f)
				strLen = userHeight / 3;
			else if (stepPer2Seconds < 5.0f)
				strLen = userHeight / 2;
			else if (stepPer2Seconds < 6.0f)
				strLen = userHeight / 1.2f;
			else if (stepPer2Seconds < 8.0f)
				strLen = userHeight;
			else
				strLen = userHeight * 1.2f;
			
			// 速度
			speed = strLen * stepPer2Seconds / 2;
			
			// 功率
			power = speed * userWeight / 400;
			
			// cal / kg
			newCalories = power * time / 2;
			if (newCalories > time * 0.2f)
				newCalories = time * 0.2f; // 不可能超过0.2cal/s
			if (newCalories < 0)
				newCalories = 0;

			return newCalories;
		}
		
		/**
		 * 记录运动步数，卡路里计算
		 * @param stamp 该步的采样计数
		 */
		private void recordStep(long stamp) {
			stepCount++;
			Pedometer.this.onStepUpdate(stepCount);

			// 暂定步频周期来计算
			// 每搂一次时间戳，和总步数记下来
			// 下次来的时候，时间戳之差大于2S了，计算出来时间戳与作为参考，计算在该参考内的差值步数，算出来，累加
			// 每一次要有堆积时间的累积，或者大于2000ms，或者步频周期
			if (stamp - caloriesStamp > 10 * SAMPLERATE) {
				caloriesStamp = stamp;
				caloriesLastStep = stepCount;
			} else if (stamp - caloriesStamp > 4 * SAMPLERATE) { // 寻找一时间点记录步数
				calories += calculateCalories(stepCount - caloriesLastStep, (stamp - caloriesStamp) / (float) SAMPLERATE);
				Pedometer.this.onCaloriesUpdate(calories);
				caloriesStamp = stamp;
				
				caloriesLastStep = stepCount;
			}

			// total update
			Pedometer.this.onUpdate(stepCount, calories);
		}
	}
	
	/**
	 * 运动、静止判断
	 */
	class Rest{
		/*
		 * 静止判断阈值
		 */
		private static final int REST_SECOND = 15; // 用户容忍的静止时间间隔，秒为单位
		private static final int REST_COUNT = REST_SECOND * SAMPLERATE;
		private int accelero[] = new int[3]; // 平均加速度
		private int difference[] = new int[3]; // 差异
		private long count = 0; // 无动作的瞬时对比次数
		/**
		 * Rest length reported to onRestEnd. It is set to 15 when rest begins, then rises by 1 per
		 * quiet sample, about once per second at the 1 s period.
		 */
		private long rest = 0; // 静止时间
		private boolean restFlag = true; // 静止标志点

		boolean calculateRest(int[] accel) {
			/*
			 * 瞬时前后数据对比
			 */
			if (Math.abs(accel[0]) < 10 && Math.abs(accel[1]) < 10 && Math.abs(accel[2]) < 10) {
				return false;
			}

			boolean lastRest = restFlag;

			int diff = 0;
			for (int i = 0; i < 3; i++) {
				difference[i] = accel[i] - accelero[i];
				diff += difference[i] * difference[i];
			}
			// Squared distance from the reference, divided by 1024. diff > 3 needs a squared sum
			// of at least 4096, i.e. a move of 64 units, about 0.06 g.
			diff /= 1024;

			if (diff > 3) { // 运动开始,sensitive可变
				if (restFlag) {
					Pedometer.this.onRestEnd((int) rest);
					restFlag = false;
				}

				// record new
				for (int i = 0; i < 3; i++) {
					accelero[i] = accel[i];
				}

				count = 0;
			} else {
				// While moving, REST_COUNT + 1 = 301 consecutive quiet samples switch to rest. Any
				// motion sample resets count.
				if (!restFlag) {
					count++;
					if (count > REST_COUNT) {
						restFlag = true;
						rest = REST_SECOND;
						Pedometer.this.onRestBegin();
					}
				} else {
					rest++;
				}
			}
			return restFlag ^ lastRest; // 静止状态改变
		}

		boolean isRest() {
			return restFlag;
		}
	}

	public void setStep(int step) {
		pedo.stepCount = step;
	}

	public int getStep() {
		return pedo.stepCount;
	}

	public void setCalories(float calorie) {
		pedo.calories = calorie;
	}
	
	public float getCalories() {
		return pedo.calories;
	}

	/**
	 * 步数和卡路里更新回调
	 * 
	 * @param currentStep
	 * @param currentCalories
	 */
	public void onUpdate(int currentStep, float currentCalories) {
	}

	/**
	 * 步数更新回调
	 * 
	 * @param currentStep
	 */
	public void onStepUpdate(int currentStep) {
	}

	/**
	 * 卡路里消耗值
	 * 
	 * @param currentCalories
	 */
	public void onCaloriesUpdate(float currentCalories) {
	}

	/**
	 * 单位时间输出验证次数，最为进度条的进度
	 * 
	 * @param count
	 */
	public void onValidate(int count) {
	}

	/**
	 * 静止结束
	 * @param seconds
	 */
	public void onRestEnd(int seconds) {
	}

	/**
	 * 静止开始
	 */
	public void onRestBegin() {
	}
}
