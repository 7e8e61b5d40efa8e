/*
 * Shows a list of strings as a drop-down popup below an anchor view and passes item taps to an
 * optional listener. The constructor inflates the popup layout and attaches an inner adapter that
 * reads the caller's list by reference, not a copy. It then sizes the window to the widest row and
 * wraps the layout in a PopupWindow. showAt displays the window, and a tap on any row goes to the
 * listener and then closes the popup.
 */
package com.velnorel.privatization.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnorel.privatization.R;

import java.util.List;

public class ListPopupMenu implements AdapterView.OnItemClickListener {

	private PopupWindow popupWindow;
	private List<String> items;
	private Context context;
	private LayoutInflater inflater;
	private int offsetX;
	private int offsetY;
	private ListView listView;
	private PopupMenuAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;

	/**
	 * A type of -1 keeps the layout's own background and any other value applies the rounded
	 * shape; the offsets are only stored here and used later by showAt.
	 */
	public ListPopupMenu(Context context, List<String> items, int type,
			int offsetX, int offsetY) {
		super();
		this.context = context;
		this.offsetX = offsetX;
		this.offsetY = offsetY;

		this.items = items;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popmenuView = this.inflater.inflate(R.layout.popmenu_view, null);

		if (type != -1) {
			popmenuView
					.setBackgroundResource(R.drawable.popup_menu_bg_shape);
		}

		listView = (ListView) popmenuView.findViewById(R.id.pupmenu_view_listView);
		adapter = new PopupMenuAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The adapter must be assigned before this call, because measureContentWidth reads it to
		// work out the window width; the height wraps the content.
		popupWindow = new PopupWindow(popmenuView, measureContentWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A fully transparent drawable gives the window a background without drawing anything over
		// the layout's own.
		ColorDrawable cd = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(cd);
	}

	/**
	 * Inflates a fresh row for each item, measures it with no size limit and keeps the widest,
	 * then adds 30 pixels; rows of 120 and 200 pixels give 230, and an empty list gives 30.
	 */
	public int measureContentWidth() {
		int w = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View itemView = adapter.getView(i, null, null);
			itemView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			if (itemView.getMeasuredWidth() > w)
				w = itemView.getMeasuredWidth();
		}
		return w + 30;
	}

	/**
	 * The listener runs first, while the popup is still showing, and the popup is closed whether
	 * or not a listener was set.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(parent, view, position, id);
		}
		dismiss();
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener itemListener) {
		this.itemClickListener = itemListener;
	}

	/**
	 * Focus and outside touch are set after the window is shown, so update() is needed to apply
	 * them to the visible window.
	 */
	public void showAt(View parent) {
		popupWindow.showAsDropDown(parent, offsetX, offsetY);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	private final class PopupMenuAdapter extends BaseAdapter {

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

		/**
		 * Rows are recycled through a holder kept in the view tag, so the label is looked up only
		 * when a new row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.popmenu_item_view, null);
				holder = new ItemViewHolder();
				convertView.setTag(holder);
				holder.label = (TextView) convertView
						.findViewById(R.id.popmenu_item_view_popmenuitem_tv);
			}

			else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			holder.label.setText(items.get(position));

			return convertView;
		}

		private final class ItemViewHolder {
			TextView label;
		}
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

}
