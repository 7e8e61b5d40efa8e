/*
 * Builds an approval request form whose extra inputs depend on the integer approvalType extra,
 * collects an approver, and posts the record to the server. onCreate registers each extra input in
 * typeFields under its record field name. submit later walks that map and copies every input's
 * text into the record, so registering an input there is enough to send it. The approver comes
 * from the intent or from SelectApproverActivity, and submitting blocks repeat posts until a reply
 * or failure arrives.
 */
package com.velnorel.privatization.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.Header;

/**
 * 新建审批（申请）：审批类型 approvalType，填内容及该类型的字段（请假、加班：开始、结束时间与时长；出差：
 * 时间、地点与差旅费；费用、报价、合同：金额）、选审批人后提交（mobileApp/create，实体 Approval，待审）；
 * 成功后以 1106 返回 entityId、systemType、message（从记录主页 pageTransParam=homePage 打开时以 4010 返回）。
 * 审批人可由调用方带来（approverId、approverName）
 */
public class NewApprovalActivity extends BaseActivity {

	private static final int REQUEST_APPROVER = 1018;

	private EditText contentEdit;
	private TextView approverText;
	/**
	 * Starts as the approverId extra, possibly null, and is replaced by the picked user's id;
	 * submit refuses to post while it is empty.
	 */
	private String approverId;
	/**
	 * Set just before the post and cleared in both onSuccess and onFailure, so only one create
	 * request is in flight at a time.
	 */
	private boolean submitting = false;
	// 该类型的字段名及其输入框
	private Map<String, TextView> typeFields = new LinkedHashMap<String, TextView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		contentEdit = new EditText(this);
		contentEdit.setHint(LocaleStrings.get("enterContent"));
		approverText = new TextView(this);
		Button submitButton = new Button(this);
		submitButton.setText(LocaleStrings.get("submit"));
		root.addView(contentEdit);
		// A missing extra means type 1, which gets only the content box. submit reads the same
		// default again, so the form and the record agree.
		int approvalType = getIntent().getIntExtra("approvalType", 1);
		// Worked layout: type 2 or 3 gives beginTime, endTime and approvalHours; type 4 gives
		// beginTime, endTime, travelCity and approvalAmount; types 5 to 7 give approvalAmount; any
		// other type adds nothing.
		if (approvalType >= 2 && approvalType <= 4) {
			addTimeField(root, "beginTime", LocaleStrings.get("beginTime"));
			addTimeField(root, "endTime", LocaleStrings.get("endTime"));
		}
		if (approvalType == 2 || approvalType == 3) {
			addField(root, "approvalHours", LocaleStrings.get("approvalHours"));
		} else if (approvalType == 4) {
			// addField makes every input numeric with decimals, so the city input is switched back
			// to plain text here.
			addField(root, "travelCity", LocaleStrings.get("travelCity")).setInputType(InputType.TYPE_CLASS_TEXT);
			addField(root, "approvalAmount", LocaleStrings.get("travelExpense"));
		} else if (approvalType >= 5 && approvalType <= 7) {
			addField(root, "approvalAmount", LocaleStrings.get("approvalAmount"));
		}
		root.addView(approverText);
		root.addView(submitButton);
		setContentView(root);

		approverId = getIntent().getStringExtra("approverId");
		String approverName = getIntent().getStringExtra("approverName");
		// Without an approverName extra, the row shows the selectApprover prompt instead.
		approverText.setText(approverName != null ? approverName : LocaleStrings.get("selectApprover"));
		approverText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewApprovalActivity.this, SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "ApprovalActivity");
				intent.putExtra("selectParam", "SingleSelection");
				startActivityForResult(intent, REQUEST_APPROVER);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private EditText addField(LinearLayout root, String fieldName, String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		root.addView(edit);
		typeFields.put(fieldName, edit);
		return edit;
	}

	/** 时间字段：点开日期、时间选择 */
	private void addTimeField(LinearLayout root, String fieldName, String hint) {
		final TextView time = new TextView(this);
		time.setHint(hint);
		time.setPadding(0, 16, 0, 16);
		time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker writes its choice into the tapped TextView, and submit reads that
				// text as the field value.
				DatePickerUtils.showDatePicker(NewApprovalActivity.this, true, time);
			}
		});
		root.addView(time);
		typeFields.put(fieldName, time);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or missing data leaves the current approver unchanged.
		if (requestCode == REQUEST_APPROVER && resultCode == RESULT_OK && data != null) {
			// The picker returns its selection as a JSON list under list; only the first entry is
			// used.
			List<ContactBean> chosen = JsonUtils.fromJson(data.getStringExtra("list"),
					new TypeToken<List<ContactBean>>() {
					});
			if (chosen != null && !chosen.isEmpty()) {
				approverId = chosen.get(0).getUserId();
				approverText.setText(chosen.get(0).getDisplayName());
			}
		}
	}

	private void submit() {
		final String content = contentEdit.getText().toString();
		// Checks run in this order: content, then approver, then the in-flight flag, so a
		// validation toast can still appear while a post is pending.
		if (StringUtils.isEmpty(content)) {
			ToastUtils.showToast(this, LocaleStrings.get("contentCannotEmpty"));
			return;
		}
		if (StringUtils.isEmpty(approverId)) {
			ToastUtils.showToast(this, LocaleStrings.get("selectApprover"));
			return;
		}
		if (submitting) {
			return;
		}
		submitting = true;
		final int approvalType = getIntent().getIntExtra("approvalType", 1);
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("content", content);
		entityData.put("approverId", approverId);
		entityData.put("systemTypeCode", String.valueOf(approvalType));
		entityData.put("finished", "0");
		// relateId, accountId and contactId are copied straight from the intent and may be null
		// when the caller sent none.
		entityData.put("relateId", getIntent().getStringExtra("relateId"));
		entityData.put("accountId", getIntent().getStringExtra("accountId"));
		entityData.put("contactId", getIntent().getStringExtra("contactId"));
		// Every registered input is sent, empty ones as empty strings.
		for (Map.Entry<String, TextView> field : typeFields.entrySet()) {
			entityData.put(field.getKey(), field.getValue().getText().toString());
		}
		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");
		params.put("entityData", JsonUtils.toJson(entityData));
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				submitting = false;
				if (JsonUtils.isError(response)) {
					ToastUtils.showToast(NewApprovalActivity.this, JsonUtils.getErrorMessage(response, ""));
					return;
				}
				Intent data = new Intent();
				data.putExtra("entityId", JsonUtils.getString(response, "entityId"));
				data.putExtra("systemType", approvalType);
				data.putExtra("message", content);
				// The result code depends on where the form was opened: 4010 for homePage, 1106
				// otherwise. Both carry the same extras.
				setResult("homePage".equals(getIntent().getStringExtra("pageTransParam")) ? 4010 : 1106, data);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				submitting = false;
			}
		});
	}
}
