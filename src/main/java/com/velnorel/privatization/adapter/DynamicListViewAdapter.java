/*
 * Turns a list of string maps into list rows built from one layout template, finding each row's
 * views by resource id name at runtime. getView reuses or inflates the row, fills text views from
 * the row's fields, shows or hides the group header, wires control and row clicks, and finally
 * hands the view to the optional OnGetViewListener. The data list, sort field and SortLetterDrawer
 * are shared by the inner DefaultSortLetterDisplayer, getSortLetter and getPositionForSection, so
 * all three see the same grouping. The public static helpers take every input as a parameter, so
 * other adapters can bind rows the same way.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnorel.privatization.model.DynamicListViewJsonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态列表适配器：每行按模板布局生成，布局中 id 为“前缀 + 字段名”的 TextView 显示该行同名字段的值；
 * 可按排序字段在 sortLetterViewId 指定的视图上显示分组索引（首字母或日期）；
 * 行内控件（按 id 名）可挂单击监听器。
 */
public class DynamicListViewAdapter extends BaseAdapter {

	protected Context context;
	protected List<Map<String, String>> data;
	protected String prefix;
	protected int layoutId;
	protected String sortField;
	protected String sortLetterViewId;
	protected OnGetViewListener onGetViewListener;
	protected ItemClickListener onItemClickListener;
	/**
	 * Starts empty so bindControls loops zero times until listeners are set; keys are view id
	 * names, not numeric ids.
	 */
	protected Map<String, ? extends ItemClickListener> itemControlListeners = new HashMap<String, ItemClickListener>();
	/**
	 * Decides each row's group key for the header display, getSortLetter and
	 * getPositionForSection, so replacing it changes all three.
	 */
	protected SortLetterDrawer sortLetterDrawer = new SortLetterDrawer();
	/**
	 * As an inner class it reads the adapter's fields when display runs, so later setNewData or
	 * setSortLetterDrawer calls take effect on the next getView.
	 */
	protected DefaultSortLetterDisplayer sortLetterDisplayer = new DefaultSortLetterDisplayer();

	public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String prefix, int layoutId,
			String sortField, String sortLetterViewId) {
		this.context = context;
		// A null entity or null data list becomes an empty list, so getCount returns 0 instead of
		// throwing.
		this.data = entity == null || entity.getData() == null ? new ArrayList<Map<String, String>>() : entity.getData();
		// With no prefix, id names are the bare field names.
		this.prefix = prefix == null ? "" : prefix;
		this.layoutId = layoutId;
		this.sortField = sortField;
		this.sortLetterViewId = sortLetterViewId;
	}

	public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String prefix, int layoutId,
			String sortField, String sortLetterViewId, OnGetViewListener onGetViewListener) {
		this(context, entity, prefix, layoutId, sortField, sortLetterViewId);
		this.onGetViewListener = onGetViewListener;
	}

	public Context getContext() {
		return context;
	}

	public List<Map<String, String>> getData() {
		return data;
	}

	/** 换成新的数据并刷新 */
	public void setNewData(List<Map<String, String>> newData) {
		this.data = newData == null ? new ArrayList<Map<String, String>>() : newData;
		// Makes the attached list view call getCount and getView again against the new list.
		notifyDataSetChanged();
	}

	public void setOnGetViewListener(OnGetViewListener onGetViewListener) {
		this.onGetViewListener = onGetViewListener;
	}

	public void setOnItemClickListener(ItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/** 行内控件的监听器，key 为控件的 id 名 */
	public void setOnItemControlClickListenerMap(Map<String, ? extends ItemClickListener> listeners) {
		this.itemControlListeners = listeners == null ? new HashMap<String, ItemClickListener>() : listeners;
	}

	public void setSortLetterDrawer(SortLetterDrawer sortLetterDrawer) {
		// The drawer must stay non-null while a sort field is set, because sortLetterOf calls draw
		// on it.
		this.sortLetterDrawer = sortLetterDrawer;
	}

	public void setSortLetterDisplayer(DefaultSortLetterDisplayer sortLetterDisplayer) {
		this.sortLetterDisplayer = sortLetterDisplayer;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the data list changes.
		return position;
	}

	/** 某行的分组索引（排序字段值的首字母或日期） */
	public String getSortLetter(int position) {
		return sortLetterOf(data, position, sortField, sortLetterDrawer);
	}

	/** 首个索引为 section 的行，没有时返回 -1 */
	public int getPositionForSection(int section) {
		return positionForSection(data, section, sortField, sortLetterDrawer);
	}

	/** rows 中某行的分组索引（排序字段值经 drawer 取首字母或日期）；没有排序字段或越界时为 null */
	public static String sortLetterOf(List<Map<String, String>> rows, int position, String sortField,
			SortLetterDrawer drawer) {
		// Returns null when no sort field is set or the position is outside the list, which also
		// covers looking up the row before position 0.
		if (sortField == null || sortField.length() == 0 || position < 0 || position >= rows.size()) {
			return null;
		}
		// A missing field passes null to draw; the default drawer maps that to "#".
		return drawer.draw(rows.get(position).get(sortField));
	}

	/** rows 中首个索引为 section 的行，没有时返回 -1 */
	public static int positionForSection(List<Map<String, String>> rows, int section, String sortField,
			SortLetterDrawer drawer) {
		// Linear scan that draws every row until a match, so each call costs one draw per row
		// checked.
		for (int i = 0; i < rows.size(); i++) {
			String letter = sortLetterOf(rows, i, sortField, drawer);
			// The section is a character code compared with the key's upper-cased first character:
			// section 66 ('B') matches key "B", and section 35 matches the "#" group.
			if (letter != null && letter.length() > 0 && Character.toUpperCase(letter.charAt(0)) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with attachToRoot false so the parent's layout params apply while the list
			// itself adds the view.
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		Map<String, String> row = data.get(position);
		bindRow(context, view, prefix, row);
		// Runs after bindRow, so if the sort letter view also matches a field id, the group key
		// text replaces the field value.
		sortLetterDisplayer.display(view, position);
		bindControls(view, row);
		if (onItemClickListener != null) {
			// Captured so a click reports the row bound in this call; a recycled view gets a new
			// listener when it is rebound.
			final Map<String, String> clickRow = row;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onClick(v, clickRow);
				}
			});
		}
		if (onGetViewListener != null) {
			// Called last so the callback sees the fully bound view and can override any text or
			// listener set above.
			onGetViewListener.onGetView(position, view, parent, row);
		}
		return view;
	}

	protected void bindControls(View view, Map<String, String> row) {
		bindControls(context, view, itemControlListeners, row);
	}

	/** 行内控件（按 id 名）挂上单击监听器，单击时交给该行数据 */
	public static void bindControls(Context context, View view, Map<String, ? extends ItemClickListener> listeners,
			final Map<String, String> row) {
		for (Map.Entry<String, ? extends ItemClickListener> entry : listeners.entrySet()) {
			// Names with no matching id, or no such view in this row, are skipped.
			View control = findViewByName(context, view, entry.getKey());
			if (control != null) {
				final ItemClickListener listener = entry.getValue();
				control.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(v, row);
					}
				});
			}
		}
	}

	/** 把一行数据填入 id 为“前缀 + 字段名”或“前缀 + tv + 字段名（首字母大写）”的 TextView（按钮除外） */
	public static void bindRow(Context context, View view, String prefix, Map<String, String> row) {
		if (row == null) {
			return;
		}
		for (Map.Entry<String, String> field : row.entrySet()) {
			// Each field is tried under two id names; for prefix "a_" and field "name" these are
			// "a_name" and "a_tvName".
			for (String idName : new String[] { prefix + field.getKey(), DynamicViewBinder.tvIdName(prefix, field.getKey()) }) {
				View target = findViewByName(context, view, idName);
				// Button extends TextView, so it is excluded explicitly to keep button labels; a
				// null field value is shown as an empty string.
				if (target instanceof TextView && !(target instanceof Button)) {
					((TextView) target).setText(field.getValue() == null ? "" : field.getValue());
				}
			}
		}
	}

	public static View findViewByName(Context context, View root, String idName) {
		// getIdentifier returns 0 for an unknown name, which maps to null; a known id absent from
		// this row also yields null from findViewById.
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		return id == 0 ? null : root.findViewById(id);
	}

	/** 分组索引的显示：每组第一行显示索引，其余行隐藏 */
	public class DefaultSortLetterDisplayer {

		public void display(View view, int position) {
			displaySortLetter(context, view, sortLetterViewId, data, position, sortField, sortLetterDrawer);
		}
	}

	/** 在行内 id 名为 sortLetterViewId 的视图上显示 rows 中该行的分组索引：每组第一行显示，其余行隐藏 */
	public static void displaySortLetter(Context context, View view, String sortLetterViewId,
			List<Map<String, String>> rows, int position, String sortField, SortLetterDrawer drawer) {
		if (sortLetterViewId == null || sortLetterViewId.length() == 0) {
			return;
		}
		View letterView = findViewByName(context, view, sortLetterViewId);
		if (letterView == null) {
			return;
		}
		String letter = sortLetterOf(rows, position, sortField, drawer);
		String previous = position > 0 ? sortLetterOf(rows, position - 1, sortField, drawer) : null;
		// A header shows only where the key differs from the previous row's: keys A, A, B show it
		// at positions 0 and 2 and hide it at 1. A null key hides it.
		if (letter != null && !letter.equals(previous)) {
			letterView.setVisibility(View.VISIBLE);
			if (letterView instanceof TextView) {
				((TextView) letterView).setText(letter);
			}
		} else {
			// GONE rather than INVISIBLE so hidden headers take no space; setting it every call
			// also resets recycled rows.
			letterView.setVisibility(View.GONE);
		}
	}
}
