package com.velnorel.privatization.model;

import java.io.Serializable;

/**
 * One entry of a pick list: the shown label, the stored number, and whether it is preselected on
 * a new record.
 */
public class PickListEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private int value;
	private boolean isDefault;

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
