/*
 * Record message with no fields of its own; obtain fills the inherited entityId, systemType and
 * content and leaves extra null.
 */
package com.velnorel.privatization.activity.rongcloud.message;

/**
 * 会话中发出的工作报告消息：content为报告内容的JSON，systemType区分日报、周报等.
 */
public class WorkReportMessage extends RecordMessage {

	public static WorkReportMessage obtain(String entityId, String systemType, String content) {
		WorkReportMessage message = new WorkReportMessage();
		message.entityId = entityId;
		message.systemType = systemType;
		message.content = content;
		return message;
	}
}
