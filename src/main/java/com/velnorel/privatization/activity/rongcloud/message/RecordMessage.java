/*
 * Shared base for record messages. entityId, systemType and content are package-private, so the
 * obtain methods of subclasses in this package fill them directly; only extra has a public setter.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中发出的一条记录（任务、审批、工作报告）的消息共用的内容：记录id、类型、内容及附加信息.
 */
public abstract class RecordMessage extends MessageContent {

	String entityId;
	String systemType;
	String content;
	private String extra;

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
