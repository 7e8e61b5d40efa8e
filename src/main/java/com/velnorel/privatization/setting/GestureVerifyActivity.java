/*
 * Shows one button that leaves the gesture check for password login.
 */
package com.velnorel.privatization.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;

/**
 * 手势验证：回到前台时打开；忘记手势时改用账号密码重新登录.
 */
public class GestureVerifyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button loginButton = new Button(this);
		loginButton.setText("忘记手势？使用账号密码登录");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GestureVerifyActivity.this, MyLoginActivity.class);
				// Tells the login screen that it was opened from here.
				intent.putExtra("FromGestureVerify", true);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so going back from login does
				// not return to the gesture check.
				finish();
			}
		});
		setContentView(loginButton);
	}
}
