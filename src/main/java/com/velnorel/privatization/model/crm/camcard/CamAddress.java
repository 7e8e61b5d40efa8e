/*
 * Holds the locality and street of one address read from a business card, both as the recognizer
 * returned them.
 */
package com.velnorel.privatization.model.crm.camcard;

/**
 * 名片上的结构化地址
 */
public class CamAddress {

	private String locality;
	private String street;

	public String getLocality() {
		return locality;
	}

	public String getStreet() {
		return street;
	}
}
