/*
 * Shows the selectable field layout for the entity named by the "entityName" extra and wires save
 * and cancel once the layout listener runs. Save writes layoutData as JSON into the "layout" cache
 * and finishes with result code 2003, carrying pageStatus and, when present, entityId back to the
 * caller. Cancel finishes without setting a result.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.SelectableFieldLayoutActivity;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 编辑实体页面的可编辑布局文件
 *
 * <p/>
 * 文件命名格式：实体名+"EditableLayout.json"
 */

public class EditEntityDetailLayoutActivity extends SelectableFieldLayoutActivity {
    /**
     * Required extra; it picks both the layout loaded and the cache file name written on save.
     */
    private String entityName;
    private String entityId;
    private String pageStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // 这是必须参数，如果不存在报错
        entityName = intent.getStringExtra("entityName");

        // 判断当前传递进入的对象是否存在，必须的
        if (entityName == null || entityName.equals("")) {

            ToastUtils.showToastResId(EditEntityDetailLayoutActivity.this,
                    R.string.app_error_can_not_load_page);
            finish();
        }

        // Optional; it is passed back in the result only when it is non-null and non-empty.
        entityId = intent.getStringExtra("entityId");

        // Passed back unchanged in the result, even when the extra was absent and this is null.
        pageStatus = intent.getStringExtra("pageStatus");

        loadFieldLayout(EditEntityDetailLayoutActivity.this, entityName,
                new OnViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Save and cancel are installed only inside this callback, so neither
                        // button acts until this listener has run.
                        setSaveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For entityName "Account" this writes
                                // "AccountEditableLayout.json" under "layout".
                                FileCache.saveFile("layout", String.format("%sEditableLayout.json", entityName),
                                        JsonUtils.toJson(layoutData));

                                ToastUtils.showToast(EditEntityDetailLayoutActivity.this,LocaleStrings.getCombined("save","success"));
                                Intent intent = new Intent();

                                if (entityId != null && !entityId.equals("")) {
                                    intent.putExtra("entityId", entityId);
                                }

                                intent.putExtra("pageStatus", pageStatus);

                                setResult(
                                        2003,
                                        intent);

                                finish();
                            }
                        });

                        setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // No setResult here, so the caller receives the default canceled
                                // result.
                                finish();
                            }
                        });

                    }
                });
    }
}
