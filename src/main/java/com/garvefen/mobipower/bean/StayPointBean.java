/*
 * Location and pedometer record extended with a second time, step count and calorie total stored
 * under the exit_ columns. getContentValues chains through LocationPedoBean, so the row also
 * carries step, calorie and flag. The Cursor constructor fills the parent's columns first and then
 * these, so column names must match on both sides.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class StayPointBean extends LocationPedoBean implements PedoHolder {
    public static final String BEAN_NAME = "bean_staypoint";

    public static final String EXIT_TIME = "exit_time";

    public static final String EXIT_STEP = "exit_step";
    public static final String EXIT_CALORIE = "exit_calorie";

    protected static final long serialVersionUID = 1L;

    protected long exitTime;

    protected int exitStep;
    protected int exitCalorie;

    public StayPointBean() {
        super();

        this.description = BEAN_NAME;
    }

    public long getExitTime() {
        return exitTime;
    }

    public void setExitTime(long exitTime) {
        this.exitTime = exitTime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getExitStep() {
        return exitStep;
    }

    public void setExitStep(int exitStep) {
        this.exitStep = exitStep;
    }

    public int getExitCalorie() {
        return exitCalorie;
    }

    public void setExitCalorie(int exitCalorie) {
        this.exitCalorie = exitCalorie;
    }

    /**
     * Exit fields that were never set are written as 0.
     */
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();

        cv.put("description", description);
        cv.put(EXIT_TIME, exitTime);

        cv.put(EXIT_STEP, exitStep);
        cv.put(EXIT_CALORIE, exitCalorie);

        return cv;
    }

    /**
     * The extra columns must exist in the row, or their index is -1. A null cursor leaves the exit
     * fields at 0.
     */
    public StayPointBean(Cursor cursor) {
        super(cursor);

        if (cursor != null) {
            description = cursor.getString(cursor.getColumnIndex("description"));

            exitTime = cursor.getLong(cursor.getColumnIndex(EXIT_TIME));

            exitStep = cursor.getInt(cursor.getColumnIndex(EXIT_STEP));
            exitCalorie = cursor.getInt(cursor.getColumnIndex(EXIT_CALORIE));
        }
    }

}
