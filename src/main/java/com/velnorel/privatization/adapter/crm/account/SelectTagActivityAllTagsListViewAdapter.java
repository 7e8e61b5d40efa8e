/*
 * Lists tag texts with a check icon on each row. items and checkedStates are kept by reference and
 * matched by index, so a caller changes them and then calls notifyDataSetChanged to redraw.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.velnorel.privatization.R;

import java.util.List;

/**
 * 标签（快捷用语）列表：每行一个文字和一个勾选框，勾选状态与文字按行号对应
 */
public class SelectTagActivityAllTagsListViewAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;
	private List<Boolean> checkedStates;

	public SelectTagActivityAllTagsListViewAdapter(Context context, List<String> items, List<Boolean> checkedStates) {
		this.context = context;
		this.items = items;
		this.checkedStates = checkedStates;
	}

	@Override
	public int getCount() {
		return items.size();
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
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.select_tag_activity_all_tags_listview_item, parent, false);
		}
		TextView text = (TextView) view.findViewById(R.id.select_tag_activity_all_tags_listview_item_text);
		ImageView image = (ImageView) view.findViewById(R.id.select_tag_activity_all_tags_listview_item_img);
		text.setText(items.get(position));
		// A position past the end of checkedStates, or a null entry, counts as unchecked; for
		// example, with three items and two states the third row shows an empty square instead of
		// throwing.
		boolean checked = position < checkedStates.size() && Boolean.TRUE.equals(checkedStates.get(position));
		// A new IconDrawable is built on every bind, 18dp in size and dark gray whether checked or
		// not.
		image.setImageDrawable(new IconDrawable(context,
				checked ? Iconify.IconValue.fa_check_square_o : Iconify.IconValue.fa_square_o)
				.colorRes(R.color.third_dark_gray).sizeDp(18));
		return view;
	}
}
