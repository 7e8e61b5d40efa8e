/*
 * Lists the relatable records passed in as JSON and lets the user narrow them by typed text.
 * Tapping a row returns that record's id, content and entity label with result 4002. The shown
 * list and the adapter are rebuilt together by filter, which keeps a row's position pointing at
 * the same record in both.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.crm.account.RelateRecordEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择关联业务：列出调用方带来的可关联记录（relateRecordList），可按文字筛选，
 * 选中后以 4002 返回 relateRecordId、relateRecordContent、relateRecordEntityLabel
 */
public class RelateRecordSearchActivity extends BaseActivity {

	private List<RelateRecordEntity> records;
	/**
	 * The records currently listed, in the same order as the adapter's labels; onItemClick indexes
	 * this list by row position.
	 */
	private final List<RelateRecordEntity> shown = new ArrayList<RelateRecordEntity>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		records = JsonUtils.fromJson(getIntent().getStringExtra("relateRecordList"),
				new TypeToken<List<RelateRecordEntity>>() {
				});
		// Missing or unparsable JSON yields an empty list, so filter can iterate safely.
		if (records == null) {
			records = new ArrayList<RelateRecordEntity>();
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		EditText searchEdit = new EditText(this);
		searchEdit.setHint(LocaleStrings.get("search"));
		ListView listView = new ListView(this);
		root.addView(searchEdit);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		// filter needs the adapter, so it is created first; the empty filter then lists every
		// record.
		filter("");
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// shown matches the rows on screen, not the full records list, so the index stays
				// right while a filter is active.
				RelateRecordEntity record = shown.get(position);
				Intent data = new Intent();
				data.putExtra("relateRecordId", record.getId());
				data.putExtra("relateRecordContent", record.getContent());
				data.putExtra("relateRecordEntityLabel", record.getEntityLabel());
				setResult(4002, data);
				finish();
				ActivityTransition.exit(RelateRecordSearchActivity.this);
			}
		});
	}

	private void filter(String text) {
		shown.clear();
		adapter.clear();
		for (RelateRecordEntity record : records) {
			String label = record.getEntityLabel() + " - " + record.getContent();
			// The match is a case-sensitive substring test on "label - content", so typing "Acme"
			// matches "Account - Acme Ltd" but "acme" does not; empty text lists all.
			if (text.length() == 0 || label.contains(text)) {
				shown.add(record);
				adapter.add(label);
			}
		}
		adapter.notifyDataSetChanged();
	}
}
