package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中引用某个模块记录的消息.
 */
public class ModuleRecordReferenceMessage extends MessageContent {

	private String entityLabel;
	private String content;

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getContent() {
		return content;
	}
}
