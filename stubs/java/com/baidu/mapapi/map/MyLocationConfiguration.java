// Plain stand-in for the Baidu map SDK's MyLocationConfiguration (how the own-position dot is
// shown), for the project's callers.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor marker) {
	}
}
