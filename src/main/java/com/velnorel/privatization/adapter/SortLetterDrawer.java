/*
 * Maps a sort field value to its list group key.
 */
package com.velnorel.privatization.adapter;

/**
 * 列表分组索引的取值：默认取排序字段值的首字母（A-Z，其余为 #）；
 * 日期时间值（yyyy-MM-dd ...）取日期部分，列表按天分组
 */
public class SortLetterDrawer {

	public String draw(String value) {
		// A value starting with four digits, dash, two digits, dash, two digits groups by its
		// first ten characters.
		if (value != null && value.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			return value.substring(0, 10);
		}
		return letterOf(value);
	}

	public static String letterOf(String value) {
		if (value == null || value.length() == 0) {
			return "#";
		}
		// Only A to Z after upper-casing count as letters; digits, symbols and other scripts go to
		// "#".
		char c = Character.toUpperCase(value.charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}
}
