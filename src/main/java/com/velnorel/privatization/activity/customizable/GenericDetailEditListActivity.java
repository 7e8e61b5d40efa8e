/*
 * Edits the list of detail rows that belong to one master record and saves them to the server
 * together. onCreate reads the master identity, initial rows and mapping data from the intent,
 * then asks loadEditListLayout to load the form. Its loaded callback fills getDataList() from one
 * of several sources, builds one section view per row, creates adapter2 and only then binds the
 * buttons, because the add and remove handlers use adapter2. Saving posts the master id with every
 * collected row. Deleting removes rows that have a server record id remotely first and other rows
 * locally. Any change to a row asks the server to recompute that row's computed fields.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableEditListActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.adapter.CustomizableEditListAdapter;
import com.velnorel.privatization.adapter.DataChangedListener;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.SectionViewCreator;
import com.velnorel.privatization.layout.components.customizable.NewAttachmentComponent;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewBooleanComponent;
import com.velnorel.privatization.layout.components.customizable.NewLocationComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewPickListComponent;
import com.velnorel.privatization.layout.components.customizable.NewPictureComponent;
import com.velnorel.privatization.model.ID;
import com.velnorel.privatization.model.MappingDataJsonEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.click.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericDetailEditListActivity extends CustomizableEditListActivity {

	private String masterEntityName;
	private String masterIdName;
	private String masterIdValue;

	private ListView listView;
	/**
	 * Created inside the layout-loaded callback, so it stays null until loadEditListLayout
	 * finishes; every button handler that touches it is bound after that point.
	 */
	private CustomizableEditListAdapter adapter2;

	/**
	 * One inner list per row to seed; each entity maps a source value onto a destination field of
	 * that row.
	 */
	private ArrayList<ArrayList<MappingDataJsonEntity>> mappingDatas;
	private boolean isCopyQuote;

	private HashMap<String, Boolean> privilegesMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizable_edit_list_activity);
		listView = (ListView) findViewById(R.id.customizable_edit_list_act_edit_listview);

		final String fillDefaultValueFlag = getIntent().getStringExtra("fillDefaultValueFlag");

		String entityName = getIntent().getStringExtra("entityName");
		masterEntityName = getIntent().getStringExtra("masterEntityName");
		masterIdName = getIntent().getStringExtra("masterIdName");
		masterIdValue = getIntent().getStringExtra("masterIdValue");
		privilegesMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("privilegesMap");

		mappingDatas = (ArrayList<ArrayList<MappingDataJsonEntity>>) getIntent().getSerializableExtra("mappingDatas");
		isCopyQuote = getIntent().getBooleanExtra("isCopyQuote", false);
		final List<Map<String, String>> dataList = (List<Map<String, String>>) getIntent().getSerializableExtra("dataList");

		setPageMode(getIntent().getStringExtra("pageStatus"));

		// Every row, including rows added later with the add button, gets its section layout from
		// this creator, so all rows share one form structure.
		final SectionViewCreator sectionViewCreator = new SectionViewCreator() {
			@Override
			public ViewGroup createView() {
				return createLayoutView();
			}
		};

		OnViewClickListener onEditPageLoadedListener = new OnViewClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onViewClick(View view) {
				/**
				 * flag=true,使用该dataList，flag=false,使用默认的数据项，状态为修改，
				 * 但编辑框中默认使用详情页面的一条数据
				 */
				boolean flag;
				// The first matching branch wins. For example, isCopyQuote true with a two-row
				// dataList copies both rows and sets flag true, so buildItemViews records their
				// ids. Mapping data is used only when not copying.
				if (dataList != null && dataList.size() > 0 && isCopyQuote) {
					getDataList().addAll(dataList);
					flag = true;
				} else if (mappingDatas != null && mappingDatas.size() > 0 && !isCopyQuote) {
					for (ArrayList<MappingDataJsonEntity> mdjes : mappingDatas) {
						Map<String, String> map = new HashMap<String, String>();
						setDefaultValues(map);
						for (MappingDataJsonEntity mdje : mdjes) {
							// A destination with a label stores the label under the field name and
							// the raw value under name + "-value". For example, "owner" with value
							// "42" and label "Smith" becomes owner=Smith and owner-value=42.
							// buildItemViews reads this same pair for lookup, pick-list and
							// boolean fields.
							if (mdje.getDestLabel() == null)
								map.put(mdje.getDestName(), mdje.getDestValue());
							else {
								map.put(mdje.getDestName() + "-value", mdje.getDestValue());
								map.put(mdje.getDestName(), mdje.getDestLabel());
							}

						}
						getDataList().add(map);
					}
					flag = true;
				} else if (getDataList().size() <= 0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(getIdFieldName(), ID.newID(0).toString());
					setDefaultValues(map);
					getDataList().add(map);
					flag = false;
				} else if ("true".equalsIgnoreCase(fillDefaultValueFlag) && getDataList().size() > 0) {//这里使用的"true".equalsIgnoreCase(fillDefaultValueFlag)原因是防止空指针异常
					// Defaults are applied only to the first existing row; the other rows keep
					// their values.
					setDefaultValues(getDataList().get(0));
					flag = true;
				} else {
					flag = true;
				}

				adapter2 = new CustomizableEditListAdapter(GenericDetailEditListActivity.this,
						getIdFieldName(), getDataList(), sectionViewCreator,
						getLayoutComponents(), buildItemViews(getDataList(),
								getIdFieldName(), sectionViewCreator, flag));
				bindRemoveListener(adapter2);
				listView.setAdapter(adapter2);

				bindBackButton();
				bindAddButton();
				bindSaveButton();
				bindSaveAndNewButton();
			}
		};

		loadEditListLayout(entityName, masterIdValue, createComputeFieldListener(), onEditPageLoadedListener);
	}

	/**
	 * Creates one section view per data row and copies that row's values into the field components
	 * registered for the view's id. When isOldData is true, it also maps the view id to the row's
	 * id in recordIds. The remove handler uses that entry to decide whether a server delete is
	 * needed.
	 */
	private List<View> buildItemViews(List<Map<String, String>> dataList, String idFieldName,
									  SectionViewCreator sectionViewCreator, boolean isOldData) {
		List<View> sectionViews = new ArrayList<>();
		for (Map<String, String> data : dataList) {
			View itemView = sectionViewCreator.createView();
			sectionViews.add(itemView);
			if (isOldData) {
				recordIds.put(itemView.getId(), data.get(idFieldName));
			}
			// layoutComponents is read by the new view's id, so createView is expected to have
			// registered that view's components already.
			for (NewBaseLayoutComponent fieldComponent : layoutComponents.get(itemView.getId())) {

				// Lookups keep the display text under the field name and the selected record id
				// under name + "-value", matching how the mapping branch fills the row.
				if (fieldComponent instanceof NewLookupComponent) {
					((NewLookupComponent) fieldComponent).setValue(data.get(fieldComponent.getFieldName()));
					((NewLookupComponent) fieldComponent).setIdValue(data.get(fieldComponent.getFieldName() + "-value"));
					fieldComponent.setValueForDisplay(data.get(fieldComponent.getFieldName()));
				} else if (fieldComponent instanceof NewPickListComponent
						|| fieldComponent instanceof NewBooleanComponent) {
					// Pick lists and booleans take their stored value from the "-value" key and
					// show the label from the plain key.
					fieldComponent.setValue(data.get(fieldComponent.getFieldName() + "-value"));
					fieldComponent.setValueForDisplay(data.get(fieldComponent.getFieldName()));
				} else if (fieldComponent instanceof NewPictureComponent) {
					String fieldValue = data.get(fieldComponent.getFieldName());
					if(fieldValue!= null && !"".equals(fieldValue)){
						((NewPictureComponent)fieldComponent).setValue(fieldValue);
						// A picture field can hold several ids joined by PICTURE_SEPARATOR; each
						// one is passed to setIdValue in turn.
						String[] vals = fieldValue.split(FileDownloader.PICTURE_SEPARATOR);
						for(int i=0;i<vals.length;i++){
							((NewPictureComponent)fieldComponent).setIdValue(vals[i]);
						}
					}
				} else if (fieldComponent instanceof NewLocationComponent) {
					if(data.get(fieldComponent.getFieldName())!=null){
						// Only the first LOCATION_SEPARATOR piece goes into the input box, while
						// the component keeps the whole stored string as its value.
						String[]  location = data.get(fieldComponent.getFieldName()).split(FileDownloader.LOCATION_SEPARATOR);
						((NewLocationComponent)fieldComponent).setInputValue(location[0]);
						((NewLocationComponent)fieldComponent).setValue(data.get(fieldComponent.getFieldName()));
					}
				} else if (fieldComponent instanceof NewAttachmentComponent) {
					String fieldValue = data.get(fieldComponent.getFieldName());
					// An attachment is tied to the row's own record id rather than to an id stored
					// in the field value.
					String idValue = data.get(idFieldName);
					if(fieldValue!= null && !"".equals(fieldValue)){
						((NewAttachmentComponent)fieldComponent).setValue(fieldValue);
						((NewAttachmentComponent)fieldComponent).setIdValue(idValue,false);
					}
				} else {
					fieldComponent.setValue(data.get(fieldComponent.getFieldName()));
				}
			}
		}
		return sectionViews;
	}

	/**
	 * Returns the listener that reacts to edits in a row. When the row has computed fields, it
	 * sends the row's other field values to the server and writes the returned results back into
	 * the same row. If the row has no computed fields, no request is made.
	 */
	private DataChangedListener createComputeFieldListener() {
		return new DataChangedListener() {
			@Override
			public void onDataChanged(final int currentItemIndex) {
				// get compute field, and evaluate to result
				List<String> fieldNames = getComputedFieldNames(currentItemIndex);
				if (fieldNames.size() > 0) {
					// The computed fields themselves are left out of the payload, so the server
					// evaluates them only from the inputs.
					Map<String, String> entityData = getFieldValuesExcluding(currentItemIndex, fieldNames);
					RequestParams requestParams = new RequestParams();
					requestParams.put("entityName", getEntityName());
					requestParams.put("entityData", JsonUtils.toJson(entityData));
					requestParams.put("computeFields", JsonUtils.toJson(fieldNames));
					HttpUtils.post("mobileApp/evalComputeField", requestParams,
							new JsonResponseHandler() {
								@Override
								public void onSuccess(String content) {
									LogUtils.debug("computeFields", content);
									if (JsonUtils.isResponseOk(content) && !JsonUtils.hasError(content)) {
										Map<String, String> computeData = JsonUtils.parseMap(content);
										// put fields value to target components
										fillComponentValues(currentItemIndex, computeData);
									}
								}
							});
				}
			}
		};
	}

	private void bindBackButton() {
		ImageView btnBack = (ImageView) findViewById(R.id.customizable_edit_list_act_back_btn);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					ActivityTransition.applyExitTransition(GenericDetailEditListActivity.this);
				}
			});
		}
	}

	private void bindAddButton() {
		RelativeLayout btnAdd = (RelativeLayout) findViewById(R.id.customizable_edit_list_act_add_btn);
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(getIdFieldName(), ID.newID(0).toString());
					setDefaultValues(map);
					getDataList().add(map);
					adapter2.setDataList(getDataList());
					listView.setSelection(getDataList().size() - 1);
					adapter2.setFocusItem(getDataList().size() - 1);
				}
			});
		}
	}

	/**
	 * On success, returns result code 3104 with the master id and an empty list;
	 * GenericDetailListActivity reloads its rows from the server when it receives 3104.
	 */
	private void bindSaveButton() {
		RelativeLayout btnSave = (RelativeLayout) findViewById(R.id.customizable_edit_list_act_save_btn);
		if (btnSave != null) {
			final Runnable saveComplete = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("masterIdValue", masterIdValue);
					intent.putExtra("dataList", new ArrayList<Map<String,String>>());
					setResult(3104, intent);
					finish();
					ActivityTransition.applyExitTransition(GenericDetailEditListActivity.this);
				}
			};
			// SafeClickListener wraps the save tap, so the save request goes through that
			// listener's click handling.
			btnSave.setOnClickListener(new SafeClickListener() {
				@Override
				protected void onSafeClick(View v) {
					saveWithDetail(saveComplete);
				}
			});
		}
	}

	private void bindSaveAndNewButton() {
		RelativeLayout btnSaveAndNew = (RelativeLayout) findViewById(R.id.customizable_edit_list_act_saveAndNew_btn);
		if (btnSaveAndNew != null) {
			final Runnable onSaveComplete = new Runnable() {
				@Override
				public void run() {
					// After saving, opens a new page for creating another master record.
					// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
					// GenericActivity in the task before this one finishes.
					Intent intent = new Intent(GenericDetailEditListActivity.this, GenericActivity.class);
					intent.putExtra("entityName",masterEntityName);
					intent.putExtra("pageStatus", "NEWPAGE");
					intent.putExtra("createMainRecordFlag", "true");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					ActivityTransition.applyExitTransition(GenericDetailEditListActivity.this);
				}
			};
			btnSaveAndNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveWithDetail(onSaveComplete);
				}
			});
		}
	}

	/**
	 * Posts the master entity name, an entityData map holding only the master id, and every detail
	 * row collected from the form. If validateRequiredFields fails, nothing is sent. The
	 * completion callback runs only when the response is OK and carries no error; otherwise a
	 * toast shows the failure.
	 */
	private void saveWithDetail(final Runnable saveComplete) {
		if (validateRequiredFields()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("entityName", masterEntityName);
			Map<String, String> entityData = new HashMap<String, String>();
			entityData.put(masterIdName, masterIdValue);

			requestParams.put("entityData", JsonUtils.toJson(entityData));
			requestParams.put("detailData", JsonUtils.toJson(collectFormData(false)));

			HttpUtils.post("mobileApp/updateWithDetail", requestParams, new JsonResponseHandler() {
				@Override
				public void onSuccess(String content) {
					if (!JsonUtils.isResponseOk(content)) {
						ToastUtils.showToast(GenericDetailEditListActivity.this, LocaleStrings.get("save", "fail"));
					} else if (JsonUtils.hasError(content)) {
						ToastUtils.showToast(GenericDetailEditListActivity.this, JsonUtils.getErrorMessage(content));
					} else {
						ToastUtils.showToast(GenericDetailEditListActivity.this, LocaleStrings.get("save", "success"));
						saveComplete.run();
					}
				}
			});
		}
	}

	private void bindRemoveListener(final CustomizableEditListAdapter adapter) {
		adapter.setOnItemRemoveListener(new ItemClickListener() {
			@Override
			public void onClick(final View v, final Map<String, String> map) {
				// A null privilegesMap skips this check, so removal is then always offered.
				if(privilegesMap != null && !privilegesMap.get("deletePrivileges")){
					ToastUtils.showToast(GenericDetailEditListActivity.this,LocaleStrings.get("noPrivilegeOperation"));
					return;
				}
				DialogUtils2.showConfirmDialog(
						GenericDetailEditListActivity.this,
						LocaleStrings.get("confirmDelete"),
						null,
						new View.OnClickListener() {
							public void onClick(View v2) {
								// The remove button's tag holds the section index, which is the
								// key into recordIds.
								Integer sectionIndex = (Integer) v.findViewById(
										R.id.customizable_edit_list_section_remove_btn).getTag();
								// A row with a recorded id exists on the server and is deleted
								// there before it is removed from the list; a row without one is
								// removed only locally.
								if (!TextUtils.isEmpty(recordIds.get(sectionIndex))) {
									deleteRemoteItem(recordIds.get(sectionIndex), sectionIndex, adapter, map);
								} else {
									removeLocalItem(sectionIndex, adapter, map);
								}
							}
						}).show();
			}
		});
	}

	/**
	 * Finds the first row whose id field matches the clicked row's id, ignoring case, and removes
	 * it from the adapter along with its section's layout components. If no row matches, nothing
	 * changes.
	 */
	private void removeLocalItem(Integer sectionIndex, CustomizableEditListAdapter adapter, Map<String, String> map) {
		int index = 0;
		for (Map<String, String> curMap : getDataList()) {
			if (curMap.get(getIdFieldName()).equalsIgnoreCase(map.get(getIdFieldName()))) {
				adapter.deleteDataItem(index);
				removeLayoutComponents(sectionIndex);
				break;
			}
			index += 1;
		}
	}

	/**
	 * The local removal happens only after the server confirms the delete, so a failed request
	 * leaves the row visible.
	 */
	private void deleteRemoteItem(String recordId, final Integer sectionIndex,
								  final CustomizableEditListAdapter adapter, final Map<String, String> map) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityId", recordId);
		HttpUtils.post("mobileApp/delete", requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (!JsonUtils.isResponseOk(content)) {
					ToastUtils.showToast(GenericDetailEditListActivity.this, LocaleStrings.get("delete", "fail"));
				} else if (JsonUtils.hasError(content)) {
					ToastUtils.showToast(GenericDetailEditListActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					removeLocalItem(sectionIndex, adapter, map);
				}
			}
		});
	}
}
