/*
 * Narrows BaseListFragment to the case where the host supplies an XListView: createView, and with
 * it the inherited loadData(), delegate to the subclass's createListView.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.view.View;

import com.velnorel.privatization.activity.crm.listview.XListView;

/**
 * 宿主提供 XListView 的一块列表（如审批列表）：子类在 createListView() 中开始加载并返回列表
 */
public abstract class BaseListPage extends BaseListFragment {

	public BaseListPage(Context context, String entityName, String criteria, String sortField, XListView listView) {
		super(context, entityName, criteria, sortField, listView);
	}

	public abstract View createListView();

	@Override
	public View createView() {
		return createListView();
	}
}
