/*
 * Shows a paged list of activity records in a pull-to-refresh list and turns taps on each row into
 * detail screens or update requests to the server. loadListView runs the first
 * "mobileApp/queryListView" query, builds the adapter, gives the parsed data and the adapter to
 * the fragment, and registers click handlers keyed by row view names. For each row the adapter
 * calls back into bindViews, fillShowFields and bindItemContent. Pull gestures go through
 * onRefresh or onLoadMore to loadActivities, which replaces or extends dataList. Like, reminder
 * and completion replies edit rows in place and redraw them. setFragment must be called before any
 * reply arrives, since every success path uses the fragment.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DialogUtils2.DateSelectCallback;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.AtAndFaceTextView;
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

import org.apache.http.Header;

public class EventListInformationPresenter extends BaseListFragment {

	/**
	 * Static, so every instance shares one Handler, bound to the Looper of the thread that
	 * initializes the class; it is used only to delay the pull-to-refresh and load-more queries.
	 */
	private static Handler handler = new Handler();

	/**
	 * Set by setFragment, not by the constructor; the list callbacks call setListData,
	 * setListAdapter, canEdit and the criteria getters on it, so it must be set before the first
	 * reply.
	 */
	private EventListInformationFragment fragment;
	private XListView listView;
	/**
	 * Stays null until the first loadListView reply succeeds; bindItemClickListeners and the like,
	 * reminder and completion callbacks use it without a check, while refreshList and the refresh
	 * branch of loadActivities check for null.
	 */
	private DynamicListViewAdapter adapter;
	/**
	 * Holds the entity parsed by loadListView or refreshList; loadActivities does not replace it.
	 * fillShowFields reads its show-field and field lists, and updateFinishedStatus swaps its data
	 * list.
	 */
	private DynamicListViewJsonEntity listEntity;
	/**
	 * Rows the adapter was last given: assigned on the first load and on refresh, appended to on
	 * load-more. findActivityById searches it, so like and reminder replies update only rows that
	 * are still in it.
	 */
	private List<Map<String, String>> dataList;
	/**
	 * Column list joined by "@@@", sent only by loadActivities; loadListView and refreshList use
	 * getRequestParams instead.
	 */
	private String fieldNames = "contactId@@@accountId@@@location@@@content@@@finished@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@trackProgress@@@principalId@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode@@@systemTypeCode@@@relatedActivityId.owningUser@@@owningUser@@@goldRewardCount";
	/**
	 * Endpoints that create and delete the like record; likeActivity and unlikeActivity pass
	 * likeEntityName as the entity.
	 */
	private String createActivityUrl = "mobileApp/createRelatedActivity";
	private String deleteActivityUrl = "mobileApp/deleteRelatedActivity";
	private String likeEntityName = "MyLike";
	/**
	 * Page length and load-more threshold: a reply with fewer rows than this turns load-more off,
	 * and a refresh that returns exactly this many turns it back on.
	 */
	private int pageSize = 20;
	/**
	 * Time of the last like click that was accepted, in milliseconds, used for the 500 ms guard in
	 * likeListener.
	 */
	private long lastClickTime = 0;

	/**
	 * Created anew by each setIconImage call; only the last one is kept here.
	 */
	private IconDrawable iconDrawable;
	/**
	 * Widget fields below are reassigned by bindViews every time a row is bound, so they point at
	 * the widgets of the row being bound at that moment. setCompletionStatus and bindItemContent
	 * depend on that order.
	 */
	private TextView createdOnText, statusText, warnText;
	private ImageView statusImage;
	private GoogleIconTextView tagTitleIcon, signInIcon, warnIcon,
			relateRecordIcon, trackProgressIcon;
	private TextView tagsText, relateRecordText, locationText, endTimeText,
			principalText, systemTypeText, trackProgressText;
	private RelativeLayout principalLayout;
	private GoogleIconTextView principalIcon;

	/**
	 * Created on the first progress callback of an attachment download and dismissed when that
	 * download ends.
	 */
	private Dialog progressDialog;
	/**
	 * Built once, with the icon of the first voice clip played, and reused for every later clip.
	 */
	private VoicePlayer voiceLoader;
	/**
	 * Replaced with a new ImageLoadTask on each voice click; the download callback reads the field
	 * when the download ends, not when it started.
	 */
	private ImageLoadTask voiceCallback;
	/**
	 * Rebuilt by each showReminderPicker call; its order must match the position the popup
	 * reports.
	 */
	private ArrayList<String> reminderOptions;

	/**
	 * Filled from the privilege reply in openComments before it is tested.
	 */
	private boolean allowComment;

	/**
	 * Hands back the list view found in the root view; the adapter is attached later, when the
	 * query reply arrives.
	 */
	@Override
	public View createView() {
		return loadListView();
	}

	/**
	 * Passes everything to BaseListFragment; fragment is still null until setFragment is called.
	 */
	public EventListInformationPresenter(MainWorkActivity mainWorkActivity,
			RequestParams param, String title, String subTitle, View rootView) {
		super(mainWorkActivity, param, title, subTitle, rootView);
	}

	public void setFragment(EventListInformationFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Shows a loading dialog, sets up the list view and sends the first query. The reply parses
	 * rows, builds the adapter with the per-row callback and click map, and attaches it. Every
	 * reply path (error, success, failure) dismisses the dialog.
	 */
	public XListView loadListView() {
		// The cast requires getContext to be an Activity; no dialog is shown once the activity is
		// finishing.
		if (!((Activity) getContext()).isFinishing()) {
			DialogUtils2.showLoading(getContext()).show();
		}

		// Found in the root view passed to the constructor, so that layout must contain this id.
		listView = (XListView) getRootView().findViewById(R.id.event_list_information_lv);

		// Both gestures are enabled and this object is the listener, so pulls come back to
		// onRefresh and onLoadMore below.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// Uses the base class request parameters, so the first page comes from getRequestParams,
		// not from the paging fields loadActivities builds.
		HttpUtils.request("mobileApp/queryListView", getRequestParams(),
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.debug("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							DialogUtils2.dismissLoading();
							Toast.makeText(getContext(),
									JsonUtils.getErrorMessage(content, ""), Toast.LENGTH_SHORT)
									.show();
						} else {
							// The fragment gets the parsed entity before the adapter exists, so
							// its copy is current when setListAdapter is called.
							listEntity = JsonUtils.parseListView(content);
							fragment.setListData(listEntity);

							// Runs for every row the adapter binds: widgets and main content
							// first, then the extra show fields, then the related-record text.
							OnGetViewListener onGetViewLs = new OnGetViewListener() {
								@Override
								public void onGetView(int index, View view,
										ViewGroup parent,
										Map<String, String> data) {

									bindViews(view, data);
									fillShowFields(view, data);
									LogUtils.info("dataMapObj", data + "");

									TextView mAccount = (TextView) view
											.findViewById(R.id.event_list_inform_tvRelateRecord);
									String relateId = data.get("relateId");
									// The related-record text replaces each ":::" with " - ", so
									// "Alpha:::Beta" shows as "Alpha - Beta".
									mAccount.setText(data.get(
											"relateRecordContent").replace(
											":::", " - "));
								}
							};

							// 如果少于20个item 就不显示下拉上拽的“加载更多”
							if (listEntity.getData().size() < pageSize) {
								listView.disableLoadMore();
							}

							// Built on the freshly parsed entity; the "event_list_inform_" prefix
							// and the row layout go to the adapter together.
							adapter = new DynamicListViewAdapter(getContext(),
									listEntity, "event_list_inform_",
									R.layout.event_list_inform_person_adapter,
									null, null, onGetViewLs);

							// The fragment gets the adapter before click handlers are registered,
							// and bindItemClickListeners needs adapter to be non-null because it
							// calls into it.
							fragment.setListAdapter(adapter);
							bindItemClickListeners();
							// dataList is set before the adapter is attached, so a row click can
							// never search an unset list.
							dataList = listEntity.getData();
							listView.setAdapter(adapter);

							DialogUtils2.dismissLoading();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] respBody, Throwable t) {
						DialogUtils2.dismissLoading();
					}
				});

		return listView;
	}

	/**
	 * Fills the extra-fields box of one row with one label-and-value view for each configured show
	 * field. Each name is matched against the full field list, so views follow the show-list
	 * order. The box is cleared first because row views are reused. Example: show fields
	 * "finished" and "accountId", row finished "0" and accountId-label "X" give two views, the
	 * unfinished text and "X".
	 */
	private void fillShowFields(View view, Map<String, String> rowData) {
		LinearLayout moreFieldValueLayout = (LinearLayout) view
				.findViewById(R.id.event_list_inform_more_field_value_layout);
		List<String> showFieldList = listEntity.getShowFieldList();
		if (showFieldList != null && showFieldList.size() > 0) {
			moreFieldValueLayout.setVisibility(View.VISIBLE);
			// Clearing stops views from a previously bound row from staying in a reused row view.
			moreFieldValueLayout.removeAllViews();
			List<ListViewField> fields = listEntity.getFieldList();
			for (String field : showFieldList) {
				for (ListViewField listFieldData : fields) {
					if (field.equals(listFieldData.getFieldName())) {
						String fieldName = listFieldData.getFieldName();
						listFieldData.getFieldType();
						String lable = listFieldData.getDisplayLabel();
						String dataStr = rowData.get(fieldName);
						// "finished" becomes the localized finished text only for "1"; any other
						// value, null included, shows the unfinished text.
						if ("finished".equals(fieldName)) {
							if ("1".equals(dataStr)) {
								dataStr = LocaleStrings.get("finished");
							} else {
								dataStr = LocaleStrings.get("unfinished");
							}
						} else if ("systemTypeCode".equals(fieldName)) {
							// The type shows its label entry; when that label equals the localized
							// task type name, the display label is swapped for the fixed text
							// below.
							dataStr = rowData.get("systemTypeCode-label");
							if (LocaleStrings.get("activityTypeTask").equals(
									dataStr)) {
								lable = "系统类型";
							}
						} else {
							// Other fields prefer their "-label" entry when the row has one,
							// otherwise the raw value is shown.
							if (rowData.containsKey(fieldName + "-label")) {
								dataStr = rowData.get(fieldName + "-label");
							}
						}
						// Null or empty values add no view, so a row can end with a visible but
						// empty box.
						if (dataStr != null && !"".equals(dataStr)) {
							moreFieldValueLayout
									.addView(FieldViewFactory.createFieldView(
											getContext(), lable, dataStr));
						}
					}
				}
			}
		} else {
			// With no show fields configured, the box is hidden rather than cleared.
			moreFieldValueLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * To refresh list view
	 * 
	 * @param adapter
	 *            Adapter that receives the new data
	 * @param listView
	 *            List view whose load-more state is updated
	 */
	public void refreshList(final DynamicListViewAdapter adapter,
			final XListView listView) {
		// Reloads the first page with the base parameters and hands the rows to the given adapter.
		// Unlike loadListView it keeps the existing adapter and click map and does not touch the
		// list view's adapter.
		if (!((Activity) getContext()).isFinishing()) {
			DialogUtils2.showLoading(getContext()).show();
		}

		HttpUtils.request("mobileApp/queryListView", getRequestParams(),
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.debug("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							DialogUtils2.dismissLoading();
							Toast.makeText(getContext(),
									JsonUtils.getErrorMessage(content, ""), Toast.LENGTH_SHORT)
									.show();
						} else {
							listEntity = JsonUtils.parseListView(content);
							fragment.setListData(listEntity);

							// 如果少于20个item 就不显示下拉上拽的“加载更多”
							if (listEntity.getData().size() < pageSize) {
								listView.disableLoadMore();
							}

							dataList = listEntity.getData();

							// A null adapter is tolerated; the rows are still kept in dataList.
							if (dataList != null && adapter != null) {
								adapter.setNewData(dataList);
							}

							DialogUtils2.dismissLoading();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] respBody, Throwable t) {
						DialogUtils2.dismissLoading();
					}
				});
	}

	/**
	 * Builds a map from row view names to click handlers and gives it to the adapter. Several
	 * names share one handler, so an icon, its count and its surrounding layout act the same. In
	 * these rows a plain key holds display text and the matching "-value" key holds the record id.
	 */
	private void bindItemClickListeners() {
		Map<String, ItemClickListener> itemListeners = new HashMap<String, ItemClickListener>();
		// 地址点击事件：在地图上显示位置
		ItemClickListener mapClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// 位置相关信息
				String locationData = rowData.get("locationData");
				String location = rowData.get("location");
				String localAccount = rowData.get("accountId");

				// 经纬度及中文地址
				String longitude = null;
				String latitude = null;
				String address = null;
				String searchType = null;
				// Coordinates win over the address text. Example: "121.5,31.2" sends longitude
				// 121.5 and latitude 31.2 as floats with CoordinateSearch; a null or empty
				// locationData sends the location text with AddressSearch.
				if (locationData == null || locationData.equals("")) {
					address = location;
					searchType = "AddressSearch";
				} else {
					longitude = locationData.split(",")[0];
					latitude = locationData.split(",")[1];
					searchType = "CoordinateSearch";
				}

				Intent intent = new Intent(getContext(), ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
				} else {
					intent.putExtra("address", address);
				}
				// The account extra carries the display name from "accountId", not its id.
				intent.putExtra("accountName", localAccount);
				intent.putExtra("searchType", searchType);
				getContext().startActivity(intent);
				ActivityTransition.applyEnterAnimation((Activity) getContext());
			}
		};

		// 事件列表view 点击事件
		ItemClickListener eventMsgListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				String activityId = rowData.get("activityId");
				openEventViewGraph("eventMsgParam", activityId);
			}
		};

		// 相关事件点击事件
		ItemClickListener relatedEventListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// Opens the related activity, taken from the "-value" id, not the current row's
				// activity.
				String activityId = rowData.get("relatedActivityId-value");
				openEventViewGraph("eventMsgParam", activityId);
			}
		};

		// 状态（事件或任务是否完成）
		ItemClickListener finishedListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// Needs edit rights from the fragment. A finished item opens a date picker whose
				// choice goes through toggleFinished and reopens it; an unfinished one opens the
				// edit screen with finished preset to "1" and request code 1020, so the result
				// goes to the hosting activity.
				if (fragment.canEdit()) {
					boolean finished = rowData.get("finished").equals("1") ? true
							: false;
					if (finished) {
						showTimePicker(view, rowData, LocaleStrings
								.get("toDoTime"), DateUtils.getNowDateTime());
					} else {
						Intent intent = new Intent(getContext(),
								EventEditActivity.class);
						intent.putExtra("systemTypeCode", Integer.parseInt(rowData
								.get("systemTypeCode")));
						intent.putExtra("activityId", rowData
								.get("activityId"));
						intent.putExtra("accountName", rowData
								.get("accountId"));
						intent.putExtra("contactName", rowData
								.get("contactId"));
						intent.putExtra("finished", "1");
						intent.putExtra("fromPage",
								"EventListView");
						((Activity) getContext()).startActivityForResult(
								intent, 1020);
						ActivityTransition.applyEnterAnimation((Activity) getContext());
					}
				} else {
					ToastUtils.showToast(getContext(), LocaleStrings
							.get("noPrivilegeOperation"));
				}
			}
		};

		// 点赞
		ItemClickListener likeListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// Clicks less than 500 ms after the last accepted one are ignored. Example:
				// accepted at 1000 ms, a click at 1300 ms does nothing, one at 1600 ms is
				// accepted.
				if ((System.currentTimeMillis() - lastClickTime) > 500) {
					lastClickTime = System.currentTimeMillis();
					String activityId = rowData.get("activityId");
					String myLikeFlag = rowData.get("myLikeFlag");
					// Flag "0" creates a like; any other value deletes the like whose id is in
					// "myLikeId", set by the server row or by an earlier like reply.
					if (myLikeFlag.equals("0")) {
						likeActivity(activityId, "1");
					} else {
						String myLikeId = rowData.get("myLikeId");
						unlikeActivity(activityId, "0", myLikeId);
					}
				}
			}
		};

		// 提醒 reminderListener
		ItemClickListener reminderListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// The creator id is passed so the picker can limit changes to the creator.
				final String activityId = rowData.get("activityId");
				final String createdBy = rowData.get("createdBy-value");
				showReminderPicker(activityId, createdBy, rowData, view);
			}
		};

		// 客户点击事件
		ItemClickListener accountListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// The account screen gets the id from the "-value" key and the name from the
				// display key.
				String accountId = rowData.get("accountId-value");
				String accountName = rowData.get("accountId");
				Intent intent = new Intent(getContext(), AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				getContext().startActivity(intent);
				ActivityTransition.applyEnterAnimation((Activity) getContext());
			}
		};

		// 联系人点击事件
		ItemClickListener contactListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// The contact screen gets both the account and the contact, each as id and display
				// name.
				String relateAccountId = rowData.get("accountId-value");
				String relateContactId = rowData.get("contactId-value");
				String accountName = rowData.get("accountId");
				String contactName = rowData.get("contactId");
				Intent intent = new Intent(getContext(), ContactHomePageActivity.class);
				intent.putExtra("accountId", relateAccountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", relateContactId);
				intent.putExtra("contactName", contactName);
				getContext().startActivity(intent);
				ActivityTransition.applyEnterAnimation((Activity) getContext());
			}
		};

		// 所有者头像及名称点击事件
		ItemClickListener ownerListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// Owner and principal taps both open the user's home page with the "-value" id.
				String owner = rowData.get("owningUser-value");
				openUserHomePage(owner);
			}
		};

		// 负责人点击事件
		ItemClickListener principalListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				String principal = rowData.get("principalId-value");
				openUserHomePage(principal);
			}
		};
		// 相关记录
		ItemClickListener relateRecordListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				openRelateRecord(rowData);
			}
		};
		// 评论
		ItemClickListener commentListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				// Parses both counts before the id check, so they must be numeric strings; an
				// empty or null id opens nothing.
				int commentCount = Integer.parseInt(rowData.get("commentCount"));
				String activityId = rowData.get("activityId");
				int systemTypeCode = Integer.parseInt(rowData
						.get("systemTypeCode"));
				if (!"".equals(activityId) && activityId != null) {
					openComments(activityId, systemTypeCode, commentCount);
				}
			}
		};
		// todoCount 点击事件
		ItemClickListener moreListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> rowData) {
				String activityId = rowData.get("activityId");
				int systemTypeCode = Integer.parseInt(rowData
						.get("systemTypeCode"));
				openEventViewGraph("todoMsgParam", activityId);
			}
		};
		// 金币打赏点击事件
		ItemClickListener goldRewardListener = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> rowData) {
				String activityId = rowData.get("activityId");
				// Opens the detail screen with "goldRewardParam".
				openEventViewGraph("goldRewardParam", activityId);
			}
		};

		// Keys are view id names from the row layout and must match them as written; later puts
		// with the same key would replace earlier ones.
		itemListeners.put("event_list_inform_visit_lay", mapClickListener);

		itemListeners.put("event_list_infrom_status_img", finishedListener);
		itemListeners.put("event_list_inform_endTime_content",
				finishedListener);
		itemListeners.put("event_list_inform_status_tv", finishedListener);
		itemListeners.put("event_list_systemTypeCode", eventMsgListener);
		itemListeners.put("event_list_inform_item_click", eventMsgListener);
		itemListeners.put("event_list_inform_tvContent", eventMsgListener);
		itemListeners.put("event_list_infrom_like", likeListener);

		itemListeners.put("event_list_like_lay", likeListener);
		itemListeners.put("event_list_inform_LikeCount", likeListener);
		itemListeners.put("event_list_inform_tvAccountId", accountListener);
		itemListeners.put("event_list_inform_tvContactId", contactListener);
		itemListeners.put("event_list_inform_head_img", ownerListener);
		itemListeners.put("event_list_inform_tvCreated", ownerListener);
		itemListeners.put("event_list_infrom_principalId_icon",
				principalListener);
		itemListeners.put("event_list_inform_tvPrincipalId", principalListener);
		itemListeners.put("event_list_inform_relate_record_title",
				relateRecordListener);
		itemListeners.put("event_list_inform_tvRelateRecord",
				relateRecordListener);
		itemListeners.put("event_list_infrom_more_Img", moreListener);
		itemListeners.put("event_list_infrom_moreCount", moreListener);
		itemListeners.put("event_list_moreMsg_lay", moreListener);
		itemListeners.put("event_list_infrom_comment", commentListener);
		itemListeners.put("event_list_inform_CommentCount", commentListener);
		itemListeners.put("event_list_comment_lay", commentListener);
		itemListeners.put("event_list_inform_relative_record_lay",
				relatedEventListener);
		itemListeners.put("event_list_gold_reward_lay", goldRewardListener);

		// Must run after the adapter is built; a rebuilt adapter gets no handlers until this runs
		// again.
		adapter.setOnItemControlClickListenerMap(itemListeners);
	}

	/**
	 * Offers ten reminder choices and turns the picked label back into minutes before calling
	 * setReminder. Only the creator may set a reminder; anyone else gets a toast.
	 */
	private void showReminderPicker(final String activityId,
			final String createdBy, final Map<String, String> rowData, View view) {

		// The list is rebuilt each time, and the popup callback reads it by position, so the add
		// order here is the menu order.
		reminderOptions = new ArrayList<String>();
		reminderOptions.add(LocaleStrings.get("noReminder"));
		reminderOptions.add(LocaleStrings.get("ontime"));
		reminderOptions.add(LocaleStrings.get("5minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("10minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("30minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("60minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("120minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("360minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("1440minutesInAdvance"));
		reminderOptions.add(LocaleStrings.get("2880minutesInAdvance"));

		// The popup title is a fixed literal, not a localized string.
		QuickActionPopup.show(view.getContext(), view, reminderOptions,
				"请选择提醒时间", new com.popup.menu.listener.ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						String reminder = reminderOptions.get(pos);
						// Compares the creator with the current user id before looking at the
						// choice; "noReminder" sends nothing at all.
						if (createdBy.equals(WiseApplication.getUserId())) {
							if (!reminder.equals(LocaleStrings
									.get("noReminder"))) {
								if (reminder.equals(LocaleStrings
										.get("ontime"))) {
									// Each label maps to its minute count, e.g. position 4 is the
									// 30-minute label and calls setReminder with 30.
									setReminder(activityId, 0, rowData);
								} else if (reminder.equals(LocaleStrings
										.get("5minutesInAdvance")))
									setReminder(activityId, 5, rowData);
								else if (reminder.equals(LocaleStrings
										.get("10minutesInAdvance")))
									setReminder(activityId, 10, rowData);
								else if (reminder.equals(LocaleStrings
										.get("30minutesInAdvance")))
									setReminder(activityId, 30, rowData);
								else if (reminder.equals(LocaleStrings
										.get("60minutesInAdvance")))
									setReminder(activityId, 60, rowData);
								else if (reminder.equals(LocaleStrings
										.get("120minutesInAdvance")))
									setReminder(activityId, 120, rowData);
								else if (reminder.equals(LocaleStrings
										.get("360minutesInAdvance")))
									setReminder(activityId, 360, rowData);
								else if (reminder.equals(LocaleStrings
										.get("1440minutesInAdvance")))
									setReminder(activityId, 1440, rowData);
								else if (reminder.equals(LocaleStrings
										.get("2880minutesInAdvance")))
									setReminder(activityId, 2880, rowData);
							}
						} else {
							ToastUtils.showToast(getContext(), LocaleStrings
									.get("cannotModifyCompletionStatusTips"));
						}
					}
				});
	}

	/**
	 * Checks that a reminder of the given minutes would still fire in the future, then saves it.
	 * The reference time is beginTime for unfinished items, endTime for finished ones, and
	 * beginTime always for type 6. Both times are compared at minute precision.
	 */
	private void setReminder(String activityId, int reminder,
			Map<String, String> rowData) {
		String finishedAt = null, reminderMinutes = "";
		String now = DateUtils.getNowDateTime();
		reminderMinutes = String.valueOf(reminder);
		int systemTypeCode = Integer
				.parseInt(rowData.get("systemTypeCode"));
		String finished = rowData.get("finished");
		if (finished.equals("0")) {
			finishedAt = rowData.get("beginTime");
		} else if (finished.equals("1")) {
			finishedAt = rowData.get("endTime");
		}
		// Type 6 overrides the choice above and always uses beginTime.
		if (systemTypeCode == 6) {
			String beegetTime = rowData.get("endTime");
			finishedAt = rowData.get("beginTime");
		}
		long finishAt = DateUtils.parseDateMinute(finishedAt).getTime();
		long nowAt = DateUtils.parseDateMinute(now).getTime();

		// Reference must be after now, then reference minus the lead must be too. Example: now
		// 10:00 and start 10:20; a 30-minute lead gives 9:50 and a toast, a 10-minute lead gives
		// 10:10 and saves.
		if (finishAt > nowAt) {
			// The largest lead, 2880 minutes, is 172,800,000 ms, which still fits in an int before
			// it is subtracted from the long.
			long cha = (finishAt - reminder * 60 * 1000);
			if (cha > nowAt)
				updateReminderMinutes(activityId, reminderMinutes);
			else
				ToastUtils.showToast(getContext(), LocaleStrings
						.get("reminderTimeMustNotExceedScheduledTime"));
		} else {
			ToastUtils.showToast(getContext(), LocaleStrings
					.get("setTimeNotLessThanCurrentTime"));
		}
	}

	/**
	 * Update activity reminder minutes
	 * 
	 * @param activityId
	 *            Activity ID
	 * @param reminderMinutes
	 *            Reminder minutes
	 */
	private void updateReminderMinutes(final String activityId,
			final String reminderMinutes) {

		// Sends only activityId and reminderMinutes as JSON entityData to "mobileApp/update". On a
		// non-error reply it stores the new minutes in the cached row and redraws; an error reply
		// changes nothing and shows nothing.
		RequestParams params = new RequestParams();
		params.put("entityName", "Activity");

		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("activityId", activityId);
		entityData.put("reminderMinutes", reminderMinutes);

		params.add("entityData", JsonUtils.toJson(entityData));

		HttpUtils.request("mobileApp/update", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {

						if (!JsonUtils.isError(content)) {
							Map<String, String> data = findActivityById(activityId);
							if (data != null) {
								data.put("reminderMinutes", reminderMinutes);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Asks the server what the row's related record is, then opens a screen by the entity id
	 * prefix: account page for "002-", contact page for "003-", activity detail for "004-",
	 * approval detail for "011-", user home page for "027-", and the generic page with the entity
	 * name for any other.
	 */
	protected void openRelateRecord(Map<String, String> rowData) {
		// The "-value" id is sent to the server and is also the id handed to whichever screen
		// opens.
		final String relateId = rowData.get("relateId-value");
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		HttpUtils.request("mobileApp/getRelateRecordInfo", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.debug("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							Toast.makeText(getContext(),
									JsonUtils.getErrorMessage(content, ""), Toast.LENGTH_SHORT)
									.show();
						} else {
							RelateRecordInfo recordInfo = JsonUtils.fromJson(
									content,
									new TypeToken<RelateRecordInfo>() {
									});
							// A reply saying no record exists shows a toast and opens nothing.
							if (!recordInfo.getHasRecord()) {
								Toast.makeText(getContext(),
										LocaleStrings.get("recordNotExistOrDelete"),
										Toast.LENGTH_SHORT).show();
							} else {
								if (recordInfo.getEntityId()
										.startsWith("002-")) {
									Intent intent = new Intent(getContext(),
											AccountHomePageActivity.class);
									intent.putExtra("accountId", relateId);
									intent.putExtra("accountName", recordInfo
											.getAccountName());
									getContext().startActivity(intent);
									ActivityTransition
											.applyEnterAnimation((Activity) getContext());
								} else if (recordInfo.getEntityId().startsWith(
										"003-")) {
									Intent intent = new Intent(getContext(),
											ContactHomePageActivity.class);
									intent.putExtra("accountId",
											recordInfo.getAccountId());
									intent.putExtra("accountName",
											recordInfo.getAccountName());
									// The contact page gets its account from the reply and the
									// contact id from the row.
									intent.putExtra("contactId", relateId);
									intent.putExtra("contactName",
											recordInfo.getContactName());
									getContext().startActivity(intent);
									ActivityTransition
											.applyEnterAnimation((Activity) getContext());
								} else if (recordInfo.getEntityId().startsWith(
										"004-")) {
									openEventViewGraph("eventMsgParam", relateId);
								} else if (recordInfo.getEntityId().startsWith(
										"011-")) {
									Intent intent = new Intent(getContext(),
											ApprovalDetailActivity.class);
									intent.putExtra("approvalId", relateId);
									intent.putExtra("approvalParam",
											"ApprovalDetailMsgParam");
									getContext().startActivity(intent);
								} else if (recordInfo.getEntityId().startsWith(
										"027-")) {
									openUserHomePage(relateId);
								} else {
									Intent intent = new Intent(getContext(),
											GenericHomePageActivity.class);
									intent.putExtra("entityName",
											recordInfo.getEntity());
									intent.putExtra("entityId", relateId);
									getContext().startActivity(intent);
								}
							}
						}
					}
				});
	}

	/**
	 * Opens the home page for the given user id with the standard enter animation.
	 */
	private void openUserHomePage(String userId) {
		Intent intent = new Intent(getContext(), MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		getContext().startActivity(intent);
		ActivityTransition.applyEnterAnimation((Activity) getContext());
	}

	/**
	 * Like activity.
	 * 
	 * @param activityId
	 *            Activity ID
	 * @param flag
	 *            Like flag
	 */
	private void likeActivity(final String activityId, final String flag) {
		// Creates a like record for the activity through createActivityUrl with entity data
		// objectId and flag 1. On a non-error reply, when flag is "1" and the row is still listed,
		// it marks the row liked, stores the returned entityId as myLikeId for a later unlike, and
		// adds one to likeCount, e.g. "4" becomes "5".
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("objectId", activityId);
		entityData.put("flag", String.valueOf(1));
		params.add("entityData", JsonUtils.toJson(entityData));
		HttpUtils.request(createActivityUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(getContext(),
							JsonUtils.getErrorMessage(content, ""));
				} else {
					Map<String, String> resultData = JsonUtils
							.parseMap(content);
					Map<String, String> data = findActivityById(activityId);
					if (flag.equals("1")) {
						if (data != null) {
							data.put("myLikeFlag", "1");
							data.put("myLikeId", resultData.get("entityId"));
							data.put("likeCount", String.valueOf(Integer
									.valueOf(data.get("likeCount")) + 1));
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	/**
	 * Unlike activity
	 * 
	 * @param activityId
	 *            Activity ID
	 * @param flag
	 *            Like flag
	 * 
	 * @param likeId
	 *            Like ID
	 */
	private void unlikeActivity(final String activityId, final String flag,
			final String likeId) {
		// Deletes the like record by id through deleteActivityUrl. On the reply, when flag is "0"
		// and the row is still listed, it clears myLikeFlag and lowers likeCount by one without
		// going below zero: "3" becomes "2", "0" stays "0".
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		params.add("entityId", likeId);
		HttpUtils.request(deleteActivityUrl, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Map<String, String> data = findActivityById(activityId);
						if (flag.equals("0")) {
							if (data != null) {
								Integer likeCount = Integer.valueOf(data
										.get("likeCount"));
								if (likeCount >= 1) {
									data.put(
											"likeCount",
											String.valueOf(Integer.valueOf(data
													.get("likeCount")) - 1));
								}
								data.put("myLikeFlag", "0");
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Open the event detail view.
	 * 
	 * @param eventMsgParam
	 *            The parameter passed to the view
	 * @param activityId
	 *            Activity Id
	 * 
	 */
	private void openEventViewGraph(String eventMsgParam, String activityId) {
		Intent intent = new Intent();
		intent.setClass(getContext(),
				EventViewGraphActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("eventMsgParam", eventMsgParam);
		((Activity) getContext()).startActivityForResult(intent, 1103);
		((Activity) getContext()).overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Show time picker
	 * 
	 * @param view
	 *            View
	 * @param rowData
	 *            Activate data
	 */
	private void showTimePicker(final View view,
			final Map<String, String> rowData, String title, String initDateTime) {
		// Shows the date selector titled and preset as given; the chosen time and the row go to
		// toggleFinished.
		DialogUtils2.showDateSelector(getContext(),
				title, initDateTime, new DateSelectCallback() {
					@Override
					public void onDateSelected(String selectedTime) {
						toggleFinished(view, rowData, selectedTime);
					}
				}).show();
	}

	/**
	 * Toggle completion status of activity.
	 * 
	 * @param view
	 *            Present view
	 * @param rowData
	 *            Activity data
	 */
	private void toggleFinished(View view, Map<String, String> rowData,
			String selectedTime) {
		// Flips the completion state when the user is allowed: for the "Task" entity the
		// fragment's filter flag decides, otherwise its edit right, and the creator or principal
		// is always allowed. A finished row is sent as "0", an unfinished one as "1", with the
		// chosen time.
		String activityId = rowData.get("activityId");
		String createdBy = rowData.get("createdBy-value");
		String principalId = rowData.get("principalId-value");
		final int systemTypeCode = Integer.parseInt(rowData
				.get("systemTypeCode"));

		// Toggle completion status.
		boolean finished = rowData.get("finished").equals("1") ? true : false;
		ImageView completionImage = (ImageView) view
				.findViewById(R.id.event_list_infrom_status_img);

		// The choice of rule depends on the entity name from the base class.
		boolean allowOperation = false;
		if ("Task".equals(getEntityName())) {
			allowOperation = fragment.isFilterEnabled();
		} else {
			allowOperation = fragment.canEdit();
		}
		if (allowOperation || createdBy.equals(WiseApplication.getUserId())
				|| principalId.equals(WiseApplication.getUserId())) {
			if (!finished) {
				updateFinishedStatus(activityId, "1", completionImage,
						selectedTime, systemTypeCode);
			} else
				updateFinishedStatus(activityId, "0", completionImage,
						selectedTime, systemTypeCode);
		} else {
			ToastUtils.showToast(getContext(), LocaleStrings
					.get("cannotModifyCompletionStatusTips"));
		}
	}

	/**
	 * Update the completion status of activity.
	 * 
	 * @param activityId
	 *            Activity ID
	 * @param completed
	 *            Is it finished
	 */
	private void updateFinishedStatus(final String activityId,
			final String completed, final ImageView completionImage,
			final String selectedEndTime, final int systemTypeCode) {

		// Sends the new finished flag with the chosen time: as beginTime when reopening, as
		// endTime when completing, and as both for type 6. On a non-error reply the row is dropped
		// from the list, since it no longer matches the current state.
		RequestParams params = new RequestParams();
		params.put("entityName", "Activity");

		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("activityId", activityId);
		if (completed.equals("0")) {
			entityData.put("beginTime", DateUtils2.formatDate(selectedEndTime));
		} else if (completed.equals("1")) {
			entityData.put("endTime", DateUtils2.formatDate(selectedEndTime));
		}
		if (systemTypeCode == 6) {
			entityData.put("endTime", DateUtils2.formatDate(selectedEndTime));
			entityData.put("beginTime", DateUtils2
					.formatDate(selectedEndTime));
		}

		entityData.put("finished", completed);
		entityData.put("systemTypeCode", String.valueOf(systemTypeCode));

		params.add("entityData", JsonUtils.toJson(entityData));

		HttpUtils.request("mobileApp/update", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {

						if (!JsonUtils.isError(content)) {
							List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
							// Builds a new list without the changed id, e.g. rows A, B, C with B
							// changed leave A, C. Only listEntity gets the new list; the dataList
							// field keeps the old one.
							for (Map<String, String> data : listEntity
									.getData()) {
								if (!activityId.equals(data.get("activityId"))) {
									dataList.add(data);
								}
							}

							listEntity.setData(dataList);
							adapter.notifyDataSetChanged();
						}

					}

				});

	}

	/**
	 * Find activity by ID.
	 * 
	 * @param activityId
	 */
	private Map<String, String> findActivityById(String activityId) {
		// Searches the rows the list shows now, so an item removed since the request returns
		// null, and the reply's update is dropped.
		for (Map<String, String> activityData : dataList) {
			// Returns the first row with a matching id; callers check for null before writing.
			if (activityId.equals(activityData.get("activityId"))) {
				return activityData;
			}
		}
		return null;
	}

	/**
	 * Looks up the row widgets into the shared fields, then binds the content. bindItemContent and
	 * setCompletionStatus read those fields, so this lookup must come first for each row.
	 */
	private void bindViews(View view, Map<String, String> rowData) {
		tagTitleIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_tag_title);
		tagsText = (TextView) view.findViewById(R.id.event_list_inform_tvTags);
		trackProgressIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_track_progress_title);
		trackProgressText = (TextView) view
				.findViewById(R.id.event_list_inform_tvTrackProgress);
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
		bindItemContent(view, rowData);
	}

	/**
	 * 内容界面
	 * 
	 * @param view
	 * @param rowData
	 */
	private void bindItemContent(View view, Map<String, String> rowData) {
		TextView createdBy = (TextView) view
				.findViewById(R.id.event_list_inform_OwningUser);
		TextView splitTextView = (TextView) view
				.findViewById(R.id.event_list_inform_split);
		RelativeLayout relativeLayout = (RelativeLayout) view
				.findViewById(R.id.event_list_inform_relative_record_lay);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.event_list_infrom_custom_lay);
		TextView contactId = (TextView) view
				.findViewById(R.id.event_list_inform_tvContactId);
		TextView accountId = (TextView) view
				.findViewById(R.id.event_list_inform_tvAccountId);
		TextView likeCount = (TextView) view
				.findViewById(R.id.event_list_inform_LikeCount);
		GridView gridView = (GridView) view
				.findViewById(R.id.event_list_inform_photo_gridview);
		LinearLayout attachGridView = (LinearLayout) view
				.findViewById(R.id.event_list_inform_attach_gridview);
		LinearLayout voiceGridView = (LinearLayout) view
				.findViewById(R.id.event_list_inform_voice_gridview);
		GoogleIconTextView customIcon = (GoogleIconTextView) view
				.findViewById(R.id.event_list_inform_custom_img);
		ImageView headImage = (ImageView) view
				.findViewById(R.id.event_list_inform_head_img);
		ImageView relateHeadImage = (ImageView) view
				.findViewById(R.id.event_list_inform_relative_record_img);
		AtAndFaceTextView content = (AtAndFaceTextView) view
				.findViewById(R.id.event_list_inform_tvContent);
		TextView moreCount = (TextView) view
				.findViewById(R.id.event_list_infrom_moreCount);
		TextView commentCount = (TextView) view
				.findViewById(R.id.event_list_inform_CommentCount);
		TextView goldRewardCount = (TextView) view
				.findViewById(R.id.event_list_inform_goldRewardCount);
		TextView accountText = (TextView) view
				.findViewById(R.id.event_list_relative_record_createdBy);
		TextView relateRecordText = (TextView) view
				.findViewById(R.id.event_list_relative_record_content);
		TextView relateCreatedOn = (TextView) view
				.findViewById(R.id.event_list_relative_record_createdOn);

		ImageView likeImage = (ImageView) view
				.findViewById(R.id.event_list_infrom_like);
		ImageView inform_more_Img = (ImageView) view
				.findViewById(R.id.event_list_infrom_more_Img);
		ImageView commentImage = (ImageView) view
				.findViewById(R.id.event_list_infrom_comment);
		// Type and the counts below are parsed with Integer.parseInt, so each must be a numeric
		// string.
		int systemTypeCode = Integer.parseInt(rowData.get("systemTypeCode"));
		String voiceFileUrls = rowData.get("voiceFileUrl");
		// Multi-value fields are normalized with "|||" and later split with
		// FileDownloader.SEPARATOR; URL lists pair with their size or duration lists by index.
		String photoFileUrls = StringUtils.normalizeSeparated(rowData
				.get("photoFileUrl"), "|||");
		String headImageUrl = rowData.get("myAvatar");
		String attachFileUrls = StringUtils.normalizeSeparated(rowData
				.get("attachmentFileUrl"), "|||");
		String reminderMinutes = StringUtils.normalizeSeparated(rowData
				.get("reminderMinutes"), "|||");
		String contentString = rowData.get("content");
		String sharingAt = rowData.get("sharingAt");
		String endTime = rowData.get("endTime");
		String beginTime = rowData.get("beginTime");
		String finished = rowData.get("finished");
		String createdOnString = rowData.get("createdOn");
		String modifiedOnString = rowData.get("modifiedOn");
		String attachFileSizes = StringUtils.normalizeSeparated(rowData
				.get("attachmentFileSizes"), "|||");
		String voiceDurations = StringUtils.normalizeSeparated(rowData
				.get("voiceDurations"), "|||");

		String accountIdString = rowData.get("owningUser");
		String accountIdString2 = rowData.get("accountId");
		String contactIdString = rowData.get("contactId");
		String relateId = rowData.get("relatedActivityId-value");
		String relateCreatedByString = rowData.get("relatedActivityId.content");
		String relateAccountString = rowData
				.get("relatedActivityId.createdBy");
		String relatedCreatedOnString = rowData
				.get("relatedActivityId.createdOn");
		String relateHeadImageUrl = rowData
				.get("relatedActivityId.myAvatar");
		String systemTypeCodeLabel = rowData.get("systemTypeCode-label");

		// The related-activity block shows only when its id, creator and created-on time are all
		// non-empty. The local view relateRecordText gets relatedActivityId.content and
		// accountText gets relatedActivityId.createdBy.
		if ((relateId == null || relateId.equals(""))
				|| (relateAccountString == null || relateAccountString.equals(""))
				|| (relatedCreatedOnString == null || relatedCreatedOnString
						.equals(""))) {
			relativeLayout.setVisibility(View.GONE);

		} else {
			relativeLayout.setVisibility(View.VISIBLE);
			relateRecordText.setText(relateCreatedByString);
			accountText.setText(relateAccountString);
			setDateText(relateCreatedOn, relatedCreatedOnString);
			loadAvatar(relateHeadImageUrl, relateHeadImage);
		}

		// Only the empty string is compared in the first test, so a null passes it. Example:
		// account "A" and contact "" skip the first two branches and reach the third, which shows
		// "A" with the separator hidden.
		if (!"".equals(accountIdString2) && !"".equals(contactIdString)) {
			layout.setVisibility(View.VISIBLE);
			splitTextView.setVisibility(View.VISIBLE);
			accountId.setText(accountIdString2);

		} else if (contactIdString != null && !"".equals(contactIdString)) {
			layout.setVisibility(View.VISIBLE);
			splitTextView.setVisibility(View.GONE);

		} else if ((accountIdString2 != null && !"".equals(accountIdString2))
				&& accountIdString2 != null) {
			accountId.setText(accountIdString2);
			layout.setVisibility(View.VISIBLE);
			splitTextView.setVisibility(View.GONE);
		} else if (("".equals(accountIdString2))
				&& ("".equals(contactIdString))) {
			layout.setVisibility(View.GONE);
			splitTextView.setVisibility(View.GONE);
		}
		// The owner line is written only when owningUser is non-empty.
		if (accountIdString != null && !"".equals(accountIdString)) {
			createdBy.setText(accountIdString);
		}

		// photo
		if ((photoFileUrls == null || "".equals(photoFileUrls))) {
			gridView.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			// The photo grid gets a fresh adapter for each bind.
			bindPhotoGrid(photoFileUrls.split(FileDownloader.SEPARATOR),
					gridView);
		}
		// count
		int todoCounts = Integer.parseInt(rowData.get("todoCount"));
		int taskCounts = Integer.parseInt(rowData.get("taskCount"));
		int sharingCounts = Integer.parseInt(rowData.get("sharingCount"));
		int moreCounts = todoCounts + taskCounts + sharingCounts;
		int likeCounts = Integer.parseInt(rowData.get("likeCount"));
		int goldRewardCounts = Integer.parseInt(rowData.get("goldRewardCount"));
		int commentCounts = Integer.parseInt(rowData.get("commentCount"));
		setCountText(commentCounts, commentCount);
		setCountText(likeCounts, likeCount);
		setCountText(todoCounts, moreCount);
		setGoldRewardCount(goldRewardCounts, goldRewardCount);

		// attach
		if ((attachFileUrls == null || "".equals(attachFileUrls))
				|| (attachFileSizes == null || "".equals(attachFileSizes))) {
			attachGridView.setVisibility(View.GONE);
		} else {
			Log.v("activityId", rowData.get("activityId"));
			attachGridView.setVisibility(View.VISIBLE);
			addAttachViews(attachFileUrls.split(FileDownloader.SEPARATOR),
					attachFileSizes.split(FileDownloader.SEPARATOR),
					attachGridView);
		}

		// voice
		if ((voiceFileUrls == null || "".equals(voiceFileUrls))
				|| (voiceDurations == null || "".equals(voiceDurations))) {
			voiceGridView.setVisibility(View.GONE);
		} else {
			voiceGridView.setVisibility(View.VISIBLE);
			addVoiceViews(voiceFileUrls.split(FileDownloader.SEPARATOR),
					voiceDurations.split(FileDownloader.SEPARATOR),
					voiceGridView);
		}

		content.setContentText(contentString, sharingAt);
		// 提醒
		if (!"".equals(reminderMinutes) && reminderMinutes != null) {
			warnIcon.setVisibility(View.VISIBLE);
			warnText.setVisibility(View.VISIBLE);
			Integer reminderMinuteInt = Integer.parseInt(reminderMinutes);
			if (reminderMinuteInt < 60 && reminderMinuteInt > 0) {
				warnText.setText(reminderMinuteInt
						+ LocaleStrings.get("minutesAgo", "reminder"));
			} else if (reminderMinuteInt >= 60 && reminderMinuteInt <= 360) {
				warnText.setText(reminderMinuteInt / 60
						+ LocaleStrings.get("hoursAgo", "reminder"));
			} else if (reminderMinuteInt > 360) {
				warnText.setText(reminderMinuteInt / 24
						/ 60

						+ LocaleStrings.get("daysAgo", "reminder"));
			} else if (reminderMinuteInt == 0) {
				warnText.setText(LocaleStrings.get("timeReminder"));
			} else if (reminderMinuteInt == -1) {
				warnIcon.setVisibility(View.GONE);
				warnText.setVisibility(View.GONE);
				warnText.setText("");
			}
		} else {
			warnText.setText("");
			warnIcon.setVisibility(View.GONE);
			warnText.setVisibility(View.GONE);
		}

		// 完成状态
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
			if (finished.equals("0")) {
				setCompletionStatus(rowData, beginTime);
			} else if (finished.equals("1")) {
				setCompletionStatus(rowData, endTime);
			}
		}

		if (rowData.get("myLikeFlag").equals("1"))
			likeImage.setImageResource(R.drawable.iconfont_like_blue);
		else
			likeImage.setImageResource(R.drawable.iconfont_like);

		// The timestamp follows the list order: modifiedOn when ordered by it, createdOn
		// otherwise. The character at index 10 is passed as the date-time separator, e.g. "T" in a
		// yyyy-MM-ddTHH:mm value.
		if (getOrderBy().equals("modifiedOn")) {
			if (modifiedOnString != null) {
				String dateTimeSplit = modifiedOnString.substring(10, 11);
				DateUtils.setRelativeTime(createdOnText, modifiedOnString,
						dateTimeSplit);
			}
		} else {
			if (createdOnText != null) {
				String dateTimeSplit = createdOnString.substring(10, 11);
				DateUtils.setRelativeTime(createdOnText, createdOnString,
						dateTimeSplit);
			}
		}

		// Each optional line is shown only when its field is non-empty; the container checks run
		// after their children are set, since they read the children's visibility.
		setVisibilityByField(principalIcon, rowData, "principalId");
		setVisibilityByField(principalIcon, rowData, "principalId");// 负责人前面图标控制
		setVisibilityByField(principalText, rowData, "principalId");
		setVisibilityByField(principalLayout, rowData, "principalId");
		setVisibilityByField(signInIcon, rowData, "location");
		setVisibilityByField(contactId, rowData, "contactId");
		setVisibilityByField(accountId, rowData, "accountId");
		setVisibilityByField(locationText, rowData, "location");
		updateGroupVisibility(view, R.id.event_list_inform_visit_lay);

		setVisibilityByField(tagTitleIcon, rowData, "tags");
		setVisibilityByField(tagsText, rowData, "tags");
		updateGroupVisibility(view, R.id.event_list_inform_tag_lay);

		setVisibilityByField(trackProgressIcon, rowData, "trackProgress");
		setVisibilityByField(trackProgressText, rowData, "trackProgress");
		// The icon follows the related id while the text follows the content; "this." picks the
		// field bound in bindViews, not the local related-activity view of the same name.
		setVisibilityByField(relateRecordIcon, rowData, "relateId-value");
		setVisibilityByField(this.relateRecordText, rowData, "relateRecordContent");
		updateGroupVisibility(view, R.id.event_list_inform_relate_record_lay);

		systemTypeText.setText(systemTypeCodeLabel);
		// The main avatar comes from "myAvatar" and falls back to the default image when missing.
		loadAvatar(headImageUrl, headImage);
	}

	/**
	 * Add voice views.
	 * 
	 * @param voiceUrls
	 *            Voice urls
	 * @param voiceTimes
	 *            Voice times
	 */
	private void addVoiceViews(String[] voiceUrls, String[] voiceTimes,
			LinearLayout voiceGridViews) {
		// Clears the reused container and adds one VoiceView per URL, taking the duration at the
		// same index; voiceTimes must be at least as long as voiceUrls.
		if (voiceGridViews != null) {
			voiceGridViews.removeAllViews();
		}
		for (int i = 0; i < voiceUrls.length; i++) {
			final VoiceView voiceView = new VoiceView(getContext());
			voiceView.setVoiceDuration(voiceTimes[i]);
			voiceView.setVoiceUrl(voiceUrls[i]);

			voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the URL back from the view, so each click plays the clip of its own
					// view.
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});

			voiceGridViews.addView(voiceView);
		}
	}

	/**
	 * Load voice resource.
	 * 
	 * @param voiceUrl
	 *            Voice url
	 * @param iconImg
	 *            Image icon
	 */
	private void loadVoice(String voiceUrl, ImageView iconImg) {
		// Plays from the "tempVoice" cache when the file is there; otherwise downloads it and
		// plays the saved file when the download succeeds. A failed download does nothing.
		String localVoicePath = FileCache.getCachedPath(
				"tempVoice", voiceUrl);
		if (voiceLoader == null) {
			voiceLoader = new VoicePlayer(iconImg);
		}

		voiceCallback = new ImageLoadTask(iconImg);

		if (localVoicePath != null) {
			voiceLoader.play(localVoicePath, voiceCallback);
		} else {
			FileDownloader.download(getContext(), voiceUrl, "tempVoice",
					null, new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] imageData, String fileName) {
							voiceLoader.play(fileName, voiceCallback);
						}
					}, null, null, false, null);
		}
	}

	/**
	 * Add activity photo to grid view.
	 * 
	 * @param photoUrls
	 *            Image URLs.
	 * @param gridView
	 *            Photo grid view
	 */
	private void bindPhotoGrid(final String[] photoUrls, GridView gridView) {
		// A tap opens the large image viewer at the tapped position with every URL; a long press
		// opens the download screen for that one photo.
		gridView.setAdapter(new EventListPhotoGridViewAdapter(getContext(), photoUrls));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getContext(),
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				getContext().startActivity(intent);
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getContext(),
						FileFragmentDownloadActivity.class);
				intent.putExtra("downloadFileUrl", photoUrls[position]);
				intent.putExtra("downloadFileName", fileNameFromUrl(photoUrls[position]));
				intent.putExtra("type", "photo");
				getContext().startActivity(intent);
				// Returning true consumes the long press, so it does not also count as a tap.
				return true;
			}
		});
	}

	/**
	 * Takes the text after the last "/" and before "?_upt=" or, failing that, "!w". Examples:
	 * "dir/a.jpg?_upt=9" gives "a.jpg", "dir/a.jpg!w200" gives "a.jpg", "a.jpg" with no slash
	 * stays whole, and null or empty gives null.
	 */
	private static String fileNameFromUrl(String url) {
		String fileName = null;
		if (url != null && !"".equals(url)) {
			fileName = url;
			if (url.indexOf("/") != -1) {
				if (url.indexOf("?_upt=") != -1) {
					fileName = url.substring(url.lastIndexOf("/") + 1, url
							.indexOf("?_upt="));
				} else if (url.indexOf("!w") != -1) {
					fileName = url.substring(url.lastIndexOf("/") + 1, url
							.indexOf("!w"));
				} else {
					fileName = url.substring(url.lastIndexOf("/") + 1);
				}
			}
		}
		return fileName;
	}

	/**
	 * Add attached file views.
	 * 
	 * @param attachFileUrls
	 *            Attach file urls
	 * @param attachFileSizes
	 *            Attach file sizes
	 */
	private void addAttachViews(String[] attachFileUrls,
			String[] attachFileSizes, LinearLayout attachLayout) {
		// Clears the reused container and adds one AttachView per URL, with the size at the same
		// index parsed as a long; sizes must be numeric and at least as many as URLs.
		if (attachLayout != null) {
			attachLayout.removeAllViews();
		}

		for (int i = 0; i < attachFileUrls.length; i++) {
			final AttachView attachView = new AttachView(getContext());
			attachView.setAttachUrl(attachFileUrls[i]);
			attachView.setFileSize(Long.parseLong(attachFileSizes[i]));

			attachView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the URL from the clicked view itself, so each click downloads its own
					// file.
					downloadAttachment(((AttachView) v).getAttachUrl());
				}
			});

			attachLayout.addView(attachView);
		}

	}

	/**
	 * Download the attachment.
	 * @param attachFileUrl
	 */
	private void downloadAttachment(String attachFileUrl) {
		// Downloads into "tempAttachment", shows a loading dialog on the first progress report,
		// and on success closes it and opens the file with appointed set to true. A failure closes
		// the dialog and shows a toast.
		FileDownloader.download(getContext(), attachFileUrl,
				"tempAttachment", null,
				new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] imageData, String fileName) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						openFile(fileName, true);
					}
				}, new DownloadFailureCallback() {
					@Override
					public void onFailure(int i, Header[] headers,
							byte[] respBody, Throwable t) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						ToastUtils.showToast(getContext(), LocaleStrings
								.get("fileDownloadFailed"));
					}
				}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int curOffset, int totalSize) {
						if (progressDialog == null) {
							progressDialog = DialogUtils2.showLoading(getContext(),
									false);
						}
					}
				}, false, null);
	}

	/**
	 * Open file using other application.
	 * 
	 * @param fileName
	 *            File name.
	 * @param appointed
	 *            Appointed the open method or let system deal with it
	 */
	private void openFile(final String fileName, boolean appointed) {
		// A new FileOpener is made for each file.
		FileOpener fileOpener = new FileOpener(getContext());
		fileOpener.open(getContext(), fileName, appointed);
	}

	/**
	 * Set completion status.
	 * 
	 * @param rowData
	 *            Row data
	 * @param finishedAt
	 *            Finished time
	 */
	private void setCompletionStatus(Map<String, String> rowData,
			String finishedAt) {
		if (rowData.get("finished").equals("1")) {
			warnIcon.setVisibility(View.GONE);
			warnText.setVisibility(View.GONE);
			setDateText(endTimeText, finishedAt);
			// The icon is 24 dp, gray, with alpha 122 of 255, a little under half opaque.
			setIconImage(statusImage, Iconify.IconValue.fa_check_square_o,
					R.color.third_dark_gray, 24, 122);
			statusText.setText(LocaleStrings.get("completeAt"));
		} else if (rowData.get("finished").equals("0")) {
			setDateText(endTimeText, finishedAt);
			setIconImage(statusImage, Iconify.IconValue.fa_square_o,
					R.color.third_dark_gray, 24, 122);
			statusText.setText(LocaleStrings.get("todoAt"));
		}
	}

	/**
	 * Set text of text view with date description.
	 * 
	 * @param textView
	 * @param dateTime
	 */
	private void setDateText(TextView textView, String dateTime) {
		// A non-empty value must have at least 11 characters, since index 10 is read as the
		// separator; null or empty clears and hides the view.
		if (dateTime != null && !"".equals(dateTime)) {
			textView.setVisibility(View.VISIBLE);
			String dateTimeSplit = dateTime.substring(10, 11);
			DateUtils.setRelativeTimeShort(textView, dateTime, dateTimeSplit);
		} else {
			textView.setText("");
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Set icon-image initialize parameter.
	 * 
	 * @param imageView
	 *            ImageView
	 * @param icon
	 *            Icon
	 * @param color
	 *            Color resource
	 * @param size
	 *            Size
	 * @param alpha
	 *            Transparency
	 */
	private void setIconImage(ImageView imageView, Iconify.IconValue icon, int color,
			int size, int alpha) {
		// Builds a new icon drawable with the given color resource, size in dp and alpha from 0 to
		// 255.
		iconDrawable = new IconDrawable(getContext(), icon);
		iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
		imageView.setImageDrawable(iconDrawable);
	}

	/**
	 * Load the person head picture.
	 * 
	 * @param headImageUrl
	 *            The person head picture
	 * @param headImage
	 *            The person head picture
	 */
	private void loadAvatar(String headImageUrl, ImageView headImage) {
		// A non-empty URL loads through ImageLoader with the default avatar as both placeholder
		// and error image; the other branch handles a missing URL.
		if (headImageUrl != null && !"".equals(headImageUrl)) {
			ImageLoader.display(getContext(), headImage, headImageUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			com.d.a.r.a(getContext()).a(
					R.drawable.default_avatar).a(
					R.drawable.default_avatar).b(
					R.drawable.default_avatar).a(headImage);
		}
	}

	/**
	 * Shows the group when at least one direct child is visible and hides it otherwise, including
	 * when it has no children.
	 */
	private void updateGroupVisibility(View view, int groupViewId) {
		ViewGroup p = (ViewGroup) view.findViewById(groupViewId);
		for (int i = 0; i < p.getChildCount(); ++i) {
			if (p.getChildAt(i).getVisibility() == View.VISIBLE) {
				p.setVisibility(View.VISIBLE);
				return;
			}
		}

		p.setVisibility(View.GONE);
	}

	/**
	 * Null or empty values hide the view; any other value shows it, without setting its text.
	 */
	private void setVisibilityByField(View view, Map<String, String> rowData,
			String field) {
		String text = rowData.get(field);
		if (text == null || "".equals(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void setCountText(int count, TextView textView) {
		// Writes the count as decimal text, so zero shows "0" rather than hiding.
		textView.setText(count + "");
	}

	private void setGoldRewardCount(int count, TextView textView) {
		// Same as setCountText, kept separate for the gold reward count.
		textView.setText(count + "");
	}

	/**
	 * Open comment activity.
	 * 
	 */
	private void openComments(final String activityId, final int systemTypeCode,
			final int commentCount) {
		// Asks "mobileApp/checkPrivilegesOn" whether the user holds the comment privilege on this
		// activity. The reply map is read at key 307; true opens the detail screen with
		// "eventMsgParam", false shows the no-privilege toast.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", activityId);

		HttpUtils.request("mobileApp/checkPrivilegesOn", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.debug("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							Toast.makeText(getContext(),
									JsonUtils.getErrorMessage(content, ""), Toast.LENGTH_SHORT)
									.show();
						} else {
							Map<Integer, Boolean> privileges = JsonUtils
									.fromJson(content,
											new TypeToken<Map<Integer, Boolean>>() {
											});

							allowComment = privileges.get(307);

							if (allowComment) {
								openEventViewGraph("eventMsgParam", activityId);
							} else {
								ToastUtils.showToast(getContext(), LocaleStrings
										.get("noPrivilegeOperation"));
							}
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		// Both pull gestures wait 2000 ms before querying. updateRefreshTime, which stops the
		// header and footer spinners, runs when the reply arrives or the request fails.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadActivities(false);
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Each pull posts its own runnable, so pulling again within the delay queues another
		// query.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadActivities(true);
			}
		}, 2000);
	}

	/**
	 * Update refresh time.
	 */
	private void updateRefreshTime() {
		// Ends both spinners and sets the refresh label to the current time.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * Load activities using AsyncHttpClient.
	 * 
	 * @param isOnLoadMore
	 *            Loading more view
	 */
	private void loadActivities(final boolean isOnLoadMore) {
		// Queries one page with the fragment's criteria. Load-more moves the offset by one page (0
		// to 20 to 40) and refresh resets it to 0; the offset goes back to the fragment before the
		// request is sent.
		String filterCriteria = fragment.getFilterCriteria();
		String currentCriteria = "";
		int firstResult = 0;
		if (isOnLoadMore) {
			firstResult = fragment.getFirstResult() + pageSize;
		}
		fragment.setFirstResult(firstResult);
		currentCriteria = fragment.getCurrentCriteria();
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", getEntityName());
		params.put("fieldNames", fieldNames);
		// Compares contents, so any empty current criteria falls back to the filter criteria.
		if (!"".equals(currentCriteria)) {
			// The search criteria are always joined with " and " to either the current or the
			// filter criteria.
			params.put("criteria", fragment.getSearchCriteria() + " and "
					+ currentCriteria);
		} else {
			params.put("criteria", fragment.getSearchCriteria() + " and " +
					filterCriteria);
		}
		// Asks the server to include show fields, as the first query's entity provides them.
		params.put("isShowField", "true");
		Log.i("TAG", params.toString());
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] header,
							byte[] result) {
						// The raw reply is decoded with the platform default charset before
						// parsing.
						if (JsonUtils.isError(new String(result))) {
							updateRefreshTime();
							ToastUtils.showToast(getContext(), JsonUtils
									.getErrorMessage(new String(result), ""));
						} else {
							DynamicListViewJsonEntity tempListEntity = JsonUtils
									.parseListView(new String(result));
							// The fragment gets only the latest page's entity, not the combined
							// list.
							fragment.setListData(tempListEntity);
							if (isOnLoadMore) {
								// An empty page shows "noMore"; rows are appended and given to the
								// adapter, and a page shorter than 20 turns load-more off, e.g. 7
								// rows.
								if (tempListEntity.getData().size() < 1) {
									ToastUtils.showToast(getContext(), LocaleStrings
											.get("noMore"));
								}
								dataList.addAll(tempListEntity.getData());
								adapter.setNewData(dataList);

								updateRefreshTime();

								if (tempListEntity.getData().size() < pageSize) {
									listView.disableLoadMore();
								}
							} else {
								// A refresh replaces all rows and turns load-more back on only
								// when exactly a full page came back.
								ToastUtils.showToast(getContext(), LocaleStrings
										.get("isNewest"));
								dataList = tempListEntity.getData();
								if (adapter != null) {
									adapter.setNewData(dataList);
								}

								updateRefreshTime();
								if (tempListEntity.getData().size() == pageSize) {
									listView.enableLoadMore();
								}
							}
						}
					}

					@Override
					public void onSuccess(String content) {
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] respBody, Throwable t) {
						// Stops both spinners so a failed query does not leave them running.
						updateRefreshTime();
					}
				});
	}
}
