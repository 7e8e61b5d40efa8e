/*
 * Carries a count and entity name fixed at construction; with no setters, each change needs a new
 * instance.
 */
package com.velnorel.privatization.model;

/**
 * 事件总线消息：某个页签（实体）的记录数有变化，首页据此刷新角标
 */
public class CustomizableHomeNumber {

	private int count;
	private String entityName;

	public CustomizableHomeNumber(int count, String entityName) {
		this.count = count;
		this.entityName = entityName;
	}

	public int getCount() {
		return count;
	}

	public String getEntityName() {
		return entityName;
	}
}
