/*
 * Turns a timestamp and a type description into a database row and back: getContentValues fills
 * the time and description columns, and the Cursor constructor reads the same columns from the
 * cursor's current row.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Root of the stored beans: a time and a description naming the bean type. The id column is
 * left to the database.
 */
public class TimeBean implements Serializable {
    public static final String BEAN_NAME = "bean_time";

    public static final String TIME = "time";
    public static final String DESCRIPTION = "description";

    protected static final long serialVersionUID = 1L;

    protected long time;
    protected String description;

    /**
     * New beans name their own type; beans read from a row take the stored description instead.
     */
    public TimeBean() {
        this.description = BEAN_NAME;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(TIME, time);
        cv.put(DESCRIPTION, description);

        return cv;
    }

    /**
     * A null cursor leaves time 0 and description null, not BEAN_NAME.
     */
    public TimeBean(Cursor cursor) {
        if (cursor != null) {
            time = cursor.getLong(cursor.getColumnIndex(TIME));
            description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        }
    }

}
