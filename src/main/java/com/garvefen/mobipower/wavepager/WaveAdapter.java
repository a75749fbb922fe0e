package com.garvefen.mobipower.wavepager;

/**
 * Supplies the marks of a MobiWavePager. The pager shows a window of three marks that starts at
 * getCurrentIndex(); the middle one, getCurrentIndex() + 1, is the selected mark. onSelected()
 * is called when the user settles on another mark; invalidate() redraws the pager after a mark
 * changed.
 */
public abstract class WaveAdapter {

	private MobiWavePager mPager;
	private int mCurrentIndex = -1;

	public abstract int getCount();

	public abstract MobiWaveMark getItemMark(int position);

	public abstract void onSelected();

	/** The first mark of the shown window; the selected mark is this index + 1. */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void invalidate() {
		if (mPager != null) {
			mPager.postInvalidate();
		}
	}

	void attach(MobiWavePager pager, int currentIndex) {
		mPager = pager;
		mCurrentIndex = currentIndex;
	}

	void setCurrentIndex(int currentIndex) {
		mCurrentIndex = currentIndex;
	}
}
