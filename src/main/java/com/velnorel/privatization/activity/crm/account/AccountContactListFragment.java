/*
 * Shows the contacts of an account as a list inside a page, with row buttons for calling or
 * texting, mapping the address, opening a QQ chat and sending email. createContentView inflates
 * the list and starts loadContactLayoutConfig, which asks the server for a customizable row layout
 * and then, whether that succeeds or not, calls loadContactList to fetch up to 500 rows.
 * loadContactList builds the adapter, wires item and button clicks, restores the saved scroll
 * position and posts the record count on EventBus. Row buttons check fieldList, filled by that
 * response, to see whether a field may be read before acting on it. Phone actions build a menu
 * from the row's numbers and send calls through a server dial request.
 */
package com.velnorel.privatization.activity.crm.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OnMenuItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.OnItemViewClickListener;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Row;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.HomeEventNumber;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * The list view, root view, adapter, row data, requested field string and phone menu state are
 * static, so every instance of this fragment shares them and the last instance to load replaces
 * them.
 */
public class AccountContactListFragment extends BaseListFragment {

    private static XListView contactListView;
    private static View contactListRootView;

    private static String entityName = "Contact";
    /**
     * Field names requested from queryListView, joined by "@@@"; loadContactLayoutConfig appends
     * "@@@" plus each layout cell's name so the rows carry the values the layout section displays.
     */
    private static String fieldNames = "contactName@@@accountId@@@jobTitle@@@mobilePhone@@@phone@@@email@@@birthday@@@address@@@QQ@@@weibo@@@city";
    private static List<Map<String, String>> contactDataList;
    private static DynamicListViewAdapter contactListAdapter;
    private static String defaultActivityEntityName = "Activity";

    /**
     * Preferences file named after the module key plus "-firstPosition"; it holds the first
     * visible row under the key "firstPosition", so the scroll position outlasts recreation of the
     * view.
     */
    private SharedPreferences positionPreferences;
    private SharedPreferences.Editor positionPreferencesEditor;

    private static int firstResultIndex = 0;
    /**
     * Page size for the single list query; loadContactList always asks from index 0 and
     * pull-to-load is disabled, so at most this many contacts are shown.
     */
    private static int maxResults = 500;

    /**
     * Built fresh on each call button tap: the map keys are "phoneCall" or "phoneSms" followed by
     * the index of the number in the split array, and the labels are the menu texts in display
     * order.
     */
    private static Map<String, String> phoneActionMap = null;
    private static ArrayList<String> phoneActionLabels = null;

    /**
     * Number of rows in the last list response; it drives stopLoadMore, the no-data tip and the
     * counts posted on EventBus.
     */
    private static int contactCount = 0;

    /**
     * Set only when the layout response has at least one row; hasLayoutSection then makes each
     * list row go through bindLayoutSection.
     */
    private CustomizableLayoutSection layoutSection;
    private boolean hasLayoutSection = false;
    private int firstVisiblePosition = 0;

    /**
     * Field metadata from the list response; isFieldReadable scans it, so the row button handlers
     * depend on a list query having completed.
     */
    private ArrayList<ListViewField> fieldList;

    public AccountContactListFragment(Context context, String entityName, String defaultActivityEntityName) {
        super(context, entityName, defaultActivityEntityName);
    }

    public AccountContactListFragment() {
    }

    @Override
    public void onResumeView() {
    }

    @Override
    public void onPauseView() {
    }

    @Override
    public View createContentView() {

        // The stored position is read or reset before the list loads, so loadContactList can
        // restore it once the adapter is set.
        positionPreferences = getPageContext().getSharedPreferences(getModuleKey() + "-firstPosition", Context.MODE_PRIVATE);
        positionPreferencesEditor = positionPreferences.edit();

        // shouldResetPosition comes from BaseListFragment; when it is true the saved position is
        // overwritten with 0 and no restore happens later.
        if (shouldResetPosition()) {
            positionPreferencesEditor.putInt("firstPosition", 0);
            positionPreferencesEditor.commit();

            this.firstVisiblePosition = 0;

        } else {
            this.firstVisiblePosition = positionPreferences.getInt("firstPosition", 0);
        }

        // Inflated with no parent; the data arrives asynchronously, so the returned view stays
        // empty until loadContactList sets the adapter.
        contactListRootView = LayoutInflater.from(getPageContext()).inflate(
                R.layout.account_home_page_activity_contact_list_layout_view, null);
        contactListView = (XListView) contactListRootView
                .findViewById(R.id.account_home_page_activity_contact_listview);
        contactListView.setDividerHeight(0);
        // Pull refresh and pull load are both turned off, because the whole list comes from one
        // request.
        contactListView.setPullRefreshEnable(false);
        contactListView.setPullLoadEnable(false);

        // The layout request runs first and itself calls loadContactList, because the list query
        // needs the field names that the layout adds.
        loadContactLayoutConfig();

        return contactListRootView;
    }

    /**
     * Asks queryCustomizableListView for the contact entity's layout with maxResults 1, then
     * continues to loadContactList whether the response is valid, reports an error or layoutError,
     * or the request fails; only a valid response with rows sets the layout section.
     */
    protected void loadContactLayoutConfig() {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("criteria", " (1=1) order by createdOn desc");
        params.put("firstResult", 0);
        params.put("maxResults", 1);

        HttpUtils.sendRequest("mobileApp/queryCustomizableListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.log("response:", response);
                        // An invalid, erroneous or layoutError response skips the layout and loads
                        // the list with the plain field names.
                        if (!JsonUtils.isValidJson(response) || JsonUtils.hasError(response) ||
                                JsonUtils.containsKey(response, "layoutError")) {
                            loadContactList();
                        } else {

                            String fieldNamesInCellStr = "";
                            CustomizableLayoutSection layoutSection = JsonUtils.parseCustomizableListView(response).getSection();
                            // Example: layout rows [[title, email], [city]] append
                            // "@@@title@@@email@@@city" to fieldNames and set hasLayoutSection to
                            // true.
                            if (layoutSection != null && layoutSection.getRows() != null &&
                                    layoutSection.getRows().size() > 0) {
                                for (Row sectionRow : layoutSection.getRows()) {
                                    for (Cell sectionCell : sectionRow.getCells()) {
                                        fieldNamesInCellStr += "@@@" + sectionCell.getName();
                                    }
                                }
                                hasLayoutSection = true;
                                AccountContactListFragment.this.layoutSection = layoutSection;
                                // fieldNames is static, so the appended text stays with the class
                                // for later loads.
                                AccountContactListFragment.fieldNames += fieldNamesInCellStr;
                            }

                            loadContactList();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The default failure handling runs first, then the list loads without a
                        // layout section.
                        loadContactList();
                    }
                }
        );
    }

    /**
     * Queries queryListView for up to maxResults contacts matching getCriteria, with isShowField
     * set so the response carries field metadata, and builds the whole list UI from the reply.
     */
    private void loadContactList() {
        RequestParams params = new RequestParams();
        // Reset to 0 on each load; this fragment never asks for a later page.
        firstResultIndex = 0;
        params.put("firstResult", firstResultIndex);
        params.put("maxResults", maxResults);
        params.put("entityName", entityName);
        params.put("fieldNames", fieldNames);
        params.put("criteria", getCriteria());
        params.put("isShowField", "true");

        HttpUtils.sendRequest("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d("AsyncHttpClient", response);

                        // An error response shows its message and stops here, leaving the list,
                        // counts and EventBus posts unchanged.
                        if (JsonUtils.hasError(response)) {
                            Toast.makeText(
                                    AccountContactListFragment.this.getPageContext(),
                                    JsonUtils.getErrorMessage(response, ""),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        DynamicListViewJsonEntity json = JsonUtils
                                .parseDynamicListView(response);

                        // contactCount, contactDataList and fieldList all come from this one
                        // parsed response, so the button handlers and count events match the rows
                        // shown.
                        contactCount = json.getData().size();

                        AccountContactListFragment.contactDataList = (ArrayList<Map<String, String>>) json
                                .getData();

                        fieldList = (ArrayList<ListViewField>) json.getFieldList();

                        // Fewer rows than maxResults means the server had no more, e.g. 37 rows
                        // against 500.
                        if (contactCount < maxResults) {
                            contactListView.stopLoadMore();
                        }

                        OnGetViewListener onGetViewListener = new OnGetViewListener() {

                            @Override
                            public void onGetView(int position, View convertView, ViewGroup parent,
                                                  Map<String, String> rowData) {

                                // Rows are rebuilt from the layout only when a layout section was
                                // loaded; otherwise the item layout is left as the adapter bound
                                // it.
                                if (hasLayoutSection) {
                                    bindLayoutSection(convertView, rowData);
                                }
                            }
                        };

                        // Sorted by contactName before the adapter is created from json, so rows
                        // appear in contactName order.
                        Collections.sort(json.getData(), new FieldComparator(
                                "contactName"));

                        // The "AccountHomePageDLV$" prefix also appears in the control keys of
                        // setItemControlClicks and in the layout section view id read by
                        // bindLayoutSection.
                        AccountContactListFragment.contactListAdapter = new DynamicListViewAdapter(
                                AccountContactListFragment.this.getPageContext(), json,
                                "AccountHomePageDLV$",
                                R.layout.account_home_page_activity_contact_listview_item_layout,
                                "", "");
                        AccountContactListFragment.contactListAdapter.setOnGetViewListener(onGetViewListener);
                        setItemControlClicks(contactListAdapter);
                        AccountContactListFragment.contactListAdapter.setOnItemClickListener(new OnItemViewClickListener() {

                            @Override
                            public void onClick(View v,
                                                Map<String, String> tag) {

                                // The row map carries the account id under "accountId-value" and
                                // the text used as the account name under "accountId"; both go to
                                // the contact page, which opens read-only.
                                String contactId = tag.get("contactId");
                                String contactName = tag.get("contactName");
                                String accountId = tag.get("accountId-value");
                                String accountName = tag.get("accountId");

                                Intent i = new Intent(
                                        AccountContactListFragment.this
                                                .getPageContext(),
                                        ContactHomePageActivity.class);
                                i.putExtra("contactId", contactId);
                                i.putExtra("contactName", contactName);
                                i.putExtra("accountId", accountId);
                                i.putExtra("accountName", accountName);
                                i.putExtra("pageStatus", "READONLYPAGE");
                                AccountContactListFragment.this
                                        .getPageContext().startActivity(i);
                            }
                        });
                        contactListView
                                .setAdapter(contactListAdapter);

                        contactListView
                                .setOnScrollListener(new XListView.XListViewScrollListener() {
                                    @Override
                                    public void onScrolling(View view) {
                                    }

                                    @Override
                                    public void onScrollStateChanged(
                                            AbsListView view,
                                            int scrollState) {
                                        // Position is saved only when scrolling stops, so each
                                        // fling commits one value rather than one per scroll
                                        // callback.
                                        if (scrollState == SCROLL_STATE_IDLE) {
                                            AccountContactListFragment.this.firstVisiblePosition = contactListView.getFirstVisiblePosition();
                                            positionPreferencesEditor.putInt("firstPosition", firstVisiblePosition);
                                            positionPreferencesEditor.commit();

                                        }
                                    }

                                    @Override
                                    public void onScroll(
                                            AbsListView view,
                                            int firstVisibleItem,
                                            int visibleItemCount,
                                            int totalItemCount) {
                                    }
                                });

                        // Restores the row saved earlier by the scroll listener; skipped when
                        // shouldResetPosition asks for a fresh start.
                        if (!shouldResetPosition()) {
                            contactListView.setSelectionFromTop(firstVisiblePosition, 0);
                        }

                        // With no rows the no-data tip is added inside the root view and loading
                        // is stopped again.
                        if (contactCount == 0) {
                            // The tip view goes into the root view that createContentView has
                            // already returned.
                            LayoutInflater.from(AccountContactListFragment.this.getPageContext()).inflate(
                                    R.layout.page_no_data_tips, (ViewGroup) contactListRootView);
                            ((TextView) contactListRootView
                                    .findViewById(R.id.page_no_data_remind))
                                    .setText(LocaleStrings
                                            .getString("temporarilyNoData"));

                            contactListView.stopLoadMore();
                        }

                        // Both events are posted after every successful load, including a count of
                        // 0; the second carries the module key alongside the count.
                        EventBus.getDefault().post(new HomeEventNumber(contactCount, 3));
                        // 将首页定制化模块的记录数，通过EventBus推送出去
                        EventBus.getDefault().post(new CustomizableHomeNumber(contactCount, getModuleKey()));
                    }

                });

    }

    /**
     * Fills the row's layout section container from layoutSection, clearing and refilling it on
     * each call because list rows are recycled, and hides it when the section has no rows. Each
     * layout row with at least one cell becomes one view from buildContactRow.
     */
    private void bindLayoutSection(View itemView, Map<String, String> rowData) {
        LinearLayout layoutSectionView = (LinearLayout) itemView.findViewById(R.id.AccountHomePageDLV$account_contact_layout_section);
        if (layoutSection != null && layoutSection.getRows().size() > 0) {
            layoutSectionView.setVisibility(View.VISIBLE);
            layoutSectionView.removeAllViews();
            // Field labels appear only when the section's flag is exactly the string "true"; any
            // other value, including null, leaves them out.
            boolean isShowFieldName = "true".equals(layoutSection.getIsShowFieldName());
            for (Row row : layoutSection.getRows()) {
                boolean isShowThisRow = row.getCells().size() > 0;
                if (isShowThisRow) {
                    View childView = buildContactRow(row.getCells(), isShowFieldName, rowData);
                    layoutSectionView.addView(childView);
                }
            }
        } else {
            layoutSectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one two-column line from a layout row, putting the first cell in label1/value1 and
     * the second in label2/value2; further cells are not shown.
     */
    private View buildContactRow(List<Cell> cells, boolean isShowFieldName, Map<String, String> rowData) {
        View view = LayoutInflater.from(getPageContext()).inflate(R.layout.account_contact_list_layout_item_view, null);
        TextView label1 = (TextView) view.findViewById(R.id.account_contact_list_layout_item_view_label1);
        TextView value1 = (TextView) view.findViewById(R.id.account_contact_list_layout_item_view_value1);
        TextView label2 = (TextView) view.findViewById(R.id.account_contact_list_layout_item_view_label2);
        TextView value2 = (TextView) view.findViewById(R.id.account_contact_list_layout_item_view_value2);
        int cellIndex = 0;
        for (final Cell cell : cells) {
            String key = cell.getName();
            String name = cell.getLabel();
            String type = cell.getType();
            // Cells with an empty type, or of type picture or attachment, are skipped, but
            // cellIndex still advances, so they use up a slot. Example: cells [picture, name,
            // phone] leave slot one empty, show name in slot two and drop phone.
            if (!StringUtils.isEmpty(type) && !"picture".equals(type) && !"attachment".equals(type)) {
                if (cellIndex == 0) {
                    if (isShowFieldName) {
                        label1.setVisibility(View.VISIBLE);
                        label1.setText(name);
                    }
                    value1.setVisibility(View.VISIBLE);
                    // The value is looked up by the cell's name, which loadContactLayoutConfig
                    // added to fieldNames so the row map can carry it; a missing key gives null
                    // text.
                    value1.setText(rowData.get(key));
                } else if (cellIndex == 1) {
                    if (isShowFieldName) {
                        label2.setVisibility(View.VISIBLE);
                        label2.setText(name);
                    }
                    value2.setVisibility(View.VISIBLE);
                    value2.setText(rowData.get(key));
                }
            }
            cellIndex++;
        }
        return view;
    }

    /**
     * Registers the four row button handlers with the adapter, keyed by control id with the
     * "AccountHomePageDLV$" prefix; each handler receives the row's data map as tag.
     */
    private void setItemControlClicks(
            DynamicListViewAdapter listViewAdapter) {
        Map<String, OnItemViewClickListener> itemControlClicks = new HashMap<String, OnItemViewClickListener>();

        itemControlClicks.put("AccountHomePageDLV$ivCallPhone", new OnItemViewClickListener() {

            @Override
            public void onClick(View v,
                                Map<String, String> tag) {
                // A row map missing mobilePhone or phone leaves that value null; the null tests
                // below treat it as empty.
                String mobile = tag.get("mobilePhone") == null ? null : tag.get("mobilePhone").replace(" ", "");
                String phone = tag.get("phone") == null ? null : tag.get("phone").replace(" ", "");


                // Spaces were already stripped, so a value of only spaces counts as empty here and
                // shows the no-phone toast.
                if ((mobile == null || "".equals(mobile)) && (phone == null || "".equals(phone))) {
                    ToastUtils.showToast(v.getContext(),
                            LocaleStrings
                                    .getString("noPhoneInfo"));
                } else {

                    // Readability is checked only after the empty test: an unreadable field is
                    // blanked, so its numbers are left out of the menu.
                    mobile = !isFieldReadable("mobilePhone") ? "" : mobile;
                    phone = !isFieldReadable("phone") ? "" : phone;

                    // The menu state is recreated on each tap, so splitPhoneNumbers and
                    // showPhoneActionMenu see only this row's numbers.
                    phoneActionMap = new HashMap<String, String>();
                    phoneActionLabels = new ArrayList<String>();
                    String[] phones = splitPhoneNumbers(mobile, phone);
                    showPhoneActionMenu(v, phoneActionLabels, phoneActionMap, phones);

                }

            }

        });

        itemControlClicks.put("AccountHomePageDLV$ivEventMap", new OnItemViewClickListener() {

            @Override
            public void onClick(View v,
                                Map<String, String> tag) {
                // Nothing happens when address is not readable; the map page gets city, address,
                // account name and a phone extra that prefers mobilePhone, falls back to phone and
                // is omitted when both are empty.
                if (isFieldReadable("address")) {
                    Intent i = new Intent();

                    String city = tag.get("city");
                    String address = tag.get("address");
                    String accountName = tag.get("accountId");
                    String phone = tag.get("mobilePhone");
                    if (phone != null && !"".equals(phone)) {
                        i.putExtra("phone", tag.get("mobilePhone"));
                    } else if (tag.get("phone") != null && !"".equals(tag.get("phone"))) {
                        i.putExtra("phone", tag.get("phone"));
                    }

                    i.putExtra("city", city);
                    i.putExtra("address", address);
                    i.putExtra("accountName", accountName);
                    i.setClass(getPageContext(),
                            NewNearbyLocationActivity.class);
                    v.getContext().startActivity(i);
                }

            }

        });

        itemControlClicks.put("AccountHomePageDLV$ivQQImg", new OnItemViewClickListener() {

            @Override
            public void onClick(View v,
                                Map<String, String> tag) {
                // Opens a chat through a custom-scheme URI built from the row's QQ value;
                // resolveActivity checks that some installed app handles it, and a toast is shown
                // when none does, so startActivity is not called with no target.
                if (isFieldReadable("QQ")) {
                    String qq = tag.get("QQ");

                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
                    Intent i = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                    if (v.getContext().getPackageManager().resolveActivity(
                            i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        v.getContext().startActivity(i);
                    } else {
                        Toast.makeText(
                                v.getContext(),
                                LocaleStrings
                                        .getString("relatedApplicationsAreNotInstalled"),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        itemControlClicks.put("AccountHomePageDLV$ivEmaliImg", new OnItemViewClickListener() {

            @Override
            public void onClick(View v,
                                Map<String, String> tag) {

                // Three cases by the number of apps that accept the mailto intent: none shows a
                // toast, one starts directly, several go through a chooser.
                if (isFieldReadable("email")) {
                    String email = tag.get("email"); // 获取邮件地址

                    // 调用系统的发邮件模块
                    Uri uri = Uri.parse("mailto:" + email);
                    new Intent();
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // 检测设备中安装的邮件类应用
                    List<ResolveInfo> emailApps =
                            v.getContext().getPackageManager()
                                    .queryIntentActivities(intent, 0);

                    if (emailApps.size() < 1) { // 没有安装邮件应用
                        ToastUtils
                                .showToast(
                                        v.getContext(),
                                        LocaleStrings
                                                .getString("relatedApplicationsAreNotInstalled"));
                    } else if (emailApps.size() > 1) { // 安装了多个邮件应用
                        intent = Intent.createChooser(intent,
                                LocaleStrings
                                        .getString("selectTheApplication"));
                        v.getContext().startActivity(intent);
                    } else { // 安装了一个邮件应用
                        v.getContext().startActivity(intent);
                    }
                }
            }

        });

        // The map is handed to the adapter only after all four entries are put.
        listViewAdapter.setOnItemControlClickListenerMap(itemControlClicks);

    }

    /**
     * Returns the readable flag of the first fieldList entry whose name matches, and false when no
     * entry matches, so a field absent from the response counts as unreadable.
     */
    private boolean isFieldReadable(String fieldName) {
        boolean readable = false;
        for (int i = 0; i < fieldList.size(); i++) {
            if (fieldName.equals(fieldList.get(i).getFieldName())) {
                readable = fieldList.get(i).isReadable();
                break;
            }
        }
        return readable;
    }

    /**
     * Joins the phone and mobile values, phone first, into one comma list, turning each separator
     * among , | ， 、 \ and / into a comma, then splits it. Each number gets a call label; numbers
     * of 11 digits starting with 1 also get a send-message label. Example: phone "555/666" and
     * mobile "12345678901" give ["555","666","12345678901"], keys phoneCall0, phoneCall1,
     * phoneCall2 and phoneSms2, and four labels.
     */
    private String[] splitPhoneNumbers(String mobile, String phone) {
        // 用于存放拼接后的要拆分号码
        String phoneNumbers = "";

        // A null or empty value adds nothing, so the comma goes in only between two non-empty
        // parts.
        if (phone != null && !"".equals(phone)) {

            String numbers = phone.replaceAll("[,|，|、|\\\\|\\/]", ",");
            phoneNumbers += (phoneNumbers.isEmpty() ? numbers : "," + numbers);

        }

        if (mobile != null && !"".equals(mobile)) {
            String numbers = mobile.replaceAll("[,|，|、|\\\\|\\/]", ",");
            phoneNumbers += (phoneNumbers.isEmpty() ? numbers : "," + numbers);

        }

        // 拿到的电话号码

        String[] phones = phoneNumbers.split(",");
        // When both values are empty the joined string is empty and split returns one empty entry,
        // which still gets a call label.
        for (int i = 0; i < phones.length; i++) {
            if (phones[i].matches("^(1[0-9])\\d{9}$")) {
                phoneActionLabels.add(phones[i] + "  "
                        + LocaleStrings
                        .getString("makeCall"));
                phoneActionLabels.add(phones[i] + "  "
                        + LocaleStrings
                        .getString("sendMessage"));
                // The map key uses the array index i, the same index showPhoneActionMenu recovers
                // by matching the label text.
                phoneActionMap.put("phoneCall" + i, phones[i]);
                phoneActionMap.put("phoneSms" + i, phones[i]);
            } else {
                phoneActionLabels.add(phones[i] + "  "
                        + LocaleStrings
                        .getString("makeCall"));
                phoneActionMap.put("phoneCall" + i, phones[i]);
            }
        }
        return phones;
    }

    /**
     * Shows the labels in a QuickActionPopup; on a pick it finds the first number, in array order,
     * whose text occurs in the chosen label, and uses that index to look up the phoneSms or
     * phoneCall entry, choosing by which localized suffix the label ends with.
     */
    private void showPhoneActionMenu(View v, final ArrayList<String> labels, final Map<String, String> phoneMap, final String[] numbers) {
        QuickActionPopup.show(v.getContext(),
                v, labels, null,
                new OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                        String label = labels.get(position);
                        for (int i = 0; i < numbers.length; i++) {
                            if (label.contains(numbers[i])) {
                                if (label.endsWith(
                                        LocaleStrings
                                                .getString("sendMessage"))) {
                                    // 短信
                                    String sname = phoneMap.get("phoneSms" + i);

                                    // A number containing "****" is masked and cannot be used, so
                                    // the handler stops with a toast.
                                    if (sname != null && sname.contains("****")) {
                                        ToastUtils.showToast(view.getContext(), LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));
                                        return;
                                    }

                                    Intent smsIntent = new Intent(
                                            Intent.ACTION_SENDTO, Uri.parse("smsto:"
                                            + phoneMap.get("phoneSms"
                                            + i)));
                                    view.getContext()
                                            .startActivity(smsIntent);

                                } else if (label.endsWith(LocaleStrings.getString("makeCall"))) {
                                    // 电话

                                    String tel = phoneMap.get("phoneCall" + i);
                                    if (tel != null && tel.contains("****")) {
                                        ToastUtils.showToast(view.getContext(), LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));
                                        return;
                                    }

                                    // Calls are not dialed directly; dialPhone asks the server
                                    // first and starts a call only on its commonUser reply.
                                    dialPhone(view.getContext(), phoneMap.get("phoneCall" + i), view);

                                }
                                // Stops at the first matching number, so one pick triggers at most
                                // one action.
                                break;
                            }
                        }

                        // The menu is hidden after an action starts or when no number matches; the
                        // masked-number returns above exit before this line.
                        MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) view.getParent());
                    }
                });
    }

    /**
     * Sends the number as msgContent to Dial/dialWithMobile and handles the reply by the first key
     * found, in this order: error, nulltoken, nullNumber, cmdError, dialError, commonUser,
     * success. Only commonUser leads to a phone call on the device; success does nothing.
     */
    private void dialPhone(final Context con, final String num, final View v) {
        RequestParams p = new RequestParams();
        p.put("msgContent", num);
        HttpUtils.sendRequest("Dial/dialWithMobile", p,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.hasError(response)) {
                            ToastUtils.showToast(con, JsonUtils.getErrorMessage(response, ""));
                        } else if (JsonUtils.containsKey(response, "nulltoken")) {

                            ToastUtils.showToast(con,
                                    LocaleStrings
                                            .getString("get53KFTokenFailed"));

                        } else if (JsonUtils.containsKey(response, "nullNumber")) {
                            ToastUtils.showToast(con,
                                    LocaleStrings
                                            .getString("PhomeNumberIsEmpty"));
                        } else if (JsonUtils.containsKey(response, "cmdError")) {
                            // cmdError and dialError both carry a numeric code that
                            // handleDialError turns into a message.
                            handleDialError(
                                    con,
                                    JsonUtils.getString(
                                            response,
                                            "cmdError"));
                        } else if (JsonUtils.containsKey(response, "dialError")) {
                            handleDialError(
                                    con,
                                    JsonUtils.getString(
                                            response,
                                            "dialError"));
                        } else if (JsonUtils.containsKey(response, "commonUser")) {
                            // ACTION_CALL needs the CALL_PHONE runtime permission, so without it a
                            // permission tip is shown and no call is made.
                            if (ContextCompat.checkSelfPermission(con, Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                Intent iPhoneCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
                                v.getContext().startActivity(iPhoneCall);
                            } else {
                                ToastUtils.showToast(con, LocaleStrings.getPermissionTip(con));
                            }
                        } else if (JsonUtils.containsKey(response, "success")) {
                        }
                    }
                });
    }

    /**
     * Maps a server error code to a localized toast; codes not listed show nothing.
     * Integer.parseInt throws NumberFormatException when the code text is not a plain integer,
     * e.g. "" or "12a".
     */
    private void handleDialError(Context con, String code) {
        int errorCode = Integer.parseInt(code);
        switch (errorCode) {
            case 502:
                ToastUtils.showToast(con,
                        LocaleStrings.getString("systemError"));
                break;
            case 413:
                ToastUtils.showToast(con,
                        LocaleStrings
                                .getString("interfaceCallTokenFailed"));
                break;
            case 414:
                ToastUtils.showToast(con,
                        LocaleStrings
                                .getString("interfaceCallTokenExpires"));
                break;
            case 1000:
                ToastUtils
                        .showToast(
                                con,
                                LocaleStrings
                                        .getString("phoneButtonLocked"));
                break;
            case 1001:
                // 电话号码不存在
                ToastUtils
                        .showToast(
                                con,
                                LocaleStrings
                                        .getString("phoneNumberNotFouned"));
                break;
            case 1002:
                // 拨打失败
                ToastUtils.showToast(
                        con,
                        LocaleStrings
                                .getString("callFailed"));
                break;
            default:
                break;
        }
    }
}
