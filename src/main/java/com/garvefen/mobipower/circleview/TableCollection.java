/*
 * Holds the app's SQLite database and the table wrappers built on it. On first use, openDatabase
 * copies a bundled raw database into the app's databases directory, opens it, and then has each
 * wrapper load its table from the open handle. The query methods afterwards run raw SQL, and
 * reopen the database through checkDB when it is null or closed. Copying reads resources through
 * mService, which only the Context constructor sets, and that Context must be a MobiService.
 */
package com.garvefen.mobipower.circleview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TableCollection{
	public SQLiteDatabase db = null;
	
	public CircleNewTable mCircleNewTable=null;
  public CircleHotTable mCircleHotTable=null;
  public CircleCommentTable mCircleCommentTable=null;
  public NewsNotifyedTable mNewsNotifyedTable=null;
  public CircleFavorTable mCircleFavorTable=null;
  public CircleShareTable mCircleShareTable=null;
	
	private static final String TAG = "TableCollection";
	private static final String DB_NAME = "data.db";
	
	String pathStr = "/data/data/com.garvefen.mobipower/databases";
	private MobiService mService;
	
	
	public TableCollection(){
		
	}
	public TableCollection(Context ct){
		this.mService = (MobiService)ct;
	}
    public void openDatabase(){
		//open or create database of record
		db = copyNewsFile();
		// Wrappers are loaded only when opening succeeded; copyNewsFile returns null on any
		// exception.
		if(db != null){
			this.loadMapAndTable();		
		}
    }
 
    public void closeDataBase(){
		if(db != null){
			db.close();
			// Clearing the field lets checkDB reopen the file on the next query.
			db = null;
		}		
    }
    
 
    
	public void loadMapAndTable(){		
		mNewsNotifyedTable = new NewsNotifyedTable(mService); 
		mNewsNotifyedTable.loadTable(db, "news_notifyed");     
    
    mCircleNewTable = new CircleNewTable(mService);
    mCircleNewTable.loadTable(db, "circle_new");
    
    mCircleHotTable = new CircleHotTable(mService);
    mCircleHotTable.loadTable(db, "circle_hot");
    
    mCircleCommentTable = new CircleCommentTable(mService);
    mCircleCommentTable.loadTable(db, "circle_comment");
    
    mCircleFavorTable = new CircleFavorTable(mService);
    mCircleFavorTable.loadTable(db, "circle_favor");
    
    mCircleShareTable = new CircleShareTable(mService);
    mCircleShareTable.loadTable(db, "circle_share");
	}	
	
	public SQLiteDatabase copyNewsFile() 
	{
		//database dir
		File dbDir = new File(pathStr);
		File dbFile = new File(pathStr, "news_data.db");
		
		boolean isExisted = false;
	
		try {
			
			if (!dbDir.exists()) 
			{
				dbDir.mkdir();
			}
	
			// The raw resource is copied only when no file exists yet, so rows written to an
			// existing copy survive later opens.
			if (!dbFile.exists()) 
			{
				InputStream is = mService.getResources().openRawResource(R.raw.news_data);
				FileOutputStream fos = new FileOutputStream(dbFile);
				byte[] buffer = new byte[1024];
				while (true) 
				{
					int count = is.read(buffer);
					// read returns -1 at end of stream, so each chunk of up to 1024 bytes is
					// written until then.
					if (count <= 0) 
						break;
					fos.write(buffer, 0, count);
				}
	
				fos.flush();
				fos.close();
				is.close();
			}
			else
			{
				isExisted = true;
			}
	
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			// Only a freshly copied file is stamped version 1, and an existing file keeps whatever
			// version it holds.
			if( !isExisted )
				db.setVersion(1);
			
			return db;
		} catch (Exception e) 
		{
			System.out.println(e.getMessage());
		}
		return null;
	}	
	
	private void checkDB(){
		// Reopens the file but does not call loadMapAndTable again.
		if(db == null||!db.isOpen()){
			db = this.copyNewsFile();
		}
	}
	
	//quote a string literal, escaping embedded single quotes
	private String addQuote(String str){
		// String.valueOf turns null into "null", and each single quote is doubled, so it's becomes
		// 'it''s'.
		return "'"+String.valueOf(str).replace("'", "''")+"'";	
	}
	
	/**
	 *  Cursor method for Circle
	 */
	
	public Cursor getAllCircleNew(){
		checkDB();
		// datetime() makes the stored timestamp text sort chronologically, newest first; the
		// caller owns the returned cursor and must close it.
		String sql = "select * from circle_new order by datetime(post_timestamp) desc";
		Cursor c = db.rawQuery(sql, null);
		return c;
	}
		
	public Cursor getAllCircleHot(){
		checkDB();
		String sql = "select * from circle_hot order by post_view_counts desc";
		return db.rawQuery(sql, null);		
	}
	
	public Cursor getAllCircleComment(){
		checkDB();
		String sql = "select * from circle_comment";
		return db.rawQuery(sql, null);		
	}
	
	public Cursor getAllFavoredCircle(){
		checkDB();
		String sql = "select * from circle_favor order by unixtime desc";
		return db.rawQuery(sql, null);		
	}
	
	public Cursor getAllSharedCircle(){
		checkDB();
		String sql = "select * from circle_share order by unixtime desc";
		return db.rawQuery(sql, null);		
	}
	
	public Cursor getNewsNotfy(){
		checkDB();
		// Joins each notification to its article title by _id, listing unread rows (isRead 0)
		// before read ones, and newer before older within each group.
		String sql = "select news_notifyed._id as _id," +
		"news_notifyed.isRead as isRead,at_aid,at_title,at_summary from "+
		"news_notifyed,article_title"+
		" where "
		+ "news_notifyed._id=article_title._id"+
		" order by isRead asc,unixtime desc";
		return db.rawQuery(sql, null);		
	}	
	
	public String getNewsContent(String aid){
		checkDB();
	       String sql = " select content from article_content where aid=" + addQuote(aid);
	       Cursor cur = db.rawQuery(sql, null);
	       
	       // Assumes a row exists for aid; with none the cursor is empty and getString fails.
	       cur.moveToFirst();
	       
	       String content = cur.getString(cur.getColumnIndex("content"));
	       cur.close();
	       return content;
	}
	
	public int getUnreadNotifyNews(){
		checkDB();
		// count(*) yields a single row whose num column holds the number of unread notifications.
		String sql = "select count(*) as num from news_notifyed"+
		" where isRead=0";
		int count = 0;
		Cursor cur = db.rawQuery(sql, null);
		if(cur.getCount()==0){
			cur.close();
			return 0;
		}
		cur.moveToFirst();
		count =cur.getInt(cur.getColumnIndex("num"));
		cur.close();
		return count;
	}
	
    public boolean getCircleFavorItem(String url){
    	checkDB();
	       String sql = " select _id from circle_favor where url=" + addQuote(url);
	       Cursor cs = db.rawQuery(sql, null);
	       int count =  cs.getCount();
	       cs.close();
	       // True when at least one favorite row stores this url.
	       return count > 0;
    }
}
