/*
 * Sends a typed phone number to the SMS authentication endpoint and fills a code from an incoming
 * text back into the screen. Tapping submit builds a MOB_BIND request with the number as to_number
 * and runs it in UploadTelephoneNumTask. That task shows a toast on success or on the
 * SMS_AUTHENTICATE_FAILED code. A SmsReceiver, registered in onCreate and unregistered in
 * onDestroy, watches incoming SMS while the activity exists. It pulls the first six digits from
 * each message part and writes them into the same telephone field, replacing the number.
 */
package com.garvefen.mobipower.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmsAuthenticateActivity extends BaseActivity{
	private EditText mTelephoneEt;
	
	private Button mSubmmitBtn;
	
	private UploadTelephoneNumTask mUploadTelephoneNumTask;
	
	private SmsReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_auth_layout);
		
		MobiApplication.setMIUI6(this);
		
		mTelephoneEt = (EditText) this.findViewById(R.id.telephone_et);
		mSubmmitBtn = (Button) this.findViewById(R.id.submmit_btn);
		
		mSubmmitBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					JSONObject obj = new JSONObject();
					// Each tap starts a new task with the field's current text; no format check
					// happens here, so an empty or partial number is sent as is.
					obj.put("request_type", "MOB_BIND");
					obj.put("to_number", mTelephoneEt.getText().toString());
					mUploadTelephoneNumTask = new UploadTelephoneNumTask();
					mUploadTelephoneNumTask.execute(obj);			
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Registering at runtime ties the receiver to this activity's lifetime, and onDestroy must
		// unregister this same instance.
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.provider.Telephony.SMS_RECEIVED"); 		
		mReceiver = new SmsReceiver();
		registerReceiver(mReceiver, filter);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	private class SmsReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()  
                    .equals("android.provider.Telephony.SMS_RECEIVED"))  
            {  
            	Bundle bundle = intent.getExtras();   
                if (bundle != null)  
                {  
                    // Each entry is the raw PDU of one part of the message; a text that arrives in
                    // several parts is handled part by part, so each part's digits are read
                    // separately.
                    Object[] pdus = (Object[]) bundle.get("pdus");                     
                    final SmsMessage[] messages = new SmsMessage[pdus.length];  

                    for(int i=0; i < pdus.length; i++) {  
                        messages[i] = SmsMessage.createFromPdu( (byte[]) pdus[i] );  
                        String smsContent = messages[i].getMessageBody();
                        
                        String regEx="[^0-9]"; 
                        Pattern pattern = Pattern.compile(regEx);  
                        Matcher matcher = pattern.matcher(smsContent.toString());  
                        
                        // Every non-digit is removed, so "Code 123456, valid 5 min" becomes
                        // "1234565" and the substring below keeps "123456".
                        String authCode = matcher.replaceAll("").trim().toString();
                        // messages without a six-digit code are ignored
                        if (authCode.length() < 6) {
                            continue;
                        }
                        authCode = authCode.substring(0, 6);
                        
                        Toast.makeText(context, authCode, 
                                Toast.LENGTH_LONG).show();
                        
                        // Each qualifying part overwrites the field, so the last part with at
                        // least six digits wins.
                        mTelephoneEt.setText(authCode);
                    }                                          
                }               
            }
		}
	}
	
    private class UploadTelephoneNumTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Stays null when the argument is null or the upload throws.
            JSONObject object=null;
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
                // With a null result, getString throws and the catch below logs it without a
                // toast; reason codes other than SMS_AUTHENTICATE_FAILED are also silent.
                String status = result.getString("status");
                if (status.equals("success")) {
                    Utils.showToast(SmsAuthenticateActivity.this, "手机号上传成功");
                } else if (status.equals("failed")) {
                    int reason_code = result.getInt("reason_code");
                    switch (reason_code) {
                        case Constants.SMS_AUTHENTICATE_FAILED:
                        	Utils.showToast(SmsAuthenticateActivity.this, "短息发送失败");
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
