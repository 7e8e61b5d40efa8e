/*
 * Holds one sharing entry: who shared, to whom, and when. sharedOn is kept as the text the server
 * sent and is not parsed.
 */
package com.velnorel.privatization.model.workteam;

/**
 * 一条共享记录（mobileApp/getSharingHistory 的一项）：谁在何时共享给了谁
 */
public class SharingHistory {

	private String sharedBy;
	private String sharedTo;
	private String sharedOn;

	public String getSharedBy() {
		return sharedBy;
	}

	public String getSharedTo() {
		return sharedTo;
	}

	public String getSharedOn() {
		return sharedOn;
	}
}
