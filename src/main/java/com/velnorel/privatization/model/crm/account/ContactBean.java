/*
 * A user returned by the people picker: id, display name and avatar, each with a getter and
 * setter, plus a selected code.
 */
package com.velnorel.privatization.model.crm.account;

/**
 * 选人页返回的一个用户：用户 id、显示名、头像
 */
public class ContactBean {

	private String userId;
	private String displayName;
	private String headImg;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	// 1 为已选中
	private int selected;

	public int getSelected() {
		return selected;
	}
}
