/*
 * Subclass of GenericActivity that runs the form as a sub-screen which hands its data back to the
 * caller. bindEditButton reads entityName, entityId and pageStatus from the intent and opens a
 * new, edit or read-only page through the inherited open methods. The two listeners below validate
 * the required fields, collect the form into a map, and finish with that map as dataMapObj under
 * result code 3101 or 3102.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.view.View;

import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.model.ID;
import com.velnorel.privatization.utils.ActivityTransition;

import java.util.HashMap;

/**
 * 通用界面UI展示，独立处理详情界面逻辑
 */
@Deprecated
public class GenericDetailActivity extends GenericActivity {

    @Override
    protected void bindEditButton() {
        final String entityName = getIntent().getStringExtra("entityName");
        final String entityId = getIntent().getStringExtra("entityId");
        String pageStatus = getIntent().getStringExtra("pageStatus");

        setPageStatus(pageStatus);

        final OnViewClickListener onSaveClick = new OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                hideEditButton();
            }
        };

        final OnViewClickListener onEditClick = new OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                hideEditButton();
                hideSaveButton();
            }
        };

        // A null or unmatched pageStatus opens no page.
        if ("NEWPAGE".equals(pageStatus)) {
            // 新页面
            openNewPageWithDraft(this, entityName, null,
                    bindDeleteButton(), onSaveClick);
        } else if ("EDITPAGE".equals(pageStatus)) {
            // 编辑页面
            if (entityId != null && !"".equals(entityId)) {
                // With a non-empty entityId the page is opened by id. Otherwise the else branch
                // builds it from the entityData map carried in the intent.
                openEditPage(this, entityName, entityId, "", "",
                        createUpdateSaveListener(), onSaveClick);
            } else {
                @SuppressWarnings("unchecked")
                HashMap<String, String> entityData = (HashMap<String, String>) getIntent()
                        .getSerializableExtra("entityData");

                openNewPageWithData(this, entityName, entityData,
                        createUpdateSaveListener(), onSaveClick);
            }

        } else if ("READONLYPAGE".equals(pageStatus)) {
            openReadOnlyPage(this, entityName, entityId,
                    createUpdateSaveListener(), onEditClick);
        }
    }

    /**
     * Used by the NEWPAGE branch as the form's action. On valid input it returns the collected map
     * with result code 3101, first setting the id field to ID.newID(0) when that field is missing.
     */
    @Override
    protected View.OnClickListener bindDeleteButton() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateRequiredFields()) {
                    Intent intent = new Intent();
                    HashMap<String, String> map = collectFormData(false, true, false);
                    if (map.get(getIdFieldName()) == null) {
                        map.put(getIdFieldName(), ID.newID(0).toString());
                    }
                    intent.putExtra("dataMapObj", map);
                    setResult(3101, intent);
                    finish();
                    ActivityTransition.applyExitTransition(GenericDetailActivity.this);
                }

            }
        };
    }

    /**
     * Used by the edit and read-only branches. On valid input it returns the collected map
     * unchanged under result code 3102, without adding an id.
     */
    @Override
    protected View.OnClickListener createUpdateSaveListener() {
        // save only

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateRequiredFields()) {
                    Intent intent = new Intent();
                    HashMap<String, String> map = collectFormData(false, true, false);
                    intent.putExtra("dataMapObj", map);
                    setResult(3102, intent);
                    finish();
                    ActivityTransition.applyExitTransition(GenericDetailActivity.this);
                }
            }
        };
    }
}
