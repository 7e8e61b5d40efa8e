package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Shows the business information found for an account name ("businessResponse"); the picked
 * company goes back with result 10004 as businessResponse, its "mappings" and "layout" telling
 * which account fields it fills.
 */
public class AccountBusinessInfomationListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		final List<HashMap<String, String>> businesses = JsonUtils.fromJson(
				getIntent().getStringExtra("businessResponse"), new TypeToken<List<HashMap<String, String>>>() {});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (HashMap<String, String> business : businesses) {
			adapter.add(business.get("name"));
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("businessResponse", businesses.get(position).get("detail"));
				setResult(10004, data);
				finish();
			}
		});
	}
}
