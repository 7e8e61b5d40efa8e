/*
 * Lets the user change their password. Three fields are checked locally and, if all pass, the old
 * and new password are posted to the server, whose result picks a toast. onCreate looks up the
 * views first and only then attaches the click listeners, because the listener setup reads those
 * fields. Each local check shows a toast and stops, so at most one message appears and no request
 * is sent until every check passes.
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
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.regex.Pattern;

/**
 * 
 * @ClassName: UpdatePasswordActivity
 * @Description: 修改密码Activity
 * 
 */
public class UpdatePasswordActivity extends BaseActivity {

	// ======界面变量===================
	private ImageView backImage;// 返回按钮
	private Button okButton;// 确定按钮
	private EditText initPasswordEdit;// 原密码
	private EditText newPasswordEdit;// 新密码
	private EditText reNewPasswordEdit;// 再次输入新密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password_activity_layout);
		
		initPermissionLabels();
		// Must follow initPermissionLabels, because the buttons are null until it has run.
		clearActivityRef();
	}

	/**
	 * clearActivityRef:(设置点击监听). <br/>
	 */
	private void clearActivityRef() {
		backImage.setOnClickListener(this);
		okButton.setOnClickListener(this);

	}

	/**
	 * initPermissionLabels:(初始化界面元素). <br/>
	 */
	private void initPermissionLabels() {
		backImage = (ImageView) findViewById(R.id.update_password_activity_back_iv);
		okButton = (Button) findViewById(R.id.update_password_activity_ok_btn);
		initPasswordEdit = (EditText) findViewById(R.id.update_password_activity_init_password);
		newPasswordEdit = (EditText) findViewById(R.id.update_password_activity_new_password);
		reNewPasswordEdit = (EditText) findViewById(R.id.update_password_activity_re_new_password);

	}

	/**
	 * 监听事件.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.update_password_activity_back_iv:
			// finish is called first; the exit animation is then applied to the closing screen.
			this.finish();
			ActivityTransition.applyExitTransition(this);
			break;
		case R.id.update_password_activity_ok_btn:
			changePassword();
			break;
		default:
			break;
		}

	}

	/**
	 * changePassword:(密码修改). <br/>
	 */
	private void changePassword() {
		String oldPassowrd = initPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String reNewPassword = reNewPasswordEdit.getText().toString();

		// Checks run in field order, and the first failing one returns before any later check or
		// the request.
		if (TextUtils.isEmpty(oldPassowrd)) {
			Toast.makeText(UpdatePasswordActivity.this, "原始密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(newPassword)) {
			Toast.makeText(UpdatePasswordActivity.this, "新密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(reNewPassword)) {
			Toast.makeText(UpdatePasswordActivity.this, "确认密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Checked before the pattern, so a mismatch is reported even when both entries are also
		// too weak.
		if (!newPassword.equals(reNewPassword)) {
			Toast.makeText(UpdatePasswordActivity.this, "新密码与确认密码不相同",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Three lookaheads require at least one digit, one lowercase and one uppercase letter
		// anywhere. The first character must be a letter or digit, and 5 to 17 more characters of
		// any kind follow, giving 6 to 18 in all. For example, "Abc123" passes, "abc123" fails for
		// lack of an uppercase letter, and "Ab1" fails on length.
		Pattern pattern = Pattern.compile("^(?:(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[0-9A-Za-z]).{5,17}$");
		if(!pattern.matcher(newPassword).matches()){
			Toast.makeText(UpdatePasswordActivity.this, "请确保新密码长度在6-18位，必须包含大小写及数字", Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("oldPassword", oldPassowrd);
		params.put("newPassword", newPassword);
		HttpUtils.postRequest(this,"usersetting/resetPassword", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// Only a success result closes the screen; every other outcome leaves the
						// user on the form to try again.
						if (JsonUtils.isResult(response, "success")) {
							UpdatePasswordActivity.this.finish();
							Toast.makeText(UpdatePasswordActivity.this,
									"密码修改成功", Toast.LENGTH_LONG).show();
						} else if(JsonUtils.isResult(response, "mismatch") && 
								response.indexOf("Password_Mismatch") > -1){
							// Reached only when the result is mismatch and the raw response also
							// contains Password_Mismatch. A mismatch result without that text
							// falls through to the general failure message.
							Toast.makeText(UpdatePasswordActivity.this,
									"密码修改失败,原始密码错误", Toast.LENGTH_LONG).show();
						} else if(JsonUtils.isResult(response, "passwordError")){
							Toast.makeText(UpdatePasswordActivity.this,
									"密码不符合规则", Toast.LENGTH_LONG).show();
						} else{
							Toast.makeText(UpdatePasswordActivity.this,
									"密码修改失败,请重新设置", Toast.LENGTH_LONG).show();
						}
						// Runs for every outcome, including the ones where the activity stays
						// open.
						ActivityTransition
								.applyExitTransition(UpdatePasswordActivity.this);
					}
				});
	}

}
