package com.velnorel.privatization.activity.pushchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.CommissionEventMsgAdapter;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.model.pushchat.NewMessageEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 待办事项：当前用户的待办活动（首页待办组件所计的），点中一项打开该活动.
 */
public class CommissionEventMsgActivity extends BaseActivity {

	private CommissionEventMsgAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XListView listView = new XListView(this);
		setContentView(listView);
		// The adapter starts empty so the list can be shown at once; the server data arrives later
		// through adapter.refresh.
		adapter = new CommissionEventMsgAdapter(this, new ArrayList<MessageNotifyEntityItem>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageNotifyEntityItem item = (MessageNotifyEntityItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(CommissionEventMsgActivity.this, EventViewGraphActivity.class);
				intent.putExtra("activityId", item.getRelatedId());
				// The extra's value equals its key and marks an arrival from this list.
				// ReminderService sends eventCheckParam under the same key instead.
				intent.putExtra("eventMsgParam", "eventMsgParam");
				startActivity(intent);
			}
		});
		loadMessages();
	}

	private void loadMessages() {
		RequestParams params = new RequestParams();
		// Only one page is fetched: offset 0 and at most 20 results, with no further paging here.
		params.put("firstResult", 0);
		params.put("maxResults", "20");
		params.put("type", "todoEvent");
		HttpUtils.post("mobileApp/getMessageNotificationsByTypeNew", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A server-reported error is shown as a toast with an empty fallback message, and
				// the list is left as it was.
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(CommissionEventMsgActivity.this, JsonUtils.getErrorMessage(response, ""));
				} else {
					NewMessageEntity entity = JsonUtils.fromJson(response, new TypeToken<NewMessageEntity>() {
					});
					adapter.refresh(entity.getMessageList());
				}
			}
		});
	}
}
