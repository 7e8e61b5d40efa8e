/*
 * Describes one list-view column: field name, type and display label, each with a getter and
 * setter, plus a readable flag.
 */
package com.velnorel.privatization.model;

/**
 * 列表视图中的一个字段：字段名、类型及显示名
 */
public class ListViewField {

	private String fieldName;
	private String fieldType;
	private String displayLabel;
	/**
	 * Starts true, and this class offers no setter for it.
	 */
	private boolean readable = true;// 当前用户可否查看该字段

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	public boolean isReadable() {
		return readable;
	}
}
