package com.velnorel.privatization.activity.crm.event;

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
 * 按内容搜索跟进、任务或动态（type 为 "task" 时搜任务，其余为活动；defaultCriteria 为附加条件），
 * 点结果打开其详情
 */
public class EventSearchActivity extends BaseActivity {

	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	private ListView listView;
	private EditText keywordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		keywordEdit = new EditText(this);
		String title = getIntent().getStringExtra("searchTitleTV");
		keywordEdit.setHint(title != null ? title : LocaleStrings.get("search"));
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
				Map<String, String> row = results.get(position);
				Intent intent = new Intent(EventSearchActivity.this, EventViewGraphActivity.class);
				intent.putExtra("activityId", row.get("activityId"));
				String code = row.get("systemTypeCode");
				if (code != null && !"".equals(code)) {
					intent.putExtra("systemType", Integer.parseInt(code));
				}
				intent.putExtra("eventMsgParam", "eventCheckParam");
				startActivity(intent);
			}
		});
	}

	private void search(String keyword) {
		String criteria = String.format(" (content like '%%%s%%') ", keyword.replace("'", "''"));
		String defaultCriteria = getIntent().getStringExtra("defaultCriteria");
		if (defaultCriteria != null && !"".equals(defaultCriteria.trim())) {
			criteria = criteria + " and " + defaultCriteria;
		}
		RequestParams params = new RequestParams();
		params.put("entityName", "task".equals(getIntent().getStringExtra("type")) ? "Task" : "Activity");
		params.put("fieldNames", "activityId@@@content@@@systemTypeCode@@@createdOn");
		params.put("criteria", criteria + " order by createdOn desc");
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(EventSearchActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				results.clear();
				results.addAll(JsonUtils.parseDynamicList(content).getData());
				List<String> labels = new ArrayList<String>();
				for (Map<String, String> row : results) {
					labels.add(row.get("content"));
				}
				listView.setAdapter(new ArrayAdapter<String>(EventSearchActivity.this,
						android.R.layout.simple_list_item_1, labels));
			}
		});
	}
}
