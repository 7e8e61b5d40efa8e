/*
 * Pairs a menu label with an int type code; getters only, and serializable like the other models.
 */
package com.velnorel.privatization.model;

import java.io.Serializable;

/**
 * 新建事件的菜单项（mobileApp/getEventNavMenu 返回的一项）：显示名称与事件类型码
 */
public class CreateEventItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String menuLabel;

	private int menuURL;// 事件类型码 systemTypeCode

	public String getMenuLabel() {
		return menuLabel;
	}

	public int getMenuURL() {
		return menuURL;
	}
}
