/*
 * Keeps comment rows in SQLite. loadTable must run first: it stores the database and table name
 * and creates circle_comment if it does not exist, and update and insert then work on the stored
 * name.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.util.MyLog;

public class CircleCommentTable extends AbstractTable{

    private static final String TAG="CircleCommentTable";

    protected CircleCommentTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        this.tableName =tbName;
        this.db=sdb;
        db.execSQL("create table IF NOT EXISTS "+"circle_comment"+" (_id integer primary key,"
                +"post_image_url"+" text,"
                +"post_like"+" int,"
                +"post_thumb"+" text,"
                +"post_timestamp"+" Date,"
                +"post_title"+" text,"
                +"post_unlike"+" int,"
                +"post_url"+" text unique,"
                +"post_view_counts"+" int,"
                +"share_thumb"+" text)");
        MyLog.d(TAG, "circle_comment db create success");
    }

    @Override
    public int update(ContentValues cv,String whereClause,String [] whereArgs) {
        return db.update(tableName, cv,whereClause,whereArgs);
    }

    @Override
    public long insert(ContentValues cv) {
        // Because post_url is unique and the conflict mode is REPLACE, inserting an existing
        // post_url replaces that row. Returns the new row id, -1 if insertWithOnConflict fails, or
        // 0 when a constraint exception is caught.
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
