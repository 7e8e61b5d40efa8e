/*
 * Suggests existing accounts while the user types a name. The Filter posts the typed text to
 * mobileApp/searchAccountByName on its worker thread and parses the answer into records, and
 * publishResults swaps them in on the UI thread. Each row shows the account name from labelOf and
 * also carries the whole record as JSON in a second TextView. Because getItem returns the name,
 * convertResultToString puts the name, not the record, into the text box.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.model.ResultRecordBean;
import com.velnorel.privatization.model.ResultFieldBean;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入客户名时的联想：按输入的文字查询已有客户（mobileApp/searchAccountByName），
 * 每行显示客户名，并把整条记录（JSON）放在隐藏的文本中供选中后回填
 */
public class AutoCompleteTextAdapter extends BaseAdapter implements Filterable {

	private Context context;
	/**
	 * Replaced as a whole by publishResults rather than edited in place, so it holds the result of
	 * the last published search.
	 */
	private List<ResultRecordBean> records = new ArrayList<ResultRecordBean>();

	public AutoCompleteTextAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return labelOf(records.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Takes the value of the first field named accountName; a record without one gives an empty
	 * label, so its row shows blank text.
	 */
	private static String labelOf(ResultRecordBean record) {
		for (ResultFieldBean field : record.getFields()) {
			if ("accountName".equals(field.getFieldName())) {
				return String.valueOf(field.getValue());
			}
		}
		return "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.auto_complete_textview_item, parent, false);
		}
		ResultRecordBean record = records.get(position);
		((TextView) view.findViewById(R.id.auto_complete_textview_label)).setText(labelOf(record));
		((TextView) view.findViewById(R.id.auto_complete_textview_all_fields_data)).setText(JsonUtils.toJson(record));
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint returns zero results with null values, which publishResults
				// turns into an empty list.
				if (constraint == null) {
					return results;
				}
				// Runs on the filter's worker thread, so the request is made synchronously here.
				RequestParams params = new RequestParams();
				params.put("name", constraint.toString());
				String answer = HttpUtils.postSync("mobileApp/searchAccountByName", params);
				// A null or error answer leaves values null, so a failed search also empties the
				// suggestion list instead of keeping the old rows.
				if (answer != null && !JsonUtils.isError(answer)) {
					List<ResultRecordBean> found = JsonUtils.parseRecords(answer);
					results.values = found;
					results.count = found.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				records = results.values == null ? new ArrayList<ResultRecordBean>()
						: (List<ResultRecordBean>) results.values;
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return resultValue == null ? "" : resultValue.toString();
			}
		};
	}
}
