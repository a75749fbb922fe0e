/*
 * Drives email sign-up: on creation it loads a captcha image and its answer from the server and
 * opens a warning screen, then checks the form when the register button is pressed. Valid input
 * goes to registerUser, which builds a JSON body with the email, a Base64 form of the password and
 * device identifiers, then runs UserRegisterTask. On success that task saves the token and a hash
 * of the password, then chains BindEmailTask to bind the email to the new token. Only after
 * binding succeeds is the email stored, the database folder switched to the token and the screen
 * closed; isRequesting and refreshNum are the shared state that limit repeat requests.
 */
package com.garvefen.mobipower.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.DrawableManager;
import com.garvefen.mobipower.util.ImageOper;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.TelephonyInfo;
import com.garvefen.mobipower.util.Utils;

import java.util.UUID;

import org.json.JSONObject;

/*
 * 邮箱注册界面
 */
public class UserEmailRegisterActivity extends BaseActivity implements View.OnClickListener{
    private ImageView mBackIconIv;
    private TextView mUserAgreementTv;
    private EditText mEmailEt;
    private EditText mPasswordEt;
    private EditText mPasswordConfirmEt;
    private EditText mAuthCodeEt;
    private ImageView mAuthCodeIv;
    private ImageView mRefreshAuthCodeIv;
    private RelativeLayout mGetAuthCodeRelativeLayout;
    private ProgressBar mAuthGettingProgressBar;
    private Button mRegisterBtn;
    
    /**
     * Replaced with a new instance on each refresh because an AsyncTask can be executed only once.
     */
    private GetAuthPicTask mGetAuthPicTask;
    /**
     * Filled from the "ans_str" field of the captcha response and compared case-insensitively with
     * the typed code, so with an answer "aB3d" the input "AB3D" passes; until a response arrives
     * it stays empty, so any non-empty input fails.
     */
    private String authPicAnswerStr = "";//用于和用户输入的字符串作比较
    /**
     * Counts only manual refreshes; the load in onCreate is not counted, so at most seven captcha
     * requests happen (one initial plus six refreshes), and the counter is never reset while this
     * activity lives.
     */
    private int refreshNum = 0;//刷新次数，默认最多可刷新6次
    private SharePreferencesEditHelper mSharePreferencesEditHelper;
    private UserRegisterTask mUserRegisterTask;
    private TelephonyInfo info;
    /**
     * True from the moment a registration task starts until its onPostExecute runs, so repeated
     * taps cannot start a second request.
     */
    private boolean isRequesting = false;
    
    /**
     * Saved from a successful registration response and later used by BindEmailTask as the
     * database folder name.
     */
    private String mUserToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_register_layout);
        
        MobiApplication.setMIUI6(this);
        info = new TelephonyInfo(UserEmailRegisterActivity.this);
        mSharePreferencesEditHelper = new SharePreferencesEditHelper(UserEmailRegisterActivity.this);
        //初始化控件
        mBackIconIv = (ImageView)findViewById(R.id.back_icon_iv);
        mEmailEt = (EditText)findViewById(R.id.email_et);
        mUserAgreementTv = (TextView)findViewById(R.id.user_agreement_tv);
        mGetAuthCodeRelativeLayout = (RelativeLayout)findViewById(R.id.get_auth_code_rl);
        mPasswordEt = (EditText)findViewById(R.id.password_et);
        mPasswordConfirmEt = (EditText)findViewById(R.id.password_confirm_et);
        mAuthCodeEt = (EditText)findViewById(R.id.auth_code_et);
        mAuthGettingProgressBar = (ProgressBar)findViewById(R.id.auth_getting_pb);
        mRefreshAuthCodeIv = (ImageView)findViewById(R.id.refresh_auth_code_iv);
        mAuthCodeIv = (ImageView)findViewById(R.id.auth_code_iv);
        mRegisterBtn = (Button)findViewById(R.id.register_btn);
        
        mBackIconIv.setOnClickListener(this);
        mRefreshAuthCodeIv.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mUserAgreementTv.setOnClickListener(this);
        findViewById(R.id.goto_login_tv).setOnClickListener(this);
        
        //初始化获取验证码图片的对象
        mGetAuthPicTask = new GetAuthPicTask();
        // First captcha load; it does not use up a refresh.
        mGetAuthPicTask.execute();
        
        // The warning screen is started on top of this one each time the activity is created.
        Intent intent = new Intent(this,WarningDialogActivity.class);
        startActivity(intent);
        findViewById(R.id.change_tel_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserEmailRegisterActivity.this, UserTelRegisterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_alpha_in, R.anim.activity_alpha_out);
				// Finishing here swaps this screen for the phone sign-up screen instead of
				// stacking them.
				finish();
			}
		});
    }@Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.back_icon_iv:
            finish();
            break;
        case R.id.refresh_auth_code_iv:
            // The network is checked before counting, so an offline tap does not use up a refresh.
            if(!NetUtil.checkNetStatus(UserEmailRegisterActivity.this)){
                Utils.showToast(UserEmailRegisterActivity.this, "当前无网络连接,请连接网络");
                return;
            }
            // Counts 0 through 5 allow a refresh, so the sixth refresh raises the count to 6 and
            // every later tap shows the limit message.
            if(refreshNum < 6){
                mGetAuthPicTask = new GetAuthPicTask();
                mGetAuthPicTask.execute();
                refreshNum++;
            }else{
                Utils.showToast(UserEmailRegisterActivity.this, "刷新已达最大次数,请稍后再试");
            }
            break;
        case R.id.register_btn:
            if(Utils.isEmpty(mEmailEt.getText().toString())){
                Utils.showToast(UserEmailRegisterActivity.this, "邮箱不能为空,请检查");
                return;
            }
            if(!Utils.isEmail(mEmailEt.getText().toString().trim())){
                Utils.showToast(UserEmailRegisterActivity.this, "邮箱格式不正确,请检查");
                return;
            }
            // The bounds are inclusive and measured on the untrimmed text: 8 and 30 characters
            // pass, 7 and 31 fail, while the next check runs on the trimmed text.
            if(mPasswordEt.getText().toString().length() < 8 || mPasswordEt.getText().toString().length() > 30){
                Utils.showToast(UserEmailRegisterActivity.this, "密码长度请介于8位和30位之间");
                return;
            }
            if(!Utils.checkPassword(mPasswordEt.getText().toString().trim())){
                Utils.showToast(UserEmailRegisterActivity.this, "密码应至少同时包含字母和数字");
                return;
            }
            // Compared exactly, without trimming, so a trailing space in only one field counts as
            // a mismatch.
            if(!mPasswordEt.getText().toString().equals(mPasswordConfirmEt.getText().toString())){
                Utils.showToast(UserEmailRegisterActivity.this, "两次密码输入不一致");
                return;
            }
            if(Utils.isEmpty(mAuthCodeEt.getText().toString())){
                Utils.showToast(UserEmailRegisterActivity.this, "验证码不能为空,请检查");
                return;
            }
            // The typed code is checked locally against the answer the server sent with the image;
            // only a match reaches registerUser.
            if(authPicAnswerStr.equalsIgnoreCase(mAuthCodeEt.getText().toString())){
              registerUser();
            }else{
                Utils.showToast(UserEmailRegisterActivity.this, "验证码输入错误,请检查");
            }
            break;
        case R.id.user_agreement_tv:
            Intent agreementIntent = new Intent(UserEmailRegisterActivity.this, UserAgreementActivity.class);
            startActivity(agreementIntent);
            break;
        case R.id.goto_login_tv:
            Intent gotoIntent = new Intent(UserEmailRegisterActivity.this, UserLoginActivity.class);
            startActivity(gotoIntent);
            finish();
            break;
        }
    }
	/********************************** 用户相关操作 ********************************************/
    /**
     * 用户注册
     */
    public void registerUser(){
        // Any exception while gathering identifiers or building the JSON is only printed, and
        // registration does not start.
        try {
			String device_id = info.getIMEI();
			String android_id = info.getDeviceId(UserEmailRegisterActivity.this);
			String simNumber = info.getSIM();
			UUID deviceUuid = null;
			// The UUID is built only when a SIM value is present; otherwise the "uuid" key is left
			// out of the request.
			if (simNumber != null) {
				// The most significant half is the android_id hash; the least significant half is
				// the device_id hash shifted left 32 bits and OR-ed with the SIM hash, e.g. hashes
				// 1 and 2 give 0x0000000100000002.
				deviceUuid = new UUID(android_id.hashCode(), ((long) device_id.hashCode() << 32) | simNumber.hashCode());
			}
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			String macAddress = wifiInfo.getMacAddress();
            JSONObject obj = new JSONObject();
            //拼接注册的必要信息
            obj.put("email", mEmailEt.getText().toString());
            String passwordStr = mPasswordEt.getText().toString();
            // Base64.DEFAULT ends its output with a newline, which becomes part of the value sent;
            // "abc12345" becomes "YWJjMTIzNDU=" followed by a newline.
            String passwordEncode = new String(Base64.encode(passwordStr.getBytes("UTF-8"), Base64.DEFAULT));
            obj.put("password", passwordEncode);
            obj.put("duid", device_id);
            obj.put("mac_wifi", macAddress);
            obj.put("androidId", android_id);
            if(deviceUuid != null) obj.put("uuid", deviceUuid.toString());
            
            // The network check comes after the JSON is built, so identifiers are collected even
            // when no request follows; when offline, isRequesting stays false.
            if(!NetUtil.checkNetStatus(UserEmailRegisterActivity.this)){
                Utils.showToast(UserEmailRegisterActivity.this, "当前无网络连接,请连接网络");
                return;
            }
            // While a request is in flight, further valid taps are ignored without any message.
            if(!isRequesting){
                mUserRegisterTask = new UserRegisterTask();
                mUserRegisterTask.execute(obj);
                isRequesting = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // ********************************** 网络访问辅助类 ***********************************
    /* 获取验证码图片的网络请求 */
    private class GetAuthPicTask extends AsyncTask<Void, Void, JSONObject> {
    	@Override
    	protected JSONObject doInBackground(Void... params) {
    		JSONObject object = null;
    		try {
    			String url = Constants.REG_PIC;
    			object = new HttpClient().get(url).asJSONObject();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return object;
    	}

    	@Override
    	protected void onPostExecute(JSONObject result) {
    		try {
    			if (result != null) {
    				// Requires status_code 200, then reads ans_pic as the image path and ans_str
    				// as the expected answer; the answer is stored even when the path is empty.
    				if (result.getInt("status_code") == 200) {
    					String path = result.getString("ans_pic");
    					authPicAnswerStr = result.getString("ans_str");
    					if (!Utils.isEmpty(path)) {
    						// The container's size is read when the result arrives, and the bitmap
    						// is scaled to it before display.
    						final int mWidth = mGetAuthCodeRelativeLayout.getWidth();
    						final int mHeight = mGetAuthCodeRelativeLayout.getHeight();

    						// The manager may hand back a drawable directly or deliver one through
    						// the callback; both branches scale the bitmap the same way, show the
    						// image and hide the progress bar.
    						Drawable drawable =	DrawableManager.getInstance().fetchDrawableOnThread(
    										path, new DrawableManager.ImageCallback() {
    											@Override
    											public void imageLoaded(Drawable imageDrawable, String imageUrl) {
    												if (imageDrawable != null) {
    													Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
    													bitmap = ImageOper.createBitmapThumbnail(bitmap,
    																	mWidth, mHeight);
    													mAuthCodeIv.setImageBitmap(bitmap);
    													mAuthCodeIv.setVisibility(View.VISIBLE);
    													mAuthGettingProgressBar.setVisibility(View.GONE);
    												}
    											}
    										});
    						if (drawable != null) {
    							Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    							bitmap = ImageOper.createBitmapThumbnail(bitmap, mWidth,
    											mHeight);
    							mAuthCodeIv.setImageBitmap(bitmap);
    							mAuthCodeIv.setVisibility(View.VISIBLE);
    							mAuthGettingProgressBar.setVisibility(View.GONE);
    						}
    					} else {
    						Utils.showToast(UserEmailRegisterActivity.this, "验证码图片获取失败,请检查网络并重试");
    					}
    				} else {
    					Utils.showToast(UserEmailRegisterActivity.this, "验证码图片获取失败,请检查网络并重试");
    				}
    			} else {
    				Utils.showToast(UserEmailRegisterActivity.this, "验证码图片获取失败,请检查网络并重试");
    			}

    		} catch (Exception e) {
    			// A JSON error, such as a missing ans_pic or ans_str, is only printed and leaves
    			// the earlier answer and image in place.
    			e.printStackTrace();
    		}
        }
    }
    
    /* 用户注册的网络请求 */
    private class UserRegisterTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject object = null;
            try {
            	String url = Constants.USER_REGISTER;
            	// A null body yields a null result, which onPostExecute reports as a failed
            	// request.
            	if(params[0]!= null){
            		object = new HttpClient().uploadJsonObject(url, params[0]);
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            if(result != null){
                try {
                	String status = result.getString("status");
                	if(status.equals("success")){
                		// On "success" the stored password is the value Utils.md5Sign returns for
                		// the current password field, not the Base64 text that was sent.
                		String user_token = result.getString("user_token");
    					// An empty token skips saving, yet the bind step below still runs with
    					// that empty token.
    					if(!Utils.isEmpty(user_token)) {
    						mUserToken = user_token;
    						mSharePreferencesEditHelper.setUserPass(Utils.md5Sign(mPasswordEt.getText().toString()));
    						mSharePreferencesEditHelper.setUserToken(user_token);
    					}
    					try {
    						JSONObject obj = new JSONObject();
    						obj.put("user_token", user_token);
    						obj.put("new_email", mEmailEt.getText().toString());
    						// sms_result is always sent as true from this screen.
    						obj.put("sms_result", true);
    						BindEmailTask mBindEmailTask = new BindEmailTask();
    						mBindEmailTask.execute(obj);
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
                	}else if(status.equals("failed")){
                		// Reason codes not listed here show no message, and a status other than
                		// "success" or "failed" also shows nothing.
                		switch(result.getInt("reason_code")){
    					case Constants.REG_MISSING_MOBILE_EMAIL:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户邮箱/手机缺失");
    						break;
    					case Constants.REG_BOTH_MOBILE_EMAIL:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户填写手机和邮箱(只能二选一)");
    						break;
    					case Constants.REG_MISSING_TOKEN:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户token缺失");
    						break;
    					case Constants.REG_MISSING_PASSWD:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户密码缺失");
    						break;
    					case Constants.REG_INVALID_MOBILE_NUM:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户手机号不合法");
    						break;
    					case Constants.REG_EXISTING_USER:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户已经注册");
    						break;
    					case Constants.REG_GEN_TOKEN_FAILED:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户token生成失败");
    						break;
    					case Constants.REG_NEW_MAIL_TOOLONG:
    						Utils.showToast(UserEmailRegisterActivity.this, "用户email长度超长");
    						break;
    					}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Utils.showToast(UserEmailRegisterActivity.this, "数据请求处理失败,请检查网络并重试");
            }
            // Reset in every outcome, including a null result or a caught JSON error, so the
            // register button works again; this happens before the chained bind request finishes.
            isRequesting = false;
        }
    }
    
    /* 绑定邮箱的网络请求 */
	private class BindEmailTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.BIND_EMAIL;
				// A null body yields a null result, which onPostExecute reports as a failed
				// request.
				if(params[0]!= null) object = new HttpClient().uploadJsonObject(url, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Utils.showToast(UserEmailRegisterActivity.this, "数据请求处理失败,请检查网络并重试");
				return;
			}
			try {
				String status = result.getString("status");
				if (status.equals("success")) {
					// The email is saved first, then the token is stored as the database folder
					// name before the database manager is reset; the screen closes only on this
					// path.
					mSharePreferencesEditHelper.setUserBindingEmail(mEmailEt.getText().toString().trim());
					Utils.showToast(UserEmailRegisterActivity.this, "恭喜您,注册成功");
					Utils.showToast(UserEmailRegisterActivity.this, "请到个人资料页修改您的基本信息");
					mSharePreferencesEditHelper.setDatabaseFolderName(mUserToken);
					DatabaseResetHepler.resetDatabaseManager(UserEmailRegisterActivity.this);
					finish();
				}else if(status.equals("failed")){
					// Reason codes not listed, and any other status, leave the screen open with no
					// message even though registration already succeeded.
					switch (result.getInt("reason_code")) {
					case Constants.CHGEMAIL_MISSING_OLD_MAIL:
						Utils.showToast(UserEmailRegisterActivity.this, "旧邮箱缺失");
						break;
					case Constants.CHGEMAIL_MISSING_NEW_MAIL:
						Utils.showToast(UserEmailRegisterActivity.this, "新邮箱缺失");
						break;
					case Constants.CHGEMAIL_MISSING_USER_TOKEN:
						Utils.showToast(UserEmailRegisterActivity.this, "用户token缺失");
						break;
					case Constants.CHGEMAIL_SMS_VERIFICATION_RESULT_FAILED:
						Utils.showToast(UserEmailRegisterActivity.this, "验证码验证失败");
						break;
					case Constants.CHGEMAIL_USER_NOT_EXIST:
						Utils.showToast(UserEmailRegisterActivity.this, "用户不存在");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
