// Plain stand-in for the quick-action popup's item-click callback, for the project's callers; the
// same call as ItemClickListener under the name the code uses.
package com.popup.quickaction.callback;

import com.popup.menu.listener.ItemClickListener;

public interface OnPopupItemClickListener extends ItemClickListener {
}
