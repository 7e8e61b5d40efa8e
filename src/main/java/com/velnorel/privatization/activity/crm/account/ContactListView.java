/*
 * Shows the rows of one entity type as a list of tappable cards, fetched in one request to
 * mobileApp/queryCustomizableListView. Two entry points build the same list. loadData hands its
 * finished view to a listener once the response arrives, while createView returns the list layout
 * at once and fills it later in the callback. Both send the entity name, a criteria string and a
 * row range of 0 to 99999, then parse the reply, swap in any preloaded rows, and post the shown
 * row count on the default EventBus. createView also keeps the first visible row per entity in
 * SharedPreferences, so a later load that is not the first scrolls back to it.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.CustomizableListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.BaseListFragment;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactListView extends BaseListFragment {
	/**
	 * These belong to each instance, so every instance keeps its own view and adapter.
	 */
	private View contentView;
	private XListView listView;
	private List<Map<String, String>> dataList;
	private int dataCount = 0;
	/**
	 * Used only to compare against dataCount when deciding whether to mark the list as having no
	 * more data; it is never sent with the request, which asks for up to 99999 rows.
	 */
	private int pageSize = 20;
	private int firstPosition = 0;
	/**
	 * Set in createView and written through by its scroll listener, so createView must run before
	 * any scroll event reaches that listener.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private CustomizableListViewAdapter adapter;
	private String idFieldName;

	public ContactListView() {

	}

	/**
	 * A non-null loadDataList makes both load paths query with the constant-false filter (1=0) and
	 * show these rows in place of the server's, while still using the server's layout and id
	 * field.
	 */
	public ContactListView(Context mContext, String entityName,
			String parentEntityId, List<Map<String, String>> loadDataList) {
		super(mContext, entityName, parentEntityId, loadDataList);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	/**
	 * 返回（加载）主数据内容.
	 */
	@Override
	public void loadData(final OnViewClickListener listener) {
		// 解析XML内的布局
		contentView = LayoutInflater
				.from(getHostContext())
				.inflate(
						R.layout.account_home_page_activity_contact_list_layout_view,
						null);
		
		
		// 开始取到XList进行初始化
		listView = (XListView) contentView
				.findViewById(R.id.account_home_page_activity_contact_listview);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(false);// 下拉刷新解除
		listView.setPullLoadEnable(false);// 上拉加载取消

		RequestParams params;
		params = new RequestParams();
		params.put("entityName", getEntityName());

		// The criteria is sent only when it has non-blank text and no preloaded list was given;
		// otherwise the constant-false filter (1=0) is sent instead.
		if ((getCriteria() != null) && !"".equals(getCriteria().trim())
				&& (getLoadDataList() == null)) {
			// 设置搜索条件
			params.put("criteria", getCriteria());
		} else {
			params.put("criteria", "(1=0)");
		}
		
		// One request fetches everything from row 0 up to 99999 rows with no paging, which is why
		// pull-to-load is turned off above.
		params.put("firstResult", "0");
		params.put("maxResults", "99999");
		
		HttpUtils.request("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.log("response:", response);
						if (JsonUtils.isValid(response)) {
							// A general error and a layoutError both lead to the no-data view and
							// only the toast differs; layoutError is checked first, so its message
							// wins when both are present.
							if (JsonUtils.hasError(response)||JsonUtils.hasKey(response, "layoutError")) {
								if(JsonUtils.hasKey(response, "layoutError")){
									ToastUtils
									.show(getHostContext(),
											ResourceStrings
													.get("customEntityHasNotYetSetMobileLayout"));
								}else{
									ToastUtils.show(getHostContext(),
											JsonUtils.getErrorMessage(response, ""));
								}

								contentView = LayoutInflater.from(
										getHostContext()).inflate(
										R.layout.page_no_data_tips, null);
								TextView textViewWarn = (TextView) contentView
										.findViewById(R.id.page_no_data_remind);
								textViewWarn
										.setText(ResourceStrings
												.get("temporarilyNoData"));
								// Posting 0 gives listeners of CustomizableHomeNumber a zero count
								// for this entity even though the request failed.
								EventBus.getDefault()
								.post(new CustomizableHomeNumber(0,getEntityName()));
								// 让主数据视图布局隐藏掉，显示提示无数据窗口
								if (listener != null) {
									// The listener receives the no-data view in place of the list,
									// so the list inflated above is never shown on this path.
									listener.onViewClick(contentView);
								}
							} else {
								ItemClickListener onClickListener = new ItemClickListener() {

									@Override
									public void onClick(View arg0,
											Map<String, String> result) {
										
										// The id comes from the text of the child tagged
										// listview_id_field_tag in the tapped row, not from the
										// result map; a row without that tag would cause a
										// NullPointerException here.
										String entityId = ((TextView) arg0.findViewWithTag("listview_id_field_tag")).getText().toString().trim();
										Intent intent = new Intent(getHostContext(),
												GenericHomePageActivity.class);

										// intent传递更多参数
										intent.putExtra("entityName",getEntityName());
										intent.putExtra("entityId",
												entityId);

										// 启动到主页Activity
										getHostContext().startActivity(intent);
									}
								};

								CustomizableListViewJsonEntity jsonEntity = JsonUtils
										.parseCustomizableListView(response);
								// dataCount counts the server's rows before any preloaded list
								// replaces them, so it can differ from the count posted below; for
								// example, 0 server rows and 3 preloaded rows give dataCount 0 but
								// a posted count of 3.
								dataCount = jsonEntity.getDataList() == null ? 0
										: jsonEntity.getDataList().size();

								// 填充实体ID字段名
								idFieldName = jsonEntity.getIdFieldName();

								// 数据体
								if ((getLoadDataList() != null)) {
									// The preloaded list is set on both the field and the parsed
									// entity, so the adapter built from jsonEntity shows the same
									// rows that dataList holds.
									dataList = getLoadDataList();
									jsonEntity.setDataList(getLoadDataList());
								} else {
									dataList = jsonEntity.getDataList();
									if (dataList == null) {
										// An empty list is stored when the reply had none, so the
										// size checks below never see null.
										dataList = new ArrayList<Map<String, String>>();
										jsonEntity.setDataList(dataList);
									}
								}
								
								
								// Only the exact string "true" turns field names on; null or any
								// other value leaves them off, and calling equals on the literal
								// needs no null check.
								boolean isShowFieldName = "true".equals(jsonEntity.getSection().getIsShowFieldName());
								
								// 填充数据适配器到XList
								adapter = new CustomizableListViewAdapter(
										getHostContext(), jsonEntity,
										onClickListener, null,
										false,isShowFieldName);
								// The adapter goes onto the list inside the current contentView;
								// if the data is empty, contentView is reassigned below and this
								// list is dropped.
								listView.setAdapter(adapter);

								// 数据为空时刷新界面
								if (jsonEntity.getDataList().size() == 0) {
									contentView = LayoutInflater.from(
											getHostContext()).inflate(
											R.layout.page_no_data_tips, null);
									TextView textViewWarn = (TextView) contentView
											.findViewById(R.id.page_no_data_remind);
									textViewWarn
											.setText(ResourceStrings
													.get("temporarilyNoData"));
								}
								// The posted count is the size of the list actually shown, after
								// any preloaded rows were swapped in.
								EventBus.getDefault()
										.post(new CustomizableHomeNumber(jsonEntity.getDataList().size(), getEntityName()));
								// 让主数据视图布局显示出来
								if (listener != null) {
									listener.onViewClick(contentView);
								}
							}
						} else {
							ToastUtils.show(getHostContext(),
									ResourceStrings.get("requestDataFailed"));
						}
					}

				});

	}

	@Override
	public View createView() {
		// 取到Shared对象
		preferences = getHostContext().getSharedPreferences(getEntityName()
				+ "-firstPosition", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// 标志位为真时，重置preferences中保存的第一个可见项位置为0
		if (isFirstLoad()) {
			// 更新firstPosition为0
			preferencesEditor.putInt("firstPosition", 0);
			preferencesEditor.commit();
			// 同时置类字段的值为0
			firstPosition = 0;
		} else {
			// 取出preferences中保存的firstPosition值
			firstPosition = preferences.getInt(
					"firstPosition", 0);
		}

		// 解析XML内的布局
		contentView = LayoutInflater
				.from(getHostContext())
				.inflate(
						R.layout.account_home_page_activity_contact_list_layout_view,
						null);
		// 开始取到XList进行初始化
		listView = (XListView) contentView
				.findViewById(R.id.account_home_page_activity_contact_listview);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(false);// 下拉刷新解除
		listView.setPullLoadEnable(false);// 上拉加载取消

		RequestParams params;
		params = new RequestParams();
		
		params.put("entityName", getEntityName());
		
		if ((getCriteria() != null) && !"".equals(getCriteria().trim())
				&& (getLoadDataList() == null)) {
			// 设置搜索条件
			params.put("criteria", getCriteria());
		} else {
			params.put("criteria", "(1=0)");
		}
		
		// 每次执行加载都是重新的第一次
		params.put("firstResult","0");
		params.put("maxResults","99999");
		
		HttpUtils.request("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.log("response:", response);
						if (JsonUtils.isValid(response)) {
							// Unlike loadData, this path only shows a toast on an error and does
							// not check layoutError, so the returned list layout stays in place
							// with no adapter.
							if (JsonUtils.hasError(response)) {
								ToastUtils.show(getHostContext(),
										JsonUtils.getErrorMessage(response, ""));
							} else {
								ItemClickListener onClickListener = new ItemClickListener() {
									
									@Override
									public void onClick(View arg0,
											Map<String, String> result) {
										
										String entityId = ((TextView) arg0.findViewWithTag("listview_id_field_tag")).getText().toString().trim();
										Intent intent = new Intent(getHostContext(),
												GenericHomePageActivity.class);
										
										// intent传递更多参数
										intent.putExtra("entityName",getEntityName());
										intent.putExtra("entityId",
												entityId);
										
										// 启动到主页Activity
										getHostContext().startActivity(intent);
									}
								};
								
								// 解析JSON数据体
								CustomizableListViewJsonEntity jsonEntity = JsonUtils
										.parseCustomizableListView(response);
								
								// With a null data list, a toast is shown and no count is posted,
								// so the returned view stays an empty list.
								if(jsonEntity.getDataList() == null){
									Toast.makeText(
											getHostContext(),
											ResourceStrings
													.get("relatedItemsNotSetLayout"),
											Toast.LENGTH_SHORT).show();
								}else{
									
									dataCount = jsonEntity.getDataList().size();
									
									// For example, 7 rows against a pageSize of 20 mark the list
									// as having no more data; 20 or more rows leave it unmarked,
									// though pull-to-load is off either way.
									if (dataCount < pageSize) {
										listView.markNoMoreData();
									}

									// 填充实体ID字段名
									idFieldName = jsonEntity.getIdFieldName();

									if ((getLoadDataList() != null)) {
										dataList = getLoadDataList();
										jsonEntity.setDataList(getLoadDataList());
									} else {
										dataList = jsonEntity.getDataList();
										if(dataList == null){
											dataList = new ArrayList<Map<String, String>>();
											jsonEntity.setDataList(dataList);
										}
									}
									
									boolean isShowFieldName = "true".equals(jsonEntity.getSection().getIsShowFieldName());
									
									// 填充数据适配器到XList
									adapter = new CustomizableListViewAdapter(
											getHostContext(), jsonEntity,
											onClickListener, null,
											false,isShowFieldName);
									listView.setAdapter(adapter);

									// Listview的滑动监听处理
									listView.setOnScrollListener(new XListView.XListViewScrollListener() {
										@Override
										public void onScrolling(
												View view) {
										}
										@Override
										public void onScrollStateChanged(
												AbsListView view,
												int scrollState) {
											// 滚动停止时，将第一个可见项的位置保存到Shared中
											if (scrollState == SCROLL_STATE_IDLE) {
												// 获取第一项列表位置
												firstPosition = listView
														.getFirstVisiblePosition();
												// 保存第一个可见项的位置到Shared中
												preferencesEditor
														.putInt(
																"firstPosition",
																firstPosition);
												preferencesEditor
														.commit();
											}
										}
										@Override
										public void onScroll(
												AbsListView view,
												int firstVisibleItem,
												int visibleItemCount,
												int totalItemCount) {
										}
									});
									
									// 在适配器数据加载完后，将列表项滚到相应的位置
									if (!isFirstLoad()) {
										// The restore must follow setAdapter, because the list has
										// no rows to position before it has an adapter; on a first
										// load the list stays at the top.
										listView.setSelectionFromTop(
												firstPosition, 0);
									}
									
									// 加载完后，如果获取的实际数据大小为0，则显示无数据布局
									if (jsonEntity.getDataList().size() == 0) {
										// The no-data layout goes into the view already returned
										// by createView.
										LayoutInflater.from(
												getHostContext()).inflate(
												R.layout.page_no_data_tips, (ViewGroup) contentView);
										TextView textViewWarn = (TextView) contentView
												.findViewById(R.id.page_no_data_remind);
										textViewWarn
												.setText(ResourceStrings
														.get("forTheTimeBeingTheresNothingDear"));
									}
									// Posted only when a data list exists, and it carries the
									// count of rows shown after any preloaded rows were swapped
									// in.
									EventBus.getDefault()
											.post(new CustomizableHomeNumber(jsonEntity.getDataList().size(), getEntityName()));
								}
							}
						} else {
							ToastUtils.show(getHostContext(),
									ResourceStrings.get("requestDataFailed"));
						}
					}
				});

		// Returns the list layout inflated above, before the request answers; the no-data layout
		// is added to it inside the callback.
		return contentView;
	}
	
}
