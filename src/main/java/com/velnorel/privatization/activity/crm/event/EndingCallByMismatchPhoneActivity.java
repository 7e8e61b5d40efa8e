/*
 * Follows a call with a number that matched no account, offering to log a phone event for it, to
 * create an account carrying it first, or to leave. The event path opens EventActivity directly
 * and finishes. The account path waits for AccountContactCompositeCreateActivity to return 2033,
 * then opens EventActivity for the new account and finishes. Every path passes on the number read
 * in onCreate.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.HashMap;
import java.util.Map;

/**
 * 与未匹配到客户的号码（phonenumber）通话结束后：可为这个号码新建一条电话跟进，
 * 或以这个号码新建客户，再为新客户新建电话跟进
 */
public class EndingCallByMismatchPhoneActivity extends BaseActivity {

	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("phonenumber");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView numberText = new TextView(this);
		numberText.setText(number);
		Button createEvent = new Button(this);
		createEvent.setText(LocaleStrings.get("createEvent"));
		Button newAccount = new Button(this);
		newAccount.setText(LocaleStrings.get("newAccount"));
		Button skip = new Button(this);
		skip.setText(LocaleStrings.get("cancel"));
		root.addView(numberText);
		root.addView(createEvent);
		root.addView(newAccount);
		root.addView(skip);
		setContentView(root);
		createEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EndingCallByMismatchPhoneActivity.this, EventActivity.class);
				intent.putExtra("phoneNumber", number);
				// The type code is passed as the int 1 and finished as the string "1"; the account
				// path below sends no finished value.
				intent.putExtra("systemTypeCode", 1);
				intent.putExtra("finished", "1");
				intent.putExtra("pageTransParam", "phoneDroupPage");
				startActivity(intent);
				finish();
			}
		});
		newAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map sent as initData holds only phone, set to the called number.
				Map<String, String> data = new HashMap<String, String>();
				data.put("phone", number);
				SerializableMap initData = new SerializableMap();
				initData.setMap(data);
				Intent intent = new Intent(EndingCallByMismatchPhoneActivity.this,
						AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initData", initData);
				intent.putExtra("isLookupCreate", true);
				// This screen stays open behind the account form, so onActivityResult can continue
				// the flow.
				startActivityForResult(intent, 2033);
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 新建的客户（AccountContactCompositeCreateActivity 以 2033 返回其应答）：为它新建电话跟进
		if (requestCode == 2033 && resultCode == 2033 && data != null) {
			// The create reply arrives as a JSON string under createAccountResponse; its entityId
			// and accountName tie the new event to the new account.
			Map<String, String> account = JsonUtils.toStringMap(data.getStringExtra("createAccountResponse"));
			Intent intent = new Intent(this, EventActivity.class);
			intent.putExtra("accountId", account.get("entityId"));
			intent.putExtra("accountName", account.get("accountName"));
			intent.putExtra("phoneNumber", number);
			intent.putExtra("systemTypeCode", 1);
			intent.putExtra("pageTransParam", "phoneDroupPage");
			startActivity(intent);
			finish();
		}
	}
}
