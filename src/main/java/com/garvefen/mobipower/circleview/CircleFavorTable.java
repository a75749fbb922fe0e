/*
 * Keeps favourite rows in SQLite. loadTable must run first: it stores the database and table name
 * and creates circle_favor if it does not exist, and update and insert then work on the stored
 * name. Both url and unixtime are unique, so an insert that repeats either one replaces the
 * conflicting rows under CONFLICT_REPLACE.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.util.MyLog;

public class CircleFavorTable extends AbstractTable{

    private static final String TAG="CircleFavorTable";

    protected CircleFavorTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb,String tbName) {
        this.tableName =tbName;
        this.db=sdb;
        db.execSQL("create table IF NOT EXISTS "+"circle_favor"+" (_id integer primary key,"
                +"thumb"+" text,"
                +"title"+" text,"
                +"url"+" text unique,"
                +"unixtime"+" long unique,"
                +"share_thumb"+" text)");
        MyLog.d(TAG, "circle_favor db create success");
    }

    @Override
    public int update(ContentValues cv,String whereClause,String [] whereArgs) {
        return db.update(tableName, cv,whereClause,whereArgs);
    }

    @Override
    public long insert(ContentValues cv) {
        // Returns the new row id, -1 if insertWithOnConflict fails, or 0 when a constraint
        // exception is caught.
        long ret=0;
        try{
            ret=db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteConstraintException e)
        {
            MyLog.e(TAG, "insert exception");
        }
        return ret;
    }

}
