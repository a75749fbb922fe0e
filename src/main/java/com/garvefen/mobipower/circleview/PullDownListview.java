/*
 * Turns finger movement into the height of the header's refresh strip and into a running sum of
 * upward pull at the bottom, then reports finished gestures to the PullDownListViewListener. Both
 * refresh and load-more start at most once until the caller ends them: stopRefresh ends a refresh,
 * and stopLoadMore or setAll ends a load. Until then the strip stays at the trigger height, or the
 * footer keeps its loading text.
 */
package com.garvefen.mobipower.circleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;

/**
 * The circle's list: a header (the pull-to-refresh strip, a 16:9 banner and the four level tabs)
 * above the rows and a load-more footer below them. Pulling down at the top and letting go past
 * the strip's height asks the listener to refresh; pulling up at the bottom or tapping the footer
 * asks it to load more. Header and footer rows have id -1.
 */
public class PullDownListview extends ListView {

	public interface PullDownListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Finger travel is divided by this, so the strip follows the finger at about half speed. */
	private static final float PULL_RATIO = 1.8f;

	private PullDownListViewListener mListener;
	private final LinearLayout mRefreshView;
	private final TextView mRefreshHint;
	private final RelativeLayout mRelativeLayoutOne, mNewRl, mHotRl, mCommentRl, mBaikeRl;
	private final ImageView mImageView;
	private final TextView mTextView, mTextViewNew, mTextViewHot, mTextViewComment, mTextViewBaike;
	private final View mFooterView;
	private final TextView mFooterHint;
	/**
	 * A released strip must be taller than this to start a refresh, and the upward pull summed at
	 * the bottom must exceed it to load more.
	 */
	private final int mTriggerHeight;
	/**
	 * mRefreshing and mLoading are cleared only by stopRefresh, stopLoadMore and setAll; mPulling
	 * marks a touch whose moves went to the strip.
	 */
	private boolean mPullLoadEnable, mRefreshing, mLoading, mPulling;
	private float mLastY = -1;
	private float mPullUp;

	public PullDownListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTriggerHeight = BitmapUtil.getPixel(60, context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pull_down_list_header, this, false);
		mRefreshView = (LinearLayout) header.findViewById(R.id.pd_refresh);
		mRefreshHint = (TextView) header.findViewById(R.id.pd_refresh_hint);
		mRelativeLayoutOne = (RelativeLayout) header.findViewById(R.id.pd_banner);
		mImageView = (ImageView) header.findViewById(R.id.pd_banner_image);
		mTextView = (TextView) header.findViewById(R.id.pd_banner_title);
		mNewRl = (RelativeLayout) header.findViewById(R.id.pd_tab_new);
		mHotRl = (RelativeLayout) header.findViewById(R.id.pd_tab_hot);
		mCommentRl = (RelativeLayout) header.findViewById(R.id.pd_tab_comment);
		mBaikeRl = (RelativeLayout) header.findViewById(R.id.pd_tab_baike);
		mTextViewNew = (TextView) header.findViewById(R.id.pd_tab_new_text);
		mTextViewHot = (TextView) header.findViewById(R.id.pd_tab_hot_text);
		mTextViewComment = (TextView) header.findViewById(R.id.pd_tab_comment_text);
		mTextViewBaike = (TextView) header.findViewById(R.id.pd_tab_baike_text);
		addHeaderView(header);

		mFooterView = inflater.inflate(R.layout.pull_down_list_footer, this, false);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.pd_footer_hint);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView);
		// The footer stays in the list but its hint is hidden, and startLoadMore ignores taps
		// until the caller enables loading.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(PullDownListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		// mRefreshing is cleared first so that setRefreshHeight puts the pull hint back as the
		// strip collapses.
		setRefreshHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterHint.setText(R.string.pd_footer_more);
	}

	/** Everything is loaded: the footer says so until the next load-more ends. */
	public void setAll() {
		mLoading = false;
		mFooterHint.setText(R.string.pd_footer_all);
	}

	private void startLoadMore() {
		// A tap or pull while a load runs, or before a listener is set, does nothing.
		if (mPullLoadEnable && !mLoading && mListener != null) {
			mLoading = true;
			mFooterHint.setText(R.string.pd_footer_loading);
			mListener.onLoadMore();
		}
	}

	private int getRefreshHeight() {
		return mRefreshView.getLayoutParams().height;
	}

	private void setRefreshHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshView.getLayoutParams();
		lp.height = Math.max(0, height);
		mRefreshView.setLayoutParams(lp);
		if (!mRefreshing) {
			// During a refresh the running text is kept; otherwise, with a trigger of 120, a
			// height of 121 shows the release hint and 120 the pull hint.
			mRefreshHint.setText(lp.height > mTriggerHeight ? R.string.pd_refresh_release : R.string.pd_refresh_pull);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = 0;
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The strip takes the move when the list is at its top and not refreshing, and the
			// strip is open or the finger goes down, so pushing up shrinks an open strip before
			// the list scrolls. With deltaY 36 the strip grows by 20; a move smaller than 1.8
			// pixels adds nothing because the quotient is truncated.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getRefreshHeight() > 0 || deltaY > 0)) {
				setRefreshHeight(getRefreshHeight() + (int) (deltaY / PULL_RATIO));
				mPulling = true;
				// Returning before super keeps the list from scrolling while the strip moves.
				return true;
			}
			// At the last row, a push upward is summed but the event still reaches the list:
			// deltaY -90 adds 50.
			if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mPullUp -= deltaY / PULL_RATIO;
			}
			break;
		default:
			mLastY = -1;
			// A release past the trigger holds the strip at the trigger height with the running
			// text until stopRefresh.
			if (!mRefreshing && getRefreshHeight() > mTriggerHeight && mListener != null) {
				mRefreshing = true;
				setRefreshHeight(mTriggerHeight);
				mRefreshHint.setText(R.string.pd_refresh_running);
				mListener.onRefresh();
			} else if (!mRefreshing) {
				setRefreshHeight(0);
			}
			// startLoadMore still checks the enable flag, a running load and the listener.
			if (mPullUp > mTriggerHeight) {
				startLoadMore();
			}
			mPullUp = 0;
			// The list saw none of a pull's moves: it is told the touch is cancelled, not tapped.
			if (mPulling) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		// Every event the strip did not take, including a rewritten cancel, also reaches ListView.
		return super.onTouchEvent(ev);
	}

	/**
	 * The header's banner and tab views are handed out for the caller to fill and wire.
	 */
	public RelativeLayout getRelativeLayoutOne() {
		return mRelativeLayoutOne;
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public TextView getTextView() {
		return mTextView;
	}

	public RelativeLayout getNewRl() {
		return mNewRl;
	}

	public RelativeLayout getHotRl() {
		return mHotRl;
	}

	public RelativeLayout getCommentRl() {
		return mCommentRl;
	}

	public RelativeLayout getBaikeRl() {
		return mBaikeRl;
	}

	public TextView getTextViewNew() {
		return mTextViewNew;
	}

	public TextView getTextViewHot() {
		return mTextViewHot;
	}

	public TextView getTextViewComment() {
		return mTextViewComment;
	}

	public TextView getTextViewBaike() {
		return mTextViewBaike;
	}
}
