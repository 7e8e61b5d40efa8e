// Plain stand-in for the Baidu map SDK's MapStatusUpdate (a move of the map), for the project's
// callers.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	final LatLng target;
	final Float zoom;
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	MapStatus applyTo(MapStatus current) {
		LatLng centre = bounds != null ? bounds.getCenter() : target;
		return new MapStatus(centre, zoom != null ? zoom : current.zoom);
	}
}
