package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;

import com.velnorel.privatization.model.CustomizableLayoutField;

/**
 * An amount of money: a number field that takes decimals.
 */
public class NewMoneyComponent extends NewNumberComponent {

	public NewMoneyComponent(Context context, CustomizableLayoutField field, Cell cell, String entityName,
			String pageStatus, boolean isDistinguish) {
		super(context, field, cell, entityName, pageStatus, isDistinguish);
	}
}
