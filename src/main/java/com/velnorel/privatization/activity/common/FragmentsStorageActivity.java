/*
 * Hosts one feature page picked by the "flag" extra: "2" gives sign-in, "3" gives the address
 * book, and any other flag leaves the container empty.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.addressbook.AddressBookFragment;
import com.velnorel.privatization.activity.crm.signin.SignFragment;

/**
 * 承载单个功能页的界面：intent 的 "flag" 为 "2" 时是考勤，"3" 时是通讯录。
 */
public class FragmentsStorageActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragments_storage_activity);

		// Only on first creation; after a restore the fragment manager brings back the existing
		// fragment, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment(getIntent().getStringExtra("flag"));
			if (fragment != null) {
				// The full intent extras, flag included, become the fragment's arguments.
				fragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragments_storage_activity_content, fragment)
						.commit();
			}
		}
	}

	private Fragment createFragment(String flag) {
		Fragment fragment = null;
		if ("2".equals(flag)) {
			fragment = new SignFragment();
		} else if ("3".equals(flag)) {
			fragment = new AddressBookFragment();
		}
		return fragment;
	}
}
