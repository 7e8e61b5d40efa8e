/*
 * Reacts to phone call callbacks from PhonecallReceiver by asking the server for a Contact whose
 * phone fields contain the number. During a call it may show a system overlay. An incoming call
 * shows recent activity records with paging and buttons. An outgoing call shows a draggable card
 * with the company and contact names. After a call ends it opens either the event recording screen
 * or the mismatch screen. Static fields (overlay, window manager, call flag, time texts) are
 * shared by all receiver instances. callInProgress is set before each asynchronous request, so a
 * response that arrives after the call ended adds no overlay. The contact lookup fills accountId
 * and contactId, which the activity query for incoming calls then uses.
 */
package com.velnorel.privatization.activity.crm.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.event.EndingCallByMismatchPhoneActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.DateTimeUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The five callbacks are the only entry points. Each passes an event-type string into
 * lookupContactAndNotify, and the later branches compare against that string.
 */
public class CallReceiver extends PhonecallReceiver {

	// 开始时间、结束时间、时长
	private static String startTimeText = null;
	/**
	 * Static, so it keeps its value across calls; dispatchCallEnded overwrites it only when an end
	 * date is present.
	 */
	private static String endTimeText = null;
	/**
	 * Filled by formatDuration, e.g. 75000 ms gives "01:15". The literal "0:00" is assigned only
	 * when no end date is known, and dispatchCallEnded compares against that literal.
	 */
	private static String durationText = null;

	// 全局变量
	private static WindowManager windowManager;
	/**
	 * Static and replaced on every inflate, so each removal check elsewhere acts on the most
	 * recently created overlay.
	 */
	private static View floatingView;// 悬浮窗View
	/**
	 * True on call start and false on end or miss. addFloatingView reads it after the network
	 * round trip, so an overlay is not added once the call is over.
	 */
	private static boolean callInProgress = false;// 通话是否仍在进行
	private TextView collapsedView;// 折叠状态下的textview
	private TextView expandedView;// 展开状态下的textview
	/**
	 * Created in addFloatingView and then changed in place by savePosition; the same object is
	 * handed to updateViewLayout.
	 */
	WindowManager.LayoutParams layoutParams;// 布局参数
	/**
	 * Becomes true once a move arrives at least 700 ms after the press, and stays true until
	 * ACTION_UP.
	 */
	private boolean dragging = false;// 记录当前手指状态
	/**
	 * Both times come from MotionEvent and use the same uptime clock, so their difference is the
	 * hold time in milliseconds.
	 */
	private long downEventTime;
	private long moveEventTime;
	/**
	 * Finger position inside the overlay at press time; subtracting it from the screen position
	 * keeps the grabbed point under the finger while dragging.
	 */
	private float touchOffsetX;
	private float touchOffsetY;
	/**
	 * Screen coordinates of the latest touch; onTouch takes 25 off the Y value before it is stored
	 * here.
	 */
	private float rawTouchX;
	private float rawTouchY;

	/**
	 * Wall-clock times of the two most recent presses; a gap under 500 ms counts as a double tap.
	 */
	private long previousTapTime;
	private long lastTapTime;

	/**
	 * The Value/Label fields come from the activity record currently on screen (bindEventRecord)
	 * and feed the "to customer" button. The contact and account fields below come from the
	 * contact lookup instead.
	 */
	private String contactValueId;
	private String accountValueId;
	private String contactLabel;
	private String contactName;
	private String accountLabel;
	private String accountName;
	/**
	 * Read from the "accountId-value" key of the matched contact. showIncomingCallView puts it and
	 * contactId into its criteria, so the lookup has to finish first.
	 */
	private String accountId;
	private String contactId;
	private String contactPhone;
	private String contactHomePhone;
	/**
	 * Holds at most one row, because the lookup asks for maxResults 1.
	 */
	private List<Map<String, String>> contactResults;

	private TextView contentView;// 事件内容
	private TextView createdOnView;// 创建时间
	private TextView companyContactView;// 公司-联系人
	private TextView createdByView;// 创建人
	private TextView phoneNumberView;// 联系人电话
	private ImageView typeIcon;

	private TextView notPromptView;// 不再提醒
	private TextView closeView;// 关闭视图
	private TextView toCustomerView;// 转到该客户

	private ImageView leftArrowView;
	private ImageView rightArrowView;

	/**
	 * The "currentShow" preferences map a number to "show" or "notShow". A missing key reads as
	 * "show", so the incoming overlay appears until "do not remind" is pressed for that number.
	 */
	private SharedPreferences callPrefs;
	private SharedPreferences.Editor callPrefsEditor;
	// 客户事件的相关信息
	private List<Map<String, String>> eventRows;
	// 模糊搜索关键字
	private static String contactSearchFormat = " (phone like '%%%s%%') or (mobilePhone like '%%%s%%')  or (homePhone like '%%%s%%') order by contactName ";
	/**
	 * Index into eventRows of the record on screen. The arrow handlers move only between 0, 1 and
	 * 2, although up to ten rows are requested.
	 */
	private int pageIndex = 0;// 当前显示的事件记录下标

	/**
	 * The editor is opened here so the "do not remind" handler, which runs much later, has one to
	 * write to. The flag is set before the request so addFloatingView treats the call as active.
	 */
	@Override
	protected void onIncomingCallStarted(Context ctx, String number,
			Date start) {
		callPrefs = ctx.getSharedPreferences("currentShow", 0);
		callPrefsEditor = callPrefs.edit();
		callInProgress = true;
		lookupContactAndNotify(number, ctx, "inCallStarted", null);
	}

	/**
	 * Differs from the incoming start only in the event type, which makes the lookup show the
	 * compact name card instead of the activity list.
	 */
	@Override
	protected void onOutgoingCallStarted(Context ctx, String number,
			Date start) {
		callPrefs = ctx.getSharedPreferences("currentShow", 0);
		callPrefsEditor = callPrefs.edit();
		callInProgress = true;
		lookupContactAndNotify(number, ctx, "outCallStarted", null);

	}

	/**
	 * Removes any overlay still attached, then clears the flag before the lookup so no new overlay
	 * is added for this call.
	 */
	@Override
	protected void onIncomingCallEnded(Context ctx, String number,
			Date start, Date end) {
		callPrefs = ctx.getSharedPreferences("currentShow", 0);
		callPrefsEditor = callPrefs.edit();
		// 来电结束时，要是来电的悬浮窗开始显示，就要关闭
		if (windowManager != null && floatingView.isShown()
				&& floatingView != null) {
			windowManager.removeView(floatingView);
		}

		// Start and end travel in a map because lookupContactAndNotify has one signature for every
		// event. Only the ended branches read the two keys; the start branches pass null.
		Map<String, Date> dateMap = new HashMap<String, Date>();
		dateMap.put("startDate", start);
		dateMap.put("endDate", end);

		callInProgress = false;
		lookupContactAndNotify(number, ctx, "inCallEnded", dateMap);
	}

	/**
	 * Mirrors onIncomingCallEnded. dispatchCallEnded decides differently for outgoing calls, using
	 * the duration instead of the mere presence of an end date.
	 */
	@Override
	protected void onOutgoingCallEnded(Context ctx, String number,
			Date start, Date end) {
		callPrefs = ctx.getSharedPreferences("currentShow", 0);
		callPrefsEditor = callPrefs.edit();
		// 出去电结束时，要是出去电的悬浮窗开始显示，就要关闭
		if (windowManager != null && floatingView.isShown()
				&& floatingView != null) {
			windowManager.removeView(floatingView);
		}
		
		Map<String, Date> dateMap = new HashMap<String, Date>();
		dateMap.put("startDate", start);
		dateMap.put("endDate", end);
		callInProgress = false;
		LogUtils.log("TimerTask1---", DateTimeUtils.formatDateTime(new Date()));
		lookupContactAndNotify(number, ctx, "outCallEnded", dateMap);
	}

	/**
	 * No dates and no preference editor are prepared. The lookup's missedCall branches are empty,
	 * so after removing the overlay nothing visible follows.
	 */
	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		callInProgress = false;
		// 错过时，要是错过的悬浮窗开始显示，就要关闭
		if (windowManager != null && floatingView.isShown()
				&& floatingView != null) {
			windowManager.removeView(floatingView);
		}

		lookupContactAndNotify(number, ctx, "missedCall", null);
	}

	/**
	 * 关闭悬浮窗
	 * 
	 * @param ctx
	 * @param number
	 * @param isMatched
	 */
	private void removeFloatingView(Context ctx, String number,
			Boolean isMatched) {
		// 悬浮窗口正在显示，就要关闭
		if (windowManager != null && floatingView.isShown()
				&& floatingView != null) {
			windowManager.removeView(floatingView);
		}
	}

	// 通话结束后计算时长，并决定是否打开记录界面
	@SuppressLint("SimpleDateFormat")
	private void dispatchCallEnded(Context ctx, String number, Date start,
			Date end, String eventType, Boolean isMatched) {
		// 定义时间格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Times use the pattern "yyyy-MM-dd HH:mm:ss" with a 24-hour clock, e.g. 2:05:09 pm
		// becomes 14:05:09. They reach the record page through the static fields.
		startTimeText = sdf.format(start);// 记录什么时间开始呼

		// A null end gives duration "0:00" and leaves endTimeText as it was.
		if (end != null) {
			endTimeText = sdf.format(end);
			durationText = formatDuration(start, end);// 计算时长
		} else {
			durationText = "0:00";
		}

		// Outgoing calls open the record page for a duration other than "0:00"; with a null end
		// they only remove the overlay. Incoming calls open the page whenever an end exists. Every
		// other event type does nothing here.
		if (eventType.equals("outCallEnded")) {
			if (!durationText.equals("0:00")) {
				openCallRecordPage(ctx, number, isMatched);
			} else if (eventType.equals("outCallEnded")) {
				removeFloatingView(ctx, number, isMatched);
			}
		}

		if (eventType.equals("inCallEnded") && end != null) {
			openCallRecordPage(ctx, number, isMatched);
		}

	}

	/**
	 * 打开记录界面
	 * 
	 * @param ctx
	 * @param number
	 * @param isMatched
	 */
	private void openCallRecordPage(Context ctx, String number,
			Boolean isMatched) {
		// 处理通话结束事件
		if (isMatched) {
			// 要是找到了该联系人，就跳转到该联系人的记录页面
			Intent intent = new Intent(ctx, EventActivity.class);
			// Extras come from the static time fields that dispatchCallEnded set just before, and
			// from the contact fields filled by the lookup.
			intent.putExtra("starttime", startTimeText);
			intent.putExtra("endtime", endTimeText);
			intent.putExtra("airtime", durationText);
			intent.putExtra("phoneNumber", number);
			intent.putExtra("contactName", contactName);
			intent.putExtra("accountName", accountName);
			intent.putExtra("contactId", contactId);
			intent.putExtra("accountId", accountId);
			intent.putExtra("activityId", (String) null); // 如果是电话记录，这个activity是空的
			intent.putExtra("systemTypeCode", 1); // 事件类型为电话
			/** 添加跳转页面区分参数 */
			intent.putExtra("pageTransParam", "phoneDroupPage");
			// Needed because ctx is the receiver's context, not an Activity, and starting an
			// activity from such a context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} else {
			// 没有找到该联系人就跳转到不匹配的界面，在那个界面可以选择是否新建
			Intent intent = new Intent(ctx,
					EndingCallByMismatchPhoneActivity.class);
			// The mismatch screen gets only the start time and the number, under the lower-case
			// key "phonenumber".
			intent.putExtra("starttime", startTimeText);
			intent.putExtra("phonenumber", number);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	/**
	 * 通过电话号码查找联系人
	 * 
	 * @param number
	 *            电话号码
	 * @param ctx
	 */
	private void lookupContactAndNotify(String number, Context ctx,
			String eventType, Map<String, Date> dateMap) {
		// Requests one Contact row from the list-view endpoint. Whether a row comes back decides
		// if the later steps run as matched or unmatched.
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");// 起始位置
		params.put("maxResults", "1");// 最大条数
		params.put("entityName", "Contact");// 联系人
		// Requested field names are joined with "@@@".
		params.put("fieldNames",
				"contactId@@@contactName@@@accountId@@@phone@@@homePhone");
		// Single quotes are doubled before the number goes inside the quoted LIKE patterns. "%%"
		// in the format string prints a literal "%" wildcard, e.g. 555 gives phone like '%555%'.
		String criteriaNumber = quoteCriteriaValue(number);
		params.put(
				"criteria",
				String.format(contactSearchFormat, criteriaNumber,
						criteriaNumber, criteriaNumber)); // 查找条件(拨打的号码匹配)

		// 请求服务器进行查找
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.log("AsyncHttpCallClient", response);
						// On a server error only a toast is shown; neither the overlay nor a
						// record page follows.
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(ctx,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							DynamicListViewJsonEntity entity = parseEntity(response);
							contactResults = entity.getData();

							// 返回了匹配的联系人
							if (contactResults.size() > 0) { // 匹配到联系人
								Map<String, String> resultMap = contactResults
										.get(0);
								// 获取钩子字段相关数据
								contactName = resultMap.get("contactName");
								// "accountId" holds the display name and "accountId-value" the id,
								// which is why the two fields read different keys.
								accountName = resultMap.get("accountId");
								accountId = resultMap.get("accountId-value");
								contactId = resultMap.get("contactId");

								contactPhone = resultMap.get("phone");
								contactHomePhone = resultMap.get("homePhone");

								// 显示与客户创建事件记录
								if (eventType.equals("outCallEnded")) {
									// Only the ended events carry dateMap; both ended branches
									// pass true as the match flag.
									dispatchCallEnded(
											ctx,
											number,
											dateMap.get("startDate"),
											dateMap.get("endDate"),
											eventType, true);
								} else if (eventType.equals("inCallEnded")) {
									dispatchCallEnded(
											ctx,
											number,
											dateMap.get("startDate"),
											dateMap.get("endDate"),
											eventType, true);
								} else if (eventType.equals("inCallStarted")) {
									// Falls back to "show" when the number has no stored entry.
									String show = callPrefs.getString(number, "show");
									if ("show".equals(show)) {
										showIncomingCallView(ctx, number);
										
									}
									
								} else if (eventType.equals("outCallStarted")) {
									// Outgoing starts skip the activity query and show the names
									// only.
									showOutgoingCallView(ctx, accountName,
											contactName);
								} else if (eventType.equals("missedCall")) {

								}
							} else {
								// 没有找到匹配的联系人
								if (eventType.equals("outCallEnded")) {
									// With no match, ended calls go to the mismatch screen and
									// starts show nothing.
									dispatchCallEnded(
											ctx,
											number,
											dateMap.get("startDate"),
											dateMap.get("endDate"),
											eventType, false);
								} else if (eventType.equals("inCallEnded")) {
									dispatchCallEnded(
											ctx,
											number,
											dateMap.get("startDate"),
											dateMap.get("endDate"),
											eventType, false);
								} else if (eventType.equals("missedCall")) {

								}
							}
						}
					}
				});
	}

	// 查询条件中的字符串值：单引号按 SQL 规则成对书写
	private static String quoteCriteriaValue(String value) {
		// null passes through; String.format then prints it as the text "null".
		if (value == null) {
			return null;
		}
		// e.g. O'Brien becomes O''Brien, so the quote stays inside the SQL string literal.
		return value.replace("'", "''");
	}

	// 解析查询结果
	private DynamicListViewJsonEntity parseEntity(String response) {
		// 解析JSON对象
		Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		// The TypeToken supplies the entity type for Gson; getData() on the result is read without
		// a null check.
		Gson gson = new Gson();
		return gson.fromJson(response, type);
	}

	/**
	 * 来电弹窗展示
	 * 
	 * @param ctx
	 */
	private void showIncomingCallView(final Context ctx, final String number) {
		// Fetches up to ten Activity records, newest first, that carry this number or belong to
		// the matched account and contact.
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");// 获取10条记录
		params.put("maxResults", "10");
		params.put("entityName", "Activity");
		params.put("fieldNames",
				"contactId@@@accountId@@@content@@@createdOn@@@createdBy"
						+ "@@@systemTypeCode@@@phoneNumber");
		// e.g. number 555, accountId A1, contactId C9 give (phoneNumber='555') or (accountId='A1'
		// and contactId='C9') order by createdOn desc.
		params.put("criteria",
				String.format(" (phoneNumber='%s') or (accountId='%s' and "
						+ "contactId='%s') order by createdOn desc ",
						quoteCriteriaValue(number),
						quoteCriteriaValue(accountId),
						quoteCriteriaValue(contactId)));

		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(ctx,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.log("response..", "response...."
									+ response);
							// The layout is inflated and its children looked up before the row
							// count is known, so the listeners below are attached in either case.
							floatingView = LayoutInflater.from(ctx).inflate(
									R.layout.incoming_call_show_view, null);

							companyContactView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_company_and_contact_name);
							createdOnView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_event_createdOn);
							createdByView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_event_createdBy);
							contentView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_event_content);
							typeIcon = (ImageView) floatingView
									.findViewById(R.id.call_listener_show_view_event_systemTypeCode);
							phoneNumberView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_phoneNumber);
							
							notPromptView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_bottom_not_prompt);
							toCustomerView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_bottom_to_customer);
							leftArrowView = (ImageView) floatingView
									.findViewById(R.id.call_listener_show_view_event_left_img);
							rightArrowView = (ImageView) floatingView
									.findViewById(R.id.call_listener_show_view_event_right_img);
							closeView = (TextView) floatingView
									.findViewById(R.id.call_listener_show_view_bottom_close);

							// Parsed with JsonUtils here, not with parseEntity as in the contact
							// lookup.
							DynamicListViewJsonEntity entity = JsonUtils
									.parseDynamicList(response);
							// 客户事件相关信息
							eventRows = entity.getData();

							// 返回的有客户事件信息
							if (eventRows.size() > 0) {
								// The newest record is shown first. An empty list falls back to
								// the name card, which replaces floatingView.
								Map<String, String> eventRecord = eventRows
										.get(0);
								// 填充数据到视图部件
								bindEventRecord(eventRecord);
								
								// addFloatingView still returns early if the call ended while the
								// request was in flight.
								addFloatingView(ctx, floatingView, "inCallStarted");
								
							} else {
								// 返回的客户事件是空的
								// 直接进入出去电的样
								showOutgoingCallView(ctx, accountName,
										contactName);
							}

							/** set点击事件 */
							// 跳向左边
							leftArrowView
									.setOnClickListener(new View.OnClickListener() {
										// Moves from index 1 to 0 or from 2 to 1; at 0 nothing
										// happens. A lower index always exists once a higher one
										// has been shown.
										@Override
										public void onClick(View v) {
											// 如果是第二页
											if (pageIndex == 1) {
												// 判断集合中是否有对应的数据
												if (eventRows.get(0) != null
														&& !"".equals(eventRows
																.get(0))) {
													pageIndex = 0;
													Map<String, String> eventRecord = eventRows
															.get(0);
													bindEventRecord(eventRecord);
												}
											} else if (pageIndex == 2) {
												if (eventRows.get(1) != null
														&& !"".equals(eventRows
																.get(1))) {
													pageIndex = 1;
													Map<String, String> eventRecord = eventRows
															.get(1);
													bindEventRecord(eventRecord);
												}
											} else if (pageIndex == 0) {

											}

										}
									});
							// 向右边跳转
							rightArrowView
									.setOnClickListener(new View.OnClickListener() {
										// Moves from 0 to 1 or from 1 to 2, each only when the
										// list holds that many rows. For example, with two rows a
										// press at index 1 does nothing.
										@Override
										public void onClick(View v) {
											// 如果是第二页
											if (pageIndex == 1) {
												// 判断集合中是否有对应的数据
												if (eventRows.size() >= 3
														&& eventRows.get(2) != null
														&& !"".equals(eventRows
																.get(2))) {
													pageIndex = 2;
													Map<String, String> eventRecord = eventRows
															.get(2);
													bindEventRecord(eventRecord);
												}
											}
											// 如果是第三页
											else if (pageIndex == 2) {

											}
											// 如果是第一页
											else if (pageIndex == 0) {
												if (eventRows.size() >= 2
														&& eventRows.get(1) != null
														&& !"".equals(eventRows
																.get(1))) {
													pageIndex = 1;
													Map<String, String> eventRecord = eventRows
															.get(1);
													bindEventRecord(eventRecord);
												}
											}
										}
									});

							// 点击“转到该客户”触发的操作
							toCustomerView
									.setOnClickListener(new View.OnClickListener() {
										// A record with a contact label opens the contact page,
										// otherwise the account page. Both use the ids of the
										// record on screen, and the overlay is removed afterwards.
										@Override
										public void onClick(View v) {
											// 要是有联系人，那么就打开联系人的界面
											if (contactLabel != null
													&& !"".equals(contactLabel)) {
												Intent ti = new Intent(
														ctx,
														ContactHomePageActivity.class);

												// 客定联系人的信息
												ti.putExtra("contactId",
														contactValueId);
												ti.putExtra("contactName",
														contactLabel);
												ti.putExtra("accountId",
														accountValueId);
												ti.putExtra("accountName",
														accountLabel);
												ti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												ctx.startActivity(ti);
											} else {
												// 要是没有联系人，那么就打开该客户的界面
												Intent ti = new Intent(
														ctx,
														AccountHomePageActivity.class);

												// 该公司的信息
												ti.putExtra("accountId",
														accountValueId);
												ti.putExtra("accountName",
														accountLabel);
												ti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												ctx.startActivity(ti);
											}
											// 关闭悬浮窗
											if (windowManager != null
													&& floatingView.isShown()
													&& floatingView != null) {
												windowManager
														.removeView(floatingView);// 隐藏悬浮小球
											}

										}
									});

							// 关闭并不再提醒
							notPromptView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Storing "notShow" under the number makes the
											// inCallStarted branch skip it on later calls; commit
											// writes synchronously.
											callPrefsEditor.putString(number, "notShow");
											callPrefsEditor.commit();
											// 关闭悬浮窗
											if (windowManager != null
													&& floatingView.isShown()
													&& floatingView != null) {
												windowManager
														.removeView(floatingView);// 隐藏悬浮小球
											}
										}
									});

							// 关闭
							closeView
									.setOnClickListener(new View.OnClickListener() {
										// Removes the overlay without touching the preference, so
										// it appears again on the next call.
										@Override
										public void onClick(View v) {
											// 关闭悬浮窗
											if (windowManager != null
													&& floatingView.isShown()
													&& floatingView != null) {
												windowManager
														.removeView(floatingView);// 隐藏悬浮小球
											}
										}
									});

						}
					}

				});

	}

	/**
	 * 绑定事件数据
	 * 
	 * @param eventRecord
	 */
	private void bindEventRecord(Map<String, String> eventRecord) {
		// The "-value" keys hold ids and the plain keys hold display labels. All four values are
		// kept for the "to customer" button.
		accountValueId = eventRecord.get("accountId-value");
		contactValueId = eventRecord.get("contactId-value");
		accountLabel = eventRecord.get("accountId");
		contactLabel = eventRecord.get("contactId");
		// e.g. labels A and B give "A-B"; a missing label prints as "null".
		companyContactView.setText(accountLabel + "-" + contactLabel);
		contentView.setText(eventRecord.get("content"));
		String createdOn = eventRecord.get("createdOn");
		bindDateText(createdOnView, createdOn);
		createdByView.setText(eventRecord.get("createdBy"));
		phoneNumberView.setText(eventRecord.get("phoneNumber"));
		// Integer.parseInt throws if systemTypeCode is missing or not numeric.
		int systemTypeCode = Integer.parseInt(eventRecord
				.get("systemTypeCode"));
		setEventIcon(typeIcon, systemTypeCode);
	}

	/**
	 * 出去电弹窗展示
	 * 
	 * @param ctx
	 * @param accountName
	 * @param contactName
	 */
	private void showOutgoingCallView(Context ctx, String accountName,
			String contactName) {

		// Builds the compact card: company and contact names in white, then handed to
		// addFloatingView, which also makes it draggable.
		floatingView = LayoutInflater.from(ctx).inflate(
				R.layout.call_listener_show_view, null); // 加载布局

		TextView companyNameView = (TextView) floatingView
				.findViewById(R.id.call_listener_show_view_company_name);
		TextView contactNameView = (TextView) floatingView
				.findViewById(R.id.call_listener_show_view_contact_name);

		companyNameView.setText(accountName);
		contactNameView.setText(contactName);

		// 出去电的弹窗，字体都是白色的。
		companyNameView.setTextColor(Color.WHITE);
		contactNameView.setTextColor(Color.WHITE);

		addFloatingView(ctx, floatingView, "outCallStarted");
	}

	/**
	 * 管理悬浮视图
	 * 
	 * @param view
	 */
	private void addFloatingView(Context ctx, View view,
			final String eventType) {
		// 通话已结束则不再显示悬浮窗
		if (!callInProgress) {
			// Returning here stops a view from being added after the call ended.
			return;
		}
		// 获取系统显示服务
		windowManager = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);// 创建悬浮球控制视图

		layoutParams = new WindowManager.LayoutParams();// 创建布局参数
		// 类型
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
			// versions use TYPE_SYSTEM_ERROR.
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作） 和 非模态窗口，可以接收触摸以外的事件
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// 从左上角开始画
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		// Holds the position saved by savePosition. The first use falls back to x 20, y 5,
		// measured from the top-left because of the gravity above.
		SharedPreferences pref = ctx.getSharedPreferences("paramsxy", 0);
		// 悬浮球所在地址
		layoutParams.x = pref.getInt("paramsX", 20);
		layoutParams.y = pref.getInt("paramsY", 5);

		// 悬浮球长宽
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		layoutParams.format = PixelFormat.RGBA_8888;// 图片非矩形,使之后透明;

		windowManager.addView(view, layoutParams); // 将布局添加至windowManager

		// 触摸监听器
		if ("outCallStarted".equals(eventType)) {
			floatingView.setOnTouchListener(new View.OnTouchListener() { // 触摸监听器
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Raw values are screen coordinates, unlike getX/getY, which are relative to
					// the view.
					rawTouchX = event.getRawX();// 视图在整个屏幕的位置
					rawTouchY = event.getRawY() - 25;
					switch (event.getAction()) {// 判断手机动作

					// Records the press time and the finger offset inside the view; savePosition
					// uses both during the drag.
					case MotionEvent.ACTION_DOWN:// 按下
						// 获取触摸时间
						downEventTime = event.getDownTime();
						// 获取初次触摸的修正位置
						// 对于来电提醒视图的处理
						if (eventType.equals("inCallStarted")) {
							// 这里需要注意，双击的间隔时间不能设置太短，不然会影响到长按拖动功能或者单击事件
							previousTapTime = lastTapTime;
							lastTapTime = System.currentTimeMillis();
							if ((lastTapTime - previousTapTime) < 500) {
								touchOffsetX = event.getX();// 第一次获取有误差
								touchOffsetY = event.getY();
								// 取消精简显示，展开效果
								contentView.setVisibility(View.VISIBLE);

								createdOnView.setVisibility(View.VISIBLE);
								// 展开的视图
								expandedView.setVisibility(View.VISIBLE);
								// 精简视图
								collapsedView.setVisibility(View.GONE);
								windowManager.updateViewLayout(floatingView,
										layoutParams);
							} else {
								touchOffsetX = event.getX();// 第一次获取有误差
								touchOffsetY = event.getY();
							}

						}
						// 对于去电视图的处理
						else if (eventType.equals("outCallStarted")) {
							touchOffsetX = event.getX();// 第一次获取有误差
							touchOffsetY = event.getY();
						}
						break;
					case MotionEvent.ACTION_UP:// 松开

						// Resetting dragging makes the next gesture wait the hold time again.
						dragging = false;
						touchOffsetX = touchOffsetY = 0;// 清空修正位置
						break;
					case MotionEvent.ACTION_MOVE:// 滑动
						// 只要有一次没超过最小的时间间隔就为true,一旦拖动状态为真，就不用再去计算了
						if (!dragging) {
							moveEventTime = event.getEventTime();
							dragging = isHoldLongEnough(downEventTime,
									moveEventTime,
									700L);
						}
						if (dragging) {
							savePosition(ctx);// 刷新位置
						}
						break;
					default:
						break;
					}
					return true;// 返回true代表移动球消费touch事件，界面看不到移动球内部UI对其点击的反应
				}
			});
		}
	}

	/**
	 * 判断手机滑动的时间间隔, 以此 来确定是不是 真的要移动悬浮窗
	 * 
	 * @param buttonDownTime
	 * @param curTime
	 * @param minDragTimeInterval
	 * @return true 本次滑动应该移动视图
	 */
	private boolean isHoldLongEnough(long buttonDownTime, long curTime,
			long minDragTimeInterval) {
		// Inclusive, so a hold of exactly the threshold counts.
		return ((curTime - buttonDownTime) >= minDragTimeInterval);
	}

	/**
	 * 保存位置
	 * 
	 * @param ctx
	 */
	private void savePosition(Context ctx) {
		// 刷新位置
		layoutParams.x = (int) (rawTouchX - touchOffsetX);
		// e.g. rawTouchX 300 with offset 40 gives x 260. A raw Y of 525 is stored as 500, so with
		// offset 10 it gives y 490.
		layoutParams.y = (int) (rawTouchY - touchOffsetY);
		SharedPreferences.Editor editor = ctx.getSharedPreferences(
				"paramsxy", 0).edit();
		int paramsX = layoutParams.x;
		int paramsY = layoutParams.y;
		editor.putInt("paramsX", paramsX);// 持久化保存
		editor.putInt("paramsY", paramsY);
		// Written on every move, so the next card opens where this one was left.
		editor.commit();

		windowManager.updateViewLayout(floatingView, layoutParams);// 刷新；
	}

	/**
	 * 计算时长
	 * 
	 * @param start
	 * @param end
	 * @return 时长
	 */
	private String formatDuration(Date start, Date end) {
		// 获得两个时间的毫秒时间差异
		long diff = end.getTime() - start.getTime();
		// 计算差多少天
		long day = diff / (24 * 60 * 60 * 1000);
		// 计算差多少小时
		long hour = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
		// 计算差多少分钟
		long min = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000)
				/ (60 * 1000);
		// 计算差多少秒//输出结果
		long sec = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000)
				/ 1000;

		// The difference is split into days, hours, minutes and seconds, with fractions of a
		// second dropped; leading zero units are left out. e.g. 3725000 ms prints "01:02:05",
		// 65000 ms prints "01:05" and 90061000 ms prints "1:01:01:01".
		String durationText = "";
		if (day > 0) {
			durationText = day + ":"
					+ (hour > 9 ? hour : ("0" + hour)) + ":"
					+ (min > 9 ? min : ("0" + min)) + ":"
					+ (sec > 9 ? sec : ("0" + sec));
		} else {
			if (hour > 0) {
				durationText = (hour > 9 ? hour : ("0" + hour)) + ":"
						+ (min > 9 ? min : ("0" + min)) + ":"
						+ (sec > 9 ? sec : ("0" + sec));
			} else {
				durationText = (min > 9 ? min : ("0" + min)) + ":"
						+ (sec > 9 ? sec : ("0" + sec));
			}
		}

		return durationText;
	}

	private void bindDateText(TextView textView, String dateText) {
		// An empty or missing date hides the view instead of showing blank text.
		if (dateText == null || "".equals(dateText)) {
			textView.setText("");
			textView.setVisibility(View.GONE);
		} else {
			// dateText is split at "T" into date and time. A value without "T" makes the index 1
			// access throw, and the today check needs getToday in the same date form.
			String curDate = DateUtils.getToday(); // 当前日期
			String recordDate = dateText.split("T")[0];
			String recordTime = dateText.split("T")[1];
			// 当天
			if (recordDate.equals(curDate)) {
				textView.setText(LocaleStrings.getString("today") + " "
						+ recordTime);
			} else {
				// 如果是当年
				if (dateText.substring(0, 4).equals(curDate.substring(0, 4))) {
					textView.setText(dateText.substring(5, 10) + " "
							+ recordTime);
				} else {
					textView.setText(recordDate + " " + recordTime);
				}
			}
		}
	}

	/**
	 * 事件type设置事件图标
	 * 
	 * @param imageView
	 * @param systemType
	 */
	private void setEventIcon(ImageView imageView, int systemType) {
		// Codes 3 and 5 and any other value leave the background as it was, so paging keeps the
		// previous record's icon.
		switch (systemType) {
		case 1:
			imageView.setBackgroundResource(R.drawable.event_tel);
			break;
		case 2:
			imageView.setBackgroundResource(R.drawable.event_visit);
			break;
		case 4:
			imageView.setBackgroundResource(R.drawable.event_task);
			break;
		case 6:
			imageView.setBackgroundResource(R.drawable.event_fresh_news);
			break;
		case 7:
			imageView.setBackgroundResource(R.drawable.event_other);
			break;

		default:
			break;
		}
	}
}
