/*
 * Turns the audit history JSON in the intent into one text row per step, each joining operator,
 * result, comment and time with double spaces.
 */
package com.velnorel.privatization.activity.customizable;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnorel.privatization.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录的审批历史：逐条显示 mobileAudit/getAuditHistories 的应答（auditFlowResponse）中的各步
 */
public class GenericAuditFlowListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		List<String> rows = new ArrayList<String>();
		String response = getIntent().getStringExtra("auditFlowResponse");
		try {
			// A missing histories array gives an empty list rather than an error.
			JSONArray histories = new JSONObject(response).optJSONArray("histories");
			for (int i = 0; histories != null && i < histories.length(); i++) {
				JSONObject h = histories.getJSONObject(i);
				// optString gives an empty string for an absent key, so a step with no comment
				// still gets its row.
				rows.add(h.optString("operatorName") + "  " + h.optString("result") + "  "
						+ h.optString("comment") + "  " + h.optString("createdOn"));
			}
		} catch (JSONException e) {
			// Bad JSON stops the parse, but rows read before the bad entry are still shown.
			e.printStackTrace();
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
