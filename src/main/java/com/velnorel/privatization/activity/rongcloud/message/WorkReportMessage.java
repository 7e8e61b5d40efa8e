package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中发出的工作报告消息：content为报告内容的JSON，systemType区分日报、周报等.
 */
public class WorkReportMessage extends MessageContent {

	private String entityId;
	private String systemType;
	private String content;
	private String extra;

	public static WorkReportMessage obtain(String entityId, String systemType, String content) {
		WorkReportMessage message = new WorkReportMessage();
		message.entityId = entityId;
		message.systemType = systemType;
		message.content = content;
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

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
