/*
 * Creates a plain ListView, fills it asynchronously with the company's users from the list-view
 * query endpoint, and opens MyHomePageActivity for the tapped user. The rows returned by the
 * server serve as both the adapter data and the lookup for clicks, so list positions match rows.
 */
package com.velnorel.privatization.activity.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * 通讯录：公司的用户，点一人打开他的主页
 */
public class AddressBookFragment extends Fragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assigned before loadUsers so the response callback has a list to fill.
		listView = new ListView(getActivity());
		loadUsers();
		return listView;
	}

	private void loadUsers() {
		RequestParams params = new RequestParams();
		params.put("entityName", "User");
		// Field names are joined with @@@, the criteria is an always-true condition with the
		// ordering appended, and at most 999 users come back.
		params.put("fieldNames", "userId@@@userName@@@headImg");
		params.put("criteria", "(1=1) order by userName asc");
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(getActivity(), JsonUtils.getErrorMessage(content));
					return;
				}
				final List<Map<String, String>> users = JsonUtils.parseDynamicList(content).getData();
				// Each row shows the map's userName value in the standard single-line item.
				listView.setAdapter(new SimpleAdapter(getActivity(), users, android.R.layout.simple_list_item_1,
						new String[] { "userName" }, new int[] { android.R.id.text1 }));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(getActivity(), MyHomePageActivity.class);
						// position indexes the same list the adapter shows, so the userId matches
						// the tapped row.
						intent.putExtra("userId", users.get(position).get("userId"));
						getActivity().startActivity(intent);
					}
				});
			}
		});
	}
}
