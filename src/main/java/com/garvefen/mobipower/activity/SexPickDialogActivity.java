/*
 * Lets a signed-in user set their profile sex to man or woman. onCreate reads the stored value
 * from SharePreferencesEditHelper and highlights the matching image. A tap without a stored user
 * token only shows a login prompt and opens UserLoginActivity, and the dialog stays open. With a
 * token, the tap highlights the choice, sends the new sex to the server through ChangeProfileTask,
 * saves it locally and finishes at once, so the local value does not wait for or depend on the
 * server reply.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class SexPickDialogActivity extends Activity implements View.OnClickListener {
	
	private ImageView mPickManIv, mPickWomanIv;
	
	/**
	 * True means man and false means woman; this boolean goes into the request's profile.sex
	 * field. It stays true when the stored value matches neither constant, and then neither image
	 * starts highlighted.
	 */
	private boolean sex = true;
	
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sex_pick_layout);
		MobiApplication.setMIUI6(this);
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		mPickManIv = (ImageView) this.findViewById(R.id.pick_man_iv);
		mPickWomanIv = (ImageView) this.findViewById(R.id.pick_woman_iv);
		
		mPickManIv.setOnClickListener(this);
		mPickWomanIv.setOnClickListener(this);
		
		int sexValue = mSharePreferencesEditHelper.getUserSex();
		
		if (sexValue == Constants.SEX_MAN) {
			sex = true;
			mPickManIv.setBackgroundResource(R.drawable.sex_man_press);
		} else if (sexValue == Constants.SEX_WOMAN) {
			mPickWomanIv.setBackgroundResource(R.drawable.sex_woman_press);
			sex = false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pick_man_iv:
			if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
				Utils.showToast(this, "请您先登录");
				
				Intent intent = new Intent(SexPickDialogActivity.this, UserLoginActivity.class);
				this.startActivity(intent);
			} else {
				sex = true;
				// Both images are set on each pick so the other one loses its pressed look;
				// onCreate only ever sets the stored one.
				mPickManIv.setBackgroundResource(R.drawable.sex_man_press);
				mPickWomanIv.setBackgroundResource(R.drawable.sex_woman_unpress);
			
				if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
					try {
			        	// The body is nested, e.g.
			        	// {"profile":{"sex":true},"user_token":"<token>"}.
			        	JSONObject obj = new JSONObject();
			        	JSONObject detailObj = new JSONObject();
			        	detailObj.put("sex", sex);
			        	obj.put("profile", detailObj);
			        	obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
			            ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
			            mChangeProfileTask.execute(obj);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }	
				}
			
				// The preference is written right after execute returns, before the request
				// completes, so the new sex stays stored locally even if the request fails.
				mSharePreferencesEditHelper.setUserSex(Constants.SEX_MAN);	
				finish();
			}
			
			break;
			
		case R.id.pick_woman_iv:
			if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
				Utils.showToast(this, "请您先登录");
				
				Intent intent = new Intent(SexPickDialogActivity.this, UserLoginActivity.class);
				this.startActivity(intent);
			} else {
				sex = false;
				mPickManIv.setBackgroundResource(R.drawable.sex_man_unpress);
				mPickWomanIv.setBackgroundResource(R.drawable.sex_woman_press);
				
	            try {
		        	JSONObject obj = new JSONObject();
		        	JSONObject detailObj = new JSONObject();
		        	detailObj.put("sex", sex);
		        	obj.put("profile", detailObj);
		        	obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
		            ChangeProfileTask mChangeProfileTask = new ChangeProfileTask();
		            mChangeProfileTask.execute(obj);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }	
				mSharePreferencesEditHelper.setUserSex(Constants.SEX_WOMAN);
				finish();
			}
		
			break;
		}
	}
	
	
    /**
     * Sends one profile JSON to Constants.CHANGE_PROFILE off the main thread and only reports
     * certain failures; it changes no activity state.
     */
    private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Stays null when the parameter is null or the HTTP call throws.
            JSONObject object = null;
            try {
                String url = Constants.CHANGE_PROFILE;
                if (params[0] != null) {
                    object = new HttpClient().uploadJsonObject(url, params[0]);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // When the request produced no result, result is null here; the exception from
                // getString is caught below and no message is shown.
                String status = result.getString("status");
                // Success needs no action because the sex was already saved and the activity
                // already finished.
                if (status.equals("success")) {

                } else if (status.equals("failed")) {
                    int reason_code = result.getInt("reason_code");
                    // Only 4001 (shown as a missing token) and 4002 (shown as an unknown user)
                    // produce a message; other codes are silent.
                    switch (reason_code) {
                        case 4001:
                            Utils.showToast(SexPickDialogActivity.this,"用户token缺失");
                            break;
                        case 4002:
                            Utils.showToast(SexPickDialogActivity.this,"用户不存在");
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	
	
	
}
