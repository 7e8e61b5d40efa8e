/*
 * One notice from the home notice component: its activity id, system code and label, an avatar,
 * the owning user, modification time, content and deadline, all plain strings with getters only.
 */
package com.velnorel.privatization.model.crm;

/**
 * mobileHome/getNoticeCompData 返回的一条公告
 */
public class NoticeSuccessBean {

	private String activityId;

	private String systemCode;

	private String systemLabel;

	private String myAvatar;

	private String owningUser;

	private String modifiedOn;

	private String content;

	private String noticeDeadline;

	public String getActivityId() {
		return activityId;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getSystemLabel() {
		return systemLabel;
	}

	public String getMyAvatar() {
		return myAvatar;
	}

	public String getOwningUser() {
		return owningUser;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public String getContent() {
		return content;
	}

	public String getNoticeDeadline() {
		return noticeDeadline;
	}
}
