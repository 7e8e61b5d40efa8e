/*
 * List adapter for the high-seas picker popup. Each row inflates account_pool_popup_item and shows
 * one pool name, blue for the selected position and dark gray otherwise. setSelectPosition moves
 * the highlight and redraws the list.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.highseas.HighSeasEntity;

import java.util.List;

/**
 * 客户公海选择弹窗的列表：每行一个公海名称，选中的一行高亮
 */
public class AccountPoolPopupAdapter extends BaseAdapter {

	private Context context;
	private List<HighSeasEntity> highSeas;
	/**
	 * Defaults to the first row, so row 0 is highlighted until the host picks another.
	 */
	private int selectPosition = 0;

	public AccountPoolPopupAdapter(Context context, List<HighSeasEntity> highSeas) {
		this.context = context;
		this.highSeas = highSeas;
	}

	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields an empty popup. getItem and getView still expect a non-null list
		// whenever the count is above zero.
		return highSeas == null ? 0 : highSeas.size();
	}

	@Override
	public Object getItem(int position) {
		return highSeas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.account_pool_popup_item, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.account_pool_popup_item_name);
		name.setText(highSeas.get(position).getHighSeaName());
		name.setTextColor(position == selectPosition ? Color.rgb(0x1E, 0x88, 0xE5) : Color.DKGRAY);
		return view;
	}
}
