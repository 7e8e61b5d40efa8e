// Plain stand-in for the Baidu map SDK's BitmapDescriptor (a marker's picture: a drawable resource
// or a view), for the project's callers.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

	public final int resourceId;
	public final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}
}
