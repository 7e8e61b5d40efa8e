// Plain stand-in for the RongCloud IM kit's RongExtension (the chat input bar, which knows its
// conversation and starts a plugin's activity for a result), for the project's callers.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class RongExtension extends LinearLayout {

	private Conversation.ConversationType conversationType;
	private String targetId;

	public RongExtension(Context context) {
		super(context);
	}

	public RongExtension(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setConversation(Conversation.ConversationType conversationType, String targetId) {
		this.conversationType = conversationType;
		this.targetId = targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule plugin) {
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}
}
