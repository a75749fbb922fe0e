/*
 * Tests the exercise goal and exercise preference screens opened from the main screen's menu. One
 * test saves a level goal and follows it to the server profile, the main screen's dial and the
 * reopened goal screen; one checks the typed goal's accepted range; one saves a sport, switch and
 * frequency through the frequency dialog and reads them back on reopening. Login, startMain,
 * awaitServerProfile and returnResult come from ProfileTestSupport.
 */
package com.garvefen.mobipower;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garvefen.mobipower.activity.ExerciseFrequencyDialogActivity;
import com.garvefen.mobipower.activity.ExerciseGoalActivity;
import com.garvefen.mobipower.activity.ExercisePreferenceActivity;
import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.service.LocAndPedoService;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExerciseTest extends ProfileTestSupport {

	@Test
	public void levelGoalIsSavedShownOnDialAndSentToServer() throws Exception {
		String token = login();
		MainActivity main = startMain();
		ExerciseGoalActivity goal = open(main, R.id.item_exercise_goal_iv, ExerciseGoalActivity.class);
		// Picking the active level and saving is expected to close the screen and send a goal of
		// 10000 to the server profile as sport_target.
		goal.findViewById(R.id.active_level_iv_rl).performClick();
		goal.findViewById(R.id.save_icon_iv).performClick();
		assertTrue(goal.isFinishing());
		assertEquals("10000", awaitServerProfile(token, "sport_target").getString("sport_target"));

		// The dial shows the goal at the service's next count.
		main.sendBroadcast(new Intent(LocAndPedoService.ACTION_PEDOMETER_UPDATE).putExtra("com.garvefen.mobipower.key.step", 12));
		// The dial is only redrawn on a pedometer broadcast, so the looper runs until the goal
		// text reads 10000.
		waitFor(() -> "10000".equals(text(main, R.id.goal_num)));

		// On return the chosen level shows chosen.
		goal = open(main, R.id.item_exercise_goal_iv, ExerciseGoalActivity.class);
		// A chosen level is marked by this text colour, so comparing colours checks that the saved
		// level was restored.
		int chosen = goal.getResources().getColor(R.color.activity_personal_data_tv_chosenwhite);
		assertEquals(chosen, ((TextView) goal.findViewById(R.id.active_level_tv)).getCurrentTextColor());
		assertEquals("10000", text(goal, R.id.goal_step_et));
	}

	@Test
	public void typedGoalMustBeANumberFrom1000To100000() {
		ExerciseGoalActivity goal = open(startMain(), R.id.item_exercise_goal_iv, ExerciseGoalActivity.class);
		EditText et = (EditText) goal.findViewById(R.id.goal_step_et);
		String invalid = goal.getString(R.string.activity_exercise_goal_setting_invalid);
		// 999 and 100001 lie one step outside 1000..100000, and the confirm button rejects each
		// with the invalid-goal toast.
		for (String typed : new String[] { "999", "100001" }) {
			et.setText(typed);
			goal.findViewById(R.id.sure_btn).performClick();
			assertEquals(invalid, toast());
		}
		// Text that is not a number, saved through the save icon, gives the generic error toast,
		// keeps the screen open and leaves the goal at its starting 4000.
		et.setText("abc");
		goal.findViewById(R.id.save_icon_iv).performClick();
		assertEquals(goal.getString(R.string.error_toast), toast());
		assertFalse(goal.isFinishing());
		assertEquals(4000, prefs().getGoalStep());

		// Both bounds are accepted and stored as typed, so the range is inclusive.
		for (String typed : new String[] { "1000", "100000" }) {
			et.setText(typed);
			goal.findViewById(R.id.sure_btn).performClick();
			assertEquals(Integer.parseInt(typed), prefs().getGoalStep());
		}
	}

	@Test
	public void preferenceSportSwitchAndFrequencyAreSavedAndShownAgain() {
		MainActivity main = startMain();
		ExercisePreferenceActivity pref = open(main, R.id.item_exercise_preference_iv, ExercisePreferenceActivity.class);
		pref.findViewById(R.id.run_often_rl).performClick();
		pref.findViewById(R.id.switch_button).performClick();
		pref.findViewById(R.id.exercise_frequency_tv).performClick();
		// The frequency text starts the dialog, and follow builds that dialog from the intent it
		// started.
		ExerciseFrequencyDialogActivity frequency = follow(pref, ExerciseFrequencyDialogActivity.class);
		((NumberPicker) frequency.findViewById(R.id.number_picker)).setValue(5);
		frequency.findViewById(R.id.sure_btn).performClick();
		returnResult(pref, frequency);
		assertEquals("5", text(pref, R.id.exercise_frequency_tv));
		pref.findViewById(R.id.save_icon_iv).performClick();
		assertEquals("保存成功", toast());
		assertEquals(2002, prefs().getExerciseOften());
		assertEquals(2004, prefs().getExerciseType());
		assertEquals(5, prefs().getExerciseFrequency());

		// Reopening the screen must show the saved frequency, the checked switch and the chosen
		// colour on the run and anaerobic labels.
		pref = open(main, R.id.item_exercise_preference_iv, ExercisePreferenceActivity.class);
		assertEquals("5", text(pref, R.id.exercise_frequency_tv));
		assertTrue(((CompoundButton) pref.findViewById(R.id.switch_button)).isChecked());
		int chosen = pref.getResources().getColor(R.color.activity_personal_data_tv_chosenwhite);
		assertEquals(chosen, ((TextView) pref.findViewById(R.id.run_tv)).getCurrentTextColor());
		assertEquals(chosen, ((TextView) pref.findViewById(R.id.anaerobic_prompt)).getCurrentTextColor());
	}
}
