package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 找回密码界面（由登录界面打开）.
 */
public class FindPwdActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText("找回密码");
		setContentView(title);
	}
}
