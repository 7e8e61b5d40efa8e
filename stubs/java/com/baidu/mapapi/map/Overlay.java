// Plain stand-in for the Baidu map SDK's Overlay (something drawn on the map), for the project's
// callers.
package com.baidu.mapapi.map;

public abstract class Overlay {

	final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
