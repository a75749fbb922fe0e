package com.garvefen.mobipower;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherStartsMainScreenWithDial() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("0", ((TextView) main.findViewById(R.id.step_dial)).getText().toString());
	}
}
