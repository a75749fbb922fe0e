/*
 * Timed record of a step count and a calorie total that converts to and from a database row under
 * the step and calorie column names.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class PedoBean extends TimeBean implements PedoHolder {
    public static final String BEAN_NAME = "bean_pedo";

    public static final String STEP = "step";
    public static final String CALORIE = "calorie";

    protected static final long serialVersionUID = 1L;

    protected int step;
    protected int calorie;

    public PedoBean() {
        super();
        
        this.description = BEAN_NAME;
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

    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();

        // Overwrites any description the superclass already stored under this key.
        cv.put("description", description);

        cv.put(STEP, step);
        cv.put(CALORIE, calorie);

        return cv;
    }

    /**
     * Reads back the columns getContentValues writes, so the cursor must be on a row that has
     * them. A null cursor leaves step and calorie at 0.
     */
    public PedoBean(Cursor cursor) {
        super(cursor);

        if (cursor != null) {
            description = cursor.getString(cursor.getColumnIndex("description"));

            step = cursor.getInt(cursor.getColumnIndex(STEP));
            calorie = cursor.getInt(cursor.getColumnIndex(CALORIE));
        }
    }

}
