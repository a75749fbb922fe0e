/*
 * Starts PersonalDataEditActivity and AboutMuscleView on their own and checks each of their rows
 * from the click to the stored value or the started screen. The edit test runs the portrait row
 * through the album pick and the crop screen, and the home city through CitiesActivity. It then
 * saves sex, nickname and signature when the back icon is pressed. Child screens are reached with
 * the shared helpers follow, open, returnResult and cropAndReturn. Every value is read back from
 * the same preferences the screens write.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garvefen.mobipower.activity.AboutMuscleView;
import com.garvefen.mobipower.activity.CitiesActivity;
import com.garvefen.mobipower.activity.GuideViewActivity;
import com.garvefen.mobipower.activity.HelpActivity;
import com.garvefen.mobipower.activity.OfficialWebsiteView;
import com.garvefen.mobipower.activity.PersonalDataEditActivity;
import com.garvefen.mobipower.activity.UserAgreementActivity;
import com.garvefen.mobipower.activity.VersionUpdateLogView;
import com.garvefen.mobipower.view.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The two screens of another version that nothing opens, started directly. */
public class OrphanScreensTest extends ProfileTestSupport {

	@Test
	public void personalDataEditShowsProfileAndSavesItsRows() throws Exception {
		// Stored before the activity is built, so its setup reads this nickname into the field.
		prefs().setUserNickname("小红");
		PersonalDataEditActivity edit = Robolectric.buildActivity(PersonalDataEditActivity.class).setup().get();
		assertEquals("小红", text(edit, R.id.nickname_et));
		// The province row starts at 北京, which the city step below replaces.
		assertEquals("北京", text(edit, R.id.province_name_tv));

		// Portrait: the picked image goes through the crop screen and shows.
		edit.findViewById(R.id.portrait_iv).performClick();
		// getNextStartedActivity takes the started intent off the queue, so each later call sees
		// only intents started after it.
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers the album pick with the saved 300x200 PNG, which sends the screen on to the crop
		// screen.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(albumImage()));
		// The stored portrait is the Uri of the cropped file, not of the album image.
		assertEquals(Uri.fromFile(cropAndReturn(edit)).toString(), prefs().getUserHeadPortrait());

		// Home city through CitiesActivity.
		edit.findViewById(R.id.edit_location_rl).performClick();
		// The location row starts CitiesActivity; follow builds it from that intent.
		CitiesActivity cities = follow(edit, CitiesActivity.class);
		((WheelView) cities.findViewById(R.id.province)).setCurrentItem(1);
		cities.findViewById(R.id.save_iv).performClick();
		// Saving finishes CitiesActivity, and returnResult hands its result to the request the
		// edit screen made.
		returnResult(edit, cities);
		// Province wheel item 1 shows 上海 once the result is back, with 黄浦区 as its city.
		assertEquals("上海", text(edit, R.id.province_name_tv));
		assertEquals("黄浦区", text(edit, R.id.city_name_tv));

		// Sex, nickname and signature are saved on leaving.
		edit.findViewById(R.id.man_icon_iv).performClick();
		((EditText) edit.findViewById(R.id.nickname_et)).setText("小刚");
		((EditText) edit.findViewById(R.id.signture_et)).setText("每天一万步");
		// Leaving through the back icon stores the three values and finishes the screen.
		edit.findViewById(R.id.back_icon_iv).performClick();
		assertTrue(edit.isFinishing());
		// After the man icon, the stored sex is 3001.
		assertEquals(3001, prefs().getUserSex());
		assertEquals("小刚", prefs().getUserNickName());
		assertEquals("每天一万步", prefs().getUserSignture());
	}

	@Test
	public void aboutScreenRowsOpenTheirScreens() {
		AboutMuscleView about = Robolectric.buildActivity(AboutMuscleView.class).setup().get();
		// The version line is the app name followed by " v" and the version.
		assertTrue(text(about, R.id.tv_version_info).startsWith(about.getString(R.string.app_name) + " v"));

		about.findViewById(R.id.rl_like_to_goals).performClick();
		// The rate row opens the market page for the app's own package.
		assertEquals("market://details?id=com.garvefen.mobipower", shadowOf(about).getNextStartedActivity().getDataString());
		open(about, R.id.rl_official_website, OfficialWebsiteView.class);
		open(about, R.id.rl_user_agreement, UserAgreementActivity.class);
		open(about, R.id.rl_upgrade_instructions, VersionUpdateLogView.class);
		open(about, R.id.mobi_help_rl, HelpActivity.class);
		about.findViewById(R.id.mobi_version_rl).performClick();
		Intent guide = shadowOf(about).getNextStartedActivity();
		assertEquals(GuideViewActivity.class.getName(), guide.getComponent().getClassName());
		// The default of true makes this check pass only if the intent carries introduce set to
		// false.
		assertFalse(guide.getBooleanExtra("introduce", true));

		about.findViewById(R.id.rl_check_update).performClick();
		// Runs the main looper so the posted update answer reaches the toast.
		idle();
		assertEquals(about.getString(R.string.activity_setting_no_update), toast());
		// Only checks that the feedback row's click runs without throwing.
		about.findViewById(R.id.user_feedback_rl).performClick();
	}
}
