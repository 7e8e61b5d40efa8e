/*
 * Message content holding only a file name, which NewFileTemplate displays.
 */
package com.velnorel.privatization.activity.rongcloud.message.file;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中的文件消息.
 */
public class NewFileMessage extends MessageContent {

	private String name;

	public String getName() {
		return name;
	}
}
