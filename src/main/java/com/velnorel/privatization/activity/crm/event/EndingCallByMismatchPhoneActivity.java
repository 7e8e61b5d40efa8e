package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 与未匹配到客户的号码（phonenumber）通话结束后：可为这个号码新建一条电话跟进
 */
public class EndingCallByMismatchPhoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String number = getIntent().getStringExtra("phonenumber");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView numberText = new TextView(this);
		numberText.setText(number);
		Button createEvent = new Button(this);
		createEvent.setText(LocaleStrings.get("createEvent"));
		Button skip = new Button(this);
		skip.setText(LocaleStrings.get("cancel"));
		root.addView(numberText);
		root.addView(createEvent);
		root.addView(skip);
		setContentView(root);
		createEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EndingCallByMismatchPhoneActivity.this, EventActivity.class);
				intent.putExtra("phoneNumber", number);
				intent.putExtra("systemTypeCode", 1);
				intent.putExtra("finished", "1");
				intent.putExtra("pageTransParam", "phoneDroupPage");
				startActivity(intent);
				finish();
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
