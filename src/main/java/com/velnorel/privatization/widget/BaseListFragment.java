/*
 * Base for list blocks that a host page embeds itself rather than a platform Fragment: the
 * constructors store the host's context, criteria or request params, entity name and an optional
 * list or root view, and many alias getters hand these back. View creation runs from createView to
 * createContentView to getContentView, which returns null here, so a subclass overrides one of
 * them. Pull, removal and lifecycle hooks do nothing by default beyond forwarding, and firstLoad
 * tells subclasses whether to start from the top or restore the last position.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.view.View;

import com.loopj.android.http.RequestParams;

import com.velnorel.privatization.activity.crm.listview.XListView;

import java.util.List;
import java.util.Map;

/**
 * 嵌在页面中的一块列表（记录首页的页签、我的主页的列表）：由宿主给出上下文、查询条件及名称，
 * 宿主调用 createView() 取得视图。
 * <ul>
 * <li>(上下文, 查询条件, 名称)：记录首页的页签，名称用作角标及滚动位置的键；</li>
 * <li>(上下文, 查询条件, 实体名, 已有数据)：列表可直接用宿主给的数据；</li>
 * <li>(上下文, 实体名, 查询条件, 排序字段, 列表)：宿主提供 XListView 的列表。</li>
 * </ul>
 * 宿主每次重建页签前用 setAnimated/setShowInitialMenu 说明是否是新打开：新打开时列表从头显示，
 * 否则恢复上次的滚动位置。
 */
public abstract class BaseListFragment implements XListView.XListViewListener {

	private Context context;
	private String entityName;
	private String criteria;
	private String name;
	private String sortField;
	private XListView listView;
	private List<Map<String, String>> loadDataList;
	private View emptyView;
	/**
	 * Starts true; setAnimated and setShowInitialMenu both overwrite it, so the last call wins.
	 */
	private boolean firstLoad = true;

	public BaseListFragment() {
	}

	/**
	 * The tab name doubles as the entity name, so getEntityName and getModuleKey return the same
	 * value here.
	 */
	public BaseListFragment(Context context, String criteria, String name) {
		this.context = context;
		this.criteria = criteria;
		this.name = name;
		this.entityName = name;
	}

	public BaseListFragment(Context context, String criteria, String entityName,
			List<Map<String, String>> loadDataList) {
		this.context = context;
		this.entityName = entityName;
		this.name = entityName;
		this.criteria = criteria;
		this.loadDataList = loadDataList;
	}

	public BaseListFragment(Context context, String entityName, String criteria, String sortField,
			XListView listView) {
		this.context = context;
		this.entityName = entityName;
		this.name = entityName;
		this.criteria = criteria;
		this.sortField = sortField;
		this.listView = listView;
	}

	/**
	 * Only the RequestParams constructor sets these two; the other constructors leave them null.
	 */
	private RequestParams requestParams;
	private View rootView;

	/**
	 * 页面中的列表，查询参数由宿主给出，列表在 rootView 中
	 */
	public BaseListFragment(Context context, RequestParams requestParams, String entityName, String sortField,
			View rootView) {
		this.context = context;
		this.requestParams = requestParams;
		this.entityName = entityName;
		this.name = entityName;
		this.sortField = sortField;
		this.rootView = rootView;
	}

	public RequestParams getRequestParams() {
		return requestParams;
	}

	public View getRootView() {
		return rootView;
	}

	/** 生成（并开始加载）这块列表的视图 */
	public View createView() {
		return createContentView();
	}

	public View createContentView() {
		return getContentView();
	}

	public View getContentView() {
		return null;
	}

	/** 由宿主提供列表时，开始加载 */
	public void loadData() {
		// Calls createView, which subclasses may override, so in BaseListPage this runs
		// createListView; the returned view is discarded.
		createView();
	}

	public void onResumeView() {
	}

	public void onPauseView() {
	}

	/** 宿主回到前台 / 离开前台 */
	public void onResume() {
	}

	public void onPause() {
	}

	/** 加载主数据内容，生成的视图交给 listener */
	public void loadData(com.velnorel.privatization.activity.OnViewClickListener listener) {
	}

	/** 所在页签被选中 / 离开 */
	public void onPageSelected() {
	}

	public void onPageUnselected() {
	}

	@Override
	public void onRefresh() {
		// XListView's pull-to-refresh and load-more arrive here and go to the hooks subclasses
		// override.
		onPullRefresh();
	}

	@Override
	public void onLoadMore() {
		onPullLoadMore();
	}

	public void onPullRefresh() {
	}

	public void onPullLoadMore() {
	}

	/** 从列表中去掉一条记录（子类去掉自己的数据） */
	/** 某条记录在别的页面被修改后，重新加载列表 */
	public void refreshItem(String recordId) {
		// Reloads the whole block through loadData() and so through createView().
		loadData();
	}

	/**
	 * Does nothing here; removeActivity, onActivityDeleted and removeApproval all forward to it,
	 * so overriding this one covers all of them.
	 */
	public void removeRecord(String recordId) {
	}

	/** 某条活动、报告或审批在别的页面被删除：去掉它（子类沿用的名字，同 removeRecord） */
	public void removeActivity(String activityId) {
		removeRecord(activityId);
	}

	public void onActivityDeleted(String activityId) {
		removeRecord(activityId);
	}

	public void removeApproval(String approvalId) {
		removeRecord(approvalId);
	}

	public void setAnimated(boolean animated) {
		this.firstLoad = animated;
	}

	public void setShowInitialMenu(boolean showInitialMenu) {
		this.firstLoad = showInitialMenu;
	}

	/** 新打开（列表从头显示）还是返回（恢复上次位置） */
	public boolean isFirstLoad() {
		// isFirstLoad, shouldResetPosition and needRefresh all report this same flag.
		return firstLoad;
	}

	public boolean shouldResetPosition() {
		return firstLoad;
	}

	public boolean needRefresh() {
		return firstLoad;
	}

	public Context getContext() {
		// All five context getters return the constructor's context, which is null after the
		// no-argument constructor.
		return context;
	}

	public Context getActivity() {
		return context;
	}

	public Context getHostContext() {
		return context;
	}

	public Context getPageContext() {
		return context;
	}

	public Context getWidgetContext() {
		return context;
	}

	public String getCriteria() {
		return criteria;
	}

	public String getEntityName() {
		return entityName;
	}

	/** 页签名称：角标及滚动位置的键 */
	public String getModuleKey() {
		// All six name getters return this same field.
		return name;
	}

	public String getModuleName() {
		return name;
	}

	public String getListKey() {
		return name;
	}

	public String getPageName() {
		return name;
	}

	public String getWidgetName() {
		return name;
	}

	public String getActionValue() {
		return name;
	}

	public String getSortField() {
		// getSortField and getOrderBy share this value, which is null unless a constructor with a
		// sort field was used.
		return sortField;
	}

	public String getOrderBy() {
		return sortField;
	}

	public XListView getListView() {
		return listView;
	}

	public List<Map<String, String>> getLoadDataList() {
		return loadDataList;
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
	}

	public View getEmptyView() {
		return emptyView;
	}
}
