package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.ViewClickCallback;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupMultipleComponent;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.model.MappingDataJsonEntity;
import com.velnorel.privatization.model.crm.lookup.CascadeItem;
import com.velnorel.privatization.model.crm.lookup.CascadeResultItem;
import com.velnorel.privatization.model.crm.lookup.LookupCascade;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.quickaction.QuickActionDialog;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.widget.dialog.callback.ActionCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The page for generic components.
 * </p>
 * 
 * @file GenericActivity.java
 * @brief This class provides a page for generic components.
 */
public class GenericActivity extends CustomizableLayoutActivity {

	private String entityName3;
	private String relativeId;
	private String reopenedFlag;
	private String flowStepId;
	private String workFlowRelativeId;
	private String historyId;
	private String layoutType;
	private DraftRecordEntity draftRecord3;
	private String draftId;
	private boolean copyQuote;
	private boolean lookupCreate;
	private boolean fromAuditFlow;
	private boolean saveAndPlaceOrder;

	private String actionType = "create";

	private boolean newPage = false;
	private QuickActionDialog backDialog = null;
	private QuickActionDialog keyBackDialog = null;

	private RequestParams createParams = new RequestParams();
	private RequestParams updateParams = new RequestParams();
	private HashMap<String, String> updatedEntityData = new HashMap<String, String>();

	{
		saveAndPlaceOrder = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindEditButton();

		setBackfillListener(new CustomizableLayoutActivity.BackfillListener() {
			@Override
			public void onBackfillComplete() {
				// cascade update
				if (!isCopyQuoteEnabled()) {
					for (NewLookupComponent lookups : lookupComponentList) {
						if (!TextUtils.isEmpty(lookups.getIdValue())) {
							applyCascade(lookups.getIdValue(),
									lookups.getFieldName(), lookups.getValue());
						}
					}
					for (NewLookupMultipleComponent lookups : multiLookupComponentList) {
						if (!TextUtils.isEmpty(lookups.getIdValue())) {
							applyCascade(lookups.getIdValue(),
									lookups.getFieldName(), lookups.getValue());
						}
					}
				}
				// Audit-flow pages drop the footer (delete, details) once the backfill has been
				// handled.
				if (fromAuditFlow) {
					hideFooter();
				}
			}

			@Override
			public void onLookupBackfill(NewLookupComponent lookup,
					NewLookupMultipleComponent lookupMultiple) {
				// Exactly one of the two arguments is expected to be non-null; when both are set,
				// or both are null, nothing happens.
				if (lookup != null && lookupMultiple == null) {
					clearCascadeFields(lookup, lookup.getIdValue(),
							lookup.getValue(), lookup.getFieldName(), true, lookup.isClearData());
				} else if (lookupMultiple != null && lookup == null) {
					// If getIdValue() returns null, split throws here, so a multiple lookup
					// reaching this branch must already have an id string.
					String mostFrontIdValue = "";
					String idValue = lookupMultiple.getIdValue();
					String[] idValues = idValue.split(",");
					if (idValues != null && idValues.length > 0) {
						// The last entry of the comma-separated ids is used. For example, "a,b,c"
						// gives "c". split never returns null and always has at least one element,
						// so the empty string only stays when the id value is itself empty.
						mostFrontIdValue = idValues[idValues.length - 1];
					}
					clearCascadeFields(lookupMultiple,
							mostFrontIdValue, lookupMultiple.getValue(),
							lookupMultiple.getFieldName(), true, lookupMultiple.isClearData());
				}
			}
		});
	}

	@Override
	protected boolean isCopyQuoteEnabled() {
		return copyQuote;
	}

	@Override
	protected String getDisplayFilterFlag() {
		return reopenedFlag;
	}

	/**
	 * <p>
	 * Reads the intent extras and opens the page for the requested status.
	 * </p>
	 * 
	 * @return void
	 */
	protected void bindEditButton() {

		entityName3 = getIntent().getStringExtra("entityName");
		String entityId3 = getIntent().getStringExtra("entityId");
		String pageStatus3 = getIntent().getStringExtra("pageStatus");
		relativeId = getIntent().getStringExtra("relativeId");
		reopenedFlag = getIntent().getStringExtra("isReopened");
		copyQuote = getIntent().getBooleanExtra("isCopyQuote", false);
		lookupCreate = getIntent().getBooleanExtra("isLookupCreate", false);
		fromAuditFlow = getIntent().getBooleanExtra("isFromAuditFlow", false);

		flowStepId = getIntent().getStringExtra("flowStepId");
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");

		draftRecord3 = (DraftRecordEntity) getIntent().getSerializableExtra(
				"draftRecordData");
		if (draftRecord3 != null) {
			draftId = draftRecord3.getDraftId();
		}

		String detailEntityName = getIntent()
				.getStringExtra("detailEntityName");
		if (copyQuote && detailEntityName != null
				&& !"".equals(detailEntityName)) {
			loadDetailData(getIntent().getStringExtra("detailEntityName"),
					relativeId);
		}

		setPageStatus(pageStatus3);
		if ("NEWPAGE".equals(pageStatus3)) {
			newPage = true;
			openEditPageWithDraft(GenericActivity.this, entityName3,
					relativeId, historyId, layoutType, draftRecord3,
					bindDeleteButton(), new ViewClickCallback() {
						@Override
						public void onViewClick(View view) {
							hideEditButton();
							setBackClickListener(createBackListener());
							setDeleteClickListener(createDeleteListener());
							setDetailAddClickListener(createScrollToBottomListener());
						}
					});
		} else if ("EDITPAGE".equals(pageStatus3)) {
			actionType = "update";
			openEditPage(GenericActivity.this, entityName3, entityId3,
					historyId, layoutType, createUpdateSaveListener(),
					new ViewClickCallback() {
						@Override
						public void onViewClick(View view) {
							hideEditButton();
							setBackClickListener(createBackListener());
							setDetailAddClickListener(createScrollToBottomListener());
						}
					});
		} else if ("READONLYPAGE".equals(pageStatus3)) {
			openReadOnlyPage(GenericActivity.this, entityName3, entityId3,
					createUpdateSaveListener(), new ViewClickCallback() {
						@Override
						public void onViewClick(View view) {
							hideSaveButton();
							setBackClickListener(createBackListener());
							setDeleteClickListener(createDeleteListener());
						}
					});
		}

	}

	/**
	 * <p>
	 * With the length of the increase in detailed content, when the user clicks
	 * to add details, and then the view scrolls to the bottom. This allows the
	 * user to be more intuitive to see the newly added detailed content
	 * </p>
	 * 
	 * @return the click listener
	 */
	private View.OnClickListener createScrollToBottomListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// When adding a view, the view is scrolled to the bottom so
				// that the new blank detail can be added immediately to tap the
				// blank in the view bar
				if (detailAdapter != null) {
					detailAdapter.addItem();
					handler.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		};
	}

	/**
	 * Delete the listener.
	 * 
	 * @return the view listener
	 */
	private View.OnClickListener createDeleteListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils2.createConfirmDialog(
						GenericActivity.this,
						LocaleStrings.getString("sureWantToDelete"),
						null,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteRecord(getEntityId());
							}
						}).show();
			}
		};
	}

	/**
	 * Delete record.
	 * 
	 * @param entityId
	 *            the id
	 */
	private void deleteRecord(final String entityId) {

		RequestParams requestParams = new RequestParams();
		requestParams.put("entityId", entityId);

		HttpUtils.post("mobileApp/delete",
				requestParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									LocaleStrings.getJoined("delete", "fail"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this, JsonUtils
									.getErrorMessage(responseData));
						} else {
							// After the successful delete, the previous
							// interface does not display the data that has been
							// deleted. Set the result code
							Intent intentData = new Intent();
							intentData.putExtra("entityId", entityId);
							// 3106 together with the deleted id lets the previous page drop that
							// record from its list.
							setResult(3106, intentData);
							finish();//Close current activity.
							ActivityTransition.playExitAnimation(GenericActivity.this);
							ToastUtils.showToast(GenericActivity.this,
									LocaleStrings.getJoined("delete",
											"success"));
						}
					}

				});

	}

	/**
	 * <p>
	 * The method triggers when the user clicks on the "Save" button of a new
	 * record.
	 * </p>
	 * 
	 * @return OnClickListener.
	 */
	protected View.OnClickListener bindDeleteButton() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// check if all of the pictures are uploaded.
				boolean allAreUploaded = true;
				Iterator<String> keys = uploadStatus.keySet().iterator();
				while (keys.hasNext()) {
					String temp = keys.next();
					// A single picture still uploading (false) blocks the save; an empty status
					// map counts as all uploaded.
					allAreUploaded = uploadStatus.get(temp) ? allAreUploaded
							: false;
				}
				if (!allAreUploaded) {
					ToastUtils.showToast(GenericActivity.this,
							LocaleStrings.getString("pictureIsUploading"));
					return;
				}
				RequestParams requestParams = new RequestParams();
				final HashMap<String, String> collection = collectFormData(false, false, false);
				// check the validity of data which belongs to accountPool

				if ("AccountPool".equals(entityName)) {
					Iterator<String> it = collection.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						if ("owningHighSea".equals(key)) {
							if (StringUtils.isEmpty(collection.get(key))) {
								ToastUtils.showToast(
										GenericActivity.this,
										LocaleStrings.getString("pleaseSelectBelongAccountPool"));
								return;
							}
							break;
						}
					}
				}

				requestParams.put("entityName", entityName);
				requestParams.put("relativeId", relativeId);
				String mainData = JsonUtils.toJson(collection);
				requestParams.put("entityData", mainData);
				ArrayList<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
				if (detailAdapter != null) {
					detailList = (ArrayList<Map<String, String>>) detailAdapter
							.collectFormData(false, false, false);
					requestParams.put("detailData",
							JsonUtils.toJson(detailList));

				}
				// saveNewRecord reads the parameters from this field, so it must be set before
				// validation starts. The asynchronous checks and the duplicate screen later reuse
				// this same object.
				createParams = requestParams;

				//validate the required fields of mainTable and detailTable.
				checkRequiredAndSave(view, requestParams, collection,
						detailList, false);

			}
		};
	}

	/**
	 * <p>
	 * Checks the record for duplicates on the server before saving it, unless
	 * it belongs to a work flow step or is a waybill.
	 * </p>
	 * 
	 * @param view
	 *            the id of current control
	 * @param requestParams
	 *            the parameters to save
	 * @param isUpdate
	 *            judge whether need to update to database
	 * @return void
	 */
	private void checkRepeatAndSubmit(final View view,
			RequestParams requestParams, final boolean isUpdate) {
		// Work-flow saves skip the duplicate check entirely. Waybills skip it too, but the user
		// must first pick between a plain save and save-and-order.
		if (flowStepId != null && !"".equals(flowStepId)) {
			if (isUpdate) {
				updateRecord();
			} else {
				saveNewRecord();
			}
		} else if ("Waybill".equals(entityName)) {
			showSaveOptions(view, isUpdate);
		} else {
			HttpUtils.post("mobileRepeat/checkRepeat", requestParams,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String responseData) {
							if (!JsonUtils.isJson(responseData)) {
								ToastUtils.showToast(GenericActivity.this,
										LocaleStrings.getString("repeatCheckFailed"));
							} else if (JsonUtils.hasError(responseData)) {
								ToastUtils.showToast(GenericActivity.this,
										JsonUtils.getErrorWithDefault(responseData, ""));
							} else if (JsonUtils.hasKey(responseData,
									"checkRepeatError")) {
								ToastUtils.showToast(GenericActivity.this,
										LocaleStrings.getString("repeatCheckFailed"));
							} else if (JsonUtils.hasKey(responseData, "result")) {
								if (isUpdate) {
									updateRecord();
								} else {
									saveNewRecord();
								}
							} else {
								// duplicates found, let the user decide
								Intent intent = new Intent(GenericActivity.this,
										RepeatCustomEntitiesActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("entityRepeatView", responseData);
								if (isUpdate) {
									// Results 4071 (save anyway) and 4072 (cover the listed ids)
									// from this screen are handled in onActivityResult.
									startActivityForResult(intent, 4073);
								} else {
									startActivityForResult(intent, 4070);
								}
							}
						}
					});
		}
	}

	/**
	 * <p>
	 * Validate the form-required-fields before saving.
	 * </p>
	 * 
	 * @return void
	 */
	private void checkRequiredAndSave(final View view,
			final RequestParams requestParams,
			final HashMap<String, String> collection,
			final ArrayList<Map<String, String>> detailList,
			final boolean isUpdate) {
		ArrayList<Map<String, String>> emptyDetails = null;
		if (detailAdapter != null) {
			emptyDetails = (ArrayList<Map<String, String>>) detailAdapter
					.collectFormData(false, false, true);
		}

		// Passing shouldContinue only when collectDetailData(…, true) returns rows makes
		// validation take a second pass over the details. With no such rows, only the main data is
		// checked.
		if (emptyDetails != null && emptyDetails.size() > 0) {
			validateRequiredFields(view, requestParams, collection,
					emptyDetails, -1, isUpdate, false, true);
		} else {
			validateRequiredFields(view, requestParams, collection, null, -1,
					isUpdate, false, false);
		}

	}

	/**
	 * <p>
	 * Judge whether the required item is true or false, if some form of data is
	 * required, no request to save
	 * </p>
	 * 
	 * @param view
	 *            the id of current control
	 * @param requestParams
	 *            the parameters to save
	 * @param collection
	 *            the collection: original collection
	 * @param detailList
	 *            save result detail list
	 * @param index
	 *            the detail's index of form
	 * @param isUpdate
	 *            judge whether need to update to database
	 * @return void
	 */
	private void validateRequiredFields(final View view,
			final RequestParams requestParams,
			final HashMap<String, String> collection,
			final ArrayList<Map<String, String>> detailList, final int index,
			final boolean isUpdate, final boolean isDetail,
			final boolean shouldContinue) {
		String requiredFieldNames = "";
		RequestParams fieldParams = new RequestParams();
		if (isDetail) {
			fieldParams.put("R_DETAIL_DATA", JsonUtils.toJson(detailList));
			fieldParams.put("R_ENTITY_NAME", getDetailEntityName2());
			if (detailAdapter != null) {
				requiredFieldNames = detailAdapter.collectRequiredFields();
			}
		} else {
			fieldParams.put("R_ENTITY_DATA", JsonUtils.toJson(collection));
			fieldParams.put("R_ENTITY_NAME", entityName);
			requiredFieldNames = getRequiredFieldNames(false);
		}

		fieldParams.put("R_FIELD_NAMES", requiredFieldNames);
		HttpUtils.post(
				"fieldRequiredCondition/required", fieldParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						LogUtils.debug("fieldRequiredCondition/required",
								responseData);
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(GenericActivity.this,
											LocaleStrings.getJoined("save", "fail"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorMessage(responseData));
						} else if (JsonUtils.hasKey(responseData,
								"detail")) {

							if (isDetail) {
								if (detailAdapter != null && detailList != null) {
									HashMap<String, Map<String, String>> jsonResult = JsonUtils
											.fromJson(responseData,
													new TypeToken<HashMap<String, Map<String, String>>>() {
													});
									Map<String, String> detailResult = jsonResult
											.get("detail");
									detailAdapter.showRequiredError(
											detailResult.get("id"),
											detailResult
													.get("required_field"));
								}
							}

							// A detail required-field failure stops the save silently. The row is
							// only highlighted, and only when this is the detail pass.
							return;

						} else if (JsonUtils.hasKey(responseData,
								"required_field")) {

							ToastUtils
									.showLongToast(
											GenericActivity.this,
											String.format(
													LocaleStrings.getString("cannotBeEmpty"),
													"'"
															+ getFieldDisplayLabel(JsonUtils
																	.getValue(responseData,
																			"required_field"))
															+ "'"));
							// A missing main-table required field stops the save after showing the
							// field's label in a long toast.
							return;
						}
						
						else {
							if (!shouldContinue) {
								checkRepeatAndSubmit(view, requestParams,
										isUpdate);
							} else {
								// index starts at -1, so temp is 0 only on the first pass, which
								// checks the main data. It then re-runs once for the detail rows
								// with isDetail true; on that second pass temp is 1, and the
								// record goes on to the duplicate check.
								int temp = index + 1;
								if (temp == 0) {
									validateRequiredFields(view,
											requestParams, collection,
											detailList, temp, isUpdate,
											true, true);
								} else {
									checkRepeatAndSubmit(view, requestParams,
											isUpdate);
								}
							}
						}
					}
				});
	}

	/**
	 * <p>
	 * Show a pop-up window to select the type of save
	 * </p>
	 * 
	 * @param view
	 *            the id of current control
	 * @param isUpdate
	 *            to judge whether need to update to database
	 * @return void
	 */
	private void showSaveOptions(View view, final boolean isUpdate) {
		final List<String> list = new ArrayList<String>();
		list.add(LocaleStrings.getString("save"));//save
		list.add(LocaleStrings.getString("saveAndPlaceAnOrder"));//save and place an order.
		QuickActionPopup.showListPopup(view.getContext(), view,
				list, null, new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String item = list.get(position);
						if (item.equals(LocaleStrings.getString("save"))) {
							saveAndPlaceOrder = false;
						} else if (item.equals(LocaleStrings.getString("saveAndPlaceAnOrder"))) {
							saveAndPlaceOrder = true;
						}
						if (isUpdate) {
							updateRecord();
						} else {
							saveNewRecord();
						}
					}
				});
	}

	/**
	 * <p>
	 * save a new record
	 * </p>
	 * 
	 * @return void
	 */
	private void saveNewRecord() {

		RequestParams params = createParams;
		if (flowStepId != null && !"".equals(flowStepId)) {
			// These puts go into the shared createParams object. A second save attempt from the
			// duplicate screen therefore sends the same keys again, overwriting them.
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}

		HttpUtils.post(
				"mobileApp/createWithDetail", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						LogUtils.debug("newCreateGeneric", responseData);
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(GenericActivity.this,
											LocaleStrings.getJoined("save", "fail"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorMessage(responseData));
						}

						else {
							ToastUtils
									.showToast(
											GenericActivity.this,
											LocaleStrings.getJoined("save", "success"));

							if (flowStepId != null && !"".equals(flowStepId)) {
								Intent intentData = new Intent();
								intentData.putExtra("entityName", entityName3);
								setResult(3107, intentData);
								finish();
							}

							else {
								// For a lookup create, the whole server response is returned to
								// the calling lookup with result 2033, and the draft is kept.
								if (!lookupCreate) {
									// delete the draft
									removeDraft();

									// Next time in the data retrieval page -
									// refresh data
									setDetailModified(true);
									Map<String, String> result = JsonUtils
											.toStringMap(responseData);

									// With save-and-order, the page opens the order screen instead
									// of the record's home page. That screen's 6606 or 3108 result
									// for request 2206 then closes this page.
									if ("Waybill".equals(entityName3)
											&& saveAndPlaceOrder == true) {
										clearForm();// clear current form.
										Intent intent = new Intent(
												GenericActivity.this,
												WaybillOrdersActivity.class);
										intent.putExtra("entityName",
												entityName3);
										intent.putExtra("entityId",
												result.get("entityId"));
										intent.putExtra(
												"listFragmentReloadRefreshFlag",
												true);
										intent.putExtra(
												"needAutoShowSubmitAuditFlow",
												true);
										startActivityForResult(intent, 2206);
										return;

									}
									openGenericHomePage(result.get("entityId"));
								} else {
									Intent intentData = new Intent();
									intentData.putExtra(
											"createGenericResponse",
											responseData);
									setResult(2033, intentData);
									finish();
								}
							}
						}
					}
				});

	}

	/**
	 * <p>
	 * The method triggers when the user clicks on the "Save" button of an
	 * existing record.
	 * </p>
	 * 
	 * @return OnClickListener.
	 */
	protected View.OnClickListener createUpdateSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// check if all of the pictures are uploaded.
				boolean allAreUploaded = true;
				Iterator<String> keys = uploadStatus.keySet().iterator();
				while (keys.hasNext()) {
					String temp = keys.next();
					allAreUploaded = uploadStatus.get(temp) ? allAreUploaded
							: false;
				}
				if (!allAreUploaded) {
					ToastUtils.showToast(GenericActivity.this,
							LocaleStrings.getString("pictureIsUploading"));
					return;
				}

				// ok, no picture is being uploaded, then proceed to
				// update remote records.
				final RequestParams params = new RequestParams();

				// collect records
				final HashMap<String, String> collection = collectFormData(false, false, false);
				// This second collection (with the second flag set) is what gets returned to the
				// caller as entityData on a successful update; the first is what gets sent to the
				// server.
				updatedEntityData = collectFormData(false, true, false);
				// The record's own id is added under the layout's id field, so the server updates
				// this row instead of creating a new one.
				collection.put(getIdFieldName(), getEntityId());
				params.put("recordId", entityId); // EntityId stores the record
													// id of the current page
				params.put("entityName", entityName);
				params.put("actionType", "update");
				String mainData = JsonUtils.toJson(collection);
				params.put("entityData", mainData);
				ArrayList<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
				if (detailAdapter != null) {
					detailList = (ArrayList<Map<String, String>>) detailAdapter
							.collectFormData(false, false, false);
					String detailData = JsonUtils.toJson(detailList);
					params.put("detailData", detailData);

				}
				// updateRecord reads this field once the asynchronous checks have passed, and so
				// does the duplicate-screen path.
				updateParams = params;
				//validate the required fields of mainTable and detailTable.
				checkRequiredAndSave(view, params, collection, detailList,
						true);

			}
		};
	}

	/**
	 * Update the record.
	 * 
	 */
	private void updateRecord() {

		RequestParams params = updateParams;
		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}

		//update record
		HttpUtils.post("mobileApp/updateWithDetail", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(GenericActivity.this,
											LocaleStrings.getJoined("save", "fail"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorMessage(responseData));
						} else {

							ToastUtils
									.showToast(
											GenericActivity.this,
											LocaleStrings.getJoined("save", "success"));

							// If details changed, the caller is told to reload with 3107 instead
							// of getting the updated fields with 3108.
							if (isDetailModified()) {
								Intent intentData = new Intent();
								setResult(3107, intentData);
								finish();
								ActivityTransition.playExitAnimation(GenericActivity.this);
							} else {

								if ("Waybill".equals(entityName3)
										&& saveAndPlaceOrder == true) {
									clearForm();// clear current form.
									Intent intent = new Intent(
											GenericActivity.this,
											WaybillOrdersActivity.class);
									intent.putExtra("entityName", entityName3);
									intent.putExtra("entityId", getEntityId());
									intent.putExtra(
											"listFragmentReloadRefreshFlag",
											true);
									intent.putExtra(
											"needAutoShowSubmitAuditFlow", true);
									startActivityForResult(intent, 2207);
									return;

								}

								Intent intentData = new Intent();
								intentData.putExtra("entityId", getEntityId());
								intentData.putExtra("entityData",
										(Serializable) updatedEntityData);
								setResult(3108, intentData);
								finish();
								ActivityTransition.playExitAnimation(GenericActivity.this);
							}
						}
					}
				});
	}

	/**
	 * <p>
	 * bind the event of click the back
	 * </p>
	 * 
	 * @return OnClickListener
	 */
	protected View.OnClickListener createBackListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (newPage) {
					// When nothing on the form was changed, the page closes with no draft prompt and
					// without the 3107 result.
					if (hasChangedValue() == false) {
						finish();// Closed the current activity.
						return;
					}
					backDialog = DialogHelper.createChoiceDialog(
							GenericActivity.this,
							LocaleStrings.getString("needToSaveAsDraft"),
							20,
							LocaleStrings.getString("saveToDraftBox"), LocaleStrings.getString("donotSave"),
							new ActionCallback() {
								@Override
								public void onAction() {
									saveDraft();
								}
							}, new ActionCallback() {
								@Override
								public void onAction() {
									finishWithResult();
								}
							});
					// The dialog is not shown while the activity is finishing, since showing it
					// then would fail.
					if (isFinishing() == false) {
						backDialog.show();
					}
				} else {
					finishWithResult();// finish current acitvity.
				}
			}
		};
	}

	/**
	 * <p>
	 * bind the event of ClickBackButton
	 * </p>
	 * 
	 * @param keyCode
	 *            , the key code
	 * @param event
	 *            , the event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (newPage) {
				if (hasChangedValue() == false) {
					finish();// Closed the current activity.
					return result;
				}
				keyBackDialog = DialogHelper.createChoiceDialog(
						GenericActivity.this,
						LocaleStrings.getString("needToSaveAsDraft"),
						20,
						LocaleStrings.getString("saveToDraftBox"), LocaleStrings.getString("donotSave"),
						new ActionCallback() {
							@Override
							public void onAction() {
								saveDraft();
							}
						}, new ActionCallback() {
							@Override
							public void onAction() {
								finishWithResult();
							}
						});
				if (isFinishing() == false) {
					keyBackDialog.show();
				}
			} else {
				finishWithResult();// finish current acitvity.
			}
		} else {
			// Only the back key is handled here; every other key goes to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * <p>
	 * save draft.
	 * </p>
	 * 
	 * @return VOID
	 */
	private void saveDraft() {
		// check if all of the pictures are uploaded.
		boolean allAreUploaded = true;
		Iterator<String> keys = uploadStatus.keySet().iterator();
		while (keys.hasNext()) {
			String temp = keys.next();
			allAreUploaded = uploadStatus.get(temp) ? allAreUploaded : false;
		}
		if (!allAreUploaded) {
			ToastUtils.showToast(GenericActivity.this,
					LocaleStrings.getString("pictureIsUploading"));
			return;
		}

		// ok, no picture is being uploaded, then proceed to save the draft.
		final RequestParams params = new RequestParams();

		// collect records
		final HashMap<String, String> collection = collectFormData(false, false, true);
		params.put("entityName", entityName);
		params.put("relativeId", relativeId);

		String mainData = JsonUtils.toJson(collection);
		params.put("mainData", mainData);

		if (detailAdapter != null) {
			// If the detail adapter refuses the draft, nothing is saved and the page stays open.
			if (!detailAdapter.checkRequiredFields()) {
				return;
			} else {
				ArrayList<Map<String, String>> detailList = (ArrayList<Map<String, String>>) detailAdapter
						.collectFormData(true, true, false);
				String detailData = JsonUtils.toJson(detailList);
				params.put("detailData", detailData);
			}

		}
		// A draft id is sent only for a page opened from a draft, so that draft is updated;
		// otherwise the server creates a new draft.
		if (draftRecord3 != null && draftId != null && !"".equals(draftId)) {
			params.put("draftId", draftId);
		}

		HttpUtils.post("mobileDraft/setDraft42", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(GenericActivity.this,
											LocaleStrings.getString("draftSaveFailed"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorWithDefault(responseData, ""));
						} else {
							ToastUtils
									.showToast(
											GenericActivity.this,
											LocaleStrings.getString("draftSaveSuccess"));
							finishWithResult();
						}
					}
				});

	}

	/**
	 * <p>
	 * Will end the current page forever.
	 * </p>
	 * 
	 * @return VOID
	 */
	private void finishWithResult() {
		Intent resultData = new Intent();
		resultData.putExtra("entityName", entityName3);
		// 3107 together with the entity name tells the caller to refresh its list for this entity.
		setResult(3107, resultData);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 3103 result reloads the details whatever the request code was; 3104 does so only for
		// request 2101.
		if (resultCode == 3103) {
			// we need reload detail data.
			setDetailData((ArrayList<Map<String, String>>) data
					.getSerializableExtra("dataList"));

			openHomePage(data.getStringExtra("masterIdValue"));

		}

		else if (requestCode == 2101 && resultCode == 3104) {

			setDetailData((ArrayList<Map<String, String>>) data
					.getSerializableExtra("dataList"));

			openHomePage(data.getStringExtra("masterIdValue"));

		} else if (requestCode == 2206 && resultCode == 6606) {
			finishWithResult();
		} else if (requestCode == 2207 && resultCode == 6606) {
			Intent intentData = new Intent();
			intentData.putExtra("entityId", getEntityId());
			intentData.putExtra("entityData", (Serializable) updatedEntityData);
			setResult(3108, intentData);
			finish();
		} else if (4070 == requestCode) {
			if (4071 == resultCode) {
				saveNewRecord();
			} else if (4072 == resultCode) {
				String ids = data.getStringExtra("ids");
				coverRecord(ids, false);
			}
		} else if (4073 == requestCode) {
			if (4071 == resultCode) {
				updateRecord();
			} else if (4072 == resultCode) {
				String ids = data.getStringExtra("ids");
				coverRecord(ids, true);
			}
		} else if (requestCode == 2206 && resultCode == 3108) {// from
																// WaybillOrdersActivity
																// back
			finishWithResult();
		}

	}

	/**
	 * <p>
	 * If the record has been existed, then cover it.
	 * </p>
	 * 
	 * @param ids
	 *            the string of duplicated ids, which are seperated by commas
	 * @param withRecordId
	 *            whether this request is from update (true) or from create
	 *            (false).
	 * @return VOID
	 */
	private void coverRecord(final String ids, final boolean withRecordId) {
		// Now submit the change.
		final RequestParams params = new RequestParams();
		HashMap<String, String> collection = collectFormData(false, false, false);
		HashMap<String, String> updateData = new HashMap<String, String>();
		// Owner fields are left out when empty, so covering an existing record does not overwrite
		// its owner with a blank value.
		for (String key : collection.keySet()) {
			// the owner fields are only sent when they are filled in.
			if ("owningUser".equals(key) || "owningUser-value".equals(key)
					|| "owingUserBiznit".equals(key)
					|| "owingUserBiznit-value".equals(key)) {
				if (collection.get(key) != null && !"".equals(collection.get(key))) {
					updateData.put(key, collection.get(key));
				}
			} else {
				updateData.put(key, collection.get(key));
			}
		}
		params.put("entityName", entityName);
		params.put("coverIds", ids);
		String mainData = JsonUtils.toJson(updateData);
		params.put("entityData", mainData); // maindata
		if (detailAdapter != null) {
			ArrayList<Map<String, String>> detailList = (ArrayList<Map<String, String>>) detailAdapter
					.collectFormData(false, false, false);
			params.put("detailData", JsonUtils.toJson(detailList));
		}
		if (withRecordId) {
			params.put("recordId", getEntityId());
		}

		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}

		// Covering duplicates uses a 30-second timeout instead of the default one used for the
		// other posts.
		HttpUtils.postWithTimeout(
				"mobileRepeat/coverRecord", params, 30000,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						LogUtils.debug("newCreateGeneric", responseData);
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(GenericActivity.this,
											LocaleStrings.getJoined("save", "fail"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorMessage(responseData));
						} else {
							if (withRecordId) {
								ToastUtils
										.showToast(
												GenericActivity.this,
												LocaleStrings.getJoined("save", "success"));
								if (isDetailModified()) {
									Intent intentData = new Intent();
									setResult(3107, intentData);

								} else {
									Intent intentData = new Intent();
									intentData.putExtra("entityId",
											getEntityId());
									intentData.putExtra("entityData",
											(Serializable) updatedEntityData);
									setResult(3108, intentData);
								}
								finish();
								ActivityTransition.playExitAnimation(GenericActivity.this);
							} else {
								ToastUtils
										.showToast(
												GenericActivity.this,
												LocaleStrings.getJoined("save", "success"));
								if (!lookupCreate) {
									// delete the draft
									removeDraft();

									// Next time in the data retrieval page -
									// refresh data
									setDetailModified(true);
									finish(); // Back!
								} else {
									Intent intentData = new Intent();
									intentData.putExtra(
											"createGenericResponse",
											responseData);
									intentData.putExtra("coverIds", ids);
									setResult(2033, intentData);
									finish();
								}
							}
						}
					}
				});
	}

	/**
	 * <p>
	 * delete the draft if necessary.
	 * </p>
	 * 
	 * @return VOID
	 */
	private void removeDraft() {
		if (draftRecord3 != null && draftId != null && !"".equals(draftId)) {

			RequestParams params = new RequestParams();
			params.put("draftId", draftId);
			HttpUtils.post("draft/removeDraft", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String responseData) {
							LogUtils.debug("removeDraft", responseData);
							if (!JsonUtils.isJson(responseData)) {
								ToastUtils.showToast(GenericActivity.this,
										LocaleStrings.getJoined(
												"save", "fail"));
							} else if (JsonUtils.hasError(responseData)) {
								ToastUtils.showToast(GenericActivity.this,
										JsonUtils.getErrorMessage(responseData));
							}
						}
					});
		}
	}

	/**
	 * <p>
	 * Backfill operation may cause the cascade field change of lookups, we need
	 * to check them by calling the CRM backend.
	 * </p>
	 * 
	 * @param idValue
	 *            the id value.
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the field value.
	 * @return void
	 */
	private void clearCascadeFields(final NewBaseLayoutComponent component, final String idValue,
			final String value, final String fieldName,
			final boolean needCascade, final  boolean needClear) {
		RequestParams params = new RequestParams();
		params.put("id", idValue);
		params.put("fieldName", fieldName);
		params.put("entity", entityName3);
		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String responseData) {
				if (!JsonUtils.isJson(responseData)) {
					ToastUtils.showToast(GenericActivity.this,
							LocaleStrings.getString("requestDataFailed"));
					return;
				}
				if (JsonUtils.hasError(responseData)) {
					ToastUtils.showToast(GenericActivity.this,
							JsonUtils.getErrorWithDefault(responseData, ""));
					return;
				}

				Gson gson = new Gson();
				LookupCascade cascade = gson.fromJson(responseData, new TypeToken<LookupCascade>() {
				}.getType());
				// If the response has no cascade list, nothing is cleared and neither the cascade
				// nor the clear branch below runs.
				List<CascadeItem> cascadeItemList = cascade.getCascade();
				if (cascadeItemList != null) {
					for (CascadeItem cascadeItem : cascadeItemList) {
						if (cascadeItem.isMain()) {
							// When a main lookup changes, every lookup that depends on it is
							// emptied, and that component is then cascaded itself with needCascade
							// false. This walks the whole dependent chain downward without
							// starting new applyCascade lookups.
							for (NewBaseLayoutComponent component : components) {
								String associateField = cascadeItem.getAssociateField();
								if (associateField.equals(component.getFieldName())) {
									if (component instanceof NewLookupComponent) {
										NewLookupComponent lookupComponent = (NewLookupComponent) component;
										String parentIdValue = lookupComponent.getIdValue();
										String parentValue = lookupComponent.getValue();
										lookupComponent.setRelationField("");
										lookupComponent.setValue("");
										lookupComponent.setIdValue("");
										// The old id and value are read before the component is
										// cleared, because the recursive call needs them to find
										// this component's own dependents on the server.
										clearCascadeFields(lookupComponent, parentIdValue,
												parentValue, lookupComponent.getFieldName(), false, needClear);
									} else if (component instanceof NewLookupMultipleComponent) {
										NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component;
										String parentIdValue = lookupMultipleComponent.getIdValue();
										String parentValue = lookupMultipleComponent.getValue();
										lookupMultipleComponent.setRelationField("");
										lookupMultipleComponent.setValue("");
										lookupMultipleComponent.setIdValue("");
										clearCascadeFields(lookupMultipleComponent, parentIdValue,
												parentValue, lookupMultipleComponent.getFieldName(), false, needClear);
									}

								}
							}
						}
					}

					// applyCascade runs only for the top-level call: recursive calls pass
					// needCascade false, and a component marked for clearing is emptied instead of
					// being refilled.
					if (!needClear) {

						if (needCascade) {
							applyCascade(idValue, fieldName, value);
						}
					} else {
						// After clearing, the clear flag is reset so the next backfill of this
						// component cascades normally.
						if (component instanceof NewLookupComponent) {
							((NewLookupComponent) component).setIdValue("");
							((NewLookupComponent) component).setIsClearData(false);
						} else if (component instanceof NewLookupMultipleComponent) {
							((NewLookupMultipleComponent) component).setIdValue("");
							((NewLookupMultipleComponent) component).setIsClearData(false);
						}
						component.setValue("");
						component.setValueForDisplay("");
					}
				}
			}
		});
	}

	/**
	 * <p>
	 * Backfill operation may cause the cascade field change of lookups, we need
	 * to check them by calling the CRM backend.
	 * </p>
	 * 
	 * @param idValue
	 *            the id value.
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the field value.
	 * @return void
	 */
	private void applyCascade(final String idValue, String fieldName, final String value) {
		RequestParams params = new RequestParams();
		params.put("id", idValue);
		params.put("fieldName", fieldName);
		params.put("entity", entityName3);

		/**
		 * We include Field mapping call into getCascade call.
		 */
		this.backFillField(idValue, fieldName);

		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String responseData) {
				if (!JsonUtils.isJson(responseData)) {
					ToastUtils.showToast(GenericActivity.this,
							LocaleStrings.getString("requestDataFailed"));
					return;
				}
				if (JsonUtils.hasError(responseData)) {
					ToastUtils.showToast(GenericActivity.this,
							JsonUtils.getErrorWithDefault(responseData, ""));
					return;
				}

				Gson gson = new Gson();
				LookupCascade cascade = gson.fromJson(responseData, new TypeToken<LookupCascade>() {
				}.getType());
				List<CascadeItem> cascadeItemList = cascade.getCascade();
				if (cascadeItemList != null) {
					for (CascadeItem cascadeItem : cascadeItemList) {
						String mainField = cascadeItem.getMainField();
						// if this is an associate item, then set this
						// field's value too.
						if (cascadeItem.isAssociate()) {
							for (NewBaseLayoutComponent component : components) {
								if (mainField.equals(component.getFieldName())) {
									if (component instanceof NewLookupComponent) {
										NewLookupComponent lookupComponent = (NewLookupComponent) component;
										List<CascadeResultItem> cascadeResultList = cascadeItem.getResult();
										if (!cascadeResultList.isEmpty()) {
											// Only the first result item is used, even when the
											// server returns several candidates for the associated
											// field.
											String fieldValue = cascadeResultList.get(0).getName();
											String fieldIdValue = cascadeResultList.get(0).getId();
											lookupComponent.setValue(fieldValue); // Value.
											// The recursion stops here when the server's first
											// result already matches this lookup's id (or the id
											// is still null) and a relation filter is set, so two
											// lookups that cascade into each other do not call
											// getCascade back and forth forever.
											if ((fieldIdValue.equals(lookupComponent.getIdValue()) || lookupComponent.getIdValue() == null)
													&& !TextUtils.isEmpty(lookupComponent.getRelationField())) {
												// we make a protection here,
												// just in case of generating
												// an infinite loop.
											} else {
												// Setting the new id before recursing matters: the
												// recursive call reads it back through getIdValue(),
												// so the next cascade level is asked about the value
												// just applied.
												lookupComponent.setIdValue(fieldIdValue); // IdValue.

												// Recursively now
												applyCascade(lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent.getValue());
											}
										}
									} else if (component instanceof NewLookupMultipleComponent) {
										NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component;
										List<CascadeResultItem> cascadeResultList = cascadeItem.getResult();
										if (!cascadeResultList.isEmpty()) {
											String fieldValue = cascadeResultList.get(0).getName();
											String fieldIdValue = cascadeResultList.get(0).getId();
											lookupMultipleComponent.setValue(fieldValue); // Value.
											if ((fieldIdValue.equals(lookupMultipleComponent.getIdValue()) || lookupMultipleComponent.getIdValue() == null)
													&& !TextUtils.isEmpty(lookupMultipleComponent.getRelationField())) {
												// we make a protection here,
												// just in case of generating
												// an infinite loop.
											} else {
												lookupMultipleComponent.setIdValue(fieldIdValue); // IdValue.
												// Recursively now
												applyCascade(lookupMultipleComponent.getIdValue(), lookupMultipleComponent.getFieldName(), lookupMultipleComponent.getValue());
											}
										}
									}
									// Only the first component whose field name matches the main
									// field is updated; later components with the same field name
									// are left as they are.
									break;
								}
							}
							// if this is a main item, then compose the
							// relative field checking string for the
							// associated items.
						} else if (cascadeItem.isMain()) {
							for (NewBaseLayoutComponent component : components) {
								String associateField = cascadeItem.getAssociateField();
								if (associateField.equals(component.getFieldName())) {
									if (component instanceof NewLookupComponent) {
										NewLookupComponent lookupComponent = (NewLookupComponent) component;
										// Cascade
										lookupComponent.setRelationField(cascadeItem.getRelationField() + "='"+ idValue + "'");
										// Fill the rest fields in on failure cases.
										lookupComponent.setRelationFieldShow(cascadeItem.getRelationField()+ "='"+ value + "'");
									} else if (component instanceof NewLookupMultipleComponent) {
										NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component;
										lookupMultipleComponent.setRelationField(cascadeItem.getRelationField() + "='" + idValue + "'");
										// Fill the rest fields in on failure cases.
										lookupMultipleComponent.setRelationFieldShow(cascadeItem.getRelationField() + "='"+ value + "'");
									}
									break;
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * <p>
	 * call backend interface of field mapping!
	 * </p>
	 * 
	 * @param idValue
	 *            the id of the referred entity.
	 * @param fieldName
	 *            the field name.
	 * @return void
	 */
	private void backFillField(String idValue, String fieldName) {
		RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", idValue);
		params.put("entity", entityName);
		params.put("field", fieldName);
		params.put("actionType", actionType);

		HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						// Like the other handlers, this one checks isJson first, so a
						// non-JSON response never reaches the Gson parse.
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									LocaleStrings.getString("requestDataFailed"));
						} else if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
							JsonUtils.getErrorWithDefault(responseData, ""));
						} else {
						
							Gson gson = new Gson();
							List<MappingDataJsonEntity> mainTableDataList = gson
									.fromJson(
											responseData,
											new TypeToken<List<MappingDataJsonEntity>>() {
											}.getType());
	
							if (mainTableDataList != null
									&& !mainTableDataList.isEmpty()) {
								
								for (MappingDataJsonEntity mainEntity : mainTableDataList) {
									fillComponent(mainEntity);
	
									if (mainEntity.getDetails() != null
											&& detailAdapter != null && "NEWPAGE".equals(getPageStatus())) {
										detailAdapter.setDataList(toMapList(mainEntity
												.getDetails()));
									}
	
								}
							}
							
							
						}
					}
				});

	}

	/**
	 * <p>
	 * Convert a list of {@link MappingDataJsonEntity} objects to a list of map
	 * objects for db operation.
	 * </p>
	 * 
	 * @param entityList
	 *            a list of {@link MappingDataJsonEntity} objects
	 * @return an ArrayList of map objects
	 */
	private ArrayList<Map<String, String>> toMapList(
			ArrayList<ArrayList<MappingDataJsonEntity>> entityList) {
		ArrayList<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		if (entityList != null) {
			for (ArrayList<MappingDataJsonEntity> entities : entityList) {
				Map<String, String> map = new HashMap<String, String>();
				for (MappingDataJsonEntity temp : entities) {
					// A non-null dest label marks a reference field: the id goes under
					// "name-value" and the label under the bare name. For plain fields both keys
					// get the same value.
					if (temp.getDestLabel() != null) { // a reference type.
						map.put(temp.getDestName() + "-value",
								temp.getDestValue());
						map.put(temp.getDestName(), temp.getDestLabel());
					} else {
						map.put(temp.getDestName() + "-value",
								temp.getDestValue());
						map.put(temp.getDestName(), temp.getDestValue());
					}
				}
				mapList.add(map);
			}
		}
		return mapList;
	}

	/**
	 * <p>
	 * fill the components of the mapped field.
	 * </p>
	 * 
	 * @param mainEntity
	 *            the main entity.
	 * @return void
	 */
	private void fillComponent(MappingDataJsonEntity mainEntity) {
		for (NewBaseLayoutComponent component : components) {
			if (component.getFieldName().equals(mainEntity.getDestName())) {
				String deleteLableFlag = mainEntity.getDestLabel();
				// With no label, the field is treated as plain and gets the raw value; lookup ids
				// are left untouched.
				if(TextUtils.isEmpty(deleteLableFlag)){
					component.setValue(mainEntity.getDestValue());
				}else{
					// The server sends this localized label for a referred record that no longer
					// exists; in that case the field is emptied instead of showing that label as a
					// value.
					if(!LocaleStrings.getString("recordNotExistOrDelete").equals(deleteLableFlag)){
						component.setValue(deleteLableFlag);
						if (component instanceof NewLookupComponent) {
							((NewLookupComponent) component).setIdValue(mainEntity.getDestValue());
						}else if(component instanceof NewLookupMultipleComponent){
							((NewLookupMultipleComponent) component).setIdValue(mainEntity.getDestValue());
						}
					}else{
						component.setValue("");
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * load Detail data.
	 * </p>
	 * 
	 * @param detailEntityName
	 *            detail data's entity name.
	 * @param masterId
	 *            id value of master entity.
	 * @return void
	 */
	private void loadDetailData(String detailEntityName, String masterId) {
		// The base-class entityName is set early here because the copied-quote load runs before
		// the page status sets it up.
		entityName = entityName3;
		// get the detail data's layout information
		RequestParams params = new RequestParams();
		params.put("entityName", detailEntityName);
		params.put("masterDetailId", masterId);
		HttpUtils.post("mobileApp/queryCustomizableEditListLayout", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseData) {
						Log.d("response:", responseData);
						if (!JsonUtils.isJson(responseData)) {
							ToastUtils
									.showToast(
											GenericActivity.this,
											LocaleStrings.getString("requestDataFailed"));
							return;
						}
						if (JsonUtils.hasError(responseData)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtils.getErrorWithDefault(responseData, ""));
							return;
						}

						final CustomizableLayoutJsonEntity temp = JsonUtils
								.parseLayout(responseData);
						// remove the key value pair of id
						ArrayList<Map<String, String>> detailList = (ArrayList<Map<String, String>>) temp
								.getDataList();

						if (detailList != null && detailList.size() > 0) {

							for (Map<String, String> detail : detailList) {
								// The detail id is removed so the copied rows are saved as new
								// details instead of pointing at the source quote's rows.
								detail.remove(temp.getIdFieldName());
							}
						}

						setDetailData(detailList);
						if (detailAdapter != null) {
							detailAdapter.setDataList(detailList);
						}

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		backDialog = null;
		keyBackDialog = null;
	}

}
