/*
 * Drives the personal data screen from the main menu against the stub server and checks each edit
 * in three places: the server's profile, the preferences and the rows shown again. Each editor is
 * opened from its row, changed, and saved with its save icon. The test then waits until
 * awaitServerProfile sees the field, because saving goes out on a request. Other tests cover a
 * failed request, where nothing may be kept, and a logged-out user, who is sent to the login
 * screen instead. The home city test follows the two linked wheels of CitiesActivity out to the
 * profile and to the main menu.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.garvefen.mobipower.activity.AgeChooseActivity;
import com.garvefen.mobipower.activity.CitiesActivity;
import com.garvefen.mobipower.activity.HeightChooseActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.PersonalDataActivity;
import com.garvefen.mobipower.activity.SexPickDialogActivity;
import com.garvefen.mobipower.activity.UserLoginActivity;
import com.garvefen.mobipower.activity.UserNicknameInputActivity;
import com.garvefen.mobipower.activity.UserSignaturesInputActivity;
import com.garvefen.mobipower.activity.WeightChooseActivity;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PersonalDataTest extends ProfileTestSupport {

	@Test
	public void editorsSaveTheirValueAndSendChangeProfile() throws Exception {
		String token = login();
		prefs().setUserNickname("小明");
		// A logged-in user, so saves go through to the server under this token.
		PersonalDataActivity pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		assertEquals("小明", text(pd, R.id.nickname_tv));
		// Before any edit the rows show age 26 and height 1.75.
		assertEquals("26", text(pd, R.id.age_tv));
		assertEquals("1.75", text(pd, R.id.height_tv));
		// The logout row shows only with a token stored; the logged-out test finds it GONE.
		assertEquals(View.VISIBLE, pd.findViewById(R.id.user_logout_tv).getVisibility());

		// The choosers take the value under the mark when the scale is scrolled.
		choose(pd, AgeChooseActivity.class, R.id.age_rl, R.id.year_scrollview, 65 / 90f * 632, 0, R.id.year_value_tv, "1990");
		// The chosen birth year is 1990, so the age is worked out from the current year and the
		// test holds in any year.
		int expectedAge = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		assertEquals(expectedAge, awaitServerProfile(token, "age").getInt("age"));
		// Height is scrolled on the y axis, and age and weight on the x axis; the server's height
		// is a double, checked to within 0.005.
		choose(pd, HeightChooseActivity.class, R.id.height_rl, R.id.height_scrollview, 0, 0.5f / 1.8f * 1262, R.id.height_value_tv, "1.80");
		assertEquals(1.80, awaitServerProfile(token, "height").getDouble("height"), 0.005);
		choose(pd, WeightChooseActivity.class, R.id.weight_rl, R.id.weight_scrollview, 45 / 180f * 1262, 0, R.id.weight_value_tv, "70");
		assertEquals(70, awaitServerProfile(token, "weight").getDouble("weight"), 0);

		SexPickDialogActivity sex = open(pd, R.id.sex_rl, SexPickDialogActivity.class);
		sex.findViewById(R.id.pick_man_iv).performClick();
		// Picking the man icon sends sex as true.
		assertTrue(awaitServerProfile(token, "sex").getBoolean("sex"));

		// Nickname keeps 14 characters, signature 30, with a live count.
		UserNicknameInputActivity nick = open(pd, R.id.nickname_rl, UserNicknameInputActivity.class);
		// Sixteen letters typed one by one; the field keeps only the first 14.
		type((EditText) nick.findViewById(R.id.nickname_et), "", "abcdefghijklmnop");
		nick.findViewById(R.id.save_icon_iv).performClick();
		assertEquals("abcdefghijklmn", awaitServerProfile(token, "nickname").getString("nickname"));
		// The editor closes only after the server answers, so the test waits for it to finish.
		waitFor(nick::isFinishing);

		UserSignaturesInputActivity sign = open(pd, R.id.personalized_signature_rl, UserSignaturesInputActivity.class);
		EditText signEt = (EditText) sign.findViewById(R.id.signatures_et);
		// Ten characters give a live count of 10.
		type(signEt, "", "0123456789");
		assertEquals("10", text(sign, R.id.current_num_of_words_tv));
		// A null start keeps the ten typed characters; 23 more would make 33, but the field stops
		// at 30 and the count shows 30.
		type(signEt, null, "01234567890123456789012");
		assertEquals("30", text(sign, R.id.current_num_of_words_tv));
		sign.findViewById(R.id.save_icon_iv).performClick();
		assertEquals(30, awaitServerProfile(token, "person_word").getString("person_word").length());
		waitFor(sign::isFinishing);

		// The screen shows it all back.
		pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		// A fresh main screen reopens the profile, which shows each saved value.
		assertEquals(String.valueOf(expectedAge), text(pd, R.id.age_tv));
		assertEquals("1.80", text(pd, R.id.height_tv));
		assertEquals("70", text(pd, R.id.weight_tv));
		assertEquals("abcdefghijklmn", text(pd, R.id.nickname_tv));
		assertEquals("012345678901234567890123456789", text(pd, R.id.personalized_signature_tv));
		assertEquals(3001, prefs().getUserSex());
		// The sex row's icon is the pressed man drawable.
		assertEquals(R.drawable.sex_man_press, shadowOf(pd.findViewById(R.id.sex_iv).getBackground()).getCreatedFromResId());
	}

	@Test
	public void nicknameAndSignatureAreKeptOnlyOnceTheServerHasThem() throws Exception {
		login();
		PersonalDataActivity pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		// Both editors are open before the loop, so each failure is checked on its own screen.
		Activity[] editors = { open(pd, R.id.nickname_rl, UserNicknameInputActivity.class),
				open(pd, R.id.personalized_signature_rl, UserSignaturesInputActivity.class) };
		int[] fields = { R.id.nickname_et, R.id.signatures_et };
		for (int i = 0; i < editors.length; i++) {
			((EditText) editors[i].findViewById(fields[i])).setText("小华");
			// Only the next CHANGE_PROFILE request fails, so each editor's single save meets a
			// failure.
			server.failNext(Constants.CHANGE_PROFILE);
			editors[i].findViewById(R.id.save_icon_iv).performClick();
			waitFor(() -> "数据请求处理失败,请检查网络并重试".equals(toast()));
			// On a failed request the editor stays open for another try.
			assertFalse(editors[i].isFinishing());
			// Clears the toast so the next editor's wait needs a new one.
			ShadowToast.reset();
		}
		// The default nickname is still stored, so the failed save kept nothing locally.
		assertEquals("莫比用户", prefs().getUserNickName());
		assertFalse("小华".equals(prefs().getUserSignture()));
	}

	@Test
	public void savingThatNeedsLoginSendsLoggedOutUserToLogin() {
		PersonalDataActivity pd = open(startMain(), R.id.item_personal_data_iv, PersonalDataActivity.class);
		assertEquals(View.GONE, pd.findViewById(R.id.user_logout_tv).getVisibility());
		// The last item is the personal data screen itself, whose portrait click also needs a
		// login.
		Activity[] saving = { open(pd, R.id.nickname_rl, UserNicknameInputActivity.class),
				open(pd, R.id.personalized_signature_rl, UserSignaturesInputActivity.class),
				open(pd, R.id.sex_rl, SexPickDialogActivity.class), pd };
		int[] saveIds = { R.id.save_icon_iv, R.id.save_icon_iv, R.id.pick_woman_iv, R.id.portrait_iv };
		for (int i = 0; i < saving.length; i++) {
			// Each save shows the login prompt and starts UserLoginActivity instead of saving.
			saving[i].findViewById(saveIds[i]).performClick();
			assertEquals("请您先登录", toast());
			follow(saving[i], UserLoginActivity.class);
		}
		// Afterwards the preferences still hold the default nickname and sex 3002.
		assertEquals("莫比用户", prefs().getUserNickName());
		assertEquals(3002, prefs().getUserSex());
	}

	@Test
	public void homeCityIsPickedOnTwoWheelsAndShownOnProfileAndMenu() throws Exception {
		String token = login();
		MainActivity main = startMain();
		PersonalDataActivity pd = open(main, R.id.item_personal_data_iv, PersonalDataActivity.class);
		CitiesActivity cities = open(pd, R.id.habitual_residence_rl, CitiesActivity.class);
		WheelView province = (WheelView) cities.findViewById(R.id.province);
		WheelView city = (WheelView) cities.findViewById(R.id.city);
		assertEquals("北京", province.getAdapter().getItem(province.getCurrentItem()));
		assertEquals("海淀区", city.getAdapter().getItem(city.getCurrentItem()));
		// Moving the province wheel refills the city wheel, whose current item then reads 广州.
		province.setCurrentItem(2);
		assertEquals("广州", city.getAdapter().getItem(city.getCurrentItem()));
		city.setCurrentItem(1);
		cities.findViewById(R.id.save_iv).performClick();
		JSONObject profile = awaitServerProfile(token, "city");
		assertEquals("广东", profile.getString("province"));
		// City item 1 under that province is saved as 广东 / 深圳.
		assertEquals("深圳", profile.getString("city"));

		pd = open(main, R.id.item_personal_data_iv, PersonalDataActivity.class);
		assertEquals("广东", text(pd, R.id.habitual_residence_province_tv));
		assertEquals("深圳", text(pd, R.id.habitual_residence_city_tv));
		// A new main screen shows the saved city in its menu header too.
		main = startMain();
		assertEquals("广东", text(main, R.id.province_name_tv));
		assertEquals("深圳", text(main, R.id.city_name_tv));
	}

	/** Opens a chooser from its row, scrolls its scale by (dx, dy) dp, checks the value shown and saves. */
	private void choose(Activity pd, Class<? extends Activity> chooser, int row, int scale, float dx, float dy, int valueTv, String value) {
		Activity a = open(pd, row, chooser);
		// Offsets are given in dp, turned into pixels with Utils.dip2pixel and rounded for
		// scrollTo.
		a.findViewById(scale).scrollTo(Math.round(Utils.dip2pixel(a, dx)), Math.round(Utils.dip2pixel(a, dy)));
		assertEquals(value, text(a, valueTv));
		// Saving sends the value to the server; callers wait for it with awaitServerProfile.
		a.findViewById(R.id.save_icon_iv).performClick();
	}
}
