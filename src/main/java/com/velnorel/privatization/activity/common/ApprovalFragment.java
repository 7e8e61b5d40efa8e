/*
 * Shows the user's approval records in a paged, pull-to-refresh list with three scopes (every
 * record, records the user approves, records the user created), a status choice, a sort order and
 * a popup of per-field filters. Each query is a criteria string ending in an order-by clause. For
 * the personal scopes it is formatted with the current user id, then sent with paging parameters
 * to the list-view endpoint. loadApprovals rebuilds the adapter, while refreshApprovals and
 * loadMoreApprovals rebuild the criteria from the tab and status label and keep it. Rows are bound
 * by bindApprovalItem and then bindExtraFields, which share per-row state through fields. Filter
 * inputs live in maps keyed by field name; applyFilters turns them into clauses, and the sort
 * field and chosen filter fields are saved per user in shared preferences.
 */
package com.velnorel.privatization.activity.common;

import android.text.TextUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalSearchActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.OnItemControlClickListener;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.xclcharts.common.DensityUtil;

/**
 * Implements the XListView listener, so a pull down calls onRefresh and a pull up calls
 * onLoadMore. The host must be a MainWorkActivity because onAttach casts to it.
 */
public class ApprovalFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Set in onAttach, which runs before onCreateView, so every later callback can use it as the
	 * Context for intents, toasts, dialogs and downloads.
	 */
	private MainWorkActivity hostActivity;

	// 标题栏
	private ImageView backButton;
	private ImageView searchButton;
	private ImageView addButton;
	private LinearLayout allTypeLayout;
	private TextView titleView;

	// 全部,我的审批,我的申请
	private TextView allText;
	private TextView myApprovalText;
	private TextView myApplicationText;
	private RelativeLayout allLayout;
	private RelativeLayout myApprovalLayout;
	private RelativeLayout myApplicationLayout;
	private TextView allUnderline;
	private TextView myApprovalUnderline;
	private TextView myApplicationUnderline;
	private TextView checkContentText;
	private LinearLayout checkLayout;

	private LinearLayout footerLayout;
	private RelativeLayout orderByButton;
	private TextView orderByText;
	private RelativeLayout filterButton;
	private TextView filterText;
	/**
	 * Holds the status chip of whichever row was bound last, since bindApprovalItem reassigns it
	 * for every row it binds.
	 */
	private TextView approvalStateView;

	private GradientDrawable emailBackground;
	private GradientDrawable smsBackground;
	private GradientDrawable msgBackground;

	/**
	 * The three tab labels serve only as identities for currentTab and are compared with equals;
	 * the visible tab texts come from LocaleStrings instead.
	 */
	private String allTab = "\u5168\u90e8";
	private String myApprovalTab = "\u6211\u7684\u5ba1\u6279";
	private String myApplicationTab = "\u6211\u7684\u7533\u8bf7";
	/**
	 * Read by loadApprovals to decide whether the criteria go through String.format with the user
	 * id, so it must be set before each load.
	 */
	private String currentTab;

	private View footerSplit;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private XListView listView;
	private Dialog loadingDialog;

	/**
	 * A row offset rather than a page number: loadMoreApprovals adds pageSize, so requests start
	 * at rows 0, 10, 20 and so on, and loadApprovals and refreshApprovals reset it to 0.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;

	private RequestParams requestParams;

	/**
	 * The rows the adapter shows; loadMoreApprovals appends each new page here and hands the whole
	 * list back to the adapter.
	 */
	private List<Map<String, String>> listItems;
	private DynamicListViewAdapter listAdapter;
	/**
	 * The last parsed response, giving the rows, the field metadata and the list of extra fields
	 * that bindExtraFields shows.
	 */
	private DynamicListViewJsonEntity listData;

	/**
	 * Joined with @@@ and sent as the fieldNames parameter, so a new row field has to be appended
	 * here with the same separator before the rows can carry it.
	 */
	private String fieldNames = "approvalId@@@accountId@@@contactId@@@approverId"
			+ "@@@content@@@location@@@locationData@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl"
			+ "@@@beginTime@@@endTime@@@travelCity@@@approvalHours@@@approvalAmount"
			+ "@@@commentCount@@@finished@@@sharingCount"
			+ "@@@historyCount@@@tags"
			+ "@@@createdOn@@@createdBy@@@owningUser"
			+ "@@@isPrivate@@@systemTypeCode@@@relateId"
			+ "@@@relateRecordContent";// 需要查询的字段

	/**
	 * Criteria templates: each %s is filled with WiseApplication.getUserId() by String.format for
	 * the personal tabs, while allCriteria is sent unformatted. loadApprovals swaps the modifiedOn
	 * order for the saved sort field when they differ.
	 */
	private String allCriteria = "(1=1) order by modifiedOn desc";
	private String myApprovalCriteria = "(approverId = '%s') order by modifiedOn desc";
	private String myApplicationCriteria = "(createdBy = '%s') order by modifiedOn desc";

	private IconDrawable iconDrawable;
	/**
	 * Overwritten with the row's finished value by bindApprovalItem and then read by
	 * bindExtraFields for the same row.
	 */
	private String finishedState;
	private int historyCount;
	private String approverId;
	private String approverName;
	private String approvalId;

	private ArrayList<String> approvalStatusOptions;
	private ArrayList<String> filterOptions;

	/**
	 * Filled from the server's privilege answer in loadPrivileges; they stay false until that
	 * response arrives.
	 */
	private boolean canCreateApproval;
	private boolean canReadApproval;
	private boolean canWriteApproval;
	private boolean canDeleteApproval;
	private boolean canShareApproval;
	private boolean canAssignApproval;
	private boolean canComment;

	private RelativeLayout topBar;
	private FrameLayout maskLayout;

	private List<CreateEventItemInfo> typeMenuItems;

	/**
	 * Passed through the fragment arguments; when both are set the fragment runs as a fixed,
	 * titled list that hides the tabs, footer and add button and queries with homeFilterSql.
	 */
	private String homeFilterSql;
	private String homeFilterName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view to the
		// container.
		View rootView = inflater.inflate(R.layout.approval_fragment, null);

		backButton = (ImageView) rootView
				.findViewById(R.id.approval_fragment_back_btn);
		searchButton = (ImageView) rootView
				.findViewById(R.id.approval_fragment_search_img);
		addButton = (ImageView) rootView
				.findViewById(R.id.approval_fragment_add_img);
		allTypeLayout = (LinearLayout) rootView
				.findViewById(R.id.approval_fragment_all_type_rl);
		titleView = (TextView) rootView
				.findViewById(R.id.approval_fragment_title_tv);

		footerLayout = (LinearLayout) rootView
				.findViewById(R.id.approval_fragment_information_footer);
		footerSplit = rootView
				.findViewById(R.id.approval_fragment_information_footer_split);
		
		checkLayout = (LinearLayout) rootView.findViewById(R.id.approval_fragment_check_lay);
		checkContentText = (TextView) rootView
				.findViewById(R.id.approval_fragment_check_content_tv);
		listView = (XListView) rootView
				.findViewById(R.id.approval_fragment_approval_information_lv);

		myApprovalText = (TextView) rootView
				.findViewById(R.id.approval_fragment_my_approval);
		myApprovalLayout = (RelativeLayout) rootView
				.findViewById(R.id.approval_fragment_my_approval_rl);

		myApplicationText = (TextView) rootView
				.findViewById(R.id.approval_fragment_my_application);
		myApplicationLayout = (RelativeLayout) rootView
				.findViewById(R.id.approval_fragment_my_application_rl);

		allText = (TextView) rootView.findViewById(R.id.approval_fragment_all);
		allLayout = (RelativeLayout) rootView
				.findViewById(R.id.approval_fragment_all_rl);

		myApprovalUnderline = (TextView) rootView
				.findViewById(R.id.approval_fragment_my_approval_underline);
		myApplicationUnderline = (TextView) rootView
				.findViewById(R.id.approval_fragment_my_application_underline);
		allUnderline = (TextView) rootView
				.findViewById(R.id.approval_fragment_all_underline);

		topBar = (RelativeLayout) rootView
				.findViewById(R.id.approval_activity_top);

		orderByButton = (RelativeLayout) rootView
				.findViewById(R.id.approval_fragment_information_orderby_btn);
		orderByText = (TextView) rootView
				.findViewById(R.id.approval_fragment_information_orderby_btn_tv);
		filterButton = (RelativeLayout) rootView
				.findViewById(R.id.approval_fragment_information_filter_btn);
		filterText = (TextView) rootView
				.findViewById(R.id.approval_fragment_information_filter_btn_tv);
		
		checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
		allText.setText(LocaleStrings.getString("all"));
		myApprovalText.setText(LocaleStrings.getString("myApproval"));
		myApplicationText.setText(LocaleStrings.getString("mySubmit"));
		
		filterText.setText(LocaleStrings.getString("screeningCondition"));
		
		maskLayout = (FrameLayout) rootView.findViewById(R.id.approval_list_information_mask_lay);
		// Once the mask layout has its real size, the popup height is set to the space below the
		// top bar, and the listener removes itself so this runs once. filterPopup must exist by
		// then; it is built by setupFilterPopup from onActivityCreated.
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				filterPopup.setHeight(maskLayout.getHeight() - topBar.getMeasuredHeight());
				maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		// Both pull directions are enabled and routed to this fragment; the empty view is shown
		// while the adapter has no rows.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setEmptyView(rootView.findViewById(R.id.approval_fragment_empty));
		
		// The dialog stays up until the first loadApprovals response, where
		// DialogUtils2.dismissLoadingDialog closes it for both an error and a list.
		DialogUtils2.createLoadingDialog(hostActivity).show();
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException when the fragment is hosted by any other activity type.
		hostActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(hostActivity);
		super.onAttach(activity);

		// One private preference file holds both the sort field and the saved filter field names,
		// each under a key that starts with the user id.
		prefs = getActivity().getSharedPreferences("ApprovalSearchFields",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			homeFilterSql = bundle.getString("homeFilterSql");
			homeFilterName = bundle.getString("homeFilterName");
		}
		// Home-filter mode: the add button stays in the layout at 42 dp tall and 3 px wide but
		// invisible, so the title bar keeps its height while the action cannot be reached.
		if (homeFilterSql != null && homeFilterName != null) {
			addButton.setBackground(null);
			addButton.getLayoutParams().height = DensityUtil.dip2px(hostActivity, 42);
			addButton.getLayoutParams().width = 3;
			addButton.setVisibility(View.INVISIBLE);
			allTypeLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			footerSplit.setVisibility(View.GONE);
			checkLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(homeFilterName);
		}
		
		// Runs asynchronously; until its response arrives the add button has no click listener and
		// taps on it do nothing.
		loadPrivileges();
		
		// Read before the first load so loadApprovals can rewrite the default modifiedOn order to
		// the saved field.
		orderByField = readOrderBy();

		emailBackground = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_email_bg_shape);
		smsBackground = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_sms_bg_shape);
		msgBackground = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_msg_bg_shape);

		// currentTab must be set before loadApprovals, which reads it to decide whether to format
		// the criteria.
		showAllTab();
		currentTab = allTab;

		// Example: a homeFilterSql of "(finished = '0')" is sent as "(finished = '0') order by
		// modifiedOn desc ", and loadApprovals swaps the order field if the saved one is
		// createdOn. The all tab is current here, so no formatting applies.
		if (homeFilterSql != null && homeFilterName != null) {
			loadApprovals(homeFilterSql + " order by modifiedOn desc ");
		} else {
			loadApprovals(allCriteria);
		}

		updateOrderByText();
		setupFilterPopup();

		// Each tab handler moves the underline and sets currentTab and lastListCriteria before
		// loading. It resets the status label, so later refreshes and load-mores rebuild the same
		// scope without a status condition. Sort and filter changes build on lastListCriteria.
		allLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAllTab();
				currentTab = allTab;
				lastListCriteria = allCriteria;
				checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
				loadApprovals(allCriteria);
			}
		});

		myApplicationLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMyApplicationTab();
				currentTab = myApplicationTab;
				lastListCriteria = myApplicationCriteria;
				checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
				loadApprovals(myApplicationCriteria);
			}
		});

		myApprovalLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMyApprovalTab();
				currentTab = myApprovalTab;
				lastListCriteria = myApprovalCriteria;
				checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
				loadApprovals(myApprovalCriteria);
			}
		});
		
		// Offers a status choice over the current tab. The chosen label is written to
		// checkContentText, which refreshApprovals and loadMoreApprovals read back to rebuild the
		// same condition for later pages.
		checkLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				filterOptions = new ArrayList<String>();
				filterOptions.add(LocaleStrings.getEntityString("all", "approval"));
				filterOptions.add(LocaleStrings.getString("auditAgree"));
				filterOptions.add(LocaleStrings.getString("auditRefuse"));
				filterOptions.add(LocaleStrings.getString("waitApproval"));
				// The current label is passed so the popup marks it as checked.
				String activeItem =checkContentText.getText().toString();

				QuickActionPopup.showCheckedListPopup(v.getContext(), v, filterOptions, null, activeItem,
						new ItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The labels map to finished values: auditAgree to '1', auditRefuse to
						// '-1' and waitApproval to '0'. The all option reloads the plain tab
						// criteria. These queries use orderByField and are built without the
						// filter-popup clauses.
						String temp = filterOptions.get(position);
						if (temp.equals(LocaleStrings.getEntityString("all", "approval"))) {
							checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
							if (currentTab.equals(myApprovalTab)) {
								loadApprovals(myApprovalCriteria);
							} else if (currentTab.equals(myApplicationTab)) {
								loadApprovals(myApplicationCriteria);
							} else if(currentTab.equals(allTab)){
								loadApprovals(allCriteria);
							}
						} else if (temp.equals(LocaleStrings.getString("auditAgree"))) {
							checkContentText.setText(LocaleStrings.getString("auditAgree"));
							if (currentTab.equals(myApprovalTab)) {
								// With orderByField createdOn this sends "(approverId = '<user
								// id>') and (finished = '1') order by createdOn desc" once
								// loadApprovals formats it.
								String tempCriteria = "(approverId = '%s') and (finished = '1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if (currentTab.equals(myApplicationTab)) {
								String tempCriteria = "(createdBy = '%s') and (finished = '1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if(currentTab.equals(allTab)){
								String tempCriteria = "(1=1) and (finished = '1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							}							
						} else if (temp.equals(LocaleStrings.getString("auditRefuse"))) {
							checkContentText.setText(LocaleStrings.getString("auditRefuse"));
							if (currentTab.equals(myApprovalTab)) {
								String tempCriteria = "(approverId = '%s') and (finished = '-1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if (currentTab.equals(myApplicationTab)) {
								String tempCriteria = "(createdBy = '%s') and (finished = '-1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if(currentTab.equals(allTab)){
								String tempCriteria = "(1=1) and (finished = '-1') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							}							
						} else if (temp.equals(LocaleStrings.getString("waitApproval"))) {
							checkContentText.setText(LocaleStrings.getString("waitApproval"));
							if (currentTab.equals(myApprovalTab)) {
								String tempCriteria = "(approverId = '%s') and (finished = '0') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if (currentTab.equals(myApplicationTab)) {
								String tempCriteria = "(createdBy = '%s') and (finished = '0') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							} else if(currentTab.equals(allTab)){
								String tempCriteria = "(1=1) and (finished = '0') order by " + orderByField + " desc";
								loadApprovals(tempCriteria);
							}							
						}						
					}
				});
			}
			
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hostActivity.finish();
			}
		});

		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ActivityTransition.open(hostActivity, ApprovalSearchActivity.class);
			}
		});

		bindOrderByButton(orderByButton);

		filterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dims the host window to 30% opacity while the popup is open; the popup's dismiss
				// listener restores it to 1.0.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);
				// Anchored to the top right of the mask layout, popupTopOffset pixels down, so it
				// sits below the status bar and the top bar.
				filterPopup.showAtLocation(
						(View) getView().findViewById(
								R.id.approval_list_information_mask_lay),
								Gravity.TOP | Gravity.RIGHT, 0, popupTopOffset);
			}
		});
	}
	
	/**
	 * Asks the server which of the six approval privileges the user holds, then installs the
	 * add-button handler. Creation is therefore checked against the server's answer each time the
	 * button is tapped.
	 */
	public void loadPrivileges(){
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.READ_APPROVAL.getCode());
		pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
		pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
		pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
		pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.request("mobileApp/checkPrivileges", requestParams, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// The response maps privilege codes to booleans, and the flags are read from fixed
				// numeric keys. A key missing from the map would unbox null and throw.
				Map<Integer, Boolean> curPrivileges = JsonUtils.fromJson(content, new TypeToken<Map<Integer, Boolean>>(){});
				canCreateApproval = curPrivileges.get(4401);
				canReadApproval = curPrivileges.get(4402);
				canWriteApproval = curPrivileges.get(4403);
				canDeleteApproval = curPrivileges.get(4404);
				canShareApproval = curPrivileges.get(4405);
				canAssignApproval = curPrivileges.get(4406);
				
				// Installed only after a successful response; without the create privilege a toast
				// is shown instead of the type menu.
				addButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(canCreateApproval){
							loadTypeMenus();
						}else{
							Toast.makeText(hostActivity, LocaleStrings.getString("noPrivilegeOperation"), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			
		});
	}
	
	/**
	 * 下载审批类型列表
	 */
	private void loadTypeMenus() {
		// The type list is fetched again on every add tap; an error response is shown as a toast
		// and no menu opens.
		HttpUtils.request("mobileApproval/getTypeMenus", null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(getActivity(),
									JsonUtils.getErrorMessage(content, ""));
						} else {
							typeMenuItems = JsonUtils.fromJson(
									content,
									new TypeToken<List<CreateEventItemInfo>>() {
									});

							showTypeMenu();
						}
					}
				});
	}

	private void showTypeMenu() {
		// Each menu view is matched back to its entry by comparing the view tag with the entry's
		// label, and that entry's menu URL value is passed on as the type of the approval to
		// create.
		QuickActionPopup.showMenuPopup(addButton.getContext(), addButton, typeMenuItems,
						new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every entry whose label matches starts a screen, so duplicate labels
						// would open one new-approval screen per match.
						for (CreateEventItemInfo item : typeMenuItems) {
							if (v.getTag().equals(
									item.getMenuLabel())) {
								startNewApproval(item
												.getMenuURL());
							}
						}

					}
				});
	}

	/**
	 * Starts a fresh first-page query and replaces the adapter, unlike refreshApprovals and
	 * loadMoreApprovals, which keep the adapter. The criteria arrive either complete or with %s in
	 * place of the user id.
	 */
	private void loadApprovals(String criteria) {
		// Rewrites the sort when the saved field is not already in the criteria: with orderByField
		// createdOn, "(1=1) order by modifiedOn desc" becomes "(1=1)  order by createdOn desc ".
		// Everything from the first "order" on is dropped, so the text before the sort must not
		// contain that word.
		if (criteria != null && criteria.contains("order") && !criteria.contains(orderByField)) {
			criteria = criteria.split("order")[0] + " "
					+ "order by" + " " + orderByField + " desc ";
		}

		requestParams = new RequestParams();

		// The offset restarts at 0, so a later load-more asks for rows from pageSize on.
		pageIndex = 0;
		requestParams.put("firstResult", String.valueOf(pageIndex));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);
		// Only the personal tabs carry %s. Their criteria must write a literal percent sign as %%,
		// which is why filter text passes through formattableFilter before reaching here.
		if (currentTab.equals(allTab)) {
			requestParams.put("criteria", criteria);
		} else {
			requestParams.put("criteria",
					String.format(criteria, WiseApplication.getUserId()));
		}
		requestParams.put("isShowField", "true");

		HttpUtils.request("mobileApp/queryListView", requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("attachment", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(hostActivity, JsonUtils.getErrorMessage(content, ""),
							Toast.LENGTH_SHORT).show();
					// An error still closes the loading dialog but leaves the previous adapter and
					// rows in place.
					DialogUtils2.dismissLoadingDialog();

				} else {
					listData = JsonUtils.parseDynamicListView(content);
					// Called for each row view. bindApprovalItem must run first because it sets
					// finishedState, which bindExtraFields reads for the same row.
					OnGetViewListener listener = new OnGetViewListener() {
						public void onGetView(int position, View view,
								ViewGroup parent, Map<String, String> item) {
							bindApprovalItem(view, item);
							bindExtraFields(view, item);
						}
					};
					// The id prefix passed here is the same one that every key in
					// setItemClickListeners starts with.
					listAdapter = new DynamicListViewAdapter(hostActivity,
							listData, "approval_fragment_item_",
							R.layout.approval_fragment_item, null, null,
							listener);
					
					// The listener map is attached to the new adapter, so this has to follow the
					// adapter's creation on every load.
					setItemClickListeners();
					
					// listItems refers to the same row list the adapter was built from; load-more
					// appends to it later.
					listItems = listData.getData();
					listView.setAdapter(listAdapter);
					// Load-more is turned on for every new query and off again when the first page
					// is short: 7 rows against a pageSize of 10 means there is no further page.
					listView.enableLoadMore();

					if (listData.getData().size() < pageSize) {
						listView.disableLoadMore();
					}
					
					DialogUtils2.dismissLoadingDialog();
				}
			}
		});
	}
	
	/**
	 * Fills a row's extra-field area with one label-and-value view for each field named in the
	 * response's show-field list, in that list's order.
	 */
	private void bindExtraFields(View view, Map<String, String> item) {
		LinearLayout moreFieldLayout = (LinearLayout) view.findViewById(R.id.approval_list_inform_more_field_value_layout);
		List<String> extraFieldNames = listData.getShowFieldList();
		// With no show fields the area is hidden and its children are left as they are.
		if(extraFieldNames == null || extraFieldNames.size() <= 0){
			moreFieldLayout.setVisibility(View.GONE);
			return;
		}else{
			moreFieldLayout.setVisibility(View.VISIBLE);
		}
		// Rows are recycled, so the views from a previous binding are removed before the new ones
		// are added.
		moreFieldLayout.removeAllViews();
		
		List<ListViewField> fieldList = listData.getFieldList();
		
		// Each show-field name is matched against the field metadata by name; a name with no
		// metadata adds nothing.
		for(String fieldName : extraFieldNames){
			for(ListViewField listviewField : fieldList){
				if(fieldName.equals(listviewField.getFieldName())){

					String fieldType = listviewField.getFieldType();
					String fieldLabel = listviewField.getDisplayLabel();
					String fieldValue = item.get(fieldName);
					
					// finished uses the shared finishedState: '-1' shows auditRefuse, '1'
					// auditAgree, '0' toBeAudited and '2' auditCancelle, and any other value keeps
					// the raw text. Other fields use the server's "-label" value when present,
					// such as owningUser-label for owningUser.
					if("finished".equals(fieldName)){
						if (finishedState.equals("-1")) {
							fieldValue = LocaleStrings.getString("auditRefuse");
						} else if (finishedState.equals("1")) {
							fieldValue = LocaleStrings.getString("auditAgree");
						} else if (finishedState.equals("0")) {
							fieldValue = LocaleStrings.getString("toBeAudited");
						} else if (finishedState.equals("2")) {
							fieldValue = LocaleStrings.getString("auditCancelle");
						}
					}else if("systemTypeCode".equals(fieldName)){
						// Requires systemTypeCode to hold an integer. An unknown code yields the
						// empty string, which the check below then skips.
						fieldValue = getApprovalTypeName(Integer.parseInt(item.get("systemTypeCode")));
					} else {
						if(item.containsKey(fieldName + "-label")){
							fieldValue = item.get(fieldName + "-label");
						}
					}
					
					// A field with no value adds no view at all, so the area only lists fields
					// that have content.
					if(fieldValue == null || "".equals(fieldValue)){
						continue;
					}
					
					View tempView = FieldViewFactory.createFieldView(getContext(), fieldLabel, fieldValue);
					moreFieldLayout.addView(tempView);
				}
			}
		}
		
	
	}
	
	/**
	 * Builds one listener per tappable row control and registers them with the adapter under view
	 * id names, so each tap receives that row's data map.
	 */
	private void setItemClickListeners() {
        final Map<String, OnItemControlClickListener> mapWidgetClickListener = new HashMap<String, OnItemControlClickListener>();
		
		// 地址点击事件
		OnItemControlClickListener locationMapListener = new OnItemControlClickListener() {
			@Override
			public void onClick(View button, Map<String, String> item) {
				// locationData holds "longitude,latitude": "120.5,30.25" opens the map at
				// longitude 120.5 and latitude 30.25 with the account name as the label. An empty
				// value does nothing, and a value without a comma throws
				// ArrayIndexOutOfBoundsException.
				String locationValue = item.get("locationData");
				String locationName = item.get("accountId");

				if (locationValue != null && !locationValue.equals("")) {
					String longitudeStr = locationValue.split(",")[0];
					String latitudeStr = locationValue.split(",")[1];
					Intent i = new Intent(hostActivity,
							ShowAddressOnMapActivity.class);
					i.putExtra("longitude", Float.valueOf(longitudeStr));
					i.putExtra("latitude", Float.valueOf(latitudeStr));
					i.putExtra("accountName", locationName);
					i.putExtra("searchType", "CoordinateSearch");
					startActivity(i);
					ActivityTransition.applyEnterAnimation(hostActivity);
				}
			}
		};

		// 客户名称点击事件
		OnItemControlClickListener accountListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				// Rows carry the display name under the field name and the id under name +
				// "-value", which is why the id and the name come from different keys.
				String accountId = item.get("accountId-value");
				String accountName = item.get("accountId");
				Intent i = new Intent(hostActivity,
						AccountHomePageActivity.class);
				i.putExtra("accountId", accountId);
				i.putExtra("accountName", accountName);
				startActivity(i);
				ActivityTransition.applyEnterAnimation(hostActivity);
			}
		};

		// 联系人名称点击事件
		OnItemControlClickListener contactListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String accountId = item.get("accountId-value");
				String contactId = item.get("contactId-value");
				String contactName = item.get("contactId");
				String accountName = item.get("accountId");
				Intent i = new Intent(hostActivity,
						ContactHomePageActivity.class);
				i.putExtra("accountId", accountId);
				i.putExtra("accountName", accountName);
				i.putExtra("contactId", contactId);
				i.putExtra("contactName", contactName);
				startActivity(i);
				ActivityTransition.applyEnterAnimation(hostActivity);
			}
		};
		
		//拥有者
		OnItemControlClickListener ownerListener = new OnItemControlClickListener() {
			@Override
			public void onClick(View view, Map<String, String> item) {
				// The owner's user id is read from owningUser-value, following the same name and
				// "-value" pairing as the other lookups.
				String ownerId = item.get("owningUser-value");
				openUserHomePage(ownerId);
			}
		};

		//审批
		OnItemControlClickListener approvalListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				int systemTypeCodeTemp = Integer.parseInt(item
						.get("systemTypeCode"));
				openApprovalActivity("ApprovalDetailMsgParam", approvalId, systemTypeCodeTemp, item);
			}
		};
		
		//主管点击事件
		OnItemControlClickListener approverListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String approverId = item.get("approverId-value");
				openUserHomePage(approverId);
			}
		};
		
		//关联记录点击事件
		OnItemControlClickListener relateRecordListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				openRelateRecord(item);
			}
		};
		
		//评论点击事件
		OnItemControlClickListener commentListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, final Map<String, String> item) {
				// 评论权限校验
				List<Integer> pCodeList = new ArrayList<Integer>();
				// Commenting is checked per record: the server is asked about the comment
				// privilege for this approval id. The detail screen opens in comment mode only
				// when the returned flag is true; otherwise a toast is shown.
				pCodeList.add(Privileges.ALLOW_COMMENT.getCode());
				RequestParams params = new RequestParams();
				params.put("pCodeList", JsonUtils.toJson(pCodeList));
				params.put("objectId", item.get("approvalId"));
				HttpUtils.request("mobileApp/checkPrivilegesOn", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String content) {
								Map<Integer, Boolean> mapPrivilege = JsonUtils
										.fromJson(content,
												new TypeToken<Map<Integer, Boolean>>() {
												});
								// Read from a fixed numeric key and kept in the shared canComment
								// field, which is overwritten on every comment tap.
								canComment = mapPrivilege.get(307);

								if (canComment) {
									int commentCount = Integer.parseInt(item
											.get("commentCount"));
									String approvalIdTemp = item
											.get("approvalId");
									int systemTypeCodeTemp = Integer
											.parseInt(item.get("systemTypeCode"));
									openApprovalActivity("approvalCommentParam", approvalIdTemp, systemTypeCodeTemp, item);
								} else {
									Toast.makeText(hostActivity,LocaleStrings.getString("noPrivilegeOperation"), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		};
		
		//记录
		OnItemControlClickListener historyListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				int systemTypeCodeTemp = Integer.parseInt(item
						.get("systemTypeCode"));
				openApprovalActivity("approvalHistoryParam", approvalId, systemTypeCodeTemp, item);
			}
		};
		
		//分享
		OnItemControlClickListener shareListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				int systemTypeCodeTemp = Integer.parseInt(item
						.get("systemTypeCode"));
				openApprovalActivity("approvalShareParam", approvalId, systemTypeCodeTemp, item);
			}
		};
		
		//审批结果
		OnItemControlClickListener approvalStateListener = new OnItemControlClickListener() {

			@Override
			public void onClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				// Only the row's approver may change its state, compared with the id under
				// approverId-value. finished '1', '-1' and '2' count as completed and only show a
				// toast, so the menu opens for '0' and any other value.
				if (item.get("approverId-value").equals(
						WiseApplication.getUserId())) {
					if (item.get("finished").equals("1")
							|| item.get("finished").equals("-1")) {
						Toast.makeText(hostActivity,
								LocaleStrings.getString("approvalHadBeenCompleted"),
								Toast.LENGTH_SHORT).show();
					} else if (item.get("finished").equals("2")) {
						Toast.makeText(hostActivity,
								LocaleStrings.getString("approvalHadBeenCompleted"),
								Toast.LENGTH_SHORT).show();
					} else {
						showApprovalStatusMenu(approvalId, view);
					}
				} else {
					Toast.makeText(hostActivity,
							LocaleStrings.getString("noPrivilegeOperation"),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 地址视图点击监听
		mapWidgetClickListener.put("approval_fragment_item_location_layout",
				locationMapListener);

		// 审批人点击监听
		mapWidgetClickListener.put("approval_fragment_item_approver_tv",
				approverListener);
		
		// 审批记录点击事件监听
		mapWidgetClickListener.put("approval_fragment_item_history_layout", historyListener);

		// 客户点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_customer_account",
				accountListener);

		// 联系人点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_customer_contact",
				contactListener);

		// 头像点击事件监听
		mapWidgetClickListener.put("approval_fragment_item_head_img",
				ownerListener);

		// 评论点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_record_layout",
				commentListener);

		// 分享点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_more_layout",
				shareListener);

		// 审批的点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_layout",
				approvalListener);
		// The row layout and the description text share one listener, so a tap on either opens the
		// same detail screen.
		mapWidgetClickListener.put(
				"approval_fragment_item_approval_describe",
				approvalListener);
		
		// 点击切换状态点击监听
		mapWidgetClickListener.put(
				"approval_fragment_item_approval_state",
				approvalStateListener);

		// 关联记录的点击事件监听
		mapWidgetClickListener.put(
				"approval_fragment_item_relate_record_layout",
				relateRecordListener);
		// The relate-record layout and its text share one listener too.
		mapWidgetClickListener.put(
				"approval_fragment_item_relate_record_tv",
				relateRecordListener);
		
		// The whole map is handed to the new adapter in one call.
		listAdapter
		.setOnItemControlClickListenerMap(mapWidgetClickListener);

	}
	
	/**
	 * Asks the server what the related id points to and routes by the prefix of its entity id:
	 * 002- opens the account page, 003- the contact page, 004- the event view, 011- approval
	 * detail, 027- the user home page, and anything else the generic record page. A record
	 * reported as missing only shows a toast.
	 */
	protected void openRelateRecord(Map<String, String> item) {
		final String relateId = item.get("relateId-value");
		RequestParams requestParams = new RequestParams();
		requestParams.put("relateId", relateId);
		HttpUtils.request("mobileApp/getRelateRecordInfo", requestParams, new JsonResponseHandler(){

			@Override
			public void onSuccess(String content) {
				LogUtils.debug("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(hostActivity,
							JsonUtils.getErrorMessage(content, ""),
							Toast.LENGTH_SHORT).show();
				} else {
					RelateRecordInfo record = JsonUtils.fromJson(content,
							new TypeToken<RelateRecordInfo>() {
							});
					//跳转到相应模块
					if(!record.getHasRecord()){
						Toast.makeText(hostActivity, LocaleStrings.getString("recordNotExistOrDelete"), Toast.LENGTH_SHORT).show();
					}else if (record.getEntityId().startsWith("002-")) {
						Intent intent = new Intent(hostActivity, AccountHomePageActivity.class);
						intent.putExtra("accountId", relateId);						
						intent.putExtra("accountName",record.getAccountName());
						startActivity(intent);
						ActivityTransition.applyEnterAnimation(hostActivity);
					} else if (record.getEntityId().startsWith("003-")) {
						Intent intent = new Intent(hostActivity, ContactHomePageActivity.class);						
						intent.putExtra("accountId", record.getAccountId());
						intent.putExtra("accountName", record.getAccountName());
						intent.putExtra("contactId", relateId);
						intent.putExtra("contactName", record.getContactName());
						startActivity(intent);
						ActivityTransition.applyEnterAnimation(hostActivity);
					} else if (record.getEntityId().startsWith("004-")) {
						Intent intent = new Intent();
						intent.setClass(hostActivity, EventViewGraphActivity.class);
						intent.putExtra("activityId", relateId);
						intent.putExtra("systemType", record.getSystemType());
						intent.putExtra("eventMsgParam", "eventMsgParam");
						startActivity(intent);
					} else if (record.getEntityId().startsWith("011-")) {
						Intent intent = new Intent(hostActivity,ApprovalDetailActivity.class);
						intent.putExtra("approvalId", relateId);
						intent.putExtra("approvalParam","ApprovalDetailMsgParam");
						startActivity(intent);
					} else if (record.getEntityId().startsWith("027-")){
						openUserHomePage(relateId);
					} else { // 跳转到通用模块的模板
						Intent intent = new Intent(hostActivity, GenericHomePageActivity.class);
						intent.putExtra("entityName", record.getEntity());
						intent.putExtra("entityId", relateId);
						startActivity(intent);
					}
				}
			}
			
		});
	}

	/**
	 * 审批提交状态提示菜单
	 */
	public void showApprovalStatusMenu(final String approvalId, View view) {
		// The view must be the status TextView, which is how it is registered under
		// approval_fragment_item_approval_state.
		final TextView stateView = (TextView) view;
		approvalStatusOptions = new ArrayList<String>();
		approvalStatusOptions
				.add(LocaleStrings.getString("approval.status.agree"));
		approvalStatusOptions
				.add(LocaleStrings.getString("approval.status.refuse"));
		approvalStatusOptions
				.add(LocaleStrings.getString("approval.status.reconsideration"));

		// Each choice updates the chip at once, then opens the next-approver screen with suggest
		// set to agree, refuse or wait under request code 2008. The list reloads in
		// onActivityResult when result code 2008 comes back.
		QuickActionPopup.showListPopup(view.getContext(), view,
				approvalStatusOptions, null, new ItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String temp = approvalStatusOptions.get(position);
						if (temp.equals(LocaleStrings
								.getString("approval.status.agree"))) {
							stateView.setText(LocaleStrings
									.getString("auditAgree"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);

							Intent i = new Intent();
							i.setClass(hostActivity,
									SendToNextApproverActivity.class);
							i.putExtra("approvalId", approvalId);
							i.putExtra("suggest", "agree");
							startActivityForResult(i, 2008);
						} else if (temp.equals(LocaleStrings
								.getString("approval.status.refuse"))) {
							stateView.setText(LocaleStrings
									.getString("auditRefuse"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);

							Intent i = new Intent();
							i.setClass(hostActivity,
									SendToNextApproverActivity.class);
							i.putExtra("approvalId", approvalId);
							i.putExtra("suggest", "refuse");
							startActivityForResult(i, 2008);
						} else if (temp.equals(LocaleStrings
								.getString("approval.status.reconsideration"))) {
							stateView.setText(LocaleStrings
									.getString("toBeAudited"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);

							Intent i = new Intent();
							i.setClass(hostActivity,
									SendToNextApproverActivity.class);
							i.putExtra("approvalId", approvalId);
							i.putExtra("suggest", "wait");
							startActivityForResult(i, 2008);
						}
					}
				});
	}
	
	/**
	 * 打开个人主页的功能
	 * 
	 * @param userId
	 */
	private void openUserHomePage(String userId){
		Intent intent = new Intent(hostActivity,
				MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);

		ActivityTransition.applyEnterAnimation(hostActivity);
	}
	
	/**
	 * Opens the detail screen in the mode named by approvalParams; one screen serves detail,
	 * comment, history and share taps, and its results arrive under request code 1103.
	 */
	private void openApprovalActivity(String approvalParams, String approvalId, int approvalType, Map<String, String> item){
		Intent intent = new Intent();
		intent.setClass(hostActivity, ApprovalDetailActivity.class);
		intent.putExtra("approvalId", approvalId);
		intent.putExtra("approvalType", approvalType);
		intent.putExtra("approvalParam", approvalParams);
		intent.putExtra("commentCount", item.get("commentCount"));
		intent.putExtra("sharingCount", item.get("sharingCount"));
		intent.putExtra("historyCount", historyCount);
		startActivityForResult(intent, 1103);
		hostActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Fills one recycled row view from its data map. Most sections are shown or hidden on every
	 * call, so a recycled view does not keep the previous row's content. It also overwrites
	 * finishedState, approvalId, approverId, approverName and approvalStateView for this row.
	 */
	private void bindApprovalItem(View convertView, Map<String, String> item) {
		ImageView headImg = (ImageView) convertView
				.findViewById(R.id.approval_fragment_item_head_img);
		TextView approvalOwningUserText = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_OwningUser);
		TextView createdOnText = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_createdon_tv);
		TextView approvalTypeText = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_type);
		AtAndFaceTextView approvalDescText = (AtAndFaceTextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_describe);
		RelativeLayout approvalDetailLayout = (RelativeLayout) convertView
				.findViewById(R.id.approval_fragment_item_approval_detail);
		TextView startDate = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_startdate);
		TextView endDate = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_enddate);
		TextView hours = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_working_hours);
		TextView travelPlace = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_travel_place);
		TextView travelCost = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_travel_cost);
		LinearLayout expenseLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_approval_expense_layout);
		TextView expense = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_expense);
		LinearLayout attachment = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_attach_gridview);
		TextView contractAmount = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_quote_amount);
		LinearLayout voiceLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_voice_gridview);
		GridView photoGrid = (GridView) convertView
				.findViewById(R.id.approval_fragment_item_photo_gridview);
		LinearLayout customerLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_customer_layout);
		TextView accountName = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_customer_account);
		TextView contactName = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_customer_contact);

		TextView split = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_customer_split);

		GoogleIconTextView accountImg = (GoogleIconTextView) convertView
				.findViewById(R.id.approval_fragment_item_customer_img);

		LinearLayout locationLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_location_layout);
		TextView locationName = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_location_tv);
		GoogleIconTextView locationImg = (GoogleIconTextView) convertView
				.findViewById(R.id.approval_fragment_item_location_img);

		LinearLayout tagLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_tag_layout);
		TextView tagsTv = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_tags_tv);

		LinearLayout relateRecordLayout = (LinearLayout) convertView
				.findViewById(R.id.approval_fragment_item_relate_record_layout);
		TextView relateRecord = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_relate_record_tv);

		TextView approverText = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approver_tv);
		// Stored in a field, so once the list is bound it refers to the last row that was bound.
		approvalStateView = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_approval_state);

		ImageView recordImg = (ImageView) convertView
				.findViewById(R.id.approval_fragment_item_record_img);
		ImageView moreImg = (ImageView) convertView
				.findViewById(R.id.approval_fragment_item_more_img);
		ImageView historyImg = (ImageView) convertView
				.findViewById(R.id.approval_fragment_item_history_img);
		TextView recordCount = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_record_count);
		TextView historyCount = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_history_count);
		TextView moreCount = (TextView) convertView
				.findViewById(R.id.approval_fragment_item_more_count);

		String myAvatar = item.get("myAvatar");
		String createdOn = item.get("createdOn");
		String startDateTime = item.get("beginTime");
		String endDateTime = item.get("endTime");
		// The map must hold systemTypeCode, approvalAmount, finished, commentCount, historyCount
		// and sharingCount; parseInt, toString and equals throw when these values are missing.
		int approvalType = Integer.parseInt(item.get("systemTypeCode"));
		String hourCount = item.get("approvalHours");
		String travelCity = item.get("travelCity");
		// The three amount texts are one value, approvalAmount, shown as travel cost, quote amount
		// or expense depending on the type.
		String travelCostTemp = item.get("approvalAmount").toString();
		String quoteAmount = item.get("approvalAmount").toString();
		String expenseAmountText = item.get("approvalAmount").toString();

		// The multi-value fields are trimmed with the "|||" separator here and split later on
		// FileDownloader.SEPARATOR.
		String photoFileUrl = StringUtils
				.trimSeparator(item.get("photoFileUrl"), "|||");
		String accountIdText = item.get("accountId");
		String contactIdText = item.get("contactId");
		String locationText = item.get("location");
		String tag = item.get("tags");
		String relateIdText = item.get("relateId-value");
		String relateRecordText = item.get("relateRecordContent");
		String fileNames = item.get("sharingAt");
		String files = StringUtils.trimSeparator(
				item.get("attachmentFileUrl"), "|||");
		String sizes = StringUtils.trimSeparator(
				item.get("attachmentFileSizes"), "|||");
		String voiceUrl = StringUtils
				.trimSeparator(item.get("voiceFileUrl"), "|||");
		String voiceDuration = StringUtils.trimSeparator(
				item.get("voiceDurations"), "|||");
		finishedState = item.get("finished");
		approvalId = item.get("approvalId");
		approverId = item.get("approverId");
		approverName = item.get("approverId-value");

		approvalOwningUserText.setText(item.get("owningUser"));

		// 创建时间
		if (createdOnText != null) {
			// The character at index 10 of the timestamp is passed along with it, so createdOn
			// must be at least 11 characters long or substring throws.
			com.velnorel.privatization.utils.DateUtils.setRelativeTime(
					createdOnText, createdOn,
					createdOn.substring(10, 11));
		}

		// 审批类型
		approvalTypeText.setText(getApprovalTypeName(approvalType));

		// Travel cost starts hidden on every bind; only the travel type can turn it back on.
		travelCost.setVisibility(View.GONE);

		approvalDescText.setContentText(item.get("content"), fileNames);

		// 审批状态
		if (finishedState.equals("-1")) {
			// finished picks both the text and the background: '-1' uses auditRefuse, '1'
			// auditAgree, '0' toBeAudited and '2' auditCancelle. Any other value leaves the chip
			// as it was.
			approvalStateView.setText(LocaleStrings.getString("auditRefuse"));
			approvalStateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);// 拒绝
		} else if (finishedState.equals("1")) {
			approvalStateView.setText(LocaleStrings.getString("auditAgree"));
			approvalStateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);// 同意
		} else if (finishedState.equals("0")) {
			approvalStateView.setText(LocaleStrings.getString("toBeAudited"));
			approvalStateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);// 待审
		} else if (finishedState.equals("2")) {
			approvalStateView.setText(LocaleStrings.getString("auditCancelle"));
			approvalStateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg); // 取消
		}

		// 请假/加班/出差
		if (approvalType == 2 || approvalType == 3 || approvalType == 4) {
			// Types 2, 3 and 4 show start and end times, and the time layout only becomes visible
			// when both values are non-empty.
			if (startDateTime != null && !"".equals(startDateTime)
					&& endDateTime != null && !"".equals(endDateTime)) {

				approvalDetailLayout.setVisibility(View.VISIBLE); // 显示开始、结束时间

				String startTime = startDateTime.substring(10, 11);
				String endTime = endDateTime.substring(10, 11);
				com.velnorel.privatization.utils.DateUtils
						.setRelativeTime(startDate, startDateTime, startTime);// 开始
																				// 时间显示格式
				com.velnorel.privatization.utils.DateUtils.setRelativeTime(
						endDate, endDateTime, endTime);// 结束时间显示格式
			}

			// The hours label is signed by type: with approvalHours 8, type 2 shows "-8" and type
			// 3 shows "+8", each followed by the hourUnit string. An empty value hides the label
			// but keeps its space.
			if (approvalType == 2) {// 请假
				travelPlace.setVisibility(View.GONE);
				travelCost.setVisibility(View.GONE);
				if (hourCount != null && !"".equals(hourCount)) {
					hours.setVisibility(View.VISIBLE);
					hours.setText("-" + hourCount + LocaleStrings.getString("hourUnit"));// 时长
				} else {
					hours.setVisibility(View.INVISIBLE);
				}
			} else if (approvalType == 3) {// 加班
				travelPlace.setVisibility(View.GONE);
				travelCost.setVisibility(View.GONE);
				if (hourCount != null && !"".equals(hourCount)) {
					hours.setVisibility(View.VISIBLE);
					hours.setText("+" + hourCount + LocaleStrings.getString("hourUnit"));// 时长
				} else {
					hours.setVisibility(View.INVISIBLE);
				}
			} else if (approvalType == 4) {//出差申请事件,只显示出差地点和差旅费用
				// Type 4 hides hours and shows the city, the cost or both, depending on which is
				// non-empty. The cost goes through formatMoney, so 12000 is shown as 12,000
				// between the travelExpense and yuan strings.
				hours.setVisibility(View.GONE);
				if (travelCity != null && !"".equals(travelCity)&& (travelCostTemp == null || "".equals(travelCostTemp))) {
					travelPlace.setVisibility(View.VISIBLE);
					travelPlace.setText(travelCity);
				} else if (travelCostTemp != null && !"".equals(travelCostTemp)
						&& (travelCity == null || "".equals(travelCity))) {
					travelCost.setVisibility(View.VISIBLE);
					travelCost.setText(LocaleStrings.getString("travelExpense") + formatMoney(travelCostTemp) + " " + LocaleStrings.getString("yuan"));
				} else if (travelCity != null && !"".equals(travelCity)
						&& travelCostTemp != null
						&& !"".equals(travelCostTemp)) {
					travelPlace.setVisibility(View.VISIBLE);
					travelCost.setVisibility(View.VISIBLE);
					travelPlace.setText(travelCity);
					travelCost.setText(LocaleStrings.getString("travelExpense") + formatMoney(travelCostTemp) + " " + LocaleStrings.getString("yuan"));
				}
			}
		} else {
			approvalDetailLayout.setVisibility(View.GONE);
		}

		// Type 5 shows the raw amount, without the grouping that formatMoney adds.
		if (approvalType == 5 && expenseAmountText != null && !"".equals(expenseAmountText)) {// 费用
			expenseLayout.setVisibility(View.VISIBLE);
			expense.setText(expenseAmountText);
		}else{
			expenseLayout.setVisibility(View.GONE);
		}

		// 附件
		if (files == null || "".equals(files) || sizes == null
				|| "".equals(sizes)) {
			// Attachments need both URLs and sizes. The two lists are split and paired by index,
			// so sizes needs at least as many entries as URLs, and each entry must parse as a
			// long.
			attachment.setVisibility(View.GONE);
		} else {
			attachment.setVisibility(View.VISIBLE);
			String[] attachments = files.split(FileDownloader.SEPARATOR);
			String[] sizess = sizes.split(FileDownloader.SEPARATOR);
			addAttachmentViews(attachments, sizess, attachment);
		}

		// 报价、合同金额
		if (approvalType == 6 || approvalType == 7) {// 报价、合同
			// Types 6 and 7 show the grouped amount, so 1234567.5 reads 1,234,567.5, between the
			// escaped symbol and the yuan string.
			if (quoteAmount != null && !"".equals(quoteAmount)) {
				contractAmount.setVisibility(View.VISIBLE);
				contractAmount.setText("\uffe5: " + formatMoney(quoteAmount) + " "
						+ LocaleStrings.getString("yuan"));
			} else {
				contractAmount.setVisibility(View.GONE);
			}
		} else {
			contractAmount.setVisibility(View.GONE);
		}

		// 客户账户名称、联系人名称
		if ((accountIdText != null && !"".equals(accountIdText))
				|| (contactIdText != null && !"".equals(contactIdText))) {
			// The customer block shows whichever of the account and contact names are non-empty,
			// with the split mark only when both are; with neither it is hidden.
			customerLayout.setVisibility(View.VISIBLE);
			// 显示账户名称，不显示联系人名称
			if (accountIdText != null && !"".equals(accountIdText)
					&& (contactIdText == null || "".equals(contactIdText))) {
				accountName.setVisibility(View.VISIBLE);
				contactName.setVisibility(View.GONE);
				split.setVisibility(View.GONE);
				accountName.setText(accountIdText);
				// 不显示账户名称，显示联系人名称
			} else if (contactIdText != null && !"".equals(contactIdText)
					&& (accountIdText == null || "".equals(accountIdText))) {
				accountName.setVisibility(View.GONE);
				contactName.setVisibility(View.VISIBLE);
				split.setVisibility(View.GONE);
				contactName.setText(contactIdText);
				// 账户名称、联系人名称都显示
			} else if (contactIdText != null && !"".equals(contactIdText)
					&& accountIdText != null && !"".equals(accountIdText)) {
				accountName.setVisibility(View.VISIBLE);
				contactName.setVisibility(View.VISIBLE);
				split.setVisibility(View.VISIBLE);
				accountName.setText(accountIdText);
				contactName.setText(contactIdText);
			}
		} else {
			customerLayout.setVisibility(View.GONE);
		}

		// 位置
		if (locationText != null && !"".equals(locationText)) {
			locationLayout.setVisibility(View.VISIBLE);
			locationName.setText(locationText);
		} else {
			locationLayout.setVisibility(View.GONE);
		}

		// 标签
		if (tag != null && !"".equals(tag)) {
			tagLayout.setVisibility(View.VISIBLE);
			tagsTv.setText(tag);
		} else {
			tagLayout.setVisibility(View.GONE);
		}

		// 关联记录
		if (relateIdText != null && !"".equals(relateIdText)) {
			relateRecordLayout.setVisibility(View.VISIBLE);
			// relateRecordContent joins its parts with ":::", which is shown as " - ", so "A:::B"
			// reads "A - B". It must be non-null whenever relateId-value is set.
			relateRecord.setText(relateRecordText.replace(":::", " - "));
		} else {
			relateRecordLayout.setVisibility(View.GONE);
		}

		// 审批人
		approverText.setText(item.get("approverId"));

		// 照片
		if (photoFileUrl == null || "".equals(photoFileUrl)) {
			photoGrid.setVisibility(View.GONE);
		} else {
			photoGrid.setVisibility(View.VISIBLE);
			// Photos are split on FileDownloader.SEPARATOR, and a new grid adapter is built on
			// every bind.
			String[] photoUrls = photoFileUrl.split(FileDownloader.SEPARATOR);
			showPhotoGrid(photoUrls, photoGrid);
		}

		// 语音点击后播放
		if (voiceUrl == null || "".equals(voiceUrl) || voiceDuration == null
				|| "".equals(voiceDuration)) {
			voiceLayout.setVisibility(View.GONE);
		} else {
			voiceLayout.setVisibility(View.VISIBLE);
			// Voice URLs and durations are paired by index, so there must be at least as many
			// durations as URLs.
			String[] voiceUrls = voiceUrl.split(FileDownloader.SEPARATOR);
			String[] voiceDurations = voiceDuration.split(FileDownloader.SEPARATOR);
			addVoiceViews(voiceUrls, voiceDurations, voiceLayout);
		}

		applyIconStyle(moreImg, Iconify.IconValue.fa_share_alt,
				R.color.third_dark_gray, 24, 122);
		// The comment counter shows comments plus history entries, so 3 and 2 give 5. The history
		// counter shows the history count alone, and the share counter shows sharingCount.
		int recordCount2 = Integer.parseInt(item.get("commentCount"));
		int recordCount3 = Integer.parseInt(item.get("historyCount"));
		int recordCount4 = recordCount2 + recordCount3;
		setCountText(recordCount4, recordCount);
		setCountText(Integer.parseInt(item.get("sharingCount")), moreCount);
		setCountText(recordCount3, historyCount);

		// 加载头像
		loadAvatar(myAvatar, headImg);
	}

	/**
	 * 反转字符串
	 */
	private String reverseString(String str) {
		// Used by formatMoney to reverse the digits so they can be grouped from the right.
		char[] c = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = c.length - 1; i >= 0; i--) {
			sb = sb.append(c[i]);
		}
		return sb.toString();
	}

	/**
	 * Groups the integer part in threes and keeps the fraction. For "1234567.89" the fraction
	 * ".89" is cut off, "1234567" is reversed to "7654321" and chunked as "765,432,1", then
	 * reversed back to "1,234,567" before ".89" is added again.
	 */
	private String formatMoney(String string) {// 对金额进行格式化
		int point = string.indexOf(".");
		String temp = "";
		// point > 0 means a string that starts with a dot, or has no dot, keeps no separate
		// fraction part.
		if (point > 0) {
			temp = string.substring(point, string.length());
			string = string.replace(temp, "");
		}

		String string2 = "";
		string = reverseString(string);
		for (int i = 0; i < string.length(); i++) {
			// When fewer than three characters remain, the rest is appended and the loop stops. An
			// exact multiple of three, such as "654321", gives "654,321,", whose trailing comma
			// the next step trims.
			if (3 * i + 3 > string.length()) {
				string2 = string2 + string.substring(3 * i, string.length());
				break;
			}

			string2 = string2
					+ string.substring(3 * i, 3 * i + 3)
					+ ",";
		}
		if (string2.endsWith(","))
			string2 = string2.substring(0, string2.length() - 1);
		string2 = reverseString(string2);
		string2 = string2 + temp;
		return string2;
	}

	/**
	 * Maps type codes 1 to 7 to localized type names; any other code returns the empty string.
	 */
	private String getApprovalTypeName(int approvalType) {
		String approvalTypeText = "";
		switch (approvalType) {
		case 1:
			approvalTypeText = LocaleStrings.getString("generalApproval");// 普通审批
			break;
		case 2:
			approvalTypeText = LocaleStrings.getString("leaveApproval");// 请假审批
			break;
		case 3:
			approvalTypeText = LocaleStrings.getString("overtimeApproval");// 加班审批
			break;
		case 4:
			approvalTypeText = LocaleStrings.getString("businessTravelApproval");// 出差审批
			break;
		case 5:
			approvalTypeText = LocaleStrings.getString("costApproval");// 费用审批
			break;
		case 6:
			approvalTypeText = LocaleStrings.getString("quoteApproval");// 报价审批
			break;
		case 7:
			approvalTypeText = LocaleStrings.getString("contractApproval");// 合同审批
			break;
		}
		return approvalTypeText;
	}

	private void setCountText(int count, TextView view) {
		view.setText(count + "");
	}

	/**
	 * 切换全部的状态
	 */
	private void showAllTab() {
		// Only one underline is visible at a time, and each of the three show methods sets all
		// three.
		allUnderline.setVisibility(View.VISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}

	/**
	 * 切换我的审批的状态
	 */
	private void showMyApprovalTab() {
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.VISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}

	/**
	 * 切换我的申请的状态
	 */
	private void showMyApplicationTab() {
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置相应按钮的Icon
	 * 
	 * @param button
	 *            动态设置的按钮
	 * @param iconChar
	 *            图片的资源
	 * @param color
	 *            图片的颜色
	 * @param size
	 *            图片的尺寸
	 * @param alpha
	 *            图片的透明值
	 */
	private void applyIconStyle(ImageView button, Iconify.IconValue iconChar,
			int color, int size, int alpha) {
		// Replaces the shared iconDrawable field on each call; the icon is drawn at the given dp
		// size with an alpha from 0 to 255.
		iconDrawable = new IconDrawable(hostActivity, iconChar);
		iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
		button.setImageDrawable(iconDrawable);
	}

	/**
	 * Replaces the layout's children with one VoiceView per URL, and a tap on a view plays its own
	 * URL.
	 */
	private void addVoiceViews(String[] urls, String[] durations,
			LinearLayout voiceLayout) {
		// 清空原有数据
		if (voiceLayout != null) {
			voiceLayout.removeAllViews();
		}
		for (int i = 0; i < urls.length; i++) {
			final VoiceView voiceView = new VoiceView(getActivity());

			// 设置时长
			voiceView.setVoiceDuration(durations[i]);

			// 设置voiceUrl
			voiceView.setVoiceUrl(urls[i]);

			// 点击语音时播放语音
			voiceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});

			voiceLayout.addView(voiceView);
		}
	}

	/**
	 * Created once, with the icon of the first clip played, and then reused for every later clip.
	 */
	private VoicePlayer voicePlayer;

	/**
	 * Replaced on every play with a holder for the tapped clip's icon.
	 */
	private ImageLoadTask voiceHolder;

	/**
	 * Plays from the file cache under the tempVoice key when a cached path exists; otherwise it
	 * downloads first and plays the saved file from the success callback.
	 */
	private void loadVoice(String url, ImageView iconImg) {
		String key = "tempVoice";
		String file = null;

		// 读缓存
		if ((file = FileCache.getCachedPath(key, url)) != null) {
			if (voicePlayer == null) {
				voicePlayer = new VoicePlayer(iconImg);
			}
			voiceHolder = new ImageLoadTask(iconImg);
			voicePlayer.play(file, voiceHolder);
		} else {
			if (voicePlayer == null) {
				voicePlayer = new VoicePlayer(iconImg);
			}
			voiceHolder = new ImageLoadTask(iconImg);
			// Only a success callback is given, so a failed download plays nothing and shows
			// nothing.
			FileDownloader.download(getActivity(), url,
					key, null, new DownloadSuccessCallback() {

						@Override
						public void onSuccess(byte[] content, String filePath) {
							voicePlayer.play(filePath, voiceHolder);
						}
					}, null, null, false, null);
		}
	}

	/**
	 * Binds the photo grid; a tap opens the full-size viewer with the tapped index and the row's
	 * whole URL array.
	 */
	private void showPhotoGrid(final String[] photoUrls, GridView photoGrid) {
		photoGrid.setAdapter(new EventListPhotoGridViewAdapter(getActivity(),
				photoUrls));

		// 点击图片放大的功能
		photoGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);

				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Replaces the row's attachment views with one AttachView per URL; a tap downloads that
	 * attachment and opens it.
	 */
	private void addAttachmentViews(String[] urls, String[] sizes,
			LinearLayout attachment) {
		// 清空原有数据
		if (attachment != null) {
			attachment.removeAllViews();
		}
		for (int i = 0; i < urls.length; i++) {
			AttachView attachView = new AttachView(getActivity());
			attachView.setAttachUrl(urls[i]);
			attachView.setFileSize(Long.parseLong(sizes[i]));
			attachView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AttachView attachView = (AttachView) v;
					downloadAttachment(attachView.getAttachUrl());
				}
			});
			attachment.addView(attachView);
		}
	}

	/**
	 * 下载附件项目中的附件
	 */
	private void downloadAttachment(String url) {
		// The loading dialog is created on the first progress callback and kept in loadingDialog,
		// so later progress events reuse it. Success dismisses and clears it before opening the
		// file; failure dismisses it and shows a toast.
		FileDownloader.download(hostActivity,
				url, "tempAttachment", null,
				new DownloadSuccessCallback() {

					@Override
					public void onSuccess(byte[] content, final String filePath) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						openDownloadedFile(filePath,true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						ToastUtils.show(hostActivity,
								LocaleStrings.getString("fileDownloadFail"));
					}
				}, new DownloadProgressCallback() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						if (loadingDialog == null) {
							loadingDialog = DialogUtils2.showLoadingDialog(hostActivity,
									false);
						}
					}
				}, false, null);
	}

	private void openDownloadedFile(String filePath, boolean isAttachment) {
		// 打开下载好的文件
		FileOpener fileOpener = new FileOpener(hostActivity);
		// isAttachment is true for every download started from this list.
		fileOpener.openFile(getActivity(), filePath,isAttachment);
	}

	/**
	 * Results come back under request code 1106, but onActivityResult branches on the result code
	 * returned.
	 */
	private void startNewApproval(int type) {
		Intent i = new Intent(hostActivity, NewApprovalActivity.class);
		i.putExtra("approvalType", type);
		i.putExtra("pageTransParam", "addApprovalParam");
		startActivityForResult(i, 1106);
		ActivityTransition.applyEnterAnimation(hostActivity);

	}

	/**
	 * 加载头像图片
	 * 
	 */
	private void loadAvatar(String myAvatarURL, ImageView avatarImg) {
		// The view is tagged with the URL's cache key before loading, and default_avatar is passed
		// for both drawable arguments. An empty URL sets the default image directly.
		if (myAvatarURL != null && !"".equals(myAvatarURL)) {
			avatarImg.setTag(FileDownloader.getCacheKey(myAvatarURL));
			ImageLoader.loadImage(hostActivity, avatarImg, myAvatarURL, R.drawable.default_avatar,
					R.drawable.default_avatar);
		} else {
			avatarImg.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * Branches on the result code, checked in order; only the filter-field branch also checks the
	 * request code. Several branches read from data, so those results must carry an Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1102 carries a removed approvalId: the row is dropped locally, the status label
		// is reset, and the all and my-application tabs reload. The reload is asynchronous, so
		// notifyDataSetChanged redraws the current adapter without the row in the meantime.
		if (resultCode == 1102) {
			String delApprovalId = data.getStringExtra("approvalId");

			removeApprovalFromList(delApprovalId);
			checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
			if (currentTab.equals(myApplicationTab)) {
				loadApprovals(myApplicationCriteria);
			}else if(currentTab.equals(allTab)){
				loadApprovals(allCriteria);
			}
			
			listAdapter.notifyDataSetChanged();
		} else if (resultCode == 1106
				) {
			// Result 1106: the my-application tab reloads with the criteria extra from the
			// returned intent, the my-approval tab switches to my-application, and the all tab
			// reloads.
			checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
			if (currentTab.equals(myApplicationTab)) {
				loadApprovals(data.getStringExtra("criteria"));
				listAdapter.notifyDataSetChanged();
			} else if (currentTab.equals(myApprovalTab)) {
				showMyApplicationTab();
				currentTab = myApplicationTab;
				loadApprovals(myApplicationCriteria);
			}else if(currentTab.equals(allTab)){
				loadApprovals(allCriteria);
				listAdapter.notifyDataSetChanged();
			}

		} else if (resultCode == 2009) {
			// Result 2009 reloads whichever tab is current with its plain criteria.
			checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
			if (currentTab.equals(myApplicationTab)) {
				loadApprovals(myApplicationCriteria);
				listAdapter.notifyDataSetChanged();
			} else if (currentTab.equals(myApprovalTab)) {
				loadApprovals(myApprovalCriteria);
				listAdapter.notifyDataSetChanged();
			}else if(currentTab.equals(allTab)){
				loadApprovals(allCriteria);
				listAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == 2008) {
			// Result 2008 reloads the all and my-approval tabs with their plain criteria.
			if (currentTab.equals(allTab)) {
				loadApprovals(allCriteria);
			} else if (currentTab.equals(myApprovalTab)) {
				loadApprovals(myApprovalCriteria);
			}
		} else if (resultCode == 2001) {
			// Result 2001 fills a lookup filter: the input for the returned field shows
			// fieldValue, and lookupValues stores idValue, which applyFilters turns into an
			// equality clause. An empty idValue changes nothing.
			String field = data.getStringExtra("field");
			String idValue = data.getStringExtra("idValue");
			String nameValue = data.getStringExtra("fieldValue");
			@SuppressWarnings("unchecked")
			HashMap<String, String> backfillData = (HashMap<String, String>) data
					.getSerializableExtra("backfillData");
			

			for (String fieldName : lookupInputs.keySet()) {
				if (fieldName.equals(field)) {
					
					if (idValue != null && !"".equals(idValue)) {
						lookupInputs.get(fieldName).setText(nameValue);
						lookupValues.put(fieldName, idValue);
					}
				}
			}
		} else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// 添加或者删除字段返回
			ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data
					.getSerializableExtra("backFieldsList");

			// 将backFieldsList保存到本地配置，以便下次直接显示backFieldsList
			StringBuffer sb = new StringBuffer();
			// Saves the chosen field names joined with $$$, so status and tags become
			// "status$$$tags". The trailing separator is cut, and an empty choice saves "" after a
			// toast.
			for (CustomizableLayoutField field : backFieldsList) {
				sb.append(field.getFieldName() + "$$$");
			}
			if(sb.length() > 3){
				sb.delete( sb.length() - 3, sb.length());
			}else{
				sb.append("");
				ToastUtils.show(getActivity(),
						LocaleStrings.getString("currFilterSetIsEmpty"));
			}
			// Stored per user under the key that loadSearchFields reads back.
			prefsEditor.putString(WiseApplication.getUserId() + "saveSearchFields",sb.toString());
			prefsEditor.commit();

			// 将selectedFilterFields和unselectedFilterFields按照backFieldsList重新排列。
			// 初始化selectedFilterFields和unselectedFilterFields
			ArrayList<CustomizableLayoutField> selectedFilterFieldsTemp = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> unselectedFilterFieldsTemp = new ArrayList<CustomizableLayoutField>();
			// Selected fields follow the returned order, and each search field not picked ends up
			// unselected after the removeAll below. With an empty list the loop runs zero times,
			// hence the addAll of every search field.
			for (CustomizableLayoutField field1 : backFieldsList) {
				for (int i1 = 0; i1 < searchFields
						.size(); i1++) {
					if (field1.getFieldName().equals(
							searchFields.get(i1)
									.getFieldName())) {
						selectedFilterFieldsTemp.add(searchFields
								.get(i1));
					} else {
						if (!unselectedFilterFieldsTemp.contains(searchFields
								.get(i1))) {
							unselectedFilterFieldsTemp.add(searchFields
									.get(i1));
						}
					}
				}
			}
			// 删除unselectedFilterFields中和selectedFilterFields中相同的CustomizableLayoutField
			unselectedFilterFieldsTemp.removeAll(selectedFilterFieldsTemp);

			selectedFilterFields = selectedFilterFieldsTemp;
			unselectedFilterFields = unselectedFilterFieldsTemp;
			
			if (backFieldsList.size() == 0) {
				unselectedFilterFields.addAll(searchFields);
			}

			// 清空原来选择的过滤条件
			startNumberInputs.clear();
			// The input registries and the popup content are cleared before rebuilding, so no map
			// keeps an EditText from the old views; values typed earlier are lost.
			pickListChecked.clear();
			pickListLayouts.clear();
			textFilterInputs.clear();
			startDateInputs.clear();
			endDateInputs.clear();
			endNumberInputs.clear();
			pickListEntries.clear();
			lookupInputs.clear();
			lookupValues.clear();
			selectedFilterValues.clear();
			filterContent.removeAllViews();
			buildFilterViews(backFieldsList);
		}
	}

	/**
	 * Removes the first row whose approvalId matches from the last parsed response's rows; with no
	 * match they stay unchanged. The loop breaks right after remove, so iteration never continues
	 * over the changed list.
	 */
	private void removeApprovalFromList(String approvalId) {
		List<Map<String, String>> data = listData.getData();
		int index = 0;
		for (Map<String, String> item:data) {
			if(approvalId.equals(item.get("approvalId"))){
				listData.getData().remove(index);
				break;
			}
			index++;
		}
	}

	/**
	 * 下拉刷新
	 */

	@Override
	public void onRefresh() {
		refreshApprovals();
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		loadMoreApprovals();
	}

	/**
	 * Stops both pull indicators and stamps the refresh time; runs after refresh and load-more
	 * responses.
	 */
	private void onListLoaded() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDate(new Date()));
	}

	/**
	 * Requests the next page, rebuilding the criteria from the current tab and the status label so
	 * the page matches the list shown. withFilter adds any filter-popup clauses after formatting.
	 */
	private void loadMoreApprovals() {

		// Offsets advance by pageSize: the first load-more asks for rows from 10, the next from
		// 20.
		pageIndex += pageSize;

		RequestParams requestParams = new RequestParams();

		String tab = checkContentText.getText().toString();

		requestParams.put("firstResult", String.valueOf(pageIndex));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);
		if (currentTab.equals(myApprovalTab)) {
			String criteria = myApprovalCriteria;
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(approverId = '%s') and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(approverId = '%s') and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(approverId = '%s') and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			requestParams.put("criteria",
					withFilter(String.format(criteria, WiseApplication.getUserId())));
		} else if (currentTab.equals(myApplicationTab)) {
			String criteria = myApplicationCriteria;
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(createdBy = '%s') and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(createdBy = '%s') and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(createdBy = '%s') and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			requestParams.put("criteria",
					withFilter(String.format(criteria, WiseApplication.getUserId())));
		} else if (currentTab.equals(allTab)) {
			String criteria = allCriteria;
			// In home-filter mode the all tab pages through homeFilterSql, unless a status label
			// other than all is chosen, which replaces it.
			if (homeFilterSql != null && homeFilterName != null) {
				criteria = homeFilterSql + " order by " + orderByField + " desc ";
			}
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(1=1) and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(1=1) and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(1=1) and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			// The all tab's criteria are never formatted, so the filter is added as it is.
			requestParams.put("criteria", withFilter(criteria));
		}
		requestParams.put("isShowField", "true");

		HttpUtils.request("mobileApp/queryListView", requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (JsonUtils.isError(new String(response))) {
					ToastUtils.show(hostActivity, JsonUtils.getErrorMessage(
							new String(response), ""));
				} else {
					listData = JsonUtils
							.parseDynamicListView(new String(response));
					// An empty page shows noMore and keeps the rows, while a non-empty one is
					// appended. A page shorter than pageSize turns load-more off.
					if (listData.getData().size() == 0) {
						ToastUtils.show(hostActivity,
								LocaleStrings.getString("noMore"));
					} else {
						listItems.addAll(listData.getData());
					}

					listAdapter.setNewData(listItems);
					onListLoaded();

					if (listData.getData().size() < pageSize) {
						listView.disableLoadMore();
					}
				}
			}

			@Override
			public void onSuccess(String content) {
			}
		});
	}

	/**
	 * Reloads the first page for the current tab, status label and filter, replacing the adapter's
	 * data rather than the adapter itself.
	 */
	private void refreshApprovals() {

		// 加载新的信息。。。。。

		String tab = checkContentText.getText().toString();
		RequestParams requestParams = new RequestParams();

		pageIndex = 0;
		requestParams.put("firstResult", String.valueOf(pageIndex));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);
		if (currentTab.equals(myApprovalTab)) {
			String criteria = myApprovalCriteria;
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(approverId = '%s') and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(approverId = '%s') and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(approverId = '%s') and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			requestParams.put("criteria",
					withFilter(String.format(criteria, WiseApplication.getUserId())));
		} else if (currentTab.equals(myApplicationTab)) {
			String criteria = myApplicationCriteria;
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(createdBy = '%s') and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(createdBy = '%s') and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(createdBy = '%s') and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			requestParams.put("criteria",
					withFilter(String.format(criteria, WiseApplication.getUserId())));
		} else if (currentTab.equals(allTab)) {
			String criteria = allCriteria;
			if (homeFilterSql != null && homeFilterName != null) {
				criteria = homeFilterSql + " order by " + orderByField + " desc ";
			}
			if (tab.equals(LocaleStrings.getString("auditAgree"))) {
				criteria = "(1=1) and (finished = '1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("auditRefuse"))) {
				criteria = "(1=1) and (finished = '-1') order by " + orderByField + " desc";
			} else if (tab.equals(LocaleStrings.getString("waitApproval"))) {
				criteria = "(1=1) and (finished = '0') order by " + orderByField + " desc";
			}
			lastListCriteria = criteria;
			requestParams.put("criteria", withFilter(criteria));
		}
		requestParams.put("isShowField", "true");

		HttpUtils.request("mobileApp/queryListView", requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (JsonUtils.isError(new String(response))) {
					ToastUtils.show(hostActivity, JsonUtils.getErrorMessage(
							new String(response), ""));
				} else {
					// isNewest is shown for every successful response, before the rows are
					// checked.
					ToastUtils.show(hostActivity,
							LocaleStrings.getString("isNewest"));
					// A local variable, so the listData field keeps the earlier response that
					// bindExtraFields and removeApprovalFromList read.
					DynamicListViewJsonEntity listData = JsonUtils
							.parseDynamicListView(new String(response));

					if (listData.getData().size() < 1) {
						ToastUtils.show(hostActivity,
								LocaleStrings.getString("noMore"));
					}
					listItems = listData.getData();

					listAdapter.setNewData(listItems);

					onListLoaded();

					// Load-more is turned back on only for a full page; a shorter page leaves its
					// state unchanged.
					if (listData.getData().size() == pageSize) {
						listView.enableLoadMore();
					}
				}
			}

			@Override
			public void onSuccess(String content) {
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases the EmojiManager's use of the host activity before the superclass teardown.
		EmojiManager.getInstance().release(getActivity());
		super.onDestroy();
	}

	// 排序的按钮相关
	private ArrayList<String> orderOptions;
	/**
	 * The field named in every order-by clause; only modifiedOn and createdOn are offered, and the
	 * saved value is read in onActivityCreated.
	 */
	private String orderByField = "modifiedOn";

	private String readOrderBy() {
		// Stored per user under the user id plus "ApprovalOrderBy", defaulting to modifiedOn.
		return prefs.getString(WiseApplication.getUserId()
				+ "ApprovalOrderBy", "modifiedOn");
	}

	private void saveOrderBy(String orderBy) {
		// 保存最新的排序方式
		prefsEditor.putString(WiseApplication.getUserId()
				+ "ApprovalOrderBy", orderBy.toString());
		// commit writes synchronously and returns whether it succeeded; that result is not
		// checked.
		prefsEditor.commit();
	}

	/**
	 * Any other value leaves the label as it was.
	 */
	private void updateOrderByText() {
		if ("modifiedOn".equals(orderByField)) {
			orderByText.setText(LocaleStrings.getString("RecentlyUpdated"));
		}
		if ("createdOn".equals(orderByField)) {
			orderByText.setText(LocaleStrings.getString("RecentlyReleased"));
		}
	}

	// 过滤相关的按钮相关
	private PopupWindow filterPopup;
	/**
	 * Top bar height plus status bar height, used both as the popup's y offset and to size it.
	 */
	private int popupTopOffset;

	private LinearLayout filterContent;
	private RelativeLayout cancelButton;
	private RelativeLayout clearButton;
	private RelativeLayout sureButton;
	private RelativeLayout addFilterButton;


	// 过滤条件相关
	private ArrayList<CustomizableLayoutField> searchFields; // 审批的所有可搜索字段
	/**
	 * searchFields holds every searchable field from the server. Selected fields get inputs in the
	 * popup, and unselected ones are offered in the field picker.
	 */
	private ArrayList<CustomizableLayoutField> selectedFilterFields = new ArrayList<CustomizableLayoutField>(); // 过滤的字段
	private ArrayList<CustomizableLayoutField> unselectedFilterFields = new ArrayList<CustomizableLayoutField>(); // 未选中的过滤字段

	/**
	 * PickList picks per field, kept as clause strings such as "(status =3)" that applyFilters
	 * joins with or.
	 */
	private Map<String, Set<String>> selectedFilterValues = new HashMap<String, Set<String>>();
	/**
	 * Checked state per field and option index, toggled by toggleOptionChecked and cleared by
	 * resetFilters.
	 */
	private Map<String, Map<Integer, Boolean>> pickListChecked = new HashMap<String, Map<Integer, Boolean>>();
	private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
	private Map<String, LinearLayout> pickListLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> startDateInputs = new HashMap<String, EditText>();
	private Map<String, EditText> endDateInputs = new HashMap<String, EditText>();

	// Lookup类型过滤需要的字段
	private Map<String, EditText> lookupInputs = new HashMap<String, EditText>();
	/**
	 * Lookup inputs show names, while lookupValues holds the ids used in the query; both are
	 * filled from result 2001.
	 */
	private Map<String, String> lookupValues = new HashMap<String, String>();

	// Number类型过滤需要的字段
	private Map<String, EditText> startNumberInputs = new HashMap<String, EditText>();
	private Map<String, EditText> endNumberInputs = new HashMap<String, EditText>();

	/**
	 * Options per PickList field, stored by buildFilterViews before the option rows are built from
	 * them.
	 */
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();

	/**
	 * 构建过滤的条件的弹出框
	 */
	private void setupFilterPopup() {
		// 计算弹出框的顶部偏移量
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The top bar is measured with unspecified specs so its height is known before layout; the
		// popup is then placed and sized below it and the status bar.
		topBar.measure(w, h);
		int topBarHeight = topBar.getMeasuredHeight();
		popupTopOffset = topBarHeight + DensityUtils.getStatusBarHeight(getActivity());

		View filterView = getActivity().getLayoutInflater().inflate(
				R.layout.generic_list_fragment_filter_activity, null);

		// The width leaves 100 px of the screen uncovered; the height is corrected later to the
		// mask layout's height by the global layout listener.
		filterPopup = new PopupWindow(filterView,
				DensityUtils.getScreenWidth(getActivity()) - 100,
				DensityUtils.getScreenHeight(getActivity()) - popupTopOffset);

		// A background together with outside-touchable lets a tap outside close the popup, and
		// focusable lets its text inputs take the keyboard.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup
				.setAnimationStyle(R.style.filter_view_anim_style);
		
		filterPopup.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Restores the full opacity that the filter button dimmed when it opened the
				// popup.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1.0f;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		filterContent = (LinearLayout) filterView
				.findViewById(R.id.generic_filter_activity_content);
		clearButton = (RelativeLayout) filterView
				.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelButton = (RelativeLayout) filterView
				.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureButton = (RelativeLayout) filterView
				.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterButton = (RelativeLayout) filterView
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
				// Clearing selectedFilterCriteria first keeps later refreshes, load-mores and sort
				// changes from adding the old filter. resetFilters then blanks the inputs and
				// reloads.
				selectedFilterCriteria = "";
				resetFilters(true);
				filterPopup.dismiss();
			}
		});

		sureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the status label before applying, so later refreshes and load-mores add
				// no status condition.
				checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
				applyFilters();
			}
		});

		// 添加过滤条件
		addFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the selected and unselected field lists to the field picker under request
				// code 1001; the picked list comes back with RESULT_OK and is handled in
				// onActivityResult.
				Intent intent = new Intent(getActivity(), CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", selectedFilterFields); 
				bundle.putSerializable("noSearchFieldsList", unselectedFilterFields);
				bundle.putBoolean("isAccountPage", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				ActivityTransition.applyEnterAnimation(getActivity());
			}
		});
		// Search fields load asynchronously, and their filter views are built once the response
		// arrives.
		loadSearchFields();
	}

	/**
	 * Fetches every searchable Approval field and splits it into selected and unselected, using
	 * the user's saved names or, with none saved, the first five fields.
	 */
	private void loadSearchFields() {
		RequestParams params = new RequestParams();
		params.put("entity", "Approval");

		HttpUtils.request("mobileApp/getSearchFieldsInMobile", params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String content) {
						searchFields = JsonUtils.fromJson(content, new TypeToken<ArrayList<CustomizableLayoutField>>(){});
						String saveSearchFields = prefs.getString(WiseApplication.getUserId()+ "saveSearchFields",null);
						ArrayList<CustomizableLayoutField> selectedFilterFieldsTemp = new ArrayList<CustomizableLayoutField>();
						ArrayList<CustomizableLayoutField> unselectedFilterFieldsTemp = new ArrayList<CustomizableLayoutField>();
						// 已保存过过滤字段
						if (saveSearchFields != null && saveSearchFields.length() > 0) {
							// Split on the regex \$\$\$ because $ is an anchor in a regex.
							// Selected fields keep the server's order, not the saved order.
							String[] saveSearchFieldArr = saveSearchFields.split("\\$\\$\\$");
							for(int i = 0; i < searchFields.size(); i++){
								String temp = searchFields.get(i).getFieldName();
								if(Arrays.asList(saveSearchFieldArr).contains(temp)){
									selectedFilterFieldsTemp.add(searchFields.get(i));
								}else{
									if(!unselectedFilterFieldsTemp.contains(searchFields.get(i))){
										unselectedFilterFieldsTemp.add(searchFields.get(i));
									}
								}
							}
						} else {
							for(int i = 0; i < searchFields.size(); i++){
								// Indices 0 to 4 become selected: with 8 fields, 5 get inputs and
								// 3 are offered for adding.
								if(i > 4){
									unselectedFilterFieldsTemp.add(searchFields.get(i));
								}else{
									selectedFilterFieldsTemp.add(searchFields.get(i));
								}
							}
						}
						// 默认显示字段的过滤条件
						selectedFilterFields = selectedFilterFieldsTemp;
						unselectedFilterFields = unselectedFilterFieldsTemp;
						buildFilterViews(selectedFilterFields);
					}
				});
	}

	/**
	 * Adds one filter view per field to the popup, choosing its kind from the field type; it stops
	 * early if the fragment has lost its activity.
	 */
	private void buildFilterViews(ArrayList<CustomizableLayoutField> filterFields) {
		List<String> filters = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (final CustomizableLayoutField field : filterFields) {
			if(getActivity() == null){
				break;
			}
			// PickList is matched case-sensitively, unlike the other types; its entries are stored
			// before addMultiPickListFilter reads them.
			if (field.getFieldType().equals("PickList")) {// PickList
				sb.append(field.getFieldName() + ",");
				filters.add(field.getFieldName());
				pickListEntries.put(field.getFieldName(),field.getListEntries());
				addMultiPickListFilter(field);
			} else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {// 文本、电话、QQ、微博、微信、电子邮箱、网址、TextArea								
				addTextFilter(field);
			}else if("Date".equalsIgnoreCase(field.getFieldType())){
				addDateFilter(field, false);
			}else if("DateTime".equalsIgnoreCase(field.getFieldType())){
				addDateFilter(field, true);
			}else if("Lookup".equalsIgnoreCase(field.getFieldType())){
				addLookupFilter(field);
			}else if("int".equalsIgnoreCase(field.getFieldType())||"decimal".equalsIgnoreCase(field.getFieldType())
					||"money".equalsIgnoreCase(field.getFieldType())||"percent".equalsIgnoreCase(field.getFieldType())){
				// Numeric types get a collapsible from-to number range; types not listed fall back
				// to a text input.
				addPickListFilter(field);
			}else{
				addTextFilter(field);
			}
		}
	}
	
	/**
	 * 数字类型的过滤
	 * @param field
	 */
	
	private void addPickListFilter(final CustomizableLayoutField field) {
		View pickListFilterView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView pickListName = (TextView) pickListFilterView.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView pickListArrow = (ImageView) pickListFilterView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout pickListContentLay = (LinearLayout) pickListFilterView.findViewById(R.id.generic_filter_activity_type_content_lay);

		// 选中条件的显示的名称
		pickListName.setText(field.getDisplayLabel());

		// 设置箭头方向
		applyFilterIcon(pickListArrow,Iconify.IconValue.fa_angle_down);

		// 添加到容器里
		filterContent.addView(pickListFilterView);
		
		addNumberFilter(field.getFieldName(), pickListContentLay);

		pickListFilterView.setOnClickListener(new ExpandToggleListener(pickListContentLay, pickListArrow));
	}
	
	/**
	 * 添加数字类型的过滤布局
	 */
	private void addNumberFilter(String fieldName, LinearLayout layout){
		// Registers the from and to inputs under the field name, where applyFilters turns them
		// into > and <= clauses. Tapping a box focuses its input and opens the keyboard.
		View numberFilterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);
		final EditText startTime = (EditText) numberFilterView.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endTime = (EditText) numberFilterView.findViewById(R.id.custom_filter_view_end_time_tv);
		RelativeLayout startLay = (RelativeLayout) numberFilterView.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLay = (RelativeLayout) numberFilterView.findViewById(R.id.custom_filter_view_end_time_lay);
		layout.addView(numberFilterView);
		
		startNumberInputs.put(fieldName, startTime);
		endNumberInputs.put(fieldName, endTime);
		
		startLay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTime.requestFocus();
				showSoftKeyboard(getActivity(), startTime);
			}
		});
		endLay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				endTime.requestFocus();
				showSoftKeyboard(getActivity(), endTime);
			}
		});
	}
	
	/**
	 * lookup 类型的过滤
	 * @param field
	 */
	private void addLookupFilter(final CustomizableLayoutField field) {
		View textFilterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout,
				null);
		TextView textViewName = (TextView) textFilterView
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText textViewUI = (EditText) textFilterView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		textViewName.setText(field.getDisplayLabel());
		// 添加到容器里
		filterContent.addView(textFilterView);
		lookupInputs.put(field.getFieldName(), textViewUI);
		
		textViewUI.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on the down event only; returning false lets the input handle the touch as
				// well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent i = new Intent(v.getContext(), LookupEntityListActivity.class);
					i.putExtra("field", field.getFieldName());
					i.putExtra("lookupEntity", field.getLookupEntity());
					i.putExtra("lookupShowFields", field.getLookupShowFields());
					i.putExtra("fieldMapping", (Serializable)field.getFieldMapping());
					// systemTypeCode lookups on Approval are flagged as system code queries for
					// the list screen.
					if("Approval".equals(field.getLookupEntity()) && "systemTypeCode".equals(field.getFieldName())){
						i.putExtra("isSystemCodeQuery", true);
					}
					i.putExtra("EntityName", "Approval");
					startActivityForResult(i, 2000);
				}
				// 返回true 拦截事件，返回false让事件继续向下传递。
				return false;
			}
		});
	}
	
	/**
	 * 日期时间类型的过滤
	 * @param field
	 */
	private void addDateFilter(CustomizableLayoutField field, boolean isDateTime) {
		View datePickListFilterView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView datePickListName = (TextView) datePickListFilterView.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView datePickListArrow = (ImageView) datePickListFilterView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout datePickListContentLay = (LinearLayout) datePickListFilterView.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView datePickListUI = (TextView) datePickListFilterView.findViewById(R.id.generic_filter_activity_type_content);

		// 选中条件的显示的名称
		datePickListName.setText(field.getDisplayLabel());

		// 设置箭头方向
		applyFilterIcon(datePickListArrow,Iconify.IconValue.fa_angle_down);

		// 添加到容器里
		filterContent.addView(datePickListFilterView);
		
		addDateTimeInputs(field.getFieldName(), datePickListContentLay, isDateTime);

		datePickListFilterView.setOnClickListener(new ExpandToggleListener(datePickListContentLay, datePickListArrow));
	}
	
	/**
	 * 添加时间过滤的布局
	 * @param fieldName
	 * @param dateView
	 */
	private void addDateTimeInputs(String fieldName, LinearLayout dateView, final boolean showTime){
		// Registers the inputs under the field name; applyFilters sends the from date with > and
		// the to date with <=.
		View dateFilterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_datetime_build_layout, null);
		final EditText startTime = (EditText) dateFilterView.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startClearBtn = (ImageView) dateFilterView.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		final EditText endTime = (EditText) dateFilterView.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView endClearBtn = (ImageView) dateFilterView.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startLay = (RelativeLayout) dateFilterView.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLay = (RelativeLayout) dateFilterView.findViewById(R.id.custom_filter_view_end_time_lay);
		dateView.addView(dateFilterView);
		startDateInputs.put(fieldName, startTime);
		endDateInputs.put(fieldName, endTime);
		
		startLay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerUtils.showDatePicker(getActivity(), showTime, startTime);
				// The clear button appears once a picker has been opened; clearing blanks the
				// input and hides the button again.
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
				DatePickerUtils.showDatePicker(getActivity(), showTime, endTime);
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
	 * 添加多选的过滤列表
	 * 
	 * @param field
	 */
	private void addMultiPickListFilter(CustomizableLayoutField field) {
		View pickListFilterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		TextView pickListName = (TextView) pickListFilterView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView pickListArrow = (ImageView) pickListFilterView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout pickListContentLay = (LinearLayout) pickListFilterView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView pickListUI = (TextView) pickListFilterView
				.findViewById(R.id.generic_filter_activity_type_content);

		// 选中条件的显示的名称
		pickListName.setText(field.getDisplayLabel());

		// 设置箭头方向
		applyFilterIcon(pickListArrow,Iconify.IconValue.fa_angle_down);

		// 添加到容器里
		filterContent.addView(pickListFilterView);

		// 初始化是否选中
		Map<Integer, Boolean> isChecked = new HashMap<Integer, Boolean>();
		// The content layout is registered inside the loop, so a field with no entries is never
		// registered and resetFilters skips it.
		for (int optionIndex = 0; optionIndex < pickListEntries.get(field.getFieldName()).size(); optionIndex++) {
			isChecked.put(optionIndex, false);
			// 设置当前表头条件的选项
			addPickListOption(field.getFieldName(), pickListContentLay, optionIndex);

			// 添加相关的布局
			pickListLayouts.put(field.getFieldName(), pickListContentLay);
		}

		// 记录相关的对应的过滤条件是否选中
		pickListChecked.put(field.getFieldName(), isChecked);

		pickListFilterView.setOnClickListener(new ExpandToggleListener(pickListContentLay, pickListArrow));
	}

	/**
	 * 文本类型的过滤
	 * 
	 * @param field
	 */
	private void addTextFilter(final CustomizableLayoutField field) {
		View textFilterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout,
				null);
		TextView textViewName = (TextView) textFilterView
				.findViewById(R.id.generic_filter_text_type_tv);
		final EditText textViewUI = (EditText) textFilterView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		textViewName.setText(field.getDisplayLabel());
		// 添加到容器里
		filterContent.addView(textFilterView);
		textFilterInputs.put(field.getFieldName(), textViewUI);

		//如果是标签过滤
		if("\u6807\u7b7e".equals(field.getDisplayLabel())){
			// For the field whose display label equals the escaped constant, touching opens the
			// tag picker under request code 2004 with the current text, and the input still
			// handles the touch.
			textViewUI.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						//select tag
						Intent i = new Intent(hostActivity, SelectTagActivity.class);
						i.putExtra("entityName", "Activity");
						i.putExtra("tags", textViewUI.getText().toString());
						startActivityForResult(i, 2004);
					}
					// 返回true 拦截事件，返回false让事件继续向下传递。
					return false;
				}
			});
		}
	}

	/**
	 * 添加PickList类型的选项
	 * 
	 * @param layout
	 * @param index
	 */
	private void addPickListOption(final String fieldName,
			LinearLayout layout, final int index) {
		// Each option row is tagged "fieldName,value", such as "status,3", which
		// onPickListOptionClicked splits to build its clause.
		View pickListContentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		final TextView pickListContentTv = (TextView) pickListContentView
				.findViewById(R.id.account_filter_item_tv);
		final ImageView pickListContentIcon = (ImageView) pickListContentView
				.findViewById(R.id.account_filter_item_btn);

		pickListContentTv.setText(pickListEntries.get(fieldName).get(index).getLabel());

		applyFilterIcon(pickListContentIcon,Iconify.IconValue.fa_square_o);

		pickListContentView.setTag(fieldName+","
				+ pickListEntries.get(fieldName).get(index).getValue());

		layout.addView(pickListContentView);

		pickListContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickListOptionClicked(v, fieldName, index);
			}
		});
	}

	/**
	 * 点击PickList选项，更新选中的过滤值
	 * 
	 * @param view
	 * @param index
	 */
	private void onPickListOptionClicked(View view, String fieldName, int index) {
		// 隐藏键盘
		hideKeyboard(view);

		// The value is the part after the first comma, so "status,3" yields 3 and the clause
		// "(status =3)"; text after a second comma is left out.
		String fieldValue = (String) view.getTag();
		String id = fieldValue.split(",")[1];

		Set<String> selectedFilterValue = selectedFilterValues.get(fieldName);
		// A missing set is created here; an empty one is replaced by a new empty set, which
		// changes nothing.
		if (selectedFilterValue == null || selectedFilterValue.size() <= 0) {
			selectedFilterValue = new HashSet<String>();
		}

		// The tag's field part must equal fieldName; otherwise the set is stored back unchanged.
		if (fieldValue.split(",")[0].equals(fieldName)) {
			if (toggleOptionChecked(view, fieldName, index)) {
				selectedFilterValue.add("(" + fieldName + " =" + id + ")");
			} else {
				selectedFilterValue.remove("(" + fieldName + " =" + id + ")");
			}
		}
		selectedFilterValues.put(fieldName, selectedFilterValue);
	}

	/**
	 * Scratch value used only inside toggleOptionChecked.
	 */
	private boolean isItemChecked = false;

	/**
	 * 切换当前选项的选中状态
	 * 
	 * @param view
	 * @param index
	 * @return
	 */
	private boolean toggleOptionChecked(View view, String fieldName, int index) {

		ImageView contentBtn = (ImageView) view
				.findViewById(R.id.account_filter_item_btn);

		// Flips the stored state for the option, swaps the box icon and returns the new state.
		isItemChecked = pickListChecked.get(fieldName).get(index);
		if (!isItemChecked) {
			applyFilterIcon(contentBtn,Iconify.IconValue.fa_check_square_o);
			isItemChecked = true;
			pickListChecked.get(fieldName).put(index, isItemChecked);
		} else {
			applyFilterIcon(contentBtn,Iconify.IconValue.fa_square_o);
			isItemChecked = false;
			pickListChecked.get(fieldName).put(index, isItemChecked);
		}
		return isItemChecked;
	}

	private void hideKeyboard(View view) {
		InputMethodManager inputMgr = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Static and given its own Context, so it does not depend on this fragment being attached.
	 */
	public static void showSoftKeyboard(Context context, View view) {
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(view, 0);
	}

	private void applyFilterIcon(ImageView view, Iconify.IconValue iconChar) {
		// Shares the iconDrawable field with applyIconStyle; drawn at 32 dp with alpha 200 and set
		// as the view's background rather than its image.
		iconDrawable = new IconDrawable(getActivity(),iconChar);
		iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32).setAlpha(200);
		view.setBackgroundDrawable(iconDrawable);
	}
	
	/**
	 * Returns every filter input to empty and every option to unchecked, optionally reloading the
	 * plain tab criteria. It leaves selectedFilterCriteria alone, which the clear button resets
	 * first.
	 */
	private void resetFilters(boolean reload) {
		checkContentText.setText(LocaleStrings.getEntityString("all", "approval"));
		// 重置PickList的选中状态
		pickListChecked.clear();
		// Rebuilt only for the PickList fields among the selected ones, matching what
		// buildFilterViews created.
		for (CustomizableLayoutField field : selectedFilterFields) {
			if (field.getFieldType().equals("PickList")) {// PickList
				// 初始化是否选中
				Map<Integer, Boolean> isChecked = new HashMap<Integer, Boolean>();
				for (int optionIndex = 0; optionIndex < pickListEntries.get(field.getFieldName()).size(); optionIndex++) {
					isChecked.put(optionIndex, false);
				}

				// 记录相关的对应的过滤条件是否选中
				pickListChecked.put(field.getFieldName(), isChecked);
			}
		}

		// Icons are reset across the registered layouts' children, in step with pickListChecked.
		for (String fieldName : pickListLayouts.keySet()) {
			for (int optionIndex = 0; optionIndex < pickListLayouts.get(
					fieldName).getChildCount(); optionIndex++) {
				View contentLayout = pickListLayouts
						.get(fieldName).getChildAt(optionIndex);
				final ImageView contentIcon = (ImageView) contentLayout
						.findViewById(R.id.account_filter_item_btn);

				applyFilterIcon(contentIcon,Iconify.IconValue.fa_square_o);
			}
		}

		// 清空过滤条件的值
		selectedFilterValues.clear();

		for (String fieldName : textFilterInputs.keySet()) {
			String fieldValue = textFilterInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				textFilterInputs.get(fieldName).setText("");
			}
		}
		
		for (String fieldName : startDateInputs.keySet()) {
			String fieldValue = startDateInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				startDateInputs.get(fieldName).setText("");
			}
		}
		
		for (String fieldName : endDateInputs.keySet()) {
			String fieldValue = endDateInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				endDateInputs.get(fieldName).setText("");
			}
		}
		
		for (String fieldName : startNumberInputs.keySet()) {
			String fieldValue = startNumberInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				startNumberInputs.get(fieldName).setText("");
			}
		}
		
		for (String fieldName : endNumberInputs.keySet()) {
			String fieldValue = endNumberInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				endNumberInputs.get(fieldName).setText("");
			}
		}
		
		for (String fieldName : lookupInputs.keySet()) {
			String fieldValue = lookupInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				lookupInputs.get(fieldName).setText("");
			}
		}
		lookupValues.clear();

		// The reload ignores the status label, which was reset at the start.
		if (reload) {
			// 最后重新加载页面
			if (currentTab.equals(myApprovalTab)) {
				loadApprovals(myApprovalCriteria);
			} else if (currentTab.equals(myApplicationTab)) {
				loadApprovals(myApplicationCriteria);
			} else {
				loadApprovals(allCriteria);
			}
		}

		// Black marks no active filter; applyFilters turns the label baby blue when a filter is
		// set.
		filterText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Builds one clause per filled input, joins them with and, stores the result in
	 * selectedFilterCriteria and reloads with it in front of the last list criteria. With nothing
	 * filled it only shows a toast and keeps the popup open.
	 */
	public void applyFilters() {
		StringBuffer sb = new StringBuffer();
		List<String> filterContents = new ArrayList<String>();

		// PickList类型的字段，pickList选中的值
		for (String fieldName : selectedFilterValues.keySet()) {
			if (selectedFilterValues.get(fieldName).size() > 0) {
				// The buffer is reused, so it is emptied before each clause.
				sb.delete(0, sb.length());
				sb.append("(");

				for (String s : selectedFilterValues.get(fieldName)) {
					sb.append(s).append(" or ");
				}
				// Cuts the trailing " or ": two picks give "((status =1) or (status =2))", in the
				// set's iteration order.
				sb.delete(sb.length() - 4, sb.length());
				sb.append(")");

				filterContents.add(sb.toString());
			}
		}

		// 多行文本框输入框过滤的值
		for (String fieldName : textFilterInputs.keySet()) {
			String fieldValue = textFilterInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				
				// Tags are split on commas and joined with or, so "a,b" gives "((tags like '%a%')
				// or (tags like '%b%'))".
				if(fieldName.equals("tags")){
					String[] strings = fieldValue.split(",");
					sb.delete(0, sb.length());
					sb.append("(");
					StringBuffer sb2 = new StringBuffer();
					for(int i = 0; i < strings.length; i++){
						sb2.append("("+fieldName + " like '%" + escapeLiteral(strings[i]) + "%')");
						if(i != strings.length-1){
							sb2.append(" or ");
						}
					}
					sb.append(sb2);
					sb.append(")");
					filterContents.add(sb.toString());
				}else{
					sb.delete(0, sb.length());
					sb.append("(");
					// escapeLiteral doubles quotes, so a'b becomes "(content like '%a''b%')".
					sb.append(fieldName + " like '%" + escapeLiteral(fieldValue) + "%'");
					sb.append(")");
					filterContents.add(sb.toString());
				}
			}
		}
		
		// 日期选择的起始时间
		for (String fieldName : startDateInputs.keySet()) {
			String fieldValue = startDateInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				
				sb.delete(0, sb.length());
				sb.append("(");
				// Dates compare as quoted text; the from bound is exclusive and the to bound
				// inclusive.
				sb.append(fieldName + " > " + "'" + escapeLiteral(fieldValue) + "'");
				sb.append(")");
				filterContents.add(sb.toString());
				
			}
		}
		
		// 日期选择的结束时间
		for (String fieldName : endDateInputs.keySet()) {
			String fieldValue = endDateInputs.get(fieldName).getText()
					.toString();
			if (fieldValue != null && !"".equals(fieldValue)) {
				
				sb.delete(0, sb.length());
				sb.append("(");
				sb.append(fieldName + " <= " + "'" + escapeLiteral(fieldValue) + "'");
				sb.append(")");
				filterContents.add(sb.toString());
				
			}
		}
		
		//lookup 的过滤
		for (String fieldName : lookupValues.keySet()) {
			String fieldValue = lookupValues.get(fieldName);
			if (fieldValue != null && !"".equals(fieldValue)) {
				sb.delete(0, sb.length());
				sb.append("(");
				sb.append(fieldName + " = " + "'" + escapeLiteral(fieldValue) + "'");
				sb.append(")");
				filterContents.add(sb.toString());
			}
		}
		
		//过滤起始数字
		for (String fieldName : startNumberInputs.keySet()) {
			String fieldValue = startNumberInputs.get(fieldName).getText()
					.toString().trim();
			// Numbers go in unquoted, so only text that Double.parseDouble accepts is used, and
			// anything else is skipped without a message.
			if (fieldValue != null && !"".equals(fieldValue) && isNumber(fieldValue)) {
				sb.delete(0, sb.length());
				sb.append("(");
				sb.append(fieldName + " > " + fieldValue);
				sb.append(")");
				filterContents.add(sb.toString());
			}
		}
		
		//过滤结束数字
		for (String fieldName : endNumberInputs.keySet()) {
			String fieldValue = endNumberInputs.get(fieldName).getText()
					.toString().trim();
			if (fieldValue != null && !"".equals(fieldValue) && isNumber(fieldValue)) {
				sb.delete(0, sb.length());
				sb.append("(");
				sb.append(fieldName + " <= " + fieldValue);
				sb.append(")");
				filterContents.add(sb.toString());
			}
		}

		sb.delete(0, sb.length());
		for (String filterValue : filterContents) {
			sb.append(filterValue + " and ");
		}
		
		if (sb.length() != 0) {
			// Cuts the last " and ", five characters, so two clauses give "(a) and (b)".
			sb.delete(sb.length() - 5, sb.length());
			filterText.setTextColor(getResources().getColor(R.color.baby_blue));
			selectedFilterCriteria = sb.toString();
			// formattableFilter doubles % for the personal tabs, so the later String.format leaves
			// the filter intact. The stored lastListCriteria is used when it has an order-by
			// clause, otherwise allCriteria.
			String filterPart = formattableFilter();
			if (lastListCriteria != null && !"".equals(lastListCriteria) && lastListCriteria.contains("order by")) {
				loadApprovals(filterPart + " and " + lastListCriteria);
			} else {
				loadApprovals(filterPart + " and " + allCriteria);
			}
			filterPopup.dismiss();
		} else {
			ToastUtils.show(getActivity(),
					LocaleStrings.getString("pleaseSelectFilter"));
		}
	}	

	private String escapeLiteral(String value) {
		// Doubles single quotes inside a quoted literal, so it's becomes it''s.
		return value.replace("'", "''");
	}

	/**
	 * The picked filter as loadApprovals takes it: a personal tab's criteria go through
	 * String.format, so there the filter's % signs are doubled.
	 */
	private String formattableFilter() {
		// Example: "(content like '%x%')" becomes "(content like '%%x%%')", which String.format
		// turns back into the original.
		return currentTab.equals(allTab) ? selectedFilterCriteria : selectedFilterCriteria.replace("%", "%%");
	}

	/**
	 * Called after String.format has already run, so the filter goes in with single % signs.
	 */
	private String withFilter(String criteria) {
		if (TextUtils.isEmpty(selectedFilterCriteria)) {
			return criteria;
		}
		return selectedFilterCriteria + " and " + criteria;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, such as 12.5, -3 or 1e3.
	 */
	private boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Offers the two sort options with the current label checked; a pick sets the field, reloads
	 * the list and saves the choice.
	 */
	private void bindOrderByButton(RelativeLayout orderByButton) {
		orderByButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				orderOptions = new ArrayList<String>();
				orderOptions.add(LocaleStrings.getString("RecentlyUpdated"));
				orderOptions.add(LocaleStrings.getString("RecentlyReleased"));
				String activeItem = orderByText.getText().toString();
				QuickActionPopup.showCheckedListPopup(v.getContext(), v, orderOptions, null, activeItem,
						new ItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String temp = orderOptions.get(position);
								if (temp.equals(LocaleStrings
										.getString("RecentlyUpdated"))) {
									setOrderBy("modifiedOn",
											LocaleStrings
													.getString("RecentlyUpdated"));
								} else if (temp.equals(LocaleStrings
										.getString("RecentlyReleased"))) {
									setOrderBy("createdOn",
											LocaleStrings
													.getString("RecentlyReleased"));
								}								
							}
						});
			}
		});
	}

	/**
	 * Sets orderByField first, since buildOrderCriteria and loadApprovals both read it, then
	 * reloads, updates the label and saves the choice for this user.
	 */
	private void setOrderBy(String orderBy, String uiText) {
		// 构造查询条件，如果有过滤条件，则查询条件包含过滤条件
		orderByField = orderBy;

		// 加载数据
		loadApprovals(buildOrderCriteria());

		// 更新按钮的条件
		orderByText.setText(uiText);

		// 保存最新的排序方式
		saveOrderBy(orderByField);
	}

	/**
	 * Starts from lastListCriteria with its order-by part replaced, or from a plain (1=1) query
	 * when none is stored, then adds any selected filter in front. With "(approverId = '%s') order
	 * by modifiedOn desc" and createdOn, the result is "(approverId = '%s')  order by createdOn
	 * desc ".
	 */
	private String buildOrderCriteria() {
		String orderByCriteria = "(1=1) order by" + " " + orderByField + " " + "desc ";

		if (lastListCriteria != null && !"".equals(lastListCriteria)) {
			if (lastListCriteria.contains("order")) {
				orderByCriteria = lastListCriteria.split("order")[0] + " "
						+ "order by" + " " + orderByField + " " + "desc ";
			} else {
				orderByCriteria = lastListCriteria + " " + "order by" + " "
						+ orderByField + " " + "desc ";
			}
		}

		if (!TextUtils.isEmpty(selectedFilterCriteria)) {
			orderByCriteria = formattableFilter() + " and " + orderByCriteria;
		}
		return orderByCriteria;
	}

	private String lastCriteria = "";
	/**
	 * The joined filter clauses from applyFilters; an empty string means no filter is active.
	 */
	private String selectedFilterCriteria = "";
	/**
	 * The last tab or page criteria, still holding %s for the personal tabs; sort and filter
	 * changes build on it.
	 */
	private String lastListCriteria = "(1=1) order by modifiedOn desc";
	
	/**
	 * Click handler for a collapsible filter header: each tap toggles its content's visibility and
	 * swaps the arrow between down and up.
	 */
	class ExpandToggleListener implements OnClickListener {

		private LinearLayout contentLayout;
		private ImageView arrowIcon;
		/**
		 * Starts false whatever the layout's initial visibility, so the first tap always shows the
		 * content.
		 */
		private boolean expanded = false;

		public ExpandToggleListener(LinearLayout layout, ImageView icon) {
			this.contentLayout = layout;
			this.arrowIcon = icon;
		}

		@Override
		public void onClick(View v) {
			if (expanded) {
				contentLayout.setVisibility(View.GONE);
				applyFilterIcon(arrowIcon,Iconify.IconValue.fa_angle_down);
				expanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				applyFilterIcon(arrowIcon,Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}

	}
}
