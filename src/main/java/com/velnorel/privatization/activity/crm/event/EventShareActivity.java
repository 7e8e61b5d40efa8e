/*
 * Takes the users picked in the shared contact picker and either returns them as a share scope or
 * shares one record with them at once. In scope mode the users' ids are merged with the department
 * and role ids the caller passed in to form shareParam. All lists go back with result 1100, the
 * department and role lists unchanged. In share mode the ids go to the server and the screen
 * closes only on success.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选共享范围（@ 的人），传入的 userIdsList 先已选中：选好的用户以 1100 返回 userIdsList、displayNameList，
 * 传入的部门与角色（bizUnitIdsList、bizUnitNameList、roleIdsList、roleNameList）原样带回；
 * 选了人、部门或角色时 shareParam 非空，shareAllUser 为空（不共享给全员）。
 * shareType 为 "EventShare" 时把 activityId 的记录共享给选好的用户（mobileApp/shareRecord）后关闭。
 */
public class EventShareActivity extends SelectAddressBookContactActivity {

	@Override
	protected void onUsersChosen(List<ContactBean> chosen) {
		ArrayList<String> userIds = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (ContactBean contact : chosen) {
			userIds.add(contact.getUserId());
			names.add(contact.getDisplayName());
		}
		// In share mode no result is set; the screen finishes from the request's success callback.
		if ("EventShare".equals(getIntent().getStringExtra("shareType"))) {
			shareRecord(TextUtils.join(",", userIds));
			return;
		}
		ArrayList<String> bizUnitIds = passedIn("bizUnitIdsList");
		ArrayList<String> roleIds = passedIn("roleIdsList");
		// User ids come first, then department ids, then role ids; users u1 and u2 with department
		// d1 give "u1,u2,d1".
		List<String> all = new ArrayList<String>(userIds);
		all.addAll(bizUnitIds);
		all.addAll(roleIds);
		Intent data = new Intent();
		data.putExtra("shareParam", TextUtils.join(",", all));
		data.putExtra("shareAllUser", "");
		data.putStringArrayListExtra("userIdsList", userIds);
		data.putStringArrayListExtra("displayNameList", names);
		data.putStringArrayListExtra("bizUnitIdsList", bizUnitIds);
		data.putStringArrayListExtra("bizUnitNameList", passedIn("bizUnitNameList"));
		data.putStringArrayListExtra("roleIdsList", roleIds);
		data.putStringArrayListExtra("roleNameList", passedIn("roleNameList"));
		setResult(1100, data);
		finish();
	}

	/**
	 * Returns an empty list for an absent extra, so every list in the result is non-null.
	 */
	private ArrayList<String> passedIn(String name) {
		ArrayList<String> list = getIntent().getStringArrayListExtra(name);
		return list != null ? list : new ArrayList<String>();
	}

	private void shareRecord(String userIds) {
		RequestParams params = new RequestParams();
		params.put("ids", getIntent().getStringExtra("activityId"));
		params.put("entity", "Activity");
		params.put("owningUser", userIds);
		HttpUtils.post("mobileApp/shareRecord", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// On a server error the message is shown and the screen stays open, so the user
				// can pick again.
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(EventShareActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				ToastUtils.showToast(EventShareActivity.this, LocaleStrings.get("share", "success"));
				finish();
			}
		});
	}
}
