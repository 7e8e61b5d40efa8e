/*
 * Shows message notifications from mobileApp/getMessageNotificationsByTypeNew, parsed with Gson
 * into a NewMessageEntity, with pull-to-refresh and load-more. loadMessages drives all three kinds
 * of load and takes the next paging offset from each response instead of computing it. Tapping an
 * item first marks it read on the server. Only when that succeeds does the code update the shared
 * message tag, open the related record chosen by its id prefix and redraw the item as read.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.ExchangeMsgActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.crm.message.MessageNotifyAdapter;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.model.pushchat.NewMessageEntity;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DialogUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.BaseListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class MessageNotifyListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private MessageNotifyAdapter adapter;
	private int firstResult = 0;
	/**
	 * Sent as maxResults and used to decide when the footer is hidden.
	 */
	private int pageSize = 20;

	public MessageNotifyListFragment(Context c, String entityName, XListView listView) {
		super(c, entityName, null, null, listView);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// This object handles both pull gestures and item taps.
		listView.setOnItemClickListener(this);
		listView.setBackgroundColor(Color.parseColor("#F0EFF5"));
		listView.setDescendantFocusability(393216);
		listView.setDivider(null);
		listView.setFastScrollEnabled(true);
		listView.setSelector(R.color.transparent);
	}

	@Override
	public View createView() {

		// loadMore=false and initial=true: first page from row 0, with no toast.
		loadMessages(false, true);

		return getListView();
	}

	private void loadMessages(final boolean loadMore, final boolean initial) {
		RequestParams params = new RequestParams();
		// Only refresh and the initial load reset the offset; load-more sends whatever offset the
		// last response reported.
		if (!loadMore) {
			firstResult = 0;
		}
		params.put("firstResult", firstResult);
		params.put("maxResults", String.valueOf(pageSize));
		HttpUtils.post("mobileApp/getMessageNotificationsByTypeNew", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.d("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							DialogUtils.dismissProgress();
							ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
									JsonUtils.getErrorMessage(response, ""));
						} else {
							NewMessageEntity entity = (NewMessageEntity) new Gson()
									.fromJson(response, new TypeToken<NewMessageEntity>() {}.getType());
							// The next request's offset is taken from the response rather than
							// advanced locally by pageSize.
							firstResult = entity.getFirstResult();
							List<MessageNotifyEntityItem> messageList = entity.getMessageList();
							// A missing list is treated as empty, so the size checks below cannot
							// throw.
							if (messageList == null) {
								messageList = new ArrayList<MessageNotifyEntityItem>();
							}
							// The adapter is created once and attached only if the list view has
							// none yet; later responses feed it through refresh or load.
							if (adapter == null) {
								adapter = new MessageNotifyAdapter(MessageNotifyListFragment.this.getContext(), messageList);
							}
							if (MessageNotifyListFragment.this.getListView().getAdapter() == null) {
								MessageNotifyListFragment.this.getListView().setAdapter(adapter);
							}
							// The initial load skips the toasts and only refreshes the adapter.
							if (!initial) {
								if (loadMore) {
									// An empty page ends paging: the indicators stop, the footer
									// hides and the method returns early.
									if (messageList.size() == 0) {
										ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
												ResourceStrings.getString("noMore"));
										MessageNotifyListFragment.this.onLoadFinished();
										MessageNotifyListFragment.this.getListView().hideFooter();
										return;
									}
									adapter.load(messageList);
									MessageNotifyListFragment.this.onLoadFinished();
									// A short page, e.g. 12 of 20, means no more data, so the
									// footer is hidden.
									if (messageList.size() < pageSize) {
										MessageNotifyListFragment.this.getListView().hideFooter();
									}
								} else {
									ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
											ResourceStrings.getString("isNewest"));
									adapter.refresh(messageList);
									MessageNotifyListFragment.this.onLoadFinished();
									if (messageList.size() < pageSize) {
										MessageNotifyListFragment.this.getListView().hideFooter();
									}
								}
								DialogUtils.dismissProgress();
							} else {
								// The first load replaces the adapter's content and hides the
								// footer when fewer than pageSize messages came back.
								adapter.refresh(messageList);
								DialogUtils.dismissProgress();
								if (messageList.size() < pageSize) {
									MessageNotifyListFragment.this.getListView().hideFooter();
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// The offset is left as it was, because it changes only on successful
						// responses.
						super.onFailure(statusCode, headers, responseBody, error);
						ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
								ResourceStrings.getString("requestDataFailed"));
						MessageNotifyListFragment.this.onLoadFinished();
					}
				});
	}

	@Override
	public void onRefresh() {
		loadMessages(false, false);
	}

	@Override
	public void onLoadMore() {
		loadMessages(true, false);
	}

	private void onLoadFinished() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils.formatDateTime(new Date()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has a header row, so positions are shifted by one
		final MessageNotifyEntityItem item = (MessageNotifyEntityItem) adapter.getItem(position - 1);
		// Marks the tapped message read on the server, by id and type, before anything is opened.
		RequestParams params = new RequestParams();
		params.put("messageId", item.getMsgId());
		params.put("messageType", item.getMsgType());
		HttpUtils.postWithContext(getContext(), "mobileApp/setIsReadById", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.d("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
									JsonUtils.getErrorMessage(response, ""));
						} else {
							// The tag becomes "0" when the response text contains the character 0
							// anywhere, and "1" otherwise.
							if (response.indexOf("0") > -1) {
								WiseApplication.setMessageTag(MessageNotifyListFragment.this.getContext(), "0");
							} else {
								WiseApplication.setMessageTag(MessageNotifyListFragment.this.getContext(), "1");
							}
							// The record opens and the item turns read only after the server call
							// succeeds; on failure the item stays unread.
							MessageNotifyListFragment.this.openRelatedRecord(item.getEntityName(), item.getRelatedId());
							item.setUnRead(false);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						ToastUtils.showToast(MessageNotifyListFragment.this.getContext(),
								ResourceStrings.getString("requestDataFailed"));
					}
				});
	}

	// The id prefix tells which kind of record the message refers to
	private void openRelatedRecord(String entityName, String relatedId) {
		// An id that is not exactly 40 characters long is reported as missing or deleted; the
		// check also guarantees that the substring(0, 4) calls below have enough characters.
		// relatedId must not be null.
		if (relatedId.length() != 40) {
			ToastUtils.showToast(getContext(), ResourceStrings.getString("recordNotExistOrDelete"));
		} else {
			// The hosting Context must be an Activity, as it is cast to one to start the chosen
			// screen.
			Intent intent = new Intent();
			// Example: an id starting with 002- opens AccountHomePageActivity with the id under
			// accountId; an id with an unlisted prefix goes to GenericHomePageActivity together
			// with entityName.
			if ("004-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), EventViewGraphActivity.class);
				intent.putExtra("activityId", relatedId);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if ("014-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), FreshDetailActivity.class);
				intent.putExtra("activityId", relatedId);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if ("011-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), ApprovalDetailActivity.class);
				intent.putExtra("approvalId", relatedId);
				intent.putExtra("approvalParam", "approvalNOCommentParam");
			} else if ("002-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), AccountHomePageActivity.class);
				intent.putExtra("accountId", relatedId);
			} else if ("003-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), ContactHomePageActivity.class);
				intent.putExtra("contactId", relatedId);
			} else if ("225-".equals(relatedId.substring(0, 4))) {
				intent.setClass(getContext(), ExchangeMsgActivity.class);
				intent.putExtra("exchangeId", relatedId);
			} else {
				intent.setClass(getContext(), GenericHomePageActivity.class);
				intent.putExtra("entityId", relatedId);
				intent.putExtra("entityName", entityName);
			}
			((Activity) getContext()).startActivity(intent);
		}
	}

	@Override
	public void removeRecord(String recordId) {
		// Adds nothing to the base behaviour; the adapter's list is not changed here.
		super.removeRecord(recordId);
	}
}
