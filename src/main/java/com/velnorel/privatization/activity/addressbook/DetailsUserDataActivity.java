/*
 * Looks up one user by the userId extra and, once the query answers, shows their name, mobile
 * phone and email as three lines in a single TextView.
 */
package com.velnorel.privatization.activity.addressbook;

import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.Map;

/**
 * 同事（userId）的资料
 */
public class DetailsUserDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		setContentView(text);
		RequestParams params = new RequestParams();
		params.put("entityName", "User");
		params.put("fieldNames", "userId@@@userName@@@mobilePhone@@@emailAddress");
		// Single quotes are doubled so the id stays inside the quoted literal, e.g. a'b becomes
		// a''b.
		params.put("criteria", String.format(" (userId='%s') ", getIntent().getStringExtra("userId").replace("'", "''")));
		params.put("firstResult", "0");
		// Only the first match is used, so only one result is requested.
		params.put("maxResults", "1");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// Non-JSON, an error or no matching row leaves the text empty and shows no
				// message.
				if (!JsonUtils.isJson(content) || JsonUtils.isError(content)
						|| JsonUtils.parseDynamicList(content).getData().isEmpty()) {
					return;
				}
				Map<String, String> user = JsonUtils.parseDynamicList(content).getData().get(0);
				text.setText(user.get("userName") + "\n" + user.get("mobilePhone") + "\n" + user.get("emailAddress"));
			}
		});
	}
}
