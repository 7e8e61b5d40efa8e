/*
 * Shows an account name, address and coordinates from the intent as plain text, one per line.
 */
package com.velnorel.privatization.activity.crm.map;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 在地图上显示一个地址（accountName、address、latitude、longitude）
 */
public class ShowAddressOnMapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// A null name or address is left out along with its newline, and with no latitude extra
		// the coordinate part is empty; a full result reads name, address, then something like
		// 31.2,121.4.
		String name = getIntent().getStringExtra("accountName");
		String address = getIntent().getStringExtra("address");
		// the callers put the coordinates as float extras, and only for a coordinate search
		text.setText((name == null ? "" : name + "\n") + (address == null ? "" : address + "\n")
				+ (getIntent().hasExtra("latitude") ? getIntent().getFloatExtra("latitude", 0) + ","
						+ getIntent().getFloatExtra("longitude", 0) : ""));
		setContentView(text);
	}
}
