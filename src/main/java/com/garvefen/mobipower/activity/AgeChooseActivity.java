/*
 * Lets the user pick a birth year on a horizontal scroll strip and stores the matching age. On
 * create, the saved age is turned into a year against the current calendar year, and the strip is
 * scrolled to that year. Scrolling maps the strip's offset back to a year shown in the text view.
 * Saving stores the age locally and, when a user token exists, sends it to the profile endpoint on
 * a background task whose reply only produces toasts. A fast rightward swipe on the screen acts as
 * back.
 */
package com.garvefen.mobipower.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.HorizontalsScrollViewListener;
import com.garvefen.mobipower.view.ObservableHorizontalScrollView;

import java.util.Calendar;

import org.json.JSONObject;

public class AgeChooseActivity extends BaseActivity implements HorizontalsScrollViewListener, View.OnClickListener {

    // 获得年份
    private float mYear = 1970;
    private ObservableHorizontalScrollView mYearScrollView;
    private TextView yearValueTv;

    private ImageView mBackIconIv;
    private ImageView mSaveIconIv;

    private SharePreferencesEditHelper mSharePreferencesEditHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday_choose_layout);
        MobiApplication.setMIUI6(this);
        mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
        findViewById(R.id.back_icon_iv).setOnClickListener(this);
        mYearScrollView = (ObservableHorizontalScrollView)findViewById(R.id.year_scrollview);
        yearValueTv = (TextView) findViewById(R.id.year_value_tv);
        mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
        mSaveIconIv = (ImageView) findViewById(R.id.save_icon_iv);
        mBackIconIv.setOnClickListener(this);
        mSaveIconIv.setOnClickListener(this);
        mYearScrollView.setScrollViewListener(this);
        int age = mSharePreferencesEditHelper.getUserAge();
        // Inverse of the age calculation in onClick, e.g. stored age 30 in 2024 gives 1994.
        mYear = Calendar.getInstance().get(Calendar.YEAR) - age;
        setBirthdayScrollViewValue();
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x,
            int y, int oldx, int oldy) {
        // Linear mapping across a strip 632dp wide: offset 0 is 1925 and the full width is 1925 +
        // 90 = 2015, so an offset of half the width gives 1970 after rounding.
        mYear = 1925 + (90 * (x * 1.0f /  Utils.dip2pixel(AgeChooseActivity.this, (632))));
        mYear = Math.round(mYear);
        yearValueTv.setText(String.format("%.0f", mYear));
        mYearScrollView.scrollTo(x, y);
    }

    private void setBirthdayScrollViewValue() {
        yearValueTv.setText(String.format("%.0f", mYear));
        // Inverse of the mapping in onScrollChanged, e.g. 1970 gives (1970 - 1925) / 90 = 0.5 of
        // the 632dp width in pixels.
        final int i = (int) (Utils.dip2pixel(AgeChooseActivity.this, 632) * ((mYear - 1925) / 90.0f));
        // The scroll is posted to the view's queue so it runs after onCreate returns rather than
        // during setup.
        mYearScrollView.post(new Runnable() {
            @Override
            public void run() {
                mYearScrollView.scrollTo(i, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_icon_iv:
            finish();
            break;

        case R.id.save_icon_iv: {
            // 2015 is the right end of the strip, so saving is refused there with a not-reached
            // message.
            if (mYear == 2015) {
                Utils.showToast(AgeChooseActivity.this,
                        getResources()
                                .getString(R.string.activity_birthday_choose_not_reach));
                return;
            }

            // The age is based on the current calendar year. It is stored locally below whether or
            // not a token exists or the upload succeeds.
            int age = (int) (Calendar.getInstance().get(Calendar.YEAR) - mYear);
            if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
                try {
                    // The request body has the form {"profile": {"age": n}, "user_token": token}.
                    JSONObject obj = new JSONObject();
                    JSONObject obj2 = new JSONObject();

                    obj2.put("age", age);
                    obj.put("profile", obj2);
                    obj.put("user_token", mSharePreferencesEditHelper.getUserToken());

                    ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
                    mChangeProfileTask.execute(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The screen closes right after the local save without waiting for the upload to
            // finish.
            mSharePreferencesEditHelper.setUserAge(age);
            Utils.showToast(AgeChooseActivity.this, "保存成功");
            finish();
        }
            break;

        default:
            break;
        }
    }

    /**
     * Gesture state for swipe-to-go-back, filled between ACTION_DOWN and ACTION_UP.
     */
    private float xDown;
    private float xMove;
    private float distanceX;
    private float xVeloccity;

    private VelocityTracker tracker = null;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tracker is obtained lazily for each gesture and released on ACTION_UP.
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
        // Velocity is computed in pixels per second. Only the value from the latest move is kept.
        tracker.computeCurrentVelocity(1000); // 初始化速度值 1s为单位
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            xDown = event.getRawX();
            break;
        case MotionEvent.ACTION_MOVE:
            xVeloccity = Math.abs(tracker.getXVelocity()); // 记录移动速度
            xMove = event.getRawX();
            break;
        case MotionEvent.ACTION_UP:
            distanceX = xMove - xDown; // 记录移动距离
            // Only a rightward swipe, meaning a positive distance from the down point to the last
            // move point, that also passes the speed threshold triggers back.
            if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
                    && xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
                onBackPressed();
            }

            // These values are reset so the next gesture does not reuse this one's positions or
            // speed.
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

    /**
     * Posts the profile JSON and reports the server's status on the UI thread.
     */
    private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject result = null;
            try {
                String url = Constants.CHANGE_PROFILE;
                // On a missing argument or any exception, the result stays null, and onPostExecute
                // shows the network failure toast.
                if (params[0] != null) {
                    result = new HttpClient().uploadJsonObject(url, params[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                Utils.showToast(AgeChooseActivity.this, "数据请求处理失败,请检查网络并重试");
                return;
            }
            try {

                String status = result.getString("status");
                // On "success" nothing happens. On "failed", only reason codes 4001 (missing
                // token) and 4002 (unknown user) show a message, and other codes or statuses are
                // ignored.
                if (status.equals("success")) {

                } else if (status.equals("failed")) {
                    int reason_code = result.getInt("reason_code");
                    switch (reason_code) {
                    case 4001:
                        Utils.showToast(AgeChooseActivity.this, "用户token缺失");
                        break;

                    case 4002:
                        Utils.showToast(AgeChooseActivity.this, "用户不存在");
                        break;

                    default:
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
