/*
 * Shows a fixed set of intro pages in a ViewPager with a row of dots that follows the current
 * page. onCreate inflates each layout once into mPageViews, which both the adapter and the dot
 * count are built from, so PAGE_LAYOUTS alone sets the number of pages and dots. onPageSelected
 * repaints the dots through showIndicator; only the last page's enter button closes the screen.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The introduction pager (pages introduce01..03, a dot per page), opened from the settings and the
 * about screen. The enter button on the last page closes the pager.
 */
public class GuideViewActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final int[] PAGE_LAYOUTS = { R.layout.introduce01,
			R.layout.introduce02, R.layout.introduce03 };

	private ViewPager mGuidePager;
	private LinearLayout mPageIndicatorLl;
	private List<View> mPageViews = new ArrayList<View>();
	private ImageView[] mIndicators;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guideview_layout);
		MobiApplication.setMIUI6(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int layout : PAGE_LAYOUTS) {
			mPageViews.add(inflater.inflate(layout, null));
		}
		// Only the final page gets the listener, so the last layout in PAGE_LAYOUTS must hold an
		// enterBtn or findViewById returns null here.
		mPageViews.get(mPageViews.size() - 1).findViewById(R.id.enterBtn)
				.setOnClickListener(this);

		mPageIndicatorLl = (LinearLayout) findViewById(R.id.page_indicator_ll);
		mIndicators = new ImageView[mPageViews.size()];
		// 4dp in pixels; at density 2.0 each dot gets 8px padding on both sides.
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mIndicators.length; i++) {
			ImageView indicator = new ImageView(this);
			indicator.setPadding(margin, 0, margin, 0);
			mIndicators[i] = indicator;
			mPageIndicatorLl.addView(indicator);
		}
		// The first page's dot is lit here, before any page is selected.
		showIndicator(0);

		mGuidePager = (ViewPager) findViewById(R.id.guidePager);
		mGuidePager.setAdapter(new GuidePagerAdapter());
		mGuidePager.setOnPageChangeListener(this);
	}

	private void showIndicator(int position) {
		for (int i = 0; i < mIndicators.length; i++) {
			// Exactly one dot, at position, gets the focused image; all others are reset.
			mIndicators[i].setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enterBtn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		showIndicator(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same stored view is added again each time; destroyItem removes it from the
			// container so this add can succeed later.
			View page = mPageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
