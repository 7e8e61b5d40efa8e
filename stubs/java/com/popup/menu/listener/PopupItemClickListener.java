// Plain stand-in for the popup menu's item-click callback, for the project's callers; the same call
// as ItemClickListener under the name the code uses.
package com.popup.menu.listener;

public interface PopupItemClickListener extends ItemClickListener {
}
