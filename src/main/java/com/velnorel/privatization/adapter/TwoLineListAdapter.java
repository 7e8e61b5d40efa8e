/*
 * Base adapter for lists using the platform two-line item layout; subclasses supply only the two
 * strings per item, and getView writes them to text1 and text2.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 每行两段文字（android.R.layout.simple_list_item_2）的列表：子类给出每项的两段文字
 */
public abstract class TwoLineListAdapter<T> extends BaseAdapter {

	private Context context;
	private List<T> items;

	protected TwoLineListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	/** 第一行 */
	protected abstract String getText1(T item);

	/** 第二行 */
	protected abstract String getText2(T item);

	@Override
	public int getCount() {
		// A null list reads as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled row exists; both text views are rewritten on every
			// call, so reused rows show no stale text.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		T item = items.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getText1(item));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(getText2(item));
		return convertView;
	}
}
