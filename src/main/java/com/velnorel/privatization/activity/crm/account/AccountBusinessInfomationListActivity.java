/*
 * Lists the businesses passed in by the caller and, when one is tapped, fetches that company's
 * details and returns them. The list is built once from the extra, and the tapped position indexes
 * the same parsed list to find the id to query. A successful reply closes the screen, while an
 * error keeps the user on the list.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Shows the businesses found for an account name ("businessResponse", {label: name, value: id});
 * the picked company's information (MobileBusinessCircle/queryBusinessInfo) goes back with result
 * 10004 as businessResponse, its "layout" holding the entries and its "mappings" telling which
 * account fields they fill.
 */
public class AccountBusinessInfomationListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		// Labels are added in the extra's order, which keeps adapter positions aligned with
		// businesses.
		final List<HashMap<String, String>> businesses = JsonUtils.fromJson(
				getIntent().getStringExtra("businessResponse"), new TypeToken<List<HashMap<String, String>>>() {});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (HashMap<String, String> business : businesses) {
			adapter.add(business.get("label"));
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RequestParams params = new RequestParams();
				params.put("businessId", businesses.get(position).get("value"));
				HttpUtils.post("MobileBusinessCircle/queryBusinessInfo", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// An error reply shows a toast and leaves the screen open, so another
						// company can be tried.
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(AccountBusinessInfomationListActivity.this, JsonUtils.getErrorMessage(response, ""));
							return;
						}
						Intent data = new Intent();
						// The raw response text is passed back unchanged, and the caller parses
						// it.
						data.putExtra("businessResponse", response);
						// This is a custom result code rather than RESULT_OK, so the caller must
						// check for 10004.
						setResult(10004, data);
						finish();
					}
				});
			}
		});
	}
}
