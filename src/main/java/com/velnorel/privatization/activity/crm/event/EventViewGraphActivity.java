/*
 * Shows one activity record (an event, a task or another type set by systemTypeCode) as a detail
 * screen where the user can like, comment, share, complete, edit, delete and gold-reward it.
 * onCreate binds the views, picks the first tab from intent extras, and sends the detail,
 * privilege and create-menu requests. Their callbacks may return in any order; the detail callback
 * then chains the count and like-status requests. One ListView serves the comment, task, remind,
 * like, share and gold-reward tabs, and each tab swaps in its own adapter and empty text. Child
 * screens report back through onActivityResult, which reloads the record or reselects a tab.
 */
package com.velnorel.privatization.activity.crm.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fonticon.widget.drawable.FontIconDrawable;
import com.fonticon.view.drawable.FontIcons;
import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.quickaction.callback.OnPopupItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.GoldRewardActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.rongcloud.RongContactsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.DynamicViewBinder;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.EventShareAdapter;
import com.velnorel.privatization.adapter.GoldRewardRecordAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.GoldRewardEntity;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.model.workteam.SharingHistory;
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
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Clicks reach the onClick override below through BaseActivity, which bindClickListeners registers
 * as the listener on most tappable views; a few views get their own anonymous listeners in
 * setupClickHandlers and the list builders.
 */
public class EventViewGraphActivity extends BaseActivity {

	private LinearLayout tagsLay;
	private Dialog loadingDialog;
	private EditText commentEdit;

	private RelativeLayout fileInformLay;
	private RelativeLayout principalLay;
	private RelativeLayout commentInputLay;
	private LinearLayout commentLay;
	private LinearLayout moreLay;
	private LinearLayout likeLay;
	private LinearLayout commentBgLay;
	private LinearLayout newBgLay;
	private LinearLayout moreBgLay;
	private LinearLayout comContactLay;
	private LinearLayout likeBgLay;
	private LinearLayout attachGrid;
	private LinearLayout visitLay;
	private LinearLayout trackProgressLay;
	private LinearLayout relateRecordContainerLay;
	private LinearLayout voiceGrid;
	private LinearLayout rewardLay;
	private RelativeLayout relateRecordLay;
	private RelativeLayout informLay;
	private RelativeLayout goldRewardBtn;
	private RelativeLayout goldRewardLay;
	private ScrollView scrollView;
	private ListView listView;

	private ImageView statusImg;
	private ImageView backImg;
	private ImageView assembleImg;
	private ImageView shareImg;
	private ImageView headImg;
	private ImageView moreImg;
	private ImageView editImg;
	private ImageView commentImg;
	private ImageView likeImg;
	private ImageView moreTabImg;
	private ImageView commentTabImg;
	private ImageView relateRecordImg;
	private ImageView goldRewardImg;

	private GoogleIconTextView warnImg;
	private GoogleIconTextView informSignInImg;
	private GoogleIconTextView informCustomImg;
	private GoogleIconTextView principalIcon;

	private TextView titleTv;

	private TextView owningUserTv;
	private TextView contactTv;
	private TextView accountTv;
	private TextView createdOnTv;
	private TextView relateRecordCreatedOnTv;
	private TextView relateRecordContentTv;
	private TextView relateRecordCreatedByTv;
	private TextView principalIdTv;
	private TextView locationTv;
	private TextView tagsTv;
	private TextView trackProgressTv;
	private TextView relateRecordTv;
	private TextView eventTimeContentTv;
	private TextView finishedTv;
	private TextView informSplitTv;
	private TextView warnTv;
	private TextView likeTv;
	private TextView commentCountTv;
	private TextView moreCountTv;
	private TextView emptyTv;
	private TextView systemCodeBtn;
	private TextView likeCountTv;
	private TextView rewardCountTv;

	private AtAndFaceTextView contentTv;

	private Button commentSendBtn;
	private Button assembleBtn;

	/**
	 * Parsed reply of the latest queryListView request. Each successful query callback in this
	 * class replaces it, so it only holds data inside the callback that set it.
	 */
	private DynamicListViewJsonEntity listEntity;

	/**
	 * Id of the displayed record, read from the intent. onActivityResult can replace it with a
	 * related record's id, while reloadFromIntent reads it back from the launching intent.
	 */
	private String activityId;
	/**
	 * Endpoint paths passed to HttpUtils.request. updateUrl saves field changes, the two
	 * related-activity URLs create and delete child rows such as likes and comments, and the share
	 * URL creates a comment together with its sharing.
	 */
	private String updateUrl = "mobileApp/update";
	private String createRelatedActivityUrl = "mobileApp/createRelatedActivity";
	private String deleteRelatedActivityUrl = "mobileApp/deleteRelatedActivity";
	private String createActivityAndShareUrl = "mobileApp/createActivityAndShare";
	/**
	 * Entity names sent as entityName, so one generic query endpoint can return likes, comments,
	 * attachments or activity rows.
	 */
	private String likeEntityName = "MyLike";
	private String commentEntityName = "Comment";
	private String attachmentEntityName = "Attachment";
	private String activityEntityName = "Activity";
	/**
	 * Field lists are joined with "@@@", the separator that every queryListView request in this
	 * class uses between field names.
	 */
	private String relatedFieldNames = "content@@@createdOn@@@createdBy@@@systemTypeCode@@@relatedActivityId";
	/**
	 * Fields read back by loadLikeStatus; the returned likeId is the key that unlikeRequest later
	 * sends for deletion.
	 */
	private String likeFieldNames = "flag@@@likeId";
	/**
	 * The "eventMsgParam" intent extra. It chooses the first tab in readIntentExtras and gates
	 * inline comment sending and back handling in onClick, so the launching intent must supply it.
	 */
	private String msgParam;
	private String contactName;
	private String accountName;
	private String contactId;
	private String accountId;
	private String principalId;
	private String relatedActivityId;
	private String endTime;
	private String beginTime;
	/**
	 * Completion flag of the record as the string "1" or "0"; showTodoTime, toggleFinished and
	 * changeFinishedStatus all branch on it.
	 */
	private String finished;
	/**
	 * Id of the signed-in user's like row. loadLikeStatus or likeRequest sets it, and
	 * unlikeRequest deletes by it.
	 */
	private String likeId;
	/**
	 * Set from the share picker's result. When it is non-empty, sendComment posts to the share URL
	 * instead of the plain create URL.
	 */
	private String shareParam;
	private String shareAllUser;
	private String createdBy;
	private String modifiedOn;
	private String shareText = "";
	private String owningUser;
	private String commentCriteria;
	private String nowTime;
	private String relatedSystemTypeCode;

	/**
	 * Type code of the displayed record, parsed from the detail reply. Code 4 switches to the task
	 * privilege codes and task naming. Code 6 hides the time and status views and makes updates
	 * write both begin and end time.
	 */
	private int systemTypeCode;
	private int taskNum;
	private int likeNum;
	private int sharingNum;
	private int todoNum;
	/**
	 * Tab code saved by onPause and used by onActivityResult as the default tab to reselect. The
	 * initial 3 selects the comment tab.
	 */
	private int systemType = 3;
	private int goldRewardCount;
	/**
	 * Tab on screen: 0 remind, 3 comment, 4 task, 7 like. The share and gold-reward views leave it
	 * unchanged.
	 */
	private int currentTab;

	private boolean liked = false;
	private boolean menuInputShown = false;
	/**
	 * Set once this screen has opened a related record's detail or been switched to one. While it
	 * is set, the back key skips finishWithResult and the back image returns result 1106.
	 */
	private boolean fromRelatedNav = false;

	/**
	 * Permission flags filled by initPermissionLabels. They stay false until the privilege reply
	 * has arrived.
	 */
	private boolean canCreate;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private boolean canShare;
	private boolean canComment;
	/**
	 * Share selections returned by EventShareActivity. The share button passes them back in so the
	 * picker reopens with the current choice.
	 */
	private ArrayList<String> shareUserIds;
	private ArrayList<String> shareBizUnitIds;
	private ArrayList<String> shareDisplayNames;
	private ArrayList<String> shareBizUnitNames;
	/**
	 * Labels of the more popup. The click handler looks up the tapped label by position in this
	 * list and compares its text.
	 */
	private ArrayList<String> moreMenuItems;

	/**
	 * Reward data from showGoldRewards; the gold-reward button reads the pool and balance values
	 * from it.
	 */
	private GoldRewardEntity goldRewardEntity;
	/**
	 * Created on the first voice tap with that tap's icon and reused for later taps.
	 */
	private VoicePlayer voicePlayer;
	private ImageLoadTask voiceIconHandler;
	private FontIconDrawable iconDrawable;

	/**
	 * Create-menu entries from loadNavMenu; showNewMenu and its click handler read them.
	 */
	private List<CreateEventItemInfo> createMenuItems;

	/**
	 * Time of the last tap on the like area, in milliseconds, used to ignore repeated taps within
	 * 500 ms.
	 */
	private long lastClickTime = 0;

	/**
	 * Views must be bound first, because readIntentExtras may already switch tabs and touch them.
	 * The detail, privilege and menu requests are only sent here; their replies arrive later in
	 * any order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_viewgraph_activity);
		bindViews();

		// The tab chosen here starts its own list query right away. That query needs only
		// activityId, so it does not wait for the record detail.
		readIntentExtras();
		loadActivityDetail();
		bindClickListeners();

		// Privileges are requested for this record id; the reply feeds initPermissionLabels
		// independently of the detail reply.
		clearActivityRef();
		loadNavMenu();
	}

	/**
	 * Privilege code mapped to a granted flag. It stays empty until the checkPrivilegesOn reply
	 * replaces it.
	 */
	private Map<Integer, Boolean> privilegeMap = new HashMap<Integer, Boolean>();

	/**
	 * Asks the server which of eleven activity, task and comment privilege codes the user holds on
	 * this record. The answer is applied through initPermissionLabels as soon as it arrives.
	 */
	private void clearActivityRef() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.READ_ACTIVITY.getCode());
		pCodeList.add(Privileges.WRITE_ACTIVITY.getCode());
		pCodeList.add(Privileges.DELETE_ACTIVITY.getCode());
		pCodeList.add(Privileges.SHARE_ACTIVITY.getCode());
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());
		pCodeList.add(Privileges.CREATE_TASK.getCode());
		pCodeList.add(Privileges.READ_TASK.getCode());
		pCodeList.add(Privileges.WRITE_TASK.getCode());
		pCodeList.add(Privileges.DELETE_TASK.getCode());
		pCodeList.add(Privileges.SHARE_TASK.getCode());

		RequestParams params = new RequestParams();
		// The codes travel as one JSON array string, and the reply is a JSON object keyed by code.
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", activityId);

		HttpUtils.request("mobileApp/checkPrivilegesOn", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {
							// The whole map is replaced and the flags are recomputed at once, so
							// they are correct even when the detail reply came first.
							privilegeMap = JsonUtils
									.fromJson(statusCode,
											new TypeToken<Map<Integer, Boolean>>() {
											});

							initPermissionLabels();
						}
					}
				});
	}

	/**
	 * Maps privilege codes to the can* flags. It runs from both the privilege and the detail
	 * callbacks, because it needs the map from one and systemTypeCode from the other. If
	 * privileges arrive first, systemTypeCode is still 0 and the 20x codes apply until the detail
	 * callback recomputes them. If the detail arrives first, the map is empty and nothing changes
	 * until privileges arrive.
	 */
	private void initPermissionLabels() {
		if (privilegeMap != null && privilegeMap.size() > 0) {
			// Commenting uses code 307 for both record kinds, so it sits outside the type branch.
			canComment = (privilegeMap != null) ? privilegeMap.get(307) : false;

			// task records use the 30x privilege codes, other activities the 20x codes
			if (systemTypeCode == 4) {
				canCreate = (privilegeMap != null) ? privilegeMap.get(301) : false;
				canRead = (privilegeMap != null) ? privilegeMap.get(302) : false;
				canWrite = (privilegeMap != null) ? privilegeMap.get(303) : false;
				canDelete = (privilegeMap != null) ? privilegeMap.get(304) : false;
				canShare = (privilegeMap != null) ? privilegeMap.get(305) : false;
			} else {
				canCreate = (privilegeMap != null) ? privilegeMap.get(201) : false;
				canRead = (privilegeMap != null) ? privilegeMap.get(202) : false;
				canWrite = (privilegeMap != null) ? privilegeMap.get(203) : false;
				canDelete = (privilegeMap != null) ? privilegeMap.get(204) : false;
				canShare = (privilegeMap != null) ? privilegeMap.get(205) : false;
			}

		}
	}

	/**
	 * Finds out whether the signed-in user already likes this record by querying the like rows
	 * they created on it. The first row's likeId is kept so that a later unlike can delete it.
	 */
	private void loadLikeStatus() {

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", likeEntityName);
		params.put("fieldNames", likeFieldNames);
		// The criteria string embeds activityId and the user id directly, filtering on both object
		// and creator.
		params.put(
				"criteria",
				String.format(" (objectId='%s') and (createdBy='%s')"
						+ " order by createdOn asc ", activityId, WiseApplication.getUserId()));
		HttpUtils.request("mobileApp/queryListView", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String statusCode) {
				if (JsonUtils.isError(statusCode)) {
					ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorMessage(
							statusCode, ""));
				} else {
					LogUtils.d("response", statusCode);
					listEntity = JsonUtils.toListViewEntity(statusCode);
					// An empty result leaves liked and the like views untouched, so this call can
					// switch the screen into the liked state but never out of it.
					if (listEntity.getData().size() > 0) {
						likeId = listEntity.getData().get(0).get("likeId");
						assembleBtn.setBackgroundResource(R.drawable.iconfont_like_blue);
						likeTv.setText(LocaleStrings.get("hadLiked"));
						liked = true;

						assembleImg.setImageResource(R.drawable.iconfont_like_blue);
					}
				}
			}
		});
	}

	private void loadCounts() {

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", activityEntityName);
		params.put(
				"fieldNames",
				"commentCount@@@todoCount@@@taskCount@@@attachmentCount@@@likeCount@@@sharingCount@@@goldRewardCount");
		params.put("entityId", activityId);
		params.put("criteria",
				String.format(" (activityId='%s') order by createdOn desc ", activityId));

		HttpUtils.request("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String statusCode) {
				if (JsonUtils.isError(statusCode)) {
					Toast.makeText(EventViewGraphActivity.this,
							JsonUtils.getErrorMessage(statusCode, ""), Toast.LENGTH_SHORT).show();
				} else {
					LogUtils.d("response", statusCode);
					listEntity = JsonUtils.toListViewEntity(statusCode);

					if (listEntity != null && listEntity.getData() != null
							&& listEntity.getData().size() > 0) {
						// Each count is parsed with Integer.parseInt, so the server must return
						// every counter as a decimal string.
						int commentCount = Integer.parseInt(listEntity.getData()
								.get(0).get("commentCount"));
						todoNum = Integer.parseInt(listEntity.getData().get(0)
								.get("todoCount"));

						taskNum = Integer.parseInt(listEntity.getData().get(0)
								.get("taskCount"));
						sharingNum = Integer.parseInt(listEntity.getData().get(0)
								.get("sharingCount"));
						int moreCount = todoNum + taskNum + sharingNum;
						likeNum = Integer.parseInt(listEntity.getData().get(0)
								.get("likeCount"));
						goldRewardCount = Integer.parseInt(listEntity.getData().get(0)
								.get("goldRewardCount"));

						showCount(likeNum, likeCountTv);
						showCount(todoNum, moreCountTv);
						showCount(commentCount, commentCountTv);
						showRewardCount(goldRewardCount, rewardCountTv);
					}

				}
			}

		});

	}

	/**
	 * Writes the number as decimal text; for example, 12 becomes "12".
	 */
	private void showCount(int count, TextView textView) {

		textView.setText(count + "");
	}

	private void showRewardCount(int count, TextView textView) {

		textView.setText(count + "");
	}

	/**
	 * Picks the opening view from the message parameter. "eventMsgParam" and "eventCheckParam"
	 * open the comment list, "commentMsgParam" opens the inline comment bar with the keyboard, and
	 * any other value goes to showPanelByParam.
	 */
	private void readIntentExtras() {
		activityId = getIntent().getStringExtra("activityId");
		msgParam = getIntent().getStringExtra("eventMsgParam");

		// equals is called on msgParam directly, so a missing extra cannot reach this comparison
		// safely.
		if (msgParam.equals("eventMsgParam")
				|| msgParam.equals("eventCheckParam")) {
			showCommentTab();
		} else if (msgParam.equals("commentMsgParam")) {
			showCommentInput();
		} else {
			showPanelByParam(msgParam);
		}
	}

	private void showPanelByParam(String param) {
		hideAllIcons();
		moreTabImg.setVisibility(ImageView.VISIBLE);
		if (param.equals("todoMsgParam")) {
			showRemindTab();
		} else if (param.equals("taskMsgParam")) {
			showTaskTab();
		} else if (param.equals("shareMsgParam")) {
			showShareTab();
		} else {
			// showGoldRewards hides all tab icons again, so the more-tab icon set above does not
			// stay for this case.
			showGoldRewards();
		}
	}

	/**
	 * Looks up every view used by the screen. It must run before any other method here, since they
	 * all use these fields without checks.
	 */
	private void bindViews() {
		scrollView = (ScrollView) findViewById(R.id.event_viewgraph_scrollview);
		voiceGrid = (LinearLayout) findViewById(R.id.event_viewgraph_voice_gridview);
		attachGrid = (LinearLayout) findViewById(R.id.event_viewgraph_attach_gridview);
		// photoGrid is declared further down the class but is assigned here with the other views.
		photoGrid = (GridView) findViewById(R.id.event_viewgraph_photo_gridview);

		owningUserTv = (TextView) findViewById(R.id.event_phone_tvOwningUser);
		contactTv = (TextView) findViewById(R.id.event_phone_tvContactId);
		accountTv = (TextView) findViewById(R.id.event_phone_tvAccountId);
		visitLay = (LinearLayout) findViewById(R.id.event_viewgraph_visit_lay);

		relateRecordLay = (RelativeLayout) findViewById(R.id.event_view_relative_record_lay);
		contentTv = (AtAndFaceTextView) findViewById(R.id.event_phone_tvContent);
		relateRecordCreatedOnTv = (TextView) findViewById(R.id.event_view_relative_record_createdOn);
		relateRecordContentTv = (TextView) findViewById(R.id.event_view_relative_record_content);
		relateRecordCreatedByTv = (TextView) findViewById(R.id.event_view_relative_record_createdBy);

		informSignInImg = (GoogleIconTextView) findViewById(R.id.event_list_inform_sign_in_img);
		informCustomImg = (GoogleIconTextView) findViewById(R.id.event_list_infrom_custom_img);
		principalIdTv = (TextView) findViewById(R.id.event_phone_tvPrincipalId);
		locationTv = (TextView) findViewById(R.id.event_phone_tvLocation);
		tagsTv = (TextView) findViewById(R.id.event_phone_tvTags);
		tagsLay = (LinearLayout) findViewById(R.id.event_view_graph_tags_lay);
		trackProgressTv = (TextView) findViewById(R.id.event_phone_tvTrackProgress);
		trackProgressLay = (LinearLayout) findViewById(R.id.event_view_graph_track_progress_lay);
		relateRecordTv = (TextView) findViewById(R.id.event_view_graph_tvRelateRecord);
		relateRecordContainerLay = (LinearLayout) findViewById(R.id.event_view_graph_relate_record_lay);
		eventTimeContentTv = (TextView) findViewById(R.id.event_view_graph_eventTime_content_tv);
		warnTv = (TextView) findViewById(R.id.event_view_graph_warn_tv);
		informSplitTv = (TextView) findViewById(R.id.event_list_inform_split);

		commentSendBtn = (Button) findViewById(R.id.event_comment_send);
		commentEdit = (EditText) findViewById(R.id.event_comment_content_et);
		commentInputLay = (RelativeLayout) findViewById(R.id.event_viewgraph_comment_lay);

		commentCountTv = (TextView) findViewById(R.id.event_phone_tvCommentCount);
		likeTv = (TextView) findViewById(R.id.event_viewgraph_like_tv);

		commentBgLay = (LinearLayout) findViewById(R.id.event_viewgraph_comment_bg_lay);
		likeBgLay = (LinearLayout) findViewById(R.id.event_viewgraph_like_bg_lay);
		commentLay = (LinearLayout) findViewById(R.id.event_phone_comment_lay);
		moreLay = (LinearLayout) findViewById(R.id.event_phone_more_lay);
		likeLay = (LinearLayout) findViewById(R.id.event_phone_like_lay);
		assembleImg = (ImageView) findViewById(R.id.event_viewgraph_assemble);
		shareImg = (ImageView) findViewById(R.id.event_comment_share_img);
		warnImg = (GoogleIconTextView) findViewById(R.id.event_view_graph_warn_img);
		headImg = (ImageView) findViewById(R.id.event_phone_head);
		relateRecordImg = (ImageView) findViewById(R.id.event_view_relative_record_img);
		likeImg = (ImageView) findViewById(R.id.event_view_graph_like_img);
		moreTabImg = (ImageView) findViewById(R.id.event_view_graph_more_img);
		commentTabImg = (ImageView) findViewById(R.id.event_view_graph_com_img);
		systemCodeBtn = (TextView) findViewById(R.id.event_viewgraph_systemCode_btn);

		likeCountTv = (TextView) findViewById(R.id.event_phone_likeCount);
		rewardCountTv = (TextView) findViewById(R.id.event_phone_rewardCount);
		assembleBtn = (Button) findViewById(R.id.event_phone_assemble_btn);
		editImg = (ImageView) findViewById(R.id.event_viewgraph_edit_img);
		moreCountTv = (TextView) findViewById(R.id.event_phone_moreCount);
		moreImg = (ImageView) findViewById(R.id.event_phone_more);
		comContactLay = (LinearLayout) findViewById(R.id.event_viewgraph_com_contact_lay);

		statusImg = (ImageView) findViewById(R.id.event_phone_status);
		finishedTv = (TextView) findViewById(R.id.event_phone_tvFinished);
		principalLay = (RelativeLayout) findViewById(R.id.event_list_infrom_principalId_lay);
		principalIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_principalId_icon);
		backImg = (ImageView) findViewById(R.id.event_viewgraph_back_img);
		fileInformLay = (RelativeLayout) findViewById(R.id.event_viewgraph_file_inform_lay);
		titleTv = (TextView) findViewById(R.id.event_viewgraph_title_tv);

		commentImg = (ImageView) findViewById(R.id.event_phone_comment);
		informLay = (RelativeLayout) findViewById(R.id.event_phone_inform_lay);
		listView = (ListView) findViewById(R.id.event_phone_lv);
		emptyTv = (TextView) findViewById(R.id.event_emptyText);
        createdOnTv = (TextView) findViewById(R.id.event_phone_tvCreatedOn);
		nowTime = DateUtils.getCurrentTime();

		// Starts the scroll view at the top before content is bound.
		scrollView.smoothScrollTo(0, 0);
		newBgLay = (LinearLayout) findViewById(R.id.event_viewgraph_new_bg_lay);
		moreBgLay = (LinearLayout) findViewById(R.id.event_viewgraph_more_bg_lay);

		rewardLay = (LinearLayout) findViewById(R.id.event_phone_reward_lay);
		goldRewardBtn = (RelativeLayout) findViewById(R.id.event_viewgraph_gold_reward);
		goldRewardLay = (RelativeLayout) findViewById(R.id.event_viewgraph_gold_reward_layout);
		goldRewardImg = (ImageView) findViewById(R.id.event_view_graph_gold_reward_img);
	}

	private GridView photoGrid;

	/**
	 * Builds a font-icon drawable with the given colour, size and alpha and sets it on the image
	 * view. Callers pass alpha 122 on the 0–255 scale, which draws the icon at about half opacity.
	 */
	private void setIconDrawable(ImageView iconImg, FontIcons.Icon iconText, int iconColor, int iconSize, int iconAlpha) {
		iconDrawable = new FontIconDrawable(this, iconText);
		iconDrawable.color(iconColor).size(iconSize).setAlpha(iconAlpha);
		iconImg.setImageDrawable(iconDrawable);
	}

	/**
	 * Registers the activity as listener for the views handled in onClick's switch. The visit,
	 * account, contact and relate-record views get their own listeners in setupClickHandlers once
	 * the detail is known.
	 */
	private void bindClickListeners() {
		commentImg.setOnClickListener(this);
		moreImg.setOnClickListener(this);
		backImg.setOnClickListener(this);
		editImg.setOnClickListener(this);
		assembleImg.setOnClickListener(this);
		commentSendBtn.setOnClickListener(this);
		statusImg.setOnClickListener(this);
		warnImg.setOnClickListener(this);
		moreCountTv.setOnClickListener(this);
		warnTv.setOnClickListener(this);
		finishedTv.setOnClickListener(this);
		likeBgLay.setOnClickListener(this);
		commentBgLay.setOnClickListener(this);
		newBgLay.setOnClickListener(this);
		moreBgLay.setOnClickListener(this);
		owningUserTv.setOnClickListener(this);
		headImg.setOnClickListener(this);
		principalIcon.setOnClickListener(this);
		principalIdTv.setOnClickListener(this);
		moreLay.setOnClickListener(this);
		commentLay.setOnClickListener(this);
		likeCountTv.setOnClickListener(this);
		likeLay.setOnClickListener(this);
		eventTimeContentTv.setOnClickListener(this);
		shareImg.setOnClickListener(this);

		// These three reach the related-activity, reward-list and gold-reward cases in onClick.
		relateRecordLay.setOnClickListener(this);
		rewardLay.setOnClickListener(this);
		goldRewardBtn.setOnClickListener(this);
	}

	/**
	 * Loads the full record and binds it to the header, media grids and info rows. An empty reply
	 * means the record is gone or unreadable, so the screen shows a toast and closes. On success
	 * it chains setupClickHandlers, loadCounts, loadLikeStatus and the avatar load.
	 */
	private void loadActivityDetail() {
		// The loading dialog is closed through DialogUtils2.dismissLoading in both the error and
		// the success branch.
		DialogUtils2.loadingDialog(this).show();

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", activityEntityName);
		// Dotted names pull fields of the linked related activity. In the reply, a name ending in
		// -value carries the id and the plain name carries display text, as the reads below show
		// for accountId and contactId.
		params.put(
				"fieldNames",
				"contactId@@@accountId@@@content@@@createdOn@@@createdBy@@@principalId@@@reminderMinutes@@@finished@@@location"
						+ "@@@voiceFileUrl@@@trackProgress@@@tags@@@locationData@@@photoFileUrl@@@attachmentFileUrl@@@endTime@@@modifiedOn@@@commentCount"
						+ "@@@beginTime@@@todoCount@@@taskCount@@@attachmentCount@@@likeCount@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId"
						+ "@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode@@@relatedActivityId.owningUser"
						+ "@@@systemTypeCode@@@owningUser");
		params.put("entityId", activityId);
		params.put("criteria",
				String.format(" (activityId='%s') order by createdOn desc ", activityId));

		HttpUtils.request("mobileApp/queryListView", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String statusCode) {
				if (JsonUtils.isError(statusCode)) {
					DialogUtils2.dismissLoading();
					Toast.makeText(EventViewGraphActivity.this,
							JsonUtils.getErrorMessage(statusCode, ""), Toast.LENGTH_SHORT).show();
				} else {
					DialogUtils2.dismissLoading();
					LogUtils.d("response", statusCode);
				    listEntity = JsonUtils.toListViewEntity(statusCode);

					// Only row 0 is read below, so this check must pass before any get(0).
					if(listEntity.getData().size() < 1){
						ToastUtils.show(EventViewGraphActivity.this,
								LocaleStrings.get("recordHadBeenDeletedOrNopermission"));
						finish();
					} else{
						// Fills the views under informLay from the row, matched by the
						// "event_phone_" prefix.
						DynamicViewBinder.bind(listEntity, "event_phone_",
								informLay);
						// modifiedOn is kept because the created-on view below displays it.
						modifiedOn = listEntity.getData().get(0).get("modifiedOn");

						// Multi-value fields are normalised with convertSeparator and then split
						// on FileDownloader.separator. URL lists and their size or duration lists
						// must line up index by index.
						String voiceFileUrl = StringUtils.convertSeparator(listEntity.getData()
								.get(0).get("voiceFileUrl"), "|||");
						String photoFileUrl = StringUtils.convertSeparator(listEntity.getData()
								.get(0).get("photoFileUrl"), "|||");
						String attachmentFileUrl = StringUtils.convertSeparator(listEntity.getData()
								.get(0).get("attachmentFileUrl"), "|||");

						// trim requires the field to be present, and showReminder parses the
						// trimmed text as a number.
						String reminderMinutes = listEntity.getData().get(0)
								.get("reminderMinutes").trim();
						String tags = listEntity.getData().get(0).get("tags");
						String trackProgress = listEntity.getData().get(0)
								.get("trackProgress");
						String relateId = listEntity.getData().get(0)
								.get("relateId-value");
						String relateRecordContent = listEntity.getData().get(0)
								.get("relateRecordContent");
						String sharingAt = listEntity.getData().get(0)
								.get("sharingAt");
						String content = listEntity.getData().get(0).get("content");
						String avatarPath = listEntity.getData().get(0)
								.get("myAvatar");

						String relatedActivityContent = listEntity.getData().get(0)
								.get("relatedActivityId.content");
						String relatedActivityCreatedBy = listEntity.getData()
								.get(0).get("relatedActivityId.createdBy");
						String relatedActivityCreatedOn = listEntity.getData()
								.get(0).get("relatedActivityId.createdOn");
						String relatedActivityAvatar = listEntity.getData().get(0)
								.get("relatedActivityId.myAvatar");
						String locationData = listEntity.getData().get(0)
								.get("locationData");
						String location = listEntity.getData().get(0)
								.get("location");
						principalId = listEntity.getData().get(0)
								.get("principalId-value");
						relatedActivityId = listEntity.getData().get(0)
								.get("relatedActivityId-value");
						endTime = listEntity.getData().get(0).get("endTime");
						beginTime = listEntity.getData().get(0).get("beginTime");
						finished = listEntity.getData().get(0).get("finished");
						accountId = listEntity.getData().get(0).get("accountId-value");
						contactId = listEntity.getData().get(0).get("contactId-value");
						accountName = listEntity.getData().get(0).get("accountId");
						contactName = listEntity.getData().get(0).get("contactId");
						createdBy = listEntity.getData().get(0).get("createdBy-value");

						owningUser = listEntity.getData().get(0).get("owningUser-value");

						String attachmentFileSizes = StringUtils.convertSeparator(listEntity
								.getData().get(0).get("attachmentFileSizes"), "|||");

						String voiceDurations = StringUtils.convertSeparator(listEntity.getData()
								.get(0).get("voiceDurations"), "|||");
						relatedSystemTypeCode = listEntity.getData().get(0).get("relatedActivityId.systemTypeCode");
						// systemTypeCode must be set before initPermissionLabels and
						// setupClickHandlers run, since both branch on it.
						systemTypeCode = Integer.parseInt(listEntity.getData().get(0).get("systemTypeCode"));

						String systemTypeLabel = listEntity.getData().get(0).get("systemTypeCode-label");
						titleTv.setText(systemTypeLabel);
						systemCodeBtn.setText(systemTypeLabel);

						// Recomputes the flags now that the type is known; this does nothing if
						// the privilege reply has not arrived yet.
						initPermissionLabels();

						// The related-activity panel appears only when its id, creator and
						// creation time are all non-empty; empty content still shows an empty
						// panel.
						if (relatedActivityId != null
								&& !relatedActivityId.equals("")
								&& relatedActivityCreatedBy != null
								&& !relatedActivityCreatedBy.equals("")
								&& relatedActivityCreatedOn != null
								&& !relatedActivityCreatedOn.equals("")) {
							relateRecordLay.setVisibility(View.VISIBLE);
							relateRecordContentTv
									.setText(relatedActivityContent);
							relateRecordCreatedByTv
									.setText(relatedActivityCreatedBy);
							setTimeText(relateRecordCreatedOnTv,
									relatedActivityCreatedOn);
							loadAvatar(relatedActivityAvatar, relateRecordImg);
						}

						// The photo grid is filled only for a non-empty URL list; otherwise it
						// keeps its layout visibility.
						if (photoFileUrl != null && !"".equals(photoFileUrl)) {
							photoGrid.setVisibility(View.VISIBLE);
							String[] photo = photoFileUrl.split(FileDownloader.separator);
							showPhotoGrid(photo, photoGrid);
						}

						// Attachments need sizes as well, because addAttachViews reads a size for
						// each URL by index.
						if (attachmentFileUrl != null
								&& !"".equals(attachmentFileUrl)
								&& attachmentFileSizes != null
								&& !"".equals(attachmentFileSizes)) {
							attachGrid.setVisibility(View.VISIBLE);
							String[] attFiles = attachmentFileUrl.split(FileDownloader.separator);
							String[] attFileSizes = attachmentFileSizes
									.split(FileDownloader.separator);

							addAttachViews(attFiles, attFileSizes, attachGrid);
						}

						// Voice clips likewise need durations, matched by index to the voice URLs.
						if (voiceFileUrl != null && !"".equals(voiceFileUrl)
								&& voiceDurations != null
								&& !"".equals(voiceDurations)) {
							voiceGrid.setVisibility(View.VISIBLE);
							String[] voiceFiles = voiceFileUrl.split(FileDownloader.separator);
							String[] durations = voiceDurations.split(FileDownloader.separator);

							addVoiceViews(voiceFiles, durations, voiceGrid);
						}
						// The created-on view shows modifiedOn, so any edit moves the displayed
						// time.
						if(createdOnTv!=null && !createdOnTv.equals("")){
							setTimeText(createdOnTv, modifiedOn);
						}

						// sharingAt is passed together with the text, so the content view receives
						// both.
						contentTv.setContent(content, sharingAt);
						if (!"".equals(tags) && tags != null) {
							tagsLay.setVisibility(View.VISIBLE);
						} else {
							tagsLay.setVisibility(View.GONE);
						}
						if (!"".equals(trackProgress) && trackProgress != null) {
							trackProgressLay.setVisibility(View.VISIBLE);
							trackProgressTv.setText(trackProgress);
						} else {
							trackProgressLay.setVisibility(View.GONE);
						}

						// The related-record label swaps ":::" for " - "; for example, "X:::Y" is
						// shown as "X - Y".
						if (!"".equals(relateId) && relateId != null) {
							relateRecordTv.setText(relateRecordContent.replace(
									":::", " - "));
							relateRecordContainerLay.setVisibility(View.VISIBLE);

						} else {
							relateRecordContainerLay.setVisibility(View.GONE);
						}
						// The reminder text is derived from minutes; see showReminder for the
						// ranges.
						showReminder(reminderMinutes);

						// With both names non-empty, the account name and the splitter are shown.
						// With only an account, the splitter stays hidden. With only a contact,
						// the row shows without setting the account text. !"".equals(null) is
						// true, so null names take the first branch.
						if (!"".equals(accountName) && !"".equals(contactName)) {
							accountTv.setText(accountName);
							comContactLay.setVisibility(View.VISIBLE);
							informSplitTv.setVisibility(View.VISIBLE);
						} else if (!"".equals(accountName) && accountName != null) {
							accountTv.setText(accountName);
							comContactLay.setVisibility(View.VISIBLE);
						} else if (contactName != null
								&& !"".equals(contactName)) {
							comContactLay.setVisibility(View.VISIBLE);
						} 

						// The location icon, visit row and text follow the location field of row
						// 0. Likewise, the principal and tag rows below follow their own fields.
						setVisibleIfNotEmpty(informSignInImg, "location",
								listEntity);
						setVisibleIfNotEmpty(visitLay, "location", listEntity);
						setVisibleIfNotEmpty(locationTv, "location", listEntity);

						setVisibleIfNotEmpty(principalLay, "principalId",
								listEntity);
						setVisibleIfNotEmpty(principalIcon, "principalId",
								listEntity);
						setVisibleIfNotEmpty(principalIdTv, "principalId",
								listEntity);

						setVisibleIfNotEmpty(tagsTv, "tags", listEntity);

						setVisibleIfNotEmpty(trackProgressTv, "trackProgress",
								listEntity);

						// The relate label follows relateId-value, the same id that
						// setupClickHandlers needs to attach its click handlers.
						setVisibleIfNotEmpty(relateRecordTv, "relateId-value",
								listEntity);

						// Wires the click targets that depend on loaded ids and draws the time
						// line, so it must run after the fields above are set.
						setupClickHandlers(relateId, voiceFileUrl,
								photoFileUrl, attachmentFileUrl, locationData,
								location, principalId);
						// Counts and like state are requested only after the detail succeeds, and
						// each updates its own views when it returns.
						loadCounts();
						loadLikeStatus();
						loadAvatar(avatarPath, headImg);
					}
				}
			}

		});

	}

	/**
	 * Hides the four tab indicator icons; each tab method calls this and then shows its own icon.
	 */
	private void hideAllIcons() {
		likeImg.setVisibility(ImageView.GONE);
		commentTabImg.setVisibility(ImageView.GONE);
		moreTabImg.setVisibility(ImageView.GONE);
		goldRewardImg.setVisibility(ImageView.GONE);
	}

	/**
	 * Adds one AttachView per URL, and a tap on it downloads and opens that file. The container is
	 * cleared first, so rebinding the header or a recycled comment row does not duplicate views.
	 */
	private void addAttachViews(String[] filePaths, String[] fileSizes,
			LinearLayout attachContainer) {

		if (attachContainer != null) {
			attachContainer.removeAllViews();
		}

		// fileSizes[i] is read for each URL and parsed with Long.parseLong, so it needs at least
		// as many numeric entries as filePaths.
		for (int i = 0; i < filePaths.length; i++) {
			AttachView attachView = new AttachView(this);
			attachView.setAttachUrl(filePaths[i]);
			attachView.setFileSize(Long.parseLong(fileSizes[i]));
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The URL is taken from the tapped view, so each row downloads its own file.
					downloadAttachment(((AttachView) view).getAttachUrl());
				}
			});
			attachContainer.addView(attachView);

		}
	}

	/**
	 * Adds one VoiceView per clip with its duration, and a tap on it plays the clip. Durations are
	 * read by the same index as the URLs.
	 */
	private void addVoiceViews(String[] voiceUrls, String[] voiceDurations,
			LinearLayout voiceContainer) {

		if (voiceContainer != null) {
			voiceContainer.removeAllViews();
		}

		for (int i = 0; i < voiceUrls.length; i++) {
			// final so the click listener can read this view's URL and icon.
			final VoiceView voiceView = new VoiceView(this);
			voiceView.setVoiceDuration(voiceDurations[i]);
			voiceView.setVoiceUrl(voiceUrls[i]);
			voiceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					playVoice(voiceView.getVoiceUrl(),
							voiceView.getIconImg());

				}
			});
			voiceContainer.addView(voiceView);

		}
	}

	/**
	 * Plays a clip from the "tempVoice" cache when it is already there, or downloads it into that
	 * cache and plays the saved path. The icon is driven through a fresh ImageLoadTask for each
	 * tap.
	 */
	private void playVoice(String voiceUrl, ImageView iconImg) {

		String filePath = FileCache.getCachedFilePath("tempVoice", voiceUrl);

		// The player keeps the icon from its first creation; later taps pass their own icon
		// through voiceIconHandler.
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(iconImg);
		}
		// The field is replaced on every tap, so a download that finishes late uses the most
		// recent tap's handler.
		voiceIconHandler = new ImageLoadTask(iconImg);
		if (filePath != null) {
			voicePlayer.play(filePath, voiceIconHandler);
		} else {
			// Only a success callback is given; the content string passed to it is used as the
			// local file path to play.
			FileDownloader.download(EventViewGraphActivity.this, voiceUrl,
					"tempVoice", null, new DownloadSuccessCallback() {

						@Override
						public void onSuccess(byte[] response, String content) {
							voicePlayer.play(content, voiceIconHandler);
						}
					}, null, null, false, null);

		}
	}

	/**
	 * Fills the grid with photo thumbnails. Tapping one opens EventBigImgsActivity with the whole
	 * URL array and the tapped position, so the viewer can page through all of them.
	 */
	private void showPhotoGrid(final String[] photoUrls, GridView photoGridView) {

		EventListPhotoGridViewAdapter photoGridViewAdapter = new EventListPhotoGridViewAdapter(
				this, photoUrls);
		photoGridView.setAdapter(photoGridViewAdapter);
		photoGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int pos, long id) {
						Intent intent = new Intent(EventViewGraphActivity.this,
								EventBigImgsActivity.class);
						intent.putExtra("position", pos);
						intent.putExtra("photoUrls", photoUrls);
						startActivity(intent);
					}
				});

	}

	/**
	 * Shows a formatted timestamp or hides the view when the text is empty. The character at index
	 * 10 is passed to the formatter as a separate argument, so the text needs at least 11
	 * characters.
	 */
	private void setTimeText(TextView timeTextView, String timeText) {
		if (timeText != null && !"".equals(timeText)) {
			timeTextView.setVisibility(View.VISIBLE);
			DateUtils.formatFullTime(timeTextView, timeText,
					timeText.substring(10, 11));
		} else {
			timeTextView.setText("");
			timeTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the reminder offset in minutes into a label. Values from 1 to 59 show minutes, 60 to
	 * 360 whole hours, and above 360 whole days. 0 shows the generic reminder text, and -1 hides
	 * only the icon. An empty value hides both views.
	 */
	private void showReminder(String reminderMinutes) {
		if (!"".equals(reminderMinutes) && reminderMinutes != null) {
			warnImg.setVisibility(View.VISIBLE);
			warnTv.setVisibility(View.VISIBLE);
			int reminderMinutesNum = Integer.parseInt(reminderMinutes);
			// Worked values: 45 gives "45" plus the minutes label, 120 gives 120/60 = 2 hours,
			// 2880 gives (2880/24)/60 = 2 days. Integer division drops remainders, so 150 shows 2
			// hours.
			if (reminderMinutesNum < 60 && reminderMinutesNum > 0) {
				warnTv.setText(reminderMinutesNum
						+ LocaleStrings.getFromSection("minutesAgo", "reminder"));
			} else if (reminderMinutesNum >= 60 && reminderMinutesNum <= 360) {
				warnTv.setText(reminderMinutesNum / 60
						+ LocaleStrings.getFromSection("hoursAgo", "reminder"));
			} else if (reminderMinutesNum > 360) {
				warnTv.setText((reminderMinutesNum / 24) / 60
						+ LocaleStrings.getFromSection("daysAgo", "reminder"));
			} else if (reminderMinutesNum == 0) {
				warnTv.setText(LocaleStrings.get("timeReminder"));
			} else if (reminderMinutesNum == -1) {
				warnImg.setVisibility(ImageView.GONE);
			}
		} else {
			warnTv.setText("");
			warnImg.setVisibility(View.GONE);
			warnTv.setVisibility(View.GONE);
		}

	}

	/**
	 * Loads an avatar into the view, falling back to the default image when the path is empty. The
	 * view is tagged with the path's cache key before the load starts, and the default image
	 * doubles as the load and error image.
	 */
	private void loadAvatar(String avatarPath, ImageView headImg) {
		if (avatarPath != null && !"".equals(avatarPath)) {
			headImg.setTag(FileDownloader.getCacheKey(avatarPath));
			ImageLoader.load(this, headImg, avatarPath,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			headImg.setImageResource(R.drawable.default_avatar);
		}
	}

	private void showTodoTime(final String timeString) {
		if (finished.equals("1")) {
			warnImg.setVisibility(ImageView.GONE);
			warnTv.setVisibility(ImageView.GONE);
			setTimeText(eventTimeContentTv, timeString);
			setIconDrawable(statusImg, FontIcons.Icon.fa_check_square_o,
					R.color.third_dark_gray, 24, 122);
			finishedTv.setText(LocaleStrings.get("completeAt"));
		} else if (finished.equals("0")) {
			setTimeText(eventTimeContentTv, timeString);
			setIconDrawable(statusImg, FontIcons.Icon.fa_square_o,
					R.color.third_dark_gray, 24, 122);
			finishedTv.setText(LocaleStrings.get("todoAt"));
		}
	}

	/**
	 * A finished record shows its end time, an open one its begin time.
	 */
	private void showTimeLine() {
		if (finished.equals("1")) {
			showTodoTime(endTime);
		} else {
			showTodoTime(beginTime);
		}
		
		// For type 6 both calls run in turn and the second wins, so endTime is what remains
		// displayed.
		if(systemTypeCode==6){
			showTodoTime(beginTime);
			showTodoTime(endTime);
		}
	}

	/**
	 * Wires the handlers that need loaded data and shows or hides the time line by type. The
	 * location, account, contact and relate-record listeners capture their values from this load.
	 */
	private void setupClickHandlers(final String relateId,
			String voiceFileUrl, String photoFileUrl,
			String attachmentFileUrl, final String locationData, final String location,
			String principalId) {
		// Type 6 shows no status box, time or reminder.
		if(systemTypeCode==6){
			finishedTv.setVisibility(View.GONE);
			statusImg.setVisibility(View.GONE);
			eventTimeContentTv.setVisibility(View.GONE);
			warnImg.setVisibility(View.GONE);
			warnTv.setVisibility(View.GONE);
		}else{
			showTimeLine();
		}
		visitLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String longitude = null;
				String latitude = null;
				String address = null;
				String searchType = "CoordinateSearch";
				// locationData is read as "longitude,latitude"; for example, "116.3,39.9" becomes
				// longitude 116.3f and latitude 39.9f. Without it, the map searches by the
				// location text instead.
				if (locationData != null && !"".equals(locationData)) {
					longitude = locationData.split(",")[0];
					latitude = locationData.split(",")[1];
					searchType = "CoordinateSearch";
				} else {
					address = location;
					searchType = "AddressSearch";
				}
				Intent intent = new Intent(EventViewGraphActivity.this,
						ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
				} else {
					intent.putExtra("address", address);
				}
				intent.putExtra("accountName", accountName);
				intent.putExtra("searchType", searchType);
				startActivity(intent);
				ActivityTransition.enter(EventViewGraphActivity.this);
			}
		});

		// The account and contact rows become clickable only when their ids are present.
		if (accountId != null && !"".equals(accountId)) {
			accountTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(EventViewGraphActivity.this,
							AccountHomePageActivity.class);
					intent.putExtra("accountId", accountId);
					intent.putExtra("accountName", accountName);
					startActivity(intent);
					ActivityTransition.enter(EventViewGraphActivity.this);
				}
			});
		}

		if (contactId != null && !"".equals(contactId)) {
			contactTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(EventViewGraphActivity.this,
							ContactHomePageActivity.class);
					intent.putExtra("accountId", accountId);
					intent.putExtra("accountName", accountName);
					intent.putExtra("contactId", contactId);
					intent.putExtra("contactName", contactName);
					startActivity(intent);
					ActivityTransition.enter(EventViewGraphActivity.this);
				}
			});
		}

		// Both the container and the label open the same related record.
		if (relateId != null && !"".equals(relateId)) {

			relateRecordContainerLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openRelateRecord(relateId);
				}

			});

			relateRecordTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openRelateRecord(relateId);
				}

			});

		}

		// The file section opens when any kind of media exists, and each grid follows its own URL
		// list.
		if (voiceFileUrl != null && !"".equals(voiceFileUrl)) {
			fileInformLay.setVisibility(View.VISIBLE);
			voiceGrid.setVisibility(View.VISIBLE);
		}
		if (photoFileUrl != null && !"".equals(photoFileUrl)) {
			fileInformLay.setVisibility(View.VISIBLE);
			photoGrid.setVisibility(View.VISIBLE);
		}
		if (attachmentFileUrl != null && !"".equals(attachmentFileUrl)) {
			FileDownloader.parseUrls(attachmentFileUrl);
			fileInformLay.setVisibility(View.VISIBLE);
			attachGrid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the server what the related record is and opens the matching screen, chosen by the
	 * prefix of its entity id. A record flagged as missing only shows a toast.
	 */
	protected void openRelateRecord(final String relateRecordId) {
		RequestParams params = new RequestParams();
		params.put("relateId", relateRecordId);

		HttpUtils.request("mobileApp/getRelateRecordInfo",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {
							RelateRecordInfo relateRecordInfo = JsonUtils
									.fromJson(statusCode,
											new TypeToken<RelateRecordInfo>() {
											});

							if (!relateRecordInfo.getHasRecord()) {
								ToastUtils.show(EventViewGraphActivity.this,
										LocaleStrings.get("recordNotExistOrDelete"));
							} else {
								// Prefixes route as follows: "002-" opens the account page, "003-"
								// the contact page, "004-" another detail screen, "011-" approval
								// detail and "027-" a user home page. Anything else opens the
								// generic page with the returned entity name.
								if (relateRecordInfo.getEntityId().startsWith(
										"002-")) {
									Intent intent = new Intent(
											EventViewGraphActivity.this,
											AccountHomePageActivity.class);
									intent.putExtra("accountId",
											relateRecordId);
									intent.putExtra("accountName",
											relateRecordInfo.getAccountName());
									startActivity(intent);
									ActivityTransition
											.enter(EventViewGraphActivity.this);
								} else if (relateRecordInfo.getEntityId()
										.startsWith("003-")) {
									Intent intent = new Intent(
											EventViewGraphActivity.this,
											ContactHomePageActivity.class);
									intent.putExtra("accountId",
											relateRecordInfo.getAccountId());
									intent.putExtra("accountName",
											relateRecordInfo.getAccountName());
									intent.putExtra("contactId",
											relateRecordId);
									intent.putExtra("contactName",
											relateRecordInfo.getContactName());
									startActivity(intent);
									ActivityTransition
											.enter(EventViewGraphActivity.this);
								}

								else if (relateRecordInfo.getEntityId()
										.startsWith("004-")) {
									// Same extras as openActivityDetail, but launched with plain
									// startActivity, so no result comes back here and
									// fromRelatedNav is unchanged.
									Intent intent = new Intent();
									intent.setClass(
											EventViewGraphActivity.this,
											EventViewGraphActivity.class);
									intent.putExtra("activityId",
											relateRecordId);
									intent.putExtra("systemType", relateRecordInfo.getSystemType());
									intent.putExtra("eventMsgParam",
											"eventMsgParam");
									startActivity(intent);
								} else if (relateRecordInfo.getEntityId()
										.startsWith("011-")) {
									Intent intent = new Intent(
											EventViewGraphActivity.this,
											ApprovalDetailActivity.class);
									intent.putExtra("approvalId",
											relateRecordId);
									intent.putExtra("approvalParam",
											"ApprovalDetailMsgParam");
									startActivity(intent);
								} else if (relateRecordInfo.getEntityId()
										.startsWith("027-")) {
									openUserHomePage(relateRecordId);
								} else {
									Intent intent = new Intent(
											EventViewGraphActivity.this,
											GenericHomePageActivity.class);
									intent.putExtra("entityName",
											relateRecordInfo.getEntity());
									intent.putExtra("entityId",
											relateRecordId);
									startActivity(intent);
								}
							}
						}
					}
				});
	}

	/**
	 * Shows the view when row 0 of the given reply has a non-empty value under code, and hides it
	 * otherwise.
	 */
	private void setVisibleIfNotEmpty(View field, String code,
			DynamicListViewJsonEntity listEntity) {
		String content = listEntity.getData().get(0).get(code);
		if (content != null && !"".equals(content)) {
			field.setVisibility(View.VISIBLE);
		} else {
			field.setVisibility(View.GONE);
		}
	}

	/**
	 * Downloads an attachment into "tempAttachment" and opens it with share logging on. A progress
	 * dialog appears with the first progress event and is closed when the download succeeds or
	 * fails.
	 */
	private void downloadAttachment(String attachmentPath) {
		FileDownloader.download(EventViewGraphActivity.this, attachmentPath,
				"tempAttachment", null, new DownloadSuccessCallback() {

					@Override
					public void onSuccess(byte[] response, String content) {
						// The dialog field is cleared here, so the next download can create a new
						// dialog.
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						openFile(content, true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						ToastUtils.show(EventViewGraphActivity.this,
								LocaleStrings.get("fileDownloadFailed"));
					}

				}, new DownloadProgressCallback() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// Progress events repeat, so the dialog is created only when none exists.
						if (loadingDialog == null) {
							loadingDialog = DialogUtils2
									.progressDialog(EventViewGraphActivity.this, false);

						}
					}

				}, false, null);
	}

	/**
	 * Delegates opening to FileOpener; addShareLog is passed through unchanged.
	 */
	private void openFile(final String filePath, final boolean addShareLog) {
		FileOpener opener = new FileOpener(this);    
		opener.open(this, filePath, addShareLog);
	}

	/**
	 * Deletes the whole record. On success it returns result 1102 with the deleted id to the
	 * caller and leaves the screen.
	 */
	private void deleteActivity() {
		RequestParams params = new RequestParams();
		params.put("entityId", activityId);
		HttpUtils.request("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String statusCode) {
				LogUtils.d("AsyncHttpClient", statusCode);
				if (JsonUtils.isError(statusCode)) {
					ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorMessage(
							statusCode, ""));
				} else {
					Intent intent = new Intent();
					intent.putExtra("activityId", activityId);
					setResult(1102, intent);
					onBackPressed();
					ActivityTransition.exit(EventViewGraphActivity.this);
				}
			}
		});
	}

	/**
	 * Central click dispatcher for the views registered in bindClickListeners. Several ids share
	 * one action: three views toggle completion, three open the like list, three open the remind
	 * list, and two open the comment list.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(final View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_comment_send:
			// The inline bar sends only for screens opened with commentMsgParam, the same case in
			// which readIntentExtras shows that bar.
			if (msgParam.equals("commentMsgParam")) {
				sendCommentReply(null);
			}

			break;

		case R.id.event_list_infrom_principalId_icon:
			openUserHomePage(principalId);
			break;

		case R.id.event_viewgraph_back_img:
			// After a related-record visit, back returns result 1106 with a match-all criteria
			// string and the finish status. A check-mode screen just goes back, and every other
			// case goes through finishWithResult with result 1104.
			if (fromRelatedNav) {
				fromRelatedNav = true;
				Intent intent = new Intent();
				intent.putExtra("criteria",
						" (1=1) order by createdOn desc ");
				intent.putExtra("finishStatus", finished);
				setResult(1106, intent);
				onBackPressed();
				ActivityTransition.exit(this);
			} else {
				if (msgParam.equals("eventCheckParam")) {
					onBackPressed();
					ActivityTransition.exit(this);
				} else {
					finishWithResult();
				}
			}
			break;
		case R.id.event_phone_head:
			openUserHomePage(owningUser);
			break;
		case R.id.event_phone_tvOwningUser:
			openUserHomePage(owningUser);
			break;

		// relatedActivityId and relatedSystemTypeCode come from the detail load, which shows this
		// panel only when the related id is non-empty.
		case R.id.event_view_relative_record_lay:
			//若此处为空，就用当前的systemTypeCode
			if(relatedSystemTypeCode.isEmpty()){
				openActivityDetail(relatedActivityId,systemTypeCode);
			}else{
				openActivityDetail(relatedActivityId,Integer.parseInt(relatedSystemTypeCode));
			}
			break;

		case R.id.event_phone_tvPrincipalId:
			openUserHomePage(principalId);
			break;
		// Completion is toggled from the status box, its label or the time text, and all three
		// share the same privilege check.
		case R.id.event_phone_status:
			toggleFinished();

			break;
		case R.id.event_phone_tvFinished:
			toggleFinished();

			break;
		case R.id.event_view_graph_eventTime_content_tv:
			toggleFinished();

			break;

		case R.id.event_phone_like_lay:
			showLikeList();
			break;
		case R.id.event_viewgraph_assemble:
			showLikeList();
			break;
		case R.id.event_phone_likeCount:
			showLikeList();
			break;
		case R.id.event_phone_reward_lay:
			showGoldRewards();
			break;
		case R.id.event_phone_comment_lay:
			showCommentTab();
			break;
		case R.id.event_phone_comment:
			showCommentTab();
			break;

		case R.id.event_phone_more_lay:
			showMoreMenu(v);
			break;
		case R.id.event_phone_more:
			showMoreMenu(v);
			break;
		case R.id.event_phone_moreCount:
			showMoreMenu(v);
			break;
		// Reads goldRewardEntity, which only showGoldRewards sets, so the reward list must have
		// loaded before this button is used. Request 4070 is handled in onActivityResult.
		case R.id.event_viewgraph_gold_reward:
			Intent intent = new Intent(this, GoldRewardActivity.class);
			intent.putExtra("activityId", goldRewardEntity.getActivityId());
			intent.putExtra("uncapped", goldRewardEntity.isNOT_MAX());
			intent.putExtra("goldPool", goldRewardEntity.getUserGoldPoolLeft());
			intent.putExtra("accountBalance", goldRewardEntity.getUserGoldValue());
			intent.putExtra("userName", owningUserTv.getText().toString());
			// poolIsAvailable is added only when a pool id exists, and is left out otherwise.
			if (goldRewardEntity.getUserGoldPoolId() != null)
				intent.putExtra("poolIsAvailable", true);
			startActivityForResult(intent, 4070);
			ActivityTransition.enter(this);
			break;
		// Taps closer than 500 ms to the previous tap are ignored, and lastClickTime moves on
		// every tap. For example, taps at 1000, 1300 and 1900 ms toggle, skip (300 ms gap) and
		// toggle (600 ms gap).
		case R.id.event_viewgraph_like_bg_lay:
			   long currentTime= System.currentTimeMillis();
			   if(currentTime - lastClickTime >500) {
				   toggleLike();
			   }
			   lastClickTime=currentTime;
			break;

		case R.id.event_viewgraph_comment_bg_lay:
			openCommentEditor(null);
			break;

		case R.id.event_viewgraph_new_bg_lay:
			showNewMenu(v);
			break;
		// The popup is rebuilt on each tap with edit, delete and IM reference labels; the handler
		// matches the tapped label's text.
		case R.id.event_viewgraph_more_bg_lay:

			moreMenuItems = new ArrayList<String>();
			moreMenuItems.add(LocaleStrings.get("edit"));
			moreMenuItems.add(LocaleStrings.get("delete"));
			moreMenuItems.add(LocaleStrings.get("referenceToTheIM"));

			QuickActionPopup.showListPopup(v.getContext(), v, moreMenuItems,
					null, new OnPopupItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							String label = moreMenuItems.get(position);
							if (label.equals(LocaleStrings.get("edit"))) {
								// Editing is allowed with write privilege, or on a task whose
								// principal is the signed-in user.
								if (!canWrite&&!(systemTypeCode==4&& WiseApplication.getUserId().equals(principalId))) {
									ToastUtils.show(EventViewGraphActivity.this,
											LocaleStrings.get("noPrivilegeOperation"));
								} else {
									Intent intent = new Intent(
											EventViewGraphActivity.this,
											EventEditActivity.class);
									intent.putExtra("systemTypeCode", systemTypeCode);
									intent.putExtra("activityId", activityId);
									intent.putExtra("accountName", accountName);
									intent.putExtra("contactName", contactName);
									intent.putExtra("finished", finished);
									// The record's type code serves as request code, so the 1011
									// result branches in onActivityResult match these launches.
									startActivityForResult(intent, systemTypeCode);
									ActivityTransition.enter(EventViewGraphActivity.this);
								}

							} else if (label.equals(LocaleStrings.get("delete"))) {
								// Delete only opens the confirmation; deleteActivity runs after
								// the user confirms.
								if (canDelete) {
									confirmDelete("eventViewItem", null, null, null);
								} else {
									ToastUtils.show(EventViewGraphActivity.this,
											LocaleStrings.get("noPrivilegeOperation"));
								}
							} else if (label.equals(LocaleStrings.get("freshTypeShare"))) {
								if (canShare) {
									openShareActivity();
								} else {
									ToastUtils.show(EventViewGraphActivity.this,
											LocaleStrings.get("noPrivilegeOperation"));
								}
							} else if (label.equals(LocaleStrings.get("referenceToTheIM"))) {
								// Opens the IM contact picker in single selection, labelling the
								// record as a task for type 4 and as an activity otherwise.
								Intent intent = new Intent(EventViewGraphActivity.this,
										RongContactsActivity.class);
								intent.putExtra("selectParam", "SingleSelection");
								intent.putExtra("entityId", activityId);
								if (systemTypeCode == 4) {
									intent.putExtra("entityName", "Task");
									intent.putExtra("entityLabel", LocaleStrings.get("activityTypeTask"));
								} else {
									intent.putExtra("entityName", "Activity");
									intent.putExtra("entityLabel", LocaleStrings.get("activity"));
								}
								intent.putExtra("isReferenceRecord", true);
								startActivity(intent);
							}
						}
					});

			break;
		// Passes the current share lists in; the picker's reply comes back as request 1019 with
		// result 1100.
		case R.id.event_comment_share_img:
			Intent intent1 = new Intent(this, EventShareActivity.class);
			intent1.putExtra("shareType", "NewEventShare");
			intent1.putExtra("userIdsList", shareUserIds);
			intent1.putExtra("bizUnitIdsList", shareBizUnitIds);
			intent1.putExtra("displayNameList", shareDisplayNames);
			intent1.putExtra("bizUnitNameList", shareBizUnitNames);
			startActivityForResult(intent1, 1019);
			ActivityTransition.enter(this);
			break;
		}

	}

	/**
	 * Returns result 1104 with the id and the current finish status, so the caller can refresh
	 * that row, then leaves.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("activityId", activityId);
		intent.putExtra("finishStatus", finished);
		setResult(1104, intent);
		onBackPressed();
		ActivityTransition.exit(EventViewGraphActivity.this);
	}

	private void openUserHomePage(String userId) {

		Intent intent = new Intent(EventViewGraphActivity.this,
				MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		ActivityTransition.enter(EventViewGraphActivity.this);

	}

	private void showLikeList() {
		currentTab = 7;
		hideAllIcons();
		likeImg.setVisibility(ImageView.VISIBLE);
		showCount(todoNum, moreCountTv);
		loadListByCriteria("createdBy@@@createdOn",
                String.format(" (objectId='%s') order by createdOn asc ",
                        activityId));
	}

	/**
	 * With write privilege, or as a task's principal, a finished record asks for a time and
	 * reopens it. An open record goes to the editor with finished set to "1" so it can be
	 * completed there.
	 */
	private void toggleFinished() {
		if (canWrite||(systemTypeCode==4&&
				WiseApplication.getUserId().equals(principalId))) {
			// The time picker defaults to now, and changeFinishedStatus then flips "1" to "0".
			if (finished.equals("1")) {
				showFinishTimeDialog(LocaleStrings.get("toDoTime"), DateUtils.getCurrentTime());
			} else {
				Intent intent = new Intent(EventViewGraphActivity.this,
						EventEditActivity.class);
				intent.putExtra("systemTypeCode", systemTypeCode);
				intent.putExtra("activityId", activityId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactName", contactName);
				intent.putExtra("finished", "1");
				intent.putExtra("fromPage", "EventListView");
				startActivityForResult(intent, systemTypeCode);
				ActivityTransition.enter(EventViewGraphActivity.this);
			}
		} else {
			ToastUtils.show(EventViewGraphActivity.this,
					LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * Opens a time picker and passes the chosen time to changeFinishedStatus.
	 */
	private void showFinishTimeDialog(String title, String defaultTime) {
		DialogUtils2.timePickerDialog(this, title, defaultTime,
				new DialogUtils2.OnTimeSelectedListener() {
					@Override
					public void onTimeSelected(String selectedTime) {
						changeFinishedStatus(selectedTime);
					}
				}).show();
	}

	/**
	 * The creator or the principal may change the status even without write privilege. A finished
	 * record is reopened with the time as beginTime; otherwise it is finished with the time as
	 * endTime.
	 */
	private void changeFinishedStatus(String selectedTime) {
		if (!canWrite && !createdBy.equals(WiseApplication.getUserId())
				&& !principalId.equals(WiseApplication.getUserId())) {
			ToastUtils.show(this, LocaleStrings.get("cannotModifyCompletionStatusTips"));
		} else if (finished.equals("1")) {
			updateActivityTime(activityId, "0", selectedTime);
		} else {
			updateActivityTime(activityId, "1", selectedTime);
		}
	}

	/**
	 * The more entry shows the remind list with its icon and counter.
	 */
	private void showMoreMenu(View v) {
		hideAllIcons();
		moreTabImg.setVisibility(ImageView.VISIBLE);
		showRemindTab();
		showCount(todoNum, moreCountTv);
	}

	/**
	 * Runs the delete after confirmation. A whole record is deleted directly. A child row is
	 * matched by a substring of entityType: comments are deleted as is, while tasks and reminders
	 * also need canDelete.
	 */
	private void confirmDelete(final String deleteType, final String itemId,
			final String entityName, final String entityType) {
		DialogUtils2.confirmDialog(this, LocaleStrings.get("sureWantToDelete"), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteType.equals("eventViewItem")) {
							deleteActivity();
						} else if (deleteType.equals("eventRelativeItem")) {
							if (entityType.contains("comment")) {
								deleteRelatedItem(itemId, entityName, entityType);
							} else if (entityType.contains("task")) {
								if (canDelete) {
									deleteRelatedItem(itemId, entityName, entityType);
								} else {
									ToastUtils.show(EventViewGraphActivity.this,
											LocaleStrings.get("noPrivilegeOperation"));
								}
							} else if (entityType.contains("remind")) {
								if (canDelete) {
									deleteRelatedItem(itemId, entityName, entityType);
								} else {
									ToastUtils.show(EventViewGraphActivity.this,
											LocaleStrings.get("noPrivilegeOperation"));
								}
							}
						}
					}
				}).show();
	}

	/**
	 * Saves the completion flag and time through the generic update endpoint. "0" writes
	 * beginTime, "1" writes endTime, and type 6 writes both. The time goes through
	 * DateUtils2.toServerTime in every case.
	 */
	private void updateActivityTime(String entityId, String finishedMark,
			String finishedTime) {
		RequestParams params = new RequestParams(); 
		params.put("entityName", "Activity");
		Map map = new HashMap<String, String>();
		map.put("activityId",entityId);
		if (finishedMark.equals("0")) {
			map.put("beginTime", DateUtils2.toServerTime(finishedTime));
		} else if (finishedMark.equals("1")) {
			map.put("endTime", DateUtils2.toServerTime(finishedTime));

			}
		// For type 6 both times get the same value, whichever mark is sent.
		if(systemTypeCode==6){
			map.put("endTime",  DateUtils2.toServerTime(finishedTime));
			map.put("beginTime", DateUtils2.toServerTime(finishedTime));
		}
		map.put("finished", finishedMark);
		map.put("systemTypeCode", String.valueOf(systemTypeCode));
		params.add("entityData", JsonUtils.toJson(map));

		HttpUtils.request(updateUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String statusCode) {
				if (JsonUtils.isError(statusCode)) {
					ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorText(statusCode));
				} else {
					// showTimeLine runs once the reload is sent, with the old finished value. The
					// reload's own setupClickHandlers call redraws it when the new detail arrives.
					loadActivityDetail();
					showTimeLine();
				}
			}
		});
	}

	/**
	 * Posts the inline comment as a child of this record, with replyId as parent. Empty text shows
	 * a toast and closes the bar instead.
	 */
	private void sendComment(String replyId) {
		String commentContent = commentEdit.getText().toString();
		if (!("".equals(commentContent)) && commentContent != null) {
			final Dialog dialog = DialogUtils2.loadingDialog(this);
			dialog.show();

			RequestParams params = new RequestParams();
			params.add("entityName", "Comment");
			Map<String, String> map = new HashMap<String, String>();
			map.put("content", commentContent);
			map.put("objectId", activityId);
			map.put("parentCommentId", replyId);
			params.add("entityData", JsonUtils.toJson(map));
			// With a share selection, the shared user and unit ids are sent as JSON arrays, or as
			// empty strings when a list is null, and the request goes to the create-and-share URL.
			if (shareParam != null && !shareParam.equals("")) {
				params.add("sharedWorkTeamIds", null);
				params.add("sharedUserIds",
						shareUserIds == null ? "" : JsonUtils.toJson(shareUserIds));
				params.add("sharedBizUnitIds", shareBizUnitIds == null ? ""
						: JsonUtils.toJson(shareBizUnitIds));
				params.add("shareAll", shareAllUser);
				/*----若在创建评论时分享则请求分享-----*/
				postComment(createActivityAndShareUrl, params);
			} else {
				/*---普通评论创建----------*/
				postComment(createRelatedActivityUrl, params);
			}
		} else {
			ToastUtils.show(EventViewGraphActivity.this, LocaleStrings.get("contentCannotEmpty"));
			hideCommentInput();
		}
	}

	/**
	 * Sends the comment request. On success it closes the bar, refreshes the counts and comment
	 * list, empties the text box and clears the selected share ids. On error it only shows the
	 * message.
	 */
	private void postComment(String url, RequestParams params) {
		HttpUtils.request(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String statusCode) {
				DialogUtils2.dismissLoading();
				if (JsonUtils.isError(statusCode)) {
					ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorMessage(statusCode, ""));
					return;
				}
				hideCommentInput();
				loadCounts();
				showCommentTab();
				commentEdit.setText("");
				if (shareUserIds != null) {
					shareUserIds.clear();
				}
				if (shareBizUnitIds != null) {
					shareBizUnitIds.clear();
				}
			}
		});
	}

	/**
	 * Shows the gold-reward history and icon. It stores the user's gold balance in WiseApplication
	 * and shows the reward button only when someone other than the record owner is viewing.
	 */
	private void showGoldRewards() {
		hideAllIcons();
		goldRewardImg.setVisibility(ImageView.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("activityId", activityId);

		HttpUtils.request("mobileApp/getGoldRewardList", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {

							goldRewardEntity = JsonUtils
									.fromJson(statusCode,
											new TypeToken<GoldRewardEntity>() {
											});

							// The balance is stored as text built from the numeric value.
							WiseApplication.setUserGoldValue(goldRewardEntity
									.getUserGoldValue() + "");
							GoldRewardRecordAdapter goldRewardRecordAdapter = new GoldRewardRecordAdapter(
									EventViewGraphActivity.this,
									goldRewardEntity.getGoldRewardList(),
									goldRewardEntity.getUserHeadImgs());
							listView.setAdapter(goldRewardRecordAdapter);
							if(!goldRewardEntity.getOwningUser().equals(WiseApplication.getUserId())){
								goldRewardLay.setVisibility(View.VISIBLE);
							}else{
								goldRewardLay.setVisibility(View.GONE);
							}
							emptyTv.setText(LocaleStrings.get("temporarilyNoData"));
							listView.setEmptyView(emptyTv);
						}
					}
				});
	}

	/**
	 * Queries like rows with the given fields and criteria and shows them with avatar and time.
	 * showLikeList is its only caller.
	 */
	private void loadListByCriteria(String fieldNames, String criteria) {

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", likeEntityName);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);

		HttpUtils.request("mobileApp/queryListView", params,new JsonResponseHandler() {
					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {
							listEntity = JsonUtils.toListViewEntity(statusCode);

							OnGetViewListener onGetViewListener = new OnGetViewListener() {
								@Override
								public void onGetView(int position, View view,
										ViewGroup parent,
										Map<String, String> ItemData) {
									TextView createdOnTv = (TextView) view.findViewById(R.id.event_viewgraph_like_adapter_tvCreatedOn);
									ImageView headImg = (ImageView) view.findViewById(R.id.event_viewgraph_like_adapter_head);
									String timeText = ItemData.get("createdOn");
									String avatarPath = ItemData.get("myAvatar");
									if (avatarPath != null
											&& !avatarPath.equals("")) {
										loadAvatar(avatarPath, headImg);
									} else {
										headImg.setImageResource(R.drawable.default_avatar);
									}
									if (timeText != null && !"".equals(timeText)) {

										// The time is formatted only when present, with the
										// character at index 10 passed as in setTimeText.
										DateUtils.formatListTime(createdOnTv, timeText,
												timeText.substring(10, 11));
									}
								}
							};
							DynamicListViewAdapter adapter = new DynamicListViewAdapter(
									EventViewGraphActivity.this,
									listEntity,
									"event_viewgraph_like_adapter_",
									R.layout.event_viewgraph_like_item_adapter,
									null, null, onGetViewListener);
							listView.setAdapter(adapter);

							goldRewardLay.setVisibility(View.GONE);
							emptyTv.setText(LocaleStrings.get("temporarilyNoData"));
							listView.setEmptyView(emptyTv);
						}
					}
				});
	}

	/**
	 * Opens the inline comment bar, focuses the text box and raises the keyboard.
	 */
	private void showCommentInput() {
		commentInputLay.setVisibility(View.VISIBLE);
		commentEdit.setFocusableInTouchMode(true);
		commentEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) commentEdit
				.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentEdit, 0);
		// Any touch on the bar closes it, and returning true consumes the event.
		commentInputLay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideCommentInput();
				return true;
			}
		});

	}

	/**
	 * Opens the full comment editor when commenting is allowed, passing the share privilege and an
	 * optional reply target. Request 2010 returns here, and a result code of 2010 reselects the
	 * comment list.
	 */
	private void openCommentEditor(String replyId) {
		if (canComment) {
			Intent intent = new Intent(EventViewGraphActivity.this,
					SendCommentActivity.class);
			intent.putExtra("objectId", activityId);
			// A null reply id is sent as an empty string, which makes a top-level comment.
			intent.putExtra("replyId", replyId == null ? "" : replyId);
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", canShare);
			startActivityForResult(intent, 2010);
			ActivityTransition.enter(EventViewGraphActivity.this);
		} else {
			ToastUtils.show(this, LocaleStrings.get("permissionDenied"));
		}
	}

	private void sendCommentReply(String replyId) {
		sendComment(replyId);
	}

	/**
	 * Hides the bar and dismisses the keyboard for its window.
	 */
	private void hideCommentInput() {
		commentInputLay.setVisibility(View.GONE);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(
				commentInputLay.getApplicationWindowToken(), 0);
	}

	/**
	 * Shows the create menu from loadNavMenu's entries when create privilege is held. That reply
	 * must have arrived before the menu can be filled.
	 */
	private void showNewMenu(View v) {

		if (canCreate) {
			QuickActionPopup.showMenuPopup(v.getContext(), v, createMenuItems,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							for (CreateEventItemInfo command : createMenuItems) {
								// Each tapped item's tag is matched to an entry by label, and the
								// entry's menuURL is used as the type code of the new record.
								if (v.getTag().equals(command.getMenuLabel())) {
									openEventActivity(command.getMenuURL(),
											command.getMenuLabel());
								}
							}
						}
					});
		} else {
			ToastUtils.show(EventViewGraphActivity.this,
					LocaleStrings.get("noPrivilegeOperation"));
		}

	}

	/**
	 * Opens the share screen for this record; its reply also comes back as request 1019.
	 */
	private void openShareActivity() {
		Intent intent = new Intent(EventViewGraphActivity.this,
				EventShareActivity.class);
		intent.putExtra("shareType", "EventShare");
		intent.putExtra("activityId", activityId);
		startActivityForResult(intent, 1019);
		ActivityTransition.enter(EventViewGraphActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Unlikes when liked and likes otherwise; the flag changes only after the server answers.
	 */
	private void toggleLike() {
		if (liked) {
			unlikeRequest();
		} else {
			likeRequest();
		}
	}

	private void showLikedState() {
		assembleBtn.setBackgroundResource(R.drawable.iconfont_like_blue);
		likeTv.setText(LocaleStrings.get("hadLiked"));
	}

	private void showUnlikedState() {
		assembleBtn.setBackgroundResource(R.drawable.iconfont_like);
		likeTv.setText("赞");
	}

	/**
	 * Creates a like row with flag 1. On success it keeps the new row id as likeId, adds one to
	 * the like count and reloads the like list. An error reply changes nothing.
	 */
	private void likeRequest() {
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		Map<String, String> map = new HashMap<String, String>();
		map.put("objectId", activityId);
		map.put("flag", String.valueOf(1));
		params.add("entityData", JsonUtils.toJson(map));

		HttpUtils.request(createRelatedActivityUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String statusCode) {

				if (!JsonUtils.isError(statusCode)) {
					Map<String, String> createResultMap = JsonUtils
							.toStringMap(statusCode);
					likeId = createResultMap.get("entityId");
					likeNum = likeNum + 1;
					likeCountTv.setText(likeNum + "");
					showLikeList();
					// The liked state is posted with runOnUiThread, while the count and list
					// updates above run directly in the callback.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onLikedSuccess();
						}
					});
				}
			}

		});
	}

	private void onLikedSuccess() {
		liked = true;
		showLikedState();
		assembleImg.setImageResource(R.drawable.iconfont_like_blue);
	}

	/**
	 * Deletes the like row named by likeId and then takes the count down and reloads the like
	 * list.
	 */
	private void unlikeRequest() {
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		params.add("entityId", likeId);
		HttpUtils.request(deleteRelatedActivityUrl, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {
						// The count stops at zero; for example, 1 goes to 0 and 0 stays 0.
						if (likeNum >= 1) {
							likeNum = likeNum - 1;
						}
						showCount(likeNum, likeCountTv);
						showLikeList();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onUnlikedSuccess();
							}
						});
					}

				});
	}

	private void onUnlikedSuccess() {
		liked = false;
		showUnlikedState();
		assembleImg.setImageResource(R.drawable.iconfont_like);
	}

	/**
	 * Starts creating a new record of the chosen type linked to this one, prefilled with the
	 * account, contact and menu label, and with finished set to "0". The type code is the request
	 * code, so the 1011 result triggers a reload.
	 */
	private void openEventActivity(int systemTypeCode, String systemTypeLabel) {
		if (canCreate) {
			Intent intent = new Intent(EventViewGraphActivity.this,
					EventActivity.class);
			intent.putExtra("systemTypeCode", systemTypeCode);
			intent.putExtra("activityId", activityId);
			intent.putExtra("pageTransParam", "viewGraphParam");

			intent.putExtra("accountName", accountName);
			intent.putExtra("contactName", contactName);
			intent.putExtra("accountId", accountId);
			intent.putExtra("contactId", contactId);
			intent.putExtra("menuLabel", systemTypeLabel);
			intent.putExtra("finished", "0");
			startActivityForResult(intent, systemTypeCode);
			ActivityTransition.enter(EventViewGraphActivity.this);
		} else {
			ToastUtils.show(EventViewGraphActivity.this,
					LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * Reloads the record whose id the launching intent holds, not the current field, so a switch
	 * to a related record is undone here.
	 */
	private void reloadFromIntent() {
		activityId = this.getIntent().getStringExtra("activityId");
		this.getIntent().getStringExtra("eventMsgParam");
		loadActivityDetail();

	}

	/**
	 * Handles replies from the share picker, editors, reward screen and related-record screens. A
	 * 1011 result reloads the record, a 4070 reward result refreshes counts and rewards, and the
	 * remaining results refresh counts and reselect a tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1019 && resultCode == 1100) {
			StringBuffer tempBufferStr = new StringBuffer();
			tempBufferStr.delete(0, tempBufferStr.length());
			shareParam = data.getStringExtra("shareParam");
			if (shareParam != null && !"".equals(shareParam)) {
				shareAllUser = data.getStringExtra("shareAllUser");
				if (shareAllUser != null && !"".equals(shareAllUser)) {
					tempBufferStr.append("@" + shareAllUser + " ");
				} else {
					shareAllUser = "";
				}
				shareUserIds = data.getStringArrayListExtra("userIdsList");
				shareDisplayNames = data
						.getStringArrayListExtra("displayNameList");
				if (shareDisplayNames.size() > 0) {
					for (String displayName : shareDisplayNames) {
						// Names already in the last appended mention text are skipped. For
						// example, all-users "X" and names ["Y"] append "@X @Y " to the comment
						// box.
						if (!shareText.contains(displayName)) {
							tempBufferStr.append("@" + displayName + " ");
						}
					}
				}
				shareBizUnitIds = data
						.getStringArrayListExtra("bizUnitIdsList");
				shareBizUnitNames = data
						.getStringArrayListExtra("bizUnitNameList");
				if (shareBizUnitNames.size() > 0) {
					for (String bizUnitName : shareBizUnitNames) {
						if (!shareText.contains(bizUnitName)) {
							tempBufferStr.append("@" + bizUnitName + " ");
						}
					}
				}

				commentEdit.setText(commentEdit.getText().toString()
						+ tempBufferStr.toString());
				// This becomes the text checked on the next share selection.
				shareText = tempBufferStr.toString();
				commentEdit.setSelection(commentEdit.getText().length());

			}
		}

		// Starts from the tab saved in onPause. For example, a detail opened from the comment list
		// has systemType 3, so returning reselects the comment list.
		int newSystemType = systemType;
		if (resultCode == 1011 && requestCode == 1) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 2) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 4) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 6) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 7) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 8) {
			reloadFromIntent();
		} else if (resultCode == 1011 && requestCode == 9) {
			reloadFromIntent();
		} else if (resultCode == 1011) {
			reloadFromIntent();
		} else {
			if (resultCode == 2010) {
				newSystemType = 3;
			} else if (requestCode == 4070) {
				if (resultCode == Activity.RESULT_OK) {
					loadCounts();
					showGoldRewards();
				}
				return;
			}
			// A 1005 result from the listed request codes moves this screen onto the returned
			// record id and tab, and it counts as related navigation.
			if (resultCode == 1005 && (requestCode == 1 || requestCode == 2 ||
					requestCode == 7 || requestCode == 8 || requestCode == 9)) {
				fromRelatedNav = true;
				activityId = data.getStringExtra("activityId");
				newSystemType = data.getIntExtra("systemType", 0);
			}
			loadCounts();
			dispatchTab(newSystemType);
		}
	}

	/**
	 * Maps a tab code to its list: 3 comments, 4 tasks, 7 likes, anything else reminders.
	 */
	private void dispatchTab(int newSystemType) {
		switch (newSystemType) {
		case 3:
			showCommentTab();
			break;
		case 4:
			showTaskTab();
			break;
		case 7:
			showLikeList();
			break;
		default:
			showRemindTab();
		}
	}

	/**
	 * Lists comments on this record, oldest first, including reply targets and media fields. The
	 * criteria is kept in commentCriteria.
	 */
	private void showCommentTab() {
		currentTab = 3;
		hideAllIcons();
		commentTabImg.setVisibility(ImageView.VISIBLE);
		showCount(todoNum, moreCountTv);
		commentCriteria =  String.format(" (objectId='%s') order by createdOn asc ",
                activityId);
        loadRelatedList(commentEntityName, commentCriteria,
                "content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
                "comment");

	}

	/**
	 * Lists related activities of type 4. It changes no tab icon.
	 */
	private void showTaskTab() {
		currentTab = 4;
		String taskCriteria = String.format(" (relatedActivityId='%s') and (systemTypeCode=4) "
				+ " order by createdOn asc ", activityId);
		loadRelatedList(activityEntityName, taskCriteria, relatedFieldNames,
				"task");
	}

	/**
	 * Lists who the record was shared with. It does not set currentTab, so onPause keeps the
	 * previously chosen tab.
	 */
	private void showShareTab() {
		RequestParams params = new RequestParams();
		params.put("objectId", activityId);

		HttpUtils.request("mobileApp/getSharingHistory",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {

						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {

							List<SharingHistory> sharingHistories = JsonUtils
									.fromJsonList(statusCode, SharingHistory.class);

							EventShareAdapter eventShareAdapter = new EventShareAdapter(
									EventViewGraphActivity.this,
									sharingHistories);
							listView.setAdapter(eventShareAdapter);

							goldRewardLay.setVisibility(View.GONE);
							emptyTv.setText(LocaleStrings.get("forTheTimeBeingTheresNothingDear"));
							listView.setEmptyView(emptyTv);
						}
					}
				});

	}

	/**
	 * Lists related activities that are not of type 3, 4, 5 or 6, oldest first, under the more
	 * icon.
	 */
	private void showRemindTab() {
		currentTab = 0;
		hideAllIcons();
		moreTabImg.setVisibility(ImageView.VISIBLE);
		// The "{not in (...)}" clause goes to the server exactly as written here.
		String remindCriteria =  String.format(" (relatedActivityId='%s') and (systemTypeCode {not in (3,4,5,6)})"
                + " order by createdOn asc ", activityId);
		loadRelatedList(activityEntityName, remindCriteria, relatedFieldNames,
				"remind");

	}

	/**
	 * Deletes one child row and then reloads the list it came from together with the counts.
	 */
	private void deleteRelatedItem(String deleteId, String entityName,
			final String entityType) {
		RequestParams params = new RequestParams();
		params.add("entityName", entityName);
		params.add("entityId", deleteId);
		HttpUtils.request(deleteRelatedActivityUrl, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String statusCode) {
						Log.e("content", "content" + statusCode);
						if (entityType.equals("comment")) {
							loadCounts();
							showCommentTab();
						} else if (entityType.equals("task")) {
							showTaskTab();
							loadCounts();
						} else if (entityType.equals("remind")) {
							showRemindTab();
							loadCounts();
						}
					}
				});
	}

	/**
	 * Shows a centered menu for a list row. Comments offer reply, plus delete for their author;
	 * tasks and reminders always offer delete. Deleting still needs the comment privilege and
	 * authorship.
	 */
	private void showItemMenu(final String itemId, final String entityName,
			final String entityType, final String createdById) {
		Map<String, String> popupMap = new LinkedHashMap<String, String>() {
			{
				// A LinkedHashMap keeps insertion order, so reply is listed above delete.
				if (entityType.equals("comment")) {
					put(LocaleStrings.get("replyToComment"),
							LocaleStrings.get("replyToComment"));
					if (WiseApplication.getUserId().equals(createdById)) {
						put(LocaleStrings.get("delete"), LocaleStrings.get("delete"));
					}
				} else {
					put(LocaleStrings.get("delete"), LocaleStrings.get("delete"));
				}
			}
		};

		// Row height passed to the menu builder, in the builder's own units.
		int itemHeight = 42;

		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, itemHeight,
				popupMap, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (v.getTag().equals(LocaleStrings.get("replyToComment"))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							// The user cannot reply to their own comment.
							if (!WiseApplication.getUserId().equals(createdById)) {
								openCommentEditor(itemId);
							} else {
								ToastUtils.show(EventViewGraphActivity.this,
										LocaleStrings.get("unableToReplyToMyself"));
							}

						} else if (v.getTag().equals(LocaleStrings.get("delete"))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							// Delete needs the comment privilege and authorship for every row
							// type; confirmDelete adds canDelete for tasks and reminders.
							if (canComment) {
								if (WiseApplication.getUserId().equals(createdById)) {
									confirmDelete("eventRelativeItem", itemId,
											entityName, entityType);
								} else {
									ToastUtils.show(
											EventViewGraphActivity.this,
											LocaleStrings.get("userIsNotAuthorizedToDelete"));
								}

							} else {
								ToastUtils.show(EventViewGraphActivity.this,
										LocaleStrings.get("noPrivilegeOperation"));
							}

						}
					}
				});
	}

	/**
	 * Loads a child list (comments, tasks or reminders) into the shared ListView and binds each
	 * row. Comments show reply target, text and media; other rows show a tap-to-view label. The
	 * entityType string picks the row layout, the item menu and the empty text.
	 */
	private void loadRelatedList(final String entityName, String criteria,
			String fieldNames, final String entityType) {

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", entityName);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);

		// Activity queries also send this record as entityId; comment queries rely on the objectId
		// criteria alone.
		if (!commentEntityName.equals(entityName)) {
			params.put("entityId", activityId);
		}

		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {
							listEntity = JsonUtils.toListViewEntity(statusCode);

							OnGetViewListener onGetViewListener = new OnGetViewListener() {
								@Override
								public void onGetView(int position, View v,
										ViewGroup parent,
										Map<String, String> ItemData) {
									String timeText = ItemData.get("createdOn");
									String contentText = ItemData
											.get("content");
									String avatarPath = ItemData.get("myAvatar");
									ImageView headImg = (ImageView) v
											.findViewById(R.id.event_phone_content_adapter_head);
									TextView createdOnTv = (TextView) v
											.findViewById(R.id.event_phone_content_adapter_CreatedOn);
									AtAndFaceTextView contentTv = (AtAndFaceTextView) v
											.findViewById(R.id.event_phone_content_adapter_Content);
									TextView parentCommentCreatedbyTv = (TextView) v
											.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);
									LinearLayout attachGrid = (LinearLayout) v.findViewById(R.id.event_detail_activity_comment_attach_gridview);
									GridView photoGrid = (GridView) v.findViewById(R.id.event_detail_activity_comment_photo_gridview);
									LinearLayout voiceGrid = (LinearLayout) v.findViewById(R.id.event_detail_activity_comment_voice_gridview);
								    // Only comment rows carry media, so the grids of other rows
								    // keep their visibility from the layout.
								    if (entityType.equals("comment")) {
										String parentCommentCreatedby = ItemData.get("parentCommentId.createdBy");
										String createdby = ItemData.get("createdBy");
										String parentCommentCreated = parentCommentCreatedby != null && !parentCommentCreatedby.equals("")?
												parentCommentCreatedby : createdby;
										// The reply prefix appears only when the parent comment
										// has an author; otherwise the text is cleared, since
										// recycled rows may still show it.
										if (ItemData.get("parentCommentId.createdBy") != null
														&& !ItemData.get("parentCommentId.createdBy").equals("")) {
											parentCommentCreatedbyTv.setText(
															LocaleStrings.get("replyTo") + parentCommentCreated);
										} else {
											parentCommentCreatedbyTv.setText("");
										}
										contentTv.setTextColor(getResources().getColor(R.color.deep_dark_gray));
										contentTv.setContent(contentText, ItemData.get("sharingAt"));

										String voiceFileUrl = StringUtils.convertSeparator(ItemData.get("voiceFileUrl"), "|||");
										String voiceDurations = StringUtils.convertSeparator(ItemData.get("voiceDurations"), "|||");
										String photoFileUrl = StringUtils.convertSeparator(ItemData.get("photoFileUrl"), "|||");
										String attachmentFileUrl = StringUtils.convertSeparator(ItemData.get("attachmentFileUrl"), "|||");
										String attachmentFileSizes = StringUtils.convertSeparator(ItemData.get("attachmentFileSizes"), "|||");
										// Each grid is hidden explicitly when empty, so a recycled
										// row does not keep the previous row's media.
										if (attachmentFileUrl != null && !"".equals(attachmentFileUrl)) {
											attachGrid.setVisibility(View.VISIBLE);
											String[] attFiles = attachmentFileUrl.split(FileDownloader.separator);
											String[] attFileSizes = attachmentFileSizes.split(FileDownloader.separator);
											addAttachViews(attFiles, attFileSizes, attachGrid);
										} else {
											attachGrid.setVisibility(View.GONE);
										}
										if (photoFileUrl != null && !"".equals(photoFileUrl)) {
											photoGrid.setVisibility(View.VISIBLE);
											String[] photo = photoFileUrl.split(FileDownloader.separator);
											showPhotoGrid(photo, photoGrid);
										} else {
											photoGrid.setVisibility(View.GONE);
										}
										if (voiceFileUrl != null && !"".equals(voiceFileUrl)) {
											voiceGrid.setVisibility(View.VISIBLE);
											String[] voiceFiles = voiceFileUrl.split(FileDownloader.separator);
											String[] durations = voiceDurations.split(FileDownloader.separator);
											addVoiceViews(voiceFiles, durations, voiceGrid);
										} else {
											voiceGrid.setVisibility(View.GONE);
										}
									} else {
										// Non-comment rows show a tap-to-view label naming the
										// row's type instead of its content.
										contentTv.setTextColor(getResources().getColor(R.color.deep_blue));
										contentTv.setText(LocaleStrings.get("clickToView") + ItemData.get("systemTypeCode-label") + LocaleStrings.get("particulars"));
									}
									// createdOn must be present, since equals is called on it
									// directly.
									if (!timeText.equals("")) {
										DateUtils.formatListTime(createdOnTv, timeText,
												timeText.substring(10, 11));
									}
									if (avatarPath != null
											&& !avatarPath.equals("")) {
										loadAvatar(avatarPath, headImg);
									} else {
										headImg.setImageResource(R.drawable.default_avatar);
									}
								}

							};

							DynamicListViewAdapter adapter = new DynamicListViewAdapter(
									EventViewGraphActivity.this,
									listEntity,
									"event_phone_content_adapter_",
									R.layout.event_phone_content_adapter,
									null, null, onGetViewListener);
                              // A tap on a row opens its menu. Comments are keyed by commentId,
                              // tasks and reminders by activityId, each with the row creator's id.
                              adapter.setOnItemClickListener(new ItemClickListener() {
                                  @Override
                                  public void onClick(View view, Map<String, String> data) {
                                      String itemCreatedBy = data.get("createdBy-value");
                                      String repliedId=new String(entityType);
                                      if(repliedId.equals("comment")){
                                          String replyId = data.get("commentId");
										  showItemMenu(replyId, entityName, entityType,
												  itemCreatedBy);
                                      }else if(repliedId.equals("task")){
                                          String taskID = data.get("activityId");
										  showItemMenu(taskID, entityName, entityType,
												  itemCreatedBy);
                                      }else if(repliedId.equals("remind")){
                                          String remindID = data.get("activityId");
										  showItemMenu(remindID, entityName, entityType,
												  itemCreatedBy);
                                      }
                                  }
                              });
							goldRewardLay.setVisibility(View.GONE);
							listView.setAdapter(adapter);

							goldRewardLay.setVisibility(View.GONE);

							// Only task and reminder rows get the tap-to-open handler on their
							// content text.
							if (entityType.equals("comment")) {
								emptyTv.setText(LocaleStrings.get("temporarilyNoData"));
							} else if (entityType.equals("task")) {
                                bindItemControls(adapter);

								emptyTv.setText(LocaleStrings.get("temporarilyNoData"));
							} else if (entityType.equals("remind")) {
                                bindItemControls(adapter);

								emptyTv.setText(LocaleStrings.get("temporarilyNoData"));
							}
							listView.setEmptyView(emptyTv);
						}
					}
				});
	}

    /**
     * Makes the content text of each task or reminder row open that row's own detail screen,
     * parsing its systemTypeCode from the row.
     */
    private void bindItemControls(DynamicListViewAdapter adapter) {
        Map<String, ItemClickListener> onItemControlClickListenerMap = new HashMap<String, ItemClickListener>();
        //点击事件
        onItemControlClickListenerMap.put("event_phone_content_adapter_Content",
                new ItemClickListener() {
                    @Override
                    public void onClick(View v, Map<String, String> data) {
                        String itemId = data.get("activityId");
                        int itemSystemType = Integer.parseInt(data.get("systemTypeCode"));
						openActivityDetail(itemId, itemSystemType);
                    }
                });
        adapter.setOnItemControlClickListenerMap(onItemControlClickListenerMap);
    }

	/**
	 * Opens another record in a new instance of this screen and expects a result under request
	 * 1107. The flag is set before launching, so back handling changes from then on.
	 */
	private void openActivityDetail(String activityId, int systemTypeCode) {
		fromRelatedNav = true;
		Intent intent = new Intent();
		intent.setClass(this, EventViewGraphActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("systemType", systemTypeCode);
		intent.putExtra("eventMsgParam", "eventMsgParam");
		startActivityForResult(intent, 1107);
		ActivityTransition.enter(this);
	}

	/**
	 * The back key first closes an open mask menu and is consumed, so onKeyDown does not see it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& MaskFloatMenuBuilder.menuIsShowing()) {
			MaskFloatMenuBuilder.hideMaskFloatMenu();
			// When the inline input was raised with the menu, the keyboard and the comment bar are
			// closed as well.
			if (menuInputShown) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				commentInputLay.setVisibility(View.GONE);
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Fetches the create-menu entries for showNewMenu and parses them with Gson into a list.
	 */
	private void loadNavMenu() {

		HttpUtils.request("mobileApp/getEventNavMenu", null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String statusCode) {
						LogUtils.d("AsyncHttpClient", statusCode);
						if (JsonUtils.isError(statusCode)) {
							ToastUtils.show(EventViewGraphActivity.this,
									JsonUtils.getErrorMessage(statusCode, ""));
						} else {

							Gson gson = new Gson();

							Type type = new TypeToken<List<CreateEventItemInfo>>() {
							}.getType();
							createMenuItems = gson.fromJson(statusCode, type);
						}
					}
				});
	}

	/**
	 * Saves the current tab so onActivityResult can reselect it when a child screen returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		systemType = currentTab;
		System.out.println("onPaseData:" + systemType);
	}

	/**
	 * The first press of the back key (repeat count 0) returns through finishWithResult unless
	 * this screen came from related navigation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 &&
				!fromRelatedNav) {
			finishWithResult();
			// finishWithResult has already left through onBackPressed, so this method returns
			// without passing the key on.
			return false;

		}

		return super.onKeyDown(keyCode, event);

	}

    /**
     * Releases this activity from the emoji manager before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        EmojiManager.getInstance().release(this);
        super.onDestroy();
    }
}
