/*
 * Shows two swipeable lists, contacts and accounts (companies), each fetched page by page from the
 * mobileApp/queryListView endpoint and sorted by name on the device. onCreate wires the title bar,
 * tab headers and create menu, then requests the first contact page. Only when that request
 * succeeds are the account page built and loaded and the ViewPager assembled, so the pager stays
 * null until then. Pull-to-refresh resets a list's offset to 0 and replaces its data, while
 * load-more advances the offset by one page and appends. The selected page drives the tab
 * highlight and the entity name passed to search, and the create menu can start a camera capture
 * whose result opens a card-info screen.
 */
package com.velnorel.privatization.activity.crm.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.ListPopupMenu;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as listener for both list widgets: onRefresh and onLoadMore handle the contact XListView,
 * onExpandableRefresh and onExpandableLoadMore handle the account XExpandableListView.
 */
public class AccountContactListActivity extends BaseActivity implements XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {
	/** 查询用的实体名、字段和条件*/
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	private static String accountFieldNames = "accountName";
	/**
	 * Field names are joined with "@@@" into one request parameter; the contact click handler
	 * later reads contactId, contactName, accountId and accountId-value from each returned row.
	 */
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone";
	/**
	 * Sent unchanged as the criteria parameter to ask for server-side ordering; rows are still
	 * sorted again locally by name after every response.
	 */
	private static String accountCriteria = "(1=1) order by accountName asc";
	private static String contactCriteria = "(1=1) order by contactName asc";
	/** 实体类型*/
	private TextView entityNameView;
	/** 当前实体*/
	private String currentEntityName = contactEntityName;
	/** titlebar 控件*/
	private RelativeLayout titleLayout;
	private ImageView createButton;
	/** 联系人tab控件*/
	private RelativeLayout contactTab;
	/** 联系人tab背景图片*/
	private GradientDrawable contactTabBackground;
	/** 公司tab控件*/
	private RelativeLayout accountTab;
	/** 公司tab背景图片*/
	private GradientDrawable accountTabBackground;
	/** 创建按钮菜单*/
	private ListPopupMenu createPopupMenu;
	/** 当前页面序号*/
	private int currentPage = 0;
	/** 分页控件*/
	private ViewPager viewPager;
	/** 分页视图（联系人和公司列表）*/
	private List<View> pageViews = new ArrayList<View>();
	/** 客户数据*/
	private List<Map<String, String>> accountList = new ArrayList<Map<String,String>>();
	/** 客户对应的联系人列表*/
	private Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();
	/** 客户list控件*/
	private XExpandableListView accountExpandableListView;
	/** 客户视图*/
	private View accountListView;
	/** 客户拼音索引条*/
	private SideBar accountSideBar;
	/** 客户adapter*/
	private AccountListAdapter accountAdapter;
	/** 联系人数据*/
	private List<Map<String, String>> contactList = new ArrayList<Map<String,String>>();
	/** 联系人list控件*/
	private XListView contactListWidget;
	/** 联系人视图*/
	private View contactListView;
	/** 联系人拼音索引条*/
	private SideBar contactSideBar;
	/** 联系人adapter*/
	private DynamicListViewAdapter contactAdapter;
	/** 快捷选定名称控件*/
	private TextView fastPositionView;
	/** 异步任务执行句柄*/
	private Handler handler = new Handler();
	/** 联系人查询参数*/
	private RequestParams contactRequestParams = new RequestParams();
	/** 客户查询参数*/
	private RequestParams accountRequestParams = new RequestParams();
	/**
	 * Offset of the next contact page to request: reset to 0 on refresh and grown by
	 * contactPageSize on each load-more, e.g. 0, 20, 40.
	 */
	private int contactFirstResult = 0; //第一条
	private int contactPageSize = 20; //条/页
	/**
	 * Same paging scheme for accounts, kept separately so the two lists page independently.
	 */
	private int accountFirstResult = 0; //第一条
	private int accountPageSize = 20; //条/页
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_contact_list_activity);
		// Order matters: initTitleBar sets fastPositionView before initViews hands it to the side
		// bar, and initTabs prepares the tab drawables that the highlight methods recolour.
		initTitleBar();
		initTabs();
		initViews();
		initCreateMenu();
		
	}

	/**
	 * 初始化标题栏（控件）和事件
	 */
	private void initTitleBar() {
		entityNameView = (TextView) findViewById(R.id.account_contact_list_activity_title_layout_entity_name);
		entityNameView.setVisibility(View.VISIBLE);
		titleLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_title_layout);
		ImageView searchButton = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);
		ImageView backButton = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentEntityName follows the selected page, so search opens for contacts or
				// accounts according to the visible tab.
				Intent intent = new Intent(v.getContext(), AccountContactSearchActivity.class);
				intent.putExtra("entity", currentEntityName);
				v.getContext().startActivity(intent);
			}
		});
		// One bubble view shared by both side bars to show the letter being touched.
		fastPositionView = (TextView) findViewById(R.id.account_contact_list_activity_fast_position_name);
	}
	
	/**
	 * 初始化两个分页标签（联系人，公司）
	 */
	private void initTabs() {
		contactTab = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
		accountTab = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_account);
		// Both shapes are cast to GradientDrawable so the highlight methods can recolour them in
		// place.
		contactTabBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);
		accountTabBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);
		// The contact page is index 0 and the default, so it starts highlighted.
		highlightContactTab();
		TabClickListener tabListener = new TabClickListener();
		contactTab.setOnClickListener(tabListener);
		accountTab.setOnClickListener(tabListener);
	}
	
	/**
	 * 初始化视图IO控件
	 */
	private void initViews() {
		// Only the contact page is built here; the account page is built from the contact load
		// callback.
		initContactView();
	}
	
	/**
	 * 初始化联系人视图IO控件
	 */
	private void initContactView() {
		// Inflated without a parent because the ViewPager adapter attaches it later.
		contactListView = this.getLayoutInflater().inflate(R.layout.account_contact_list_activity_contact_list_layout_view, null);
		contactListWidget = (XListView) contactListView.findViewById(R.id.account_contact_list_activity_contact_listview);
		// The side bar listener reads contactAdapter at touch time, not at registration, so it
		// uses the adapter installed by the load.
		initContactSideBar();
		loadContactList();
	}
	
	/**
	 * 初始化客户视图IO控件
	 */
	private void initAccountView() {
		accountListView = this.getLayoutInflater().inflate(R.layout.account_contact_list_activity_account_list_layout_view, null);
		// Mirrors the contact setup; loadAccountList then starts its own independent request.
		accountExpandableListView = (XExpandableListView) accountListView.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		initAccountSideBar();
		loadAccountList();
	}
	
	/**
	 * 添加页面并创建分页视图
	 */
	private void initViewPager() {
		// Page order fixes the indices used everywhere else: 0 is contacts, 1 is accounts.
		// pageViews is appended to, not cleared, and this runs once after the first successful
		// contact load.
		pageViews.add(contactListView);
		pageViews.add(accountListView);
		viewPager = (ViewPager) findViewById(R.id.account_contact_list_activity_viewpager);
		viewPager.setAdapter(new CustomPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// The optional "page" extra picks the start page: "campany" selects accounts, "personal"
		// contacts; any other value or none leaves the pager at index 0.
		String page = this.getIntent().getStringExtra("page");
		if("campany".equals(page)){
			viewPager.setCurrentItem(1);
		}else if("personal".equals(page)){
			viewPager.setCurrentItem(0);
		}
	}
	
	/**
	 * 初始化联系人半边栏的拼音索引条控件
	 */
	private void initContactSideBar() {
		contactSideBar = (SideBar) contactListView.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(fastPositionView);
		contactSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Maps the first char of the touched letter to the first list position of that
				// section; -1 means no row starts with it, so the list stays where it is.
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					contactListWidget.setSelection(position);
				}
			}
		});
	}
	
	/**
	 * 初始化客户半边栏的拼音索引条控件
	 */
	private void initAccountSideBar() {
		accountSideBar = (SideBar) accountListView.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		accountSideBar.setTextView(fastPositionView);
		accountSideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarTouchListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Same lookup as the contact side bar, but against the account adapter and its
				// group positions.
				int position = accountAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					accountExpandableListView.setSelection(position);
				}
			}
		});
	}
	
	/**
	 * 加载联系人列表
	 */
	private void loadContactList() {
		// Enabling both pull actions and registering this activity routes the widget's gestures to
		// onRefresh and onLoadMore.
		contactListWidget.setPullRefreshEnable(true);
		contactListWidget.setPullLoadEnable(true);
		contactListWidget.setXListViewListener(this);
		// All five parameters live on the shared contactRequestParams; refresh and load-more reuse
		// it and only replace firstResult.
		contactRequestParams.put("firstResult", String.valueOf(contactFirstResult));
		contactRequestParams.put("maxResults", String.valueOf(contactPageSize));
		contactRequestParams.put("entityName", contactEntityName);
		contactRequestParams.put("fieldNames", contactFieldNames);
		contactRequestParams.put("criteria", contactCriteria);
		HttpUtils.request("mobileApp/queryListView", contactRequestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if(JsonUtils.hasError(response)){
					ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
				}else{
					//解析数据
					LogUtils.log("contactListData", response);
					DynamicListViewJsonEntity contacts = JsonUtils.parseListViewEntity(response);
					// contactList and the list sorted below are the same object, so the sort also
					// orders contactList.
					contactList = contacts.getData();
					Collections.sort(contacts.getData(), new FieldComparator("contactName"));
					contactAdapter = new DynamicListViewAdapter(AccountContactListActivity.this, contacts, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, "contactName","ContactDLV$tvSortLetter");
					contactAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View v, Map<String, String> data) {
							String contactId = data.get("contactId");
							String contactName = data.get("contactName");
							// In these rows "accountId-value" carries the account id and
							// "accountId" its display name, which is why they go out as accountId
							// and accountName.
							String accountId = data.get("accountId-value");
							String accountName = data.get("accountId");
							Intent intent = new Intent(AccountContactListActivity.this, ContactHomePageActivity.class);
							intent.putExtra("contactId", contactId);
							intent.putExtra("contactName", contactName);
							intent.putExtra("accountId", accountId);
							intent.putExtra("accountName", accountName);
							intent.putExtra("pageStatus", "READONLYPAGE");
							startActivity(intent);
						}
					});
					contactListWidget.setAdapter(contactAdapter);
					// The account view and pager are built only after this first contact load
					// succeeds; on an error response they are not created and the tab clicks stay
					// inert through the viewPager null check.
					initAccountView();
					initViewPager();
				}
			}
		});
	}
	
	/**
	 * 加载客户列表
	 */
	private void loadAccountList() {
		// Hides the default group indicator; groups are expanded through the contacts sub-view
		// listener registered below.
		accountExpandableListView.setGroupIndicator(null);
		accountExpandableListView.setPullRefreshEnable(true);
		accountExpandableListView.setPullLoadEnable(true);
		accountExpandableListView.setXListViewListener(this);
		accountRequestParams.put("firstResult", String.valueOf(accountFirstResult));
		accountRequestParams.put("maxResults", String.valueOf(accountPageSize));
		accountRequestParams.put("entityName", accountEntityName);
		accountRequestParams.put("fieldNames", accountFieldNames);
		accountRequestParams.put("criteria", accountCriteria);
		HttpUtils.request("mobileApp/queryListView", accountRequestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if(JsonUtils.hasError(response)){
					ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
				}else{
					//解析数据
					LogUtils.log("response", response);
					DynamicAccountExpandableListViewJsonEntity accounts = JsonUtils.parseAccountExpandableListViewEntity(response);
					accountList = accounts.getData();
					// accountContacts maps each accountId to that account's contact rows, which
					// AccountGroupClickListener looks up.
					accountContacts = accounts.getContacts();
					Collections.sort(accounts.getData(), new FieldComparator("accountName"));
					accountAdapter = new AccountListAdapter(AccountContactListActivity.this, accounts, "AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, "accountName","AccountDLV$tvSortLetter");
					Map<String, ItemClickListener> subTaskViewsListener = new HashMap<String, ItemClickListener>();
					// Clicks on the sub-view under this key go to AccountGroupClickListener to
					// expand or collapse the group, while the item listener below opens the
					// account home page.
					subTaskViewsListener.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountGroupClickListener());
					accountAdapter.setSubViewClickListeners(subTaskViewsListener);
					accountAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View v, Map<String, String> data) {
							Intent intent = new Intent(AccountContactListActivity.this, AccountHomePageActivity.class);
							intent.putExtra("accountId", data.get("accountId"));
							intent.putExtra("accountName", data.get("accountName"));
							intent.putExtra("pageStatus", "READONLYPAGE");
							startActivity(intent);
						}
					});
					accountExpandableListView.setAdapter(accountAdapter);
				}
			}
		});
	}
	
	/**
	 * 初始化创建功能菜单
	 */
	private void initCreateMenu() {
		createButton = (ImageView) findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
		// Label order must match the switch cases in the item listener: 0 new account, 1 new
		// contact, 2 card scan, 3 address book import.
		ArrayList<String> menuLabels = new ArrayList<String>(){
			{
			    add(LocaleStrings.getString("newAccount"));
			    add(LocaleStrings.getString("newAddContact"));
			    add(LocaleStrings.getString("businessCardScanning"));
			    add(LocaleStrings.getString("importAddressBook"));
			}
		};
		createPopupMenu = new ListPopupMenu(this, menuLabels, R.drawable.popmenuarrowright, -15, 2);
		createPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
				case 0:
					intent = new Intent(AccountContactListActivity.this, AccountDetailActivity.class);
					intent.putExtra("pageStatus", "NEWPAGE");
					AccountContactListActivity.this.startActivity(intent);
					break;
				case 1:
					intent = new Intent(AccountContactListActivity.this, AccountContactCompositeCreateActivity.class);
					intent.putExtra("pageStatus", "NEWPAGE");
					AccountContactListActivity.this.startActivity(intent);
					break;
				case 2://名片扫描
					ContentValues values = new ContentValues();
			        // Inserting empty ContentValues creates a MediaStore image entry whose Uri the
			        // camera writes into; the Uri is kept in cameraImageUri for onActivityResult,
			        // and the request code is 0.
			        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			        startActivityForResult(intent, 0);
					break;
				case 3://导入通讯录
					intent = new Intent(AccountContactListActivity.this, SelectContactsToSendActivity.class);
					intent.putExtra("selectString", "AccountContactListActivity");
					AccountContactListActivity.this.startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopupMenu.showAt(v);
			}
		});
	}
	
	/**
	 * 结束联系人列表的刷新和加载
	 */
	private void finishContactRefresh() {
		// Stops both spinners because the same finisher ends refresh and load-more alike.
		contactListWidget.stopRefresh();
		contactListWidget.stopLoadMore();
		contactListWidget.setRefreshTime(DateUtils2.formatDate(new Date()));
	}

	@Override
	public void onRefresh() {
		// The handler was created with the activity, so after the 2000 ms delay the runnable, and
		// the shared paging state it changes, runs on the main thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// firstResult is reset to 0 so the reload starts at the first page, and
				// contactList is replaced rather than appended.
				contactRequestParams.remove("firstResult");
				contactFirstResult = 0;
				contactRequestParams.put("firstResult", String.valueOf(contactFirstResult));
				HttpUtils.request("mobileApp/queryListView", contactRequestParams, new JsonResponseHandler(){
					@Override
					public void onSuccess(String response) {
						//异常检测
						if(JsonUtils.hasError(new String(response))){
							ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
						}else{
							//解析数据
							DynamicListViewJsonEntity latestData = parseContactList(new String(response));
							contactList = latestData.getData();
							Collections.sort(contactList, new FieldComparator("contactName"));
							contactAdapter.setNewData(contactList);
							finishContactRefresh();
						}
					}
				});
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Offset advances by one page before the request, e.g. from 20 to 40 on the second
				// load-more; the new rows are appended and the whole list re-sorted.
				contactFirstResult = contactFirstResult + contactPageSize;
				contactRequestParams.remove("firstResult");
				contactRequestParams.put("firstResult", String.valueOf(contactFirstResult));
				HttpUtils.request("mobileApp/queryListView", contactRequestParams, new JsonResponseHandler(){
					@Override
					public void onSuccess(String response) {
						//异常检测
						if(JsonUtils.hasError(new String(response))){
							ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
						}else{
							//解析数据
							DynamicListViewJsonEntity latestData = parseContactList(new String(response));
							// Appends to the list the adapter was last given, then hands it over
							// again through setNewData.
							contactList.addAll(latestData.getData());
							Collections.sort(contactList, new FieldComparator("contactName"));
							contactAdapter.setNewData(contactList);
							finishContactRefresh();
						}
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * 结束客户列表的刷新和加载
	 */
	private void finishAccountRefresh() {
		accountExpandableListView.stopRefresh();
		accountExpandableListView.stopLoadMore();
		accountExpandableListView.setRefreshTime(DateUtils2.formatDate(new Date()));
	}
	
	@Override
	public void onExpandableRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				accountRequestParams.remove("firstResult");
				// Resets the account offset to 0 so the refreshed list starts from the first page.
				accountFirstResult = 0;
				accountRequestParams.put("firstResult", String.valueOf(accountFirstResult));
				HttpUtils.request("mobileApp/queryListView", accountRequestParams, new JsonResponseHandler(){
					@Override
					public void onSuccess(String response) {
						//异常检测
						if(JsonUtils.hasError(new String(response))){
							ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
						}else{
							//解析数据
							DynamicAccountExpandableListViewJsonEntity latestData = parseAccountList(new String(response));
							accountList = latestData.getData();
							accountContacts = latestData.getContacts();
							Collections.sort(accountList, new FieldComparator("accountName"));
							accountAdapter.setNewData(accountList, accountContacts);
							// After new data arrives, every group index is collapsed so an
							// expanded state does not carry over to whichever account now sits at
							// that position.
							for(int i = 0; i < accountList.size(); i++){
								accountExpandableListView.collapseGroup(i);
							}
							finishAccountRefresh();
						}
					}
				});
			}
		}, 2000);
	}

	@Override
	public void onExpandableLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Account offset advances by accountPageSize, e.g. 0 to 20, before requesting the
				// next page.
				accountFirstResult = accountFirstResult + accountPageSize;
				accountRequestParams.remove("firstResult");
				accountRequestParams.put("firstResult", String.valueOf(accountFirstResult));
				HttpUtils.request("mobileApp/queryListView", accountRequestParams, new JsonResponseHandler(){
					@Override
					public void onSuccess(String response) {
						//异常检测
						if(JsonUtils.hasError(new String(response))){
							ToastUtils.showToast(AccountContactListActivity.this, JsonUtils.getErrorMessage(response,""));
						}else{
							//解析数据
							DynamicAccountExpandableListViewJsonEntity latestData = parseAccountList(new String(response));
							accountList.addAll(latestData.getData());
							// putAll merges the new page's contact lists; an accountId already
							// present is overwritten by the newer list.
							accountContacts.putAll(latestData.getContacts());
							Collections.sort(accountList, new FieldComparator("accountName"));
							accountAdapter.setNewData(accountList, accountContacts);
							finishAccountRefresh();
						}
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * 解析联系人列表数据
	 * @param data response数据
	 * @return 联系人列表实体
	 */
	private DynamicListViewJsonEntity parseContactList(String data){
		// The anonymous TypeToken subclass captures the target type that Gson maps the response
		// onto.
		Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		return gson.fromJson(data, type);
	}
	
	/**
	 * 解析公司列表数据
	 * @param data response数据
	 * @return 公司列表实体
	 */
	private DynamicAccountExpandableListViewJsonEntity parseAccountList(String data){
		Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		return gson.fromJson(data, type);
	}
	
	/**
	 * 自定义分页适配器
	 */
	class CustomPagerAdapter extends PagerAdapter {
		List<View> pageViews = null;
		public CustomPagerAdapter(List<View> pageViews) {
			// With a null or empty list the error is logged and pageViews stays null;
			// initViewPager always passes the two pages.
			if(pageViews == null || pageViews.size() == 0){
				LogUtils.logError("CustomizedPageAdapter", "Init error, no views!");
				return;
			}
			this.pageViews = pageViews;
		}
		@Override
		public int getCount() {
			return pageViews.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// An identity check suffices because instantiateItem returns the page view itself as
			// its key.
			return arg0 == arg1;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are only attached and detached, never recreated, so each list keeps its
			// adapter and data when swiped off screen.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	};
	
	/**
	 * 页面切换事件处理类
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				highlightContactTab();
				break;
			case 1:
				highlightAccountTab();
				break;
			default:
				break;
			}
			currentPage = position;
			// currentEntityName and the title text follow the selected page; these are what the
			// search button sends and the header shows.
			currentEntityName = (currentPage == 0)? contactEntityName: accountEntityName;
			entityNameView.setText((currentPage == 0)? LocaleStrings.getString("contact"): LocaleStrings.getString("account"));
		}
	}
	
	/**
	 * tab点击事件处理类
	 */
	class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tab clicks do nothing until the first contact load has built the pager.
			if(viewPager == null){
				return;
			}
			// Clicking the tab already shown returns early; otherwise currentPage is set before
			// setCurrentItem, and onPageSelected then updates highlight and title.
			if(v.equals(contactTab)){
				if(currentPage == 0){
					return;
				} else {
					currentPage = 0;
					viewPager.setCurrentItem(currentPage);
				}
			} else if(v.equals(accountTab)){
				if(currentPage == 1){
					return;
				} else {
					currentPage = 1;
					viewPager.setCurrentItem(currentPage);
				}
			}
		}
	}
	
	/**
	 * 改变tab背景颜色，突出联系人tab
	 */
	private void highlightContactTab() {
		contactTabBackground.setColor(Color.GRAY);
		contactTab.setBackgroundDrawable(contactTabBackground);
		// -1 is the ARGB int 0xFFFFFFFF, opaque white, used for the unselected tab while the
		// selected one is grey.
		accountTabBackground.setColor(-1);
		accountTab.setBackgroundDrawable(accountTabBackground);
	}
	
	/**
	 * 改变tab背景颜色，突出公司tab
	 */
	private void highlightAccountTab() {
		accountTabBackground.setColor(Color.GRAY);
		accountTab.setBackgroundDrawable(accountTabBackground);
		contactTabBackground.setColor(-1);
		contactTab.setBackgroundDrawable(contactTabBackground);
	}
	
	/**
	 * GroupClick事件处理类
	 */
	class AccountGroupClickListener implements ItemClickListener {
		@Override
		public void onClick(View v, Map<String, String> data) {
			// indexOf compares maps by equals, so the group position is that of the first account
			// row with the same contents.
			int groupPosition = accountList.indexOf(data);
			// Looks up this account's contacts by accountId; when the list is empty a toast is
			// shown instead of expanding.
			List<Map<String, String>> contacts = accountContacts.get(data.get("accountId"));
			if(contacts.size() > 0){
				if (accountExpandableListView.isGroupExpanded(groupPosition)) {
					accountExpandableListView.collapseGroup(groupPosition);
		        } else {
		        	accountExpandableListView.expandGroup(groupPosition);
		        }
			} else {
				ToastUtils.showToast(v.getContext(), LocaleStrings.getString("noRelatedContact"));
			}
		}
	}

	
	/**
	 * Set by create-menu case 2 and read back when the camera returns.
	 */
	Uri cameraImageUri = null;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result the MediaStore entry created for the capture is queried, and the string
        // at column index 1 of its first row is passed as the image path to VCardInfoActivity.
        if(resultCode==Activity.RESULT_OK){
            Cursor cursor = getContentResolver().query(cameraImageUri, null, null, null, null);

            cursor.moveToFirst();
            String path = cursor.getString(1);
            Intent intent = new Intent(this,VCardInfoActivity.class);
            intent.putExtra("path", path);
            startActivity(intent);
        }
    }
	
}
