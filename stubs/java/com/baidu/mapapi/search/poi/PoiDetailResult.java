// Plain stand-in for the Baidu search SDK's PoiDetailResult (one place's details), for the
// project's callers.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	private final String uid;
	private final String name;
	private final String address;
	private final String detailUrl;

	public PoiDetailResult(ERRORNO error, String uid, String name, String address, String detailUrl) {
		this.error = error;
		this.uid = uid;
		this.name = name;
		this.address = address;
		this.detailUrl = detailUrl;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getDetailUrl() {
		return detailUrl;
	}
}
