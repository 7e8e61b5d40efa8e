/*
 * Message content that references a module record by id, name and label, plus display text. The
 * fields are set only through obtain, and there are no setters.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中引用某个模块记录的消息.
 */
public class ModuleRecordReferenceMessage extends MessageContent {

	private String entityId;
	private String entityName;
	private String entityLabel;
	private String content;

	/**
	 * Stores the values as given; RongContactsActivity passes the label as content when none was
	 * supplied.
	 */
	public static ModuleRecordReferenceMessage obtain(String entityId, String entityName, String entityLabel,
			String content) {
		ModuleRecordReferenceMessage message = new ModuleRecordReferenceMessage();
		message.entityId = entityId;
		message.entityName = entityName;
		message.entityLabel = entityLabel;
		message.content = content;
		return message;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getContent() {
		return content;
	}
}
