/*
 * Renders a configurable home dashboard for MainGroupActivity from a per-panel layout list fetched
 * from the server. initViews picks the first cached panel and calls loadLayoutInfo, whose reply is
 * sorted by grid position and laid out by renderLayout in horizontal rows. Each entry is
 * dispatched by content type to a builder that either inflates a tile or sends its own request and
 * adds the view when the reply arrives. Number and notification counts are fetched in batches into
 * shared maps and pushed into the TextViews kept in numberTextViews, again on each onResume. Chart
 * taps in drill-down mode fetch a filter and open a filtered list, and pull-to-refresh reloads the
 * panels.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAMoveOverEventMessageModel;
import com.popup.menu.listener.ItemClickListener;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.privatization.activity.crm.ZxingQRcodeScanActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.crm.event.CalendarEventActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.pushchat.CommissionEventMsgActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.statisticanalysis.StatisticAnalysisActivity;
import com.velnorel.privatization.activity.statisticanalysis.chart.ChartViewFullScreenActivity;
import com.velnorel.privatization.adapter.GridViewAdapter;
import com.velnorel.privatization.adapter.crm.fresh.CalendarEventAdapter;
import com.velnorel.privatization.adapter.CalendarViewListener;
import com.velnorel.privatization.model.CalendarEventModel;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.MobilePanelMenu;
import com.velnorel.privatization.model.crm.ChartSuccessBean;
import com.velnorel.privatization.model.crm.ChartTableBean;
import com.velnorel.privatization.model.crm.Content;
import com.velnorel.privatization.model.crm.Data;
import com.velnorel.privatization.model.crm.HomePageLayoutInfoBean;
import com.velnorel.privatization.model.crm.Layout;
import com.velnorel.privatization.model.crm.NoticeSuccessBean;
import com.velnorel.privatization.model.crm.WeekDateView;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.model.webview.DecoObject;
import com.velnorel.privatization.utils.NoScrollGridView;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.DeviceInfo;
import com.velnorel.privatization.utils.CalendarDateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DialogUtils2.DateSelectCallback;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.chart.ChartModelBuilder;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.PullScrollView;
import com.velnorel.privatization.widget.RoundedImageView;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xclcharts.common.DensityUtil;

/**
 * Implements the chart callback so chart views built in addChartView report taps to
 * chartViewMoveOverEventMessage, and the calendar listener so CalendarEventAdapter hands each row
 * to onGetView for click binding.
 */
public class NewHomePageFragment extends Fragment implements AAChartView.AAChartViewCallBack, CalendarViewListener {

	/**
	 * Request code for the QR scanner started from handleQuickAction; onActivityResult matches it
	 * to route the scanned text.
	 */
	private static final int RESULT_QR_CODE = 8001;

	// 主布局
	private PullScrollView scrollView;

	// 主界面上方显示当前业务信息布局
	private RelativeLayout topLayout;

	private LinearLayout checkLayout;// 切换页面选择

	private ImageView checkConditionImage;

	private Button drillingButton;// 下钻

	private TextView checkContentText;

	/**
	 * Host activity, cast and stored in onAttach. Every Toast, Intent and inflater in the
	 * asynchronous callbacks uses it as the Context, so it must be set before any request is
	 * fired.
	 */
	private MainGroupActivity mainActivity;

	private LinearLayout titleLayout;// 控制自定义界面title的显示

	/**
	 * Entries shown by the individualization grid, built from cached menu names in
	 * addIndividualizationComponent.
	 */
	private ArrayList<MobileNavMenu> navMenus;// 用来存储navmenu数据

	private GridViewAdapter menuAdapter;

	private NoScrollGridView menuGridView;

	/**
	 * Panel whose layout is on screen. Its id keys the layout, notice and menu-cache requests, and
	 * it is replaced when the user picks another panel or when a refresh finds one with the shown
	 * title.
	 */
	private MobilePanelMenu currentPanel;

	/**
	 * Panels cached in WiseApplication, replaced by loadPanelList after a pull-to-refresh.
	 */
	private List<MobilePanelMenu> panelMenus;

	private LinearLayout contentLayout;

	/**
	 * Layout entries of the current panel, replaced by each loadLayoutInfo reply and sorted in
	 * place. The number, notification and refresh methods scan it to find component ids by type.
	 */
	private List<Data> homeData;

	/**
	 * Preferences file "ActivityhomePagerMenu". For each user and panel it stores the chosen menu
	 * names joined by "$$$".
	 */
	private SharedPreferences prefs;

	private SharedPreferences.Editor prefsEditor;

	/**
	 * Component id to display value, taken from the "success" object of getNumberCompData; it
	 * stays null until the first batch reply arrives.
	 */
	private Map<String, String> numberValues;

	/**
	 * Same shape as numberValues, filled from getAllNotificationNumById for the to-do and
	 * work-notice tiles.
	 */
	private Map<String, String> notificationCounts;

	/**
	 * Grid column at which the previous component of the current row ends. renderLayout updates it
	 * before each entry, and addCommonComponent subtracts it from the entry's left to get the gap
	 * margin.
	 */
	private int columnOffset = 0; // 一行的栏目偏移值

	/**
	 * Names in panelMenus order, rebuilt on every popup so that a clicked position maps back to a
	 * name.
	 */
	private ArrayList<String> panelNames;

	/**
	 * Menu items parsed from the getEventNavMenu reply.
	 */
	private List<CreateEventItemInfo> eventMenuItems;// 添加事件的菜单项

	/**
	 * Set from the checkPrivileges reply, like the two flags below; all three stay false until a
	 * successful reply arrives.
	 */
	private boolean canCreateActivity;// 是否有创建活动的权限

	private boolean canCreateAccount;// 是否有创建客户的权限

	private boolean canCreateContact;// 是否有创建联系人的权限

	// ---WeekCalendar Start---
	private WeekDateView weekDateView;

	private TextView todayText;// 回到今天

	private TextView dateText;

	private TextView weekText;

	private ImageView leftArrow;

	private ImageView rightArrow;

	private ListView calendarListView;

	/**
	 * Day strings (the first ten characters of each event start) handed to the week view to mark
	 * days that have events.
	 */
	private List<String> eventDays;

	private CalendarEventAdapter calendarAdapter;

	/**
	 * Dot container of the notice component built last, updated by PageChangeListener.
	 */
	private LinearLayout noticePointLayout;// 公告顶部点所在的Linear

	/**
	 * Pages of the notice pager built last; NoticePagerAdapter reads this field rather than
	 * keeping its own copy.
	 */
	private List<View> noticeViews;// 公告的viewpager中的view

	/**
	 * Filter sent with each calendar request; addCalendarComponent replaces it with one that also
	 * restricts owningUser to the current user.
	 */
	private String calendarFilter = "(systemTypeCode {not in (3,5,6)})"; //SQL 语句

	/**
	 * Position whose dot is enabled; it is reset to zero whenever a notice component is built.
	 */
	private int noticePageIndex = 0;// viewpager滑动index记录

	private boolean isFirstScroll = true;// 是否首次滚动

	// ---WeekCalendar End---
	
	// 组件id与数字TextView的映射
	private HashMap<String, TextView> numberTextViews = new HashMap<String, TextView>();

	// 是否开启下钻模式
	private boolean penetrateEnabled = false;

	// 每次图表点击都相应onMoveOverEventMessage，所有有可能重复点击以至下钻，加入标志位判断进入下钻逻辑
	private boolean chartClickAllowed = true;

	/**
	 * Inflates the fragment layout without a parent, fires the privilege and event-menu requests,
	 * then wires the views. The two requests run asynchronously and may return after initViews has
	 * already started the layout load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.new_home_page_fragment_layout, null);

		// 低于4.4版本时显示顶部布局
		RelativeLayout rl = (RelativeLayout) view
				.findViewById(R.id.new_homepage_fragment_top);
		// API level 19 is Android 4.4. Only older devices get the top bar made visible here; newer
		// ones keep the visibility set in the layout file.
		if (Build.VERSION.SDK_INT < 19) {
			rl.setVisibility(View.VISIBLE);// 显示顶部布局
		}

		//检查权限
		checkPrivileges();
		// 加载添加活动的菜单
		loadEventNavMenu();
		// 初始化控件
		initViews(view);
		return view;
	}

	// 检查创建权限
	private void checkPrivileges() {
		// Sends four privilege codes as a JSON array and reads the reply as a map from integer
		// code to boolean. Only keys 201, 101 and 601 are copied into the flags. This runs here
		// and again on every onResume.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_USER.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.request("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.d("checkPrivileges", responseText);

						// Error replies show the server message or a localized fallback; a reply
						// that is neither an error nor a success is ignored.
						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity, JsonUtils.getErrorMessageOrDefault(responseText,
									LocaleStrings.get("checkPrivilegeFailed")), Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							Map<Integer, Boolean> privileges = JsonUtils.fromJson(
									responseText, new TypeToken<Map<Integer, Boolean>>() {});
							canCreateActivity = privileges.get(201);
							canCreateAccount = privileges.get(101);
							canCreateContact = privileges.get(601);
						}
					}
				});
	}

	// 加载创建活动的菜单项
	private void loadEventNavMenu() {
		// Requests with no parameters; on success the whole reply text is parsed as a list of
		// CreateEventItemInfo.
		HttpUtils.request("mobileApp/getEventNavMenu",
	               null, // 参数
	               new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.d("getEventNavMenu", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity, JsonUtils.getErrorMessageOrDefault(responseText,
									LocaleStrings.get("requestDataFailed")),Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							Gson gson = new Gson();
							Type type = new TypeToken<List<CreateEventItemInfo>>() {
							}.getType();

							eventMenuItems = gson.fromJson(responseText, type);
						}
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainGroupActivity, or the cast throws ClassCastException. onAttach
		// runs before onCreateView, so mainActivity and prefs are ready before any request is
		// fired.
		mainActivity = (MainGroupActivity) activity;
		WiseApplication.getInstance().addActivity(mainActivity);

		// Private-mode preferences file. The editor is created once and reused for the writes in
		// onActivityResult.
		prefs = mainActivity.getSharedPreferences("ActivityhomePagerMenu", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		super.onAttach(activity);
	}

	private void initViews(View view) {
		// Finds the top-bar views, then sets the drill-down state from the user's stored setting
		// and loads the first panel.
		contentLayout = (LinearLayout) view
				.findViewById(R.id.new_homepage_fragment_content_layout);
		scrollView = (PullScrollView) view
				.findViewById(R.id.new_homepage_fragment_scroller);
		topLayout = (RelativeLayout) view
				.findViewById(R.id.new_homepage_fragment_top);
		checkLayout = (LinearLayout) view
				.findViewById(R.id.new_homepage_fragment_check_lay);
		drillingButton = (Button) view
				.findViewById(R.id.new_homepage_fragment_check_data_drilling_btn);
		checkContentText = (TextView) view
				.findViewById(R.id.new_homepage_fragment_check_content_tv);
		checkConditionImage = (ImageView) view
				.findViewById(R.id.new_homepage_fragment_check_by_condition_img);

		// 从菜单中获取
		panelMenus = WiseApplication.getPanelMenus();
		// 判断当前用户是否默认开启下钻
		if (new AccountStore(getActivity()).isPenetrateEnabled(WiseApplication.getUserId())) {
			// The per-user setting seeds both penetrateEnabled and the application-wide compact
			// flag, which onResume reads back into penetrateEnabled.
			penetrateEnabled = true;
			WiseApplication.setCompactMode(true);
			chartClickAllowed = true;
		} else {
			penetrateEnabled = false;
			WiseApplication.setCompactMode(false);
		}

		// Only the first panel is loaded at start. With a null or empty list nothing renders, and
		// the panel popup click does nothing, until a refresh fills panelMenus.
		if (panelMenus != null && panelMenus.size() > 0) {
			currentPanel = panelMenus.get(0);
			loadLayoutInfo(currentPanel.getId());
			checkContentText.setText(currentPanel.getName());// 默认定值
		}
		// 查询面板
		checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (panelMenus == null || panelMenus.size() <= 0) {
					return;
				}

				showPanelMenu(arg0);
			}
		});

		// 下钻模式
		drillingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 默认下钻关闭,点击打开下钻
				if (!penetrateEnabled) {
					// 做按钮，复用同一个view逻辑切换
					drillingButton.setText(LocaleStrings.get("closePenetrate"));
					// Switching on re-arms chartClickAllowed, so a guard left false by an earlier
					// drill-down does not block the next tap. Switching off leaves the guard as it
					// is, because chartViewMoveOverEventMessage checks penetrateEnabled first.
					penetrateEnabled = true;
					WiseApplication.setCompactMode(true);
					// 下钻时进行图表点击-不然一直下钻点击报错
					chartClickAllowed = true;
				} else {
					drillingButton.setText(LocaleStrings.get("openPenetrate"));
					penetrateEnabled = false;
					WiseApplication.setCompactMode(false);
				}
			}
		});

		// 主界面刷新
		scrollView.setRefreshListener(new PullScrollView.RefreshListener() {
			@Override
			public void onRefresh() {
				// Reloads the panels and then the layout of the matching panel; onLoadMore is left
				// empty.
				loadPanelList();
			}

			@Override
			public void onLoadMore() {

			}
		});

		scrollView.setScrollViewListener(new PullScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(View scrollView, int x, int y,
					int oldx, int oldy) {
				if (isFirstScroll) {
					isFirstScroll = false;
				}
			}
		});
	}

	/**
	 * 显示面板快速菜单
	 * 
	 * @param v
	 */
	private void showPanelMenu(View v) {
		// Names are rebuilt from panelMenus each time so that their order matches the popup
		// positions.
		panelNames = new ArrayList<String>();
		for (MobilePanelMenu pm : panelMenus) {
			panelNames.add(pm.getName());
		}
		// 显示选择
		String title = checkContentText.getText().toString();
		ItemClickListener listener = new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the clicked position back through the name, so when panel names repeat, the
				// first panel carrying that name is chosen.
				String title = panelNames.get(position);
				for (MobilePanelMenu pm : panelMenus) {
					if (title.equals(pm.getName())) {
						checkContentText.setText(pm.getName());
						currentPanel = pm;
						loadLayoutInfo(currentPanel.getId());
						break;
					}
				}
				
			}
		};
		// The name of the panel now shown is passed as the popup title.
		QuickActionPopup.showListPopup(v.getContext(), v, panelNames, null, title, listener);
	}

	// 加载面板布局信息
	private void loadLayoutInfo(String id) {
		// Requests one panel's layout. On success homeData is replaced, the batch number and
		// notification requests are started, and the sorted list is rendered. Those requests are
		// asynchronous, so their replies normally land after renderLayout and reach the views
		// through refreshNumbers.
		RequestParams params = new RequestParams();
		params.put("id", id);
		HttpUtils.request("mobileHome/getLayoutInfo",
	               params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.d("getLayoutInfo", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) {
							HomePageLayoutInfoBean data = JsonUtils
									.fromJson(responseText,
											new TypeToken<HomePageLayoutInfoBean>() {
											});
							// A reply with no data list leaves the previous screen untouched.
							homeData = data.getData();
							if (null != homeData) {
									loadNumberComponents();
									loadNotificationCounts();
									homeData = sortLayoutData(homeData);
									renderLayout(homeData);
							}
						}
					}
				});
	}
	
	// 数据排序: 先按 top, 再按 left
	private List<Data> sortLayoutData(List<Data> dataList) {
		// Sorts in place and returns the same list, ordered by top and then by left. Example:
		// entries at (top 0, left 6), (top 1, left 0) and (top 0, left 0) become (0,0), (0,6),
		// (1,0). Collections.sort is stable, so entries with equal top and left keep their server
		// order.
		Collections.sort(dataList, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				int result = 1;
				
				int i = ((Data)lhs).getLayout().getTop() - ((Data)rhs).getLayout().getTop();
				if (i < 0) {
					// 如果左边 top 的值小于右边
					result = -1;
				} else if (i == 0) {
					// 如果左边 top 的值等于右边, 继续比较 left 的大小
					i = ((Data)lhs).getLayout().getLeft() - ((Data)rhs).getLayout().getLeft();
					if (i < 0) {
						result = -1;
					} else if (i == 0) {
						result = 0;
					} else if (i > 0) {
						result = 1;
					}
				} else if (i > 0) {
					// 如果左边 top 的值大于右边
					result = 1;
				}
				
				return result;
			}
		});
		return dataList;
	}

	// 根据布局数据渲染界面
	private void renderLayout(List<Data> dataList) {

		// Clears the previous panel's views, then walks the sorted entries, opening a new
		// horizontal row whenever top changes and adding each finished row to contentLayout.
		contentLayout.removeAllViews();// 清空之前的布局

		Content content = null;// 内容
		Layout layout = null; // 布局信息

		String type = null;// 类型
		LinearLayout lineLayout = null;// 每行布局控件
		// -1 never equals a top of zero or more, so the first such entry opens a row.
		int top = -1;// 组件位置信息(top) 用于判断是否同行
		int left = 0;// 左边起始位置(X)
		int width = 0;// 组件占的宽度

		for (Data obj : dataList) {

			content = obj.getContent();
			layout = obj.getLayout();
			type = content.getType();// 类型

			int tempTop = layout.getTop();

			// 有偏移则以 left 为起点
		    if (left > 0) {
				columnOffset = left + width;
				left = 0;
			} else {
				columnOffset = columnOffset + width;
			}

			// 同行
			if (tempTop == top) {

			} else { // 不同行
				// A new row restarts the offset and remembers its first entry's left, so the next
				// entry in the row can add its width to it.
				columnOffset = 0;
				left = layout.getLeft() > 0 ? layout.getLeft() : left;
				// 将上一行线性布局加入到大的线性布局中
				if (null != lineLayout) {
					// Rows are added only when the next row starts or after the loop. Components
					// that arrive later from requests still land in the right row, because each
					// builder keeps its own lineLayout reference.
					contentLayout.addView(lineLayout);
				}

				// 新建一行
				int height = DensityUtil.dip2px(mainActivity, 90f);
				if ("SPECIAL".equals(type)
						&& ("calendar".equals(content.getKey()))) {
					height = 780;
				} else if ("CHART".equals(type)) {// 图表组件高度自适应
					String specificType = content.getSpecificType();
					height = specificType != null ? "TABLE".equals(specificType) ? -2
							: 1200
							: 1200;
				} else if ("TARGET".equals(type)) {
					height = -2; // 填入target 的时候高度自适应
				} else if ("SPECIAL".equals(type)
						&& ("freshTypeNotice".equals(content.getKey()))) {
					height = DensityUtil.dip2px(mainActivity, 242f);
				} else if ("SPECIAL".equals(type)
						&& ("individualization".equals(content.getKey()))) {
					height = -2; // 个性化高度自适应
				}

				lineLayout = new LinearLayout(mainActivity);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				lparams.setMargins(3, 1, 3, 1);
				lineLayout.setLayoutParams(lparams);
				lineLayout.setOrientation(LinearLayout.HORIZONTAL);

				top = tempTop; // 记录当前行
			}

			// Unknown types add no view, but their width still moves columnOffset for the next
			// entry.
			if ("SPECIAL".equals(type)) {// 特殊
				addSpecialComponent(layout, content, lineLayout);
			} else if ("NUMBER".equals(type)) {// 数字组件
				addNumberComponent(layout, content, lineLayout);
			} else if ("MODULE".equals(type)) {// 模块组件
				addModuleComponent(layout, content, lineLayout);
			} else if ("QUICK".equals(type)) {// 快捷组件
				addQuickComponent(layout, content, lineLayout);
			} else if ("CHART".equals(type)) {// 图表组件
				addChartComponent(layout, content, lineLayout);
			} else if ("TARGET".equals(type)) {// 指标
				addTargetComponent(layout, content, lineLayout);
			}
			// 获取宽度
			width = layout.getWidth();
		}

		// 最后一行
		if (null != lineLayout) {
			contentLayout.addView(lineLayout);
		}
		
		// Pushes cached notification counts, then cached numbers, into the text views that
		// addCommonComponent has just registered. An id missing from a non-null map may trigger a
		// single-component request instead.
		refreshNumbers(true);
		refreshNumbers(false);
			
		
	}

	// 特殊组件
	private void addSpecialComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		// Six of the keys share the generic tile; unknown keys add nothing to the row.
		String componentKey = content.getKey();
		if ("freshTypeNotice".equals(componentKey)) {// 公告
			addNoticeComponent(layout, content, lineLayout);
		} else if ("calendar".equals(componentKey)) {// 日历
			addCalendarComponent(layout, content, lineLayout);
		} else if ("scanningCode".equals(componentKey)) {// 扫一扫
			addCommonComponent(layout, content, lineLayout);
		} else if ("nearAccount".equals(componentKey)) {// 附近客户
			addCommonComponent(layout, content, lineLayout);
		} else if ("businessCardScanning".equals(componentKey)) {// 名片扫描
			addCommonComponent(layout, content, lineLayout);
		} else if ("attendance".equals(componentKey)) {// 考勤打卡
			addCommonComponent(layout, content, lineLayout);
		} else if ("todoEvent".equals(componentKey)) {// 待办事件
			addCommonComponent(layout, content, lineLayout);
		} else if ("workingNotiece".equals(componentKey)) {
			addCommonComponent(layout, content, lineLayout);
		} else if ("individualization".equals(componentKey)) {
			addIndividualizationComponent(layout, content, lineLayout);
		}
	}

	private void addIndividualizationComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		// Builds the customizable menu grid as one component. Its title bar is sized to the screen
		// width minus 2 by 160 px and then hidden.
		View component = LayoutInflater.from(mainActivity).inflate(
				R.layout.home_page_individualization_layout, null);

		titleLayout = (LinearLayout) component
				.findViewById(R.id.home_page_individualization_title_layout);
		GoogleIconTextView iconView = (GoogleIconTextView) component
				.findViewById(R.id.home_page_individualization_layout_icon);
		TextView nameView = (TextView) component
				.findViewById(R.id.home_page_individualization_layout_name_tv);

		menuGridView = (NoScrollGridView) component
				.findViewById(R.id.home_page_individualization_layout_gridview);

		// 设置宽度
		int width = DeviceInfo.getScreenWidth(mainActivity) - 2;

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				width, 160);
		lparams.setMargins(1, 0, 1, 0);

		titleLayout.setLayoutParams(lparams);
		titleLayout.setVisibility(View.GONE);// 设置不显示

		final String icon  = content.getIcon();
		final String name = content.getName();

		if (icon != null && !"".equals(icon)) {
			iconView.setIconValue(icon);
		}
		nameView.setText(LocaleStrings.get("custom"));

		navMenus = new ArrayList<MobileNavMenu>();

		// 获取一级menu 便利生成navMenus 首页显示菜单
		List<MobileNavMenu> primarys = WiseApplication.getPrimaryNavMenus();

		// The key combines the user id, "homePagerMenu" and the panel id, so each user keeps a
		// separate menu per panel. The value looks like name$$$name$$$name.
		String menu = prefs.getString(WiseApplication.getUserId() + "homePagerMenu"+  currentPanel.getId(), null);
		// 如果存在首页菜单缓存数据如下：名称$$$名称$$$名称，遍历primary 生成菜单
		if (menu != null && menu.length() > 0) {
			// The dollar signs are escaped because split takes a regular expression.
			String[] menuArray = menu.split("\\$\\$\\$");
			for (int i = 0; i < menuArray.length; i++) {
				// The result follows the order of the cached names. Separator entries are skipped,
				// names with no matching primary menu are dropped, and a name matching several
				// primary menus adds each of them.
				for (int j = 0; j < primarys.size(); j++) {
					// 摒弃横线
					if (!"---分隔线---".equals(primarys.get(j).getMenuLabel())) {
						if (menuArray[i].equals(primarys.get(j).getMenuName())) {
							navMenus.add(primarys.get(j));
						}
					}
				}
			}
		}
		// 无缓存菜单时默认加入三个图标
		if (navMenus.size() == 0) {
			// When nothing matched, three fixed entries are shown: Account, Activity and the
			// individualization entry, which has an empty menu name.
			navMenus.add(new MobileNavMenu("Account",LocaleStrings.get("account"), "", "E421", false));
			navMenus.add(new MobileNavMenu("Activity", LocaleStrings.get("activity"), "", "E878", false));
			navMenus.add(new MobileNavMenu("",LocaleStrings.get("individualization"), "", "E145", false));
		} else {
			// 新增自定义图标
			navMenus.add(new MobileNavMenu("", LocaleStrings.get("individualization"), "", "E145", false));

			// 补齐不满行的菜单
			MobileNavMenu virtualMenu = new MobileNavMenu("", "", "", "", false);
			// Pads with blank entries to a multiple of three so the last grid row is full. For
			// example, three matched menus plus the individualization entry make 4, and 4 % 3 ==
			// 1, so two blanks bring it to 6. The same blank instance is added twice.
			if (navMenus.size() % 3 == 1) {
				navMenus.add(virtualMenu);
				navMenus.add(virtualMenu);
			} else if (navMenus.size() % 3 == 2) {
				navMenus.add(virtualMenu);
			}

		}

		// The adapter receives prefs, this fragment and the panel. The request-code 10001 result
		// handled in onActivityResult rewrites its data and the cached names.
		menuAdapter = new GridViewAdapter(mainActivity, navMenus, prefs, this, currentPanel);
		menuGridView.setAdapter(menuAdapter);

		lineLayout.addView(component);
	}

	// 数字组件
	private void addNumberComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		// Number tiles use the generic tile, where addCommonComponent registers their text view
		// and fills it from the cached maps.
		addCommonComponent(layout, content, lineLayout);
	}

	// 模块组件
	private void addModuleComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		addCommonComponent(layout, content, lineLayout);
	}

	// 快捷组件
	private void addQuickComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		addCommonComponent(layout, content, lineLayout);
	}

	// 新增指标组件
	private void addTargetComponent(final Layout layout, final Content content,
			final LinearLayout lineLayout) {
		// params
		RequestParams params = new RequestParams();
		// Fetches the target table for this component id and builds its view only when the reply
		// arrives. Its position within the row therefore depends on when that reply comes back
		// compared with other asynchronous components.
		String componentId = content.getComponentId();
		params.put("ids", componentId);

		HttpUtils.request("mobileHome/getTargetCompData",
	               params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseText) {

						LogUtils.d("getTargetCompData", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							try {
								JSONObject responseObj = new JSONObject(
										responseText);
								// Only the first element of the "success" array is used. An empty
								// array makes getJSONObject(0) throw JSONException, which is
								// caught, so no view is added.
								if (responseObj.has("success")) {

									JSONArray successArr = responseObj
											.getJSONArray("success");

									// 获取到指标table数据
									final String title = content.getName();
									final String targetId = successArr
											.getJSONObject(0).getString("id");
									final String targetValue = successArr
											.getJSONObject(0)
											.getString("value");
									// The element's value is itself a JSON string and is parsed
									// again to reach tableHtml.
									JSONObject targetTable = new JSONObject(
											targetValue);

									String tableHtml = targetTable
											.getString("tableHtml");

									View component = LayoutInflater.from(
											mainActivity)
											.inflate(
													R.layout.new_home_page_chart_table_component_layout,
													null);
									TextView chartTitle = (TextView) component
											.findViewById(R.id.home_page_chart_table_title_tv);
									WebView chartObject = (WebView) component
											.findViewById(R.id.home_page_chart_table_webview);
									ImageView fullScreenView = (ImageView) component
											.findViewById(R.id.home_page_chart_table_title_full_screen_iv);

									chartTitle.setText(title);

									final String html = tableHtml;

									// 全屏事件
									fullScreenView
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View arg0) {
													// 跳转全屏 targetTable 没有bean 传json串
													Intent intent = null;
													// The full-screen view gets the raw table HTML plus
													// the id and name, since target tables have no bean;
													// both table flags are set.
													intent = new Intent(
															mainActivity,
															ChartViewFullScreenActivity.class);
													intent.putExtra(
															"targetTableValue",
															html);
													intent.putExtra("targetId",
															targetId); // 供js结构返回交互用
													intent.putExtra(
															"targetName", title); // 供js结构返回交互用
													intent.putExtra(
															"isTableChart",
															true);
													intent.putExtra(
															"isTargetTableChart",
															true);
													startActivity(intent);
												}
											});

									LinearLayout.LayoutParams webviewLayout = (LinearLayout.LayoutParams) chartObject
											.getLayoutParams();
									// Target tables get a fixed 1000 px WebView height, whereas
									// chart tables size theirs by row count.
									int webHeight = 1000;
									webviewLayout.height = webHeight;
									chartObject.setLayoutParams(webviewLayout);

									// Wraps the table HTML in the shared template from
									// StatisticAnalysisActivity via String.format.
									String html2 = String
											.format(StatisticAnalysisActivity
													.getTableHtmlTemplate(mainActivity),
													tableHtml);// tableHtml

									chartObject
											.getSettings()
											.setDefaultTextEncodingName("UTF -8");
									chartObject.getSettings()
											.setJavaScriptEnabled(true);

									// Exposes a DecoObject built with the target id and title to
									// page script under the name decoObject, which needs the
									// JavaScript setting enabled above.
									chartObject.addJavascriptInterface(
											new DecoObject(mainActivity,
													targetId, title),
											"decoObject");// 注册方法交互

									chartObject.loadData(html2,
											"text/html; charset=UTF-8", null);

									// While a finger is down or moving, the WebView keeps the
									// gesture and pull-to-refresh and load-more are turned off. On
									// ACTION_UP or ACTION_CANCEL both are restored. Returning
									// false lets the WebView still process the event.
									chartObject
											.setOnTouchListener(new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v,
														MotionEvent event) {
													/**
													 * 解决冲突办法,强行控制
													 * requestDisallowInterceptTouchEvent
													 * true为不允许ScrollView
													 * 截断点击事件,false反之
													 * */
													if (event.getAction() == MotionEvent.ACTION_UP
															|| event.getAction() == MotionEvent.ACTION_CANCEL) {
														((WebView) v)
																.requestDisallowInterceptTouchEvent(
																		false);
														scrollView
																.setRefreshEnabled(true);// 设置加载刷新可用
														scrollView
																.setLoadMoreEnabled(true);// 设置加载更多可用
													} else {
														((WebView) v)
																.requestDisallowInterceptTouchEvent(
																		true);
														scrollView
																.setRefreshEnabled(false);
														scrollView
																.setLoadMoreEnabled(false);
													}
													return false;
												}
											});
									chartObject.reload();

									// 将当前的需要添加的组件添加进workspace
									lineLayout.addView(component);
								}
							} catch (JSONException e) {
								// A malformed reply only prints the stack trace; no component is
								// added.
								e.printStackTrace();
							}

						} 
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable arg3) {
						super.onFailure(statusCode, headers, responseBody, arg3);
					}

				});

	}

	// 图表组件
	private void addChartComponent(Layout layout, Content content,
			LinearLayout lineLayout) {
		// params
		RequestParams params = new RequestParams();
		// TABLE components parse the "success" array as ChartTableBean and others as
		// ChartSuccessBean. In both cases only the first element reaches addChartView.
		String componentId = content.getComponentId();
		params.put("ids", componentId);

		HttpUtils.request("mobileHome/getChartCompData",
	               params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseText) {

						LogUtils.d("getChartCompData", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							try {
								JSONObject responseObj = new JSONObject(
										responseText);
								if (responseObj.has("success")) {

									JSONArray successArr = responseObj
											.getJSONArray("success");

									String specificType = content
											.getSpecificType();

									// 判断是bean 还是tablebean
									if (specificType != null
											&& "TABLE"
													.equals(specificType)) {
										List<ChartTableBean> tableList = JsonUtils
												.fromJson(successArr
														.toString(),
														new TypeToken<List<ChartTableBean>>() {
														});
										// 添加当前图表组件
										addChartView(layout, content,
												lineLayout, null,
												tableList.get(0));
									} else {
										List<ChartSuccessBean> data = JsonUtils
												.fromJson(successArr
														.toString(),
														new TypeToken<List<ChartSuccessBean>>() {
														});

										String id = data.get(0)
												.getId();// id

										// 添加当前图表组件
										addChartView(layout, content,
												lineLayout, data.get(0),
												null);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	// 添加"公告"
	private void addNoticeComponent(final Layout layout,
			final Content content, final LinearLayout lineLayout) {
		// params
		RequestParams params = new RequestParams();
		// The notice request is keyed by the panel id rather than by a component id.
		params.put("id", currentPanel.getId());

		HttpUtils.request("mobileHome/getNoticeCompData",
	               params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessageOrDefault(responseText, ""),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.hasField(responseText, "success")) { // 请求成功
							// The "success" field is extracted as text and parsed as a list of
							// notices, which may be empty.
							String success = JsonUtils.getField(responseText,
									"success");
							List<NoticeSuccessBean> data = JsonUtils
									.fromJson(success,
											new TypeToken<List<NoticeSuccessBean>>() {
											});

							addNoticeView(layout, content, lineLayout, data);// 添加公告视图
						} 
						
					}
				});

	}

	// 添加公告视图
	private void addNoticeView(Layout layout, Content content,
			LinearLayout lineLayout, List<NoticeSuccessBean> noticeScrollList) {

		// Builds a pager of notices with one indicator dot per notice, or shows a no-data message
		// when the list is null or empty.
		View component = LayoutInflater.from(mainActivity).inflate(
				R.layout.new_home_page_notice_component_layout, null);
		RelativeLayout pagerLayout = (RelativeLayout) component
				.findViewById(R.id.new_home_page_notice_component_view); // pagerview
																			// 布局
		LinearLayout showPointLayout = (LinearLayout) component
				.findViewById(R.id.new_home_page_notice_component_show_point_layout);// 存储显示公告条数布局
		LinearLayout noNoticeLayout = (LinearLayout) component
				.findViewById(R.id.new_home_page_notice_component_no_data_layout);
		TextView nodataText = (TextView) component
				.findViewById(R.id.new_home_page_notice_component_no_data);

		noticePointLayout = (LinearLayout) component
				.findViewById(R.id.new_home_page_notice_component_show_point); // 显示公告小圆点
		TextView titleView = (TextView) component
				.findViewById(R.id.new_home_page_notice_component_title); // 标题
		TextView moreNotice = (TextView) component
				.findViewById(R.id.new_home_page_notice_component_more_notice);

		titleView.setText(content.getName());
		moreNotice.setText(LocaleStrings.get("menu.more")+ content.getName()); 

		// 判断是否有公告数据
		if (null == noticeScrollList || noticeScrollList.size() <= 0) {
			// 显示无公告界面
			noNoticeLayout.setVisibility(View.VISIBLE);
			// The list is swapped for an empty one, so the loop below adds no pages or dots and
			// the adapter reports zero.
			showPointLayout.setVisibility(View.GONE);
			nodataText.setText(LocaleStrings.get("withoutNotice")); 
			noticeScrollList = new ArrayList<NoticeSuccessBean>();
		} else { // 有公告界面
			showPointLayout.setVisibility(View.VISIBLE);
			noNoticeLayout.setVisibility(View.GONE);
		}

		// 初始化滚动条
		noticeViews = new ArrayList<View>();
		// These fields are shared with NoticePagerAdapter and PageChangeListener, so they describe
		// the notice component built last.
		noticePageIndex = 0;

		int i = 0;

		// 添加公告视图到观察者
		for (final NoticeSuccessBean scroll : noticeScrollList) {

			View noticeItem = buildNoticeItem(scroll);
			noticeViews.add(noticeItem);

			// 为显示公告的点中间添加空格间隔
			View spaceView = new View(mainActivity);
			// Each dot is a 12 by 12 px view with a 12 px left margin. Only the first starts
			// enabled, and pointer_selector draws the enabled and disabled states.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(12,
					12);
			parms.leftMargin = 12;
			spaceView.setLayoutParams(parms);
			spaceView.setEnabled(i == 0 ? true : false);
			spaceView.setBackgroundResource(R.drawable.pointer_selector);
			noticePointLayout.addView(spaceView);
			i++;
		}

		ViewPager vp = (ViewPager) component
				.findViewById(R.id.new_home_page_notice_component_view_pager);
		// adapter
		NoticePagerAdapter adapter = new NoticePagerAdapter();
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new PageChangeListener()); // 绑定滑动事件
		vp.setCurrentItem(0);

		// 新增更多公告事件 --- 跳转到主页面、公告界面
		moreNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// "More" opens the Fresh fragment of MainWorkActivity filtered to freshType 3 and
				// labelled with the localized notice name.
				Intent intent = new Intent(mainActivity, MainWorkActivity.class);
				intent.putExtra("fragment", "Fresh");

				// 拼接wisesql语句
				intent.putExtra("homeFilterSql", " freshType='3' ");
				intent.putExtra("homeFilterName", LocaleStrings.get("freshTypeNotice"));
				startActivity(intent);
			}
		});

		// 将当前的需要添加的组件添加进workspace
		lineLayout.addView(component);

	}

	// 构造一个公告项
	private View buildNoticeItem(final NoticeSuccessBean item) {
		// Inflates one notice page and fills in the author, time, type label, content and
		// deadline; tapping the page opens the detail screen.
		View noticeItem = LayoutInflater.from(mainActivity).inflate(
				R.layout.item_notice_data_view, null);
		LinearLayout clickLayout = (LinearLayout) noticeItem
				.findViewById(R.id.item_notice_data_view_item_click);// 整个内容的线性布局
		RoundedImageView myAvatar = (RoundedImageView) noticeItem
				.findViewById(R.id.item_notice_data_view_head_img); // 头像
		TextView OwningUser = (TextView) noticeItem
				.findViewById(R.id.item_notice_data_view_OwningUser);// 记录来自人
		TextView modifedOn = (TextView) noticeItem
				.findViewById(R.id.item_notice_data_view_tvCreatedOn);// 产生评论时间
		TextView systemType = (TextView) noticeItem
				.findViewById(R.id.item_notice_data_view_systemTypeCode);// 评论类型
																			// 跟进
																			// 邮件
																			// 活动
																			// 任务
		AtAndFaceTextView content = (AtAndFaceTextView) noticeItem
				.findViewById(R.id.item_notice_data_view_tvContent);// 产生内容
		TextView endTime = (TextView) noticeItem
				.findViewById(R.id.item_notice_data_view_end_time);

		// 点击跳转到详情
		clickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mainActivity, FreshDetailActivity.class);
				intent.putExtra("activityId", item.getActivityId());
				intent.putExtra("systemType", item.getSystemCode());
				intent.putExtra("eventMsgParam", "eventMsgParam");
				startActivity(intent);
			}
		});

		// 头像
		String avatar = item.getMyAvatar();
		loadAvatar(mainActivity, avatar, myAvatar);
		OwningUser.setText(item.getOwningUser());
		modifedOn.setText(item.getModifiedOn());
		systemType.setText(item.getSystemLabel()); // 跟进 邮件 活动 任务
		content.setText(item.getContent());
		// The localized byTheEndOf pattern takes the notice deadline as its argument.
		endTime.setText(String.format(LocaleStrings.get("byTheEndOf"), item.getNoticeDeadline()));// 公告结束时间
		return noticeItem;
	}

	// 加载头像
	private static void loadAvatar(Context context, String imageUrl, ImageView iv) {
		// A null or empty URL skips loading and leaves the view's current image. Otherwise
		// default_avatar serves as both the placeholder and the error image.
		if (imageUrl != null && !"".equals(imageUrl)) {
			ImageLoader.loadImage(context, iv, imageUrl,
					R.drawable.default_avatar,
					R.drawable.default_avatar);
		}
	}

	// 加载日历
	private void addCalendarComponent(Layout layout, Content content,
			LinearLayout lineLayout) {

		// 设置日期日历显示
		View component = LayoutInflater.from(mainActivity).inflate(
				R.layout.calendar_event_week_view_layout, null);
		// Builds the calendar tile. After the views are found and sized, the listeners are bound,
		// calendarFilter is narrowed to the current user's owningUser, and the current week's
		// events are loaded.
		component.setBackgroundResource(R.drawable.common_content_layout_bg);// 背景
		calendarListView = (ListView) component
				.findViewById(R.id.calendar_event_week_view_listview);
		dateText = (TextView) component
				.findViewById(R.id.calendar_event_week_view_date_text);
		weekText = (TextView) component
				.findViewById(R.id.calendar_event_week_view_week_text);
		todayText = (TextView) component
				.findViewById(R.id.calendar_event_week_view_tv_today);
		leftArrow = (ImageView) component
				.findViewById(R.id.calendar_event_week_view_iv_left);
		rightArrow = (ImageView) component
				.findViewById(R.id.calendar_event_week_view_iv_right);
		weekDateView = (WeekDateView) component
				.findViewById(R.id.calendar_event_week_view_weekDateView);
		LinearLayout moreLayout = (LinearLayout) component
				.findViewById(R.id.calendar_event_week_view_more_layout);
		TextView moreBtn = (TextView) component
				.findViewById(R.id.calendar_event_week_view_more_btn);
		moreBtn.setText(LocaleStrings.get("viewMore")); 

		moreLayout.setVisibility(View.VISIBLE);

		// Width is the 12-column grid cell times the layout width, using integer division. For
		// example, a 1080 px screen gives (1080 - 12) / 12 = 89, and width 6 gives 534 px.
		int width = (DeviceInfo.getScreenWidth(mainActivity) - 12) / 12
				* layout.getWidth();
		// 780 px matches the row height that renderLayout gives calendar rows.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, 780);// 设置高度
		p.setMargins(4, 0, 4, 0);
		component.setLayoutParams(p);
		component.setBackgroundResource(R.drawable.home_item_selector);// 背景

		// 绑定日期、星期文本
		weekDateView.setTextView(dateText, weekText);

		// 日历更多-日历
		moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mainActivity,
						CalendarEventActivity.class);
				mainActivity.startActivity(intent);
			}
		});

		// 绑定日历按钮点击事件
		bindWeekCalendarListeners();
		// 默认获取当前用户日历事件
		calendarFilter = String.format(
				"(systemTypeCode {not in (3,5,6)}) and (owningUser='%s') ",
				WiseApplication.getUserId());
		// 获取日历事件
		loadCalendarEvents((String) null, (String) null, true);

		// 将当前的需要添加的组件添加进workspace
		lineLayout.addView(component);
	}

	// 加载普通组件
	private void addCommonComponent(Layout layout, final Content content,
			LinearLayout lineLayout) {

		// Generic tile used by NUMBER, MODULE, QUICK and most SPECIAL keys. It sizes itself on the
		// 12-column grid and adds a left margin for any gap after the previous tile in the row.
		String type = content.getType();
		String componentKey = content.getKey();

		View component = LayoutInflater.from(mainActivity).inflate(
				R.layout.home_page_component_layout, null);

		LinearLayout linearLayout = (LinearLayout) component
				.findViewById(R.id.home_page_component_layout);
		GoogleIconTextView iconView = (GoogleIconTextView) component
				.findViewById(R.id.home_page_component_layout_icon);
		TextView nameView = (TextView) component
				.findViewById(R.id.home_page_component_layout_name_tv);
		TextView contentView = (TextView) component
				.findViewById(R.id.home_page_component_layout_number_count);
		ImageView scanQrCodeImage = (ImageView) component
				.findViewById(R.id.home_page_component_layout_scan_iv);

		int screenWidth = DeviceInfo.getScreenWidth(mainActivity);
		// Same grid cell as the calendar: a 1080 px screen gives 89 px per column, so width 3 is
		// 267 px.
		int Grid = (screenWidth - 12) / 12;// 网格
		int minTop = Grid * layout.getTop();// top

		int minLeft = layout.getLeft();// left

		int height = DensityUtil.dip2px(mainActivity, 90f);// 默认高度
		int width = Grid * layout.getWidth();// width

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				width, height);

		// 有偏移时加左边距
		if (minLeft > columnOffset) { // left 大于列偏移距离
			// The gap in columns times the cell size. For example, left 8 after an offset of 6
			// gives 2 × 89 = 178 px, plus the 1 px edge margin.
			int margin_left = (Grid * (minLeft - columnOffset));
			lparams.setMargins(margin_left + 1, 0, 1, 0);
		} else {
			lparams.setMargins(1, 0, 1, 0);
		}

		linearLayout.setLayoutParams(lparams);

		// 为特定组件添加边框背景色
		if ("NUMBER".equals(type)
				|| "MODULE".equals(type)
				|| ("SPECIAL".equals(type) && ("todoEvent"
						.equals(componentKey) || "workingNotiece"
						.equals(componentKey)))) {

			// Bordered style for number tiles, module tiles, and the to-do and work-notice tiles.
			linearLayout.setBackgroundResource(R.drawable.home_item_selector);
			nameView.setTextColor(mainActivity.getResources().getColor(
					R.color.dark_gray));
			iconView.setTextColor(mainActivity.getResources().getColor(
					R.color.genjin));
		}

		final String icon = content.getIcon();
		if ("NUMBER".equals(type)
				|| ("SPECIAL".equals(type) && ("todoEvent".equals(componentKey) || "workingNotiece"
						.equals(componentKey)))) {
			// Numeric tiles swap the icon for a count. The text view is registered under the
			// component id so refreshNumbers can update it when batch replies arrive.
			iconView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);

			// 将数字组件id与text对应
			numberTextViews.put(content.getComponentId(), contentView);
			// 数字组件在渲染框架时就读取，不在这里请求
			if (null != numberValues && numberValues.size() > 0 && numberValues.containsKey((content.getComponentId()))) {
				// A value from numberValues takes precedence, then one from notificationCounts;
				// otherwise "0" is shown until a reply replaces it.
				String number = numberValues.get(content.getComponentId());
				contentView.setText(number);
			} else if (null != notificationCounts
					&& notificationCounts.size() > 0
					&& notificationCounts.containsKey(content.getComponentId())) {
				String count = notificationCounts.get(content.getComponentId());
				contentView.setText(count);
			}else{
				contentView.setText("0");
			}
		} else if ("scanningCode".equals(content.getKey())) {
			// The two scan tiles show a fixed image instead of the icon font.
			iconView.setVisibility(View.GONE);
			scanQrCodeImage.setVisibility(View.VISIBLE);
			scanQrCodeImage.setBackgroundResource(R.drawable.home_page_scan4);
		} else if ("businessCardScanning".equals(content.getKey())) {
			iconView.setVisibility(View.GONE);
			scanQrCodeImage.setVisibility(View.VISIBLE);
			scanQrCodeImage.setBackgroundResource(R.drawable.home_page_scan3);
		} else if (icon != null && !"".equals(icon)) {
			iconView.setIconValue(icon);

		}

		nameView.setText(content.getName());

		component.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onComponentClick(arg0, content);
			}
		});

		// 将当前的需要添加的组件添加进workspace
		lineLayout.addView(component);
	}

	// 处理组件的打开操作
	private void onComponentClick(View component, final Content content) {

		// Routes a tile click by content type. SPECIAL tiles and permitted QUICK tiles go to
		// handleQuickAction; NUMBER and MODULE tiles go to navigateByEntity with and without the
		// filter; CHART clicks do nothing.
		String type = content.getType();
		// 特殊
		if ("SPECIAL".equals(type)) {
			handleQuickAction(component, content, true);
		} else if ("NUMBER".equals(type)) {
			// 数字的相应入口为实体表>几个数字智能菜单>列表
			navigateByEntity(content, true);
		} else if ("MODULE".equals(type)) {
			navigateByEntity(content, false);
		} else if ("QUICK".equals(type)) {

			Boolean privilege = content.getPrivilege();

			// A QUICK tile without the privilege shows a toast instead of opening.
			if (privilege) {
				handleQuickAction(component, content, false);
			} else {
				ToastUtils.showToast(mainActivity, LocaleStrings.get("noPrivilegeOperation"));
			}

		} else if ("CHART".equals(type)) {

		}
	}

	/**
	 * 根据Chart的类型展示相应的Chart
	 * 
	 * @param layout
	 * @param content
	 * @param lineLayout
	 * @param data
	 * @param tableBean
	 */
	private void addChartView(final Layout layout, final Content content,
			LinearLayout lineLayout, final ChartSuccessBean data,
			final ChartTableBean tableBean) {
		// Builds a chart tile: a no-data view when both beans are null, a WebView table for TABLE
		// components with data, a chart view for the supported chart types, and a not-supported
		// message otherwise.
		View component = LayoutInflater.from(mainActivity).inflate(
				R.layout.new_home_page_chart_component_layout, null);
		FrameLayout chartLayout = (FrameLayout) component
				.findViewById(R.id.new_home_page_chart_layout_data_chart); // 数据加载图表
		LinearLayout noDataLayout = (LinearLayout) component
				.findViewById(R.id.new_home_page_chart_layout_no_data_layout); // 无数据加载
		TextView noChartView = (TextView) component
				.findViewById(R.id.new_home_page_chart_layout_no_chart_view); // 无法显示的图表
		ImageView fullScreenView = (ImageView) component
				.findViewById(R.id.new_home_page_chart_layout_full_screen_iv);

		// 请求之后没有数据，直接返回没有数据
		if (data == null && tableBean == null) {
			noDataLayout.setVisibility(View.VISIBLE);
			chartLayout.setVisibility(View.GONE);
			fullScreenView.setVisibility(View.GONE);
			noChartView.setText(LocaleStrings.get("noDataForThisAnalysis"));
			lineLayout.addView(component);
		} else {
			String type = null;// 图表类型
			String tag = ""; // 图表名字
			String fieldType = ""; // 图表数据类型
			ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
			boolean isTrueDate = false;// 表格是否有数据标志
			String html = ""; // 表格赋值
			String specificType = content.getSpecificType();// 表格类型
			if (specificType != null && "TABLE".equals(specificType)
					&& tableBean != null) {
				// A table counts as having data unless its HTML is empty or contains the server's
				// no-data marker text.
				type = tableBean.getValue().getType();
				html = (String) tableBean.getValue().getResult()
						.get("table");
				isTrueDate = (StringUtils.isEmpty(html) || html
						.contains("此分析暂无数据")) ? false : true;
				tag = tableBean.getValue().getPortalName();
			} else if (data != null) {
				type = data.getValue().getType();
				resultList = data.getValue().getResult();
				tag = data.getValue().getSName();
				fieldType = data.getValue().getFieldType();
			}

			// When neither bean yields a type, nothing is added to the row.
			if (type != null) {
				noDataLayout.setVisibility(View.GONE);
				chartLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 1200);
				LinearLayout ll = new LinearLayout(mainActivity);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(llp);
				ll.setPadding(0, 0, 0, 0);

				// Requires both the chart type and the component's specificType to be TABLE, and
				// the table to have data. A TABLE type without data falls through to the final
				// branch and shows the not-supported message.
				if ("TABLE".equals(type) && specificType != null
						&& "TABLE".equals(specificType) && isTrueDate) {
					View component2 = null;
					component2 = LayoutInflater.from(mainActivity)
							.inflate(
									R.layout.new_home_page_chart_table_component_layout,
									null);
					TextView chartTitle = (TextView) component2
							.findViewById(R.id.home_page_chart_table_title_tv);
					WebView chartObject = (WebView) component2
							.findViewById(R.id.home_page_chart_table_webview);
					ImageView fullScreenView2 = (ImageView) component2
							.findViewById(R.id.home_page_chart_table_title_full_screen_iv);

					chartTitle.setText(tag);

					// countOccurrences starts at 1, so a table with 5 closing row tags gives 6 ×
					// 50dp. The height is then capped at 1000 px.
					int rowsNum = countOccurrences(html, "</tr>");
					int webHeight = rowsNum * DensityUtil.dip2px(mainActivity, 50);
					webHeight = webHeight < 1000 ? webHeight : 1000;
					LinearLayout.LayoutParams webviewLayout = (LinearLayout.LayoutParams) chartObject
							.getLayoutParams();
					webviewLayout.height = webHeight;
					chartObject.setLayoutParams(webviewLayout);

					final ChartTableBean sendTableBean = tableBean;
					fullScreenView2
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mainActivity,
											ChartViewFullScreenActivity.class);
									intent.putExtra("tableSuccessBean",
											sendTableBean);
									intent.putExtra("isTableChart", true);
									startActivity(intent);
								}
							});

					String html2 = String.format(StatisticAnalysisActivity
							.getTableHtmlTemplate(mainActivity), html);// html初始赋值

					chartObject.getSettings().setDefaultTextEncodingName(
							"UTF -8");
					chartObject.getSettings().setJavaScriptEnabled(true); // 有onlcick 必须js
					// The table id and tag are handed to page script through DecoObject.
					chartObject.addJavascriptInterface(new DecoObject(
							mainActivity, tableBean.getId(), tag),
							"decoObject");

					chartObject.loadData(html2, "text/html; charset=UTF-8",
							null);
					// Same gesture handover as the target table: the WebView keeps touches until
					// release, and refresh and load-more stay paused in the meantime.
					chartObject
							.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v,
										MotionEvent event) {
									/**
									 * 解决冲突办法,强行控制
									 * requestDisallowInterceptTouchEvent true为不允许ScrollView
									 * 截断点击事件,false反之
									 * */
									if (event.getAction() == MotionEvent.ACTION_UP
											|| event.getAction() == MotionEvent.ACTION_CANCEL) {
										((WebView) v)
												.requestDisallowInterceptTouchEvent(
														false);
										scrollView.setRefreshEnabled(true);// 设置加载刷新可用
										scrollView.setLoadMoreEnabled(true);// 设置加载更多可用
									} else {
										((WebView) v)
												.requestDisallowInterceptTouchEvent(
														true);
										scrollView
												.setRefreshEnabled(false);
										scrollView
												.setLoadMoreEnabled(false);
									}
									return false;
								}
							});
					chartObject.reload();

					// 将当前的需要添加的组件添加进workspace
					lineLayout.addView(component2);
				} else if ("BAR".equals(type)
						|| "GROUPED_BAR".equals(type)

						|| "BAR2".equals(type)
						|| "GROUPED_BAR2".equals(type)

						|| "STACKED_BAR".equals(type)
						|| "STACKED_BAR2".equals(type)

						|| "ORDER".equals(type)) {
					// The bar-family and ORDER types share buildChartModel. The component id set
					// on the view comes back in the move-over message, which drives drill-down.
					AAChartView chart2 = new AAChartView(mainActivity);
					chart2.setComponentId(content.getComponentId());// 设置id，供鼠标移动交互
					AAChartModel barChartModel2 = ChartModelBuilder
							.buildChartModel(type, resultList, content, tag,
									fieldType);
					chart2.aa_drawChartWithChartModel(barChartModel2);
					chart2.setLayoutParams(lp);
					chart2.setOnTouchListener(chartTouchListener);
					chart2.setAAChartViewCallBack(this);// 设置点击回调
					ll.addView(chart2);
				} else if ("PIE".equals(type)) {
					AAChartView chart3 = new AAChartView(mainActivity);
					AAChartModel barChartModel3 = ChartModelBuilder
							.buildPieChartModel(content, tag, resultList);
					// Slice names are copied in result order from each row's "name" key and handed
					// to the view.
					List<String> resultName = new ArrayList<String>();
					for (int i = 0; i < resultList.size(); i++) {
						resultName.add((String) resultList.get(i).get("name"));
					}
					chart3.setResultName(resultName);
					chart3.setComponentId(content.getComponentId());// 设置id，供鼠标移动交互
					chart3.setLayoutParams(lp);
					chart3.aa_drawChartWithChartModel(barChartModel3);
					chart3.setOnTouchListener(chartTouchListener);
					chart3.setAAChartViewCallBack(this);// 设置点击回调
					ll.addView(chart3);

				} else if ("FUNNEL".equals(type)) {
					AAChartView chart4 = new AAChartView(mainActivity);
					AAChartModel barChartModel4 = ChartModelBuilder
							.buildFunnelChartModel(content, tag, resultList);
					List<String> resultName = new ArrayList<String>();
					for (int i = 0; i < resultList.size(); i++) {
						resultName.add((String) resultList.get(i).get("name"));
					}
					chart4.setResultName(resultName);
					chart4.setComponentId(content.getComponentId());// 设置id，供鼠标移动交互
					chart4.setLayoutParams(lp);
					chart4.aa_drawChartWithChartModel(barChartModel4);
					chart4.setOnTouchListener(chartTouchListener);
					chart4.setAAChartViewCallBack(this);// 设置点击回调
					ll.addView(chart4);
				} else if ("STACKED_LINE".equals(type) || "LINE".equals(type)) {
					AAChartView chart6 = new AAChartView(mainActivity);
					AAChartModel barChartModel6 = ChartModelBuilder
							.buildChartModel(type, resultList, content, tag,
									fieldType);
					chart6.setComponentId(content.getComponentId());
					chart6.setLayoutParams(lp);
					chart6.aa_drawChartWithChartModel(barChartModel6);
					chart6.setOnTouchListener(chartTouchListener);
					chart6.setAAChartViewCallBack(this);// 设置点击回调
					ll.addView(chart6);

				} else {
					// 暂时无法支持的Chart类型
					noDataLayout.setVisibility(View.VISIBLE);
					chartLayout.setVisibility(View.GONE);
					noChartView
							.setText(LocaleStrings.get("notSupportThisAnalysisTypeOrNoData"));// 新增没有描述
					lineLayout.addView(component);
					// Returns before the full-screen binding below, so the message tile has no
					// full-screen action.
					return;
				}

				// Reached by the table branch as well as the chart branches; in the table case
				// data is null and ll holds no chart.
				fullScreenView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openChartFullScreen(data, content);
					}
				});

				// Clears the holder before adding, so the frame holds only ll.
				chartLayout.removeAllViews();
				chartLayout.addView(ll);

				lineLayout.addView(component);
			}

		}

	}
	
	private void openChartFullScreen(ChartSuccessBean bean,
			final Content content) {
		// Passes the chart bean, the content and isTableChart false to the full-screen activity.
		Intent intent = null;
		intent = new Intent(mainActivity,
				ChartViewFullScreenActivity.class);
		intent.putExtra("chartSuccessBean", bean);
		intent.putExtra("content", content);
		intent.putExtra("isTableChart", false); // 不是表格

		startActivity(intent);
	}

	// 统计 str2 在 str1 中出现的次数, 从 1 开始计数
	public int countOccurrences(String str1, String str2) {
		// Counts every start index where str2 matches, overlaps included, on top of a base of 1.
		// For example, "<tr></tr><tr></tr>" with "</tr>" finds 2 matches and returns 3; a str1
		// shorter than str2 returns 1.
		int x = 1;
		for (int i = 0; i <= str1.length() - str2.length(); i++) {
			if (str1.substring(i, str2.length() + i).equals(str2)) {
				x++;
			}
		}

		return x;
	}

	// 加载数字组件
	private void loadNumberComponent(List<Data> homeData,
			final Content content, final TextView contentText) {
		// Works in two modes. With a non-null list it requests every NUMBER id in one call, with
		// the ids joined by trailing commas such as "12,15,". With null it requests only the id of
		// content.
		RequestParams params = new RequestParams();
		StringBuffer rpid = new StringBuffer();

		if (null != homeData && homeData.size() >= 0) {
			for (Data data : homeData) {
				String type = data.getContent().getType();
				// 获取单个数字组件
				if ("NUMBER".equals(type)) {
					// 获取到组件id
					rpid.append(data.getContent().getComponentId());
					rpid.append(",");
				}
			}

			// 一次请求多个数字组件
			params.put("ids", rpid.toString());
		} else {
			// 只请求单一数字组件
			params.put("ids", content.getComponentId());
		}

		HttpUtils.request("mobileHome/getNumberCompData",
	               params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseText) {

						LogUtils.d("getNumberCompData", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							try {
								JSONObject jsonObj = new JSONObject(
										responseText);
								if (jsonObj.has("success")) {
									JSONObject success = jsonObj
											.getJSONObject("success");

									// With no target view, the whole map becomes numberValues.
									// Otherwise only the value for content's id is written into
									// contentText, and numberValues is left unchanged.
									if (null == content || null == contentText) {
										// 全局存储所有数字组件的值
										numberValues = JsonUtils.fromJson(success
												.toString(),
												new TypeToken<Map<String, String>>() {
												});

									} else {
										// 获取绘制数字的map
										Map<String, String> numberMap = JsonUtils
												.fromJson(success.toString(),
														new TypeToken<Map<String, String>>() {
														});
										String number = numberMap
												.get(content.getComponentId());
										contentText.setText(number);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 
					}
				});
	}

	/**
	 * 根据实体名称导航到指定页面
	 * 
	 * @param isMenu
	 *            是否是数字组件或智能菜单导航, 如果是false 则为模块导航
	 */
	private void navigateByEntity(Content content, boolean isMenu) {
		// Opens the screen for the content's entity. isMenu true (NUMBER tiles and drill-down)
		// carries the content's filter SQL and name; false (MODULE tiles) carries neither.
		String entityName = content.getEntityName();
		Intent intent = null;

		if ("Account".equals(entityName) || "Contact".equals(entityName)) {
			if (isMenu) {
				intent = new Intent(mainActivity,
						AccountOrContactListActivity.class);
				intent.putExtra("homeFilterSql", content.getFilterSql());
				intent.putExtra("homeFilterName", content.getName());
				//客户、联系人结合  注意逻辑问题 实体名Account | Contact
				intent.putExtra("entityName", entityName);
				startActivity(intent);
			} else {
				// Module clicks on Account or Contact first check the read-contact privilege.
				checkReadContactAndOpen(entityName);
			}
		} else {
			// The remaining entities map to fixed screens or fragment tags; anything unlisted
			// falls through to CustomizeActivity with the entity name.
			if ("Document".equals(entityName)) {
				intent = new Intent(mainActivity, FileActivity.class);
			} else if ("Fresh".equals(entityName)) {
				intent = new Intent(mainActivity, MainWorkActivity.class);
				intent.putExtra("fragment", "Fresh");
			} else if ("Activity".equals(entityName)) {
				intent = new Intent(mainActivity, MainWorkActivity.class);
				intent.putExtra("fragment", "EventListInformation");
			} else if ("Task".equals(entityName) || "Approval".equals(entityName)) {
				intent = new Intent(mainActivity, MainWorkActivity.class);
				intent.putExtra("fragment", entityName);
			} else if("AccountPool".equals(entityName)){
				intent = new Intent(mainActivity, CRMActivity.class);
				intent.putExtra("entityName", "AccountPool");
			} else if ("Attendance".equals(entityName)) {// 跳到考勤
				intent = new Intent(mainActivity, FragmentsStorageActivity.class);
				intent.putExtra("flag", "2");
			} else if ("User".equals(entityName)) {
				intent = new Intent(mainActivity, FragmentsStorageActivity.class);
				intent.putExtra("flag", "3");
			} else if ("Notification".equals(entityName)) {
				intent = new Intent(mainActivity, MyMessageActivity.class);
			}else if("EventCalendar".equals(entityName)) {
				intent = new Intent(mainActivity, CalendarEventActivity.class);
			}else {
				intent = new Intent(mainActivity, CustomizeActivity.class);
				intent.putExtra("entityName", entityName);
			}

			if (isMenu) {// 如果不是菜单 不传递筛选条件
				intent.putExtra("homeFilterSql", content.getFilterSql());
				intent.putExtra("homeFilterName", content.getName());
			}
			mainActivity.startActivity(intent);
		}
	}

	// 处理快捷项的操作
	private void handleQuickAction(View component, final Content content,
			boolean isSpecial) {

		// Non-special QUICK tiles open a creation screen for their entity, while special tiles
		// dispatch on their key.
		final String entityName = content.getEntityName();
		if (!isSpecial) {// 不是特殊快速组件
			if ("Task".equals(entityName)) {
				// Task creation uses system type 4 with the localized task label.
				openCreateEvent(entityName, 4, LocaleStrings.get("activityTypeTask"));// 4-任务
			} else if ("Approval".equals(entityName) || "Activity".equals(entityName) || "Fresh".equals(entityName)) {
				//审批
				final List<CreateEventItemInfo> menu = content.getMenu();

				// Shows the content's own menu. A click compares the clicked view's tag with each
				// item label, and every matching item opens a creation screen, using its menu URL
				// value as the system type.
				QuickActionPopup.showMenuPopup(component.getContext(),
						component, menu, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								for (CreateEventItemInfo item : menu) {
									if (v.getTag().equals(item.getMenuLabel())) {
										openCreateEvent(entityName,
												item.getMenuURL(),
												item.getMenuLabel());
									}
								}
							}
						});
			} else if ("Account".equals(entityName)) {
				Intent intent = new Intent(mainActivity,
						AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivity(intent);
			} else if ("Contact".equals(entityName)) {
				Intent intent = new Intent(mainActivity, ContactDetailActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivity(intent);
			} else {
				Intent intent = new Intent(mainActivity, GenericActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("pageStatus", "NEWPAGE");
				mainActivity.startActivity(intent);
			}
		} else {// 特殊快速组件

			String componentKey = content.getKey();
			Intent intent = null;
			if ("scanningCode".equals(componentKey)) {

				intent = new Intent();
				intent.setClass(mainActivity, ZxingQRcodeScanActivity.class);
				intent.putExtra("scanFromAction", LocaleStrings.get("scanQRCodeLogin")); // 扫一扫登陆
				// The scanned text comes back to onActivityResult under RESULT_QR_CODE.
				startActivityForResult(intent, RESULT_QR_CODE);// 扫拓展页面，返回相应的结果

			} else if ("nearAccount".equals(componentKey)) {
				intent = new Intent();
				intent.putExtra("city", "");
				intent.putExtra("address", "");
				intent.putExtra("accountName", "");
				intent.putExtra("isFromHomePage", true);
				ActivityTransition.startWithAnimation(intent, mainActivity,
						NewNearbyLocationActivity.class);
			} else if ("businessCardScanning".equals(componentKey)) { // 名片扫描
				startActivity(new Intent(mainActivity,
						CamcardScanningByBaiduActivity.class));
				ActivityTransition.applyTransition(mainActivity);
			} else if ("attendance".equals(componentKey)) {
				intent = new Intent(mainActivity, FragmentsStorageActivity.class);
				intent.putExtra("flag", "2");
				mainActivity.startActivity(intent);
			} else if ("todoEvent".equals(componentKey)) {
				intent = new Intent(mainActivity,
						CommissionEventMsgActivity.class);
				mainActivity.startActivity(intent);
			} else if ("workingNotiece".equals(componentKey)) {
				intent = new Intent(mainActivity, MyMessageActivity.class);
				mainActivity.startActivity(intent);
			}

		}
	}

	// 检测是否有阅读联系人权限
	private void checkReadContactAndOpen(final String entityType) {
		// Asks for the read-contact privilege only; key 602 in the reply sets the flag.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.request("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity, JsonUtils.getErrorMessageOrDefault(responseText, ""),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功

							Map<Integer, Boolean> privileges = JsonUtils.fromJson(
									responseText,new TypeToken<Map<Integer, Boolean>>() {});
							// Stays false when the reply map is null.
							boolean canReadContact = false;
							if (privileges != null) {
								canReadContact = privileges
										.get(602);
							}
							// 跳转联系人界面
							if ("Account".equals(entityType)) {
								// The account list opens whatever the flag says and receives the
								// flag; the contact list is refused with a toast when the
								// privilege is missing.
								Intent intent = new Intent(mainActivity, CRMActivity.class);
								intent.putExtra("flag", "client");
								intent.putExtra("isReadContact", canReadContact);
								mainActivity.startActivity(intent);
							} else if ("Contact".equals(entityType)) {
								if (!canReadContact) {
									Toast.makeText(mainActivity, LocaleStrings.get("noPrivilegeOperation"), Toast.LENGTH_SHORT).show();
									return;
								}

								Intent intent = new Intent(mainActivity,CRMActivity.class);
								intent.putExtra("flag", "contacter");
								intent.putExtra("isReadContact",canReadContact);
								mainActivity.startActivity(intent);
							}
						}
					}
				});
	}

	// 新建任务
	private void openCreateEvent(String entityName, int systemType, String type) {
		// Starts the creation screen for the entity with request code 5004, 1105 or 1106.
		// onActivityResult here acts only on 10001 and RESULT_QR_CODE, so those results change
		// nothing in this fragment. Other entity names start nothing.
		if ("Fresh".equals(entityName)) {
			Intent intent = new Intent(mainActivity, NewFreshActivity.class);
			intent.putExtra("dynamic_type", systemType);
			startActivityForResult(intent, 5004);// 接收动态返回数据
		} else if ("Activity".equals(entityName) || "Task".equals(entityName)) {
			Intent intent = new Intent(mainActivity, EventActivity.class);
			intent.putExtra("systemTypeCode", systemType);
			intent.putExtra("menuLabel", type);
			intent.putExtra("pageTransParam", "addEventParam");
			startActivityForResult(intent, 1105);
			// 切换动画
			ActivityTransition.applyTransition(mainActivity);
		} else if ("Approval".equals(entityName)) {
			Intent intent = new Intent(mainActivity, NewApprovalActivity.class);
			intent.putExtra("approvalType", systemType);
			intent.putExtra("pageTransParam", "addApprovalParam");// 不同申请转移;
			startActivityForResult(intent, 1106);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On return from menu customization, the chosen menus are cached by name and the grid is
		// rebuilt with the same padding rule as addIndividualizationComponent.
		if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			// 添加新的一级菜单组合
			List<MobileNavMenu> newMenuList = (ArrayList<MobileNavMenu>) data
					.getSerializableExtra("backFieldsList");

			// 设置控制字样的显示
			titleLayout.setVisibility(View.GONE);
			// 将新的menu名字存入缓存
			StringBuffer newMenuString = new StringBuffer();// 用于存储名称
			// Joins the names with "$$$" and then trims the trailing separator: ["Account",
			// "Task"] gives "Account$$$Task$$$", then "Account$$$Task". An empty list stores an
			// empty string.
			for (MobileNavMenu m : newMenuList) {
				newMenuString.append(m.getMenuName() + "$$$"); // 名称$$$名称$$$
			}
			// 删除多余的$$$三个字符
			if (newMenuString.length() > 3) {
				newMenuString.delete(newMenuString.length() - 3,
						newMenuString.length());
			}

			// 将需要的字符串维护存进缓存
			prefsEditor.putString(WiseApplication.getUserId() + "homePagerMenu" + currentPanel.getId(),
					newMenuString.toString());
			// commit writes synchronously, so the cache is on disk before the grid refreshes.
			prefsEditor.commit();

			// 新建菜单
			newMenuList.add(new MobileNavMenu("", LocaleStrings.get("individualization"), "", "E145", false));// 新增自定义图标
			// 补足不满行的菜单
			if (newMenuList.size() % 3 == 1) {
				// Same padding as on first build: a size of 4 gets two blanks and a size of 5 gets
				// one.
				newMenuList.add(new MobileNavMenu("", "", "", "", false));
				newMenuList.add(new MobileNavMenu("", "", "", "", false));
			} else if (newMenuList.size() % 3 == 2) {
				newMenuList.add(new MobileNavMenu("", "", "", "", false));
			}

			menuAdapter.setData(newMenuList);
			menuAdapter.notifyDataSetChanged();

		} else if (requestCode == RESULT_QR_CODE && resultCode == Activity.RESULT_OK) {
			// Routes the scan result: text with the login-code prefix goes to scanLogin, a
			// URL-like string opens the web view, and anything else opens AuthorizedLoginActivity
			// as a non-authorized login.
			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");

			// 返回结果如果是扫描登陆，跳转两步登陆-确认登陆界面
			if (result.startsWith("acmedesk://login/")) { // 扫描结果为登陆码

				scanLogin(result);// 登陆判断

			} else if (result
					.toString()
					.matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {// 扫描结果是一个网站
				// The pattern accepts an optional http, ftp, https or ftps scheme, then a host
				// ending in one of the listed domain suffixes or made of four dot-separated
				// numbers, then optional ports and an optional path.
				Intent webIntent = new Intent(mainActivity,
						MyMessageWebViewActivity.class);

				// 传入网页url
				webIntent.putExtra("loadUrl", result);
				webIntent.putExtra("titleValue", "AcmeDesk");

				startActivity(webIntent);
			} else {// 扫描结果为空或者其他情况

				Intent loginIntent = new Intent(mainActivity,
						AuthorizedLoginActivity.class);
				loginIntent.putExtra("qrCodeValue", result);
				loginIntent.putExtra("isAuthorizedLogin", false);
				startActivity(loginIntent);

			}
		}
	}

	// 扫一扫登陆成功
	private void scanLogin(final String qrCodeStr) {
		// Reports the scan to the server. A "success" field opens the authorization screen with
		// the code and isAuthorizedLogin true; any other reply or a failed request shows the
		// failure toast.
		RequestParams params = new RequestParams();
		params.put("qrCodeStr", qrCodeStr); // 扫描到的二维码数据参数

		HttpUtils.request("mobileApp/scanLoginScanSuccess",
	               params, new JsonResponseHandler() {

					// 扫码成功
					@Override
					public void onSuccess(String responseText) {
						if (JsonUtils.hasError(responseText)) {
							ToastUtils.showToast(mainActivity,
									JsonUtils.getErrorMessage(responseText));
						} else if (JsonUtils.hasField(responseText, "success")) {

							Intent loginIntent = new Intent(mainActivity,
									AuthorizedLoginActivity.class);// 跳转获取授权
							loginIntent.putExtra("qrCodeValue", qrCodeStr);// 二维码授权码
							loginIntent.putExtra("isAuthorizedLogin", true);
							startActivity(loginIntent);

						} else {
							ToastUtils.showToast(mainActivity, LocaleStrings.get("scaningCodeFailure"));

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable arg3) {
						super.onFailure(statusCode, headers, responseBody, arg3);

						ToastUtils.showToast(mainActivity, LocaleStrings.get("scaningCodeFailure"));
					}

				});

	}

	@Override
	public void onResume() {
		// Runs on every return to the fragment, including right after creation, so checkPrivileges
		// fires twice on first show. It also re-arms chart taps, restores drill-down from the
		// application flag, and re-requests numbers and counts for the current homeData.
		super.onResume();
		//检查权限
		checkPrivileges();
		//防止chart的 点击之后没有相应，导致交互逻辑一直不允许下钻，当下钻模式被拉起来以后，都允许
		chartClickAllowed = true;
		//获取之前保存的下钻状态
		penetrateEnabled = WiseApplication.isCompactMode();
		//加载数字组件信息
		loadNumberComponents();
		//加载通知数量信息
		loadNotificationCounts();
	}

	@Override
	public void onPause() {
		super.onPause();

	}
	
	/**
	 * 加载数字组件信息
	 */
	private void loadNumberComponents(){
		// params
		RequestParams params = new RequestParams();
		// Does nothing until a layout has been loaded. After that it requests all NUMBER ids in
		// one call, even when the id string is empty, and on success replaces numberValues and
		// refreshes the registered views.
		StringBuffer rpid = new StringBuffer();

		if (null != homeData && homeData.size() >= 0) {
			for (Data data : homeData) {
				String type = data.getContent().getType();
				// 获取单个数字组件
				if ("NUMBER".equals(type)) {
					// 获取到组件id
					rpid.append(data.getContent().getComponentId());
					rpid.append(",");
				}

			}

			// 一次请求多个数字组件
			params.put("ids", rpid.toString());

			HttpUtils.request("mobileHome/getNumberCompData",
		               params, new JsonResponseHandler() {

						@Override
						public void onSuccess(String responseText) {

							LogUtils.d("getNumberCompData", responseText);

							if (JsonUtils.hasError(responseText)) {
								Toast.makeText(mainActivity,
										JsonUtils.getErrorMessage(responseText),
										Toast.LENGTH_SHORT).show();
							} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
								try {
									JSONObject jsonObj = new JSONObject(
											responseText);
									if (jsonObj.has("success")) {
										JSONObject success = jsonObj
												.getJSONObject("success");

										numberValues = JsonUtils.fromJson(success.toString(),
																new TypeToken<Map<String, String>>() {});
										refreshNumbers(false);
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} 
						}
					});
		}
		
	}
	
	/**
	 * 刷新数字组件
	 */
	private void refreshNumbers(boolean refreshNotification){
		// Both kinds of tile share numberTextViews. Example: a to-do tile's id is absent from
		// numberValues, so refreshNumbers(false) searches homeData for a NUMBER entry with that
		// id, finds none and sends nothing; refreshNumbers(true) finds it as a SPECIAL entry and
		// requests its count. A null map skips the pass entirely.
		if(refreshNotification){
			if(notificationCounts != null && numberTextViews != null){
				for(String key : numberTextViews.keySet()){
					TextView view = numberTextViews.get(key);
					if(notificationCounts.containsKey(key)){
						view.setText(notificationCounts.get(key));
					} else {
						//如果本地无此key，意味着此组件的通知数请求还未返回
						//去请求每个待办事件和工作通知信息
						for(Data obj : homeData){
							String type = obj.getContent().getType();
							String componentKey = obj.getContent().getKey();
							if("SPECIAL".equals(type) && ("todoEvent".equals(componentKey) || "workingNotiece".equals(componentKey))){
								//单个通知请求
								String id = obj.getContent().getComponentId();
								if(key.equals(id)){
									loadNotificationCount(obj.getContent(), view);
								}
							}
						}
						
					}
				}
				
			}
		} else {
			if(numberValues != null && numberTextViews != null){
				for(String key : numberTextViews.keySet()){
					TextView view = numberTextViews.get(key);
					if(numberValues.containsKey(key)){
						view.setText(numberValues.get(key));
					} else {
						//如果本地无此key，意味着此组件的数字请求还未返回
						//去请求每个数字组件
						for (Data data : homeData) {
							String type = data.getContent().getType();
							// 获取单个数字组件
							if ("NUMBER".equals(type)) {
								// 获取到组件id
								String id = data.getContent().getComponentId();
								if(key.equals(id)){
									// Passing null homeData puts loadNumberComponent in single-id
									// mode, so only this view is written.
									loadNumberComponent(null, data.getContent(), view);
								}
							}
						}
					}
				}
				
			}
		}
		
	}
	
	/**
	 * 加载所有“待办事件”和“工作通知”组件信息
	 */
	private void loadNotificationCounts(){
		// params
		RequestParams params = new RequestParams();
		// Collects the ids of the to-do and work-notice tiles, each followed by a comma, and
		// requests them in one call. The reply replaces notificationCounts and refreshes the
		// views.
		StringBuffer rpid = new StringBuffer();

		if (null != homeData && homeData.size() >= 0) {
			for (Data data : homeData) {
				String type = data.getContent().getType();
				String componentKey = data.getContent().getKey();
				// 获取单个通知组件
				if ("SPECIAL".equals(type) && ("todoEvent".equals(componentKey) || "workingNotiece".equals(componentKey))) {
					// 获取到组件id
					rpid.append(data.getContent().getComponentId());
					rpid.append(",");
				}

			}

			// 一次请求多个通知组件
			params.put("ids", rpid.toString());

			HttpUtils.request("mobileHome/getAllNotificationNumById",
		               params, new JsonResponseHandler() {

						@Override
						public void onSuccess(String responseText) {

							LogUtils.d("getNumberCompData", responseText);

							if (JsonUtils.hasError(responseText)) {
								Toast.makeText(mainActivity,
										JsonUtils.getErrorMessage(responseText),
										Toast.LENGTH_SHORT).show();
							} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
								try {
									JSONObject jsonObj = new JSONObject(
											responseText);
									if (jsonObj.has("success")) {
										JSONObject success = jsonObj
												.getJSONObject("success");

										// 添加到刷新队列需要的数字组件信息
										notificationCounts = JsonUtils.fromJson(success.toString(),
																new TypeToken<Map<String, String>>() {});
										refreshNumbers(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} 
						}
					});
		}
	}
	
	/**
	 * 加载“待办事件”和“工作通知”组件信息
	 */
	private void loadNotificationCount(final Content content,final TextView contentText){
		// 只请求单一组件
		RequestParams params = new RequestParams();
		// Single-tile variant: callers pass a non-null content and view, so the reply writes only
		// that view's text.
		params.put("ids", content.getComponentId());

		HttpUtils.request("mobileHome/getAllNotificationNumById",
	               params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseText) {

						LogUtils.d("getNumberCompData", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							try {
								JSONObject jsonObj = new JSONObject(
										responseText);
								if (jsonObj.has("success")) {
									JSONObject success = jsonObj
											.getJSONObject("success");

									if (null == content || null == contentText) {
										// 全局存储所有通知数
										notificationCounts = JsonUtils.fromJson(success
												.toString(),
												new TypeToken<Map<String, String>>() {
												});

									} else {
										// 获取绘制数字的map
										Map<String, String> numberMap = JsonUtils
												.fromJson(success.toString(),
														new TypeToken<Map<String, String>>() {
														});
										String number = numberMap
												.get(content.getComponentId());
										contentText.setText(number);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 
					}
				});
	}
	
	/**
	 * 绑定时间选择控件的事件
	 */
	private void bindWeekCalendarListeners() {
		// 周日历的点击事件
		weekDateView
				.setWeekDateClick(new com.velnorel.privatization.model.crm.WeekDateView.WeekDateClick() {

					// Tapping a day loads that day's events.
					@Override
					public void onClickOnWeekDate() {
						// 点击当天的响应事件
						onWeekDateSelected();
					}
				});
		leftArrow.setOnClickListener(new View.OnClickListener() {// 左箭头的点击事件
					public void onClick(View v) {
						// The arrows move the week first, then reload the events for the new
						// range.
						weekDateView.onLeftClick();
						reloadWeekEvents();
					}
				});
		rightArrow.setOnClickListener(new View.OnClickListener() {// 右箭头的点击事件
					public void onClick(View v) {
						weekDateView.onRightClick();
						reloadWeekEvents();
					}
				});

		// 返回今天点击事件
		todayText.setOnClickListener(new View.OnClickListener() {// 今天的点击事件
					public void onClick(View v) {
						weekDateView.setTodayToView();
						onWeekDateSelected();
					}
				});
	}

	/**
	 * 日历点击事件
	 */
	private void onWeekDateSelected() {
		int year = weekDateView.getmSelYear();
		// The view's month is zero-based, hence the + 1. Month and day are zero-padded, so month
		// index 2 and day 7 give "-03-07".
		int month = weekDateView.getmSelMonth() + 1;
		int day = weekDateView.getmSelDay();
		String date = year + "-"
				+ (month < 10 ? ("0" + month) : month) + "-"
				+ (day < 10 ? ("0" + day) : day);
		loadDayEvents(date, "weekListView");
	}

	/**
	 * 异步每次滑动日历, - 根据周数绘制判断
	 */
	private void reloadWeekEvents() {
		// Joins the year, getmSelMonth() and the day without padding and hands the text to
		// CalendarDateUtils.getWeekRange, whose first two entries become start and end.
		String date = weekDateView.getmSelYear() + "-"
				+ weekDateView.getmSelMonth() + "-"
				+ weekDateView.getmSelDay();
		List<String> list = CalendarDateUtils.getWeekRange(date); // 获取对应时间
		String start = list.get(0);
		String end = list.get(1);

		// weekView 上绑定筛选条件
		loadCalendarEvents(start, end, false);
	}

	/**
	 * 日历上方的日期栏绘制，获取开始日期和结束日期
	 * 
	 * @param start
	 * @param end
	 * @param reloadFilter
	 *            是否需要重新请求配置
	 */
	private void loadCalendarEvents(String start, String end,
			boolean reloadFilter) {
		RequestParams params = null;
		params = new RequestParams();
		// Null bounds fall back to the range from getWeekRange(null). The end gets " 23:59:59"
		// appended so the whole last day is included.
		if (start == null || end == null) {
			// 根据当前时间获取最近的startTime,endTime
			List<String> dateList = CalendarDateUtils.getWeekRange(null);
			start = dateList.get(0);
			end = dateList.get(1);
		}
		params.put("start", start);
		params.put("end", end + " 23:59:59");
		params.put("filter", calendarFilter);
		HttpUtils.request("event/calendar", params,
	               new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.log("getLikeAtMe", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessageOrDefault(responseText, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<List<CalendarEventModel>>() {
							}.getType();
							// Events are sorted, and the first ten characters of each start, the
							// yyyy-MM-dd part, mark days in the week view.
							List<CalendarEventModel> dataList = gson.fromJson(responseText, type);

							sortCalendarEvents(dataList);// 排序
							eventDays = new ArrayList<String>();
							for (CalendarEventModel r : dataList) {
								// 获得格式化day --- eventDays
								String TryString = r.getStart().substring(0, 10);
								eventDays.add(TryString);
							}

							// 绑定日历事件到日历
							weekDateView.setDaysHasThingList(eventDays);

							// 默认显示当天当前的天事件
							int selYear = weekDateView.getmSelYear();
							// After the range loads, the selected day's list is reloaded using the
							// same zero-padded date format as onWeekDateSelected.
							int selMonth = weekDateView.getmSelMonth() + 1;
							int selDay = weekDateView.getmSelDay();
							String date = selYear
									+ "-"
									+ (selMonth < 10 ? ("0" + selMonth)
											: selMonth) + "-"
									+ (selDay < 10 ? ("0" + selDay) : selDay);

							// 绘制当天日历视图
							loadDayEvents(date, "weekListView");// 先加载--日视图，再加载weekView
						}
					}
				});
	}

	/*
	 * 获取当天的事件,按照天获取--参数日期格式 yyyy-MM-dd
	 */
	private void loadDayEvents(String date, final String listName) {
		// Queries one day, from date to date 23:59:59, with the same filter; at most the first
		// three sorted events are shown.
		RequestParams params = new RequestParams();
		String day = date;
		params.put("start", day);
		params.put("end", day + " 23:59:59");
		params.put("filter", calendarFilter);

		HttpUtils.request("event/calendar", params,
	               new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.log("getLikeAtMe", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessageOrDefault(responseText, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<List<CalendarEventModel>>() {
							}.getType();
							List<CalendarEventModel> eventList = gson.fromJson(
									responseText, type);

							if (null != eventList && eventList.size() >= 0) {

								sortCalendarEvents(eventList);

								// 最多显示三条
								if (eventList.size() > 3) {
									int i = 0;
									List<CalendarEventModel> eventListFix = new ArrayList<CalendarEventModel>();

									for (CalendarEventModel r : eventList) {
										if (i < 3) {
											eventListFix.add(r);
										}
										i++;
									}
									showDayEvents(listName, eventListFix);
								} else {
									showDayEvents(listName, eventList);
								}

							}
						}
					}
				});
	}

	/*
	 * 比对Date按时间先后顺序排序
	 */
	private void sortCalendarEvents(List<CalendarEventModel> dataList) {
		// 按时间顺序排序
		Collections.sort(dataList, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareByStart((CalendarEventModel) arg0,
						(CalendarEventModel) arg1);
			}

			public int compareByStart(CalendarEventModel arg0,
					CalendarEventModel arg1) {
				// Orders by parsed start time; if either start fails to parse, the comparison
				// returns -1.
				int result = -1;
				try {

					Date sd0 = DateUtils2.DATE_TIME_FORMAT.parse(arg0.getStart());
					Date sd1 = DateUtils2.DATE_TIME_FORMAT.parse(arg1.getStart());

					if (sd0.getTime() > sd1.getTime()) {
						result = 1;
					} else if (sd0.getTime() == sd1.getTime()) {
						result = 0;
					} else {
						result = -1;
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

				return result;
			}
		});
	}

	/**
	 * 根据listName构建日历视图
	 */
	private void showDayEvents(String listName, List<CalendarEventModel> eventDataList) {
		// Only "weekListView" is handled. A new adapter is built each time, with this fragment as
		// its row listener.
		if (listName != "") {// 存在
			if ("weekListView".equals(listName)) {
				calendarAdapter = new CalendarEventAdapter(mainActivity, eventDataList);
				calendarAdapter.setOnGetViewListener(NewHomePageFragment.this);
				calendarListView.setAdapter(calendarAdapter);
				calendarAdapter.notifyDataChanged(eventDataList);
			}
		}

	}

	/**
	 * 监听日历日程中对应事件选项并加载页面
	 */
	@Override
	public void onGetView(int position, View convertView,
			ViewGroup parent, final CalendarEventModel event) {

		// Binds click handlers on each calendar row: the check image opens a date-time dialog to
		// toggle completion, and the text and type open the event detail.
		TextView info = (TextView) convertView
				.findViewById(R.id.calendar_event_day_view_info_list_content);
		final TextView type = (TextView) convertView
				.findViewById(R.id.calendar_event_day_view_info_list_type);
		final ImageView upComing = (ImageView) convertView
				.findViewById(R.id.calendar_event_day_view_info_list_upcoming);

		// 点动标志
		upComing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 弹窗-日历控件
				String title = event.getFinished().equals("1") ? LocaleStrings.get("toDoTime") : LocaleStrings.get("completeTime");
				// The dialog title depends on the current finished value; EventFinishCallback
				// sends the opposite state.
				DialogUtils2.createDateTimeDialog(mainActivity,title, DateUtils.now(), new EventFinishCallback(event, upComing)).show();

			}
		});

		// 设置事件内容
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openEventDetail(event);
			}
		});
		// 设置事件类型
		type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openEventDetail(event);
			}
		});
	}

	/*
	 * 打开事件详情页面
	 */
	private void openEventDetail(CalendarEventModel event) { // id systemTypeCode

		// systemTypeCode must be a decimal integer string, because Integer.parseInt throws
		// NumberFormatException otherwise.
		Intent intent = new Intent(mainActivity, EventViewGraphActivity.class);
		intent.putExtra("activityId", event.getId());
		intent.putExtra("systemType", Integer.parseInt(event.getSystemTypeCode()));
		intent.putExtra("eventMsgParam", "eventCheckParam");
		startActivity(intent);
	}

	/*
	 * 日历点击修改状态回调
	 */
	class EventFinishCallback implements DateSelectCallback {
		/**
		 * Holds one event's id and type, the finished value to send, and the image to update once
		 * the server accepts the change.
		 */
		private CalendarEventModel event;
		private String eventId;
		private String finishedValue;
		private String systemTypeCode;
		private ImageView statusImage; // 对应选择自定义组件
		private boolean finished;

		/**
		 * 布尔finised值 为 1的时候为已完成 true; 为0的时候为 false; 表示内容 未完成
		 */
		public EventFinishCallback(CalendarEventModel event,
				ImageView statusImage) {
			this.event = event;
			eventId = event.getId();
			// Sends the opposite of the current value: "1" becomes "0", and anything else becomes
			// "1".
			finishedValue = event.getFinished().equals("1") ? "0" : "1";// 将相反的事件值传递过去
			systemTypeCode = event.getSystemTypeCode(); // 传递原系统类型码
			this.statusImage = statusImage;
			finished = event.getFinished().equals("1") ? true : false; // 写入状态
		}

		@Override
		public void onTimeSelected(String time) {
			// Builds an Activity update from the chosen time: moving back to to-do sets beginTime,
			// and completing sets endTime.
			RequestParams params = new RequestParams();
			params.put("entityName", "Activity");
			Map<String, String> entityData = new HashMap<String, String>();
			entityData.put("activityId", eventId);

			// 通过标记判断时间
			if (finishedValue.equals("0")) {//待办
				entityData.put("beginTime", DateUtils2.formatDateTime(time));
			} else if (finishedValue.equals("1")) {//完成
				entityData.put("endTime", DateUtils2.formatDateTime(time));
			}
			entityData.put("finished", finishedValue);
			entityData.put("systemTypeCode", String.valueOf(systemTypeCode));

			params.add("entityData", JsonUtils.toJson(entityData));

			HttpUtils.request("mobileApp/update", params,
		               new JsonResponseHandler() {
						@Override
						public void onSuccess(String responseText) {
							if (JsonUtils.hasError(responseText)) {
								ToastUtils.showToast(mainActivity,
										JsonUtils.getErrorMessage(responseText));
							} else if (JsonUtils.isSuccess(responseText)) {

								// On success the image, the local flag and the model's finished
								// field are flipped together, so the row shows the new state
								// without a reload.
								if (finished) {
									// 将为完成的界面--修改按键的选择控件---
									statusImage
											.setImageResource(R.drawable.checkbox_unselect);
									finished = false;
									event.setFinished("0");
								} else {
									statusImage
											.setImageResource(R.drawable.checkbox_selected);
									finished = true;
									event.setFinished("1");
								}
							}

						}
					});

		}

	}

	@Override
	public void chartViewDidFinishLoad(AAChartView arg0) {
		
	}
	
	@Override
	public void chartViewMoveOverEventMessage(AAChartView aaChartView,
			AAMoveOverEventMessageModel messageModel) {
		// Fires for every move-over on a chart. A filter is requested only when drill-down is on,
		// a component id is present and the guard is open.
		String componentId = messageModel.componentId;
		String category = messageModel.category;
		String name = messageModel.name;
		LinkedTreeMap offset = messageModel.offset;
		Double index = messageModel.index;
		Double x = messageModel.x;
		Double y = messageModel.y;
		LogUtils.log("AAMoveOverEventMessageModel", "category ：" + category
				+ " name ：" + name + " index ：" + index + " x ：" + x + " y ："
				+ y + " offset ：" + offset.toString());
		if (penetrateEnabled && componentId != null && chartClickAllowed==true) {
			// The guard closes before the request, so further move events during it are ignored.
			// An error reply, a failure or onResume reopens it.
			chartClickAllowed = false;
			// The chart category is sent as "name" and the series name as "sName".
			loadChartFilter(componentId, category, name);
		}
	}
	
	private void loadChartFilter(final String componentId, final String name, final String tag) {

		RequestParams params = new RequestParams();

		params.add("id", componentId);
		params.add("name", name);
		params.add("sName", tag);

		HttpUtils.request("mobileHome/getChartFilter", params,
	               new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.log("getChartFilter", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
							//如果数据为空则无法请求，需要允许下次点击请求下钻
							chartClickAllowed = true;
						} else if (JsonUtils.isSuccess(responseText) && JsonUtils.hasField(responseText, "success")) {
							// The reply's "success" object supplies the entity and the filter. The
							// label is the series name, a hyphen, then the category, and
							// navigation takes the filtered path. On success the guard stays
							// closed until onResume reopens it.
							Map<String, Map<String, String>> map = JsonUtils.fromJson(responseText,
									new TypeToken<Map<String, Map<String, String>>>() {});
							Map<String, String> data = map.get("success");
							
							//转为content
							Content content = new Content();
							content.setEntityName(data.get("entity"));
							content.setFilterSql(data.get("filter"));
							content.setName(tag + "-" + name);
							navigateByEntity(content, true);
						}
			
					}
					
					@Override
					public void onFailure(int statusCode,
							Header[] headers,
							byte[] responseBody, Throwable arg3) {
						super.onFailure(statusCode, headers,
								responseBody, arg3);
						//请求失败，需要允许下次点击请求下钻
						chartClickAllowed = true;
					}
				});
	}
	
	// chart点击触摸事件过联动判断
	View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
		// Compares horizontal and vertical movement: if dx × 2.8 > dy, the chart keeps the
		// gesture. Example: dx 10 and dy 20 give 28 > 20, so the chart keeps it; dx 5 and dy 20
		// give 14, so the scroll view may intercept.
		float ratio = 2.8f; // 锁定倍数
		float lastX = 0, lastY = 0;

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			switch (arg1.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				lastX = arg1.getX();
				lastY = arg1.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// 触摸移动
				float dx = Math.abs(arg1.getX() - lastX); // 当前位置的手指动点x
				float dy = Math.abs(arg1.getY() - lastY);
				lastX = arg1.getX();
				lastY = arg1.getY();
				// requestDisallowInterceptTouchEvent true表示不允许scrollview截获，反之;
				scrollView.requestDisallowInterceptTouchEvent((dx * ratio > dy)
						&& true);
				break;
			}
			}
			// Returning false leaves the event to the chart view itself.
			return false;
		}

	};

	// pagerviewAdapter 适配器
	private class NoticePagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The pages are the views themselves, so an identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return noticeViews == null ? 0 : noticeViews.size();
		}

		// 销毁页卡
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// 创建page
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(noticeViews.get(position));
			return noticeViews.get(position);
		}

	}

	// 页卡滑动监听
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// 页卡切换
		@Override
		public void onPageSelected(int position) {

			// 指示点状态改变
			noticePointLayout.getChildAt(noticePageIndex).setEnabled(false);
			// Disables the previous dot before enabling the new one. Both indexes must exist in
			// noticePointLayout, which holds one dot per page.
			noticePointLayout.getChildAt(position).setEnabled(true);

			noticePageIndex = position;// 记录当前的page
		}
	}
	
	private void loadPanelList(){
		// Reloads the panels; on a successful reply the "newest" toast is shown before the reply
		// is parsed.
		HttpUtils.request("mobileHome/getPanelList", null,
	               new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.d("getPanelList", responseText);

						if (JsonUtils.hasError(responseText)) {
							Toast.makeText(mainActivity,
									JsonUtils.getErrorMessage(responseText),
									Toast.LENGTH_SHORT).show();
						} else if (JsonUtils.isSuccess(responseText)) { // 请求成功
							ToastUtils.showLongToast(mainActivity,
									LocaleStrings.get("isNewest"));
							try {
								JSONObject responseJSon = new JSONObject(responseText);
								if (responseJSon.has("success")) {
									JSONArray success = responseJSon.getJSONArray("success");
									panelMenus = JsonUtils.fromJson(success.toString(), new TypeToken<List<MobilePanelMenu>>(){});
									if (null != panelMenus) {
										WiseApplication.setPanelMenus(panelMenus);
										//刷新右上角 menu 信息
										String title = checkContentText.getText().toString();
										boolean isFind = false;
										// The previously shown panel is found again by its
										// displayed name. If no panel carries that name, or the
										// list is null, the old currentPanel object is reloaded
										// instead.
										for (MobilePanelMenu pm : panelMenus) {
											if (title.equals(pm.getName())) {
												isFind = true;
												checkContentText.setText(pm.getName());
												currentPanel = pm;
												loadLayoutInfo(currentPanel.getId());
												break;
											}
										}
										//如果没有找到，查询默认面板
										if (!isFind && null != currentPanel) {
											loadLayoutInfo(currentPanel.getId());
										}
										
									}else{
										//面板数据为空
										if (null != currentPanel) {
											loadLayoutInfo(currentPanel.getId());//再次刷新面板信息
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				});
		
	}

}
