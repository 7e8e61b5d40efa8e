/*
 * Lets the user tick several records in the inherited lookup list and return them in one result.
 * onCreate swaps in a multiple-choice adapter, removes the per-item click handler, adds a confirm
 * button under the list and then loads the records. confirmPicks walks the records by index,
 * gathers the id, name and backfill data of each checked row, and finishes with them.
 */
package com.velnorel.privatization.activity.crm.lookup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks several records for a reference-list field; confirming answers with result 2031 and the
 * picked ids and names as lists.
 */
public class MultipleReferenceListActiviry extends LookupEntityListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The multiple-choice row layout draws a check box on each row, and isItemChecked reads
		// those boxes back when the user confirms.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(null);
		Button confirm = new Button(this);
		confirm.setText(LocaleStrings.getString("btnConfirm"));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPicks();
			}
		});
		((LinearLayout) listView.getParent()).addView(confirm);
		loadRecords();
	}

	private void confirmPicks() {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		HashMap<String, String> backfill = new HashMap<String, String>();
		// Relies on list position i being record i; with three records and rows 0 and 2 ticked,
		// ids and names each hold two entries in list order.
		for (int i = 0; i < records.size(); i++) {
			if (listView.isItemChecked(i)) {
				Map<String, String> record = records.get(i);
				ids.add(record.get("id"));
				names.add(record.get("name"));
				// All picks' backfill maps merge into one, so when two picks share a key the later
				// row's value wins.
				backfill.putAll(backfillData(record));
			}
		}
		Intent data = new Intent();
		data.putExtra("field", getIntent().getStringExtra("field"));
		data.putStringArrayListExtra("idValue", ids);
		data.putStringArrayListExtra("fieldValue", names);
		data.putExtra("entityName", getIntent().getStringExtra("EntityName"));
		data.putExtra("editLayoutId", getIntent().getStringExtra("editLayoutId"));
		data.putExtra("backfillData", backfill);
		setResult(2031, data);
		finish();
	}
}
