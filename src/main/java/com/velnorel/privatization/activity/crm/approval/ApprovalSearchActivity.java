package com.velnorel.privatization.activity.crm.approval;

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
 * 按内容搜索审批，点结果打开审批详情
 */
public class ApprovalSearchActivity extends BaseActivity {

	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final EditText keywordEdit = new EditText(this);
		keywordEdit.setHint(LocaleStrings.get("search"));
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
				Intent intent = new Intent(ApprovalSearchActivity.this, ApprovalDetailActivity.class);
				intent.putExtra("approvalId", results.get(position).get("approvalId"));
				intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
				startActivity(intent);
			}
		});
	}

	private void search(String keyword) {
		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");
		params.put("fieldNames", "approvalId@@@content@@@finished@@@createdOn");
		params.put("criteria",
				String.format(" (content like '%%%s%%') order by createdOn desc", keyword.replace("'", "''")));
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(ApprovalSearchActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				results.clear();
				results.addAll(JsonUtils.parseDynamicList(content).getData());
				List<String> labels = new ArrayList<String>();
				for (Map<String, String> row : results) {
					labels.add(row.get("content"));
				}
				listView.setAdapter(new ArrayAdapter<String>(ApprovalSearchActivity.this,
						android.R.layout.simple_list_item_1, labels));
			}
		});
	}
}
