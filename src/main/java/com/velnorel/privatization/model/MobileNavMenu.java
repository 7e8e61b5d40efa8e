/*
 * One navigation menu entry from the login response: entity name, label, URL, icon code and a
 * selected flag. It is built either empty or through the full constructor and is read only through
 * getters.
 */
package com.velnorel.privatization.model;

import java.io.Serializable;

/**
 * 导航菜单（登录时服务器返回的 allMenu / navMenu3.1 中的一项）
 */
public class MobileNavMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	private String menuName;// 实体名，如 Account

	private String menuLabel;// 显示名称

	private String menuURL;

	private String menuIcon;// 图标编码，如 E421

	/**
	 * Fixed at construction; there is no setter, so a changed selection needs a new instance.
	 */
	private boolean selected;

	public MobileNavMenu() {
	}

	public MobileNavMenu(String menuName, String menuLabel, String menuURL,
			String menuIcon, boolean selected) {
		this.menuName = menuName;
		this.menuLabel = menuLabel;
		this.menuURL = menuURL;
		this.menuIcon = menuIcon;
		this.selected = selected;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getMenuLabel() {
		return menuLabel;
	}

	public String getMenuURL() {
		return menuURL;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public boolean isSelected() {
		return selected;
	}
}
