package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.utils.LocaleStrings;

import java.util.List;
import java.util.Map;

/**
 * 金币打赏记录：谁在何时打赏了多少金币
 */
public class GoldRewardRecordAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> records;
	private Map<String, String> userHeadImgs;

	public GoldRewardRecordAdapter(Context context, List<Map<String, String>> records,
			Map<String, String> userHeadImgs) {
		this.context = context;
		this.records = records;
		this.userHeadImgs = userHeadImgs;
	}

	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Map<String, String> record = records.get(position);
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(record.get("createdBy") + "  +" + record.get("goldValue") + " " + LocaleStrings.get("gold"));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(record.get("createdOn"));
		return convertView;
	}
}
