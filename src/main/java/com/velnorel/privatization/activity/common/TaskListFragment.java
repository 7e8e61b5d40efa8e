/*
 * Shows the task list, a variant of the event-list fragment fixed to one system type code, and
 * gates its add button and filter on privileges fetched from the server. onAttach keeps the host
 * activity for toasts. onActivityCreated runs the base setup and then asks the server for five
 * privilege flags. The response callback stores the flags and turns filtering on or off. The add
 * button reads the create flag at tap time, so a tap before the response arrives gets the
 * no-privilege toast.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.event.EventSearchActivity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListFragment extends EventListInformationFragment {
	
	/**
	 * Privilege flags from the server response. All stay false until the asynchronous check
	 * returns successfully.
	 */
	private boolean canCreate2;
	private boolean canRead2;
	private boolean canWrite2;
	private boolean canDelete2;
	private boolean canShare2;
	/**
	 * Host activity kept from onAttach and used as the toast context. Attaching to any other
	 * activity type fails with a ClassCastException.
	 */
	private MainWorkActivity mainWorkActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The entity name is set before the base class's own setup runs.
		setEntityName("Task");
		super.onActivityCreated(savedInstanceState);
		// Runs after the base setup. The request is asynchronous, so the flags keep their defaults
		// until the callback fires.
		initFilterPopup();
	}
	
	private void initFilterPopup() {
		
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_TASK.getCode());
		pCodeList.add(Privileges.READ_TASK.getCode());
		pCodeList.add(Privileges.WRITE_TASK.getCode());
		pCodeList.add(Privileges.DELETE_TASK.getCode());
		pCodeList.add(Privileges.SHARE_TASK.getCode());
		
		RequestParams rp = new RequestParams();
		// The code list is sent as one JSON string parameter.
		rp.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.postRequest("mobileApp/checkPrivileges", rp,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient",response);
						// On an error response only a toast is shown, so the flags keep their
						// previous values and the filter state is untouched.
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(mainWorkActivity, JsonUtils.getErrorMessage(response,""));
						} else {
							// The reply is parsed as a map from integer key to boolean, and five
							// fixed keys are read from it. Filtering then follows the write flag.
							Map<Integer, Boolean> result = JsonUtils.fromJson(response, 
									new TypeToken<Map<Integer, Boolean>>(){});
							canCreate2 = result.get(301);
							canRead2 = result.get(302);
							canWrite2 = result.get(303);
							canDelete2 = result.get(304);
							canShare2 = result.get(305);
							setFilterEnabled(canWrite2);
						}
					}
				});
	}

	@Override
	protected void initCustomView(View view, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LinearLayout footer = (LinearLayout) view.findViewById(R.id.event_list_information_footer);
		view.findViewById(R.id.event_list_information_footer_split);
		showTitle(LocaleStrings.getString("all", "activityTypeTask"));
		checkLayout.setVisibility(View.INVISIBLE);
		// Same criteria string as the search screen's default, so the list and the search cover
		// the same type.
		setSearchCriteria(" (systemTypeCode=4) ");
	}

	@Override
	protected void initExtraControls() {
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at click time, so the latest result of the privilege request applies.
				if(canCreate2){
					openEventEditor(4, LocaleStrings.getString("activityTypeTask"));
				}else{
					ToastUtils.showToast(mainWorkActivity,LocaleStrings.getString("noPrivilegeOperation"));
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("searchTitleTV", LocaleStrings.getString("activityTypeTask"));
				// Must match the criteria set in initCustomView, so the search stays within the
				// same records as the list.
				intent.putExtra("defaultCriteria", " (systemTypeCode=4) ");
				intent.putExtra("type", "task");
				intent.setClass(getActivity(), EventSearchActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Registered with the application before super.onAttach runs.
		mainWorkActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(mainWorkActivity);
		super.onAttach(activity);
	}

}
