/*
 * Fills an edit form from intent extras, checks it, and posts the edited fields as one JSON
 * userInfo object. On success it returns the same map as result extras and finishes. Input extras
 * and output keys differ: e.g. the self_introduction extra is sent and returned as description,
 * and the head_portraitBtn extra as myAvatar. Department and position are only displayed and are
 * neither sent nor returned.
 */
package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 编辑个人资料：保存到服务器后把修改后的资料（userName、workPhone、gender、birthday、QQ、weibo、
 * description、myAvatar）带回我的主页
 */
public class EditPersonalInformationActivity extends BaseActivity {

	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText genderEdit;
	private EditText birthdayEdit;
	private EditText qqEdit;
	private EditText weiboEdit;
	private EditText descriptionEdit;
	/**
	 * Not edited on this screen; carried unchanged from the intent to the request and the result.
	 */
	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_personal_information_activity);

		ImageView backImage = (ImageView) findViewById(R.id.edit_personal_information_back_iv);
		Button saveButton = (Button) findViewById(R.id.edit_personal_information_save_btn);
		// Department and position are TextViews, so they cannot be changed here.
		TextView departmentText = (TextView) findViewById(R.id.edit_personal_information_department);
		TextView positionText = (TextView) findViewById(R.id.edit_personal_information_position);
		nameEdit = (EditText) findViewById(R.id.edit_personal_information_name);
		phoneEdit = (EditText) findViewById(R.id.edit_personal_information_phone);
		genderEdit = (EditText) findViewById(R.id.edit_personal_information_gender);
		birthdayEdit = (EditText) findViewById(R.id.edit_personal_information_birthday);
		qqEdit = (EditText) findViewById(R.id.edit_personal_information_qq);
		weiboEdit = (EditText) findViewById(R.id.edit_personal_information_weibo);
		descriptionEdit = (EditText) findViewById(R.id.edit_personal_information_description);

		Intent intent = getIntent();
		nameEdit.setText(intent.getStringExtra("name"));
		departmentText.setText(intent.getStringExtra("department"));
		positionText.setText(intent.getStringExtra("position"));
		phoneEdit.setText(intent.getStringExtra("phone"));
		genderEdit.setText(intent.getStringExtra("gender"));
		birthdayEdit.setText(intent.getStringExtra("birthday"));
		qqEdit.setText(intent.getStringExtra("qq"));
		weiboEdit.setText(intent.getStringExtra("weibo"));
		descriptionEdit.setText(intent.getStringExtra("self_introduction"));
		// This extra key differs from the myAvatar key used when saving.
		avatar = intent.getStringExtra("head_portraitBtn");

		// Both views route to onClick below, which dispatches on the view id.
		backImage.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base handler does nothing.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.edit_personal_information_back_iv:
			finish();
			ActivityTransition.applyExitTransition(this);
			break;
		case R.id.edit_personal_information_save_btn:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		final Map<String, String> info = new HashMap<String, String>();
		// The id comes from the application, not from the intent.
		info.put("userId", WiseApplication.getUserId());
		info.put("userName", nameEdit.getText().toString().trim());
		info.put("workPhone", phoneEdit.getText().toString().trim());
		info.put("gender", genderEdit.getText().toString().trim());
		info.put("birthday", birthdayEdit.getText().toString().trim());
		info.put("QQ", qqEdit.getText().toString().trim());
		info.put("weibo", weiboEdit.getText().toString().trim());
		info.put("description", descriptionEdit.getText().toString().trim());
		info.put("myAvatar", avatar);
		// Checked after trimming, so a name of only spaces counts as empty, shows a toast and
		// sends nothing; e.g. "  A  " is saved as A.
		if (info.get("userName").length() == 0) {
			ToastUtils.showToast(this, LocaleStrings.getString("nameCannotBeEmpty"));
			return;
		}

		RequestParams params = new RequestParams();
		params.put("userInfo", JsonUtils.toJson(info));
		HttpUtils.post("usersetting/updateUserInfo", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A server error shows its message, or the generic failure text when there is
				// none, and the form stays open for another try.
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(EditPersonalInformationActivity.this,
							JsonUtils.getErrorMessage(response, LocaleStrings.getString("requestDataFailed")));
				} else {
					Intent data = new Intent();
					// Every map entry becomes an extra under the server key, so the phone edited
					// here comes back as workPhone, not phone.
					for (Map.Entry<String, String> e : info.entrySet()) {
						data.putExtra(e.getKey(), e.getValue());
					}
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}
}
