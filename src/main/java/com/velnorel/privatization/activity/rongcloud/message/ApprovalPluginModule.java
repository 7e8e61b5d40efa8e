/*
 * Adds an approval entry to the RongCloud chat extension panel. A click resolves the chat
 * partner's display name, shows a popup of seven approval kinds, and opens NewApprovalActivity for
 * the chosen kind with the partner preset as approver. When that activity returns result code 1106
 * with an entity id and a non-zero system type, the result is packed into a
 * TaskAndApprovalMessage. That message is sent into the same conversation from a background
 * HandlerThread. onClick stores the conversation type, target id and name in fields that
 * startApproval and the send task read later, so each send goes to the conversation of the latest
 * click.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.rongcloud.RongCloudInitializer;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalPluginModule implements IPluginModule {
	
	/**
	 * Passed when launching the approval editor; onActivityResult here accepts any request code
	 * and filters on the result code alone.
	 */
	private int requestCode=20;
	/**
	 * Worker thread and its handler; every ApprovalSendTask is posted here, so messages are built
	 * and sent off the calling thread, one after another in posting order.
	 */
	HandlerThread handlerThread;
	Handler handler;
	Conversation.ConversationType conversationType;
	
	String targetId;
	String targetName;
	
	public ApprovalPluginModule(RongContext context){
		handlerThread = new HandlerThread("RongDemo");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	@Override
	public Drawable obtainDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.rc_ic_approval_plugin_drawable);
	}

	@Override
	public String obtainTitle(Context context) {
		return context.getString(R.string.rong_provider_approval);
	}

	@Override
	public void onClick(final Fragment currentFragment, final RongExtension extension) {
		// Saved for ApprovalSendTask, which builds the outgoing Message from these fields when it
		// runs, not when it is posted.
		conversationType = extension.getConversationType();
		targetId = extension.getTargetId();
		// The name starts as the raw id; the IM kit cache is tried first and RongCloudInitializer
		// only on a cache miss, so an uncached user with no initializer keeps the id as name.
		targetName = targetId;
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
		// The click handler below identifies an item by comparing the view's tag with these same
		// localized labels, so labels used here and there must stay in step.
		List<MoreWindowItem> popMenuList = new ArrayList<MoreWindowItem>();
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("generalApproval"),LocaleStrings.getString("generalApproval"),"E916"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("leaveApproval"),LocaleStrings.getString("leaveApproval"),"E615"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("overtimeApproval"),LocaleStrings.getString("overtimeApproval"),"E614"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("businessTravelApproval"),LocaleStrings.getString("businessTravelApproval"),"E905"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("costApproval"),LocaleStrings.getString("costApproval"),"E227"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("quoteApproval"),LocaleStrings.getString("quoteApproval"),"E53E"));
		popMenuList.add(new MoreWindowItem(false, LocaleStrings.getString("contractApproval"),LocaleStrings.getString("contractApproval"),"E616"));
		QuickActionPopup.showMenu(currentFragment.getActivity(), currentFragment.getView(), popMenuList , new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the chosen label to the approval type sent to NewApprovalActivity: general
				// 1, leave 2, overtime 3, business travel 4, cost 5, quote 6, contract 7; a tag
				// matching none starts nothing.
				if (v.getTag().equals(LocaleStrings.getString("quoteApproval"))) {
	        		startApproval(6, v, currentFragment, extension);
	        	} else if (v.getTag().equals(LocaleStrings.getString("contractApproval"))) {
	        		startApproval(7, v, currentFragment, extension);
	        	} else if (v.getTag().equals(LocaleStrings.getString("overtimeApproval"))) {
	        		startApproval(3, v, currentFragment, extension);
	        	} else if (v.getTag().equals(LocaleStrings.getString("leaveApproval"))) { // LEAVE
	        		startApproval(2, v, currentFragment, extension);
	        	} else if (v.getTag().equals(LocaleStrings.getString("costApproval"))) { //FINANCE
	        		startApproval(5, v, currentFragment, extension);
	        	} else if (v.getTag().equals(LocaleStrings.getString("businessTravelApproval"))) { // BUSINESS_TRAVEL
	        		startApproval(4, v, currentFragment, extension);
	        	}else if (v.getTag().equals(LocaleStrings.getString("generalApproval"))) {
	        		startApproval(1, v, currentFragment, extension);
	        	}
			}
		});
	}
	
	/**
	 * Launches through the extension so the editor's result comes back to this module's
	 * onActivityResult; the target id is passed with a "027-" prefix as approver id and the
	 * resolved name as approver name.
	 */
	private void startApproval(int approvalType, View v, Fragment currentFragment, RongExtension extension) {
		Intent intent = new Intent(v.getContext(), NewApprovalActivity.class);
		intent.putExtra("approvalType", approvalType);
		intent.putExtra("pageTransParam", "addApprovalParam");
		intent.putExtra("rongChannel", "rongMessage");
		intent.putExtra("approverId", "027-" + targetId);
		intent.putExtra("approverName", targetName);
		extension.startActivityForPluginResult(intent, requestCode, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A message is sent only when data exists, entityId is non-empty and systemType is
		// non-zero, which is also the default when that extra is absent.
		if (resultCode == 1106) {	
			if (data != null) {
				String entityId = data.getStringExtra("entityId");
				int systemType = data.getIntExtra("systemType", 0);
				if (entityId != null && !"".equals(entityId) && systemType != 0) {
					String message = data.getStringExtra("message");
					// The extra JSON carries entityId, the fixed entityName "Approval" and
					// systemType as text, e.g. entityId 42 and systemType 3 give the values "42",
					// "Approval" and "3".
					Map<String, String> entityInfoMap = new HashMap<String, String>();
					entityInfoMap.put("entityId", entityId);
					entityInfoMap.put("entityName", "Approval");
					entityInfoMap.put("systemType", String.valueOf(systemType));
					// Posting hands the send to the worker thread instead of running it on the
					// thread that delivered the activity result.
					handler.post(new ApprovalSendTask(
							entityId, String.valueOf(systemType), message, JsonUtils.toJson(entityInfoMap)));
				}	
			}	
		}
	}
	
	/**
	 * Holds one result's values; targetId and conversationType are read from the outer module at
	 * run time.
	 */
	class ApprovalSendTask implements Runnable {
		
		String entityId;
		String systemType;
		String message;
		String extra;
		
		public ApprovalSendTask(String entityId, String systemType, String message, String extra) {
			this.entityId = entityId;
			this.systemType = systemType;
			this.message = message;
			this.extra = extra;
		}
		
		@Override
		public void run() {
			// The fixed fourth argument is "true" here and "false" in TaskPluginModule's send
			// task, which otherwise builds the same message type.
			TaskAndApprovalMessage aTaskAndApprovalMessage = TaskAndApprovalMessage.obtain(
					entityId, systemType, message, "true");
			aTaskAndApprovalMessage.setExtra(extra);
			
			// Sends only while connected; otherwise the task ends and nothing is sent or reported.
			if (RongIM.getInstance().getCurrentConnectionStatus()
					.equals(ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
				Message aMessage = Message.obtain(targetId, conversationType, 
						aTaskAndApprovalMessage);
				// The localized string is the push content; the callbacks are empty, so the
				// outcome of the send is not acted on.
				RongIM.getInstance().sendMessage(aMessage, LocaleStrings.getString("aApprovalMessage"), null, new ISendMessageCallback() {
					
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
