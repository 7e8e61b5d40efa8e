package com.velnorel.privatization.activity.common;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment with two lists, contacts in a flat XListView and accounts in an XExpandableListView
 * whose groups expand to show each account's contacts. Both pull-down and load-more callbacks
 * choose a request by sortMode and filterMode, then post it to "mobileApp/queryListView".
 */
public class AccountContactListFragment extends Fragment implements XExpandableListView.XExpandableListViewListener,
        XListView.XListViewListener {

    /* 当前子界面的名称：Account、Contact */
    private String currentEntity = contactEntityName;

    private CRMActivity activity;

    /* -------------------- 联系人相关变量 -------------------- */
    private int pageOffset = 0;
    private int pageSize = 20;
    /**
     * Static so the instance field currentEntity can take it as its initial value; instance fields
     * are set up before the constructor runs, and a static field is already set when that happens.
     */
    private static String contactEntityName = "Contact";
    /**
     * Field names are joined with "@@@". loadContacts and the name comparator rely on
     * "contactName" being among them.
     */
    private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
    private TextView contactTabText;
    private ImageView searchButton;
    private XListView contactListView;
    private DynamicListViewAdapter contactAdapter; // contactList数据适配器
    private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();// 接收人为 key-value 数据
    private RequestParams contactFilterParams = new RequestParams();// 用于筛选
    /**
     * Keyed by accountId. AccountClickListener reads it to decide whether a group can expand, so
     * every account shown should have an entry here.
     */
    private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();
    private RequestParams contactSearchParams = new RequestParams();
    private RequestParams contactQueryParams2 = new RequestParams();
    private String contactFilterName = "";

    /* -------------------- 客户相关变量 -------------------- */
    private int firstResultIndex = 0;
    private int accountPageSize2 = 20; // 服务器默认返回数据量
    private static String accountEntityName = "Account";
    /**
     * Uses the same "@@@" joining as contactFieldNames. "owningHighSea" is also used in the
     * criteria built in onAccountPullDown.
     */
    private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";
    private XExpandableListView accountListView;
    private AccountListAdapter accountAdapter; // accountList数据适配器
    private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();// 客户 key-value 数据
    private RequestParams accountFilterParams = new RequestParams();// 用于筛选
    private RequestParams accountSearchParams = new RequestParams();
    private RequestParams accountQueryParams2 = new RequestParams();
    private TextView headerText;

    /* -------------------- 排序与筛选 -------------------- */
    private String sortMode = "sortByName";
    private String filterMode = "";
    /**
     * Only matters while sortMode is "sortByName" and filterMode is "quickCodeFilter". It chooses
     * contactFilterParams or accountFilterParams when true, and the QueryParams2 objects
     * otherwise.
     */
    private boolean filterApplied = false;
    private int filterStartIndex = 0;
    private int filterPageSize = 20;
    private int highSeaStartIndex = 0;

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the fragment. The
     * postDelayed callbacks then run there and may touch the list views.
     */
    private Handler handler = new Handler();

    private ViewPager viewPager;

    class ViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showSortMenu(v);
        }
    }

    /*
     * ViewPage适配器
     */
    class CustomizedPageAdapter extends PagerAdapter {
        /**
         * Stays null when the constructor gets a null or empty list. getCount then throws, so
         * callers must pass at least one view.
         */
        List<View> pageViews = null;

        public CustomizedPageAdapter(List<View> views) {
            if (views == null || views.size() == 0) {
                LogUtils.debug("CustomizedPageAdapter", "Init error, no views!");
            } else {
                pageViews = views;
            }
        }

        public int getCount() {
            return pageViews.size();
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough here.
         */
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        /**
         * Removes the view that instantiateItem added at the same position. The views are kept in
         * pageViews and reused, not rebuilt.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));

            super.destroyItem(container, position, object);
        }
    }

    /*
     * 点击客户事件监听器
     */

    class AccountClickListener implements ItemClickListener {

        @Override
        public void onClick(View v, Map<String, String> item) {
            // The group position is the item's index in accountData. This holds only while the
            // adapter was given that same list, in the same order, by setData.
            int index = accountData.indexOf(item);
            // 判断关联是否有联系人
            List<Map<String, String>> relatedContacts = contactsByAccount.get(item.get("accountId"));
            if (relatedContacts.size() > 0) {
                if (accountListView.isGroupExpanded(index)) {
                    accountListView.collapseGroup(index);
                } else {
                    accountListView.expandGroup(index);
                }
            } else {
                ToastUtils.showToast(v.getContext(), LocaleStrings.getString("noRelatedContact"));
            }
        }

    }

    /* -------------------- 联系人相关方法 -------------------- */
    // 联系人下拉刷新，网络取数据
    @Override
    public void onContactPullDown() {
        // The 2000 ms delay keeps the pull-down indicator visible before the request goes out.
        // Each branch returns, so only one request is sent per gesture, checked in order:
        // quick-code filter, then time sort, then name sort, then customersFilter.
        handler.postDelayed(new Runnable() {

            public void run() {
                // 如果刚刚进行了筛选动作
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        // firstResult is removed before put so the reset offset 0 is the only
                        // value sent.
                        contactFilterParams.remove("firstResult");
                        pageOffset = 0;
                        contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                        loadContacts(contactFilterParams, true, false);
                        return;
                    } else {
                        if (contactQueryParams2.has("criteria")) {
                            contactQueryParams2.remove("firstResult");
                            filterStartIndex = 0;
                            contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
                            loadContacts(contactQueryParams2, true, false);
                            return;
                        }
                    }
                }
                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    // All five keys mean the time-sort request was already built. In that case
                    // only the offset is reset and the stored criteria are reused.
                    if (contactSearchParams.has("criteria") && contactSearchParams.has("entityName")
                            && contactSearchParams.has("fieldNames") && contactSearchParams.has("firstResult")
                            && contactSearchParams.has("maxResults")) {
                        // 已有排序参数，从头加载
                        contactSearchParams.remove("firstResult");
                        accountStartIndex = 0;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        loadContacts(contactSearchParams, false, false);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountStartIndex = 0;

                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
                        contactSearchParams.put("entityName", contactEntityName);
                        contactSearchParams.put("fieldNames", contactFieldNames);

                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                // Sent with needsort false because the server's "order by
                                // modifiedOn desc" sets the order; sorting by name on the client
                                // would undo it.
                                contactSearchParams.put("criteria", " (1=1) order by modifiedOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by modifiedOn desc");
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by createdOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by createdOn desc");
                            }
                        }
                        loadContacts(contactSearchParams, false, false);
                        return;
                    }
                }
                // Name sort re-sorts on the client with FieldComparator("contactName"), since
                // needsort is true.
                if ("sortByName".equals(sortMode)) {
                    contactFilterParams.remove("firstResult");
                    // 首次加载
                    pageOffset = 0;
                    contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                    loadContacts(contactFilterParams, true, false);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageContacts(false);
                    return;
                }
            }
        }, 2000);
    }

    // 加载完数据之后，取消"加载中"
    private void finishContactRefresh() {
        contactListView.stopRefresh();
        contactListView.stopLoadMore();
        contactListView.setRefreshTime(DateUtils2.formatDate(new Date()));
    }

    // 联系人上拉加载更多，网络取数据
    @Override
    public void onContactLoadMore() {
        handler.postDelayed(new Runnable() {
            public void run() {
                // Load-more follows the same branch order as pull-down, but moves the matching
                // offset forward by one page instead of resetting it. For example, firstResult
                // goes 0, 20, 40 with pageSize 20.
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        // The offset grows before the request. A failed or empty response does not
                        // roll it back, so the next load-more asks for the page after it.
                        pageOffset += pageSize;
                        contactFilterParams.remove("firstResult");
                        contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                        loadContacts(contactFilterParams, true, true);
                        return;
                    } else {
                        if (contactQueryParams2.has("criteria")) {
                            filterStartIndex += filterPageSize;
                            contactQueryParams2.remove("firstResult");
                            contactQueryParams2.put("firstResult", String.valueOf(filterStartIndex));
                            loadContacts(contactQueryParams2, true, true);
                            return;
                        }
                    }
                }
                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    if (contactSearchParams.has("criteria") && contactSearchParams.has("entityName")
                            && contactSearchParams.has("fieldNames") && contactSearchParams.has("firstResult")
                            && contactSearchParams.has("maxResults")) {
                        // 已有排序参数，加载下一页
                        contactSearchParams.remove("firstResult");
                        accountStartIndex += accountListPageSize;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        loadContacts(contactSearchParams, false, true);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountStartIndex = 0;
                        contactSearchParams.put("firstResult", String.valueOf(accountStartIndex));
                        contactSearchParams.put("maxResults", String.valueOf(accountListPageSize));
                        contactSearchParams.put("entityName", contactEntityName);
                        contactSearchParams.put("fieldNames", contactFieldNames);

                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by modifiedOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by modifiedOn desc");
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(contactFilterName)) {
                                contactSearchParams.put("criteria", " (1=1) order by createdOn desc");
                            } else {
                                contactSearchParams.put("criteria", getCurrentCriteria()
                                        + " and (1=1) order by createdOn desc");
                            }
                        }
                        loadContacts(contactSearchParams, false, true);
                        return;
                    }
                }
                if ("sortByName".equals(sortMode)) {
                    pageOffset += pageSize;
                    contactFilterParams.remove("firstResult");
                    contactFilterParams.put("firstResult", String.valueOf(pageOffset));
                    loadContacts(contactFilterParams, true, true);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageContacts(true);
                    return;
                }
            }
        }, 2000);
    }

    // 网络取得联系人列表数据
    private void loadContacts(RequestParams params, final boolean needsort, final boolean isLoadMore) {
        HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 检查是否返回了错误
                if (JsonUtils.isErrorResponse(new String(response))) {
                    // 显示返回的错误消息
                    ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
                } else {
                    // 转换为接收人实体对象
                    DynamicListViewJsonEntity jsonObject = parseContactList(new String(response));

                    if (jsonObject != null && jsonObject.getData() != null) {

                        // An empty page shows "noMore" but still falls through. On refresh it
                        // replaces the list with the empty page.
                        if(jsonObject.getData().size() < 1){
                            ToastUtils.showToast(getActivity(),LocaleStrings.getString("noMore"));
                        }
                        // 选择加载更多还是下拉刷新的listview显示效果
                        if (jsonObject.getData().size() < 20) {
                            contactListView.disableLoadMore();
                        } else {
                            contactListView.enableLoadMore();
                        }
                        if (isLoadMore) {
                            // 本页面联系人加载更多
                            // 加载数据进入contactData
                            contactData.addAll(jsonObject.getData());

                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(contactData, new FieldComparator("contactName"));
                            }
                            // 设置adapter数据 notify data changed
                            contactAdapter.setNewData(contactData);

                            finishContactRefresh();
                            if (jsonObject.getData().size() < pageSize) {
                                contactListView.disableLoadMore();
                            }
                        } else {
                            // 本页面联系人下拉刷新
                            ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));

                            // 直接替代 contactData
                            contactData = jsonObject.getData();

                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(contactData, new FieldComparator("contactName"));
                            }
                            // 设置adapter数据 notify data changed
                            contactAdapter.setNewData(contactData);

                            finishContactRefresh();
                            // 判断是否还有更多数据
                            if (jsonObject.getData().size() == pageSize) {
                                contactListView.enableLoadMore();
                            }
                        }
                    } else {
                        // 本页返回无数据
                        ToastUtils.showToast(activity, LocaleStrings.getString("temporarilyNoData"));
                    }
                }
            }
        });
    }

    /* -------------------- 客户相关方法 -------------------- */
    private int accountStartIndex = 0;
    private int accountListPageSize = 20;
    private int accountSortOffset = 0;
    private int accountPageSize = 20; // 服务器默认返回数据量

    private String accountFilterName = "";

    // 客户下拉刷新，网络取数据
    @Override
    public void onAccountPullDown() {
        handler.postDelayed(new Runnable() {

            public void run() {
                // 如果刚刚进行了筛选动作
                if ("sortByName".equals(sortMode) && "quickCodeFilter".equals(filterMode)) {
                    if (filterApplied) {
                        accountFilterParams.remove("firstResult");
                        firstResultIndex = 0;
                        accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
                        loadAccounts(accountFilterParams, true, false);
                        return;
                    } else {
                        if (accountQueryParams2.has("criteria")) {
                            accountQueryParams2.remove("firstResult");
                            highSeaStartIndex = 0;
                            accountQueryParams2.put("firstResult", String.valueOf(highSeaStartIndex));
                            loadAccounts(accountQueryParams2, true, false);
                            return;
                        }
                    }
                }

                if ("sortByCreatedOn".equals(sortMode) || "sortByLastTime".equals(sortMode)) {
                    if (accountSearchParams.has("criteria") && accountSearchParams.has("entityName")
                            && accountSearchParams.has("fieldNames") && accountSearchParams.has("firstResult")
                            && accountSearchParams.has("maxResults")) {
                        // 已有排序参数，从头加载
                        accountSearchParams.remove("firstResult");
                        accountSortOffset = 0;
                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
                        loadAccounts(accountSearchParams, false, false);
                        return;
                    } else {
                        // 这是刚刚切换了排序，并且是第一次点击这个排序进行加载数据
                        accountSortOffset = 0;

                        accountSearchParams.put("firstResult", String.valueOf(accountSortOffset));
                        accountSearchParams.put("maxResults", String.valueOf(accountPageSize));
                        accountSearchParams.put("entityName", accountEntityName);
                        accountSearchParams.put("fieldNames", accountFieldNames);

                        if ("sortByLastTime".equals(sortMode)) {
                            // 加入 最后更新时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(accountFilterName)) {
                                String suffix = "";
                                // When accountFilter is the localized "newAccountWeek" text, no
                                // high-sea condition is added. Any other value limits results to
                                // accounts with "owningHighSea { is null }". Because the check
                                // compares against a localized string, it depends on the current
                                // locale's text.
                                if (LocaleStrings.getString("newAccountWeek").equals(accountFilter)) {
                                    suffix = " (1=1) order by modifiedOn desc";
                                } else {
                                    suffix = " owningHighSea { is null } order by modifiedOn desc";
                                }
                                accountSearchParams.put("criteria", suffix);
                            } else {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(accountFilter)) {
                                    suffix = " and (1=1) order by modifiedOn desc";
                                } else {
                                    suffix = " and owningHighSea { is null } order by modifiedOn desc";
                                }
                                // The suffix starts with " and", so the prefix must be a complete
                                // condition with no trailing conjunction.
                                accountSearchParams.put("criteria", getCurrentCriteria() + suffix);
                            }
                        } else if ("sortByCreatedOn".equals(sortMode)) {
                            // 加入 创建时间 排序的标准
                            if (getCurrentCriteria() == null || "".equals(getCurrentCriteria())
                                    || "".equals(accountFilterName)) {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(accountFilter)) {
                                    suffix = " (1=1) order by createdOn desc";
                                } else {
                                    suffix = " owningHighSea { is null } order by createdOn desc";
                                }
                                accountSearchParams.put("criteria", suffix);
                            } else {
                                String suffix = "";
                                if (LocaleStrings.getString("newAccountWeek").equals(accountFilter)) {
                                    suffix = " and (1=1) order by createdOn desc";
                                } else {
                                    suffix = " and owningHighSea { is null } order by createdOn desc";
                                }
                                accountSearchParams.put("criteria", getCurrentCriteria() + suffix);
                            }
                        }
                        loadAccounts(accountSearchParams, false, false);
                        return;
                    }
                }
                if ("sortByName".equals(sortMode)) {
                    accountFilterParams.remove("firstResult");
                    // 首次加载
                    firstResultIndex = 0;
                    accountFilterParams.put("firstResult", String.valueOf(firstResultIndex));
                    loadAccounts(accountFilterParams, true, false);
                    return;
                }
                if ("customersFilter".equals(sortMode)) {
                    pageAccounts(false);
                    return;
                }

            }
        }, 2000);
    }

    /**
     * Read by loadAccounts and the criteria builders. It compares against LocaleStrings
     * "newAccountWeek", so it must hold the localized text, not a key.
     */
    private String accountFilter = "";

    // 网络取得客户列表数据
    private void loadAccounts(RequestParams params, final boolean needsort, final boolean isLoadMore) {
        // 公海的打开方式
        if (LocaleStrings.getString("newAccountWeek").equals(accountFilter)) {
            // 加上到params中
            params.put("isFilteringHighSeasForAccount", Boolean.valueOf(false));
        } else {
            // 加上到params中
            params.put("isFilteringHighSeasForAccount", Boolean.valueOf(true));
        }

        HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 检查是否返回了错误
                if (JsonUtils.isErrorResponse(new String(response))) {
                    // 显示返回的错误消息
                    ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
                } else {
                    // 转换为客户实体对象
                    DynamicAccountExpandableListViewJsonEntity jsonObject = parseAccountList(new String(response));

                    if (jsonObject != null && jsonObject.getData() != null) {

                        if(jsonObject.getData().size()<1){
                            ToastUtils.showToast(getActivity(),LocaleStrings.getString("noMore"));
                        }
                        // 选择加载更多还是下拉刷新的listview显示效果
                        if (jsonObject.getData().size() < 20) {
                            accountListView.disableLoadMore();
                        } else {
                            accountListView.enableLoadMore();
                        }

                        if (isLoadMore) {
                            // 本页面客户加载更多
                            // 加载数据进入accountData中
                            accountData.addAll(jsonObject.getData());
                            // putAll keeps contacts from earlier pages and replaces those whose
                            // accountId appears again, so the expand check still works for rows
                            // loaded earlier.
                            contactsByAccount.putAll(jsonObject.getContacts());
                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(accountData, new FieldComparator("accountName"));
                            }
                            // 设置adapter数据 notify data changed
                            accountAdapter.setData(accountData, contactsByAccount);

                            stopRefreshing();
                            // accountPageSize2 is 20, the same threshold as the fixed 20 check
                            // above.
                            if (jsonObject.getData().size() < accountPageSize2) {
                                accountListView.disableLoadMore();
                            }
                        } else {
                            // 本页面客户下拉刷新
                            ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));

                            // 直接替代 accountData
                            accountData = jsonObject.getData();
                            // 根据需要进行进行排序
                            if (needsort) {
                                Collections.sort(accountData, new FieldComparator("accountName"));
                            }
                            // 设置adapter数据 notify data changed
                            accountAdapter.setData(accountData, jsonObject.getContacts());

                            stopRefreshing();
                            // 判断是否还有更多数据
                            if (jsonObject.getData().size() == accountPageSize2) {
                                accountListView.enableLoadMore();
                            }
                        }
                    } else {
                        // 本页返回无数据
                        ToastUtils.showToast(activity, LocaleStrings.getString("temporarilyNoData"));
                    }
                }
            }
        });
    }

}
