/*
 * Builds and posts one new feed entry whose kind comes from the launching intent's dynamic_type:
 * share (0), question (1), vote (2), notice (3), or a weekly (4), monthly (5) or daily (6) report.
 * onCreate starts the report statistics and gold requests, binds the views and listeners, and lets
 * applyFreshType show the sections for that kind, which may fetch the report approver and report
 * periods. Text in both editors is mirrored into a per-kind draft store, restored on start and
 * cleared on a confirmed exit or a successful post. Pickers report back through onActivityResult
 * into shared range, approver and reward fields, and location reaches static fields through
 * setLocation. submitFresh checks uploads and per-kind fields, then posts to mobileFresh/create
 * and finishes with result 5005.
 */
package com.velnorel.privatization.activity.crm.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.widget.dialog.callback.ActionCallback;
import com.popup.menu.listener.ItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.GoldRewardActivity;
import com.velnorel.privatization.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.privatization.activity.crm.WorkBaseActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.approval.SelectApproverActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.activity.pushchat.data.prefs.DraftStore;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.model.crm.fresh.FreshReportContent;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.WorkToolbar;
import com.velnorel.privatization.widget.quickaction.PhotoDragGridView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建动态
 */
public class NewFreshActivity extends WorkBaseActivity implements
		View.OnFocusChangeListener {

	private ImageView backIcon;
	private Button saveButton;
	private ProgressBar progressBar;
	private WorkToolbar bottomToolBar;

	private TextView typeTitleTv;
	// 正中间
	private RelativeLayout centerLayout;
	private RelativeLayout questionAnswerReportLayout;
	private View contentLine;
	private EditText firstContentEt;
	private EditText secondContentEt;
	/**
	 * Static so that the static setLocation can reach it; like the other static views, it points
	 * at whatever the latest findViews call bound.
	 */
	private static RelativeLayout quickWordLayout;
	private EditText currentEditText;
	private static RelativeLayout positionLayout;
	private static TextView selectPositionTv;
	private static GoogleIconTextView signInIcon;
	private static GoogleIconTextView positionCloseIcon;
	/**
	 * Non-null only while a location request runs: startLocation creates and starts it, and
	 * stopLocationClient stops it, unregisters locationTracker and sets it back to null.
	 */
	private LocationClient locationClient;
	// 保存当前的地址
	private static String location;
	// 保存当前的坐标点
	private static String locationData;
	// 设置定位状态，为true时后台跟踪定位
	private boolean locationPending = true;
	private View tagSplit;
	private TextView tagContentTv;
	private LinearLayout tagsLayout;
	private GoogleIconTextView tagsCloseIcon;

	// 问答布局
	private RelativeLayout answerUserLayout;
	/**
	 * These two icons are switched as a pair: once an approver is filled in, the close icon is
	 * shown and the no-value icon is hidden.
	 */
	private GoogleIconTextView answerUserNoValueIcon, answerUserCloseIcon;
	// 选择可提问所有人
	private ArrayList<String> shareUserIds, shareDisplayNames, shareBizUnitIds,
	shareBizUnitNames, shareRoleIds, shareRoleNames;
	/**
	 * Set from the shareAllUser extra returned by the receipt-range picker (request 5020); when
	 * non-empty, a notice is submitted with noticeReceiptForAll=true and the text leads the
	 * receipt range label.
	 */
	private String returnShareAll;
	private ArrayList<String> returnUserIds, returnDisplayNames,
	returnBizUnitIds, returnBizUnitNames, returnRoleIds, returnRoleNames;
	// 悬赏
	private RelativeLayout rewardLayout;
	private TextView rewardIntegrateTv;
	private TextView answerUserContentTv;
	/**
	 * Both values stay at -1 until their responses arrive, and the reward row refuses to open
	 * while either is still -1. An error response for the balance leaves it at -1, while an empty
	 * pool response sets goldPool to 0.
	 */
	private int accountBalance = -1, goldPool = -1;// 个人金币池
	/**
	 * goldPoolAvailable is set only when the pool response carries a value, and goldUncapped when
	 * that value equals Integer.MAX_VALUE. Both are forwarded unchanged to GoldRewardActivity.
	 */
	private boolean goldUncapped, goldPoolAvailable;
	/**
	 * Filled from the GoldRewardActivity result (request 5001, result 5002) and sent with a
	 * question as askRewardValue plus the goldValue, costPoolValue and costUserValue params.
	 */
	private int goldValue, costPoolValue, costUserValue;// 悬赏个数

	// 汇报布局
	private RelativeLayout reportTimeLayout;
	private TextView reportTimeTv;
	/**
	 * Holds the chosen report period value, sent as the reportTime param for kinds 4 to 6. The
	 * vote end-time picker also writes its date-time text here, and submitFresh parses that into
	 * voteDeadline. An empty value blocks both reports and votes.
	 */
	private String reportTime;
	private String reportApproverId;
	private String reportApproverName;
	/**
	 * Parallel to reportTimeLabels: the label at index i is what the dialog shows, and the value
	 * at the same index is what becomes reportTime.
	 */
	private List<Map<String, String>> reportTimeItems;
	private String[] reportTimeLabels;
	private LinearLayout reportStatisticsLayout;
	private TextView reportLastView;

	// 通知布局
	private RelativeLayout noticeLayout;
	private RelativeLayout noticeRangeLayout;
	private TextView noticeRangeTv;
	private GoogleIconTextView noticeReturnIcon;
	private RelativeLayout noticeReturnRangeLayout;
	private TextView noticeReturnRangeTv;
	private RelativeLayout noticeDateLayout;
	private TextView noticeDateTv;
	/**
	 * Set from the shareAllUser extra of the shared range picker (request 5010). When non-empty,
	 * it adds askForAll, noticeForAll or voteForAll to the request and is put first in the range
	 * text.
	 */
	private String shareAllUser;
	/**
	 * Deadline as epoch milliseconds. It stays 0 until a choice is made, and a notice with 0 is
	 * rejected with selectDeadline.
	 */
	private long noticeDeadline;// 通知截止时间
	/**
	 * Holds the day count "1", "3", "7" or "21" for a preset, or the picked date-time text for a
	 * custom deadline.
	 */
	private String noticeDeadlineSel;
	/**
	 * Toggled between "0" and "1" by the receipt icon and sent as noticeIsReceipt; "1" also shows
	 * the receipt range row.
	 */
	private String noticeReturn = "0";// 是否要回执

	// 投票布局
	private RelativeLayout voteLayout, addOptionLayout;
	private LinearLayout voteOptionsLayout;
	private RelativeLayout voteTypeLayout, votePrivacyLayout;
	private TextView voteTypeTv, votePrivacyTv;
	private int voteType;// 投票类型 0:单选 1：多选 2：不限
	private int votePrivate;// 投票可见状态 0：实名 1：匿名
	private RelativeLayout voteEndTimeLayout, voteRangeLayout;
	private TextView voteEndTimeTv, voteRangeTv;
	private int voteMultLimit;// 多选上限
	/**
	 * Rebuilt by each collectVoteOptions call from the option rows currently on screen, then
	 * serialised into voteOptions.
	 */
	private List<FreshVoteOptionEntity> voteOptionEntities;

	private PhotoDragGridView voiceContainer;
	private PhotoDragGridView attachContainer;
	private PhotoDragGridView photoContainer;

	private AccountStore activityHelper;
	/**
	 * One listener instance is registered with every LocationClient this screen creates and is
	 * unregistered in stopLocationClient.
	 */
	LocationListener locationTracker = new LocationListener("newFreshActivity");

	/**
	 * Selects the visible sections, the validation in submitFresh and the draft keys, e.g. kind 4
	 * stores drafts under newFirstFreshContent4 and newSecondFreshContent4.
	 */
	private int freshType;
	/**
	 * getStringExtra replaces the "" default with null when the extra is absent, which is why each
	 * use checks for null. The value RongIMWorkReport fixes the approver from the intent and
	 * returns the created entity in the result.
	 */
	private String fromPage = "";
	private Resources resources;
	/**
	 * The labels shown in the quick-word popup, which may be cut short. The full texts live in a
	 * parallel list inside showQuickWords, and the click handler reads both by position.
	 */
	private ArrayList<String> quickWords;
	private DraftStore draftStore;

	/**
	 * The order matters: the draft store must exist before applyFreshType, whose report path
	 * restores the second draft. The views must also be bound before listeners are attached or
	 * sections are shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_activity_layout);

		resources = getResources();
		currentActivityName = "NewFreshActivity";
		// A missing extra gives 0, so the screen falls back to the share layout.
		freshType = getIntent().getIntExtra("dynamic_type", 0);
		fromPage = getIntent().getStringExtra("fromPageActivity");
		draftStore = new DraftStore(this, "NewEventContent");

		// Returns at once for kinds other than 4, 5 and 6, so only reports request statistics.
		loadReportStatistics(freshType);

		// Both gold requests run asynchronously and only fill fields; the reward row checks those
		// fields when it is clicked.
		getUserGoldValue();
		getUserGoldPool();
		findViews();
		setListeners();
		applyFreshType(freshType);

		// 获取草稿箱内容
		if (draftStore != null) {
			// Only the first editor is restored here; showReportFields restores the second for
			// report kinds. setText fires the text watcher, which writes the same value back under
			// the same key.
			String savedContent = draftStore.getString("newFirstFreshContent"
					+ freshType);
			if (savedContent != null && !"".equals(savedContent)) {
				firstContentEt.setText(savedContent);
			}
		}
	}

	private void findViews() {
		// 正中间布局
		typeTitleTv = (TextView) findViewById(R.id.dynamic_activity_type_title_tv);
		backIcon = (ImageView) findViewById(R.id.dynamic_activity_back_btn);
		saveButton = (Button) findViewById(R.id.dynamic_activity_save_btn);
		firstContentEt = (EditText) findViewById(R.id.dynamic_activity_first_content_et);
		secondContentEt = (EditText) findViewById(R.id.dynamic_activity_second_content_et);
		contentLine = findViewById(R.id.dynamic_activity_content_et_line_between);
		// The toolbar inserts into this editor until onFocusChange moves it to the field that
		// gains focus.
		currentEditText = firstContentEt;
		// 签到布局
		positionLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_position_lay);
		selectPositionTv = (TextView) findViewById(R.id.dynamic_activity_select_position);
		signInIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_sign_in_img);
		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_position_close);
		// quickword布局
		quickWordLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_quick_word_lay);
		// tag布局
		tagSplit = findViewById(R.id.dynamic_activty_tag_split);
		tagContentTv = (TextView) findViewById(R.id.dynamic_activity_tag_content);
		tagsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_tags_lay);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_tags_close);

		centerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_center_lay);
		questionAnswerReportLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
		answerUserLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_answer_user_layout);
		answerUserCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_close);
		answerUserNoValueIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_no_value);
		rewardLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
		rewardIntegrateTv = (TextView) findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);
		answerUserContentTv = (TextView) findViewById(R.id.dynamic_activity_answer_user_content_tv);

		// 汇报布局
		reportTimeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_report_time_laytout);
		reportTimeTv = (TextView) findViewById(R.id.dynamic_activity_report_time_tv);
		// 通知布局
		noticeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_notice_layout);
		noticeRangeLayout = (RelativeLayout) findViewById(R.id.notice_range_layout);
		noticeRangeTv = (TextView) findViewById(R.id.notice_range_tv);
		noticeReturnIcon = (GoogleIconTextView) findViewById(R.id.notice_return_img);
		noticeReturnRangeLayout = (RelativeLayout) findViewById(R.id.notice_return_range_layout);
		noticeReturnRangeTv = (TextView) findViewById(R.id.notice_return_range_tv);
		noticeDateLayout = (RelativeLayout) findViewById(R.id.notice_date_layout);
		noticeDateTv = (TextView) findViewById(R.id.notice_date_tv);
		// 投票布局
		voteLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_vote_layout);
		voteOptionsLayout = (LinearLayout) findViewById(R.id.vote_options_layout);
		// 初始化投票选项
		addOptionLayout = (RelativeLayout) findViewById(R.id.vote_option_add_item_layout);
		// The add row reuses the option item layout, so its delete icon is given a different glyph
		// and the home_blue colour and serves as the add button.
		GoogleIconTextView addOptionIcon = (GoogleIconTextView) addOptionLayout
				.findViewById(R.id.vote_option_item_delete_icon);
		addOptionIcon.setText("\ue147");
		addOptionIcon.setTextColor(resources
				.getColor(R.color.home_blue));
		addOptionIcon.setVisibility(View.VISIBLE);
		// The two fixed option rows get grey icons and no delete listener, unlike rows added
		// later, so a vote always keeps at least these two rows.
		RelativeLayout firstOptionLayout = (RelativeLayout) findViewById(R.id.vote_option_first_item_layout);
		GoogleIconTextView firstOptionIcon = (GoogleIconTextView) firstOptionLayout
				.findViewById(R.id.vote_option_item_delete_icon);
		firstOptionIcon.setTextColor(Color.GRAY);
		EditText firstOptionEditText = (EditText) firstOptionLayout
				.findViewById(R.id.vote_option_item_content_et);
		firstOptionEditText.setHint(LocaleStrings.getString("option1"));
		RelativeLayout secondOptionLayout = (RelativeLayout) findViewById(R.id.vote_option_second_item_layout);
		GoogleIconTextView secondOptionIcon = (GoogleIconTextView) secondOptionLayout
				.findViewById(R.id.vote_option_item_delete_icon);
		secondOptionIcon.setTextColor(Color.GRAY);
		EditText secondOptionEditText = (EditText) secondOptionLayout
				.findViewById(R.id.vote_option_item_content_et);
		secondOptionEditText.setHint(LocaleStrings.getString("option2"));

		voteTypeLayout = (RelativeLayout) findViewById(R.id.vote_type_layout);
		voteTypeTv = (TextView) findViewById(R.id.vote_type_result_tv);
		votePrivacyLayout = (RelativeLayout) findViewById(R.id.vote_privacy_layout);
		votePrivacyTv = (TextView) findViewById(R.id.vote_privacy_result_tv);

		voteEndTimeLayout = (RelativeLayout) findViewById(R.id.vote_end_time_layout);
		voteEndTimeTv = (TextView) findViewById(R.id.vote_end_time_tv);
		voteRangeLayout = (RelativeLayout) findViewById(R.id.vote_range_layout);
		voteRangeTv = (TextView) findViewById(R.id.vote_range_tv);
		// 图片等附件layout
		voiceContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_voice_container_layout);
		attachContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_attach_container_layout);
		photoContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_photo_container_layout);
		// 获取底部工具条
		progressBar = (ProgressBar) findViewById(R.id.dynamic_progressbar);
		bottomToolBar = (WorkToolbar) findViewById(R.id.dynamic_activity_bottom_tool_bar);
		// Points the toolbar at the first editor at start; onFocusChange retargets it.
		bottomToolBar.setInputEditText(currentEditText);
		bottomToolBar.setOnWorkToolBarListeners(this);
		activityHelper = new AccountStore(this);

        reportStatisticsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_report_statistics_items_layout);
		reportLastView = (TextView) findViewById(R.id.dynamic_activity_report_statistics_items_reportLastView);
	}

	/**
	 * Most rows use the activity itself as click listener, and onClick dispatches on the view id.
	 * Save goes through SafeClickListener to submitFresh instead.
	 */
	private void setListeners() {
		backIcon.setOnClickListener(this);
		firstContentEt.setOnFocusChangeListener(this);
		secondContentEt.setOnFocusChangeListener(this);
		tagsCloseIcon.setOnClickListener(this);
		addOptionLayout.setOnClickListener(this);
		voteTypeLayout.setOnClickListener(this);
		votePrivacyLayout.setOnClickListener(this);
		reportTimeLayout.setOnClickListener(this);
		noticeReturnIcon.setOnClickListener(this);
		noticeDateLayout.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		answerUserLayout.setOnClickListener(this);
		rewardLayout.setOnClickListener(this);
		noticeRangeLayout.setOnClickListener(this);
		noticeReturnRangeLayout.setOnClickListener(this);
		voteEndTimeLayout.setOnClickListener(this);
		voteRangeLayout.setOnClickListener(this);
		quickWordLayout.setOnClickListener(this);
		saveButton.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				submitFresh(freshType);
			}
		});
		// Each edit saves the whole text of the first editor as the draft for the current kind, so
		// the draft always matches the field.
		firstContentEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String freshContent = s.toString();
				if(freshContent != null) {
					saveDraft("newFirstFreshContent"+freshType,
							freshContent);
				}
			}
		});
		// Same as the first editor, but under the newSecondFreshContent key that showReportFields
		// reads back.
		secondContentEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String freshContent = s.toString();
				if(freshContent != null) {
					saveDraft("newSecondFreshContent"+freshType,
							freshContent);
				}
			}
		});
	}
	/**
	 * 保存草稿箱
	 */
	private void saveDraft(String key,String value) {
		if (draftStore != null) {
			draftStore = new DraftStore(this, "NewEventContent");
		}
		// Every key written here is read back by onCreate or showReportFields. Writing "" is how a
		// draft is cleared, since those readers skip empty values.
		draftStore.putString(key, value);
	}



	/**
	 * 根据传入的Fresh Type来加载视图
	 * 
	 * @param freshType
	 */
	private void applyFreshType(int freshType) {
		// This generic title stays only for kinds outside 0 to 6; each case below replaces it.
		String freshTypeTitle = LocaleStrings.getString("newAdd", "activityTypeTrends");
		switch (freshType) {
		case 0:// 分享
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeShare");
			// A share needs no question, report, vote or notice fields, so the whole centre block
			// is hidden.
			centerLayout.setVisibility(View.GONE);
			break;
		case 1:// 提问
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeAsk");
			// A question uses the answer-user row as its range and shows the reward row, but has
			// no report period.
			rewardLayout.setVisibility(View.VISIBLE);
			reportTimeLayout.setVisibility(View.GONE);
			break;
		case 2:// 投票
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeVote");
			voteLayout.setVisibility(View.VISIBLE);
			// Votes and notices hide the question/report block and show their own section.
			questionAnswerReportLayout.setVisibility(View.GONE);
			break;
		case 3:// 通知
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeNotice");
			questionAnswerReportLayout.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.VISIBLE);
			break;
		case 4:// 周报
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeWeekReport");
			firstContentEt
					.setHint(LocaleStrings.getString("pleaseFillSummaryThisWeek"));
			secondContentEt.setHint(LocaleStrings
					.getString("pleaseFillPlanOfNextWeek"));
			// Weekly and monthly reports share the same report fields and differ only in hints and
			// in the endpoint that lists selectable periods.
			showReportFields();
			loadReportDates("mobileFresh/getWeekReportDateList");
			break;
		case 5:// 月报
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeMonthReport");
			firstContentEt
					.setHint(LocaleStrings.getString("pleaseFillSummaryThisMonth"));
			secondContentEt.setHint(LocaleStrings
					.getString("pleaseFillPlanOfNextMonth"));
			showReportFields();
			loadReportDates("mobileFresh/getMonthReportDateList");
			break;
		case 6:
			freshTypeTitle = LocaleStrings.getString("newAdd", "freshTypeDayReport");
			firstContentEt.setHint(LocaleStrings.getString("pleaseFillSummaryToday"));
			secondContentEt
					.setHint(LocaleStrings.getString("pleaseFillPlanOfTomorrow"));
			// The daily report does not request a period list: it defaults to today and later uses
			// a date picker.
			showReportFields();
			String today = DateUtils.getToday();
			reportTimeTv.setText(today);
			reportTime = today;
			break;
		}
		typeTitleTv.setText(freshTypeTitle);
	}

	/**
	 * Shows the second editor for the plan text and turns the answer-user row into the approver
	 * row, with the reward row hidden.
	 */
	private void showReportFields() {
		secondContentEt.setVisibility(View.VISIBLE);
		contentLine.setVisibility(View.VISIBLE);

		reportTimeLayout.setVisibility(View.VISIBLE);
		rewardLayout.setVisibility(View.GONE);
		answerUserContentTv.setHint(LocaleStrings.getString("reportApprover"));
		// When launched from RongIMWorkReport, the approver id and name come from the intent.
		// Otherwise they are looked up from the server.
		if (fromPage != null && "RongIMWorkReport".equals(fromPage)) {
			reportApproverName = new String();
			reportApproverId = getIntent().getStringExtra("reportApproverId");
			reportApproverName = getIntent().getStringExtra("reportApproverName");
			answerUserContentTv.setText(reportApproverName);
			answerUserCloseIcon.setVisibility(View.VISIBLE);
			answerUserNoValueIcon.setVisibility(View.GONE);
		} else {
			loadReportApprover();
		}

		// 获取草稿箱内容
		if (draftStore != null) {
			// The second editor's draft is restored here rather than in onCreate, because only
			// report kinds show that editor.
			String savedContent = draftStore.getString("newSecondFreshContent"+freshType);
			if (savedContent != null && !"".equals(savedContent)) {
				secondContentEt.setText(savedContent);
			}
		}

	}

	/**
	 * Queries at most one User row whose userId is the current user. It takes the approver id from
	 * the parentUserId-value column and the name from parentUserId. A non-JSON reply is ignored,
	 * and with no rows the approver stays empty, so submitFresh blocks with
	 * pleaseSelectReportApprover.
	 */
	private void loadReportApprover() {
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "User");
		params.put("fieldNames", "userName@@@userId@@@parentUserId");
		params.put("criteria", String.format(
				" (userId='%s') ", WiseApplication.getUserId()));
		HttpUtils.send("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (!JsonUtils.isJson(content))
							return;
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(NewFreshActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							List<Map<String, String>> items = JsonUtils.parseQueryResult(
									content).getData();
							if (items.size() > 0) {
								Map<String, String> item = items.get(0);
								reportApproverId = item
										.get("parentUserId" + "-value");
								reportApproverName = item
										.get("parentUserId");
								answerUserContentTv
										.setText(reportApproverName);
								answerUserCloseIcon.setVisibility(View.VISIBLE);
								answerUserNoValueIcon.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * Handles clicks of every row that setListeners registered with the activity, dispatching on
	 * the view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_activity_back_btn:
			// Confirming clears both drafts for the current kind and finishes. The cancel action
			// is null, so cancelling only closes the dialog and the drafts remain.
			DialogHelper.createConfirmDialog( this,
					LocaleStrings.getString("writedDataWillBeLost"),
					20, LocaleStrings.getString("btnConfirm"),
					LocaleStrings.getString("btnCancel"),
					new ActionCallback() {

						@Override
						public void onAction() {
							saveDraft("newFirstFreshContent"+freshType,
									"");
							saveDraft("newSecondFreshContent"+freshType,
									"");
							finish();
						}
					}, null).show();

			break;
			case R.id.dynamic_activity_quick_word_lay:
				showQuickWords(v);
			break;
			// Removes the location: the client is stopped, both static location fields are cleared
			// so submitFresh sends null, and locationPending is set so insertLocation can start a
			// new request.
			case R.id.dynamic_activity_position_close:
				stopLocationClient();
				positionCloseIcon.setVisibility(View.GONE);
				selectPositionTv.setText(LocaleStrings.getString("insertAddress"));
				locationData = null;
				location = null;
				locationPending = true;
			break;
			// Clearing selectedTags makes submitFresh send null tags.
			case R.id.dynamic_activity_tags_close:
				tagSplit.setVisibility(View.GONE);
				tagsLayout.setVisibility(View.GONE);
				tagContentTv.setText("");
				selectedTags = null;

			break;
			case R.id.dynamic_activity_answer_user_layout:
				// 提问类型下，点击跳到选择接收人
				if (freshType == 1) {
					openShareRange(LocaleStrings.getString("selectAnswerUser"));
				} else if (fromPage != null
						&& "RongIMWorkReport".equals(fromPage)) {
					// 汇报对象已由启动页面传入，不可再选择
				} else {
					// 非提问类型，点击跳到选择汇报对象

					Intent intent = new Intent(this,
							SelectApproverActivity.class);
					// The approver picker is answered through request 1018, which onActivityResult
					// reads as a JSON list of contacts.
					intent.putExtra("selectfromActivity", "FreshActivity");
					intent.putExtra("selectParam", "FreshSelect");
					startActivityForResult(intent, 1018);
				}

				break;
			case R.id.dynamic_activity_question_and_answer_reward_layout:
				// 把相关参数一起传递到悬赏界面
				if (goldPool == -1 || accountBalance == -1) {
					// Also shown when either gold response has not arrived yet or failed, because
					// both fields start at -1.
					ToastUtils.showToast(this, LocaleStrings
							.getString("currentUserHasInsufficientGoldCoins"));
					return;
				}

				// The reward screen gets the pool, the balance and the pool flags, and returns
				// result 5002 with the chosen values for request 5001.
				Intent intent2 = new Intent(this, GoldRewardActivity.class);
				intent2.putExtra("fromPager", "FreshActivity");
				intent2.putExtra("uncapped", goldUncapped);
				intent2.putExtra("goldPool", goldPool);
				intent2.putExtra("accountBalance", accountBalance);
				intent2.putExtra("poolIsAvailable", goldPoolAvailable);
				startActivityForResult(intent2, 5001);
			break;
			case R.id.dynamic_activity_report_time_laytout:
				final String freshDateTitle = LocaleStrings.getString("reportTime");
				if (freshType == 6) {// 日报用日期选择器选时间，周报、月报从列表中选择
					// A daily report picks any date with the picker (flag false), and the picked
					// text is used both as the label and as the submitted reportTime.
					DatePickerUtils
							.showDatePicker(this, false,
									new DatePickerUtils.DatePickListener() {
										@Override
										public void onDatePicked(String time) {
											reportTimeTv.setText(time);
											reportTime = time;
										}
									});
				} else {

					// Weekly and monthly reports pick from the list that loadReportDates filled.
					// The index which maps to the same entry in reportTimeItems, whose value is
					// what is submitted.
					DialogUtils.showArrayDialog(this, freshDateTitle,
							reportTimeLabels,
							new DialogUtils.ItemSelectListener() {

								@Override
								public void onItemSelected(DialogInterface dialog,
														   int which, CharSequence text) {
									reportTimeTv.setText(text);
									reportTime = reportTimeItems.get(which).get("value");
								}
							});
				}
			break;
			case R.id.notice_date_layout:
				// The order of these five entries must match the indexes handled below: 0 to 3 are
				// presets and 4 opens a custom picker.
				ArrayList<String> noticeDateItems = new ArrayList<String>();
				noticeDateItems.add(LocaleStrings.getString("1d"));
				noticeDateItems.add(LocaleStrings.getString("3d"));
				noticeDateItems.add(LocaleStrings.getString("1w"));
				noticeDateItems.add(LocaleStrings.getString("3w"));
				noticeDateItems.add(LocaleStrings.getString("custom"));
				DialogUtils.showListDialog(this,
						LocaleStrings.getString("freshTypeNotice", "date"),
						noticeDateItems, new DialogUtils.ItemSelectListener() {

							@Override
							public void onItemSelected(DialogInterface dialog,
													   int which, CharSequence text) {
								if (which == 4) {
									// The custom deadline uses the picker with flag true, and its
									// text is parsed to milliseconds with parseDateMinute.
									DatePickerUtils.showDatePicker(NewFreshActivity.this,
											true, new DatePickerUtils.DatePickListener() {
												@Override
												public void onDatePicked(String time) {
													noticeDeadline = DateUtils
															.parseDateMinute(
																	time).getTime();
													noticeDeadlineSel = time;
													noticeDateTv.setText(time);
												}
											});
								} else {
									// Maps the preset index to a day count, e.g. index 2 gives
									// "7".
									switch (which) {
										case 0:
											noticeDeadlineSel = "1";
											break;
										case 1:
											noticeDeadlineSel = "3";
											break;
										case 2:
											noticeDeadlineSel = "7";
											break;
										case 3:
											noticeDeadlineSel = "21";
											break;
									}
									// Worked example: index 3 gives "21", and 21 × 1000 × 60 × 60
									// × 24 = 1,814,400,000 ms. That product is evaluated in int
									// and still fits below Integer.MAX_VALUE before it is added to
									// the long current time.
									noticeDeadline = System.currentTimeMillis()
											+ Integer
											.parseInt(noticeDeadlineSel)
											* 1000 * 60 * 60 * 24;
									noticeDateTv.setText(text);
								}
							}
						});
				break;
			case R.id.notice_range_layout:
				openShareRange(LocaleStrings.getString("noticeRange"));
			break;
			case R.id.notice_return_img:
				// Flips between "0" and "1", swaps the icon glyph, and shows the receipt range row
				// only while a receipt is requested.
				if ("0".equals(noticeReturn)) {
					noticeReturnIcon.setText("\ue834");
					noticeReturn = "1";
					noticeReturnRangeLayout.setVisibility(View.VISIBLE);
				} else {
					noticeReturnIcon.setText("\ue835");
					noticeReturn = "0";
					noticeReturnRangeLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.notice_return_range_layout:
				openReturnRange();
				break;
			case R.id.vote_option_add_item_layout:
			// The last child is always the add row, so a new option is inserted at itemsCount - 1,
			// just above it. With the default layout of two options plus the add row, itemsCount
			// is 3 and the new row lands at index 2.
			int itemsCount = voteOptionsLayout.getChildCount();
			View addOptionView = LayoutInflater.from(this).inflate(
					R.layout.vote_option_item_layout, null);
			LinearLayout.LayoutParams addOptionParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtils.dip2px(this, 41.0F));
			addOptionView.setLayoutParams(addOptionParams);
			EditText addItemEditText = (EditText) addOptionView
					.findViewById(R.id.vote_option_item_content_et);
			addItemEditText
					.setHint(LocaleStrings.getString("pleaseEnterTheOptionContent"));
			GoogleIconTextView addItemDeleteIcon = (GoogleIconTextView) addOptionView
					.findViewById(R.id.vote_option_item_delete_icon);
			addItemDeleteIcon.setVisibility(View.VISIBLE);
			addItemDeleteIcon.setOnClickListener(deleteOptionListener);
			// The tag id is childCount - 1 taken before the insert, e.g. "2" for the third option.
			// collectVoteOptions later numbers options by position when it builds the submitted
			// entities.
			addOptionView.setTag(new FreshVoteOptionEntity("" + (voteOptionsLayout.getChildCount() - 1), "", 0, ""));
			voteOptionsLayout.addView(addOptionView, itemsCount - 1);
			break;
			case R.id.vote_type_layout:
				ArrayList<String> voteTypeItems = new ArrayList<>();
				voteTypeItems.add(LocaleStrings.getString("voteTypeSingleSelection"));
				voteTypeItems.add(LocaleStrings.getString("voteTypeMultipleSelection"));
				voteTypeItems.add(LocaleStrings.getString("noLimit"));
				DialogUtils.showListDialog(this,
						LocaleStrings.getString("voteType"), voteTypeItems,
						new DialogUtils.ItemSelectListener() {

							@Override
							public void onItemSelected(DialogInterface dialog,
													   final int which, CharSequence text) {
								// Only multi-select (index 1) asks for a limit; the dialog returns
								// the entered number as the clicked view's tag string.
								if (which == 1) {
									DialogUtils2
											.showInputDialog(
													NewFreshActivity.this,
													LocaleStrings.getString("freshTypeVote"),
													LocaleStrings.getString("enterTheMultiSelectionLimit"),
													null,
													new View.OnClickListener() {

														@Override
														public void onClick(View v) {
															int input = Integer
																	.parseInt((String) v.getTag());
															// A limit below 2 is rejected with a toast, and
															// voteType keeps its previous value.
															if (input < 2) {
																ToastUtils
																		.showToast(
																				NewFreshActivity.this,
																				LocaleStrings
																						.getString("numberOfMultipleSelectionCanNnotBeLessThan2"));
																return;
															}
															// The limit is capped at the number of options,
															// childCount - 1. Example: four options give 5
															// children, so an input of 9 becomes 4.
															if (input > voteOptionsLayout
																	.getChildCount() - 1) {
																input = voteOptionsLayout
																		.getChildCount() - 1;
															}
															// voteType is set only after a valid limit, so a
															// rejected input leaves the previous type in effect.
															voteType = which;
															voteMultLimit = input;

															voteTypeTv
																	.setText(String
																			.format(LocaleStrings
																							.getString("voteTypeMultipleSelection")
																									+ ",%1$d",
																			input));
														}
													}).show();
								} else {
									// 单选
									voteType = which;
									// Single choice (0) and no limit (2) need no extra input; the
									// chosen label is shown as is.
									voteTypeTv.setText(text);
								}
							}
						});
				break;
			case R.id.vote_privacy_layout:
				// 投票可见是设置投票是否匿名
				ArrayList<String> votePrivacyItems = new ArrayList<String>();
				votePrivacyItems.add(LocaleStrings.getString("overt"));
				votePrivacyItems.add(LocaleStrings.getString("hideName"));
				DialogUtils.showListDialog(this,
						LocaleStrings.getString("votePrivacy"), votePrivacyItems,
						new DialogUtils.ItemSelectListener() {

							@Override
							public void onItemSelected(DialogInterface dialog,
													   int which, CharSequence text) {
								// The list index is stored as is: 0 for a named vote and 1 for an
								// anonymous vote.
								votePrivate = which;
								votePrivacyTv.setText(text);

							}
						});
				break;
			case R.id.vote_end_time_layout:
				DatePickerUtils.showDatePicker(this, true,
						new DatePickerUtils.DatePickListener() {
							@Override
							public void onDatePicked(String time) {
								voteEndTimeTv.setText(time);
								// The voting deadline is kept in reportTime, which submitFresh
								// reads for voteDeadline.
								reportTime = time;
							}
						});
				break;
			case R.id.vote_range_layout:
				// The vote range uses the same shared picker as questions and notices; this case
				// then continues into the default break.
				openShareRange(LocaleStrings.getString("pleaseSelectAVotingRange"));
			default:
				break;
		}

	}

	/**
	 * Sends the current selection so the picker opens with it. The picker answers request 5010
	 * with result 1100, and the result updates the question, notice and vote range labels
	 * together.
	 */
	private void openShareRange(String title) {
		Intent shareEventIntent = new Intent(this, EventShareActivity.class);
		shareEventIntent.putExtra("shareType", "select_range");
		shareEventIntent.putExtra("userIdsList", shareUserIds);
		shareEventIntent.putExtra("bizUnitIdsList", shareBizUnitIds);
		shareEventIntent.putExtra("displayNameList", shareDisplayNames);
		shareEventIntent.putExtra("bizUnitNameList", shareBizUnitNames);
		shareEventIntent.putExtra("fromPageTitle", title);
		// 角色
		shareEventIntent.putExtra("roleIdsList",
				shareRoleIds);
		shareEventIntent.putExtra("roleNameList",
				shareRoleNames);
		startActivityForResult(shareEventIntent, 5010);
		ActivityTransition.openTransition(this);
	}

	/**
	 * Like openShareRange, but with the separate receipt lists and request 5020, so the receipt
	 * range never overwrites the main range.
	 */
	private void openReturnRange() {
		Intent shareEventIntent = new Intent(this, EventShareActivity.class);
		shareEventIntent.putExtra("shareType", "select_return_range");
		shareEventIntent.putExtra("userIdsList", returnUserIds);
		shareEventIntent.putExtra("bizUnitIdsList", returnBizUnitIds);
		shareEventIntent.putExtra("displayNameList", returnDisplayNames);
		shareEventIntent.putExtra("bizUnitNameList", returnBizUnitNames);
		// 角色
		shareEventIntent.putExtra("roleIdsList",
				returnRoleIds);
		shareEventIntent.putExtra("roleNameList",
				returnRoleNames);
		shareEventIntent.putExtra("fromPageTitle",
				LocaleStrings.getString("selectReceiptRange"));
		startActivityForResult(shareEventIntent, 5020);
		ActivityTransition.openTransition(this);
	}

	/**
	 * Removes the clicked option row (the icon's parent). If a multi-select limit now exceeds the
	 * option count, it is lowered to match. Example: four options with limit 4; after one delete
	 * there are 4 children, 4 ≥ 4, so the limit becomes 3 and the label is redrawn.
	 */
	private View.OnClickListener deleteOptionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = voteOptionsLayout.indexOfChild((View) v.getParent());
			voteOptionsLayout.removeViewAt(position);
			if (voteType == 1
					&& voteMultLimit >= voteOptionsLayout.getChildCount()) {
				voteMultLimit = voteOptionsLayout.getChildCount() - 1;
				voteTypeTv.setText(String.format(LocaleStrings
						.getString("voteTypeMultipleSelection")
						+ ",%1$d", voteMultLimit));
			}
		}
	};

	/**
	 * Needs at least three children, i.e. two options plus the add row. It reads every row except
	 * the last, numbers the options 0, 1, 2 by position, and returns false with a toast on the
	 * first empty option or when there are too few options.
	 */
	private boolean collectVoteOptions() {
		if (voteOptionEntities == null) {
			voteOptionEntities = new ArrayList<>();
		} else {
			voteOptionEntities.clear();
		}
		if (voteOptionsLayout.getChildCount() >= 3) {
			for (int i = 0; i < voteOptionsLayout.getChildCount() - 1; i++) {
				EditText optionEt = (EditText) voteOptionsLayout.getChildAt(i)
						.findViewById(R.id.vote_option_item_content_et);
				String itemValue = optionEt.getText().toString();
				if (TextUtils.isEmpty(itemValue)) {
					ToastUtils.showToast(NewFreshActivity.this,
							LocaleStrings.getString("pleaseEnterTheOptionContent"));
					return false;
				}
				voteOptionEntities.add(new FreshVoteOptionEntity(i + "",
						itemValue, 0, ""));
			}
		} else {
			ToastUtils.showToast(this,
					LocaleStrings.getString("atLeastTwoVotingOptions"));
			return false;
		}
		return true;
	}

	/**
	 * Each request code is paired with the result code its picker returns. Other pairs, including
	 * a cancelled picker, leave every field as it was.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择汇报对象
		if (requestCode == 1018 && resultCode == Activity.RESULT_OK) {

			// The approver list is parsed with Gson, and the last contact in it wins, e.g. [A, B]
			// keeps B's id and name. An empty list shows an empty name but keeps the previous id.
			String reportApprovers = data.getStringExtra("list");
			Gson gson = new Gson();
			List<ContactBean> reportApproversList = gson.fromJson(
					reportApprovers, new TypeToken<List<ContactBean>>() {
					}.getType());
			reportApproverName = new String();
			for (ContactBean contactBean : reportApproversList) {
				reportApproverId = contactBean.getUserId();
				reportApproverName = contactBean.getDisplayName();
			}
			answerUserContentTv.setText(reportApproverName);
			answerUserCloseIcon.setVisibility(View.VISIBLE);
			answerUserNoValueIcon.setVisibility(View.GONE);
		} else if (requestCode == 5001 && resultCode == 5002) {
			// Missing extras default to 0. The label shows only the total goldValue.
			goldValue = data.getIntExtra("goldValue", 0);
			costPoolValue = data.getIntExtra("costPoolValue", 0);
			costUserValue = data.getIntExtra("costUserValue", 0);
			rewardIntegrateTv.setText(goldValue + "");
		} else if (requestCode == 5010 && resultCode == 1100) {
			// One selection serves questions, notices and votes, so all three labels get the same
			// joined text even though only one of them is visible.
			shareUserIds = data.getStringArrayListExtra("userIdsList");
			shareDisplayNames = data.getStringArrayListExtra("displayNameList");
			shareBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			shareBizUnitNames = data
					.getStringArrayListExtra("bizUnitNameList");
			shareAllUser = data.getStringExtra("shareAllUser");

			shareRoleIds = data
					.getStringArrayListExtra("roleIdsList");
			shareRoleNames = data
					.getStringArrayListExtra("roleNameList");

			// The all-users text comes first and then the names, e.g. "All" with names [A] and
			// bizunit [D] gives "All,A,D".
			String shareRangeNames = joinShareNames(shareAllUser,
					shareDisplayNames, shareBizUnitNames, shareRoleNames);
			noticeRangeTv.setText(shareRangeNames);
			answerUserContentTv.setText(shareRangeNames);
			voteRangeTv.setText(shareRangeNames);
		} else if (requestCode == 5020 && resultCode == 1100) {
			// Receipt selection is stored apart from the main range and joined the same way for
			// the receipt label.
			returnUserIds = data.getStringArrayListExtra("userIdsList");
			returnDisplayNames = data.getStringArrayListExtra("displayNameList");
			returnBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			returnBizUnitNames = data
					.getStringArrayListExtra("bizUnitNameList");
			returnShareAll = data.getStringExtra("shareAllUser");

			returnRoleIds = data
					.getStringArrayListExtra("roleIdsList");
			returnRoleNames = data
					.getStringArrayListExtra("roleNameList");

			String shareRangeNames = joinShareNames(returnShareAll,
					returnDisplayNames, returnBizUnitNames, returnRoleNames);

			noticeReturnRangeTv.setText(shareRangeNames);
		}
	}

	/**
	 * On success, builds the label array from each entry's label and preselects the first entry as
	 * both the shown text and reportTime. An empty or unparsable list leaves reportTime empty, so
	 * submitting is blocked.
	 */
	private void loadReportDates(String url) {
		HttpUtils.send(url, null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(NewFreshActivity.this,
									JsonUtils.getError(content));
						} else {
							reportTimeItems = JsonUtils.fromJson(content,
									new TypeToken<List<Map<String, String>>>() {
									});
							if (reportTimeItems != null
									&& reportTimeItems.size() > 0) {
								reportTimeLabels = new String[reportTimeItems
										.size()];
								for (int i = 0; i < reportTimeItems.size(); i++) {
									reportTimeLabels[i] = reportTimeItems
											.get(i).get("label");
								}
								reportTime = reportTimeItems.get(0).get("value");
								reportTimeTv.setText(reportTimeLabels[0]);
							}
						}
					}
				});
	}

	/**
	 * These overrides hand the base class the views it works with: the input target, the progress
	 * bar, the three attachment grids and the toolbar.
	 */
	@Override
	protected EditText getInputEditText() {
		return currentEditText;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected PhotoDragGridView getAttachContainer() {
		return attachContainer;
	}

	@Override
	protected PhotoDragGridView getVoiceContainer() {
		return voiceContainer;
	}

	@Override
	protected PhotoDragGridView getPhotoContainer() {
		return photoContainer;
	}

	@Override
	protected WorkToolbar getWorkToolbar() {
		return bottomToolBar;
	}

	/**
	 * Passes the currently shown tag text so the tag screen can preselect it, using request 2004.
	 */
	@Override
	protected void selectTags() {
		super.selectTags();
		Intent intentTag = new Intent(NewFreshActivity.this,
				SelectTagActivity.class);
		intentTag.putExtra("entityName", "Feed");
		// 携带上已经编辑过的tag内容再次编辑
		intentTag.putExtra("tags", tagContentTv.getText().toString());
		startActivityForResult(intentTag, 2004);
		ActivityTransition.openTransition(this);
	}

	@Override
	protected void onTagsSelected(String tags) {
		super.onTagsSelected(tags);
		// An empty result hides the tag row and divider but leaves the old text in tagContentTv.
		if (tags == null || "".equals(tags)) {
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		} else {
			tagContentTv.setText(tags);
			tagsLayout.setVisibility(View.VISIBLE);
			tagSplit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Losing focus keeps the previous target, so the toolbar always points at the editor that
		// was focused last.
		if (hasFocus) {
			currentEditText = (EditText) view;
		}
		bottomToolBar.setInputEditText(currentEditText);
	}

	@Override
	protected void insertLocation() {
		super.insertLocation();
		// Only starts a new request while locationPending is true; the close icon sets it back to
		// true after clearing the location.
		if (locationPending) {
			positionLayout.setVisibility(View.VISIBLE);
			selectPositionTv.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			startLocation();
		}
	}

	// 获取定位信息
	public static void setLocation(String locStr, String lon, String lat) {
		// Static, so it writes to the views bound by the latest findViews call. The shown text
		// updates on every call, but location and locationData keep the first non-empty values
		// until the close icon or onDestroy clears them. Example: lon "12.5" and lat "41.9" give
		// "12.5,41.9".
		if (locStr != null && !locStr.equals("")) {
			selectPositionTv.setText(locStr);
			selectPositionTv.setVisibility(View.VISIBLE);
			positionLayout.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(location)) {
			location = locStr;
		}
		if (TextUtils.isEmpty(locationData)) {
			locationData = lon + "," + lat;
		}
	}

	@Override
	protected void onDestroy() {
		// The place is kept in static fields, so it is cleared before the next report opens.
		location = null;
		locationData = null;
		// Stopping the client also unregisters locationTracker, so no further results arrive for
		// this screen.
		stopLocationClient();
		super.onDestroy();
	}

	private void stopLocationClient() {
		// Does nothing when no client is running, so it can be called repeatedly.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationTracker);
			locationClient.stop();
			locationClient = null;
		}
	}

	// 开始定位
	public void startLocation() {
		// Any running client is stopped first, so only one client at a time holds locationTracker.
		stopLocationClient();
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationTracker);
		LocationClientOption option = new LocationClientOption();
		// Requests GPS, the bd09ll coordinate type, full address data and a scan span of 500, then
		// starts the client and asks for a fix at once.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	}

	/**
	 * 发送动态
	 */
	private void submitFresh(int freshType) {
		// 获取语音信息
		voiceFileUrls = new StringBuffer();
		// Every recorded voice must have an uploaded URL, keyed by its local voicePath, or the
		// submit stops. Each URL is followed by FileDownloader.URL_SEPARATOR, so two files give
		// "u1<sep>u2<sep>".
		for (HashMap<String, String> item : voiceItems) {
			if (!voiceUploadedUrls.containsKey(item.get("voicePath"))) {
				ToastUtils.showToast(
						NewFreshActivity.this,
						LocaleStrings
								.getString("hasUnsuccessfulVoiceFilesUploaded"));
				return;
			}
			voiceFileUrls.append(
					voiceUploadedUrls.get(item.get("voicePath")))
					.append(FileDownloader.URL_SEPARATOR);
		}
		// 获得附件信息
		attachmentFileUrls = new StringBuffer();
		// Attachments follow the same rule as voices, keyed by attachPath.
		for (HashMap<String, String> item : attachItems) {
			if (!attachUploadedUrls.containsKey(item.get("attachPath"))) {
				ToastUtils.showToast(
						NewFreshActivity.this,
						LocaleStrings
								.getString("hasUnsuccessfulAccessoryUploaded"));
				return;
			}
			attachmentFileUrls.append(
					attachUploadedUrls.get(item.get("attachPath")))
					.append(FileDownloader.URL_SEPARATOR);
		}

		// While photos are still uploading, nothing is sent and only processingPleaseWait is
		// shown.
		if (photoUploadFinished) {
			RequestParams params = new RequestParams();
			Map<String, String> fresh = new HashMap<>();

			fresh.put("systemTypeCode", "6");
			fresh.put("finished", "1");

			// For report kinds this plain text is replaced below by the JSON of the summary and
			// plan.
			fresh.put("content", firstContentEt.getText().toString());
			fresh.put("freshType", String.valueOf(freshType));
			fresh.put("tags", selectedTags);
			fresh.put("voiceFileUrl", voiceFileUrls.toString());
			fresh.put("attachmentFileUrl", attachmentFileUrls.toString());
			fresh.put("photoFileUrl", photoFileUrls.toString());
			fresh.put("isPrivate",
					String.valueOf(bottomToolBar.isPrivate()));
			fresh.put("locationData", locationData);
			fresh.put("location", location);

			// The summary is taken from the first editor and the plan from the second. The JSON is
			// kept final so the success callback can return it as messageContent.
			FreshReportContent freshReportContent = new FreshReportContent();
			freshReportContent.setSumUp(firstContentEt.getText().toString());
			freshReportContent.setPlan(secondContentEt.getText().toString());
			final String content = JsonUtils.toJson(freshReportContent);
			// 禁止动态输入文字包含表情
			if (StringUtils.containsEmoji(firstContentEt.getText().toString()) || StringUtils.containsEmoji(secondContentEt.getText().toString())) {
				// Emoji in either editor rejects the whole submission before any kind-specific
				// checks run.
				ToastUtils.showToast(this,LocaleStrings.getString("thirdPartyEmojisNotSupported"));
				return ;
			}
			String freshContent = firstContentEt.getText().toString();
			// By default only the first editor counts; report kinds relax this below.
			boolean isEmptyContent = TextUtils.isEmpty(freshContent);
			switch (freshType) {

			case 0:// 分享
				break;
			case 4:
			case 5:
			case 6:// 汇报类型
				String reportContent = secondContentEt.getText().toString();
				// A report counts as empty only when both the summary and the plan are empty.
				isEmptyContent = isEmptyContent && TextUtils.isEmpty(reportContent);
				fresh.put("reportApprover", reportApproverId);
				fresh.put("content", content);
				params.put("reportTime", reportTime);
				// 汇报类型在保存时做必选检查
				if (TextUtils.isEmpty(reportApproverId)) {
					ToastUtils.showToast(this,
							LocaleStrings.getString("pleaseSelectReportApprover")
									);
					return;
				}
				if (TextUtils.isEmpty(reportTime)) {
					ToastUtils.showToast(this,
							LocaleStrings.getString("selectReportTime"));
					return;
				}
				break;
			case 1:// 写提问类型
				// joinNames here joins ids rather than names: user, bizunit and role ids in one
				// comma list.
				fresh.put("askUserAndUnit", joinNames(shareUserIds,
						shareBizUnitIds, shareRoleIds));

				fresh.put("askRewardValue", String.valueOf(goldValue));
				params.put("goldValue", goldValue);
				params.put("costPoolValue", costPoolValue);
				params.put("costUserValue", costUserValue);
				if (!TextUtils.isEmpty(shareAllUser))
					params.put("askForAll", "true");
				break;
			case 2:// 投票类型
				// A false result has already shown its toast, so the submit just stops.
				if (collectVoteOptions()) {
					fresh.put("voteOptions", JsonUtils.toJson(voteOptionEntities));
				} else {
					return;
				}
				// Single choice is sent as voteType 0; multi-select and no limit are both sent as
				// 1. For no limit the limit is the option count, e.g. 3 options give voteMultLimit
				// 3.
				fresh.put("voteType", String.valueOf(voteType > 0 ? 1 : 0));
				fresh.put("voteMultLimit", String.valueOf(voteType == 2 ? voteOptionsLayout
						.getChildCount() - 1 : voteMultLimit));
				fresh.put("votePrivate", String.valueOf(votePrivate));
				if (TextUtils.isEmpty(reportTime)) {
					ToastUtils.showToast(this,
							LocaleStrings.getString("pleaseSelectTheVotingDeadline"));
					return;
				}
				fresh.put("voteDeadline", String.valueOf(DateUtils
						.parseDateMinute(reportTime).getTime()));
				// A vote needs either the all-users flag or at least one selected id, otherwise
				// the range toast is shown.
				boolean isVoteForAll = !TextUtils.isEmpty(shareAllUser);
				if (isVoteForAll)
					params.put("voteForAll", "true");
				String voteUserAndUnit = joinNames(shareUserIds, shareBizUnitIds, shareRoleIds);
				if (TextUtils.isEmpty(voteUserAndUnit) && !isVoteForAll) {
					ToastUtils.showToast(this,
							LocaleStrings.getString("pleaseSelectAVotingRange"));
					return;
				}
				fresh.put("voteUserAndUnit", voteUserAndUnit);
				break;
			case 3:// 通知类型
				// The notice range and the receipt range are sent as separate id lists, each with
				// its own for-all flag.
				fresh.put("noticeUserAndUnit", joinNames(shareUserIds,
						shareBizUnitIds, shareRoleIds));

				if (!TextUtils.isEmpty(shareAllUser))
					params.put("noticeForAll", "true");
				if (!TextUtils.isEmpty(returnShareAll))
					params.put("noticeReceiptForAll", "true");
				fresh.put("noticeIsReceipt", noticeReturn);
				fresh.put("noticeReceiptUserAndUnit", joinNames(returnUserIds, returnBizUnitIds, returnRoleIds));
				fresh.put("noticeDeadline", String.valueOf(noticeDeadline));
				fresh.put("noticeDeadlineSel", String.valueOf(noticeDeadlineSel));
				// The notice fields are filled before this check, but the return stops anything
				// from being sent.
				if (noticeDeadline == 0) {
					ToastUtils.showToast(this, LocaleStrings.getString("selectDeadline"));
					return ;
				}
				break;
			}
			// Runs after the kind-specific checks, so their messages take precedence over the
			// empty-content message.
			if (isEmptyContent) {
				ToastUtils.showToast(this, LocaleStrings.getString("contentCannotEmpty"));
				return;
			}
			// The shared id lists and shareAll are inherited from the base class; a null list is
			// sent as "" rather than as JSON.
			params.add("entityData", JsonUtils.toJson(fresh));
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
			// 角色
			params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);
			HttpUtils.send("mobileFresh/create", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(NewFreshActivity.this,
										JsonUtils.getError(response));
							} else {
								// Only a reply with a success key counts as saved. Its value is
								// the new entity id, and both drafts of this kind are cleared
								// before finishing.
								if (JsonUtils.hasKey(response, "success")) {
									saveDraft("newFirstFreshContent"+NewFreshActivity.this.freshType,
											"");
									saveDraft("newSecondFreshContent"+NewFreshActivity.this.freshType,
											"");
									String entityId = JsonUtils.getValue(response, "success");
									// Callers from RongIMWorkReport get the entity id, kind,
									// report JSON, approver and period back; other callers get
									// result 5005 with no data.
									if (fromPage != null && "RongIMWorkReport".equals(fromPage)) {
										Intent intent = new Intent();
										intent.putExtra("entityId", entityId);
										intent.putExtra("systemType", NewFreshActivity.this.freshType);
										intent.putExtra("messageContent", content);
										intent.putExtra("reportApprover",  reportApproverId);
										intent.putExtra("reportTime",  reportTime);
										setResult(5005,intent);
										NewFreshActivity.this.finish();
									} else {
										setResult(5005);
										NewFreshActivity.this.finish();
									}

								} else {
									ToastUtils
											.showToast(
													NewFreshActivity.this,
													LocaleStrings
															.getString("saveFailedTakeTry"));
								}
							}
						}
					});
		} else {
			ToastUtils.showToast(this,
					LocaleStrings.getString("processingPleaseWait"));
		}
	}

	/**
	 * 加载当前用户的金币值
	 */
	private void getUserGoldValue() {
		// Sets accountBalance from the userGoldValue field on success and shows the error
		// otherwise; the reward row relies on this value no longer being -1.
		HttpUtils.send("mobileApp/getUserGoldValue", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(NewFreshActivity.this,
									JsonUtils.getError(content));
						} else {
							accountBalance = Integer.parseInt(JsonUtils.toMap(content)
									.get("userGoldValue"));
						}
					}
				});
	}

	/**
	 * 分享范围 三种分享类型 人，部门，角色
	 */
	private String joinShareNames(String allUserName,
								  ArrayList<String> displayNames, ArrayList<String> bizUnitNames,
								  ArrayList<String> roleNames) {
		// 拼接为合法的数据
		String userNames = joinNames(displayNames, bizUnitNames,
				roleNames);
		// Either part may be empty. With no all-users text the names alone are returned, e.g. ""
		// and [A] give "A", and with no names the all-users text is returned unchanged.
		if (TextUtils.isEmpty(allUserName)) {
			allUserName = userNames;
		} else {
			if (!TextUtils.isEmpty(userNames)) {
				// 空的时候不需要再拼接一次
				allUserName += "," + userNames;
			}
		}
		return allUserName;
	}

	/**
	 * 分享或者投票的范围
	 */
	private String joinNames(ArrayList<String> displayNames,
							 ArrayList<String> bizUnitNames, ArrayList<String> roleNames) {
		// Concatenates the three lists in order with commas and drops the trailing comma, e.g. [A,
		// B], null, [R] gives "A,B,R". Null lists are skipped, and all null or empty lists give
		// "".
		StringBuffer buffer = new StringBuffer();

		if (displayNames != null) {
			for (String name : displayNames) {
				buffer.append(name).append(",");
			}

		}
		if (bizUnitNames != null) {
			for (String name : bizUnitNames) {
				buffer.append(name).append(",");
			}
		}
		// 角色
		if (roleNames != null) {
			for (String name : roleNames) {
				buffer.append(name).append(",");
			}
		}
		return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1)
				: buffer.toString();
	}

	/**
	 * 获取用户个人金币池
	 */
	private void getUserGoldPool() {
		// An empty userGoldPool marks the pool unavailable with value 0. Any value makes it
		// available, and Integer.MAX_VALUE also marks it uncapped.
		HttpUtils.send("mobileApp/getUserGoldPool", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (TextUtils.isEmpty(JsonUtils.toMap(content).get(
								"userGoldPool"))) {
							goldPoolAvailable = false;
							goldPool = 0;
							goldUncapped = false;
						} else {
							goldPoolAvailable = true;
							goldPool = Integer.parseInt(JsonUtils.toMap(content).get(
									"userGoldPool"));
							if (goldPool == Integer.MAX_VALUE)
								goldUncapped = true;
						}
					}
				});
	}

	// 设置按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key shows the same confirm dialog as the back icon and consumes the
		// event; all other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//点击返回键后显示对话框,当用户填写内容后不确定返回时使用
			DialogHelper.createConfirmDialog(this, LocaleStrings.getString("writedDataWillBeLost"),
							20, LocaleStrings.getString("btnConfirm"), LocaleStrings.getString("btnCancel"),
							new ActionCallback() {

								@Override
								public void onAction() {
									saveDraft("newFirstFreshContent"+freshType,
											"");
									saveDraft("newSecondFreshContent"+freshType,
											"");
									finish();
								}
							}, null).show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	/**
	 * 加载汇报的统计明细
	 * @param freshType
	 */
	private void loadReportStatistics(int freshType) {

		// Maps kinds 6, 4 and 5 to the type day, week and month; any other kind returns without a
		// request.
		RequestParams params = new RequestParams();
		if (freshType == 6) {// 日报
			params.put("type", "day");
		} else if (freshType == 4) {// 周报
			params.put("type", "week");
		} else if (freshType == 5) {// 月报
			params.put("type", "month");
		} else {// 分享等其它动态
			return;
		}
		HttpUtils.send("mobileFresh/loadReportStatisticsItemsByType", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(NewFreshActivity.this, JsonUtils.getError(content));
						} else {

							// reportLastView is rendered as HTML with Html.fromHtml.
							if (JsonUtils.hasKey(content, "reportLastView")) {
								String reportViewContent = JsonUtils.getValue(content,
										"reportLastView");
								reportLastView
										.setText(Html.fromHtml(reportViewContent));
							}

							if (JsonUtils.hasKey(content, "items")) {
								String reportItemsContent = JsonUtils.getValue(
										content, "items");
								List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
								items = JsonUtils
										.fromJson(
												reportItemsContent,
												new TypeToken<List<HashMap<String, String>>>() {
												});

								// 设置报表显示，每行三项
								View view = null;
								// Collects the item counts at which a row ends: every multiple of
								// 3 below size, plus size itself. Example: 5 items give [3, 5].
								List<Integer> controlPoint = new ArrayList<Integer>();

								for (int i = 1; i < items.size(); i++) {
									if (i % 3 == 0) {
										controlPoint.add(i);
									}
								}

								controlPoint.add(items.size());

								// Each group of three items fills slots 1 to 3 of one inflated
								// row, and the row is added once i + 1 hits a control point. With
								// 5 items, rows are added after i = 2 and i = 4, and the second
								// row leaves slot 3 hidden.
								for (int i = 0; i < items.size(); i++) {
									if (i % 3 == 0) {
										view = LayoutInflater
												.from(NewFreshActivity.this)
												.inflate(
														R.layout.fresh_load_report_statistics_items_view,
														null);
										LinearLayout layout1 = (LinearLayout) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_layout1);
										TextView label1 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_label1);
										TextView value1 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_value1);
										layout1.setVisibility(View.VISIBLE);
										label1.setText(items.get(i).get(
												"itemLabel"));
										value1.setText(items.get(i).get(
												"itemValue"));

									} else if (i % 3 == 1) {
										LinearLayout layout2 = (LinearLayout) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_layout2);
										TextView label2 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_label2);
										TextView value2 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_value2);
										layout2.setVisibility(View.VISIBLE);
										label2.setText(items.get(i).get(
												"itemLabel"));
										value2.setText(items.get(i).get(
												"itemValue"));
									} else if (i % 3 == 2) {
										LinearLayout layout3 = (LinearLayout) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_layout3);
										TextView label3 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_label3);
										TextView value3 = (TextView) view
												.findViewById(R.id.fresh_load_report_statistics_items_view_value3);
										layout3.setVisibility(View.VISIBLE);
										label3.setText(items.get(i).get(
												"itemLabel"));
										value3.setText(items.get(i).get(
												"itemValue"));
									}
									if (controlPoint.contains(i + 1)) {
										reportStatisticsLayout.addView(view);
									}
								}
							}

						}
					}
				});
	}

	/**
	 * 加载快捷短语
	 */
	private void showQuickWords(final View view) {
		// Loads up to 100 quick words for the Fresh entity that either apply to all users or were
		// created by the current user, newest first.
		String criteria = String.format(" entityName = '"
                        +
                     "Fresh"
                        + "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ",
				WiseApplication.getUserId());
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);
		HttpUtils.send("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(NewFreshActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							List<Map<String, String>> items = JsonUtils.parseQueryResult(
									content).getData();
							quickWords = new ArrayList<>();
							final List<String> contents = new ArrayList<>();
							if (items.size() > 0) {
								// An order saved in FreshQuickWordSort, as ids joined by "$$$",
								// overrides the server order when present.
								SharedPreferences preferences = getSharedPreferences("FreshQuickWordSort", Context.MODE_PRIVATE);
								String sortStr = preferences.getString("quickword", "");
								if (sortStr == null || sortStr.length() <= 0) {// 如果没有设置过排序规则
									for (Map<String, String> item : items) {
										// Labels longer than 16 characters are cut to their first
										// 16, while the full text goes to contents at the same
										// index.
										if (item.get("content").length() > 16) {
											quickWords.add(item.get(
													"content").substring(0, 16)
											);
										} else {
											quickWords.add(item.get("content"));
										}
										contents.add(item.get("content"));
									}
								} else {
									// The saved ids are placed first in their saved order.
									String[] strs = sortStr.split("\\$\\$\\$");
									for (int i = 0; i < strs.length; i++) {// 循环查询指定排序的快捷短语
										for (Map<String, String> item : items) {
											if (strs[i].equals(item.get("quickWordId"))) {
												if (item.get("content").length() > 16) {
													quickWords.add(item.get("content").substring(0, 16));
												} else {
													quickWords.add(item.get("content"));
												}
												contents.add(item.get("content"));
											}
										}
									}
									// Words whose ids are not in the saved order follow in server
									// order.
									for (Map<String, String> item : items) {// 查找未指定的快捷短语
										if (!Arrays.asList(strs).contains(item.get("quickWordId"))) {
											if (item.get("content").length() > 16) {
												quickWords.add(item.get("content").substring(0, 16));
											} else {
												quickWords.add(item.get("content"));
											}
											contents.add(item.get("content"));
										}
									}
								}
								// The last entry is always the settings item, both with and
								// without results, so the popup is never empty.
								quickWords.add(LocaleStrings.getString("setting", "quickPhrase"));
								contents.add(LocaleStrings.getString("setting", "quickPhrase"));
							}else {
								quickWords.add(LocaleStrings.getString("setting", "quickPhrase"));
								contents.add(LocaleStrings.getString("setting", "quickPhrase"));
							}
							QuickActionPopup
									.show(view.getContext(),
											view, quickWords,
											LocaleStrings.getString("pleaseSelect", "quickPhrase"),
											new ItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int position,
														long id) {
													// The settings label opens the quick word manager
													// instead of inserting text.
													String quickWord = quickWords.get(position);
													String prefixContent = firstContentEt.getText().toString();
													// 获取光标所指向的文字
													EditText targetLocation = firstContentEt.isFocused() ? firstContentEt : secondContentEt;
													// With neither editor focused, the text goes into
													// the first editor.
													String cursorStr = targetLocation.isFocused() ? targetLocation.getText().toString() : prefixContent;
													if(LocaleStrings.getString("setting", "quickPhrase").equals(quickWord)){
														Intent intent = new Intent(NewFreshActivity.this,
																ManageQuickWordActivity.class);
														intent.putExtra("entityName", "Fresh");
														startActivity(intent);
														ActivityTransition.openTransition(NewFreshActivity.this);
														return;
													}
													// 显示的短语可能被截断，按位置取完整内容
													String con = contents.get(position);
													// The full phrase from contents is appended after
													// the existing text, and the cursor is moved to the
													// end of the new text.
													String targetText = cursorStr + con;
													// 输入完成后光标指向最新输入位置
													if (targetLocation.isFocused()) {
														targetLocation.setText(targetText);
														targetLocation.setSelection(targetText.length());
													} else {
														firstContentEt.setText(targetText);
														firstContentEt.setSelection(targetText.length());
													}

												}
											});
						}
					}
				});
	}
}
