package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.model.workteam.SharingHistory;

import java.util.List;

/**
 * 共享记录列表
 */
public class EventShareAdapter extends BaseAdapter {

	private Context context;
	private List<SharingHistory> histories;

	public EventShareAdapter(Context context, List<SharingHistory> histories) {
		this.context = context;
		this.histories = histories;
	}

	@Override
	public int getCount() {
		return histories == null ? 0 : histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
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
		SharingHistory history = histories.get(position);
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(history.getSharedBy() + " @" + history.getSharedTo());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(history.getSharedOn());
		return convertView;
	}
}
