package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中发出的任务或审批消息：isApproval为"true"时是审批，"false"时是任务.
 */
public class TaskAndApprovalMessage extends MessageContent {

	private String entityId;
	private String systemType;
	private String content;
	private String isApproval;
	private String extra;

	public static TaskAndApprovalMessage obtain(String entityId, String systemType, String content, String isApproval) {
		TaskAndApprovalMessage message = new TaskAndApprovalMessage();
		message.entityId = entityId;
		message.systemType = systemType;
		message.content = content;
		message.isApproval = isApproval;
		return message;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getSystemType() {
		return systemType;
	}

	public String getContent() {
		return content;
	}

	public String getIsApproval() {
		return isApproval;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
