/*
 * Binds a phone number to the signed-in account after SMS verification. Tapping the get-code row
 * sends a MOB_BIND request through SendSmsTask, whose success stores the server's ver_num. The
 * same tap starts TimeCountDownTask, a thread that posts the remaining seconds to mHandler once a
 * second while isRunning holds; the row stays disabled until the handler gets VERIFY_FINISH.
 * SmsReceiver copies a code from an incoming text into the code field and ends the countdown
 * early. The verify button checks number format, code, login token and password before
 * AddMobileTask sends the binding; on success it saves the number and closes the screen.
 */
package com.garvefen.mobipower.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TelephoneBindActivity extends BaseActivity {
	
	private EditText mTelephoneNumEt, mAuthCodeEt, mPasswordEt;
	
	private TextView mTimeRemainingTv;
	
	private LinearLayout mGetAuthCodeLinear;
	
	private SendSmsTask mSendSmsTask;
	
	private TimeCountDownTask mTimeCountDownTask;
	
	/**
	 * Loop flag read by the countdown thread and written on the main thread. It is set true before
	 * each new countdown and cleared by VERIFY_FINISH and by onDestroy so the thread ends.
	 */
	boolean isRunning = true;
	
	private AddMobileTask mAddMobileTask;
	
	private SmsReceiver mReceiver;
	
	private EditText mOldTelephoneNumEt;
	
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	
	/**
	 * Code the server returned in ver_num; it stays empty until a send succeeds, and while it is
	 * empty every verify attempt is rejected.
	 */
	private String verNumFromServer = "";
	
	/**
	 * Set after AddMobileTask starts and cleared in its onPostExecute whatever the outcome, so
	 * verify taps in between are ignored without a message.
	 */
	boolean isRequesting = false;//标记，当前是否有网络请求
	
	private static final int VERIFY_WAITING = 1001;
	private static final int VERIFY_FINISH = 1002;
	
	/**
	 * Created during construction on the main thread, so its messages run there and may touch
	 * views; the countdown thread and the receiver reach the UI only through it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VERIFY_WAITING:
				mTimeRemainingTv.setText(String.valueOf((Integer) msg.obj));
				break;
			case VERIFY_FINISH:
				// Resets the label to the full 120 seconds and re-enables the get-code row;
				// because isRunning turns false, the countdown thread exits after its current
				// sleep.
				mTimeRemainingTv.setText(String.valueOf(120));
				isRunning = false;
				mGetAuthCodeLinear.setEnabled(true);
				break;
			}
		}
	};	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telephone_bind_layout);
		
		MobiApplication.setMIUI6(this);
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		mTelephoneNumEt = (EditText) this.findViewById(R.id.telephone_num_et);
		mOldTelephoneNumEt = (EditText) this.findViewById(R.id.old_telephone_num_et);
		
		
		String userTelephoneBindingTelNum = mSharePreferencesEditHelper.getUserBindingTelephoneNumber();
		
		// A stored number that passes the phone check is shown in the old-number field, and the
		// main field's hint is changed to ask for the new number.
		if (Utils.checkMobilePhone(userTelephoneBindingTelNum)) {
			
			mOldTelephoneNumEt.setVisibility(View.VISIBLE);
			mOldTelephoneNumEt.setText(userTelephoneBindingTelNum);
			mTelephoneNumEt.setHint("新手机号");
		} 
		
		
		
		mAuthCodeEt = (EditText) this.findViewById(R.id.auth_code_et);
		mTimeRemainingTv = (TextView) this.findViewById(R.id.time_remaining_tv);
		mPasswordEt = (EditText) this.findViewById(R.id.password_et);
		
		boolean isThirdPartyLogin = mSharePreferencesEditHelper.isThridPartyLogin();
		
		// For third-party logins the password field is hidden; the verify step skips the password
		// comparison when the same flag is set.
		if (isThirdPartyLogin) {
			mPasswordEt.setVisibility(View.GONE);
		}
		
		mGetAuthCodeLinear = (LinearLayout) this.findViewById(R.id.get_auth_code_ll);
		mGetAuthCodeLinear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// Nothing is sent and no countdown starts unless the number passes
					// Utils.checkMobilePhone.
					if (Utils.checkMobilePhone(mTelephoneNumEt.getText().toString())) {
						JSONObject obj = new JSONObject();
						obj.put("request_type", "MOB_BIND");
						obj.put("to_number", mTelephoneNumEt.getText().toString());
						mSendSmsTask = new SendSmsTask();
						mSendSmsTask.execute(obj);
						
						// The flag must be true before the thread starts, or its loop exits at
						// once; disabling the row keeps a second countdown from starting while one
						// runs.
						isRunning = true;
						mTimeCountDownTask = new TimeCountDownTask();
						mTimeCountDownTask.start();
						
						mGetAuthCodeLinear.setEnabled(false);
					} else {
						Utils.showToast(TelephoneBindActivity.this, "号码格式不合理");
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		this.findViewById(R.id.back_icon_iv).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TelephoneBindActivity.this.finish();
			}
		});
		
		this.findViewById(R.id.verify_btn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!Utils.checkMobilePhone(mTelephoneNumEt.getText().toString())) {
					Utils.showToast(TelephoneBindActivity.this, "号码格式不合理");
				} else if (Utils.isEmpty(verNumFromServer) || !verNumFromServer.equals(mAuthCodeEt.getText().toString().trim())) {
					Utils.showToast(TelephoneBindActivity.this, "验证码不正确,请检查");	
				} else {
					try {
						if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
							Utils.showToast(TelephoneBindActivity.this, "请您先登录");
							
							Intent intent = new Intent(TelephoneBindActivity.this, UserLoginActivity.class);
							TelephoneBindActivity.this.startActivity(intent);
						} else {
							boolean isThirdPartyLogin = mSharePreferencesEditHelper.isThridPartyLogin();
							
							// The typed password is passed through Utils.md5Sign and compared with
							// the stored user pass, so the stored value must be in that same
							// signed form.
							if (!isThirdPartyLogin && !(Utils.md5Sign(mPasswordEt.getText().toString()).equals(mSharePreferencesEditHelper.getUserPass()))) {
								Utils.showToast(TelephoneBindActivity.this, "请输入用户正确的密码");
							} else {
								JSONObject obj = new JSONObject();
								obj.put("user_token", mSharePreferencesEditHelper.getUserToken());	
								obj.put("mobile_num", mTelephoneNumEt.getText().toString());	
								obj.put("check_sms", true);	
								
								if (!NetUtil.checkNetStatus(TelephoneBindActivity.this)){
									Utils.showToast(TelephoneBindActivity.this, "当前无网络连接,请连接网络");
								} else {
									// A tap while a bind request is in flight does nothing, so
									// only one AddMobileTask runs at a time.
									if (!isRequesting) {
										mAddMobileTask = new AddMobileTask();
										mAddMobileTask.execute(obj);
										
										isRequesting = true;
									} 
								}
								
							}						
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED"); 		
		mReceiver = new SmsReceiver();
		registerReceiver(mReceiver, filter);		
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        unregisterReceiver(mReceiver);
    }

    /**
     * Posts the bind request to Constants.ADD_MOBILE off the main thread. onPostExecute turns the
     * server status into a message and, on success, stores the trimmed number as the bound one and
     * finishes.
     */
    private class AddMobileTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject object=null;
            try {
            	String url = Constants.ADD_MOBILE;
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
			// A null result means the parameter was null or the upload threw, and it gets the
			// generic network-failure message.
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						Utils.showToast(TelephoneBindActivity.this, "手机号绑定成功");
						mSharePreferencesEditHelper.setUserBindingTelephoneNumber(mTelephoneNumEt.getText().toString().trim());
						TelephoneBindActivity.this.finish();
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
							case Constants.BM_MISSING_USER_TOKEN:
								Utils.showToast(TelephoneBindActivity.this, "用户token缺失");
								break;
							case Constants.BM_MISSING_MOBILE_NUM:
								Utils.showToast(TelephoneBindActivity.this, "用户手机号缺失");
								break;
							case Constants.BM_CHECK_SMS_FAILED:
								Utils.showToast(TelephoneBindActivity.this, "用户SMS认证失败");
								break;
							case Constants.BM_USER_NOT_EXISTS:
								Utils.showToast(TelephoneBindActivity.this, "用户不存在");
								break;
							case Constants.BM_USER_MOBILE_ALREADY_BIND:
								Utils.showToast(TelephoneBindActivity.this, "用户手机已被绑定");
								break;
							case Constants.BM_ALREADY_BIND_BY_ANOTHER:
								Utils.showToast(TelephoneBindActivity.this, "用户手机已被别人绑定");
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utils.showToast(TelephoneBindActivity.this, "数据请求处理失败,请检查网络并重试");
			}
            // Cleared outside the try, so any outcome, including a parse failure, allows another
            // verify tap.
            isRequesting = false;
        }
    }

	/**
	 * Requests an SMS code from Constants.SMS_AUTH; only a success reply changes state, by saving
	 * ver_num for the verify check.
	 */
	private class SendSmsTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.SMS_AUTH;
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
				// A null result throws here and is caught below, so verNumFromServer keeps its
				// previous value.
				String status = result.getString("status");
				
				if (status.equals("success")) {
					verNumFromServer = result.getString("ver_num");
				} else if (status.equals("failed")) {
					int reason_code = result.getInt("reason_code");
					switch (reason_code) {
					case Constants.SMS_AUTHENTICATE_FAILED:
						Utils.showToast(TelephoneBindActivity.this,"短息发送失败");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class SmsReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction()  
                    .equals("android.provider.Telephony.SMS_RECEIVED"))  
	            {  
	            	Bundle bundle = intent.getExtras();   
	                if (bundle != null)  
	                {  
						Object[] pdus = (Object[]) bundle.get("pdus");                     
	                    final SmsMessage[] messages = new SmsMessage[pdus.length];  

	                    for(int i=0; i < pdus.length; i++) {  
	                        messages[i] = SmsMessage.createFromPdu( (byte[]) pdus[i] );  
	                        String smsContent = messages[i].getMessageBody();
	                        
	                        String regEx="[^0-9]"; 
	                        Pattern pattern = Pattern.compile(regEx);  
	                        Matcher matcher = pattern.matcher(smsContent.toString());  
	                        
	                        String authCode = matcher.replaceAll("").trim().toString();
	                        
	                        if (authCode != null && authCode.length()> 0 ) {
	                            // Digits after the sixth are dropped, e.g. "1234565" becomes
	                            // "123456"; an exception anywhere in the parsing falls to the
	                            // outer catch and is only logged.
	                            authCode = authCode.substring(0, 6);
	                        	
		                        Toast.makeText(context, authCode, 
			                            Toast.LENGTH_LONG).show();
		                        
		                        mAuthCodeEt.setText(authCode);
		                        
		                        // Ends the countdown as if it had run out, which re-enables the
		                        // get-code row once a code has arrived.
		                        mHandler.sendMessage(mHandler.obtainMessage(VERIFY_FINISH));	                        	
	                        }                       
	                    }                                          
	                }               
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Counts down from 120 once a second on its own thread and posts each value to mHandler. At
	 * zero it posts VERIFY_FINISH, whose handling clears isRunning so the loop stops. A full run
	 * shows 120 down to 1 and ends about 121 seconds after start.
	 */
	private class TimeCountDownTask extends Thread {
		int timeRemaining = 120;
		
		@Override
		public void run() {
			while(isRunning) {
				try {
					if (timeRemaining > 0) {
						mHandler.sendMessage(mHandler.obtainMessage(VERIFY_WAITING, timeRemaining));
						timeRemaining--;
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(VERIFY_FINISH));
					}
					
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	
	
	
}
