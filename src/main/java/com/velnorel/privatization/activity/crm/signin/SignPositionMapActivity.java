/*
 * Shows a check-in or check-out point as three lines of text taken from the intent.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 签到、签退的位置（pointType、pointName、lngLat）
 */
public class SignPositionMapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// pointType is looked up as a string key, so its localized label is shown, while pointName
		// and lngLat appear as passed.
		text.setText(LocaleStrings.get(getIntent().getStringExtra("pointType")) + "\n"
				+ getIntent().getStringExtra("pointName") + "\n" + getIntent().getStringExtra("lngLat"));
		setContentView(text);
	}
}
