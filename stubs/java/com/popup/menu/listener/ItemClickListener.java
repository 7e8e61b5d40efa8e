// Plain stand-in for the popup library's item-click callback, for the project's callers; the one
// type behind the popups' many same-shaped listeners (they extend it), so a popup takes just this.
package com.popup.menu.listener;

import android.view.View;
import android.widget.AdapterView;

public interface ItemClickListener {
	void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
