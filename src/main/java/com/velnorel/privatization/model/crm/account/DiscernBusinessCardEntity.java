/*
 * Holds the items a business-card recognition returns: name, email, title, URL, fax, mobile, two
 * phones, address, company and QQ. Each is a String read through an upper-case getter, with no
 * setters.
 */
package com.velnorel.privatization.model.crm.account;

/**
 * 服务器名片识别（mobileApp/discernBusinessCard）返回的各项
 */
public class DiscernBusinessCardEntity {

	private String NAME;
	private String EMAIL;
	private String TITLE;
	private String URL;
	private String FAX;
	private String MOBILE;
	private String TEL;
	/**
	 * A second phone number besides TEL.
	 */
	private String TEL2;
	private String ADDR;
	private String COMPANY;
	private String QQ;

	public String getNAME() {
		return NAME;
	}

	public String getEMAIL() {
		return EMAIL;
	}

	public String getTITLE() {
		return TITLE;
	}

	public String getURL() {
		return URL;
	}

	public String getFAX() {
		return FAX;
	}

	public String getMOBILE() {
		return MOBILE;
	}

	public String getTEL() {
		return TEL;
	}

	public String getTEL2() {
		return TEL2;
	}

	public String getADDR() {
		return ADDR;
	}

	public String getCOMPANY() {
		return COMPANY;
	}

	public String getQQ() {
		return QQ;
	}
}
