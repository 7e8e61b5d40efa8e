/*
 * Callback that reports a click on a view.
 */
package com.velnorel.privatization.activity;

import android.view.View;

public interface OnViewClickListener {
	public void onViewClick(View view);
}
