/*
 * Shows the details of one gold exchange request and lets the user approve or refuse it. On
 * create, views are bound, click handlers are set, and the request id from the launching intent is
 * used to fetch the record from the server. A pending record, status "0", shows the remark input
 * and the footer buttons, while a decided one shows its saved remark and result read-only. Pass
 * and refuse send the typed remark with status 1 or 2, and on success switch the screen to the
 * same read-only result state without reloading.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.Map;

/**
 * 兑换详情
 */
public class ExchangeMsgActivity extends BaseActivity {

	private TextView readRemarkText;

	private TextView goodsNameText;

	private TextView goodsPriceText;

	private TextView goodsNumText;

	private TextView goodsSumText;

	private ImageView goodsImage;

	private TextView refuseButton;

	private TextView passButton;

	private TextView resultText;

	private EditText remarkInput;

	private String exchangeId;

	private TextView applyForText;

	private ImageView backImage;

	private RelativeLayout footerLayout;

	private View resultSplit;

	private TextView resultLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since initViews and initPermissionLabels look up views in
		// it and would get null otherwise.
		setContentView(R.layout.exchange_msg_activity_layout);

		initViews();
		// Click handlers are set before the load starts, so the buttons respond even before the
		// record arrives.
		initPermissionLabels();

		clearActivityRef();

	}

	private void clearActivityRef() {
		// The id comes from the "exchangeId" intent extra and is kept in a field because both
		// buttons send it back as logId.
		exchangeId = getIntent().getStringExtra("exchangeId");

		loadApprovalInfo(exchangeId);
	}

	private void initPermissionLabels() {
		// The activity itself is the listener, so every click goes through onClick and is told
		// apart by view id.
		passButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
	}

	private void initViews() {
		goodsNameText = (TextView) findViewById(R.id.exchange_msg_activity_goods_name_tv);
		goodsImage = (ImageView) findViewById(R.id.exchange_msg_activity_goods_img);
		goodsPriceText = (TextView) findViewById(R.id.exchange_msg_activity_goods_price_value);
		goodsNumText = (TextView) findViewById(R.id.exchange_msg_activity_goods_num_value);
		goodsSumText = (TextView) findViewById(R.id.exchange_msg_activity_goods_sum_value);
		applyForText = (TextView) findViewById(R.id.exchange_msg_activity_goods_apply_for_value);
		readRemarkText = (TextView) findViewById(R.id.exchange_msg_activity_goods_read_remark_value);
		remarkInput = (EditText) findViewById(R.id.exchange_msg_activity_goods_remark_value);
		passButton = (TextView) findViewById(R.id.exchange_msg_activity_pass_btn);
		refuseButton = (TextView) findViewById(R.id.exchange_msg_activity_refuse_btn);
		resultText = (TextView) findViewById(R.id.exchange_msg_activity_goods_result_value);
		resultLabel = (TextView) findViewById(R.id.exchange_msg_activity_goods_result_label);
		resultSplit = findViewById(R.id.exchange_msg_activity_goods_result_split);
		backImage = (ImageView) findViewById(R.id.exchange_msg_activity_back_img);
		footerLayout = (RelativeLayout) findViewById(R.id.exchange_msg_activity_footer_layout);
	}

	@Override
	public void onClick(View v) {
		// The base class gets the click first; only the three ids below are handled here.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.exchange_msg_activity_back_img:
			finish();
			break;
		case R.id.exchange_msg_activity_refuse_btn:
			// Refuse sends status 2 and pass sends status 1 below; these match the values
			// loadApprovalInfo reads back as refused and agreed.
			submitApproval(exchangeId, 2, remarkInput.getText().toString());
			break;
		case R.id.exchange_msg_activity_pass_btn:
			submitApproval(exchangeId, 1, remarkInput.getText().toString());
			break;

		default:
			break;
		}

	}

	/**
	 * Posts the id as "logId" and fills the views from the flat string map in the reply, while a
	 * loading dialog is shown.
	 */
	private void loadApprovalInfo(String exchangeId) {

		RequestParams params = new RequestParams();
		params.put("logId", exchangeId);

		DialogUtils2.createLoadingDialog(this).show();

		HttpUtils.post("mobileApp/getGoldExchangeApprovalInfo", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {

						final String status;

						// An error reply only shows its message; the views keep their layout
						// defaults.
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(ExchangeMsgActivity.this,
									JsonUtils.getMessage(response));
						} else {
							Map<String, String> map = JsonUtils
									.parseMap(response);
							// The default avatar drawable is given both as the placeholder and as
							// the image for a failed load.
							ImageLoader
									.display(ExchangeMsgActivity.this,
											goodsImage, map.get("photoFileUrl"),
											R.drawable.default_avatar,
											R.drawable.default_avatar);
							goodsNameText.setText(map.get("description"));
							goodsNumText.setText(map.get("number"));
							goodsPriceText.setText(map.get("goldValue"));
							applyForText.setText(map.get("actionUserName"));
							goodsSumText.setText(map.get("totalGoldValue"));

							status = map.get("status");
							// Status "0" is the undecided state, where input and buttons stay
							// available; any other value switches to read-only display.
							if ("0".equals(status)) {
								remarkInput.setHint(LocaleStrings
										.getLocaleString("enterNoteContent"));
								footerLayout.setVisibility(View.VISIBLE);
							} else {
								remarkInput.setVisibility(View.GONE);
								readRemarkText.setVisibility(View.VISIBLE);
								readRemarkText.setText(map.get("remark"));
								resultLabel.setVisibility(View.VISIBLE);
								resultText.setVisibility(View.VISIBLE);
								// A status that is neither "1" nor "2" leaves the result label and
								// text visible but with no text set.
								if ("1".equals(status)) {
									resultText.setText(LocaleStrings
											.getLocaleString("auditAgree"));
								} else if ("2".equals(status)) {
									resultText.setText(LocaleStrings
											.getLocaleString("auditRefuse"));
								}
							}
						}
						// Reached after both the error and the success branch, so the dialog
						// closes once the reply is handled.
						DialogUtils2.dismissLoadingDialog();
					}

				});
	}

	/**
	 * The remark is final because the callback writes it into the read-only remark view after the
	 * server accepts the decision.
	 */
	private void submitApproval(String logId, int status, final String remark) {

		RequestParams params = new RequestParams();
		params.put("logId", logId);
		params.put("status", status);
		params.put("remark", remark);

		HttpUtils.post("mobileApp/approvalGoldExchange", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(ExchangeMsgActivity.this,
									JsonUtils.getMessage(response));
						} else {
							remarkInput.setVisibility(View.GONE);
							footerLayout.setVisibility(View.GONE);
							resultSplit.setVisibility(View.VISIBLE);
							resultLabel.setVisibility(View.VISIBLE);
							resultText.setVisibility(View.VISIBLE);
							readRemarkText.setText(remark);
							// Only 1 counts as agree; any other status, here always 2 from the
							// refuse button, shows the refuse text.
							if (status == 1) {
								resultText.setText(LocaleStrings
										.getLocaleString("auditAgree"));
							} else {
								resultText.setText(LocaleStrings
										.getLocaleString("auditRefuse"));
							}

							// The toast shows the server's result message, with "success" as the
							// fallback when the reply carries none.
							ToastUtils.showToast(ExchangeMsgActivity.this,
									JsonUtils.getResultMessage(response, "success"));

						}
					}

				});
	}

}
