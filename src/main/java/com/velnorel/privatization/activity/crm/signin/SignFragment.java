/*
 * Lists the current user's attendance records and links to the attendance search. onCreateView
 * sets up the view and the search button once, and each onResume posts a query whose answer
 * replaces the list's adapter.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

/**
 * 考勤：当前用户的考勤记录（签入、签出的时间和位置，工作时间，状态），由此进入考勤查询
 */
public class SignFragment extends Fragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sign_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.sign_fragment_listview);
		TextView searchBtn = (TextView) view.findViewById(R.id.sign_fragment_search_btn);
		searchBtn.setText(LocaleStrings.getString("search"));
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), SignFragmentSearchActivity.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means a record made in another screen shows as soon as the
		// user comes back.
		loadRecords();
	}

	private void loadRecords() {
		RequestParams params = new RequestParams();
		// Asks for the first 20 records; with the newest-first ordering below, these are the 20
		// latest.
		params.put("firstResult", "0");
		params.put("maxResults", "20");
		params.put("entityName", "Attendance");
		// Field names are joined with @@@. The same six names, in the same order, form the
		// adapter's from array, and each is paired with the view id at its index.
		params.put("fieldNames", "startWorkTime@@@workOnPosition@@@endWorkTime@@@workOffPosition@@@workTime@@@status");
		// The user id is placed between single quotes in the criteria text.
		params.put("criteria", String.format("createdBy = '%s' order by createdOn desc", WiseApplication.getUserId()));
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The answer can arrive after the fragment has left its activity, and in that case
				// it is dropped.
				if (getActivity() == null) {
					return;
				}
				// On an error answer only a toast is shown, and the list keeps whatever it had.
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(getActivity(), JsonUtils.getErrorMessage(content));
					return;
				}
				listView.setAdapter(new SimpleAdapter(getActivity(), JsonUtils.parseDynamicList(content).getData(),
						R.layout.sign_search_result_activity_item_view,
						new String[] { "startWorkTime", "workOnPosition", "endWorkTime", "workOffPosition", "workTime", "status" },
						new int[] { R.id.sign_search_result_item_sign_in_time, R.id.sign_search_result_item_sign_in_position,
								R.id.sign_search_result_item_sign_out_time, R.id.sign_search_result_item_sign_out_position,
								R.id.sign_search_result_item_work_time, R.id.sign_search_result_item_sign_state }));
			}
		});
	}
}
