/*
 * Shows the user's saved drafts in a pull-to-refresh list fetched from the draft/draftList
 * endpoint, and lets each draft be reopened for editing or deleted. onCreate asks the server for
 * the create-account and create-contact privileges, sets up the views and starts the first load.
 * After that, onResume, pull-to-refresh, load-more and a successful delete all call loadDraftList
 * with different flags. The offset, adapter and forceRefresh fields carry state between those
 * calls, and forceRefresh decides whether a refresh announces that the list is already newest.
 * Tapping a draft opens a two-entry popup whose edit choice opens a create screen chosen by the
 * draft's entity name.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.dialog.callback.ActionCallback;
import com.popup.menu.listener.ItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.adapter.crm.DraftRecordAdapter;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.DateFormatter;
import com.velnorel.privatization.utils.ProgressDialogUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives the list's pull-to-refresh and load-more callbacks through XListViewListener and button
 * clicks through onClick.
 */
public class DraftRecordListActivity extends BaseActivity implements XListView.XListViewListener {
    private XListView listView;
    private ImageView backButton;
    private TextView titleView;
    private Button rightButton;
    private LinearLayout noDataLayout;

    private DraftRecordAdapter adapter;
    private List<DraftRecordEntity> draftRecords;

    /**
     * Reset to 0 by every load that is not a load-more, then raised by pageSize after each
     * response that shows the list; for example, a refresh that returns drafts leaves it at 10
     * however many refreshes came before.
     */
    private int offset = 0;
    /**
     * Also the threshold for the end of the list: any response with fewer than 10 records calls
     * showNoMoreData.
     */
    private int pageSize = 10;

    /**
     * Set only from a successful privilege-check reply, so both stay false until that asynchronous
     * reply arrives and remain unchanged if it reports an error.
     */
    private boolean canCreateAccount;
    private boolean canCreateContact;

    /**
     * True when the load comes from onResume or a deletion, which suppresses the 'isNewest' toast
     * on the refresh path; user refresh and load-more set it back to false.
     */
    private boolean forceRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draft_record_list_view_activity);

        checkPrivileges();
        // The views must be looked up before initPermissionLabels, because the load callback it
        // starts touches listView and noDataLayout.
        clearActivityRef();
        initPermissionLabels();
        bindClickListeners();
    }

    private void clearActivityRef() {
        listView = (XListView) findViewById(R.id.draft_record_list_view_activity_listview);
        listView.setPullRefreshEnable(true);
        // Pull-load is disabled here and is not enabled anywhere in this class, so the list offers
        // only pull-to-refresh.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        titleView = (TextView) findViewById(R.id.draft_record_list_view_activity_title_tv);
        backButton = (ImageView) findViewById(R.id.draft_record_list_view_activity_back_btn);
        rightButton = (Button) findViewById(R.id.draft_record_list_view_activity_right_btn);
        noDataLayout = (LinearLayout) findViewById(R.id.draft_record_list_view_activity_no_data_view_layout);

        titleView.setText(LocaleStrings.get("draftBox"));
    }

    private void initPermissionLabels() {
        // In this first load isInit is true, so an empty result swaps in the no-data layout
        // instead of showing an empty list.
        forceRefresh = false;
        loadDraftList(false, true);
    }

    /**
     * Fetches the whole draft list and updates the UI according to the flags. With isInit, an
     * empty result shows the no-data layout, otherwise the adapter content is replaced. With
     * isLoadMore, results are appended, or an empty page toasts 'noMore' and stops. Otherwise the
     * content is replaced and, unless forceRefresh is set, 'isNewest' is toasted. In every mode a
     * page shorter than pageSize marks the list as exhausted.
     */
    private void loadDraftList(final boolean isLoadMore, final boolean isInit) {
        if (! isLoadMore) {
            offset = 0;
        }

        HttpUtils.sendRequest("draft/draftList", null, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("draftList", response);

                // On a server error the progress dialog and pull indicators are stopped and the
                // server's message is shown; the list keeps its previous content.
                if (JsonUtils.isError(response)) {
                    ProgressDialogUtils.dismiss();
                    stopRefreshing();
                    Toast.makeText(DraftRecordListActivity.this, JsonUtils.getErrorMessage(response, ""), Toast.LENGTH_SHORT).show();
                } else {
                    // Replaces draftRecords wholesale with the latest response; a null result,
                    // when parsing yields nothing, is read as an empty list, since the adapter
                    // counts its list.
                    draftRecords = JsonUtils.fromJson(response, new TypeToken<List<DraftRecordEntity>>() {});
                    if (draftRecords == null) {
                        draftRecords = new ArrayList<DraftRecordEntity>();
                    }

                    // Only the initial load switches to the empty-state view. A later refresh that
                    // returns nothing keeps the list visible, refreshes it to empty and calls
                    // showNoMoreData because 0 < 10.
                    if (isInit && draftRecords != null && draftRecords.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);

                        // This runs on the init and refresh paths too, so offset goes from 0 to 10
                        // after any first page that is shown.
                        offset += pageSize;

                        // The adapter is built once, around the first list that is shown; later
                        // responses reach it through refresh or load.
                        if (adapter == null) {
                            adapter = new DraftRecordAdapter(DraftRecordListActivity.this, draftRecords);
                        }

                        // The click listener is replaced on every load that shows the list. Each
                        // tap builds a popup with the localized 'edit' and 'delete' labels.
                        adapter.setOnItemClickListener(new DraftRecordAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick2(View v, final DraftRecordEntity entity) {
                                final ArrayList<String> list1 = new ArrayList<>();
                                list1.add(LocaleStrings.get("edit"));
                                list1.add(LocaleStrings.get("delete"));

                                QuickActionPopup.show(v.getContext(), v, list1, null, new ItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The chosen entry is matched by its localized text, so
                                        // the comparisons must use the same LocaleStrings keys as
                                        // the list built above.
                                        String type = list1.get(position);
                                        if (type.equals(LocaleStrings.get("edit"))) {
                                            String entityName = entity.getEntityName();

                                            // Names starting with "e__", and any name not matched
                                            // below (including null), open GenericActivity; only
                                            // "Account" and "Contact" get their own screens. Every
                                            // branch passes the draft as draftRecordData with
                                            // pageStatus NEWPAGE.
                                            if (entityName != null && entityName.startsWith("e__")) {
                                                Intent intent = new Intent(DraftRecordListActivity.this, GenericActivity.class);
                                                intent.putExtra("entityName", entityName);
                                                intent.putExtra("pageStatus", "NEWPAGE");
                                                intent.putExtra("draftRecordData", entity);
                                                startActivity(intent);
                                            } else if (entityName != null && "Account".equals(entityName)) {
                                                Intent intent = new Intent(DraftRecordListActivity.this, AccountContactCompositeCreateActivity.class);
                                                intent.putExtra("pageStatus", "NEWPAGE");
                                                intent.putExtra("initFormAccountListFlag", "false");
                                                intent.putExtra("draftRecordData", entity);
                                                startActivity(intent);
                                            } else if (entityName != null && "Contact".equals(entityName)) {
                                                Intent intent = new Intent(DraftRecordListActivity.this, ContactDetailActivity.class);
                                                intent.putExtra("pageStatus", "NEWPAGE");
                                                intent.putExtra("draftRecordData", entity);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(DraftRecordListActivity.this, GenericActivity.class);
                                                intent.putExtra("entityName", entityName);
                                                intent.putExtra("pageStatus", "NEWPAGE");
                                                intent.putExtra("draftRecordData", entity);
                                                startActivity(intent);
                                            }
                                        } else if (type.equals(LocaleStrings.get("delete"))) {
                                            showDeleteDraftDialog(entity.getDraftId());
                                        }
                                    }
                                });

                            }
                        });

                        // An initial empty result returns before this point, so the list gets its
                        // adapter on the first load that actually shows it.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }

                        // The init path dismisses the progress dialog without calling
                        // stopRefreshing.
                        if (isInit) {
                            adapter.refresh(draftRecords);
                            ProgressDialogUtils.dismiss();
                            if (draftRecords.size() < pageSize) {
                                listView.showNoMoreData();
                            }
                        } else {
                            if (isLoadMore) {
                                // An empty load-more page returns early, before the progress
                                // dialog at the end of this branch is dismissed.
                                if (draftRecords.size() == 0) {
                                    ToastUtils.showToast(DraftRecordListActivity.this, LocaleStrings.get("noMore"));
                                    stopRefreshing();
                                    listView.showNoMoreData();
                                    return;
                                }
                                Toast.makeText(DraftRecordListActivity.this,
                                        LocaleStrings.get("loadingCompleted"), Toast.LENGTH_LONG).show();

                                // Appends the new page to the adapter's content, while the refresh
                                // paths replace it.
                                adapter.load(draftRecords);

                                stopRefreshing();

                                if (draftRecords.size() < pageSize) {
                                    listView.showNoMoreData();
                                }
                            } else {
                                // The toast is shown only for a user pull; loads from onResume or
                                // a deletion refresh silently.
                                if (! forceRefresh) {
                                    ToastUtils.showToast(DraftRecordListActivity.this, LocaleStrings.get("isNewest"));
                                }
                                adapter.refresh(draftRecords);
                                stopRefreshing();

                                if (draftRecords.size() < pageSize) {
                                    listView.showNoMoreData();
                                }
                            }

                            ProgressDialogUtils.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation, then posts draftId to draft/removeDraft. On an error the server
     * message is toasted and the list is left as it is.
     */
    private void showDeleteDraftDialog(final String draftId) {
        DialogHelper.showConfirmDialog(this, LocaleStrings.get("sureDeleteThisDraft"), 20, LocaleStrings.get("btnConfirm") , LocaleStrings.get("btnCancel"),new ActionCallback() {
            @Override
            public void onAction() {
                //delete draft
                RequestParams params = new RequestParams();
                params.put("draftId", draftId);
                HttpUtils.sendRequest("draft/removeDraft", params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.log("removeDraft", response);

                        if (JsonUtils.isError(response)) {
                            ToastUtils.showToast(DraftRecordListActivity.this, JsonUtils.getErrorMessage(response, ""));
                        } else {
                            ToastUtils.showToast(DraftRecordListActivity.this, LocaleStrings.getJoined("delete", "success"));
                            // Set before the reload so that the refresh after a delete shows the
                            // success toast but not 'isNewest'.
                            forceRefresh = true;
                            loadDraftList(false, false);
                        }
                    }
                });
            }
        },null);
    }

    /**
     * Ends both the pull-down and load-more indicators and stamps the current time as the last
     * refresh time.
     */
    private void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateFormatter.format(new Date()));
    }

    /**
     * Both buttons send clicks to onClick, whose switch handles only the back button; right-button
     * clicks reach only BaseActivity's handling.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        // A user pull clears forceRefresh, so the refresh path reports 'isNewest'.
        forceRefresh = false;
        loadDraftList(false, false);
    }

    @Override
    public void onLoadMore() {
        // Passes isLoadMore, which keeps the current offset and appends the results instead of
        // replacing them.
        forceRefresh = false;
        loadDraftList(true, false);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's click handling runs first for every click.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.draft_record_list_view_activity_back_btn :
                finish();
                break;
        }
    }

    /**
     * Sends the two privilege codes as a JSON array in pCodeList and stores the boolean answers in
     * canCreateAccount and canCreateContact; an error reply only shows a toast.
     */
    private void checkPrivileges() {
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
        pCodeList.add(Privileges.CREATE_CONTACT.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodeList));

        HttpUtils.sendRequest("mobileApp/checkPrivileges", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(DraftRecordListActivity.this, JsonUtils.getErrorMessage(response, ""), Toast.LENGTH_SHORT).show();
                } else {
                    Map<Integer, Boolean> rs = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>(){});
                    // Keys 101 and 601 are read as the codes of CREATE_ACCOUNT and CREATE_CONTACT.
                    // A map lacking a key yields null, which is read as false.
                    canCreateAccount = rs != null && Boolean.TRUE.equals(rs.get(101));
                    canCreateContact = rs != null && Boolean.TRUE.equals(rs.get(601));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the screen reloads the list without the 'isNewest' toast. On first start
        // this runs in addition to the load started from onCreate.
        forceRefresh = true;
        loadDraftList(false, false);
    }
}
