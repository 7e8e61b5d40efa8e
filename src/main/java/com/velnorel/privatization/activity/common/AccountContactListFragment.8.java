package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountContactListFragment extends Fragment implements XExpandableListView.XExpandableListViewListener,  XListView.XListViewListener{
	
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	/**
	 * "(1=1)" is an always-true condition. It lets an order-by clause follow when no real filter
	 * applies.
	 */
	private static String allContactsCriteria = "(1=1) order by contactName asc";
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	/**
	 * The leading space and the "is null" test keep accounts that belong to a pool out of the
	 * default account list.
	 */
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";
	private ImageView headerIcon;
	private SideBar accountSideBar;
	private TextView headerText;						
	private AccountListAdapter accountAdapter;							
	private RelativeLayout sortLayout;
	private TextView sortLabel;							
	private ArrayList<String> pendingContactIds;					
	private CRMActivity activity;
	private RelativeLayout leftTabLayout;				
	private RelativeLayout rightTabLayout;
	private RelativeLayout rightTabContainer;			
	private TextView leftTabTextView;
	private TextView rightTabTextView;
	private GradientDrawable badgeBackground;			
	private XListView contactListView;					
	private SideBar contactSideBar;						
	private DynamicListViewAdapter contactAdapter;		
	private XExpandableListView accountListView;		
	/**
	 * The contact tab is the one active at start.
	 */
	private String currentEntity = contactEntityName;		
	private int pageOffset = 0;
	private int firstResultIndex = 0;
	private Handler handler = new Handler();			
	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	private RequestParams contactFilterParams = new RequestParams();
	private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();		
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();
	private RequestParams accountFilterParams = new RequestParams();
	private RequestParams contactSearchParams = new RequestParams();
	private RequestParams accountSearchParams = new RequestParams();
	private int accountStartIndex = 0;
	/**
	 * Account pages are 20 rows, the same threshold the load-more checks use.
	 */
	private int accountListPageSize = 20;
	private int accountSortOffset = 0;
	private int accountPageSize = 20;
	private String accountFilterName = "";
	private String contactFilterName = "";								
	private String sortMode = "sortByName";
	private String accountFilter = "";
	
	
	/**
	 * Any click on the sort control opens the sort menu anchored at the clicked view.
	 */
	class ViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showSortMenu(view);
		}
	}
	
	class CustomizedPageAdapter extends PagerAdapter {   
		 
        List<View> pageViews = null;   
      
        /**
         * The view list is kept only when it is non-empty.
         */
        public CustomizedPageAdapter(List<View> pageViewList) {   
            if (pageViewList == null || pageViewList.size() == 0) {   
                LogUtils.debug("CustomizedPageAdapter", "Init error, no views!");   
            } else {   
                pageViews = pageViewList;   
            }   
        }   
      
        @Override   
        public int getCount() {   
            return pageViews.size();   
        }   
      
        @Override   
        public boolean isViewFromObject(View arg0, Object arg1) {   
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return arg0 == arg1;   
        }   
      
        @Override   
        public Object instantiateItem(ViewGroup container, int position) { 
        	
            container.addView(pageViews.get(position)); 
            
            return pageViews.get(position);   
        }   
      
        @Override   
        public void destroyItem(ViewGroup container, int position, Object object) {   
            // Each view is removed from the container when its page is destroyed. This undoes the
            // addView done when the page was instantiated.
            container.removeView(pageViews.get(position));                
            super.destroyItem(container, position, object);   
        }   
      
    }   
	
	class AccountClickListener implements ItemClickListener{
		@Override
		public void onClick(View itemView, Map<String, String> clickItemObject) {
			int accountIndex = accountData.indexOf(clickItemObject);
			String clickAccountId = clickItemObject.get("accountId");
			if(contactsByAccount.get(clickAccountId).size()>0)
			if (accountListView.isGroupExpanded(accountIndex)) {
				accountListView.collapseGroup(accountIndex);
			}  else {
				accountListView.expandGroup(accountIndex);
			}else{
				ToastUtils.showToast(itemView.getContext(), ResourceStrings.LocaleStrings.getString("noRelatedContact"));
			}
		}
	}
	
	
	/**
	 * Shows or hides a content block and flips the arrow icon. The expanded state lives in the
	 * listener, starting collapsed.
	 */
	class ExpandToggleClickListener implements View.OnClickListener {
		private boolean expanded = false;
		private LinearLayout contentLayout;
		private ImageView arrowIcon;
		
		public ExpandToggleClickListener(LinearLayout contentLayout, ImageView arrowIcon) {
			this.contentLayout = contentLayout;
			this.arrowIcon = arrowIcon;
		}
		
		@Override
		public void onClick(View view) {
			if (expanded) {
				contentLayout.setVisibility(View.GONE);
				setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_down);
				expanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				setIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_up);
				 
				expanded = true;
			}
		}
	}

	/**
	 * Menu entries are matched by their localized labels, not by position, so the labels compared
	 * below must be the same strings added here.
	 */
	private void showSortMenu(View anchor) {

		pendingContactIds = new ArrayList<String>();
		pendingContactIds.add(ResourceStrings.LocaleStrings.getString("sortByPinyin"));
		pendingContactIds.add(ResourceStrings.LocaleStrings.getString("updateTime"));
		pendingContactIds.add(ResourceStrings.LocaleStrings.getString("creatTime"));

		String titleText = sortLabel.getText().toString();

		QuickActionPopup.show(anchor.getContext(), anchor, pendingContactIds,
				null, titleText, new com.b.b.b.c() {
					@Override
					public void a(AdapterView<?> parentView,
							View clickedView, int position, long id) {

						String actionClicked = pendingContactIds.get(position);
						if (actionClicked.equals(ResourceStrings.LocaleStrings.getString("sortByPinyin"))) {
							sortMode = "sortByName";
							ToastUtils.showToast(activity, ResourceStrings.LocaleStrings.getString("switchToFirstNameSort"));
							applyNameSort(false);
						}else if (actionClicked.equals(ResourceStrings.LocaleStrings.getString("updateTime"))) {
							sortMode = "sortByLastTime";
							ToastUtils.showToast(activity,ResourceStrings.LocaleStrings.getString("switchToLastTimeSort"));
							applyLastTimeSort();
						}else if (actionClicked.equals(ResourceStrings.LocaleStrings.getString("creatTime"))) {
							sortMode = "sortByCreatedOn";
							ToastUtils.showToast(activity,ResourceStrings.LocaleStrings.getString("switchToCreatedonSort"));
							applyCreatedOnSort();
						}
						
						//save the sort order
						saveSortOrder(sortMode);
					}
				});
	}
	
	/**
	 * isByGroups true reloads only the tab for currentEntity. False reloads both the contact and
	 * the account lists.
	 */
	private void applyNameSort(boolean isByGroups) {
		sortLabel.setText(ResourceStrings.LocaleStrings.getString("sortByPinyin"));
		if (isByGroups) {
			if ("Account".equals(currentEntity)) {
				loadAccounts("sortByName");
			} else if ("Contact".equals(currentEntity)) {
				loadContacts("sortByName");
			}
		} else {
			loadContacts("sortByName");
			loadAccounts("sortByName");
		}
	}

	private void applyCreatedOnSort() {
		sortLabel.setText(ResourceStrings.LocaleStrings.getString("creatTime"));
		loadContacts("sortByCreatedOn");
		loadAccounts("sortByCreatedOn");

	}
	private void applyLastTimeSort() {
		sortLabel.setText(ResourceStrings.LocaleStrings.getString("updateTime"));
		loadContacts("sortByLastTime");
		loadAccounts("sortByLastTime");

	}

	
	/**
	 * Builds the request for the given sort ("sortByName", "sortByCreatedOn" or "sortByLastTime")
	 * and posts it. On success it rebuilds the contact adapter. Any other sort name posts an empty
	 * params object.
	 */
	private void loadContacts(String sortName) {
		contactListView.setPullRefreshEnable(true);				
		contactListView.setPullLoadEnable(true);
		contactListView.setXListViewListener(this);
		RequestParams params = new RequestParams();

		if("sortByName".equals(sortName)){
			
			// Removing firstResult and putting "0" back restarts paging from the first row.
			// contactFilterParams is a field and keeps its earlier keys between calls.
			contactFilterParams.remove("firstResult");
			
			pageOffset = 0;
			
			contactFilterParams.put("firstResult", String.valueOf(pageOffset));
			
			// The filtered criteria is used only when both the current criteria and
			// contactFilterName are non-empty. Otherwise every contact is queried in name order.
			if(this.getCurrentCriteria() == null || "".equals(this.getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactFilterParams.put("criteria", allContactsCriteria);				 			 
			} else {
				 
				contactFilterParams.put("criteria",  
						this.getCurrentCriteria() + " order by contactName asc"); 			 				 			
			}		
			params = contactFilterParams;
			
		}else if("sortByCreatedOn".equals(sortName)){
			
			// The created-on and last-time contact queries share contactSearchParams and the
			// accountStartIndex/accountListPageSize counters. Each sort change resets them to the
			// first page of 20.
			accountStartIndex = 0;
			contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
			contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
			contactSearchParams.put("entityName", contactEntityName);
			contactSearchParams.put("fieldNames", contactFieldNames);
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactSearchParams.put("criteria","(1=1) order by createdOn desc");
			} else {
				 
				contactSearchParams.put("criteria", getCurrentCriteria() + " order by createdOn desc");				 	
			}			
			params = contactSearchParams;
			
		}else if("sortByLastTime".equals(sortName)){
			
			accountStartIndex = 0;
			contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
			contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
			contactSearchParams.put("entityName", contactEntityName);
			contactSearchParams.put("fieldNames", contactFieldNames);
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(contactFilterName)){
				 
				contactSearchParams.put("criteria","(1=1) order by modifiedOn desc");
			} else {
				 
				contactSearchParams.put("criteria", getCurrentCriteria() + " order by modifiedOn desc");				 	
			}			
			params = contactSearchParams;
		}
		
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler(){
			@Override 
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
				} else {
					LogUtils.logData("contactListData",response);
					
					DynamicListViewJsonEntity contactList = JsonUtils.parseDynamicList(response);
										
					contactData = contactList.getData();
					
					// The server pages 20 rows at a time, matching accountListPageSize. A reply
					// with fewer than 20 rows is taken as the last page, so load-more is switched
					// off. A full page of exactly 20 keeps it on.
					if(contactData.size() < 20){
						contactListView.disableLoadMore();
					}else{
						contactListView.enableLoadMore();
					}
					
					OnGetViewListener onGetViewListener = new OnGetViewListener() {						
						@Override
						public void onGetView(int position, View itemView,
								ViewGroup parentView, Map<String, String> parentObject) {
			   				
							RelativeLayout accountData = (RelativeLayout) itemView.findViewById(R.id.contact_content_container_lay);
															
							// ROW_STYLE, when present and non-empty, is a colour string for
							// Color.parseColor. Rows without it get white.
							if(parentObject.containsKey("ROW_STYLE") && 
									!"".equals(parentObject.get("ROW_STYLE"))){
								
								accountData.setBackgroundColor(Color.parseColor(parentObject.get("ROW_STYLE")));
																			
							}else{
								
								accountData.setBackgroundColor(Color.parseColor("#FFFFFF"));								
							}								
						}
					};

					// Sorting by contactName groups rows by initial letter, which the side bar and
					// the sort-letter view depend on. The other sorts keep the server's order.
					if("sortByName".equals(sortName)){
						Collections.sort(contactList.getData(), new FieldComparator("contactName"));
						
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"contactName", "ContactDLV$tvSortLetter");
					}else if("sortByCreatedOn".equals(sortName)){
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"createdOn", "ContactDLV$tvSortLetter");
					}else if("sortByLastTime".equals(sortName)){
						contactAdapter = new DynamicListViewAdapter(activity, contactList,
								"ContactDLV$",
								R.layout.account_contact_list_activity_contact_listview_item_view,
								"lastTime", "ContactDLV$tvSortLetter");
					}
					
					contactAdapter.setOnGetViewListener(onGetViewListener);
					setItemControlListeners(contactAdapter);
					contactAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View itemView,Map<String, String> clickItemObject) {
							
							String contactId = clickItemObject.get("contactId");
							String contactName = clickItemObject.get("contactName");
							 
							// In contact rows, "accountId-value" holds the account id and
							// "accountId" holds the account's display name. The extras are mapped
							// to match.
							String accountId = clickItemObject.get("accountId-value");
							String accountName = clickItemObject.get("accountId");
							
							Intent intent = new Intent(activity,ContactHomePageActivity.class);
							
							intent.putExtra("contactId", contactId);
							intent.putExtra("contactName", contactName);
							intent.putExtra("accountId", accountId);
							intent.putExtra("accountName", accountName);
							intent.putExtra("pageStatus", "READONLYPAGE");
							
							// The result comes back with request code 2014 when the contact page
							// closes.
							startActivityForResult(intent, 2014);
							ActivityTransition.applyTransition(activity);
							
						}
					});
					
                    List<Map<String, String>> contacts = new ArrayList<Map<String, String>>(); 
					
					List<Map<String, String>> auxContacts = contactList.getData();
					
					if("sortByName".equals(sortName)){
						Collections.sort(contactList.getData(), new FieldComparator("contactName"));
					}
										
					// The side bar indexes by name, so it is hidden for the time-based sorts and
					// shown only for the name sort.
					if("sortByCreatedOn".equals(sortName)){
						
						contactSideBar.setVisibility(View.GONE);
						
					}else if("sortByLastTime".equals(sortName)){
						
						contactSideBar.setVisibility(View.GONE);
					}else {
						contactSideBar.setVisibility(View.VISIBLE);
					}
					
					contactAdapter.setNewData(auxContacts);
											
					contactListView.setAdapter(contactAdapter);
				}
			} 
		});		
	}
	
	/**
	 * Same flow as loadContacts, but for accounts. Each account row also carries its related
	 * contacts, which show as expandable children.
	 */
	private void loadAccounts(String sortName) {
		// Avoid the group indicator
		accountListView.setGroupIndicator(null);
		accountListView.setChildDivider(activity.getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		accountListView.setPullRefreshEnable(true);				
		accountListView.setPullLoadEnable(true);
		accountListView.setXListViewListener(this);
		RequestParams params = new RequestParams();
		
		if("sortByName".equals(sortName)){
			
			accountFilterParams.remove("firstResult");
			
			firstResultIndex = 0;
			
			accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
			String seach="";
			// The "newAccountWeek" filter drops the owningHighSea clause, so pool accounts are
			// included. It also sends isFilteringHighSeasForAccount=false further down. Every
			// other filter appends the clause and sends true.
			if(ResourceStrings.LocaleStrings.getString("newAccountWeek").equals(accountFilter)){
				seach =" order by accountName asc";
			}else{
				seach =" and owningHighSea { is null } order by accountName asc";
			}
			// With no account filter name, the default criteria is used even if a current criteria
			// exists. That default always excludes accounts with an owningHighSea value, whatever
			// accountFilter holds.
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountFilterParams.put("criteria", accountDefaultCriteria);
				
			} else {
				 
				accountFilterParams.put("criteria",  
						getCurrentCriteria() +seach); 				
			}
			params = accountFilterParams;			
		}else if("sortByCreatedOn".equals(sortName)){
			// The created-on and last-time account sorts share accountSearchParams. Every load
			// resets the offset to 0, so a sort change always starts from the first page.
			accountSortOffset = 0;
			accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
			accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
			accountSearchParams.put("entityName", accountEntityName);
			accountSearchParams.put("fieldNames", accountFieldNames);
		    String seach="";
			if(ResourceStrings.LocaleStrings.getString("newAccountWeek").equals(accountFilter)){
				seach =" order by createdOn desc";
			}else{
				seach =" and owningHighSea { is null } order by createdOn desc";
			}
			
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountSearchParams.put("criteria",  
						" owningHighSea { is null } order by createdOn desc");
			} else {
				
				accountSearchParams.put("criteria",
						getCurrentCriteria() + seach);		
			}			
			params = accountSearchParams;
		}else if("sortByLastTime".equals(sortName)){
			accountSortOffset = 0;
			accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
			accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
			accountSearchParams.put("entityName", accountEntityName);
			accountSearchParams.put("fieldNames", accountFieldNames);
			String seach="";
			if(ResourceStrings.LocaleStrings.getString("newAccountWeek").equals(accountFilter)){
				seach =" order by modifiedOn desc";
			}else{
				seach =" and owningHighSea { is null } order by modifiedOn desc";
			}
			
			if(getCurrentCriteria() == null || "".equals(getCurrentCriteria()) || "".equals(accountFilterName)){
				 
				accountSearchParams.put("criteria",  
						" owningHighSea { is null } order by modifiedOn desc");
			} else {
				 
				accountSearchParams.put("criteria",  
						getCurrentCriteria() + seach);			 				 			
			}			
			params = accountSearchParams;
		}
		Log.i("TAG", accountSearchParams.toString());
		
		// The flag goes onto whichever params object the branch above picked. Those objects are
		// fields reused across calls, so the value stays set for later requests until it is
		// overwritten here.
		if(ResourceStrings.LocaleStrings.getString("newAccountWeek").equals(accountFilter)){
			params.put("isFilteringHighSeasForAccount", false);
		}else{
			params.put("isFilteringHighSeasForAccount", true);
		}
		
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
		
			@Override 
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
				} else {
					
					LogUtils.logData("response", response);

					DynamicAccountExpandableListViewJsonEntity list = JsonUtils.parseDynamicAccountList(response);		
					
					// An empty account list only shows the "no related customer" toast. The
					// adapter, accountData and contactsByAccount are left as they were, so the
					// previous rows stay on screen.
					if(list!=null&&list.getData()!=null&&list.getData().size()<1){
						ToastUtils.showToast(activity,ResourceStrings.LocaleStrings.getString("noRelatedCustomer"));
					}else{
						// Uses the same page size of 20 as the contact list. Fewer rows than that
						// means there is nothing further to load.
						if(list.getData().size() < 20){
							accountListView.disableLoadMore();
						}else{
							accountListView.enableLoadMore();
						}
						
						
						OnGetViewListener onGetViewListener = new OnGetViewListener() {
							@Override
							public void onGetView(int position, View itemView,
									ViewGroup parentView,
									Map<String, String> parentObject) {

								final GoogleIconTextView accountContacts = (GoogleIconTextView) itemView.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts); 																								
								final TextView textView =  (TextView) itemView.findViewById(R.id.AccountDLV$tvContactNum);
								final TextView owningHighSea = (TextView) itemView.findViewById(R.id.AccountDLV$tvOwningHighSea);
								// Contact icons are only toggled when the map has an entry for
								// this account. Rows without an entry keep whatever visibility the
								// view already had.
								if(contactsByAccount.get(parentObject.get("accountId")) != null && parentObject != null){
									if(contactsByAccount.get(parentObject.get("accountId")).size()<= 0){
										accountContacts.setVisibility(View.INVISIBLE);
										textView.setVisibility(View.INVISIBLE);
									}else{
										accountContacts.setVisibility(View.VISIBLE);
										textView.setVisibility(View.VISIBLE);
									}
								}

								
								final RelativeLayout accountData = (RelativeLayout) itemView.findViewById(R.id.AccountDLVAccountData);
								if(parentObject.containsKey("ROW_STYLE") && 
										!"".equals(parentObject.get("ROW_STYLE"))){
									
									accountData.setBackgroundColor(Color.parseColor(parentObject.get("ROW_STYLE")));
																				
								}else{
									
									accountData.setBackgroundColor(Color.parseColor("#FFFFFF"));								
								}									
								// A non-empty owningHighSea marks a pool account. The badge shows
								// the pool label on a baby-blue background.
								if(parentObject.get("owningHighSea")!=null && !"".equals(parentObject.get("owningHighSea"))){
									owningHighSea.setVisibility(View.VISIBLE);
									owningHighSea.setText(ResourceStrings.LocaleStrings.getString("accountPool"));
									GradientDrawable myGrad = (GradientDrawable) owningHighSea.getBackground();   
									myGrad.setColor(getResources().getColor(R.color.baby_blue));
								}
							}
						};

						if("sortByName".equals(sortName)){
							Collections.sort(list.getData(), new FieldComparator("accountName"));
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"accountName", "AccountDLV$tvSortLetter");
						}else if("sortByCreatedOn".equals(sortName)){
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"createdOn", "AccountDLV$tvSortLetter");
						}else if("sortByLastTime".equals(sortName)){
							accountAdapter = new AccountListAdapter(activity, list,
									"AccountDLV$",
									R.layout.account_contact_list_activity_account_listview_item_view,
									"lastTime", "AccountDLV$tvSortLetter");
						}

						
						// The contacts icon in an account row gets its own click handler, keyed by
						// its view id name, separately from the row click.
						Map<String, ItemClickListener> childClickListeners = new HashMap<String, ItemClickListener>();
						childClickListeners.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountClickListener());
						
						accountAdapter.setOnGetViewListener(onGetViewListener);
						accountAdapter.setChildClickListeners(childClickListeners);
						
                        accountAdapter.setOnItemClickListener(new ItemClickListener() {
							
							@Override
							public void onClick(View itemView,
									Map<String, String> clickItemObject) {
								// Accounts with a non-empty owningHighSea are pool accounts. They
								// open the generic home page with entityName "AccountPool" instead
								// of the account home page. Both paths use request code 2012.
								if(clickItemObject.get("owningHighSea")!=null && !"".equals(clickItemObject.get("owningHighSea"))){
									Intent intent = new Intent(activity, GenericHomePageActivity.class);
									intent.putExtra("entityId", clickItemObject.get("accountId"));
									intent.putExtra("entityName", "AccountPool");	
									startActivityForResult(intent, 2012);
								}else{
									Intent intent = new Intent(activity, AccountHomePageActivity.class);
									intent.putExtra("accountId", clickItemObject.get("accountId"));
									intent.putExtra("accountName", clickItemObject.get("accountName"));
									intent.putExtra("pageStatus", "READONLYPAGE");
									startActivityForResult(intent, 2012);	
									ActivityTransition.applyTransition(activity);
								}
							}
						});
						
						List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
						
						List<Map<String, String>> auxAccounts = list.getData();
						
						if("sortByName".equals(sortName)){
							Collections.sort(list.getData(), new FieldComparator("accountName"));
						}
						
						// As with contacts, the name side bar only makes sense in name order.
						if("sortByCreatedOn".equals(sortName)){
							
							accountSideBar.setVisibility(View.GONE);
							
						}else if("sortByLastTime".equals(sortName)){
							
							accountSideBar.setVisibility(View.GONE);
						} else {
							accountSideBar.setVisibility(View.VISIBLE);
						}
						
						// All the related contacts
						
						Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();
						
						Map<String, List<Map<String, String>>> auxContacts = list.getContacts();
						
						// accountData and contactsByAccount are replaced together, right before
						// they go to the adapter. AccountClickListener looks up group positions
						// and contact lists in these fields, so both must describe the same result
						// set the adapter shows.
						accountData = auxAccounts;
						
						contactsByAccount = auxContacts;
						
						accountAdapter.setData(accountData, contactsByAccount);
						
						if(accountData.size() ==0){
							ToastUtils.showToast(activity,ResourceStrings.LocaleStrings.getString("noRelatedCustomer"));
						}
						
						accountListView.setAdapter(accountAdapter);	
					}					
				}
			} 
		});		
	}
	
	
	
}
