// Plain stand-in for the Baidu search SDK's OnGetSuggestionResultListener, for the project's callers.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
	void onGetSuggestionResult(SuggestionResult result);
}
