/*
 * Passes the RongContext to TaskPluginModule unchanged and adds no behavior of its own.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imkit.RongContext;

/**
 * 会话扩展栏的“任务”按钮（群聊、讨论组也有）：与 TaskPluginModule 相同，新建任务后发到会话中
 */
public class TaskPlugin extends TaskPluginModule {

	public TaskPlugin(RongContext context) {
		super(context);
	}
}
