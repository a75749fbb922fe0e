/*
 * Counts steps and estimates calories from the accelerometer, sampled SAMPLERATE times per second.
 * Each reading is scaled so that 1 g is 1024 and passed to Rest, which detects stillness. Only
 * while the device is not at rest does the reading go to Pedo, which filters the magnitude, finds
 * upward threshold crossings and turns them into steps and calories. Pedo and Rest report through
 * the outer class's empty on... methods. setEnable(true) starts sampling, and the totals inside
 * Pedo are read and replaced through the getters and setters.
 */
package com.garvefen.mobipower.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PedoUnit implements SensorEventListener {
    /**
     * The listener period is 1000000 / 2 = 500000 microseconds, and Pedo converts sample counts to
     * seconds by dividing by this value.
     */
    public final static int SAMPLERATE = 2;

    Pedo pedo = new Pedo();
    Rest rest = new Rest();

    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Used only by calculateCalories: height scales the stride estimate and weight scales the
     * calorie rate.
     */
    float userHeight = 1.75f;
    float userWeight = 70.0f;

    int[] accelValues = new int[3];

    public PedoUnit(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // sensor is null when the device has no accelerometer; setEnable then registers nothing.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setEnable(boolean enable) {
        if (enable) {
            if (sensor != null) {
                // The int argument is the sampling period in microseconds.
                sensorManager.registerListener(this, sensor,
                        1000000 / SAMPLERATE);
            }
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event == null) {
            return;
        }

        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Example: a device lying flat reports about 9.81 on z, which gives roughly {0, 0,
            // 1024}. The cast truncates fractions.
            for (int i = 0; i < 3; i++) {
                // scale so that 1 g maps to 1024
                accelValues[i] = (int) (1024 * event.values[i] / 9.81f);
            }
            // calculateRest returns true only when the rest state flipped, and either way the
            // listener is re-registered with the same period.
            if (rest.calculateRest(accelValues)) {
                if (rest.isRest()) {
                    sensorManager.unregisterListener(this);
                    sensorManager.registerListener(this, sensor,
                            1000000 / SAMPLERATE);
                } else {
                    sensorManager.unregisterListener(this);
                    sensorManager.registerListener(this, sensor,
                            1000000 / SAMPLERATE);
                }
            }

            // Runs after calculateRest, so a reading that ends rest is counted. Readings taken at
            // rest never reach Pedo, so its sample clock pauses.
            if (!rest.isRest()) {
                pedo.calculateStep(accelValues);
            }
            break;
        }
    }

    /**
     * Replaces the running total in Pedo; later steps increment from it.
     */
    public void setStep(int step) {
        pedo.stepCount = step;
    }

    public int getStep() {
        return pedo.stepCount;
    }

    public void setCalories(float calories) {
        pedo.calories = calories;
    }

    public float getCalories() {
        return pedo.calories;
    }

    /**
     * Called by recordStep after every counted step with both totals; it does nothing here.
     */
    public void onUpdate(int currentStep, float currentCalories) {

    }

    public void onStepUpdate(int currentStep) {

    }

    /**
     * Called only when recordStep closes a calorie interval, with the new total.
     */
    public void onCaloriesUpdate(float currentCalories) {

    }

    /**
     * Called with 1 to 5 as crossings accumulate before the first six are credited.
     */
    public void onValidate(int count) {

    }

    /**
     * Receives Rest's counter: 15 plus one for each quiet sample at rest, or the quiet samples
     * counted from 0 for the initial rest.
     */
    public void onRestEnd(int restCount) {

    }

    public void onRestBegin() {

    }

    /**
     * Detects steps by counting samples, not wall time: sampleStamp advances once per call to
     * calculateStep, and every window and gap below is measured in samples.
     */
    class Pedo {
        public int stepCount = 0;

        private static final int FILTER_SIZE = 4;

        private static final int STEP_WINDOW = 20;

        public float calories = 0;

        // number of consecutive crossings needed before steps are counted
        private int validCount = 6;

        /**
         * A gap of 4 to 40 samples between crossings counts as a step, which is 2 to 20 seconds at
         * SAMPLERATE 2.
         */
        private int stepWinMax = 40;

        private int stepWinMin = 4;

        // indicate a valid step pattern found
        private boolean stepFound = false;

        /**
         * Estimate of samples per step, copied into window, which sets how often the threshold is
         * refreshed.
         */
        private int stepWin = STEP_WINDOW;

        private int validCnt;
        private long[] validStamp = new long[validCount];
        private long sampleStamp;
        private long stepStamp;
        private long caloriesStamp;
        private int caloriesLastStep;

        private int sampleMean;
        private int[] sampleFilter = new int[FILTER_SIZE];
        private int sampleFilterTail = 0;
        /**
         * window starts at 0, so until setWindow first runs, findCross recomputes its threshold on
         * every sample.
         */
        private int window;

        /**
         * CROSS_PRECISION is the hysteresis step the held value must exceed to move. TH_MIN is the
         * peak-to-peak range needed before it moves at all.
         */
        private int CROSS_PRECISION = 200;
        private int TH_MIN = 500;

        private int th;
        private int thMax;
        private int thMin;
        private int thCount;
        private int thInterval;

        /**
         * thEdge keeps the last window's extremes. crossReg[0] is the current held value and
         * crossReg[1] the previous one.
         */
        private int[] thEdge = new int[2];
        private int[] crossReg = new int[2];

        private void setWindow(int s) {
            this.window = s;
        }

        /**
         * The mean of the FILTER_SIZE samples. Zero slots pull it toward 0 until the buffer fills.
         */
        private int mean(int[] list) {
            int sum = 0;
            for (int i = 0; i < list.length; i++) {
                sum += list[i];
            }

            // Example: a single sample of 400 in an otherwise empty buffer gives a mean of 100.
            return sum / FILTER_SIZE;
        }

        /**
         * Returns true only when the held value rises from at or below th to above it. It also
         * advances the threshold window, so call it exactly once per sample.
         */
        private boolean findCross(int value) {
            boolean cross = true;

            crossReg[1] = crossReg[0];
            // Example: with the held value at 0, a reading of 150 leaves it unchanged and 250
            // moves it. Below TH_MIN of range, the value is frozen and no crossings occur.
            if (thInterval >= TH_MIN) {
                // a hysteresis comparator programmed for all signals
                if ((value > crossReg[0] && value - crossReg[0] > CROSS_PRECISION)
                        || (value < crossReg[0] && crossReg[0] - value > CROSS_PRECISION)) {
                    crossReg[0] = value;
                }
            }

            if (value >= thMax) {
                thMax = value;
            }
            if (value <= thMin) {
                thMin = value;
            }

            // thCount is compared before it is incremented, so the refresh comes every window * 2
            // + 1 samples, which is 41 for window 20. The extremes then restart from the current
            // value.
            if (thCount++ >= (window * 2)) {
                th = (thMax + thMin) / 2;
                thInterval = thMax - thMin;
                thCount = 0;

                thEdge[0] = thMin;
                thEdge[1] = thMax;

                thMax = value;
                thMin = value;
            }

            if ((crossReg[1] > th) || (crossReg[0] <= th)) {
                cross = false;
            }

            return cross;
        }

        /**
         * Returns true when this call credited at least one step. Six crossings spaced 4 to 40
         * samples apart must arrive before any step counts; after that, each in-range crossing is
         * one step.
         */
        public boolean calculateStep(int[] values) {
            boolean stepOk = false;

            sampleStamp++;
            // Squared magnitude in 1024 units, minus 1 g: 1024 at rest gives 0, and 1126 gives
            // 1267876 / 1024 - 1024 = 214. The result stays within int for axis values below about
            // 26000.
            sampleFilter[sampleFilterTail] = (values[0] * values[0] + values[1]
                    * values[1] + values[2] * values[2]) / 1024 - 1024;
            // increment the tail, wrap if necessary
            sampleFilterTail = (sampleFilterTail + 1) % FILTER_SIZE;
            // find the mean of the last 4 samples
            sampleMean = mean(sampleFilter);

            if (findCross(sampleMean)) {
                if ((stepWinMax >= sampleStamp - stepStamp)
                        && (sampleStamp - stepStamp >= stepWinMin)) {
                    if (!stepFound) {
                        validStamp[validCnt] = sampleStamp;
                        validCnt++;

                        if ((validCnt) < validCount) {
                            onValidate(validCnt);
                        } else if ((validCnt) == validCount) {
                            stepFound = true;
                            validCnt = 0;

                            // Credits all pending crossings with their own stamps, so the calorie
                            // intervals see the original times.
                            for (int i = 0; i < validCount; i++) {
                                recordStep(validStamp[i]);
                                stepOk = true;
                            }
                            // Example: crossings at 10, 16, 22, 28, 34 and 40 give (40 - 10) / 5 =
                            // 6, clamped to the range 4 to 40.
                            stepWin = (int) ((validStamp[validCount - 1] - validStamp[0]) / (validCount - 1));
                            if (stepWin > stepWinMax) {
                                stepWin = stepWinMax;
                            }
                            if (stepWin < stepWinMin) {
                                stepWin = stepWinMin;
                            }
                            setWindow(stepWin);
                        }
                    } else {
                        recordStep(sampleStamp);
                        stepOk = true;

                        // stepWin moves halfway toward the latest gap: a gap of 8 with stepWin 6
                        // gives 7.
                        stepWin = (int) ((sampleStamp - stepStamp + stepWin) / 2);
                        setWindow(stepWin);
                    }
                } else {
                    // A crossing that is too close or too far drops the pattern and discards
                    // pending crossings.
                    stepFound = false;
                    validCnt = 0;

                    stepWin = STEP_WINDOW;
                    setWindow(stepWin);
                }

                stepStamp = sampleStamp;
            } else {
                // More than 40 samples without a crossing also drops the pattern, so resuming
                // needs six fresh crossings.
                if (stepWinMax < sampleStamp - stepStamp) {
                    stepFound = false;
                    validCnt = 0;

                    stepWin = STEP_WINDOW;
                    setWindow(stepWin);
                }
            }

            return stepOk;
        }

        /**
         * freq is steps * SAMPLERATE / sec, and stride is chosen from height by band. Example: 10
         * steps in 25 s give freq 0.8, stride 0.35 and speed 0.14, so 70 * 0.14 / 400 * 25 / 2 ≈
         * 0.306, which is under the cap of 5.
         */
        private float calculateCalories(int step, float sec) {
            float freq = (float) (step * SAMPLERATE) / sec;

            float avg;
            if (freq < 2) {
                avg = userHeight / 5.0f;
            } else if (freq < 3) {
                avg = userHeight / 4.0f;
            } else if (freq < 4) {
                avg = userHeight / 3.0f;
            } else if (freq < 5) {
                avg = userHeight / 2.0f;
            } else if (freq < 6) {
                avg = userHeight / 1.2f;
            } else if (freq < 8) {
                avg = userHeight;
            } else {
                avg = userHeight * 1.2f;
            }

            float speed = avg * freq / 2.0f;

            float calories = userWeight * speed / 400.0f;

            calories = calories * sec / (float) SAMPLERATE;

            if (calories > sec * 0.2f) {
                calories = sec * 0.2f;
            }

            if (calories < 0.0f) {
                calories = 0.0f;
            }

            return calories;
        }

        private void recordStep(long stamp) {
            stepCount++;
            onStepUpdate(stepCount);

            // Over 200 samples since the mark restarts the interval and adds nothing. From 81 to
            // 200 samples adds calories for the steps in the interval, and 80 or fewer keeps
            // accumulating. Example: mark at 100 and a step at 190 gives an interval of 45 s.
            if (stamp - caloriesStamp > 200) {
                caloriesStamp = stamp;
                caloriesLastStep = stepCount;
            } else if (stamp - caloriesStamp > 80) {
                calories += calculateCalories(stepCount - caloriesLastStep,
                        (float) (stamp - caloriesStamp) / SAMPLERATE);

                onCaloriesUpdate(calories);

                caloriesStamp = stamp;
                caloriesLastStep = stepCount;
            }

            onUpdate(stepCount, calories);
        }

    }

    class Rest {
        private static final int REST_SECOND = 15;
        private static final int REST_COUNT = 300;

        /**
         * Reference reading, updated only when movement is seen, so slow drift builds up until it
         * crosses the threshold.
         */
        private int[] accelero = new int[3];
        private int[] difference = new int[3];

        private long count = 0;
        private long rest = 0;

        /**
         * Starts at rest with a zero reference, so a first reading with gravity on one axis gives
         * a change of 1024 and ends rest at once.
         */
        private boolean restFlag = true;

        /**
         * Returns true when this reading flipped the rest state: the XOR of the flag before and
         * after.
         */
        boolean calculateRest(int[] values) {
            boolean changed = restFlag;
            int deltaTotal = 0;
            for (int i = 0; i < 3; i++) {
                difference[i] = values[i] - accelero[i];
                deltaTotal += difference[i] * difference[i];
            }

            // Movement means a squared change of at least 11 * 1024 = 11264, which is about 106
            // units or 0.1 g.
            if ((deltaTotal / 1024) > 10) {
                if (restFlag) {
                    onRestEnd((int) rest);
                    restFlag = false;
                }
                for (int i = 0; i < 3; i++) {
                    accelero[i] = values[i];
                }
                count = 0;
            } else {
                // Any moving sample resets count, so entering rest needs 301 consecutive quiet
                // samples, about 150 s.
                if (!restFlag) {
                    count++;
                    if (count > REST_COUNT) {
                        restFlag = true;
                        rest = REST_SECOND;
                        onRestBegin();
                    }
                } else {
                    rest++;
                }
            }

            changed = changed ^ restFlag;
            return changed;
        }

        boolean isRest() {
            return restFlag;
        }
    }

}
