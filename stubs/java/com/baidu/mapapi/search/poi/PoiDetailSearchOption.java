// Plain stand-in for the Baidu search SDK's PoiDetailSearchOption (which place's details), for the
// project's callers.
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchOption {

	String uid;

	public PoiDetailSearchOption poiUid(String uid) {
		this.uid = uid;
		return this;
	}
}
