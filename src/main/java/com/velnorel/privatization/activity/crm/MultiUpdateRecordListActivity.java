/*
 * Lets the user pick one of several records that a workflow step must edit. onCreate parses the
 * "responseData" extra into column titles, rows and the id field name, and shows the rows in a
 * single-choice list. The confirm button returns the picked row's id as "objectId" with RESULT_OK,
 * together with the workflow extras the screen was opened with.
 */
package com.velnorel.privatization.activity.crm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.adapter.crm.MultiUpdateRecordListAdapter;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 工作流阶段要编辑的记录有多条时，选出其中一条编辑：列出mobileWorkFlow/showUpdateRecordList的记录
 * （"responseData"：titleMap列标题、dataList记录、idFieldName主键字段），选中一条后把其id（objectId）
 * 与工作流参数交回打开本页的界面，由它打开编辑页
 */
public class MultiUpdateRecordListActivity extends BaseActivity {

	private MultiUpdateRecordListAdapter adapter;
	/**
	 * Name of the row key that holds the record id, taken from responseData.
	 */
	private String idFieldName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String flowEntityName = getIntent().getStringExtra("flowEntityName");
		final String flowStepId = getIntent().getStringExtra("flowStepId");
		final String historyId = getIntent().getStringExtra("historyId");
		final String layoutType = getIntent().getStringExtra("layoutType");
		String response = getIntent().getStringExtra("responseData");

		// A LinkedHashMap keeps the columns in the order the JSON gives them.
		LinkedHashMap<String, String> titleMap = JsonUtils.fromJson(JsonUtils.getString(response, "titleMap"),
				new TypeToken<LinkedHashMap<String, String>>() {
				});
		List<HashMap<String, String>> dataList = JsonUtils.fromJson(JsonUtils.getString(response, "dataList"),
				new TypeToken<List<HashMap<String, String>>>() {
				});
		idFieldName = JsonUtils.getString(response, "idFieldName");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(this);
		title.setText(LocaleStrings.getString("pleaseSelect"));
		title.setPadding(16, 16, 16, 16);
		root.addView(title);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button sureBtn = new Button(this);
		sureBtn.setId(android.R.id.button1);
		sureBtn.setText(LocaleStrings.getString("btnConfirm"));
		root.addView(sureBtn);
		setContentView(root);

		// A missing dataList or titleMap becomes an empty collection, so the list just shows no
		// rows.
		adapter = new MultiUpdateRecordListAdapter(this,
				dataList == null ? new ArrayList<HashMap<String, String>>() : dataList,
				titleMap == null ? new LinkedHashMap<String, String>() : titleMap);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only marks the row; nothing is returned until confirm is pressed.
				adapter.setCheckedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> checked = adapter.getCheckedData();
				// A missing or empty id counts as no selection and repeats the "pleaseSelect"
				// prompt.
				String recordId = checked.get(idFieldName);
				if (recordId == null || recordId.length() == 0) {
					ToastUtils.showToast(MultiUpdateRecordListActivity.this,
							LocaleStrings.getString("pleaseSelect"));
					return;
				}
				// flowEntityName, flowStepId, historyId and layoutType are returned as received,
				// so the caller can open the edit page.
				Intent data = new Intent();
				data.putExtra("objectId", recordId);
				data.putExtra("flowEntityName", flowEntityName);
				data.putExtra("flowStepId", flowStepId);
				data.putExtra("historyId", historyId);
				data.putExtra("layoutType", layoutType);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
