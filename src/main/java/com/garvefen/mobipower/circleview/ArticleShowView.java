/*
 * Shows one article. onCreate reads the title, article id, lid and summary from the starting
 * intent and sizes the title text by its length. It then loads the HTML body for that id from
 * MobiService's static tab collection and renders it into a TextView. Every image in that HTML is
 * replaced by one bundled drawable chosen by lid and scaled to the screen width. The share icon
 * passes title, lid and summary on to the share screen, and back presses close the activity.
 */
package com.garvefen.mobipower.circleview;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;
import com.garvefen.mobipower.util.MyLog;

import org.xml.sax.XMLReader;

public class ArticleShowView extends BaseActivity implements
		View.OnClickListener {
	private TextView tv_title, article_content;
	private ImageView iv_back, iv_choice;
	private ArticleShowView mContext;
	private RelativeLayout rl_gridhead;
	private String title, aid, content, summary;
	private Html.ImageGetter imageGetter;
	private int lid, imageWidth, imageHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.article_view);
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is the screen width less BitmapUtil.getPixel(20). Height keeps a 640:456 ratio
		// with integer division, e.g. width 700 gives 700*456/640 = 498.
		imageWidth = dm.widthPixels - BitmapUtil.getPixel(20, mContext);
		imageHeight = imageWidth * 456 / 640;
		rl_gridhead = (RelativeLayout) findViewById(R.id.rl_gridhead);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		article_content = (TextView) findViewById(R.id.tv_article_content);
		iv_choice = (ImageView) findViewById(R.id.iv_choice);
		iv_choice.setVisibility(View.VISIBLE);
		iv_choice.setImageResource(R.drawable.selector_share_white);
		iv_choice.setOnClickListener(this);
		if (getIntent() != null) {
			title = getIntent().getStringExtra("title");
			aid = getIntent().getStringExtra("at_aid");
			// lid defaults to 1 when the intent lacks it.
			lid = getIntent().getIntExtra("lid", 1);
			summary = getIntent().getStringExtra("summary");
			MyLog.e("ArticleShowView", "lid=" + lid);
		}
		tv_title.setText(title);
		// The title extra must be present, since its length is read here. Titles of 13 characters
		// or fewer keep the layout's size; 14 gives 19, 15 gives 17.5, 16 gives 17 and anything
		// longer 16.5.
		if (title.length() > 13) {

			switch (title.length()) {
			case 14:
				tv_title.setTextSize(19);
				break;
			case 15:
				tv_title.setTextSize(17.5f);
				break;
			case 16:
				tv_title.setTextSize(17);
				break;
			default:
				tv_title.setTextSize(16.5f);
				break;
			}
		}
		content = MobiService.mTabCollection.getNewsContent(aid);
		imageGetter = new Html.ImageGetter() {

			// The source is ignored: each image becomes the drawable named article_content_show
			// plus lid, e.g. lid 3 gives article_content_show3. If no such drawable exists,
			// getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
			public Drawable getDrawable(String source) {

				Drawable drawable = null;
		            drawable = getResources().getDrawable(
						mContext.getResources().getIdentifier(
								"article_content_show" + String.valueOf(lid),
								"drawable", getPackageName()));
				MyLog.e("getDrawable", "getDrawable");
				drawable.setBounds(0, 0, imageWidth, imageHeight);
				return drawable;

			}
		};
		article_content.setText(Html.fromHtml("<html>" + content + "</html>",
				imageGetter, new Html.TagHandler() {

					// Tags that Html does not handle itself reach this handler, which only logs
					// them.
					public void handleTag(boolean opening, String tag,
							Editable output, XMLReader xmlReader) {
						MyLog.e("handle tag", tag);

					}
				}));

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		System.gc();
	}

	/**
	 * Back key-down goes to onBackPressed and is not passed on; all other events dispatch
	 * normally.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.onBackPressed();
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_choice:
			Intent it = new Intent(mContext, ShareNotifyNewsView.class);
			it.putExtra("title", title);
			it.putExtra("lid", lid);
			it.putExtra("summary", summary);
			startActivity(it);
			break;

		default:
			break;
		}

	}
}
