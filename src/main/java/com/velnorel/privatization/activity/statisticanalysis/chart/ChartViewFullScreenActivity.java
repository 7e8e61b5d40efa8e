/*
 * Shows one statistics report full screen, in one of three modes picked from the launching
 * Intent's extras: an assessment table, a general table report, or a graphical chart. Both table
 * modes wrap HTML in a style template and load it into the WebView, with a JavaScript bridge
 * attached. Graphical charts are drawn with AAChartView inside an inflated card. Touching a chart
 * point sends a filter request to the server, and the reply opens the matching entity list page.
 * The boolean filterRequestIdle is shared by the touch callback and the request handlers, so only
 * one filter request is in flight at a time.
 */
package com.velnorel.privatization.activity.statisticanalysis.chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAMoveOverEventMessageModel;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.FileActivity;
import com.velnorel.privatization.activity.common.FragmentsStorageActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.privatization.activity.crm.event.CalendarEventActivity;
import com.velnorel.privatization.activity.statisticanalysis.StatisticAnalysisActivity;
import com.velnorel.privatization.model.crm.ChartSuccessBean;
import com.velnorel.privatization.model.crm.ChartTableBean;
import com.velnorel.privatization.model.crm.Content;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.model.webview.DecoObject;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.chart.ChartModelBuilder;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Registers itself as the AAChartView callback, so the touch events of every chart it draws come
 * back to chartViewMoveOverEventMessage.
 */
public class ChartViewFullScreenActivity extends Activity implements AAChartView.AAChartViewCallBack {

    private TextView titleView;
    private LinearLayout chartContainer;
    private WebView webView;
    private ImageView fullScreenButton;
    /**
     * Set only in table mode; read by loadTableChart.
     */
    private ChartTableBean tableBean;
    private ChartSuccessBean successBean;
    /**
     * Chooses between the WebView table path (true) and the AAChartView path (false); it stays
     * false when the Intent lacks the extra.
     */
    private boolean isTableChart = false;
    /**
     * Chart configuration passed in with chartSuccessBean. Every supported chart type calls
     * getComponentId on it, so it must be non-null whenever the type is supported.
     */
    private Content content;
    /**
     * True when no getChartFilter request is pending. Cleared just before a request is sent and
     * set again in both onSuccess and onFailure.
     */
    private boolean filterRequestIdle = true;

    /**
     * HTML fragment, name and id of the assessment table; filled only when isTargetTableChart is
     * true.
     */
    private String targetTableValue;
    private String targetId;
    private String targetName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_view_full_screen_layout);
        titleView = (TextView) findViewById(R.id.home_page_chart_table_title_tv);
        chartContainer = (LinearLayout) findViewById(R.id.home_page_chart_table_chart_View_layout);
        webView = (WebView) findViewById(R.id.home_page_chart_table_webview);
        fullScreenButton = (ImageView) findViewById(R.id.home_page_chart_table_title_full_screen_iv);
        // The full-screen icon here works as an exit: finishing returns to the screen that opened
        // this one.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no Intent, nothing is loaded and only the empty layout shows.
        Intent intent = getIntent();
        if (intent != null) {
            isTableChart = intent.getBooleanExtra("isTableChart", false);
            if (isTableChart) { // table报表
                webView.setVisibility(View.VISIBLE);
                boolean isTargetTableChart = intent.getBooleanExtra("isTargetTableChart", false);
                if (isTargetTableChart) {
                    // 考核表
                    targetTableValue = intent.getStringExtra("targetTableValue");
                    targetId = intent.getStringExtra("targetId");
                    targetName = intent.getStringExtra("targetName");
                    loadTargetChart();
                } else {
                    tableBean = (ChartTableBean) intent.getSerializableExtra("tableSuccessBean");
                    loadTableChart();
                }
            } else { // 其他类型报表
                // The WebView stays visible only in the two table modes, so it is hidden here to
                // leave the chart container free.
                webView.setVisibility(View.GONE);
                successBean = (ChartSuccessBean) intent.getSerializableExtra("chartSuccessBean");
                content = (Content) intent.getSerializableExtra("content");
                renderChartCard();
            }
        }
    }

    /**
     * 加载考核表
     */
    private void loadTargetChart() {
        // Builds the page from the template and the passed HTML without any network call, so it
        // relies only on the three target extras read in onCreate.
        titleView.setText(targetName);
        // 渲染样式
        String styleStr = StatisticAnalysisActivity.getTableStyleTemplate(ChartViewFullScreenActivity.this);
        // String.format fills the template's format specifiers with the table HTML. The template
        // must therefore hold a single string placeholder, and any literal percent sign in it must
        // be written as %%.
        String result = String.format(styleStr, targetTableValue);

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF -8");
        settings.setJavaScriptEnabled(true);
        // Exposes a DecoObject to the page's JavaScript under the name decoObject. It carries this
        // table's id and name, so scripts in the template can call back into the app.
        webView.addJavascriptInterface(new DecoObject(ChartViewFullScreenActivity.this, targetId, targetName), "decoObject");
        // Passing null as the encoding argument makes the data be read as URL-encoded text; reload
        // is then called on the freshly loaded page.
        webView.loadData(result, "text/html; charset=UTF-8", null);
        webView.reload();
    }

    /**
     * Inflates the shared chart card, fills it with one AAChartView chosen by the report type, and
     * adds the card to chartContainer. A null bean shows a no-data message and an unknown type
     * shows an unsupported-type message. A null type adds nothing at all, so the screen stays
     * empty apart from the title.
     */
    private void renderChartCard() {

        View chartLayoutView = LayoutInflater.from(this).inflate(R.layout.new_home_page_chart_component_layout, null);
        FrameLayout mChartLayout = (FrameLayout) chartLayoutView.findViewById(R.id.new_home_page_chart_layout_data_chart);
        LinearLayout noChartLayout = (LinearLayout) chartLayoutView.findViewById(R.id.new_home_page_chart_layout_no_data_layout);
        TextView noChartView = (TextView) chartLayoutView.findViewById(R.id.new_home_page_chart_layout_no_chart_view);
        ImageView fullScreentImageView = (ImageView) chartLayoutView.findViewById(R.id.new_home_page_chart_layout_full_screen_iv);
        // The card's own full-screen icon is hidden because this screen already is the full-screen
        // view.
        fullScreentImageView.setVisibility(View.GONE);

        if (successBean != null) {
            final String type = successBean.getValue().getType();
            ArrayList<HashMap<String, Object>> result = successBean.getValue().getResult();
            String sName = successBean.getValue().getSName();
            String fieldType = successBean.getValue().getFieldType();
            titleView.setText(sName);
            if (type != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                LinearLayout mChartView = new LinearLayout(ChartViewFullScreenActivity.this);

                LinearLayout.LayoutParams mChartViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mChartView.setLayoutParams(mChartViewParams);
                mChartView.setPadding(0, 0, 0, 0);
                // All bar, grouped, stacked and ORDER types share the generic builder, which is
                // given the type and fieldType so it can pick the series layout.
                if ("BAR".equals(type) || "GROUPED_BAR".equals(type) || "BAR2".equals(type)
                        || "GROUPED_BAR2".equals(type) || "STACKED_BAR".equals(type)
                        || "STACKED_BAR2".equals(type)|| "ORDER".equals(type)) {

                    AAChartView aaChartView = new AAChartView(this);
                    aaChartView.setComponentId(content.getComponentId());
                    aaChartView.aa_drawChartWithChartModel(ChartModelBuilder.buildChartModel(type, result, content, sName, fieldType));
                    aaChartView.setLayoutParams(params);
                    aaChartView.setAAChartViewCallBack(this);
                    mChartView.addView(aaChartView);

                } else if ("PIE".equals(type)) {

                    AAChartView aaChartView = new AAChartView(this);
                    AAChartModel mAAChartModel = ChartModelBuilder.buildPieChartModel(content, sName, result);
                    // Pie and funnel charts also get the list of slice names, taken in row order
                    // from each result row's name value. That value must be a String or the cast
                    // throws. For rows [{name:"A"},{name:"B"}] the list is ["A","B"].
                    List<String> resultNames = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        String mName = (String) result.get(i).get("name");
                        resultNames.add(mName);
                    }
                    aaChartView.setResultName(resultNames);
                    aaChartView.setComponentId(content.getComponentId());
                    aaChartView.setLayoutParams(params);
                    aaChartView.aa_drawChartWithChartModel(mAAChartModel);
                    aaChartView.setAAChartViewCallBack(this);
                    mChartView.addView(aaChartView);

                } else if ("FUNNEL".equals(type)) {

                    AAChartView aaChartView = new AAChartView(this);
                    AAChartModel mAAChartModel = ChartModelBuilder.buildFunnelChartModel(content, sName, result);
                    List<String> resultNames = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        String mName = (String) result.get(i).get("name");
                        resultNames.add(mName);
                    }
                    aaChartView.setResultName(resultNames);
                    aaChartView.setComponentId(content.getComponentId());
                    aaChartView.setLayoutParams(params);
                    aaChartView.aa_drawChartWithChartModel(mAAChartModel);
                    aaChartView.setAAChartViewCallBack(this);
                    mChartView.addView(aaChartView);

                } else if ("STACKED_LINE".equals(type) || "LINE".equals(type)) {

                    AAChartView aaChartView = new AAChartView(this);
                    AAChartModel mAAChartModel = ChartModelBuilder.buildChartModel(type, result, content, sName, fieldType);
                    aaChartView.setComponentId(content.getComponentId());
                    aaChartView.setLayoutParams(params);
                    aaChartView.aa_drawChartWithChartModel(mAAChartModel);
                    aaChartView.setAAChartViewCallBack(this);
                    mChartView.addView(aaChartView);

                } else {
                    // For an unrecognised type the card still appears, with its chart area hidden
                    // and the message shown. The early return skips the code that would add an
                    // empty chart view.
                    noChartLayout.setVisibility(View.VISIBLE);
                    mChartLayout.setVisibility(View.GONE);
                    noChartView.setText(LocaleStrings.getString("notSupportThisAnalysisTypeOrNoData"));
                    chartContainer.addView(chartLayoutView);
                    return;
                }

                // Clears anything the inflated layout placed in the chart frame, so that it holds
                // only the new chart.
                mChartLayout.removeAllViews();
                mChartLayout.addView(mChartView);
                chartContainer.addView(chartLayoutView);
            }

        } else {
            // A missing success bean shows a no-data message, which differs from the
            // unsupported-type text used above.
            noChartLayout.setVisibility(View.VISIBLE);
            mChartLayout.setVisibility(View.GONE);
            noChartView.setText(LocaleStrings.getString("noDataForThisAnalysis"));
            chartContainer.addView(chartLayoutView);
        }
    }

    /**
     * Renders a general table report in the WebView. Nothing is drawn, not even the title, when
     * the bean, its type or a usable table string is missing.
     */
    private void loadTableChart() {
        if (tableBean != null) {
            final String type = tableBean.getValue().getType();
            Map<String, Object> result = tableBean.getValue().getResult();
            String table = (String) result.get("table");

            // 没有数据就不展示了
            boolean tableCanUse = true;
            // The table counts as unusable when the result has no table string or when the server
            // put its no-data text into the table HTML.
            if (StringUtils.isEmpty(table) || table.contains("此分析暂无数据")) {
                tableCanUse = false;
            }
            String portalName = tableBean.getValue().getPortalName();

            if (type != null && tableCanUse) {
                titleView.setText(portalName);
                String styleStr = StatisticAnalysisActivity.getTableStyleTemplate(ChartViewFullScreenActivity.this);
                // Same template and format rule as the assessment table: the table HTML fills the
                // template's single placeholder.
                String result2 = String.format(styleStr, table);

                WebSettings webSettings = webView.getSettings();
                webSettings.setDefaultTextEncodingName("UTF -8");
                webSettings.setJavaScriptEnabled(true);
                // Here the bridge gets the report's own id and portal name, not the target extras.
                webView.addJavascriptInterface(new DecoObject(ChartViewFullScreenActivity.this, tableBean.getId(), portalName), "decoObject");
                webView.loadData(result2, "text/html; charset=UTF-8", null);
                webView.reload();
            }
        }
    }

    @Override
    public void chartViewDidFinishLoad(AAChartView aaChartView) {

    }

    /**
     * Called by AAChartView when a chart item is touched. It logs the event details, then starts a
     * filter request unless the event has no component id or an earlier request has not finished.
     */
    @Override
    public void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel compoentModel) {
        String dsKey = compoentModel.componentId;
        String category = compoentModel.category;
        String name = compoentModel.name;

        LinkedTreeMap offset = compoentModel.offset;
        Double index = compoentModel.index;
        Double dX = compoentModel.x;
        Double dY = compoentModel.y;
        // offset is turned into a string directly, so this line needs a non-null offset in every
        // event.
        LogUtils.log("AAMoveOverEventMessageModel", "category ：" + category + " name ：" + name + " index ：" + index + " x ：" + dX + " y ：" + dY + " offset ：" + offset.toString());

        // 上一次过滤请求结束前不再发起新的请求
        if (dsKey != null && filterRequestIdle) {
            // The flag is cleared before the request starts, so touches that arrive while it is
            // pending are dropped rather than queued.
            filterRequestIdle = false;
            // The touched category is sent as the item key and the series name as the chart name.
            requestChartFilter(dsKey, category, name);
        }
    }


    /**
     * 请求图表点击项对应的过滤条件，并跳转到实体页面
     *
     * @param dsKey  图表组件id
     * @param key    点击的具体项目
     * @param dsName 图表名称
     */
    private void requestChartFilter(String dsKey, final String key, final String dsName) {
        // Posts the component id, clicked key and chart name to getChartFilter. The reply is
        // expected to be {"success":{"entity":...,"filter":...}}. A reply without a success key,
        // or one that is not JSON, is ignored with no message.
        RequestParams params = new RequestParams();
        params.add("id", dsKey);
        params.add("name", key);
        params.add("sName", dsName);

        HttpUtils.postRequest("mobileHome/getChartFilter", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.log("getChartFilter", response);
                // The flag is reset first, so an error reply or an exception in the parsing below
                // still leaves the next touch able to send a request.
                filterRequestIdle = true;
                if (JsonUtils.hasError(response)) {
                    String errorMessage = JsonUtils.getErrorMessage(response);
                    Toast.makeText(ChartViewFullScreenActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    filterRequestIdle = true;
                } else {
                    if (JsonUtils.isJson(response)) {
                        if (JsonUtils.hasKey(response, "success")) {
                            Map<String, Map<String, String>> map = JsonUtils.fromJson(response,
                                    new TypeToken<Map<String, Map<String, String>>>() {
                                    });
                            Map<String, String> result = map.get("success");

                            Content content = new Content();
                            content.setEntityName(result.get("entity"));
                            content.setFilterSql(result.get("filter"));
                            // The filter's display name joins the chart name and the key with a
                            // hyphen. For chart name "Sales" and key "East" it is "Sales-East".
                            content.setName(dsName+"-"+key);
                            // Always opens with the SQL filter, so the target list is narrowed to
                            // the touched item.
                            openEntityPage(content, true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                super.onFailure(arg0, arg1, arg2, arg3);
                filterRequestIdle = true;
            }
        });
    }

    /**
     * 跳转到实体对应的页面
     *
     * @param content      实体对象
     * @param openWithSQL 是否带SQL过滤条件跳转，true：是，false：否
     */
    private void openEntityPage(final Content content, boolean openWithSQL) {
        // Maps an entity name to the screen that lists it. Account and Contact are handled on
        // their own and return early. Every other name falls through to the shared step that adds
        // the filter extras and starts the activity.
        String entityName = content.getEntityName();
        Intent intent;
        // With a filter, accounts and contacts share one list activity that takes the filter SQL,
        // the display name and the entity name. Without a filter they go through the privilege
        // check instead.
        if ("Account".equals(entityName) || "Contact".equals(entityName)) {
            //客户,联系人列表
            if (openWithSQL) {
                intent = new Intent(this, AccountOrContactListActivity.class);
                intent.putExtra("homeFilterSql", content.getFilterSql());
                intent.putExtra("homeFilterName", content.getName());
                intent.putExtra("entityName", entityName);
                startActivity(intent);
            } else {
                // 如果是联系人的话需要判断权限
                openEntityListWithPrivilege(entityName);
            }
            // Returns here so the shared tail below cannot start a second activity for Account or
            // Contact.
            return;
        } else if ("Document".equals(entityName)) {
            //文档
            intent = new Intent(this, FileActivity.class);
        } else if ("Fresh".equals(entityName)) {
            //动态
            intent = new Intent(this, MainWorkActivity.class);
            intent.putExtra("fragment", "Fresh");
        } else if ("Activity".equals(entityName)) {
            //活动
            intent = new Intent(this, MainWorkActivity.class);
            intent.putExtra("fragment", "EventListInformation");
        } else if ("Task".equals(entityName) || "Approval".equals(entityName)) {
            //审批,任务
            intent = new Intent(this, MainWorkActivity.class);
            intent.putExtra("fragment", entityName);
        } else if ("AccountPool".equals(entityName)) {
            //公海
            intent = new Intent(this, CRMActivity.class);
            intent.putExtra("entityName", "AccountPool");
        } else if ("Attendance".equals(entityName)) {
            //签到
            intent = new Intent(this, FragmentsStorageActivity.class);
            intent.putExtra("flag", "2");
        } else if ("User".equals(entityName)) {
            //员工
            intent = new Intent(this, FragmentsStorageActivity.class);
            intent.putExtra("flag", "3");
        } else if ("Notification".equals(entityName)) {
            //消息提醒,打开我的消息
            intent = new Intent(this, MyMessageActivity.class);
        } else if ("EventCalendar".equals(entityName)) {
            //日程
            intent = new Intent(this, CalendarEventActivity.class);
        } else {
            // Any entity name not matched above is treated as a custom entity and passed on by
            // name. For example, a name like "Order" opens CustomizeActivity with entityName
            // "Order".
            intent = new Intent(this, CustomizeActivity.class);
            intent.putExtra("entityName", entityName);
        }

        //带参数,需要填充参数
        if (openWithSQL) {
            // These are the same extra keys the Account/Contact branch uses, so every list screen
            // receives the filter in one form.
            intent.putExtra("homeFilterSql", content.getFilterSql());
            intent.putExtra("homeFilterName", content.getName());
        }

        // Starts the screen without finishing this one, so Back returns to the full-screen chart.
        startActivity(intent);
    }

    /**
     * Asks the server whether the user may read contacts, then opens the account or contact list
     * in CRMActivity and passes the answer along. No failure handler is overridden, so a failed
     * request opens nothing.
     */
    private void openEntityListWithPrivilege(final String entityName) {
        List<Integer> findPrivConditionList = new ArrayList<>();
        findPrivConditionList.add(Privileges.READ_CONTACT.getCode());


        RequestParams params = new RequestParams();
        // The privilege codes go as a JSON array in one pCodeList parameter. Here the list holds
        // only the READ_CONTACT code.
        params.put("pCodeList", JsonUtils.toJson(findPrivConditionList));
        HttpUtils.postRequest("mobileApp/checkPrivileges", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                if (JsonUtils.hasError(result)) {
                    String errorMsg = JsonUtils.getErrorMessageOrDefault(result, "");
                    Toast.makeText(ChartViewFullScreenActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                } else if (JsonUtils.isJson(result)) {
                    Map<Integer, Boolean> retMap = JsonUtils.fromJson(result,
                            new TypeToken<Map<Integer, Boolean>>() {
                            });
                    boolean isReadContact = false;
                    // isReadContact stays false when the reply cannot be parsed into a map. When a
                    // map is returned, the lookup unboxes the value and so needs the entry to be
                    // present.
                    if (retMap != null) {
                        isReadContact = retMap.get(602).booleanValue();
                    }

                    // The account list opens whatever the answer, and only carries the
                    // contact-read flag with it.
                    if ("Account".equals(entityName)) {
                        // 客户列表
                        Intent intent = new Intent(ChartViewFullScreenActivity.this, CRMActivity.class);
                        intent.putExtra("flag", "client");
                        intent.putExtra("isReadContact", isReadContact);
                        startActivity(intent);
                    } else if ("Contact".equals(entityName)) {
                        // 如果没有联系人读取权限
                        if (!isReadContact) {
                            // Without read permission the contact list is not opened at all; a
                            // localized toast is shown instead.
                            Toast.makeText(ChartViewFullScreenActivity.this, LocaleStrings.getString("noPrivilegeOperation"), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ChartViewFullScreenActivity.this, CRMActivity.class);
                            intent.putExtra("flag", "contacter");
                            intent.putExtra("isReadContact", isReadContact);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

}
