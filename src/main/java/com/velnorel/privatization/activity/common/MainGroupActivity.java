/*
 * Main screen after login: it places the new or classic home fragment in the content container
 * depending on WiseApplication.isUseNewLayout(), forwards a static-shortcut launch to
 * ShortcutsActivity, and opens the user's own home page from the top avatar.
 */
package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.customizable.ShortcutsActivity;

/**
 * 登录后的主界面：承载首页。公司启用新版首页（登录时服务器返回 useNewLayout）时显示按面板布局的
 * NewHomePageFragment，否则显示 HomePageFragment。
 * 从静态快捷方式经登录进入时，登录后继续打开该快捷方式。
 */
public class MainGroupActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_group_activity);

		// Skipped on restore, since the fragment manager already restores the shown home fragment.
		if (savedInstanceState == null) {
			Fragment homePage = WiseApplication.isUseNewLayout() ? new NewHomePageFragment()
					: new HomePageFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_group_activity_content, homePage)
					.commit();
		}
		// Needs both the "fromStaticShortcut" flag and a data URI; the URI is passed on with
		// ACTION_VIEW, and a restore does not repeat it.
		if (savedInstanceState == null && getIntent().getBooleanExtra("fromStaticShortcut", false)
				&& getIntent().getData() != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData(), this, ShortcutsActivity.class));
		}
		// 顶部的头像打开自己的主页
		findViewById(R.id.main_group_activity_my_home_iv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_group_activity_my_home_iv) {
			// Opens MyHomePageActivity with the logged-in user's id.
			startActivity(new Intent(this, MyHomePageActivity.class).putExtra("userId", WiseApplication.getUserId()));
		}
	}
}
