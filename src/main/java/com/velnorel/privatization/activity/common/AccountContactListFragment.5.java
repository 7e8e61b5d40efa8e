package com.velnorel.privatization.activity.common;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.VCardInfoActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ResourceStrings.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.GoogleIconTextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountContactListFragment extends Fragment implements
		XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {

	private Handler handler = new Handler();

	class AccountClickListener implements ItemClickListener {

		@Override
		public void onClick(View view, Map<String, String> dataMap) {
			// 展开或收起该客户的联系人
			int index = accountData.indexOf(dataMap);
			List<Map<String, String>> contactList = contactsByAccount.get(dataMap.get("accountId"));
			// Only accounts that have related contacts expand; otherwise a toast is shown.
			if (contactList.size() > 0) {
				if (accountListView.isGroupExpanded(index)) {
					accountListView.collapseGroup(index);
				} else {
					accountListView.expandGroup(index);
				}
			} else {
				ToastUtils.showToast(view.getContext(), LocaleStrings.getString("noRelatedContact"));
			}
		}

	}

	class ViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showSortMenu(v);
		}
	}

	class CustomizedPageAdapter extends PagerAdapter {

		List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> pageViews) {
			// Only a non-empty list is stored; an empty or null list just logs a message.
			if (pageViews != null && pageViews.size() != 0) {
				this.pageViews = pageViews;
			} else {
				LogUtils.d("CustomizedPageAdapter", "Init error, no views!");
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// The page views themselves are the keys returned by instantiateItem.
			return v == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object obj) {
			view.removeView(pageViews.get(position));
			super.destroyItem(view, position, obj);
		}

	}

	private static String allContactsCriteria = "(1=1) order by contactName asc";

	private static String accountEntityName = "Account";
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";

	private SideBar accountSideBar;
	private RelativeLayout headerLayout;

	private TextView accountHeaderText;
	private TextView contactHeaderText;
	private TextView accountCountText;
	private TextView contactCountText;

	private RelativeLayout accountTabLayout;

	private String accountFilter = "";
	private String currentFilterType;

	private CRMActivity activity;

	private AccountListAdapter accountAdapter;
	private String currentEntity = contactEntityName;
	private int currentPageIndex = 0;
	private boolean filterApplied = false;

	private int pageSize = 20;
	private int firstResultIndex = 0;

	private int accountPageSize2 = 20;


	// 选中的字段菜单页的数据
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> hiddenSearchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> allFields = new ArrayList<CustomizableLayoutField>();


	// 联系人变量
	private DynamicListViewAdapter contactAdapter;
	private XListView contactListView;
	private View contactListContainer;

	// 账户变量
	private XExpandableListView accountListView;
	private View accountListContainer;
	// 以accountId为键存储相关联系人信息
	private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();
	// 客户信息dataMaps
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();

	private TextView sortLabel;
	private TextView filterValueText;
	private TextView filterText;

	private RelativeLayout accountTab;
	private ImageView addButton;

	private String sortMode = "sortByName";
	private boolean filterActive = false;
	private TextView accountTabText;
	private TextView contactTabText;

	private SharedPreferences pagePrefs;
	private SharedPreferences.Editor pageEditor;
	private SharedPreferences.Editor cachePreferencesEditor;

	private ViewPager viewPager;

	private LinearLayout fieldContainer;
	// 所有table标签
	private List<View> pageViews = new ArrayList<View>();
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	private Map<String, Set<String>> checkedValues = new HashMap<String, Set<String>>();

	private Map<String, Map<Integer, Boolean>> checkedStates = new HashMap<String, Map<Integer, Boolean>>();

	private Map<String, EditText> inputsByField = new HashMap<String, EditText>();
	private Map<String, EditText> multiFilterFields = new HashMap<String, EditText>();
	private Map<String, LinearLayout> fieldLayouts = new HashMap<String, LinearLayout>();

	private Map<String, EditText> dateInputs = new HashMap<String, EditText>();
	private Map<String, EditText> dateEndInputs = new HashMap<String, EditText>();
	private Map<String, EditText> backfillInputs = new HashMap<String, EditText>();
	private Map<String, String> backfillIds = new HashMap<String, String>();

	// 存取筛选对象的map
	private Map<String, List<MobileListFilter>> filterMap = null;

	private Uri imageUri = null;

	private GradientDrawable badgeBackground;

	private Map<String, EditText> numberGreaterInputs = new HashMap<String, EditText>();
	private Map<String, EditText> numberEndInputs = new HashMap<String, EditText>();

	private RequestParams accountFilterParams = new RequestParams();

	private String accountFilterName = "";
	private String contactFilterName = "";

	private int accountTabIndex = 0;

	// 客户列表
	private void loadAccountListByCriteria(String criteria) {
		// 覆盖默认的排序条件
		if (accountDefaultCriteria.equals(criteria)) {
			if ("sortByName".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by accountName asc"; // for name sorting
			} else if ("sortByCreatedOn".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by createdOn desc"; // for creation time sorting
			} else if ("sortByLastTime".equals(this.sortMode)) {
				criteria = " owningHighSea { is null } order by modifiedOn desc"; // for last modified time sorting
			}
		}

		accountListView.setGroupIndicator(null);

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
				} else {

					LogUtils.log("response", response);
					// 将Json数据解析成相应的映射对象
					DynamicAccountExpandableListViewJsonEntity response2 = JsonUtils.toAccountExpandableListEntity(response);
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
								// ROW_STYLE must be a color string Color.parseColor accepts, such
								// as "#FFFFFF"; an empty value falls back to white.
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
					preMap.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountClickListener());
					accountAdapter.setChildClickListeners(preMap);

					accountAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View view, Map<String, String> dataMapObj) {
							// Pool accounts open the generic home page as entity "AccountPool";
							// others open the account home page read-only. Both use request code
							// 2012.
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
					// Only name order is sorted on the device; created-on and last-time order come
					// from the server query.
					if ("sortByName".equals(sortMode)) {
						Collections.sort(response2.getData(), new FieldComparator("accountName"));
					}

					if ("sortByCreatedOn".equals(sortMode)) {
						sortLabel.setText(LocaleStrings.getString("creatTime"));
						// The letter side bar is only useful for name order, so it is hidden for
						// the time-based sorts.
						accountSideBar.setVisibility(View.GONE);
					} else if ("sortByLastTime".equals(sortMode)) {
						sortLabel.setText(LocaleStrings.getString("updateTime"));

						accountSideBar.setVisibility(View.GONE);
					} else if (getActivity() != null) {
						sortLabel.setText(LocaleStrings.getString("sortByPinyin"));

						accountSideBar.setVisibility(View.VISIBLE);
					}
					accountListView.setAdapter(accountAdapter);

					// A page shorter than the page size is treated as the last one. With a page
					// size of 20, a reply of 13 accounts stops further pull-up loading.
					if (accountData.size() < accountPageSize2) {
						accountListView.showNoMoreData();
					}

					// setupViewPager appends both list containers to pageViews each time it runs,
					// so it is only called while no filter result is being shown and the fragment
					// is still attached.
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
		// The account page is inserted at accountTabIndex, so the tab order follows that index.
		// With 0 the pages are account then contact; with 1 they are contact then account.
		pageViews.add(contactListContainer);
		pageViews.add(accountTabIndex, accountListContainer);
		viewPager.setAdapter(new CustomizedPageAdapter(pageViews));

		viewPager.setOnPageChangeListener(new PageChangeListener());

		// 如果是通过本周新增访客跳转过来的页面
		if ("thisweekGuests".equals(this.currentFilterType)) {
			accountFilter = LocaleStrings.getString("newAccountWeek");
			// This criteria compares the ISO year and week of createdOn with the current year and
			// week, so it matches records created since this Monday.
			loadListData(this.currentEntity, "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})", false);
			viewPager.setCurrentItem(0);
		} else {
			// The last shown page is stored per tab layout under "pageIndex" plus accountTabIndex,
			// for example "pageIndex0", and defaults to the first page.
			viewPager.setCurrentItem(pagePrefs.getInt("pageIndex" + accountTabIndex, 0));
		}
		DialogUtils2.dismissDialog();

	}

	// 显示客户列表
	private void showAccountTab() {
		// showAccountTab and showContactTab set the same two states in reverse, chosen by
		// contactTabSelected.
		if ((!contactTabSelected)) {
			accountCountText.setVisibility(View.VISIBLE);
			contactCountText.setVisibility(View.INVISIBLE);
			accountHeaderText.setTextColor(getResources().getColor(R.color.home_blue));
			contactHeaderText.setTextColor(getResources().getColor(R.color.black));
		} else {
			accountCountText.setVisibility(View.INVISIBLE);
			contactCountText.setVisibility(View.VISIBLE);
			accountHeaderText.setTextColor(getResources().getColor(R.color.black));
			contactHeaderText.setTextColor(getResources().getColor(R.color.home_blue));

		}

	}

	private void updateFilterLabel() {
		// An empty saved filter name shows the "all" label for that entity.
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

	private boolean contactTabSelected = false;

	// 显示联系人列表
	private void showContactTab() {
		if ((!contactTabSelected)) {

			accountCountText.setVisibility(View.INVISIBLE);
			contactCountText.setVisibility(View.VISIBLE);

			accountHeaderText.setTextColor(getResources().getColor(R.color.black));
			contactHeaderText.setTextColor(getResources().getColor(R.color.home_blue));
		} else {
			accountCountText.setVisibility(View.VISIBLE);
			contactCountText.setVisibility(View.INVISIBLE);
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
			for (String key : backfillInputs.keySet()) {
				if (key.equals(filedName)) {
					if (accountId != null && !"".equals(accountId)) {
						backfillInputs.get(key).setText(accountName);
						backfillIds.put(key, accountId);
					}

				}
			}

		} else if (requestCode != 2000 || resultCode != 0) {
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

			if (requestCode == 1001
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
				// Each field name is followed by "$$$", so the last three characters are dropped.
				// For fields a and b, "a$$$b$$$" becomes "a$$$b". An empty selection leaves an
				// empty string and shows a toast.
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
					// The saved search field list is kept per user, because the key starts with
					// the user id, and separately for the contact and account pages.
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
				// A field of allFields becomes a search field when its name is in the returned
				// list. Every non-matching field is collected as hidden, and removeAll then takes
				// back out any field that was also chosen.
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
				checkedStates.clear();
				fieldLayouts.clear();
				inputsByField.clear();
				multiFilterFields.clear();
				dateInputs.clear();
				dateEndInputs.clear();
				numberGreaterInputs.clear();
				numberEndInputs.clear();
				backfillInputs.clear();
				backfillIds.clear();
				checkedValues.clear();
				fieldContainer.removeAllViews();

				// Load fields
				buildFilterViews(backFieldsList);

			} else if (resultCode == Activity.RESULT_OK) {
				// 拍照得到的图片地址，并进入下个活动
				Cursor cursor = activity.getContentResolver().query(imageUri,
						null, null, null, null);
				cursor.moveToFirst();
				// The picture path is read from column 1 of the first row returned for imageUri.
				String fileName = cursor.getString(1);
				Intent intent = new Intent(activity, VCardInfoActivity.class);
				intent.putExtra("path", fileName);
				startActivity(intent);
			} else if (requestCode == 2012
					&& resultCode == 2011) {
				if (accountFilter != "") {
					// The saved filter with the same name as accountFilter is re-run, which resets
					// the sort to name order and records its name as the label for the current
					// entity.
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (accountFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							// The this-week filter is loaded with false as the last argument,
							// unlike all other saved filters.
							if (!accountFilter.equals(LocaleStrings.getString("newAccountWeek"))) {
								loadListData(currentEntity, eachFilter.getCriteria(), true);
							} else {
								loadListData(currentEntity, eachFilter.getCriteria(), false);
							}
						}
					}
				} else {
					// With no saved filter, the default account list is reloaded and the pager
					// moves to the account page, but the saved index is only written when the page
					// actually changes.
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
				if (accountFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (accountFilter.equals(eachFilter.getName())) {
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
					// The contact page is always the other one: accountTabIndex 0 gives 1, and 1
					// gives 0.
					currentPageIndex = accountTabIndex == 0 ? 1 : 0;
					pageEditor.putInt("pageIndex" + accountTabIndex, currentPageIndex);
					pageEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			} else if (requestCode == 2017
					&& resultCode == 2015) {

				if (accountFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (accountFilter.equals(eachFilter.getName())) {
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
					// Same contact-page index as above, but here the pager is only moved and saved
					// when it is not already there.
					if (currentPageIndex != (accountTabIndex == 0 ? 1 : 0)) {
						currentPageIndex = accountTabIndex == 0 ? 1 : 0;
						pageEditor.putInt("pageIndex" + accountTabIndex, currentPageIndex);
						pageEditor.commit();
						viewPager.setCurrentItem(currentPageIndex);
					}
				}
			} else if (requestCode == 2017
					&& resultCode == 2016) {
				if (accountFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (accountFilter.equals(eachFilter.getName())) {
							filterValueText.setText(eachFilter.getName());
							this.sortMode = "sortByName";
							if ("Account".equals(currentEntity)) {
								accountFilterName = eachFilter.getName();
							} else if ("Contact".equals(currentEntity)) {
								contactFilterName = eachFilter.getName();
							}
							if (!accountFilter.equals(LocaleStrings.getString("newAccountWeek"))) {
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
				if (accountFilter != "") {
					for (MobileListFilter eachFilter : filterMap.get(currentEntity)) {
						if (accountFilter.equals(eachFilter.getName())) {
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

}
