/*
 * Shows a record's read-only customizable layout in this screen's container, including the history
 * id and layout type from the launching intent. onCreate sets the content view, then
 * clearActivityRef finds the views and reads the four extras, then initPermissionLabels makes the
 * back image finish the activity, and finally loadLayout requests the page. The delivered view
 * replaces the container's contents, and loader messages appear as toasts.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.Map;

public class WorkFlowHomePageActivity extends BaseActivity {

	private ImageView backImageView;
	private LinearLayout layout;

	private String historyId;
	private String layoutType;
	private String entityName;
	private String entityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.work_flow_home_page_activity);

		// Must run first, because the next two steps use backImageView, layout and the extras read
		// here.
		clearActivityRef();

		initPermissionLabels();

		loadLayout();
	}

	private void clearActivityRef() {
		backImageView = (ImageView) findViewById(R.id.work_flow_home_page_activity_back_img);
		layout = (LinearLayout) findViewById(R.id.work_flow_home_page_activity_layout);

		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");
		entityName = getIntent().getStringExtra("entityName");
		entityId = getIntent().getStringExtra("entityId");
	}

	private void initPermissionLabels() {
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadLayout() {

		// FieldActionHelper.showLayout passes empty strings here, while this screen passes
		// historyId and layoutType. The field-init callback wires no icons or click actions.
		CustomizableLayoutActivity.loadReadOnlyPage(this, entityName, entityId,
				historyId, layoutType, new OnViewClickListener() {

					@Override
					public void onViewClick(View view) {
						// Clears the container first so a repeated delivery replaces the page
						// instead of stacking it.
						layout.removeAllViews();
						layout.addView(view);
					}
				}, new CustomizableLayoutActivity.LayoutLoadListener() {

					@Override
					public void onLayoutLoaded(CustomizableLayoutJsonEntity result) {
						if (result.getData() != null) {
						}
					}
				}, new CustomizableLayoutActivity.FieldInitListener() {

					@Override
					public void onFieldInit(Context context,
							NewBaseLayoutComponent component,
							com.velnorel.privatization.model.CustomizableLayoutField field,
							Map<String, String> fieldValues) {
						String fieldName = field.getFieldName();
						String fieldType = field.getFieldType();
						String lookupEntity = field.getLookupEntity();
					}
				}, new CustomizableLayoutActivity.MessageListener() {

					@Override
					public void onMessage(String msg) {
						ToastUtils.showToast(WorkFlowHomePageActivity.this, msg);
					}
				});
	}
}
