/*
 * Shows one Account record in one of three modes chosen by the "pageStatus" intent extra: a new
 * form, an editable form, or a read-only view. Saving a new record first checks required fields
 * locally. Saving an edit first asks the server which conditionally required fields are empty.
 * Both paths then either run a duplicate check or, inside a workflow step, save directly. A
 * duplicate hit opens RepeatCustomEntitiesActivity, and its result comes back through
 * onActivityResult to create, update or coverRecord. After the parent class fills the form, lookup
 * fields cascade: applyCascadeRelation fills related lookups and sets their filters, while
 * loadCascadeValues clears the lookups that depend on a changed one. Every request is
 * asynchronous, and each successful save closes the activity.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupMultipleComponent;
import com.velnorel.privatization.model.crm.lookup.CascadeItem;
import com.velnorel.privatization.model.crm.lookup.CascadeResultItem;
import com.velnorel.privatization.model.crm.lookup.LookupCascade;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 客户页面
 */
public class AccountDetailActivity extends CustomizableLayoutActivity {
    /**
     * Raw "pageStatus" extra; only "NEWPAGE", "EDITPAGE" and "READONLYPAGE" open a page, so any
     * other value leaves the screen without a layout.
     */
    private String pageStatus2;
    private String historyId;
    private String layoutType;
    /**
     * Forwarded to the server by backFillField; it stays "create" for both new and read-only pages
     * and becomes "update" only in edit mode.
     */
    private String actionType = "create";
    /**
     * A non-empty value marks a workflow step: saves then skip the duplicate check and send
     * flowStepId and workFlowRelativeId with the request.
     */
    private String flowStepId;
    /**
     * Sent only together with a non-empty flowStepId, never on its own.
     */
    private String workFlowRelativeId;
    /**
     * When true, validateRequiredFields() runs after the backfill completes.
     */
    private boolean fromAuditFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the intent extras and opens the page; the save handlers depend on the fields set
        // there, so this must run before any save can happen.
        bindEditButton();

        // Runs once the parent has filled the form from stored data: every lookup that already has
        // an id gets its cascade filters and related values. In audit-flow mode the required-field
        // check then runs straight away.
        setBackfillListener(new CustomizableLayoutActivity.BackfillListener() {
            @Override
            public void onBackfillComplete() {
                cascadeAllLookups();
                if (fromAuditFlow) {
                    validateRequiredFields();
                }
            }

            @Override
            public void onLookupBackfill(NewLookupComponent lookup,
                    NewLookupMultipleComponent multiLookup) {
                // Exactly one of the two arguments is expected to be non-null; if both or neither
                // are set, nothing happens. Passing refresh=true means dependents are cleared
                // first and the lookup's own relations are applied afterwards.
                if (lookup != null && multiLookup == null) {
                    loadCascadeValues(lookup.getIdValue(), lookup.getValue(), lookup.getFieldName(),
                            true);
                } else if (multiLookup != null && lookup == null) {
                    loadCascadeValues(multiLookup.getIdValue(), multiLookup.getValue(),
                            multiLookup.getFieldName(), true);
                }
            }
        });
    }

    protected void bindEditButton() {
        String entityId = getIntent().getStringExtra("accountId");

        // 获取页面状态
        this.pageStatus2 = getIntent().getStringExtra("pageStatus");
        this.flowStepId = getIntent().getStringExtra("flowStepId");
        this.workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");

        this.historyId = getIntent().getStringExtra("historyId");
        this.layoutType = getIntent().getStringExtra("layoutType");
        this.fromAuditFlow = getIntent().getBooleanExtra("isFromAuditFlow", false);
        setPageStatus(pageStatus2);

        // New-record mode: no draft is passed, and the listener from bindDeleteButton acts as the
        // save handler. After layout, the edit button is hidden and the back control simply closes
        // the page.
        if ("NEWPAGE".equals(pageStatus2)) {

            this.actionType = "create";

            openNewPageWithDraft(AccountDetailActivity.this, "Account", (DraftRecordEntity) null,
                    bindDeleteButton(), new OnViewClickListener() {
                        @Override
                        public void onViewClick(View view) {

                            hideEditButton();
                            setBackClickListener(getCancelListener());
                        }
                    });

        } else if ("EDITPAGE".equals(pageStatus2)) {
            // Edit mode; "update" changes what backFillField asks the server for, and saving goes
            // through getValidateSaveListener instead of the local check.
            this.actionType = "update";

            openEditPage(AccountDetailActivity.this, "Account", entityId, historyId, layoutType,
                    getValidateSaveListener(), new OnViewClickListener() {
                        @Override
                        public void onViewClick(View view) {

                            hideEditButton();
                            setBackClickListener(getCancelListener());
                        }
                    });
        } else if ("READONLYPAGE".equals(pageStatus2)) {

            // Read-only mode passes no save listener and hides the edit button, save button and
            // footer, so nothing on this screen can trigger a save.
            openReadOnlyPage(AccountDetailActivity.this, "Account", entityId, null,
                    new OnViewClickListener() {
                        @Override
                        public void onViewClick(View view) {

                            hideEditButton();
                            hideSaveButton();
                            hideFooter();
                        }
                    });
        }
    }

    /**
     * Builds the save handler for a new record. It only runs when validateRequiredFields() returns true.
     */
    protected View.OnClickListener bindDeleteButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateRequiredFields()) {

                    // The three false flags are the same ones used by every other save path in
                    // this class; only checkRequiredFields passes true for the first one.
                    HashMap<String, String> formData = collectFormData(false, false, false);
                    // Outside a workflow step (flowStepId null or empty), the record goes through
                    // the duplicate check as a create. Inside one, it is created immediately.
                    if (flowStepId == null || "".equals(flowStepId)) {

                        checkRepeat(formData, false);

                    } else {
                        createRecord(formData);
                    }
                }
            }
        };
    }

    /**
     * 保存按钮一condition方式验证是否为必填项
     */
    protected View.OnClickListener getValidateSaveListener() {
        // Unlike the new-record handler, there is no local validation here; the server decides
        // which fields are required given the current data.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountDetailActivity.this.checkRequiredFields();
            }
        };
    }

    private void checkRequiredFields() {
        // The first flag is true only here, so the data sent for the required-field check can
        // differ from the data that is later saved.
        HashMap<String, String> formData = collectFormData(true, false, false);

        RequestParams params = new RequestParams();
        params.put("R_ENTITY_DATA", JsonUtils.toJson(formData));
        params.put("R_ENTITY_NAME", this.entityName);
        // Sends the form data, the entity name and the required field names together, so the
        // server can evaluate its required-field conditions against the current values.
        params.put("R_FIELD_NAMES", getRequiredFieldNames(true));

        HttpUtils.post("fieldRequiredCondition/required", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                LogUtils.debug("fieldRequiredCondition/required", jsonData);

                // The response is handled in this order: unreadable JSON, a server error, a named
                // empty required field, and otherwise success. Only the last case goes on to save.
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "fail"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, JsonUtils.getErrorMessage(jsonData));
                } else if (JsonUtils.hasKey(jsonData, "required_field")) {
                    // The server returns the field key; it is turned into its on-screen label so
                    // the toast reads, for example, "'Name'" inside the localized "cannot be
                    // empty" text.
                    String requiredFieldKey = JsonUtils.getString(jsonData, "required_field");

                    String requiredField = getFieldDisplayLabel(requiredFieldKey);

                    ToastUtils.showLongToast(AccountDetailActivity.this, String.format(LocaleStrings
                            .getString("cannotBeEmpty"), "'" + requiredField + "'"));
                } else {
                    // Form data is collected again with the save flags before the duplicate check
                    // or update, rather than reusing the map sent for validation.
                    HashMap<String, String> formData = collectFormData(false, false, false);

                    if (flowStepId == null || "".equals(flowStepId)) {
                        checkRepeat(formData, true);
                    } else {
                        updateRecord(formData);
                    }
                }
            }
        });
    }

    /**
     * 检查数据是否重复，是否需要选择覆盖或者更新
     */
    private void checkRepeat(HashMap<String, String> formData, boolean isUpdate) {
        // Builds different requests for the two cases. A create sends an empty relativeId. An
        // update sends the current recordId and actionType "update" so the record is not reported
        // as a duplicate of itself.
        RequestParams params = new RequestParams();
        if (!isUpdate) {
            params.put("entityName", entityName);
            params.put("relativeId", "");
            params.put("entityData", JsonUtils.toJson(formData));

        } else {
            params.put("entityName", entityName);
            params.put("recordId", getEntityId());
            params.put("actionType", "update");
            params.put("entityData", JsonUtils.toJson(formData));
        }

        HttpUtils.post("mobileRepeat/checkRepeat", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                // Both an unreadable response and a "checkRepeatError" key show the same "repeat
                // check failed" toast, and neither one saves.
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getString("repeatCheckFailed"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, JsonUtils.getErrorOrDefault(
                            jsonData, ""));
                } else if (JsonUtils.hasKey(jsonData, "checkRepeatError")) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getString("repeatCheckFailed"));
                } else if (JsonUtils.hasKey(jsonData, "result")) {

                    if (!isUpdate) {
                        createRecord(formData);
                    } else {

                        updateRecord(formData);
                    }
                } else {
                    // Any other valid response is taken as a list of duplicates and handed whole
                    // to the chooser screen as entityRepeatView. The request code records whether
                    // this was a create (4070) or an update (4073), and onActivityResult branches
                    // on it.
                    Intent intent = new Intent(AccountDetailActivity.this,
                            RepeatCustomEntitiesActivity.class);
                    intent.putExtra("entityName", entityName);
                    intent.putExtra("entityRepeatView", jsonData);
                    intent.putExtra("isFromAccountContactComposite", true);
                    if (!isUpdate) {
                        startActivityForResult(intent, 4070);
                    } else {
                        startActivityForResult(intent, 4073);
                    }

                }
            }
        });

    }

    /**
     * 保存数据至服务器--create
     */
    private void createRecord(HashMap<String, String> formData) {

        // Posts the collected form as JSON under the entity name; on success it shows a toast,
        // finishes, and plays the exit animation. Failures only show a toast and leave the form
        // open.
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("entityData", JsonUtils.toJson(formData));

        // Workflow identifiers are added only for a non-empty flowStepId, matching the check used
        // to bypass the duplicate step.
        if (flowStepId != null && !"".equals(flowStepId)) {
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);
        }

        HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String jsonData) {
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "fail"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, JsonUtils.getErrorMessage(jsonData));
                } else {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "success"));
                    finish();
                    ActivityTransition.applyExitAnimation(AccountDetailActivity.this);
                }
            }
        });
    }

    /**
     * 保存数据至服务器--update
     */
    private void updateRecord(HashMap<String, String> formData) {

        RequestParams params = new RequestParams();
        // Writes the record's id into the caller's map under the entity's id field, so the map
        // passed in is changed by this call.
        formData.put(getIdFieldName(), getEntityId()); // add entity ID
        // field
        params.put("entityName", entityName);
        params.put("entityData", JsonUtils.toJson(formData));

        // recordId is sent as a separate parameter only in workflow mode; otherwise the id travels
        // inside entityData alone.
        if (flowStepId != null && !"".equals(flowStepId)) {
            params.put("recordId", getEntityId());
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);
        }

        HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "fail"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, JsonUtils.getErrorMessage(jsonData));
                } else {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "success"));
                    finish();
                    ActivityTransition.applyExitAnimation(AccountDetailActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4073 comes from an update's duplicate check and 4070 from a create's.
        // Result 4071 goes ahead with the normal save using freshly collected form data, and 4072
        // overwrites the chosen records. Any other result, such as a cancel, saves nothing.
        if (4073 == requestCode) {
            if (4071 == resultCode) {
                // 更新当前客户
                updateRecord(collectFormData(false, false, false));
            } else if (4072 == resultCode) {
                // 覆盖
                String ids = data.getStringExtra("ids");
                // For result 4072 the returned Intent must carry the selected "ids" string, which
                // is passed unchanged as coverIds.
                coverRecord(ids, true);
            }
        } else if (4070 == requestCode) {
            if (4071 == resultCode) {
                // 新建
                createRecord(collectFormData(false, false, false));
            } else if (4072 == resultCode) {
                // 覆盖
                String ids = data.getStringExtra("ids");
                coverRecord(ids, false);
            }
        }
    }

    /**
     * Overwrites the duplicate records chosen on the repeat screen with this form's data. For an
     * update it also sends the current record id, and in workflow mode the workflow identifiers.
     */
    private void coverRecord(String ids, boolean isUpdate) {
        RequestParams params = new RequestParams();

        HashMap<String, String> formData = collectFormData(false, false, false);
        // Copies every field except the four owner fields, which are kept only when non-empty. For
        // example, {name:"A", owningUser:""} becomes {name:"A"}, so an empty owner on the form
        // does not blank out the owner of the overwritten record.
        HashMap<String, String> filterToOwingUserData = new HashMap<String, String>();
        Set<String> keySet = formData.keySet();
        for (String key : keySet) {
            if (!("owningUser".equals(key) || "owningUser-value".equals(key) || "owingUserBiznit"
                    .equals(key) || "owingUserBiznit-value".equals(key))) {
                filterToOwingUserData.put(key, formData.get(key));
            } else {
                if (formData.get(key) != null && !"".equals(formData.get(key))) {
                    filterToOwingUserData.put(key, formData.get(key));
                }
            }
        }

        params.put("entityName", entityName);
        params.put("coverIds", ids);
        params.put("entityData", JsonUtils.toJson(filterToOwingUserData));

        if (isUpdate) {
            params.put("recordId", getEntityId());
        }

        if (this.flowStepId != null && !"".equals(this.flowStepId)) {
            params.put("flowStepId", this.flowStepId);
            params.put("workFlowRelativeId", this.workFlowRelativeId);
        }

        // Uses an explicit 30000 ms timeout, unlike the other requests here, which use plain post.
        HttpUtils.postWithTimeout("mobileRepeat/coverRecord", params, 30000, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {

                // The log tag differs from the endpoint name, so search for "newCreateGeneric"
                // when tracing this response.
                LogUtils.debug("newCreateGeneric", jsonData);

                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "fail"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this, JsonUtils.getErrorMessage(jsonData));
                } else {
                    ToastUtils.showToast(AccountDetailActivity.this, LocaleStrings
                            .getJoinedString("save", "success"));
                    finish();
                    ActivityTransition.applyExitAnimation(AccountDetailActivity.this);
                }
            }
        });
    }

    /**
     * 回退
     */
    protected View.OnClickListener getCancelListener() {

        // Used as the back-button handler on new and edit pages; it closes without saving and
        // without asking for confirmation.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closePage();
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always closes the page and is reported as handled. Any other key
        // returns false without being passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            closePage();
            return true;
        } else {

            return false;
        }
    }

    /**
     * 关闭当前页面
     */
    private void closePage() {
        // finish() comes before the exit animation call, the same order used after each successful
        // save.
        finish();
        ActivityTransition.applyExitAnimation(this);
    }

    // -------------- Cascade and Backfill
    // implementation --------------

    /**
     * Applies the cascade relations and backfill of every lookup that already
     * has a value.
     */
    private void cascadeAllLookups() {
        // For each Lookup that has a value, cascade and backfill
        for (NewLookupComponent lookup : lookupComponentList) {
            // Lookups with an empty id are skipped, so fields left blank get neither cascade
            // filters nor backfill.
            if (!TextUtils.isEmpty(lookup.getIdValue())) {
                applyCascadeRelation(lookup.getIdValue(), lookup.getFieldName(), lookup.getValue());
            }
        }
        for (NewLookupMultipleComponent multiLookup : multiLookupComponentList) {
            if (!TextUtils.isEmpty(multiLookup.getIdValue())) {
                applyCascadeRelation(multiLookup.getIdValue(), multiLookup.getFieldName(),
                        multiLookup.getValue());
            }
        }
    }

    /**
     * Loads the cascade of a lookup from the server and clears the lookups that
     * depend on it, recursively. If refresh=true, the lookup's own cascade
     * relations are applied afterwards.
     */
    private void loadCascadeValues(final String idValue, final String value,
            final String fieldName, final boolean refresh) {
        // Called when a lookup's value changes. It clears every lookup that this field is the main
        // field for, then recurses into each cleared one with refresh=false, so only clearing
        // travels down the chain. For example, if A filters B and B filters C, changing A clears
        // B, and the recursive call for B clears C.
        RequestParams params = new RequestParams();
        params.put("id", idValue);
        params.put("fieldName", fieldName);
        params.put("entity", "Account");

        HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this,
                            LocaleStrings.getString("requestDataFailed"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this,
                            JsonUtils.getErrorOrDefault(jsonData, ""));
                } else {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<LookupCascade>() {
                    }.getType();

                    // The response is parsed into LookupCascade; a null cascade list means there
                    // are no relations, and in that case even refresh=true does nothing.
                    LookupCascade job = gson.fromJson(jsonData, type);

                    List<CascadeItem> cascadeList = job.getCascade();

                    if (cascadeList != null) {
                        for (CascadeItem cascade : cascadeList) {
                            if (cascade.isMain()) {
                                for (NewBaseLayoutComponent comp : components) {
                                    // The component list is not exited on a match, so every
                                    // component with the associate field's name is cleared.
                                    if (cascade.getAssociateField().equals(comp.getFieldName())) {
                                        if (comp instanceof NewLookupComponent) {

                                            NewLookupComponent currentLookupComponent = (NewLookupComponent) comp;

                                            // The old id and value are read before clearing,
                                            // because the recursive call needs the old id to look
                                            // up that field's own dependents.
                                            String associateId = currentLookupComponent
                                                    .getIdValue();
                                            String associateValue = currentLookupComponent
                                                    .getValue();

                                            // Clear it and its own dependents
                                            currentLookupComponent.setRelationField("");
                                            currentLookupComponent
                                                    .setValue("");
                                            currentLookupComponent.setIdValue("");
                                            loadCascadeValues(associateId, associateValue,
                                                    currentLookupComponent.getFieldName(), false);
                                        } else if (comp instanceof NewLookupMultipleComponent) {
                                            NewLookupMultipleComponent currentMLookupCompoennt = (NewLookupMultipleComponent) comp;

                                            String associateId = currentMLookupCompoennt
                                                    .getIdValue();
                                            String associateValue = currentMLookupCompoennt
                                                    .getValue();

                                            // Clear it and its own dependents
                                            currentMLookupCompoennt.setRelationField("");
                                            currentMLookupCompoennt
                                                    .setValue("");
                                            currentMLookupCompoennt.setIdValue("");
                                            loadCascadeValues(associateId, associateValue,
                                                    currentMLookupCompoennt.getFieldName(), false);
                                        }
                                    }
                                }
                            }
                        }

                        // Only the top-level call (refresh=true) goes on to apply relations. By
                        // then the dependents have been cleared, but the server requests for their
                        // own dependents may still be in flight.
                        if (refresh) {
                            // Now apply this lookup's own cascade relations
                            applyCascadeRelation(idValue, fieldName, value);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the cascade configuration for one lookup and applies it in two directions. As an
     * associate, it fills in its main field from the first result and recurses upward. As a main
     * field, it sets the filter on its associate. The backfill request is sent first, but the two
     * responses can arrive in either order.
     */
    private void applyCascadeRelation(String idValue, String fieldName, String value) {
        RequestParams params = new RequestParams();
        params.put("id", idValue);
        params.put("fieldName", fieldName);
        params.put("entity", "Account");

        // 获取后台回填数据
        backFillField(idValue, fieldName);

        HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                if (!JsonUtils.isValidJson(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this,
                            LocaleStrings.getString("requestDataFailed"));
                } else if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this,
                            JsonUtils.getErrorOrDefault(jsonData, ""));
                } else {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<LookupCascade>() {
                    }.getType();
                    LookupCascade job = gson.fromJson(jsonData, type);
                    List<CascadeItem> list = job.getCascade();

                    // 根据级联关系类型处理
                    if (list != null) {
                        for (CascadeItem cascade : list) {
                            // This field is the associate of cascade.getMainField(): the main
                            // lookup is given the first result's name, and the remaining results
                            // are ignored.
                            if (cascade.isAssociate()) {
                                for (NewBaseLayoutComponent comp : components) {
                                    if (cascade.getMainField().equals(comp.getFieldName())) {
                                        if (comp instanceof NewLookupComponent) {
                                            NewLookupComponent lookup = (NewLookupComponent) comp;
                                            List<CascadeResultItem> resultList = cascade
                                                    .getResult();
                                            if (!resultList.isEmpty()) {
                                                String associateEntityName = resultList.get(0)
                                                        .getName();
                                                String associateId = resultList.get(0).getId();
                                                lookup.setValue(associateEntityName);

                                                // Evaluates as (new id differs from a non-null
                                                // current id) OR (no relation filter set). For
                                                // example, a current id of "7", a result id of "9"
                                                // and an existing filter gives true, so the id is
                                                // replaced and the relation is applied again for the
                                                // main field. Equal ids with a filter already set
                                                // give false, which stops the upward recursion.
                                                if (!associateId.equals(lookup.getIdValue())
                                                        && lookup.getIdValue() != null
                                                        || TextUtils.isEmpty(lookup
                                                                .getRelationField())) {
                                                    lookup.setIdValue(associateId);
                                                    applyCascadeRelation(lookup.getIdValue(),
                                                            lookup.getFieldName(),
                                                            lookup.getValue());
                                                }
                                            }
                                            // Leaves the component loop after the first lookup
                                            // whose name matches; the break at the end of the
                                            // branch does the same for multi-lookups.
                                            break;
                                        } else if (comp instanceof NewLookupMultipleComponent) {
                                            NewLookupMultipleComponent lookup = (NewLookupMultipleComponent) comp;
                                            List<CascadeResultItem> resultList = cascade
                                                    .getResult();
                                            if (!resultList.isEmpty()) {
                                                String associateEntityName = resultList.get(0)
                                                        .getName();
                                                String associateId = resultList.get(0).getId();
                                                lookup.setValue(associateEntityName);

                                                if (!associateId.equals(lookup.getIdValue())
                                                        && lookup.getIdValue() != null
                                                        || TextUtils.isEmpty(lookup
                                                                .getRelationField())) {
                                                    lookup.setIdValue(associateId);
                                                    applyCascadeRelation(lookup.getIdValue(),
                                                            lookup.getFieldName(),
                                                            lookup.getValue());
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            } else if (cascade.isMain()) {
                                // 作为主字段时，设置关联字段的过滤条件

                                for (NewBaseLayoutComponent comp : components) {
                                    // This field is the main field: its associate lookup is
                                    // restricted to records whose relation field equals this id.
                                    // For example, relation "parentId", id "42" and value "North"
                                    // give the filter parentId='42' and the displayed text
                                    // parentId='North'.
                                    if (cascade.getAssociateField().equals(comp.getFieldName())) {
                                        if (comp instanceof NewLookupComponent) {
                                            NewLookupComponent lookup = (NewLookupComponent) comp;
                                            Log.i("TAG", cascade.getAssociateField() + "===="
                                                    + cascade.getRelationField() + "='" + idValue
                                                    + "'");
                                            lookup.setRelationField(cascade.getRelationField()
                                                    + "='" + idValue + "'");
                                            lookup.setRelationFieldShow(cascade.getRelationField()
                                                    + "='" + value + "'");
                                            break;
                                        } else if (comp instanceof NewLookupMultipleComponent) {
                                            NewLookupMultipleComponent lookup = (NewLookupMultipleComponent) comp;
                                            Log.i("TAG", cascade.getAssociateField() + "===="
                                                    + cascade.getRelationField() + "='" + idValue
                                                    + "'");
                                            lookup.setRelationField(cascade.getRelationField()
                                                    + "='" + idValue + "'");
                                            lookup.setRelationFieldShow(cascade.getRelationField()
                                                    + "='" + value + "'");
                                        }
                                        // Only the first component with the associate field's name
                                        // gets the filter.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * 根据所选实体和字段,获取后台设置的回填内容
     */
    private void backFillField(String id, final String fieldName) {

        // Asks the server which other fields to fill from the chosen record. The current
        // actionType goes along, so edit pages may receive different mappings than new or
        // read-only pages.
        RequestParams params = new RequestParams();
        params.put("action", "backFillField");
        params.put("id", id);
        params.put("entity", "Account");
        params.put("field", fieldName);
        params.put("actionType", actionType);

        HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String jsonData) {
                // Unlike the other handlers, there is no isValidJson check; the response is parsed
                // directly as a list of string maps.
                if (JsonUtils.hasError(jsonData)) {
                    ToastUtils.showToast(AccountDetailActivity.this,
                            JsonUtils.getErrorOrDefault(jsonData, ""));
                } else {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<List<Map<String, String>>>() {
                    }.getType();
                    List<Map<String, String>> list = gson.fromJson(jsonData, type);

                    if (list != null && !list.isEmpty()) {
                        for (Map<String, String> item : list) {
                            for (NewBaseLayoutComponent comp : components) {
                                // Each mapping item targets the components named by destName, and
                                // every component with that name is set. The readable destLabel is
                                // preferred, with destValue used only when there is no label.
                                if (comp.getFieldName().equals(item.get("destName"))) {
                                    String destLabel = item.get("destLabel");
                                    if (destLabel == null) {
                                        comp.setValue(item.get("destValue"));
                                    } else {
                                        comp.setValue(destLabel);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        });
    }

}
