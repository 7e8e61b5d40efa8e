// Plain stand-in for the list popup's item callback, for the project's callers; its callers
// implement onPopupItemClick, which a popup reaches through ItemClickListener.onItemClick.
package com.popupmenu.list.callback;

import android.view.View;
import android.widget.AdapterView;

import com.popup.menu.listener.ItemClickListener;

public interface OnPopupItemClickListener extends ItemClickListener {
	void onPopupItemClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onPopupItemClick(parent, view, position, id);
	}
}
