/*
 * Shows a plain list of company names looked up by the text in the accountName extra, and hands
 * the tapped name back to the caller. The request is posted once in onCreate. On success, the
 * reply replaces businesses, and each entry's label is appended to the adapter in the same order,
 * so a row position is also an index into businesses. Until a reply arrives, or when the reply
 * carries an error, the list stays empty and nothing can be picked.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the companies whose business information matches the typed account name
 * (MobileBusinessCircle/queryBusinessInfoList, {label: name, value: id}); the picked name goes back
 * with result 2019.
 */
public class SelectAccountFromBusinessInfoActivity extends BaseActivity {

	private List<HashMap<String, String>> businesses = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Only the label goes back; the entry's value is not returned.
				data.putExtra("AccountName", businesses.get(position).get("label"));
				// The caller's own entityName extra is echoed unchanged, so it reaches the
				// caller's onActivityResult alongside the name.
				data.putExtra("entityName", getIntent().getStringExtra("entityName"));
				setResult(2019, data);
				finish();
			}
		});
		RequestParams params = new RequestParams();
		params.put("term", getIntent().getStringExtra("accountName"));
		HttpUtils.post("MobileBusinessCircle/queryBusinessInfoList", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error reply the toast shows the server message, with an empty string as
				// fallback, and businesses keeps its empty initial list.
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(SelectAccountFromBusinessInfoActivity.this, JsonUtils.getErrorMessage(response, ""));
					return;
				}
				businesses = JsonUtils.fromJson(response, new TypeToken<List<HashMap<String, String>>>() {});
				for (HashMap<String, String> business : businesses) {
					adapter.add(business.get("label"));
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
