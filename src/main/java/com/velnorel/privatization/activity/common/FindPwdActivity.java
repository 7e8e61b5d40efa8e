/*
 * Password recovery screen: the user enters a phone number or email, the ok button posts it to
 * mobileApp/findPassword, and the server's answer, error or success text, is written into
 * resultText. The back image closes the screen.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;

/**
 * 找回密码界面（由登录界面打开）：输入账号，显示服务器的答复.
 */
public class FindPwdActivity extends BaseActivity {

	private ImageView backImage;// 返回按钮
	private Button okButton;// 确定按钮
	private EditText accountEdit;// 手机号或邮箱
	private TextView resultText;// 服务器的答复

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_activity_layout);

		backImage = (ImageView) findViewById(R.id.find_pwd_activity_back_iv);
		okButton = (Button) findViewById(R.id.find_pwd_activity_ok_btn);
		accountEdit = (EditText) findViewById(R.id.find_pwd_activity_account);
		resultText = (TextView) findViewById(R.id.find_pwd_activity_result_tv);
		// Both views route clicks to this activity's onClick, which tells them apart by view id.
		backImage.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_pwd_activity_back_iv:
			// Closes the screen with the shared exit animation.
			this.finish();
			ActivityTransition.applyExitTransition(this);
			break;
		case R.id.find_pwd_activity_ok_btn:
			findPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * findPassword:(找回密码). <br/>
	 */
	private void findPassword() {
		String account = accountEdit.getText().toString().trim();
		// The account is trimmed first, so blank or space-only input only shows a toast and sends
		// nothing.
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(this, "请输入手机号码或邮箱", Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("account", account);
		HttpUtils.postRequest(this, "mobileApp/findPassword", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On error the server message is shown, falling back to the fixed failure text;
				// otherwise the value of the "success" field is shown as is.
				if (JsonUtils.hasError(response)) {
					resultText.setText(JsonUtils.getErrorMessage(response, "找回密码失败"));
				} else {
					resultText.setText(JsonUtils.getString(response, "success"));
				}
			}
		});
	}
}
