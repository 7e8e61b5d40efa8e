/*
 * A returned record as a list of fields; the list starts empty and has no setter.
 */
package com.velnorel.privatization.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器返回的一条记录：字段列表
 */
public class ResultRecordBean {

	private List<ResultFieldBean> fields = new ArrayList<ResultFieldBean>();

	public List<ResultFieldBean> getFields() {
		return fields;
	}
}
