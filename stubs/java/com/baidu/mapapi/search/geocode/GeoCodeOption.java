// Plain stand-in for the Baidu search SDK's GeoCodeOption (an address to look up), for the
// project's callers.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String address;

	public GeoCodeOption city(String city) {
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}
