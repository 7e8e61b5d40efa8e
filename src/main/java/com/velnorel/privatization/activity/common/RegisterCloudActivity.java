/*
 * Registration screen opened from login: it collects company, name, phone or email and password,
 * posts them to mobileApp/register, and on success shows a prompt and closes back to login. The
 * back image closes without sending. Server errors show as a toast while the screen stays open.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;

/**
 * 注册界面（由登录界面打开）：公司、姓名、手机号或邮箱、密码；注册成功后回到登录界面.
 */
public class RegisterCloudActivity extends BaseActivity {

	private ImageView backImage;// 返回按钮
	private Button okButton;// 注册按钮
	private EditText companyEdit;// 公司名称
	private EditText nameEdit;// 姓名
	private EditText accountEdit;// 手机号或邮箱
	private EditText passwordEdit;// 密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_cloud_activity_layout);

		backImage = (ImageView) findViewById(R.id.register_cloud_activity_back_iv);
		okButton = (Button) findViewById(R.id.register_cloud_activity_ok_btn);
		companyEdit = (EditText) findViewById(R.id.register_cloud_activity_company);
		nameEdit = (EditText) findViewById(R.id.register_cloud_activity_name);
		accountEdit = (EditText) findViewById(R.id.register_cloud_activity_account);
		passwordEdit = (EditText) findViewById(R.id.register_cloud_activity_password);
		// Both views send clicks to onClick, which dispatches by view id.
		backImage.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_cloud_activity_back_iv:
			this.finish();
			ActivityTransition.applyExitTransition(this);
			break;
		case R.id.register_cloud_activity_ok_btn:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * register:(注册公司及其第一个用户). <br/>
	 */
	private void register() {
		String company = companyEdit.getText().toString().trim();
		String name = nameEdit.getText().toString().trim();
		String account = accountEdit.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces stay part of it; the other
		// three fields are trimmed.
		String password = passwordEdit.getText().toString();
		// If any of the four fields is empty, one combined prompt is shown and no request is sent.
		if (TextUtils.isEmpty(company) || TextUtils.isEmpty(name) || TextUtils.isEmpty(account)
				|| TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请填写公司、姓名、手机号码或邮箱和密码", Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams params = new RequestParams();
		// Parameter names are the server's: companyName, userName, account and password.
		params.put("companyName", company);
		params.put("userName", name);
		params.put("account", account);
		params.put("password", password);
		HttpUtils.postRequest(this, "mobileApp/register", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On error the server message is shown, or the fixed failure text when none is
				// given, and the screen stays open for correction.
				if (JsonUtils.hasError(response)) {
					Toast.makeText(RegisterCloudActivity.this, JsonUtils.getErrorMessage(response, "注册失败"),
							Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(RegisterCloudActivity.this, "注册成功，请登录", Toast.LENGTH_LONG).show();
				// Closing uses the same exit transition as the back button.
				RegisterCloudActivity.this.finish();
				ActivityTransition.applyExitTransition(RegisterCloudActivity.this);
			}
		});
	}
}
