/*
 * Shows a paged, pull-to-refresh list of activity posts fetched from mobileApp/queryListView in
 * pages of 20, and draws each row according to its freshType: share, reward, vote, notice, or a
 * day, week or month report. loadFirstPage builds the adapter and the click-listener map,
 * requestList pages or reloads into the shared itemList, and refreshItem swaps one row in place
 * after a vote. Likes, unlikes and deletions edit the row maps in itemList and then notify the
 * adapter instead of reloading. Rows are filled by initItemViews and fillItemData, which hide
 * every optional section before showing the ones the type needs, while expandedItems keeps each
 * row's people panel open across rebinding.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.DetailsUserDataActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.fresh.FreshVoteListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.crm.fresh.FreshReportContent;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.NoScrollListView;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.chat.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Acts as the FreshVoteCallback given to each vote adapter, so a successful vote comes back
 * through onVoteSuccess and reloads only that row.
 */
public class FreshActivityList extends BaseListFragment implements FreshVoteListAdapter.FreshVoteCallback {

	/**
	 * Parsed result of the first-page request; its data list becomes itemList and the adapter is
	 * built from it.
	 */
	private DynamicListViewJsonEntity listData;
	/**
	 * Created in loadFirstPage only after the first successful response; the like, unlike,
	 * refreshItem and deletion paths all call into it.
	 */
	private DynamicListViewAdapter listAdapter;

	/**
	 * These five views are reassigned from the current row on every initItemViews call and read
	 * later in the same fillItemData call, so they refer to the row being bound at that moment.
	 */
	private GoogleIconTextView tagIconView;
	private TextView tagsView;
	private TextView locationView;
	private GoogleIconTextView signInIconView;
	private TextView createdOnView;

	/**
	 * Endpoints used for likes: a like is created as a record of entity likeEntityName, and an
	 * unlike deletes that record by its id.
	 */
	private String createActivityUrl = "mobileApp/createRelatedActivity";
	private String deleteActivityUrl = "mobileApp/deleteRelatedActivity";

	private String likeEntityName = "MyLike";

	/**
	 * Written from the privilege reply in openCommentIfAllowed just before it is tested, so it
	 * holds the result of the most recent check.
	 */
	private boolean commentAllowed;

	/**
	 * Created lazily on the first voice tap with that tap's icon, then reused for all later
	 * playback.
	 */
	private VoicePlayer voicePlayer;
	private ImageLoadTask voiceIconCallback;
	/**
	 * Row maps currently shown; load-more appends to it, pull-to-refresh replaces it, and likes,
	 * votes and deletions edit it in place.
	 */
	private List<Map<String, String>> itemList;// 四、翻页时用到的数据
	/**
	 * Index of the first record of the last requested page: 0, then 20, 40 and so on as more pages
	 * load.
	 */
	private int pageOffset = 0;// 四、翻页时的偏移页
	/**
	 * Time in milliseconds of the last accepted like tap, shared by every row.
	 */
	private long lastLikeClickTime = 0;
	/**
	 * Used as a set of activityIds whose people panel is expanded. Reset on each first load and
	 * cleared on refresh.
	 */
	private Map<String, String> expandedItems;
	/**
	 * Progress dialog for an attachment download; created on the first progress callback and
	 * reused until dismissed.
	 */
	private Dialog loadingDialog;

	/**
	 * Returns the list view at once; its rows arrive when the first-page request completes.
	 */
	@Override
	public View getContentView() {
		return loadFirstPage();
	}

	/**
	 * Wires the given list view to this fragment: both pull gestures are on and this object
	 * receives onRefresh and onLoadMore. "modifiedOn" is passed to the base class with title and
	 * des.
	 */
	public FreshActivityList(Context context, String title, String des,
			XListView xListView) {
		super(context, title, des, "modifiedOn", xListView);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(this);
		// Blocking descendant focus keeps clickable child views inside a row from taking focus
		// ahead of the list.
		xListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		xListView.setFastScrollEnabled(true);
		xListView.setSelector(R.color.transparent);
		xListView.setBackgroundResource(R.color.main_viewgroup_bg);
		xListView.setDivider(null);// 去掉ListView的分界线
	}

	/**
	 * 第一次加载列表
	 * 
	 */
	public XListView loadFirstPage() {
		
		// A new set on each first load, so no row starts expanded.
		expandedItems = new HashMap<String, String>();
		
		pageOffset = 0;// 四、点击顶部切换页时需要将
						// pageOffset
						// = 0

		// 构造请求参数
		RequestParams requestParams = new RequestParams();
		requestParams.put("firstResult", pageOffset);
		requestParams.put("maxResults", String.valueOf(20));
		requestParams.put("entityName", getEntityName());
		// Field names are joined with "@@@"; requestList and refreshItem send the same list, so a
		// field added here must be added there too for rows to keep the same keys.
		requestParams
				.put("fieldNames",
						"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		requestParams.put("criteria", getCriteria());

		// Only the String form of onSuccess is handled here; an error payload produces just a
		// toast and no adapter is installed.
		HttpUtils.post("mobileApp/queryListView", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(final String response) {
						LogUtils.debug("AsyncHttpClient", response);
						// this is will parse the json structure returned by
						// the server into a Java object.
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(response, ""));
						} else {

							listData = JsonUtils.parseEntity(response);

							OnGetViewListener listener = new OnGetViewListener() {
								@Override
								public void onGetView(int position, View v, ViewGroup p,
										Map<String, String> item) {

									initItemViews(v, item);

								}
							};

							// An empty first page registers a no-data view with the list so the
							// placeholder shows instead of blank space.
							if (listData.getData().size() == 0) {
								View emptyView = LayoutInflater.from(getContext()).inflate(
										R.layout.page_no_data_tips, null);
								((TextView) emptyView
										.findViewById(R.id.page_no_data_remind)).setText(LocaleStrings.get("temporarilyNoData"));
								getListView().setEmptyView(emptyView);
							}

							// A page shorter than 20 means there is nothing further, so load-more
							// is turned off: 13 rows disables it, exactly 20 keeps it.
							if (listData.getData().size() < 20) {
								getListView().disableLoadMore();
							}
							
							// The prefix "fresh_list_inform_" is the same prefix every key in
							// bindClickListeners uses, and the listener fills each row through
							// initItemViews. bindClickListeners must run after this line because
							// it installs its map on listAdapter.
							listAdapter = new DynamicListViewAdapter(
									getContext(),
									listData,
									"fresh_list_inform_",
									R.layout.fresh_list_view_item_layout, null, null,
									listener);
							
							// this will add listeners for all item-control that
							// need to be handled
							bindClickListeners();

							// itemList is the list returned by listData.getData(), so later
							// in-place edits change the data this page was parsed into.
							itemList = listData.getData();// 四、翻页时用到的数据
							getListView().setAdapter(listAdapter);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});

		return getListView();

	}

	/**
	 * this will add listeners for all item-control that need to be handled
	 */
	private void bindClickListeners() {
		// Maps control keys, each starting with the adapter's prefix, to handlers that receive the
		// tapped row's map; several keys share one handler so a tap on an icon, its count or its
		// enclosing layout behaves the same.
		Map<String, ItemClickListener> clickListenerMap = new HashMap<String, ItemClickListener>();

		// 行程定位点击事件
		ItemClickListener visitTravelListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {
				final String locationData = itemData.get("locationData");
				final String location = itemData.get("location");
				final String accountId = itemData.get("accountId");

				String searchType = "";
				String longitude = null;
				String latitude = null;
				// A non-empty locationData is read as "longitude,latitude" and must hold a comma:
				// "120.5,30.25" sends longitude 120.5 and latitude 30.25 as floats with
				// CoordinateSearch; otherwise the map page searches by the location text.
				if (locationData != null && !locationData.equals("")) {
					longitude = locationData.split(",")[0];
					latitude = locationData.split(",")[1];
					searchType = "CoordinateSearch";
				} else {
					searchType = "AddressSearch";
				}

				Intent intent = new Intent(getContext(), ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
				} else {
					intent.putExtra("address", location);
				}
				// In these row maps the plain key holds what is shown, which the account handler
				// passes on as a name, and the key ending in -value holds the record id.
				intent.putExtra("accountName", accountId);// 将客户名字传入
				intent.putExtra("searchType", searchType);
				getContext().startActivity(intent);
				ActivityTransition.applyEnterTransition(((Activity) getContext()));
			}

		};

		// 详情的点击事件
		ItemClickListener eventListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {
				// Title and row taps open the post detail page in the eventMsgParam mode.
				final String activityId = itemData.get("activityId");

				openFreshDetail("eventMsgParam", activityId);
			}
		};

		// 点赞事件
		ItemClickListener likeListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {

				// 防止连续点击，两次点赞间隔至少1秒
				if (System.currentTimeMillis() - lastLikeClickTime > 1000) {
					lastLikeClickTime = System.currentTimeMillis();
					final String activityId = itemData.get("activityId");
					// myLikeFlag "0" means not yet liked; any other value is treated as liked, and
					// the stored myLikeId is sent so that like record can be deleted.
					if (itemData.get("myLikeFlag").equals("0")) {
						likeActivity(activityId, "1");
					} else {
						unlikeActivity(activityId, "0", itemData.get("myLikeId"));
					}
				}

			}
		};

		// 客户的点击事件
		ItemClickListener accountListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {
					// The -value key carries the account id and the plain key its display name.
					String accountId = itemData.get("accountId-value");
					String accountName = itemData.get("accountId");
					// create intent to activate next page.
					Intent intent = new Intent(getContext(), AccountHomePageActivity.class);
					// carry over data from this records for easy access there
					intent.putExtra("accountId", accountId);
					intent.putExtra("accountName", accountName);
					// redirect to next page.
					getContext().startActivity(intent);
					// animate slide-in-from-right effect
					ActivityTransition.applyEnterTransition(((Activity) getContext()));
			}
		};

		// 联系人的点击事件
		ItemClickListener contactListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String accountId = itemData.get("accountId-value");
				String contactId = itemData.get("contactId-value");
				String contactName = itemData.get("contactId");
				String accountName = itemData.get("accountId");

				Intent intent = new Intent(getContext(), ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				getContext().startActivity(intent);
				ActivityTransition.applyEnterTransition(((Activity) getContext()));
			}
		};

		// 负责人的点击事件
		ItemClickListener ownerLayoutListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {
	
				// Both the avatar and the creator text open the owner's profile by
				// owningUser-value.
				String userId = itemData.get("owningUser-value");
				openUserDetail(userId);
				
				
			}
		};
		
		ItemClickListener relateRecordListener = new ItemClickListener() {

			@Override
			public void onClick(View v, Map<String, String> itemData) {
				openRelatedRecord(itemData);
			}

			
		};
		
		// 评论事件
		ItemClickListener commentLayoutListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {

				// commentCount and systemTypeCode must be numeric strings, or parseInt throws
				// before the id check runs.
				final int commentCount = Integer.parseInt(itemData.get("commentCount"));
				String id = itemData.get("activityId");
				int systemTypeCode = Integer
						.parseInt(itemData.get("systemTypeCode"));

				// An empty or missing activityId skips the privilege request entirely.
				if (!"".equals(id) && id != null) {
					openCommentIfAllowed(id, systemTypeCode, commentCount);
				}
			}
		};

		// 待办事件
		ItemClickListener todoLayoutListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {
				final String id = itemData.get("activityId");

				openFreshDetail("todoMsgParam", id);

			}
		};
		
		ItemClickListener goldRewardLayoutListener = new ItemClickListener() {
			
			@Override
			public void onClick(View v, Map<String, String> itemData) {
				final String id = itemData.get("activityId");

				openFreshDetail("goldRewardParam", id);
			}
		};
		
		ItemClickListener reportApproverLayoutListener = new ItemClickListener() {
			
			@Override
			public void onClick(View v, Map<String, String> itemData) {
				final String userId = itemData.get("reportApprover-value");

				openUserDetail(userId);
			}
		};
		
		ItemClickListener askRewardUserLayoutListener = new ItemClickListener() {
			
			@Override
			public void onClick(View v, Map<String, String> itemData) {
				final String userId = itemData.get("askRewardUser-value");

				openUserDetail(userId);
			}
		};
		
		clickListenerMap.put("fresh_list_inform_visit_lay",// 行程定位事件
				visitTravelListener);
		
		// 标题点击的事件
		clickListenerMap.put("fresh_list_inform_systemTypeCode",
				eventListener);
		// The whole row and the type title both open the detail page.
		clickListenerMap.put("fresh_list_inform_item_click",
				eventListener);
		

		// 点赞的点击事件
		clickListenerMap.put("fresh_list_inform_like", likeListener);
		clickListenerMap.put("fresh_list_inform_like_lay", likeListener);
		clickListenerMap.put("fresh_list_inform_LikeCount", likeListener);

		// 客户的点击事件
		clickListenerMap.put("fresh_list_inform_tvAccountId",// 客户
				accountListener);

		// 联系人的点击事件
		clickListenerMap.put("fresh_list_inform_tvContactId",// 联系人
				contactListener);

		// 负责人的点击事件
		clickListenerMap.put("fresh_list_inform_head_img",// 负责人
				ownerLayoutListener);

		clickListenerMap.put("fresh_list_inform_tvCreated",// 负责人
				ownerLayoutListener);

		// 相关记录的点击事件
		clickListenerMap.put("fresh_list_inform_relate_record_title",
				relateRecordListener);
		clickListenerMap.put("fresh_list_inform_tvRelateRecord",
				relateRecordListener);

		// 待办事件的点击事件 
		clickListenerMap.put("fresh_list_inform_more_Img",// 待办
				todoLayoutListener);
		clickListenerMap.put("fresh_list_inform_moreCount",// 待办
				todoLayoutListener);
		
		clickListenerMap.put("fresh_list_inform_moreMsg_lay",// 待办
				todoLayoutListener);

		// 评论事件
		clickListenerMap.put("fresh_list_inform_comment",// 评论
				commentLayoutListener);
		clickListenerMap.put("fresh_list_inform_CommentCount",// 评论
				commentLayoutListener);
		clickListenerMap.put("fresh_list_inform__comment_lay",// 评论
				commentLayoutListener);
		
		// 悬赏事件
		clickListenerMap.put("fresh_list_inform_reward_lay", goldRewardLayoutListener);
		// Report approver and reward winner names open those users' profiles through their -value
		// ids.
		clickListenerMap.put("fresh_list_inform_item_user_tv", reportApproverLayoutListener);
		clickListenerMap.put("fresh_list_inform_gold_gainer_tv", askRewardUserLayoutListener);
		

		// The adapter receives the map only here, so this runs once per first load, after
		// listAdapter is built.
		listAdapter.setOnItemControlClickListenerMap(clickListenerMap);
	}

	protected void openRelatedRecord(Map<String, String> itemData) {
		
		// The row's related record id is sent to getRelateRecordInfo, and the entityId prefix in
		// the reply decides which page opens with that same id.
		final String relateId = itemData.get("relateId-value");
		// find corresponding relation and carry out transition
		RequestParams requestParams = new RequestParams();
		requestParams.put("relateId", relateId);

		HttpUtils.post("mobileApp/getRelateRecordInfo", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(final String response) {
						LogUtils.debug("AsyncHttpClient", response);
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(response, ""));
						} else {
							RelateRecordInfo relateRecordInfo = JsonUtils.fromJson(response,
									new TypeToken<RelateRecordInfo>(){});
							// hasRecord false means the record no longer exists, so only a toast
							// is shown.
							if (!relateRecordInfo.getHasRecord()) {
								ToastUtils.showToast(getContext(), LocaleStrings.get("recordNotExistOrDelete"));
							} else if (relateRecordInfo.getEntityId()
									.startsWith("002-")) {
								// Prefix 002- opens the account page with the relate id as
								// accountId.
								Intent intent = new Intent(getContext(),AccountHomePageActivity.class);
								intent.putExtra("accountId", relateId);
								intent.putExtra("accountName",
										relateRecordInfo.getAccountName());
								getContext().startActivity(intent);
								ActivityTransition.applyEnterTransition(((Activity) getContext()));
							} else if (relateRecordInfo.getEntityId().startsWith(
									"003-")) {
								Intent intent = new Intent(getContext(),ContactHomePageActivity.class);
								intent.putExtra("accountId",
										relateRecordInfo.getAccountId());
								intent.putExtra("accountName",
										relateRecordInfo.getAccountName());
								intent.putExtra("contactId", relateId);
								intent.putExtra("contactName",
										relateRecordInfo.getContactName());
								// redirect to next page.
								getContext().startActivity(intent);
								ActivityTransition.applyEnterTransition(((Activity) getContext()));
							} else if (relateRecordInfo.getEntityId().startsWith(
									"004-")) {
								// Prefix 004- opens the activity detail page just like a title
								// tap.
								openFreshDetail("eventMsgParam", relateId);
							} else if (relateRecordInfo.getEntityId().startsWith(
									"011-")) {
								// 审批记录
								Intent intent = new Intent(
										getContext(),
										ApprovalDetailActivity.class);
								// Prefix 011- opens approval detail; no enter transition is
								// applied on this branch or on the generic one.
								intent.putExtra("approvalId", relateId);
								intent.putExtra("approvalParam",
										"ApprovalDetailMsgParam");
								getContext().startActivity(intent);
							} else if (relateRecordInfo.getEntityId().startsWith("027-")) {
								//转到个人信息
								openUserDetail(relateId);
							} else {
								// Any other prefix falls back to the generic record page, keyed by
								// the entity name from the reply.
								Intent intent = new Intent(getContext(),GenericHomePageActivity.class);
								intent.putExtra("entityName",
										relateRecordInfo.getEntity());
								intent.putExtra("entityId", relateId);
								getContext().startActivity(intent);
							}
						}
					}
				});

		
	}

	/**
	 * Shared by the owner, approver, reward winner and related-user taps; getContext() must be an
	 * Activity for the transition cast.
	 */
	private void openUserDetail(String userId) {
		Intent intent = new Intent(
				getContext(), DetailsUserDataActivity.class);
		intent.putExtra("userId", userId);
		getContext().startActivity(intent);
		ActivityTransition.applyEnterTransition(((Activity) getContext()));
	}

	/**
	 * 点赞方法
	 */
	private void likeActivity(final String activityId, final String flag) {

		// Sends a new like record pointing at the post through objectId with flag 1; the flag
		// argument only decides the local update below.
		RequestParams requestParams = new RequestParams();

		requestParams.add("entityName", likeEntityName);

		// create reaction data to transfer
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("objectId", activityId);
		entityData.put("flag", String.valueOf(1));

		requestParams.add("entityData", JsonUtils.toJson(entityData));

		HttpUtils.post(createActivityUrl, requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(final String response) {
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(response, ""));
				} else {

					// The reply's entityId is the id of the new like record, kept as myLikeId so a
					// later unlike can delete it.
					Map<String, String> map = JsonUtils.parseMap(response);
					// The row is looked up after the reply arrives, because itemList may have been
					// replaced while the request was running; a missing row is skipped.
					Map<String, String> activity = findActivityById(activityId);
					if (flag.equals("1")) {
						if (activity != null) {
							activity.put("myLikeFlag", "1");
							activity.put("myLikeId", map.get("entityId"));

							// likeCount is raised in the row map, for example "4" becomes "5", and
							// the adapter redraws without a network reload.
							activity.put(
									"likeCount",
									String.valueOf(Integer.valueOf(activity
											.get("likeCount")) + 1));
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

	}

	/**
	 * 取消点赞方法
	 */
	private void unlikeActivity(final String activityId, final String flag,
			final String myLikeId) {
		RequestParams requestParams = new RequestParams();
		requestParams.add("entityName", likeEntityName);
		requestParams.add("entityId", myLikeId);
		HttpUtils.post(deleteActivityUrl, requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(final String response) {

				// The row is looked up only after the reply, and a missing row is skipped.
				Map<String, String> activity = findActivityById(activityId);

				if (flag.equals("0")) {
					if (activity != null) {
						// The count is lowered only when it is at least 1, so "0" stays "0" and
						// never goes negative.
						if (Integer.valueOf(activity.get("likeCount")) >= 1) {
							activity.put("likeCount", String.valueOf(Integer
									.valueOf(activity.get("likeCount")) - 1));
						}
						activity.put("myLikeFlag", "0");
						listAdapter.notifyDataSetChanged();
					}
				}

			}
		});
	}

	// 跳转到详情的方法
	private void openFreshDetail(String detailType, String id) {
		// Every detail opening goes through startActivityForResult with request code 1103 so the
		// host Activity gets a result back; the detail type is stored under the extra key
		// eventMsgParam whatever its value.
		Intent intent = new Intent();
		intent.setClass(getContext(), FreshDetailActivity.class);
		intent.putExtra("activityId", id);
		intent.putExtra("eventMsgParam", detailType);
		((Activity) getContext()).startActivityForResult(intent, 1103);
		// animate slide-in effect
		((Activity) getContext()).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Linear search over itemList by activityId; returns the map object itself, so callers edit
	 * the list in place, or null when absent.
	 */
	private Map<String, String> findActivityById(String activityId) {
		for (Map<String, String> activity : itemList) {
			if (activityId.equals(activity.get("activityId"))) {
				return activity;
			}
		}

		return null;

	}

	
	/**
	 * 查找条目中的控件并填充数据
	 * 
	 * @param v
	 * @param item
	 */
	private void initItemViews(View v, final Map<String, String> item) {
		// The five fields are set before fillItemData, which reads tagIconView, tagsView,
		// signInIconView, locationView and createdOnView at its end.
		tagIconView = (GoogleIconTextView) v.findViewById(R.id.fresh_list_inform_tag_title);
		tagsView = (TextView) v.findViewById(R.id.fresh_list_inform_tvTags);

		locationView = (TextView) v.findViewById(R.id.fresh_list_inform_tvLocation);
		signInIconView = (GoogleIconTextView) v.findViewById(R.id.fresh_list_inform_sign_in_icon);

		createdOnView = (TextView) v.findViewById(R.id.fresh_list_inform_tvCreatedOn);

		fillItemData(v, item);
	}

	/**
	 * 填充数据
	 * 
	 * @param v
	 * @param item
	 */
	private void fillItemData(View v, final Map<String, String> item) {

		TextView owningUserTextView = (TextView) v.findViewById(R.id.fresh_list_inform_OwningUser);
		TextView LikeCountTextView = (TextView) v.findViewById(R.id.fresh_list_inform_LikeCount);
		GridView gridView = (GridView) v.findViewById(R.id.fresh_list_inform_photo_gridview);
		LinearLayout attachmentLayout = (LinearLayout) v.findViewById(R.id.fresh_list_inform_attach_gridview);
		LinearLayout voiceLayout = (LinearLayout) v.findViewById(R.id.fresh_list_inform_voice_gridview);
		NoScrollListView votNoScrolllListView = (NoScrollListView) v.findViewById(R.id.vote_option_no_scroll_list_view);
		ImageView owningUserImageView = (ImageView) v.findViewById(R.id.fresh_list_inform_head_img);
		TextView systemTypeCodeTextView = (TextView) v.findViewById(R.id.fresh_list_systemTypeCode);
		TextView CommentCountTextView = (TextView) v.findViewById(R.id.fresh_list_inform_CommentCount);
		TextView goldRewardCountTextView = (TextView) v.findViewById(R.id.fresh_list_inform_goldRewardCount);
		ImageView likeImageView = (ImageView) v.findViewById(R.id.fresh_list_inform_like);
		TextView titleView = (TextView) v.findViewById(R.id.fresh_list_inform_report_time);//汇报时间
		
		TextView sumUpLabelView = (TextView) v.findViewById(R.id.fresh_list_inform_sum_up);//总结标签
		TextView sumUpView = (TextView) v.findViewById(R.id.fresh_list_inform_sum_up_content);//总结内容
		TextView planLabelView = (TextView) v.findViewById(R.id.fresh_list_inform_plan);//计划标签
		TextView contentView = (TextView) v.findViewById(R.id.fresh_list_inform_plan_content);//计划内容
		TextView goldRewardValueTv = (TextView) v.findViewById(R.id.fresh_list_inform_gold_reward_value);//悬赏值内容
		RelativeLayout goldRewardLayout = (RelativeLayout) v.findViewById(R.id.fresh_list_inform_gold_reward_layout);//悬赏
		RelativeLayout endTimeLayout = (RelativeLayout) v.findViewById(R.id.fresh_list_inform_end_time_layout);//结束时间布局
		TextView endTimeView = (TextView) v.findViewById(R.id.fresh_list_inform_end_time);//结束时间
		TextView voteBtn = (TextView) v.findViewById(R.id.fresh_list_inform_vote_btn);//投票按钮
		LinearLayout approverLayout = (LinearLayout) v.findViewById(R.id.fresh_list_inform_item_report_approver);//点评人布局
		TextView approverTV = (TextView) v.findViewById(R.id.fresh_list_inform_item_user_tv);//点评人
		TextView stateTv = (TextView) v.findViewById(R.id.fresh_list_inform_item_state);//点评状态
		LinearLayout goldRewardGainerLayout = (LinearLayout) v.findViewById(R.id.fresh_list_inform_gold_gainer_layout);//悬赏获得人布局
		TextView goldRewardGainerTv = (TextView) v.findViewById(R.id.fresh_list_inform_gold_gainer_tv);//悬赏获得人内容
		final RelativeLayout personnelLayout = (RelativeLayout) v.findViewById(R.id.fresh_list_inform_vote_users_layout);//人员布局
		TextView novoteTitleTv = (TextView) v.findViewById(R.id.fresh_list_inform_not_vote_users_label);//未投票人员标签
		TextView novoteContentTv = (TextView) v.findViewById(R.id.fresh_list_inform_not_vote_users_value);//未投票人员
		TextView hasvoteTitleTv = (TextView) v.findViewById(R.id.fresh_list_inform_voted_users_label);//已投票人员标签
		TextView hasvoteContentTv = (TextView) v.findViewById(R.id.fresh_list_inform_voted_users_value);//已投票人员
		TextView personnelEmptyTv = (TextView) v.findViewById(R.id.fresh_list_inform_vote_users_empty_tv);//投票人员为空文字
		RelativeLayout personnelBtnLayout = (RelativeLayout) v.findViewById(R.id.fresh_list_inform_item_state_personnel_layout);//投票人员按钮布局
		TextView personnelBtnTv = (TextView) v.findViewById(R.id.fresh_list_inform_item_state_personnel_num_label);//投票人员按钮
		TextView noticeEndTimeView = (TextView) v.findViewById(R.id.fresh_list_inform_notice_end_time);//截至时间
		
		//先隐藏
		personnelLayout.setVisibility(View.GONE);//人员布局
		goldRewardGainerLayout.setVisibility(View.GONE);
		approverLayout.setVisibility(View.GONE);//点评人布局
		contentView.setVisibility(View.GONE);
		sumUpLabelView.setVisibility(View.GONE);//总结标签
		planLabelView.setVisibility(View.GONE);//计划标签
		titleView.setVisibility(View.GONE);//汇报时间
		goldRewardLayout.setVisibility(View.GONE);//悬赏
		endTimeLayout.setVisibility(View.GONE);
		voteBtn.setVisibility(View.GONE);
		votNoScrolllListView.setVisibility(View.GONE);
		personnelBtnLayout.setVisibility(View.GONE);//投票人员按钮布局
		personnelBtnTv.setVisibility(View.GONE);//投票人员按钮
		noticeEndTimeView.setVisibility(View.GONE);//截至时间
		personnelEmptyTv.setVisibility(View.GONE);//人员为空文字
				
		// Multi-value fields are normalized around the "|||" separator before being split later on
		// FileDownloader.SEPARATOR.
		final String id = item.get("activityId");
		String voiceUrl = StringUtils.normalizeSeparated(
				item.get("voiceFileUrl"), "|||");
		String photoFileUrl = StringUtils.normalizeSeparated(
				item.get("photoFileUrl"), "|||");
		String owningUrl = item.get("myAvatar");
		String owningUserId = item.get("owningUser-value");
		String attachmentUrlListStr = StringUtils.normalizeSeparated(
				item.get("attachmentFileUrl"), "|||");
		String content = item.get("content");
		String sharingAt =  item.get("sharingAt");
		String createdOn = item.get("createdOn");
		String modifiedOn = item.get("modifiedOn");
		String attachmentSizes = StringUtils.normalizeSeparated(item.get("attachmentFileSizes"), "|||");
		String voiceDurations = StringUtils.normalizeSeparated(item.get("voiceDurations"), "|||");
		String owningUser = item.get("owningUser");
		
		final String reportStartTime = item.get("reportStartTime");//汇报开始时间
		final String reportEndTime = item.get("reportEndTime");//汇报结束时间
		String askRewardValue = item.get("askRewardValue");//悬赏值
		String voteDeadline = item.get("voteDeadline");//投票截止时间
		String noticeDeadline = item.get("noticeDeadline");//通知截止时间
		final String reportApprover = item.get("reportApprover");//点评人
		String reportStatus = item.get("reportStatus");//点评状态
		String voteOptions = item.get("voteOptions");//投票选项
		String voteMultLimit = item.get("voteMultLimit");//投票选项数量限制
		String askRewardUser = item.get("askRewardUser");//悬赏获得人
		String askRewardUserId = item.get("askRewardUser-value");//悬赏获得人Id
		String votePrivate = item.get("votePrivate");//是否匿名投票；0-不匿名；1-匿名；注意投票中只有发布人才能查看投票数据
		final String voteUserAndUnit = item.get("voteUserAndUnit");//投票人员；N+投票人；
		final String voteSuccessUserAndUnit = item.get("voteSuccessUserAndUnit");//投票成功人员；投票成功人；
		final String voteSuccessUserAndUnitId = item.get("voteSuccessUserAndUnit-value");//投票成功人员；投票成功人Id；
		String noticeReceiptUserAndUnit = item.get("noticeReceiptUserAndUnit");//待查收人员；N+通知对象；
		String noticeReadUserAndUnit = item.get("noticeReadUserAndUnit");//查收人员；N+已查收人员
		// The plain content goes into the summary view for every type; report types overwrite it
		// below with the parsed summary.
		setTextWithMentions(sumUpView, content, sharingAt);
		//判断动态类型
		int freshType = Integer.parseInt(item.get("freshType"));
		//动态类型显示
		String freshTypeTitle = "-1";
		// freshType must be a numeric string. For any value not handled, freshTypeTitle stays
		// "-1", and that text becomes the title.
		switch (freshType) {
		case 0:
			freshTypeTitle = LocaleStrings.get("freshTypeShare");// 分享
			break;
		case 1:
			freshTypeTitle = LocaleStrings.get("freshTypeAsk");// 悬赏
			//悬赏值
			if (!TextUtils.isEmpty(askRewardValue)) {
				// The reward block appears only with a reward value, and the winner line only when
				// a winner id is also present.
				goldRewardValueTv.setText(askRewardValue);
				goldRewardLayout.setVisibility(View.VISIBLE);
				//悬赏获得人
				if (!TextUtils.isEmpty(askRewardUserId)) {
					goldRewardGainerLayout.setVisibility(View.VISIBLE);
					goldRewardGainerTv.setText(askRewardUser);
				}
			}
			break;
		case 2:
			freshTypeTitle = LocaleStrings.get("freshTypeVote");// 投票
			//投票选项
			voteBtn.setVisibility(View.VISIBLE);//投票按钮
			votNoScrolllListView.setVisibility(View.VISIBLE);
			endTimeView.setVisibility(View.VISIBLE);
			endTimeLayout.setVisibility(View.VISIBLE);//结束时间布局
			// The button's tag is the post's activityId.
			voteBtn.setTag(id);
			String voteType = item.get("voteType");//投票类型
			List<FreshVoteOptionEntity> list = JsonUtils.fromJson(voteOptions,
					new TypeToken<List<FreshVoteOptionEntity>>(){});
			
			//判断是否投过票，投票成功人员Id串中是否有自己的Id
			boolean hasVoted = false;
			// hasVoted is a substring test of the current user id against the comma-joined ids of
			// successful voters.
			if (voteSuccessUserAndUnitId.indexOf(WiseApplication.getUserId()) > -1) {
				hasVoted = true;
			}
			// voteMultLimit must be numeric; it reaches the vote adapter as validNum.
			setupVoteOptions(list, votNoScrolllListView, voteType, Integer.parseInt(voteMultLimit), hasVoted, voteBtn);
			
			//获取没投票的人员
			String noVoteUserName = filterNames(voteUserAndUnit, voteSuccessUserAndUnit, false);
			//获取投过票的人员
			String hasVoteUserName = voteSuccessUserAndUnit.replace(",", "、");
			//人员布局显示
			personnelBtnLayout.setVisibility(View.VISIBLE);
			// The button shows voted count over total, each from countOccurrences: voters "A,B"
			// and members "A,B,C,D" give 2 and 4. Names not yet voted are the members not found
			// among the voters; voted names have commas replaced by 、.
			personnelBtnTv.setVisibility(View.VISIBLE);
			// Names stay hidden, with only the empty text shown, when votePrivate is anything but
			// "0" and the viewer is not the poster; the poster sees both lists.
			if (!"0".equals(votePrivate) && !owningUserId.equals(WiseApplication.getUserId())) {
				//匿名投票并且不是自己发的
				novoteTitleTv.setVisibility(View.GONE);
				novoteContentTv.setVisibility(View.GONE);
				hasvoteTitleTv.setVisibility(View.GONE);
				hasvoteContentTv.setVisibility(View.GONE);
				personnelEmptyTv.setVisibility(View.VISIBLE);
			} else {
				if (TextUtils.isEmpty(noVoteUserName)) {
					novoteTitleTv.setVisibility(View.GONE);
					novoteContentTv.setVisibility(View.GONE);
				} else {
					novoteTitleTv.setVisibility(View.VISIBLE);
					novoteContentTv.setVisibility(View.VISIBLE);	
					novoteTitleTv.setText(LocaleStrings.get("noVote"));	
					novoteContentTv.setText(noVoteUserName);				
				}
				if (TextUtils.isEmpty(hasVoteUserName)) {
					hasvoteTitleTv.setVisibility(View.GONE);
					hasvoteContentTv.setVisibility(View.GONE);
				}else{
					hasvoteTitleTv.setVisibility(View.VISIBLE);
					hasvoteContentTv.setVisibility(View.VISIBLE);
					hasvoteTitleTv.setText(LocaleStrings.get("haveVoted"));	
					hasvoteContentTv.setText(hasVoteUserName);
				}
			}
			
			//已投票人数/投票人数
			personnelBtnTv.setText(String.format(LocaleStrings.get("votePersonnelDetail"),
					countOccurrences(voteSuccessUserAndUnit, ","),
					countOccurrences(voteUserAndUnit, ",")));
			//截止时间
			endTimeView.setText(String.format(LocaleStrings.get("byTheEndOf"),
					voteDeadline));
			
			// The panel's open state comes from expandedItems, so an expanded row stays expanded
			// when it is bound again.
			if (expandedItems.containsKey(id)) {
				personnelLayout.setVisibility(View.VISIBLE);
			} else {
				personnelLayout.setVisibility(View.GONE);
			}
			
			break;
		case 3:
			freshTypeTitle = LocaleStrings.get("freshTypeNotice");// 通知
			noticeEndTimeView.setVisibility(View.VISIBLE);
			//已查收
			String resturnName = noticeReadUserAndUnit.replace(",", "、");
			//未查收
			String noreturnName = filterNames(noticeReceiptUserAndUnit, noticeReadUserAndUnit, false);
			//查收布局
			personnelBtnLayout.setVisibility(View.VISIBLE);
			// An empty receipt list means no receipt is needed: the count and both name lists are
			// hidden, leaving only the deadline.
			if (TextUtils.isEmpty(noticeReceiptUserAndUnit)) {
				//无需查收
				personnelBtnTv.setVisibility(View.GONE);
				hasvoteTitleTv.setVisibility(View.GONE);
				hasvoteContentTv.setVisibility(View.GONE);
				novoteTitleTv.setVisibility(View.GONE);
				novoteContentTv.setVisibility(View.GONE);
			} else {
				personnelBtnTv.setVisibility(View.VISIBLE);
				// Counts read users over receipt users: "A" and "A,B,C" give 1 of 3.
				personnelBtnTv.setText(String.format(LocaleStrings.get("checkPersonnelDetail"),
						countOccurrences(noticeReadUserAndUnit, ","),
						countOccurrences(noticeReceiptUserAndUnit, ",")));
				if (TextUtils.isEmpty(resturnName)) {
					hasvoteTitleTv.setVisibility(View.GONE);
					hasvoteContentTv.setVisibility(View.GONE);
				} else {
					hasvoteTitleTv.setVisibility(View.VISIBLE);
					hasvoteContentTv.setVisibility(View.VISIBLE);
					hasvoteTitleTv.setText(LocaleStrings.get("returnedReceipt"));
					hasvoteContentTv.setText(resturnName);
				}
				if (TextUtils.isEmpty(noreturnName)) {
					novoteTitleTv.setVisibility(View.GONE);
					novoteContentTv.setVisibility(View.GONE);
				} else {
					novoteTitleTv.setVisibility(View.VISIBLE);
					novoteContentTv.setVisibility(View.VISIBLE);
					novoteTitleTv.setText(LocaleStrings.get("noReceipt"));
					novoteContentTv.setText(noreturnName);
				}
			}
			//设置截止时间
			noticeEndTimeView.setText(String.format(LocaleStrings.get("byTheEndOf"),
					noticeDeadline));
			if (expandedItems.containsKey(id)) {
				personnelLayout.setVisibility(View.VISIBLE);
			} else {
				personnelLayout.setVisibility(View.GONE);
			}
			break;
			
		// Cases 4, 5 and 6 have no break between them and share the report rendering;
		// freshTypeTitle keeps the first label set. Trace for 5: case 4 is skipped, the title is
		// still "-1" so the month label is taken, then case 6 sees it is no longer "-1" and keeps
		// it.
		case 4:
			freshTypeTitle = LocaleStrings.get("freshTypeWeekReport");// 周报
		case 5:
			freshTypeTitle = "-1".equals(freshTypeTitle)?LocaleStrings.get("freshTypeMonthReport"):freshTypeTitle;// 月报
		case 6:
			freshTypeTitle = "-1".equals(freshTypeTitle)?LocaleStrings.get("freshTypeDayReport"):freshTypeTitle;// 日报
													
			// For reports, content holds JSON parsed into FreshReportContent with a summary and a
			// plan; the report period shows the first ten characters of reportStartTime and
			// reportEndTime joined by " ~ ", so both must be at least that long.
			FreshReportContent reportContent = JsonUtils.fromJson(content, new TypeToken<FreshReportContent>(){});
			contentView.setVisibility(View.VISIBLE);
			sumUpLabelView.setVisibility(View.VISIBLE);//总结标签
			planLabelView.setVisibility(View.VISIBLE);//计划标签
			titleView.setVisibility(View.VISIBLE);//汇报时间
			approverLayout.setVisibility(View.VISIBLE);//点评人布局
			// Each half shows its label and text only when non-empty; the label wording comes from
			// getFreshTypeLabel for this type.
			if (TextUtils.isEmpty(reportContent.getSumUp())) {
				sumUpView.setVisibility(View.GONE);//总结内容
				sumUpLabelView.setVisibility(View.GONE);//总结标签
			} else {
				sumUpView.setVisibility(View.VISIBLE);//总结内容
				sumUpLabelView.setVisibility(View.VISIBLE);//总结标签
				sumUpLabelView.setText(getFreshTypeLabel(freshType, true));
				setTextWithMentions(sumUpView, reportContent.getSumUp(), sharingAt);//总结内容
			}
			if (TextUtils.isEmpty(reportContent.getPlan())) {
				contentView.setVisibility(View.GONE);//计划内容
				planLabelView.setVisibility(View.GONE);//计划标签
			} else {
				contentView.setVisibility(View.VISIBLE);//计划内容
				planLabelView.setVisibility(View.VISIBLE);//计划标签
				planLabelView.setText(getFreshTypeLabel(freshType, false));//计划
				setTextWithMentions(contentView, reportContent.getPlan(), sharingAt);//计划内容
			}

			//点评人
			approverTV.setText(reportApprover);
			//点评状态
			if ("0".endsWith(reportStatus)) {
				// The test is true when reportStatus is "0" or an empty string, both shown as not
				// yet commented; any other value counts as commented.
				stateTv.setText(LocaleStrings.get("noComment"));
				stateTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			} else {
				stateTv.setText(LocaleStrings.get("commented"));
				stateTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			}
			//汇报时间
			titleView.setText(reportStartTime.substring(0, 10) + " ~ " + reportEndTime.substring(0, 10));				
			break;

		default:
			break;
		}
		
		//人员查看按钮点击事件
		personnelBtnTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles this row's panel and records the state under its activityId.
				toggleExpanded(id, personnelLayout);
			}
		});
		
		systemTypeCodeTextView.setText(freshTypeTitle);//所有动态的标题

		// 负责人
		if (owningUser != null && !"".equals(owningUser)) {
			owningUserTextView.setText(owningUser);
		}
		
		// 图片
		if (photoFileUrl != null && !"".equals(photoFileUrl)) {
			gridView.setVisibility(View.VISIBLE);
			
			//GRIDVIEW 创建图片数组
			final String[] photoUrls = photoFileUrl.split(FileDownloader.SEPARATOR);
			setupPhotoGrid(photoUrls, gridView);

		} else {
			gridView.setVisibility(View.GONE);
		}

		// likeCount, goldRewardCount and commentCount must be numeric strings; the like count goes
		// through the comment-count setter since both just print the number.
		int likeCount = Integer.parseInt(item.get("likeCount"));
		int goldRewardCount = Integer.parseInt(item.get("goldRewardCount"));
		int commitCount = Integer.parseInt(item.get("commentCount"));
		// 设置评论数
		setCommentCountText(commitCount, CommentCountTextView);
		// 设置点赞数
		setCommentCountText(likeCount, LikeCountTextView);
		// 设置悬赏数
		setGoldRewardCountText(goldRewardCount, goldRewardCountTextView);
		
		// 附件
				if (attachmentUrlListStr != null && !"".equals(attachmentUrlListStr)
						&& attachmentSizes != null && !"".equals(attachmentSizes)) {
					// Both the URL list and the size list must be present; they are split on the
					// same separator and paired by index.
					Log.v("activityId", item.get("activityId"));
					attachmentLayout.setVisibility(View.VISIBLE);
					String[] attachments = attachmentUrlListStr.split(FileDownloader.SEPARATOR);
					String[] attachmentSizesStr = attachmentSizes.split(FileDownloader.SEPARATOR);
					addAttachmentViews(attachments, attachmentSizesStr, attachmentLayout);
				} else {
					attachmentLayout.setVisibility(View.GONE);
				}

				// 语音
				if (voiceUrl != null && !"".equals(voiceUrl)
						&& voiceDurations != null && !"".equals(voiceDurations)) {
					voiceLayout.setVisibility(View.VISIBLE);
					
					String[] voiceUrlStrs = voiceUrl.split(FileDownloader.SEPARATOR);
					String[] voiceDurationsStr = voiceDurations.split(FileDownloader.SEPARATOR);
					addVoiceViews(voiceUrlStrs, voiceDurationsStr, voiceLayout);
				} else {
					voiceLayout.setVisibility(View.GONE);
				}

		// 点赞
		if (item.get("myLikeFlag").equals("1")) {
			// A liked row shows the blue icon, any other flag the plain one.
			likeImageView.setImageResource(R.drawable.iconfont_like_blue);
		} else {
			likeImageView.setImageResource(R.drawable.iconfont_like);
		}

		// The relative time uses modifiedOn when the sort field is modifiedOn and createdOn
		// otherwise.
		if (getSortField().equals("modifiedOn")) {
			if (modifiedOn != null) {
				// substring(10, 11) passes the single character at index 10 as the third argument,
				// so the string must be at least 11 characters long.
				String timestamp = modifiedOn.substring(10, 11);
				DateUtils.setRelativeTime(createdOnView, modifiedOn, timestamp);
			}
		} else {
			if (createdOnView != null) {
				String timestamp = createdOn.substring(10, 11);
				DateUtils.setRelativeTime(createdOnView, createdOn, timestamp);
			}
		}

		// An empty myAvatar falls back to the default avatar.
		loadAvatar(owningUrl, owningUserImageView);

		// 格式相关 标签 位置 签到
		setVisibleIfNotEmpty(tagIconView, item, "tags");
		setVisibleIfNotEmpty(tagsView, item, "tags");
		// Each group is resolved after its children, so the tag and location groups collapse
		// entirely when both of their children are hidden.
		updateGroupVisibility(v, R.id.fresh_list_inform_tag_lay);
		
		setVisibleIfNotEmpty(signInIconView, item, "location");
		setVisibleIfNotEmpty(locationView, item, "location");
		updateGroupVisibility(v, R.id.fresh_list_inform_visit_lay);
	}


	/**
	 * 是否展示人员列表
	 */
	private void toggleExpanded(String activityId, View v) {
		// if already expanded, collapse it.
		// otherwise, expand it.
		
		if (expandedItems.containsKey(activityId)){
			// Removing collapses and adding "1" expands; the same map is read when rows are bound
			// again, so the state outlives the current view.
			expandedItems.remove(activityId);
			v.setVisibility(View.GONE);
		} else {
			expandedItems.put(activityId, "1");
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取以分隔符分隔的项数
	 * */
	private int countOccurrences(String string, String key){
		
		// Counts separated items, not separators: empty or null gives 0, otherwise one more than
		// the number of keys. For "A,B,C" commas are found at 1 and 3, so length goes 1, 2, 3.
		if (TextUtils.isEmpty(string)) {
			return 0;
		}
		int length = 1;
		int n = 0;
		while ((n = string.indexOf(key,n))!=-1) {
			// Stepping past the found key keeps the search from finding the same match again.
			n++;
			length++;
		}
		return length;
	}
	
	/**
	 * 过滤人名
	 * @param totalNames 未过滤的字符串串
	 * @param filterNames 要过滤的名字
	 * @param removeOrKeep true 保留包含在过滤名字中的人，false 保留不包含在过滤名字中的人
	 * @return  过滤后的人名串
	 */
	private String filterNames(String totalNames, String filterNames, boolean removeOrKeep) {

		StringBuffer sb = new StringBuffer();
		// totalNames must not be null; it is split on commas and each name trimmed, so "A, B, C"
		// yields A, B and C.
		String[] totals = totalNames.split(",");
		
		for (String total : totals) {
			
			
			String name = total.trim();
				
			// Presence is an indexOf test on the raw filter string. With removeOrKeep false,
			// totals "A, B, C" and filter "B" keep A and C, giving "A、C".
			if (removeOrKeep) {
				//保留包含的
				if (filterNames.indexOf(name) > -1) {
					sb.append(name).append("、");
				}
			} else {
				//保留不包含的
				if (filterNames.indexOf(name) == -1) {
					sb.append(name).append("、");
				}
			}
		}
		// 删除最后一个"、"
		if (sb.length() > 0) {
			// Drops the 、 appended after the last kept name.
			sb.delete(sb.length() - 1, sb.length());
		}
		
		return sb.toString();
	}
	
	/**
	 * 根据类型获取标签
	 * @param freshType 类型 
	 * @para flag true 总结 ，false 计划
	 * @return 标签
	 */
	private String getFreshTypeLabel(int freshType, boolean flag) {
		// Types other than 4, 5 and 6 return "-1"; flag true picks the summary label and false the
		// plan label.
		String label = "-1";
		switch (freshType) {
		case 6:
			// 日报
			label = flag? LocaleStrings.get("summaryToday"):LocaleStrings.get("planOfTomorrow");
			break;
		case 4:
			// 周报
			label = flag? LocaleStrings.get("summaryThisWeek"):LocaleStrings.get("planOfNextWeek");
			break;
		case 5:
			// 月报
			label = flag? LocaleStrings.get("summaryThisMonth"):LocaleStrings.get("planOfNextMonth");
			break;
		}
		
		return label;
		
	}

	/**
	 * 富文本，高亮@的内容
	 * @param contentView 内容外部控件
	 * @param content 内容
	 * @param sharingAt 艾特的人（人名中间可能有空格和逗号）
	 */
	private void setTextWithMentions(TextView contentView, String content,
			String sharingAt) {
		// Without mentions only emoji parsing is applied.
		if (sharingAt == null || "".equals(sharingAt)) {
			contentView.setText(EmojiManager.getInstance().parseEmoji(getContext(), contentView, content));
			
		} else {
			//富文本
			SparseArray<String> atInfoArray = new SparseArray<String>();
			// sharingAt is flattened by dropping commas and spaces, then split on @, so "@Ann,
			// @Bo" becomes "", "Ann" and "Bo".
			String newSharingAt = sharingAt.replace(",", "");
			newSharingAt = newSharingAt.replace(" ", "");
			String[] infoArray = newSharingAt.split("@");
			// 匹配
			String regex = "@(.*?) ";
			// Each match is the shortest text after an @ up to the next space, so a mention at the
			// very end of the content with no trailing space is not found.
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);

			while (matcher.find()) {

				String info = matcher.group(1);
				// The localized whole-company name is highlighted even when it is not listed in
				// sharingAt.
				if (LocaleStrings.get("wholeCompany").equals(info)) {
					String atStr = "@" + LocaleStrings.get("wholeCompany");
					int startIndex = content.indexOf(atStr);
					atInfoArray.put(startIndex, atStr + " ");
					continue;
				}

				for (int i = 0; i < infoArray.length; i++) {

					String infoStr = infoArray[i];
					if (infoStr.equals(info)) {
						String atStr = "@" + infoStr;
						// Start offsets come from indexOf, so only the first occurrence of each
						// mention is found; repeats land on the same key and the SparseArray keeps
						// one entry.
						int startIndex = content.indexOf(atStr);
						atInfoArray.put(startIndex, atStr + " ");
					}
				}
			}
			
			//开始高亮显示
			SpannableStringBuilder builder = EmojiManager.getInstance().parseEmoji(getContext(), contentView, content);
			// Each span covers the @, the name and the following space: "@Ann " at offset 0 colors
			// characters 0 to 5. The offsets are applied to the builder returned by parseEmoji.
			for (int i = 0; i < atInfoArray.size(); i++) {
				int key = atInfoArray.keyAt(i);
				String obj = atInfoArray.get(key, "");
				// set color
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.home_blue));
				builder.setSpan(colorSpan, key,
						key + obj.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	
			}
			contentView.setText(builder);
		}
		
			
	}
	

	/**
	 * 添加语音
	 * 
	 * @param voiceUrlStrs
	 * @param voiceDurations
	 * @param voiceLayout
	 */
	private void addVoiceViews(String[] voiceUrlStrs, String[] voiceDurations,
			LinearLayout voiceLayout) {
		
		// Clearing first keeps clips from piling up when the same row view is filled again.
		if (voiceLayout != null) {
			voiceLayout.removeAllViews();
		}
		
		for (int i=0; i<voiceUrlStrs.length; i++) {
			final VoiceView voiceView = new VoiceView(getContext());
			// voiceDurations is read with the URL index, so it needs at least as many entries as
			// voiceUrlStrs.
			voiceView.setVoiceDuration(voiceDurations[i]);
			voiceView.setVoiceUrl(voiceUrlStrs[i]);
			voiceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The URL and icon are read from the tapped VoiceView at click time.
					playVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});
			
			voiceLayout.addView(voiceView);
		}
	}
	
	
	/**
	 * 播放语音
	 * @param voiceUrl
	 * @param iconImg
	 */
	private void playVoice(final String voiceUrl, final ImageView iconImg) {
		// A clip already in the tempVoice cache plays directly; otherwise it is downloaded into
		// that cache and played from the path given to the success callback.
		String localPath = FileCache.get("tempVoice",
				voiceUrl);
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(iconImg);
		}
		// A new ImageLoadTask is made for each tap around the tapped icon, while voicePlayer keeps
		// the icon it was first created with.
		voiceIconCallback = new ImageLoadTask(iconImg);
		if (localPath != null) {
			// load from cache and play directly
			voicePlayer.play(localPath, voiceIconCallback);
		} else {
			FileDownloader.download(getContext(), 
					voiceUrl, "tempVoice",null,
					new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] response, final String path) {
							
							voicePlayer.play(path, voiceIconCallback);

						}
					}, null, null, false, null);
		}
		
	}
	
	/**
	 * 设置投票选项
	 * @param options
	 * @param votNoScrolllListView
	 * @param validNum
	 */
	private void setupVoteOptions(List<FreshVoteOptionEntity> options,
			NoScrollListView votNoScrolllListView, String voteType,
			int validNum, boolean hasVoted, TextView voteBtn) {
		
		
		// The adapter serves as both the option click listener and the vote button listener, and
		// this fragment is its FreshVoteCallback.
		FreshVoteListAdapter adapter = new FreshVoteListAdapter(getContext(), options,voteType, validNum, hasVoted, this);
		votNoScrolllListView.setAdapter(adapter);
		
		//点击事件
		votNoScrolllListView.setOnItemClickListener(adapter);
		// A user who has voted gets a disabled button labelled haveVoted, and no click listener is
		// set here.
		if (!hasVoted) {
			//没投过票 button可点击
			voteBtn.setEnabled(true);
			voteBtn.setText(LocaleStrings.get("btnVote"));
			voteBtn.setOnClickListener(adapter);
		} else {
			//投过票 button 不可点击
			voteBtn.setEnabled(false);
			voteBtn.setText(LocaleStrings.get("haveVoted"));
		}
	}
	
	
	/**
	 * 设定图片九宫格
	 * 
	 * @param photoUrls
	 * @param grid
	 */
	private void setupPhotoGrid(final String[] photoUrls,
			GridView grid) {

		// The grid adapter gets the URL array; the click listener sends the same array and the
		// tapped position to EventBigImgsActivity.
		EventListPhotoGridViewAdapter adapter = new EventListPhotoGridViewAdapter(
				getContext(), photoUrls);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getContext(), EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);

				getContext().startActivity(intent);
			}
		});

	}


	/**
	 * 设定附件
	 * 
	 * @param attachmentUrls
	 * @param attachmentLayout
	 */
	private void addAttachmentViews(String[] attachmentUrls, String[] attachmentSizes,
			LinearLayout attachmentLayout) {
		
		// Clearing first keeps attachments from piling up when a row view is filled again.
		if (attachmentLayout != null) {
			attachmentLayout.removeAllViews();
		}
		// show each attachment one by one
		for (int i = 0; i < attachmentUrls.length; i++) {
			final AttachView attachView = new AttachView(getContext());
			attachView.setAttachUrl(attachmentUrls[i]);
			// Sizes are parsed as longs by the same index as the URLs, so each entry must be
			// numeric.
			attachView.setFileSize(Long.parseLong(attachmentSizes[i]));
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView targetAttachView = (AttachView) v;
					// The URL is read back from the tapped view.
					downloadAttachment(targetAttachView.getAttachUrl());
				}

			});
			attachmentLayout.addView(attachView);
		}
	}
	
	/**
	 * 下载附件
	 * 
	 * @param attachUrl
	 */
	private void downloadAttachment(String attachUrl) {
		/*
		 * To call attachment download, we will need: - File to download - view
		 * or context to handle actual download
		 */
		FileDownloader.download(getContext(),  attachUrl,
				"tempAttachment", null, new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] response, final String path) {
						// On success the dialog is dismissed and cleared so the next download
						// creates a new one, then the file opens with deletePrevious set to true.
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						openFile(path, true);

					}
				}, new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the dialog is dismissed and a download-failed toast is shown.
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						ToastUtils.showToast(getContext(),LocaleStrings.get("fileDownloadFailed"));
					}
				}, new DownloadProgressCallback() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// The dialog appears on the first progress callback only; later progress
						// calls find it already set.
						if (loadingDialog == null) {
							loadingDialog = DialogUtils2.showLoading(getContext(),
									false);
						}
					}
				}, false, null);

	}

	/**
	 * 打开文件
	 * 
	 * @param localPath
	 * @param deletePrevious
	 */
	private void openFile(String localPath, boolean deletePrevious) {
		FileOpener opener = new FileOpener(getContext());
		opener.open(getContext(), localPath, deletePrevious);
	}
	
	/**
	 * 加载用户头像
	 * @param url
	 * @param imgView
	 */
	private void loadAvatar(String url, ImageView imgView) {
		// Non-empty URLs go through ImageLoader.display with default_avatar given for both
		// drawable arguments.
		if (url != null && !"".equals(url)) {
			ImageLoader.display(getContext(), imgView, url,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			com.d.a.r.a(getContext()).a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar).a(imgView);
		}
	}


	
	/**
	 * 更改GROUP可视性
	 * 
	 * @param v
	 *            用于访问对应的id属性的View根
	 * @param viewGroupId
	 *            要更新visibility属性的组件(ViewGroup)
	 */
	private void updateGroupVisibility(View v, int viewGroupId) {
		// The group is visible when at least one direct child is visible and gone otherwise;
		// nested children are not examined.
		ViewGroup area = (ViewGroup) v.findViewById(viewGroupId);
		for (int i = 0; i < area.getChildCount(); i++) {
			View view = area.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				// just make sure the area is also visible when this
				// condition is met
				area.setVisibility(View.VISIBLE);
				return;
			}
		}

		// no child item is visible.
		// so make the area invisible too.

		area.setVisibility(View.GONE);
	}


	private void setVisibleIfNotEmpty(
			View v, Map<String, String> item, String infoKey) {
		// Missing and empty values both hide the view.
		String info = item.get(infoKey);
		if (info != null && !"".equals(info)) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}


	/**
	 * 设置评论数
	 * 
	 * @param commentCount
	 * @param commentCountTextView
	 */
	private void setCommentCountText(int commentCount,
			TextView commentCountTextView) {
		commentCountTextView.setText("" + commentCount);
	}
	
	/**
	 * 设置悬赏数
	 * 
	 * @param goldRewardCount
	 * @param commentCountTextView
	 */
	private void setGoldRewardCountText(int goldRewardCount,
			TextView commentCountTextView) {
		commentCountTextView.setText("" + goldRewardCount);
	}

	
	/**
	 * 评论
	 * @param id
	 * @param systemTypeCode
	 * @param commentCount
	 */
	private void openCommentIfAllowed(final String id, final int systemTypeCode,
			int commentCount) {
		
		// Asks the server whether the current user holds ALLOW_COMMENT on this post.
		List<Integer> pCodeList = new ArrayList<Integer>();
		
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());
		// build request to send.
		RequestParams requestParams = new RequestParams();
		requestParams.put("pCodeList", JsonUtils.toJson(pCodeList));
		requestParams.put("objectId", id);

		// send request and handle response
		
		HttpUtils.post("mobileApp/checkPrivilegesOn", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);

						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(response, ""));
						} else {

							// The reply is a map from privilege code to granted flag; the flag is
							// read at key 307 and unboxed into commentAllowed, so the reply must
							// contain that key.
							Map<Integer, Boolean> privilegeDetail = JsonUtils.fromJson(response,
									new TypeToken<Map<Integer, Boolean>>(){});

							commentAllowed = privilegeDetail.get(307);
							if (commentAllowed) {
								// Allowed users land on the post detail page; others get a toast.
								openFreshDetail("eventMsgParam", id);
							} else {
								ToastUtils.showToast(getContext(),
										LocaleStrings.get("noPrivilegeOperation"));
							}
						}

					}
				});

	}

	@Override
	public void onRefresh() {
		// Every panel is collapsed before the list reloads.
		if (expandedItems != null && !expandedItems.isEmpty()) {
			expandedItems.clear();
		}
		requestList(false);
	}

	@Override
	public void onLoadMore() {
		requestList(true);
	}

	/**
	 * Ends both the pull-to-refresh and load-more indicators and stamps the current time as the
	 * last refresh time.
	 */
	private void finishLoading() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}
	
	/**
	 * 加载数据
	 * @param isCanLoadMore
	 */
	private void requestList(final boolean isCanLoadMore) {
		// Load more advances pageOffset by 20 before requesting, so successive calls ask from
		// records 20, 40, 60; a refresh resets it to 0 and requests the first page again.
		int index = 0;
		if (isCanLoadMore) {
			pageOffset = pageOffset + 20;
			index = pageOffset;
		} else {
			pageOffset = 0;// 四、点击顶部下拉刷新时需要将
			// pageOffset
			// = 0
			index = pageOffset;
		}

		RequestParams requestParams = new RequestParams();
		requestParams.put("firstResult", String.valueOf(index));
		requestParams.put("maxResults", String.valueOf(20));
		requestParams.put("entityName", getEntityName());
		requestParams
				.put("fieldNames",
						"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		requestParams.put("criteria", getCriteria());

		HttpUtils.post("mobileApp/queryListView", requestParams,
				new JsonResponseHandler() {
					// This handler reads the raw byte body through the three-argument onSuccess;
					// the String overload below is left empty.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// this is will parse the json structure returned by
						// the server into a Java object.
						if (JsonUtils.hasError(new String(response))) {
							ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(new String(response), ""));
						} else {

							DynamicListViewJsonEntity newlistData = JsonUtils
									.parseEntity(new String(response));

							if (isCanLoadMore) {

								// An empty page adds a noMore toast; the append and indicator
								// reset still run.
								if (newlistData.getData().size() < 1) {
									ToastUtils.showToast(getContext(), LocaleStrings.get("noMore"));
								}
								// New rows are appended to itemList and the adapter is given the
								// whole list again.
								itemList.addAll(newlistData.getData());
								listAdapter.setNewData(itemList);
								finishLoading();
								// A short page, for example 7 rows, turns load-more off.
								if (newlistData.getData().size() < 20) {
									getListView().disableLoadMore();
								}

							} else {
								// A refresh toasts isNewest and replaces itemList with the first
								// page.
								ToastUtils.showToast(getContext(), LocaleStrings.get("isNewest"));
								itemList = newlistData.getData();// 四、翻页时用到的数据
								if (listAdapter != null) {
									listAdapter.setNewData(itemList);
								}
								finishLoading();
								// Load-more is turned back on only when the refreshed page is full
								// at exactly 20 rows.
								if (newlistData.getData().size() == 20) {
									getListView().enableLoadMore();
								}

							}

						}

					}

					@Override
					public void onSuccess(String response) {

					}
				});
	}

	/**
	 * Fetches just the one post by activityId with the same field list and swaps it into itemList
	 * at its current index; an empty reply leaves the list unchanged.
	 */
	public void refreshItem(final String activityId) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("firstResult", String.valueOf(0));
		requestParams.put("maxResults", String.valueOf(1));
		requestParams.put("entityName", getEntityName());
		requestParams
				.put("fieldNames",
						"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		// The id is placed between single quotes in the criteria string.
		requestParams.put("criteria", "activityId ='"+activityId+"'");

		HttpUtils.post("mobileApp/queryListView", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// this is will parse the json structure returned by
						// the server into a Java object.
						if (JsonUtils.hasError(new String(response))) {
							ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(response));
						} else {

							DynamicListViewJsonEntity listDatas = JsonUtils
									.parseEntity(new String(response));

							if (listDatas.getData() == null || listDatas.getData().size() <=0) {
								return;
							}

							Map<String, String> newItem = listDatas.getData().get(0);
							for (int i = 0; i < itemList.size(); i++) {
								
								Map<String, String> oldItem = itemList.get(i);
								
								if (activityId.equals(oldItem.get("activityId"))) {
									// Removing then adding at the same index keeps the row in its
									// position; the break stops after the first match.
									itemList.remove(i);
									itemList.add(i, newItem);
									listAdapter.setNewData(itemList);
									break;
								}
							}
							
							
						}

					}
				});
	}
	
	
	//投票回调
	@Override
	public void onVoteSuccess(String msg) {
		// The vote adapter passes the activityId of the voted post, which refreshItem reloads.
		refreshItem(msg);
	}

	/**
	 * Removes the first row whose activityId matches msg, after the base class handles the
	 * deletion.
	 */
	@Override
	public void onActivityDeleted(String msg) {
		super.onActivityDeleted(msg);
		
		int index = 0;
		for (Map<String, String> item : itemList) {
			if (msg.equals(item.get("activityId"))) {
				// Leaving the loop right after the removal matters, since for-each iteration over
				// most Java lists does not support going on after the list is modified.
				itemList.remove(index);
				break;
			}
			index++;
		}
		
		// The adapter is told to redraw after the removal.
		listAdapter.notifyDataSetChanged();
		
	}
	
	
}
