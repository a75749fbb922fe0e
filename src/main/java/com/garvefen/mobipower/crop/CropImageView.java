package com.garvefen.mobipower.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garvefen.mobipower.R;

/**
 * Shows the image to crop (fit to the view) under a highlighted crop area. Dragging inside the
 * area moves it, dragging a corner resizes it (keeping the aspect ratio when one is given); the
 * area never leaves the image. XML attributes: highlightColor, showThirds, showHandles.
 */
public class CropImageView extends ImageView {
	private static final int MODE_NONE = 0;
	private static final int MODE_MOVE = 1;
	private static final int MODE_GROW = 2;
	/** Smallest side of the crop area, in image pixels. */
	private static final float MIN_SIDE = 32;

	private int mHighlightColor;
	private boolean mShowThirds;
	private boolean mShowHandles;
	private Paint mOutsidePaint = new Paint();
	private Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mHandleRadius;

	private Bitmap mBitmap;
	/** The crop area in image coordinates. */
	private RectF mCrop = new RectF();
	/** Width / height of the crop area, 0 when free. */
	private float mAspect;
	private int mMode = MODE_NONE;
	/** The dragged corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
	private int mCorner;
	private float mLastX, mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
		mHighlightColor = a.getColor(R.styleable.CropImageView_highlightColor, 0xFF33B5E5);
		mShowThirds = a.getBoolean(R.styleable.CropImageView_showThirds, false);
		mShowHandles = a.getBoolean(R.styleable.CropImageView_showHandles, true);
		a.recycle();

		float density = getResources().getDisplayMetrics().density;
		mHandleRadius = 8 * density;
		mOutsidePaint.setColor(0x99000000);
		mHighlightPaint.setColor(mHighlightColor);
		mHighlightPaint.setStrokeWidth(2 * density);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Shows bitmap with a centred crop area of aspectX:aspectY (free when either is 0), four fifths
	 * of the image at most.
	 */
	public void setImageBitmap(Bitmap bitmap, int aspectX, int aspectY) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		float w = bitmap.getWidth() * 0.8f;
		float h = bitmap.getHeight() * 0.8f;
		if (aspectX > 0 && aspectY > 0) {
			mAspect = (float) aspectX / aspectY;
			if (w / mAspect > h) {
				w = h * mAspect;
			} else {
				h = w / mAspect;
			}
		} else {
			mAspect = 0;
		}
		float left = (bitmap.getWidth() - w) / 2;
		float top = (bitmap.getHeight() - h) / 2;
		mCrop.set(left, top, left + w, top + h);
		invalidate();
	}

	/** The crop area in the bitmap's pixels. */
	public Rect getCropRect() {
		Rect r = new Rect();
		mCrop.round(r);
		r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		return r;
	}

	/** The crop area in view coordinates. */
	private RectF getCropOnView() {
		RectF r = new RectF();
		getImageMatrix().mapRect(r, mCrop);
		r.offset(getPaddingLeft(), getPaddingTop());
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		RectF r = getCropOnView();
		// Dim everything outside the crop area.
		canvas.drawRect(0, 0, getWidth(), r.top, mOutsidePaint);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), mOutsidePaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mOutsidePaint);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, mOutsidePaint);

		mHighlightPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(r, mHighlightPaint);
		if (mShowThirds) {
			float dx = r.width() / 3;
			float dy = r.height() / 3;
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(r.left + dx * i, r.top, r.left + dx * i, r.bottom, mHighlightPaint);
				canvas.drawLine(r.left, r.top + dy * i, r.right, r.top + dy * i, mHighlightPaint);
			}
		}
		if (mShowHandles) {
			mHighlightPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(r.left, r.top, mHandleRadius, mHighlightPaint);
			canvas.drawCircle(r.right, r.top, mHandleRadius, mHighlightPaint);
			canvas.drawCircle(r.right, r.bottom, mHandleRadius, mHighlightPaint);
			canvas.drawCircle(r.left, r.bottom, mHandleRadius, mHighlightPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		// The touch point in image coordinates.
		float[] p = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		inverse.mapPoints(p);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCorner = hitCorner(event.getX(), event.getY());
			if (mCorner >= 0) {
				mMode = MODE_GROW;
			} else if (mCrop.contains(p[0], p[1])) {
				mMode = MODE_MOVE;
			} else {
				mMode = MODE_NONE;
			}
			mLastX = p[0];
			mLastY = p[1];
			return mMode != MODE_NONE;
		case MotionEvent.ACTION_MOVE:
			if (mMode == MODE_MOVE) {
				move(p[0] - mLastX, p[1] - mLastY);
			} else if (mMode == MODE_GROW) {
				grow(p[0], p[1]);
			}
			mLastX = p[0];
			mLastY = p[1];
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = MODE_NONE;
			return true;
		default:
			return true;
		}
	}

	/** The corner of the crop area near the view point (x, y), or -1. */
	private int hitCorner(float x, float y) {
		RectF r = getCropOnView();
		float[][] corners = { { r.left, r.top }, { r.right, r.top }, { r.right, r.bottom },
				{ r.left, r.bottom } };
		float slop = mHandleRadius * 2;
		for (int i = 0; i < corners.length; i++) {
			if (Math.abs(x - corners[i][0]) <= slop && Math.abs(y - corners[i][1]) <= slop) {
				return i;
			}
		}
		return -1;
	}

	private void move(float dx, float dy) {
		dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
		dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
		mCrop.offset(dx, dy);
	}

	/** Moves the dragged corner to (x, y); the opposite corner stays. */
	private void grow(float x, float y) {
		boolean towardsLeft = mCorner == 0 || mCorner == 3;
		boolean towardsTop = mCorner == 0 || mCorner == 1;
		float fixedX = towardsLeft ? mCrop.right : mCrop.left;
		float fixedY = towardsTop ? mCrop.bottom : mCrop.top;
		float maxW = towardsLeft ? fixedX : mBitmap.getWidth() - fixedX;
		float maxH = towardsTop ? fixedY : mBitmap.getHeight() - fixedY;
		float w = Math.min(Math.max(towardsLeft ? fixedX - x : x - fixedX, MIN_SIDE), maxW);
		float h = Math.min(Math.max(towardsTop ? fixedY - y : y - fixedY, MIN_SIDE), maxH);
		if (mAspect > 0) {
			w = Math.min(Math.min(Math.max(w, h * mAspect), maxW), maxH * mAspect);
			h = w / mAspect;
		}
		float left = towardsLeft ? fixedX - w : fixedX;
		float top = towardsTop ? fixedY - h : fixedY;
		mCrop.set(left, top, left + w, top + h);
	}
}
