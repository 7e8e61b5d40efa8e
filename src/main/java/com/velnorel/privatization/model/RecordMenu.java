/*
 * One entry of a record page's create menu: a label, the id of the group it belongs to, and a
 * parent flag marking group heading rows.
 */
package com.velnorel.privatization.model;

/**
 * 记录首页“新建”菜单的一项：名称、所属分组（fresh、approval、task ...），分组标题项 parent 为 true
 */
public class RecordMenu {

	private String menuId;
	private String menuLabel;
	private String parentId;
	private boolean parent;
	private int eventTypeCode = -1;

	public RecordMenu(String menuLabel, String parentId, boolean parent) {
		// The constructor always leaves menuId empty and eventTypeCode at -1, and neither has a
		// setter.
		this.menuId = "";
		this.menuLabel = menuLabel;
		this.parentId = parentId;
		this.parent = parent;
	}

	public String getMenuId() {
		return menuId;
	}

	public String getMenuLabel() {
		return menuLabel;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isParent() {
		return parent;
	}

	public int getEventTypeCode() {
		return eventTypeCode;
	}

	/** 弹出菜单中显示的文字 */
	@Override
	public String toString() {
		return menuLabel;
	}
}
