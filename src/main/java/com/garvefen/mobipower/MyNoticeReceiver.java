/*
 * Handles the notice broadcast. It reads the step and calorie totals from the second-to-last
 * summary row and compares the steps with the stored goal. It then posts a notification, which
 * opens MainActivity when tapped, saying whether the goal was missed or met. getTime is a separate
 * timestamp formatter.
 */
package com.garvefen.mobipower;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 接收器
 */
public class MyNoticeReceiver extends BroadcastReceiver {
	
	/**
	 * Pre-incremented before each notify, so ids run 11, 12, and so on, and a new notice does not
	 * replace the last one; static, so it is shared by all receiver instances.
	 */
	private static int count = 10;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	public void onReceive(Context context, Intent intent) {
		// 如果接收到 我们规定的action
		if (Constants.ACTION_NOTICE.equals(intent.getAction())) {
			mSharePreferencesEditHelper = new SharePreferencesEditHelper(context);

			// -1 means no data; at least two summary rows are needed, because the row before the
			// last is the one read.
			int step = -1;
			int calorie = -1;
			List<LocationPedoBean> list = StayPointDatabaseManager.getInstance(context).getSummaryList();
			if (list!=null && list.size()>1) {
				step = list.get(list.size()-2).getStep();
				calorie = list.get(list.size()-2).getCalorie();
			}
			
			
			int goalStep = mSharePreferencesEditHelper.getGoalStep();
			
			// 创建通知管理工具
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// 创建通知
			Notification n = new Notification(R.drawable.notification_icon, "莫比动力温馨提示~", System.currentTimeMillis());
			// 设置声音和振动，均为默认
			n.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
			n.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent1 = new Intent(context, MainActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, intent1,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Example: 6000 steps against a goal of 8000 posts the missed text, and 8000 or more
			// posts the met text; with step -1 nothing is posted unless the goal is -1 or lower.
			if (step!=-1&&step < goalStep) {
				n.setLatestEventInfo(context, "您昨天没有达到运动目标哦：", "共计" + step + "步，消耗能量" + calorie + "千卡，继续努力~", contentIntent);
				nm.notify(++count, n);
			} else if (step>=goalStep){
				n.setLatestEventInfo(context, "恭喜您昨天完成了运动目标：", "共计" + step + "步，消耗能量" + calorie + "千卡", contentIntent);
				nm.notify(++count, n);
			}

		}
	}

	
	/**
	 * 将毫秒时间戳格式化为 yyyy/MM/dd HH:mm:ss
	 * 
	 * @param timeInMillis
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime(long timeInMillis) {
		Date date = new Date(timeInMillis);
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return  sdf.format(date);
	}
}
