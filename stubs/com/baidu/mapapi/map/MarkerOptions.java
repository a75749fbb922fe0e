/* Stand-in for the Baidu map SDK's MarkerOptions: an icon at a position; the anchor is the point of
 * the icon (fractions of its width and height) that sits on the position, bottom centre by default. */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorX = 0.5f;
	private float anchorY = 1.0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorX() {
		return anchorX;
	}

	public float getAnchorY() {
		return anchorY;
	}

	/** Left and top of the icon on screen and its size; null without a position. */
	float[] iconRect(BaiduMap map, Resources res) {
		if (position == null) {
			return null;
		}
		PointF p = map.toScreen(position);
		Bitmap bitmap = icon == null ? null : icon.load(res);
		float w = bitmap == null ? 16 : bitmap.getWidth();
		float h = bitmap == null ? 16 : bitmap.getHeight();
		return new float[] { p.x - anchorX * w, p.y - anchorY * h, w, h };
	}

	@Override
	void draw(Canvas canvas, BaiduMap map, Resources res) {
		float[] r = iconRect(map, res);
		if (r == null) {
			return;
		}
		Bitmap bitmap = icon == null ? null : icon.load(res);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, r[0], r[1], paint);
		} else {
			paint.setColor(0xFFE53935);
			canvas.drawCircle(r[0] + r[2] / 2, r[1] + r[3] / 2, r[2] / 2, paint);
		}
	}
}
