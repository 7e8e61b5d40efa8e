/*
 * Shows accounts and contacts in two tabs, fetching each list page by page from server endpoints,
 * with letter side bars, a sort menu, saved server-side filters and a popup of per-field filter
 * inputs. onActivityCreated reads the launch flag, picks the starting tab and asks for each
 * entity's customizable layout; that response decides which extra field names are requested and
 * then starts the first list load. loadAccounts and loadContacts reuse long-lived RequestParams
 * and paging offsets, and their callbacks either build a new adapter or hand the page to
 * applyAccountPage or applyContactPage. Filter-popup inputs are registered in per-kind maps keyed
 * by field name; applyFilterSelection turns them into extraCriteria, and buildQueryCriteria merges
 * that with the chosen saved filter, sortOrder and any side-bar letter. Shared state such as
 * sortOrder, currentEntity, tabIndex and the paging offsets is read by nearly every path, so a
 * change to one of them shows up in every later request.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.quickaction.menu.listener.OnMenuItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactsToSendActivity;
import com.velnorel.privatization.activity.crm.account.VCardInfoActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Option;
import com.velnorel.privatization.layout.components.customizable.Row;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

/**
 * The host activity must be a CRMActivity, because onAttach casts to it. The fragment is its own
 * listener for both pull-to-refresh lists: the account list calls onExpandableRefresh and
 * onExpandableLoadMore, the contact list calls onRefresh and onLoadMore, and each of these reloads
 * through loadAccounts or loadContacts.
 */
public class AccountContactNewListFragment extends Fragment implements
        View.OnClickListener, XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {
    /**
     * Sent as the request entityName and also stored in currentEntity. Several branches compare
     * currentEntity with the literals "Account" and "Contact", so these values must stay equal to
     * those literals.
     */
    private static String accountEntityName = "Account";
    private static String contactEntityName = "Contact";
    /**
     * loadAccounts tests its argument against this exact string with equals, and only then swaps
     * in the criteria for the current sortOrder. Passing this value therefore means "default query
     * for whatever sort is active".
     */
    private static String defaultAccountCriteria = " owningHighSea { is null } order by accountName asc";
    private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";
    /**
     * The contact counterpart of defaultAccountCriteria. loadContacts swaps it for a sort-specific
     * order clause only when it gets exactly this string.
     */
    private static String defaultContactCriteria = "(1=1) order by contactName asc";
    private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
    /**
     * These start equal to the base lists and are overwritten once a layout arrives. Because they
     * are static, a value written by one fragment instance is still there for any later instance
     * in the same process.
     */
    private static String accountFieldNamesWithLayout = "accountName@@@accountId@@@owningHighSea";
    private static String contactFieldNamesWithLayout = "contactName@@@accountId@@@mobilePhone@@@phone";
    /**
     * Both adapters are rebuilt on each full (non-paged) load and updated in place with setNewData
     * on paged loads, so the paging code assumes a full load has already run.
     */
    private AccountListAdapter accountAdapter;
    private DynamicListViewAdapter contactAdapter;
    private RelativeLayout accountViewPager;
    private XExpandableListView accountListView;
    private RelativeLayout contactViewPager;
    private XListView contactListView;
    private SideBar accountSideBar;
    private SideBar contactSideBar;
    private TextView fastPositionView;
    private CustomizableLayoutSection accountLayoutSection;
    private CustomizableLayoutSection contactLayoutSection;
    private LinearLayout filterContentLayout;
    private RelativeLayout filterClearLayout;
    private String launchFlag;
    private boolean readContactFlag;
    private boolean canCreateContact;
    private boolean canCreateAccount;
    private IconDrawable iconDrawable;
    private PopupWindow filterPopup;
    private int popupOffset;
    private RelativeLayout filterCancelLayout;
    private RelativeLayout filterSureLayout;
    private RelativeLayout filterAddItemsLayout;
    /**
     * Assigned in onAttach and used as the Context for dialogs, toasts, intents and resources
     * throughout.
     */
    private CRMActivity crmActivity;
    /**
     * The "currentViewPagerIndex" preferences receive the tab index under "pageIndex" each time
     * switchTab changes tab.
     */
    private SharedPreferences viewPagerIndexPrefs;
    private SharedPreferences.Editor viewPagerIndexEditor;
    /**
     * The "SearchFieldsInMobile" preferences hold per-user values: the chosen filter field names
     * for each tab and the saved sort order. Every key is prefixed with
     * WiseApplication.getUserId().
     */
    private SharedPreferences searchFieldPrefs;
    private SharedPreferences.Editor searchFieldEditor;
    /**
     * Rebuilt each time a menu opens. The menu callbacks look up the tapped position in these
     * lists, so they must not change while a menu is showing.
     */
    private ArrayList<String> filterNameList;
    private ArrayList<String> sortNameList;
    /**
     * Recreated on every dial-icon tap. buildPhoneNumbers fills them and showPhoneActionMenu reads
     * them, which matches a tapped menu label back to its number.
     */
    private Map<String, String> phoneActionMap;
    private ArrayList<String> phoneActionList;

    private FrameLayout rootLayout;
    private ImageView backButton;
    private ImageView createButton;
    private RelativeLayout titleLayout;
    private ImageView searchButton;
    private LinearLayout queryConditionLayout;
    private TextView queryConditionText;
    private LinearLayout informStyleLayout;
    private RelativeLayout contactTabLayout;
    private RelativeLayout accountTabLayout;
    private TextView contactTabUnderline;
    private TextView accountTabUnderline;
    private TextView firstTabTitle;
    private TextView secondTabTitle;
    private RelativeLayout orderByButton;
    private TextView orderByText;
    private RelativeLayout filterButton;
    private TextView filterButtonText;

    /**
     * Kept in step with tabIndex by resetTabState: tab 0 is Account and tab 1 is Contact. Most
     * load and filter branches choose their entity from this field.
     */
    private String currentEntity = accountEntityName;
    /**
     * Main-thread handler that delays the pull-to-refresh and load-more callbacks by 2000 ms.
     */
    private Handler handler = new Handler();

    /**
     * Kept for the fragment's lifetime, and every load overwrites its keys. As a result,
     * firstResult stays at its last value until a refresh path resets it.
     */
    private RequestParams accountRequestParams = new RequestParams();
    private RequestParams contactRequestParams = new RequestParams();

    /**
     * Advanced by the page size on load-more and reset to 0 on refresh; for example, two
     * load-mores move it from 0 to 20 and then to 40.
     */
    private int contactFirstResult = 0; // 联系人开始下标位置
    private int contactMaxResults = 20;// 联系人每次加载的记录条数

    /**
     * Paged the same way as the contact offsets, through onExpandableRefresh and
     * onExpandableLoadMore.
     */
    private int accountFirstResult = 0; // 客户开始下标位置
    private int accountMaxResults = 20;// 客户每次加载的记录条数

    /**
     * Maps an accountId to the contact rows returned with that account. AccountGroupToggleListener
     * reads it to decide whether a group can expand.
     */
    private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();
    /**
     * Both lists are replaced on full loads and on refreshes, and extended on load-more; the
     * adapters receive them through setNewData.
     */
    private List<Map<String, String>> accountList = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();
    /**
     * Set only when the entity's layout response had at least one row. It switches the request to
     * the WithLayout field list and turns on per-row section rendering in the adapters.
     */
    private boolean accountHasSection = false;
    private boolean contactHasSection = false;
    // 各实体对应的过滤器条件
    private Map<String, String> criteriaByEntity = new HashMap<String, String>();
    /**
     * When this equals the localized "newAccountWeek" label, loadAccounts sends
     * isFilteringHighSeasForAccount false and buildQueryCriteria leaves the owningHighSea clause
     * out of its order suffix.
     */
    private String weekFilterValue = "";
    /**
     * Despite the name, these hold the shown and hidden filter fields for whichever tab is
     * current. loadSearchFields and the 1001 result in onActivityResult replace them, and
     * resetFilters and the add-items screen read them.
     */
    private ArrayList<CustomizableLayoutField> accountSearchFields = new ArrayList<CustomizableLayoutField>();
    private ArrayList<CustomizableLayoutField> accountNonSearchFields = new ArrayList<CustomizableLayoutField>();
    /**
     * The full field list last fetched or served from the cache for a tab. It is the source that
     * the shown and hidden lists are split from.
     */
    private ArrayList<CustomizableLayoutField> allSearchFields = new ArrayList<CustomizableLayoutField>();
    /**
     * Keyed by tab index (0 or 1). loadSearchFields serves from here when the stored list is not
     * empty, which saves a request on tab switches.
     */
    private Map<Integer, ArrayList<CustomizableLayoutField>> searchFieldsCache = new HashMap<Integer, ArrayList<CustomizableLayoutField>>();
    /**
     * Entries of each PickList field, filled by buildFilterFields. addMultiPickListFilter and
     * resetFilters both expect an entry for every PickList field they touch.
     */
    private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
    /**
     * For each field, the set of clause strings such as "(status =2)" for checked entries.
     * applyFilterSelection joins each set with " or ".
     */
    private Map<String, Set<String>> selectedPickValues = new HashMap<String, Set<String>>();
    /**
     * Maps a field to entry position to checked state. updatePickListState flips these values and
     * resetFilters sets them all back to false.
     */
    private Map<String, Map<Integer, Boolean>> pickListChecked = new HashMap<String, Map<Integer, Boolean>>();
    /**
     * These maps record the inputs of the current popup content by field name.
     * pickPreviewLayoutsClear and the 1001 result empty them before the popup is rebuilt, so that
     * stale views are not read by applyFilterSelection or resetFilters.
     */
    private Map<String, EditText> textFilterViews = new HashMap<String, EditText>();
    private Map<String, EditText> multiFilterViews = new HashMap<String, EditText>();
    private Map<String, LinearLayout> pickListLayouts = new HashMap<String, LinearLayout>();
    private Map<String, EditText> dateStartViews = new HashMap<String, EditText>();
    private Map<String, EditText> dateEndViews = new HashMap<String, EditText>();
    private Map<String, EditText> lookupViews = new HashMap<String, EditText>();
    /**
     * The record id picked for each lookup field, written in onActivityResult when resultCode is
     * 2001. The EditText shows only the display text.
     */
    private Map<String, String> lookupIds = new HashMap<String, String>();
    /**
     * Stays null until loadMobileListFilters succeeds; showFilterMenu checks for null before
     * adding saved filters. The map is keyed by entity name.
     */
    private Map<String, List<MobileListFilter>> mobileFilters = null;
    private Map<String, EditText> numberStartViews = new HashMap<String, EditText>();
    private Map<String, EditText> numberEndViews = new HashMap<String, EditText>();
    private Map<String, ListView> multiChoiceLists = new HashMap<String, ListView>();
    /**
     * One account criteria per sort order. All three keep the owningHighSea { is null } clause, so
     * the account tab leaves out pool accounts unless the week filter is active.
     */
    private String accountOrderCriteria = " owningHighSea { is null } order by accountName asc";
    private String accountCreatedCriteria = " owningHighSea { is null } order by createdOn desc";
    private String accountModifiedCriteria = " owningHighSea { is null } order by modifiedOn desc";
    /**
     * Takes the values "sortByName", "sortByCreatedOn" and "sortByLastTime" from the sort menu;
     * the letter bars also check for "customersFilter". onActivityCreated loads it from
     * preferences.
     */
    private String sortOrder = "sortByName";
    /**
     * The label of the saved filter chosen for each entity. buildQueryCriteria applies the stored
     * criteria only while this label is not empty, which is how choosing "all" turns the saved
     * filter off.
     */
    private String accountFilterText = "";
    private String contactFilterText = "";

    private int tabIndex = 0;
    /**
     * filterCriteria is the last saved-filter criteria chosen from the menu. extraCriteria is the
     * clause built from the filter popup; clearing the popup or switching tab resets it.
     */
    private String filterCriteria = "";
    private String extraCriteria = "";
    /**
     * Scratch value for updatePickListState; it holds no state between calls.
     */
    private boolean itemChecked = false;
    /**
     * Set whenever the loading dialog is shown, so the first successful list response dismisses it
     * exactly once.
     */
    private boolean loadingShowing = false;

    private Uri vcardUri = null;

    @Override
    public void onAttach(Activity activity) {
        // The cast makes any host that is not a CRMActivity fail here with ClassCastException.
        this.crmActivity = (CRMActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment machinery.
        View rootView = inflater.inflate(R.layout.account_contact_list_activity, null);
        initViews(rootView);
        return rootView;
    }

    /**
     * Order matters: views and click listeners come first, then a one-shot layout listener, the
     * loading dialog, the intent extras and the saved-filter request. launchFlag must be read here
     * because onActivityCreated branches on it.
     */
    private void initViews(View rootView) {
        rootLayout = (FrameLayout) rootView.findViewById(R.id.account_contact_list_activity_layout);
        backButton = (ImageView) rootView.findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
        backButton.setOnClickListener(this);
        createButton = (ImageView) rootView.findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
        createButton.setOnClickListener(this);

        titleLayout = (RelativeLayout) rootView.findViewById(R.id.account_contact_list_activity_title_layout);
        searchButton = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);
        searchButton.setOnClickListener(this);

        queryConditionLayout = (LinearLayout) titleLayout
                .findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay);
        queryConditionLayout.setOnClickListener(this);

        queryConditionText = (TextView) titleLayout
                .findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name);

        queryConditionLayout.setVisibility(View.VISIBLE);
        queryConditionText.setText(LocaleStrings.getString("all"));

        informStyleLayout = (LinearLayout) rootView.findViewById(R.id.event_list_inform_style_lay);

        contactTabLayout = (RelativeLayout) rootView.findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
        contactTabLayout.setOnClickListener(this);
        accountTabLayout = (RelativeLayout) rootView.findViewById(R.id.account_contact_list_activity_viewpager_title_account);
        accountTabLayout.setOnClickListener(this);
        contactTabUnderline = (TextView) rootView.findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);
        accountTabUnderline = (TextView) rootView.findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);

        firstTabTitle = (TextView) rootView.findViewById(R.id.account_contact_list_activity_viewpager_first_title);
        secondTabTitle = (TextView) rootView.findViewById(R.id.account_contact_list_activity_viewpager_second_title);

        orderByButton = (RelativeLayout) rootView.findViewById(R.id.account_contact_list_activity_orderby_btn);
        orderByButton.setOnClickListener(this);
        orderByText = (TextView) rootView.findViewById(R.id.account_contact_list_activity_orderby_btn_txt);
        filterButton = (RelativeLayout) rootView.findViewById(R.id.account_contact_list_activity_filter_btn);
        filterButton.setOnClickListener(this);
        filterButtonText = (TextView) rootView.findViewById(R.id.account_contact_list_activity_filter_btn_txt);

        filterButtonText.setText(LocaleStrings.getString("screeningCondition"));

        fastPositionView = (TextView) rootView
                .findViewById(R.id.account_contact_list_activity_fast_position_name);
        accountViewPager = (RelativeLayout) rootView
                .findViewById(R.id.account_contact_list_activity_account_viewpager);
        accountListView = (XExpandableListView) rootView
                .findViewById(R.id.account_contact_list_activity_account_expandablelistview);
        accountSideBar = (SideBar) rootView.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
        contactViewPager = (RelativeLayout) rootView
                .findViewById(R.id.account_contact_list_activity_contact_viewpager);
        contactListView = (XListView) rootView.findViewById(R.id.account_contact_list_activity_contact_listview);
        contactSideBar = (SideBar) rootView.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);

        // Runs after the first layout pass, when rootLayout has a real height. It resizes the
        // popup to the root height minus the title height and then unregisters itself so it runs
        // once. It relies on filterPopup already existing, which setupFilterPopup(0, false) in
        // onActivityCreated ensures.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        filterPopup.setHeight(rootLayout.getHeight() - popupOffset);
                        rootLayout.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });

        // Stays up until the first list response, whose success handler checks loadingShowing and
        // dismisses it.
        DialogUtils2.createLoadingDialog(crmActivity).show();
        loadingShowing = true;

        readIntentExtras();

        // The saved filters arrive asynchronously. If the filter menu is opened before they
        // arrive, it lists only the built-in choices.
        loadMobileListFilters();
    }

    private void readIntentExtras() {
        // When the host is finishing, the extras are not read, so launchFlag stays null and
        // readContactFlag false. onActivityCreated then matches none of its launch branches.
        if (!getActivity().isFinishing()) {
            this.launchFlag = getActivity().getIntent().getStringExtra("flag");
            this.readContactFlag = getActivity().getIntent().getBooleanExtra("isReadContact", false);
        }
    }

    /**
     * The preferences must be opened before loadOrderPreference reads the saved sort. For each
     * known flag, the visible entity's layout is requested with skipLoad false, which leads to the
     * first list load, and the other entity's layout with skipLoad true, which only records it.
     * Any other flag makes no layout or list request, but privileges and the popup are still set
     * up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewPagerIndexPrefs = crmActivity.getSharedPreferences("currentViewPagerIndex",
                Context.MODE_PRIVATE);
        this.viewPagerIndexEditor = viewPagerIndexPrefs.edit();
        this.searchFieldPrefs = crmActivity.getSharedPreferences(
                "SearchFieldsInMobile", Context.MODE_PRIVATE);
        this.searchFieldEditor = searchFieldPrefs.edit();
        this.sortOrder = loadOrderPreference();
        if ("client".equals(launchFlag)) {// 直接读取客户列表
            this.currentEntity = accountEntityName;
            this.tabIndex = 0;
            // In client mode the contact tab appears only when the intent asked for it with
            // isReadContact true.
            if (!readContactFlag) {
                contactTabLayout.setVisibility(View.GONE);
            }
            showTabContent(true);
            loadCustomizableLayout(accountEntityName, true, false);
            loadCustomizableLayout(contactEntityName, false, true);
        } else if ("contacter".equals(launchFlag)) {// 直接读取联系人列表
            this.currentEntity = contactEntityName;
            this.tabIndex = 1;
            showTabContent(false);
            loadCustomizableLayout(contactEntityName, false, false);
            loadCustomizableLayout(accountEntityName, true, true);
        } else if ("thisweekGuests".equals(launchFlag)) {// 访问本周新增客户
            this.currentEntity = accountEntityName;
            this.tabIndex = 0;
            informStyleLayout.setVisibility(View.GONE);
            queryConditionText.setText(LocaleStrings.getString("newAccountWeek"));
            weekFilterValue = LocaleStrings.getString("newAccountWeek");
            accountFilterText = LocaleStrings.getString("newAccountWeek");
            loadCustomizableLayout(accountEntityName, true, false);
            loadCustomizableLayout(contactEntityName, false, true);
        }

        // Until this reply arrives, both create flags stay false, so the create menu answers with
        // the no-privilege toast.
        checkCreatePrivileges();

        // The popup is always built here with entity index 0, whatever tab is showing. Later tab
        // switches rebuild its content with isUpdateFilterEnable true.
        setupFilterPopup(0, false);
    }

    /**
     * Asks for a single record (maxResults 1) only to get the list layout. Cell names from every
     * row are appended to the entity's field list, so later list requests also return the values
     * the row sections display. Whatever the outcome, unless skipLoad is set, the current entity's
     * list is then loaded with default criteria, which puts the layout before the first list
     * request.
     */
    protected void loadCustomizableLayout(String entityName,
            final boolean isAccount, final boolean skipLoad) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", entityName);
        requestParams.put("criteria", " (1=1) order by createdOn desc");
        requestParams.put("firstResult", 0);
        requestParams.put("maxResults", 1);
        HttpUtils.sendRequest("mobileApp/queryCustomizableListView",
                requestParams, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.log("response:", response);
                        // A non-JSON, error or layoutError response leaves the hasSection flag
                        // false, and the list then loads with the base field names only.
                        if (JsonUtils.isJson(response)
                                && !JsonUtils.isError(response)) {
                            if (!JsonUtils.hasKey(response,
                                    "layoutError")) {
                                CustomizableLayoutSection section = JsonUtils
                                        .parseLayout(response).getSection();
                                // A layout without rows gets a toast asking to check the layout.
                                // The section stays unset, so rows are drawn without it.
                                if (section.getRows().size() == 0) {
                                    ToastUtils.showToast(
                                            getActivity(),
                                            LocaleStrings.getString("checkIfThelayoutComplted"));
                                } else {
                                    // For example, rows [name, city] and [phone] give
                                    // "@@@name@@@city@@@phone", which is appended to the base
                                    // names.
                                    String fieldNames = "";
                                    for (Row row : section
                                            .getRows()) {
                                        for (Cell cell : row
                                                .getCells()) {
                                            fieldNames += "@@@"
                                                    + cell.getName();
                                        }
                                    }
                                    if (isAccount) {
                                        accountHasSection = true;
                                        accountLayoutSection = section;
                                        accountFieldNamesWithLayout = accountFieldNames + fieldNames;
                                    } else {
                                        contactHasSection = true;
                                        contactLayoutSection = section;
                                        contactFieldNamesWithLayout = contactFieldNames + fieldNames;
                                    }
                                }
                            }
                        }
                        // The hidden tab's layout call passes skipLoad true, so only the visible
                        // list is fetched at start-up.
                        if (!skipLoad) {
                            if (accountEntityName
                                    .equals(currentEntity)) {
                                loadAccounts(
                                        defaultAccountCriteria,
                                        false, false);
                            } else if (contactEntityName
                                    .equals(currentEntity)) {
                                loadContacts(
                                        defaultContactCriteria,
                                        false, false);
                            }
                        }
                    }

                    // A failed layout request still loads the list, with the base field names, so
                    // the screen does not stay empty.
                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers,
                            byte[] responseString,
                            Throwable throwable) {
                        super.onFailure(statusCode, headers,
                                responseString, throwable);
                        if (!skipLoad) {
                            if (accountEntityName
                                    .equals(currentEntity)) {
                                loadAccounts(
                                        defaultAccountCriteria,
                                        false, false);
                            } else if (contactEntityName
                                    .equals(currentEntity)) {
                                loadContacts(
                                        defaultContactCriteria,
                                        false, false);
                            }
                        }
                    }
                });
    }

    /**
     * Bound again each time the account tab is shown. In customersFilter mode a letter jumps
     * within the loaded rows; in name order it fetches again with a quickCode prefix. Under the
     * two time orders the bar is hidden and touches do nothing.
     */
    private void bindAccountLetterBar() {
        accountSideBar.setTextView(fastPositionView);
        accountSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (sortOrder.equals("customersFilter")) {
                    // A result of -1 means no loaded row starts with that letter, so the list
                    // stays where it is.
                    int position = accountAdapter.getPositionForSection(s.charAt(0));// 字母滑到哪个位置
                    if (position != -1) {
                        accountListView.setSelection(position);
                    }
                } else if (sortOrder.equals("sortByName")) {
                    // Runs as a page refresh (isPage true, isLoadMore false), so the response
                    // replaces the rows. The request reuses whatever firstResult is currently in
                    // accountRequestParams.
                    loadAccounts(buildQueryCriteria(s), true, false);
                }
            }
        });
    }

    /**
     * Contact twin of bindAccountLetterBar, with the same customersFilter and sortByName split.
     */
    private void bindContactLetterBar() {
        contactSideBar.setTextView(fastPositionView);
        contactSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                LogUtils.log("sssssss", "" + s.toString());
                if (sortOrder.equals("customersFilter")) {
                    int position = contactAdapter.getPositionForSection(s.charAt(0));// 字母滑到哪个位置
                    if (position != -1) {
                        contactListView.setSelection(position);
                    }
                } else if (sortOrder.equals("sortByName")) {
                    loadContacts(buildQueryCriteria(s), true, false);
                }
            }
        });
    }

    /**
     * Sets up the list controls, chooses the criteria, fills the shared params and sends the
     * query. On success the handler dismisses the loading dialog, syncs the sort label and side
     * bar with sortOrder, and then either hands the page to applyAccountPage or builds a fresh
     * adapter.
     */
    private void loadAccounts(String accountCriteria, final boolean isPage,
            final boolean isLoadMore) {
        // The list view is configured again on every call, including the listener that routes pull
        // gestures to this fragment.
        accountListView.setGroupIndicator(null);// 去掉默认带的箭头
        if (!crmActivity.isFinishing()) {
            accountListView.setChildDivider(crmActivity.getResources()
                    .getDrawable(R.drawable.expandableListViewChildDivider));
        }
        accountListView.setPullRefreshEnable(true);
        accountListView.setPullLoadEnable(true);
        accountListView.setXListViewListener(this);
        String criteria = accountCriteria;
        // Only the exact default string is replaced; for example, sortByCreatedOn gives "
        // owningHighSea { is null } order by createdOn desc". Criteria built by buildQueryCriteria
        // pass through unchanged.
        if (defaultAccountCriteria.equals(accountCriteria)) {
            if ("sortByName".equals(sortOrder)) {
                criteria = accountOrderCriteria;
            } else if ("sortByCreatedOn".equals(sortOrder)) {
                criteria = accountCreatedCriteria;
            } else if ("sortByLastTime".equals(sortOrder)) {
                criteria = accountModifiedCriteria;
            }
        }
        // Paging values go out as strings: firstResult is the current offset and maxResults the
        // page size of 20.
        accountRequestParams.put("firstResult",
                String.valueOf(accountFirstResult));
        accountRequestParams.put("maxResults",
                String.valueOf(accountMaxResults));
        accountRequestParams.put("entityName", accountEntityName);
        // Uses the layout-extended field list only after a layout with rows has been recorded, so
        // section cells have data to show.
        if (accountHasSection) {
            accountRequestParams.put("fieldNames", accountFieldNamesWithLayout);
        } else {
            accountRequestParams.put("fieldNames", accountFieldNames);
        }
        accountRequestParams.put("criteria", criteria);
        // The week view asks the server not to filter pool accounts, which matches the order
        // suffix buildQueryCriteria builds for that view.
        if (LocaleStrings.getString("newAccountWeek").equals(weekFilterValue)) {
            // 本周新增客户
            accountRequestParams.put("isFilteringHighSeasForAccount", false);
        } else {
            accountRequestParams.put("isFilteringHighSeasForAccount", true);
        }

        HttpUtils.sendRequest("mobileApp/queryListView",
                accountRequestParams, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismisses the dialog only if this fragment showed it, so later responses
                        // do not dismiss it again.
                        if (loadingShowing) {
                            DialogUtils2.dismissLoadingDialog();
                            loadingShowing = false;
                        }
                        if (JsonUtils
                                .isError(response)) {
                            ToastUtils.showToast(
                                    crmActivity,
                                    JsonUtils
                                            .getErrorMessage(response,
                                                    ""));
                        } else {
                            LogUtils.log("response",
                                    response);
                            DynamicAccountExpandableListViewJsonEntity entity = JsonUtils
                                    .parseAccountList(response);
                            // 排序模式显示更改
                            if ("sortByCreatedOn"
                                    .equals(sortOrder)) {
                                orderByText.setText(LocaleStrings.getString("creatTime"));
                                accountSideBar
                                        .setVisibility(View.GONE);
                            } else if ("sortByLastTime"
                                    .equals(sortOrder)) {
                                orderByText.setText(LocaleStrings.getString("updateTime"));
                                accountSideBar
                                        .setVisibility(View.GONE);
                            } else {
                                orderByText.setText(LocaleStrings.getString("sortByPinyin"));
                                accountSideBar
                                        .setVisibility(View.VISIBLE);
                            }
                            // 页面逻辑
                            if (isPage) {
                                // Paged responses update the existing adapter. Refreshes and
                                // load-mores take this route, so they need a full load to have
                                // created accountAdapter first.
                                applyAccountPage(
                                        isLoadMore,
                                        entity);
                            } else {
                                // A full load keeps the response lists, builds a new adapter,
                                // sorts entity.getData() in place by accountName when name order
                                // is active, and attaches the adapter.
                                accountList = entity
                                        .getData();
                                contactsByAccount = entity
                                        .getContacts();
                                setupAccountAdapter(entity);
                                if ("sortByName"
                                        .equals(sortOrder)) {
                                    Collections.sort(
                                            entity.getData(),
                                            new FieldComparator(
                                                    "accountName"));
                                }
                                accountListView
                                        .setAdapter(accountAdapter);
                                // A first page shorter than the page size means there is nothing
                                // more to fetch; for example, 13 rows turn load-more off.
                                if (accountList
                                        .size() < accountMaxResults) {
                                    accountListView
                                            .disableLoadMore();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Chooses the field that follows sortOrder and passes it to the adapter with the sort-letter
     * view id. It then attaches the row binder, the expand-icon handler and the row click handler.
     */
    private void setupAccountAdapter(DynamicAccountExpandableListViewJsonEntity entity) {
        String sourceField = "accountName";
        if ("sortByName".equals(sortOrder)) {
            sourceField = "accountName";
        } else if ("sortByCreatedOn".equals(sortOrder)) {
            sourceField = "createdOn";
        } else if ("sortByLastTime".equals(sortOrder)) {
            sourceField = "lastTime";
        }
        // Runs for every row the adapter draws. It sets the row colour and the expand-icon and
        // pool-tag visibility, and refills the layout section from the row's data map.
        OnGetViewListener getViewListener = new OnGetViewListener() {
            @Override
            public void onGetView(int position, View convertView,
                    ViewGroup parent, Map<String, String> dataMapObj) {
                GoogleIconTextView iconBtn = (GoogleIconTextView) convertView
                        .findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
                RelativeLayout accountDataLay = (RelativeLayout) convertView
                        .findViewById(R.id.AccountDLVAccountData);
                TextView tvContactNum = (TextView) convertView
                        .findViewById(R.id.AccountDLV$tvContactNum);
                TextView tvPoolPerson = (TextView) convertView
                        .findViewById(R.id.AccountDLV$tvOwningHighSea);
                LogUtils.log("dataMapObj", "" + dataMapObj);
                // ROW_STYLE is parsed with Color.parseColor, which throws IllegalArgumentException
                // on text it cannot parse. Rows without a style are drawn white.
                if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
                    accountDataLay.setBackgroundColor(Color.parseColor(dataMapObj.get("ROW_STYLE")));
                } else {
                    accountDataLay.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // Only the string "0" hides the expand icon and the count; a missing count keeps
                // them visible.
                if ("0".equals(dataMapObj.get("contactNum"))) {
                    iconBtn.setVisibility(View.INVISIBLE);// 联系人为空时候不显示expande按钮
                    tvContactNum.setVisibility(View.INVISIBLE);
                } else {
                    iconBtn.setVisibility(View.VISIBLE);
                    tvContactNum.setVisibility(View.VISIBLE);
                }
                // A non-empty owningHighSea marks a pool account; the tag gets the pool label and
                // a baby_blue background.
                if ((dataMapObj.get("owningHighSea") != null) && !"".equals(dataMapObj.get("owningHighSea"))) {
                    tvPoolPerson.setVisibility(View.VISIBLE);
                    tvPoolPerson.setText(LocaleStrings.getString("accountPool"));
                    GradientDrawable myPoolPersondrawable = (GradientDrawable) tvPoolPerson
                            .getBackground();
                    myPoolPersondrawable.setColor(getResources().getColor(
                            R.color.baby_blue));
                }

                if (accountHasSection) {
                    LinearLayout sectionLayout = (LinearLayout) convertView.findViewById(R.id.AccountDLV$account_contact_layout_section);
                    // convertView may be a recycled row that still holds section rows from earlier
                    // data. Emptying it first keeps rows from piling up.
                    sectionLayout.removeAllViews();
                    boolean isShowFieldName = "true".equals(accountLayoutSection.getIsShowFieldName());
                    for (Row row : accountLayoutSection.getRows()) {
                        List<Cell> cells = row.getCells();
                        if (cells.size() > 0) {
                            View rowView = buildRowView(cells, isShowFieldName, dataMapObj);
                            sectionLayout.addView(rowView);
                        }
                    }

                }
            }
        };

        // The "AccountDLV$" prefix matches the view ids in the item layout and the key of the
        // control-click map below.
        accountAdapter = new AccountListAdapter(crmActivity,
                entity,
                "AccountDLV$",
                R.layout.account_contact_list_activity_account_listview_item_view,
                sourceField,
                "AccountDLV$tvSortLetter");
        accountAdapter.setOnGetViewListener(getViewListener);
        // The control-click map is keyed by view id name. Here the expand icon toggles the
        // account's contact group.
        Map<String, ItemClickListener> actionItemClickListenerMap = new HashMap<String, ItemClickListener>();
        actionItemClickListenerMap
                .put("AccountDLV$account_contact_list_activity_account_list_contacts",
                        new AccountGroupToggleListener());
        accountAdapter
                .setOnItemControlClickListenerMap(actionItemClickListenerMap);

        accountAdapter
                .setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onClick(View view,
                            Map<String, String> dataMapObj) {
                        // Pool accounts open the generic home page as an AccountPool entity, and
                        // other accounts open the read-only account home page. Both use request
                        // 2012, and a 2011 result reloads the list in onActivityResult.
                        if ((dataMapObj.get("owningHighSea") != null)
                                && !"".equals(dataMapObj.get("owningHighSea"))) {// 公海客户
                            Intent intent = new Intent(crmActivity, GenericHomePageActivity.class);
                            intent.putExtra("entityId", dataMapObj.get("accountId"));
                            intent.putExtra("entityName", "AccountPool");
                            AccountContactNewListFragment.this.startActivityForResult(intent, 2012);
                        } else {
                            Intent intent = new Intent(crmActivity,
                                    AccountHomePageActivity.class);
                            intent.putExtra("accountId",
                                    dataMapObj.get("accountId"));
                            intent.putExtra("accountName",
                                    dataMapObj.get("accountName"));
                            intent.putExtra("pageStatus", "READONLYPAGE");
                            AccountContactNewListFragment.this.startActivityForResult(intent, 2012);
                            ActivityTransition.applyEnterAnimation(crmActivity);
                        }
                    }
                });
    }

    /**
     * Fills at most two label/value slots from one layout row. index counts every cell, skipped
     * ones included, so cells [picture, city, phone] put city into the second slot, leave the
     * first empty and drop phone.
     */
    private View buildRowView(List<Cell> cells, boolean isShowFieldName, Map<String, String> data) {
        View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.account_contact_list_layout_item_view, null);
        TextView label1View = (TextView) rowView.findViewById(R.id.account_contact_list_layout_item_view_label1);
        TextView value1View = (TextView) rowView.findViewById(R.id.account_contact_list_layout_item_view_value1);
        TextView label2View = (TextView) rowView.findViewById(R.id.account_contact_list_layout_item_view_label2);
        TextView value2View = (TextView) rowView.findViewById(R.id.account_contact_list_layout_item_view_value2);
        int index = 0;
        for (Cell cell : cells) {
            String fieldName = cell.getName();
            String fieldLabel = cell.getLabel();
            String fieldType = cell.getType();
            String fieldValue = data.get(fieldName);
            // 类型为空、图片、附件这里不展示
            if (StringUtils.isEmpty(fieldType) || "picture".equals(fieldType) || "attachment".equals(fieldType)) {
            } else if (index == 0) {
                // Labels appear only when the layout's isShowFieldName is the string "true";
                // values always appear.
                if (isShowFieldName) {
                    label1View.setVisibility(View.VISIBLE);
                    label1View.setText(fieldLabel);
                }
                value1View.setVisibility(View.VISIBLE);
                // A location value that contains the separator shows only the text before the
                // split regex.
                if ("location".equals(fieldType) && !StringUtils.isEmpty(fieldValue) && fieldValue.contains(FileDownloader.LOCATION_SEPARATOR)) {
                    value1View.setText(fieldValue.split(FileDownloader.LOCATION_SPLIT_REGEX)[0]);
                } else {
                    value1View.setText(fieldValue);
                }
            } else if (index == 1) {
                if (isShowFieldName) {
                    label2View.setVisibility(View.VISIBLE);
                    label2View.setText(fieldLabel);
                }
                value2View.setVisibility(View.VISIBLE);
                if ("location".equals(fieldType) && !StringUtils.isEmpty(fieldValue) && fieldValue.contains(FileDownloader.LOCATION_SEPARATOR)) {
                    value2View.setText(fieldValue.split(FileDownloader.LOCATION_SPLIT_REGEX)[0]);
                } else {
                    value2View.setText(fieldValue);
                }
            }
            index++;
        }
        return rowView;
    }

    /**
     * Handles refresh and load-more pages. An empty page shows "noMore". Fewer than 20 rows turns
     * load-more off, and 20 or more turns it on. Load-more appends rows and merges the contact
     * map; a refresh replaces both. Name order re-sorts the whole list, and the pull indicators
     * are stopped.
     */
    private void applyAccountPage(boolean loadMore,
            DynamicAccountExpandableListViewJsonEntity entity) {
        List<Map<String, String>> newData = new ArrayList<Map<String, String>>();
        if (entity != null && entity.getData() != null) {
            newData = entity.getData();
            if (newData.size() < 1) {
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("noMore"));
            }
            if (newData.size() < 20) {
                accountListView.disableLoadMore();
            } else {
                accountListView.enableLoadMore();
            }
            // For example, 20 loaded rows plus a load-more that returns 7 give 27 rows, and
            // load-more is turned off.
            if (loadMore) {
                accountList.addAll(newData);
                contactsByAccount.putAll(entity.getContacts());
                if ("sortByName".equals(sortOrder)) {
                    Collections.sort(accountList, new FieldComparator(
                            "accountName"));
                }
                accountAdapter.setNewData(accountList, contactsByAccount);
                refreshAccountList();
                if (newData.size() < accountMaxResults) {
                    accountListView.disableLoadMore();
                }
            } else {
                // A refresh replaces the rows and contact map with the new page and shows the
                // "isNewest" toast.
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));
                accountList = newData;
                contactsByAccount = entity.getContacts();
                if ("sortByName".equals(sortOrder)) {
                    Collections.sort(accountList, new FieldComparator(
                            "accountName"));
                }
                accountAdapter.setNewData(accountList, contactsByAccount);
                refreshAccountList();
                if (newData.size() == accountMaxResults) {
                    accountListView.enableLoadMore();
                }
            }
        } else {
            // A null entity or data list only shows the no-data toast; the loaded rows stay as
            // they were.
            ToastUtils.showToast(crmActivity, LocaleStrings.getString("temporarilyNoData"));
        }
    }

    /**
     * Follows the same flow as loadAccounts but with no pool flag. The list controls are
     * configured after the criteria are chosen, and the handler drives the contact side bar.
     */
    private void loadContacts(String contactCriteria, final boolean isPage,
            final boolean isLoadMore) {
        String criteria = contactCriteria;
        // Only the exact default string is replaced; for example, sortByLastTime gives " (1=1)
        // order by modifiedOn desc".
        if (defaultContactCriteria.equals(contactCriteria)) {
            if ("sortByName".equals(sortOrder)) {
                criteria = " (1=1) order by contactName asc";
            } else if ("sortByCreatedOn".equals(sortOrder)) {
                criteria = " (1=1) order by createdOn desc";
            } else if ("sortByLastTime".equals(sortOrder)) {
                criteria = " (1=1) order by modifiedOn desc";
            }
        }
        contactListView.setPullRefreshEnable(true);
        contactListView.setPullLoadEnable(true);
        contactListView.setXListViewListener(this);

        contactRequestParams.put("firstResult",
                String.valueOf(contactFirstResult));
        contactRequestParams.put("maxResults",
                String.valueOf(contactMaxResults));
        contactRequestParams.put("entityName", contactEntityName);
        if (contactHasSection) {
            contactRequestParams.put("fieldNames", contactFieldNamesWithLayout);
        } else {
            contactRequestParams.put("fieldNames", contactFieldNames);
        }
        contactRequestParams.put("criteria", criteria);

        HttpUtils.sendRequest("mobileApp/queryListView",
                contactRequestParams, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (loadingShowing) {
                            DialogUtils2.dismissLoadingDialog();
                            loadingShowing = false;
                        }
                        if (JsonUtils
                                .isError(response)) {
                            ToastUtils.showToast(
                                    crmActivity,
                                    JsonUtils
                                            .getErrorMessage(response,
                                                    ""));
                        } else {
                            LogUtils.log("contactListData", response);
                            DynamicListViewJsonEntity entity = JsonUtils
                                    .parseDynamicList(response);
                            // 排序模式显示更改
                            if ("sortByCreatedOn"
                                    .equals(sortOrder)) {
                                orderByText.setText(LocaleStrings.getString("creatTime"));
                                contactSideBar
                                        .setVisibility(View.GONE);
                            } else if ("sortByLastTime"
                                    .equals(sortOrder)) {
                                orderByText.setText(LocaleStrings.getString("updateTime"));
                                contactSideBar
                                        .setVisibility(View.GONE);
                            } else {
                                orderByText.setText(LocaleStrings.getString("sortByPinyin"));
                                contactSideBar
                                        .setVisibility(View.VISIBLE);
                            }
                            // 页面逻辑
                            if (isPage) {
                                applyContactPage(
                                        isLoadMore,
                                        entity);
                            } else {
                                // A full load keeps the rows, builds a new adapter and sorts by
                                // contactName in name order; the null checks cover only the sort.
                                contactList = entity.getData();
                                setupContactAdapter(entity);
                                if ("sortByName"
                                        .equals(sortOrder)
                                        && entity != null
                                        && entity
                                                .getData() != null) {
                                    Collections.sort(
                                            entity.getData(),
                                            new FieldComparator(
                                                    "contactName"));
                                }
                                contactListView
                                        .setAdapter(contactAdapter);
                                // A first page shorter than the page size turns contact load-more
                                // off.
                                if (contactList
                                        .size() < contactMaxResults) {
                                    contactListView
                                            .disableLoadMore();
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Builds the contact adapter the same way as the account one, with no expand icon.
     * bindContactItemActions adds the dial and account-name controls, and row taps open the
     * contact home page with request 2014, whose 2013 result reloads the list.
     */
    private void setupContactAdapter(DynamicListViewJsonEntity entity) {
        String sourceField = "contactName";
        if ("sortByName".equals(sortOrder)) {
            sourceField = "contactName";
        } else if ("sortByCreatedOn".equals(sortOrder)) {
            sourceField = "createdOn";
        } else if ("sortByLastTime".equals(sortOrder)) {
            sourceField = "lastTime";
        }
        OnGetViewListener getViewListener = new OnGetViewListener() {
            @Override
            public void onGetView(int position, View convertView,
                    ViewGroup parent, Map<String, String> dataMapObj) {
                RelativeLayout contactDataLayout = (RelativeLayout) convertView.findViewById(R.id.contact_content_container_lay);
                if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
                    contactDataLayout.setBackgroundColor(Color.parseColor(dataMapObj.get("ROW_STYLE")));
                } else {
                    contactDataLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // Section rows are rebuilt on each bind, as on the account side, so recycled rows
                // do not show stale cells.
                if (contactHasSection) {
                    LinearLayout contactSectionLayout = (LinearLayout) convertView.findViewById(R.id.ContactDLV$account_contact_layout_section);
                    contactSectionLayout.removeAllViews();
                    boolean isShowFieldName = "true".equals(contactLayoutSection.getIsShowFieldName());
                    for (Row row : contactLayoutSection.getRows()) {
                        List<Cell> cells = row.getCells();
                        if (cells.size() > 0) {
                            View rowView = buildRowView(cells, isShowFieldName, dataMapObj);
                            contactSectionLayout.addView(rowView);
                        }
                    }
                }
            }
        };
        contactAdapter = new DynamicListViewAdapter(
                crmActivity,
                entity,
                "ContactDLV$",
                R.layout.account_contact_list_activity_contact_listview_item_view,
                sourceField,
                "ContactDLV$tvSortLetter");
        contactAdapter.setOnGetViewListener(getViewListener);
        // 操作拨打等
        bindContactItemActions(contactAdapter);
        contactAdapter
                .setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onClick(View view,
                            Map<String, String> dataMapObj) {
                        String contactItemContactId = dataMapObj.get("contactId");
                        String contactItemContactName = dataMapObj.get("contactName");
                        // In a contact row the account's id is stored under "accountId-value" and
                        // its display name under "accountId", so the extras take them from those
                        // two keys.
                        String contactItemAccountId = dataMapObj.get("accountId-value");
                        String contactItemAccountName = dataMapObj.get("accountId");
                        Intent intent = new Intent(
                                crmActivity,
                                ContactHomePageActivity.class);
                        intent.putExtra(
                                "contactId",
                                contactItemContactId);
                        intent.putExtra(
                                "contactName",
                                contactItemContactName);
                        intent.putExtra(
                                "accountId",
                                contactItemAccountId);
                        intent.putExtra(
                                "accountName",
                                contactItemAccountName);
                        intent.putExtra(
                                "pageStatus",
                                "READONLYPAGE");
                        AccountContactNewListFragment.this.startActivityForResult(
                                intent,
                                2014);
                        ActivityTransition
                                .applyEnterAnimation(crmActivity);
                    }
                });
    }

    /**
     * Contact twin of applyAccountPage: the same empty-page toast, the 20-row load-more rule and
     * the append or replace logic, without a contact map.
     */
    private void applyContactPage(boolean loadMore,
            DynamicListViewJsonEntity entity) {
        List<Map<String, String>> newData = new ArrayList<Map<String, String>>();
        if (entity != null && entity.getData() != null) {
            newData = entity.getData();
            if (newData.size() < 1) {
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("noMore"));
            }
            if (newData.size() < 20) {
                contactListView.disableLoadMore();
            } else {
                contactListView.enableLoadMore();
            }
            // For example, 40 loaded rows plus 20 new ones give 60 rows, and load-more stays on.
            if (loadMore) {
                contactList.addAll(newData);
                if ("sortByName".equals(sortOrder)) {
                    Collections.sort(contactList, new FieldComparator(
                            "contactName"));
                }
                contactAdapter.setNewData(contactList);
                refreshContactList();
                if (newData.size() < contactMaxResults) {
                    contactListView.disableLoadMore();
                }
            } else {
                // A refresh replaces the rows and shows the "isNewest" toast.
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));
                contactList = newData;
                if ("sortByName".equals(sortOrder)) {
                    Collections.sort(contactList, new FieldComparator(
                            "contactName"));
                }
                contactAdapter.setNewData(contactList);
                refreshContactList();
                if (newData.size() == contactMaxResults) {
                    contactListView.enableLoadMore();
                }
            }
        } else {
            ToastUtils.showToast(crmActivity, LocaleStrings.getString("temporarilyNoData"));
        }

    }

    /* 客户列表下拉/更多 */
    @Override
    public void onExpandableRefresh() {
        // Waits 2000 ms on the handler, then resets the offset to 0 and reloads page one with the
        // current criteria as a refresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                accountRequestParams.remove("firstResult");
                accountFirstResult = 0;
                accountRequestParams.put("firstResult",
                        String.valueOf(accountFirstResult));
                loadAccounts(buildQueryCriteria((String) null), true, false);
            }
        }, 2000);
    }

    @Override
    public void onExpandableLoadMore() {
        // The offset moves forward one page before the request; for example, 20 becomes 40. The
        // response is then appended by applyAccountPage.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                accountFirstResult += accountMaxResults;
                accountRequestParams.remove("firstResult");
                accountRequestParams.put("firstResult",
                        String.valueOf(accountFirstResult));
                loadAccounts(buildQueryCriteria((String) null), true, true);
            }
        }, 2000);
    }

    /* 联系人列表下拉/更多 */
    @Override
    public void onRefresh() {
        // Contact refresh: after 2000 ms the offset goes back to 0 and page one is fetched again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contactRequestParams.remove("firstResult");
                contactFirstResult = 0;
                contactRequestParams.put("firstResult",
                        String.valueOf(contactFirstResult));
                loadContacts(buildQueryCriteria((String) null), true, false);
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // Contact load-more: the offset moves forward by contactMaxResults before the request, and
        // the rows are appended.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contactFirstResult += contactMaxResults;
                contactRequestParams.remove("firstResult");
                contactRequestParams.put("firstResult",
                        String.valueOf(contactFirstResult));
                loadContacts(buildQueryCriteria((String) null), true, true);
            }
        }, 2000);
    }

    /**
     * Stops both pull indicators and stamps the current time, whichever gesture started the load.
     */
    private void refreshContactList() {
        contactListView.stopRefresh();
        contactListView.stopLoadMore();
        contactListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }

    private void refreshAccountList() {
        accountListView.stopRefresh();
        accountListView.stopLoadMore();
        accountListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click this fragment registered in initViews by view id.
        switch (v.getId()) {
            case R.id.account_contact_list_activity_viewpager_title_account:
                switchTab(0);
                break;

            case R.id.account_contact_list_activity_viewpager_title_contact:
                switchTab(1);
                break;
            case R.id.account_contact_list_activity_orderby_btn:// 排序按钮
                showSortMenu(v);
                break;
            case R.id.account_contact_list_activity_filter_btn:// 筛选按钮
            {
                // Dims the window to alpha 0.3 while the popup shows. The popup's dismiss listener
                // sets it back to 1.
                WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                attributes.alpha = 0.3f;
                getActivity().getWindow().setAttributes(attributes);
                // Anchored top-right, below the title bar and the status bar, which is the same
                // offset used to size the popup.
                filterPopup.showAtLocation(
                        (View) getView().findViewById(R.id.account_contact_list_activity_layout),
                        Gravity.TOP | Gravity.RIGHT, 0, popupOffset + getStatusBarHeight());
            }
            break;
            case R.id.account_contact_list_activity_title_layout_search_btn:// 搜索按钮
            {
                // The search screen gets the current entity name and is not started for a result.
                Intent search = new Intent(v.getContext(),
                        AccountContactSearchActivity.class);
                search.putExtra("entity", currentEntity);
                v.getContext().startActivity(search);
                ActivityTransition.applyEnterAnimation(crmActivity);
            }
            break;
            case R.id.account_contact_list_activity_title_layout_create_btn:// 创建按钮
                showCreateMenu(v);
                break;
            case R.id.account_contact_list_activity_title_layout_back_btn:// 返回按钮点击回应
                crmActivity.finish();
                break;
            case R.id.account_contact_list_activity_title_layout_query_condition_lay:// 筛选条件
                showFilterMenu(v);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the tab is already showing. Otherwise it saves the index, rebuilds the
     * filter state for the new tab (resetTabState also sets currentEntity), clears lookup ids and
     * picks, restores that entity's filter label, shows the loading dialog and reloads the whole
     * list.
     */
    private void switchTab(int index) {
        if (tabIndex != index) {
            this.tabIndex = index;
            viewPagerIndexEditor.putInt("pageIndex", tabIndex);
            // commit writes synchronously, so the index is saved before the reload starts.
            viewPagerIndexEditor.commit();
            resetTabState(index);
            lookupIds.clear();
            selectedPickValues.clear();
            // resetTabState has already updated currentEntity, so this check sees the tab being
            // switched to.
            if (currentEntity.equals(contactEntityName)) {
                if (!"".equals(contactFilterText)) {
                    queryConditionText.setText(contactFilterText);
                } else {
                    queryConditionText.setText(LocaleStrings.getString("all"));
                }
                DialogUtils2.createLoadingDialog(crmActivity).show();
                loadingShowing = true;
                loadContacts(buildQueryCriteria((String) null), false, false);
            } else if (currentEntity.equals(accountEntityName)) {
                if (!"".equals(accountFilterText)) {
                    queryConditionText.setText(accountFilterText);
                } else {
                    queryConditionText.setText(LocaleStrings.getString("all"));
                }
                DialogUtils2.createLoadingDialog(crmActivity).show();
                loadingShowing = true;
                loadAccounts(buildQueryCriteria((String) null), false, false);
            }
        }
    }

    /**
     * The input registries must be emptied before setupFilterPopup builds new inputs into them.
     * extraCriteria is reset so popup filters from the old tab are not applied to the new one.
     */
    private void resetTabState(int index) {
        pickPreviewLayoutsClear();
        setupFilterPopup(index, true);
        if (index == 0) {
            showTabContent(true);
        } else {
            showTabContent(false);
        }
        filterButtonText.setTextColor(getResources().getColor(
                R.color.black));
        extraCriteria = "";
        // currentEntity is set last; loadSearchFields, called earlier through setupFilterPopup,
        // uses tabIndex, which switchTab has already changed.
        currentEntity = tabIndex == 0 ? accountEntityName : contactEntityName;
    }

    /**
     * Drops the references to the old popup's input views. Picked values, lookup ids and checked
     * states are cleared by the callers as needed.
     */
    private void pickPreviewLayoutsClear() {
        pickListLayouts.clear();
        textFilterViews.clear();
        multiFilterViews.clear();
        dateStartViews.clear();
        dateEndViews.clear();
        numberStartViews.clear();
        numberEndViews.clear();
        lookupViews.clear();
    }

    /**
     * The hidden pager is made INVISIBLE rather than GONE. The shown list's letter bar is bound
     * again each time.
     */
    private void showTabContent(boolean isAccount) {
        if (isAccount) {
            accountViewPager.setVisibility(View.VISIBLE);
            contactViewPager.setVisibility(View.INVISIBLE);
            accountTabUnderline.setVisibility(View.VISIBLE);
            contactTabUnderline.setVisibility(View.INVISIBLE);
            firstTabTitle.setTextColor(getResources().getColor(R.color.home_blue));
            secondTabTitle.setTextColor(getResources().getColor(R.color.black));
            bindAccountLetterBar();
        } else {
            accountViewPager.setVisibility(View.INVISIBLE);
            contactViewPager.setVisibility(View.VISIBLE);
            accountTabUnderline.setVisibility(View.INVISIBLE);
            contactTabUnderline.setVisibility(View.VISIBLE);
            firstTabTitle.setTextColor(getResources().getColor(R.color.black));
            secondTabTitle.setTextColor(getResources().getColor(R.color.home_blue));
            bindContactLetterBar();
        }
    }

    /**
     * Inflates new popup content on every call and wires the clear, cancel, confirm and add-items
     * buttons. The first call (isUpdateFilterEnable false) creates and sizes the PopupWindow;
     * later calls only swap its content, so a false call must come first. loadSearchFields then
     * fills the content with inputs.
     */
    private void setupFilterPopup(final int entityType, boolean isUpdateFilterEnable) {
        View contentView = getActivity().getLayoutInflater().inflate(
                R.layout.generic_list_fragment_filter_activity, null);
        filterContentLayout = (LinearLayout) contentView.findViewById(R.id.generic_filter_activity_content);
        filterClearLayout = (RelativeLayout) contentView.findViewById(R.id.generic_filter_activity_clear_btn);
        filterCancelLayout = (RelativeLayout) contentView.findViewById(R.id.generic_filter_activity_cancel_btn);
        filterSureLayout = (RelativeLayout) contentView.findViewById(R.id.generic_filter_activity_sure_btn);
        filterAddItemsLayout = (RelativeLayout) contentView
                .findViewById(R.id.generic_filter_activity_add_filter_items);
        filterCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.dismiss();
            }
        });
        // Clearing empties every input, drops extraCriteria, returns to name order and reloads
        // page one with default criteria. sortOrder changes here without saveOrderPreference, so
        // the stored order stays as it was.
        filterClearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
                extraCriteria = "";
                sortOrder = "sortByName";
                if (tabIndex == 0) {
                    accountSideBar.setVisibility(View.VISIBLE);
                    accountFirstResult = 0;
                    loadAccounts(defaultAccountCriteria, true, false);
                    // The saved filter stays in criteriaByEntity, but an empty label makes
                    // buildQueryCriteria ignore it.
                    accountFilterText = "";
                } else {
                    contactSideBar.setVisibility(View.VISIBLE);
                    contactFirstResult = 0;
                    loadContacts(defaultContactCriteria, true, false);
                    contactFilterText = "";
                }
                orderByText.setText(LocaleStrings.getString("sortByPinyin"));
                filterButtonText.setTextColor(getResources().getColor(R.color.black));
                queryConditionText.setText(LocaleStrings.getString("all"));
                filterPopup.dismiss();
            }
        });
        filterSureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm builds extraCriteria from the inputs. The popup closes only when at
                // least one clause was made.
                applyFilterSelection();
            }
        });
        filterAddItemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the shown and hidden field lists and the page type. The chosen list comes
                // back as request 1001 in onActivityResult.
                Intent addOptionItem = new Intent(crmActivity,
                        CustomAddFilterItemsActivity.class);
                Bundle options = new Bundle();
                options.putSerializable("searchFieldsList", accountSearchFields);
                options.putSerializable("noSearchFieldsList", accountNonSearchFields);
                options.putBoolean("isAccountPage", (tabIndex == 0) ? true : false);
                addOptionItem.putExtras(options);
                startActivityForResult(addOptionItem, 1001);
                ActivityTransition.applyEnterAnimation(crmActivity);
            }
        });
        if (isUpdateFilterEnable) {
            filterPopup.setContentView(contentView);
        } else {
            // The title is measured with UNSPECIFIED specs so its height is known before layout.
            // That height sets both the popup size and its y offset.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            titleLayout.measure(w, h);
            popupOffset = titleLayout.getMeasuredHeight();
            // For example, on a 1080x1920 screen with a 150 px title and a 72 px status bar, the
            // popup is 980x1698 px until the layout listener corrects the height.
            filterPopup = new PopupWindow(contentView, dm.widthPixels - 100,
                    dm.heightPixels - popupOffset - getStatusBarHeight());
            // A background drawable lets a PopupWindow dismiss on outside touches.
            filterPopup.setBackgroundDrawable(new BitmapDrawable());
            filterPopup.setOutsideTouchable(true);
            filterPopup.setTouchable(true);
            filterPopup.setFocusable(true);
            filterPopup
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            filterPopup
                    .setAnimationStyle(R.style.filter_view_anim_style);
            filterPopup
                    .setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                            attributes.alpha = 1f;
                            getActivity().getWindow().setAttributes(attributes);
                        }
                    });
        }

        loadSearchFields(entityType);
    }

    /**
     * The menu lists "all", then the week option (only in thisweekGuests mode), then the current
     * entity's saved filters, with the current label preselected. The tapped item is matched by
     * its text. If two saved filters share a name, each is applied in turn and the last one wins.
     */
    private void showFilterMenu(View anchor) {
        ArrayList<MoreWindowItem> itemList = new ArrayList<MoreWindowItem>();
        filterNameList = new ArrayList<String>();
        filterNameList.add(LocaleStrings.getString("all"));
        if ("thisweekGuests".equals(launchFlag)) {
            filterNameList.add(LocaleStrings.getString("newAccountWeek"));
        }
        /* 自定义过滤器 **/
        if (mobileFilters != null && mobileFilters.containsKey(this.currentEntity)) {
            for (MobileListFilter mobileListFilter : mobileFilters.get(this.currentEntity)) {
                filterNameList.add(mobileListFilter.getName());
            }
        }
        final String acitonBtnText = queryConditionText.getText().toString();
        QuickActionPopup.showWithSelected(anchor.getContext(), anchor, filterNameList, null,
                acitonBtnText, new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String mobileListFilterName = filterNameList.get(position);
                        if (mobileListFilterName.equals(LocaleStrings.getString("all"))) {
                            queryConditionText.setText(LocaleStrings.getString("all"));
                            weekFilterValue = "";
                            // Empty text and criteria make buildQueryCriteria skip the
                            // saved-filter step, which returns the list to its unfiltered form.
                            applyFilter("", "");
                        } else if (mobileListFilterName.equals(LocaleStrings.getString("newAccountWeek"))) {
                            queryConditionText.setText(LocaleStrings.getString("newAccountWeek"));
                            weekFilterValue = (String) view.getTag();
                            // The criteria keeps rows whose createdOn falls in the same YEARWEEK
                            // (mode 1) as now. The braces are part of the criteria syntax the
                            // server expects.
                            applyFilter(LocaleStrings.getString("newAccountWeek"), "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})");
                        } else {
                            for (MobileListFilter mobileListFilter : mobileFilters.get(currentEntity)) {
                                if (mobileListFilterName.equals(mobileListFilter.getName())) {
                                    queryConditionText.setText(mobileListFilter.getName());
                                    weekFilterValue = (String) view.getTag();
                                    applyFilter(mobileListFilter.getName(), mobileListFilter.getCriteria());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Stores the criteria under the current entity and records the label that turns it on, then
     * reloads as a page refresh. The offset is not reset here.
     */
    private void applyFilter(String filterText, String filterCriteria) {
        this.filterCriteria = filterCriteria;
        putCriteria(currentEntity, this.filterCriteria);
        if ("Account".equals(currentEntity)) {
            accountFilterText = filterText;
            loadAccounts(buildQueryCriteria((String) null), true, false);
        } else if ("Contact".equals(currentEntity)) {
            contactFilterText = filterText;
            loadContacts(buildQueryCriteria((String) null), true, false);
        }
    }

    /**
     * Offers four creation routes, each gated by a flag from checkCreatePrivileges. Account and
     * contact creation use request 2017, whose 2015 or 2016 result reloads the list. Card scanning
     * and contact import start without a result.
     */
    private void showCreateMenu(View anchor) {
        ArrayList<MoreWindowItem> itemList = new ArrayList<MoreWindowItem>();
        itemList.add(new MoreWindowItem(false, "create_custom",
                LocaleStrings.getString("newAccount"), "E0AF"));
        itemList.add(new MoreWindowItem(false, "create_contact",
                LocaleStrings.getString("newAddContact"), "E8D3"));
        itemList.add(new MoreWindowItem(false, "scan_business_card",
                LocaleStrings.getString("businessCardScanning"), "E3B0"));
        itemList.add(new MoreWindowItem(false, "import_from_address_book",
                LocaleStrings.getString("importAddressBook"), "E8D7"));
        QuickActionPopup.showMoreWindow(anchor.getContext(), anchor, itemList,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag().equals("create_custom")) {// 新建客户
                            if (canCreateAccount) {
                                Intent intent = new Intent(crmActivity,
                                        AccountContactCompositeCreateActivity.class);
                                intent.putExtra("pageStatus",
                                        "NEWPAGE");
                                intent.putExtra("initFormAccountListFlag", "true");
                                AccountContactNewListFragment.this.startActivityForResult(intent,
                                        2017);
                                ActivityTransition.applyEnterAnimation(crmActivity);
                            } else {
                                ToastUtils.showToast(crmActivity,
                                        LocaleStrings.getString("noPrivilegeOperation"));
                            }
                        } else if (v.getTag().equals("create_contact")) {// 创建联系人
                            if (canCreateContact) {
                                Intent creatContact = new Intent(crmActivity,
                                        ContactDetailActivity.class);
                                creatContact.putExtra("pageStatus",
                                        "NEWPAGE");
                                startActivityForResult(creatContact,
                                        2017);
                                ActivityTransition.applyEnterAnimation(crmActivity);
                            } else {
                                ToastUtils.showToast(crmActivity,
                                        LocaleStrings.getString("noPrivilegeOperation"));
                            }
                        } else if (v.getTag().equals("scan_business_card")) {// 名片扫描
                            if (canCreateAccount) {
                                Intent camcardScanning = new Intent(crmActivity,
                                        CamcardScanningByBaiduActivity.class);
                                startActivity(camcardScanning);
                                ActivityTransition.applyEnterAnimation(crmActivity);
                            } else {
                                ToastUtils.showToast(crmActivity,
                                        LocaleStrings.getString("noPrivilegeOperation"));
                            }
                        } else if (v.getTag().equals(
                                "import_from_address_book")) {// 从手机通讯录导入联系人
                            if (canCreateContact) {

                                String[] permissions = {"android.permission.READ_CONTACTS"};
                                // The import screen opens only when requestPermissionIfNeeded
                                // returns true; it is passed request code 906.
                                if (BaseActivity.requestPermissionIfNeeded(crmActivity, permissions, "android.permission.READ_CONTACTS", 906)) {
                                    Intent createByCall = new Intent(crmActivity,
                                            SelectContactsToSendActivity.class);
                                    createByCall.putExtra("selectString",
                                            "AccountContactListActivity");
                                    startActivity(createByCall);
                                    ActivityTransition.applyEnterAnimation(crmActivity);
                                }
                            } else {
                                ToastUtils.showToast(crmActivity,
                                        LocaleStrings.getString("noPrivilegeOperation"));
                            }
                        }
                    }

                });
    }

    /**
     * Maps the tapped localized label to a sortOrder value, saves it for the user and reloads. A
     * label that matches none of the three leaves sortOrder as it was but still reloads.
     */
    private void showSortMenu(View anchor) {
        sortNameList = new ArrayList<String>();
        sortNameList.add(LocaleStrings.getString("sortByPinyin"));
        sortNameList.add(LocaleStrings.getString("updateTime"));
        sortNameList.add(LocaleStrings.getString("creatTime"));
        final String acitonBtnText = orderByText.getText().toString();
        QuickActionPopup.showWithSelected(anchor.getContext(), anchor, sortNameList, null,
                acitonBtnText, new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String menuString = sortNameList.get(position);
                        if (menuString.equals(LocaleStrings.getString("sortByPinyin"))) {
                            sortOrder = "sortByName";
                            ToastUtils.showToast(crmActivity, LocaleStrings.getString("switchToFirstNameSort"));
                        } else if (menuString.equals(LocaleStrings.getString("updateTime"))) {
                            sortOrder = "sortByLastTime";
                            ToastUtils.showToast(crmActivity, LocaleStrings.getString("switchToLastTimeSort"));
                        } else if (menuString.equals(LocaleStrings.getString("creatTime"))) {
                            sortOrder = "sortByCreatedOn";
                            ToastUtils.showToast(crmActivity, LocaleStrings.getString("switchToCreatedonSort"));
                        }

                        saveOrderPreference(sortOrder);
                        applySortOrder(menuString);
                    }
                });
    }

    /**
     * Sets the label right away; the response handler sets it again from sortOrder.
     */
    private void applySortOrder(String menuString) {
        orderByText.setText(menuString);
        if ("Account".equals(currentEntity)) {
            loadAccounts(buildQueryCriteria((String) null), true, false);
        } else if ("Contact".equals(currentEntity)) {
            loadContacts(buildQueryCriteria((String) null), true, false);
        }
    }

    /**
     * Builds the query in layers. First a base criteria and an " and ..." order suffix come from
     * sortOrder and entity. Then the saved filter (only when both its criteria and label are set),
     * extraCriteria and a quickCode letter prefix are added in that order. With no filters and no
     * letter, the base comes back unchanged; for an unknown sortOrder it is empty.
     */
    private String buildQueryCriteria(String headWord) {
        boolean flag = false;
        String criteria = "";
        String orderCriteria = "";
        if ("sortByName".equals(sortOrder)) {
            criteria = accountOrderCriteria;
            // In the week view the account suffix leaves out the owningHighSea clause, matching
            // the request's isFilteringHighSeasForAccount false.
            if (LocaleStrings.getString("newAccountWeek").equals(weekFilterValue)) {
                orderCriteria = " order by accountName asc";
            } else {
                orderCriteria = " and" + accountOrderCriteria;
            }
            // The contact tab replaces the account strings with a (1=1) form that has no pool
            // clause.
            if (contactEntityName.equals(currentEntity)) {
                criteria = " (1=1) order by contactName asc";
                orderCriteria = " and (1=1) order by contactName asc";
            }
        } else if ("sortByCreatedOn".equals(sortOrder)) {
            criteria = accountCreatedCriteria;
            if (LocaleStrings.getString("newAccountWeek").equals(weekFilterValue)) {
                orderCriteria = " order by createdOn desc";
            } else {
                orderCriteria = " and " + accountCreatedCriteria;
            }
            if (contactEntityName.equals(currentEntity)) {
                criteria = " (1=1) order by createdOn desc";
                orderCriteria = " and (1=1) order by createdOn desc";
            }
        } else if ("sortByLastTime".equals(sortOrder)) {
            criteria = accountModifiedCriteria;
            if (LocaleStrings.getString("newAccountWeek").equals(weekFilterValue)) {
                orderCriteria = " order by modifiedOn desc";
            } else {
                orderCriteria = " and  " + accountModifiedCriteria;
            }
            if (contactEntityName.equals(currentEntity)) {
                criteria = " (1=1) order by modifiedOn desc";
                orderCriteria = " and (1=1) order by modifiedOn desc";
            }
        }

        // For example, saved criteria "(a=1)" in name order gives " ((a=1))  and owningHighSea {
        // is null } order by accountName asc".
        if (!StringUtils.isEmpty(criteriaFor(currentEntity))
                && ((accountEntityName.equals(currentEntity) && !StringUtils
                        .isEmpty(accountFilterText)) || (contactEntityName
                        .equals(currentEntity) && !StringUtils
                        .isEmpty(contactFilterText)))) {
            flag = true;
            criteria = " (" + criteriaFor(currentEntity) + ") " + orderCriteria;
        }

        // When a saved filter is already present, the popup clause is prefixed with " and ";
        // otherwise the popup clause itself takes the order suffix.
        if (!StringUtils.isEmpty(extraCriteria)) {
            if (flag == true) {
                flag = true;
                criteria = " (" + extraCriteria + ") and " + criteria;
            } else {
                flag = true;
                criteria = " (" + extraCriteria + ") " + orderCriteria;
            }
        }

        // For example, contact name order with no filters and letter "M" gives " (quickCode like
        // 'M%')  and (1=1) order by contactName asc". The "#" entry matches quickCodes that start
        // with any digit from 0 to 9.
        if (!StringUtils.isEmpty(headWord)) {
            String quickCode = " (quickCode like '" + headWord + "%') ";
            if ("#".equals(headWord)) {
                quickCode = " (quickCode like '0%' or quickCode like '1%' or quickCode like '2%' or quickCode like '3%' or quickCode like '4%' or quickCode like '5%' or quickCode like '6%' or quickCode like '7%' or quickCode like '8%' or quickCode like '9%') ";
            }
            if (flag == true) {
                criteria = quickCode + " and " + criteria;
            } else {
                criteria = quickCode + orderCriteria;
            }
        }
        return criteria;
    }

    /* 自定义筛选器查询列表 */
    private void loadMobileListFilters() {
        // One request fetches saved filters for both entities. The reply is a map from entity name
        // to its filters.
        RequestParams params = new RequestParams();
        params.put("entityNames", "Account,Contact");
        HttpUtils.sendRequest("mobileApp/queryMobileListFilter", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // An error reply only shows a toast, and mobileFilters stays null, so the
                        // menu shows only built-in items.
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(crmActivity,
                                    JsonUtils.getErrorMessage(response, ""));
                        } else {
                            mobileFilters = new HashMap<String, List<MobileListFilter>>();
                            Map<String, List<MobileListFilter>> data = JsonUtils
                                    .fromJson(
                                            response,
                                            new TypeToken<Map<String, List<MobileListFilter>>>() {
                                            });
                            mobileFilters = data;
                        }
                    }
                });
    }

    /* 搜索字段查询 */
    private void loadSearchFields(final int tabIdx) {
        // Uses the cached field list for the tab when there is one, and otherwise fetches it and
        // caches it. Either way the list is split into shown and hidden fields from the user's
        // saved choice, and the shown ones are built into inputs. The preference key is chosen
        // from the tabIndex field, while the cache slot and the fetched entity come from tabIdx.
        if (searchFieldsCache != null && searchFieldsCache.containsKey(tabIdx)
                && searchFieldsCache.get(tabIdx).size() > 0) {
            allSearchFields = searchFieldsCache.get(tabIdx);

            String searchFieldStr;
            if (tabIndex == 0) {
                searchFieldStr = searchFieldPrefs
                        .getString(WiseApplication.getUserId() + "accountSearchFields",
                                null);
            } else {
                searchFieldStr = searchFieldPrefs
                        .getString(WiseApplication.getUserId() + "contactSearchFields",
                                null);
            }
            ArrayList<CustomizableLayoutField> searchList = new ArrayList<CustomizableLayoutField>();
            ArrayList<CustomizableLayoutField> nosearchList = new ArrayList<CustomizableLayoutField>();
            if (searchFieldStr != null && searchFieldStr.length() > 0) {
                // Saved names are joined with "$$$"; each $ is escaped because split takes a
                // regex.
                String[] seachString = searchFieldStr.split("\\$\\$\\$");
                // The saved name order is the outer loop, so shown fields keep that order; for
                // example, "city$$$name" shows city before name.
                for (int i = 0; i < seachString.length; i++) {
                    for (int k = 0; k < allSearchFields.size(); k++) {
                        if (seachString[i].equals(allSearchFields.get(k)
                                .getFieldName())) {
                            searchList.add(allSearchFields.get(k));
                        } else if (!nosearchList.contains(allSearchFields.get(k))) {
                            nosearchList.add(allSearchFields.get(k));
                        }
                    }
                }
                // A field can be added to the hidden list on one pass before its own name matches
                // on a later pass; this drops it again.
                nosearchList.removeAll(searchList);
            } else {
                // Without a saved choice, the first five fields are shown and the rest hidden; for
                // example, 8 fields give 5 shown and 3 hidden.
                for (int i = 0; i < allSearchFields.size(); i++) {
                    if (i > 4) {
                        nosearchList.add(allSearchFields.get(i));
                    } else {
                        searchList.add(allSearchFields.get(i));
                    }
                }
            }
            accountSearchFields = searchList;
            accountNonSearchFields = nosearchList;
            buildFilterFields(accountSearchFields);
        } else {
            RequestParams params = new RequestParams();
            if (tabIdx == 0) {
                params.put("entity", "Account");
            } else {
                params.put("entity", "Contact");
            }
            HttpUtils.sendRequest(
                    "mobileApp/getSearchFieldsInMobile",
                    params, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            allSearchFields = JsonUtils
                                    .fromJson(
                                            response,
                                            new TypeToken<ArrayList<CustomizableLayoutField>>() {
                                            });
                            // Caches the fetched list for this tab, so later rebuilds of the popup
                            // skip the request.
                            searchFieldsCache.put(tabIdx, allSearchFields);

                            String tempAccountField;
                            if (AccountContactNewListFragment.this.tabIndex == 0) {
                                tempAccountField = searchFieldPrefs
                                        .getString(
                                                WiseApplication.getUserId()
                                                        + "accountSearchFields",
                                                null);
                            } else {
                                tempAccountField = searchFieldPrefs
                                        .getString(
                                                WiseApplication.getUserId()
                                                        + "contactSearchFields",
                                                null);
                            }

                            ArrayList<CustomizableLayoutField> searchList = new ArrayList<CustomizableLayoutField>();
                            ArrayList<CustomizableLayoutField> nosearchList = new ArrayList<CustomizableLayoutField>();

                            if (tempAccountField != null
                                    && tempAccountField.length() > 0) {
                                String[] str = tempAccountField.split("\\$\\$\\$");
                                for (int i = 0; i < str.length; i++) {
                                    for (int k = 0; k < allSearchFields.size(); k++) {
                                        if (str[i]
                                                .equals(allSearchFields
                                                        .get(k)
                                                        .getFieldName())) {
                                            searchList.add(allSearchFields
                                                    .get(k));
                                        } else if (!nosearchList
                                                .contains(allSearchFields
                                                        .get(k))) {
                                            nosearchList.add(allSearchFields
                                                    .get(k));
                                        }
                                    }
                                }
                                nosearchList.removeAll(searchList);
                            } else {
                                for (int i = 0; i < allSearchFields.size(); i++) {
                                    if (i > 4) {
                                        nosearchList.add(allSearchFields
                                                .get(i));
                                    } else {
                                        searchList.add(allSearchFields
                                                .get(i));
                                    }
                                }
                            }
                            accountSearchFields = searchList;
                            accountNonSearchFields = nosearchList;
                            buildFilterFields(accountSearchFields);
                        }

                    });
        }
    }

    /**
     * Turns each field into a filter input by type. PickList gives checkboxes; text-like types
     * give a text box; Date and DateTime give range pickers; Lookup gives a picker screen; numeric
     * types give a range; anything else gives a text box. The loop stops if the fragment has lost
     * its activity, because inflating needs it.
     */
    private void buildFilterFields(ArrayList<CustomizableLayoutField> customizableLayoutField) {
        List<String> pickListFieldNameList = new ArrayList<String>();
        StringBuffer fieldDataTemp = new StringBuffer();
        for (CustomizableLayoutField item : customizableLayoutField) {
            if (getActivity() == null) {
                break;
            }
            // This test is case-sensitive, unlike the others, so a type such as "picklist" gets a
            // text input instead.
            if (item.getFieldType().equals("PickList")) {
                fieldDataTemp.append(item.getFieldName() + ",");
                pickListFieldNameList.add(item.getFieldName());
                // The entries must be stored before addMultiPickListFilter, which reads them back
                // by field name.
                pickListEntries.put(item.getFieldName(),
                        item.getListEntries());
                addMultiPickListFilter(item);
            } else if ("phone".equalsIgnoreCase(item.getFieldType()) || "qq".equalsIgnoreCase(item.getFieldType()) || "weibo".equalsIgnoreCase(item.getFieldType())
                    || "wechat"
                            .equalsIgnoreCase(item
                                    .getFieldType())
                    || "url".equalsIgnoreCase(item
                            .getFieldType())
                    || "email".equalsIgnoreCase(item
                            .getFieldType()) || "Text".equalsIgnoreCase(item.getFieldType()) || "location"
                                    .equalsIgnoreCase(item
                                            .getFieldType())
                    || "TextArea".equalsIgnoreCase(item
                            .getFieldType())) {
                addTextFilter(item);
            } else if ("Date"
                    .equalsIgnoreCase(item.getFieldType())) {
                addDateFilter(item, false);
            } else if ("DateTime".equalsIgnoreCase(item
                    .getFieldType())) {
                addDateFilter(item, true);
            } else if ("Lookup".equalsIgnoreCase(item
                    .getFieldType())) {
                addLookupFilter(item);
            } else if ("int"
                    .equalsIgnoreCase(item.getFieldType())
                    || "decimal".equalsIgnoreCase(item
                            .getFieldType())
                    || "money".equalsIgnoreCase(item
                            .getFieldType())
                    || "percent".equalsIgnoreCase(item
                            .getFieldType())) {
                // Numeric types get a collapsible number range, not a pick list.
                addPickListFilter(item);
            } else {
                addTextFilter(item);
            }
        }
    }

    /**
     * Builds a collapsible header for a numeric field and puts a number range inside it; tapping
     * the header shows or hides the range.
     */
    private void addPickListFilter(final CustomizableLayoutField item) {
        View pickListLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);
        TextView pickListFilterName = (TextView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_tv);// 字段名称
        ImageView pickListFilterArrow = (ImageView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_arrow);// 上下箭头
        LinearLayout pickListFilterContentLayout = (LinearLayout) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_content_lay);// 内容布局
        pickListFilterName.setText(item.getDisplayLabel());
        setIconDrawable(pickListFilterArrow, Iconify.IconValue.fa_angle_down);
        filterContentLayout.addView(pickListLayoutView);
        addNumberFilter(item.getFieldName(), pickListFilterContentLayout);
        pickListLayoutView.setOnClickListener(new FilterToggleListener(
                pickListFilterContentLayout, pickListFilterArrow));
    }

    /**
     * Registers the start and end inputs by field name. applyFilterSelection turns them into
     * unquoted "(f > start)" and "(f <= end)" clauses, so the text must be a valid number for the
     * server.
     */
    private void addNumberFilter(final String fieldName, final LinearLayout pickListFilterContentLayout) {
        View startLayoutView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);
        final EditText startTime = (EditText) startLayoutView.findViewById(R.id.custom_filter_view_start_time_tv);// 起始值输入框
        final EditText endTime = (EditText) startLayoutView.findViewById(R.id.custom_filter_view_end_time_tv);// 结束值输入框
        RelativeLayout startLay = (RelativeLayout) startLayoutView.findViewById(R.id.custom_filter_view_start_time_lay);// 起始值布局
        RelativeLayout endLay = (RelativeLayout) startLayoutView.findViewById(R.id.custom_filter_view_end_time_lay);// 结束值布局
        pickListFilterContentLayout.addView(startLayoutView);// 添加内容布局
        numberStartViews.put(fieldName, startTime);
        numberEndViews.put(fieldName, endTime);
        startLay.setOnClickListener(new View.OnClickListener() {// 点击起始值时弹出键盘
            @Override
            public void onClick(View v) {
                startTime.requestFocus();
                showSoftKeyboard(crmActivity, startTime);
            }
        });
        endLay.setOnClickListener(new View.OnClickListener() {// 点击结束值时弹出键盘
            @Override
            public void onClick(View v) {
                endTime.requestFocus();
                showSoftKeyboard(crmActivity, endTime);
            }
        });
    }

    /**
     * The text box opens LookupEntityListActivity with request 2000 on touch-down. The choice
     * comes back with resultCode 2001, and onActivityResult fills the text and lookupIds.
     */
    private void addLookupFilter(final CustomizableLayoutField item) {
        View lookupLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.generic_list_fragment_filter_text_build_layout, null);
        TextView lookupFilterName = (TextView) lookupLayoutView
                .findViewById(R.id.generic_filter_text_type_tv);
        EditText lookupFilterInput = (EditText) lookupLayoutView
                .findViewById(R.id.generic_filter_activity_text_type_area_et);
        lookupFilterName.setText(item.getDisplayLabel());
        filterContentLayout.addView(lookupLayoutView);
        lookupViews.put(item.getFieldName(), lookupFilterInput);
        lookupFilterInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(v.getContext(),
                            LookupEntityListActivity.class);
                    intent.putExtra("field", item.getFieldName());// 字段名
                    intent.putExtra("lookupEntity", item.getLookupEntity());// lookup关联entity
                    intent.putExtra("lookupShowFields",
                            item.getLookupShowFields());// lookup关联entity的查询字段
                    intent.putExtra("fieldMapping",
                            (Serializable) item.getFieldMapping());// 字段映射关系
                    intent.putExtra("EntityName", currentEntity);
                    startActivityForResult(intent,
                            2000);
                }
                // Returning false lets the EditText handle the touch as well.
                return false;
            }
        });
    }

    /**
     * Builds a collapsible header with a start/end date range. isDateTime decides whether the
     * pickers also ask for a time.
     */
    private void addDateFilter(final CustomizableLayoutField item, final boolean isDateTime) {
        View pickListLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);
        TextView pickListFilterName = (TextView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_tv);// 字段名称
        ImageView pickListFilterArrow = (ImageView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_arrow);// 上下箭头
        LinearLayout pickListFilterContentLayout = (LinearLayout) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_content_lay);// 内容布局
        TextView pickListFilterText = (TextView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_content);
        pickListFilterName.setText(item.getDisplayLabel());
        setIconDrawable(pickListFilterArrow, Iconify.IconValue.fa_angle_down);
        filterContentLayout.addView(pickListLayoutView);
        if (isDateTime) {
            addDateTimeRow(item.getFieldName(),
                    pickListFilterContentLayout, true);
        } else {
            addDateTimeRow(item.getFieldName(),
                    pickListFilterContentLayout, false);
        }
        pickListLayoutView.setOnClickListener(new FilterToggleListener(
                pickListFilterContentLayout, pickListFilterArrow));
    }

    /**
     * Tapping a side opens the picker, which writes into that EditText and shows its clear button.
     * The clear buttons hide themselves and empty the text. applyFilterSelection quotes the values
     * into "(f > 'start')" and "(f <= 'end')".
     */
    private void addDateTimeRow(final String fieldName, final LinearLayout pickListFilterContentLayout, final boolean isDateTime) {// isDateTime为ture则显示时间
        View startLayoutView = LayoutInflater
                .from(getActivity())
                .inflate(
                        R.layout.list_fragment_custom_filter_datetime_build_layout,
                        null);
        final EditText startTime = (EditText) startLayoutView.findViewById(R.id.custom_filter_view_start_time_tv);// 开始时间布局
        final ImageView startTimeClearBtn = (ImageView) startLayoutView.findViewById(R.id.custom_filter_view_start_time_clear_btn);
        final EditText endTime = (EditText) startLayoutView.findViewById(R.id.custom_filter_view_end_time_tv);// 结束时间布局
        final ImageView endTimeClearBtn = (ImageView) startLayoutView
                .findViewById(R.id.custom_filter_view_end_time_clear_btn);
        RelativeLayout startLay = (RelativeLayout) startLayoutView
                .findViewById(R.id.custom_filter_view_start_time_lay);// 开始时间布局
        RelativeLayout endLay = (RelativeLayout) startLayoutView
                .findViewById(R.id.custom_filter_view_end_time_lay);// 结束时间布局
        pickListFilterContentLayout.addView(startLayoutView);// 添加内容布局
        dateStartViews.put(fieldName, startTime);
        dateEndViews.put(fieldName, endTime);
        startLay.setOnClickListener(new View.OnClickListener() {// 添加开始时间点击事件
            @Override
            public void onClick(View v) {
                DatePickerUtils.showDateTimePicker(
                        crmActivity, isDateTime,
                        startTime);
                startTimeClearBtn.setVisibility(View.VISIBLE);
            }
        });
        startTimeClearBtn.setOnClickListener(new View.OnClickListener() {// 开始时间清空
                    @Override
                    public void onClick(View v) {
                        startTimeClearBtn.setVisibility(View.INVISIBLE);
                        startTime.setText("");
                    }
                });
        endLay.setOnClickListener(new View.OnClickListener() {// 添加结束时间点击事件
            @Override
            public void onClick(View v) {
                DatePickerUtils.showDateTimePicker(crmActivity, isDateTime, endTime);
                endTimeClearBtn.setVisibility(View.VISIBLE);
            }
        });
        endTimeClearBtn.setOnClickListener(new View.OnClickListener() {// 结束时间清空
                    @Override
                    public void onClick(View v) {
                        endTimeClearBtn.setVisibility(View.INVISIBLE);
                        endTime.setText("");
                    }
                });
    }

    /**
     * Adds one checkbox row per entry, all unchecked, and registers the content layout so
     * resetFilters can reset the icons. A field with no entries still gets a checked-state map but
     * no layout registration.
     */
    private void addMultiPickListFilter(final CustomizableLayoutField item) {
        View pickListLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);
        TextView pickListFilterName = (TextView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_tv);// 字段名称
        ImageView pickListFilterArrow = (ImageView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_arrow);// 上下箭头
        LinearLayout pickListFilterContentLayout = (LinearLayout) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_content_lay);// 内容布局
        TextView pickListFilterText = (TextView) pickListLayoutView
                .findViewById(R.id.generic_filter_activity_type_content);
        pickListFilterName.setText(item.getDisplayLabel());
        setIconDrawable(pickListFilterArrow, Iconify.IconValue.fa_angle_down);
        filterContentLayout.addView(pickListLayoutView);
        Map<Integer, Boolean> statusMap = new HashMap<Integer, Boolean>();
        for (int i = 0; i < pickListEntries.get(item.getFieldName()).size(); i++) {
            statusMap.put(i, false);
            addPickListItem(item.getFieldName(),
                    pickListFilterContentLayout, i);
            pickListLayouts.put(item.getFieldName(),
                    pickListFilterContentLayout);
        }
        pickListChecked.put(item.getFieldName(), statusMap);
        pickListLayoutView.setOnClickListener(new FilterToggleListener(
                pickListFilterContentLayout, pickListFilterArrow));
    }

    /**
     * The row tag is "field,value", which togglePickListItem splits to build its clause.
     */
    private void addPickListItem(final String fieldName, LinearLayout pickListFilterContentLayout, final int i) {
        View pickListItemView = LayoutInflater.from(getActivity()).inflate(
                R.layout.account_filter_item_view, null);
        TextView pickListItemName = (TextView) pickListItemView
                .findViewById(R.id.account_filter_item_tv);
        ImageView pickListItemCheckBox = (ImageView) pickListItemView
                .findViewById(R.id.account_filter_item_btn);// 单复选
        pickListItemName.setText(pickListEntries.get(fieldName).get(i).getLabel());
        setIconDrawable(pickListItemCheckBox, Iconify.IconValue.fa_square_o);
        pickListItemView.setTag(fieldName + ","
                + pickListEntries.get(fieldName).get(i).getValue());
        pickListFilterContentLayout.addView(pickListItemView);
        pickListItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePickListItem(v, fieldName, i);
            }
        });
    }

    /**
     * Hides the keyboard, flips the row's check state and adds or removes the clause in the
     * field's set. For example, tag "status,2" gives "(status =2)". Only the text between the
     * first and second comma is used as the value.
     */
    private void togglePickListItem(final View pickItemView, final String fieldName, final int position) {
        hideSoftKeyboard(pickItemView);
        String tagValue = (String) pickItemView.getTag();
        String entityValue = tagValue.split(",")[1];
        Set<String> item = selectedPickValues.get(fieldName);
        Set<String> list = new HashSet<String>();
        // Reuses the field's existing set when it is not empty, so picks build up across taps.
        if (item != null && item.size() > 0) {
            list = item;
        }
        if (tagValue.split(",")[0].equals(fieldName)) {
            boolean status = updatePickListState(pickItemView, fieldName, position);
            if (status) {
                list.add("(" + fieldName + " =" + entityValue + ")");
            } else {
                list.remove("(" + fieldName + " =" + entityValue + ")");
            }
        }
        selectedPickValues.put(fieldName, list);
    }

    /**
     * Reads the stored state for this position, flips it, stores it back and swaps the icon. The
     * new state is returned; true means now checked.
     */
    private boolean updatePickListState(View pickListItemView, String fieldName, int position) {
        ImageView pickListItemCheckBox = (ImageView) pickListItemView
                .findViewById(R.id.account_filter_item_btn);// 单复选
        itemChecked = pickListChecked.get(fieldName).get(position);
        if (!itemChecked == true) {
            setIconDrawable(pickListItemCheckBox, Iconify.IconValue.fa_check_square_o);
            itemChecked = true;
            pickListChecked.get(fieldName).put(position, itemChecked);
        } else {
            setIconDrawable(pickListItemCheckBox, Iconify.IconValue.fa_square_o);
            itemChecked = false;
            pickListChecked.get(fieldName).put(position, itemChecked);
        }
        return itemChecked;
    }

    /**
     * A "multi" field gets a non-focusable box that opens a multi-choice dialog and is registered
     * as a multi input. Every other type is a free-text input registered as text.
     */
    private void addTextFilter(final CustomizableLayoutField item) {
        View textLayoutView = LayoutInflater
                .from(getActivity())
                .inflate(
                        R.layout.generic_list_fragment_filter_text_build_layout,
                        null);
        TextView textFilterName = (TextView) textLayoutView
                .findViewById(R.id.generic_filter_text_type_tv);
        final EditText textFilterInput = (EditText) textLayoutView
                .findViewById(R.id.generic_filter_activity_text_type_area_et);
        textFilterName.setText(item.getDisplayLabel());
        filterContentLayout.addView(textLayoutView);
        if ("multi".equals(item.getFieldType())) {
            multiFilterViews.put(item.getFieldName(), textFilterInput);
            textFilterInput.setFocusable(false);
            textFilterInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Option> optionItems = item.getOptionItems();
                    // The box's current comma-separated text decides which options start checked.
                    List<String> originalEntityValue = Arrays
                            .asList(textFilterInput.getText().toString()
                                    .split(","));
                    showMultiChoiceDialog(
                            getActivity(), textFilterInput,
                            item.getFieldName(),
                            optionItems,
                            originalEntityValue);
                }
            });
        } else {
            textFilterViews.put(item.getFieldName(), textFilterInput);
        }
    }

    /**
     * Shows option labels with those already in the box prechecked; with no options, a single
     * "noOptions" item appears. The dialog's ListView is stored by field before it is shown so the
     * confirm handler can read it. On confirm, checked labels are joined with commas, and the
     * placeholder is never written to the box.
     */
    private void showMultiChoiceDialog(final Context context, final EditText et,
            final String fieldName,
            List<Option> options,
            List<String> originalEntityValue) {
        String[] choices;
        boolean[] isChecks;
        if (options.size() <= 0) {
            choices = new String[]{LocaleStrings.getString("noOptions")};
            isChecks = new boolean[]{false};
        } else {
            List<String> temp = new ArrayList<String>();
            isChecks = new boolean[options.size()];
            int i = 0;
            for (Option option : options) {
                temp.add(option.getLabel());
                if (originalEntityValue.contains(option.getLabel())) {
                    isChecks[i] = true;
                } else {
                    isChecks[i] = false;
                }
                i++;
            }
            choices = temp.toArray(new String[0]);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("请选择：")
                .setMultiChoiceItems(choices, isChecks,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        })
                .setPositiveButton(LocaleStrings.getString("btnConfirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputValue = "";
                        ListView listView = multiChoiceLists.get(fieldName);
                        final int count = listView.getCount();
                        // Collects checked labels in list order; for example, A and C checked give
                        // "A,C" once the trailing comma is cut.
                        for (int pos = 0; pos < count; pos++) {
                            if (listView.getCheckedItemPositions().get(pos)) {
                                inputValue += listView.getAdapter().getItem(pos) + ",";
                            }
                        }
                        if (listView.getCheckedItemPositions().size() > 0) {
                            inputValue = inputValue.length() > 0 ? inputValue.substring(0, inputValue.length() - 1) : inputValue;
                            if (!LocaleStrings.getString("noOptions").equals(inputValue)) {
                                et.setText(inputValue);
                            }
                        } else if (listView.getCheckedItemPositions().size() <= 0) {
                            ToastUtils.showToast(context, LocaleStrings.getString("noOptionsSelected"));
                        }
                    }
                })
                .setNegativeButton(LocaleStrings.getString("btnCancel"), null)
                .create();
        multiChoiceLists.put(fieldName, alertDialog.getListView());
        alertDialog.show();
    }

    /**
     * Builds one clause per filled input and joins them with " and " into extraCriteria, then
     * reloads page one and closes the popup. If nothing is filled it only shows a toast, leaving
     * extraCriteria and the popup as they were.
     */
    private void applyFilterSelection() {
        StringBuffer sb = new StringBuffer();
        List<String> filterData = new ArrayList<String>();

        /* 下拉列表筛选器 **/
        for (String pl_fieldName : selectedPickValues.keySet()) {
            // A field's picks are joined with " or " in the set's iteration order; for example,
            // two checked statuses give "((status =1) or (status =2))".
            if (selectedPickValues.get(pl_fieldName).size() > 0) {
                sb.delete(0, sb.length());
                sb.append("(");
                for (String fieldNameWithValues : selectedPickValues
                        .get(pl_fieldName)) {
                    sb.append(fieldNameWithValues + " or ");
                }
                // Removes the trailing " or ", which is 4 characters.
                sb.delete(sb.length() - 4, sb.length());
                sb.append(")");
                filterData.add(sb.toString());
            }

        }

        /* 文字输入筛选器 **/
        for (String pl_fieldName : textFilterViews.keySet()) {
            String pl_fieldValue = textFilterViews.get(pl_fieldName).getText()
                    .toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                sb.delete(0, sb.length());
                sb.append("(");
                // Single quotes are doubled so a value such as O'Neil becomes 'O''Neil' inside the
                // like pattern.
                sb.append(pl_fieldName + " like '%" + pl_fieldValue.replace("'", "''") + "%'");
                sb.append(")");
                filterData.add(sb.toString());
            }
        }

        /* 多选选项筛选器 */
        for (String pl_fieldName : multiFilterViews.keySet()) {
            String pl_fieldValue = multiFilterViews.get(pl_fieldName).getText()
                    .toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                // Every chosen option must appear; for example, "A,C" gives "((f like '%A%') and
                // (f like '%C%'))".
                String[] split = pl_fieldValue.split(",");
                StringBuffer splitSb = new StringBuffer();
                for (int i = 0; i < split.length; i++) {
                    if (i > 0) {
                        splitSb.append(" and ");
                    }
                    splitSb.append("(");
                    splitSb.append(pl_fieldName + " like '%" + split[i].replace("'", "''") + "%'");
                    splitSb.append(")");
                }
                filterData.add("(" + splitSb.toString() + ")");
            }
        }

        /* 查询开始时间筛选器 **/
        for (String pl_fieldName : dateStartViews.keySet()) {
            String pl_fieldValue = dateStartViews.get(pl_fieldName).getText()
                    .toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                sb.delete(0, sb.length());
                // Dates are quoted and compared with a strict lower bound and an inclusive upper
                // bound.
                sb.append("(" + pl_fieldName + " > '" + pl_fieldValue + "')");
                filterData.add(sb.toString());
            }
        }

        /* 查询结束时间筛选器 **/
        for (String pl_fieldName : dateEndViews.keySet()) {
            String pl_fieldValue = dateEndViews.get(pl_fieldName).getText()
                    .toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                sb.delete(0, sb.length());
                sb.append("(" + pl_fieldName + " <= '" + pl_fieldValue + "')");
                filterData.add(sb.toString());
            }
        }

        /* 查询lookup筛选器 **/
        for (String pl_fieldName : lookupIds.keySet()) {
            // Lookup filters use the stored id, not the displayed text, and compare it for
            // equality.
            String id = lookupIds.get(pl_fieldName);
            if (id != null && !"".equals(id)) {
                sb.delete(0, sb.length());
                sb.append("(" + pl_fieldName + " = '" + id + "')");
                filterData.add(sb.toString());
            }
        }

        /* 查询number筛选器 **/
        for (String pl_fieldName : numberStartViews.keySet()) {
            String pl_fieldValue = numberStartViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                sb.delete(0, sb.length());
                sb.append("(" + pl_fieldName + " > " + pl_fieldValue + ")");
                filterData.add(sb.toString());
            }
        }

        for (String pl_fieldName : numberEndViews.keySet()) {
            String pl_fieldValue = numberEndViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                sb.delete(0, sb.length());
                sb.append("(" + pl_fieldName + " <= " + pl_fieldValue + ")");
                filterData.add(sb.toString());
            }
        }

        sb.delete(0, sb.length());
        for (String fieldNameWithValues_1 : filterData) {
            sb.append(fieldNameWithValues_1 + " and ");
        }
        if (sb.length() != 0) {
            // Removes the trailing " and ", which is 5 characters, then marks the filter button
            // blue to show a filter is active.
            sb.delete(sb.length() - 5, sb.length());
            filterButtonText.setTextColor(getResources().getColor(R.color.baby_blue));
            LogUtils.log("12345", sb.toString());
            extraCriteria = sb.toString();
            // The target list follows tabIndex, so the clause goes to the tab the popup was built
            // for.
            if (tabIndex == 0) {
                loadAccounts(buildQueryCriteria((String) null), true, false);
            } else {
                loadContacts(buildQueryCriteria((String) null), true, false);
            }
            filterPopup.dismiss();
        } else {
            ToastUtils.showToast(getActivity(), LocaleStrings.getString("pleaseSelectFilter"));
        }
    }

    /**
     * Resets every filter input: new all-false check maps for PickList fields, unchecked icons, no
     * picks, empty text, date, number and lookup boxes, and no lookup ids. It does not touch
     * extraCriteria; the clear handler resets that itself.
     */
    private void resetFilters() {
        pickListChecked.clear();
        for (CustomizableLayoutField searchField : accountSearchFields) {
            if (searchField.getFieldType().equals("PickList")) {
                Map<Integer, Boolean> statusMap = new HashMap<Integer, Boolean>();
                // Expects pickListEntries to hold every PickList field in the shown list, which
                // buildFilterFields guarantees when it builds them.
                for (int i = 0; i < pickListEntries.get(searchField.getFieldName()).size(); i++) {
                    statusMap.put(i, false);
                }
                pickListChecked.put(searchField.getFieldName(), statusMap);
            }
        }
        for (String pl_fieldName : pickListLayouts.keySet()) {
            for (int i = 0; i < pickListLayouts.get(pl_fieldName).getChildCount(); i++) {
                setIconDrawable((ImageView) pickListLayouts.get(pl_fieldName)
                        .getChildAt(i).findViewById(R.id.account_filter_item_btn),
                        Iconify.IconValue.fa_square_o);
            }
        }

        selectedPickValues.clear();

        for (String pl_fieldName : textFilterViews.keySet()) {
            String pl_fieldValue = textFilterViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                textFilterViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : multiFilterViews.keySet()) {
            String pl_fieldValue = multiFilterViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                multiFilterViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : dateStartViews.keySet()) {
            String pl_fieldValue = dateStartViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                dateStartViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : dateEndViews.keySet()) {
            String pl_fieldValue = dateEndViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                dateEndViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : numberStartViews.keySet()) {
            String pl_fieldValue = numberStartViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                numberStartViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : numberEndViews.keySet()) {
            String pl_fieldValue = numberEndViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                numberEndViews.get(pl_fieldName).setText("");
            }
        }

        for (String pl_fieldName : lookupViews.keySet()) {
            String pl_fieldValue = lookupViews.get(pl_fieldName).getText().toString();
            if (pl_fieldValue != null && !"".equals(pl_fieldValue)) {
                lookupViews.get(pl_fieldName).setText("");
            }
        }
        lookupIds.clear();
    }

    /* 查询创建权限 */
    private void checkCreatePrivileges() {
        // Sends the two privilege codes as a JSON list. The reply maps each code to a flag, and
        // the entries keyed 601 and 101 become the contact and account create flags.
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_CONTACT.getCode());
        pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
        RequestParams pCodeListParams = new RequestParams();
        pCodeListParams.put("pCodeList",
                JsonUtils.toJson(pCodeList));
        HttpUtils.sendRequest("mobileApp/checkPrivileges",
                pCodeListParams, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("AsyncHttpClient", response);
                        if (JsonUtils
                                .isError(response)) {
                            Toast.makeText(
                                    crmActivity,
                                    JsonUtils
                                            .getErrorMessage(response,
                                                    ""),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Map<Integer, Boolean> entities = JsonUtils
                                    .fromJson(
                                            response,
                                            new TypeToken<Map<Integer, Boolean>>() {
                                            });
                            canCreateContact = entities
                                    .get(601);
                            canCreateAccount = entities
                                    .get(101);
                        }
                    }
                });
    }

    /* 加载画字体图标 */
    private void setIconDrawable(ImageView view, Iconify.IconValue fontawesomeText) {
        // Each call makes a new 32 dp dark-gray icon with alpha 200 and sets it as the view's
        // background; the field keeps only the latest one.
        iconDrawable = new IconDrawable(crmActivity, fontawesomeText);
        iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32)
                .setAlpha(200);
        view.setBackgroundDrawable(iconDrawable);
    }

    /**
     * Returns "" when the entity has no stored criteria, which buildQueryCriteria treats as no
     * saved filter.
     */
    private String criteriaFor(final String key) {
        String criteria = "";
        if (criteriaByEntity != null
                && criteriaByEntity.containsKey(key)) {
            criteria = criteriaByEntity.get(key);
        }
        return criteria;
    }

    /**
     * Recreates the map if it is null, then overwrites any earlier criteria for the entity.
     */
    private void putCriteria(final String key, String criteria) {
        if (criteriaByEntity == null) {
            criteriaByEntity = new HashMap<String, String>();
        }
        criteriaByEntity.put(key, criteria);
    }

    /**
     * Reads the user's saved order and falls back to "sortByName". searchFieldPrefs must already
     * be open, as it is in onActivityCreated.
     */
    private String loadOrderPreference() {
        String key = WiseApplication.getUserId() + "accountOrderBy";
        return searchFieldPrefs.getString(key, "sortByName");

    }

    /**
     * commit writes synchronously, so the saved order is stored before the reload that follows it.
     */
    private void saveOrderPreference(String order) {
        String key = WiseApplication.getUserId() + "accountOrderBy";
        searchFieldEditor.putString(key, order.toString());
        searchFieldEditor.commit();
    }

    /**
     * Asks the input method to show the keyboard for the focused view. The callers request focus
     * first.
     */
    public static void showSoftKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * Uses the view's window token, so the view has to be attached to a window.
     */
    private void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) crmActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Looks up the platform's status_bar_height dimension in pixels. It is used to place the
     * filter popup and to size its height.
     */
    private int getStatusBarHeight() {
        Resources res = crmActivity.getResources();
        int heightResId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(heightResId);
    }

    /** 展开或收起客户下的联系人 */
    class AccountGroupToggleListener implements ItemClickListener {
        @Override
        public void onClick(View v, Map<String, String> dataMapObj) {
            // indexOf uses Map.equals, so the group index is that of the first row with equal
            // content. A group with no contacts only gets a toast.
            int index = accountList.indexOf(dataMapObj);
            if (contactsByAccount.get(dataMapObj.get("accountId")).size() > 0) {
                if (accountListView.isGroupExpanded(index)) {
                    accountListView.collapseGroup(index);
                } else {
                    accountListView.expandGroup(index);
                }
            } else {
                ToastUtils.showToast(v.getContext(), LocaleStrings.getString("noRelatedContact"));
            }
        }
    }

    /**
     * One instance per collapsible header, each with its own expanded flag. The flag starts false,
     * so the first tap always shows the content and switches the arrow to point up.
     */
    class FilterToggleListener implements View.OnClickListener {
        private LinearLayout contentLayout;
        private ImageView arrowIcon;
        private boolean expanded = false;

        public FilterToggleListener(LinearLayout contentLayout, ImageView arrowIcon) {
            this.contentLayout = contentLayout;
            this.arrowIcon = arrowIcon;
        }

        @Override
        public void onClick(View v) {
            if (expanded) {
                contentLayout.setVisibility(View.GONE);
                setIconDrawable(arrowIcon, Iconify.IconValue.fa_angle_down);
                expanded = false;
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                setIconDrawable(arrowIcon, Iconify.IconValue.fa_angle_up);
                expanded = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The branches are tested in order and only the first match runs. The request-specific
        // reload branches use custom result codes, so the general RESULT_OK branch does not take
        // their results.
        super.onActivityResult(requestCode, resultCode, intent);
        // A 2001 result from any request is treated as a lookup pick. The display text and id are
        // stored only for the matching field, and only when the id is not empty.
        if (resultCode == 2001) {
            String field = intent.getStringExtra("field");
            String id = intent.getStringExtra("idValue");
            String selectedValue = intent.getStringExtra("fieldValue");
            @SuppressWarnings("unchecked")
            HashMap<String, String> hashMap = (HashMap<String, String>) intent.getSerializableExtra("backfillData");
            for (String key : lookupViews.keySet()) {
                if (key.equals(field) && id != null && !"".equals(id)) {
                    lookupViews.get(key).setText(selectedValue);// 查询时候显示文本
                    lookupIds.put(key, id);
                }
            }
        } else if (requestCode == 2000 && resultCode == Activity.RESULT_CANCELED) {// 取消lookup选择时不做处理
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Handles the add-items result: it saves the chosen field names for the page type,
            // splits the fields into shown and hidden lists, empties all input registries and
            // rebuilds the popup content from the returned list.
            StringBuffer searchString = new StringBuffer();
            @SuppressWarnings("unchecked")
            ArrayList<CustomizableLayoutField> searchList = (ArrayList<CustomizableLayoutField>) intent.getSerializableExtra("backFieldsList");
            boolean isAccountPage = intent.getBooleanExtra("isAccountPage", false);
            for (CustomizableLayoutField field : searchList) {
                searchString.append(field.getFieldName() + "$$$");
            }
            // More than three characters means at least one name was added, so the trailing "$$$"
            // is cut; for example, name and city give "name$$$city". An empty choice stores "" and
            // shows a toast.
            if (searchString.length() > 3) {
                searchString.delete(searchString.length() - 3, searchString.length());
            } else {
                searchString.append("");
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("currFilterSetIsEmpty"));
            }
            if (isAccountPage) {
                searchFieldEditor.putString(WiseApplication.getUserId()
                        + "accountSearchFields",
                        searchString.toString());
            } else {
                searchFieldEditor.putString(WiseApplication.getUserId()
                        + "contactSearchFields",
                        searchString.toString());
            }
            searchFieldEditor.commit();
            ArrayList<CustomizableLayoutField> temp = new ArrayList<CustomizableLayoutField>();
            ArrayList<CustomizableLayoutField> nosearchList = new ArrayList<CustomizableLayoutField>();
            for (CustomizableLayoutField field : searchList) {
                for (int i = 0; i < allSearchFields.size(); i++) {
                    if (field.getFieldName().equals(allSearchFields.get(i).getFieldName())) {
                        temp.add(allSearchFields.get(i));
                    } else if (!nosearchList.contains(allSearchFields.get(i))) {
                        nosearchList.add(allSearchFields.get(i));
                    }
                }
            }
            nosearchList.removeAll(temp);
            accountSearchFields = temp;
            accountNonSearchFields = nosearchList;
            // When nothing was chosen, every field goes to the hidden list.
            if (searchList.size() == 0) {
                accountNonSearchFields.addAll(allSearchFields);
            }
            // Registries and views are emptied before buildFilterFields so no old input stays
            // registered or visible. pickListEntries is refilled for the new PickList fields.
            pickListEntries.clear();
            pickListChecked.clear();
            pickListLayouts.clear();
            textFilterViews.clear();
            multiFilterViews.clear();
            dateStartViews.clear();
            dateEndViews.clear();
            numberStartViews.clear();
            numberEndViews.clear();
            lookupViews.clear();
            lookupIds.clear();
            selectedPickValues.clear();

            filterContentLayout.removeAllViews();
            buildFilterFields(searchList);
        } else if (resultCode == Activity.RESULT_OK) {
            // Any other OK result opens VCardInfoActivity with column 1 of the first row returned
            // for vcardUri as the path.
            Cursor cursor = crmActivity.getContentResolver().query(vcardUri, null, null, null, null);
            cursor.moveToFirst();
            String vcardPath = cursor.getString(1);
            Intent detail = new Intent(crmActivity, VCardInfoActivity.class);
            detail.putExtra("path", vcardPath);
            startActivity(detail);
        } else if (requestCode == 2012 && resultCode == 2011) {
            reloadCurrentList();
        } else if (requestCode == 2014 && resultCode == 2013) {
            reloadCurrentList();
        } else if (requestCode == 2017 && resultCode == 2015) {
            reloadCurrentList();
        } else if (requestCode == 2017 && resultCode == 2016) {
            reloadCurrentList();
        } else if (resultCode == 6000) {
            reloadCurrentList();
        }

    }

    /**
     * Resets the current tab's offset to 0 and reloads page one as a refresh, keeping the active
     * filters and sort.
     */
    private void reloadCurrentList() {
        if ("Account".equals(currentEntity)) {
            accountRequestParams.remove("firstResult");
            accountFirstResult = 0;
            accountRequestParams.put("firstResult",
                    String.valueOf(accountFirstResult));
            loadAccounts(buildQueryCriteria((String) null), true, false);
        } else if ("Contact".equals(currentEntity)) {
            contactRequestParams.remove("firstResult");
            contactFirstResult = 0;
            contactRequestParams.put("firstResult",
                    String.valueOf(contactFirstResult));
            loadContacts(buildQueryCriteria((String) null), true, false);
        }
    }

    /**
     * Adds the dial icon and the account-name control to each contact row. Dialing collects the
     * row's numbers and opens an action menu. The account name opens the account home page with
     * request 2012, unless the row has no account.
     */
    private void bindContactItemActions(DynamicListViewAdapter adapter) {
        Map<String, ItemClickListener> clickListenerMap = new HashMap<String, ItemClickListener>();
        clickListenerMap.put("ContactDLV$ivDial", new ItemClickListener() {
            @Override
            public void onClick(View v, Map<String, String> dataMapObj) {
                // Spaces are removed before the numbers are checked and split; homePhone is read
                // only when the row has that key.
                String mobilePhone = dataMapObj.get("mobilePhone") == null ? null : dataMapObj.get("mobilePhone").replace(" ", "");
                String phone = dataMapObj.get("phone") == null ? null : dataMapObj.get("phone").replace(" ", "");
                String homePhone = "";
                if (dataMapObj.containsKey("homePhone")) {
                    homePhone = dataMapObj.get("homePhone").replace(" ", "");
                }
                LogUtils.log("phone", mobilePhone + "=>" + phone + "=>" + homePhone);
                if ((mobilePhone == null || "".equals(mobilePhone)) &&
                        (homePhone == null || "".equals(homePhone)) &&
                        (phone == null || "".equals(phone))
                        ) {
                    ToastUtils.showToast(v.getContext(), LocaleStrings.getString("noPhoneInfo"));
                } else {
                    phoneActionMap = new HashMap<String, String>();
                    phoneActionList = new ArrayList<String>();
                    String[] phones = buildPhoneNumbers(mobilePhone, phone, homePhone);
                    showPhoneActionMenu(phoneActionList, phones, phoneActionMap, v);
                }
            }
        });
        clickListenerMap.put("ContactDLV$tvAccountId", new ItemClickListener() {
            @Override
            public void onClick(View v, Map<String, String> dataMapObj) {
                LogUtils.log("tvAccountId=dataMapObj", "" + dataMapObj.toString());
                if (dataMapObj.get("accountId") == null || "".equals(dataMapObj.get("accountId"))) {
                    Toast.makeText(crmActivity, LocaleStrings.getString("noBelongsToAccount"), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(crmActivity, AccountHomePageActivity.class);
                    intent.putExtra("accountId", dataMapObj.get("accountId-value"));
                    intent.putExtra("accountName", dataMapObj.get("accountId"));
                    intent.putExtra("pageStatus", "READONLYPAGE");
                    startActivityForResult(intent, 2012);
                    ActivityTransition.applyEnterAnimation(crmActivity);
                }
            }
        });
        adapter.setOnItemControlClickListenerMap(clickListenerMap);
    }

    /**
     * Joins the home, phone and mobile numbers in that order, turning separators (ASCII or
     * full-width comma, enumeration comma, backslash, slash, pipe) into commas, and splits on
     * commas. An 11-digit number starting with 1 gets call and SMS entries; any other number gets
     * call only. For example, phone "5550100" and mobile "12345678901" give phoneCall0, phoneCall1
     * and phoneSms1.
     */
    private String[] buildPhoneNumbers(String mobilePhone, String phone, String homePhone) {
        String phoneString = "";
        String preMark = "";
        if (homePhone != null && !"".equals(homePhone)) {
            homePhone = homePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
            preMark = phoneString != "" ? "," : "";
            phoneString += preMark + homePhone;
        }
        if (phone != null && !"".equals(phone)) {
            phone = phone.replaceAll("[,|，|、|\\\\|\\/]", ",");
            preMark = phoneString != "" ? "," : "";
            phoneString += preMark + phone;
        }
        if (mobilePhone != null && !"".equals(mobilePhone)) {
            mobilePhone = mobilePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
            preMark = phoneString != "" ? "," : "";
            phoneString += preMark + mobilePhone;
        }
        String[] numbers = phoneString.toString().split(",");
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i].matches("^(1[0-9])\\d{9}$")) {// 匹配手机号
                phoneActionList.add(numbers[i] + "  " + LocaleStrings.getString("makeCall"));
                phoneActionList.add(numbers[i] + "  " + LocaleStrings.getString("sendMessage"));
                phoneActionMap.put("phoneCall" + i, numbers[i]);
                phoneActionMap.put("phoneSms" + i, numbers[i]);
            } else {
                phoneActionList.add(numbers[i] + "  " + LocaleStrings.getString("makeCall"));
                phoneActionMap.put("phoneCall" + i, numbers[i]);
            }
        }
        return numbers;
    }

    /**
     * Matches the tapped label to the number it starts with, then sends an SMS intent or dials
     * according to the label's ending. A number containing "****" is refused with a toast. If the
     * same number appears more than once, each copy runs the action.
     */
    private void showPhoneActionMenu(final ArrayList<String> phoneActionList, final String[] numbers, final Map<String, String> phoneActionMap, final View v) {
        ViewGroup anchor = (ViewGroup) crmActivity.findViewById(R.id.account_contact_list_activity_layout);
        QuickActionPopup.showList(v.getContext(), v, phoneActionList, null,
                new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        for (int i = 0; i < numbers.length; i++) {
                            // only the picked entry's number ("number  action")
                            if (!phoneActionList.get(position).startsWith(numbers[i] + "  ")) {
                                continue;
                            }
                            if (phoneActionList.get(position).endsWith(LocaleStrings.getString("sendMessage"))) {
                                String s1 = phoneActionMap.get("phoneSms" + i);
                                if (s1 != null && s1.contains("****")) {
                                    ToastUtils.showToast(crmActivity, LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));
                                    return;
                                }
                                Intent intent = new Intent(
                                        Intent.ACTION_SENDTO,
                                        Uri.parse("smsto:"
                                                + phoneActionMap
                                                        .get("phoneSms" + i)));
                                view.getContext()
                                        .startActivity(intent);
                            } else if (phoneActionList.get(position).endsWith(LocaleStrings.getString("makeCall"))) {
                                String s = phoneActionMap.get("phoneCall" + i);
                                if (s != null && s.contains("****")) {
                                    ToastUtils.showToast(crmActivity, LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));
                                    return;
                                }
                                dialPhoneNumber(phoneActionMap.get("phoneCall" + i), view);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to place the call and reacts to the first key found in the reply, in order:
     * error, nulltoken, nullNumber, cmdError, dialError, commonUser and success. Only commonUser
     * opens the system dialer, with ACTION_DIAL, so the user still confirms the call.
     */
    private void dialPhoneNumber(final String phoneNumber, final View v) {
        RequestParams params = new RequestParams();
        params.put("msgContent", phoneNumber);
        HttpUtils.sendRequest("Dial/dialWithMobile", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils
                                .isError(response)) {
                            ToastUtils.showToast(
                                    crmActivity,
                                    JsonUtils
                                            .getErrorMessage(response,
                                                    ""));
                        } else if (JsonUtils.hasKey(
                                response,
                                "nulltoken")) {// 获取不到53token
                            ToastUtils.showToast(crmActivity, LocaleStrings.getString("get53KFTokenFailed"));
                        } else if (JsonUtils.hasKey(
                                response,
                                "nullNumber")) {// 电话号码为空
                            ToastUtils.showToast(crmActivity, LocaleStrings.getString("PhomeNumberIsEmpty"));
                        } else if (JsonUtils.hasKey(
                                response,
                                "cmdError")) {// 拨打异常
                            String errorCode = JsonUtils
                                    .getString(
                                            response,
                                            "cmdError");
                            handleDialError(errorCode);
                        } else if (JsonUtils.hasKey(
                                response,
                                "dialError")) {// 拨打异常
                            String errorCode = JsonUtils
                                    .getString(
                                            response,
                                            "dialError");
                            handleDialError(errorCode);
                        } else if (JsonUtils.hasKey(
                                response,
                                "commonUser")) {// 普通用户需要自己拨打
                            Intent dailIntent = new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phoneNumber));
                            v.getContext().startActivity(
                                    dailIntent);
                        } else if (JsonUtils.hasKey(
                                response, "success")) {// 拨打成功
                        }
                    }
                });
    }

    /**
     * errorCode must be a decimal integer, because Integer.parseInt throws NumberFormatException
     * on anything else. Codes other than the ones listed show no message.
     */
    private void handleDialError(String errorCode) {
        switch (Integer.parseInt(errorCode)) {
            case 400:
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("requestError"));
                break;
            case 1000:// 被锁定
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("phoneButtonLocked"));
                break;
            case 413:// token获取失败
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("interfaceCallTokenFailed"));
                break;
            case 414:// token过期
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("interfaceCallTokenExpires"));
                break;
            case 502:
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("systemError"));
                break;
            case 1001:
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("phoneNumberNotFouned"));// 所拨打的号码不存在
                break;
            case 1002:
                ToastUtils.showToast(crmActivity, LocaleStrings.getString("callFailed"));// 呼叫失败
                break;
        }
    }
}
