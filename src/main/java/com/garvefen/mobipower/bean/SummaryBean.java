/*
 * Location and pedometer record tagged with its own description, storing the same columns as
 * LocationPedoBean.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class SummaryBean extends LocationPedoBean {
    public static final String BEAN_NAME = "bean_summary";

    protected static final long serialVersionUID = 1L;

    public SummaryBean() {
        super();

        this.description = BEAN_NAME;
    }
    
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();

        cv.put("description", description);

        return cv;
    }

    /**
     * Requires a non-null cursor positioned on a row with a description column.
     */
    public SummaryBean(Cursor cursor) {
        super(cursor);

        description = cursor.getString(cursor.getColumnIndex("description"));
    }

}
