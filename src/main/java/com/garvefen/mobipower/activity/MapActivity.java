/*
 * Shows one entry of a passed-in list of LocationPedoBean records on a Baidu map: a stay entry as
 * a single marker, a movement entry as a route between the first and last stored location fixes in
 * its time window. onCreate builds the map in initView, which ends by calling route(). route reads
 * the intent extras, queries LocationDatabaseManager and hands the result to mark or routeTo; both
 * clear the map and re-add the dark ground overlay kept in mGround. The share button snapshots the
 * map to a PNG and opens ShareDialogActivity with its path, and a fast rightward swipe finishes
 * the activity.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.MyLog;
import com.garvefen.mobipower.util.Utils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapActivity extends BaseActivity implements View.OnClickListener {

	final String TAG = getClass().getName();

	private TextView locationInfo;
	private TextView pathinfo;

	private BaiduMap mMap;
	private OverlayOptions mGround;
	/**
	 * Set to this in onCreate and used as the Context for the database managers and the share
	 * Intent, so it is null until onCreate runs.
	 */
	public MapActivity mactivity;

	MapView mMapContainer;

	/**
	 * Swipe-back state, filled by onTouchEvent between ACTION_DOWN and ACTION_UP and reset to zero
	 * on every ACTION_UP.
	 */
	private VelocityTracker tracker;
	private float xVeloccity;
	private float xMove;
	private float distanceX;
	private float xDown;

	/**
	 * width is filled from MobiApplication.screenWidth in initView and sizes the route padding
	 * area in routeTo.
	 */
	int width;
	int height;
	/**
	 * Guards moveTo, mark and routeTo; starts true.
	 */
	boolean mMapActivated = true;

	/**
	 * The "state" extra: 0 marks a stay entry, any other value a movement entry.
	 */
	int state;

	/**
	 * Replaced by a new instance on each routeTo call and installed as the map's marker-click
	 * listener.
	 */
	private LiOverlayManager overlayManager;

	public MapActivity getMapActivity() {
		return mactivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initView, which passes mactivity to
		// StayPointDatabaseManager.getInstance.
		mactivity = this;
		setContentView(R.layout.activity_map);
		MobiApplication.setMIUI6(this);
		initView();

	}

	@Override
	public void onResume() {
		super.onResume();
		mMapContainer.onResume();

		// takeScreenShot hides these two bars before saving, so they are shown again when the
		// activity comes back.
		findViewById(R.id.relative_top).setVisibility(View.VISIBLE);
		findViewById(R.id.relative_bottom).setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapContainer.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapContainer.onDestroy();
	}

	private void initView() {

		// Assigned before route() runs at the end of initView, because route reads the address
		// text from this manager.
		stayDatabaseManager = StayPointDatabaseManager.getInstance(mactivity);
		width = MobiApplication.screenWidth;

		locationInfo = (TextView) findViewById(R.id.locationInfo);
		pathinfo = (TextView) findViewById(R.id.pathinfo);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);

		mMapContainer = (MapView) findViewById(R.id.mapContainer);
		mMap = mMapContainer.getMap();

		// 设置地图显示效果
		UiSettings mapOptions = mMap.getUiSettings();
		// 禁用指南针
		mapOptions.setCompassEnabled(false);
		// 禁用俯视
		mapOptions.setOverlookingGesturesEnabled(false);
		// 禁用旋转
		mapOptions.setRotateGesturesEnabled(false);
		// 禁用拖拽
		mapOptions.setScrollGesturesEnabled(false);
		// 启用缩放
		mapOptions.setZoomGesturesEnabled(true);
		mMap.getUiSettings().setCompassEnabled(false);
		// 隐藏地图标记
		mMapContainer.removeViewAt(1);
		// Each removal shifts the later children down, so three calls at index 1 remove the
		// children originally at positions 1, 2 and 3.
		mMapContainer.removeViewAt(1);
		mMapContainer.removeViewAt(1);

		// 添加光晕效果
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(new LatLng(-90, 0)).include(new LatLng(90, 360))
				.build();
		// The bounds run from latitude -90 to 90 and longitude 0 to 360, so the dark image covers
		// the whole map at zero transparency.
		BitmapDescriptor bdGround = BitmapDescriptorFactory
				.fromResource(R.drawable.mapview_overlay_dark);
		// Kept in a field because mark and routeTo call mMap.clear(), which drops it, and must add
		// it again.
		mGround = new GroundOverlayOptions().positionFromBounds(bounds)
				.image(bdGround).transparency((float) (0));
		mMap.addOverlay(mGround);

		// Runs once per activity creation; the view shows a single list entry for its whole life.
		route();

	}

	PresentDatabaseManager presentManager;
	StayPointDatabaseManager stayDatabaseManager;

	/**
	 * Picks list.get(index) from the "list" extra and draws it: for a stay, the last stored fix in
	 * its window as a stop marker; for a movement, the fixes in its window as a route, or one
	 * start marker when they collapse to a single point.
	 */
	public void route() {
		if (getIntent() != null) {

			Bundle bundle = getIntent().getExtras();
			ArrayList<LocationPedoBean> list = (ArrayList<LocationPedoBean>) bundle.getSerializable("list");
			state = bundle.getInt("state");
			int index = bundle.getInt("index");
			MyLog.e("index", index + ":" + state + ":" + list.size() + "");

			LocationDatabaseManager LocationManager = LocationDatabaseManager
					.getInstance(mactivity);

			if (state == 0) {

				long preTime;
				// The entry after index supplies the lower time bound of the window; the last
				// entry has none, so the value Utils.getTodayTime returns for its own time is used
				// instead.
				if (index < list.size() - 1) {

					preTime = list.get(index + 1).getTime();
				} else {

					preTime = Utils.getTodayTime(list.get(index).getTime());
				}

				// Before the row's time: the fix stored at that time is the first one away.
				List<LocationBean> routeList = LocationManager.getList(preTime,
						list.get(index).getTime() - 1);

				LatLng thisLatLng;
				// An empty routeList makes get(size - 1) call get(-1) and a null one throws on
				// size(); either exception falls through to the entry's own coordinates below.
				try {
					thisLatLng = new LatLng(routeList.get(
							routeList.size() - 1).getLatitude(), routeList.get(
							routeList.size() - 1).getLongitude());
				} catch (Exception e) {
					e.printStackTrace();
					thisLatLng = null;
				}

				if (thisLatLng == null) {
					thisLatLng = new LatLng(list.get(index).getLatitude(), list
							.get(index).getLongitude());
				}

				// Stays use marker type 1, the stop icon.
				pathinfo.setText("停留");
				// 地图上加标记
				mark(thisLatLng, 1);

			} else {

				long preTime;
				if (index < list.size() - 1) {
					preTime = list.get(index + 1).getTime();
				} else {
					preTime = Utils.getTodayTime(list.get(index).getTime());
				}

				// When isExist(preTime) is false nothing is drawn, and pathinfo keeps whatever
				// text the layout gave it.
				if (LocationManager.isExist(preTime)) {
					List<LocationBean> routeList = LocationManager.getList(
							preTime, list.get(index).getTime());

					if (routeList != null && routeList.size() > 0) {

						LatLng prevLatLng = new LatLng(routeList.get(0)
								.getLatitude(), routeList.get(0).getLongitude());

						LatLng thisLatLng = new LatLng(routeList.get(
								routeList.size() - 1).getLatitude(), routeList
								.get(routeList.size() - 1).getLongitude());

						// Identical first and last fixes cannot form a route, so one start-icon
						// marker is shown instead.
						if (prevLatLng.latitude == thisLatLng.latitude
								&& prevLatLng.longitude == thisLatLng.longitude) {
							mark(thisLatLng, 2);
						} else {
							// 绘制路线
							routeTo(prevLatLng, thisLatLng, routeList);
						}

					} else {
						// 地图上加标记

						LatLng thisLatLng = new LatLng(list.get(index)
								.getLatitude(), list.get(index).getLongitude());

						mark(thisLatLng, 2);
					}

				}
			}

			// 获取信息
			locationInfo.setText(stayDatabaseManager.getAddress(String
					.valueOf(list.get(index).getTime())));
		}

	}

	/**
	 * Animates to point at the map's maximum zoom level.
	 */
	public void moveTo(LatLng point) {
		if (mMapActivated) {
			mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point,
					mMap.getMaxZoomLevel()));
		}
	}

	/**
	 * Clears every overlay and prepares one marker at point, with type 1 giving the stop icon and
	 * any other value the start icon.
	 */
	public void mark(LatLng point, int type) {
		if (mMapActivated) {
			// 清除图层
			mMap.clear();
			BitmapDescriptor bitmap;
			switch (type) {
			case 1:
				bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.staypoint_stop);
				break;

			default:
				bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.staypoint_start);
				break;
			}
			// 构建MarkerOption，用于在地图上添加Marker
			final OverlayOptions option = new MarkerOptions().position(point).icon(
					bitmap);

			// 移动地图
			MapStatus ms = new MapStatus.Builder().target(point).build();
			final MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			// Applied after u inside the callback, so the map ends at zoom level 17 centred on
			// point before the 500 ms animation.
			final MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17f);

			// The recentring, the ground overlay and the marker are all added inside this load
			// callback rather than directly here.
			mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {

					mMap.setMapStatus(u);
					mMap.setMapStatus(msu);
					mMap.animateMapStatus(u, 500);

					mMap.addOverlay(mGround);

					// 在地图上添加Marker
					mMap.addOverlay(option);
				}
			});

		}
	}

	// 绘制路线
	public void routeTo(LatLng pA, LatLng pB, List<LocationBean> route) {

		// Draws the fixes in route as a three-layer line with start and end markers at pA and pB,
		// and fits the camera around the filtered points; route must yield at least one point,
		// since filtered.get(0) is read unconditionally.
		if (mMapActivated) {

			mMap.clear();

			pathinfo.setText("步行");

			mMap.addOverlay(mGround);

			List<LatLng> pts = new ArrayList<LatLng>();
			if (route != null && route.size() > 0) {
				for (LocationBean bean : route) {
					pts.add(new LatLng(bean.getLatitude(), bean.getLongitude()));
				}
			}

			// Drops points where the path turns back more sharply than 30 degrees; see
			// filterSpike.
			List<LatLng> filtered = filterSpike(pts, 30);

			// 计算中心和缩放比例
			double e = filtered.get(0).longitude;
			// After the loop e holds the smallest longitude, w the largest, s the smallest
			// latitude and n the largest.
			double w = filtered.get(0).longitude;
			double s = filtered.get(0).latitude;
			double n = filtered.get(0).latitude;

			for (LatLng ll : filtered) {
				if (ll.longitude < e) {
					e = ll.longitude;
				}
				if (ll.longitude > w) {
					w = ll.longitude;
				}
				if (ll.latitude < s) {
					s = ll.latitude;
				}
				if (ll.latitude > n) {
					n = ll.latitude;
				}
			}

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// (n, e) and (s, w) are opposite corners, so the two includes span the full box around
			// the filtered points.
			builder.include(new LatLng(n, e));
			builder.include(new LatLng(s, w));
			// The padding area is square, width - 50 by width - 50 pixels, both taken from the
			// screen width.
			mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(
					builder.build(), width - 50, width - 50));

			// Three lines on the same points stacked by zIndex 0, 1 and 2: a wide translucent blue
			// stroke, a white middle and a thin opaque blue core, giving an outlined path.
			OverlayOptions optionRoute = new PolylineOptions().points(filtered)
					.color(0x8043A7E7).width(10);
			mMap.addOverlay(optionRoute);

			optionRoute = new PolylineOptions().points(filtered)
					.color(0xFFFFFFFF).width(6).zIndex(1);
			mMap.addOverlay(optionRoute);

			optionRoute = new PolylineOptions().points(filtered)
					.color(0xFF43A7E7).width(2).zIndex(2);
			mMap.addOverlay(optionRoute);

			BitmapDescriptor bitmapStart = BitmapDescriptorFactory
					.fromResource(R.drawable.staypoint_start);
			BitmapDescriptor bitmapEnd = BitmapDescriptorFactory
					.fromResource(R.drawable.staypoint_end);

			// The markers use the unfiltered first and last fixes passed in, centred on the point
			// and at zIndex 3, above all three lines.
			OverlayOptions optionA = new MarkerOptions().position(pA)
					.icon(bitmapStart).anchor(0.5f, 0.5f).zIndex(3);
			OverlayOptions optionB = new MarkerOptions().position(pB)
					.icon(bitmapEnd).anchor(0.5f, 0.5f).zIndex(3);

			mMap.addOverlay(optionA);
			mMap.addOverlay(optionB);

			List<OverlayOptions> optionsList = new ArrayList<OverlayOptions>();
			optionsList.add(optionA);
			optionsList.add(optionB);

			// Both marker options go to a new LiOverlayManager, which also becomes the
			// marker-click listener; zoomToSpan is called on it once the map reports loaded.
			overlayManager = new LiOverlayManager(mMap);
			overlayManager.setData(optionsList);
			mMap.setOnMarkerClickListener(overlayManager);

			overlayManager.addToMap();

			mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {

					overlayManager.zoomToSpan();
				}
			});

		}
	}

	/**
	 * 截屏
	 */
	public void takeScreenCapture(BaiduMap.SnapshotReadyCallback snapCallback) {
		// The bitmap arrives later through snapCallback, not as a return value.
		mMap.snapshot(snapCallback);
	}

	/**
	 * 隐藏地图
	 */
	public void hideMapView() {
		mMapContainer.setVisibility(View.GONE);
	}

	/**
	 * 显示地图
	 */
	public void showMapView() {
		mMapContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.share) {
			takeScreenShot();
		}

	}

	/**
	 * 路线描绘 去刺function
	 * */
	public List<LatLng> filterSpike(List<LatLng> list, double threshold) {
		// Removes spikes from a point list by measuring, at each interior point, the angle formed
		// with its neighbours; the first and last points are always kept.
		List<LatLng> filteredList = new ArrayList<LatLng>();
		// Fewer than two points come back as the same list object, not a copy; two points skip the
		// loop and come back as a new list holding both.
		if (list.size() < 2)
			return list;
		LatLng last = list.get(0);
		LatLng middle = list.get(1);
		filteredList.add(list.get(0));
		float[] line2Distance = new float[4];
		float[] distance = new float[3];
		for (int i = 1; i < list.size() - 1; i++) {
			LatLng next = list.get(i + 1);

			Location.distanceBetween(last.latitude, last.longitude,
					middle.latitude, middle.longitude, line2Distance);
			distance[0] = line2Distance[0];
			Location.distanceBetween(middle.latitude, middle.longitude,
					next.latitude, next.longitude, line2Distance);
			distance[1] = line2Distance[0];
			Location.distanceBetween(last.latitude, last.longitude,
					next.latitude, next.longitude, line2Distance);
			distance[2] = line2Distance[0];

			// Law of cosines on the three great-circle distances gives the angle at middle in
			// degrees; for a straight run with d0 = 10, d1 = 10 and d2 = 20 it is acos(-1) = 180,
			// and if next returns onto last (d2 = 0) it is acos(1) = 0.
			float analogAngle = (float) (Math
					.acos((distance[0] * distance[0] + distance[1]
							* distance[1] - distance[2] * distance[2])
							/ (2 * distance[0] * distance[1])) / Math.PI * 180);
			// A zero-length leg makes the ratio NaN or infinite, acos returns NaN, the comparison
			// is false and middle is dropped.
			if (analogAngle > threshold) { // new valid point found!
				filteredList.add(middle);
			}
			// last advances to middle whether or not middle was kept, so each angle uses the raw
			// neighbours.
			last = middle;
			middle = next;
		}
		filteredList.add(list.get(list.size() - 1));
		return filteredList;
	}

	/** 截屏 */
	public void takeScreenShot() {
		mEmptyBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		takeScreenCapture(new BaiduMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {

				// The bars are hidden when the snapshot arrives; onResume shows them again.
				findViewById(R.id.relative_top).setVisibility(View.INVISIBLE);
				findViewById(R.id.relative_bottom).setVisibility(
						View.INVISIBLE);
				
				// 分享
				// 图片文件存储
				SimpleDateFormat simple = new SimpleDateFormat(
						"yyyyMMddhhmmss");

				String time = simple.format(new Date());

				String path = Environment.getExternalStorageDirectory()
						.toString()
						+ File.separator
						+ "MobiPower"
						+ File.separator
						+ "pic"
						+ File.separator;

				File sddir = new File(path);
				File file = new File(path + time + ".png");
				String filePath = file.getAbsolutePath();
				// Creates the MobiPower/pic folder tree on first use.
				if (!sddir.exists())
					sddir.mkdirs();
				FileOutputStream bWriter;
				try {
					bWriter = new FileOutputStream(file);

					if (snapshot.compress(Bitmap.CompressFormat.PNG, 100, bWriter)) {
						bWriter.flush();
						bWriter.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The share screen is opened with the path whether or not the file was written;
				// write errors are only printed.
				Intent intent = new Intent(mactivity, ShareDialogActivity.class);
				intent.putExtra("filePath", filePath);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tracker is obtained on the first event of a gesture and recycled on ACTION_UP, so each
		// gesture measures velocity afresh.
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		// Units of 1000 give velocity in pixels per second.
		tracker.computeCurrentVelocity(1000);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;

		case MotionEvent.ACTION_MOVE:
			xVeloccity = Math.abs(tracker.getXVelocity());
			xMove = event.getRawX();
			break;

		case MotionEvent.ACTION_UP:

			// Without any ACTION_MOVE, xMove is still 0, so distanceX is not positive and the
			// activity stays open.
			distanceX = xMove - xDown;

			if (distanceX > Constants.SLIDING_BACK_DISTANCE_THRESHOLD
					&& xVeloccity > Constants.SLIDING_BACK_VELOCITY_THRESHOLD) {
				finish();
			}

			xDown = 0;
			xMove = 0;
			xVeloccity = 0;
			distanceX = 0;

			tracker.recycle();
			tracker = null;
			break;
		}
		return super.onTouchEvent(event);
	}

	/** 截屏 */
	private Bitmap mContentBmp;
	private Bitmap mAppBmp;
	private Bitmap mEmptyBmp;
	private final int FINISH_SCREEN_CAPTURE = 1;

	/**
	 * On FINISH_SCREEN_CAPTURE it shows the map view again and recycles mAppBmp; other messages
	 * are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FINISH_SCREEN_CAPTURE: {

				showMapView();

				mAppBmp.recycle();
			}
				break;

			default:
				break;
			}
		}
	};

}
