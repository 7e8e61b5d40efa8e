/*
 * Shows a paged AccountPool list with pool tabs, quick filters, text search, sorting and an
 * advanced filter popup, and routes card actions to pickup, release, transfer and detail screens.
 * Every load goes through fetchList, which sends the criteria built by buildCriteria from the
 * shared filter fields plus orderBySql and keeps it in lastCriteria, so refresh, load-more and
 * reloads after actions repeat the same query. Filters, pools, privileges and search fields come
 * from separate asynchronous requests started in onCreateView, each filling its own state when it
 * returns. The filter popup keeps its inputs in per-field maps that applyFilter reads back into
 * conditions.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.TurnToCustomerActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.listview.XListView.IXListViewListener;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.AccountPoolPopupAdapter;
import com.velnorel.privatization.adapter.HighSeasAdapter;
import com.velnorel.privatization.adapter.HighSeasAdapter.HighSeasCardListener;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.highseas.HighSeasEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.ClearEditText;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment implements the click, popup-dismiss, pull-refresh/load-more and card-action
 * callbacks itself, so the same instance is registered as listener on the title views, the filter
 * popup, the XListView and the adapter.
 */
public class HighSeasFragment extends Fragment implements OnClickListener,
		OnDismissListener, IXListViewListener, HighSeasCardListener {
	/**
	 * Offset of the first row requested; fetchList resets it to 0 for fresh loads and adds 20 per
	 * load-more, so it stays a multiple of the page size 20.
	 */
	private int pageStart = 0;

	private ImageView backBtn;
	private ImageView searchBtn;
	private ImageView addBtn;
	private LinearLayout informCheckLayout;
	private TextView titleText;
	private XListView listView;
	private HighSeasAdapter adapter;
	private PopupWindow accountPoolTypePopup;
	private View popupRootView;
	private RelativeLayout titlelayout;

	
	// 过滤相关
	private PopupWindow filterPopup;
	private RelativeLayout filterBtn;
	private TextView filterBtnText;
	private RelativeLayout orderByBtn;
	private TextView orderByText;
	private Map<String, List<MobileListFilter>> filtersByEntity;
	/**
	 * Pool restriction chosen in the pool popup; the undistributed and assigned tabs append their
	 * status clause to it, so a pool choice survives switching between those tabs.
	 */
	private String typeFilterSql = " (1=1) ";
	/**
	 * Pool plus tab restriction that buildCriteria actually uses; starts as the match-all clause.
	 */
	private String currentFilterSql = " (1=1) ";
	/**
	 * Criteria of the saved quick filter picked from the title menu; empty means no quick filter.
	 */
	private String quickFilterSql = "";
	/**
	 * The sort clause is kept apart from the criteria and appended only when a request is sent, so
	 * changing the order and refreshing reuses lastCriteria unchanged.
	 */
	private String orderBySql = " order by createdOn desc ";
	/**
	 * Conditions joined by applyFilter from the filter popup; empty until the user confirms a
	 * filter, and reset to empty by the clear button.
	 */
	private String advancedFilterSql = "";
	/**
	 * Per pick-list field, the set of '(field =value)' clauses for checked options; applyFilter
	 * ORs the clauses of each set.
	 */
	private Map<String, Set<String>> pickListConditions = new HashMap<String, Set<String>>();
	/**
	 * Per pick-list field, option index mapped to its checked flag, read and flipped by
	 * toggleOption.
	 */
	private Map<String, Map<Integer, Boolean>> pickListCheckStates = new HashMap<String, Map<Integer, Boolean>>();
	private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
	private Map<String, LinearLayout> pickListOptionLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> dateStartInputs = new HashMap<String, EditText>();
	private Map<String, EditText> dateEndInputs = new HashMap<String, EditText>();
	private Map<String, EditText> lookupInputs = new HashMap<String, EditText>();
	/**
	 * Lookup field name mapped to the id chosen in the lookup screen; applyFilter filters by this
	 * id, not by the text shown in lookupInputs.
	 */
	private Map<String, String> lookupValueIds = new HashMap<String, String>();
	private Map<String, EditText> numberStartInputs = new HashMap<String, EditText>();
	private Map<String, EditText> numberEndInputs = new HashMap<String, EditText>();
	/**
	 * Options per pick-list field; must be filled before addMultiPickListFilterView runs, because
	 * it sizes its option rows from this map.
	 */
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	/**
	 * Every searchable field from the server; searchFields are the ones shown in the filter popup
	 * and noSearchFields the rest, offered in the field chooser.
	 */
	private ArrayList<CustomizableLayoutField> allSearchFields;
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> noSearchFields = new ArrayList<CustomizableLayoutField>();
	private LinearLayout filterContentLayout;
	private RelativeLayout filterClearBtn;
	private RelativeLayout filterCancelBtn;
	private RelativeLayout filterSureBtn;
	private RelativeLayout filterAddItemsBtn;
	/**
	 * Measured height of the title bar, used to size the filter popup and place it just below the
	 * title.
	 */
	private int titleHeight;

	/**
	 * Stores the chosen filter field names per user, under the user id followed by
	 * 'saveSearchFields', as names joined by '$$$'.
	 */
	private SharedPreferences searchPrefs;
	private SharedPreferences.Editor searchPrefsEditor;

	private List<HighSeasEntity> highSeas;

	private LinearLayout styleLayout;
	private LinearLayout footerLayout;
	private View footerSplit;

	/**
	 * When both home filter values arrive in the arguments, the home criteria replace every other
	 * filter and the quick filter menu is disabled.
	 */
	private String homeFilterSql;

	private String homeFilterName;

	private TextView typeTitleText;

	private TextView typeUnderline;
	private TextView undistributedUnderline;
	private TextView assignedUnderline;

	private RelativeLayout typeTabLayout;
	private RelativeLayout undistributedTabLayout;
	private RelativeLayout assignedTabLayout;

	private boolean tempChecked = false;
	private IconDrawable iconDrawable;

	/**
	 * Rows currently in the adapter; load-more appends to this list and row removal edits it in
	 * place.
	 */
	private List<Map<String, String>> dataList;

	/**
	 * Filled from the privilege reply; canAddPool also decides whether the add button reappears
	 * when the search box closes.
	 */
	private boolean canManagePool;

	private boolean canAddPool;

	/**
	 * Host set in onAttach; the cast throws ClassCastException if the fragment is attached to any
	 * other activity type.
	 */
	private CRMActivity hostActivity;
	/**
	 * Criteria of the last request without the sort clause; refresh, load-more and reloads after
	 * actions repeat it.
	 */
	private String lastCriteria;

	private View rootView;
	private int currentTab;

	private ClearEditText searchBox;

	private ArrayList<String> quickActionItems;

	private ArrayList<String> orderByOptions;

	@Override
	public void onAttach(Activity activity) {
		hostActivity = (CRMActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.high_seas_fragment_layout, null);
		searchPrefs = getActivity().getSharedPreferences(
				"AccountPoolSearchFields", 0);
		searchPrefsEditor = searchPrefs.edit();
		// Order matters here: initViews must run before loadPrivileges and initFilterPopup, which
		// touch the add button and measure the title layout, and the home filter arguments must be
		// read before fetchList, since buildCriteria checks them.
		loadFilters();
		initViews(rootView);
		loadPrivileges();
		loadHighSeas();
		initFilterPopup();
		Bundle args = getArguments();
		if (args != null) {
			homeFilterSql = args.getString("homeFilterSql");
			homeFilterName = args.getString("homeFilterName");
		}
		// In home-filter mode the tab strip and footer are hidden and the title shows the home
		// filter name instead of 'all'.
		if (homeFilterSql != null && homeFilterName != null) {
			styleLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			footerSplit.setVisibility(View.GONE);
			titleText.setText(homeFilterName);
		}
		// First page load; it uses whatever filter state exists now, before any asynchronous
		// filter or pool data has arrived.
		fetchList(true, false, buildCriteria());
		bindClickListeners();
		return rootView;
	}

	/**
	 * Asks the server about two privilege codes and reads the JSON reply as a map from code to
	 * granted flag; an error reply only shows a toast.
	 */
	private void loadPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.d("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							Toast.makeText(hostActivity,
									JsonUtils.getErrorMessageOrDefault(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> privilegeMap = JsonUtils
									.fromJson(content,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							// The reply is read at keys 601 and 101; canAddPool then shows or
							// hides the add button.
							canManagePool = privilegeMap.get(601);
							canAddPool = privilegeMap.get(101);
							if(canAddPool){
								addBtn.setVisibility(View.VISIBLE);
							}else{
								addBtn.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * Looks up the title bar, tab, footer and list views, sets their localized labels and enables
	 * both pull-to-refresh and load-more on the list with this fragment as listener. The underline
	 * of the pool tab starts visible.
	 */
	private void initViews(View view) {
		titlelayout = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_title_layout);
		informCheckLayout = (LinearLayout) view
				.findViewById(R.id.high_seas_fragment_title_layout_inform_check_lay);
		titleText = (TextView) view
				.findViewById(R.id.high_seas_fragment_title_layout_content_tv);
		backBtn = (ImageView) view
				.findViewById(R.id.high_seas_fragment_title_layout_back_btn);
		searchBtn = (ImageView) view
				.findViewById(R.id.high_seas_fragment_title_layout_search_btn);
		addBtn = (ImageView) view
				.findViewById(R.id.high_seas_fragment_title_layout_add_btn);
		informCheckLayout.setVisibility(View.VISIBLE);
		titleText.setText(LocaleStrings.get("all"));
		styleLayout = (LinearLayout) view
				.findViewById(R.id.high_seas_fragment_style_lay);
		typeTabLayout = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_tab_type_title_layout);
		undistributedTabLayout = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_tab_undistributed_title_layout);
		assignedTabLayout = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_tab_assigned_title_layout);
		typeUnderline = (TextView) view
				.findViewById(R.id.high_seas_fragment_tab_title_type_underline);
		undistributedUnderline = (TextView) view
				.findViewById(R.id.high_seas_fragment_tab_title_undistributed_underline);
		assignedUnderline = (TextView) view
				.findViewById(R.id.account_contact_list_activity_tab_title_assigned_underline);
		typeTitleText = (TextView) view
				.findViewById(R.id.account_contact_list_activity_tab_type_title);
		TextView undistributedTitle = (TextView) view
				.findViewById(R.id.ahigh_seas_fragment_tab_undistributed_title);
		TextView assignedTitle = (TextView) view
				.findViewById(R.id.high_seas_fragment_tab_assigned_title);
		typeUnderline.setVisibility(View.VISIBLE);
		
		typeTitleText.setText(LocaleStrings.get("all"));
		undistributedTitle.setText(LocaleStrings.get("unApplyPickUp"));
		assignedTitle.setText(LocaleStrings.get("applyPickUp"));
		
		footerLayout = (LinearLayout) view
				.findViewById(R.id.high_seas_fragment_footer);
		footerSplit = (TextView) view
				.findViewById(R.id.high_seas_fragment_footer_split);
		orderByBtn = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_orderby_btn);
		orderByText = (TextView) view
				.findViewById(R.id.high_seas_fragment_orderby_btn_txt);
		orderByText.setText(LocaleStrings.get("creatTime"));
		filterBtn = (RelativeLayout) view
				.findViewById(R.id.high_seas_fragment_filter_btn);
		filterBtnText = (TextView) view
				.findViewById(R.id.high_seas_fragment_filter_btn_txt);
		filterBtnText.setText(LocaleStrings.get("screeningCondition"));
		searchBox = (ClearEditText) view
				.findViewById(R.id.high_seas_fragment_title_layout_searchbox);
		listView = (XListView) view
				.findViewById(R.id.high_seas_fragment_information_lv);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
	}

	/**
	 * Called last in onCreateView, after every view referenced here has been looked up.
	 */
	private void bindClickListeners() {
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		typeTabLayout.setOnClickListener(this);
		undistributedTabLayout.setOnClickListener(this);
		assignedTabLayout.setOnClickListener(this);
		informCheckLayout.setOnClickListener(this);
		orderByBtn.setOnClickListener(this);
		filterBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the generic editor in new-record mode for AccountPool with request code 9999.
		case R.id.high_seas_fragment_title_layout_add_btn:
			Intent addIntent = new Intent(hostActivity, GenericActivity.class);
			addIntent.putExtra("entityName", "AccountPool");
			addIntent.putExtra("pageStatus", "NEWPAGE");
			startActivityForResult(addIntent, 9999);
			break;
		// Quick filter menu: 'all' plus the names of saved AccountPool filters if loadFilters has
		// already answered. The menu is disabled in home-filter mode.
		case R.id.high_seas_fragment_title_layout_inform_check_lay: {
			if (homeFilterSql != null && homeFilterName != null) {
				return;
			}
			quickActionItems = new ArrayList<String>();
			quickActionItems.add(LocaleStrings.get("all"));
			if (filtersByEntity != null) {
				for (MobileListFilter mlf : filtersByEntity.get("AccountPool")) {
					quickActionItems.add(mlf.getName());
				}
			}
			String curTitle = titleText.getText().toString();
			QuickActionPopup.showPopupWithSelection(v.getContext(), v, quickActionItems, null,
					curTitle, new ItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent,
								final View view, final int pos, final long id) {
							String item = quickActionItems
									.get(pos);
							// Choosing 'all' clears only the quick filter; the pool/tab and
							// advanced filters still apply.
							if (item.equals(LocaleStrings.get("all"))) {
								quickFilterSql = "";
								fetchList(true, false, buildCriteria());
								return;
							}
							// Matched by display name, so the first saved filter with that name
							// wins.
							for (MobileListFilter mlf : filtersByEntity
									.get("AccountPool")) {
								if (item.equals(mlf.getName())) {
									titleText.setText(mlf.getName());
									quickFilterSql = mlf.getCriteria();
									fetchList(true, false, buildCriteria());
									break;
								}
							}
						}
					});
			break;
		}
		// Back first closes an open search box and restores the title menu and, when allowed, the
		// add button; only when no search box is open does it finish the host.
		case R.id.high_seas_fragment_title_layout_back_btn:
			if (searchBox.getVisibility() == View.VISIBLE) {
				informCheckLayout.setVisibility(View.VISIBLE);
				addBtn.setVisibility(canAddPool ? View.VISIBLE : View.GONE);
				searchBox.setVisibility(View.GONE);
			} else {
				hostActivity.finish();
			}
			break;
		// The search button toggles: the first press shows the box and loads its hint, the second
		// press runs the search, or asks for text when the box is empty.
		case R.id.high_seas_fragment_title_layout_search_btn: {
			if (searchBox.getVisibility() == View.VISIBLE) {
				// if clicked when widget is present, go ahead with the search.
				if (TextUtils.isEmpty(searchBox.getText().toString())) {
					ToastUtils.showToast(hostActivity,
							LocaleStrings.get("enterSearchText"));
					return;
				}
				// A text search resets the quick filter and title to 'all' before the search
				// criteria are built.
				titleText.setText(LocaleStrings.get("all"));
				quickFilterSql = "";
				searchByText(searchBox.getText().toString());
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				// if clicked when widget is not present, make it visible.
				informCheckLayout.setVisibility(View.GONE);
				addBtn.setVisibility(View.GONE);
				searchBox.setVisibility(View.VISIBLE);
				searchBox.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				updateSearchHint();
			}
			break;
		}
		// Until loadHighSeas has built the pool popup, tapping this tab just resets to all
		// records; afterwards it opens the pool list instead.
		case R.id.high_seas_fragment_tab_type_title_layout: {
			if (accountPoolTypePopup == null) {
				currentFilterSql = " (1=1) ";
				typeTitleText.setText(LocaleStrings.get("all"));
				showTabUnderline(typeUnderline);
				fetchList(true, false, buildCriteria());
			} else {
				accountPoolTypePopup.showAsDropDown(typeTabLayout);
			}
			break;
		}
		// Restricts the chosen pool to records without an applyStatus; the pool part comes from
		// typeFilterSql.
		case R.id.high_seas_fragment_tab_undistributed_title_layout: {
			currentFilterSql = typeFilterSql + " AND  applyStatus { is null } ";
			fetchList(true, false, buildCriteria());
			currentTab = 1;
			showTabUnderline(undistributedUnderline);
			break;
		}
		// Same pool restriction, limited to records that do have an applyStatus.
		case R.id.high_seas_fragment_tab_assigned_title_layout: {
			currentFilterSql = typeFilterSql
					+ " AND  applyStatus { is not null } ";
			fetchList(true, false, buildCriteria());
			currentTab = 2;
			showTabUnderline(assignedUnderline);
			break;
		}
		case R.id.high_seas_fragment_orderby_btn: {
			showOrderByMenu(v);
			break;
		}
		// Dims the host window to 30% alpha while the filter popup is open; onDismiss sets it back
		// to 1.
		case R.id.high_seas_fragment_filter_btn: {
			int statusBarHeight = getStatusBarHeight();

			WindowManager.LayoutParams lp = getActivity().getWindow()
					.getAttributes();
			lp.alpha = 0.3f;
			getActivity().getWindow().setAttributes(lp);

			// Anchored at the top-right corner just below the status bar and the title bar.
			filterPopup
					.showAtLocation(
							(View) getView()
									.findViewById(
											R.id.high_seas_fragment_layout_root_view),
							Gravity.TOP | Gravity.RIGHT, 0, statusBarHeight
									+ titleHeight);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fetches the default search fields and sets the hint to the localized search word followed by
	 * their labels joined by '/', for example labels Name and Phone give '<search> Name/Phone'. An
	 * empty or missing list leaves the hint as it was.
	 */
	private void updateSearchHint() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName", "AccountPool");
		HttpUtils.sendRequest("mobileApp/getDefaultSearchFields", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(getActivity(),
									JsonUtils.getErrorMessage(content));
						} else {
							List<Map<String, String>> searchFields = JsonUtils
									.fromJson(content,
											new TypeToken<List<Map<String, String>>>() {
											});
							if (searchFields == null || searchFields.size() <= 0) {
								return;
							}
							StringBuilder sb = new StringBuilder();
							sb.append(LocaleStrings.get("search") + " ");
							int i = 0;
							for (Map<String, String> field : searchFields) {
								if (i != 0) {
									sb.append("/" + field.get("label"));
								} else {
									sb.append(field.get("label"));
								}
								i++;
							}
							searchBox.setHint(sb.toString());
						}
					}
				});

	}

	/**
	 * Joins the non-empty quick, pool/tab and advanced filters with ' AND ', then drops the
	 * trailing 5-character ' AND '. With only the default pool clause the result is ' (1=1) '; if
	 * all three are empty nothing is appended and an empty string is returned. Home-filter mode
	 * ignores all three.
	 */
	private String buildCriteria() {
		StringBuffer criteria = new StringBuffer();
		if (homeFilterSql != null && homeFilterName != null) {
			criteria.append(homeFilterSql);
		} else {
			if (!TextUtils.isEmpty(quickFilterSql)) {
				criteria.append(quickFilterSql).append(" AND ");
			}
			if (!TextUtils.isEmpty(currentFilterSql)) {
				criteria.append(currentFilterSql).append(" AND ");
			}
			if (!TextUtils.isEmpty(advancedFilterSql)) {
				criteria.append(advancedFilterSql).append(" AND ");
			}
			// Every appended piece ends with ' AND ', so a non-empty buffer always has one to
			// strip.
			if (criteria.length() > 0) {
				criteria.delete(criteria.length() - 5, criteria.length());
			}
		}
		return criteria.toString();
	}

	/**
	 * Asks the server to build search criteria for the text; if the reply is not JSON, is an error
	 * or has no 'success' value, the local fallback is used. Either way the search is ANDed onto
	 * buildCriteria and handed to fetchList, which stores it as lastCriteria so refresh and
	 * load-more keep the search.
	 */
	private void searchByText(final String text) {
		// In String.format each '%%%s%%' yields the text between SQL wildcards: for 'abc' every
		// clause reads like '%abc%'.
		final String defaultSearchCriteriaFormat = "( accountName like '%%%s%%' or quickCode like '%%%s%%' or shortName like '%%%s%%' or phone like '%%%s%%' or &owningHighSea like '%%%s%%'  or &owningUser like '%%%s%%' ) ";
		final String criteria = this.buildCriteria() + " AND "
				+ String.format(defaultSearchCriteriaFormat, text, text, text,
						text, text, text);
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName", "AccountPool");
		requestParams.put("q", text);
		HttpUtils.sendRequest("mobileApp/buildDefaultSearchCriteria", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						String finalCriteria;
						if (!JsonUtils.isJson(content)) {
							finalCriteria = criteria;
						} else {
							if (JsonUtils.isError(content)) {
								finalCriteria = criteria;
							} else {
								Map<String, String> result = JsonUtils
										.fromJson(content,
												new TypeToken<Map<String, String>>() {
												});
								String success = result.get("success");
								if (TextUtils.isEmpty(success)) {
									finalCriteria = criteria;
								} else {
									// buildCriteria runs again here at reply time, so filter
									// changes made while the request was pending are included.
									finalCriteria = HighSeasFragment.this
											.buildCriteria()
											+ " AND (" + success + ")";
								}
							}
						}
						fetchList(true, false, finalCriteria);
					}
				});
	}

	/**
	 * Offers creation-time or update-time ordering; the pick is matched by its localized label,
	 * sets orderBySql and the footer label, and reloads through onRefresh with the unchanged
	 * lastCriteria.
	 */
	private void showOrderByMenu(View v) {
		orderByOptions = new ArrayList<String>();
		orderByOptions.add(LocaleStrings.get("creatTime"));
		orderByOptions.add(LocaleStrings.get("updateTime"));
		QuickActionPopup.showPopup(v.getContext(), v, orderByOptions, null,
				new ItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int pos, final long id) {
						String orderByItem = orderByOptions.get(pos);
						if (orderByItem.equals(LocaleStrings.get("updateTime"))) {
							orderBySql = " order by modifiedOn desc ";
							setOrderByLabel(LocaleStrings.get("updateTime"));
							ToastUtils.showToast(hostActivity,
									LocaleStrings.get("switchToLastTimeSort"));
							onRefresh();
						} else if (orderByItem.equals(LocaleStrings.get("creatTime"))) {
							orderBySql = " order by createdOn desc ";
							setOrderByLabel(LocaleStrings.get("creatTime"));
							ToastUtils.showToast(hostActivity,
									LocaleStrings.get("switchToCreatedonSort"));
							onRefresh();
						}
					}
				});
	}

	public void setOrderByLabel(String label) {
		orderByText.setText(label);
	}

	/**
	 * Builds the full-screen pool chooser from highSeas; it runs only after loadHighSeas succeeds,
	 * and from then on the pool tab opens it instead of resetting.
	 */
	private void initTypePopup() {
		accountPoolTypePopup = new PopupWindow(hostActivity);
		accountPoolTypePopup.setHeight(LayoutParams.MATCH_PARENT);
		accountPoolTypePopup.setWidth(LayoutParams.MATCH_PARENT);
		accountPoolTypePopup.setBackgroundDrawable(new BitmapDrawable());
		accountPoolTypePopup.setOutsideTouchable(true);
		accountPoolTypePopup.setTouchable(true);
		accountPoolTypePopup.setFocusable(true);
		accountPoolTypePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		View view = LayoutInflater.from(hostActivity).inflate(
				R.layout.high_seas_fragment_account_pool_select_layout, null);
		popupRootView = view
				.findViewById(R.id.high_seas_fragment_account_pool_select_layout_rootview);
		ListView listView = (ListView) view
				.findViewById(R.id.high_seas_fragment_account_pool_select_layout_listview);
		final AccountPoolPopupAdapter poolAdapter = new AccountPoolPopupAdapter(
				hostActivity, highSeas);
		listView.setAdapter(poolAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a pool returns to the pool tab and replaces both typeFilterSql and
				// currentFilterSql, so any undistributed or assigned restriction is dropped.
				currentTab = 0;
				poolAdapter.setSelectPosition(position);
				typeTitleText.setText(highSeas.get(position).getHighSeaName());
				showTabUnderline(typeUnderline);
				// The id '-1' is the 'all' entry that loadHighSeas inserts at index 0; it maps to
				// the match-all clause.
				if ("-1".equals(highSeas.get(position).getHighSeaId())) {
					typeFilterSql = " (1=1) ";
					currentFilterSql = typeFilterSql;
				} else {
					typeFilterSql = " owningHighSea = '"
							+ highSeas.get(position).getHighSeaId() + "' ";
					currentFilterSql = typeFilterSql;
				}
				fetchList(true, false, buildCriteria());
				accountPoolTypePopup.dismiss();
			}
		});
		accountPoolTypePopup.setContentView(view);
		// Tapping the area around the list dismisses the popup.
		popupRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountPoolTypePopup.dismiss();
			}
		});
	}

	/**
	 * Hides all three underlines and then shows the one for the given tab, so exactly one stays
	 * visible.
	 */
	private void showTabUnderline(View tab) {
		typeUnderline.setVisibility(View.INVISIBLE);
		assignedUnderline.setVisibility(View.INVISIBLE);
		undistributedUnderline.setVisibility(View.INVISIBLE);
		tab.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads one page of 20 AccountPool rows. refresh=false with loadMore=false is the
	 * pull-to-refresh path and toasts that the list is newest; loadMore fetches the next offset
	 * and appends. The loading dialog shown here is closed at the end of the success callback,
	 * whatever branch it took.
	 */
	private void fetchList(final boolean refresh, final boolean loadMore,
			String criteria) {
		// Stored without the sort clause so that a later order change still applies on refresh.
		lastCriteria = criteria;
		if (loadMore) {
			pageStart += 20;
		} else {
			pageStart = 0;
		}
		final RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(pageStart));
		params.put("maxResults", String.valueOf(20));
		params.put("entityName", "AccountPool");
		// The sort clause goes last: for example ' (1=1) ' becomes ' (1=1)  order by createdOn
		// desc '.
		params.put("criteria", criteria + orderBySql);
		Log.i("TAG", criteria + orderBySql);
		DialogUtils2.createLoadingDialog(hostActivity).show();
		HttpUtils.sendRequest("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(hostActivity,
									JsonUtils.getErrorMessage(content));
						} else {
							if (JsonUtils
									.containsKey(content, "layoutError")) {
								ToastUtils
										.showToast(
												hostActivity,
												JsonUtils
														.getString(content,
																"layoutError"));
							} else {
								CustomizableListViewJsonEntity entity = JsonUtils
										.parseCustomizableListView(content);
								// Load-more: an empty page only shows a toast; fewer than 20 rows
								// means the end was reached and load-more is turned off.
								if (loadMore) {
									if (entity.getDataList().size() < 1) {
										ToastUtils.showToast(getActivity(),
												LocaleStrings.get("noMore"));
									} else {
										dataList.addAll(entity.getDataList());
										adapter.setNewData(dataList);
									}
									finishLoad();
									if (entity.getDataList().size() < 20) {
										listView.disableLoadMore();
									}
								} else {
									if (!refresh) {
										ToastUtils.showToast(getActivity(),
												LocaleStrings.get("isNewest"));
									}
									// A fresh load replaces dataList; the adapter is created on
									// the first response and reused afterwards. Load-more stays on
									// only for a full page, e.g. 20 rows enable it and 7 rows
									// disable it.
									dataList = entity.getDataList();
									if (adapter == null) {
										adapter = new HighSeasAdapter(
												getActivity(), entity,
												HighSeasFragment.this);
										listView.setAdapter(adapter);
									} else {
										adapter.setNewData(dataList);
									}
									finishLoad();
									if (entity.getDataList().size() == 20) {
										listView.enableLoadMore();
									} else {
										listView.disableLoadMore();
									}
								}
							}
						}
						DialogUtils2.dismissLoadingDialog();
					}
				});
	}

	/**
	 * Loads saved list filters keyed by entity name; until this reply arrives the quick filter
	 * menu offers only 'all'.
	 */
	private void loadFilters() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityNames", "AccountPool");
		HttpUtils.sendRequest("mobileApp/queryMobileListFilter", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(hostActivity,
									JsonUtils.getErrorMessageOrDefault(content, ""));
						} else {
							filtersByEntity = new HashMap<String, List<MobileListFilter>>();
							filtersByEntity = JsonUtils
									.fromJson(content,
											new TypeToken<Map<String, List<MobileListFilter>>>() {
											});
						}
					}
				});
	}

	/**
	 * Loads the pools the user can see, puts an 'all' entry with id '-1' first and builds the pool
	 * popup from that list; it also gives the pool tab title its dropdown background.
	 */
	private void loadHighSeas() {
		HttpUtils.sendRequest("mobileAccountPool/getOwnHighSeas", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(hostActivity,
									JsonUtils.getErrorMessage(content));
						} else {
							typeTitleText
									.setBackgroundResource(R.drawable.my_spinner_bg2);
							highSeas = JsonUtils
									.fromJson(content,
											new TypeToken<List<HighSeasEntity>>() {
											});
							highSeas.add(0, new HighSeasEntity(LocaleStrings.get("all"),
									"-1"));
							initTypePopup();
						}
					}
				});
	}

	/**
	 * Posts the given action for one record id. After success the retweet action removes that row
	 * locally without a reload, while any other action reloads the page with lastCriteria; the
	 * server's 'success' text is shown in both cases.
	 */
	private void requestAction(final String action, final String id) {
		RequestParams rp = new RequestParams();
		rp.put("id", id);
		DialogUtils2.createLoadingDialog(hostActivity).show();
		HttpUtils.sendRequest(action, rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				DialogUtils2.dismissLoadingDialog();
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(hostActivity, JsonUtils.getErrorMessage(content));
				} else {
					if ("mobileAccountPool/retweet".equals(action)) {
						removeAccountPool(id);
					} else {
						fetchList(true, false, lastCriteria);
					}
					ToastUtils.showToast(hostActivity,
							JsonUtils.getString(content, "success"));
				}
			}
		});
	}

	/**
	 * Removes the first row whose accountId matches and hands the list back to the adapter.
	 * Breaking right after the removal is required, since continuing a for-each over a list just
	 * modified throws ConcurrentModificationException; no match leaves the list unchanged.
	 */
	private void removeAccountPool(String entityId) {
		for (Map<String, String> data : dataList) {
			if (entityId.equals(data.get("accountId"))) {
				dataList.remove(data);
				adapter.setNewData(dataList);
				break;
			}
		}
	}

	/**
	 * Measures the title bar with unspecified specs to get its height before layout, then sizes
	 * the popup to screen width minus 100 px and screen height minus title and status bar. For a
	 * 1080x1920 screen with a 150 px title and a 60 px status bar that gives 980x1710. The field
	 * blocks are added later by loadSearchFields.
	 */
	private void initFilterPopup() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		titlelayout.measure(w, h);
		titleHeight = titlelayout.getMeasuredHeight();
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.generic_list_fragment_filter_activity, null);
		filterPopup = new PopupWindow(view, dm.widthPixels - 100,
				dm.heightPixels - titleHeight - getStatusBarHeight());
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
		filterPopup.setOnDismissListener(this);

		filterContentLayout = (LinearLayout) view
				.findViewById(R.id.generic_filter_activity_content);
		filterClearBtn = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_clear_btn);
		filterCancelBtn = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_cancel_btn);
		filterSureBtn = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_sure_btn);
		filterAddItemsBtn = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_add_filter_items);
		filterCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.dismiss();
			}
		});
		// Clear empties every input and check state, resets the title and the advanced filter and
		// reloads with the remaining filters.
		filterClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFilters();
				filterPopup.dismiss();
				rootView.invalidate();
				titleText.setText(getString(R.string.event_list_inform_all));
				advancedFilterSql = "";
				fetchList(true, false, buildCriteria());
			}
		});
		filterSureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter();
			}
		});

		// Opens the field chooser with the shown and hidden field lists; its reply comes back as
		// request code 1001.
		filterAddItemsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", noSearchFields);
				bundle.putBoolean("isAccountPage", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				ActivityTransition.applyEnterAnimation(getActivity());
			}
		});
		loadSearchFields();
	}

	/**
	 * Splits all searchable fields into shown and hidden lists. With a saved '$$$'-joined name
	 * list, shown fields follow the saved order and the others go to the hidden list, e.g. fields
	 * [a,b,c] with saved 'c$$$a' give shown [c,a] and hidden [b]. Without a saved list, or with an
	 * empty one, the first five fields are shown. On an error reply allSearchFields becomes empty
	 * and no blocks are built.
	 */
	private void loadSearchFields() {
		RequestParams params = new RequestParams();
		params.put("entity", "AccountPool");
		HttpUtils.sendRequest("mobileApp/getSearchFieldsInMobile", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							allSearchFields = new ArrayList<CustomizableLayoutField>();
							ToastUtils.showToast(hostActivity,
									JsonUtils.getErrorMessage(content));
							return;
						}
						allSearchFields = JsonUtils
								.fromJson(content,
										new TypeToken<ArrayList<CustomizableLayoutField>>() {
										});
						if (allSearchFields == null) {
							allSearchFields = new ArrayList<CustomizableLayoutField>();
						}
						// get user saved search fields info from shared
						// preferences
						String saveSearchIds = searchPrefs.getString(
								WiseApplication.getUserId()
										+ "saveSearchFields", null);
						ArrayList<CustomizableLayoutField> tempFieldsList = new ArrayList<CustomizableLayoutField>();
						ArrayList<CustomizableLayoutField> tempNoFieldsList = new ArrayList<CustomizableLayoutField>();
						if (saveSearchIds != null && saveSearchIds.length() > 0) {
							// The dollar signs are escaped because split takes a regular
							// expression.
							String[] ids = saveSearchIds.split("\\$\\$\\$");
							for (int i = 0; i < ids.length; i++) {
								for (int j = 0; j < allSearchFields.size(); j++) {
									if (ids[i].equals(allSearchFields.get(j).getFieldName())) {
										tempFieldsList.add(allSearchFields.get(j));
									} else if (!tempNoFieldsList
											.contains(allSearchFields.get(j))) {
										tempNoFieldsList.add(allSearchFields.get(j));
									}
								}
							}
							// A field matched for one saved id may have been added as unmatched
							// while checking another id, so the selected fields are removed from
							// the hidden list afterwards.
							tempNoFieldsList.removeAll(tempFieldsList);
						} else {
							for (int i = 0; i < allSearchFields.size(); i++) {
								// Indexes 0 to 4 are shown by default; a sixth field and beyond
								// start hidden.
								if (i > 4) {
									tempNoFieldsList.add(allSearchFields.get(i));
								} else {
									tempFieldsList.add(allSearchFields.get(i));
								}
							}
						}
						searchFields = tempFieldsList;
						noSearchFields = tempNoFieldsList;
						buildFilterViews(searchFields);
					}
				});
	}

	/**
	 * Adds one filter block per field, chosen by type: PickList gets check rows, text-like types a
	 * text box, Date and DateTime a range picker without or with time, Lookup a box that opens a
	 * lookup screen, and int, decimal, money and percent a from/to number range. Any other type
	 * falls back to a text box.
	 */
	private void buildFilterViews(ArrayList<CustomizableLayoutField> fields) {
		List<String> lookupFields = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (CustomizableLayoutField field : fields) {
			// Stops when the fragment is detached, since every block is inflated from
			// getActivity().
			if (getActivity() == null) {
				break;
			}
			if (field.getFieldType().equals("PickList")) {
				sb.append(field.getFieldName() + ",");
				lookupFields.add(field.getFieldName());
				// Options are stored before the block is built because addMultiPickListFilterView
				// reads them.
				pickListEntries.put(field.getFieldName(), field.getListEntries());
				addMultiPickListFilterView(field);
			} else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {
				addTextFilterView(field);
			} else if ("Date".equalsIgnoreCase(field.getFieldType())) {
				addDateFilterView(field, false);
			} else if ("DateTime".equalsIgnoreCase(field.getFieldType())) {
				addDateFilterView(field, true);
			} else if ("Lookup".equalsIgnoreCase(field.getFieldType())) {
				addLookupFilterView(field);
			} else if ("int".equalsIgnoreCase(field.getFieldType())
					|| "decimal".equalsIgnoreCase(field.getFieldType())
					|| "money".equalsIgnoreCase(field.getFieldType())
					|| "percent".equalsIgnoreCase(field.getFieldType())) {
				addPickListFilterView(field);
			} else {
				addTextFilterView(field);
			}
		}
	}

	/**
	 * Turns every filled input into one parenthesized condition and joins them with ' and '.
	 * Checked options of one pick-list are ORed, e.g. '((status =1) or (status =2))'; text gives
	 * '(name like '%abc%')'; a date or number start uses strict '>' and an end '<='; a lookup uses
	 * the chosen id with '='. If nothing is filled, the previous advanced filter stays and only a
	 * toast shows; otherwise the list reloads and the popup closes.
	 */
	public void applyFilter() {
		StringBuffer sb = new StringBuffer();
		List<String> conditions = new ArrayList<String>();
		for (String key : pickListConditions.keySet()) {
			if (pickListConditions.get(key).size() > 0) {
				sb.delete(0, sb.length());
				sb.append("(");
				for (String val : pickListConditions.get(key)) {
					sb.append(val).append(" or ");
				}
				// Removes the trailing 4-character ' or '.
				sb.delete(sb.length() - 4, sb.length());
				sb.append(")");
				conditions.add(sb.toString());
			}
		}

		for (String key : textFilterInputs.keySet()) {
			String val = textFilterInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(");
			sb.append(key + " like '%" + val + "%'");
			sb.append(")");
			conditions.add(sb.toString());
		}

		for (String key : dateStartInputs.keySet()) {
			String val = dateStartInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " > '" + val + "')");
			conditions.add(sb.toString());
		}

		for (String key : dateEndInputs.keySet()) {
			String val = dateEndInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " <= '" + val + "')");
			conditions.add(sb.toString());
		}

		for (String key : lookupValueIds.keySet()) {
			String val = lookupValueIds.get(key);
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " = '" + val + "')");
			conditions.add(sb.toString());
		}

		for (String key : numberStartInputs.keySet()) {
			String val = numberStartInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " > " + val + ")");
			conditions.add(sb.toString());
		}

		for (String key : numberEndInputs.keySet()) {
			String val = numberEndInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " <= " + val + ")");
			conditions.add(sb.toString());
		}

		sb.delete(0, sb.length());

		for (String s : conditions) {
			sb.append(s + " and ");
		}
		if (sb.length() != 0) {
			// Removes the trailing 5-character ' and '; a non-empty filter also turns the filter
			// button text blue.
			sb.delete(sb.length() - 5, sb.length());

			filterBtnText.setTextColor(getResources().getColor(
					R.color.baby_blue));

			advancedFilterSql = sb.toString();
			fetchList(true, false, buildCriteria());
			filterPopup.dismiss();
		} else {
			ToastUtils.showToast(getActivity(),
					LocaleStrings.get("pleaseSelectFilter"));
		}
	}

	/**
	 * Resets check states to false for each pick-list field in searchFields, shows every option
	 * icon as an empty box, empties all inputs, drops the chosen lookup ids and turns the filter
	 * button text back to black. It leaves advancedFilterSql alone; the clear button resets that
	 * itself.
	 */
	private void resetFilters() {
		pickListCheckStates.clear();
		Map<Integer, Boolean> temp;
		for (CustomizableLayoutField field : searchFields) {
			if (field.getFieldType().equals("PickList")) {
				temp = new HashMap<Integer, Boolean>();
				for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
					temp.put(i, false);
				}
				pickListCheckStates.put(field.getFieldName(), temp);
			}
		}

		for (String key : pickListOptionLayouts.keySet()) {
			for (int i = 0; i < pickListOptionLayouts.get(key).getChildCount(); i++) {
				View v = pickListOptionLayouts.get(key).getChildAt(i);
				ImageView iv = (ImageView) v
						.findViewById(R.id.account_filter_item_btn);
				setIconDrawable(iv, Iconify.IconValue.fa_square_o);
			}
		}
		// Clearing the conditions keeps them in step with the unchecked icons, so applyFilter then
		// sees no pick-list condition.
		pickListConditions.clear();
		for (String key : textFilterInputs.keySet()) {
			String val = textFilterInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			textFilterInputs.get(key).setText("");
		}

		for (String key : dateStartInputs.keySet()) {
			String val = dateStartInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			dateStartInputs.get(key).setText("");
		}

		for (String key : dateEndInputs.keySet()) {
			String val = dateEndInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			dateEndInputs.get(key).setText("");
		}

		for (String key : numberStartInputs.keySet()) {
			String val = numberStartInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			numberStartInputs.get(key).setText("");
		}

		for (String key : numberEndInputs.keySet()) {
			String val = numberEndInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			numberEndInputs.get(key).setText("");
		}

		for (String key : lookupInputs.keySet()) {
			String val = lookupInputs.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			lookupInputs.get(key).setText("");
		}

		lookupValueIds.clear();
		filterBtnText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Creates a fresh icon on each call; iconDrawable only holds the latest one.
	 */
	private void setIconDrawable(ImageView iv, Iconify.IconValue icon) {
		iconDrawable = new IconDrawable(getActivity(), icon);
		iconDrawable.colorRes(R.color.dark_gray_noalpha)
				.sizeDp(32).setAlpha(200);
		iv.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * Builds a collapsible block for a numeric field whose body is a from/to number range; a click
	 * on the block toggles the body and flips its arrow.
	 */
	private void addPickListFilterView(final CustomizableLayoutField field) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);
		TextView headText = (TextView) customItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView headIv = (ImageView) customItem
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) customItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);

		headText.setText(field.getDisplayLabel());
		setIconDrawable(headIv, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(customItem);
		addNumberFilterView(field.getFieldName(), contentLayout);
		customItem.setOnClickListener(new ToggleClickListener(contentLayout,
				headIv));
	}

	/**
	 * Registers both inputs under the field name so applyFilter and resetFilters can find them;
	 * tapping either row focuses its input and opens the keyboard.
	 */
	private void addNumberFilterView(final String fieldName,
			LinearLayout contentLayout) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.list_fragment_custom_filter_number_build_layout,
						null);
		final EditText startTime = (EditText) customItem
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endTime = (EditText) customItem
				.findViewById(R.id.custom_filter_view_end_time_tv);
		RelativeLayout startLay = (RelativeLayout) customItem
				.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLay = (RelativeLayout) customItem
				.findViewById(R.id.custom_filter_view_end_time_lay);
		contentLayout.addView(customItem);
		numberStartInputs.put(fieldName, startTime);
		numberEndInputs.put(fieldName, endTime);
		startLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startTime.requestFocus();
				showKeyboard(getActivity(), startTime);
			}
		});
		endLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endTime.requestFocus();
				showKeyboard(getActivity(), endTime);
			}
		});
	}

	/**
	 * A touch-down on the input opens the lookup list for this field with request code 2000, and
	 * the result branch in onActivityResult fills the text and the chosen id. Returning false lets
	 * the touch reach the text box as usual.
	 */
	private void addLookupFilterView(final CustomizableLayoutField field) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_text_build_layout,
						null);
		TextView headText = (TextView) customItem
				.findViewById(R.id.generic_filter_text_type_tv);
		final EditText valueEditText = (EditText) customItem
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		headText.setText(field.getDisplayLabel());

		filterContentLayout.addView(customItem);
		lookupInputs.put(field.getFieldName(), valueEditText);

		valueEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(v.getContext(),
							LookupEntityListActivity.class);
					intent.putExtra("field", field.getFieldName());
					intent.putExtra("lookupEntity", field.getLookupEntity());
					intent.putExtra("lookupShowFields",
							field.getLookupShowFields());
					intent.putExtra("fieldMapping",
							(Serializable) field.getFieldMapping());
					intent.putExtra("EntityName", "AccountPool");
					startActivityForResult(intent, 2000);
				}
				return false;
			}
		});
	}

	/**
	 * Same collapsible block as the numeric one, filled with a date range; withTime is passed on
	 * to the date picker.
	 */
	private void addDateFilterView(final CustomizableLayoutField field,
			final boolean withTime) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);
		TextView headText = (TextView) customItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView headIv = (ImageView) customItem
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) customItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView contentTextView = (TextView) customItem
				.findViewById(R.id.generic_filter_activity_type_content);

		headText.setText(field.getDisplayLabel());
		setIconDrawable(headIv, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(customItem);
		addDateTimeInputs(field.getFieldName(), contentLayout, withTime);
		customItem.setOnClickListener(new ToggleClickListener(contentLayout,
				headIv));
	}

	/**
	 * Each side opens a date picker that writes into its input and shows that side's clear button;
	 * the clear button empties the input and hides itself.
	 */
	private void addDateTimeInputs(final String fieldName,
			LinearLayout contentLayout, final boolean withTime) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.list_fragment_custom_filter_datetime_build_layout,
						null);
		final EditText startTime = (EditText) customItem
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startClearBtn = (ImageView) customItem
				.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		final EditText endTime = (EditText) customItem
				.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView endClearBtn = (ImageView) customItem
				.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startLay = (RelativeLayout) customItem
				.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLay = (RelativeLayout) customItem
				.findViewById(R.id.custom_filter_view_end_time_lay);
		contentLayout.addView(customItem);
		dateStartInputs.put(fieldName, startTime);
		dateEndInputs.put(fieldName, endTime);
		startLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerUtils.showDatePicker(getActivity(),
						withTime, startTime);
				startClearBtn.setVisibility(View.VISIBLE);
			}
		});
		startClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startClearBtn.setVisibility(View.INVISIBLE);
				startTime.setText("");
			}
		});
		endLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerUtils.showDatePicker(getActivity(),
						withTime, endTime);
				endClearBtn.setVisibility(View.VISIBLE);
			}
		});
		endClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endClearBtn.setVisibility(View.INVISIBLE);
				endTime.setText("");
			}
		});
	}

	/**
	 * Builds one check row per option, each starting unchecked both in pickListCheckStates and on
	 * screen.
	 */
	private void addMultiPickListFilterView(final CustomizableLayoutField field) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);
		TextView headText = (TextView) customItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView headIv = (ImageView) customItem
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) customItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView contentTextView = (TextView) customItem
				.findViewById(R.id.generic_filter_activity_type_content);

		Map<Integer, Boolean> temp;
		headText.setText(field.getDisplayLabel());
		setIconDrawable(headIv, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(customItem);

		temp = new HashMap<Integer, Boolean>();
		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			temp.put(i, false);
			addPickListOption(field.getFieldName(), contentLayout, i);

			// The container is registered only inside the loop, so a pick-list with no options
			// never enters pickListOptionLayouts and resetFilters skips it.
			pickListOptionLayouts.put(field.getFieldName(), contentLayout);
		}
		pickListCheckStates.put(field.getFieldName(), temp);
		customItem.setOnClickListener(new ToggleClickListener(contentLayout,
				headIv));
	}

	private void addTextFilterView(final CustomizableLayoutField field) {
		View customItem = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_text_build_layout,
						null);
		TextView headText = (TextView) customItem
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText valueEditText = (EditText) customItem
				.findViewById(R.id.generic_filter_activity_text_type_area_et);
		headText.setText(field.getDisplayLabel());
		filterContentLayout.addView(customItem);
		textFilterInputs.put(field.getFieldName(), valueEditText);
	}

	/**
	 * The row tag stores 'fieldName,value', which onPickListOptionClick splits to build the
	 * condition.
	 */
	private void addPickListOption(final String key,
			LinearLayout customAddLayout, final int position) {
		View customItem = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		TextView textName = (TextView) customItem
				.findViewById(R.id.account_filter_item_tv);
		ImageView btn = (ImageView) customItem
				.findViewById(R.id.account_filter_item_btn);

		textName.setText(pickListEntries.get(key).get(position).getLabel());
		setIconDrawable(btn, Iconify.IconValue.fa_square_o);
		customItem.setTag(key + "," + pickListEntries.get(key).get(position).getValue());
		customAddLayout.addView(customItem);

		customItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickListOptionClick(v, key, position);
			}
		});
	}

	/**
	 * Rebuilds the clause '(key =value)' from the tag, with the value unquoted, and adds it when
	 * the option becomes checked or removes it when unchecked. An existing non-empty set is edited
	 * in place; otherwise a new set is stored for the field.
	 */
	private void onPickListOptionClick(View v, final String key,
			final int position) {
		hideKeyboard(v);
		String tag = (String) v.getTag();
		String value = tag.split(",")[1];
		Set<String> set = pickListConditions.get(key);
		Set<String> temp = new HashSet<String>();
		if (set != null && set.size() > 0) {
			temp = set;
		}
		if (tag.split(",")[0].equals(key)) {
			if (toggleOption(v, key, position)) {
				temp.add("(" + key + " =" + value + ")");
			} else {
				temp.remove("(" + key + " =" + value + ")");
			}
		}
		pickListConditions.put(key, temp);
	}

	/**
	 * Flips the stored state of this option, swaps the icon to match and returns the new state.
	 */
	private boolean toggleOption(View v, final String key, final int position) {
		ImageView iv = (ImageView) v
				.findViewById(R.id.account_filter_item_btn);
		tempChecked = pickListCheckStates.get(key).get(position);
		if (!tempChecked) {
			setIconDrawable(iv, Iconify.IconValue.fa_check_square_o);
			tempChecked = true;
			pickListCheckStates.get(key).put(position, tempChecked);
		} else {
			setIconDrawable(iv, Iconify.IconValue.fa_square_o);
			tempChecked = false;
			pickListCheckStates.get(key).put(position, tempChecked);
		}
		return tempChecked;
	}

	/**
	 * One instance per filter block, so each block keeps its own expanded flag; the first click
	 * shows the body and points the arrow up, the next hides it again.
	 */
	class ToggleClickListener implements View.OnClickListener {
		private LinearLayout container;

		private ImageView arrowView;

		private boolean expanded = false;

		public ToggleClickListener(LinearLayout container, ImageView arrowView) {
			this.container = container;
			this.arrowView = arrowView;
		}

		@Override
		public void onClick(View v) {
			if (expanded) {
				this.container.setVisibility(View.GONE);
				setIconDrawable(this.arrowView,
						Iconify.IconValue.fa_angle_down);
				expanded = false;
			} else {
				this.container.setVisibility(View.VISIBLE);
				setIconDrawable(this.arrowView,
						Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Static so it works with any context; it only asks the input method to show for the given
	 * view.
	 */
	public static void showKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	/**
	 * Branches by request and result code. 1001 is the field chooser: its choice is saved and the
	 * filter popup is rebuilt. 6020 with 6010, or any request with result 6606, reloads the page;
	 * 6020 with 3106 removes one row; result 2001 fills a lookup input; 6030 with RESULT_OK
	 * removes the returned record when an id comes back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			ArrayList<CustomizableLayoutField> lFields = (ArrayList<CustomizableLayoutField>) data
					.getSerializableExtra("backFieldsList");

			// save custom search fields to shared preferences
			StringBuffer selectedFieldsName = new StringBuffer();
			for (CustomizableLayoutField field : lFields) {
				selectedFieldsName.append(field.getFieldName() + "$$$");
			}
			// Strips the trailing '$$$'. An empty selection stores an empty string, which
			// loadSearchFields treats like no saved list, falling back to the first five fields.
			if (selectedFieldsName.length() > 3) {
				selectedFieldsName.delete(selectedFieldsName.length() - 3,
						selectedFieldsName.length());
			} else {
				selectedFieldsName.append("");
				ToastUtils.showToast(getActivity(),LocaleStrings.get("currFilterSetIsEmpty"));
			}
			searchPrefsEditor.putString(WiseApplication.getUserId()
					+ "saveSearchFields", selectedFieldsName.toString());
			searchPrefsEditor.commit();

			ArrayList<CustomizableLayoutField> tempFieldsList = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> tempNoFieldsList = new ArrayList<CustomizableLayoutField>();
			// Same split as in loadSearchFields, with the shown fields in the order the chooser
			// returned.
			for (CustomizableLayoutField field : lFields) {
				for (int i = 0; i < allSearchFields.size(); i++) {
					if (field.getFieldName().equals(allSearchFields.get(i).getFieldName())) {
						tempFieldsList.add(allSearchFields.get(i));
					} else {
						if (!tempNoFieldsList.contains(allSearchFields.get(i))) {
							tempNoFieldsList.add(allSearchFields.get(i));
						}
					}
				}
			}
			tempNoFieldsList.removeAll(tempFieldsList);
			searchFields = tempFieldsList;
			noSearchFields = tempNoFieldsList;
			// if no field is selected, all fields go to the unselected list.
			if (lFields.size() == 0) {
				noSearchFields.addAll(allSearchFields);
			}

			// clear all the filter set after switching the filter set.
			pickListEntries.clear();
			// Every per-field map and block is dropped before rebuilding; otherwise inputs of
			// fields no longer shown would still feed applyFilter.
			pickListCheckStates.clear();
			pickListOptionLayouts.clear();

			textFilterInputs.clear();

			dateStartInputs.clear();
			dateEndInputs.clear();
			numberStartInputs.clear();
			numberEndInputs.clear();

			lookupInputs.clear();
			lookupValueIds.clear();

			pickListConditions.clear();

			filterContentLayout.removeAllViews();
			// Builds the blocks from the list returned by the chooser.
			buildFilterViews(lFields);
		} else if ((requestCode == 6020 && resultCode == 6010)
				|| resultCode == 6606) {
			fetchList(true, false, lastCriteria);
		} else if (requestCode == 6020 && resultCode == 3106) {
			removeAccountPool(data.getStringExtra("entityId"));
		} else if (resultCode == 2001) {
			String currField = data.getStringExtra("field");
			String valueId = data.getStringExtra("idValue");
			String displayValue = data.getStringExtra("fieldValue");
			HashMap<String, String> temp = (HashMap<String, String>) data
					.getSerializableExtra("backfillData");
			for (String key : lookupInputs.keySet()) {
				if (key.equals(currField) && valueId != null
						&& !"".equals(valueId)) {
					lookupInputs.get(key).setText(displayValue);
					lookupValueIds.put(key, valueId);
				}
			}
		}else if(requestCode == 6030 && resultCode == Activity.RESULT_OK){
			//查看是否删除
			String deletedEntityId=data.getStringExtra("accountPoolId");
			if(!StringUtils.isEmpty(deletedEntityId)){
				removeAccountPool(deletedEntityId);
			}
		}
	}

	/**
	 * Pull-to-refresh passes refresh=false, so fetchList shows the 'newest' toast.
	 */
	@Override
	public void onRefresh() {
		fetchList(false, false, lastCriteria);
	}

	/**
	 * Fetches the next page of the same query.
	 */
	@Override
	public void onLoadMore() {
		fetchList(false, true, lastCriteria);
	}

	/**
	 * Ends both list animations and stamps the current time as the refresh time.
	 */
	private void finishLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * Restores full window opacity after the filter popup closes.
	 */
	@Override
	public void onDismiss() {
		WindowManager.LayoutParams lp = hostActivity.getWindow()
				.getAttributes();
		lp.alpha = 1f;
		hostActivity.getWindow().setAttributes(lp);
	}

	/**
	 * gets phone status bar height in pixels.
	 */
	private int getStatusBarHeight() {
		Resources res = getActivity().getResources();
		// Reads the platform status bar dimension by name; the result places and sizes the filter
		// popup below the status bar.
		int resourceId = res.getIdentifier("status_bar_height", "dimen",
				"android");
		int height = res.getDimensionPixelSize(resourceId);
		Log.v("dbw", "Status height:" + height);
		return height;
	}

	/**
	 * Card action from the adapter: after the user confirms, sends the pickup action for this
	 * record and reloads on success.
	 */
	@Override
	public void onClaimClick(final String accountPoolId) {
		OnClickListener onClicklistener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAction("mobileAccountPool/pickup", accountPoolId);
			}
		};
		Dialog dialog = DialogUtils2.createConfirmDialog(hostActivity,
				LocaleStrings.get("confirmPickUp"), null, onClicklistener);
		dialog.show();

	}

	/**
	 * Opens the transfer screen; a RESULT_OK reply that carries an accountPoolId removes that row.
	 */
	@Override
	public void onTransferClick(final String accountPoolId) {
		Intent intent = new Intent(hostActivity,
				TurnToCustomerActivity.class);
		intent.putExtra("AccountPoolId", accountPoolId);
		startActivityForResult(intent, 6030);
	}

	/**
	 * Asks for confirmation, then sends the release action, which reloads the page on success.
	 */
	@Override
	public void onFreeClick(final String accountPoolId) {
		OnClickListener onClicklistener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAction("mobileAccountPool/release", accountPoolId);
			}
		};
		Dialog dialog = DialogUtils2.createConfirmDialog(hostActivity,
				LocaleStrings.get("confirmFreed") + "？", null, onClicklistener);
		dialog.show();
	}

	/**
	 * Opens the record's home page with its apply status; its result comes back as request 6020.
	 */
	@Override
	public void onCardClick(String accountPoolId,String applyStatus) {
		Intent intent = new Intent(hostActivity,
				GenericHomePageActivity.class);
		intent.putExtra("entityId", accountPoolId);
		intent.putExtra("entityName", "AccountPool");
		intent.putExtra("applyStatusVal",applyStatus);
		startActivityForResult(intent, 6020);
	}
}
