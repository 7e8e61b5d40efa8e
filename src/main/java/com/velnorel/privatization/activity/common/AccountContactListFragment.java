package com.velnorel.privatization.activity.common;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联系人列表App页面类
 */
@SuppressWarnings("deprecation")
public class AccountContactListFragment extends Fragment implements
		XExpandableListView.XExpandableListViewListener, XListView.XListViewListener
{

	class ViewClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			showSortMenu(view);
		}
	}

	/**
	 * 联系人与客户页面切换的PageAdapter
	 */
	class CustomizedPageAdapter extends PagerAdapter {

		private List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> views) {
			// A null or empty list leaves pageViews null, so getCount and every other method would
			// then throw; callers must pass at least one page.
			if (views == null || views.size() == 0) {
				LogUtils.d("CustomizedPageAdapter", "Init error, no views!");
				return;
			}

			pageViews = views;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page View itself as the key object, so identity
			// comparison is enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same View instances are reused for every position, so a page must be removed
			// from its old parent before it can be added again; destroyItem does that removal.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	}

	class AccountClickListener implements ItemClickListener
	{
		@Override
		public void onClick(View view, Map<String, String> rowData)
		{
			// The group position is the row's index in accountData, so the adapter's groups must
			// stay in the same order as accountData for expand and collapse to hit the clicked
			// row.
			int groupPos = AccountContactListFragment.this.accountData.indexOf(rowData);
			// Assumes every account id has an entry in contactsByAccount, even if it is an empty
			// list; a missing key gives null and the size check throws.
			List<Map<String, String>> relatedContacts = AccountContactListFragment.this.contactsByAccount.get(rowData.get("accountId"));
			// Accounts without contacts are never expanded; a toast is shown instead.
			if (relatedContacts.size() > 0)
			{
				if (AccountContactListFragment.this.accountListView.isGroupExpanded(groupPos))
				{
					AccountContactListFragment.this.accountListView.collapseGroup(groupPos);
				} 
				else
				{
					AccountContactListFragment.this.accountListView.expandGroup(groupPos);
				}
			} 
			else
			{
				ToastUtils.showToast(view.getContext(), LocaleStrings.getString("noRelatedContact"));
			}
		}
	}
	
	class ExpandToggleClickListener implements View.OnClickListener
	{
		private LinearLayout contentLayout;
		private ImageView arrowIcon;
		/**
		 * Tracks the toggle state locally; it starts collapsed and must agree with the content
		 * layout's initial visibility.
		 */
		private boolean expanded = false;

		public ExpandToggleClickListener(LinearLayout contentLayout, ImageView arrowIconParam)
		{
			super();
			this.contentLayout = contentLayout;
			arrowIcon = arrowIconParam;
		}

		@Override
		public void onClick(View view)
		{
			// Each click flips visibility and swaps the arrow icon so the icon always points the
			// way the next click will move.
			if (expanded)
			{
				contentLayout.setVisibility(View.GONE);
				AccountContactListFragment.this.setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_down);
				expanded = false;
			} 
			else
			{
				contentLayout.setVisibility(View.VISIBLE);
				AccountContactListFragment.this.setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_up);
				expanded = true;
			}
		}
	}

	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	/**
	 * The always-true condition selects every contact; only the ordering clause matters.
	 */
	private static String allContactsCriteria = "(1=1) order by contactName asc";
	/**
	 * Field names are joined with "@@@" as the separator expected by the list requests.
	 */
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	/**
	 * Default account list excludes any account that has an owningHighSea value.
	 */
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";

	private CRMActivity activity;

	private SharedPreferences pagePrefs;
	private SharedPreferences.Editor pageEditor;

	private View contactListContainer;
	private View accountListContainer;
	private FrameLayout rootLayout;

	private TextView contactHeaderText;
	private TextView accountHeaderText;
	private TextView accountTitleText;
	private TextView contactTitleText;
	private SideBar contactSideBar;

	private ImageView addButton;
	private ImageView searchButton;

	private LinearLayout filterButton2;
	private TextView filterValueText;

	private RelativeLayout sortButton;
	private RelativeLayout filterButton;

	private TextView sortLabel;
	private TextView filterText;
	private TextView headerText;

	private RelativeLayout accountTabLayout;
	private RelativeLayout contactTabLayout;

	private GradientDrawable leftTabDrawable;
	private GradientDrawable rightTabDrawable;

	private Uri imageUri = null;
	private ViewPager viewPager;

	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	private RequestParams contactFilterParams = new RequestParams();
	/**
	 * Paging offset for the contact list; reset to 0 whenever the list is reloaded from scratch.
	 */
	private int pageOffset = 0;

	private List<View> pageViews = new ArrayList<View>();

	private ImageView arrowImage;

	private RelativeLayout leftTabLayout;
	private RelativeLayout accountTabLayout2;
	private XListView contactListView;
	private DynamicListViewAdapter contactAdapter;
	private AccountListAdapter accountAdapter;

	private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();
	private int pageSize = 20;
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();
	private RequestParams accountFilterParams = new RequestParams();

	private int accountPageSize2 = 20;

	private Handler handler = new Handler();

	private SideBar accountSideBar;

	private TextView accountTab;
	private TextView contactTabText;

	private String pagePermissions;

	private LinearLayout filterContainer;

	private int firstResultIndex = 0;

	private String currentFilterType;

	private SharedPreferences cachePreferences;
	private SharedPreferences.Editor cachePreferencesEditor;

	private XExpandableListView accountListView;

	private String currentEntity = contactEntityName;
	private String currentCriteria = "";
	private String currentQueryFilter = "";

	private boolean hasContactReadPermission;
	private boolean hasContactWritePermission;
	private boolean hasContactCreatePermission;
	private boolean hasContactDeletePermission;
	private boolean hasContactSharePermission;
	private boolean hasContactImportPermission;
	private boolean hasAccountWritePermission;
	private boolean hasAccountSharePermission;
	private boolean hasAccountCreatePermission;
	private boolean hasAccountDeletePermission;
	private boolean hasAccountImportPermission;
	private boolean hasAccountReadPermission;

	private int accountTabIndex = 0;
	private int currentPageIndex = 0;

	private RequestParams contactSearchParams = new RequestParams();
	private RequestParams accountSearchParams = new RequestParams();
	private int contactSearchOffset = 0;
	private int contactSearchPageSize = 20;
	private int accountSearchOffset = 0;
	private int accountSearchPageSize = 20;

	private String accountFilterName = "";
	private String contactFilterName = "";
	private String sortMode = "sortByName";
	private String sortStyle = "letterSort";

	private RequestParams queryParams = new RequestParams();
	private int queryOffset = 0;
	private int queryPageSize = 20;
	private RequestParams contactQueryParams = new RequestParams();
	private int contactQueryOffset = 0;
	private int contactQueryPageSize = 20;
	private RequestParams accountQueryParams = new RequestParams();
	private RequestParams accountFilterQueryParams = new RequestParams();
	private int accountQueryOffset = 0;
	private int accountQueryPageSize = 20;
	private int accountFilterQueryOffset = 0;
	private int accountFilterQueryPageSize = 20;

	private com.c.a.a.a_2 iconDrawable;

	private boolean filterPopupShown = false;
	private boolean firstLoad = true;
	private boolean filterActive = false;
	private boolean filterApplied = false;

	private Map<String, String> filterValueMap;
	private ArrayList<String> filterFieldNames;

	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> hiddenSearchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> allFields = new ArrayList<CustomizableLayoutField>();
	private Map<Integer, ArrayList<CustomizableLayoutField>> fieldsByPage = new HashMap<Integer, ArrayList<CustomizableLayoutField>>();
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	private Map<String, Set<String>> selectedPickListValues = new HashMap<String, Set<String>>();
	private Map<String, Map<Integer, Boolean>> pickListCheckStates = new HashMap<String, Map<Integer, Boolean>>();
	private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
	private Map<String, EditText> lookupFilterInputs = new HashMap<String, EditText>();
	private Map<String, LinearLayout> filterItemLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> numberFromInputs = new HashMap<String, EditText>();
	private Map<String, EditText> numberToInputs = new HashMap<String, EditText>();
	private Map<String, EditText> dateFromInputs = new HashMap<String, EditText>();
	private Map<String, String> lookupValueIds = new HashMap<String, String>();
	private Map<String, List<MobileListFilter>> filterMap = null;
	private Map<String, EditText> dateToInputs = new HashMap<String, EditText>();
	private Map<String, EditText> timeInputs = new HashMap<String, EditText>();

	private ArrayList<String> accountSearchFieldNames;
	private ArrayList<String> contactSearchFieldNames;
	private String baseCriteria = "";
	private String baseCriteria2 = "";
	private Map<String, ListView> pickListViews = new HashMap<String, ListView>();
	private boolean isFilterChanged = false;

	private static final int REQUEST_ADD_FILTER_ITEMS = 1001;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, so its root layout params are not taken from
		// container.
		View accountView = inflater.inflate(R.layout.account_contact_list_activity, null);

		// layout and initialization
		rootLayout = (FrameLayout) accountView.findViewById(R.id.account_contact_list_activity_layout);
		arrowImage = (ImageView) accountView.findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
		leftTabLayout = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_title_layout);
		contactTabLayout = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
		accountTabLayout = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_viewpager_title_account);
		filterContainer = (LinearLayout) accountView.findViewById(R.id.event_list_inform_style_lay);
		accountTab = (TextView) accountView.findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);
		contactTabText = (TextView) accountView.findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);
		accountHeaderText = (TextView) accountView.findViewById(R.id.account_contact_list_activity_viewpager_first_title);
		contactHeaderText = (TextView) accountView.findViewById(R.id.account_contact_list_activity_viewpager_second_title);
		viewPager = (ViewPager) accountView.findViewById(R.id.account_contact_list_activity_viewpager);
		addButton = (ImageView) accountView.findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
		searchButton = (ImageView) leftTabLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);
		filterButton2 = (LinearLayout) leftTabLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay);
		filterButton2.setVisibility(View.VISIBLE);
		filterValueText = (TextView) leftTabLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name);
		filterValueText.setText(LocaleStrings.getString("all"));
		sortButton = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_orderby_btn);
		sortLabel = (TextView) accountView.findViewById(R.id.account_contact_list_activity_orderby_btn_txt);
		filterButton = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_filter_btn);
		filterText = (TextView) accountView.findViewById(R.id.account_contact_list_activity_filter_btn_txt);
		filterText.setText(LocaleStrings.getString("screeningCondition"));
		headerText = (TextView) accountView.findViewById(R.id.account_contact_list_activity_fast_position_name);
		// This inflated title layout is discarded; the title bar used below is looked up in the
		// fragment's own view.
		inflater.inflate(R.layout.account_contact_list_activity_title_layout, null);
		accountTabLayout2 = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_title_layout);
		// Uses the host activity's inflater, so the activity field must already be set before
		// onCreateView runs.
		accountListContainer = activity.getLayoutInflater().inflate(R.layout.account_contact_list_activity_account_list_layout_view, null);
		accountListView = (XExpandableListView) accountListContainer.findViewById(R.id.account_contact_list_activity_account_expandablelistview);

		arrowImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AccountContactListFragment.this.activity.finish();
			}
		});

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						// The popup height is fixed once, after the first layout pass, because
						// rootLayout reports no real height before then. It relies on filterPopup
						// and filterTitleBarHeight being set by initFilterPopup before that pass
						// runs; otherwise this dereferences a null popup.
						AccountContactListFragment.this.filterPopup.setHeight(rootLayout.getHeight() - filterTitleBarHeight);
						// The listener removes itself so later layout passes (keyboard, rotation
						// of children) do not keep resizing the popup.
						rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		// The loading dialog is shown here; the code that dismisses it is expected to run once
		// data arrives.
		DialogUtils2.createLoadingDialog(activity).show();

		// init component
		loadIntentExtras();
		loadFilterMetadata();
		return accountView;
	}

	/**
	 * load Intent Extras
	 */
	private void loadIntentExtras()
	{
		// Intent extras are read only while the host activity is alive; on a finishing activity
		// the fields keep their defaults (null flag, no read permission).
		if (!getActivity().isFinishing())
		{
			currentFilterType = getActivity().getIntent().getStringExtra("flag");
			// The "isReadContact" extra sets the account read permission, defaulting to false when
			// absent.
			hasAccountReadPermission = getActivity().getIntent().getBooleanExtra("isReadContact", false);
		}
	}

	/**
	 * load Filter Metadata,contact and account`s mobile List Filter
	 */
	private void loadFilterMetadata()
	{
		RequestParams filters = new RequestParams();
		filters.put("entityNames", "Account,Contact");
		HttpUtils.sendRequest("mobileApp/queryMobileListFilter", filters,
				new JsonResponseHandler()
				{

					@Override
					public void onSuccess(String response)
					{

						// On a server error filterMap stays as it was (null on first load), so
						// later users of it must handle null.
						if (JsonUtils.hasError(response))
						{
							ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
						} 
						else
						{
							// The empty map is replaced immediately by the parsed result; whatever
							// fromJson returns, including null, is what filterMap ends up holding.
							filterMap = new HashMap<String, List<MobileListFilter>>();
							filterMap = JsonUtils.fromJson(response,
									new TypeToken<Map<String, List<MobileListFilter>>>()
									{
									});
						}
					}
				});
	}

	private int getStatusBarHeight()
	{
		Resources resources = AccountContactListFragment.this.activity.getResources();
		// If the platform has no "status_bar_height" dimen the id is 0, and getDimensionPixelSize
		// then throws.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	private int filterTitleBarHeight;
	private PopupWindow filterPopup;
	private RelativeLayout filterSureButton;
	private LinearLayout fieldContainer;
	private RelativeLayout filterClearButton;
	private RelativeLayout filterCancelButton;
	private RelativeLayout filterAddItemsButton;

	/**
	 * 初始化筛选面板
	 */
	private void initFilterPopup()
	{
		// 获取手机屏幕的长宽
		DisplayMetrics screenMetrics = new DisplayMetrics();
		screenMetrics = getResources().getDisplayMetrics();

		// UNSPECIFIED specs let the title bar report its natural height even before it has been
		// laid out.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		accountTabLayout2.measure(width, height);

		filterTitleBarHeight = accountTabLayout2.getMeasuredHeight();
		View filterView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);

		// The popup is 100 px narrower than the screen and fills the height below the title bar
		// and status bar. For example, on a 1080x1920 screen with a 150 px title bar and 75 px
		// status bar it is 980x1695.
		filterPopup = new PopupWindow(filterView, screenMetrics.widthPixels - 100, screenMetrics.heightPixels - filterTitleBarHeight - getStatusBarHeight());
		// A non-null background lets outside touches and Back dismiss the popup on older platform
		// versions.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		// ADJUST_PAN keeps the popup size fixed when the soft keyboard opens, moving content into
		// view instead.
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Restores full window opacity on dismiss, undoing any dimming applied when the
				// popup was shown.
				WindowManager.LayoutParams wd = getActivity().getWindow().getAttributes();
				wd.alpha = 1.0f;
				getActivity().getWindow().setAttributes(wd);
			}
		});

		this.fieldContainer = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		this.filterClearButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		this.filterCancelButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		this.filterSureButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		this.filterAddItemsButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);

		filterCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancel discards edits only if no filter has been applied yet; an applied filter
				// keeps its inputs.
				if (!AccountContactListFragment.this.filterApplied)
				{
					AccountContactListFragment.this.resetFilters();
				}
				filterPopup.dismiss();
			}
		});

		filterClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 清除筛选条件
				resetFilters();
				// After clearing, the list is reloaded with default criteria and name sorting, and
				// the side bar shown again since letter indexing applies once more.
				filterActive = true;
				// 设置筛选按钮为false
				filterApplied = false;
				sortMode = "sortByName";
				// The current tab decides which list reloads; its own offset is reset to 0 first
				// so paging restarts.
				if (currentPageIndex == accountTabIndex)
				{
					accountSideBar.setVisibility(View.VISIBLE);
					firstResultIndex = 0;
					loadAccountListByCriteria(accountDefaultCriteria);
					accountFilterName = "";
				} 
				else
				{
					contactSideBar.setVisibility(View.VISIBLE);
					pageOffset = 0;
					loadList(allContactsCriteria, true);
					contactFilterName = "";
				}

				// 恢复默认排序
				sortLabel.setText(LocaleStrings.getString("sortByPinyin"));
				// 筛选按钮恢复黑色
				filterText.setTextColor(getResources().getColor(R.color.black));
				// 状态按钮恢复"全部"
				filterValueText.setText(LocaleStrings.getString("all"));
				filterPopup.dismiss();
			}
		});

		filterSureButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				applyFilter();
			}
		});

		filterAddItemsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(AccountContactListFragment.this.activity, CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", hiddenSearchFields);
				// Tells the field-picker which entity's fields it edits; its result comes back
				// under REQUEST_ADD_FILTER_ITEMS.
				bundle.putBoolean("isAccountPage", currentPageIndex == accountTabIndex ? true : false);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ADD_FILTER_ITEMS);
				ActivityTransition.applyEnterAnimation(AccountContactListFragment.this.activity);
			}
		});

		// The first build always loads search fields for entity index 0.
		loadSearchFields(0);
	}

	/**
	 * 加载Filter页面
	 */
	private void setupFilterPopup(int entityIndex)
	{
		// Rebuilds the filter content for the given entity and swaps it into the existing popup,
		// so initFilterPopup must already have created filterPopup.
		View filterView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
		this.fieldContainer = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		this.filterClearButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		this.filterCancelButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		this.filterSureButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		this.filterAddItemsButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);

		filterCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Unlike initFilterPopup's buttons, cancel and clear here also reset
				// baseCriteria2.
				baseCriteria2 = "";
				if (!AccountContactListFragment.this.filterApplied)
				{
					AccountContactListFragment.this.resetFilters();
				}
				filterPopup.dismiss();
			}
		});

		filterClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetFilters();
				baseCriteria2 = "";
				filterActive = true;
				filterApplied = false;
				sortMode = "sortByName";

				if (currentPageIndex == accountTabIndex)
				{
					accountSideBar.setVisibility(View.VISIBLE);
					firstResultIndex = 0;
					loadAccountListByCriteria(accountDefaultCriteria);
					accountFilterName = "";
				} 
				else
				{
					contactSideBar.setVisibility(View.VISIBLE);
					pageOffset = 0;
					loadList(allContactsCriteria, true);
					contactFilterName = "";
				}

				// 恢复默认排序
				sortLabel.setText(LocaleStrings.getString("sortByPinyin"));
				// 筛选按钮恢复黑色
				filterText.setTextColor(getResources().getColor(R.color.black));
				// 状态按钮恢复"全部"
				filterValueText.setText(LocaleStrings.getString("all"));
				filterPopup.dismiss();
			}
		});

		filterSureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyFilter();
			}
		});

		filterAddItemsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AccountContactListFragment.this.activity, CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", hiddenSearchFields);
				bundle.putBoolean("isAccountPage", currentPageIndex == accountTabIndex ? true : false);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ADD_FILTER_ITEMS);
				ActivityTransition.applyEnterAnimation(AccountContactListFragment.this.activity);
			}
		});

		loadSearchFields(entityIndex);
		// The new content is set after its fields are loaded, replacing the previous view and its
		// listeners.
		filterPopup.setContentView(filterView);
	}
	
}
