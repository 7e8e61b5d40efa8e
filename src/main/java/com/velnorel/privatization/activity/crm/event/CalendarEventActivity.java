/*
 * Shows the current user's calendar events on three swipeable pages, day, week and month. Each
 * page has its own date navigation and event list, and every list is filled by a post to
 * event/calendar that carries the shared filterCondition. Startup runs a chain: the day request,
 * on success, starts the week request, which starts the month request. Only the month step, or an
 * error at any step, builds the pager and closes the loading dialog. Rows can open an event or
 * toggle its finished state through EventStatusUpdater, and users with the create privilege can
 * start a new event for the selected date.
 */
package com.velnorel.privatization.activity.crm.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.adapter.CalendarViewListener;
import com.velnorel.privatization.adapter.crm.fresh.CalendarEventAdapter;
import com.velnorel.privatization.model.CalendarEventModel;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.crm.MonthDateView;
import com.velnorel.privatization.model.crm.MonthDateView.DateClick;
import com.velnorel.privatization.model.crm.WeekDateView;
import com.velnorel.privatization.model.crm.WeekDateView.WeekDateClick;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.CalendarDateUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DialogUtils2.DateSelectCallback;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 	描述：日历活动
 * </p>
 *
 */
public class CalendarEventActivity extends BaseActivity implements CalendarViewListener {

	/**
	 * Created only when loadEvents runs with showLoading true. The week and month callbacks
	 * dismiss it only on that same first-load path, which always began with that creating call.
	 */
	private Dialog loadingDialog;
	
	private ImageView backButton;
	private ImageView filterButton;
	private ImageView addButton;
	private TextView topbarTitle;
	private TextView dayTab;
	private TextView weekTab;
	private TextView monthTab;
	private GradientDrawable dayTabBg;
	private GradientDrawable weekTabBg;
	private GradientDrawable monthTabBg;
	
	// 视图相关变量
	private List<String> weekDaysWithEvents;
	/**
	 * Holds day strings, the first ten characters of each event's start, handed to the date views
	 * so they can mark days that have events. It is rebuilt on every week or month response and
	 * can hold the same day more than once.
	 */
	private List<String> monthDaysWithEvents;

	/**
	 * Filled by setupPager with the day, week and month pages in that order, so the list index
	 * matches the tab numbers 0, 1 and 2 kept in currentTab.
	 */
	private List<View> pageViews = new ArrayList<View>();

	//当前展示的tab
	private int currentTab = 0;

	//活动过滤器
	private String filterCondition = "(systemTypeCode {not in (3,5,6)})";
	
	private ViewPager viewPager;
	private ListView dayListView;
	private View dayView;
	private TextView dayDateText;
	private ImageView dayLeftArrow;
	private ImageView dayRightArrow;
	private TextView dayTodayText;
	
	private ListView weekListView;
	private View weekView;
	private WeekDateView weekDateView;
	private TextView weekDateText;
	private TextView weekWeekText;
	private TextView weekTodayText;
	private ImageView weekLeftArrow;
	private ImageView weekRightArrow;
	
	private ListView monthListView;
	private View monthView;
	private MonthDateView monthDateView;
	private TextView monthDateText;
	private TextView monthWeekText;
	
	private ImageView monthLeftArrow;
	private ImageView monthRightArrow;
	private TextView monthTodayText;

	/**
	 * Each one is replaced by a new adapter on every response for its list, with this activity set
	 * as the row callback through onGetView.
	 */
	private CalendarEventAdapter dayAdapter;
	private CalendarEventAdapter weekAdapter;
	private CalendarEventAdapter monthAdapter;

	// “新建”按钮弹出的菜单项
	private List<CreateEventItemInfo> menuItems;
	// 用户是否具有“创建活动”权限的标签，加载日历视图时检查权限
	private boolean hasCreatePrivilege;
	/**
	 * Day page's date in the request form from getTodayString(false) or shiftDate's englishDate,
	 * not the displayed text. The week and month selections are read from their date views
	 * instead.
	 */
	private String selectedDate = "";

	/**
	 * Wires the top bar and tabs, then starts two separate requests, for the privilege and for the
	 * create menu, whose answers arrive later. Until then hasCreatePrivilege stays false and
	 * menuItems stays null. clearActivityRef runs last; it builds the pages and starts the first
	 * event load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar_event_list_activity);

		backButton = (ImageView) findViewById(R.id.calendar_event_list_activity_backbtn);
		filterButton = (ImageView) findViewById(R.id.calendar_event_list_activity_filter_btn);
		addButton = (ImageView) findViewById(R.id.calendar_event_list_activity_add_img);
		topbarTitle = (TextView) findViewById(R.id.calendar_event_list_activity_topbar_title);

		dayTab = (TextView) findViewById(R.id.calendar_event_list_activity_viewpager_title_day);
		weekTab = (TextView) findViewById(R.id.calendar_event_list_activity_viewpager_title_week);
		monthTab = (TextView) findViewById(R.id.calendar_event_list_activity_viewpager_title_month);

		viewPager = (ViewPager) findViewById(R.id.calendar_event_list_activity_viewpager);

		// 根据语言不同设置对应的标签标题
		topbarTitle.setText(LocaleStrings.get("calendar"));
		dayTab.setText(LocaleStrings.get("day_"));
		weekTab.setText(LocaleStrings.get("week"));
		monthTab.setText(LocaleStrings.get("month"));

		// 该视图默认没有创建活动的权限，由checkCreatePrivilege()
		// 方法加载权限，另外由loadCreateMenu() 方法加载“新建”菜单
		checkCreatePrivilege();
		loadCreateMenu();

		backButton.setOnClickListener(new OnClickListener() {
			@Override
		
			public void onClick(View v) {
				finish();
			}
		});
		
		filterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent filterActivity=new Intent(CalendarEventActivity.this,CalendarEventFilterActivity.class);
				// onActivityResult checks request code 1990 to take the new filter string from the
				// result.
				startActivityForResult(filterActivity, 1990);
				
			}
		});
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before checkCreatePrivilege's response arrives, or after an error response,
				// show the no-privilege toast, because the flag starts false.
				if (hasCreatePrivilege == false) {
					ToastUtils.showToast(CalendarEventActivity.this, LocaleStrings.get("noPrivilegeOperation"));
				} else {

					QuickActionPopup.show(addButton.getContext(), addButton, menuItems, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tapped item's tag is compared with every menu label, and each
							// item whose label equals it opens the event editor. Two items with
							// the same label would open it twice.
							for (CreateEventItemInfo info : menuItems) {
								if (v.getTag().equals(info.getMenuLabel())) {
									openAddEvent(info.getMenuURL(), info.getMenuLabel());
								}
							}
						}
					});

				}
			}

		});

		// The three tab backgrounds are cast to GradientDrawable so the select*Tab methods can
		// recolor them. The day tab is highlighted here, before the pager exists.
		dayTabBg = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);
		weekTabBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_sms_bg_shape);
		monthTabBg = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);
		selectDayTab();

		TitleTabClickListener titleTabClickListener = new TitleTabClickListener();
		dayTab.setOnClickListener(titleTabClickListener);
		weekTab.setOnClickListener(titleTabClickListener);
		monthTab.setOnClickListener(titleTabClickListener);

		// Builds the three pages and starts the first data load. It needs the tab views and
		// drawables set above.
		clearActivityRef();

	}

	/**
	 * 打开活动安排
	 * 
	 * @param systemTypeCode
	 *            对象代码
	 * @param menuLabel
	 *            菜单标签，表示要创建的活动类型
	 */
	protected void openAddEvent(int systemTypeCode, String menuLabel) {
		// Date part follows the visible tab's selection and the time part is the current clock
		// time; see getSelectedDateTime.
		String selectionDate = getSelectedDateTime();
		Intent intent = new Intent(this, EventActivity.class);
		intent.putExtra("systemTypeCode", systemTypeCode);
		intent.putExtra("menuLabel", menuLabel);
		intent.putExtra("pageTransParam", "addEventParam");
		intent.putExtra("selectionDate", selectionDate);
		// The result for request code 1105 reaches onActivityResult, which reloads a list only
		// when the resultCode is 1106 and the returned intent carries showTime.
		startActivityForResult(intent, 1105);
		ActivityTransition.applyOpenAnimation(this);
	}

	/**
	 * Inflates the day, week and month pages, looks up their controls and binds their navigation.
	 * It then sets the owner filter and starts the chained first load. The pages are not put in
	 * the pager here; setupPager does that when the chain ends.
	 */
	private void clearActivityRef() {

		LayoutInflater inflater = LayoutInflater.from(this);

		dayView = inflater.inflate(R.layout.calendar_event_day_view_layout, null);
		dayView.setBackgroundResource(R.drawable.common_content_layout_bg);

		dayListView = (ListView) dayView.
				findViewById(R.id.calendar_event_day_view_listview);
		dayDateText = (TextView) dayView.findViewById(R.id.calendar_event_day_view_date_text);

		dayLeftArrow = (ImageView) dayView.findViewById(R.id.calendar_event_day_view_iv_left);
		dayRightArrow = (ImageView) dayView.findViewById(R.id.calendar_event_day_view_iv_right);
		dayTodayText = (TextView) dayView.findViewById(R.id.calendar_event_day_view_tv_today);

		// Day page starts on today, shown in the display form from getTodayString(true).
		// selectedDate gets the request form further below.
		dayDateText.setText(CalendarDateUtils.getTodayString(true));

		// Must follow the day control lookups, because it binds listeners on those arrows and on
		// the today label.
		initPermissionLabels();

		weekView = inflater.inflate(R.layout.calendar_event_week_view_layout, null);
		weekView.setBackgroundResource(R.drawable.common_content_layout_bg);
		weekListView = (ListView) weekView
				.findViewById(R.id.calendar_event_week_view_listview);

		weekDateText = (TextView) weekView.findViewById(R.id.calendar_event_week_view_date_text);
		weekWeekText = (TextView) weekView.findViewById(R.id.calendar_event_week_view_week_text);
		weekTodayText = (TextView) weekView.findViewById(R.id.calendar_event_week_view_tv_today);
		weekLeftArrow = (ImageView) weekView.findViewById(R.id.calendar_event_week_view_iv_left);
		weekRightArrow = (ImageView) weekView.findViewById(R.id.calendar_event_week_view_iv_right);
		weekDateView = (WeekDateView) weekView.findViewById(R.id.calendar_event_week_view_weekDateView);
		// Hands the week page's date and week labels to the date view before initWeekControls
		// binds the week listeners.
		weekDateView.setTextView(weekDateText, weekWeekText);
		initWeekControls();

		monthView = inflater.inflate(R.layout.calendar_event_month_view_layout, null);
		monthView.setBackgroundResource(R.drawable.common_content_layout_bg);
		monthListView = (ListView) monthView
				.findViewById(R.id.calendar_event_month_view_listview);
		monthDateView = (MonthDateView) monthView.findViewById(R.id.calendar_event_month_view_monthDateView);
		monthDateText = (TextView) monthView.findViewById(R.id.calendar_event_month_view_date_text);
		monthWeekText = (TextView) monthView.findViewById(R.id.calendar_event_month_view_week_text);
		monthLeftArrow = (ImageView) monthView.findViewById(R.id.calendar_event_month_view_iv_left);
		monthRightArrow = (ImageView) monthView.findViewById(R.id.calendar_event_month_view_iv_right);
		monthTodayText = (TextView) monthView.findViewById(R.id.calendar_event_month_view_tv_today);
		monthDateView.setTextView(monthDateText, monthWeekText);
		initMonthControls();

		String currentDate = CalendarDateUtils.getTodayString(false);
		selectedDate = currentDate;

		// Replaces the default filter with one that also limits results to the current user, with
		// %s filled from WiseApplication.getUserId(). It has to run before the first request is
		// built.
		filterCondition = String.format("(systemTypeCode {not in (3,5,6)}) and (owningUser='%s') ", WiseApplication.getUserId());
		
		// showLoading true starts the day, week and month chain and shows the loading dialog.
		loadEvents(currentDate, true,"dayListView");



	}

	/**
	 * 载入当天的活动信息
	 *
	 * @param showLoading 是否显示加载对话框，如果是true，则在请求成功后调用loadWeekEvents()
	 */
	private void loadEvents(String date, final boolean showLoading,final String listName) {

		// Only the first-load call creates a dialog. Tab changes, arrows and reloads all pass
		// false and load without one.
		if (showLoading) {
			loadingDialog = DialogUtils2.createLoadingDialog(this);
			loadingDialog.show();
		}

		RequestParams params = new RequestParams();
		// A single-day range: start is the bare date and end is the same date at 23:59:59.
		params.put("start", date);
		params.put("end", date + " 23:59:59");
		params.put("filter", filterCondition);

		HttpUtils.post("event/calendar", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("getLikeAtMe", response);
				// On error the first-load path still builds the pager and closes the dialog so the
				// screen stays usable, but the week and month steps are never started.
				if (JsonUtils.isError(response)) {
					Toast.makeText(CalendarEventActivity.this,
							JsonUtils.getErrorMessage(response, ""),
							Toast.LENGTH_SHORT).show();
					if (showLoading) {
						setupPager();
						loadingDialog.dismiss();
					}
				} else {
					// Gson reads the response body as a JSON array of CalendarEventModel.
					List<CalendarEventModel> list = new Gson().fromJson(
							response, new TypeToken<List<CalendarEventModel>>() {
							}.getType());

					sortEventsByStart(list);

					// listName picks which page's list receives the new adapter.
					bindEventList(listName, list);


					if (showLoading) {
						//首次加载时，除了加载当天的数据，还需要加载周和月的数据
						//以显示“哪一天有活动安排”
						loadWeekEvents(null, null, showLoading);
					}

				}
			}
		});

	}
	

	/**
	 *将获取的活动信息绑定到列表视图上
	 */
	private void bindEventList(String listName,
			List<CalendarEventModel> lstEventModels) {

		// Names other than the three list names leave every list unchanged. A matching name always
		// gets a fresh adapter, which replaces that list's earlier contents.
		if (listName != "" && "dayListView".equals(listName)) {
			dayAdapter = new CalendarEventAdapter(this, lstEventModels);
			dayAdapter.setOnGetViewListener(this);
			dayListView.setAdapter(dayAdapter);
		} else if (listName != "" && "weekListView".equals(listName)) {
			weekAdapter = new CalendarEventAdapter(this, lstEventModels);
			weekAdapter.setOnGetViewListener(this);
			weekListView.setAdapter(weekAdapter);
		} else if (listName != "" && "monthListView".equals(listName)) {
			monthAdapter = new CalendarEventAdapter(this, lstEventModels);
			monthAdapter.setOnGetViewListener(this);
			monthListView.setAdapter(monthAdapter);
		}
	}
	

	/**
	 * 载入一周的活动信息
	 *
	 * @param startDate 时间范围的开始时间
	 * @param endDate 时间范围的结束时间
	 * @param showLoading 是否为首次加载，如果是true，则在请求成功后继续调用loadMonthEvents()
	 */
	private void loadWeekEvents(String startDate, String endDate,
			final boolean showLoading) {

		RequestParams params = new RequestParams();
		// Null bounds mean the week around today, taken from getWeekRange(null) as start then end.
		// reloadWeekEvents passes explicit bounds for the week view's selection.
		if(startDate ==null || endDate ==null)
		{
			List<String> dates = CalendarDateUtils.getWeekRange(null);
			startDate = dates.get(0);
			endDate = dates.get(1);
		}
		params.put("start", startDate);
		// End gets 23:59:59 appended so the range covers the whole last day.
		params.put("end", endDate + " 23:59:59");
		params.put("filter", filterCondition);

		HttpUtils.post("event/calendar", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("getLikeAtMe", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(CalendarEventActivity.this,
							JsonUtils.getErrorMessage(response, ""),
							Toast.LENGTH_SHORT).show();
					if (showLoading) {
						setupPager();
						loadingDialog.dismiss();
					}
				} else {
					List<CalendarEventModel> list = new Gson().fromJson(
							response, new TypeToken<List<CalendarEventModel>>() {
							}.getType());

					sortEventsByStart(list);

					// Each start must be at least ten characters long, or substring throws. An
					// event adds one entry, so a day with three events appears three times.
					weekDaysWithEvents = new ArrayList<String>();
					for (CalendarEventModel model : list) {
						String start = model.getStart();
						weekDaysWithEvents.add(start.substring(0, 10));
					}

					weekDateView.setDaysHasThingList(weekDaysWithEvents);
					int selectedYear = weekDateView.getmSelYear();
					// The view's month is zero-based, hence the +1. Month and day are zero-padded,
					// so month index 2 and day 7 give "-03-07".
					int selectedMonth = weekDateView.getmSelMonth() + 1;
					int selectedDay = weekDateView.getmSelDay();

					String selectedDate = selectedYear
							+ "-"
							+ (selectedMonth < 10 ? "0" + selectedMonth
									: selectedMonth) + "-"
							+ (selectedDay < 10 ? "0" + selectedDay
									: selectedDay);

					// After the days are marked, the week list is reloaded for the day currently
					// selected in the week view.
					loadEvents(selectedDate, false,"weekListView");

					if (showLoading) {
						//首次加载时，除了加载当天的数据，还需要加载周和月的数据
						//以显示“哪一天有活动安排”
						loadMonthEvents(null, null, showLoading);
					}

				}
			}
		});

	}

	/**
	 * 载入一月的活动信息
	 *
	 * @param startDate 时间范围的开始时间
	 * @param endDate 时间范围的结束时间
	 * @param showLoading 是否为首次加载，如果是true，则在请求成功后初始化ViewPager并关闭加载对话框
	 */
	private void loadMonthEvents(String startDate, String endDate,
			final boolean showLoading) {

		// Null bounds mean the month around today, taken from getMonthRange(null) as start then
		// end.
		if(startDate ==null || endDate ==null)
		{
			List<String> dates = CalendarDateUtils.getMonthRange(null);
			startDate = dates.get(0);
			endDate = dates.get(1);
		}
		RequestParams params = new RequestParams();
		params.put("start", startDate);
		params.put("end", endDate + " 23:59:59");
		params.put("filter", filterCondition);

		HttpUtils.post("event/calendar", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("getLikeAtMe", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(CalendarEventActivity.this,
							JsonUtils.getErrorMessage(response, ""),
							Toast.LENGTH_SHORT).show();
					if (showLoading) {
						setupPager();
						loadingDialog.dismiss();
					}
				} else {
					List<CalendarEventModel> list = new Gson().fromJson(
							response, new TypeToken<List<CalendarEventModel>>() {
							}.getType());

					sortEventsByStart(list);

					// Same day marking as the week step, applied to the month view.
					monthDaysWithEvents = new ArrayList<String>();
					for (CalendarEventModel model : list) {
						String start = model.getStart();
						monthDaysWithEvents.add(start.substring(0, 10));
					}

					monthDateView.setDaysHasThingList(monthDaysWithEvents);
					int selectedYear = monthDateView.getmSelYear();
					int selectedMonth = monthDateView.getmSelMonth() + 1;
					int selectedDay = monthDateView.getmSelDay();

					String selectedDate = selectedYear
							+ "-"
							+ (selectedMonth < 10 ? "0" + selectedMonth
									: selectedMonth) + "-"
							+ (selectedDay < 10 ? "0" + selectedDay
									: selectedDay);

					// Refreshes the month list for the month view's selected day, using the same
					// zero-padded date string as the week step.
					loadEvents(selectedDate, false,"monthListView");

					if (showLoading) {
						//设置viewpager
						setupPager();

						//此时界面所有的内容（day，week，month）都加载完毕了
						//可以关闭“正在加载中...”对话框
						if(loadingDialog != null)
						{
							loadingDialog.dismiss();
						}

					}

				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 绑定日视图中“前一天”、“后一天”和“今天”的点击事件
	 */
	private void initPermissionLabels() {

		//前一天
		dayLeftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// shiftDate works from the displayed label, so the label must hold text from
				// getTodayString(true) or an earlier chineseDate. The shifted day comes back under
				// chineseDate for display and englishDate for requests.
				Map<String, String> previousDateInfo = CalendarDateUtils.shiftDate(dayDateText.getText().toString(), false); //当前日期的前一天
				dayDateText.setText(previousDateInfo.get("chineseDate"));

				// Kept in step with the label so that filter reloads and openAddEvent use the day
				// being shown.
				selectedDate = previousDateInfo.get("englishDate");

				loadEvents(previousDateInfo.get("englishDate"), false,"dayListView");

			}
		});

		//后一天
		dayRightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> nextDateInfo = CalendarDateUtils.shiftDate(dayDateText.getText().toString(), true); //当前日期的后一天

				dayDateText.setText(nextDateInfo.get("chineseDate"));

				selectedDate = nextDateInfo.get("englishDate");
				loadEvents(nextDateInfo.get("englishDate"), false,"dayListView");
			}
		});

		//今天
		dayTodayText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label gets the display form, while selectedDate and the request get the
				// request form from getTodayString(false).
				dayDateText.setText(CalendarDateUtils.getTodayString(true)); //获取今天的日期，以中文形式表示
				selectedDate = CalendarDateUtils.getTodayString(false);
				loadEvents(CalendarDateUtils.getTodayString(false), false,"dayListView"); //获取今天的日期，以英文形式表示
			}
		});

	}


	/**
	 * 绑定处理月视图的监听器
	 */
	private void initMonthControls() {

		//点击某一天时，加载当天的活动
		monthDateView.setDateClick(new DateClick() {
			@Override
			public void onClickOnDate() {
				// The month view has already moved its selection when this fires, and
				// loadSelectedMonthDay reads it back.
				loadSelectedMonthDay();
			}
		});

		monthLeftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view moves its selection first, so reloadMonthEvents then reads the new
				// selection and fetches the range and the day list.
				monthDateView.onLeftClick();
				reloadMonthEvents();
			}
		});
		monthRightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				monthDateView.onRightClick();
				reloadMonthEvents();
			}
		});

		monthTodayText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the day list is reloaded here, not the month's day marks.
				monthDateView.setTodayToView();
				loadSelectedMonthDay();
			}
		});

	}

	/**
	 * 绑定处理周视图的监听器
	 */
	private void initWeekControls() {

		//点击某一天时，加载当天的活动
		weekDateView.setWeekDateClick(new WeekDateClick() {
			@Override
			public void onClickOnWeekDate() {
				// The week view has already moved its selection when this fires, and
				// loadSelectedWeekDay reads it back.
				loadSelectedWeekDay();
			}
		});

		weekLeftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection moves first, then reloadWeekEvents fetches the range around it and
				// reloads the week list.
				weekDateView.onLeftClick();
				reloadWeekEvents();
			}
		});
		weekRightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weekDateView.onRightClick();
				reloadWeekEvents();
			}
		});

		weekTodayText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the week list is reloaded for today, not the week's day marks.
				weekDateView.setTodayToView();
				loadSelectedWeekDay();
			}
		});

	}

	/**
	 * 初始化ViewPage
	 */
	private void setupPager() {
		// Appends the three pages to pageViews on every call and wraps that list in a new adapter.
		// Tab indices 0, 1 and 2 follow this order.
		pageViews.add(dayView);
		pageViews.add(weekView);
		pageViews.add(monthView);

		MyPagerAdapter pagerAdapter = new MyPagerAdapter(pageViews);

		viewPager.setAdapter(pagerAdapter);
		// Page changes restyle the tabs and update currentTab.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewPager.setCurrentItem(0);
	}

	//选中“day”界面显示的视图效果
	private void selectDayTab() {
		// The highlighted tab gets the dark fill and white text, and the other two get a white
		// fill and dark gray text. selectWeekTab and selectMonthTab repeat this pattern, so a new
		// tab would have to be reset in all three.
		dayTabBg.setColor(getResources().getColor(R.color.second_dark_gray));
		dayTab.setTextColor(Color.WHITE);
		dayTab.setBackgroundDrawable(dayTabBg);

		weekTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		weekTabBg.setColor(Color.WHITE);
		weekTab.setBackgroundDrawable(weekTabBg);

		monthTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		monthTabBg.setColor(Color.WHITE);
		monthTab.setBackgroundDrawable(monthTabBg);
	}

	//选中“week”界面显示的视图效果
	private void selectWeekTab() {
		weekTabBg.setColor(getResources().getColor(R.color.second_dark_gray));
		weekTab.setTextColor(Color.WHITE);
		weekTab.setBackgroundDrawable(weekTabBg);

		dayTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		dayTabBg.setColor(Color.WHITE);
		dayTab.setBackgroundDrawable(dayTabBg);

		monthTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		monthTabBg.setColor(Color.WHITE);
		monthTab.setBackgroundDrawable(monthTabBg);
	}

	//选中“month”界面显示的视图效果
	private void selectMonthTab() {
		monthTabBg.setColor(getResources().getColor(R.color.second_dark_gray));
		monthTab.setTextColor(Color.WHITE);
		monthTab.setBackgroundDrawable(monthTabBg);

		weekTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		weekTabBg.setColor(Color.WHITE);
		weekTab.setBackgroundDrawable(weekTabBg);

		dayTab.setTextColor(
				getResources().getColor(R.color.dark_gray));
		dayTabBg.setColor(Color.WHITE);
		dayTab.setBackgroundDrawable(dayTabBg);
	}

	/**
	 * 自定义PageAdapter
	 *
	 */
	class MyPagerAdapter extends PagerAdapter {

		// 界面列表
		List<View> views = null;

		/**
		 * With a null or empty list it only logs a debug message, and views stays null.
		 */
		public MyPagerAdapter (List<View> views) {
			if (views == null || views.size() == 0) {
				LogUtils.debug("CustomizedPageAdapter", "Init error, no views!");
				
			} else {
				
				this.views = views;
				
			}

		}

		@Override
		public int getCount ( ) {
			// Count is the size of the list it was given, which is three after a single setupPager
			// call.
			return views.size();
		}

		@Override
		public boolean isViewFromObject (View arg0, Object arg1) {
			// Pages are matched by identity, because instantiateItem returns the same view it
			// added.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem (ViewGroup container, int position) {
			// Adds the stored view itself, so each position always shows the same page instance.
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem (ViewGroup container, int position, Object object) {
			// Removes the same view instance that instantiateItem added for that position.
			container.removeView(views.get(position));
		}

	}

	/**
	 * 页面切换监听器,根据当前打开的"日周月"界面，在界面停留时绑定相应的效果
	 *
	 */
	class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			
			// Positions follow setupPager's order: 0 day, 1 week, 2 month. Any other position
			// changes no styling but is still stored in currentTab.
			switch (arg0) {
			case 0:
				// 设置day标签
				selectDayTab();
				break;
			case 1:
				// 设置week标签
				selectWeekTab();
				break;
			case 2:
				// 设置month标签
				selectMonthTab();
				break;
			default:
				break;
			}

			//更新当前选择的tab
			currentTab = arg0;
		}
	}

	/**
	 *
	 * 日周月选项卡的点击事件，当点击某一个标签时，设置界面显示对应的效果
	 *
	 */
	class TitleTabClickListener implements OnClickListener {
	
		@Override
		public void onClick(View v) {
			// currentTab is set before setCurrentItem. When the page changes, onPageSelected
			// restyles the tabs and stores the same index again. Tapping the tab already shown
			// does nothing.
			if (v.equals(dayTab)) {
				// 点击天标题
				if (currentTab != 0) {
					currentTab = 0;
					viewPager.setCurrentItem(currentTab);
				}
			} else if (v.equals(weekTab)) {
				// 点击周标题
				if (currentTab != 1) {
					currentTab = 1;
					viewPager.setCurrentItem(currentTab);
				}
			} else if (v.equals(monthTab)) {
				// 点击月标题
				if (currentTab != 2) {
					currentTab = 2;
					viewPager.setCurrentItem(currentTab);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//如果是从过滤器回来，根据不同的标签，都重新加载事件
		if(requestCode ==1990 && resultCode ==Activity.RESULT_OK)
		{
			filterCondition =data.getStringExtra("filterData");
			if(this.currentTab ==0)
			{
				// The day tab reloads its stored selectedDate. Week and month reload the whole
				// range around their view's selection.
				loadEvents(this.selectedDate, false, "dayListView");
			}
			else if(this.currentTab ==1)
			{
				reloadWeekEvents();
			}
			else if(this.currentTab ==2)
			{
				reloadMonthEvents();
			}
		} else if (resultCode == 1106) {
			// resultCode 1106 is checked for any request code. The returned intent must carry
			// showTime, and its first ten characters give the date reloaded into the visible tab's
			// list.
			String showTime = data.getStringExtra("showTime");
			String startDate = showTime.substring(0, 10);
			if (this.currentTab == 0) {
				loadEvents(startDate, false, "dayListView");
			} else if (this.currentTab == 1) {
				loadEvents(startDate, false, "weekListView");
			} else if (this.currentTab == 2) {
				loadEvents(startDate, false, "monthListView");
			}
		}

	}

	private void reloadMonthEvents() {
		// Joins the month view's raw getmSel values with dashes, unpadded, and passes the string
		// to getMonthRange. showLoading false means no dialog and no pager setup.
		List<String> dates = CalendarDateUtils.getMonthRange(monthDateView.getmSelYear() + "-" + monthDateView.getmSelMonth() + "-" + monthDateView.getmSelDay());
		loadMonthEvents(dates.get(0), dates.get(1), false);
	}

	private void reloadWeekEvents() {
		// Same as reloadMonthEvents, for the week view and getWeekRange.
		List<String> dates = CalendarDateUtils.getWeekRange(weekDateView.getmSelYear() + "-" + weekDateView.getmSelMonth() + "-" + weekDateView.getmSelDay());
		loadWeekEvents(dates.get(0), dates.get(1), false);
	}

	private void loadSelectedMonthDay()
	{
		// Builds a zero-padded year-month-day string from the month view's zero-based month. For
		// example, index 11 and day 5 give "-12-05".
		int selectedYear = monthDateView.getmSelYear();
		int selectedMonth = monthDateView.getmSelMonth() + 1;
		int selectedDay = monthDateView.getmSelDay();

		String selectedDate = selectedYear
				+ "-"
				+ (selectedMonth < 10 ? "0" + selectedMonth
						: selectedMonth) + "-"
				+ (selectedDay < 10 ? "0" + selectedDay
						: selectedDay);

		loadEvents(selectedDate, false,"monthListView");
	}

	private void loadSelectedWeekDay()
	{
		// Same date building for the week view, reloading only the week list.
		int selectedYear = weekDateView.getmSelYear();
		int selectedMonth = weekDateView.getmSelMonth() + 1;
		int selectedDay = weekDateView.getmSelDay();

		String selectedDate = selectedYear
				+ "-"
				+ (selectedMonth < 10 ? "0" + selectedMonth
						: selectedMonth) + "-"
				+ (selectedDay < 10 ? "0" + selectedDay
						: selectedDay);

		loadEvents(selectedDate, false,"weekListView");
	}

	/**
	 * 对获取到的事件根据开始时间从小到大排序
	 */
	private void sortEventsByStart(List<CalendarEventModel> list)
	{
		// Sorts the list in place with a raw Comparator, in ascending order of start time parsed
		// by DateUtils2.dateTimeFormat.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				CalendarEventModel eventInfo1 = (CalendarEventModel) o1;
				CalendarEventModel eventInfo2 = (CalendarEventModel) o2;
				return compareByStart(eventInfo1, eventInfo2);
			}

			public int compareByStart(CalendarEventModel eventInfo1, CalendarEventModel eventInfo2) {

				// Starts at -1, so when either start fails to parse, o1 is ordered first, just as
				// if it were earlier. Equal times give 0 and a later o1 gives 1.
				int result = -1;
				try {
					Date date1 = DateUtils2.dateTimeFormat.parse(eventInfo1.getStart());
					Date date2 = DateUtils2.dateTimeFormat.parse(eventInfo2.getStart());
					if (date1.getTime() > date2.getTime()) {
						result = 1;
					} else if (date1.getTime() == date2.getTime()) {
						result = 0;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
	}


	/**
	 * Each adapter calls this for every row it draws. The listeners are attached again each time,
	 * and each one captures this row's model.
	 */
	@Override
	public void onGetView(final int position, View itemView, ViewGroup parent, final CalendarEventModel model) {

		TextView labelInfo = (TextView) itemView.findViewById(R.id.calendar_event_day_view_info_list_content);
		TextView startTimeText = (TextView) itemView.findViewById(R.id.calendar_event_day_view_info_list_type);
		final ImageView upcomingIcon = (ImageView) itemView.findViewById(R.id.calendar_event_day_view_info_list_upcoming);

		upcomingIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String message = model.getFinished().equals("1") ?
						LocaleStrings.get("toDoTime") : LocaleStrings.get("completeTime");

				// The dialog opens at the current time, and the chosen time goes to a new
				// EventStatusUpdater tied to this row's model and icon.
				Dialog dateDialog = DialogUtils2.createDateDialog(CalendarEventActivity.this,
						message, DateUtils.getNowDateTime(),
						new EventStatusUpdater(model, upcomingIcon));
				dateDialog.show();
			}
		});

		labelInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEventDetail(model);
			}
		});

		startTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEventDetail(model);
			}
		});
	}

	private void openEventDetail(CalendarEventModel model) {
		Intent intent = new Intent(CalendarEventActivity.this, EventViewGraphActivity.class);
		intent.putExtra("activityId", model.getId());
		// systemTypeCode is a string, and Integer.parseInt throws NumberFormatException if it is
		// not a whole number.
		intent.putExtra("systemType", Integer.parseInt(model.getSystemTypeCode()));
		intent.putExtra("eventMsgParam", "eventCheckParam");
		startActivity(intent);
	}

	/**
	 * 获取活动安排的执行时间
	 */
	private String getSelectedDateTime() {
		// The day tab uses selectedDate. The week and month tabs rebuild a zero-padded date from
		// their view's selection, adding 1 to the zero-based month.
		String selectedDate = this.selectedDate;
		if (currentTab == 1) {
			int selectedYear = weekDateView.getmSelYear();
			int selectedMonth = weekDateView.getmSelMonth() + 1;
			int selectedDay = weekDateView.getmSelDay();

			selectedDate = selectedYear + "-" + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "-"
					+ (selectedDay < 10 ? "0" + selectedDay : selectedDay);
		} else if (currentTab == 2) {
			int selectedYear = monthDateView.getmSelYear();
			int selectedMonth = monthDateView.getmSelMonth() + 1;
			int selectedDay = monthDateView.getmSelDay();

			selectedDate = selectedYear + "-" + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "-"
					+ (selectedDay < 10 ? "0" + selectedDay : selectedDay);
		}
		String nowDateTime = DateUtils.getNowDateTime();
		// substring(11, 19) takes eight characters of the current date-time string, which are
		// appended after a space as the time part of the selected day.
		return (selectedDate + " " + nowDateTime.substring(11, 19));
	}

	/**
	 * 检查当前用户是否拥有“创建活动”的权限
	 */
	private void checkCreatePrivilege() {
		// Sends a one-element list of privilege codes as JSON, and the answer maps each code to a
		// boolean.
		List<Integer> privilegeCodeList = new ArrayList<Integer>();
		privilegeCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(privilegeCodeList));

		HttpUtils.post("mobileApp/checkPrivileges", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.debug("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(CalendarEventActivity.this, JsonUtils.getErrorMessage(response, ""), Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer, Boolean> resultMap = JsonUtils.<Map<Integer, Boolean>> fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
					});
					// Reads the entry under key 201. hasCreatePrivilege stays false until a
					// non-error response sets it.
					hasCreatePrivilege = resultMap.get(201);
				}
			}
		});
	}

	/**
	 * 载入活动安排菜单，即点击“新建”按钮需要显示的内容
	 */
	private void loadCreateMenu() {
		// Posts with no parameters. menuItems stays null until a non-error response arrives, and
		// the add button's popup reads it.
		HttpUtils.post("mobileApp/getEventNavMenu", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.debug("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(CalendarEventActivity.this, JsonUtils.getErrorMessage(response, ""), Toast.LENGTH_SHORT).show();
				} else {
					Gson gson = new Gson();
					Type type = new TypeToken<List<CreateEventItemInfo>>() {
					}.getType();
					menuItems = gson.fromJson(response, type);
				}
			}
		});
	}

	/**
	 * 更新日历中活动的完成状态
	 * 
	 */
	class EventStatusUpdater implements DateSelectCallback {

		private CalendarEventModel model;

		/**
		 * Takes a snapshot of the model's state: targetFinished is the opposite of the current
		 * flag, so "1" becomes "0" and any other value becomes "1".
		 */
		public EventStatusUpdater(CalendarEventModel model, ImageView upcomingIcon) {
			this.model = model;
			eventId = model.getId();
			targetFinished = model.getFinished().equals("1") ? "0" : "1";
			systemTypeCode = model.getSystemTypeCode();
			checkbox = upcomingIcon;
			finished = model.getFinished().equals("1");
		}

		private String eventId;
		private String targetFinished;
		private String systemTypeCode;
		private ImageView checkbox;
		/**
		 * Tracks the row's state after each successful update, so the icon flips the right way.
		 */
		private boolean finished;

		/**
		 * 将“日历视图”中的“活动”修改为完成或者未完成
		 */
		@Override
		public void onTimeSelected(String time) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("entityName", "Activity");
			Map<String, String> itemMap = new HashMap<String, String>();
			itemMap.put("activityId", eventId);
			// Reopening (target "0") sends the chosen time as beginTime, and completing (target
			// "1") sends it as endTime.
			if (targetFinished.equals("0")) {
				itemMap.put("beginTime", DateUtils2.formatDateTime(time));
			} else if (targetFinished.equals("1")) {
				itemMap.put("endTime", DateUtils2.formatDateTime(time));
			}
			itemMap.put("finished", targetFinished);
			itemMap.put("systemTypeCode", String.valueOf(systemTypeCode));
			// entityData carries the map as JSON, and entityName names the Activity entity being
			// updated.
			requestParams.add("entityData", JsonUtils.toJson(itemMap));
			HttpUtils.post("mobileApp/update", requestParams, new JsonResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (JsonUtils.isError(response)) {
						ToastUtils.showToast(CalendarEventActivity.this, JsonUtils.extractMessage(response));
					} else if (finished) {
						checkbox.setImageResource(R.drawable.checkbox_unselect);
						finished = false;
						model.setFinished("0");
					} else {
						checkbox.setImageResource(R.drawable.checkbox_selected);
						finished = true;
						model.setFinished("1");
					}
				}
			});
		}
	}

}
