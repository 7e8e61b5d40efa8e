package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;

import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选共享范围（@ 的人）：选好的用户以 1100 返回 userIdsList、displayNameList，
 * 部门与角色（bizUnitIdsList、bizUnitNameList、roleIdsList、roleNameList）为空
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
		Intent data = new Intent();
		data.putStringArrayListExtra("userIdsList", userIds);
		data.putStringArrayListExtra("displayNameList", names);
		data.putStringArrayListExtra("bizUnitIdsList", new ArrayList<String>());
		data.putStringArrayListExtra("bizUnitNameList", new ArrayList<String>());
		data.putStringArrayListExtra("roleIdsList", new ArrayList<String>());
		data.putStringArrayListExtra("roleNameList", new ArrayList<String>());
		setResult(1100, data);
		finish();
	}
}
