/*
 * Orders row maps by one field: first by group letter with "#" after A to Z, then by the whole
 * value ignoring case, matching the default groups of SortLetterDrawer.
 */
package com.velnorel.privatization.adapter;

import java.util.Comparator;
import java.util.Map;

/**
 * 按某个字段排序列表行：先按索引字母（A-Z，其余归入 #，排在最后），再按字段值
 */
public class FieldComparator implements Comparator<Map<String, String>> {

	private String fieldName;

	public FieldComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		String left = value(lhs);
		String right = value(rhs);
		String leftLetter = SortLetterDrawer.letterOf(left);
		String rightLetter = SortLetterDrawer.letterOf(right);
		// Different letters: "#" always sorts last, so "42" goes after "bob"; otherwise letters
		// compare alphabetically.
		if (!leftLetter.equals(rightLetter)) {
			if ("#".equals(leftLetter)) {
				return 1;
			}
			if ("#".equals(rightLetter)) {
				return -1;
			}
			return leftLetter.compareTo(rightLetter);
		}
		// Same letter: the full values decide without case, so "Bob" and "bob" compare equal.
		return left.compareToIgnoreCase(right);
	}

	private String value(Map<String, String> row) {
		// Null rows, a null field name and missing values all become "", which falls in the "#"
		// group.
		if (row == null || fieldName == null) {
			return "";
		}
		String v = row.get(fieldName);
		return v == null ? "" : v;
	}
}
