/*
 * Holds one popup menu entry with no setters; QuickActionPopup's menu methods show its label and
 * put its tag on the tapped row view.
 */
package com.velnorel.privatization.widget.morewindow;

/**
 * 弹出菜单的一项：tag 用来识别点击的是哪一项，label 显示给用户，icon 为图标码点
 */
public class MoreWindowItem {

	private boolean selected;

	private String tag;

	private String label;

	private String icon;

	public MoreWindowItem(boolean selected, String tag, String label, String icon) {
		this.selected = selected;
		this.tag = tag;
		this.label = label;
		this.icon = icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	public String getIcon() {
		return icon;
	}
}
