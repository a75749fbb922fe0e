/*
 * Shows one circle post in a WebView with back, share, favourite and comment actions. onCreate
 * takes the title level from preferences and the post url, title and thumbnails from the launching
 * intent, binds the views and broadcasts a request for share content. Each onResume runs load,
 * which sets up and loads the WebView, and then refreshes the favourite mark from MobiService's
 * collection. A factory-made receiver listens for network-fail and refresh broadcasts. Leaving
 * through back also broadcasts a request for the post's counts.
 */
package com.garvefen.mobipower.circleview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;
import com.garvefen.mobipower.util.MyLog;

/**
 * 圈子详情
 *
 */
public class CircleItemDetailView extends BaseActivity implements View.OnClickListener {

	/**
	 * Dialog id shared by showDialog in onPageStarted, removeDialog in onPageFinished and the
	 * mapping in onCreateDialog.
	 */
	private static final int LOADING = 1000;
	private static final String TAG = "CircleItemDetailView";
	private CircleItemDetailView mContext;
	private RelativeLayout wv_parent, page_head, page_bottom;
	private ImageView iv_back, iv_share, iv_favor;
	private TextView tv_page_title,detail_comment;
	private WebView item_detail_ww;
	private String mPageTitle = "";

	private SharedPreferences mPrefs;
	private int mLevel;
	private ActionReceiver mReceiver = null;
	
	/**
	 * Static, and reassigned on every load.
	 */
	public static CookieManager cookieManager;
	/**
	 * onCreate overwrites this default with the intent extra, which is null when the extra is
	 * absent. load skips loading in that case.
	 */
	private String mUrl = HttpUrls.CIRCLE_SERVER + "/post_two?postid=1";
	private String mTitle = "",mDescription="",mThumbUrl="";
	private String mShareThumbUrl ="";
	/**
	 * Static, so it is shared by all instances; the share button opens the share screen only while
	 * it is true.
	 */
	public static Boolean isGetShare = false;

	/**
	 * The receiver is made once and reused, but each call registers it again with a filter for
	 * both actions.
	 */
	public void registerReceiver() {
		if (mReceiver == null) {
			mReceiver = ReceiverFactory.create(ActionType.REFRESH_CIRCLR_ITEM_DETAIL);
		}
		IntentFilter filter = new IntentFilter(ActionType.ACTION_NETWORK_FAIL);
		filter.addAction(ActionType.ACTION_REFRESH_CIRCLE_ITEM_DETAIL);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Any exception from unregistering is swallowed. mReceiver is cleared afterwards, so a second
	 * call does nothing.
	 */
	public void unregisterReceiver() {
		try {
			if (mReceiver != null) {
				mContext.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		registerReceiver();
		mPrefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		// The default of 1 gives the level_2 title; values outside 0 to 2 fall back to level_1.
		mLevel = mPrefs.getInt("circle_level", 1);
		switch (mLevel) {
		case 0:
			mPageTitle = getString(R.string.level_1);
			break;
		case 1:
			mPageTitle = getString(R.string.level_2);
			break;
		case 2:
			mPageTitle = getString(R.string.level_3);
			break;
		default:
			mPageTitle = getString(R.string.level_1);
			break;
		}

		setContentView(R.layout.circle_item_detail);
		if(getIntent()!=null){
			mUrl = getIntent().getStringExtra("circle_item_url");
			mTitle = getIntent().getStringExtra("circle_item_title");
			mThumbUrl = getIntent().getStringExtra("circle_item_thumb_url");
			mShareThumbUrl = getIntent().getStringExtra("circle_item_share_thumb_url");
			MyLog.e(TAG, "mUrl=" + mUrl);
		}
		
		// The views must be bound here because onResume, which runs next, calls load and uses
		// them.
		autoLoad_circle_item_detail();
		getShareContent();
	}



	public void getShareContent() {
		Intent it = new Intent(ActionType.ACTION_UIACTION);
		it.putExtra(UIActionReceiver.ACTION_TYPE, UIActionReceiver.TYPE_CIRCLE_ITEM_SHARE);
		// The post id is the text after the first '=' in mUrl, for example postid=1 gives "1".
		// Without a url holding '=' there is no post to ask for.
		if (mUrl == null || mUrl.indexOf('=') < 0) {
			return;
		}
		it.putExtra("postid", mUrl.split("=")[1]);
		sendBroadcast(it);
		
	}
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void autoLoad_circle_item_detail() {

		// Only looks up views and attaches click listeners; the page itself is loaded by load.
		wv_parent = (RelativeLayout)findViewById(R.id.wv_parent);
		page_head = (RelativeLayout)findViewById(R.id.page_head);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_page_title = (TextView) findViewById(R.id.tv_page_title);
		tv_page_title.setText(mPageTitle);
		page_bottom = (RelativeLayout)findViewById(R.id.page_bottom);
		iv_favor = (ImageView)findViewById(R.id.iv_favor);
		iv_favor.setOnClickListener(this);
		iv_share = (ImageView)findViewById(R.id.iv_share);
		iv_share.setOnClickListener(this);
		item_detail_ww = (WebView) findViewById(R.id.item_detail_ww);
		detail_comment = (TextView)findViewById(R.id.detail_comment);
		detail_comment.setOnClickListener(this);
	}

	/**
	 * Runs on every onResume, so returning to the screen installs fresh clients and reloads the
	 * page.
	 */
	public void load() {
		final ChromeClient chromeClient = new ChromeClient();
		item_detail_ww.setWebChromeClient(chromeClient);
		final WebClient webClient = new WebClient();
		item_detail_ww.setWebViewClient(webClient);

		WebSettings webSettings = item_detail_ww.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Each load fetches the page from the network rather than from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (mUrl != null) {
			item_detail_ww.loadUrl(mUrl);
			item_detail_ww.invalidate();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING:
			dialog = createLoadingDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Static so it needs only a context. It is cancelable, so back dismisses the spinner.
	 */
	public static Dialog createLoadingDialog(final Context context) {
		Dialog loadingDialog;
		loadingDialog = new Dialog(context, R.style.webview_loading_dialog);
		loadingDialog.setContentView(LayoutInflater.from(context).inflate(R.layout.webview_loading_dialog_content, null));
		loadingDialog.setCancelable(true);
		return loadingDialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history. Only at its start does it close the screen,
		// tear down the WebView and ask for the post's counts.
		if (item_detail_ww.canGoBack()) {
			item_detail_ww.goBack();
		} else {
			super.onBackPressed();
			if (wv_parent != null) {
				wv_parent.removeView(item_detail_ww);
			}
			item_detail_ww.removeAllViews();
			item_detail_ww.destroy();
			getItemInfoCounts();
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
		TabCollectionUtil.startService(mContext);
		if (MobiService.mTabCollection != null) {
			// The selected state set here is what the favourite tap reads to choose between delete
			// and insert.
			boolean isFavored = MobiService.mTabCollection.getCircleFavorItem(mUrl);
			if (isFavored) {
				iv_favor.setSelected(true);
			} else {
				iv_favor.setSelected(false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		item_detail_ww.removeAllViews();
		item_detail_ww.destroy();
		unregisterReceiver();
		System.gc();
	}

	/**
	 * 获取文章评论和点赞信息
	 */
	public void getItemInfoCounts() {
		// Asks, by broadcast keyed on post_url, for the comment and like counts of this post.
		Intent it = new Intent(ActionType.ACTION_UIACTION);
		it.putExtra(UIActionReceiver.ACTION_TYPE, UIActionReceiver.TYPE_CIRCLE_ITEM_INFO_COUNTS);
		it.putExtra("post_url", mUrl);
		sendBroadcast(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_share:
			// The description and the fallback thumbnail come from preferences under the
			// circle_item_share keys.
			if(isGetShare){
				mDescription = mPrefs.getString("circle_item_share_body", "");
				// The intent's thumbnail is kept unless it is blank.
				if(StringUtil.isBlank(mThumbUrl)){
					mThumbUrl = mPrefs.getString("circle_item_share_thumb","");
				}
				Intent shareIntent = new Intent(mContext,ShareCircleItemView.class);
				shareIntent.putExtra("video_share_url", mUrl);
				shareIntent.putExtra("video_title", mTitle);
				shareIntent.putExtra("thumb_data",mShareThumbUrl);
				shareIntent.putExtra("description",mDescription);
				shareIntent.putExtra("thumb",mThumbUrl);
				startActivity(shareIntent);
			}else{
				BitmapUtil.showToast(mContext, R.string.no_share);
			}
			break;
		case R.id.iv_favor:
			// Selected means the post is a favourite, so the tap deletes its rows by url. The icon
			// is deselected only if at least one row was deleted.
			if (iv_favor.isSelected()) {
				// startService does not fill the collection at once, so the check is repeated;
				// while it stays null the tap changes nothing.
				if (MobiService.mTabCollection == null) {
					startService(new Intent(mContext, MobiService.class));
				}
				if (MobiService.mTabCollection != null) {
					int delete_result = MobiService.mTabCollection.mCircleFavorTable.delete("url=?", new String[] { mUrl });
					if (delete_result > 0) {
						iv_favor.setSelected(false);
						BitmapUtil.showToast(mContext, R.string.unfavored);
					}
				}
			} else {
				// The icon is marked selected once the insert has stored the row.
				long ct = System.currentTimeMillis();
				ContentValues cvs = new ContentValues();
				cvs.put("thumb", mThumbUrl);
				cvs.put("share_thumb", mShareThumbUrl);
				cvs.put("title", mTitle);
				cvs.put("url", mUrl);
				// Stored as milliseconds since the epoch.
				cvs.put("unixtime", ct);
				if (MobiService.mTabCollection == null) {
					startService(new Intent(mContext, MobiService.class));
				}
				if (MobiService.mTabCollection != null) {
					long result = MobiService.mTabCollection.mCircleFavorTable.insert(cvs);
					if (result > 0) {
						iv_favor.setSelected(true);
						BitmapUtil.showToast(mContext, R.string.favored);
					}
				}
			}
			break;
		case R.id.detail_comment:
			Intent it = new Intent(mContext,CircleDetailCommentView.class);
			it.putExtra("url", mUrl);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * Closes this screen when page script closes its window.
	 */
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(final WebView window) {
			super.onCloseWindow(window);
			finish();
		}
	}

	/**
	 * Keeps every link inside this WebView instead of handing it to another app.
	 */
	final class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// Any certificate error cancels the load.
			handler.cancel();
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			removeDialog(LOADING);
			// Turns image loading back on after a start that turned it off, so older devices show
			// the text first and the images after.
			if (!view.getSettings().getLoadsImagesAutomatically()) {
				view.getSettings().setLoadsImagesAutomatically(true);
			}
			MyLog.e("circle item", "load finished");

		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap icon) {
			super.onPageStarted(view, url, icon);
			showDialog(LOADING);

			// From KitKat on, images load with the page. Older versions defer them until
			// onPageFinished.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				view.getSettings().setLoadsImagesAutomatically(true);
			} else {
				view.getSettings().setLoadsImagesAutomatically(false);
			}
			MyLog.e("circle item", "load started");
		}
	}
}
