/*
 * Reads and writes the app's user settings and account values in a private SharedPreferences file
 * named MOBI_POWER_SP. The constructor stores the context that getUserPreferences needs to open
 * the file lazily, then takes one Editor that every setter reuses. Each setter puts a single key
 * named by a Constants field and commits at once. Getters read through the same cached preferences
 * and return a default for any key never written, so a fresh install sees those defaults until the
 * matching setter runs.
 */
package com.garvefen.mobipower.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garvefen.mobipower.R;

public class SharePreferencesEditHelper {
	private static final String SHARED_PREFERENCES_NAME = "MOBI_POWER_SP";
	private static final int SHARED_PREFERENCES_MODE = Context.MODE_PRIVATE;
	/**
	 * This is filled on first use by getUserPreferences and is null until then or after a failed
	 * lookup.
	 */
	private  SharedPreferences mSharedPreferences;
	private Context mContext;
	/**
	 * Created once per instance and shared by all setters and by getMySharePrferencesEditor.
	 */
	private SharedPreferences.Editor localEditor;

	/**
	 * Opens the preferences on the first call and caches them; if the lookup throws, the cache is
	 * reset to null, null is returned, and the next call tries again. This depends on mContext
	 * already being set.
	 */
	private SharedPreferences getUserPreferences() {
		try {
			if (mSharedPreferences == null) {
				mSharedPreferences = context().getSharedPreferences(
						SHARED_PREFERENCES_NAME,
						SHARED_PREFERENCES_MODE);
			}
		} catch (Exception e) {
			mSharedPreferences = null;
			e.printStackTrace();
	
		}
		return mSharedPreferences;
	}

	/**
	 * mContext must be assigned before edit() is called, because getUserPreferences reads it
	 * through context(); as an instance field it is null at this point on every construction, so
	 * the passed context is always stored.
	 */
	public SharePreferencesEditHelper(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		localEditor = getUserPreferences().edit();
	}

	public Context context() {
		return mContext;
	}

	/**
	 * Changes made on this editor are not written until a commit, and any setter's commit writes
	 * them too, since the setters use this same editor.
	 */
	public SharedPreferences.Editor getMySharePrferencesEditor() {
		return localEditor;
	}

	/**
	 * Each setter commits straight away; commit writes to disk synchronously, so these calls block
	 * the calling thread, and the boolean it returns is not checked.
	 */
	public void setUserAge(int age) {
		localEditor.putInt(Constants.USER_INFO_AGE, age);
		localEditor.commit();
	}

	/**
	 * The value is stored as a string, and getUserGender turns it back into a boolean that is true
	 * for "m" in either case.
	 */
	public void setUserGender(String gender) {
		localEditor.putString(Constants.USER_INFO_GENDER, gender);
		localEditor.commit();
	}

	public void setUserHeight(float height) {
		localEditor.putFloat(Constants.USER_INFO_HEIGHT, height);
		localEditor.commit();
	}

	public void setUserWeight(float weight) {
		localEditor.putFloat(Constants.USER_INFO_WEIGHT, weight);
		localEditor.commit();
	}

	public void setUserId(int userId) {
		localEditor.putInt(Constants.USER_INFO_USERID, userId);
		localEditor.commit();
	}

	/**
	 * The URI is stored in its string form, and a null URI throws here; getUserHeadPortrait
	 * returns an empty string until this has been called.
	 */
	public void setUserHeadPortrait(Uri head_portrait_uri) {
		localEditor.putString(Constants.USER_HEAD_PORTRAIT_URI,
				head_portrait_uri.toString());
		localEditor.commit();
	}

	public void setExerciseFrequency(int exercise_fequency) {
		localEditor.putInt(Constants.EXERCISE_FREQUENCY, exercise_fequency);
		localEditor.commit();
	}

	public void setExerciseOften(int exercise_often) {
		localEditor.putInt(Constants.EXERCISE_OFTEN, exercise_often);
		localEditor.commit();
	}

	/**
	 * This is the only setter that catches and prints exceptions; the others let them propagate.
	 */
	public void setExerciseType(int exercise_type) {
		try {
			localEditor.putInt(Constants.EXERCISE_TYPE, exercise_type);
			localEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setGoalType(int goal_type) {
		localEditor.putInt(Constants.GOAL_TYPE, goal_type);
		localEditor.commit();
	}

	public void setGoalStep(int goal_step) {
		localEditor.putInt(Constants.GOAL_STEP, goal_step);
		localEditor.commit();
	}

	public void setUserProvince(String userProvince) {
		localEditor.putString(Constants.USER_INFO_PROVINCE, userProvince);
		localEditor.commit();
	}

	public void setUserCity(String userCity) {
		localEditor.putString(Constants.USER_INFO_CITY, userCity);
		localEditor.commit();
	}

	public void setUserNickname(String nickName) {
		localEditor.putString(Constants.USER_NICKNAME, nickName);
		localEditor.commit();
	}

	public void setUserSignture(String signture) {
		localEditor.putString(Constants.USER_SIGNTURE, signture);
		localEditor.commit();
	}

	public void setUserSex(int sex) {
		localEditor.putInt(Constants.USER_SEX, sex);
		localEditor.commit();
	}

	/**
	 * This also updates the static Constants.isVoicePlay, so code reading that field sees the
	 * change without reading the file.
	 */
	public void setVoicePlay(boolean isVoicePlay) {
		Constants.isVoicePlay = isVoicePlay;
		localEditor.putBoolean(Constants.IS_VOICE_PLAY, isVoicePlay);
		localEditor.commit();
	}

	/**
	 * Hour and minute are stored under separate keys; getNoticeHour and getNoticeMinute return -1
	 * for a value never stored.
	 */
	public void setNoticeHour(int noticeHour) {
		localEditor.putInt(Constants.NOTICE_HOUR, noticeHour);
		localEditor.commit();
	}

	public void setNoticeMinute(int noticeMinute) {
		localEditor.putInt(Constants.NOTICE_MINUTE, noticeMinute);
		localEditor.commit();
	}

	public void setVoiceResourceId(int voiceResId) {
		localEditor.putInt(Constants.VOICE_RESOURCE_ID, voiceResId);
		localEditor.commit();
	}

	public void setNoticeOpen(boolean isNoticeOpen) {
		localEditor.putBoolean(Constants.IS_NOTICE_OPEN, isNoticeOpen);
		localEditor.commit();
	}

	public void setPreServiceOpen(boolean isPreServiceOpen) {
		localEditor.putBoolean(Constants.IS_PRE_SERVICE_OPEN, isPreServiceOpen);
		localEditor.commit();
	}

	public void setFloatOpen(boolean isFloatOpen) {
		localEditor.putBoolean(Constants.IS_FLOAT_OPEN, isFloatOpen);
		localEditor.commit();
	}

	/**
	 * The float position getters return -1 for each coordinate when none has been stored.
	 */
	public void setFloatPositionX(int floatX) {
		localEditor.putInt(Constants.FLOAT_X, floatX);
		localEditor.commit();
	}

	public void setFloatPositionY(int floatY) {
		localEditor.putInt(Constants.FLOAT_Y, floatY);
		localEditor.commit();
	}

	public void setDefaultPhoto(int position) {
		localEditor.putInt(Constants.DEFAULT_PHOTO_POSITION, position);
		localEditor.commit();
	}

	public void setDatabaseFolderName(String folderName) {
		localEditor.putString(Constants.DATABASE_FOLDER_NAME,
				folderName);
		localEditor.commit();
	}

	public void setCopyDBToDefaultFinished(boolean isFinished) {
		localEditor.putBoolean(Constants.DB_TO_DEFAULT_COPY_FINISHED,
				isFinished);
		localEditor.commit();
	}

	public void setCopyDBToFirstUserFinished(boolean isFinished) {
		localEditor.putBoolean(Constants.DB_DEFAULT_2_FIRST_USER_FINISHED,
				isFinished);
		localEditor.commit();
	}

	public void setUserToken(String token) {
		localEditor.putString(Constants.USER_TOKEN, token);
		localEditor.commit();
	}

	public void setUserBindingEmail(String email) {
		localEditor.putString(Constants.USER_BINDING_EMAIL, email);
		localEditor.commit();
	}

	public void setUserBindingTelephoneNumber(String telephone) {
		localEditor.putString(Constants.USER_BINDING_TELEPHONE_NUMBER,
				telephone);
		localEditor.commit();
	}
	
	public void setUserPass(String pass) {
		localEditor.putString(Constants.USER_PASS, pass);
		localEditor.commit();
	}

	/**
	 * This writes the same key as setIsThridPartyLogin, so either one sets the flag read by
	 * isThridPartyLogin, which defaults to false.
	 */
	public void setThirdPartyLoginFlag(boolean isThirdParty) {
		localEditor.putBoolean(Constants.IS_THIRD_PARTY_LOGIN, isThirdParty);
		localEditor.commit();
	}

	public void setQQHealthOpenId(String qqOpenId) {
		localEditor.putString(Constants.QQ_OPEN_ID, qqOpenId);
		localEditor.commit();
	}

	public void setQQHealthToken(String qqHealthToken) {
		localEditor.putString(Constants.QQ_HEALTH_TOKEN, qqHealthToken);
		localEditor.commit();
	}

	public void setQQHealthPf(String qq_health_pf) {
		localEditor.putString(Constants.QQ_HEALTH_PF, qq_health_pf);
		localEditor.commit();
	}

	public void setIsThridPartyLogin(boolean isThirdPartyLogin) {
		localEditor.putBoolean(Constants.IS_THIRD_PARTY_LOGIN,
				isThirdPartyLogin);
		localEditor.commit();
	}

	// -----------------------------------分割线
	public boolean getNoticeOpen() {
		// Getters read from the cached preferences on every call, so values committed by the
		// setters above are seen at once. The notice, pre-service, float and voice switches all
		// default to true, so they count as on until set to false.
		return getUserPreferences().getBoolean(Constants.IS_NOTICE_OPEN,
				true);
	}

	public int getVoiceResourceId() {
		// The default is the R.raw.cheer resource when no voice has been chosen.
		return getUserPreferences().getInt(Constants.VOICE_RESOURCE_ID, R.raw.cheer);
	}

	public int getNoticeMinute() {
		return getUserPreferences().getInt(Constants.NOTICE_MINUTE,-1);
	}

	public int getNoticeHour() {
		return getUserPreferences().getInt(Constants.NOTICE_HOUR,-1);
	}

	public boolean getPreServiceOpen() {
		return getUserPreferences().getBoolean(Constants.IS_PRE_SERVICE_OPEN,
				true);
	}

	public boolean getFloatOpen() {
		return getUserPreferences().getBoolean(Constants.IS_FLOAT_OPEN,
				true);
	}

	public int getFloatPosistionX() {
		return getUserPreferences().getInt(
				Constants.FLOAT_X, -1);
	}

	public int getFloatPositionY() {
		return getUserPreferences().getInt(
				Constants.FLOAT_Y, -1);
	}

	public int getDefaultPhoto() {
		return getUserPreferences().getInt(Constants.DEFAULT_PHOTO_POSITION,0);
	}

	public boolean isVoicePlay() {
		return getUserPreferences().getBoolean(Constants.IS_VOICE_PLAY,
				true);
	}

	public String getUserNickName() {
		return getUserPreferences().getString(Constants.USER_NICKNAME,
				"莫比用户");
	}

	public String getUserSignture() {
		return getUserPreferences().getString(Constants.USER_SIGNTURE,
				"运动的作用可以替代药物，药物却不能替代运动。");
	}

	public int getUserSex() {
		// The default is Constants.SEX_WOMAN; this int key is separate from the gender string read
		// by getUserGender.
		return getUserPreferences().getInt(Constants.USER_SEX, Constants.SEX_WOMAN);
	}

	public String getUserProvince() {
		return getUserPreferences().getString(Constants.USER_INFO_PROVINCE,
				"北京");
	}

	public String getUserHeadPortrait() {
		return getUserPreferences().getString(Constants.USER_HEAD_PORTRAIT_URI,
				"");
	}

	public int getExerciseFrequency() {
		// The default is 2 here, while exercise often, exercise type and goal step fall back to
		// Constants values.
		return getUserPreferences().getInt(Constants.EXERCISE_FREQUENCY, 2);
	}

	public int getExerciseOften() {
		return getUserPreferences().getInt(Constants.EXERCISE_OFTEN, Constants.EXERCISE_OFTEN_WALK);
	}

	public int getExerciseType() {
		return getUserPreferences().getInt(Constants.EXERCISE_TYPE, Constants.EXERCISE_TYPE_AEROBIC);
	}

	public int getGoalType() {
		return getUserPreferences().getInt(Constants.GOAL_TYPE, 1);
	}

	public int getGoalStep() {
		return getUserPreferences().getInt(Constants.GOAL_STEP, Constants.EXERCISE_GOAL_STEP_ORDINARY);
	}

	public int getUserAge() {
		return getUserPreferences().getInt(Constants.USER_INFO_AGE, 26);
	}

	public boolean getUserGender() {
		// The stored string is read with default "m", so an unset gender gives true, and any value
		// other than "m" or "M" gives false.
		return getUserPreferences().getString(Constants.USER_INFO_GENDER, "m")
				.equalsIgnoreCase("m");
	}

	public String getUserCity() {
		return getUserPreferences().getString(Constants.USER_INFO_CITY, "海淀区");
	}

	public float getUserHeight() {
		// Height defaults to 1.75 and weight to 55, both as floats.
		return getUserPreferences().getFloat(Constants.USER_INFO_HEIGHT,
				1.75f);
	}

	public float getUserWeight() {
		return getUserPreferences().getFloat(Constants.USER_INFO_WEIGHT,
				55f);
	}

	public int getUserId() {
		// Returns 0 when no user id has been stored.
		return getUserPreferences().getInt(Constants.USER_INFO_USERID, 0);
	}

	public String getDatabaseFolderName() {
		// This falls back to Constants.DEFAULT_DATABASE_FOLDER_NAME when no folder name has been
		// saved.
		return getUserPreferences().getString(Constants.DATABASE_FOLDER_NAME,
				Constants.DEFAULT_DATABASE_FOLDER_NAME);
	}

	public boolean getCopyDBToDefaultFinished() {
		// Both copy-finished flags default to false, so a copy counts as not done until its setter
		// stores true.
		return getUserPreferences().getBoolean(
				Constants.DB_TO_DEFAULT_COPY_FINISHED, false);
	}

	public boolean getCopyDBToFirstUserFinished() {
		return getUserPreferences().getBoolean(
				Constants.DB_DEFAULT_2_FIRST_USER_FINISHED, false);
	}

	/**
	 * Token, password and QQ values default to an empty string, while the binding email and
	 * telephone default to "暂未绑定".
	 */
	public String getUserToken() {
		return getUserPreferences().getString(Constants.USER_TOKEN, "");
	}

	public String getUserBindingEmail() {
		return getUserPreferences().getString(Constants.USER_BINDING_EMAIL,
				"暂未绑定");
	}

	public String getUserBindingTelephoneNumber() {
		return getUserPreferences().getString(
				Constants.USER_BINDING_TELEPHONE_NUMBER, "暂未绑定");
	}

	public String getUserPass() {
		return getUserPreferences()
				.getString(Constants.USER_PASS, "");
	}
	
	public String getQQHealthToken() {
		return getUserPreferences().getString(Constants.QQ_HEALTH_TOKEN, "");
	}
	
	public String getQQHealthOpenId() {
		return getUserPreferences().getString(Constants.QQ_OPEN_ID, "");
	}
	
	public String getQQHealthPf() {
		return getUserPreferences().getString(Constants.QQ_HEALTH_PF, "");
	}
	
	public boolean isThridPartyLogin() {
		return getUserPreferences().getBoolean(Constants.IS_THIRD_PARTY_LOGIN,
				false);
	}

}
