/*
 * Shows either an expandable account list, with each account's contacts as children, or a flat
 * contact list; the entityName extra picks which one, and the criteria come from the previous
 * screen's filter. onCreate binds the views, reads the extras and then calls loadLayoutSection.
 * That method fetches the entity's customizable layout first and then starts the first list load,
 * whether the layout request succeeds or fails. Each entity keeps one RequestParams object that is
 * reused for every page request. The flag pair passed to loadAccountList and loadContactList picks
 * the step: (true,false) builds the params and creates the adapter, (false,true) replaces the data
 * after a pull refresh, and (false,false) appends the next page.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Row;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * @ClassName AccountOrContactListActivity
 * @Description 客户或联系人界面的跳转界面
 */
public class AccountOrContactListActivity extends BaseActivity implements
		XExpandableListView.XExpandableListViewListener,
		XListView.XListViewListener {

	// 客户和联系人对应的实体名称
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";

	// 客户和联系人默认显示字段
	private static String accountDefaultFields = "accountName";
	/**
	 * Field lists are joined with "@@@". loadLayoutSection appends the layout's cell names to the
	 * extended lists using the same separator.
	 */
	private static String contactDefaultFields = "contactName@@@accountId@@@mobilePhone";

	/**
	 * Appended after homeFilterSql with " and ", which gives "<homeFilterSql> and (1=1) order by
	 * modifiedOn desc", so newest-modified rows come first.
	 */
	private static String accountOrderCriteria = "(1=1) order by modifiedOn desc";
	private static String contactOrderCriteria = "(1=1) order by modifiedOn desc";

	// 拓展字段
	private String accountExtendedFields = "accountName@@@accountId@@@owningHighSea";
	/**
	 * These are not static because loadLayoutSection appends the layout's cell names to them once
	 * the layout is known.
	 */
	private String contactExtendedFields = "contactName@@@accountId@@@mobilePhone@@@phone";
	// 页面顶端返回
	private ImageView backImageView;
	// 页面顶部搜索
	private ImageView searchImageView;
	// 页面实体名称（用来获取ListView的字段）
	private String entityName;

	// Adapter
	private AccountListAdapter accountAdapter;
	/**
	 * Created by the first contact load and reused afterwards. Refresh and load-more do nothing
	 * while it is still null.
	 */
	private DynamicListViewAdapter contactAdapter;

	// 列表视图
	private XExpandableListView accountListView;
	/**
	 * Only one of the two list views is made visible, depending on entityName.
	 */
	private XListView contactListView;

	// 延迟执行刷新与加载的Handler
	private Handler handler = new Handler();

	// 主显示页面Listview的标题
	private TextView titleTextView;

	// HttpClient产生的查询参数Params (联系人)
	private RequestParams contactParams = new RequestParams();

	// HttpClient产生的查询参数Params（客户）
	private RequestParams accountParams = new RequestParams();

	/**
	 * Offset of the next contact page. Refresh resets it to 0 and load-more adds
	 * contactMaxResults.
	 */
	private int contactFirstResult = 0;
	/**
	 * Page size sent as maxResults. With 20, successive loads request offsets 0, 20, 40 and so on.
	 */
	private int contactMaxResults = 20;

	/**
	 * Offset of the next account page, handled the same way as contactFirstResult.
	 */
	private int accountFirstResult = 0;
	private int accountMaxResults = 20;

	// 上一页的筛选条件
	private String homeFilterSql;
	/**
	 * homeFilterName becomes the page title. homeFilterSql is prefixed to every list criteria.
	 */
	private String homeFilterName;

	// 客户数据
	private List<Map<String, String>> accountData = new ArrayList<>();
	// 客户联系人数据
	private Map<String, List<Map<String, String>>> accountContacts = new HashMap<>();

	// 联系人数据
	private List<Map<String, String>> contactData = new ArrayList<>();

	// 客户布局
	private CustomizableLayoutSection accountSection;

	// 联系人布局
	private CustomizableLayoutSection contactSection;

	// 客户拓展标志
	private boolean accountExtendedFlag = false;

	// 联系人拓展标志
	private boolean contactExtendedFlag = false;

	/**
	 * bindViews must run before loadEntityFromIntent, because that method sets the title and the
	 * list visibility on the bound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_or_contact_list_activity);
		bindViews();
		loadEntityFromIntent();
		bindListeners();
	}

	/**
	 * If entityName matches neither "Account" nor "Contact", both lists keep their layout
	 * visibility and no request is made.
	 */
	private void loadEntityFromIntent() {

		entityName = getIntent().getStringExtra("entityName");
		homeFilterSql = getIntent().getStringExtra("homeFilterSql");
		homeFilterName = getIntent().getStringExtra("homeFilterName");

		// 设置页面标题
		if (homeFilterName != null) {
			// The title keeps its layout text when no filter name is passed.
			titleTextView.setText(homeFilterName);
		}

		// 初始化显示页面以及加载数据
		if (AccountOrContactListActivity.this.accountEntityName
				.equals(entityName)) {
			// 显示客户
			accountListView.setVisibility(View.VISIBLE);
			contactListView.setVisibility(View.GONE);
			// 加载客户布局
			loadLayoutSection(entityName, true);
		} else if (AccountOrContactListActivity.this.contactEntityName
				.equals(entityName)) {
			// 显示联系人
			contactListView.setVisibility(View.VISIBLE);
			accountListView.setVisibility(View.GONE);
			// 加载联系人布局
			loadLayoutSection(entityName, false);
		}

	}

	/**
	 * Requests one record of the entity only to obtain its customizable layout section. The list
	 * itself is loaded afterwards from both the success and the failure callback.
	 */
	protected void loadLayoutSection(String entityName2, final boolean isAccount) {
		RequestParams paParams = new RequestParams();
		paParams.put("entityName", entityName2);
		paParams.put("criteria", " (1=1) order by createdOn desc");
		paParams.put("firstResult", 0);
		paParams.put("maxResults", 1);
		HttpUtils.request("mobileApp/queryCustomizableListView", paParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// The list is loaded only if the response is JSON, has no error and has no
						// "layoutError" key. Otherwise the extended flag stays false and the
						// default fields are used.
						LogUtils.log("response:", response);
						// 判断是否正确返回


						if (JsonUtils.isJson(response)
								&& !JsonUtils.hasError(response)
								&& !JsonUtils.containsKey(response, "layoutError")) {
							// 获取到Section
							CustomizableLayoutSection section = JsonUtils
									.parseLayoutEntity(response).getSection();

							// section存在但没有行时给出提示
							if (section.getRows().size() == 0) {
								// An empty layout leaves the extended flag false, so the list
								// falls back to the default fields and shows no layout rows.
								ToastUtils
										.showToast(
												AccountOrContactListActivity.this,
												LocaleStrings
														.getString("checkIfThelayoutComplted"));
							} else {

								// 拼接拓展字段请求
								String extendedFields = "";
								// Builds a suffix from every cell name. For example, cells
								// "industry" and "city" give "@@@industry@@@city", so the account
								// fields become
								// "accountName@@@accountId@@@owningHighSea@@@industry@@@city".
								for (Row r : section.getRows()) {
									for (Cell cell : r.getCells()) {
										extendedFields += ("@@@" + cell
												.getName());
									}
								}

								// 初始化Section
								if (isAccount) {
									// The flag and the section must be set before the list load
									// below, because that load chooses fieldNames from the flag
									// and onGetView reads the section.
									accountExtendedFlag = true;
									accountSection = section;
									accountExtendedFields += extendedFields;
								} else {
									contactExtendedFlag = true;
									contactSection = section;
									contactExtendedFields += extendedFields;
								}
							}
						}

						// 加载ListView
						if (isAccount) {
							// (true,false) is the first load: it fills accountParams and creates
							// the adapter.
							loadAccountList(true, false);
						} else {
							loadContactList(true, false);
						}
					}

					// On failure the list is still loaded, using the default fields because no
					// flag was set.
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);

						// 加载ListView
						if (isAccount) {
							loadAccountList(true, false);
						} else {
							loadContactList(true, false);
						}
					};

				});
	}

	private void bindViews() {
		backImageView = (ImageView) findViewById(R.id.account_or_contact_list_activity_back_iv);
		searchImageView = (ImageView) findViewById(R.id.account_or_contact_list_activity_search_iv);
		titleTextView = (TextView) findViewById(R.id.account_or_contact_list_activity_title_tv);
		accountListView = (XExpandableListView) findViewById(R.id.account_or_contact_list_activity_account_listview);
		contactListView = (XListView) findViewById(R.id.account_or_contact_list_activity_contact_listview);
	}

	private void bindListeners() {
		// 绑定返回监听
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 绑定搜索监听
		searchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountOrContactListActivity.this,
						AccountContactSearchActivity.class);
				// The search screen receives the entity name under the key "entity", not
				// "entityName".
				intent.putExtra("entity", entityName);
				startActivity(intent);
			}
		});
	}

	/**
	 * 加载客户列表
	 * 
	 * @param isRefresh
	 *            刷新标志
	 * @param isCreate
	 *            创建标志
	 */
	private void loadAccountList(final boolean isRefresh,
			final boolean isCreate) {
		// Only the first load configures the list view and fills accountParams. Later refresh and
		// load-more calls reuse these params after changing firstResult.
		if (isRefresh && !isCreate) {
			// 去掉group前的default指示器
			accountListView.setGroupIndicator(null);
			accountListView.setPullRefreshEnable(true);
			accountListView.setPullLoadEnable(true);
			accountListView.setXListViewListener(this);
			// Paging values are sent as strings.
			accountParams.put("firstResult", String.valueOf(accountFirstResult));
			accountParams.put("maxResults", String.valueOf(accountMaxResults));
			accountParams.put("entityName", accountEntityName);
			if (accountExtendedFlag) {
				accountParams.put("fieldNames", accountExtendedFields);
			} else {
				accountParams.put("fieldNames", accountDefaultFields);
			}
			// The home filter and the fixed ordering are combined into a single criteria string.
			accountParams.put("criteria", homeFilterSql + " and "
					+ accountOrderCriteria);
		}

		// 创建http请求
		HttpUtils.request("mobileApp/queryListView", accountParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// A server error only shows a toast. The pull indicators are not stopped
						// on this path.
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(
									AccountOrContactListActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							// 将数据设置给Adapter
							DynamicAccountExpandableListViewJsonEntity jsonEntity = JsonUtils
									.parseAccountExpandableListEntity(response);

							// Pull refresh: replaces both the rows and the contacts map, then
							// collapses each group so expanded state does not carry over to the
							// new rows. This step is skipped if no adapter exists yet.
							if (!isRefresh && isCreate) {
								// refresh

								if (accountAdapter != null) {
									accountData = jsonEntity
											.getData();
									accountContacts = jsonEntity
											.getContacts();
									accountAdapter.setData(accountData,
											jsonEntity.getContacts());
									// 全部关闭group
									for (int i = 0; i < accountData.size(); i++) {
										accountListView.collapseGroup(i);
									}
									// 刷新
									refreshAccountList();
								}
							} else if (!isRefresh && !isCreate) {
								// 继续追加
								if (accountAdapter != null) {
									// Load-more appends the rows. putAll merges the contacts by
									// account id, so a key repeated on a later page takes the
									// newer list.
									accountData.addAll(jsonEntity
											.getData());
									accountContacts.putAll(jsonEntity
											.getContacts());
									accountAdapter.setData(accountData,
											accountContacts);
									refreshAccountList();
								}
							} else {
								// 新建

								// Step1.0 初始化AccountData
								accountData = jsonEntity.getData();// 每页的数据集
								// Later appends and the expand toggle both read these two fields,
								// so they must hold the adapter's current data.
								accountContacts = jsonEntity.getContacts();
								// Step1.1 初始化Adapter
								
								OnGetViewListener propertyOnGetViewListener = new OnGetViewListener() {

									// Rebuilds the extended section each time a row is bound.
									// removeAllViews clears rows left by an earlier binding of a
									// recycled view, so they do not stack up.
									@Override
									public void onGetView(int position,
											View convertView, ViewGroup parent,
											Map<String, String> rowData) {

										// 展示拓展字段
										if (accountExtendedFlag) {
											LinearLayout layoutSection = (LinearLayout) convertView
													.findViewById(R.id.AccountDLV$account_contact_layout_section);
											layoutSection.removeAllViews();
											// The layout stores this setting as a string, so only
											// the exact value "true" shows labels.
											boolean isShowFieldName = "true"
													.equals(accountSection
															.getIsShowFieldName());
											for (Row r : accountSection
													.getRows()) {
												// Rows with no cells add no view.
												if (r.getCells().size() > 0) {
													layoutSection
															.addView(buildLayoutRow(
																	r.getCells(),
																	isShowFieldName,
																	rowData));

												}
											}
										}
									}

								};

								// The "AccountDLV$" prefix matches the view keys used in the click
								// map below.
								accountAdapter = new AccountListAdapter(
										AccountOrContactListActivity.this,
										jsonEntity, "AccountDLV$",
										R.layout.account_contact_list_activity_account_listview_item_view,
										"modifiedOn",
										"AccountDLV$tvSortLetter");

								// 联系人按钮点击时展开或收起联系人
								Map<String, ItemClickListener> map = new HashMap<String, ItemClickListener>();
								// Clicking the contacts view of an account row toggles that
								// account's group instead of opening the account.
								map.put("AccountDLV$account_contact_list_activity_account_list_contacts",
										new AccountExpandToggleListener());
								accountAdapter
										.setOnGetViewListener(propertyOnGetViewListener);

								accountAdapter
										.setViewClickListeners(map);

								accountAdapter
										.setOnItemClickListener(new ItemClickListener() {

											@Override
											public void onClick(
													View v,
													Map<String, String> rowData) {
												// Clicking the row itself opens the account home
												// page in read-only mode.
												Intent intent = new Intent(
														AccountOrContactListActivity.this,
														AccountHomePageActivity.class);
												intent.putExtra("accountId",
														rowData.get("accountId"));
												intent.putExtra("accountName",
														rowData.get("accountName"));
												intent.putExtra("pageStatus",
														"READONLYPAGE");
												startActivity(intent);
											}

										});
								// The list appears only after its adapter is set here. Refresh and
								// load-more then update this same adapter.
								accountListView.setAdapter(accountAdapter);
							}
						}
					}
				});
	}

	/**
	 * 加载联系人列表
	 * 
	 * @param isRefresh
	 *            刷新标志
	 * @param isCreate
	 *            创建标志
	 */
	private void loadContactList(final boolean isRefresh, final boolean isCreate) {
		// Same setup as the account list, applied to the contact params and list view.
		if (isRefresh && !isCreate) {
			contactListView.setPullRefreshEnable(true);
			contactListView.setPullLoadEnable(true);
			contactListView.setXListViewListener(this);
			contactParams
					.put("firstResult", String.valueOf(contactFirstResult));
			contactParams.put("maxResults", String.valueOf(contactMaxResults));
			contactParams.put("entityName", contactEntityName);
			if (contactExtendedFlag) {
				contactParams.put("fieldNames", contactExtendedFields);
			} else {
				contactParams.put("fieldNames", contactDefaultFields);
			}
			contactParams
					.put("criteria", homeFilterSql + " and "
							+ contactOrderCriteria);
		}

		// 创建http请求
		HttpUtils.request("mobileApp/queryListView",
				contactParams, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// 如果返回 错误信息，则弹出错误
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(
									AccountOrContactListActivity.this,
									JsonUtils.getErrorMessage(response, ""));
							// Returns early on error, so the data and the indicators stay
							// unchanged.
							return;
						}

						// 将数据设置给Adapter
						DynamicListViewJsonEntity jsonEntity = JsonUtils
								.parseDynamicListEntity(response);

						// Pull refresh replaces all contact rows with the first page.
						if (!isRefresh && isCreate) {
							// refresh
							if (contactAdapter != null) {
								contactData = jsonEntity.getData();
								contactAdapter.setNewData(contactData);
								// 刷新
								refreshContactList();
							}
						} else if (!isRefresh && !isCreate) {
							// 继续追加

							if (contactAdapter != null) {
								// Load-more appends the page to the current rows and passes the
								// whole list back to the adapter.
								contactData.addAll(jsonEntity.getData());
								contactAdapter.setNewData(contactData);
								refreshContactList();
							}
						} else {
							// 新建
							// Step1.0 初始化ContactData
							contactData = jsonEntity.getData();// 每页的数据集
							// Step1.1 初始化Adapter
							contactAdapter = new DynamicListViewAdapter(
									AccountOrContactListActivity.this,
									jsonEntity, "ContactDLV$",
									R.layout.account_contact_list_activity_contact_listview_item_view,
									"modifiedOn", "ContactDLV$tvSortLetter");

							// Fills each row's section from contactSection in the same way as the
							// account rows.
							OnGetViewListener onGetViewListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position,
										View convertView, ViewGroup parent,
										Map<String, String> rowData) {
									if (contactExtendedFlag) {
										// 得到Section布局
										LinearLayout layoutSection = (LinearLayout) convertView
												.findViewById(R.id.ContactDLV$account_contact_layout_section);
										layoutSection.removeAllViews();
										boolean isShowFieldName = "true"
												.equals(contactSection
														.getIsShowFieldName());
										for (Row r : contactSection.getRows()) {
											if (r.getCells().size() > 0) {
												layoutSection
														.addView(buildLayoutRow(
																r.getCells(),
																isShowFieldName,
																rowData));
											}
										}
									}
								}
							};

							contactAdapter
									.setOnGetViewListener(onGetViewListener);

							// Step2.0 初始化Item的点击动作(联系人)
							contactAdapter
									.setOnItemClickListener(new ItemClickListener() {

										@Override
										public void onClick(View v,
												Map<String, String> rowData) {
											// The account id is read from "accountId-value", while
											// "accountId" in the row is passed on as the account
											// name.
											String contactId = rowData
													.get("contactId");
											String contactName = rowData
													.get("contactName");
											String accountId = rowData
													.get("accountId-value");
											String accountName = rowData
													.get("accountId");
											Intent intent = new Intent(
													AccountOrContactListActivity.this,
													ContactHomePageActivity.class);
											intent.putExtra("contactId",
													contactId);
											intent.putExtra("contactName",
													contactName);
											intent.putExtra("accountId",
													accountId);
											intent.putExtra("accountName",
													accountName);
											intent.putExtra("pageStatus",
													"READONLYPAGE");
											startActivity(intent);
										}

									});

							// Step3.0 设置ListView的Adapter（联系人）
						

							contactListView.setAdapter(contactAdapter);

						}
					}

				});

	}

	/**
	 * Inflates one two-slot row. The cell at index 0 fills label1/value1 and the cell at index 1
	 * fills label2/value2. The index also counts skipped cells, so a skipped cell leaves its slot
	 * empty, and cells past index 1 are not shown. For example, cells [picture, phone, email]
	 * leave slot one empty, put phone in slot two and drop email.
	 */
	private View buildLayoutRow(List<Cell> cells, boolean showFieldName,
			Map<String, String> rowData) {

		// 获取到LinerLayout
		View layout = LayoutInflater.from(this).inflate(
				R.layout.account_contact_list_layout_item_view, null);
		// 绑定显示的label1,value1,label2,value2

		TextView label1 = (TextView) layout
				.findViewById(R.id.account_contact_list_layout_item_view_label1);
		TextView value1 = (TextView) layout
				.findViewById(R.id.account_contact_list_layout_item_view_value1);
		TextView label2 = (TextView) layout
				.findViewById(R.id.account_contact_list_layout_item_view_label2);
		TextView value2 = (TextView) layout
				.findViewById(R.id.account_contact_list_layout_item_view_value2);
		// 为TextView设置值

		// 配置TextView
		int i = 0;
		for (Cell cell : cells) {
			String cellName = cell.getName();
			String label = cell.getLabel();
			String type = cell.getType();

			// 跳过无类型以及图片、附件字段
			if (StringUtils.isEmpty(type)
					|| (!StringUtils.isEmpty(type) && ("picture".equals(type) || "attachment"
							.equals(type)))) {
				// Incrementing here keeps each cell tied to its own position in the row.
				i++;
				continue;
			}

			// Labels are shown only when showFieldName is set. Values are always shown for the
			// filled slots.
			if (i == 0) {
				if (showFieldName) {
					label1.setVisibility(View.VISIBLE);
					label1.setText(label);
				}
				value1.setVisibility(View.VISIBLE);
				value1.setText(rowData.get(cellName));
			} else if (i == 1) {
				if (showFieldName) {
					label2.setVisibility(View.VISIBLE);
					label2.setText(label);
				}
				value2.setVisibility(View.VISIBLE);
				value2.setText(rowData.get(cellName));
			}
			i++;
		}
		return layout;
	}

	/**
	 * 
	 * 如果要刷新调用该方法（客户）
	 */
	@Override
	public void onExpandableRefresh() {
		// After a 2-second delay, the offset is reset to 0 and the refresh branch (false,true)
		// runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// firstResult is removed before it is put again, so the shared params carry a
				// single offset.
				accountParams.remove("firstResult");
				accountFirstResult = 0;
				accountParams.put("firstResult",
						String.valueOf(accountFirstResult));
				loadAccountList(false, true);
			}
		}, 2000);
	}

	/**
	 * 
	 * 同理如果要添加调用该方法（客户）
	 */
	@Override
	public void onExpandableLoadMore() {
		// 加载之前，去掉参数的first_result,并重新自增first_result,避免再创建一次RequestParams
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Moves to the next page. For example, offset 0 becomes 20 before the
				// (false,false) append request.
				accountFirstResult = accountFirstResult + accountMaxResults;
				accountParams.remove("firstResult");
				accountParams.put("firstResult",
						String.valueOf(accountFirstResult));
				loadAccountList(false, false);
			}
		}, 2000);
	}

	@Override
	public void onRefresh() {
		// Contact pull refresh: after 2 seconds the offset is reset to 0 and the contact list is
		// reloaded.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				contactParams.remove("firstResult");
				contactFirstResult = 0;
				contactParams.put("firstResult",
						String.valueOf(contactFirstResult));
				loadContactList(false, true);
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// 加载之前，去掉参数的first_result,并重新自增first_result,避免再创建一次RequestParams
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Advances the contact offset by one page size before appending.
				contactFirstResult = contactFirstResult + contactMaxResults;
				contactParams.remove("firstResult");
				contactParams.put("firstResult",
						String.valueOf(contactFirstResult));
				loadContactList(false, false);
			}
		}, 2000);
	}

	// 刷新Contact数据
	private void refreshContactList() {
		// Ends both pull animations and records the current time as the last refresh time.
		contactListView.stopRefresh();
		contactListView.stopLoadMore();
		contactListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * Account counterpart of refreshContactList.
	 */
	private void refreshAccountList() {
		accountListView.stopRefresh();
		accountListView.stopLoadMore();
		accountListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * Expands or collapses an account's contact group when its contacts view is clicked.
	 */
	class AccountExpandToggleListener implements ItemClickListener {
		@Override
		public void onClick(View v, Map<String, String> rowData) {
			// indexOf compares with equals, so the group index is that of the first row in
			// accountData equal to rowData, or -1 if there is none.
			int i = accountData.indexOf(rowData);

			// 无联系人则给出提示
			if (accountContacts.get(rowData.get("accountId")).size() > 0) {
				// 如果expand,则collaspe,反之同理
				if (accountListView.isGroupExpanded(i)) {
					accountListView.collapseGroup(i);
				} else {
					accountListView.expandGroup(i);
				}
			} else {
				ToastUtils.showToast(v.getContext(),
						LocaleStrings.getString("noRelatedContact"));
			}
		}
	}
}
