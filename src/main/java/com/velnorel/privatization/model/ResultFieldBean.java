/*
 * One field of a returned record: a name and a value of any type, so callers must cast the value.
 */
package com.velnorel.privatization.model;

/**
 * 记录中的一个字段：字段名与值
 */
public class ResultFieldBean {

	private String fieldName;
	private Object value;

	public String getFieldName() {
		return fieldName;
	}

	public Object getValue() {
		return value;
	}
}
