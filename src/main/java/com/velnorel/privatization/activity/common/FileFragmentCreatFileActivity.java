/*
 * Creates a folder on the server, named from a text field and placed under the parent folder id
 * passed in the launching intent. Pressing create hides the keyboard, sends the request, and
 * clears the field; back closes the screen.
 */
package com.velnorel.privatization.activity.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class FileFragmentCreatFileActivity extends BaseActivity {
	private EditText fileNameEdit;
	private ImageView backButton;
	private Button createButton;
	private String parentFolderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_fragment_creat_file_activity);

		fileNameEdit = (EditText) findViewById(R.id.file_fragment_creat_file_name_edt);
		backButton = (ImageView) findViewById(R.id.file_fragment_creat_file_back_btn);
		createButton = (Button) findViewById(R.id.file_fragment_creat_file_creatfile_btn);
		// The launching intent must carry extras, or getExtras returns null and this line throws.
		parentFolderId = this.getIntent().getExtras().getString("parentFolderId");

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					// Hides the keyboard through the button's window token before the request is
					// sent.
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
				}
				// 创建文件夹
				createFolder(parentFolderId);
				// The field is cleared right after createFolder, which has already read the name
				// into its request, so clearing here does not affect what is sent.
				fileNameEdit.setText("");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sends entityName "Folder" and the name and parent id as one JSON object under "entityData"
	 * to the generic create endpoint.
	 */
	public void createFolder(String parentFolderId) {
		RequestParams params = new RequestParams();
		params.add("entityName", "Folder");
		Map<String, String> map = new HashMap<String, String>();
		map.put("folderName", fileNameEdit.getText().toString());
		map.put("parentFolderId", parentFolderId);
		params.add("entityData", JsonUtils.toJson(map));
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Only a successful reply shows a toast; an error reply is ignored and the user
				// sees nothing.
				if (!JsonUtils.isError(response)) {
					LogUtils.info("create", response);
					Toast.makeText(FileFragmentCreatFileActivity.this, LocaleStrings.getLocaleString("folderNameCreatSucceed"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
