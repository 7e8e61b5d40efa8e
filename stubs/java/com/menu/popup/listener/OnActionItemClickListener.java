// Plain stand-in for the action-item popup's click callback, for the project's callers; the same
// call as ItemClickListener under the name the code uses.
package com.menu.popup.listener;

import com.popup.menu.listener.ItemClickListener;

public interface OnActionItemClickListener extends ItemClickListener {
}
