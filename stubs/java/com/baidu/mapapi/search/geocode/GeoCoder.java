// Plain stand-in for the Baidu search SDK's GeoCoder, for the project's callers; the real SDK asks
// Baidu's servers, which are not here: an address given to setKnownPlace (by a test, as the
// location stand-in takes its fix) comes back, on the main thread, at its place, any other as not
// found.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.HashMap;
import java.util.Map;

public class GeoCoder {

	private static final Map<String, LatLng> knownPlaces = new HashMap<String, LatLng>();

	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public static void setKnownPlace(String address, LatLng place) {
		knownPlaces.put(address, place);
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(final GeoCodeOption option) {
		final OnGetGeoCoderResultListener l = listener;
		if (l != null) {
			final LatLng place = knownPlaces.get(option.address);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onGetGeoCodeResult(place == null ? new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null)
							: new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, place, option.address));
				}
			});
		}
		return true;
	}
}
