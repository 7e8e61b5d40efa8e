/*
 * Holds one chart component's data: an id and a nested value with the chart type, name, field type
 * and a list of result maps. Both classes are Serializable with fixed version ids.
 */
package com.velnorel.privatization.model.crm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mobileHome/getChartCompData 返回的一个图表组件数据
 */
public class ChartSuccessBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private ChartValue value;

	public String getId() {
		return id;
	}

	public ChartValue getValue() {
		return value;
	}

	/**
	 * 图表的类型、名称、数据类型与数据（每项含 name、value 等）
	 */
	public static class ChartValue implements Serializable {

		private static final long serialVersionUID = 1L;

		private String type;

		private String sName;

		private String fieldType;

		/**
		 * Values are Object, so each entry's name, value and other keys need casting by the
		 * reader.
		 */
		private ArrayList<HashMap<String, Object>> result;

		public String getType() {
			return type;
		}

		public String getSName() {
			return sName;
		}

		public String getFieldType() {
			return fieldType;
		}

		public ArrayList<HashMap<String, Object>> getResult() {
			return result;
		}
	}
}
