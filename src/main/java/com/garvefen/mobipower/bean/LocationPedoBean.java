/*
 * Record that adds step, calorie and a sync flag to a located, timed bean, and maps them to and
 * from a database row. getContentValues adds these columns to the superclass's values, and the
 * Cursor constructor reads the same column names back, so the two must change together. state
 * lives only in memory: neither of them, nor the copy constructor, carries it.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class LocationPedoBean extends LocationBean implements PedoHolder {
    public static final String BEAN_NAME = "bean_locationpedo";

    public static final String STEP = "step";
    public static final String CALORIE = "calorie";

    public static final String FLAG = "flag";

    public static final String BEAN_ENTER = "bean_enter";
    public static final String BEAN_DUMMY = "bean_dummy";
    public static final String BEAN_PRESENT = "bean_present";
    public static final String BEAN_EXIT = "bean_exit";

    public static final String BEAN_SUMMARY = "bean_summary";

    protected static final long serialVersionUID = 1L;

    /**
     * Values for flag. New instances start at FLAG_NEW, but setFlag stores any int.
     */
    public final static int FLAG_NEW = 0;
    public final static int FLAG_SYNC = 1;

    protected int step;
    protected int calorie;

    protected int flag;
    protected int state;

    public LocationPedoBean() {
        super();

        this.description = BEAN_NAME;
        flag = FLAG_NEW;
    }

    /**
     * Copies time, description, location and pedometer fields through clone's getters, so clone
     * must be non-null. state is left at its default of 0.
     */
    public LocationPedoBean(LocationPedoBean clone) {
        super();

        time = clone.getTime();
        description = clone.getDescription();

        latitude = clone.getLatitude();
        longitude = clone.getLongitude();
        address = clone.getAddress();
        street = clone.getStreet();

        step = clone.getStep();
        calorie = clone.getCalorie();
        flag = clone.getFlag();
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

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();

        // ContentValues.put replaces an existing key, so the row gets this object's description
        // even if the superclass already wrote one.
        cv.put("description", description);

        cv.put(STEP, step);
        cv.put(CALORIE, calorie);

        cv.put(FLAG, flag);
 
        return cv;
    }

    /**
     * The cursor must sit on a row with the description, step, calorie and flag columns, because a
     * missing column gives index -1, which Cursor getters reject. A null cursor leaves these
     * fields at their defaults, and flag 0 equals FLAG_NEW.
     */
    public LocationPedoBean(Cursor cursor) {
        super(cursor);

        if (cursor != null) {
            description = cursor.getString(cursor.getColumnIndex("description"));

            step = cursor.getInt(cursor.getColumnIndex(STEP));
            calorie = cursor.getInt(cursor.getColumnIndex(CALORIE));

            flag = cursor.getInt(cursor.getColumnIndex(FLAG));
        }
    }

}
