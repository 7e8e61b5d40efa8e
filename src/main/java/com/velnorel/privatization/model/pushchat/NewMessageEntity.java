/*
 * Holds one page of notifications; firstResult is the offset to send when asking for the next
 * page.
 */
package com.velnorel.privatization.model.pushchat;

import java.util.List;

/**
 * mobileApp/getMessageNotificationsByTypeNew 的返回：一页消息通知与下一页的起始位置
 */
public class NewMessageEntity {

	private int firstResult;
	private List<MessageNotifyEntityItem> messageList;

	public int getFirstResult() {
		return firstResult;
	}

	public List<MessageNotifyEntityItem> getMessageList() {
		return messageList;
	}
}
