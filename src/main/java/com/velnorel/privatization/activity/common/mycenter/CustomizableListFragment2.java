/*
 * Shows a pull-to-refresh, paged list of records for a configurable entity, each page of 20 rows
 * fetched from mobileApp/queryCustomizableListView with the entity name and criteria. createView
 * calls loadFirstPage, which reads the layout section, the id field name and the rows, and builds
 * the adapter. Later pull gestures go through loadData, which falls back to loadFirstPage until an
 * adapter exists. The firstResult offset, dataList and adapter are shared by these callbacks, and
 * setDataList keeps the field and the adapter on one list so appends and removeRecord change what
 * is shown.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.CustomizableListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.BaseListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CustomizableListFragment2 extends BaseListFragment {

	public CustomizableListFragment2(Context c, String entityName, String searchcondition, XListView listView) {
		super(c, entityName, searchcondition, null, listView);
		
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Registering this object as the XListView listener routes pull-down to onRefresh and
		// pull-up to onLoadMore.
		listView.setXListViewListener(this);

		listView.setBackgroundResource(R.color.white);
		listView.setCacheColorHint(R.color.transparent);
		listView.setDivider(null);
		// Set after setDivider(null), which resets the divider height, so the 8 dp spacing
		// survives.
		listView.setDividerHeight(DensityUtils.dp2px(getContext(), 8f));
		listView.setSelector(R.color.transparent);
		listView.setPadding(DensityUtils.dp2px(getContext(), 4f), 0, DensityUtils.dp2px(getContext(), 4f), 0);
	}
	
	@Override
	public View createView() {
		
		// The request is asynchronous, so the list view is returned empty and filled when the
		// response arrives.
		loadFirstPage();
		
		return getListView();
	}

	/**
	 * Row offset of the page last requested; pages are 20 rows, so it moves in steps of 20 (0, 20,
	 * 40, ...).
	 */
	private int firstResult = 0;
	private CustomizableLayoutSection section;
	private List<Map<String, String>> dataList;
	private CustomizableListViewAdapter adapter;
	/**
	 * Key in each row map that holds the record id; removeRecord matches recordId against it.
	 */
	private String idFieldName;

	protected void loadFirstPage() {
		RequestParams params = new RequestParams();
		params.put("entityName", this.getEntityName());
		params.put("criteria", this.getCriteria());
		// A first-page load restarts paging from row 0, whatever offset earlier load-more calls
		// reached.
		firstResult = 0;
		params.put("firstResult", firstResult);
		params.put("maxResults", "20");
		HttpUtils.post("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);
						if (JsonUtils.isSuccess(response)) {
							if (JsonUtils.isError(response)) {
								ToastUtils.showToast(
										CustomizableListFragment2.this.getContext(),
										JsonUtils.getErrorMessage(response, ""));
							} else if (JsonUtils.hasError(response,
									"layoutError")) {
								ToastUtils.showToast(
										CustomizableListFragment2.this.getContext(),
										ResourceStrings.getString("checkIfThelayoutComplted"));
							} else {

								// Reset before parsing, so when the layout has no rows it stays an
								// empty list.
								dataList = new ArrayList<Map<String, String>>();

								CustomizableListViewJsonEntity listVJEntity = JsonUtils
										.parseCustomizableListView(response);
								section = listVJEntity.getSection();
								idFieldName = listVJEntity.getIdFieldName();

								// With no layout rows no adapter is built; on a first load adapter
								// then stays null, and the next pull gesture retries
								// loadFirstPage.
								if (section.getRows().size() == 0) {
									ToastUtils.showToast(
											CustomizableListFragment2.this.getContext(),
											ResourceStrings.getString("checkIfThelayoutComplted"));
								} else {
									dataList = listVJEntity.getDataList();
									// A new adapter is built on each successful first-page load
									// and replaces any earlier one on the list view.
									adapter = new CustomizableListViewAdapter(
											CustomizableListFragment2.this.getContext(), listVJEntity,
											createItemClickListener(), null, false, false);
									CustomizableListFragment2.this.getListView().setAdapter(adapter);
									// Fewer rows than the page size means there is no further
									// page, so the load-more footer is hidden; for example 7 rows
									// hides it and 20 leaves it.
									if (dataList.size() < Integer.valueOf("20").intValue()) {
										CustomizableListFragment2.this.getListView().hideFooter();
									}
									if (dataList.size() == 0) {
										CustomizableListFragment2.this.getListView().setEmptyView(
												CustomizableListFragment2.this.getEmptyView());
									}
								}
							}
							
						} else {
							ToastUtils.showToast(CustomizableListFragment2.this.getContext(), ResourceStrings.getString("requestDataFailed"));
						}
					}

				});

	}

	@Override
	public void onRefresh() {
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		loadData(true);
	}

	private void loadData(final boolean loadMore) {
		// Before the first page has come, a refresh or load-more loads that page.
		if (adapter == null) {
			// Stops both pull indicators first, because loadFirstPage does not stop them itself.
			onLoadFinished();
			loadFirstPage();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("entityName", this.getEntityName());
		params.put("criteria", this.getCriteria());
		if (!loadMore) {
			firstResult = 0;
		} else {
			// The offset is advanced before the request is sent and is rolled back when the
			// request fails; it is not rolled back when the page comes back empty.
			firstResult += 20;
		}
		params.put("firstResult", firstResult);
		params.put("maxResults", "20");
		HttpUtils.post("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);
						if (!JsonUtils.isSuccess(response)) {
							if (loadMore) {
								// Example: with firstResult at 20, a load-more sends 40; a failed
								// response brings it back to 20, so the next attempt asks for the
								// same page.
								firstResult -= 20;
							}
							ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
									ResourceStrings.getString("requestDataFailed"));
						} else if (JsonUtils.isError(response)) {
							if (loadMore) {
								firstResult -= 20;
							}
							CustomizableListFragment2.this.onLoadFinished();
							ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
									JsonUtils.getErrorMessage(response, ""));
						} else if (JsonUtils.hasError(response, "layoutError")) {
							if (loadMore) {
								firstResult -= 20;
							}
							ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
									ResourceStrings.getString("checkIfThelayoutComplted"));
						} else {
							List<Map<String, String>> newData = JsonUtils.parseCustomizableListView(response).getDataList();
							// A refresh replaces the whole list with the new page, even an empty
							// one; the toast only says whether it came back full, short or empty.
							if (!loadMore) {
								if (newData.size() == Integer.valueOf("20").intValue()) {
									ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
											ResourceStrings.getString("isNewest"));
									CustomizableListFragment2.this.onLoadFinished();
								} else if (newData.size() <= 0) {
									ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
											ResourceStrings.getString("noMore"));
									CustomizableListFragment2.this.onLoadFinished();
								} else if (newData.size() < Integer.valueOf("20").intValue()) {
									ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
											ResourceStrings.getString("isNewest"));
									CustomizableListFragment2.this.onLoadFinished();
								}
								CustomizableListFragment2.this.setDataList(newData);
							} else if (newData.size() == Integer.valueOf("20").intValue()) {
								ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
										ResourceStrings.getString("isNewest"));
								CustomizableListFragment2.this.onLoadFinished();
								dataList.addAll(newData);
								CustomizableListFragment2.this.setDataList(dataList);
							} else if (newData.size() <= 0) {
								ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
										ResourceStrings.getString("noMore"));
								CustomizableListFragment2.this.onLoadFinished();
							} else if (newData.size() < Integer.valueOf("20").intValue()) {
								ToastUtils.showToast(CustomizableListFragment2.this.getContext(),
										ResourceStrings.getString("isNewest"));
								CustomizableListFragment2.this.onLoadFinished();
								dataList.addAll(newData);
								CustomizableListFragment2.this.setDataList(dataList);
							}
						}
					}

				});
	}

	/**
	 * Ends both the pull-down and pull-up animations and stamps the current time as the refresh
	 * time; used by every finishing path.
	 */
	private void onLoadFinished() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils.formatDateTime(new Date()));
	}

	/**
	 * Needs the adapter to exist; afterwards the field and the adapter point at the same list,
	 * which later addAll and removeRecord calls rely on.
	 */
	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
		adapter.setDataList(dataList);
	}

	// Opens the record whose id is shown in the tapped item
	private ItemClickListener createItemClickListener() {
		return new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> data) {
				// The id is read from the TextView tagged listview_id_field_tag inside the tapped
				// item view, not from the data map, so each item layout must contain that tagged
				// TextView.
				String entityId = ((TextView) view.findViewWithTag("listview_id_field_tag")).getText().toString().trim();
				// The hosting Context must be an Activity, since it is cast to one to start the
				// record screen for a result with request code 9999.
				Intent intent = new Intent(CustomizableListFragment2.this.getContext(), GenericHomePageActivity.class);
				intent.putExtra("entityName", CustomizableListFragment2.this.getEntityName());
				intent.putExtra("entityId", entityId);
				intent.putExtra("entityLabel", ResourceStrings.getString("custom"));
				((Activity) CustomizableListFragment2.this.getContext()).startActivityForResult(intent, 9999);
			}
		};
	}

	@Override
	public void removeRecord(String recordId) {
		super.removeRecord(recordId);
		// Removes only the first row whose idFieldName value equals recordId; the break right
		// after remove stops the for-each before its iterator sees the changed list, which would
		// throw ConcurrentModificationException.
		int index = 0;
		for (Map<String, String> map : dataList) {
			if (map.get(idFieldName).equals(recordId)) {
				dataList.remove(index);
				break;
			}
			index++;
		}
		adapter.notifyDataSetChanged();
	}
}
