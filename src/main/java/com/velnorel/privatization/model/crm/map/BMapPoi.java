/*
 * Holds one point drawn on the map, either a nearby account or a searched place, with its title,
 * address, phone, coordinates, distance and active flag. Every field has a setter, so a point is
 * built empty and filled field by field.
 */
package com.velnorel.privatization.model.crm.map;

/**
 * 地图上标出的一个点（附近客户或检索到的地点）
 */
public class BMapPoi {

	private String accountId;
	private String title;
	private String address;
	private String phone;
	/**
	 * Kept apart as doubles, whereas PoisItem carries both coordinates in one text, so filling a
	 * point from a nearby account means splitting that text.
	 */
	private double longitude;
	private double latitude;
	private int distance;
	private boolean active;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
