/*
 * Shows one account record: a detail layout, a strip of related-record tabs with counts, a strip
 * of workflow steps, an audit-flow banner and a row of footer actions, all driven by server calls
 * keyed on the account id from the launching intent. onCreate starts several requests at once. The
 * progress-axis response, success or failure, triggers the custom-menu request, and that one
 * builds the tabs, asks for record counts and loads the detail layout, whose callback builds the
 * footer. Privilege checks run alongside and fill the can* flags that the footer, the more menu
 * and the create actions read. Child pages are started with request codes that onActivityResult
 * maps back to a tab refresh, and pendingEntityType lets onResume reopen the tab matching the
 * record just created.
 */
package com.velnorel.privatization.activity.crm.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.MultiUpdateRecordListActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.phone.VelnoRelCallReceiver;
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
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.privatization.widget.MarqueeView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.ypy.eventbus.EventBus;

import java.lang.reflect.Type;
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
 * 客户首页
 */
public class AccountHomePageActivity extends BaseActivity implements XListView.XListViewListener {

	/**
	 * Single-child host: refreshContent, showMenuView and HomeClickListener each remove its views
	 * and add either the detail view or the view of the selected tab.
	 */
	private LinearLayout contentContainer;

	/**
	 * Tabs in the order the server sent them, minus the Account tab labelled "资料", plus a
	 * ProgressAxis tab when the axis has points; rebuilt by each custom-menu response.
	 */
	private List<Menu> menuList;
	/**
	 * Keyed by menu name and filled with false for each tab; handed to the menu adapter together
	 * with menuList and recordCounts.
	 */
	private Map<String, Boolean> menuStateMap;
	private GenericMenuHorizontalAdapter menuAdapter;

	private static String contactFieldNames = "contactName@@@jobTitle@@@mobilePhone@@@phone@@@email@@@birthday@@@address@@@QQ@@@weibo@@@city";
	private static String orderByNameFormat = "%s order by contactName asc";

	private RelativeLayout homeButton;
	private ImageView backImage;
	private RelativeLayout newButton;
	private RelativeLayout moreButton;
	private LinearLayout titleBar2;
	private LinearLayout menuContainer;
	private HorizontalListView menuListView;
	private RelativeLayout workFlowLayout;
	private HorizontalListView workFlowListView;
	private TextView titleText;
	
	/**
	 * Id of the shown account, read once from the intent; it is the record id or relation id in
	 * most requests here and is formatted into the tab queries.
	 */
	private String accountId;
	private String accountName;

	private View contentView;

	/**
	 * Account privilege flags start false and are only set when the record-level privilege
	 * response arrives; a failed or error response leaves them false.
	 */
	private boolean canCreateAccount;
	private boolean canReadAccount;
	private boolean canWriteAccount;
	private boolean canDeleteAccount;
	private boolean canShareAccount;
	private boolean canAssignAccount;
	private boolean canImportAccount;

	/**
	 * Contact flags are filled by checkContactPrivileges together with the activity, document and
	 * task flags below.
	 */
	private boolean canCreateContact;
	private boolean canReadContact;
	private boolean canWriteContact;
	private boolean canDeleteContact;
	private boolean canShareContact;
	private boolean canAssignContact;

	private boolean canCreateActivity;
	private boolean canReadActivity;
	private boolean canWriteActivity;
	private boolean canDeleteActivity;
	private boolean canShareActivity;
	private boolean canCreateDocument;
	private boolean canCreateTask;

	/**
	 * Approval flags, filled by checkApprovalPrivileges; openApprovalPage only opens the approval
	 * form when canCreateApproval is set.
	 */
	private boolean canCreateApproval;
	private boolean canReadApproval;
	private boolean canWriteApproval;
	private boolean canDeleteApproval;
	private boolean canShareApproval;
	private boolean canAssignApproval;

	/**
	 * Replaced by whichever of the contact or approval privilege responses arrives last, since
	 * both parse their response into it.
	 */
	private DynamicListViewJsonEntity dynamicListEntity;
	/**
	 * Label to entity name for related records that can be created from this account; keys become
	 * built-in quick-menu items and values are passed to openRelatedEntity.
	 */
	private Map<String, String> relatedItemsMap;
	/**
	 * Configured entries of the add menu; when non-empty they replace the built-in list in
	 * showAddMenu and drive the matching in handleAddMenuClick.
	 */
	private List<RecordMenu> recordMenus = new ArrayList<RecordMenu>();
	private List<Menu> showMenus;
	/**
	 * Menu name to query template containing %s, which formatQuery fills with accountId before a
	 * tab list is loaded.
	 */
	private Map<String, String> showMenuCriteria;
	/**
	 * Entity name to the names of its fields that point at an account; used to prefill a new
	 * related record with this account.
	 */
	private Map<String, List<String>> referenceFieldNames;
	private List<String> menuNames;
	private Map<String, String> menuLabelMap;

	/**
	 * Kept so onRefresh and onLoadMore can forward pull gestures to the activity list.
	 */
	private AccountContactEventList activityView;
	private AccountContactEventTab approvalView;
	private AccountAttachmentWidget attachmentView;

	private JSONObject accountData;

	/**
	 * Position of the selected tab, -1 while the detail view is shown; a tap on the same position
	 * is ignored, so -1 makes the next tap always differ.
	 */
	private int selectedMenuIndex = -1;

	/**
	 * Set by refreshMenuSelection when the requested entity has no tab, which makes it rebuild the
	 * whole menu configuration.
	 */
	private boolean menuNotFound = false;
	
	/**
	 * Menu name to record count from the last count response; each response replaces the whole
	 * map.
	 */
	private Map<String, Integer> recordCounts = new HashMap<String, Integer>();

	/**
	 * Must be known before initPermissionLabels builds the tabs, which is why that call is made
	 * from the progress-axis callback.
	 */
	private ProgressAxisBean progressAxis;

	/**
	 * Read from the intent; onRefresh and onLoadMore only act for "fileList" or "eventList".
	 */
	private String refreshType = null;

	/**
	 * Entity name of the tab to reopen when this screen resumes; set just before a create page is
	 * launched. It is not reset after use, so each later onResume reselects that tab.
	 */
	private String pendingEntityType;
	// 客户公海实体
	private List<HighSeasEntity> highSeas;
	/**
	 * Names in the same order as highSeas, so a list-dialog index picks the matching pool id;
	 * stays null unless at least one pool was returned, which hides the transfer action.
	 */
	private ArrayList<String> highSeaNames;

	/**
	 * When it equals "hideAppWindow", back from the key or the back image also calls
	 * VelnoRelCallReceiver.handleActivityPause.
	 */
	private String onBackKeyFlag = null;

	/**
	 * Both flags come from the layout response; useComment adds the comment action, useAuditFlow
	 * enables loading of the audit banner.
	 */
	private boolean useComment = false;
	private boolean useAuditFlow = false;
	/**
	 * True when the banner shows a step waiting for the next auditors, false for submitted-nothing
	 * or finished states.
	 */
	private boolean auditPending;
	/**
	 * Raw audit-history JSON kept so a tap on the banner can decide between submitting and viewing
	 * the history list.
	 */
	private String auditFlowResponse;
	/**
	 * Flow id to flow name from the picker response; the chosen name is mapped back to its id by
	 * scanning these values.
	 */
	private HashMap<String, String> auditFlowMap;
	private ArrayList<String> auditFlowNames;

	/**
	 * Set after a successful assign so messages from the next layout load are not toasted; cleared
	 * when the detail view arrives.
	 */
	private boolean silentReload;

	/**
	 * Makes the next layout load skip one audit-history request after an assign, then resets
	 * itself.
	 */
	private boolean reloadAuditOnAssign = false;

	private RequestParams listRequestParams = new RequestParams();
	private ArrayList<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	private int pageIndex = 0;
	private int pageSize = 20;
	private boolean isLoadingMore = false;
	private int eventPageIndex = 0;
	private int eventPageSize = 20;
	private Handler handler = new Handler();
	
	// @view widgets
	private RelativeLayout auditFlowLayout;
	/**
	 * Holds at most one result view at a time per addItemView call in loadAuditHistories.
	 */
	private MarqueeView auditFlowMarquee;
	/**
	 * Points at the result layout most recently inflated by buildAuditResultView; its children are
	 * removed before histories are reloaded.
	 */
	private LinearLayout auditResultContainer;

	/**
	 * Four footer slots hold the first four actions; the fifth slot shows "more" and opens
	 * overflowItems.
	 */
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
	 * Entries have the form flag + FileDownloader.SEPARATOR + label, which bindFooterItem splits
	 * back into icon key and label.
	 */
	private ArrayList<String> footerItems = new ArrayList<String>();
	private ArrayList<String> moreMenuItems;

	/**
	 * Labels only, because overflow entries are routed to handleFooterAction by label alone.
	 */
	private ArrayList<String> overflowItems;

	/**
	 * Only cleared or created by a successful assign.
	 */
	private List<View> pendingViews = new ArrayList<View>();

	/**
	 * Order matters: views are bound before initState writes the title, and the loading dialog
	 * shown here is dismissed only when a detail or tab view is placed in contentContainer.
	 */
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.account_home_page_activity_layout_view);
		DialogUtils2.showLoadingDialog(this).show();
		// Registration is paired with the unregister in onDestroy; onEventMainThread then receives
		// count-change events.
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		accountId = intent.getStringExtra("accountId");
		onBackKeyFlag = intent.getStringExtra("onBackKeyDownFlag");
		refreshType = getIntent().getStringExtra("refreshType");
		bindViews();
		initState();
		// High-sea names load in the background; the transfer action appears only if they arrive
		// before the footer or more menu is built.
		loadHighSeas();
		bindListeners();
		
		// Starts the chain progress axis, then custom menus, then record counts and detail layout.
		loadProgressAxis();
		// Despite its name, this call loads the workflow step strip for the account.
		clearActivityRef();
		// The three privilege checks run in parallel with the chain above, so the footer may be
		// built before their flags are set.
		checkAccountPrivileges();
		checkContactPrivileges();
		checkApprovalPrivileges();
	}
	
	/**
	 * Loads the workflow steps of the account into the horizontal strip, hiding the strip when the
	 * list is empty; called again after edit pages return so step states are current.
	 */
	private void clearActivityRef(){
		RequestParams params = new RequestParams();
		params.put("id", accountId);
		
		HttpUtils.post("mobileWorkFlow/getWorkFlow", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if (JsonUtils.isError(arg0)) {
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0));
					return;
				} else {
					// A null list from the parser falls into the else branch and hides the strip
					// like an empty one.
					final List<WorkFlowBean> workFlowBeans = JsonUtils.fromJson(arg0,new TypeToken<List<WorkFlowBean>>() {});
					if(workFlowBeans != null && workFlowBeans.size() > 0){
						workFlowLayout.setVisibility(View.VISIBLE);
						//布局上部工作流的布局
						final WorkFlowHorizontalAdapyer adapter = new WorkFlowHorizontalAdapyer(AccountHomePageActivity.this,workFlowBeans);
						workFlowListView.setAdapter(adapter);
						workFlowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Step rules: no mobile layout gives a toast; state 1 opens the
								// recorded history; any other state needs the step before it to
								// have a state other than 0. Example: tapping position 2 while
								// position 1 has state 0 only shows the "previous step first"
								// toast.
								WorkFlowBean workFlowBean = adapter.getItem(position);
								int state = workFlowBean.getState();
								final String mobileLayout = workFlowBean.getMobileLayout();
								if(mobileLayout ==null){
									ToastUtils.showToast(AccountHomePageActivity.this, LocaleStrings.get("checkIfThelayoutComplted"));
								}else{
									if(state == 1){
										//查看记录
										Intent intent = new Intent(AccountHomePageActivity.this, WorkFlowHomePageActivity.class);
										intent.putExtra("historyId", workFlowBean.getWorkFlowHistoryId());
										intent.putExtra("layoutType", mobileLayout);
										intent.putExtra("entityName", workFlowBean.getEntityName());
										startActivity(intent);
									}else{
										// The first step has no predecessor, so it goes straight
										// to the server order check.
										if(position > 0){
											WorkFlowBean temp = adapter.getItem(position - 1 );
											if(temp.getState() == 0){
												//单据未操作，前步骤不能操作
												ToastUtils.showToast(AccountHomePageActivity.this, LocaleStrings.get("pleaseCompleteThePreviousStepFirst"));
											}else{
												checkWorkFlowOrder(workFlowBean);
											}
										}else{
											checkWorkFlowOrder(workFlowBean);
										}
										
									}
								}
							}
						});
					}else{
						workFlowLayout.setVisibility(View.GONE);
					}
					
				}
			}
			
			// Failure only delegates to the base handler; the strip keeps whatever it showed.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
			}
		});
	}
	/**
	 * 操作流程
	 * @param workFlowBean 流程实体
	 */
	private void checkWorkFlowOrder(final WorkFlowBean workFlowBean){
		// Asks the server whether this step may run for the account. A canNotOperate field wins
		// and is toasted, success "false" gives the previous-step toast, and any other non-error
		// response opens the step.
		String flowStepId = workFlowBean.getFlowStepId();
		RequestParams params = new RequestParams();
		params.put("relatedId", accountId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/checkFlowOrder", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if(JsonUtils.isError(arg0)){
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0,""));
					return;
				}else{
					if(JsonUtils.hasField(arg0, "canNotOperate")){
						ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getField(arg0, "canNotOperate"));
						return;
					}else if(JsonUtils.hasField(arg0, "success") && "false".equals(JsonUtils.getField(arg0, "success"))){
						ToastUtils.showToast(AccountHomePageActivity.this,LocaleStrings.get("pleaseCompleteThePreviousStepFirst"));
					}else{
						openWorkFlowStep(workFlowBean);
					}
				}
			}
		});
	}
	
	/**
	 * 打开工作流步骤
	 * @param workFlowBean 流程步骤实体
	 */
	private void openWorkFlowStep(WorkFlowBean workFlowBean){
		// actionType 0 creates a new record prefilled with this account; any other type asks the
		// server which existing record to edit.
		final int actionType = workFlowBean.getActionType();
		final String entityName = workFlowBean.getEntityName();
		workFlowBean.getEntityLabel();
		final String historyId = workFlowBean.getWorkFlowHistoryId();
		final String layoutType = workFlowBean.getMobileLayout();
		final String flowStepId = workFlowBean.getFlowStepId();
		if (actionType == 0) {// 新增记录
			// Keyed by the step's entity name, so only fields listed for that entity in
			// referenceFieldNames are prefilled.
			SerializableMap initData = buildInitData(entityName);
			if ("Account".equals(entityName)) {
				Intent intent = new Intent(AccountHomePageActivity.this,AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", accountId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", initData);
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", accountId);

				intent.putExtra("historyId", historyId);
				intent.putExtra("layoutType", layoutType);

				intent.putExtras(bundle);
				// The create form is told to link its data to this account through the relativeId
				// and the two init flags.
				startActivityForResult(intent, 2017);
				ActivityTransition.enter(AccountHomePageActivity.this);
			}else if ("Contact".equals(entityName)) {
				Intent intent = new Intent(AccountHomePageActivity.this,ContactDetailActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", accountId);

				intent.putExtra("historyId",historyId);
				intent.putExtra("layoutType",layoutType);

				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", initData);
				intent.putExtras(bundle);
				// Request 2060 makes onActivityResult refresh the Contact tab and reload the
				// workflow strip, whatever the result.
				startActivityForResult(intent, 2060);
				ActivityTransition.enter(AccountHomePageActivity.this);
			}else {
				Intent intent = new Intent(AccountHomePageActivity.this,GenericActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("relativeId", accountId);
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", accountId);

				intent.putExtra("historyId",historyId);
				intent.putExtra("layoutType",layoutType);

				Bundle bundle = new Bundle();
				bundle.putSerializable("entityData", initData);
				intent.putExtras(bundle);
				intent.putExtra("pageStatus", "NEWPAGE");
				// Request 9999 with RESULT_OK sends the returned objectId and step extras to
				// openEditRecord, so a create step can continue into editing.
				startActivityForResult(intent, 9999);
			}
		} else {
			//编辑记录
			RequestParams params = new RequestParams();
			params.put("entityName", entityName);
			params.put("relativeId", accountId);
			params.put("flowStepId", flowStepId);

			HttpUtils.post("mobileWorkFlow/getUpdateRecord", params, new JsonResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					if(JsonUtils.isError(arg0)){
						ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0));
						return;
					} else {
						if(JsonUtils.hasField(arg0, "notFound")){
							ToastUtils.showToast(AccountHomePageActivity.this,JsonUtils.getField(arg0, "notFound"));
							return;
						} else {
							if(JsonUtils.hasField(arg0, "updateRelative")){
								String entityId = JsonUtils.getField(arg0, "updateRelative");
								
								openEditRecord(entityName,entityId,flowStepId, historyId,layoutType);

							} else if(JsonUtils.hasField(arg0, "one")){ // 打开编辑页面
								String entityId = JsonUtils.getField(arg0, "one");// 返回编辑页面id
								openEditRecord(entityName,entityId,flowStepId, historyId,layoutType);
							} else if(JsonUtils.hasField(arg0, "multi")){
								showUpdateRecordList(flowStepId,entityName,historyId,layoutType);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Passes the raw server list to the picker page; its 9999 result is handled like a create
	 * step, opening the chosen record for editing.
	 */
	private void showUpdateRecordList(String flowStepId,String entityName,String historyId,String layoutType){
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("relativeId", accountId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if(JsonUtils.isError(arg0)){
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0));
					return;
				} else {// 显示多条选择记录
					Intent intent = new Intent(AccountHomePageActivity.this,MultiUpdateRecordListActivity.class);
					intent.putExtra("flowEntityName", entityName);
					intent.putExtra("flowStepId", flowStepId);

					intent.putExtra("historyId", historyId);
					intent.putExtra("layoutType",layoutType);

					intent.putExtra("responseData", arg0);
					startActivityForResult(intent, 9999);
				}
			}
		});
	}

	/**
	 * Builds the initial form data for a new record of the given entity. Each reference field gets
	 * both "name-value" and "name" set to accountId; for example ["accountId"] gives
	 * {accountId-value: id, accountId: id}. An empty or null accountId, or an entity without
	 * reference fields, gives an empty map.
	 */
	private SerializableMap buildInitData(String fieldName) {
		Map<String, String> map = new HashMap<String, String>();
		if (!"".equals(accountId) && accountId != null&& referenceFieldNames.containsKey(fieldName)) {
			List<String> refFields = referenceFieldNames.get(fieldName);
			for (String refName : refFields) {
				map.put(refName + "-value", accountId);
				map.put(refName, accountId);
			}
		}
		SerializableMap map2 = new SerializableMap();
		map2.setMap(map);
		return map2;
	}
	
	
	/**
	 * Account, Contact and other entities open different editors with codes 9996, 9997 and 9998;
	 * onActivityResult answers all three by reloading the workflow strip.
	 */
	private void openEditRecord(String entityName,String entityId,String flowStepId,final String historyId,final String layoutType){
		if ("Account".equals(entityName)) { 
			Intent i = new Intent(AccountHomePageActivity.this,AccountDetailActivity.class);
			i.putExtra("pageStatus", "EDITPAGE");
			i.putExtra("accountId", entityId);
			i.putExtra("pageEdit", "homePageEdit");
			i.putExtra("flowStepId", flowStepId);
			i.putExtra("workFlowRelativeId", accountId);
			i.putExtra("historyId", historyId);
			i.putExtra("layoutType",layoutType);
			startActivityForResult(i,9996);
		} else if ("Contact".equals(entityName)) { // 编辑联系人
			Intent i = new Intent(AccountHomePageActivity.this,ContactDetailActivity.class);
			i.putExtra("pageStatus", "EDITPAGE");
			i.putExtra("contactId", entityId);
			i.putExtra("pageEdit", "contactPageEdit");
			i.putExtra("flowStepId", flowStepId);
			i.putExtra("workFlowRelativeId", accountId);

			i.putExtra("historyId", historyId);
			i.putExtra("layoutType",layoutType);

			startActivityForResult(i,9997);
		} else { // 其他actiivty编辑
			Intent i = new Intent(AccountHomePageActivity.this,GenericActivity.class);
			i.putExtra("entityName", entityName);
			i.putExtra("entityId", entityId);
			i.putExtra("flowStepId", flowStepId);
			i.putExtra("workFlowRelativeId", accountId);

			i.putExtra("historyId", historyId);
			i.putExtra("layoutType",layoutType);

			i.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(i,9998);
		}
	}
	
	/**
	 * Loads the custom menu configuration and rebuilds the tab strip from it; called after the
	 * progress axis, after an assign and when a wanted tab is missing.
	 */
	private void initPermissionLabels() {

		RequestParams params = new RequestParams();
		params.put("entityName", "Account");
		params.put("entityId", accountId);
		HttpUtils.post("mobileApp/getCustomMenu", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
				LogUtils.d("AsyncHttpClient", jsonString);
				// On an error the layout still loads, so the detail view appears with whatever
				// tabs were built before.
				if (JsonUtils.isError(jsonString)) {
					Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
					// 不处理列表解析
					loadAccountLayout();
				} else {
					RecordCustomMenuEntity entity = JsonUtils.fromJson(jsonString, new TypeToken<RecordCustomMenuEntity>() {});
					relatedItemsMap = entity.getRelateItemsMap();
					recordMenus = entity.getRecordMenu();
					showMenus = entity.getShowMenu();
					showMenuCriteria = entity.getShowMenuCriteria();
					referenceFieldNames = entity.getReferenceFieldNameMap();

					accountName = entity.getShowLabel();
					titleText.setText(accountName);
					// New lists replace the old ones instead of being cleared, so the adapter
					// built below sees only this response.
					menuList = new ArrayList<Menu>();
					menuStateMap = new HashMap<String, Boolean>();
					menuNames = new ArrayList<String>();
					menuLabelMap = new HashMap<String, String>();

					// 去掉资料Tab
					for (Menu menu : showMenus) {
						// The Account tab labelled "资料" duplicates the detail view, so it is
						// skipped and gets no state entry.
						if ("Account".equals(menu.getMenuName())
								&& "资料".equals(menu.getMenuLabel())) {
						} else {
							menuList.add(menu);
							menuStateMap.put(menu.getMenuName(), false);
						}
					}
					// 将进度轴数据添加到集合中
					if (progressAxis != null && progressAxis.getPoints() != null
							&& progressAxis.getPoints().size() > 0) {
						Menu progressAxisMenu = new Menu("ProgressAxis",
								LocaleStrings.get("progressAxis"), "");
						menuList.add(progressAxisMenu);
						menuStateMap.put(progressAxisMenu.getMenuName(), false);
					}

					// The strip is only made visible here when there are at least two tabs;
					// refreshContent also shows it when a tab is selected.
					if (menuList.size() > 1) {
						menuContainer.setVisibility(View.VISIBLE);
					}

					menuAdapter = new GenericMenuHorizontalAdapter(AccountHomePageActivity.this,menuList, menuStateMap);
					menuListView.setAdapter(menuAdapter);
					menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
							// Re-tapping the selected tab does nothing, which avoids rebuilding
							// and re-requesting its list.
							if(selectedMenuIndex != position){
								selectedMenuIndex = position;
								menuAdapter.setStateChanged(position, false);
								refreshContent(false);
							}
						}
					});
					
					// Counts are requested for the same list the adapter shows, including the
					// ProgressAxis entry when present.
					loadRecordCounts(menuList);
					
					loadAccountLayout();
				}
			}
		});
	}

	/**
	 * Gives the shared collections empty, non-null values so code that runs before the custom-menu
	 * response, such as showAddMenu or the workflow create path, can iterate them.
	 */
	private void initState() {
		relatedItemsMap = new HashMap<String, String>();
		recordMenus = new ArrayList<RecordMenu>();
		showMenus = new ArrayList<Menu>();
		showMenuCriteria = new HashMap<String, String>();
		referenceFieldNames = new HashMap<String, List<String>>();
		accountName = "";
		titleText.setText(accountName);
		menuList = new ArrayList<Menu>();
		menuStateMap = new HashMap<String, Boolean>();
		menuNames = new ArrayList<String>();
		menuLabelMap = new HashMap<String, String>();
	}

	/**
	 * 加载菜单记录数
	 * 
	 * @param menus
	 */
	private void loadRecordCounts(List<Menu> menus) {
		// Joins the menu names with commas, for example Contact, Activity and e__Order give
		// "Contact,Activity,e__Order", and sends them with the account id. The returned
		// name-to-count map replaces recordCounts and is pushed to the adapter when one exists;
		// failures are ignored and keep the old counts.
		StringBuffer countNames = new StringBuffer();
		int index = 0;
		for (Menu m : menus) {
			if (index > 0) {
				countNames.append(",");
			}
			countNames.append(m.getMenuName());
			index++;
		}
		RequestParams params = new RequestParams();
		params.put("id", accountId);
		params.put("recordCounts", countNames.toString());
		HttpUtils.post("mobileApp/queryRecordCount", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				LogUtils.d("queryRecordCount", arg0);
				if (JsonUtils.isError(arg0)) {
					Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(arg0, ""),Toast.LENGTH_SHORT).show();
				} else {
					recordCounts = JsonUtils.fromJson(arg0, new TypeToken<Map<String, Integer>>() {});
					if(menuAdapter != null){
						menuAdapter.setNewData(menuList, menuStateMap,recordCounts);
					}
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
			}
		});
	}

	/**
	 * Binds every view field and sets the localized header texts; it must run before initState and
	 * bindListeners, which use these fields.
	 */
	private void bindViews() {
		contentContainer = (LinearLayout) findViewById(R.id.account_home_page_activity_viewpager_layout);
		homeButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_home_btn);
		titleText = (TextView) this.findViewById(R.id.account_home_page_activity_account_contacts_name);
		backImage = (ImageView) findViewById(R.id.account_home_page_back_img);
		titleBar2 = (LinearLayout) findViewById(R.id.account_home_page_activity_viewpager_title);
		menuListView = (HorizontalListView) findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		newButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_new_btn);
		moreButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_more_btn);

		menuContainer = (LinearLayout) findViewById(R.id.account_home_page_activity_menus_lay);
		auditFlowLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_audit_flow_layout);
		auditFlowMarquee = (MarqueeView) findViewById(R.id.account_home_page_activity_audit_flow_marquee_view);
		
		workFlowLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_work_flow_layout);
		workFlowListView = (HorizontalListView) findViewById(R.id.account_home_page_activity_work_flow_layout_horizontal_listview);
		
		TextView pageTitle = (TextView) findViewById(R.id.account_home_page_title);
		TextView newBtnTv = (TextView) findViewById(R.id.account_home_page_activity_new_tv);
		TextView moreBtnTv = (TextView) findViewById(R.id.account_home_page_activity_more_tv);

		pageTitle.setText(LocaleStrings.get("accountPage"));
		newBtnTv.setText(LocaleStrings.get("newAddRelate"));
		moreBtnTv.setText(LocaleStrings.get("moreOptions"));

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
	 * One ActionClickListener serves the new, more, back and banner views and dispatches by view
	 * id.
	 */
	private void bindListeners() {
		homeButton.setOnClickListener(new HomeClickListener());
		ActionClickListener actionClickListener = new ActionClickListener();
		newButton.setOnClickListener(actionClickListener);
		moreButton.setOnClickListener(actionClickListener);
		backImage.setOnClickListener(actionClickListener);
		auditFlowLayout.setOnClickListener(actionClickListener);
		auditFlowMarquee.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down event opens the audit flow, so a single touch triggers one action;
				// returning false leaves the rest of the gesture to the marquee.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					showAuditFlow(v);
				}
				return false;
			}
		});
	}

	/**
	 * Loads the account detail layout with three callbacks: the built view becomes contentView and
	 * is shown, the layout data sets flags, title, accountData and footer, and server messages are
	 * toasted unless silentReload is set.
	 */
	private void loadAccountLayout() {
		AccountFieldActions.openFieldLayout(this, "Account", accountId,
				new OnViewClickListener() {
					@Override
					public void onViewClick(View detailView) {
						silentReload = false;
						contentView = detailView;
						refreshContent(true);
					}
				}, new CustomizableLayoutActivity.LayoutLoadListener() {
					@Override
					public void onLayoutLoaded(
							CustomizableLayoutJsonEntity entity) {
						try {
							useComment = entity.getUseComment();
							useAuditFlow = entity.getUseAuditFlow();
							
							// Right after an assign the audit banner is left as is for one load,
							// and the flag is reset so the following load fetches histories again.
							if(useAuditFlow){
								if(!reloadAuditOnAssign){
									loadAuditHistories();
								}else{
									reloadAuditOnAssign = false;
								}
							}
							
							Map<String, String> data = entity.getData();
							// A layout without data still yields an empty JSONObject, so
							// accountData is non-null after the first layout load.
							if (data != null) {
								if (data.containsKey("accountName")) {
									accountName = data.get("accountName");
									titleText.setText(accountName);
								}
								accountData = new JSONObject(JsonUtils.toJson(data));
							} else {
								accountData = new JSONObject();
							}
							
							// The footer is rebuilt on each layout load, using the privilege flags
							// and high-sea names known at that moment.
							buildFooterMenus();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new CustomizableLayoutActivity.MessageListener() {
					@Override
					public void onMessage(String message) {
						if(!silentReload){
							ToastUtils.showToast(AccountHomePageActivity.this,message);
						}
					}
				});
	}
	
	/**
	 * 加载审批历史
	 */
	private void loadAuditHistories() {
		// Stores the raw response for showAuditFlow and shows the most recent entry, the last
		// element of histories, in the banner. With no histories it builds the not-yet-submitted
		// view; a null view, from a parsing failure, leaves the banner unchanged.
		RequestParams params = new RequestParams();
		params.put("id", accountId);

		HttpUtils.post("mobileAudit/getAuditHistories", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if (JsonUtils.isError(arg0)) {
					ToastUtils.showToast(AccountHomePageActivity.this,JsonUtils.getErrorMessage(arg0, ""));
					return;
				} else {
					try {
						auditFlowResponse = arg0;
						
						JSONObject obj = new JSONObject(arg0);
						JSONArray histories = obj.getJSONArray("histories");
						List<JSONObject> histotyList = JsonUtils.toList(histories);
						if(histotyList != null && histotyList.size() > 0){
							JSONObject lastHistory = histotyList.get(histotyList.size()-1);
							View auditResultView = buildAuditResultView(lastHistory,obj);
							if (auditResultView != null) {
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setViewMargin(1);
								auditFlowMarquee.addItemView(auditResultView);
							}
							
						}else{
							View auditResultView = buildAuditResultView(null,null);
							if (auditResultView != null) {
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setViewMargin(1);
								auditFlowMarquee.addItemView(auditResultView);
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
	 * Works out the banner's state and names, then fills the result layout. Without a history the
	 * state stays 4, meaning not submitted. Otherwise the state comes from recordCurrState, the
	 * auditor from the last history, and nextAuditers names are joined with commas with the
	 * trailing one cut, so A and B give "A,B". A parse error returns null.
	 */
	private View buildAuditResultView(JSONObject lastHistory,JSONObject lastInfo){
		String nextAuditNames = "";
		String auditName = "";
		int state = 4;
		
		if(lastHistory != null && lastInfo != null){ // 有历史记录
			try {
				state = lastInfo.getInt("recordCurrState");
				if(!lastHistory.isNull("auditer")){
					auditName = lastHistory.getJSONObject("auditer").getString("userName");
				}
				
				if(!lastHistory.isNull("nextAuditers")){
					List<JSONObject> list = JsonUtils.toList(lastHistory.getJSONArray("nextAuditers"));
					String nextAuditName = "";
					for (JSONObject jsonObject : list) {
						nextAuditName = nextAuditName + jsonObject.get("userName") + ",";
					}
					if (nextAuditName.length() > 0) {
						nextAuditNames = nextAuditName.substring(0, nextAuditName.length()-1);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		RelativeLayout.LayoutParams params;
		View layout;
		try {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout = LayoutInflater.from(this).inflate(R.layout.custom_audit_flow_result_layout , null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			auditResultContainer = (LinearLayout) layout.findViewById(R.id.custom_audit_flow_result_layout);
			
			LinearLayout previousStepLayout = (LinearLayout) layout.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStepText = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			TextView previousStepAuditers = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousStepState = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			
			TextView currentStepName = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView currentStepAuditers = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView currentStepState = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			
			TextView one = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView two = (TextView) layout.findViewById(R.id.custom_audit_flow_result_layout_two_text);
			
			// Caps the step name and auditor widths at 60 and 70 dp so the row fits inside the
			// marquee.
			currentStepName.setMaxWidth(DensityUtils.dp2px(this, 60.0f));
			currentStepAuditers.setMaxWidth(DensityUtils.dp2px(this, 70.0f));
			
			// Pending view: state 0, 1, -2, 3 or 7 with at least one next auditor shows the
			// previous step and who is next. Next-auditor names only exist when a history was
			// passed, so lastHistory is non-null here.
			if((state == 0 
					|| state == 1 
					|| state == -2 
					|| state == 3 
					|| state == 7)
					&& (nextAuditNames != null && !"".equals(nextAuditNames))){	// 待审核
				auditPending = true;
				previousStepLayout.setVisibility(View.VISIBLE);
				previousStepAuditers.setText(auditName);
				setAuditStateBackground(lastHistory.getInt("auditState"), previousStepState);
				previousStepState.setText(lastHistory.getString("auditStateLabel"));
				
				currentStepName.setText(lastHistory.getString("nextStepName"));
				currentStepAuditers.setText(nextAuditNames);
				currentStepState.setText(LocaleStrings.get("toBeAudited"));
			}else{
				auditPending = false;
				previousStepLayout.setVisibility(View.GONE);
				
				currentStepName.setVisibility(View.GONE);
				one.setVisibility(View.GONE);
				two.setText(" "+LocaleStrings.get("auditBy")+" ");
				if (state == 4) {
					currentStepAuditers.setText(LocaleStrings.get("owningUser"));
					currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					currentStepState.setText(LocaleStrings.get("auditTOSubmit"));
				}else{
					currentStepAuditers.setText(auditName);
					setAuditStateBackground(lastHistory.getInt("auditState"), currentStepState);
					currentStepState.setText(lastHistory.getString("auditStateLabel"));
				}
				
			}
			
			layout.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout;
	}
	
	/**
	 * Picks the badge background for an audit state; states with no case keep their current
	 * background, while the 2 dp padding is applied in every case.
	 */
	private void setAuditStateBackground(int state,TextView currentStepState){
		switch (state) {
		case 1: // 审核通过
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			break;
		case -1: // 审核拒绝
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			break;
		case 0: // 待审批(审批单已经提交状态)
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
			break;
		case 2: // 撤回
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 5: // 审批已撤回
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 3: // 重新申请
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			break;
		case 4: // 尚未提交(审批单尚未进入审核)
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
			break;
		case 7: // 审批已预约
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_timely_reservation_bg);
			break;
		case -2: // 审批进行中
			currentStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			break;
		default:
			break;
		}
		
		int dp2px = DensityUtils.dp2px(this, 2.0f);
		currentStepState.setPadding(dp2px, dp2px, dp2px, dp2px);
	}

	/**
	 * toDetail shows the detail view; otherwise the detail view is shown when there are no tabs,
	 * and the tab at selectedMenuIndex is shown when there are.
	 */
	protected void refreshContent(boolean toDetail) {
		if (toDetail) {
			contentContainer.removeAllViews();
			contentContainer.addView(contentView);
			DialogUtils2.dismissLoading();
		} else {
			if (menuList == null || menuList.size() <= 0) {
				contentContainer.removeAllViews();
				contentContainer.addView(contentView);
				DialogUtils2.dismissLoading();
			} else {
				menuContainer.setVisibility(View.VISIBLE);
				selectMenu(selectedMenuIndex);
			}
		}
	}

	/**
	 * Tabs without a built-in view get a generic list filtered by their query template; the list
	 * loads asynchronously and is shown when ready.
	 */
	private void loadMenuItem(String menuName, final int callId) {
		String criteria = showMenuCriteria.get(menuName);
		criteria = formatQuery(criteria);
		ContactListView cv = new ContactListView(AccountHomePageActivity.this,criteria, menuName, null);
		cv.loadData(new OnViewClickListener() {
			@Override
			public void onViewClick(View listView) {
				showMenuView(callId, listView);
			}
		});
	}

	/**
	 * Fills the %s in a query template with accountId, for example "accountId='%s'" becomes
	 * "accountId='A1'"; an empty or null template gives "".
	 */
	private String formatQuery(String criteria) {
		return !StringUtils.isEmpty(criteria) ? String.format(criteria, accountId): "";
	}

	/**
	 * Known menu names get a dedicated view built here and shown at once; any other name, prefixed
	 * with e__ or not, goes through the asynchronous generic list.
	 */
	private void selectMenu(final int position) {
		final String menuName = menuList.get(position).getMenuName();
		View menuView = null;
		if ("Contact".equals(menuName)) {
			menuView = createContactView(menuName); // 联系人
		} else if ("Activity".equals(menuName)) {
			menuView = createActivityView(menuName); // 事件
		} else if ("Task".equals(menuName)) {
			menuView = createTaskView(menuName); // 任务
		} else if ("Approval".equals(menuName)) {
			menuView = createApprovalView(menuName); // 审批
		} else if ("Attachment".equals(menuName)) {
			menuView = createAttachmentView(menuName); // 附件
		} else if ("Account".equals(menuName)) {
			menuView = createAccountView(menuName); // 基本资料
		} else if ("ProgressAxis".equals(menuName)) {
			menuView = createProgressAxisView(menuName); // 进度轴
		} else if (menuName.startsWith("e__")) { // 自定义菜单
			loadMenuItem(menuName, position);
			return;
		} else {
			loadMenuItem(menuName, position);
			return;
		}
		showMenuView(position, menuView);
	}

	/**
	 * Swapping the content also closes the loading dialog started in onCreate or by a list load.
	 */
	private void showMenuView(final int position, View menuView) {
		contentContainer.removeAllViews();
		contentContainer.addView(menuView);
		DialogUtils2.dismissLoading();
	}

	private View createContactView(String relatedEntity) {
		String criteria = showMenuCriteria.get(relatedEntity);
		criteria = formatQuery(criteria);
		AccountContactListFragment view = new AccountContactListFragment(this, criteria, relatedEntity);
		applyAnimation(view);
		return view.createView();
	}

	private View createAccountView(String relatedEntity) {
		String criteria = showMenuCriteria.get(relatedEntity);
		criteria = formatQuery(criteria);
		AccountContactListView view = new AccountContactListView(this, criteria, relatedEntity);
		return view.createView();
	}

	private View createProgressAxisView(String relatedEntity) {
		ProgressAxisWidget view = new ProgressAxisWidget(this, "",relatedEntity, null);
		view.setAxisBean(progressAxis);
		return view.createView();
	}

	private View createAttachmentView(String relatedEntity) {
		// Matches attachments of activities or approvals of this account, or attached to the
		// account itself; all three %s take accountId.
		String criteria = String.format(" (exists Activity[activityId=^.objectId and accountId='%s'])   or (exists Approval[approvalId=^.objectId and accountId='%s']) or (objectId = '%s') ",accountId, accountId, accountId);
		attachmentView = new AccountAttachmentWidget(this, criteria,relatedEntity, accountId, true);
		return attachmentView.createView();
	}

	private View createApprovalView(String relatedEntity) {
		// Uses a fixed query on accountId, newest first, rather than the server template.
		String criteria = String.format(" accountId='%s' order by createdOn desc ",
						accountId);
		approvalView = new AccountContactEventTab(this, criteria, relatedEntity);
		applyAnimation(approvalView);
		return approvalView.createView();
	}

	private View createActivityView(final String relatedEntity) {
		// %1$s inserts accountId twice, for records owned by or related to the account; the listed
		// system type codes are left out, and the Task tab below shows code 4.
		String criteria = String.format(
				"(1=1) and (accountId='%1$s' or relateId='%1$s') and " +
				" {(systemTypeCode not in (3,4,5,6) )}  order by createdOn desc ", accountId);
		activityView = new AccountContactEventList(this, criteria,
				relatedEntity);
		applyAnimation(activityView);
		return activityView.createView();
	}

	private View createTaskView(String relatedEntity) {
		String criteria = String.format(
				"(1=1) and (accountId='%1$s' or relateId='%1$s') and "
				+ "systemTypeCode=4  order by createdOn desc ", accountId);
		AccountContactEventFragment taskView = new AccountContactEventFragment(this, criteria, relatedEntity);
		applyAnimation(taskView);
		return taskView.createView();
	}
	
	/**
	 * One-shot switch: onResume clears it before reopening a tab so returning shows no animation,
	 * and applyAnimation sets it back to true after each use.
	 */
	private boolean animateNext = true;
	private void applyAnimation(BaseListFragment view){
		view.setAnimated(animateNext);
		animateNext = true;
	}

	/**
	 * Record-level check: the codes go as a JSON list together with the account id, and the reply
	 * is a code-to-Boolean map read by fixed integer keys.
	 */
	private void checkAccountPrivileges() {

		List<Integer> codeList = new ArrayList<Integer>();
		codeList.add(Privileges.CREATE_ACCOUNT.getCode());
		codeList.add(Privileges.READ_ACCOUNT.getCode());
		codeList.add(Privileges.WRITE_ACCOUNT.getCode());
		codeList.add(Privileges.DELETE_ACCOUNT.getCode());
		codeList.add(Privileges.SHARE_ACCOUNT.getCode());
		codeList.add(Privileges.IMPORT_ACCOUNT.getCode());
		codeList.add(Privileges.ASSIGN_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(codeList));
		params.put("objectId", accountId);

		HttpUtils.post("mobileApp/checkPrivilegesOn", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
				LogUtils.d("checkPrivilegesOn", jsonString);

				if (JsonUtils.isError(jsonString)) {
					Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
					return;
				}
				Map<Integer, Boolean> pcodeMap = JsonUtils.fromJson(jsonString,new TypeToken<Map<Integer, Boolean>>() {});
				canCreateAccount = pcodeMap != null ? pcodeMap.get(101) : false;
				canReadAccount = pcodeMap != null ? pcodeMap.get(102) : false;
				canWriteAccount = pcodeMap != null ? pcodeMap.get(103) : false;
				canDeleteAccount = pcodeMap != null ? pcodeMap.get(104) : false;
				canShareAccount = pcodeMap != null ? pcodeMap.get(105) : false;
				canAssignAccount = pcodeMap != null ? pcodeMap.get(106) : false;
				canImportAccount = pcodeMap != null ? pcodeMap.get(107) : false;
			}
		});
	}

	/**
	 * Not tied to this record (no objectId); covers activity, document, task and contact
	 * privileges in one request.
	 */
	private void checkContactPrivileges() {

		List<Integer> codeList = new ArrayList<Integer>();
		codeList.add(Privileges.CREATE_ACTIVITY.getCode());
		codeList.add(Privileges.READ_ACTIVITY.getCode());
		codeList.add(Privileges.WRITE_ACTIVITY.getCode());
		codeList.add(Privileges.DELETE_ACTIVITY.getCode());
		codeList.add(Privileges.SHARE_ACTIVITY.getCode());
		codeList.add(Privileges.CREATE_DOCUMENT.getCode());
		codeList.add(Privileges.CREATE_TASK.getCode());

		codeList.add(Privileges.CREATE_CONTACT.getCode());
		codeList.add(Privileges.READ_CONTACT.getCode());
		codeList.add(Privileges.WRITE_CONTACT.getCode());
		codeList.add(Privileges.DELETE_CONTACT.getCode());
		codeList.add(Privileges.SHARE_CONTACT.getCode());
		codeList.add(Privileges.ASSIGN_CONTACT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(codeList));

		HttpUtils.post("mobileApp/checkPrivileges", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
						LogUtils.d("AsyncHttpClient", jsonString);

						if (JsonUtils.isError(jsonString)) {
							Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
							return;
						}

						dynamicListEntity = JsonUtils.parseDynamicList(jsonString);
						Map<Integer, Boolean> pcodeMap = JsonUtils.fromJson(jsonString,new TypeToken<Map<Integer, Boolean>>() {});

						canCreateActivity = pcodeMap != null ? pcodeMap.get(201) : false;
						canReadActivity = pcodeMap != null ? pcodeMap.get(202) : false;
						canWriteActivity = pcodeMap != null ? pcodeMap.get(203) : false;
						canDeleteActivity = pcodeMap != null ? pcodeMap.get(204) : false;
						canShareActivity = pcodeMap != null ? pcodeMap.get(205) : false;
						canCreateDocument = pcodeMap != null ? pcodeMap.get(4301) : false;

						canCreateTask = pcodeMap != null ? pcodeMap.get(301) : false;

						canCreateContact = pcodeMap != null ? pcodeMap.get(601) : false;
						canReadContact = pcodeMap != null ? pcodeMap.get(602) : false;
						canWriteContact = pcodeMap != null ? pcodeMap.get(603) : false;
						canDeleteContact = pcodeMap != null ? pcodeMap.get(604) : false;
						canShareContact = pcodeMap != null ? pcodeMap.get(605) : false;
						canAssignContact = pcodeMap != null ? pcodeMap.get(606) : false;
					}
				});
	}

	/**
	 * Same request shape as the contact check, returning approval flags; it also overwrites
	 * dynamicListEntity.
	 */
	private void checkApprovalPrivileges() {

		List<Integer> codeList = new ArrayList<Integer>();
		codeList.add(Privileges.CREATE_APPROVAL.getCode());
		codeList.add(Privileges.READ_APPROVAL.getCode());
		codeList.add(Privileges.WRITE_APPROVAL.getCode());
		codeList.add(Privileges.DELETE_APPROVAL.getCode());
		codeList.add(Privileges.SHARE_APPROVAL.getCode());
		codeList.add(Privileges.ASSIGN_APPROVAL.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(codeList));

		HttpUtils.post("mobileApp/checkPrivileges", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
						LogUtils.d("AsyncHttpClient", jsonString);
						if (JsonUtils.isError(jsonString)) {
							Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
							return;
						}
						dynamicListEntity = JsonUtils.parseDynamicList(jsonString);
						Map<Integer, Boolean> pcodeMap = JsonUtils.fromJson(jsonString,new TypeToken<Map<Integer, Boolean>>() {});
						// Approval
						canCreateApproval = pcodeMap != null ? pcodeMap.get(4401) : false;
						canReadApproval = pcodeMap != null ? pcodeMap.get(4402) : false;
						canWriteApproval = pcodeMap != null ? pcodeMap.get(4403) : false;
						canDeleteApproval = pcodeMap != null ? pcodeMap.get(4404) : false;
						canShareApproval = pcodeMap != null ? pcodeMap.get(4405) : false;
						canAssignApproval = pcodeMap != null ? pcodeMap.get(4406) : false;
					}
				});
	}
	
	/**
	 * Decides between submitting and viewing. Submit when recordCurrState is 4, or when neither
	 * recordCurrState nor recordCurrStep is present and histories is empty; otherwise open the
	 * history list with request 3110, whose OK result reloads the banner.
	 */
	private void showAuditFlow(View v){
		try {
			JSONObject obj = new JSONObject(auditFlowResponse);
			JSONArray histories = obj.getJSONArray("histories");
			
			// 尚未提交或没有审批记录时提交审批，否则查看审批列表
			if ((!obj.isNull("recordCurrState") && obj.getInt("recordCurrState") == 4)
					|| (obj.isNull("recordCurrState") && obj.isNull("recordCurrStep")
							&& (histories.isNull(0) || (histories!=null && histories.length()<1)))) {
				// 提交
				showAuditFlowPicker(v);
			} else {
				Intent intent = new Intent(this,GenericAuditFlowListActivity.class);
				intent.putExtra("recordId", accountId);
				intent.putExtra("entityName", "Account");
				intent.putExtra("auditFlowResponse",auditFlowResponse);
				startActivityForResult(intent, 3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Asks for the flows that can audit this record. A "success" object maps flow ids to names;
	 * the names are shown in a popup and the chosen one is mapped back to its id. An empty map
	 * shows the no-flow alert, and a reply without "success" does nothing.
	 */
	private void showAuditFlowPicker(final View v){
		RequestParams params = new RequestParams();
		params.put("entity", "Account");
		params.put("recordId", accountId);
		HttpUtils.post("mobileAudit/getAuditFlowsWithTips",params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if (JsonUtils.isError(arg0)) {
					DialogHelper.showAlert(AccountHomePageActivity.this,JsonUtils.getErrorMessage(arg0),LocaleStrings.get("btnConfirm"),20,null);
					return;
				} else {
					if(JsonUtils.hasField(arg0, "success")){
						HashMap<String,HashMap<String,String>> responseMap = JsonUtils.fromJson(arg0, new TypeToken<HashMap<String,HashMap<String,String>>>() {});
						auditFlowMap = responseMap.get("success");
						if(auditFlowMap != null && auditFlowMap.size() > 0){
							auditFlowNames = new ArrayList<String>();
							for (String flowId : auditFlowMap.keySet()) {
								auditFlowNames.add(auditFlowMap.get(flowId));
							}
							
							QuickActionPopup.showWithTitle(v.getContext(),v, auditFlowNames, LocaleStrings.get("pleaseSelectAuditFlow"),new ItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View itemView, int position,long id) {
									String auditFlowName = auditFlowNames.get(position);
									
									RequestParams pp = new RequestParams();
									pp.put("recordId", accountId);
									// The scan keeps the last id whose name matches, so two flows
									// with the same name resolve to one of them.
									for (String mapKey : auditFlowMap.keySet()) {
										if(auditFlowName.equals(auditFlowMap.get(mapKey))){
											pp.put("flowId", mapKey);
										}
									}
									submitAuditFlow(pp);
								}
							});
						}else{
							DialogHelper.showAlert(AccountHomePageActivity.this,LocaleStrings.get("notSetFlow"),LocaleStrings.get("btnConfirm"),20,null);
						}
					}
				}
			}
		});
	}
	
	/**
	 * After a successful submit the current result view is emptied and histories are reloaded to
	 * show the new state.
	 */
	private void submitAuditFlow(RequestParams pp){
		HttpUtils.post("mobileAudit/submit", pp, new JsonResponseHandler(){
			@Override
			public void onSuccess(String arg0) {
				if (JsonUtils.isError(arg0)) {
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0));
					return;
				} else {
					ToastUtils.showToast(AccountHomePageActivity.this, LocaleStrings.get("auditFlowSubmitSuccess"));
					auditResultContainer.removeAllViews();
					loadAuditHistories();
				}
			}
		});
	}

	private List<RecordMenu> quickMenuItems;
	/**
	 * Configured record menus are shown as given. Otherwise a built-in list is used: entries with
	 * true are section headers for activity types, approval types and related entities, and
	 * related entries carry parentId "korrelat".
	 */
	private void showAddMenu(final View view) {
		quickMenuItems = new ArrayList<RecordMenu>();
		if(recordMenus != null && recordMenus.size() > 0){
			quickMenuItems.addAll(recordMenus);
		}else{
			// 事件
			quickMenuItems.add(new RecordMenu("freshSplitter","0",true));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypePhone"),"fresh",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeVisit"),"fresh",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeOnlineCommunication"),"fresh",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeEmail"),"fresh",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("activityTypeOther"),"fresh",false));
			// 审批： 普通审批，费用审批，报价审批，合同审批
			quickMenuItems.add(new RecordMenu("approvalSplitter","0",true));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("generalApproval"),"approval",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("costApproval"),"approval",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("quoteApproval"),"approval",false));
			quickMenuItems.add(new RecordMenu(LocaleStrings.get("contractApproval"),"approval",false));
			// 相关实体
			quickMenuItems.add(new RecordMenu("otherSplitter","0",true));
			if (relatedItemsMap != null) {
				for (String key : relatedItemsMap.keySet()) {
					quickMenuItems.add(new RecordMenu(key,"korrelat",false));
				}
			}
		}
		
		QuickActionPopup.show(view.getContext(), view,quickMenuItems, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The entity sent for the server check is looked up from the tapped view's tag via
				// FieldViewFactory.
				String approvalNameC = getMenuLabelFromTag(quickMenuItems,v.getTag());
				RequestParams params = new RequestParams();
				params.put("id", accountId);
				params.put("relateEntity",approvalNameC);
				HttpUtils.post("mobileCheck/createRelate", params,new JsonResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						LogUtils.d("createRelate", arg0);
						// An invalid response is checked before the error flag; an error with an
						// empty message falls back to a toast.
						if (!JsonUtils.isValidResponse(arg0)) {
							Toast.makeText(AccountHomePageActivity.this,LocaleStrings.get("requestDataFailed"),Toast.LENGTH_SHORT).show();
							return;
						} else if (JsonUtils.isError(arg0)) {
							if (!"".equals(JsonUtils.getErrorMessage(arg0))) {
								DialogHelper.buildAlert(AccountHomePageActivity.this,JsonUtils.getErrorMessage(arg0),LocaleStrings.get("understand"),20,false,null).show();
							} else {
								Toast.makeText(AccountHomePageActivity.this,
										LocaleStrings.get("requestDataFailed"),Toast.LENGTH_SHORT).show();
							}
						} else {
							// Only a passed createRelate check opens the create page.
							handleAddMenuClick(v);
						}
					}
				});

			}
		});
	}

	/**
	 * Reads the menu id, parent id and type code tags, defaulting to "", "" and -1. With
	 * configured menus, the first leaf entry matching all three decides the page by its parentId;
	 * with the built-in list, only related-entity entries whose key equals the view tag are
	 * opened.
	 */
	private void handleAddMenuClick(View v) {
		String menuId = "";
		if (v.getTag(R.id.tag_key_entity) != null) {
			menuId = (String) v.getTag(R.id.tag_key_entity);
		}
		String parentId = "";
		if (v.getTag(R.id.tag_key_entity_type) != null) {
			parentId = (String) v.getTag(R.id.tag_key_entity_type);
		}
		int code = -1;
		if (v.getTag(R.id.tag_key_type_code) != null) {
			code = (Integer) v.getTag(R.id.tag_key_type_code);
		}
		if (recordMenus != null && recordMenus.size() > 0) { // 判断是否已配置类型
			for (RecordMenu recordMenu : recordMenus) {
				if (!recordMenu.isParent()) {
					if (menuId.equals(recordMenu.getMenuId()) && parentId.equals(recordMenu.getParentId()) && code == recordMenu.getEventTypeCode()) {
						if ("approval".equals(recordMenu.getParentId())) { // 审批
							// Values of 0 or less are not approval types, so nothing opens.
							int approvalType = getApprovalType(menuId);
							if (approvalType > 0) {
								openApprovalPage(approvalType);
							}
						} else if ("task".equals(recordMenu.getParentId())) {
							// Task entries always use system type 4 and the task privilege.
							openEventPage(4,recordMenu.getMenuLabel(),"",true);
						} else if ("fresh".equals(recordMenu.getParentId())) {
							openEventPage(recordMenu.getEventTypeCode(),recordMenu.getMenuLabel(),"",false);
						} else if ("contact".equals(recordMenu.getParentId())) {
							if (canCreateContact) {
								// Makes onResume reopen the Contact tab once the form is left.
								pendingEntityType = "Contact";
								Intent i = new Intent(AccountHomePageActivity.this,ContactDetailActivity.class);
								i.putExtra("accountId", accountId);
								i.putExtra("accountName", accountName);
								i.putExtra("pageStatus", "NEWPAGE");
								i.putExtra("pageEdit", "contactNewEdit");
								startActivityForResult(i,2060);
								ActivityTransition.enter(AccountHomePageActivity.this);
							} else {
								ToastUtils.showToast(AccountHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
							}
						} else if ("file".equals(recordMenu.getParentId())) {
							pendingEntityType = "Attachment";
							Intent intent = new Intent(AccountHomePageActivity.this,LocalFilesActivity.class);
							intent.putExtra("attachParam", "viewGraphAttach");
							intent.putExtra("activityId", accountId);
							intent.putExtra("createdBy", WiseApplication.getUserId());
							// Request 2070 with result 1005 makes onActivityResult refresh the
							// Attachment tab.
							startActivityForResult(intent, 2070);
						} else if ("korrelat".equals(recordMenu.getParentId())) {
							openRelatedEntity(recordMenu.getMenuId());
						}
					}
				}
			}
		}else{
			if (relatedItemsMap != null) {
				for (String key : relatedItemsMap.keySet()) {
					if(key.equals(LocaleStrings.get("contact"))){
						
					}else if(v.getTag().equals(key)){
						openRelatedEntity(relatedItemsMap.get(key));
					}
				}
			}
		}
	}

	/**
	 * "新增"相关实体
	 * 
	 * @param relativeEntityName 相关实体Name
	 */
	private void openRelatedEntity(String relativeEntityName) {

		// Prefills the new record's account reference: "name-value" gets the id and the plain name
		// gets accountName for display. A new Account needs canCreateAccount; other entities open
		// the generic form with request 9999 without a privilege check here.
		Map<String, String> map = new HashMap<String, String>();
		if (!"".equals(accountId) && accountId != null&& referenceFieldNames.containsKey(relativeEntityName)) {
			List<String> refFields = referenceFieldNames.get(relativeEntityName);
			for (String refName : refFields) {
				map.put(refName + "-value", accountId);
				map.put(refName, accountName);
			}
		}
		SerializableMap map2 = new SerializableMap();
		map2.setMap(map);

		if ("Account".equals(relativeEntityName)) {
			if (canCreateAccount) {
				Intent intent = new Intent(AccountHomePageActivity.this,AccountContactCompositeCreateActivity.class);
				// 传递pageStatus标志是新建页面
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", accountId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", map2);

				intent.putExtras(bundle);

				startActivityForResult(intent, 2017);
				ActivityTransition.enter(AccountHomePageActivity.this);
			} else {
				ToastUtils.showToast(AccountHomePageActivity.this, LocaleStrings.get("noPrivilegeOperation"));
			}
		} else {
			Intent intent = new Intent(AccountHomePageActivity.this,GenericActivity.class);
			intent.putExtra("entityName", relativeEntityName);
			intent.putExtra("relativeId", accountId);
			Bundle bundle1 = new Bundle();
			bundle1.putSerializable("entityData", map2);
			intent.putExtras(bundle1);
			intent.putExtra("pageStatus", "NEWPAGE");
			startActivityForResult(intent, 9999);
		}
	}

	/**
	 * 快捷菜单打开各个事件
	 */
	private void openEventPage(final int position,final String title,final String addr,final boolean hasTaskPrivilege) {
		// position is the activity system type code, 4 meaning a task. Non-task types need
		// canCreateActivity and tasks need canCreateTask. The server is asked for an open to-do of
		// the user on this account; if one exists and this is not a task, a dialog offers to edit
		// it or create a new event.
		if ((canCreateActivity && !hasTaskPrivilege) || (hasTaskPrivilege&& canCreateTask)) {
			RequestParams params = new RequestParams();
			params.put("accountId", accountId);
			params.put("userId", WiseApplication.getUserId());
			HttpUtils.post("mobileApp/queryToDoEvent", params,new JsonResponseHandler() {
				@Override
				public void onSuccess(String jsonString) {
					if (JsonUtils.isError(jsonString)) {
						Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
						return;
					}
					Gson gson = new Gson();
					Type type = new TypeToken<Map<String, String>>() {}.getType();
					Map<String, String> ListData = gson.fromJson(jsonString,type);
					final String activityId = ListData.get("activityId");

					if (!TextUtils.isEmpty(activityId) && position != 4) {
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(AccountHomePageActivity.this);
						normalDialog.setTitle(LocaleStrings.get("tips"));
						normalDialog.setMessage(LocaleStrings.get("currentCustomerHasATodoRecordEndOrNot"));
						normalDialog.setPositiveButton(LocaleStrings.get("btnConfirm"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// 打开待办事件编辑页面
										pendingEntityType = "Activity";
										Intent intent = new Intent(AccountHomePageActivity.this,EventEditActivity.class);
										intent.putExtra("activityId",activityId);
										intent.putExtra("finished", "0");
										intent.putExtra("isHomePager", true);
										// Started without a result code, so only pendingEntityType
										// brings the Activity tab back on resume.
										AccountHomePageActivity.this.startActivity(intent);
									}
								});
						normalDialog.setNeutralButton(LocaleStrings.get("btnCancel"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// 打开事件界面
										Intent intent = new Intent(AccountHomePageActivity.this,EventActivity.class);
										intent.putExtra("systemTypeCode", position);
										intent.putExtra("pageTransParam", "homePage");
										intent.putExtra("accountId", accountId);
										intent.putExtra("accountName", accountName);
										intent.putExtra("menuLabel", title);
										if (addr != "") {
											intent.putExtra("address", addr);
										}

										// The request code is the type code; onActivityResult
										// reacts to result code 1010 and the systemTypeCode extra
										// instead.
										startActivityForResult(intent, position);
										ActivityTransition.enter(AccountHomePageActivity.this);
									}
								});
						normalDialog.create().show();
					} else {
						if (position == 4) {
							pendingEntityType = "Task";
						} else {
							pendingEntityType = "Activity";
						}
						Intent intent = new Intent(AccountHomePageActivity.this,EventActivity.class);
						intent.putExtra("systemTypeCode", position);
						intent.putExtra("pageTransParam", "homePage");
						intent.putExtra("accountId", accountId);
						intent.putExtra("accountName", accountName);

						intent.putExtra("menuLabel", title);
						if (addr != "") {
							intent.putExtra("address", addr);
						}

						startActivityForResult(intent, position);
						ActivityTransition.enter(AccountHomePageActivity.this);
					}
				}
			});
		} else {
			// 无权限操作
			ToastUtils.showToast(AccountHomePageActivity.this,LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * 快捷菜单打开各个审批
	 */
	private void openApprovalPage(int approvalType) {
		// The approval type doubles as request code; a returned result 4010 refreshes the Approval
		// tab.
		if (canCreateApproval) {
			pendingEntityType = "Approval";
			Intent intent = new Intent(AccountHomePageActivity.this,NewApprovalActivity.class);
			intent.putExtra("approvalType", approvalType);
			// 传递页面跳转参数
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("accountId", accountId);
			intent.putExtra("accountName", accountName);
			startActivityForResult(intent, approvalType);
			ActivityTransition.enter(AccountHomePageActivity.this);
		} else {
			// 无权限操作
			ToastUtils.showToast(AccountHomePageActivity.this,LocaleStrings.get("noPrivilegeOperation"));
		}
	}

	/**
	 * Edit and delete are always listed, so a separator always follows them; assign and share
	 * appear only with their privileges, the pool transfer only when pools were loaded. Taps go to
	 * handleFooterAction by label, and the "------" separators match no action.
	 */
	private void showMoreMenu(View v) {

		moreMenuItems = new ArrayList<String>();

		if (useComment) {
			moreMenuItems.add(LocaleStrings.get("comment"));
			moreMenuItems.add("------");
		}

		moreMenuItems.add(LocaleStrings.get("edit"));
		moreMenuItems.add(LocaleStrings.get("delete"));

		if(moreMenuItems.contains(LocaleStrings.get("edit")) || moreMenuItems.contains(LocaleStrings.get("delete")) ){
			moreMenuItems.add("------");
		}
		if (canAssignAccount) {
			moreMenuItems.add(LocaleStrings.get("assign"));
		}

		if (canShareAccount) {
			moreMenuItems.add(LocaleStrings.get("share"));
		}

		if(moreMenuItems.contains(LocaleStrings.get("assign")) || moreMenuItems.contains(LocaleStrings.get("share")) ){
			moreMenuItems.add("------");
		}

		moreMenuItems.add(LocaleStrings.get("customerOrganizationChart"));

		if (highSeaNames != null && highSeaNames.size() > 0) {
			moreMenuItems.add("------");
			moreMenuItems.add(LocaleStrings.get("btnTransAccountPool"));
		}
		moreMenuItems.add(LocaleStrings.get("referenceToTheIM"));
		moreMenuItems.add(LocaleStrings.get("btnSendExpress"));

		QuickActionPopup.showItems(v.getContext(), v, moreMenuItems, null,new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,int position, long id) {

				String title = moreMenuItems.get(position);

				handleFooterAction(itemView,title);

			}
		});
	}

	/**
	 * Same prefill as openRelatedEntity, without the Account case; used for the send-express
	 * action.
	 */
	private void openNewEntity(String relativeEntityName) {
		Map<String, String> map = new HashMap<String, String>();
		if (!"".equals(accountId) && accountId != null&& referenceFieldNames.containsKey(relativeEntityName)) {
			List<String> refFields = referenceFieldNames.get(relativeEntityName);
			for (String refName : refFields) {
				map.put(refName + "-value", accountId);
				map.put(refName, accountName);
			}
		}
		SerializableMap map2 = new SerializableMap();
		map2.setMap(map);
		Intent intent = new Intent(this, GenericActivity.class);
		intent.putExtra("entityName", relativeEntityName);
		intent.putExtra("relativeId", accountId);

		Bundle bundle1 = new Bundle();
		bundle1.putSerializable("entityData", map2);
		intent.putExtras(bundle1);
		intent.putExtra("pageStatus", "NEWPAGE");

		startActivityForResult(intent, 9999);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1010) {// 事件返回
			// Any code other than -1, 4, 5 or 6 refreshes the Activity tab, 4 refreshes the Task
			// tab, and -1, 5 and 6 reload the detail view. Example: type 1 selects Activity.
			int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
			if (systemTypeCode != -1 && systemTypeCode != 4
					&& systemTypeCode != 5 && systemTypeCode != 5
					&& systemTypeCode != 6) {
				refreshMenuSelection("eventList", "Activity");
			} else if (systemTypeCode != -1 && systemTypeCode == 4) {
				// 任务界面更新
				refreshMenuSelection("", "Task");
			} else {
				refreshMenuSelection("", "info");
			}
		} else if (requestCode == 2040 && resultCode == RESULT_OK) {// 分配
			String ids = data.getStringExtra("ids");
			boolean hasSendMessage = data.getBooleanExtra("hasSendMessage",false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			String relationAssignEntities = data.getStringExtra("relationAssignEntities");
			// An empty selection makes no request.
			if (ids.length() > 0) {
				assignRecord(ids, hasSendMessage, relationShareEntities,
						relationAssignEntities);
			}
		} else if (requestCode == 2220 && resultCode == RESULT_OK) {// 共享
			String ids = data.getStringExtra("ids");
			boolean hasSendMessage = data.getBooleanExtra("hasSendMessage",
					false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			if (ids.length() > 0) {
				shareRecord(ids, hasSendMessage, relationShareEntities);
			}
		} else if (requestCode == 2060) {// 编辑联系人
			refreshMenuSelection("", "Contact");
			// 刷新工作流
			clearActivityRef();
		} else if (requestCode == 2050) {// 编辑基本资料
			refreshMenuSelection("", "info");
			// 刷新工作流
			clearActivityRef();
		} else if (requestCode == 2070&& resultCode == 1005) {
			refreshMenuSelection("fileList", "Attachment");
		} else if (resultCode == 4010) {// 审批详情回传
			refreshMenuSelection("", "Approval");
		} else if (resultCode == 3107) {
			String entityName = data.getStringExtra("entityName");
			refreshMenuSelection("", entityName);
			// 刷新工作流
			clearActivityRef();
		}else if(resultCode == 4020){
			refreshMenuSelection("", "Account");
			// 刷新工作流
			clearActivityRef();
		}else if(requestCode == 3110 && resultCode == RESULT_OK){ // 刷新审核结果
			auditResultContainer.removeAllViews();
			loadAuditHistories();
		}else if(requestCode == 9999 && RESULT_OK == resultCode){ // 编辑记录
			String objectId = data.getStringExtra("objectId");
			String flowEntityName = data.getStringExtra("flowEntityName");
			String localFlowStepId = data.getStringExtra("flowStepId");
			String historyId = data.getStringExtra("historyId");
			String layoutType = data.getStringExtra("layoutType");
			openEditRecord(flowEntityName,objectId,localFlowStepId,historyId,layoutType);
		}else if(requestCode == 9998 || requestCode == 9997 || requestCode == 9996){
			// 刷新工作流
			clearActivityRef();
		}
	}

	/**
	 * "info" means reload the detail layout and clear the tab highlight. Other names select their
	 * tab by menu name; when no tab has that name the whole menu configuration is reloaded, since
	 * a new record can make a tab appear.
	 */
	private void refreshMenuSelection(String type, String entityName) {
		if (!"info".equals(entityName)) {

			menuNotFound = true;
			for (int index = 0, size = menuList.size(); index < size; index++) {
				String relatedEntityName = menuList.get(index).getMenuName();
				if (entityName.equals(relatedEntityName)) {
					selectedMenuIndex = index;
					menuNotFound = false;
					break;
				}
			}
			if (!menuNotFound) {
				menuAdapter.setStateChanged(selectedMenuIndex,false);
				refreshContent(false);
			} else {
				initPermissionLabels();
			}

		} else {
			if (menuAdapter != null) {
				menuAdapter.setStateChanged(-1, true);
			}
			loadAccountLayout();
		}
	}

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
	 * False between onPause and onResume, so count events arriving while another screen is in
	 * front make no request.
	 */
	private boolean receiveCountUpdates = true;// 是否允许接收角标变更广播
	@SuppressWarnings("unused")
	public void onEventMainThread(CustomizableHomeNumber homeNumber) {
		if (receiveCountUpdates) {// 可以更新
			loadRecordCounts(menuList);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		receiveCountUpdates = false;
	}

	/**
	 * Starts the editor without a result, so unlike the footer edit (request 2050) nothing is
	 * refreshed afterwards.
	 */
	public void edit(View v) {
		Intent intent = new Intent(this, AccountDetailActivity.class);
		intent.putExtra("pageStatus", "EDITPAGE");
		intent.putExtra("accountId", accountId);
		startActivity(intent);
	}

	private void confirmDeleteRecord() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRecord();
			}
		};

		DialogUtils2 .showConfirmDialog(this, LocaleStrings.get("sureDeleteThisRecord"), null, listener).show();
	}

	/**
	 * owningUser is the selected user ids from the picker. On success the screen is reloaded
	 * silently: silentReload hides layout messages, and with audit flow on, reloadAuditOnAssign
	 * keeps the banner from loading again.
	 */
	private void assignRecord(String owningUser, boolean sendMsg,String shareTo, String assignMore) {
		RequestParams params = new RequestParams();
		params.put("ids", accountId);
		params.put("entity", "Account");
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(sendMsg));
		params.put("relationAssignEntities", assignMore);
		if (shareTo != null && !"".equals(shareTo)) {
			params.put("relationShareEntities", shareTo);
		}
		HttpUtils.post("mobileApp/assign", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
				LogUtils.i("AsyncHttpClient", jsonString);
				if (JsonUtils.isError(jsonString)) {
					Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
				} else {
					if(pendingViews != null){
						pendingViews.clear();
					}else{
						pendingViews = new ArrayList<View>();
					}
					
					Toast.makeText(AccountHomePageActivity.this,LocaleStrings.get("assign", "success"),Toast.LENGTH_SHORT).show();
					
					silentReload = true;
					
					if(useAuditFlow){
						reloadAuditOnAssign = true;
					}
					
					reloadAll();
				}
			}
		});
	}

	/**
	 * Share only reports the result; nothing on this screen is reloaded.
	 */
	private void shareRecord(String shareTo, boolean sendMsg,String shareMore) {
		RequestParams params = new RequestParams();
		params.put("ids", accountId);
		params.put("entity", "Account");
		params.put("owningUser", shareTo);
		params.put("sendMessage", Boolean.valueOf(sendMsg));
		params.put("relationShareEntities", shareMore);
		HttpUtils.post("mobileApp/shareRecord", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
				LogUtils.i("AsyncHttpClient", jsonString);
				if (JsonUtils.isError(jsonString)) {
					Toast.makeText(AccountHomePageActivity.this,JsonUtils.getErrorMessage(jsonString, ""),Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AccountHomePageActivity.this,LocaleStrings.get("share", "success"),Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * On success result 2011 is returned to the caller and the screen closes; an invalid response
	 * gives the generic failure toast.
	 */
	private void deleteRecord() {
		RequestParams params = new RequestParams();
		params.put("entityId", accountId);
		HttpUtils.post("mobileApp/delete", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String jsonString) {
				LogUtils.i("AsyncHttpClient", jsonString);
				if (!JsonUtils.isValidResponse(jsonString)) {
					Toast.makeText(AccountHomePageActivity.this,LocaleStrings.get("requestDataFailed"),Toast.LENGTH_SHORT).show();
					return;
				} else if (JsonUtils.isError(jsonString)) {
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(jsonString, ""));
				} else {
					Toast.makeText(AccountHomePageActivity.this,LocaleStrings.get("delete","success"),Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					AccountHomePageActivity.this.setResult(2011, intent);
					AccountHomePageActivity.this.finish();
					ActivityTransition.exit(AccountHomePageActivity.this);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		if (refreshType.equals("fileList")) {
			activityView.onPullRefresh();
		} else if (refreshType.equals("eventList")) {
			activityView.onPullRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		if (refreshType.equals("fileList")) {
			activityView.onPullLoadMore();
		} else if (refreshType.equals("eventList")) {
			activityView.onPullLoadMore();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (onBackKeyFlag != null) && ("hideAppWindow".equals(onBackKeyFlag))) {
			finish();
			ActivityTransition.exit(AccountHomePageActivity.this);
			VelnoRelCallReceiver.handleActivityPause(AccountHomePageActivity.this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		receiveCountUpdates = true;
		
		if (pendingEntityType != null && !"".equals(pendingEntityType)) { // 是否跳转
			animateNext = false;
			refreshMenuSelection("", pendingEntityType);
		}
	}

	
	/**
	 * Returns to the detail view and clears the tab highlight; resetting selectedMenuIndex to -1
	 * lets any tab tap open again.
	 */
	class HomeClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			selectedMenuIndex = -1;
			contentContainer.removeAllViews();
			if (contentView != null) {
				contentContainer.addView(contentView);
			}
			if (menuAdapter != null) {
				menuAdapter.setStateChanged(-1, true);
			}
		}
	}

	class ActionClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.account_home_page_activity_new_btn:
				showAddMenu(v);
				break;
			case R.id.account_home_page_activity_more_btn:
				showMoreMenu(v);
				break;
			case R.id.account_home_page_back_img:
				finish();
				ActivityTransition.exit(AccountHomePageActivity.this);
				// Mirrors onKeyDown so the back image and the back key behave alike.
				if ((onBackKeyFlag != null) && ("hideAppWindow".equals(onBackKeyFlag))) {
					VelnoRelCallReceiver.handleActivityPause(AccountHomePageActivity.this);
				}
				break;
			case R.id.account_home_page_activity_audit_flow_layout:
				showAuditFlow(v);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Rebuilds tabs and detail layout and re-reads all privilege flags after ownership changes.
	 */
	private void reloadAll(){
		initPermissionLabels();
		checkAccountPrivileges();
		checkContactPrivileges();
		checkApprovalPrivileges();
	}
	
	/**
	 * 转入公海
	 * @param id
	 * @param relatedId
	 */
	private void transferToHighSea(String id,String relatedId){
		// On success result 6000 tells the caller the account left the user's list; the screen
		// closes and the server's success text is toasted.
		RequestParams rp = new RequestParams();
		rp.put("highSea", id);
		rp.put("id", relatedId);
		HttpUtils.post("mobileAccountPool/transAccoutPool", rp, new JsonResponseHandler(){
			@Override
			public void onSuccess(String arg0) {
				if(JsonUtils.isError(arg0)){
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0, ""));
					return;
				}else{
					setResult(6000);
					finish();
					ActivityTransition.exit(AccountHomePageActivity.this);
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getField(arg0, "success"));
				}
			}
		});
	}
	
	/**
	 * 获得拥有的客户公海
	 */
	private void loadHighSeas(){
		// Takes no parameters; highSeaNames is only created for a non-empty list, keeping its
		// indices aligned with highSeas.
		HttpUtils.post("mobileAccountPool/getOwnHighSeas", null, new JsonResponseHandler(){
			@Override
			public void onSuccess(String arg0) {
				if(JsonUtils.isError(arg0)){
					ToastUtils.showToast(AccountHomePageActivity.this, JsonUtils.getErrorMessage(arg0, ""));
				}else{
					highSeas = JsonUtils.fromJson(arg0, new TypeToken<List<HighSeasEntity>>(){});
					if(highSeas != null && highSeas.size() > 0){
						highSeaNames = new ArrayList<String>();
						for (HighSeasEntity highSeasEntity : highSeas) {
							highSeaNames.add(highSeasEntity.getHighSeaName());
						}
					}
				}
			}
		});
	}

	/**
	 * initPermissionLabels runs on success, error response and failure alike, so the tab strip is
	 * always built, with or without the ProgressAxis tab.
	 */
	private void loadProgressAxis() {
		RequestParams params = new RequestParams();
		params.put("id", accountId);
		HttpUtils.post("mobileProgressAxis/getProgressAxis", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String arg0) {

						if (JsonUtils.isError(arg0)) {
							ToastUtils.showToast(AccountHomePageActivity.this,
									JsonUtils.getErrorMessage(arg0, ""));
						} else {
							progressAxis = JsonUtils.fromJson(arg0,
									new TypeToken<ProgressAxisBean>() {
									});
						}
						initPermissionLabels();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						super.onFailure(arg0, arg1, arg2, arg3);
						initPermissionLabels();
					}
				});

	}
	
	/**
	 * The first four actions fill slots one to four and later ones overflow to the "more" slot.
	 * Example: with no config entries, no comment and no privileges, the slots hold referenceToIM,
	 * organizationStructure and sendExpress and there is no overflow.
	 */
	private void buildFooterMenus(){
		
		initFooterMenuIcons();
		
		footerItems = new ArrayList<String>();
		overflowItems = new ArrayList<String>();
		
		// The add action appears when either config collection is null or has at least one entry.
		if(relatedItemsMap == null || recordMenus == null || relatedItemsMap.size() >= 1 || recordMenus.size() >= 1){
			footerItems.add("add"+FileDownloader.SEPARATOR+LocaleStrings.get("add"));
		}
		// Comment and edit are added without the cap, which is safe since at most three items
		// precede the first capped add.
		if(useComment){
			footerItems.add("comment"+FileDownloader.SEPARATOR+LocaleStrings.get("comment"));
		}
		if(canWriteAccount){
			footerItems.add("edit"+FileDownloader.SEPARATOR+LocaleStrings.get("edit"));
		}
		if(canDeleteAccount){
			addFooterItem("delete", LocaleStrings.get("delete"));
		}
		if(canAssignAccount){
			addFooterItem("allocation", LocaleStrings.get("assign"));
		}
		if(canShareAccount){
			addFooterItem("share", LocaleStrings.get("share"));
		}
		addFooterItem("referenceToIM", LocaleStrings.get("referenceToTheIM"));
		addFooterItem("organizationStructure", LocaleStrings.get("customerOrganizationChart"));
		
		if (highSeaNames != null && highSeaNames.size() > 0) {
			addFooterItem("transAccountPool", LocaleStrings.get("btnTransAccountPool"));
		}
		
		addFooterItem("sendExpress", LocaleStrings.get("btnSendExpress"));
		
		if(canShareAccount){
			addFooterItem("ViewShareMembers", LocaleStrings.get("sharedMember"));
		}
		
		// All slots are hidden first, so a rebuild with fewer actions leaves no stale slot
		// visible.
		footerOneLayout.setVisibility(View.GONE);
		footerTwoLayout.setVisibility(View.GONE);
		footerThreeLayout.setVisibility(View.GONE);
		footerFourLayout.setVisibility(View.GONE);
		footerFiveLayout.setVisibility(View.GONE);
		if(footerItems != null && footerItems.size() > 0){
			for(int i=0;i<footerItems.size();i++){
				switch (i) {
				case 0:
					footerOneLayout.setVisibility(View.VISIBLE);
					bindFooterItem(footerItems.get(i),footerOneLayout,footerOneImage,footerOneLabel);
					break;
				case 1:
					footerTwoLayout.setVisibility(View.VISIBLE);
					bindFooterItem(footerItems.get(i),footerTwoLayout,footerTwoImage,footerTwoLabel);
					break;
				case 2:
					footerThreeLayout.setVisibility(View.VISIBLE);
					bindFooterItem(footerItems.get(i),footerThreeLayout,footerThreeImage,footerThreeLabel);
					break;
				case 3:
					footerFourLayout.setVisibility(View.VISIBLE);
					bindFooterItem(footerItems.get(i),footerFourLayout,footerFourImage,footerFourLabel);
					break;
				default:
					break;
				}
			}
		}
		
		// The fifth slot is shown only when something overflowed; its popup routes taps by label
		// like the other menus.
		if(overflowItems != null && overflowItems.size() > 0){
			footerFiveLayout.setVisibility(View.VISIBLE);
			footerFiveLabel.setText(LocaleStrings.get("menu.more"));
			footerFiveLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QuickActionPopup.showItems(view.getContext(), view, overflowItems,null,new ItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View itemView,int position, long id) {
		
							String title = overflowItems.get(position);

							handleFooterAction(itemView,title);
		
						}
					});
				}
			});
		}
	}
	
	/**
	 * Once four slots are used, the label alone goes to the overflow list.
	 */
	private void addFooterItem(String flag,String label){
		if(footerItems.size() >= 4){
			overflowItems.add(label);
		}else{
			footerItems.add(flag + FileDownloader.SEPARATOR + label);
		}
	}
	
	/**
	 * Splits "flag, separator, label" into icon key and label; any other number of parts leaves
	 * the slot unbound. Flags without an icon fall back to the general icon, and the click routes
	 * by label.
	 */
	private void bindFooterItem(String fieldString,RelativeLayout relativeLayout,ImageView imageView,TextView textView){
		final String[] params = fieldString.split(FileDownloader.SEPARATOR_REGEX);
		if (params == null || params.length != 2) {
			return;
		}
		
		if(footerMenuIcons.containsKey(params[0])) {
			imageView.setImageResource(footerMenuIcons.get(params[0]));
		}else{
			imageView.setImageResource(R.drawable.footer_menu_general1);
		}
		
		textView.setText(params[1]);
		
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleFooterAction(view,params[1]);
			}
		});
	}
	
	/**
	 * Actions are matched by localized label, so footer slots, overflow and more menu share one
	 * dispatcher; an unmatched label such as "------" does nothing. Privileged actions check their
	 * flag again before opening.
	 */
	private void handleFooterAction(View v, String action){
		
		if(action.equals(LocaleStrings.get("add"))){
			showAddMenu(v);
		}else if(action.equals(LocaleStrings.get("edit"))){
			if (canWriteAccount) {
				Intent intent = new Intent(AccountHomePageActivity.this,
						AccountDetailActivity.class);
				intent.putExtra("pageStatus", "EDITPAGE");
				intent.putExtra("accountId", accountId);
				intent.putExtra("pageEdit", "homePageEdit");
				// Request 2050 makes onActivityResult reload the detail view and the workflow
				// strip.
				startActivityForResult(intent, 2050);
			} else {
				ToastUtils.showToast(AccountHomePageActivity.this,
						LocaleStrings.get("noPrivilegeOperation"));
			}
		}else if(action.equals(LocaleStrings.get("delete"))){
			if(canDeleteAccount){
				confirmDeleteRecord();
			} else {
				ToastUtils.showToast(AccountHomePageActivity.this,
						LocaleStrings.get("noPrivilegeOperation"));
			}
		}else if(action.equals(LocaleStrings.get("assign"))){
			if(canAssignAccount){
				Intent i = new Intent(this, AssignAndShareInitDataActivity.class);
				i.putExtra("entityName", "Account");
				// Request 2040 returns the picked users to assignRecord; isAssignRelated lets the
				// picker include related entities.
				i.putExtra("isAssignRelated", true);
				startActivityForResult(i, 2040);
			} else {
				ToastUtils.showToast(AccountHomePageActivity.this,
						LocaleStrings.get("noPrivilegeOperation"));
			}
		}else if(action.equals(LocaleStrings.get("share"))){
			if(canShareAccount){
				Intent i = new Intent(this, AssignAndShareInitDataActivity.class);
				i.putExtra("entityName", "Account");
				startActivityForResult(i, 2220);
			} else {
				ToastUtils.showToast(AccountHomePageActivity.this,
						LocaleStrings.get("noPrivilegeOperation"));
			}
		}else if(action.equals(LocaleStrings.get("customerOrganizationChart"))){
			Intent i = new Intent(this,AccountOrganizationStructureActivity.class);
			i.putExtra("accountId", accountId);
			startActivity(i);
		}else if(action.equals(LocaleStrings.get("btnTransAccountPool"))){
			DialogUtils.showListDialog(AccountHomePageActivity.this, LocaleStrings.get("btnTransAccountPool"), highSeaNames, new DialogUtils.ItemSelectListener() {
				@Override
				public void onItemSelected(DialogInterface dialog, int which,
						CharSequence seq) {
					DialogUtils2.showConfirmDialog(
							AccountHomePageActivity.this,
							     LocaleStrings.get("confirmTo")+
								 seq+
								 LocaleStrings.get("accountPool")+
								 "？", null,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// which indexes highSeas because highSeaNames was built in the
									// same order.
									String highSeaId = highSeas.get(which).getHighSeaId();
									transferToHighSea(highSeaId,accountId);
								}
									}).show();
				}
			});
		}else if(action.equals(LocaleStrings.get("comment"))){
			Intent commentIntent = new Intent(this,GenericCommentActivity.class);
			commentIntent.putExtra("objectId", accountId);
			commentIntent.putExtra("entityName", "Account");
			commentIntent.putExtra("replyId", "");
			commentIntent.putExtra("noComment", "no");
			commentIntent.putExtra("shareFlag", canShareAccount);
			startActivity(commentIntent);
			ActivityTransition.enter(AccountHomePageActivity.this);
		}else if(action.equals(LocaleStrings.get("referenceToTheIM"))){
			Intent rongContactsIntent = new Intent(this,RongContactsActivity.class);
			rongContactsIntent.putExtra("selectParam", "SingleSelection");
			rongContactsIntent.putExtra("entityId", accountId);
			rongContactsIntent.putExtra("entityName", "Account");
			rongContactsIntent.putExtra("entityLabel", LocaleStrings.get("account"));
			rongContactsIntent.putExtra("isReferenceRecord", true);
			startActivity(rongContactsIntent);
		}else if(action.equals(LocaleStrings.get("btnSendExpress"))){
			// Opens a new Waybill prefilled with this account through its reference fields.
			openNewEntity("Waybill");
		}else if(action.equals(LocaleStrings.get("sharedMember"))){
			Intent i = new Intent(this, ViewSharedMembersActivity.class);
			i.putExtra("entityId", accountId);
			startActivity(i);
		}
	}

	/** 底部菜单各项（按标记）的图标 */
	private Map<String, Integer> footerMenuIcons;

	private void initFooterMenuIcons() {
		// Reloaded on each footer build; keys are the flag part of footer entries.
		footerMenuIcons = FieldViewFactory.createFooterMenuIcons();
	}

	private int getApprovalType(String menu) {
		// The caller treats 0 or less as no approval type.
		return FieldViewFactory.getApprovalType(menu);
	}

	private String getMenuLabelFromTag(List<RecordMenu> menus, Object tag) {
		// The returned entity name is sent as relateEntity to the createRelate check.
		return FieldViewFactory.getEntityByMenuLabel(menus, tag, relatedItemsMap);
	}
}
