/*
 * Shows pickable records for a lookup field and reloads them from the server on each change of the
 * search text. The normal mode asks for records of the lookup entity, narrowed by the relation
 * criteria and the typed word. The system-code mode fetches the pick list for one field and
 * filters it locally by label, shaping the entries as id and name records. Each load replaces
 * records and the adapter together, so a row's position picks the matching record when the chosen
 * record is returned.
 */
package com.velnorel.privatization.activity.crm.lookup;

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
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a record of the lookup entity for a lookup field (mobileApp/queryLookupList, narrowed by
 * the cascade's relation field and the typed search word); a type field of the list filters
 * (isSystemCodeQuery) offers its type codes instead, the entries of its pick list
 * (mobileApp/getPickListEntry). The choice goes back with result 2001: the field, the record's id
 * (the code) and name, and the form fields its field mapping fills (backfillData).
 */
public class LookupEntityListActivity extends BaseActivity {

	protected ListView listView;
	protected EditText searchBox;
	/**
	 * Records behind the visible rows, in row order; each needs id and name, plus any keys the
	 * field mapping copies.
	 */
	protected List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	protected ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		searchBox = new EditText(this);
		searchBox.setHint(LocaleStrings.getString("search"));
		// The start word is set before the text watcher is added, so it doesn't start a load of
		// its own; the load at the end of onCreate uses it.
		if (getIntent().getStringExtra("searchWord") != null) {
			searchBox.setText(getIntent().getStringExtra("searchWord"));
		}
		listView = new ListView(this);
		root.addView(searchBox);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRecordPicked(position);
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadRecords();
			}
		});
		// The first load runs with whatever search text was passed in, or an empty one.
		loadRecords();
	}

	protected void loadRecords() {
		final boolean systemCodes = getIntent().getBooleanExtra("isSystemCodeQuery", false);
		RequestParams params = new RequestParams();
		// The pick-list request sends no search word; codes filters its entries by the typed text
		// instead.
		if (systemCodes) {
			params.put("entity", getIntent().getStringExtra("lookupEntity"));
			params.put("fields", getIntent().getStringExtra("field"));
		} else {
			params.put("entityName", getIntent().getStringExtra("lookupEntity"));
			params.put("criteria", getIntent().getStringExtra("relationField"));
			params.put("searchWord", searchBox.getText().toString());
		}
		HttpUtils.post(systemCodes ? "mobileApp/getPickListEntry" : "mobileApp/queryLookupList", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(LookupEntityListActivity.this, JsonUtils.getErrorMessage(response, ""));
					return;
				}
				Map<String, List<Map<String, String>>> result = JsonUtils.fromJson(response,
						new TypeToken<Map<String, List<Map<String, String>>>>() {});
				// The pick-list response is keyed by the field name, while a lookup response
				// carries its rows under "data"; a missing key in either gives an empty list.
				records = systemCodes ? codes(result.get(getIntent().getStringExtra("field")))
						: result.get("data") != null ? result.get("data") : new ArrayList<Map<String, String>>();
				adapter.clear();
				listView.clearChoices();
				for (Map<String, String> record : records) {
					// Rows show only each record's name, added in records order, so row position
					// equals record index.
					adapter.add(record.get("name"));
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** The type codes whose label holds the typed word, each as a record: its code as id, its label as name. */
	private List<Map<String, String>> codes(List<Map<String, String>> entries) {
		List<Map<String, String>> codes = new ArrayList<Map<String, String>>();
		if (entries == null) {
			return codes;
		}
		for (Map<String, String> entry : entries) {
			// Each entry must have a label; a case-sensitive substring match on the typed text
			// keeps it, so an empty search keeps all.
			if (entry.get("label").contains(searchBox.getText().toString())) {
				Map<String, String> code = new HashMap<String, String>();
				code.put("id", entry.get("value"));
				code.put("name", entry.get("label"));
				codes.add(code);
			}
		}
		return codes;
	}

	/**
	 * The form fields the lookup fills: the field mapping names, for each form field, the field
	 * of the picked record to copy.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, String> backfillData(Map<String, String> record) {
		HashMap<String, String> backfill = new HashMap<String, String>();
		HashMap<String, String> mapping = (HashMap<String, String>) getIntent().getSerializableExtra("fieldMapping");
		if (mapping != null) {
			for (Map.Entry<String, String> entry : mapping.entrySet()) {
				// With a mapping of {"phone": "mobile"} and a record holding mobile "123", the
				// result is {"phone": "123"}; mapped fields the record lacks are left out rather
				// than set to null.
				if (record.containsKey(entry.getValue())) {
					backfill.put(entry.getKey(), record.get(entry.getValue()));
				}
			}
		}
		return backfill;
	}

	protected void onRecordPicked(int position) {
		// position indexes the current records, which match the rows the adapter shows.
		Map<String, String> record = records.get(position);
		Intent data = new Intent();
		data.putExtra("field", getIntent().getStringExtra("field"));
		data.putExtra("idValue", record.get("id"));
		data.putExtra("fieldValue", record.get("name"));
		// The entity name and layout id are passed through from the start intent unchanged, so the
		// caller can tell which form the result belongs to.
		data.putExtra("entityName", getIntent().getStringExtra("EntityName"));
		data.putExtra("editLayoutId", getIntent().getStringExtra("editLayoutId"));
		data.putExtra("backfillData", backfillData(record));
		setResult(2001, data);
		finish();
	}
}
