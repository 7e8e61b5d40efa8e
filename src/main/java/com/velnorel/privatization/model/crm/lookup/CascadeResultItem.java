package com.velnorel.privatization.model.crm.lookup;

/**
 * A record a cascade points at: its id and shown name.
 */
public class CascadeResultItem {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
