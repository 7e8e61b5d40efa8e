package com.velnorel.privatization.model;

import java.util.UUID;

/**
 * A record id made on the device: a three-digit type prefix, a dash and a unique part. Type 0
 * gives "000-...", which the edit lists read as a row not yet saved on the server.
 */
public class ID {

	private final String value;

	private ID(String value) {
		this.value = value;
	}

	public static ID newID(int type) {
		return new ID(String.format("%03d-%s", type, UUID.randomUUID().toString().replace("-", "")));
	}

	@Override
	public String toString() {
		return value;
	}
}
