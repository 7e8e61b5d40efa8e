/*
 * Record message with one more string, isApproval. obtain fills the inherited package-private
 * fields and the flag, which is stored as given and not parsed.
 */
package com.velnorel.privatization.activity.rongcloud.message;

/**
 * 会话中发出的任务或审批消息：isApproval为"true"时是审批，"false"时是任务.
 */
public class TaskAndApprovalMessage extends RecordMessage {

	private String isApproval;

	public static TaskAndApprovalMessage obtain(String entityId, String systemType, String content, String isApproval) {
		TaskAndApprovalMessage message = new TaskAndApprovalMessage();
		message.entityId = entityId;
		message.systemType = systemType;
		message.content = content;
		message.isApproval = isApproval;
		return message;
	}

	public String getIsApproval() {
		return isApproval;
	}
}
