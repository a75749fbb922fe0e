/*
 * Lets the user enter an old email, a new email and an image verification code, checking both
 * addresses and the code before reporting success. On creation a GetAuthPicTask fetches JSON from
 * Constants.REG_PIC in the background; on the UI thread it stores the expected answer in
 * authPicAnswerStr and loads the image through DrawableManager into the view. The refresh button
 * repeats the fetch a limited number of times. Submitting checks that both fields are non-empty
 * and valid addresses, then compares the trimmed code with the stored answer and shows a success
 * toast on a match.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.DrawableManager;
import com.garvefen.mobipower.util.ImageOper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class ModifyEmailActivity extends Activity implements View.OnClickListener {

	private EditText mOldEmailEt;              // 旧邮箱
	private EditText mNewEmailEt;              // 新邮箱
	private EditText mAuthCodeEt;              // 验证码
	private ImageView mAuthCodeIv;             // 验证码图片
	private Button mModifyEmailBtn;            // 修改按钮
	private ProgressBar mAuthGettingProgressBar; // 验证码图片加载进度
	private RelativeLayout mGetAuthCodeRelativeLayout; //放置验证码图片的relativelayout
	/**
	 * Stays empty until a response with status_code 200 arrives, and while empty no entered code
	 * can match.
	 */
	private String authPicAnswerStr = ""; // 从服务器返回的验证码中获取出答案
	/**
	 * Counts only refresh taps; the fetch in onCreate is not counted.
	 */
	private int refreshNum = 0;           // 刷新验证码的次数
	private GetAuthPicTask mGetAuthPicTask; // 获取验证码图片的Task
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_email_layout);
		
		MobiApplication.setMIUI6(this);
		
		mOldEmailEt = (EditText) findViewById(R.id.old_email_et);
		mNewEmailEt = (EditText) findViewById(R.id.new_email_et);
		mAuthCodeEt = (EditText) findViewById(R.id.auth_code_et);
		mAuthCodeIv = (ImageView) findViewById(R.id.auth_code_iv);
		mModifyEmailBtn = (Button) findViewById(R.id.modify_email_btn);
		mAuthGettingProgressBar = (ProgressBar) findViewById(R.id.auth_getting_pb);
		mGetAuthCodeRelativeLayout = (RelativeLayout) findViewById(R.id.get_auth_code_rl);
		findViewById(R.id.refresh_auth_code_iv).setOnClickListener(this);
		mModifyEmailBtn.setOnClickListener(this);
		
		mGetAuthPicTask = new GetAuthPicTask();
		mGetAuthPicTask.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.refresh_auth_code_iv:{ // 刷新，显示新的验证码图片
				// Values 0 to 5 pass, so six refreshes are allowed after the first fetch and the
				// seventh tap shows the limit toast.
				if(refreshNum < 6){
					mGetAuthPicTask = new GetAuthPicTask();
					mGetAuthPicTask.execute();
					refreshNum++;
				}else{
					Utils.showToast(ModifyEmailActivity.this, "刷新已达最大次数,请稍后再试");
				}
				break;
			}
			case R.id.modify_email_btn:{ // 校验输入的邮箱和验证码
				// 旧邮箱不能为空
				if(Utils.isEmpty(mOldEmailEt.getText().toString())){
					Utils.showToast(ModifyEmailActivity.this, "旧邮箱不能为空,请检查");
	    			break;
				}
				// 新邮箱不能为空
				if(Utils.isEmpty(mNewEmailEt.getText().toString())){
					Utils.showToast(ModifyEmailActivity.this, "新邮箱不能为空,请检查");
	    			break;
				}
				// 验证旧邮箱的格式是否正确
				if (!Utils.isEmail(mOldEmailEt.getText().toString().trim())) {
					Utils.showToast(ModifyEmailActivity.this, "旧邮箱格式不正确,请检查");
	    			break;
				 }
				// 验证新邮箱的格式是否正确
				if (!Utils.isEmail(mNewEmailEt.getText().toString().trim())) {
					Utils.showToast(ModifyEmailActivity.this, "新邮箱格式不正确,请检查");
	    			break;
				 }
				// 验证验证码
				if(!Utils.isEmpty(authPicAnswerStr) && authPicAnswerStr.equals(mAuthCodeEt.getText().toString().trim())){
					Utils.showToast(ModifyEmailActivity.this, "邮箱修改成功");
				}
				break;
			}
		}
	}
	
	/**
	 * 获取验证码图片
	 */
	private class GetAuthPicTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Any network or parse failure leaves object null, which onPostExecute reports with
			// the failure toast.
			JSONObject object = null;
			try {
				String url = Constants.REG_PIC;
				HttpClient client = new HttpClient();
				object = client.get(url).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (null != result) {
					// A missing key makes getInt or getString throw; the catch at the end only
					// prints it and shows no toast.
					int status = result.getInt("status_code");
					if (status == 200) {
						// 获取验证码的地址
						final String path = result.getString("ans_pic");
						// 获取验证码的答案
						authPicAnswerStr = result.getString("ans_str");
						// The answer is already stored at this point, so it is replaced even when
						// the response carries no image path.
						if(!Utils.isEmpty(path)){
							// The container's current size is captured here and used as the
							// thumbnail size for both display paths below.
							final int mWidth = mGetAuthCodeRelativeLayout.getWidth();
							final int mHeight = mGetAuthCodeRelativeLayout.getHeight();
							// The drawable returned directly and the one passed to the callback go
							// through the same scale, show and hide-progress steps.
							Drawable drawable = DrawableManager.getInstance().fetchDrawableOnThread(path, new DrawableManager.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									if (imageDrawable != null) {
										Bitmap img = ((BitmapDrawable) imageDrawable).getBitmap();
										img = ImageOper.createBitmapThumbnail(img, mWidth,mHeight);
										mAuthCodeIv.setImageBitmap(img);
										// 设置可见 ，并隐藏进度条
										mAuthCodeIv.setVisibility(View.VISIBLE);
										mAuthGettingProgressBar.setVisibility(View.GONE);
									}
								}
							});
							if(drawable != null){
								Bitmap img = ((BitmapDrawable) drawable).getBitmap();
								img = ImageOper.createBitmapThumbnail(img, mWidth,mHeight);
								mAuthCodeIv.setImageBitmap(img);
								// 设置可见 ，并隐藏进度条
								mAuthCodeIv.setVisibility(View.VISIBLE);
								mAuthGettingProgressBar.setVisibility(View.GONE);
							}
						}else{
							Utils.showToast(ModifyEmailActivity.this, "验证码图片获取失败,请检查网络并重试");
						}
					} else {
						Utils.showToast(ModifyEmailActivity.this, "验证码图片获取失败,请检查网络并重试");
					}
				} else {
					Utils.showToast(ModifyEmailActivity.this, "验证码图片获取失败,请检查网络并重试");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
