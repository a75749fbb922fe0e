/*
 * Shows the user's favored and shared circle posts as two date-stamped timeline lists, one visible
 * at a time. The two tab labels swap selection and list visibility in onClick, and mType records
 * the open tab so resumeList reloads it and bindView picks the matching cache. Each load reads a
 * cursor from MobiService.mTabCollection and either creates that tab's adapter or requeries it.
 * bindView stores each row's fields in a map keyed by the post URL and writes that URL into the
 * row's content description, which the item click listeners use to recover the fields and open
 * CircleItemDetailView.
 */
package com.garvefen.mobipower.circleview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;
import com.garvefen.mobipower.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class CircleLogView extends BaseActivity implements
		View.OnClickListener {
	
	private CircleLogView mContext;
	
	private ListView list_favor;
	private ListView list_share;

	private ItemListAdapter favorItemListAdapter;
	private ItemListAdapter shareItemListAdapter;
	
	private ImageView iv_back;

	private LinearLayout ll_socail_cate;

	DisplayImageOptions ops;
	
	private RelativeLayout rl_no_log;

	private TextView tv_share_circle_item;
	private TextView tv_favor;

	/**
	 * Row data for the favor list, keyed by post URL; bindView fills it and the favor click
	 * listener reads it through the clicked row's content description.
	 */
	private HashMap<String, HashMap<String, Object>> favorItemMap = new HashMap<String, HashMap<String, Object>>();
	private HashMap<String, Object> favorSelectedItem = null;
	
	private HashMap<String, HashMap<String, Object>> shareItemMap = new HashMap<String, HashMap<String, Object>>();
	private HashMap<String, Object> shareSelectedItem = null;
	
	
	/**
	 * Open tab: 1 for favored, 2 for shared; it starts at 1 to match the favor list that
	 * autoLoad_circle_log makes visible.
	 */
	private int mType=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.circle_log);
		rl_no_log=(RelativeLayout) findViewById(R.id.rl_no_log);
		rl_no_log.setVisibility(View.GONE);
		// Views are wired before the image loader and options exist. Rows are only bound after
		// onResume loads a cursor, and by then ops below is built.
		autoLoad_circle_log();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
		
		// The placeholder shows while loading, for empty URLs and on failure. RGB_565 stores two
		// bytes per pixel instead of four, halving thumbnail memory.
		ops = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.item_thumb_default)
		.showImageForEmptyUri(R.drawable.item_thumb_default)
		.showImageOnFail(R.drawable.item_thumb_default)
		.cacheInMemory(true).cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer()).build();
	}

	public void autoLoad_circle_log() {
		// 圈子back
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		ll_socail_cate = (LinearLayout) findViewById(R.id.ll_socail_cate);
		// 圈子分享点击
		tv_share_circle_item = (TextView) findViewById(R.id.tv_share_circle_item);

		tv_share_circle_item.setOnClickListener(this);
		tv_favor = (TextView) findViewById(R.id.tv_favor);

		tv_favor.setOnClickListener(this);

		list_favor = (ListView) findViewById(R.id.list_favor);
		
		list_share = (ListView) findViewById(R.id.list_share);
		
		list_favor.setVisibility(View.VISIBLE);
		list_share.setVisibility(View.GONE);

		// State sets are matched in order, so pressed and selected are checked before the
		// catch-all last entry. The selected tab shows the first-in-level colour and the other tab
		// shows white.
		ColorStateList colors = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed }, // pressed
				new int[] { android.R.attr.state_selected }, // selected
				new int[1] }, // default
		new int[] { getResources().getColor(R.color.first_in_level_text_color),
				  getResources().getColor(R.color.first_in_level_text_color),
				  getResources().getColor(R.color.white) });
		tv_favor.setTextColor(colors);
		tv_share_circle_item.setTextColor(colors);
		// Start on the favored tab, consistent with the list visibility set above and with mType's
		// initial 1.
		tv_share_circle_item.setSelected(false);
		tv_favor.setSelected(true);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		resumeList();
	}

	/**
	 * Reloads only the tab last shown, so the visible list reflects the database after returning
	 * from another screen. The service that the loads start is created on this thread after this
	 * start: until its tables are there, come back later.
	 */
	private void resumeList() {
		switch(mType){
		case 1:
			loadFavor();
			break;
		case 2:
			loadShare();
			break;
		}
		// The retry is queued on the UI thread through list_favor whichever tab is open. Once
		// mTabCollection is set, the next pass loads the tab and schedules nothing more.
		if (MobiService.mTabCollection == null) {
			list_favor.postDelayed(new Runnable() {
				@Override
				public void run() {
					resumeList();
				}
			}, 100);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Loads the favored cursor and does nothing while mTabCollection is null. When there are rows,
	 * the first call creates the adapter and later calls refresh through the cursor the adapter
	 * already holds. When there are none, the shared empty-state layout is shown instead.
	 */
	public void loadFavor() {
		// Called on every load; the tables can only be read once the service has set
		// mTabCollection.
		TabCollectionUtil.startService(mContext);
		if (MobiService.mTabCollection != null) {
			Cursor cursor = MobiService.mTabCollection.getAllFavoredCircle();
			if(cursor.getCount()>0){
				rl_no_log.setVisibility(View.GONE);
				if (favorItemListAdapter == null) {
					favorItemListAdapter = new ItemListAdapter(mContext,
							R.layout.item_circle_log, cursor);
					list_favor.setAdapter(favorItemListAdapter);
				} else {
					favorItemListAdapter.getCursor().requery();
					favorItemListAdapter.notifyDataSetChanged();
				}
				/**
				 * 点击查看圈子详情监听
				 */
				list_favor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// bindView set the row's content description to its post URL, which is the
						// key used in favorItemMap.
						favorSelectedItem = favorItemMap.get(view.getContentDescription());
						String url = (String) favorSelectedItem
								.get("post_url");
						String thumb=(String) favorSelectedItem
								.get("post_thumb");
						String title=(String) favorSelectedItem
								.get("post_title");
						String share_thumb = (String) favorSelectedItem
								.get("share_thumb");

						// Only rows with a non-blank URL open the detail screen. The four extras
						// carry the URL, title, thumbnail and share thumbnail.
						if (StringUtil.isNotBlank(url)) {
							Intent it = new Intent(mContext,
								CircleItemDetailView.class);
							it.putExtra("circle_item_url", url);
							it.putExtra("circle_item_title", title);
							it.putExtra("circle_item_thumb_url",thumb);
							it.putExtra("circle_item_share_thumb_url",share_thumb);
							startActivity(it);
						}
					}
				});
			}else{
				rl_no_log.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Same flow as loadFavor, using the shared cursor, the shared adapter and shareItemMap. Both
	 * tabs show and hide the same empty-state layout.
	 */
	public void loadShare() {
		TabCollectionUtil.startService(mContext);
		if (MobiService.mTabCollection != null) {
			Cursor cursor = MobiService.mTabCollection.getAllSharedCircle();
			if(cursor.getCount()>0){
				rl_no_log.setVisibility(View.GONE);
				if (shareItemListAdapter == null) {
					shareItemListAdapter = new ItemListAdapter(mContext,
							R.layout.item_circle_log, cursor);
					list_share.setAdapter(shareItemListAdapter);
				} else {
					shareItemListAdapter.getCursor().requery();
					shareItemListAdapter.notifyDataSetChanged();
				}
				/**
				 * 点击查看圈子详情监听
				 */
				list_share.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						shareSelectedItem = shareItemMap.get(view.getContentDescription());
						String url = (String) shareSelectedItem
								.get("post_url");
						String thumb=(String) shareSelectedItem
								.get("post_thumb");
						String title=(String) shareSelectedItem
								.get("post_title");
						String share_thumb = (String) shareSelectedItem
								.get("share_thumb");

						if (StringUtil.isNotBlank(url)) {
							Intent it = new Intent(mContext,
								CircleItemDetailView.class);
							it.putExtra("circle_item_url", url);
							it.putExtra("circle_item_title", title);
							it.putExtra("circle_item_thumb_url",thumb);
							it.putExtra("circle_item_share_thumb_url",share_thumb);
							startActivity(it);
						}
					}
				});
			}else{
				rl_no_log.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back: {
			finish();
			break;
		}
		case R.id.tv_favor:
			tv_share_circle_item.setSelected(false);
			tv_favor.setSelected(true);
			// The tab is loaded before mType changes, so a resumeList in between would still
			// reload the previous tab.
			loadFavor();
			mType=1;
			list_favor.setVisibility(View.VISIBLE);
			list_share.setVisibility(View.GONE);
			break;
		case R.id.tv_share_circle_item:
			tv_share_circle_item.setSelected(true);
			tv_favor.setSelected(false);
			list_favor.setVisibility(View.GONE);
			// loadShare shows or hides rl_no_log, so the empty notice follows the tab just opened.
			loadShare();
			mType=2;
			list_share.setVisibility(View.VISIBLE);

			break;
		}
	}
	/**
	 * One adapter class serves both tabs. Which cache bindView uses depends on the activity's
	 * mType at bind time, not on which list owns the adapter.
	 */
	public class ItemListAdapter extends ResourceCursorAdapter {

		private LayoutInflater mInflater = null;
		private int mItemLayoutId = 0;
		private Activity mContext = null;
		private Map<String, SoftReference<Bitmap>> bmps = new HashMap<String, SoftReference<Bitmap>>(); 

		/**
		 * The context must be an Activity, because it is cast to obtain the layout inflater.
		 * newView always inflates item_circle_log, whatever layout is passed in.
		 */
		public ItemListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			mItemLayoutId = R.layout.item_circle_log;
			mContext = (Activity) context;
			mInflater = mContext.getLayoutInflater();
		}
		
		@Override
		public void setViewResource(int layout) {
			super.setViewResource(layout);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View v;
			v = mInflater.inflate(mItemLayoutId, parent, false);
			return v;
		}

		/**
		 * Fills one timeline row from the cursor's current position. That row must expose _id,
		 * thumb, share_thumb, title, url and unixtime.
		 */
		@Override
		@SuppressLint("NewApi")
		public void bindView(View rl, Context context, Cursor c) {
			
			int lid = StringUtil.parseNull(Integer.valueOf(c.getInt(c
					.getColumnIndex(DBConst.COLUMN_LOCAL_ID))));
			
			HashMap<String, Object> item=null;
			
			switch(mType){
			case 1:
				 item = favorItemMap.get(lid);
				break;
			case 2:
				 item = shareItemMap.get(lid);
				break;
			}
			String post_thumb;
			String post_title;
			String post_url;
			long unixtime;
			
			// When no cached entry is found, the fields are read from the cursor and stored in the
			// open tab's map under the post URL, replacing any earlier entry for that URL.
			if (item == null) {
				post_thumb = StringUtil.parseNull(c.getString(c
						.getColumnIndex(DBConst.COLUMN_THUMB)));
				String share_thumb = StringUtil.parseNull(c.getString(c
						.getColumnIndex("share_thumb")));

				post_title = StringUtil.parseNull(c.getString(c
						.getColumnIndex(DBConst.COLUMN_TITLE)));
				post_url = StringUtil.parseNull(c.getString(c
						.getColumnIndex("url")));
				
				unixtime = StringUtil.parseNull(Long.valueOf(c
								.getLong(c
										.getColumnIndex("unixtime"))));
				item = new HashMap<String, Object>();
				item.put("post_thumb", post_thumb);
				item.put("post_title", post_title);
				item.put("post_url", post_url);
				item.put("unixtime", unixtime);
				item.put("share_thumb", share_thumb);
			
				switch(mType){
				case 1:
					favorItemMap.put(post_url, item);
					break;
				case 2:
					shareItemMap.put(post_url, item);
					break;
				}
			

			} else {
				lid = (Integer) item.get(DBConst.COLUMN_LOCAL_ID);
				post_thumb = (String) item.get("post_thumb");
				post_title = (String) item.get("post_title");
				post_url = (String) item.get("post_url");
				unixtime = (Long) item.get("unixtime");
				String share_thumb=(String) item.get("share_thumb");
				
			}
			
			// The bound row view is kept with the entry. The URL becomes the content description
			// that the click listeners look up.
			item.put("view", rl);
			rl.setContentDescription(post_url);
			ImageView thumb = (ImageView) rl.findViewById(R.id.thumb);
			TextView year = (TextView) rl.findViewById(R.id.year);
			TextView day = (TextView) rl.findViewById(R.id.day);
			TextView title = (TextView) rl.findViewById(R.id.title);
			// 缩略图宽60dp，高按112:63比例
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) thumb
					.getLayoutParams();
			// Example: if 60dp converts to 120 px, the height is 120 * 63 / 112 = 67 px, because
			// integer division drops the fraction.
			p.width = BitmapUtil.getPixel(60.0F, context);
			p.height = p.width * 63 / 112;
			// Spaces are removed from the thumbnail URL before loading; ops supplies the
			// placeholder and caching rules.
			ImageLoader.getInstance().displayImage(post_thumb.replace(" ", ""), thumb, ops);
			title.setText(post_title);
			String d = DateUtil.unixtimeToDayTime(unixtime);
			// The year text gets the part of the formatted date before the first '-', and the day
			// text gets the second '-'-separated segment. A date string with no '-' would throw at
			// index 1.
			year.setText(d.split("-")[0]);
			day.setText(d.split("-")[1]);
			
			TextView dot_above=(TextView) rl.findViewById(R.id.dot_above);
			TextView dot_below=(TextView) rl.findViewById(R.id.dot_below);
			// 首行隐藏上方连接点，末行隐藏下方连接点
			if(c.getCount()==1){
				dot_above.setVisibility(View.GONE);
				dot_below.setVisibility(View.GONE);
			}else{
			dot_above.setVisibility(View.VISIBLE);
			dot_below.setVisibility(View.VISIBLE);
			if (c.getPosition() == 0 ) {
				dot_above.setVisibility(View.GONE);
				dot_below.setVisibility(View.VISIBLE);
			}
			if (c.getPosition() == (c.getCount() - 1)) {
				dot_below.setVisibility(View.GONE);
				dot_above.setVisibility(View.VISIBLE);
			}
			}

		}
	}
}
