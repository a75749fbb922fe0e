package com.garvefen.mobipower;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvefen.mobipower.core.PedoUnit;
import com.garvefen.mobipower.core.Pedometer;

import org.junit.Test;
import org.mockito.Mockito;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The step counter's rules: rest, steps and calories (Pedometer at 20 Hz, PedoUnit at 2 Hz). */
public class PedometerTest extends AppTestBase {

	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private int sample;
	private final List<String> events = new ArrayList<String>();
	/** At each calorie update: the sample, the step count and the calories. */
	private final List<float[]> calorieUpdates = new ArrayList<float[]>();

	/** Samples with gravity on z and a swing of amplitude m/s² at stepsPerSecond. */
	private void feed(SensorEventListener listener, double stepsPerSecond, double amplitude, int samples, int rate) {
		for (int i = 0; i < samples; i++) {
			float z = (float) (9.81 + amplitude * Math.sin(2 * Math.PI * stepsPerSecond * sample++ / rate));
			listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
		}
	}

	private Pedometer pedometer() {
		return new Pedometer(app) {
			@Override
			public void onValidate(int count) {
				events.add("validate " + count);
			}

			@Override
			public void onStepUpdate(int step) {
				events.add("step " + step + " @" + sample);
			}

			@Override
			public void onCaloriesUpdate(float calories) {
				calorieUpdates.add(new float[] { sample, getStep(), calories });
			}

			@Override
			public void onRestBegin() {
				events.add("rest");
			}

			@Override
			public void onRestEnd(int seconds) {
				events.add("moving after " + seconds);
			}
		};
	}

	@Test
	public void restBeginsAfterFifteenStillSecondsAndOnlyMotionEndsIt() {
		Pedometer pedometer = pedometer();
		feed(pedometer, 2, 0, 301, 20); // the first sample moves off the zero reference, then 300 still ones
		assertEquals(List.of("moving after 0"), events);
		feed(pedometer, 2, 0, 1, 20);
		assertEquals("rest", events.get(1));

		feed(pedometer, 2, 0.6, 100, 20); // a gentle shake is no motion, and no step
		assertEquals(2, events.size());
		feed(pedometer, 2, 3, 200, 20);
		assertEquals("moving after 115", events.get(2)); // 15 s waited plus 100 quiet samples at the rest rate
		assertTrue(pedometer.getStep() > 0);
	}

	@Test
	public void stepsCountAfterThreeRegularCrossingsAndAgainAfterAPause() {
		Pedometer pedometer = pedometer();
		feed(pedometer, 2, 3, 600, 20); // 30 s at two steps a second
		assertEquals(List.of("validate 1", "validate 2"), events.subList(1, 3));
		String third = events.get(5);
		assertEquals(events.get(3).replace("step 1", "step 3"), third); // the first three count at once
		assertTrue(pedometer.getStep() + " steps", Math.abs(pedometer.getStep() - 60) <= 2);

		int before = pedometer.getStep();
		events.clear();
		feed(pedometer, 2, 0, 120, 20); // 6 s still: no step, and the rhythm is lost
		assertEquals(before, pedometer.getStep());
		feed(pedometer, 2, 3, 200, 20);
		assertEquals(List.of("validate 1", "validate 2"), events.subList(0, 2));
		assertTrue(events.get(2).startsWith("step " + (before + 1) + " @"));
		assertEquals(events.get(2).replace("step " + (before + 1), "step " + (before + 3)), events.get(4));
	}

	/** Each calorie update after the first two adds weight × stride / 800 per step, stride by cadence. */
	private void assertCaloriesPerStep(double stepsPerSecond, float perStep) {
		calorieUpdates.clear();
		sample = 0;
		Pedometer pedometer = pedometer();
		feed(pedometer, stepsPerSecond, 3, 600, 20);
		assertTrue(calorieUpdates.size() >= 5);
		for (int i = 2; i < calorieUpdates.size(); i++) { // the first ones may fall on the three steps counted at once
			float[] last = calorieUpdates.get(i - 1), next = calorieUpdates.get(i);
			float added = next[2] - last[2];
			if (perStep > 0) {
				assertEquals(perStep * (next[1] - last[1]), added, 1e-4);
			} else { // capped: 0.2 per second
				assertEquals(0.2f * (next[0] - last[0]) / 20, added, 1e-4);
			}
		}
	}

	@Test
	public void caloriesFollowTheStrideOfTheCadenceUpToPointTwoASecond() {
		assertCaloriesPerStep(1.75, 1.75f / 3 * 70 / 800); // 3.5 steps per 2 s: stride height / 3
		assertCaloriesPerStep(2.25, 1.75f / 2 * 70 / 800); // 4.5 steps per 2 s: stride height / 2
		assertCaloriesPerStep(3.5, 0); // 7 steps per 2 s: stride = height, over the cap
	}

	@Test
	public void aPauseOverTenSecondsAddsNoCalories() {
		Pedometer pedometer = pedometer();
		feed(pedometer, 1.75, 3, 400, 20);
		int before = pedometer.getStep();
		float[] last = calorieUpdates.get(calorieUpdates.size() - 1);
		feed(pedometer, 1.75, 0, 240, 20); // 12 s still
		feed(pedometer, 1.75, 3, 200, 20);
		float[] next = null;
		for (float[] update : calorieUpdates) {
			if (update[0] > last[0] && next == null) {
				next = update;
			}
		}
		// Counted from the first step after the pause, at the walking stride (height / 3).
		assertEquals((next[1] - before - 1) * 1.75f / 3 * 70 / 800, next[2] - last[2], 1e-4);
	}

	/** Re-enabled at rest, the pedometer samples at the 1 s rate its rest count takes as seconds. */
	@Test
	public void reEnabledAtRestItSamplesAtTheRestRate() throws Exception {
		Pedometer pedometer = pedometer();
		SensorManager sensors = Mockito.mock(SensorManager.class);
		Field manager = Pedometer.class.getDeclaredField("sensorManager");
		manager.setAccessible(true);
		manager.set(pedometer, sensors);
		Field sensor = Pedometer.class.getDeclaredField("sensor");
		sensor.setAccessible(true);
		sensor.set(pedometer, accelerometer);
		feed(pedometer, 2, 0, 302, 20);
		assertEquals("rest", events.get(1));
		Mockito.clearInvocations(sensors);
		pedometer.setEnable(false);
		pedometer.setEnable(true);
		Mockito.verify(sensors).registerListener(pedometer, accelerometer, 1000000);
	}

	@Test
	public void pedoUnitCaloriesTakeTheStrideOfItsOwnCadence() {
		PedoUnit unit = pedoUnit();
		feed(unit, 0.25, 5, 600, 2); // a step every 4 s for 5 minutes: stride height / 5
		assertTrue(calorieUpdates.size() >= 4);
		for (int i = 2; i < calorieUpdates.size(); i++) {
			float[] last = calorieUpdates.get(i - 1), next = calorieUpdates.get(i);
			assertEquals(1.75f / 5 * 70 / 800 * (next[1] - last[1]), next[2] - last[2], 1e-4);
		}
	}

	private PedoUnit pedoUnit() {
		return new PedoUnit(app) {
			@Override
			public void onValidate(int count) {
				events.add("validate " + count);
			}

			@Override
			public void onCaloriesUpdate(float calories) {
				calorieUpdates.add(new float[] { sample, getStep(), calories });
			}

			@Override
			public void onStepUpdate(int step) {
				events.add("step " + step + " @" + sample);
			}

			@Override
			public void onRestBegin() {
				events.add("rest");
			}

			@Override
			public void onRestEnd(int seconds) {
				events.add("moving");
			}
		};
	}

	@Test
	public void pedoUnitNeedsAStrongerShakeAndSixCrossings() {
		PedoUnit unit = pedoUnit();
		feed(unit, 0.25, 0, 302, 2);
		assertEquals(List.of("moving", "rest"), events);
		feed(unit, 0.25, 0.8, 20, 2); // moves Pedometer, not PedoUnit
		assertEquals(2, events.size());
		feed(unit, 0.25, 1.2, 1, 2);
		assertEquals("moving", events.get(2));

		events.clear();
		sample = 0;
		feed(pedoUnit(), 0.25, 5, 60, 2); // one step every 4 s
		assertEquals(List.of("moving", "validate 1", "validate 2", "validate 3", "validate 4", "validate 5"), events.subList(0, 6));
		for (int i = 1; i <= 6; i++) { // all six count at once
			assertEquals(events.get(6).replace("step 1", "step " + i), events.get(5 + i));
		}
	}
}
