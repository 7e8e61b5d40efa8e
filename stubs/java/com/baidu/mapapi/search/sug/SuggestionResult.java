// Plain stand-in for the Baidu search SDK's SuggestionResult, for the project's callers.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

public class SuggestionResult extends SearchResult {
}
