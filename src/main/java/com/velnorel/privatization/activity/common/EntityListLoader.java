/*
 * Holds the settings for one entity list. On loadListView it finds the first XListView inside the
 * root view and hands it, with the criteria, to a FreshActivityList that fills it. After that,
 * refreshList and refreshItem go to that list page.
 */
package com.velnorel.privatization.activity.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.velnorel.privatization.activity.common.mycenter.FreshActivityList;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;

/**
 * 页面中一个实体列表（工作报告等）的加载：在页面根视图里的 XListView 上，按查询条件加载、刷新列表，
 * 某条记录变化后单独刷新它
 */
public class EntityListLoader {

	private Context context;
	private String entityName;
	private String sortField;
	private View rootView;
	private String criteria;
	private Fragment fragment;
	private FreshActivityList listPage;

	public EntityListLoader(Context context, String entityName, String sortField, View rootView) {
		this.context = context;
		this.entityName = entityName;
		this.sortField = sortField;
		this.rootView = rootView;
	}

	/** 列表的查询条件 */
	public void setQuerySql(String criteria) {
		// Must be set before loadListView; a later change takes effect only when the list is
		// loaded again.
		this.criteria = criteria;
	}

	/** 列表所在的 Fragment（点赞、评论后由它刷新） */
	public void attachFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/** 按查询条件加载列表，返回根视图中的 XListView */
	public XListView loadListView() {
		XListView listView = findListView(rootView);
		listPage = new FreshActivityList(context, entityName, criteria, listView);
		listPage.createView();
		return listView;
	}

	/** 重新加载整个列表 */
	public void refreshList(DynamicListViewAdapter adapter, XListView listView) {
		// The first call loads the list and later calls refresh the existing page; the adapter and
		// list view arguments are not used.
		if (listPage == null) {
			loadListView();
		} else {
			listPage.onRefresh();
		}
	}

	/** 某条记录变化后刷新它 */
	public void refreshItem(String recordId) {
		// Before any load there is nothing to refresh, so the call does nothing.
		if (listPage != null) {
			listPage.refreshItem(recordId);
		}
	}

	private static XListView findListView(View view) {
		// Searches depth-first with children in order, so the first XListView met wins, or null if
		// there is none.
		if (view instanceof XListView) {
			return (XListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				XListView found = findListView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
