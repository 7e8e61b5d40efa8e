/*
 * Shows a paged list of activity records split into a finished tab and a to-do tab, and builds the
 * SQL-like criteria string that each list request sends. onAttach opens the shared preferences,
 * onCreateView binds the views, and onActivityCreated loads the privileges, the navigation menu
 * and the filter field definitions from the server; the first list load happens only when the menu
 * response arrives. Tab switches, the type menu, the order-by menu and the filter popup all feed
 * loadEvents, which prefixes searchCriteria, applies the stored sort field and hands the request
 * to an EventListInformationPresenter. Filter inputs live in per-field maps keyed by field name,
 * which applyFilters reads to compose filterCriteria and clearFilterInputs resets. Results from
 * launched screens return through onActivityResult, keyed mostly on result codes.
 */
package com.velnorel.privatization.activity.common;

import android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventFilterActivity;
import com.velnorel.privatization.activity.crm.event.EventSearchActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xclcharts.common.DensityUtil;

/**
 * Fragment whose state (tab, type code, sort field, applied filter, paging offset) lives in fields
 * shared by all listeners; every reload ends in loadEvents, so criteria strings must keep the
 * "order by modifiedOn desc" text that loadEvents rewrites for other sort fields.
 */
public class EventListInformationFragment extends Fragment {
    /**
     * Field names joined with "@@@" and sent unchanged as the fieldNames parameter of every list
     * request; dotted entries are passed through exactly as written.
     */
    private String fieldNames = "contactId@@@accountId@@@location@@@content@@@finished@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@trackProgress@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode@@@relatedActivityId.owningUser@@@goldRewardCount";
    private String entityName = "Activity";
    private XListView listView;
    private DynamicListViewAdapter listAdapter;
    private boolean filterEnabled = false;
    /**
     * Paging offset. A normal load resets it to 0; append mode keeps it and asks for everything
     * from 0 to firstResult + 20 in one request.
     */
    private int firstResult = 0;
    private int maxResults = 20;
    /**
     * Base condition that loadEvents puts in front of every criteria string with " and ", so
     * records whose systemTypeCode is in the listed set are left out of all tabs, menus and
     * filters; setSearchCriteria can replace it.
     */
    private String searchCriteria = "(systemTypeCode {not in (3,4,5,6)})";
    /**
     * Default criteria of the two tabs. Each ends in "order by modifiedOn desc", the exact text
     * loadEvents searches for when another sort field is chosen, so its spelling and spacing must
     * stay as they are.
     */
    private String finishedCriteria = " (finished = 1) order by modifiedOn desc ";
    private String memoCriteria = " (finished = 0) order by modifiedOn desc ";
    private String sourceType = "";
    /**
     * containWeekAccount together with sourceType "connect" puts the finished tab into this-week
     * mode, where criteria come from buildThisWeekCriteria instead of finishedCriteria.
     */
    private boolean containWeekAccount = false;
    /**
     * 0 means no type restriction; any other value is a menu item's getMenuURL code, which
     * buildCriteria and refreshCustomCriteria put into a systemTypeCode condition.
     */
    private int menuSystemTypeCode = 0;
    /**
     * Sort field, one of modifiedOn, createdOn, beginTime or endTime as set by the order-by menu;
     * each tab keeps its own value in preferences.
     */
    private String orderByField = "modifiedOn";
    private boolean needsReload = false;
    private boolean isSearching = false;
    private boolean isFiltering = false;

    // ---------------------------Filter------------------
    private PopupWindow filterPopup;
    private boolean optionChecked = false;
    private String filterSummary = "";
    private int[] tagCounts = new int[]{0,0,0,0};
    private TextView filterBtnText;
    private boolean isLoaded = false;

    private LinearLayout filterContainer;
    private RelativeLayout clearButton;
    private RelativeLayout cancelButton;
    private RelativeLayout sureButton;
    private RelativeLayout addFilterItemsButton;
    /**
     * Fields currently shown in the filter popup and fields hidden from it; both are passed to
     * CustomAddFilterItemsActivity, and the choice it returns replaces them.
     */
    private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
    private ArrayList<CustomizableLayoutField> noSearchFields = new ArrayList<CustomizableLayoutField>();

    /**
     * Preferences file "ActivitySearchFields"; every key is prefixed with the user id, so saved
     * search fields, sort fields and per-tab order are kept separately per user.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private View orderByBtn;
    private TextView orderByBtnText;

    private ArrayList<String> orderByOptions;
	private ArrayList<String> menuOptions;

    /**
     * Host captured in onAttach; the cast there means this fragment can only attach to a
     * MainWorkActivity.
     */
    private MainWorkActivity activity;
    private View rootView;
    private FrameLayout maskLayout;

    //--------------------Tab Control---------------------
    private String tabType = "finish";
    private RelativeLayout finishTab;
    private RelativeLayout memoTab;
    private TextView finishTabUnderline;
    private TextView memoTabUnderline;

    private TextView checkContentText;
    protected LinearLayout checkLayout;

    private View filterBtn;

    private View footerSplit;
    private LinearLayout footer;

    private ImageView backButton;
    protected ImageView addButton;
    protected ImageView searchButton;

    private RelativeLayout activityTop;

    private ImageView searchTimeButton;
    private TextView titleText;
    private LinearLayout finishedStatusLayout;
    private IconDrawable iconDrawable;
    // ---------------------------Filter------------------

    private boolean canCreate;
    private boolean canRead;
    private boolean canWrite;
    private boolean canDelete;
    private boolean canShare;

    /**
     * filterCriteria holds only the conditions built by applyFilters, without tab or order clause,
     * so buildCriteria can put it in front again after a sort change; currentCriteria holds the
     * last string passed to loadEvents, before searchCriteria is added.
     */
    private String filterCriteria = "";
    private String currentCriteria = "";

    private RequestParams requestParams;

    private DynamicListViewJsonEntity listData;
    private GradientDrawable emailBg;
    private GradientDrawable smsBg;
    private GradientDrawable msgBg;
    /**
     * Label of the type menu entry currently chosen; passed to the popup as the highlighted entry
     * and shown again in the header when a custom filter returns.
     */
    private String menuTitle = LocaleStrings.getString("all") + " " + LocaleStrings.getString( "activity");
    /**
     * True only during one loadEvents call started by switchTab with append requested; loadEvents
     * turns it off again after refreshing.
     */
    private boolean appendMode = false;

    /**
     * Menu entries from mobileApp/getEventNavMenu; empty until that response arrives, then
     * replaced by the parsed list.
     */
    private List<CreateEventItemInfo> menuItems = new ArrayList<CreateEventItemInfo>();
    /**
     * Full server list of filterable fields; null until loadSearchFields succeeds, and the
     * request-1001 branch of onActivityResult matches against it.
     */
    private ArrayList<CustomizableLayoutField> allSearchFields;
    /**
     * Per picklist field, the set of chosen conditions in the form "(field =value)"; applyFilters
     * joins each set with "or".
     */
    private Map<String, Set<String>> selectedOptions = new HashMap<String, Set<String>>();
    /**
     * Per picklist field, the checked state of each option by its index; toggleOptionState flips
     * entries and clearFilterInputs rebuilds them all as false.
     */
    private Map<String, Map<Integer, Boolean>> optionStates = new HashMap<String, Map<Integer, Boolean>>();
    /**
     * Inputs registered by field name while the popup rows are built; applyFilters reads them,
     * clearFilterInputs empties them, and the request-1001 result clears the maps before
     * rebuilding.
     */
    private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
    private Map<String, LinearLayout> pickListContainers = new HashMap<String, LinearLayout>();
    private Map<String, EditText> dateFromInputs = new HashMap<String, EditText>();
    private Map<String, EditText> dateToInputs = new HashMap<String, EditText>();
    private Map<String, EditText> lookupInputs = new HashMap<String, EditText>();
    /**
     * Selected record id per lookup field; the lookup input only shows the display value, while
     * applyFilters filters on this id.
     */
    private Map<String, String> lookupIds = new HashMap<String, String>();
    private Map<String, EditText> numberFromInputs = new HashMap<String, EditText>();
    private Map<String, EditText> numberToInputs = new HashMap<String, EditText>();
    private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
    private List<String> pendingFieldNames = new ArrayList<String>();

    /**
     * Set from the arguments when opened from a home filter; with both present the list runs
     * homeFilterSql and hides the tabs, the type menu and the footer.
     */
    private String homeFilterSql;
    private String homeFilterName;
    /**
     * Distance from the top of the window to the popup, the status bar plus the top bar, computed
     * in initFilterPopup.
     */
    private int popupYOffset;

    protected void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    protected void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    protected void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    protected boolean isFilterEnabled() {
        return filterEnabled;
    }

    protected String getEntityName() {
        return entityName;
    }

    protected void showTitle(String title) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // tabType still has its initial "finish" here, so the finished tab's saved sort field is
        // used.
        orderByField = loadOrderBy();
        Bundle activityBundle = getArguments();
        // Without arguments sourceType stays "" and the home filter values stay null, so the plain
        // finished-tab list is loaded later.
        if (activityBundle != null) {
            sourceType = activityBundle.getString("createdType");
            containWeekAccount = activityBundle.getBoolean("containWeekAccount");
            homeFilterSql = activityBundle.getString("homeFilterSql");
            homeFilterName = activityBundle.getString("homeFilterName");
        }
        

        // Needs orderByBtnText, which onCreateView bound before this callback.
        updateOrderByLabel();

        loadPrivileges();
        loadNavMenu();
        initListeners();
        initFilterPopup();
    }

    /**
     * Builds the filter PopupWindow once and wires its four buttons; the filter rows themselves
     * are added later, when loadSearchFields gets its response.
     */
    private void initFilterPopup() {
        // Measuring with UNSPECIFIED specs yields the top bar's wanted height before any layout
        // pass; e.g. a 120 px bar and a 60 px status bar give popupYOffset 180.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        activityTop.measure(w, h);
        int activityTopHeight = activityTop.getMeasuredHeight();
        int statusBarHeight = DensityUtils.getStatusBarHeight(getActivity());
        popupYOffset = activityTopHeight + statusBarHeight;

        View popupFilterView = getActivity().getLayoutInflater().inflate(
                R.layout.generic_list_fragment_filter_activity, null);
        // Width is screen width minus 100 px; the height is the screen below the offset, later
        // replaced by the global layout listener in onCreateView.
        filterPopup = new PopupWindow(popupFilterView, DensityUtils.getScreenWidth(getActivity()) - 100, DensityUtils.getScreenHeight(getActivity()) - popupYOffset);

        // A non-null background together with outside touch lets a tap outside the popup dismiss
        // it on older Android versions.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setOutsideTouchable(true);
        filterPopup.setTouchable(true);
        filterPopup.setFocusable(true);
        filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Undoes the 0.3 dimming set by the filter button, however the popup was closed.
                WindowManager.LayoutParams lp = getActivity().getWindow()
                        .getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });

        filterContainer = (LinearLayout) popupFilterView
                .findViewById(R.id.generic_filter_activity_content);

        clearButton = (RelativeLayout) popupFilterView
                .findViewById(R.id.generic_filter_activity_clear_btn);
        cancelButton = (RelativeLayout) popupFilterView
                .findViewById(R.id.generic_filter_activity_cancel_btn);
        sureButton = (RelativeLayout) popupFilterView
                .findViewById(R.id.generic_filter_activity_sure_btn);
        addFilterItemsButton = (RelativeLayout) popupFilterView
                .findViewById(R.id.generic_filter_activity_add_filter_items);
        // cancel
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterPopup.dismiss();
            }
        });
        // clear
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clear drops the applied conditions and clears with needReload true, so the list
                // returns to the tab's default criteria.
                filterCriteria = "";
                clearFilterInputs(true);
                filterPopup.dismiss();
            }
        });
        // sure
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header label is reset unless the finished tab is in this-week mode, whose
                // label has to stay.
                if (!tabType.equals("finish") || !containWeekAccount || !"connect".equals(sourceType)) {
                    checkContentText.setText(LocaleStrings.getString("all") + " " + LocaleStrings.getString( "activity"));
                }

                applyFilters();
            }
        });

        addFilterItemsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        CustomAddFilterItemsActivity.class);
                Bundle bundle = new Bundle();
                // The picker returns its choice with RESULT_OK for request 1001, which
                // onActivityResult handles.
                bundle.putSerializable("searchFieldsList", searchFields);
                bundle.putSerializable("noSearchFieldsList", noSearchFields);
                bundle.putBoolean("isAccountPage", false);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
                ActivityTransition.applyEnterAnimation(getActivity());
            }
        });

        loadSearchFields();
    }

    protected void initExtraControls() {
    }

    /**
     * Fetches the filterable fields for entityName and splits them into shown and hidden lists. A
     * saved choice under userId + "saveSearchFields" decides which are shown; e.g. a saved
     * "content$$$tags" shows only those two fields, in server order.
     */
    private void loadSearchFields() {
        RequestParams params = new RequestParams();
        params.put("entity", entityName);

        HttpUtils.sendRequest("mobileApp/getSearchFieldsInMobile", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        allSearchFields = JsonUtils
                                .fromJson(
                                        response,
                                        new TypeToken<ArrayList<CustomizableLayoutField>>() {
                                        });

                        String saveSearchFields = prefs.getString(WiseApplication.getUserId() + "saveSearchFields", null);
                        ArrayList<CustomizableLayoutField> searchFieldsList = new ArrayList<CustomizableLayoutField>();
                        ArrayList<CustomizableLayoutField> noSearchFieldsList = new ArrayList<CustomizableLayoutField>();
                        if (saveSearchFields != null && saveSearchFields.length() > 0) {
                            // The saved string joins field names with "$$$", so each dollar sign
                            // is escaped for the regex split.
                            String[] split = saveSearchFields.split("\\$\\$\\$");
                            for (int i = 0; i < allSearchFields.size(); i++) {
                                String fieldName = allSearchFields.get(i).getFieldName();
                                if (Arrays.asList(split).contains(fieldName)) {
                                    searchFieldsList.add(allSearchFields.get(i));
                                } else {
                                    // A field already in the hidden list is not added twice.
                                    if (!noSearchFieldsList.contains(allSearchFields.get(i)))
                                        noSearchFieldsList.add(allSearchFields.get(i));
                                }
                            }
                        } else {
                            // Without saved fields the first five are shown
                            for (int i = 0; i < allSearchFields.size(); i++) {

                                // Without a saved choice indices 0 to 4 are shown; e.g. seven
                                // fields give five shown and two hidden.
                                if (i > 4) {
                                    noSearchFieldsList.add(allSearchFields.get(i));
                                } else {
                                    searchFieldsList.add(allSearchFields.get(i));
                                }
                            }
                        }
                        searchFields = searchFieldsList;
                        noSearchFields = noSearchFieldsList;
                        // Popup rows exist only after this response arrives; until then every
                        // input map is empty and applyFilters finds nothing to apply.
                        buildFilterViews(searchFields);
                    }
                });
    }


    /**
     * Adds one popup row per field and registers its input in the map for its type. PickList goes
     * to checkbox rows, the listed text-like types and any unknown type to text rows, Date and
     * DateTime to date ranges, Lookup to the lookup picker, and the numeric types to a number
     * range.
     */
    private void buildFilterViews(ArrayList<CustomizableLayoutField> list) {
        List<String> selectedList = new ArrayList<String>();
        StringBuffer selectedListBuffer = new StringBuffer();
        for (CustomizableLayoutField item : list) {

            // Stops adding rows once the fragment is detached, since inflating needs the activity;
            // the remaining fields get no row.
            if (getActivity() == null) {
                break;
            }

            if (item.getFieldType().equals("PickList")) {
                selectedListBuffer.append(item.getFieldName() + ",");
                selectedList.add(item.getFieldName());
                // Entries are stored before addCheckBoxFilter, which reads them back from
                // pickListEntries by field name.
                pickListEntries.put(item.getFieldName(), item.getListEntries());
                addCheckBoxFilter(item);
            }else if ("phone".equalsIgnoreCase(item.getFieldType()) || "mobilephone".equalsIgnoreCase(item.getFieldType())
                    || "qq".equalsIgnoreCase(item.getFieldType()) || "weibo".equalsIgnoreCase(item.getFieldType())
                    || "wechat".equalsIgnoreCase(item.getFieldType()) || "url".equalsIgnoreCase(item.getFieldType())
                    || "email".equalsIgnoreCase(item.getFieldType()) || "Text".equalsIgnoreCase(item.getFieldType())
                    || "location".equalsIgnoreCase(item.getFieldType())
                    || "TextArea".equalsIgnoreCase(item.getFieldType())) {
                addTextFilter(item);
            } else if ("Date".equalsIgnoreCase(item.getFieldType())){
                // The flag tells the date picker whether a time is asked for as well.
                addDateFilter(item,false);
            }else if ("DateTime".equalsIgnoreCase(item.getFieldType())){
                addDateFilter(item,true);
            } else if ("Lookup".equalsIgnoreCase(item.getFieldType())){
                addLookupFilter(item);
            }  else if ("int".equalsIgnoreCase(item.getFieldType()) || "decimal".equalsIgnoreCase(item.getFieldType())
                    || "money".equalsIgnoreCase(item.getFieldType())
                    || "percent".equalsIgnoreCase(item.getFieldType())){
                // Numeric types get a collapsible section holding a from/to number range.
                addPickListFilter(item);
            } else{
                addTextFilter(item);
            }
        }
    }

    /**
     * Builds a collapsible titled section with a number range inside; tapping the section toggles
     * it through its own FilterToggleListener.
     */
    private void addPickListFilter(final CustomizableLayoutField item) {
        View contentLayout = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);

        final TextView title = (TextView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_tv);
        ImageView arrow = (ImageView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_arrow);
        final LinearLayout innerContainer = (LinearLayout) contentLayout
                .findViewById(R.id.generic_filter_activity_type_content_lay);

        title.setText(item.getDisplayLabel());
        setIcon(arrow, Iconify.IconValue.fa_angle_down);

        filterContainer.addView(contentLayout);

        addNumberRangeFilter(item.getFieldName(), innerContainer);

        contentLayout.setOnClickListener(new FilterToggleListener(
                innerContainer, arrow));
    }

    /**
     * Inflates a start/end pair of number inputs registered in numberFromInputs and
     * numberToInputs, which applyFilters turns into "field > n" and "field <= n".
     */
    private void addNumberRangeFilter(final String field,
                                    final LinearLayout container) {

        View startEndTimeLayout = LayoutInflater
                .from(getActivity())
                .inflate(
                        R.layout.list_fragment_custom_filter_number_build_layout,
                        null);

        final EditText startTv = (EditText) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_start_time_tv);

        final EditText endTv = (EditText) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_end_time_tv);

        final RelativeLayout startLay = (RelativeLayout) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_start_time_lay);

        final RelativeLayout endLay = (RelativeLayout) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_end_time_lay);

        container.addView(startEndTimeLayout);

        numberFromInputs.put(field, startTv);
        numberToInputs.put(field, endTv);

        // Tapping the surrounding layout, not only the input, focuses the input and opens the
        // keyboard.
        startLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTv.requestFocus();
                showKeyboard(getActivity(), startTv);
            }
        });
        endLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endTv.requestFocus();
                showKeyboard(getActivity(), endTv);
            }
        });
    }

    /**
     * Shows a text row for a lookup field; touching it opens LookupEntityListActivity with request
     * 2000, and a result code of 2001 fills in the display value and stores the record id.
     */
    private void addLookupFilter(final CustomizableLayoutField item) {
        View contentLayout = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.generic_list_fragment_filter_text_build_layout,
                null);
        final TextView tvTitle = (TextView) contentLayout
                .findViewById(R.id.generic_filter_text_type_tv);
        final EditText editText =
                (EditText) contentLayout
                        .findViewById(R.id.generic_filter_activity_text_type_area_et);

        tvTitle.setText(item.getDisplayLabel());

        filterContainer.addView(contentLayout);

        lookupInputs.put(item.getFieldName(),editText);

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts the picker, so one touch gesture opens one activity;
                // returning false still passes the touch on to the input.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(v.getContext(), LookupEntityListActivity.class);
                    intent.putExtra("field", item.getFieldName());
                    intent.putExtra("lookupEntity", item.getLookupEntity());
                    intent.putExtra("lookupShowFields", item.getLookupShowFields());
                    intent.putExtra("fieldMapping", (Serializable) item.getFieldMapping());

                    // The extra flag is added only for an Activity lookup on the systemTypeCode
                    // field.
                    if("Activity".equals(item.getLookupEntity()) && "systemTypeCode".equals(item.getFieldName())){
                        intent.putExtra("isSystemCodeQuery", true);
                    }
                    intent.putExtra("EntityName", getEntityName());

                    startActivityForResult(intent, 2000);
                }
                return false;
            }
        });
    }

    /**
     * Same collapsible section as the number filter but holding a date range; beginTime and
     * endTime get localized titles instead of the server label.
     */
    private void addDateFilter(final CustomizableLayoutField item,boolean isDateTime) {
        View contentLayout = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);

        final TextView title = (TextView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_tv);
        ImageView arrow = (ImageView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_arrow);
        final LinearLayout innerContainer = (LinearLayout) contentLayout
                .findViewById(R.id.generic_filter_activity_type_content_lay);
        final TextView picklistText = (TextView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_content);

        if("beginTime".equals(item.getFieldName())){
            title.setText(LocaleStrings.getString("toDoTime"));
        }else if("endTime".equals(item.getFieldName())){
            title.setText(LocaleStrings.getString("completeTime"));
        }else{
            title.setText(item.getDisplayLabel());
        }
        setIcon(arrow, Iconify.IconValue.fa_angle_down);

        filterContainer.addView(contentLayout);

        addDateRangeInputs(item.getFieldName(), innerContainer,isDateTime);

        contentLayout.setOnClickListener(new FilterToggleListener(
                innerContainer, arrow));
    }

    /**
     * Inflates start and end date inputs registered in dateFromInputs and dateToInputs; each side
     * has a clear icon that appears when its picker opens and hides again when its text is
     * cleared.
     */
    private void addDateRangeInputs(final String field,
                                    final LinearLayout container, final boolean isDateTime) {

        View startEndTimeLayout = LayoutInflater
                .from(getActivity())
                .inflate(
                        R.layout.list_fragment_custom_filter_datetime_build_layout,
                        null);

        final EditText startTv = (EditText) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_start_time_tv);
        final ImageView startTvClear = (ImageView) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_start_time_clear_btn);

        final EditText endTv = (EditText) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_end_time_tv);

        final ImageView endTvClear = (ImageView) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_end_time_clear_btn);

        final RelativeLayout startLay = (RelativeLayout) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_start_time_lay);

        final RelativeLayout endLay = (RelativeLayout) startEndTimeLayout
                .findViewById(R.id.custom_filter_view_end_time_lay);

        container.addView(startEndTimeLayout);

        dateFromInputs.put(field, startTv);
        dateToInputs.put(field, endTv);

        startLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clear icon appears as soon as the picker opens, before any value is picked.
                DatePickerUtils.showDatePicker(getActivity(), isDateTime, startTv);
                startTvClear.setVisibility(View.VISIBLE);
            }
        });
        startTvClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTvClear.setVisibility(View.INVISIBLE);
                startTv.setText("");
            }
        });
        endLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerUtils.showDatePicker(getActivity(), isDateTime, endTv);
                endTvClear.setVisibility(View.VISIBLE);
            }
        });
        endTvClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endTvClear.setVisibility(View.INVISIBLE);
                endTv.setText("");
            }
        });
    }

    /**
     * Builds a collapsible section with one checkbox row per picklist entry plus a state map with
     * every index false. pickListEntries must already hold this field's entries.
     */
    private void addCheckBoxFilter(CustomizableLayoutField item) {
        View contentLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.generic_list_fragment_filter_picklist_build_layout,
                null);

        final TextView title = (TextView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_tv);
        ImageView arrow = (ImageView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_arrow);
        final LinearLayout innerContainer = (LinearLayout) contentLayout
                .findViewById(R.id.generic_filter_activity_type_content_lay);
        final TextView picklistText = (TextView) contentLayout
                .findViewById(R.id.generic_filter_activity_type_content);

        title.setText(item.getDisplayLabel());
        setIcon(arrow, Iconify.IconValue.fa_angle_down);

        filterContainer.addView(contentLayout);

        Map<Integer, Boolean> itemState = new HashMap<Integer, Boolean>();

        for (int i = 0; i < pickListEntries.get(item.getFieldName()).size(); i++) {
            itemState.put(i, false);

            addPickListOption(item.getFieldName(), innerContainer, i);
            // Written on every pass with the same container; clearFilterInputs later walks its
            // children to reset the icons.
            pickListContainers.put(item.getFieldName(), innerContainer);

        }
        // e.g. three entries give {0=false, 1=false, 2=false}, which toggleOptionState indexes by
        // the row's position.
        optionStates.put(item.getFieldName(), itemState);

        contentLayout.setOnClickListener(new FilterToggleListener(
                innerContainer, arrow));
    }

    /**
     * Adds a titled free-text input registered in textFilterInputs; applyFilters turns its text
     * into a "like" condition.
     */
    private void addTextFilter(final CustomizableLayoutField field) {
        View contentLayout = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.generic_list_fragment_filter_text_build_layout,
                null);
        final TextView tvTitle = (TextView) contentLayout
                .findViewById(R.id.generic_filter_text_type_tv);
        final EditText editText =
                (EditText) contentLayout
                        .findViewById(R.id.generic_filter_activity_text_type_area_et);

        tvTitle.setText(field.getDisplayLabel());

        filterContainer.addView(contentLayout);

        textFilterInputs.put(field.getFieldName(),editText);

        // The tags field opens the tag picker instead of free text input
        if("\u6807\u7b7e".equals(field.getDisplayLabel())){
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Request 2004; a result code of 2005 makes onActivityResult write the
                        // returned tags into the input registered under "tags".
                        Intent intent = new Intent(activity,
                                SelectTagActivity.class);
                        intent.putExtra("entityName", "Activity");
                        intent.putExtra("tags",editText.getText().toString());
                        startActivityForResult(intent, 2004);
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Adds the checkbox row for entry i; the row's tag carries field name and value so
     * onOptionToggled can build the condition without looking the entry up again.
     */
    private void addPickListOption(final String fieldName,
                                   final LinearLayout container, final int i) {
        final View optionItem = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.account_filter_item_view, null);
        TextView optionText = (TextView) optionItem
                .findViewById(R.id.account_filter_item_tv);
        final ImageView optionBtn = (ImageView) optionItem
                .findViewById(R.id.account_filter_item_btn);
        optionText
                .setText(pickListEntries.get(fieldName).get(i).getLabel());
        setIcon(optionBtn, Iconify.IconValue.fa_square_o);
        // Tag holds "fieldName,value"
        optionItem.setTag(fieldName
                + ","
                + pickListEntries.get(fieldName).get(i).getValue());

        container.addView(optionItem);

        optionItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionToggled(optionItem, fieldName, i);

            }
        });

    }

    /**
     * Flips the row's checkbox and adds or removes "(field =value)" in that field's set; e.g.
     * checking value 3 of field status adds "(status =3)". The value is the tag text between the
     * first and second comma.
     */
    private void onOptionToggled(final View optionItem,
                                 final String fieldName, final int i) {

        // Hides a keyboard that a text input in the same popup may have opened.
        hideKeyboard(optionItem);

        String tagString = (String) optionItem.getTag();
        String value = tagString.split(",")[1];
        Set<String> selectedList = selectedOptions.get(fieldName);
        Set<String> newList = new HashSet<String>();
        // A non-empty set is changed in place; otherwise a fresh set is stored, so a field whose
        // options were all unchecked keeps an empty set that applyFilters skips.
        if (selectedList != null && selectedList.size() > 0) {
            newList = selectedList;
        }
        // The toggle runs only when the tag belongs to this field; its result is also kept in the
        // shared optionChecked field.
        if (tagString.split(",")[0].equals(fieldName)) {
            optionChecked = toggleOptionState(optionItem, fieldName, i);
            if (optionChecked) {
                newList.add("(" + fieldName + " =" + value + ")");
            } else {
                newList.remove("(" + fieldName + " =" + value + ")");
            }

        }

        selectedOptions.put(fieldName, newList);
    }

    /**
     * Reads the stored state for index i, flips it, swaps the icon to match and returns the new
     * state. optionStates must hold an entry for fieldName, which addCheckBoxFilter and
     * clearFilterInputs provide.
     */
    private boolean toggleOptionState(View optionItem, String fieldName, int i) {
        ImageView checkbox = (ImageView) optionItem
                .findViewById(R.id.account_filter_item_btn);
        optionChecked = optionStates.get(fieldName).get(i);
        if (!optionChecked) {
            setIcon(checkbox, Iconify.IconValue.fa_check_square_o);
            optionChecked = true;
            optionStates.get(fieldName).put(i, optionChecked);

        } else {
            setIcon(checkbox, Iconify.IconValue.fa_square_o);
            optionChecked = false;
            optionStates.get(fieldName).put(i, optionChecked);
        }
        return optionChecked;
    }

    /**
     * Uses the given view's window token, so the keyboard is hidden for whichever input in that
     * window has focus.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    public static void showKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    /**
     * Draws an Iconify glyph at 32 dp in dark gray with alpha 200 as the view's background; a new
     * drawable is made on each call, and the iconDrawable field keeps only the latest.
     */
    private void setIcon(ImageView iv, Iconify.IconValue iconName) {
        iconDrawable = new IconDrawable(
                getActivity(), iconName);
        iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32)
                .setAlpha(200);
        iv.setBackgroundDrawable(iconDrawable);
    }

    /**
     * Asks the server which of five activity privileges the user holds. The flags stay false until
     * the reply arrives, so the add button refuses creation until then; an error reply only shows
     * a toast.
     */
    private void loadPrivileges() {
        List<Integer> codeList = new ArrayList<Integer>();
        codeList.add(Privileges.CREATE_ACTIVITY.getCode());
        codeList.add(Privileges.READ_ACTIVITY.getCode());
        codeList.add(Privileges.WRITE_ACTIVITY.getCode());
        codeList.add(Privileges.DELETE_ACTIVITY.getCode());
        codeList.add(Privileges.SHARE_ACTIVITY.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(codeList));
        HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d("AsyncHttpClient", response);
                        if (JsonUtils.hasError(response)) {
                            Toast.makeText(
                                    activity,
                                    JsonUtils.getErrorMessage(response,
                                            ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The reply maps privilege code to granted flag; the five flags are
                            // read at keys 201 to 205.
                            Map<Integer, Boolean> privs = JsonUtils.fromJson(
                                    response,
                                    new TypeToken<Map<Integer, Boolean>>() {
                                    });
                            canCreate = privs
                                    .get(201);
                            canRead = privs
                                    .get(202);
                            canWrite = privs
                                    .get(203);
                            canDelete = privs
                                    .get(204);
                            canShare = privs
                                    .get(205);

                        }
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = (MainWorkActivity) activity;
        WiseApplication.getInstance().addActivity(this.activity);
        super.onAttach(activity);
        prefs = getActivity().getSharedPreferences("ActivitySearchFields", Context.MODE_PRIVATE);
        // One editor serves the fragment's whole life; each save path calls commit on it.
        prefsEditor = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.event_list_information_activity, null);
        maskLayout = (FrameLayout) rootView.findViewById(R.id.event_list_information_mask_lay);
        searchTimeButton = (ImageView) rootView.findViewById(R.id.event_list_inform_search_time_btn);
        backButton = (ImageView) rootView.findViewById(R
                        .id.event_list_inform_back_btn);
        addButton = (ImageView) rootView.findViewById(R
                        .id.event_list_inform_add_img);
        titleText = (TextView) rootView.findViewById(R.id.event_list_inform_title_tv);
        checkLayout = (LinearLayout) rootView.findViewById(R.id.event_list_inform_check_lay);
        checkContentText = (TextView) rootView.findViewById(R.id.event_list_inform_check_content_tv);
        searchButton = (ImageView) rootView.findViewById(R
                        .id.event_list_inform_search_img);
        listView = (XListView) rootView
                .findViewById(R.id.event_list_information_lv);

        emailBg = (GradientDrawable) getResources()
                .getDrawable(R.drawable.share_to_custom_email_bg_shape);
        smsBg = (GradientDrawable) getResources()
                .getDrawable(R.drawable.share_to_custom_sms_bg_shape);
        msgBg = (GradientDrawable) getResources()
                .getDrawable(R.drawable.share_to_custom_msg_bg_shape);

        footerSplit = rootView.findViewById(R.id.event_list_information_footer_split);
        footer = (LinearLayout) rootView.findViewById(R.id.event_list_information_footer);

        orderByBtn = rootView.findViewById(R.id.event_list_information_orderby_btn);
        orderByBtnText = (TextView) rootView.findViewById(R.id.event_list_information_orderby_btn_tv);
        filterBtn = rootView.findViewById(R.id.event_list_information_filter_btn);
        filterBtnText = (TextView) rootView.findViewById(R.id.event_list_information_filter_btn_tv);

        finishedStatusLayout = (LinearLayout) rootView
                .findViewById(R.id.event_list_information_finished_status_layout);
        finishTab = (RelativeLayout) rootView
                .findViewById(R.id.event_list_information_title_finish);
        finishTabUnderline = (TextView) rootView
                .findViewById(R.id.event_list_information_title_finish_underline);
        memoTab = (RelativeLayout) rootView
                .findViewById(R.id.event_list_information_title_memo);
        memoTabUnderline = (TextView) rootView
                .findViewById(R.id.event_list_information_title_memo_underline);
        activityTop = (RelativeLayout) rootView.findViewById(R.id.event_activity_top);


        TextView finishLabel = (TextView) rootView.findViewById(R.id.event_list_information_title_finish_label);
        TextView memoLabel = (TextView) rootView.findViewById(R.id.event_list_information_title_memo_label);
        finishLabel.setText(LocaleStrings.getString("complete"));
        memoLabel.setText(LocaleStrings.getString("todo"));
        filterBtnText.setText(LocaleStrings.getString("screeningCondition"));
        checkContentText.setText(LocaleStrings.getString("all") + " " + LocaleStrings.getString("activity"));

        // The finished tab is shown as active first, matching the initial tabType.
        setTabIndicator(true);

        finishTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab clicks never request append mode, so the list restarts at offset 0.
                switchTab("finish",finishedCriteria,true,false);
            }
        });
        memoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab("memo",memoCriteria,false,false);
            }
        });

        // Hook where a subclass can add its own views; empty here.
        initCustomView(rootView, inflater, container, savedInstanceState);

        // Runs once after the first layout: the popup height becomes the mask area minus the top
        // bar, then the listener removes itself so later layouts leave the popup alone. It depends
        // on filterPopup from onActivityCreated existing by then.
        maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                filterPopup.setHeight(maskLayout.getHeight()-activityTop.getMeasuredHeight());
                maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
        return rootView;
    }


    /**
     * Makes type the current tab, clears all filters and inputs, reads the tab's saved sort and
     * loads the list. With isAppendMode true the offset is kept, so loadEvents reloads every row
     * already shown instead of the first page.
     */
    private void switchTab(String type,String criteria,boolean isFinishTab,boolean isAppendMode) {
        appendMode = isAppendMode;
        tabType = type;
        firstResult = appendMode ? firstResult : 0;
        setTabIndicator(isFinishTab);
        resetFilters();
        clearFilterInputs(false);
        // Sort order is saved per tab, so switching reads the other tab's field.
        orderByField = loadOrderBy();
        updateOrderByLabel();
        // On the finished tab in this-week mode the passed criteria are ignored in favour of the
        // week condition.
        if (containWeekAccount && "connect".equals(sourceType) && "finish".equals(tabType)) {
            loadEvents(buildThisWeekCriteria());
        } else {
            loadEvents(criteria);
        }

        if (containWeekAccount && "connect".equals(sourceType) && "finish".equals(tabType)) {
            checkContentText.setText(LocaleStrings.getString("communicateWithCustomersThisWeek"));
        } else {
            checkContentText.setText(LocaleStrings.getString("all") + " " + LocaleStrings.getString( "activity"));
        }
    }

    /**
     * Finished records created on or after Monday of the current week, e.g. "(finished = 1) and
     * createdOn >= '<that Monday as yyyy-MM-dd>' order by modifiedOn desc"; the order clause lets
     * loadEvents and buildCriteria swap the sort field.
     */
    private String buildThisWeekCriteria() {
        String firstDayOfWeek = computeDateBoundary("firstDayOfWeek");
        return "(finished = 1) and " + String.format("createdOn >= '%s'", firstDayOfWeek) + " order by modifiedOn desc";
    }

    protected void initCustomView(View rootView,
                                  LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
    }

    /**
     * true underlines the finished tab, false the to-do tab.
     */
    private void setTabIndicator(boolean pendingTab) {
        if (pendingTab) {
            finishTabUnderline.setVisibility(View.VISIBLE);
            memoTabUnderline.setVisibility(View.INVISIBLE);
        } else {
            finishTabUnderline.setVisibility(View.INVISIBLE);
            memoTabUnderline.setVisibility(View.VISIBLE);
        }
    }

    // ======================== OrderBy Events ================== //
    private void bindOrderByMenu(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options are rebuilt on each click because the third entry depends on the tab:
                // RecentlyCompleted on the finished tab, RecentlyTODO on the to-do tab.
                orderByOptions = new ArrayList<String>();

                orderByOptions.add(LocaleStrings.getString("RecentlyUpdated"));
                orderByOptions.add(LocaleStrings.getString("RecentlyReleased"));

                if (tabType.equals("finish")) {
                    orderByOptions.add(LocaleStrings.getString("RecentlyCompleted"));
                }else {
                    orderByOptions.add(LocaleStrings.getString("RecentlyTODO"));
                }
                String currentOrder = orderByBtnText.getText().toString();
                QuickActionPopup.showListPopup(
                        v.getContext(),
                        v,
                        orderByOptions,
                        null,
                        currentOrder,
                        new ItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView,
                                             View view, int position,
                                             long id) {
                                // The chosen label is compared with each LocaleStrings text to
                                // find its sort column.
                                String menuLabel = orderByOptions
                                        .get(position);
                                if (menuLabel.equals(LocaleStrings.getString("RecentlyUpdated"))) {
                                    applyOrderBy("modifiedOn",
                                            LocaleStrings.getString("RecentlyUpdated"));
                                } else if (menuLabel.equals(LocaleStrings.getString("RecentlyReleased"))) {
                                    applyOrderBy("createdOn",
                                            LocaleStrings.getString("RecentlyReleased"));
                                } else if (menuLabel.equals(LocaleStrings.getString("RecentlyTODO"))) {
                                    applyOrderBy("beginTime",
                                            LocaleStrings.getString("RecentlyTODO"));
                                } else if (menuLabel.equals(LocaleStrings.getString("RecentlyCompleted"))) {
                                    applyOrderBy("endTime",
                                            LocaleStrings.getString("RecentlyCompleted"));
                                }
                            }
                        });
            }
        });
    }

    /**
     * Restarts paging, rebuilds the criteria through buildCriteria so the applied filter and type
     * stay in force, updates the button and saves the field under the current tab's key.
     */
    private void applyOrderBy(String field, String btnText) {
        firstResult = 0;
        this.orderByField = field;
        loadEvents(buildCriteria());

        orderByBtnText.setText(btnText);

        saveOrderBy(orderByField);
    }

    /**
     * Wires the two sort menus, the filter button, the type menu and the search, add and back
     * buttons, then calls the initExtraControls hook.
     */
    private void initListeners() {

        bindOrderByMenu(searchTimeButton);
        bindOrderByMenu(orderByBtn);

        filterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getActivity().getWindow()
                        .getAttributes();
                // Dims the whole window to 0.3 while the popup shows; the popup's dismiss listener
                // sets it back to 1.
                lp.alpha = 0.3f;
                getActivity().getWindow().setAttributes(lp);

                // Placed at the top right, popupYOffset down from the window top, so the popup
                // starts just under the top bar.
                filterPopup.showAtLocation(
                        (View) getView().findViewById(R.id.event_list_information_mask_lay),
                        Gravity.TOP | Gravity.RIGHT, 0,
                        popupYOffset);
            }
        });

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries: "all activity", the this-week entry only on the finished tab with
                // containWeekAccount set, then one entry per server menu item.
                menuOptions = new ArrayList<String>();
                menuOptions.add(LocaleStrings.getString("all") + " " + LocaleStrings.getString( "activity"));

                if ("finish".equals(tabType) && containWeekAccount) {
                    menuOptions.add(LocaleStrings.getString("communicateWithCustomersThisWeek"));
                }

                if (menuItems != null)
			        for (CreateEventItemInfo info : menuItems) {
				        menuOptions.add(info.getMenuLabel());
			        }
		        QuickActionPopup.showListPopup(
                        v.getContext(),
                        v,
                        menuOptions,
                        null,
                        menuTitle,
                        new ItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view,
                                             int position, long id) {
                                // Any choice clears filters, restarts paging and leaves this-week
                                // mode; only the this-week entry sets sourceType back to
                                // "connect".
                                menuTitle = menuOptions.get(position);
                                // reset first result to load new listview
                                firstResult = 0;
                                resetFilters();

                                sourceType = "";

                                if (menuTitle
                                        .equals((LocaleStrings.getString("all") + " " + LocaleStrings.getString("activity")))) {
                                    checkContentText.setText(LocaleStrings.getString("all") + " " + LocaleStrings.getString("activity"));
                                    menuSystemTypeCode = 0;
                                    if (tabType.equals("finish")) {
                                        loadEvents(finishedCriteria);
                                    } else if (tabType.equals("memo")) {
                                        loadEvents(memoCriteria);
                                    }
                                } else if (menuTitle
                                        .equals(getString(R.string.event_list_inform_custom_filter))) {
                                    Intent intent = new Intent(activity,
                                            EventFilterActivity.class);
                                    EventListInformationFragment.this.startActivityForResult(intent, 1007);
                                    ActivityTransition.applyEnterAnimation(activity);
                                } else if (menuTitle
                                        .equals(LocaleStrings.getString("communicateWithCustomersThisWeek"))) {
                                    sourceType = "connect";
                                    menuSystemTypeCode = 0;
                                    checkContentText.setText(LocaleStrings.getString("communicateWithCustomersThisWeek"));

                                    loadEvents(buildThisWeekCriteria());
                                } else {
                                    if (menuItems != null) {
                                        for (CreateEventItemInfo info : menuItems) {
                                            if (menuTitle
                                                    .equals(info.getMenuLabel())) {
                                                // The item's getMenuURL value serves as the
                                                // systemTypeCode of the type-specific criteria.
                                                menuSystemTypeCode = info.getMenuURL();
                                                checkContentText.setText(info.getMenuLabel());
                                                refreshCustomCriteria();
                                                break;
                                            }
                                        }
                                    }

                                }

                            }
                        });
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent();
                searchIntent.putExtra("type", "event");
                ActivityTransition.startActivity(searchIntent, activity,
                        EventSearchActivity.class);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // canCreate is false until the loadPrivileges reply arrives, so an early tap shows
                // the no-privilege toast.
                if (!canCreate) {
                    ToastUtils.showToast(activity,
                            LocaleStrings.getString("noPrivilegeOperation"));
                } else {
                    if (menuItems != null) {
                        QuickActionPopup
                                .showCreateMenu(addButton.getContext(),
                                        addButton, menuItems,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each row of the create menu is tagged with its
                                                // label; the matching menu item supplies the type
                                                // code and label for the editor.
                                                for (CreateEventItemInfo info : menuItems) {
                                                    if (v.getTag().equals(info

                                                            .getMenuLabel())) {

                                                        openEventEditor(
                                                                info.getMenuURL(),
                                                                info.getMenuLabel());
                                                    }
                                                }
                                            }

                                        });
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        initExtraControls();
    }

    /**
     * Rebuilds the criteria for the current tab, type and sort, then puts any applied filter in
     * front. e.g. finished tab, no type, sort createdOn and filter "(content like '%x%')" give
     * "(content like '%x%') and  (finished= 1) order by createdOn desc ". Gives null when tabType
     * is neither tab.
     */
    private String buildCriteria() {
        String newCriteria = null;
        if (menuSystemTypeCode == 0) {
            if (tabType.equals("finish") && containWeekAccount && "connect".equals(sourceType)) {
                // In this-week mode the week string's "modifiedOn" is replaced by the chosen sort
                // field.
                newCriteria = buildThisWeekCriteria().replace("modifiedOn", orderByField);
            } else if (tabType.equals("finish")) {
                newCriteria = " (finished= 1) order by " + orderByField + " desc ";
            } else if (tabType.equals("memo")) {
                newCriteria = " (finished= 0) order by " + orderByField + " desc ";
            }
        } else {
            // A type chosen from the menu adds a systemTypeCode condition; e.g. code 2 on the
            // to-do tab with sort modifiedOn gives " (finished= 0) and (systemTypeCode='2') order
            // by modifiedOn desc ".
            if (tabType.equals("memo")) {
                newCriteria = String
                        .format(" (finished= 0) and (systemTypeCode='%s') order by " + orderByField + " desc ",
                                menuSystemTypeCode);
            } else if (tabType.equals("finish")) {
                newCriteria = String
                        .format(" (finished= 1) and (systemTypeCode='%s') order by " + orderByField + " desc ",
                                menuSystemTypeCode);
            }
        }

        if (!TextUtils.isEmpty(filterCriteria)) {
                newCriteria = filterCriteria + " and " + newCriteria;

        }

        return newCriteria;
    }

    /**
     * Loads the current tab limited to menuSystemTypeCode without filterCriteria; the menu handler
     * calls it right after resetFilters has emptied that field.
     */
    private void refreshCustomCriteria() {
        String newCriteria = null;
        if (tabType.equals("finish")) {
            newCriteria = String
                    .format(" (finished= 1) and (systemTypeCode='%s') order by " + orderByField + " desc ",
                            menuSystemTypeCode);
        } else if (tabType.equals("memo")) {
            newCriteria = String
                    .format(" (finished= 0) and (systemTypeCode='%s') order by " + orderByField + " desc ",
                            menuSystemTypeCode);
        }
        loadEvents(newCriteria);
    }

    /**
     * Opens EventActivity to create an event of the given type, with request code 1105.
     */
    protected void openEventEditor(int type, String menuLabel) {
        Intent addEvent = new Intent(activity, EventActivity.class);
        addEvent.putExtra("systemTypeCode", type);
        addEvent.putExtra("menuLabel", menuLabel);
        addEvent.putExtra("pageTransParam", "addEventParam");

        startActivityForResult(addEvent, 1105);
        ActivityTransition.applyEnterAnimation(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1102 carries an activityId whose row is removed from the rows already loaded, without a
        // new request.
        if (resultCode == 1102) {
            String activityId = data.getStringExtra("activityId");
            removeEventById(activityId);

        } else if (resultCode == 1106) {
            // finishStatus "1" selects the finished tab; any other value, including none, selects
            // the to-do tab.
            if ("1".equals(data.getStringExtra("finishStatus"))) {
                switchTab("finish",finishedCriteria,true,false);
            }else {
                switchTab("memo",memoCriteria,false,false);
            }

        }
        else if (resultCode == 1104) {
            // Opened from a home filter: the home query runs again instead of a tab switch, since
            // the tabs are hidden.
            if(homeFilterSql != null && homeFilterName != null)
            {
                loadEvents(homeFilterSql + " order by modifiedOn desc ");
            }
            else
            {
                if ("1".equals(data.getStringExtra("finishStatus"))) {
                    // Append mode keeps the offset, so the reload covers every page already
                    // loaded.
                    switchTab("finish",finishedCriteria,true,true);
                }else {
                    switchTab("memo",memoCriteria,false,true);
                }
            }

        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ArrayList<CustomizableLayoutField> filterFieldsList = (ArrayList<CustomizableLayoutField>) data
                    .getSerializableExtra("backFieldsList");

            Boolean isAccountPage = data.getBooleanExtra("isAccountPage", false);
            // Saved field names are joined with $$$
            StringBuffer filterFieldNameBuffer = new StringBuffer();
            for (CustomizableLayoutField item : filterFieldsList) {
                filterFieldNameBuffer.append(item.getFieldName() + "$$$");
            }
            // Drops the trailing "$$$"; e.g. fields a and b give "a$$$b$$$", saved as "a$$$b".
            // With no fields the buffer stays empty, an empty string is saved and a toast warns.
            if (filterFieldNameBuffer.length() > 3) {
                filterFieldNameBuffer = filterFieldNameBuffer.delete(filterFieldNameBuffer.length() - 3, filterFieldNameBuffer.length());

            } else {
                filterFieldNameBuffer.append("");
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("currFilterSetIsEmpty"));
            }
            // Same key that loadSearchFields reads, so the choice also applies on the next start.
            prefsEditor.putString(WiseApplication.getUserId() + "saveSearchFields", filterFieldNameBuffer.toString());
            prefsEditor.commit();

            ArrayList<CustomizableLayoutField> searchFieldsList = new ArrayList<CustomizableLayoutField>();
            ArrayList<CustomizableLayoutField> noSearchFieldsList = new ArrayList<CustomizableLayoutField>();
            // For each returned field its server match goes to the shown list and every other
            // server field to the hidden list; removeAll then drops the shown ones from the hidden
            // list.
            for (CustomizableLayoutField item : filterFieldsList) {
                for (int i = 0; i < allSearchFields.size(); i++) {
                    if (item.getFieldName().equals(allSearchFields.get(i).getFieldName())) {
                        searchFieldsList.add(allSearchFields.get(i));
                    } else {
                        if (!noSearchFieldsList.contains(allSearchFields.get(i)))
                            noSearchFieldsList.add(allSearchFields.get(i));
                    }
                }

            }
            noSearchFieldsList.removeAll(searchFieldsList);

            searchFields = searchFieldsList;
            noSearchFields = noSearchFieldsList;
            // With an empty choice the loops never run, so all server fields become hidden.
            if (filterFieldsList.size() == 0) {
                noSearchFields.addAll(allSearchFields);
            }

            // All per-field maps and popup rows are discarded before the rebuild, since the maps
            // are keyed by field name and would otherwise keep inputs of removed rows.
            pickListEntries.clear();
            optionStates.clear();

            pickListContainers.clear();
            textFilterInputs.clear();

            dateFromInputs.clear();
            dateToInputs.clear();

            numberFromInputs.clear();
            numberToInputs.clear();

            lookupInputs.clear();
            lookupIds.clear();

            selectedOptions.clear();

            filterContainer.removeAllViews();
            // Rows are rebuilt from the returned objects, in the order the user chose.
            buildFilterViews(filterFieldsList);
        } else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            ArrayList<CustomizableLayoutField> saveSortFieldsList = (ArrayList<CustomizableLayoutField>) data
                    .getSerializableExtra("backFieldsList");

            StringBuffer sortFieldNameBuffer = new StringBuffer();
            for (CustomizableLayoutField item : saveSortFieldsList) {
                // Labels ending in that suffix are saved as ascending, all others as descending;
                // e.g. two fields give "createdOn,asc$$$name,desc".
                if(item.getDisplayLabel().endsWith("\u5347\u5e8f)")){
                    sortFieldNameBuffer.append(item.getFieldName() + ",asc$$$");
                }else{
                    sortFieldNameBuffer.append(item.getFieldName() + ",desc$$$");
                }


            }
            if (sortFieldNameBuffer.length() > 3) {
                sortFieldNameBuffer = sortFieldNameBuffer.delete(sortFieldNameBuffer.length() - 3, sortFieldNameBuffer.length());

            } else {
                sortFieldNameBuffer.append("");
                ToastUtils.showToast(getActivity(), LocaleStrings.getString("currSortFieldSetIsEmpty"));
            }
            prefsEditor.putString(WiseApplication.getUserId() + "GenericOrderByFields", sortFieldNameBuffer.toString());
            prefsEditor.commit();

        } else if (resultCode == 2001){
            String field = data.getStringExtra("field");
            String idValue = data.getStringExtra("idValue");
            String fieldValue = data.getStringExtra("fieldValue");
            HashMap<String, String> backFillData = (HashMap<String, String>)data.getSerializableExtra("backfillData");

            // Fills only the lookup input whose field matches, and only when a non-empty id came
            // back; applyFilters uses that id.
            for (String key : lookupInputs.keySet()) {
                if(key.equals(field)){
                    if(idValue!=null && !"".equals(idValue)){
                        lookupInputs.get(key).setText(fieldValue);
                        lookupIds.put(key, idValue);
                    }
                }
            }
        } else if (requestCode == 2004 && resultCode == 2005) {

            // Writes the returned tags text into the input registered under "tags", if one exists.
            for (String key : textFilterInputs.keySet()) {
                if(key.equals("tags")){
                    textFilterInputs.get(key).setText(data.getStringExtra("tags"));
                }
            }
        }
        else if (resultCode == 1011 && requestCode == 1020) {
            switchTab("memo",memoCriteria,false,false);
        } else if (resultCode == 1006) {
            // Custom filter result: the header shows the last menu label and filterParam is loaded
            // as given.
            checkContentText.setText(menuTitle);
            loadEvents(data.getStringExtra("filterParam"));
        }

    }

    /**
     * Finds the first loaded row whose "activityId" matches, removes it and hands the list back to
     * the adapter. Needs listData and listAdapter set through setListData and setListAdapter.
     */
    private void removeEventById(String activityId) {
        int index = 0;
        for (Map<String, String> mapItem : listData.getData()) {
            String id = mapItem.get("activityId");
            if (activityId.equals(id)) {
                listData.getData().remove(index);
                // Leaving the loop right after the removal stops iteration over a list that was
                // just changed, which would throw.
                break;
            }

            index++;
        }

        this.listAdapter.setNewData(listData.getData());
    }

    /**
     * The single place list requests are made: records the criteria, prefixes searchCriteria,
     * rewrites the default order clause for the chosen sort, fills the paging parameters and hands
     * them to a new presenter.
     */
    private void loadEvents(String criteria) {
        currentCriteria = criteria;

        // Any offset set before a normal load is discarded; only append mode uses firstResult.
        if(!appendMode) {
            firstResult = 0;
        }

        String newCriteria = searchCriteria + " and " + criteria;
        // Only the exact text "order by modifiedOn desc" is rewritten; e.g. on the finished tab
        // with endTime, " (finished = 1) order by modifiedOn desc " ends in "order by endTime
        // desc". endTime applies only on the finished tab and beginTime only on the to-do tab;
        // strings from buildCriteria already name their field and pass unchanged.
        if ("endTime".equals(orderByField) && "finish".equals(tabType)) {
            newCriteria = newCriteria.replace("order by modifiedOn desc", "order by endTime desc");
        } else if ("beginTime".equals(orderByField) && "memo".equals(tabType)) {
            newCriteria = newCriteria.replace("order by modifiedOn desc", "order by beginTime desc");
        } else if ("createdOn".equals(orderByField)) {
            newCriteria = newCriteria
                    .replace("order by modifiedOn desc", "order by createdOn desc");
        }

        requestParams = new RequestParams();
        // Normal load: one page of maxResults rows starting at firstResult, which was just reset
        // to 0.
        if(!appendMode) {
            requestParams.put("firstResult", String.valueOf(firstResult));
            requestParams.put("maxResults", String.valueOf(maxResults));
        } else {
            // Reload everything loaded so far in one request
            requestParams.put("firstResult", 0);
            // e.g. with firstResult 40 the request asks for 60 rows starting at 0.
            requestParams.put("maxResults", String.valueOf(firstResult + 20));
        }

        requestParams.put("entityName", entityName);
        requestParams.put("fieldNames", fieldNames);
        requestParams.put("criteria", newCriteria);
        Log.i("TAG",newCriteria);
        requestParams.put("isShowField", "true");


        // A new presenter is made for each load with the current sort field and root view, and
        // gets a reference to this fragment through setFragment.
        EventListInformationPresenter presenter = new EventListInformationPresenter(activity, requestParams, entityName, orderByField, rootView);

        presenter.setFragment(this);

        // Append mode refreshes the existing adapter and then turns append off, so the next load
        // starts fresh; otherwise the presenter builds the list and its view replaces listView.
        if(appendMode) {
            presenter.refreshList(listAdapter, listView);
            appendMode = false;
        } else {
            listView = presenter.loadListView();
        }

        // The empty view is set after every load because listView may be a new instance.
        listView.setEmptyView(
                rootView.findViewById(R.id.event_fragment_empty));
    }

    /**
     * Public paging accessors let outside code read and advance the offset between loads.
     */
    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    public String getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Returns the full rebuilt criteria, not only the filter part held in filterCriteria.
     */
    public String getFilterCriteria() {
        return buildCriteria();
    }

    public String getCurrentCriteria() {
        return currentCriteria;
    }

    /**
     * canWrite from loadPrivileges; false until its reply arrives.
     */
    public boolean canEdit() {
        return canWrite;
    }

    private void resetTagCounters() {
        for (int i = 0; i < tagCounts.length; i++) {
            tagCounts[i] = 0;
        }
    }

    /**
     * Forgets the applied filter and the last criteria, restores the filter button colour and
     * clears the inputs without reloading; each caller loads the list itself afterwards.
     */
    private void resetFilters() {
        resetTagCounters();
        filterSummary = "";
        filterBtnText.setTextColor(getResources().getColor(R.color.black));
        currentCriteria = "";
        filterCriteria="";
        clearFilterInputs(false);
    }

    // ========================== load navigation menu from server side========//

    private void loadNavMenu() {
        HttpUtils.sendRequest("mobileApp/getEventNavMenu", null,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d("AsyncHttpClient", response);
                        if (JsonUtils.hasError(response)) {
                            Toast.makeText(
                                    activity,
                                    JsonUtils.getErrorMessage(response,
                                            ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<CreateEventItemInfo>>() {
                            }.getType();
                            menuItems = gson.fromJson(response, type);

                            if (containWeekAccount && "connect".equals(sourceType)) {
                                checkContentText.setText(LocaleStrings.getString("communicateWithCustomersThisWeek"));
                                menuTitle = LocaleStrings.getString("communicateWithCustomersThisWeek");
                                loadEvents(buildThisWeekCriteria());
                            } else if(homeFilterSql != null && homeFilterName != null)
                            {
                                // Opened from a home filter: hide the list controls and show the filter title
                                addButton.setBackground(null);
                                // The add button is made 3 px wide and invisible rather than gone,
                                // so it still holds its 42 dp height in the top bar.
                                addButton.getLayoutParams().height =DensityUtil.dip2px(activity,
                                        42.0F);
                                addButton.getLayoutParams().width=3;
                                addButton.setVisibility(View.INVISIBLE);
                                footerSplit.setVisibility(View.GONE);
                                footer.setVisibility(View.GONE);
                                finishedStatusLayout.setVisibility(View.GONE);
                                checkLayout.setVisibility(View.GONE);
                                titleText.setVisibility(View.VISIBLE);
                                titleText.setText(homeFilterName);
                                loadEvents(homeFilterSql + " order by modifiedOn desc ");
                            }else if(tabType.equals("finish")){
                                loadEvents(finishedCriteria);
                            }else if(tabType.equals("memo")){
                                loadEvents(memoCriteria);
                            }

                        }
                    }
                });
    }

    // ========================== Filtering ================== //
    class FilterToggleListener implements View.OnClickListener {

        /**
         * Starts false, so the first click sets the section visible and shows the up arrow.
         */
        private boolean expanded = false;
        private LinearLayout contentLayout;
        private ImageView arrowIcon;

        public FilterToggleListener(LinearLayout contentLayout, ImageView arrow) {
            this.contentLayout = contentLayout;
            this.arrowIcon = arrow;
        }

        @Override
        public void onClick(View v) {
            if (expanded) {
                contentLayout.setVisibility(View.GONE);
                setIcon(arrowIcon, Iconify.IconValue.fa_angle_down);
                expanded = false;
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                setIcon(arrowIcon, Iconify.IconValue.fa_angle_up);
                expanded = true;
            }

        }
    }

    /**
     * Returns every popup input to empty: all picklist states false with empty-box icons, no
     * selected options, empty text, date, number and lookup inputs, no lookup ids and no type
     * code. The tab's default list is reloaded only when needReload is true.
     */
    private void clearFilterInputs(boolean needReload) {

        if (!tabType.equals("finish") || !containWeekAccount || !"connect".equals(sourceType)) {
            checkContentText.setText(LocaleStrings.getString("all") + " " + LocaleStrings.getString("activity"));
        }

        optionStates.clear();

        // States are rebuilt from the shown fields, using the entries stored when their rows were
        // built.
        for (CustomizableLayoutField item : searchFields) {
            if (item.getFieldType().equals("PickList")) {
                Map<Integer, Boolean> itemState = new HashMap<Integer, Boolean>();

                for (int i = 0; i < pickListEntries.get(item.getFieldName()).size(); i++) {
                    itemState.put(i, false);
                }
                optionStates.put(item.getFieldName(), itemState);
            }
        }

        for (String field : pickListContainers.keySet()) {

            for (int i = 0; i < pickListContainers.get(field).getChildCount(); i++) {
                setIcon((ImageView) pickListContainers.get(field)
                        .getChildAt(i)
                        .findViewById(
                                R.id.account_filter_item_btn),
                        Iconify.IconValue.fa_square_o);
            }

        }

        selectedOptions.clear();

        for (String field : textFilterInputs.keySet()) {
            String editTextText = textFilterInputs.get(field).getText().toString();
            // Only inputs holding text are written, sparing a text change on empty ones.
            if (editTextText != null && !"".equals(editTextText)) {
                textFilterInputs.get(field).setText("");
            }
        }

        for (String field : dateFromInputs.keySet()) {
            String editTextText = dateFromInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                dateFromInputs.get(field).setText("");
            }
        }

        for (String field : dateToInputs.keySet()) {
            String editTextText = dateToInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                dateToInputs.get(field).setText("");
            }
        }

        for (String field : numberFromInputs.keySet()) {
            String editTextText = numberFromInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                numberFromInputs.get(field).setText("");
            }
        }

        for (String field : numberToInputs.keySet()) {
            String editTextText = numberToInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                numberToInputs.get(field).setText("");
            }
        }

        for (String field : lookupInputs.keySet()) {
            String editTextText = lookupInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                lookupInputs.get(field).setText("");
            }
        }
        lookupIds.clear();


        // Clearing also drops a type chosen from the menu, so a reload shows all types.
        menuSystemTypeCode = 0;
        if (needReload) {
            if (tabType.equals("finish") && containWeekAccount && "connect".equals(sourceType)) {
                loadEvents(buildThisWeekCriteria());
            } else if (tabType.equals("finish")) {
                loadEvents(finishedCriteria);
            } else if (tabType.equals("memo")) {
                loadEvents(memoCriteria);
            }
        }

        filterBtnText.setTextColor(getResources().getColor(R.color.black));

    }

    // ==============================apply Filters ====================
    public void applyFilters() {

        // A type chosen from the menu is dropped, so filters apply across all types.
        menuSystemTypeCode = 0;
        StringBuffer selectedSql = new StringBuffer();
        List<String> selectedList = new ArrayList<String>();

        // One "or" group per picklist field; e.g. {(status =1), (status =2)} gives "((status =1)
        // or (status =2))" in the set's iteration order, after the last 4-character " or " is cut
        // off. Fields with an empty set are skipped.
        for (String field : selectedOptions.keySet()) {
            if (selectedOptions.get(field).size() > 0) {
                selectedSql.delete(0, selectedSql.length());
                selectedSql.append("(");
                for (String item : selectedOptions.get(field)) {
                    selectedSql.append(item).append(" or ");
                }
                selectedSql.delete(selectedSql.length() - 4, selectedSql.length());
                selectedSql.append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        for (String field : textFilterInputs.keySet()) {
            String editTextText = textFilterInputs.get(field).getText().toString();
            if (editTextText != null && !"".equals(editTextText)) {
                // Tags are split on commas and any one may match: "a,b" gives "((tags like '%a%')
                // or (tags like '%b%'))". Other text fields give one "(field like '%text%')".
                if(field.equals("tags")){
                    String[] tags = editTextText.split(",");

                    selectedSql.delete(0, selectedSql.length());
                    selectedSql.append("(");
                    StringBuffer temps = new StringBuffer();
                    for (int i = 0; i < tags.length; i++) {
                        temps.append("(" + field + " like '%"+escapeLiteral(tags[i])+"%')");
                        if (i != tags.length - 1) {
                            temps.append(" or ");
                        }
                    }
                    selectedSql.append(temps);
                    selectedSql.append(")");
                    selectedList.add(selectedSql.toString());
                }else{
                    selectedSql.delete(0, selectedSql.length());
                    selectedSql.append("(").append(field+" like '%"+escapeLiteral(editTextText)+"%'").append(")");
                    selectedList.add(selectedSql.toString());
                }

            }
        }

        for (String field : dateFromInputs.keySet()) {
            String startTime = dateFromInputs.get(field).getText().toString();
            if (startTime != null && !"".equals(startTime)) {
                selectedSql.delete(0, selectedSql.length());
                // On the to-do tab an endTime start date is ignored.
                if(tabType.equals("memo") && "endTime".equals(field)){
                    continue;
                }
                // Start dates are exclusive (">"), end dates inclusive ("<="), both compared as
                // quoted strings.
                selectedSql.append("(").append(field+" > " + "'" + escapeLiteral(startTime) + "'").append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        for (String field : dateToInputs.keySet()) {
            String endTime = dateToInputs.get(field).getText().toString();
            if (endTime != null && !"".equals(endTime)) {
                selectedSql.delete(0, selectedSql.length());
                // On the to-do tab any endTime end date is replaced by an equality test against a
                // fixed literal, whatever date was picked.
                if(tabType.equals("memo") && "endTime".equals(field)){
                    selectedSql.append("(").append(field + " = " + "'1970-01-01 00:00'").append(")");
                    selectedList.add(selectedSql.toString());
                    continue;
                }
                selectedSql.append("(").append(field+" <= " +  "'" + escapeLiteral(endTime) + "'").append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        // Lookups filter on the stored id, not on the text shown in the input.
        for (String field : lookupIds.keySet()) {
            String lookupId = lookupIds.get(field);
            if (lookupId != null && !"".equals(lookupId)) {
                selectedSql.delete(0, selectedSql.length());
                selectedSql.append("(").append(field+" = "+"'"+escapeLiteral(lookupId)+"'").append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        for (String field : numberFromInputs.keySet()) {
            String startNumber = numberFromInputs.get(field).getText().toString();
            if (startNumber != null && !"".equals(startNumber)) {
                // Text that is not a number is skipped without a message; e.g. " 12.50 " becomes
                // 12.50 and "1e3" becomes 1000.
                String number = toNumberLiteral(startNumber);
                if (number == null) {
                    continue;
                }
                selectedSql.delete(0, selectedSql.length());
                selectedSql.append("(").append(field+" > "+number).append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        for (String field : numberToInputs.keySet()) {
            String endNumber = numberToInputs.get(field).getText().toString();
            if (endNumber != null && !"".equals(endNumber)) {
                String number = toNumberLiteral(endNumber);
                if (number == null) {
                    continue;
                }
                selectedSql.delete(0, selectedSql.length());
                selectedSql.append("(").append(field + " <= " + number).append(")");
                selectedList.add(selectedSql.toString());
            }
        }

        // Join all conditions with "and"
        selectedSql.delete(0,selectedSql.length());
        for(String str:selectedList){
            selectedSql.append(str + " and ");
        }
        // Cuts the trailing " and " (5 characters); e.g. two conditions give "(a) and (b)".
        if(selectedSql.length()!=0){
            selectedSql.delete(selectedSql.length() - 5, selectedSql.length());
            filterBtnText.setTextColor(getResources().getColor(R.color.baby_blue));
            // filterCriteria keeps only the conditions, so buildCriteria can reuse them after a
            // sort change.
            filterCriteria=selectedSql.toString();
            if(tabType.equals("finish") && containWeekAccount && "connect".equals(sourceType)){
                loadEvents(selectedSql.toString() + " and " +buildThisWeekCriteria());
            }else if(tabType.equals("finish")){
                loadEvents(selectedSql.toString() + " and " + finishedCriteria);
            }else if(tabType.equals("memo")){
                loadEvents(selectedSql.toString()+ " and " + memoCriteria);
            }

            filterPopup.dismiss();
        }
        else{
            ToastUtils.showToast(getActivity(),LocaleStrings.getString("pleaseSelectFilter"));
        }

    }

    /**
     * Doubles each single quote so the value stays inside its quoted literal; e.g. a'b becomes
     * a''b.
     */
    private String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Trims, parses with BigDecimal and returns the plain decimal form without exponent, or null
     * when the text is not a number.
     */
    private String toNumberLiteral(String text) {
        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * removeEventById needs this list, which is set from outside together with the adapter.
     */
    public void setListData(DynamicListViewJsonEntity listData) {
        this.listData = listData;
    }

    public void setListAdapter(DynamicListViewAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * Returns a yyyy-MM-dd date for the named boundary of the current month or week, from the
     * device clock in the default time zone. Only firstDayOfWeek is requested in this class.
     */
    private String computeDateBoundary(String type) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String boundary = null;
        Calendar now = Calendar.getInstance();

        if ("firstDayOfMonth".equals(type)) {
            // Adding zero months leaves the date as it is; only the day is set to 1.
            now.add(Calendar.MONTH, 0);
            now.set(Calendar.DAY_OF_MONTH, 1);
            boundary = sdf.format(now.getTime());
        } else if ("lastDayOfMonth".equals(type)) {
            // getActualMaximum gives the month's length, from 28 to 31.
            now.set(Calendar.DATE, now.getActualMaximum(Calendar.DATE));
            boundary = sdf.format(now.getTime());
        } else if ("firstDayOfWeek".equals(type)) {
            // Moves to Monday of the current calendar week. The week is taken to start on Monday,
            // whatever the locale, so on a Sunday this gives the Monday before.
            now.setFirstDayOfWeek(Calendar.MONDAY);
            now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            boundary = sdf.format(now.getTime());
        } else if ("lastDayOfWeek".equals(type)) {
            // Uses the calendar's default week start to find the Sunday, then moves one week
            // ahead.
            now.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            now.add(Calendar.WEEK_OF_YEAR, 1);
            boundary = sdf.format(now.getTime());
        }

        return boundary.toString();
    }

    /**
     * Reads the current tab's saved sort field, defaulting to modifiedOn; returns "" if tabType is
     * neither tab.
     */
    private String loadOrderBy() {
        String orderByField = "";
        if ("memo".equals(tabType)) {
            orderByField = prefs.getString(WiseApplication.getUserId() + "memoOrderBy",
                    "modifiedOn");
        }

        if ("finish".equals(tabType)) {
            orderByField = prefs.getString(WiseApplication.getUserId() + "finishOrderBy",
                    "modifiedOn");
        }
        return orderByField;
    }

    /**
     * Writes the sort field under the current tab's key, so each tab keeps its own order.
     */
    private void saveOrderBy(String orderByField) {
        if ("memo".equals(tabType)) {
            prefsEditor.putString(WiseApplication.getUserId() + "memoOrderBy",
                    orderByField.toString());
        }

        if ("finish".equals(tabType)) {
            prefsEditor.putString(WiseApplication.getUserId() + "finishOrderBy",
                    orderByField.toString());
        }

        prefsEditor.commit();
    }

    /**
     * Sets the button text for the four known sort fields; any other value leaves the text
     * unchanged.
     */
    private void updateOrderByLabel() {
        if ("modifiedOn".equals(orderByField)) {
            orderByBtnText.setText(LocaleStrings.getString("RecentlyUpdated"));
        }
        if ("createdOn".equals(orderByField)) {
            orderByBtnText.setText(LocaleStrings.getString("RecentlyReleased"));
        }
        if ("beginTime".equals(orderByField)) {
            orderByBtnText.setText(LocaleStrings.getString("RecentlyTODO"));
        }
        if ("endTime".equals(orderByField)) {
            orderByBtnText.setText(LocaleStrings.getString("RecentlyCompleted"));
        }
    }

    @Override
    public void onDestroy() {
        EmojiManager.getInstance().release(getActivity());
        super.onDestroy();
    }
}
