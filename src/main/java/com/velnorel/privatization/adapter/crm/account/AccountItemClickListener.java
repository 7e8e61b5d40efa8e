/*
 * Opens ContactHomePageActivity for the clicked contact row, passing its "contactId" and
 * "contactName" values as extras of the same names.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Intent;
import android.view.View;

import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.adapter.ItemClickListener;

import java.util.Map;

/**
 * 客户列表中联系人子项的单击：打开该联系人的首页
 */
public class AccountItemClickListener implements ItemClickListener {

	@Override
	public void onClick(View view, Map<String, String> data) {
		// Uses the clicked view's context to build and start the intent, so the listener holds no
		// context of its own.
		Intent intent = new Intent(view.getContext(), ContactHomePageActivity.class);
		intent.putExtra("contactId", data.get("contactId"));
		intent.putExtra("contactName", data.get("contactName"));
		view.getContext().startActivity(intent);
	}
}
