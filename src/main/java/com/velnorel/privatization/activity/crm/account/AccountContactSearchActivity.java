/*
 * Drives a combined contact and account search screen: it shows one of two server-backed lists,
 * fills them from the queryListView endpoint, filters them as the user types, and keeps a short
 * per-user history of opened records. Start-up is chained: onCreate asks for storage permission
 * and calls loadContacts, whose success handler builds the contact adapter and calls loadAccounts.
 * That handler builds the account adapter and calls switchToContact or switchToAccount, which set
 * the search hint and show saved history. Typing is debounced into runSearch, which gets a
 * criteria string from the server or builds one locally, then queryContacts or queryAccounts
 * pushes the results into the existing adapters. entityName, the two adapters and the list and
 * contact-map fields are shared by all these steps.
 */
package com.velnorel.privatization.activity.crm.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.eventhistory.AccountSearchHistoryStore;
import com.velnorel.privatization.eventhistory.ContactSearchHistoryStore;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.ClearEditText;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：联系客户搜索
 */
public class AccountContactSearchActivity extends BaseActivity {
	/**
	 * Field lists are joined with "@@@" and sent as fieldNames, so the contact query asks for four
	 * columns and the account query for one.
	 */
	private static String accountFields = "accountName";
	private static String contactFields = "contactName@@@accountId@@@mobilePhone@@@phone";
	private static String accountSortField = "accountName";
	private static String contactSortField = "contactName";
	/**
	 * Sent as the criteria for the first loads and whenever the keyword is cleared; as an
	 * expression it is never true.
	 */
	private static String initialCriteria = "1=0";

	/**
	 * Either "Contact" or "Account"; every branch that picks a list, an endpoint entity or a
	 * history store compares against these two exact strings.
	 */
	private String entityName;
	/**
	 * Reused for every contact query; each call overwrites all five keys, so no value from an
	 * earlier search is left behind.
	 */
	private RequestParams contactParams = new RequestParams();
	private RequestParams accountParams = new RequestParams();

	private XListView contactListView;
	private XExpandableListView accountListView;
	private LinearLayout entitySwitchWidget;
	private TextView accountContactFlagTxt;
	private ClearEditText searchBox;
	private FrameLayout contactInfo;
	private FrameLayout accountInfo;

	/**
	 * Paging values are fixed in the shown code, because pull-to-load is turned off, so each query
	 * fetches rows 0 to 49 only.
	 */
	private int firstResult = 0;
	private int maxResults = 50;
	private int accountFirstResult = 0;
	private int accountMaxResults = 50;

	private DynamicListViewAdapter contactAdapter;
	private List<Map<String, String>> accountListData = new ArrayList<Map<String, String>>();
	/**
	 * Contacts of each account keyed by accountId; the group-toggle listener and the row binder
	 * look up a row's contacts here.
	 */
	private Map<String, List<Map<String, String>>> accountListContactData = new HashMap<String, List<Map<String, String>>>();
	private List<Map<String, String>> contactListData = new ArrayList<Map<String, String>>();
	private AccountListAdapter accountAdapter;
	private ContactSearchHistoryStore contactHistoryStore;
	private AccountSearchHistoryStore accountHistoryStore;
	/**
	 * User id without dashes, appended to the history table names so each user gets separate
	 * tables.
	 */
	private String accountContactUserId;

	private Map<String, String> actionMap;
	private ArrayList<String> dialogItemList;
	private View accountFooterView;

	private TextView accountClearHistoryTxt, contactClearHistoryTxt;

	private View contactFooterView;

	/**
	 * Created on the UI thread, so the debounced search runs on that thread and may touch views
	 * directly.
	 */
	private Handler debounceHandler = new Handler();
	private Runnable filterTask;

	private List<Map<String, String>> contactAllData = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> accountAllData = new ArrayList<Map<String, String>>();
	private Map<String, List<Map<String, String>>> accountAllContactData = new HashMap<>();

	// 本地存储权限
	private boolean permissionGranted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 绑定主布局
		setContentView(R.layout.account_contact_search_activity_layout);
		// Must be set before any history SQL runs, since the table names are built from it.
		accountContactUserId = WiseApplication.getUserId().replace("-", "");

		// When the permission is already granted the stores are created at once; otherwise they
		// are created later in onRequestPermissionsResult, and until then every history path is
		// skipped through permissionGranted.
		if (checkStoragePermission(this, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 901)) {
			permissionGranted = true;
			initSearchHistory();
		}

		// Views must be bound before the entity extra is applied below, because that step sets
		// text and visibility on them.
		bindViews();
		bindEntitySelector();

		setupSearchBox();

		// A missing or empty "entity" extra falls back to the contact search.
		String entity = getIntent().getStringExtra("entity");
		if (entity != null && !entity.equals("")) {
			entityName = entity;
		} else {
			entityName = "Contact";
		}

		if (entityName.equals("Contact")) {
			accountContactFlagTxt.setText(LocaleStrings.getLocalized("contact"));
			contactInfo.setVisibility(View.VISIBLE);
			accountInfo.setVisibility(View.INVISIBLE);
		} else if (entityName.equals("Account")) {
			accountContactFlagTxt.setText(LocaleStrings.getLocalized("account"));
			accountInfo.setVisibility(View.VISIBLE);
			contactInfo.setVisibility(View.INVISIBLE);
		}
		// Starts the chain that builds both adapters; the account load and the switch to the
		// chosen list only happen after this request succeeds.
		loadContacts(initialCriteria);

		// switchToContact or switchToAccount calls this again once both lists load, so the hint
		// may be requested twice at start-up.
		loadDefaultSearchFields();
	}

	/**
	 * Returns true below API 23 or when the single permission argument is granted; otherwise it
	 * asks for the whole array and returns false, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	public static boolean checkStoragePermission(Activity activity, String[] permissions, String permission, int requestCode) {
		boolean flag = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				flag = false;
				// The request dialog is shown whenever the permission is missing; after "don't ask
				// again" the platform reports a denial without prompting.
				ActivityCompat.requestPermissions(activity,
						permissions,
						requestCode);
			}
		}
		return flag;
	}


	/**
	 * Builds the search box hint from the labels the server returns for the current entity, joined
	 * by "/" after the localized search word. Labels "Name" and "Phone" give the localized word, a
	 * space, then "Name/Phone". An error response shows a toast; an empty list leaves the old
	 * hint.
	 */
	private void loadDefaultSearchFields() {
		RequestParams searchParams = new RequestParams();
		searchParams.put("entityName", entityName);
		com.velnorel.privatization.utils.HttpUtils.post("mobileApp/getDefaultSearchFields",
				searchParams, new JsonResponseHandler() {

					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(AccountContactSearchActivity.this, JsonUtils.getErrorMessage(response));

						} else {
							List<Map<String, String>> response_map = JsonUtils
									.<List<Map<String, String>>>parseJson(response, new TypeToken<List<Map<String, String>>>() {
											}
									);
							if (response_map != null && response_map.size() > 0) {
								String hint = LocaleStrings.getLocalized("search") + " ";
								// The counter only decides whether a "/" goes before the label, so
								// the first label has none.
								int iter = 0;
								for (Map<String, String> map : response_map) {
									if (iter != 0) {
										hint = hint + "/" + map.get("label");
									} else {
										hint = hint + map.get("label");
									}
									iter++;
								}
								searchBox.setHint(hint);
							}
						}
					}
				}
		);
	}

	/**
	 * Both list frames reuse the list-screen layouts; their side bars are removed here and pull
	 * refresh and pull load are turned off, since this screen shows one page of results.
	 */
	private void bindViews() {
		searchBox = (ClearEditText) findViewById(R.id.account_contact_search_activity_layout_searchbox);
		ImageView back = (ImageView) findViewById(R.id.account_contact_search_activity_back_img);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountContactSearchActivity.this.finish();
				ActivityTransition.applyBackTransition(AccountContactSearchActivity.this);
			}
		});
		contactInfo = (FrameLayout) findViewById(R.id.account_contact_search_activity_contact_search_list);
		accountInfo = (FrameLayout) findViewById(R.id.account_contact_search_activity_account_search_list);
		SideBar contactSideBar = (SideBar) contactInfo.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		SideBar accountSideBar = (SideBar) accountInfo.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		contactInfo.removeView(contactSideBar);
		accountInfo.removeView(accountSideBar);
		contactListView = (XListView) contactInfo.findViewById(R.id.account_contact_list_activity_contact_listview);
		contactListView.setPullRefreshEnable(false);
		contactListView.setPullLoadEnable(false);
		accountListView = (XExpandableListView) accountInfo.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		accountListView.setGroupIndicator(null);
		accountListView.setPullRefreshEnable(false);
		accountListView.setPullLoadEnable(false);


		// Each footer is inflated once and kept, so it can be added and removed repeatedly; it is
		// attached only while history is shown.
		accountFooterView = getLayoutInflater().inflate(
				R.layout.event_search_listview_footerview, null);

		accountClearHistoryTxt = (TextView) accountFooterView.findViewById(R.id.event_search_listview_footer_view);
		// Both the footer and its text view clear the account history, so a tap anywhere on the
		// footer works.
		accountFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory(true);
			}
		});
		accountClearHistoryTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory(true);
			}
		});

		contactFooterView = getLayoutInflater().inflate(
				R.layout.event_search_listview_footerview, null);

		contactClearHistoryTxt = (TextView) contactFooterView.findViewById(R.id.event_search_listview_footer_view);
		contactFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory(false);
			}
		});
		contactClearHistoryTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory(false);
			}
		});
	}

	/**
	 * Deletes every history row of the chosen kind for this user, empties the adapter and drops
	 * the footer. It uses the history stores, which exist only after storage permission was
	 * granted; the footer is only added by the history loaders, which run under that same
	 * condition.
	 */
	private void clearHistory(boolean isAccount) {
		if (isAccount) {
			accountHistoryStore.execute("delete from AccountSearchHistory" + accountContactUserId);
			// New empty collections are built instead of clearing the old ones, because the
			// adapter may still hold references to the old lists.
			accountListData = new ArrayList<Map<String, String>>();
			accountListContactData = new HashMap<>();
			if (accountAdapter != null) {
				accountAdapter.updateData(accountListData, accountListContactData);
			}
			accountListView.removeFooterView(accountFooterView);
		} else {
			contactHistoryStore.execute("delete from ContactSearchHistory" + accountContactUserId);
			contactListData = new ArrayList<Map<String, String>>();
			if (contactAdapter != null) {
				contactAdapter.setNewData(contactListData);
			}
			contactListView.removeFooterView(contactFooterView);
		}
	}

	/**
	 * Both stores are built together, so code guarded by permissionGranted can use either one.
	 */
	private void initSearchHistory() {
		accountHistoryStore = new AccountSearchHistoryStore(this);
		contactHistoryStore = new ContactSearchHistoryStore(this);
	}

	private void bindEntitySelector() {
		entitySwitchWidget = (LinearLayout) findViewById(R.id.account_contact_search_activity_entity_selector);
		accountContactFlagTxt = (TextView) findViewById(R.id.account_contact_search_activity_entity_selector_name);

		entitySwitchWidget.setOnClickListener(new EntitySwitchListener());
	}

	/**
	 * First contact load: besides querying, it builds the contact adapter, wires the dial button
	 * and row clicks, and then starts the account load. Later searches go through queryContacts,
	 * which only swaps data into this adapter.
	 */
	private void loadContacts(final String criteria) {
		contactParams.put("firstResult", String.valueOf(firstResult));
		contactParams.put("maxResults", String.valueOf(maxResults));
		contactParams.put("entityName", "Contact");
		contactParams.put("fieldNames", contactFields);
		contactParams.put("criteria", criteria);

		HttpUtils.post("mobileApp/queryListView", contactParams,
				new JsonResponseHandler() {

					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(AccountContactSearchActivity.this, JsonUtils.getErrorMessageOrDefault(response, ""));

						} else {
							DynamicListViewJsonEntity entity = JsonUtils.parseDynamicListView(response);
							// Rows are sorted locally by contactName before the adapter sees them.
							Collections.sort(entity.getData(), new FieldComparator(contactSortField));

							contactAdapter = new DynamicListViewAdapter(
									AccountContactSearchActivity.this, entity,
									"ContactDLV$",
									R.layout.account_contact_list_activity_contact_listview_item_view, null, "ContactDLV$tvSortLetter");
							bindItemControls(contactAdapter);

							contactAdapter.setOnItemClickListener(new ItemClickListener() {

								@Override
								public void onClick(View view, Map<String, String> map) {
									String contactIdVal = map.get("contactId");
									String contactNameVal = map.get("contactName");
									// Going by how the values are passed on, the row's "accountId"
									// key holds the account name and "accountId-value" holds its
									// id.
									String accountIdVal = map.get("accountId-value");
									String accountNameVal = map.get("accountId");

									// History is kept only with storage permission; the record
									// still opens without it.
									if (permissionGranted){
										String existsHistory = contactHistoryStore.find(contactIdVal);
										// A stored entry for this contact is removed first, so
										// reopening it moves it to the newest position instead of
										// making a duplicate; the literal string "null" is treated
										// as not found.
										if (!TextUtils.isEmpty(existsHistory) && !"null".equals(existsHistory)) {
											contactHistoryStore.remove(existsHistory);
										}

										// Keeps at most ten entries: at ten or more, the row with
										// the smallest id is deleted before the new row is saved.
										if (contactHistoryStore.count() >= 10) {
											contactHistoryStore.execute("delete from ContactSearchHistory"
													+ accountContactUserId
													+ " where id = (select min(id) from ContactSearchHistory"
													+ accountContactUserId + ")");
										}

										contactHistoryStore.save(contactIdVal, JsonUtils.toJson(map));
									}

									Intent intent = new Intent(
											AccountContactSearchActivity.this,
											ContactHomePageActivity.class);
									intent.putExtra("contactId", contactIdVal);
									intent.putExtra("contactName", contactNameVal);
									intent.putExtra("accountId", accountIdVal);
									intent.putExtra("accountName", accountNameVal);
									intent.putExtra("pageStatus", "READONLYPAGE");
									startActivity(intent);
								}
							});
							contactListView.setAdapter(contactAdapter);
							// Accounts are loaded only after the contact adapter exists, so
							// switchToContact later finds both adapters in place.
							loadAccounts(initialCriteria);
						}
					}
				}
		);
	}

	/**
	 * First account load: stores the rows and their contact map in the shared fields, builds the
	 * expandable adapter with a row binder and a group toggle, then shows the list named by
	 * entityName. Later searches use queryAccounts.
	 */
	private void loadAccounts(final String category) {
		accountParams.put("firstResult", String.valueOf(accountFirstResult));
		accountParams.put("maxResults", String.valueOf(accountMaxResults));
		accountParams.put("entityName", "Account");
		accountParams.put("fieldNames", accountFields);
		accountParams.put("criteria", category);
		com.velnorel.privatization.utils.HttpUtils.post("mobileApp/queryListView",
				accountParams, new JsonResponseHandler() {

					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(AccountContactSearchActivity.this, JsonUtils.getErrorMessageOrDefault(response, ""));

						} else {
							LogUtils.log("response", response);
							DynamicAccountExpandableListViewJsonEntity entity = JsonUtils.parseDynamicAccountList(response);

							// The shared fields point at the entity's own list, so the in-place
							// sort two lines below also orders accountListData.
							accountListData = entity.getData();
							accountListContactData = entity.getContacts();

							Collections.sort(entity.getData(), new FieldComparator(accountSortField));

							OnGetViewListener onGetViewListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View view, ViewGroup parent, Map<String, String> map) {
									// Each row's contacts icon and count are hidden only when the
									// account maps to a non-null empty list; a missing entry
									// leaves them visible.
									GoogleIconTextView circleIndex = (GoogleIconTextView) view.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
									TextView circleIndexTxt = (TextView) view.findViewById(R.id.AccountDLV$tvContactNum);

									List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
									contacts = accountListContactData.get(map.get("accountId"));

									if (contacts != null && contacts.size() <= 0) {
										circleIndex.setVisibility(View.INVISIBLE);
										circleIndexTxt.setVisibility(View.INVISIBLE);
									} else {
										circleIndex.setVisibility(View.VISIBLE);
										circleIndexTxt.setVisibility(View.VISIBLE);
									}
								}
							};

							accountAdapter = new AccountListAdapter(AccountContactSearchActivity.this, entity,
									"AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, null, "AccountDLV$tvSortLetter");

							Map<String, ItemClickListener> itemControlListeners = new HashMap<>();
							// Tapping the contacts icon on an account row expands or collapses
							// that account's contacts instead of opening the account.
							itemControlListeners.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountGroupToggleListener());

							accountAdapter.setOnGetViewListener(onGetViewListener);
							accountAdapter.setItemControlListeners(itemControlListeners);

							accountAdapter.setOnItemClickListener(new ItemClickListener() {

								@Override
								public void onClick(View view, Map<String, String> map) {

									String accountIdVal = map.get("accountId");
									String accountNameVal = map.get("accountName");

									if (permissionGranted){
										String existsHistory = accountHistoryStore.find(accountIdVal);

										// Any stored entry for this account is removed first, so
										// the new save puts it at the newest position.
										if (existsHistory != null) {
											accountHistoryStore.remove(accountIdVal);
										}

										// Same ten-entry limit as the contact history: the oldest
										// row by id is deleted first.
										if (accountHistoryStore.count() >= 10) {
											accountHistoryStore.execute("delete from AccountSearchHistory"
													+ accountContactUserId
													+ " where id = (select min(id) from AccountSearchHistory"
													+ accountContactUserId + ")");
										}

										// The account's contacts are saved next to its row, so
										// loadAccountHistory can rebuild the expandable groups
										// without a request.
										accountHistoryStore.save(accountIdVal, JsonUtils.toJson(map),
												JsonUtils.toJson((Object) accountListContactData.get(accountIdVal)));
									}

									Intent next = new Intent(
											AccountContactSearchActivity.this,
											AccountHomePageActivity.class);
									next.putExtra("accountId", map.get("accountId"));
									next.putExtra("accountName", accountNameVal);
									next.putExtra("pageStatus", "READONLYPAGE");
									startActivity(next);

								}

							});
							accountListView.setAdapter(accountAdapter);
							// Picks the visible list only now, because both switch methods load
							// history into adapters that exist only from this point.
							if (entityName.equals("Contact")) {
								switchToContact();
							} else if (entityName.equals("Account")) {
								switchToAccount();
							}
						}
					}
				}
		);
	}

	/**
	 * Focuses the box and opens the keyboard on entry, and wires typing to a 400 ms debounce: each
	 * change cancels the pending search and posts a new one, so typing "ab" quickly runs one
	 * search for "ab".
	 */
	private void setupSearchBox() {
		searchBox = (ClearEditText) findViewById(R.id.account_contact_search_activity_layout_searchbox);
		searchBox.setFocusableInTouchMode(true);
		searchBox.requestFocus();
		InputMethodManager imm = (InputMethodManager) searchBox.getContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox, 0);
		// Returning false lets the touch still reach the box, so cursor placement and the clear
		// button keep working after focus is forced.
		searchBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchBox.setFocusable(true);
				searchBox.setFocusableInTouchMode(true);
				searchBox.requestFocus();
				return false;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (filterTask != null && debounceHandler != null) {
					debounceHandler.removeCallbacks(filterTask);
				}

				debounceHandler.postDelayed(filterTask = new Runnable() {
					public void run() {
						runSearch(s.toString());
					}
				}, 400);
}


@Override
public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
}

@Override
public void afterTextChanged(Editable s) {
	
}
		});
}

/**
 * Runs one debounced search. The history footers are removed first, since what follows are search
 * results. An empty keyword reloads with the never-true criteria; otherwise a local like-criteria
 * is built as a fallback and the server is asked for its own.
 */
private void runSearch(String keyword) {
	contactListView.removeFooterView(contactFooterView);
	accountListView.removeFooterView(accountFooterView);
	if (TextUtils.isEmpty(keyword))
	{
		if (entityName.equals("Contact")) {
			queryContacts(initialCriteria);
		}
		else if (entityName.equals("Account")) {
			queryAccounts(initialCriteria);
		}
	}
	else
	{
		// Single quotes are doubled before the keyword goes inside quoted literals.
		String literal = escapeLiteral(keyword);
		if (entityName.equals("Contact")) {
			// Each "%%" yields a literal "%", so keyword O'Brien gives contactName like
			// '%O''Brien%' and the same pattern for the other three fields.
			String criteria = String.format("contactName like '%%%s%%' or quickCode like '%%%s%%' or mobilePhone like '%%%s%%' or phone like '%%%s%%'", literal, literal,literal,literal);
			searchWithCriteria(keyword,criteria);
		}
		else if (entityName.equals("Account")) {
			// Account searches also add the owningHighSea { is null } clause to the matches on
			// name, quick code, short name and phone.
			String criteria = String.format("(accountName like '%%%s%%' or quickCode like '%%%s%%' or shortName like '%%%s%%' or phone like '%%%s%%') and owningHighSea { is null }", literal, literal, literal,literal);

			searchWithCriteria(keyword,criteria);
		}
	}
}

private static String escapeLiteral(String value) {
	return value.replace("'", "''");
}

/**
 * Asks the server to build criteria for the raw keyword and uses its "success" value. A non-JSON
 * reply, an error reply or an empty value falls back to the local criteria. For accounts the
 * result is wrapped in parentheses and the owningHighSea clause is added.
 */
private void searchWithCriteria(String keyword,final String defaultCriteria) {
	RequestParams searchParams = new RequestParams();
	searchParams.put("entityName", entityName);
	searchParams.put("q", keyword);
	com.velnorel.privatization.utils.HttpUtils.post("mobileApp/buildDefaultSearchCriteria", searchParams, new JsonResponseHandler() {
		@Override
		public void onSuccess(String response) {
			String criteria;
			if (!JsonUtils.isJson(response)) {
				criteria = defaultCriteria;
			}else if (JsonUtils.isError(response)) {
				criteria = defaultCriteria;
			}
			else {
				Map<String, String> resp = JsonUtils.parseJson(response, new TypeToken<Map<String, String>>() {
						}
				);
				criteria = resp.get("success");
				if (TextUtils.isEmpty(criteria)) {
					criteria = defaultCriteria;
				}
			}

			// entityName is read when the reply arrives, so a switch made while waiting sends the
			// criteria to the list now shown.
			if (entityName.equals("Contact")) {
				queryContacts(criteria);
			}
			else if (entityName.equals("Account")) {
				String accountCriteria = "(" + criteria + ") and owningHighSea { is null }";
				queryAccounts(accountCriteria);
			}
		}
	});

}

/**
 * Reruns the contact query with new criteria and swaps the sorted rows into the existing adapter;
 * before loadContacts has built the adapter, the results are dropped.
 */
private void queryContacts(final String category) {
	contactParams.put("firstResult", String.valueOf(firstResult));
	contactParams.put("maxResults", String.valueOf(maxResults));
	contactParams.put("entityName", "Contact");
	contactParams.put("fieldNames", contactFields);
	contactParams.put("criteria", category);  

	HttpUtils.post("mobileApp/queryListView", contactParams,
			new JsonResponseHandler() {

				public void onSuccess(String response) {
					if (JsonUtils.isError(response)) {
						ToastUtils.showToast(AccountContactSearchActivity.this,
								JsonUtils.getErrorMessageOrDefault(response, ""));

					} else {
						DynamicListViewJsonEntity entity = JsonUtils
								.parseDynamicListView(response);
						Collections.sort(entity.getData(), new FieldComparator(contactSortField));
						if (contactAdapter != null) {
							contactAdapter.setNewData(entity.getData());
						}
					}
				}

			});
}

/**
 * Reruns the account query, updates the shared list and contact map, and refreshes the adapter.
 * Every group is collapsed so open rows from earlier results do not stay expanded at new
 * positions. An empty result shows a toast.
 */
private void queryAccounts(final String category) {
accountParams.put("firstResult", String.valueOf(accountFirstResult));
accountParams.put("maxResults", String.valueOf(accountMaxResults));
accountParams.put("entityName", "Account");
accountParams.put("fieldNames", accountFields);
accountParams.put("criteria", category);  

HttpUtils.post("mobileApp/queryListView", accountParams,
new JsonResponseHandler() {

public void onSuccess(String response) {
if (JsonUtils.isError(response)) {
	ToastUtils.showToast(AccountContactSearchActivity.this,
			JsonUtils.getErrorMessageOrDefault(response, ""));

} else {
	LogUtils.log("response", response);
	DynamicAccountExpandableListViewJsonEntity entity = JsonUtils
			.parseDynamicAccountList(response);

	if (entity != null) {
		accountListData = entity.getData();
		accountListContactData = entity.getContacts();

		Collections.sort(entity.getData(), new FieldComparator(accountSortField));
		if (accountAdapter != null) {
			accountAdapter.updateData(entity.getData(), entity.getContacts());
			for (int i = 0; i < entity.getData().size(); i++) {
				accountListView.collapseGroup(i);
			}
		}
		if(entity.getData().size() == 0){
			ToastUtils.showToast(AccountContactSearchActivity.this, LocaleStrings.getLocalized("noRelatedCustomer"));
		}
	}
	
}
}

});
}

/**
 * Toggles between the two searches on each tap of the selector and names the new mode in a toast;
 * the current text is not searched again, so the new list shows its history.
 */
class EntitySwitchListener implements View.OnClickListener {

@Override
public void onClick(View v) {
	if (entityName.equals("Contact")) {
		switchToAccount();
		ToastUtils.showToast(AccountContactSearchActivity.this,
				LocaleStrings.getLocalized("switchToAccountSearch"));
	} else if (entityName.equals("Account")) {
		switchToContact();
		ToastUtils.showToast(AccountContactSearchActivity.this,
				LocaleStrings.getLocalized("switchToContactSearch"));
	}
}
}

/**
 * Makes the contact list visible, refreshes the hint for contacts and, with permission, replaces
 * the list contents with contact history.
 */
private void switchToContact() {
	entityName = "Contact";
	accountContactFlagTxt.setText(LocaleStrings
			.getLocalized("contact"));
	contactInfo.setVisibility(View.VISIBLE);
	accountInfo.setVisibility(View.INVISIBLE);
	loadDefaultSearchFields();
	if(permissionGranted){
		loadContactHistory();
	}
}

/**
 * Account counterpart of switchToContact, showing account history in the expandable list.
 */
private void switchToAccount() {
	entityName = "Account";
	accountContactFlagTxt.setText(LocaleStrings
			.getLocalized("account"));
	accountInfo.setVisibility(View.VISIBLE);
	contactInfo.setVisibility(View.INVISIBLE);
	loadDefaultSearchFields();
	if(permissionGranted){
		loadAccountHistory();
	}
}

/**
 * Parses each stored JSON row back into a map and, when there is at least one, shows them sorted
 * by contactName with the clear-history footer. With no history, the list keeps its current rows.
 */
private void loadContactHistory() {
	List<String> results = contactHistoryStore.loadAll();

	List<Map<String, String>> contactHistoryList = new ArrayList<Map<String, String>>();

	for (String cr : results) {
		Map<String, String> r = JsonUtils.parseMap(cr);

		contactHistoryList.add(r);
	}

	if (results != null && results.size() > 0) {
		// The footer is removed before adding so repeated switches never attach it twice.
		contactListView.removeFooterView(contactFooterView);
		contactListView.addFooterView(contactFooterView, null, true);
		Collections.sort(contactHistoryList, new FieldComparator(contactSortField));

		if (contactAdapter != null) {
			contactAdapter.setNewData(contactHistoryList);
		}
	}
}

/**
 * loadAll returns three parallel lists: account row JSON, contact list JSON, and the key for each
 * contact list, matched by position. Entry i of the second list is stored under entry i of the
 * third list.
 */
private void loadAccountHistory() {
		List<List<String>> results = accountHistoryStore.loadAll();

		List<Map<String, String>> accountHistoryList = new ArrayList<Map<String,String>>();
		Map<String, List<Map<String, String>>> AccountContactHistoryMap = new HashMap<>();

		for (String ar : results.get(0)) {
			Map<String, String> r = JsonUtils.parseMap(ar);

			accountHistoryList.add(r);
		}

		int i = 0;
		for (String cr : results.get(1))
		{
			List<Map<String, String>> contactLists = parseContactGroups(cr);
			AccountContactHistoryMap.put(results.get(2).get(i), contactLists);

			i++;
		}

		// With no stored accounts, the shared fields and the adapter are left as they were.
		if (accountHistoryList != null && accountHistoryList.size() > 0) {
			accountListView.removeFooterView(accountFooterView);
			accountListView.addFooterView(accountFooterView, null, true);
			accountListData = accountHistoryList;
			accountListContactData = AccountContactHistoryMap;
			Collections.sort(accountListData, new FieldComparator(accountSortField));

			if (accountListData != null
					&& accountListContactData != null && accountAdapter != null) {
				accountAdapter.updateData(accountListData,
						accountListContactData);
			}
		}
}

/**
 * Parses one stored contact array into row maps with Gson.
 */
private List<Map<String, String>> parseContactGroups(String contactsJson) {
	Type contactGroupsType = new TypeToken<List<Map<String, String>>>(){}.getType();
	Gson gson = new Gson();
	return gson.fromJson(contactsJson, contactGroupsType);

}

public void back(View v) {
	finish();
	ActivityTransition.applyBackTransition(this);
}

/**
 * Attaches the dial-button handler to contact rows. It reads mobilePhone, phone and homePhone with
 * spaces removed; if all three are empty it shows a toast, otherwise it builds a menu of actions
 * for each number.
 */
private void bindItemControls(DynamicListViewAdapter adapter) {
	Map<String, ItemClickListener> itemControlListeners = new HashMap<>();
	// 查看联系人电话号码
	itemControlListeners.put("ContactDLV$ivDial", new ItemClickListener() {
		@Override
		public void onClick(View view, Map<String, String> map) {

			String mobilePhone = "", phone = "", homePhone = "";

			if (map.containsKey("mobilePhone")) {
				mobilePhone = map.get("mobilePhone").replace(" ", "");
			}

			if (map.containsKey("phone")) {
				phone = map.get("phone").replace(" ", "");
			}

			if (map.containsKey("homePhone")) {
				homePhone = map.get("homePhone").replace(" ", "");
			}

			LogUtils.log("phone", mobilePhone + "=>" + phone + "=>" + homePhone);

			if (!(("".equals(mobilePhone) || mobilePhone == null)
					&& ("".equals(homePhone) || homePhone == null) && (""
					.equals(phone) || phone == null))) {

				// collectPhoneNumbers writes into these fields, so they must be replaced before it
				// runs; fresh objects also keep entries from an earlier row out of the menu.
				actionMap = new HashMap<String, String>();
				dialogItemList = new ArrayList<String>();

				String[] phones = collectPhoneNumbers(mobilePhone, phone, homePhone);
				showPhoneActionMenu(dialogItemList, phones, actionMap, view);
			} else {
				ToastUtils.showToast(view.getContext(), LocaleStrings.getLocalized("noPhoneInfo"));
			}
		}
	});

	adapter.setOnItemControlClickListenerMap(itemControlListeners);
}

/**
 * Joins home, office and mobile numbers in that order and splits them into single numbers. Commas,
 * full-width and ideographic commas, slashes, backslashes and "|" all count as separators. Each
 * number gets a call item keyed phoneCall plus its index; numbers of eleven digits starting with 1
 * also get an SMS item keyed phoneSms plus the index. Example: phone "123/456" and mobile
 * "13800000000" give three numbers, and only index 2 gets an SMS item.
 */
private String[] collectPhoneNumbers(String mobilePhone, String phone, String homePhone) {

	StringBuilder str = new StringBuilder("");

	if (((homePhone != null && !"".equals(homePhone)))) {
		homePhone = homePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
		str.append(str.length() == 0   ? homePhone
				: ("," + homePhone));

	}

	if (((phone != null && !"".equals(phone)))) {
		phone = phone.replaceAll("[,|，|、|\\\\|\\/]", ",");
		str.append(str.length() == 0   ? phone
				: ("," + phone));
	}

	if (((mobilePhone != null && !"".equals(mobilePhone)))) {
		mobilePhone = mobilePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
		str.append(str.length() == 0  ? mobilePhone
				: ("," + mobilePhone));
	}

	String[] phones = str.toString().split(",");

	for (int i = 0; i < phones.length; i++) {
		if (phones[i].matches("^(1[0-9])\\d{9}$")) {
			dialogItemList.add(phones[i] + "  "
					+ LocaleStrings.getLocalized("makeCall"));
			dialogItemList.add(phones[i] + "  "
					+ LocaleStrings.getLocalized("sendMessage"));
			actionMap.put("phoneCall" + i, phones[i]);
			actionMap.put("phoneSms" + i, phones[i]);
		} else {
			dialogItemList.add(phones[i] + "  "
					+ LocaleStrings.getLocalized("makeCall"));
			actionMap.put("phoneCall" + i, phones[i]);
		}
	}
	return phones;

}

/**
 * Shows the menu and maps the tapped item text back to a number and an action.
 */
private void showPhoneActionMenu(ArrayList<String> dialogItemList, String[] phones, Map<String, String> actionMap, View view) {
	QuickActionPopup.show(view.getContext(),
			view,
			dialogItemList,
			null,
			new com.popup.quickaction.callback.OnPopupItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					String selected = dialogItemList.get(position);
					if (selected.equals("mobilePhoneCall")) {
						performPhoneAction("call",
								actionMap.get("mobilePhoneCall"));
					} else if (selected.equals("mobilePhoneSms")) {
						performPhoneAction("smsto",
								actionMap.get("mobilePhoneSms"));
					} else if (selected.equals("homePhoneCall")) {
						performPhoneAction("call",
								actionMap.get("homePhoneCall"));
					} else if (selected.equals("homePhoneSms")) {
						performPhoneAction("smsto",
								actionMap.get("homePhoneSms"));

					} else if (selected.equals("phoneCall")) {
						performPhoneAction("call", actionMap.get("phoneCall"));

					} else if (selected.equals("phoneSms")) {
						performPhoneAction("smsto", actionMap.get("phoneSms"));
					} else {
						// Finds the first number the item text contains, then picks SMS or call
						// from the localized suffix, and uses that number's index to read the
						// matching actionMap key.
						for (int i = 0; i < phones.length; i++) {
							if (selected.contains(phones[i])) {
								if (selected
										.endsWith(LocaleStrings
												.getLocalized("sendMessage"))) {
									performPhoneAction("smsto",
											actionMap.get("phoneSms" + i));
								} else if (selected
										.endsWith(LocaleStrings
												.getLocalized("makeCall"))) {

									performPhoneAction("call",
											actionMap.get("phoneCall" + i));
								}
								break;
							}
						}
					}
				}

			}
	);
}

/**
 * A number containing "****" shows a toast instead of acting. "smsto" opens a send-to intent for
 * the number; "call" passes it to callPhone.
 */
private void performPhoneAction(String action, String number) {

	if (number != null && number.contains("****")) {
		ToastUtils.showToast(AccountContactSearchActivity.this, LocaleStrings
				.getLocalized("phoneNumberEncryptedUnableToOperate"));
	} else {

		if ("smsto".equals(action)) {
			Uri smsToUri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			startActivity(intent);
		} else if ("call".equals(action)) {
	
			callPhone((Context) AccountContactSearchActivity.this, number);
		}

	}

}

/**
 * Handles the answer to the request made in onCreate under code 901. Only the first result is
 * checked, and that is the first permission in the array sent, READ_EXTERNAL_STORAGE. On grant the
 * history stores are created, so later switches and clicks start using history.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
									   int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	switch (requestCode) {
		case 901: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
				initSearchHistory();
			} else {
				permissionGranted = false;
			}
			break;
		}
		default: {
			break;
		}
	}
}

/**
 * Expands or collapses an account's contacts when its contacts icon is tapped, or shows a toast
 * when it has none.
 */
class AccountGroupToggleListener implements ItemClickListener {

	@Override
	public void onClick(View view, Map<String, String> map) {
		// Map equality compares entries, so the first row with equal contents gives the group
		// position; a row not in accountListData yields -1.
		int groupPosition = accountListData.indexOf(map);
		List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
		contacts = accountListContactData.get(map.get("accountId"));

		// A null contact list for the account is treated as having no contacts.
		int groupSize = contacts == null ? 0 : contacts.size();
		if (groupSize > 0) {
			if (accountListView.isGroupExpanded(groupPosition)) {
				accountListView.collapseGroup(groupPosition);
			} else {
				accountListView.expandGroup(groupPosition);
			}
		} else {
			ToastUtils.showToast(view.getContext(), LocaleStrings.getLocalized("noRelatedContact"));
		}
	}
}
}
