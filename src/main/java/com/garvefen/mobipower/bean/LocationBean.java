/*
 * Holds one location fix with its address and street on top of TimeBean's fields, and converts it
 * to and from a database row. getContentValues adds four columns to TimeBean's values, and the
 * Cursor constructor reads the same column names back, so a row written by one can be read by the
 * other. BEAN_NAME is the description given to every new bean.
 */
package com.garvefen.mobipower.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A time-stamped location fix with its address, one row of the per-day location tables.
 */
public class LocationBean extends TimeBean {
    public static final String BEAN_NAME = "bean_location";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String STREET = "street";

    protected static final long serialVersionUID = 1L;

    protected double latitude;
    protected double longitude;
    protected String address;
    protected String street;

    public LocationBean() {
        super();

        // Overwrites whatever description TimeBean's constructor set, marking the bean as a
        // location.
        this.description = BEAN_NAME;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public ContentValues getContentValues() {
        // Starts from TimeBean's values so one row holds both the time fields and these four.
        ContentValues cv = super.getContentValues();

        cv.put(LATITUDE, latitude);
        cv.put(LONGITUDE, longitude);
        cv.put(ADDRESS, address);
        cv.put(STREET, street);

        return cv;
    }

    /**
     * A null cursor leaves every field at its default.
     */
    public LocationBean(Cursor cursor) {
        super(cursor);

        // A non-null cursor must be positioned on a row that has all four columns.
        if (cursor != null) {
            latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            street = cursor.getString(cursor.getColumnIndex(STREET));
        }
    }

}
