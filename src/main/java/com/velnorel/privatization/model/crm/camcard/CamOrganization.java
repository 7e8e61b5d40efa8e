/*
 * Holds the name of one organization printed on a business card.
 */
package com.velnorel.privatization.model.crm.camcard;

/**
 * 名片上的单位
 */
public class CamOrganization {

	private String name;

	public String getName() {
		return name;
	}
}
