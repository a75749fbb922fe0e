/*
 * Shows the signed-in user's profile from values cached in shared preferences and opens a separate
 * screen to edit each field. It also handles choosing, cropping and uploading a portrait image,
 * and logging the user out. onCreate binds the views and fills them. onResume refills them
 * whenever an editor screen returns. A portrait choice comes back through onActivityResult and may
 * pass through a crop step. Then dealDefaultPhoto, pickPhoto or takePhoto writes a JPEG named
 * after the user token and starts MyThread. MyThread posts the file as multipart and reports the
 * outcome to mHandler on the main thread. Logout goes from a confirm dialog to UserLogoutTask,
 * which on success clears the session, resets the database and preferences, signs out of
 * third-party platforms and finishes the activity.
 */
package com.garvefen.mobipower.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.MyScrollView;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.crop.Crop;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.service.PushService;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 个人中心，完善个人资料类
 *
 */
public class PersonalDataActivity extends BaseActivity implements View.OnClickListener {
    /** 请求码--从相册取到图片 */

    public static final int CODE_PICK_PHOTO = 996;
    /** 请求码--剪裁图片后结果 */

    public static final int CODE_RESIZE_TAKE_PHOTO = 999;
    /**
     * Request code for the system crop screen started on a picked image; its result is handed to
     * pickPhoto.
     */
    public static final int CODE_RESIZE_PICK_PHOTO = 998;
    /** 请求码--拍照取到图片 */

    public static final int CODE_TAKE_PHOTO = 997;
    /**
     * Used as a result code, not a request code: under request PHOTO_SELECT it means a built-in
     * drawable was chosen, and dealDefaultPhoto reads its id. CODE_PICK_PHOTO and CODE_TAKE_PHOTO
     * are also compared as result codes in that branch.
     */
    public static final int CODE_DEFAULT_PHOTO = 1000;
    /**
     * Request code for PhotoSelectActivity; the result code it returns picks the branch in
     * onActivityResult.
     */
    public static final int PHOTO_SELECT = 1001;
    /**
     * Built by onCreateDialog for IMAGE_DIALOG and returned again for any other id.
     */
    private AlertDialog setImageDialog;
    public static final int IMAGE_DIALOG = 1;



    private TextView mNicknameTv, mPersonalizedSignatureTv, mHabitualResidenceProvinceTv, mHabitualResidenceCityTv, mEmailTv, mTelephoneTv, mUserNameTv, mUserLogoutTv, mAgeTv, mWeightTv, mHeightTv, mIdiographTv, mProvinceNameTv, mCityNameTv;
    private RelativeLayout mNicknameRl, mPersonalizedSignatureRl, mSexRl, mHabitualResidenceRl, mThirdPartyLoginRl, mEmailRl, mTelephoneRl, mLocationInfoRL,  mAgeRl, mWeightRl, mHeightRl, mMobiAccountRl;

    private ImageView mBackIconIv, mPortraitIv, mSexIv, mWechatBindIv, mSinaWeiboBindIv, mQQBindIv;

    private MyScrollView myScrollView;
    private SharePreferencesEditHelper mSharePreferencesEditHelper;

    private Utils mUtils;
    private boolean isSexChooseEnabled = true;
    private HttpClient httpClient;
    private Bitmap mCropBitmap;
    /**
     * Portrait JPEG on external storage. The camera branch, dealDefaultPhoto, pickPhoto and the
     * PHOTO_SELECT take-photo branch set it. The SUCCESS handler stores its Uri, and takePhoto
     * writes into it.
     */
    private File mFile;
    /**
     * Starts true and is only ever set to false, once a photo flow starts or any non-cancelled
     * result arrives. After that, onResume stops reloading the saved portrait over the bitmap just
     * set from an upload.
     */
    private boolean isBackFromPhoto = true;
    /**
     * Cleared while an upload runs so onKeyDown ignores Back; each mHandler branch sets it true
     * again.
     */
    private boolean isCanKeyBack = true;

    /**
     * Static QQ SDK instance, recreated in every onCreate and read by exitThirdPartyLogin.
     */
    public static Tencent mTencent;
    /**
     * Message codes that uploadSubmit sends from the upload thread to mHandler.
     */
    public static final int SUCCESS = 11;
    public static final int FAILED = 22;
    public static final int ERROR = 33;
    public static final  int MISSING_TOKEN = 44;
    public static final  int MISSING_FILE = 55;
    public static final  int INVALID_FILETYPE = 66;

    /**
     * Separate dialogs for logout and for upload. Each is dropped to null when dismissed, so the
     * next start builds a fresh one.
     */
    private LoadingDialog mLoadingDialog;
    private LoadingDialog mUploadLoadingDialog;
    /**
     * True from when the logout task is started until its onPostExecute finishes; while set, a
     * second logout tap shows no confirm dialog.
     */
    private boolean isRequesting = false;
    
    /**
     * Built during activity construction on the main thread, so handleMessage runs there. This
     * lets the upload thread's results touch views safely.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // mCropBitmap was set before the upload thread started. It is drawn as a
                    // circle whose diameter is its width, and the file Uri is saved so later
                    // onResume calls can reload the portrait.
                    Bitmap bitmap = mCropBitmap;
                    int wid = mCropBitmap.getWidth();
                    Toast.makeText(getApplicationContext(), "头像上传成功", Toast.LENGTH_LONG).show();
                    mPortraitIv.setImageBitmap(Utils.createCircleImage(mCropBitmap, wid));
                    mSharePreferencesEditHelper.setUserHeadPortrait(Uri.fromFile(mFile));
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
                case FAILED:
                    Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_LONG).show();
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
                // Any exception in uploadSubmit ends here: no toast, only the dialog is closed and
                // the screen unlocked.
                case ERROR:
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
                case MISSING_TOKEN:
                    Toast.makeText(getApplicationContext(), "头像上传失败,登陆异常", Toast.LENGTH_LONG).show();
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
                case MISSING_FILE:
                    Toast.makeText(getApplicationContext(), "头像上传失败，未找到图片文件", Toast.LENGTH_LONG).show();
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
                case INVALID_FILETYPE:
                    Toast.makeText(getApplicationContext(), "头像上传失败，文件类型不匹配", Toast.LENGTH_LONG).show();
                    stopUploadProgressDialog();
                    myScrollView.setClickable(true);
                    isCanKeyBack = true;
                    break;
            } 
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_layout);
        MobiApplication.setMIUI6(this);
        // Replaces the static instance on each creation with one bound to this activity.
        mTencent = Tencent.createInstance(Constants.QQ_APP_O_AUTH_CONSUMER_KEY, this);
        mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
        myScrollView = (MyScrollView)findViewById(R.id.scrollview);
        mUserNameTv = (TextView)findViewById(R.id.username_tv);
        mNicknameRl = (RelativeLayout)findViewById(R.id.nickname_rl);
        mNicknameTv = (TextView)findViewById(R.id.nickname_tv);
        mNicknameRl.setOnClickListener(this);
        mPersonalizedSignatureRl = (RelativeLayout)findViewById(R.id.personalized_signature_rl);
        mPersonalizedSignatureTv = (TextView)findViewById(R.id.personalized_signature_tv);
        mPersonalizedSignatureRl.setOnClickListener(this);
        mHabitualResidenceRl = (RelativeLayout)findViewById(R.id.habitual_residence_rl);
        mHabitualResidenceProvinceTv = (TextView)findViewById(R.id.habitual_residence_province_tv);
        mHabitualResidenceCityTv = (TextView)findViewById(R.id.habitual_residence_city_tv);
        mHabitualResidenceRl.setOnClickListener(this);
        mThirdPartyLoginRl = (RelativeLayout)findViewById(R.id.third_party_login_rl);
        mWechatBindIv = (ImageView)findViewById(R.id.wechat_bind_iv);
        mSinaWeiboBindIv = (ImageView)findViewById(R.id.sina_weibo_bind_iv);
        mQQBindIv = (ImageView)findViewById(R.id.qq_bind_iv);
        mThirdPartyLoginRl.setOnClickListener(this);
        mEmailRl = (RelativeLayout)findViewById(R.id.email_rl);
        mEmailTv = (TextView)findViewById(R.id.email_tv);
        mEmailRl.setOnClickListener(this);
        mTelephoneRl = (RelativeLayout)findViewById(R.id.telephone_rl);
        mTelephoneTv = (TextView)findViewById(R.id.telephone_tv);
        mTelephoneRl.setOnClickListener(this);
        
        mAgeRl = (RelativeLayout)findViewById(R.id.age_rl);
        mAgeTv = (TextView)findViewById(R.id.age_tv);
        httpClient = new HttpClient();
        mWeightRl = (RelativeLayout)findViewById(R.id.weight_rl);
        mHeightRl = (RelativeLayout)findViewById(R.id.height_rl);
        mMobiAccountRl = (RelativeLayout)findViewById(R.id.mobi_account_rl);
        mBackIconIv = (ImageView)findViewById(R.id.back_icon_iv);
        mHeightTv = (TextView)findViewById(R.id.height_tv);
        mWeightTv = (TextView)findViewById(R.id.weight_tv);
        mPortraitIv = (ImageView)findViewById(R.id.portrait_iv);
        mIdiographTv = (TextView)findViewById(R.id.idiograph_tv);
        mProvinceNameTv =  (TextView)findViewById(R.id.province_name_tv);
        mCityNameTv =  (TextView)findViewById(R.id.city_name_tv);
        mLocationInfoRL =  (RelativeLayout)findViewById(R.id.location_info_rl);
        mAgeRl.setOnClickListener(this);
        mWeightRl = (RelativeLayout)findViewById(R.id.weight_rl);
        mWeightTv = (TextView)findViewById(R.id.weight_tv);
        mWeightRl.setOnClickListener(this);
        mHeightRl = (RelativeLayout)findViewById(R.id.height_rl);
        mHeightTv = (TextView)findViewById(R.id.height_tv);
        mHeightRl.setOnClickListener(this);
        
        mBackIconIv = (ImageView)findViewById(R.id.back_icon_iv);
        mBackIconIv.setOnClickListener(this);
        
        
        mUserLogoutTv = (TextView)findViewById(R.id.user_logout_tv);
        mUserLogoutTv.setOnClickListener(this);
        
        mPortraitIv = (ImageView) findViewById(R.id.portrait_iv);
        mPortraitIv.setOnClickListener(this);
        mLocationInfoRL.setOnClickListener(this);

        findViewById(R.id.nickname_rl).setOnClickListener(this);
        findViewById(R.id.personalized_signature_rl).setOnClickListener(this);
        findViewById(R.id.telephone_rl).setOnClickListener(this);
        findViewById(R.id.third_party_login_rl).setOnClickListener(this);
        
        mSexRl = (RelativeLayout) findViewById(R.id.sex_rl);
        mSexIv = (ImageView)findViewById(R.id.sex_iv);
        mSexRl.setOnClickListener(this);
        // Lets the custom scroll view close the screen when it fires its close event.
        myScrollView.setOnCloseActivityListener(new MyScrollView.OnCloseActivityListener() {
			@Override
			public void close() {
				PersonalDataActivity.this.finish();
			}
        	
        });
        
        
        // The account row is shown only when a non-empty token is stored.
        if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
            mMobiAccountRl.setVisibility(View.VISIBLE);
        } else {
            mMobiAccountRl.setVisibility(View.GONE);
        }
        mNicknameTv.setText(mSharePreferencesEditHelper.getUserNickName());
        mUserNameTv.setText(mSharePreferencesEditHelper.getUserNickName());
        mPersonalizedSignatureTv.setText(mSharePreferencesEditHelper.getUserSignture());
        mHabitualResidenceProvinceTv.setText(mSharePreferencesEditHelper.getUserProvince());
        mHabitualResidenceCityTv.setText(mSharePreferencesEditHelper.getUserCity());
        mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
        mCityNameTv.setText(mSharePreferencesEditHelper.getUserCity());
        mAgeTv.setText(String.valueOf(mSharePreferencesEditHelper.getUserAge()));
        // "%.02f" means precision 2, so a stored height of 1.7 shows "1.70"; weight uses no
        // decimals, so 65.4 shows "65". Both use the default locale's decimal mark.
        mHeightTv.setText(String.format("%.02f",  mSharePreferencesEditHelper.getUserHeight()));
        mWeightTv.setText(String.format("%.0f", mSharePreferencesEditHelper.getUserWeight()));
        mEmailTv.setText(mSharePreferencesEditHelper.getUserBindingEmail());
        mTelephoneTv.setText(mSharePreferencesEditHelper.getUserBindingTelephoneNumber());
        // The logout entry is visible only while a token is stored.
        if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
            findViewById(R.id.user_logout_tv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.user_logout_tv).setVisibility(View.VISIBLE);
        }
        // Initialises ShareSDK so exitThirdPartyLogin can read its platform list.
        ShareSDK.initSDK(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon_iv:
                finish();
                break;
            case R.id.portrait_iv:
            	String userToken = mSharePreferencesEditHelper.getUserToken();
            	// An empty token sends the user to the login screen instead of the photo chooser.
            	// Network is checked next because choosing a photo ends in an upload.
            	if("".equals(userToken)){
            		Utils.showToast(this, "请您先登录");
            		Intent intent1 = new Intent(PersonalDataActivity.this, UserLoginActivity.class);
                    startActivity(intent1);
            	}else{
            		boolean isNetOn = NetUtil.checkNetStatus(this);
                    if (!isNetOn) {
                        Utils.showToast(this, "当前无网络连接,请连接网络");
                    } else {
                    	// The result returns under PHOTO_SELECT; its result code decides between
                    	// picking, camera and default image.
                    	Intent startIntent = new Intent(this, PhotoSelectActivity.class);
                    	startActivityForResult(startIntent,PHOTO_SELECT);
                    }
            	}
                break;
            case R.id.nickname_rl:
                startActivity(this, UserNicknameInputActivity.class);
                break;
            case R.id.personalized_signature_rl:
                startActivity(this, UserSignaturesInputActivity.class);
                break;
            case R.id.habitual_residence_rl:
                startActivity(this, CitiesActivity.class);
                break;
            
            case R.id.email_rl: 
                Intent intentTo = new Intent(this, EmailBindActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBound", Utils.isEmail(mEmailTv.getText().toString()));
                intentTo.putExtras(bundle);
                startActivity(intentTo);
                break;
            case R.id.telephone_rl:
                startActivity(this, TelephoneBindActivity.class);
                break;
            case R.id.third_party_login_rl:
                startActivity(this, ThirdPartyBindActivity.class);
                break;
            case R.id.age_rl:
                startActivity(this, AgeChooseActivity.class);
            break;
            case R.id.height_rl:
                 startActivity(this, HeightChooseActivity.class);
             break;
            case R.id.sex_rl:
            	startActivity(this, SexPickDialogActivity.class);
                break;
            case R.id.weight_rl:
                startActivity(this, WeightChooseActivity.class);
                break;
            case R.id.user_logout_tv:
        	// Logout needs a network connection. While isRequesting is true a tap does nothing, so
        	// only one logout request runs at a time.
        	try {
				boolean isNetOn = NetUtil.checkNetStatus(this);
				if (!isNetOn) {
				    Utils.showToast(this, "当前无网络连接,请连接网络");
				} else {
					if(!isRequesting){
						showExitPromptDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
                break;
            default:
                break;
        }
    }


 
    
    
	@Override
    public void onResume() {
        super.onResume();
        try {
            if (!Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
                mMobiAccountRl.setVisibility(View.VISIBLE);
            } else {
                mMobiAccountRl.setVisibility(View.GONE);
            }
            mNicknameTv.setText(mSharePreferencesEditHelper.getUserNickName());
            mUserNameTv.setText(mSharePreferencesEditHelper.getUserNickName());
            mPersonalizedSignatureTv.setText(mSharePreferencesEditHelper.getUserSignture());
            mHabitualResidenceProvinceTv.setText(mSharePreferencesEditHelper.getUserProvince());
            mHabitualResidenceCityTv.setText(mSharePreferencesEditHelper.getUserCity());
            mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
            mCityNameTv.setText(mSharePreferencesEditHelper.getUserCity());
            mAgeTv.setText(String.valueOf(mSharePreferencesEditHelper.getUserAge()));
            mHeightTv.setText(String.format("%.02f",  mSharePreferencesEditHelper.getUserHeight()));
            mWeightTv.setText(String.format("%.0f", mSharePreferencesEditHelper.getUserWeight()));
            mEmailTv.setText(mSharePreferencesEditHelper.getUserBindingEmail());
            mTelephoneTv.setText(mSharePreferencesEditHelper.getUserBindingTelephoneNumber());
            
            // Only the two known sex constants change the icon; any other stored value keeps the
            // layout's default.
            int sexValue = mSharePreferencesEditHelper.getUserSex();
            if(sexValue == Constants.SEX_MAN){
            	mSexIv.setBackgroundResource(R.drawable.sex_man_press);
            }else if(sexValue == Constants.SEX_WOMAN){
            	mSexIv.setBackgroundResource(R.drawable.sex_woman_press);
            }
           
            if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
                findViewById(R.id.user_logout_tv).setVisibility(View.GONE);
            } else {
                findViewById(R.id.user_logout_tv).setVisibility(View.VISIBLE);
            } 
            // Reloads the saved portrait Uri into a circular bitmap only until the first photo
            // flow has started.
            if(isBackFromPhoto){
            	String str = mSharePreferencesEditHelper.getUserHeadPortrait();
                if (!Utils.isEmpty(str)) {
                    Uri uri = Uri.parse(str);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    int width = bitmap.getWidth();
                    Bitmap circleImage = Utils.createCircleImage(bitmap, width);
                    mPortraitIv.setImageBitmap(circleImage);
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts the given activity with no extras; used for every plain editor screen.
     */
    public void startActivity(Context mContext, Class<?> activity) {
        Intent intent = new Intent(mContext, activity);
        startActivity(intent);
    }
    
    /**
     * Each platform's account is removed in its own try, so one failure does not stop the rest. QQ
     * logout runs only with a valid session, and the push service is stopped last.
     */
    public void exitThirdPartyLogin() {
        ShareSDK.removeCookieOnAuthorize(true);
        Platform[] platformList = ShareSDK.getPlatformList();
        for (int i = 0; i < platformList.length; i++) {
            try {
                if (platformList[i] != null) {
                    platformList[i].removeAccount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mTencent.isSessionValid()) {
            mTencent.logout(this);
        }

        Intent intent = new Intent(this, PushService.class);
        this.stopService(intent);

    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case IMAGE_DIALOG:
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("头像选取").setItems(new String[] { "拍照", "相册" },
    				new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						switch (which) {
    						case 0:
    							try {
    								isBackFromPhoto = false;
    								// The camera writes to <external
    								// storage>/MobiPower/portrait/<token>.jpg. MyThread later
    								// rebuilds this same path from the token, so the name must
    								// stay in step.
    								String pa = Environment.getExternalStorageDirectory()+"/MobiPower/portrait/";
    								File photoPath = new File(pa);
    								if(!photoPath.exists()){
    									photoPath.mkdirs();
    								}
    								mFile = new File(photoPath, mSharePreferencesEditHelper.getUserToken() + ".jpg");
    								// EXTRA_OUTPUT asks the camera to save the full photo into
    								// mFile. The CODE_TAKE_PHOTO result then crops that file.
    								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
    								intent.putExtra("return-data", true);
    								startActivityForResult(intent, CODE_TAKE_PHOTO);
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    							break;
    						case 1:
    							isBackFromPhoto = false;
    							// Starts the Crop library's image picker; its result comes back
    							// through onActivityResult.
    							Crop.pickImage(PersonalDataActivity.this);
    							break;
    						default:

    							break;
    						}
    					}
    				});
    		setImageDialog = builder.create();
    		setImageDialog.getWindow().setSoftInputMode(
    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		return setImageDialog;
    	}
    	// Unknown ids return whatever setImageDialog last held, possibly null.
    	return setImageDialog;
    }

    /**
     * Clears all stored preferences but keeps five user settings. They are read before the clear
     * and written back after commit, since reading later would return the cleared values. Both
     * database-copy flags are then set to true no matter their old values.
     */
    public void resetSharePreferences(){
    	boolean isNoticeOpen = mSharePreferencesEditHelper.getNoticeOpen();
    	boolean isVoicePlay = mSharePreferencesEditHelper.isVoicePlay();
		int resourceId = mSharePreferencesEditHelper.getVoiceResourceId();
		boolean isPreServiceOpen = mSharePreferencesEditHelper.getPreServiceOpen();
		boolean isFloatOpen = mSharePreferencesEditHelper.getFloatOpen(); //是否开启浮窗
		SharedPreferences.Editor editor =mSharePreferencesEditHelper.getMySharePrferencesEditor().clear();
		
		editor.commit();
		mSharePreferencesEditHelper.setNoticeOpen(isNoticeOpen);
		mSharePreferencesEditHelper.setVoicePlay(isVoicePlay);
		mSharePreferencesEditHelper.setVoiceResourceId(resourceId);
		mSharePreferencesEditHelper.setPreServiceOpen(isPreServiceOpen);
		mSharePreferencesEditHelper.setFloatOpen(isFloatOpen);
		mSharePreferencesEditHelper.setCopyDBToDefaultFinished(true);
		mSharePreferencesEditHelper.setCopyDBToFirstUserFinished(true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored entirely, so isBackFromPhoto keeps its value and nothing
        // is uploaded.
        if (resultCode != RESULT_CANCELED) {
        	isBackFromPhoto = false;
            switch (requestCode) {
            case CODE_RESIZE_PICK_PHOTO:
                pickPhoto(data);
                break;
            case CODE_PICK_PHOTO:
                // A pick with no data or no Uri is dropped without cropping.
                Uri uri = data != null ? data.getData() : null;
                if (data != null && uri != null) {
                    starZoom(uri, CODE_RESIZE_PICK_PHOTO);
                }
                break;
            case CODE_TAKE_PHOTO:
            	// Relies on mFile set by the camera dialog branch before the camera was launched.
            	starZoom(Uri.fromFile(mFile), CODE_RESIZE_TAKE_PHOTO);
                break;
            case CODE_RESIZE_TAKE_PHOTO:
                takePhoto(data);
                break;
            // Crop output is handled the same way as the system crop of a picked image.
            case 6709:
                pickPhoto(data);
                break;
            case 9162:
                // Starts a square crop of the returned image, writing into a file named "cropped"
                // in the app cache directory.
                Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                new Crop(data.getData()).output(outputUri).asSquare().start(this);
                break;
            case PHOTO_SELECT:
            	// Nested switch on the result code PhotoSelectActivity returned, not on the
            	// request code.
            	switch (resultCode) {
				case CODE_PICK_PHOTO:
					Uri outputUri1 = Uri.fromFile(new File(getCacheDir(), "cropped"));
	                new Crop(data.getData()).output(outputUri1).asSquare().start(this);
					break;
				case CODE_TAKE_PHOTO:
					// Rebuilds the same token-named portrait path used by the camera branch,
					// because this activity did not create mFile on this path.
					mFile = new File(Environment.getExternalStorageDirectory()+"/MobiPower/portrait/"+mSharePreferencesEditHelper.getUserToken() + ".jpg");  
					starZoom(Uri.fromFile(mFile), CODE_RESIZE_TAKE_PHOTO);
					break;
				case CODE_DEFAULT_PHOTO:
					dealDefaultPhoto(data);
					break;
				default:
					break;
				}
            default:
                break;
            }
        }
    }

    
    /**
     * Decodes the drawable whose id comes in the "resourceId" extra, with 0 when absent, and
     * writes it as a quality-100 JPEG to the token-named file. The stream is closed before
     * MyThread starts, because MyThread reads the file by path. The screen and Back key are locked
     * before the thread starts, and mHandler unlocks them.
     */
    private void dealDefaultPhoto(Intent data){
    	if (data != null) {
    		try {
    			int resourceId = data.getIntExtra("resourceId", 0);
    			mCropBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
    			int mwid = mCropBitmap.getWidth();
    			
    			String fileName = mSharePreferencesEditHelper.getUserToken() + ".jpg";
    			
    			String path = Environment.getExternalStorageDirectory()+"/MobiPower/portrait/";
    			File photoPath = new File(path);
    			if (!photoPath.exists()) {
    			    photoPath.mkdirs();
    			}
    			mFile = new File(photoPath, fileName);

    			
    			FileOutputStream fos = new FileOutputStream(mFile);
    			
    			mCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    			
    			fos.flush();
    			fos.close();
    			myScrollView.setClickable(false);
    			isCanKeyBack = false;
    			new Thread(new MyThread()).start();
    			
    			startUploadProgressDialog();
    		} catch (Exception e) {
    			isCanKeyBack = true;
    			e.printStackTrace();
    		}

    	}
    }
    
    /**
     * 返回小头像
     * @param uri
     * @param code
     */
    public void starZoom(Uri uri, int code) {
        // Asks the system crop screen for a 1:1 crop scaled to 200x200. Because of "return-data",
        // the bitmap comes back in the "data" extra that takePhoto reads. Codes other than the two
        // resize codes start nothing.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true); // 是否将数据保留在Bitmap中返回
        switch (code) {
            case CODE_RESIZE_PICK_PHOTO:
                startActivityForResult(intent, CODE_RESIZE_PICK_PHOTO);
                break;
            case CODE_RESIZE_TAKE_PHOTO:
                startActivityForResult(intent, CODE_RESIZE_TAKE_PHOTO);
                break;
            default:
                break;
        }

    }
 
    /**
     * 压缩文件上传
     * @param data
     */
    public void pickPhoto(Intent data) {
    	// Loads the bitmap at the Crop library's output Uri and saves it as the token-named JPEG.
    	// It then locks the UI and starts the upload in the same order as dealDefaultPhoto. Null
    	// data does nothing.
    	if (data != null) {
			try {
				Uri uri = Crop.getOutput(data);
				mCropBitmap = MediaStore.Images.Media.getBitmap(
				this.getContentResolver(), uri);
				int mwid = mCropBitmap.getWidth();
				
				String fileName = mSharePreferencesEditHelper.getUserToken() + ".jpg";
				
				String path = Environment.getExternalStorageDirectory()+"/MobiPower/portrait/";
				File photoPath = new File(path);
				if (!photoPath.exists()) {
				    photoPath.mkdirs();
				}
				mFile = new File(photoPath, fileName);
 
				
				FileOutputStream fos = new FileOutputStream(mFile);
				
				mCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				
				fos.flush();
				fos.close();
				myScrollView.setClickable(false);
				isCanKeyBack = false;
				new Thread(new MyThread()).start();
				
				startUploadProgressDialog();
			} catch (Exception e) {
				isCanKeyBack = true;
				e.printStackTrace();
			}

		}
 
    }
 
    /**
     * 压缩头像上传
     * @param data
     */
    public void takePhoto(Intent data) {
        // A result without extras returns at once, without upload or lock.
        if (data == null || data.getExtras() == null) {
            return;
        }
        // The cropped bitmap from the "data" extra is written over mFile. It is then decoded back
        // from that file into mCropBitmap, which the SUCCESS handler shows.
        mCropBitmap = (Bitmap) data.getExtras().getParcelable("data");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        int rw = opt.outWidth;
        int rh = opt.outHeight;
        int w = 200;
        int h = 200;
        int scale = rw / w > rh / h ? rw / w : rh / h;
        if (scale > 1) {
            opt.inSampleSize = scale;
        } else {
            opt.inSampleSize = 1;
        }
        opt.inJustDecodeBounds = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(mFile);
            mCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            mCropBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), opt);
            int mwid = mCropBitmap.getWidth();
            myScrollView.setClickable(false);
            isCanKeyBack = false;
            new Thread(new MyThread()).start();
            startUploadProgressDialog();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            isCanKeyBack = true;
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG to MobiPower/downloadPic/<picName> on external storage, creating
     * folders as needed. It returns the path whether or not the write succeeded, since every
     * exception is only printed.
     */
    public static String saveDownloadBitmap(Bitmap bitmap, String picName) {
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "MobiPower"
                + File.separator + "downloadPic" + File.separator + picName;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!new File(path).exists()) {
                new File(path).createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
 
    /**
     * Posts {"user_token": token} to the logout URL off the main thread. A null parameter or any
     * exception gives a null result, which onPostExecute reports as a network failure.
     */
    private class UserLogoutTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject result = null;
            try {
                String methodUrl = Constants.USER_LOGOUT;
                if (params[0] != null) {
                    HttpClient httpClient = new HttpClient();
                    result = httpClient.uploadJsonObject(methodUrl, params[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if (result != null) {
                    String status = result.getString("status");
                    // On "success" the token is cleared and the database folder is switched to the
                    // default and reset. Preferences are reset and third-party sessions closed
                    // before the activity finishes.
                    if (status.equals("success")) {
                        mSharePreferencesEditHelper.setUserToken("");
                        Utils.showToast(PersonalDataActivity.this, "用户退出成功");

                     
                        mSharePreferencesEditHelper.setDatabaseFolderName(Constants.DEFAULT_DATABASE_FOLDER_NAME);
                        DatabaseResetHepler.resetDatabaseManager(PersonalDataActivity.this);

                        resetSharePreferences();
                        
                        stopProgressDialog();
                        
                        try {
                            exitThirdPartyLogin();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                       
                    } else if (status.equals("failed")) {
                        // Known reason codes each show a toast; any other code shows nothing, but
                        // the progress dialog is still closed.
                        switch (result.getInt("reason_code")) {
                            case Constants.LOGOUT_USERTOKEN_MISSING:
                                Utils.showToast(PersonalDataActivity.this, "用户token缺失");
                                break;
                            case Constants.LOGOUT_USER_NOT_EXIST:
                                Utils.showToast(PersonalDataActivity.this, "用户不存在");
                                break;
                            case Constants.LOGOUT_USER_ALREADY_LOGGED_OUT:
                                Utils.showToast(PersonalDataActivity.this, "用户已经退出");
                                break;
                        }
                        stopProgressDialog();
                    }   
                } else {
                    stopProgressDialog();
                    Utils.showToast(PersonalDataActivity.this, "数据请求处理失败,请检查网络并重试");
                }
            } catch (Exception e) {
                stopProgressDialog();
                e.printStackTrace();
            } finally {
                // Runs on every outcome, so the user can try logging out again.
                isRequesting = false;
            }
        }
    }

    /**
     * Runs on a background thread. It rebuilds the portrait path from the current token and
     * uploads only if that file exists.
     */
    class MyThread implements Runnable {
        @Override
        public void run() {
            final String target = Constants.USER_IMG_BACK_UP;

            String UserToken = mSharePreferencesEditHelper.getUserToken();

            File file = new File(Environment.getExternalStorageDirectory()+"/MobiPower/portrait/"+ UserToken + ".jpg");
            if(file.exists()){
                try {
                    uploadSubmit(target, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
              

        }
        
    }
    
    /* ***********************文件上传Start*********************** */
    public void uploadSubmit(String target, File imagefile) throws Exception {  
        try {  
            org.apache.commons.httpclient.HttpClient httpclient = new org.apache.commons.httpclient.HttpClient();  
            new DefaultHttpClient();
            org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();  
            HttpPost httpPost = new HttpPost(target);  
            httpPost.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(imagefile.getName(), "UTF-8"));  
            MultipartEntity mpEntity = new MultipartEntity();  
            ContentBody cbFile = new FileBody(imagefile);  
            mpEntity.addPart("img", cbFile);
            httpPost.setEntity(mpEntity);  
            HttpResponse response = httpClient.execute(httpPost);  
            String responseString = EntityUtils.toString(response.getEntity());
            if (Utils.isEmpty(responseString)) {
                Utils.showToast(this, "数据请求处理失败,请检查网络并重试");
            } else {
                JSONObject json = new JSONObject(responseString);
                if (Integer.parseInt(json.getString("status_code")) == 200) {
                    mHandler.sendEmptyMessage(SUCCESS);
                } else if ("4002".equals(json.getString("reason_code"))) {	//用户或token不存在
                	mHandler.sendEmptyMessage(MISSING_TOKEN);
					
				} else if ("4000".equals(json.getString("reason_code"))) {	//file_name异常  
					mHandler.sendEmptyMessage(MISSING_FILE);
					
				} else if ("4003".equals(json.getString("reason_code"))) {	//type类型错误
					mHandler.sendEmptyMessage(INVALID_FILETYPE);
					
				} else {
					mHandler.sendEmptyMessage(FAILED);
				}
            } 
        } catch (Exception e) {  
        	mHandler.sendEmptyMessage(ERROR);
        	e.printStackTrace();  
        }  
    } 
    /* ***********************文件上传End*********************** */

    private void startUploadProgressDialog() {
        if (mUploadLoadingDialog == null) {
            mUploadLoadingDialog = LoadingDialog.createDialog(this);
            mUploadLoadingDialog.setMessage("上传头像中,请稍等...");
        }
        if (!mUploadLoadingDialog.isShowing()) {
            mUploadLoadingDialog.show();
        }
    }
    
    
    /**
     * Dismisses only a showing dialog and drops the reference, so the next upload creates a new
     * one.
     */
    private void stopUploadProgressDialog() {
        if (mUploadLoadingDialog != null && mUploadLoadingDialog.isShowing()) {
            mUploadLoadingDialog.dismiss();
            mUploadLoadingDialog = null;
        }
    }
    
    /**
     * Closes both progress dialogs so neither stays attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgressDialog();
        stopUploadProgressDialog();
    }

    /**
     * Returns true for every key code, so key events reaching this method never get default
     * handling. Back finishes the screen only when no upload is running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode ==KeyEvent.KEYCODE_BACK&&isCanKeyBack){
        	finish();
        }
        return true;
    }
    
    /**
     * Created on first use with the logout message; reused while showing.
     */
    private void startProgressDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog.createDialog(this);
            mLoadingDialog.setMessage("正在退出,请稍等...");
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
    
    /**
     * Confirm starts UserLogoutTask with the current token. isRequesting is set after execute,
     * which is still before it can be cleared, because onPostExecute runs later on this same main
     * thread.
     */
    protected void showExitPromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要退出当前用户吗？");
       
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    UserLogoutTask task = new UserLogoutTask();
                    JSONObject obj = new JSONObject();
                    obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
                    task.execute(obj);
                    isRequesting = true;
                    startProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }
}
