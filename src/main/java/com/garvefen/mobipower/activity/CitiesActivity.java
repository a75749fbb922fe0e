/*
 * Lets the user pick a province and then a city on two linked wheels, starting from the saved
 * choice, and saves it locally and, when a token exists, on the server. loadCities fills two
 * parallel arrays, mProvinces[i] and mCities[i], which both wheels and onClick index by the
 * province wheel's position. Turning the province wheel swaps the city wheel's list through
 * onChanged. The save button writes the preferences first, starts ChangeProfileTask without
 * waiting for it, then toasts and finishes; the task's reply only adds a toast for two failure
 * codes.
 */
package com.garvefen.mobipower.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.OnWheelChangedListener;
import com.garvefen.mobipower.view.WheelAdapter;
import com.garvefen.mobipower.view.WheelView;

import org.json.JSONObject;

/**
 * Picks the user's province and city on two wheels. The list comes from the string-array
 * cities_data, one "province|city,city,..." item per province. Saving stores both in the
 * preferences and, when logged in, sends them with change_profile.
 */
public class CitiesActivity extends BaseActivity implements OnWheelChangedListener, View.OnClickListener {
	private static final int VISIBLE_ITEMS = 5;

	private WheelView mProvinceWheel;
	private WheelView mCityWheel;
	private String[] mProvinces;
	private String[][] mCities;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cities_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		loadCities();

		mProvinceWheel = (WheelView) findViewById(R.id.province);
		mCityWheel = (WheelView) findViewById(R.id.city);
		findViewById(R.id.back_iv).setOnClickListener(this);
		findViewById(R.id.save_iv).setOnClickListener(this);

		// indexOf falls back to 0, so a missing or null saved province opens on the first province
		// and its cities.
		int provinceIndex = indexOf(mProvinces, mSharePreferencesEditHelper.getUserProvince());
		mProvinceWheel.setAdapter(new ArrayWheelAdapter(mProvinces));
		mProvinceWheel.setVisibleItems(VISIBLE_ITEMS);
		mProvinceWheel.setCurrentItem(provinceIndex);

		// The city list must come from the same index the province wheel was set to, or the saved
		// city would be looked up in another province's list.
		String[] cities = mCities[provinceIndex];
		mCityWheel.setAdapter(new ArrayWheelAdapter(cities));
		mCityWheel.setVisibleItems(VISIBLE_ITEMS);
		mCityWheel.setCurrentItem(indexOf(cities, mSharePreferencesEditHelper.getUserCity()));

		// Added only after both wheels are placed, so placing them runs no onChanged, whose reset
		// would drop the saved city.
		mProvinceWheel.addChangingListener(this);
	}

	private void loadCities() {
		// Each item must contain a "|" followed by the cities, or parts[1] throws; for an item
		// "P|a,b", mProvinces[i] is "P" and mCities[i] is {"a","b"}. The pipe is escaped because a
		// bare | is regex alternation.
		String[] data = getResources().getStringArray(R.array.cities_data);
		mProvinces = new String[data.length];
		mCities = new String[data.length][];
		for (int i = 0; i < data.length; i++) {
			String[] parts = data[i].split("\\|");
			mProvinces[i] = parts[0];
			mCities[i] = parts[1].split(",");
		}
	}

	/** The position of value in items, or 0 when it is not there. */
	private static int indexOf(String[] items, String value) {
		for (int i = 0; i < items.length; i++) {
			// value may be null: equals(null) is false, so the loop ends and 0 is returned.
			if (items[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mProvinceWheel) {
			mCityWheel.setAdapter(new ArrayWheelAdapter(mCities[newValue]));
			// A new province's list may be shorter than the old one, so the city position goes
			// back to its first entry rather than keeping an index that could be out of range.
			mCityWheel.setCurrentItem(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.save_iv:
			// Both names are read by wheel position from the parallel arrays, so the city index is
			// taken within the province chosen now.
			String province = mProvinces[mProvinceWheel.getCurrentItem()];
			String city = mCities[mProvinceWheel.getCurrentItem()][mCityWheel.getCurrentItem()];
			mSharePreferencesEditHelper.setUserProvince(province);
			mSharePreferencesEditHelper.setUserCity(city);
			String userToken = mSharePreferencesEditHelper.getUserToken();
			// Without a token only the preferences change; the server update is skipped.
			if (!Utils.isEmpty(userToken)) {
				try {
					JSONObject obj = new JSONObject();
					JSONObject detailObj = new JSONObject();
					detailObj.put("province", province);
					detailObj.put("city", city);
					obj.put("profile", detailObj);
					obj.put("user_token", userToken);
					new ChangeProfileTask().execute(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The toast and finish do not wait for the request, which runs on after the screen
			// closes.
			Utils.showToast(this, "保存成功");
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	/** The wheels' items: a plain array of names. */
	private static class ArrayWheelAdapter implements WheelAdapter {
		private String[] mItems;

		ArrayWheelAdapter(String[] items) {
			mItems = items;
		}

		@Override
		public int getItemsCount() {
			return mItems.length;
		}

		@Override
		public String getItem(int index) {
			// Out-of-range positions give null instead of throwing.
			if (index >= 0 && index < mItems.length) {
				return mItems[index];
			}
			return null;
		}

		@Override
		public int getMaximumLength() {
			// Longest name in characters, 0 for an empty list.
			int max = 0;
			for (String item : mItems) {
				max = Math.max(max, item.length());
			}
			return max;
		}
	}

	/**
	 * 用户所在地改变请求
	 */
	private class ChangeProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject result = null;
			try {
				if (params[0] != null) {
					result = new HttpClient().uploadJsonObject(Constants.CHANGE_PROFILE, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result (the request threw or had no parameters) makes getString throw, so
				// the catch ends it with no toast; codes other than 4001 and 4002 also show
				// nothing.
				String status = result.getString("status");
				if (status.equals("failed")) {
					int reasonCode = result.getInt("reason_code");
					switch (reasonCode) {
					case 4001:
						Utils.showToast(CitiesActivity.this, "用户token缺失");
						break;
					case 4002:
						Utils.showToast(CitiesActivity.this, "用户不存在");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
