/*
 * Holds list-view rows, each a map of field name to value, with the field definitions and the
 * names of fields to show.
 */
package com.velnorel.privatization.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * mobileApp/queryListView 返回的列表数据：记录行、列表字段及显示字段
 */
public class DynamicListViewJsonEntity {

	/**
	 * The lists start empty, so these getters return null only if setData is given null.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private List<ListViewField> fieldList = new ArrayList<ListViewField>();
	private List<String> showFieldList = new ArrayList<String>();

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}

	public List<ListViewField> getFieldList() {
		return fieldList;
	}

	public List<String> getShowFieldList() {
		return showFieldList;
	}

}
