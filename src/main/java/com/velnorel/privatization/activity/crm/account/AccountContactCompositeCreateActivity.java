/*
 * Builds a screen that creates an Account and its Contact from one customizable form, opened
 * either prefilled from intent extras or from a saved draft. Saving first asks the server which
 * required field is empty, then posts the combined data. A duplicate reply opens
 * RepeatCustomEntitiesActivity, whose result either resends with repeat type "new" or overwrites
 * existing records through coverRecord. On success any draft is deleted and the screen either
 * returns a result code to its caller or opens the new record's home page, depending on launch
 * flags. Lookup fields drive server cascade calls that clear, refill and filter dependent lookups
 * and copy mapped field values.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.adapter.crm.account.AutoCompleteTextAdapter;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupMultipleComponent;
import com.velnorel.privatization.layout.components.customizable.NewTextAreaComponent;
import com.velnorel.privatization.layout.components.customizable.NewTextComponent;
import com.velnorel.privatization.model.ResultFieldBean;
import com.velnorel.privatization.model.ResultRecordBean;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.lookup.CascadeItem;
import com.velnorel.privatization.model.crm.lookup.CascadeResultItem;
import com.velnorel.privatization.model.crm.lookup.LookupCascade;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.SearchEditText;
import com.velnorel.privatization.widget.quickaction.QuickActionDialog;
import com.widget.dialog.callback.ActionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建页面布局
 *
 */
public class AccountContactCompositeCreateActivity extends
		CustomizableLayoutActivity {

	/**
	 * Set from the "fromLookupEntityACTFlag" extra; when true, a successful create hands backfill
	 * data back to the caller instead of opening a page.
	 */
	private boolean fromLookupEntityFlag = false;
	private String relativeId;// 记录ID
	/**
	 * When non-empty, the first save uses repeat type "new" instead of "check", and create and
	 * overwrite requests also carry flowStepId and workFlowRelativeId.
	 */
	private String flowStepId;// 工作流关联id
	private String workFlowRelativeId;// 工作流关联记录id
	private String layoutType;
	private String historyId;
	/**
	 * Sent as the entity name in every server request made here; the lookup and repeat intents
	 * instead pass the inherited entityName field.
	 */
	private String entityName2 = "Account";
	/**
	 * Each is true only when its extra is "true", ignoring case; after a plain create they select
	 * result code 4020 or 2016 before finishing.
	 */
	private boolean initFormLinkedAccountFlag = false;
	private boolean initFormAccountListFlag = false;
	/**
	 * Prefill map from the "initData" extra. Keys ending in "-value" become Account fields on
	 * save, and "businessCard" is copied when scanCardFlag is set. It stays null when no map was
	 * passed.
	 */
	private Map<String, String> initFormData;
	/**
	 * These four flags are filled asynchronously by checkPrivileges and are false until its reply
	 * arrives; canEditContactName gates any save that has a non-empty contact name.
	 */
	private boolean canCreateAccount;
	private boolean canEditContactName;
	private boolean canCreateContact;
	/**
	 * Kept as fields only so onDestroy can drop the references.
	 */
	private QuickActionDialog saveDraftPopup = null;
	private QuickActionDialog exitSaveDraftPopup = null;
	private DraftRecordEntity draftRecord2;
	private String draftId;
	/**
	 * Picks whether an overwrite opens the account home page (true) or removes the draft and
	 * closes (false).
	 */
	private boolean scanCardFlag;
	/**
	 * Replaced by the exact map posted on each create attempt.
	 */
	private HashMap<String, String> lastEntityData = new HashMap<String, String>();
	private boolean canViewAccountPrivilege;// 查看客户权限
	/**
	 * When true, every successful save ends with result code 2033 and the raw server reply, so the
	 * caller receives the created record.
	 */
	private boolean lookupCreateFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Calls the parent's onCreate before anything here reads extras or looks up components.
		super.onCreate(savedInstanceState);

		// 初始化页面
		bindEditButton();

		// 查询权限
		checkPrivileges();

		// Runs on the UI when lookups are filled back. A selected lookup first clears its
		// dependants through loadCascade, and when the whole backfill ends every filled lookup is
		// cascaded again so chains several levels deep settle.
		setBackfillListener(new BackfillListener() {

			@Override
			public void onLookupBackfill(NewLookupComponent lookup,
					NewLookupMultipleComponent lookupMultiple) {
				// Exactly one of the two arguments is expected to be non-null; if both or neither
				// are set, no cascade is started.
				if (lookup != null && lookupMultiple == null) {
					loadCascade(lookup.getIdValue(), lookup.getValue(),
							lookup.getFieldName(), true);
				} else if (lookupMultiple != null && lookup == null) {
					loadCascade(lookupMultiple.getIdValue(),
							lookupMultiple.getValue(),
							lookupMultiple.getFieldName(), true);
				}
			}

			@Override
			public void onBackfillComplete() {
				// 回填结束之后，刷新所有的查询组件
				// 刷新完成之后遍历所有级联组件，如果级联的字段有值的话，再次执行刷新。
				refreshLookupBackfill();
			}

		});

	}

	/**
	 * 读取启动参数并打开新建页面
	 */
	protected void bindEditButton() {

		// 传递草稿数据
		draftRecord2 = (DraftRecordEntity) getIntent().getSerializableExtra(
				"draftRecordData");
		// draftId is read only when a draft was passed; removeDraft and saveDraft both test for a
		// non-empty value before using it.
		if (draftRecord2 != null)
			draftId = draftRecord2.getDraftId();

		// 扫描名片标识
		scanCardFlag = getIntent().getBooleanExtra("isScanCard", false);

		// 是否通过查询创建
		lookupCreateFlag = getIntent().getBooleanExtra("isLookupCreate",
				false);

		relativeId = getIntent().getStringExtra("relativeId");
		flowStepId = getIntent().getStringExtra("flowStepId");
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");

		// This flag is tested before pageStatus, so a "true" value opens the prefilled new page
		// whatever the status. Otherwise only "NEWPAGE" opens the draft page, and any other status
		// opens nothing.
		String initFormWithDataFlag = getIntent().getStringExtra(
				"initFormWithDataFlag");

		initFormLinkedAccountFlag = "true".equalsIgnoreCase(getIntent()
				.getStringExtra("initFormLinkedAccountFlag"));

		initFormAccountListFlag = "true".equalsIgnoreCase(getIntent()
				.getStringExtra("initFormAccountListFlag"));

		// Stored through setPageStatus before a page is opened, so the parent knows whether this
		// is a new or an edit page.
		final String pageStatus = getIntent().getStringExtra("pageStatus");

		final String accountName = getIntent().getStringExtra("accountName");

		// 设置pagestatus，标识当前处于的页面状态（新建页面或编辑页面）
		this.setPageStatus(pageStatus);

		// 判断是否来自查找业务实体列表
		fromLookupEntityFlag = "true".equalsIgnoreCase(getIntent()
				.getStringExtra("fromLookupEntityACTFlag"));

		if ("true".equalsIgnoreCase(initFormWithDataFlag)) {

			// 扫名片用
			SerializableMap tmpMap = (SerializableMap) getIntent().getExtras()
					.get("initData");
			// A missing map leaves initFormData null; every later use checks for null first.
			if (tmpMap != null) {
				initFormData = tmpMap.getMap();
			}

			// bindDeleteButton() supplies the save listener. The final callback wires the account
			// lookup, prefilled with the passed account name, hides the edit buttons, installs the
			// draft-aware back handler and sets the title.
			openNewPageWithRelative(this, entityName2, relativeId, historyId,
					layoutType, initFormData, bindDeleteButton(),
					new OnViewClickListener() {
						@Override
						public void onViewClick(View arg0) {
							openAttachmentPicker(accountName);
							// 隐藏顶部按钮组
							hideEditButton();
							// 设置标题
							setBackClickListener(getBackClickListener());
							setHeaderTitle(LocaleStrings.get("newAccount"));
						}
					});
		} else if ("NEWPAGE".equals(pageStatus)) {

			openEditPageWithDraft(this, entityName2, relativeId, historyId,
					layoutType, draftRecord2, bindDeleteButton(),
					new OnViewClickListener() {
						@Override
						public void onViewClick(View arg0) {
							// The draft path passes null, so the account lookup keeps whatever the
							// draft held.
							openAttachmentPicker(null);
							hideEditButton();
							setBackClickListener(getBackClickListener());
							setHeaderTitle(LocaleStrings.get("newAccount"));
						}
					});

		}

	}

	/**
	 * Turns the Contact "accountId" lookup into a typed autocomplete; when the form has no such
	 * component, nothing is changed.
	 */
	private void openAttachmentPicker(String accountName2) {

		NewLookupComponent lookup = (NewLookupComponent) findComponent(
				"Contact", "accountId");
		if (lookup != null) {
			// Only a non-empty name overrides the lookup's current text.
			if (!StringUtils.isEmpty(accountName2)) {
				lookup.setValue(accountName2);
			}
			// The search icon still opens the full lookup list, alongside the typed suggestions.
			bindLookupSearch(lookup);

			final SearchEditText lookupBox = (SearchEditText) lookup.getLookupBox();
			final TextView lookupIdTextView = lookup.getLookupIdTextView();

			// Drops any touch handler on the box so taps fall to the autocomplete behaviour set
			// below.
			lookupBox.setOnTouchListener(null);
			lookupBox.setAllDrawableTouchedResponse(false);
			lookupBox.setAlwaysClick(true);
			// Suggestions appear only after at least four characters are typed, in a drop-down 350
			// pixels tall.
			lookupBox.setThreshold(4);
			lookupBox.setDropDownHeight(350);
			lookupBox.setAdapter(new AutoCompleteTextAdapter(this));
			// Each suggestion row carries a hidden text view holding the whole record as JSON;
			// picking a row parses it and spreads its fields over the form.
			lookupBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					TextView lookupTextView = (TextView) arg1
							.findViewById(R.id.auto_complete_textview_label);
					TextView textView2 = (TextView) arg1
							.findViewById(R.id.auto_complete_textview_all_fields_data);

					String fieldName = "";
					String realValue = "";
					String entityId = "";

					ResultRecordBean resultRecordBean = JsonUtils.fromJson(
							textView2.getText().toString(),
							new TypeToken<ResultRecordBean>() {
							});

					// Example: fields accountId="A1", accountName="X", phone="5" put "A1" in the
					// hidden id view, skip the name (the row label is used instead), and write "5"
					// into both the Account and Contact phone components if present.
					for (ResultFieldBean resultFieldBean : resultRecordBean
							.getFields()) {
						fieldName = resultFieldBean.getFieldName();
						realValue = (String) resultFieldBean.getValue();

						if (fieldName.equals("accountId")) {
							entityId = realValue;
						} else if (!fieldName.equals("accountName")) {
							fillTextField("Account", fieldName, realValue);
							fillTextField("Contact", fieldName, realValue);
						}
					}
					// If the record had no accountId field, entityId stays "" and the hidden id
					// view is cleared.
					lookupBox.setText(lookupTextView.getText());
					lookupIdTextView.setText(entityId);
					// The cursor is placed at the end of the chosen label.
					lookupBox.setSelection(lookupBox.getText().length());

				}
			});

		}

	}

	/**
	 * Writes a value into the named text or text-area component of the given entity; blank or
	 * whitespace-only values are ignored so existing input is kept, and other component types are
	 * left alone.
	 */
	private void fillTextField(String entityNm, String fieldName,
			String fieldValue) {
		if (fieldValue == null || "".equals(fieldValue.trim())) {
			return;
		}

		NewBaseLayoutComponent component = findComponent(entityNm, fieldName);
		if (component != null) {
			if (component instanceof NewTextComponent) {
				((NewTextComponent) component).getEditText().setText(fieldValue);
			} else if (component instanceof NewTextAreaComponent) {
				((NewTextAreaComponent) component).getEditText().setText(
						fieldValue);
			}

		}
	}

	/**
	 * Makes the lookup's search icon open LookupEntityListActivity, passing the field, the lookup
	 * entity, its shown fields and the currently typed text as the search word.
	 */
	protected void bindLookupSearch(final NewLookupComponent lookup) {
		final String fieldName = lookup.getFieldName();
		final String lookupEntity = lookup.getLookupEntity();
		final String lookupShowFields = lookup.getLookupShowFields();
		lookup.getEntityName();

		lookup.getSearchIcon().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						AccountContactCompositeCreateActivity.this,
						LookupEntityListActivity.class);
				intent.putExtra("field", fieldName);
				intent.putExtra("lookupEntity", lookupEntity);
				intent.putExtra("lookupShowFields", lookupShowFields);
				String searchWord = lookup.getLookupBox().getText().toString();
				intent.putExtra("searchWord", searchWord);
				intent.putExtra("EntityName",
						AccountContactCompositeCreateActivity.this.entityName);
				// Request code 2000 has no branch in this class's onActivityResult, so only the
				// parent's handler reached by the super call sees its result.
				startActivityForResult(intent, 2000);
			}
		});
	}

	/**
	 * 保存按钮点击事件
	 */
	protected View.OnClickListener bindDeleteButton() {
		// Save handler: it only starts the required-field check, and creation continues from that
		// request's reply.
		return new View.OnClickListener() {
			public void onClick(View v) {
				checkAccountRequiredFields();
			}
		};
	}

	/**
	 * 校验客户必填项
	 */
	private void checkAccountRequiredFields() {

		// Sends the current form and the required field names; the server replies with an error,
		// the first empty required field, or neither.
		HashMap<String, String> params = collectFormData(true, false, false);

		RequestParams rp = new RequestParams();
		rp.put("R_ENTITY_DATA", JsonUtils.toJson(params));
		rp.put("R_ENTITY_NAME", entityName2);
		rp.put("R_FIELD_NAMES", getRequiredFieldNames(true));
		HttpUtils.post(
				"fieldRequiredCondition/required",
				rp, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						LogUtils.debug("fieldRequiredCondition/required",
								response);

						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(
									AccountContactCompositeCreateActivity.this,
									LocaleStrings.join("save", "fail"));
						} else {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(
										AccountContactCompositeCreateActivity.this,
										JsonUtils.getErrorMessage(response));
							} else if (JsonUtils.hasField(response, "required_field")) {
								ToastUtils
										.showLongToast(
												AccountContactCompositeCreateActivity.this,
												String.format(
														LocaleStrings
																.get("cannotBeEmpty"),
														"'"
																+ getFieldDisplayLabel(JsonUtils
																		.getFieldValue(response,
																				"required_field"))
																+ "'"));
							} else {
								// With no workflow the first attempt is a "check", so duplicates
								// can be reported; under a workflow it goes straight to "new".
								if (flowStepId != null
										&& !"".equals(flowStepId)) {// 判断是否新建时来源是否是审批流
									openPhotoList("new");
								} else {
									openPhotoList("check");
								}
							}
						}
					}
				});
	}

	/**
	 * Posts the combined create request. repeatType is sent under both repeatType and
	 * newRepeatType; it is "check" on the first save and "new" when the repeat screen's continue
	 * result comes back.
	 */
	private void openPhotoList(String repeatType) {
		RequestParams rp = new RequestParams();
		HashMap<String, String> params = collectFormData(true, false,
				false);
		if (params.containsKey("Contact.contactName")) {
			String value = params.get("Contact.contactName");
			if (value != null && !"".equals(value)) {
				// Because privileges load asynchronously, a save made before their reply arrives
				// sees false here and is refused.
				if (canEditContactName == false) {
					ToastUtils.showToast(this,
							LocaleStrings.get("noPrivilegeOperation"));
					return;
				}

			}
		}

		// 如果是由客户列表到派生出新建界面
		if (initFormLinkedAccountFlag && initFormData != null
				&& initFormData.size() > 0) {
			// Example: "industry-value" is copied as "Account.industry". A bare "-value" key would
			// map to "Account." and is skipped.
			for (String key : initFormData.keySet()) {
				if (key.endsWith("-value")) {
					if (!"".equals(key.replace("-value", ""))) {
						params.put("Account." + key.replace("-value", ""),
								initFormData.get(key));
					}
				}
			}
		}
		if (scanCardFlag) {
			if (initFormData != null && initFormData.containsKey("businessCard")) {
				params.put("Contact.businessCard",
						initFormData.get("businessCard"));
			}

		}
		// The account id is never posted with a create request.
		if (params.containsKey("Account.accountId")) {
			params.remove("Account.accountId");
		}
		rp.put("entityData", JsonUtils.toJson(params));
		rp.put("repeatType", repeatType);
		rp.put("entityName", entityName2);
		rp.put("newRepeatType", repeatType);
		if (flowStepId != null && !"".equals(flowStepId)) {
			rp.put("flowStepId", flowStepId);
			rp.put("workFlowRelativeId", workFlowRelativeId);
		}

		lastEntityData = params;

		HttpUtils
				.post("mobileApp/newCreateAccountAndContact",
						rp, new JsonResponseHandler() {

							@Override
							public void onSuccess(String response) {

								LogUtils.debug("newCreateAccount", response);

								if (!JsonUtils.isJson(response)) {
									ToastUtils
											.showToast(
													AccountContactCompositeCreateActivity.this,
													LocaleStrings.join("save",
															"fail"));
								} else {
									if (JsonUtils.hasError(response)) {
										ToastUtils.showToast(
												AccountContactCompositeCreateActivity.this,
												JsonUtils.getErrorMessage(response));
									} else if (JsonUtils.hasField(response, "repeat")) {
										Intent intent = new Intent(
												AccountContactCompositeCreateActivity.this,
												RepeatCustomEntitiesActivity.class);
										intent.putExtra("entityName",
												AccountContactCompositeCreateActivity.this.entityName);
										intent.putExtra("entityRepeatView", response);
										intent.putExtra(
												"isFromAccountContactComposite",
												true);
										startActivityForResult(
												intent,
												4070);
									} else {

										ToastUtils.showToast(
												AccountContactCompositeCreateActivity.this,
												LocaleStrings.join("save",
														"success"));
										// Draft removal is started and not awaited; the navigation
										// below runs immediately.
										removeDraft();

										Map<String, String> tmp = JsonUtils
												.toStringMap(response);
										String entityId = tmp
												.get("entityId");
										// Order of outcomes: backfill to the lookup caller, then
										// lookup-create result 2033, then 4020 for the
										// linked-account start, 2016 for the account-list start,
										// else the new record's home page.
										if (fromLookupEntityFlag) {
											returnBackfillResult(tmp, entityId);
										} else {
											if (!lookupCreateFlag) {
												if (initFormLinkedAccountFlag) {// 传递从客户跳转过来的参数
													Intent intent = new Intent();
													AccountContactCompositeCreateActivity.this
															.setResult(
																	4020,
																	intent);
													finish();
												} else if (initFormAccountListFlag) {
													Intent intent = new Intent();
													AccountContactCompositeCreateActivity.this
															.setResult(
																	2016,
																	intent);
													finish();
												} else {
													// 将创建的结果显示给用户
													openHomePage(tmp, entityId);
												}
											} else {
												Intent intent = new Intent();
												intent.putExtra(
														"createAccountResponse",
														response);
												// 设置请求返回值
												setResult(
														2033,
														intent);
												finish();
											}
										}
									}
								}

							}

						});

	}

	/**
	 * 如果是新建时，删除草稿
	 */
	private void removeDraft() {

		// Deletes the server draft only when this screen was opened from one with a non-empty id.
		// Errors only show a toast, and a non-JSON reply is ignored.
		if (draftRecord2 != null && draftId != null && !"".equals(draftId)) {
			RequestParams rp = new RequestParams();
			rp.put("draftId", draftId);
			HttpUtils.post("draft/removeDraft", rp,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							LogUtils.debug("removeDraft", response);
							if (JsonUtils.isJson(response)) {
								if (JsonUtils.hasError(response)) {
									ToastUtils
											.showToast(
													AccountContactCompositeCreateActivity.this,
													JsonUtils.getMessage(response, ""));
								}
							}
						}

					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes come from duplicate screens: 4040/4071 mean continue creating, and
		// 4050/4072 mean overwrite the records whose ids arrive in the "ids" extra. Any other
		// result does nothing.
		if (4030 == requestCode) {
			if (4040 == resultCode) {
				// 继续新建
				openPhotoList("new");
			} else if (4050 == resultCode) {
				// 覆盖现有
				if (scanCardFlag) {
					// scanCardFlag only decides where coverRecord goes after a successful
					// overwrite; the ids sent are the same.
					String coverIds = data.getStringExtra("ids");
					coverRecord(coverIds, true);
				} else {
					String coverIds = data.getStringExtra("ids");
					coverRecord(coverIds, false);
				}

			}
		} else if (4070 == requestCode) {
			if (4071 == resultCode) {
				// 继续新建
				openPhotoList("new");
			} else if (4072 == resultCode) {
				// 覆盖现有
				if (scanCardFlag) {
					String coverIds = data.getStringExtra("ids");
					coverRecord(coverIds, true);
				} else {
					String coverIds = data.getStringExtra("ids");
					coverRecord(coverIds, false);
				}

			}
		}

	}

	/**
	 * Overwrites existing records with the current form. It applies the same contact-name
	 * privilege gate and Account prefill as a create, then links the contact to the chosen
	 * records.
	 */
	private void coverRecord(final String coverIds,
			final boolean openAccountPage) {

		// The whole overwrite is skipped when validateRequiredFields() returns false.
		if (validateRequiredFields()) {

			RequestParams rp = new RequestParams();

			final HashMap<String, String> params = collectFormData(true, false,
					false);
			if (params.containsKey("Contact.contactName")) {
				String value = params
						.get("Contact.contactName");
				if (value != null && !"".equals(value)) {
					if (canEditContactName == false) {
						ToastUtils.showToast(this,
								LocaleStrings.get("noPrivilegeOperation"));
						return;
					}

				}
			}

			// 如果是由客户列表到派生出新建界面
			if (initFormLinkedAccountFlag && initFormData != null
					&& initFormData.size() > 0) {
				for (String key : initFormData.keySet()) {
					if (key.endsWith("-value")) {
						params.put("Account." + key.replace("-value", ""),
								initFormData.get(key));
					}
				}
			}

			// The contact is tied to the overwritten record ids passed in from the duplicate
			// screen.
			params.put("Contact.accountId", coverIds);
			// An empty owner and its "-value" companion are dropped, so only a non-empty owner is
			// posted.
			if (params.containsKey("Account.owningUser")
					&& ("").equals(params.get("Account.owningUser"))) {
				params.remove("Account.owningUser");
			}

			if (params.containsKey("Account.owningUser-value")
					&& ("").equals(params.get("Account.owningUser-value"))) {
				params.remove("Account.owningUser-value");
			}
			rp.put("entityData", JsonUtils.toJson(params));
			rp.put("coverIds", coverIds);
			rp.put("entityName", entityName2);
			if (flowStepId != null && !"".equals(flowStepId)) {
				rp.put("flowStepId", flowStepId);
				rp.put("workFlowRelativeId", workFlowRelativeId);
			}

			HttpUtils.post("mobileApp/coverRecord", rp,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {

							LogUtils.debug("coverRecordAccount", response);

							if (!JsonUtils.isJson(response)) {
								ToastUtils.showToast(
										AccountContactCompositeCreateActivity.this,
										LocaleStrings.join("save", "fail"));
							} else {
								if (JsonUtils.hasError(response)) {
									ToastUtils.showToast(
											AccountContactCompositeCreateActivity.this,
											JsonUtils.getErrorMessage(response));
								} else {

									ToastUtils.showToast(
											AccountContactCompositeCreateActivity.this,
											LocaleStrings.join("save", "success"));

									// Not a lookup-create: scan-card overwrites open the account
									// home page for coverIds (this screen stays open), others
									// delete the draft and close. Lookup-create returns 2033 with
									// the reply and coverIds.
									if (!lookupCreateFlag) {
										if (openAccountPage) {

											Intent intent = new Intent(
													AccountContactCompositeCreateActivity.this,
													AccountHomePageActivity.class);
											intent.putExtra("accountId",
													coverIds);
											intent.putExtra(
													"accountName",
													params
															.get("Account.accountName"));
											intent.putExtra("pageStatus",
													"READONLYPAGE");// READONLYPAGE
											startActivity(intent);
										} else {
											removeDraft();
											finish();
											ActivityTransition
													.exit(AccountContactCompositeCreateActivity.this);
										}
									} else {
										Intent intent = new Intent();
										intent.putExtra(
												"createAccountResponse",
												response);
										intent.putExtra("coverIds", coverIds);
										// 设置请求返回值
										setResult(
												2033,
												intent);
										finish();
									}
								}
							}
						}
					});
		}
	}

	/**
	 * 返回到查找业务实体列表
	 */
	private void returnBackfillResult(Map<String, String> tmp, String entityId) {

		// Builds the map the lookup list expects. An id starting with "002" is used as accountId
		// and one starting with "003" as contactId, with the other ids and names taken from the
		// reply; any other prefix returns an empty map.
		Intent intent = new Intent();

		HashMap<String, String> backfillData = new HashMap<String, String>();
		if (entityId.startsWith("002")) {
			backfillData.put("accountName", tmp.get("accountName"));
			backfillData.put("accountId", entityId);
			backfillData.put("contactName", tmp.get("contactName"));
			backfillData.put("contactId", tmp.get("contactId"));
		} else if (entityId.startsWith("003")) {
			backfillData.put("accountName", tmp.get("accountName"));
			backfillData.put("accountId", tmp.get("accountId"));
			backfillData.put("contactName", tmp.get("contactName"));
			backfillData.put("contactId", entityId);
		}

		// 放入回填数据
		intent.putExtra("backfillData", backfillData);

		// 设置请求返回值
		setResult(3202, intent);

		// 返回前端
		finish();
		ActivityTransition.exit(this);
	}

	/**
	 * 打开详情页面
	 */
	private void openHomePage(Map<String, String> tmp, String entityId) {

		// finish() only schedules the close, so the home page below is still started from this
		// activity; an id with neither prefix just closes the screen.
		finish();
		ActivityTransition.exit(this);

		if (entityId.startsWith("002")) {// 跳转到客户页面

			Intent intent = new Intent(this, AccountHomePageActivity.class);
			intent.putExtra("accountId", entityId);
			intent.putExtra("accountName", tmp.get("accountName"));
			intent.putExtra("pageStatus", "READONLYPAGE");
			startActivity(intent);
		} else if (entityId.startsWith("003")) {// 跳转到联系人页面

			Intent intent = new Intent(this, ContactHomePageActivity.class);
			intent.putExtra("contactId", entityId);
			intent.putExtra("contactName", tmp.get("contactName"));
			intent.putExtra("accountId", tmp.get("accountId"));
			intent.putExtra("accountName", tmp.get("accountName"));
			intent.putExtra("pageStatus", "READONLYPAGE");
			startActivity(intent);

		}
	}

	/**
	 * 返回按钮点击事件
	 */
	protected View.OnClickListener getBackClickListener() {
		// Shared by the header back button; it mirrors the hardware-back handling in onKeyDown.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If hasChangedValue() is false, the screen exits without offering to save a
				// draft.
				if (!hasChangedValue()) {
					exitActivity();
				} else {
					// The first callback saves a draft, which closes the screen only if that
					// succeeds; the second closes without saving.
					saveDraftPopup = DialogHelper.createConfirmDialog(
							AccountContactCompositeCreateActivity.this, // 弹出询问是否保存为草稿
							LocaleStrings.get("needToSaveAsDraft"), 20,
							LocaleStrings.get("saveToDraftBox"), LocaleStrings
									.get("donotSave"),
							new ActionCallback() {

								@Override
								public void onAction() {// 保存草稿
									saveDraft();
								}
							}, new ActionCallback() {

								@Override
								public void onAction() {// 退出
									exitActivity();
								}
							});
					// The dialog is not shown once the activity is finishing, since it has no live
					// window to attach to.
					if (!isFinishing()) {
						saveDraftPopup.show();
					}
				}

			}
		};
		return onClickListener;
	}

	/**
	 * 重写onKeyDown参数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key so the default handling cannot close the screen
		// before the draft question is answered; other keys go to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!hasChangedValue()) {
				exitActivity();
			} else {
				exitSaveDraftPopup = DialogHelper
						.createConfirmDialog(this, LocaleStrings.get("needToSaveAsDraft"), 20,
								LocaleStrings.get("saveToDraftBox"), LocaleStrings
										.get("donotSave"),
								new ActionCallback() {

									@Override
									public void onAction() {// 保存草稿
										saveDraft();
									}
								}, new ActionCallback() {

									@Override
									public void onAction() {// 退出
										exitActivity();
									}
								});
				if (!isFinishing()) {
					exitSaveDraftPopup.show();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存草稿
	 */
	private void saveDraft() {
		// 草稿箱保存时判断是否有图片正在上传，如果有图片正在上传则提示稍后再保存，否则正常保存
		boolean status = true;
		// Any upload entry still false blocks the draft with a toast; an empty status map counts
		// as all uploads done.
		for (String key : uploadStatus.keySet()) {
			if (!uploadStatus.get(key)) {
				status = false;
			}
		}
		if (!status) {
			ToastUtils.showToast(this, LocaleStrings.get("pictureIsUploading"));
		} else {
			RequestParams rp = new RequestParams();
			rp.put("mainData",
					JsonUtils.toJson(collectFormData(false, false, true)));
			rp.put("relativeId", relativeId);
			rp.put("entityName", entityName2);
			// Passing the existing draftId lets the server update that draft rather than store a
			// new one.
			if (draftRecord2 != null && draftId != null && !"".equals(draftId)) {
				rp.put("draftId", draftId);
			}

			HttpUtils.post("mobileDraft/setDraft42", rp,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {

							if (!JsonUtils.isJson(response)) {
								ToastUtils.showToast(
										AccountContactCompositeCreateActivity.this,
										LocaleStrings.get("draftSaveFailed"));
							} else {
								if (JsonUtils.hasError(response)) {
									ToastUtils
											.showToast(
													AccountContactCompositeCreateActivity.this,
													JsonUtils.getMessage(response, ""));
								} else {
									ToastUtils
											.showToast(
													AccountContactCompositeCreateActivity.this,
													LocaleStrings
															.get("draftSaveSuccess"));
									// The screen closes only after a successful save; on failure
									// the user stays on the form.
									exitActivity();
								}
							}

						}

					});
		}

	}

	/**
	 * 退出页面
	 */
	private void exitActivity() {
		finish();
		ActivityTransition.exit(this);
	}

	/**
	 * 判断当前登录用户是否有创建客户权限
	 */
	private void checkPrivileges() {

		// Asks the server for four privilege codes and reads the reply as a code-to-boolean map.
		// Keys 108, 109, 101 and 601 fill canCreateAccount, canCreateContact,
		// canViewAccountPrivilege and canEditContactName.
		List<Integer> privilegeCodes = new ArrayList<Integer>();
		privilegeCodes.add(108);
		privilegeCodes.add(109);
		privilegeCodes.add(Privileges.CREATE_ACCOUNT.getCode());
		privilegeCodes.add(Privileges.CREATE_CONTACT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(privilegeCodes));

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.hasError(response)) {
							ToastUtils
									.showToast(
											AccountContactCompositeCreateActivity.this,
											JsonUtils.getMessage(response, ""));
						} else {
							Map<Integer, Boolean> tmp = JsonUtils
									.fromJson(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							// A null map sets every flag false.
							canCreateAccount = tmp != null ? tmp
									.get(108)
									: false;
							canCreateContact = tmp != null ? tmp
									.get(109)
									: false;
							canViewAccountPrivilege = tmp != null ? tmp
									.get(101)
									: false;
							canEditContactName = tmp != null ? tmp
									.get(601) : false;
						}

					}

				});
	}

	/**
	 * 刷新所有有值的查询组件，并且对于拥有级联的查询组件再次执行刷新，避免出现多层级联不能正常回填数据的问题
	 */
	private void refreshLookupBackfill() {

		// Re-runs applyCascade for every single and multiple lookup that already holds an id, so
		// parents set during backfill push filters and values down to their children.
		for (NewLookupComponent lookup : lookupComponentList) {
			if (!TextUtils.isEmpty(lookup.getIdValue())) {
				applyCascade(lookup.getIdValue(), lookup.getFieldName(),
						lookup.getValue());
			}
		}
		for (NewLookupMultipleComponent lookupMultiple : multiLookupComponentList) {
			if (!TextUtils.isEmpty(lookupMultiple.getIdValue())) {
				applyCascade(lookupMultiple.getIdValue(),
						lookupMultiple.getFieldName(),
						lookupMultiple.getValue());
			}
		}
	}

	/**
	 * 级联查询组件时，将拥有级联的查询组件中的值与id重新设定为空。
	 */
	private void loadCascade(final String id, final String value,
			final String fieldName, final boolean isMain) {
		// Clears every lookup that depends on the given field, recursing with each cleared child's
		// old id so a chain such as A→B→C empties B and then C. Only the outermost call (isMain
		// true) then runs applyCascade for the selected value.
		RequestParams param = new RequestParams();
		param.put("id", id);
		param.put("fieldName", fieldName);
		param.put("entity", entityName2);
		HttpUtils.post("mobileApp/getCascade", param,
				new JsonResponseHandler() {

					public void onSuccess(String response) {

						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(
									AccountContactCompositeCreateActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(
										AccountContactCompositeCreateActivity.this,
										JsonUtils.getMessage(response, ""));
							} else {

								Gson gson = new Gson();
								LookupCascade lookupCascade = gson.fromJson(
										response,
										new TypeToken<LookupCascade>() {
										}.getType());
								List<CascadeItem> cascade = lookupCascade
										.getCascade();

								// When the reply has no cascade list, nothing is cleared and
								// applyCascade is not called either.
								if (cascade != null) {
									for (CascadeItem cascadeItem : cascade) {
										if (cascadeItem.isMain()) {
											for (NewBaseLayoutComponent component2 : components) {
												if (cascadeItem.getAssociateField().equals(
														component2.getFieldName())) {
													if (component2 instanceof NewLookupComponent) {
														NewLookupComponent lookupComponent = (NewLookupComponent) component2;
														String idValue = lookupComponent.getIdValue();
														// 获取之前的原值，递归调用根据原值来加载子级数据
														String value = lookupComponent.getValue();

														// The child's relation filter, value and id are
														// wiped before recursing, using the old values read
														// just above.
														lookupComponent.setRelationField("");

														lookupComponent.setValue("");
														lookupComponent.setIdValue("");

														loadCascade(
																idValue,
																value,
																lookupComponent.getFieldName(),
																false);
													} else if (component2 instanceof NewLookupMultipleComponent) {
														NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component2;
														String idValue = lookupMultipleComponent
																.getIdValue();
														// 获取之前的原值，递归调用根据原值来加载子级数据
														String value = lookupMultipleComponent
																.getValue();

														lookupMultipleComponent.setRelationField("");

														lookupMultipleComponent.setValue("");
														lookupMultipleComponent.setIdValue("");

														loadCascade(
																idValue,
																value,
																lookupMultipleComponent
																		.getFieldName(),
																false);
													}
												}
											}
										}
									}
									// 是否为主动选择具体某一项，或者用于回填数据。
									if (isMain) {
										applyCascade(id, fieldName, value);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * @param id
	 *            原主键值
	 * @param fieldName
	 *            字段名
	 * @param value
	 *            原值
	 */
	private void applyCascade(final String id, final String fieldName,
			final String value) {
		// Fills cascade children and parent filters for one lookup value. It starts the
		// field-mapping backfill first, then asks the server which fields are linked to this one.
		RequestParams param = new RequestParams();
		param.put("id", id);
		param.put("fieldName", fieldName);
		param.put("entity", entityName2);
		// 调用实体关联字段的映射的方法（在内存中将新id的关联字段值查出来）
		backFillField(id, fieldName);

		HttpUtils.post("mobileApp/getCascade", param,
				new JsonResponseHandler() {

					public void onSuccess(String response) {
						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(
									AccountContactCompositeCreateActivity.this,
									LocaleStrings.get("requestDataFailed"));
						} else {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(
										AccountContactCompositeCreateActivity.this,
										JsonUtils.getMessage(response, ""));
							} else {

								Gson gson = new Gson();
								LookupCascade lookupCascade = gson.fromJson(
										response,
										new TypeToken<LookupCascade>() {
										}.getType());
								List<CascadeItem> cascade = lookupCascade
										.getCascade();

								if (cascade != null) {
									for (CascadeItem cascadeItem : cascade) {
										// Child entry: the component whose name matches mainField
										// receives the first result's name, and its id when the
										// condition below holds; the loop stops at the first
										// matching component.
										if (cascadeItem.isAssociate()) {// 子级，将新的id值存入
											for (NewBaseLayoutComponent component : components) {
												if (cascadeItem.getMainField()
														.equals(component
																.getFieldName())) {
													if (component instanceof NewLookupComponent) {
														NewLookupComponent lookup = (NewLookupComponent) component;
														List<CascadeResultItem> result = cascadeItem
																.getResult();

														// An empty result list leaves the component
														// unchanged.
														if (!result.isEmpty()) {
															String name = result.get(0).getName();
															String id = result.get(0).getId();

															lookup.setValue(name);
															// 若newId与原idValue不相等时，如果原idValue的值不为null或如果relationField的值则重新回填子级
															if (!id.equals(lookup.getIdValue())
																	&& lookup.getIdValue() != null
																	|| TextUtils
																	.isEmpty(lookup
																			.getRelationField())) {
																lookup.setIdValue(id);

																// Recursing with the new id carries the cascade to
																// the next level, and the backfill copies that
																// record's mapped fields.
																applyCascade(
																		lookup.getIdValue(),
																		lookup.getFieldName(),
																		lookup.getValue());

																// 执行backfill
																backFillField(
																		lookup.getIdValue(),
																		lookup.getFieldName());
															}
														}
													} else if (component instanceof NewLookupMultipleComponent) {
														NewLookupMultipleComponent lookupMultiple = (NewLookupMultipleComponent) component;
														List<CascadeResultItem> result = cascadeItem
																.getResult();
														if (!result.isEmpty()) {
															String name = result.get(0).getName();
															String id = result.get(0).getId();

															lookupMultiple
																	.setValue(name);
															if (!id.equals(lookupMultiple
																	.getIdValue())
																	&& lookupMultiple
																	.getIdValue() != null
																	|| TextUtils
																	.isEmpty(lookupMultiple
																			.getRelationField())) {
																lookupMultiple
																		.setIdValue(id);

																applyCascade(
																		lookupMultiple
																				.getIdValue(),
																		lookupMultiple
																				.getFieldName(),
																		lookupMultiple
																				.getValue());
																// backfill the
																// other
																// components
																// while
																// executing
																// cascade;
																backFillField(
																		lookupMultiple
																				.getIdValue(),
																		lookupMultiple
																				.getFieldName());
															}
														}
													}
													break;

												}
											}
										} else if (cascadeItem.isMain()) { // 查找主体，将所有字段名放入其中，记录查询字段的主键与自身对象。
											for (NewBaseLayoutComponent component : components) {
												if (cascadeItem.getAssociateField()
														.equals(component
																.getFieldName())) {
													if (component instanceof NewLookupComponent) {
														NewLookupComponent lookupComponent = (NewLookupComponent) component;
														Log.i("TAG",
																cascadeItem.getAssociateField()
																		+ "===="
																		+ cascadeItem.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														lookupComponent
																.setRelationField(cascadeItem
																		.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														lookupComponent
																.setRelationFieldShow(cascadeItem
																		.getRelationField()
																		+ "='"
																		+ value
																		+ "'");
													} else if (component instanceof NewLookupMultipleComponent)
										{
														NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component;
														Log.i("TAG",
																cascadeItem.getAssociateField()
																		+ "===="
																		+ cascadeItem.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														lookupMultipleComponent
																.setRelationField(cascadeItem
																		.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														lookupMultipleComponent
																.setRelationFieldShow(cascadeItem
																		.getRelationField()
																		+ "='"
																		+ value
																		+ "'");
													}
													break;
												}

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
	 * Asks the server how the record with this id maps into the create form's fields. Each
	 * returned entry names a destination field and a label or value to show.
	 */
	private void backFillField(String id, String field) {
		RequestParams rp = new RequestParams();
		rp.put("action", "backFillField");
		rp.put("id", id);
		rp.put("entity", entityName2);
		rp.put("field", field);
		rp.put("actionType", "create");
		HttpUtils.post(
				"customizedSystemCtrl/fieldMappingManager",
				rp, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(
									AccountContactCompositeCreateActivity.this,
									JsonUtils.getMessage(response, ""));
						} else {

							Gson gson = new Gson();
							List<Map<String, String>> resultArray = gson
									.fromJson(
											response,
											new TypeToken<List<Map<String, String>>>() {
											}.getType());

							// A null or empty list changes nothing.
							if (resultArray != null && !resultArray.isEmpty()) {
								for (Map<String, String> map : resultArray) {

									for (final NewBaseLayoutComponent component : components) {
										// Every component with the destination name is updated,
										// not only the first; destLabel wins over destValue
										// whenever it is present.
										if (component.getFieldName().equals(
												map.get("destName"))) {
											String destLabel = map
													.get("destLabel");
											if (destLabel == null) {
												component.setValue(map
														.get("destValue"));
											} else {
												component.setValue(destLabel);
											}
										}
									}

								}
							}

						}
					}

				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only drops the references; dismissing either dialog is not done here.
		saveDraftPopup = null;
		exitSaveDraftPopup = null;

	}

}
