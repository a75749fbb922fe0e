/*
 * Edits the profile kept in shared preferences: portrait, province and city, nickname, signature
 * and sex. initData fills the views from the preferences, and saveInfo writes the nickname,
 * signature and sex back on back press and on return from the city picker. The portrait goes
 * through Crop: pickImage returns a Uri, beginCrop starts a square crop into the cache directory,
 * and handleCrop stores the cropped Uri and shows the image as a circular bitmap. The sex field is
 * set by the icon taps and by initData, and it is always updated together with the icon
 * backgrounds.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.mobipower.MyScrollView;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.crop.Crop;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.io.File;

public class PersonalDataEditActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**
	 * Request code compared in the camera branch of onActivityResult.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果

	private MyScrollView myScrollView;
	
	private ImageView mPortraitIv;
	private TextView mProvinceNameTv;
	private TextView mCityNameTv;
	private EditText mNicknameEt;
	private EditText mSigntureEt;
	private ImageView mManIconIv;
	private ImageView mWomanIconIv;
	private RelativeLayout mLocationInfoRl;
	
	private ImageView mBackIconIv;
	
	/**
	 * Current sex choice: 0 until initData loads the stored value, and written to preferences by
	 * saveInfo.
	 */
	private int sex = 0;

	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_data_edit_layout);
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		myScrollView = (MyScrollView)findViewById(R.id.scrollview);
		mPortraitIv = ((ImageView) findViewById(R.id.portrait_iv));
		mProvinceNameTv = ((TextView) findViewById(R.id.province_name_tv));
		mCityNameTv = ((TextView) findViewById(R.id.city_name_tv));
		mNicknameEt = ((EditText) findViewById(R.id.nickname_et));
		mSigntureEt = ((EditText) findViewById(R.id.signture_et));
		mBackIconIv = ((ImageView) findViewById(R.id.back_icon_iv));
		mBackIconIv.setOnClickListener(this);

		mManIconIv = ((ImageView) findViewById(R.id.man_icon_iv));
		mWomanIconIv = ((ImageView) findViewById(R.id.woman_icon_iv));

		mLocationInfoRl = ((RelativeLayout) findViewById(R.id.edit_location_rl));
		mLocationInfoRl.setOnClickListener(this);
		
		mPortraitIv.setOnClickListener(this);
		mManIconIv.setOnClickListener(this);
		mWomanIconIv.setOnClickListener(this);
		
		// The scroll view's close callback only finishes, so closing this way skips saveInfo.
		myScrollView.setOnCloseActivityListener(new MyScrollView.OnCloseActivityListener() {
			
			@Override
			public void close() {
				finish();
			}
		});
		
		initData();
	}
	
	@Override
	public void onBackPressed() {
		// Saving happens before finishing, so the edits persist on every back press, including
		// taps on the back icon, which route here.
		saveInfo();
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			onBackPressed();
			break;

		case R.id.portrait_iv:
			// Crop.pickImage opens the image picker; its result returns under Crop.REQUEST_PICK.
			Crop.pickImage(PersonalDataEditActivity.this);
			break;

		case R.id.edit_location_rl:
			Intent intent = new Intent(PersonalDataEditActivity.this, CitiesActivity.class);
			// The city picker's result is handled under REQUEST_ADDRESS whatever its resultCode.
			startActivityForResult(intent, Constants.REQUEST_ADDRESS);
			break;

		case R.id.man_icon_iv:
			sex = Constants.SEX_MAN;
			mManIconIv.setBackgroundResource(R.drawable.sex_man_press);
			mWomanIconIv.setBackgroundResource(R.drawable.sex_woman_unpress);
			break;

		case R.id.woman_icon_iv:
			sex = Constants.SEX_WOMAN;
			mManIconIv.setBackgroundResource(R.drawable.sex_man_unpress);
			mWomanIconIv.setBackgroundResource(R.drawable.sex_woman_press);
			break;

		default:
			break;
		}
	}
	
	private void saveInfo(){
		//在这里实现将在界面输入的数据保持到本地数据库中
		mSharePreferencesEditHelper.setUserNickname(mNicknameEt.getText().toString());
		mSharePreferencesEditHelper.setUserSignture(mSigntureEt.getText().toString());
		mSharePreferencesEditHelper.setUserSex(sex);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		Bitmap mPhotoBitmap = null;
		// Camera branch: an "isAlbum" extra sends the result to handleCrop, otherwise the "data"
		// bitmap extra is shown as a circle; a non-zero "gallery" extra then replaces the portrait
		// with that drawable. The result intent is read directly, so it must be non-null here.
		if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// 用户点击了从照相机获取
			if (result.getBooleanExtra( "isAlbum" , false )){
	            handleCrop(resultCode, result);
	        }
			if (!result.getBooleanExtra( "isAlbum" , false )){
	            mPhotoBitmap = result.getParcelableExtra("data");
	            if(mPhotoBitmap != null)
					mPortraitIv.setImageBitmap(Utils.createCircleImage(mPhotoBitmap, mPhotoBitmap.getWidth()));
	        }
			int gallery = result.getIntExtra("gallery", 0);
			if(gallery != 0){
				mPortraitIv.setImageResource(gallery);
			}
		} 
        else if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            // A picked image is cropped before anything is stored.
            beginCrop(result.getData());
        }
        else if (requestCode == Crop.REQUEST_CROP) {
        	
            // Crop results reach handleCrop for every resultCode, so Crop.RESULT_ERROR can be
            // reported.
            handleCrop(resultCode, result);
        }
		else if (requestCode == Constants.REQUEST_ADDRESS) {
        	
            // Saves the text fields and sex first, then re-reads province and city from
            // preferences for display.
            saveInfo();
            
            mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
            mCityNameTv.setText(mSharePreferencesEditHelper.getUserCity());
        }
		
		
	}
	
	private void beginCrop(Uri source) {
		// Every crop writes to the same "cropped" file in the cache directory, so each crop
		// overwrites the previous one.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// asSquare requests a 1:1 crop, so the width passed to createCircleImage matches the
		// height.
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		
		if (resultCode == RESULT_OK) {
			try {
				Uri uri = Crop.getOutput(result);
				// The Uri is stored before decoding, so it stays saved even if loading the bitmap
				// below fails.
				mSharePreferencesEditHelper.setUserHeadPortrait(uri);
				Bitmap map = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), uri);
				int width = map.getWidth();
				int height = map.getHeight();
				mPortraitIv.setImageBitmap(Utils.createCircleImage(map, width));
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			// The toast text comes from the exception returned by Crop.getError.
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initData() {
		try {
			// The stored portrait Uri is decoded on every open; a failure is printed and the
			// remaining fields still load.
			String url = mSharePreferencesEditHelper.getUserHeadPortrait();
			if(!Utils.isEmpty(url)){
				Uri uri = Uri.parse(url);
				Bitmap map = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), uri);
				int width = map.getWidth();
				mPortraitIv.setImageBitmap(Utils.createCircleImage(map, width));
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
		mCityNameTv.setText(mSharePreferencesEditHelper.getUserCity());
		mNicknameEt.setText(mSharePreferencesEditHelper.getUserNickName());
		mSigntureEt.setText(mSharePreferencesEditHelper.getUserSignture());
		sex = mSharePreferencesEditHelper.getUserSex();
		initSexIcon(sex);
	}

	private void initSexIcon(int sex) {
		// Values other than SEX_MAN and SEX_WOMAN leave both icon backgrounds unchanged.
		switch (sex) {
		case Constants.SEX_MAN:
			mManIconIv.setBackgroundResource(R.drawable.sex_man_press);
			mWomanIconIv.setBackgroundResource(R.drawable.sex_woman_unpress);
			break;
		case Constants.SEX_WOMAN:
			mWomanIconIv.setBackgroundResource(R.drawable.sex_woman_press);
			mManIconIv.setBackgroundResource(R.drawable.sex_man_unpress);
			break;

		default:
			break;
		}
		
	}

	/*
	 * 剪切图片
	 */
	@SuppressWarnings("deprecation")
	private Intent getCropImageIntent(Uri photoUri) {
		// Builds an intent for the system crop action with a 1:1 aspect and 84x84 output, asking
		// for the bitmap in the result extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 输出是X方向的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 84);// 输出X方向的像素
		intent.putExtra("outputY", 84);
		intent.putExtra("return-data", true);
		return intent;
	}
	/**
	 * 检查内存卡
	 **/
	private boolean hasSdcard() {
		// True only when external storage is in the MEDIA_MOUNTED state; read-only or absent
		// storage gives false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 判断sdcard是否存在
			return true;
		} else {
			return false;
		}

	}
}
