/*
 * Collects login state through setters only: the user's email, phone, name, organisation, encoded
 * password and a state code. The class has no getters.
 */
package com.velnorel.privatization.model;

/**
 * 登录状态（账号、密码为编码后的值）.
 */
public class MyLoginStateBean {

	private String emailAddress;
	private String mobilePhone;
	private String userName;
	private String organizationName;
	/**
	 * Stores whatever string it is given; no encoding happens in this class.
	 */
	private String userPwd;
	private int loginState;

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}
}
