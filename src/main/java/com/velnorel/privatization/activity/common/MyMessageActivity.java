/*
 * Lists the current user's notifications: an XListView fills the screen, and a
 * MessageNotifyListFragment built with the "Notification" type loads data into it.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.common.mycenter.MessageNotifyListFragment;
import com.velnorel.privatization.activity.crm.listview.XListView;

/**
 * 我的消息：当前用户的工作通知列表.
 */
public class MyMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XListView listView = new XListView(this);
		setContentView(listView);
		new MessageNotifyListFragment(this, "Notification", listView).loadData();
	}
}
