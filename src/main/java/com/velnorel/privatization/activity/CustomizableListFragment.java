/*
 * Shows a paged list of one entity's records inside a fragment, with pull-to-refresh, load-more
 * and an optional row of approval-state tabs. onCreateView binds the views, enables pull loading
 * and shows a loading dialog, which every branch of loadData's success callback dismisses.
 * loadData fetches the first 20 rows along with the entity's layout section, label, filters and
 * audit-flow flag, and builds the adapter. onRefresh and onLoadMore both go through loadPage,
 * which reuses the stored entityName, criteria, idFieldName and context. firstResult is the shared
 * paging offset: a refresh resets it, each received page advances it, and a failed page restores
 * it.
 */
package com.velnorel.privatization.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.CustomizableListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 可定制化布局实体列表页的Fragment
 * */
public class CustomizableListFragment extends Fragment implements XListView.IXListViewListener{

	
	private XListView listView;
	/**
	 * When true, the next refresh shows no status toasts; it is cleared after every page response
	 * that gets parsed, while load-more always shows its toasts.
	 */
	private boolean isSilent;
	/**
	 * Offset of the next row to request; after each successful page it equals the number of rows
	 * loaded so far.
	 */
	private int firstResult = 0;
	/**
	 * 标题
	 */
	private TextView titleTv;
	private TextView checkContentTv;
	/**
	 * 返回按钮
	 */
	private ImageView backBtn;
	private ImageView newBackBtn;
	private ImageView newSearchBtn;

	/**
	 * 搜索按钮
	 */
	private ImageView searchBtn;

	/**
	 * 添加按钮
	 */
	private ImageView addBtn;
	
	private LinearLayout approvalStateLayout;
	//待我审批
	private RelativeLayout pendingApprovalLayout;
	
	private TextView pendingApprovalTv;
	//底下的下滑线
		private TextView pendingApprovalUnderline;
	//已审批
		private RelativeLayout approvedLayout;
		
		private TextView approvedTv;
		//底下的下滑线
		private TextView approvedUnderline;
	//我已提交
		private RelativeLayout submittedLayout;
		
		private TextView submittedTv;
		//底下的下滑线
		private TextView submittedUnderline;
	
	
	
	
	//列表的筛选条件
	private List<MobileListFilter> filters;
	
	public List<MobileListFilter> getFilters() {
		return filters;
	}

	public ImageView getAddBtn() {
		return addBtn;
	}

	public ImageView getSearchButton() {
		return searchBtn;
	}

	public TextView getPendingApprovalUnderline() {
		return pendingApprovalUnderline;
	}

	public TextView getApprovedUnderline() {
		return approvedUnderline;
	}

	public TextView getSubmittedUnderline() {
		return submittedUnderline;
	}

	
	private Context context;
	private boolean useAuditFlow;
	private CustomizableLayoutSection section;

	/**
	 * 数据列表
	 */
	private List<Map<String,String>> dataList;

	/**
	 * 实体的名称
	 */
	private String entityName;
	/**
	 * 主键的名称
	 */
	private String idFieldName;

	/***
	 * 记录实体名称
	 * */
	private String entityLabel;
	
	/**
	 * Query condition set by the caller and sent by loadPage on every refresh and load-more.
	 */
	private String criteria;
	
	/**
	 * When non-empty and the id field is already known, it is joined in front of criteria as
	 * "filter AND criteria".
	 */
	private String filterCriteria;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customizable_list_fragment, null);
		backBtn = (ImageView) view.findViewById(R.id.customizable_list_fgmt_back_btn);
		titleTv = (TextView) view.findViewById(R.id.customizable_list_fgmt_title_tv);
		searchBtn = (ImageView) view.findViewById(R.id.customizable_list_fgmt_search_btn);
		addBtn = (ImageView) view.findViewById(R.id.customizable_list_fgmt_add_btn);
		listView = (XListView) view.findViewById(R.id.customizable_list_fgmt_xlistview);
		TextView empty = (TextView) view.findViewById(R.id.customizable_list_fgmt_empty_view);
		empty.setText(LocaleStrings.get("temporarilyNoData"));
		listView.setEmptyView(empty);
		newBackBtn=(ImageView)view.findViewById(R.id.customizable_list_fgmt_new_back_btn);
		newSearchBtn=(ImageView)view.findViewById(R.id.customizable_list_fgmt_new_search_btn);
		checkContentTv=(TextView)view.findViewById(R.id.customizable_list_fgmt_inform_check_content_tv);
		approvalStateLayout=(LinearLayout)view.findViewById(R.id.customizable_list_fgmt_approval_state_rl);
		//待我审批
		pendingApprovalLayout=(RelativeLayout)view.findViewById(R.id.customizable_list_fgmt_pending_my_approval_rl);
		
		pendingApprovalTv=(TextView)view.findViewById(R.id.customizable_list_fgmt_pending_my_approval_tv);
		//底下的下滑线
			pendingApprovalUnderline=(TextView)view.findViewById(R.id.customizable_list_fgmt_pending_my_approval_underline_tv);
		//已审批
			approvedLayout=(RelativeLayout)view.findViewById(R.id.customizable_list_fgmt_have_approved_rl);
			
			approvedTv=(TextView)view.findViewById(R.id.customizable_list_fgmt_have_approved_tv);
			//底下的下滑线
			approvedUnderline=(TextView)view.findViewById(R.id.customizable_list_fgmt_have_approved_underline_tv);
		//我已提交
			submittedLayout=(RelativeLayout)view.findViewById(R.id.customizable_list_fgmt_have_submitted_rl);
			
			submittedTv=(TextView)view.findViewById(R.id.customizable_list_fgmt_have_submitted_tv);
			//底下的下滑线
			submittedUnderline=(TextView)view.findViewById(R.id.customizable_list_fgmt_have_submitted_underline_tv);
		
			pendingApprovalTv.setText(LocaleStrings.get("btnPendingMyApproval"));
			approvedTv.setText(LocaleStrings.get("btnHaveApproved"));			
			submittedTv.setText(LocaleStrings.get("btnHaveSubmitted"));
		
		// 支持上拉加载
		listView.setPullLoadEnable(true);
		// 设置下拉刷新与上拉加载的监听
		listView.setXListViewListener(this);
		
		 //默认为加载中
		DialogUtils2.createLoadingDialog(getActivity()).show();
		return view;
	}

	/**
	 * 获取实体的名称
	 * */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * 获取主键的名称
	 * */
	public String getIdFieldName() {
		return idFieldName;
	}


	

	/**
	 * 获取dataList
	 * */
	public List<Map<String,String>> getDataList() {
		return dataList;
	}

	/**
	 * 设置当前页面数据
	 * */
	public void setData(List<Map<String,String>> dataList) {
		// Needs the adapter built by a successful loadData; the list passed in becomes dataList,
		// so later load-more pages are appended to it.
		this.dataList = dataList;
		adapter.setDataList(dataList);
	}
	
	public void setCheckContent(String checkContent){
		// Prefixes the localized "all" text to the given content.
		checkContentTv.setText(LocaleStrings.get("all") + checkContent);
	}
	
	public void setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
	}
	public String getEntityLabel() {
		return entityLabel;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	

	public void setFilterCriteria(String filterCriteria) {
		this.filterCriteria = filterCriteria;
	}
	/**
	 * 设置返回按钮点击事件
	 * */
	public void setBackClickListener(View.OnClickListener listener) {
		// One listener is bound to both the old and the new back buttons, and any button missing
		// from the layout is skipped.
		if (backBtn != null) {
			backBtn.setOnClickListener(listener);
		}
		if (newBackBtn != null) {
			newBackBtn.setOnClickListener(listener);
		}
		
	}

	/**
	 * 设置搜索按钮点击事件
	 * */
	public void setSearchClickListener(View.OnClickListener listener) {
		if (searchBtn != null) {
			searchBtn.setOnClickListener(listener);
		}
		if (newSearchBtn != null) {
			newSearchBtn.setOnClickListener(listener);
		}
		
	}

	/**
	 * 设置添加按钮点击事件
	 * */
	public void setAddClickListener(View.OnClickListener listener) {
		if (addBtn != null) {
			addBtn.setOnClickListener(listener);
		}
	}
	
	/**
	 * 设置待我审批、已审批、我已提交按钮点击事件
	 * */
	public void setApprovalClickListener(View.OnClickListener listener) {
		// One listener serves all three tabs, so it has to tell them apart by the view it
		// receives.
		if (pendingApprovalLayout != null) {
			pendingApprovalLayout.setOnClickListener(listener);
		}
		if (approvedLayout != null) {
			approvedLayout.setOnClickListener(listener);
		}
		if (submittedLayout != null) {
			submittedLayout.setOnClickListener(listener);
		}
	}

	/**
	 * Handed to the adapter when loadData's response builds it, so it must be set before that
	 * response arrives.
	 */
	private ItemClickListener itemRemoveListener = null;

	private CustomizableListViewAdapter adapter;

	/**
	 * 加载数据
	 * 
	 * @param entityName
	 *            实体名称
	 * @param dataList
	 *            实体数据
	 * @param searchCriteria
	 *            搜索条件
	 * */
	protected void loadData(final Context context, String entityName,
			final List<Map<String,String>> dataList,
			String searchCriteria, final ItemClickListener itemClickListener,
			final OnGetViewListener onGetViewListener,final boolean showLabel) {
		// Kept for the toasts in loadPage, so loadData has to run before any refresh or load-more.
		this.context = context;
		this.entityName = entityName;
		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		// A non-blank criteria string is sent only when no ready-made list is given, otherwise
		// (1=0), which no row satisfies. The filter combination uses the stored criteria field,
		// not searchCriteria, and needs idFieldName, which only a previous response sets, so it
		// never applies to the first load.
		if (searchCriteria != null && !"".equals(searchCriteria.trim())
				&& dataList == null) {
			params.put("criteria", searchCriteria);
			if(!StringUtils.isEmpty(idFieldName)&&!StringUtils.isEmpty(filterCriteria)){
				params.put("criteria", filterCriteria+" AND "+getCriteria());
			}
		} else {
			params.put("criteria", "(1=0)");
		}
		// A fresh load always starts at offset 0 and asks for 20 rows, the same page size that
		// loadPage and the pull-load checks below compare against.
		firstResult=0;
		// 从第1条记录开始 
		params.put("firstResult", firstResult);
		// 最多20条记录
		params.put("maxResults", "20");
		
		HttpUtils.post("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);
						// 判断是否是有效数据
						if (!JsonUtils.isValid(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.get("requestDataFailed"));
							DialogUtils2.dismissLoading();
							return;
						}
						// 判断是否包含错误信息
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(context,
									JsonUtils.getErrorMessage(response, ""));
							DialogUtils2.dismissLoading();
							return;
						}
						//判断是否定制布局的错误信息
						if (JsonUtils.containsError(response,"layoutError")) {
							ToastUtils.showToast(context,LocaleStrings.get("checkIfThelayoutComplted"));
							DialogUtils2.dismissLoading();
							return;
						}
						//数据清空 
						CustomizableListFragment.this.dataList=new ArrayList<Map<String,String>>(); 
						CustomizableListViewJsonEntity resultEntity = JsonUtils
								.parseCustomizableList(response);

						section=resultEntity.getSection();
						filters=resultEntity.getFilters();
						// A section without rows means the list layout is incomplete; the callback
						// stops before title, id field or adapter are set.
						if(section.getRows().size()==0){
							DialogUtils2.dismissLoading();
							ToastUtils.showToast(context,LocaleStrings.get("checkIfThelayoutComplted"));
							return;
						}
						if(showLabel){
							setCheckContent(resultEntity.getEntityLabel());
						}
						
						setEntityLabel(resultEntity.getEntityLabel());
						idFieldName = resultEntity.getIdFieldName();
						
						CustomizableListFragment.this.dataList = resultEntity
								.getDataList();
						useAuditFlow = resultEntity.getUseAuditFlow();
						// The next load-more starts right after the rows just received.
						firstResult = CustomizableListFragment.this.dataList.size();
						
						// Field names are shown in rows only when the section's flag is exactly
						// the string "true".
						boolean flag = "true".equals(resultEntity.getSection().getIsShowFieldName());
						
						adapter = new CustomizableListViewAdapter(
								context, resultEntity,
								itemClickListener, onGetViewListener, false,flag);
						adapter.setOnItemRemoveListener(itemRemoveListener);
						listView.setAdapter(adapter);
						// Fewer than 20 rows means nothing further to fetch, so pull-up loading is
						// turned off; exactly 20 leaves it on.
						if (CustomizableListFragment.this.dataList.size() < Integer.valueOf("20")) {
							// 禁止上拉加载
							listView.disablePullLoad();
						} else {
							listView.setPullLoadEnable(true);
						}
						//如果业务定义了审批流，则显示“待我审批”等按钮。
						if (useAuditFlow) {
							approvalStateLayout.setVisibility(View.VISIBLE);
						} else {
							approvalStateLayout.setVisibility(View.GONE);
						}
						DialogUtils2.dismissLoading();
					}
				});
	}

	

	
	@Override
	public void onRefresh() {
		loadPage(false);
	}

	@Override
	public void onLoadMore() {
		loadPage(true);
	}

	/**
	 * Requests one page with the stored entity and criteria. isAdd false is a refresh from offset
	 * 0 that replaces the list; true fetches the next 20 rows from firstResult and appends them.
	 */
	public void loadPage(final boolean isAdd){
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("criteria", getCriteria());
		if(!StringUtils.isEmpty(idFieldName)&&!StringUtils.isEmpty(filterCriteria)){
			params.put("criteria", filterCriteria+" AND "+getCriteria());
		}
		// Saves the offset from before this request so a failed response can put it back.
		final int temp = firstResult;
		if (!isAdd) {
			// 从第1条记录开始
			firstResult = 0;
		}
		params.put("firstResult", firstResult);
		// 最多20条记录
		params.put("maxResults", "20");

		HttpUtils.post("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);

						if (!JsonUtils.isValid(response)) {
							// Restores the offset and stops the spinners without changing whether
							// pull loading is enabled.
							firstResult = temp;
							finishLoading(null, false);
							ToastUtils.showToast(context, LocaleStrings.get("requestDataFailed"));
							return;
						} else if (JsonUtils.hasError(response)) {
							firstResult = temp;
							finishLoading(null, false);
							ToastUtils.showToast(context, JsonUtils.getErrorMessage(response, ""));
							return;
						}else if(JsonUtils.containsError(response, "layoutError")){
							ToastUtils.showToast(context, LocaleStrings.get("checkIfThelayoutComplted"));
							return;
						}
						else {
							List<Map<String,String>> data = JsonUtils.parseCustomizableList(response).getDataList();
							// Refresh: a full page of 20 keeps pull loading on, while an empty or
							// short page turns it off; the refresh time is updated in every case
							// and the list is replaced. Example: 8 rows show "isNewest", disable
							// pull loading and set firstResult to 8.
							if (!isAdd) {

								if (data.size() == Integer.valueOf("20")) {
									if (!isSilent) {
										ToastUtils.showToast(context, LocaleStrings.get("isNewest"));
									}
									finishLoading(new Date(), false);
								} else if (data.size() <= 0) {
									if (!isSilent) {
										ToastUtils.showToast(context, LocaleStrings.get("noMore"));
									}
									finishLoading(new Date(), true);
								} else if (data.size() < Integer.valueOf("20")) {
									if (!isSilent) {
										ToastUtils.showToast(context, LocaleStrings.get("isNewest"));
									}
									finishLoading(new Date(), true);
								}

								setData(data);
								firstResult = data.size();
							} else {//加载更多
								// Load more: the rows are appended to dataList and the offset
								// moves past them. Example: with 20 rows loaded, a page of 7 gives
								// 27 rows and firstResult 27 and disables further pull loading; an
								// empty page only disables it.
								if (data.size() == Integer.valueOf("20")) {
									ToastUtils.showToast(context, LocaleStrings.get("isNewest"));
									finishLoading(null, false);
									dataList.addAll(data);
									setData(dataList);
								} else if (data.size() <= 0) {
									ToastUtils.showToast(context, LocaleStrings.get("noMore"));
									finishLoading(null, true);
								} else if (data.size() < Integer.valueOf("20")) {
									ToastUtils.showToast(context, LocaleStrings.get("isNewest"));
									finishLoading(null, true);
									dataList.addAll(data);
									setData(dataList);
								}

								firstResult += data.size();
							}

							isSilent = false;
						}
					}
				});
	}

	

	/**
	 * Stops both the refresh and the load-more indicator, since either may be running. A date
	 * updates the shown refresh time, and disablePullLoad turns pull-up loading off; this method
	 * never turns it back on, but a later loadData that receives a full page does.
	 */
	private void finishLoading(Date date, boolean disablePullLoad) {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (date != null) {
			listView.setRefreshTime(DateUtils2.format(date));
		}
		if (disablePullLoad) {
			listView.disablePullLoad();
		}
	}

}
