/* Stand-in for the Baidu map SDK's GroundOverlayOptions: an image stretched over a latitude/longitude
 * box; transparency 0 draws it as it is, 1 hides it. */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Unlike the Baidu SDK, whose own engine renders ground overlays, this stub paints the image
 * itself on the view's Canvas, stretched between the screen points of the box's north-west and
 * south-east corners.
 */
public final class GroundOverlayOptions extends OverlayOptions {

	private LatLngBounds bounds;
	private BitmapDescriptor image;
	private float transparency;

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		this.bounds = bounds;
		return this;
	}

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public float getTransparency() {
		return transparency;
	}

	@Override
	void draw(Canvas canvas, BaiduMap map, Resources res) {
		Bitmap bitmap = image == null ? null : image.load(res);
		if (bounds == null || bitmap == null) {
			return;
		}
		PointF nw = map.toScreen(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));
		PointF se = map.toScreen(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude));
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(Math.round((1 - transparency) * 255));
		canvas.drawBitmap(bitmap, null, new RectF(nw.x, nw.y, se.x, se.y), paint);
	}
}
