/*
 * Message content carrying one text field, which GoldAwardTemplate shows.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

/**
 * 会话中的金币奖励消息.
 */
public class GoldAwardMessage extends MessageContent {

	private String content;

	public String getContent() {
		return content;
	}
}
