// Plain stand-in for the dialog library's button callback, for the project's callers; the one type
// behind the dialogs' same-shaped ActionCallbacks, so a dialog takes just this.
package com.widget.dialog.callback;

public interface ActionCallback {
	void onAction();
}
