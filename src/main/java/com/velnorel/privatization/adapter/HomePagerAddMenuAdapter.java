/*
 * Backs a sortable menu editor. One list holds menu entries together with "hasAdded"/"noAdded"
 * header entries, and hasAddedNum marks the boundary between added entries and the rest.
 * isSelected maps list positions to an added flag that picks the add/remove icon and shows or
 * hides the drag handle in getView. addAndremove moves an entry to the boundary, and insert
 * reorders after a drag. Both update hasAddedNum and the flag at the boundary, and
 * getSelectedFieldsList returns the first hasAddedNum entries.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.MaterialIcon;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 自定义首页导航菜单适配器
 * 
 */
public class HomePagerAddMenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MobileNavMenu> items;
	private int hasAddedNum = 0;
	/**
	 * Flags are keyed by list position, not by entry, so they describe slots and stay put when
	 * entries move.
	 */
	private HashMap<Integer, Boolean> isSelected;

	public HomePagerAddMenuAdapter(Context context,
			ArrayList<MobileNavMenu> items, int hasAddedNum) {
		this.context = context;
		this.items = items;
		this.hasAddedNum = hasAddedNum;
		isSelected = new HashMap<Integer, Boolean>();
		// Positions up to and including hasAddedNum start as added, and later ones start as not
		// added. Example: hasAddedNum 3 with 6 items gives true for 0 to 3 and false for 4 and 5.
		for (int i = 0; i < items.size(); i++) {
			isSelected.put(i, true);
			if (i > hasAddedNum) {
				isSelected.put(i, false);
			}
		}
	}

	public int getCount() {
		return items.size();
	}

	public MobileNavMenu getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public ArrayList<MobileNavMenu> getItems() {
		return items;
	}

	public ArrayList<MobileNavMenu> getSelectedFieldsList() {
		ArrayList<MobileNavMenu> selectedFields = new ArrayList<MobileNavMenu>();
		for (int i = 0; i < hasAddedNum; i++) {
			selectedFields.add(items.get(i));
		}
		return selectedFields;
	}

	public void addAndremove(MobileNavMenu item, int position) {
		// A tap on the "not added" header, matched by both label and name, changes nothing beyond
		// a refresh.
		if (!(LocaleStrings.getString("notAdded").equals(item.getMenuLabel()) && "noAdded".equals(item.getMenuName()))) {

			items.remove(position);
			notifyDataSetChanged();
			// The entry is reinserted at index hasAddedNum. The flag of its old slot decides the
			// direction: an unadded entry raises the count and marks the new boundary true, while
			// an added entry marks the boundary false and lowers the count.
			items.add(hasAddedNum, item);

			if (!isSelected.get(position)) {
				hasAddedNum++;
				isSelected.put(hasAddedNum, true);
			} else {
				isSelected.put(hasAddedNum, false);
				hasAddedNum--;
			}
		}
		notifyDataSetChanged();
	}

	public void insert(MobileNavMenu item, int from, int to) {
		items.remove(from);
		notifyDataSetChanged();
		// An added entry dropped at the boundary or onto an unadded slot leaves the added group,
		// so the boundary shrinks by one.
		if (hasAddedNum == to || !isSelected.get(to)) {
			if (isSelected.get(from)) {
				isSelected.put(hasAddedNum, false);
				hasAddedNum--;
			}
		}
		items.add(to, item);
		notifyDataSetChanged();

	}

	/*
	 * view init(list.item)
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MobileNavMenu item = getItem(position);
		// Recycled rows have their visibility reset first, because header rows hide the title and
		// icon and show firstLetter instead.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.am_rate_drag_item, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.removeIcon = (ImageView) convertView
					.findViewById(R.id.click_remove);
			holder.dragHandle = (ImageView) convertView
					.findViewById(R.id.drag_handle);
			holder.firstLetter = (TextView) convertView
					.findViewById(R.id.firstLetter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.titleText.setVisibility(View.VISIBLE);
			holder.removeIcon.setVisibility(View.VISIBLE);
			holder.dragHandle.setVisibility(View.GONE);
			holder.firstLetter.setVisibility(View.GONE);
		}

		// 区分
		if ("hasAdded".equals(item.getMenuName())
				|| "noAdded".equals(item.getMenuName())) {
			holder.titleText.setVisibility(View.GONE);
			holder.removeIcon.setVisibility(View.GONE);
			holder.dragHandle.setVisibility(View.GONE);
			holder.firstLetter.setVisibility(View.VISIBLE);
			holder.firstLetter.setText(item.getMenuLabel());
		} else {
			// Unadded slots show a green add icon with no drag handle. Added slots show a red
			// remove icon and a handle.
			if (!isSelected.get(position)) {
				holder.dragHandle.setVisibility(View.GONE);
				holder.removeIcon.setImageDrawable(MaterialIcon.getDrawable(
						context, "ic_add", Color.parseColor("#00FF00"), 60));
			} else {
				holder.dragHandle.setVisibility(View.VISIBLE);
				holder.removeIcon.setImageDrawable(MaterialIcon.getDrawable(
						context, "ic_remove", Color.parseColor("#FF0000"), 60));
			}
			holder.titleText.setText(item.getMenuLabel());
		}

		return convertView;
	}

	class ViewHolder {
		TextView titleText;
		TextView firstLetter;
		ImageView removeIcon;
		ImageView dragHandle;
	}
}
