/*
 * Shows a paged, searchable list of contacts that have a business card image, and lets the user
 * start a card scan. onCreate fires a privilege check and the first page query; pull-to-refresh
 * and load-more call queryCards. queryCards shares firstResult as the paging cursor and
 * searchCriteria as the active filter. Typing in the search box is debounced through handler and
 * searchRunnable, which rebuilds searchCriteria and reloads from the first page. The right button
 * opens CamcardScanningByBaiduActivity only when the create-account flag, filled in asynchronously
 * by loadPrivileges, is true.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.CardCaseAdapter;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CardcaseListActivity extends BaseActivity implements TextWatcher, XListView.XListViewListener{
	private ImageView backButton;
	private XListView listView;
	private TextView titleTextView;
	private Button rightButton;
	private LinearLayout noDataLayout;//无数据视图
	private ClearEditText searchEditText;//过滤查询文本框
	
	/**
	 * Offset of the next page. It is reset to 0 on every non-load-more query and grows by pageSize
	 * after each response that shows the list: the first page sets it to 10, and a load more then
	 * asks from 10 and moves it to 20.
	 */
	private int firstResult = 0;
	private int pageSize = 10;
	private CardCaseAdapter adapter;
	/**
	 * Empty means no filter; onRefresh and onLoadMore use its length to decide whether to query as
	 * a search.
	 */
	private String searchCriteria = "";

	/**
	 * Stays false until the checkPrivileges reply arrives, so tapping scan earlier shows the
	 * no-privilege message.
	 */
	private boolean hasCreateAccountPrivilege;
	private boolean hasCreateContactPrivilege;
	
	private Handler handler;
	/**
	 * The pending debounced search; each keystroke replaces it.
	 */
	private Runnable searchRunnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.casecard_list_view_activity);
		handler = new Handler() ;
		loadPrivileges();
		
		clearActivityRef();
		initPermissionLabels();
		bindListeners();
	}

	/**
	 * Despite its name, this looks up the views and turns on pull refresh and load more. It must
	 * run before initPermissionLabels and bindListeners, which use these fields.
	 */
	private void clearActivityRef() {
		listView = (XListView) this.findViewById(R.id.casecard_list_view_activity_listview);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		titleTextView = (TextView) this.findViewById(R.id.casecard_list_view_activity_title_tv);
		backButton = (ImageView) this.findViewById(R.id.casecard_list_view_activity_back_btn);
		rightButton = (Button) this.findViewById(R.id.casecard_list_view_activity_right_btn);
		noDataLayout = (LinearLayout) this.findViewById(R.id.casecard_list_view_activity_no_data_view_layout);
		searchEditText = (ClearEditText) this.findViewById(R.id.casecard_list_activity_filter_edit_search);
	}

	/**
	 * The initial load is the only call with first set to true.
	 */
	private void initPermissionLabels() {
		queryCards(false, true, false);
	}

	/**
	 * isLoadMore keeps the current offset, first marks the initial load, and isSearch adds
	 * searchCriteria to the condition.
	 */
	private void queryCards(final boolean isLoadMore, final boolean first, final boolean isSearch) {
		if(isLoadMore == false) {
			firstResult = 0;
		}
		
		RequestParams params = new RequestParams();
		params.put("firstResult", firstResult);
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", "Contact");
		// The requested field names are joined with @@@.
		params.put("fieldNames","contactName@@@accountId@@@jobTitle@@@mobilePhone@@@businessCard");
		if(isSearch == false) {
			params.put("criteria", " (businessCard { is not null}) order by createdBy asc ");
		} else {
			// A search keeps the businessCard condition and combines it with the typed filter;
			// both forms sort by createdBy.
			params.put("criteria", " (" + searchCriteria + " and (businessCard { is not null})) order by createdBy asc ");
		}
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String jsonString) {
						LogUtils.info("CardCase", jsonString);
						if(JsonUtils.hasError(jsonString)) {
            				DialogUtils2.dismissDialog();
            				Toast.makeText(CardcaseListActivity.this, JsonUtils.getErrorMessageOrDefault(jsonString, ""), Toast.LENGTH_SHORT).show();
            				return;
            			}
            			List<Map<String, String>> currentData = JsonUtils.parseQueryListViewResult(jsonString).getData(); 
            			
            			// An empty first page shows the no-data view and leaves firstResult
            			// unchanged.
            			if(first == true && (currentData != null && currentData.size() == 0)) {
            				listView.setVisibility(View.GONE);//不显示列表数据
    				    	noDataLayout.setVisibility(View.VISIBLE);//显示无数据提示页面
            			} else {
            				listView.setVisibility(View.VISIBLE);//显示列表数据
    				    	noDataLayout.setVisibility(View.GONE);//隐藏无数据提示页面
    				    	
    				    	firstResult = firstResult + pageSize;
            				// The adapter is built once with the first data; later responses go
            				// through load or refresh.
            				if(adapter == null) {
                				adapter = new CardCaseAdapter(CardcaseListActivity.this, currentData);
            				}
                				
            				// The listener is set again on each response. In an item, accountId
            				// holds the account's display name and accountId-value holds its id.
            				adapter.setOnItemClickListener(new ItemClickListener() {
            					@Override
            					public void onClick(View view,Map<String, String> item) {
            						Intent intent = new Intent(CardcaseListActivity.this, ContactHomePageActivity.class);
                						
            						// contactId
            						String contactId = item.get("contactId");
            						intent.putExtra("contactId", contactId);

            						// contactName
            						String contactName = item.get("contactName");
            						intent.putExtra("contactName", contactName);
                						
            						// accountId
            						String accountId = item.get("accountId-value");
            						intent.putExtra("accountId", accountId);
                						
            						// accountName
            						String accountName = item.get("accountId");
            						intent.putExtra("accountName", accountName);
            						intent.putExtra("pageStatus", "READONLYPAGE");
                						
            						startActivity(intent);				
            					}
            				});
                				
            				if(listView.getAdapter() == null) {
            					listView.setAdapter(adapter);
            				}
            				
            				// Refresh, search and load-more responses all come through here; the
            				// initial load takes the else branch below.
            				if(first == false && currentData != null) {
            					if(isLoadMore == true){// 加载更多的处理
            						// An empty load-more page shows noMore and stops further
            						// loading.
            						if(currentData.size() ==0 ){
            							ToastUtils.showToast(CardcaseListActivity.this,LocaleStrings.getString("noMore"));
            							finishLoading();
            							listView.markNoMoreData();
            							return;
            						}
                    				Toast.makeText(CardcaseListActivity.this, LocaleStrings.getString("loadingCompleted"), Toast.LENGTH_LONG).show();
            						adapter.load(currentData);
            						finishLoading();
            						// A short page, for example 7 rows when pageSize is 10, marks
            						// the end of the data.
            						if(currentData.size() < pageSize){
            							listView.markNoMoreData();
            						}
            					} else {
            						if(isSearch == false) {
            							ToastUtils.showToast(CardcaseListActivity.this,LocaleStrings.getString("isNewest"));//已经为最新
            						} else {
            							ToastUtils.showToast(CardcaseListActivity.this,LocaleStrings.getCombinedString("search", "complete"));//搜索完成
            						}
            						
            						// Refresh and search replace the adapter data instead of
            						// appending.
            						adapter.refresh(currentData);
            						finishLoading();
            						if(currentData.size() < pageSize){
                						listView.markNoMoreData();
                					}
            					}

                				DialogUtils2.dismissDialog();
            				} else {
            					adapter.refresh(currentData);
            					DialogUtils2.dismissDialog();
            					
            					if(currentData.size() < pageSize){
            						listView.markNoMoreData();
            					}
            				}
            			}
					}

				});
	}

	/**
	 * [结束加载]
	 */
	private void finishLoading(){
		// Stops both indicators and stamps the refresh time shown by the list.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		searchEditText.addTextChangedListener(this);//过滤输入框添加文本变化监听事件
	}
	

	/**
	 * [下拉刷新数据]
	 */
	@Override
	public void onRefresh() {
		// Refreshes the first page and keeps any active search filter.
		queryCards(false, false, searchCriteria.length() > 0);
	}

	/**
	 * [加载更多数据]
	 */
	@Override
	public void onLoadMore() {
		// Fetches the next page at the current firstResult with the same filter.
		queryCards(true, false, searchCriteria.length() > 0);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.casecard_list_view_activity_back_btn: {// 返回按钮事件
			this.finish();//关闭当前页面，返回前一页面
			break;
		}
		case R.id.casecard_list_view_activity_right_btn: {// 名片识别按钮事件
			// Without the create-account flag, the scan screen is not opened.
			if(this.hasCreateAccountPrivilege == false) {//没有新建权限
				ToastUtils.showToast(this, LocaleStrings
						.getString("noPrivilegeOperation"));
				return;
			}
			
			Intent intent = new Intent(this,
					CamcardScanningByBaiduActivity.class);
			startActivity(intent);
			ActivityTransition.applyOpenAnimation(this);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Sends both privilege codes as a JSON list; the reply is read as a map from code to boolean
	 * and stored in the two flags.
	 */
	private void loadPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		
		HttpUtils.post("mobileApp/checkPrivileges",params,new JsonResponseHandler(){

			@Override
			public void onSuccess(String jsonString) {
				LogUtils.debug("AsyncHttpClient", jsonString);
				if(JsonUtils.hasError(jsonString)) {
	    			Toast.makeText(CardcaseListActivity.this, JsonUtils.getErrorMessageOrDefault(jsonString, ""), Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		
	    		 Map<Integer, Boolean> map = JsonUtils.fromJson(
	                         jsonString,
	                         new TypeToken<Map<Integer, Boolean>>() {
	                         }); 
	    		 CardcaseListActivity.this.hasCreateAccountPrivilege = map != null ? map.get(101) : false;
	    		 CardcaseListActivity.this.hasCreateContactPrivilege = map != null ?  map.get(601) : false;
			}
			
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Single quotes are doubled, so a keyword such as it's becomes it''s and stays inside the
		// quoted literal of the criteria.
		final String keyword = s.toString().replace("'", "''");
		
		// Cancels the search still waiting from the previous keystroke.
		if(searchRunnable != null && handler != null) {
			handler.removeCallbacks(searchRunnable);
		}
		
		// Typing "abc" quickly runs one search for "abc" once input has paused for 400 ms.
		handler.postDelayed(searchRunnable = new Runnable() {
			@Override
			public void run() {
				firstResult = 0;
				//搜索范围
				searchCriteria = "(contactName like '%" + keyword 
						+ "%' or mobilePhone like '%" + keyword 
						+ "%' or &accountId like '%" + keyword 
						+ "%')";
				queryCards(false, false, true);
			}
		}, 400); // 输入停止400毫秒后才执行搜索
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
