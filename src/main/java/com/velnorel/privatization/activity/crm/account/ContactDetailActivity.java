/*
 * Drives one Contact record page that opens as new, edit or read-only depending on the
 * "pageStatus" extra, using the page builders of the customizable layout base class. Saving runs a
 * server required-field check, then either a duplicate check or, inside a workflow step, a direct
 * create or update. A duplicate screen's answer comes back through onActivityResult as
 * create-anyway or cover. Lookup edits fan out through fetchLookupCascade, which clears dependent
 * lookups, and applyCascadeBackfill, which fills main lookups, sets relation filters and applies
 * server field mappings. Back and cancel offer a draft save when the form has changed, and a draft
 * is removed after a successful create.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.widget.dialog.callback.ActionCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupMultipleComponent;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.lookup.CascadeItem;
import com.velnorel.privatization.model.crm.lookup.CascadeResultItem;
import com.velnorel.privatization.model.crm.lookup.LookupCascade;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entity name "Contact" is passed literally to every page opener and cascade request, while
 * create, update and duplicate requests use the inherited entityName field.
 */
public class ContactDetailActivity extends CustomizableLayoutActivity {
	/**
	 * Holds the most recent save-as-draft prompt; each back press or cancel click replaces it with
	 * a new dialog, and onDestroy drops it.
	 */
	private QuickActionDialog saveDraftDialog = null;
	private QuickActionDialog pendingDialog = null;
	/**
	 * When true, a successful create hands the raw server response back to the caller with result
	 * code 2033 instead of opening the contact home page or removing a draft.
	 */
	private boolean isLookupCreate;
	private String historyId;
	private String layoutType;
	private String workFlowRelativeId;
	/**
	 * A non-empty flowStepId means the save happens inside a workflow step: the duplicate check is
	 * skipped and flowStepId and workFlowRelativeId are sent with create, update and cover
	 * requests.
	 */
	private String flowStepId;
	private DraftRecordEntity draftRecord;
	/**
	 * draftId is only filled when a draft object arrived in the intent; saveDraft and removeDraft
	 * both require draftRecord and a non-empty draftId before using it.
	 */
	private String draftId;
	/**
	 * When set, required fields are validated as soon as the layout backfill completes.
	 */
	private boolean fromAuditFlow;
	/**
	 * Sent to the field-mapping backfill so the server can apply create or update rules; it
	 * becomes "update" only for EDITPAGE, so read-only pages keep "create".
	 */
	private String actionType = "create";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both calls run before the backfill listener is registered; loadPrivileges only starts an
		// asynchronous request, while loadIntentData sets the fields the listener reads and starts
		// opening the page.
		loadPrivileges();
		loadIntentData();

		// On full backfill every filled lookup gets its cascades re-derived; on a single lookup
		// backfill only that lookup's cascade is fetched.
		setBackfillListener(new BackfillListener() {
			@Override
			public void onBackfillComplete() {
				refreshLookupCascades();
				if (fromAuditFlow) {
					validateRequiredFields();
				}

			}

			@Override
			public void onLookupBackfill(NewLookupComponent lookupComponent,
										 NewLookupMultipleComponent lookupMultiComponent) {
				// Exactly one of the two components must be non-null; if both or neither are given
				// nothing happens. Passing true makes fetchLookupCascade finish by applying this
				// field's own cascade backfill.
				if (lookupComponent != null && lookupMultiComponent == null) {
					String mainFieldId = lookupComponent.getIdValue();
					String mainFieldValue = lookupComponent.getValue();
					String mainFieldName = lookupComponent.getFieldName();
					fetchLookupCascade(mainFieldId, mainFieldValue,
							mainFieldName, true);

				} else if (lookupMultiComponent != null
						&& lookupComponent == null) {
					String mainFieldId = lookupMultiComponent.getIdValue();
					String mainFieldValue = lookupMultiComponent.getValue();
					String mainFieldName = lookupMultiComponent.getFieldName();
					fetchLookupCascade(mainFieldId, mainFieldValue,
							mainFieldName, true);

				}
			}

		});
	}

	protected void loadIntentData() {
		Intent intent = getIntent();
		String contactId = intent.getStringExtra("contactId");
		String pageStatus = intent.getStringExtra("pageStatus");
		isLookupCreate = intent.getBooleanExtra("isLookupCreate", false);

		final String accountId = intent.getStringExtra("accountId");
		final String accountName = intent.getStringExtra("accountName");
		flowStepId = intent.getStringExtra("flowStepId");
		workFlowRelativeId = intent.getStringExtra("workFlowRelativeId");
		historyId = intent.getStringExtra("historyId");
		layoutType = intent.getStringExtra("layoutType");
		fromAuditFlow = intent.getBooleanExtra("isFromAuditFlow", false);

		// Starts empty and is only filled from the optional "initData" map; it reaches the server
		// solely through the related-record new page below.
		@SuppressWarnings("rawtypes")
		HashMap<String, String> initFieldsAndValues = new HashMap<String, String>();

		SerializableMap serializablemap = (SerializableMap) intent.getExtras()
				.get("initData");
		if (null != serializablemap) {
			initFieldsAndValues.putAll((Map) serializablemap.getMap());
		}
		// draft records init data with serializable draft object.
		draftRecord = (DraftRecordEntity) intent
				.getSerializableExtra("draftRecordData");
		// Without a draft, draftId stays null, so saveDraft sends no draftId and removeDraft does
		// nothing.
		if (draftRecord != null) {
			draftId = draftRecord.getDraftId();
		}

		setPageStatus(pageStatus);
		// A new contact with a known account opens with the account id as the related record,
		// and the caller's initial data under the server's. Otherwise it opens a blank or
		// draft-filled new page. In both cases the account lookup is pre-filled once the view
		// is ready.
		if ("NEWPAGE".equals(pageStatus)) {
			actionType = "create";
			if (accountId != null && !"".equals(accountId)) {
				openNewPageWithRelative(this, "Contact",
						accountId, historyId, layoutType, initFieldsAndValues,
						createSaveListener(), new OnViewClickListener() {
							@Override
							public void onViewClick(View view) {
								// Runs once the view is ready: the back button is routed through
								// cancelListener so unsaved changes prompt for a draft, and the
								// account lookup is filled from the extras.
								hideEditButton();
								setBackClickListener(cancelListener());
								setAccountLookup(accountId, accountName);
							}
						});
			} else {
				// draftRecord may be null here, which opens a blank new page.
				openNewPageWithDraft(this, "Contact",
						draftRecord, createSaveListener(),
						new OnViewClickListener() {
							@Override
							public void onViewClick(View view) {
								hideEditButton();
								setBackClickListener(cancelListener());
								// In this branch accountId is usually absent; setAccountLookup
								// then leaves the field untouched.
								setAccountLookup(accountId, accountName);
							}
						});
			}
		} else if ("EDITPAGE".equals(pageStatus)) {
			// Save is wired to updateSaveListener, so validateAndSave runs with isUpdate true and
			// a later duplicate screen uses request code 4073.
			actionType = "update";
			openEditPage(this, "Contact", contactId,
					historyId, layoutType, updateSaveListener(),
					new OnViewClickListener() {

						@Override
						public void onViewClick(View view) {
							hideEditButton();
							setBackClickListener(cancelListener());
						}
					});
		} else if ("READONLYPAGE".equals(pageStatus)) {
			// Read-only pages get no save listener, and edit, save and footer are hidden. A
			// pageStatus other than the three handled values opens no page at all.
			openReadOnlyPage(this, "Contact", contactId,
					null, new OnViewClickListener() {

						@Override
						public void onViewClick(View view) {
							hideEditButton();
							hideSaveButton();
							hideFooter();
						}
					});
		}
	}

	/**
	 * Fills the account lookup only when the component exists and both id and name are non-empty;
	 * for example id "A1" with an empty name leaves the field as it was.
	 */
	private void setAccountLookup(String accountId, String accountName) {
		NewLookupComponent accountField = (NewLookupComponent) findComponent(
				"Contact", "accountId");
		if (null != accountField && null != accountId && !accountId.equals("")
				&& null != accountName && !accountName.equals("")) {
			accountField.setIdValue(accountId);
			accountField.setValue(accountName);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4073: repeat check opened while updating, 4070: while creating
		if (4073 == requestCode) {
			if (4071 == resultCode) { // create anyway
				// The form is collected again here because the map built before the duplicate
				// check is not kept across the child activity.
				HashMap<String, String> temp = collectFormData(false, false,
						false);
				// Under request code 4073 the duplicate screen was opened from an update save, so
				// create anyway becomes an update of the current record.
				updateRecord(temp);
			} else if (4072 == resultCode) { // cover
				// "ids" holds the records chosen on the duplicate screen; true makes coverRecord
				// send the current record id. Any other result code leaves the form open with
				// nothing sent.
				coverRecord(data.getStringExtra("ids"), true);
			}
		} else if (4070 == requestCode) {
			if (4071 == resultCode) { // create anyway
				HashMap<String, String> temp = collectFormData(false, false,
						false);
				createRecord(temp);
			} else if (4072 == resultCode) { // cover
				coverRecord(data.getStringExtra("ids"), false);
			}
		}
	}

	/**
	 * New pages save through validateAndSave(false), so a later duplicate screen uses request code
	 * 4070 and the final step is createRecord.
	 */
	protected View.OnClickListener createSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSave(false);
			}
		};
	}

	/**
	 * The server checks the required fields against the collected form. Its reply is tested in
	 * order: not successful gives a generic fail toast, an error flag shows the server message, a
	 * "required_field" entry names the empty field, and only otherwise does saving continue.
	 * Example: a reply naming field "mobile" shows the cannotBeEmpty text filled with that field's
	 * display label in quotes.
	 */
	private void validateAndSave(final boolean isUpdate) {
		HashMap<String, String> formData = collectFormData(true, false,false);
		RequestParams params = new RequestParams();
		params.put("R_ENTITY_DATA", JsonUtils.toJson(formData));
		params.put("R_ENTITY_NAME", entityName);
		// The field-name list comes from the base class; the server decides which of them are
		// actually required for this data.
		params.put("R_FIELD_NAMES", getRequiredFieldNames(true));

		HttpUtils.post("fieldRequiredCondition/required", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						LogUtils.log("fieldRequiredCondition/required", json);
						if (!JsonUtils.isSuccess(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									LocaleStrings.get("save", "fail"));
						} else if (JsonUtils.isError(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									JsonUtils.getErrorMessage(json));
						} else if (JsonUtils.hasField(json,
								"required_field")) {
							ToastUtils.showLongToast(
									ContactDetailActivity.this,
									String.format(
											LocaleStrings.get("cannotBeEmpty"),
											"'"
													+ getFieldDisplayLabel(JsonUtils
													.getFieldValue(json,
															"required_field"))
													+ "'"));
						} else {
							// before create, check duplicates
							HashMap<String, String> temp = collectFormData(
									false, false, false);
							// Outside a workflow step (flowStepId null or empty) the duplicate
							// check runs first; inside one the record is created or updated at
							// once.
							if (!(flowStepId != null && !"".equals(flowStepId))) {
								checkRepeat(temp, isUpdate);
							} else {
								if (!isUpdate) {
									createRecord(temp);
								} else {
									updateRecord(temp);
								}
							}
						}
					}
				});
	}

	/**
	 * Edit pages save through validateAndSave(true), which ends in updateRecord or, for
	 * duplicates, request code 4073.
	 */
	protected View.OnClickListener updateSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSave(true);
			}
		};
	}

	protected View.OnClickListener cancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When hasChangedValue returns false, the page closes directly. Otherwise the
				// user chooses whether to save a draft or discard.
				if (!hasChangedValue()) {
					closeActivity();
				} else {
					// "Save to draft box" calls saveDraft, which closes the page only after the
					// draft is stored; "don't save" closes at once and discards the input.
					saveDraftDialog = DialogHelper.create(
							ContactDetailActivity.this,
							LocaleStrings.get("needToSaveAsDraft"), 20,
							LocaleStrings.get("saveToDraftBox"),
							LocaleStrings.get("donotSave"), new ActionCallback() {
								@Override
								public void onAction() {
									saveDraft();
								}
							}, new ActionCallback() {
								@Override
								public void onAction() {
									closeActivity();
								}
							});
					// The dialog is only shown while the activity is not finishing.
					if (!ContactDetailActivity.this.isFinishing()) {
						saveDraftDialog.show();
					}
				}
			}
		};
	}

	/**
	 * Handles the hardware back key the same way cancelListener handles the on-screen back button.
	 * Back is always consumed by returning true, so the default back handling never runs here;
	 * every other key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!hasChangedValue()) {
				closeActivity();
			} else {
				saveDraftDialog = DialogHelper.create(
						ContactDetailActivity.this,
						LocaleStrings.get("needToSaveAsDraft"), 20,
						LocaleStrings.get("saveToDraftBox"),
						LocaleStrings.get("donotSave"), new ActionCallback() {
							@Override
							public void onAction() {
								saveDraft();
							}
						}, new ActionCallback() {
							@Override
							public void onAction() {
								closeActivity();
							}
						});
				if (!ContactDetailActivity.this.isFinishing()) {
					saveDraftDialog.show();
				}
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Refuses to save while any upload is still running, then posts the collected form as the
	 * draft's main data. The page closes only when the server confirms, so on failure the user
	 * stays on the form.
	 */
	private void saveDraft() {
		// isUploaded starts true and turns false as soon as any uploadStatus entry is false,
		// staying false after that. Example: {photo: true, sign: false} gives false; an empty map
		// gives true.
		boolean isUploaded = true;
		for (String fieldName : uploadStatus.keySet()) {
			isUploaded = uploadStatus.get(fieldName) ? isUploaded : false;
		}

		if (!isUploaded) {
			ToastUtils.showToast(ContactDetailActivity.this,
					LocaleStrings.get("pictureIsUploading"));
			return;
		}

		RequestParams params = new RequestParams();
		HashMap<String, String> formData = collectFormData(false, false, true);
		params.put("entityName", entityName);
		params.put("mainData", JsonUtils.toJson(formData));
		// An existing draft's id is only sent when the page was opened from a draft that has an
		// id.
		if (draftRecord != null && draftId != null && !"".equals(draftId)) {
			params.put("draftId", draftId);
		}
		HttpUtils.post("mobileDraft/setDraft42", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String json) {
				if (!JsonUtils.isSuccess(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("draftSaveFailed"));
				} else if (JsonUtils.isError(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							JsonUtils.getMessageOr(json, ""));
				} else {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("draftSaveSuccess"));
					closeActivity();
				}
			}
		});
	}

	/**
	 * Finishes first and then plays the exit animation through ActivityTransition; every normal
	 * exit path except the lookup-create returns uses this order.
	 */
	private void closeActivity() {
		ContactDetailActivity.this.finish();
		ActivityTransition.finishAnimation(ContactDetailActivity.this);
	}

	/**
	 * Filled asynchronously from the privilege check for codes 108 and 109; both stay false until
	 * the reply arrives.
	 */
	private boolean privilege108Granted;
	private boolean privilege109Granted;

	/**
	 * Sends the codes as a JSON list, for example [108,109], and reads the reply as a map from
	 * code to granted flag. An error reply only shows a toast and leaves both flags as they were.
	 */
	private void loadPrivileges() {
		List<Integer> privilegeCodeList = new ArrayList<Integer>();
		privilegeCodeList.add(108);
		privilegeCodeList.add(109);
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(privilegeCodeList));
		HttpUtils.post("mobileApp/checkPrivileges",
				params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						if (JsonUtils.isError(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									JsonUtils.getErrorMessage(json));
						} else {
							Map<Integer, Boolean> privileges = JsonUtils
									.fromJson(json,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							privilege108Granted = privileges.get(108);
							privilege109Granted = privileges.get(109);
						}
					}
				});
	}

	/**
	 * Runs after the base class finishes backfilling. Every single and multiple lookup with a
	 * non-empty id goes through applyCascadeBackfill with its id, field name and shown value;
	 * empty lookups are skipped.
	 */
	private void refreshLookupCascades() {
		for (NewLookupComponent lookupComponent : lookupComponentList) {
			if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
				applyCascadeBackfill(lookupComponent.getIdValue(),
						lookupComponent.getFieldName(),
						lookupComponent.getValue());
			}
		}
		for (NewLookupMultipleComponent lookupMultiComponent : multiLookupComponentList) {
			if (!TextUtils.isEmpty(lookupMultiComponent.getIdValue())) {
				applyCascadeBackfill(lookupMultiComponent.getIdValue(),
						lookupMultiComponent.getFieldName(),
						lookupMultiComponent.getValue());
			}
		}
	}

	/**
	 * For every cascade item where this field is the main one, each layout component whose field
	 * name equals the item's associate field is cleared and fetched again with autoFindRelation
	 * false, so the clearing walks down the dependency chain. Example: C depends on B, which
	 * depends on A; changing A clears B, B's fetch clears C, and only A's top-level call then runs
	 * applyCascadeBackfill.
	 */
	private void fetchLookupCascade(final String id, final String viewField,
			final String fieldName, final boolean autoFindRelation) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Contact");
		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						if (!JsonUtils.isSuccess(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else if (JsonUtils.isError(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									JsonUtils.getMessageOr(json, ""));
						} else {
							// A reply without a cascade list changes nothing and also skips the
							// final applyCascadeBackfill.
							LookupCascade cascade = new Gson().fromJson(json,
									new TypeToken<LookupCascade>() {
									}.getType());
							List<CascadeItem> items = cascade.getCascade();
							if (null != items) {
								for (CascadeItem cascadeItem : items) {
									if (cascadeItem.isMain()) {
										for (NewBaseLayoutComponent component : components) {
											if (cascadeItem
													.getAssociateField()
													.equals(
															component
																	.getFieldName())) {
												if (component instanceof NewLookupComponent) {
													NewLookupComponent c = (NewLookupComponent) component;
													// The id and value are read before clearing because
													// the recursive request needs the old id to ask
													// which fields depended on it.
													String tempId = c
															.getIdValue();
													String tempFieldName = c
															.getValue();
													c.setRelationField("");
													c.setValue("");
													c.setIdValue("");
													fetchLookupCascade(tempId,
															tempFieldName,
															c.getFieldName(),
															false);
												} else if (component instanceof NewLookupMultipleComponent) {
													NewLookupMultipleComponent c = (NewLookupMultipleComponent) component;
													String tempId = c
															.getIdValue();
													String tempFieldName = c
															.getValue();
													c.setRelationField("");
													c.setValue("");
													c.setIdValue("");
													fetchLookupCascade(tempId,
															tempFieldName,
															c.getFieldName(),
															false);
												}
											}
										}
									}
								}
								// Only the top-level call passes true; recursive clearing calls
								// never trigger a backfill of their own.
								if (autoFindRelation)
									applyCascadeBackfill(id, fieldName,
											viewField);
							}
						}
					}
				});
	}

	/**
	 * Works in both directions for one lookup value. Associate items copy the first result's name
	 * and id into the main lookup, recursing upward; main items put a relation filter on the
	 * dependent lookup so its choices are limited to this id. The field-mapping backfill is a
	 * separate request.
	 */
	private void applyCascadeBackfill(final String id,
			final String fieldName, final String viewField) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Contact");

		// backfill based on layout's fieldMapping
		backfillFields(id, fieldName);

		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						if (!JsonUtils.isSuccess(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else if (JsonUtils.isError(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									JsonUtils.getMessageOr(json, ""));
						} else {
							LookupCascade cascade = new Gson().fromJson(json,
									new TypeToken<LookupCascade>() {
									}.getType());
							List<CascadeItem> items = cascade.getCascade();
							if (null != items) {
								for (CascadeItem cascadeItem : items) {
									// This field depends on a main field, so the matching main
									// lookup is filled from the first result.
									if (cascadeItem.isAssociate()) {
										for (NewBaseLayoutComponent component : components) {
											if (cascadeItem.getMainField()
													.equals(
															component
																	.getFieldName())) {
												if (component instanceof NewLookupComponent) {
													NewLookupComponent relationField = (NewLookupComponent) component;
													List<CascadeResultItem> results = cascadeItem
															.getResult();
													// With no results the main lookup keeps its current
													// value and id.
													if (!results.isEmpty()) {
														String associateValue = results
																.get(0)
																.getName();
														String associateIdValue = results
																.get(0).getId();
														relationField
																.setValue(associateValue);
														// The id is replaced and the walk continues upward
														// when the result id differs from a non-null current
														// id, or when the main lookup has no relation
														// filter. Example: main holds "X" and the result is
														// "Y", so it becomes "Y" and recurses; main already
														// holds "Y" with a filter, so only the shown name is
														// refreshed and the chain stops there.
														if ((!associateIdValue
																.equals(relationField
																		.getIdValue()) && (null != relationField
																.getIdValue()))
																|| TextUtils
																.isEmpty(relationField
																		.getRelationField())) {
															relationField
																	.setIdValue(associateIdValue);
															applyCascadeBackfill(
																	relationField
																			.getIdValue(),
																	relationField
																			.getFieldName(),
																	relationField
																			.getValue());
														}
													}
													break;
												} else if (component instanceof NewLookupMultipleComponent) {
													NewLookupMultipleComponent relationField = (NewLookupMultipleComponent) component;
													List<CascadeResultItem> results = cascadeItem
															.getResult();
													if (!results.isEmpty()) {
														String associateValue = results
																.get(0)
																.getName();
														String associateIdValue = results
																.get(0).getId();
														relationField
																.setValue(associateValue);
														if ((!associateIdValue
																.equals(relationField
																		.getIdValue()) && (null != relationField
																.getIdValue()))
																|| TextUtils
																.isEmpty(relationField
																		.getRelationField())) {
															relationField
																	.setIdValue(associateIdValue);
															applyCascadeBackfill(
																	relationField
																			.getIdValue(),
																	relationField
																			.getFieldName(),
																	relationField
																			.getValue());
														}
													}
												}
												// The search ends at the first component whose field
												// name matches, even when that component is neither
												// kind of lookup.
												break;
											}
										}
									} else if (cascadeItem.isMain()) {
										for (NewBaseLayoutComponent component : components) {
											if (cascadeItem
													.getAssociateField()
													.equals(
															component
																	.getFieldName())) {
												if (component instanceof NewLookupComponent) {
													NewLookupComponent c = (NewLookupComponent) component;
													Log.i("TAG",
															cascadeItem
																	.getAssociateField()
																	+ "===="
																	+ cascadeItem
																	.getRelationField()
																	+ "='"
																	+ id
																	+ "'");
													// Example: relation field "accountId", id "A1" and
													// shown value "Alpha" give the filter accountId='A1'
													// and the display form accountId='Alpha'.
													c.setRelationField(cascadeItem
															.getRelationField()
															+ "='" + id + "'");
													c.setRelationFieldShow(cascadeItem
															.getRelationField()
															+ "='"
															+ viewField
															+ "'");
												} else if (component instanceof NewLookupMultipleComponent) {
													NewLookupMultipleComponent c = (NewLookupMultipleComponent) component;
													Log.i("TAG",
															cascadeItem
																	.getAssociateField()
																	+ "===="
																	+ cascadeItem
																	.getRelationField()
																	+ "='"
																	+ id
																	+ "'");
													c.setRelationField(cascadeItem
															.getRelationField()
															+ "='" + id + "'");
													c.setRelationFieldShow(cascadeItem
															.getRelationField()
															+ "='"
															+ viewField
															+ "'");
												}
												// Only the first component with the associate field
												// name receives the filter.
												break;
											}
										}
									}

								}
							}
						}
					}
				});
	}

	/**
	 * Asks the server which fields the chosen record maps into for this actionType, then writes
	 * every mapping into every component with a matching destName (there is no break, so
	 * duplicates all receive it). destLabel is preferred and destValue is used only when the label
	 * is absent; example: {destName: "phone", destValue: "123"} sets the phone field to "123".
	 */
	private void backfillFields(final String id, final String fieldName) {
		RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", id);
		params.put("entity", "Contact");
		params.put("field", fieldName);
		params.put("actionType", actionType);
		HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						if (JsonUtils.isError(json)) {
							ToastUtils
									.showToast(ContactDetailActivity.this, JsonUtils
											.getMessageOr(json, ""));
						} else {
							List<Map<String, String>> fieldsMappings = new Gson()
									.fromJson(
											json,
											new TypeToken<List<Map<String, String>>>() {
											}.getType());
							if (null != fieldsMappings
									&& !fieldsMappings.isEmpty()) {
								for (Map<String, String> fieldsMapping : fieldsMappings) {
									for (NewBaseLayoutComponent component : components) {
										if (component.getFieldName().equals(
												fieldsMapping.get("destName"))) {
											String destValue = fieldsMapping
													.get("destLabel");
											if (null == destValue) {
												component
														.setValue(fieldsMapping
																.get("destValue"));
											} else {
												component
														.setValue(destValue);
											}
										}
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Only a page opened from a draft with an id removes it. Callers do not wait for the reply, so
	 * a failure only shows a toast after the page has already moved on.
	 */
	private void removeDraft() {
		if (draftRecord != null && draftId != null && !"".equals(draftId)) {
			RequestParams params = new RequestParams();
			params.put("draftId", draftId);
			HttpUtils.post("draft/removeDraft", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String json) {
							LogUtils.log("removeDraft", json);
							if (!JsonUtils.isSuccess(json)) {
								ToastUtils.showToast(ContactDetailActivity.this,
										LocaleStrings.get("save", "fail"));
							} else if (JsonUtils.isError(json)) {
								ToastUtils.showToast(ContactDetailActivity.this,
										JsonUtils.getErrorMessage(json));
							}
						}
					});
		}
	}

	/**
	 * A create sends an empty relativeId, while an update sends the record id and actionType
	 * "update". A failure reply, an error or a "checkRepeatError" entry stops the save with a
	 * toast. A "result" entry means no duplicate was found and the save continues directly. Any
	 * other reply is treated as the duplicate view and shown in RepeatCustomEntitiesActivity under
	 * request code 4070 or 4073, whose answer onActivityResult handles.
	 */
	private void checkRepeat(final HashMap<String, String> formData,
			final boolean isUpdate) {
		RequestParams params = new RequestParams();
		if (!isUpdate) {
			params.put("entityName", entityName);
			params.put("relativeId", "");
			params.put("entityData", JsonUtils.toJson(formData));
		} else {
			params.put("entityName", entityName);
			params.put("recordId", getEntityId());
			params.put("actionType", "update");
			params.put("entityData", JsonUtils.toJson(formData));
		}
		HttpUtils.post("mobileRepeat/checkRepeat", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String json) {
				if (!JsonUtils.isSuccess(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("repeatCheckFailed"));
				} else if (JsonUtils.isError(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							JsonUtils.getMessageOr(json, ""));
				} else if (JsonUtils.hasField(json, "checkRepeatError")) {
					ToastUtils.showToast(ContactDetailActivity.this, LocaleStrings.get("repeatCheckFailed"));
				} else if (JsonUtils.hasField(json, "result")) {
					if (!isUpdate) {
						createRecord(formData);
					} else {
						updateRecord(formData);
					}
				} else {
					Intent intent = new Intent(
							ContactDetailActivity.this,
							RepeatCustomEntitiesActivity.class);
					intent.putExtra("entityName", entityName);
					intent.putExtra("entityRepeatView", json);
					intent.putExtra("isFromAccountContactComposite", true);
					if (!isUpdate) {
						startActivityForResult(
								intent,
								4070);
					} else {
						startActivityForResult(
								intent,
								4073);
					}
				}
			}
		});

	}

	/**
	 * Workflow parameters are added only when flowStepId is non-empty. On success the new id is
	 * read from "entityId": a normal create removes the draft and switches to the home page, while
	 * a lookup create returns the raw reply with result 2033 and finishes without the exit
	 * animation.
	 */
	private void createRecord(final HashMap<String, String> formData) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityData", JsonUtils.toJson(formData));
		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String json) {
				if (!JsonUtils.isSuccess(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("save", "fail"));
				} else if (JsonUtils.isError(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							JsonUtils.getErrorMessage(json));
				} else {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("save", "success"));
					Map<?, ?> map = JsonUtils.parseMap(json);
					String contactId = (String) map.get("entityId");
					if (!isLookupCreate) {
						removeDraft();
						openContactHome(formData, contactId);
					} else {
						Intent i = new Intent();
						i.putExtra("createContactResponse", json);
						setResult(2033, i);
						ContactDetailActivity.this.finish();
					}
				}
			}
		});
	}

	/**
	 * Opens the new contact read-only with its name and account id taken from the submitted form
	 * and an empty account name, then finishes this page so back does not return to the form.
	 */
	private void openContactHome(HashMap<String, String> formData,
			String contactId) {
		Intent intent = new Intent(this, ContactHomePageActivity.class);
		intent.putExtra("contactId", contactId);
		intent.putExtra("contactName", formData.get("contactName"));
		intent.putExtra("accountId", formData.get("accountId"));
		intent.putExtra("accountName", "");
		intent.putExtra("pageStatus", "READONLYPAGE");

		startActivity(intent);
		finish();
		ActivityTransition.finishAnimation(this);
	}

	/**
	 * The record's id is written into the passed map under the id field name before it is
	 * serialized, so the caller's map is changed. On success the page simply closes.
	 */
	private void updateRecord(HashMap<String, String> formData) {
		RequestParams params = new RequestParams();
		formData.put(getIdFieldName(), getEntityId());
		params.put("entityName", entityName);
		params.put("entityData", JsonUtils.toJson(formData));
		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}
		HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String json) {
				if (!JsonUtils.isSuccess(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("save", "fail"));
				} else if (JsonUtils.isError(json)) {
					ToastUtils.showToast(ContactDetailActivity.this,
							JsonUtils.getErrorMessage(json));
				} else {
					ToastUtils.showToast(ContactDetailActivity.this,
							LocaleStrings.get("save", "success"));
					ContactDetailActivity.this.finish();
					ActivityTransition
							.finishAnimation(ContactDetailActivity.this);
				}
			}
		});
	}

	/**
	 * Overwrites the chosen duplicate records ("coverIds") with the current form, allowing up to
	 * 30 seconds. The four owner keys are copied only when non-empty and every other key is copied
	 * as is; for example owningUser "" is left out while owningUser "u1" is sent.
	 */
	private void coverRecord(String ids, final boolean isUpdate) {
		RequestParams params = new RequestParams();

		HashMap<String, String> formData = collectFormData(false, false, false);

		HashMap<String, String> filterFormData = new HashMap<String, String>();
		for (String key : formData.keySet()) {
			if ("owningUser".equals(key) ||
					"owningUser-value".equals(key) ||
					"owingUserBiznit".equals(key) ||
					"owingUserBiznit-value".equals(key)) {
				if (formData.get(key) != null && !"".equals(formData.get(key))) {
					filterFormData.put(key, formData.get(key));
				}
			} else {
				filterFormData.put(key, formData.get(key));
			}
		}

		params.put("entityName", entityName);
		params.put("coverIds", ids);
		params.put("entityData", JsonUtils.toJson(filterFormData));
		if (isUpdate) {
			params.put("recordId", getEntityId());
		}
		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}
		HttpUtils.postWithTimeout("mobileRepeat/coverRecord", params, 30 * 1000,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String json) {
						LogUtils.log("newCreateGeneric", json);
						if (!JsonUtils.isSuccess(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									LocaleStrings.get("save", "fail"));
						} else if (JsonUtils.isError(json)) {
							ToastUtils.showToast(ContactDetailActivity.this,
									JsonUtils.getErrorMessage(json));
						} else {
							ToastUtils.showToast(ContactDetailActivity.this,
									LocaleStrings.get("save", "success"));
							// After a cover on a new page, a normal create removes the draft and
							// closes without opening the home page, and a lookup create returns
							// the reply with result 2033; an update cover just closes.
							if (!isUpdate) {
								if (!isLookupCreate) {
									removeDraft();
									ContactDetailActivity.this.finish();
									ActivityTransition
											.finishAnimation(ContactDetailActivity.this);
								} else {
									Intent i = new Intent();
									i.putExtra("createContactResponse", json);
									setResult(2033, i);
									ContactDetailActivity.this.finish();
								}
							} else {
								ContactDetailActivity.this.finish();
								ActivityTransition
										.finishAnimation(ContactDetailActivity.this);
							}
						}
					}
				});
	}

	/**
	 * Drops both dialog references after the base class cleanup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		saveDraftDialog = null;
		pendingDialog = null;
	}

}
