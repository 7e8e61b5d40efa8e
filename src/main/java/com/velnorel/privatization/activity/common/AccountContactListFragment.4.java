package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.popup.list.event.OnPopupItemClickListener;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactsToSendActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.http.ResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AccountContactListFragment extends Fragment implements
		XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {

	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	// Contacts ordered by name ascending
	private static String allContactsCriteria = "(1=1) order by contactName asc";
	// Contact query fields used for list display
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";

	// Top add button
	private ImageView addButton;

	private SideBar accountSideBar;

	// Letter hint shown while touching a side bar
	private TextView letterHintText;

	// Account group adapter
	private AccountListAdapter accountAdapter;

	private RelativeLayout accountHeader;

	private TextView sortLabel;

	private TextView filterText;

	private boolean canCreateAccount;

	// Quick filter button
	private LinearLayout filterButton2;

	private TextView filterValueText;

	private boolean canCreateContact;

	// Last filter type used
	private String currentFilterType;

	// Filter entries
	private ArrayList<String> filterItems;

	private CRMActivity mainActivity;

	private RelativeLayout accountTab;
	private RelativeLayout accountTabLayout;

	private TextView contactTabText;
	private TextView accountTabText;

	private GradientDrawable badgeBackground;

	private View contactListContainer;
	private View accountListContainer;

	// Contact list view
	private XListView contactListView;

	// Contact quick filter
	private SideBar contactSideBar;

	private DynamicListViewAdapter contactAdapter;

	// Account collapsible list view
	private XExpandableListView accountListView;

	/**
	 * The contact tab is the starting entity, and filters are looked up under this name.
	 */
	private String currentEntity = contactEntityName;

	// Page offset controls paging from the first row
	private int pageOffset = 0;
	// Page size for paging
	private int pageSize = 20;

	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();

	private RequestParams contactFilterParams = new RequestParams();

	// Filter labels for tabs
	private String accountFilterName = "";
	private String contactFilterName = "";

	private String sortMode = "sortByName";

	// Quick filter mode
	private String filterMode = "";

	private boolean filterActive = false;
	private boolean filterApplied = false;

	// Saved list filters per entity
	private Map<String, List<MobileListFilter>> filterMap = null;

	private String accountFilter = "";

	// Active criteria 1
	private String baseCriteria = "";
	// Active criteria 2
	private String baseCriteria2 = "";

	class ViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showSortMenu(v);
		}
	}

	class CustomizedPageAdapter extends PagerAdapter {
		List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> pager) {
			// With no views pageViews stays null, and getCount then throws.
			if (pager == null || pager.size() == 0) {
				LogUtils.debug("CustomizedPageAdapter", "Init error, no views!");
			} else {
				pageViews = pager;
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the views themselves, so a page matches only its own view.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views are only removed from the container and never dropped from pageViews, so a
			// page can be added again later.
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	}

	// Account row click: expands or collapses its contacts
	class AccountClickListener implements ItemClickListener {
		@Override
		public void onClick(View view, Map<String, String> data) {
			// The group index is the position of this row's map in accountData, so the map must be
			// the same object held in that list, or indexOf returns -1.
			int groupIndex = accountData.indexOf(data);
			// Every account id shown must have an entry in contactsByAccount, even an empty one; a
			// missing entry throws here.
			if (contactsByAccount.get(data.get("accountId")).size() > 0) {
				if (accountListView.isGroupExpanded(groupIndex)) {
					accountListView.collapseGroup(groupIndex);
				} else {
					accountListView.expandGroup(groupIndex);
				}
			} else {
				ToastUtils.showToast(view.getContext(), LocaleStrings.getString("noRelatedContact"));
			}
		}
	}

	private void bindClickListeners() {
		// Set right-top add button click listener
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<MoreWindowItem> listItems = new ArrayList<MoreWindowItem>();

				listItems.add(new MoreWindowItem(false, "create_custom",
						LocaleStrings.getString("newAccount"), "E0AF"));
				listItems.add(new MoreWindowItem(false, "create_contact",
						LocaleStrings.getString("newAddContact"), "E8D3"));
				listItems.add(new MoreWindowItem(false,
						"scan_business_card", LocaleStrings.getString("businessCardScanning"), "E3B0"));
				listItems.add(new MoreWindowItem(false,
						"import_from_address_book",
						LocaleStrings.getString("importAddressBook"), "E8D7"));

				QuickActionPopup.showMoreWindow(v.getContext(), v, listItems,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The tags compared below must match the keys given to
								// MoreWindowItem above.
								if (v.getTag().equals("create_custom")) {
									if (canCreateAccount) {
										Intent intent = new Intent(mainActivity,
												AccountContactCompositeCreateActivity.class);
										intent.putExtra("pageStatus", "NEWPAGE");
										intent.putExtra("initFormAccountListFlag", "true");
										// Creating an account and creating a contact both use
										// request code 2017, so the result handler cannot tell
										// them apart by code alone.
										startActivityForResult(intent, 2017);
										ActivityTransition.playOpenAnimation(mainActivity);
									} else {
										ToastUtils.showToast(mainActivity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals("create_contact")) {
									if (canCreateContact) {
										Intent intent = new Intent(mainActivity,
												ContactDetailActivity.class);
										intent.putExtra("pageStatus", "NEWPAGE");
										startActivityForResult(intent, 2017);
										ActivityTransition.playOpenAnimation(mainActivity);
									} else {
										ToastUtils.showToast(mainActivity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals(
										"scan_business_card")) {
									// Card scanning creates an account, so it checks the account
									// privilege; importing from the address book checks the
									// contact privilege.
									if (canCreateAccount) {
										openCamCardScanner();
									} else {
										ToastUtils.showToast(mainActivity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								} else if (v.getTag().equals(
										"import_from_address_book")) {
									if (canCreateContact) {
										Intent intent = new Intent(mainActivity,
												SelectContactsToSendActivity.class);
										intent.putExtra("selectString",
												"AccountContactListActivity");
										startActivity(intent);
										ActivityTransition.playOpenAnimation(mainActivity);
									} else {
										ToastUtils.showToast(mainActivity, LocaleStrings.getString("noPrivilegeOperation"));
									}
								}
							}
						});
			}
		});

		// Right top filter button listener
		filterButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> filterNameList = new ArrayList<String>();
				filterItems = new ArrayList<String>();

				// The list is rebuilt on every open, so positions line up with the labels shown in
				// this popup only.
				filterItems.add(LocaleStrings.getString("all"));

				// Show this-week filter for recent customers
				if ("thisweekGuests".equals(currentFilterType)) {
					filterItems.add(LocaleStrings.getString("newAccountWeek"));
				}

				// Add the saved filters of the current entity
				if (filterMap != null && filterMap.containsKey(currentEntity)) {
					for (MobileListFilter f : filterMap.get(currentEntity)) {
						filterItems.add(f.getName());
					}
				}
				ViewGroup itemView = (ViewGroup) mainActivity.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_layout);
				String currentFilterName = filterValueText.getText().toString();

				QuickActionPopup.showListPopup(v.getContext(), v,
						filterItems, null,
						currentFilterName, new OnPopupItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
										  int position, long id) {
								String t = filterItems.get(position);
								// Items are matched by their shown label, so a saved filter named
								// like "all" or the this-week label is handled as that built-in
								// entry.
								if (t.equals(LocaleStrings.getString("all"))) {
									// Reset condition
									resetFilters();
									// Choosing "all" clears the quick filter and the current
									// criteria, then reloads sorted by name.
									filterActive = true;
									filterApplied = false;
									filterText.setTextColor(getResources()
											.getColor(com.velnorel.privatization.R.color.black));
									filterValueText.setText(LocaleStrings.getString("all"));
									sortMode = "sortByName";
									accountFilter = "";
									setCurrentCriteria("");
									applyNameSort(true);
									baseCriteria = "";

								} else if (t.equals(LocaleStrings.getString("newAccountWeek"))) {
									filterValueText
											.setText(LocaleStrings.getString("newAccountWeek"));
									sortMode = "sortByName";
									accountFilterName = LocaleStrings.getString("newAccountWeek");

									// The popup row's tag is stored as the account filter; the
									// code treats it as a String.
									accountFilter = (String) view.getTag();
									baseCriteria = "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})";
									// When a second criteria is active, both are joined with
									// "and", each in its own brackets, so an "or" inside one
									// cannot widen the other.
									if (baseCriteria2 != null
											&& !"".equals(baseCriteria2)) {
										loadListData(
												currentEntity,
												"(("
														+ baseCriteria
														+ ") and ("
														+ baseCriteria2 + "))",
												false);
									} else {
										// This sends the same this-week condition as baseCriteria,
										// written out in full.
										loadListData(
												currentEntity,
												"(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d'),1) = YEARWEEK(now(),1)})",
												false);
									}
								} else {
									// The saved filter with the chosen name is applied; if several
									// share that name, each one is loaded in turn and the last one
									// wins.
									for (MobileListFilter f : filterMap.get(currentEntity)) {
										if (t.equals(f.getName())) {
											filterValueText.setText(f.getName());
											sortMode = "sortByName";
											// The filter name is stored per tab, so switching
											// between Account and Contact shows that tab's own
											// label.
											if ("Account".equals(currentEntity)) {
												accountFilterName = f.getName();
											} else if ("Contact"
													.equals(currentEntity)) {
												contactFilterName = f.getName();
											}
											accountFilter = (String) view
													.getTag();
											baseCriteria = f.getCriteria();
											if (baseCriteria2 != null
													&& !"".equals(baseCriteria2)) {

												loadListData(
														currentEntity,
														"(("
																+ baseCriteria
																+ ") and ("
																+ baseCriteria2
																+ "))", true);
											} else {
												loadListData(currentEntity,
														baseCriteria, true);
											}
										}
									}
								}
							}
						});
			}
		});

	}

	// Loads the contact list; unless told otherwise, loads the account list afterwards
	private void loadList(String listNumbers, final boolean sortAccountListFlag) {
		String tempCriteria = allContactsCriteria;

		// Only the exact default criteria string is replaced by one ordered per sortMode; any
		// other criteria, such as a saved filter, is sent as given and keeps its own ordering.
		if (tempCriteria.equals(listNumbers)) {
			if ("sortByName".equals(sortMode)) {
				listNumbers = " (1=1) order by contactName asc";
			} else if ("sortByCreatedOn".equals(sortMode)) {
				listNumbers = " (1=1) order by createdOn desc";
			} else if ("sortByLastTime".equals(sortMode)) {
				listNumbers = " (1=1) order by modifiedOn desc";
			}
		}

		contactListView.setPullRefreshEnable(true);
		contactListView.setPullLoadEnable(true);

		contactListView.setXListViewListener(this);

		// These params are kept in a field, so each call overwrites the previous paging and
		// criteria values rather than adding to them.
		contactFilterParams.put("firstResult", String.valueOf(pageOffset));
		contactFilterParams.put("maxResults", String.valueOf(pageSize));

		contactFilterParams.put("entityName", contactEntityName);
		contactFilterParams.put("fieldNames", contactFieldNames);
		contactFilterParams.put("criteria", listNumbers);

		HttpUtils.sendRequest("mobileApp/queryListView", contactFilterParams,
				new ResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(mainActivity, JsonUtils.getErrorMessage(content, ""));
						} else {
							LogUtils.log("contactListData", content);
							DynamicListViewJsonEntity listEntity = JsonUtils
									.parseDynamicListView(content);
							AccountContactListFragment.this.contactData = listEntity
									.getData();
							// The sort field handed to the adapter follows sortMode; an unknown
							// mode falls back to contactName.
							String sortLetter = "contactName";
							if ("sortByName".equals(sortMode)) {
								sortLetter = "contactName";
							} else if ("sortByCreatedOn".equals(sortMode)) {
								sortLetter = "createdOn";
							} else if ("sortByLastTime".equals(sortMode)) {
								sortLetter = "lastTime";
							}

							OnGetViewListener ongvl = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View view,
										ViewGroup parent,
										Map<String, String> itemData) {
									RelativeLayout contactContainer = (RelativeLayout) view
											.findViewById(com.velnorel.privatization.R.id.contact_content_container_lay);

									// Row background comes from the row style when present
									if (itemData
											.containsKey("ROW_STYLE")
											&& !"".equals(itemData
													.get("ROW_STYLE"))) {
										contactContainer.setBackgroundColor(Color.parseColor(itemData.get("ROW_STYLE")));
									} else {
										contactContainer.setBackgroundColor(Color
												.parseColor("#FFFFFF"));
									}
								}
							};
							// Contact adapter
							contactAdapter = new DynamicListViewAdapter(
									mainActivity,
									listEntity,
									"ContactDLV$",
									com.velnorel.privatization.R.layout.account_contact_list_activity_contact_listview_item_view,
									sortLetter,
									"ContactDLV$tvSortLetter");
							contactAdapter.setOnGetViewListener(ongvl);
							setItemControlListeners(contactAdapter);
							contactAdapter
									.setOnItemClickListener(new ItemClickListener() {
										@Override
										public void onClick(View view,
												Map<String, String> itemData) {
											String contactsId = itemData
													.get("contactId");
											String contactsName = itemData
													.get("contactName");
											String accountId = itemData
													.get("accountId-value");
											String accountName = itemData
													.get("accountId");
											Intent intent = new Intent(
													mainActivity,
													ContactHomePageActivity.class);
											intent.putExtra("contactId",
													contactsId);
											intent.putExtra("contactName",
													contactsName);
											intent.putExtra("accountId",
													accountId);
											intent.putExtra("accountName",
													accountName);
											intent.putExtra("pageStatus",
													"READONLYPAGE");
											startActivityForResult(intent, 2014);
											ActivityTransition
													.playOpenAnimation(mainActivity);
										}
									});

							// The data is sorted after the adapter is built from listEntity, so
							// the order shown depends on the adapter reading the same list it was
							// given.
							if ("sortByName".equals(sortMode)) {
								if (listEntity != null
										&& listEntity.getData() != null) {
									Collections.sort(listEntity.getData(),
											new FieldComparator("contactName"));

								}
							}

							if ("sortByCreatedOn".equals(sortMode)) {
								sortLabel.setText(LocaleStrings.getString("creatTime"));
								contactSideBar.setVisibility(View.GONE);
							} else if ("sortByLastTime".equals(sortMode)) {
								sortLabel.setText(LocaleStrings.getString("updateTime"));
								contactSideBar.setVisibility(View.GONE);
							} else {
								sortLabel.setText(LocaleStrings.getString("sortByPinyin"));
								contactSideBar.setVisibility(View.VISIBLE);
							}
							contactListView.setAdapter(contactAdapter);

							// Hide load more UI when not needed
							if (AccountContactListFragment.this.contactData.size() < pageSize) {
								contactListView.hideLoadMore();
							}
							// Passing true reloads only the contacts; false also rebuilds the
							// account side bar and reloads accounts with the default criteria.
							if (!sortAccountListFlag) {
								// Default load account section
								showAccountSection();
							}
						}
					}
				});

	}

	/**
	 * The side bar is bound before the account load, so letter touches work once the data arrives.
	 */
	private void showAccountSection() {
		initAccountSideBar();
		loadAccountListByCriteria(accountDefaultCriteria);
	}

	private void initAccountSideBar() {
		accountSideBar = (SideBar) accountListContainer
				.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_account_list_sidebar);
		// Both side bars share one letter hint view.
		accountSideBar.setTextView(letterHintText);
		accountSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// In customersFilter mode a letter jumps within the rows already loaded; in
				// sortByName mode it queries the server by quick code instead. Other modes ignore
				// the side bar.
				if (sortMode.equals("customersFilter")) {
					int position = accountAdapter.getPositionForSection(s.charAt(0));
					// -1 means no section starts with the touched letter, so the list does not
					// move.
					if (position != -1) {
						accountListView.setSelection(position);
					}
				} else if (sortMode.equals("sortByName")) {
					filterMode = "quickCodeFilter";
					loadByQuickCode(s, accountEntityName);
				}
			}
		});
	}

	private void initContactSideBar() {
		contactSideBar = (SideBar) contactListContainer
				.findViewById(com.velnorel.privatization.R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(letterHintText);
		contactSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				LogUtils.log("sssssss", "" + s.toString());
				if (sortMode.equals("customersFilter")) {
					int position = contactAdapter.getPositionForSection(s
							.charAt(0));
					if (position != -1) {
						contactListView.setSelection(position);
					}
				} else if (sortMode.equals("sortByName")) {
					filterMode = "quickCodeFilter";
					loadByQuickCode(s, contactEntityName);
				}
			}
		});
	}

}
