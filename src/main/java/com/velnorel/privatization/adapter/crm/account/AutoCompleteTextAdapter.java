package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.ResultRecordBean;
import com.velnorel.privatization.model.ResultFieldBean;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 输入客户名时的联想：按输入的文字查询已有客户（mobileApp/searchAccountByName），
 * 每行显示客户名，并把整条记录（JSON）放在隐藏的文本中供选中后回填
 */
public class AutoCompleteTextAdapter extends BaseAdapter implements Filterable {

	private Context context;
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
				if (constraint == null) {
					return results;
				}
				// Runs on the filter's worker thread, so the request is made synchronously here.
				String answer = post("mobileApp/searchAccountByName", "name=" + encode(constraint.toString()));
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

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String post(String path, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtils.buildUrl(path)).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			return buffer.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
