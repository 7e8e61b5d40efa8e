// Plain stand-in for the Baidu map SDK's InfoWindow (a bubble over a point), for the project's
// callers.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	public interface OnInfoWindowClickListener {
	}

	final BitmapDescriptor picture;
	final LatLng position;

	public InfoWindow(BitmapDescriptor picture, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		this.picture = picture;
		this.position = position;
	}
}
