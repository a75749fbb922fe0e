/* Stand-in for the Baidu location SDK's LocationClient: a location device with no receiver of its own.
 * It keeps its listeners (the options change nothing here); the fixes come from the run or the test, which hands them to
 * deliverLocation (on the main thread): every started client passes them to its listeners at once.
 * requestLocation hands the last fix, if there is one, to this client's listeners again, later on the main thread. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final List<LocationClient> sStarted = new ArrayList<LocationClient>();
	private static BDLocation sLastLocation;

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		synchronized (sStarted) {
			if (!mStarted) {
				mStarted = true;
				sStarted.add(this);
			}
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void stop() {
		synchronized (sStarted) {
			mStarted = false;
			sStarted.remove(this);
		}
	}

	/** Asks for a fix: like the device, it answers later, on the main thread, with the last delivered fix, if any. */
	public void requestLocation() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BDLocation last;
				synchronized (sStarted) {
					last = sLastLocation;
				}
				if (mStarted && last != null) {
					notifyListeners(last);
				}
			}
		});
	}

	/** Hands a fix to the listeners of every started client and keeps it as the last fix. */
	public static void deliverLocation(BDLocation location) {
		List<LocationClient> clients;
		synchronized (sStarted) {
			sLastLocation = location;
			clients = new ArrayList<LocationClient>(sStarted);
		}
		for (LocationClient client : clients) {
			client.notifyListeners(location);
		}
	}

	/** Forgets the started clients and the last fix (a fresh device, e.g. between tests). */
	public static void reset() {
		synchronized (sStarted) {
			for (LocationClient client : sStarted) {
				client.mStarted = false;
			}
			sStarted.clear();
			sLastLocation = null;
		}
	}

	private void notifyListeners(BDLocation location) {
		List<BDLocationListener> listeners;
		synchronized (mListeners) {
			listeners = new ArrayList<BDLocationListener>(mListeners);
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
