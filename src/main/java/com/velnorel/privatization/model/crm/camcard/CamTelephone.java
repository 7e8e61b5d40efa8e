/*
 * Holds one phone number from a card with its type tags. The tags come as a list, so one number
 * can carry several of them, for example both work and voice.
 */
package com.velnorel.privatization.model.crm.camcard;

import java.util.List;

/**
 * 名片上的一个电话：号码及类型标记（cellular、work、voice、facsimile ...）
 */
public class CamTelephone {

	private List<String> type;
	private String number;

	public List<String> getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}
}
