package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.quickaction.listener.OnActionItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountContactListFragment extends Fragment implements XExpandableListView.XExpandableListViewListener, XListView.XListViewListener
{

	private String currentEntity = contactEntityName;

	private CRMActivity activity;
	// Dynamic List View
	private DynamicListViewAdapter contactAdapter;
	private AccountListAdapter accountAdapter;

	private XListView contactListView;
	private XExpandableListView accountListView;
	
	private int firstResultIndex = 0;
	private int pageSize = 20;
	private int accountPageSize2 = 20;

	private Handler handler = new Handler();

	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	private Map<String, List<Map<String, String>>> contactsByAccount =
			new HashMap<String, List<Map<String, String>>>();
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();

	private static String accountEntityName = "Account";

	private static String contactFieldNames =
			"contactName" + "@@@" + "accountId" + "@@@" + "mobilePhone" + "@@@" + "phone";

	private static String accountFieldNames = "accountName" + "@@@" + "accountId" + "@@@" + "owningHighSea";

	private String accountFilterName = "";

	private RequestParams accountFilterParams = new RequestParams();

	private RequestParams accountSearchParams = new RequestParams();
	private int accountSortOffset = 0;
	private int accountPageSize = 20;

	private Map<String, String> phoneActionMap;
	private ArrayList<String> phoneActionItems;

	// for sort
	private String sortMode = "sortByName";
	private String filterMode = "";
	private RequestParams contactQueryParams2 = new RequestParams();

	private RequestParams accountQueryParams2 = new RequestParams();

	// 筛选筛选
	private int filterStartIndex = 0;
	private int filterPageSize = 20;
	private int highSeaStartIndex = 0;
	private int highSeaPageSize = 20;

	private RelativeLayout contactTab;
	private RelativeLayout accountTab;
	private RelativeLayout accountTabLayout;
	private TextView contactTabText;
	private TextView headerText;
    private boolean filterApplied = false;
    private String accountFilter = "";

	/*
	 * Used to make connection between account original list and account
	 * contacts list data .
	 */

	class AccountClickListener implements ItemClickListener{

		@Override
		public void onClick(View v, Map<String, String> dataMapObj) {
			int position = accountData.indexOf(dataMapObj);
			if(contactsByAccount.get(dataMapObj.get("accountId")).size()>0){
				if (accountListView.isGroupExpanded(position)) {
					accountListView.collapseGroup(position);
				} else {
					accountListView.expandGroup(position);
				}
			}else{
				ToastUtils.showToast(v.getContext(),ResourceStrings.getString("noRelatedContact"));
			}


		}
	}

	@Override
	public void onLoadMore() {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
 
				if("sortByName".equals(sortMode)&&"quickCodeFilter".equals(filterMode)){
					if(filterApplied){
						firstResultIndex = firstResultIndex + accountPageSize2;
						accountFilterParams.remove("firstResult");
						accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
						loadAccounts(accountFilterParams, true, true);
						return;
					}
					if(accountQueryParams2.has("criteria")){
						highSeaStartIndex = highSeaStartIndex + highSeaPageSize;
						accountQueryParams2.remove("firstResult");
						accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
						loadAccounts(accountQueryParams2, true, true);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortMode)||"sortByLastTime".equals(sortMode)) { // 查找条件
					if (accountSearchParams.has("criteria") && accountSearchParams.has("entityName")
							&& accountSearchParams.has("fieldNames") && accountSearchParams.has("firstResult")
							&& accountSearchParams.has("maxResults")) {
						accountSortOffset = accountSortOffset + accountPageSize;
						accountSearchParams.remove("firstResult");
						accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
						loadAccounts(accountSearchParams, false, true);
					} else {
						accountSortOffset = accountSortOffset + accountPageSize;
                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
						accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
						accountSearchParams.put("entityName", accountEntityName);
						accountSearchParams.put("fieldNames", accountFieldNames);
						if("sortByLastTime".equals(sortMode)){
							if(getCurrentCriteria()==null||"".equals(getCurrentCriteria())||"".equals(accountFilterName)){ //筛选为空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(accountFilter)) {
									temp1 = " (1=1) order by modifiedOn desc";
								}else{
									temp1 = " owningHighSea { is null } order by modifiedOn desc";
								}
								accountSearchParams.put("criteria",temp1);
							}else{ //筛选非空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(accountFilter)) {
									temp1 = " and (1=1) order by modifiedOn desc";
								}else{
									temp1 = " and owningHighSea { is null } order by modifiedOn desc";
								}
								accountSearchParams.put(
										"criteria",getCurrentCriteria()+temp1);
							}
						}else if("sortByCreatedOn".equals(sortMode)){
							if(getCurrentCriteria()==null||"".equals(getCurrentCriteria())||"".equals(accountFilterName)){ //筛选为空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(accountFilter)) {
									temp1 = " (1=1) order by createdOn desc";
								}else{
									temp1 = " owningHighSea { is null } order by createdOn desc";
								}
								accountSearchParams.put(
										"criteria",temp1);
							}else{ //筛选非空
								String temp1 = "";
								if (ResourceStrings.getString("newAccountWeek").equals(accountFilter)) {
									temp1 = " and (1=1) order by createdOn desc";
								}else{
									temp1 = " and owningHighSea { is null } order by createdOn desc";
								}
								accountSearchParams.put(
										"criteria",getCurrentCriteria()+temp1);
							}		
						}
						loadAccounts(accountSearchParams, false, true);
					}
				} else if("sortByName".equals(sortMode)){ //默认帐户按A-Z
					firstResultIndex = firstResultIndex + accountPageSize2;
					accountFilterParams.remove("firstResult");
					accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
					loadAccounts(accountFilterParams, true, true);
				}else if("customersFilter".equals(sortMode)){
					pageAccounts(true);
				}

			}

		}, 2000);
	}

	// 停止加载更多，以及设置刷新时间
	private void stopRefreshing() {
		accountListView.stopRefresh();
		accountListView.stopLoadMore();
		accountListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	// 解析联系人list原数据
	private DynamicListViewJsonEntity parseContactList(String jsonDLV) {
		final Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		final Gson gson = new Gson();
		return gson.fromJson(jsonDLV, type);
	}

	// 解析帐户list原数据
	private DynamicAccountExpandableListViewJsonEntity parseAccountList(String jsonDALV) {
		final Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		final Gson gson = new Gson();
		return gson.fromJson(jsonDALV, type);
	}


	/**
	 * Set the listeners for the contact list item controls.
	 * 
	 * @param dlvAdapter
	 */
	private void setItemControlListeners(DynamicListViewAdapter dlvAdapter) {
		Map<String, ItemClickListener> itemControlListenerMap = new HashMap<String, ItemClickListener>();

		// Phone Dial
		itemControlListenerMap.put("ContactDLV$ivDial", new ItemClickListener() {

			@Override
			public void onClick(View v, Map<String, String> dataMapObj) {
				String phone1 = null;
				String phone2 = "";
				String mobilePhone = dataMapObj.get("mobilePhone").replace(" ", "");
				phone1 = dataMapObj.get("phone").replace(" ", "");
				if (dataMapObj.containsKey("homePhone")) {
					phone2 = dataMapObj.get("homePhone").replace(" ", "");
				}

				LogUtils.log("phone", mobilePhone + "=>" + phone1 + "=>" + phone2);
				if ((mobilePhone == null || "".equals(mobilePhone)) && (phone2 == null || "".equals(phone2))
						&& (phone1 == null || "".equals(phone1))) {
					ToastUtils.showToast(v.getContext(),ResourceStrings.getString("noPhoneInfo"));
				} else {
					phoneActionMap = new HashMap<String, String>();
					phoneActionItems = new ArrayList<String>();
					String[] phoneArr = splitPhoneNumbers(mobilePhone, phone1, phone2);
					showPhoneActions(phoneActionItems, phoneArr, phoneActionMap, v);
				}
			}

		});

		// TVAccountId
		itemControlListenerMap.put("ContactDLV$tvAccountId", new ItemClickListener() {

			@Override
			public void onClick(View v, Map<String, String> dataMapObj) {
				LogUtils.log("tvAccountId=dataMapObj", "" + dataMapObj.toString());
				if (dataMapObj.get("accountId") != null && !"".equals(dataMapObj.get("accountId"))) {
					Intent intent = new Intent(activity, AccountHomePageActivity.class);
					intent.putExtra("accountId", dataMapObj.get("accountId-value"));
					intent.putExtra("accountName", dataMapObj.get("accountId"));
					intent.putExtra("pageStatus", "READONLYPAGE");
					startActivityForResult(intent, 2012);
					ActivityTransition.playOpenAnimation(activity);//Animation
				} else {
					Toast.makeText(activity, ResourceStrings.getString("noBelongsToAccount"), Toast.LENGTH_SHORT).show();
				}
			}

		});

		dlvAdapter.setOnItemControlClickListenerMap(itemControlListenerMap);
	}

	private String[] splitPhoneNumbers(String mobilePhone, String phone1, String phone2) {
		StringBuilder builder = new StringBuilder();
		String[] phoneArr;
		if (phone2 != null && !"".equals(phone2)) {
			String phone2Str = phone2.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? phone2Str : ("," + phone2Str));
		}
		if (phone1 != null && !"".equals(phone1)) {
			String phone1Str = phone1.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? phone1Str : ("," + phone1Str));
		}
		if (mobilePhone != null && !"".equals(mobilePhone)) {
			String mobilePhoneStr = mobilePhone.replaceAll("[,|，|、|\\\\|\\/]", ",");
			builder.append((builder.length() == 0) ? mobilePhoneStr : ("," + mobilePhoneStr));
		}
		phoneArr = builder.toString().split(",");
		for (int i = 0; i < phoneArr.length; i++) {
			if (phoneArr[i].matches("^(1[0-9])\\d{9}$")) { // 手机号码
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("makeCall"));
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("sendMessage"));
			} else {
				phoneActionItems.add(phoneArr[i] + "  " + ResourceStrings.getString("makeCall"));
			}
			if (phoneArr[i].matches("^(1[0-9])\\d{9}$")) {
				phoneActionMap.put("phoneCall" + i, phoneArr[i]);
				phoneActionMap.put("phoneSms" + i, phoneArr[i]);
			} else {
				phoneActionMap.put("phoneCall" + i, phoneArr[i]);
			}
		}
		return phoneArr;
	}

	private void showPhoneActions(final ArrayList<String> phoneActionItems, final String[] phoneArr,
								  final Map<String, String> phoneMap, View anchor) {
		ViewGroup contactLayout = (ViewGroup) activity.findViewById(R.id.account_contact_list_activity_layout);
		QuickActionPopup.show(anchor.getContext(), anchor, phoneActionItems, null, new OnActionItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转
				String text = phoneActionItems.get(position);
				for (int i = 0; i < phoneArr.length; i++) {
					if (text.contains(phoneArr[i])) {
						if (text.endsWith(ResourceStrings.getString("sendMessage"))) {
							String number = phoneMap.get("phoneSms" + i);
							if (number != null && number.contains("****")){
								ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberEncryptedUnableToOperate"));
							} else {
								// 调用系统发送短信
								Intent sttIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+ phoneMap.get("phoneSms"+ i)));
								view.getContext().startActivity(sttIntent);
							}
						} else if (text.endsWith(ResourceStrings.getString("makeCall"))) {
							String phone = phoneMap.get("phoneCall" + i);
							if (phone != null && phone.contains("****")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberEncryptedUnableToOperate"));
							} else {
								dialNumber(phoneMap.get("phoneCall" + i), view);
							}
						}
						break;
					}

				}
			}

		});
	}

	/**
	 * Dial number through phone service.
	 * 
	 * @param number
	 * @param v
	 */
	private void dialNumber(final String number, final View v) {
		RequestParams params = new RequestParams();
		params.put("msgContent", number);

		HttpUtils.sendRequest("Dial/dialWithMobile", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String result) {
						if (JsonUtils.isErrorResult(result)) {
							ToastUtils.showToast(activity, JsonUtils.getErrorMessage(result,""));
						} else {
							if (JsonUtils.containsKey(result, "nulltoken")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("get53KFTokenFailed"));
							} else if (JsonUtils.containsKey(result, "nullNumber")) {
								ToastUtils.showToast(activity,ResourceStrings.getString("PhomeNumberIsEmpty"));
							} else if (JsonUtils.containsKey(result, "cmdError")) {
								String errorResult = JsonUtils.getValue(result,"cmdError");
								handleDialError(errorResult);
							} else if (JsonUtils.containsKey(result, "dialError")) {
								String errorResult = JsonUtils.getValue(result,"dialError");
								handleDialError(errorResult);
							} else if (JsonUtils.containsKey(result, "commonUser")) { // 普通用戶调用手机系统拨打电话
								Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number));
								v.getContext().startActivity(phoneIntent);
							} else if (JsonUtils.containsKey(result, "success")) {}
						}
					}
				});
	}

	private void handleDialError(String errorResult) {
		switch (Integer.parseInt(errorResult)) {
			case 400:
				ToastUtils.showToast(activity,ResourceStrings.getString("requestError"));
				break;
			case 413:
				ToastUtils.showToast(activity,ResourceStrings.getString("interfaceCallTokenFailed"));
				break;
			case 414:
				ToastUtils.showToast(activity,ResourceStrings.getString("interfaceCallTokenExpires"));
				break;
			case 502:
				ToastUtils.showToast(activity,ResourceStrings.getString("systemError"));
				break;
			case 1000:
				ToastUtils.showToast(activity,ResourceStrings.getString("phoneButtonLocked"));
				break;
			case 1001:
				ToastUtils.showToast(activity,ResourceStrings.getString("phoneNumberNotFouned"));
				break;
			case 1002:
				ToastUtils.showToast(activity,ResourceStrings.getString("callFailed"));
				break;
		}
	}

	private void loadByQuickCode(String quickCode, final String entityName) {
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			highSeaStartIndex = 0;
			accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
			accountQueryParams2.put("maxResults", String.valueOf(highSeaPageSize));
			accountQueryParams2.put("entityName",entityName);
			accountQueryParams2.put("fieldNames", accountFieldNames);

			if ("#".equals(quickCode)) {
				accountQueryParams2.put("criteria",
						"(quickCode like '0%' or " + "quickCode like '1%' or " + "quickCode like '2%' or "
								+ "quickCode like '3%' or " + "quickCode like '4%' or " + "quickCode like '5%' or "
								+ "quickCode like '6%' or " + "quickCode like '7%' or " + "quickCode like '8%' or "
								+ "quickCode like '9%')" + " order by accountName asc");
			} else {
				accountQueryParams2.put("criteria", "(quickCode like '" + quickCode
						+ "%') order by accountName asc");
			}
      params = accountQueryParams2;
		} else {
			filterStartIndex = 0;
			contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
			contactQueryParams2.put("maxResults", String.valueOf(filterPageSize));
			contactQueryParams2.put("entityName", entityName);
			contactQueryParams2.put("fieldNames", contactFieldNames);

			if ("#".equals(quickCode)) {
				contactQueryParams2.put("criteria",
						"(quickCode like '0%' or " + "quickCode like '1%' or "
								+ "quickCode like '2%' or " + "quickCode like '3%' or "
								+ "quickCode like '4%' or " + "quickCode like '5%' or "
								+ "quickCode like '6%' or " + "quickCode like '7%' or "
								+ "quickCode like '8%' or " + "quickCode like '9%')"
								+ " order by contactName asc");
			} else {
				contactQueryParams2.put("criteria", "(quickCode like '" + quickCode
						+ "%') order by contactName asc");
			}

      params = contactQueryParams2;
		}

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String result) {
						if (JsonUtils.isErrorResult(result)) {
							ToastUtils.showToast(activity,JsonUtils.getErrorMessage(result,""));
						} else {
							LogUtils.log("contactListDataFromQuickCode", result);

							if (entityName.equals("Contact")) {
								// 联系人
								DynamicListViewJsonEntity jsonEntity = JsonUtils.parseDynamicListViewJson(result);
								List<Map<String, String>> newContactData = new ArrayList<Map<String, String>>();
								newContactData = jsonEntity.getData();
								List<Map<String, String>> processedContactData = newContactData;
								Collections.sort(jsonEntity.getData(),new FieldComparator("contactName"));
								contactData = processedContactData;
								if(contactData.size()<pageSize){
									contactListView.disableLoadMore();
								}
								contactAdapter.setNewData(contactData);							
							} else {

								// 帐户
								DynamicAccountExpandableListViewJsonEntity jsonEntity = JsonUtils.parseAccountListJson(result);
								List<Map<String, String>> newAccountData = new ArrayList<Map<String, String>>();
								newAccountData = jsonEntity.getData();
								List<Map<String, String>> processedAccountData = newAccountData;
								Collections.sort(jsonEntity.getData(),new FieldComparator("accountName"));
								Map<String, List<Map<String, String>>> newContactsByAccount =
										new HashMap<String, List<Map<String, String>>>();
								newContactsByAccount = jsonEntity.getContacts();
								accountData = processedAccountData;
								contactsByAccount = newContactsByAccount;
								if(accountData.size()<accountPageSize2){
									accountListView.disableLoadMore();
								}
								accountAdapter.setData(accountData, contactsByAccount);
							}
						}
					}
				});
	}

	/*********************** Customized Page Adapter***************************/
	class CustomizedPageAdapter extends PagerAdapter {

		List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> viewList) {
			if ((viewList == null) || (viewList.size() == 0)) {
				LogUtils.logError("CustomizedPageAdapter", "Init error, no views!");
			} else {
				this.pageViews = viewList;
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}

	}

/************************事件监听 ***************************/
	class ViewClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showSortMenu(v);  
		}
		
	}

}
