/*
 * Holds the stored IM profile of one user: the IM user id, shown name, portrait and status, plus a
 * numeric id.
 */
package com.velnorel.privatization.model.rongim;

/**
 * 本地保存的IM用户信息.
 */
public class UserInfos {

	/**
	 * A boxed Long, so it can be null where a primitive long would default to zero.
	 */
	private Long id;
	private String userid;
	private String username;
	private String portrait;
	private String status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
