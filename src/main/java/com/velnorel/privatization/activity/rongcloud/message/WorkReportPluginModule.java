/*
 * Adds a work-report entry to the RongCloud chat extension panel. At construction it requests the
 * report type menu from the server and keeps only the day, week and month report types. A click
 * resolves the chat partner's name, shows those types in a popup and opens NewFreshActivity for
 * the chosen one with the partner as report approver. A result with request code 20 and result
 * code 5005 carrying an entity id and non-zero system type becomes a WorkReportMessage sent to the
 * conversation on a background HandlerThread. The menu fills asynchronously, so a click before the
 * server answers hands the popup an empty list.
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

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.rongcloud.RongCloudInitializer;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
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

public class WorkReportPluginModule implements IPluginModule {
	
	private int requestCode=20;
	HandlerThread handlerThread;
	/**
	 * Worker thread and handler; each WorkReportSendTask is posted here and runs in posting order.
	 */
	Handler handler;
	Conversation.ConversationType conversationType;
	
	String targetId;
	String targetName;
	/**
	 * Filled only by loadMenuItems' response callback; onClick reads it to build the popup and to
	 * map a tapped tag back to its item.
	 */
	private List<CreateEventItemInfo> menuItems;
	
	public WorkReportPluginModule(RongContext context){
		handlerThread = new HandlerThread("RongDemo");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		menuItems = new ArrayList<CreateEventItemInfo>();
		// The request starts right away; the list stays empty until it succeeds, and stays empty
		// if the response reports an error.
		loadMenuItems(context);
	}
	
	@Override
	public Drawable obtainDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.rc_ic_approval_plugin_drawable);
	}

	@Override
	public String obtainTitle(Context context) {
		return context.getString(R.string.rong_work_report_provider);
	}

	@Override
	public void onClick(final Fragment currentFragment, final RongExtension extension) {
		conversationType = extension.getConversationType();
		targetId = extension.getTargetId();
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
		
		QuickActionPopup.showFreshTypeMenu(currentFragment.getActivity(), currentFragment.getView(), menuItems ,new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares the tapped view's tag with each item's label; every item with that
				// label starts the editor, so a label repeated in the list opens it more than
				// once.
				for (CreateEventItemInfo acreateEventItem : menuItems) {
					if (v.getTag().equals(acreateEventItem.getMenuLabel())) {
						// The item's getMenuURL value is the int passed on as the dynamic type
						// code.
						startFreshActivity(acreateEventItem.getMenuURL(),
								acreateEventItem.getMenuLabel(), v, currentFragment, 
								extension);
					}
				}	
	        }
		});
	}
	
	/**
	 * Opens the report editor through the extension so the result returns here, passing the target
	 * as report approver with the "027-" id prefix.
	 */
	private void startFreshActivity(int systemTypeCode, String label, View v, Fragment currentFragment, RongExtension extension) {
		Intent intent = new Intent(v.getContext(), NewFreshActivity.class);
		intent.putExtra("dynamic_type", systemTypeCode);
		intent.putExtra("fromPageActivity", "RongIMWorkReport");
		intent.putExtra("reportApproverId", "027-" + targetId);
		intent.putExtra("reportApproverName", targetName);
		extension.startActivityForPluginResult(intent, requestCode, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the task and approval plugins this checks the request code too, e.g. request 20
		// with result 5005 passes, while result 1106 does not.
		if (requestCode == this.requestCode && resultCode == 5005) {
			if (data != null) {
				String entityId = data.getStringExtra("entityId");
				int systemType = data.getIntExtra("systemType", 0);
				if (entityId != null && !"".equals(entityId) && systemType != 0) {
					// The text is read from the messageContent extra, not the message extra the
					// other plugins use.
					String message = data.getStringExtra("messageContent");
					String reportApprover = data.getStringExtra("reportApprover");
					String reportTime = data.getStringExtra("reportTime");
					// The extra JSON holds only reportApprover and reportTime; entityId and
					// systemType go into the message itself.
					Map<String, String> entityInfoMap = new HashMap<String, String>();
					entityInfoMap.put("reportApprover", reportApprover);
					entityInfoMap.put("reportTime", reportTime);
					handler.post(new WorkReportSendTask(
							entityId, String.valueOf(systemType), message, JsonUtils.toJson(entityInfoMap)));
				}	
			}	
		}
	}
	
	/**
	 * Posts with no parameters; an error response is shown as a toast with the server's message,
	 * otherwise the list is parsed and filtered into menuItems.
	 */
	private void loadMenuItems(final RongContext context) {
		HttpUtils.post("mobileFresh/getTypeMenus", 
			    null, new JsonResponseHandler() {
			    	
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(context, JsonUtils.getErrorMessage(response));
				} else {
					
					List<CreateEventItemInfo> alist = JsonUtils.fromJson(response, new TypeToken<List<CreateEventItemInfo>>() {}); 
					
					for (CreateEventItemInfo acreateEventItemInfo : alist) {
						// Matching is by exact localized label, so only server labels equal to the
						// day, week or month report strings are kept and every other type is
						// dropped.
						if(LocaleStrings.getString("freshTypeDayReport").equals(acreateEventItemInfo.getMenuLabel())
								|| LocaleStrings.getString("freshTypeWeekReport").equals(acreateEventItemInfo.getMenuLabel())
								|| LocaleStrings.getString("freshTypeMonthReport").equals(acreateEventItemInfo.getMenuLabel()))
					    {
							// Items are appended to the existing list, which the constructor
							// created empty.
							menuItems.add(acreateEventItemInfo);
					    }
						
					}
						
				}
			}
		});
	}
	
	/**
	 * Holds one result's values; targetId and conversationType are read from the outer module at
	 * run time.
	 */
	class WorkReportSendTask implements Runnable {
		
		String entityId;
		String systemType;
		String messageContent;
		String extra;
		
		public WorkReportSendTask(String entityId, String systemType, String messageContent, String extra) {
			this.entityId = entityId;
			this.systemType = systemType;
			this.messageContent = messageContent;
			this.extra = extra;
		}
		
		@Override
		public void run() {
			// WorkReportMessage takes three arguments, with no fixed flag like the task and
			// approval messages.
			WorkReportMessage workReportMessage = WorkReportMessage.obtain(
					entityId, systemType, messageContent);

			workReportMessage.setExtra(extra);
			
			// Sends only while connected; otherwise the task ends and nothing is sent or reported.
			if (RongIM.getInstance().getCurrentConnectionStatus()
					.equals(ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
				Message aMessage = Message.obtain(targetId, conversationType, 
						workReportMessage);
				// The localized string is the push content; the empty callbacks mean the send
				// outcome is not acted on.
				RongIM.getInstance().sendMessage(aMessage, LocaleStrings.getString("aWorkReportMessage"), null, new ISendMessageCallback() {
					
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
