/*
 * Shows the attendance records matching the search screen's extras as a paged list with
 * pull-to-refresh and load-more. The extras are turned once into a criteria string, and each
 * request (first page, refresh or load-more) posts the same entity name, field list and criteria
 * to mobileApp/queryListView, with firstResult and maxResults for paging. Replies are parsed into
 * rows of field maps and shown through ResultAdapter. A row opens a map of its sign-in or sign-out
 * position and, on abnormal-only screens, an appeal screen. The appeal link starts another
 * instance of this screen limited to abnormal records, with the link hidden.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 签到管理-查询结果 Activity
 */
public class SignFragmentSearchResultActivity extends BaseActivity implements
        XListView.XListViewListener {

    // 头部返回按钮
    private ImageView backBtn;

    /**
     * XListView supplies the pull-down refresh and pull-up load-more gestures that call back into
     * this activity.
     */
    private XListView listView;

    /**
     * The adapter's items are the rows on screen; dataList holds the latest page and, after a
     * load-more, the merged list.
     */
    private ResultAdapter resultAdapter;
    private List<Map<String, String>> dataList;
    // 考勤申诉入口
    private TextView attendanceAppealTxt;
    // 默认显示
    private boolean showAppeal = true;

    // 名称Id
    private String searchId;
    // 开始时间
    private String searchStartDate;
    // 结束时间
    private String searchEndDate;
    // 异常考勤查询
    private boolean unnormalSearch;

    /**
     * Created during construction with that thread's looper; it runs the delayed refresh and
     * load-more requests.
     */
    private Handler handler = new Handler();

    /**
     * Offset of the current page: set to 0 by the first load and by refresh, and moved forward by
     * pageSize on load-more.
     */
    private int firstResult = 0;
    /**
     * Sent as maxResults; with 20, the third page asks for firstResult 40.
     */
    private int pageSize = 20;

    /**
     * Field names joined with "@@@" and sent as fieldNames; ResultAdapter reads each row by these
     * same keys.
     */
    private String fieldNames = "createdOn" + "@@@" + "owningBusinessUnit"
            + "@@@" + "createdBy" + "@@@" + "startWorkTime" + "@@@"
            + "workOnPosition" + "@@@" + "workOnLngLat" + "@@@" + "endWorkTime"
            + "@@@" + "workOffPosition" + "@@@" + "workOffLngLat" + "@@@"
            + "workTime" + "@@@" + "status";
    /**
     * Built once in clearActivityRef from the extras and reused unchanged by every request.
     */
    private String criteria;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_search_result_activity);

        backBtn = (ImageView) findViewById(R.id.sign_search_result_activity_back_btn);
        listView = (XListView) findViewById(R.id.sign_search_result_activity_listview);

        TextView typeTxt = (TextView) findViewById(R.id.sign_search_result_activity_type);
        attendanceAppealTxt = (TextView) findViewById(R.id.sign_search_result_activity_attendance_appeal_tv);

        // 本地化
        typeTxt.setText(LocaleStrings
                .getString("startResult"));


        // Turns on both pull gestures; XListView then calls onRefresh and onLoadMore on this
        // activity.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        // Must run before initPermissionLabels, which sends the criteria built here.
        clearActivityRef();

        // 加载第一页数据
        initPermissionLabels();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Reopens this same activity with the same person and dates, abnormal-only forced on and
        // showAppeal false, so the new screen hides this entry.
        attendanceAppealTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SignFragmentSearchResultActivity.this,
                        SignFragmentSearchResultActivity.class);
                intent.putExtra("searchId", searchId);
                intent.putExtra("searchStartDate", searchStartDate);
                intent.putExtra("searchEndDate", searchEndDate);
                intent.putExtra("unnormalSearch", true);
                intent.putExtra("showAppeal", false);
                startActivity(intent);
            }
        });

    }

    private void clearActivityRef() {
        Intent intent = getIntent();
        searchId = intent.getStringExtra("searchId");
        searchStartDate = intent.getStringExtra("searchStartDate");
        searchEndDate = intent.getStringExtra("searchEndDate");
        // These defaults make a plain search show all records with the appeal entry visible.
        unnormalSearch = intent.getBooleanExtra("unnormalSearch", false);
        showAppeal = intent.getBooleanExtra("showAppeal", true);
        // 判断是否是（查询──异常考勤）进行的搜索功能
        if (showAppeal) {
            attendanceAppealTxt.setVisibility(View.VISIBLE);
        } else {
            attendanceAppealTxt.setVisibility(View.GONE);
        }
        // Abnormal mode adds a status>'0' condition to the same createdBy and createdOn range;
        // each value is escaped with quoteLiteral before it goes inside its quotes.
        if (unnormalSearch) {
            criteria = String
                    .format("createdBy = '%s'"
                            + "and createdOn>='%s' and createdOn<='%s' and status>'%s'",
                            quoteLiteral(searchId), quoteLiteral(searchStartDate),
                            quoteLiteral(searchEndDate), "0");
        } else {
            criteria = String
                    .format("createdBy = '%s'"
                            + "and createdOn>='%s' and createdOn<='%s' ",
                            quoteLiteral(searchId), quoteLiteral(searchStartDate),
                            quoteLiteral(searchEndDate));
        }

    }

    /**
     * Doubles each single quote so a value containing one stays inside its quoted literal, e.g.
     * a'b becomes a''b; null passes through, and String.format then writes it as "null".
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取数据列表
     */
    private void initPermissionLabels() {

        // The first load always starts at offset 0, whatever paging happened earlier.
        RequestParams p = new RequestParams();
        firstResult = 0;
        p.put("firstResult", String.valueOf(firstResult));
        p.put("maxResults", String.valueOf(pageSize));
        p.put("entityName", "Attendance");
        p.put("fieldNames", fieldNames);
        p.put("criteria", criteria);

        HttpUtils.sendRequest(
                "mobileApp/queryListView", p,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // An error reply is dropped here: nothing changes on screen and no message
                        // is shown.
                        if (!JsonUtils.isErrorResponse(response)) {
                            LogUtils.log("signs", response + "");
                            // parseListViewEntity turns the reply into rows; getData gives one map
                            // per record, which the adapter reads by the fieldNames keys.
                            DynamicListViewJsonEntity signList = JsonUtils
                                    .parseListViewEntity(response);

                            dataList = signList.getData();

                            // An empty first page only shows a toast and attaches no adapter, so a
                            // later load-more creates one.
                            if (dataList.size() == 0) {
                                Toast.makeText(
                                        SignFragmentSearchResultActivity.this,
                                        LocaleStrings
                                                .getString("temporarilyNoData"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Each first load and each refresh with rows replaces the adapter
                                // with one over the new page.
                                resultAdapter = new ResultAdapter(
                                        SignFragmentSearchResultActivity.this,
                                        dataList);
                                listView.setAdapter(resultAdapter);
                                resultAdapter.notifyDataSetChanged();
                            }

                        }
                    }

                });
    }

    /**
     * stop the operation of refresh or load
     */
    private void stopRefresh() {
        // Ends whichever pull indicator is active and stamps the header with the current time
        // formatted by DateUtils2.
        listView.stopRefreshing();
        listView.stopLoadingMore();
        listView.setRefreshTime(DateUtils2.formatDate(new Date()));
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // The request is posted 2000 ms later, so the refresh indicator stays up at least that
        // long before any network call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重新刷新数据
                RequestParams p = new RequestParams();
                // 默认取最新的数据
                firstResult = 0;
                p.put("firstResult", String.valueOf(firstResult));
                p.put("maxResults", String.valueOf(pageSize));
                p.put("entityName", "Attendance");
                p.put("fieldNames", fieldNames);
                p.put("criteria", criteria);

                HttpUtils
                        .sendRequest("mobileApp/queryListView", p,
                                new JsonResponseHandler() {
                                    @Override
                                    public void onSuccess(String response) {
                                        if (!JsonUtils.isErrorResponse(response)) {

                                            DynamicListViewJsonEntity signList = JsonUtils
                                                    .parseListViewEntity(response);

                                            dataList = signList.getData();

                                            // A refresh that finds no rows keeps the previous
                                            // adapter and rows on screen.
                                            if (dataList.size() == 0) {
                                                Toast.makeText(
                                                        SignFragmentSearchResultActivity.this,
                                                        LocaleStrings.getString("noMore"),
                                                        Toast.LENGTH_SHORT).show();
                                                // An error reply stops the indicator in the
                                                // else branch further down.
                                                stopRefresh();
                                            } else {
                                                // Refresh shows only page one and drops pages added
                                                // by load-more; firstResult is back at 0, so the
                                                // next load-more asks for offset 20.
                                                resultAdapter = new ResultAdapter(
                                                        SignFragmentSearchResultActivity.this,
                                                        dataList);
                                                listView.setAdapter(resultAdapter);
                                                resultAdapter
                                                        .notifyDataSetChanged();
                                                stopRefresh();
                                            }
                                        } else {
                                            stopRefresh();
                                        }
                                    }
                                });
            }
        }, 2000);
    }

    /**
     * 上拉刷新
     */
    @Override
    public void onLoadMore() {
        // Load-more is delayed by 2000 ms like refresh and shares the same firstResult counter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重新刷新数据
                RequestParams p = new RequestParams();
                // 更新firstResult，便于下一步重新获取数据
                firstResult += pageSize;
                // firstResult moves forward before the request: after the first page (0) the first
                // load-more asks for offset 20, the next one for 40.
                p.put("firstResult", String.valueOf(firstResult));
                p.put("maxResults", String.valueOf(pageSize));
                p.put("entityName", "Attendance");
                p.put("fieldNames", fieldNames);
                p.put("criteria", criteria);

                HttpUtils
                        .sendRequest("mobileApp/queryListView", p,
                                new JsonResponseHandler() {
                                    @Override
                                    public void onSuccess(String response) {
                                        if (!JsonUtils.isErrorResponse(response)) {

                                            DynamicListViewJsonEntity signList = JsonUtils
                                                    .parseListViewEntity(response);

                                            dataList = signList.getData();

                                            if (dataList.size() == 0) {
                                                Toast.makeText(
                                                        SignFragmentSearchResultActivity.this,
                                                        LocaleStrings.getString("noMore"),
                                                        Toast.LENGTH_SHORT).show();
                                                stopRefresh();
                                            } else {
                                                // This page is appended to the rows already
                                                // shown, so load-more shows rows 0–39.
                                                if (resultAdapter != null) {
                                                    // Builds a new list from the adapter's current rows
                                                    // instead of changing them in place, then assigns it
                                                    // to both dataList and the adapter.
                                                    List<Map<String, String>> all = new ArrayList<Map<String, String>>(
                                                            resultAdapter.items);
                                                    all.addAll(dataList);
                                                    dataList = all;
                                                    resultAdapter.items = dataList;
                                                } else {
                                                    // With no adapter yet, which happens after an empty
                                                    // first page, this page is shown on its own.
                                                    resultAdapter = new ResultAdapter(
                                                            SignFragmentSearchResultActivity.this,
                                                            dataList);
                                                    listView.setAdapter(resultAdapter);
                                                }
                                                resultAdapter
                                                        .notifyDataSetChanged();
                                                stopRefresh();
                                            }
                                        } else {
                                            // On an error reply the offset steps back by pageSize,
                                            // so the next load-more asks for the same page again.
                                            firstResult -= pageSize;
                                            stopRefresh();
                                        }
                                    }
                                });
            }
        }, 2000);

    }

    /**
     * 列表的适配器
     *
     */
    private class ResultAdapter extends BaseAdapter {

        // 上下文
        private Context context;
        /**
         * onLoadMore swaps this reference for the merged list before calling notifyDataSetChanged.
         */
        private List<Map<String, String>> items;

        /**
         * Parameterized Constructor
         *
         * @param context
         * @param items
         */
        public ResultAdapter(Context context, List<Map<String, String>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View parentView,
                            ViewGroup parent) {
            final ResultItemViewHolder holder;
            // Inflates the row and caches its child views in a holder only for a new view;
            // recycled views reuse the holder stored as their tag.
            if (parentView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                parentView = inflater.inflate(
                        R.layout.sign_search_result_activity_item_view, null);
                holder = new ResultItemViewHolder();
                // 创建时间
                holder.createdOnTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_created_on);

                holder.departmentTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_department);
                holder.usernameTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_username);
                holder.signInTimeTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_in_time);
                holder.signInPositionTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_in_position);
                holder.signOutTimeTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_out_time);
                holder.signOutPositionTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_out_position);
                holder.workTimeTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_work_time);
                holder.signStateTxt = (TextView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_state);
                // 签入位置地图
                holder.signInMapBtn = (ImageView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_in_position_mapBtn);
                // 签出位置地图
                holder.signOutMapBtn = (ImageView) parentView
                        .findViewById(R.id.sign_search_result_item_sign_out_position_mapBtn);

                parentView.setTag(holder);
            } else {
                holder = (ResultItemViewHolder) parentView.getTag();
                // 复用时恢复默认的状态颜色
                holder.signStateTxt.setTextColor(Color.parseColor("#FF666666"));
            }
            // Each field below is shown only if present and non-empty; otherwise its view is
            // cleared, so a recycled row shows no stale value.
            final Map<String, String> item = items.get(position);
            // 创建时间
            if (item.containsKey("createdOn")
                    && !StringUtils.isEmpty(item.get("createdOn"))) {
                // Keeps only the date part: the first 10 characters, the length of "yyyy-MM-dd".
                holder.createdOnTxt.setText(item.get("createdOn").substring(0,
                        "yyyy-MM-dd".length()));
            } else {
                holder.createdOnTxt.setText("");
            }
            // 部门
            if (item.containsKey("owningBusinessUnit")
                    && !StringUtils.isEmpty(item.get("owningBusinessUnit"))) {
                holder.departmentTxt.setText(item.get("owningBusinessUnit"));
            } else {
                holder.departmentTxt.setText("");
            }
            // 创建人
            if (item.containsKey("createdBy")
                    && !StringUtils.isEmpty(item.get("createdBy"))) {
                holder.usernameTxt.setText(item.get("createdBy"));
            } else {
                holder.usernameTxt.setText("");
            }
            // 签入时间
            if (item.containsKey("startWorkTime")
                    && !StringUtils.isEmpty(item.get("startWorkTime"))) {
                // Takes the time of day by substring(11, 16), which skips the date and one
                // separator and keeps five characters; a value shaped yyyy-MM-dd 08:45:12 gives
                // "08:45", followed by the localized minute label.
                holder.signInTimeTxt.setText(item.get("startWorkTime")
                        .substring("yyyy-MM-dd".length() + 1, "HH:mm".length()
                                + ("yyyy-MM-dd".length() + 1))
                        + LocaleStrings
                        .getString("minute"));
            } else {
                // Without a sign-in time only the minute label is shown.
                holder.signInTimeTxt
                        .setText(LocaleStrings
                                .getString("minute"));
            }
            // 签入位置
            if (item.containsKey("workOnPosition")
                    && !StringUtils.isEmpty(item.get("workOnPosition"))) {
                holder.signInPositionTxt
                        .setText(item.get("workOnPosition"));

                // The map button appears only when a position text exists, because its listener
                // passes that position name along with the stored coordinates.
                holder.signInMapBtn.setVisibility(View.VISIBLE);

            } else {
                holder.signInPositionTxt.setText("");
                //没有位置隐藏地点
                holder.signInMapBtn.setVisibility(View.GONE);
            }
            // 签出时间
            if (item.containsKey("endWorkTime")
                    && !StringUtils.isEmpty(item.get("endWorkTime"))) {
                // Same substring(11, 16) time extraction as the sign-in time.
                holder.signOutTimeTxt.setText(item.get("endWorkTime")
                        .substring("yyyy-MM-dd".length() + 1, "HH:mm".length()
                                + ("yyyy-MM-dd".length() + 1))
                        + LocaleStrings.getString("minute"));
            } else {
                holder.signOutTimeTxt.setText(LocaleStrings
                        .getString("minute"));
            }
            // 签出位置
            if (item.containsKey("workOffPosition")
                    && !StringUtils.isEmpty(item.get("workOffPosition"))) {
                holder.signOutPositionTxt.setText(item
                        .get("workOffPosition"));
                //有位置显示地点
                holder.signOutMapBtn.setVisibility(View.VISIBLE);
            } else {
                holder.signOutPositionTxt.setText("");

                holder.signOutMapBtn.setVisibility(View.GONE);
            }
            // 工作时间
            if (item.containsKey("workTime")
                    && !StringUtils.isEmpty(item.get("workTime"))) {
                // Appends the localized hour unit to the raw workTime value.
                holder.workTimeTxt
                        .setText(item.get("workTime")
                                + LocaleStrings.getString("hourUnit"));
            } else {
                holder.workTimeTxt.setText("");
            }

            // 判断正常或异常考勤状态，异常状态显示为红色
            if (item.containsKey("status")
                    && !StringUtils
                    .isEmpty(item.get("status"))
                    && item.get("status").equals(
                    LocaleStrings.getString("attendance.normal"))) {
                // The status is compared with the localized normal label; a match shows the normal
                // text from LocaleStrings with the "checkIn" argument and keeps the current color.
                holder.signStateTxt
                        .setText(LocaleStrings.getString("attendance.normal",
                                "checkIn"));
            } else {
                // Any other status, including a missing one, sets this color on the view; it stays
                // on the view through recycling, which is why the reuse branch resets it first.
                holder.signStateTxt.setTextColor(Color.parseColor("#F54A26"));
                holder.signStateTxt.setText(item.get("status"));
            }

            // 签入地图
            holder.signInMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are set again on every bind, so a recycled row's buttons always
                    // act on the current item's coordinates and position name.
                    Intent intent = new Intent();
                    intent.setClass(SignFragmentSearchResultActivity.this,
                            SignPositionMapActivity.class);

                    intent.putExtra("lngLat", item.get("workOnLngLat"));
                    intent.putExtra("pointType", "signIn");
                    intent.putExtra("pointName", item.get("workOnPosition"));
                    startActivity(intent);
                }
            });
            // 签出地图
            holder.signOutMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(SignFragmentSearchResultActivity.this,
                            SignPositionMapActivity.class);

                    intent.putExtra("lngLat", item.get("workOffLngLat"));
                    intent.putExtra("pointType", "signOut");
                    intent.putExtra("pointName", item.get("workOffPosition"));
                    startActivity(intent);
                }
            });
            // 异常考勤界面才可以进行相关的申诉
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows open the appeal screen only when this screen is abnormal-only;
                    // otherwise the click does nothing.
                    if (unnormalSearch) {
                        Intent attendanceAppealIntent = new Intent(
                                SignFragmentSearchResultActivity.this,
                                AttendanceAppealActivity.class);
                        // The whole row map is passed as the appeal data, cast to Serializable for
                        // putExtra.
                        attendanceAppealIntent.putExtra("attendanceDataMap",
                                (Serializable) item);
                        startActivity(attendanceAppealIntent);
                    }
                }
            });

            return parentView;
        }

        /**
         * Holds the child views found once per inflated row, so rebinding a recycled row skips the
         * findViewById lookups.
         */
        public class ResultItemViewHolder {

            // 创建时间
            public TextView createdOnTxt;
            public TextView departmentTxt;
            // 用户名
            public TextView usernameTxt;
            // 签入时间
            public TextView signInTimeTxt;
            // 签入位置
            public TextView signInPositionTxt;
            // 签出时间
            public TextView signOutTimeTxt;
            // 签出位置
            public TextView signOutPositionTxt;
            // 工作时间
            public TextView workTimeTxt;
            // 签到状态
            public TextView signStateTxt;
            // 签入地图
            public ImageView signInMapBtn;
            // 签出地图
            public ImageView signOutMapBtn;

        }

    }
}
