/*
 * Reads every phone row from the device contacts into two parallel lists, shows each as name plus
 * number, and sends the tapped one to the server as a new Contact record. The contacts query runs
 * synchronously in onCreate, so both lists are complete before the adapter and click listener
 * exist. That lets importContact index both lists by row position. Each tap posts one create
 * request and reports the outcome with a toast; the screen stays open for more picks.
 */
package com.velnorel.privatization.activity.crm.account;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从手机通讯录导入联系人：列出通讯录，点选一项把它作为联系人（姓名、手机）新建到CRM
 */
public class SelectContactsToSendActivity extends BaseActivity {

	/**
	 * names and phones are filled together from one cursor row at a time, so index i in both lists
	 * describes the same row.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<String> phones = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		// The phone data table holds one row per number, so a contact with two numbers is listed,
		// and can be imported, twice.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		// A null cursor leaves both lists empty, and the screen shows an empty list.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
				phones.add(cursor.getString(1));
			}
			cursor.close();
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			rows.add(names.get(i) + "  " + phones.get(i));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				importContact(position);
			}
		});
	}

	private void importContact(int position) {
		Map<String, String> contact = new HashMap<String, String>();
		contact.put("contactName", names.get(position));
		contact.put("mobilePhone", phones.get(position));
		RequestParams params = new RequestParams();
		params.put("entityName", "Contact");
		// The record is sent as a JSON object string with the keys contactName and mobilePhone,
		// under the entity name Contact.
		params.put("entityData", JsonUtils.toJson(contact));
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(SelectContactsToSendActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					ToastUtils.showToast(SelectContactsToSendActivity.this, LocaleStrings.getString("saveSuccess"));
				}
			}
		});
	}
}
