/*
 * Shows a waybill's order details and lets the user submit the order. onCreate reads entityId and
 * entityName from the launching intent. clearActivityRef then requests the order info for that id
 * and adds a row to addressLayout for each returned label/value pair, and initPermissionLabels
 * wires the back image and the save button. A back tap and a successful save both finish with
 * result code 6606 and the entity name.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class WaybillOrdersActivity extends BaseActivity {

    private ImageView backImageView;
    private LinearLayout addressLayout;
    private Button saveButton;

    private String entityName;
    private String entityId;

    /**
     * Starts empty and is replaced by the parsed "data" array when the info response arrives.
     */
    private ArrayList<HashMap<String, String>> waybillInfoItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waybill_order_info_activity);
        waybillInfoItems = new ArrayList<HashMap<String, String>>();

        backImageView = (ImageView) findViewById(R.id.waybill_order_info_activity_back_img);
        addressLayout = (LinearLayout) findViewById(R.id.waybill_order_info_activity_order_address_layout);
        saveButton = (Button) findViewById(R.id.waybill_order_info_activity_save_btn);

        Intent i = getIntent();
        entityId = i.getStringExtra("entityId");
        entityName = i.getStringExtra("entityName");

        // Runs after entityId is read, because the request sends it as "id". It also runs after
        // addressLayout is found, because the response handler adds rows to that layout.
        clearActivityRef();
        initPermissionLabels();
    }

    private void clearActivityRef() {
        RequestParams params = new RequestParams();
        params.put("id", entityId);

        HttpUtils.sendRequest("mobileWaybill/orderInfo", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {

                // Checks run in order: invalid JSON shows a generic failure, a server error shows
                // its message, and a response without "data" adds no rows.
                if (!JsonUtils.isValidJson(response)) {
                    ToastUtils.showToast(WaybillOrdersActivity.this, LocaleStrings.getString("requestDataFailed"));
                    return;
                }

                if (JsonUtils.hasError(response)) {
                    ToastUtils.showToast(WaybillOrdersActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                if (JsonUtils.hasField(response, "data")) {
                    String dataJson = JsonUtils.getFieldValue(response, "data");
                    waybillInfoItems = JsonUtils.fromJson(dataJson, new TypeToken<ArrayList<HashMap<String, String>>>() {
                    });

                    for (HashMap<String, String> element : waybillInfoItems) {
                        String fieldLabel = element.get("label");
                        String displayText = element.get("value");

                        // Each element supplies its "label" and "value" keys. A missing key yields
                        // null for that part.
                        View view = FieldViewFactory.createLabelValueView(WaybillOrdersActivity.this, fieldLabel, displayText, 16, 16);
                        addressLayout.addView(view);
                    }

                }
            }
        });
    }

    private void initPermissionLabels() {
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("entityName", entityName);
                // A back tap returns the same code and extra as a successful save, so the caller
                // cannot tell the two apart by the result alone.
                setResult(6606, intent);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.put("id", entityId);

                HttpUtils.sendRequest("mobileWaybill/order", params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.hasError(response)) {
                            ToastUtils.showToast(WaybillOrdersActivity.this, JsonUtils.getErrorMessage(response));
                        } else if (JsonUtils.hasField(response, "success")) {
                            ToastUtils.showToast(WaybillOrdersActivity.this,
                                    JsonUtils.getFieldValue(response, "success"));
                            Intent intent = new Intent();
                            intent.putExtra("entityName", entityName);
                            WaybillOrdersActivity.this.setResult(6606, intent);
                            WaybillOrdersActivity.this.finish();
                        } else {
                            ToastUtils.showToast(WaybillOrdersActivity.this, LocaleStrings.getString("requestDataFailed"));
                        }
                    }
                });
            }
        });
    }
}
