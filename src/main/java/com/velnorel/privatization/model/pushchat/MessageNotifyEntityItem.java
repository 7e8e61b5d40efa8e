/*
 * Holds one message notification as listed by the server: type, title, linked record and its
 * entity, sender, time, read state and approval-flow data. Only the unread flag can change after
 * parsing, through setUnRead, so a shown item can be marked read without reloading.
 */
package com.velnorel.privatization.model.pushchat;

/**
 * 一条消息通知（mobileApp/getMessageNotificationsByTypeNew 的 messageList 的一项）
 */
public class MessageNotifyEntityItem {

	private String msgId;
	private String msgType;
	// 通知的标题（如 "【周报】张三"）
	private String content;
	// 关联记录的内容（工作报告为 {"sumUp":..,"plan":..}）
	private String recordContent;
	private String entityName;
	private String entityLabel;
	// 关联记录的 id，前缀表示实体（如 "004-" 为活动）
	private String relatedId;
	private String sender;
	private String senderHeadImg;
	// 毫秒
	private long time;
	private boolean unRead;
	// 审批流消息的 JSON（CustomizableListViewJsonEntity）
	private String auditFlowData;

	public String getMsgId() {
		return msgId;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getContent() {
		return content;
	}

	public String getRecordContent() {
		return recordContent;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public String getSender() {
		return sender;
	}

	public String getSenderHeadImg() {
		return senderHeadImg;
	}

	public long getTime() {
		return time;
	}

	public boolean isUnRead() {
		return unRead;
	}

	public void setUnRead(boolean unRead) {
		this.unRead = unRead;
	}

	public String getAuditFlowData() {
		return auditFlowData;
	}
}
