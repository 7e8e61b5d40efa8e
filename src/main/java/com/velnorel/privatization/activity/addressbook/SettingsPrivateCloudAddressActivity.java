/*
 * Shows the stored server address in a single-line field. On save, it writes the trimmed text to
 * the private-URL preferences, passes it to WiseApplication.setUserSetting with true and closes.
 */
package com.velnorel.privatization.activity.addressbook;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.pushchat.data.prefs.DraftStore;

/**
 * 服务器地址设置：保存到privateCloudUrlParam，登录等请求随即发往该地址.
 */
public class SettingsPrivateCloudAddressActivity extends BaseActivity {

	private EditText addressInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preference store is read to prefill the field and written on save.
		final DraftStore urlPrefs = WiseApplication.getInstance().getPrivateUrlPrefs();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("服务器地址");
		root.addView(title);
		addressInput = new EditText(this);
		addressInput.setSingleLine(true);
		// Prefills the field with the address saved before, so saving unchanged text keeps it.
		addressInput.setText(urlPrefs.getPrivateCloudUrl());
		root.addView(addressInput);
		Button saveButton = new Button(this);
		saveButton.setText("保存");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so leading or trailing spaces are not stored; an empty field saves an
				// empty address.
				String url = addressInput.getText().toString().trim();
				urlPrefs.setPrivateCloudUrl(url);
				WiseApplication.setUserSetting(true, url);
				finish();
			}
		});
		root.addView(saveButton);
		setContentView(root);
	}
}
