package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;

import com.velnorel.privatization.model.CustomizableLayoutField;

/**
 * A reference list: like a lookup, but holding several records, their ids and names each joined
 * by commas.
 */
public class NewLookupMultipleComponent extends NewLookupComponent {

	public NewLookupMultipleComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
	}
}
