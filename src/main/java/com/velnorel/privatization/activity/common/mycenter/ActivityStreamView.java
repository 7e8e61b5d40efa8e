/*
 * Shows a paged, pull-to-refresh stream of activity records in an XListView and handles taps on
 * the controls inside each row. loadActivities fetches the first page from mobileApp/queryListView
 * and builds the DynamicListViewAdapter, whose per-row callback runs bindViews and then
 * bindDetailViews; it then registers the control-click map. onRefresh and onLoadMore go through
 * fetchList, which moves pageOffset and then replaces or extends dataList. Reminder, like, unlike
 * and remove actions change the server or the list, then patch the matching row map in dataList
 * and call notifyDataSetChanged. Several view fields are reassigned for every row being bound, so
 * the helpers that read them only work inside that bind pass.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Relies on BaseListFragment for the host context, entity name, criteria, sort field and XListView
 * used throughout. The host context is cast to Activity for every navigation, so it must be an
 * Activity.
 */
public class ActivityStreamView extends BaseListFragment {
	/**
	 * Views of the row currently being bound. bindViews reassigns them on every getView call, so
	 * outside that pass they point at whichever row was bound last.
	 */
	private GoogleIconTextView relateRecordIcon, tagIcon;
	private TextView warnText, relateRecordText;

	/**
	 * Parsed result of the first page only. Later pages go straight into dataList and never update
	 * this entity.
	 */
	private DynamicListViewJsonEntity listEntity;
	/**
	 * Row maps the adapter shows. After the first load this is the entity's own data list. A
	 * refresh replaces it with the new page's list, and load-more appends to it. Every local patch
	 * looks rows up here.
	 */
	private List<Map<String, String>> dataList;
	/**
	 * Stays null until the first successful first-page response. fetchList checks for null to
	 * decide whether it must reload page one instead of paging.
	 */
	private DynamicListViewAdapter listAdapter;
	/**
	 * Rebuilt on every reminder menu. It is a field so the popup's click callback can map the
	 * tapped position back to a label.
	 */
	private ArrayList<String> reminderOptions;

	/**
	 * Set from the privilege-check response just before it is tested. It holds the result of the
	 * latest check only.
	 */
	private boolean hasCommentPrivilege;

	/**
	 * Created lazily on the first voice tap with that clip's icon view. Later taps reuse the same
	 * player and only pass a new ImageLoadTask.
	 */
	private VoicePlayer voiceLoader;
	/**
	 * Replaced on every voice tap, so it always wraps the icon of the most recently tapped clip.
	 */
	private ImageLoadTask imageHolder;
	
	/**
	 * Progress dialog for attachment downloads. It is created on the first progress callback and
	 * is null whenever no dialog exists yet.
	 */
	private Dialog downloadDialog;

	/**
	 * Sent as the fieldNames parameter, with "@@@" between names. Dotted names such as
	 * relatedActivityId.content request fields of the linked record, and bindDetailViews reads
	 * them back under those same keys.
	 */
	private String fieldNames = "contactId@@@accountId@@@location@@@content@@@finished@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@principalId@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode@@@relatedActivityId.owningUser@@@systemTypeCode@@@owningUser@@@goldRewardCount";

	/**
	 * Endpoints for creating and deleting the like record. Both are used with likeEntityName as
	 * the entity.
	 */
	private String createActivityUrl = "mobileApp/createRelatedActivity";
	private String deleteActivityUrl = "mobileApp/deleteRelatedActivity";
	private String likeEntityName = "MyLike";
	/**
	 * Rows per request. Any page with fewer rows than this switches load-more off. For example, 12
	 * rows is less than 20, so there is no next page.
	 */
	private int pageSize = 20;
	/**
	 * Compared with the current time by the like listener. A like or unlike is sent only when more
	 * than 500 ms separate the two.
	 */
	private long lastClickTime = 0L;
	/**
	 * firstResult of the most recent paged request. A refresh resets it to 0 and load-more adds
	 * 20. A failed request restores the value saved before the change.
	 */
	private int pageOffset;

	/**
	 * Starts the asynchronous first-page request and returns the list view at once. Rows and the
	 * adapter appear only when the response arrives.
	 */
	@Override
	public View createView() {
		return loadActivities();
	}

	public ActivityStreamView(Context hostContext, String entityName,
			String criteria, XListView listView) {
		// The sort field is fixed to "modifiedOn". bindDetailViews checks it to choose which
		// timestamp each row shows.
		super(hostContext, entityName, criteria, "modifiedOn", listView);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Routes pull-to-refresh and load-more gestures to onRefresh and onLoadMore.
		listView.setXListViewListener(this);
		// Blocks focus from reaching the row's child views.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setDivider(null);
		listView.setFastScrollEnabled(true);
		// A transparent selector, so tapped rows get no highlight.
		listView.setSelector(R.color.transparent);
	}

	/**
	 * First page load. The adapter and the click map are built only here, after the response
	 * arrives, so listAdapter stays null until then. Refresh and load-more reload the first page
	 * while it is null.
	 */
	public XListView loadActivities() {
		// Always asks for offset 0 and leaves pageOffset untouched. A first load after paging
		// still returns page one.
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", getEntityName());
		params.put("fieldNames", fieldNames);
		params.put("criteria", getCriteria());

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.d("AsyncHttpClient", response);
						// Runs before the error check, so the refresh header and load-more footer
						// stop in both outcomes.
						finishRefresh();

						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getHostContext(),
									JsonUtils.getErrorMessage(response, ""));
						} else {
							// Parsed only on success. On an error response listEntity, listAdapter
							// and dataList keep their previous values.
							listEntity = JsonUtils.parseListViewEntity(response);

							OnGetViewListener listener = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View view,
										ViewGroup listView,
										Map<String, String> dataMap) {
									// bindViews fills most of the row first. The related-record
									// text below is then set again, so the replaced form is what
									// appears.
									bindViews(view, dataMap);

									LogUtils.log("dataMapObj",dataMap+"");


									TextView tvRelateRecord = (TextView)view.findViewById(R.id.event_list_inform_tvRelateRecord);
									// A row without relateRecordContent shows empty text. Example:
									// "A:::B" is shown as "A - B".
									String relateRecordContent = dataMap.get("relateRecordContent");
									tvRelateRecord.setText(relateRecordContent == null ? ""
											: relateRecordContent.replace(":::", " - "));
								}

							};

							// Zero rows puts the empty view in place of the list.
							if (listEntity.getData().size() == 0) {
								getListView().setEmptyView(getEmptyView());
							}

							// A short first page means no further page exists, so the footer is
							// disabled from the start.
							if (listEntity.getData().size() < pageSize) {
								getListView().disableLoadMore();
							}

							// The adapter gets the row layout and the per-row callback. The two
							// null arguments are passed through unchanged.
							listAdapter = new DynamicListViewAdapter(
									getHostContext(), listEntity,
									"event_list_inform_",
									R.layout.event_list_inform_person_adapter,
									null, null, listener);

							// Must follow the adapter's creation, because bindItemClickListeners
							// hands its map to listAdapter and would fail while it is null.
							bindItemClickListeners();

							// dataList now shares the entity's list object, so appends and
							// removals through dataList change the data the adapter was built
							// with.
							dataList = listEntity.getData();
							getListView().setAdapter(listAdapter);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						
						// On failure listAdapter stays null, so the next refresh or load-more goes
						// back through loadActivities and retries page one.
						getListView().setEmptyView(getEmptyView());
						finishRefresh();
					}
				});
		return getListView();
	}

	/**
	 * Builds one listener per kind of tap and maps each to one or more view id names of the row
	 * layout. This lets an icon, its count and its surrounding layout behave the same. The keys
	 * match the R.id names exactly, including "infrom", so a renamed id must be renamed here too.
	 */
	private void bindItemClickListeners() {
		Map<String, ItemClickListener> controlListeners = 
			new HashMap<String, ItemClickListener>();

		// 跳转到地图
		ItemClickListener cityListener = new ItemClickListener() {

			public void onClick(View view, Map<String, String> dataMap) {
				// locationData, when present, must be "longitude,latitude", with both parts
				// readable by Float.valueOf. For example, "116.4,39.9" gives longitude 116.4 and
				// latitude 39.9.
				String locationData = dataMap.get("locationData");
				String location = dataMap.get("location");
				String searchType = null;
				String longitude = null;
				String latitude = null;
				String accountName = dataMap.get("accountId");

				if (locationData != null && !locationData.equals("")) {
					longitude = locationData.split(",")[0];
					latitude = locationData.split(",")[1];
					// Coordinate search drops the address text. Only the two floats, the account
					// name and the search type are sent.
					location = null;
					searchType = "CoordinateSearch";
				} else {
					// With no coordinates, the free-text location is passed as the address.
					searchType = "AddressSearch";
				}

				Intent intent = new Intent(getHostContext(),
						ShowAddressOnMapActivity.class);

				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude",
							Float.valueOf(longitude));
					intent.putExtra("latitude",
							Float.valueOf(latitude));
				} else {
					intent.putExtra("address", location);
				}
				intent.putExtra("accountName", accountName);
				intent.putExtra("searchType", searchType);

				getHostContext().startActivity(intent);
				// Needs the host context to be an Activity, as do all navigation paths here.
				ActivityTransition.applyOpenTransition((Activity) getHostContext());
			}

		};

		// 跳转到详情页面 事件标题的点击事件 eventMsgParam
		ItemClickListener eventMsgListener = new ItemClickListener() {

			public void onClick(View view, Map<String, String> dataMap) {
				String activityId = dataMap.get("activityId");
				openActivityDetail("eventMsgParam", activityId);
			}
		};

		// 跳转到详情页面 动态
		ItemClickListener relatedActivityListener = new ItemClickListener() {

			public void onClick(View view, Map<String, String> dataMap) {
				// Keys ending in "-value" hold record ids, while the plain key holds display text.
				// For example, accountId carries the account name and accountId-value its id.
				String activityId = dataMap.get("relatedActivityId-value");
				openActivityDetail("eventMsgParam", activityId);

			}
		};

		// 点赞
		ItemClickListener likeListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {
				// Taps within 500 ms of lastClickTime are dropped.
				if (System.currentTimeMillis() - lastClickTime > 500) {
					String activityId = dataMap.get("activityId");
					// Every row needs a myLikeFlag value. "0" sends a like; any other value sends
					// an unlike for the stored myLikeId.
					if (dataMap.get("myLikeFlag").equals("0")) {
						likeActivity(activityId, "1");
					} else {
						unlikeActivity(activityId, "0",
								dataMap.get("myLikeId"));
					}
				}

			}
		};

		// 处理提醒
		ItemClickListener reminderListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> dataMap) {
				final String activityId = dataMap.get("activityId");
				// The creator id is passed on so the reminder menu can allow changes only to the
				// creator.
				final String principalId = dataMap.get("createdBy-value");

				showReminderMenu(activityId, principalId, dataMap, view);
			}
		};

		// 跳转到客户 tvAccountId
		ItemClickListener accountListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {
				// Opens the account home page with the id and the display name from the same row.
				String accountId = dataMap.get("accountId-value");
				String accountName = dataMap.get("accountId");

				Intent intent = new Intent(getHostContext(),
						AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				getHostContext().startActivity(intent);
				ActivityTransition.applyOpenTransition((Activity) getHostContext());

			}
		};

		// 跳转到联系人 tvContactId
		ItemClickListener contactListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {
				// The contact page also gets the row's account id and name alongside the contact's
				// own.
				String accountId = dataMap.get("accountId-value");
				String contactId = dataMap.get("contactId-value");
				String contactName = dataMap.get("contactId");
				String accountName = dataMap.get("accountId");

				Intent intent = new Intent(getHostContext(),
						ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				getHostContext().startActivity(intent);
				ActivityTransition.applyOpenTransition((Activity) getHostContext());
			}
		};

		// 跳转到主创人
		ItemClickListener ownerListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {
				// The owning user's id opens that user's home page. Principal taps below use the
				// principalId id instead.
				String userId = dataMap.get("owningUser-value");
				openUserHomePage(userId);
			}

		};

		// 跳转到负责人
		ItemClickListener principalListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> dataMap) {
				String userId = dataMap.get("principalId-value");

				openUserHomePage(userId);
			}
		};

		ItemClickListener relateRecordListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> dataMap) {
				// The target is resolved on the server, because the row only carries
				// relateId-value, not the kind of record.
				openRelateRecord(dataMap);
			}
		};

		// 事件评论
		ItemClickListener commentListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {

				// commentCount and systemTypeCode are parsed before the id check, so both must be
				// numeric even when the tap is then ignored.
				int commentCount = Integer.parseInt(dataMap.get("commentCount"));
				String activityId = dataMap.get("activityId");
				int systemTypeCode = Integer.parseInt(dataMap
						.get("systemTypeCode"));

				// Only a non-empty activity id leads to the privilege request. Detail opens only
				// if the server grants the privilege.
				if (!"".equals(activityId) && activityId != null) {
					openCommentIfAllowed(activityId, systemTypeCode,
							commentCount);
				}
			}
		};

		// 任务待办下侧栏简述
		ItemClickListener moreListener = new ItemClickListener() {
			public void onClick(View view, Map<String, String> dataMap) {

				String activityId = dataMap.get("activityId");
				int systemTypeCode = Integer.parseInt(dataMap
						.get("systemTypeCode"));

				openActivityDetail("todoMsgParam", activityId);
			}
		};

		//Gold Reward - Activity Stream
		ItemClickListener goldRewardListener =  new ItemClickListener() {
			@Override

			public void onClick(View view, Map<String, String> dataMap) {
				String activityId = dataMap.get("activityId");
				// Opens the detail screen in "goldRewardParam" mode.
				openActivityDetail("goldRewardParam", activityId);


			}
		};


		// Each key below is a view id name in the row layout. Several keys share one listener
		// object, so one change affects every control it covers.
		controlListeners.put("event_list_inform_visit_lay", cityListener);
		controlListeners.put("event_list_systemTypeCode",
				eventMsgListener);
		controlListeners.put("event_list_inform_item_click",
				eventMsgListener);
		// The like icon, its layout and its count all toggle like state through the same listener.
		controlListeners.put("event_list_infrom_like",
				likeListener);
		controlListeners.put("event_list_like_lay", likeListener);
		controlListeners.put("event_list_inform_LikeCount",
				likeListener);
		controlListeners.put("event_list_inform_tvAccountId",
				accountListener);
		controlListeners.put("event_list_inform_tvContactId",
				contactListener);
		controlListeners.put("event_list_inform_head_img",
				ownerListener);
		controlListeners.put("event_list_inform_tvCreated",
				ownerListener);

		controlListeners.put("event_list_infrom_principalId_icon",
				principalListener);
		controlListeners.put("event_list_inform_tvPrincipalId",
				principalListener);

		controlListeners.put("event_list_inform_relate_record_title",
				relateRecordListener);
		controlListeners.put("event_list_inform_tvRelateRecord",
				relateRecordListener);

		controlListeners.put("event_list_infrom_more_Img",
				moreListener);

		controlListeners.put("event_list_infrom_moreCount",
				moreListener);
		controlListeners.put("event_list_moreMsg_lay",
				moreListener);

		// Comment icon, count and layout all go through the privilege check before opening detail.
		controlListeners.put("event_list_infrom_comment",
				commentListener);
		controlListeners.put("event_list_inform_CommentCount",
				commentListener);
		controlListeners.put("event_list_comment_lay",
				commentListener);

		controlListeners.put("event_list_inform_relative_record_lay",
				relatedActivityListener);

		controlListeners.put("event_list_gold_reward_lay",
				goldRewardListener);


		// Replaces the adapter's whole control-click map. Listeners are bound once per adapter,
		// not per row.
		listAdapter.setOnItemControlClickListenerMap(controlListeners);
	}

	/**
	 * Shows ten labels in a popup. The tapped position is mapped back to its label, and the label
	 * to a minute count. For example, position 3 is the "10minutesInAdvance" label, which becomes
	 * 10 minutes. Labels are compared as localized strings in order, so the first equal label
	 * wins. "No reminder" does nothing. "On time" sets 0 for anyone, and every other option
	 * requires createdBy to equal the current user id.
	 */
	private void showReminderMenu(final String activityId,
			final String createdBy, final Map<String, String> activity,
			View view) {
		// Rebuilt on every call, so the popup callback always indexes the list this call shows.
		reminderOptions = new ArrayList<String>();
		reminderOptions.add(LocaleStrings.getString("noReminder"));
		reminderOptions.add(LocaleStrings.getString("ontime"));
		reminderOptions.add(LocaleStrings.getString("5minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("10minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("30minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("60minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("120minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("360minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("1440minutesInAdvance"));
		reminderOptions.add(LocaleStrings.getString("2880minutesInAdvance"));

		QuickActionPopup.show(view.getContext(), view,
				reminderOptions, null, new com.popup.menu.listener.ItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Position indexes reminderOptions, which has the same order as the labels
						// passed to the popup.
						String reminder = reminderOptions
								.get(position);

						if (reminder.equals(LocaleStrings
								.getString("noReminder"))) {
							// no reminder: nothing to update
						} else {
							if (reminder.equals(LocaleStrings
									.getString("ontime"))) {
								// On time needs no creator check, unlike every other option below.
								setReminder(activityId, 0,
										activity);
							} else if (reminder.equals(LocaleStrings
									.getString("5minutesInAdvance"))) {
								// Non-creators get a toast and nothing is sent.
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 5,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("10minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 10,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}

							} else if (reminder
									.equals(LocaleStrings
											.getString("30minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 30,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("60minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 60,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("120minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 120,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("360minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 360,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("1440minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 1440,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							} else if (reminder
									.equals(LocaleStrings
											.getString("2880minutesInAdvance"))) {
								if (createdBy
										.equals(WiseApplication.getUserId())) {
									setReminder(activityId, 2880,
											activity);
								} else {
									ToastUtils.showToast(
											getHostContext(),
											LocaleStrings
													.getString("cannotModifyCompletionStatusTips"));
								}
							}
						}

					}
				});
	}

	/**
	 * Picks the time the reminder counts back from. Unfinished rows ("0") use beginTime and
	 * finished rows ("1") use endTime; any other value gives null. Type 6 always uses beginTime.
	 * Both the scheduled time and now are parsed to the minute. The update is sent only if the
	 * scheduled time is still ahead and the reminder moment is also ahead. For example, begin at
	 * 10:00 with now 9:50 and 5 minutes in advance gives 9:55, which is later than now, so it is
	 * sent. With 30 minutes it gives 9:30, which is already past, so a toast is shown.
	 */
	private void setReminder(String activityId, int minutesAdvance,
			Map<String, String> activity) {

		String nowDateTime = DateUtils.getNowDateTime();

		String reminderMinutes = String.valueOf(minutesAdvance);

		int systemTypeCode = Integer.parseInt(activity.get("systemTypeCode"));
		String finished = activity.get("finished");
		String scheduledTime = finished.equals("0") ? activity.get("beginTime")
				: finished.equals("1") ? activity.get("endTime") : null;

		// For type 6 beginTime overrides the finished-based choice.
		if (systemTypeCode == 6) {
			String endTimeString = activity.get("endTime");
			scheduledTime = activity.get("beginTime");
		}

		// Checking the reminder time
		long getTimeEndTime = DateUtils.parseDateMinute(scheduledTime)
				.getTime();
		// Both values go through the same minute parser, so seconds play no part in either
		// comparison.
		long nowTime = DateUtils.parseDateMinute(nowDateTime)
				.getTime();

		// A scheduled time at or before now is rejected with its own message.
		if (getTimeEndTime > nowTime) {

			// The advance is computed in int milliseconds. The largest option, 2880 minutes, gives
			// 172,800,000, which is well within int range.
			long reminderTime = (getTimeEndTime - minutesAdvance * 60 * 1000);
			if (reminderTime > nowTime) {

				// Only the minute count is sent. The server stores minutes, not an absolute
				// reminder time.
				updateReminderMinutes(activityId, reminderMinutes);
			} else {
				ToastUtils.showToast(
						getHostContext(),
						LocaleStrings
								.getString("reminderTimeMustNotExceedScheduledTime"));

			}

		} else {

			ToastUtils.showToast(getHostContext(), LocaleStrings.getString("setTimeNotLessThanCurrentTime"));

		}
	}

	/**
	 * Sends {activityId, reminderMinutes} as entityData to mobileApp/update. Only a success
	 * without an error patches the local row, so the warning label redraws with the new value.
	 * Error responses change nothing locally and show no message.
	 */
	private void updateReminderMinutes(final String activityId,

			final String reminderMinutes) {
		RequestParams params = new RequestParams();
		params.put("entityName", "Activity");
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("activityId", activityId);
		dataMap.put("reminderMinutes", reminderMinutes);
		params.add("entityData", JsonUtils.toJson(dataMap));
		HttpUtils.sendRequest("mobileApp/update", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {

						if (!JsonUtils.hasError(response)) {
							// The row may be gone after a refresh. In that case findActivityById
							// returns null and nothing is patched.
							Map<String, String> activity = findActivityById(activityId);
							if (activity != null) {
								activity.put("reminderMinutes",
										reminderMinutes);
								listAdapter.notifyDataSetChanged();
							}
						}

					}

				});

	}

	/**
	 * Asks the server what record relateId-value points to, then routes by the prefix of the
	 * returned entity id. The prefixes are 002- for an account page, 003- for a contact page, 004-
	 * for activity detail, 011- for approval detail and 027- for a user home page. Anything else
	 * opens the generic home page by entity name. In every case the relateId itself is passed as
	 * the record id.
	 */
	protected void openRelateRecord(Map<String, String> dataMap) {
		final String relateId = dataMap.get("relateId-value");
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		HttpUtils.sendRequest("mobileApp/getRelateRecordInfo", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.d("AsyncHttpClient", response);

						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getHostContext(), JsonUtils.getErrorMessage(response, ""));
						} else {
							RelateRecordInfo relateInfo = JsonUtils.fromJson(response,
									new TypeToken<RelateRecordInfo>() {
									});

							// A record that no longer exists gives a toast instead of navigation.
							if (!relateInfo.getHasRecord()) {
								ToastUtils.showToast(getHostContext(), LocaleStrings.getString("recordNotExistOrDelete"));
							} else if (relateInfo.getEntityId().startsWith(
									"002-")) {
								Intent intent = new Intent(getHostContext(),
										AccountHomePageActivity.class);
								intent.putExtra("accountId", relateId);
								intent.putExtra("accountName",
										relateInfo.getAccountName());
								getHostContext().startActivity(intent);
								ActivityTransition.applyOpenTransition((Activity) getHostContext());
							} else if (relateInfo.getEntityId().startsWith("003-")) {
								Intent intent = new Intent(getHostContext(),
										ContactHomePageActivity.class);
								intent.putExtra("accountId",
										relateInfo.getAccountId());
								intent.putExtra("accountName",
										relateInfo.getAccountName());
								// The contact page gets its account fields from the server reply,
								// not from the row.
								intent.putExtra("contactId", relateId);
								intent.putExtra("contactName",
										relateInfo.getContactName());
								getHostContext().startActivity(intent);
								ActivityTransition.applyOpenTransition((Activity) getHostContext());
							} else if (relateInfo.getEntityId()
									.startsWith("004-")) {
								openActivityDetail("eventMsgParam", relateId);
							} else if (relateInfo.getEntityId().startsWith("011-")) {
								Intent intent = new Intent(getHostContext(),
										ApprovalDetailActivity.class);
								intent.putExtra("approvalId", relateId);
								intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
								// This branch and the generic one below start without
								// applyOpenTransition.
								getHostContext().startActivity(intent);
							} else if (relateInfo.getEntityId().startsWith("027-")) {
								openUserHomePage(relateId);
							} else {
								// The fallback works for any entity, because it passes the entity
								// name from the reply along with the id.
								Intent intent = new Intent(getHostContext(),
										GenericHomePageActivity.class);
								intent.putExtra("entityName",
										relateInfo.getEntity());
								intent.putExtra("entityId", relateId);
								getHostContext().startActivity(intent);
							}
						}
					}

				});

	}

	/**
	 * Every user-profile tap ends here. The only extra passed is userId.
	 */
	private void openUserHomePage(String userId) {
		Intent intent = new Intent(getHostContext(), MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		getHostContext().startActivity(intent);
		ActivityTransition.applyOpenTransition((Activity) getHostContext());
	}

	/**
	 * Creates a MyLike record for the activity. On success the row is marked liked, gets the new
	 * record's entityId as myLikeId so a later unlike can delete it, and its likeCount goes up by
	 * one. For example, "4" becomes "5". The local update runs only when flag is "1" and the row
	 * is still in dataList.
	 */
	private void likeActivity(final String activityId, final String flag) {
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		Map<String, String> relateRecordMap = new HashMap<String, String>();
		relateRecordMap.put("objectId", activityId);
		// The flag sent to the server is always 1. The flag argument only decides whether the
		// local row is patched.
		relateRecordMap.put("flag", String.valueOf(1));
		params.add("entityData", JsonUtils.toJson(relateRecordMap));
		HttpUtils.sendRequest(createActivityUrl, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getHostContext(),
									JsonUtils.getErrorMessage(response, ""));
						} else {
							Map<String, String> result = JsonUtils.toMap(response);
							Map<String, String> activity = findActivityById(activityId);

							if (flag.equals("1") && activity != null) {
								activity.put("myLikeFlag", "1");
								// myLikeId must be stored, because unlikeActivity deletes the like
								// by this id.
								activity.put("myLikeId", result.get("entityId"));
								activity.put(
										"likeCount",
										String.valueOf(Integer
												.valueOf(activity
														.get("likeCount")) + 1));
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Deletes the like record by its id. The success callback patches the row without checking the
	 * response for an error. likeCount drops by one but never below zero, so "0" stays "0".
	 */
	private void unlikeActivity(final String activityId, final String flag,
			final String likeId) {
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		params.add("entityId", likeId);
		HttpUtils.sendRequest(deleteActivityUrl, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						Map<String, String> activity = findActivityById(activityId);

						if (flag.equals("0") && activity != null) {
							// Guards the decrement, so a count of 0 is left unchanged.
							if (Integer
									.valueOf(activity.get("likeCount")) >= 1) {
								activity.put(
										"likeCount",
										String.valueOf(Integer
												.valueOf(activity
														.get("likeCount")) - 1));
							}
							activity.put("myLikeFlag", "0");
							listAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Whatever mode string is given is stored under the "eventMsgParam" extra. The detail screen
	 * starts for result with request code 1103, so the host Activity receives the result.
	 */
	private void openActivityDetail(String param, String activityId) {

		Intent intent = new Intent();
		intent.setClass(getHostContext(), EventViewGraphActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("eventMsgParam", param);
		((Activity) getHostContext()).startActivityForResult(intent, 1103);
		((Activity) getHostContext()).overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Linear search of the currently shown rows. Returns null when no row matches, and callers
	 * skip their update in that case.
	 */
	private Map<String, String> findActivityById(String activityId) {
		Map<String, String> activity = null;
		// Only rows currently in dataList are searched. After a refresh, ids from the old list are
		// no longer found.
		for (Map<String, String> dataMapObj : dataList) {
			if (activityId.equals(dataMapObj.get("activityId"))) {
				activity = dataMapObj;
				break;
			}
		}
		return activity;
	}

	private void bindViews(View view, final Map<String, String> dataMap) {

		// Looks up this row's views and stores them in the shared fields before bindDetailViews
		// uses them. The order matters, because the helpers called from bindDetailViews read these
		// fields.
		tagIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_tag_title);
		tagsText = (TextView) view.findViewById(R.id.event_list_inform_tvTags);

		relateRecordIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_relate_record_title);
		relateRecordText = (TextView) view
				.findViewById(R.id.event_list_inform_tvRelateRecord);

		locationText = (TextView) view
				.findViewById(R.id.event_list_inform_tvLocation);

		endTimeText = (TextView) view
				.findViewById(R.id.event_list_inform_endTime_content);
		principalIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_infrom_principalId_icon);
		principalText = (TextView) view
				.findViewById(R.id.event_list_inform_tvPrincipalId);

		principalLayout = (RelativeLayout) view
				.findViewById(R.id.event_list_infrom_principalId_lay);

		warnIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_infrom_warn_img);

		systemTypeText = (TextView) view
				.findViewById(R.id.event_list_systemTypeCode);
		signInIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_sign_in_icon);
		createdOnText = (TextView) view
				.findViewById(R.id.event_list_inform_tvCreatedOn);
		statusText = (TextView) view
				.findViewById(R.id.event_list_inform_status_tv);
		statusImage = (ImageView) view
				.findViewById(R.id.event_list_infrom_status_img);

		warnText = (TextView) view.findViewById(R.id.event_list_inform_warn_tv);

		// Must be the last step, because it needs every field above set for this row.
		bindDetailViews(view, dataMap);
	}

	/**
	 * Assigned only in bindViews, and each getView overwrites them with the views of the row being
	 * bound.
	 */
	private GoogleIconTextView principalIcon, warnIcon;
	private TextView  principalText, locationText,
			systemTypeText, createdOnText, tagsText,
			statusText, endTimeText;
	/**
	 * Replaced by each setIconImage call, so it holds the last icon drawn.
	 */
	private IconDrawable iconDrawable;
	private RelativeLayout principalLayout;

	private ImageView statusImage;
	private GoogleIconTextView signInIcon;

	private void bindDetailViews(View view, Map<String, String> dataMap) {

		// Views used only within this bind are looked up here as locals instead of fields.
		final TextView ownerText = (TextView) view
				.findViewById(R.id.event_list_inform_OwningUser);
		TextView splitText = (TextView) view
				.findViewById(R.id.event_list_inform_split);

		RelativeLayout relateRecord = (RelativeLayout) view.findViewById(R.id.event_list_inform_relative_record_lay);
		LinearLayout customView = (LinearLayout) view
				.findViewById(R.id.event_list_infrom_custom_lay);
		TextView contactsText = (TextView) view
				.findViewById(R.id.event_list_inform_tvContactId);
		TextView accountsText = (TextView) view
				.findViewById(R.id.event_list_inform_tvAccountId);
		TextView likeCountText = (TextView) view
				.findViewById(R.id.event_list_inform_LikeCount);

		GridView photoGridView = (GridView) view.findViewById(R.id.event_list_inform_photo_gridview);

		LinearLayout attacthLayout = (LinearLayout) view
				.findViewById(R.id.event_list_inform_attach_gridview);
		LinearLayout voiceLayout = (LinearLayout) view
				.findViewById(R.id.event_list_inform_voice_gridview);

		GoogleIconTextView customImg = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_custom_img);

		ImageView posterImage = (ImageView) view.findViewById(R.id.event_list_inform_head_img);
		ImageView relateRecordImage = (ImageView) view.findViewById(R.id.event_list_inform_relative_record_img);

		TextView contentText = (TextView) view.findViewById(R.id.event_list_inform_tvContent);

		TextView moreCountText = (TextView) view.findViewById(R.id.event_list_infrom_moreCount);

		TextView commentText = (TextView) view.findViewById(R.id.event_list_inform_CommentCount);

		TextView goldRewardCountTextView = (TextView) view.findViewById(R.id.event_list_inform_goldRewardCount);

		TextView relateRecordPosterText = (TextView) view
				.findViewById(R.id.event_list_relative_record_createdBy);
		TextView relateRecordContentText = (TextView) view
				.findViewById(R.id.event_list_relative_record_content);
		TextView relateRecordCreatedOnText = (TextView) view
				.findViewById(R.id.event_list_relative_record_createdOn);

		ImageView likeImg = (ImageView) view.findViewById(R.id.event_list_infrom_like);

		ImageView moreImg = (ImageView) view.findViewById(R.id.event_list_infrom_more_Img);
		ImageView commentImg = (ImageView) view.findViewById(R.id.event_list_infrom_comment);

		// Every row must have a numeric systemTypeCode. Type 6 changes the status, reminder and
		// end-time handling below.
		int systemTypeCode = Integer
				.parseInt(dataMap.get("systemTypeCode"));

		// Each url list is cleaned with trimSeparator on "|||" and later split on
		// FileDownloader.URL_SEPARATOR.
		String voiceUrls = StringUtils.trimSeparator(dataMap.get("voiceFileUrl"), "|||");
		String photoUrls = StringUtils.trimSeparator(dataMap.get("photoFileUrl"), "|||");
		String attachmentUrls = StringUtils.trimSeparator(dataMap.get("attachmentFileUrl"), "|||");

		String minutes = dataMap.get("reminderMinutes");
		String content = dataMap.get("content");
		String sharingAt = dataMap.get("sharingAt");
		String endTimeString = dataMap.get("endTime");
		String beginTimeString = dataMap.get("beginTime");
		String finished = dataMap.get("finished");
		String createdOnStr = dataMap.get("createdOn");
		String modifiedOnStr = dataMap.get("modifiedOn");

		// Sizes and durations are paired with urls by index. Each url at index i needs an entry at
		// index i here.
		String attachSizes = StringUtils.trimSeparator(dataMap.get("attachmentFileSizes"), "|||");
		String voiceSizes = StringUtils.trimSeparator(dataMap.get("voiceDurations"), "|||");

		String owningUser = dataMap.get("owningUser");
		String accountsString = dataMap.get("accountId");
		String contactsString = dataMap.get("contactId");

		String relateActivityId = dataMap.get("relatedActivityId-value");
		String relateActivityContent = dataMap.get("relatedActivityId.content");
		String relateActivityCreatedBy = dataMap.get("relatedActivityId.createdBy");
		String relateActivityCreatedOn = dataMap.get("relatedActivityId.createdOn");
		String relateActivityMyAvatar = dataMap.get("relatedActivityId.myAvatar");
		String myAvatar = dataMap.get("myAvatar");

		String systemTypeName = dataMap.get("systemTypeCode-label");

		// The linked-activity box appears only when its id, creator and creation time are all
		// non-empty. Its content may still be empty.
		if (relateActivityId != null && !relateActivityId.equals("") &&
				relateActivityCreatedBy != null && !relateActivityCreatedBy.equals("") &&
				relateActivityCreatedOn != null && !relateActivityCreatedOn.equals("")) {
			relateRecord.setVisibility(View.VISIBLE);
			relateRecordContentText.setText(relateActivityContent);
			relateRecordPosterText.setText(relateActivityCreatedBy);
			setTimeText(relateRecordCreatedOnText, relateActivityCreatedOn);
			loadAvatar(relateActivityMyAvatar, relateRecordImage);
		} else {
			relateRecord.setVisibility(View.GONE);
		}

		// contact and account

		if (!"".equals(accountsString) && !"".equals(contactsString)) {
			customView.setVisibility(View.VISIBLE);
			splitText.setVisibility(View.VISIBLE);
			accountsText.setText(accountsString);
		} else if (contactsString != null && !"".equals(contactsString)) {
			customView.setVisibility(View.VISIBLE);
			splitText.setVisibility(View.GONE);
		} else if (!"".equals(accountsString) && accountsString != null) {
			accountsText.setText(accountsString);
			customView.setVisibility(View.VISIBLE);
			splitText.setVisibility(View.GONE);
		} else if ("".equals(accountsString) && "".equals(contactsString)) {
			customView.setVisibility(View.GONE);
			splitText.setVisibility(View.GONE);
		}
		// An empty owner leaves whatever text the reused row view held before.
		if (owningUser != null && !"".equals(owningUser)) {
			ownerText.setText(owningUser);
		}

		// The grid is shown only when photo urls exist. The split array becomes the grid's data.
		if (photoUrls != null && !"".equals(photoUrls)) {
			photoGridView.setVisibility(View.VISIBLE);
			showPhotoGrid(photoUrls.split(FileDownloader.URL_SEPARATOR), photoGridView);
		} else {
			photoGridView.setVisibility(View.GONE);
		}

		// All count fields must be numeric strings, or parsing throws while the row is bound.
		int todoCount = Integer.parseInt(dataMap.get("todoCount"));
		int taskCount = Integer.parseInt(dataMap.get("taskCount"));
		int sharingCount = Integer.parseInt(dataMap.get("sharingCount"));

		int moreCount = todoCount + taskCount + sharingCount;
		int likeCount = Integer.parseInt(dataMap.get("likeCount"));
		//Gold Reward Count
		int goldRewardCount = Integer.parseInt(dataMap.get("goldRewardCount"));

		int commentCount = Integer.parseInt(dataMap.get("commentCount"));

		setCountText(commentCount,commentText);
		setCountText(likeCount,likeCountText);
		setCountText(todoCount,moreCountText);

		// 显示已有礼物数
		setGoldRewardCount(goldRewardCount, goldRewardCountTextView);

		// Attachments show only when both urls and sizes are present. The views are rebuilt from
		// scratch each bind.
		if (attachmentUrls != null && !"".equals(attachmentUrls)
				&& attachSizes != null && !"".equals(attachSizes)) {
			Log.v("activityId", dataMap.get("activityId"));
			attacthLayout.setVisibility(View.VISIBLE);
			addAttachmentViews(attachmentUrls.split(FileDownloader.URL_SEPARATOR),
					attachSizes.split(FileDownloader.URL_SEPARATOR), attacthLayout);
		} else {
			attacthLayout.setVisibility(View.GONE);
		}

		// voice
		if (voiceUrls != null && !"".equals(voiceUrls) && voiceSizes != null
				&& !"".equals(voiceSizes)) {
			voiceLayout.setVisibility(View.VISIBLE);
			addVoiceViews(voiceUrls.split(FileDownloader.URL_SEPARATOR),	voiceSizes.split(FileDownloader.URL_SEPARATOR), voiceLayout);
		} else {
			voiceLayout.setVisibility(View.GONE);
		}

		// Mentions are coloured only when the row has a sharingAt value. Otherwise the content
		// just gets emoji parsing.
		setContentWithMentions(contentText, content, sharingAt);

		// The reminder label uses whole units from integer division. 1–59 gives minutes. 60–360
		// gives hours, so 90 gives 1 and 120 gives 2. Over 360 gives days, so 720 gives 0, 1440
		// gives 1 and 2880 gives 2. 0 shows the on-time text, and -1 hides both views.
		if (!"".equals(minutes) && minutes != null) {
			warnIcon.setVisibility(View.VISIBLE);
			warnText.setVisibility(View.VISIBLE);
			int reminderMinutes = Integer.parseInt(minutes);
			if (reminderMinutes < 60 && reminderMinutes > 0) {
				warnText.setText(reminderMinutes
						+ LocaleStrings.getModuleString("minutesAgo", "reminder"));
			} else if (reminderMinutes >= 60 && reminderMinutes <= 360) {
				warnText.setText(reminderMinutes / 60
						+ LocaleStrings.getModuleString("hoursAgo", "reminder"));
			} else if (reminderMinutes > 360) {
				warnText.setText(reminderMinutes / 24 / 60
						+ LocaleStrings.getModuleString("daysAgo", "reminder"));
			} else if (reminderMinutes == 0) {
				warnText.setText(LocaleStrings.getString("timeReminder"));
			} else if (reminderMinutes == -1) {
				warnIcon.setVisibility(View.GONE);
				warnText.setVisibility(View.GONE);
				warnText.setText("");
			}

		} else {
			warnText.setText("");
			warnIcon.setVisibility(View.GONE);
			warnText.setVisibility(View.GONE);
		}

		// Type 6 hides status, reminder and end time, overriding the reminder visibility set just
		// above.
		if (systemTypeCode == 6) {
			statusImage.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			warnIcon.setVisibility(View.GONE);
			warnText.setVisibility(View.GONE);
			endTimeText.setVisibility(View.GONE);
		} else {
			endTimeText.setVisibility(View.VISIBLE);
			statusImage.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);

			// Unfinished rows show beginTime and finished rows show endTime. Other values leave
			// the status views as the reused row had them.
			if (finished.equals("0")) {
				setStatusByFinished(dataMap, beginTimeString);
			} else if (finished.equals("1")) {
				setStatusByFinished(dataMap, endTimeString);
			}
		}

		// The like icon follows myLikeFlag. "1" shows the blue icon and anything else the plain
		// one.
		if (dataMap.get("myLikeFlag").equals("1")) {
			likeImg.setImageResource(R.drawable.iconfont_like_blue);
		} else {
			likeImg.setImageResource(R.drawable.iconfont_like);
		}

		// show the timestamp of the sort field
		if (getSortField().equals("modifiedOn")) {
			if (modifiedOnStr != null) {
				String timeStamp = modifiedOnStr.substring(10, 11);
				DateUtils.setRelativeTime(createdOnText, modifiedOnStr,
						timeStamp);
			}
		} else {
			if (createdOnText != null) {
				String timeStamp = createdOnStr.substring(10, 11);
				DateUtils.setRelativeTime(createdOnText, createdOnStr,
						timeStamp);
			}
		}

		// Each view is shown only when its field is non-empty. The group checks after this rely on
		// these child visibilities, so they must run after them.
		setVisibilityByField(principalIcon, dataMap, "principalId");
		setVisibilityByField(principalText, dataMap, "principalId");
		setVisibilityByField(principalLayout, dataMap, "principalId");
		setVisibilityByField(signInIcon, dataMap, "location");
		setVisibilityByField(contactsText, dataMap, "contactId");
		setVisibilityByField(accountsText, dataMap, "accountId");
		setVisibilityByField(locationText, dataMap, "location");

		ViewGroup visitLayout = (ViewGroup) view.findViewById(R.id.event_list_inform_visit_lay);
		// Hides the visit block when the principal, location and contact/account children are all
		// gone.
		updateGroupVisibility(visitLayout);

		// tags
		setVisibilityByField(tagIcon, dataMap, "tags");
		setVisibilityByField(tagsText, dataMap, "tags");
		// The same local is reused for the tag block and then the related-record block.
		visitLayout = (ViewGroup) view.findViewById(R.id.event_list_inform_tag_lay);
		updateGroupVisibility(visitLayout);

		// relatedRecord
		setVisibilityByField(relateRecordIcon, dataMap, "relateId-value");
		setVisibilityByField(relateRecordText, dataMap, "relateRecordContent");
		visitLayout = (ViewGroup) view.findViewById(R.id.event_list_inform_relate_record_lay);
		updateGroupVisibility(visitLayout);

		// 最终传入systemname control，直接赋值显示
		systemTypeText.setText(systemTypeName);

		// Falls back to the default avatar when the row has no myAvatar.
		loadAvatar(myAvatar, posterImage);
	}

	private void setContentWithMentions(TextView contentText2,String content, String atString) {
		if (atString != null && !"".equals(atString)) {
			String atName = null;
			String address = atString.replace(",", "").replace(" ", "");
			String[] addressArray = address.split("@");
			// Keyed by start index, so each start position holds one span and keys come back in
			// ascending order.
			SparseArray<String> array = new SparseArray<String>();

			// A mention with no trailing space, such as one at the very end of content, is not
			// matched.
			Matcher matcher = Pattern.compile("@(.*?) ").matcher(content);
			while (matcher.find()) {
				atName = matcher.group(1);

				if (LocaleStrings.getString("wholeCompany").equals(atName)) {
					array.put(content.indexOf("@" + LocaleStrings.getString("wholeCompany")),"@" + LocaleStrings.getString("wholeCompany") + " ");
				} else {
					for (int i = 0; i < addressArray.length; i++) {
						if (addressArray[i].equals(atName)) {
							array.put(content.indexOf("@" + addressArray[i]),"@" + addressArray[i] + " ");
						}
					}

				}

			}

			// Spans are set on the builder from parseEmoji, using offsets found in the raw content
			// string.
			SpannableStringBuilder temp = EmojiManager.getInstance().parseEmoji(getHostContext(), contentText2, content);
			for (int i = 0; i < array.size(); i++) {

				int index = array.keyAt(i);

				// EXCLUSIVE_INCLUSIVE means text inserted right after a mention takes its colour.
				temp.setSpan(new ForegroundColorSpan(getHostContext().getResources().getColor(R.color.home_blue)),
				index, index + array.get(index).length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			}

			contentText2.setText(temp);

		} else {
			contentText2.setText(EmojiManager.getInstance().parseEmoji(getHostContext(), contentText2, content));
		}

	}

	/**
	 * Clears the container first, because row views are reused and would otherwise pile up clips.
	 * voiceSizes must be at least as long as voiceUrls.
	 */
	private void addVoiceViews(String[] voiceUrls, String[] voiceSizes,
			LinearLayout voicesContainer) {
		if (voicesContainer != null) {
			voicesContainer.removeAllViews();
		}

		for (int i = 0; i < voiceUrls.length; ++i) {
			final VoiceView voiceView = new VoiceView(getHostContext());
			voiceView.setVoiceDuration(voiceSizes[i]);
			voiceView.setVoiceUrl(voiceUrls[i]);
			// The click reads the url back from the clip view, so each clip plays its own file.
			voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});
			voicesContainer.addView(voiceView);
		}
	}

	/**
	 * Plays from the "tempVoice" cache when the file is already there. Otherwise it downloads
	 * first and plays from the saved path. The player is made once, with the first clip's icon.
	 * Each tap only replaces imageHolder, which the player gets with every play call.
	 */
	private void loadVoice(String voiceUrl, final ImageView imageView) {
		final String voiceFile = FileCache.getCachedFile("tempVoice", voiceUrl);
		if (voiceLoader == null) {
			voiceLoader = new VoicePlayer(imageView);
		}

		imageHolder = new ImageLoadTask(imageView);

		if (voiceFile != null) {
			voiceLoader.play(voiceFile, imageHolder);
		} else {
			FileDownloader.download(getHostContext(), voiceUrl, "tempVoice",
					null, new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] responseBody,
								String savePath) {
							// Runs after the download, so it reads the imageHolder of the latest
							// tap, not necessarily the one that started this download.
							voiceLoader.play(savePath, imageHolder);

						}
					}, null, null, false, null);
		}
	}

	/**
	 * Each bind sets a new adapter and listener. A tap opens the full-size viewer with the whole
	 * url array and the tapped position.
	 */
	private void showPhotoGrid(final String[] photoUrls, GridView gridView) {
		gridView.setAdapter(new EventListPhotoGridViewAdapter(getHostContext(),
				photoUrls));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent = new Intent(getHostContext(),
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				getHostContext().startActivity(intent);
			}
		});
	}

	/**
	 * Clears then rebuilds the row's attachment views. Each size must parse as a long, and
	 * attachmentSizes must have an entry for every url.
	 */
	private void addAttachmentViews(String[] attachmentUrls,
			String[] attachmentSizes, LinearLayout attachmentsContainer) {
		if (attachmentsContainer != null) {
			attachmentsContainer.removeAllViews();
		}
		for (int i = 0; i < attachmentUrls.length; i++) {
			AttachView attachView = new AttachView(getHostContext());
			attachView.setAttachUrl(attachmentUrls[i]);
			attachView.setFileSize(Long.parseLong(attachmentSizes[i]));
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The url is read from the tapped view, so it matches the attachment the user
					// touched.
					downloadAttachment(((AttachView) v).getAttachUrl());
				}
			});
			attachmentsContainer.addView(attachView);
		}
	}

	/**
	 * Downloads into "tempAttachment". The progress dialog is made on the first progress report.
	 * Success dismisses the dialog, clears the field and opens the file as a temp file. Failure
	 * dismisses the dialog and shows a toast.
	 */
	private void downloadAttachment(String attachUrl) {
		FileDownloader.download(getHostContext(), attachUrl,
				"tempAttachment", null, new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] responseBody,
							String savePath) {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}
						openAttachment(savePath, true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}
						ToastUtils.showToast(getHostContext(),
								LocaleStrings.getString("fileDownloadFailed"));
					}
				}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int currentProgress, int maxProgress) {
						if (downloadDialog == null) {
							downloadDialog = DialogUtils2
									.createProgressDialog(getHostContext(), false);
						}
					}
				}, false, null);
	}

	/**
	 * A new FileOpener is made per call. isTempFile is passed through to open unchanged.
	 */
	private void openAttachment(String savePath, boolean isTempFile) {
		FileOpener openFile = new FileOpener(getHostContext());
		openFile.open(getHostContext(), savePath, isTempFile);
	}

	private void setStatusByFinished(Map<String, String> dataMap, String endTimeString) {
		if (dataMap.get("finished").equals("1")) { 
			warnIcon.setVisibility(View.GONE);
			warnText.setVisibility(View.GONE);
			setTimeText(endTimeText, endTimeString);

			// Icons are 24 dp with alpha 122 out of 255, which is about 48% opacity.
			setIconImage(statusImage, Iconify.IconValue.fa_check_square_o,
					R.color.third_dark_gray, 24, 122);
			statusText.setText(LocaleStrings.getString("completeAt"));
		} else if (dataMap.get("finished").equals("0")) {

			setTimeText(endTimeText, endTimeString);

			setIconImage(statusImage, Iconify.IconValue.fa_square_o,
					R.color.third_dark_gray, 24, 122);
			statusText.setText(LocaleStrings.getString("todoAt"));
		}
	}

	/**
	 * An empty or null time clears and hides the view. Otherwise the character at index 10 is
	 * passed on, so a time needs at least 11 characters.
	 */
	private void setTimeText(TextView time_content, String time) {
		if (time != null && !"".equals(time)) {
			time_content.setVisibility(View.VISIBLE);
			DateUtils.setRelativeTimeShort(time_content, time,
					time.substring(10, 11));
		} else {
			time_content.setText("");
			time_content.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a new IconDrawable per call from the colour resource, size in dp and alpha.
	 */
	private void setIconImage(ImageView statusImg,
			Iconify.IconValue google_icon, int iconColor, int iconSize,
			int iconOpacity) {
		iconDrawable = new IconDrawable(getHostContext(), google_icon);
		iconDrawable.colorRes(iconColor).sizeDp(iconSize).setAlpha(iconOpacity);
		statusImg.setImageDrawable(iconDrawable);

	}

	/**
	 * An empty or null url shows default_avatar directly. Otherwise ImageLoader loads the url,
	 * with default_avatar passed for both drawable arguments.
	 */
	private void loadAvatar(String avatarUrl, ImageView imageView) {
		if (avatarUrl == null || "".equals(avatarUrl)) {
			com.d.a.r.a(getHostContext())
					.a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar).a(imageView);
		} else {
			ImageLoader.loadImage(getHostContext(), imageView, avatarUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	/**
	 * Looks only at direct children. One VISIBLE child shows the group. INVISIBLE and GONE
	 * children both count as hidden, and a group with no children is hidden.
	 */
	private void updateGroupVisibility(ViewGroup viewGroup) {
		boolean anyViewIsVisible = false;
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			if (viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
				anyViewIsVisible = true;
				break;
			}
		}

		if (anyViewIsVisible) {
			viewGroup.setVisibility(View.VISIBLE);
		} else {
			viewGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * A missing key and an empty string both hide the view.
	 */
	private void setVisibilityByField(View view, Map<String, String> dataMap,
			String field) {
		String value = dataMap.get(field);
		if (value == null || "".equals(value)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the count as plain decimal text. Zero is shown as "0", not hidden.
	 */
	private void setCountText(int count, TextView countTextView) {
		String value = count + "";

		countTextView.setText(value);
	}

	// Display Number Gold have send
	private void setGoldRewardCount(int goldrewardCount, TextView goldRewardCountText) {
		// Writes the reward count as plain decimal text, with no hiding for zero.
		String value = goldrewardCount + "";

		goldRewardCountText.setText(value);
	}

	/**
	 * Sends the comment privilege code as a JSON list with the activity id to
	 * mobileApp/checkPrivilegesOn. The reply is read as a map from code to boolean, and the entry
	 * under key 307 decides. Granted opens the activity detail in "eventMsgParam" mode; denied
	 * shows a toast.
	 */
	private void openCommentIfAllowed(final String activityId,
			final int systemTypeCode, final int commentCount) {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", activityId);

		HttpUtils.sendRequest("mobileApp/checkPrivilegesOn", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							LogUtils.d("AsyncHttpClient", response);

							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(getHostContext(),
										JsonUtils.getErrorMessage(response, ""));
							} else {
								Map<Integer, Boolean> privilegesResultMap = JsonUtils
										.fromJson(
												response,
												new TypeToken<Map<Integer, Boolean>>() {
												});

								// The result is stored in a field, then read at once to choose
								// between detail and the toast.
								hasCommentPrivilege = privilegesResultMap
										.get(307);

								if (hasCommentPrivilege) {
									openActivityDetail("eventMsgParam", activityId);
								} else {
									ToastUtils
											.showToast(getHostContext(),
													LocaleStrings.getString("noPrivilegeOperation"));
								}
							}

							}
		});
	}

	@Override
	public void onRefresh() {
		// A refresh reloads from offset 0 and replaces dataList.
		fetchList(false);
	}

	@Override
	public void onLoadMore() {
		// Load-more asks for the next offset and appends to dataList.
		fetchList(true);
	}

	/**
	 * Stops both the refresh and load-more indicators and stamps the header with the current time.
	 */
	private void finishRefresh() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	private void fetchList(final boolean isLoadMore) {
		// Before the first page has come, a refresh or load-more loads that page.
		if (listAdapter == null) {
			loadActivities();
			return;
		}
		// Saved so a failed request can undo the offset change below.
		final int previousOffset = pageOffset;
		if (isLoadMore) {
			// The step is 20. For example, the offset goes 0, 20, 40 with each load-more, and a
			// refresh sets it back to 0.
			pageOffset += 20;
		} else {
			pageOffset = 0;
		}
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(pageOffset));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", getEntityName());
		params.put("fieldNames", fieldNames);
		params.put("criteria", getCriteria());
		Log.i("TAG",params.toString());
		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Rolls back, so the same page is requested again next time.
						pageOffset = previousOffset;
						finishRefresh();
					}
					// The String overload does nothing here. This request's result is handled in
					// the byte-array onSuccess below.
					@Override
					public void onSuccess(String response) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						// The body is decoded with new String(byte[]), which uses the platform
						// default charset, before the error check.
						if (JsonUtils.hasError(new String(responseBody))) {
							ToastUtils.showToast(getHostContext(),
									JsonUtils.getErrorMessage(new String(responseBody),""));
						} else {
							DynamicListViewJsonEntity jsonResponse = JsonUtils
									.parseListViewEntity(new String(responseBody));
							if (isLoadMore) {
								// An empty page shows "noMore" but still runs the append and
								// disable steps below.
								if(jsonResponse.getData().size() < 1) {
									ToastUtils.showToast(getHostContext(), LocaleStrings.getString("noMore"));
								}
								dataList.addAll(jsonResponse.getData());
								// The adapter gets the same grown list object, so existing rows
								// keep their positions.
								listAdapter.setNewData(dataList);
								finishRefresh();
								if (jsonResponse.getData().size() < pageSize) {
									getListView().disableLoadMore();
								}
							} else {
								// A refresh replaces dataList with a new list; findActivityById
								// and removeActivity search dataList, so they see the new rows.
								ToastUtils.showToast(getHostContext(), LocaleStrings.getString("isNewest"));
								dataList = jsonResponse.getData();
								if (listAdapter != null) {
									listAdapter.setNewData(dataList);
								}
								finishRefresh();
								// Only a full page turns load-more back on. A short refresh page
								// leaves the footer as it was.
								if (jsonResponse.getData().size() == pageSize) {
									getListView().enableLoadMore();
								}
							}

						}

					}
				});
	}

	/**
	 * Removes the row from the currently shown rows. Index-based removal followed by break
	 * avoids a ConcurrentModificationException from the for-each loop.
	 */
	@Override
	public void removeActivity(String activityId) {
		// Lets the base class do its own removal before this list drops the row.
		super.removeActivity(activityId);
		// Counts the rows before the match, so index is the match's position in dataList.
		int index = 0;
		for (Map<String, String> dataMapObj : dataList) {
			if (activityId.equals(dataMapObj.get("activityId"))) {
				dataList.remove(index);
				listAdapter.notifyDataSetChanged();
				break;
			}

			++index;
		}
	}
}
