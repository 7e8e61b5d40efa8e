/*
 * Base for screens that search one record type by its content text, using a keyword box, a search
 * button and a result list built in code. Subclasses name the entity, the queried fields, any
 * extra criteria and the detail intent for a row. Each search posts a query for rows whose content
 * contains the keyword, newest first, capped at 50. The response replaces results, which feeds
 * both the list labels and the row clicks.
 */
package com.velnorel.privatization.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按内容搜索一类记录（最新的在前，最多 50 条），列出各条内容，点结果打开其详情；
 * 审批搜索、跟进搜索共用
 */
public abstract class RecordContentSearchActivity extends BaseActivity {

	/**
	 * Holds the rows of the last successful search, in list order; item clicks index into it, so
	 * it is refilled right before the adapter is rebuilt.
	 */
	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	private ListView listView;

	/** 输入框的提示 */
	protected String getSearchHint() {
		return LocaleStrings.get("search");
	}

	protected abstract String getEntityName();

	/** 查询的字段，以“@@@”分隔 */
	protected abstract String getFieldNames();

	/** 内容条件之后、排序之前另加的条件 */
	protected String getExtraCriteria() {
		return "";
	}

	/** 点中一条结果时打开的详情 */
	protected abstract Intent getDetailIntent(Map<String, String> row);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final EditText keywordEdit = new EditText(this);
		keywordEdit.setHint(getSearchHint());
		Button searchButton = new Button(this);
		searchButton.setText(LocaleStrings.get("search"));
		listView = new ListView(this);
		root.addView(keywordEdit);
		root.addView(searchButton);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(keywordEdit.getText().toString());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight onto results because the labels were built from
				// results in the same order.
				startActivity(getDetailIntent(results.get(position)));
			}
		});
	}

	private void search(String keyword) {
		RequestParams params = new RequestParams();
		params.put("entityName", getEntityName());
		params.put("fieldNames", getFieldNames());
		// The keyword is wrapped in %...% for a substring match, and each single quote is doubled
		// so it stays inside the literal. For example, O'Neil with no extra criteria gives "
		// (content like '%O''Neil%') order by createdOn desc". Extra criteria sit between the
		// closing bracket and " order by", so they need their own leading space and connector.
		params.put("criteria", String.format(" (content like '%%%s%%')", keyword.replace("'", "''"))
				+ getExtraCriteria() + " order by createdOn desc");
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// On error the earlier results and list are left as they were.
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(RecordContentSearchActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				results.clear();
				results.addAll(JsonUtils.parseDynamicList(content).getData());
				List<String> labels = new ArrayList<String>();
				for (Map<String, String> row : results) {
					labels.add(row.get("content"));
				}
				listView.setAdapter(new ArrayAdapter<String>(RecordContentSearchActivity.this,
						android.R.layout.simple_list_item_1, labels));
			}
		});
	}
}
