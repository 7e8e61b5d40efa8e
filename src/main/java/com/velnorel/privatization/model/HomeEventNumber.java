/*
 * Event-bus message with a record count for the home tab at tabIndex; only the count has a getter.
 */
package com.velnorel.privatization.model;

/**
 * 事件总线消息：客户首页某个页签（按序号）的记录数
 */
public class HomeEventNumber {

	private int count;
	private int tabIndex;

	public HomeEventNumber(int count, int tabIndex) {
		this.count = count;
		this.tabIndex = tabIndex;
	}

	public int getCount() {
		return count;
	}

}
