package com.velnorel.privatization.model.crm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The records a duplicate check found: the columns to show (title, each with "name" and "label")
 * and the matching records (data).
 */
public class AllRepeatCustomInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Map<String, String>> title = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	public List<Map<String, String>> getTitle() {
		return title;
	}

	public List<Map<String, String>> getData() {
		return data;
	}
}
