/*
 * Shows the home page of one CRM record, identified by the entityId and entityName intent extras.
 * The page has a detail layout, a horizontal strip of related-record menus with counts, an
 * optional workflow stage strip, an audit-flow status panel, and a footer with up to four action
 * buttons plus an overflow menu. onCreate fires several independent asynchronous posts. The
 * progress-axis request ends in loadCustomMenu, which builds the menu strip and then loads record
 * counts and the customizable layout; that layout's callback loads audit histories or builds the
 * footer directly. Privilege flags from two other requests decide which actions appear. Child
 * screens are started for result, and onActivityResult maps request and result code pairs to
 * reselecting a menu or reloading data.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.crm.MultiUpdateRecordListActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountDetailActivity;
import com.velnorel.privatization.activity.crm.account.AssignAndShareInitDataActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.account.ContactListView;
import com.velnorel.privatization.activity.crm.account.AccountAttachmentWidget;
import com.velnorel.privatization.activity.crm.account.ProgressAxisWidget;
import com.velnorel.privatization.activity.crm.account.AccountContactEventFragment;
import com.velnorel.privatization.activity.crm.account.AccountContactListView;
import com.velnorel.privatization.activity.crm.account.AccountContactListFragment;
import com.velnorel.privatization.activity.crm.account.AccountContactEventTab;
import com.velnorel.privatization.activity.crm.account.AccountContactEventList;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.activity.rongcloud.RongContactsActivity;
import com.velnorel.privatization.adapter.crm.GenericMenuHorizontalAdapter;
import com.velnorel.privatization.adapter.crm.WorkFlowHorizontalAdapyer;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.model.Menu;
import com.velnorel.privatization.model.RecordCustomMenuEntity;
import com.velnorel.privatization.model.RecordMenu;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.ProgressAxisBean;
import com.velnorel.privatization.model.crm.WorkFlowBean;
import com.velnorel.privatization.model.highseas.HighSeasEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.privatization.widget.MarqueeView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields start empty, false or null and are filled later by asynchronous responses. Any
 * method that reads privileges, menus or layoutData before its response arrives sees those initial
 * values.
 */
public class GenericHomePageActivity extends BaseActivity {
	/**
	 * Maps a popup tag key to the entity name to create. It is consulted only when recordMenus is
	 * empty, both to build the "new related" popup and to resolve a click on it.
	 */
	private Map<String, String> relateItemsMap;
	/**
	 * Entries for the "new related" popup. When non-empty they take precedence over
	 * relateItemsMap, and handleRelateClick matches clicked views against them by menu id, parent
	 * id and event type code.
	 */
	private List<RecordMenu> recordMenus;
	/**
	 * Menus returned by the server; loadCustomMenu copies every entry except the one named "info"
	 * into visibleMenus.
	 */
	private List<Menu> showMenus;
	/**
	 * Per-menu filter templates whose format specifiers are filled with entityId by formatFilter
	 * before a related list is queried.
	 */
	private Map<String, String> showMenuCriteria;
	/**
	 * For each target entity name, the fields that point back at this record; buildInitData
	 * prefills each of them with entityId.
	 */
	private Map<String, List<String>> referenceFieldNames;

	/**
	 * Contents of the horizontal menu strip. Positions match the adapter's positions and
	 * selectedMenuIndex, so the list must only be replaced together with a new adapter or
	 * setNewData call.
	 */
	private List<Menu> visibleMenus;

	/**
	 * Per-menu flag passed to the menu adapter; loadCustomMenu seeds every visible menu with
	 * false.
	 */
	private Map<String, Boolean> menuStates;
	private List<String> menuNames;
	private Map<String, String> menuFields;

	/**
	 * entityIdName is returned to the caller with result 3108. A non-empty detailEntityName makes
	 * the "view details" button visible and is forwarded when copying.
	 */
	private String entityIdName, detailEntityName;
	/**
	 * Creation and copy flags filled by loadCreatePrivileges. They stay false until that response
	 * arrives, so create actions tapped earlier show the no-privilege toast.
	 */
	private boolean canCreateContact, canCreateAccount, canCreateActivity,
			canCreateApproval, canCreateTask, canCopy;
	/**
	 * Claim status of an AccountPool record. It is read from the intent first and then overwritten
	 * to "1" or "" each time the layout loads; empty means the record can be claimed, non-empty
	 * that it can be freed.
	 */
	private String applyStatus;
	/**
	 * Labels of the "more" popup, rebuilt on every showMoreMenu call. The popup's click listener
	 * indexes into this list, so it must not change while the popup is open.
	 */
	private ArrayList<String> quickActions;
	/**
	 * Overflow labels from setupFooterMenus once four footer slots are taken; may contain "------"
	 * separator entries that match no action in onMenuAction.
	 */
	private ArrayList<String> moreMenuItems;

	private RelativeLayout moreButtonLayout;
	/**
	 * Rebuilt on each showRelateMenu call; the popup's click handler resolves the tapped view's
	 * tag against it.
	 */
	private List<RecordMenu> quickMenuItems;
	/**
	 * Starts from the intent. When true and the record is unsubmitted (state 4),
	 * buildAuditFlowView opens the flow picker automatically; showAuditTips clears it on its
	 * response so the picker opens on its own at most once.
	 */
	private boolean needAutoShowSubmitAudit;
	private boolean useAuditFlow = false;
	private boolean useComment = false;
	/**
	 * flowMap maps a flow id to its display name; flowNames holds the names in the map's key
	 * iteration order for the picker, and a selection is turned back into an id by searching
	 * flowMap for the matching name.
	 */
	private ArrayList<String> flowNames;
	private HashMap<String, String> flowMap;
	/**
	 * The result container inside the last inflated audit-flow view; it is emptied before audit
	 * histories are reloaded.
	 */
	private LinearLayout auditFlowResultLayout;
	/**
	 * Set after an audit submission or a return from the audit list. When the page was opened from
	 * a list fragment, leaving reports result 3107 so the list can refresh.
	 */
	private boolean hasChangesSubmitted = false;
	/**
	 * Set when an edit screen returns 3108. It switches the back result from 6606 to 3108 with
	 * updatedEntityId and updatedEntityData.
	 */
	private boolean hasUpdatedEntity = false;

	private String updatedEntityId;
	private HashMap<String, String> updatedEntityData = new HashMap<String, String>();
	/**
	 * Loaded before the custom menu. When it has at least one point, loadCustomMenu appends a
	 * synthetic "ProgressAxis" menu.
	 */
	private ProgressAxisBean progressAxis;
	/**
	 * highSeas and highSeaNames are built in the same order, so the index chosen in the transfer
	 * dialog over highSeaNames selects the matching highSeas entry.
	 */
	private List<HighSeasEntity> highSeas;
	private ArrayList<String> highSeaNames;
	/**
	 * AccountPool account name from the layout data. It is the header text fallback when showLabel
	 * is empty and the accountName passed to new events.
	 */
	private String accountPoolName = "";
	private LinearLayout bottomLayout;

	private RelativeLayout newButtonLayout;
	private RelativeLayout accountHomeButton;

	/**
	 * REQUEST_CODE_EDIT is shared by generic create, edit, copy and the multi-record picker;
	 * onActivityResult tells them apart by result code (3108, 3107, 3103, RESULT_OK). The other
	 * three codes come from workflow edit pages and only refresh the workflow strip.
	 */
	private static final int REQUEST_CODE_EDIT = 9999;
	private static final int REQUEST_CODE_EDIT_ACCOUNT = 9996;
	private static final int REQUEST_CODE_EDIT_CONTACT = 9997;
	private static final int REQUEST_CODE_EDIT_OTHER = 9998;
	private LinearLayout titleLayout;
	private ImageView backImage;
	private Button showDetailButton;
	private TextView accountContactsName;
	private TextView titleText;
	private LinearLayout menusLayout;
	private RelativeLayout auditFlowLayout;
	private MarqueeView auditFlowMarquee;
	private LinearLayout viewpagerLayout;

	private HorizontalListView menuList;
	private GenericMenuHorizontalAdapter menuAdapter;

	private int pageIndex = 0;
	private int pageSize = 20;

	private String entityId;
	private String entityName;

	private String entityLabel;
	private String infoMenuLabel;

	/**
	 * Raw JSON of the latest audit-histories response. onAuditFlowClick and shouldSubmitAudit
	 * parse it and the audit list screen receives it. While it is still empty, shouldSubmitAudit
	 * returns false.
	 */
	private String auditFlowResponse = "";
	/**
	 * -1 means the detail page is shown; otherwise it is a position in visibleMenus whose related
	 * view is on screen.
	 */
	private int selectedMenuIndex = -1;
	/**
	 * Passed to the next related-list widget and then reset to true. onResume sets it to false so
	 * re-rendering after returning from a child screen does not animate.
	 */
	private boolean animateMenu = true;
	/**
	 * From the intent, or set true after an edit returns 3108; when true, leaving the page always
	 * sets a result (6606 or 3108).
	 */
	private boolean reloadOnReturn;
	private boolean fromListFragment;
	private String showLabel;
	private boolean canView, canTransfer, canEdit, canDelete, canAssign,
			canShare;

	/**
	 * Waybill status from the layout data. Edit is hidden for "1" and "3", delete for "1"; order
	 * query is offered for "0" and cancel order for "1".
	 */
	private String waybillStatus = "";
	private RelativeLayout workFlowLayout;
	private HorizontalListView workFlowList;
	/**
	 * Set by selectMenuByName when the requested menu is not in visibleMenus, which triggers a
	 * full menu reload.
	 */
	private boolean menuMissing = false;
	private JSONObject layoutJson;
	/**
	 * Field values of the current layout, keyed by field name with "-value" suffixed keys for raw
	 * values; read for show fields, Chance state and AccountPool claim status.
	 */
	private Map<String, String> layoutData;
	/**
	 * Count per menu name from queryRecordCount, handed to the menu adapter.
	 */
	private Map<String, Integer> recordCounts = new HashMap<String, Integer>();
	/**
	 * Per tag, a comma-separated list of layoutData keys whose values buildRecordMenuShowFields
	 * joins into a summary.
	 */
	private Map<String, String> menuShowFields;
	/**
	 * Set when a Chance record's schedule-value is "4"; while set, edit is left out of the footer
	 * and the "more" menu.
	 */
	private boolean chanceClosed = false;
	/**
	 * True between onResume and onPause; count refresh events are ignored while the page is
	 * hidden.
	 */
	private boolean isVisible = true;
	/**
	 * Set before the refresh that follows an assignment and cleared when the layout view arrives,
	 * so layout messages produced during that reload are not toasted.
	 */
	private boolean suppressErrors;
	/**
	 * View produced by the customizable layout. The show-detail and view-details actions cast it
	 * to ScrollView to scroll to its section header.
	 */
	private View detailView;

	/**
	 * Entries of the form name + separator + label, one per visible footer slot; setupFooterMenus
	 * keeps it at four entries or fewer.
	 */
	private ArrayList<String> footerItems = new ArrayList<String>();
	private RelativeLayout footerOneLayout, footerTwoLayout, footerThreeLayout,
			footerFourLayout, footerFiveLayout;
	private ImageView footerOneIcon, footerTwoIcon, footerThreeIcon,
			footerFourIcon, footerFiveIcon;
	private TextView footerOneLabel, footerTwoLabel, footerThreeLabel,
			footerFourLabel, footerFiveLabel;

	/**
	 * Reads the record identity and navigation flags from the intent, looks up views, and starts
	 * the asynchronous loads. setContentView must run before clearActivityRef, and
	 * clearActivityRef before bindListeners, because both use the looked-up views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_home_page_activity_layout_view);
		// Registers for CustomizableHomeNumber events handled in onEventMainThread; unregistered
		// in onDestroy.
		EventBus.getDefault().register(this);

		// 获取传入参数
		entityId = getIntent().getStringExtra("entityId");
		entityName = getIntent().getStringExtra("entityName");
		// The claim status extra only matters for AccountPool records; other entities leave
		// applyStatus null.
		if ("AccountPool".equals(entityName)){
			applyStatus = getIntent().getStringExtra("applyStatusVal");
		}
		// isFromListFragment and listFragmentReloadRefreshFlag decide which result, if any, is set
		// when the page is left.
		fromListFragment = getIntent().getBooleanExtra("isFromListFragment",
				false);
		reloadOnReturn = getIntent().getBooleanExtra(
				"listFragmentReloadRefreshFlag", false);
		needAutoShowSubmitAudit = getIntent().getBooleanExtra(
				"needAutoShowSubmitAuditFlow", false);

		// Gives every collection a non-null empty value before any response callback or click can
		// read it.
		initCollections();

		loadHighSeas();
		clearActivityRef();

		bindListeners();

		// Starts the chain that ends in loadCustomMenu, so the menu strip is only built once the
		// progress axis is known.
		loadProgressAxis();

		initPermissionLabels();
		// 检查实体权限
		loadEntityPrivileges();
		// 检查新建权限
		loadCreatePrivileges();
	}

	/**
	 * Looks up every view used later and sets the localized button texts. The footer has five
	 * slots: the first four hold actions and the fifth opens the overflow list.
	 */
	private void clearActivityRef() {
		backImage = (ImageView) findViewById(R.id.generic_home_page_back_img);
		showDetailButton = (Button) findViewById(R.id.generic_home_page_show_detail_entity);
		titleLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_viewpager_title);
		accountHomeButton = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_home_btn);
		titleText = (TextView) findViewById(R.id.generic_home_page_title);
		viewpagerLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_viewpager_layout);

		newButtonLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_new_btn);
		moreButtonLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_more_btn);
		accountContactsName = (TextView) findViewById(R.id.generic_home_page_activity_account_contacts_name);
		menusLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_menus_lay);
		bottomLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_bottom_lay);
		auditFlowLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_audit_flow_layout);
		auditFlowMarquee = (MarqueeView) findViewById(R.id.generic_home_page_activity_audit_flow_marquee_view);
		workFlowLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_work_flow_layout);
		workFlowList = (HorizontalListView) findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
		menuList = (HorizontalListView) findViewById(R.id.generic_home_page_activity_menus_hsl_lay);

		// 中文转化成多语言
		TextView newText = (TextView) findViewById(R.id.generic_home_page_activity_new_tv);
		TextView moreText = (TextView) findViewById(R.id.generic_home_page_activity_more_tv);

		showDetailButton.setText(LocaleStrings.get("viewDetailss"));
		newText.setText(LocaleStrings.get("newAddRelate"));
		moreText.setText(LocaleStrings.get("moreOptions"));

		footerOneLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_lay);
		footerOneIcon = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_img);
		footerOneLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_one_menu_label);
		footerTwoLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_lay);
		footerTwoIcon = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_img);
		footerTwoLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_two_menu_label);
		footerThreeLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_lay);
		footerThreeIcon = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_img);
		footerThreeLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_third_menu_label);
		footerFourLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_lay);
		footerFourIcon = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_img);
		footerFourLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_four_menu_label);
		footerFiveLayout = (RelativeLayout) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_lay);
		footerFiveIcon = (ImageView) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_img);
		footerFiveLabel = (TextView) findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_label);
	}

	/**
	 * Fetches the workflow stages of this record and shows the stage strip only when at least one
	 * stage exists. It is called again after child edit screens return so stage states are
	 * refreshed.
	 */
	private void initPermissionLabels() {
		// 获取工作流
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileWorkFlow/getWorkFlow", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getError(response));
						} else {
							List<WorkFlowBean> workFlows = JsonUtils.parse(
									response,
									new TypeToken<List<WorkFlowBean>>() {
									});
							// Stage rules on tap: a stage with state 1 opens its workflow home
							// page; any other stage needs the previous stage's state to be
							// non-zero. Example: states [1, 0, 0]; tapping the third stage finds
							// the second at 0 and toasts, tapping the second finds the first at 1
							// and proceeds. The first stage has no predecessor and always
							// proceeds.
							if (workFlows != null && workFlows.size() > 0) {
								workFlowLayout.setVisibility(View.VISIBLE);
								final WorkFlowHorizontalAdapyer adapter = new WorkFlowHorizontalAdapyer(
										GenericHomePageActivity.this,
										workFlows);
								workFlowList.setAdapter(adapter);
								workFlowList
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												WorkFlowBean bean = adapter
														.getItem(position);
												int currenStage = bean
														.getState();
												String mobileLayout = bean
														.getMobileLayout();
												// Without a mobile layout the stage cannot be shown,
												// so the tap ends with a toast and no navigation.
												if (mobileLayout == null) {
													ToastUtils
															.showToast(
																	GenericHomePageActivity.this,
																	LocaleStrings
																			.get("checkIfThelayoutComplted"));
													return;
												}
												if (currenStage == 1) {
													// 跳转到工作流首页
													Intent intent = new Intent(
															GenericHomePageActivity.this,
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
													// 检查上一阶段工作流程是否已完成，未完成不能操作
													if (position > 0) {
														WorkFlowBean bean1 = adapter
																.getItem(position - 1);
														if (bean1.getState() == 0) {
															// 上一阶段工作流程阶段未完成
															ToastUtils
																	.showToast(
																			GenericHomePageActivity.this,
																			LocaleStrings
																					.get("pleaseCompleteThePreviousStepFirst"));
														} else {
															openWorkFlowStep(bean);
														}
													} else {
														// 打开第一阶段工作流程
														openWorkFlowStep(bean);
													}
												}
											}
										});
							} else {
								workFlowLayout.setVisibility(View.GONE);
							}
						}
					}

					// Failures are left to the base handler; the strip keeps its previous
					// visibility.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				});
	}

	/**
	 * Asks the server whether this stage may be acted on now. "canNotOperate" shows the server's
	 * own message, an explicit success of "false" shows the previous-step toast, and any other
	 * non-error reply continues to handleWorkFlowAction.
	 */
	private void openWorkFlowStep(final WorkFlowBean bean) {
		final String flowStepId = bean.getFlowStepId();
		RequestParams params = new RequestParams();
		params.put("relatedId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/checkFlowOrder", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							if (JsonUtils.hasKey(response, "canNotOperate")) {
								ToastUtils.showToast(GenericHomePageActivity.this,
										JsonUtils.getValue(response,
												"canNotOperate"));
							} else if (JsonUtils.hasKey(response, "success")
									&& "false".equals(JsonUtils.getValue(
											response, "success"))) {
								ToastUtils
										.showToast(
												GenericHomePageActivity.this,
												LocaleStrings
														.get("pleaseCompleteThePreviousStepFirst"));
							} else {
								handleWorkFlowAction(bean);
							}
						}
					}

				});
	}

	/**
	 * Action type 0 creates a new record of the stage's entity, prefilled with fields referencing
	 * this record. Any other type asks the server which existing record to edit. Every launched
	 * screen receives flowStepId, historyId, layoutType and this record's id as
	 * workFlowRelativeId.
	 */
	private void handleWorkFlowAction(WorkFlowBean bean) {
		int actionType = bean.getActionType();
		final String flowEntityName = bean.getEntityName();
		String flowEntityLabel = bean.getEntityLabel();
		final String historyId = bean.getWorkFlowHistoryId();
		final String layoutType = bean.getMobileLayout();
		final String flowStepId = bean.getFlowStepId();
		if (actionType == 0) {// 添加工作流
			SerializableMap serializableMap = buildInitData(flowEntityName);
			// Account and Contact use their dedicated screens with request codes 2017 and 2060,
			// which onActivityResult maps to reselecting the Account or Contact menu. All other
			// entities use the generic form with REQUEST_CODE_EDIT.
			if ("Account".equals(flowEntityName)) {
				Intent intent = new Intent(GenericHomePageActivity.this,
						AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", entityId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", serializableMap);
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", historyId);
				intent.putExtra("layoutType", layoutType);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2017);
				ActivityTransition.startTransition(GenericHomePageActivity.this);
			} else if ("Contact".equals(flowEntityName)) {
				Intent intent = new Intent(GenericHomePageActivity.this,
						ContactDetailActivity.class);
				intent.putExtra("accountId", entityId);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", historyId);
				intent.putExtra("layoutType", layoutType);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", serializableMap);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2060);
				ActivityTransition.startTransition(GenericHomePageActivity.this);
			} else {
				Intent intent = new Intent(GenericHomePageActivity.this,
						GenericActivity.class);
				intent.putExtra("entityName", flowEntityName);
				intent.putExtra("relativeId", entityId);
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", historyId);
				intent.putExtra("layoutType", layoutType);
				Bundle bundle = new Bundle();
				bundle.putSerializable("entityData", serializableMap);
				intent.putExtras(bundle);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} else {// 编辑和添加编辑
			// Reply keys: "notFound" shows its message, "updateRelative" and "one" carry the id to
			// edit, and "multi" means the user must pick from a list. A reply with none of these
			// keys does nothing.
			RequestParams params = new RequestParams();
			params.put("entityName", flowEntityName);
			params.put("relativeId", entityId);
			params.put("flowStepId", flowStepId);
			HttpUtils.post("mobileWorkFlow/getUpdateRecord", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (JsonUtils.isError(response)) {
								ToastUtils.showToast(
										GenericHomePageActivity.this,
										JsonUtils.getErrorMessage(response, ""));
							} else if (JsonUtils.hasKey(response, "notFound")) {
								ToastUtils
										.showToast(
												GenericHomePageActivity.this,
												JsonUtils.getValue(response,
														"notFound"));
							} else if (JsonUtils.hasKey(response,
									"updateRelative")) {
								// 关联实体直接返回
								String relativeEntityId = JsonUtils.getValue(
										response, "updateRelative");
								openEditPage(flowEntityName, relativeEntityId,
										flowStepId, historyId, layoutType);
							} else if (JsonUtils.hasKey(response, "one")) {
								// 返回1条数据
								String relativeEntityId = JsonUtils.getValue(
										response, "one");
								openEditPage(flowEntityName, relativeEntityId,
										flowStepId, historyId, layoutType);
							} else if (JsonUtils.hasKey(response, "multi")) {
								showUpdateRecordList(flowStepId, flowEntityName,
										historyId, layoutType);
							}
						}
					});
		}
	}

	/**
	 * Fetches the candidate records and hands the raw reply to the picker screen. When the picker
	 * returns RESULT_OK on REQUEST_CODE_EDIT, onActivityResult reads the chosen objectId and the
	 * flow data back and calls openEditPage.
	 */
	private void showUpdateRecordList(final String flowStepId,
			final String flowEntityName, final String historyId,
			final String layoutType) {
		RequestParams params = new RequestParams();
		params.put("entityName", flowEntityName);
		params.put("relativeId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							Intent intent = new Intent(
									GenericHomePageActivity.this,
									MultiUpdateRecordListActivity.class);
							intent.putExtra("flowEntityName", flowEntityName);
							intent.putExtra("flowStepId", flowStepId);
							intent.putExtra("responseData", response);
							intent.putExtra("historyId", historyId);
							intent.putExtra("layoutType", layoutType);
							startActivityForResult(intent,
									REQUEST_CODE_EDIT);
						}
					}
				});
	}

	/**
	 * Opens the edit page matching the entity. Each branch has its own request code, and all three
	 * codes make onActivityResult refresh the workflow strip.
	 */
	private void openEditPage(String flowEntityName, String relativeEntityId,
			String flowStepId, String historyId, String layoutType) {
		if ("Account".equals(flowEntityName)) {
			Intent intent = new Intent(GenericHomePageActivity.this,
					AccountDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("accountId", relativeEntityId);
			intent.putExtra("pageEdit", "homePageEdit");
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);
			startActivityForResult(intent, REQUEST_CODE_EDIT_ACCOUNT);
		} else if ("Contact".equals(flowEntityName)) {
			Intent intent = new Intent(GenericHomePageActivity.this,
					ContactDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("contactId", relativeEntityId);
			intent.putExtra("pageEdit", "contactPageEdit");
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);
			startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
		} else {
			Intent intent = new Intent(GenericHomePageActivity.this,
					GenericActivity.class);
			intent.putExtra("entityName", flowEntityName);
			intent.putExtra("entityId", relativeEntityId);
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, REQUEST_CODE_EDIT_OTHER);
		}
	}

	/**
	 * Loads the audit history and rebuilds the audit panel from the newest entry, the last one in
	 * the "histories" array. With no entries, a panel for the unsubmitted state is built instead.
	 * The raw reply is stored first so shouldSubmitAudit sees it when setupFooterMenus runs
	 * afterwards to pick "submit" or "audit".
	 */
	private void loadAuditHistories() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileAudit/getAuditHistories", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							try {
								auditFlowResponse = response;
								JSONObject recentAuditFlowObject = new JSONObject(
										response);
								final List<JSONObject> auditHistories = JsonUtils
										.toList(recentAuditFlowObject
												.getJSONArray("histories"));
								if (auditHistories != null
										&& auditHistories.size() > 0) {

									JSONObject auditHistory = auditHistories
											.get(auditHistories.size() - 1);
									View subView = buildAuditFlowView(
											auditHistory,
											recentAuditFlowObject);
									if (subView != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee
												.setVisibility(View.GONE);
										auditFlowLayout.removeAllViews();
										auditFlowLayout.addView(subView);
									}
								} else {
									View view = buildAuditFlowView(null, null);
									if (view != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee
												.setVisibility(View.GONE);
										auditFlowLayout.removeAllViews();
										auditFlowLayout.addView(view);
									}
								}
								setupFooterMenus();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Set by buildAuditFlowView: true when the panel shows a step still waiting for its next
	 * auditors.
	 */
	private boolean auditPending;

	// 构建审核流View
	private View buildAuditFlowView(JSONObject auditHistory,
			JSONObject recentAuditFlowObject) {
		// Builds the audit panel. Null arguments leave recordCurrStep at 4, the unsubmitted state.
		// Otherwise the state comes from recordCurrState, the current auditor from "auditer", and
		// the next auditors are joined with commas. Any exception returns the view as inflated so
		// far, which is null if inflation had not happened yet; callers skip a null view.
		View contentView = null;
		String previousAuditLabel = "";
		String currentAuditLabel = "";
		String nextAuditName = "";
		int recordCurrStep = 4;

		try {
			if (auditHistory == null || recentAuditFlowObject == null) {
				recordCurrStep = 4;
				currentAuditLabel = "";
				nextAuditName = "";
			} else {
				recordCurrStep = recentAuditFlowObject
						.getInt("recordCurrState");
				if (!auditHistory.isNull("auditer")) {
					JSONObject auditerObj = auditHistory
							.getJSONObject("auditer");
					currentAuditLabel = auditerObj.getString("userName");
				}
				if (auditHistory.isNull("nextAuditers")) {
					nextAuditName = "";
				} else {
					String nextAuditers = "";
					final List<JSONObject> nextAuditersList = JsonUtils
							.toList(auditHistory.getJSONArray("nextAuditers"));
					for (JSONObject nextAuditerObject : nextAuditersList) {
						nextAuditers = nextAuditers
								+ nextAuditerObject.get("userName") + ",";
					}
					// Drops the trailing comma left by the loop. Example: auditors "Lee" and "Wu"
					// build "Lee,Wu," and become "Lee,Wu".
					nextAuditName = nextAuditers.substring(0,
							nextAuditers.length() - 1);
				}

			}

			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentView = LayoutInflater.from(GenericHomePageActivity.this)
					.inflate(R.layout.custom_audit_flow_result_layout, null);
			this.auditFlowResultLayout = (LinearLayout) contentView
					.findViewById(R.id.custom_audit_flow_result_layout);
			LinearLayout previousStepAuditLayout = (LinearLayout) contentView
					.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStepAuditLabelTV = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			final TextView previousStepAuditorLabel = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousStepAuditStateLabel = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			TextView recordCurrStepLabel = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView desAuditerLabelTV = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView desAuditStateTV = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			TextView recordCurrStepLabel2TV = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView desAuditingLabel2TV = (TextView) contentView
					.findViewById(R.id.custom_audit_flow_result_layout_two_text);
			recordCurrStepLabel.setMaxWidth(DensityUtils.dipToPx(
					GenericHomePageActivity.this, 60));
			desAuditerLabelTV.setMaxWidth(DensityUtils.dipToPx(
					GenericHomePageActivity.this, 70));

			// 关系单据审核中 或者 已提交和重新提交状态，且有下一步审核人
			if ((recordCurrStep == 0 || recordCurrStep == 1
					|| recordCurrStep == -2 || recordCurrStep == 3|| recordCurrStep == 7)
					&& (nextAuditName != null && !("".equals(nextAuditName)))) {
				auditPending = true;
				previousStepAuditLayout.setVisibility(View.VISIBLE);
				previousStepAuditorLabel.setText(currentAuditLabel);

				setAuditStateBackground(auditHistory.getInt("auditState"),
						previousStepAuditStateLabel);
				previousStepAuditStateLabel.setText(""
						+ auditHistory.getString("auditStateLabel"));

				recordCurrStepLabel.setText(""
						+ auditHistory.getString("nextStepName"));
				desAuditerLabelTV.setText(nextAuditName);
				desAuditStateTV.setText(LocaleStrings.get("toBeAudited"));
			} else {// 已通过,未提交,已拒绝,已取消
				auditPending = false;
				previousStepAuditLayout.setVisibility(View.GONE);
				recordCurrStepLabel.setVisibility(View.GONE);
				recordCurrStepLabel2TV.setVisibility(View.GONE);
				desAuditingLabel2TV.setText(" " + LocaleStrings.get("auditBy")
						+ " ");

				// State 4 is unsubmitted: the panel names the owning user as the one to act and
				// can open the flow picker when the intent asked for it. Other final states show
				// the last auditor with their state label.
				if (recordCurrStep == 4) {
					// 未提交状态
					desAuditerLabelTV.setText(LocaleStrings
							.get("owningUser"));
					desAuditStateTV
							.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					desAuditStateTV
							.setText(LocaleStrings.get("auditTOSubmit"));
					if (needAutoShowSubmitAudit) {
						showAuditTips(contentView);
					}
				} else {
					desAuditerLabelTV.setText(currentAuditLabel);
					setAuditStateBackground(auditHistory.getInt("auditState"),
							desAuditStateTV);
					desAuditStateTV.setText(""
							+ auditHistory.getString("auditStateLabel"));
				}
			}
			contentView.setLayoutParams(mParams);
		} catch (Exception e) {
			e.printStackTrace();
			return contentView;
		}
		return contentView;
	}

	/**
	 * Picks the badge background for an audit state code. Codes 2 and 5 share the cancel
	 * background, and unlisted codes keep the current background. The 2dp padding is applied in
	 * every case.
	 */
	private void setAuditStateBackground(int auditState, TextView textView) {
		switch (auditState) {
		case -2:// 待审
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			break;
		case -1:// 拒绝
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			break;
		case 0:// 提交
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
			break;

		case 1:// 同意
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			break;
		case 2:// 取消
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 3:// 重新审核
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			break;
		case 5:// 取消
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 4:// 未提交
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
			break;
		case 7: // 及时预定
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_timely_reservation_bg);
			break;
		default:
			break;
		}
		int padding = DensityUtils.dipToPx(GenericHomePageActivity.this, 2);
		textView.setPadding(padding, padding, padding, padding);
	}

	/**
	 * The account-home button returns to the detail view; the other buttons share one listener
	 * that dispatches on view id. The marquee reacts on ACTION_DOWN and returns false so the touch
	 * still reaches the marquee itself.
	 */
	private void bindListeners() {
		accountHomeButton.setOnClickListener(new DetailReturnListener());

		OnClickListener clickListener = new ActionClickListener();
		newButtonLayout.setOnClickListener(clickListener);
		moreButtonLayout.setOnClickListener(clickListener);

		backImage.setOnClickListener(clickListener);
		showDetailButton.setOnClickListener(clickListener);
		auditFlowLayout.setOnClickListener(clickListener);
		auditFlowMarquee.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					onAuditFlowClick(paramView);
				}
				return false;
			}
		});

	}

	/**
	 * Loads the record's menu configuration. A deleted or missing record toasts and closes the
	 * page. Otherwise the menu fields are replaced, "info" is kept out of the strip (its label is
	 * stored), and a ProgressAxis menu is appended when the axis has points. Then the adapter is
	 * rebuilt, and the counts and layout are requested.
	 */
	private void loadCustomMenu() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);

		HttpUtils.post("mobileApp/getCustomMenu", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							RecordCustomMenuEntity recordCustomMenuEntity = JsonUtils
									.parse(response,
											new TypeToken<RecordCustomMenuEntity>() {
											});
							if(recordCustomMenuEntity != null && recordCustomMenuEntity.isDeleted() || recordCustomMenuEntity == null){
								Toast.makeText(GenericHomePageActivity.this, LocaleStrings.get("recordWasDeleted"), Toast.LENGTH_LONG).show();
								GenericHomePageActivity.this.finish();
								return;
							}
							relateItemsMap = recordCustomMenuEntity
									.getRelateItemsMap();
							recordMenus = recordCustomMenuEntity
									.getRecordMenu();
							showMenus = recordCustomMenuEntity.getShowMenu();
							showMenuCriteria = recordCustomMenuEntity
									.getShowMenuCriteria();
							entityIdName = recordCustomMenuEntity
									.getEntityIdName();
							detailEntityName = recordCustomMenuEntity
									.getDetailEntityName();
							referenceFieldNames = recordCustomMenuEntity
									.getReferenceFieldNameMap();

							visibleMenus = new ArrayList<Menu>();
							menuStates = new HashMap<String, Boolean>();
							menuNames = new ArrayList<String>();
							menuFields = new HashMap<String, String>();
							menuShowFields = recordCustomMenuEntity
									.getRecordMenuShowFields();

							// Rebuilding from fresh collections means any earlier selection index
							// may point at a different menu; callers such as refreshRecord reset
							// selectedMenuIndex to -1 first.
							for (Menu menu : showMenus) {
								if ("info".equals(menu.getMenuName())) {
									infoMenuLabel = menu.getMenuLabel();
								} else {
									visibleMenus.add(menu);
									menuStates.put(menu.getMenuName(), false);
								}
							}
							if (progressAxis != null
									&& progressAxis.getPoints() != null
									&& progressAxis.getPoints().size() > 0) {
								Menu m = new Menu("ProgressAxis",
										LocaleStrings.get("progressAxis"),
										"");
								visibleMenus.add(m);
								menuStates.put(m.getMenuName(), false);
							}
							entityLabel = recordCustomMenuEntity.getEntityLabel();
							showLabel = recordCustomMenuEntity.getShowLabel();
							titleText.setText(entityLabel
									+ LocaleStrings.get("particulars"));
							accountContactsName.setText(TextUtils
									.isEmpty(showLabel) ? "" : showLabel);

							// With neither record menus nor relate items there is nothing to
							// create, so the new button is hidden, and the whole bottom bar too if
							// the more button is already gone.
							if (relateItemsMap != null
									&& recordMenus != null
									&& relateItemsMap.size() < 1
									&& recordMenus.size() < 1) {
								newButtonLayout.setVisibility(View.GONE);
								if (moreButtonLayout.getVisibility() == View.GONE) {
									bottomLayout.setVisibility(View.GONE);
								} else {
									newButtonLayout.setVisibility(View.GONE);
								}
							}

							if (detailEntityName != null
									&& !"".equals(detailEntityName)) {
								showDetailButton.setVisibility(View.VISIBLE);
							}

							// A single menu gives nothing to switch between, so the strip only
							// becomes visible with two or more.
							if (visibleMenus.size() > 1) {
								menusLayout.setVisibility(View.VISIBLE);
							}

							menuAdapter = new GenericMenuHorizontalAdapter(GenericHomePageActivity.this, visibleMenus, menuStates);
							menuList.setAdapter(menuAdapter);
							menuList.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Tapping the menu that is already selected does nothing, so
									// its list is not reloaded.
									if (selectedMenuIndex != position) {
										selectedMenuIndex = position;
										menuAdapter.setStateChanged(position,
												false);
										switchMenuView(false);
									}
								}
							});
							loadRecordCounts(visibleMenus);
							loadCustomizableLayout(false);
						}
					}
				});

	}

	/**
	 * Empty starting values so lookups such as buildInitData and selectMenuByName work before the
	 * menu response arrives.
	 */
	private void initCollections() {
		relateItemsMap = new HashMap<String, String>();
		recordMenus = new ArrayList<RecordMenu>();
		showMenus = new ArrayList<Menu>();
		showMenuCriteria = new HashMap<String, String>();
		referenceFieldNames = new HashMap<String, List<String>>();

		visibleMenus = new ArrayList<Menu>();

		menuStates = new HashMap<String, Boolean>();
		menuNames = new ArrayList<String>();
		menuFields = new HashMap<String, String>();
		menuShowFields = new HashMap<String, String>();

		// 初始化公海集合
		highSeaNames = new ArrayList<String>();
	}

	/**
	 * Loads the customizable layout for this record. A first load (reload false) replaces any
	 * loading dialog with a fresh one, and switchMenuView(true) dismisses it when the view
	 * arrives. A reload swaps the detail view in place with no dialog. The load listener extracts
	 * Chance, AccountPool and Waybill state from the field data and then loads audit histories or
	 * builds the footer directly.
	 */
	private void loadCustomizableLayout(final boolean reload) {
		if (!reload) {
			DialogUtils2.dismissLoading();
			if (!isFinishing()) {
				DialogUtils2.createLoadingDialog(GenericHomePageActivity.this)
						.show();
			}
		}
		FieldActionHelper.showLayout(GenericHomePageActivity.this, entityName,
				entityId, new OnViewClickListener() {
					@Override
					public void onViewClick(View v) {
						suppressErrors = false;
						if (reload) {
							detailView = v;
							viewpagerLayout.removeAllViews();
							viewpagerLayout.addView(detailView);
						} else {
							detailView = v;
							switchMenuView(true);
						}
					}
				}, new CustomizableLayoutActivity.LayoutLoadListener() {
					@Override
					public void onLayoutLoaded(
							CustomizableLayoutJsonEntity layoutJsonEntity) {
						Map<String, String> data = layoutJsonEntity.getData();
						if (data != null) {
							// Example: a Chance whose schedule-value is "4" sets chanceClosed,
							// which removes edit from the footer and the "more" menu.
							String recordState = data
									.containsKey("schedule-value")
									? data.get("schedule-value")
									: "";
							if (layoutJsonEntity.getEntityName().equals(
									"Chance")
									&& "4".equals(recordState)) {
								chanceClosed = true;
							} else if (layoutJsonEntity.getEntityName().equals("AccountPool")){
								String accountName = data.get("accountName");
								// Only the exact value "1" counts as applied; anything else,
								// including a missing key, clears applyStatus so the claim action
								// is offered.
								applyStatus = "1".equals(data.get("applyStatus-value")) ? "1" : "";
								accountPoolName = TextUtils.isEmpty(accountName)?"":accountName;
								if (showLabel == null || "".equals(showLabel)){
									accountContactsName.setText(accountPoolName);
								}
							}
							waybillStatus = data
									.containsKey("waybillStatus")
									? data.get("waybillStatus")
									: "";
						}
						useAuditFlow = layoutJsonEntity.getUseAuditFlow();
						useComment = layoutJsonEntity.getUseComment();
						layoutData = data;
						try {
							layoutJson = new JSONObject(
									JsonUtils.toJsonString(data));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// With the audit flow enabled, the footer is built only after the
						// histories arrive, because the submit or audit label depends on them.
						if (useAuditFlow) {
							loadAuditHistories();
						} else {
							setupFooterMenus();
						}
					}
				}, new CustomizableLayoutActivity.MessageListener() {
					@Override
					public void onMessage(String message) {
						if (!suppressErrors) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									message);
						}
					}
				});
	}

	/**
	 * true shows the detail view. false shows the selected related menu when there are menus, else
	 * falls back to the detail view. With false and menus present, selectedMenuIndex must be a
	 * valid position, which is why onResume only calls this with an index of 0 or more.
	 */
	protected void switchMenuView(boolean showDetailPage) {
		if (showDetailPage) {
			viewpagerLayout.removeAllViews();
			viewpagerLayout.addView(detailView);
			DialogUtils2.dismissLoading();
		} else {
			if (visibleMenus != null && visibleMenus.size() > 0) {
				menusLayout.setVisibility(View.VISIBLE);
				selectMenu(selectedMenuIndex);
			} else {
				viewpagerLayout.removeAllViews();
				viewpagerLayout.addView(detailView);
				DialogUtils2.dismissLoading();
			}
		}
	}

	/**
	 * Used for custom entity menus and any unrecognised tag. The list loads asynchronously and its
	 * callback puts the view on screen.
	 */
	private void openRelatedList(String menuTag, final int menuIndex) {
		String filter = showMenuCriteria.get(menuTag);
		filter = formatFilter(filter);
		ContactListView cv = new ContactListView(GenericHomePageActivity.this,
				filter, menuTag, null);
		cv.loadData(new OnViewClickListener() {
			@Override
			public void onViewClick(View v) {
				showMenuView(menuIndex, v);
			}
		});
	}

	/**
	 * Fills every format specifier with entityId; a null or empty template gives "". Example:
	 * "(accountId='%s')" with id "42" becomes "(accountId='42')".
	 */
	private String formatFilter(String filter) {
		filter = !StringUtils.isEmpty(filter) ? String.format(filter, entityId)
				: "";
		return filter;
	}

	/**
	 * Chooses a view builder by menu tag. Built-in tags are built and shown at once; "e__" tags
	 * and any other tag go through openRelatedList, which shows its view when the data has loaded.
	 */
	private void selectMenu(int index) {
		String menuTag = visibleMenus.get(index).getMenuName();
		View view = null;
		if ("Contact".equals(menuTag)) {
			view = buildContactView(menuTag);
		} else if ("Activity".equals(menuTag)) {
			view = buildActivityView(menuTag);
		} else if ("Task".equals(menuTag)) {
			view = buildTaskView(menuTag);
		} else if ("Approval".equals(menuTag)) {
			view = buildApprovalView(menuTag);
		} else if (menuTag.startsWith("Attachment_")) {
			view = buildAttachmentView(menuTag);
		} else if ("Account".equals(menuTag)) {
			view = buildAccountView(menuTag);
		} else if ("ProgressAxis".equals(menuTag)) {
			view = buildProgressAxisView(menuTag);
		} else if (menuTag.startsWith("e__")) {
			openRelatedList(menuTag, index);
			return;
		} else {
			openRelatedList(menuTag, index);
			return;
		}
		showMenuView(index, view);
	}

	/**
	 * Replaces the content area and dismisses the loading dialog left from a first layout load.
	 */
	private void showMenuView(int index, View view) {
		viewpagerLayout.removeAllViews();
		viewpagerLayout.addView(view);
		DialogUtils2.dismissLoading();
	}

	private View buildAccountView(String menuTag) {
		String filter = showMenuCriteria.get(menuTag);
		filter = formatFilter(filter);
		AccountContactListView cv = new AccountContactListView(this,
				filter, menuTag);
		showMenuPanel(cv);
		return cv.createView();
	}

	/**
	 * Renders the axis loaded in loadProgressAxis; the menu only exists when that axis had points.
	 */
	private View buildProgressAxisView(String menuTag) {
		ProgressAxisWidget pw = new ProgressAxisWidget(this, "", menuTag, null);
		pw.setAxisBean(progressAxis);
		return pw.createView();
	}

	private View buildContactView(String menuTag) {
		String filter = showMenuCriteria.get(menuTag);
		filter = formatFilter(filter);
		AccountContactListFragment cv = new AccountContactListFragment(
				this, filter, menuTag);
		showMenuPanel(cv);
		return cv.createView();
	}

	/**
	 * The same id fills both %1$s slots, so approvals linked to the record either as account or as
	 * related object are listed, newest first.
	 */
	private View buildApprovalView(String menuTag) {
		String filter = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') order by createdOn desc ",
						entityId);
		AccountContactEventTab cv = new AccountContactEventTab(this,
				filter, menuTag);
		showMenuPanel(cv);
		return cv.createView();
	}

	/**
	 * The tag suffix is the attachment field name. Example: "Attachment_contract" queries
	 * attachments of this record whose fieldName is "contract".
	 */
	private View buildAttachmentView(String menuTag) {
		String fieldName = menuTag.replace("Attachment_", "");
		String filter = String.format(
				" (objectId = '%s') and (fieldName = '%s') ", entityId,
				fieldName);
		AccountAttachmentWidget view = new AccountAttachmentWidget(this,
				filter, menuTag);
		return view.createView();
	}

	/**
	 * Lists activities linked either way, leaving out system type codes 3 to 6; code 4 is listed
	 * separately by buildTaskView.
	 */
	private View buildActivityView(String menuTag) {
		String filter = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') and  {(systemTypeCode not in (3,4,5,6))}  order by createdOn desc ",
						entityId);
		AccountContactEventList cv = new AccountContactEventList(this,
				filter, menuTag);
		showMenuPanel(cv);
		return cv.createView();
	}

	private View buildTaskView(String menuTag) {
		String filter = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') and systemTypeCode=4  order by createdOn desc ",
						entityId);
		AccountContactEventFragment cv = new AccountContactEventFragment(
				this, filter, menuTag);
		showMenuPanel(cv);
		return cv.createView();
	}

	/**
	 * Applies the current animation flag once and then turns animation back on for later builds.
	 */
	private void showMenuPanel(BaseListFragment accountContactWidget) {
		accountContactWidget.setAnimated(animateMenu);
		animateMenu = true;
	}

	/**
	 * The condition parses as (state present and equal to 4) or (state and step both null and no
	 * histories). In either case the record has nothing to review, so the flow picker opens;
	 * otherwise the audit list opens with request code 3110, whose RESULT_OK reloads the
	 * histories.
	 */
	private void onAuditFlowClick(View v) {
		try {
			JSONObject obj = new JSONObject(auditFlowResponse);
			JSONArray histories = obj.getJSONArray("histories");
			if (!obj.isNull("recordCurrState")
					&& obj.getInt("recordCurrState") == 4 // 未提交/修改
					|| obj.isNull("recordCurrState")
					&& obj.isNull("recordCurrStep")
					&& (histories != null && histories.length() < 1)) {

				showAuditTips(v);
			} else {
				Intent intent = new Intent(GenericHomePageActivity.this,
						GenericAuditFlowListActivity.class);
				intent.putExtra("recordId", entityId);
				intent.putExtra("entityName", entityName);
				intent.putExtra("auditFlowResponse", auditFlowResponse);
				startActivityForResult(intent, 3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides between the submit and audit actions. It returns true when recordCurrState is 4, or
	 * when state and step are both null and the first history is absent. histories.isNull(0) is
	 * also true for an empty array, because org.json treats an out-of-range index as null.
	 */
	private boolean shouldSubmitAudit() {
		if (!StringUtils.isEmpty(auditFlowResponse)) {
			try {
				JSONObject obj = new JSONObject(auditFlowResponse);
				JSONArray histories = obj.getJSONArray("histories");
				if (!obj.isNull("recordCurrState") && obj
						.getInt("recordCurrState") == 4) { // 未提交/修改
					return true;
				}
				if (obj.isNull("recordCurrState")
						&& obj.isNull("recordCurrStep")) {
					if (histories.isNull(0)) {
						return true;
					}
					if (histories != null && histories.length() < 1) {
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * Fetches the audit flows available for this record and lets the user pick one to submit. The
	 * "success" object maps flow id to name; an empty or missing map shows the "not set" dialog.
	 * The chosen name is turned back into its id by scanning flowMap, and submitAudit posts it.
	 */
	private void showAuditTips(final View v) {
		RequestParams params = new RequestParams();
		params.put("entity", entityName);
		params.put("recordId", entityId);
		HttpUtils.post("mobileAudit/getAuditFlowsWithTips", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						needAutoShowSubmitAudit = false;
						if (!JsonUtils.isValidResponse(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else if (JsonUtils.isError(response)) {
							DialogHelper.showMessageDialog(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response, ""), LocaleStrings.get("btnConfirm"),20,null);
						} else {
							if (JsonUtils.hasKey(response, "success")) {
								HashMap<String, HashMap<String, String>> map = JsonUtils
										.parse(response,
												new TypeToken<HashMap<String, HashMap<String, String>>>() {
												});
								flowMap = map.get("success");
								if (flowMap != null && flowMap.size() > 0) {
									flowNames = new ArrayList<String>();
									for (String key : flowMap.keySet()) {
										flowNames.add(flowMap.get(key));
									}
									QuickActionPopup.showLabeledPopup(v.getContext(), v, flowNames,LocaleStrings.get("pleaseSelectAuditFlow"),
									new ItemClickListener() {
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {
											String flowName = flowNames
													.get(position);
											RequestParams params = new RequestParams();
											params.put("recordId", entityId);
											for (String key : flowMap
													.keySet()) {
												if (flowName.equals(flowMap
														.get(key))) {
													params.put("flowId",
															key);
												}
											}
											submitAudit(params);
										}
									});
								} else {
									DialogHelper.showMessageDialog(GenericHomePageActivity.this, LocaleStrings.get("notSetFlow"), LocaleStrings.get("btnConfirm"),20,null);
								}
							}
						}
					}
				});
	}

	/**
	 * On success, clears the old panel and reloads the histories, which also rebuilds the footer,
	 * then marks the change so a list caller gets result 3107.
	 */
	private void submitAudit(RequestParams params) {
		HttpUtils.post("mobileAudit/submit", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							ToastUtils.showToast(GenericHomePageActivity.this,
									LocaleStrings.get("auditFlowSubmitSuccess"));
							auditFlowResultLayout.removeAllViews();
							loadAuditHistories();
							hasChangesSubmitted = true;
						}
					}
				});
	}

	/**
	 * Builds the "new related" popup from recordMenus, or from relateItemsMap keys with parent
	 * "korrelat" when there are none. Each tap is first checked by the server; a non-empty error
	 * message shows a dialog, an empty one a generic toast, and success goes on to
	 * handleRelateClick.
	 */
	private void showRelateMenu(View v) {
		quickMenuItems = new ArrayList<RecordMenu>();
		if (recordMenus != null) {
			if (recordMenus != null && recordMenus.size() > 0) {
				quickMenuItems.addAll(recordMenus);
			} else if (relateItemsMap != null) {
				for (String key : relateItemsMap.keySet()) {
					quickMenuItems.add(new RecordMenu(key, "korrelat", false));
				}
			}
		}

		QuickActionPopup.showPopup(v.getContext(), v, quickMenuItems,
				new OnClickListener() {
					@Override
					public void onClick(final View view) {
						final String menuLabel = getEntityByMenuLabel(
								quickMenuItems, view.getTag());

						RequestParams params = new RequestParams();
						params.put("id", entityId);
						params.put("relateEntity", menuLabel);
						HttpUtils.post("mobileCheck/createRelate", params,
								new JsonResponseHandler() {
									@Override
									public void onSuccess(String response) {
										LogUtils.debug("createRelate", response);

										if (!JsonUtils
												.isValidResponse(response)) {
											Toast.makeText(
													GenericHomePageActivity.this,
													LocaleStrings
															.get("requestDataFailed"),
													Toast.LENGTH_SHORT).show();
										} else if (JsonUtils
												.isError(response)) {
											if (!""
													.equals(JsonUtils
															.getError(response))) {
												DialogHelper
														.createMessageDialog(
																GenericHomePageActivity.this,
																JsonUtils
																		.getError(response),
																LocaleStrings
																		.get("understand"),
																20, false, null)
														.show();
											} else {
												Toast.makeText(
														GenericHomePageActivity.this,
														LocaleStrings
																.get("requestDataFailed"),
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											handleRelateClick(view);
										}
									}
								});
					}

				});
	}

	/**
	 * Reads the entity, entity-type and type-code tags from the tapped view (defaults "", "" and
	 * -1) and finds the non-parent record menu matching all three. Its parentId then chooses the
	 * screen: approval, task (event type 4), activity (the item's event type) or a related-record
	 * create. Account and Contact creation need their create privilege.
	 */
	private void handleRelateClick(View view) {
		String entity = "";
		if (view.getTag(R.id.tag_key_entity) != null){
			entity = (String) view.getTag(R.id.tag_key_entity);
		}
		String entityType = "";
		if ((view.getTag(R.id.tag_key_entity_type)) != null){
			entityType = (String) view.getTag(R.id.tag_key_entity_type);
		}
		int typeCode = -1;
		if (view.getTag(R.id.tag_key_type_code) != null){
			typeCode = (Integer) view.getTag(R.id.tag_key_type_code);
		}
		if (recordMenus != null && recordMenus.size() > 0) {
			for (RecordMenu item : recordMenus) {
				if (item.isParent()) {
					continue;
				}
				if (entity.equals(item.getMenuId())) {
					if (entityType.equals(item.getParentId())) {
						if (typeCode == item.getEventTypeCode()) {
							if ("approval".equals(item.getParentId())) {
								// 去新建审批页填充默认数据
								int tc = getApprovalType(entity);
								if (tc > 0) {
									openApproval(tc);
								}

							} else if ("task".equals(item.getParentId())) {
								// 去新建日程
								openEvent(4, item.getMenuLabel(), "", true);
							} else if ("fresh".equals(item.getParentId())) {
								// 去新建活动
								openEvent(item.getEventTypeCode(),
										item.getMenuLabel(), "", false);
							} else if ("korrelat".equals(item.getParentId())) {
								// 获取创建权限
								if ("Account".equals(item.getMenuId())) {
									if (canCreateAccount) {
										SerializableMap serializableMap = buildInitData("Account");
										Intent intent = new Intent(
												GenericHomePageActivity.this,
												AccountContactCompositeCreateActivity.class);
										intent.putExtra("pageStatus", "NEWPAGE");
										intent.putExtra("initFormWithDataFlag",
												"true");
										intent.putExtra(
												"initFormLinkedAccountFlag",
												"true");
										intent.putExtra("relativeId", entityId);
										Bundle bundle = new Bundle();
										bundle.putSerializable("initData",
												serializableMap);
										intent.putExtras(bundle);
										startActivityForResult(intent, 2017);
										ActivityTransition
												.startTransition(GenericHomePageActivity.this);
									} else {
										ToastUtils
												.showToast(
														GenericHomePageActivity.this,
														LocaleStrings
																.get("noPrivilegeOperation"));
									}
								} else if ("Contact".equals(item.getMenuId())) {
									if (canCreateContact) {
										SerializableMap serializableMap = buildInitData("Contact");
										Intent intent = new Intent(
												GenericHomePageActivity.this,
												ContactDetailActivity.class);
										intent.putExtra("accountId", entityId);
										intent.putExtra("pageStatus", "NEWPAGE");
										intent.putExtra("pageEdit",
												"contactNewEdit");
										Bundle bundle = new Bundle();
										bundle.putSerializable("initData",
												serializableMap);
										intent.putExtras(bundle);
										startActivityForResult(intent, 2060);
										ActivityTransition
												.startTransition(GenericHomePageActivity.this);
									} else {
										ToastUtils
												.showToast(
														GenericHomePageActivity.this,
														LocaleStrings
																.get("noPrivilegeOperation"));
									}
								} else {
									openGenericWithData(
											buildInitData(item.getMenuId()),
											item.getMenuId());
								}
							}
						}
					}
				}
			}
		} else if (relateItemsMap != null) {
			// Fallback path when no record menus exist: the tag is compared to relateItemsMap
			// keys, and entries whose key equals the localized account or contact label are not
			// opened here.
			for (String key : relateItemsMap.keySet()) {
				if (view.getTag().equals(key)) {
					if (!key.equals(LocaleStrings.get("account"))
							&& !key.equals(LocaleStrings.get("contact"))) {
						openGenericWithData(buildInitData(relateItemsMap
										.get(key)), relateItemsMap.get(key));
					}
				}
			}
		}
	}

	/**
	 * The approval type doubles as the request code. onActivityResult reacts to result 4010 from
	 * any request by selecting the Approval menu.
	 */
	protected void openApproval(int tc) {
		if (canCreateApproval) {
			Intent intent = new Intent(GenericHomePageActivity.this,
					NewApprovalActivity.class);
			intent.putExtra("approvalType", tc);
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("relateId", entityId);
			intent.putExtra("recordMenuShowFields",
					buildRecordMenuShowFields("Approval"));
			startActivityForResult(intent, tc);
			ActivityTransition.startTransition(GenericHomePageActivity.this);
		} else {
			ToastUtils.showToast(GenericHomePageActivity.this,
					LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * Builds the summary "entityLabel-value1|value2" from the configured fields that are present
	 * in layoutData, then drops the last character. Example: label "Order" and fields "name,code"
	 * with values "N1" and "C1" give "Order-N1|C1|", which becomes "Order-N1|C1". With no matching
	 * fields, "Order-" becomes "Order".
	 */
	private String buildRecordMenuShowFields(String tag) {
		String showFields = menuShowFields.get(tag);
		StringBuffer s = new StringBuffer();
		s.append(entityLabel).append("-");
		if (!TextUtils.isEmpty(showFields)) {
			for (String showField : showFields.split(",")) {
				if (layoutData.containsKey(showField)) {
					s.append(layoutData.get(showField)).append("|");
				}
			}
		}
		return s.substring(0, s.length() - 1).toString();
	}

	/**
	 * Activities need canCreateActivity and tasks need canCreateTask. AccountPool records pass
	 * accountId and a display name, other records pass relateId. The type code is also the request
	 * code, and the event screen's result 1010 with systemTypeCode decides which menu is
	 * reselected.
	 */
	protected void openEvent(int typeCode, String menuLabel, String address,
			boolean isTask) {
		if ((canCreateActivity && !isTask) || (isTask && canCreateTask)) {
			Intent intent = new Intent(GenericHomePageActivity.this,
					EventActivity.class);
			intent.putExtra("systemTypeCode", typeCode);
			intent.putExtra("pageTransParam", "homePage");
			// 如果是公海调过来的处理
			if ("AccountPool".equals(entityName)){
				intent.putExtra("accountId", entityId);
				if (showLabel != null && !"".equals(showLabel)){
					intent.putExtra("accountName", showLabel);
				}else{
					intent.putExtra("accountName", accountPoolName);
				}
			}else{
				intent.putExtra("relateId", entityId);
			}
			intent.putExtra("isTask", typeCode == 4);
			intent.putExtra("menuLabel", menuLabel);
			if (address != "") {
				intent.putExtra("address", address);
			}
			if (typeCode == 4) {
				intent.putExtra("recordMenuShowFields",
						buildRecordMenuShowFields("Task"));
			} else {
				intent.putExtra("recordMenuShowFields",
						buildRecordMenuShowFields("Activity"));
			}
			startActivityForResult(intent, typeCode);
			ActivityTransition.startTransition(GenericHomePageActivity.this);
		} else {
			ToastUtils.showToast(GenericHomePageActivity.this,
					LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * Opens the generic create form for another entity with this record as relativeId; results
	 * come back under REQUEST_CODE_EDIT.
	 */
	private void openGenericWithData(SerializableMap serializableMap,
			String detailEntityName) {
		Intent intent = new Intent(GenericHomePageActivity.this,
				GenericActivity.class);
		intent.putExtra("entityName", detailEntityName);
		intent.putExtra("relativeId", entityId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entityData", serializableMap);
		intent.putExtras(bundle);
		intent.putExtra("pageStatus", "NEWPAGE");
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	/**
	 * For each field of the target entity that references this record, both "field-value" and
	 * "field" are set to entityId. Example: {"Contact": ["accountId"]} with id "42" gives
	 * {"accountId-value": "42", "accountId": "42"}. The map is empty when there is no mapping or
	 * no id.
	 */
	private SerializableMap buildInitData(String menuTag) {
		Map<String, String> keyValue = new HashMap<String, String>();
		if (!"".equals(entityId) && entityId != null) {
			if (referenceFieldNames.containsKey(menuTag)) {
				for (String fieldName : referenceFieldNames.get(menuTag)) {
					keyValue.put(fieldName + "-value", entityId);
					keyValue.put(fieldName, entityId);
				}
			}
		}
		SerializableMap initdata = new SerializableMap();
		initdata.setMap(keyValue);
		return initdata;
	}

	/**
	 * Returns from a related list to the detail view and tells the adapter that no menu is
	 * selected.
	 */
	class DetailReturnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			selectedMenuIndex = -1;
			viewpagerLayout.removeAllViews();
			viewpagerLayout.addView(detailView);
			menuAdapter.setStateChanged(selectedMenuIndex, true);
		}

	}

	/**
	 * Back sets a result only when the caller needs one: 6606 with entityName when a reload was
	 * requested and nothing was edited, 3108 with the updated data after an edit, and 3107 when a
	 * list fragment opened the page and an audit change was made. onKeyDown repeats the same rules
	 * for the hardware key.
	 */
	class ActionClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.generic_home_page_back_img:
				if (reloadOnReturn) {
					if (!hasUpdatedEntity) {
						Intent intent = new Intent();
						intent.putExtra("entityName", entityName);
						setResult(6606, intent);
					} else {
						Intent intent = new Intent();
						intent.putExtra("entityId", updatedEntityId);
						intent.putExtra("entityIdName", entityIdName);
						intent.putExtra("entityData", updatedEntityData);
						setResult(3108, intent);
					}
				} else if (fromListFragment && hasChangesSubmitted) {
					Intent intent = new Intent();
					intent.putExtra("entityName", entityName);
					setResult(3107, intent);
				}
				finish();
				ActivityTransition.finishTransition(GenericHomePageActivity.this);
				break;
			case R.id.generic_home_page_show_detail_entity:
				// The scroll is posted so it runs after switchMenuView below has put the detail
				// view back. The offset is the header's screen y minus the scroll view's window y.
				final ScrollView tempView = (ScrollView) detailView;
				final View header = tempView.getChildAt(0).findViewWithTag(
						"detailSectionHeader");
				tempView.post(new Runnable() {
					@Override
					public void run() {
						int[] headerLocation = new int[2];
						int[] parentLocation = new int[2];
						if (header != null) {
							header.getLocationOnScreen(headerLocation);
						}
						tempView.getLocationInWindow(parentLocation);

						int y = headerLocation[1] - parentLocation[1];
						tempView.smoothScrollBy(0, y);
					}
				});
				switchMenuView(true);
				break;
			case R.id.generic_home_page_activity_audit_flow_layout:
				onAuditFlowClick(v);
				break;
			case R.id.generic_home_page_activity_new_btn:
				showRelateMenu(v);
				break;
			case R.id.generic_home_page_activity_more_btn:
				showMoreMenu(v);
				break;
			}

		}

	}

	/**
	 * Builds the "more" popup labels in display order, with "------" entries as separators. Labels
	 * are matched again by text in onMenuAction, so an action only works if its branch there
	 * compares against the same localized string. Waybill edit is hidden for statuses "1" and "3"
	 * and delete for "1"; a Chance in schedule state 4, 5 or 6 offers reopen, any other or empty
	 * state offers close.
	 */
	private void showMoreMenu(View v) {
		quickActions = new ArrayList<String>();
		if ("AccountPool".equals(entityName)){
			if ("1".equals(layoutData.get("applyStatus-value"))){
				quickActions.add(LocaleStrings.get("freed"));
				quickActions.add("------");
			}else{
				quickActions.add(LocaleStrings.get("claim"));
				quickActions.add("------");
			}
		}
		if (useComment) {
			quickActions.add(LocaleStrings.get("comment"));
			quickActions.add("------");
		}
		if (useAuditFlow && shouldSubmitAudit()) {
			quickActions.add(LocaleStrings.get("submit"));
		} else if (useAuditFlow){
			quickActions.add(LocaleStrings.get("audit"));
		}

		if (canEdit && !chanceClosed) {
			if ("Waybill".equals(entityName)){
				if (waybillStatus != null && !"1".equals(waybillStatus)
						&& !"3".equals(waybillStatus)) {
					quickActions.add(LocaleStrings.get("edit"));
				}
			}else{
				quickActions.add(LocaleStrings.get("edit"));
			}
		}
		if (canDelete) {
			if ("Waybill".equals(entityName)){
				if (waybillStatus != null && !"1".equals(waybillStatus)) {
					quickActions.add(LocaleStrings.get("delete"));
				}
			}else{
				quickActions.add(LocaleStrings.get("delete"));
			}
		}
		if (quickActions.contains(LocaleStrings.get("edit"))
				|| quickActions.contains(LocaleStrings.get("delete"))) {
			quickActions.add("------");
		}
		if (canAssign) {
			quickActions.add(LocaleStrings.get("assign"));
		}

		if (canShare) {
			quickActions.add(LocaleStrings.get("share"));
		}
		if (quickActions.contains(LocaleStrings.get("assign"))
				|| quickActions.contains(LocaleStrings.get("share"))) {
			quickActions.add("------");
		}

		if (canCopy) {
			if ("Quote".equals(entityName)){
				quickActions.add(LocaleStrings.get("copyQuotation"));
				quickActions.add("------");
			}else{
				quickActions.add(LocaleStrings.get("copy"));
				quickActions.add("------");
			}
		}

		if("AccountPool".equals(entityName)){
			quickActions.add(LocaleStrings.get("btnTransAccount"));
			if(highSeaNames != null && highSeaNames.size() > 0){
				quickActions.add(LocaleStrings.get("btnTransAccountPool"));
			}
		}

		if ("Chance".equals(entityName) && layoutData != null && layoutData.containsKey("schedule-value")){
			if (!TextUtils.isEmpty(layoutData.get("schedule-value"))){
				int recordState = Integer.parseInt(layoutData.get("schedule-value"));
				if (recordState == 4 || recordState == 5 || recordState == 6){
					quickActions.add(LocaleStrings.get("reopen"));
				}else {
					quickActions.add(LocaleStrings.get("closeChance"));
				}
			}else{
				quickActions.add(LocaleStrings.get("closeChance"));
			}
		}

		if ("Waybill".equals(entityName) && waybillStatus != null){
			if ("0".equals(waybillStatus)){
				quickActions.add(LocaleStrings.get("mobileWaybillOrder"));
			}else if ("1".equals(waybillStatus)){
				quickActions.add(LocaleStrings.get("btnCancelOrder"));
			}
		}

		if ("ReturnMoneyPlan".equals(entityName)){
			quickActions.add(LocaleStrings.get("endPlan"));
		}
		quickActions.add(LocaleStrings.get("referenceToTheIM"));

		if ("SalesOrder".equals(entityName)){
			quickActions.add(LocaleStrings.get("btnSendExpress"));
		}
		
		QuickActionPopup.showPopupList(v.getContext(), v, quickActions, null,
				
				new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						final String menuLabel = quickActions.get(position);
						onMenuAction(view, menuLabel);
					}
				});
	}
	
	/**
	 * Creates a record of the given entity prefilled to reference this one; used to create a
	 * Waybill from a SalesOrder.
	 */
	private void openGenericActivity(String labelTitle) {
		SerializableMap serializableMap = buildInitData(labelTitle);
		Intent intent = new Intent(GenericHomePageActivity.this,GenericActivity.class);
		intent.putExtra("entityName", labelTitle);
		intent.putExtra("relativeId", entityId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entityData", serializableMap);
		intent.putExtras(bundle);
		intent.putExtra("pageStatus", "NEWPAGE");
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	/**
	 * The order screen's result 6606 on request 2206 reloads the detail view and the workflow
	 * strip.
	 */
	private void openWaybillOrders() {
		Intent intent = new Intent(GenericHomePageActivity.this,WaybillOrdersActivity.class);
		intent.putExtra("entityName", entityName);
		intent.putExtra("entityId", entityId);
		startActivityForResult(intent,2206);
	}

	/**
	 * A reply without an error but also without "success" is treated as a failed request. On
	 * success the detail layout is reloaded in place.
	 */
	private void cancelOrder() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileWaybill/cancelOrder", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this, JsonUtils.getError(response));
						} else {
							if (JsonUtils.hasKey(response, "success")) {
								ToastUtils.showToast(GenericHomePageActivity.this, JsonUtils.getValue(response, "success"));
								selectMenuByName("", "info");
							} else {
								ToastUtils.showToast(GenericHomePageActivity.this, LocaleStrings.get("requestDataFailed"));
							}
						}
					}
				});
	}

	/**
	 * On success, returns result 3106 with the deleted id so the list can drop it, then closes the
	 * page.
	 */
	private void deleteRecord(final String id) {
		RequestParams params = new RequestParams();
		params.put("entityId", id);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValidResponse(response)) {
					ToastUtils.showToast(GenericHomePageActivity.this,
							LocaleStrings.get("delete", "fail"));
				} else if (JsonUtils.isError(response)) {
					ToastUtils.showToast(GenericHomePageActivity.this,
							JsonUtils.getErrorMessage(response, ""));
				} else {
					Intent listIntent = new Intent();
					listIntent.putExtra("entityId", id);
					setResult(3106, listIntent);
					finish();
					ActivityTransition
							.finishTransition(GenericHomePageActivity.this);
					ToastUtils.showToast(GenericHomePageActivity.this,
							LocaleStrings.get("delete", "success"));
				}
			}
		});
	}

	/**
	 * Finishes without setting a result, unlike the back image and the hardware back key.
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * Result codes 1010 and 4010 are checked before any request code, so any child returning them
	 * wins. Event results map systemTypeCode 1, 2, 7, 8 or 9 to the Activity menu, 4 to Task,
	 * anything else to the detail view. REQUEST_CODE_EDIT is split by result: 3108 saved edit,
	 * 3107 created record, 3103 with isUpdate refresh, RESULT_OK picked record from the multi
	 * list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1010) {
			int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
			if (systemTypeCode != -1
					&& (systemTypeCode == 1 || systemTypeCode == 2
							|| systemTypeCode == 7 || systemTypeCode == 8 || systemTypeCode == 9)) {
				selectMenuByName("eventList", "Activity");
			} else if (systemTypeCode != -1 && systemTypeCode == 4) {
				selectMenuByName("", "Task");
			} else {
				selectMenuByName("", "info");
			}
		} else if (resultCode == 4010) {
			selectMenuByName("", "Approval");
		} else if (requestCode == 2070 && resultCode == 1005) {
			selectMenuByName("fileList", "Attachment");
		} else if (requestCode == REQUEST_CODE_EDIT && resultCode == 3108) {
			// Records the edit so that leaving the page reports result 3108 with the new data, and
			// reloads the detail view and the workflow strip.
			hasUpdatedEntity = true;
			reloadOnReturn = true;
			updatedEntityId = data.getStringExtra("entityId");
			updatedEntityData = (HashMap<String, String>) data
					.getSerializableExtra("entityData");
			selectMenuByName("", "info");
			initPermissionLabels();
		} else if (requestCode == REQUEST_CODE_EDIT && resultCode == 3107) {
			selectMenuByName("", data.getStringExtra("entityName"));
			initPermissionLabels();
		} else if (requestCode == 2060) {
			selectMenuByName("", "Contact");
			initPermissionLabels();
		} else if (requestCode == 2017) {
			selectMenuByName("", "Account");
			initPermissionLabels();
		} else if (requestCode == 2040 && resultCode == RESULT_OK) {
			String assignIds = data.getStringExtra("ids");
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data
					.getStringExtra("relationShareEntities");
			String relationAssignEntities = data
					.getStringExtra("relationAssignEntities");
			// Assignment runs only when the picker returned at least one id.
			if (assignIds.length() > 0) {
				assignRecord(assignIds, sendMessage, relationShareEntities,
						relationAssignEntities);
			}
		} else if (requestCode == 2220 && resultCode == RESULT_OK) {
			String assignIds = data.getStringExtra("ids");
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data
					.getStringExtra("relationShareEntities");
			if (assignIds.length() > 0) {
				shareRecord(assignIds, sendMessage, relationShareEntities);
			}
		} else if (requestCode == REQUEST_CODE_EDIT && resultCode == 3103) {
			boolean update = data.getBooleanExtra("isUpdate", false);
			if (update) {
				refreshRecord();
			}
		} else if (requestCode == 3110 && resultCode == RESULT_OK) {
			auditFlowResultLayout.removeAllViews();
			loadAuditHistories();
			hasChangesSubmitted = true;
		} else if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
			String relativeEntityId = data.getStringExtra("objectId");
			String flowEntityName = data.getStringExtra("flowEntityName");
			String flowStepId = data.getStringExtra("flowStepId");
			String historyId = data.getStringExtra("historyId");
			String layoutType = data.getStringExtra("layoutType");
			openEditPage(flowEntityName, relativeEntityId, flowStepId,
					historyId, layoutType);
		} else if (requestCode == REQUEST_CODE_EDIT_OTHER
				|| requestCode == REQUEST_CODE_EDIT_CONTACT
				|| requestCode == REQUEST_CODE_EDIT_ACCOUNT) {
			initPermissionLabels();
		} else if (requestCode == 2206 && resultCode == 6606){
			selectMenuByName("","info");
			initPermissionLabels();
		}
	}

	/**
	 * entityType is not used. For a menu tag, a linear search finds its position; because the loop
	 * breaks before incrementing, index equals the found position. Example: [Contact, Task] with
	 * "Task" gives 1. A missing tag reloads the whole menu configuration instead. "info" reloads
	 * the detail layout in place.
	 */
	private void selectMenuByName(String entityType, String menuTag) {
		if (!"info".equals(menuTag)) {
			// 重置
			menuMissing = true;
			int index = 0;
			for (Menu menu : visibleMenus) {
				if (menuTag.equals(menu.getMenuName())) {
					selectedMenuIndex = index;
					menuMissing = false;
					break;
				}
				index++;
			}

			if (!menuMissing) {
				menuAdapter.setStateChanged(index, false);
				switchMenuView(false);
			} else {
				loadCustomMenu();
			}
		} else {
			selectedMenuIndex = -1;
			menuAdapter.setStateChanged(-1, true);
			loadCustomizableLayout(true);
		}
	}

	/**
	 * Releases the emoji binding and the event bus registration made for this activity.
	 */
	@Override
	protected void onDestroy() {
		EmojiManager.getInstance().unbind(this);
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Refreshes the menu counts when another screen posts a count change, but only while this page
	 * is in the foreground.
	 */
	public void onEventMainThread(CustomizableHomeNumber entity) {
		Log.i("TAG", "activiyIsShow----" + isVisible);
		if (isVisible) {
			String entityName = entity.getEntityName();
			loadRecordCounts(visibleMenus);
		}

	}

	/**
	 * Sends the menu names as one comma-joined string. Example: [Contact, Task] becomes
	 * "Contact,Task". Failures are ignored silently, and the counts only reach the adapter once it
	 * exists.
	 */
	private void loadRecordCounts(List<Menu> visibleMenus) {
		StringBuffer recordCountsBuffer = new StringBuffer();
		int k = 0;
		for (Menu menu : visibleMenus) {
			if (k > 0) {
				recordCountsBuffer.append(",");
			}
			recordCountsBuffer.append(menu.getMenuName());
			k++;
		}
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		params.put("recordCounts", recordCountsBuffer.toString());

		HttpUtils.post("mobileApp/queryRecordCount", params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

					@Override
					public void onSuccess(String response) {
						LogUtils.debug("queryRecordCount", response);
						if (JsonUtils.isError(response)) {
							Toast.makeText(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							recordCounts = JsonUtils.parse(response,
									new TypeToken<Map<String, Integer>>() {
									});
							if (menuAdapter != null) {
								menuAdapter.setNewData(GenericHomePageActivity.this.visibleMenus, menuStates,
										recordCounts);
							}
						}
					}

				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	/**
	 * On returning from a child screen, re-renders the selected related list without animation so
	 * it shows current data; on the first resume the index is still -1 and nothing happens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		if (selectedMenuIndex >= 0) {
			animateMenu = false;
			switchMenuView(false);
		}
	}

	/**
	 * Each returned code's last digit names an action: 1 view, 2 transfer, 3 edit, 4 delete.
	 * Digits 5 and 6 mean assign and share, swapped for "e__" custom entities. Example: code 1003
	 * ends in 3 and sets canEdit. Codes ending in other digits are ignored.
	 */
	private void loadEntityPrivileges() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("objectId", entityId);

		HttpUtils.post("mobileApp/checkGenericEntityPrivilegeOn", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);
						if (!JsonUtils.isValidResponse(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							Map<Integer, Boolean> privileges = JsonUtils
									.parse(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							for (Integer code : privileges.keySet()) {
								switch (code % 10) {
								case 1:
									canView = privileges.get(code);
									break;
								case 2:
									canTransfer = privileges.get(code);
									break;
								case 3:
									canEdit = privileges.get(code);
									break;
								case 4:
									canDelete = privileges.get(code);
									break;
								case 5:
									if (entityName.startsWith("e__")) {
										canAssign = privileges.get(code);
									} else {
										canShare = privileges.get(code);
									}
									break;
								case 6:
									if (entityName.startsWith("e__")) {
										canShare = privileges.get(code);
									} else {
										canAssign = privileges.get(code);
									}
									break;
								default:
									break;
								}
							}
						}
					}
				});
	}

	/**
	 * Asks for the six creation and copy privilege codes in one request; the reply is read back at
	 * fixed keys into the matching flags.
	 */
	private void loadCreatePrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.CREATE_TASK.getCode());
		pCodeList.add(3329);
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJsonString(pCodeList));
		params.put("objectId", entityId);

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							Toast.makeText(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> privileges = JsonUtils
									.parse(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							canCreateContact = privileges != null ? privileges
									.get(601) : false;
							canCreateAccount = privileges != null ? privileges
									.get(101) : false;
							canCreateActivity = privileges != null ? privileges
									.get(201) : false;
							canCreateApproval = privileges != null ? privileges
									.get(4401) : false;
							canCreateTask = privileges != null ? privileges
									.get(301) : false;
							canCopy = privileges != null ? privileges
									.get(3329) : false;
						}
					}
				});
	}

	/**
	 * Assigns this record to the chosen user. On success, layout messages are suppressed and the
	 * page is refreshed; suppressErrors is cleared again when the layout view arrives.
	 */
	private void assignRecord(String id, boolean sendMessage,
			String shareEntities, String relationAssignEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", id);
		params.put("sendMessage", sendMessage);
		params.put("relationAssignEntities", relationAssignEntities);
		if (shareEntities != null && !"".equals(shareEntities)) {
			params.put("relationShareEntities", shareEntities);
		}

		HttpUtils.post("mobileApp/assign", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(GenericHomePageActivity.this,
							JsonUtils.getErrorMessage(response, ""));
				} else {
					Toast.makeText(
							GenericHomePageActivity.this,
							entityLabel
									+ LocaleStrings.get("assign", "success")
									+ "!", Toast.LENGTH_SHORT).show();
					suppressErrors = true;
					refreshRecord();
				}
			}
		});
	}

	/**
	 * Shares this record with the chosen users. Only a toast follows, so the page is not
	 * refreshed.
	 */
	private void shareRecord(String id, boolean sendMessage,
			String relationShareEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", id);
		params.put("sendMessage", sendMessage);
		params.put("relationShareEntities", relationShareEntities);

		HttpUtils.post("mobileApp/shareRecord", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.info("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							Toast.makeText(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									GenericHomePageActivity.this,
									LocaleStrings.get("share",
											"success")
											+ "!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Only the first key-down of a press is handled, so holding the back key does not repeat the
	 * result logic.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (reloadOnReturn) {
				if (!hasUpdatedEntity) {
					Intent intent = new Intent();
					intent.putExtra("entityName", entityName);
					setResult(6606, intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("entityId", updatedEntityId);
					intent.putExtra("entityIdName", entityIdName);
					intent.putExtra("entityData", updatedEntityData);
					setResult(3108, intent);
				}
			} else if (fromListFragment && hasChangesSubmitted) {
				Intent intent = new Intent();
				intent.putExtra("entityName", entityName);
				setResult(3107, intent);
			}
			finish();
			ActivityTransition.finishTransition(GenericHomePageActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the selection and reloads menus, counts, layout and create privileges.
	 * selectedMenuIndex must be reset before loadCustomMenu replaces visibleMenus.
	 */
	private void refreshRecord() {
		selectedMenuIndex = -1;
		loadCustomMenu();
		loadCreatePrivileges();
		menuAdapter.setStateChanged(-1, true);
	}

	// 获取公海
	private void loadHighSeas() {

		// highSeaNames is only replaced when the reply holds at least one entry; otherwise it
		// keeps its previous contents, empty at first. The transfer-to-pool action is offered only
		// when names exist.
		HttpUtils.post("mobileAccountPool/getOwnHighSeas", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(GenericHomePageActivity.this,
							JsonUtils.getErrorMessage(response, ""));
				} else {
					if (JsonUtils.isValidResponse(response)) {
						highSeas = JsonUtils.parse(response,
								new TypeToken<List<HighSeasEntity>>() {
								});
						if (highSeas != null && highSeas.size() > 0){
							highSeaNames = new ArrayList<String>();
							for(HighSeasEntity entity : highSeas){
								highSeaNames.add(entity.getHighSeaName());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Claim, release and transfer share this handler. A transfer ("retweet") returns result 6010
	 * and closes the page because the record leaves the pool; the others refresh the page in
	 * place.
	 */
	private void postAccountPoolAction(final String url, String entityId) {
		RequestParams params = new RequestParams();
		params.put("id", entityId);

		HttpUtils.post(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(GenericHomePageActivity.this,JsonUtils.getErrorMessage(response, ""));
				} else {
					if ("mobileAccountPool/retweet".equals(url)) {
						setResult(6010);
						finish();
					}else{
						refreshRecord();
					}
					ToastUtils.showToast(GenericHomePageActivity.this,JsonUtils.getValue(response, "success"));
				}
			}
		});
	}

	private void transferAccountPool(String highSeaId, String entityId) {
		RequestParams params = new RequestParams();
		params.put("highSea", highSeaId);
		params.put("id", entityId);
		HttpUtils.post("mobileAccountPool/transAccoutPoolFromAccountPool", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,JsonUtils.getErrorMessage(response, ""));
						} else {
							ToastUtils.showToast(GenericHomePageActivity.this,JsonUtils.getValue(response, "success"));
						}
					}
				});
	}

	/**
	 * Both success and failure call loadCustomMenu, so the menus load either way. An error reply
	 * leaves progressAxis null, and then no ProgressAxis menu is added.
	 */
	private void loadProgressAxis() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileProgressAxis/getProgressAxis", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(GenericHomePageActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							progressAxis = JsonUtils.parse(response,
									new TypeToken<ProgressAxisBean>() {
									});
						}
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

	// 添加底部菜单
	private void setupFooterMenus() {
		// Rebuilds the footer. The first four candidates (add, comment, approval, edit) are added
		// directly and can fill all four slots; every later one goes through addFooterItem and
		// spills into moreMenuItems. Example: with add, comment and edit present, delete takes
		// slot four and copy or share go to the overflow. The fifth slot appears only when the
		// overflow is non-empty.
		initFooterMenuIcons();

		footerItems = new ArrayList<String>();
		moreMenuItems = new ArrayList<String>();

		// The add button is left out only when both relate sources exist and both are empty.
		if (relateItemsMap == null || recordMenus == null
				|| relateItemsMap.size() >= 1 || recordMenus.size() >= 1) {
			footerItems.add("add"+ FileDownloader.menuSeparator+LocaleStrings.get("add"));
		}
		if (useComment) {
			footerItems.add("comment"+ FileDownloader.menuSeparator+ LocaleStrings.get("comment"));
		}
		if (useAuditFlow && shouldSubmitAudit()) {
			footerItems.add("approval"+ FileDownloader.menuSeparator+LocaleStrings.get("submit"));
		} else if (useAuditFlow) {
			footerItems.add("approval"	+ FileDownloader.menuSeparator+ LocaleStrings.get("audit"));
		}

		if (canEdit && !chanceClosed) {
			if ("Waybill".equals(entityName)) {
				if (waybillStatus != null && !"1".equals(waybillStatus)
						&& !"3".equals(waybillStatus)) {
					footerItems.add("edit"	+ FileDownloader.menuSeparator + LocaleStrings.get("edit"));
				}
			} else {
				footerItems.add("edit"+ FileDownloader.menuSeparator	+ LocaleStrings.get("edit"));
			}
		}
		if (canDelete) {
			if ("Waybill".equals(entityName)) {
				if (waybillStatus != null && !"1".equals(waybillStatus)) {
					addFooterItem("delete", LocaleStrings.get("delete"));
				}
			} else {
				addFooterItem("delete", LocaleStrings.get("delete"));
			}
		}
		if (canCopy) {
			if ("Quote".equals(entityName)) {
				addFooterItem("copy", LocaleStrings.get("copyQuotation"));
			} else {
				addFooterItem("copy", LocaleStrings.get("copy"));
			}
		}
		if (canAssign) {
			addFooterItem("allocation", LocaleStrings.get("assign"));
		}
		if (canShare) {
			addFooterItem("share", LocaleStrings.get("share"));
		}

		addFooterItem("referenceToIM",LocaleStrings.get("referenceToTheIM"));

		if ("AccountPool".equals(entityName)) {
			if (!StringUtils.isEmpty(applyStatus)) {
				addFooterItem("freed", LocaleStrings.get("freed"));
			} else {
				addFooterItem("claim", LocaleStrings.get("claim"));
			}
		}

		if ("AccountPool".equals(entityName)) {
			addFooterItem("transAccount",LocaleStrings.get("btnTransAccount"));
			if (highSeaNames != null && highSeaNames.size() > 0) {
				addFooterItem("transAccountPool",LocaleStrings.get("btnTransAccountPool"));
			}
		}

		if ("SalesOrder".equals(entityName)) {
			addFooterItem("sendExpress", LocaleStrings.get("btnSendExpress"));
		}

		// A separator divides the general overflow actions from the entity-specific ones below,
		// unless the overflow already ends with one.
		if (moreMenuItems.size() > 0
				&& !"------".equals(moreMenuItems.get(moreMenuItems.size() - 1))) {
			moreMenuItems.add("------");
		}

		if ("Chance".equals(entityName) && layoutData != null&& layoutData.containsKey("schedule-value")) {
			if (!TextUtils.isEmpty(layoutData.get("schedule-value"))) {
				int recordState = Integer.parseInt(layoutData.get("schedule-value"));
				if (recordState == 4 || recordState == 5 || recordState == 6) {
					addFooterItem("reopen", LocaleStrings.get("reopen"));
				} else {
					addFooterItem("closeChance", LocaleStrings.get("closeChance"));
				}
			} else {
				addFooterItem("closeChance", LocaleStrings.get("closeChance"));
			}
		}

		if ("ReturnMoneyPlan".equals(entityName)) {
			addFooterItem("endPlan", LocaleStrings.get("endPlan"));
		}

		if ("Waybill".equals(entityName) && waybillStatus != null) {
			if ("0".equals(waybillStatus)) {
				addFooterItem("mobileWaybillOrder", LocaleStrings.get("mobileWaybillOrder"));
			} else if ("1".equals(waybillStatus)) {
				addFooterItem("cancelOrder", LocaleStrings.get("btnCancelOrder"));
			}
		}

		if (canShare) {
			addFooterItem("ViewShareMembers",	LocaleStrings.get("sharedMember"));
		}

		// All slots are hidden first so slots from a previous build with more items do not stay
		// visible.
		footerOneLayout.setVisibility(View.GONE);
		footerTwoLayout.setVisibility(View.GONE);
		footerThreeLayout.setVisibility(View.GONE);
		footerFourLayout.setVisibility(View.GONE);
		footerFiveLayout.setVisibility(View.GONE);
		if (footerItems != null && footerItems.size() > 0) {
			for (int i = 0; i < footerItems.size(); i++) {
				switch (i) {
				case 0:
					// 加载第一个按钮
					footerOneLayout.setVisibility(View.VISIBLE);
					fillFooterItem(footerItems.get(i), footerOneLayout,
							footerOneIcon, footerOneLabel);
					break;
				case 1:
					footerTwoLayout.setVisibility(View.VISIBLE);
					fillFooterItem(footerItems.get(i), footerTwoLayout,
							footerTwoIcon, footerTwoLabel);
					break;
				case 2:
					footerThreeLayout.setVisibility(View.VISIBLE);
					fillFooterItem(footerItems.get(i), footerThreeLayout,
							footerThreeIcon, footerThreeLabel);
					break;
				case 3:
					footerFourLayout.setVisibility(View.VISIBLE);
					fillFooterItem(footerItems.get(i), footerFourLayout,
							footerFourIcon, footerFourLabel);
					break;
				}
			}
		}

		if (moreMenuItems != null && moreMenuItems.size() > 0) {
			footerFiveLayout.setVisibility(View.VISIBLE);
			footerFiveLabel.setText(LocaleStrings.get("menu.more"));
			footerFiveLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					QuickActionPopup.showPopupList(v.getContext(), v,
							moreMenuItems, null, new ItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									String menuName = moreMenuItems.get(position);
									onMenuAction(view, menuName);
								}
							});
				}

			});
		}
	}

	/**
	 * Four is the slot limit: once four entries exist, further labels go to the overflow list.
	 */
	private void addFooterItem(String menuName, String label) {
		if (footerItems.size() >= 4) {// 超出规定个数以后更多里面添加
			moreMenuItems.add(label);
		} else {
			footerItems.add(menuName + FileDownloader.menuSeparator + label);
		}
	}

	/**
	 * Splits the entry into its name and label and skips entries that do not give exactly two
	 * parts. The name picks the icon, with a general icon as fallback, and the label is what the
	 * click hands to onMenuAction.
	 */
	private void fillFooterItem(String action, RelativeLayout layout,
			ImageView imageView, TextView label) {
		final String[] content = action.split(FileDownloader.splitSeparator);
		if (content != null && content.length == 2) {
			if (footerMenuIcons.containsKey(content[0])) {
				imageView.setImageResource(footerMenuIcons.get(content[0]));
			} else {
				imageView.setImageResource(R.drawable.footer_menu_general1);
			}
			label.setText(content[1]);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuAction(v, content[1]);
				}
			});
		}
	}

	/**
	 * Dispatches an action by comparing its localized label with each known label in turn, so the
	 * first matching branch wins. The footer, the overflow list and the "more" popup all route
	 * through here.
	 */
	private void onMenuAction(View v, final String menuLabel) {
		if (menuLabel.equals(LocaleStrings.get("add"))) {
			// An AccountPool record that is not yet claimed cannot get related records.
			if ("AccountPool".equals(entityName) && ("AccountPool".equals(entityName) && StringUtils.isEmpty(applyStatus))){
				ToastUtils.showToast(GenericHomePageActivity.this, LocaleStrings.get("unApplyPickUp"));
			}else{
				showRelateMenu(v);
			}
		} else if (menuLabel.equals(LocaleStrings.get("edit"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityId", entityId);
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} else if (menuLabel.equals(LocaleStrings.get("delete"))) {
			DialogUtils2.createConfirmDialog(GenericHomePageActivity.this,
					LocaleStrings.get("confirmDelete"),
					null, new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteRecord(entityId);
						}
					}).show();
		} else if (menuLabel.equals(LocaleStrings.get("viewDetailss"))) {
			final ScrollView tempView = (ScrollView) detailView;
			final View header = tempView.getChildAt(0).findViewWithTag(
					"detailSectionHeader");
			tempView.post(new Runnable() {
				@Override
				public void run() {
					int[] headerLocation = new int[2];
					int[] parentLocation = new int[2];
					header.getLocationOnScreen(headerLocation);
					tempView.getLocationInWindow(parentLocation);
					int y = headerLocation[1] - parentLocation[1];
					tempView.smoothScrollBy(0, y);
				}
			});
		} else if (menuLabel.equals(LocaleStrings.get("assign"))) {
			// 分配
			if (canAssign){
				Intent intent = new Intent(GenericHomePageActivity.this,AssignAndShareInitDataActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("isAssignRelated", true);
				startActivityForResult(intent, 2040);
			}else{
				ToastUtils.showToast(GenericHomePageActivity.this,LocaleStrings.get("noPrivilegeOperation"));
			}
		} else if (menuLabel.equals(LocaleStrings.get("share"))) {
			if (canShare){
				Intent intent = new Intent(GenericHomePageActivity.this,AssignAndShareInitDataActivity.class);
				intent.putExtra("entityName", entityName);
				startActivityForResult(intent, 2220);
			}else{
				ToastUtils.showToast(GenericHomePageActivity.this,LocaleStrings.get("noPrivilegeOperation"));
			}
		} else if (menuLabel.equals(LocaleStrings.get("claim"))){
			postAccountPoolAction("mobileAccountPool/pickup", entityId);
		} else if (menuLabel.equals(LocaleStrings.get("freed"))){
			postAccountPoolAction("mobileAccountPool/release",entityId);
		} else if(menuLabel.equals(LocaleStrings.get("btnTransAccount"))){
			postAccountPoolAction("mobileAccountPool/retweet",entityId);
		} else if(menuLabel.equals(LocaleStrings.get("btnTransAccountPool"))){
			// The dialog's index `which` selects the same entry in highSeas, because both lists
			// were built in the same order.
			DialogUtils.showListDialog(GenericHomePageActivity.this,LocaleStrings.get("btnTransAccountPool"),highSeaNames, new DialogUtils.ItemSelectListener() {
				@Override
				public void onItemSelected(DialogInterface dialog, final int which, CharSequence item) {
					DialogUtils2.createConfirmDialog(GenericHomePageActivity.this,LocaleStrings.get("confirmTo")+item+LocaleStrings.get("accountPool")+"？",null,new OnClickListener() {
						@Override
						public void onClick(View v) {
							transferAccountPool(highSeas.get(which).getHighSeaId(),entityId);
						}
					}).show();
				}
			});
		} else if (menuLabel.equals(LocaleStrings.get("copyQuotation")) || menuLabel.equals(LocaleStrings.get("copy"))) {
			// Quote copy and plain copy open the same form with isCopyQuote; only the label
			// differs.
			Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("detailEntityName", detailEntityName);
			intent.putExtra("relativeId", entityId);
			intent.putExtra("pageStatus", "NEWPAGE");
			intent.putExtra("isCopyQuote", true);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} else if (menuLabel.equals(LocaleStrings.get("reopen"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityId", entityId);
			intent.putExtra("isReopened", "true");
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} else if (menuLabel.equals(LocaleStrings.get("closeChance"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityId", entityId);
			intent.putExtra("isReopened", "false");
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} else if (menuLabel.equals(LocaleStrings.get("endPlan"))) {
			openGenericWithData(null, "ReturnMoneyRecord");
		} else if (menuLabel.equals(LocaleStrings.get("comment"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, GenericCommentActivity.class);
			intent.putExtra("objectId", entityId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("replyId", "");
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", canShare);
			startActivity(intent);
			ActivityTransition.startTransition(GenericHomePageActivity.this);
		} else if (menuLabel.equals(LocaleStrings.get("referenceToTheIM"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, RongContactsActivity.class);
			intent.putExtra("selectParam", "SingleSelection");
			intent.putExtra("entityId", entityId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityLabel", entityLabel);
			intent.putExtra("isReferenceRecord", true);
			startActivity(intent);
		} else if (menuLabel.equals(LocaleStrings.get("submit"))) {
			showAuditTips(v);
		} else if (menuLabel.equals(LocaleStrings.get("audit"))) {
			Intent intent = new Intent(GenericHomePageActivity.this, GenericAuditFlowListActivity.class);
			intent.putExtra("recordId", entityId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("auditFlowResponse", auditFlowResponse);
			startActivityForResult(intent, 3110);
		}
		// 查询订单
		else if (menuLabel.equals(LocaleStrings.get("mobileWaybillOrder"))) {
			openWaybillOrders();
		}
		// 取消订单
		else if (menuLabel.equals(LocaleStrings.get("btnCancelOrder"))) {
			DialogUtils2.createConfirmDialog(GenericHomePageActivity.this, LocaleStrings.get("btnConfirm", "btnCancelOrder")+ "？", null,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelOrder();
						}
					}).show();
		}
		// 打条
		else if (menuLabel.equals(LocaleStrings.get("btnSendExpress"))) {
			openGenericActivity("Waybill");
		} else if (menuLabel.equals(LocaleStrings.get("sharedMember"))) {
			Intent intent = new Intent(GenericHomePageActivity.this,ViewSharedMembersActivity.class);
			intent.putExtra("entityId", entityId);
			startActivity(intent);
		}
	}

	/** 底部菜单各项（按标记）的图标 */
	private Map<String, Integer> footerMenuIcons;

	/**
	 * Rebuilt on every footer build from the shared factory, keyed by footer entry name.
	 */
	private void initFooterMenuIcons() {
		footerMenuIcons = FieldViewFactory.createFooterMenuIcons();
	}

	/**
	 * Turns a record menu id into an approval type; openApproval is only called for values above
	 * zero.
	 */
	private int getApprovalType(String menu) {
		return FieldViewFactory.getApprovalType(menu);
	}

	/**
	 * Resolves a tapped popup tag to the entity to create, using the current relateItemsMap as
	 * well.
	 */
	private String getEntityByMenuLabel(List<RecordMenu> menus, Object tag) {
		return FieldViewFactory.getEntityByMenuLabel(menus, tag, relateItemsMap);
	}
}
