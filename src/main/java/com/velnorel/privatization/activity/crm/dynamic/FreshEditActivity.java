/*
 * Loads one existing post from the server using the activityId extra and fills an edit screen
 * whose visible sections depend on the post type: share, ask, vote, notice, or a week, month or
 * day report. It then posts the edited values back to mobileFresh/update. Pickers started for a
 * result fill shared fields such as approverIds, reportTimeValue and the notice and vote settings.
 * submit reads those fields by type, and the unsaved-change check compares them with the loaded
 * map. The place comes from a Baidu LocationClient and is held in static fields, so the static
 * setLocationInfo can write it. Views must be bound before loadActivityData runs, and freshType
 * means nothing until its response arrives.
 */
package com.velnorel.privatization.activity.crm.dynamic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Toast;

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
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.model.crm.fresh.FreshReportContent;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DatePickerUtils.DatePickerListener;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.DialogUtils;
import com.velnorel.privatization.utils.DialogUtils.ItemSelectListener;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.WorkToolbar;
import com.velnorel.privatization.widget.quickaction.PhotoDragGridView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.widget.dialog.callback.ActionCallback;
import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit screen for one post; the click handling, picker results and upload state it uses partly
 * come from WorkBaseActivity, which supplies fields such as tags, voiceList, photoFileIds and
 * readyToSubmit.
 */
public class FreshEditActivity extends WorkBaseActivity implements
		View.OnFocusChangeListener {

	/**
	 * These location views are static because the static setLocationInfo writes to them without an
	 * instance; each onCreate reassigns them to the views of the newest screen.
	 */
	private static RelativeLayout positionLayout;
	private static GoogleIconTextView positionCloseIcon;
	private static TextView positionTextView;
	private static RelativeLayout quickWordLayout;
	private static GoogleIconTextView signInIcon;
	private LinearLayout tagsLayout;
	private GoogleIconTextView tagsCloseIcon;
	private View tagSplit;
	private TextView tagContent;

	private ImageView backButton;
	private TextView typeTitleTextView;
	private EditText firstContentEditText;
	private EditText secondContentEditText;
	/**
	 * The content box that last gained focus; the bottom toolbar and getContentEditText both act
	 * on it, so inserted text lands in the box the user was typing in.
	 */
	private EditText currentEditText;
	private View contentSplitLine;
	private Resources resources;

	private LinearLayout voteOptionsLayout;
	/**
	 * Labels shown in the quick-word popup, possibly cut to 16 characters; the list is rebuilt on
	 * every popup load and read back by position when an item is picked.
	 */
	private ArrayList<String> quickWordLabels;
	private RelativeLayout centerLayout;
	private RelativeLayout questionAndAnswerLayout;
	private RelativeLayout answerUserLayout;
	private GoogleIconTextView answerUserCloseIcon;
	private GoogleIconTextView answerUserNoValueIcon;
	private RelativeLayout rewardLayout;
	private TextView rewardIntegrateTextView;
	private TextView answerUserContentTextView;
	private RelativeLayout reportTimeLayout;
	private TextView reportTimeTextView;
	/**
	 * Id of the post being edited, taken from the intent; it selects the record in
	 * loadActivityData and is sent back in entityData on save.
	 */
	private String activityId;
	/**
	 * Raw field map of the loaded record; it stays null until the query succeeds, and
	 * checkUnsavedAndExit exits without asking while it is null.
	 */
	private Map<String, String> activityData;
	/**
	 * Post type parsed from the loaded record. The load switch treats 0 as share, 1 ask, 2 vote, 3
	 * notice, 4 week report, 5 month report and 6 day report. It keeps the int default 0 until
	 * loading finishes.
	 */
	private int freshType;

	private RelativeLayout noticeLayout;
	private RelativeLayout noticeRangeLayout;
	private TextView noticeRangeTextView;
	private GoogleIconTextView noticeReturnIcon;
	private RelativeLayout noticeReturnRangeLayout;
	private TextView noticeReturnRangeTextView;
	private RelativeLayout noticeDateLayout;
	private TextView noticeDateTextView;

	/**
	 * Receipt flag kept as the string "0" or "1"; the toggle turns "0" into "1" and any other
	 * value, null included, into "0".
	 */
	private String noticeIsReceipt;
	/**
	 * Comma-joined ids of the receipt range, set from the 5020 picker result or from the loaded
	 * record.
	 */
	private String noticeReceiptUsers;
	/**
	 * Holds either a day count ("1", "3", "7" or "21") for a preset or the picked date text for a
	 * custom deadline; submit decides which by noticeDeadlineIndex.
	 */
	private String noticeDeadlineValue;
	/**
	 * -1 means no deadline chosen and blocks a notice save; 0 to 3 are the presets and 4 is the
	 * custom date.
	 */
	private int noticeDeadlineIndex = -1;

	private RelativeLayout voteLayout;
	private RelativeLayout voteAddItemLayout;
	private RelativeLayout voteTypeLayout;
	private TextView voteTypeResultTextView;
	/**
	 * Index picked in the vote type dialog: 0 single, 1 multiple, 2 no limit; submit sends 1 as
	 * voteType for any value above 0.
	 */
	private int voteType;
	private RelativeLayout votePrivacyLayout;
	/**
	 * 0 for public and 1 for hidden names, in the order of the privacy dialog; sent as
	 * votePrivate.
	 */
	private int votePrivacy;
	private TextView votePrivacyResultTextView;
	private RelativeLayout voteEndTimeLayout;
	private TextView voteEndTimeTextView;
	
	private RelativeLayout voteRangeLayout;
	private TextView voteRangeTextView;
	/**
	 * How many options a voter may pick; deleting options or typing a limit keeps it no higher
	 * than the current option count.
	 */
	private int voteMultipleLimit;
	/**
	 * Options gathered by collectVoteOptions just before a vote is saved; the list object is
	 * reused and cleared on each call.
	 */
	private List<FreshVoteOptionEntity> voteOptions;
	/**
	 * Highest option id seen so far; new options take the next value so their ids stay apart from
	 * the loaded ones.
	 */
	private int maxVoteOptionId;

	private Button saveButton;

	/**
	 * shareAllUser extra from the range picker; when non-empty it leads the shown range text and
	 * makes submit add askForAll, voteForAll or noticeForAll.
	 */
	private String shareAllUser;
	/**
	 * Same extra from the receipt range picker; when non-empty submit adds noticeReceiptForAll.
	 */
	private String shareAllReturn;

	/**
	 * Longitude and latitude joined by a comma. The field is static so setLocationInfo can fill
	 * it, and onDestroy resets it together with locationName.
	 */
	private static String locationData;
	private static String locationName;
	private PhotoDragGridView photoGrid;
	private PhotoDragGridView voiceGrid;
	private PhotoDragGridView attachGrid;
	private WorkToolbar bottomToolbar;
	private ProgressBar progressBar;

	/**
	 * Period list from the server, each map holding "label" and "value"; reportTimeLabels keeps
	 * the labels in the same order for the item dialog.
	 */
	private List<Map<String, String>> reportTimeOptions;
	private String[] reportTimeLabels;
	/**
	 * Shared by three types: the chosen week or month period value, the day report date, or the
	 * vote end date. submit sends it as reportTime or converts it to voteDeadline.
	 */
	private String reportTimeValue;
	/**
	 * Comma-joined ids picked for the current type: ask users, vote range, notice range or report
	 * approver. It is set from the loaded record and replaced by picker results.
	 */
	private String approverIds = null;
	/**
	 * Reward shown for an ask; comes from the record or from GoldRewardActivity and is sent both
	 * in entityData and as goldValue.
	 */
	private String askRewardValue;
	private String selectedUserNames;
	private LocationClient locationClient;
	/**
	 * One listener instance is registered and unregistered on each LocationClient that
	 * startLocation creates.
	 */
	LocationListener locationListener = new LocationListener("freshEditActivity");
	/**
	 * Gates showLocationViews; clearing the place sets it back to true so a new fix can be
	 * requested.
	 */
	private boolean needLocation = true;

	/**
	 * Both stay -1 until the gold requests answer, and the reward screen opens only after both are
	 * set.
	 */
	private int goldPool = -1;
	private int accountBalance = -1;
	/**
	 * True when the pool equals Integer.MAX_VALUE; passed to the reward screen.
	 */
	private boolean uncapped;
	/**
	 * False when the server returned an empty pool value.
	 */
	private boolean poolAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_activity_layout);

		// Views are bound and listeners attached before loadActivityData, because its response
		// writes straight into those views.
		resources = this.getResources();

		// initial commons to bridges
		activityName = FreshEditActivity.class.getSimpleName();
		// initial activity Id
		activityId = this.getIntent().getStringExtra("activityId");

		// initial views
		bindViews();
		// bind view listeners
		bindListeners();

		// load activity data
		loadActivityData();
	}

	/**
	 * Bind views to the layout components
	 */
	private void bindViews() {
		// Every view is looked up once here; loadActivityData later shows or hides whole groups of
		// them by post type.
		typeTitleTextView = (TextView) this
				.findViewById(R.id.dynamic_activity_type_title_tv);

		// back button
		backButton = (ImageView) this.findViewById(R.id.dynamic_activity_back_btn);

		// submit button
		saveButton = (Button) this.findViewById(R.id.dynamic_activity_save_btn);

		// first content edit text
		firstContentEditText = (EditText) this
				.findViewById(R.id.dynamic_activity_first_content_et);

		// second content edit text
		secondContentEditText = (EditText) this
				.findViewById(R.id.dynamic_activity_second_content_et);
		contentSplitLine = this
				.findViewById(R.id.dynamic_activity_content_et_line_between);
		// The first box is the default target for toolbar input until onFocusChange moves it.
		currentEditText = firstContentEditText;

		// quick word
		quickWordLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_quick_word_lay);

		// location
		signInIcon = (GoogleIconTextView) this
				.findViewById(R.id.dynamic_activity_sign_in_img);
		positionLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_position_lay);
		positionTextView = (TextView) this
				.findViewById(R.id.dynamic_activity_select_position);
		positionCloseIcon = (GoogleIconTextView) this
				.findViewById(R.id.dynamic_activity_position_close);

		// tags
		tagSplit = this.findViewById(R.id.dynamic_activty_tag_split);
		tagContent = (TextView) this
				.findViewById(R.id.dynamic_activity_tag_content);
		tagsLayout = (LinearLayout) this
				.findViewById(R.id.dynamic_activity_tags_lay);
		tagsCloseIcon = (GoogleIconTextView) this
				.findViewById(R.id.dynamic_activity_tags_close);

		centerLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_center_lay);
		questionAndAnswerLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
		answerUserLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_answer_user_layout);
		answerUserCloseIcon = (GoogleIconTextView) this
				.findViewById(R.id.dynamic_activity_answer_user_content_close);
		answerUserNoValueIcon = (GoogleIconTextView) this
				.findViewById(R.id.dynamic_activity_answer_user_content_no_value);
		
		rewardLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
		rewardIntegrateTextView = (TextView) this
				.findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);
		answerUserContentTextView = (TextView) this
				.findViewById(R.id.dynamic_activity_answer_user_content_tv);
		reportTimeLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_report_time_laytout);
		reportTimeTextView = (TextView) this
				.findViewById(R.id.dynamic_activity_report_time_tv);

		noticeLayout = (RelativeLayout) this
				.findViewById(R.id.dynamic_activity_notice_layout);
		noticeRangeLayout = (RelativeLayout) this
				.findViewById(R.id.notice_range_layout);
		noticeRangeTextView = (TextView) this
				.findViewById(R.id.notice_range_tv);
		noticeReturnIcon = (GoogleIconTextView) this
				.findViewById(R.id.notice_return_img);
		noticeReturnRangeLayout = (RelativeLayout) this
				.findViewById(R.id.notice_return_range_layout);
		noticeReturnRangeTextView = (TextView) this
				.findViewById(R.id.notice_return_range_tv);
		noticeDateLayout = (RelativeLayout) this
				.findViewById(R.id.notice_date_layout);
		noticeDateTextView = (TextView) this
				.findViewById(R.id.notice_date_tv);
		
		voteLayout = (RelativeLayout) this.findViewById(R.id.dynamic_activity_vote_layout);
		voteOptionsLayout = (LinearLayout) this.findViewById(R.id.vote_options_layout);
		voteAddItemLayout = (RelativeLayout) this.findViewById(R.id.vote_option_add_item_layout);
		// The add row reuses the option item layout, so its delete icon gets another glyph and
		// color; taps on the row go to onClick through the listener set on voteAddItemLayout.
		GoogleIconTextView addItemDeleteIcon = (GoogleIconTextView) voteAddItemLayout.findViewById(R.id.vote_option_item_delete_icon);
		addItemDeleteIcon.setText("\uE147");
		addItemDeleteIcon.setTextColor(getResources().getColor(R.color.home_blue));
		voteTypeLayout = (RelativeLayout) this.findViewById(R.id.vote_type_layout);
		voteTypeResultTextView = (TextView) this.findViewById(R.id.vote_type_result_tv);
		votePrivacyLayout = (RelativeLayout) this.findViewById(R.id.vote_privacy_layout);
		votePrivacyResultTextView = (TextView) this.findViewById(R.id.vote_privacy_result_tv);
		voteEndTimeLayout = (RelativeLayout) this.findViewById(R.id.vote_end_time_layout);
		voteEndTimeTextView = (TextView) this.findViewById(R.id.vote_end_time_tv);
		voteRangeLayout = (RelativeLayout) this.findViewById(R.id.vote_range_layout);
		voteRangeTextView = (TextView) this.findViewById(R.id.vote_range_tv);
		
		// voice, attach file and image grid
		voiceGrid = (PhotoDragGridView) this
				.findViewById(R.id.dynamic_activity_voice_container_layout);
		attachGrid = (PhotoDragGridView) this
				.findViewById(R.id.dynamic_activity_attach_container_layout);
		photoGrid = (PhotoDragGridView) this
				.findViewById(R.id.dynamic_activity_photo_container_layout);
		progressBar = (ProgressBar) this.findViewById(R.id.dynamic_progressbar);

		// bottom tool bar
		bottomToolbar = (WorkToolbar) this
				.findViewById(R.id.dynamic_activity_bottom_tool_bar);
		// The toolbar is told which box to insert into and sends its callbacks to this activity.
		bottomToolbar.setInputEditText(currentEditText);
		bottomToolbar.setOnWorkToolBarListeners(this);
		// The shared lists start empty here because loadActivityData appends the record's existing
		// shares to them and submit sends them as JSON.
		sharedUserIds = new ArrayList<String>();
		sharedUserNames = new ArrayList<String>();
		sharedBizUnitIds = new ArrayList<String>();
		sharedBizUnitNames = new ArrayList<String>();
		sharedRoleIds = new ArrayList<String>();
		sharedRoleNames = new ArrayList<String>();
	}

	/**
	 * Bind listeners to layout components
	 */
	private void bindListeners() {
		// Clicks on these views reach onClick, which switches on the view id; option delete icons
		// use deleteOptionListener instead.
		backButton.setOnClickListener(this);
		firstContentEditText.setOnFocusChangeListener(this);
		secondContentEditText.setOnFocusChangeListener(this);
		tagsCloseIcon.setOnClickListener(this);

		voteAddItemLayout.setOnClickListener(this);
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

		// save to server
		saveButton.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// freshType is read when the button is tapped, so the save follows the type loaded
				// from the server; before loading it is still 0.
				submit(freshType);
			}
		});

	}

	/**
	 * Configurations for report type
	 */
	private void showReportFields() {
		// Report types need the second box for the plan, the period row and no reward row, and the
		// answer-user row is relabelled as the approver.
		secondContentEditText.setVisibility(View.VISIBLE);
		contentSplitLine.setVisibility(View.VISIBLE);
		reportTimeLayout.setVisibility(View.VISIBLE);
		rewardLayout.setVisibility(View.GONE);
		answerUserContentTextView.setHint(LocaleStrings.get("reportApprover"));
	}
	
	/**
	 * Inserts one option row just above the add row. An existing option keeps its entity as the
	 * view tag and raises maxVoteOptionId. A new one gets an entity whose id is one above the
	 * highest seen, so loaded ids 1, 2, 3 make the next new option "4". collectVoteOptions reads
	 * these tags back. The add row must already be the last child.
	 */
	private void addVoteOptionView(boolean isExisting, FreshVoteOptionEntity voteOption) {
		int voteChildCount = voteOptionsLayout.getChildCount();
		View optionView = LayoutInflater.from(this).inflate(R.layout.vote_option_item_layout, null);
		// Each row is 41 dp tall, converted to pixels for this screen's density.
		optionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 41.0F)));
		EditText optionContentText = (EditText) optionView.findViewById(R.id.vote_option_item_content_et);
		optionContentText.setHint(LocaleStrings.get("pleaseEnterTheOptionContent"));
		GoogleIconTextView optionDeleteIcon = (GoogleIconTextView) optionView.findViewById(R.id.vote_option_item_delete_icon);
		optionDeleteIcon.setVisibility(View.VISIBLE);
		optionDeleteIcon.setOnClickListener(deleteOptionListener);
		
		if (isExisting) {
			optionView.setTag(voteOption);
			// Option ids are parsed as integers, so loaded ids must be numeric text.
			int voteOptionId = Integer.parseInt(voteOption.getId());
			maxVoteOptionId = (voteOptionId > maxVoteOptionId) ? voteOptionId : maxVoteOptionId;
			optionContentText.setText(voteOption.getContent());
		} else {
			optionView.setTag(new FreshVoteOptionEntity(String.valueOf(++maxVoteOptionId), "", 0, ""));
		}
		// the last child is the "add option" row
		voteOptionsLayout.addView(optionView, voteChildCount - 1);
	}
	
	/**
	 * Removes the row holding the tapped icon, then keeps a multiple-choice limit within the new
	 * option count. With 4 options plus the add row (5 children) and a limit of 4, deleting one
	 * leaves 4 children; 4 >= 4, so the limit drops to 3.
	 */
	private View.OnClickListener deleteOptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The icon sits directly in its row, so the parent is the child of voteOptionsLayout
			// to remove.
			View optionContainer = (View) v.getParent();
			int targetIndex = voteOptionsLayout.indexOfChild(optionContainer);
			voteOptionsLayout.removeViewAt(targetIndex);
			
			if (voteType == 1) {
				if (voteMultipleLimit >= voteOptionsLayout.getChildCount()) {
					voteMultipleLimit = voteOptionsLayout.getChildCount() - 1;
					voteTypeResultTextView.setText(String.format(LocaleStrings.get("voteTypeMultipleSelection") + ",%1$d", voteMultipleLimit));
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_activity_back_btn:
			// checks whether data is changed before exiting the activity
			checkUnsavedAndExit(freshType);
			break;

		case R.id.dynamic_activity_quick_word_lay: {
			showQuickWordPicker(v);
			break;
		}

		// Clearing the place stops updates and empties both static fields, so submit sends null
		// location values; needLocation returns to true for the next request.
		case R.id.dynamic_activity_position_close:
			stopLocationClient();
			positionCloseIcon.setVisibility(View.GONE);
			positionTextView.setText(LocaleStrings
					.get("insertAddress"));
			locationData = null;
			locationName = null;
			needLocation = true; 
			break;

		// With tags set to null, submit sends null and the unsaved check compares the original
		// tags with an empty string.
		case R.id.dynamic_activity_tags_close:
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
			tagContent.setText("");
			tags = null;
			break;
			
		// For an ask the row opens the multi-range picker, answered under 5010; for other types it
		// opens the single approver picker, answered under 1018.
		case R.id.dynamic_activity_answer_user_layout: {
			if (freshType == 1) {
				openRangeSelector(LocaleStrings.get("selectAnswerUser"));
			} else {
				Intent intent = new Intent(FreshEditActivity.this,
						SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "FreshActivity");
				intent.putExtra("selectParam", "FreshSelect");
				startActivityForResult(intent, 1018);
			}
			break;
		}

		// Both gold values start at -1 and are set by loadGoldValues, which is started only for
		// ask posts; until both answers arrive the toast is shown instead.
		case R.id.dynamic_activity_question_and_answer_reward_layout: {
			if (goldPool != -1 && accountBalance != -1) {
				Intent intent = new Intent(this, GoldRewardActivity.class);
				intent.putExtra("fromPager", "FreshActivity");
				intent.putExtra("uncapped", uncapped);
				intent.putExtra("goldPool", goldPool);
				intent.putExtra("accountBalance", accountBalance);
				intent.putExtra("poolIsAvailable", poolAvailable);

				startActivityForResult(intent, 5001);
			} else {
				ToastUtils.show(this, LocaleStrings.get("currentUserHasInsufficientGoldCoins"));
			}
			break;
		}

		// A day report picks a calendar date directly. Week and month reports pick from the server
		// list loaded by loadReportDates, and the picked index selects its value.
		case R.id.dynamic_activity_report_time_laytout: {
			if (freshType == 6) {
				DatePickerUtils.showPicker(FreshEditActivity.this, false,
						new DatePickerListener() {

							@Override
							public void onDateSelected(String date) {
								reportTimeTextView.setText(date);
								reportTimeValue = date;
							}
						});
			} else {
				DialogUtils.showItemDialog(this, LocaleStrings.get("reportTime"),
						reportTimeLabels, new ItemSelectListener() {

							@Override
							public void onItemSelected(DialogInterface dialog, int which,
									CharSequence text) {
								reportTimeTextView.setText(text);
								reportTimeValue = reportTimeOptions
										.get(which).get("value");
							}
						});
			}
			break;
		}

		// The five entries map by index: 0 to 3 set a day count that submit adds to the current
		// time, and 4 opens a date picker whose text is stored instead.
		case R.id.notice_date_layout: {
			ArrayList<String> lists = new ArrayList<String>();
			lists.add(LocaleStrings.get("1d"));
			lists.add(LocaleStrings.get("3d"));
			lists.add(LocaleStrings.get("1w"));
			lists.add(LocaleStrings.get("3w"));
			lists.add(LocaleStrings.get("custom"));

			DialogUtils.showItemListDialog(this, LocaleStrings.getJoined("freshTypeNotice", "date"), lists,
					new ItemSelectListener() {
						@Override
						public void onItemSelected(DialogInterface dialog, int which,
								CharSequence text) {
							noticeDeadlineIndex = which;
							if (which == 4) {
								DatePickerUtils.showPicker(FreshEditActivity.this,
										true, new DatePickerListener() {
											@Override
											public void onDateSelected(String date) {
												noticeDeadlineValue = date;
												noticeDateTextView.setText(date);
											}
										});
							} else {
								// Only presets reach this switch, so each case stores the number
								// of days behind the chosen label, e.g. index 2 stores "7".
								switch (which) {
								case 0:
									noticeDeadlineValue = "1";
									break;
								case 1:
									noticeDeadlineValue = "3";
									break;
								case 2:
									noticeDeadlineValue = "7";
									break;
								case 3:
									noticeDeadlineValue = "21";
									break;
								}
								noticeDateTextView.setText(text);
							}
						}
					});
			break;
		}

		case R.id.notice_range_layout: {
			openRangeSelector(LocaleStrings.get("selectNoticeRange"));			
			break;
		}

		// Flips the receipt flag and shows or hides the receipt range row to match.
		case R.id.notice_return_img:
			if ("0".equals(noticeIsReceipt)) {
				noticeReturnIcon.setText("\ue834");
				noticeIsReceipt = "1";
				noticeReturnRangeLayout.setVisibility(View.VISIBLE);
			} else {
				noticeReturnIcon.setText("\ue835");
				noticeIsReceipt = "0";
				noticeReturnRangeLayout.setVisibility(View.GONE);
			}
			break;

		case R.id.notice_return_range_layout: {
			openReturnRangeSelector();
			break;
		}
			
		// For multiple choice with at most one option (2 or fewer children), the limit is set to
		// the child count. That equals the option count once the new row is added: 1 option gives
		// a limit of 2 after the add.
		case R.id.vote_option_add_item_layout: {
			if (voteType == 1 && voteOptionsLayout.getChildCount() <= 2) {
				voteMultipleLimit = voteOptionsLayout.getChildCount();
				voteTypeResultTextView.setText(String.format(LocaleStrings.get("voteTypeMultipleSelection") + ",%1$d", voteMultipleLimit));
			} else if (voteType == 3) {
				voteMultipleLimit = voteOptionsLayout.getChildCount();
			}
			addVoteOptionView(false, null);
			break;
		}
			
		// Choosing multiple opens a number prompt. The type changes only if the number is at least
		// 2, and the number is cut to the option count, so 7 typed with 3 options gives 3. Other
		// choices set the type at once.
		case R.id.vote_type_layout: {
			ArrayList<String> voteTypes = new ArrayList<String>();
			voteTypes.add(LocaleStrings.get("voteTypeSingleSelection"));
			voteTypes.add(LocaleStrings.get("voteTypeMultipleSelection"));
			voteTypes.add(LocaleStrings.get("noLimit"));
			
			DialogUtils.showItemListDialog(this, LocaleStrings.get("voteType"), voteTypes, new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogInterface dialog, final int which, CharSequence text) {
					if (which == 1) {
						DialogUtils2.createInputDialog(FreshEditActivity.this, LocaleStrings.get("freshTypeVote"), LocaleStrings.get("enterTheMultiSelectionLimit"), null, 
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int voteMultipleLimit = Integer.parseInt((String) v.getTag());
										if (voteMultipleLimit < 2) {
											ToastUtils.show(FreshEditActivity.this, LocaleStrings.get("numberOfMultipleSelectionCanNnotBeLessThan2"));
										} else {
											voteType = which;
											voteMultipleLimit = voteMultipleLimit > (voteOptionsLayout.getChildCount() - 1) ? voteOptionsLayout.getChildCount() - 1 : voteMultipleLimit;
											// The local variable shadows the field, so the outer
											// instance is named to store the result.
											FreshEditActivity.this.voteMultipleLimit = voteMultipleLimit;
											voteTypeResultTextView.setText(String.format(LocaleStrings.get("voteTypeMultipleSelection") + ",%1$d", voteMultipleLimit));
										}
									};
						}).show();
					} else {
						voteType = which;
						voteTypeResultTextView.setText(text);
					}
				}
			});
			break;
		}
		
		// The chosen index becomes votePrivacy directly, so the order of these two labels must
		// match the 0 and 1 values sent to the server.
		case R.id.vote_privacy_layout: {
			ArrayList<String> voteTypes = new ArrayList<String>();
			voteTypes.add(LocaleStrings.get("overt"));
			voteTypes.add(LocaleStrings.get("hideName"));
			
			DialogUtils.showItemListDialog(this, LocaleStrings.get("votePrivacy"), voteTypes, new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogInterface dialog, int which, CharSequence text) {
					votePrivacy = which;
					votePrivacyResultTextView.setText(text);
				}
			});
			break;
		}
		// The vote end date goes into reportTimeValue, the same field submit turns into
		// voteDeadline.
		case R.id.vote_end_time_layout: {
			DatePickerUtils.showPicker(this, true,
					new DatePickerListener() {

						@Override
						public void onDateSelected(String date) {
							voteEndTimeTextView.setText(date);
							reportTimeValue = date;
						}
					});
			break;
		}
		
		// Vote, notice and ask ranges all use the same picker and the same 5010 result branch.
		case R.id.vote_range_layout: {
			openRangeSelector(LocaleStrings.get("pleaseSelectAVotingRange"));			
			break;
		}
			
		}
	}
	
	/**
	 * Opens the range picker under request code 5010; its answer updates the shown range on the
	 * notice, ask and vote rows and replaces approverIds.
	 */
	private void openRangeSelector(String title) {
		Intent intent = new Intent(this, EventShareActivity.class);
		intent.putExtra("shareType", "select_range");
		intent.putExtra("fromPageTitle", title);
		startActivityForResult(intent, 5010);
		ActivityTransition.applyEnterTransition(this);
	}
	
	/**
	 * Opens the receipt range picker under request code 5020; its answer fills noticeReceiptUsers
	 * and shareAllReturn.
	 */
	private void openReturnRangeSelector() {
		Intent intent = new Intent(this, EventShareActivity.class);
		intent.putExtra("shareType", "select_return_range");
		intent.putExtra("fromPageTitle", LocaleStrings.get("selectReceiptRange"));
		startActivityForResult(intent, 5020);
		ActivityTransition.applyEnterTransition(this);
	}

	/**
	 * Rebuilds voteOptions from the rows above the add row, writing each row's text into the
	 * entity stored in its tag. At least three children, that is two options, are needed. An empty
	 * option stops with a toast and returns false, leaving voteOptions partly filled.
	 */
	private boolean collectVoteOptions() {
		if (voteOptions == null) {
			voteOptions = new ArrayList<FreshVoteOptionEntity>();
		} else {
			voteOptions.clear();
		}
		
		if (voteOptionsLayout.getChildCount() >= 3) {
			for (int i = 0; i < voteOptionsLayout.getChildCount() - 1; i++) {
				View optionView = voteOptionsLayout.getChildAt(i);
				
				EditText optionContentET = (EditText) optionView.findViewById(R.id.vote_option_item_content_et);
				String optionContent = optionContentET.getText().toString();
				if (TextUtils.isEmpty(optionContent)) {
					ToastUtils.show(this, LocaleStrings.get("pleaseEnterTheOptionContent"));
					return false;
				}
				
				FreshVoteOptionEntity optionEntity = (FreshVoteOptionEntity) optionView.getTag();
				optionEntity.setContent(optionContent);
				voteOptions.add(optionEntity);
			}
		} else {
			ToastUtils.show(this, LocaleStrings.get("atLeastTwoVotingOptions"));
			return false;
		}
		
		return true;
	}

	/**
	 * Each request code pairs with its own result code: 1018 with RESULT_OK for the approver, 5001
	 * with 5002 for the reward, and 5010 or 5020 with 1100 for ranges. Any other pair is handled
	 * only by the super call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1018 && resultCode == Activity.RESULT_OK) {
			String json = data.getStringExtra("list");
			Gson gson = new Gson();
			List<ContactBean> contact = gson.fromJson(json,
					new TypeToken<List<ContactBean>>() {}.getType());
			
			// Each returned contact overwrites the previous id and name, so with several contacts
			// the last one is kept.
			selectedUserNames = new String();
			for (ContactBean activityWrapper : contact) {
				approverIds = activityWrapper.getUserId();
				selectedUserNames = activityWrapper.getDisplayName();
			}

			answerUserContentTextView.setText(selectedUserNames);
			answerUserCloseIcon.setVisibility(View.VISIBLE);
			answerUserNoValueIcon.setVisibility(View.GONE);

		} else if (requestCode == 5001 && resultCode == 5002) {
			// A missing goldValue extra falls back to 0 and is stored as the text "0".
			askRewardValue = String.valueOf(data.getIntExtra("goldValue", 0));
			rewardIntegrateTextView.setText(askRewardValue);
		} else if (requestCode == 5010 && resultCode == 1100) {
			ArrayList<String> selectedIdsList = data
					.getStringArrayListExtra("userIdsList");
			ArrayList<String> selectedDisplayNameList = data
					.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitList = data
					.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data
					.getStringArrayListExtra("bizUnitNameList");
			ArrayList<String> roleList = data
					.getStringArrayListExtra("roleIdsList");
			ArrayList<String> roleNameList = data
					.getStringArrayListExtra("roleNameList");

			shareAllUser = data.getStringExtra("shareAllUser");
			// The same range text goes to all three range rows; only the row visible for the
			// current type is seen.
			String rangeDisplayLabel = combineShareNames(shareAllUser, selectedDisplayNameList, bizUnitNameList, roleNameList);
			noticeRangeTextView.setText(rangeDisplayLabel);
			answerUserContentTextView.setText(rangeDisplayLabel);
			voteRangeTextView.setText(rangeDisplayLabel);
			// approverIds is built from ids rather than names, from the same three lists in the
			// same order as the label.
			approverIds = joinNames(selectedIdsList, bizUnitList, roleList);
		} else if (requestCode == 5020 && resultCode == 1100) {
			ArrayList<String> selectedIdsList = data
					.getStringArrayListExtra("userIdsList");
			ArrayList<String> selectedDisplayNameList = data
					.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitList = data
					.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data
					.getStringArrayListExtra("bizUnitNameList");
			ArrayList<String> roleList = data
					.getStringArrayListExtra("roleIdsList");
			ArrayList<String> roleNameList = data
					.getStringArrayListExtra("roleNameList");

			// Kept apart from shareAllUser so the notice range and receipt range can each be set
			// to everyone on their own.
			shareAllReturn = data.getStringExtra("shareAllUser");
			
			noticeReturnRangeTextView.setText(combineShareNames(shareAllReturn, selectedDisplayNameList, bizUnitNameList, roleNameList));
			noticeReceiptUsers = joinNames(selectedIdsList, bizUnitList, roleList);
		}
	}
	
	/**
	 * Puts the shareAll value in front of the joined names. shareAll "All" with names "a,b" gives
	 * "All,a,b"; an empty shareAll gives "a,b"; empty names give "All".
	 */
	private String combineShareNames(String shareAll, ArrayList<String> displayNameList, ArrayList<String> bizUnitNameList, ArrayList<String> roleNameList) {
		String userUnit = joinNames(displayNameList, bizUnitNameList, roleNameList);
		String display;
		if (TextUtils.isEmpty(shareAll)) {
			display = userUnit;
		} else {
			display = TextUtils.isEmpty(userUnit) ? shareAll : (shareAll + "," + userUnit);
		}
		return display;
	}
	
	/**
	 * Appends every entry of the non-null lists with a trailing comma, then removes the last
	 * comma. ["a","b"], null, ["r"] gives "a,b,r", and all-null or empty lists give "".
	 */
	private String joinNames(ArrayList<String> displayNameList, ArrayList<String> bizUnitNameList, ArrayList<String> roleNameList) {
		StringBuffer userBuffer = new StringBuffer();
		
		if (displayNameList != null) {
			for (String item : displayNameList) {
				userBuffer.append(item).append(",");
			}
		}

		if (bizUnitNameList != null) {
			for (String item : bizUnitNameList) {
				userBuffer.append(item).append(",");
			}
		}

		if (roleNameList != null) {
			for (String item : roleNameList) {
				userBuffer.append(item).append(",");
			}
		}

		String userUnit;
		if (userBuffer.length() > 0) {
			userUnit = userBuffer.substring(0, userBuffer.length() - ",".length());
		} else {
			userUnit = userBuffer.toString();
		}
		
		return userUnit;
	}

	/**
	 * Fetches the week or month periods and fills the item dialog labels. It selects the entry
	 * whose value equals reportTimeValue, so the period loaded from the record must be set before
	 * this call.
	 */
	private void loadReportDates(String actionUrl) {
		HttpUtils.sendRequest(actionUrl, null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error reply the list stays as it was, so the period dialog may have no
				// labels to show.
				if (JsonUtils.isError(response)) {
					ToastUtils.show(FreshEditActivity.this,
							JsonUtils.getErrorMessage(response));
				} else {
					reportTimeOptions = JsonUtils.fromJson(
							response,
							new TypeToken<List<Map<String, String>>>() {});
					if (reportTimeOptions != null
							&& reportTimeOptions.size() > 0) {
						reportTimeLabels = new String[reportTimeOptions
								.size()];
						// -1 means no entry matches the current value.
						int selected = -1;
						for (int i = 0; i < reportTimeOptions.size(); i++) {
							reportTimeLabels[i] = reportTimeOptions.get(i)
									.get("label");
							if (reportTimeValue != null && reportTimeValue.equals(
									reportTimeOptions.get(i).get("value"))) {
								selected = i;
							}
						}
						// The saved period is kept; without one, the first returned period is
						// preselected so a report always has a time unless the server list is empty.
						if (selected == -1 && TextUtils.isEmpty(reportTimeValue)) {
							selected = 0;
						}
						// A saved value missing from the list is kept and shown as raw text; an
						// empty list leaves the row unchanged.
						if (selected >= 0) {
							reportTimeValue = reportTimeOptions.get(selected).get(
									"value");
							reportTimeTextView.setText(reportTimeLabels[selected]);
						} else {
							reportTimeTextView.setText(reportTimeValue);
						}
					}
				}
			}
		});
	}

	/**
	 * These overrides hand the base class the views it works on; getContentEditText returns the
	 * focused box, so inserts made by the base class follow focus.
	 */
	@Override
	protected EditText getContentEditText() {
		return currentEditText;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected PhotoDragGridView getAttachGrid() {
		return attachGrid;
	}

	@Override
	protected PhotoDragGridView getVoiceGrid() {
		return voiceGrid;
	}

	@Override
	protected PhotoDragGridView getPhotoGrid() {
		return photoGrid;
	}

	@Override
	protected WorkToolbar getBottomToolbar() {
		return bottomToolbar;
	}

	/**
	 * Request code 2004 has no branch in this class's onActivityResult, so only the super call
	 * there sees its result.
	 */
	@Override
	protected void openTagSelector() {
		super.openTagSelector();
		Intent intent = new Intent(this, SelectTagActivity.class);
		intent.putExtra("entityName", "Feed");
		intent.putExtra("tags", tagContent.getText().toString());
		startActivityForResult(intent, 2004);
		ActivityTransition.applyEnterTransition(this);
	}

	/**
	 * A null or empty value hides the tag row but leaves the old text in tagContent.
	 */
	@Override
	protected void showTags(String ts) {
		super.showTags(ts);

		if (ts != null && !"".equals(ts)) {
			tagContent.setText(ts);
			tagsLayout.setVisibility(View.VISIBLE);
			tagSplit.setVisibility(View.VISIBLE);
		} else {
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Losing focus keeps the last focused box, but the toolbar is reset to it on every focus
	 * change.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			currentEditText = (EditText) v;
		}
		bottomToolbar.setInputEditText(currentEditText);
	}

	/**
	 * The place row is shown and a fix requested only while needLocation is true.
	 */
	@Override
	protected void showLocationViews() {
		super.showLocationViews();

		if (needLocation) {
			positionLayout.setVisibility(View.VISIBLE);
			positionTextView.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			
			startLocation();
		}
	}

	/**
	 * Put location info on the UI.
	 * 
	 * @param locationDesc
	 *            Detail location description
	 * @param longitude
	 *            Longitude data
	 * @param latitude
	 *            Latitude data
	 */
	public static void setLocationInfo(String locationDesc, String longitude,
			String latitude) {
		// Views update only for a non-empty description. The static name and coordinates are
		// filled only while empty, so a loaded or earlier place keeps its values until cleared.
		// With locationData null and inputs "1.5" and "2.5", it becomes "1.5,2.5".
		if (locationDesc != null && !locationDesc.equals("")) {
			positionTextView.setText(locationDesc);
			positionTextView.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(locationName)) {
			locationName = locationDesc;
		}

		if (TextUtils.isEmpty(locationData)) {
			locationData = longitude + "," + latitude;
		}
	}

	@Override
	protected void onDestroy() {
		// The place is kept in static fields, so it is cleared before the next report opens.
		stopLocationClient();
		locationName = null;
		locationData = null;
		super.onDestroy();
	}

	/**
	 * Start baidu location service.
	 */
	public void startLocation() {
		// Any earlier client is stopped first so only one client holds the listener. The options
		// ask for GPS, bd09ll coordinates, the full address and a scan span of 500, then the
		// client starts and requests a first fix.
		stopLocationClient();
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(500);

		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	}

	/**
	 * Does nothing when no client exists; otherwise it detaches the listener, stops the client and
	 * drops the reference so startLocation builds a fresh one.
	 */
	private void stopLocationClient() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
	}

	/**
	 * Checks uploads, builds entityData and request params for the post type, validates the fields
	 * that type needs and posts to mobileFresh/update. Any failed check shows a toast and returns
	 * without sending. On success it sets result 5007 and closes the screen.
	 */
	private void submit(final int currentPostType) {
		// uploaded voice file ids, separated by FileDownloader.SEPARATOR
		voiceFileIds = new StringBuffer();

		// uploading finish flag
		boolean isFinished;

		// checks for voice upload state
		for (HashMap<String, String> item : voiceList) {
			// uploaded voice file path
			String filePath = item.get("voicePath");

			// Each voice item needs a server id in uploadedVoiceFiles. Loaded voices map to
			// themselves, so only new recordings whose upload has not finished stop the save.
			if (uploadedVoiceFiles.containsKey(filePath)) {
				isFinished = true;
			} else {
				isFinished = false;
			}

			if (!isFinished) {
				ToastUtils.show(FreshEditActivity.this,
						LocaleStrings
								.get("hasUnsuccessfulVoiceFilesUploaded"));
				return;
			} else {
				// uploaded voice file id
				String fileId = uploadedVoiceFiles.get(filePath);
				voiceFileIds.append(fileId + FileDownloader.SEPARATOR);
			}
		}

		// uploaded attach file ids, separated by FileDownloader.SEPARATOR
		attachFileIds = new StringBuffer();

		// checks for attachment upload state
		for (HashMap<String, String> item : attachList) {
			// uploaded attach file path
			String filePath = item.get("attachPath");

			// The same rule as for voices: an attachment without an entry in uploadedAttachFiles
			// blocks the save.
			if (uploadedAttachFiles.containsKey(filePath)) {
				isFinished = true;
			} else {
				isFinished = false;
			}

			if (!isFinished) {
				ToastUtils.show(FreshEditActivity.this,
						LocaleStrings
								.get("hasUnsuccessfulAccessoryUploaded"));
				return;
			} else {
				// uploaded file id
				String fileId = uploadedAttachFiles.get(filePath);
				attachFileIds.append(fileId + FileDownloader.SEPARATOR);
			}
		}

		// starts to commit dynamic
		if (readyToSubmit) {
			// Reached only while readyToSubmit from the base class is true; otherwise the save is
			// refused with a wait message.
			RequestParams params = new RequestParams();
			Map<String, String> entityData = new HashMap<String, String>();
			entityData.put("activityId", activityId);
			entityData.put("systemTypeCode", "6");
			entityData.put("finished", "1");
			// The first box's text is the content for most types; report types overwrite it below
			// with the JSON of both boxes.
			entityData.put("content", firstContentEditText.getText()
					.toString());
			entityData.put("freshType", String.valueOf(currentPostType));
			entityData.put("tags", tags);
			entityData.put("voiceFileUrl", voiceFileIds.toString());
			entityData.put("attachmentFileUrl", attachFileIds.toString());
			// photoFileIds is not rebuilt here; it is sent as the base class holds it.
			entityData.put("photoFileUrl", photoFileIds.toString());
			entityData.put("isPrivate", String.valueOf(bottomToolbar.isPrivate()));
			entityData.put("locationData", locationData);
			entityData.put("location", locationName);

			FreshReportContent reportContent = new FreshReportContent();
			reportContent.setSumUp(firstContentEditText.getText()
					.toString());
			reportContent.setPlan(secondContentEditText.getText()
					.toString());

			// The report JSON is built for every type but put into entityData only for types 4 to
			// 6.
			String content = JsonUtils.toJson(reportContent);

			// Both boxes are checked for emoji before any type rule, so the emoji toast takes
			// priority over missing fields.
			if (StringUtils.containsEmoji(firstContentEditText.getText()
					.toString())
					|| StringUtils.containsEmoji(secondContentEditText.getText()
							.toString())) {
				ToastUtils.show(this,
						LocaleStrings.get("thirdPartyEmojisNotSupported"));
				return;
			}
			boolean contentEmpty = TextUtils.isEmpty(firstContentEditText
					.getText().toString());

			if (currentPostType == 0) {
				// share
			} else if (currentPostType == 1) {

				// The ask range ids and reward go into entityData, and the reward is repeated as
				// the goldValue param.
				entityData.put("askUserAndUnit", approverIds);
				entityData.put("askRewardValue", String.valueOf(askRewardValue));
				params.put("goldValue", askRewardValue);
				
				if (!TextUtils.isEmpty(shareAllUser)) {
					params.put("askForAll", "true");
				}
			} else if (currentPostType == 2) {
				// Options are collected first; a failure there has already shown its toast, so the
				// else branch only returns.
				if (collectVoteOptions()) {
					entityData.put("voteOptions", JsonUtils.toJson(voteOptions));
					// The server gets 0 for single and 1 for any multiple kind. For no limit the
					// limit sent is the option count, so 4 options (5 children) send 4; otherwise
					// the stored limit is sent.
					entityData.put("voteType", String.valueOf(voteType > 0 ? 1 : 0));
					entityData.put("voteMultLimit", String.valueOf(voteType == 2 ? voteOptionsLayout.getChildCount() - 1 : voteMultipleLimit)); 
					entityData.put("votePrivate", String.valueOf(votePrivacy));
					entityData.put("voteUserAndUnit", approverIds);
					
					if (TextUtils.isEmpty(reportTimeValue)) {
						ToastUtils.show(FreshEditActivity.this, LocaleStrings.get("pleaseSelectTheVotingDeadline"));
						return;
					}
					// The vote end date text is parsed and sent as epoch milliseconds.
					entityData.put("voteDeadline", String.valueOf(DateUtils.parseDateTime(reportTimeValue).getTime()));

					if (!TextUtils.isEmpty(shareAllUser)) {
						params.put("voteForAll", "true");
					}
					
					// A vote needs either picked ids or the everyone choice.
					if (TextUtils.isEmpty(approverIds) && TextUtils.isEmpty(shareAllUser)) {
						ToastUtils.show(FreshEditActivity.this, LocaleStrings.get("pleaseSelectAVotingRange"));
						return;
					}
				} else {
					return;
				}
			} else if (currentPostType == 3) {
				// Notice range, receipt flag and receipt range are copied as they stand; the
				// deadline decides whether the save can go on.
				entityData.put("noticeUserAndUnit", approverIds);
				entityData.put("noticeIsReceipt", noticeIsReceipt);
				entityData.put("noticeReceiptUserAndUnit", noticeReceiptUsers);
				if (!TextUtils.isEmpty(shareAllUser)) {
					params.put("noticeForAll", "true");
				}

				if (!TextUtils.isEmpty(shareAllReturn)) {
					params.put("noticeReceiptForAll", "true");
				}
			
				if (noticeDeadlineIndex == -1) {
					ToastUtils.show(this,
							LocaleStrings.get("selectDeadline"));
					return;
				} else if (noticeDeadlineIndex == 4) {
					entityData.put("noticeDeadline", String.valueOf(DateUtils.parseDateTime(
							noticeDeadlineValue).getTime()));
				} else {
					// The preset day count becomes milliseconds in int arithmetic before being
					// added to the long time; 21 days gives 1,814,400,000, still within int range.
					entityData.put("noticeDeadline", String.valueOf(System
							.currentTimeMillis()
							+ (Integer.parseInt(noticeDeadlineValue) * 1000 * 60 * 60 * 24)));
				}
				// noticeDeadlineSel keeps the raw day count or date text, so loading the post can
				// restore the same selection.
				entityData.put("noticeDeadlineSel",
						noticeDeadlineValue);

			} else if (currentPostType == 4 || currentPostType == 5
					|| currentPostType == 6) {
				// For reports the content counts as empty only when both boxes are empty.
				if (contentEmpty
						&& TextUtils.isEmpty(secondContentEditText
								.getText().toString())) {
					contentEmpty = true;
				} else {
					contentEmpty = false;
				}
				entityData.put("reportApprover", approverIds);
				// Replaces the plain content with the JSON holding the summary and plan.
				entityData.put("content", content);
				params.put("reportTime", reportTimeValue);

				// The approver is checked before the period, so a report missing both shows only
				// the approver toast.
				if (TextUtils.isEmpty(approverIds)) {
					ToastUtils.show(this, LocaleStrings.get("pleaseSelectReportApprover"));
					return;
				} else if (TextUtils.isEmpty(reportTimeValue)) {
					ToastUtils.show(this, LocaleStrings.get("selectReportTime"));
					return;
				}
			}

			// For share, ask, vote and notice an empty first box blocks the save.
			if (contentEmpty) {
				ToastUtils.show(this,
						LocaleStrings.get("contentCannotEmpty"));
				return;
			}

			// Share ids are sent as JSON arrays, or as empty text when a list is null; team ids
			// are always an empty array.
			params.add("entityData", JsonUtils.toJson(entityData));
			params.add("sharedWorkTeamIds", "[]");
			params.add(
					"sharedUserIds",
					sharedUserIds == null ? "" : JsonUtils
							.toJson(sharedUserIds));
			params.add("sharedBizUnitIds",
					sharedBizUnitIds == null ? "" : JsonUtils
							.toJson(sharedBizUnitIds));
			params.add(
					"sharedRoleIds",
					sharedRoleIds == null ? "" : JsonUtils
							.toJson(sharedRoleIds));
			// shareAll comes from the base class, not from the range pickers here.
			params.add("shareAll", shareAll);
			HttpUtils.sendRequest("mobileFresh/update", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (JsonUtils.isError(response)) {
								ToastUtils.show(FreshEditActivity.this,
										JsonUtils.getErrorMessage(response));
							} else {
								// Result 5007 tells the caller that the post was updated.
								FreshEditActivity.this.setResult(5007);
								finish();
							}
						}
					});
		} else {
			ToastUtils.show(this,
					LocaleStrings.get("processingPleaseWait"));
		}
	}

	/**
	 * Loads the user's gold and gold pool, which the reward screen is opened with. An empty pool
	 * means no pool; Integer.MAX_VALUE marks an uncapped one.
	 */
	private void loadGoldValues() {
		// Two independent requests answer in any order; the reward click waits until both have set
		// their fields.
		HttpUtils.send("mobileApp/getUserGoldValue", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.hasError(content)) {
							ToastUtils.show(FreshEditActivity.this, JsonUtils.getError(content));
						} else {
							// The balance is parsed as an int from the userGoldValue field.
							accountBalance = Integer.parseInt(JsonUtils.toMap(content)
									.get("userGoldValue"));
						}
					}
				});
		HttpUtils.send("mobileApp/getUserGoldPool", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// An empty or missing pool leaves poolAvailable false and goldPool 0,
						// which still passes the -1 check in onClick.
						String pool = JsonUtils.toMap(content).get("userGoldPool");
						poolAvailable = !TextUtils.isEmpty(pool);
						goldPool = poolAvailable ? Integer.parseInt(pool) : 0;
						// Integer.MAX_VALUE is read as an unlimited pool.
						uncapped = goldPool == Integer.MAX_VALUE;
					}
				});
	}

	/**
	 * Load activity data from server.
	 */
	private void loadActivityData() {
		// Shows a progress dialog and asks mobileApp/queryListView for at most one Fresh record.
		// The wanted field names are joined with "@@@" and the criteria match activityId.
		DialogUtils2.createProgressDialog(this).show();
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Fresh");
		StringBuilder fieldSb = new StringBuilder();
		fieldSb.append("location");
		fieldSb.append("@@@content");
		fieldSb.append("@@@createdOn");
		fieldSb.append("@@@modifiedOn");
		fieldSb.append("@@@systemTypeCode");
		fieldSb.append("@@@principalId");
		fieldSb.append("@@@voiceFileUrl");
		fieldSb.append("@@@photoFileUrl");
		fieldSb.append("@@@attachmentFileUrl");
		fieldSb.append("@@@reminderTime");
		fieldSb.append("@@@owningUser");
		fieldSb.append("@@@isPrivate");
		fieldSb.append("@@@endTime");
		fieldSb.append("@@@beginTime");
		fieldSb.append("@@@commentCount");
		fieldSb.append("@@@sharingCount");
		fieldSb.append("@@@todoCount");
		fieldSb.append("@@@taskCount");
		fieldSb.append("@@@likeCount");
		fieldSb.append("@@@attachmentCount");
		fieldSb.append("@@@locationData");
		fieldSb.append("@@@tags");
		fieldSb.append("@@@createdBy");
		fieldSb.append("@@@reminderMinutes");
		fieldSb.append("@@@accountId.shortName");
		fieldSb.append("@@@owningUser");
		fieldSb.append("@@@goldRewardCount");
		fieldSb.append("@@@deadline");

		fieldSb.append("@@@freshType");
		fieldSb.append("@@@askRewardValue");
		fieldSb.append("@@@askRewardUser");
		
		fieldSb.append("@@@voteOptions");
		fieldSb.append("@@@voteType");
		fieldSb.append("@@@voteMultLimit");
		fieldSb.append("@@@votePrivate");
		fieldSb.append("@@@voteDeadline");

		fieldSb.append("@@@noticeIsReceipt");
		fieldSb.append("@@@noticeDeadline");

		fieldSb.append("@@@reportApprover");
		fieldSb.append("@@@reportStartTime");
		fieldSb.append("@@@reportEndTime");
		fieldSb.append("@@@reportStatus");

		fieldSb.append("@@@askUserAndUnit");
		fieldSb.append("@@@voteUserAndUnit");
		fieldSb.append("@@@voteSuccessUserAndUnit");
		fieldSb.append("@@@noticeUserAndUnit");
		fieldSb.append("@@@noticeReceiptUserAndUnit");
		fieldSb.append("@@@noticeReadUserAndUnit");
		
		fieldSb.append("@@@noticeDeadlineSel");
		fieldSb.append("@@@reportTimeSel");

		params.put("fieldNames", fieldSb.toString());
		params.put("entityId", activityId);
		// The id is placed inside a single-quoted literal, so escapeCriteriaValue doubles any
		// quote in it first.
		params.put("criteria", String.format(
				" (activityId='%s') order by createdOn desc ", escapeCriteriaValue(activityId)));

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							Toast.makeText(FreshEditActivity.this,
									JsonUtils.getMessage(response, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							DialogUtils2.dismissProgressDialog();
							LogUtils.d("response", response);
							DynamicListViewJsonEntity jsonEntity = JsonUtils
									.toListViewEntity(response);
							// No row means the record is not visible to this user, so the screen
							// closes.
							if (jsonEntity.getData().size() < 1) {
								ToastUtils.show(
										FreshEditActivity.this,
										LocaleStrings.get("noPrivilegeOperation"));
								finish();
							} else {
								Map<String, String> rawActivityData = jsonEntity
										.getData().get(0);
								// activityData keeps the same map for the unsaved-change check.
								activityData = jsonEntity.getData().get(0);
								String voiceFileUrl = rawActivityData
										.get("voiceFileUrl");
								String imageFileUrl = rawActivityData
										.get("photoFileUrl");
								String attachFileUrl = rawActivityData
										.get("attachmentFileUrl");
								String tag = rawActivityData.get("tags");
								String content = rawActivityData.get("content");
								String locationData = rawActivityData
										.get("locationData");
								String location = rawActivityData
										.get("location");
								String attachmentFileSizes = rawActivityData
										.get("attachmentFileSizes");
								String voiceDurations = rawActivityData
										.get("voiceDurations");
								String sharingAtId = rawActivityData
										.get("sharingAtId");

								String isPrivate = rawActivityData
										.get("isPrivate");
								// Only the text "1" marks the post private.
								bottomToolbar.setPrivateFlag("1".equals(isPrivate) ? 1 : 0);
								String askRewardValueText = rawActivityData
										.get("askRewardValue");
								
								String voteDeadline = rawActivityData
										.get("voteDeadline");
								
								String reportApprover = rawActivityData
										.get("reportApprover");
								String reportApprover_value = rawActivityData
										.get("reportApprover-value");
								String reportTimeSel = rawActivityData
										.get("reportTimeSel");
								
								String voteOptions = rawActivityData
										.get("voteOptions");
								String voteType = rawActivityData
										.get("voteType");
								String voteMultLimit = rawActivityData
										.get("voteMultLimit");
								String votePrivate = rawActivityData
										.get("votePrivate");
								String voteUserAndUnit = rawActivityData
										.get("voteUserAndUnit");
								String voteUserAndUnit_value = rawActivityData
										.get("voteUserAndUnit-value");
								
								String noticeUserAndUnit = rawActivityData
										.get("noticeUserAndUnit");
								String noticeUserAndUnit_value = rawActivityData
										.get("noticeUserAndUnit-value");
								String noticeReceiptUserAndUnit = rawActivityData
										.get("noticeReceiptUserAndUnit");
								String noticeReceiptUserAndUnit_value = rawActivityData
										.get("noticeReceiptUserAndUnit-value");
								String noticeIsReceipt = rawActivityData
										.get("noticeIsReceipt");
								String noticeDeadlineSel = rawActivityData
										.get("noticeDeadlineSel");
								String askUserAndUnit = rawActivityData
										.get("askUserAndUnit");
								String askUserAndUnit_value = rawActivityData
										.get("askUserAndUnit-value");
								
								String freshType = rawActivityData
										.get("freshType");
								// freshType must be numeric; the later switch parses it again from
								// the same text.
								FreshEditActivity.this.freshType = Integer.parseInt(freshType);
								
								// Share keys are sorted by prefix into the user, unit and role
								// lists, each id with its display name at the same index.
								Map<String, String> shareMap = JsonUtils
										.toMap(sharingAtId);

								if (shareMap != null) {
									for (String key : shareMap.keySet()) {
										if (key.startsWith("027-")) {
											sharedUserIds.add(key);
											sharedUserNames.add(shareMap.get(key));
										}

										if (key.startsWith("030-")) {
											sharedBizUnitIds.add(key);
											sharedBizUnitNames.add(shareMap.get(key));
										}

										if (key.startsWith("023-")) {
											sharedRoleIds.add(key);
											sharedRoleNames.add(shareMap.get(key));
										}
									}
								}

								if (imageFileUrl != null
										&& !"".equals(imageFileUrl)) {
									// show photos
									photoGrid.setVisibility(View.VISIBLE);
									// Each stored photo path goes into photoPaths and the photo
									// grid.
									String[] photoFiles = imageFileUrl.split(FileDownloader.SEPARATOR_REGEX);
									for (String photoFile : photoFiles) {
										photoPaths.add(photoFile);

										addPhotoItem(photoGrid, photoFile,
												"fileUri");
									}
								}

								// Attachments are shown only when sizes come with them, and each
								// file is paired with the size at the same index.
								if (attachFileUrl != null
										&& !"".equals(attachFileUrl)
										&& attachmentFileSizes != null
										&& !"".equals(attachmentFileSizes)) {
									// show attach files
									attachGrid.setVisibility(View.VISIBLE);
									String[] attachFiles = attachFileUrl.split(FileDownloader.SEPARATOR_REGEX);
									String[] attachSizes = attachmentFileSizes.split(FileDownloader.SEPARATOR_REGEX);
									for (int i = 0; i < attachFiles.length; i++) {
										String attachFile = attachFiles[i];
										// Mapping each loaded file to itself lets submit treat it
										// as already uploaded.
										uploadedAttachFiles.put(attachFile, attachFile);

										addAttachItem(attachGrid,
												attachFile,
												attachSizes[i],
												"attachPathUrl");
									}
								}

								// Voices likewise need durations, paired by index, and are marked
								// as uploaded the same way.
								if (voiceFileUrl != null
										&& !"".equals(voiceFileUrl)
										&& voiceDurations != null
										&& !"".equals(voiceDurations)) {
									// show voice files
									voiceGrid.setVisibility(View.VISIBLE);
									String[] voiceFiles = voiceFileUrl.split(FileDownloader.SEPARATOR_REGEX);
									String[] voiceDurationArray = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);

									for (int i = 0; i < voiceFiles.length; i++) {
										String voiceFile = voiceFiles[i];
										uploadedVoiceFiles.put(voiceFile, voiceFile);

										addVoiceItem(voiceGrid,
												voiceFile,
												voiceDurationArray[i],
												"voicePathUrl");
									}
								}

								// Loaded tags fill the base-class tags field, so an untouched tag
								// row is sent back unchanged.
								if (!"".equals(tag) && tag != null) {
									tags = tag;
									tagContent.setText(tag);
									tagsLayout.setVisibility(View.VISIBLE);
									tagSplit.setVisibility(View.VISIBLE);
								} else {
									tagsLayout.setVisibility(View.GONE);
									tagSplit.setVisibility(View.GONE);
								}

								// A local of the same name hides the static field, so the class
								// member is reached through the outer instance.
								if (!"".equals(location) && location != null) {
									FreshEditActivity.this.locationName = location;
									positionLayout
											.setVisibility(View.VISIBLE);
									positionTextView.setText(location);
									positionCloseIcon
											.setVisibility(View.VISIBLE);
								}

								if (!"".equals(locationData)
										&& locationData != null) {
									FreshEditActivity.this.locationData = locationData;
								}

								// Report types store their content as JSON with a summary and a
								// plan, split here into the two boxes.
								if (FreshEditActivity.this.freshType == 6
										|| FreshEditActivity.this.freshType == 4
										|| FreshEditActivity.this.freshType == 5) {
									FreshReportContent reportContent = JsonUtils
											.fromJson(content,
													new TypeToken<FreshReportContent>() {});

									firstContentEditText
											.setText(EmojiManager
													.getInstance()
													.convertToEmoji(FreshEditActivity.this,
															reportContent
																	.getSumUp()));
									secondContentEditText
											.setText(EmojiManager
													.getInstance()
													.convertToEmoji(FreshEditActivity.this,
															reportContent
																	.getPlan()));
								} else {
									firstContentEditText.setText(EmojiManager.getInstance().convertToEmoji(FreshEditActivity.this, content));
								}
								
								// Each case shows the sections for its type, copies the type's
								// saved values into the fields submit reads, and picks the title.
								String typeLable;
								switch (Integer.parseInt(freshType)) {
								case 0: {
									// share
									centerLayout.setVisibility(View.GONE);
									typeLable = LocaleStrings.getJoined("edit", "freshTypeShare");
									break;
								}
								case 1: {
									// ask
									rewardLayout.setVisibility(View.VISIBLE);
									reportTimeLayout.setVisibility(View.GONE);

									typeLable = LocaleStrings.getJoined("edit", "freshTypeAsk");
									
									// Ask posts restore the reward and range and start the gold
									// requests the reward screen needs.
									askRewardValue = askRewardValueText;
									rewardIntegrateTextView.setText(askRewardValueText);
									loadGoldValues();
									answerUserContentTextView.setText(askUserAndUnit);
									approverIds = askUserAndUnit_value;
									break;
								}
								case 2: {
									// vote
									voteLayout.setVisibility(View.VISIBLE);
									
									// Vote posts hide the answer row and show the vote section
									// instead.
									questionAndAnswerLayout.setVisibility(View.GONE);

									typeLable = LocaleStrings.getJoined("edit", "freshTypeVote");
									
									voteRangeTextView.setText(voteUserAndUnit);
									approverIds = voteUserAndUnit_value;

									// The saved deadline text goes into reportTimeValue, the field
									// submit reads for the vote deadline.
									voteEndTimeTextView.setText(voteDeadline);
									reportTimeValue = voteDeadline;
									
									FreshEditActivity.this.voteType = Integer.parseInt(voteType);
									// Only type 1 restores a stored limit; any other type starts
									// with a limit of 1 and the single-choice label.
									if (FreshEditActivity.this.voteType == 1) {
										voteMultipleLimit = Integer.parseInt(voteMultLimit);
										voteTypeResultTextView.setText(LocaleStrings.get("multipleSelection") + "," + voteMultipleLimit);
									} else {
										voteMultipleLimit = 1;
										voteTypeResultTextView.setText(LocaleStrings.get("voteTypeSingleSelection"));
									}
									
									votePrivacy = Integer.parseInt(votePrivate);
									if (votePrivacy == 0) {
										votePrivacyResultTextView.setText(LocaleStrings.get("overt"));
									} else {
										votePrivacyResultTextView.setText(LocaleStrings.get("hideName"));
									}
									
									List<FreshVoteOptionEntity> options = JsonUtils.fromJson(voteOptions, new TypeToken<List<FreshVoteOptionEntity>>() {});
									// The first two rows of the layout are dropped so that only
									// loaded options stand before the add row.
									voteOptionsLayout.removeViewAt(0);
									voteOptionsLayout.removeViewAt(0);
									for (int i = 0; i < options.size(); i++) {
										addVoteOptionView(true, options.get(i));
									}
									break;
								}
								case 3: {
									// notice
									questionAndAnswerLayout.setVisibility(View.GONE);
									// Notice posts swap the answer row for the notice section.
									noticeLayout.setVisibility(View.VISIBLE);

									typeLable = LocaleStrings.getJoined("edit","freshTypeNotice");

									noticeRangeTextView.setText(noticeUserAndUnit);
									approverIds = noticeUserAndUnit_value;

									FreshEditActivity.this.noticeIsReceipt = noticeIsReceipt;
									if ("1".equals(FreshEditActivity.this.noticeIsReceipt)) {
										noticeReturnRangeTextView.setText(noticeReceiptUserAndUnit);
										FreshEditActivity.this.noticeReceiptUsers = noticeReceiptUserAndUnit_value;
										noticeReturnIcon.setText("\ue834");
										noticeReturnRangeLayout.setVisibility(View.VISIBLE);
									} else {
										noticeReturnIcon.setText("\ue835");
										noticeReturnRangeLayout.setVisibility(View.GONE);
									}
									
									// A stored day count maps back to its preset index, e.g. "7"
									// gives index 2. Any other text counts as a custom date at
									// index 4 and is shown as is.
									noticeDeadlineValue = noticeDeadlineSel;
									if ("1".equals(noticeDeadlineSel)) {
										noticeDeadlineIndex = 0;
										FreshEditActivity.this.noticeDateTextView.setText(LocaleStrings.get("1d"));
									} else if ("3".equals(noticeDeadlineSel)) {
										noticeDeadlineIndex = 1;
										FreshEditActivity.this.noticeDateTextView.setText(LocaleStrings.get("3d"));
									} else if ("7".equals(noticeDeadlineSel)) {
										noticeDeadlineIndex = 2;
										FreshEditActivity.this.noticeDateTextView.setText(LocaleStrings.get("1w"));
									} else if ("21".equals(noticeDeadlineSel)) {
										noticeDeadlineIndex = 3;
										FreshEditActivity.this.noticeDateTextView.setText(LocaleStrings.get("3w"));
									} else {
										noticeDeadlineIndex = 4;
										FreshEditActivity.this.noticeDateTextView.setText(noticeDeadlineSel);
									}
									break;
								}
								case 4: {
									// weekReport
									typeLable = LocaleStrings.getJoined("edit", "freshTypeWeekReport");
									
									firstContentEditText
											.setHint(LocaleStrings.get("pleaseFillSummaryThisWeek"));
									secondContentEditText
											.setHint(LocaleStrings.get("pleaseFillPlanOfNextWeek"));

									// reportTimeValue is set before loadReportDates so the saved
									// period can be matched in the server list.
									showReportFields();
									reportTimeValue = reportTimeSel;
									loadReportDates("mobileFresh/getWeekReportDateList");

									answerUserContentTextView.setText(reportApprover);
									approverIds = reportApprover_value;

									break;
								}
									
								case 5: {
									// monthReport
									typeLable = LocaleStrings.getJoined("edit","freshTypeMonthReport");
									firstContentEditText.setHint(LocaleStrings.get("pleaseFillSummaryThisMonth"));
									secondContentEditText.setHint(LocaleStrings.get("pleaseFillPlanOfNextMonth"));

									// Same order as for the week report: saved period first, then
									// the month list.
									showReportFields();
									reportTimeValue = reportTimeSel;
									loadReportDates("mobileFresh/getMonthReportDateList");

									// 审批人
									answerUserContentTextView.setText(reportApprover);
									approverIds = reportApprover_value;

									break;
								}

								case 6: {
									// dailyReport
									typeLable = LocaleStrings.getJoined("edit","freshTypeDayReport");
									firstContentEditText.setHint(LocaleStrings.get("pleaseFillSummaryToday"));
									secondContentEditText.setHint(LocaleStrings.get("pleaseFillPlanOfTomorrow"));
									showReportFields();

									answerUserContentTextView.setText(reportApprover);
									approverIds = reportApprover_value;

									// Day reports have no server list; the saved date text is both
									// the value and the label.
									reportTimeValue = reportTimeSel;
									reportTimeTextView.setText(reportTimeSel);

									break;
								}
								// An unknown type shows a general title and keeps the default
								// sections.
								default: {
									typeLable = LocaleStrings.getJoined("edit", "activityTypeTrends");
									break;
								}
								}
								
								// The title is set after the switch; every branch assigns
								// typeLable first.
								typeTitleTextView.setText(typeLable);
							}
						}
					}
				});
	}

	/**
	 * Doubles each single quote so the id stays inside the quoted literal, e.g. a'b becomes a''b;
	 * null stays null.
	 */
	private static String escapeCriteriaValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Checks whether content was modified when exiting the filling view.
	 * 
	 * @param currentPostType
	 *            The type of posts.
	 */
	private void checkUnsavedAndExit(int currentPostType) {
		// Compares the screen with the loaded record and, if anything differs, asks whether to
		// save or exit; choosing save runs submit with the loaded type. Before the record loads it
		// simply finishes.
		boolean hasChanged = true;
		if (activityData == null) {
			finish();
		} else {
			boolean otherContentIsModified = false;

			// preparing tag
			String originalTag = activityData.get("tags");

			// preparing audio record
			String originalVoiceFileUrl = activityData.get("voiceFileUrl");

			// image files
			String originalPhotoFileUrl = activityData.get("photoFileUrl");

			// attach files
			String originalTAttachmentFileUrl = activityData
					.get("attachmentFileUrl");

			// preparing isPrivate
			String originalIsPrivate = activityData.get("isPrivate");

			// preparing location
			String originalLocationData = activityData.get("locationData");
			String originalLocationName = activityData.get("location");

			// A trailing "|||" is removed from both the loaded and the current lists, so a
			// trailing separator alone does not count as a change.
			if (originalVoiceFileUrl.endsWith("|||")) {
				originalVoiceFileUrl = originalVoiceFileUrl.substring(0,
						originalVoiceFileUrl.length() - "|||".length());
			}

			if (originalPhotoFileUrl.endsWith("|||")) {
				originalPhotoFileUrl = originalPhotoFileUrl.substring(0,
						originalPhotoFileUrl.length() - "|||".length());
			}

			if (originalTAttachmentFileUrl.endsWith("|||")) {
				originalTAttachmentFileUrl = originalTAttachmentFileUrl
						.substring(0,
								originalTAttachmentFileUrl.length()
										- "|||".length());
			}

			// The current lists come from the id buffers, which submit fills; a null buffer counts
			// as an empty list.
			String currentVoiceFileUrl = voiceFileIds != null ? voiceFileIds.toString()
					: "";
			String currentImageFileUrl = photoFileIds != null ? photoFileIds.toString()
					: "";
			String currentAttachFileUrl = attachFileIds != null ? attachFileIds.toString()
					: "";

			if (currentVoiceFileUrl.endsWith("|||")) {
				currentVoiceFileUrl = currentVoiceFileUrl.substring(0,
						currentVoiceFileUrl.length() - "|||".length());
			}

			if (currentImageFileUrl.endsWith("|||")) {
				currentImageFileUrl = currentImageFileUrl.substring(0,
						currentImageFileUrl.length() - "|||".length());
			}

			if (currentAttachFileUrl.endsWith("|||")) {
				currentAttachFileUrl = currentAttachFileUrl.substring(0,
						currentAttachFileUrl.length() - "|||".length());
			}

			// True when tags, files, privacy and place all still match the record; null current
			// values compare as empty strings.
			otherContentIsModified = originalTag.equals(tags != null ? tags : "")
					&& originalVoiceFileUrl.equals(currentVoiceFileUrl)
					&& originalPhotoFileUrl.equals(currentImageFileUrl)
					&& originalTAttachmentFileUrl.equals(currentAttachFileUrl)
					&& originalIsPrivate.equals(String.valueOf(bottomToolbar
							.isPrivate()))
					&& originalLocationData.equals(locationData != null ? locationData
							: "")
					&& originalLocationName.equals(locationName != null ? locationName
							: "");

			String originalContent = activityData.get("content");
			String currentContent = firstContentEditText.getText().toString();
			// A share counts as unchanged only when the other fields and the text both match.
			if (currentPostType == 0) {
				if (otherContentIsModified
						&& originalContent.equals(currentContent)) {
					hasChanged = false;
				} else {
					hasChanged = true;
				}
			} else if (currentPostType == 1) {
				// An ask also compares the range ids and the reward with the stored values.
				String originalUser = activityData.get("askUserAndUnit-value");
				String originalRewardValue = activityData
						.get("askRewardValue");

				if (otherContentIsModified
						&& originalContent.equals(currentContent)
						&& originalUser.equals(approverIds != null ? approverIds : "")
						&& originalRewardValue.equals(askRewardValue != null ? String
								.valueOf(askRewardValue) : "")) {
					hasChanged = false;
				} else {
					hasChanged = true;
				}
			} else if (currentPostType == 2) {
				// vote
			} else if (currentPostType == 3) {
				// A notice compares its range, receipt range, receipt flag and the raw deadline
				// selection.
				String originalUser = activityData
						.get("noticeUserAndUnit-value");
				String originalReturnUser = activityData
						.get("noticeReceiptUserAndUnit-value");
				String originalIsReceipt = activityData
						.get("noticeIsReceipt");
				String originalDeadline = activityData
						.get("noticeDeadlineSel");

				if (otherContentIsModified
						&& originalContent.equals(currentContent)
						&& originalUser.equals(approverIds != null ? approverIds : "")
						&& originalReturnUser
								.equals(noticeReceiptUsers != null ? noticeReceiptUsers
										: "")
						&& originalIsReceipt
								.equals(noticeIsReceipt != null ? noticeIsReceipt
										: "")
						&& originalDeadline
								.equals(noticeDeadlineValue != null ? noticeDeadlineValue
										: "")) {
					hasChanged = false;
				} else {
					hasChanged = true;
				}

			} else if (currentPostType == 4 || currentPostType == 5
					|| currentPostType == 6) {
				// For reports the stored content is JSON, so summary and plan are compared with
				// the two boxes separately.
				String originalReportApprover_value = activityData
						.get("reportApprover-value");
				String reportTimeSel = activityData.get("reportTimeSel");

				FreshReportContent originalReportContent = JsonUtils
						.fromJson(originalContent,
								new TypeToken<FreshReportContent>() {});
				String originalSumUp = originalReportContent.getSumUp();
				String originalPlan = originalReportContent.getPlan();

				String currentSumUp = currentContent;
				String currentPlan = secondContentEditText.getText()
						.toString();

				if (otherContentIsModified
						&& originalSumUp.equals(currentSumUp)
						&& originalPlan.equals(currentPlan)
						&& originalReportApprover_value
								.equals(approverIds != null ? approverIds : "")
						&& reportTimeSel
								.equals(reportTimeValue != null ? reportTimeValue
										: "")) {
					hasChanged = false;
				} else {
					hasChanged = true;
				}
			}
			// For a vote no comparison is made, so hasChanged keeps its first value of true and
			// the dialog appears.
			if (hasChanged) {
				// The dialog offers save, which runs submit, or exit, which closes without saving.
				DialogHelper.createConfirmDialog(this, LocaleStrings.get("ExitEditorWillNotSave"), 20, LocaleStrings.get("save"),
						LocaleStrings.get("exit"),
						new ActionCallback() {
							@Override
							public void onAction() {
								submit(freshType);
							}
						}, new ActionCallback() {
							@Override
							public void onAction() {
								finish();
							}
						}).show();
			} else {
				finish();
			}
		}
	}

	/**
	 * The system back key goes through the same unsaved check as the back button.
	 */
	@Override
	public void onBackPressed() {
		// checks whether data is changed before exiting the activity
		checkUnsavedAndExit(freshType);
	}

	/**
	 * Loads quick words for posts and shows them in a popup anchored to the tapped view. They are
	 * sorted by the order saved under FreshQuickWordSort and followed by a settings entry. Picking
	 * a word appends its full text to the focused box.
	 */
	private void showQuickWordPicker(final View actionView) {
		// Matches words shared with everyone or created by the current user, newest first.
		String criteria = String
				.format(" entityName = '" + "Fresh"
						+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ", WiseApplication.getUserId());

		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		// At most 100 quick words are fetched.
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);

		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.show(FreshEditActivity.this,
									JsonUtils.getMessage(response, ""));
						} else {
							List<Map<String, String>> data = JsonUtils
									.toListViewEntity(response).getData();
							final List<String> contentValues;

							FreshEditActivity.this.quickWordLabels = new ArrayList<String>();
							contentValues = new ArrayList<String>();
							if (data.size() > 0) {
								// The saved order is a list of ids joined by "$$$"; with none
								// saved, the server order is used.
								String qws = getSharedPreferences(
										"FreshQuickWordSort", 0).getString(
										"quickword", "");
								if (qws != null && qws.length() > 0) {
									// Saved ids are placed first in saved order, then the rest in
									// server order, so saved "b$$$a" with ids a, b, c gives b, a,
									// c.
									String[] qwles = qws.split("\\$\\$\\$");
									for (int i = 0; i < qwles.length; i++) {
										for (Map<String, String> m : data) {
											String str2 = m.get("quickWordId");
											if (qwles[i].equals(str2)) {
												// Labels longer than 16 characters are cut to the
												// first 16, while contentValues keeps the full text
												// at the same position.
												if (m.get("content").length() > 16) {
													FreshEditActivity.this.quickWordLabels
															.add(m
																	.get(
																			"content")
																	.substring(
																			0,
																			16));
												} else {
													FreshEditActivity.this.quickWordLabels
															.add(m
																	.get("content"));
												}
												contentValues.add(m
														.get("content"));
											}
										}
									}

									// Words whose ids are not in the saved order are added after
									// the ordered ones.
									for (Map<String, String> m : data) {
										String str1 = m.get("quickWordId");
										String str3 = m.get("content");
										if (!Arrays.asList(qwles).contains(str1)) {
											if (str3.length() > 16) {
												FreshEditActivity.this.quickWordLabels
														.add(str3.substring(0,
																16));
											} else {
												FreshEditActivity.this.quickWordLabels
														.add(str3);
											}
											contentValues.add(str3);
										}
									}

								} else {
									for (Map<String, String> m : data) {
										if (m.get("content").length() > 16) {
											FreshEditActivity.this.quickWordLabels
													.add(m.get("content")
															.substring(0, 16));
										} else {
											FreshEditActivity.this.quickWordLabels
													.add(m.get("content"));
										}
										contentValues.add(m.get("content"));
									}
								}

								// The settings entry is always last, in both the label and content
								// lists.
								FreshEditActivity.this.quickWordLabels
										.add(LocaleStrings
												.getJoined("setting", "quickPhrase"));
								contentValues.add(LocaleStrings
										.getJoined("setting", "quickPhrase"));
							} else {
								FreshEditActivity.this.quickWordLabels
										.add(LocaleStrings
												.getJoined("setting", "quickPhrase"));
								contentValues.add(LocaleStrings
										.getJoined("setting", "quickPhrase"));
							}

							// Both lists are built in the same order, so a popup position picks
							// the same word in each.
							QuickActionPopup.show(actionView.getContext(),
									actionView, FreshEditActivity.this.quickWordLabels,
									LocaleStrings.getJoined("pleaseSelect", "quickPhrase"),
									new ItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											String selectedString = FreshEditActivity.this.quickWordLabels
													.get(position);
											String oldContent = firstContentEditText
													.getText().toString();
											// Text goes to the second box only while it holds
											// focus; otherwise it goes to the first.
											if (secondContentEditText.isFocused()) {
												// current input edit text is content
												// edit text
												oldContent = secondContentEditText
														.getText().toString();
											}
											// A picked word is recognised by its label not being
											// the settings label.
											if (!selectedString
													.equals(LocaleStrings
															.getJoined("setting",
																	"quickPhrase"))) {
												// labels may be shortened, so take the full content at the same position
												String quickContent = contentValues.get(position);
												String newContent = oldContent
														+ quickContent;

												if (secondContentEditText
														.isFocused()) {
													secondContentEditText
															.setText(newContent);
													secondContentEditText
															.setSelection(newContent
																	.length());
												} else {
													firstContentEditText
															.setText(newContent);
													firstContentEditText
															.setSelection(newContent
																	.length());
												}
											} else {
												// The settings entry opens the quick-word manager
												// for posts instead of inserting text.
												Intent intent = new Intent(
														FreshEditActivity.this,
														ManageQuickWordActivity.class);
												intent.putExtra("entityName",
														"Fresh");
												startActivity(intent);
												ActivityTransition.applyEnterTransition(FreshEditActivity.this);
											}
										}
									});
						}
					}
				});
	}

}
