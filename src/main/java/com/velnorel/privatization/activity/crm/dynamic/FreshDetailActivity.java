/*
 * Shows one feed record in detail and lets the user act on it. onCreate binds the views and reads
 * activityId and a message parameter from the Intent. It opens the matching lower list (comments,
 * reminders, tasks, sharing history or gold rewards), then posts a queryListView request; its
 * response fills the header and a section specific to share, ask, vote, notice or week, month and
 * day report records, and then starts the count, own-like and avatar loads. A separate privilege
 * request fills the edit, delete, share and comment flags, which stay false until it answers. One
 * ListView, one emptyText and the shared listData field are reused by every list loader, and a
 * change made here sets needRefresh so that going back returns result 5009.
 */
package com.velnorel.privatization.activity.crm.dynamic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.quickaction.callback.OnPopupItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.GoldRewardActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.rongcloud.RongContactsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.DynamicViewBinder;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.EventShareAdapter;
import com.velnorel.privatization.adapter.GoldRewardRecordAdapter;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.OnItemDataClickListener;
import com.velnorel.privatization.adapter.crm.fresh.FreshVoteListAdapter;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.GoldRewardEntity;
import com.velnorel.privatization.model.crm.fresh.FreshReportContent;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.model.workteam.SharingHistory;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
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
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 动态详情
 */
public class FreshDetailActivity extends BaseActivity implements
		FreshVoteListAdapter.FreshVoteCallback {

	private RelativeLayout fileInformLayout;// 文件图片信息layer
	private LinearLayout commentBgLayout;// 评论layer
	private LinearLayout likeBgLayout;// 喜欢layer
	private LinearLayout moreBgLayout;// 更多layer
	private GridView photoGrid;
	private LinearLayout attachGrid;
	private LinearLayout voiceGrid;
	private TextView owningUserView;
	private LinearLayout visitLayout;
	private GoogleIconTextView signInIcon;
	private TextView locationText;
	private TextView tagsText;
	private LinearLayout tagsLayout;
	private TextView commentCountText;
	private TextView likeCountText;
	private TextView rewardCountText;
	private LinearLayout commentLayout;// 评论layer
	private LinearLayout moreLayout;// 更多
	private LinearLayout likeLayout;// 喜欢
	private ImageView assembleImage;
	private ImageView headImage;
	private ImageView likeImage;
	private ImageView moreImage;
	private LinearLayout rewardLay;// 赏金layer
	private ImageView comImage;
	private ListView listView;
	private TextView emptyText;
	private TextView systemCodeButton;
	private TextView likeText;
	private TextView createdOnText;
	private TextView moreCountText;
	private ImageView moreButtonImage;
	private ScrollView scrollView;
	private RelativeLayout rootLayout;
	private ImageView backImage;
	private TextView titleText;
	/**
	 * Constructed with the icon of the first voice view the user taps and then reused for every
	 * later tap; each play gets its own ImageLoadTask instead.
	 */
	private VoicePlayer voiceImageLoader;
	private ImageLoadTask voiceLoadTask;
	private ImageView commentImage;
	private ImageView editImage;// 编辑图标
	private RelativeLayout rewardLayout;// 赏金
	private RelativeLayout goldRewardButton;// 出售赏金
	private ImageView goldRewardImage;
	private int todoCount;
	/**
	 * Kept locally so like and unlike can move the shown number without a new query; loadCounts
	 * overwrites it with the server value.
	 */
	private int likeCount;
	private int goldRewardCount;
	/**
	 * Assigned only by the response of loadGoldRewardList; the gold reward button handler in
	 * onClick reads its fields, so that list must have loaded at least once before the button is
	 * used.
	 */
	private GoldRewardEntity goldReward;
	// 动态管理-工作汇报详情
	private TextView reportTime;// 汇报日期
	private AtAndFaceTextView sumUpContent;// 总结内容
	private AtAndFaceTextView planContent;// 计划内容
	private TextView goldRewardValue;// 赏金分
	private RelativeLayout goldRewardLayout;// 赏金layer
	private RelativeLayout endTimeLayout;// 结束时间layer
	private TextView endTime;// 结束时间
	private TextView voteButton;// 投票
	private LinearLayout reportApproverLayout;// 汇报人
	private TextView itemUserText;
	private TextView itemState;
	private NoScrollListView voteOptionList;
	private LinearLayout goldGainerLayout;// 赏金得主
	private TextView goldGainerText;
	private RelativeLayout voteUsersLayout;
	private TextView notVoteUsersLabel;
	private TextView notVoteUsersValue;
	private TextView votedUsersLabel;
	private TextView votedUsersValue;
	private TextView voteUsersEmptyText;
	private TextView personnelNumLabel;// 人员数量
	private RelativeLayout personnelLayout;
	private TextView noticeEndTime;// 阅读结束时间
	private Dialog downloadDialog;
	private LinearLayout reportStatisticsLayout;// 统计结果
	private TextView reportLastView;// 统计结果概述
	private TextView filterText;// 过滤按钮
	private TextView sumUpLabel;// 总结label
	private TextView planLabel;// 计划label

	/**
	 * Record category parsed from the freshType field in loadDetail; the switch there maps 0 to 6
	 * to title strings, and the value also hides the edit menu item for 2 and gates the reward
	 * choice for 1.
	 */
	private int freshType;// 类别
	/**
	 * Field list for task and remind rows, joined with the @@@ separator that every queryListView
	 * request in this class uses.
	 */
	private String taskFieldNames = "content@@@createdOn@@@createdBy@@@systemTypeCode@@@relatedActivityId";
	/**
	 * Fields asked for when checking whether the current user already liked this record; likeId
	 * from the first row is what unlike deletes later.
	 */
	private String likeFieldNames = "flag@@@likeId";
	/**
	 * Endpoints shared by like, unlike and related-item deletion; creation sends entityName plus
	 * entityData JSON, deletion sends entityName plus entityId.
	 */
	private String createRelatedUrl = "mobileApp/createRelatedActivity";
	private String deleteRelatedUrl = "mobileApp/deleteRelatedActivity";
	/**
	 * Id of the current user's like row, set by initPermissionLabels or by a successful like and
	 * sent by unlike; it is null until one of those responses arrives.
	 */
	private String likeId;
	/**
	 * Criteria last built by showCommentList, which adds the alternate 004- id for records whose
	 * id starts with 014-.
	 */
	private String commentCriteria;

	private String activityId;
	/**
	 * Intent value that picks which lower list opens first; loadIntentData calls equals on it, so
	 * the launching Intent must carry this extra.
	 */
	private String eventMsgParam;
	private String likeEntityName = "MyLike";
	private String commentEntityName = "Comment";
	private String activityEntityName = "Activity";
	/**
	 * Parsed rows of the most recent queryListView response; loadDetail, loadCounts,
	 * initPermissionLabels and both list loaders all overwrite it, so row 0 always belongs to
	 * whichever response was parsed last.
	 */
	private DynamicListViewJsonEntity listData;
	private String modifiedOn;
	/**
	 * Owner, winner and approver ids are filled from the -value keys of the detail row and used by
	 * openHomePage, showItemMenu and the statistics filter.
	 */
	private String owningUserId;// 发表人ID
	private String askRewardUserId;// 悬赏分成功人员id
	private String reportApproverId;// 汇报主管id
	private Button likeButton;
	/**
	 * Mirrors whether the current user has a like row; onLikeClicked chooses between like and
	 * unlike from it, and only the success handlers flip it.
	 */
	private boolean liked = false;
	/**
	 * Set when a task or remind row opens a nested detail screen; from then on onKeyDown leaves
	 * the back key to the default handling instead of handleBack, and it stays set for this
	 * instance.
	 */
	private boolean openingActivity = false;
	/**
	 * Filled by the response of clearActivityRef; all four start false, so edit, delete, share and
	 * commenting are refused until that check completes.
	 */
	private boolean hasEditPrivilege;
	private boolean hasDeletePrivilege;
	private boolean hasSharePrivilege;
	private boolean hasCommentPrivilege;

	/**
	 * Share selections returned from EventShareActivity under request 1019; the share icon case in
	 * onClick passes these lists back into the next share screen.
	 */
	private String shareParam;
	private String shareAllUser;
	private ArrayList<String> userIdsList;
	private ArrayList<String> bizUnitIdsList;
	private ArrayList<String> displayNameList;
	private ArrayList<String> bizUnitNameList;
	private String mentionTextValue = "";
	/**
	 * When true, report statistics are requested for owningUserId only; the filter text toggles it
	 * and reloads the statistics.
	 */
	private boolean onlyAuthorCounted = false;// 只统计作者
	/**
	 * Either value makes loadIntentData open the comment list; openActivityDetail passes the first
	 * one to nested detail screens.
	 */
	private String eventMsgParamRequestCode = "eventMsgParam";
	private String eventCheckParamRequestCode = "eventCheckParam";
	/**
	 * Labels of the more menu currently shown; the popup handler looks up the tapped label by
	 * position in this list.
	 */
	private ArrayList<String> menuItems;
	/**
	 * Set after a like, a comment, an edit, a vote or a gold reward change; the back arrow and
	 * handleBack then return result 5009 to the caller.
	 */
	private boolean needRefresh;// 是否需要刷新

	@Override
	protected void onCreate(Bundle savedinstanced) {
		super.onCreate(savedinstanced);
		setContentView(R.layout.fresh_detail_activity_layout);
		// Views are bound first because loadIntentData immediately switches the lower list and
		// touches its icons and ListView.
		bindViews();
		// activityId is read here, so it must come before loadDetail and the privilege request,
		// which both send it.
		loadIntentData();
		loadDetail();
		setClickListeners();
		// Runs the privilege request for activityId; until its response arrives every privilege
		// flag stays false.
		clearActivityRef();
	}

	/*
	 * 检查权限
	 */
	private void clearActivityRef() {
		// Privilege codes are sent as a JSON list together with the record id, and the response is
		// parsed as a map from code to boolean.
		List<Integer> list = new ArrayList<Integer>();
		list.add(Privileges.CREATE_FEED.getCode());// 创建动态条目
		list.add(Privileges.READ_FEED.getCode());// 读取动态条目
		list.add(Privileges.WRITE_FEED.getCode());// 编辑动态条目
		list.add(Privileges.DELETE_FEED.getCode());// 删除动态条目
		list.add(Privileges.SHARE_FEED.getCode());// 分享动态条目
		list.add(Privileges.ALLOW_COMMENT.getCode());// 允许评论

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(list));
		params.put("objectId", activityId);

		HttpUtils.post("mobileApp/checkPrivilegesOn",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils
								.d("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							TypeToken<Map<Integer, Boolean>> token = new TypeToken<Map<Integer, Boolean>>() {
							};
							Map<Integer, Boolean> map = JsonUtils.fromJson(content,
									token);
							// The four flags are read from the response map at fixed numeric keys;
							// when the map itself is null all four become false.
							hasEditPrivilege = map != null ? map.get(403) : false;// 编辑动态权限
							hasDeletePrivilege = map != null ? map.get(404) : false;// 删除动态权限
							hasSharePrivilege = map != null ? map.get(405) : false;// 分享动态权限
							hasCommentPrivilege = map != null ? map.get(307) : false;// 评论权限
						}
					}
				});

	}

	/**
	 * 加载是否喜欢
	 */
	private void initPermissionLabels() {

		// Queries MyLike rows for this record created by the current user; any row means the user
		// already liked it, so the like button, its text and the assemble icon switch to the liked
		// look and liked becomes true. With no rows the default unliked look is left unchanged.
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", likeEntityName);
		params.put("fieldNames", likeFieldNames);
		params.put("criteria", String.format(
				" (objectId='%s') and (createdBy='%s') order by createdOn asc ",
				activityId, WiseApplication.getUserId()));

		HttpUtils.post("mobileApp/queryListView",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.d("response", response);
							listData = JsonUtils
									.toDynamicListEntity(response);
							// Only the first row is used, and its likeId is what a later unlike
							// deletes.
							if (listData.getData().size() > 0) {
								likeId = listData.getData().get(0)
										.get("likeId");

								likeButton
										.setBackgroundResource(R.drawable.iconfont_like_blue);
								likeText.setText(LocaleStrings.getString("hadLiked"));
								liked = true;
								assembleImage
										.setImageResource(R.drawable.iconfont_like_blue);
							}
						}
					}

				});
	}

	/**
	 * 获取评论、任务和提醒
	 */
	private void loadCounts() {
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", activityEntityName);
		params.put(
				"fieldNames",
				"commentCount@@@todoCount@@@taskCount@@@attachmentCount@@@likeCount@@@sharingCount@@@goldRewardCount");
		params.put("entityId", activityId);
		params.put("criteria", String.format(
				" (activityId='%s') order by createdOn desc ", activityId));

		HttpUtils.post("mobileApp/queryListView",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.d("response", response);
							listData = JsonUtils
									.toDynamicListEntity(response);

							// Every counter is parsed with Integer.parseInt from row 0, so the
							// response needs at least one row holding numeric strings for these
							// keys.
							int commentCount = Integer
									.parseInt(listData.getData().get(0)
											.get("commentCount"));

							todoCount = Integer.parseInt(listData.getData()
									.get(0).get("todoCount"));

							likeCount = Integer.parseInt(listData.getData()
									.get(0).get("likeCount"));

							goldRewardCount = Integer.parseInt(listData
									.getData().get(0).get("goldRewardCount"));

							setCountText(likeCount, likeCountText);

							setCountText(todoCount, moreCountText);

							setCountText(commentCount, commentCountText);

							setRewardCountText(goldRewardCount, rewardCountText);
						}
					}
				});
	}

	private void setCountText(int count, TextView textView) {
		textView.setText(count + "");
	}

	/**
	 * Same conversion as setCountText, kept separate for the gold reward label.
	 */
	private void setRewardCountText(int count, TextView textView) {
		textView.setText(count + "");
	}

	/**
	 * 获取意图信息
	 */
	private void loadIntentData() {
		// Both extras come from the launching Intent; openActivityDetail supplies them when this
		// screen opens itself for a related row.
		activityId = getIntent().getStringExtra("activityId");
		eventMsgParam = getIntent().getStringExtra("eventMsgParam");
		// Either request code opens the comment list; any other value is routed by
		// dispatchMsgParam.
		if (eventMsgParam.equals(eventMsgParamRequestCode)
				|| eventMsgParam.equals(eventCheckParamRequestCode)) {
			showCommentList();
		} else {
			this.dispatchMsgParam(eventMsgParam);
		}
	}

	/**
	 * 调度信息参数
	 */
	private void dispatchMsgParam(String param) {
		// All tab icons are hidden and the more icon shown first; task and sharing history keep
		// this icon, while the remind and gold reward loaders reset the icons themselves.
		hideAllIcons();
		moreImage.setVisibility(View.VISIBLE);

		// Any value other than the three named ones opens the gold reward list.
		if (param.equals("todoMsgParam")) {
			showRemindList();
		} else if (param.equals("taskMsgParam")) {
			showTaskList();
		} else if (param.equals("shareMsgParam")) {
			showSharingHistory();
		} else {
			// 打开赏金界面
			loadGoldRewardList();
		}
	}

	/**
	 * 绑定Views
	 */
	private void bindViews() {
		scrollView = (ScrollView) findViewById(R.id.fresh_detail_activity_scrollview);// 滚动条

		voiceGrid = (LinearLayout) findViewById(R.id.fresh_detail_activity_voice_gridview);// 语音

		attachGrid = (LinearLayout) findViewById(R.id.fresh_detail_activity_attach_gridview);// 附件

		photoGrid = (GridView) findViewById(R.id.fresh_detail_activity_photo_gridview);// 相册

		owningUserView = (TextView) findViewById(R.id.fresh_detail_activity_tvOwningUser);// 拥有者

		visitLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_visit_lay);

		signInIcon = (GoogleIconTextView) findViewById(R.id.fresh_detail_activity_sign_in_img);

		locationText = (TextView) findViewById(R.id.fresh_detail_activity_tvLocation);// 位置

		tagsText = (TextView) findViewById(R.id.fresh_detail_activity_tvTags);// 标签

		tagsLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_tags_lay);// 标签

		commentCountText = (TextView) findViewById(R.id.fresh_detail_activity_tvCommentCount);// 评论数

		likeText = (TextView) findViewById(R.id.fresh_detail_activity_like_tv);// 喜欢文字

		commentBgLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_comment_bg_lay);

		likeBgLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_like_bg_lay);

		commentLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_comment_lay);

		moreLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_more_lay);

		likeLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_like_lay);

		assembleImage = (ImageView) findViewById(R.id.fresh_detail_activity_assemble);

		headImage = (ImageView) findViewById(R.id.fresh_detail_activity_head);// 拥有者头像

		likeImage = (ImageView) findViewById(R.id.fresh_detail_activity_like_img);

		moreImage = (ImageView) findViewById(R.id.fresh_detail_activity_more_img);

		comImage = (ImageView) findViewById(R.id.fresh_detail_activity_com_img);

		systemCodeButton = (TextView) findViewById(R.id.fresh_detail_activity_systemCode_btn);// 左上类别按钮

		likeCountText = (TextView) findViewById(R.id.fresh_detail_activity_likeCount);// 喜欢数

		rewardCountText = (TextView) findViewById(R.id.fresh_detail_activity_rewardCount);// 赏金数

		likeButton = (Button) findViewById(R.id.fresh_detail_activity_assemble_btn);// 喜欢按钮

		editImage = (ImageView) findViewById(R.id.fresh_detail_activity_edit_img);

		moreCountText = (TextView) findViewById(R.id.fresh_detail_activity_moreCount);// 提醒数

		moreButtonImage = (ImageView) findViewById(R.id.fresh_detail_activity_more);// 更多

		backImage = (ImageView) findViewById(R.id.fresh_detail_activity_back_img);// 返回

		fileInformLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_file_inform_lay);// 图片评论整体layout

		titleText = (TextView) findViewById(R.id.fresh_detail_activity_title_tv);// 标题

		commentImage = (ImageView) findViewById(R.id.fresh_detail_activity_comment);// 评论按钮

		rootLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_lay);

		listView = (ListView) findViewById(R.id.fresh_detail_activity_lv);// 评论list

		emptyText = (TextView) findViewById(R.id.fresh_detail_activity_emptyText);

		createdOnText = (TextView) findViewById(R.id.fresh_detail_activity_tvCreatedOn);// 创建时间

		// Resets the scroll position to the top once the views are bound.
		scrollView.smoothScrollTo(0, 0);

		moreBgLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_more_bg_lay);

		rewardLay = (LinearLayout) findViewById(R.id.fresh_detail_activity_reward_lay);

		goldRewardButton = (RelativeLayout) findViewById(R.id.fresh_detail_activity_gold_reward);// 出售赏金按钮

		rewardLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_reward_layout);

		goldRewardImage = (ImageView) findViewById(R.id.fresh_detail_activity_gold_reward_img);// 赏金图标

		// 动态管理-工作汇报详情
		reportTime = (TextView) findViewById(R.id.fresh_detail_activity_report_time);// 汇报日期
		sumUpLabel = (TextView) findViewById(R.id.fresh_detail_activity_sum_up);// 总结
		sumUpContent = (AtAndFaceTextView) findViewById(R.id.fresh_detail_activity_sum_up_content);// 总结内容
		planLabel = (TextView) findViewById(R.id.fresh_detail_activity_plan);// 计划
		planContent = (AtAndFaceTextView) findViewById(R.id.fresh_detail_activity_plan_content);// 计划内容
		goldRewardValue = (TextView) findViewById(R.id.fresh_detail_activity_gold_reward_value);// 赏金分
		goldRewardLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_gold_reward_layout);// 赏金layout
		endTimeLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_end_time_layout);// 结束时间layout
		endTime = (TextView) findViewById(R.id.fresh_detail_activity_end_time);// 结束时间
		voteButton = (TextView) findViewById(R.id.fresh_detail_activity_vote_btn);// 投票按钮
		reportApproverLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_item_report_approver);// 汇报人
		itemUserText = (TextView) findViewById(R.id.fresh_detail_activity_item_user_tv);// 汇报人姓名
		itemState = (TextView) findViewById(R.id.fresh_detail_activity_item_state);// 汇报状态
		voteOptionList = (NoScrollListView) findViewById(R.id.fresh_detail_activity_vote_option_no_scroll_list_view);// 投票列表
		goldGainerLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_gold_gainer_layout);// 赏金得主
		goldGainerText = (TextView) findViewById(R.id.fresh_detail_activity_gold_gainer_tv);
		voteUsersLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_vote_users_layout);// 投票情况layout
		notVoteUsersLabel = (TextView) findViewById(R.id.fresh_detail_activity_not_vote_users_label);// 未投票label
		notVoteUsersValue = (TextView) findViewById(R.id.fresh_detail_activity_not_vote_users_value);
		votedUsersLabel = (TextView) findViewById(R.id.fresh_detail_activity_voted_users_label);// 已投票label
		votedUsersValue = (TextView) findViewById(R.id.fresh_detail_activity_voted_users_value);
		voteUsersEmptyText = (TextView) findViewById(R.id.fresh_detail_activity_vote_users_empty_tv);// 投票情况empty
		personnelNumLabel = (TextView) findViewById(R.id.fresh_detail_activity_item_state_personnel_num_label);// 人员数量
		personnelLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_item_state_personnel_layout);// 人员统计
		noticeEndTime = (TextView) findViewById(R.id.fresh_detail_activity_notice_end_time);// 阅读截止时间
		reportStatisticsLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_report_statistics_items_layout);// 统计结果
		reportLastView = (TextView) findViewById(R.id.fresh_detail_activity_report_statistics_items_reportLastView);// 统计结果
		// The filter label starts in its default wording; loadReportStatistics swaps the wording
		// each time onlyAuthorCounted toggles.
		filterText = (TextView) findViewById(R.id.fresh_detail_activity_edit_statistical_filtering);// 过滤按钮
		filterText
				.setText(LocaleStrings.getString("onlyTheAuthorIsCounted"));
	}

	/*
	 * 设置点击监听
	 */
	private void setClickListeners() {
		// Every view registered here is dispatched by id in onClick; a view added here needs a
		// matching case there or it falls to default and does nothing.
		commentImage.setOnClickListener(this);
		moreButtonImage.setOnClickListener(this);
		backImage.setOnClickListener(this);
		editImage.setOnClickListener(this);
		assembleImage.setOnClickListener(this);
		moreCountText.setOnClickListener(this);

		likeBgLayout.setOnClickListener(this);
		commentBgLayout.setOnClickListener(this);
		moreBgLayout.setOnClickListener(this);
		owningUserView.setOnClickListener(this);
		headImage.setOnClickListener(this);

		moreLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		likeCountText.setOnClickListener(this);
		likeLayout.setOnClickListener(this);

		rewardLay.setOnClickListener(this);
		goldRewardButton.setOnClickListener(this);
		personnelNumLabel.setOnClickListener(this);
		itemUserText.setOnClickListener(this);
		goldGainerText.setOnClickListener(this);

	}

	/**
	 * 加载动态详情
	 */
	private void loadDetail() {
		// A loading dialog covers the whole request and is dismissed first thing in the response
		// handler, before success or error is checked.
		DialogUtils2.createLoadingDialog(
				this).show();

		RequestParams params = new RequestParams();

		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", activityEntityName);
		// Fields are joined with @@@. The handler below also reads keys that are not in this list,
		// such as owningUser-value, myAvatar, sharingAt, attachmentFileSizes and voiceDurations.
		params.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@"
						+ "attachmentFileUrl@@@reminderTime@@@owningUser@@@isPrivate@@@endTime@@@beginTime@@@"
						+ "commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@"
						+ "tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@"
						+ "deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@"
						+ "votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@"
						+ "reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@"
						+ "noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		params.put("entityId", activityId);
		// The record id goes both into entityId and into the where clause, filled in by
		// String.format.
		params.put("criteria", String.format(
				" (activityId='%s') order by createdOn desc ", activityId));

		HttpUtils.post("mobileApp/queryListView",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						DialogUtils2.dismissLoadingDialog();
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.d("response", response);
							listData = JsonUtils
									.toDynamicListEntity(response);
							// A missing or empty result is treated as deleted or not visible: the
							// user gets a toast and the screen closes before anything is bound or
							// any follow-up request starts.
							if (listData == null
									|| (listData.getData() == null || listData
											.getData().size() < 1)) {
								ToastUtils
										.showToast(
												FreshDetailActivity.this,
												LocaleStrings
														.getString("recordHadBeenDeletedOrPermissionDenied"));
								finish();
								return;
							}

							// Hands the parsed record to DynamicViewBinder together with the
							// fresh_detail_activity_ id prefix and the root layout, before the
							// manual binding below.
							DynamicViewBinder.bind(listData,
									"fresh_detail_activity_", rootLayout);

							modifiedOn = listData.getData().get(0)
									.get("modifiedOn");

							// Multi-value fields are passed through replaceSeparator with ||| and
							// later split on FileDownloader.SEPARATOR, so each URL list and its
							// size or duration list must split into entries in the same order.
							String voiceUrls = StringUtils.replaceSeparator(
									listData.getData().get(0)
											.get("voiceFileUrl"), "|||");

							String photoUrls = StringUtils.replaceSeparator(
									listData.getData().get(0)
											.get("photoFileUrl"), "|||");

							String attachmentUrls = StringUtils.replaceSeparator(
									listData.getData().get(0)
											.get("attachmentFileUrl"), "|||");

							String tagsDisplayName = listData.getData().get(0)
									.get("tags");// 加载关联的标签

							String sharingDisplayName = listData.getData()
									.get(0).get("sharingAt");// 分享时at的人的集合

							String activityContentStr = listData.getData()
									.get(0).get("content");// 取出动态内容

							String creatorAvatar = listData.getData().get(0)
									.get("myAvatar");// 取出创建者头像

							// 定位需要
							String locationDataStr = listData.getData().get(0)
									.get("locationData");

							String location = listData.getData().get(0)
									.get("location");

							// 发表人ID
							owningUserId = listData.getData().get(0)
									.get("owningUser-value");

							String attachmentFileSizes = StringUtils.replaceSeparator(
									listData.getData().get(0)
											.get("attachmentFileSizes"), "|||");
							String voiceDurations = StringUtils.replaceSeparator(
									listData.getData().get(0)
											.get("voiceDurations"), "|||");
							String reportStartTime = listData.getData().get(0)
									.get("reportStartTime");
							String reportEndTime = listData.getData().get(0)
									.get("reportEndTime");

							String askRewardValue = listData.getData().get(0)
									.get("askRewardValue");// 总赏金
							String voteDeadline = listData.getData().get(0)
									.get("voteDeadline");// 投票结束时间
							String noticeDeadline = listData.getData().get(0)
									.get("noticeDeadline");// 阅读结束时间
							String reportApprover = listData.getData().get(0)
									.get("reportApprover");// 汇报人
							reportApproverId = listData.getData().get(0)
									.get("reportApprover-value");// 汇报人id
							String reportStatus = listData.getData().get(0)
									.get("reportStatus");// 汇报状态
							String voteOptions = listData.getData().get(0)
									.get("voteOptions");// 投票选项
							String voteMultLimit = listData.getData().get(0)
									.get("voteMultLimit");// 投票数量
							String askRewardUser = listData.getData().get(0)
									.get("askRewardUser");// 赏金得主
							String votePrivate = listData.getData().get(0)
									.get("votePrivate");
							String voteUserAndUnit = listData.getData().get(0)
									.get("voteUserAndUnit");// 投票人员
							String voteUserAndUnitValue = listData.getData()
									.get(0).get("voteUserAndUnit-value");// 投票人员id
							String voteSuccessUserAndUnit = listData.getData()
									.get(0).get("voteSuccessUserAndUnit");// 已投票人员
							String voteSuccessUserAndUnitValue = listData
									.getData().get(0)
									.get("voteSuccessUserAndUnit-value");
							String noticeReceiptUserAndUnit = listData
									.getData().get(0)
									.get("noticeReceiptUserAndUnit");// 需回执人员
							String noticeReadUserAndUnit = listData.getData()
									.get(0).get("noticeReadUserAndUnit");// 已回执人员
							askRewardUserId = listData.getData().get(0)
									.get("askRewardUser-value");

							// The raw content is first shown as the body; for report types it is
							// replaced below by the parsed summary or hidden.
							sumUpContent.setContentWithAt(activityContentStr,
									sharingDisplayName);
							// The "-1" marker means no title yet; the report cases test it to keep
							// a title set by an earlier case they fell through from.
							String title = "-1";
							// freshType must be a numeric string, since parseInt throws otherwise.
							freshType = Integer.parseInt(listData.getData()
									.get(0).get("freshType"));// 动态管理类别
							switch (freshType) {
							case 0:
								title = LocaleStrings.getString("freshTypeShare");
								break;
							case 1:
								title = LocaleStrings.getString("freshTypeAsk");
								// For asks the reward row shows only when a reward value exists,
								// and the winner row only when a winner id is also set.
								if (!TextUtils.isEmpty(askRewardValue)) {
									goldRewardValue.setText(askRewardValue);
									goldRewardLayout.setVisibility(View.VISIBLE);
									if (!TextUtils.isEmpty(askRewardUserId)) {
										goldGainerLayout
												.setVisibility(View.VISIBLE);
										goldGainerText.setText(askRewardUser);
									}
								}
								break;
							case 2:
								title = LocaleStrings.getString("freshTypeVote");
								endTimeLayout.setVisibility(View.VISIBLE);
								voteButton.setVisibility(View.VISIBLE);
								voteOptionList.setVisibility(View.VISIBLE);
								// The record id rides on the button tag; setupVoteOptions makes
								// the vote adapter the button's click listener.
								voteButton.setTag(activityId);
								// Options arrive as a JSON list and voteMultLimit must be numeric.
								// The user counts as having voted when their id appears anywhere
								// in the voted-id string.
								List<FreshVoteOptionEntity> voteOptionList = JsonUtils
										.fromJson(voteOptions,
												new TypeToken<List<FreshVoteOptionEntity>>() {
												});
								setupVoteOptions(
										voteOptionList,
										FreshDetailActivity.this.voteOptionList,
										listData.getData().get(0)
												.get("voteType"), Integer
												.parseInt(voteMultLimit),
										voteSuccessUserAndUnitValue
												.indexOf(WiseApplication
														.getUserId()) > -1,
										voteButton);
								// 获取已投票人员
								String voteSuccessNames = voteSuccessUserAndUnit
										.replace(",", "、");
								// Names not yet voted are the invited names minus the voters, and
								// voted names just swap commas for 、. For invited "A, B, C" and
								// voters "B" this gives "A、C" and "B".
								String voteUsersNames = filterNames(
										voteUserAndUnit,
										voteSuccessUserAndUnit, false);
								personnelLayout.setVisibility(View.VISIBLE);
								// 非公开且不是发起人时，不显示已投票和未投票人员
								if (!"0".equals(votePrivate)
										&& !owningUserId.equals(WiseApplication
												.getUserId())) {
									// When votePrivate is anything but "0", both name lists are
									// hidden from everyone except the owner, matched by user id,
									// and the empty text is shown instead.
									notVoteUsersLabel.setVisibility(View.GONE);
									notVoteUsersValue.setVisibility(View.GONE);
									votedUsersLabel.setVisibility(View.GONE);
									votedUsersValue.setVisibility(View.GONE);
									voteUsersEmptyText
											.setVisibility(View.VISIBLE);
								} else {
									// 未投票
									if (TextUtils.isEmpty(voteUsersNames)) {
										notVoteUsersLabel
												.setVisibility(View.GONE);
										notVoteUsersValue
												.setVisibility(View.GONE);
									} else {
										notVoteUsersLabel
												.setVisibility(View.VISIBLE);
										notVoteUsersValue
												.setVisibility(View.VISIBLE);
										notVoteUsersLabel
												.setText(LocaleStrings
														.getString("noVote"));
										notVoteUsersValue
												.setText(voteUsersNames);
									}
									// 已投票
									if (TextUtils
											.isEmpty(voteSuccessNames)) {
										votedUsersLabel
												.setVisibility(View.GONE);
										votedUsersValue
												.setVisibility(View.GONE);
									} else {
										votedUsersLabel
												.setVisibility(View.VISIBLE);
										votedUsersValue
												.setVisibility(View.VISIBLE);
										votedUsersLabel
												.setText(LocaleStrings
														.getString("haveVoted"));
										votedUsersValue
												.setText(voteSuccessNames);
									}
								}
								// Shows the voted count and the invited count using
								// countOccurrences, which counts the items in a comma list; voters
								// "u1,u2" out of "u1,u2,u3" fill the format with 2 and 3.
								personnelNumLabel
										.setText(String
												.format(LocaleStrings
														.getString("votePersonnelDetail"),
														countOccurrences(
																voteSuccessUserAndUnitValue,
																","),
														countOccurrences(
																voteUserAndUnitValue,
																",")));
								// byTheEndOf is a format string that takes the vote deadline.
								endTime.setText(String.format(
										LocaleStrings.getString("byTheEndOf"),
										voteDeadline));
								break;
							case 3:
								title = LocaleStrings.getString("freshTypeNotice");
								// 获取已回执人员
								String noticeReadNames = noticeReadUserAndUnit.replace(
												",", "、");
								// Names not yet receipted are those needing a receipt minus those
								// who already gave one, computed as in the vote case.
								String noticeReceiptUsersNames = filterNames(
										noticeReceiptUserAndUnit,
										noticeReadUserAndUnit, false);
								personnelLayout.setVisibility(View.VISIBLE);
								// With no receipt list the count label is hidden and neither name
								// list is filled; otherwise both lists are relabelled with receipt
								// wording.
								if (TextUtils.isEmpty(noticeReceiptUserAndUnit)) {
									personnelNumLabel.setVisibility(View.GONE);
								} else {
									personnelNumLabel
											.setVisibility(View.VISIBLE);
									// Counts read receipts against required receipts in the same
									// way as the vote counts.
									personnelNumLabel
											.setText(String
													.format(LocaleStrings
															.getString("checkPersonnelDetail"),
															countOccurrences(
																	noticeReadUserAndUnit,
																	","),
															countOccurrences(
																	noticeReceiptUserAndUnit,
																	",")));
									// 已回复
									if (TextUtils
											.isEmpty(noticeReadNames)) {
										votedUsersLabel
												.setVisibility(View.GONE);
										votedUsersValue
												.setVisibility(View.GONE);
									} else {
										votedUsersLabel
												.setText(LocaleStrings
														.getString("returnedReceipt"));
										votedUsersValue
												.setText(noticeReadNames);
									}
									// 未回复
									if (TextUtils
											.isEmpty(noticeReceiptUsersNames)) {
										notVoteUsersLabel
												.setVisibility(View.GONE);
										notVoteUsersValue
												.setVisibility(View.GONE);
									} else {
										notVoteUsersLabel
												.setText(LocaleStrings
														.getString("noReceipt"));
										notVoteUsersValue
												.setText(noticeReceiptUsersNames);
									}
								}
								noticeEndTime.setText(String.format(
										LocaleStrings.getString("byTheEndOf"),
										noticeDeadline));
								break;
							case 4:
								// Cases 4, 5 and 6 fall through: 4 sets the week title, 5 sets the
								// month title only if none is set yet, 6 does the same for the day
								// title, and all three share the report rendering below. For
								// freshType 5 the title becomes the month title and the day check
								// is skipped.
								title = LocaleStrings.getString("freshTypeWeekReport");
							case 5:
								if ("-1".equals(title)) {
									title = LocaleStrings
											.getString("freshTypeMonthReport");
								}
							case 6:
								if ("-1".equals(title)) {
									title = LocaleStrings.getString("freshTypeDayReport");
								}
								// Report content is JSON holding a summary and a plan; each part
								// and its label show only when that part is non-empty, with the
								// label taken from getReportLabel for this type.
								FreshReportContent planSumUpEntity = JsonUtils.fromJson(activityContentStr, new TypeToken<FreshReportContent>() {});
								planContent.setVisibility(View.VISIBLE);
								// 汇报概述
								sumUpLabel.setVisibility(View.VISIBLE);// 显示汇报概述label
								planLabel.setVisibility(View.VISIBLE);// 显示计划概述label
								reportTime.setVisibility(View.VISIBLE);// 展开汇报日期
								reportApproverLayout.setVisibility(View.VISIBLE);// 汇报人
								if (TextUtils.isEmpty(planSumUpEntity.getSumUp())) {
									sumUpContent.setVisibility(View.GONE);
									sumUpLabel.setVisibility(View.GONE);
								} else {
									sumUpContent.setVisibility(View.VISIBLE);//展开汇报概述
									sumUpLabel.setVisibility(View.VISIBLE);//汇报概述显示
									sumUpLabel.setText(getReportLabel(Integer.parseInt(listData.getData().get(0).get("freshType")), true));
									sumUpContent.setContentWithAt(planSumUpEntity.getSumUp(), sharingDisplayName);
								}
								if (TextUtils.isEmpty(planSumUpEntity.getPlan())) {
									planContent.setVisibility(View.GONE);
									planLabel.setVisibility(View.GONE);
								} else {
									planContent.setVisibility(View.VISIBLE);//展开计划安排
									planLabel.setVisibility(View.VISIBLE);//计划概述显示
									planLabel.setText(getReportLabel(Integer.parseInt(listData.getData().get(0).get("freshType")), false));
									planContent.setContentWithAt(planSumUpEntity.getPlan(), sharingDisplayName);
								}
								itemUserText.setText(reportApprover);
								// Status "0" shows the pending text and background; any other
								// status shows the commented text and background.
								if ("0".endsWith(reportStatus)) {
									itemState.setText(LocaleStrings.getString("noComment"));
									itemState.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
								} else {
									itemState.setText(LocaleStrings.getString("commented"));
									itemState.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
								}
								// Both times need at least ten characters; only the date part
								// before index 10 is shown, and the two dates are joined by " ~ ".
								reportTime.setText(reportStartTime.substring(0,10) + " ~ " + reportEndTime.substring(0,10));
								// Only report types reach this call; loadReportStatistics maps
								// them to day, week or month.
								loadReportStatistics(freshType);// 加载统计结果
								break;
							}

							// The same title fills the top-left category button and the header.
							systemCodeButton.setText(title);
							titleText.setText(title);

							// 展示相册
							if (photoUrls != null && !"".equals(photoUrls)) {
								// 确定photos view可见
								photoGrid.setVisibility(View.VISIBLE);
								// Photos need only URLs; attachments and voices below also need
								// their size or duration lists, and each pair of lists is split in
								// parallel.
								String[] photoUrlArr = photoUrls
										.split(FileDownloader.SEPARATOR);
								setupPhotoGrid(photoUrlArr, photoGrid);
							}

							// 展示附件
							if (attachmentUrls != null
									&& !"".equals(attachmentUrls)
									&& attachmentFileSizes != null
									&& !"".equals(attachmentFileSizes)) {
								attachGrid.setVisibility(View.VISIBLE);
								String[] attachUrlArr = attachmentUrls
										.split(FileDownloader.SEPARATOR);
								String[] attachFileSizeArr = attachmentFileSizes
										.split(FileDownloader.SEPARATOR);
								// Size entry i pairs with URL entry i, so the size list must split
								// into at least as many entries as the URL list.
								addAttachViews(attachUrlArr, attachFileSizeArr,
										attachGrid);
							}

							// 展示语音
							if (voiceUrls != null && !"".equals(voiceUrls)
									&& voiceDurations != null
									&& !"".equals(voiceDurations)) {
								voiceGrid.setVisibility(View.VISIBLE);
								String[] voiceUrlArr = voiceUrls
										.split(FileDownloader.SEPARATOR);
								String[] voiceDurationArr = voiceDurations
										.split(FileDownloader.SEPARATOR);
								addVoiceViews(voiceUrlArr, voiceDurationArr,
										voiceGrid);
							}

							// createdOnText is a view, so this check only rules out null; the time
							// shown is relative to modifiedOn, not to the creation time.
							if (createdOnText != null
									&& !createdOnText.equals("")) {
								setTimeText(createdOnText, modifiedOn);
							}

							// The tags row shows only for non-empty tags; the tags text itself is
							// switched separately by setVisibilityByField below.
							if (!("".equals(tagsDisplayName))
									&& tagsDisplayName != null) {
								tagsLayout.setVisibility(View.VISIBLE);
							} else {
								tagsLayout.setVisibility(View.GONE);
							}

							// 设置位置信息可见性
							setVisibilityByField(signInIcon, "location",
									listData);

							setVisibilityByField(visitLayout, "location",
									listData);

							setVisibilityByField(locationText, "location",
									listData);

							setVisibilityByField(tagsText, "tags", listData);

							// Registers the map click handler and reveals the media container for
							// each non-empty media list.
							setupLocation(voiceUrls, photoUrls, attachmentUrls,
									locationDataStr, location);

							// Counts, own-like state and the avatar load only after a valid
							// record, so a deleted or hidden record never triggers these requests.
							loadCounts();

							initPermissionLabels();// 加载是否已喜欢

							loadAvatar(creatorAvatar, headImage);

						}
					}
				});
	}

	/**
	 * 计算某个字符串在另外一个字符串中出现的次数加一，空字符串返回0
	 */
	private int countOccurrences(String text, String separator) {
		// Returns 0 for empty text, otherwise 1 plus the number of separator hits, which is the
		// number of items in a separated list. For "a,b,c": count starts at 1, the hit at 1 gives
		// 2, the search resumes at 2, the hit at 3 gives 3, and the search from 4 finds nothing,
		// so 3 is returned.
		int count = 0; // 次数
		if (!TextUtils.isEmpty(text)) {
			count = 1;
			for (int index = 0;; index++) {
				int num = text.indexOf(separator, index);
				if (num == -1) {
					break;
				}
				index = num;
				count++;
			}
		}
		return count;
	}

	/**
	 * 过滤名字
	 *
	 * @param str1
	 *            以逗号分隔的人员
	 * @param str2
	 *            用于比较的人员
	 * @param bln
	 *            true时保留str2中的人员，false时保留不在str2中的人员
	 * @return 以顿号连接的人员
	 */
	private String filterNames(String str1, String str2, boolean bln) {
		// Names are trimmed before the test and kept in str1 order, and the trailing 、 is removed
		// at the end. For str1 "A, B" and str2 "B" with bln false the result is "A"; an empty str1
		// gives an empty result. Neither string may be null.
		StringBuffer sb = new StringBuffer();
		String[] people = str1.split(",");
		for (String person : people) {
			person = person.trim();
			// 是否是str2中的人员
			if (bln) {
				if (str2.indexOf(person) > -1) {
					sb.append(person).append("、");
				}
			} else {
				if (str2.indexOf(person) == -1) {
					sb.append(person).append("、");
				}
			}
		}

		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length());
		}

		return sb.toString();
	}

	/**
	 * 获取汇报label
	 */
	private String getReportLabel(int fresh, boolean bln) {
		// bln picks the summary label when true and the plan label when false, for report types 4,
		// 5 and 6; any other type returns "-1".
		String reportLabel = "-1";
		switch (fresh) {
		case 4:
			reportLabel = bln ? LocaleStrings.getString("summaryThisWeek") : LocaleStrings.getString("planOfNextWeek");
			break;
		case 5:
			reportLabel = bln ? LocaleStrings.getString("summaryThisMonth") : LocaleStrings.getString("planOfNextMonth");
			break;
		case 6:
			reportLabel = bln ? LocaleStrings.getString("summaryToday") : LocaleStrings.getString("planOfTomorrow");
			break;
		}
		return reportLabel;
	}

	/**
	 * 隐藏所有符号
	 */
	private void hideAllIcons() {
		// Resets the four tab indicators; each list switcher calls this and then shows its own
		// icon.
		likeImage.setVisibility(View.GONE);
		comImage.setVisibility(View.GONE);
		moreImage.setVisibility(View.GONE);
		goldRewardImage.setVisibility(View.GONE);
	}

	// 设置投票列表的内容
	private void setupVoteOptions(List<FreshVoteOptionEntity> voteOptionList,
			NoScrollListView voteOptionListView, String votType, int votLimit,
			boolean ifUserVoteSuccess, TextView voteButton) {
		// The adapter gets this activity as its FreshVoteCallback, whose onVoteUpdated reloads the
		// whole detail, and it also serves as the click listener for the option rows.
		FreshVoteListAdapter adapter = new FreshVoteListAdapter(this,
				voteOptionList, votType, votLimit, ifUserVoteSuccess,
				FreshDetailActivity.this);
		voteOptionListView.setAdapter(adapter);
		voteOptionListView.setOnItemClickListener(adapter);
		// A user who already voted gets a disabled button labelled as voted; otherwise the button
		// is enabled and its click goes to the adapter.
		if (ifUserVoteSuccess) {
			voteButton.setEnabled(false);
			voteButton.setText(LocaleStrings.getString("haveVoted"));
		} else {
			voteButton.setEnabled(true);
			voteButton.setText(LocaleStrings.getString("btnVote"));
			voteButton.setOnClickListener(adapter);
		}
	}

	// 添加附件
	private void addAttachViews(String[] attachUrlArr,
			String[] attachFileSizeArr, LinearLayout attachGrid) {
		// Existing children are removed so that reloading the detail or rebinding a recycled
		// comment row does not stack attachment views.
		if (attachGrid != null) {
			attachGrid.removeAllViews();// 移除view
		}
		for (int i = 0, len = attachUrlArr.length; i < len; i++) {
			AttachView attachView = new AttachView(this);

			attachView.setAttachUrl(attachUrlArr[i]);

			// Sizes are parsed as long, so a non-numeric size entry throws.
			attachView.setFileSize((Long.parseLong(attachFileSizeArr[i])));

			attachView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL is read back from the tapped view, so each attachment view downloads
					// its own file.
					downloadAttachment(((AttachView) v).getAttachUrl());
				}

			});

			attachGrid.addView(attachView);
		}
	}

	private void addVoiceViews(String[] voiceUrlArr, String[] voiceDurationArr,
			LinearLayout voiceGrid) {
		if (voiceGrid != null) {
			voiceGrid.removeAllViews();
		}
		for (int i = 0, len = voiceUrlArr.length; i < len; i++) {
			// Declared final so the click listener can reach this view's URL and icon.
			final VoiceView voiceView = new VoiceView(this);
			voiceView.setVoiceDuration(voiceDurationArr[i]);
			voiceView.setVoiceUrl(voiceUrlArr[i]);

			voiceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}

			});
			voiceGrid.addView(voiceView);
		}
	}

	private void loadVoice(String voiceUrl, ImageView iconImg) {

		// Voices are looked up in the tempVoice cache first; only on a miss are they downloaded
		// into that cache and played from the returned path.
		String voiceCachedPath = FileCache.getCachedFilePath("tempVoice", voiceUrl);

		if (voiceImageLoader == null) {
			voiceImageLoader = new VoicePlayer(iconImg);
		}

		// A new ImageLoadTask bound to the tapped icon is created on every tap and stored in the
		// field, which the download callback reads when it fires.
		voiceLoadTask = new ImageLoadTask(iconImg);

		if (voiceCachedPath != null) {
			voiceImageLoader.play(voiceCachedPath, voiceLoadTask);
		} else {
			FileDownloader.download(this, voiceUrl,
					"tempVoice", null,

					new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] fileData, String path) {
							voiceImageLoader.play(path, voiceLoadTask);
						}

					}, null, null, false, null);
		}

	}

	/*
	 * 处理相册
	 */
	private void setupPhotoGrid(final String[] photoUrls, GridView photoGrid) {

		// Used for the detail and for comment rows; the listener captures this call's URL array,
		// so each grid opens its own photos.
		photoGrid.setAdapter(new EventListPhotoGridViewAdapter(this, photoUrls));

		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FreshDetailActivity.this,
						EventBigImgsActivity.class);
				// The image viewer receives the tapped index together with the full URL array.
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设置创建时间
	 */
	private void setTimeText(TextView createdOnText, String modifiedOnStr) {
		// The character at index 10, the separator after a yyyy-MM-dd style date prefix, is passed
		// along with the string; an empty or null value clears and hides the view.
		if (modifiedOnStr != null && !"".equals(modifiedOnStr)) {
			createdOnText.setVisibility(View.VISIBLE);
			DateUtils.setRelativeTimeShort(createdOnText, modifiedOnStr,
					modifiedOnStr.substring(10, 11));
		} else {
			createdOnText.setText("");
			createdOnText.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示创建者头像
	 */
	private void loadAvatar(String creatorAvatar, ImageView headImage) {
		// The tag is set to the download URL before loading starts; with no avatar the default
		// image is used.
		if (creatorAvatar != null && !"".equals(creatorAvatar)) {
			headImage.setTag(FileDownloader.buildDownloadUrl(creatorAvatar));
			ImageLoader.loadImage(this, headImage, creatorAvatar,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			headImage.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * 设置地理信息
	 */
	private void setupLocation(String voiceUrls, String photoUrls,
			String attachUrls, final String locationData,
			final String location) {

		// The handler is registered on every detail load. Coordinates from locationData win over
		// the plain address, and the search type tells the map screen which extras to read.
		visitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String searchType = "-1";
				String longi = null;
				String lati = null;
				String address = null;

				if (locationData != null && !"".equals(locationData)) {
					// Item 0 is the longitude and item 1 the latitude; both are parsed with
					// Float.valueOf when the intent is built, so the pair must be numeric.
					longi = locationData.split(",")[0];
					lati = locationData.split(",")[1];
					searchType = "CoordinateSearch";
				} else {
					address = location;
					searchType = "AddressSearch";
				}

				Intent intent = new Intent(FreshDetailActivity.this,
						ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude", Float.valueOf(longi));
					intent.putExtra("latitude", Float.valueOf(lati));
				} else {
					intent.putExtra("address", address);
				}

				intent.putExtra("searchType", searchType);
				startActivity(intent);
				ActivityTransition.enter(FreshDetailActivity.this);
			}
		});

		// Any non-empty media list reveals the shared file container as well as its own grid.
		if (voiceUrls != null && !"".equals(voiceUrls)) {
			fileInformLayout.setVisibility(View.VISIBLE);
			voiceGrid.setVisibility(View.VISIBLE);// 语音显示
		}

		if (photoUrls != null && !"".equals(photoUrls)) {
			fileInformLayout.setVisibility(View.VISIBLE);
			photoGrid.setVisibility(View.VISIBLE);// 照片显示
		}

		if (attachUrls != null && !"".equals(attachUrls)) {
			fileInformLayout.setVisibility(View.VISIBLE);
			attachGrid.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * 设置可见性
	 */
	private void setVisibilityByField(View view, String fieldName,
			DynamicListViewJsonEntity contactListData) {
		// Reads row 0 of the given entity; null and empty values both hide the view.
		String field = contactListData.getData().get(0).get(fieldName);
		if (field != null && !"".equals(field)) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/*
	 * 下载附件
	 */
	private void downloadAttachment(String attachmentUrl) {
		// Downloads into tempAttachment and opens the file on success. The progress dialog is
		// created on the first progress event, then dismissed and cleared on success so the next
		// download creates a new one.
		FileDownloader.download(this, attachmentUrl,
				"tempAttachment", null,

				new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] fileData, String filePath) {

						if (downloadDialog != null) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}

						openFile(filePath, true);
					}
				},

				new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}

						ToastUtils.showToast(FreshDetailActivity.this,
								LocaleStrings.getString("fileDownloadFailed"));
					}
				},

				new DownloadProgressCallback() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// Only the first progress event creates the dialog; later events reuse it.
						if (downloadDialog == null) {
							downloadDialog = DialogUtils2.showProgressDialog(
									FreshDetailActivity.this, false);
						}
					}
				}, false, null);
	}

	/**
	 * 打开文件
	 */
	private void openFile(String filePath, boolean isApp) {
		// isApp is passed through to FileOpener unchanged; this class calls it only with true.
		FileOpener fileOpener = new FileOpener(this);
		fileOpener.openFile(this, filePath, isApp);
	}

	/**
	 * 删除活动
	 */
	private void deleteActivity() {
		// Deletes the whole record; on success the caller gets result 5008 with the deleted id,
		// and the screen backs out with the exit transition.
		RequestParams params = new RequestParams();
		params.put("entityId", activityId);

		HttpUtils.post("mobileApp/delete", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.d(
								"AsyncHttpClient", response);

						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							Intent intent = new Intent();
							intent.putExtra("activityId", activityId);
							setResult(5008, intent);
							onBackPressed();
							ActivityTransition
									.exit(FreshDetailActivity.this);
						}
					}
				});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// The base class sees the click first; then the view id chooses the action.
		super.onClick(v);

		switch (v.getId()) {

		// Opens the share picker in NewEventShare mode with the lists stored from the last share
		// result, under request 1019.
		case R.id.event_comment_share_img:
			Intent shareIntent = new Intent(this, EventShareActivity.class);
			shareIntent.putExtra("shareType", "NewEventShare");

			shareIntent.putExtra("userIdsList", userIdsList);
			shareIntent.putExtra("bizUnitIdsList", bizUnitIdsList);
			shareIntent.putExtra("displayNameList", displayNameList);
			shareIntent.putExtra("bizUnitNameList", bizUnitNameList);
			startActivityForResult(shareIntent, 1019);
			ActivityTransition.enter(this);
			break;

		case R.id.fresh_detail_activity_back_img:
			// 返回
			if(needRefresh) {
				setResult(5009);
			}
			finish();
			break;

		// The avatar, owner name, winner name and approver name all open a home page, each with
		// its own stored user id.
		case R.id.fresh_detail_activity_head:
			// 拥有者头像
			openHomePage(owningUserId);
			break;

		case R.id.fresh_detail_activity_tvOwningUser:
			// 打开主页
			openHomePage(owningUserId);
			break;

		case R.id.fresh_detail_activity_gold_gainer_tv:
			// 打开主页
			openHomePage(askRewardUserId);
			break;

		case R.id.fresh_detail_activity_item_user_tv:
			// 打开主页
			openHomePage(reportApproverId);
			break;

		case R.id.fresh_detail_activity_item_state_personnel_num_label:
			// The personnel count label toggles the panel holding the voted and not-voted name
			// lists.
			if (voteUsersLayout.getVisibility() == View.VISIBLE) {
				voteUsersLayout.setVisibility(View.GONE);
			} else {
				voteUsersLayout.setVisibility(View.VISIBLE);
			}

			break;

		// The like row, the assemble icon and the like count all open the like list.
		case R.id.fresh_detail_activity_like_lay:
			// 打开喜欢列表
			showLikeList();
			break;

		case R.id.fresh_detail_activity_assemble:
			// 打开喜欢列表
			showLikeList();
			break;

		case R.id.fresh_detail_activity_likeCount:
			// 打开喜欢列表
			showLikeList();
			break;

		// 赏金点击事件
		case R.id.fresh_detail_activity_reward_lay:
			// 打开赏金列表
			loadGoldRewardList();
			break;

		// 评论点击事件
		case R.id.fresh_detail_activity_comment_lay:
			// 打开评论列表
			showCommentList();
			break;

		case R.id.fresh_detail_activity_comment:
			// 打开评论列表
			showCommentList();
			break;

		case R.id.fresh_detail_activity_more_lay:
			showMoreList(v);
			break;

		case R.id.fresh_detail_activity_more:
			showMoreList(v);
			break;

		case R.id.fresh_detail_activity_moreCount:
			showMoreList(v);
			break;

		// Needs goldReward from an earlier loadGoldRewardList response. poolIsAvailable is added
		// only when a pool id exists, and the result comes back under request 4070.
		case R.id.fresh_detail_activity_gold_reward:
			// 打开出售赏金界面
			Intent intent = new Intent(this, GoldRewardActivity.class);
			intent.putExtra("activityId", goldReward.getActivityId());
			intent.putExtra("uncapped", goldReward.isNOT_MAX());
			intent.putExtra("goldPool", goldReward.getUserGoldPoolLeft());
			intent.putExtra("accountBalance", goldReward.getUserGoldValue());
			intent.putExtra("userName", owningUserView.getText().toString());
			if (goldReward.getUserGoldPoolId() != null) {
				intent.putExtra("poolIsAvailable", true);
			}
			startActivityForResult(intent, 4070);
			ActivityTransition.enter(this);
			break;

		case R.id.fresh_detail_activity_like_bg_lay:
			// 单击喜欢时间间隔设置
			long current = System.currentTimeMillis();
			// A tap counts only if more than 500 ms passed since the previous tap, and every tap,
			// counted or not, updates the stored time. Taps at 0, 300 and 700 ms act once, because
			// each gap is under 500.
			if (current - lastLikeClickTime > 500) {
				onLikeClicked();
			}

			lastLikeClickTime = current;
			break;

		case R.id.fresh_detail_activity_comment_bg_lay:
			// 打开评论
			openCommentEditor(null);
			break;

		case R.id.fresh_detail_activity_more_bg_lay:
			// The menu is rebuilt on each tap, and vote records (type 2) get no edit item. The
			// handler matches the tapped label against localized strings, so the labels must stay
			// distinct.
			menuItems = new ArrayList<String>();
			if(freshType != 2) {
				menuItems.add(LocaleStrings.getString("edit"));
			}
			menuItems.add(LocaleStrings.getString("delete"));
			menuItems.add(LocaleStrings.getString("referenceToTheIM"));

			QuickActionPopup.show(v.getContext(), v, menuItems, null,
					new OnPopupItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long id) {
							String item = menuItems.get(position);

							// Edit and delete check their privilege flags only when chosen, so
							// both items show whether or not the user has the privilege.
							if (item.equals(LocaleStrings.getString("edit"))) {
								if (hasEditPrivilege) {
									Intent intent = new Intent(FreshDetailActivity.this, FreshEditActivity.class);
									intent.putExtra("activityId", activityId);
									startActivityForResult(intent, 5006);
									ActivityTransition.enter(FreshDetailActivity.this);
								} else {
									ToastUtils
											.showToast(
													FreshDetailActivity.this,
													LocaleStrings
															.getString("noPrivilegeOperation"));
								}
							} else if (item.equals(LocaleStrings.getString("delete"))) {
								if (hasDeletePrivilege) {
									confirmDelete("eventViewItem", null, null,
											null);
								} else {
									ToastUtils
											.showToast(
													FreshDetailActivity.this,
													LocaleStrings
															.getString("noPrivilegeOperation"));
								}
							} else if (item.equals(LocaleStrings.getString("freshTypeShare"))) {
								if (hasSharePrivilege) {
									// 分享当前的动态
									openShareEvent();
								} else {
									ToastUtils
											.showToast(
													FreshDetailActivity.this,
													LocaleStrings
															.getString("noPrivilegeOperation"));
								}
							} else if (item.equals(LocaleStrings.getString("referenceToTheIM"))) {
								// Referencing to IM opens a single-selection contact picker
								// carrying the record id, the entity name Fresh and its localized
								// label.
								Intent intent = new Intent(FreshDetailActivity.this, RongContactsActivity.class);
								intent.putExtra("selectParam", "SingleSelection");
								intent.putExtra("entityId", activityId);
								intent.putExtra("entityName", "Fresh");
								intent.putExtra("entityLabel", LocaleStrings.getString("activityTypeTrends"));
								intent.putExtra("isReferenceRecord", true);
								startActivity(intent);
							}
						}
					});

			break;

		default:
			break;
		}

	}

	/**
	 * 返回
	 */
	private void handleBack() {
		// Used by the hardware back key; unlike the back arrow it goes through onBackPressed and
		// plays the exit transition.
		if(needRefresh) {
			setResult(5009);
		}
		onBackPressed();
		ActivityTransition.exit(FreshDetailActivity.this);
	}

	/**
	 * Passes the given id to MyHomePageActivity as userId and plays the enter transition.
	 */
	private void openHomePage(String creatorId) {
		Intent intent = new Intent(this, MyHomePageActivity.class);
		intent.putExtra("userId", creatorId);
		startActivity(intent);
		ActivityTransition.enter(this);
	}

	/**
	 * 显示喜欢列表
	 */
	private void showLikeList() {
		hideAllIcons();
		likeImage.setVisibility(View.VISIBLE);
		setCountText(todoCount, moreCountText);

		String criteria = String.format(
				" (objectId='%s') order by createdOn asc ", activityId);

		// An id starting with 014- also matches the same id with 004- in its place, so 014-abc
		// also lists rows for 004-abc; replace changes every occurrence of 014- in the id.
		if (activityId.startsWith("014-")) {
			criteria = String.format(
					" (objectId='%s' or objectId='%s') order by createdOn asc ",
					activityId, activityId.replace("014-", "004-"));
		}

		String fieldNames = "createdBy@@@createdOn";
		loadListByCriteria(fieldNames, criteria);
	}

	/**
	 * 显示更多列表
	 */
	private void showMoreList(View v) {
		// Every more entry point shows the reminder list; the view argument is not used.
		hideAllIcons();
		moreImage.setVisibility(View.VISIBLE);

		showRemindList();

		setCountText(todoCount, moreCountText);
	}

	/**
	 * 确认删除
	 */
	private void confirmDelete(final String action, final String relatedId,
			final String relatedEntityName, final String relatedType) {

		// Asks for confirmation before deleting. eventViewItem deletes the record itself;
		// eventRelativeItem picks by a substring of relatedType, where comments are deleted
		// without a privilege check here because showItemMenu already checked authorship, while
		// tasks and reminders need the delete privilege.
		DialogUtils2
				.createConfirmDialog(this, LocaleStrings.getString("sureWantToDelete"), null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (action.equals("eventViewItem")) {
							deleteActivity();
						} else if (action.equals("eventRelativeItem")) {
							if (relatedType.contains("comment")) {
								deleteRelatedItem(relatedId, relatedEntityName,
										relatedType);
							} else if (relatedType.contains("task")) {
								if (hasDeletePrivilege) {
									deleteRelatedItem(relatedId,
											relatedEntityName, relatedType);
								} else {
									ToastUtils
											.showToast(
													FreshDetailActivity.this,
													LocaleStrings
															.getString("noPrivilegeOperation"));
								}
							} else if (relatedType.contains("remind")) {
								if (hasDeletePrivilege) {
									deleteRelatedItem(relatedId,
											relatedEntityName, relatedType);
								} else {
									ToastUtils
											.showToast(
													FreshDetailActivity.this,
													LocaleStrings
															.getString("noPrivilegeOperation"));
								}
							}
						}
					}
				}).show();
	}

	/**
	 * 加载赏金列表
	 */
	private void loadGoldRewardList() {
		// Switches the lower list to gold reward records with their user avatars and keeps the
		// parsed result in goldReward for the reward button.
		hideAllIcons();
		goldRewardImage.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("activityId", activityId);

		HttpUtils.post("mobileApp/getGoldRewardList", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils
								.d("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							goldReward = JsonUtils
									.fromJson(content,
											new TypeToken<GoldRewardEntity>() {
											});
							GoldRewardRecordAdapter adapter = new GoldRewardRecordAdapter(
									FreshDetailActivity.this,
									goldReward.getGoldRewardList(),
									goldReward.getUserHeadImgs());
							listView.setAdapter(adapter);
							// The reward entry area shows only to users other than the record
							// owner.
							if (!goldReward.getOwningUser().equals(
									WiseApplication.getUserId())) {
								rewardLayout.setVisibility(View.VISIBLE);
							} else {
								rewardLayout.setVisibility(View.GONE);
							}

							emptyText.setText(LocaleStrings.getString("temporarilyNoData"));
							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	/**
	 * 加载列表
	 */
	private void loadListByCriteria(String fieldNames, String criteria) {
		// Used by the like list: always queries MyLike with the given fields and criteria, and
		// renders each row with a relative time and an avatar.
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", likeEntityName);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);

		HttpUtils.post("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils
								.d("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							listData = JsonUtils
									.toDynamicListEntity(content);

							OnGetViewListener onGetViewListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position,
										View convertView, ViewGroup parent,
										Map<String, String> data) {
									String createdOnStr = "";

									TextView createdOn = (TextView) convertView
											.findViewById(R.id.event_viewgraph_like_adapter_tvCreatedOn);

									ImageView creatorImage = (ImageView) convertView
											.findViewById(R.id.event_viewgraph_like_adapter_head);

									createdOnStr = data.get("createdOn");

									String creatorAvatar = data
											.get("myAvatar");

									// An empty avatar falls back to the default drawable; times
									// use the character after the date as separator, as in
									// setTimeText.
									if (creatorAvatar != null
											&& !creatorAvatar.equals("")) {
										loadAvatar(creatorAvatar, creatorImage);
									} else {
										creatorImage
												.setImageResource(R.drawable.default_avatar);
									}

									if (createdOnStr != null
											&& !"".equals(createdOnStr)) {
										DateUtils.setRelativeTime(createdOn,
												createdOnStr,
												createdOnStr.substring(10, 11));
									}

								}
							};

							DynamicListViewAdapter adapter = new DynamicListViewAdapter(
									FreshDetailActivity.this, listData,
									"event_viewgraph_like_adapter_",
									R.layout.event_viewgraph_like_item_adapter,
									null, null, onGetViewListener);

							listView.setAdapter(adapter);

							// Every list view except gold rewards hides the reward area, since the
							// lower list and that area share the screen.
							rewardLayout.setVisibility(View.GONE);

							emptyText.setText(LocaleStrings.getString("temporarilyNoData"));

							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	/**
	 * 打开编辑评论
	 */
	private void openCommentEditor(String replyToId) {
		// Needs the comment privilege. replyId is empty for a new comment and the parent comment
		// id for a reply, and the result arrives as result code 2010.
		if (hasCommentPrivilege) {
			Intent intent = new Intent(this, SendCommentActivity.class);
			intent.putExtra("objectId", activityId);
			intent.putExtra("replyId", replyToId == null ? "" : replyToId);// 回复时需提供
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", hasSharePrivilege);
			startActivityForResult(intent, 2010);
			ActivityTransition.enter(this);
		} else {
			ToastUtils.showToast(this, LocaleStrings.getString("permissionDenied"));
		}
	}

	/**
	 * 打开分享
	 */
	private void openShareEvent() {
		// Shares the record under request 1019, whose result onActivityResult turns into mention
		// text.
		Intent intent = new Intent(this, EventShareActivity.class);
		intent.putExtra("shareType", "EventShare");
		intent.putExtra("activityId", activityId);
		startActivityForResult(intent, 1019);
		ActivityTransition.enter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Time of the previous tap on the like area, used for the 500 ms guard in onClick.
	 */
	private long lastLikeClickTime = 0;// 上一次喜欢按钮点击的时间

	/**
	 * 喜欢点击事件
	 */
	private void onLikeClicked() {
		// The liked flag decides whether a like row is created or deleted.
		if (liked) {
			unlike();
		} else {
			like();
		}
	}

	/**
	 * 设置已经喜欢
	 */
	private void setLikedState() {
		likeButton.setBackgroundResource(R.drawable.iconfont_like_blue);
		likeText.setText(LocaleStrings.getString("hadLiked"));
	}

	/**
	 * 设置未喜欢
	 */
	private void setUnlikedState() {
		likeButton.setBackgroundResource(R.drawable.iconfont_like);
		likeText.setText("赞");
	}

	/**
	 * 喜欢动态
	 */
	private void like() {
		// Creates a MyLike row with flag 1 for this record. An error response changes nothing; on
		// success the count and like list refresh and the liked look is applied on the UI thread.
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		Map<String, String> dataEntity = new HashMap<String, String>();
		dataEntity.put("objectId", activityId);
		dataEntity.put("flag", String.valueOf(1));

		params.add("entityData", JsonUtils.toJson(dataEntity));

		HttpUtils.post(createRelatedUrl, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							return;
						}
						needRefresh = true;
						// 获得新增like的id，用于取消喜欢
						Map<String, String> data = JsonUtils
								.toStringMap(response);
						// The new entityId becomes likeId so a later unlike can delete this row.
						likeId = data.get("entityId");

						likeCount++;
						likeCountText.setText(likeCount + "");
						showLikeList();

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onLikeSuccess();

							}
						});
					}
				});

	}

	private void onLikeSuccess() {
		liked = true;
		setLikedState();
		assembleImage.setImageResource(R.drawable.iconfont_like_blue);
	}

	/**
	 * 取消喜欢
	 */
	private void unlike() {
		RequestParams params = new RequestParams();
		params.add("entityName", likeEntityName);
		params.add("entityId", likeId);

		HttpUtils.post(deleteRelatedUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// The count is decremented but never below zero, then the like list reloads and
				// the unliked look is applied on the UI thread.
				if (likeCount >= 1) {
					likeCount--;
				}

				setCountText(likeCount, likeCountText);

				showLikeList();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onUnlikeSuccess();

					}
				});
			}
		});
	}

	private void onUnlikeSuccess() {
		liked = false;
		setUnlikedState();
		assembleImage.setImageResource(R.drawable.iconfont_like);
	}

	/**
	 * 重新加载活动
	 */
	private void reloadActivity() {
		// Rereads the id from the launching Intent and reruns the full detail load.
		activityId = getIntent().getStringExtra("activityId");

		loadDetail();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 分享
		if (requestCode == 1019 && resultCode == 1100) {
			// Share result 1100 builds @mention text from the all-users label, the chosen people
			// and the chosen units, skipping names already in mentionTextValue, then replaces
			// mentionTextValue with it. With mentionTextValue "@A " and chosen names A and B only
			// "@B " is added, so the stored value becomes "@B ". The name lists must be non-null.
			StringBuffer shareText = new StringBuffer();
			// 清空stingbuffer
			shareText.delete(0, shareText.length());
			shareParam = data.getStringExtra("shareParam");
			if (shareParam != null && !"".equals(shareParam)) {
				shareAllUser = data.getStringExtra("shareAllUser");
				if (shareAllUser != null && !"".equals(shareAllUser)) {
					shareText.append("@" + shareAllUser + " ");
				} else {
					shareAllUser = "";
				}

				userIdsList = data.getStringArrayListExtra("userIdsList");
				displayNameList = data
						.getStringArrayListExtra("displayNameList");

				if (displayNameList.size() > 0) {
					for (String name : displayNameList) {
						if (!mentionTextValue.contains(name)) {
							shareText.append("@" + name + " ");
						}
					}
				}

				bizUnitIdsList = data
						.getStringArrayListExtra("bizUnitIdsList");
				bizUnitNameList = data
						.getStringArrayListExtra("bizUnitNameList");
				if (bizUnitNameList.size() > 0) {
					for (String name : bizUnitNameList) {
						if (!mentionTextValue.contains(name)) {
							shareText.append("@" + name + " ");
						}
					}
				}

				mentionTextValue = shareText.toString();
			}
		}

		// 编辑后返回刷新
		if (requestCode == 5006 && resultCode == 5007) {
			// Edit result 5007 reloads the whole detail and marks the screen as changed.
			reloadActivity();
			needRefresh = true;
		} else if (resultCode == 2010) {
			String commentContent = data.getStringExtra("commentContent");
			// 刷新数目
			loadCounts();

			showCommentList();
			// 若内容包含@，则稍等一会再重新查询
			if (commentContent.contains("@")) {
				// When the new comment contains @, a second comment query runs 3000 ms later.
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						showCommentList();
					}
				}, 3000);
			}
			needRefresh = true;
		} else if (requestCode == 4070 && resultCode == RESULT_OK) {
			// 刷新赏金数目
			loadCounts();
			loadGoldRewardList();
			needRefresh = true;
		}
	}

	/**
	 * 展示评论列表
	 */
	private void showCommentList() {
		// Comment list: the comment icon is marked, the more count restored, and Comment rows for
		// this record listed oldest first.
		hideAllIcons();
		comImage.setVisibility(View.VISIBLE);
		setCountText(todoCount, moreCountText);

		commentCriteria = String.format(
				" (objectId='%s') order by createdOn asc ", activityId);

		// Same 014- to 004- widening as in the like list.
		if (activityId.startsWith("014-")) {
			commentCriteria = String.format(
					" (objectId='%s' or objectId='%s') order by createdOn asc ",
					activityId, activityId.replace("014-", "004-"));
		}

		loadRelatedList(
				commentEntityName,
				commentCriteria,
				"content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
				"comment");
	}

	/**
	 * 展示任务列表
	 */
	private void showTaskList() {
		// Lists Activity rows linked through relatedActivityId with systemTypeCode 4; the icons
		// are left as they are.
		String criteria = String.format(
				" (relatedActivityId='%s') and " + "(systemTypeCode=4) "
						+ " order by createdOn asc ", activityId);

		loadRelatedList(activityEntityName, criteria, taskFieldNames, "task");
	}

	/**
	 * 展示分享
	 */
	private void showSharingHistory() {
		// Loads sharing history for this record into the lower list with its own empty text and
		// hides the reward area.
		RequestParams params = new RequestParams();

		params.put("objectId", activityId);

		HttpUtils.post("mobileApp/getSharingHistory", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.d(
								"AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							List<SharingHistory> list = JsonUtils
									.parseList(response, SharingHistory.class);
							EventShareAdapter adapter = new EventShareAdapter(
									FreshDetailActivity.this, list);
							listView.setAdapter(adapter);
							rewardLayout.setVisibility(View.GONE);

							emptyText
									.setText(LocaleStrings.getString("forTheTimeBeingTheresNothingDear"));

							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	/**
	 * 展示提醒列表
	 */
	private void showRemindList() {
		// Reminder list: linked Activity rows whose systemTypeCode is not 3, 4, 5 or 6, oldest
		// first.
		hideAllIcons();
		moreImage.setVisibility(View.VISIBLE);

		String criteria = String.format(
				" (relatedActivityId='%s') and (systemTypeCode "
						+ "{not in (3,4,5,6)}) order by createdOn asc ",
				activityId);

		loadRelatedList(activityEntityName, criteria, taskFieldNames,
				"remind");
	}

	/**
	 * 删除关联条目
	 *
	 * @param activityId
	 *            条目id
	 */
	private void deleteRelatedItem(final String activityId,
			final String activityEntity, final String relatedType) {
		// The activityId parameter is the related row id and shadows the field. When the request
		// returns, the matching list and the counts reload; the response body is only logged.
		RequestParams params = new RequestParams();
		params.add("entityName", activityEntity);
		params.add("entityId", activityId);

		HttpUtils.post(deleteRelatedUrl, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e("content", "content" + response);
						// Comments reload counts first, while tasks and reminders reload the list
						// first; either way both refresh.
						if (relatedType.equals("comment")) {
							loadCounts();
							showCommentList();
						} else if (relatedType.equals("task")) {
							showTaskList();
							loadCounts();
						} else if (relatedType.equals("remind")) {
							showRemindList();
							loadCounts();
						}
					}

				});
	}

	/**
	 * 显示条目菜单
	 *
	 * @param relatedId
	 *            关联id
	 * @param relatedEntityName
	 *            实体名
	 * @param relatedType
	 *            关联类别
	 * @param relatedCreatedBy
	 *            关联创建人
	 */
	private void showItemMenu(final String relatedId,
			final String relatedEntityName, final String relatedType,
			final String relatedCreatedBy) {
		// Keys and values are the same localized labels, and insertion order sets display order.
		// Comments offer reply always and delete only to their author; other types offer only
		// delete.
		LinkedHashMap<String, String> menuList = new LinkedHashMap<String, String>();
		if (relatedType.equals("comment")) {
			menuList.put(LocaleStrings.getString("replyToComment"), LocaleStrings.getString("replyToComment"));
			if (WiseApplication.getUserId().equals(relatedCreatedBy)) {
				menuList.put(LocaleStrings.getString("delete"), LocaleStrings.getString("delete"));
			}
			// The reward choice appears only when the viewer owns an ask record (type 1) with no
			// winner yet and the comment belongs to someone else.
			if (WiseApplication.getUserId().equals(owningUserId) && !WiseApplication.getUserId().equals(relatedCreatedBy) && freshType == 1 && TextUtils.isEmpty(askRewardUserId)) {
				menuList.put(LocaleStrings.getString("rewardEffect"), LocaleStrings.getString("rewardEffect"));
			}
		} else {
			menuList.put(LocaleStrings.getString("delete"), LocaleStrings.getString("delete"));
		}

		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this,
				42, menuList, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The chosen item is found by comparing the view tag with the localized
						// label.
						if (v.getTag().equals(LocaleStrings.getString("replyToComment"))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							// Replying to one's own comment is refused with a toast.
							if (!WiseApplication.getUserId().equals(
									relatedCreatedBy)) {
								openCommentEditor(relatedId);
							} else {
								ToastUtils.showToast(FreshDetailActivity.this,
										LocaleStrings.getString("unableToReplyToMyself"));
							}
						} else if (v.getTag().equals(LocaleStrings.getString("delete"))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							// Deleting needs both the comment privilege and authorship of the row.
							if (hasCommentPrivilege) {
								if (WiseApplication.getUserId().equals(
										relatedCreatedBy)) {
									confirmDelete("eventRelativeItem",
											relatedId, relatedEntityName,
											relatedType);
								} else {
									ToastUtils.showToast(FreshDetailActivity.this,
											LocaleStrings.getString("userIsNotAuthorizedToDelete"));
								}
							} else {
								ToastUtils
										.showToast(
												FreshDetailActivity.this,
												LocaleStrings
														.getString("noPrivilegeOperation"));
							}
						} else if (LocaleStrings.getString("rewardEffect").equals(v.getTag())) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							// Picks the comment's author as the winner of the ask reward.
							createGoldRewardForAsk(relatedCreatedBy);
						}
					}
				});
	}

	/**
	 * 加载相关列表
	 *
	 * @param activityEntity
	 *            实体名
	 * @param criteria
	 *            条件语句
	 * @param fieldNames
	 *            字段
	 * @param relatedType
	 *            关联类别
	 */
	private void loadRelatedList(final String activityEntity,
			final String criteria, final String fieldNames,
			final String relatedType) {
		// Shared by comments, tasks and reminders: queries the given entity, binds each row, and
		// routes a row tap to showItemMenu with that row's id.
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		params.put("entityName", activityEntity);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);

		// 评论不需要entityId
		if (!commentEntityName.equals(activityEntity)) {
			params.put("entityId", activityId);
		}

		HttpUtils.post("mobileApp/queryListView",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String content) {
						LogUtils
								.d("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							listData = JsonUtils
									.toDynamicListEntity(content);

							OnGetViewListener onGetViewListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position,
										View convertView, ViewGroup parent,
										Map<String, String> data) {
									String createdOnStr = "";

									String contentTitle = "";

									createdOnStr = data.get("createdOn");

									contentTitle = data.get("content");

									String creatorAvatar = data
											.get("myAvatar");

									ImageView creatorImage = (ImageView) convertView
											.findViewById(R.id.event_phone_content_adapter_head);

									TextView createdOn = (TextView) convertView
											.findViewById(R.id.event_phone_content_adapter_CreatedOn);

									AtAndFaceTextView content = (AtAndFaceTextView) convertView
											.findViewById(R.id.event_phone_content_adapter_Content);

									TextView parentCommentId_CreatedBy = (TextView) convertView
											.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);

									LinearLayout commentAttachGridView = (LinearLayout) convertView
											.findViewById(R.id.event_detail_activity_comment_attach_gridview);
									GridView commentPhotoGridView = (GridView) convertView
											.findViewById(R.id.event_detail_activity_comment_photo_gridview);
									LinearLayout commentVoiceGridView = (LinearLayout) convertView
											.findViewById(R.id.event_detail_activity_comment_voice_gridview);

									// 评论默认显示内容
									if (relatedType.equals("comment")) {
										// A reply shows replyTo plus the parent comment's author;
										// a top-level comment gets an empty label, which also
										// clears text left from a recycled row.
										String parentCreatedBy;
										if (data.get("parentCommentId.createdBy") != null
												&& !data.get("parentCommentId.createdBy")
														.equals("")) {
											parentCreatedBy = data
													.get("parentCommentId.createdBy");
										} else {
											parentCreatedBy = data
													.get("createdBy");
										}

										// 回复时显示回复标签

										if (data.get("parentCommentId.createdBy") != null
												&& !data.get("parentCommentId.createdBy")
														.equals("")) {
											parentCommentId_CreatedBy
													.setText(LocaleStrings.getString("replyTo")
															+ parentCreatedBy);
										} else {
											parentCommentId_CreatedBy.setText("");
										}

										content.setTextColor(getResources()
												.getColor(
														R.color.deep_dark_gray));

										content.setContentWithAt(contentTitle,
												data.get("sharingAt"));

										String voiceUrls = StringUtils.replaceSeparator(
												data.get("voiceFileUrl"),
												"|||");
										String voiceDurations = StringUtils.replaceSeparator(
												data.get("voiceDurations"),
												"|||");
										String photoUrls = StringUtils
												.replaceSeparator(data.get("photoFileUrl"),
														"|||");
										String attachmentUrls = StringUtils.replaceSeparator(
												data.get("attachmentFileUrl"),
												"|||");
										String attachmentFileSizes = StringUtils
												.replaceSeparator(data
														.get("attachmentFileSizes"),
														"|||");
										// 展示评论中的多媒体内容
										if (attachmentUrls != null
												&& !"".equals(attachmentUrls)) {
											// Comment media use the same helpers as the detail,
											// and each gallery is hidden when its list is empty so
											// recycled rows do not keep old media.
											commentAttachGridView
													.setVisibility(View.VISIBLE);
											String[] attachUrlArr = attachmentUrls
													.split(FileDownloader.SEPARATOR);
											String[] attachFileSizeArr = attachmentFileSizes
													.split(FileDownloader.SEPARATOR);
											addAttachViews(attachUrlArr,
													attachFileSizeArr,
													commentAttachGridView);
										} else {
											commentAttachGridView
													.setVisibility(View.GONE);
										}
										if (photoUrls != null
												&& !"".equals(photoUrls)) {
											commentPhotoGridView
													.setVisibility(View.VISIBLE);
											String[] photoUrlArr = photoUrls
													.split(FileDownloader.SEPARATOR);
											setupPhotoGrid(photoUrlArr,
													commentPhotoGridView);
										} else {
											commentPhotoGridView
													.setVisibility(View.GONE);
										}
										if (voiceUrls != null
												&& !"".equals(voiceUrls)) {
											commentVoiceGridView
													.setVisibility(View.VISIBLE);
											String[] voiceUrlArr = voiceUrls
													.split(FileDownloader.SEPARATOR);
											String[] voiceDurationArr = voiceDurations
													.split(FileDownloader.SEPARATOR);
											addVoiceViews(voiceUrlArr,
													voiceDurationArr,
													commentVoiceGridView);
										} else {
											commentVoiceGridView
													.setVisibility(View.GONE);
										}
									} else {
										// Task and reminder rows show link-style text built from
										// clickToView, the row's type label and particulars.
										content.setTextColor(getResources()
												.getColor(R.color.deep_blue));
										content.setText(new StringBuilder()
												.append(LocaleStrings
														.getString("clickToView"))
												.append(data.get("systemTypeCode-label"))
												.append(LocaleStrings
														.getString("particulars"))
												.toString());
									}

									// The relative time uses index 10 as the separator, as
									// elsewhere.
									if (!createdOnStr.equals("")) {
										DateUtils.setRelativeTime(createdOn,
												createdOnStr,
												createdOnStr.substring(10, 11));
									}

									if (creatorAvatar != null
											&& !creatorAvatar.equals("")) {
										loadAvatar(creatorAvatar, creatorImage);
									} else {
										creatorImage
												.setImageResource(R.drawable.default_avatar);
									}

								}
							};

							DynamicListViewAdapter adapter = new DynamicListViewAdapter(
									FreshDetailActivity.this, listData,
									"event_phone_content_adapter_",
									R.layout.event_phone_content_adapter,
									null, null, onGetViewListener);

							adapter.setOnItemClickListener(new OnItemDataClickListener() {

								@Override
								public void onClick(View v,
										Map<String, String> data) {

									// 关联createdBy的"-value"是userId
									String createdBy = data
											.get("createdBy-value");
									// Comments use commentId as the row id, while tasks and
									// reminders use activityId.
									String type = new String(relatedType);
									if (type.equals("comment")) {
										String relatedId = data
												.get("commentId");
										showItemMenu(relatedId, activityEntity,
												relatedType, createdBy);
									} else if (type.equals("task")) {
										String relatedId = data
												.get("activityId");
										showItemMenu(relatedId, activityEntity,
												relatedType, createdBy);
									} else if (type.equals("remind")) {
										String relatedId = data
												.get("activityId");
										showItemMenu(relatedId, activityEntity,
												relatedType, createdBy);
									}
								}
							});

							listView.setAdapter(adapter);

							rewardLayout.setVisibility(View.GONE);

							if (relatedType.equals("comment")) {
								emptyText.setText(LocaleStrings.getString("temporarilyNoData"));
							} else if (relatedType.equals("task")) {
								// Tasks and reminders also open their own detail when the content
								// text is tapped.
								setItemClickHandlers(adapter);
								emptyText.setText(LocaleStrings.getString("temporarilyNoData"));
							} else if (relatedType.equals("remind")) {
								setItemClickHandlers(adapter);
								emptyText.setText(LocaleStrings.getString("temporarilyNoData"));
							}

							listView.setEmptyView(emptyText);

						}
					}
				});

	}

	private void setItemClickHandlers(DynamicListViewAdapter adapter) {
		// Maps the content view id to a listener that opens the tapped row as a nested detail;
		// systemTypeCode must be numeric.
		Map<String, OnItemDataClickListener> map = new HashMap<String, OnItemDataClickListener>();

		map.put("event_phone_content_adapter_Content",
				new OnItemDataClickListener() {

					@Override
					public void onClick(View v, Map<String, String> data) {
						String activityId = data.get("activityId");
						int systemType = Integer.parseInt(data
								.get("systemTypeCode"));
						openActivityDetail(activityId, systemType);
					}

				});

		adapter.setOnItemControlClickListenerMap(map);
	}

	private void openActivityDetail(String activityId, int systemType) {
		// Opens another instance of this screen for the row under request 1107 with the
		// comment-list parameter, and marks openingActivity so the back key is no longer handled
		// by handleBack.
		openingActivity = true;
		Intent intent = new Intent();
		intent.setClass(FreshDetailActivity.this,
				FreshDetailActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("systemType", systemType);
		intent.putExtra("eventMsgParam", eventMsgParamRequestCode);
		startActivityForResult(intent, 1107);
		ActivityTransition.enter(FreshDetailActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event is handled here; while openingActivity is false the custom
		// back runs and false is returned, otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!openingActivity) {
				handleBack();
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onVoteUpdated(String voteId) {
		// Called back by the vote adapter; rerunning loadDetail rebinds the options with the new
		// vote state.
		needRefresh = true;
		loadDetail();
	}

	// 选择悬赏
	private void createGoldRewardForAsk(String relatedCreatedBy) {
		// Posts the chosen user as winner of the ask reward; on success the server's success text
		// is shown and the detail reloads so the winner row appears and the reward option drops
		// from the menu.
		RequestParams params = new RequestParams();
		params.put("activityId", activityId);
		params.put("toUser", relatedCreatedBy);

		HttpUtils.post("mobileFresh/createGoldRewardForAsk",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getMessage(response));
						} else {
							ToastUtils.showToast(
									FreshDetailActivity.this,
									JsonUtils.getValue(response, "success"));
							loadDetail();
							needRefresh = true;
						}
					}

				});
	}

	@Override
	protected void onDestroy() {
		// Emoji resources held for this activity are released before the base teardown.
		EmojiManager.getInstance().release(this);
		super.onDestroy();
	}

	/**
	 * 加载 统计结果
	 * @param fresh 动态类别
	 */
	private void loadReportStatistics(final int fresh) {
		RequestParams params = new RequestParams();
		params.put("activityId", activityId);
		// Report types 6, 4 and 5 map to day, week and month; any other type returns without a
		// request.
		if(fresh == 6) {
			params.put("type", "day");
		} else if(fresh == 4) {
			params.put("type", "week");
		} else if(fresh == 5){
			params.put("type", "month");
		} else {
			return;
		}

		// With the author-only filter on, the request is narrowed to the record owner.
		if (onlyAuthorCounted) {
			params.put("owningUserId", owningUserId);
		}

		HttpUtils.post("mobileFresh/loadReportStatisticsItemsByType",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(FreshDetailActivity.this,
									JsonUtils.getMessage(response));
						} else {
							// The summary is HTML, rendered with Html.fromHtml and shown only when
							// non-empty.
							if (JsonUtils.hasKey(response, "reportLastView")) {
								String reportLastView = JsonUtils.getValue(response, "reportLastView");
								if (!"".equals(reportLastView)) {
									FreshDetailActivity.this.reportLastView.setVisibility(View.VISIBLE);
									FreshDetailActivity.this.reportLastView.setText(Html.fromHtml(reportLastView));
								}
							}

							if (JsonUtils.hasKey(response, "items")) {
								String items = JsonUtils.getValue(response, "items");
								List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
								TypeToken<List<HashMap<String, String>>> poolListToken = new TypeToken<List<HashMap<String, String>>>() {};
								itemList = JsonUtils.fromJson(items, poolListToken);

								// A non-empty list clears the container and enables the filter
								// toggle.
								if(itemList != null && itemList.size() > 0){
									FreshDetailActivity.this.reportStatisticsLayout.setVisibility(View.VISIBLE);
									FreshDetailActivity.this.reportStatisticsLayout.removeAllViews();// 清空layout

									// 仅作者计数统计控制
									FreshDetailActivity.this.filterText.setVisibility(View.VISIBLE);
									// Each toggle flips onlyAuthorCounted and the label wording,
									// then reloads the statistics for the same type.
									FreshDetailActivity.this.filterText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (onlyAuthorCounted) {
												onlyAuthorCounted = false;
												FreshDetailActivity.this.filterText
														.setText(LocaleStrings
																.getString("onlyTheAuthorIsCounted"));
											} else {
												onlyAuthorCounted = true;
												FreshDetailActivity.this.filterText
														.setText(LocaleStrings
																.getString("defaultStatistics"));
											}
											loadReportStatistics(fresh);
										}
									});
								}

								// Items are laid out three per inflated row, and blocks records
								// the count after which each row is complete. For 7 items blocks
								// holds 3, 6 and 7, so rows are added after items 2, 5 and 6, and
								// the last row holds one item.
								int n = 3;
								View linearLayout = null;
								List<Integer> blocks = new ArrayList<Integer>();
								for (int i=1; i<itemList.size(); i++) {
									if((i%n) == 0) {
										blocks.add(i);
									}
								}
								// 每三个条目一行，记录每行结束的位置
								blocks.add(itemList.size());
								for (int i = 0; i < itemList.size(); i++) {
									// The column comes from i mod 3: 0 inflates a new row and
									// fills slot 1, while 1 and 2 fill slots 2 and 3 of that row.
									// Each slot opens the item's entity list with its filter and
									// label when tapped.
									if (i % n == 0) {
										linearLayout = LayoutInflater.from(FreshDetailActivity.this).inflate(
												R.layout.fresh_load_report_statistics_items_view, null);
										LinearLayout layout= (LinearLayout) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_layout1);
										TextView textView1 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_label1);
										TextView textView2 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_value1);
										layout.setVisibility(View.VISIBLE);
										textView1.setText(itemList.get(i).get("itemLabel"));
										textView2.setText(itemList.get(i).get("itemValue"));

										final HashMap<String, String> map = itemList.get(i);
										textView1.setText(map.get("itemLabel"));
										textView2.setText(map.get("itemValue"));
										layout.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startEntityActivity(FreshDetailActivity.this,
														map.get("entity"),
														map.get("filter"),
														map.get("itemLabel"),
														true);
											}
										});
									} else if (i % n == 1) {
										LinearLayout layout= (LinearLayout) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_layout2);
										TextView textView1 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_label2);
										TextView textView2 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_value2);
										layout.setVisibility(View.VISIBLE);

										final HashMap<String, String> map = itemList.get(i);
										textView1.setText(map.get("itemLabel"));
										textView2.setText(map.get("itemValue"));
										layout.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startEntityActivity(FreshDetailActivity.this,
														map.get("entity"),
														map.get("filter"),
														map.get("itemLabel"),
														true);
											}
										});
									} else if (i % n == 2) {
										LinearLayout layout= (LinearLayout) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_layout3);
										TextView textView1 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_label3);
										TextView textView2 = (TextView) linearLayout.findViewById(R.id.fresh_load_report_statistics_items_view_value3);
										layout.setVisibility(View.VISIBLE);

										final HashMap<String, String> map = itemList.get(i);
										textView1.setText(map.get("itemLabel"));
										textView2.setText(map.get("itemValue"));
										layout.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startEntityActivity(FreshDetailActivity.this,
														map.get("entity"),
														map.get("filter"),
														map.get("itemLabel"),
														true);
											}
										});
									}

									// A row is attached once its last slot, or the last item
									// overall, has been filled.
									if (blocks.contains(i + 1)) {
										FreshDetailActivity.this.reportStatisticsLayout.addView(linearLayout);
									}
								}

							}

						}
					}

				});
	}

}
