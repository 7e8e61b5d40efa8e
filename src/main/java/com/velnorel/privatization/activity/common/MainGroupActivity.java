package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.velnorel.privatization.activity.BaseFragmentActivity;

/**
 * 登录后的主界面.
 */
public class MainGroupActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
