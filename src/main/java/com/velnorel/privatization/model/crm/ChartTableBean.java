/*
 * Holds one table component's data: an id and a nested value with a type, a portal name and a
 * result map whose table entry is the table's HTML.
 */
package com.velnorel.privatization.model.crm;

import java.io.Serializable;
import java.util.HashMap;

/**
 * mobileHome/getChartCompData 返回的一个表格组件数据，result 中的 table 为表格 html
 */
public class ChartTableBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private TableValue value;

	public String getId() {
		return id;
	}

	public TableValue getValue() {
		return value;
	}

	public static class TableValue implements Serializable {

		private static final long serialVersionUID = 1L;

		private String type;

		private String portalName;

		/**
		 * Values are Object, so the table entry must be cast to String before use.
		 */
		private HashMap<String, Object> result;

		public String getType() {
			return type;
		}

		public String getPortalName() {
			return portalName;
		}

		public HashMap<String, Object> getResult() {
			return result;
		}
	}
}
