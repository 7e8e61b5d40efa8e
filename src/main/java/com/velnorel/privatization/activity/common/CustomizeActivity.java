/*
 * Hosts a GenericListFragment and copies exactly three extras from the intent into its arguments.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.customizable.GenericListFragment;

/**
 * 可定制模块的列表页：承载GenericListFragment，传入实体名称及首页快捷筛选（homeFilterSql、homeFilterName）
 */
public class CustomizeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customize_activity);
		Bundle args = new Bundle();
		args.putString("entityName", getIntent().getStringExtra("entityName"));
		args.putString("homeFilterSql", getIntent().getStringExtra("homeFilterSql"));
		// Extras missing from the intent are stored as null arguments.
		args.putString("homeFilterName", getIntent().getStringExtra("homeFilterName"));
		GenericListFragment listFragment = new GenericListFragment();
		listFragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.customize_activity_fl, listFragment);
		// Allowing state loss stops the commit from throwing if the activity state was already
		// saved; the fragment is replaced on every onCreate.
		transaction.commitAllowingStateLoss();
	}
}
