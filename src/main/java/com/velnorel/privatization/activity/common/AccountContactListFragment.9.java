package com.velnorel.privatization.activity.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.listview.SideBar;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.crm.account.AccountListAdapter;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountContactListFragment extends Fragment implements XExpandableListView.XExpandableListViewListener, XListView.XListViewListener {

	static private String accountEntityName = "Account";
	static private String contactEntityName = "Contact";

	static private String allContactsCriteria = "(1=1) order by contactName asc";

	static private String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	// no filter and order by
	static private String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";
	static private String accountFieldNames = "accountName@@@accountId@@@owningHighSea";

	private SideBar accountSideBar;
	private TextView sideBarDialogText;

	private AccountListAdapter accountAdapter;

	private RelativeLayout filterLayout;

	// -------------Filter------------------
	private TextView filterText;

	private com.c.a.a.a_2 iconDrawable;

	private PopupWindow filterPopup;

	private SharedPreferences.Editor pageEditor;

	private SharedPreferences cachePreferences;
	private SharedPreferences.Editor cachePreferencesEditor;

	private String currentCriteria;

	private CRMActivity activity;

	private RelativeLayout leftTabLayout;
	private RelativeLayout contactTabLayout;
	private RelativeLayout headerLayout;
	private RelativeLayout accountTabLayout;

	private TextView headerText;

	private ViewPager viewPager;

	private GradientDrawable badgeBackground;

	private XListView contactListView;
	private SideBar contactSideBar;
	private DynamicListViewAdapter contactAdapter;

	private XExpandableListView accountListView;

	private String currentEntity = AccountContactListFragment.contactEntityName;
	private int currentPageIndex = 0;

	private int pageOffset = 0;
	private int pageSize = 20;

	private int firstResultIndex = 0;

	private Uri imageUri = null;

	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	private RequestParams contactFilterParams = new RequestParams();
	private Map<String, List<Map<String, String>>> contactsByAccount = new HashMap<String, List<Map<String, String>>>();

	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();
	private RequestParams accountFilterParams = new RequestParams();

	private RequestParams contactSearchParams = new RequestParams();
	private RequestParams accountSearchParams = new RequestParams();

	private String accountFilterName = "";
	private String contactFilterName = "";

	private String sortMode = "sortByName";// sortByCreatedOn sortByLastTime

	private RequestParams accountQueryParams = new RequestParams();
	private int accountFirstResult = 0;
	private int accountMaxResults = 20;

	private RequestParams contactQueryParams = new RequestParams();
	private int contactFirstResult = 0;
	private int contactMaxResults = 20;

	private boolean filterActive = false;
	private boolean filterApplied = false;

	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	private Map<String, Set<String>> checkedValues = new HashMap<String, Set<String>>();

	private Map<String, Map<Integer, Boolean>> checkedStates = new HashMap<String, Map<Integer, Boolean>>();
	private Map<String, EditText> inputsByField = new HashMap<String, EditText>();
	private Map<String, EditText> multiFilterFields = new HashMap<String, EditText>();
	private Map<String, LinearLayout> fieldLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> dateInputs = new HashMap<String, EditText>();
	private Map<String, EditText> dateEndInputs = new HashMap<String, EditText>();
	private Map<String, EditText> backfillInputs = new HashMap<String, EditText>();
	private Map<String, String> backfillIds = new HashMap<String, String>();
	private Map<String, EditText> numberGreaterInputs = new HashMap<String, EditText>();
	private Map<String, EditText> numberEndInputs = new HashMap<String, EditText>();

	private int accountTabIndex = 0;

	private String baseCriteria = "";
	private String baseCriteria2 = "";

	/**
	 * 按条件加载客户或联系人的第一页数据
	 * 
	 * @param entityName
	 * @param criteria
	 * @param filterHighSeas
	 *            是否过滤公海客户
	 */
	private void loadListByCriteria(final String entityName, String criteria, boolean filterHighSeas) {
		setCurrentCriteria(criteria);
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			accountFirstResult = 0;
			accountQueryParams.put("firstResult", accountFirstResult);
			accountQueryParams.put("maxResults", accountMaxResults);
			accountQueryParams.put("entityName", entityName);
			accountQueryParams.put("fieldNames", accountFieldNames);
			accountQueryParams.put("criteria", criteria);
			accountSearchParams.put("criteria", criteria);
			accountFilterParams.put("criteria", criteria);
			if (!filterHighSeas) {
				accountQueryParams.put("isFilteringHighSeasForAccount", Boolean.valueOf(false));
			} else {
				accountQueryParams.put("isFilteringHighSeasForAccount", Boolean.valueOf(true));
			}
			params = accountQueryParams;
		} else if (entityName.equals("Contact")) {
			contactFirstResult = 0;
			contactQueryParams.put("firstResult", contactFirstResult);
			contactQueryParams.put("maxResults", contactMaxResults);
			contactQueryParams.put("entityName", entityName);
			contactQueryParams.put("fieldNames", contactFieldNames);
			contactQueryParams.put("criteria", criteria);
			contactFilterParams.put("criteria", criteria);
			contactSearchParams.put("criteria", criteria);
			params = contactQueryParams;
		}

		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.hasError(response)) {
							ToastUtils.show(activity,
									JsonUtils.getError(response, ""));
						} else {
							LogUtils.log("MyCustomerListData", response);
							if (entityName.equals("Contact")) {
								DynamicListViewJsonEntity entity = JsonUtils
										.parseListViewEntity(response);
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								data = entity.getData();
								contactData = data;
								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								Collections.sort(entity.getData(),
										new FieldComparator("contactName"));
								// 设置数据
								contactAdapter.setNewData(data);
								if (contactData.size() == 0 && currentEntity.equals("Contact")) {
									ToastUtils.show(activity,
											ResourceStrings.LocaleStrings.getString("noRelatedContact"));
								}
							} else {
								DynamicAccountExpandableListViewJsonEntity entity = JsonUtils
										.parseAccountListEntity(response);
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								data = entity.getData();

								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								Collections.sort(entity.getData(),
										new FieldComparator("accountName"));
								if (entity.getData().size() < 20) {// 数据加载完毕
									accountListView.setNoMoreData();
								}
								Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();
								contacts = entity.getContacts();

								accountData = data;
								contactsByAccount = contacts;

								accountAdapter.setData(accountData, contactsByAccount);
								if (accountData.size() == 0 && !currentEntity.equals("Contact")) {
									ToastUtils.show(activity,
											ResourceStrings.LocaleStrings.getString("noRelatedCustomer"));
								}
							}
						}
					}

				});

	}

	private void pageContacts(final boolean nextPage) {

		if (nextPage) {
			contactFirstResult = contactFirstResult + contactMaxResults;
			contactQueryParams.remove("firstResult");
			contactQueryParams.put("firstResult",
					String.valueOf(contactFirstResult));

			loadContacts(contactQueryParams, true, true);

		} else {
			contactQueryParams.remove("firstResult");
			contactFirstResult = 0;
			contactQueryParams.put("firstResult",
					String.valueOf(contactFirstResult));

			loadContacts(contactQueryParams, true, false);

		}

	}

	private void pageAccounts(final boolean nextPage) {

		if (nextPage) {
			accountFirstResult = accountFirstResult + accountMaxResults;

			accountQueryParams.remove("firstResult");
			accountQueryParams.put("firstResult",
					String.valueOf(accountFirstResult));

			loadAccounts(accountQueryParams, true, true);

		} else {
			accountQueryParams.remove("firstResult");
			accountFirstResult = 0;
			accountQueryParams.put("firstResult",
					String.valueOf(accountFirstResult));

			loadAccounts(accountQueryParams, true, false);

		}

	}

	private void initIconBackground(ImageView img, com.c.a.a.b.a_2 iconName) {
		iconDrawable = new com.c.a.a.a_2(
				activity, iconName);
		iconDrawable.c(R.color.dark_gray_noalpha)
				.a(32)
				.setAlpha(200);
		img.setBackgroundDrawable(iconDrawable);
	}

	private void applyFilter() {
		StringBuffer sbCriteria = new StringBuffer();
		List<String> lstCriteria = new ArrayList<String>();
		Set<String> valueSet;
		String value;
		for (String fieldName : checkedValues.keySet()) {
			if (checkedValues.get(fieldName).size() > 0) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(");
				valueSet = checkedValues.get(fieldName);
				for (String value2 : valueSet) {
					sbCriteria.append(value2).append(" or ");
				}
				sbCriteria.delete(sbCriteria.length() - 4, sbCriteria.length());
				sbCriteria.append(")");
				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : inputsByField.keySet()) {
			value = inputsByField.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(");
				sbCriteria.append(fieldName + " like '%" + value + "%'");
				sbCriteria.append(")");
				lstCriteria.add(sbCriteria.toString());

			}
		}

		for (String fieldName : multiFilterFields.keySet()) {
			value = multiFilterFields.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				// 以逗号分割，多个以and连接
				String[] splitV = value.split(",");
				StringBuffer innerCriteria = new StringBuffer();
				for (int i = 0; i < splitV.length; i++) {
					if (i > 0) {
						innerCriteria.append(" and ");
					}
					innerCriteria.append("(");
					innerCriteria.append(fieldName + " like '%" + splitV[i]
							+ "%'");
					innerCriteria.append(")");
				}

				lstCriteria.add("(" + innerCriteria.toString() + ")");
			}
		}

		for (String fieldName : dateInputs.keySet()) {
			// fieldName created_on > 'xxx'
			value = dateInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " > '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : dateEndInputs.keySet()) {
			// fieldName created_on <= 'xxx'
			value = dateEndInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " <= '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : backfillIds.keySet()) {
			value = backfillIds.get(fieldName);
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " = '" + value + "')");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : numberGreaterInputs.keySet()) {
			// fieldName > xxx
			value = numberGreaterInputs.get(fieldName).getText().toString();

			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " > " + value + ")");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		for (String fieldName : numberEndInputs.keySet()) {
			// fieldName <= xxx
			value = numberEndInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				sbCriteria.delete(0, sbCriteria.length());
				sbCriteria.append("(" + fieldName + " <= " + value + ")");

				lstCriteria.add(sbCriteria.toString());
			}
		}

		sbCriteria.delete(0, sbCriteria.length());
		for (String c : lstCriteria) {
			sbCriteria.append(c + " and ");
		}

		if (sbCriteria.length() != 0) {
			// 如果字符串不等于0，删掉最后的 and
			sbCriteria.delete(sbCriteria.length() - 5, sbCriteria.length());

			filterText.setTextColor(getResources().getColor(
					R.color.baby_blue));
			LogUtils.log("12345", sbCriteria.toString());

			filterActive = true;

			filterApplied = true;

			baseCriteria2 = sbCriteria.toString();

			String tempCriteria = baseCriteria2;

			if (!(baseCriteria == null || "".equals(baseCriteria))) {
				tempCriteria = "((" + baseCriteria + ") and (" + baseCriteria2
						+ "))";
			}

			if (currentPageIndex == accountTabIndex) {

				tempCriteria = buildOrderedCriteria(tempCriteria, false);
				firstResultIndex = 0;
				pageOffset = 0;

				loadAccountListByCriteria(tempCriteria);

				loadList(allContactsCriteria, true);

				accountFilterName = ResourceStrings.LocaleStrings.getString("account", "screeningCondition");

				setCurrentCriteria(sbCriteria.toString());

			} else {

				tempCriteria = buildOrderedCriteria(tempCriteria, true);
				pageOffset = 0;
				firstResultIndex = 0;

				loadList(tempCriteria, true);

				loadAccountListByCriteria(accountDefaultCriteria);

				contactFilterName = ResourceStrings.LocaleStrings.getString("contact", "screeningCondition");

				setCurrentCriteria(sbCriteria.toString());

			}

			filterPopup.dismiss();

		} else {
			ToastUtils.show(getActivity(),
					ResourceStrings.LocaleStrings.getString("pleaseSelectFilter"));
		}
	}

	private String buildOrderedCriteria(String criteria, boolean isForContact) {
		String rule = "";

		if ("sortByName".equals(sortMode)) {
			if (isForContact) {
				rule = " order by contactName asc";
			} else {
				rule = " and owningHighSea { is null } order by accountName asc";
			}
		} else if ("sortByCreatedOn".equals(sortMode)) {
			if (isForContact) {
				rule = " order by createdOn desc";
			} else {
				rule = " and owningHighSea { is null } order by createdOn desc";
			}
		} else if ("sortByLastTime".equals(sortMode)) {
			if (isForContact) {
				rule = " order by modifiedOn desc";
			} else {
				rule = " and owningHighSea { is null } order by modifiedOn desc";
			}
		}

		return criteria + rule;
	}

	private void resetFilters() {

		checkedStates.clear();
		for (CustomizableLayoutField field : searchFields) {
			if (field.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();
				for (int i = 0; i < pickListEntries.get(field.getFieldName())
						.size(); i++) {
					states.put(i, false);
				}
				checkedStates.put(field.getFieldName(), states);
			}
		}

		for (String fieldname : fieldLayouts.keySet()) {
			for (int i = 0; i < fieldLayouts.get(fieldname).getChildCount(); i++) {
				View rowLayout = fieldLayouts.get(fieldname).getChildAt(i);
				ImageView btn = (ImageView) rowLayout
						.findViewById(R.id.account_filter_item_btn);
				initIconBackground(btn, com.c.a.a.b.a_2.fa_square_o);
			}
		}

		checkedValues.clear();

		String value;

		for (String fieldName : inputsByField.keySet()) {
			value = inputsByField.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				inputsByField.get(fieldName).setText("");

			}
		}

		for (String fieldName : multiFilterFields.keySet()) {
			value = multiFilterFields.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				multiFilterFields.get(fieldName).setText("");

			}
		}

		for (String fieldName : dateInputs.keySet()) {
			value = dateInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				dateInputs.get(fieldName).setText("");

			}
		}

		for (String fieldName : dateEndInputs.keySet()) {
			value = dateEndInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				dateEndInputs.get(fieldName).setText("");
			}
		}

		for (String fieldName : numberGreaterInputs.keySet()) {
			value = numberGreaterInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				numberGreaterInputs.get(fieldName).setText("");

			}
		}

		for (String fieldName : numberEndInputs.keySet()) {
			value = numberEndInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				numberEndInputs.get(fieldName).setText("");
			}
		}

		for (String fieldName : backfillInputs.keySet()) {
			value = backfillInputs.get(fieldName).getText().toString();
			if (value != null && !"".equals(value)) {
				backfillInputs.get(fieldName).setText("");

			}
		}

		backfillIds.clear();

	}

	/**
	 * 隐藏键盘
	 * 
	 * @param v
	 *            当前获得窗口的view
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * show keyboard
	 * 
	 * @param context
	 * @param view
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	private String getCurrentCriteria() {
		return currentCriteria;
	}

	private void setCurrentCriteria(String criteria) {
		this.currentCriteria = criteria;

	}

	private String getSavedSortOrder() {
		return cachePreferences.getString(WiseApplication.getUserId()
				+ "accountOrderBy", "sortByName");
	}

	private void saveSortOrder(String orderby) {
		cachePreferencesEditor.putString(WiseApplication.getUserId()
				+ "accountOrderBy", orderby.toString());
		cachePreferencesEditor.commit();

	}

	class ViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showSortMenu(v);
		}
	}

	/**
	 * a adapter for view pager
	 */
	class CustomizedPageAdapter extends PagerAdapter {
		List<View> pageViews = null;

		public CustomizedPageAdapter(List<View> pageViews) {
			if (pageViews == null || pageViews.size() == 0)
				LogUtils.debug("CustomizedPageAdapter", "Init error, no views!");
			else
				this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	}

	class AccountClickListener implements ItemClickListener {

		@Override
		public void onClick(View view, Map<String, String> mapData) {
			int index = accountData.indexOf(mapData);
			List<Map<String, String>> contacts = contactsByAccount.get(mapData.get("accountId"));
			if (contacts.size()>0) {
				if (accountListView.isGroupExpanded(index)) {
					accountListView.collapseGroup(index);
				} else {
					accountListView.expandGroup(index);
				}
			}else {
				ToastUtils.show(view.getContext(),
						ResourceStrings.LocaleStrings.getString("noRelatedContact"));
			}
		}

	}

	class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.equals(accountTabLayout)){
				if (currentPageIndex != 0) {
					currentPageIndex = 0;
					pageEditor.putInt("pageIndex" + accountTabIndex, 0);
					pageEditor.commit();

					viewPager.setCurrentItem(currentPageIndex);
					backfillIds.clear();
					checkedValues.clear();

					updateFilterLabel();
				}

			} else if (view.equals(contactTabLayout)){
				if (currentPageIndex != 1) {
					currentPageIndex = 1;
					pageEditor.putInt("pageIndex" + accountTabIndex, 1);
					pageEditor.commit();

					viewPager.setCurrentItem(currentPageIndex);
					backfillIds.clear();
					checkedValues.clear();

					updateFilterLabel();

				}
			}
		}

	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

			switch (arg0) {
			case 0:
				fieldLayouts.clear();
				inputsByField.clear();
				multiFilterFields.clear();
				dateInputs.clear();
				dateEndInputs.clear();
				numberGreaterInputs.clear();
				numberEndInputs.clear();
				backfillInputs.clear();
				setupFilterPopup(0);

				break;

			case 1:
				fieldLayouts.clear();
				inputsByField.clear();
				multiFilterFields.clear();
				dateInputs.clear();
				dateEndInputs.clear();
				numberGreaterInputs.clear();
				numberEndInputs.clear();
				backfillInputs.clear();
				setupFilterPopup(1);
				break;

			}

			if (accountTabIndex == arg0) {
				// 客户
				showAccountTab();
			} else {
				// 联系人
				showContactTab();
			}
			filterApplied = false;
			filterText.setTextColor(getResources().getColor(
					R.color.black));

			currentPageIndex = arg0;

			pageEditor.putInt("pageIndex"+accountTabIndex, arg0);
			pageEditor.commit();
			currentEntity = currentPageIndex == accountTabIndex ? accountEntityName
					: contactEntityName;
		}
	}

	class ExpandToggleClickListener implements View.OnClickListener {
		private boolean isExpanded = false;
		private LinearLayout contentLayout;
		private ImageView arrowIcon;

		public ExpandToggleClickListener(LinearLayout content, ImageView btn) {
			this.contentLayout = content;
			this.arrowIcon = btn;
		}

		@Override
		public void onClick(View v) {
			if (isExpanded) {
				contentLayout.setVisibility(View.GONE);
				initIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_down);
				isExpanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				initIconBackground(arrowIcon, com.c.a.a.b.a_2.fa_angle_up);
				isExpanded = true;
			}

		}
	}

}
