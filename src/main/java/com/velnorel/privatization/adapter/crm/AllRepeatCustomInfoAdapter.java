/*
 * Builds each duplicate-record row in code: an optional check box, then one "label: value" line
 * per title column. Ticked ids live in selectedIds, keyed by record id rather than position, so
 * ticks survive scrolling and row rebuilding. Every change passes that same list object to the
 * callback, so the receiver sees later changes too.
 */
package com.velnorel.privatization.adapter.crm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the records a duplicate check found, one line per column of the title. Unless the list is
 * only shown, each record has a check box, and the ids of the ticked records go to the callback.
 */
public class AllRepeatCustomInfoAdapter extends BaseAdapter {

	public interface SelectionCallback {
		void onSelectionChanged(List<String> selectedIds);
	}

	private Context context;
	private List<Map<String, String>> title;
	private List<Map<String, String>> data;
	private String idFieldName;
	private boolean onlyShow;
	private SelectionCallback callback;
	/**
	 * Starts empty; only check box events change it.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	public AllRepeatCustomInfoAdapter(Context context, List<Map<String, String>> title,
			List<Map<String, String>> data, String idFieldName, boolean onlyShow,
			SelectionCallback callback) {
		this.context = context;
		this.title = title == null ? new ArrayList<Map<String, String>>() : title;
		this.data = data == null ? new ArrayList<Map<String, String>>() : data;
		this.idFieldName = idFieldName;
		this.onlyShow = onlyShow;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, String> item = getItem(position);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Padding is in raw pixels.
		row.setPadding(16, 12, 16, 12);

		if (!onlyShow) {
			// A record without the id field yields null, and all such records share that null
			// entry in the selection.
			final String id = item.get(idFieldName);
			CheckBox checkBox = new CheckBox(context);
			// Checked state is set before the listener is attached, so restoring it does not fire
			// the callback.
			checkBox.setChecked(selectedIds.contains(id));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The contains check keeps duplicate ids out when the same record is ticked
					// again.
					if (isChecked && !selectedIds.contains(id)) {
						selectedIds.add(id);
					} else if (!isChecked) {
						selectedIds.remove(id);
					}
					if (callback != null) {
						callback.onSelectionChanged(selectedIds);
					}
				}
			});
			row.addView(checkBox);
		}

		LinearLayout lines = new LinearLayout(context);
		lines.setOrientation(LinearLayout.VERTICAL);
		for (Map<String, String> column : title) {
			// Each title column map gives the field key under "name" and the caption under
			// "label"; a missing value shows as empty after the colon.
			String value = item.get(column.get("name"));
			TextView line = new TextView(context);
			line.setText(column.get("label") + ": " + (value == null ? "" : value));
			lines.addView(line);
		}
		row.addView(lines);
		return row;
	}
}
