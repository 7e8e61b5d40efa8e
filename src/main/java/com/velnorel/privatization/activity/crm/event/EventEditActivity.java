/*
 * Edits one existing follow-up record and posts the changed fields back to the server; the type
 * code maps the record to an Activity, Task or Feed entity. onCreate binds the reminder service,
 * looks up views, starts two asynchronous settings requests and reads the launching intent, then
 * queries the record, so the type code and activityId are known before the query is built. The
 * loaded row fills shared fields (ids, times, reminder, place, share lists), which click handlers,
 * pickers and activity results then change. saveEvent validates those fields and submitEvent sends
 * them; handleBack compares them with the loaded row to decide whether to ask before leaving. The
 * place is kept in static fields that the static setLocation callback writes.
 */
package com.velnorel.privatization.activity.crm.event;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lib.core.base.api.model.Instance;
import cn.lib.core.base.factory.InstanceFactory;

import com.widget.dialog.callback.ActionCallback;
import com.popup.menu.listener.ItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.privatization.activity.crm.WorkBaseActivity;
import com.velnorel.privatization.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactOrAccountActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.adapter.DynamicViewBinder;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.model.crm.account.RelateRecordEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DatePickerUtils.DatePickListener;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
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
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 编辑事项
 */
public class EventEditActivity extends WorkBaseActivity {

	public static final Instance INSTANCE = InstanceFactory.create();

	/**
	 * Endpoint that submitEvent posts to for every type code; the same request carries the entity
	 * data and the share lists.
	 */
	private String updateUrl = "mobileApp/updateActivityAndShare";
	/**
	 * Entity queried by loadEventRecord. readIntent changes it to Task for type 4 and to Feed for
	 * type 6, which is why readIntent has to run before the query is built.
	 */
	private String queryEntityName = "Activity";
	/**
	 * Parsed query result; only its first row is ever read.
	 */
	private DynamicListViewJsonEntity listViewEntity;

	private RelativeLayout eventLayout;
	private RelativeLayout accountLayout;
	private LinearLayout tagsLayout; // 标签标题布局父布局
	private RelativeLayout relateRecordLayout;
	private RelativeLayout principalLayout;

	private RelativeLayout mainEditLayout;
	private RelativeLayout relativeRecordLayout;

	private PhotoDragGridView photoGrid;
	private PhotoDragGridView attachGrid;
	private PhotoDragGridView voiceGrid;

	/**
	 * Static so that the static setLocation can reach it; this and the other static views point at
	 * the views of the most recently created instance.
	 */
	private static RelativeLayout positionLayout;
	private Button saveButton;
	private EditText contentEdit;
	private TextView titleText;
	private static TextView positionText;
	private static TextView principalText;
	/**
	 * Holds "lng,lat" written by setLocation or copied from the loaded locationData; static, and
	 * cleared in onDestroy and after a successful save.
	 */
	private static String currentLocationData; // 签到位置经纬度
	/**
	 * Address text shown in positionText and sent as location; it has the same lifetime as
	 * currentLocationData.
	 */
	private static String currentLocation; // 签到位置
	private TextView tagText;
	private TextView relateRecordText;
	private TextView statusText;
	private Button timeButton;
	private TextView relativeCreatedByText; // 相关事项人
	private TextView relativeContentText; // relative record content
	private TextView accountText; // 相关客户
	private TextView relativeCreatedOnText; // 关联事项创建时间
	/**
	 * Read from the intent; it selects the row in loadEventRecord and is sent back in entityData
	 * and in the finish result.
	 */
	private String activityId; // 事项id
	/**
	 * Starts from the intent, is replaced by the loaded accountId-value, then by picker results
	 * and loadRelateRecordContent; null after the account is removed.
	 */
	private String accountId; // 相关客户id
	private String accountDisplayName; // 相关客户名字
	/**
	 * Follows the same path as accountId and is also cleared whenever the account is removed.
	 */
	private String contactId; // 相关联系人id
	private String contactDisplayName; // 相关联系人名字
	private String intentPhoneNumber; // 打开详情传入的号码
	private String eventTags; // 标签
	private String endTime; // 提交的结束时间
	private String beginTime; // 提交的开始时间
	private String content; // 事项标题
	/**
	 * "0" for open and "1" for completed; it starts from the intent and is flipped by
	 * toggleCompleted. It decides whether the chosen time goes to beginTime or endTime, and which
	 * rule the date picker applies.
	 */
	private String finished; // 事项状态 是否完成
	private String fromPage; // 来源
	private String recordEndTime; // 结束时间
	private String recordBeginTime; // 开始时间
	/**
	 * Finished value of the loaded row; only updateStatusView reads it.
	 */
	private String recordFinished; // 结束标识
	/**
	 * Minutes before the chosen time, as a string; null means no reminder, which is also what
	 * completing an event sets.
	 */
	private String reminderMinutes; // 提醒时间(分钟)
	/**
	 * Captured once in readIntent. The status toggle, setReminder and the list-view defaults all
	 * use this fixed value, while the date picker reads the clock again on each pick.
	 */
	private String nowTime; // 当前时间
	/**
	 * Time shown on timeButton and submitted as the begin or end time; set from the loaded row,
	 * the date picker or toggleCompleted.
	 */
	private String selectedTime; // 设置的时间
	private String principalId; // 负责人id
	/**
	 * Stored as "label:::content"; the ::: is shown to the user as " - ".
	 */
	private String relateRecordContent; // 关联记录名字
	private String relateRecordId; // 关联记录id
	private String shareAll = "";
	/**
	 * Intent value, later replaced by the loaded row's value. Type 4 is handled as a Task and type
	 * 6 as a Feed throughout; every other value is handled as an Activity.
	 */
	private int systemTypeCode; // 系统类型代码
	private ImageView backButton;
	private GoogleIconTextView statusIcon;
	private GoogleIconTextView signInIcon;
	private GoogleIconTextView informCustomIcon;
	private GoogleIconTextView tagsCloseIcon;
	private GoogleIconTextView relateRecordCloseIcon;
	private GoogleIconTextView relateRecordNoValueIcon;
	private GoogleIconTextView accountCloseIcon;
	private GoogleIconTextView positionCloseIcon;
	private ProgressBar progressBar;
	/**
	 * Drives toggleCompleted and is passed to submitEvent; set true when the loaded row is shown
	 * as completed.
	 */
	private boolean isCompleted = false;
	/**
	 * Filled by serviceConnection once the bind completes; the save success handler calls
	 * refreshReminders on it.
	 */
	private ReminderService reminderService;
	private LocationClient locationClient;
	LocationListener locationListener = new LocationListener("eventEditActivity");
	private boolean fromHomePage;
	private View tagSplit;
	private TextView quickWordButton;
	private GoogleIconTextView accountNoValueIcon;
	private GoogleIconTextView principalCloseIcon;
	private GoogleIconTextView principalNoValueIcon;
	private GoogleIconTextView reminderIcon;
	private TextView reminderText;

	private RelativeLayout accomplishTimeLayout;

	private LinearLayout scheduleLayout;

	/**
	 * Value of the picked PickListEntry, or the loaded trackProgress-value; it is submitted only
	 * when progressText no longer shows the placeholder label.
	 */
	private int progressValue; // 当前选择跟进进度

	/**
	 * Parallel to progressLabelArray: label i belongs to entry i, which is how the picker turns a
	 * clicked position into a value.
	 */
	private List<PickListEntry> progressEntries;

	private String[] progressLabelArray;

	private TextView progressText;

	private View scheduleSplit;

	private ImageView relativeAvatar;

	private WorkToolbar toolbar;

	/**
	 * Rebuilt on each showReminderPicker call; the click handler reads the clicked label from it
	 * by position.
	 */
	private ArrayList<String> reminderOptions;

	/**
	 * Display labels of the latest quick-phrase popup, possibly cut to 16 characters and always
	 * ending with the settings entry.
	 */
	private ArrayList<String> quickWords;

	/**
	 * The row exactly as loaded; stays null until loadEventRecord finds a row, in which case back
	 * simply finishes.
	 */
	private Map<String, String> originalRecord;

	/**
	 * Receives the ReminderService binder requested in onCreate; a disconnect leaves
	 * reminderService as it was.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ReminderService.ReminderBinder myBinder = (ReminderService.ReminderBinder) service;
			reminderService = myBinder.getService();
		}
	};

	/**
	 * Raw "must" value from the server. saveEvent compares it with "true", so until the response
	 * arrives progress is not required.
	 */
	private String progressRequired = "false";

	private RelativeLayout contactLayout;

	private TextView contactText;

	private GoogleIconTextView contactCloseIcon;

	private GoogleIconTextView contactNoValueIcon;

	/**
	 * Gates the place row tap and resumeLocation; set true when completing, when opened from the
	 * event list or when the place is cleared, and false when the event is reopened.
	 */
	private boolean locationEnabled = false;

	/**
	 * Set by loadMustSettings; when true, saves of non-task types need an account. The false
	 * default keeps saving possible before the response arrives.
	 */
	private boolean mustAccount = false;

	private boolean mustContact = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);
		// The service is bound with an explicit action; BIND_AUTO_CREATE creates it if it is not
		// running, and onDestroy unbinds it.
		Intent in = new Intent(this, ReminderService.class);
		in.setAction("com.velnorel.privatization.activity.pushchat.REMINDER");
		bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
		// findViews runs first because readIntent writes titles and visibility on the views, and
		// readIntent runs before loadEventRecord because the query needs activityId and
		// queryEntityName. The three requests are asynchronous, so their responses may arrive in
		// any order.
		findViews();
		loadMustSettings();
		loadProgressOptions();
		readIntent();
		loadEventRecord();
		bindClickListeners();

	}

	/**
	 * Fetches whether an account and a contact are required on save. getBoolean throws when a key
	 * is missing, so a failure after the first read keeps that flag and leaves the second false;
	 * an error response leaves both false.
	 */
	private void loadMustSettings() {

		HttpUtils.post("mobileApp/getEventScheduleAndIsMust", null, new JsonResponseHandler() {

			@Override
			public void onSuccess(String result) {
				LogUtils.info("getEventScheduleAndIsMust", result);
				if (JsonUtils.hasError(result)) {
					ToastUtils.showToast(EventEditActivity.this, JsonUtils.getErrorMessage(result, ""));

				} else {

					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jo;
					try {
						jo = (JSONObject) jsonParser.nextValue();
						mustAccount = jo.getBoolean("eventMustAccount");
						mustContact = jo.getBoolean("eventMustContact");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		});
	}

	/**
	 * Queries the single newest row with this activityId and copies its fields into state and
	 * views. Each reference field comes back twice: the plain name holds display text and name +
	 * "-value" holds the id, so accountId gives the account name and accountId-value its id.
	 */
	private void loadEventRecord() {
		RequestParams rp = new RequestParams();
		rp.put("firstResult", 0);
		rp.put("maxResults", 1);
		rp.put("entityName", queryEntityName);
		// The requested field names are joined with "@@@".
		rp.put("fieldNames", "contactId@@@accountId@@@content@@@createdBy@@@principalId@@@trackProgress@@@reminderMinutes"
				+ "@@@finished@@@location@@@voiceFileUrl@@@tags@@@photoFileUrl"
				+ "@@@attachmentFileUrl@@@endTime@@@beginTime@@@locationData@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@"
				+ "isPrivate@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@systemTypeCode");
		// The id sits inside a quoted literal, with quotes doubled by quoteLiteral, so an id such
		// as ab'c is sent as ab''c.
		rp.put("criteria", String.format(" (activityId='%s') order by createdOn desc ", quoteLiteral(activityId)));

		HttpUtils.post("mobileApp/queryListView", rp, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.hasError(response)) {
					Toast.makeText(EventEditActivity.this, JsonUtils.getErrorMessage(response, ""), Toast.LENGTH_SHORT)
							.show();
				} else {

					LogUtils.debug("response", response);
					listViewEntity = JsonUtils.parseListView(response);
					if (listViewEntity != null && listViewEntity.getData() != null && listViewEntity.getData().size() > 0) {

						// Kept untouched as the baseline that handleBack compares the form
						// against.
						originalRecord = listViewEntity.getData().get(0);

						/** 自定义控件绑定参数 */
						DynamicViewBinder.bind(listViewEntity, "event_phone_", eventLayout);
						/** 自定义控件绑定后端数据 */
						String voiceFileUrl = listViewEntity.getData().get(0).get("voiceFileUrl");// 录音文件
						String photoFileUrl = listViewEntity.getData().get(0).get("photoFileUrl");// 照片文件
						String attachmentFileUrl = listViewEntity.getData().get(0).get("attachmentFileUrl");// 附件
						String reminderAt_N = listViewEntity.getData().get(0).get("reminderMinutes");// 提醒时间
						String principalId_N = listViewEntity.getData().get(0).get("principalId");// 负责人
						String principalIdValue = listViewEntity.getData().get(0).get("principalId-value");// 负责人ID
						String location_N = listViewEntity.getData().get(0).get("location");// 签到位置
						String locationData_N = listViewEntity.getData().get(0).get("locationData");// 签到位置经纬度
						String relateId = listViewEntity.getData().get(0).get("relatedActivityId");// 相关记录id
						String relateContent = listViewEntity.getData().get(0).get("relatedActivityId.content");// 相关记录内容
						String createdBy = listViewEntity.getData().get(0).get("relatedActivityId.createdBy");// 相关记录创建人
						String createdOn = listViewEntity.getData().get(0).get("relatedActivityId.createdOn");// 关联事项创建时间
						String relatedAvatar = listViewEntity.getData().get(0).get("relatedActivityId.myAvatar");// 关联事项创建人头像
						String tag = listViewEntity.getData().get(0).get("tags");// 标签
						String trackProgress = listViewEntity.getData().get(0).get("trackProgress");// 跟进进度
						String trackProgressNum = listViewEntity.getData().get(0).get("trackProgress-value");// 跟进进度Num值
						String relateId_N = listViewEntity.getData().get(0).get("relateId-value");// 关联记录
						// id
						String relateContent_N = listViewEntity.getData().get(0).get("relateRecordContent");// 第三栏标题XXXX:::内容显示XXXXX
						content = listViewEntity.getData().get(0).get("content");
						recordEndTime = listViewEntity.getData().get(0).get("endTime");
						recordBeginTime = listViewEntity.getData().get(0).get("beginTime");
						recordFinished = listViewEntity.getData().get(0).get("finished");
						accountDisplayName = listViewEntity.getData().get(0).get("accountId");
						contactDisplayName = listViewEntity.getData().get(0).get("contactId");
						contactId = listViewEntity.getData().get(0).get("contactId-value");
						accountId = listViewEntity.getData().get(0).get("accountId-value");
						String attachmentFileSizes = listViewEntity.getData().get(0).get("attachmentFileSizes");
						String voiceDurations = listViewEntity.getData().get(0).get("voiceDurations");
						String isPrivate = listViewEntity.getData().get(0).get("isPrivate");
						// Replaces the intent's type code with the row's, although queryEntityName
						// was already chosen from the intent value.
						systemTypeCode = Integer.parseInt(listViewEntity.getData().get(0).get("systemTypeCode"));
						String typeCode_L = listViewEntity.getData().get(0).get("systemTypeCode-label");
						titleText.setText(LocaleStrings.get("edit") + typeCode_L);

						String sharingAt = listViewEntity.getData().get(0).get("sharingAt");

						String sharingAtId = listViewEntity.getData().get(0).get("sharingAtId");

						// sharingAtId maps share target ids to names. Each key is sorted by its
						// prefix into the matching id list and name list, so each pair stays
						// index-aligned; keys with any other prefix are dropped. These lists are
						// posted again on save.
						Map<String, String> sharingAtIdMap = JsonUtils.parseMap(sharingAtId);
						if (sharingAtIdMap != null) {
							Set<String> sharedEntitiesixds = sharingAtIdMap.keySet();
							for (String key : sharedEntitiesixds) {
								if (key.startsWith("027-")) {
									sharedUserIds.add(key);
									sharedUserNames.add(sharingAtIdMap.get(key));
								}
								if (key.startsWith("030-")) {
									sharedBizUnitIds.add(key);
									sharedBizUnitNames.add(sharingAtIdMap.get(key));
								}
								if (key.startsWith("023-")) {
									sharedRoleIds.add(key);
									sharedRoleNames.add(sharingAtIdMap.get(key));
								}
							}
						}
						// The related-activity card appears only when the row links to another
						// activity.
						if (relateId != null && !relateId.equals(""))

						{
							relativeRecordLayout.setVisibility(View.VISIBLE);
							relativeContentText.setText(relateContent);
							relativeCreatedByText.setText(createdBy);
							setTimeText(createdOn, relativeCreatedOnText);
							loadAvatar(relatedAvatar, relativeAvatar);
						}

						if (photoFileUrl != null && !"".equals(photoFileUrl)) {
							photoGrid.setVisibility(View.VISIBLE);
							// Photo URLs arrive as one string split by FileDownloader's separator;
							// each becomes a grid item and a photoPaths entry.
							String[] uriarr = photoFileUrl.split(FileDownloader.SEPARATOR_REGEX);
							for (String path : uriarr) {
								photoPaths.add(path);
								addPhotoItem(photoGrid, path, "fileUri");
							}
						}

						// 附件

						if (attachmentFileUrl != null && !"".equals(attachmentFileUrl) && attachmentFileSizes != null
								&& !"".equals(attachmentFileSizes)) {
							attachGrid.setVisibility(View.VISIBLE);

							String[] arr;
							String[] sizearr;

							// URLs and sizes are split in parallel and paired by index, so the
							// size list needs at least as many entries as the URL list.
							arr = attachmentFileUrl.split(FileDownloader.SEPARATOR_REGEX);
							sizearr = attachmentFileSizes.split(FileDownloader.SEPARATOR_REGEX);

							for (int index = 0; index < arr.length; index++) {
								// Each loaded URL is recorded as already uploaded, mapped to
								// itself, so a resubmit sends the same URL.
								uploadedAttachments.put(arr[index], arr[index]);
								addAttachmentItem(attachGrid, arr[index], sizearr[index], "attachPathUrl");
							}
						}

						// 语音

						if (voiceFileUrl != null && !"".equals(voiceFileUrl) && voiceDurations != null
								&& !"".equals(voiceDurations)) {
							voiceGrid.setVisibility(View.VISIBLE);

							String[] arr;
							String[] timearr;

							arr = voiceFileUrl.split(FileDownloader.SEPARATOR_REGEX);
							// Voice URLs and durations are paired by index in the same way as
							// attachments.
							timearr = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
							for (int i = 0; i < arr.length; i++) {
								uploadedVoices.put(arr[i], arr[i]);
								addVoiceItem(voiceGrid, arr[i], timearr[i], "voicePathUrl");
							}

						}

						// Loaded tags become selectedTags, the value submitEvent sends; no tags
						// hides the tag row and its divider.
						if (!"".equals(tag) && tag != null) {
							selectedTags = tag;
							tagText.setText(tag);
							tagsLayout.setVisibility(View.VISIBLE);
							tagSplit.setVisibility(View.VISIBLE);
						} else {
							tagsLayout.setVisibility(View.GONE);
							tagSplit.setVisibility(View.GONE);
						}

						if (!"".equals(trackProgress) && trackProgress != null) {

							// The numeric value comes from trackProgress-value while the label
							// comes from trackProgress, so the row is expected to carry both.
							progressValue = Integer.parseInt(trackProgressNum);

							progressText.setText(trackProgress);
							scheduleLayout.setVisibility(View.VISIBLE);
							scheduleSplit.setVisibility(View.VISIBLE);
						}

						if (!"".equals(relateId_N) && relateId_N != null) {
							relateRecordContent = relateContent_N;
							relateRecordId = relateId_N;
							relateRecordText.setText(relateContent_N.replace(":::", " - "));
							relateRecordCloseIcon.setVisibility(View.VISIBLE);
							relateRecordNoValueIcon.setVisibility(View.GONE);
						} else {
							relateRecordCloseIcon.setVisibility(View.GONE);
							relateRecordNoValueIcon.setVisibility(View.VISIBLE);
						}

						// 提醒设置
						if (!"".equals(reminderAt_N) && reminderAt_N != null && !"-1".equals(reminderAt_N)) {
							timeButton.setVisibility(View.VISIBLE);
							reminderMinutes = reminderAt_N;
							int minutes = Integer.parseInt(reminderAt_N);
							if (minutes < 60 && minutes > 0) {
								timeButton.setText(minutes + LocaleStrings.getJoined("minutesAgo", "reminder"));
							} else if (minutes >= 60 && minutes <= 360) {
								timeButton.setText(minutes / 60 + LocaleStrings.getJoined("hoursAgo", "reminder"));
							} else if (minutes > 360) {
								timeButton.setText(minutes / 24 / 60 + LocaleStrings.getJoined("daysAgo", "reminder"));
							} else if (minutes == 0) {
								timeButton.setText(LocaleStrings.get("timeReminder"));
							}
						} else {
							// With no reminder the button keeps an empty label; updateStatusView
							// or the type-6 branch later writes a time into it.
							timeButton.setText("");
							timeButton.setVisibility(View.VISIBLE);
						}

						// Same mapping for the label beside the reminder icon. With no reminder
						// the label is hidden but holds the noReminder text, which
						// showReminderPicker passes as the current selection.
						if (!"".equals(reminderAt_N) && reminderAt_N != null && !"-1".equals(reminderAt_N)) {
							reminderText.setVisibility(View.VISIBLE);
							int minutes = Integer.parseInt(reminderAt_N);
							if (minutes < 60 && minutes > 0) {
								reminderText.setText(minutes + LocaleStrings.getJoined("minutesAgo", "reminder"));
							} else if (minutes >= 60 && minutes <= 360) {
								reminderText.setText(minutes / 60 + LocaleStrings.getJoined("hoursAgo", "reminder"));
							} else if (minutes > 360) {
								reminderText.setText(minutes / 24 / 60 + LocaleStrings.getJoined("daysAgo", "reminder"));
							} else if (minutes == 0) {
								reminderText.setText(LocaleStrings.get("timeReminder"));
							}
						} else {
							reminderText.setText(LocaleStrings.get("noReminder"));
							reminderText.setVisibility(View.GONE);
						}

						// Chooses the initial selectedTime: opened from EventListView it is now;
						// otherwise a completed row uses its end time and an open one its begin
						// time. The decision uses finished from the intent, not the row's value.
						if (finished.equals("1")) {
							if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
								selectedTime = nowTime;
							} else if (recordEndTime != null && !recordEndTime.equals("")) {
								selectedTime = recordEndTime;
							}
						} else if (finished.equals("0")) {
							if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
								selectedTime = nowTime;
							} else if (recordBeginTime != null && !recordBeginTime.equals("")) {
								selectedTime = recordBeginTime;
							}
						}

						// Emoji codes in the content are turned into images before the text is
						// shown.
						if (!"".equals(content) || content != null) {
							SpannableString spannableString = EmojiManager.getInstance().replaceEmoji(
									EventEditActivity.this, content);
							contentEdit.setText(spannableString);
						}

						// 当类型是新鲜事时隐藏很多控件
						if (systemTypeCode == 6) {
							setTimeText(nowTime, timeButton);
							timeButton.setClickable(false);
							statusText.setVisibility(View.GONE);
							statusIcon.setVisibility(View.GONE);
							accountLayout.setVisibility(View.GONE);
							contactLayout.setVisibility(View.GONE);
							accomplishTimeLayout.setVisibility(View.GONE);
							relateRecordLayout.setVisibility(View.GONE);
							scheduleLayout.setVisibility(View.GONE);
							scheduleSplit.setVisibility(View.GONE);

						} else {
							updateStatusView();

						}

						// 相关客户
						if (!StringUtils.isEmpty(accountDisplayName)) {
							accountLayout.setVisibility(View.VISIBLE);
							accountText.setText(accountDisplayName);
							accountCloseIcon.setVisibility(View.VISIBLE);
							accountNoValueIcon.setVisibility(View.GONE);
						}

						// 联系人
						if (!StringUtils.isEmpty(contactDisplayName)) {
							contactLayout.setVisibility(View.VISIBLE);
							contactText.setText(contactDisplayName);
							contactCloseIcon.setVisibility(View.VISIBLE);
							contactNoValueIcon.setVisibility(View.GONE);
						}

						// 如果传送的有负责人就显示
						if (principalId_N != null && !"".equals(principalId_N)) {
							// The shown name comes from principalId and the stored id from
							// principalId-value.
							principalId = principalIdValue;
							principalLayout.setVisibility(View.VISIBLE);
							principalText.setText(principalId_N);
						}

						if (!"".equals(location_N) && location_N != null) {
							// Written to the static field so setLocation and the save read the
							// same place.
							currentLocation = location_N;
							positionLayout.setVisibility(View.VISIBLE);
							positionText.setText(location_N);
						}

						if (!"".equals(locationData_N) && locationData_N != null) {
							currentLocationData = locationData_N;
						}

						// 判断是否开启位置
						if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
							locationEnabled = true;
							startLocation();
						}

						// 首页传递过来的完成的状态就执行一次
						if (fromHomePage) {
							isCompleted = false;
							toggleCompleted();
						}

					} else {
						// No row found: originalRecord stays null, so back leaves without asking.
						Toast.makeText(EventEditActivity.this, LocaleStrings.get("temporarilyNoData"),
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

	}

	/**
	 * Doubles each single quote so the value stays inside one quoted literal; null is returned as
	 * null, and String.format then writes the text null into the criteria.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Tags the view with the file key before loading and uses the default avatar both as
	 * placeholder and on failure; a null or empty path leaves the view unchanged.
	 */
	private void loadAvatar(String path, ImageView imageView) {
		if (path != null && !"".equals(path)) {
			imageView.setTag(FileDownloader.getFileKey(path));
			ImageLoader.display(this, imageView, path, R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	/**
	 * 动态更新页面状态
	 * */
	private void updateStatusView() {
		// Shows the loaded status. Opened from EventListView with any non-empty finished value,
		// the row is shown completed at the current time; otherwise "0" shows to-do with the begin
		// time and "1" shows completed with the end time and clears the reminder. Any other value,
		// or an empty one, changes nothing.
		if (!"".equals(recordFinished) && recordFinished != null) {
			if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
				isCompleted = true;
				reminderIcon.setVisibility(View.GONE);
				reminderText.setVisibility(View.GONE);
				reminderMinutes = null;
				reminderText.setText(LocaleStrings.get("noReminder"));
				statusIcon.setText("\ue834");
				setTimeText(nowTime, timeButton);
				statusText.setText(LocaleStrings.get("complete"));
			} else if (recordFinished.equals("0")) {
				reminderIcon.setVisibility(View.VISIBLE);
				reminderText.setVisibility(View.VISIBLE);
				statusIcon.setText("\ue835");
				statusText.setText(LocaleStrings.get("todo"));
				setTimeText(recordBeginTime, timeButton);
			} else if (recordFinished.equals("1")) {
				isCompleted = true;
				reminderIcon.setVisibility(View.GONE);
				reminderText.setVisibility(View.GONE);
				reminderMinutes = null;
				reminderText.setText(LocaleStrings.get("noReminder"));
				statusIcon.setText("\ue834");
				setTimeText(recordEndTime, timeButton);
				statusText.setText(LocaleStrings.get("complete"));
			}
		}
	}

	/**
	 * 根据时间戳设置文本显示的内容(Y-M-D H-M)
	 * */
	private void setTimeText(String time, TextView textView) {
		if (time != null && !time.equals("")) {
			// The 11th character, the separator between date and time in a yyyy-MM-dd HH:mm
			// string, is passed as a format flag; a non-empty input shorter than 11 characters
			// throws StringIndexOutOfBoundsException.
			String timeFlag = time.substring(10, 11);
			DateUtils.setRelativeTime(textView, time, timeFlag);

		}
	}

	/**
	 * 
	 * 接收传递过来的值 做初始化工作
	 */
	private void readIntent() {

		// shareType is inherited; this screen always uses NewEventShare.
		shareType = "NewEventShare";
		// Now is captured once here, so a screen left open keeps comparing against the moment it
		// was opened.
		nowTime = DateUtils.getNowDateTime(); // 得到当前时间
		Intent intent = getIntent();
		accountId = intent.getStringExtra("accountId"); // 相关客户id
		accountDisplayName = intent.getStringExtra("accountName"); // 相关客户name
		contactId = intent.getStringExtra("contactId"); // 相关联系人id
		contactDisplayName = intent.getStringExtra("contactName"); // 相关联系人name
		intentPhoneNumber = intent.getStringExtra("phoneNumber"); // 打开详情传入的号码
		activityId = intent.getStringExtra("activityId"); // 活动id
		finished = intent.getStringExtra("finished");
		fromPage = intent.getStringExtra("fromPage");
		// isHomePager true makes loadEventRecord force the completed state after loading.
		fromHomePage = intent.getBooleanExtra("isHomePager", false); // 判断是不是从首页过来的
		// A missing type code gives 0, which matches no case and leaves the title as it is until
		// the loaded row's label replaces it.
		systemTypeCode = intent.getIntExtra("systemTypeCode", 0);

		// Sets the title by type. Type 2 shows the place row, type 4 shows the principal row and
		// queries Task, type 6 queries Feed; types 4 and 6 hide the progress row.
		switch (systemTypeCode) {
		case 1:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypePhone"));
			break;
		case 2:
			positionLayout.setVisibility(View.VISIBLE);
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypeVisit"));
			break;
		case 4:
			principalLayout.setVisibility(View.VISIBLE);
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypeTask"));
			queryEntityName = "Task";
			scheduleLayout.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
			break;
		case 5:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("todo"));
			break;
		case 6:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("freshNews"));
			queryEntityName = "Feed";
			scheduleLayout.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
			break;
		case 7:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypeOther"));
			break;
		case 8:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypeOnlineCommunication"));
			break;
		case 9:
			titleText.setText(LocaleStrings.get("edit") + LocaleStrings.get("activityTypeEmail"));
			break;

		default:
			break;
		}

		// Feeds have neither quick phrases nor progress; every other type shows the quick-phrase
		// button.
		if (systemTypeCode == 6) {
			// 快捷词
			quickWordButton.setVisibility(View.GONE);
			scheduleLayout.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
		} else {
			// 快捷词
			quickWordButton.setVisibility(View.VISIBLE);
		}

	}

	private void bindClickListeners() {

		// Every listed view routes to onClick below; only the save button uses SafeClickListener
		// instead.
		backButton.setOnClickListener(this);
		statusIcon.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		positionLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);

		mainEditLayout.setOnClickListener(this);
		tagsCloseIcon.setOnClickListener(this);
		relateRecordCloseIcon.setOnClickListener(this);
		accountCloseIcon.setOnClickListener(this);
		contactCloseIcon.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		statusText.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		principalLayout.setOnClickListener(this);
		relateRecordLayout.setOnClickListener(this);
		quickWordButton.setOnClickListener(this);
		principalCloseIcon.setOnClickListener(this);
		reminderIcon.setOnClickListener(this);
		scheduleLayout.setOnClickListener(this);
		saveButton.setOnClickListener(new SafeClickListener() {

			@Override
			protected void onSafeClick(View v) {
				saveEvent();
			}
		});
	}

	/**
	 * 保存事项信息
	 * */
	private void saveEvent() {
		// canSubmit, an inherited flag, is false while a save request is in flight, so repeated
		// taps only show a wait message.
		if (canSubmit) {
			String content = contentEdit.getText().toString().trim();
			// 获取时间 - 选择完成时间
			String timeTxt = selectedTime;
			String phoneNumber = intentPhoneNumber;
			String relaCustmer_A = accountId;
			String relaContact_C = contactId;
			boolean completed = isCompleted;
			String tags = eventTags;
			String location = currentLocation;
			String relate = null;
			String locationData = currentLocationData;
			String principalName = principalText.getText().toString().trim();

			// The chosen time goes to beginTime for an open event and to endTime for a completed
			// one; the other keeps any earlier value. Feeds set both.
			if (finished.equals("0")) {
				beginTime = timeTxt;
			} else if (finished.equals("1")) {
				endTime = timeTxt;
			}
			if (systemTypeCode == 6) {
				endTime = timeTxt;
				beginTime = timeTxt;
			}
			// progressText still showing the followupProgress placeholder means no progress was
			// picked.
			String fllowProgress = progressText.getText().toString();

			// Checks run in order and the first failure shows a toast and stops: non-empty
			// content, no third-party emoji, progress when required (not for tasks), a principal
			// for tasks, then an account and a contact when the server requires them (not for
			// tasks).
			if (!"".equals(content) && content != null) {
				if (StringUtils.containsEmoji(content)) {
					ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("thirdPartyEmojisNotSupported"));
				} else {
					if (systemTypeCode != 4 && "true".equals(progressRequired) && (LocaleStrings.get("followupProgress").equals(fllowProgress))) {
						ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("followProgressNotBeEmpty"));
					} else {
						if (systemTypeCode == 4 && (LocaleStrings.get("personInCharge").equals(principalName) || principalName == null)) {
							ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("thePersonInChargeCanNotBeEmpty"));
						} else if (systemTypeCode != 4 && mustAccount && StringUtils.isEmpty(accountId)) {
							ToastUtils.showToast(EventEditActivity.this, LocaleStrings.getJoined("relateAccount","mustfill"));
						} else if (systemTypeCode != 4 && mustContact && StringUtils.isEmpty(contactId)) {
							ToastUtils.showToast(EventEditActivity.this, LocaleStrings.getJoined("relateContact","mustfill"));
						} else {
							// canSubmit is cleared before the request; submitEvent sets it back on
							// each early return and in both response handlers.
							canSubmit = false;
							submitEvent(nowTime, phoneNumber, content, relaCustmer_A, relaContact_C, completed, tags,
									location, relate, locationData);
						}
					}
				}

			} else {
				ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("contentCannotEmpty"));
			}
		} else {
			ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("processingPleaseWait"));
		}

	}

	/**
	 * 初始化布局控件
	 * */
	private void findViews() {
		// Placeholders written below are compared against later: saveEvent treats the progress and
		// principal placeholders as unset and submitEvent skips progress while its placeholder
		// shows, so changing these labels changes validation.
		relativeRecordLayout = (RelativeLayout) findViewById(R.id.event_relative_record_lay);

		photoGrid = (PhotoDragGridView) findViewById(R.id.event_activity_photo_container_layout);
		attachGrid = (PhotoDragGridView) findViewById(R.id.event_activity_attach_container_layout);
		voiceGrid = (PhotoDragGridView) findViewById(R.id.event_activity_voice_container_layout);

		positionLayout = (RelativeLayout) findViewById(R.id.event_activity_position_lay);
		principalLayout = (RelativeLayout) findViewById(R.id.event_activity_principal_lay);
		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_position_close);
		accountCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_close);
		accountNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_no_value);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_tags_close);
		relateRecordCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close);
		relateRecordNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close_no_value);
		mainEditLayout = (RelativeLayout) findViewById(R.id.event_main_edit);
		progressBar = (ProgressBar) findViewById(R.id.event_progressbar);
		relativeAvatar = (ImageView) findViewById(R.id.event_relative_record_head_img);
		tagText = (TextView) findViewById(R.id.event_activity_tag_content); // 标签
		tagsLayout = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
		relateRecordText = (TextView) findViewById(R.id.event_activity_relate_record_content);
		relateRecordLayout = (RelativeLayout) findViewById(R.id.event_activity_relate_record_rl);
		relativeCreatedOnText = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
		principalText = (TextView) findViewById(R.id.event_activity_principal_content); // 负责人
		positionText = (TextView) findViewById(R.id.event_activity_select_position);
		accountText = (TextView) findViewById(R.id.event_activity_custom_content); // 相关客户
		timeButton = (Button) findViewById(R.id.event_activity_current_time);
		relativeCreatedByText = (TextView) findViewById(R.id.event_relative_record_tvCreatedBy);
		relativeContentText = (TextView) findViewById(R.id.event_relative_record_tvContent);
		statusText = (TextView) findViewById(R.id.event_activity_status);
		accountLayout = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
		eventLayout = (RelativeLayout) findViewById(R.id.event_activity_lay);
		backButton = (ImageView) findViewById(R.id.event_activity_back_btn);
		saveButton = (Button) findViewById(R.id.event_activity_save_btn);
		titleText = (TextView) findViewById(R.id.event_activity_type_title_tv);
		contentEdit = (EditText) findViewById(R.id.event_activity_content_et);
		statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
		informCustomIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_custom_img);
		signInIcon = (GoogleIconTextView) findViewById(R.id.event_activity_sign_in_img);
		tagSplit = findViewById(R.id.event_activty_tag_split);
		quickWordButton = (TextView) findViewById(R.id.event_activity_quick_word_btn);
		principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
		principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
		reminderIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
		reminderText = (TextView) findViewById(R.id.event_activity_time_content);
		accomplishTimeLayout = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
		scheduleLayout = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
		scheduleSplit = findViewById(R.id.event_activty_event_schedule_split);
		progressText = (TextView) findViewById(R.id.event_activity_event_schedule_content);

		saveButton.setText(LocaleStrings.get("save"));
		contentEdit.setHint(LocaleStrings.get("enterContent"));
		quickWordButton.setText(LocaleStrings.get("quickPhrase"));
		progressText.setText(LocaleStrings.get("followupProgress"));
		statusText.setText(LocaleStrings.get("todo"));
		reminderText.setText(LocaleStrings.get("noReminder"));
		accountText.setText(LocaleStrings.get("relateAccount"));
		relateRecordText.setText(LocaleStrings.get("relateBusiness"));
		principalText.setText(LocaleStrings.get("personInCharge"));

		contactLayout = (RelativeLayout) findViewById(R.id.event_activity_contact_content_parent_lay);
		contactCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_contact_relative_close);
		contactNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_contact_relative_no_value);
		contactText = (TextView) findViewById(R.id.event_activity_contact_content);// 相关联系人
		contactText.setText(LocaleStrings.get("relateContact"));
		toolbar = (WorkToolbar) findViewById(R.id.event_activity_bottom_tool_bar);
		// The toolbar edits contentEdit and reports its actions to this activity.
		toolbar.setInputEditText(contentEdit);
		toolbar.setOnWorkToolBarListeners(this);

		// Share lists start empty here and are filled from the loaded row's sharingAtId.
		sharedUserIds = new ArrayList<String>();
		sharedUserNames = new ArrayList<String>();
		sharedBizUnitIds = new ArrayList<String>();
		sharedBizUnitNames = new ArrayList<String>();
		sharedRoleIds = new ArrayList<String>();
		sharedRoleNames = new ArrayList<String>();

		showSoftKeyboard();

	}

	public void showSoftKeyboard() {
		// Makes the content box focusable, focuses it and asks the input method to show the
		// keyboard for it.
		contentEdit.setFocusableInTouchMode(true);
		contentEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) contentEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentEdit, 0);
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own ids first; ids not listed here fall through to default.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.event_activity_back_btn:
			handleBack();
			break;
		case R.id.event_main_edit:
			showSoftKeyboard();

			break;
		case R.id.event_activity_quick_word_btn:
			showQuickWords(v);
			break;
		case R.id.event_activity_position_lay:
			// Tapping the place row locates only when locationEnabled; otherwise the tap does
			// nothing.
			if (locationEnabled) {
				positionLayout.setVisibility(View.VISIBLE);
				startLocation();
			}

			break;
		case R.id.event_activity_position_close:
			// Clearing the place empties both static fields and re-enables locating, so the next
			// tap starts a new fix.
			positionCloseIcon.setVisibility(View.GONE);
			positionText.setText(LocaleStrings.get("insertAddress"));
			currentLocation = null;
			currentLocationData = null;
			locationEnabled = true;
			break;
		case R.id.event_activity_event_schedule_lay:
			showProgressPicker(v);
			break;
		case R.id.event_activity_tags_close:
			// Removing tags clears selectedTags, which is the value submitEvent sends.
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
			tagText.setText("");
			selectedTags = null;
			break;
		case R.id.event_activity_status_img:
			toggleCompleted();

			break;

		case R.id.event_activity_status:

			toggleCompleted();

			break;
		case R.id.event_activity_current_time:

			// 选择时间确定事项完成时间
			DatePickerUtils.showDatePicker(EventEditActivity.this, true, new DatePickListener() {
				@Override
				public void onDatePicked(String data) {
					// Now is parsed with parseDateTime and the pick with parseDateMinute. Both
					// comparisons are strict, so a pick equal to now is rejected whether the event
					// is open or completed.
					long nowtime = DateUtils.parseDateTime(DateUtils.getNowDateTime()).getTime();
					long selectedtime = DateUtils.parseDateMinute(data).getTime();
					// A completed event must have a time before now; an open one must have a time
					// after now. The selection is stored only when it is accepted.
					if (finished.equals("1")) {

						if (selectedtime < nowtime) {
							selectedTime = data;
							setTimeButton(data);
						} else {
							ToastUtils.showToast(EventEditActivity.this,
									LocaleStrings.get("setTimeNotGreaterThanCurrentTime"));
						}
					} else {
						if (selectedtime > nowtime) {
							selectedTime = data;
							setTimeButton(data);
						} else {
							ToastUtils.showToast(EventEditActivity.this,
									LocaleStrings.get("setTimeNotLessThanCurrentTime"));
						}
					}
				}
			});

			break;

		case R.id.event_activity_time_img:

			// 关闭输入法
			InputMethodManager imm = (InputMethodManager) EventEditActivity.this
					.getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the reminder popup opens.
			imm.hideSoftInputFromWindow(EventEditActivity.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 提醒设置
			showReminderPicker(v);
			break;

		case R.id.event_activity_people_content_parent_lay:
			// The account picker opens on tab 1; the contact picker below opens on tab 0 filtered
			// by accountId. Both use request 1001 and come back through handleSelectResult.
			Intent intent_relative = new Intent(EventEditActivity.this, SelectContactOrAccountActivity.class);
			intent_relative.putExtra("pagerIndex", 1);
			intent_relative.putExtra("selectfromActivity", "TestActivity");
			startActivityForResult(intent_relative, 1001);
			ActivityTransition.forward(this);
			break;

		case R.id.event_activity_custom_relative_close:// 相关人移除
			// Removing the account also removes the contact, both the shown text and the ids.
			accountText.setText(LocaleStrings.get("relateAccount"));
			accountCloseIcon.setVisibility(View.GONE);
			accountNoValueIcon.setVisibility(View.VISIBLE);

			contactText.setText(LocaleStrings.get("relateContact"));// 联系人移除
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);

			accountId = null;
			contactId = null;
			break;
		case R.id.event_activity_contact_content_parent_lay:
			Intent intent_contact = new Intent(EventEditActivity.this, SelectContactOrAccountActivity.class);
			intent_contact.putExtra("selectfromActivity", "TestActivity");
			intent_contact.putExtra("byAccountId", accountId);
			intent_contact.putExtra("pagerIndex", 0);
			startActivityForResult(intent_contact, 1001);
			ActivityTransition.forward(this);
			break;
		case R.id.event_activity_contact_relative_close:// 联系人移除
			contactText.setText(LocaleStrings.get("relateContact"));
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);

			contactId = null;

			break;
		case R.id.event_activity_relate_record_rl:// 关联记录跳转

			openRelateRecordSearch();

			break;
		case R.id.event_activity_relate_record_close:// 关联业务移除
			relateRecordCloseIcon.setVisibility(View.GONE);
			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
			relateRecordContent = null;
			relateRecordId = null;
			relateRecordText.setText(LocaleStrings.get("relateBusiness"));
			break;
		case R.id.event_activity_principal_lay:
			// Single selection; request 1015 is handled in onActivityResult, where the last
			// returned contact wins.
			openAddressBook("SingleSelection", 1015);
			break;
		case R.id.event_activity_principal_close:// 负责人移除
			principalId = null;
			principalText.setText(LocaleStrings.get("personInCharge"));
			principalCloseIcon.setVisibility(View.GONE);
			principalNoValueIcon.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}
	}

	/**
	 * 显示跟进进度选择界面
	 * 
	 * @param view
	 */
	private void showProgressPicker(View view) {

		// 没有进度选项资源
		if (progressLabelArray == null || progressLabelArray.length == 0) {
			ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("nofollowupProgressTypeWasObtained"));
			return;
		}

		// Labels come from loadProgressOptions; until its response arrives, or when it had no
		// entries, the toast above shows instead. The current label is passed so the popup marks
		// it.
		String current = progressText.getText().toString();
		ArrayList<String> progressOptions = new ArrayList(Arrays.asList(progressLabelArray));

		QuickActionPopup.showWithSelection(view.getContext(), view, progressOptions,
				LocaleStrings.get("selectFollowupProgress"), current, new ItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// The clicked position indexes both the label array and progressEntries,
						// which were built in the same order.
						progressText.setText(progressLabelArray[position]);
						progressValue = progressEntries.get(position).getValue();
					}

				});

	}

	@Override
	protected void showTagSelector() {

		super.showTagSelector();

		// The tag picker is scoped to the entity matching the type code and gets the current tag
		// text to preselect. onActivityResult here has no branch for request 2004, so its result
		// reaches only the super call.
		Intent intent = new Intent(this, SelectTagActivity.class);

		if (systemTypeCode == 4) {

			intent.putExtra("entityName", "Task");

		} else if (systemTypeCode == 6) {

			intent.putExtra("entityName", "Feed");

		} else {
			intent.putExtra("entityName", "Activity");

		}

		intent.putExtra("tags", tagText.getText().toString());
		startActivityForResult(intent, 2004);
		ActivityTransition.forward(this);
	}

	/**
	 * 打开相关记录选择界面
	 */
	private void openRelateRecordSearch() {

		// Feeds have no related record, so a tap does nothing. Other types fetch the list first
		// and open RelateRecordSearchActivity only when it is non-empty, passing the raw response
		// and accountId; the pick returns under 4001 with result 4002.
		if (systemTypeCode == 6) {
			// 新鲜事无须选择相关记录返回信息
		}

		else {

			RequestParams rp = new RequestParams();
			rp.put("entityName", systemTypeCode == 4 ? "Task" : "Activity");

			HttpUtils.post("mobileApp/getRelateRecordList", rp, new JsonResponseHandler() {

				@Override
				public void onSuccess(String response) {
					if (JsonUtils.hasError(response)) {
						Toast.makeText(EventEditActivity.this, JsonUtils.getErrorMessage(response, ""),
								Toast.LENGTH_SHORT).show();
					} else {
						List<RelateRecordEntity> entityList = JsonUtils.parseList(response,
								new TypeToken<List<RelateRecordEntity>>() {
								});

						if (entityList.size() < 1) {
							Toast.makeText(EventEditActivity.this, LocaleStrings.get("noData"), Toast.LENGTH_SHORT)
									.show();
						} else {
							Intent intent = new Intent(EventEditActivity.this, RelateRecordSearchActivity.class);
							intent.putExtra("relatedId", accountId);
							intent.putExtra("relateRecordList", response);
							startActivityForResult(intent, 4001);
							ActivityTransition.forward(EventEditActivity.this);
						}
					}
				}
			});
		}

	}

	/**
	 * 显示常用语选择窗
	 * 
	 * @param anchorView
	 *            需要显示的锚点
	 */
	private void showQuickWords(final View anchorView) {
		// 查询快捷词是根据实体查询的,所以,事项首先需要根据系统类型获取事项的实体名称

		String entity = "Activity";
		// Quick phrases are stored per entity, so the entity is chosen from the type code in the
		// same way as elsewhere.
		if (systemTypeCode == 4)
			entity = "Task";
		else if (systemTypeCode == 6)
			entity = "Feed";

		// Selects phrases for that entity that apply to everyone or were created by the current
		// user, newest first; at most 100 rows are asked for.
		String criteria = String.format(" entityName = '" + entity
				+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ", WiseApplication.getUserId());
		RequestParams rp = new RequestParams();
		rp.put("firstResult", 0);
		rp.put("maxResults", 100);
		rp.put("entityName", "QuickWord");
		rp.put("fieldNames", "content");// field名称,匹配value
		rp.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", rp, new JsonResponseHandler() {

			@Override
			public void onSuccess(String result) {

				if (JsonUtils.hasError(result)) {
					Toast.makeText(EventEditActivity.this, JsonUtils.getErrorMessage(result, ""), Toast.LENGTH_SHORT)
							.show();

				} else {
					LogUtils.debug("response", result);
					DynamicListViewJsonEntity jsonEntity = JsonUtils.parseListView(result);
					List<Map<String, String>> strJosn = jsonEntity.getData();
					// quickWords holds labels cut to 16 characters for display while list keeps
					// full text at the same index; both end with the settings entry so positions
					// stay aligned. A 20-character phrase shows its first 16 characters and
					// inserts all 20.
					quickWords = new ArrayList<String>();
					List<String> list = new ArrayList<String>();

					if (strJosn.size() > 0) {
						for (Map<String, String> item : strJosn) {

							if (item.get("content").length() > 16) {
								quickWords.add(item.get("content").substring(0, 16));
							} else {
								quickWords.add(item.get("content"));
							}

							list.add(item.get("content"));
						}
						quickWords.add(LocaleStrings.getJoined("setting", "quickPhrase"));
						list.add(LocaleStrings.getJoined("setting", "quickPhrase"));
					} else {
						quickWords.add(LocaleStrings.getJoined("setting", "quickPhrase"));
						list.add(LocaleStrings.getJoined("setting", "quickPhrase"));
					}
					QuickActionPopup.show(anchorView.getContext(), anchorView, quickWords,
							LocaleStrings.getJoined("pleaseSelect", "quickPhrase"), new ItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

									String content = quickWords.get(position);
									String currentText = contentEdit.getText().toString();
									// The settings entry is recognized by its label and opens the
									// phrase manager for the same entity. It is not started for a
									// result, so new phrases appear only when the popup is opened
									// again.
									if (content.equals(LocaleStrings.getJoined("setting", "quickPhrase"))) {
										Intent intent = new Intent(EventEditActivity.this, ManageQuickWordActivity.class);
										if (systemTypeCode == 4) {
											intent.putExtra("entityName", "Task");
										} else if (systemTypeCode == 6) {
											intent.putExtra("entityName", "Feed");

										} else {
											intent.putExtra("entityName", "Activity");

										}
										startActivity(intent);
										ActivityTransition.forward(EventEditActivity.this);
									} else {

										// The label may be cut: the full text is taken by position.
										String newText = currentText + list.get(position);
										// The phrase is appended to the existing text and the
										// cursor moved to the end.
										contentEdit.setText(newText);
										contentEdit.setSelection(newText.length());
									}
								}
							});
				}
			}

		});
	}

	/**
	 * 根据时间返回信息设置时间按钮信息
	 * 
	 * @param timeStr
	 *            时间戳
	 */

	private void setTimeButton(String timeStr) {

		// Y-M-D H:M
		String timeFlag = timeStr.substring(10, 11);
		// Same as setTimeText without the empty check; only the date picker's accepted value
		// reaches it.
		DateUtils.setRelativeTime(timeButton, timeStr, timeFlag);
	}

	/**
	 * 显示提醒预约设置选择窗
	 * 
	 * @param view
	 *            需要显示的锚点
	 */
	private void showReminderPicker(View view) {
		// The ten labels are rebuilt on each open. A click is matched by label text, not by
		// position, and each label maps to its minute count (0, 5, 10, 30, 60, 120, 360, 1440,
		// 2880) through setReminder; no reminder clears reminderMinutes directly.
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

		String current = reminderText.getText().toString();

		QuickActionPopup.showWithSelection(view.getContext(), view, reminderOptions, null, current, new ItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				String reminder = reminderOptions.get(position);
				if (reminder.equals(LocaleStrings.get("noReminder"))) {
					reminderMinutes = null;
					reminderText.setText(LocaleStrings.get("noReminder"));
				} else if (reminder.equals(LocaleStrings.get("ontime"))) {
					setReminder(0, LocaleStrings.get("ontime"));
				} else if (reminder.equals(LocaleStrings.get("5minutesInAdvance"))) {
					setReminder(5, LocaleStrings.get("5minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("10minutesInAdvance"))) {
					setReminder(10, LocaleStrings.get("10minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("30minutesInAdvance"))) {
					setReminder(30, LocaleStrings.get("30minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("60minutesInAdvance"))) {
					setReminder(60, LocaleStrings.get("60minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("120minutesInAdvance"))) {
					setReminder(120, LocaleStrings.get("120minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("360minutesInAdvance"))) {
					setReminder(360, LocaleStrings.get("360minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("1440minutesInAdvance"))) {
					setReminder(1440, LocaleStrings.get("1440minutesInAdvance"));
				} else if (reminder.equals(LocaleStrings.get("2880minutesInAdvance"))) {
					setReminder(2880, LocaleStrings.get("2880minutesInAdvance"));
				}
			}
		});

	}

	/**
	 * 转换状态
	 */
	private void toggleCompleted() {
		// Reopening sets finished to "0", shows the current time and the reminder controls, and
		// disables locating; selectedTime keeps its old value. Completing sets finished to "1" and
		// selectedTime to now, clears the reminder and starts locating.
		if (isCompleted) {
			isCompleted = false;
			finished = "0";
			setTimeText(nowTime, timeButton);
			reminderIcon.setVisibility(View.VISIBLE);
			reminderText.setVisibility(View.VISIBLE);
			statusIcon.setText("\ue835");
			statusText.setText(LocaleStrings.get("todo"));
			locationEnabled = false;
		} else {
			isCompleted = true;
			finished = "1";
			selectedTime = nowTime;
			setTimeText(nowTime, timeButton);
			reminderIcon.setVisibility(View.GONE);
			reminderMinutes = null;
			reminderText.setVisibility(View.GONE);
			reminderText.setText(LocaleStrings.get("noReminder"));
			statusIcon.setText("\ue834");
			statusText.setText(LocaleStrings.get("complete"));
			locationEnabled = true;
			startLocation();

		}
	}

	/**
	 * 提交事项
	 * 
	 * @param timeTxt
	 *            当前时间
	 * @param phoneNumber
	 *            打开传进来的电话号码
	 * @param content
	 *            事项标题
	 * @param relaCustmer_A
	 *            相关客户
	 * @param relaContact_C
	 *            相关联系人
	 * @param completed
	 *            标识
	 * @param tags
	 *            标签
	 */
	private void submitEvent(String timeTxt, String phoneNumber, String content, String relaCustmer_A, String relaContact_C,
			boolean completed, String tags, String location, String relate, String locationData) {

		// Every voice and attachment item must have an uploaded URL before anything is sent; the
		// first one missing shows a toast, re-enables saving and returns before the loading dialog
		// appears. Each URL is followed by FileDownloader.SEPARATOR, so the joined strings end
		// with one.
		voiceUrls = new StringBuffer();
		for (HashMap<String, String> voiceHashMap : voiceItems) {
			// 当语音map没有上传路径是提示不成功 没有读出来
			if (!uploadedVoices.containsKey(voiceHashMap.get("voicePath"))) {
				ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("hasUnsuccessfulVoiceFilesUploaded"));
				DialogUtils2.dismissLoading();
				canSubmit = true;
				return;
			}
			voiceUrls.append(uploadedVoices.get(voiceHashMap.get("voicePath")) + FileDownloader.SEPARATOR);
		}

		attachmentUrls = new StringBuffer();
		for (HashMap<String, String> attachHashMap : attachmentItems) {
			// 当附件的map没有上传路径是提示不成功 没有读出来
			if (!uploadedAttachments.containsKey(attachHashMap.get("attachPath"))) {
				ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("hasUnsuccessfulAccessoryUploaded"));
				DialogUtils2.dismissLoading();
				canSubmit = true;
				return;
			}
			attachmentUrls.append(uploadedAttachments.get(attachHashMap.get("attachPath")) + FileDownloader.SEPARATOR);
		}
		DialogUtils2.createLoadingDialog(EventEditActivity.this).show();
		RequestParams params = new RequestParams();

		// entityName is always Activity here, whatever the type code.
		params.add("entityName", "Activity");
		// Progress is sent only for types other than 4 and 6, and only when a label was picked or
		// loaded.
		if (systemTypeCode != 4 && systemTypeCode != 6) {
			String fllowProgress = progressText.getText().toString();

			if (!LocaleStrings.get("followupProgress").equals(fllowProgress)) {
				params.put("progressValue", progressValue);
			}
		}

		// All record fields travel as one JSON string under entityData.
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("activityId", activityId); // activityId
		entityData.put("accountId", relaCustmer_A); // 客户id
		entityData.put("contactId", relaContact_C); // 联系人id
		entityData.put("principalId", principalId); // 负责人
		entityData.put("tags", selectedTags); // 标签
		entityData.put("relateId", relateRecordId); // 关联记录id
		entityData.put("relateRecordContent", relateRecordContent); // 关联记录内容
		entityData.put("systemTypeCode", String.valueOf(systemTypeCode));
		entityData.put("content", contentEdit.getText().toString());
		entityData.put("finished", finished);
		// Begin and end times are reformatted by DateUtils2 before sending.
		entityData.put("beginTime", DateUtils2.formatDate(beginTime));
		entityData.put("endTime", DateUtils2.formatDate(endTime));
		entityData.put("reminderMinutes", reminderMinutes);
		// photoUrls is inherited; the voice and attachment strings are the ones just built.
		entityData.put("photoFileUrl", photoUrls.toString());
		entityData.put("voiceFileUrl", voiceUrls.toString());
		// isPrivate is always sent as "0" from this screen.
		entityData.put("isPrivate", "0");
		entityData.put("phoneNumber", phoneNumber);
		entityData.put("attachmentFileUrl", attachmentUrls.toString());
		entityData.put("locationData", locationData);
		entityData.put("location", currentLocation);

		params.add("entityData", JsonUtils.toJson(entityData));

		// Share lists go as JSON arrays and work teams always as an empty array; a null list sends
		// an empty string.
		params.add("sharedWorkTeamIds", "[]");
		params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
		params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
		params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
		params.add("shareAll", shareAll == null ? "" : shareAll);

		HttpUtils.post(updateUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				// The loading dialog closes and saving is re-enabled before the error check, so an
				// error response allows another attempt.
				DialogUtils2.dismissLoading();
				canSubmit = true;
				if (JsonUtils.hasError(result)) {
					ToastUtils.showToast(EventEditActivity.this, JsonUtils.getErrorMessage(result, ""));
					return;
				}
				// The location is cleared once the save has gone through, so the next edit needs a
				// fresh fix unless one arrives.
				currentLocation = null;
				currentLocationData = null;
				// After a save the reminder service refreshes its reminders, then the screen
				// closes with result 1011.
				reminderService.refreshReminders();
				finishWithResult(1011);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// A transport failure also re-enables saving and keeps the screen open.
				super.onFailure(arg0, arg1, arg2, arg3);
				DialogUtils2.dismissLoading();
				canSubmit = true;
				ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("requestDataFailed"));
			}

		});
	}

	/**
	 * 保存事项成功后返回结果并关闭页面
	 * 
	 */
	private void finishWithResult(int resultCode) {
		// Returns the type code and activityId under the given result code; eventMsgParam is a
		// fixed marker extra.
		Intent intent = new Intent();
		intent.putExtra("systemType", systemTypeCode);
		intent.putExtra("activityId", activityId);
		intent.putExtra("eventMsgParam", "eventMsgParam");
		setResult(resultCode, intent);
		finish();
		ActivityTransition.back(this);
	}

	/**
	 * 打开从通讯录获取 负责人 的页面
	 */

	private void openAddressBook(String selectParam, int requestCode) {
		// Opens the address book in the given selection mode; the result arrives in
		// onActivityResult under requestCode.
		Intent intent = new Intent(EventEditActivity.this, SelectAddressBookContactActivity.class);
		intent.putExtra("selectfromActivity", "EventActivity");
		intent.putExtra("selectParam", selectParam);
		startActivityForResult(intent, requestCode);
		ActivityTransition.forward(this);

	}

	/**
	 * 根据传递过来的提醒信息设置按钮信息
	 * 
	 * @param string
	 *            提醒文本
	 */
	private void setReminder(int minutes, String string) {
		// e.g. yyyy-MM-dd HH:mm
		long selectedtime = DateUtils.parseDateMinute(selectedTime).getTime();
		long nowtime = DateUtils.parseDateMinute(nowTime).getTime();
		// The event time must be after now, and so must the reminder moment, the event time less
		// the chosen minutes. With the event at 10:00 and now 09:50, 5 minutes gives 09:55 and is
		// accepted while 30 gives 09:30 and is rejected. The largest option, 2880, gives
		// 172,800,000 ms, inside int range for minutes * 60 * 1000.
		if (selectedtime > nowtime) {
			long choosetime = selectedtime - minutes * 60 * 1000;
			if (choosetime > nowtime) {
				reminderMinutes = String.valueOf(minutes);
				reminderText.setVisibility(View.VISIBLE);
				reminderText.setText(string);
			} else {
				// This rejection resets only the label; reminderMinutes keeps any earlier value.
				reminderText.setText(LocaleStrings.get("noReminder"));
				ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("reminderTimeMustNotExceedScheduledTime"));
			}
		} else {
			reminderMinutes = null;
			reminderText.setText(LocaleStrings.get("noReminder"));
			ToastUtils.showToast(EventEditActivity.this, LocaleStrings.get("setTimeNotLessThanCurrentTime"));
		}

	}

	/**
	 * 开始定位
	 */
	public void startLocation() {
		// Stops and unregisters any earlier client so only one listener stays registered, then
		// builds a new client with GPS, bd09ll coordinates and full address. When permission is
		// missing the method returns before starting, and onRequestPermissionsResult starts this
		// client under request 907.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
		locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型

		option.setAddrType("all");
		// 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		if (!requestPermissionIfNeeded(EventEditActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, Manifest.permission.ACCESS_FINE_LOCATION, 907)) {
			return;
		}
		locationClient.start();// 调用此方法开始定位
		locationClient.requestLocation();
	}

	/**
	 * 回调方法 为显示省市县街道号
	 */

	public static void setLocation(String location, String lat, String lng) {
		// Static, so it writes through the static views and fields of the latest instance; a null
		// address changes nothing. Latitude 31.2 and longitude 121.4 are stored as 121.4,31.2.
		if (location != null) {
			positionLayout.setVisibility(View.VISIBLE);
			positionText.setText(location);
			currentLocation = location;
			// Stored as "lng,lat", as the pages and lists read the saved locationData.
			currentLocationData = lng + "," + lat;
		}

	}

	@Override
	protected void onDestroy() {
		// The place is kept in static fields, so it is cleared before the next follow-up is edited.
		currentLocation = null;
		currentLocationData = null;
		// Stops locating, then unbinds the service bound in onCreate.
		if (locationClient != null) {
			locationClient.stop();
		}
		EventEditActivity.this.unbindService(serviceConnection);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A related record pick is stored as label:::record; two empty extras give ":::" and count
		// as none. Otherwise the record's account and contact are loaded, except for feeds.
		if (requestCode == 4001 && resultCode == 4002) {
			// 关联记录选择环境数据

			String record = data.getStringExtra("relateRecordContent");
			String label = data.getStringExtra("relateRecordEntityLabel");
			String entityName = data.getStringExtra("relateRecordEntityName");
			relateRecordContent = label + ":::" + record;
			relateRecordId = data.getStringExtra("relateRecordId");

			if (relateRecordContent == null || ":::".equals(relateRecordContent)) {
				relateRecordNoValueIcon.setVisibility(View.VISIBLE);
				relateRecordText.setText(LocaleStrings.get("relateBusiness"));

			} else {
				relateRecordNoValueIcon.setVisibility(View.GONE);
				relateRecordCloseIcon.setVisibility(View.VISIBLE);
				relateRecordText.setText(label + " - " + record);
				if (systemTypeCode != 6) {
					loadRelateRecordContent(relateRecordId, systemTypeCode == 4 ? "Task" : "Activity");
				}
			}
		}

		if (requestCode == 1015 && resultCode == RESULT_OK) {

			// The picker returns a JSON list of contacts; an empty list hides the principal row,
			// and with several the last one's id and name are kept.
			String selectedPrincipal = data.getStringExtra("list");

			List<ContactBean> list = new Gson().fromJson(selectedPrincipal, new TypeToken<List<ContactBean>>() {
			}.getType());

			if (list.size() > 0) {
				principalLayout.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.VISIBLE);
				principalNoValueIcon.setVisibility(View.GONE);
			} else {
				principalLayout.setVisibility(View.GONE);
				principalNoValueIcon.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.GONE);
			}

			for (ContactBean contactBean : list) {

				principalId = contactBean.getUserId();
				principalText.setText(contactBean.getDisplayName());

			}

		}

		// 选择相关客户联系人
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			handleSelectResult(data);
		} else if (requestCode == 1001 && resultCode == 200) {
			handleSelectResult(data);
		}

	}

	/**
	 * Fills account and contact from the related record. contactId and its name are taken only
	 * when contactId is present; accountId is read in any case, and a missing key throws, is
	 * logged and leaves it. The nested finally blocks then read accountName separately and show
	 * whichever names were found.
	 */
	private void loadRelateRecordContent(final String rateId, String module) {
		RequestParams rp = new RequestParams();
		rp.put("relateId", rateId);
		rp.put("module", module);

		HttpUtils.post("mobileApp/getRelateRecordContentById", rp, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(EventEditActivity.this, JsonUtils.getErrorMessage(response, ""));
				} else {
					JSONObject jsonObject = null;
					String contactName = null;
					try {
						jsonObject = new JSONObject(response);
						relateRecordId = rateId; // 相关联记录

						if (jsonObject.has("contactId")) {
							contactId = jsonObject.getString("contactId"); // 联系人ID
							contactName = jsonObject.getString("contactName");
						}

						accountId = jsonObject.getString("accountId");
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtils.debug("EventEditActivity", "\u65e0\u5173\u8054\u8054\u7cfb\u4eba");
					} finally {

						String accountName = null;
						try {
							accountName = jsonObject.getString("accountName");
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtils.debug("EventEditActivity", "\u65e0\u5173\u8054\u5ba2\u6237");
						} finally {
							if (!StringUtils.isEmpty(accountName)) {
								accountLayout.setVisibility(View.VISIBLE);
								accountText.setText(accountName);
								accountCloseIcon.setVisibility(View.VISIBLE);
								accountNoValueIcon.setVisibility(View.GONE);
							}

							// 联系人
							if (!StringUtils.isEmpty(contactName)) {
								contactLayout.setVisibility(View.VISIBLE);
								contactText.setText(contactName);
								contactCloseIcon.setVisibility(View.VISIBLE);
								contactNoValueIcon.setVisibility(View.GONE);
							}
						}

					}

				}

			}

		});

	}

	private void handleSelectResult(Intent data) {
		// Replaces both ids with the returned extras, so an absent extra clears the id. A returned
		// account name resets the contact row to its placeholder first; a returned contact name is
		// written afterwards, so a result with both shows both. Choosing any account clears the
		// related record.
		String pageStatus = data.getStringExtra("pageStatus");
		contactId = data.getStringExtra("contactId");
		String contactName = data.getStringExtra("contactName");
		accountId = data.getStringExtra("accountId");
		String accountName = data.getStringExtra("accountName");

		accountLayout.setVisibility(View.VISIBLE);
		// 相关客户
		if (!StringUtils.isEmpty(accountName)) {
			accountLayout.setVisibility(View.VISIBLE);
			accountText.setText(accountName);
			accountCloseIcon.setVisibility(View.VISIBLE);
			accountNoValueIcon.setVisibility(View.GONE);
			contactText.setText(LocaleStrings.get("relateContact"));
			contactCloseIcon.setVisibility(View.GONE);
			contactNoValueIcon.setVisibility(View.VISIBLE);
		}

		// 联系人
		if (!StringUtils.isEmpty(contactName)) {
			contactLayout.setVisibility(View.VISIBLE);
			contactText.setText(contactName);
			contactCloseIcon.setVisibility(View.VISIBLE);
			contactNoValueIcon.setVisibility(View.GONE);
		}

		// 选择了客户后清空关联记录
		if (accountId != null && !"".equals(accountId)) {
			relateRecordCloseIcon.setVisibility(View.GONE);
			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
			relateRecordContent = null;
			relateRecordId = null;
			relateRecordText.setText(LocaleStrings.get("relateBusiness"));
		}

	}

	// 关闭气泡
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back while the mask menu shows closes that menu and consumes the key, so onBackPressed
		// and handleBack do not run.
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && MaskFloatMenuBuilder.menuIsShowing()) {
			MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Posts to the same endpoint as loadMustSettings but reads listEntries and must. The label
	 * array is built only for a non-empty list, so showProgressPicker treats a missing array as no
	 * options.
	 */
	private void loadProgressOptions() {

		HttpUtils.post("mobileApp/getEventScheduleAndIsMust", null, new JsonResponseHandler() {

			@Override
			public void onSuccess(String result) {
				if (JsonUtils.hasError(result)) {
					Toast.makeText(EventEditActivity.this, JsonUtils.getErrorMessage(result, ""), Toast.LENGTH_SHORT)
							.show();
				} else {

					LogUtils.debug("response", result);
					String listEntries = JsonUtils.getString(result, "listEntries");
					progressRequired = JsonUtils.getString(result, "must");
					progressEntries = JsonUtils.parseList(listEntries, new TypeToken<List<PickListEntry>>() {
					});

					if (progressEntries != null && progressEntries.size() > 0) {
						ArrayList<String> progressLabels = new ArrayList<String>();
						for (PickListEntry p : progressEntries) {
							progressLabels.add(p.getLabel());
						}

						progressLabelArray = progressLabels.toArray(new String[progressLabels.size()]);
					}

				}

			}

		});
	}

	/**
	 * The base class reaches the grids, toolbar, edit box and progress bar through these getters.
	 */
	@Override
	protected PhotoDragGridView getVoiceGrid() {
		return voiceGrid;
	}

	@Override
	protected WorkToolbar getToolBar() {
		return toolbar;
	}

	@Override
	protected PhotoDragGridView getAttachGrid() {
		return attachGrid;
	}

	@Override
	protected PhotoDragGridView getPhotoGrid() {
		return photoGrid;
	}

	@Override
	protected EditText getContentEdit() {
		return contentEdit;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * The base call runs first; then the tag row and divider are shown for non-empty tags and
	 * hidden otherwise.
	 */
	@Override
	protected void setTags(String tags) {
		super.setTags(tags);
		if(tags != null && !"".equals(tags)) {
			tagText.setText(tags);
			tagsLayout.setVisibility(View.VISIBLE);
			tagSplit.setVisibility(View.VISIBLE);
		}else {
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		}
		
	}

	private void handleBack() {

		// Leaves at once when no row was loaded. Otherwise it compares the form with
		// originalRecord and finishes directly only when nothing changed; any change opens a
		// dialog whose save button runs saveEvent and whose exit button finishes.
		if (originalRecord == null) {
			finish();
		} else {
			boolean noNeedToSave = false;
			String oldTags = originalRecord.get("tags");
			String oldVoice = originalRecord.get("voiceFileUrl");
			String oldPhoto = originalRecord.get("photoFileUrl");
			String oldFile = originalRecord.get("attachmentFileUrl");
			String oldOpen = originalRecord.get("isPrivate");
			String oldLongLat = originalRecord.get("locationData");
			String oldAddress = originalRecord.get("location");

			// A trailing ||| is dropped from old and new URL lists, so a list built with a
			// trailing separator and one without it compare equal.
			String oldVoice_S = oldVoice.endsWith("|||") ? oldVoice.substring(0, oldVoice.length() - 3) : oldVoice;

			String oldPhoto_S = oldPhoto.endsWith("|||") ? oldPhoto.substring(0, oldPhoto.length() - 3) : oldPhoto;

			String oldFile_S = oldFile.endsWith("|||") ? oldFile.substring(0, oldFile.length() - 3) : oldFile;

			// voiceUrls and attachmentUrls are rebuilt only in submitEvent; while null they count
			// as empty.
			String newVoice = voiceUrls != null ? voiceUrls.toString() : "";
			String newPhoto = photoUrls != null ? photoUrls.toString() : "";
			String newFile = attachmentUrls != null ? attachmentUrls.toString() : "";

			String newVoice_S = newVoice.endsWith("|||") ? newVoice.substring(0, newVoice.length() - 3) : newVoice;

			String newPhoto_S = newPhoto.endsWith("|||") ? newPhoto.substring(0, newPhoto.length() - 3) : newPhoto;

			String newFile_S = newFile.endsWith("|||") ? newFile.substring(0, newFile.length() - 3) : newFile;

			boolean basicUnchanged = true;

			String oldAccountId = originalRecord.get("accountId-value");
			String newAccountId = accountId != null ? accountId : "";

			String oldContactId = originalRecord.get("contactId-value");
			String newContactId = contactId != null ? contactId : "";

			String oldRelateId = originalRecord.get("relateId-value");
			String newRelateId = relateRecordId != null ? relateRecordId : "";

			String oldFinished = originalRecord.get("finished");
			String newFinished = finished != null ? finished : "";

			String oldBeginTime = originalRecord.get("beginTime");
			String oldEndTime = originalRecord.get("endTime");

			String oldReminder = originalRecord.get("reminderMinutes");
			String newReminder = reminderMinutes != null ? reminderMinutes : "";

			// The chain stops at the first difference: ids, status, reminder, tags, files, private
			// flag, place, then the time matching the status. A finished value other than "0" or
			// "1" counts as changed.
			if (!oldAccountId.equals(newAccountId))
				basicUnchanged = false;
			else if (!oldContactId.equals(newContactId))
				basicUnchanged = false;
			else if (!oldRelateId.equals(newRelateId))
				basicUnchanged = false;
			else if (!oldFinished.equals(newFinished))
				basicUnchanged = false;
			else if (!oldReminder.equals(newReminder))
				basicUnchanged = false;
			else if (!oldTags.equals(selectedTags != null ? selectedTags : ""))
				basicUnchanged = false;
			else if (!oldVoice_S.equals(newVoice_S))
				basicUnchanged = false;
			else if (!oldPhoto_S.equals(newPhoto_S))
				basicUnchanged = false;
			else if (!oldFile_S.equals(newFile_S))
				basicUnchanged = false;
			else if (!oldOpen.equals(String.valueOf(toolbar.getPrivateFlag())))
				basicUnchanged = false;
			else if (!oldLongLat.equals(currentLocationData != null ? currentLocationData : ""))
				basicUnchanged = false;
			else if (!oldAddress.equals(currentLocation != null ? currentLocation : ""))
				basicUnchanged = false;
			else if (finished.equals("0")) {
				if (!oldBeginTime.equals(selectedTime != null ? selectedTime : ""))
					basicUnchanged = false;
			} else if (finished.equals("1")) {
				if (!oldEndTime.equals(selectedTime != null ? selectedTime : ""))
					basicUnchanged = false;
			} else {
				basicUnchanged = false;
			}

			String oldContent = originalRecord.get("content");
			String newContent = contentEdit.getText().toString();

			// Besides the basics, activities compare content and progress, with an empty loaded
			// progress counted as 0; tasks compare content and principal id. Feeds never set
			// noNeedToSave, so back on a feed always asks.
			if (systemTypeCode != 4 && systemTypeCode != 6) {
				String oldProgress = originalRecord.get("trackProgress-value");
				oldProgress = "".equals(oldProgress) ? "0" : oldProgress;
				String newProgress = String.valueOf(progressValue);

				if (basicUnchanged && oldContent.equals(newContent) && oldProgress.equals(newProgress)) {
					noNeedToSave = true;
				} else {
					noNeedToSave = false;
				}
			} else if (systemTypeCode == 4) {

				String oldPrincipalId = originalRecord.get("principalId-value");
				String newPrincipalId = principalId != null ? principalId : "";

				if (basicUnchanged && oldContent.equals(newContent) && oldPrincipalId.equals(newPrincipalId)) {
					noNeedToSave = true;
				}
			}

			if (noNeedToSave) {
				finish();
			} else {
				DialogHelper.showConfirm(this, LocaleStrings.get("ExitEditorWillNotSave"), 20,
						LocaleStrings.get("save"), LocaleStrings.get("exit"), new ActionCallback() {

							@Override
							public void onAction() {

								saveEvent();
							}
						}, new ActionCallback() {
							@Override
							public void onAction() {
								finish();
							}
						}).show();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Hardware back goes through the same change check as the toolbar back button.
		handleBack();
	}

	@Override
	protected void resumeLocation() {
		super.resumeLocation();
		if (locationEnabled) {
			positionLayout.setVisibility(View.VISIBLE);
			startLocation();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 907:
				// Request 907 comes from startLocation. Only the first result is checked, and on
				// grant the client already configured there is started.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locationClient.start();
					locationClient.requestLocation();
				}  else {
					ToastUtils.showPermissionDeniedToast(this);
				}
				break;
		}
	}
}
