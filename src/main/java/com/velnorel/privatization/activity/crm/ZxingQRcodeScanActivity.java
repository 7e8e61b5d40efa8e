/*
 * Shows a title from the "scanFromAction" extra, a text box and an OK button. OK returns the
 * trimmed text as "result" with RESULT_OK and closes the screen.
 */
package com.velnorel.privatization.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 扫一扫：返回扫到的文字（extra "result"，RESULT_OK）；从桌面快捷方式（fromStaticShortcut）打开时，
 * 未扫就返回也以 RESULT_OK 返回 result "back".
 * 相机与二维码识别在这里没有（替身）：扫到的文字由输入框给出.
 */
public class ZxingQRcodeScanActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("scanFromAction"));
		root.addView(title);
		final EditText codeInput = new EditText(this);
		root.addView(codeInput);
		Button doneButton = new Button(this);
		doneButton.setText("OK");
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Because the text is trimmed, an entry of only spaces comes back as an empty
				// string, still with RESULT_OK.
				data.putExtra("result", codeInput.getText().toString().trim());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		root.addView(doneButton);
		setContentView(root);
	}

	@Override
	public void onBackPressed() {
		// Without the shortcut flag, back sets no result, so the caller gets RESULT_CANCELED.
		if (getIntent().getBooleanExtra("fromStaticShortcut", false)) {
			// setResult has to run before super.onBackPressed, which finishes the activity and
			// delivers the result.
			setResult(Activity.RESULT_OK, new Intent().putExtra("result", "back"));
		}
		super.onBackPressed();
	}
}
