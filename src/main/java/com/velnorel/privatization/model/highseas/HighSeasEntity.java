/*
 * Holds the name and id of one account pool. Both are set once in the constructor, name first, and
 * cannot change afterwards.
 */
package com.velnorel.privatization.model.highseas;

/**
 * 一个客户公海（客户池）：名称与id
 */
public class HighSeasEntity {

	private String highSeaName;
	private String highSeaId;

	public HighSeasEntity(String highSeaName, String highSeaId) {
		this.highSeaName = highSeaName;
		this.highSeaId = highSeaId;
	}

	public String getHighSeaName() {
		return highSeaName;
	}

	public String getHighSeaId() {
		return highSeaId;
	}
}
