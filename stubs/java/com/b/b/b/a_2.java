// Plain stand-in for the obfuscated dialog button callback com.b.b.b.a_2, for the project's
// callers; its callers implement a(), which a dialog reaches through ActionCallback.onAction.
package com.b.b.b;

import com.widget.dialog.callback.ActionCallback;

public interface a_2 extends ActionCallback {
	void a();

	@Override
	default void onAction() {
		a();
	}
}
