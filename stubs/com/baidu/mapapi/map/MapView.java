/* Stand-in for the Baidu map SDK's MapView: a plain ViewGroup. Its children are the map surface (0), on
 * which the BaiduMap draws, and, as on a real map, a logo (1), zoom buttons (2) and a zoom-level label (3),
 * which a screen may remove. A tap on a marker goes to the map's OnMarkerClickListener. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

/**
 * Unlike the Baidu SDK's MapView, which pans and zooms under touch gestures, this stub uses
 * touches only for marker taps, so the map moves just through its zoom buttons or status updates.
 */
public class MapView extends ViewGroup {

	private BaiduMap mMap;
	private View mSurface;
	private TextView mLogo;
	private ZoomControls mZoomControls;
	private TextView mScale;
	private boolean mLoadPosted;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMap = new BaiduMap(this);
		mSurface = new View(context) {
			private Marker mPressed;

			@Override
			protected void onDraw(Canvas canvas) {
				mMap.draw(canvas);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mPressed = mMap.markerAt(event.getX(), event.getY());
					return mPressed != null || super.onTouchEvent(event);
				}
				if (mPressed != null) {
					if (event.getAction() == MotionEvent.ACTION_UP
							&& mMap.markerAt(event.getX(), event.getY()) == mPressed) {
						mMap.clickMarker(mPressed);
					}
					if (event.getAction() != MotionEvent.ACTION_MOVE) {
						mPressed = null;
					}
					return true;
				}
				return super.onTouchEvent(event);
			}
		};
		mLogo = new TextView(context);
		// The logo here is a plain text label, not the SDK's image logo.
		mLogo.setText("Map");
		mZoomControls = new ZoomControls(context);
		mZoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mMap.getMapStatus().zoom + 1));
			}
		});
		mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mMap.getMapStatus().zoom - 1));
			}
		});
		mScale = new TextView(context);
		addView(mSurface);
		addView(mLogo);
		addView(mZoomControls);
		addView(mScale);
		refresh();
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/**
	 * These are empty in this stub, whereas the Baidu SDK's onResume and onPause resume and pause
	 * the map's rendering.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.onDestroy();
	}

	/** Redraws after a change of overlays or status. */
	void refresh() {
		mSurface.invalidate();
		mScale.setText("zoom " + Math.round(mMap.getMapStatus().zoom));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mSurface) {
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child == mSurface) {
				child.layout(0, 0, width, height);
			} else if (child == mLogo) {
				child.layout(0, height - h, w, height);
			} else if (child == mZoomControls) {
				child.layout(width - w, height - h, width, height);
			} else {
				child.layout(0, 0, w, h);
			}
		}
		if (width > 0 && height > 0 && !mLoadPosted) {
			// the map counts as loaded once it has a size; its callback runs after this layout pass
			mLoadPosted = true;
			post(new Runnable() {
				@Override
				public void run() {
					mMap.onLoaded();
				}
			});
		}
	}
}
