/* Stand-in for the Baidu map SDK's BaiduMap: the map of a MapView, with no tiles and no engine. It keeps
 * the overlays (markers, polylines, ground images) and the map status (centre, zoom) it is given, which
 * getMapStatus() hands back, and draws the overlays plainly over a flat background in a Mercator
 * projection (256 px world at zoom 0). Status changes apply at once, also "animated" ones. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 21f;
	private static final double WORLD_SIZE = 256;
	private static final double MAX_LATITUDE = 85.0511;
	private static final int BACKGROUND = 0xFFEDEAE2;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private MapStatus mStatus = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private OnMapLoadedCallback mLoadedCallback;
	private OnMarkerClickListener mMarkerClickListener;
	private boolean mLoaded;

	BaiduMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void addOverlay(OverlayOptions options) {
		mOverlays.add(options);
		if (options instanceof MarkerOptions) {
			mMarkers.add(new Marker((MarkerOptions) options));
		}
		mView.refresh();
	}

	/** Removes every overlay and marker. */
	public void clear() {
		mOverlays.clear();
		mMarkers.clear();
		mView.refresh();
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mStatus = update.applyTo(mStatus, mView.getWidth(), mView.getHeight());
		mView.refresh();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		setMapStatus(update);
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Hands a bitmap of the map view, as it shows now, to the callback. */
	public void snapshot(SnapshotReadyCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mView.getWidth()),
				Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}

	/** Called once, when the view has been laid out (at once if it already was). */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		if (mLoaded) {
			if (callback != null) {
				callback.onMapLoaded();
			}
		} else {
			mLoadedCallback = callback;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	void onLoaded() {
		if (mLoaded) {
			return;
		}
		mLoaded = true;
		OnMapLoadedCallback callback = mLoadedCallback;
		mLoadedCallback = null;
		if (callback != null) {
			callback.onMapLoaded();
		}
	}

	void onDestroy() {
		mLoadedCallback = null;
		mMarkerClickListener = null;
	}

	/** The topmost marker whose icon covers the view point (x, y), or null. */
	Marker markerAt(float x, float y) {
		if (mMarkerClickListener == null) {
			return null;
		}
		List<Marker> markers = new ArrayList<Marker>(mMarkers);
		Collections.reverse(markers);
		for (Marker marker : markers) {
			float[] r = marker.options.iconRect(this, mView.getResources());
			if (r != null && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]) {
				return marker;
			}
		}
		return null;
	}

	boolean clickMarker(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}

	void draw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		List<OverlayOptions> overlays = new ArrayList<OverlayOptions>(mOverlays);
		Collections.sort(overlays, new Comparator<OverlayOptions>() {
			@Override
			public int compare(OverlayOptions a, OverlayOptions b) {
				return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
			}
		});
		for (OverlayOptions overlay : overlays) {
			overlay.draw(canvas, this, mView.getResources());
		}
	}

	/** The view point of a position under the present status. */
	PointF toScreen(LatLng point) {
		double scale = Math.pow(2, mStatus.zoom);
		double x = (worldX(point.longitude) - worldX(mStatus.target.longitude)) * scale;
		double y = (worldY(point.latitude) - worldY(mStatus.target.latitude)) * scale;
		return new PointF((float) (x + mView.getWidth() / 2.0), (float) (y + mView.getHeight() / 2.0));
	}

	/** The largest zoom at which the bounds fit in width x height pixels. */
	static float fitZoom(LatLngBounds bounds, int width, int height) {
		double dx = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
		double dy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
		double scale = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
		if (scale == Double.MAX_VALUE) {
			return MAX_ZOOM;
		}
		return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360 * WORLD_SIZE;
	}

	private static double worldY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
	}
}
