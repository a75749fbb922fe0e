/*
 * Edits the user's signature, capped at 30 characters, with a live character counter. The saved
 * signature fills the field and the counter on start. A TextWatcher updates the count and trims
 * input past the cap. Saving needs a stored token; otherwise the login screen opens. With a token,
 * ChangeProfileTask posts {"profile":{"person_word":...},"user_token":...} to CHANGE_PROFILE, and
 * the signature is saved locally and the screen closed only on a "success" reply.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class UserSignaturesInputActivity extends BaseActivity {
	private EditText mSignaturesEt;
	/**
	 * Shows the current length of the field, set from the saved signature on start and refreshed
	 * on every edit.
	 */
	private TextView mCurrentNumOfWordsTv;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	//最大输入长度
	private int maxNum = 30; 
	// 监听改变中的光标前面位置
	private int selectionStart = 0;
	// 监听改变中的光标末尾位置
	private int selectionEnd = 0; 
	// 储存监听改变中的输入内容
	private CharSequence temp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_signatures_input_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper= new SharePreferencesEditHelper(UserSignaturesInputActivity.this);
		String signature=mSharePreferencesEditHelper.getUserSignture();
		mSignaturesEt=(EditText)findViewById(R.id.signatures_et);
		mCurrentNumOfWordsTv=(TextView)findViewById(R.id.current_num_of_words_tv);
		mSignaturesEt.setText(signature);
		mSignaturesEt.setSelection(signature.length());
		// The counter starts at the saved signature's length, e.g. 12 for a 12-character
		// signature.
		mCurrentNumOfWordsTv.setText(String.valueOf(signature.length()));
		//输入文字数量监听
		mSignaturesEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the changed text so that afterTextChanged can compare its length with
				// maxNum.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The count is set before trimming. The delete below changes the Editable and
				// re-runs this watcher, so the count shown ends at the trimmed length, e.g. 31 and
				// then 30.
				mCurrentNumOfWordsTv.setText(String.valueOf(s.length()));
				selectionStart = mSignaturesEt.getSelectionStart();
				selectionEnd = mSignaturesEt.getSelectionEnd();
				if (temp.length() > maxNum) {
					// Removes the single character before the cursor, e.g. a 31st letter typed at
					// the end with the cursor at 31 deletes range 30 to 31.
					s.delete(selectionStart-1, selectionEnd);
					int tempSelection = selectionEnd;
					mSignaturesEt.setText(s);
					mSignaturesEt.setSelection(tempSelection);//设置光标在最后
				}
			}
		});
		
		//返回
		findViewById(R.id.back_icon_iv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		//保存
		findViewById(R.id.save_icon_iv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a token nothing is sent and this screen stays open under the login
				// screen.
				if(Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())){
					Utils.showToast(UserSignaturesInputActivity.this, "请您先登录");
					Intent intent = new Intent(UserSignaturesInputActivity.this,
							UserLoginActivity.class);
					startActivity(intent);
				}else{
					try{
						JSONObject obj=new JSONObject();
						JSONObject detailObj=new JSONObject();
						// The server's profile field for the signature is "person_word"; the text
						// is sent as typed, even when empty.
						detailObj.put("person_word", mSignaturesEt.getText().toString());
						obj.put("profile", detailObj);
						obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
						ChangeProfileTask mChangeProfileTask=new ChangeProfileTask();
						mChangeProfileTask.execute(obj);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});

	}
	

	
	/**
	 * 用户个性签名改变请求
	 */
	private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// A null request is skipped, and any upload exception leaves the result null, which
			// onPostExecute reports as a network failure.
			JSONObject result = null;
			try {

				String url = Constants.CHANGE_PROFILE;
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
			// After a network failure the screen stays open, so the user can press save again.
			if (result == null) {
				Utils.showToast(UserSignaturesInputActivity.this, "数据请求处理失败,请检查网络并重试");
				return;
			}
			try {

				String status = result.getString("status");
				if (status.equals("success")) {
					// Preferences change only after the server confirms, so a failed save leaves
					// the stored signature untouched.
					mSharePreferencesEditHelper.setUserSignture(mSignaturesEt.getText().toString());
					Utils.showToast(UserSignaturesInputActivity.this, "保存成功");

					finish();
				} else if (status.equals("failed")) {
					int reasonCode = result.getInt("reason_code");
					// Only 4001 and 4002 produce a message; other codes are silent, and the screen
					// stays open on any failure.
					switch (reasonCode) {
					case 4001:
						Utils.showToast(UserSignaturesInputActivity.this, "用户token缺失");
						break;
					case 4002:
						Utils.showToast(UserSignaturesInputActivity.this, "用户不存在");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
