/*
 * Shows a list of feed ("Fresh") records and lets the user narrow it by record type, by sort order
 * and through a filter popup. The list itself is loaded by EntityListLoader from a SQL-like
 * where-plus-order clause. Setup runs in this order: onAttach opens the preferences, onCreateView
 * starts the asynchronous privilege and type-menu requests and loads the first list, and
 * onActivityCreated builds the popup and requests the search fields that become filter inputs.
 * Each filter input is stored in a per-kind map keyed by field name, and applyFilters joins what
 * they hold with "and". Results from child screens come back through onActivityResult, which
 * refreshes the list or fills those inputs.
 */
package com.velnorel.privatization.activity.crm.dynamic;

import android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popupmenu.list.callback.OnPopupItemClickListener;
import com.fonticon.widget.drawable.FontIconDrawable;
import com.fonticon.widget.drawable.glyph.FontIcon;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.EntityListLoader;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.event.EventSearchActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.chat.emoji.EmojiManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xclcharts.common.DensityUtil;

public class FreshFragment extends Fragment implements OnClickListener {
	private MainWorkActivity mainActivity;
	private TextView checkContentText;
	private View rootView;// 缓存Fragment view
	private ImageView addButton, backButton, searchButton;
	private LinearLayout checkLayout;
	private XListView listView;
	private DynamicListViewAdapter listAdapter;

	/**
	 * Default list query: a where clause followed by an order clause. onCreateView rewrites it
	 * before the first load, and the type selector rewrites it later.
	 */
	private String currentSql = " (finished = 1) order by modifiedOn desc ";
	/**
	 * Holds the menu URL of the chosen type, or 0 for all types; buildFilterSql puts it into the
	 * freshType clause when the sort order changes.
	 */
	private int freshTypeId = 0; // 记录当前选择的类型，用于搜索
	/**
	 * One-shot switch read by loadList: true refreshes the existing adapter in place; loadList
	 * then resets it, so the next load rebuilds the list.
	 */
	private boolean reloadFlag = false;// 标志是否在原有列表上刷新
	/**
	 * Only read and written through the public accessors below.
	 */
	private int scrollPosition = 0; // listview position
	private List<CreateEventItemInfo> menuItems;
	private ArrayList<String> checkMenuLabels;

	private RelativeLayout topLayout, maskLayout, orderByButton, filterButton;
	/**
	 * Top bar measured height plus status bar height, in pixels; used as the y offset when the
	 * filter popup is shown.
	 */
	private int popupOffsetY;
	private PopupWindow filterPopup;
	private RelativeLayout cancelButton, clearButtonLayout,
			clearButton, addFilterButtonLayout;
	private FontIconDrawable filterIcon;

	/**
	 * searchFields is every field the server returned and stays null until loadSearchFields gets a
	 * reply; the other two lists split those fields into ones shown in the popup and ones offered
	 * for adding.
	 */
	private ArrayList<CustomizableLayoutField> searchFields, selectedSearchFields, unselectedSearchFields;
	private LinearLayout filterContainer;

	/**
	 * For each picklist field, the set of condition strings such as "(status =2)" for the entries
	 * that are ticked; applyFilters ORs each set together.
	 */
	private Map<String, Set<String>> selectedFilterValues;
	/**
	 * For each picklist field, maps an entry index to whether it is ticked; toggleItemChecked
	 * reads and flips these values.
	 */
	private Map<String, Map<Integer, Boolean>> pickListCheckStates;// <field,<index, check
																	// states>>

	private Map<String, EditText> textFilterInputs;
	/**
	 * Picklist item containers keyed by field name, so clearFilters can reset every checkbox icon.
	 * The maps below hold the input widgets of each filter kind, also keyed by field name.
	 */
	private Map<String, LinearLayout> pickListContainers;
	private Map<String, EditText> startDateInputs, endDateInputs, lookupInputs, startNumberInputs, endNumberInputs;
	/**
	 * Record id chosen for each lookup field; lookupInputs only shows the display name, and
	 * applyFilters matches on this id.
	 */
	private Map<String, String> lookupIdValues;
	private Map<String, List<PickListEntry>> pickListEntries;
	private TextView filterText;

	/**
	 * Preferences file "FreshSearchFields"; every key in it is prefixed with the current user id,
	 * so each user keeps their own sort order and filter field list.
	 */
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Either "modifiedOn" or "createdOn"; the sort popup sets it and every rebuilt query uses it.
	 */
	private String orderByField = "modifiedOn";
	private TextView orderByText;
	private ArrayList<String> sortOptions;// 排序的选项列表
	/**
	 * Replaced with a new loader on every loadList call.
	 */
	private EntityListLoader listController;

	/**
	 * Privilege flags stay false until the checkPrivileges reply arrives, so an early tap on add
	 * is refused.
	 */
	private boolean hasCreatePrivilege;// 是否具有创建动态的权限
	/**
	 * Taken from the fragment arguments. When both are non-null the fragment runs in home mode: a
	 * fixed query, a title and no footer controls.
	 */
	private String homeFilterSql, homeFilterName;

	private boolean hasReadPrivilege;// 是否具有读取动态信息的权限
	private boolean hasWritePrivilege;// 是否具有编辑动态信息的权限
	private boolean hasDeletePrivilege;// 是否具有删除动态信息的权限
	private boolean hasSharePrivilege;// 是否具有分享动态信息的权限

	/**
	 * All lookup maps are created here so that the clear and put calls in onActivityResult and the
	 * build methods never hit a null map; searchFields is the exception and is filled later.
	 */
	public FreshFragment() {
		super();
		selectedSearchFields = new ArrayList<CustomizableLayoutField>();
		unselectedSearchFields = new ArrayList<CustomizableLayoutField>();
		selectedFilterValues = new HashMap<String, Set<String>>();
		pickListCheckStates = new HashMap<String, Map<Integer, Boolean>>();
		textFilterInputs = new HashMap<String, EditText>();
		pickListContainers = new HashMap<String, LinearLayout>();
		startDateInputs = new HashMap<String, EditText>();
		endDateInputs = new HashMap<String, EditText>();
		lookupInputs = new HashMap<String, EditText>();
		lookupIdValues = new HashMap<String, String>();
		pickListEntries = new HashMap<String, List<PickListEntry>>();
		startNumberInputs = new HashMap<String, EditText>();
		endNumberInputs = new HashMap<String, EditText>();
	}

	/**
	 * 进入FragmentActivity
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainWorkActivity, or this cast throws.
		mainActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(mainActivity);
		super.onAttach(activity);
		// getActivity() is valid only after super.onAttach. The one editor made here is reused by
		// saveOrderBy and by the filter field handling in onActivityResult.
		sharedPrefs = getActivity().getSharedPreferences("FreshSearchFields", Activity.MODE_PRIVATE);
		prefsEditor = sharedPrefs.edit();
	}

	/**
	 * 对fragment初始化，对xml中的控件进行初始化。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fresh_fragment_layout, null);

		// 获取传入的参数
		Bundle homeBundle = getArguments();
		// Without arguments both home values stay null and the normal mode is used.
		if (homeBundle != null) {
			homeFilterSql = homeBundle.getString("homeFilterSql");
			homeFilterName = homeBundle.getString("homeFilterName");
		}

		// 加载权限
		loadPrivileges();
		// 动态出现的类型
		loadTypeMenus();
		// 初始化控件
		bindViews(rootView);
		// 绑定监听器
		bindClickListeners();

		// 如果是主页的过滤
		if (homeFilterSql != null && homeFilterName != null) {
			// Home mode ignores the saved sort and always orders by modifiedOn descending.
			currentSql = homeFilterSql + " order by modifiedOn desc ";
		} else {
			// Puts the saved sort field into the default query. For example, a saved "createdOn"
			// turns " (finished = 1) order by modifiedOn desc " into " (finished = 1) order by
			// createdOn desc ".
			currentSql = currentSql.replace(" order by modifiedOn ", " order by " + getSavedOrderBy() + " ");
		}

		// 加载列表
		loadList(currentSql);

		return rootView;
	}

	/**
	 * Runs after onCreateView, so the views and topLayout that the popup setup measures already
	 * exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first list load has already used getSavedOrderBy directly; this line syncs the field
		// that later queries and the label read.
		orderByField = getSavedOrderBy();
		refreshOrderByText();
		// Must run before the first layout pass, because the global layout listener set in
		// bindViews resizes filterPopup.
		initFilterPopup();
	}

	private void bindViews(View v) {
		addButton = (ImageView) v.findViewById(R.id.fresh_fragment_add_img);
		backButton = (ImageView) v.findViewById(R.id.fresh_fragment_back_btn);
		searchButton = (ImageView) v.findViewById(R.id.fresh_fragment_search_img);
		checkContentText = (TextView) v.findViewById(R.id.fresh_fragment_check_content_tv);
		// The type selector starts on the "all" label, which matches freshTypeId 0.
		checkContentText.setText(LocaleStrings.getInGroup("all", "activityTypeTrends"));
		TextView titleTV = (TextView) v.findViewById(R.id.fresh_fragment_title_tv);
		checkLayout = (LinearLayout) v.findViewById(R.id.fresh_fragment_check_lay);
		
		listView = (XListView) rootView.findViewById(R.id.fresh_fragment_lv);
		View emptyView = rootView.findViewById(R.id.fresh_fragment_empty);
		// XListView shows this view in place of rows while the list has no items.
		listView.setEmptyView(emptyView);

		topLayout = (RelativeLayout) rootView.findViewById(R.id.fresh_activity_top);
		
		LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.fresh_fragment_information_footer);
		View footerSplit = rootView.findViewById(R.id.fresh_fragment_information_footer_split);
		
		orderByButton = (RelativeLayout) rootView.findViewById(R.id.fresh_fragment_information_orderby_btn);
		orderByText = (TextView) rootView.findViewById(R.id.fresh_fragment_information_orderby_btn_tv);
		
		filterButton = (RelativeLayout) rootView.findViewById(R.id.fresh_fragment_information_filter_btn);
		filterText = (TextView) rootView.findViewById(R.id.fresh_fragment_information_filter_btn_tv);
		filterText.setText(LocaleStrings.get("screeningCondition"));
		maskLayout = (RelativeLayout) rootView.findViewById(R.id.fresh_fragment_information_mask_lay);
		// After the mask first lays out, the popup height is set to the mask height minus the top
		// bar height. The listener then removes itself, so this runs once.
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				filterPopup.setHeight(maskLayout.getHeight()
						- topLayout.getMeasuredHeight());
				maskLayout.getViewTreeObserver() .removeGlobalOnLayoutListener(this);
			}
		});
		
		// Home mode keeps the add slot as an invisible 3px by 42dp view so the header spacing
		// holds. It hides the footer with the sort and filter controls and the type selector, and
		// shows the home filter name as the title.
		if (homeFilterSql != null && homeFilterName != null) {
			addButton.setBackground(null);
			addButton.getLayoutParams().height = DensityUtil.dip2px(mainActivity, 42);
			addButton.getLayoutParams().width = 3;
			addButton.setVisibility(View.INVISIBLE);
			footer.setVisibility(View.GONE);
			footerSplit.setVisibility(View.GONE);
			checkLayout.setVisibility(View.GONE);
			titleTV.setVisibility(View.VISIBLE);
			titleTV.setText(homeFilterName);
		}
	}

	private void bindClickListeners() {
		addButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		checkLayout.setOnClickListener(this);

		setupOrderByClick(orderByButton); // 设置排序的listener

		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dims the whole window to 30% opacity while the popup is open; the popup's
				// dismiss listener restores full opacity.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.3f; // 0.0-1.0，设置模糊
				getActivity().getWindow().setAttributes(lp);

				// Anchors the popup at the top right of the mask layout, pushed down by
				// popupOffsetY so it opens below the top bar.
				filterPopup.showAtLocation((View) getView() .findViewById(R.id.fresh_fragment_information_mask_lay),
						Gravity.RIGHT | Gravity.TOP, 0, popupOffsetY);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the search screen for the "Fresh" entity; it does not share this fragment's filter
		// state.
		case R.id.fresh_fragment_search_img:
			Intent intent = new Intent(mainActivity, EventSearchActivity.class);
			intent.putExtra("entityName", "Fresh");
			intent.putExtra("type", "fresh");
			startActivity(intent);
			break;
		case R.id.fresh_fragment_add_img: {
			// 首先检查是否具有创建新动态的权限
			if (hasCreatePrivilege) {
				// Allowed only when the create privilege reply has set the flag.
				showAddMenu();
			} else {
				ToastUtils.showToast(mainActivity, LocaleStrings.get("noPrivilegeOperation"));
			}
		}
			break;
		case R.id.fresh_fragment_back_btn:
			getActivity().finish();
			break;
		case R.id.fresh_fragment_check_lay: {
			// The label list is rebuilt on every tap with "all" first and then the type labels in
			// server order, so pos indexes straight into it.
			checkMenuLabels = new ArrayList<String>();
			checkMenuLabels.add(LocaleStrings.getInGroup("all", "activityTypeTrends"));

			if (menuItems != null) {
				for (CreateEventItemInfo createEventItemInfo : menuItems) {
					checkMenuLabels.add(createEventItemInfo.getMenuLabel());
				}
			}

			// The current label is passed in as the popup's current selection.
			String saved = checkContentText.getText().toString();// 这里要存入为文本创建动态字段的label
			QuickActionPopup.showListPopup(v.getContext(), v, checkMenuLabels, null, saved, new OnPopupItemClickListener() {
				@Override
				public void onPopupItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					// pos ==0表示选择的是所有
					String selectedItem = checkMenuLabels.get(pos);
					// The choice is matched by label text; if two types share a label, the first
					// one in menuItems wins.
					if (!selectedItem.equals(LocaleStrings.getInGroup("all", "activityTypeTrends"))) {
						// 选中的不是所有
						for (CreateEventItemInfo createEventItemInfo : menuItems) {
							if (selectedItem.equals(createEventItemInfo .getMenuLabel())) {
								checkContentText .setText(createEventItemInfo .getMenuLabel());
								// The type's menu URL is an int; it is used both as the remembered
								// type id and as the freshType value in the query.
								freshTypeId = createEventItemInfo .getMenuURL();
								// For type 3 sorted by createdOn this gives " freshType='3' and
								// (finished = 1) order by createdOn desc "; conditions in
								// filterSql are not part of this query.
								currentSql = " freshType='" + createEventItemInfo.getMenuURL() + "'"
										+ " and  (finished = 1) order by " + orderByField + " desc ";
								loadList(currentSql);
								break;
							}
						}
					} else {
						// 选中的是所有
						checkContentText .setText(LocaleStrings.getInGroup("all", "activityTypeTrends"));
						// Choosing "all" drops the type clause and keeps only the finished
						// condition and the current sort.
						freshTypeId = 0;
						currentSql = " (finished = 1) order by " + orderByField + " desc ";
						loadList(currentSql);
					}

				}
			});
		}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示菜单
	 */
	private void showAddMenu() {
		// Each created menu view carries its label as its tag, which the click handler uses to
		// find the type.
		QuickActionPopup.showCreateMenu(addButton.getContext(), addButton, menuItems, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取点击的文本
				Object selectedItem = v.getTag();
				// There is no break, so every type whose label matches the tag opens a create
				// screen.
				for (CreateEventItemInfo createEventItemInfo : menuItems) {
					if (selectedItem.equals(createEventItemInfo.getMenuLabel())) {
						// 打开动态类型
						openNewFresh(createEventItemInfo.getMenuURL(), createEventItemInfo.getMenuLabel());
					}
				}
			}
		});
	}

	/**
	 * 打开新建动态界面
	 */
	private void openNewFresh(int freshType, String label) {
		// Only the type id is passed on. Request code 5004 pairs with result code 5005 in
		// onActivityResult to reload after a record is created.
		Intent intent = new Intent(mainActivity, NewFreshActivity.class);
		intent.putExtra("dynamic_type", freshType);
		startActivityForResult(intent, 5004);
	}

	/**
	 * 加载动态类型菜单
	 */
	private void loadTypeMenus() {
		// Called with no parameters; on success menuItems holds the type list that both the add
		// menu and the type selector read.
		HttpUtils.sendRequest("mobileFresh/getTypeMenus", null,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// On an error reply a toast is shown and menuItems keeps its previous
						// value, which may be null.
						if (JsonUtils.isErrorResponse(content)) {
							ToastUtils.showToast(getActivity(), JsonUtils.getErrorMessage(content));
							return;
						}
						menuItems = JsonUtils.fromJson(content, new TypeToken<List<CreateEventItemInfo>>() {
								});
					}
				});
	}

	/**
	 * 加载动态列表
	 */
	private void loadList(String url) {
		// Each call builds a new loader for entity "Fresh" with default order field "modifiedOn",
		// rendering into rootView.
		listController = new EntityListLoader(mainActivity, "Fresh", "modifiedOn", rootView);
		// The clause passed in carries its own where and order parts; callers always add the
		// "finished = 1" condition themselves.
		listController.setQuerySql(url);
		listController.attachFragment(this);// 点赞，评论后刷新界面用

		// A refresh reuses the adapter handed over through setListAdapter and the current
		// listView; a full load replaces listView with the view the loader returns.
		if (reloadFlag) {
			listController.refreshList(listAdapter, listView);
			reloadFlag = false;
		} else {
			listView = listController.loadListView();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful create triggers a full reload with the current query.
		if (requestCode == 5004 && resultCode == 5005) {
			// 新建完成后
			reloadFlag = false;
			// reloadFlag is forced false so the list is rebuilt rather than refreshed in place.
			loadList(currentSql);
		} else if (resultCode == 5008) {
			// 点赞或取消点赞完成后
			String freshId = data.getStringExtra("activityId");
			// Result 5008 is matched whatever the request code; only the row whose id came back is
			// refreshed.
			listController.refreshItem(freshId);
		} else if (resultCode == 5009) {
			// 评论完成后
			reloadFlag = true;
			// After a comment the list is refreshed in place through the existing adapter, not
			// rebuilt.
			loadList(currentSql);
			
		} else if(resultCode == 2001){
			// Lookup result from LookupEntityListActivity: the field name, the chosen record id
			// and the name to show.
			String fieldName = data.getStringExtra("field");
			String value = data.getStringExtra("idValue");
			String nameValue = data.getStringExtra("fieldValue");
			@SuppressWarnings("unchecked")
			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			// Only the input whose key equals the returned field name is updated, and only when a
			// non-empty id came back; the id is kept apart from the visible name.
			for (String key : lookupInputs.keySet()) {
				if (key.equals(fieldName)){
					if (value != null && !"".equals(value)) {
						lookupInputs.get(key).setText(nameValue);
						lookupIdValues.put(key, value);
					}
				}
			}			
		} else if (requestCode == 2004 && resultCode == 2005) {
			// The tag chooser's comma-separated result goes into the text input registered under
			// "tags", if there is one.
			for (String key : textFilterInputs.keySet()) {
				if (key.equals("tags")) {
					textFilterInputs.get(key).setText(data.getStringExtra("tags"));
				}
			}
		}
		else if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {// 当fragment页面返回值是-1 说明已经筛选过字段
				// 获取从requestCode = 1001 返回过来的 所有筛选过的字段列表
				@SuppressWarnings("unchecked")
				ArrayList<CustomizableLayoutField> fromPageSelectedFilterFields = (ArrayList<CustomizableLayoutField>) data
						.getSerializableExtra("backFieldsList");

				// 手机缓冲设置
				StringBuffer sb = new StringBuffer();
				// Joins the chosen field names with "$$$". For example, "content" and "tags" give
				// "content$$$tags$$$", and the trailing separator is trimmed below.
				for (CustomizableLayoutField clf : fromPageSelectedFilterFields) {
					sb.append(clf.getFieldName() + "$$$");
				}

				// More than three characters means at least one name was added; an empty choice
				// saves an empty string and shows a notice.
				if (sb.length() > 3) {
					sb.delete(sb.length() - 3, sb.length());
				} else {
					// 如果当前过滤item值为空
					sb.append("");

					ToastUtils.showToast(getActivity(), LocaleStrings.get("currFilterSetIsEmpty"));
				}

				// loadSearchFields reads this value back and splits it on "$$$" the next time the
				// popup is built.
				prefsEditor.putString(WiseApplication.getUserId() + "saveSearchFields", sb.toString());
				prefsEditor.commit();

				ArrayList<CustomizableLayoutField> tempSelected = new ArrayList<CustomizableLayoutField>();
				ArrayList<CustomizableLayoutField> tempUnselected = new ArrayList<CustomizableLayoutField>();
				// Each returned field is compared with every search field. Matches go to the
				// selected list in returned order; non-matches go to the unselected list once
				// each.
				for (CustomizableLayoutField clf : fromPageSelectedFilterFields) {
					for (int i = 0; i < searchFields.size(); i++) {
						if (clf.getFieldName().equals(searchFields.get(i).getFieldName())) {
							tempSelected.add(searchFields.get(i));
						} else if (!tempUnselected.contains(searchFields.get(i))) {
							tempUnselected.add(searchFields.get(i));
						}
					}
				}
				// A field can land in unselected while an earlier returned name is processed,
				// before its own match. For example, returned [A, B] against [A, B, C] first gives
				// unselected [B, C], then adds A, and removeAll leaves [C].
				tempUnselected.removeAll(tempSelected);

				// 赋真值
				selectedSearchFields = tempSelected;
				unselectedSearchFields = tempUnselected;

				// 如果过滤集合上的item为0 添加所有不集合上的field。
				if (fromPageSelectedFilterFields.size() == 0) {
					// With nothing returned the loops add no fields, so every search field becomes
					// unselected.
					unselectedSearchFields.addAll(searchFields);
				}

				// Every widget map is emptied and the old views removed before rebuilding, so
				// inputs of fields no longer shown cannot feed applyFilters.
				pickListEntries.clear();
				pickListCheckStates.clear();
				pickListContainers.clear();
				textFilterInputs.clear();
				startDateInputs.clear();
				endDateInputs.clear();
				startNumberInputs.clear();
				endNumberInputs.clear();
				lookupInputs.clear();
				lookupIdValues.clear();
				selectedFilterValues.clear();
				filterContainer.removeAllViews();

				buildFilterViews(fromPageSelectedFilterFields);
			}
		}
	}

	private void loadPrivileges() {
		// The five feed privilege codes are sent as one JSON array in the "pCodeList" parameter.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Integer.valueOf(Privileges.CREATE_FEED.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.READ_FEED.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.WRITE_FEED.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.DELETE_FEED.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.SHARE_FEED.getCode()));

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.debug("AsyncHttpClient", result);
						if (JsonUtils.isErrorResponse(result)) {
							// 失败提示
							Toast.makeText(mainActivity, JsonUtils.getMessage(result, ""), Toast.LENGTH_SHORT).show();
						} else {
							// The reply maps a code to a boolean; keys 401 to 405 are read into
							// the create, read, write, delete and share flags, in that order.
							Map<Integer, Boolean> charmap = JsonUtils.fromJson( result, new TypeToken<Map<Integer, Boolean>>() {
									});
							hasCreatePrivilege = charmap.get(401);// 获取是否有创建新动态权限
							hasReadPrivilege = charmap.get(402);// 获取是否有读取动态信息权限
							hasWritePrivilege = charmap.get(403);// 获取是否有编辑动态信息的权限
							hasDeletePrivilege = charmap.get(404);// 获取是否有删除动态信息的权限
							hasSharePrivilege = charmap.get(405);// 获取是否有分享动态信息的权限
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		// Releases the emoji manager's hold on this context before the fragment is torn down.
		EmojiManager.getInstance().release(this.getContext());
		super.onDestroy();
	}

	public void setListAdapter(DynamicListViewAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	private String getSavedOrderBy() {
		// Per-user key; falls back to "modifiedOn" when nothing was saved.
		return sharedPrefs.getString(WiseApplication.getUserId() + "FreshOrderBy", "modifiedOn");
	}

	private void saveOrderBy(String orderBy) {
		// commit writes synchronously, so the value is on disk before the method returns.
		prefsEditor.putString(WiseApplication.getUserId() + "FreshOrderBy", orderBy.toString());
		prefsEditor.commit();
	}

	private void refreshOrderByText() {
		// Only the two known fields have labels; any other value leaves the text unchanged.
		if ("modifiedOn".equals(orderByField)) {
			orderByText.setText(LocaleStrings.get("RecentlyUpdated"));
		}
		if ("createdOn".equals(orderByField)) {
			orderByText.setText(LocaleStrings.get("RecentlyReleased"));
		}
	}

	/**
	 * 初始化过滤PopupWindow
	 */
	private void initFilterPopup() {
		
		// 测量高度，减去状态栏高度
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED gives topLayout its natural height before it has been laid
		// out.
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		topLayout.measure(w, h);
		int height =topLayout.getMeasuredHeight();
		// For example, a 120px top bar with a 60px status bar gives an offset of 180px.
		popupOffsetY = height + DensityUtils.getStatusBarHeight(getActivity());

		// 初始化filterPopupWindow
		View filterContentView = getActivity().getLayoutInflater().inflate(
				R.layout.generic_list_fragment_filter_activity, null);
		// Width is screen width minus 100px. The height here is a first guess that the mask layout
		// listener replaces once layout is done.
		filterPopup = new PopupWindow(filterContentView,
				DensityUtils.getScreenWidth(getActivity()) - 100,
				DensityUtils.getScreenHeight(getActivity())
				- popupOffsetY);
        // With a background set and outside touches enabled, a tap outside the popup dismisses it.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setOutsideTouchable(true);
        filterPopup.setTouchable(true);
        // Focusable lets the popup's EditTexts take keyboard input; ADJUST_PAN moves the window so
        // the focused input stays visible.
        filterPopup.setFocusable(true);
        filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f; // 0.0-1.0，设置模糊
                getActivity().getWindow().setAttributes(lp);
            }
        });

        // filterContainer receives every filter group that buildFilterViews creates.
        filterContainer = (LinearLayout) filterContentView.findViewById(R.id.generic_filter_activity_content);
		clearButton = (RelativeLayout) filterContentView.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelButton = (RelativeLayout) filterContentView.findViewById(R.id.generic_filter_activity_cancel_btn);
		// The view bound from the sure-button id is stored as clearButtonLayout; its click applies
		// the filters.
		clearButtonLayout = (RelativeLayout) filterContentView.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterButtonLayout = (RelativeLayout) filterContentView
				.findViewById(R.id.generic_filter_activity_add_filter_items);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.dismiss();
			}
		});
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing filterSql first stops a later sort change from bringing back the old
				// conditions; clearFilters(true) then reloads the default list.
				filterSql = "";
				clearFilters(true);
				filterPopup.dismiss();
			}
		});
		clearButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type selector is reset to all, so the filter query carries no type
				// restriction.
				checkContentText.setText(LocaleStrings.getInGroup("all", "activityTypeTrends"));
				freshTypeId = 0;
				applyFilters();
			}
		});
		addFilterButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the field chooser with both current lists; its RESULT_OK reply is handled
				// under request code 1001.
				Intent intent = new Intent(mainActivity, CustomAddFilterItemsActivity.class);
				Bundle data = new Bundle();
				data.putSerializable("searchFieldsList", selectedSearchFields);
				data.putSerializable("noSearchFieldsList", unselectedSearchFields);
				data.putBoolean("isAccountPage", false);
				intent.putExtras(data);
				startActivityForResult(intent, 1001);
				ActivityTransition.playEnterAnimation(getActivity());
			}
		});
		// Called last because the fields reply builds views into filterContainer, which is bound
		// just above.
		loadSearchFields();
	}

	/**
	 * 拉取searchFields
	 */
	private void loadSearchFields() {
		RequestParams params = new RequestParams();
		params.put("entity", "Fresh");
		HttpUtils.sendRequest("mobileApp/getSearchFieldsInMobile", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// The reply is parsed without an error check; searchFields is what the
						// 1001 handler matches returned names against.
						searchFields = JsonUtils.fromJson(content, new TypeToken<ArrayList<CustomizableLayoutField>>() {
								});

						// beginTime, endTime and systemTypeCode are skipped in both branches
						// below, so they never appear in either list.
						ArrayList<CustomizableLayoutField> tempSelected = new ArrayList<CustomizableLayoutField>();
						ArrayList<CustomizableLayoutField> tempUnselected = new ArrayList<CustomizableLayoutField>();
						// 获取SharePerence中SaveSearchFields的值
						String saveSearchFields = sharedPrefs.getString(WiseApplication.getUserId()+ "saveSearchFields",null);

						// 如果saveSearchFields存在
						if (saveSearchFields != null && saveSearchFields.length() > 0) {
							// 获取当前用户是否有缓存的过滤筛选
							String[] saves = saveSearchFields.split("\\$\\$\\$");
							// The split pattern escapes each "$" because "$" is an anchor in a
							// regular expression.
							for (int i = 0; i < searchFields.size(); i++) {
								String field = searchFields.get(i).getFieldName();
								// 链接 开始结束要过滤
								if ("beginTime".equals(field) || "endTime".equals(field) || "systemTypeCode".equals(field)) {
									// These three names are never offered as filters.
									continue;
								}
								// 判断当前
								if (Arrays.asList(saves).contains(field)) {
									// Selected fields keep searchFields order, not the order in
									// which the names were saved.
									tempSelected.add(searchFields.get(i));

								} else if (!tempUnselected.contains(searchFields.get(i))) {
									tempUnselected.add(searchFields.get(i));
								}
							}
						} else {
							for (int i = 0; i < searchFields.size(); i++) {
								String fieldName = searchFields.get(i).getFieldName();
								// 链接 开始结束要过滤
								if ("beginTime".equals(fieldName) || "endTime".equals(fieldName) || "systemTypeCode".equals(fieldName)) {
									continue;
								}
								// 把前5个放入属性过滤
								if (i > 4) {
									// The index counts skipped fields too, so only entries at
									// positions 0 to 4 are selected. For example, if position 2 is
									// beginTime, just four fields start selected.
									tempUnselected.add(searchFields.get(i));
								} else {
									tempSelected.add(searchFields.get(i));
								}
							}

						}

						selectedSearchFields = tempSelected;
						unselectedSearchFields = tempUnselected;

						// Only the selected fields get inputs; unselected ones wait in the
						// chooser.
						buildFilterViews(selectedSearchFields);
					}
				});
	}

	/**
	 * 绑定控件
	 */
	private void buildFilterViews(ArrayList<CustomizableLayoutField> fields) {
		// Fields are turned into views in list order, each kind added to the popup and registered
		// in its own map.
		List<String> pickListNames = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (CustomizableLayoutField field : fields) {
			// The reply can arrive after the fragment has detached; building views then would need
			// a null activity, so it stops.
			if (getActivity() == null) {
				return;
			}
			// "PickList" is compared with exact case, while all other type names are compared
			// ignoring case.
			if (field.getFieldType().equals("PickList")) {
				sb.append(field.getFieldName() + ",");
				pickListNames.add(field.getFieldName());
				// The entries must be stored before addMultiPickListFilter runs, because it reads
				// them back by field name.
				pickListEntries.put(field.getFieldName(), field.getListEntries());
				addMultiPickListFilter(field);
			} else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {
				addTextFilter(field);
			} else if ("Date".equalsIgnoreCase(field.getFieldType())) {
				addDateFilter(field,false);
			} else if ("DateTime".equalsIgnoreCase(field.getFieldType())) {
				addDateFilter(field,true);
			} else if ("Lookup".equalsIgnoreCase(field.getFieldType())) {
				addLookupFilter(field);
			} else if("int".equalsIgnoreCase(field.getFieldType())
					||"decimal".equalsIgnoreCase(field.getFieldType())
					||"money".equalsIgnoreCase(field.getFieldType())
					||"percent".equalsIgnoreCase(field.getFieldType())){
				// The numeric types go through addPickListFilter, which builds a start and end
				// number range, not a picklist.
				addPickListFilter(field);
			}else {
				// Any type not listed falls back to a text filter.
				addTextFilter(field);
			}
		}
	}
	
	/**
	 * 数字筛选，由数字上，下限构成
	 * 
	 * @param field
	 */
	private void addPickListFilter(CustomizableLayoutField field) {
		// 创建视图
		View filterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		// Builds a collapsible group: a header with the field label and an arrow, and a content
		// area that the toggle listener shows or hides.
		TextView type = (TextView) filterView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) filterView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) filterView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		type.setText(field.getDisplayLabel());
		setIcon(arrow, FontIcon.fa_angle_down);
		
		filterContainer.addView(filterView);
		// Registers the number inputs under the field name; applyFilters turns them into "(field >
		// start)" and "(field <= end)".
		addNumberFilter(field.getFieldName(),contentLayout);
		
		// 设置点击事件
		filterView.setOnClickListener(new FilterGroupToggleListener(contentLayout, arrow));
	}
	
	/**
	 * 数字类型筛选项
	 * 
	 * @param field
	 */
	private void addNumberFilter(String field,LinearLayout contentLayout) {
		// Tapping either surrounding layout focuses its EditText and opens the keyboard, so the
		// whole row acts as the input's target.
		View numberView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_fragment_custom_filter_number_build_layout,
				null);
		final EditText startEt = (EditText) numberView
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endEt = (EditText) numberView
				.findViewById(R.id.custom_filter_view_end_time_tv);
		RelativeLayout startLayout = (RelativeLayout) numberView
				.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLayout = (RelativeLayout) numberView
				.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLayout.addView(numberView);

		// A second field with the same name replaces the earlier entry, so only the last inputs
		// are read.
		startNumberInputs.put(field, startEt);
		endNumberInputs.put(field, endEt);
		// 设置点击事件
		startLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startEt.requestFocus();
				showKeyboard(getActivity(), startEt);
			}
		});
		endLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endEt.requestFocus();
				showKeyboard(getActivity(), endEt);
			}
		});
	}
	
	/**
	 * 动态加载Lookup字段
	 * 
	 * @param field
	 */
	private void addLookupFilter(final CustomizableLayoutField field) {
		// Reuses the text layout, but the input works as a picker: touching it opens a lookup list
		// rather than taking typed text.
		View lookupView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout,
				null);
		TextView type = (TextView) lookupView
				.findViewById(R.id.generic_filter_text_type_tv);
		final EditText contentArea = (EditText) lookupView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);
		type.setText(field.getDisplayLabel());
		filterContainer.addView(lookupView);
		// This input only shows the chosen name; the id is stored in lookupIdValues when the 2001
		// result arrives.
		lookupInputs.put(field.getFieldName(), contentArea);

		contentArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_DOWN so one touch opens one picker. Returning false lets the
				// EditText handle the touch normally as well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(v.getContext(), LookupEntityListActivity.class);
					intent.putExtra("field", field.getFieldName());
					intent.putExtra("lookupEntity", field.getLookupEntity());
					intent.putExtra("lookupShowFields",field.getLookupShowFields());
					intent.putExtra("fieldMapping", (Serializable) field.getFieldMapping());
					// Marks the freshType lookup on the Fresh entity as a system code query for
					// the list screen.
					if ("Fresh".equals(field.getLookupEntity())&&"freshType".equals(field.getFieldName())) {
						intent.putExtra("isSystemCodeQuery", true);
					}
					intent.putExtra("EntityName", "Fresh");
					// The list screen's reply is matched by its result code 2001 in
					// onActivityResult, not by this request code.
					startActivityForResult(intent,
							2000);
				}
				return false;
			}
		});
	}
	
	/**
	 * 动态加载日期和日期时间类型
	 * 
	 * @param field
	 */
	private void addDateFilter(CustomizableLayoutField field ,boolean isDesignator) {
		// 创建视图
		View filterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		// Same collapsible group layout as the number filter; isDesignator is true for DateTime
		// fields and is passed to the date picker.
		TextView type = (TextView) filterView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) filterView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) filterView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView content = (TextView) filterView
				.findViewById(R.id.generic_filter_activity_type_content);
		type.setText(field.getDisplayLabel());
		setIcon(arrow, FontIcon.fa_angle_down);

		filterContainer.addView(filterView);
		// Start and end inputs become "(field > 'start')" and "(field <= 'end')" in applyFilters.
		addDateTimeInputs(field.getFieldName(),contentLayout,isDesignator);
		// 设置点击事件
		filterView
				.setOnClickListener(new FilterGroupToggleListener(contentLayout, arrow));
	}

	private void addDateTimeInputs(String field, LinearLayout contentLayout, final boolean isDesignator) {
		View dateTimeView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_fragment_custom_filter_datetime_build_layout,
				null);
		final EditText startEt = (EditText) dateTimeView
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startClearBtn = (ImageView) dateTimeView
				.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		final EditText endEt = (EditText) dateTimeView
				.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView endClearBtn = (ImageView) dateTimeView
				.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startLayout = (RelativeLayout) dateTimeView
				.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLayout = (RelativeLayout) dateTimeView
				.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLayout.addView(dateTimeView);
		
		startDateInputs.put(field, startEt);
		endDateInputs.put(field, endEt);
		// 设置点击事件
		startLayout.setOnClickListener(new OnClickListener() {
			// Opening the picker also shows the clear button, even if no date is then picked.
			@Override
			public void onClick(View v) {
				DatePickerUtils.showDatePicker(getActivity(),
						isDesignator, startEt);
				startClearBtn.setVisibility(View.VISIBLE);
			}
		});
		// Clearing empties the input, so applyFilters skips it, and hides the button again.
		startClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startClearBtn.setVisibility(View.INVISIBLE);
				startEt.setText("");
			}
		});
		endLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerUtils.showDatePicker(getActivity(),
						isDesignator, endEt);
				endClearBtn.setVisibility(View.VISIBLE);
			}
		});
		endClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endClearBtn.setVisibility(View.INVISIBLE);
				endEt.setText("");
			}
		});
	}

	/**
	 * 动态加载多选pickList字段
	 * 
	 * @param field
	 */
	private void addMultiPickListFilter(CustomizableLayoutField field) {
		// 创建视图
		View filterView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);
		// One row is added per picklist entry, each with a tick state starting at false.
		TextView type = (TextView) filterView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) filterView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) filterView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView content = (TextView) filterView
				.findViewById(R.id.generic_filter_activity_type_content);

		type.setText(field.getDisplayLabel());
		setIcon(arrow, FontIcon.fa_angle_down);
		
		filterContainer.addView(filterView);
		
		// 添加item
		Map<Integer, Boolean> checkStates = new HashMap<Integer, Boolean>();
		// pickListEntries must already hold this field's entries, or this lookup is null.
		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			checkStates.put(i, false);
			addPickListItem( field.getFieldName(), contentLayout, i);
			// Stores the same container on every pass; a field with no entries gets an empty state
			// map and no container entry.
			pickListContainers.put(field.getFieldName(), contentLayout);
		}
		pickListCheckStates.put(field.getFieldName(), checkStates);

		// 设置点击事件
		filterView
				.setOnClickListener(new FilterGroupToggleListener(contentLayout, arrow));
	}

	/**
	 * 动态加载文本筛选输入框
	 * 
	 * @param field
	 */
	private void addTextFilter(CustomizableLayoutField field) {
		// 创建视图
		View filterView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_text_build_layout,
						null);
		// The input is registered under the field name; applyFilters matches its text with a LIKE
		// pattern.
		TextView type = (TextView) filterView
				.findViewById(R.id.generic_filter_text_type_tv);
		final EditText contentArea = (EditText) filterView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		type.setText(field.getDisplayLabel());

		// 添加视图
		filterContainer.addView(filterView);

		textFilterInputs.put(field.getFieldName(), contentArea);

		// Only a field whose display label equals the literal 标签 opens the tag chooser on touch;
		// its result is written to the input keyed "tags".
		if("标签".equals(field.getDisplayLabel())){
			contentArea.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The current text is passed so the chooser can start from the tags already
					// entered; the reply is request 2004 with result 2005.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
         		   		Intent intent = new Intent(mainActivity, SelectTagActivity.class);
         		   		intent.putExtra("entityName", "Activity");
         		   		intent.putExtra("tags",contentArea.getText().toString());
         		   		startActivityForResult(intent,2004);
					}
					return false;
				}
			});
		}
	}

	/**
	 * 动态复选项
	 * 
	 * @param field
	 * @param item
	 * @param index
	 */
	private void addPickListItem(final String field, LinearLayout item, final int index) {
		// Builds one checkable row for the entry at this index, starting unticked.
		View atomView = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		TextView itemTV = (TextView) atomView
				.findViewById(R.id.account_filter_item_tv);
		ImageView checkBtn = (ImageView) atomView
				.findViewById(R.id.account_filter_item_btn);

		itemTV.setText(pickListEntries.get(field).get(index).getLabel());
		setIcon(checkBtn, FontIcon.fa_square_o);
		// The tag is "field,value", for example "status,2". The click handler splits it on commas
		// and takes the second part as the value, so a comma inside the value shortens it.
		atomView.setTag(field+ ","+ pickListEntries.get(field).get(index).getValue());
		item.addView(atomView);

		// The index captured here ties the row to its slot in pickListCheckStates.
		atomView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickListItemClicked(v, field, index);
			}
		});
	}

	/**
	 * 复选项被点击的时候
	 * 
	 * @param view
	 * @param selectedGroup
	 * @param index
	 */
	private void onPickListItemClicked(View view, String selectedGroup,
			int index) {
		// 收起键盘
		hideKeyboard(view);
		// The keyboard is hidden first so an open text input does not cover the list.
		String tag = (String) view.getTag();
		String value = tag.split(",")[1];
		Set<String> originValues = selectedFilterValues.get(selectedGroup);
		// A missing or empty set is replaced with a new one, which is stored back below either
		// way.
		if (originValues == null || originValues.size() <= 0) {
			originValues = new HashSet<String>();
		}
		// Updates the tick state and the set only when the tag's field part matches the group
		// passed in.
		if (tag.split(",")[0].equals(selectedGroup)) {
			// 找到匹配的value,切换选中tag
			boolean checked = toggleItemChecked(view, selectedGroup, index);
			// 更新选中的值
			if (checked) {
				// The value is put in unquoted, for example "(status =2)". The same string is
				// built for add and remove, so unticking removes exactly the entry that was added.
				originValues.add("(" + selectedGroup + " =" + value + ")");
			} else {
				originValues.remove("(" + selectedGroup + " =" + value + ")");
			}
		}
		selectedFilterValues.put(selectedGroup, originValues);
	}

	/**
	 * Scratch value shared by all rows; after each toggle it holds that row's new state.
	 */
	private boolean checkedFlag = false;

	/**
	 * 切换复选项的选中状态
	 * 
	 * @param tview
	 * @param selectedGroup
	 * @param index
	 */
	private boolean toggleItemChecked(View tview, String selectedGroup,
			int index) {
		ImageView btn = (ImageView) tview
				.findViewById(R.id.account_filter_item_btn);
		// Needs the state map made by addMultiPickListFilter for this group; the stored value is
		// flipped, the icon changed to match, and the new state returned.
		checkedFlag = pickListCheckStates.get(selectedGroup).get(index);
		if (!checkedFlag) {
			// 检查未选中则切换成选中
			setIcon(btn, FontIcon.fa_check_square_o);
			checkedFlag = true;
			pickListCheckStates.get(selectedGroup).put(index, checkedFlag);
		} else {
			// 检查选中则切换成未选中
			setIcon(btn, FontIcon.fa_square_o);
			checkedFlag = false;
			pickListCheckStates.get(selectedGroup).put(index, checkedFlag);
		}
		return checkedFlag;
	}

	/**
	 * Hide the soft keyboard.
	 */
	private void hideKeyboard(View view) {
		// Uses the window token of the tapped view to hide any open soft keyboard.
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(getActivity().INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	private void setIcon(ImageView view, FontIcon icon) {
		// A new drawable is made on every call and set as the view's background: dark gray, 32dp,
		// alpha 200.
		filterIcon = new FontIconDrawable(getActivity(), icon);
		filterIcon
				.setColorResource(R.color.dark_gray_noalpha).setSizeDp(32).setAlpha(200);
		view.setBackgroundDrawable(filterIcon);
	}

	/**
	 * clear所有筛选项
	 */
	private void clearFilters(boolean s) {
		// Also resets the type selector to all, matching the unfiltered reload below.
		checkContentText.setText(LocaleStrings.getInGroup("all", "activityTypeTrends"));
		freshTypeId = 0;
		pickListCheckStates.clear();
		// Check states are rebuilt as all false only for picklist fields that are still selected.
		for (CustomizableLayoutField field : selectedSearchFields) {
			if (field.getFieldType().equals("PickList")) {
				// 添加item
				Map<Integer, Boolean> checkStates = new HashMap<Integer, Boolean>();
				for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
					checkStates.put(i, false);
				}
				pickListCheckStates.put(field.getFieldName(), checkStates);
			}
		}
		// Every registered picklist row gets the unticked icon again so the screen matches the
		// reset states.
		for (String field : pickListContainers.keySet()) {
			for (int i = 0; i < pickListContainers.get(field).getChildCount(); i++) {
				ImageView btn = (ImageView) pickListContainers.get(field) .getChildAt(i) .findViewById(R.id.account_filter_item_btn);
				setIcon(btn, FontIcon.fa_square_o);
			}
		}
		selectedFilterValues.clear();
		// Each text, date, number and lookup input is emptied so applyFilters finds nothing to
		// use.
		for (String field : textFilterInputs.keySet()) {
			String value = textFilterInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				textFilterInputs.get(field).setText("");	
			}
		}
		for (String field : startDateInputs.keySet()) {
			String value = startDateInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				startDateInputs.get(field).setText("");
			}
		}
		for (String field : endDateInputs.keySet()) {
			String value = endDateInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				endDateInputs.get(field).setText("");
			}
		}
		for (String field : startNumberInputs.keySet()) {
			String value = startNumberInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				startNumberInputs.get(field).setText("");
			}
		}
		for (String field : endNumberInputs.keySet()) {
			String value = endNumberInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				endNumberInputs.get(field).setText("");
			}
		}
		for (String field : lookupInputs.keySet()) {
			String value = lookupInputs.get(field).getText().toString();
			if(value!=null&&!"".equals(value)){
				lookupInputs.get(field).setText("");
			}
		}
		// Lookup inputs stay registered, but their ids are gone, so no lookup condition is built
		// until a new pick is made.
		lookupIdValues.clear();
		// When s is true the list reloads with only the finished condition and the current sort.
		if (s) {
			// 判断是否需要重新加载
			loadList(" (finished = 1) order by " + orderByField + " desc ");
		}
		// Black marks the filter button as having no active filter; applyFilters turns it baby
		// blue.
		filterText.setTextColor(this.getResources().getColor(R.color.black));
	}

	/**
	 * 当前的筛选条件
	 */
	private String filterSql = "";

	/**
	 * 应用所有筛选项
	 */
	public void applyFilters() {
		// conditionSb is reused as a scratch buffer and emptied before each condition; each
		// finished condition is copied into the list as a string.
		StringBuffer conditionSb = new StringBuffer();
		List<String> conditions = new ArrayList<String>();
		// 拼接复选框sql
		for (String field : selectedFilterValues.keySet()) {
			// Within one field the checked values are ORed. For example, 1 and 2 for status give
			// "((status =1) or (status =2))", in HashSet order.
			if (selectedFilterValues.get(field).size() > 0) {
				conditionSb.delete(0, conditionSb.length());
				conditionSb.append("(");
				for (String key : selectedFilterValues.get(field)) {
					conditionSb.append(key).append(" or ");
				}
				// Removes the final " or ", which is 4 characters.
				conditionSb.delete(conditionSb.length() - 4,
						conditionSb.length());
				conditionSb.append(")");
				conditions.add(conditionSb.toString());
			}
		}

		// 拼接文本框sql
		for (String field : textFilterInputs.keySet()) {
			// For a text value, single quotes are doubled before it goes inside the quoted LIKE
			// pattern.
			String value = textFilterInputs.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				if(field.equals("tags")){
					String[] tags = value.split(",");
					conditionSb.delete(0,conditionSb.length());
					conditionSb.append("(");
					StringBuffer tagSb = new StringBuffer();
					for (int i = 0; i < tags.length; i++) {
						// Tags are split on commas and ORed. For example, "a,b" gives "((tags like
						// '%a%') or (tags like '%b%'))".
						tagSb.append("("+field + " like '%"+tags[i].replace("'", "''")+"%')");
						if(i!=tags.length-1){
							tagSb.append(" or ");
						}
					}
					conditionSb.append(tagSb);
					conditionSb.append(")");
					conditions.add(conditionSb.toString());
					continue;
				}
				conditionSb.delete(0, conditionSb.length());
				conditionSb.append("(");
				// For example, O'Neil in field name gives "(name like '%O''Neil%')".
				conditionSb.append(field + " like '%" + value.replace("'", "''") + "%'");
				conditionSb.append(")");
				conditions.add(conditionSb.toString());
			}
		}
		// 拼接日期sql
		for (String field : startDateInputs.keySet()) {
			String value = startDateInputs.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				conditionSb.delete(0, conditionSb.length());
				// The start date is a strict lower bound, while the end date below is inclusive.
				conditionSb.append("(" + field + " > " + "'" + value.replace("'", "''") + "')");

				conditions.add(conditionSb.toString());
			}
		}
		for (String field : endDateInputs.keySet()) {
			String value = endDateInputs.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				conditionSb.delete(0, conditionSb.length());
				conditionSb.append("(" + field + " <= " + "'" + value.replace("'", "''") + "')");

				conditions.add(conditionSb.toString());
			}
		}
		
		
		// 拼接Lookup sql
		for (String field : lookupIdValues.keySet()) {
			// The lookup condition uses the stored record id, not the name shown in the input.
			String value = lookupIdValues.get(field);
			if (value != null && !"".equals(value)) {
				conditionSb.delete(0, conditionSb.length());
				conditionSb.append("(" + field + " = " + "'" + value + "')");
	
				conditions.add(conditionSb.toString());
			}
		}
		
		// 拼接数字 sql
		for (String field : startNumberInputs.keySet()) {
			String value = startNumberInputs.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				conditionSb.delete(0, conditionSb.length());
				// Number bounds go in as typed, without quotes; the start bound is strict and the
				// end bound inclusive.
				conditionSb.append("(" + field + " > " + value + ")");

				conditions.add(conditionSb.toString());
			}
		}
		for (String field : endNumberInputs.keySet()) {
			String value = endNumberInputs.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				conditionSb.delete(0, conditionSb.length());
				conditionSb.append("(" + field + " <= " + value + ")");

				conditions.add(conditionSb.toString());
			}
		}
		

		// 拼接本次sql
		conditionSb.delete(0, conditionSb.length());
		// All conditions are joined with " and ", and the trailing " and " (5 characters) is
		// trimmed below.
		for (String cString : conditions) {
			conditionSb.append(cString + " and ");
		}
		
		// For example, two conditions sorted by modifiedOn give "(a) and (b) and  (finished = 1)
		// order by modifiedOn desc ".
		if (conditionSb.length() != 0) {
			conditionSb.delete(conditionSb.length() - 5, conditionSb.length());
			filterText.setTextColor(this.getResources().getColor(R.color.baby_blue));
			// Kept so buildFilterSql can reapply these conditions when the sort order changes.
			filterSql = conditionSb.toString();
			// 筛选完成后重新加载列表
			loadList(conditionSb.toString() + " and  (finished = 1) order by " + orderByField + " desc ");
			// The popup closes only after a successful apply; with no conditions it stays open,
			// shows a notice, and filterSql keeps its old value.
			filterPopup.dismiss();
		} else {
			ToastUtils.showToast(getActivity(),LocaleStrings.get("pleaseSelectFilter"));
		}
	}

	private void setupOrderByClick(RelativeLayout orderByButton2) {
		orderByButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two labels are rebuilt on every tap so they follow the current locale; a
				// choice is matched back by label text.
				sortOptions = new ArrayList<String>();
				sortOptions.add(LocaleStrings.get("RecentlyUpdated"));
				sortOptions.add(LocaleStrings.get("RecentlyReleased"));
				
				String saved = orderByText.getText().toString();
				
				// The current sort label is passed in as the popup's current selection.
				QuickActionPopup.showListPopup(v.getContext(), v, sortOptions, null, saved, new OnPopupItemClickListener() {
					@Override
					public void onPopupItemClick(AdapterView<?> parent, View v, int pos, long id) {
						String fields = sortOptions.get(pos);
						
						if(fields.equals(LocaleStrings.get("RecentlyUpdated"))){
							setOrderBy("modifiedOn",LocaleStrings.get("RecentlyUpdated"));
						} else if(fields.equals(LocaleStrings.get("RecentlyReleased"))){
							setOrderBy("createdOn",LocaleStrings.get("RecentlyReleased"));
						}
					}
				});
			}
		});
	}

	/**
	 * Reloads with the stored filter and type, updates the label, then saves the choice for this
	 * user.
	 */
	private void setOrderBy(String field, String label) {
		orderByField=field;
		loadList(buildFilterSql());
		orderByText.setText(label);
        saveOrderBy(orderByField);
	}
	
	private String buildFilterSql() {
		// freshTypeId is formatted into quotes. For example, type 3 sorted by createdOn with
		// filterSql "(x)" gives "(x) and  (finished= 1) and (freshType='3') order by createdOn
		// desc "; type 0 gives freshType='0'.
		String orderSql = String.format(" (finished= 1) and (freshType='%s') order by "
				+ orderByField + " desc ", freshTypeId);
		String filterSql2 = null;
		
		// Without a stored filter, only the finished, type and order parts are used.
		if (!TextUtils.isEmpty(filterSql)) {
			filterSql2 = filterSql + " and " + orderSql;
		} else {
			filterSql2 = orderSql;
		}
		return filterSql2;
	}
	
	/**
	 * Each collapsible filter group gets its own instance, so each one tracks its expanded state
	 * on its own, starting collapsed.
	 */
	class FilterGroupToggleListener implements OnClickListener{
		private boolean expanded = false;
		
		private LinearLayout contentLayout;
		private ImageView arrowIcon;
	
		public FilterGroupToggleListener(LinearLayout contentLayout , ImageView arrowIcon){
			this.contentLayout = contentLayout;
			this.arrowIcon = arrowIcon;
		}
		
		@Override
		public void onClick(View v) {
			// Every click flips the content's visibility and swaps the arrow between down
			// (collapsed) and up (expanded).
			if(expanded){
				//展开了，则收起
				contentLayout.setVisibility(View.GONE);
				setIcon(arrowIcon, FontIcon.fa_angle_down);
				expanded = false;
			} else {
				//收起了，则展开
				contentLayout.setVisibility(View.VISIBLE);
				setIcon(arrowIcon, FontIcon.fa_angle_up);
				expanded = true;
			}
		}
		
	}
}
