/*
 * Builds the side menu. It inflates the menu layout and sends every click to one handler. On each
 * resume it redraws the header from values held by SharePreferencesEditHelper: with no stored user
 * token only the login and register row shows, otherwise the nickname and location show. Tapping
 * login starts the login screen for a result. When that result comes back OK, onActivityResult may
 * offer a cloud data download. The helper field is created in onResume and read again in
 * onActivityResult, so the fragment must have resumed once before a result arrives.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.activity.DataStatisticsActivity;
import com.garvefen.mobipower.activity.ExerciseGoalActivity;
import com.garvefen.mobipower.activity.ExercisePreferenceActivity;
import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.SettingActivity;
import com.garvefen.mobipower.activity.UserInfoDownloadEnsureDialogActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserTelRegisterActivity;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.io.File;

public class MenuFragment extends Fragment implements View.OnClickListener {

	private ImageView mPortraitIv, user_info, sport_pref, sport_goal, path_data, setting, mobi_active;
	private TextView mUserNameTv, mProvinceNameTv, mCityNameTv, mLoginTv, mRegisterTv;
	private RelativeLayout mLocationInfoRelativeLayout;
	private LinearLayout mLoginAndRegisterLinearLayout;
	SharePreferencesEditHelper mSharePreferencesEditHelper;
	/**
	 * Host activity captured in onCreateView and used as the Context for every Intent, toast and
	 * preference helper built here.
	 */
	private Activity mactivity;

	/**
	 * Request code passed to startActivityForResult for login and matched again in
	 * onActivityResult.
	 */
	private final int REQUEST_LOGIN = 1001;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mactivity = getActivity();

		View view = inflater.inflate(R.layout.left_menu_layout, null);

		initView(view);

		return view;
	}

	private void initView(View view) {
		mUserNameTv = (TextView) view.findViewById(R.id.user_nickname_tv);
		mProvinceNameTv = (TextView) view.findViewById(R.id.province_name_tv);
		mCityNameTv = (TextView) view.findViewById(R.id.city_name_tv);
		mPortraitIv = (ImageView) view.findViewById(R.id.portrait_iv);
		
		user_info=(ImageView) view.findViewById(R.id.item_personal_data_iv);
		sport_pref = (ImageView) view.findViewById(R.id.item_exercise_preference_iv);
		sport_goal = (ImageView) view.findViewById(R.id.item_exercise_goal_iv);
		path_data = (ImageView) view.findViewById(R.id.item_track_data_iv);
		setting = (ImageView) view.findViewById(R.id.item_setting_iv);
		mobi_active = (ImageView) view.findViewById(R.id.item_mobi_active_iv);

		mLoginTv = (TextView) view.findViewById(R.id.login_tv);
		mRegisterTv = (TextView) view.findViewById(R.id.register_tv);
		mLocationInfoRelativeLayout = (RelativeLayout) view.findViewById(R.id.location_info_rl);
		mLoginAndRegisterLinearLayout = (LinearLayout) view.findViewById(R.id.login_and_register_ll);

		// The fragment handles every click itself; onClick dispatches on view id, so each view
		// registered here needs a matching case there.
		user_info.setOnClickListener(this);
		sport_pref.setOnClickListener(this);
		sport_goal.setOnClickListener(this);
		path_data.setOnClickListener(this);
		setting.setOnClickListener(this);
		mobi_active.setOnClickListener(this);
		mLoginTv.setOnClickListener(this);
		mRegisterTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Only login is started for a result, so only its return reaches onActivityResult.
		case R.id.login_tv:
			intent = new Intent(mactivity, UserLoginActivity.class);
			startActivityForResult(intent, REQUEST_LOGIN);
			break;
		case R.id.register_tv:
			intent = new Intent(mactivity, UserTelRegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.item_personal_data_iv:
			intent = new Intent(mactivity, PersonalDataActivity.class);
			startActivity(intent);
			break;
		case R.id.item_exercise_preference_iv:
			intent = new Intent(mactivity, ExercisePreferenceActivity.class);
			startActivity(intent);
			break;
		case R.id.item_exercise_goal_iv:
			intent = new Intent(mactivity, ExerciseGoalActivity.class);
			startActivity(intent);
			break;
		case R.id.item_track_data_iv:
			intent = new Intent(mactivity, DataStatisticsActivity.class);
			startActivity(intent);
			break;
		case R.id.item_setting_iv:
			intent = new Intent(mactivity, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.item_mobi_active_iv:
			Utils.showToast(mactivity, getResources().getString(R.string.activity_setting_stay_tuned));
			break;
		}
	}

	/**
	 * 处理startActivityForResult请求回来的数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, and OK results for other request codes, fall through with
		// no action.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_LOGIN:
				try {
					// Path inside the per-user database folder; if finishWrite.txt exists there,
					// the download prompt below is skipped.
					String mPath = "/data/data/com.garvefen.mobipower/databases/"
							+ mSharePreferencesEditHelper.getDatabaseFolderName() + "/data";
					String fileName = mPath + "/finishWrite.txt";
					File file = new File(fileName);
					if (!file.exists()) { // 如果为1001则说明登录成功，则查看云端是否有数据
						// A result with no Intent or extras throws here; the catch logs it and no
						// dialog is shown.
						boolean db_exists = data.getExtras().getBoolean("db_exists");
						if (db_exists) {
							Intent intent = new Intent(getActivity(), UserInfoDownloadEnsureDialogActivity.class);
							getActivity().startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh helper on each resume, so preference changes made while other screens were in
		// front, such as a login, are read again.
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(mactivity);
		// An empty token hides the name and location and shows the login/register row; any token
		// swaps the two.
		if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
			mUserNameTv.setVisibility(View.GONE);
			mLocationInfoRelativeLayout.setVisibility(View.GONE);
			mLoginAndRegisterLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mUserNameTv.setVisibility(View.VISIBLE);
			mLocationInfoRelativeLayout.setVisibility(View.VISIBLE);
			mLoginAndRegisterLinearLayout.setVisibility(View.GONE);

			mUserNameTv.setText(mSharePreferencesEditHelper.getUserNickName());
			mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
			mCityNameTv.setText(mSharePreferencesEditHelper.getUserNickName());
		}

		try {
			// The stored value is parsed as a URI, loaded through MediaStore and rounded with the
			// bitmap width as the size argument; an empty value shows the default icon, and a load
			// failure is logged and leaves the previous image.
			String str = mSharePreferencesEditHelper.getUserHeadPortrait();
			if (!Utils.isEmpty(str)) {
				Uri uri = Uri.parse(str);
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(mactivity.getContentResolver(), uri);
				int width = bitmap.getWidth();
				mPortraitIv.setImageBitmap(Utils.createCircleImage(bitmap, width));
			} else {
				mPortraitIv.setImageResource(R.drawable.head_portrait_icon);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// These run in both login states, so the text views are filled even while hidden.
		mUserNameTv.setText(mSharePreferencesEditHelper.getUserNickName());
		mProvinceNameTv.setText(mSharePreferencesEditHelper.getUserProvince());
		mCityNameTv.setText(mSharePreferencesEditHelper.getUserCity());
	}
}
