/*
 * Adds a task entry to the RongCloud chat extension panel. A click resolves the chat partner's
 * name and opens EventActivity straight into task creation with the partner preset as principal,
 * without a menu. When that activity returns result code 1106 with an entity id and a non-zero
 * system type, a TaskAndApprovalMessage is built and sent to the same conversation on a background
 * HandlerThread. onClick stores the conversation type and target id in fields that the send task
 * reads when it runs.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.rongcloud.RongCloudInitializer;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback.ISendMessageCallback;
import io.rong.imlib.RongIMClient.ConnectionStatusListener;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class TaskPluginModule implements IPluginModule {
	
	private int requestCode=20;
	
	/**
	 * Worker thread and handler; each TaskSendTask is posted here and runs in posting order.
	 */
	Handler handler;
	HandlerThread handlerThread;
	/**
	 * The RongContext from construction, used as the launch context for EventActivity.
	 */
	private Context context;
	
	Conversation.ConversationType conversationType;
	String targetId;
	
	public TaskPluginModule(RongContext context){
		this.context = context;
		handlerThread = new HandlerThread("RongDemo");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	@Override
	public Drawable obtainDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.rc_ic_task_plugin_drawable);
	}

	@Override
	public String obtainTitle(Context context) {
		return context.getString(R.string.rong_provider_task);
	}

	@Override
	public void onClick(final Fragment currentFragment, final RongExtension extension) {
		conversationType = extension.getConversationType();
		targetId = extension.getTargetId();
		// Falls back to the raw id; the cache is consulted first, then RongCloudInitializer only
		// when the cache misses.
		String targetName = targetId;
		UserInfo targetInfo = RongContext.getInstance().getUserInfoFromCache(targetId);
		if (targetInfo == null) {
    		if (RongCloudInitializer.getInstance() != null) {
    			targetInfo = RongCloudInitializer.getInstance().getUserInfo(targetId);
    		}
    		if (targetInfo != null) {
    			targetName = targetInfo.getName();
    		}
		} else {
			targetName = targetInfo.getName();
		}
		
		// Opens the event editor with system type code 4 and the localized task label; the
		// principal id gets the same "027-" prefix the approval plugin gives approvers.
		Intent intent = new Intent(context, EventActivity.class);
		intent.putExtra("systemTypeCode", 4);
		intent.putExtra("menuLabel", LocaleStrings.getString("activityTypeTask"));
		intent.putExtra("pageTransParam", "addEventParam");
		intent.putExtra("rongChannel", "rongMessage");
		intent.putExtra("principalId", "027-" + targetId);
		intent.putExtra("principalName", targetName);
		// Launched through the extension so the result returns to this module's onActivityResult.
		extension.startActivityForPluginResult(intent, requestCode, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; missing data, an empty entityId or a systemType of 0, the
		// default for an absent extra, sends nothing.
		if (resultCode == 1106) {
			if (data != null) {
				String entityId = data.getStringExtra("entityId");
				int systemType = data.getIntExtra("systemType", 0);
				if (entityId != null && !"".equals(entityId) && systemType != 0) {
					String message = data.getStringExtra("message");
					// Extra JSON: entityId, the fixed entityName "Task" and systemType as text.
					Map<String, String> entityInfoMap = new HashMap<String, String>();
					entityInfoMap.put("entityId", entityId);
					entityInfoMap.put("entityName", "Task");
					entityInfoMap.put("systemType", String.valueOf(systemType));
					handler.post(new TaskSendTask(
							entityId, String.valueOf(systemType), message, JsonUtils.toJson(entityInfoMap)));				
				}
			}
		}
	}
	
	/**
	 * Holds one result's values; targetId and conversationType come from the outer module when it
	 * runs.
	 */
	class TaskSendTask implements Runnable {
		
		String entityId;
		String systemType;
		String message;
		String extra;
		
		public TaskSendTask(String entityId, String systemType, String message, String extra) {
			this.entityId = entityId;
			this.systemType = systemType;
			this.message = message;
			this.extra = extra;
		}
		
		@Override
		public void run() {
			// The fixed fourth argument is "false" here and "true" in ApprovalPluginModule's send
			// task.
			TaskAndApprovalMessage aTaskAndApprovalMessage = TaskAndApprovalMessage.obtain(
					entityId, systemType, message, "false");
			aTaskAndApprovalMessage.setExtra(extra);
			
			// Sends only while connected; otherwise the task ends and nothing is sent or reported.
			if (RongIM.getInstance().getCurrentConnectionStatus()
					.equals(ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
				Message aMessage = Message.obtain(targetId, conversationType, 
						aTaskAndApprovalMessage);
				// The localized string is the push content; the callbacks are empty, so the result
				// of the send is not acted on.
				RongIM.getInstance().sendMessage(aMessage, LocaleStrings.getString("aTaskMessage"), null, new ISendMessageCallback() {
					
					@Override
					public void onSuccess(Message arg0) {
						
					}
					
					@Override
					public void onError(Message arg0, ErrorCode arg1) {
						
					}
					
					@Override
					public void onAttached(Message arg0) {
						
					}
				});
			}
		}	
		
	}
	
}
