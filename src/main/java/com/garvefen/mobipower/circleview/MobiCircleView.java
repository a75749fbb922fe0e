/*
 * Shows a pull-down list with four tabs, kept in mLevel: levels 0 to 2 ask for data by
 * broadcasting ACTION_UIACTION, and level 3 lists articles read from the local news table of
 * MobiService.mTabCollection. A receiver from ReceiverFactory is registered in onCreate for three
 * actions and unregistered in onDestroy, and the public methods refresh,
 * refreshCircleItemCountsInfo and showRequestFailRl rebuild or requery the list. Paging state is
 * shared: new_page and hot_page count pages of ten for the time and scan orders (mType 1 and 2),
 * and new_all and hot_all stop further loading. onResume waits for the static table collection
 * before filling the list. The first row of the current cursor also fills a 16:9 header that opens
 * that row's detail page.
 */
package com.garvefen.mobipower.circleview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;
import com.garvefen.mobipower.util.DateUtil;
import com.garvefen.mobipower.util.MyLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.HashMap;

public class MobiCircleView extends BaseActivity implements View.OnClickListener,PullDownListview.PullDownListViewListener{

	private static final String TAG = "MobiCircleView";
	/**
	 * Set to this in onCreate; the inner listeners and adapters reach the activity through it.
	 */
	private MobiCircleView mContext;
    private ActionReceiver mReceiver = null;
	/**
	 * Tab index: 0 to 2 are fetched through sendBroadCast, and 3 is the local article list built
	 * by refreshBaike.
	 */
	private int mLevel = 0;
	private String mPageTitle = "";
	private SharedPreferences mPrefs;
    /**
     * Order: 1 is by time (tv_order_time) and 2 is by scan (tv_order_scan); it picks the page
     * counter, the all flag and the getAllCircleNew or getAllCircleHot cursor.
     */
    private int mType = 1;
    /**
     * Set by the order buttons and switched on by refresh; each branch of refresh leaves it equal
     * to mType.
     */
    private int mStatus = 1;
    private TextView tv_order_time, tv_order_scan,page_title;
    private LinearLayout ll_select;
    private ImageView iv_back;
    
	private PullDownListview mPullDownListview;
	private TextView tv_jianzhi,tv_zengji,tv_shuaku,tv_baike;
	private RelativeLayout rl_jianzhi,rl_zengji,rl_shuaku,rl_baike,rl_one;
	private ImageView iv_one;
	private TextView tv_one; 
	private ItemListAdapter mItemListAdapter;
	
	/**
	 * Number of ten-row pages loaded per order; 0 means the next refresh builds a fresh adapter.
	 * For example, new_page 3 makes onLoadMore ask from start_position 30.
	 */
	public int new_page = 0;
	public int hot_page = 0;
	/**
	 * Set from the status argument of refresh; when true, onLoadMore calls setAll instead of
	 * asking for more.
	 */
	public boolean new_all = false;
	public boolean hot_all = false;
	/**
	 * Keyed by post_url, which bindView also writes as the row's content description, so
	 * onItemClick can find a clicked row's data from its view.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Keyed by at_aid, the content description set on news rows.
	 */
	private HashMap<String, HashMap<String, Object>> mNewsItemMap = new HashMap<String, HashMap<String, Object>>();
	private HashMap<String, Object> mSelectedItem = null;
	/**
	 * Fields of the first row of the current circle cursor, filled in refresh and opened by the
	 * header click.
	 */
	private String mFUrl = "";
	private String mFTitle = "";
	private String mFThumb = "";
	private String mShareThumb = "";
	/**
	 * First row of the news cursor, filled in refreshBaike and opened by the header click on level
	 * 3.
	 */
	private int mLid;
	private String mTitle;
	private String mAid;
	private String mSummary;
	
	public void registerReceiver() {

    	// The receiver is created only once; later calls register the same instance again.
    	if(mReceiver == null) {
    		mReceiver = ReceiverFactory.create(ActionType.REFRESH_CIRCLR_LIST);
    	}
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ActionType.ACTION_NETWORK_FAIL);
	    intentFilter.addAction(ActionType.ACTION_REFRESH_CIRCLE_LIST);
	    intentFilter.addAction(ActionType.ACTION_REFRESH_CIRCLE_ITEM_COUNTS_INFO);
	    registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * Nulls the field after unregistering so that a second call does nothing; the catch absorbs
     * the IllegalArgumentException Android throws for a receiver that is not registered.
     */
    public void unregisterReceiver() {
        
        try {
            if(mReceiver != null ) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true at the first network whose state is CONNECTED, and false when there is no
     * ConnectivityManager or no network info; each state and type checked is printed to standard
     * output.
     */
    public boolean isNetworkAvailable(Activity activity)
	{
	    Context context = activity.getApplicationContext();
	    ConnectivityManager connectivityManager
	         = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager == null) {
	    	return false;
	    } else {
			NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
			if (infos != null && infos.length > 0) {
				for (int i = 0; i < infos.length; i++) {
					System.out.println(i + "===状态===" + infos[i].getState());
					System.out.println(i + "===类型===" + infos[i].getTypeName());
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The service is started before the receiver is registered and before the list is built,
		// since later steps read MobiService.mTabCollection.
		TabCollectionUtil.startService(mContext);
		
		// The image loader must be initialised before any displayImage call in refresh or the
		// adapters.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
				
        registerReceiver();
        
        mPrefs = getSharedPreferences("PrefName", 0);
        // A stored level of 0 is rewritten as 3; the value read here does not set mLevel, which
        // starts at 0.
        int level2 = mPrefs.getInt("circle_level", 3);
        if(level2 == 0) {
        	mPrefs.edit().putInt("circle_level", 3).commit();
        }
        
		// The layout must be set before autoLoad_mo_circle, which finds every view by id.
		setContentView(R.layout.mo_circle);
		autoLoad_mo_circle();
	}
	
	/**
	 * Saves mLevel under circle_level, then marks the matching tab selected. Levels 0 to 2 show
	 * the tab row and hide page_title; level 3 hides the row and shows the baike string as the
	 * title; any other value only selects the baike tab and leaves visibility as it was.
	 */
	public void refreshPageTitle() {
		
		// The chosen tab, for the detail page's title.
		mPrefs.edit().putInt("circle_level", mLevel).commit();
    	switch(mLevel) {
    	case 0:
    		ll_select.setVisibility(View.VISIBLE);
    		page_title.setVisibility(View.GONE);
    		rl_baike.setSelected(false);
    		rl_jianzhi.setSelected(true);
    		rl_zengji.setSelected(false);
    		rl_shuaku.setSelected(false);
    		break;
    	case 1:
    		ll_select.setVisibility(View.VISIBLE);
    		page_title.setVisibility(View.GONE);
    		rl_baike.setSelected(false);
    		rl_jianzhi.setSelected(false);
    		rl_zengji.setSelected(true);
    		rl_shuaku.setSelected(false);
    		break;
    	case 2:
    		ll_select.setVisibility(View.VISIBLE);
    		page_title.setVisibility(View.GONE);
    		rl_baike.setSelected(false);
    		rl_jianzhi.setSelected(false);
    		rl_zengji.setSelected(false);
    		rl_shuaku.setSelected(true);
    		break;
    	case 3:
    		ll_select.setVisibility(View.GONE);
    		page_title.setVisibility(View.VISIBLE);
    		mPageTitle = getString(R.string.baike);
    		page_title.setText(mPageTitle);
    		rl_baike.setSelected(true);
    		rl_jianzhi.setSelected(false);
    		rl_zengji.setSelected(false);
    		rl_shuaku.setSelected(false);
    		break;
    	default:
    		mPageTitle = getString(R.string.baike);
    		rl_baike.setSelected(true);
    		rl_jianzhi.setSelected(false);
    		rl_zengji.setSelected(false);
    		rl_shuaku.setSelected(false);
    		break;
    	}
	}
	
	/**
	 * Binds the title bar, order buttons, list, header and tab views and attaches their listeners.
	 * The header and tab views come from PullDownListview getters, so the list must be found
	 * first.
	 */
	public void autoLoad_mo_circle() {
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		ll_select = (LinearLayout) findViewById(R.id.ll_select);
		page_title = (TextView) findViewById(R.id.page_title);
		ll_select.setVisibility(View.VISIBLE);
		page_title.setVisibility(View.GONE);
		
		tv_order_time = (TextView) findViewById(R.id.tv_order_time);
		tv_order_time.setOnClickListener(this);
		tv_order_scan = (TextView) findViewById(R.id.tv_order_scan);
		tv_order_scan.setOnClickListener(this);
		// The first matching state wins: pressed or selected text is black, and the last entry
		// acts as the default, white.
		ColorStateList colors_order = new ColorStateList(
				new int[][] { 
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected },
						new int[1] },
				new int[] { 
						getResources().getColor(R.color.black),
						getResources().getColor(R.color.black),
						getResources().getColor(R.color.white) });
		tv_order_time.setTextColor(colors_order);
		tv_order_scan.setTextColor(colors_order);
		// Time order starts selected, matching the initial mType of 1.
		tv_order_time.setSelected(true);
		tv_order_scan.setSelected(false);
		
		mPullDownListview = (PullDownListview) findViewById(R.id.pd_list);
		mPullDownListview.setXListViewListener(this);
		// Enables the pull-up gesture that leads to onLoadMore.
		mPullDownListview.setPullLoadEnable(true);
		mPullDownListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Clicks with a non-positive adapter id are ignored.
				if(id>0){
					if(mLevel == 3) {							
						// Level 3 finds the row by its at_aid description, marks it read in the
						// news table by _id, then opens ArticleShowView with its aid, title, id
						// and summary.
						mSelectedItem = mNewsItemMap.get(view.getContentDescription());
						int lid = (Integer) mSelectedItem.get("_id");
						ContentValues cv = new ContentValues(); 
						cv.put("isRead", 1);
						MobiService.mTabCollection.mNewsNotifyedTable.update(cv, "_id=?", new String[]{String.valueOf(lid)});
						
						String aid = (String) mSelectedItem.get("at_aid");
						String title = (String) mSelectedItem.get("at_title");
						String summary = (String) mSelectedItem.get("at_summary");
				    	Intent mIntent = new Intent(mContext, ArticleShowView.class);
				    	mIntent.putExtra("at_aid", aid);
				    	mIntent.putExtra("title", title);
				    	mIntent.putExtra("lid", lid);
				    	mIntent.putExtra("summary", summary);
				    	mContext.startActivity(mIntent);
					} else {
						// Circle rows are found by their post_url description; the detail page
						// opens only when the url is not blank.
						mSelectedItem = mItemMap.get(view.getContentDescription());
						// A failure while reading the selected item opens nothing.
						try{
							String url = StringUtil.parseNull((String) mSelectedItem.get("post_url"));
							String thumb = StringUtil.parseNull((String) mSelectedItem.get("post_thumb"));
							String title = StringUtil.parseNull((String) mSelectedItem.get("post_title"));
							String share_thumb = StringUtil.parseNull((String) mSelectedItem.get("share_thumb"));
							if(StringUtil.isNotBlank(url)) {
								// This local shadows the field but refers to the same activity.
								MobiCircleView mContext = MobiCircleView.this; 
						    	Intent it = new Intent(mContext, CircleItemDetailView.class);
						        it.putExtra("circle_item_url", url);
						        it.putExtra("circle_item_title", title);
						        it.putExtra("circle_item_thumb_url", thumb);
						        it.putExtra("circle_item_share_thumb_url", share_thumb);
						        startActivity(it);
							}
						} catch(Exception eda) {
							eda.printStackTrace();
						}
					}
				}
			}
			
		});
        
		rl_one = mPullDownListview.getRelativeLayoutOne();
		// The header opens whatever first row refresh or refreshBaike last stored, so a click
		// before either has run sends empty values or nothing.
		rl_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mLevel == 3) {		        	
					Intent mIntent = new Intent(mContext, ArticleShowView.class);
			    	mIntent.putExtra("at_aid", mAid);
			    	mIntent.putExtra("title", mTitle);
			    	mIntent.putExtra("lid", mLid);
			    	mIntent.putExtra("summary", mSummary);
			    	mContext.startActivity(mIntent);                	
				} else {
					if(StringUtil.isNotBlank(mFUrl)) {
						MobiCircleView mContext = MobiCircleView.this; 
				    	Intent it = new Intent(mContext, CircleItemDetailView.class);
				        it.putExtra("circle_item_url", mFUrl);
				        it.putExtra("circle_item_title", mFTitle);
				        it.putExtra("circle_item_thumb_url", mFThumb);
				        it.putExtra("circle_item_share_thumb_url", mShareThumb);
				        startActivity(it);
					}
				}
			}
		});
		
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_one.getLayoutParams();
        lp.width = dm.widthPixels;
        // The header is as wide as the screen at 16:9; for a 1080-pixel width, 1080*9/16 gives 607
        // after integer division.
        lp.height = dm.widthPixels*9/16;
        rl_one.setLayoutParams(lp);
		
        iv_one = mPullDownListview.getImageView();
        tv_one = mPullDownListview.getTextView();
        
        rl_jianzhi = mPullDownListview.getNewRl();
        rl_zengji = mPullDownListview.getHotRl();
        rl_shuaku = mPullDownListview.getCommentRl();
        rl_baike = mPullDownListview.getBaikeRl();
		
		tv_jianzhi = mPullDownListview.getTextViewNew();
		tv_zengji = mPullDownListview.getTextViewHot();
		tv_shuaku = mPullDownListview.getTextViewComment();
		tv_baike = mPullDownListview.getTextViewBaike();
		
		// The baike tab needs no network: it selects itself on every click, but only a change of
		// level resets both page counters and rebuilds the local list.
		rl_baike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	
	        	rl_jianzhi.setSelected(false);
	    		rl_zengji.setSelected(false);
	    		rl_shuaku.setSelected(false);
	    		rl_baike.setSelected(true);
	    		
	        	if(mLevel != 3) {
	        		mLevel = 3;
	        		new_page = 0;
	        		hot_page = 0;
	        		refreshBaike();
	        		refreshPageTitle();
	        	}
			}
		});
		
		rl_jianzhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// A change to level 0 happens only with a network: both counters are reset so the
	        	// next refresh builds a new adapter, and the request starts at offset 0. Without
	        	// one, a dialog shows, the spinner stops, and level and selection stay as they
	        	// were.
	        	if(mLevel != 0) {
	        		if(isNetworkAvailable(mContext)){
	        			rl_jianzhi.setSelected(true);
	    	    		rl_zengji.setSelected(false);
	    	    		rl_shuaku.setSelected(false);
	    	    		rl_baike.setSelected(false);
	    	    		
	        			new_page = 0;
		        		hot_page = 0;
		        		mLevel = 0;
		        		sendBroadCast(mType, 0, mLevel);
		        		refreshPageTitle();
	        		}else{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		        		builder.setMessage("当前没有网络连接，请稍后再试！");
		        		builder.setPositiveButton("ok", null);
		        		builder.show();
		        		stopRefresh();
	        		}
	        	}
			}
		});
		rl_zengji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Same flow as the level 0 tab, for level 1.
	        	if(mLevel != 1) {
	        		if(isNetworkAvailable(mContext)){
	        			rl_zengji.setSelected(true);
	    	    		rl_jianzhi.setSelected(false);
	    	    		rl_shuaku.setSelected(false);
	    	    		rl_baike.setSelected(false);
	    	    		
	            		new_page = 0;
	            		hot_page = 0;
	            		mLevel = 1;
	            		sendBroadCast(mType, 0, mLevel);
	            		refreshPageTitle();
	        		}else{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		        		builder.setMessage("当前没有网络连接，请稍后再试！");
		        		builder.setPositiveButton("ok", null);
		        		builder.show();
		        		stopRefresh();
	        		}
	        	}
			}
		});
		rl_shuaku.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	// Same flow as the level 0 tab, for level 2.
	        	if(mLevel != 2) {
	        		if(isNetworkAvailable(mContext)){
	        			rl_shuaku.setSelected(true);
	    	    		rl_jianzhi.setSelected(false);
	    	    		rl_zengji.setSelected(false);
	    	    		rl_baike.setSelected(false);
	    	    		
	            		new_page = 0;
	            		hot_page = 0;
	            		mLevel = 2;
	            		sendBroadCast(mType, 0, mLevel);
	            		refreshPageTitle();
	        		}else{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		        		builder.setMessage("当前没有网络连接，请稍后再试！");
		        		builder.setPositiveButton("ok", null);
		        		builder.show();
		        		stopRefresh();
	        		}
	        	}
			}
		});
					
		// Selected tab text takes first_in_level_text_color; all other tab text is white.
		ColorStateList colors = new ColorStateList(
				new int[][] { 
						new int[] { android.R.attr.state_selected },
						new int[1] },
				new int[] { 
						getResources().getColor(R.color.first_in_level_text_color),
						getResources().getColor(R.color.white) });
		tv_jianzhi.setTextColor(colors);
		tv_zengji.setTextColor(colors);
		tv_shuaku.setTextColor(colors);
		tv_baike.setTextColor(colors);
	}
	
	/**
	 * Resets the counter of the current order so the reply rebuilds the adapter from the first
	 * page; any mType other than 1 resets hot_page. Level 3 has nothing to fetch, so the spinner
	 * stops at once.
	 */
	@Override
	public void onRefresh() {
		
		switch(mType){
		case 1: new_page = 0;break;
		case 2: hot_page = 0;break;
		default: hot_page = 0;break;
		}

		if(mLevel == 3) {
			stopRefresh();
        } else {
			if(isNetworkAvailable(mContext)){
				sendBroadCast(mType, 0, mLevel);
				refreshPageTitle();
			}else{
        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
        		builder.setMessage("当前没有网络连接，请稍后再试！");
        		builder.setPositiveButton("ok", null);
        		builder.show();
        		stopRefresh();
			}
        }
	}

	/**
	 * Asks for the next page at page times ten, or marks the list complete once the order's all
	 * flag is set; level 3 and a missing network end the load at once.
	 */
	@Override
	public void onLoadMore() {
		
		MyLog.e(TAG, "onLoadMore new_page="+new_page);
		
		if(mLevel == 3) {
			stopLoadMore();
        } else {
			if(isNetworkAvailable(mContext)){
		        switch(mType){
		        case 1: 
		        	if(new_all) {
		                mPullDownListview.setAll();
		        	} else {
		        		sendBroadCast(mType, new_page*10, mLevel);
		        	}
		        	break;
		        case 2: 
		        	if(hot_all) {
		                mPullDownListview.setAll();
		        	} else {
		        		sendBroadCast(mType, hot_page*10, mLevel);
		        	}
		        	break;
		        }
			}else{
        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
        		builder.setMessage("当前没有网络连接，请稍后再试！");
        		builder.setPositiveButton("ok", null);
        		builder.show();
        		stopLoadMore();
			}
        }
	}
	
	public void stopRefresh() {
		mPullDownListview.stopRefresh();
	}
	public void stopLoadMore() {
		mPullDownListview.stopLoadMore();
	}
	
	// Seeds the first ten articles at once, then adds one more per call up to 76.
	private void insertToNewsNotifyTable() {
		// The count is read once, so the second block never runs in the call that seeds: a start
		// at 3 inserts ids 3 to 9 and saves 10, and the next call inserts id 10 and saves 11. Ids
		// stop at 75, and the saved count moves only when the table exists.
		int count = mPrefs.getInt("notified_news", 0);
		ContentValues cvs = new ContentValues();
		if(count < 10) {
			for(int i=count;i<10;i++) {
				cvs.put("table_name", "article_content");
				cvs.put("id", i);
				cvs.put("unixtime", System.currentTimeMillis()); 		
				// The service start is repeated before each insert, and the table is checked for
				// null before use.
				TabCollectionUtil.startService(mContext);
				if(MobiService.mTabCollection.mNewsNotifyedTable != null) {
					long re = MobiService.mTabCollection.mNewsNotifyedTable.insert(cvs);
					mPrefs.edit().putInt("notified_news", (i+1)).commit();
					MyLog.e(TAG, "insert news result="+re);
				}
			}
		}
		if(count < 76 && count >= 10) {
			cvs.put("table_name", "article_content");
			cvs.put("id", count);
			cvs.put("unixtime", System.currentTimeMillis()); 		
			TabCollectionUtil.startService(mContext);
			if(MobiService.mTabCollection.mNewsNotifyedTable != null) {
				long re = MobiService.mTabCollection.mNewsNotifyedTable.insert(cvs);
				mPrefs.edit().putInt("notified_news", (count+1)).commit();
				MyLog.e(TAG, "insert news result="+re);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads or redraws the list through resumeList.
		resumeList();
	}

	/**
	 * The service started in onCreate is created on this thread after this start: until its
	 * tables and its receiver are there, come back later.
	 */
	private void resumeList() {
		// Polls every 100 ms on the list view's handler until the static table collection exists,
		// and does nothing else until then.
		if(MobiService.mTabCollection == null) {
			mPullDownListview.postDelayed(new Runnable() {
				@Override
				public void run() {
					resumeList();
				}
			}, 100);
			return;
		}

		// Once the tables exist: save the tab and update the title, add to the news table, then on
		// level 3 rebuild the article list. Other levels with no adapter yet ask from new_page*10,
		// which is 0 on the first start, and later resumes only redraw.
		refreshPageTitle();
		insertToNewsNotifyTable();
		
		if(mLevel == 3) {
			refreshBaike();
		} else {
			if(mItemListAdapter == null) {
				sendBroadCast(mType, new_page*10, mLevel);
			} else {
				mItemListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only asks the runtime to collect garbage; it has no effect on the list state.
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
		System.gc();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		// Back is handled on key down: onBackPressed runs at once and false is returned; back key
		// up and every other key go to the default dispatch.
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			{
				switch(event.getAction()) {
					case KeyEvent.ACTION_UP:
						ret = super.dispatchKeyEvent(event);
						break;
					case KeyEvent.ACTION_DOWN:
						ret = false;
						onBackPressed();
						break;
					default:
						ret = super.dispatchKeyEvent(event);
						break;
				}
			}
			break;
			default:
			{
				ret = super.dispatchKeyEvent(event);
			}
			break;
		}
		
		return ret;
	}

	@Override
	public void onClick(View v) {
		// The order buttons always update selection and mStatus, but they re-request from offset 0
		// with both counters reset only when mType changes.
		switch(v.getId()){
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_order_time:
			tv_order_time.setSelected(true);
			tv_order_scan.setSelected(false);
			mStatus = 1;
			if(mType != 1){
				mType = 1;
				new_page = 0;
				hot_page = 0;
				sendBroadCast(mType, 0, mLevel);
			}
			break;
		case R.id.tv_order_scan:	
			tv_order_time.setSelected(false);
			tv_order_scan.setSelected(true);
			mStatus = 2;
			if(mType != 2){
				mType = 2;
				new_page = 0;
				hot_page = 0;
				sendBroadCast(mType, 0, mLevel);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * start_position is an item offset; callers pass page times ten. The type and circle_level
	 * extras tell the request which order and tab to load.
	 */
	public void sendBroadCast(int type, int start_position, int circle_level) {
		Intent bdIntent = new Intent(ActionType.ACTION_UIACTION);
		bdIntent.putExtra(UIActionReceiver.ACTION_TYPE, UIActionReceiver.TYPE_CIRCLE_LIST);
		bdIntent.putExtra("type", type);
		bdIntent.putExtra("start_position", start_position);
		MyLog.e(TAG, "start_position="+start_position);
		bdIntent.putExtra("circle_level", circle_level);
		sendBroadcast(bdIntent);        	
    }
	
	/**
	 * On a failed request the local article list is shown, which also moves the tab to level 3.
	 */
	public void showRequestFailRl() {
		MyLog.e(TAG, "showRequestFailRl");
		refreshBaike();
	}
	
	/**
	 * type picks which all flag takes status, true meaning no more pages, while mType picks the
	 * cursor. At counter 0 a new adapter wraps a fresh cursor and the counter becomes 1; otherwise
	 * the cursor is requeried and the counter grows only while pages remain. For example, new_page
	 * 1 with status false becomes 2, so the next load asks from 20.
	 */
	public void refresh(int type, boolean status) {
		MyLog.e(TAG, "refresh new_page="+new_page+";hot_page="+hot_page);

		mPullDownListview.setVisibility(View.VISIBLE);
		// The head_default image stands in while loading, for an empty url and on failure; RGB_565
		// uses two bytes per pixel instead of four.
		DisplayImageOptions ops  = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head_default)
		          .showImageForEmptyUri(R.drawable.head_default)
		          .showImageOnFail(R.drawable.head_default)
		          .cacheInMemory(true)
		          .cacheOnDisc()
		          .bitmapConfig(Bitmap.Config.RGB_565)
		          .displayer(new SimpleBitmapDisplayer()).build();
		
		switch(type){
		case 1:
			new_all = status;
			break;
		case 2:
			hot_all = status;
			break;
		}
		TabCollectionUtil.startService(mContext);
		// Nothing is drawn if the service tables are not there yet.
		if(MobiService.mTabCollection != null){
			switch(mStatus){
			case 1:
				if(mType == 1){
	        		if(new_page == 0){
	    				Cursor cursor = MobiService.mTabCollection.getAllCircleNew();
	    		        mItemListAdapter = new ItemListAdapter(mContext, R.layout.item_circle_view, cursor);
	    		        mPullDownListview.setAdapter(mItemListAdapter);
	    		        new_page = 1;
	        		}else{
	        			mItemListAdapter.getCursor().requery();
	    	            mItemListAdapter.notifyDataSetChanged();
	    	            if(!status){//有更多
	        				new_page++;
	        			}
	        		}
	        		mStatus = 1;
		    		// The header is refilled from the first row of the cursor on each refresh; an
		    		// empty cursor leaves the previous header.
		    		Cursor c = (Cursor) mItemListAdapter.getCursor();
					if(c.getCount()>0){
					c.moveToFirst();				
					String imageUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_image_url")));
					mFTitle = StringUtil.parseNull(c.getString(c.getColumnIndex("post_title")));
					mFUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_url")));
					mFThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("post_thumb")));
					mShareThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("share_thumb")));
					// Spaces are removed from the url before loading.
					ImageLoader.getInstance().displayImage(imageUrl.replace(" ", ""), iv_one, ops);
					tv_one.setText(mFTitle);		
					}
				}else if(mType == 2){
					if(hot_page == 0){
	    				Cursor cursor = MobiService.mTabCollection.getAllCircleHot();
	    		        mItemListAdapter = new ItemListAdapter(mContext, R.layout.item_circle_view, cursor);
	    		        mPullDownListview.setAdapter(mItemListAdapter);
	    		        hot_page = 1;
	        		}else{
	        			mItemListAdapter.getCursor().requery();
	    	            mItemListAdapter.notifyDataSetChanged();
	    	            if(!status){//有更多
	        				hot_page++;
	        			}
	        		}
		    		Cursor c = (Cursor) mItemListAdapter.getCursor();
					if(c.getCount()>0){
						c.moveToFirst();				
						String imageUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_image_url")));
						mFTitle = StringUtil.parseNull(c.getString(c.getColumnIndex("post_title")));
						mFUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_url")));
						mFThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("post_thumb")));
						mShareThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("share_thumb")));
						ImageLoader.getInstance().displayImage(imageUrl.replace(" ", ""), iv_one, ops);
						tv_one.setText(mFTitle);		
					}
					mStatus = 2;
				}
				break;
			// mStatus 2 runs the same per-order steps as mStatus 1; each branch ends with mStatus
			// equal to mType.
			case 2:
				if(mType == 1){
	        		if(new_page == 0){
	    				Cursor cursor = MobiService.mTabCollection.getAllCircleNew();
	    		        mItemListAdapter = new ItemListAdapter(mContext, R.layout.item_circle_view, cursor);
	    		        mPullDownListview.setAdapter(mItemListAdapter);
	    		        new_page = 1;
	        		}else{
	        			mItemListAdapter.getCursor().requery();
	    	            mItemListAdapter.notifyDataSetChanged();
	    	            if(!status){//有更多
	        				new_page++;
	        			}
	        		}
		    		Cursor c = mItemListAdapter.getCursor();
					if(c.getCount()>0){
						c.moveToFirst();				
						String imageUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_image_url")));
						mFTitle = StringUtil.parseNull(c.getString(c.getColumnIndex("post_title")));
						mFUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_url")));
						mFThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("post_thumb")));
						mShareThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("share_thumb")));
						ImageLoader.getInstance().displayImage(imageUrl.replace(" ", ""), iv_one, ops);
						tv_one.setText(mFTitle);		
					}
					mStatus = 1;
				}else if(mType == 2){
					if(hot_page == 0){
	    				Cursor cursor = MobiService.mTabCollection.getAllCircleHot();
	    		        mItemListAdapter = new ItemListAdapter(mContext, R.layout.item_circle_view, cursor);
	    		        mPullDownListview.setAdapter(mItemListAdapter);
	    		        hot_page = 1;
	        		}else{
	        			mItemListAdapter.getCursor().requery();
	    	            mItemListAdapter.notifyDataSetChanged();
	    	            if(!status){//有更多
	        				hot_page++;
	        			}
	        		}
		    		Cursor c = (Cursor) mItemListAdapter.getCursor();
					if(c.getCount()>0){
						c.moveToFirst();				
						String imageUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_image_url")));
						mFTitle = StringUtil.parseNull(c.getString(c.getColumnIndex("post_title")));
						mFUrl = StringUtil.parseNull(c.getString(c.getColumnIndex("post_url")));
						mFThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("post_thumb")));
						mShareThumb = StringUtil.parseNull(c.getString(c.getColumnIndex("share_thumb")));
						MyLog.e("imageUrl", "imageUrl"+imageUrl);
						ImageLoader.getInstance().displayImage(imageUrl.replace(" ", ""), iv_one, ops);
						tv_one.setText(mFTitle);		
					}
					mStatus = 2;
				}
				break;
			}
		}
		MyLog.e(TAG, "refresh1 new_page="+new_page+";hot_page="+hot_page);
	}
	
	/**
	 * Requeries and redraws the current rows; before the first refresh there is no adapter and
	 * nothing happens.
	 */
	public void refreshCircleItemCountsInfo() {
		if(mItemListAdapter != null) {
			mItemListAdapter.getCursor().requery();
			mItemListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds circle list rows from the cursor; every row is inflated from item_circle_view,
	 * whatever layout is passed in.
	 */
	public class ItemListAdapter extends ResourceCursorAdapter {

		private LayoutInflater mInflater = null;
		private int mItemLayoutId = 0;
		private Activity mContext = null;
		
		private  DisplayImageOptions ops;
		public ItemListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			mItemLayoutId = R.layout.item_circle_view;
			mContext = (Activity) context;
			mInflater = mContext.getLayoutInflater();
			ops  = new DisplayImageOptions.Builder().showStubImage(R.drawable.item_thumb_default)
					.showImageForEmptyUri(R.drawable.item_thumb_default).showImageOnFail(R.drawable.item_thumb_default)
					.cacheInMemory(true).cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public void setViewResource(int layout) {
			super.setViewResource(layout);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(mItemLayoutId, parent, false);
			return v;
		}
		
		@SuppressLint({ "NewApi", "NewApi" })
		@Override
		public void bindView(View view, Context context, Cursor c) {
			// Binding is skipped for an empty cursor.
			if(c.getCount()>0){
			int lid = StringUtil.parseNull(c.getInt(c.getColumnIndex("_id")));
			HashMap<String, Object> item = mItemMap.get(lid);
			String post_image_url, post_thumb, share_thumb, post_title, post_url, post_timestamp;
			int post_like, post_unlike, post_view_counts;
			if(item == null) {
				post_image_url = StringUtil.parseNull(c.getString(c.getColumnIndex("post_image_url")));
				post_thumb = StringUtil.parseNull(c.getString(c.getColumnIndex("post_thumb")));
				post_title = StringUtil.parseNull(c.getString(c.getColumnIndex("post_title")));
				post_timestamp = StringUtil.parseNull(c.getString(c.getColumnIndex("post_timestamp")));
				post_url = StringUtil.parseNull(c.getString(c.getColumnIndex("post_url")));
				post_like = StringUtil.parseNull(c.getInt(c.getColumnIndex("post_like")));
				post_unlike = StringUtil.parseNull(c.getInt(c.getColumnIndex("post_unlike")));
				post_view_counts = StringUtil.parseNull(c.getInt(c.getColumnIndex("post_view_counts")));
				share_thumb = StringUtil.parseNull(c.getString(c.getColumnIndex("share_thumb")));
				item = new HashMap<String, Object>();
				item.put("post_image_url", post_image_url);
				item.put("post_thumb", post_thumb);
				item.put("share_thumb", share_thumb);
				item.put("post_title", post_title);
				item.put("post_timestamp", post_timestamp);
				item.put("post_url", post_url);
				item.put("post_like", post_like);
				item.put("post_unlike", post_unlike);
				item.put("post_view_counts", post_view_counts);
				// The new entry is keyed by post_url, the same key written to the row's content
				// description below.
				mItemMap.put(post_url, item);
			} else {
				lid = (Integer) item.get("_id");
				post_image_url = (String) item.get("post_image_url");
				post_thumb = (String) item.get("post_thumb");
				share_thumb = (String) item.get("share_thumb");
				post_title = (String) item.get("post_title");
				post_timestamp = (String) item.get("post_timestamp");
				post_url = (String) item.get("post_url");
				post_like = (Integer) item.get("post_like");
				post_unlike = (Integer) item.get("post_unlike");
				post_view_counts = (Integer) item.get("post_view_counts");
			}
			// The entry also holds the row view it was last bound to.
			item.put("view", view);
			view.setContentDescription(post_url);
			ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
			ImageView iv_new_icon = (ImageView)view.findViewById(R.id.iv_new_icon);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
			// The thumbnail is 70 converted by BitmapUtil.getPixel, with its height 63/112 of
			// that; a 140-pixel width gives 78.
			p.width = BitmapUtil.getPixel(70, context);
			p.height = p.width*63/112;
			thumb.setLayoutParams(p);
			ImageLoader.getInstance().displayImage(post_thumb.replace(" ", ""), thumb, ops);
			
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(post_title);
			TextView scan_num = (TextView) view.findViewById(R.id.scan_num);
			// View and like counts are shown followed by their suffix strings.
			scan_num.setText(String.valueOf(post_view_counts)+getString(R.string.scan_w));
			TextView zan_num = (TextView) view.findViewById(R.id.zan_num);
			zan_num.setText(String.valueOf(post_like)+getString(R.string.zan_w));
			// The new icon is shown only when DateUtil.isNew accepts the timestamp.
			boolean is_new = DateUtil.isNew(post_timestamp, mContext);
			if(is_new) {
				iv_new_icon.setVisibility(View.VISIBLE);
			} else {
				iv_new_icon.setVisibility(View.GONE);
			}
			}
		}
	}
	
	
	/**
	 * Forces level 3, saves it and sets the title, then builds a new news adapter on every call.
	 * The header takes the first row, and its image is the drawable named article_content_show
	 * followed by that row's _id; getIdentifier returns 0 when no such drawable exists.
	 */
	private void refreshBaike() {
		
		mLevel = 3;
		refreshPageTitle();
		
		mPullDownListview.setVisibility(View.VISIBLE);

		rl_jianzhi.setSelected(false);
		rl_zengji.setSelected(false);
		rl_shuaku.setSelected(false);
		rl_baike.setSelected(true);

		TabCollectionUtil.startService(mContext);
		if(MobiService.mTabCollection != null){
			Cursor news = MobiService.mTabCollection.getNewsNotfy();
			ItemNewsListAdapter adapter = new ItemNewsListAdapter(mContext, R.layout.item_circle_view, news);
			mPullDownListview.setAdapter(adapter);
			news.moveToFirst();
			mLid = news.getInt(news.getColumnIndex("_id"));
			mTitle = StringUtil.parseNull(news.getString(news.getColumnIndex("at_title")));
			mAid = StringUtil.parseNull(news.getString(news.getColumnIndex("at_aid")));
			mSummary = StringUtil.parseNull(news.getString(news.getColumnIndex("at_summary")));
				
			iv_one.setImageResource(mContext.getResources().getIdentifier("article_content_show"+String.valueOf(mLid), "drawable", getPackageName()));
			tv_one.setText(mTitle);
		}
	}
	
	/**
	 * Builds article rows from the news cursor; every row is inflated from
	 * item_circle_muslce_news, whatever layout is passed in.
	 */
	public class ItemNewsListAdapter extends ResourceCursorAdapter {

		private LayoutInflater mInflater = null;
		private int mItemLayoutId = 0;
		private Activity mContext = null;
		
		private  DisplayImageOptions ops;
		public ItemNewsListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			mItemLayoutId = R.layout.item_circle_muslce_news;
			mContext = (Activity) context;
			mInflater = mContext.getLayoutInflater();
			ops  = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.item_thumb_default)
					.showImageForEmptyUri(R.drawable.item_thumb_default).
					showImageOnFail(R.drawable.item_thumb_default)
					.cacheInMemory(true).cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public void setViewResource(int layout) {
			super.setViewResource(layout);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(mItemLayoutId, parent, false);
			return v;
		}
		
		@SuppressLint({ "NewApi", "NewApi" })
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if(cursor.getCount()>0){
				String aid;
				HashMap<String, Object> item;
				int lid = StringUtil.parseNull(cursor.getInt(cursor.getColumnIndex("_id")));
				item = mNewsItemMap.get(lid);
				String title, summary;
				int isRead;
				if(item == null) {
					aid = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("at_aid")));
					title = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("at_title")));
					summary = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("at_summary")));
					isRead = StringUtil.parseNull(cursor.getInt(cursor.getColumnIndex("isRead")));
					item = new HashMap<String, Object>();
					item.put("_id", lid);
					item.put("at_aid", aid);
					item.put("at_title", title);
					item.put("at_summary", summary);
					item.put("isRead", isRead);
					// Keyed by at_aid, the same value written as the row's content description for
					// onItemClick.
					mNewsItemMap.put(aid, item);
				} else {
					lid = (Integer) item.get("_id"); 
					aid = (String) item.get("at_aid"); 
					title = (String) item.get("at_title"); 
					summary = (String) item.get("at_summary"); 
					isRead = (Integer) item.get("isRead"); 
				}
				item.put("view", view);
				view.setContentDescription(aid);
				ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
				p.width = BitmapUtil.getPixel(70, context);
				// The height is 456/640 of the width; a 140-pixel width gives 99.
				p.height = p.width*456/640;
				thumb.setLayoutParams(p);
				int id = mContext.getResources().getIdentifier("article_content_show"+String.valueOf(lid), "drawable", getPackageName());
				String uri = "drawable://"+ id;  
				ImageLoader.getInstance().displayImage(uri, thumb, ops);
				
				TextView title_tx = (TextView) view.findViewById(R.id.title);
				title_tx.setText(title);
				TextView tv_read = (TextView) view.findViewById(R.id.tv_read);
				// isRead 0 shows the unread label; any other value shows the read label. The click
				// handler writes isRead 1 to the table, so the label changes only after the cursor
				// is read again.
				if(isRead == 0) {
					tv_read.setText("未读");
					tv_read.setTextColor(getResources().getColor(R.color.detail_name));
				} else {
					tv_read.setText("已读");
					tv_read.setTextColor(getResources().getColor(R.color.part_white));
				}
			}
		}
	}
}
