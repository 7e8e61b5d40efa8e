package com.velnorel.privatization.activity.customizable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.menu.popup.listener.OnActionItemClickListener;
import com.menu.popup.model.ActionItem;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableListFragment;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.activity.dragsort.GenericSettingSortByItemsActivity;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.customizable.Option;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.ClearEditText;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xclcharts.common.DensityUtil;

/**
 * The widget maps below are keyed by field name and are cleared and refilled whenever the set of
 * filter fields changes. applyFilters reads only these maps, so a widget that is not registered in
 * one of them never contributes a clause.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class GenericListFragment extends CustomizableListFragment {

	/** 筛选部分弹出窗口 */
	private PopupWindow filterPopup;
	/** 从共享首选项获取和保存 */
	private SharedPreferences prefs;
	// A single editor is reused for every write in this fragment; each write is followed by
	// commit, so values are on disk before the next read through prefs.
	private SharedPreferences.Editor prefsEditor;
	/** 筛选弹出窗口 */
	private LinearLayout filterContainer;
	private RelativeLayout clearButton; //清除按钮
	private RelativeLayout cancelButton;//取消按钮
	private RelativeLayout sureButton;//确认按钮
	private RelativeLayout addFilterItemsButton;//添加筛选项按钮
	/**所有字段信息（包含搜索字段和非搜索字段）*/
	private ArrayList<CustomizableLayoutField> allFields;
	/** 实体名称 */
	private String entityName;
	/** 筛选功能[保存用户筛选设置数据] */
	private Map<String, Set<String>> pickListSelections = new HashMap<String, Set<String>>();
	/** 分类功能[保存用户分类设置数据] */
	private Map<String, Map<Integer, Boolean>> pickListChecked = new HashMap<String, Map<Integer, Boolean>>();
	/** 取消选中状态 */
	private boolean checkedFlag;
	/** 首页快捷字段名称 */
	private String homeFilterName ;
	/** 首页快捷字段sql */
	private String homeFilterSql;
	
	// Plain text filters, each turned into a "like '%value%'" clause by applyFilters;
	// multiFilterFields holds comma-separated multi-choice values, each value becoming its own
	// like clause joined with and.
	private Map<String, EditText> textFilterFields = new HashMap<String, EditText>();
	private Map<String, EditText> multiFilterFields = new HashMap<String, EditText>();
	
	// Maps a pick-list field name to the layout holding its option rows; resetFilters walks the
	// children of each layout to put every check icon back to the empty square.
	private Map<String, LinearLayout> pickListLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> startDateFields = new HashMap<String, EditText>();// 开始日期字段
	private Map<String, EditText> endDateFields = new HashMap<String, EditText>();// 结束日期字段
	private Map<String, EditText> lookupFields = new HashMap<String, EditText>();
	// Holds the record id chosen in the lookup screen, apart from the display text kept in
	// lookupFields; applyFilters builds lookup clauses only from this map, so text shown in a
	// lookup box without an id adds no condition.
	private Map<String, String> lookupValues = new HashMap<String, String>();
	private Map<String, EditText> numberStartFields = new HashMap<String, EditText>();
	private Map<String, EditText> numberEndFields = new HashMap<String, EditText>();
	// Option entries per pick-list field; addPickListGroup and addPickListItem read from it by
	// field name, so an entry must be put here before those methods run for that field.
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	/** 选定查找的字段名称 */
	private List<String> selectedFieldNames = new ArrayList<String>();
	/** 根结点视图 */
	private View rootView;
	//搜索和排序字段
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	// Fields the user may add to the filter popup; searchFields and this list are passed to the
	// field chooser, and are rebuilt so that no field sits in both.
	private ArrayList<CustomizableLayoutField> noSearchFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> sortFields = new ArrayList<CustomizableLayoutField>();
	private ArrayList<CustomizableLayoutField> noSortFields = new ArrayList<CustomizableLayoutField>();
	
	// Keeps the ListView of the last multi-choice dialog opened for each field, so the dialog's
	// confirm button can read which positions are checked.
	private Map<String, ListView> multiDialogListViews = new HashMap<String, ListView>();
	/** 筛选切换行 */
	private LinearLayout checkLayout;
	private TextView checkContentText;
	private TextView titleText;
	/** 当前是否有创建实体的权限 */
	private boolean hasCreatePrivilege;
	/** 保存默认条件 */
	private final String defaultCriteria = "(1=1) order by createdOn desc";
	private boolean useDefaultSort=true;//是否使用默认的排序
	private final String defaultOrderSuffix =" order by createdOn desc";
	// Current order tail appended to every criteria built here; normally recomputed from the saved
	// default by removing "(1=1)", e.g. "(1=1) order by createdOn desc" gives " order by createdOn
	// desc".
	private      String orderSuffix        =" order by createdOn desc";
	private RelativeLayout listLayout;
	private ClearEditText searchBox;
	private RelativeLayout searchLayout;//搜索框的layout	
	private RelativeLayout headerLayout;//标题布局
	private LinearLayout activityLayout;
	// Measured in initFilterPopup and used both to size the filter popup and as the vertical
	// offset where it is shown.
	private int headerHeight;
	//排序界面的组件
	private RelativeLayout orderByButton;//排序
	private TextView orderByButtonText;
	//筛选界面的组件
	private RelativeLayout filterButton;//筛选
	private TextView filterButtonText;
	//最近设置的图标
	private IconDrawable arrowDrawable;
	//列表的预设筛选
	private List<MobileListFilter> mobileFilters;
	// Labels for the preset-filter popup: index 0 is the "all" entry and the rest follow
	// mobileFilters in order.
	private ArrayList<String> sortLabels;
	private String currentOrderLabel;
	// Rebuilt by buildSortItems each time the sort menu opens; the click handler looks items up by
	// the same position, so the list must not change between showing the menu and the click.
	private ArrayList<ActionItem> sortItems;
	
	// Reads arguments, starts the asynchronous privilege check, binds views, then chooses between
	// home-filter mode (fixed criteria, no sort or filter buttons wired) and normal mode (saved
	// default order restored, sort and filter buttons wired) before the first load.
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every findViewById below looks inside this root, so the inherited view must be created
		// first.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		//获取实体名称
		entityName = getArguments().getString("entityName");
		//获取首页的筛选schema
		homeFilterSql = getArguments().getString("homeFilterSql");
		//获取首页筛选项显示名称
		homeFilterName = getArguments().getString("homeFilterName");
		//判断当前用户有没有创建某一实体的权限
		checkEntityPrivileges(entityName);
        //初始化共享首选项
		prefs = getActivity().getSharedPreferences(
				entityName + "SearchFields", Context.MODE_PRIVATE);
        // The preferences file name is entityName plus "SearchFields", so each entity keeps its
        // own filter, sort and default-order settings.
        prefsEditor = prefs.edit();
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_search_rel);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_rel);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_rel);
		searchBox = (ClearEditText) rootView.findViewById(R.id.customizable_list_fgmt_new_searchbox);
		checkLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_inform_check_lay);
		checkContentText = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_inform_check_content_tv);
		titleText = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_title_tv);
		//初始化默认布局显示
		LinearLayout footerLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_footer);
		//初始化主页面排序功能组件
		orderByButton=(RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_orderby_btn);
		orderByButtonText=(TextView) rootView.findViewById(R.id.customizable_list_fgmt_orderby_btn_txt);
		//初始化主页面筛选功能组件
		filterButton=(RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_filter_btn);
		filterButtonText=(TextView) rootView.findViewById(R.id.customizable_list_fgmt_filter_btn_txt);
		//显示筛选界面的根节点
		activityLayout=(LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_activity_layout);
		//使筛选界面的高度填满剩余空间
		ViewTreeObserver vto = activityLayout.getViewTreeObserver(); 
        // filterPopup is created in onActivityCreated, after this method returns; the listener
        // relies on that happening before the first global layout pass. It removes itself so the
        // height is set only once.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() { 
            	// Popup height fills what is left under the header, e.g. an activity layout 1600
            	// px tall with a 120 px header gives 1480 px.
            	filterPopup.setHeight(activityLayout.getHeight()-headerHeight);//设置筛选界面的高度
            	activityLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            } 
        }); 
        //设置筛选点击后的显示名称
        filterButtonText.setText(LocaleStrings.getString("screeningCondition"));//筛选条件
        //设置默认和筛选【首页筛选不用】的情况下布局的显示
      		if(homeFilterSql!=null&&!"".equals(homeFilterSql)){//首页隐藏
      			// In this branch orderSuffix is not reloaded from preferences, so it still holds
      			// its initial value " order by createdOn desc".
      			setCriteria(homeFilterSql+orderSuffix);
      			//添加各种监听事件【list加载后的监听】
      			initSearchButtons();//搜索框的各种监听事件
      			footerLayout.setVisibility(View.GONE);//底部工具栏隐藏
      			checkLayout.setVisibility(View.GONE);//筛选框
      			// The search button is hidden with INVISIBLE rather than GONE, so it keeps its
      			// slot: 48 dp converted to pixels tall and 3 px wide.
      			getSearchButton().setBackground(null);//搜索按钮
      			getSearchButton().getLayoutParams().height = DensityUtil.dip2px(getContext(), 48);
      			getSearchButton().getLayoutParams().width = 3;
      			getSearchButton().setVisibility(View.INVISIBLE);
      		}else{//是否点击过筛选项
      			// The saved default is stored as "criteria:::label"; getSavedCriteria(true)
      			// returns the criteria part and getSavedCriteria(false) the sort label part.
      			boolean flag=true;
      			setCriteria(getSavedCriteria(flag));
      			updateOrderByLabel(getSavedCriteria(!flag));
          		// Removing "(1=1)" leaves only the order tail, e.g. "(1=1) order by name asc"
          		// becomes " order by name asc".
          		orderSuffix=getSavedCriteria(flag).replace("(1=1)", "");
      			initSearchButtons();//各种搜索按钮的监听事件 
      			//设置筛选布局数据
      			setupFilterButton();
      			//设置排序布局数据及筛选数据
      			setupOrderByClick();
      		}
      		//设置列表item的数据
      		OnGetViewListener getViewListener = new OnGetViewListener() {
				// Each time this callback fires it reruns setupSearchEntry, which re-reads the
				// preset filters and rebinds the preset popup or the title.
				@Override
				public void onGetView(int position, View view, ViewGroup parent,
						Map<String, String> map) {
					//设置搜索界面的数据
					setupSearchEntry();
				}
			};
      		// The row click listener and the getView callback are created here and handed over
      		// with the criteria just set above.
      		loadData(
					getActivity(), entityName, null, getCriteria(), createRowClickListener(),
					getViewListener, true);
		// The back, add and approval listeners are set after the first load has been started.
		initClickListeners();
		return rootView;
	}

	// The filter popup is built here because it measures headerLayout and reads the activity's
	// resources, and headerLayout is assigned in onCreateView.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initFilterPopup();
	}
	
	/**
	 * 
	 * 
	 * 功        能:  初始化筛选界面的数据和各种点击事件
	 */
	private void initFilterPopup() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		// UNSPECIFIED specs with size 0 let the header report its natural height before it has
		// been laid out.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		headerLayout.measure(w, h);
		headerHeight = headerLayout.getMeasuredHeight();
        View view = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
  		// Initial size is screen width minus 100 px by screen height minus header and status bar,
  		// e.g. 1080x1920 with a 150 px header and a 72 px status bar gives 980x1698; the layout
  		// listener later resets the height.
  		filterPopup = new PopupWindow(view,dm.widthPixels-100, dm.heightPixels-headerHeight-getStatusBarHeight());
  		// An empty BitmapDrawable background, together with outside-touchable and focusable, lets
  		// a touch outside the popup or the back key dismiss it.
  		filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setOutsideTouchable(true);
        filterPopup.setTouchable(true);
        filterPopup.setFocusable(true);
        filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
        // The filter button dims the window to alpha 0.3 when it shows the popup; this listener
        // restores 1.0 however the popup is closed.
        filterPopup.setOnDismissListener(new OnDismissListener() {
  			@Override
  			public void onDismiss() {
  				WindowManager.LayoutParams lp = getActivity().getWindow()
  						.getAttributes();
  				lp.alpha = 1.0f;
  				getActivity().getWindow().setAttributes(lp);
  			}
  		});
		filterContainer = (LinearLayout) view
				.findViewById(R.id.generic_filter_activity_content);
		clearButton = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelButton = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureButton = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterItemsButton = (RelativeLayout) view
				.findViewById(R.id.generic_filter_activity_add_filter_items);
		
		cancelButton.setOnClickListener(new OnClickListener() {//关闭筛选窗体
			public void onClick(View v) {
				filterPopup.dismiss();
			}
		});
		
		// Clear empties every filter widget, then reloads with the saved default criteria, so the
		// saved order survives while all filter conditions are dropped.
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetFilters();//清除所有的搜索条件
				filterPopup.dismiss();//关闭主界面窗体
				rootView.invalidate();
				checkContentText.setText(LocaleStrings.getString("all") + getEntityLabel());
				boolean b=true;
				setCriteria(getSavedCriteria(b));
				updateOrderByLabel(getSavedCriteria(!b));
	    		orderSuffix=getSavedCriteria(b).replace("(1=1)", "");
				loadData(getActivity(), getEntityName(), null,
						getCriteria(), createRowClickListener(), null, false);//刷新列表
			}
		});

		sureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				applyFilters();
			}
		});
		// The chooser receives the current split of search and non-search fields; its result
		// returns under request code 1001, where the popup content is rebuilt.
		addFilterItemsButton.setOnClickListener(new OnClickListener() {//第一个筛选条件【添加筛选项】
			public void onClick(View v) { 
				Intent intent = new Intent(getActivity(),CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				//将搜索字段集合和非搜索字段集合传递到下一个界面
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", noSearchFields);
				//是否客户页面
				bundle.putBoolean("isAccountPage", false);
				intent.putExtras(bundle);
				startActivityForResult(intent,1001);  
				//设置一个跳转动画 
				ActivityTransition.playEnterAnimation(getActivity());
			}
		});
        //加载搜索字段【筛选schema】
		loadSearchFields();
	}
	
	/**
	 * 
	 * 
	 * 功        能: 加载搜索的schema，绘制筛选界面的各种控件
	 */
	private void loadSearchFields(){
		// Fetches all filterable fields for the entity and splits them into searchFields and
		// noSearchFields before the popup widgets are built from searchFields.
		RequestParams requestParams = new RequestParams();
		requestParams.put("entity", getEntityName());
		HttpUtils.request("mobileApp/getSearchFieldsInMobile",
				requestParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String rst) {
						// allFields is also read by buildOrderFieldMap and by the 1001 result
						// handler, so the sort menu has no fields until this response arrives.
						allFields = JsonUtils.fromJson(
								rst,
								new TypeToken<ArrayList<CustomizableLayoutField>>() {
								});
						// Saved field names are joined with "$$$" and stored under the user id
						// plus "saveSearchFields".
						String preSearchFields = prefs.getString(WiseApplication.getUserId()+"saveSearchFields", null);
						ArrayList<CustomizableLayoutField> list1= new ArrayList<CustomizableLayoutField>();
						ArrayList<CustomizableLayoutField> list2= new ArrayList<CustomizableLayoutField>();
						if(preSearchFields != null && preSearchFields.length() > 0){//当前保存的搜索字段不为空情况下
							// The split pattern escapes "$" because split takes a regular
							// expression. Example with fields [a,b,c] and saved "c$$$a": the first
							// pass gives list1 [c] and list2 [a,b]; the second adds a to list1 and
							// c to list2; removeAll then leaves list2 [b]. list1 keeps the saved
							// order.
							String[] savedFields = preSearchFields.split("\\$\\$\\$");
							for(int i=0;i<savedFields.length;i++){
								for(int k=0;k<allFields.size();k++){
									if(savedFields[i].equals(allFields.get(k).getFieldName())){
										list1.add(allFields.get(k));
									}else{
										//过滤掉相同的元素，确保该List中只有一个该元素
										if(!list2.contains(allFields.get(k))){
											list2.add(allFields.get(k));
										}
									}
								}
							}
							
							//确保两个List中没有相同的元素
							list2.removeAll(list1);
						}else{
							// With nothing saved, indices 0 to 4 become search fields and the rest
							// non-search, e.g. 8 fields give 5 and 3.
							for(int i=0;i<allFields.size();i++){
								if(i>4){
									list2.add(allFields.get(i));
								}else{
									list1.add(allFields.get(i));
								}
							}
						}
						//初始化默认的搜索字段和非搜索字段
						searchFields   =  list1;
						noSearchFields =  list2;
						// Only searchFields get widgets; noSearchFields is kept for the chooser
						// screen.
						buildFilterItems(searchFields);
					}
		});
	}
	
	 /** 
		 * 添加初始化的筛选条件到筛选界面
		 */
		private void buildFilterItems(ArrayList<CustomizableLayoutField> list) {
			// 添加选择框（这里可能是多个选择框）、添加文本框（这可能是时间段框）
			List<String> pickListNames = new ArrayList<String>();
			StringBuffer stringBuffer = new StringBuffer();
            // Dispatches on field type: "PickList" is matched case-sensitively, the other types
            // ignoring case, and any unlisted type, including "multi", falls through to
            // addTextFilter. The loop stops if the fragment has lost its activity, since inflating
            // the widgets needs it.
            for (CustomizableLayoutField filterField : list) {
    			if (getActivity() == null) {
    				break;
    			}
    			//选择框PickList
    			if (filterField.getFieldType().equals(
    					"PickList")) {
    				    stringBuffer.append(filterField.getFieldName()+",");
						pickListNames.add(filterField.getFieldName());
						pickListEntries.put(filterField.getFieldName(),
								filterField.getListEntries());
						// pickListEntries is filled just before this call because addPickListGroup
						// reads the option count from it.
						addPickListGroup(filterField);
                  //文本框text
    			} else if("phone".equalsIgnoreCase(filterField.getFieldType())
    					||"qq".equalsIgnoreCase(filterField.getFieldType())
    					||"weibo".equalsIgnoreCase(filterField.getFieldType())
    					||"wechat".equalsIgnoreCase(filterField.getFieldType())
    					||"url".equalsIgnoreCase(filterField.getFieldType())
    					||"email".equalsIgnoreCase(filterField.getFieldType())
    					||"Text".equalsIgnoreCase(filterField.getFieldType())
    					||"location".equalsIgnoreCase(filterField.getFieldType())
    					||"TextArea".equalsIgnoreCase(filterField.getFieldType())){
    				// All listed text-like types share one free-text widget and become a substring
    				// match in applyFilters.
    				addTextFilter(filterField);
    				//日期类型
    			}else if("Date".equalsIgnoreCase(filterField.getFieldType())){
    				// The boolean tells the date picker whether to collect a time as well; Date
    				// passes false, DateTime passes true.
    				addDateFilter(filterField,false);
    			}else if("DateTime".equalsIgnoreCase(filterField.getFieldType())){
    				addDateFilter(filterField,true);
    				//关联引用类型
    			}else if("Lookup".equalsIgnoreCase(filterField.getFieldType())){
    				addLookupFilter(filterField);
    				//数字类型int、decimal、money、percent
    			}else if("int".equalsIgnoreCase(filterField.getFieldType())
    					||"decimal".equalsIgnoreCase(filterField.getFieldType())
    					||"money".equalsIgnoreCase(filterField.getFieldType())
    					||"percent".equalsIgnoreCase(filterField.getFieldType())){
    				// Numeric types get a collapsible section holding a from/to pair of number
    				// inputs.
    				addPickListFilter(filterField);
    			}else{
    				// Fallback for any other type; addTextFilter then decides between plain text
    				// and multi-choice.
    				addTextFilter(filterField);
    			}
            }
        }
		
		/**
		 * 添加可展开的数字型筛选项
		 * @param filterField
		 */
		private void addPickListFilter(CustomizableLayoutField filterField) {
			// Builds a collapsible section whose header shows the label and a down arrow; the
			// toggle listener starts collapsed, so the first tap shows the inputs and turns the
			// arrow up.
			String pickListName = filterField.getFieldName();
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.generic_list_fragment_filter_picklist_build_layout, null);
			TextView leftText = (TextView) convertView
					.findViewById(R.id.generic_filter_activity_type_tv);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.generic_filter_activity_type_arrow);
			final LinearLayout contentLayout = (LinearLayout) convertView
					.findViewById(R.id.generic_filter_activity_type_content_lay);
			leftText.setText(filterField.getDisplayLabel());
			setIconDrawable(img, Iconify.IconValue.fa_angle_down);
			filterContainer.addView(convertView);
			//实现输入框的事件【事件和指定的区域绑定】
			addNumberFilter(pickListName,contentLayout);
			convertView.setOnClickListener(new FilterToggleListener(contentLayout, img));
		}
		
		/**
		 * 数字型的筛选条件
		 * @param pickListName
		 * @param contentLayout
		 */
		private void addNumberFilter(String pickListName,LinearLayout contentLayout) {
			// applyFilters turns the two boxes into "key > start" and "key <= end", e.g. 10 and 50
			// give (amount > 10) and (amount <= 50); either box may be left empty.
			View convertView = LayoutInflater
					.from(getActivity())
					.inflate(R.layout.list_fragment_custom_filter_number_build_layout,
							null);
			final EditText startTimeEd = (EditText) convertView
					.findViewById(R.id.custom_filter_view_start_time_tv);
			final EditText endTimeEd = (EditText) convertView
					.findViewById(R.id.custom_filter_view_end_time_tv);
			RelativeLayout lay1 = (RelativeLayout) convertView
					.findViewById(R.id.custom_filter_view_start_time_lay);
			RelativeLayout lay2 = (RelativeLayout) convertView
					.findViewById(R.id.custom_filter_view_end_time_lay);
			contentLayout.addView(convertView);
			numberStartFields.put(pickListName, startTimeEd);
			numberEndFields.put(pickListName, endTimeEd);
			//添加数字型设置的监听事件
			lay1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTimeEd.requestFocus();
					showKeyboard(getActivity(),startTimeEd);
				}
			});
			lay2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					endTimeEd.requestFocus();
					showKeyboard(getActivity(),endTimeEd);
				}
			});
		}

		/**
		 * 添加关联引用类型的筛选项，点击后打开查找界面
		 * @param filterField
		 */
		@SuppressWarnings("static-access")
		private void addLookupFilter(final CustomizableLayoutField filterField) {
			
			String fieldName = filterField.getFieldName();
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.generic_list_fragment_filter_text_build_layout, null);
			final TextView leftText = (TextView) convertView
					.findViewById(R.id.generic_filter_text_type_tv);
			final EditText editText = (EditText) convertView
					.findViewById(R.id.generic_filter_activity_text_type_area_et);
			leftText.setText(filterField.getDisplayLabel());
			filterContainer.addView(convertView);
			lookupFields.put(filterField.getFieldName(), editText);
			// ACTION_DOWN starts the lookup screen with request code 2000; returning false lets
			// the edit text still handle the touch. The pick comes back with result code 2001,
			// handled in onActivityResult whatever the request code.
			editText.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						Intent intent=new Intent(v.getContext(),LookupEntityListActivity.class);
						intent.putExtra("field", filterField.getFieldName());
						intent.putExtra("lookupEntity",filterField.getLookupEntity());
						intent.putExtra("lookupShowFields", filterField.getLookupShowFields());
						// The cast picks the Serializable overload of putExtra for the field
						// mapping.
						intent.putExtra("fieldMapping", (Serializable)filterField.getFieldMapping());
						intent.putExtra("EntityName", entityName);
						startActivityForResult(intent, 2000);
					}
					return false;
				}
			});
		}

		/**
		 * 添加可展开的日期型筛选项
		 * @param filterField
		 * @param isTime
		 */
		@SuppressWarnings("static-access")
		private void addDateFilter(CustomizableLayoutField filterField,boolean isTime) {
			// Same collapsible header as the numeric filter, but the section holds a start and end
			// date pair.
			String pickListName = filterField.getFieldName();
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.generic_list_fragment_filter_picklist_build_layout, null);
			TextView leftText = (TextView) convertView
					.findViewById(R.id.generic_filter_activity_type_tv);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.generic_filter_activity_type_arrow);
			final LinearLayout contentLayout = (LinearLayout) convertView
					.findViewById(R.id.generic_filter_activity_type_content_lay);
			TextView contentText = (TextView) convertView
					.findViewById(R.id.generic_filter_activity_type_content);
			leftText.setText(filterField.getDisplayLabel());
			setIconDrawable(img, Iconify.IconValue.fa_angle_down);
			filterContainer.addView(convertView);
			addDateTimeFilter(pickListName,contentLayout,isTime);
			convertView.setOnClickListener(new FilterToggleListener(contentLayout, img));
		}
		
		/**
		 * 添加日期型的筛选条件选择项
		 * @param pickListName
		 * @param contentLayout
		 */
		private void addDateTimeFilter(String pickListName,LinearLayout contentLayout,final boolean flag) {
			// applyFilters turns these into "key > 'start'" and "key <= 'end'" with the text as
			// the picker wrote it, e.g. (createdOn > '2020-01-01').
			View convertView = LayoutInflater
					.from(getActivity())
					.inflate(R.layout.list_fragment_custom_filter_datetime_build_layout,
							null);
			final EditText startTimeEd = (EditText) convertView
					.findViewById(R.id.custom_filter_view_start_time_tv);
			final ImageView startClearBtn = (ImageView) convertView
					.findViewById(R.id.custom_filter_view_start_time_clear_btn);
			final EditText endTimeEd = (EditText) convertView
					.findViewById(R.id.custom_filter_view_end_time_tv);
			final ImageView endClearBtn = (ImageView) convertView
					.findViewById(R.id.custom_filter_view_end_time_clear_btn);
			RelativeLayout lay1 = (RelativeLayout) convertView
					.findViewById(R.id.custom_filter_view_start_time_lay);
			RelativeLayout lay2 = (RelativeLayout) convertView
					.findViewById(R.id.custom_filter_view_end_time_lay);
			contentLayout.addView(convertView);
			// Registered under the field name so applyFilters and resetFilters can reach the
			// boxes.
			startDateFields.put(pickListName, startTimeEd);
			endDateFields.put(pickListName, endTimeEd);
			//添加日期选择框的监听事件
			lay1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker writes into startTimeEd; the clear button is shown as soon as the
					// picker is opened.
					DatePickerUtils.showDatePicker(getActivity(), flag, startTimeEd);
					startClearBtn.setVisibility(View.VISIBLE);
				}
			});
			startClearBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Emptying the box makes applyFilters skip this bound.
					startClearBtn.setVisibility(View.INVISIBLE);
					startTimeEd.setText("");
				}
			});
			lay2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerUtils.showDatePicker(getActivity(), flag, endTimeEd);
					endClearBtn.setVisibility(View.VISIBLE);
				}
			});
			endClearBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					endClearBtn.setVisibility(View.INVISIBLE);
					endTimeEd.setText("");
				}
			});
		}

		/** 
		 * 添加选择框类型的筛选选项列表
		 * @param filterField 添加筛选选项【item...】
		 */
		private void addPickListGroup(CustomizableLayoutField filterField) {
			// Adds one row per option, each starting unchecked in the position-to-boolean map
			// stored in pickListChecked; toggleItemChecked flips these flags by row position.
			String fieldName=filterField.getFieldName();
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.generic_list_fragment_filter_picklist_build_layout, null);
			TextView leftText = (TextView) convertView
					.findViewById(R.id.generic_filter_activity_type_tv);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.generic_filter_activity_type_arrow);
			LinearLayout contentLayout = (LinearLayout) convertView
					.findViewById(R.id.generic_filter_activity_type_content_lay);
			TextView contentText = (TextView) convertView
					.findViewById(R.id.generic_filter_activity_type_content);
			leftText.setText(filterField.getDisplayLabel());
			setIconDrawable(img, Iconify.IconValue.fa_angle_down);
			filterContainer.addView(convertView);
			Map<Integer, Boolean> q = new HashMap<Integer, Boolean>();
			// Requires pickListEntries to already hold this field, which buildFilterItems ensures.
			int count=pickListEntries.get(fieldName).size();
			for (int j = 0; j < count; j++) {
				q.put(j, false);
				addPickListItem(fieldName, contentLayout, j);//每一行item
				// The same layout is stored on each pass; with zero options the loop never runs
				// and the layout is not registered for resetFilters.
				pickListLayouts.put(fieldName,contentLayout);
			}
			pickListChecked.put(fieldName, q);
			convertView.setOnClickListener(new FilterToggleListener(contentLayout, img));
		}
		
		@SuppressWarnings("static-access")
		private void addTextFilter(final CustomizableLayoutField filterField) {
			// Registers the box in multiFilterFields for type "multi" (exact case) and in
			// textFilterFields otherwise, which decides how applyFilters builds its clause.
			String fieldName = filterField.getFieldName();
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.generic_list_fragment_filter_text_build_layout, null);
			TextView leftText = (TextView) convertView
					.findViewById(R.id.generic_filter_text_type_tv);
			final EditText editText = (EditText) convertView
					.findViewById(R.id.generic_filter_activity_text_type_area_et);
			leftText.setText(filterField.getDisplayLabel());
			filterContainer.addView(convertView);
			//当选项是多选时
			if("multi".equals(filterField.getFieldType())){
				multiFilterFields.put(filterField.getFieldName(), editText);
				// Not focusable, so a tap opens the choice dialog instead of the keyboard; the box
				// is filled only by the dialog.
				editText.setFocusable(false);
				editText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Option> optionList = filterField.getOptionItems();
						//获取输入框已经输入的内容
						String valCurrr = editText.getText().toString();
						// The current comma-joined text decides which options start checked, e.g.
						// "A,C" preselects A and C.
						List<String> strList = Arrays.asList(valCurrr.split(","));
						showMultiChoiceDialog(getActivity(),editText,filterField.getFieldName(),optionList,strList);
					}
				});
			}else{
				textFilterFields.put(filterField.getFieldName(), editText);
			}
		}
		
		/**
		 * 
		 * 
		 * 功        能: 展示多选对话框
		 */
		private void showMultiChoiceDialog(final Context context,final EditText editText,final String fieldName,List<Option> di,final List<String> strList){
			// Builds label and checked arrays in option order; an empty option list gets a single
			// unchecked placeholder item so the dialog still has a row.
			String[] options=null;
			boolean[] checkedItems = null;
			if(di.size()>0){
				List<String> labelList = new ArrayList<String>();
				checkedItems = new boolean[di.size()];
				int i=0;
				for (Option item : di) {
					labelList.add(item.getLabel());
					if (strList.contains(item.getLabel())) {
						checkedItems[i] = true;
					} else {
						checkedItems[i] = false;
					}
					i++;
				}
				options=labelList.toArray(new String[0]);
			}else{
				options = new String[] { LocaleStrings.getString("noOptions")};
				checkedItems = new boolean[] { false };
			}
			//显示筛选选项的对话框
			AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(LocaleStrings.getString("pleaseSelect"))
				.setMultiChoiceItems(options,checkedItems,new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1,boolean arg2) {
						
					}
				})
				.setPositiveButton(LocaleStrings.getString("btnConfirm"), new DialogInterface.OnClickListener() {
					// Joins the labels of checked positions with commas and trims the last comma,
					// e.g. A and C checked gives "A,C"; the placeholder text is never written into
					// the box.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selContent = "";
						// Reads the ListView saved at dialog creation, so the checked positions
						// belong to this dialog.
						ListView lv = multiDialogListViews.get(fieldName);
						int length = lv.getCount();
						for(int i=0; i <length;i++){
			                //判断某项是否被选定 
			                if(lv.getCheckedItemPositions().get(i)){
			                	selContent += lv.getAdapter().getItem(i)+",";
			                }
						}
						// An empty checked-position array shows a toast and leaves the box as it
						// was.
						if(lv.getCheckedItemPositions().size()>0){
							if(selContent.length()>0){
								selContent = selContent.substring(0, selContent.length()-1);
							}
							if(!LocaleStrings.getString("noOptions").equals(selContent)){
								editText.setText(selContent);
							}
						}else if(lv.getCheckedItemPositions().size() <= 0){
							ToastUtils.showToast(context, LocaleStrings.getString("noOptionsSelected"));
						}
					}
				})
				.setNegativeButton(LocaleStrings.getString("cancel"), null).create();
			//展示选项列表
			ListView listView = alertDialog.getListView();
			// Stored before show so the confirm button can find it; a later dialog for the same
			// field replaces it.
			multiDialogListViews.put(fieldName, listView);
			alertDialog.show();
		}
		
		/**
		 * 添加选择框的一个选项行
		 * @param pickListName
		 * @param contentLayout
		 * @param position
		 */
		private void addPickListItem(final String pickListName, LinearLayout contentLayout,
				final int position) {
			// Adds one option row with an empty-square icon; its tag "field,value" is what
			// togglePickListItem reads.
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.account_filter_item_view,
					null);
			TextView textView = (TextView) convertView
					.findViewById(R.id.account_filter_item_tv);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.account_filter_item_btn);
			String label = pickListEntries.get(pickListName).get(position)
					.getLabel();
			textView.setText(label);
			setIconDrawable(imageView, Iconify.IconValue.fa_square_o);
			String value = String.valueOf(pickListEntries.get(pickListName).get(position).getValue());
			// Example tag: field status with value 2 gives "status,2".
			convertView.setTag(pickListName + "," + value);
			contentLayout.addView(convertView);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePickListItem(v, pickListName, position);
				}
			});
		}
		
		/**
		 * 切换选项的选中状态并更新对应的筛选条件
		 * @param v
		 * @param pickListName
		 * @param position
		 */
		private void togglePickListItem(View v, String pickListName, int position) {
			// Adds or removes a clause like "(status =2)" in the field's selection set according
			// to the new checked state, then stores the set back; applyFilters joins one field's
			// clauses with or.
			hideKeyboard(v);
			String tag = (String) v.getTag();
			// The value is the text after the first comma of the tag.
			String value = tag.split(",")[1];
			// 选择的内容
			Set<String> set = pickListSelections.get(pickListName);
			Set<String> set2 = new HashSet<String>();
			// A missing or empty set is replaced by a fresh one, which the final put stores for
			// the field.
			if (set == null || set.size() <= 0) {
				set = set2;
			}
			// The toggle only happens when the tag's field part matches pickListName; otherwise
			// the set is stored unchanged.
			if (tag.split(",")[0].equals(pickListName)) {
				if (toggleItemChecked(v, pickListName, position)) {
					set.add("(" + pickListName + " =" + value + ")");
				} else {
					set.remove("(" + pickListName + " =" + value + ")");
				}
			}
			pickListSelections.put(pickListName, set);
		}
		
		/**
		 * 选中的时候使其处于被选中状态
		 * @param v
		 * @param pickListName
		 * @param position
		 * @return
		 */
		private boolean toggleItemChecked(View v, String pickListName, int position) {
			// Flips the stored flag for this row position, swaps the icon between empty and
			// checked square, and returns the new state; checkedFlag keeps the last result.
			ImageView img = (ImageView) v
					.findViewById(R.id.account_filter_item_btn);
			checkedFlag = pickListChecked.get(pickListName).get(position);
			if (!checkedFlag) {
				setIconDrawable(img, Iconify.IconValue.fa_check_square_o);
				checkedFlag = true;
				pickListChecked.get(pickListName).put(position, checkedFlag);
			} else {
				setIconDrawable(img, Iconify.IconValue.fa_square_o);
				checkedFlag = false;
				pickListChecked.get(pickListName).put(position, checkedFlag);
			}
			return checkedFlag;
		}

		@SuppressWarnings("static-access")
		private void hideKeyboard(View v) {
			// INPUT_METHOD_SERVICE is a Context constant, reached here through the activity
			// instance.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					0);
		}
	
		/**
	     * 执行软键盘
	     *
	     */
	    public static void showKeyboard(Context context, View view) {
	        // Flags 0 asks for the keyboard with no extra options; it only appears if the view can
	        // take input focus.
	        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(view, 0);
	    }
	/**
	 * 根据icon的名称设置图标
	 * @param imageView
	 * @param i
	 */
	
	private void setIconDrawable(ImageView imageView, Iconify.IconValue i) {
		// Creates a new IconDrawable for each call, so each view gets its own icon; arrowDrawable
		// keeps only the last one made. Icons are 32 dp, dark gray and alpha 200 of 255.
		arrowDrawable = new IconDrawable(
				getActivity(), i);
		arrowDrawable
				.colorRes(R.color.dark_gray_noalpha)
				.sizeDp(32)
				.setAlpha(200);
		imageView.setBackgroundDrawable(arrowDrawable);
	}
	
	/**
	 * 
	 * 
	 * 功        能:  初始化返回、新建和审批页签的点击事件
	 */
	private void initClickListeners() {
		// Back handling is only set when hosted by CustomizeActivity. The main back button
		// finishes the activity; the search-mode back button leaves search, restores the header
		// and reloads with the saved default criteria.
		if (getActivity() instanceof CustomizeActivity) {
			setBackClickListener(new OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.customizable_list_fgmt_back_btn:
						getActivity().finish();
						break;
						//如果是搜索的时候，点击返回将该布局隐藏，列表展示
					case R.id.customizable_list_fgmt_new_back_btn:
						searchLayout.setVisibility(View.GONE);//把搜索框隐藏
						listLayout.setVisibility(View.VISIBLE);//把layout显示
						// mobileFilters is filled by setupSearchEntry, so it is null until the
						// first getView callback has run.
						if(mobileFilters!=null&&mobileFilters.size()>0){
							checkLayout.setVisibility(View.VISIBLE);
							checkContentText.setText(LocaleStrings.getString("all") + getEntityLabel());
						}else{
							checkLayout.setVisibility(View.GONE);
							titleText.setVisibility(View.VISIBLE);
							titleText.setText(LocaleStrings.getString("all") + getEntityLabel());
						}
						boolean flag=true;
						//重新绘制列表   
						setCriteria(getSavedCriteria(flag));
						updateOrderByLabel(getSavedCriteria(!flag));
			    		orderSuffix=getSavedCriteria(flag).replace("(1=1)", "");
						loadData(getActivity(), getEntityName(), null,
								getCriteria(), createRowClickListener(), null, true);//刷新列表
						break;
					}	
				}
			});
		}
		// hasCreatePrivilege stays false until the privilege response arrives, so a tap before
		// then shows the no-privilege toast.
		setAddClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With create rights, opens GenericActivity in new-record mode under request code
				// 9999.
				if((!hasCreatePrivilege)){
					ToastUtils.showToast(
							getActivity(),
							LocaleStrings.getString("noPrivilegeOperation"));
				}else{
					Intent intent = new Intent(getActivity(),
							GenericActivity.class);
					intent.putExtra("entityName", getEntityName());
					intent.putExtra("pageStatus", "NEWPAGE");
					startActivityForResult(intent, 9999);
				}
			}
		});
		
		// The three approval tabs move the underline to the tapped tab and set a different exists
		// clause as the filter criteria before reloading the page.
		setApprovalClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
					case R.id.customizable_list_fgmt_pending_my_approval_rl://待我审批
						getPendingApprovalUnderline().setVisibility(View.VISIBLE);
						getApprovedUnderline().setVisibility(View.INVISIBLE);
						getSubmittedUnderline().setVisibility(View.INVISIBLE);
						//传递参数
						setFilterCriteria(String.format(" exists ReferenceListMap[to='!MYSELF_ID!' AND fieldName = 'nextAuditers' AND objectId = ^.%s] ",getIdFieldName()));
						loadPage(false);
						break;
					case R.id.customizable_list_fgmt_have_approved_rl://我已审批
						getPendingApprovalUnderline().setVisibility(View.INVISIBLE);
						getApprovedUnderline().setVisibility(View.VISIBLE);
						getSubmittedUnderline().setVisibility(View.INVISIBLE);
						setFilterCriteria(String.format(" exists AuditHistory[auditor='!MYSELF_ID!' AND auditState {in (-1,-3,1,3,6,7)} AND relativeId = ^.%s] ",getIdFieldName()));
						loadPage(false);
						break;
					case R.id.customizable_list_fgmt_have_submitted_rl://我已提交
						getPendingApprovalUnderline().setVisibility(View.INVISIBLE);
						getApprovedUnderline().setVisibility(View.INVISIBLE);
						getSubmittedUnderline().setVisibility(View.VISIBLE);
						setFilterCriteria(String.format(" exists AuditHistory[auditor='!MYSELF_ID!' AND auditState = 0 AND relativeId = ^.%s] ",getIdFieldName()));
						loadPage(false);
						break;
				}
			}
		});
	}
	
	/**
	 * 
	 * 
	 * 功        能: 初始化搜索Item的各种事件如：搜索需要的searchBox，点击搜索按钮等
	 */
	private void initSearchButtons() {
		// The search button opens search mode and forces the keyboard up; the search box's own
		// button runs the keyword search and hides the keyboard.
		setSearchClickListener(new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				//点击搜索按钮
				case R.id.customizable_list_fgmt_search_btn:
					//显示搜索栏并隐藏底部的筛选栏和列表
					searchLayout.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.GONE);
					checkLayout.setVisibility(View.GONE);
					searchBox.requestFocus();
					//获取焦点弹出键盘
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
					// SHOW_FORCED keeps the keyboard up even though focus was requested in code
					// rather than by a touch.
					imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED); 
					//加载在该实体上的默认搜索字段
					loadDefaultSearchFields();
					break;
				case R.id.customizable_list_fgmt_new_search_btn:
					//搜索框的搜索按钮
					searchByKeyword();
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getWindowToken(), 0);  
					break;
				}	
			}
		});
	}
	
	/**
	 * 
	 * 
	 * 功        能:   加载默认的字段
	 */
	private void loadDefaultSearchFields() {
		// Sets the search box hint from the default search fields, joining their labels with "/",
		// e.g. labels Name and Phone give the search word followed by " Name/Phone".
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName", entityName);
		// 加载在该实体上的默认搜索字段
		HttpUtils.request("mobileApp/getDefaultSearchFields",
				requestParams, new JsonResponseHandler() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(String rst) {
						if (JsonUtils.hasError(rst)) {
							ToastUtils.showToast(getActivity(),
									JsonUtils.getError(rst));
						} else {
							List<Map<String, String>> list = JsonUtils
									.fromJson(
											rst,
											new TypeToken<List<Map<String, String>>>() {
											});
							// An empty or missing list leaves the hint as it was.
							if (list != null && list.size() > 0) {
								String tipBefore = LocaleStrings.getString("search")+ " ";
								int i = 0;
								for (@SuppressWarnings("rawtypes")
								Map m : list) {
									if (i != 0) {
										tipBefore += "/" + m.get("label");
									} else {
										tipBefore += m.get("label");
									}
									i++;
								}
								searchBox.setHint(tipBefore);
							}
						}
					}
				});
	}
	
	/**
	 * 
	 * 
	 * 功        能:  搜索框搜索按钮监听事件
	 */
	private void searchByKeyword() {
		// Sends the keyword to the server to turn it into a condition, then appends the order tail
		// re-read from the saved default.
		String keyword = searchBox.getText().toString();
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName", entityName);//实体名称
		requestParams.put("q", keyword);//关键字
		HttpUtils.request("mobileApp/buildDefaultSearchCriteria",
				requestParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String rst) {
						// A non-JSON reply shows a request-failed toast; a JSON error shows the
						// server's message.
						if (JsonUtils.isJson(rst)) {
							if (JsonUtils.hasError(rst)) {
								ToastUtils.showToast(getActivity(),JsonUtils.getErrorMessage(rst, ""));
							} else {
								String criteria = JsonUtils.fromJson(rst, new TypeToken<Map<String, String>>(){
								}).get("success");
								orderSuffix=getSavedCriteria(true).replace("(1=1)", "");
								// An empty condition becomes "(1=0)" plus the order tail, which
								// matches no rows, e.g. "(1=0)  order by createdOn desc".
								criteria =TextUtils.isEmpty(criteria)?("(1=0) "+orderSuffix):(criteria+orderSuffix);
								setCriteria(criteria);
								updateOrderByLabel(getSavedCriteria(false));
								loadData(getActivity(), getEntityName(), null,
										getCriteria(), createRowClickListener(), null, true);
							}
						} else {
							ToastUtils.showToast(getActivity(), LocaleStrings.getString("requestDataFailed"));
						}
					}
				});
	}
	
	/*
	 * 设置列表上方的预设筛选切换或标题显示
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setupSearchEntry() {
		// With preset filters and no home filter name, a tap on the check row opens a popup of
		// "all" plus each preset; otherwise that row is hidden and the title shows the home filter
		// name or "all" plus the entity label.
		mobileFilters = getFilters();
		// A non-empty homeFilterName always leads to the title branch, even when presets exist.
		if(mobileFilters!=null&&mobileFilters.size()>0&&(homeFilterName==null||"".equals(homeFilterName))){
			checkLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label list is rebuilt on each tap so it follows the current
					// mobileFilters.
					sortLabels = new ArrayList<String>();
					sortLabels.add(LocaleStrings.getString("all") + getEntityLabel());
				    for (MobileListFilter mobileFilter : mobileFilters) {
				    	sortLabels.add(mobileFilter.getName());
				    }
					String checkText = checkContentText.getText().toString();
					QuickActionPopup.showTextItems(v.getContext(), v, sortLabels, null,checkText, new OnActionItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
							String ms = sortLabels.get(position);
							// "All" restores the saved default criteria and its sort label.
							if (ms.equals(LocaleStrings.getString("all") + getEntityLabel())) {
								boolean flag = true;
								checkContentText.setText(LocaleStrings.getString("all") + getEntityLabel());
								setCriteria(getSavedCriteria(flag));
								updateOrderByLabel(getSavedCriteria(!flag));
					    		orderSuffix=getSavedCriteria(flag).replace("(1=1)", "");
								loadData(getActivity(), getEntityName(), null,
										getCriteria(), createRowClickListener(), null, false);//刷新列表
							}else{
								// Presets are matched by name without breaking out of the loop, so
								// two presets with the same name both trigger a load and the last
								// one wins.
								for (MobileListFilter mobileFilter : mobileFilters) {
									if (ms.equals(mobileFilter.getName())) {
										checkContentText.setText(mobileFilter.getName());
										boolean flag = true;
										orderSuffix=getSavedCriteria(flag).replace("(1=1)", "");
										// A preset keeps the current order tail, e.g. "(stage =
										// 1)" gives "(stage = 1)  order by createdOn desc"; the
										// sort label is left as it was.
										setCriteria(mobileFilter.getCriteria()+" "+orderSuffix);
										loadData(getActivity(), getEntityName(), null,
												getCriteria(), createRowClickListener(), null, false);//刷新列表
									}
								}
							}
						}
					});
				}
			});
		}else{
			checkLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			if(homeFilterName!=null&&!"".equals(homeFilterName)){
				titleText.setText(homeFilterName);
			}else{
				titleText.setText(LocaleStrings.getString("all") + getEntityLabel());
			}
		}
	}
	
	/**
	 * 
	 * 
	 * 功        能:  排序点击监听事件初始化
	 */
	protected void setupOrderByClick() {
		// Only wired in normal mode; home-filter mode never calls this method.
		orderByButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderByMenu();
			}
		});
	}
	
	/**
	 * 
	 * 
	 * 功        能: 点击按钮，弹出排序的QuickActionPopup的实现
	 */
	private void showOrderByMenu(){
		// The saved sort label marks which item is drawn in blue by buildSortItems.
		currentOrderLabel=getSavedCriteria(false);
		Map<String, ArrayList<CustomizableLayoutField>> map = buildOrderFieldMap();
		final ArrayList<String> rightOrderList = new ArrayList<String>();
		final ArrayList<String> leftOrderList = new ArrayList<String>();
		ArrayList<CustomizableLayoutField> isOrderShowBy=map.get("isOrderShowBy");
		ArrayList<CustomizableLayoutField> noOrderShowBy=map.get("noOrderShowBy");
		// These are assigned before the showActionItems call because buildSortItems, run as its
		// argument, reads sortFields.
		sortFields   = isOrderShowBy;
		noSortFields = noOrderShowBy;
		QuickActionPopup.showActionItems(orderByButton.getContext(), orderByButton, null,currentOrderLabel, buildSortItems(),
				new OnActionItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
						// Positions follow the list just built: sort fields first, the settings
						// item last.
						ActionItem m = sortItems.get(position);
						// The settings item opens the sort-field chooser under request code 2222;
						// its result is only saved and takes effect the next time this menu opens.
						if (m.title.equals(LocaleStrings.getString("btnSetting"))) {
							//点击了自定义按钮转到自定义界面
						    Intent intent = new Intent(getActivity(), GenericSettingSortByItemsActivity.class);
						    Bundle bundle = new Bundle();
						    //将排序字段集和非排序字段集合传递到下一个界面
						    bundle.putSerializable("searchFieldsList", sortFields);
						    bundle.putSerializable("noSearchFieldsList", noSortFields);
						    bundle.putBoolean("isAccountPage", false);
						    //此处真正的传递顺序为排序字段集合、非排序字段集合
						    bundle.putString("topTitle", LocaleStrings.getString("addSortItem"));
						    intent.putExtras(bundle);
						    startActivityForResult(intent,2222);
						    ActivityTransition.playEnterAnimation(getActivity());
						}else{
							//遍历所有的排序列
							currentOrderLabel=m.title;//当前排序字段
							// Titles carry the direction arrow and so do the cloned display
							// labels, so an exact match picks the field and its direction.
							for (CustomizableLayoutField field : sortFields) {
								String curr = m.title;
								curr=curr.replace("\u2191", "").replace("\u2193", "");
								if (m.title.equals(field.getDisplayLabel())) {
									updateOrderByLabel(field.getDisplayLabel());
									String order = "asc";
									// Removes the current order tail, then cuts anything from
									// "order by" on, leaving only the condition, e.g. "(status =2)
									// order by createdOn desc" becomes "(status =2)".
									String tempCri = getCriteria().replace(orderSuffix, "");//不带排序的schema
									int offset = tempCri.indexOf("order by");//偏移指针
									if(offset!=-1){
										tempCri=tempCri.substring(0, offset);
									}
									if(currentOrderLabel.endsWith("\u2191")){
										order="asc";
									}else{
										order="desc";
									}
									// Lookup and PickList fields are written with a leading "&" in
									// the order clause, e.g. " order by &owner desc".
									if("Lookup".equals(field.getFieldType())||"PickList".equals(field.getFieldType())){
										orderSuffix = " order by &"+field.getFieldName()+" "+order;
									}else{
										orderSuffix = " order by "+field.getFieldName()+" "+order;
									}
									saveDefaultCriteria("(1=1)"+orderSuffix+":::"+field.getDisplayLabel());//保存默认的排序和筛选
									setCriteria(tempCri+orderSuffix);//设置列表新的schema
									loadData(getActivity(), getEntityName(), null,
											getCriteria(), createRowClickListener(), null, false);//从新绘制数据
								}
							}
						}
					}
				});
	}
	
	/**
	 * 绑定排序列表到QuickActionPopup
	 */
	private ArrayList<ActionItem> buildSortItems() {
		// Each sort field becomes an item titled with its arrowed label and labelled without the
		// arrow; ascending or descending icons are picked by the arrow, and the blue variant marks
		// the current label.
		sortItems = new ArrayList<ActionItem>();
		for (CustomizableLayoutField field : sortFields) {
			//添加行（设置项）到排序popup中
			String f = field.getDisplayLabel();
			String cur = field.getDisplayLabel().replace("\u2191", "").replace("\u2193", "");
			// currentOrderLabel must be set before this runs; showOrderByMenu assigns it first.
			if(currentOrderLabel.equals(f)){
				if(f.contains("\u2191")){
					ActionItem type1 = new ActionItem(f,cur,R.drawable.iconfont_sort_asc_blue_32);
					sortItems.add(type1);
				}else{
					ActionItem type1 = new ActionItem(f,cur,R.drawable.iconfont_sort_desc_blue_32);
					sortItems.add(type1);
				}
			}else{
				if(f.contains("\u2191")){
					ActionItem type1 = new ActionItem(f,cur,R.drawable.iconfont_sort_asc_32);
					sortItems.add(type1);
				}else{
					ActionItem type1 = new ActionItem(f,cur,R.drawable.iconfont_sort_desc_32);
					sortItems.add(type1);
				}
			}
		}
		
		// The settings entry is appended last with icon 0; showOrderByMenu recognises it by its
		// title.
		ActionItem type1 = new ActionItem(LocaleStrings.getString("btnSetting"),LocaleStrings.getString("setMoreSortFields"),0);
		    sortItems.add(type1);
		return sortItems;
	}
	
	//设置排序的显示
	private void updateOrderByLabel(String label) {
		// State 0 (ascending) only when the label holds an up arrow; labels with no arrow get the
		// descending icon.
		int state=label.contains("\u2191")?0:1;
		if(label.length()>8){
			label=label.substring(0, 6)+"...";
		}
		orderByButtonText.setText(label.replace("\u2191", "").replace("\u2193", ""));
		Drawable m= getResources().getDrawable(R.drawable.ic_import_sort_asc);
		Drawable n= getResources().getDrawable(R.drawable.ic_import_sort_desc);
		Drawable o=null;
		if(state==0){//升序
			o=m;
		}else{
			o=n;
		}
		// setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
		// minimum width and height here.
		o.setBounds(0,0,o.getMinimumWidth(),o.getMinimumHeight());
		orderByButtonText.setCompoundDrawables(o, null, null, null);	
	}
	
	//构建已排序字段和可排序字段的集合
	public Map<String, ArrayList<CustomizableLayoutField>> buildOrderFieldMap(){
		// Returns the configured sort fields under "isOrderShowBy" and the candidates under
		// "noOrderShowBy"; PickList fields are left out of both. With allFields not yet loaded
		// both lists are empty.
		Map<String, ArrayList<CustomizableLayoutField>> isOrderShowByMap=new HashMap<String, ArrayList<CustomizableLayoutField>>();
		ArrayList<CustomizableLayoutField> fields=new ArrayList<CustomizableLayoutField>();
		if(allFields != null && allFields.size() > 0){
			fields=allFields;//所有的字段
		}
		//用户保存的排序字段
		String currentSavedFields =  prefs.getString(WiseApplication.getUserId()+"NewGenericOrderByFields", null);
		ArrayList<CustomizableLayoutField> list1= new ArrayList<CustomizableLayoutField>();
		ArrayList<CustomizableLayoutField> list2= new ArrayList<CustomizableLayoutField>();
		// With saved settings, configured fields follow the saved order and the candidate list
		// holds every non-PickList field, configured ones included.
		if(currentSavedFields != null && currentSavedFields.length() >0 ){
			String[] sortFieldsNames  = currentSavedFields.split("\\$\\$\\$");
			for(int i=0;i<sortFieldsNames.length;i++){
				for(int k=0;k<fields.size();k++){
					CustomizableLayoutField field = fields.get(k);
					String fieldName= field.getFieldName();
					String fieldType= field.getFieldType();
					String displayLabel=field.getDisplayLabel();
					//不是选择框
					if(!"PickList".equals(fieldType)){
						//configured_field的值格式为：fieldName,asc(desc)的形式
						String configured_field=sortFieldsNames[i].split(",")[0];
						// Only the name before the comma is compared with the field name.
						if(configured_field.equals(fieldName)){
							try {
								CustomizableLayoutField obj=new CustomizableLayoutField();
								// Cloned so adding an arrow to the label does not change the
								// shared entry in allFields; if cloning fails the stack trace is
								// printed and the field is skipped.
								obj=(CustomizableLayoutField) field.clone();
								// Needs a direction after the comma; any value other than "asc"
								// gets the down arrow.
								if("asc".equals(sortFieldsNames[i].split(",")[1])){
									obj.setDisplayLabel(displayLabel+"\u2191");
								}else{
									obj.setDisplayLabel(displayLabel+"\u2193");
								}
								//配置过的字段
								list1.add(obj);
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			//可排序的全部字段
			for(int i=0;i<fields.size();i++){
				// Candidates here are the original objects, without arrows in their labels.
				CustomizableLayoutField field = fields.get(i);
				//排序的时候不包括选择框
				if(!"PickList".equals(field.getFieldType())){
					list2.add(field);
				}
			}
			
		}else{
			//未保存排序设置时，默认按创建时间降序
			for(int k=0;k<fields.size();k++){
				// With nothing saved, every non-PickList field is cloned into the candidates and
				// only createdOn is configured, with a down arrow, matching the built-in default
				// order.
				CustomizableLayoutField field = fields.get(k);
				if(!"PickList".equals(field.getFieldType())){
					try {
						String displayLabel=field.getDisplayLabel();
						CustomizableLayoutField originalCl=new CustomizableLayoutField();
						originalCl=(CustomizableLayoutField) field.clone();
						originalCl.setDisplayLabel(displayLabel);
						list2.add(originalCl);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					//此处写死为创建时间
					if("createdOn".equals(fields.get(k).getFieldName())){//如果是创建时间
						// Only the createdOn field is added here, as a clone whose label ends in a
						// down arrow.
						try {
							String displayLabel=field.getDisplayLabel();
							CustomizableLayoutField cl=new CustomizableLayoutField();
							cl=(CustomizableLayoutField) field.clone();
							cl.setDisplayLabel(displayLabel+"\u2193");
							list1.add(cl);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Callers read the lists by these two keys.
		isOrderShowByMap.put("isOrderShowBy", list1);
		isOrderShowByMap.put("noOrderShowBy", list2);
		return  isOrderShowByMap;
	}
	
	/**
	 * 
	 * 
	 * 功        能: 获取手机状态栏的高度
	 */
	private int getStatusBarHeight() {  
		Resources res = getActivity().getResources();
	    // Looks up the platform's status_bar_height dimension and converts it to pixels.
	    int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");  
	    int height = res.getDimensionPixelSize(resourceId);  
	    Log.v("StatusBar", "Status height:" + height);
	    return height;
	}
	
	/**
	 * 
	 * 
	 * 功        能:  设置筛选按钮的点击和监听事件
	 */
	protected void setupFilterButton() {
		// The status bar height is read once when the listener is set, not on each tap.
		final int statusBarHeight = getStatusBarHeight();
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				// Dims the host window while the popup is open; the popup's dismiss listener
				// restores it.
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);
				// Anchored to the top right, shifted down by header plus status bar so the popup
				// starts below the header.
				filterPopup.showAtLocation((View) getView().findViewById(R.id.customizable_list_fgmt_activity_layout),
						Gravity.RIGHT | Gravity.TOP, 0, headerHeight+statusBarHeight);
				
			}
		});	
	}
	
	/**
	 * 获取列表中的当前Item并打开列表项的详细信息
	 */
	private ItemClickListener createRowClickListener() {
		// Opens the detail screen for the tapped row under request code 9999; the result codes
		// 3106 to 3108 it returns are handled in onActivityResult.
		ItemClickListener itemClickListener = new ItemClickListener() {
			@Override
			public void onClick(View v, Map<String, String> data) {
				
				// The record id is read from the row's TextView tagged "listview_id_field_tag",
				// trimmed.
				String tempId = ((TextView) v
						.findViewWithTag("listview_id_field_tag")).getText()
						.toString().trim();
				Intent intent = new Intent(getActivity(),
						GenericHomePageActivity.class);
				intent.putExtra("entityName", getEntityName());
				intent.putExtra("entityId", tempId);
				intent.putExtra("entityLabel", getEntityLabel());
				intent.putExtra("isFromListFragment", true);
				startActivityForResult(intent, 9999);
			}
		};
		return itemClickListener;
	}

	// 1001 rebuilds the filter popup from the chosen fields, 2222 stores the chosen sort fields,
	// and anything else is dispatched on the result code alone, whatever request started it.
	@SuppressWarnings({ "rawtypes", "deprecation", "unchecked" })
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//筛选的第一个条件用户配置完毕后用户点击确定的回调
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
				// Field names are joined with "$$$", e.g. [a,b] builds "a$$$b$$$" and the last
				// three characters are removed to give "a$$$b".
				ArrayList<CustomizableLayoutField> backFieldsList= (ArrayList)data.getSerializableExtra("backFieldsList");
				//是否客户页面
				Boolean isAccountPage=data.getBooleanExtra("isAccountPage", false);
				
				//保存搜索条件
				StringBuffer sb = new StringBuffer();
				for (CustomizableLayoutField filed : backFieldsList){
					sb.append(filed.getFieldName()+"$$$");
				}
				// An empty choice leaves the buffer empty, so an empty string is saved and a toast
				// reports the empty setting.
				if (sb.length()>3){
					sb.delete(sb.length()-3, sb.length());
				}else{
					sb.append("");
					ToastUtils.showToast(getActivity(), LocaleStrings.getString("currFilterSetIsEmpty"));//当前筛选设置为空
				}
				// Saved under the same key loadSearchFields reads, so the choice is restored the
				// next time the fragment loads its fields.
				prefsEditor.putString((WiseApplication.getUserId()+"saveSearchFields"), sb.toString());
				prefsEditor.commit();
				
				ArrayList<CustomizableLayoutField> list1= new ArrayList<CustomizableLayoutField>();
				ArrayList<CustomizableLayoutField> list2= new ArrayList<CustomizableLayoutField>();
				//用户选择的筛选字段
				for(int i=0;i<backFieldsList.size();i++){
					// Same split as in loadSearchFields: matching fields go to list1 in the chosen
					// order, the rest to list2 without duplicates, and removeAll strips chosen
					// ones from list2.
					CustomizableLayoutField cl = backFieldsList.get(i);
					for(int j=0;j<allFields.size();j++)
						if(cl.getFieldName().equals(allFields.get(j).getFieldName())){
							list1.add(allFields.get(j));
						}else{
							//过滤掉相同的元素，确保该List中只有一个该元素
							if(!list2.contains(allFields.get(j))){
								list2.add(allFields.get(j));
							}
						}
				}
				//根据当前的筛选列表来确定剩余的非筛选项
				list2.removeAll(list1);
				//确保两个List中没有相同的元素
				searchFields  =  list1;
				noSearchFields=  list2;
				//未选择任何筛选项时，全部字段都作为非筛选项
				if(backFieldsList.size() ==0){
					// With no fields chosen the loop never ran, so list2 is empty and all fields
					// are added as non-search fields.
					if(allFields != null && allFields.size() > 0){
						noSearchFields.addAll(allFields);//全部的搜索字段
					}
				}
				// 清空已有的筛选控件和条件
				pickListEntries.clear();
				// Every widget map and selection is cleared before rebuilding, so stale keys
				// cannot add clauses for fields no longer shown.
				pickListChecked.clear();
				pickListLayouts.clear();
				multiFilterFields.clear();
				textFilterFields.clear();
				startDateFields.clear();
				endDateFields.clear();
				numberStartFields.clear();
				numberEndFields.clear();
				lookupFields.clear();
				lookupValues.clear();
				pickListSelections.clear();
				// Removes the old widgets from the popup before the new ones are appended.
				filterContainer.removeAllViews();
				// Widgets are built from the objects returned by the chooser, not from the matched
				// allFields entries.
				buildFilterItems(backFieldsList);//初始化筛选条件

			//排序条件配置完毕后的回调，列表页面的排序设置跟筛选设置是分开的
		} else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
				//获取当前用户设置的值【回调】
				ArrayList<CustomizableLayoutField> backFieldsList= (ArrayList)data.getSerializableExtra("backFieldsList");
				// Each field is written as "name,asc" or "name,desc" by its label's arrow, joined
				// with "$$$", the format buildOrderFieldMap reads.
				StringBuffer strBuf = new StringBuffer();
				for (CustomizableLayoutField clf : backFieldsList) {
					//注意此处的格式
					if(clf.getDisplayLabel().endsWith("\u2191")){
						// Any label not ending in an up arrow is saved as descending.
						strBuf.append(clf.getFieldName()+",asc"+"$$$");
					}else{
						strBuf.append(clf.getFieldName()+",desc"+"$$$");
					}
				}
				// An empty list saves an empty string and shows a toast; buildOrderFieldMap then
				// falls back to the createdOn default.
				if (strBuf.length() > 3) {
					strBuf.delete(strBuf.length() - 3, strBuf.length());
				} else {
					strBuf.append("");
					ToastUtils.showToast(getActivity(),LocaleStrings.getString("currSortFieldSetIsEmpty"));
				}
				prefsEditor.putString(WiseApplication.getUserId() + "NewGenericOrderByFields",strBuf.toString());
				// 提交数据
				prefsEditor.commit();
		}else{
		
		//这里处理加载之后的事件
		if (resultCode == 3106) {
			// 3106: removes the row whose id field equals the returned id and breaks at once, so
			// the for-each loop never continues after the list changes.
			String del_id = data.getStringExtra("entityId");
			List<Map<String, String>> datas = getDataList();
			int i = 0;
			for (Map<String, String> m : datas) {
				// Rows are compared by the value under the id field name; a row without that key
				// would make this call fail.
				if (m.get(getIdFieldName()).equals(del_id)) {
					datas.remove(i);
					break;
				}
				i++;
			}
			// alter list
			setData(datas);
		} else if (resultCode == 3107) {
			// 3107: reloads the whole list with the current criteria.
			loadData(getActivity(),
					getEntityName(), null, getCriteria(), createRowClickListener(),
					null, true);
		} else if (resultCode == 3108) {
			// 3108: fetches the single record again and replaces its row in place.
			String id = data.getStringExtra("entityId");
			String entityIdName = data.getStringExtra("entityIdName");
			@SuppressWarnings("unused")
			HashMap<String, String> updatedentity = (HashMap) data
					.getSerializableExtra("entityData");
			// 重新加载该项
			refreshListItem(id,entityIdName);
		} else if(resultCode == 2001){
			//字段
			String field=data.getStringExtra("field");
			//字段对应的id
			String idValue=data.getStringExtra("idValue");
			//字段对应的值
			String fieldValue=data.getStringExtra("fieldValue");
			// 2001: lookup result; the field name, id and display value decide which lookup box is
			// filled.
			HashMap backfillData=(HashMap) data.getSerializableExtra("backfillData");
			for(String fieldName:lookupFields.keySet()){
				if(fieldName.equals(field)){
					// An empty or missing id leaves both the box and lookupValues unchanged.
					if(idValue==null||"".equals(idValue)){
					}else{
						lookupFields.get(fieldName).setText(fieldValue);
						lookupValues.put(fieldName, idValue);
					}
				}
			}
		}
		}
	}
	
	
	/**
	 * 
	 * 
	 * 功        能:  从页面请求单独的某行字段，然后更新页面单独的某行的数据
	 */
	private void refreshListItem(final String id,String entityIdName) {
		// Requests one row matching the id and swaps it into the current data list; error and
		// non-JSON replies leave the list untouched.
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName", entityName);
		// Builds e.g. " accountId = '42' order by createdOn desc " for an id field accountId and
		// id 42.
		requestParams.put("criteria", " " + entityIdName + " = '" + id
				+ "' order by createdOn desc ");
		requestParams.put("firstResult",0);
		requestParams.put("maxResults", 1);
		HttpUtils.request(
				"mobileApp/queryCustomizableListView", requestParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String rst) {
						if (JsonUtils.isJson(rst)) {
							if (JsonUtils.hasError(rst)) {
								
							} else if (JsonUtils.containsKey(rst,"layoutError")) {

							} else {
								List<Map<String, String>> dataList = JsonUtils.parseCustomizableList(rst)
										.getDataList();
								// Only the first returned row is used.
								if (dataList != null && dataList.size() > 0) {
									List<Map<String, String>> ds = getDataList();
									Map<String, String> data = dataList.get(0);
									// 更新数据
									int i = 0;
									for (Map<String, String> m : ds) {
										if (m.get(getIdFieldName()).equals(id)) {
											// Inserting at i pushes the old row to i+1, which is
											// then removed, so the new row takes the old row's
											// position.
											ds.add(i, data);
											ds.remove(i + 1);
											break;
										}
										i++;
									}
									setData(ds);
								}

							}
						} else {
							
						}
					}
				});
	}
	
	/**
	 * 
	 * 
	 * 功        能: 保存筛选的搜索条件并且发起搜索
	 */
	@SuppressLint("UseSparseArrays")
	public void applyFilters() {
		// Collects one clause per filled widget and joins them with and; pick-list choices within
		// one field are joined with or.
		StringBuffer sb = new StringBuffer();
		List<String> strList = new ArrayList<String>();
		// 把筛选的工作单独提取出来
		for (String key : pickListSelections.keySet()) {
			// Example: {"(status =1)","(status =2)"} gives "((status =1) or (status =2))", in
			// HashSet order; the last four characters removed are the trailing " or ".
			Set<String> set = pickListSelections.get(key);
			if (set.size() > 0) {
				sb.delete(0, sb.length());
				sb.append("(");
				for (String s_ : set) {
					sb.append(s_).append(" or ");
				}
				sb.delete(sb.length() - 4, sb.length());
				sb.append(")");
				strList.add(sb.toString());
			}
		}
		// The same buffer is reused for each clause, so it is emptied before each one.
		for (String key : textFilterFields.keySet()) {
			String val = textFilterFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(");
			// Single quotes are doubled, e.g. O'Brien gives (name like '%O''Brien%').
			sb.append(key + " like '%" + val.replace("'", "''") + "%'");
			sb.append(")");
			strList.add(sb.toString());
		}
		// Multi-choice values must all match, e.g. "A,B" gives "((tags like '%A%') and (tags like
		// '%B%'))".
		for (String key : multiFilterFields.keySet()) {
			String val = multiFilterFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			String[] valArr = val.split(",");
			StringBuffer sub = new StringBuffer();
			for (int i = 0; i < valArr.length; i++) {
				if (i > 0) {
					sub.append(" and ");
				}
				sub.append("(");
				sub.append(key + " like '%" + valArr[i].replace("'", "''") + "%'");
				sub.append(")");
			}
			strList.add("(" + sub.toString() + ")");
		}
		// Date bounds: start is exclusive (>) and end inclusive (<=), compared with the quoted
		// text.
		for (String key : startDateFields.keySet()) {
			String val = startDateFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " > '" + val.replace("'", "''") + "')");
			strList.add(sb.toString());
		}
		for (String key : endDateFields.keySet()) {
			String val = endDateFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " <= '" + val.replace("'", "''") + "')");
			strList.add(sb.toString());
		}
		// Lookups use the stored id, not the shown text, e.g. (owner = '17').
		for (String key : lookupValues.keySet()) {
			String val = lookupValues.get(key);
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " = '" + val + "')");
			strList.add(sb.toString());
		}
		// Numeric bounds are inserted without quotes, as typed.
		for (String key : numberStartFields.keySet()) {
			String val = numberStartFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " > " + val + ")");
			strList.add(sb.toString());
		}
		for (String key : numberEndFields.keySet()) {
			String val = numberEndFields.get(key).getText().toString();
			if (val == null || "".equals(val)) {
				continue;
			}
			sb.delete(0, sb.length());
			sb.append("(" + key + " <= " + val + ")");
			strList.add(sb.toString());
		}

		// Joins all clauses with " and "; the final length check shows whether any filter was
		// filled in.
		sb.delete(0, sb.length());
		for (String s : strList) {
			sb.append(s + " and ");
		}
		if (sb.length() != 0) {
			// Removes the trailing " and " (five characters); the blue button text marks an active
			// filter until resetFilters sets it back to black.
			sb.delete(sb.length() - 5, sb.length());
			filterButtonText.setTextColor(getResources().getColor(R.color.baby_blue));
			// The current order tail is kept, so filtering does not change the sort.
			setCriteria(sb.toString()+orderSuffix);
			loadData(getActivity(), getEntityName(), null,
					getCriteria(), createRowClickListener(), null, true);
			filterPopup.dismiss();
		} else {
			// With no clause the popup stays open and the criteria are left unchanged.
			ToastUtils.showToast(getActivity(),LocaleStrings.getString("pleaseSelectFilter"));
		}
	}

	// Puts every filter widget and selection back to empty but does not reload; the clear button
	// reloads right after calling it.
	private void resetFilters() {
		// clear tag
		pickListChecked.clear();
		// Check flags are rebuilt only for PickList fields in searchFields, each option set to
		// unchecked.
		for (CustomizableLayoutField field : searchFields) {
			if (field.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> q = new HashMap<Integer, Boolean>();
				int count=pickListEntries.get(field.getFieldName()).size();
				for (int j = 0; j < count; j++) {
					q.put(j, false);
				}
				pickListChecked.put(field.getFieldName(), q);
			}
		}
		// Every option row of each registered pick-list layout gets the empty-square icon again.
		for (String key : pickListLayouts.keySet()) {
			for(int i=0;i<pickListLayouts.get(key).getChildCount();i++){
				ImageView imageView=(ImageView) pickListLayouts.get(key).getChildAt(i).findViewById(R.id.account_filter_item_btn);
				setIconDrawable(imageView,Iconify.IconValue.fa_square_o);
			}
		}
		// Dropping the selections means applyFilters builds no pick-list clause until options are
		// tapped again.
		pickListSelections.clear();
		for (String key : textFilterFields.keySet()) {
			String val = textFilterFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				textFilterFields.get(key).setText("");
			}
		}
		for (String key : multiFilterFields.keySet()) {
			String val = multiFilterFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				multiFilterFields.get(key).setText("");
			}
		}
		for (String key : startDateFields.keySet()) {
			String val = startDateFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				startDateFields.get(key).setText("");
			}
		}
		for (String key : endDateFields.keySet()) {
			String val = endDateFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				endDateFields.get(key).setText("");
			}
		}
		for (String key : numberStartFields.keySet()) {
			String val = numberStartFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				numberStartFields.get(key).setText("");
			}
		}
		for (String key : numberEndFields.keySet()) {
			String val = numberEndFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				numberEndFields.get(key).setText("");
			}
		}
		for (String key : lookupFields.keySet()) {
			String val = lookupFields.get(key).getText().toString();
			if (val != null && !"".equals(val)) {
				lookupFields.get(key).setText("");
			}
		}
		// Lookup ids are cleared as well as their texts, since applyFilters reads only the ids.
		lookupValues.clear();
		// Black text marks the filter button as having no active filter.
		filterButtonText.setTextColor(getResources().getColor(R.color.black));
	}
	
	
	//如果首选项有内容就从Preference里面取，没有内容就使用默认查询条件
	private String getSavedCriteria(boolean flag){
		// Reads "criteria:::label" stored under the user id plus "defaultListCriteria", defaulting
		// to "(1=1) order by createdOn desc:::" plus the creation-time label and a down arrow. The
		// stored value must contain ":::" for the label part to exist.
		String currCriteriaNFilterName=prefs.getString(WiseApplication.getUserId()+"defaultListCriteria", defaultCriteria+":::"+LocaleStrings.getString("creatTime")+"\u2193");
		String[] arr=currCriteriaNFilterName.split(":::");
		// true returns the criteria part, false the sort label part.
		return flag?(arr[0]):(arr[1]);
	}
	
	// commit writes at once, so a getSavedCriteria call right after reads the new value.
	private void saveDefaultCriteria(String defaultCriteria){
		prefsEditor.putString(WiseApplication.getUserId()+"defaultListCriteria", defaultCriteria.toString());
		prefsEditor.commit();
	}

	/**
	 * Fragment 附加到活动
	 */
	@Override
	public void onAttach(Activity activity) {
		// Only passes through to the parent.
		super.onAttach(activity);
	}
	
	/**
	 * 
	 * 
	 * 功        能:  判断用户是否有创建当前实体 的权限
	 */
	private void checkEntityPrivileges(String entity) {
		// Asks the server whether the user may create records of this entity; until the reply
		// arrives hasCreatePrivilege stays false and the add button refuses.
		RequestParams requestParams = new RequestParams();
		requestParams.put("entity",entity);
		HttpUtils.request("mobileApp/checkEntityPrivileges",
				requestParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String rst) {
						if (JsonUtils.hasError(rst)) {
							ToastUtils.showToast(getActivity(),JsonUtils.getErrorMessage(rst, ""));
						} else {
							Map<String, Boolean> pm = JsonUtils.fromJson(rst,new TypeToken<Map<String, Boolean>>() {
					  });
							// Reads the "create" flag from the returned map of privilege names to
							// booleans.
							hasCreatePrivilege = pm.get("create");
						}
					}
				});
	}
	
	/**
	 * 点击筛选项标题时展开或收起其内容
	 */
	class FilterToggleListener implements OnClickListener {
		/**
		 * Each collapsible section has its own instance, so expanded state is tracked per section
		 * and starts collapsed.
		 */
		private boolean expanded = false;
		private LinearLayout content;
		private ImageView arrow;
		public FilterToggleListener(LinearLayout content, ImageView arrow) {
			this.content = content;
			this.arrow = arrow;
		}
		@Override
		public void onClick(View v) {
			// Flips visibility and arrow together: expanded shows the content with an up arrow,
			// collapsed hides it with a down arrow.
			if (expanded) {
				content.setVisibility(View.GONE);
				setIconDrawable(arrow, Iconify.IconValue.fa_angle_down);
				expanded = false;
			} else {
				content.setVisibility(View.VISIBLE);
				setIconDrawable(arrow, Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}
	}
}
