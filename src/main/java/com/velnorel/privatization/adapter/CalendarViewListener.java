/*
 * Hands the host one bound row view with its position, parent and calendar event, so the host can
 * attach click handling.
 */
package com.velnorel.privatization.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.velnorel.privatization.model.CalendarEventModel;

/**
 * 日历活动列表的行视图回调：适配器绑定好一行后交给宿主设置点击事件
 */
public interface CalendarViewListener {

	void onGetView(int position, View convertView, ViewGroup parent, CalendarEventModel event);
}
