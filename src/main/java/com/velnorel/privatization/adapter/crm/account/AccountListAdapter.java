/*
 * Drives an expandable account list: each group is an account row bound from a template layout
 * through DynamicListViewAdapter's static helpers, and each child is a contact found by the
 * account's "accountId" in the contacts map. Group views get field text, a sort header, control
 * listeners, a row click and the OnGetViewListener callback, in that order. Child views use a
 * fixed layout and report clicks to the contact listener. setData replaces both data sets together
 * and refreshes.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.SortLetterDrawer;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户列表适配器：组为客户（按模板布局，id 为“前缀 + 字段名”），子项为该客户的联系人
 */
public class AccountListAdapter extends BaseExpandableListAdapter {

	/**
	 * Id prefix of the fixed contact layout, so contact fields bind to ids starting with this
	 * text.
	 */
	private static final String CONTACT_PREFIX = "ContactDLV$";

	private Context context;
	private List<Map<String, String>> accounts;
	/**
	 * Contacts per account, keyed by the account's "accountId" value.
	 */
	private Map<String, List<Map<String, String>>> contacts;
	private String prefix;
	private int layoutId;
	private String sortField;
	private String sortLetterViewId;
	private OnGetViewListener onGetViewListener;
	private ItemClickListener onItemClickListener;
	private ItemClickListener accountItemClickListener;
	/**
	 * Starts empty so groups get no control listeners until set.
	 */
	private Map<String, ? extends ItemClickListener> viewClickListeners = new HashMap<String, ItemClickListener>();
	private SortLetterDrawer sortLetterDrawer = new SortLetterDrawer();

	public AccountListAdapter(Context context, DynamicAccountExpandableListViewJsonEntity entity, String prefix,
			int layoutId, String sortField, String sortLetterViewId) {
		this.context = context;
		this.prefix = prefix == null ? "" : prefix;
		this.layoutId = layoutId;
		this.sortField = sortField;
		this.sortLetterViewId = sortLetterViewId;
		// The constructor goes through setData, so null inputs get the same empty defaults.
		setData(entity == null ? null : entity.getData(), entity == null ? null : entity.getContacts());
	}

	/** 换成新的客户及联系人数据并刷新 */
	public void setData(List<Map<String, String>> accounts, Map<String, List<Map<String, String>>> contacts) {
		// Nulls become empty collections so counts and lookups never see null.
		this.accounts = accounts == null ? new ArrayList<Map<String, String>>() : accounts;
		this.contacts = contacts == null ? new HashMap<String, List<Map<String, String>>>() : contacts;
		notifyDataSetChanged();
	}

	public void setNewData(List<Map<String, String>> accounts, Map<String, List<Map<String, String>>> contacts) {
		setData(accounts, contacts);
	}

	public void updateData(List<Map<String, String>> accounts, Map<String, List<Map<String, String>>> contacts) {
		setData(accounts, contacts);
	}

	public void setOnGetViewListener(OnGetViewListener onGetViewListener) {
		this.onGetViewListener = onGetViewListener;
	}

	public void setOnItemClickListener(ItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/** 联系人（子项）的单击监听器 */
	public void setAccountItemClickListener(ItemClickListener accountItemClickListener) {
		this.accountItemClickListener = accountItemClickListener;
	}

	/** 客户行内控件的监听器，key 为控件的 id 名 */
	public void setViewClickListeners(Map<String, ? extends ItemClickListener> listeners) {
		this.viewClickListeners = listeners == null ? new HashMap<String, ItemClickListener>() : listeners;
	}

	/**
	 * These setters all replace the same map of group control listeners.
	 */
	public void setSubViewClickListeners(Map<String, ? extends ItemClickListener> listeners) {
		setViewClickListeners(listeners);
	}

	public void setChildClickListeners(Map<String, ? extends ItemClickListener> listeners) {
		setViewClickListeners(listeners);
	}

	public void setOnItemControlClickListenerMap(Map<String, ? extends ItemClickListener> listeners) {
		setViewClickListeners(listeners);
	}

	public void setItemControlListeners(Map<String, ? extends ItemClickListener> listeners) {
		setViewClickListeners(listeners);
	}

	/** 首个索引为 section 的客户，没有时返回 -1 */
	public int getPositionForSection(int section) {
		// Uses the shared static helper, so lookup grouping matches the headers drawn in
		// getGroupView.
		return DynamicListViewAdapter.positionForSection(accounts, section, sortField, sortLetterDrawer);
	}

	@Override
	public int getGroupCount() {
		return accounts.size();
	}

	private List<Map<String, String>> contactsOf(int groupPosition) {
		// An account with no entry, or no "accountId", gets a new empty list and shows zero
		// children.
		List<Map<String, String>> list = contacts.get(accounts.get(groupPosition).get("accountId"));
		return list == null ? new ArrayList<Map<String, String>>() : list;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return contactsOf(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return accounts.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return contactsOf(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within the group and hasStableIds returns false, so ids carry no
		// meaning across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		// Final so the click listener reports this account map.
		final Map<String, String> row = accounts.get(groupPosition);
		DynamicListViewAdapter.bindRow(context, view, prefix, row);
		// Header visibility compares with the previous account in the same list, so accounts must
		// already be sorted by the sort field to get one header per group.
		DynamicListViewAdapter.displaySortLetter(context, view, sortLetterViewId, accounts, groupPosition, sortField,
				sortLetterDrawer);
		DynamicListViewAdapter.bindControls(context, view, viewClickListeners, row);
		if (onItemClickListener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onClick(v, row);
				}
			});
		}
		if (onGetViewListener != null) {
			// Last, so the callback can override anything bound above.
			onGetViewListener.onGetView(groupPosition, view, parent, row);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.account_contact_list_activity_contact_listview_item_view,
					parent, false);
		}
		final Map<String, String> contact = contactsOf(groupPosition).get(childPosition);
		DynamicListViewAdapter.bindRow(context, view, CONTACT_PREFIX, contact);
		// Contacts are not grouped, so the contact layout's sort letter view, when present, is
		// always hidden.
		View letterView = DynamicListViewAdapter.findViewByName(context, view, CONTACT_PREFIX + "tvSortLetter");
		if (letterView != null) {
			letterView.setVisibility(View.GONE);
		}
		// Set on every child and checks accountItemClickListener at click time, so setting that
		// listener later still takes effect.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountItemClickListener != null) {
					accountItemClickListener.onClick(v, contact);
				}
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Lets children receive clicks from the list.
		return true;
	}
}
