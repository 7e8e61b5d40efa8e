/*
 * Hosts one work list chosen by the "fragment" extra and passes all intent extras to it as
 * arguments; unknown or missing names show nothing. Results of screens started from this activity
 * are forwarded to the fragment in the content container.
 */
package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshFragment;

/**
 * 工作界面：按 intent 的 "fragment" 参数承载跟进（EventListInformation）、动态（FeedList）、
 * 任务（Task）、审批（Approval）、工作报告（Fresh）的列表。intent 的其余参数（homeFilterSql、
 * homeFilterName、createdType ...）原样交给该 Fragment。
 */
public class MainWorkActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_work_activity);

		// Not redone on restore, where the fragment manager brings back the fragment.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment(getIntent().getStringExtra("fragment"));
			if (fragment != null) {
				fragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_work_activity_content, fragment)
						.commit();
			}
		}
	}

	// 列表行在本 Activity 上打开的页面（详情 1103、完成 1020）的结果交给所显示的 Fragment
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_work_activity_content);
		// The support library puts a fragment's own request index in the upper 16 bits and routes
		// those results itself in super. Only codes with zero upper bits, started by the activity,
		// are forwarded here, so no result is delivered twice.
		if ((requestCode >> 16) == 0 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 根据参数选择要显示的 Fragment
	 */
	private Fragment createFragment(String name) {
		// An unmatched or null name returns null, and onCreate then adds no fragment.
		Fragment fragment = null;
		if ("EventListInformation".equals(name)) {
			fragment = new EventListInformationFragment();
		} else if ("FeedList".equals(name)) {
			fragment = new FeedListFragment();
		} else if ("Task".equals(name)) {
			fragment = new TaskListFragment();
		} else if ("Approval".equals(name)) {
			fragment = new ApprovalFragment();
		} else if ("Fresh".equals(name)) {
			fragment = new FreshFragment();
		}
		return fragment;
	}
}
