/*
 * Every two hours a background thread wakes the main-thread handler, which reads the stored QQ
 * health credentials and uploads a daily activity summary through an AsyncTask. Steps and calories
 * come from pedometer update broadcasts and are kept in fields between reports. Each report
 * rebuilds duration from today's stay-point records and derives distance and goal achievement from
 * calories, steps and stored user settings. The fields are written on the main thread before the
 * task starts and read on its worker thread. onDestroy stops the loop, drops any pending report
 * and unregisters the receiver.
 */
package com.garvefen.mobipower.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class PushService extends Service {

    /**
     * The sender loop checks this only after each sleep; it is volatile so the write from
     * onDestroy on the main thread is seen by that thread.
     */
    private volatile boolean isSend2QQCenterRunning = true;

    /**
     * Interval between reports: 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours, so the first report
     * comes one full interval after onCreate.
     */
    private int send2QQCenterSpan = 2 * 60 * 60 * 1000;

    private ServiceBroadcastReceiver mReceiver;

    private SharePreferencesEditHelper mSharePreferencesEditHelper;

    private UploadInfo2QQCenterTask mUploadInfo2QQCenterTask;

    private SendInfo2QQCenterThread mSendInfo2QQCenterThread;

    /**
     * Steps and calories hold the last broadcast values, zero until the first broadcast arrives;
     * the fields below them are recomputed at each report.
     */
    private int steps;
    private int calories;
    private int distance;
    private int targetSteps;
    private int achieve;
    /**
     * Set at each report to the current time in whole seconds since the epoch.
     */
    private int dataCreateTime;
    private int durationTime;

    private String openId;
    private String token;
    private String pf;

    /**
     * Returning null means clients can start this service but not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the thread starts, so the handler always finds it when the first report
        // fires.
        mSharePreferencesEditHelper = new SharePreferencesEditHelper(PushService.this);
        mSendInfo2QQCenterThread = new SendInfo2QQCenterThread();
        mSendInfo2QQCenterThread.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocAndPedoService.ACTION_PEDOMETER_UPDATE);
        mReceiver = new ServiceBroadcastReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, without the original intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the loop at once: the sleeping thread sends no further report, nor a queued one.
        isSend2QQCenterRunning = false;
        mSendInfo2QQCenterThread.interrupt();
        mHandler.removeMessages(1);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread constructing the
     * service, the main thread, and every report runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Credentials are reread at each report so a newer login is picked up; they must be
            // set before the task starts, because the task reads these fields.
            token = mSharePreferencesEditHelper.getQQHealthToken();
            openId = mSharePreferencesEditHelper.getQQHealthOpenId();
            pf = mSharePreferencesEditHelper.getQQHealthPf();
            sendInfo2QQCenter();
        }
    };

    /**
     * 发送数据到腾讯云服务器
     */
    public void sendInfo2QQCenter() {
        try {
            StayPointDatabaseManager mStayPointDatabaseManager = StayPointDatabaseManager.getInstance(PushService.this);
            dataCreateTime = (int) (System.currentTimeMillis() / 1000);

            // Reset first so a day with no records reports zero instead of the previous value.
            durationTime = 0;
            ArrayList<LocationPedoBean> listBean = mStayPointDatabaseManager
                    .getListByDay(System.currentTimeMillis());
            if (listBean != null && listBean.size() > 0) {
                long time = 0;
                // For each record with state 1 this adds its time minus the next record's time;
                // the last record has no successor and is left out. Times 10000 then 4000, the
                // first in state 1, give 6000, stored as 6 after dividing by 1000.
                for (int i = 0; i < listBean.size() - 1; i++) {
                    if (listBean.get(i).getState() == 1) {
                        time += listBean.get(i).getTime() - listBean.get(i + 1).getTime();
                    }
                }
                durationTime = (int) (time * 1.0f / 1000);
            }

            float userHeight = mSharePreferencesEditHelper.getUserHeight();
            // Scales calories by 800/70 and by height relative to 1.75: 140 calories at height
            // 1.75 gives 140 × 800 / 70 × 1 = 1600.
            distance = (int) (calories * 800 * 1.0f / 70 * (userHeight * 1.0f / 1.75f));

            targetSteps = mSharePreferencesEditHelper.getGoalStep();
            // Percentage of the goal, truncated: 5000 of 8000 steps gives 62. A goal of 0 makes
            // the float division infinite, which casts high and is capped to 100 below, or NaN
            // when steps are also 0, which casts to 0.
            achieve = (int) (steps * 1.0f / targetSteps * 100);
            if (achieve >= 100) {
                achieve = 100;
            }

            // A new task is made for each report because an AsyncTask instance can execute only
            // once.
            mUploadInfo2QQCenterTask = new UploadInfo2QQCenterTask();
            mUploadInfo2QQCenterTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps, then posts message 1 to the handler; the interrupt from onDestroy throws out of
     * sleep and ends the thread through the catch.
     */
    @SuppressLint("HandlerLeak")
    private class SendInfo2QQCenterThread extends Thread {
        @Override
        public void run() {
            try {
                while (isSend2QQCenterRunning) {
                    Thread.sleep(send2QQCenterSpan);
                    mHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class ServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Calories arrive as a float and are truncated to an int.
            if (action.equals(LocAndPedoService.ACTION_PEDOMETER_UPDATE)) {
                try {
                    steps = intent.getIntExtra(LocAndPedoService.INTENT_KEY_STEP, 0);
                    calories = (int) intent.getFloatExtra(LocAndPedoService.INTENT_KEY_CALORIES, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 上传情况到腾讯云服务器
     */
    private class UploadInfo2QQCenterTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject object = null;
            try {
                // These fields are read on the worker thread, so a broadcast arriving after the
                // report was computed can change the steps and calories actually sent.
                PostParameter[] p = {
                        new PostParameter("access_token", token),
                        new PostParameter("oauth_consumer_key", Constants.QQ_APP_O_AUTH_CONSUMER_KEY),
                        new PostParameter("openid", openId),
                        new PostParameter("pf", pf),
                        new PostParameter("time", dataCreateTime),
                        new PostParameter("distance", distance), new PostParameter("steps", steps),
                        new PostParameter("duration", durationTime),
                        new PostParameter("calories", calories),
                        new PostParameter("achieve", achieve), new PostParameter("target", targetSteps), };

                String url = Constants.UPLOAD_RUNNING_INFO_TO_TENCENT;
                HttpClient mHttpClient = new HttpClient();
                // The object stays null when the request or JSON parsing throws, and onPostExecute
                // then does nothing.
                object = mHttpClient.post(url, p).asJSONObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if (result != null) {
                    final int ret = result.getInt("ret");
                    final String msg = result.getString("msg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
