/*
 * Shows one contact record as a home page: its configurable field layout, a horizontal strip of
 * related-record menus, optional audit-flow and work-flow bars, and a footer of actions. onCreate
 * reads the ids from the intent and loads the progress axis first; that callback triggers
 * loadCustomMenu, which builds the strip and then loads the contact layout. Work flow and three
 * privilege checks are requested separately. confirmDelete is the record id sent with requests,
 * loadLayout is the selected strip index, and the can* flags gate actions. Child screens report
 * back through onActivityResult, which reselects a menu or reloads work-flow or audit data.
 */
package com.velnorel.privatization.activity.crm.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.MultiUpdateRecordListActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericAuditFlowListActivity;
import com.velnorel.privatization.activity.customizable.GenericCommentActivity;
import com.velnorel.privatization.activity.customizable.ViewSharedMembersActivity;
import com.velnorel.privatization.activity.customizable.WorkFlowHomePageActivity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.activity.rongcloud.RongContactsActivity;
import com.velnorel.privatization.adapter.crm.GenericMenuHorizontalAdapter;
import com.velnorel.privatization.adapter.crm.WorkFlowHorizontalAdapyer;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.Menu;
import com.velnorel.privatization.model.RecordCustomMenuEntity;
import com.velnorel.privatization.model.RecordMenu;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.ProgressAxisBean;
import com.velnorel.privatization.model.crm.WorkFlowBean;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.privatization.widget.MarqueeView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.ypy.eventbus.EventBus;

import com.velnorel.privatization.utils.view.FieldViewFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing XListViewListener routes pull-to-refresh and load-more from a list to onRefresh and
 * onLoadMore, which forward them to activityView according to refreshType.
 */
public class ContactHomePageActivity extends BaseActivity implements
        XListView.XListViewListener {
    /**
     * Entity names sent as the "entity" or "entityName" request parameter and compared with menu
     * names in selectMenu; they are static but not final, so nothing stops reassignment.
     */
    private static String ACCOUNT_ENTITY = "Account";
    private static String CONTACT_ENTITY = "Contact";
    private static String ACTIVITY_ENTITY = "Activity";

    /**
     * Holds the "contactId" intent extra; it is the record id sent with most requests in this
     * class and passed to every child screen opened from here.
     */
    private String confirmDelete;
    /**
     * The owning account's id from the intent; when null or empty, the Account menu shows a
     * no-data tip and account reference fields are left out of new-record forms.
     */
    private String accountId;
    /**
     * Set from the show label in the custom-menu response; until that arrives it is null, and it
     * fills contact reference fields and event or approval pages.
     */
    private String contactName;
    /**
     * Comes from the intent and is written into account reference fields by openGenericNew and
     * passed on to event, approval and account pages.
     */
    private String accountName;
    private int pageSize = 20;

    private LinearLayout titleLayout;
    private RelativeLayout homeButton;
    private TextView titleText;
    private ImageView backImage;
    private ImageView moreImage;

    private RelativeLayout newButton;
    private RelativeLayout moreButton;

    private View contentView;

    /**
     * All privilege flags start false and are set only when the matching checkPrivileges response
     * arrives, so an action tapped before then is refused or hidden.
     */
    private boolean canCreateActivity;// 添加活动
    private boolean canReadActivity;// 活动取得
    private boolean canWriteActivity;// 活动变更
    private boolean canDeleteActivity;// 活动删除
    private boolean canShareActivity;// 活动共享
    private boolean canCreateTask;// 活动创建任务
    private boolean canCreateApproval;// 创建审批流
    private boolean canReadApproval;// 读取审批流
    private boolean canWriteApproval;// 变更审批流
    private boolean canDeleteApproval;// 删除审批流
    private boolean canShareApproval;// 共享审批流
    private boolean canAssignApproval;// 指派审批流
    /**
     * Set by loadContactPrivileges; the write, delete, assign and share flags decide which footer
     * entries buildBottomMenus adds and are checked again in handleMenuAction at click time.
     */
    private boolean canCreateContact;
    private boolean canReadContact;
    private boolean canWriteContact;
    private boolean canDeleteContact;
    private boolean canShareContact;
    private boolean canAssignContact;
    private boolean canCreateAccount;// 创建账户
    private boolean canReadAccount;// 账户取得
    private boolean canWriteAccount;// 账户变更
    private boolean canDeleteAccount;// 账户删除
    private boolean canShareAccount;// 账户共享
    private boolean canAssignAccount;// 账户指派
    private boolean canImportAccount;// 账户导入

    /**
     * Assigned by both the activity and the approval privilege handlers, so it holds whichever of
     * those two responses was parsed last.
     */
    private DynamicListViewJsonEntity privilegeEntity;
    /**
     * Contact layout data converted to a JSONObject in onLayoutLoaded; the top "more" button reads
     * contact fields from it and does nothing while it is still null.
     */
    private JSONObject customData;
    private JSONObject accountData;

    /**
     * menus is the list shown by the strip adapter after filtering, while showMenus is the
     * unfiltered server list it was built from; menuStates is keyed by menu name and every entry
     * starts false.
     */
    private List<String> menuNames;
    private List<RecordMenu> recordMenus;
    private List<Menu> showMenus;
    private List<Menu> menus;
    private Map<String, Boolean> menuStates;
    /**
     * Replaced as a whole by the server map on each queryRecordCount response and handed to the
     * adapter together with menus and menuStates.
     */
    private Map<String, Integer> recordCounts = new HashMap<String, Integer>();

    private Map<String, String> criteriaMap;
    /**
     * Maps an entity name to the field names that a new record of that entity gets filled with
     * this contact's id; read by buildReferenceData and openGenericNew.
     */
    private Map<String, List<String>> referenceFieldMap;

    /**
     * Index into menus of the selected strip entry; -1 means the contact field layout is shown.
     * onResume rebuilds the selected entry only when this is 0 or more.
     */
    private int loadLayout = -1;

    /**
     * Passed to the next list card built through showPageCard and then reset to true; onResume
     * sets it false first, so only the card rebuilt on resume receives false.
     */
    private boolean showInitialMenu = true;

    /**
     * Taken from the "refreshType" intent extra and compared only in onRefresh and onLoadMore.
     */
    private String refreshType;// 刷新
    /**
     * Set true just before reloadAll after an assignment; while true, layout MessageListener
     * toasts are suppressed, and it drops back to false once a layout view is delivered.
     */
    private boolean needsRefresh;

    private boolean isResumed;// 用于控制收到主线程广播时，只能再onResume()之后运行

    // 用于控制审批流
    private LinearLayout auditResultLayout;// 审批流布局
    /**
     * Copied from the loaded layout entity; when true, loadAuditHistories runs right after the
     * contact layout loads.
     */
    private boolean useAuditFlow = false;
    /**
     * Set by buildAuditFlowView: true when the two-part view with a next-step auditer is built,
     * false for the single-line view.
     */
    private boolean auditFlowVisible;
    /**
     * Raw JSON text of the last getAuditHistories response; onAuditFlowClick parses it again to
     * decide between choosing a flow and opening the history list.
     */
    private String auditFlowResponse;
    private ArrayList<String> flowNames;// 审批流名称
    private HashMap<String, String> flowIdToName;// 审批流id与名称的键值对,便于得到id;

    /* 将所有底部菜单定义放于此 */
    private RelativeLayout footerOneLayout;
    private ImageView footerOneImage;
    private TextView footerOneLabel;
    private RelativeLayout footerTwoLayout;
    private ImageView footerTwoImage;
    private TextView footerTwoLabel;
    private RelativeLayout footerThreeLayout;
    private ImageView footerThreeImage;
    private TextView footerThreeLabel;
    private RelativeLayout footerFourLayout;
    private ImageView footerFourImage;
    private TextView footerFourLabel;
    private RelativeLayout footerFiveLayout;
    private ImageView footerFiveImage;
    private TextView footerFiveLabel;
    /**
     * moreMenuItems holds bare localized labels, while bottomMenuItems holds entries of the form
     * key + FileDownloader.SEPARATOR + label; buildBottomMenus recreates both on each call.
     */
    private ArrayList<String> moreMenuItems;
    private ArrayList<String> quickActionItems;
    private ArrayList<String> bottomMenuItems = new ArrayList<String>();
    /**
     * Rebuilt each time the add menu opens; the popup's click handler reads this same list to map
     * the tapped item back to an entity.
     */
    private List<RecordMenu> recordMenuItems;

    /**
     * Single container whose only child is swapped between the contact layout and the selected
     * menu's content.
     */
    private LinearLayout viewPagerLayout;
    private RelativeLayout auditFlowLayout;
    /**
     * Receives one new item view per successful getAuditHistories response through addItemView.
     */
    private MarqueeView auditFlowMarquee;
    /**
     * Stays null until loadProgressAxis succeeds; loadCustomMenu appends the ProgressAxis strip
     * entry only when this has at least one point.
     */
    private ProgressAxisBean progressAxis;
    private boolean menuNotFound = false;
    /**
     * Maps a menu name to a criteria format string that formatCriteria fills with the contact id
     * before loadMenuItem lists the related records.
     */
    private Map<String, String> showMenuCriteria;
    /**
     * Keys are labels offered in the default add menu and matched against the clicked view's tag;
     * values are entity names passed to openGenericNew.
     */
    private Map<String, String> relateItemsMap;
    /**
     * Maps an entity name to the fields that openGenericNew fills with accountId and accountName
     * when a related record is created.
     */
    private Map<String, List<String>> accountReferenceFieldMap; // 客户引用域

    /**
     * Copied from the layout entity; when true, a comment entry is added to the footer and to the
     * more menu.
     */
    private boolean useComment = false;

    private RelativeLayout workFlowLayout;
    private HorizontalListView workFlowList;

    /**
     * The most recently built content widgets; activityView is the target of onRefresh and
     * onLoadMore.
     */
    private AccountAttachmentWidget entityView;
    private AccountContactEventList activityView;
    private AccountContactEventTab approvalView;

    private GenericMenuHorizontalAdapter menuAdapter;
    private HorizontalListView menuList;
    private LinearLayout menusLayout;

    private boolean pendingRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_home_page_activity_layout_view);
        // The loading dialog opened here is dismissed by showMenuContent, by showContentView or by
        // the error path of loadCustomMenu.
        DialogUtils2.createLoading(ContactHomePageActivity.this).show();
        // Registers for onEventMainThread(CustomizableHomeNumber); onDestroy unregisters, so the
        // registration lives as long as the activity.
        EventBus.getDefault().register(this);

        confirmDelete = getIntent().getStringExtra("contactId");
        accountId = getIntent().getStringExtra("accountId");
        accountName = getIntent().getStringExtra("accountName");
        refreshType = getIntent().getStringExtra("refreshType");

        bindViews();
        // Empty defaults keep the maps and lists non-null for code that runs before loadCustomMenu
        // answers, such as showAddMenu or buildReferenceData.
        initLists();
        bindClicks();

        // loadProgressAxis calls loadCustomMenu from both its success and failure handlers, so the
        // strip is built only after progressAxis is known.
        loadProgressAxis();
        loadWorkFlow();

        // The three privilege requests run independently of each other and of the layout load;
        // each flag changes only when its own response arrives.
        loadContactPrivileges();
        loadActivityPrivileges();
        loadApprovalPrivileges();
    }

    /**
     * Fetches the contact's menu configuration and rebuilds the strip. It is also called from
     * selectMenuByName when a requested menu is missing and from reloadAll after an assignment.
     */
    private void loadCustomMenu() {

        RequestParams params = new RequestParams();

        params.put("entityName", CONTACT_ENTITY);
        params.put("entityId", confirmDelete);
        HttpUtils.post("mobileApp/getCustomMenu", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("AsyncHttpClient", response);

                        // On an error response the toast is shown, the loading dialog is closed
                        // and the contact layout still loads, so the page is not left empty
                        // without a strip.
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                            DialogUtils2.dismissLoading();
                            loadContactLayout();// 加载联系人布局
                        } else {
                            RecordCustomMenuEntity recordCustomMenu = JsonUtils
                                    .parse(response,
                                            new TypeToken<RecordCustomMenuEntity>() {
                                            });
                            // A deleted record closes the page at once; no layout, counts or strip
                            // are loaded.
                            if (recordCustomMenu.isDeleted()) {
                                Toast.makeText(
                                        ContactHomePageActivity.this,
                                        getResources()
                                                .getString(
                                                        R.string.current_record_is_delete),
                                        Toast.LENGTH_LONG).show();

                                // 删除之后不执行任何其他操作
                                finish();
                            } else {

                                // These assignments replace the initLists defaults with the
                                // server's maps and lists.
                                relateItemsMap = recordCustomMenu
                                        .getRelateItemsMap();
                                recordMenus = recordCustomMenu.getRecordMenu();
                                showMenus = recordCustomMenu.getShowMenu();
                                showMenuCriteria = recordCustomMenu
                                        .getShowMenuCriteria();
                                referenceFieldMap = recordCustomMenu
                                        .getReferenceFieldNameMap();
                                accountReferenceFieldMap = recordCustomMenu
                                        .getAccountReferenceFieldNameMap();

                                contactName = recordCustomMenu.getShowLabel();
                                titleText.setText(contactName);

                                // Fresh collections on each call keep repeated loads from
                                // appending duplicate strip entries.
                                menus = new ArrayList<Menu>();
                                menuStates = new HashMap<String, Boolean>();
                                menuNames = new ArrayList<String>();
                                criteriaMap = new HashMap<String, String>();

                                // Drops the Contact entry that carries exactly this label; every
                                // other server menu keeps its order and gets a false state.
                                // Example: Activity, Contact with that label, Task gives menus
                                // Activity, Task.
                                for (Menu menu : showMenus) {
                                    if (CONTACT_ENTITY.equals(menu.getMenuName())
                                            && "资料".equals(menu.getMenuLabel())) {
                                        continue;
                                    }
                                    menus.add(menu);
                                    menuStates.put(menu.getMenuName(), false);
                                }

                                // The ProgressAxis entry is appended last and only when the axis
                                // has points, with a localized label.
                                if (null != progressAxis
                                        && null != progressAxis.getPoints()
                                        && progressAxis.getPoints().size() > 0) {
                                    Menu progressAxisMenu = new Menu(
                                            "ProgressAxis", LocaleStrings.get("progressAxis"), "");
                                    menus.add(progressAxisMenu);
                                    menuStates.put(progressAxisMenu
                                            .getMenuName(), false);
                                }

                                // The strip becomes visible here only with two or more entries;
                                // showMenuContent(false) also makes it visible once any entry is
                                // selected.
                                if (menus.size() > 1) {
                                    menusLayout.setVisibility(View.VISIBLE);
                                }

                                menuAdapter = new GenericMenuHorizontalAdapter(
                                        ContactHomePageActivity.this,
                                        menus, menuStates);
                                menuList.setAdapter(menuAdapter);
                                // Tapping the already selected position does nothing; a new
                                // position is stored in loadLayout before showMenuContent(false)
                                // reads it through selectMenu.
                                menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        if (loadLayout != position) {
                                            loadLayout = position;
                                            menuAdapter.setStateChanged(position, false);
                                            showMenuContent(false);
                                        }

                                    }
                                });
                                // Counts are requested before the layout load starts; the two
                                // responses can arrive in either order, and the counts only reach
                                // the adapter created just above.
                                loadRecordCounts(menus);// 加载记录数

                                loadContactLayout();// 加载联系人布局
                            }
                        }
                    }
                });

    }

    /**
     * Gives every shared collection a non-null empty value before any network response.
     */
    private void initLists() {
        relateItemsMap = new HashMap<String, String>();
        recordMenus = new ArrayList<RecordMenu>();
        showMenus = new ArrayList<Menu>();
        showMenuCriteria = new HashMap<String, String>();
        referenceFieldMap = new HashMap<String, List<String>>();
        menus = new ArrayList<Menu>();
        menuStates = new HashMap<String, Boolean>();
        menuNames = new ArrayList<String>();
        criteriaMap = new HashMap<String, String>();
        accountReferenceFieldMap = new HashMap<String, List<String>>();
    }

    /**
     * Finds every view used later; it must run before bindClicks, which attaches listeners to
     * these fields.
     */
    private void bindViews() {
        // action bar
        backImage = (ImageView) findViewById(R.id.contact_home_page_back_img);
        moreImage = (ImageView) findViewById(R.id.contact_home_page_top_more);
        titleLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_viewpager_title);

        // header 头部显示信息
        homeButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_home_btn);
        titleText = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_name);
        viewPagerLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_viewpager_layout);

        menuList = (HorizontalListView) findViewById(R.id.contact_home_page_activity_menus_hsl_lay);
        newButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_new_btn);
        moreButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_more_btn);
        menusLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_menus_lay);

        auditFlowLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_audit_flow_layout);// 审批流的显示
        auditFlowMarquee = (MarqueeView) findViewById(R.id.contact_home_page_activity_audit_flow_marquee_view);

        workFlowLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_work_flow_layout);
        workFlowList = (HorizontalListView) findViewById(R.id.contact_home_page_activity_work_flow_layout_horizontal_listview);

        // 国际化
        TextView pageTitle = (TextView) findViewById(R.id.contact_home_page_title);
        TextView newButtonText = (TextView) findViewById(R.id.contact_home_page_activity_new_tv);
        TextView moreButtonText = (TextView) findViewById(R.id.contact_home_page_activity_more_tv);

        // Static labels come from LocaleStrings rather than string resources.
        pageTitle.setText(LocaleStrings.get("contactHomepage"));
        newButtonText.setText(LocaleStrings.get("newAddRelate"));
        moreButtonText.setText(LocaleStrings.get("moreOptions"));

        // 底部bottom菜单
        footerOneLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_lay);
        footerOneImage = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_img);
        footerOneLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_label);
        footerTwoLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_lay);
        footerTwoImage = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_img);
        footerTwoLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_label);
        footerThreeLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_lay);
        footerThreeImage = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_img);
        footerThreeLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_label);
        footerFourLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_lay);
        footerFourImage = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_img);
        footerFourLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_label);
        footerFiveLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_lay);
        footerFiveImage = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_img);
        footerFiveLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_label);
    }

    /**
     * One ToolbarClickListener serves several views and dispatches by view id; the header home
     * button instead resets the page to the contact layout.
     */
    private void bindClicks() {
        // 头部菜单监听
        ToolbarClickListener toolbarClickListener = new ToolbarClickListener();
        newButton.setOnClickListener(toolbarClickListener);
        moreButton.setOnClickListener(toolbarClickListener);
        backImage.setOnClickListener(toolbarClickListener);
        moreImage.setOnClickListener(toolbarClickListener);
        homeButton.setOnClickListener(new ResetClickListener());
        auditFlowLayout.setOnClickListener(toolbarClickListener);

        // ACTION_DOWN on the marquee opens the audit flow; returning false leaves the touch
        // unconsumed, so the marquee's own touch handling still runs.
        auditFlowMarquee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onAuditFlowClick(v);
                }
                return false;
            }
        });
    }

    /**
     * Fetches the work-flow steps for this contact and shows them in a horizontal list, hiding the
     * bar when there are none. It is called again after flow and edit pages return.
     */
    private void loadWorkFlow() {
        RequestParams params = new RequestParams();
        params.put("id", confirmDelete);
        HttpUtils.post("mobileWorkFlow/getWorkFlow", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            List<WorkFlowBean> workFlowBeans = JsonUtils
                                    .parse(response,
                                            new TypeToken<List<WorkFlowBean>>() {
                                            });
                            // A null or empty list hides the bar, so a reload after the last step
                            // is removed clears it.
                            if (workFlowBeans != null && workFlowBeans.size() > 0) {
                                workFlowLayout.setVisibility(View.VISIBLE);
                                final WorkFlowHorizontalAdapyer adapter = new WorkFlowHorizontalAdapyer(
                                        ContactHomePageActivity.this,
                                        workFlowBeans);
                                workFlowList.setAdapter(adapter);
                                workFlowList
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> parent,
                                                    View view, int position,
                                                    long id) {
                                                WorkFlowBean bean = adapter
                                                        .getItem(position);
                                                int state = bean.getState();
                                                String mobileLayout = bean
                                                        .getMobileLayout();
                                                // A step with no mobile layout cannot be opened and
                                                // only shows a toast.
                                                if (mobileLayout == null) {// 如果为空
                                                    ToastUtils
                                                            .showToast(
                                                                    ContactHomePageActivity.this,
                                                                    LocaleStrings.get("checkIfThelayoutComplted"));
                                                } else {
                                                    // A step with state 1 opens its history page
                                                    // directly, without the order check.
                                                    if (state == 1) {
                                                        Intent intent = new Intent(
                                                                ContactHomePageActivity.this,
                                                                WorkFlowHomePageActivity.class);
                                                        intent.putExtra(
                                                                "historyId",
                                                                bean.getWorkFlowHistoryId());
                                                        intent.putExtra(
                                                                "layoutType",
                                                                mobileLayout);
                                                        intent.putExtra(
                                                                "entityName",
                                                                bean.getEntityName());
                                                        startActivity(intent);
                                                    } else {
                                                        // Other steps require the previous step's state to
                                                        // differ from 0, and the first step skips that
                                                        // check. Example: states 1, 0, 0; tapping index 2
                                                        // sees state 0 before it and shows a toast, tapping
                                                        // index 1 sees 1 and goes on to
                                                        // checkAndOpenFlowStep.
                                                        if (position > 0) {
                                                            WorkFlowBean lastWorkFlowBean = adapter
                                                                    .getItem(position - 1);
                                                            if (lastWorkFlowBean
                                                                    .getState() == 0) {
                                                                ToastUtils
                                                                        .showToast(
                                                                                ContactHomePageActivity.this,
                                                                                LocaleStrings.get("pleaseCompleteThePreviousStepFirst"));
                                                            } else {
                                                                checkAndOpenFlowStep(bean);
                                                            }
                                                        } else {
                                                            checkAndOpenFlowStep(bean);
                                                        }
                                                    }
                                                }

                                            }
                                        });
                            } else {
                                workFlowLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        // Failures only call the base handler, so the bar keeps whatever it showed
                        // before.
                        super.onFailure(statusCode, headers, responseBody,
                                error);

                    }
                });
    }

    /**
     * Asks the server whether this step may be opened now and opens it only when the response
     * carries neither "canNotOperate" nor "success" equal to the string "false".
     */
    private void checkAndOpenFlowStep(final WorkFlowBean bean) {
        final String flowStepId = bean.getFlowStepId();
        RequestParams params = new RequestParams();
        params.put("relatedId", confirmDelete);
        params.put("flowStepId", flowStepId);
        HttpUtils.post("mobileWorkFlow/checkFlowOrder", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            // The server's "canNotOperate" text is shown as given; "success" is
                            // compared as the text "false", not as a boolean.
                            if (JsonUtils.hasField(response, "canNotOperate")) {
                                ToastUtils
                                        .showToast(
                                                ContactHomePageActivity.this,
                                                JsonUtils
                                                        .getField(
                                                                response,
                                                                "canNotOperate"));
                            } else if (JsonUtils.hasField(response, "success")
                                    && "false".equals(JsonUtils.getField(
                                            response, "success"))) {
                                ToastUtils
                                        .showToast(
                                                ContactHomePageActivity.this,
                                                LocaleStrings.get("pleaseCompleteThePreviousStepFirst"));
                            } else {
                                openFlowStep(bean);// 检查顺序成功才可以打开
                            }
                        }
                    }
                });
    }

    /**
     * Action type 0 opens a create page for the step's entity, prefilled with contact references;
     * any other type asks the server which existing record to edit.
     */
    private void openFlowStep(WorkFlowBean bean) {
        int actionType = bean.getActionType();// 0创建，其他为更新
        final String entityName = bean.getEntityName();
        bean.getEntityLabel();
        final String historyId = bean.getWorkFlowHistoryId();
        final String layoutType = bean.getMobileLayout();
        final String flowStepId = bean.getFlowStepId();
        if (actionType == 0) {
            // The prefill map holds only the contact-id reference fields for this entity and is
            // empty when none are configured.
            SerializableMap sMap = buildReferenceData(entityName);
            // Account and Contact have dedicated create screens; any other entity uses
            // GenericActivity, which receives the same map under "entityData" instead of
            // "initData".
            if ("Account".equals(entityName)) {
                Intent i = new Intent(ContactHomePageActivity.this,
                        AccountContactCompositeCreateActivity.class);
                i.putExtra("pageStatus", "NEWPAGE");
                i.putExtra("initFormWithDataFlag", "true");// 表示用data数据初始化表单
                i.putExtra("initFormLinkedAccountFlag", "true");// 表示关联客户的表单
                i.putExtra("relativeId", confirmDelete);
                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", sMap);
                i.putExtra("flowStepId", flowStepId);
                i.putExtra("workFlowRelativeId", confirmDelete);
                i.putExtra("historyId", historyId);
                i.putExtra("layoutType", layoutType);
                i.putExtras(bundle);
                startActivityForResult(i, 2017);
                ActivityTransition.enter(ContactHomePageActivity.this);
            } else if ("Contact".equals(entityName)) {
                Intent i = new Intent(ContactHomePageActivity.this,
                        ContactDetailActivity.class);
                i.putExtra("accountId", confirmDelete);
                i.putExtra("pageStatus", "NEWPAGE");
                i.putExtra("pageEdit", "contactNewEdit");
                i.putExtra("flowStepId", flowStepId);
                i.putExtra("workFlowRelativeId", confirmDelete);
                i.putExtra("historyId", historyId);
                i.putExtra("layoutType", layoutType);
                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", sMap);
                i.putExtras(bundle);
                startActivityForResult(i, 2060);
                ActivityTransition.enter(ContactHomePageActivity.this);
            } else {
                Intent i = new Intent(ContactHomePageActivity.this,
                        GenericActivity.class);
                i.putExtra("entityName", entityName);
                i.putExtra("relativeId", confirmDelete);
                i.putExtra("flowStepId", flowStepId);
                i.putExtra("workFlowRelativeId", confirmDelete);
                i.putExtra("historyId", historyId);
                i.putExtra("layoutType", layoutType);
                Bundle bundle = new Bundle();
                bundle.putSerializable("entityData", sMap);
                i.putExtras(bundle);
                i.putExtra("pageStatus", "NEWPAGE");
                // Request code 9999: when GenericActivity returns RESULT_OK with an objectId,
                // onActivityResult opens the edit page for that new record.
                startActivityForResult(i, 9999);
            }
        } else {
            RequestParams params = new RequestParams();
            params.put("entityName", entityName);
            params.put("relativeId", confirmDelete);
            params.put("flowStepId", flowStepId);
            HttpUtils.post("mobileWorkFlow/getUpdateRecord", params,
                    new JsonResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            if (JsonUtils.isError(response)) {
                                ToastUtils.showToast(
                                        ContactHomePageActivity.this,
                                        JsonUtils.getMessage(response));
                            } else {
                                // The response fields are checked in a fixed order: "notFound"
                                // shows its text, "updateRelative" or "one" opens that record for
                                // editing, and "multi" lists the candidates; a response with none
                                // of these does nothing.
                                if (JsonUtils.hasField(response, "notFound")) {
                                    ToastUtils
                                            .showToast(
                                                    ContactHomePageActivity.this,
                                                    JsonUtils
                                                            .getField(
                                                                    response,
                                                                    "notFound"));
                                } else if (JsonUtils.hasField(response,
                                        "updateRelative")) {
                                    String objectId = JsonUtils.getField(
                                            response, "updateRelative");
                                    openEditPage(entityName, objectId,
                                            flowStepId, historyId, layoutType);
                                } else {
                                    if (JsonUtils.hasField(response, "one")) {
                                        String objectId = JsonUtils.getField(
                                                response, "one");
                                        openEditPage(entityName, objectId,
                                                flowStepId, historyId,
                                                layoutType);
                                    } else if (JsonUtils.hasField(response,
                                            "multi")) {
                                        showUpdateRecordList(flowStepId,
                                                entityName, historyId,
                                                layoutType);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Asks the server for the records this step may update and passes the raw response to
     * MultiUpdateRecordListActivity; request code 9999 sends its chosen record through the same
     * edit-page path.
     */
    private void showUpdateRecordList(final String flowStepId, final String entityName,
            final String historyId, final String layoutType) {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("relativeId", confirmDelete);
        params.put("flowStepId", flowStepId);
        HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            Intent i = new Intent(ContactHomePageActivity.this,
                                    MultiUpdateRecordListActivity.class);
                            i.putExtra("flowEntityName", entityName);
                            i.putExtra("flowStepId", flowStepId);
                            i.putExtra("responseData", response);
                            i.putExtra("historyId", historyId);
                            i.putExtra("layoutType", layoutType);
                            startActivityForResult(i, 9999);
                        }
                    }
                });
    }

    /**
     * Builds a prefill map that points each reference field of the given entity at this contact.
     * Example: referenceFieldMap {"Order": ["contactId"]} with id "c1" yields {"contactId-value":
     * "c1", "contactId": "c1"}; a null or empty id, or an unknown entity, yields an empty map.
     */
    private SerializableMap buildReferenceData(String entityName) {
        Map<String, String> tempForm = new HashMap<String, String>();
        if (!"".equals(confirmDelete) && confirmDelete != null) {
            if (referenceFieldMap.containsKey(entityName)) {
                List<String> referenceFields = referenceFieldMap.get(entityName);
                for (String field : referenceFields) {
                    tempForm.put(field + "-value", confirmDelete);
                    tempForm.put(field, confirmDelete);
                }
            }
        }
        SerializableMap initData = new SerializableMap();
        initData.setMap(tempForm);
        return initData;
    }

    /**
     * Opens the edit page for one record of the step's entity and passes the flow ids along; the
     * three request codes 9996, 9997 and 9998 all make onActivityResult reload the work flow.
     */
    private void openEditPage(String entityName, String objectId,
            String flowStepId, String historyId, String layoutType) {
        if ("Account".equals(entityName)) {
            Intent i = new Intent(ContactHomePageActivity.this,
                    AccountDetailActivity.class);
            i.putExtra("pageStatus", "EDITPAGE");
            i.putExtra("accountId", objectId);
            i.putExtra("pageEdit", "homePageEdit");
            i.putExtra("flowStepId", flowStepId);
            i.putExtra("workFlowRelativeId", confirmDelete);
            i.putExtra("historyId", historyId);
            i.putExtra("layoutType", layoutType);
            startActivityForResult(i, 9996);
        } else if ("Contact".equals(entityName)) {
            Intent i = new Intent(ContactHomePageActivity.this,
                    ContactDetailActivity.class);
            i.putExtra("pageStatus", "EDITPAGE");
            i.putExtra("contactId", objectId);
            i.putExtra("pageEdit", "contactPageEdit");
            i.putExtra("flowStepId", flowStepId);
            i.putExtra("workFlowRelativeId", confirmDelete);
            i.putExtra("historyId", historyId);
            i.putExtra("layoutType", layoutType);
            startActivityForResult(i, 9997);
        } else {
            Intent i = new Intent(ContactHomePageActivity.this,
                    GenericActivity.class);
            i.putExtra("entityName", entityName);
            i.putExtra("entityId", objectId);
            i.putExtra("flowStepId", flowStepId);
            i.putExtra("workFlowRelativeId", confirmDelete);
            i.putExtra("historyId", historyId);
            i.putExtra("layoutType", layoutType);
            i.putExtra("pageStatus", "EDITPAGE");
            startActivityForResult(i, 9998);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 刷新关联活动数据
        if (resultCode == 1010) {
            // Example: systemTypeCode 2 reselects the Activity menu, 4 reselects Task, and -1 or
            // any other value reloads the contact layout through the "info" case.
            int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
            if (systemTypeCode != -1
                    && (systemTypeCode == 1
                            || systemTypeCode == 2
                            || systemTypeCode == 7
                            || systemTypeCode == 8 || systemTypeCode == 9)) {

                selectMenuByName("eventList", "Activity");

            } else if (systemTypeCode != -1
                    && systemTypeCode == 4) {

                selectMenuByName("", "Task");

            } else {
                selectMenuByName("", "info");
            }

        } else if (requestCode == 2030
                && resultCode == RESULT_OK) {
            String ids = data.getStringExtra("ids");
            boolean isSendMessage = data.getBooleanExtra("hasSendMessage",
                    false);
            String relationShareEntities = data
                    .getStringExtra("relationShareEntities");
            String relationAssignEntities = data
                    .getStringExtra("relationAssignEntities");
            if (ids.length() > 0) {
                assignRecord(ids, isSendMessage, relationShareEntities,
                        relationAssignEntities);
            }
        } else if (requestCode == 2220
                && resultCode == RESULT_OK) {
            String ids = data.getStringExtra("ids");
            boolean isSendMessage = data.getBooleanExtra("hasSendMessage",
                    false);
            String relationShareEntities = data
                    .getStringExtra("relationShareEntities");
            if (ids.length() > 0) {
                shareRecord(ids, isSendMessage, relationShareEntities);
            }
        } else if (requestCode == 2070) {
            selectMenuByName("", "info");
            loadWorkFlow();

        } else if (resultCode == 4010) {
            // 刷新关联审批数据
            selectMenuByName("", "Approval");

        } else if (resultCode == 3107) {// 流程page
            String entityN = data.getStringExtra("entityName");
            selectMenuByName("", entityN);
            loadWorkFlow();

        } else if (resultCode == 4020) {
            selectMenuByName("", "Account");
            loadWorkFlow();

        } else if (requestCode == 3110 && resultCode == RESULT_OK) {// 提交审批流成功

            auditResultLayout.removeAllViews();// 移除子试图
            loadAuditHistories();// 刷新视图
        } else if (requestCode == 9999 && resultCode == RESULT_OK) {
            String objectId = data.getStringExtra("objectId");
            String flowEntityName = data.getStringExtra("flowEntityName");
            String flowStepId = data.getStringExtra("flowStepId");
            String historyId = data.getStringExtra("historyId");
            String layoutType = data.getStringExtra("layoutType");
            openEditPage(flowEntityName, objectId, flowStepId, historyId,
                    layoutType);
        } else if (requestCode == 9998 || requestCode == 9997
                || requestCode == 9996) {
            loadWorkFlow();
        }
    }

    /**
     * Reselects a strip entry by menu name, or reloads the contact layout for "info". Example:
     * menus Activity, Task and name "Task" set loadLayout to 1; a name not in menus reloads the
     * whole custom menu instead.
     */
    private void selectMenuByName(String refreshTypeTmp, String menuName) {
        // 非info刷新
        if (!"info".equals(menuName)) {
            menuNotFound = true;
            int count = 0;
            for (Menu menu : menus) {
                if (menuName.equals(menu.getMenuName())) {
                    loadLayout = count;
                    menuNotFound = false;// 找到之后置为false
                    break;
                }
                count++;
            }
            if (!menuNotFound) {
                // count equals the matching index here because the loop breaks before
                // incrementing.
                menuAdapter.setStateChanged(count, false);
                showMenuContent(false);
            } else { // 找不到时重新加载菜单
                // When nothing matches, loadLayout keeps its previous value and the menus are
                // fetched again.
                loadCustomMenu();
            }

        } else {
            // Passes -1 and true to the adapter, the same call ResetClickListener makes, before
            // reloading the contact layout.
            menuAdapter.setStateChanged(-1, true);
            loadContactLayout();
        }

    }

    // 返回
    public void back(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EmojiManager.getInstance().unregister(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus main-thread callback; counts are refreshed only while resumed, and events received
     * while paused are dropped because onResume does not reload counts.
     */
    public void onEventMainThread(CustomizableHomeNumber info) {
        if (isResumed) {
            loadRecordCounts(menus);
        }
    }

    /**
     * Joins the menu names with commas and asks the server for the number of related records per
     * menu. Example: Activity, Task, ProgressAxis becomes "Activity,Task,ProgressAxis"; an empty
     * list sends an empty string.
     */
    private void loadRecordCounts(List<Menu> menuItems) {
        StringBuffer recordCountsBuffer = new StringBuffer();
        int i = 0;
        for (Menu menu : menuItems) {
            if (i > 0) {
                recordCountsBuffer.append(",");
            }
            recordCountsBuffer.append(menu.getMenuName());
            i++;
        }
        RequestParams params = new RequestParams();
        params.put("id", confirmDelete);
        params.put("recordCounts", recordCountsBuffer.toString());
        HttpUtils.post("mobileApp/queryRecordCount", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("queryRecordCount", response);
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            recordCounts = JsonUtils.parse(response,
                                    new TypeToken<Map<String, Integer>>() {
                                    });
                            // The adapter exists only after loadCustomMenu has built the strip;
                            // before that the counts are stored but not shown.
                            if (null != menuAdapter) {
                                menuAdapter.setNewData(menus, menuStates,
                                        recordCounts);
                            }

                        }
                    }

                    // Failures are ignored, so the previous counts stay on screen.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {

                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes onEventMainThread skip count reloads while another screen is in
        // front.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;// 控制onEventMainThread不会在onResume之前接收到广播
        // Rebuilds the selected menu's content on each return, which refreshes its list; on the
        // first resume loadLayout is still -1, so nothing happens.
        if (loadLayout >= 0) {
            // Set false so the list card rebuilt here receives false through showPageCard.
            showInitialMenu = false;
            showMenuContent(false);
        }

    }

    // 编辑联系人
    public void edit(View view) {
        // Uses startActivity without a request code, so unlike the footer edit (2070) nothing
        // reloads when the editor closes.
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra("pageStatus", "EDITPAGE");
        intent.putExtra("contactId", confirmDelete);
        startActivity(intent);
    }

    // 删除联系人
    private void showDeleteConfirm() {
        // Passing null as the cancel listener leaves the cancel button to the dialog helper's own
        // behaviour; only confirm triggers deleteRecord.
        View.OnClickListener cancelClick = null;
        View.OnClickListener confirmClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecord();
            }
        };

        DialogUtils2.createConfirm(this, "确定要删除当前联系人？", cancelClick,
                confirmClick).show();
    }

    /**
     * 全局指派：所有记录均适用
     */
    private void assignRecord(String ownUser, boolean sendMessage,
            String relationShareEntities, String relationAssignEntities) {
        // Sends the contact id as "ids" and the chosen owner value; related share entities are
        // added only when non-empty, while relation-assign entities are always put.
        RequestParams params = new RequestParams();
        params.put("ids", confirmDelete);
        params.put("entity", CONTACT_ENTITY);
        params.put("owningUser", ownUser);
        params.put("sendMessage", sendMessage);// 提示消息
        params.put("relationAssignEntities", relationAssignEntities);
        if (relationShareEntities != null && !"".equals(relationShareEntities)) {
            params.put("relationShareEntities", relationShareEntities);// 关联相关项
        }
        HttpUtils.post("mobileApp/assign", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.info("AsyncHttpClient", response);
                // On any error the fixed no-permission text is shown instead of the server's
                // message.
                if (JsonUtils.isError(response)) {
                    Toast.makeText(
                            ContactHomePageActivity.this,
                            getString(R.string.no_assign_permissions),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            ContactHomePageActivity.this,
                            getString(R.string.current_contact_assign_success),
                            Toast.LENGTH_SHORT).show();
                    // needsRefresh must be set before reloadAll so the layout reload's messages
                    // stay silent until its view arrives.
                    needsRefresh = true;
                    reloadAll();
                }
            }
        });
    }

    /**
     * 全局共享
     */
    private void shareRecord(String shareUser, boolean sendMessage,
            String relationShareEntities) {
        // Shares the contact with the chosen users; unlike assignRecord, success only shows a
        // toast and nothing is reloaded.
        RequestParams params = new RequestParams();
        params.put("ids", confirmDelete);
        params.put("entity", CONTACT_ENTITY);
        params.put("owningUser", shareUser);// 共享给谁
        params.put("sendMessage", sendMessage);
        params.put("relationShareEntities", relationShareEntities);// 相关记录
        HttpUtils.post("mobileApp/shareRecord", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.info("AsyncHttpClient", response);
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ContactHomePageActivity.this,
                                    "共享记录成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Deletes the contact, then returns result code 2013 to the caller and closes through
     * onBackPressed with the exit transition.
     */
    private void deleteRecord() {
        RequestParams params = new RequestParams();
        params.put("entityId", confirmDelete);
        HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.info("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(ContactHomePageActivity.this,
                            JsonUtils.getError(response, ""), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(
                            ContactHomePageActivity.this,
                            getString(R.string.current_contact_delete_success),
                            Toast.LENGTH_SHORT).show();

                    // 跳回上一页面
                    Intent intent = new Intent();
                    // 设置返回数据
                    setResult(2013, intent);
                    // 关闭Activity
                    onBackPressed();

                    ActivityTransition.exit(ContactHomePageActivity.this);
                }
            }
        });
    }

    /**
     * Dispatches toolbar and header clicks by view id; unknown ids fall through to default and do
     * nothing.
     */
    class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.contact_home_page_back_img:
                finish();
                ActivityTransition.exit(ContactHomePageActivity.this);
                break;

            case R.id.contact_home_page_top_more:
                // Copies the contact's name, phones and email into the system contacts insert
                // screen; keys missing from customData become empty strings.
                if (customData != null) {
                    String contactNameValue = "";
                    String mobilePhone = "";
                    String homePhone = "";
                    String email = "";
                    try {
                        if (customData.has("contactName")) {
                            contactNameValue = customData
                                    .getString("contactName");
                        }
                        if (customData.has("mobilePhone")) {
                            mobilePhone = customData
                                    .getString("mobilePhone");
                        }
                        if (customData.has("homePhone")) {
                            homePhone = customData
                                    .getString("homePhone");
                        }
                        if (customData.has("email")) {
                            email = customData.getString("email");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent contrackIntent = new Intent(Intent.ACTION_INSERT,
                            Uri.withAppendedPath(
                                    Uri.parse("content://com.android.contacts"),
                                    "contacts"));
                    // Each setType call replaces the type set before it, so the raw_contact type
                    // is the one the intent carries.
                    contrackIntent.setType("vnd.android.cursor.dir/person");
                    contrackIntent.setType("vnd.android.cursor.dir/contact");
                    contrackIntent
                            .setType("vnd.android.cursor.dir/raw_contact");
                    // These extra keys are the values of ContactsContract.Intents.Insert NAME,
                    // PHONE, SECONDARY_PHONE and EMAIL, which the system insert screen reads.
                    contrackIntent.putExtra("name", contactNameValue);
                    contrackIntent.putExtra("phone", mobilePhone);// phone
                    contrackIntent.putExtra("secondary_phone", homePhone);// home
                    contrackIntent.putExtra("email", email);
                    startActivity(contrackIntent);
                }
                break;
            case R.id.contact_home_page_activity_audit_flow_layout:
                onAuditFlowClick(v);
                break;
            case R.id.contact_home_page_activity_new_btn:
                showAddMenu(v);
                break;
            case R.id.contact_home_page_activity_more_btn:
                showMoreMenu(v);
                break;
            default:
                break;

            }
        }
    }

    /**
     * Returns to the contact layout without reloading it, by re-adding the cached contentView and
     * clearing the strip selection.
     */
    class ResetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Setting -1 also stops onResume from rebuilding a menu view afterwards.
            loadLayout = -1;

            viewPagerLayout.removeAllViews();
            viewPagerLayout.addView(contentView);

            menuAdapter.setStateChanged(-1, true);

        }
    }

    // 加载联系人布局
    private void loadContactLayout() {
        // Loads the contact's configurable layout. The view callback caches and shows it, the load
        // callback reads layout flags and data, and the message callback toasts unless
        // needsRefresh is set.
        AccountFieldActions.openFieldLayout(this, CONTACT_ENTITY,
                confirmDelete, new OnViewClickListener() {

                    @Override
                    public void onViewClick(View view) {
                        // A delivered view ends the silent period started by reloadAll.
                        needsRefresh = false;
                        contentView = view;
                        showMenuContent(true);
                    }
                }, new CustomizableLayoutActivity.LayoutLoadListener() {
                    @Override
                    public void onLayoutLoaded(
                            CustomizableLayoutJsonEntity layoutEntity) {
                        try {
                            useComment = layoutEntity.getUseComment();

                            useAuditFlow = layoutEntity.getUseAuditFlow();
                            // Audit histories are requested only after the layout says the audit
                            // flow is in use.
                            if (useAuditFlow) {
                                loadAuditHistories();
                            }

                            Map<String, String> dataToSet = layoutEntity
                                    .getData();
                            // The string map is serialized and parsed into a JSONObject so the
                            // toolbar can read fields with has and getString.
                            String jsonData = JsonUtils.toJson(dataToSet);
                            customData = new JSONObject(jsonData);

                            // Footer menus are built here, so they use whatever contact privilege
                            // flags have arrived by the time the layout loads.
                            buildBottomMenus();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new CustomizableLayoutActivity.MessageListener() {
                    @Override
                    public void onMessage(String msg) {
                        if (!needsRefresh) {
                            ToastUtils
                                    .showToast(ContactHomePageActivity.this, msg);
                        }
                    }
                });

    }

    /**
     * With true, shows the cached contact layout; with false, shows the strip entry at loadLayout,
     * falling back to the contact layout when menus is null or empty.
     */
    protected void showMenuContent(boolean defaultContent) {
        if (defaultContent) {// 构建第一个默认布局
            viewPagerLayout.removeAllViews();
            viewPagerLayout.addView(contentView);
            DialogUtils2.dismissLoading();
        } else {
            if (null != menus && menus.size() > 0) {
                menusLayout.setVisibility(View.VISIBLE);
                selectMenu(loadLayout);
            } else {
                viewPagerLayout.removeAllViews();
                viewPagerLayout.addView(contentView);
                DialogUtils2.dismissLoading();
            }

        }
    }

    /**
     * Lists related records for a custom or other entity menu using that menu's criteria with the
     * contact id filled in; a menu without criteria gets an empty string. The view is shown once
     * ContactListView calls back.
     */
    private void loadMenuItem(final String menuName, final int position) {
        String criteria = this.formatCriteria(showMenuCriteria.get(menuName));
        ContactListView contactListView = new ContactListView(
                ContactHomePageActivity.this, criteria, menuName, null);
        contactListView.loadData(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                showContentView(position, view);
            }

        });
    }

    /**
     * 用联系人id格式化条件
     */
    private String formatCriteria(String criteria) {
        // Example: criteria "contactId='%s'" with id "c1" gives "contactId='c1'"; a null or empty
        // criteria gives "" without calling String.format.
        return !StringUtils.isEmpty(criteria) ? String.format(criteria,
                confirmDelete) : "";
    }

    /**
     * Builds the content for the strip entry at position, which must be a valid index in menus.
     * Fixed names get dedicated views and Account loads the account layout; names starting with
     * "e__" and all remaining names both use loadMenuItem.
     */
    private void selectMenu(final int position) {
        String title = menus.get(position).getMenuName();
        if (ACTIVITY_ENTITY.equals(title)) {
            showContentView(position, buildActivityView(title));
        } else if ("Task".equals(title)) {
            showContentView(position, buildTaskView(title));
        } else if ("Approval".equals(title)) {
            showContentView(position, buildApprovalView(title));
        } else if ("Attachment".equals(title)) {
            showContentView(position, buildAttachmentView(title));
        } else if (ACCOUNT_ENTITY.equals(title)) {
            loadAccountContent(position);
        } else if ("ProgressAxis".equals(title)) {
            showContentView(position, buildProgressAxisView(title));
        }
        // 自定义实体
        else if (title.startsWith("e__")) {
            // 默认加载列表
            loadMenuItem(title, position);
        }
        // 其它实体关联
        else {
            loadMenuItem(title, position);
        }
    }

    /**
     * The position argument is not used; the container's only child is replaced and the loading
     * dialog closed.
     */
    private void showContentView(final int position, View view) {
        viewPagerLayout.removeAllViews();
        viewPagerLayout.addView(view);
        DialogUtils2.dismissLoading();
    }

    /**
     * Shows the owning account's layout, or a no-data tip when the contact has no account id.
     */
    private void loadAccountContent(final int position) {
        if (null == accountId || accountId.equals("")) {
            View tipView = getLayoutInflater().inflate(
                    R.layout.page_no_data_tips, null);
            TextView tipText = (TextView) tipView
                    .findViewById(R.id.page_no_data_remind);
            tipText.setText(R.string.account_no_data_remind);
            tipView.setBackgroundResource(R.drawable.common_content_layout_bg);
            showContentView(position, tipView);
        } else {
            AccountFieldActions.openFieldLayout(this, ACCOUNT_ENTITY,
                    accountId, new OnViewClickListener() {

                        @Override
                        public void onViewClick(View view) {
                            // Clears needsRefresh like the contact layout callback does, since the
                            // account layout shares the same message listener rule.
                            needsRefresh = false;
                            Log.i("TAG", "handleLayout---" + view);
                            showContentView(position, view);
                        }
                    }, new CustomizableLayoutActivity.LayoutLoadListener() {
                        @Override
                        public void onLayoutLoaded(
                                CustomizableLayoutJsonEntity layoutEntity) {
                            try {
                                Map<String, String> dataToSet = layoutEntity
                                        .getData();
                                String jsonData = JsonUtils.toJson(dataToSet);
                                // Stores the account's layout data as JSON after the layout loads.
                                accountData = new JSONObject(jsonData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new CustomizableLayoutActivity.MessageListener() {
                        @Override
                        public void onMessage(String msg) {
                            if (!needsRefresh) {
                                ToastUtils.showToast(
                                        ContactHomePageActivity.this, msg);
                            }
                        }
                    });
        }
    }

    /**
     * Builds the axis from the progressAxis already fetched in onCreate; no request is made here.
     */
    private View buildProgressAxisView(final String menuItem) {
        ProgressAxisWidget progressAxisWidget = new ProgressAxisWidget(
                ContactHomePageActivity.this, "", menuItem, null);
        progressAxisWidget.setAxisBean(progressAxis);
        return progressAxisWidget.createView();
    }

    /** 附件 */
    private View buildAttachmentView(String menuItem) {
        // The contact id is passed twice for the two %s placeholders. Example: id "c1" puts
        // contactId='c1' into both the Activity and the Approval clause.
        String criteria = String
                .format(" (exists Activity[activityId=^.objectId and contactId='%s'])   or (exists Approval[approvalId=^.objectId and contactId='%s'])",
                        confirmDelete, confirmDelete);
        entityView = new AccountAttachmentWidget(
                ContactHomePageActivity.this, criteria, menuItem);
        return entityView.createView();
    }

    /** 审批 */
    private View buildApprovalView(String menuItem) {
        // Lists approvals whose contactId is this contact, newest first.
        String criteria = String.format(" contactId='%s' order by createdOn desc ", confirmDelete);
        approvalView = new AccountContactEventTab(
                ContactHomePageActivity.this, criteria, menuItem);
        showPageCard(approvalView);
        return approvalView.createView();
    }

    /** 活动 */
    private View buildActivityView(String menuItem) {
        // %1$s reuses the single argument, so one id fills both contactId and relateId. System
        // type codes 3 to 6 are excluded; the task view below selects code 4 instead.
        String criteria = String
                .format("(1=1) and (contactId='%1$s' or relateId='%1$s') and  {(systemTypeCode not in (3,4,5,6) )}  order by createdOn desc ",confirmDelete);

        activityView = new AccountContactEventList(
                ContactHomePageActivity.this, criteria, menuItem);
        showPageCard(activityView);
        return activityView.createView();
    }

    /** 任务 */
    private View buildTaskView(String menuItem) {
        // Same contact filter as the activity view but limited to systemTypeCode 4, newest first.
        String criteria = String
                .format("(1=1) and (contactId='%1$s' or relateId='%1$s') and systemTypeCode=4  order by createdOn desc ",confirmDelete);
        AccountContactEventFragment taskView = new AccountContactEventFragment(ContactHomePageActivity.this,
                criteria, menuItem);
        showPageCard(taskView);
        return taskView.createView();
    }

    /**
     * Hands the pending showInitialMenu value to the card and resets it to true, so a false set by
     * onResume applies to one card only.
     */
    private void showPageCard(BaseListFragment pageFragmentCard) {
        pageFragmentCard.setShowInitialMenu(showInitialMenu);
        showInitialMenu = true;
    }

    /**
     * 新建按钮布局
     */
    private void showAddMenu(View view) {

        // Uses the server-configured add menu when there is one; otherwise builds a default list
        // in which entries flagged true are splitters that head each group.
        recordMenuItems = new ArrayList<RecordMenu>();

        if (null != recordMenus && recordMenus.size() > 0) {// 如果是后台设置的自定义菜单
            recordMenuItems.addAll(recordMenus);
        } else {// 如果没有自定义菜单
            recordMenuItems.add(new RecordMenu("freshSplitter", "0", true));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypePhone"),
                    "fresh", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeVisit"),
                    "fresh", false));
            recordMenuItems.add(new RecordMenu(
                    LocaleStrings.get("activityTypeOnlineCommunication"), "fresh", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeEmail"),
                    "fresh", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeOther"),
                    "fresh", false));

            recordMenuItems.add(new RecordMenu("approvalSplitter", "0", true));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("generalApproval"),
                    "approval", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("costApproval"),
                    "approval", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("quoteApproval"),
                    "approval", false));
            recordMenuItems.add(new RecordMenu(LocaleStrings.get("contractApproval"),
                    "approval", false));

            // The last default group lists each relateItemsMap key under parent id "korrelat";
            // keys come out in HashMap order.
            recordMenuItems.add(new RecordMenu("otherSplitter", "0", true));
            if (null != relateItemsMap) {
                for (String key : relateItemsMap.keySet()) {
                    recordMenuItems.add(new RecordMenu(key, "korrelat", false));
                }
            }
        }

        QuickActionPopup.show(view.getContext(), view, recordMenuItems,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickView) {
                        // The clicked view's tag is mapped through FieldViewFactory to the entity
                        // sent as "relateEntity" in the server check.
                        final String relationEntity = getMenuLabelFromTag(
                                recordMenuItems, clickView.getTag());

                        RequestParams params = new RequestParams();
                        params.put("id", confirmDelete);
                        params.put("relateEntity", relationEntity);
                        HttpUtils
                                .post("mobileCheck/createRelate", params,
                                        new JsonResponseHandler() {

                                            @Override
                                            public void onSuccess(
                                                    String response) {
                                                LogUtils.debug("createRelate",
                                                        response);
                                                // isSuccess is tested before isError, so a response
                                                // failing isSuccess only gets the generic toast; the
                                                // server's message dialog is shown for error
                                                // responses that still passed isSuccess.
                                                if (!JsonUtils
                                                        .isSuccess(response)) {
                                                    Toast.makeText(
                                                            ContactHomePageActivity.this,
                                                            LocaleStrings
                                                                    .get("requestDataFailed"),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                } else if (JsonUtils
                                                        .isError(response)) {
                                                    if (!"".equals(JsonUtils
                                                            .getMessage(response))) {
                                                        DialogHelper
                                                                .create(ContactHomePageActivity.this,
                                                                        JsonUtils
                                                                                .getMessage(response),
                                                                        LocaleStrings
                                                                                .get("understand"),
                                                                        20,
                                                                        false,
                                                                        null)
                                                                .show();
                                                    } else {
                                                        Toast.makeText(
                                                                ContactHomePageActivity.this,
                                                                LocaleStrings
                                                                        .get("requestDataFailed"),
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                } else {
                                                    // Only a response that passes both checks goes on to
                                                    // open the chosen page.
                                                    handleMenuClick(clickView);
                                                }
                                            }
                                        });
                    }
                });
    }

    /**
     * Matches the clicked item against the server menu using the entity, parent id and type code
     * stored as view tags; missing tags stay "" or -1. Without a server menu, the view's plain tag
     * is matched against relateItemsMap keys.
     */
    private void handleMenuClick(View clickView) {

        String entity = "";
        String parentMenuId = "";
        int systemTypeCode = -1;

        if (null != clickView.getTag(R.id.tag_key_entity)) {
            entity = (String) clickView.getTag(R.id.tag_key_entity);
        }
        if (null != clickView.getTag(R.id.tag_key_entity_type)) {
            parentMenuId = (String) clickView.getTag(R.id.tag_key_entity_type);
        }
        if (null != clickView.getTag(R.id.tag_key_type_code)) {
            systemTypeCode = (int) clickView.getTag(R.id.tag_key_type_code);
        }

        if (null != recordMenus && recordMenus.size() > 0) {
            for (RecordMenu item : recordMenus) {
                // An item must match on all three tags and must not be a parent. Example: tags
                // "Activity", "fresh", 2 match a child item with menuId "Activity", parentId
                // "fresh" and event code 2.
                if (!item.isParent() && entity.equals(item.getMenuId())
                        && parentMenuId.equals(item.getParentId())
                        && systemTypeCode == (item.getEventTypeCode())) {
                    if ("approval".equals(item.getParentId())) {// 如果是审批流程

                        // Only a positive approval type from FieldViewFactory opens the approval
                        // page; zero or less does nothing.
                        int approvalType = getApprovalType(entity);
                        if (approvalType > 0) {
                            openApprovalPage(approvalType);
                        }

                    } else if ("task".equals(item.getParentId())) {// 如果是任务，则单独处理

                        // Tasks always use type code 4 with isTask true, so they are checked
                        // against canCreateTask.
                        openEventPage(4, item.getMenuLabel(), "", true);

                    } else if ("fresh".equals(item.getParentId())) {// 如果是添加活动记录

                        openEventPage(item.getEventTypeCode(),
                                item.getMenuLabel(), "", false);

                    } else if ("korrelat".equals(item.getParentId())
                            && !"Contact".equals(item.getMenuId())) {// 如果是添加关联记录

                        openGenericNew(item.getMenuId());
                    }
                }
            }
        } else {// 如果是默认的添加关联活动
            if (null != relateItemsMap) {
                for (String kunde : relateItemsMap.keySet()) {
                    // The localized contact label is excluded here as well; every key equal to the
                    // tag opens a new record of its mapped entity.
                    if (!kunde.equals(LocaleStrings.get("contact"))
                            && clickView.getTag().equals(kunde)) {
                        openGenericNew(relateItemsMap.get(kunde));
                    }
                }
            }
        }

    }

    /**
     * Opens a new record of the given entity prefilled with references to the account and the
     * contact. Example: account field "accountId" gets {"accountId-value": accountId, "accountId":
     * accountName}; a field also listed for the contact is written afterwards, so the contact
     * values win.
     */
    private void openGenericNew(String entityName) {
        Map<String, String> tempForm = new HashMap<String, String>();

        if (!"".equals(accountId) && null != accountId) {
            if (accountReferenceFieldMap.containsKey(entityName)) {
                List<String> accountFields = accountReferenceFieldMap
                        .get(entityName);
                for (String field : accountFields) {
                    tempForm.put(field + "-value", accountId);
                    tempForm.put(field, accountName);
                }
            }
        }

        if (!"".equals(confirmDelete) && null != confirmDelete) {
            if (referenceFieldMap.containsKey(entityName)) {
                List<String> contactFields = referenceFieldMap.get(entityName);
                for (String field : contactFields) {
                    tempForm.put(field + "-value", confirmDelete);
                    tempForm.put(field, contactName);
                }
            }
        }

        SerializableMap initData = new SerializableMap();
        initData.setMap(tempForm);

        Intent intent = new Intent(ContactHomePageActivity.this,
                GenericActivity.class);
        intent.putExtra("entityName", entityName);
        intent.putExtra("relativeId", confirmDelete);
        Bundle bundle = new Bundle();
        bundle.putSerializable("entityData", initData);
        intent.putExtras(bundle);
        intent.putExtra("pageStatus", "NEWPAGE");
        // Request 9999 makes a successfully created record open in its edit page on return.
        startActivityForResult(intent, 9999);
    }

    /**
     * 活动等记录打开页面
     */
    private void openEventPage(final int systemTypeCode, final String title,
            final String address, final boolean isTask) {

        // Activities need canCreateActivity and tasks need canCreateTask; without the matching
        // flag only a no-privilege toast appears.
        if ((canCreateActivity && !isTask) || (isTask && canCreateTask)) {
            RequestParams params = new RequestParams();
            params.put("accountId", confirmDelete);
            params.put("userId", WiseApplication.getUserId());

            // Asks the server whether the contact has an unfinished to-do before creating a new
            // event.
            HttpUtils.post("mobileApp/queryToDoEvent", params,
                    new JsonResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            Log.i("TAG", response);

                            if (JsonUtils.isError(response)) {
                                Toast.makeText(ContactHomePageActivity.this,
                                        JsonUtils.getError(response, ""),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Gson gson = new Gson();
                                Map<String, String> texts = gson
                                        .fromJson(
                                                response,
                                                new TypeToken<Map<String, String>>(
                                                ) {
                                                }.getType());

                                final String activityId = texts
                                        .get("activityId");

                                // A pending to-do leads to a prompt, except for tasks, which
                                // always go straight to the create page.
                                if (!TextUtils.isEmpty(activityId)
                                        && systemTypeCode != 4) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            ContactHomePageActivity.this);
                                    builder.setTitle(LocaleStrings.get("tips"));
                                    builder.setMessage(LocaleStrings
                                            .get("currentContactHasATodoRecordEndOrNot"));
                                    builder.setPositiveButton(
                                            LocaleStrings.get("btnConfirm"),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Confirm opens the pending event for editing
                                                    // instead of creating a new one.
                                                    Intent intent = new Intent(
                                                            ContactHomePageActivity.this,
                                                            EventEditActivity.class);
                                                    intent.putExtra(
                                                            "activityId",
                                                            activityId);
                                                    intent.putExtra(
                                                            "finished",
                                                            "0");
                                                    intent.putExtra(
                                                            "isHomePager", true);
                                                    startActivity(intent);
                                                }
                                            });
                                    builder.setNeutralButton(
                                            LocaleStrings.get("btnCancel"),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The neutral button skips the pending event and
                                                    // continues to the create page with the same extras
                                                    // as the direct path.
                                                    Intent intent = new Intent(
                                                            ContactHomePageActivity.this,
                                                            EventActivity.class);
                                                    intent.putExtra(
                                                            "systemTypeCode",
                                                            systemTypeCode);
                                                    intent.putExtra(
                                                            "pageTransParam",
                                                            "homePage");
                                                    intent.putExtra(
                                                            "accountId",
                                                            accountId);
                                                    intent.putExtra(
                                                            "contactId",
                                                            confirmDelete);
                                                    intent.putExtra(
                                                            "accountName",
                                                            accountName);
                                                    intent.putExtra(
                                                            "contactName",
                                                            contactName);
                                                    intent.putExtra("menuLabel",
                                                            title);
                                                    if (address != "") {
                                                        intent.putExtra(
                                                                "address",
                                                                address);
                                                    }
                                                    // The type code doubles as the request code;
                                                    // EventActivity returning 1010 with systemTypeCode
                                                    // reselects the matching strip entry.
                                                    startActivityForResult(intent,
                                                            systemTypeCode);
                                                    ActivityTransition.enter(ContactHomePageActivity.this);
                                                }
                                            });
                                    builder.create().show();
                                } else {
                                    Intent intent = new Intent(
                                            ContactHomePageActivity.this,
                                            EventActivity.class);
                                    intent.putExtra("systemTypeCode",
                                            systemTypeCode);
                                    intent.putExtra("pageTransParam", "homePage");
                                    intent.putExtra("accountId", accountId);
                                    intent.putExtra("contactId", confirmDelete);
                                    intent.putExtra("accountName", accountName);
                                    intent.putExtra("contactName", contactName);
                                    intent.putExtra("menuLabel", title);
                                    if (address != "") {
                                        intent.putExtra("address", address);
                                    }
                                    startActivityForResult(intent,
                                            systemTypeCode);
                                    ActivityTransition
                                            .enter(ContactHomePageActivity.this);
                                }
                            }
                        }
                    });

        } else {
            ToastUtils.showToast(ContactHomePageActivity.this,
                    LocaleStrings.get("noPrivilegeOperation"));
        }
    }

    /**
     * Opens a new approval of the given type when canCreateApproval is set; the type is also the
     * request code, and a 4010 result reselects the Approval menu.
     */
    private void openApprovalPage(int approvalType) {
        if (canCreateApproval) {
            Intent intent = new Intent(ContactHomePageActivity.this,
                    NewApprovalActivity.class);
            intent.putExtra("approvalType", approvalType);
            intent.putExtra("pageTransParam", "homePage");
            intent.putExtra("accountId", accountId);
            intent.putExtra("contactId", confirmDelete);
            intent.putExtra("accountName", accountName);
            intent.putExtra("contactName", contactName);
            startActivityForResult(intent, approvalType);
            ActivityTransition.enter(ContactHomePageActivity.this);
        } else {
            ToastUtils.showToast(ContactHomePageActivity.this,
                    LocaleStrings.get("noPrivilegeOperation"));
        }
    }

    /**
     * 更多菜单布局
     */
    private void showMoreMenu(View view) {

        // The list is rebuilt on each open; "------" entries act as separators and match no branch
        // in handleMenuAction.
        quickActionItems = new ArrayList<String>();
        if (useComment) {
            quickActionItems.add(LocaleStrings.get("comment"));
            // 分割线
            quickActionItems.add("------");
        }
        quickActionItems.add(LocaleStrings.get("edit"));
        quickActionItems.add(LocaleStrings.get("delete"));
        // 分割线
        if (quickActionItems.contains(LocaleStrings.get("edit"))
                || quickActionItems.contains(LocaleStrings.get("delete"))) {
            quickActionItems.add("------");
        }

        // Assign and share appear only with the matching contact privilege; handleMenuAction
        // checks the same flags again.
        if (canAssignContact) {
            quickActionItems.add(LocaleStrings.get("assign"));
        }
        if (canShareContact) {
            quickActionItems.add(LocaleStrings.get("share"));
        }
        quickActionItems.add(LocaleStrings.get("referenceToTheIM"));
        quickActionItems.add(LocaleStrings.get("btnSendExpress"));
        // The tapped position indexes quickActionItems, and the label found there is dispatched by
        // handleMenuAction.
        QuickActionPopup.showItems(view.getContext(), view, quickActionItems,
                null, new ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String menuItem = quickActionItems.get(position);
                        handleMenuAction(view, menuItem);
                    }
                });
    }

    /**
     * Reloads the menus, the layout that loadCustomMenu triggers, and the three privilege sets;
     * the work flow and progress axis are not reloaded.
     */
    private void reloadAll() {
        loadCustomMenu();
        loadContactPrivileges();
        loadActivityPrivileges();
        loadApprovalPrivileges();
    }

    @Override
    public void onRefresh() {
        // Both refresh types forward to activityView; any other value does nothing.
        if (refreshType.equals("fileList")) {
            activityView.onRefresh();
        } else if (refreshType.equals("eventList")) {
            activityView.onRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        if (refreshType.equals("fileList")) {
            activityView.onLoadMore();
        } else if (refreshType.equals("eventList")) {
            activityView.onLoadMore();
        }
    }

    /**
     * Sends the contact and account privilege codes with the contact id as objectId; the response
     * maps each integer code to a boolean and the flags are read from fixed keys.
     */
    private void loadContactPrivileges() {
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_CONTACT.getCode());
        pCodeList.add(Privileges.READ_CONTACT.getCode());
        pCodeList.add(Privileges.WRITE_CONTACT.getCode());
        pCodeList.add(Privileges.DELETE_CONTACT.getCode());
        pCodeList.add(Privileges.SHARE_CONTACT.getCode());
        pCodeList.add(Privileges.ASSIGN_CONTACT.getCode());

        pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
        pCodeList.add(Privileges.READ_ACCOUNT.getCode());
        pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
        pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
        pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
        pCodeList.add(Privileges.ASSIGN_ACCOUNT.getCode());
        pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodeList));
        params.put("objectId", confirmDelete);
        HttpUtils.post("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("AsyncHttpClient", response);
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            Map<Integer, Boolean> privileges = JsonUtils.parse(
                                    response,
                                    new TypeToken<Map<Integer, Boolean>>() {
                                    });

                            canCreateContact = privileges.get(601);
                            canReadContact = privileges.get(602);
                            canWriteContact = privileges.get(603);
                            canDeleteContact = privileges.get(604);
                            canShareContact = privileges.get(605);
                            canAssignContact = privileges.get(606);

                            canCreateAccount = privileges.get(101);
                            canReadAccount = privileges.get(102);
                            canWriteAccount = privileges.get(103);
                            canDeleteAccount = privileges.get(104);
                            canShareAccount = privileges.get(105);
                            canAssignAccount = privileges.get(106);
                            canImportAccount = privileges.get(107);

                        }
                    }
                });
    }

    /**
     * Unlike the contact check, no objectId is sent, and the response feeds the activity and task
     * flags.
     */
    private void loadActivityPrivileges() {
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
        pCodeList.add(Privileges.READ_ACTIVITY.getCode());
        pCodeList.add(Privileges.WRITE_ACTIVITY.getCode());
        pCodeList.add(Privileges.DELETE_ACTIVITY.getCode());
        pCodeList.add(Privileges.SHARE_ACTIVITY.getCode());
        pCodeList.add(Privileges.CREATE_TASK.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodeList));

        HttpUtils.post("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("AsyncHttpClient", response);
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            privilegeEntity = JsonUtils.parseEntity(response);

                            Map<Integer, Boolean> privileges = JsonUtils.parse(
                                    response,
                                    new TypeToken<Map<Integer, Boolean>>() {
                                    });

                            canCreateActivity = privileges.get(201);// 创建活动
                            canReadActivity = privileges.get(202);// 读取活动
                            canWriteActivity = privileges.get(203);// 写入活动
                            canDeleteActivity = privileges.get(204);// 删除活动
                            canShareActivity = privileges.get(205);// 共享活动

                            canCreateTask = privileges.get(301);// 创建任务
                        }
                    }
                });
    }

    /**
     * Sent without objectId like the activity check; the response sets the six approval flags.
     */
    private void loadApprovalPrivileges() {
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
        pCodeList.add(Privileges.READ_APPROVAL.getCode());
        pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
        pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
        pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
        pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodeList));

        HttpUtils.post("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.debug("AsyncHttpClient", response);
                        if (JsonUtils.isError(response)) {
                            Toast.makeText(ContactHomePageActivity.this,
                                    JsonUtils.getError(response, ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            privilegeEntity = JsonUtils.parseEntity(response);

                            Map<Integer, Boolean> privileges = JsonUtils.parse(
                                    response,
                                    new TypeToken<Map<Integer, Boolean>>() {
                                    });

                            canCreateApproval = privileges.get(4401);// 创建审批流程
                            canReadApproval = privileges.get(4402);
                            canWriteApproval = privileges.get(4403);
                            canDeleteApproval = privileges.get(4404);
                            canShareApproval = privileges.get(4405);
                            canAssignApproval = privileges.get(4406);

                        }
                    }
                });
    }

    /*
     * 加载审批流
     */
    private void loadAuditHistories() {
        // Loads the audit history for this contact and adds a summary view to the marquee. The raw
        // response is kept for onAuditFlowClick, and callers clear auditResultLayout before a
        // reload.
        RequestParams params = new RequestParams();
        params.put("id", confirmDelete);
        HttpUtils.post("mobileAudit/getAuditHistories", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            try {
                                auditFlowResponse = response;
                                JSONObject responseObj = new JSONObject(
                                        response);
                                List<JSONObject> histories = JsonUtils
                                        .toList(responseObj
                                                .getJSONArray("histories"));
                                if (histories != null && histories.size() > 0) {
                                    // Only the last history entry is summarized.
                                    JSONObject historyObj = histories
                                            .get(histories.size() - 1);
                                    View view = buildAuditFlowView(historyObj,
                                            responseObj);
                                    // A null view means parsing failed; the bar then keeps its
                                    // previous visibility.
                                    if (view != null) {
                                        auditFlowLayout
                                                .setVisibility(View.VISIBLE);
                                        auditFlowMarquee.setViewMargin(1);
                                        auditFlowMarquee.addItemView(view);
                                    }
                                } else {
                                    // With no histories, both nulls make buildAuditFlowView
                                    // produce the waiting-to-submit summary.
                                    View view = buildAuditFlowView(
                                            (JSONObject) null,
                                            (JSONObject) null);
                                    if (view != null) {
                                        auditFlowLayout
                                                .setVisibility(View.VISIBLE);
                                        auditFlowMarquee.setViewMargin(1);
                                        auditFlowMarquee.addItemView(view);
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
     * Builds the one-line audit summary from the latest history entry and the response's
     * recordCurrState. It returns null when reading the record state or auditers throws, or when
     * inflation fails.
     */
    private View buildAuditFlowView(JSONObject historyObj,
            JSONObject responseObj) {
        String nextAudtiersName = "";
        String auditerName = "";
        int recordCurrStep;
        String nextAuditers;
        View view;
        // 没有审批记录时按未提交状态显示
        if (historyObj != null && responseObj != null) {
            try {
                recordCurrStep = responseObj.getInt("recordCurrState");
                if (!historyObj.isNull("auditer")) {
                    auditerName = historyObj.getJSONObject("auditer").getString("userName");
                }
                if (!historyObj.isNull("nextAuditers")) {
                    List<JSONObject> nextAuditerList = JsonUtils.toList(historyObj
                            .getJSONArray("nextAuditers"));
                    for (JSONObject jsonObject : nextAuditerList) {
                        // Example: next auditers A and B give "A,B," and the substring drops the
                        // trailing comma to "A,B"; an empty array leaves "", and substring(0, -1)
                        // then throws and the method returns null.
                        nextAudtiersName += jsonObject.get("userName") + ",";
                    }
                    nextAuditers = nextAudtiersName.substring(0,
                            nextAudtiersName.length() - 1);
                } else {
                    nextAuditers = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // With state 4 and empty auditers, the later branches never read historyObj, so the
            // null case is safe there.
            recordCurrStep = 4;
            auditerName = "";
            nextAuditers = "";
        }

        RelativeLayout.LayoutParams params;
        try {
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            view = LayoutInflater.from(this).inflate(
                    R.layout.custom_audit_flow_result_layout, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Points the field at this newest view's container; later clears through
            // auditResultLayout affect only this view.
            auditResultLayout = (LinearLayout) view
                    .findViewById(R.id.custom_audit_flow_result_layout);

            LinearLayout previousAuditLayout = (LinearLayout) view
                    .findViewById(R.id.custom_audit_flow_previous_step_layout);
            TextView previousStep = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
            TextView previousStepAuditers = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
            TextView previousStepState = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
            TextView flowStepName = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
            TextView auditersName = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
            TextView auditState2 = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
            TextView start = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_one_text);
            TextView end = (TextView) view
                    .findViewById(R.id.custom_audit_flow_result_layout_two_text);

            // Caps the step name at 60 dp and the auditer names at 70 dp, converted to pixels.
            flowStepName.setMaxWidth(DensityUtils.dipToPx(
                    ContactHomePageActivity.this, 60));
            auditersName.setMaxWidth(DensityUtils.dipToPx(
                    ContactHomePageActivity.this, 70));

            int auditState;
            // The two-part view needs one of the states 0, 1, -2, 3 or 7 and at least one next
            // auditer; any other combination falls to the single-line view.
            if ((recordCurrStep == 0 || recordCurrStep == 1
                    || recordCurrStep == -2 || recordCurrStep == 3 || recordCurrStep == 7)
                    && nextAuditers != null
                    && !"".equals(nextAuditers)) {// 存在下一步审批人
                auditFlowVisible = true;
                previousAuditLayout.setVisibility(View.VISIBLE);
                previousStepAuditers.setText(auditerName);
                // The previous step's state colours its label through showAuditState, and the
                // server's own state label is shown as text.
                auditState = historyObj.getInt("auditState");
                showAuditState(auditState, previousStepState);
                previousStepState.setText(historyObj
                        .getString("auditStateLabel"));
                flowStepName.setText(historyObj.getString("nextStepName")); // 当前流程名称
                auditersName.setText(nextAuditers);
                auditState2.setText(LocaleStrings.get("toBeAudited"));
            } else {
                auditFlowVisible = false;
                previousAuditLayout.setVisibility(View.GONE);
                flowStepName.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                end.setText(" " + LocaleStrings.get("auditBy") + " ");

                // State 4 shows the owning-user label and the waiting-to-submit prompt; any other
                // state shows the last auditer with the history's state label.
                if (recordCurrStep == 4) {
                    auditersName.setText(LocaleStrings.get("owningUser"));
                    auditState2.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
                    auditState2.setText(LocaleStrings.get("auditTOSubmit"));

                } else {
                    auditersName.setText(auditerName);
                    auditState = historyObj.getInt("auditState");
                    showAuditState(auditState, auditState2);
                    auditState2.setText(historyObj
                            .getString("auditStateLabel"));
                }
            }
            // Any exception while filling the view is only printed, and the partly filled view is
            // still returned.
            view.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Picks the label background for an audit state; 2 and 5 share one background and unknown
     * states keep the current one. The 2 dp padding is applied in every case.
     */
    private void showAuditState(int auditState, TextView flowState) {
        switch (auditState) {
        case -2:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
            break;
        case -1:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
            break;
        case 0:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
            break;
        case 1:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
            break;
        case 2:
        case 5:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
            break;
        case 3:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
            break;
        case 4:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
            break;
        case 7:
            flowState
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_timely_reservation_bg);
            break;
        default:
            break;
        }
        int padding = DensityUtils.dipToPx(this, 2);
        flowState.setPadding(padding, padding, padding, padding);
    }

    private void onAuditFlowClick(View view) {
        try {
            // Re-reads the stored response so the decision uses the same data the marquee shows.
            JSONObject responseObj = new JSONObject(auditFlowResponse);
            JSONArray histories = responseObj.getJSONArray("histories");

            // 未提交或没有审批记录时选择审批流提交
            if ((!responseObj.isNull("recordCurrState") && (responseObj
                    .getInt("recordCurrState") == 4))
                    || (responseObj.isNull("recordCurrState")
                            && responseObj.isNull("recordCurrStep")
                            && (histories.isNull(0) || (histories != null && histories
                                    .length() < 1)))) {
                loadAuditFlowOptions(view);
            } else {
                Intent intent = new Intent(this,
                        GenericAuditFlowListActivity.class);
                intent.putExtra("recordId", confirmDelete);
                intent.putExtra("entityName", CONTACT_ENTITY);
                intent.putExtra("auditFlowResponse", auditFlowResponse);
                // Request 3110 makes a successful return clear and reload the audit summary.
                startActivityForResult(intent, 3110);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the flows that can be submitted for this contact and lets the user pick one by name;
     * errors and an empty "success" map only show a tip dialog.
     */
    private void loadAuditFlowOptions(final View v) {
        RequestParams params = new RequestParams();
        params.put("entity", CONTACT_ENTITY);
        params.put("recordId", confirmDelete);
        HttpUtils.post("mobileAudit/getAuditFlowsWithTips", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            DialogHelper.createTip(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response),
                                    LocaleStrings.get("btnConfirm"), 20, null);
                        } else if (JsonUtils.hasField(response, "success")) {
                            HashMap<String, HashMap<String, String>> tips = JsonUtils
                                    .parse(response,
                                            new TypeToken<HashMap<String, HashMap<String, String>>>() {
                                            });
                            flowIdToName = tips.get("success");
                            if (flowIdToName == null
                                    || flowIdToName.size() <= 0) {
                                DialogHelper.createTip(
                                        ContactHomePageActivity.this,
                                        LocaleStrings.get("notSetFlow"),
                                        LocaleStrings.get("btnConfirm"), 20,
                                        null);
                            } else {
                                // Names are collected in HashMap key order, which decides the
                                // order shown in the popup.
                                flowNames = new ArrayList<String>();
                                for (String flowId : flowIdToName.keySet()) {
                                    flowNames.add(flowIdToName.get(flowId));
                                }
                                QuickActionPopup.showTitledItems(v.getContext(), v,
                                        flowNames,
                                        LocaleStrings
                                                .get("pleaseSelectAuditFlow"),
                                        new ItemClickListener() {

                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> parent,
                                                    View view, int position,
                                                    long id) {
                                                // The picked name is mapped back to its id by
                                                // scanning flowIdToName; if two flows share a name,
                                                // each matching id is put under "flowId" in turn.
                                                String flowName = flowNames
                                                        .get(position);

                                                RequestParams params = new RequestParams();
                                                params.put("recordId",
                                                        confirmDelete);
                                                for (String flowId : flowIdToName
                                                        .keySet()) {
                                                    if (flowName
                                                            .equals(flowIdToName
                                                                    .get(flowId))) {
                                                        params.put("flowId",
                                                                flowId);
                                                    }
                                                }
                                                submitAuditFlow(params);
                                            }
                                        });

                            }
                        }

                    }
                });
    }

    /**
     * Submits the chosen flow; on success the audit summary is cleared and reloaded so the marquee
     * shows the new state.
     */
    private void submitAuditFlow(RequestParams params) {
        HttpUtils.post("mobileAudit/submit", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            ToastUtils
                                    .showToast(
                                            ContactHomePageActivity.this,
                                            LocaleStrings
                                                    .get("auditFlowSubmitSuccess"));
                            auditResultLayout.removeAllViews();// 移除子试图
                            loadAuditHistories();// 刷新视图
                        }
                    }
                });

    }

    /**
     * Fetches the progress axis before the strip is built; an error response leaves progressAxis
     * null, which omits the ProgressAxis menu.
     */
    private void loadProgressAxis() {
        RequestParams params = new RequestParams();
        params.put("id", confirmDelete);
        HttpUtils.post("mobileProgressAxis/getProgressAxis", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(ContactHomePageActivity.this,
                                    JsonUtils.getMessage(response));
                        } else {
                            progressAxis = JsonUtils.parse(response,
                                    new TypeToken<ProgressAxisBean>() {
                                    });
                        }
                        // Called after both error and success responses, and also from onFailure,
                        // so the custom menu loads whatever this request returns.
                        loadCustomMenu();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody,
                                error);
                        loadCustomMenu();
                    }
                });
    }

    /**
     * Rebuilds the footer from the layout's comment flag and the contact privileges: up to four
     * entries fill the first four slots and the rest go behind the fifth "more" slot.
     */
    private void buildBottomMenus() {
        initFooterMenuIcons();

        bottomMenuItems = new ArrayList<String>();
        moreMenuItems = new ArrayList<String>();
        // "add" is left out only when both collections exist and both are empty; a null collection
        // or any entry in either keeps it.
        if (relateItemsMap == null || recordMenus == null
                || relateItemsMap.size() >= 1 || recordMenus.size() >= 1) {
            bottomMenuItems.add("add" + FileDownloader.SEPARATOR
                    + LocaleStrings.get("add")); // 新建
        }
        // add, comment and edit bypass addBottomMenu and its cap, but they number at most three,
        // so bottomMenuItems never holds more than four entries.
        if (useComment) {
            bottomMenuItems.add("comment" + FileDownloader.SEPARATOR
                    + LocaleStrings.get("comment")); // 评论
        }
        if (canWriteContact) {
            bottomMenuItems.add("edit" + FileDownloader.SEPARATOR
                    + LocaleStrings.get("edit")); // 编辑
        }
        if (canDeleteContact) {
            addBottomMenu("delete", LocaleStrings.get("delete")); // 删除
        }
        if (canAssignContact) {
            addBottomMenu("allocation", LocaleStrings.get("assign")); // 分配
        }
        if (canShareContact) {
            addBottomMenu("share", LocaleStrings.get("share")); // 共享
        }
        // These two entries are added whatever the privileges are. Example: with add, comment and
        // edit present, referenceToIM becomes the fourth footer entry and sendExpress moves into
        // more.
        addBottomMenu("referenceToIM", LocaleStrings.get("referenceToTheIM")); // 引用到IM
        addBottomMenu("sendExpress", LocaleStrings.get("btnSendExpress")); // 快递预约
        if (canShareContact) {
            addBottomMenu("ViewShareMembers",
                    LocaleStrings.get("sharedMember")); // 查看共享成员
        }
        // Hiding all slots first clears entries left over from an earlier build.
        footerOneLayout.setVisibility(View.GONE);
        footerTwoLayout.setVisibility(View.GONE);
        footerThreeLayout.setVisibility(View.GONE);
        footerFourLayout.setVisibility(View.GONE);
        footerFiveLayout.setVisibility(View.GONE);
        if (null != bottomMenuItems && bottomMenuItems.size() > 0) {// 以防空指针
            for (int i = 0; i < bottomMenuItems.size(); i++) {
                // Only indexes 0 to 3 have footer slots; the default case cannot be reached given
                // the cap above.
                switch (i) {
                case 0:
                    footerOneLayout.setVisibility(View.VISIBLE);
                    bindFooterItem(bottomMenuItems.get(i), footerOneLayout,
                            footerOneImage, footerOneLabel);
                    break;
                case 1:
                    footerTwoLayout.setVisibility(View.VISIBLE);
                    bindFooterItem(bottomMenuItems.get(i), footerTwoLayout,
                            footerTwoImage, footerTwoLabel);
                    break;
                case 2:
                    footerThreeLayout.setVisibility(View.VISIBLE);
                    bindFooterItem(bottomMenuItems.get(i), footerThreeLayout,
                            footerThreeImage, footerThreeLabel);
                    break;
                case 3:
                    footerFourLayout.setVisibility(View.VISIBLE);
                    bindFooterItem(bottomMenuItems.get(i), footerFourLayout,
                            footerFourImage, footerFourLabel);
                    break;
                default:
                    break;
                }

            }
        }
        // The fifth slot and its listener are set only when something overflowed; it stays hidden
        // otherwise.
        if (null != moreMenuItems && moreMenuItems.size() > 0) {
            footerFiveLayout.setVisibility(View.VISIBLE);
            footerFiveLabel.setText(LocaleStrings.get("menu.more")); // 更多
            footerFiveLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    QuickActionPopup.showItems(v.getContext(), v,
                            moreMenuItems, null, new ItemClickListener() {

                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view,
                                int position, long id) {
                            String menuItem = moreMenuItems
                                    .get(position);
                            handleMenuAction(view, menuItem);
                        }
                    });
                }
            });
        }
    }

    // 底部最多显示四个菜单，其余放入更多
    private void addBottomMenu(String menuName, String menuLabel) {
        // Example: with three entries, "delete" becomes the fourth; the next call sees four and
        // puts only the label "assign" into moreMenuItems.
        if (bottomMenuItems.size() >= 4) {
            moreMenuItems.add(menuLabel);
        } else {
            bottomMenuItems.add(menuName + FileDownloader.SEPARATOR
                    + menuLabel);
        }
    }

    /**
     * Fills one footer slot from a key-separator-label entry; an entry that does not split into
     * exactly two parts leaves the slot without icon, label or listener.
     */
    private void bindFooterItem(String item, RelativeLayout rootView,
            ImageView imageView, TextView footerLabel) {
        final String[] parts = item.split(FileDownloader.SPLIT_SEPARATOR);
        if (parts != null && parts.length == 2) {
            // Keys without a mapped icon fall back to the general footer icon.
            if (footerMenuIcons.containsKey(parts[0])) {
                imageView.setImageResource(footerMenuIcons.get(parts[0]));
            } else {
                imageView.setImageResource(R.drawable.footer_menu_general1);
            }
            footerLabel.setText(parts[1]);
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click dispatches by the localized label, not the key, so
                    // handleMenuAction must match the same LocaleStrings texts.
                    handleMenuAction(v, parts[1]);
                }
            });
        }
    }

    /**
     * 底部菜单
     *
     * @param v
     *            当前view
     * @param menuLabel
     *            当前菜单的标签 如 “新建”
     */
    private void handleMenuAction(View v, String menuLabel) {
        // Actions are matched by label text, so the same handler serves footer slots, the more
        // popup and showMoreMenu; a label that matches nothing, such as a separator, does nothing.
        if (menuLabel.equals(LocaleStrings.get("add"))) {
            showAddMenu(v);
        } else if (menuLabel
                .equals(getString(R.string.contact_page_goto_account))) {
            // Opening the account page read-only requires an account id; otherwise a no-account
            // toast appears.
            if (accountId != null && !"".equals(accountId)) {
                Intent i = new Intent(ContactHomePageActivity.this,
                        AccountHomePageActivity.class);
                i.putExtra("accountId", accountId);
                i.putExtra("accountName", accountName);
                i.putExtra(
                        "pageStatus",
                        "READONLYPAGE");
                startActivity(i);
            } else {
                ToastUtils.showToast(ContactHomePageActivity.this, LocaleStrings.get("noBelongsToAccount"));
            }
        }
        // These are separate if statements rather than one chain, so each localized label is
        // tested against every branch.
        if (menuLabel.equals(LocaleStrings.get("edit"))) {
            if (canWriteContact) {
                Intent intent = new Intent(
                        ContactHomePageActivity.this,
                        ContactDetailActivity.class);
                intent.putExtra("pageStatus",
                        "EDITPAGE");
                intent.putExtra("contactId",
                        confirmDelete);
                intent.putExtra("pageEdit", "contactPageEdit");
                // Request 2070 makes onActivityResult reload the contact layout and work flow when
                // the editor closes.
                startActivityForResult(intent, 2070);
            } else {
                ToastUtils.showToast(ContactHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
            }
        }
        if (menuLabel.equals(LocaleStrings.get("delete"))) {// delete
            if (canDeleteContact) {
                showDeleteConfirm();
            } else {
                ToastUtils.showToast(ContactHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
            }
        }
        if (menuLabel.equals(LocaleStrings.get("assign"))) {// assign
            if (canAssignContact) {
                Intent intent = new Intent(
                        ContactHomePageActivity.this,
                        AssignAndShareInitDataActivity.class);
                intent.putExtra("entityName", CONTACT_ENTITY);
                // Assignment opens the picker with isAssignRelated set, unlike sharing; the picked
                // ids return through requests 2030 and 2220.
                intent.putExtra("isAssignRelated", true);
                startActivityForResult(intent,
                        2030);
            } else {
                ToastUtils.showToast(ContactHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
            }
        } else if (menuLabel.equals(LocaleStrings.get("share"))) {// share
            if (canShareContact) {
                Intent intent = new Intent(
                        ContactHomePageActivity.this,
                        AssignAndShareInitDataActivity.class);
                intent.putExtra("entityName", CONTACT_ENTITY);
                startActivityForResult(intent,
                        2220);
            } else {
                ToastUtils.showToast(ContactHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
            }
        } else if (menuLabel.equals(LocaleStrings.get("comment"))) {// comment
            Intent intent = new Intent(ContactHomePageActivity.this,
                    GenericCommentActivity.class);
            intent.putExtra("objectId", confirmDelete);
            intent.putExtra("entityName", CONTACT_ENTITY);
            intent.putExtra("replyId", "");
            intent.putExtra("noComment", "no");
            intent.putExtra("shareFlag", canShareContact);
            startActivity(intent);
            ActivityTransition.enter(ContactHomePageActivity.this);
        } else if (menuLabel.equals(LocaleStrings.get("referenceToTheIM"))) {// 引用到IM

            Intent intent = new Intent(ContactHomePageActivity.this,
                    RongContactsActivity.class);

            intent.putExtra("selectParam", "SingleSelection");
            intent.putExtra("entityId", confirmDelete);
            intent.putExtra("entityName",
                    CONTACT_ENTITY);
            intent.putExtra("entityLabel",
                    LocaleStrings.get("contact")); // 联系人
            intent.putExtra("isReferenceRecord", true);
            startActivity(intent);
        } else if (menuLabel.equals(LocaleStrings.get("btnSendExpress"))) {// 快递
            // The send-express action creates a new Waybill record with the same account and
            // contact prefill as other related records.
            openGenericNew("Waybill");

        } else if (menuLabel.equals(LocaleStrings.get("sharedMember"))) {// 查看共享成员
            Intent intent = new Intent(ContactHomePageActivity.this,
                    ViewSharedMembersActivity.class);
            intent.putExtra("entityId", confirmDelete);
            startActivity(intent);
        }
    }

    /** 底部菜单各项（按标记）的图标 */
    private Map<String, Integer> footerMenuIcons;

    private void initFooterMenuIcons() {
        // The icon map is rebuilt each time the footer is built, just before bindFooterItem reads
        // it.
        footerMenuIcons = FieldViewFactory.createFooterMenuIcons();
    }

    private int getApprovalType(String menu) {
        // Delegates to FieldViewFactory; handleMenuClick opens an approval only for a positive
        // result.
        return FieldViewFactory.getApprovalType(menu);
    }
    private String getMenuLabelFromTag(List<RecordMenu> menus, Object tag) {
        // Delegates to FieldViewFactory with the add-menu items, the clicked tag and
        // relateItemsMap; the result is sent as "relateEntity" to the createRelate check.
        return FieldViewFactory.getEntityByMenuLabel(menus, tag, relateItemsMap);
    }
}
