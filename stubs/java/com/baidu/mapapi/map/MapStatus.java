// Plain stand-in for the Baidu map SDK's MapStatus (where the map looks: centre and zoom), for the
// project's callers.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	public final LatLng target;
	public final float zoom;

	public MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
