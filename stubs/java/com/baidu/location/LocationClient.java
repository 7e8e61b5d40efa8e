// Plain stand-in for the Baidu location SDK's LocationClient, for the project's callers; the real
// SDK is an Android-only binary that locates through GPS and Baidu's servers. Here a started client
// hands its listeners, on the main thread, the location last given to setLastKnownLocation (by a
// test); while there is none, no fix arrives, as with no signal.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation lastKnownLocation;

	private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public static void setLastKnownLocation(BDLocation location) {
		lastKnownLocation = location;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDAbstractLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	public int requestLocation() {
		final BDLocation location = lastKnownLocation;
		if (started && location != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
							listener.onReceiveLocation(location);
						}
					}
				}
			});
		}
		return 0;
	}
}
