/*
 * Passes each location fix to one screen's static update method, chosen by comparing the tag given
 * at construction with a fixed set of names; any other tag drops the fix. fieldName and layoutId
 * are read at the moment of each fix, so they must be set before fixes arrive for screens that use
 * them, and changing them redirects later fixes. Longitude and latitude go to different targets in
 * different orders, so any change to a target's parameters has to keep its call in step.
 */
package com.velnorel.privatization.utils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.velnorel.privatization.activity.CustomizableEditListActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshEditActivity;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.adapter.DetailLayoutAdapter;

/**
 * Receives the location client's fixes for one screen (named by the tag given at creation) and
 * hands the address and coordinates to that screen's location field, the one named by
 * setFieldName (and setLayoutId for edit lists).
 */
public class LocationListener extends BDAbstractLocationListener {

	private final String tag;
	private String fieldName;
	private Integer layoutId;

	public LocationListener(String tag) {
		this.tag = tag;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setLayoutId(Integer layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		String address = location.getAddrStr();
		// Coordinates are passed as the text of the double values, for example 116.4 becomes
		// "116.4".
		String longitude = String.valueOf(location.getLongitude());
		String latitude = String.valueOf(location.getLatitude());
		if ("customizableLayoutActivity".equals(tag)) {
			CustomizableLayoutActivity.updateLocation(fieldName, address, longitude, latitude);
		} else if ("detailAdapter".equals(tag)) {
			DetailLayoutAdapter.updateLocationText(layoutId, fieldName, address, longitude, latitude);
		} else if ("customizableEditListActivity".equals(tag)) {
			CustomizableEditListActivity.applyLocationResult(layoutId, fieldName, address, latitude, longitude);
		} else if ("eventActivity".equals(tag)) {
			EventActivity.setPositionInfo(address, latitude, longitude);
		} else if ("eventEditActivity".equals(tag)) {
			EventEditActivity.setLocation(address, latitude, longitude);
		} else if ("newFreshActivity".equals(tag)) {
			NewFreshActivity.setLocation(address, longitude, latitude);
		} else if ("freshEditActivity".equals(tag)) {
			FreshEditActivity.setLocationInfo(address, longitude, latitude);
		}
	}
}
