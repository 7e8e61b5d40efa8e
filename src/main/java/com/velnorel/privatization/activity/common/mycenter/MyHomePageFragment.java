/*
 * Shows one entity's records as a full-size list, with a centred "no data" text stacked over it.
 * The entityName argument picks a list loader and a filter. Most filters keep rows whose
 * owningUser is the given userId, newest modifiedOn first; Notification takes no filter. The
 * loader fetches data as soon as the view is built. Results the activity forwards ask the loader
 * to refresh one item by id. Scroll events tell the DragTopLayout whether it may intercept
 * touches.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.utils.ScrollUtil;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.DragTopLayout;

public class MyHomePageFragment extends Fragment implements AbsListView.OnScrollListener{

	private String entityName;

	private TextView emptyView;

	private DragTopLayout dragTopLayout;
	
	/**
	 * Assigned in setupListLoader during onCreateView; onActivityResult depends on it.
	 */
	BaseListFragment listLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		RelativeLayout layout = new RelativeLayout(getActivity());

		// This is the only place entityName is set, so getEntityName returns null until the view
		// has been created.
		entityName = (String)getArguments().get("entityName");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		XListView list = new XListView(getActivity());
		list.setLayoutParams(lp);
		layout.addView(list);


		emptyView = new TextView(getActivity());
		emptyView.setLayoutParams(lp);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(LocaleStrings.getString("temporarilyNoData"));

		emptyView.setTextSize(22);
		emptyView.setTextColor(Color.parseColor("#C4C4C4"));

		layout.addView(emptyView);
		// Starts hidden; the loader receives it through setEmptyView.
		emptyView.setVisibility(View.GONE);
		
		setupListLoader((String)getArguments().get("userId"),list);

		return layout;
	}




	private void setupListLoader(String userId, XListView list){

		String filter;
		list.setOnScrollListener(this);
		if("Activity".equals(entityName)){
			// For userId "u1" this yields " ( systemTypeCode {not in (3,4,5,6)} and owningUser =
			// 'u1' ) order by modifiedOn desc ".
			filter = " ( systemTypeCode {not in (3,4,5,6)} and owningUser = '" + userId + "' ) order by modifiedOn desc ";

			listLoader = new ActivityStreamView(getActivity(), "Activity", filter, list);

		} else if ("Fresh".equals(entityName)) {
			filter = " ( finished = 1 and owningUser = '" + userId + "' ) order by modifiedOn desc ";
			listLoader = new FreshActivityList(getActivity(), "Fresh", filter, list);

		} else if ("Task".equals(entityName)) {
			filter = " ( systemTypeCode = 4 and owningUser = '" + userId + "' ) order by modifiedOn desc ";
			listLoader = new ActivityStreamView(getActivity(), "Task", filter, list);

		} else if ("Approval".equals(entityName)){
			filter = " ( owningUser = '" + userId + "' )  order by modifiedOn desc ";
			listLoader = new ApprovalListFragment(getActivity(), "Approval", filter, list);

		} else if ("AccountPool".equals(entityName)){
			filter = " ( owningUser = '" + userId + "' ) order by modifiedOn desc ";
			listLoader = new HighSeasListFragment(getActivity(), "AccountPool", filter, list);

		} else if ("Notification".equals(entityName)){
			// Notifications are loaded without an owner filter.
			listLoader = new MessageNotifyListFragment(getActivity(), "Notification", list);
			
		} else {
			// Fallback for any other entity, such as SalesOrder, using only the owner filter.
			filter = " ( owningUser = '" + userId + "' ) order by modifiedOn desc ";
			listLoader = new CustomizableListFragment2(getActivity(), entityName, filter, list);

		}

		// Data loading starts before the empty view is attached.
		listLoader.loadData();
		listLoader.setEmptyView(emptyView);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//刷新处理
		if(resultCode == 1102 && data.hasExtra("activityId")) {
			String activityId = data.getStringExtra("activityId");
			listLoader.refreshItem(activityId);
		}else if(resultCode == 1102){
			//审核
			String approvalId = data.getStringExtra("approvalId");
			listLoader.refreshItem(approvalId);
		}else if(resultCode == 5008){
			//刷新处理
			String activityId = data.getStringExtra("activityId");
			listLoader.refreshItem(activityId);
		}else if(requestCode == 6020 &&resultCode == 3106){
			String orderId = data.getStringExtra("entityId");
			//刷新处理
			listLoader.refreshItem(orderId);
		}else if(resultCode == 3106) {
			String orderId = data.getStringExtra("entityId");
			//刷新处理
			listLoader.refreshItem(orderId);
		}

	}


	public String getEntityName() {
		return entityName;
	}

	public void setDragTopLayout(DragTopLayout dragTopLayout) {
		this.dragTopLayout = dragTopLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	@Override
	public void onScroll(AbsListView absListView, int i, int i1, int i2) {
		if(dragTopLayout!=null){
			// Recomputed on every scroll callback, so interception follows the list's current
			// position.
			boolean canIntercept = ScrollUtil.canIntercept(absListView);
			dragTopLayout.setIntercept(canIntercept);
		}

	}
}
