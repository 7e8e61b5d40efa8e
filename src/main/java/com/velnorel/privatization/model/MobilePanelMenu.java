/*
 * One home panel from the login panel list, identified by id and name, both read-only with no
 * setters.
 */
package com.velnorel.privatization.model;

import java.io.Serializable;

/**
 * 首页面板（登录时服务器返回的 panelList 中的一项）
 */
public class MobilePanelMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
