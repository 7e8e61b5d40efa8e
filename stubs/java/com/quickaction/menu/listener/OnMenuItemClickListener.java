// Plain stand-in for the quick-action menu's item callback, for the project's callers; unlike the
// popup menu's one its callers implement onItemClick, so it is ItemClickListener under this name.
package com.quickaction.menu.listener;

import com.popup.menu.listener.ItemClickListener;

public interface OnMenuItemClickListener extends ItemClickListener {
}
