/*
 * Lets the user choose and order a list's filter fields by moving them between two lists. Both
 * field lists come from the intent, and refresh rebuilds the two adapters from them after every
 * move. The confirm button returns the selected list along with the isAccountPage flag it was
 * given.
 */
package com.velnorel.privatization.activity.dragsort;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置列表的筛选项：上面是已选的筛选字段（点击移除），下面是其余字段（点击加入），
 * 确定后把已选字段按顺序以"backFieldsList"交回
 */
public class CustomAddFilterItemsActivity extends BaseActivity {

	/**
	 * The order of this list is the order in which the fields are returned on confirm.
	 */
	protected ArrayList<CustomizableLayoutField> selectedFields;
	protected ArrayList<CustomizableLayoutField> otherFields;
	/**
	 * Only read from the intent and handed back with the result.
	 */
	private boolean isAccountPage;
	private ArrayAdapter<String> selectedAdapter;
	private ArrayAdapter<String> otherAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		selectedFields = new ArrayList<CustomizableLayoutField>();
		otherFields = new ArrayList<CustomizableLayoutField>();
		if (extras != null) {
			// Either list may be missing from the extras, and then it starts empty; with no extras
			// at all, both start empty.
			if (extras.getSerializable("searchFieldsList") != null) {
				selectedFields.addAll((ArrayList<CustomizableLayoutField>) extras.getSerializable("searchFieldsList"));
			}
			if (extras.getSerializable("noSearchFieldsList") != null) {
				otherFields.addAll((ArrayList<CustomizableLayoutField>) extras.getSerializable("noSearchFieldsList"));
			}
			isAccountPage = extras.getBoolean("isAccountPage", false);
		}
		// A missing topTitle falls back to the localized addFilterItem text.
		String title = extras != null ? extras.getString("topTitle") : null;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TextView titleTv = new TextView(this);
		titleTv.setText(title != null ? title : LocaleStrings.getString("addFilterItem"));
		titleTv.setTextSize(18);
		titleTv.setGravity(Gravity.CENTER);
		titleTv.setPadding(0, 24, 0, 24);
		root.addView(titleTv);

		ListView selectedList = new ListView(this);
		selectedList.setId(android.R.id.list);
		ListView otherList = new ListView(this);
		otherList.setId(android.R.id.text2);
		selectedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		otherAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		selectedList.setAdapter(selectedAdapter);
		otherList.setAdapter(otherAdapter);
		// Height 0 with weight 1 on both lists splits the space left by the title, header and
		// button evenly between them.
		root.addView(selectedList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		TextView otherTitle = new TextView(this);
		otherTitle.setText(LocaleStrings.getString("moreFields"));
		otherTitle.setBackgroundColor(Color.parseColor("#FFF0F0F0"));
		otherTitle.setPadding(16, 8, 16, 8);
		root.addView(otherTitle);
		root.addView(otherList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button sureBtn = new Button(this);
		sureBtn.setId(android.R.id.button1);
		sureBtn.setText(LocaleStrings.getString("btnConfirm"));
		root.addView(sureBtn);
		setContentView(root);

		selectedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSelectedFieldClick(position);
			}
		});
		otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is a valid index into otherFields because refresh fills the adapter
				// in list order. The moved field lands at the end of the selected list.
				selectedFields.add(otherFields.remove(position));
				refresh();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The selected list is sent in its current order. For example, starting with A and
				// B selected and C in the other list, tapping C and then A returns B, C.
				data.putExtra("backFieldsList", selectedFields);
				data.putExtra("isAccountPage", isAccountPage);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		refresh();
	}

	/**
	 * 点击已选字段：移出已选
	 */
	protected void onSelectedFieldClick(int position) {
		// The removed field goes to the end of the other list, not back to where it was;
		// subclasses may override this click.
		otherFields.add(selectedFields.remove(position));
		refresh();
	}

	protected void refresh() {
		// Clearing and refilling both adapters keeps their rows in step with the two field lists
		// after each move.
		selectedAdapter.clear();
		selectedAdapter.addAll(labels(selectedFields));
		otherAdapter.clear();
		otherAdapter.addAll(labels(otherFields));
	}

	private static List<String> labels(List<CustomizableLayoutField> fields) {
		List<String> labels = new ArrayList<String>();
		for (CustomizableLayoutField f : fields) {
			labels.add(f.getDisplayLabel());
		}
		return labels;
	}
}
