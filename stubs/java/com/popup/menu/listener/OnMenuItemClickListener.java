// Plain stand-in for the popup menu's menu-item callback, for the project's callers; its callers
// implement onMenuItemClick, which a popup reaches through ItemClickListener.onItemClick.
package com.popup.menu.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnMenuItemClickListener extends ItemClickListener {
	void onMenuItemClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onMenuItemClick(parent, view, position, id);
	}
}
