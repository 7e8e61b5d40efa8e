package com.velnorel.privatization.activity.crm.signin;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 签到、签退页：由签到/签退提醒的通知打开，signType 为 "signIn" 或 "signOut"
 */
public class SignFragmentSignInActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String signType = getIntent().getStringExtra("signType");
		TextView title = new TextView(this);
		title.setText(LocaleStrings.get("signOut".equals(signType) ? "checkOutReminderAfterWork" : "checkInReminderAtWork"));
		setContentView(title);
	}
}
