/*
 * A preset list filter: a shown name and its criteria string, Serializable with a fixed
 * serialVersionUID so stored forms stay compatible.
 */
package com.velnorel.privatization.model;

import java.io.Serializable;

/**
 * 列表的预设筛选：显示名称与其查询条件
 */
public class MobileListFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String criteria;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
}
