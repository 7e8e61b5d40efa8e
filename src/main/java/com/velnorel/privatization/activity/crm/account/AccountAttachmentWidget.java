/*
 * Shows an account's attachments in a pull-to-refresh XListView, fetched in pages of up to 500
 * rows from the mobileApp/queryListView endpoint. createView runs the first query, refreshData
 * reloads from the start, and loadMoreData appends the next page; the two list gestures call these
 * after a two-second delay. Each reply is split column by column into eight parallel lists, which
 * are then passed together to a new AccountHomePageActivityFileListAdapter. The lists, the paging
 * offset, the list view and the root view are static, so every instance of the widget shares them.
 * After the first load the attachment count is posted on the EventBus.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.crm.account.AccountHomePageActivityFileListAdapter;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.HomeEventNumber;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.BaseListFragment;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 客户附件信息
 */
public class AccountAttachmentWidget extends BaseListFragment {

    /**
     * Replaced by a new adapter after every load that returns rows; the list view always shows the
     * most recent one.
     */
    private static AccountHomePageActivityFileListAdapter fileListAdapter;
    /**
     * Sent as entityName only by createView; the refresh and load-more queries pass the same
     * literal directly.
     */
    private static String entityName = "Attachment";
    /**
     * Set only by the five-argument constructor and sent as accountid by createView and
     * refreshData; the other constructors leave it null.
     */
    private String accountId;
    /**
     * Sent as accountFileView with the createView and refreshData queries; it is false unless the
     * five-argument constructor sets it.
     */
    private boolean accountFileView;

    public AccountAttachmentWidget() {
        super();
    }

    public AccountAttachmentWidget(Context context, String name, String title) {
        super(context, name, title);
    }

    public AccountAttachmentWidget(Context context, String name, String title, String accountId, boolean accountFileView) {
        super(context, name, title);
        this.accountId = accountId;
        this.accountFileView = accountFileView;
    }

    private static XListView listView;
    private static View rootView;
    /**
     * Index of the first row requested. createView and refreshData reset it to 0, and loadMoreData
     * raises it by pageSize before each query, so successive pages start at 0, 500, 1000 and so
     * on.
     */
    private static int offset = 0;// 滑动加载偏移量
    /**
     * Row limit for every query; a reply with fewer rows than this switches the list to its
     * no-more state.
     */
    private static int pageSize = 500;// 封装数据最长
    /**
     * Written only by createView, from the size of the first page.
     */
    private static int lastLoadCount = 0;//最近一次加载的数量
    /**
     * Runs the delayed refresh and load-more work on the thread of the Looper it was created with.
     */
    private static Handler handler = new Handler();
    /**
     * These eight lists are parallel: each load appends exactly one entry per row to every list.
     * They stay the same length, and index i in each list describes the same attachment. A new
     * column must be added to all three parsing loops.
     */
    private static ArrayList<String> fileNames = new ArrayList<String>();
    private static ArrayList<String> attachmentIds = new ArrayList<String>();
    private static ArrayList<String> fileUrls = new ArrayList<String>();
    private static ArrayList<String> createdByList = new ArrayList<String>();
    private static ArrayList<String> fileTypes = new ArrayList<String>();
    private static ArrayList<String> createdDates = new ArrayList<String>();
    private static ArrayList<Integer> fileSizes = new ArrayList<Integer>();
    private static ArrayList<String> objectIds = new ArrayList<String>();

    @Override
    public void onRefresh() {
        // 延迟两秒后执行
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountAttachmentWidget.this.refreshData();

            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // 延迟两秒后执行
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountAttachmentWidget.this.loadMoreData();
                // 加载新数据
            }
        }, 2000);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public View createView() {
        // Inflated without a parent. It is kept in a static field so the reply callback can add
        // the no-data tip to it later.
        rootView = (RelativeLayout) LayoutInflater.from(getWidgetContext())
                .inflate(R.layout.account_home_page_activity_contact_list_layout_view, null);

        listView = (XListView) rootView
                .findViewById(R.id.account_home_page_activity_contact_listview);
        listView.setDividerHeight(0);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);// 设置允许滑动加载
        // This widget receives the list's pull-to-refresh and load-more callbacks, which route to
        // onRefresh and onLoadMore.
        listView.setXListViewListener(this);

        // 封装查询条件
        RequestParams params = new RequestParams();
        // Reset so that recreating the view always starts again from the first page.
        offset = 0;
        params.put("firstResult", offset);
        params.put("maxResults", pageSize);
        params.put("entityName", AccountAttachmentWidget.entityName);
        // Column names are joined with the "@@@" separator.
        params.put("fieldNames", "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn");
        params.put("accountFileView", accountFileView);
        params.put("accountid", accountId);
        params.put("criteria", getCriteria());

        // 发起查询
        HttpUtils.request("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtils.d("AsyncHttpClient", result);
                        // An error reply only shows the server message. The lists stay as they
                        // were, and no counts are posted.
                        if (JsonUtils.isError(result)) {
                            Toast.makeText(getWidgetContext(),
                                    JsonUtils.getErrorMessage(result, ""), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            DynamicListViewJsonEntity entity = JsonUtils
                                    .parseListViewEntity(result);
                            // Kept for the page-size check just below.
                            lastLoadCount = entity.getData().size();//最近一次加载的数量

                            List<Map<String, String>> attachmentData = entity.getData();

                            // With 120 rows, 120 < 500, so showNoMore is called. With exactly 500
                            // rows the list may still offer load-more.
                            if (lastLoadCount < pageSize) {
                                listView.showNoMore();
                            }

                            // With no attachments, the no-data tip layout is added to the static
                            // rootView already shown.
                            if (attachmentData.size() == 0) {// 如果客户相关附件的数量为零
                                // Inflating with rootView as the parent attaches the tip layout as
                                // a child of the view that is already returned.
                                LayoutInflater.from(
                                        getWidgetContext()).inflate(R.layout.page_no_data_tips, (ViewGroup) rootView);
                                rootView.setBackgroundResource(R.drawable.common_content_layout_bg);
                                TextView tv = (TextView) rootView.findViewById(R.id.page_no_data_remind);
                                tv.setText(LocaleStrings.get("forTheTimeBeingTheresNothingDear"));
                                EventBus.getDefault().post(new HomeEventNumber(0, 4));//向客户首页页签发送当前客户相关附件个数
                            } else {
                                // 清空所有数据
                                fileNames.clear();
                                // Cleared before appending so that a repeated createView replaces
                                // the earlier rows instead of adding to them.
                                fileUrls.clear();
                                attachmentIds.clear();
                                createdByList.clear();
                                fileTypes.clear();
                                createdDates.clear();
                                fileSizes.clear();
                                objectIds.clear();

                                // 添加新加载的数据
                                LogUtils.log("attachmentData", attachmentData
                                        + "");
                                // One pass per row, appending to every list in the same order so
                                // their indexes stay aligned.
                                for (int i = 0; i < attachmentData.size(); i++) {
                                    fileNames.add(attachmentData
                                            .get(i).get("attachmentFileName"));
                                    fileUrls.add(attachmentData
                                            .get(i).get("attachmentFileUrl"));
                                    attachmentIds.add(attachmentData
                                            .get(i).get("attachmentId"));
                                    createdByList.add(attachmentData
                                            .get(i).get("createdBy"));
                                    fileTypes.add(attachmentData
                                            .get(i).get("attachmentType"));
                                    // A date is taken only when createdOn is present and
                                    // non-empty; otherwise an empty entry keeps createdDates
                                    // lined up with the other lists.
                                    if (attachmentData.get(i).get("createdOn") != null && !"".equals(attachmentData
                                            .get(i).get("createdOn"))) {
                                        // Keeps the characters at indexes 5 to 9, so a non-empty
                                        // createdOn must have at least 10 characters or substring
                                        // throws. For a "yyyy-MM-dd..." value this leaves the
                                        // "MM-dd" part.
                                        createdDates.add(attachmentData
                                                .get(i).get("createdOn").substring(5, 10));
                                    } else {
                                        createdDates.add("");
                                    }
                                    // attachmentFileSize must be a decimal integer string; a
                                    // missing or non-numeric value makes parseInt throw inside the
                                    // callback.
                                    fileSizes.add(Integer.parseInt(attachmentData
                                            .get(i).get("attachmentFileSize")));
                                    // Reads the key "objectId-value" from each row, not the
                                    // "objectId" name that was requested.
                                    objectIds.add(attachmentData
                                            .get(i).get("objectId-value"));
                                }

                                // The adapter receives the shared static lists, so later appends
                                // or clears also change what this adapter holds.
                                fileListAdapter = new AccountHomePageActivityFileListAdapter(getWidgetContext(), fileNames, fileUrls, attachmentIds, createdByList, createdDates, fileSizes, fileTypes, objectIds);
                                listView.setAdapter(fileListAdapter);
                                fileListAdapter.notifyDataSetChanged();
                            }

                            // Posted for every reply that is not an error, empty ones included, so
                            // in the empty case the tab receives a count of 0 from both posts.
                            EventBus.getDefault().post(
                                    new HomeEventNumber(attachmentData
                                            .size(), 4));//向客户首页页签发送当前客户相关附件个数
                            // The same count, tagged with this widget's name.
                            EventBus.getDefault().post(
                                    new CustomizableHomeNumber(
                                            attachmentData.size(), getWidgetName()));//向值传递对象发送当前客户相关附件个数
                        }
                    }
                });

        // Returned before the reply arrives; rows or the no-data tip are added later by the
        // callback.
        return rootView;
    }

    /**
     * 加载更多数据
     */
    @SuppressWarnings({"unchecked"})
    private void loadMoreData() {

        // 封装查询条件
        RequestParams params = new RequestParams();
        // Advanced before the request. After the first page of 500 rows, the next call asks from
        // row 500, then 1000.
        offset += pageSize;
        params.put("firstResult", String.valueOf(offset));
        params.put("maxResults", String.valueOf(pageSize));
        params.put("entityName", "Attachment");
        params.put("fieldNames", "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize" +
                "@@@attachmentType@@@createdOn@@@createdBy");

        // Uses the same criteria as the first query, so pages come from the same filtered result.
        params.put("criteria", getCriteria());

        // 发起查询
        HttpUtils.request("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override

                    public void onSuccess(String result) {
                        // Dismissed first, before the reply is examined.
                        DialogUtils2.dismiss();
                        LogUtils.log("attachment", result);
                        DynamicListViewJsonEntity entity = JsonUtils
                                .parseListViewEntity(result);

                        List<Map<String, String>> attachmentData = entity.getData();

                        // An empty page shows the "noMore" toast and appends nothing.
                        // finishLoading below still stops the indicator.
                        if (attachmentData.size() == 0) {
                            Toast.makeText(getWidgetContext(), LocaleStrings.get("noMore"), Toast.LENGTH_SHORT).show();
                        } else {

                            // A short page, for example 37 rows, marks the end so load-more is not
                            // offered again.
                            if (attachmentData.size() < pageSize) {
                                listView.showNoMore();
                            }

                            // 添加新加载的数据
                            for (int i = 0; i < attachmentData.size(); i++) {
                                // Appends to the existing lists rather than clearing them, so the
                                // new page follows the rows already shown.
                                fileNames.add(attachmentData
                                        .get(i).get("attachmentFileName"));
                                fileUrls.add(attachmentData
                                        .get(i).get("attachmentFileUrl"));
                                attachmentIds.add(attachmentData
                                        .get(i).get("attachmentId"));
                                createdByList.add(attachmentData
                                        .get(i).get("createdBy"));
                                fileTypes.add(attachmentData
                                        .get(i).get("attachmentType"));
                                if (attachmentData.get(i).get("createdOn") != null && !"".equals
                                        (attachmentData.get(i).get("createdOn"))) {
                                    createdDates.add(attachmentData
                                            .get(i).get("createdOn").substring(5, 10));
                                } else {
                                    createdDates.add("");
                                }
                                fileSizes.add(Integer.parseInt(attachmentData
                                        .get(i).get("attachmentFileSize")));
                                objectIds.add(attachmentData
                                        .get(i).get("objectId-value"));
                            }

                            // A new adapter is created here and set on listView, keeping the scroll position.
                            fileListAdapter = new AccountHomePageActivityFileListAdapter(getWidgetContext(), fileNames, fileUrls, attachmentIds,
                                    createdByList, createdDates, fileSizes, fileTypes, objectIds);
                            // Read before setAdapter, because swapping the adapter returns the
                            // list to its top; setSelection then restores that row.
                            int firstVisible = listView.getFirstVisiblePosition();
                            listView.setAdapter(fileListAdapter);
                            listView.setSelection(firstVisible);

                            fileListAdapter.notifyDataSetChanged();
                        }
                        // Runs on both branches, so the load-more indicator always stops once a
                        // reply arrives.
                        finishLoading();
                    }
                });

    }

    @SuppressWarnings({"unchecked"})
    private void refreshData() {

        // 清空所有数据
        fileNames.clear();
        // Cleared before the request is sent. When the reply comes back, its rows replace the old
        // ones instead of following them.
        fileUrls.clear();
        attachmentIds.clear();
        createdByList.clear();
        fileTypes.clear();
        createdDates.clear();
        fileSizes.clear();
        objectIds.clear();
        // 封装查询条件
        RequestParams params = new RequestParams();
        // Reset so that the next load-more asks again from row pageSize, for example 500.
        offset = 0;
        params.put("firstResult", String.valueOf(offset));
        params.put("maxResults", String.valueOf(pageSize));
        params.put("entityName", "Attachment");
        params.put("fieldNames", "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize" +
                "@@@attachmentType@@@createdOn@@@createdBy");
        params.put("criteria", getCriteria());
        // Sends the same account filters as createView, so a refresh reloads the same attachments
        // as the first load.
        params.put("accountFileView", accountFileView);
        params.put("accountid", accountId);

        // 发起查询
        HttpUtils.request("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String result) {
                        // Dismissed on both the error and success paths, before anything else is
                        // done.
                        DialogUtils2.dismiss();
                        // Error responses show the server message and leave the lists empty;
                        // finishLoading still stops the indicators on this path.
                        if (JsonUtils.isError(new String(result))) {
                            ToastUtils.show(getWidgetContext(), JsonUtils
                                    .getErrorMessage(result, ""));
                            finishLoading();
                        } else {
                            // Shown for every successful reply, including one with no rows.
                            ToastUtils.show(getWidgetContext(), LocaleStrings.get("isNewest"));
                            LogUtils.log("attachment", result);
                            DynamicListViewJsonEntity entity = JsonUtils
                                    .parseListViewEntity(result);

                            List<Map<String, String>> attachmentData = entity.getData();
                            // With no rows, the lists stay cleared, the current adapter is not
                            // replaced, and the load-more state is not changed here.
                            if (attachmentData.size() != 0) {
                                // For example, 200 rows ends paging with showNoMore, while 500
                                // rows re-enables load-more with resetLoadMore.
                                if (attachmentData.size() < pageSize) {
                                    listView.showNoMore();
                                } else {
                                    listView.resetLoadMore();
                                }

                                // 添加新加载的数据
                                for (int i = 0; i < attachmentData.size(); i++) {
                                    fileNames.add(attachmentData
                                            .get(i).get("attachmentFileName"));
                                    fileUrls.add(attachmentData
                                            .get(i).get("attachmentFileUrl"));
                                    attachmentIds.add(attachmentData
                                            .get(i).get("attachmentId"));
                                    createdByList.add(attachmentData
                                            .get(i).get("createdBy"));
                                    fileTypes.add(attachmentData
                                            .get(i).get("attachmentType"));
                                    if (attachmentData.get(i).get("createdOn") != null && !""
                                            .equals(attachmentData.get(i).get("createdOn"))) {
                                        createdDates.add(attachmentData
                                                .get(i).get("createdOn").substring(5, 10));
                                    } else {
                                        createdDates.add("");
                                    }
                                    fileSizes.add(Integer.parseInt(attachmentData
                                            .get(i).get("attachmentFileSize")));
                                    objectIds.add(attachmentData
                                            .get(i).get("objectId-value"));
                                }

                                // 下拉刷新成功，刷新内容

                                fileListAdapter = new AccountHomePageActivityFileListAdapter(getWidgetContext(), fileNames, fileUrls, attachmentIds, createdByList,
                                        createdDates, fileSizes, fileTypes, objectIds);
                                // A new adapter is set on every successful refresh, so the list
                                // jumps back to its first row.
                                listView.setAdapter(fileListAdapter);
                                fileListAdapter.notifyDataSetChanged();
                            }

                            // Stops both the refresh and load-more indicators and stamps the
                            // current time as the refresh time.
                            finishLoading();

                            // Runs after finishLoading, so a full page of exactly pageSize rows
                            // leaves load-more enabled once the indicators have stopped.
                            if (entity.getData().size() == pageSize) {
                                listView.resetLoadMore();
                            }
                        }
                    }
                });
    }

    /**
     * 停止下拉刷新和加载更多
     */
    private void finishLoading() {
        // Both indicators are stopped regardless of which gesture started the load; stopping one
        // that is not running is part of every call.
        listView.stopRefresh();
        listView.stopLoadMore();
        // The refresh label shows the time this reply was handled, formatted by DateUtils2.
        listView.setRefreshTime(DateUtils2.formatTime(new Date()));
    }
}
