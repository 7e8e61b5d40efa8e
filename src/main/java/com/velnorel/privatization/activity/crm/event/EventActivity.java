/*
 * Lets the user compose a CRM activity, task or feed post, attach related account, contact,
 * business record, person in charge, tags, location, reminder and follow-up progress, and then
 * submit it. The entity is Task for systemTypeCode 4, Feed for 6 and Activity otherwise. onCreate
 * binds the views, starts two settings requests, and reads intent extras that decide which rows
 * are shown and whether the record starts as completed or to-do; it then restores a per-type
 * draft. Picker results come back through onActivityResult and popup callbacks, which fill the id
 * and name fields. validateAndSave checks those fields, and saveEvent packs them into entityData
 * JSON that postEvent sends to the endpoint chosen by pageTransParam. On success the draft is
 * cleared and a result is returned. Static position fields are shared with setPositionInfo, and
 * the inherited submitEnabled flag blocks a second submit while one is in flight.
 */
package com.velnorel.privatization.activity.crm.event;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.privatization.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.privatization.activity.crm.WorkBaseActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactOrAccountActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.activity.pushchat.data.prefs.DraftStore;
import com.velnorel.privatization.adapter.DynamicViewBinder;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.model.crm.account.RelateRecordEntity;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.WorkToolbar;
import com.velnorel.privatization.widget.quickaction.PhotoDragGridView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends WorkBaseActivity, which declares fields used here but not declared here: submitEnabled,
 * selectedTags, shareConfigKey, the shared*Ids lists, shareAll, the voice and attachment item
 * lists with their uploaded-URL maps, and the URL buffers. This class also overrides the base
 * class's view getters and hooks near the end of the file.
 */
public class EventActivity extends WorkBaseActivity {
	private RelativeLayout principalLay;
	private RelativeLayout handleLay;
	private RelativeLayout mainEditLay;// 点击后获取光标的布局
	private PhotoDragGridView photoGrid;// 图片列表
	private PhotoDragGridView voiceGrid;// 音频列表
	private PhotoDragGridView attachGrid;// 附件列表
	private RelativeLayout accountLay;// 客户布局
	private TextView accountContent;
	private GoogleIconTextView accountCloseIcon;
	private GoogleIconTextView accountNoValueIcon;
	private RelativeLayout relateRecordLay;// 关联业务布局
	private RelativeLayout relativeRecordLay;
	private ReminderService reminderService;
	private GoogleIconTextView tagsCloseIcon;// 标签关闭按钮
	private GoogleIconTextView relateRecordCloseIcon;// 关联业务记录关闭按钮
	private GoogleIconTextView relateRecordNoValueIcon;
	private GoogleIconTextView principalCloseIcon;
	private GoogleIconTextView principalNoValueIcon;
	private GoogleIconTextView contactCloseIcon;// 联系人关闭按钮
	private GoogleIconTextView contactNoValueIcon;
	private GoogleIconTextView timeIcon;
	private RelativeLayout contactLay;// 联系人布局
	private static RelativeLayout positionLay;// 位置布局
	private LinearLayout tagsLay;// 标签布局
	private TextView tagContent;
	private TextView relateRecordContent;
	private TextView contactContent;
	private TextView principalContent;
	private TextView timeContent;
	private TextView statusText;
	private static GoogleIconTextView positionCloseIcon;// 位置关闭按钮
	private static TextView selectPositionText;
	private GoogleIconTextView statusIcon;
	private Button currentTimeBtn;// 当前时间
	private ImageView backBtn;
	private ProgressBar progressBar;// 进度条
	private EditText contentEdit;
	private Button saveBtn;
	private FrameLayout maskLay;// 遮罩布局
	/**
	 * Static, so it outlives the instance until onDestroy sets it to null; validateAndSave passes
	 * it into saveEvent as the sharepre argument.
	 */
	private static String sharePrefix;
	private String accountId;// 记录客户id
	private String contactId;// 记录联系人id
	private String principalId;// 记录负责人id
	private String relateId;// 记录关联业务id
	private String accountName;
	private String contactName;
	private String menuLabel;// 记录活动类型标签
	private String createActivityUrl = "mobileApp/createActivityAndShare";
	private String createRelatedUrl = "mobileApp/createRelatedActivity"; // 关联记录
	private String updateActivityUrl = "mobileApp/update";
	String recordShowFields;
	/**
	 * Field names are joined with "@@@", which is the separator queryListView expects here; the
	 * contact query in loadContactsForAccount uses the same form.
	 */
	private String recordFieldNames = "content@@@createdBy@@@createdOn";// 用于记录关联业务的显示字段值
	private DynamicListViewJsonEntity relatedRecordData; // 记录关联业务的数据
	private String phoneNumber;
	private String address;
	/**
	 * null means no reminder; otherwise it holds a minute count as a decimal string, for example
	 * "30", set by setReminder. Every path into the completed state sets it back to null.
	 */
	private String reminderMinutes = null;
	private String nowTime;// 存放当前时间
	private String activityId;// 当创建动态时,代表被关联活动id
	private String pageTransParam;// 页面传入的参数 addEventParam，viewGraphParam
	/**
	 * "0" means to-do and "1" means completed. validateAndSave uses it to decide whether
	 * selectedTime becomes the begin or the end time, and the time picker uses it to decide which
	 * side of now is allowed.
	 */
	private String finishedFlag;// 是否完成
	private String beginTimeValue;// 开始时间
	private String endTimeValue;// 结束时间
	/**
	 * The time that is submitted. It starts at nowTime and is replaced by selectionDate or by an
	 * accepted picker choice; setCompletedState resets it to nowTime.
	 */
	private String selectedTime;// 用户选择的时间
	/**
	 * Read from the intent, with 0 when the extra is absent. It picks the entity name, the visible
	 * rows, whether location starts at once, and the draft key suffix.
	 */
	private int systemTypeCode;// 系统类型
	private AccountStore timeHelper;
	/**
	 * Static so the static setPositionInfo can write them. Only the position close button and
	 * onDestroy clear them; setPositionInfo fills them only while they are empty.
	 */
	private static String positionName;
	private static String positionCoords;
	private boolean softInputToggled = false;
	/**
	 * true while the form is in the completed state; toggleStatus reads it to decide which way to
	 * switch and then flips it.
	 */
	private boolean statusActive = true;
	private String relateRecordValue;
	private boolean keyboardFlag = false;
	/**
	 * Integer.MIN_VALUE is a sentinel meaning no baseline bottom has been measured yet; the first
	 * global layout pass replaces it.
	 */
	private int keyboardBottom = Integer.MIN_VALUE;
	private TextView typeTitle;
	private TextView recordCreatedOnView;
	private ImageView recordHeadImg;
	private LocationClient locationClient;
	LocationListener locationListener = new LocationListener("eventActivity");// 定位时需要的监听类
	/**
	 * When true, onResumeLocation shows the position row and starts location. It is set false once
	 * initFromIntent has started location and set true again when the user clears the position.
	 */
	private boolean autoLocate = true; // 自动定位
	private RelativeLayout accomplishTimeLay; // 完成时间布局
	private String scheduleParam;
	private TextView quickWordBtn; // 快捷语按钮
	private ArrayList<String> quickWordLabels;
	private ArrayList<String> reminderOptions;
	private View tagSplitView;
	private LinearLayout scheduleLay;
	private View scheduleSplitView;// 跟进进度分隔线
	private TextView followupContent;// 跟进进度
	private int followupValue;
	private List<PickListEntry> pickListEntries;
	private String[] followupLabels;
	/**
	 * Kept as a string from the server and compared with "true", so any other value, including
	 * null, means follow-up progress is optional.
	 */
	private String mustFollowup = "false";
	private WorkToolbar bottomToolbar;
	private DraftStore draftStore;
	private String rongChannel;// 融云传过来的频道
	private String messageContent;// eventActivity保存Content
	private String selectionDate; // 选择的日期
	/**
	 * Both flags start false and are set only by loadEventSettings; until that response arrives,
	 * validateAndSave does not require an account or contact.
	 */
	private boolean eventMustAccount = false;
	private boolean eventMustContact = false;
	/**
	 * Once the service is bound, reminderService holds the service instance, and postEvent asks it
	 * to refresh reminders after each response.
	 */
	ServiceConnection reminderConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			reminderService = ((ReminderService.ReminderBinder) service).getService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);

		// 绑定service
		Intent reminderIntent = new Intent(this, ReminderService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds this same
		// connection.
		reminderIntent
				.setAction("com.velnorel.privatization.activity.pushchat.REMINDER");
		bindService(reminderIntent, reminderConnection, BIND_AUTO_CREATE);

		// All drafts of this screen live in this one store, named "NewEventContent", with a
		// separate key per systemTypeCode.
		draftStore = new DraftStore(
				EventActivity.this, "NewEventContent");
		// bindViews must run first because the later steps touch its views and the timeHelper it
		// creates. The two settings requests are asynchronous, so their results may arrive after
		// the intent has been applied.
		bindViews();
		loadFollowupOptions();
		loadEventSettings();
		initFromIntent();
		bindClickListeners();
		setupGlobalLayoutListener();

		// The draft is read after initFromIntent because the key needs systemTypeCode; for type 4
		// the key is "newActivityContent4". setText fires the text watcher, which writes the same
		// text back to the store.
		if (draftStore != null) {
			String content = draftStore.getString("newActivityContent"
					+ systemTypeCode);
			if (content != null && !"".equals(content)) {
				contentEdit.setText(content);
			}
		}
	}

	private void loadEventSettings() {
		// Fetches whether an account and a contact are mandatory. An error response only shows a
		// toast. If parsing throws, the flags keep their earlier values; if the first getBoolean
		// succeeds and the second throws, only eventMustAccount changes.
		HttpUtils.sendRequest("mobileApp/getEventScheduleAndIsMust",
				null, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.print("getEventScheduleAndIsMust", content);
						if (JsonUtils.isErrorResponse(content)) {
							ToastUtils.show(EventActivity.this, JsonUtils.getErrorMessage(
									content, ""));
							return;
						}
						JSONTokener tokener = new JSONTokener(content);
						JSONObject json = null;
						try {
							json = (JSONObject) tokener.nextValue();
							eventMustAccount = json.getBoolean("eventMustAccount");
							eventMustContact = json.getBoolean("eventMustContact");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void setupGlobalLayoutListener() {
		// Detects the soft keyboard from the mask layout's visible rectangle. The first pass
		// stores its bottom as the baseline; later passes call onKeyboardShown when the bottom is
		// above the baseline and onKeyboardHidden otherwise. Example: baseline 1800 and a later
		// bottom of 1100 means shown. A true keyboardFlag forces one shown call and then resets.
		final View topView = maskLay;
		topView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					Rect rect = new Rect();

					@Override
					public void onGlobalLayout() {
						topView.getGlobalVisibleRect(rect);
						if (keyboardBottom == Integer.MIN_VALUE) {
							keyboardBottom = rect.bottom;
						} else {
							if (!keyboardFlag) {
								if (rect.bottom < keyboardBottom) {
									onKeyboardShown();
								} else {
									onKeyboardHidden();
								}
							} else {
								onKeyboardShown();
								keyboardFlag = false;
							}
						}
					}
				});
	}

	private void onKeyboardShown() {
	}

	private void onKeyboardHidden() {
	}

	// 得到上一活动传递过来的数据
	private void initFromIntent() {
		shareConfigKey = "NewEventShare";
		// nowTime is taken once per screen and then serves as "now" for the status setup, the
		// reminder checks and the completed time; it is not refreshed while the screen stays open.
		nowTime = DateUtils.now();
		currentTimeBtn.setText(nowTime);
		selectedTime = nowTime;
		setTimeText(nowTime, currentTimeBtn);

		Intent activityIntent = getIntent();
		// Each extra may be absent, giving null. The account and contact rows are filled below
		// only when a non-empty name was passed.
		accountId = activityIntent.getStringExtra("accountId");
		accountName = activityIntent.getStringExtra("accountName");
		contactId = activityIntent.getStringExtra("contactId");
		contactName = activityIntent.getStringExtra("contactName");
		phoneNumber = activityIntent.getStringExtra("phoneNumber");
		address = activityIntent.getStringExtra("address");
		activityId = activityIntent.getStringExtra("activityId");
		pageTransParam = activityIntent.getStringExtra("pageTransParam");
		finishedFlag = activityIntent.getStringExtra("finished");
		systemTypeCode = activityIntent.getIntExtra("systemTypeCode", 0);
		menuLabel = activityIntent.getStringExtra("menuLabel");
		recordShowFields = activityIntent.getStringExtra("recordMenuShowFields");
		rongChannel = activityIntent.getStringExtra("rongChannel");

		principalId = activityIntent.getStringExtra("principalId");
		String principalName = activityIntent.getStringExtra("principalName");
		// In rongMessage mode the person in charge comes preset from the intent and is shown with
		// neither the close nor the no-value icon; onClick also ignores taps on the principal row,
		// so it cannot be changed.
		if (rongChannel != null && rongChannel.equals("rongMessage")) {
			principalLay.setVisibility(View.VISIBLE);
			principalCloseIcon.setVisibility(View.GONE);
			principalNoValueIcon.setVisibility(View.GONE);
			principalContent.setText(principalName);
		}

		timeHelper.setTypeCode(String.valueOf(systemTypeCode));
		if (!StringUtils.isEmpty(accountName)) {
			accountLay.setVisibility(View.VISIBLE);
			accountContent.setText(accountName);
			accountCloseIcon.setVisibility(View.VISIBLE);
			accountNoValueIcon.setVisibility(View.GONE);
		}
		if (!StringUtils.isEmpty(contactName)) {
			contactLay.setVisibility(View.VISIBLE);
			contactContent.setText(contactName);
			contactCloseIcon.setVisibility(View.VISIBLE);
			contactNoValueIcon.setVisibility(View.GONE);
		}

		// When a related record id is passed, its account and contact are loaded asynchronously,
		// with module "Task" if isTask is set and "Activity" otherwise. Until then, the label and
		// relateRecordValue hold the recordMenuShowFields text exactly as passed.
		String relateRecordIdOne = activityIntent.getStringExtra("relateId");
		if (relateRecordIdOne != null && !"".equals(relateRecordIdOne)) {

			boolean isTask = activityIntent.getBooleanExtra("isTask", false);
			String module = isTask ? "Task" : "Activity";

			loadRelateRecord(relateRecordIdOne, module);

			relateRecordValue = recordShowFields;
			relateRecordContent.setText(relateRecordValue);
			relateRecordCloseIcon.setVisibility(View.VISIBLE);
			relateRecordNoValueIcon.setVisibility(View.GONE);
		}

		// Runs after finishedFlag and systemTypeCode are read, because the viewGraphEditParam and
		// type 4 branches depend on them.
		applyBehaviorParam();

		// 根据动态初始化相关布局
		if (activityId != null && !activityId.equals("")) {
			// Shows the linked activity card and loads the newest activity whose activityId
			// matches, with the id quote-escaped inside the criteria.
			relativeRecordLay.setVisibility(View.VISIBLE);
			String criteria = String.format(
					" (activityId='%s') order by createdOn desc ",
					escapeCriteriaValue(activityId));
			loadRelatedActivity(criteria);
		}

		// Type 1 replaces the title label; type 2 shows the position row and starts location; type
		// 4 shows the person-in-charge row. autoLocate is cleared after starting location so that
		// onResumeLocation does not start it a second time.
		switch (systemTypeCode) {
		case 1:
			menuLabel = LocaleStrings.get("activityTypePhone");
			break;
		case 2:
			positionLay.setVisibility(View.VISIBLE);
			startLocation();
			autoLocate = false;
			break;
		case 4:
			principalLay.setVisibility(View.VISIBLE);
			break;
		}

		// The title is the "newAdd" text followed by menuLabel, which comes from the intent unless
		// type 1 replaced it above.
		typeTitle.setText(LocaleStrings.get("newAdd") + menuLabel);

		// Type 6 has no quick phrases and no follow-up progress; every other type shows the
		// quick-phrase button.
		if (systemTypeCode == 6) {
			quickWordBtn.setVisibility(View.GONE);
			scheduleLay.setVisibility(View.GONE);
			scheduleSplitView.setVisibility(View.GONE);
		} else {
			quickWordBtn.setVisibility(View.VISIBLE);
		}

		// Any code above 9 gets the same start-up location handling as type 2.
		if (systemTypeCode > 9) {
			positionLay.setVisibility(View.VISIBLE);
			startLocation();
			autoLocate = false;
		}

		selectionDate = activityIntent.getStringExtra("selectionDate"); // 获取选择的日期和时间
		// A selectionDate extra overrides the status chosen by applyBehaviorParam. A date before
		// now gives the completed state with no reminder; a later date gives to-do with reminder
		// controls. In both cases selectedTime becomes selectionDate and the time button shows it.
		if (selectionDate != null && !"".equals(selectionDate)) {
			Date nowTime1 = DateUtils
					.parseDate(DateUtils.now());
			Date selectionTime1 = DateUtils.parseDateTime(selectionDate);
			selectedTime = selectionDate;
			if (nowTime1.getTime() > selectionTime1.getTime()) {
				statusIcon.setText("\ue834");
				finishedFlag = "1";
				currentTimeBtn.setVisibility(View.GONE);
				currentTimeBtn.setText("");
				reminderMinutes = null;
				timeContent.setText(LocaleStrings.get("noReminder"));
				timeIcon.setVisibility(View.GONE);
				timeContent.setVisibility(View.GONE);
				statusText.setText(LocaleStrings.get("complete"));
				setTimeText(selectionDate, currentTimeBtn);
			} else {
				statusIcon.setText("\ue835");
				finishedFlag = "0";
				timeContent.setVisibility(View.VISIBLE);
				timeIcon.setVisibility(View.VISIBLE);
				statusText.setText(LocaleStrings.get("todo"));
				setTimeText(selectionDate, currentTimeBtn);
			}
		}
	}

	// 加载关联业务数据
	private void loadRelateRecord(final String relateIdOne, String module) {
		// Sends the record id and module, then applies the response. relateId takes the requested
		// id, contactId and the contact name are read only when the key exists, and accountId is
		// read next. The nested finally blocks make sure the account name is still read and the
		// rows updated when an earlier read throws.
		RequestParams relateRecordParams = new RequestParams();
		relateRecordParams.put("relateId", relateIdOne);
		relateRecordParams.put("module", module);
		HttpUtils.sendRequest(
				"mobileApp/getRelateRecordContentById",
				relateRecordParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isErrorResponse(content)) {
							ToastUtils.show(
									EventActivity.this,
									JsonUtils.getErrorMessage(content, ""));
						} else {
							JSONObject jsonObject = null;
							String conName = null;
							try {
								jsonObject = new JSONObject(content);

								// Assigned only after the response parses as a JSON object, so a
								// response that fails to parse leaves the previous relateId in
								// place.
								relateId = relateIdOne;

								if (jsonObject.has("contactId")) {
									contactId = jsonObject
											.getString("contactId");
									conName = jsonObject.getString("contactName");
								}

								// getString throws when accountId is missing; the catch logs it,
								// and by then contactId may already have been replaced.
								accountId = jsonObject.getString("accountId");
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("NewApprovalActivity", "无关联联系人");
							} finally {
								// Runs whether or not the reads above threw. A row changes only
								// when its name is non-empty, so a record without an account or
								// contact leaves the current display as it is.
								String accName = null;
								try {
									if (jsonObject != null) {
										accName = jsonObject
												.getString("accountName");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e("NewApprovalActivity", "无关联客户");
								} finally {
									if (!StringUtils.isEmpty(accName)) {
										accountLay.setVisibility(View.VISIBLE);
										accountContent.setText(accName);
										accountCloseIcon
												.setVisibility(View.VISIBLE);
										accountNoValueIcon
												.setVisibility(View.GONE);
									}
									if (!StringUtils.isEmpty(conName)) {
										contactLay.setVisibility(View.VISIBLE);
										contactContent.setText(conName);
										contactCloseIcon
												.setVisibility(View.VISIBLE);
										contactNoValueIcon
												.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				});
	}

	// 查询联系人
	private void loadContactsForAccount() {
		// Looks up to 20 contacts of the chosen account, newest first. Fields are filled only when
		// exactly one contact is returned; with 0 or 2 or more, the contact row keeps the
		// placeholder that applySelectedContact set.
		String criteria = String
				.format("(1=1) and (accountId='%1$s') order by createdOn desc ",
						escapeCriteriaValue(accountId));
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 20);
		params.put("entityName", "Contact");
		params.put(
				"fieldNames",
				"contactName@@@accountId@@@jobTitle@@@mobilePhone@@@phone@@@email@@@birthday@@@address@@@QQ@@@weibo@@@city");
		params.put("criteria", criteria);
		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.debug("AsyncHttpClient", content);
						if (JsonUtils.isErrorResponse(content)) {
							Toast.makeText(
									EventActivity.this,
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							DynamicListViewJsonEntity listViewJsonEntity = JsonUtils
									.parseListView(content);

							if (listViewJsonEntity.getData().size() == 1) {
								Map<String, String> dataMap = listViewJsonEntity
										.getData().get(0);
								// In these rows the "accountId-value" key holds the account id and
								// the "accountId" key holds its display name; only the contact row
								// is redrawn here.
								contactId = dataMap.get("contactId");
								contactName = dataMap.get("contactName");
								accountId = dataMap.get("accountId-value");
								accountName = dataMap.get("accountId");

								if (!StringUtils.isEmpty(contactName)) {
									contactLay.setVisibility(View.VISIBLE);
									contactContent.setText(contactName);
									contactCloseIcon.setVisibility(View.VISIBLE);
									contactNoValueIcon.setVisibility(View.GONE);
								}
							}
						}
					}
				});
	}

	// 查询条件中的字符串值,单引号按字面量转义
	private static String escapeCriteriaValue(String value) {
		// Doubles each single quote so the value stays inside the quoted literal of a criteria
		// string, for example a'b becomes a''b. null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// 查询关联动态
	private void loadRelatedActivity(String criteria) {
		// Asks for only the first matching activity, using recordFieldNames. The row is bound into
		// relativeRecordLay through views whose ids share the "event_relative_record_" prefix, and
		// then its createdOn time and avatar are shown.
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Activity");
		params.put("fieldNames", recordFieldNames);
		params.put("criteria", criteria);

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isErrorResponse(content)) {
							Toast.makeText(
									EventActivity.this,
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.debug("response", content);
							relatedRecordData = JsonUtils.parseListView(content);
							DynamicViewBinder.bindRecord(relatedRecordData,
									"event_relative_record_", relativeRecordLay);

							String myAvatar = relatedRecordData
									.getData().get(0).get("myAvatar");
							String recordCreatedOnStr = relatedRecordData
									.getData().get(0).get("createdOn");
							if (recordCreatedOnStr != null
									&& !recordCreatedOnStr.equals("")) {
								setTimeText(recordCreatedOnStr,
										recordCreatedOnView);
							}
							loadAvatar(myAvatar, recordHeadImg);
						}
					}
				});
	}

	// 加载图片
	private void loadAvatar(String myAvatar, ImageView headImg) {
		// A null or empty avatar leaves the image view as it was. Otherwise the view is tagged
		// with the cache path before loading, with default_avatar used as both placeholder and
		// error image.
		if (myAvatar != null && !"".equals(myAvatar)) {
			String imagePath = FileDownloader.getCachePath(myAvatar);
			headImg.setTag(imagePath);
			ImageLoader.loadImage(this, headImg, myAvatar,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so for type 6 the account and contact rows are hidden again even
		// if a picker result made them visible.
		hideForFeed();
	}

	private void hideForFeed() {
		if (systemTypeCode == 6) {
			accountLay.setVisibility(View.GONE);
			contactLay.setVisibility(View.GONE);
		}
	}

	// 配置不同页面需要的参数
	private void applyBehaviorParam() {
		// Sets the starting status for each entry mode. addEventParam, homePage and phoneDroupPage
		// start completed at nowTime, viewGraphParam starts as to-do, and viewGraphEditParam
		// follows the finished extra, doing nothing when it is neither "0" nor "1". A null
		// pageTransParam would throw on the first equals.
		if (pageTransParam.equals("addEventParam")) {
			statusIcon.setText("\ue834");
			setCompletedState();
			resetCurrentTime();
			// A new task starts as to-do, and statusActive is cleared so that toggleStatus
			// switches it back to completed.
			if (systemTypeCode == 4) {
				statusActive = false;
				statusIcon.setText("\ue835");
				setTodoState();
				setCurrentTimeText();
			} else if (systemTypeCode == 6) {
				currentTimeBtn.setClickable(false);
				accountLay.setVisibility(View.GONE);
				contactLay.setVisibility(View.GONE);
				accomplishTimeLay.setVisibility(View.GONE);
				relateRecordLay.setVisibility(View.GONE);
			}
		}

		else if (pageTransParam.equals("viewGraphParam")) {
			statusIcon.setText("\ue835");
			setTodoState();
			setCurrentTimeText();
		}

		else if (pageTransParam.equals("homePage")
				|| pageTransParam.equals("phoneDroupPage")) {
			statusIcon.setText("\ue834");
			setCompletedState();
			resetCurrentTime();
		}

		else if (pageTransParam.equals("viewGraphEditParam")
				&& finishedFlag.equals("0")) {
			setCurrentTimeText();
			setTodoState();
		} else if (pageTransParam.equals("viewGraphEditParam")
				&& finishedFlag.equals("1")) {
			resetCurrentTime();
			setCompletedState();
		}
	}

	private void setCompletedState() {
		// In the completed state a reminder is not possible, so the time button and reminder
		// controls are hidden, reminderMinutes is cleared, the label is reset, and selectedTime
		// goes back to nowTime.
		finishedFlag = "1";
		selectedTime = nowTime;
		currentTimeBtn.setVisibility(View.GONE);
		currentTimeBtn.setText("");
		reminderMinutes = null;
		timeContent.setText(LocaleStrings.get("noReminder"));
		timeIcon.setVisibility(View.GONE);
		timeContent.setVisibility(View.GONE);
		statusText.setText(LocaleStrings.get("complete"));
	}

	private void setTodoState() {
		// Shows the reminder controls and marks the record as to-do; selectedTime and the time
		// button's visibility are left as they were.
		timeContent.setVisibility(View.VISIBLE);
		timeIcon.setVisibility(View.VISIBLE);
		finishedFlag = "0";
		statusText.setText(LocaleStrings.get("todo"));
	}

	private void setCurrentTimeText() {
		setTimeText(nowTime, currentTimeBtn);
	}

	private void resetCurrentTime() {
		setTimeText(nowTime, currentTimeBtn);
	}

	private void bindClickListeners() {
		// These views route to onClick, which dispatches on view id; the status views, the save
		// button and the text watcher get their own listeners below.
		mainEditLay.setOnClickListener(this);
		handleLay.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		accountLay.setOnClickListener(this);
		contactLay.setOnClickListener(this);
		currentTimeBtn.setOnClickListener(this);
		tagsCloseIcon.setOnClickListener(this);
		relateRecordCloseIcon.setOnClickListener(this);
		accountCloseIcon.setOnClickListener(this);
		contactCloseIcon.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		principalContent.setOnClickListener(this);
		quickWordBtn.setOnClickListener(this);
		principalLay.setOnClickListener(this);
		relateRecordLay.setOnClickListener(this);
		principalCloseIcon.setOnClickListener(this);
		timeIcon.setOnClickListener(this);
		scheduleLay.setOnClickListener(this);

		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {
				case R.id.event_activity_content_et:
					// Stops the parent from stealing touch events while the finger is down, so a
					// long text can scroll inside a scrolling container, and allows interception
					// again on ACTION_UP. Returning false lets the EditText handle the touch
					// normally.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					break;
				}
				return false;
			}
		});

		// 状态的点击监听
		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleStatus();
			}
		});
		statusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStatus();
			}
		});
		// SafeClickListener wraps the save tap; validateAndSave also checks submitEnabled, so a
		// tap during an upload or request only shows a wait message.
		saveBtn.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				validateAndSave();
			}
		});

		contentEdit.addTextChangedListener(new TextWatcher() {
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
				// Every edit is written straight to the draft store, so the text survives leaving
				// the screen; postEvent writes an empty draft after a successful save.
				String content = s.toString();
				if (content != null) {
					saveDraft(content);
				}
			}
		});
	}

	public void saveDraft(String content) {
		// Writes under the same per-type key that onCreate reads; an empty string is how a
		// finished draft is cleared.
		if (draftStore != null) {
			draftStore = new DraftStore(
					EventActivity.this, "NewEventContent");
		}
		draftStore.putString("newActivityContent"
				+ systemTypeCode, content);
	}

	@Override
	protected void openTagPicker() {
		// Opens the tag picker with the entity name for this type (Task for 4, Feed for 6,
		// otherwise Activity) and the currently shown tags, using request code 2004.
		super.openTagPicker();

		Intent intent = new Intent(EventActivity.this,
				SelectTagActivity.class);
		if (systemTypeCode == 4) {
			intent.putExtra("entityName", "Task");
		} else if (systemTypeCode == 6) {
			intent.putExtra("entityName", "Feed");
		} else {
			intent.putExtra("entityName", "Activity");
		}
		intent.putExtra("tags", tagContent.getText().toString());

		startActivityForResult(intent, 2004);
		ActivityTransition.playEnterAnimation(this);
	}

	private void showQuickWordMenu(final View v) {
		// Loads up to 100 quick phrases for the entity of this type that apply to everyone or were
		// created by the current user, newest first, and shows them in a popup. Choosing a phrase
		// appends it to the content; choosing the last entry opens phrase management.
		String entityName = "Activity";
		if (systemTypeCode == 4) {
			entityName = "Task";
		} else if (systemTypeCode == 6) {
			entityName = "Feed";
		}

		String criteria = String
				.format(" entityName = '"
						+ entityName
						+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ",
						WiseApplication.getUserId());

		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isErrorResponse(content)) {
							Toast.makeText(
									EventActivity.this,
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.debug("response", content);

							DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtils
									.parseListView(content);
							final List<Map<String, String>> data = dynamicListViewJsonEntity
									.getData();

							quickWordLabels = new ArrayList<String>();
							final List<String> contentList = new ArrayList<String>();

							// Ordering: ids saved under "quickword" in the "QuickWordSort"
							// preferences, split on "$$$", come first in saved order, and then
							// every phrase not in that list in server order. Example: saved
							// "b$$$a" with server rows a, b, c gives b, a, c and then the settings
							// entry.
							if (data.size() > 0) {
								SharedPreferences sp = getSharedPreferences(
										"QuickWordSort", MODE_PRIVATE);
								String result = sp.getString("quickword", "");

								if (result != null && result.length() > 0) {
									String[] quickwordidarray = result
											.split("\\$\\$\\$");

									for (int i = 0; i < quickwordidarray.length; i++) {
										for (Map<String, String> map : data) {
											String quickWordId = map
													.get("quickWordId");
											if(quickwordidarray[i].equals(quickWordId)){
												// Labels are cut to 16 characters for display, while
												// contentList keeps the full text at the same index;
												// the click handler relies on that shared index.
												if(map.get("content").length()>16){
													quickWordLabels.add(map.get("content").substring(0, 16));
												}else{
													quickWordLabels.add(map.get("content"));
												}
												contentList.add(map.get("content"));
											}
									}
								}
									for (Map<String, String> map : data) {
										String quickWordId = map.get("quickWordId");
										String wordContent = map.get("content");
										if (!Arrays.asList(quickwordidarray)
												.contains(quickWordId)){
											if(wordContent.length()>16){
												quickWordLabels.add(wordContent.substring(0, 16));
											}else{
												quickWordLabels.add(wordContent);
											}
											contentList.add(wordContent);
										}
									}
								} else {
									for (Map<String, String> map : data) {
											if(map.get("content").length()>16){
												quickWordLabels.add(map.get("content").substring(0,16));
											}else{
												quickWordLabels.add(map.get("content"));
											}
										contentList.add(map.get("content"));
									}
								}

								// The settings entry is added last to both lists, keeping the
								// indexes aligned; when there are no phrases it is the only entry.
								quickWordLabels
										.add(LocaleStrings
												.getJoined("setting",
														"quickPhrase"));
								contentList.add(LocaleStrings
										.getJoined("setting",
												"quickPhrase"));
							} else {
								quickWordLabels.add(LocaleStrings
										.getJoined("setting", "quickPhrase"));
								contentList
										.add(LocaleStrings
												.getJoined("setting",
														"quickPhrase"));
							}

							QuickActionPopup
									.show(v.getContext(),
											v,
											quickWordLabels,
											LocaleStrings
													.getJoined("pleaseSelect",
															"quickPhrase"),
											new ItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int index,
														long rowId) {
													String clicklabel = quickWordLabels
															.get(index);
													String contentStr = contentEdit
															.getText()
															.toString();

													if (clicklabel
															.equals(LocaleStrings
																	.getJoined("setting",
																			"quickPhrase"))) {
														Intent intent = new Intent(
																EventActivity.this,
																ManageQuickWordActivity.class);
														if (systemTypeCode == 4) {
															intent.putExtra(
																	"entityName",
																	"Task");
														} else if (systemTypeCode == 6) {
															intent.putExtra(
																	"entityName",
																	"Feed");
														} else {
															intent.putExtra(
																	"entityName",
																	"Activity");
														}

														startActivity(intent);
														ActivityTransition
																.playEnterAnimation(EventActivity.this);
													} else {
														// The chosen phrase is appended to the existing
														// text, and the cursor moves to the end.
														// The label may be cut: the full text is taken by position.
														contentStr += contentList.get(index);
														contentEdit
																.setText(contentStr);
														contentEdit
																.setSelection(contentStr
																		.length());
													}
												}
											});
						}
					}
				});

	}

	// 打开选择相关业务列表
	private void openRelateRecordSearch() {
		// Does nothing for type 6. Otherwise it fetches the candidate records for Task (type 4) or
		// Activity and shows a toast when the list is empty.
		if (systemTypeCode != 6) {
			RequestParams params = new RequestParams();
			String entityName = systemTypeCode == 4 ? "Task" : "Activity";
			params.put("entityName", entityName);
			HttpUtils.sendRequest("mobileApp/getRelateRecordList",
					params, new JsonResponseHandler() {
						@Override
						public void onSuccess(String content) {
							if (JsonUtils.isErrorResponse(content)) {
								Toast.makeText(
										EventActivity.this,
										JsonUtils.getErrorMessage(content, ""),
										Toast.LENGTH_SHORT).show();
							} else {
								List<RelateRecordEntity> list = JsonUtils
										.fromJson(
												content,
												new TypeToken<List<RelateRecordEntity>>() {
												});
								if (list.size() < 1) {
									Toast.makeText(
											EventActivity.this,
											LocaleStrings.get("noData"),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(
											EventActivity.this,
											RelateRecordSearchActivity.class);
									// The search screen receives the account id as "relatedId"
									// along with the raw response, so it gets the list already
									// fetched here; request code 4001 pairs with result 4002 in
									// onActivityResult.
									intent.putExtra("relatedId", accountId);
									intent.putExtra("relateRecordList", content);
									startActivityForResult(intent, 4001);
									ActivityTransition
											.playEnterAnimation(EventActivity.this);
								}
							}
						}
					});
		}
	}

	private void showReminderPicker(View v) {
		// The options are rebuilt on every open, and the current label preselects a row. The
		// chosen label is matched by its text back to a minute count, so the localized labels must
		// all differ; "noReminder" clears the reminder without any time check.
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
		String oldValue = timeContent.getText().toString();

		QuickActionPopup.showWithSelection(v.getContext(), v,
				reminderOptions, LocaleStrings.get(
						"selectReminderTime"), oldValue, new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long rowId) {
						String label = reminderOptions
								.get(index);
						if (label.equals(LocaleStrings
								.get("noReminder"))) {
							reminderMinutes = null;
							timeContent
									.setText(LocaleStrings.get("noReminder"));
						} else if (label.equals(LocaleStrings
								.get("ontime"))) {
							setReminder(0,
									LocaleStrings.get("ontime"));
						} else if (label
								.equals(LocaleStrings
										.get("5minutesInAdvance"))) {
							setReminder(
									5,
									LocaleStrings
											.get("5minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("10minutesInAdvance"))) {
							setReminder(
									10,
									LocaleStrings
											.get("10minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("30minutesInAdvance"))) {
							setReminder(
									30,
									LocaleStrings
											.get("30minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("60minutesInAdvance"))) {
							setReminder(
									60,
									LocaleStrings
											.get("60minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("120minutesInAdvance"))) {
							setReminder(
									120,
									LocaleStrings
											.get("120minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("360minutesInAdvance"))) {
							setReminder(
									360,
									LocaleStrings
											.get("360minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("1440minutesInAdvance"))) {
							setReminder(
									1440,
									LocaleStrings
											.get("1440minutesInAdvance"));
						} else if (label
								.equals(LocaleStrings
										.get("2880minutesInAdvance"))) {
							setReminder(
									2880,
									LocaleStrings
											.get("2880minutesInAdvance"));
						}
					}
				});
	}

	private void toggleStatus() {
		// Flips between the two states: completed goes to to-do with the time shown, and to-do
		// goes to completed, which also clears the reminder and resets the time to now.
		if (statusActive) {
			statusActive = false;
			setTodoState();
			setCurrentTimeText();
			statusIcon.setText("\ue835");
		} else {
			statusIcon.setText("\ue834");
			statusActive = true;
			setCompletedState();
			resetCurrentTime();
		}
	}

	// 进度条的显示
	@Override
	public void updateProgress(int progress, int max) {
		// The bar's maximum is fixed at 100 whatever max is passed; the bar is shown and updated
		// only while progress is below max, and nothing here hides it afterwards.
		if (progress < max) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

	private void setReminder(int numMinutes, String str) {
		// A reminder is accepted only when the scheduled time is after now and the scheduled time
		// minus the offset is still after now. Example: scheduled 30 minutes ahead, 10 minutes is
		// accepted and stored as "10", while 60 minutes is rejected. The largest offset, 2880 × 60
		// × 1000 = 172,800,000 ms, still fits in an int.
		Date scheduleTime = DateUtils.parseDateTime(selectedTime);
		Date currentTime = DateUtils.parseDateTime(nowTime);
		if (scheduleTime.getTime() > currentTime.getTime()) {
			if (scheduleTime.getTime() - numMinutes * 60 * 1000 > currentTime
					.getTime()) {
				reminderMinutes = String.valueOf(numMinutes);
				timeContent.setVisibility(View.VISIBLE);
				timeContent.setText(str);
			} else {
				// When the offset would land in the past, the label resets and reminderMinutes
				// is cleared.
				reminderMinutes = null;
				timeContent.setText(LocaleStrings.get("noReminder"));
				ToastUtils
						.show(EventActivity.this,
								LocaleStrings
										.get("reminderTimeMustNotExceedScheduledTime"));
			}
		} else {
			reminderMinutes = null;
			timeContent.setText(LocaleStrings.get("noReminder"));
			ToastUtils.show(EventActivity.this,
					LocaleStrings.get("setTimeNotLessThanCurrentTime"));
		}
	}

	private void bindViews() {
		// Must run before initFromIntent, bindClickListeners and setupGlobalLayoutListener, which
		// all use these fields. The static views are overwritten by whichever instance bound them
		// last.
		maskLay = (FrameLayout) findViewById(R.id.event_activity_mask_lay);
		handleLay = (RelativeLayout) findViewById(R.id.event_activity_handle_lay);
		relativeRecordLay = (RelativeLayout) findViewById(R.id.event_relative_record_lay);
		tagsLay = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
		relateRecordLay = (RelativeLayout) findViewById(R.id.event_activity_relate_record_rl);
		accountLay = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
		accountCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_close);
		accountNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_no_value);
		accountContent = (TextView) findViewById(R.id.event_activity_custom_content);
		contactLay = (RelativeLayout) findViewById(R.id.event_activity_contact_content_parent_lay);
		contactCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_contact_relative_close);
		contactNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_contact_relative_no_value);
		contactContent = (TextView) findViewById(R.id.event_activity_contact_content);
		positionLay = (RelativeLayout) findViewById(R.id.event_activity_position_lay);
		principalLay = (RelativeLayout) findViewById(R.id.event_activity_principal_lay);
		mainEditLay = (RelativeLayout) findViewById(R.id.event_main_edit);
		// 附件列表
		attachGrid = (PhotoDragGridView) findViewById(R.id.event_activity_attach_container_layout);

		// 音频列表
		voiceGrid = (PhotoDragGridView) findViewById(R.id.event_activity_voice_container_layout);

		// 图片列表
		photoGrid = (PhotoDragGridView) findViewById(R.id.event_activity_photo_container_layout);

		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_position_close);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_tags_close);
		relateRecordCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close);
		relateRecordNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close_no_value);
		recordHeadImg = (ImageView) findViewById(R.id.event_relative_record_head_img);
		statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
		backBtn = (ImageView) findViewById(R.id.event_activity_back_btn);
		typeTitle = (TextView) findViewById(R.id.event_activity_type_title_tv);
		tagContent = (TextView) findViewById(R.id.event_activity_tag_content);
		relateRecordContent = (TextView) findViewById(R.id.event_activity_relate_record_content);
		principalContent = (TextView) findViewById(R.id.event_activity_principal_content);
		statusText = (TextView) findViewById(R.id.event_activity_status);
		currentTimeBtn = (Button) findViewById(R.id.event_activity_current_time);
		selectPositionText = (TextView) findViewById(R.id.event_activity_select_position);
		recordCreatedOnView = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
		saveBtn = (Button) findViewById(R.id.event_activity_save_btn);
		contentEdit = (EditText) findViewById(R.id.event_activity_content_et);
		progressBar = (ProgressBar) findViewById(R.id.event_progressbar);
		tagSplitView = findViewById(R.id.event_activty_tag_split);
		quickWordBtn = (TextView) findViewById(R.id.event_activity_quick_word_btn);
		principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
		principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
		timeIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
		timeContent = (TextView) findViewById(R.id.event_activity_time_content);
		accomplishTimeLay = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
		scheduleLay = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
		scheduleSplitView = findViewById(R.id.event_activty_event_schedule_split);
		followupContent = (TextView) findViewById(R.id.event_activity_event_schedule_content);

		// These placeholder texts double as "nothing chosen" markers: validateAndSave and
		// saveEvent compare the follow-up and person-in-charge labels with these exact strings.
		saveBtn.setText(LocaleStrings.get("save"));
		contentEdit.setHint(LocaleStrings.get("enterContent"));
		quickWordBtn.setText(LocaleStrings.get("quickPhrase"));
		followupContent.setText(LocaleStrings.get("followupProgress"));
		statusText.setText(LocaleStrings.get("todo"));
		timeContent.setText(LocaleStrings.get("noReminder"));
		accountContent.setText(LocaleStrings.get("relateAccount"));
		contactContent.setText(LocaleStrings.get("relateContact"));
		relateRecordContent.setText(LocaleStrings.get("relateBusiness"));
		principalContent.setText(LocaleStrings.get("personInCharge"));

		// Created here so that initFromIntent can pass the type code to it.
		timeHelper = new AccountStore(this);
		bottomToolbar = (WorkToolbar) findViewById(R.id.event_activity_bottom_tool_bar);
		// Connects the bottom toolbar to the content field and makes this screen its listener; the
		// keyboard is then requested for the content field.
		bottomToolbar.setInputEditText(contentEdit);
		bottomToolbar.setOnWorkToolBarListeners(this);
		showKeyboard();
	}

	/**
	 * Static, so it can be called without an instance, and it writes to the views and fields of
	 * the most recently bound screen. A non-empty name updates the label and shows the row.
	 */
	public static void setPositionInfo(String positionNameExtra,
			String latitude, String longitude) {
		if (positionNameExtra != null && !positionNameExtra.equals("")) {
			selectPositionText.setText(positionNameExtra);
			positionLay.setVisibility(View.VISIBLE);
		}

		// The first name received is kept; later calls do not replace it until the position close
		// button or onDestroy clears it.
		if (TextUtils.isEmpty(positionName)) {
			positionName = positionNameExtra;
		}

		if (TextUtils.isEmpty(positionCoords)) {
			// Coordinates are stored as "longitude,latitude". With null inputs this becomes the
			// literal "null,null".
			positionCoords = (longitude + "," + latitude);
		}
	}

	public void startLocation() {
		// Stops any earlier client so that only one keeps reporting, then creates a new one with
		// the listener registered.
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		option.setIsNeedAddress(true);
		option.setIsNeedLocationDescribe(true);
		// Asks for GPS, "bd09ll" coordinates, a full address and a location description, with a
		// scan span of 500 ms between updates.
		option.setScanSpan(500);

		locationClient.setLocOption(option);

		// If the permission check passes, location starts at once; otherwise starting waits for
		// onRequestPermissionsResult with the same request code, 907.
		if (requestPermissionIfNeeded(this,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION },
				Manifest.permission.ACCESS_FINE_LOCATION,
				907)) {

			locationClient.start();
			locationClient.requestLocation();
		}
	}

	public void showKeyboard() {
		InputMethodManager inputMethodManager;
		// The field must be focusable in touch mode and hold focus before showSoftInput can show
		// the keyboard for it.
		contentEdit.setFocusableInTouchMode(true);
		contentEdit.requestFocus();
		inputMethodManager = (InputMethodManager) contentEdit.getContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		// 以软键盘弹出的动画的方式显示键盘
		inputMethodManager.showSoftInput(contentEdit, 0);
	}

	private void openAddressBookPicker(String selectType, int requestCode) {
		// Opens the address-book picker in the given selection mode; the caller's request code is
		// handled in onActivityResult, with 1015 for the person in charge.
		Intent intent = new Intent(EventActivity.this,
				SelectAddressBookContactActivity.class);
		intent.putExtra("selectfromActivity", "EventActivity");
		intent.putExtra("selectParam", selectType);
		startActivityForResult(intent, requestCode);
		ActivityTransition.playEnterAnimation(EventActivity.this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own ids first; the switch below only reacts to this screen's
		// ids.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.event_activity_back_btn:
			// Leaving asks for confirmation, because unsaved edits are lost (the draft store keeps
			// only the text).
			DialogUtils2.createExitDialog((Context) this,
					LocaleStrings.get("ExitEditorWillNotSave")
					, "createEvent", (String) null).show();
			break;
		case R.id.event_main_edit:
			// 显示光标和键盘
			showKeyboard();
			break;
		case R.id.event_activity_quick_word_btn:
			showQuickWordMenu(v);
			break;
		case R.id.event_activity_position_close:
			// Clears both the stored name and the coordinates and sets autoLocate, so the next
			// onResumeLocation starts location again and setPositionInfo can fill the empty
			// fields.
			onKeyboardShown();
			positionCloseIcon.setVisibility(View.GONE);
			selectPositionText.setText(LocaleStrings.get("insertAddress"));
			positionCoords = null;
			positionName = null;
			autoLocate = true;
			break;
		case R.id.event_activity_event_schedule_lay:
			showFollowupPicker(v);
			break;
		case R.id.event_activity_tags_close:
			onKeyboardShown();
			// Removing the tags clears the inherited selectedTags, so saveEvent sends null tags.
			tagSplitView.setVisibility(View.GONE);
			tagsLay.setVisibility(View.GONE);
			tagContent.setText("");
			selectedTags = null;
			break;

		case R.id.event_activity_current_time:
			// The picked time is checked against the current clock, not against nowTime: a
			// completed record needs a time before now, and an unfinished one a time after now. A
			// rejected pick only shows a toast.
			DatePickerUtils.showDateTimePicker(EventActivity.this, true,
					new DatePickerUtils.DatePickerListener() {
						@Override
						public void onDateSelected(String date) {
							Date nowTime = DateUtils
									.parseDate(DateUtils.now());
							Date selectionTime = DateUtils.parseDateTime(date);
							// A finished record must have a time before now, and an unfinished one
							// a time after now. selectedTime is updated only when the pick passes
							// this check.
							if (finishedFlag.equals("1")) {
								if (selectionTime.getTime() < nowTime.getTime()) {
									selectedTime = date;
									setTimeText(date,
											currentTimeBtn);
								} else {
									ToastUtils.show(
											EventActivity.this,
											LocaleStrings.get("setTimeNotGreaterThanCurrentTime"));
								}
							} else {
								if (selectionTime.getTime() > nowTime.getTime()) {
									selectedTime = date;
									setTimeText(date,
											currentTimeBtn);
								} else {
									ToastUtils.show(
											EventActivity.this,
											LocaleStrings.get("setTimeNotLessThanCurrentTime"));
								}
							}
						}
					});
			break;
		case R.id.event_activity_time_img:
			// Hides the keyboard before the reminder popup opens, using the window token of the
			// focused view.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			showReminderPicker(v);
			break;
		// 打开选择客户列表
		case R.id.event_activity_people_content_parent_lay:

			// Opens the shared picker on its account page (pagerIndex 1) with request code 1001;
			// the contact row below uses the same code, and applySelectedContact tells the two
			// apart by pageStatus.
			Intent intentCTRM = new Intent(EventActivity.this,
					SelectContactOrAccountActivity.class);
			intentCTRM.putExtra("selectfromActivity",
					"TestActivity");
			intentCTRM.putExtra("pagerIndex", 1);// pagerIndex=1为跳转到客户
			startActivityForResult(intentCTRM,
					1001);
			ActivityTransition
					.playEnterAnimation(EventActivity.this);
			break;
		case R.id.event_activity_custom_relative_close:
			// Clearing the account also clears the contact, so the form never keeps a contact
			// without its account.
			onKeyboardShown();
			accountContent.setVisibility(View.VISIBLE);
			accountContent.setText(LocaleStrings
					.get("relateAccount"));
			accountCloseIcon.setVisibility(View.GONE);
			accountNoValueIcon.setVisibility(View.VISIBLE);
			accountId = null;
			contactContent.setVisibility(View.VISIBLE);
			contactContent.setText(LocaleStrings
					.get("relateContact"));
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);
			contactId = null;
			break;
		// 打开选择联系人列表
		case R.id.event_activity_contact_content_parent_lay:

			// Opens the picker on its contact page, narrowed by the current accountId, which may
			// be null.
			Intent customContactIntent = new Intent(
					EventActivity.this,
					SelectContactOrAccountActivity.class);
			customContactIntent.putExtra("selectfromActivity",
					"TestActivity");
			customContactIntent.putExtra("byAccountId", accountId);
			customContactIntent.putExtra("pagerIndex", 0);// pagerIndex=0为跳转到联系人
			startActivityForResult(customContactIntent,
					1001);
			ActivityTransition
					.playEnterAnimation(EventActivity.this);
			break;
		case R.id.event_activity_contact_relative_close:
			onKeyboardShown();
			contactContent.setVisibility(View.VISIBLE);
			contactContent.setText(LocaleStrings
					.get("relateContact"));
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);
			contactId = null;
			break;
		case R.id.event_activity_relate_record_rl:
			openRelateRecordSearch();
			break;
		case R.id.event_activity_relate_record_close:
			// Clears both the stored id and the submitted label text, and the row shows its
			// placeholder again.
			onKeyboardShown();
			relateRecordCloseIcon.setVisibility(View.GONE);
			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
			relateRecordValue = null;
			relateId = null;
			relateRecordContent.setText(LocaleStrings
					.get("relateBusiness"));
			break;
		case R.id.event_activity_principal_lay:
			// In rongMessage mode the preset person in charge cannot be changed, so taps return
			// before the picker opens.
			if (rongChannel != null && "rongMessage".equals(rongChannel)) {
				return;
			}
			openAddressBookPicker("SingleSelection", 1015);
			break;
		case R.id.event_activity_principal_content:
			if (rongChannel != null && "rongMessage".equals(rongChannel)) {
				return;
			}
			openAddressBookPicker("SingleSelection", 1015);
			break;
		case R.id.event_activity_principal_close:
			// Resetting the label to its placeholder is what lets validateAndSave detect a missing
			// person in charge for type 4.
			principalId = null;
			principalContent.setText(LocaleStrings
					.get("personInCharge"));
			principalCloseIcon.setVisibility(View.GONE);
			principalNoValueIcon.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 验证软键盘是否输入 保存数据到服务器
	private void validateAndSave() {
		// Copies the chosen time into begin or end, then runs checks in order and stops at the
		// first that fails, with a toast. The checks are: empty content; emoji in the content;
		// follow-up still on its placeholder when the server requires it (not type 4); person in
		// charge still on its placeholder (type 4 only); and a missing account or contact when the
		// settings require one (not type 4).
		if (submitEnabled) {
			messageContent = contentEdit.getText().toString();
			String content = messageContent;
			String principalStr = principalContent.getText().toString()
					.trim();

			if (finishedFlag.equals("0")) {
				beginTimeValue = selectedTime;
			} else if (finishedFlag.equals("1")) {
				endTimeValue = selectedTime;
			}

			// Type 6 sends the same time as both begin and end.
			if (systemTypeCode == 6) {
				endTimeValue = selectedTime;
				beginTimeValue = selectedTime;
			}

			String followupProgress = followupContent.getText().toString();

			if (content == null || "".equals(content)) {
				ToastUtils.show(EventActivity.this,
						LocaleStrings.get("contentCannotEmpty"));
			} else if (StringUtils.containsEmoji(content)) {
				ToastUtils.show(EventActivity.this,
						LocaleStrings
								.get("thirdPartyEmojisNotSupported"));
			} else if (systemTypeCode != 4
					&& ("true".equals(mustFollowup))
					&& LocaleStrings.get("followupProgress")
							.equals(followupProgress)) {
				ToastUtils.show(EventActivity.this,
						LocaleStrings.get("followProgressNotBeEmpty"));
			} else if (systemTypeCode == 4
					&& (LocaleStrings
							.get("personInCharge")
							.equals(principalStr) || (principalStr == null && !TextUtils
							.isEmpty(principalId)))) {
				ToastUtils.show(EventActivity.this,
						LocaleStrings.get("thePersonInChargeCanNotBeEmpty"));
			} else if(systemTypeCode != 4
					&&(eventMustAccount && StringUtils.isEmpty(accountId))){
				ToastUtils.show(EventActivity.this,
						LocaleStrings.getJoined("relateAccount", "mustfill"));
			} else if(systemTypeCode != 4
					&&(eventMustContact && StringUtils.isEmpty(contactId))){
				ToastUtils.show(EventActivity.this,
						LocaleStrings.getJoined("relateContact", "mustfill"));
			} else {
				
				// Blocks further submits before sending. The flag is set back by saveEvent when an
				// upload is missing, and by both postEvent callbacks.
				submitEnabled = false;

				saveEvent(nowTime, phoneNumber, content, accountId, contactId,
						statusActive, scheduleParam, positionName, sharePrefix,
						positionCoords);

				
			}
		} else {
			ToastUtils.show(EventActivity.this,
					LocaleStrings.get("processingPleaseWait"));
		}
	}

	private void showFollowupPicker(View v) {
		// The labels come from loadFollowupOptions; until that response fills them, tapping only
		// shows a toast.
		if (followupLabels == null || followupLabels.length == 0) {
			ToastUtils
					.show(this,
							LocaleStrings
									.get("nofollowupProgressTypeWasObtained"));
			return;
		}
		String oldFollowupLabel = followupContent.getText().toString();
		List<String> followupLabelsList = new ArrayList<String>(
				Arrays.asList(followupLabels));

		QuickActionPopup.showWithSelection(v.getContext(), v,
				followupLabelsList, LocaleStrings
						.get("selectFollowupProgress"), oldFollowupLabel,
				new ItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent,
							View view, int index, long rowId) {
						// followupLabels and pickListEntries share their order, so the popup index
						// picks both the shown label and the value that is sent.
						followupContent.setText(followupLabels[index]);
						followupValue = pickListEntries.get(index)
								.getValue();
					}
				});
	}

	private void setTimeText(String selectedTime, TextView currentTimeBtn) {
		// Passes the single character at index 10 along with the full string; a string shorter
		// than 11 characters throws StringIndexOutOfBoundsException.
		String intDay = selectedTime.substring(10, 11);
		DateUtils.setDateText(currentTimeBtn,
				selectedTime, intDay);
	}

	// 添加动态
	private void saveEvent(String nowTime, String phoneNumber, String content,
			String accountId, String contactdd, boolean statusActive,
			String scheduleTime, String postionName, String sharepre,
			String positionCoords) {

		// 设置语音,附件,图片的url
		voiceUrlBuffer = new StringBuffer();
		// Each voice item's local path must already have an uploaded URL; the URLs are joined,
		// each followed by FileDownloader.SEPARATOR. The first item without one stops the save,
		// shows a toast and re-enables submit.
		for (HashMap map : voiceItems) {
			if (uploadedVoiceUrls.containsKey(map.get("voicePath"))) {
				voiceUrlBuffer.append(uploadedVoiceUrls.get(map
						.get("voicePath"))
						+ FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(EventActivity.this,
						LocaleStrings.get("hasUnsuccessfulVoiceFilesUploaded"));
				submitEnabled = true;
				return;
			}
		}

		attachmentUrlBuffer = new StringBuffer();
		// Attachments go through the same check and join, keyed by "attachPath".
		for (HashMap map : attachmentItems) {
			if (uploadedAttachmentUrls.containsKey(map.get("attachPath"))) {
				attachmentUrlBuffer.append(uploadedAttachmentUrls.get(map.get("attachPath"))
						+ FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(EventActivity.this,
						LocaleStrings.get("hasUnsuccessfulAccessoryUploaded"));
				submitEnabled = true;
				return;
			}
		}

		// 展示风火轮
		DialogUtils2.createLoadingDialog(this).show();

		// The loading dialog is shown only once every upload is known; both postEvent callbacks
		// dismiss it.
		RequestParams params = new RequestParams();
		params.add("entityName", "Activity");

		// progressValue is sent only for types other than 4 and 6, and only when a follow-up label
		// was chosen instead of the placeholder.
		if (systemTypeCode != 4
				&& systemTypeCode != 6) {
			String followupProgress = followupContent.getText().toString();
			if (!LocaleStrings.get("followupProgress").equals(
					followupProgress)) {
				params.put("progressValue", followupValue);
			}
		}

		Map<String, Object> entityData = new HashMap<String, Object>();
		// Null ids, tags and reminder values are put in as they are; the JSON form of the map is
		// sent as entityData.
		entityData.put("accountId", accountId);
		entityData.put("contactId", contactdd);
		entityData.put("principalId", principalId);
		entityData.put("tags", selectedTags);
		entityData.put("relateId", relateId);
		entityData.put("relateRecordContent", relateRecordValue);
		entityData.put("systemTypeCode", String.valueOf(systemTypeCode));
		entityData.put("content", content);
		entityData.put("finished", finishedFlag);
		entityData.put("beginTime", DateUtils2.formatForServer(beginTimeValue));
		entityData.put("endTime", DateUtils2.formatForServer(endTimeValue));
		entityData.put("reminderMinutes", reminderMinutes);
		entityData.put("voiceFileUrl", voiceUrlBuffer.toString());
		entityData.put("attachmentFileUrl", attachmentUrlBuffer.toString());
		entityData.put("photoFileUrl", photoUrlBuffer.toString());
		entityData.put("isPrivate", "0"); // 私有 公共
		entityData.put("phoneNumber", phoneNumber); // 添加手机,地址栏参数
		entityData.put("locationData", positionCoords);
		entityData.put("location", postionName);

		// The mode decides the extra id and the endpoint: viewGraphParam adds relatedActivityId
		// and uses createRelatedUrl, addEventParam uses createActivityUrl, viewGraphEditParam adds
		// activityId and uses updateActivityUrl, and homePage or phoneDroupPage add activityId and
		// use createActivityUrl. Each sends the same sharing parameters, with an empty string for
		// a null list.
		if (pageTransParam.equals("viewGraphParam")) {
			entityData.put("relatedActivityId", activityId);
			// 关联
			params.add("entityData", JsonUtils.toJson(entityData));
			params.add("sharedWorkTeamIds",  "[]");
			params.add("sharedUserIds",
					sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds",
					sharedBizUnitIds == null ? ""
							: JsonUtils.toJson(sharedBizUnitIds));
			params.add("sharedRoleIds",
					sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);

			postEvent(params, createRelatedUrl);
		} else if (pageTransParam.equals("addEventParam")) {
			// 创建
			params.add("entityData", JsonUtils.toJson(entityData));
			params.add("sharedWorkTeamIds",  "[]");
			params.add("sharedUserIds",
					sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds",
					sharedBizUnitIds == null ? ""
							: JsonUtils.toJson(sharedBizUnitIds));
			params.add("sharedRoleIds",
					sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);

			postEvent(params, createActivityUrl);
		} else if (pageTransParam.equals("viewGraphEditParam")) {
			// 更新
			entityData.put("activityId", activityId);

			params.add("entityData", JsonUtils.toJson(entityData));
			params.add("sharedWorkTeamIds",  "[]");
			params.add("sharedUserIds",
					sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds",
					sharedBizUnitIds == null ? ""
							: JsonUtils.toJson(sharedBizUnitIds));
			params.add("sharedRoleIds",
					sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);

			postEvent(params, updateActivityUrl);
		} else if (pageTransParam.equals("homePage")
				|| pageTransParam.equals("phoneDroupPage")) {
			entityData.put("activityId", activityId);

			params.add("entityData", JsonUtils.toJson(entityData));
			params.add("sharedWorkTeamIds",  "[]");
			params.add("sharedUserIds",
					sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds",
					sharedBizUnitIds == null ? ""
							: JsonUtils.toJson(sharedBizUnitIds));
			params.add("sharedRoleIds",
					sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);

			postEvent(params, createActivityUrl);
		}
	}

	private void finishWithResult(int resultCode) {
		// Returns the type code and activityId under a fixed "eventMsgParam" marker, then closes
		// with the exit animation.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("systemType", systemTypeCode);
		resultIntent.putExtra("activityId", activityId);
		resultIntent.putExtra("eventMsgParam", "eventMsgParam");
		setResult(resultCode, resultIntent);
		finish();
		ActivityTransition.playExitAnimation(this);
	}

	private void postEvent(RequestParams params, String url) {

		// Any response dismisses the loading dialog, re-enables submit and refreshes reminders. An
		// error response shows its message and keeps both the draft and the screen.
		HttpUtils.sendRequest(url, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(final String content) {
						DialogUtils2.dismissLoading();
						submitEnabled = true;
						reminderService.refreshReminders();
						if (JsonUtils.isErrorResponse(content)) {
							Toast.makeText(EventActivity.this,
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
							return;
						}

						// The draft is cleared only after the server accepts the save.
						saveDraft("");

						// viewGraphParam returns result 1005, homePage returns 1010 with the type
						// code, and phoneDroupPage closes without setting a result.
						if (pageTransParam.equals("viewGraphParam")) {
							finishWithResult(1005);
						} else if (pageTransParam.equals("phoneDroupPage")) {

							EventActivity.this.finish();
							ActivityTransition
									.playExitAnimation(EventActivity.this);
						} else if (pageTransParam.equals("homePage")) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("systemTypeCode",
									systemTypeCode);
							setResult(1010, resultIntent);
							EventActivity.this.finish();
							ActivityTransition
									.playExitAnimation(EventActivity.this);
						} else if (pageTransParam.equals("addEventParam")) {
							// A new record opened with a selectionDate returns the chosen time. In
							// rongMessage mode the new entityId is read from the response and
							// returned with the type and text. Otherwise the finished flag is
							// returned. All three use result code 1106.
							if (selectionDate != null
									&& !"".equals(selectionDate)) {
								Intent intent = new Intent();
								intent.putExtra("showTime", selectedTime);
								setResult(1106, intent);
							} else {
								if (rongChannel != null
										&& rongChannel.equals("rongMessage")) {

									// If the response has no entityId, the exception is logged, no
									// result is set, and the screen still closes below.
									try {
										JSONObject obj = new JSONObject(content);

										Intent intent = new Intent();
										intent.putExtra("entityId",
												obj.getString("entityId"));
										intent.putExtra("systemType",
												systemTypeCode);
										intent.putExtra("message",
												messageContent);
										setResult(1106, intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									Intent intent = new Intent();
									intent.putExtra("finishStatus",
											finishedFlag);
									setResult(1106, intent);
								}
							}

							EventActivity.this.finish();
							ActivityTransition
									.playExitAnimation(EventActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A network or HTTP failure keeps the form and draft, re-enables submit
						// and removes the loading dialog.
						super.onFailure(statusCode, headers, responseBody,
								error);
						ToastUtils.show(EventActivity.this,
								LocaleStrings.get("requestDataFailed"));
						submitEnabled = true;
						DialogUtils2.dismissLoading();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 处理负责人
		if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {

			// The picker returns a JSON list of ContactBean; the loop leaves the last entry as the
			// person in charge, and an empty list shows the no-value icon.
			String selectedPrincipalStr = data.getStringExtra("list");
			Gson gson1 = new Gson();
			List<ContactBean> objsPrincipal = gson1.fromJson(
					selectedPrincipalStr, new TypeToken<List<ContactBean>>() {
					}.getType());
			if(objsPrincipal.size() > 0){
				principalLay.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.VISIBLE);
				principalNoValueIcon.setVisibility(View.GONE);
				for(ContactBean singlePrincipal : objsPrincipal){
					principalId = singlePrincipal.getUserId();
					principalContent.setText(singlePrincipal
							.getDisplayName());
				}
			}else{
				principalNoValueIcon.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.GONE);
			}
		}

		// The contact and account pickers return either RESULT_OK or 200, and both are handled the
		// same way.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			applySelectedContact(data);
		} else if (requestCode == 1001 && resultCode == 200) {
			applySelectedContact(data);
		}

		// 关联业务返回
		if (requestCode == 4001 && resultCode == 4002) {
			// Stored as "label:::content" for submission and shown as "label - content"; the new
			// record's account and contact are then loaded, except for type 6.
			String relateRecordValueNew = data
					.getStringExtra("relateRecordContent");
			String relateRecordEntityLabel = data
					.getStringExtra("relateRecordEntityLabel");
			relateRecordValue = relateRecordEntityLabel + ":::"
					+ relateRecordValueNew;
			relateId = data.getStringExtra("relateRecordId");
			if (relateRecordValue != null && !"".equals(relateRecordValue)) {
				relateRecordNoValueIcon.setVisibility(View.GONE);
				relateRecordCloseIcon.setVisibility(View.VISIBLE);
				relateRecordContent.setText(relateRecordEntityLabel + " - "
						+ relateRecordValueNew);
				if (systemTypeCode != 6) {
					String module = (systemTypeCode == 4) ? "Task" : "Activity";
					loadRelateRecord(relateId, module);
				}
			} else {
				relateRecordCloseIcon.setVisibility(View.GONE);
				relateRecordNoValueIcon.setVisibility(View.VISIBLE);
				relateRecordContent.setText(LocaleStrings
						.get("relateBusiness"));
			}
		}
	}

	private void applySelectedContact(Intent data) {
		// Applies the picker result. Choosing an account fills the account row and resets the
		// contact display to its placeholder. Choosing anything other than a contact alone also
		// drops the related-business record, which may belong to a different account.
		String pageStatus = data.getStringExtra("pageStatus");
		contactId = data.getStringExtra("contactId");
		String conNameNew = data.getStringExtra("contactName");

		accountId = data.getStringExtra("accountId");
		String accName = data.getStringExtra("accountName");

		if (!StringUtils.isEmpty(accName)) {
			accountLay.setVisibility(View.VISIBLE);
			accountContent.setText(accName);
			accountCloseIcon.setVisibility(View.VISIBLE);
			accountNoValueIcon.setVisibility(View.GONE);

			contactContent.setText(LocaleStrings.get("relateContact"));
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);

			// When only an account was picked, its contacts are queried so that a single contact
			// can be filled in automatically; a null pageStatus would throw here.
			if (pageStatus.equals("onlyAccount")) {
				// 根据客户查询联系人
				loadContactsForAccount();
			}
		}

		if (!StringUtils.isEmpty(conNameNew)) {
			contactLay.setVisibility(View.VISIBLE);
			contactContent.setText(conNameNew);
			contactCloseIcon.setVisibility(View.VISIBLE);
			contactNoValueIcon.setVisibility(View.GONE);
		}

		if (!"onlyContact".equals(pageStatus) && accountId != null
				&& !"".equals(accountId)) {
			relateRecordCloseIcon.setVisibility(View.GONE);
			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
			relateRecordValue = null;
			relateId = null;
			relateRecordContent.setText(LocaleStrings
					.get("relateBusiness"));
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static fields so the next screen starts without a position or share prefix,
		// stops location updates and unbinds the reminder service.
		sharePrefix = null;
		positionName = null;
		positionCoords = null;

		if (locationClient != null) {
			locationClient.stop();
		}

		unbindService(reminderConnection);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on ACTION_UP: an open floating menu is closed first (toggling the
		// keyboard when softInputToggled), otherwise the exit dialog opens. Both cases consume the
		// event; other keys and back ACTION_DOWN go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// 菜单是否正在显示
				if (MaskFloatMenuBuilder.menuIsShowing()) {
					MaskFloatMenuBuilder
							.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
					if (softInputToggled) {
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return true;
				} else {
					DialogUtils2.createExitDialog((Context) EventActivity.this,
							LocaleStrings
									.get("writedDataWillBeLost"), "createEvent", (String) null).show();
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	// 读取跟进进度值
	private void loadFollowupOptions() {
		// Calls the same endpoint as loadEventSettings but reads "listEntries" and "must" from it.
		// The entries become the label array for the picker, and followupValue defaults to the
		// first entry's value.
		HttpUtils.sendRequest("mobileApp/getEventScheduleAndIsMust",
				null, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isErrorResponse(content)) {
							Toast.makeText(EventActivity.this,
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.debug("response", content);
							
							String entryJson = JsonUtils
									.getValue(
											content,
											"listEntries");
							mustFollowup = JsonUtils
									.getValue(content, "must");
							pickListEntries = JsonUtils
									.fromJson(
											entryJson,
											new TypeToken<List<PickListEntry>>() {
											});

							// With no entries, followupLabels stays null and the picker only shows
							// a toast.
							if (pickListEntries != null
									&& pickListEntries.size() > 0) {
								List<String> labels = new ArrayList<String>();
								for (PickListEntry entry : pickListEntries) {
									labels.add(entry.getLabel());
								}
								followupLabels = labels
										.toArray(new String[labels.size()]);
								followupValue = pickListEntries.get(0)
										.getValue();
							}

						}
					}
				});
	}

	/**
	 * These overrides hand the base class the views it works on: the voice, attachment and photo
	 * grids, the toolbar, the content field and the progress bar.
	 */
	@Override
	protected PhotoDragGridView getVoiceGrid() {
		return voiceGrid;
	}

	@Override
	protected PhotoDragGridView getAttachGrid() {
		return attachGrid;
	}

	@Override
	protected WorkToolbar getToolbar() {
		return bottomToolbar;
	}

	@Override
	protected EditText getContentEdit() {
		return contentEdit;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected PhotoDragGridView getPhotoGrid() {
		return photoGrid;
	}

	@Override
	protected void onTagsChanged(String tags) {
		// Non-empty tags show the tag row and its divider with the text; an empty or null value
		// hides both but leaves the old text in place.
		super.onTagsChanged(tags);

		if (tags != null && !"".equals(tags)) {
			tagContent.setText(tags);
			tagsLay.setVisibility(View.VISIBLE);
			tagSplitView.setVisibility(View.VISIBLE);
		} else {
			tagSplitView.setVisibility(View.GONE);
			tagsLay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResumeLocation() {
		// Restarts location on resume only while autoLocate is set, which keeps a screen that has
		// already started location from starting it again.
		super.onResumeLocation();

		if (autoLocate) {
			positionLay.setVisibility(View.VISIBLE);
			startLocation();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		// Request code 907 is the one startLocation uses. A grant starts the client that
		// startLocation created and requests a fix; an empty or denied result shows the
		// permission-denied message.
		case 907: {
			if (!(grantResults.length > 0)
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				ToastUtils.showPermissionDenied(this);
			} else {
				locationClient.start();
				locationClient.requestLocation();
			}
		}
			break;
		default:
			break;
		}
	}

}
