/*
 * Shows a two-page pager, one page listing accounts and one listing contacts, with each list read
 * from the "mobileApp/queryListView" endpoint using criteria strings. The user can sort by name,
 * creation time or last-modified time, jump to a letter, pick a saved filter or build an ad-hoc
 * filter in a popup. onAttach stores the host activity. onCreateView binds the views and fetches
 * saved filters. onActivityCreated picks the page order from the intent flag and starts the
 * contact load. The contact callback then loads accounts, and the first account callback builds
 * the pager. Paging state is spread over several RequestParams objects, each with its own offset,
 * and sortMode plus filterMode decide which one pull-to-refresh and load-more reuse.
 */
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
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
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
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.menu.popup.listener.OnActionItemClickListener;
import com.popup.quickaction.callback.OnPopupItemClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactsToSendActivity;
import com.velnorel.privatization.activity.crm.account.VCardInfoActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.customizable.Option;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 联系人列表App页面类
 */
@SuppressWarnings("deprecation")
public class AccountContactListFragment extends Fragment implements
		XExpandableListView.XExpandableListViewListener, XListView.XListViewListener
{

	/**
	 * Opens the sort menu anchored at the clicked view. onActivityCreated attaches it to
	 * sortButton.
	 */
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

		/**
		 * Holds the pages in pager order. It stays null when the constructor receives no views.
		 */
		private List<View> pageViews = null;

		/**
		 * Logs and returns early on a null or empty list, so no pages are stored in that case.
		 */
		public CustomizedPageAdapter(List<View> views) {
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
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough to match a view to its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page views are built once and kept in pageViews. The pager only attaches them
			// here and detaches them in destroyItem, and never inflates them again.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the container loses the view. pageViews keeps it, so the same instance can be
			// attached again when the page returns.
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Handles the "related contacts" control inside an account row. It finds the row's group
	 * position with indexOf, which compares maps by content, and looks up the row's contacts in
	 * contactsByAccount by the row's "accountId" value. It then toggles that group open or closed,
	 * or shows a toast when the account has no contacts. Both collections must be the ones the
	 * adapter was last given, so the position matches the list's group order.
	 */
	class AccountClickListener implements ItemClickListener
	{
		@Override
		public void onClick(View view, Map<String, String> rowData)
		{
			int groupPos = AccountContactListFragment.this.accountData.indexOf(rowData);
			List<Map<String, String>> relatedContacts = AccountContactListFragment.this.contactsByAccount.get(rowData.get("accountId"));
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
	
	/**
	 * Expands or collapses one section of the filter popup and swaps the arrow icon to match. Each
	 * section gets its own listener instance, and the state starts collapsed, so the first click
	 * shows the content and points the arrow up.
	 */
	class ExpandToggleClickListener implements View.OnClickListener
	{
		private LinearLayout contentLayout;
		private ImageView arrowIcon;
		/**
		 * Per-section toggle state. It is not read from the view, so the section's content layout
		 * has to start hidden for the icon and visibility to stay in step.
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
			if (expanded)
			{
				contentLayout.setVisibility(View.GONE);
				AccountContactListFragment.this.setIconBackground(arrowIcon, Iconify.IconValue.fa_angle_down);
				expanded = false;
			} 
			else
			{
				contentLayout.setVisibility(View.VISIBLE);
				AccountContactListFragment.this.setIconBackground(arrowIcon, Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}
	}

	/**
	 * Entity names sent as "entityName" in list queries. They are also compared with currentEntity
	 * to decide which list a saved filter or reload targets.
	 */
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	/**
	 * Acts as a marker as well as a criteria string. loadList compares its argument against this
	 * exact text and, on a match, replaces it with a criteria that follows the current sortMode.
	 */
	private static String allContactsCriteria = "(1=1) order by contactName asc";
	/**
	 * Field list sent as "fieldNames", with "@@@" between names. It is the same for every contact
	 * query in this class.
	 */
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	/**
	 * Default account criteria, which leaves out accounts that have an owningHighSea value.
	 * loadAccountListByCriteria compares against this exact string to decide when to swap in a
	 * sort-specific order clause.
	 */
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";

	/**
	 * Set in onAttach before any view work runs. Adapters, toasts, intents and resources all go
	 * through it.
	 */
	private CRMActivity activity;

	/**
	 * Preference file "currentViewPagerIndex". It holds the last selected page under the key
	 * "pageIndex" plus accountTabIndex, so the account-first and contact-first layouts each
	 * remember their own page.
	 */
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

	/**
	 * Rows of the contact list. A pull-to-refresh or quick-code load replaces the list, and
	 * load-more appends to it before handing it to contactAdapter.
	 */
	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	/**
	 * Contact query used by name sort and by the ad-hoc filter. Its "firstResult" comes from
	 * pageOffset, and the same object is reused and overwritten on every call.
	 */
	private RequestParams contactFilterParams = new RequestParams();
	/**
	 * Start offset of the next name-sorted contact page. Refresh resets it to 0 and load-more adds
	 * pageSize, so the pages start at 0, 20, 40 and so on.
	 */
	private int pageOffset = 0;

	/**
	 * Pages handed to the pager. setupViewPager adds the contact page and then inserts the account
	 * page at accountTabIndex, so the list order decides which index shows accounts.
	 */
	private List<View> pageViews = new ArrayList<View>();

	private ImageView arrowImage;

	private RelativeLayout leftTabLayout;
	private RelativeLayout accountTabLayout2;
	private XListView contactListView;
	private DynamicListViewAdapter contactAdapter;
	private AccountListAdapter accountAdapter;

	/**
	 * Related contacts of each loaded account, keyed by the value found in an account row's
	 * "accountId". A refresh replaces the map and load-more merges into it.
	 */
	private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();
	/**
	 * Contact page size. A response shorter than this turns off load-more for the contact list.
	 */
	private int pageSize = 20;
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();
	/**
	 * Account query used by name sort and the default account list. Its offset is firstResultIndex
	 * and its page size is accountPageSize2.
	 */
	private RequestParams accountFilterParams = new RequestParams();

	private int accountPageSize2 = 20;

	/**
	 * Runs refresh and load-more work after a fixed two-second delay, on the looper of the thread
	 * that built the fragment.
	 */
	private Handler handler = new Handler();

	private SideBar accountSideBar;

	private TextView accountTab;
	private TextView contactTabText;

	private String pagePermissions;

	private LinearLayout filterContainer;

	/**
	 * Offset of the next account page for accountFilterParams. It is reset to 0 whenever a fresh
	 * account list is requested.
	 */
	private int firstResultIndex = 0;

	/**
	 * Intent extra "flag". The values "client", "contacter" and "thisweekGuests" each set up the
	 * initial page order and labels in onActivityCreated.
	 */
	private String currentFilterType;

	/**
	 * Preference file "SearchFieldsInMobile". It stores the user's chosen filter fields and sort
	 * order, and every key starts with the current user id.
	 */
	private SharedPreferences cachePreferences;
	private SharedPreferences.Editor cachePreferencesEditor;

	private XExpandableListView accountListView;

	/**
	 * Entity shown on the selected page. It picks the saved filters offered in the filter menu and
	 * the entity that reloads target, and onPageSelected updates it.
	 */
	private String currentEntity = contactEntityName;
	/**
	 * Filter criteria last applied, without an order clause. Sort reloads add it to their query
	 * only when the matching filter name is also non-empty.
	 */
	private String currentCriteria = "";
	/**
	 * Name of the active saved filter. When it equals the "newAccountWeek" string, account queries
	 * drop the owningHighSea exclusion and send isFilteringHighSeasForAccount as false.
	 */
	private String currentQueryFilter = "";

	/**
	 * Permission flags. checkPrivileges fills them from the server response, and until it does
	 * they keep their initial value of false, so menu actions show the no-privilege toast.
	 */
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

	/**
	 * Pager index of the account page. It is 0 for the "client" and "thisweekGuests" flags and 1
	 * for "contacter", and it also forms part of the stored page-index key.
	 */
	private int accountTabIndex = 0;
	/**
	 * Index of the page the user is on. Comparing it with accountTabIndex decides whether filter,
	 * clear and reload act on accounts or on contacts.
	 */
	private int currentPageIndex = 0;

	/**
	 * Queries for the time-based sorts. Contact paging here uses accountStartIndex with
	 * accountListPageSize, and account paging uses accountSortOffset with accountPageSize.
	 */
	private RequestParams contactSearchParams = new RequestParams();
	private RequestParams accountSearchParams = new RequestParams();
	private int contactSearchOffset = 0;
	private int contactSearchPageSize = 20;
	private int accountSearchOffset = 0;
	private int accountSearchPageSize = 20;

	/**
	 * Label of the filter in effect for each entity, where an empty string means "all". A
	 * non-empty value is also what lets sort reloads reuse currentCriteria.
	 */
	private String accountFilterName = "";
	private String contactFilterName = "";
	/**
	 * One of "sortByName", "sortByCreatedOn", "sortByLastTime" or "customersFilter". It is saved
	 * per user through saveSortOrder, and refresh, load-more and the side bars branch on it.
	 */
	private String sortMode = "sortByName";
	private String sortStyle = "letterSort";

	private RequestParams queryParams = new RequestParams();
	private int queryOffset = 0;
	private int queryPageSize = 20;
	private RequestParams contactQueryParams = new RequestParams();
	private int contactQueryOffset = 0;
	private int contactQueryPageSize = 20;
	/**
	 * Query built by loadListData for a saved filter. pageAccounts pages it with
	 * accountQueryOffset, and pageContacts does the same for contactQueryParams with
	 * contactQueryOffset.
	 */
	private RequestParams accountQueryParams = new RequestParams();
	private RequestParams accountFilterQueryParams = new RequestParams();
	private int accountQueryOffset = 0;
	private int accountQueryPageSize = 20;
	private int accountFilterQueryOffset = 0;
	private int accountFilterQueryPageSize = 20;

	private IconDrawable iconDrawable;

	/**
	 * filterActive set to true stops the account-load callback from building the pager again, so
	 * the pager is built only by the first load. filterApplied records that popup criteria are in
	 * effect, and Cancel keeps the popup inputs only while it is true.
	 */
	private boolean filterPopupShown = false;
	private boolean firstLoad = true;
	private boolean filterActive = false;
	private boolean filterApplied = false;

	/**
	 * Holds the labels of the saved-filter popup, rebuilt on every open so that a click position
	 * maps straight to a name.
	 */
	private Map<String, String> filterValueMap;
	private ArrayList<String> filterFieldNames;

	/**
	 * Split of allFields for the current page into fields shown in the popup and hidden fields.
	 * Both lists are sent to the field-choice screen and replaced from its result.
	 */
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> hiddenSearchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> allFields = new ArrayList<CustomizableLayoutField>();
	/**
	 * Cache of the server's filter-field list, keyed by tab index. loadSearchFields uses it so
	 * that only the first visit to a page costs a request.
	 */
	private Map<Integer, ArrayList<CustomizableLayoutField>> fieldsByPage = new HashMap<Integer, ArrayList<CustomizableLayoutField>>();
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	/**
	 * Clauses of the form "(field =value)" for each checked picklist entry, grouped by field.
	 * applyFilter joins the clauses of one field with "or".
	 */
	private Map<String, Set<String>> selectedPickListValues = new HashMap<String, Set<String>>();
	/**
	 * Checked state of each picklist entry, by field and entry index. addPickListFilter and
	 * resetFilters fill it with false for every entry.
	 */
	private Map<String, Map<Integer, Boolean>> pickListCheckStates = new HashMap<String, Map<Integer, Boolean>>();
	/**
	 * Inputs read by applyFilter and cleared by resetFilters, each keyed by field name.
	 * onPageSelected clears these maps before the popup is rebuilt, because building the popup
	 * registers the inputs again.
	 */
	private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
	private Map<String, EditText> lookupFilterInputs = new HashMap<String, EditText>();
	private Map<String, LinearLayout> filterItemLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> numberFromInputs = new HashMap<String, EditText>();
	private Map<String, EditText> numberToInputs = new HashMap<String, EditText>();
	private Map<String, EditText> dateFromInputs = new HashMap<String, EditText>();
	/**
	 * Record ids chosen through the lookup screen, keyed by field name. applyFilter turns each one
	 * into an equality clause, while the matching EditText only shows the display name.
	 */
	private Map<String, String> lookupValueIds = new HashMap<String, String>();
	/**
	 * Saved filters per entity name, from loadFilterMetadata. It stays null until that response
	 * arrives, and while it is null the filter menu offers only the fixed entries.
	 */
	private Map<String, List<MobileListFilter>> filterMap = null;
	private Map<String, EditText> dateToInputs = new HashMap<String, EditText>();
	private Map<String, EditText> timeInputs = new HashMap<String, EditText>();

	private ArrayList<String> accountSearchFieldNames;
	private ArrayList<String> contactSearchFieldNames;
	/**
	 * baseCriteria holds a saved filter's criteria and baseCriteria2 holds the popup's criteria.
	 * When both are set they are combined as "((base) and (popup))".
	 */
	private String baseCriteria = "";
	private String baseCriteria2 = "";
	/**
	 * ListView of the open multi-choice dialog for each field. The positive button reads the
	 * checked positions from it.
	 */
	private Map<String, ListView> pickListViews = new HashMap<String, ListView>();
	private boolean isFilterChanged = false;

	private boolean contactTabSelected = false;
	private boolean isFromRelatedView;
	private boolean itemChecked = false;
	private Map<String, EditText> multiFilterFields = new HashMap<String, EditText>();
	/**
	 * Set to "quickCodeFilter" when a side-bar letter is used in name sort. Refresh and load-more
	 * then page the quick-code queries below instead of the normal ones.
	 */
	private String filterMode = "";
	/**
	 * Quick-code queries from loadByQuickCode. Contacts page with filterStartIndex and
	 * filterPageSize, and accounts with highSeaStartIndex and highSeaPageSize.
	 */
	private RequestParams contactQueryParams2 = new RequestParams();
	private RequestParams accountQueryParams2 = new RequestParams();
	private int filterStartIndex = 0;
	private int filterPageSize = 20;
	private int highSeaStartIndex = 0;
	private int highSeaPageSize = 20;
	private int accountStartIndex = 0;
	private int accountListPageSize = 20;
	private int accountSortOffset = 0;
	private int accountPageSize = 20; // 服务器默认返回数据量
	/**
	 * Map from "phoneCall"+i and "phoneSms"+i to the number at index i of the split number array.
	 * splitPhoneNumbers fills it together with the labels in phoneActionItems.
	 */
	private Map<String, String> phoneActionMap;
	private ArrayList<String> phoneActionItems;
	/**
	 * Labels of the sort menu, rebuilt each time the menu opens. A click position is resolved back
	 * to a label through this list.
	 */
	private ArrayList<String> pendingContactIds;

	/**
	 * Request code for the filter-field choice screen. onActivityResult uses it to save the new
	 * field selection and rebuild the popup.
	 */
	private static final int REQUEST_ADD_FILTER_ITEMS = 1001;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the page shell and binds its views. It then shows a loading dialog and starts
		// the intent read and the saved-filter fetch, while the list loads start later in
		// onActivityCreated.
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
		inflater.inflate(R.layout.account_contact_list_activity_title_layout, null);
		accountTabLayout2 = (RelativeLayout) accountView.findViewById(R.id.account_contact_list_activity_title_layout);
		// The account page is inflated now so that accountListView exists before any account load.
		// The contact page is inflated in onActivityCreated.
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

		// Waits for the first layout pass so the popup height can be set to the measured root
		// height minus the title bar, then removes itself so it runs once. filterPopup is created
		// at the end of onActivityCreated, which runs before that layout pass.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						AccountContactListFragment.this.filterPopup.setHeight(rootLayout.getHeight() - filterTitleBarHeight);
						rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		// The loading dialog stays up until setupViewPager or an error branch in the first contact
		// or account load dismisses it.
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
		// The intent is read only while the host is not finishing. hasAccountReadPermission is
		// later overwritten when the privilege response arrives.
		if (!getActivity().isFinishing())
		{
			currentFilterType = getActivity().getIntent().getStringExtra("flag");
			hasAccountReadPermission = getActivity().getIntent().getBooleanExtra("isReadContact", false);
		}
	}

	/**
	 * load Filter Metadata,contact and account`s mobile List Filter
	 */
	private void loadFilterMetadata()
	{
		// Requests the saved filters of both entities in one call. The response maps each entity
		// name to its list of filters.
		RequestParams filters = new RequestParams();
		filters.put("entityNames", "Account,Contact");
		HttpUtils.sendRequest("mobileApp/queryMobileListFilter", filters,
				new JsonResponseHandler()
				{

					@Override
					public void onSuccess(String response)
					{

						// On an error response only a toast is shown and filterMap keeps its old
						// value, which is null the first time.
						if (JsonUtils.hasError(response))
						{
							ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
						} 
						else
						{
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
		// Reads the platform dimension "status_bar_height". It is used to size the filter popup
		// and to place it below the title bar.
		Resources resources = AccountContactListFragment.this.activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	/**
	 * Measured height of the title layout, taken before layout with an UNSPECIFIED measure spec.
	 * The popup is sized and offset by it.
	 */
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
		// Builds the filter popup once, nearly as wide as the screen and as tall as the space
		// below the title and status bars. It wires the Cancel, Clear, Confirm and add-fields
		// buttons, then fills the field sections for tab index 0. PageChangeListener replaces the
		// content later through setupFilterPopup.
		screenMetrics = getResources().getDisplayMetrics();

		// An UNSPECIFIED spec lets the title layout report its natural height before the first
		// layout pass.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		accountTabLayout2.measure(width, height);

		filterTitleBarHeight = accountTabLayout2.getMeasuredHeight();
		View filterView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);

		// The width leaves a 100-pixel margin, and the height removes the title bar and status bar
		// from the screen height.
		filterPopup = new PopupWindow(filterView, screenMetrics.widthPixels - 100, screenMetrics.heightPixels - filterTitleBarHeight - getStatusBarHeight());
		// A background drawable is set so that outside touches can close the popup together with
		// setOutsideTouchable.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
		// The filter button dims the window to an alpha of 0.3 when it shows the popup, and this
		// restores full opacity however the popup closes.
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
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

		// If no popup filter is in effect, half-filled inputs are thrown away. If one is in
		// effect, the inputs stay so they keep matching the list.
		filterCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!AccountContactListFragment.this.filterApplied)
				{
					AccountContactListFragment.this.resetFilters();
				}
				filterPopup.dismiss();
			}
		});

		// Clears every input and restores name sort, then reloads only the current page with its
		// default criteria and resets the labels. filterActive is set first so the account reload
		// does not build the pager again.
		filterClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 清除筛选条件
				resetFilters();
				filterActive = true;
				// 设置筛选按钮为false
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
			public void onClick(View view)
			{
				applyFilter();
			}
		});

		// Sends the current shown and hidden field lists plus whether the account page is open.
		// onActivityResult stores the returned choice for that entity and rebuilds the sections.
		filterAddItemsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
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

		loadSearchFields(0);
	}

	/**
	 * 加载Filter页面
	 */
	private void setupFilterPopup(int entityIndex)
	{
		// Builds fresh popup content for a page and puts it into the existing popup. It wires the
		// same buttons as initFilterPopup, except that Cancel and Clear also empty baseCriteria2.
		// PageChangeListener calls it after clearing the input maps.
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
		filterPopup.setContentView(filterView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView in a fixed order. It opens the preferences and restores the
		// sort, wires the buttons and tabs, sets up the page order from the intent flag and
		// restores the page index, then starts the contact load that chains to accounts and the
		// pager. Last it requests privileges and builds the filter popup.
		super.onActivityCreated(savedInstanceState);

		// 获取viewpager当前页码index
		pagePrefs = activity.getSharedPreferences("currentViewPagerIndex",
				Context.MODE_PRIVATE);
		pageEditor = pagePrefs.edit();

		cachePreferences = activity.getSharedPreferences("SearchFieldsInMobile",
				Context.MODE_PRIVATE);
		cachePreferencesEditor = cachePreferences.edit();

		// The saved sort is restored before the first load so the initial queries already use that
		// order.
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

		// Dims the window before showing the popup at the top right, just below the title and
		// status bars, and the popup's dismiss listener undoes the dimming.
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				WindowManager.LayoutParams lp = getActivity().getWindow()
						.getAttributes();
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);

				filterPopup.showAtLocation((View) getView().findViewById(
						R.id.account_contact_list_activity_layout), Gravity.TOP
						| Gravity.RIGHT, 0, filterTitleBarHeight
						+ getStatusBarHeight());

			}

		});

		// Sort Listener
		sortButton.setOnClickListener(new ViewClickListener());

		rightTabDrawable = (GradientDrawable) getResources()
				.getDrawable(
						R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);

		leftTabDrawable = (GradientDrawable) getResources()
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

		// Account-first layout. Unless the screen was opened from a related view, the contact tab
		// is hidden and the stored page index for this layout is reset to 0.
		if ("client".equals(currentFilterType)) {
			// 从客户进来
			accountTabIndex = 0;
			currentEntity = accountEntityName;
			accountHeaderText.setText(LocaleStrings
					.getString("account"));
			contactHeaderText
					.setText(LocaleStrings.getString("contact"));
			accountTitleText = contactTabText;
			contactTitleText = accountTab;

			if (!isFromRelatedView) {
				contactTabLayout.setVisibility(View.GONE);
				// Init view pager index value
				pageEditor.putInt("pageIndex" + accountTabIndex, 0);
				pageEditor.commit();

			}
			showAccountTab();
		} else if ("contacter".equals(currentFilterType)) {
			// Contact-first layout. With accountTabIndex set to 1, setupViewPager puts the contact
			// page at index 0.
			accountTabIndex = 1;
			currentEntity = contactEntityName;
			accountHeaderText.setText(LocaleStrings
					.getString("contact"));
			contactHeaderText
					.setText(LocaleStrings.getString("account"));
			accountTitleText = contactTabText;
			contactTitleText = accountTab;
			showContactTab();
		} else if ("thisweekGuests".equals(currentFilterType)) {

			// Opened from the new-this-week shortcut. The page is account-first, the filter bar is
			// hidden, and the label and currentQueryFilter are set to the "newAccountWeek" string,
			// which later removes the high-sea exclusion from account queries.
			filterContainer.setVisibility(View.GONE);
			filterValueText.setText(LocaleStrings
					.getString("newAccountWeek"));
			currentQueryFilter = LocaleStrings.getString("newAccountWeek");
			accountFilterName = LocaleStrings
					.getString("newAccountWeek");

			accountTabIndex = 0;
			currentEntity = accountEntityName;

			accountTitleText = contactTabText;
			contactTitleText = accountTab;

		}

		// Reads the stored page under the key of this layout, with a default of 0.
		currentPageIndex = pagePrefs.getInt("pageIndex" + accountTabIndex, 0);

		// Side Bar and Char Select View
		initContactSideBar();

		// Init Contacts
		loadList(allContactsCriteria, false);

		// 客户功能权限检查

		checkPrivileges();

		// Must run after the views are bound. The menu actions it wires check permission flags
		// that checkPrivileges fills in later.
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
		// Fields for a tab come from fieldsByPage or, on a miss, from the server, and are then
		// split into shown and hidden using the user's saved order. For example, with a saved
		// value of "a$$$b" and fields [a,b,c], the shown list is [a,b] in saved order. The nested
		// loop adds every non-matching field to hidden, b, c and then a, and removeAll leaves [c].
		if (fieldsByPage != null && fieldsByPage.containsKey(tabIndex)
				&& fieldsByPage.get(tabIndex).size() > 0) {
			allFields = fieldsByPage.get(tabIndex);
			String fieldString = null;

			// The preference key is chosen by comparing the tabIndex argument with
			// accountTabIndex. Both keys are prefixed with the user id, so each
			// user keeps separate choices for accounts and contacts.
			if (tabIndex == accountTabIndex) {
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
				// Splits on the literal "$$$", the separator that onActivityResult writes.
				String[] fieldNames = fieldString.split("\\$\\$\\$");

				for (int i = 0; i < fieldNames.length; i++) {
					for (int j = 0; j < allFields.size(); j++) {
						if (fieldNames[i].equals(allFields.get(j).getFieldName())) {
							fields.add(allFields.get(j));
						} else if (!hiddenFields.contains(allFields.get(j))) {
							hiddenFields.add(allFields.get(j));
						}
					}

				}

				// Needed because the nested loop adds a field to hidden whenever it is compared
				// with a different saved name, even when that field is itself saved.
				hiddenFields.removeAll(fields);

			} else {
				// cachePreference中没有值,前5个字段显示,其余放到隐藏区中
				for (int i = 0; i < allFields.size(); i++) {
					// With no saved choice, indexes 0 to 4 are shown and the rest hidden. Seven
					// fields give five shown and two hidden.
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
			// A cache miss asks the server for that entity's filter fields. The entity is chosen
			// by comparing tabIndex with accountTabIndex.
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

							// Caches the result under the requested tab index, so later calls for
							// that page skip the request.
							fieldsByPage.put(tabIndex, allFields);

							String fieldString = null;
							if (tabIndex == accountTabIndex) {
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

	/**
	 * Adds one popup section per field, chosen by field type. Type names are compared ignoring
	 * case, except "PickList", which must match exactly. Numeric types get a from/to range, and
	 * any unknown type falls back to a text box.
	 */
	private void buildFilterViews(ArrayList<CustomizableLayoutField> allFields) {

		List<String> dateTypeFields = new ArrayList<String>();
		StringBuffer pickListFields = new StringBuffer();

		for (CustomizableLayoutField field : allFields) {
		
			// Stops once the fragment is detached, because each builder inflates views from
			// getActivity().
			if (getActivity() == null) {
				return;
			}
			
			// 筛选页面组装
			if (field.getFieldType().equals("PickList")) {
				// 筛选页面PickList字段组装
				pickListFields.append(field.getFieldName() + ",");
				dateTypeFields.add(field.getFieldName());
				// The entries must be stored before addPickListFilter runs, because it reads them
				// by field name to create its rows.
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
				// Numeric types get a collapsible section with a from box and a to box, built by
				// buildNumberFilter.
				buildPickListFilter(field);
			} else {
				addTextFilter(field);
			}

		}

	}

	// 构造数字类型筛选条件
	private void buildPickListFilter(CustomizableLayoutField field) {

		// Builds a collapsible numeric section that starts collapsed with a down arrow.
		// ExpandToggleClickListener opens and closes it.
		View filterItem = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout, null);

		TextView fieldDisplayName = (TextView) filterItem
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView ivIcon = (ImageView) filterItem
				.findViewById(R.id.generic_filter_activity_type_arrow);

		LinearLayout contentLayout = (LinearLayout) filterItem
				.findViewById(R.id.generic_filter_activity_type_content_lay);

		fieldDisplayName.setText(field.getDisplayLabel());

		setIconBackground(ivIcon, Iconify.IconValue.fa_angle_down);

		fieldContainer.addView(filterItem);

		buildNumberFilter(field.getFieldName(), contentLayout);

		filterItem.setOnClickListener(new ExpandToggleClickListener(
				contentLayout, ivIcon));

	}

	private void buildNumberFilter(String fieldName, LinearLayout contentLayout) {
		// Registers the from and to inputs under the field name. applyFilter turns a filled from
		// box into "(field > value)" and a filled to box into "(field <= value)", without quotes.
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
		numberFromInputs.put(fieldName, startTimeTv);
		numberToInputs.put(fieldName, endTimeTv);

		// Tapping anywhere in the row focuses its box and asks for the soft keyboard, so the whole
		// row acts as the input.
		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

		// Builds a read-only lookup box. A touch opens the lookup list for the field's lookup
		// entity, and the chosen record's name and id come back through onActivityResult under
		// result code 2001.
		View lookupFilter = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout, null);

		TextView fieldDisplayName = (TextView) lookupFilter
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText content = (EditText) lookupFilter
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		fieldDisplayName.setText(field.getDisplayLabel());

		fieldContainer.addView(lookupFilter);

		lookupFilterInputs.put(field.getFieldName(), content);

		content.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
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
					// lookupFilterInputs is where that result is expected to be written.
					startActivityForResult(intent, 2000);
				}
				// Returning false lets the EditText handle the same touch as well.
				return false;
			}
		});

	}

	/**
	 * Builds a collapsible date section. isHour is passed to the picker so DateTime fields also
	 * let the user pick a time.
	 */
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

		setIconBackground(ivIcon, Iconify.IconValue.fa_angle_down);

		fieldContainer.addView(dateItem);

		// build date filter
		buildDateRow(field.getFieldName(), contentLayout, isHour);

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
		// Creates start and end boxes filled by a picker, each with a clear button. applyFilter
		// reads the picked text as-is and quotes it, so a start value v becomes "(field > 'v')"
		// and an end value becomes "(field <= 'v')".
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
		dateFromInputs.put(fieldname, startTimeTv);
		dateToInputs.put(fieldname, endTimeTv);

		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerUtils.showPicker(activity, isHour,
						startTimeTv);
				// The clear button appears once a picker has been opened. Pressing it hides itself
				// again and empties the box, which drops that bound from the next filter.
				startClearBtn.setVisibility(View.VISIBLE);
			}

		});

		startClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

	    /**
	     * Builds a collapsible picklist section with one checkable row per entry and resets all of
	     * that field's check states to false. The section layout is stored in filterItemLayouts,
	     * which resetFilters uses to redraw the icons. For a field with no entries the loop never
	     * runs, so nothing is stored there.
	     */
	    private void addPickListFilter(final CustomizableLayoutField field) {
		View labelView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);

		TextView filterName = (TextView) labelView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) labelView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout filterContentL = (LinearLayout) labelView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView filterContentTV = (TextView) labelView
				.findViewById(R.id.generic_filter_activity_type_content);
		filterName.setText(field.getDisplayLabel());

		setIconBackground(arrow, Iconify.IconValue.fa_angle_down);
		fieldContainer.addView(labelView);

		final Map<Integer, Boolean> initStates = new HashMap<Integer, Boolean>();
		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			initStates.put(i, false);
			// Each row is identified by its index in pickListEntries, which toggleItemCheck also
			// uses to find its state.
			addPickListOption(field.getFieldName(), filterContentL, i);
			filterItemLayouts.put(field.getFieldName(), filterContentL);
		}
		pickListCheckStates.put(field.getFieldName(), initStates);
		labelView.setOnClickListener(new ExpandToggleClickListener(
				filterContentL, arrow));

	    }

	    private void addPickListOption(final String fieldName,
		    LinearLayout filterContentL, final int index) {
		View labelView;
		TextView labelContent;
		ImageView labelIcon;

		// Each row's tag is "fieldName,value", from which toggleFilterItem rebuilds the clause it
		// adds or removes.
		labelView = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		labelContent = (TextView) labelView
				.findViewById(R.id.account_filter_item_tv);
		labelIcon = (ImageView) labelView
				.findViewById(R.id.account_filter_item_btn);
		labelContent.setText(pickListEntries.get(fieldName).get(index)
				.getLabel());

		setIconBackground(labelIcon, Iconify.IconValue.fa_square_o);

		labelView.setTag(fieldName + ","
				+ pickListEntries.get(fieldName).get(index).getValue());
		filterContentL.addView(labelView);
		labelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleFilterItem(arg0, fieldName, index);
			}
		});
	    }

	    // The view's tag holds "fieldName,value".
	    private void toggleFilterItem(View labelView, String fieldName,
		    int index) {
		// Flips the row's check state, then adds or removes the clause "(field =value)" in that
		// field's set. For example, checking the value 3 of a field named status adds "(status
		// =3)". The set is stored back even when it did not exist before.
		hideKeyboard(labelView);
		String tag = (String) labelView.getTag();
		String selectedValue = tag.split(",")[1];
		Set<String> vals = selectedPickListValues.get(fieldName);
		Set<String> val = new HashSet<String>();
		if (vals != null && vals.size() > 0) {
			val = vals;
		}

		String field = tag.split(",")[0];
		// The field part of the tag must match the field the listener was created for before the
		// set is changed.
		if (field.equals(fieldName)) {
			if (this.toggleItemCheck(labelView, fieldName, index)) {
				
				val.add("(" + fieldName + " =" + selectedValue + ")");

			} else {

				val.remove("(" + fieldName + " =" + selectedValue + ")");

			}
		}
		selectedPickListValues.put(fieldName, val);
	    }

	    private boolean toggleItemCheck(View labelView, String fieldName,
		    int index) {
		// Flips the stored state and draws the matching icon, then returns the new state: true
		// means the entry is now checked.
		ImageView labelIcon = (ImageView) labelView
				.findViewById(R.id.account_filter_item_btn);
		// Relies on addPickListFilter having filled pickListCheckStates for this field. The index is the
		// entry's position in pickListEntries.
		itemChecked = pickListCheckStates.get(fieldName).get(index);
		if (!itemChecked) {
			setIconBackground(labelIcon, Iconify.IconValue.fa_check_square_o);
			itemChecked = true;
			pickListCheckStates.get(fieldName).put(index, itemChecked);
		} else {
			setIconBackground(labelIcon, Iconify.IconValue.fa_square_o);
			itemChecked = false;
			pickListCheckStates.get(fieldName).put(index, itemChecked);
		}

		return itemChecked;
	    }

	    /**
	     * Text filter build.
	     */
	    private void addTextFilter(final CustomizableLayoutField field) {
		// Adds a text section. A field whose type is exactly "multi" gets a non-focusable box that
		// opens a multi-choice dialog. Every other type gets a plain text box that applyFilter
		// turns into a like clause.
		View labelView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_text_build_layout,
						null);
		TextView textFilterType = (TextView) labelView
				.findViewById(R.id.generic_filter_text_type_tv);

		final EditText textFilterContent = (EditText) labelView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		textFilterType.setText(field.getDisplayLabel());
		fieldContainer.addView(labelView);
		if ("multi".equals(field.getFieldType())) {
			multiFilterFields.put(field.getFieldName(), textFilterContent);
			textFilterContent.setFocusable(false);
			textFilterContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The box's current comma-separated text is passed in so the dialog opens with
					// those labels already checked.
					List<Option> optionItems = field.getOptionItems();
					List<String> vals = Arrays.asList(textFilterContent
							.getText().toString().split(","));
					showMultiChoiceDialog(getActivity(), textFilterContent,
							field.getFieldName(), optionItems, vals);
				}
			});

		} else {
			// Plain text fields are read later from textFilterInputs. Multi fields are kept
			// separately in multiFilterFields.
			textFilterInputs.put(field.getFieldName(), textFilterContent);
		}
	    }

	    private void showMultiChoiceDialog(final Context context,
		    final EditText textFilterContent, final String fieldname,
		    List<Option> optionItems, List<String> vals) {
		String[] val;
		boolean[] checked;
		// With no options, a single placeholder entry is shown unchecked, and the positive button
		// never writes it into the box.
		if (optionItems.size() <= 0) {
			val = new String[] { LocaleStrings.getString("noOptions") };
			checked = new boolean[] { false };

		} else {
			List<String> names = new ArrayList<String>();
			checked = new boolean[optionItems.size()];
			int i = 0;
			for (Option op : optionItems) {

				String label = op.getLabel();
				names.add(label);
				// Each option starts checked when its label appears in the current text, using an
				// exact string match on the comma-split parts.
				if (vals.contains(label)) {
					checked[i] = true;
				} else {
					checked[i] = false;
				}
				i = i + 1;
			}
			val = names.toArray(new String[] {});
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("请选择：")
				.setMultiChoiceItems(val, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							// This listener is left empty. The ListView keeps the checked
							// positions itself, and the positive button reads them from there.
							@Override
							public void onClick(DialogInterface arg0, int arg1,
									boolean arg2) {

							}
						})
				.setPositiveButton(
						LocaleStrings.getString("btnConfirm"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String selectStr = "";

								// Collects the labels of the checked rows with a comma after each,
								// then removes the last comma. Checking A and B gives "A,B," and
								// then "A,B". If nothing is checked, a toast is shown and the box
								// keeps its text.
								ListView listView = pickListViews
										.get(fieldname);
								int num = listView.getCount();
								for (int i = 0; i < num; i++) {
									if (listView.getCheckedItemPositions()
											.get(i)) {
										selectStr += listView.getAdapter()
												.getItem(i) + ",";
									}
								}
								if (listView.getCheckedItemPositions().size() > 0) {
									if (selectStr.length() > 0)
										selectStr = selectStr.substring(0,
												selectStr.length() - 1);
									if (!LocaleStrings
											.getString("noOptions").equals(selectStr)) {
										textFilterContent.setText(selectStr);
									}
								} else if (listView.getCheckedItemPositions()
										.size() <= 0) {
									ToastUtils
											.showToast(
													context,
													LocaleStrings
															.getString("noOptionsSelected"));
								}
							}

						})
				.setNegativeButton(LocaleStrings.getString("btnCancel"),
						null).create();

		// Stored before show() so the positive button can find this dialog's ListView by field
		// name.
		pickListViews.put(fieldname, dialog.getListView());
		dialog.show();
	    }

	    /**
	     * Opens the business card scanner.
	     */
	    private void openCamCardScanner() {

		// Opens the business-card scanner screen and plays the enter transition.
		startActivity(new Intent(activity, CamcardScanningByBaiduActivity.class));

		// For activity animation.
		ActivityTransition.applyEnterTransition(activity);

	    }

	    private void checkPrivileges() {
		// Sends the privilege codes as a JSON list. The response maps integer codes to booleans,
		// and each permission flag is read from one fixed key of that map. An error response only
		// shows a toast and leaves the flags unchanged.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

				    @Override
				    public void onSuccess(String response) {
					LogUtils.d("AsyncHttpClient", response);
					if (JsonUtils.isErrorResponse(response)) {
						Toast.makeText(activity,
								JsonUtils.getErrorMessage(response, ""),
								Toast.LENGTH_SHORT).show();
					} else {
						Map<Integer, Boolean> map = JsonUtils
								.fromJson(response,
										new TypeToken<Map<Integer, Boolean>>() {
										});

						hasContactCreatePermission = map.get(601);
						hasContactReadPermission = map.get(602);
						hasContactWritePermission = map.get(603);
						hasContactDeletePermission = map.get(604);
						hasContactSharePermission = map.get(605);
						hasAccountCreatePermission = map.get(101);
						hasAccountReadPermission = map.get(102);
						hasAccountWritePermission = map.get(103);
						hasAccountDeletePermission = map.get(104);
						hasAccountSharePermission = map.get(105);
						hasAccountImportPermission = map.get(107);
					}

				    }

				});

	    }

	    @Override
	    public void onAttach(Activity activity) {
		// Stored before super.onAttach so that every later callback can use the host activity
		// through this field.
		this.activity = (CRMActivity) activity;
		super.onAttach(activity);
	    }

	/**
	 * Wires the create menu and the saved-filter menu on the title bar. Each create action is
	 * allowed only when the matching permission flag is true, and the create screens use request
	 * 2017, whose results 2015 and 2016 trigger reloads in onActivityResult.
	 */
	private void bindClickListeners() {
		// Set right-top add button click listener
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<MoreWindowItem> listItems = new ArrayList<MoreWindowItem>();

				listItems.add(new MoreWindowItem(false, "create_custom",
						LocaleStrings.getString("newAccount"), "E0AF"));
				listItems.add(new MoreWindowItem(false, "create_contact",
						LocaleStrings.getString("newAddContact"), "E8D3"));
				listItems.add(new MoreWindowItem(false,
						"scan_business_card", LocaleStrings.getString("businessCardScanning"), "E3B0"));
				listItems.add(new MoreWindowItem(false,
						"import_from_address_book",
						LocaleStrings.getString("importAddressBook"), "E8D7"));

				QuickActionPopup.showMoreWindow(v.getContext(), v, listItems,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The menu's click listener tells the items apart by the string
								// tag set on each MoreWindowItem.
								if (v.getTag().equals("create_custom")) {
									if (hasAccountCreatePermission) {
										Intent intent = new Intent(activity,
												AccountContactCompositeCreateActivity.class);
										intent.putExtra("pageStatus", "NEWPAGE");
										intent.putExtra("initFormAccountListFlag", "true");
										startActivityForResult(intent, 2017);
										ActivityTransition.playOpenAnimation(activity);
									} else {
										ToastUtils.showToast(activity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals("create_contact")) {
									if (hasContactCreatePermission) {
										Intent intent = new Intent(activity,
												ContactDetailActivity.class);
										intent.putExtra("pageStatus", "NEWPAGE");
										startActivityForResult(intent, 2017);
										ActivityTransition.playOpenAnimation(activity);
									} else {
										ToastUtils.showToast(activity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals(
										"scan_business_card")) {
									if (hasAccountCreatePermission) {
										openCamCardScanner();
									} else {
										ToastUtils.showToast(activity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals(
										"import_from_address_book")) {
									if (hasContactCreatePermission) {
										Intent intent = new Intent(activity,
												SelectContactsToSendActivity.class);
										intent.putExtra("selectString",
												"AccountContactListActivity");
										startActivity(intent);
										ActivityTransition.playOpenAnimation(activity);
									} else {
										ToastUtils.showToast(activity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								}
							}
						});
			}
		});

		// Right top filter button listener
		filterButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> filterNameList = new ArrayList<String>();
				// The list starts with "all", adds "newAccountWeek" only for the new-this-week
				// entry point, and then adds the current entity's saved filter names. A popup
				// position is therefore an index into this list.
				filterFieldNames = new ArrayList<String>();

				filterFieldNames.add(LocaleStrings.getString("all"));

				// Show this-week filter for recent customers
				if ("thisweekGuests".equals(currentFilterType)) {
					filterFieldNames.add(LocaleStrings.getString("newAccountWeek"));
				}

				// Add the saved filters of the current entity
				if (filterMap != null && filterMap.containsKey(currentEntity)) {
					for (MobileListFilter f : filterMap.get(currentEntity)) {
						filterFieldNames.add(f.getName());
					}
				}
				ViewGroup itemView = (ViewGroup) activity.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_layout);
				String currentFilterName = filterValueText.getText().toString();

				QuickActionPopup.showListPopup(v.getContext(), v,
						filterFieldNames, null,
						currentFilterName, new OnPopupItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
										  int position, long id) {
								String t = filterFieldNames.get(position);
								// "all" clears the popup inputs, saved criteria and labels, and
								// reloads only the current entity by name through
								// applyNameSort(true).
								if (t.equals(LocaleStrings.getString("all"))) {
									// Reset condition
									resetFilters();
									filterActive = true;
									filterApplied = false;
									filterText.setTextColor(getResources()
											.getColor(com.velnorel.privatization.R.color.black));
									filterValueText.setText(LocaleStrings.getString("all"));
									sortMode = "sortByName";
									currentQueryFilter = "";
									setCurrentCriteria("");
									applyNameSort(true);
									baseCriteria = "";

								} else if (t.equals(LocaleStrings.getString("newAccountWeek"))) {
									filterValueText
											.setText(LocaleStrings.getString("newAccountWeek"));
									sortMode = "sortByName";
									accountFilterName = LocaleStrings.getString("newAccountWeek");

									currentQueryFilter = (String) view.getTag();
									// This criteria limits rows to accounts created in the current
									// week. It is combined with popup criteria when those exist,
									// and loaded with high-sea filtering turned off.
									baseCriteria = "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})";
									if (baseCriteria2 != null
											&& !"".equals(baseCriteria2)) {
										loadListData(
												currentEntity,
												"(("
														+ baseCriteria
														+ ") and ("
														+ baseCriteria2 + "))",
												false);
									} else {
										loadListData(
												currentEntity,
												"(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})",
												false);
									}
								} else {
									// Finds the saved filter by name and runs its criteria with
									// high-sea filtering on. The name is also recorded as the
									// current entity's label so a tab switch can restore it.
									for (MobileListFilter f : filterMap.get(currentEntity)) {
										if (t.equals(f.getName())) {
											filterValueText.setText(f.getName());
											sortMode = "sortByName";
											if ("Account".equals(currentEntity)) {
												accountFilterName = f.getName();
											} else if ("Contact"
													.equals(currentEntity)) {
												contactFilterName = f.getName();
											}
											currentQueryFilter = (String) view
													.getTag();
											baseCriteria = f.getCriteria();
											if (baseCriteria2 != null
													&& !"".equals(baseCriteria2)) {

												loadListData(
														currentEntity,
														"(("
																+ baseCriteria
																+ ") and ("
																+ baseCriteria2
																+ "))", true);
											} else {
												loadListData(currentEntity,
														baseCriteria, true);
											}
										}
									}
								}
							}
						});
			}
		});

	}

	// Loads the contact list; unless told otherwise, loads the account list afterwards
	private void loadList(String listNumbers, final boolean sortAccountListFlag) {
		// When given the allContactsCriteria marker, the criteria is swapped for one that follows
		// sortMode. For "sortByCreatedOn" it becomes " (1=1) order by createdOn desc", and with
		// any other sortMode the marker is sent unchanged. Any other criteria is sent as-is. On
		// success a new adapter is built, and when sortAccountListFlag is false the account
		// section is loaded afterwards.
		String tempCriteria = allContactsCriteria;

		if (tempCriteria.equals(listNumbers)) {
			if ("sortByName".equals(sortMode)) {
				listNumbers = " (1=1) order by contactName asc";
			} else if ("sortByCreatedOn".equals(sortMode)) {
				listNumbers = " (1=1) order by createdOn desc";
			} else if ("sortByLastTime".equals(sortMode)) {
				listNumbers = " (1=1) order by modifiedOn desc";
			}
		}

		contactListView.setPullRefreshEnable(true);
		contactListView.setPullLoadEnable(true);

		contactListView.setXListViewListener(this);

		// The same params object is reused, so every key is written again on each call and old
		// values do not leak into the next query.
		contactFilterParams.put("firstResult", String.valueOf(pageOffset));
		contactFilterParams.put("maxResults", String.valueOf(pageSize));

		contactFilterParams.put("entityName", contactEntityName);
		contactFilterParams.put("fieldNames", contactFieldNames);
		contactFilterParams.put("criteria", listNumbers);

		HttpUtils.sendRequest("mobileApp/queryListView", contactFilterParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// The first load also dismisses the loading dialog here, because on error
						// the chain that would reach setupViewPager stops.
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(activity, JsonUtils.getErrorMessage(content, ""));
							DialogUtils2.dismissDialog();
						} else {
							LogUtils.log("contactListData", content);
							DynamicListViewJsonEntity listEntity = JsonUtils
									.parseDynamicListView(content);
							AccountContactListFragment.this.contactData = listEntity
									.getData();
							// sortLetter names the field the adapter groups by: contactName,
							// createdOn or lastTime, depending on sortMode.
							String sortLetter = "contactName";
							if ("sortByName".equals(sortMode)) {
								sortLetter = "contactName";
							} else if ("sortByCreatedOn".equals(sortMode)) {
								sortLetter = "createdOn";
							} else if ("sortByLastTime".equals(sortMode)) {
								sortLetter = "lastTime";
							}

							// Paints each row with its "ROW_STYLE" colour string when one is
							// present, otherwise white.
							OnGetViewListener ongvl = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View view,
										ViewGroup parent,
										Map<String, String> itemData) {
									RelativeLayout contactContainer = (RelativeLayout) view
											.findViewById(com.velnorel.privatization.R.id.contact_content_container_lay);

									// Row background comes from the row style when present
									if (itemData
											.containsKey("ROW_STYLE")
											&& !"".equals(itemData
													.get("ROW_STYLE"))) {
										contactContainer.setBackgroundColor(Color.parseColor(itemData.get("ROW_STYLE")));
									} else {
										contactContainer.setBackgroundColor(Color
												.parseColor("#FFFFFF"));
									}
								}
							};
							// Contact adapter
							contactAdapter = new DynamicListViewAdapter(
									activity,
									listEntity,
									"ContactDLV$",
									com.velnorel.privatization.R.layout.account_contact_list_activity_contact_listview_item_view,
									sortLetter,
									"ContactDLV$tvSortLetter");
							contactAdapter.setOnGetViewListener(ongvl);
							setItemControlListeners(contactAdapter);
							contactAdapter
									.setOnItemClickListener(new ItemClickListener() {
										@Override
										public void onClick(View view,
												Map<String, String> itemData) {
											String contactsId = itemData
													.get("contactId");
											String contactsName = itemData
													.get("contactName");
											// A contact row keeps the account id under
											// "accountId-value" and the account's display text
											// under "accountId". They are passed on as accountId
											// and accountName.
											String accountId = itemData
													.get("accountId-value");
											String accountName = itemData
													.get("accountId");
											Intent intent = new Intent(
													activity,
													ContactHomePageActivity.class);
											intent.putExtra("contactId",
													contactsId);
											intent.putExtra("contactName",
													contactsName);
											intent.putExtra("accountId",
													accountId);
											intent.putExtra("accountName",
													accountName);
											intent.putExtra("pageStatus",
													"READONLYPAGE");
											// Request 2014. onActivityResult reloads the list when
											// the detail screen returns 2013.
											startActivityForResult(intent, 2014);
											ActivityTransition
													.playOpenAnimation(activity);
										}
									});

							// In name sort the entity's row list is sorted in place by contactName
							// after the adapter is built.
							if ("sortByName".equals(sortMode)) {
								if (listEntity != null
										&& listEntity.getData() != null) {
									Collections.sort(listEntity.getData(),
											new FieldComparator("contactName"));

								}
							}

							// The letter side bar only fits the name order, so it is hidden for
							// both time sorts.
							if ("sortByCreatedOn".equals(sortMode)) {
								sortLabel.setText(LocaleStrings.getString("creatTime"));
								contactSideBar.setVisibility(View.GONE);
							} else if ("sortByLastTime".equals(sortMode)) {
								sortLabel.setText(LocaleStrings.getString("updateTime"));
								contactSideBar.setVisibility(View.GONE);
							} else {
								sortLabel.setText(LocaleStrings.getString("sortByPinyin"));
								contactSideBar.setVisibility(View.VISIBLE);
							}
							contactListView.setAdapter(contactAdapter);

							// Hide load more UI when not needed
							if (AccountContactListFragment.this.contactData.size() < pageSize) {
								contactListView.disableLoadMore();
							}
							// Callers that reload only contacts pass true, which stops the chain
							// into the account section.
							if (!sortAccountListFlag) {
								// Default load account section
								showAccountSection();
							}
						}
					}
				});

	}

	private void showAccountSection() {
		// The side bar must be bound before the load, because the account callback sets its
		// visibility.
		initAccountSideBar();
		loadAccountListByCriteria(accountDefaultCriteria);
	}

	private void initAccountSideBar() {
		// Touching a letter jumps within the loaded rows in "customersFilter" mode, using the
		// adapter's section position and skipping -1. In name sort it queries the server by
		// quick-code prefix and switches filterMode so that paging follows that query. Other sorts
		// ignore the letter.
		accountSideBar = (SideBar) accountListContainer
				.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_account_list_sidebar);
		accountSideBar.setTextView(headerText);
		accountSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (sortMode.equals("customersFilter")) {
					int position = accountAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						accountListView.setSelection(position);
					}
				} else if (sortMode.equals("sortByName")) {
					filterMode = "quickCodeFilter";
					loadByQuickCode(s, accountEntityName);
				}
			}
		});
	}

	private void initContactSideBar() {
		// Same letter handling as the account side bar, but it jumps in or queries the contact
		// list.
		contactSideBar = (SideBar) contactListContainer
				.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(headerText);
		contactSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				LogUtils.log("sssssss", "" + s.toString());
				if (sortMode.equals("customersFilter")) {
					int position = contactAdapter.getPositionForSection(s
							.charAt(0));
					if (position != -1) {
						contactListView.setSelection(position);
					}
				} else if (sortMode.equals("sortByName")) {
					filterMode = "quickCodeFilter";
					loadByQuickCode(s, contactEntityName);
				}
			}
		});
	}

	// 客户列表
	private void loadAccountListByCriteria(String criteria) {
		// 覆盖默认的排序条件
		if (accountDefaultCriteria.equals(criteria)) {
			// The default criteria marker is replaced by one with the sort's order clause, while
			// the high-sea exclusion stays. Any other criteria, such as a filter's ordered
			// criteria, is sent unchanged.
			if ("sortByName".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by accountName asc"; // for name sorting
			} else if ("sortByCreatedOn".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by createdOn desc"; // for creation time sorting
			} else if ("sortByLastTime".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by modifiedOn desc"; // for last modified time sorting
			}
		}

		accountListView.setGroupIndicator(null);

		// Reading resources through an activity that is finishing is skipped, so the divider is
		// set only while it is alive.
		if (!activity.isFinishing()) {
			accountListView.setChildDivider(activity.getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		}
		// 下拉上拉刷新
		accountListView.setPullRefreshEnable(true);
		accountListView.setPullLoadEnable(true);
		accountListView.setXListViewListener(this);

		// Prepare the URL request parameters
		this.accountFilterParams.put("firstResult", String.valueOf(this.firstResultIndex));
		this.accountFilterParams.put("maxResults", String.valueOf(this.accountPageSize2));
		this.accountFilterParams.put("entityName", AccountContactListFragment.accountEntityName);
		this.accountFilterParams.put("fieldNames", AccountContactListFragment.accountFieldNames);
		this.accountFilterParams.put("criteria", criteria);
		HttpUtils.sendRequest("mobileApp/queryListView", this.accountFilterParams, new JsonResponseHandler() {

			// 客户成功列表请求回调
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
					// An error here also dismisses the loading dialog, because setupViewPager will
					// not run.
					DialogUtils2.dismissDialog();
				} else {

					LogUtils.log("response", response);
					// 将Json数据解析成相应的映射对象
					DynamicAccountExpandableListViewJsonEntity response2 = JsonUtils.toAccountExpandableListEntity(response);
					// Replaces the rows and the contacts-by-account map together, so group
					// positions and contact lookups stay in step.
					accountData = response2.getData();
					contactsByAccount = response2.getContacts();

					// 根据当前排序模式决定要以accountName、createdOn还是lastTime排序
					String sortField = "accountName";
					if ("sortByName".equals(sortMode)) {
						sortField = "accountName";
					} else if ("sortByCreatedOn".equals(sortMode)) {
						sortField = "createdOn";
					} else if ("sortByLastTime".equals(sortMode)) {
						sortField = "lastTime";
					}
					LogUtils.log("contactsOfAccountListData", "" + String.valueOf(contactsByAccount));

					// 设置每一行视图的显示
					OnGetViewListener viewListener = new OnGetViewListener() {
						@Override
						public void onGetView(int position, View convertView, ViewGroup parent, Map<String, String> dataMapObj) {
							// 显示和隐藏‘查看相关联系人’按钮
							GoogleIconTextView showContact = (GoogleIconTextView) convertView
									.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
							RelativeLayout rowLayout = (RelativeLayout) convertView.findViewById(R.id.AccountDLVAccountData);
							TextView tvContactNum = (TextView) convertView.findViewById(R.id.AccountDLV$tvContactNum);
							TextView highSeaTag = (TextView) convertView.findViewById(R.id.AccountDLV$tvOwningHighSea);
							LogUtils.log("dataMapObj", "" + dataMapObj);
							// rowStyle自定义颜色
							if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
								rowLayout.setBackgroundColor(Color.parseColor(dataMapObj.get("ROW_STYLE")));
							} else {
								rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}

							// 联系人人数不为0才显示‘查看联系人按钮’
							if ("0".equals(dataMapObj.get("contactNum"))) {
								showContact.setVisibility(View.INVISIBLE);
								tvContactNum.setVisibility(View.INVISIBLE);
							} else {
								showContact.setVisibility(View.VISIBLE);
								tvContactNum.setVisibility(View.VISIBLE);
							}
							// 标签字段 owningHighSea 代表客户是否在公海
							if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))) {
								highSeaTag.setVisibility(View.VISIBLE);
								highSeaTag.setText(LocaleStrings.getString("accountPool"));
								((GradientDrawable) highSeaTag.getBackground())
										.setColor(getResources().getColor(R.color.baby_blue));
							}

						}
					};

					// 客户数据列表适配器初始化
					accountAdapter = new AccountListAdapter(activity, response2, "AccountDLV$",
							R.layout.account_contact_list_activity_account_listview_item_view, sortField, "AccountDLV$tvSortLetter");
					accountAdapter.setOnGetViewListener(viewListener);
					Map<String, ItemClickListener> preMap = new HashMap<String, ItemClickListener>();
					// Child listeners are keyed by the view id name within the row layout, the
					// same name used for the button above.
					preMap.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountClickListener());
					accountAdapter.setChildClickListeners(preMap);

					accountAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View view, Map<String, String> dataMapObj) {
							// Pool accounts open the generic home page with entity "AccountPool",
							// and the others open the account home page. Both use request 2012,
							// whose result 2011 reloads the accounts.
							if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))) {

								Intent detailIntent = new Intent(activity, GenericHomePageActivity.class);
								detailIntent.putExtra("entityId", dataMapObj.get("accountId"));
								detailIntent.putExtra("entityName", "AccountPool");
								startActivityForResult(detailIntent, 2012);
							} else {
								Intent detailIntent = new Intent(activity, AccountHomePageActivity.class);
								detailIntent.putExtra("accountId", dataMapObj.get("accountId"));
								detailIntent.putExtra("accountName", dataMapObj.get("accountName"));
								detailIntent.putExtra("pageStatus", "READONLYPAGE");
								startActivityForResult(detailIntent, 2012);
								ActivityTransition.playEnterAnimation(activity);
							}
						}
					});
					if ("sortByName".equals(sortMode)) {
						Collections.sort(response2.getData(), new FieldComparator("accountName"));
					}

					if ("sortByCreatedOn".equals(sortMode)) {
						sortLabel.setText(LocaleStrings.getString("creatTime"));
						accountSideBar.setVisibility(View.GONE);
					} else if ("sortByLastTime".equals(sortMode)) {
						sortLabel.setText(LocaleStrings.getString("updateTime"));

						accountSideBar.setVisibility(View.GONE);
					} else if (getActivity() != null) {
						sortLabel.setText(LocaleStrings.getString("sortByPinyin"));

						accountSideBar.setVisibility(View.VISIBLE);
					}
					accountListView.setAdapter(accountAdapter);

					// A first page shorter than accountPageSize2 marks the list as having no more
					// data.
					if (accountData.size() < accountPageSize2) {
						accountListView.markNoMoreData();
					}

					// Only the first load has filterActive false, because every later reload path
					// sets it to true before calling here. So the pager and its listener are built
					// once.
					if (!filterActive && getActivity() != null) {
						setupViewPager();
					}
				}
			}
		});
	}

	/**
	 * 初始化联系人、客户两个页面
	 */
	private void setupViewPager() {
		// The contact page is added first and the account page is inserted at accountTabIndex. An
		// index of 0 gives [account, contact], and 1 gives [contact, account].
		pageViews.add(contactListContainer);
		pageViews.add(accountTabIndex, accountListContainer);
		viewPager.setAdapter(new CustomizedPageAdapter(pageViews));

		viewPager.setOnPageChangeListener(new PageChangeListener());

		// 如果是通过本周新增访客跳转过来的页面
		if ("thisweekGuests".equals(this.currentFilterType)) {
			currentQueryFilter = LocaleStrings.getString("newAccountWeek");
			loadListData(this.currentEntity, "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})", false);
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(pagePrefs.getInt("pageIndex" + accountTabIndex, 0));
		}
		// Closes the loading dialog opened in onCreateView. This is the end of the initial load
		// chain.
		DialogUtils2.dismissDialog();

	}

	// 显示客户列表
	private void showAccountTab() {
		// With contactTabSelected false, the accountTitleText underline is shown and
		// accountHeaderText is coloured blue. When it is true the two are swapped. Which header is
		// the first one depends on the texts set in onActivityCreated.
		if ((!contactTabSelected)) {
			accountTitleText.setVisibility(View.VISIBLE);
			contactTitleText.setVisibility(View.INVISIBLE);
			accountHeaderText.setTextColor(getResources().getColor(R.color.home_blue));
			contactHeaderText.setTextColor(getResources().getColor(R.color.black));
		} else {
			accountTitleText.setVisibility(View.INVISIBLE);
			contactTitleText.setVisibility(View.VISIBLE);
			accountHeaderText.setTextColor(getResources().getColor(R.color.black));
			contactHeaderText.setTextColor(getResources().getColor(R.color.home_blue));

		}

	}

	private void updateFilterLabel() {
		// Restores the filter label of the current entity when switching tabs, and shows "all"
		// when that entity has no named filter.
		if (currentEntity.equals("Contact")) {

			if (!"".equals(contactFilterName)) {
				filterValueText.setText(contactFilterName);
			} else {
				filterValueText.setText(LocaleStrings.getString("all"));
			}
		} else if (currentEntity.equals("Account")) {
			if (!"".equals(accountFilterName)) {
				filterValueText.setText(accountFilterName);
			} else {
				filterValueText.setText(LocaleStrings.getString("all"));
			}
		}
	}

	// 显示联系人列表
	private void showContactTab() {
		// Mirror of showAccountTab. With contactTabSelected false it shows the contactTitleText
		// underline and colours contactHeaderText blue.
		if ((!contactTabSelected)) {

			accountTitleText.setVisibility(View.INVISIBLE);
			contactTitleText.setVisibility(View.VISIBLE);

			accountHeaderText.setTextColor(getResources().getColor(R.color.black));
			contactHeaderText.setTextColor(getResources().getColor(R.color.home_blue));
		} else {
			accountTitleText.setVisibility(View.VISIBLE);
			contactTitleText.setVisibility(View.INVISIBLE);
			accountHeaderText.setTextColor(getResources().getColor(R.color.home_blue));
			contactHeaderText.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回填查找字段选择的结果
		if (resultCode == 2001) {
			String filedName = data.getStringExtra("field");
			String accountId = data.getStringExtra("idValue");
			String accountName = data.getStringExtra("fieldValue");
			@SuppressWarnings("unchecked")
			HashMap<String, String> backfillData = (HashMap<String, String>) data
					.getSerializableExtra("backfillData");
			for (String key : lookupFilterInputs.keySet()) {
				if (key.equals(filedName)) {
					if (accountId != null && !"".equals(accountId)) {
						lookupFilterInputs.get(key).setText(accountName);
						lookupValueIds.put(key, accountId);
					}

				}
			}

		} else if (requestCode != 2000 || resultCode != Activity.RESULT_CANCELED) {
			if ("sortByCreatedOn".equals(sortMode)) {
				this.applyCreatedOnSort();
			} else if ("sortByName".equals(sortMode)) {
				this.applyNameSort(false);
			} else if ("sortByLastTime".equals(sortMode)) {
				this.applyLastTimeSort();
			}
			this.filterApplied = false;
			filterText.setTextColor(getResources().getColor(R.color.black));
			this.resetFilters();

			// The returned field choice is saved as names joined with "$$$". For example, [a,b]
			// gives "a$$$b$$$", and the last three characters are removed to give "a$$$b". An
			// empty choice saves an empty string, which makes loadSearchFields fall back to
			// showing the first five fields.
			if (requestCode == REQUEST_ADD_FILTER_ITEMS
					&& resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data
						.getSerializableExtra("backFieldsList");
				boolean isAccounts = data.getBooleanExtra("isAccountPage", false);

				// Set search fields
				StringBuffer allSearchFieldsBf = new StringBuffer();
				Iterator<CustomizableLayoutField> it = backFieldsList.iterator();
				while (it.hasNext()) {
					CustomizableLayoutField f = it.next();
					allSearchFieldsBf.append(f.getFieldName() + "$$$");
				}
				if (allSearchFieldsBf.length() > 3) {
					allSearchFieldsBf.delete(allSearchFieldsBf.length() - 3,
							allSearchFieldsBf.length());
				} else {
					allSearchFieldsBf.append("");
					ToastUtils.showToast(
							getActivity(),
							LocaleStrings.getString("currFilterSetIsEmpty"));
				}

				if (!isAccounts) {
					cachePreferencesEditor.putString(WiseApplication.getUserId()
							+ "contactSearchFields",
							allSearchFieldsBf.toString());
				} else {
					cachePreferencesEditor.putString(WiseApplication.getUserId()
							+ "accountSearchFields",
							allSearchFieldsBf.toString());
				}
				cachePreferencesEditor.commit();
				ArrayList<CustomizableLayoutField> tmpSearchFields = new ArrayList<CustomizableLayoutField>();
				ArrayList<CustomizableLayoutField> tmpHiddenFields = new ArrayList<CustomizableLayoutField>();
				// Uses the same matching as loadSearchFields. removeAll then takes out the fields
				// that were added to hidden while being compared with another chosen name.
				for (CustomizableLayoutField s1 : backFieldsList) {
					for (int i = 0; i < allFields.size(); i++) {
						if (s1.getFieldName().equals(allFields.get(i).getFieldName())) {
							tmpSearchFields.add(allFields.get(i));
						} else {
							if (!tmpHiddenFields.contains(allFields.get(i))) {
								tmpHiddenFields.add(allFields.get(i));
							}
						}
					}
				}
				tmpHiddenFields.removeAll(tmpSearchFields);

				searchFields = tmpSearchFields;
				hiddenSearchFields = tmpHiddenFields;

				// Edge condition check
				if (backFieldsList.size() == 0) {
					hiddenSearchFields.addAll(allFields);
				}

				// Clear all filter fields
				pickListEntries.clear();
				pickListCheckStates.clear();
				filterItemLayouts.clear();
				textFilterInputs.clear();
				multiFilterFields.clear();
				dateFromInputs.clear();
				dateToInputs.clear();
				numberFromInputs.clear();
				numberToInputs.clear();
				lookupFilterInputs.clear();
				lookupValueIds.clear();
				selectedPickListValues.clear();
				fieldContainer.removeAllViews();

				// Load fields
				buildFilterViews(backFieldsList);

			} else if (resultCode == Activity.RESULT_OK && imageUri != null) {
				// 拍照得到的图片地址，并进入下个活动
				Cursor cursor = activity.getContentResolver().query(imageUri,
						null, null, null, null);
				// Reads column index 1 of the first row for the picture's path and passes it to
				// the card info screen.
				cursor.moveToFirst();
				String fileName = cursor.getString(1);
				Intent intent = new Intent(activity, VCardInfoActivity.class);
				intent.putExtra("path", fileName);
				startActivity(intent);
			} else if (requestCode == 2012
					&& resultCode == 2011) {
				if (currentQueryFilter != "") {
					// The saved filter with the same name as currentQueryFilter is re-run, which resets
					// the sort to name order and records its name as the label for the current
					// entity.
					for (MobileListFilter eachFilter : (filterMap != null && filterMap.get(currentEntity) != null)
							? filterMap.get(currentEntity) : new ArrayList<MobileListFilter>()) {
						if (currentQueryFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							if (!currentQueryFilter.equals(LocaleStrings.getString("newAccountWeek"))) {
								loadListData(currentEntity, eachFilter.getCriteria(), true);
							} else {
								loadListData(currentEntity, eachFilter.getCriteria(), false);
							}
						}
					}
				} else {
					this.filterActive = true;
					loadAccountListByCriteria(accountDefaultCriteria);
					if (currentPageIndex != accountTabIndex) {
						currentPageIndex = accountTabIndex;
						pageEditor.putInt("pageIndex" + accountTabIndex, accountTabIndex);
						pageEditor.commit();
						viewPager.setCurrentItem(currentPageIndex);
					}
				}

			} else if (requestCode == 2014
					&& resultCode == 2013) {
				if (currentQueryFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (currentQueryFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							loadListData(currentEntity, eachFilter.getCriteria(), true);
						}
					}
				} else {
					this.filterActive = true;
					loadList(allContactsCriteria, false);
					currentPageIndex = accountTabIndex == 0 ? 1 : 0;
					pageEditor.putInt("pageIndex" + accountTabIndex, currentPageIndex);
					pageEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			} else if (requestCode == 2017
					&& resultCode == 2015) {

				if (currentQueryFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (currentQueryFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							loadListData(currentEntity, eachFilter.getCriteria(), true);
						}
					}
				} else {
					this.filterActive = true;
					loadList(allContactsCriteria, false);
					if (currentPageIndex != (accountTabIndex == 0 ? 1 : 0)) {
						currentPageIndex = accountTabIndex == 0 ? 1 : 0;
						pageEditor.putInt("pageIndex" + accountTabIndex, currentPageIndex);
						pageEditor.commit();
						viewPager.setCurrentItem(currentPageIndex);
					}
				}
			} else if (requestCode == 2017
					&& resultCode == 2016) {
				if (currentQueryFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (currentQueryFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							if (!currentQueryFilter.equals(LocaleStrings.getString("newAccountWeek"))) {
								loadListData(currentEntity, eachFilter.getCriteria(), true);
							} else {
								loadListData(currentEntity, eachFilter.getCriteria(), false);
							}
						}
					}
				} else {
					this.filterActive = true;
					loadAccountListByCriteria(accountDefaultCriteria);
					if (currentPageIndex != accountTabIndex) {
						currentPageIndex = accountTabIndex;
						pageEditor.putInt("pageIndex" + accountTabIndex, accountTabIndex);
						pageEditor.commit();
						viewPager.setCurrentItem(currentPageIndex);
					}
				}
			} else if (resultCode == 6000) {
				if (currentQueryFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (currentQueryFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							loadListData(currentEntity, eachFilter.getCriteria(), true);
						}
					}
				} else {
					this.filterActive = true;
					loadAccountListByCriteria(accountDefaultCriteria);
					if (currentPageIndex != accountTabIndex) {
						currentPageIndex = accountTabIndex;
						pageEditor.putInt("pageIndex" + accountTabIndex, accountTabIndex);
						pageEditor.commit();
						viewPager.setCurrentItem(currentPageIndex);
					}
				}
			}
		}
	}

    /* -------------------- 联系人相关方法 -------------------- */
    // 联系人下拉刷新，网络取数据
    @Override
    public void onRefresh() {
        // Pull-to-refresh on contacts, run after two seconds. The first matching case reloads from
        // offset 0 and replaces the list: an active quick-code query, then the time-sort query,
        // then name sort, then "customersFilter". The quick-code branch falls through to the sort
        // checks when contactQueryParams2 has no criteria yet.
        handler.postDelayed(new Runnable() {

            public void run() {
                // 如果刚刚进行了筛选动作
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        contactFilterParams.remove("firstResult");
                        pageOffset = 0;
                        contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                        loadContacts(contactFilterParams, true, false);
                        return;
                    } else {
                        if (contactQueryParams2.has("criteria")) {
                            contactQueryParams2.remove("firstResult");
                            filterStartIndex = 0;
                            contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
                            loadContacts(contactQueryParams2, true, false);
                            return;
                        }
                    }
                }
                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    // The time-sort query is reused only when all five keys are already present.
                    // Otherwise it is built here, which happens on the first refresh after
                    // switching sort.
                    if (contactSearchParams.has("criteria") && contactSearchParams.has("entityName")
                            && contactSearchParams.has("fieldNames") && contactSearchParams.has("firstResult")
                            && contactSearchParams.has("maxResults")) {
                        // 已有排序参数，从头加载
                        contactSearchParams.remove("firstResult");
                        accountStartIndex = 0;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        loadContacts(contactSearchParams, false, false);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountStartIndex = 0;

                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
                        contactSearchParams.put("entityName", contactEntityName);
                        contactSearchParams.put("fieldNames", contactFieldNames);

                        // Filter criteria are kept only when both currentCriteria and
                        // contactFilterName are non-empty. For example, "(a like '%x%')" becomes
                        // "(a like '%x%') and (1=1) order by modifiedOn desc", and without a
                        // filter the criteria is " (1=1) order by modifiedOn desc".
                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by modifiedOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by modifiedOn desc");
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by createdOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by createdOn desc");
                            }
                        }
                        loadContacts(contactSearchParams, false, false);
                        return;
                    }
                }
                if ("sortByName".equals(sortMode)) {
                    contactFilterParams.remove("firstResult");
                    // 首次加载
                    pageOffset = 0;
                    contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                    loadContacts(contactFilterParams, true, false);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageContacts(false);
                    return;
                }
            }
        }, 2000);
    }

    // 加载完数据之后，取消"加载中"
    private void finishContactRefresh() {
        // Ends both spinners and stamps the header with the current time.
        contactListView.stopRefresh();
        contactListView.stopLoadMore();
        contactListView.setRefreshTime(DateUtils2.formatDate(new Date()));
    }

    // 联系人上拉加载更多，网络取数据
    @Override
    public void onLoadMore() {
        // Load-more on contacts, run after two seconds. It picks the same query as onRefresh,
        // moves that query's offset forward by one page and appends the rows. With pageSize 20,
        // pageOffset goes from 0 to 20, then to 40.
        handler.postDelayed(new Runnable() {
            public void run() {
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        pageOffset += pageSize;
                        contactFilterParams.remove("firstResult");
                        contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                        loadContacts(contactFilterParams, true, true);
                        return;
                    } else {
                        if (contactQueryParams2.has("criteria")) {
                            filterStartIndex += filterPageSize;
                            contactQueryParams2.remove("firstResult");
                            contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
                            loadContacts(contactQueryParams2, true, true);
                            return;
                        }
                    }
                }
                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    if (contactSearchParams.has("criteria") && contactSearchParams.has("entityName")
                            && contactSearchParams.has("fieldNames") && contactSearchParams.has("firstResult")
                            && contactSearchParams.has("maxResults")) {
                        // 已有排序参数，加载下一页
                        contactSearchParams.remove("firstResult");
                        accountStartIndex += accountListPageSize;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        loadContacts(contactSearchParams, false, true);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountStartIndex = 0;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
                        contactSearchParams.put("entityName", contactEntityName);
                        contactSearchParams.put("fieldNames", contactFieldNames);

                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by modifiedOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by modifiedOn desc");
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by createdOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by createdOn desc");
                            }
                        }
                        loadContacts(contactSearchParams, false, true);
                        return;
                    }
                }
                if ("sortByName".equals(sortMode)) {
                    pageOffset += pageSize;
                    contactFilterParams.remove("firstResult");
                    contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                    loadContacts(contactFilterParams, true, true);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageContacts(true);
                    return;
                }
            }
        }, 2000);
    }

    // 网络取得联系人列表数据
    private void loadContacts(RequestParams params, final boolean needsort, final boolean isLoadMore) {
        // Posts the given query. On load-more it appends to contactData, otherwise it replaces the
        // list, and when needsort is true it re-sorts by contactName before giving the adapter the
        // data. Fewer than 20 rows turns load-more off. After a refresh, a full page of exactly
        // pageSize turns it back on.
        HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 检查是否返回了错误
                if (JsonUtils.isErrorResponse(new String(response))) {
                    // 显示返回的错误消息
                    ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
                } else {
                    // 转换为接收人实体对象
                    DynamicListViewJsonEntity jsonObject = parseContactList(new String(response));

                    if (jsonObject != null && jsonObject.getData() != null) {

                        // An empty page still runs the rest of the method, so the adapter receives
                        // the unchanged or empty list.
                        if(jsonObject.getData().size() < 1){
                            ToastUtils.showToast(getActivity(),LocaleStrings.getString("noMore"));
                        }
                        // 选择加载更多还是下拉刷新的listview显示效果
                        if (jsonObject.getData().size() < 20) {
                            contactListView.disableLoadMore();
                        } else {
                            contactListView.enableLoadMore();
                        }
                        if (isLoadMore) {
                            // 本页面联系人加载更多
                            // 加载数据进入contactData
                            contactData.addAll(jsonObject.getData());

                            // 根据需要进行进行排序
                            if (needsort) {
                                // Load-more sorts the whole merged list, so rows of a new page can
                                // end up among the earlier ones.
                                Collections.sort(contactData, new FieldComparator("contactName"));
                            }
                            // 设置adapter数据 notify data changed
                            contactAdapter.setNewData(contactData);

                            finishContactRefresh();
                            if (jsonObject.getData().size() < pageSize) {
                                contactListView.disableLoadMore();
                            }
                        } else {
                            // 本页面联系人下拉刷新
                            ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));

                            // 直接替代 contactData
                            contactData = jsonObject.getData();

                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(contactData, new FieldComparator("contactName"));
                            }
                            // 设置adapter数据 notify data changed
                            contactAdapter.setNewData(contactData);

                            finishContactRefresh();
                            // 判断是否还有更多数据
                            if (jsonObject.getData().size() == pageSize) {
                                contactListView.enableLoadMore();
                            }
                        }
                    } else {
                        // 本页返回无数据
                        ToastUtils.showToast(activity, LocaleStrings.getString("temporarilyNoData"));
                    }
                }
            }
        });
    }

    // 客户下拉刷新，网络取数据
    @Override
    public void onExpandableRefresh() {
        // Pull-to-refresh on accounts, using the same order of cases as onRefresh with the account
        // queries and offsets. For the time sorts, the high-sea part of the suffix depends on
        // currentQueryFilter as described below.
        handler.postDelayed(new Runnable() {

            public void run() {
                // 如果刚刚进行了筛选动作
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        accountFilterParams.remove("firstResult");
                        firstResultIndex = 0;
                        accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
                        loadAccounts(accountFilterParams, true, false);
                        return;
                    } else {
                        if (accountQueryParams2.has("criteria")) {
                            accountQueryParams2.remove("firstResult");
                            highSeaStartIndex = 0;
                            accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
                            loadAccounts(accountQueryParams2, true, false);
                            return;
                        }
                    }
                }

                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    if (accountSearchParams.has("criteria") && accountSearchParams.has("entityName")
                            && accountSearchParams.has("fieldNames") && accountSearchParams.has("firstResult")
                            && accountSearchParams.has("maxResults")) {
                        // 已有排序参数，从头加载
                        accountSearchParams.remove("firstResult");
                        accountSortOffset = 0;
                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
                        loadAccounts(accountSearchParams, false, false);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountSortOffset = 0;

                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
                        accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
                        accountSearchParams.put("entityName", accountEntityName);
                        accountSearchParams.put("fieldNames", accountFieldNames);

                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(accountFilterName)) {
                                String suffix = "";
                                // When currentQueryFilter is the localized "newAccountWeek" text, no
                                // high-sea condition is added. Any other value limits results to
                                // accounts with "owningHighSea { is null }". Because the check
                                // compares against a localized string, it depends on the current
                                // locale's text.
                                if (LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
                                    suffix = " (1=1) order by modifiedOn desc";
                                } else {
                                    suffix = " owningHighSea { is null } order by modifiedOn desc";
                                }
                                accountSearchParams.put("criteria", suffix);
                            } else {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
                                    suffix = " and (1=1) order by modifiedOn desc";
                                } else {
                                    suffix = " and owningHighSea { is null } order by modifiedOn desc";
                                }
                                accountSearchParams.put("criteria", getCurrentCriteria() + suffix);
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(accountFilterName)) {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
                                    suffix = " (1=1) order by createdOn desc";
                                } else {
                                    suffix = " owningHighSea { is null } order by createdOn desc";
                                }
                                accountSearchParams.put("criteria", suffix);
                            } else {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
                                    suffix = " and (1=1) order by createdOn desc";
                                } else {
                                    suffix = " and owningHighSea { is null } order by createdOn desc";
                                }
                                accountSearchParams.put("criteria", getCurrentCriteria() + suffix);
                            }
                        }
                        loadAccounts(accountSearchParams, false, false);
                        return;
                    }
                }
                if ("sortByName".equals(sortMode)) {
                    accountFilterParams.remove("firstResult");
                    // 首次加载
                    firstResultIndex = 0;
                    accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
                    loadAccounts(accountFilterParams, true, false);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageAccounts(false);
                    return;
                }

            }
        }, 2000);
    }

    // 网络取得客户列表数据
    private void loadAccounts(RequestParams params, final boolean needsort, final boolean isLoadMore) {
        // 公海的打开方式
        if (LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
            // 加上到params中
            params.put("isFilteringHighSeasForAccount", Boolean.valueOf(false));
        } else {
            // 加上到params中
            params.put("isFilteringHighSeasForAccount", Boolean.valueOf(true));
        }

        // Before this request, isFilteringHighSeasForAccount was written into the caller's params:
        // false only under the new-this-week filter. The flag therefore stays in the shared query
        // object for later pages. Load-more merges new contacts into contactsByAccount so child
        // lookups cover every loaded account.
        HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 检查是否返回了错误
                if (JsonUtils.isErrorResponse(new String(response))) {
                    // 显示返回的错误消息
                    ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
                } else {
                    // 转换为客户实体对象
                    DynamicAccountExpandableListViewJsonEntity jsonObject = parseAccountList(new String(response));

                    if (jsonObject != null && jsonObject.getData() != null) {

                        if(jsonObject.getData().size()<1){
                            ToastUtils.showToast(getActivity(),LocaleStrings.getString("noMore"));
                        }
                        // 选择加载更多还是下拉刷新的listview显示效果
                        if (jsonObject.getData().size() < 20) {
                            accountListView.disableLoadMore();
                        } else {
                            accountListView.enableLoadMore();
                        }

                        if (isLoadMore) {
                            // 本页面客户加载更多
                            // 加载数据进入accountData中
                            accountData.addAll(jsonObject.getData());
                            // putAll keeps the earlier accounts' contacts while adding those of
                            // the new page.
                            contactsByAccount.putAll(jsonObject.getContacts());
                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(accountData, new FieldComparator("accountName"));
                            }
                            // 设置adapter数据 notify data changed
                            accountAdapter.setData(accountData, contactsByAccount);

                            stopRefreshing();
                            if (jsonObject.getData().size() < accountPageSize2) {
                                accountListView.disableLoadMore();
                            }
                        } else {
                            // 本页面客户下拉刷新
                            ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));

                            // 直接替代 accountData
                            accountData = jsonObject.getData();
                            contactsByAccount = jsonObject.getContacts();
                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(accountData, new FieldComparator("accountName"));
                            }
                            // 设置adapter数据 notify data changed
                            accountAdapter.setData(accountData, jsonObject.getContacts());

                            stopRefreshing();
                            // 判断是否还有更多数据
                            if (jsonObject.getData().size() == accountPageSize2) {
                                accountListView.enableLoadMore();
                            }
                        }
                    } else {
                        // 本页返回无数据
                        ToastUtils.showToast(activity, LocaleStrings.getString("temporarilyNoData"));
                    }
                }
            }
        });
    }

	@Override
	public void onExpandableLoadMore() {

		// Load-more on accounts, run after two seconds. Each branch adds one page to its own
		// offset. For example, name sort moves firstResultIndex from 0 to 20 with accountPageSize2
		// at 20. The time-sort branch builds the query on first use with the same criteria rules
		// as onExpandableRefresh.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
 
				if("sortByName".equals(sortMode)&&"quickCodeFilter".equals(filterMode)){
					if(filterApplied){
						firstResultIndex = firstResultIndex + accountPageSize2;
						accountFilterParams.remove("firstResult");
						accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
						loadAccounts(accountFilterParams, true, true);
						return;
					}
					// Reached only when no popup filter is applied. Quick-code paging continues
					// only once a letter query has set criteria.
					if(accountQueryParams2.has("criteria")){
						highSeaStartIndex = highSeaStartIndex + highSeaPageSize;
						accountQueryParams2.remove("firstResult");
						accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
						loadAccounts(accountQueryParams2, true, true);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortMode)||"sortByLastTime".equals(sortMode)) { // 查找条件
					if (accountSearchParams.has("criteria") && accountSearchParams.has("entityName")
							&& accountSearchParams.has("fieldNames") && accountSearchParams.has("firstResult")
							&& accountSearchParams.has("maxResults")) {
						accountSortOffset = accountSortOffset + accountPageSize;
						accountSearchParams.remove("firstResult");
						accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
						loadAccounts(accountSearchParams, false, true);
					} else {
						accountSortOffset = accountSortOffset + accountPageSize;
                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
						accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
						accountSearchParams.put("entityName", accountEntityName);
						accountSearchParams.put("fieldNames", accountFieldNames);
						if("sortByLastTime".equals(sortMode)){
							if(getCurrentCriteria()==null||"".equals(getCurrentCriteria())||"".equals(accountFilterName)){ //筛选为空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
									temp1 = " (1=1) order by modifiedOn desc";
								}else{
									temp1 = " owningHighSea { is null } order by modifiedOn desc";
								}
								accountSearchParams.put("criteria",temp1);
							}else{ //筛选非空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
									temp1 = " and (1=1) order by modifiedOn desc";
								}else{
									temp1 = " and owningHighSea { is null } order by modifiedOn desc";
								}
								accountSearchParams.put(
										"criteria",getCurrentCriteria()+temp1);
							}
						}else if("sortByCreatedOn".equals(sortMode)){
							if(getCurrentCriteria()==null||"".equals(getCurrentCriteria())||"".equals(accountFilterName)){ //筛选为空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
									temp1 = " (1=1) order by createdOn desc";
								}else{
									temp1 = " owningHighSea { is null } order by createdOn desc";
								}
								accountSearchParams.put(
										"criteria",temp1);
							}else{ //筛选非空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(currentQueryFilter)) {
									temp1 = " and (1=1) order by createdOn desc";
								}else{
									temp1 = " and owningHighSea { is null } order by createdOn desc";
								}
								accountSearchParams.put(
										"criteria",getCurrentCriteria()+temp1);
							}		
						}
						loadAccounts(accountSearchParams, false, true);
					}
				} else if("sortByName".equals(sortMode)){ //默认帐户按A-Z
					firstResultIndex = firstResultIndex + accountPageSize2;
					accountFilterParams.remove("firstResult");
					accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
					loadAccounts(accountFilterParams, true, true);
				}else if("customersFilter".equals(sortMode)){
					pageAccounts(true);
				}

			}

		}, 2000);
	}

	// 停止加载更多，以及设置刷新时间
	private void stopRefreshing() {
		// Ends both account spinners and stamps the header with the current date and time.
		accountListView.stopRefresh();
		accountListView.stopLoadMore();
		accountListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	// 解析联系人list原数据
	private DynamicListViewJsonEntity parseContactList(String jsonDLV) {
		// Gson needs a TypeToken to read the generic row maps inside the entity.
		final Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		final Gson gson = new Gson();
		return gson.fromJson(jsonDLV, type);
	}

	// 解析帐户list原数据
	private DynamicAccountExpandableListViewJsonEntity parseAccountList(String jsonDALV) {
		final Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		final Gson gson = new Gson();
		return gson.fromJson(jsonDALV, type);
	}

	/**
	 * Set the listeners for the contact list item controls.
	 * 
	 * @param dlvAdapter
	 */
	private void setItemControlListeners(DynamicListViewAdapter dlvAdapter) {
		// Installs per-row control handlers keyed by view id name in the contact row layout. One
		// offers the row's phone numbers, and the other opens the linked account.
		Map<String, ItemClickListener> itemControlListenerMap = new HashMap<String, ItemClickListener>();

		// Phone Dial
		itemControlListenerMap.put("ContactDLV$ivDial", new ItemClickListener() {

			@Override
			public void onClick(View v, Map<String, String> dataMapObj) {
				String phone1 = null;
				String phone2 = "";
				// Spaces are removed from each number. homePhone is read only when the row has
				// that key, and otherwise stays an empty string.
				String mobilePhone = dataMapObj.get("mobilePhone") == null ? null : dataMapObj.get("mobilePhone").replace(" ", "");
				phone1 = dataMapObj.get("phone") == null ? null : dataMapObj.get("phone").replace(" ", "");
				if (dataMapObj.containsKey("homePhone")) {
					phone2 = dataMapObj.get("homePhone").replace(" ", "");
				}

				LogUtils.log("phone", mobilePhone + "=>" + phone1 + "=>" + phone2);
				if ((mobilePhone == null || "".equals(mobilePhone)) && (phone2 == null || "".equals(phone2))
						&& (phone1 == null || "".equals(phone1))) {
					ToastUtils.showToast(v.getContext(),ResourceStrings.getString("noPhoneInfo"));
				} else {
					// New collections are created before splitPhoneNumbers, which fills these
					// fields as it goes.
					phoneActionMap = new HashMap<String, String>();
					phoneActionItems = new ArrayList<String>();
					String[] phoneArr = splitPhoneNumbers(mobilePhone, phone1, phone2);
					showPhoneActions(phoneActionItems, phoneArr, phoneActionMap, v);
				}
			}

		});

		// TVAccountId
		itemControlListenerMap.put("ContactDLV$tvAccountId", new ItemClickListener() {

			@Override
			public void onClick(View v, Map<String, String> dataMapObj) {
				LogUtils.log("tvAccountId=dataMapObj", "" + dataMapObj.toString());
				// A non-empty "accountId" display value means the contact has an account. The id
				// passed on is read from "accountId-value", and the request 2012 result reloads
				// accounts.
				if (dataMapObj.get("accountId") != null && !"".equals(dataMapObj.get("accountId"))) {
					Intent intent = new Intent(activity, AccountHomePageActivity.class);
					intent.putExtra("accountId", dataMapObj.get("accountId-value"));
					intent.putExtra("accountName", dataMapObj.get("accountId"));
					intent.putExtra("pageStatus", "READONLYPAGE");
					startActivityForResult(intent, 2012);
					ActivityTransition.playOpenAnimation(activity);//Animation
				} else {
					Toast.makeText(activity, ResourceStrings.getString("noBelongsToAccount"), Toast.LENGTH_SHORT).show();
				}
			}

		});

		dlvAdapter.setOnItemControlClickListenerMap(itemControlListenerMap);
	}

	private String[] splitPhoneNumbers(String mobilePhone, String phone1, String phone2) {
		// Joins homePhone, phone and mobile in that order and turns the separators comma, '|',
		// full-width comma, enumeration comma, backslash and slash into commas before splitting. A
		// part matching eleven digits starting with 1 gets a call label and an SMS label, and
		// every other part only a call label. For example, phone "010-1/020-2" and mobile
		// "12345678901" give parts 0 to 2 with keys phoneCall0, phoneCall1, phoneCall2 and
		// phoneSms2.
		StringBuilder builder = new StringBuilder();
		String[] phoneArr;
		if (phone2 != null && !"".equals(phone2)) {
			String phone2Str = phone2.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? phone2Str : ("," + phone2Str));
		}
		if (phone1 != null && !"".equals(phone1)) {
			String phone1Str = phone1.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? phone1Str : ("," + phone1Str));
		}
		if (mobilePhone != null && !"".equals(mobilePhone)) {
			String mobilePhoneStr = mobilePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? mobilePhoneStr : ("," + mobilePhoneStr));
		}
		phoneArr = builder.toString().split(",");
		for (int i = 0; i < phoneArr.length; i++) {
			if (phoneArr[i].matches("^(1[0-9])\\d{9}$")) { // 手机号码
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("makeCall"));
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("sendMessage"));
			} else {
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("makeCall"));
			}
			if (phoneArr[i].matches("^(1[0-9])\\d{9}$")) {
				phoneActionMap.put("phoneCall" + i, phoneArr[i]);
				phoneActionMap.put("phoneSms" + i, phoneArr[i]);
			} else {
				phoneActionMap.put("phoneCall" + i, phoneArr[i]);
			}
		}
		return phoneArr;
	}

	private void showPhoneActions(final ArrayList<String> phoneActionItems, final String[] phoneArr,
								  final Map<String, String> phoneMap, View anchor) {
		ViewGroup contactLayout = (ViewGroup) activity.findViewById(R.id.account_contact_list_activity_layout);
		// A chosen label is matched back to the first number it contains, and its ending decides
		// between SMS and call. A number containing "****" is blocked with a toast.
		QuickActionPopup.show(anchor.getContext(), anchor, phoneActionItems, null, new OnActionItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转
				String text = phoneActionItems.get(position);
				for (int i = 0; i < phoneArr.length; i++) {
					if (text.contains(phoneArr[i])) {
						if (text.endsWith(ResourceStrings.getString("sendMessage"))) {
							String number = phoneMap.get("phoneSms" + i);
							if (number != null && number.contains("****")){
								ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberEncryptedUnableToOperate"));
							} else {
								// 调用系统发送短信
								Intent sttIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+ phoneMap.get("phoneSms"+ i)));
								view.getContext().startActivity(sttIntent);
							}
						} else if (text.endsWith(ResourceStrings.getString("makeCall"))) {
							String phone = phoneMap.get("phoneCall" + i);
							if (phone != null && phone.contains("****")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberEncryptedUnableToOperate"));
							} else {
								dialNumber(phoneMap.get("phoneCall" + i), view);
							}
						}
						break;
					}

				}
			}

		});
	}

	/**
	 * Dial number through phone service.
	 * 
	 * @param number
	 * @param v
	 */
	private void dialNumber(final String number, final View v) {
		// Calls are first sent to the server dial endpoint with the number as "msgContent". The
		// response keys decide what happens: error keys show toasts, "commonUser" opens the system
		// dialer with a tel: URI, and "success" does nothing more.
		RequestParams params = new RequestParams();
		params.put("msgContent", number);

		HttpUtils.sendRequest("Dial/dialWithMobile", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String result) {
						if (JsonUtils.isErrorResult(result)) {
							ToastUtils.showToast(activity, JsonUtils.getErrorMessage(result,""));
						} else {
							if (JsonUtils.containsKey(result, "nulltoken")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("get53KFTokenFailed"));
							} else if (JsonUtils.containsKey(result, "nullNumber")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("PhomeNumberIsEmpty"));
							} else if (JsonUtils.containsKey(result, "cmdError")) {
								String errorResult = JsonUtils.getValue(result,"cmdError");
								handleDialError(errorResult);
							} else if (JsonUtils.containsKey(result, "dialError")) {
								String errorResult = JsonUtils.getValue(result,"dialError");
								handleDialError(errorResult);
							} else if (JsonUtils.containsKey(result, "commonUser")) { // 普通用戶调用手机系统拨打电话
								Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number));
								v.getContext().startActivity(phoneIntent);
							} else if (JsonUtils.containsKey(result, "success")) {}
						}
					}
				});
	}

	private void handleDialError(String errorResult) {
		// Maps numeric error codes to toasts, and codes not listed show nothing. A value that is
		// not an integer makes Integer.parseInt throw.
		switch (Integer.parseInt(errorResult)) {
			case 400:
				ToastUtils.showToast(activity,ResourceStrings.getString("requestError"));
				break;
			case 413:
				ToastUtils.showToast(activity,ResourceStrings.getString("interfaceCallTokenFailed"));
				break;
			case 414:
				ToastUtils.showToast(activity,ResourceStrings.getString("interfaceCallTokenExpires"));
				break;
			case 502:
				ToastUtils.showToast(activity,ResourceStrings.getString("systemError"));
				break;
			case 1000:
				ToastUtils.showToast(activity,ResourceStrings.getString("phoneButtonLocked"));
				break;
			case 1001:
				ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberNotFouned"));
				break;
			case 1002:
				ToastUtils.showToast(activity,ResourceStrings.getString("callFailed"));
				break;
		}
	}

	private void loadByQuickCode(String quickCode, final String entityName) {
		// Builds a prefix query on quickCode and resets that entity's quick-code offset to 0. "#"
		// matches any code starting with a digit 0 to 9, and a letter such as "B" gives
		// "(quickCode like 'B%') order by accountName asc".
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			highSeaStartIndex = 0;
			accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
			accountQueryParams2.put("maxResults", String.valueOf(highSeaPageSize));
			accountQueryParams2.put("entityName",entityName);
			accountQueryParams2.put("fieldNames", accountFieldNames);

			if ("#".equals(quickCode)) {
				accountQueryParams2.put("criteria",
						"(quickCode like '0%' or " + "quickCode like '1%' or " + "quickCode like '2%' or "
								+ "quickCode like '3%' or " + "quickCode like '4%' or " + "quickCode like '5%' or "
								+ "quickCode like '6%' or " + "quickCode like '7%' or " + "quickCode like '8%' or "
								+ "quickCode like '9%')" + " order by accountName asc");
			} else {
				accountQueryParams2.put("criteria", "(quickCode like '" + quickCode
						+ "%') order by accountName asc");
			}
      params = accountQueryParams2;
		} else {
			filterStartIndex = 0;
			contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
			contactQueryParams2.put("maxResults", String.valueOf(filterPageSize));
			contactQueryParams2.put("entityName", entityName);
			contactQueryParams2.put("fieldNames", contactFieldNames);

			if ("#".equals(quickCode)) {
				contactQueryParams2.put("criteria",
						"(quickCode like '0%' or " + "quickCode like '1%' or "
								+ "quickCode like '2%' or " + "quickCode like '3%' or "
								+ "quickCode like '4%' or " + "quickCode like '5%' or "
								+ "quickCode like '6%' or " + "quickCode like '7%' or "
								+ "quickCode like '8%' or " + "quickCode like '9%')"
								+ " order by contactName asc");
			} else {
				contactQueryParams2.put("criteria", "(quickCode like '" + quickCode
						+ "%') order by contactName asc");
			}

      params = contactQueryParams2;
		}

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String result) {
						// On success the rows are sorted by name and handed to the existing
						// adapter, so the initial load must already have built it. Fewer rows than
						// a page turns load-more off.
						if (JsonUtils.isErrorResult(result)) {
							ToastUtils.showToast(activity,JsonUtils.getErrorMessage(result,""));
						} else {
							LogUtils.log("contactListDataFromQuickCode", result);

							if (entityName.equals("Contact")) {
								// 联系人
								DynamicListViewJsonEntity jsonEntity = JsonUtils.parseDynamicListView(result);
								List<Map<String, String>> newContactData = new ArrayList<Map<String, String>>();
								newContactData = jsonEntity.getData();
								List<Map<String, String>> processedContactData = newContactData;
								Collections.sort(jsonEntity.getData(),new FieldComparator("contactName"));
								contactData = processedContactData;
								if(contactData.size()<pageSize){
									contactListView.disableLoadMore();
								}
								contactAdapter.setNewData(contactData);							
							} else {

								// 帐户
								DynamicAccountExpandableListViewJsonEntity jsonEntity = JsonUtils.parseAccountListJson(result);
								List<Map<String, String>> newAccountData = new ArrayList<Map<String, String>>();
								newAccountData = jsonEntity.getData();
								List<Map<String, String>> processedAccountData = newAccountData;
								Collections.sort(jsonEntity.getData(),new FieldComparator("accountName"));
								Map<String, List<Map<String, String>>> newContactsByAccount =
										new HashMap<String, List<Map<String, String>>>();
								newContactsByAccount = jsonEntity.getContacts();
								accountData = processedAccountData;
								contactsByAccount = newContactsByAccount;
								if(accountData.size()<accountPageSize2){
									accountListView.disableLoadMore();
								}
								accountAdapter.setData(accountData, contactsByAccount);
							}
						}
					}
				});
	}

	private void showSortMenu(View anchor) {

		// The three labels map to "sortByName", "sortByLastTime" and "sortByCreatedOn". The choice
		// reloads both lists and is saved for the user.
		pendingContactIds = new ArrayList<String>();
		pendingContactIds.add(LocaleStrings.getString("sortByPinyin"));
		pendingContactIds.add(LocaleStrings.getString("updateTime"));
		pendingContactIds.add(LocaleStrings.getString("creatTime"));

		String titleText = sortLabel.getText().toString();

		QuickActionPopup.show(anchor.getContext(), anchor, pendingContactIds,
				null, titleText, new com.popup.menu.listener.ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentView,
							View clickedView, int position, long id) {

						String actionClicked = pendingContactIds.get(position);
						if (actionClicked.equals(LocaleStrings.getString("sortByPinyin"))) {
							sortMode = "sortByName";
							ToastUtils.showToast(activity, LocaleStrings.getString("switchToFirstNameSort"));
							applyNameSort(false);
						}else if (actionClicked.equals(LocaleStrings.getString("updateTime"))) {
							sortMode = "sortByLastTime";
							ToastUtils.showToast(activity,LocaleStrings.getString("switchToLastTimeSort"));
							applyLastTimeSort();
						}else if (actionClicked.equals(LocaleStrings.getString("creatTime"))) {
							sortMode = "sortByCreatedOn";
							ToastUtils.showToast(activity,LocaleStrings.getString("switchToCreatedonSort"));
							applyCreatedOnSort();
						}
						
						//save the sort order
						saveSortOrder(sortMode);
					}
				});
	}

	
	private void applyNameSort(boolean isByGroups) {
		sortLabel.setText(LocaleStrings.getString("sortByPinyin"));
		// When true, only the current entity's list reloads by name, which the "all" filter entry
		// uses. When false, both lists reload.
		if (isByGroups) {
			if ("Account".equals(currentEntity)) {
				loadAccounts("sortByName");
			} else if ("Contact".equals(currentEntity)) {
				loadContacts("sortByName");
			}
		} else {
			loadContacts("sortByName");
			loadAccounts("sortByName");
		}
	}

	private void applyCreatedOnSort() {
		// Reloads both lists in creation-time order with their offsets reset.
		sortLabel.setText(LocaleStrings.getString("creatTime"));
		loadContacts("sortByCreatedOn");
		loadAccounts("sortByCreatedOn");

	}

	private void applyLastTimeSort() {
		// Reloads both lists in last-modified order with their offsets reset.
		sortLabel.setText(LocaleStrings.getString("updateTime"));
		loadContacts("sortByLastTime");
		loadAccounts("sortByLastTime");

	}

	
	private void loadContacts(String sortName) {
		contactListView.setPullRefreshEnable(true);				
		contactListView.setPullLoadEnable(true);
		contactListView.setXListViewListener(this);
		// Resets the paging of the chosen sort and builds its criteria, then rebuilds the contact
		// adapter. Filter criteria are added only when both currentCriteria and contactFilterName
		// are set. Name sort writes to contactFilterParams, and the time sorts write to
		// contactSearchParams with accountStartIndex.
		RequestParams params = new RequestParams();

		if("sortByName".equals(sortName)){
			
			contactFilterParams.remove("firstResult");
			
			pageOffset = 0;
			
			contactFilterParams.put("firstResult", String.valueOf(pageOffset));
			
			if(this.getCurrentCriteria() == null || "".equals(this.getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactFilterParams.put("criteria", allContactsCriteria);				 			 
			} else {
				 
				contactFilterParams.put("criteria",  
						this.getCurrentCriteria() + " order by contactName asc"); 			 				 			
			}		
			params = contactFilterParams;
			
		}else if("sortByCreatedOn".equals(sortName)){
			
			accountStartIndex = 0;
			contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
			contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
			contactSearchParams.put("entityName", contactEntityName);
			contactSearchParams.put("fieldNames", contactFieldNames);
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactSearchParams.put("criteria","(1=1) order by createdOn desc");
			} else {
				 
				contactSearchParams.put("criteria", getCurrentCriteria() + " order by createdOn desc");				 	
			}			
			params = contactSearchParams;
			
		}else if("sortByLastTime".equals(sortName)){
			
			accountStartIndex = 0;
			contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
			contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
			contactSearchParams.put("entityName", contactEntityName);
			contactSearchParams.put("fieldNames", contactFieldNames);
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactSearchParams.put("criteria","(1=1) order by modifiedOn desc");
			} else {
				 
				contactSearchParams.put("criteria", getCurrentCriteria() + " order by modifiedOn desc");				 	
			}			
			params = contactSearchParams;
		}
		
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler(){
			@Override 
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
				} else {
					LogUtils.logData("contactListData",response);
					
					DynamicListViewJsonEntity contactList = JsonUtils.parseDynamicList(response);
										
					contactData = contactList.getData();
					
					// Fewer than 20 rows turns load-more off, and otherwise it is turned back on.
					if(contactData.size() < 20){
						contactListView.disableLoadMore();
					}else{
						contactListView.enableLoadMore();
					}
					
					OnGetViewListener onGetViewListener = new OnGetViewListener() {						
						@Override
						public void onGetView(int position, View itemView,
								ViewGroup parentView, Map<String, String> parentObject) {
			   				
							RelativeLayout accountData = (RelativeLayout) itemView.findViewById(R.id.contact_content_container_lay);
															
							if(parentObject.containsKey("ROW_STYLE") && 
									!"".equals(parentObject.get("ROW_STYLE"))){
								
								accountData.setBackgroundColor(Color.parseColor(parentObject.get("ROW_STYLE")));
																			
							}else{
								
								accountData.setBackgroundColor(Color.parseColor("#FFFFFF"));								
							}								
						}
					};

					// The grouping field given to the adapter follows the sort: contactName,
					// createdOn or lastTime.
					if("sortByName".equals(sortName)){
						Collections.sort(contactList.getData(), new FieldComparator("contactName"));
						
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"contactName", "ContactDLV$tvSortLetter");
					}else if("sortByCreatedOn".equals(sortName)){
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"createdOn", "ContactDLV$tvSortLetter");
					}else if("sortByLastTime".equals(sortName)){
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"lastTime", "ContactDLV$tvSortLetter");
					}
					
					contactAdapter.setOnGetViewListener(onGetViewListener);
					setItemControlListeners(contactAdapter);
					contactAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View itemView,Map<String, String> clickItemObject) {
							
							String contactId = clickItemObject.get("contactId");
							String contactName = clickItemObject.get("contactName");
							 
							String accountId = clickItemObject.get("accountId-value");
							String accountName = clickItemObject.get("accountId");
							
							Intent intent = new Intent(activity,ContactHomePageActivity.class);
							
							intent.putExtra("contactId", contactId);
							intent.putExtra("contactName", contactName);
							intent.putExtra("accountId", accountId);
							intent.putExtra("accountName", accountName);
							intent.putExtra("pageStatus", "READONLYPAGE");
							
							// Request 2014 lets onActivityResult reload contacts after result
							// 2013.
							startActivityForResult(intent, 2014);
							ActivityTransition.applyTransition(activity);
							
						}
					});
					
                    List<Map<String, String>> contacts = new ArrayList<Map<String, String>>(); 
					
					List<Map<String, String>> auxContacts = contactList.getData();
					
					if("sortByName".equals(sortName)){
						Collections.sort(contactList.getData(), new FieldComparator("contactName"));
					}
										
					if("sortByCreatedOn".equals(sortName)){
						
						contactSideBar.setVisibility(View.GONE);
						
					}else if("sortByLastTime".equals(sortName)){
						
						contactSideBar.setVisibility(View.GONE);
					}else {
						contactSideBar.setVisibility(View.VISIBLE);
					}
					
					contactAdapter.setNewData(auxContacts);
											
					contactListView.setAdapter(contactAdapter);
				}
			} 
		});		
	}

	
	private void loadAccounts(String sortName) {
		// Avoid the group indicator
		accountListView.setGroupIndicator(null);
		// Resets paging and builds the account query for the sort. The high-sea exclusion is left
		// out of the filter suffix only under the new-this-week filter, and the
		// isFilteringHighSeasForAccount flag follows the same rule.
		accountListView.setChildDivider(activity.getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		accountListView.setPullRefreshEnable(true);				
		accountListView.setPullLoadEnable(true);
		accountListView.setXListViewListener(this);
		RequestParams params = new RequestParams();
		
		if("sortByName".equals(sortName)){
			
			accountFilterParams.remove("firstResult");
			
			firstResultIndex = 0;
			
			accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
			String seach="";
			if(LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)){
				seach =" order by accountName asc";
			}else{
				seach =" and owningHighSea { is null } order by accountName asc";
			}
			// With no account filter name, the default criteria is used even if a current criteria
			// exists. That default always excludes accounts with an owningHighSea value, whatever
			// currentQueryFilter holds.
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountFilterParams.put("criteria", accountDefaultCriteria);
				
			} else {
				 
				accountFilterParams.put("criteria",  
						getCurrentCriteria() +seach); 				
			}
			params = accountFilterParams;			
		}else if("sortByCreatedOn".equals(sortName)){
			accountSortOffset = 0;
			accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
			accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
			accountSearchParams.put("entityName", accountEntityName);
			accountSearchParams.put("fieldNames", accountFieldNames);
		    String seach="";
			if(LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)){
				seach =" order by createdOn desc";
			}else{
				seach =" and owningHighSea { is null } order by createdOn desc";
			}
			
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountSearchParams.put("criteria",  
						" owningHighSea { is null } order by createdOn desc");
			} else {
				
				accountSearchParams.put("criteria",
						getCurrentCriteria() + seach);		
			}			
			params = accountSearchParams;
		}else if("sortByLastTime".equals(sortName)){
			accountSortOffset = 0;
			accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
			accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
			accountSearchParams.put("entityName", accountEntityName);
			accountSearchParams.put("fieldNames", accountFieldNames);
			String seach="";
			if(LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)){
				seach =" order by modifiedOn desc";
			}else{
				seach =" and owningHighSea { is null } order by modifiedOn desc";
			}
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountSearchParams.put("criteria",  
						" owningHighSea { is null } order by modifiedOn desc");
			} else {
				 
				accountSearchParams.put("criteria",  
						getCurrentCriteria() + seach);			 				 			
			}			
			params = accountSearchParams;
		}
		Log.i("TAG", accountSearchParams.toString());
		
		if(LocaleStrings.getString("newAccountWeek").equals(currentQueryFilter)){
			params.put("isFilteringHighSeasForAccount", false);
		}else{
			params.put("isFilteringHighSeasForAccount", true);
		}
		
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
		
			@Override 
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
				} else {
					
					LogUtils.logData("response", response);

					DynamicAccountExpandableListViewJsonEntity list = JsonUtils.parseDynamicAccountList(response);		
					
					// An empty result only shows a toast, and the previous adapter stays on the
					// list.
					if(list!=null&&list.getData()!=null&&list.getData().size()<1){
						ToastUtils.showToast(activity,LocaleStrings.getString("noRelatedCustomer"));
					}else{
						if(list.getData().size() < 20){
							accountListView.disableLoadMore();
						}else{
							accountListView.enableLoadMore();
						}
						
						
						OnGetViewListener onGetViewListener = new OnGetViewListener() {
							@Override
							public void onGetView(int position, View itemView,
									ViewGroup parentView,
									Map<String, String> parentObject) {

								final GoogleIconTextView accountContacts = (GoogleIconTextView) itemView.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts); 																								
								final TextView textView =  (TextView) itemView.findViewById(R.id.AccountDLV$tvContactNum);
								final TextView owningHighSea = (TextView) itemView.findViewById(R.id.AccountDLV$tvOwningHighSea);
								// Reads contactsByAccount when each row is drawn, so it sees the
								// map assigned further down in this callback.
								if(contactsByAccount.get(parentObject.get("accountId")) != null && parentObject != null){
									if(contactsByAccount.get(parentObject.get("accountId")).size()<= 0){
										accountContacts.setVisibility(View.INVISIBLE);
										textView.setVisibility(View.INVISIBLE);
									}else{
										accountContacts.setVisibility(View.VISIBLE);
										textView.setVisibility(View.VISIBLE);
									}
								}

								
								final RelativeLayout accountData = (RelativeLayout) itemView.findViewById(R.id.AccountDLVAccountData);
								if(parentObject.containsKey("ROW_STYLE") && 
										!"".equals(parentObject.get("ROW_STYLE"))){
									
									accountData.setBackgroundColor(Color.parseColor(parentObject.get("ROW_STYLE")));
																				
								}else{
									
									accountData.setBackgroundColor(Color.parseColor("#FFFFFF"));								
								}									
								if(parentObject.get("owningHighSea")!=null && !"".equals(parentObject.get("owningHighSea"))){
									owningHighSea.setVisibility(View.VISIBLE);
									owningHighSea.setText(LocaleStrings.getString("accountPool"));
									GradientDrawable myGrad = (GradientDrawable) owningHighSea.getBackground();   
									myGrad.setColor(getResources().getColor(R.color.baby_blue));
								}
							}
						};

						if("sortByName".equals(sortName)){
							Collections.sort(list.getData(), new FieldComparator("accountName"));
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"accountName", "AccountDLV$tvSortLetter");
						}else if("sortByCreatedOn".equals(sortName)){
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"createdOn", "AccountDLV$tvSortLetter");
						}else if("sortByLastTime".equals(sortName)){
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"lastTime", "AccountDLV$tvSortLetter");
						}

						
						// Same child-click wiring as loadAccountListByCriteria, so the
						// related-contacts button keeps working after a re-sort.
						Map<String, ItemClickListener> childClickListeners = new HashMap<String, ItemClickListener>();
						childClickListeners.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountClickListener());
						
						accountAdapter.setOnGetViewListener(onGetViewListener);
						accountAdapter.setChildClickListeners(childClickListeners);
						
                        accountAdapter.setOnItemClickListener(new ItemClickListener() {
							
							@Override
							public void onClick(View itemView,
									Map<String, String> clickItemObject) {
								if(clickItemObject.get("owningHighSea")!=null && !"".equals(clickItemObject.get("owningHighSea"))){
									Intent intent = new Intent(activity, GenericHomePageActivity.class);
									intent.putExtra("entityId", clickItemObject.get("accountId"));
									intent.putExtra("entityName", "AccountPool");	
									startActivityForResult(intent, 2012);
								}else{
									Intent intent = new Intent(activity, AccountHomePageActivity.class);
									intent.putExtra("accountId", clickItemObject.get("accountId"));
									intent.putExtra("accountName", clickItemObject.get("accountName"));
									intent.putExtra("pageStatus", "READONLYPAGE");
									startActivityForResult(intent, 2012);	
									ActivityTransition.applyTransition(activity);
								}
							}
						});
						
						List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
						
						List<Map<String, String>> auxAccounts = list.getData();
						
						if("sortByName".equals(sortName)){
							Collections.sort(list.getData(), new FieldComparator("accountName"));
						}
						
						if("sortByCreatedOn".equals(sortName)){
							
							accountSideBar.setVisibility(View.GONE);
							
						}else if("sortByLastTime".equals(sortName)){
							
							accountSideBar.setVisibility(View.GONE);
						} else {
							accountSideBar.setVisibility(View.VISIBLE);
						}
						
						// All the related contacts
						
						Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();
						
						Map<String, List<Map<String, String>>> auxContacts = list.getContacts();
						
						// Rows and contacts are replaced together and passed to the new adapter
						// before it is attached.
						accountData = auxAccounts;
						
						contactsByAccount = auxContacts;
						
						accountAdapter.setData(accountData, contactsByAccount);
						
						if(accountData.size() ==0){
							ToastUtils.showToast(activity,LocaleStrings.getString("noRelatedCustomer"));
						}
						
						accountListView.setAdapter(accountAdapter);	
					}					
				}
			} 
		});		
	}

	/**
	 * 按条件加载客户或联系人的第一页数据
	 * 
	 * @param entityName
	 * @param criteria
	 * @param filterHighSeas
	 *            是否过滤公海客户
	 */
	private void loadListData(final String entityName, String criteria, boolean filterHighSeas) {
		// Records criteria as currentCriteria and copies it into all three query objects of the
		// entity. Later refreshes and load-mores in any sort then stay filtered. Only the account
		// query carries filterHighSeas, and the result replaces the existing adapter's data
		// instead of building a new adapter.
		setCurrentCriteria(criteria);
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			accountQueryOffset = 0;
			accountQueryParams.put("firstResult", accountQueryOffset);
			accountQueryParams.put("maxResults", accountQueryPageSize);
			accountQueryParams.put("entityName", entityName);
			accountQueryParams.put("fieldNames", accountFieldNames);
			accountQueryParams.put("criteria", criteria);
			accountSearchParams.put("criteria", criteria);
			accountFilterParams.put("criteria", criteria);
			if (!filterHighSeas) {
				accountQueryParams.put("isFilteringHighSeasForAccount", Boolean.valueOf(false));
			} else {
				accountQueryParams.put("isFilteringHighSeasForAccount", Boolean.valueOf(true));
			}
			params = accountQueryParams;
		} else if (entityName.equals("Contact")) {
			contactQueryOffset = 0;
			contactQueryParams.put("firstResult", contactQueryOffset);
			contactQueryParams.put("maxResults", contactQueryPageSize);
			contactQueryParams.put("entityName", entityName);
			contactQueryParams.put("fieldNames", contactFieldNames);
			contactQueryParams.put("criteria", criteria);
			contactFilterParams.put("criteria", criteria);
			contactSearchParams.put("criteria", criteria);
			params = contactQueryParams;
		}

		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.hasError(response)) {
							ToastUtils.show(activity,
									JsonUtils.getError(response, ""));
						} else {
							LogUtils.log("MyCustomerListData", response);
							if (entityName.equals("Contact")) {
								DynamicListViewJsonEntity entity = JsonUtils
										.parseListViewEntity(response);
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								data = entity.getData();
								contactData = data;
								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								Collections.sort(entity.getData(),
										new FieldComparator("contactName"));
								// 设置数据
								contactAdapter.setNewData(data);
								if (contactData.size() == 0 && currentEntity.equals("Contact")) {
									ToastUtils.show(activity,
											LocaleStrings.getString("noRelatedContact"));
								}
							} else {
								DynamicAccountExpandableListViewJsonEntity entity = JsonUtils
										.parseAccountList(response);
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								data = entity.getData();

								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								Collections.sort(entity.getData(),
										new FieldComparator("accountName"));
								// A page shorter than 20 rows marks the account list as fully
								// loaded.
								if (entity.getData().size() < 20) {// 数据加载完毕
									accountListView.setNoMoreData();
								}
								Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();
								contacts = entity.getContacts();

								accountData = data;
								contactsByAccount = contacts;

								accountAdapter.setData(accountData, contactsByAccount);
								if (accountData.size() == 0 && !currentEntity.equals("Contact")) {
									ToastUtils.show(activity,
											LocaleStrings.getString("noRelatedCustomer"));
								}
							}
						}
					}

				});

	}

	private void pageContacts(final boolean nextPage) {

		if (nextPage) {
			// "customersFilter" paging of the saved-filter contact query: the next page moves the
			// offset by contactQueryPageSize, and a refresh resets it to 0.
			contactQueryOffset = contactQueryOffset + contactQueryPageSize;
			contactQueryParams.remove("firstResult");
			contactQueryParams.put("firstResult",
					String.valueOf(contactQueryOffset));

			loadContacts(contactQueryParams, true, true);

		} else {
			contactQueryParams.remove("firstResult");
			contactQueryOffset = 0;
			contactQueryParams.put("firstResult",
					String.valueOf(contactQueryOffset));

			loadContacts(contactQueryParams, true, false);

		}

	}

	private void pageAccounts(final boolean nextPage) {

		if (nextPage) {
			// Same paging for the saved-filter account query, using accountQueryOffset and
			// accountQueryPageSize.
			accountQueryOffset = accountQueryOffset + accountQueryPageSize;

			accountQueryParams.remove("firstResult");
			accountQueryParams.put("firstResult",
					String.valueOf(accountQueryOffset));

			loadAccounts(accountQueryParams, true, true);

		} else {
			accountQueryParams.remove("firstResult");
			accountQueryOffset = 0;
			accountQueryParams.put("firstResult",
					String.valueOf(accountQueryOffset));

			loadAccounts(accountQueryParams, true, false);

		}

	}

	private void setIconBackground(ImageView img, Iconify.IconValue iconName) {
		// Draws a font icon as the view's background: dark grey, 32 dp, alpha 200. The
		// iconDrawable field is overwritten on every call.
		iconDrawable = new IconDrawable(
				activity, iconName);
		iconDrawable.colorRes(R.color.dark_gray_noalpha)
				.sizeDp(32)
				.setAlpha(200);
		img.setBackgroundDrawable(iconDrawable);
	}

	private void applyFilter() {
		// Turns the popup inputs into a criteria string of clauses joined with " and ". Picklist
		// values become "((f =1) or (f =2))", text "x" becomes "(f like '%x%')", and multi "A,B"
		// becomes "((f like '%A%') and (f like '%B%'))". The order of the clauses follows the
		// iteration of the maps and sets.
		StringBuffer sbCriteria = new StringBuffer();
		List<String> lstCriteria = new ArrayList<String>();
		Set<String> valueSet;
		String value;
		for (String fieldName : selectedPickListValues.keySet()) {
			if (selectedPickListValues.get(fieldName).size() > 0) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(");
				valueSet = selectedPickListValues.get(fieldName);
				for (String value2 : valueSet) {
					sbCriteria.append(value2).append(" or ");
				}
				// Removes the last " or ", which is four characters, before closing the group.
				sbCriteria.delete(sbCriteria.length() - 4, sbCriteria.length());
				sbCriteria.append(")");
				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : textFilterInputs.keySet()) {
			value = textFilterInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(");
				sbCriteria.append(fieldName + " like '%" + value + "%'");
				sbCriteria.append(")");
				lstCriteria.add(sbCriteria.toString());

			}
		}

		for (String fieldName : multiFilterFields.keySet()) {
			value = multiFilterFields.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				// 以逗号分割，多个以and连接
				String[] splitV = value.split(",");
				StringBuffer innerCriteria = new StringBuffer();
				for (int i = 0; i < splitV.length; i++) {
					if (i > 0) {
						innerCriteria.append(" and ");
					}
					innerCriteria.append("(");
					innerCriteria.append(fieldName + " like '%" + splitV[i]
							+ "%'");
					innerCriteria.append(")");
				}

				lstCriteria.add("(" + innerCriteria.toString() + ")");
			}
		}

		for (String fieldName : dateFromInputs.keySet()) {
			// fieldName created_on > 'xxx'
			value = dateFromInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " > '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : dateToInputs.keySet()) {
			// fieldName created_on <= 'xxx'
			value = dateToInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " <= '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : lookupValueIds.keySet()) {
			value = lookupValueIds.get(fieldName);
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " = '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : numberFromInputs.keySet()) {
			// fieldName > xxx
			value = numberFromInputs.get(fieldName).getText().toString();

			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " > " + value + ")");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : numberToInputs.keySet()) {
			// fieldName <= xxx
			value = numberToInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " <= " + value + ")");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		sbCriteria.delete(0, sbCriteria.length());
		for (String c : lstCriteria) {
			sbCriteria.append(c + " and ");
		}

		if (sbCriteria.length() != 0) {
			// 如果字符串不等于0，删掉最后的 and
			sbCriteria.delete(sbCriteria.length() - 5, sbCriteria.length());

			filterText.setTextColor(getResources().getColor(
					R.color.baby_blue));
			LogUtils.log("12345", sbCriteria.toString());

			filterActive = true;

			filterApplied = true;

			baseCriteria2 = sbCriteria.toString();

			String tempCriteria = baseCriteria2;

			// A saved filter is combined as "((saved) and (popup))".
			if (!(baseCriteria == null || "".equals(baseCriteria))) {
				tempCriteria = "((" + baseCriteria + ") and (" + baseCriteria2
						+ "))";
			}

			// The current page gets the combined criteria with its order clause, and the account
			// side also gets the owningHighSea exclusion. The other page reloads unfiltered with
			// its default criteria.
			if (currentPageIndex == accountTabIndex) {

				tempCriteria = buildOrderedCriteria(tempCriteria, false);
				firstResultIndex = 0;
				pageOffset = 0;

				loadAccountListByCriteria(tempCriteria);

				loadList(allContactsCriteria, true);

				accountFilterName = LocaleStrings.getString("account", "screeningCondition");

				// Only the popup part is kept as currentCriteria, without the saved filter or the
				// order clause, because the sort reloads add their own.
				setCurrentCriteria(sbCriteria.toString());

			} else {

				tempCriteria = buildOrderedCriteria(tempCriteria, true);
				pageOffset = 0;
				firstResultIndex = 0;

				loadList(tempCriteria, true);

				loadAccountListByCriteria(accountDefaultCriteria);

				contactFilterName = LocaleStrings.getString("contact", "screeningCondition");

				setCurrentCriteria(sbCriteria.toString());

			}

			filterPopup.dismiss();

		} else {
			ToastUtils.show(getActivity(),
					LocaleStrings.getString("pleaseSelectFilter"));
		}
	}

	private String buildOrderedCriteria(String criteria, boolean isForContact) {
		// Adds the order clause for sortMode, and for accounts also the high-sea exclusion. For
		// example, in name sort an account criteria c becomes "c and owningHighSea { is null }
		// order by accountName asc". An unrecognised sortMode leaves c unchanged.
		String rule = "";

		if ("sortByName".equals(sortMode)) {
			if (isForContact) {
				rule = " order by contactName asc";
			} else {
				rule = " and owningHighSea { is null } order by accountName asc";
			}
		} else if ("sortByCreatedOn".equals(sortMode)) {
			if (isForContact) {
				rule = " order by createdOn desc";
			} else {
				rule = " and owningHighSea { is null } order by createdOn desc";
			}
		} else if ("sortByLastTime".equals(sortMode)) {
			if (isForContact) {
				rule = " order by modifiedOn desc";
			} else {
				rule = " and owningHighSea { is null } order by modifiedOn desc";
			}
		}

		return criteria + rule;
	}

	private void resetFilters() {

		// Check states are rebuilt as all false for each PickList field in searchFields, and the
		// row icons under every stored section are redrawn as unchecked.
		pickListCheckStates.clear();
		for (CustomizableLayoutField field : searchFields) {
			if (field.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();
				for (int i = 0; i < pickListEntries.get(field.getFieldName())
						.size(); i++) {
					states.put(i, false);
				}
				pickListCheckStates.put(field.getFieldName(), states);
			}
		}

		for (String fieldname : filterItemLayouts.keySet()) {
			for (int i = 0; i < filterItemLayouts.get(fieldname).getChildCount(); i++) {
				View rowLayout = filterItemLayouts.get(fieldname).getChildAt(i);
				ImageView btn = (ImageView) rowLayout
						.findViewById(R.id.account_filter_item_btn);
				setIconBackground(btn, Iconify.IconValue.fa_square_o);
			}
		}

		selectedPickListValues.clear();

		String value;

		// Empties every text, multi, date, number and lookup box and drops the chosen lookup ids.
		// baseCriteria and the filter labels are left unchanged.
		for (String fieldName : textFilterInputs.keySet()) {
			value = textFilterInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				textFilterInputs.get(fieldName).setText("");

			}
		}

		for (String fieldName : multiFilterFields.keySet()) {
			value = multiFilterFields.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				multiFilterFields.get(fieldName).setText("");

			}
		}

		for (String fieldName : dateFromInputs.keySet()) {
			value = dateFromInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				dateFromInputs.get(fieldName).setText("");

			}
		}

		for (String fieldName : dateToInputs.keySet()) {
			value = dateToInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				dateToInputs.get(fieldName).setText("");
			}
		}

		for (String fieldName : numberFromInputs.keySet()) {
			value = numberFromInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				numberFromInputs.get(fieldName).setText("");

			}
		}

		for (String fieldName : numberToInputs.keySet()) {
			value = numberToInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				numberToInputs.get(fieldName).setText("");
			}
		}

		for (String fieldName : lookupFilterInputs.keySet()) {
			value = lookupFilterInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				lookupFilterInputs.get(fieldName).setText("");

			}
		}

		lookupValueIds.clear();

	}

	/**
	 * 隐藏键盘
	 * 
	 * @param v
	 *            当前获得窗口的view
	 */
	private void hideKeyboard(View v) {
		// Hides the soft keyboard through the window of the given view.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * show keyboard
	 * 
	 * @param context
	 * @param view
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method to show the keyboard for the view, which should already have
		// focus.
		imm.showSoftInput(view, 0);
	}

	private String getCurrentCriteria() {
		return currentCriteria;
	}

	private void setCurrentCriteria(String criteria) {
		this.currentCriteria = criteria;

	}

	private String getSavedSortOrder() {
		// The key is the user id plus "accountOrderBy", and it is shared by both lists. With no
		// saved value, name sort is used.
		return cachePreferences.getString(WiseApplication.getUserId()
				+ "accountOrderBy", "sortByName");
	}

	private void saveSortOrder(String orderby) {
		// commit() writes synchronously, so the order is on disk before the next read.
		cachePreferencesEditor.putString(WiseApplication.getUserId()
				+ "accountOrderBy", orderby.toString());
		cachePreferencesEditor.commit();

	}

	/**
	 * Moves the pager when a header tab is tapped: accountTabLayout always selects page 0 and
	 * contactTabLayout page 1, whatever accountTabIndex is. It also stores the index, drops chosen
	 * lookup ids and picklist selections, and restores the label. onPageSelected then rebuilds the
	 * popup for the new page.
	 */
	class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.equals(accountTabLayout)){
				if (currentPageIndex != 0) {
					currentPageIndex = 0;
					pageEditor.putInt("pageIndex" + accountTabIndex, 0);
					pageEditor.commit();

					viewPager.setCurrentItem(currentPageIndex);
					lookupValueIds.clear();
					selectedPickListValues.clear();

					updateFilterLabel();
				}

			} else if (view.equals(contactTabLayout)){
				if (currentPageIndex != 1) {
					currentPageIndex = 1;
					pageEditor.putInt("pageIndex" + accountTabIndex, 1);
					pageEditor.commit();

					viewPager.setCurrentItem(currentPageIndex);
					lookupValueIds.clear();
					selectedPickListValues.clear();

					updateFilterLabel();

				}
			}
		}

	}

	/**
	 * Reacts to a page becoming selected. It clears the input maps and rebuilds the popup for that
	 * page, updates the header highlight, turns off the applied-filter state, and stores the
	 * index. It also switches currentEntity between the account and contact names.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

			// The maps must be cleared before setupFilterPopup because buildFilterViews registers
			// the new page's inputs in them. pickListEntries and pickListCheckStates are not
			// cleared here.
			switch (arg0) {
			case 0:
				filterItemLayouts.clear();
				textFilterInputs.clear();
				multiFilterFields.clear();
				dateFromInputs.clear();
				dateToInputs.clear();
				numberFromInputs.clear();
				numberToInputs.clear();
				lookupFilterInputs.clear();
				setupFilterPopup(0);

				break;

			case 1:
				filterItemLayouts.clear();
				textFilterInputs.clear();
				multiFilterFields.clear();
				dateFromInputs.clear();
				dateToInputs.clear();
				numberFromInputs.clear();
				numberToInputs.clear();
				lookupFilterInputs.clear();
				setupFilterPopup(1);
				break;

			}

			if (accountTabIndex == arg0) {
				// 客户
				showAccountTab();
			} else {
				// 联系人
				showContactTab();
			}
			// Switching pages cancels the applied-filter state and returns the filter button to
			// black.
			filterApplied = false;
			filterText.setTextColor(getResources().getColor(
					R.color.black));

			currentPageIndex = arg0;

			pageEditor.putInt("pageIndex"+accountTabIndex, arg0);
			pageEditor.commit();
			// The page matching accountTabIndex is the account page, and every other index means
			// contacts.
			currentEntity = currentPageIndex == accountTabIndex ? accountEntityName
					: contactEntityName;
		}
	}
}
