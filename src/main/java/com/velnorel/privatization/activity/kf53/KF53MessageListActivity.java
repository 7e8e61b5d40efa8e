/*
 * Shows only the localized leave-comments text, in a single TextView that is the whole content
 * view; no messages are fetched.
 */
package com.velnorel.privatization.activity.kf53;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.ResourceStrings;

/**
 * 留言（在线客服消息）列表：在线客服是外部服务，这里没有它，界面只显示标题（替身）.
 */
public class KF53MessageListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(ResourceStrings.getString("IM.leaveComments"));
		setContentView(title);
	}
}
