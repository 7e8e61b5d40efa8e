// Plain stand-in for the Baidu search SDK's PoiSearch, for the project's callers; the real SDK asks
// Baidu's servers, which are not here, so every place comes back, on the main thread, as not found.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchPoiDetail(final PoiDetailSearchOption option) {
		final OnGetPoiSearchResultListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onGetPoiDetailResult(new PoiDetailResult(SearchResult.ERRORNO.RESULT_NOT_FOUND,
							option.uid, null, null, null));
				}
			});
		}
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
