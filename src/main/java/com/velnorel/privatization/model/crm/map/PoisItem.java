/*
 * Holds one nearby account exactly as the server returned it, with only getters for the private
 * fields.
 */
package com.velnorel.privatization.model.crm.map;

/**
 * mobileNearAccount/nearBy 返回的一个附近客户：id、名称、位置（"经度,纬度"）、地址、电话、是否活跃、距离（米）
 */
public class PoisItem {

	private String accountId;
	private String accountName;
	/**
	 * Both coordinates in one text, longitude before latitude, split on the comma to get numbers;
	 * for example "12.5,40.25" gives longitude 12.5 and latitude 40.25.
	 */
	private String location;
	public String address;
	private String phone;
	private boolean active;
	private int distance;

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getLocation() {
		return location;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isActive() {
		return active;
	}

	public int getDistance() {
		return distance;
	}
}
