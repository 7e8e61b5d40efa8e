/*
 * Edits one detail record in a single form section and saves it back under its parent record.
 * initViews reads the entity names and ids from the intent, switches the base activity to EDITPAGE
 * mode and calls loadLayout. When the layout arrives, the listener builds one section and fills
 * each component from the first row of getDataList. Edits trigger the compute-field callback,
 * which asks the server for derived field values and writes them into the section. Saving posts
 * the form to mobileApp/updateWithDetail and, on success, finishes with result 7003 and isUpdate
 * true, which the detail viewer uses to reload.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableEditListActivity;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.adapter.DataChangedListener;
import com.velnorel.privatization.layout.components.customizable.NewAttachmentComponent;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewBooleanComponent;
import com.velnorel.privatization.layout.components.customizable.NewLocationComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewPickListComponent;
import com.velnorel.privatization.layout.components.customizable.NewPictureComponent;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericSingleDetailEidtActivity extends CustomizableEditListActivity {

    // controls
    private ImageView backButton;

    private Button saveButton;

    /**
     * Keys copied once from the intent in initViews; detailIdValue is later stamped on the saved
     * row and mainIdValue is sent as the parent key.
     */
    private String detailEntityName, detailIdValue, mainEntityName,
            mainIdValue;
    
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                saveDetail();
            }
        });
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
        saveButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        scrollView = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);

        detailEntityName = getIntent().getStringExtra("detailEntityName");
        detailIdValue = getIntent().getStringExtra("detailIdValue");
        mainEntityName = getIntent().getStringExtra("mainEntityName");
        mainIdValue = getIntent().getStringExtra("mainIdValue");

        // Set before loadLayout so the base activity builds the layout as an edit page.
        setPageMode("EDITPAGE");

        OnViewClickListener layoutLoadedListener = new OnViewClickListener() {

            @Override
            public void onViewClick(View view) {
                // build the edit section and fill it with the loaded record
                View sectionView = createLayoutView();
                // The section's remove button is made invisible so the single section holding this
                // record cannot be removed.
                sectionView.findViewById(R.id.customizable_edit_list_section_remove_btn).setVisibility(View.INVISIBLE);
                scrollView.addView(sectionView);
                // Only the first loaded row is used, so the form shows one record.
                Map<String, String> map = getDataList().get(0);
                // layoutComponents maps a section view's id to its components, letting each one be
                // filled by type below.
                List<NewBaseLayoutComponent> sectionComponents = layoutComponents.get(sectionView.getId());
                for (NewBaseLayoutComponent sectionComponent : sectionComponents) {
                    // Lookups take the display text from the field name and the id from the field
                    // name plus "-value"; for example, a field owner reads the map keys "owner"
                    // and "owner-value".
                    if (sectionComponent instanceof NewLookupComponent) {
                        ((NewLookupComponent) sectionComponent).setValue(map.get(sectionComponent.getFieldName()));
                        ((NewLookupComponent) sectionComponent).setIdValue(map.get(sectionComponent.getFieldName() + "-value"));
                		sectionComponent.setValueForDisplay(map.get(sectionComponent.getFieldName()));
					} else if(sectionComponent instanceof NewPickListComponent 
							|| sectionComponent instanceof NewBooleanComponent){

						// Pick lists and booleans keep the raw value under the "-value" key and
						// the label under the plain name, so the two are set separately.
						sectionComponent.setValue(map.get(sectionComponent.getFieldName() + "-value"));
                		sectionComponent.setValueForDisplay(map.get(sectionComponent.getFieldName()));
					}else if(sectionComponent instanceof NewPictureComponent){
						// A picture field holds one or more ids joined by
						// FileDownloader.pictureSeparator. The whole string becomes the value, and
						// each split piece is registered with setIdValue in order. A missing or
						// empty entry sets nothing.
						String paths = map.get(sectionComponent.getFieldName());
						if(paths != null && !"".equals(paths)){
							((NewPictureComponent)sectionComponent).setValue(paths);
			                String[] ids = paths.split(FileDownloader.pictureSeparator);
							for (int i = 0; i < ids.length; i++) {
			                    ((NewPictureComponent)sectionComponent).setIdValue(ids[i]);
							}
						}
					}else if(sectionComponent instanceof NewLocationComponent){
						// For a location, the text before the first locationSeparator becomes the
						// visible input and the full string is kept as the value; a missing entry
						// leaves the component empty.
						if(map.get(sectionComponent.getFieldName())!=null){
							String tempStr = map.get(sectionComponent.getFieldName());
							String[] temp = tempStr.split(FileDownloader.locationSeparator);
							((NewLocationComponent)sectionComponent).setInputValue(temp[0]);
							((NewLocationComponent)sectionComponent).setValue(map.get(sectionComponent.getFieldName()));
						}
					}else if (sectionComponent instanceof NewAttachmentComponent) {
						String attachName = map.get(sectionComponent.getFieldName());
						// The attachment id is read from the record's own id field rather than a
						// per-field key, and both name and id are applied only when a file name is
						// present.
						String attachId = map.get(getIdFieldName());
						if(attachName != null && !"".equals(attachName)){
							((NewAttachmentComponent)sectionComponent).setValue(attachName);
							((NewAttachmentComponent)sectionComponent).setIdValue(attachId, false);
						}
					}else {
                        // All other components take the plain field value as it is.
                        sectionComponent.setValue(map.get(sectionComponent.getFieldName()));
                    }
                }

            }
        };
        
        // loadLayout fetches the layout for this detail entity and record, then calls
        // layoutLoadedListener; the compute callback is handed over with it so later edits can
        // recompute fields.
        loadLayout(detailEntityName, detailIdValue,
                createComputeFieldCallback(), layoutLoadedListener);
        // componentCallback is a field initialised before onCreate runs, so it is already non-null
        // here.
        setComponentListener(componentCallback);
    }

    /**
     * Returns the listener fired when data in a section changes; it recomputes the server-side
     * fields of that section.
     */
    private DataChangedListener createComputeFieldCallback() {
        return new DataChangedListener() {
            @Override
            public void onDataChanged(final int sectionIndex) {
                List<String> computeFieldNames = getComputedFieldNames(sectionIndex);
                // When the section has no computed fields, no request is sent.
                if (computeFieldNames.size() > 0) {
                    // compute fields
                    Map<String, String> entityData = getFieldValuesExcluding(sectionIndex, computeFieldNames);
                    RequestParams params = new RequestParams();
                    params.put("entityName", getEntityName());
                    params.put("entityData", JsonUtils.toJson(entityData));
                    params.put("computeFields", JsonUtils.toJson(computeFieldNames));
                    HttpUtils.post("mobileApp/evalComputeField", params,
                            new JsonResponseHandler() {
                                @Override
                                public void onSuccess(String response) {
                                    LogUtils.d("computeFields", response);
                                    // Values are written back only when the response is ok and
                                    // carries no error; otherwise the section stays as it was and
                                    // no message is shown.
                                    if (JsonUtils.isResponseOk(response)
                                            && !JsonUtils.isErrorResponse(response)) {
                                        Map<String, String> fields = JsonUtils.toStringMap(response);
                                        // fillComponentValues targets the sectionIndex captured
                                        // when the change fired.
                                        fillComponentValues(sectionIndex, fields);
                                    }
                                }
                            });
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.generic_single_detail_edit_act_back_btn:
                // Back closes without setResult, so the viewer receives the default cancelled code
                // and does not reload.
                GenericSingleDetailEidtActivity.this.finish();
                break;
        }
    }

    private void saveDetail() {
        // Nothing is sent unless validateRequiredFields returns true.
        if (validateRequiredFields()) {
            RequestParams params = new RequestParams();

            params.put("entityName", mainEntityName);

            // The parent is identified by a one-entry map from the parent's id field name, taken
            // from the intent, to mainIdValue.
            Map<String, String> entityData = new HashMap<String, String>();
            entityData.put(getIntent().getStringExtra("mainIdFieldName"),
                    mainIdValue);
            params.put("entityData", JsonUtils.toJson(entityData));
            List<Map<String, String>> formData = collectFormData(false);
            if (formData != null && formData.size() > 0) {
                // Only the first row is touched; it gets an "id" entry equal to detailIdValue, so
                // the update names the existing detail row.
                Map<String, String> updateData = formData.get(0);
                updateData.put("id", detailIdValue);
            }
            // If collectFormData returned null or an empty list, that is serialised as it is and
            // no id is stamped.
            params.put("detailData", JsonUtils.toJson(formData));
            HttpUtils.post("mobileApp/updateWithDetail", params,
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // There are three outcomes: a not-ok response shows the generic
                            // failure text, an error response shows the server's message, and only
                            // the remaining case counts as saved.
                            if (!JsonUtils.isResponseOk(response)) {
                                ToastUtils.showToast(
                                        GenericSingleDetailEidtActivity.this,
                                        LocaleStrings.get("save", "fail"));
                            } else if (JsonUtils.isErrorResponse(response)) {
                                ToastUtils.showToast(
                                        GenericSingleDetailEidtActivity.this,
                                        JsonUtils.getErrorMessage(response));
                            } else {
                                ToastUtils.showToast(
                                        GenericSingleDetailEidtActivity.this,
                                        LocaleStrings.get("save", "success"));
                                Intent result = new Intent();
                                result.putExtra("isUpdate", true);
                                // 7003 with isUpdate true is the pair GenericSingleDetailActivity
                                // checks before reloading its view.
                                setResult(7003, result);
                                GenericSingleDetailEidtActivity.this.finish();

                            }
                        }
                    });
        }
    }
    
    /**
     * The component whose label is currently red, so the next focus can reset it.
     */
    private NewBaseLayoutComponent focusedComponent;

    /**
     * Passed to setComponentListener in initViews; selecting a component moves focus and scrolling
     * to it.
     */
    private CustomizableLayoutActivity.ComponentListener componentCallback = new CustomizableLayoutActivity.ComponentListener() {

        @Override
        public void onComponentSelected(NewBaseLayoutComponent component) {
            focusComponent(component);
        }
    };
    
    private void focusComponent(final NewBaseLayoutComponent component) {
        // Posted to the scroll view's queue so positions are read after pending layout passes.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The previous label gets its normal colour back only when a different component
                // is chosen, so selecting the same one again keeps it red.
                if (focusedComponent != null && focusedComponent != component) {
                    focusedComponent.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
                }

                focusedComponent = component;
                component.setLabelTextColor(Color.RED);
                component.requestFocus();
                int[] myLocation = new int[2];
                int[] scrollLocation = new int[2];
                component.getView().getLocationOnScreen(myLocation);
                scrollView.getLocationInWindow(scrollLocation);
                // Scrolls by the distance from the scroll view's top to the component's top. For
                // example, a component at y 900 and a scroll view at y 200 scroll down 700,
                // bringing the component to the top. Negative values scroll up.
                scrollView.smoothScrollBy(0, myLocation[1] - scrollLocation[1]);
            }
        });
    }

}
