/*
 * Shows nearby accounts as expandable groups, with each account's contacts as children, reusing
 * AccountListAdapter with its own row layout and view id prefix. At construction the account rows
 * and the map of contact lists are wrapped into one entity. setClickListeners passes listeners for
 * controls inside the account rows on to the parent class, keyed by each control's id name.
 */
package com.velnorel.privatization.adapter.crm.map;

import android.content.Context;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;

import java.util.List;
import java.util.Map;

/**
 * 附近客户列表：每组一个客户（名称、地址、距离、到这里去、电话、联系人），子项为该客户的联系人
 */
public class NearbyAccountAdapter extends AccountListAdapter {

	public NearbyAccountAdapter(Context context, List<Map<String, String>> accounts,
			Map<String, List<Map<String, String>>> contacts) {
		super(context, entityOf(accounts, contacts), "account_nearby_listview_", R.layout.account_nearby_listview_item,
				null, null);
	}

	private static DynamicAccountExpandableListViewJsonEntity entityOf(List<Map<String, String>> accounts,
			Map<String, List<Map<String, String>>> contacts) {
		DynamicAccountExpandableListViewJsonEntity entity = new DynamicAccountExpandableListViewJsonEntity();
		entity.setData(accounts);
		entity.setContacts(contacts);
		return entity;
	}

	/** 客户行内控件的监听器，key 为控件的 id 名 */
	public void setClickListeners(Map<String, ? extends ItemClickListener> listeners) {
		setViewClickListeners(listeners);
	}
}
