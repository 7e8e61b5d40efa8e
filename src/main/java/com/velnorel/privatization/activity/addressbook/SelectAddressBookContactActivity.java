/*
 * Lists the company's users and returns the chosen ones as JSON. In single mode a tap returns that
 * one user at once. In multi mode the ListView keeps the checks, the confirm button collects them,
 * and users passed in userIdsList start checked. The users field holds the server rows in the same
 * order as the adapter's names, so a list position indexes users for both clicks and checked
 * state.
 */
package com.velnorel.privatization.activity.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从通讯录（公司的用户）中选人：selectParam 为 "SingleSelection" 时点一人即返回，否则可多选后确定，
 * userIdsList 中的人先已选中。
 * 以 RESULT_OK 返回 list：所选用户（ContactBean：userId、displayName、headImg）的 JSON
 */
public class SelectAddressBookContactActivity extends BaseActivity {

	/**
	 * Cleared and refilled on each load, and read by position from both click handlers.
	 */
	private final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
	private ListView listView;
	private boolean singleSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the exact text SingleSelection turns on single mode; any other value, or none,
		// gives multi mode.
		singleSelection = "SingleSelection".equals(getIntent().getStringExtra("selectParam"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(this);
		listView.setChoiceMode(singleSelection ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
		// Height 0 with weight 1 lets the list fill the space above the confirm button.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if (!singleSelection) {
			Button confirm = new Button(this);
			confirm.setText(LocaleStrings.get("confirm"));
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<ContactBean> chosen = new ArrayList<ContactBean>();
					// Walks the positions against users, e.g. with three users and rows 0 and 2
					// checked, two contacts are returned; with none checked, an empty list still
					// comes back with RESULT_OK.
					for (int i = 0; i < users.size(); i++) {
						if (listView.isItemChecked(i)) {
							chosen.add(toContact(users.get(i)));
						}
					}
					onUsersChosen(chosen);
				}
			});
			root.addView(confirm);
		}
		setContentView(root);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multi mode the ListView toggles the check itself, so nothing is done here.
				if (singleSelection) {
					List<ContactBean> chosen = new ArrayList<ContactBean>();
					chosen.add(toContact(users.get(position)));
					onUsersChosen(chosen);
				}
			}
		});
		loadUsers();
	}

	private void loadUsers() {
		RequestParams params = new RequestParams();
		params.put("entityName", "User");
		params.put("fieldNames", "userId@@@userName@@@headImg");
		params.put("criteria", "(1=1) order by userName asc");
		params.put("firstResult", "0");
		params.put("maxResults", "999");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(SelectAddressBookContactActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtils.parseDynamicList(content);
				users.clear();
				users.addAll(entity.getData());
				List<String> names = new ArrayList<String>();
				for (Map<String, String> user : users) {
					names.add(user.get("userName"));
				}
				// The multiple-choice row layout shows a checkbox beside each name; single mode
				// uses the plain row.
				listView.setAdapter(new ArrayAdapter<String>(SelectAddressBookContactActivity.this,
						singleSelection ? android.R.layout.simple_list_item_1
								: android.R.layout.simple_list_item_multiple_choice, names));
				// the users chosen before (userIdsList) show as chosen
				List<String> chosenIds = getIntent().getStringArrayListExtra("userIdsList");
				// The null test in the loop condition skips preselection when no userIdsList was
				// passed.
				for (int i = 0; chosenIds != null && i < users.size(); i++) {
					listView.setItemChecked(i, chosenIds.contains(users.get(i).get("userId")));
				}
			}
		});
	}

	private static ContactBean toContact(Map<String, String> user) {
		ContactBean contact = new ContactBean();
		// The server's userName becomes the contact's displayName.
		contact.setUserId(user.get("userId"));
		contact.setDisplayName(user.get("userName"));
		contact.setHeadImg(user.get("headImg"));
		return contact;
	}

	/** 选好了人：返回给调用方 */
	protected void onUsersChosen(List<ContactBean> chosen) {
		Intent data = new Intent();
		data.putExtra("list", JsonUtils.toJson(chosen));
		setResult(RESULT_OK, data);
		finish();
	}
}
