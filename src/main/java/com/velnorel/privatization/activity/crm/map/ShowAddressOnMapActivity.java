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
		String name = getIntent().getStringExtra("accountName");
		text.setText((name == null ? "" : name + "\n") + getIntent().getStringExtra("address") + "\n"
				+ getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude"));
		setContentView(text);
	}
}
