/*
 * One choice's label and value, with getters only; serializable because the serializable field
 * description keeps a list of them.
 */
package com.velnorel.privatization.layout.components.customizable;

import java.io.Serializable;

/**
 * One choice of a multi-option field.
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
