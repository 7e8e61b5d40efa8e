/*
 * Lets the user pick either a contact or an account (customer) from two server-backed lists, shown
 * as the two pages of a ViewPager, and returns the choice to the calling activity. Startup runs as
 * a chain. onCreate loads the first contact page, and that success handler builds the account view
 * and loads accounts. The account success handler then installs both page views in the pager, so
 * the pager gets its adapter only after both first loads succeed. Typed search, side-bar letter
 * taps, pull-to-refresh and load-more all post to the same queryListView endpoint, with paging
 * offsets kept in fields. The quickCodeMode flag decides whether refresh and load-more resend the
 * letter-filter parameters or the ordinary ones. An optional byAccountId extra narrows every
 * contact query to one account.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.SideBar.SideBarTouchListener;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.ClearEditText;
import com.velnorel.privatization.widget.GoogleIconTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactOrAccountActivity extends BaseActivity implements XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {

	/**
	 * Tracks which entity the visible page lists. onCreate and onPageSelected keep it in step with
	 * pagerIndex.
	 */
	private String currentEntityName = contactEntityName;
	/**
	 * 0 means the contact page and 1 the account page. It starts from the pagerIndex extra,
	 * changes on tab taps and page swipes, and setupViewPager opens the pager at this index.
	 */
	private int pagerIndex = 0;

	private static String contactEntityName = "Contact";
	/**
	 * Offset and page size of the ordinary contact query. Each load-more adds contactMaxResults to
	 * the offset, so pages start at 0, 20, 40 and so on, and refresh resets the offset to 0.
	 */
	private int contactFirstResult = 0;
	private int contactMaxResults = 20;
	/**
	 * Value of the selectfromActivity extra. The item click listeners set in this class return a
	 * result only when it equals TestActivity; for any other value, including null, those
	 * listeners do nothing.
	 */
	private String sourceActivity;
	/**
	 * Default criteria that match every row (1=1), sorted by name, used for the first contact
	 * load.
	 */
	private static String contactCriteria = "(1=1) order by contactName asc ";
	/**
	 * Requested fields joined with @@@. In the returned rows, accountId holds the account name and
	 * accountId-value holds its id, as the contact click listener reads them.
	 */
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone";

	private RelativeLayout titleLayout;
	private LinearLayout footerLayout;
	private ImageView backBtn;
	private ImageView searchBtn;
	private ImageView createBtn;
	private TextView entityNameView;
	private TextView fastPositionView;
	private RelativeLayout contactTabLayout;
	private RelativeLayout accountTabLayout;
	private TextView contactUnderline;
	private TextView accountUnderline;
	private ViewPager viewPager;
	private ClearEditText searchEditText;
	private View contactListLayoutView;
	private View accountListLayoutView;
	private XListView contactListView;
	private SideBar contactSideBar;
	private Runnable searchRunnable;
	private Handler handler;
	private AccountListAdapter accountListAdapter;

	private Uri photoUri = null;
	/**
	 * Rows currently behind the contact list. The first load, a search, a letter filter and a
	 * refresh replace it; load-more appends to it.
	 */
	private List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();

	/**
	 * Kept across calls, so onRefresh and onLoadMore resend the criteria last set by queryContacts
	 * and change only firstResult.
	 */
	private RequestParams contactParams = new RequestParams();

	/**
	 * Pager pages, filled by setupViewPager: index 0 is the contact view and index 1 the account
	 * view.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private XExpandableListView accountExpandableListView;
	private SideBar accountSideBar;
	/**
	 * Contacts of each account, keyed by accountId, as returned with the account rows.
	 * AccountGroupClickListener checks it before expanding a group.
	 */
	private Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();
	private List<Map<String, String>> accountList = new ArrayList<Map<String, String>>();

	private GradientDrawable leftLabelBg;
	private GradientDrawable rightLabelBg;
	
	private DynamicListViewAdapter contactListAdapter;
	/**
	 * String.format pattern in which %% yields a literal %. With keyword ab it becomes
	 * ((contactName like '%ab%') or (quickCode like '%ab%')) order by contactName asc.
	 */
	private String contactSearchCriteria = " ((contactName like '%%%s%%') or (quickCode like '%%%s%%')) order by contactName asc ";
	/**
	 * Takes the same keyword three times. With ab it becomes (accountName like '%ab%') or
	 * (shortName like '%ab%') or (quickCode like '%ab%') order by accountName asc.
	 */
	private String accountSearchCriteria = " (accountName like '%%%s%%') or (shortName like '%%%s%%') or (quickCode like '%%%s%%') order by accountName asc ";

	private static String accountEntityName = "Account";
	private int accountFirstResult = 0;
	private int accountMaxResults = 20;
	private static String accountCriteria = "(1=1) order by accountName asc";
	private static String accountFieldNames = "accountName";
	
	/**
	 * Stays empty unless the byAccountId extra is present. When it is set, withAccountRestriction
	 * prefixes every contact criteria with it.
	 */
	private String accountId="";
	
	/**
	 * Ordinary and letter-filter requests have separate parameter sets, so switching modes leaves
	 * the other mode's criteria and offset intact for later refresh or load-more.
	 */
	private RequestParams accountParams = new RequestParams();
	private RequestParams quickCodeContactParams = new RequestParams();
	private RequestParams quickCodeAccountParams = new RequestParams();

	/**
	 * Letter-filter offsets and page sizes. queryByQuickCode resets the offset to 0, load-more
	 * advances it by one page and refresh resets it again.
	 */
	private int quickContactFirstResult = 0;
	private int quickContactMaxResults = 20;
	private int quickAccountFirstResult = 0;
	private int quickAccountMaxResults = 20;
	/**
	 * Empty for ordinary queries and quickCodeFilter after a side-bar letter tap. One flag covers
	 * both lists, and a typed search sets it back to empty.
	 */
	private String quickCodeMode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_contact_list_activity);

		// Decides whether item clicks return a result; see the click listeners in queryContacts
		// and queryAccounts.
		sourceActivity = getIntent().getStringExtra("selectfromActivity");
		if(getIntent().hasExtra("byAccountId")){
			accountId=getIntent().getStringExtra("byAccountId");
		}
		// Picks the tab underline, title and hint applied below, and the page setupViewPager opens
		// later. A missing extra means 0, the contact page.
		pagerIndex = getIntent().getIntExtra("pagerIndex", 0);
		// Created in onCreate, so it posts to the UI thread's looper. It drives the 400 ms search
		// debounce and the 1000 ms refresh and load-more delays.
		handler = new Handler();

		// Must run before the listener and tab setup below, which use the views it assigns.
		bindViews();

		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);

		leftLabelBg = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);
		rightLabelBg = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);

		if (pagerIndex == 0) {
			showContactTab();
			currentEntityName = contactEntityName;
			entityNameView.setText(LocaleStrings.getString("contact"));
			searchEditText.setHint(LocaleStrings.getString("searchByContactName"));
		} else if (pagerIndex == 1) {
			showAccountTab();
			currentEntityName = accountEntityName;
			entityNameView.setText(LocaleStrings.getString("account"));
			searchEditText.setHint(LocaleStrings.getString("searchByCustomerName"));
		}

		TabClickListener tabListener = new TabClickListener();
		contactTabLayout.setOnClickListener(tabListener);
		accountTabLayout.setOnClickListener(tabListener);

		// 创建view
		contactListLayoutView = getLayoutInflater().inflate(R.layout.account_contact_list_activity_contact_list_layout_view, null);
		// The contact page is inflated without a parent and is added to the pager only later, by
		// ViewListPagerAdapter. The list view must exist before initContactSideBar and
		// queryContacts use it.
		contactListView = (XListView) contactListLayoutView.findViewById(R.id.account_contact_list_activity_contact_listview);
		// 创建联系人侧边栏
		initContactSideBar();
		// 加载联系人
		queryContacts(false, contactCriteria);

		setupSearchBox();
	}

	/**
	 * Focuses the search box, asks for the soft keyboard and installs a debounced search that
	 * re-queries both lists with the typed text.
	 */
	private void setupSearchBox() {
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, 0);

		// Focus is restored on every touch. Returning false lets the edit text still handle the
		// touch itself.
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchEditText.setFocusable(true);
				searchEditText.setFocusableInTouchMode(true);
				searchEditText.requestFocus();
				return false;
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Cancels the still-pending search, so fast typing sends only one query, 400 ms
				// after the last change.
				if (searchRunnable != null && handler != null) {
					handler.removeCallbacks(searchRunnable);
				}

				handler.postDelayed((searchRunnable = new Runnable() {
					@Override
					public void run() {
						// 单引号转义后再拼入查询条件
						final String keyword = s.toString().replace("'", "''");
						// A typed search leaves letter-filter mode, so later refresh and load-more
						// use contactParams and accountParams, which now carry this search.
						quickCodeMode = "";
						// 初始第一个结果是0
						contactFirstResult = 0;
						// 重新构造查询参数
						final String searchCriteria = String.format(contactSearchCriteria, keyword, keyword);
						// search contact list
						queryContacts(true, searchCriteria);

						// 初始第一个结果是0
						accountFirstResult = 0;
						// 重新构造查询参数
						final String accountSearchCriteria2 = String.format(accountSearchCriteria, keyword,
								keyword, keyword);
						// search Customer list
						queryAccounts(true, accountSearchCriteria2);
					}
				}), 400);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.account_contact_list_activity_title_layout_back_btn:
			finish();
			break;
		case R.id.account_contact_list_activity_title_layout_search_btn:
			titleLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Looks up the views and shapes the picker screen. It hides the footer, the create and search
	 * buttons and the plain title, shows the search box and the select title, and hides the two
	 * fixed list containers in favour of the pager.
	 */
	private void bindViews() {
		backBtn = (ImageView) findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
		footerLayout = (LinearLayout) findViewById(R.id.account_contact_list_activity_footer);
		footerLayout.setVisibility(View.GONE);
		entityNameView = (TextView) findViewById(R.id.account_contact_list_activity_title_layout_entity_name);
		TextView selectEntityNameView = (TextView) findViewById(R.id.account_contact_list_activity_title_select_entity_name);
		entityNameView.setVisibility(View.GONE);
		selectEntityNameView.setVisibility(View.VISIBLE);
		selectEntityNameView.setText(LocaleStrings.getString("selectCustomerOrContact"));
		titleLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_title_layout);
		contactTabLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
		accountTabLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_account);
		contactUnderline = (TextView) findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);
		accountUnderline = (TextView) findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);
		viewPager = (ViewPager) findViewById(R.id.account_contact_list_activity_viewpager);
		createBtn = (ImageView) findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
		createBtn.setVisibility(View.GONE);
		// Searched inside titleLayout, so titleLayout must be assigned first, as it is a few lines
		// above.
		searchBtn = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);
		searchBtn.setVisibility(View.GONE);
		searchEditText = (ClearEditText) findViewById(R.id.account_contact_list_activity_search);
		searchEditText.setVisibility(View.VISIBLE);
		fastPositionView = (TextView) findViewById(R.id.account_contact_list_activity_fast_position_name);

		RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_account_viewpager);
		RelativeLayout contactLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_contact_viewpager);
		viewPager.setVisibility(View.VISIBLE);
		accountLayout.setVisibility(View.GONE);
		contactLayout.setVisibility(View.GONE);

	}


	/**
	 * Sends one contact page for the given criteria at the current contactFirstResult. On success
	 * it builds a new contact adapter; on the first, non-search load it also continues the startup
	 * chain through initAccountView.
	 */
	private void queryContacts(final boolean isSearch, String criteria) {
		
		contactListView.setPullRefreshEnable(true);
		contactListView.setPullLoadEnable(true);
		// 设置监听--重要点
		contactListView.setXListViewListener(this);

		
		contactParams.put("firstResult", String.valueOf(contactFirstResult));
		contactParams.put("maxResults", String.valueOf(contactMaxResults));
		contactParams.put("entityName", contactEntityName);
		contactParams.put("fieldNames", contactFieldNames);
		// Stored in contactParams, so refresh and load-more repeat this exact criteria until the
		// next queryContacts call.
		contactParams.put("criteria", withAccountRestriction(criteria));

		HttpUtils.post("mobileApp/queryListView", contactParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// On an error response only a toast appears; the current adapter stays,
						// and on startup the account view and pager are never built.
						if (JsonUtils.isErrorResponse(response)) {
							ToastUtils.showToast(
									SelectContactOrAccountActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.info("contactListData", response);
							DynamicListViewJsonEntity jsonEntity = JsonUtils
									.parseListViewEntity(response);
							contactList = jsonEntity.getData();
							// A page shorter than contactMaxResults means no more rows. For
							// example, 12 rows turns load-more off, while exactly 20 leaves it on.
							if (contactList.size() < contactMaxResults) {
								contactListView.disableLoadMore();
							}
							// Sorts the parsed rows by contactName before they reach the adapter.
							Collections.sort(jsonEntity.getData(),
									new FieldComparator("contactName"));

							// A new adapter is built on every call, searches included, so the
							// click listener below is attached again each time.
							contactListAdapter = new DynamicListViewAdapter(
									SelectContactOrAccountActivity.this,
									jsonEntity, "ContactDLV$",
									R.layout.account_contact_list_activity_contact_listview_item_view,"contactName",
									"ContactDLV$tvSortLetter");
							contactListAdapter.setOnItemClickListener(new ItemClickListener() {
								
								@Override
								public void onClick(View v, Map<String, String> data) {
									
									// Only a TestActivity caller gets a result. It receives the
									// contact id and name, the account id (accountId-value) and
									// name (accountId), and pageStatus onlyContact, and then the
									// activity closes.
									if (sourceActivity != null && "TestActivity".equals(sourceActivity)) {
									String contactId = data.get("contactId");
									String contactName = data.get("contactName");
									String accountId = data.get("accountId-value");
									String accountName = data.get("accountId");
									Intent intent = new Intent();
									intent.putExtra("contactId", contactId);
									intent.putExtra("contactName", contactName);
									intent.putExtra("accountId", accountId);
									intent.putExtra("accountName", accountName);
									intent.putExtra("pageStatus", "onlyContact");
									setResult(RESULT_OK, intent);
									finish();
									}
								}
							});
							contactListView.setAdapter(contactListAdapter);

							// Only the startup load goes on to the account view; searches stop
							// here.
							if (!isSearch) {
								// 初始化客户视图
								initAccountView();
							}
						}
					}
				});
	}

	/**
	 * 初始化客户视图
	 */
	private void initAccountView() {
		// 创建客户列表布局
		accountListLayoutView = getLayoutInflater().inflate(
				R.layout.account_contact_list_activity_account_list_layout_view, null);

		// Inflated without a parent, because the pager adds it later. Once this field is set,
		// queryAccounts skips its own inflation.
		accountExpandableListView = (XExpandableListView) accountListLayoutView
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// 创建客户侧边栏
		initAccountSideBar();
		// 获取客户数据
		queryAccounts(false, accountCriteria);
	}
	

	/**
	 * 创建客户侧边栏
	 */
	private void initAccountSideBar() {
		accountSideBar = (SideBar) accountListLayoutView
				.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		// Both side bars are handed the same fastPositionView.
		accountSideBar.setTextView(fastPositionView);

		accountSideBar
				.setOnTouchingLetterChangedListener(new SideBarTouchListener() {

					@Override
					public void onTouchingLetterChanged(String code) {
						// A letter tap puts both lists into letter-filter mode, so later refresh
						// and load-more on either list use the quickCode parameters, although only
						// accounts are re-queried here.
						quickCodeMode = "quickCodeFilter";
						queryByQuickCode(code, accountEntityName);
					}
				});

	}
	
	/**
	 * Same as the account side bar but filters contacts. contactListLayoutView must be inflated
	 * first, which onCreate does before calling this.
	 */
	private void initContactSideBar() {
		contactSideBar = (SideBar) contactListLayoutView
				.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(fastPositionView);

		contactSideBar
				.setOnTouchingLetterChangedListener(new SideBarTouchListener() {

					@Override
					public void onTouchingLetterChanged(String code) {
						quickCodeMode = "quickCodeFilter";
						queryByQuickCode(code, contactEntityName);
					}
				});

	}

	/**
	 * 查询客户数据
	 */
	private void queryAccounts(final boolean isSearch, String criteria) {
		// A search can arrive before initAccountView has run. In that case the account view is
		// built here, so the request has a list to fill.
		if (accountExpandableListView == null) {
			accountListLayoutView = getLayoutInflater().inflate(
					R.layout.account_contact_list_activity_account_list_layout_view, null);
			accountExpandableListView = (XExpandableListView) accountListLayoutView
					.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
			

			// 创建客户侧边栏
			initAccountSideBar();
		}
		
		// Hides the built-in group arrow; groups open and close through the contacts badge click
		// handled by AccountGroupClickListener.
		accountExpandableListView.setGroupIndicator(null);
		accountExpandableListView.setChildDivider(SelectContactOrAccountActivity.this.getResources().getDrawable(
				R.drawable.expandableListViewChildDivider));
		
		accountExpandableListView.setPullRefreshEnable(true);
		accountExpandableListView.setPullLoadEnable(true);
		// 设置监听--重要点
		accountExpandableListView.setXListViewListener(this);

		accountParams.put("firstResult", String.valueOf(accountFirstResult));
		accountParams.put("maxResults", String.valueOf(accountMaxResults));
		accountParams.put("entityName", accountEntityName);
		accountParams.put("fieldNames", accountFieldNames);
		// Account criteria are not passed through withAccountRestriction, so byAccountId narrows
		// contacts only.
		accountParams.put("criteria", criteria);

		HttpUtils.post("mobileApp/queryListView", accountParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isErrorResponse(response)) {
							ToastUtils.showToast(
									SelectContactOrAccountActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.info("response", response);
							DynamicAccountExpandableListViewJsonEntity jsonEntity = JsonUtils
									.parseAccountExpandableListViewEntity(response);
							accountList = jsonEntity.getData();
							// Same end-of-data test as for contacts: fewer than 20 rows turns
							// load-more off.
							if (accountList.size() < accountMaxResults) {
								accountExpandableListView.disableLoadMore();
							}
							// The contacts map from this response replaces the whole field.
							accountContacts = jsonEntity.getContacts();
							
							Collections.sort(jsonEntity.getData(),
									new FieldComparator("accountName"));

							OnGetViewListener onGetViewListener = new OnGetViewListener() {
								@Override
								public void onGetView(int position,
										View itemView, ViewGroup parent,
										Map<String, String> data) {
									GoogleIconTextView contactCountBadge = (GoogleIconTextView) itemView
											.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);

								}
							};

							// 设置客户适配器
							accountListAdapter = new AccountListAdapter(
									SelectContactOrAccountActivity.this,
									jsonEntity, "AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"accountName", "AccountDLV$tvSortLetter");

							// Clicks on the contacts badge inside a row go to
							// AccountGroupClickListener. The key is the badge's view name with the
							// AccountDLV$ prefix.
							Map<String, ItemClickListener> clickListeners = new HashMap<String, ItemClickListener>();
							clickListeners.put(
									"AccountDLV$account_contact_list_activity_account_list_contacts",
									new AccountGroupClickListener());

							accountListAdapter
									.setOnGetViewListener(onGetViewListener);
							accountListAdapter.setViewClickListeners(clickListeners);
							
							 accountListAdapter.setAccountItemClickListener(new AccountItemClickListener());
							 
							accountListAdapter.setOnItemClickListener(new ItemClickListener() {
								
								@Override
								public void onClick(View v, Map<String, String> data) {
									// Only a TestActivity caller gets a result: account id and
									// name with pageStatus onlyAccount, and then the activity
									// closes.
									if (sourceActivity != null && "TestActivity".equals(sourceActivity)) {
										String accountId = data.get("accountId");
										String accountName = data.get("accountName");
										Intent intent = new Intent();
										intent.putExtra("accountId", accountId);
										intent.putExtra("accountName", accountName);
										intent.putExtra("pageStatus", "onlyAccount");
										setResult(RESULT_OK, intent);
										finish();
									}
								}
							});

							accountExpandableListView
									.setAdapter(accountListAdapter);

							// Only the startup load installs the pager. By then both page views
							// exist, since this is reached through queryContacts and
							// initAccountView.
							if (!isSearch) {
								// 创建ViewPager
								setupViewPager();
							}
						}
					}
				});
	}

	/**
	 * 创建ViewPager
	 */
	private void setupViewPager() {
		// 创建联系人和客户布局视图
		pageViews.add(contactListLayoutView);
		// The order fixes the index mapping, with page 0 for contacts and page 1 for accounts, and
		// it must match pagerIndex, TabClickListener and onPageSelected.
		pageViews.add(accountListLayoutView);
		// 设置适配器
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		// 设置滑动监听
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// 设置当前显示的Page页
		viewPager.setCurrentItem(pagerIndex);

	}

	/**
	 * Prefixes the criteria with an accountId equality test when accountId is non-empty, doubling
	 * any single quote in the id. Example: id A1 with (1=1) order by contactName asc gives
	 * accountId='A1' and (1=1) order by contactName asc. With an empty id the criteria comes back
	 * unchanged.
	 */
	private String withAccountRestriction(String criteria) {
		if (!StringUtils.isEmpty(accountId)) {
			return "accountId='" + accountId.replace("'", "''") + "' and " + criteria;
		}
		return criteria;
	}

	/**
	 * 根据快捷码筛选
	 */
	private void queryByQuickCode(final String letter, final String entityName) {
		// Both branches replace this with the stored parameter set, so onRefresh and onLoadMore
		// later resend the same letter filter.
		RequestParams params = new RequestParams();

		// Each tap resets that entity's filter offset to 0 and rebuilds its criteria. The other
		// entity's filter parameters are left untouched.
		if (entityName.equals(accountEntityName)) {
			// 重置导航栏刷新
			quickAccountFirstResult = 0;
			quickCodeAccountParams.put("firstResult",
					String.valueOf(quickAccountFirstResult));
			quickCodeAccountParams
					.put("maxResults", String.valueOf(quickAccountMaxResults));
			quickCodeAccountParams.put("entityName", entityName);
			quickCodeAccountParams.put("fieldNames", accountFieldNames);
			// # selects codes starting with a digit 0 to 9. Any other value L gives quickCode like
			// 'L%', for example B gives (quickCode like 'B%') order by accountName asc.
			if ("#".equals(letter)) {
				String criteria = "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%'"
						+ " or quickCode like '3%' or quickCode like '4%' or quickCode like '5%'"
						+ " or quickCode like '6%' or quickCode like '7%' or quickCode like '8%'"
						+ " or quickCode like '9%') order by accountName asc";
				quickCodeAccountParams.put("criteria", criteria);
			} else {
				String criteria = "(quickCode like '" + letter
						+ "%') order by accountName asc";
				quickCodeAccountParams.put("criteria", criteria);
			}
			params = quickCodeAccountParams;
		} else {
			// 重置导航栏刷新
			quickContactFirstResult = 0;
			quickCodeContactParams.put("firstResult",
					String.valueOf(quickContactFirstResult));
			quickCodeContactParams
					.put("maxResults", String.valueOf(quickContactMaxResults));
			quickCodeContactParams.put("entityName", entityName);
			quickCodeContactParams.put("fieldNames", contactFieldNames);
			if ("#".equals(letter)) {
				String criteria = "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%'"
						+ " or quickCode like '3%' or quickCode like '4%' or quickCode like '5%'"
						+ " or quickCode like '6%' or quickCode like '7%' or quickCode like '8%'"
						+ " or quickCode like '9%') order by contactName asc";
				// Letter filters on contacts also keep the byAccountId restriction.
				quickCodeContactParams.put("criteria", withAccountRestriction(criteria));
			} else {
				String criteria = "(quickCode like '" + letter
						+ "%') order by contactName asc";
				quickCodeContactParams.put("criteria", withAccountRestriction(criteria));
			}
			params = quickCodeContactParams;
		}
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					public void onSuccess(String response) {
						if (JsonUtils.isErrorResponse(response)) {
							ToastUtils.showToast(
									SelectContactOrAccountActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							LogUtils.info("contactListDataFromQuickCode", response);
							// Contact results go into the existing contact adapter. Account
							// results replace accountList and the contacts map, then every group
							// is collapsed.
							if (entityName.equals(contactEntityName)) {
								DynamicListViewJsonEntity jsonEntity = JsonUtils
										.parseListViewEntity(response);
								List<Map<String, String>> orderedContactList = new ArrayList<Map<String, String>>();
								orderedContactList = jsonEntity.getData();
								contactList = orderedContactList;
								Collections.sort(jsonEntity.getData(),
										new FieldComparator("contactName"));
								if (contactList.size() < contactMaxResults) {
									contactListView.disableLoadMore();
								}
								// Reuses the adapter built in queryContacts, so its click listener
								// stays. The side bar sits in a pager page, and pages are shown
								// only after both adapters exist.
								contactListAdapter.setNewData(contactList);
							} else {
								DynamicAccountExpandableListViewJsonEntity jsonEntity = JsonUtils
										.parseAccountExpandableListViewEntity(response);
								List<Map<String, String>> orderedAccountList = new ArrayList<Map<String, String>>();
								orderedAccountList = jsonEntity.getData();
								Collections.sort(jsonEntity.getData(),
										new FieldComparator("accountName"));
								Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();
								accountContacts = jsonEntity.getContacts();

								// 为请求到的客户集合赋值
								accountList = orderedAccountList;

								SelectContactOrAccountActivity.this.accountContacts = accountContacts;
								if (accountList.size() < accountMaxResults) {
									accountExpandableListView.disableLoadMore();
								}
								accountListAdapter.setNewData(accountList,
										SelectContactOrAccountActivity.this.accountContacts);
								// Collapses every group, so a group expanded on the old data does
								// not stay open at the same position on new rows.
								for (int i = 0; i < accountList.size(); i++) {
									accountExpandableListView.collapseGroup(i);
								}
								// Only the account branch reports an empty result with a toast.
								if (accountList.size() == 0) {
									ToastUtils.showToast(
											SelectContactOrAccountActivity.this,
											LocaleStrings.getString("noRelatedCustomer"));
									accountExpandableListView.disableLoadMore();
								}
							}
						}
					}
				});

	}

	/**
	 * 显示客户TAB
	 */
	private void showAccountTab() {
		// INVISIBLE rather than GONE keeps the hidden underline's space, so the tab row does not
		// shift when switching.
		accountUnderline.setVisibility(View.VISIBLE);
		contactUnderline.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示联系人TAB
	 */
	private void showContactTab() {
		contactUnderline.setVisibility(View.VISIBLE);
		accountUnderline.setVisibility(View.INVISIBLE);
	}

	// 适配器类
	class ViewListPagerAdapter extends PagerAdapter {

		/**
		 * Holds the activity's page list. It stays null if the constructor gets a null or empty
		 * list, though setupViewPager passes two views.
		 */
		List<View> pageViews = null;

		// 初始化数据源
		public ViewListPagerAdapter(List<View> pageViews) {
			if (pageViews == null || pageViews.size() == 0) {
				LogUtils.error("CustomizedPageAdapter", "Init error, no views!");
				return;
			} else {
				this.pageViews = pageViews;
			}
		}

		// 获得size
		@Override
		public int getCount() {
			return pageViews.size();
		}

		// 是否为同一视图
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity check
			// matches a page to its view.
			return arg0 == arg1;
		}

		// 删除view
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
			// Only detaches the view from the container. The view stays in pageViews, and
			// instantiateItem adds it again when the page returns.
			arg0.removeView(pageViews.get(arg1));
			super.destroyItem(arg0, arg1, arg2);
		}

		@Override
		public Object instantiateItem(ViewGroup arg0, int arg1) {
			arg0.addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}

	/**
	 * Tab页切换监听
	 */
	class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Tapping the other tab only changes pagerIndex and the pager page; onPageSelected
			// then updates the underline, title and hint. Before setupViewPager has run the pager
			// has no adapter, so only pagerIndex changes, and setupViewPager opens that page.
			if (v.equals(contactTabLayout)) {
				if (pagerIndex != 0) {
					pagerIndex = 0;
					viewPager.setCurrentItem(pagerIndex);
				}
			} else if (v.equals(accountTabLayout)) {
				if (pagerIndex != 1) {
					pagerIndex = 1;
					viewPager.setCurrentItem(pagerIndex);
				}
			}
		}
	}

	/**
	 * 监听Page页切换
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				showContactTab();
				break;
			case 1:
				showAccountTab();
				break;
			default:
				break;
			}

			pagerIndex = index;
			// Any index other than 1 maps to contacts; the pager has only two pages.
			currentEntityName = pagerIndex == 0 ? contactEntityName : pagerIndex == 1 ? accountEntityName : contactEntityName;
			entityNameView.setText(pagerIndex == 0 ? LocaleStrings.getString("contact") : LocaleStrings.getString("account"));
			// The hint follows the page, although a typed search always re-queries both lists.
			searchEditText.setHint(pagerIndex == 0 ? LocaleStrings.getString("searchByContactName") : LocaleStrings.getString("searchByCustomerName"));
		}
	}

	/**
	 * 返回结果后打开名片详情
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On success, reads column 1 of the first row at photoUri as a file path and opens
		// VCardInfoActivity with it in the path extra.
		if (resultCode == RESULT_OK) {
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(photoUri, null, null, null, null);
			cursor.moveToFirst();

			String path = cursor.getString(1);
			final Intent intent = new Intent(SelectContactOrAccountActivity.this, VCardInfoActivity.class);
			intent.putExtra("path", path);
			startActivity(intent);
		}
	}

	/**
	 * 联系人刷新
	 */
	@Override
	public void onRefresh() {
		// Waits 1000 ms, then refetches the first contact page in the current mode and replaces
		// the list.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { // 下拉刷新时调用,在这里获取数据
				// Turns load-more back on, since an earlier short page may have turned it off;
				// this response can turn it off again.
				contactListView.enableLoadMore();

				if ("quickCodeFilter".equals(quickCodeMode)) {
					// Replacing only firstResult keeps the letter criteria set by
					// queryByQuickCode.
					quickCodeContactParams.remove("firstResult");
					quickContactFirstResult = 0;
					quickCodeContactParams.put("firstResult",
							String.valueOf(quickContactFirstResult));

					// 请求服务器查询联系人列表
					HttpUtils.post("mobileApp/queryListView",
									quickCodeContactParams,
									new JsonResponseHandler() {

										@Override
										public void onSuccess(String response) {
											if (JsonUtils
													.isErrorResponse(new String(
															response))) {
												ToastUtils
														.showToast(
																SelectContactOrAccountActivity.this,
																JsonUtils
																		.getErrorInfo(response,
																				""));
											} else {
												// Refresh and load-more parse with Gson through
												// parseContactJson, while first loads use
												// JsonUtils.parseListViewEntity.
												DynamicListViewJsonEntity jsonEntity = parseContactJson(new String(
														response));
												contactList = jsonEntity
														.getData();
												if (contactList.size() < contactMaxResults) {
													System.out
															.println("contactListData1:"
																	+ contactList);
													contactListView.disableLoadMore();
												}
												Collections
														.sort(contactList,
																new FieldComparator(
																		"contactName"));
												contactListAdapter
														.setNewData(contactList);
												// Ends the pull indicator once the new rows are in
												// the adapter.
												stopContactRefresh();
											}
										}
									});
				} else {
					// contactParams still carries the last criteria from queryContacts, a typed
					// search for example, so refresh repeats that query from offset 0.
					contactParams.remove("firstResult");
					contactFirstResult = 0;
					contactParams.put("firstResult",
							String.valueOf(contactFirstResult));

					// 请求服务器查询联系人列表
					HttpUtils.post("mobileApp/queryListView",
							contactParams, new JsonResponseHandler() {
								@Override
								public void onSuccess(String response) {
									if (JsonUtils.isErrorResponse(new String(response))) {

										ToastUtils.showToast(
												SelectContactOrAccountActivity.this,
												JsonUtils.getErrorInfo(response, ""));
									} else {
										DynamicListViewJsonEntity jsonEntity = parseContactJson(new String(
												response));
										contactList = jsonEntity.getData();
										if (contactList.size() < contactMaxResults) {
											System.out
													.println("contactListData2:"
															+ contactList);
											contactListView.disableLoadMore();
										}
										Collections.sort(contactList,
												new FieldComparator(
														"contactName"));
										contactListAdapter
												.setNewData(contactList);

										stopContactRefresh();
									}
								}
							});
				}
			}
		}, 1000);
	}

	/**
	 * Stops both the refresh and the load-more indicators, whichever one is running, and passes
	 * the current time, formatted by DateUtils2, to setRefreshTime.
	 */
	private void stopContactRefresh() {
		contactListView.stopRefresh();
		contactListView.stopLoadMore();
		contactListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * 联系人加载更多
	 */
	@Override
	public void onLoadMore() {
		// Waits 1000 ms, advances the active mode's offset by one page and appends the result.
		// With 20 per page, the first load-more asks for firstResult 20 and the second for 40.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { // 上拉加载时调用,在这里获取数据
				if ("quickCodeFilter".equals(quickCodeMode)) {
					quickContactFirstResult = quickContactFirstResult
							+ quickContactMaxResults;

					quickCodeContactParams.remove("firstResult");
					quickCodeContactParams.put("firstResult",
							String.valueOf(quickContactFirstResult));

					// 请求服务器查询联系人列表
					HttpUtils.post("mobileApp/queryListView",
									quickCodeContactParams,
									new JsonResponseHandler() {

										@Override
										public void onSuccess(String response) {
											if (JsonUtils
													.isErrorResponse(new String(
															response))) {
												ToastUtils
														.showToast(
																SelectContactOrAccountActivity.this,
																JsonUtils
																		.getErrorInfo(response,
																				""));
											} else {
												DynamicListViewJsonEntity jsonEntity = parseContactJson(new String(
														response));
												// Appends to the current rows and re-sorts the whole
												// list, so rows from a later page can land between
												// earlier ones.
												contactList
														.addAll(jsonEntity
																.getData());
												Collections
														.sort(contactList,
																new FieldComparator(
																		"contactName"));
												// The end test uses the size of the new page, not
												// the total. With 20 rows shown and 7 arriving, 7 <
												// 20 turns load-more off.
												if (jsonEntity.getData()
														.size() < contactMaxResults) {
													System.out
															.println("contactListData3:"
																	+ jsonEntity
																			.getData()
																			.size());
													contactListView.disableLoadMore();
												}
												contactListAdapter
														.setNewData(contactList);
												stopContactRefresh();
											}
										}
									});
				} else {
					// Ordinary mode advances contactFirstResult and keeps the criteria stored in
					// contactParams.
					contactFirstResult = contactFirstResult
							+ contactMaxResults;

					contactParams.remove("firstResult");
					contactParams.put("firstResult",
							String.valueOf(contactFirstResult));

					// 请求服务器查询联系人列表
					HttpUtils.post("mobileApp/queryListView",
							contactParams, new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									if (JsonUtils.isErrorResponse(new String(response))) {
										ToastUtils.showToast(SelectContactOrAccountActivity.this, JsonUtils.getErrorInfo(response, ""));
									} else {
										DynamicListViewJsonEntity jsonEntity = parseContactJson(new String(
												response));
										// Same append, end test and sort as the letter-filter
										// branch, with the ordinary offset.
										contactList.addAll(jsonEntity.getData());

										if (jsonEntity.getData().size() < contactMaxResults) {
											System.out.println("contactListData4:"
															+ jsonEntity.getData().size());
											contactListView.disableLoadMore();
										}
										Collections.sort(contactList,
												new FieldComparator(
														"contactName"));
										contactListAdapter
												.setNewData(contactList);

										stopContactRefresh();
									}
								}
							});
				}
			}
		}, 1000);
	}

	/**
	 * 客户刷新
	 */
	@Override
	public void onExpandableRefresh() {
		// Account version of onRefresh. After 1000 ms it refetches the first account page in the
		// current mode, replaces the rows and collapses every group.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { // 下拉刷新时调用,在这里获取数据
				// Turns account load-more back on before refetching; a short page in the response
				// can turn it off again.
				accountExpandableListView.enableLoadMore();
				
				if ("quickCodeFilter".equals(quickCodeMode)) {
					
					// Replacing only firstResult keeps the account letter criteria from
					// queryByQuickCode.
					quickCodeAccountParams.remove("firstResult");
					quickAccountFirstResult = 0;
					quickCodeAccountParams.put("firstResult",
							String.valueOf(quickAccountFirstResult));
					// 请求服务器查询客户列表
					HttpUtils.post("mobileApp/queryListView",
							quickCodeAccountParams, new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									if (JsonUtils.isErrorResponse(new String(response))) {
										ToastUtils.showToast(SelectContactOrAccountActivity.this, JsonUtils.getErrorInfo(response, ""));
									} else {
										DynamicAccountExpandableListViewJsonEntity jsonEntity = parseAccountJson(new String(
												response));
										accountList = jsonEntity.getData();

										if (accountList.size() < accountMaxResults) {
											System.out
													.println("accountListData1:"
															+ accountList.size());
											accountExpandableListView.disableLoadMore();
										}

										Collections.sort(accountList,
												new FieldComparator(
														"accountName"));
										accountListAdapter
												.setNewData(accountList,
														jsonEntity
																.getContacts());
										// Collapses all groups, so no group stays open on a
										// refreshed row at the same position.
										for (int i = 0; i < accountList
												.size(); i++) {
											accountExpandableListView
													.collapseGroup(i);
										}
										stopAccountRefresh();
									}
								}
							});
				} else {
					// Ordinary mode restarts at offset 0 with the criteria last stored in
					// accountParams.
					accountParams.remove("firstResult");
					accountFirstResult = 0;
					accountParams.put("firstResult",
							String.valueOf(accountFirstResult));
					// 请求服务器查询客户列表
					HttpUtils.post("mobileApp/queryListView",
							accountParams, new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									if (JsonUtils.isErrorResponse(new String(response))) {
										ToastUtils.showToast(SelectContactOrAccountActivity.this, JsonUtils.getErrorInfo(response, ""));
									} else {
										DynamicAccountExpandableListViewJsonEntity jsonEntity = parseAccountJson(new String(
												response));
										accountList = jsonEntity.getData();

										if (accountList.size() < accountMaxResults) {
											System.out
													.println("accountListData2:"
															+ accountList.size());
											accountExpandableListView.disableLoadMore();
										}
										
										Collections.sort(accountList,
												new FieldComparator(
														"accountName"));

										accountListAdapter
												.setNewData(accountList,
														jsonEntity
																.getContacts());
										for (int i = 0; i < accountList
												.size(); i++) {
											accountExpandableListView
													.collapseGroup(i);
										}
										stopAccountRefresh();
									}
								}
							});
				}
			}
		}, 1000);
	}

	/**
	 * 客户加载更多
	 */
	@Override
	public void onExpandableLoadMore() {
		// Account version of onLoadMore. After 1000 ms it advances the active offset by 20,
		// appends the rows and merges that page's contacts.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { // 上拉加载时调用,在这里获取数据
				if ("quickCodeFilter".equals(quickCodeMode)) {
					quickAccountFirstResult = quickAccountFirstResult
							+ quickAccountMaxResults;

					quickCodeAccountParams.remove("firstResult");
					quickCodeAccountParams.put("firstResult",
							String.valueOf(quickAccountFirstResult));
					// 请求服务器查询客户列表
					HttpUtils.post("mobileApp/queryListView",
									quickCodeAccountParams,
									new JsonResponseHandler() {

										@Override
										public void onSuccess(String response) {
											if (JsonUtils
													.isErrorResponse(new String(
															response))) {
												ToastUtils
														.showToast(
																SelectContactOrAccountActivity.this,
																JsonUtils
																		.getErrorInfo(response,
																				""));
											} else {
												DynamicAccountExpandableListViewJsonEntity jsonEntity = parseAccountJson(new String(
														response));
												accountList
														.addAll(jsonEntity
																.getData());

												if (jsonEntity.getData()
														.size() < accountMaxResults) {
													System.out
															.println("accountListData3:"
																	+ jsonEntity
																			.getData()
																			.size());
													accountExpandableListView.disableLoadMore();
												}
												// putAll keeps contacts of earlier accounts; an
												// accountId already present gets this page's list.
												accountContacts
														.putAll(jsonEntity
																.getContacts());
												Collections
														.sort(accountList,
																new FieldComparator(
																		"accountName"));

												// Passes the whole grown list and the merged map, so
												// the adapter shows every page loaded so far.
												accountListAdapter
														.setNewData(accountList,
																accountContacts);

												stopAccountRefresh();
											}
										}
									});
				} else {
					// With 20 per page, offsets go 20, 40 and so on until a page shorter than 20
					// turns load-more off.
					accountFirstResult = accountFirstResult + accountMaxResults;

					accountParams.remove("firstResult");
					accountParams.put("firstResult",
							String.valueOf(accountFirstResult));
					// 请求服务器查询客户列表
					HttpUtils.post("mobileApp/queryListView",
							accountParams, new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									if (JsonUtils.isErrorResponse(new String(response))) {
										ToastUtils.showToast(SelectContactOrAccountActivity.this, JsonUtils.getErrorInfo(response, ""));
									} else {
										DynamicAccountExpandableListViewJsonEntity jsonEntity = parseAccountJson(new String(
												response));
										accountList.addAll(jsonEntity.getData());
										if (jsonEntity.getData().size() < accountMaxResults) {
											System.out
													.println("accountListData4:"
															+ jsonEntity
																	.getData()
																	.size());
											accountExpandableListView.disableLoadMore();
										}

										accountContacts
												.putAll(jsonEntity.getContacts());
										Collections.sort(accountList,
												new FieldComparator(
														"accountName"));

										accountListAdapter
												.setNewData(accountList,
														accountContacts);

										stopAccountRefresh();
									}
								}
							});
				}
			}
		}, 1000);
	}

	/**
	 * Account counterpart of stopContactRefresh: it stops both indicators and sets the refresh
	 * time to now.
	 */
	private void stopAccountRefresh() {
		accountExpandableListView.stopRefresh();
		accountExpandableListView.stopLoadMore();
		accountExpandableListView.setRefreshTime(DateUtils2
				.formatDateTime(new Date()));
	}

	// 用于拼装联系人数据成DynamicListViewJsonEntity
	private DynamicListViewJsonEntity parseContactJson(String response) {
		// TypeToken gives fromJson the full type of the entity to build from the raw response.
		Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		return gson.fromJson(response, type);
	}

	/**
	 * Same Gson parse as parseContactJson, into the account entity that also carries the contacts
	 * per account.
	 */
	private DynamicAccountExpandableListViewJsonEntity parseAccountJson(
			String response) {
		Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		return gson.fromJson(response, type);
	}
	
	/**
	 * Opens or closes the group of the row whose contacts badge was clicked. If that account has
	 * no contacts in accountContacts, it shows noRelatedContact instead.
	 */
	class AccountGroupClickListener implements ItemClickListener{
		@Override
		public void onClick(View contactLayoutView, Map<String, String> data) {
			int position = 0;
			// Finds the group position by looking up the clicked row in accountList with indexOf,
			// which compares maps with equals.
			position = accountList.indexOf(data);
			List<Map<String, String>> accountContactList = accountContacts.get(data.get("accountId"));
			// A null or empty contact list for the account leads to the toast branch, so an
			// account with no contacts never expands.
			if (null != accountContactList && accountContactList.size() > 0) {
				if (accountExpandableListView.isGroupExpanded(position)) {
					accountExpandableListView.collapseGroup(position);
				}else{
					accountExpandableListView.expandGroup(position);
				}
			}else{
				ToastUtils.showToast(contactLayoutView.getContext(), LocaleStrings.getString("noRelatedContact"));
			}
		}
	}
}
