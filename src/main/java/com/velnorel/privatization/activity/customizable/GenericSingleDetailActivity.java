/*
 * Shows one detail record read-only and lets the user open an editor for it. onCreate reads the
 * record keys from the launching intent and asks FieldActionHelper to build the detail view, then
 * looks up the header controls and wires the back and edit buttons. The edit button starts
 * GenericSingleDetailEidtActivity for request 7002. When that screen answers 7003 with isUpdate
 * true, the detail view is rebuilt and the flag is kept. The back button then reports the flag to
 * this screen's caller with result 3103.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

public class GenericSingleDetailActivity extends CustomizableLayoutActivity {

    // controls
    private ImageView backButton;

    private RelativeLayout headerLayout;

    private TextView titleView;

    private Button editButton;

    private ScrollView scrollView;

    /**
     * Entity names and id values copied from the launching intent's extras of the same names; they
     * are forwarded unchanged to the edit screen.
     */
    private String detailEntityName, detailIdValue, mainEntityName,
            mainIdValue;

    /**
     * Set from the edit screen's reply; false until a save there succeeds, and returned to the
     * caller as the isUpdate extra.
     */
    private boolean isUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        loadDetailView();
        bindDeleteButton();
        bindEditButton();
    }

    private void bindEditButton() {
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    private void bindDeleteButton() {
        backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
        editButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        headerLayout = (RelativeLayout) findViewById(R.id.generic_single_detail_edit_act_header_layout);
        scrollView = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);
        titleView = (TextView) findViewById(R.id.generic_single_detail_edit_act_title_tv);
        titleView.setText(LocaleStrings.get("viewDetailss"));
        editButton.setText(LocaleStrings.get("btnEdit"));
    }

    /**
     * The child currently inside scrollView, tracked so a reload can remove it first.
     */
    private View currentDetailView;

    private void loadDetailView() {
        detailEntityName = getIntent().getStringExtra("detailEntityName");
        detailIdValue = getIntent().getStringExtra("detailIdValue");
        mainEntityName = getIntent().getStringExtra("mainEntityName");
        mainIdValue = getIntent().getStringExtra("mainIdValue");

        FieldActionHelper.showLayout(this, detailEntityName, detailIdValue,
                new OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // replace the previously shown detail view
                        if (currentDetailView != null) {
                            // A ScrollView accepts only one direct child, so adding a second one
                            // without this removal would throw when onActivityResult calls
                            // loadDetailView again.
                            scrollView.removeView(currentDetailView);
                        }
                        scrollView.addView(view);
                        currentDetailView = view;
                    }
                }, new LayoutLoadListener() {

                    // Nothing is done when the layout definition arrives; only the built view and
                    // the messages are used.
                    @Override
                    public void onLayoutLoaded(CustomizableLayoutJsonEntity jsonEntity) {
                    }
                }, new MessageListener() {
                    @Override
                    public void onMessage(String msg) {
                        // Any message the layout helper reports is shown as a toast on this
                        // screen.
                        ToastUtils.showToast(GenericSingleDetailActivity.this,
                                msg);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.generic_single_detail_edit_act_back_btn:
                // Result 3103 tells the caller this screen closed, and isUpdate says whether the
                // record was saved in the editor meanwhile, so the caller can refresh.
                Intent result = new Intent();
                result.putExtra("isUpdate", isUpdated);
                setResult(3103, result);
                GenericSingleDetailActivity.this.finish();
                break;
            case R.id.generic_single_detail_edit_act_edit_and_save_btn:
                Intent intent = new Intent(GenericSingleDetailActivity.this,
                        GenericSingleDetailEidtActivity.class);
                intent.putExtra("detailEntityName", detailEntityName);
                intent.putExtra("detailIdValue", detailIdValue);
                intent.putExtra("mainEntityName", mainEntityName);
                intent.putExtra("mainIdValue", mainIdValue);
                // mainIdFieldName is not kept in a field; it is passed straight through from this
                // screen's own intent because the editor uses it as the key of the parent record
                // when saving.
                intent.putExtra("mainIdFieldName",
                        getIntent().getStringExtra("mainIdFieldName"));
                this.startActivityForResult(intent, 7002);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7002:
                // The editor sets 7003 only after a successful save; closing it with back leaves
                // the default cancelled code, so nothing reloads.
                if (resultCode == 7003) {
                    isUpdated = data.getBooleanExtra("isUpdate", false);
                    if (isUpdated) {
                        loadDetailView();
                    }
                }
                break;
            default:
                break;
        }
    }
}
