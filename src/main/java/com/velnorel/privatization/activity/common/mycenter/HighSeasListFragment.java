/*
 * Lists accounts page by page from mobileApp/queryListView, asking for a fixed set of field names,
 * and lets the user claim, release or transfer each one. loadData serves the first load,
 * pull-to-refresh and load-more, sharing the firstResult offset and dataList with a single
 * adapter. That adapter is created on the first successful load, together with its per-control
 * click handlers. Each action asks for confirmation and posts the account id to a
 * mobileAccountPool endpoint through submitAccountAction, which then removes the row or reloads
 * the first page.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.ItemViewBinder;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.BaseListFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighSeasListFragment extends BaseListFragment {

	/**
	 * Row offset of the page last requested; it moves in steps of 20.
	 */
	private int firstResult;
	private List<Map<String, String>> dataList;
	private DynamicListViewAdapter adapter;

	public HighSeasListFragment(Context c, String entityName, String searchcondition, XListView listView) {
		super(c, entityName, searchcondition, "modifiedOn", listView);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDescendantFocusability(393216);
		listView.setFastScrollEnabled(true);
		listView.setSelector(R.color.transparent);
		listView.setBackgroundResource(R.color.main_viewgroup_bg);
		listView.setDivider(null);
		listView.setDividerHeight(DensityUtils.dp2px(getContext(), 10f));
	}

	@Override
	public View createView() {

		// initial=true loads the first page without the isNewest toast.
		loadData(true, false);

		return getListView();
	}

	/**
	 * initial only suppresses the toast on a first-page load; loadMore chooses between appending
	 * the next page and replacing the list.
	 */
	private void loadData(final boolean initial, final boolean loadMore) {
		// The offset changes before the request is sent, e.g. from 40 to 60 for load-more, and
		// only an error response undoes it.
		if (loadMore) {
			firstResult += 20;
		} else {
			firstResult = 0;
		}
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(20));
		params.put("entityName", this.getEntityName());
		// The field names are joined with @@@ into a single parameter.
		params.put("fieldNames",
				"accountName@@@applyStatus@@@lastContactedOn@@@lastConvertDate@@@owningUser@@@autoReleaseDate@@@owningHighSea");
		params.put("criteria", this.getCriteria());
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							DialogUtils.dismissProgress();
							ToastUtils.showToast(HighSeasListFragment.this.getContext(),
									JsonUtils.getErrorText(response));
							// Rolls back the step taken before sending, so a retry asks for the
							// same page.
							if (loadMore) {
								firstResult -= 20;
							}
							HighSeasListFragment.this.onLoadFinished();
						} else {
							DynamicListViewJsonEntity entity = JsonUtils.parseDynamicListView(response);
							if (loadMore) {
								// An empty page leaves the list untouched, and the offset stays
								// advanced.
								if (entity.getData().size() < 1) {
									ToastUtils.showToast(HighSeasListFragment.this.getContext(),
											ResourceStrings.getString("noMore"));
								} else {
									// Appends to the list the adapter shows and hands it back with
									// setNewData.
									dataList.addAll(entity.getData());
									adapter.setNewData(dataList);
								}
								HighSeasListFragment.this.onLoadFinished();
								// Fewer than 20 rows, for example 0 or 13, means the end was
								// reached, so the footer is hidden.
								if (entity.getData().size() < 20) {
									HighSeasListFragment.this.getListView().hideFooter();
								}
							} else {
								if (!initial) {
									ToastUtils.showToast(HighSeasListFragment.this.getContext(),
											ResourceStrings.getString("isNewest"));
								}
								dataList = entity.getData();
								// The adapter and its click handlers are built once; later
								// first-page loads only swap the data with setNewData.
								if (adapter == null) {
									adapter = new DynamicListViewAdapter(HighSeasListFragment.this.getContext(), entity,
											"high_seas_fragment_list_item_",
											R.layout.high_seas_fragment_list_item_layout, null, null,
											new ItemViewBinder() {

												@Override
												public void onBindView(int position, View view, ViewGroup parent,
														Map<String, String> data) {
													// The button label here and the endpoint
													// applyListener posts to follow the same
													// applyStatus-value check, so the text matches the
													// action the tap triggers.
													TextView applyView = (TextView) view
															.findViewById(R.id.high_seas_fragment_list_item_apply);
													if ("1".equals(data.get("applyStatus-value"))) {
														applyView.setText(ResourceStrings.getString("freed"));
													} else {
														applyView.setText(ResourceStrings.getString("claim"));
													}
													TextView statusView = (TextView) view
															.findViewById(R.id.high_seas_fragment_list_item_tvApplyStatus);
													// The status label shows "haveClaimed" when the
													// applyStatus-value is "1" and "notClaimed" otherwise.
													if ("1".equals(data.get("applyStatus-value"))) {
														statusView.setText(ResourceStrings.getString("haveClaimed"));
													} else {
														statusView.setText(ResourceStrings.getString("notClaimed"));
													}
												}
											});
									HighSeasListFragment.this.getListView().setAdapter(adapter);
									HighSeasListFragment.this.setupItemClickListeners(adapter);
								} else {
									adapter.setNewData(dataList);
								}
								HighSeasListFragment.this.onLoadFinished();
								// The footer is shown only for a full page: 20 rows shows it and
								// 19 hides it, since a shorter page cannot have a successor.
								if (entity.getData().size() == 20) {
									HighSeasListFragment.this.getListView().showFooter();
								} else {
									HighSeasListFragment.this.getListView().hideFooter();
								}
							}
						}
					}

				});
	}

	/**
	 * Keys are control names the adapter dispatches to: the content area opens the account, the
	 * apply control claims or releases it, and the into_customer control transfers it.
	 */
	private void setupItemClickListeners(DynamicListViewAdapter adapter) {
		Map<String, ItemClickListener> listenerMap = new HashMap<String, ItemClickListener>();
		// Claims or releases the account, depending on its current apply status
		ItemClickListener applyListener = new ItemClickListener() {

			@Override
			public void onClick(View view, final Map<String, String> data) {
				// The tapped view is the apply TextView, so the prompt repeats the label the
				// binder set on it.
				String actionText = ((TextView) view).getText().toString();
				DialogUtils.createConfirmDialog(HighSeasListFragment.this.getContext(),
						ResourceStrings.getString("isConfirm") + actionText + "\uff1f", null,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// A status value of 1 posts to release; any other value posts to
								// pickup.
								if ("1".equals(data.get("applyStatus-value"))) {
									HighSeasListFragment.this.submitAccountAction("mobileAccountPool/release",
											data.get("accountId"));
								} else {
									HighSeasListFragment.this.submitAccountAction("mobileAccountPool/pickup",
											data.get("accountId"));
								}
							}
						}).show();
			}
		};
		ItemClickListener transferListener = new ItemClickListener() {

			@Override
			public void onClick(View view, final Map<String, String> data) {
				DialogUtils.createConfirmDialog(HighSeasListFragment.this.getContext(),
						ResourceStrings.getJoinedString("isConfirm", "assignShareType_transAccount")
								+ "\uff1f", null, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Transfer uses the retweet endpoint; after success,
								// submitAccountAction drops the row locally instead of reloading.
								HighSeasListFragment.this.submitAccountAction("mobileAccountPool/retweet",
										data.get("accountId"));
							}
						}).show();
			}
		};
		listenerMap.put("high_seas_fragment_list_content_layout", new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> data) {
				// The hosting Context must be an Activity; the account screen is started for a
				// result with request code 6020.
				Intent intent = new Intent(HighSeasListFragment.this.getContext(), GenericHomePageActivity.class);
				intent.putExtra("entityId", data.get("accountId"));
				intent.putExtra("entityName", HighSeasListFragment.this.getEntityName());
				((Activity) HighSeasListFragment.this.getContext()).startActivityForResult(intent, 6020);
			}
		});
		listenerMap.put("high_seas_fragment_list_item_apply", applyListener);
		listenerMap.put("high_seas_fragment_list_item_into_customer", transferListener);
		adapter.setOnItemControlClickListenerMap(listenerMap);
	}

	private void submitAccountAction(final String url, final String accountId) {
		RequestParams params = new RequestParams();
		params.put("id", accountId);
		// A progress dialog covers the request and is dismissed first thing in onSuccess.
		DialogUtils.createProgressDialog(getContext()).show();
		HttpUtils.post(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				DialogUtils.dismissProgress();
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(HighSeasListFragment.this.getContext(), JsonUtils.getErrorText(response));
				} else {
					// Only a transfer removes the row locally; claim and release reload from row 0
					// as an initial load, so only the success message is shown, not isNewest.
					if ("mobileAccountPool/retweet".equals(url)) {
						HighSeasListFragment.this.removeRecord(accountId);
					} else {
						HighSeasListFragment.this.loadData(true, false);
					}
					ToastUtils.showToast(HighSeasListFragment.this.getContext(),
							JsonUtils.getMessageField(response, "success"));
				}
			}
		});
	}

	@Override
	public void removeRecord(String recordId) {
		super.removeRecord(recordId);
		// Removes the first row whose accountId equals recordId, then breaks at once, because the
		// for-each iterator would throw ConcurrentModificationException if it went on over the
		// changed list; recordId must not be null.
		for (Map<String, String> map : dataList) {
			if (recordId.equals(map.get("accountId"))) {
				dataList.remove(map);
				adapter.setNewData(dataList);
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// A manual refresh passes initial=false, so the isNewest toast is shown.
		loadData(false, false);
	}

	@Override
	public void onLoadMore() {
		loadData(false, true);
	}

	/**
	 * Stops both pull animations and stamps the current time as the refresh time.
	 */
	private void onLoadFinished() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils.formatDateTime(new Date()));
	}
}
