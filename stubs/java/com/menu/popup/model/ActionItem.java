// Plain stand-in for the action-item popup's ActionItem (one row: title, label, icon resource, 0 for
// none), for the project's callers.
package com.menu.popup.model;

public class ActionItem {

	public String title;
	public String label;
	public int iconResId;

	public ActionItem(String title, String label, int iconResId) {
		this.title = title;
		this.label = label;
		this.iconResId = iconResId;
	}
}
