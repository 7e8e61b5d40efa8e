package com.velnorel.privatization.layout.components.editable;

import android.content.Context;
import android.widget.TextView;

/**
 * A lookup field of the editable layout: the shown name and, in a hidden view, the record id.
 */
public class LookupComponent extends MobileBaseLayoutComponent {

	private TextView valueTextView;
	private TextView lookupIdTextView;

	public LookupComponent(Context context) {
		valueTextView = new TextView(context);
		lookupIdTextView = new TextView(context);
	}

	@Override
	public void setValue(String value) {
		valueTextView.setText(value);
	}

	public void setIdValue(String idValue) {
		lookupIdTextView.setText(idValue);
	}

	public TextView getLookupIdTextView() {
		return lookupIdTextView;
	}
}
