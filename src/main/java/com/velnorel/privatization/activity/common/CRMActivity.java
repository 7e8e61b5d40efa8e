/*
 * Hosts one list fragment chosen by the entityName extra and passes it every intent extra as its
 * arguments.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;

/**
 * 客户管理界面：intent 的 "flag"（client 客户、contacter 联系人、thisweekGuests 本周新增客户）
 * 打开客户/联系人列表，"entityName" 为 AccountPool 时打开公海。列表从 intent 读取 flag、
 * isReadContact，首页筛选（homeFilterSql、homeFilterName）作为参数传入。
 */
public class CRMActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_activity);

		// Only on a fresh start; after recreation the fragment manager restores the fragment
		// already added, so no second one is built.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment(getIntent().getStringExtra("entityName"));
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.crm_activity_content, fragment)
					.commit();
		}
	}

	/**
	 * 公海或客户/联系人列表
	 */
	private Fragment createFragment(String entityName) {
		// Any other entityName, including none, opens the customer and contact list.
		if ("AccountPool".equals(entityName)) {
			return new HighSeasFragment();
		}
		return new AccountContactNewListFragment();
	}
}
