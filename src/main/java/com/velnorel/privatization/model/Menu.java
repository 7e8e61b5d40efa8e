/*
 * Immutable home-page tab: its name (an entity name or tab key), shown label and icon, all set
 * once by the constructor, with no setters.
 */
package com.velnorel.privatization.model;

/**
 * 记录首页的一个页签：名称（实体名或页签键）、显示名、图标
 */
public class Menu {

	private String menuName;
	private String menuLabel;
	private String menuIcon;

	public Menu(String menuName, String menuLabel, String menuIcon) {
		this.menuName = menuName;
		this.menuLabel = menuLabel;
		this.menuIcon = menuIcon;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getMenuLabel() {
		return menuLabel;
	}

	public String getMenuIcon() {
		return menuIcon;
	}
}
