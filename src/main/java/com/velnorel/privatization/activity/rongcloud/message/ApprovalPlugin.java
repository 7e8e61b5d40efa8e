/*
 * Passes the RongContext straight to ApprovalPluginModule and adds no behavior of its own.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imkit.RongContext;

/**
 * 会话扩展栏的“审批”按钮：与 ApprovalPluginModule 相同，新建审批后发到会话中
 */
public class ApprovalPlugin extends ApprovalPluginModule {

	public ApprovalPlugin(RongContext context) {
		super(context);
	}
}
