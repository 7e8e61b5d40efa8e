/*
 * Shows a file browser screen by putting a new FileFragment into the layout's file_fl container
 * each time the activity is created.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;

public class FileActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		clearActivityRef();
	}

	private void clearActivityRef() {
		// 加载Fragment
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FileFragment fileFragment = new FileFragment();
		transaction.replace(R.id.file_fl, fileFragment);
		// Unlike commit, this does not throw if state was already saved, but the change can then
		// be lost when the activity is restored.
		transaction.commitAllowingStateLoss();
	}
}
