/*
 * Shows, as a plain list, the quick words the server returns for the entity named in the launching
 * intent's "entityName" extra. onCreate makes a bare ListView, posts one query, and fills the list
 * when the response arrives.
 */
package com.velnorel.privatization.activity.crm;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 某实体（entityName）的快捷语列表（mobileApp/quickWordOperate 的 query）
 */
public class NewManageQuickWordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView listView = new ListView(this);
		setContentView(listView);
		RequestParams params = new RequestParams();
		params.put("operateType", "query");
		params.put("entityName", getIntent().getStringExtra("entityName"));
		HttpUtils.post("mobileApp/quickWordOperate", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// Responses that are not JSON, or that report an error, are dropped without a
				// message, so the list just stays empty.
				if (!JsonUtils.isJson(content) || JsonUtils.isError(content)) {
					return;
				}
				List<String> words = new ArrayList<String>();
				// Only the "content" value of each row is shown, in the order the rows arrive.
				for (java.util.Map<String, String> word : JsonUtils.parseDynamicList(content).getData()) {
					words.add(word.get("content"));
				}
				listView.setAdapter(new ArrayAdapter<String>(NewManageQuickWordActivity.this,
						android.R.layout.simple_list_item_1, words));
			}
		});
	}
}
