package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.WiseApplication;

/**
 * 登录后的主界面：承载首页。公司启用新版首页（登录时服务器返回 useNewLayout）时显示按面板布局的
 * NewHomePageFragment，否则显示 HomePageFragment。
 */
public class MainGroupActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_group_activity);

		if (savedInstanceState == null) {
			Fragment homePage = WiseApplication.isUseNewLayout() ? new NewHomePageFragment()
					: new HomePageFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_group_activity_content, homePage)
					.commit();
		}
	}
}
