package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.layout.components.customizable.Option;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountContactListFragment extends Fragment implements
		XExpandableListView.XExpandableListViewListener,
		XListView.XListViewListener {

	    private static String accountEntityName = "Account";

	    private String currentEntity = AccountContactListFragment.contactEntityName;

	    private boolean itemChecked = false;

	    private RelativeLayout headerLayout;
	    private RelativeLayout leftTabLayout;

	    private XListView contactListView;
	    // For filter panel UI.
	    private LinearLayout fieldContainer;

	    // Host activity, set in onAttach.
	    private CRMActivity activity;

	    // Privileges of contact module.
	    private boolean canCreateContact;
	    private boolean canReadContact;
	    private boolean canWriteContact;
	    private boolean canDeleteContact;
	    private boolean canShareContact;

	    // Privileges of account module.
	    private boolean canCreateAccount;
	    private boolean canReadAccount;
	    private boolean canWriteAccount;
	    private boolean canDeleteAccount;
	    private boolean canShareAccount;
	    private boolean canImportAccount;

	    // For Account filter's option type value show.
	    private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();

	    // Selected filter conditions and check states per field.
	    private Map<String, Set<String>> checkedValues = new HashMap<String, Set<String>>();
	    private Map<String, Map<Integer, Boolean>> checkedStates = new HashMap<String, Map<Integer, Boolean>>();

	    private Map<String, EditText> inputsByField = new HashMap<String, EditText>();
	    private Map<String, EditText> multiFilterFields = new HashMap<String, EditText>();
	    private Map<String, LinearLayout> fieldLayouts = new HashMap<String, LinearLayout>();
	    private Map<String, ListView> filterListViews = new HashMap<String, ListView>();

	    private GradientDrawable backgroundDrawable;

	    class ViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showSortMenu(v);
		}
	    }

	    class CustomizedPageAdapter extends PagerAdapter {

		List<View> pageViews = null;

		/**
		 * Constructor of page adapter.
		 * 
		 * @param pageViews
		 *            Views to switch with.
		 */
		public CustomizedPageAdapter(List<View> pageViews) {
			super();
			if (pageViews == null || pageViews.size() == 0) {
				LogUtils.d("CustomizedPageAdapter", "Init error, no views!");
				return;
			}
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its view, so identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view instance is added and removed for a position, so it must not already
			// have a parent when added.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
			super.destroyItem(container, position, object);
		}
	}

	    /**
	     * Customized account expandable listView click listener.
	     */
	    class AccountClickListener implements ItemClickListener {

		@Override
		public void onClick(View view, Map<String, String> data) {

			// The group position is found by equals on the row map, so the map must be the same
			// content held in accountData.
			int position = accountData.indexOf(data);
			int count = contactsByAccount.get(data.get("accountId")).size();
			// Only accounts with related contacts expand or collapse. Others show a toast.
			if (count > 0) {

				if (accountListView.isGroupExpanded(position)) {
					accountListView.collapseGroup(position);
				} else {
					accountListView.expandGroup(position);
				}

			} else {
				ToastUtils
						.showToast(view.getContext(),
								ResourceStrings.LocaleStrings
										.getString("noRelatedContact"));
			}
		}

	}

	    /**
	     * Customized expand or collapse layout function.
	     */
	    class ExpandToggleClickListener implements View.OnClickListener {

		/**
		 * Starts collapsed, matching the down arrow set when the filter row is built.
		 */
		private boolean visible = false;
		private LinearLayout l;
		private ImageView i;

		public ExpandToggleClickListener(LinearLayout l, ImageView i) {
			this.l = l;
			this.i = i;
		}

		@Override
		public void onClick(View v) {
			if (!visible) {
				l.setVisibility(View.VISIBLE);
				setIconBackground(i, com.c.a.a.b.a_2.fa_angle_up);
				visible = true;
			} else {
				l.setVisibility(View.GONE);
				setIconBackground(i, com.c.a.a.b.a_2.fa_angle_down);
				visible = false;
			}
		}

	}

	    private void addPickListFilter(final CustomizableLayoutField field) {
		View labelView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);

		TextView filterName = (TextView) labelView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) labelView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout filterContentL = (LinearLayout) labelView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView filterContentTV = (TextView) labelView
				.findViewById(R.id.generic_filter_activity_type_content);
		filterName.setText(field.getDisplayLabel());

		setIconBackground(arrow, com.c.a.a.b.a_2.fa_angle_down);
		fieldContainer.addView(labelView);

		// One state per pick-list entry, all unchecked at first. The index matches the order of
		// the options added below.
		final Map<Integer, Boolean> initStates = new HashMap<Integer, Boolean>();
		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			initStates.put(i, false);
			addPickListOption(field.getFieldName(), filterContentL, i);
			fieldLayouts.put(field.getFieldName(), filterContentL);
		}
		// Replaces any earlier states for this field, so rebuilding the filter resets every
		// checkbox.
		checkedStates.put(field.getFieldName(), initStates);
		labelView.setOnClickListener(new ExpandToggleClickListener(
				filterContentL, arrow));

	    }

	    private void addPickListOption(final String fieldName,
		    LinearLayout filterContentL, final int index) {
		View labelView;
		TextView labelContent;
		ImageView labelIcon;

		labelView = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		labelContent = (TextView) labelView
				.findViewById(R.id.account_filter_item_tv);
		labelIcon = (ImageView) labelView
				.findViewById(R.id.account_filter_item_btn);
		labelContent.setText(pickListEntries.get(fieldName).get(index)
				.getLabel());

		setIconBackground(labelIcon, com.c.a.a.b.a_2.fa_square_o);

		labelView.setTag(fieldName + ","
				+ pickListEntries.get(fieldName).get(index).getValue());
		filterContentL.addView(labelView);
		labelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleFilterItem(arg0, fieldName, index);
			}
		});
	    }

	    // The view's tag holds "fieldName,value".
	    private void toggleFilterItem(View labelView, String fieldName,
		    int index) {
		hideKeyboard(labelView);
		String tag = (String) labelView.getTag();
		// The tag is split on commas and only the second piece is taken as the value, so the field
		// name must not contain a comma.
		String selectedValue = tag.split(",")[1];
		Set<String> vals = checkedValues.get(fieldName);
		Set<String> val = new HashSet<String>();
		// An existing non-empty set is reused, so a field's conditions build up across clicks. A
		// missing or empty set is replaced by a new one.
		if (vals != null && vals.size() > 0) {
			val = vals;
		}

		String field = tag.split(",")[0];
		// The tag's field name must match the field the listener was built for, or the click
		// changes nothing.
		if (field.equals(fieldName)) {
			if (this.toggleItemCheck(labelView, fieldName, index)) {
				
				// Conditions are stored as "(fieldName =value)". The remove below must build
				// exactly the same string, and the set keeps each condition once.
				val.add("(" + fieldName + " =" + selectedValue + ")");

			} else {

				val.remove("(" + fieldName + " =" + selectedValue + ")");

			}
		}
		checkedValues.put(fieldName, val);
	    }

	    private boolean toggleItemCheck(View labelView, String fieldName,
		    int index) {
		ImageView labelIcon = (ImageView) labelView
				.findViewById(R.id.account_filter_item_btn);
		// Relies on addPickListFilter having filled checkedStates for this field. The index is the
		// entry's position in pickListEntries.
		itemChecked = checkedStates.get(fieldName).get(index);
		if (!itemChecked) {
			setIconBackground(labelIcon, com.c.a.a.b.a_2.fa_check_square_o);
			itemChecked = true;
			checkedStates.get(fieldName).put(index, itemChecked);
		} else {
			setIconBackground(labelIcon, com.c.a.a.b.a_2.fa_square_o);
			itemChecked = false;
			checkedStates.get(fieldName).put(index, itemChecked);
		}

		// True means the item is now checked, and the caller adds the condition.
		return itemChecked;
	    }

	    /**
	     * Text filter build.
	     */
	    private void addTextFilter(final CustomizableLayoutField field) {
		View labelView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.generic_list_fragment_filter_text_build_layout,
						null);
		TextView textFilterType = (TextView) labelView
				.findViewById(R.id.generic_filter_text_type_tv);

		final EditText textFilterContent = (EditText) labelView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);

		textFilterType.setText(field.getDisplayLabel());
		fieldContainer.addView(labelView);
		if ("multi".equals(field.getFieldType())) {
			multiFilterFields.put(field.getFieldName(), textFilterContent);
			// Not focusable, so a tap opens the choice dialog instead of the keyboard. The field's
			// value is only set from the dialog.
			textFilterContent.setFocusable(false);
			textFilterContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Option> optionItems = field.getOptionItems();
					List<String> vals = Arrays.asList(textFilterContent
							.getText().toString().split(","));
					showMultiChoiceDialog(getActivity(), textFilterContent,
							field.getFieldName(), optionItems, vals);
				}
			});

		} else {
			// Plain text fields are read later from inputsByField. Multi fields are kept
			// separately in multiFilterFields.
			inputsByField.put(field.getFieldName(), textFilterContent);
		}
	    }

	    private void showMultiChoiceDialog(final Context context,
		    final EditText textFilterContent, final String fieldname,
		    List<Option> optionItems, List<String> vals) {
		String[] val;
		boolean[] checked;
		// With no options, the dialog shows one unchecked placeholder entry.
		if (optionItems.size() <= 0) {
			val = new String[] { ResourceStrings.LocaleStrings.getString("noOptions") };
			checked = new boolean[] { false };

		} else {
			List<String> names = new ArrayList<String>();
			checked = new boolean[optionItems.size()];
			int i = 0;
			for (Option op : optionItems) {

				String label = op.getLabel();
				names.add(label);
				// Options are preselected when their label appears in the field's current
				// comma-separated text. For example, the text "A,C" checks the options labelled A
				// and C.
				if (vals.contains(label)) {
					checked[i] = true;
				} else {
					checked[i] = false;
				}
				i = i + 1;
			}
			val = names.toArray(new String[] {});
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("请选择：")
				.setMultiChoiceItems(val, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1,
									boolean arg2) {

							}
						})
				.setPositiveButton(
						ResourceStrings.LocaleStrings.getString("btnConfirm"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String selectStr = "";

								// The selection is read from the list view's checked positions,
								// not from the checked array passed to the builder.
								ListView listView = filterListViews
										.get(fieldname);
								int num = listView.getCount();
								for (int i = 0; i < num; i++) {
									if (listView.getCheckedItemPositions()
											.get(i)) {
										selectStr += listView.getAdapter()
												.getItem(i) + ",";
									}
								}
								if (listView.getCheckedItemPositions().size() > 0) {
									// Drops the trailing comma, so "A,B," becomes "A,B".
									if (selectStr.length() > 0)
										selectStr = selectStr.substring(0,
												selectStr.length() - 1);
									// The "noOptions" placeholder is never written into the field.
									if (!ResourceStrings.LocaleStrings
											.getString("noOptions").equals(selectStr)) {
										textFilterContent.setText(selectStr);
									}
								} else if (listView.getCheckedItemPositions()
										.size() <= 0) {
									ToastUtils
											.showToast(
													context,
													ResourceStrings.LocaleStrings
															.getString("noOptionsSelected"));
								}
							}

						})
				.setNegativeButton(ResourceStrings.LocaleStrings.getString("btnCancel"),
						null).create();

		// The dialog's list view is kept per field so the confirm handler can read the checked
		// positions. Opening the dialog again replaces it.
		filterListViews.put(fieldname, dialog.getListView());
		dialog.show();
	    }

	    /**
	     * Opens the business card scanner.
	     */
	    private void openCamCardScanner() {

		// The enter transition is applied after startActivity so it affects the activity being
		// opened.
		startActivity(new Intent(activity, CamcardScanningByBaiduActivity.class));

		// For activity animation.
		ActivityTransition.applyEnterTransition(activity);

	    }

	    private void checkPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		// All requested codes go in one request, as a JSON array.
		params.put("pCodeList", JsonUtils.toJson(pCodeList));

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

				    @Override
				    public void onSuccess(String response) {
					LogUtils.d("AsyncHttpClient", response);
					// The privilege flags are set only on a non-error response. After an error
					// they keep their current values, false by default.
					if (JsonUtils.isErrorResponse(response)) {
						Toast.makeText(activity,
								JsonUtils.getErrorMessage(response, ""),
								Toast.LENGTH_SHORT).show();
					} else {
						// The response maps each privilege code to whether it is granted. The
						// codes read below must be keys in it.
						Map<Integer, Boolean> map = JsonUtils
								.fromJson(response,
										new TypeToken<Map<Integer, Boolean>>() {
										});

						canCreateContact = map.get(601);
						canReadContact = map.get(602);
						canWriteContact = map.get(603);
						canDeleteContact = map.get(604);
						canShareContact = map.get(605);
						canCreateAccount = map.get(101);
						canReadAccount = map.get(102);
						canWriteAccount = map.get(103);
						canDeleteAccount = map.get(104);
						canShareAccount = map.get(105);
						canImportAccount = map.get(107);
					}

				    }

				});

	    }

	    @Override
	    public void onAttach(Activity activity) {
		// The host must be a CRMActivity, or this cast throws ClassCastException.
		this.activity = (CRMActivity) activity;
		super.onAttach(activity);
	    }

}
