/*
 * Plugs the Approval entity, its list columns and a detail intent into the shared record-content
 * search screen.
 */
package com.velnorel.privatization.activity.crm.approval;

import android.content.Intent;

import com.velnorel.privatization.activity.crm.RecordContentSearchActivity;

import java.util.Map;

/**
 * 按内容搜索审批，点结果打开审批详情
 */
public class ApprovalSearchActivity extends RecordContentSearchActivity {

	@Override
	protected String getEntityName() {
		return "Approval";
	}

	@Override
	protected String getFieldNames() {
		return "approvalId@@@content@@@finished@@@createdOn";
	}

	/**
	 * Each result row opens ApprovalDetailActivity with that row's approvalId, which the detail
	 * screen uses for all its queries; approvalParam is passed as a fixed tag.
	 */
	@Override
	protected Intent getDetailIntent(Map<String, String> row) {
		Intent intent = new Intent(this, ApprovalDetailActivity.class);
		intent.putExtra("approvalId", row.get("approvalId"));
		intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
		return intent;
	}
}
