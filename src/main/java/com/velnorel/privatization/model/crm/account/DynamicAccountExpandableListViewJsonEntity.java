/*
 * Carries an account list page together with each account's contacts, grouped under the account id
 * so an expandable list can show them as child rows of that account.
 */
package com.velnorel.privatization.model.crm.account;

import com.velnorel.privatization.model.DynamicListViewJsonEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户列表数据：客户行，以及按客户id分组的联系人
 */
public class DynamicAccountExpandableListViewJsonEntity extends DynamicListViewJsonEntity {

	/**
	 * Starts as an empty map, so callers can read it without a null check unless setContacts
	 * replaces it with null.
	 */
	private Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();

	public Map<String, List<Map<String, String>>> getContacts() {
		return contacts;
	}

	public void setContacts(Map<String, List<Map<String, String>>> contacts) {
		this.contacts = contacts;
	}
}
