/*
 * Collects a comment for an approval decision, plus an optional next approver when the decision is
 * agree, then posts it and finishes with result 2008. The decision arrives as the suggest extra
 * and is fixed for the screen's lifetime. The title, whether the next-approver row is shown, and
 * the submitted suggest all derive from it. A picked next approver is held in nextApproverId until
 * submit.
 */
package com.velnorel.privatization.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.List;

/**
 * 审批意见：对 approvalId 同意（agree）、拒绝（refuse）或待定（wait），写审批意见，
 * 同意时可转给下一位审批人；提交（mobileAudit/submit）后以 2008 返回
 */
public class SendToNextApproverActivity extends BaseActivity {

	/**
	 * This matches the approver request code in NewApprovalActivity; each activity receives only
	 * its own results, so the two do not clash.
	 */
	private static final int REQUEST_NEXT_APPROVER = 1018;

	private EditText commentEdit;
	private TextView nextApproverText;
	private String nextApproverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String suggest = getIntent().getStringExtra("suggest");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		// agree and refuse map to their own labels; any other suggest, including wait or null,
		// shows the awaiting-review label.
		title.setText(LocaleStrings.get("agree".equals(suggest) ? "auditAgree"
				: "refuse".equals(suggest) ? "auditRefuse" : "toBeAudited"));
		commentEdit = new EditText(this);
		commentEdit.setHint(LocaleStrings.get("approvalComment"));
		nextApproverText = new TextView(this);
		nextApproverText.setText(LocaleStrings.get("sendToNextApprover"));
		Button confirm = new Button(this);
		confirm.setText(LocaleStrings.get("confirm"));
		root.addView(title);
		root.addView(commentEdit);
		// The row keeps its click listener in every case, but it is added to the layout only for
		// agree, so other decisions never set a next approver.
		if ("agree".equals(suggest)) {
			root.addView(nextApproverText);
		}
		root.addView(confirm);
		setContentView(root);

		nextApproverText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendToNextApproverActivity.this, SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "ApprovalActivity");
				intent.putExtra("selectParam", "SingleSelection");
				startActivityForResult(intent, REQUEST_NEXT_APPROVER);
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(suggest);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps any earlier choice, and only the first selected user is used.
		if (requestCode == REQUEST_NEXT_APPROVER && resultCode == RESULT_OK && data != null) {
			List<ContactBean> chosen = JsonUtils.fromJson(data.getStringExtra("list"),
					new TypeToken<List<ContactBean>>() {
					});
			if (chosen != null && !chosen.isEmpty()) {
				nextApproverId = chosen.get(0).getUserId();
				nextApproverText.setText(chosen.get(0).getDisplayName());
			}
		}
	}

	private void submit(String suggest) {
		RequestParams params = new RequestParams();
		params.put("approvalId", getIntent().getStringExtra("approvalId"));
		params.put("suggest", suggest);
		// The comment may be empty; nothing is checked before posting.
		params.put("comment", commentEdit.getText().toString());
		// nextApproverId stays null unless a user was picked; while it is null, the key is left
		// out of the request entirely.
		if (nextApproverId != null) {
			params.put("nextApproverId", nextApproverId);
		}
		HttpUtils.post("mobileAudit/submit", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(SendToNextApproverActivity.this, JsonUtils.getErrorMessage(response, ""));
					return;
				}
				// 2008 is the result code ApprovalDetailActivity checks for before reloading the
				// record and its history.
				setResult(2008, new Intent());
				finish();
			}
		});
	}
}
