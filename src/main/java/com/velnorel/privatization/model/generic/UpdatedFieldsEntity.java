package com.velnorel.privatization.model.generic;

/**
 * A main-record field the server changed after a detail row was deleted, with its new value.
 */
public class UpdatedFieldsEntity {

	private String name;
	private int value;

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}
}
