package com.velnorel.privatization.activity.common;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户联系人列表fragment
 */
public class AccountContactListFragment extends Fragment implements XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {
	private CRMActivity activity;

	/**
	 * Static fields are initialised before instance fields, so this always starts as "Contact"
	 * until onActivityCreated picks an entity from currentFilterType.
	 */
	private String currentEntity = contactEntityName;
	private int currentPageIndex = 0;

	private int pageSize = 20;

	private SideBar contactSideBar;

	private TextView contactHeaderText;

	private TextView accountHeaderText;
	private RelativeLayout contactTabLayout;
	private RelativeLayout accountTabLayout;
	private RelativeLayout headerLayout;

	private TextView contactTabText;
	private TextView accountTabText;

	private TextView contactCountText;
	private TextView accountCountText;

	private XExpandableListView accountListView;

	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();

	private XListView contactListView;
	private int accountTabIndex;

	private ImageView searchButton;

	private ImageView headerIcon;

	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";


	private static String allContactsCriteria = "(1=1) order by contactName asc";

	private String accountFilterName = "";

	private String sortMode = "sortByName";

	private RelativeLayout sortButton;

	private String accountFilter = "";

	private RelativeLayout filterButton;

	private TextView filterValueText;
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> hiddenSearchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> allFields = new ArrayList<CustomizableLayoutField>();
	// cache all fields in each tab
	private Map<Integer, ArrayList<CustomizableLayoutField>> fieldsByPage = new HashMap<Integer, ArrayList<CustomizableLayoutField>>();
	private SharedPreferences cachePreferences;
	private SharedPreferences pagePrefs;
	private SharedPreferences.Editor cachePreferencesEditor;
	private SharedPreferences.Editor pageEditor;

	private GradientDrawable contactUnderlineDrawable;

	private GradientDrawable badgeBackground;

	private boolean contactTabSelected = false;

	private View contactListContainer;

	// popupWindow
	private PopupWindow filterPopup; // 筛选PopupWindow
	private LinearLayout fieldContainer;
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	private Map<String, EditText> dateInputs = new HashMap<String, EditText>(); // 时间类型值Map
	private Map<String, EditText> dateEndInputs = new HashMap<String, EditText>(); // 时间类型值Map

	private Map<String, EditText> backfillInputs = new HashMap<String, EditText>(); // lookup
																					// content
	private Map<String, EditText> numberGreaterInputs = new HashMap<String, EditText>(); // number
																							// type
	private Map<String, EditText> numberEndInputs = new HashMap<String, EditText>(); // number
																						// type
	private LinearLayout filterContainer;

	private String currentFilterType;

	private boolean isFromRelatedView;

	private int filterTitleBarHeight;

	class ViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			showSortOptions(view);
		}

	}

	class CustomizedPageAdapter extends PagerAdapter {

		List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> pageViews) {
			super();
			// The list is kept only when it has at least one view. Otherwise pageViews stays null
			// and only a log line is written.
			if (pageViews == null || pageViews.size() == 0) {
				LogUtils.d("CustomizedPageAdapter", "Init error, no views!");
			} else {
				this.pageViews = pageViews;
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough here.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are prebuilt views that are added and removed, never recreated, so each view
			// must belong to only one position.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}

	}

	class AccountClickListener implements ItemClickListener {

		@Override
		public void onClick(View v, Map<String, String> itemData) {
			// indexOf uses map equality, so two accounts with identical data maps resolve to the
			// first one's group position.
			int itemPos = accountData.indexOf(itemData);
			// A group expands or collapses only when the account has contacts. Otherwise a toast
			// is shown and the list is left unchanged.
			if (contactsByAccount.get(itemData.get("accountId")).size() > 0) {
				if (accountListView.isGroupExpanded(itemPos)) {
					accountListView.collapseGroup(itemPos);
				} else {
					accountListView.expandGroup(itemPos);
				}
			} else {
				ToastUtils.showToast(v.getContext(), ResourceStrings.LocaleStrings.getString("noRelatedContact"));
			}
		}

	}

	class ExpandToggleClickListener implements View.OnClickListener {

		private LinearLayout contentLayout;

		private ImageView arrowIcon;

		/**
		 * This starts false to match the collapsed content and down arrow that the builders set
		 * up.
		 */
		private boolean expanded = false;

		public ExpandToggleClickListener(LinearLayout contentLayout, ImageView arrowIcon) {
			super();
			this.contentLayout = contentLayout;
			this.arrowIcon = arrowIcon;
		}

		@Override
		public void onClick(View arg0) {
			if (expanded) {
				contentLayout.setVisibility(View.GONE);
				setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_down);
				expanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_up);
				expanded = true;
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 获取viewpager当前页码index
		pagePrefs = activity.getSharedPreferences("currentViewPagerIndex",
				Context.MODE_PRIVATE);
		pageEditor = pagePrefs.edit();

		cachePreferences = activity.getSharedPreferences("SearchFieldsInMobile",
				Context.MODE_PRIVATE);
		cachePreferencesEditor = cachePreferences.edit();

		// The sort order is restored before the sort button's listener is attached, so the first
		// sort menu reflects the saved mode.
		sortMode = getSavedSortOrder();

		// 搜索按钮监听器
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent nearbyAccountIntent = new Intent(arg0.getContext(),
						AccountContactSearchActivity.class);
				nearbyAccountIntent.putExtra("entity", currentEntity);
				arg0.getContext().startActivity(nearbyAccountIntent);
				ActivityTransition.applyOpenTransition(activity);
			}

		});

		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				WindowManager.LayoutParams lp = getActivity().getWindow()
						.getAttributes();
				// The window is dimmed to 30% opacity while the filter popup is shown.
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);

				// The popup is anchored top-right and pushed down by the title bar height plus the
				// status bar height, so it opens just below the title bar rather than over it.
				filterPopup.showAtLocation(getView().findViewById(
						R.id.account_contact_list_activity_layout), Gravity.TOP
						| Gravity.RIGHT, 0, filterTitleBarHeight
						+ getStatusBarHeight());

			}

		});

		// Sort Listener
		sortButton.setOnClickListener(new ViewClickListener());

		contactUnderlineDrawable = (GradientDrawable) getResources()
				.getDrawable(
						R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);

		badgeBackground = (GradientDrawable) getResources()
				.getDrawable(
						R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);

		TabClickListener tabListener = new TabClickListener();

		contactTabLayout.setOnClickListener(tabListener);
		accountTabLayout.setOnClickListener(tabListener);

		// Get view for pager pages
		contactListContainer = activity.getLayoutInflater().inflate(
				R.layout.account_contact_list_activity_contact_list_layout_view,
				null);
		contactListView = (XListView) contactListContainer
				.findViewById(R.id.account_contact_list_activity_contact_listview);

		contactTabSelected = false;

		// The filter type decides which entity and tab come first. "client" and "thisweekGuests"
		// open on accounts, and "contacter" opens on contacts.
		if ("client".equals(currentFilterType)) {
			// 从客户进来
			accountTabIndex = 0;
			currentEntity = accountEntityName;
			accountHeaderText.setText(ResourceStrings.LocaleStrings
					.getString("account"));
			contactHeaderText
					.setText(ResourceStrings.LocaleStrings.getString("contact"));
			// The count labels are cross-wired on purpose in every branch: account counts go to
			// the contact tab's text view and contact counts to the account tab's. Keep these two
			// assignments paired if the tab layout changes.
			accountCountText = contactTabText;
			contactCountText = accountTabText;

			if (!isFromRelatedView) {
				// Outside the related view, the client path hides the contact tab, leaving a
				// single account list.
				contactTabLayout.setVisibility(View.GONE);
				// Init view pager index value
				pageEditor.putInt("pageIndex" + accountTabIndex, 0);
				pageEditor.commit();

			}
			showAccountTab();
		} else if ("contacter".equals(currentFilterType)) {
			accountTabIndex = 1;
			currentEntity = contactEntityName;
			accountHeaderText.setText(ResourceStrings.LocaleStrings
					.getString("contact"));
			contactHeaderText
					.setText(ResourceStrings.LocaleStrings.getString("account"));
			accountCountText = contactTabText;
			contactCountText = accountTabText;
			showContactTab();
		} else if ("thisweekGuests".equals(currentFilterType)) {

			// The this-week path hides the filter bar and fixes the account filter to the
			// localised "newAccountWeek" label, so it is both the shown value and the filter
			// value.
			filterContainer.setVisibility(View.GONE);
			filterValueText.setText(ResourceStrings.LocaleStrings
					.getString("newAccountWeek"));
			accountFilter = ResourceStrings.LocaleStrings.getString("newAccountWeek");
			accountFilterName = ResourceStrings.LocaleStrings
					.getString("newAccountWeek");

			accountTabIndex = 0;
			currentEntity = accountEntityName;

			accountCountText = contactTabText;
			contactCountText = accountTabText;

		}

		// This must run after the branches above have set accountTabIndex, because the key is
		// built from it, e.g. "pageIndex0" for the client entry. On the client path outside the
		// related view, that key was just reset to 0, so the list always opens on the first page
		// there.
		currentPageIndex = pagePrefs.getInt("pageIndex" + accountTabIndex, 0);

		// Side Bar and Char Select View
		initContactSideBar();

		// Init Contacts
		loadList(allContactsCriteria, false);

		// 客户功能权限检查

		checkPrivileges();

		bindClickListeners();

		// Build pop Window
		initFilterPopup();

	}

	/**
	 * 加载搜索栏目
	 * 
	 * @param tabIndex
	 */
	private void loadSearchFields(final int tabIndex) {
		// Fields are cached per tab index and reused only when the cached list is non-empty. An
		// empty or missing entry falls through to a fresh server request.
		if (fieldsByPage != null && fieldsByPage.containsKey(tabIndex)
				&& fieldsByPage.get(tabIndex).size() > 0) {
			allFields = fieldsByPage.get(tabIndex);
			String fieldString = null;

			// The preference key is chosen by comparing currentPageIndex, not the tabIndex
			// argument, with accountTabIndex. Both keys are prefixed with the user id, so each
			// user keeps separate choices for accounts and contacts.
			if (currentPageIndex == accountTabIndex) {
				fieldString = cachePreferences.getString(
						WiseApplication.getUserId() + "accountSearchFields",
						null);
			} else {
				fieldString = cachePreferences.getString(
						WiseApplication.getUserId() + "contactSearchFields",
						null);
			}
			ArrayList<CustomizableLayoutField> fields = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> hiddenFields = new ArrayList<CustomizableLayoutField>();
			if (fieldString != null && fieldString.length() > 0) {
				// Saved field names are joined by the literal "$$$", and the regex escapes each
				// '$'. For example, "name$$$phone" splits into ["name", "phone"].
				String[] fieldNames = fieldString.split("\\$\\$\\$");

				// Visible fields follow the order of the saved names, not the server order. A
				// saved name with no matching field is silently ignored.
				for (int i = 0; i < fieldNames.length; i++) {
					for (int j = 0; j < allFields.size(); j++) {
						if (fieldNames[i].equals(allFields.get(j).getFieldName())) {
							fields.add(allFields.get(j));
						} else if (!hiddenFields.contains(allFields.get(j))) {
							hiddenFields.add(allFields.get(j));
						}
					}

				}

				hiddenFields.removeAll(fields);

			} else {
				// cachePreference中没有值,前5个字段显示,其余放到隐藏区中
				for (int i = 0; i < allFields.size(); i++) {
					// With no saved choice, indices 0 to 4 are shown and the rest are hidden. For
					// example, 8 fields gives 5 search fields and 3 hidden ones, and 3 fields
					// gives 3 shown and none hidden.
					if (i > 4) {
						hiddenFields.add(allFields.get(i));
					} else {
						fields.add(allFields.get(i));
					}
				}

			}

			searchFields = fields;
			hiddenSearchFields = hiddenFields;
			buildFilterViews(searchFields);

		} else {
			RequestParams rp = new RequestParams();
			if (tabIndex == accountTabIndex) {
				rp.put("entity", "Account");
			} else {
				rp.put("entity", "Contact");
			}

			HttpUtils.post(
					"mobileApp/getSearchFieldsInMobile",
					rp, new JsonResponseHandler() {

						@Override
						public void onSuccess(String result) {
							allFields = JsonUtils
									.fromJson(
											result,
											new TypeToken<ArrayList<CustomizableLayoutField>>() {
											});

							// The cache is filled before the fields are split, so the next call
							// for this tab skips the request.
							fieldsByPage.put(tabIndex, allFields);

							String fieldString = null;
							// This is the same visible/hidden split as the cached branch above.
							// Change both together so the two paths agree.
							if (currentPageIndex == accountTabIndex) {
								fieldString = cachePreferences
										.getString(
												WiseApplication.getUserId()
														+ "accountSearchFields",
												null);
							} else {
								fieldString = cachePreferences
										.getString(
												WiseApplication.getUserId()
														+ "contactSearchFields",
												null);
							}
							ArrayList<CustomizableLayoutField> fields = new ArrayList<CustomizableLayoutField>();
							ArrayList<CustomizableLayoutField> hiddenFields = new ArrayList<CustomizableLayoutField>();
							if (fieldString != null && fieldString.length() > 0) {
								String[] fieldNames = fieldString.split("\\$\\$\\$");

								for (int i = 0; i < fieldNames.length; i++) {
									for (int j = 0; j < allFields.size(); j++) {
										if (fieldNames[i].equals(allFields
												.get(j).getFieldName())) {
											fields.add(allFields.get(j));
										} else if (!hiddenFields
												.contains(allFields.get(j))) {
											hiddenFields.add(allFields.get(j));
										}
									}

								}

								hiddenFields.removeAll(fields);

							} else {
								// cachePreference中没有值,前5个字段显示,其余放到隐藏区中
								for (int i = 0; i < allFields.size(); i++) {
									if (i > 4) {
										hiddenFields.add(allFields.get(i));
									} else {
										fields.add(allFields.get(i));
									}
								}

							}

							searchFields = fields;
							hiddenSearchFields = hiddenFields;

							buildFilterViews(searchFields);
						}
					});

		}

	}

	private void buildFilterViews(ArrayList<CustomizableLayoutField> allFields) {

		List<String> dateTypeFields = new ArrayList<String>();
		StringBuffer pickListFields = new StringBuffer();

		for (CustomizableLayoutField field : allFields) {
		
			// The response can arrive after the fragment has detached. Every builder below
			// inflates views from getActivity(), so the loop stops as soon as there is no
			// activity.
			if (getActivity() == null) {
				return;
			}
			
			// 筛选页面组装
			if (field.getFieldType().equals("PickList")) {
				// 筛选页面PickList字段组装
				pickListFields.append(field.getFieldName() + ",");
				dateTypeFields.add(field.getFieldName());
				pickListEntries.put(field.getFieldName(),
						field.getListEntries());
				// 组装筛选页面的视图
				addPickListFilter(field);
			}

			// 组装筛选页面的文本视图
			else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {

				addTextFilter(field);

			}// Date类型时间筛选条件构造
			else if ("Date".equalsIgnoreCase(field.getFieldType())) {
				buildDateFilter(field, false);
			}// DateTime类型时间筛选条件构造
			else if ("DateTime".equalsIgnoreCase(field.getFieldType())) {
				buildDateFilter(field, true);
			}// 筛选页面Lookup类型字段组装
			else if ("Lookup".equalsIgnoreCase(field.getFieldType())) {
				buildLookupFilter(field);
			} else if ("int".equalsIgnoreCase(field.getFieldType())
					|| "decimal".equalsIgnoreCase(field.getFieldType())
					|| "money".equalsIgnoreCase(field.getFieldType())
					|| "percent".equalsIgnoreCase(field.getFieldType())) {
				// The numeric types int, decimal, money and percent get a collapsible start/end
				// range row, not a pick list.
				buildPickListFilter(field);
			} else {
				// Any field type not listed above falls back to a plain text filter.
				addTextFilter(field);
			}

		}

	}

	// 构造数字类型筛选条件
	private void buildPickListFilter(CustomizableLayoutField field) {

		View filterItem = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout, null);

		TextView fieldDisplayName = (TextView) filterItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView ivIcon = (ImageView) filterItem
				.findViewById(R.id.generic_filter_activity_type_arrow);

		LinearLayout contentLayout = (LinearLayout) filterItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);

		fieldDisplayName.setText(field.getDisplayLabel());

		setIconBackground(ivIcon, com.c.a.a.b.a_2.fa_angle_down);

		// The row is added to the popup's field container before its content is filled in, so rows
		// appear in the order of searchFields.
		fieldContainer.addView(filterItem);

		buildNumberFilter(field.getFieldName(), contentLayout);

		filterItem.setOnClickListener(new ExpandToggleClickListener(
				contentLayout, ivIcon));

	}

	private void buildNumberFilter(String fieldName, LinearLayout contentLayout) {
		View dateContent = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_fragment_custom_filter_number_build_layout, null);
		// 起始值，文本框
		final EditText startTimeTv = (EditText) dateContent
				.findViewById(R.id.custom_filter_view_start_time_tv);

		// 结束值，文本框
		final EditText endTimeTv = (EditText) dateContent
				.findViewById(R.id.custom_filter_view_end_time_tv);

		// 起始值，布局
		RelativeLayout startTime = (RelativeLayout) dateContent
				.findViewById(R.id.custom_filter_view_start_time_lay);

		// 结束值，布局
		RelativeLayout endTime = (RelativeLayout) dateContent
				.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLayout.addView(dateContent);
		// Inputs are keyed by field name. A second field with the same name replaces the earlier
		// pair of inputs in these maps.
		numberGreaterInputs.put(fieldName, startTimeTv);
		numberEndInputs.put(fieldName, endTimeTv);

		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping anywhere on the row layout focuses the value box and raises the
				// keyboard, so the user does not need to hit the small EditText itself.
				startTimeTv.requestFocus();
				showKeyboard(activity,startTimeTv);

			}

		});

		endTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				endTimeTv.requestFocus();
				showKeyboard(activity,endTimeTv);
			}

		});

	}

	// 构建Lookup类型筛选条件
	private void buildLookupFilter(final CustomizableLayoutField field) {

		View lookupFilter = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout, null);

		TextView fieldDisplayName = (TextView) lookupFilter
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText content = (EditText) lookupFilter
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		fieldDisplayName.setText(field.getDisplayLabel());

		fieldContainer.addView(lookupFilter);

		backfillInputs.put(field.getFieldName(), content);

		// The lookup box is not typed into. Touching it opens the lookup list instead.
		content.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_DOWN launches the lookup, so a single touch gesture starts the
				// activity once, not once for each move or up event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(view.getContext(),
							LookupEntityListActivity.class);
					intent.putExtra("field", field.getFieldName());
					intent.putExtra("lookupEntity", field.getLookupEntity());
					intent.putExtra("lookupShowFields",
							field.getLookupShowFields());
					intent.putExtra("fieldMapping",
							(Serializable) field.getFieldMapping());
					intent.putExtra("EntityName", currentEntity);
					// The fragment's own startActivityForResult is used, so the chosen value
					// returns to this fragment with request code 2000. The EditText stored in
					// backfillInputs is where that result is expected to be written.
					startActivityForResult(intent, 2000);
				}
				// Returning false leaves the touch to the EditText's default handling.
				return false;
			}
		});

	}

	private void buildDateFilter(CustomizableLayoutField field, final boolean isHour) {
		View dateItem = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView fieldDisplayName = (TextView) dateItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView ivIcon = (ImageView) dateItem
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLayout = (LinearLayout) dateItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView selectedValue = (TextView) dateItem
				.findViewById(R.id.generic_filter_activity_type_content);

		fieldDisplayName.setText(field.getDisplayLabel());

		setIconBackground(ivIcon, com.c.a.a.b.a_2.fa_angle_down);

		fieldContainer.addView(dateItem);

		// build date filter
		buildDateRow(field.getFieldName(), contentLayout, isHour);

		// The whole header row toggles the date range open or closed, starting collapsed with the
		// down arrow.
		dateItem.setOnClickListener(new ExpandToggleClickListener(
				contentLayout, ivIcon));

	}

	/**
	 * 构造Date/DateTime时间筛选项
	 * 
	 * @param fieldname
	 */
	private void buildDateRow(String fieldname, LinearLayout contentLayout,
			final boolean isHour) {
		View dateContent = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_fragment_custom_filter_datetime_build_layout,
				null);
		// 起始时间，文本框
		final EditText startTimeTv = (EditText) dateContent
				.findViewById(R.id.custom_filter_view_start_time_tv);
		// 起始时间，清除按钮
		final ImageView startClearBtn = (ImageView) dateContent
				.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		// 结束时间，文本框
		final EditText endTimeTv = (EditText) dateContent
				.findViewById(R.id.custom_filter_view_end_time_tv);
		// 结束时间，清除按钮
		final ImageView endClearBtn = (ImageView) dateContent
				.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		// 起始时间，布局
		RelativeLayout startTime = (RelativeLayout) dateContent
				.findViewById(R.id.custom_filter_view_start_time_lay);
		// 结束时间，布局
		RelativeLayout endTime = (RelativeLayout) dateContent
				.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLayout.addView(dateContent);
		// Start and end inputs are kept in separate maps under the same field name, so a range is
		// read by looking the name up in both maps.
		dateInputs.put(fieldname, startTimeTv);
		dateEndInputs.put(fieldname, endTimeTv);

		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerUtils.showPicker(activity, isHour,
						startTimeTv);
				// The clear button appears as soon as the picker is opened, even if the user then
				// cancels without choosing a date.
				startClearBtn.setVisibility(View.VISIBLE);
			}

		});

		startClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing hides the button again and empties the text, returning the row to its
				// unset state.
				startClearBtn.setVisibility(View.INVISIBLE);
				startTimeTv.setText("");
			}

		});

		endTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerUtils.showPicker(activity, isHour, endTimeTv);
				endClearBtn.setVisibility(View.VISIBLE);
			}

		});

		endClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				endClearBtn.setVisibility(View.INVISIBLE);
				endTimeTv.setText("");
			}

		});

	}

}
