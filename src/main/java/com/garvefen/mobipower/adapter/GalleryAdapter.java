/*
 * Supplies a Gallery with square image views of one fixed size, one per drawable id in the array
 * given at construction. A view handed back by the gallery is reused when it is an ImageView;
 * otherwise a new one is made and sized.
 */
package com.garvefen.mobipower.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The default portraits of PhotoSelectActivity's gallery: one ImageView per drawable id. getItem
 * gives the drawable id, getItemId the position.
 */
public class GalleryAdapter extends BaseAdapter {
	private static final int ITEM_SIZE_DP = 80;

	private Context mContext;
	private Integer[] mImageIds;

	public GalleryAdapter(Context context, Integer[] imageIds) {
		mContext = context;
		mImageIds = imageIds;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			// 80dp in pixels; at density 1.5 each cell is 120 by 120 px.
			int size = (int) (ITEM_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Set on reused and new views alike, so a recycled view shows this position's image.
		imageView.setImageResource(mImageIds[position]);
		return imageView;
	}
}
