// Plain stand-in for the obfuscated popup item callback com.b.b.b.c, for the project's callers; its
// callers implement a(...), which a popup reaches through ItemClickListener.onItemClick.
package com.b.b.b;

import android.view.View;
import android.widget.AdapterView;

import com.popup.menu.listener.ItemClickListener;

public interface c extends ItemClickListener {
	void a(AdapterView<?> parent, View view, int position, long id);

	@Override
	default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		a(parent, view, position, id);
	}
}
