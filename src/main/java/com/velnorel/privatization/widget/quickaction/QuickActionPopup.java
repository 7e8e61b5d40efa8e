/*
 * Static helpers that show a ListPopupWindow under an anchor view and return it. Every public
 * entry point ends in the private adapter-based show, which sizes, wires and shows the popup; they
 * differ only in how they turn their input into rows: plain strings, strings with a check mark on
 * the current one, ActionItem labels, a title header, or menu objects whose identifying tag is
 * written onto the tapped row view before a View.OnClickListener is called. Many public methods
 * forward unchanged to another.
 */
package com.velnorel.privatization.widget.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.RecordMenu;
import android.widget.TextView;

import com.menu.popup.model.ActionItem;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of text items under an anchor view; a tapped item closes the popup and goes to the
 * listener with its position.
 */
public class QuickActionPopup {

	/**
	 * Plain string rows with no header; showPopup, showListPopup, showItems, showPopupList and
	 * showList with the same parameters all come here.
	 */
	public static ListPopupWindow show(Context context, View anchor, List<String> items, List<Integer> icons,
			final ItemClickListener listener) {
		return show(context, anchor, items, listener, (View) null);
	}

	/**
	 * Wraps the strings in the platform's one-line list item adapter; a null prompt means no
	 * header row.
	 */
	private static ListPopupWindow show(Context context, View anchor, List<String> items,
			final ItemClickListener listener, View prompt) {
		return show(context, anchor, new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items),
				listener, prompt);
	}

	/**
	 * Central builder every entry point reaches. The popup is modal, so it takes input focus while
	 * open; a tapped row dismisses it before the listener runs, so the listener may open another
	 * popup.
	 */
	private static ListPopupWindow show(Context context, View anchor, ListAdapter adapter,
			final ItemClickListener listener, View prompt) {
		final ListPopupWindow popup = new ListPopupWindow(context);
		popup.setAnchorView(anchor);
		// wide enough for its words where the anchor is a small button
		popup.setContentWidth(Math.max(anchor.getWidth(), (int) (200 * context.getResources().getDisplayMetrics().density)));
		popup.setAdapter(adapter);
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
			}
		});
		popup.setPromptView(prompt);
		popup.show();
		return popup;
	}

	public static ListPopupWindow showPopup(Context context, View anchor, List<String> items, List<Integer> icons,
			ItemClickListener listener) {
		return show(context, anchor, items, icons, listener);
	}

	public static ListPopupWindow showListPopup(Context context, View anchor, List<String> items,
			List<Integer> icons, ItemClickListener listener) {
		return show(context, anchor, items, icons, listener);
	}

	/**
	 * 文字选项的弹出列表，当前选中的一项（checkedText）前加"✓"
	 */
	public static ListPopupWindow showTextItems(Context context, View anchor, List<String> items, List<Integer> icons,
			String checkedText, ItemClickListener listener) {
		// Marks by equals, so every item equal to checkedText is marked and a null checkedText
		// marks none; items must hold no null. Rows keep their order, so listener positions index
		// the original list.
		List<String> shown = new ArrayList<String>();
		for (String item : items) {
			shown.add(item.equals(checkedText) ? "\u2713 " + item : item);
		}
		return show(context, anchor, shown, icons, listener);
	}

	/**
	 * ActionItem的弹出列表（显示其label），当前项（title等于currentTitle）前加"✓"
	 */
	public static ListPopupWindow showActionItems(Context context, View anchor, List<Integer> icons,
			String currentTitle, List<ActionItem> items, ItemClickListener listener) {
		List<String> shown = new ArrayList<String>();
		for (ActionItem item : items) {
			// The current item is chosen by title but shown by label, so currentTitle is compared
			// against a field the user never sees; positions match items.
			shown.add(item.title.equals(currentTitle) ? "\u2713 " + item.label : item.label);
		}
		return show(context, anchor, shown, icons, listener);
	}

	/**
	 * 列表弹窗，selected 为当前选中的一项（高亮显示）
	 */
	public static ListPopupWindow showListPopup(Context context, View anchor, List<String> items,
			List<Integer> icons, String selected, ItemClickListener listener) {
		// Selection is set after show; e.g. selected "B" in [A, B, C] highlights index 1, and a
		// value not in the list leaves nothing selected.
		ListPopupWindow popup = show(context, anchor, items, icons, listener);
		int index = items.indexOf(selected);
		if (index >= 0) {
			popup.setSelection(index);
		}
		return popup;
	}

	/**
	 * 以 tag 区分各项的菜单弹窗：点中的一项（其 tag 为 tags 中对应的值）交给 listener
	 */
	private static ListPopupWindow showTagged(Context context, View anchor, List<String> labels,
			final List<String> tags, final View.OnClickListener listener) {
		// No icons and no header. The tapped position picks the matching tag, which becomes the
		// row view's tag before the listener gets that view, so tags must be at least as long as
		// labels.
		return show(context, anchor, labels, null, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setTag(tags.get(position));
				if (listener != null) {
					listener.onClick(view);
				}
			}
		});
	}

	/**
	 * 新建事件的菜单，点中项的 tag 为其 menuLabel
	 */
	public static ListPopupWindow showEventItems(Context context, View anchor,
			List<CreateEventItemInfo> items, View.OnClickListener listener) {
		List<String> labels = new ArrayList<String>();
		if (items != null) {
			for (CreateEventItemInfo item : items) {
				labels.add(item.getMenuLabel());
			}
		}
		// Labels serve as their own tags, so the listener reads the menu label back from
		// view.getTag(); a null list gives an empty popup.
		return showTagged(context, anchor, labels, labels, listener);
	}

	public static ListPopupWindow showMenuPopup(Context context, View anchor,
			List<CreateEventItemInfo> items, View.OnClickListener listener) {
		return showEventItems(context, anchor, items, listener);
	}

	/**
	 * 菜单弹窗，点中项的 tag 为 MoreWindowItem 的 tag
	 */
	public static ListPopupWindow showMenuItems(Context context, View anchor,
			List<MoreWindowItem> items, View.OnClickListener listener) {
		// Unlike showEventItems, items must not be null; labels and tags are filled in the same
		// order so a position maps to both.
		List<String> labels = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		for (MoreWindowItem item : items) {
			labels.add(item.getLabel());
			tags.add(item.getTag());
		}
		return showTagged(context, anchor, labels, tags, listener);
	}

	/**
	 * 带标题的弹出列表（标题为 null 时不显示）
	 */
	public static ListPopupWindow show(Context context, View anchor, List<String> items, Object title,
			ItemClickListener listener) {
		// Only a non-empty String makes a header; null, an empty string or any other type of
		// object shows none.
		TextView prompt = null;
		if (title instanceof String && !"".equals(title)) {
			prompt = new TextView(context);
			prompt.setText((String) title);
			prompt.setPadding(24, 16, 24, 16);
		}
		return show(context, anchor, items, listener, prompt);
	}

	public static ListPopupWindow showWithTitle(Context context, View anchor, List<String> items, String title,
			ItemClickListener listener) {
		// showWithTitle, showTitledItems and showLabeledPopup forward here unchanged.
		return show(context, anchor, items, (Object) title, listener);
	}

	public static ListPopupWindow showTitledItems(Context context, View anchor, List<String> items, String title,
			ItemClickListener listener) {
		return show(context, anchor, items, (Object) title, listener);
	}

	public static ListPopupWindow showLabeledPopup(Context context, View anchor, List<String> items, String title,
			ItemClickListener listener) {
		return show(context, anchor, items, (Object) title, listener);
	}

	public static ListPopupWindow showItems(Context context, View anchor, List<String> items, List<Integer> icons,
			ItemClickListener listener) {
		return show(context, anchor, items, icons, listener);
	}

	public static ListPopupWindow showPopupList(Context context, View anchor, List<String> items,
			List<Integer> icons, ItemClickListener listener) {
		return show(context, anchor, items, icons, listener);
	}

	/**
	 * 带标题、当前项（checkedText）前加"✓"的弹出列表
	 */
	public static ListPopupWindow show(Context context, View anchor, List<String> items, String title,
			String checkedText, ItemClickListener listener) {
		// Marks matches the same way as showTextItems, then adds the title header; positions still
		// index items.
		List<String> shown = new ArrayList<String>();
		for (String item : items) {
			shown.add(item.equals(checkedText) ? "\u2713 " + item : item);
		}
		return show(context, anchor, shown, (Object) title, listener);
	}

	public static ListPopupWindow showWithSelection(Context context, View anchor, List<String> items, String title,
			String checkedText, ItemClickListener listener) {
		// Forwards unchanged to the titled, check-marked show.
		return show(context, anchor, items, title, checkedText, listener);
	}

	public static ListPopupWindow showCheckedListPopup(Context context, View anchor, List<String> items,
			List<Integer> icons, String checkedText, ItemClickListener listener) {
		// Forwards unchanged; the icons list goes on to showTextItems.
		return showTextItems(context, anchor, items, icons, checkedText, listener);
	}

	/**
	 * 菜单项（新建活动的类型、新建报告的类型……）的弹出列表：点中的一项以一个控件交给 listener，
	 * 控件的 tag 为该项的标识（CreateEventItemInfo 为菜单名，MoreWindowItem 为其 tag）
	 */
	public static ListPopupWindow show(Context context, View anchor, final List<?> menuItems,
			final View.OnClickListener listener) {
		List<String> labels = new ArrayList<String>();
		final List<String> tags = new ArrayList<String>();
		// A null list gives an empty popup; with no rows, the adapter and click code below that
		// read menuItems are never reached.
		for (Object item : menuItems == null ? new ArrayList<Object>() : menuItems) {
			if (item instanceof CreateEventItemInfo) {
				labels.add(((CreateEventItemInfo) item).getMenuLabel());
				tags.add(((CreateEventItemInfo) item).getMenuLabel());
			} else if (item instanceof MoreWindowItem) {
				labels.add(((MoreWindowItem) item).getLabel());
				tags.add(((MoreWindowItem) item).getTag());
			} else {
				// Any other object is shown and tagged by String.valueOf.
				labels.add(String.valueOf(item));
				tags.add(String.valueOf(item));
			}
		}
		// 分组标题（RecordMenu 的 parent 项，如 freshSplitter）显示为一条分隔线，不可点
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
			@Override
			public boolean isEnabled(int position) {
				// Checked against menuItems rather than labels, which works because labels were
				// built from it in the same order and length.
				return !(menuItems.get(position) instanceof RecordMenu && ((RecordMenu) menuItems.get(position)).isParent());
			}

			@Override
			public int getViewTypeCount() {
				// Two view types keep a separator from being recycled as a text row or the
				// reverse: type 0 is an ArrayAdapter text row, type 1 a bare View.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return isEnabled(position) ? 0 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (isEnabled(position)) {
					return super.getView(position, convertView, parent);
				}
				// Thanks to the view types, a recycled convertView here is a separator too; the
				// line is at least 2 px high.
				View line = convertView != null ? convertView : new View(parent.getContext());
				line.setMinimumHeight(2);
				line.setBackgroundColor(Color.LTGRAY);
				return line;
			}
		};
		return show(context, anchor, adapter, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The plain tag is set first; for a RecordMenu the keyed tags then add its id,
				// parent id and event type code, so a listener can read view.getTag() and the
				// keyed tags together.
				view.setTag(tags.get(position));
				Object item = menuItems.get(position);
				if (item instanceof RecordMenu) {
					// 记录首页的新建菜单：分组标题不响应；其余项带上 id、分组及事件类型
					RecordMenu menu = (RecordMenu) item;
					if (menu.isParent()) {
						// A parent row returns before the listener even if a click reaches it.
						return;
					}
					view.setTag(R.id.tag_key_entity, menu.getMenuId());
					view.setTag(R.id.tag_key_entity_type, menu.getParentId());
					view.setTag(R.id.tag_key_type_code, menu.getEventTypeCode());
				}
				// Unlike the other helpers there is no null check here, so listener must be set.
				listener.onClick(view);
			}
		}, null);
	}

	/**
	 * showCreateMenu, showFreshTypeMenu, showMenu, showMoreWindow and the List<?> showPopup all
	 * forward unchanged to the menu-object show.
	 */
	public static ListPopupWindow showCreateMenu(Context context, View anchor, List<?> menuItems,
			View.OnClickListener listener) {
		return show(context, anchor, menuItems, listener);
	}

	public static ListPopupWindow showFreshTypeMenu(Context context, View anchor, List<?> menuItems,
			View.OnClickListener listener) {
		return show(context, anchor, menuItems, listener);
	}

	public static ListPopupWindow showMenu(Context context, View anchor, List<?> menuItems,
			View.OnClickListener listener) {
		return show(context, anchor, menuItems, listener);
	}

	/** 当前选中的一项（checkedText）前加"✓"的弹出列表 */
	public static ListPopupWindow showWithSelected(Context context, View anchor, List<String> items,
			List<Integer> icons, String checkedText, ItemClickListener listener) {
		// Goes through showCheckedListPopup to showTextItems, so marking follows the same equals
		// rule; showPopupWithSelection does the same.
		return showCheckedListPopup(context, anchor, items, icons, checkedText, listener);
	}

	public static ListPopupWindow showPopupWithSelection(Context context, View anchor, List<String> items,
			List<Integer> icons, String checkedText, ItemClickListener listener) {
		return showCheckedListPopup(context, anchor, items, icons, checkedText, listener);
	}

	public static ListPopupWindow showList(Context context, View anchor, List<String> items, List<Integer> icons,
			ItemClickListener listener) {
		return show(context, anchor, items, icons, listener);
	}

	/** “更多”菜单（MoreWindowItem 列表），点中的一项以其 tag 交给 listener */
	public static ListPopupWindow showMoreWindow(Context context, View anchor, List<?> items,
			View.OnClickListener listener) {
		return show(context, anchor, items, listener);
	}

	public static ListPopupWindow showPopup(Context context, View anchor, List<?> menuItems,
			View.OnClickListener listener) {
		return show(context, anchor, menuItems, listener);
	}
}
