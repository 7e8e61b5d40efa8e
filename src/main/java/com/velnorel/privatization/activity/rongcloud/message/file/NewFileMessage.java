package com.velnorel.privatization.activity.rongcloud.message.file;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中的文件消息：文件名与下载地址.
 */
public class NewFileMessage extends MessageContent {

	private String name;
	private String fileUrl;

	public String getName() {
		return name;
	}

	public String getFileUrl() {
		return fileUrl;
	}
}
