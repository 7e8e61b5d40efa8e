/*
 * Shows one approval record and its audit trail, and offers agree and refuse actions to its
 * current approver. onCreate builds the views, then fires loadApproval and loadHistories as two
 * independent requests that may finish in either order; each fills only its own views. When the
 * decision screen returns 2008, both requests run again, and 2008 is passed on as this screen's
 * own result. Leaving through the comment button finishes this screen.
 */
package com.velnorel.privatization.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 一条审批（approvalId）：内容、该类型的字段（时间、时长、地点、金额）、状态、审批历史（mobileAudit/getAuditHistories）；
 * 待审且当前用户是审批人时可同意或拒绝（SendToNextApproverActivity，之后以 2008 返回调用方），
 * 任何人可评论（SendCommentActivity）
 */
public class ApprovalDetailActivity extends BaseActivity {

	// 新建审批时按类型填的字段，有值的才显示
	private static final String[] TYPE_FIELDS = { "beginTime", "endTime", "approvalHours", "travelCity", "approvalAmount" };

	private String approvalId;
	private TextView contentText;
	private LinearLayout fieldLayout;
	private TextView statusText;
	private LinearLayout historyLayout;
	/**
	 * Holds the agree and refuse buttons; it is cleared and rebuilt on every load, so they vanish
	 * once the record is no longer pending.
	 */
	private LinearLayout actionLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		approvalId = getIntent().getStringExtra("approvalId");
		ScrollView scrollView = new ScrollView(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		contentText = new TextView(this);
		fieldLayout = new LinearLayout(this);
		fieldLayout.setOrientation(LinearLayout.VERTICAL);
		statusText = new TextView(this);
		historyLayout = new LinearLayout(this);
		historyLayout.setOrientation(LinearLayout.VERTICAL);
		actionLayout = new LinearLayout(this);
		Button commentButton = new Button(this);
		commentButton.setText(LocaleStrings.get("comment"));
		root.addView(contentText);
		root.addView(fieldLayout);
		root.addView(statusText);
		root.addView(historyLayout);
		root.addView(actionLayout);
		root.addView(commentButton);
		scrollView.addView(root);
		setContentView(scrollView);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApprovalDetailActivity.this, SendCommentActivity.class);
				intent.putExtra("objectId", approvalId);
				intent.putExtra("noComment", "yes");
				startActivity(intent);
				// This screen finishes right after starting the comment screen, so going back from
				// there does not return here.
				finish();
			}
		});
		loadApproval();
		loadHistories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2008, which the decision screen sets after a successful submit,
		// triggers the reload; the request code is not checked.
		if (resultCode == 2008) {
			// The result is set without data, so the caller still sees 2008 if the user then
			// leaves with back.
			setResult(2008);
			loadApproval();
			loadHistories();
		}
	}

	private void loadApproval() {
		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");
		params.put("fieldNames", "approvalId@@@content@@@finished@@@approverId@@@createdBy@@@createdOn@@@systemTypeCode"
				+ "@@@beginTime@@@endTime@@@approvalHours@@@travelCity@@@approvalAmount");
		// Quotes in the id are doubled; for example, id x'y yields (approvalId='x''y').
		params.put("criteria", String.format(" (approvalId='%s') ", approvalId.replace("'", "''")));
		params.put("firstResult", "0");
		params.put("maxResults", "1");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(ApprovalDetailActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				// An empty result shows the recordNotExistOrDelete message and leaves the views as
				// they were.
				if (JsonUtils.parseDynamicList(content).getData().isEmpty()) {
					ToastUtils.showToast(ApprovalDetailActivity.this, LocaleStrings.get("recordNotExistOrDelete"));
					return;
				}
				showApproval(JsonUtils.parseDynamicList(content).getData().get(0));
			}
		});
	}

	private void showApproval(Map<String, String> approval) {
		contentText.setText(approval.get("content"));
		fieldLayout.removeAllViews();
		for (String field : TYPE_FIELDS) {
			// A field appears only when its value is non-empty, so the same five keys serve every
			// approval type.
			if (!StringUtils.isEmpty(approval.get(field))) {
				TextView item = new TextView(this);
				// 出差的金额是差旅费
				item.setText(LocaleStrings.get("approvalAmount".equals(field) && "4".equals(approval.get("systemTypeCode"))
						? "travelExpense" : field) + ": " + approval.get(field));
				fieldLayout.addView(item);
			}
		}
		String finished = approval.get("finished");
		// finished maps 1 to agreed, -1 to refused and 2 to cancelled; any other value, including
		// 0 or a missing one, shows as awaiting review.
		statusText.setText(LocaleStrings.get("1".equals(finished) ? "auditAgree"
				: "-1".equals(finished) ? "auditRefuse" : "2".equals(finished) ? "auditCancelle" : "toBeAudited"));
		actionLayout.removeAllViews();
		// Buttons appear only when finished is exactly "0" and the current user id equals the
		// record's approverId-value. A missing finished value therefore reads as pending above but
		// gets no buttons.
		if ("0".equals(finished) && WiseApplication.getUserId().equals(approval.get("approverId-value"))) {
			addAction("agree", LocaleStrings.get("approval.status.agree"));
			addAction("refuse", LocaleStrings.get("approval.status.refuse"));
		}
	}

	private void addAction(final String suggest, String label) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApprovalDetailActivity.this, SendToNextApproverActivity.class);
				intent.putExtra("approvalId", approvalId);
				intent.putExtra("suggest", suggest);
				startActivityForResult(intent, 2008);
			}
		});
		actionLayout.addView(button);
	}

	private void loadHistories() {
		RequestParams params = new RequestParams();
		params.put("id", approvalId);
		HttpUtils.post("mobileAudit/getAuditHistories", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// An error reply is ignored silently, and any history rows already shown stay in
				// place.
				if (JsonUtils.isError(content)) {
					return;
				}
				// Old rows are removed before parsing, so a reply without a histories array leaves
				// the list empty and only logs the JSONException.
				historyLayout.removeAllViews();
				try {
					JSONArray histories = new JSONObject(content).getJSONArray("histories");
					for (int i = 0; i < histories.length(); i++) {
						JSONObject history = histories.getJSONObject(i);
						TextView item = new TextView(ApprovalDetailActivity.this);
						// optString yields an empty string for a missing key, so each row still
						// has its four parts.
						item.setText(history.optString("operatorName") + "  " + history.optString("result") + "  "
								+ history.optString("comment") + "  " + history.optString("createdOn"));
						historyLayout.addView(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
