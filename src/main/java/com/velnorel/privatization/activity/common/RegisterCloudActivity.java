package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 注册界面（由登录界面打开）.
 */
public class RegisterCloudActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText("注册");
		setContentView(title);
	}
}
