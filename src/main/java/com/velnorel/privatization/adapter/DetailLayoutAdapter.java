/*
 * Builds an editable list of detail records inside a LinearLayout. Each record in dataList becomes
 * one row view with a generated id, a numbered header with a remove button, and one field
 * component per layout cell, chosen by the field's type. That row id keys every per-row map, so
 * validation, form collection, compute-field requests, lookup cascades and picker results can find
 * a row's components after the views exist. Pickers, the camera, lookup screens and permission
 * requests are started through the context cast to an Activity, so their results only reach the
 * rows when the host passes them to onActivityResult or resumes through the pending getters.
 * Location state is static and shared by every adapter instance, and releaseLocating removes this
 * adapter's rows from it.
 */
package com.velnorel.privatization.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.popup.menu.listener.ItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.crm.lookup.MultiLinkageLookupActivity;
import com.velnorel.privatization.activity.crm.lookup.MultipleReferenceListActiviry;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayout;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.NewAttachmentComponent;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewBooleanComponent;
import com.velnorel.privatization.layout.components.customizable.NewDatePickerComponent;
import com.velnorel.privatization.layout.components.customizable.NewLocationComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupMultipleComponent;
import com.velnorel.privatization.layout.components.customizable.NewMoneyComponent;
import com.velnorel.privatization.layout.components.customizable.NewMultiOptionComponent;
import com.velnorel.privatization.layout.components.customizable.NewNumberComponent;
import com.velnorel.privatization.layout.components.customizable.NewPickListComponent;
import com.velnorel.privatization.layout.components.customizable.NewPictureComponent;
import com.velnorel.privatization.layout.components.customizable.NewSignatureComponent;
import com.velnorel.privatization.layout.components.customizable.NewTextAreaComponent;
import com.velnorel.privatization.layout.components.customizable.NewTextComponent;
import com.velnorel.privatization.layout.components.customizable.Option;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.lookup.CascadeItem;
import com.velnorel.privatization.model.crm.lookup.CascadeResultItem;
import com.velnorel.privatization.model.crm.lookup.LookupCascade;
import com.velnorel.privatization.model.generic.UpdatedFieldsEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 详情列表项Adapter，包含将组件添加到布局中的功能
 */

public class DetailLayoutAdapter {

	/**
	 * Auto-located components from every adapter instance, because the list is static.
	 * updateLocationText writes each new address into all of them. removeLayoutState and
	 * clearComponentState remove a row's entries, so stale rows stop receiving addresses.
	 */
	private static List<NewLocationComponent> locationComponents = new ArrayList<NewLocationComponent>();

	/**
	 * Static; bindLocationComponent overwrites it with the edit text of the most recently bound
	 * editable location component.
	 */
	private static EditText locationEditText;

	/**
	 * Static copies of the last reported address and of the "longitude,latitude" pair, both set by
	 * updateLocationText.
	 */
	private static String locationValue, locationAddress;

	/**
	 * Set by startLocating. While it is true, updateLocationText stores the values but writes
	 * nothing into any component.
	 */
	private static boolean locationFromRelation = false;

	/**
	 * Copied from the layout entity and passed unchanged to every component constructor.
	 */
	private boolean distinguish = false;

	// 每个页面的控件集合
	private LinkedHashMap<Integer, List<NewBaseLayoutComponent>> componentsByLayout;
	// 选择框的控件集合
	private Map<Integer, Map<String, NewLookupComponent>> lookupComponentsByLayout;
	/**
	 * Row id, then field name, to multi-reference components. Filled only for "referencelist"
	 * fields and read when a result with code 2031 arrives.
	 */
	private Map<Integer, Map<String, NewLookupMultipleComponent>> lookupMultipleComponentsByLayout;
	// 图片的控件集合
	private Map<Integer, Map<String, NewPictureComponent>> pictureComponentsByLayout;

	/**
	 * Row id, then field name, to attachment components. openAttachmentPicker reads it to find the
	 * component that a file result will fill.
	 */
	private Map<Integer, Map<String, NewAttachmentComponent>> attachmentComponentsByLayout;
	// 每个图片的路径集合<布局Id,<图片字段名,图片路径>>
	private Map<Integer, Map<String, StringBuffer>> photoBuffers;

	/**
	 * Per row and field, the photo path list that travels with photoBuffers. keepPhotos always
	 * stores the two together, and the image list screen receives this list as "photolists".
	 */
	private Map<Integer, Map<String, ArrayList<String>>> photoLists;

	/**
	 * Every generated row id is appended here in createDetailItemView.
	 */
	private ArrayList<Integer> layoutIds;

	/**
	 * Static so the static updateLocationText can reach a row's location component by row id and
	 * field name. Entries from all adapter instances share this one map.
	 */
	private static Map<Integer, Map<String, NewLocationComponent>> locationComponentsByLayout = new HashMap<Integer, Map<String, NewLocationComponent>>();

	/**
	 * Overwritten by each bindLocationComponent call with the bound component's location entity.
	 */
	private String locationEntity;

	/**
	 * Labels of the photo source popup. The click handler reads the chosen label back and compares
	 * its text to decide between gallery and camera.
	 */
	private ArrayList<String> menuItems;

	// 当前的图片控件
	private NewPictureComponent currentPictureComponent;
	/**
	 * Set by openAttachmentPicker, so a later file result (code 1004) knows which attachment
	 * component to fill.
	 */
	private NewAttachmentComponent currentAttachmentComponent;
	/**
	 * currentFieldName and currentLayoutId name the field and row of the last opened picker or
	 * camera. keepPhotos and showPhotoThumbnail use them as keys, so only one pending picker
	 * result can be routed correctly at a time.
	 */
	private String currentFieldName;
	private Integer currentLayoutId;

	/**
	 * Row position and field name of the last focused input, recorded by a focus listener. When
	 * createItemView rebuilds the same position, for example after setDataList, focus returns to
	 * that field.
	 */
	private int focusedPosition = -1;
	private String focusedFieldName = "";

	/**
	 * Despite its name, keys are row view ids and values are record ids. Only rows whose record
	 * already has an id are put here. collectFormData reads it to send "id", and showRequiredError
	 * uses it to turn a record id back into a row id.
	 */
	private Map<Integer, String> layoutIdsByPosition = new HashMap<Integer, String>();

	/**
	 * Cast to Activity for startActivityForResult and permission requests, so it has to be an
	 * Activity and not an application context.
	 */
	private Context context;

	/**
	 * 各种页面模式： 
	 * READONLYPAGE（只读） 
	 * EDITPAGE（编辑）
	 * NEWPAGE（新增）
	 */
	private String pageMode;

	/**
	 * Inflates the row header layout for each new row.
	 */
	private LayoutInflater inflater;

	/**
	 * The full layout description passed in. layout, fields, idFieldName and distinguish are taken
	 * from it once in the constructor.
	 */
	private CustomizableLayoutJsonEntity layoutEntity;

	/**
	 * A no-argument Handler binds to the constructing thread's looper. The 200 ms delayed lookup
	 * launch runs there, so the adapter should be built on the UI thread.
	 */
	private Handler handler;

	// 控件监听器
	private DetailComponentListener changeListener;

	/**
	 * Told which component failed a required check, so the host can scroll to or focus it.
	 */
	private CustomizableLayoutActivity.ComponentListener componentListener;

	/**
	 * Internal hook between building components and lookup cascades. init installs the only
	 * implementation used here.
	 */
	public interface DetailComponentListener {

		/**
		 * Exactly one of single and multiple is non-null, depending on whether a single or
		 * multi-reference lookup changed.
		 */
		public void onLookupChanged(NewLookupComponent single,
				NewLookupMultipleComponent multiple, Integer layoutId);

		/**
		 * Called with the row id after each visible component has been added to that row.
		 */
		public void onComponentAdded(Integer layoutId);
	}

	/**
	 * Sent as "entity" in cascade requests and as "entityName" in compute requests.
	 * LookupTouchListener's constructor also assigns this field from the bound component, so later
	 * reads see the entity of the last bound lookup.
	 */
	private String entityName;

	/**
	 * Key under which each record map holds its record id.
	 */
	private String idFieldName;

	/**
	 * One map per row, in the same order as the container's children. removeItemAt removes both by
	 * the same index, so that order has to stay in step.
	 */
	private List<Map<String, String>> dataList;

	/**
	 * Sections and cells that describe which fields each row shows and in what order.
	 */
	private CustomizableLayout layout;

	/**
	 * Field definitions. A cell is only built when its entity and name match one of these,
	 * ignoring case.
	 */
	private List<CustomizableLayoutField> fields;

	/**
	 * Receives the main record fields that the server reports as updated after a detail row is
	 * deleted.
	 */
	private CustomizableLayoutActivity.UpdatedFieldsListener onDetailUpdateListener;

	/**
	 * Holds the row views; each child index equals the index of its record in dataList.
	 */
	private LinearLayout container;

	/**
	 * Sent as "mainId" when deleting a row on the server. It stays empty until setMainRecordId is
	 * called.
	 */
	private String mainRecordId = "";

	/**
	 * Uses the entity's own data list as the rows.
	 */
	public DetailLayoutAdapter(Context context, String pageMode,
			String entityName, CustomizableLayoutJsonEntity entity,
			LinearLayout container,
			CustomizableLayoutActivity.ComponentListener listener) {
		this(context, pageMode, entityName, entity.getDataList(), entity,
				container, listener);
	}

	/**
	 * Every field is assigned before init runs, because init builds the rows and reads layout,
	 * fields, dataList, container and the maps.
	 */
	public DetailLayoutAdapter(Context context, String pageMode,
			String entityName, List<Map<String, String>> dataList,
			CustomizableLayoutJsonEntity entity, LinearLayout container,
			CustomizableLayoutActivity.ComponentListener listener) {

		// LinkedHashMap keeps rows in insertion order. collectFormData, checkRequiredFields and
		// collectRequiredFields therefore walk rows in the order they were built.
		componentsByLayout = new LinkedHashMap<Integer, List<NewBaseLayoutComponent>>();
		lookupComponentsByLayout = new HashMap<Integer, Map<String, NewLookupComponent>>();
		lookupMultipleComponentsByLayout = new HashMap<Integer, Map<String, NewLookupMultipleComponent>>();
		pictureComponentsByLayout = new HashMap<Integer, Map<String, NewPictureComponent>>();
		attachmentComponentsByLayout = new HashMap<Integer, Map<String, NewAttachmentComponent>>();

		photoBuffers = new HashMap<Integer, Map<String, StringBuffer>>();
		photoLists = new HashMap<Integer, Map<String, ArrayList<String>>>();
		layoutIds = new ArrayList<Integer>();
		this.context = context;
		this.pageMode = pageMode;
		this.inflater = LayoutInflater.from(context);
		this.entityName = entityName;

		// Created here, on the constructing thread, because the lookup touch listener posts its
		// delayed launch through it.
		this.handler = new Handler();
		this.layoutEntity = entity;
		this.layout = entity.getLayout();
		this.fields = entity.getFields();
		this.idFieldName = entity.getIdFieldName();
		this.distinguish = entity.isDistinguish();

		this.dataList = dataList;
		this.container = container;
		this.componentListener = listener;

		// Builds the initial rows now, so the adapter is populated as soon as it is constructed.
		init();
	}

	/**
	 * 初始化,生成布局的页面
	 * 
	 */
	public void init() {

		// With no usable layout only a toast is shown: no rows are built and changeListener is
		// left as it was.
		if (!validateLayout()) {
			return;
		}

		// Rows are built before changeListener is assigned. On the first init,
		// createComponentForCell sees a null listener and no cascade loads run. On a later init
		// from setDataList, or in addItem, the earlier listener is already set and does fire.
		if (dataList != null && getItemCount() > 0) {
			for (int i = 0; i < getItemCount(); i++) {
				container.addView(createItemView(i));
			}
		}

		// Connects component events to the cascade requests: new components load their associate
		// values, and changed lookups clear dependents first.
		changeListener = new DetailComponentListener() {

			@Override
			public void onComponentAdded(Integer layoutId) {
				// Uses every component added to the row so far. Because it runs after each single
				// addition, an earlier lookup with an id can be requested again for each later
				// component in the same row.
				List<NewBaseLayoutComponent> layoutComponents = componentsByLayout
						.get(layoutId);
				// Only single and multi-reference lookups with a non-empty id value cause a
				// request; other components are skipped.
				for (NewBaseLayoutComponent component : layoutComponents) {
					if (component instanceof NewLookupComponent) {
						NewLookupComponent lookup = (NewLookupComponent) component;
						if (!TextUtils.isEmpty(lookup.getIdValue())) {
							loadAssociateCascade(layoutId,
									lookup.getIdValue(), lookup.getFieldName(),
									lookup.getValue());
						}
					} else if (component instanceof NewLookupMultipleComponent) {
						NewLookupMultipleComponent multiple = (NewLookupMultipleComponent) component;
						if (!TextUtils.isEmpty(multiple.getIdValue())) {
							loadAssociateCascade(layoutId,
									multiple.getIdValue(),
									multiple.getFieldName(),
									multiple.getValue());
						}
					}
				}
			}

			// Called from onActivityResult after the user picks a lookup value.
			@Override
			public void onLookupChanged(NewLookupComponent single,
					NewLookupMultipleComponent multiple, Integer layoutId) {

				// loadAssociate is true, so after dependents are cleared the associate values for
				// the new id are loaded as well.
				if (single != null && multiple == null) {
					loadLookupCascade(layoutId, single.getIdValue(),
							single.getFieldName(), true, single.getValue());
				} else if (multiple != null && single == null) {
					loadLookupCascade(layoutId, multiple.getIdValue(),
							multiple.getFieldName(), true, multiple.getValue());
				}

			}
		};

	}

	/**
	 * Reports whether the layout can produce rows, and shows a toast when it cannot.
	 */
	private boolean validateLayout() {

		boolean ret = true;

		// Fails for no layout, no sections, or exactly one section with zero rows. Two sections
		// that are both empty still pass, because only the single-section case checks rows.
		if (layout == null
				|| layout.getSections() == null
				|| layout.getSections().size() == 0
				|| (layout.getSections().size() == 1 && layout.getSections()
						.get(0).getRows().size() == 0)) {
			ToastUtils.showToast(context, LocaleStrings.getString("noSetDetailLayout"));
			ret = false;
		}

		return ret;
	}

	/**
	 * Replaces every row: views are removed, the row maps are reset, and init builds new rows with
	 * fresh row ids.
	 */
	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
		// 重新页面布局
		container.removeAllViews();
		// Has to run before init so components of the removed rows do not stay in the maps beside
		// the new rows' entries.
		clearComponentState();
		init();
	}

	/**
	 * 指定的明细表格不能为空,不能存在空的值,只需要保证有一个值即可
	 */

	private StringBuffer requiredFieldNames;

	/**
	 * pendingFieldName and pendingLayoutId are recorded before each storage permission request, so
	 * the host can resume the picker for the same field and row once access is granted.
	 */
	private String pendingFieldName;

	private Integer pendingLayoutId;

	/**
	 * true for photo requests (requestPhotoSource) and false for attachment requests. The host can
	 * tell which picker to reopen from it.
	 */
	private boolean storagePermissionPending;

	/**
	 * 返回必填字段的name,多个用逗号隔开,即布局中第一个表格
	 */
	public String collectRequiredFields() {
		// Rebuilt on every call. Only the first row's components are collected, because counter is
		// 0 only while the first row is walked.
		requiredFieldNames = new StringBuffer();
		// 遍历layout布局容器中组件所在的不同页面
		int counter = 0;
		for (List<NewBaseLayoutComponent> layoutComponent : componentsByLayout
				.values()) {
			// 按照页面(paid)进行遍历
			for (NewBaseLayoutComponent component : layoutComponent) {
				// 指定的fieldName加入到集合中
				boolean isRequired = component.getRequired();// 是否必填
				// Each required name is written with a leading comma. Required fields "A" and "B"
				// give ",A,B", and substring(1) below turns that into "A,B".
				if (counter == 0 && isRequired) {
					// 名字："Attendee,"
					requiredFieldNames.append(",");
					requiredFieldNames.append(component.getFieldName());
				}
			}
			counter++;
		}
		// With no required fields the buffer is empty and "" is returned.
		return !StringUtils.isEmpty(requiredFieldNames.toString()) ? requiredFieldNames
				.substring(1) : "";
	}

	/**
	 * 是否必填
	 */
	public void showRequiredError(String layoutIdOrPosition, String fieldName) {
		// The argument may be a record id or a row id written as a number.
		int realLayoutId;
		int foundId = -1;
		// If the argument is a record id stored in layoutIdsByPosition, the row id holding it is
		// found. The loop keeps the last key that matches.
		if (layoutIdsByPosition.containsValue(layoutIdOrPosition)) {
			for (int lid : layoutIdsByPosition.keySet()) {
				foundId = layoutIdOrPosition.equals(layoutIdsByPosition
						.get(lid)) ? lid : foundId;
			}
			realLayoutId = foundId;
		} else {
			// Otherwise the argument must be numeric; a non-numeric string makes Integer.parseInt
			// throw NumberFormatException.
			realLayoutId = Integer.parseInt(layoutIdOrPosition);
		}

		// Integer compared with int unboxes, so row ids are compared by value, not by reference.
		for (Integer layoutId : componentsByLayout.keySet()) {
			if (layoutId == realLayoutId) {
				for (NewBaseLayoutComponent component : componentsByLayout
						.get(layoutId)) {
					// Every component in the row with this field name gets a toast and is passed
					// to componentListener.
					if (component.getFieldName().equals(fieldName)) {
						ToastUtils.showToast(context, String.format(
								LocaleStrings.getString("cannotBeEmpty"),
								component.getDisplayLable()));
						if (componentListener != null) {
							componentListener.onComponentSelected(component);
						}
					}
				}
			}
		}
	}

	/**
	 * 校验
	 * 
	 * @return
	 */
	public boolean checkRequiredFields() {

		// 遍历layout布局容器中组件所在的不同页面
		for (List<NewBaseLayoutComponent> layoutComponent : componentsByLayout
				.values()) {
			// 按照页面(paid)进行遍历
			for (NewBaseLayoutComponent component : layoutComponent) {
				// 指定的fieldName加入到集合中
				if (component instanceof NewLookupComponent) {
					// Returns at the first failing component, in row order and then component
					// order, after the toast and selection. Single lookups are judged by their id
					// value, not their display text, and are checked even when read-only.
					NewLookupComponent lComponent = (NewLookupComponent) component;
					boolean rzh = component.getRequired();
					if (rzh
							&& (lComponent.getIdValue() == null || "".equals(lComponent
									.getIdValue().trim()))) {
						ToastUtils.showToast(context, String.format(
								LocaleStrings.getString("cannotBeEmpty"),
								component.getDisplayLable()));
						if (componentListener != null) {
							componentListener.onComponentSelected(component);
						}
						return false;
					}
				} else if (component instanceof NewLookupMultipleComponent) {
					// Multi-reference lookups are also judged by their id value.
					NewLookupMultipleComponent lookupMultipleComponent = (NewLookupMultipleComponent) component;
					boolean rzh = component.getRequired();
					// Unlike single lookups and other types, a read-only multi-reference field is
					// never reported as missing.
					if (rzh && !component.getReadonly()
							&& (lookupMultipleComponent.getIdValue() == null || "".equals(
									lookupMultipleComponent .getIdValue().trim()))) {
						ToastUtils.showToast(context, String.format(
								LocaleStrings.getString("cannotBeEmpty"),
								component.getDisplayLable()));
						if (componentListener != null) {
							componentListener.onComponentSelected(component);
						}
						return false;
					}
				} else {
					// 指定的fieldName加入到集合中
					boolean isRequired = component.getRequired();// 是否必填
					// Other types fail when the value is null or only whitespace, for example "
					// ".
					if (isRequired
							&& (component.getValue() == null || "".equals(component
									.getValue().trim()))) {
						ToastUtils.showToast(context, String.format(
								LocaleStrings.getString("cannotBeEmpty"),
								component.getDisplayLable()));
						if (componentListener != null) {
							componentListener.onComponentSelected(component);
						}
						return false;
					}
				}

			}
		}
		// Also reached when there are no rows at all.
		return true;
	}

	/**
	 * 采集数据，只收已编辑过的行
	 */
	public List<Map<String, String>> collectFormData(boolean forSearch,
			boolean forSave, boolean includeBlankRows) {

		// One map per row that passes the filter at the end of the loop.
		List<Map<String, String>> formData = new ArrayList<Map<String, String>>();

		// Rows are walked in the order they were built, so the output order follows the screen
		// order of rows that were appended.
		for (Integer layoutId : componentsByLayout.keySet()) {

			List<NewBaseLayoutComponent> layoutComponent = componentsByLayout
					.get(layoutId);

			Map<String, String> records = new HashMap<String, String>();

			// Turns true once any field in the row differs from the cached defaults. The checks
			// below stop calling isFieldChanged after that.
			boolean isNewOrUpdatedLayout = false;

			for (NewBaseLayoutComponent component : layoutComponent) {

				if (component instanceof NewLookupComponent) {
					NewLookupComponent lookupComponent = (NewLookupComponent) component;

					// The id goes under the plain field name only when it is non-empty. The
					// "-value" key below is written on every call, even with an empty or null id.
					if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
						records.put(component.getFieldName(),
								lookupComponent.getIdValue());
					}
					// The id is also sent under "<field>-value".
					records.put(component.getFieldName() + "-value",
							lookupComponent.getIdValue());

					// Display text goes under "<field>-dValue" only for search or save requests,
					// and only when it is not blank.
					if (forSearch || forSave) {

						if (lookupComponent.getValueForDisplay() != null
								&& !"".equals(lookupComponent
										.getValueForDisplay().trim())) {
							records.put(component.getFieldName() + "-dValue",
									lookupComponent.getValueForDisplay());
						}

					}

					// The lookup's id is compared against the cached default for the plain field
					// name.
					if (!isNewOrUpdatedLayout) { // 检查控件单个字段的值是否保持不变
						isNewOrUpdatedLayout = isFieldChanged(
								lookupComponent.getIdValue(),
								component.getFieldName());
					}
				} else if (component instanceof NewLookupMultipleComponent) {
					NewLookupMultipleComponent lookupComponent = (NewLookupMultipleComponent) component;

					if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
						records.put(component.getFieldName(),
								lookupComponent.getIdValue());
					}
					records.put(component.getFieldName() + "-value",
							lookupComponent.getIdValue());

					if (forSearch || forSave) {

						if (lookupComponent.getValueForDisplay() != null
								&& !"".equals(lookupComponent
										.getValueForDisplay().trim())) {
							records.put(component.getFieldName() + "-dValue",
									lookupComponent.getValueForDisplay());
						}

					}

					if (!isNewOrUpdatedLayout) { // 检查控件单个字段的值是否保持不变
						isNewOrUpdatedLayout = isFieldChanged(
								lookupComponent.getIdValue(),
								component.getFieldName());
					}
				} else if (component instanceof NewPictureComponent) {

					// Picture fields send the component's id value, with display text added for
					// search or save.
					NewPictureComponent pictureComponent = (NewPictureComponent) component;
					// The id value is stored under the plain field name.
					records.put(pictureComponent.getFieldName(),
							pictureComponent.getIdValue());

					if (forSearch || forSave) {
						if (pictureComponent.getValueForDisplay() != null
								&& !"".equals(pictureComponent
										.getValueForDisplay().trim())) {
							records.put(component.getFieldName() + "-dValue",
									pictureComponent.getValueForDisplay());
						}
					}

					if (!isNewOrUpdatedLayout) { // 检查控件单个字段的值是否保持不变
						isNewOrUpdatedLayout = isFieldChanged(
								pictureComponent.getIdValue(),
								component.getFieldName());
					}
				} else if (component instanceof NewAttachmentComponent) {

					// Attachment fields send the string form of the component's initial attachment
					// buffer.
					NewAttachmentComponent pictureComponent = (NewAttachmentComponent) component;
					// The initial attachment buffer string is also what isFieldChanged compares
					// below.
					records.put(
							pictureComponent.getFieldName(),
							pictureComponent.getInitAttachmentBuffter()
									.toString());
					if (forSearch || forSave) {
						if (pictureComponent.getValueForDisplay() != null
								&& !"".equals(pictureComponent
										.getValueForDisplay().trim())) {
							records.put(component.getFieldName() + "-dValue",
									pictureComponent.getValueForDisplay());
						}
					}

					if (!isNewOrUpdatedLayout) { // 检查控件单个字段的值是否保持不变
						isNewOrUpdatedLayout = isFieldChanged(pictureComponent
								.getInitAttachmentBuffter().toString(), component
								.getFieldName());
					}
				} else {

					// Text and TextArea values are URI-encoded unless saving; with Uri.encode, "a
					// b" becomes "a%20b". Values of all other types are sent as they are.
					if (forSave
							|| !(component instanceof NewTextComponent || component instanceof NewTextAreaComponent)) {
						records.put(component.getFieldName(),
								component.getValue());
					} else {
						// 当字段为文本和或文本域时进行编码
						records.put(component.getFieldName(),
								Uri.encode(component.getValue()));
					}

					if (forSearch || forSave) {
						if (component.getValueForDisplay() != null
								&& !"".equals(component.getValueForDisplay()
										.trim())) {
							records.put(component.getFieldName() + "-dValue",
									component.getValueForDisplay());
						}
					}

					// 拾取日期
					if (forSave) {
						// On save, a date picker's plain field value is replaced by its shown date
						// value.
						if (component instanceof NewDatePickerComponent) {
							NewDatePickerComponent dateToShow = (NewDatePickerComponent) component;
							records.put(component.getFieldName(),
									dateToShow.getShowDateValue());

						}
					}

					if (!isNewOrUpdatedLayout) { // 检查控件单个字段的值是否保持不变
						// Pick lists are compared under "<field>-value", because fillCellDefault
						// caches a pick list default under that key.
						if (component instanceof NewPickListComponent) {
							isNewOrUpdatedLayout = isFieldChanged(component
									.getValue().toString(), component
									.getFieldName() + "-value");
						} else {
							isNewOrUpdatedLayout = isFieldChanged(component
									.getValue().toString(),
									component.getFieldName());
						}
					}

				}

			}

			// add record id if exist
			String recId = layoutIdsByPosition.get(layoutId);
			// An existing row sends its record id. A new row sends its row view id as "id" only
			// when includeBlankRows is set.
			if (!TextUtils.isEmpty(recId)) {
				records.put("id", recId);
			} else if (includeBlankRows) {
				records.put("id", layoutId + "");// 新增记录获取新布局ID
			}

			// A row is kept when it changed, when it has a record id, or when includeBlankRows is
			// set. An untouched new row with includeBlankRows false is left out.
			if (isNewOrUpdatedLayout
					|| !(TextUtils.isEmpty(recId) && !includeBlankRows)) {// 记录不为新增记录或保持被保存
				formData.add(records);
			}

		}

		return formData;
	}

	/**
	 * Decides whether one field differs from the cached defaults.
	 */
	private boolean isFieldChanged(String fieldValue, String fieldName) {
		boolean ret = true;
		// If no defaults exist yet (addItem has never run), every field counts as changed.
		if (defaultValues != null) {
			// An empty value counts as changed only if the field had a default, so clearing a
			// default counts. With default "1": value "1" gives false, "2" gives true, and ""
			// gives true.
			if (TextUtils.isEmpty(fieldValue)) { // 值为空时需要将字段加入进行保存
				ret = defaultValues.containsKey(fieldName);
			} else if (!defaultValues.containsKey(fieldName)
					|| !fieldValue.equals(defaultValues.get(fieldName))) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	// 获得指定布局下的计算字段
	private List<String> getComputeFieldNames(int layoutId) {

		// Names of components in the row whose field definition is marked as computed; these are
		// the fields the server fills in.
		List<String> ret = new ArrayList<String>();

		// Throws if the row id is no longer in the map.
		for (NewBaseLayoutComponent component : getComponents().get(layoutId)) {
			CustomizableLayoutField layoutField = findField(fields,
					component.getEntityName(), component.getFieldName());
			if (layoutField != null && layoutField.isCompute()) {
				ret.add(component.getFieldName());
			}
		}

		return ret;
	}

	// 获得指定布局下的非计算字段的值
	private Map<String, String> collectComponentValues(int layoutId,
			List<String> excludeFields) {

		Map<String, String> ret = new HashMap<String, String>();

		// Computed fields are left out of the values sent to the server.
		for (NewBaseLayoutComponent component : getComponents().get(layoutId)) {
			if (!excludeFields.contains(component.getFieldName())) {
				// Lookups contribute their id value instead of their display text.
				if (component instanceof NewLookupComponent) {
					NewLookupComponent lookupComponent = (NewLookupComponent) component;
					ret.put(component.getFieldName(),
							lookupComponent.getIdValue());
				} else if (component instanceof NewLookupMultipleComponent) {
					NewLookupMultipleComponent lookupComponent = (NewLookupMultipleComponent) component;
					ret.put(component.getFieldName(),
							lookupComponent.getIdValue());
				} else {
					ret.put(component.getFieldName(), component.getValue());
				}
			}
		}

		return ret;
	}

	/**
	 * Writes server results into the row's components.
	 */
	private void applyComputedValues(int layoutId, Map<String, String> values) {

		// The response can arrive after the row was deleted, so a missing row is ignored.
		if (getComponents() != null && getComponents().get(layoutId) != null) {

			for (NewBaseLayoutComponent component : getComponents().get(
					layoutId)) {

				// Any component whose field name is a key in the response is updated, not only
				// fields marked as computed.
				if (values.containsKey(component.getFieldName())) {
					component
							.setValue(values.get(component.getFieldName()));
				}
			}

		}
	}

	public String getEntityName() {
		return entityName;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * Only swaps the list; unlike setDataList nothing is rebuilt.
	 */
	public void setDataListOnly(List<Map<String, String>> dataList) {
		this.dataList = dataList;
	}

	public Map<Integer, List<NewBaseLayoutComponent>> getComponents() {
		return componentsByLayout;
	}

	/**
	 * Builds one empty row: a vertical layout with a generated id, the inflated header and the
	 * section views. Its components are registered under that id while the sections are built.
	 */
	private ViewGroup createDetailItemView() {

		LinearLayout layoutView = new LinearLayout(context);

		// This id becomes the row key in every per-row map and is stored as the remove button's
		// tag.
		Integer layoutId = ViewIdGenerator.generateId();

		layoutView.setId(layoutId);

		layoutView.setOrientation(LinearLayout.VERTICAL);
		layoutView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The header contains the order number text and the remove button that createItemView
		// looks up.
		View headerView = inflater.inflate(
				R.layout.customizable_edit_list_section_header, null);
		layoutView.addView(headerView);

		LinearLayout secView = new LinearLayout(context);
		secView.setOrientation(LinearLayout.VERTICAL);
		secView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The id is recorded before the sections are built.
		layoutIds.add(layoutId);

		// 构建子布局
		List<LinearLayout> sectionViews = createSectionViews(layoutId,
				Boolean.valueOf(false), Boolean.valueOf(true), true);

		// Section views are stacked in section order.
		for (int j = 0; j < sectionViews.size(); j++) {
			secView.addView((View) sectionViews.get(j));
		}

		layoutView.addView(secView);

		return layoutView;

	}

	/**
	 * 按Section进行分组布局
	 * 
	 * @param layoutId
	 *            布局ID
	 * @param isReadOnly
	 *            是否只读
	 * @param isRequire
	 */
	private List<LinearLayout> createSectionViews(Integer layoutId,
			Boolean isReadOnly, Boolean isRequire, boolean clearData) {

		// One vertical layout per section, in the order the layout lists them.
		List<LinearLayout> layoutViews = new ArrayList<LinearLayout>();

		List<CustomizableLayoutSection> sections = layout.getSections();

		// The same fields list is passed for every section.
		for (int i = 0; i < sections.size(); i++) {

			layoutViews.add(createSectionLayout(layoutId, sections.get(i),
					fields, isReadOnly, isRequire, clearData));

		}

		return layoutViews;
	}

	// 一个布局形成一个layout（一行或二行的样式）
	private LinearLayout createSectionLayout(Integer layoutId,
			CustomizableLayoutSection section,
			List<CustomizableLayoutField> fields, Boolean isReadOnly,
			Boolean isRequire, boolean clearData) {

		// Holds the section's visible components, separated by thin lines.
		LinearLayout cellLayout = new LinearLayout(context);
		cellLayout.setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0); // 设置边距
		cellLayout.setPadding(0, 0, 0, 0);// 内边距
		cellLayout.setLayoutParams(lp);
		List<Cell> cells = section.obtainCells();
		// Cells come from section.obtainCells() in the order it returns them.
		for (Cell cell : cells) {

			// A cell with no matching field definition is skipped without a separator.
			if (findFieldByCell(fields, cell) != null) {
				boolean isVisible = createComponentForCell(layoutId,
						cellLayout, fields, cell, isReadOnly, isRequire);

				// A hidden component returns false, so it gets no separator line.
				if (isVisible) {
					addSeparator(cellLayout);
				}

			}

		}
		return cellLayout;

	}

	private void addSeparator(LinearLayout cellLayout) {

		TextView seperator = new TextView(context);
		seperator.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1));
		// A fixed ARGB colour for the separator line.
		seperator.setBackgroundColor(0xffdedede);
		cellLayout.addView(seperator);
	}

	// 根据Cell中的Entity与Name来获得LayoutField
	private CustomizableLayoutField findFieldByCell(
			List<CustomizableLayoutField> fields, Cell cell) {
		// Returns the first field whose entity and name match the cell, ignoring case, or null if
		// none does.
		for (CustomizableLayoutField customizableLayoutField : fields) {
			if (customizableLayoutField.getEntityName().equalsIgnoreCase(
					cell.getEntity())
					&& customizableLayoutField.getFieldName()
							.equalsIgnoreCase(cell.getName())) {
				return customizableLayoutField;
			}
		}

		return null;
	}

	/**
	 * Same case-insensitive match as findFieldByCell, but with the entity and field name given
	 * directly.
	 */
	private CustomizableLayoutField findField(
			List<CustomizableLayoutField> fields, String entityName,
			String fieldName) {
		for (CustomizableLayoutField customizableLayoutField : fields) {
			if (customizableLayoutField.getEntityName().equalsIgnoreCase(
					entityName)
					&& customizableLayoutField.getFieldName()
							.equalsIgnoreCase(fieldName)) {
				return customizableLayoutField;
			}
		}

		return null;
	}

	/**
	 * Null until the first addItem. After that it holds the default for each cell, computed once,
	 * and isFieldChanged compares row values against it.
	 */
	private HashMap<String, String> defaultValues = null;

	/**
	 * Fills a new record with default values from the layout cells.
	 */
	private void fillDefaultValues(Map<String, String> record) {

		// Later calls copy the cached defaults. A value under the plain name wins, and
		// "<name>-value" is copied only when the plain name has no entry.
		if (defaultValues != null) {

			for (CustomizableLayoutSection section : layout.getSections()) {
				for (Cell cell : section.obtainCells()) {

					if (defaultValues.containsKey(cell.getName())) {
						record.put(cell.getName(),
								defaultValues.get(cell.getName()));
					} else if (defaultValues.containsKey(cell.getName()
							+ "-value")) {
						record.put(cell.getName() + "-value",
								defaultValues.get(cell.getName() + "-value"));
					}

				}
			}

		} else {

			// The first call creates the cache and fills it while filling the record.
			defaultValues = new HashMap<String, String>();

			for (CustomizableLayoutSection section : layout.getSections()) {
				for (Cell cell : section.obtainCells()) {

					fillCellDefault(cell, record);

				}
			}

		}

	}

	/**
	 * Computes one cell's default and writes it to both the record and the cache.
	 */
	private void fillCellDefault(Cell cell, Map<String, String> record) {

		// For pick lists, the first entry marked as default is stored under "<name>-value" and the
		// method returns.
		if ("picklist".equalsIgnoreCase(cell.getType())) {

			CustomizableLayoutField layoutField = findFieldByCell(fields, cell);
			// If no entry is marked as default, execution falls through to the cell's own default
			// value below.
			for (PickListEntry entry : layoutField.getListEntries()) {
				if (entry.isDefault()) {

					record.put(cell.getName() + "-value",
							String.valueOf(entry.getValue()));
					defaultValues.put(cell.getName() + "-value",
							String.valueOf(entry.getValue()));

					return;
				}
			}
		}

		// Used for pick lists without a default entry and for every other type.
		String value = cell.getDefaultValue();

		// Blank defaults and the literal text "undefined" are not stored.
		if (!StringUtils.isEmpty(value) && !"undefined".equals(value)) {

			// 对于时间类型，按字段长度格式化或截取默认值
			if (cell.getType().equalsIgnoreCase("date")
					|| cell.getType().equalsIgnoreCase("datetime")) {

				// "$NOW$" becomes the current time, formatted by the DateUtils2 method chosen by
				// cell length 1 to 6. Other lengths keep "$NOW$" as it is.
				if (value.equalsIgnoreCase("$NOW$")) {
					if (cell.getLength() == 1) {
						value = DateUtils2.formatToYear(new Date());
					} else if (cell.getLength() == 2) {
						value = DateUtils2.formatToMonth(new Date());
					} else if (cell.getLength() == 3) {
						value = DateUtils2.formatToDay(new Date());
					} else if (cell.getLength() == 4) {
						value = DateUtils2.formatToHour(new Date());
					} else if (cell.getLength() == 5) {
						value = DateUtils2.formatToMinute(new Date());
					} else if (cell.getLength() == 6) {
						value = DateUtils2.formatToSecond(new Date());
					}
				} else {
					// A fixed default is cut to a prefix whose length follows the cell length: 4,
					// 7, 10, 13, 16 or 19 characters. For example, length 3 with a 16-character
					// value keeps the first 10 characters.
					if (cell.getLength() == 1) {
						if (value.length() > 4) {
							value = value.substring(0, 4);
						}
					} else if (cell.getLength() == 2) {
						if (value.length() > 7) {
							value = value.substring(0, 7);
						}
					} else if (cell.getLength() == 3) {
						if (value.length() > 10) {
							value = value.substring(0, 10);
						}
					} else if (cell.getLength() == 4) {
						if (value.length() > 13) {
							value = value.substring(0, 13);
						}
					} else if (cell.getLength() == 5) {
						if (value.length() > 16) {
							value = value.substring(0, 16);
						}
					} else if (cell.getLength() == 6) {
						if (value.length() > 19) {
							value = value.substring(0, 19);
						}
					}
				}
			}

			// Stored under the plain cell name, unlike pick list defaults, which use
			// "<name>-value".
			record.put(cell.getName(), value);
			defaultValues.put(cell.getName(), value);
		}

	}

	/**
	 * 构造Cell中的Entity与Name来获得CustomizableLayoutField(字段)
	 * 
	 * @param layoutId
	 * @param container
	 * @param fields
	 * @param cell
	 */
	private boolean createComponentForCell(Integer layoutId,
			LinearLayout container, List<CustomizableLayoutField> fields,
			Cell cell, Boolean isReadOnly, Boolean isRequire) {

		// Builds one component for a cell, registers it in the row maps, binds its pickers and,
		// unless the cell is hidden, adds its view to the section. The return value tells the
		// caller whether to draw a separator.
		NewBaseLayoutComponent component = null;

		// The caller already checked that this match exists.
		CustomizableLayoutField customizableLayoutField = findFieldByCell(
				fields, cell);

		// Used as the key in the lookup, picture, attachment and location maps.
		String fieldName = customizableLayoutField.getFieldName();

		String fieldType = customizableLayoutField.getFieldType();

		String entityPropertyLabel = customizableLayoutField.getDisplayLabel();

		// 是否必填

		if (cell.getReq() != null && !"".equals(cell.getReq().trim())) {
			isRequire = Boolean.parseBoolean(cell.getReq().toLowerCase());
		}

		// 是否只读
		boolean isReadonly = isReadOnly;

		// 各种只读模式
		if ("READONLYPAGE".equals(pageMode)) {
			// 只读页面 所有控件只读
			isReadonly = true;
		} else if ("NEWPAGE".equals(pageMode)) {
			// 如果控件拥有昝无新增权限 或者是控件为计算字段(根据后台api的云动作后台返回的JSON数据isCompute属性)
			// cell.isCompute()字段云动作字段，field.isCompute()新增字段
			if (!cell.isCanCreate() || cell.isCompute()
					|| customizableLayoutField.isCompute()) {
				// 只读
				isReadonly = true;
			}
		} else if ("EDITPAGE".equals(pageMode)) {
			// 如果控件拥有昝无编辑，权限 或者是控件为计算字段(根据后台api的云动作后台返回的JSON数据isCompute属性)
			if (!cell.isCanUpdate() || cell.isCompute()
					|| customizableLayoutField.isCompute()) {
				// 只读
				isReadonly = true;
			}
		}

		// Types are matched ignoring case. isReadonly, worked out above from the page mode and the
		// cell's create, update and compute flags, decides whether number fields get the compute
		// listener and which hint is set below. Each component receives pageMode itself.
		if ("Text".equalsIgnoreCase(fieldType)) {

			component = new NewTextComponent(context, customizableLayoutField,
					cell, cell.getDefaultValue(), pageMode, distinguish);

		} else if ("phone".equalsIgnoreCase(fieldType)
				|| "qq".equalsIgnoreCase(fieldType)
				|| "weibo".equalsIgnoreCase(fieldType)
				|| "wechat".equalsIgnoreCase(fieldType)
				|| "url".equalsIgnoreCase(fieldType)
				|| "email".equalsIgnoreCase(fieldType)
				|| "autonumber".equalsIgnoreCase(fieldType)
				|| "mobilephone".equalsIgnoreCase(fieldType)) {

			// 其实是Text的一种特别类型
			component = new NewTextComponent(context, customizableLayoutField,
					cell, cell.getDefaultValue(), pageMode, distinguish);

		} else if ("TextArea".equalsIgnoreCase(fieldType)) {

			int rows = 3;
			if (cell.getRows() > 0) {
				rows = cell.getRows();
			}
			component = new NewTextAreaComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("Number".equalsIgnoreCase(fieldType)) {

			// Number, percent and money fields that can be edited start a compute request for
			// their row when their value changes.
			component = new NewNumberComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

			if (!isReadonly) { // 设置数据变化监听
				// The row id is passed along, so onDataChanged knows which row to recompute.
				component.setDataChangedListener(layoutId,
						createComputeListener());
			}

		} else if ("percent".equalsIgnoreCase(fieldType)) {

			component = new NewNumberComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

			if (!isReadonly) { // 设置数据变化监听
				component.setDataChangedListener(layoutId,
						createComputeListener());
			}

		} else if ("Money".equalsIgnoreCase(fieldType)) {

			component = new NewMoneyComponent(context, customizableLayoutField,
					cell, cell.getDefaultValue(), pageMode, distinguish);

			if (!isReadonly) { // 设置数据变化监听
				component.setDataChangedListener(layoutId,
						createComputeListener());
			}

		} else if ("Multi".equalsIgnoreCase(fieldType)) {

			List<Option> optionItems = customizableLayoutField
					.getOptionItems();// 下拉框数值对应表如：0:A|1:B|2:C|3:D

			component = new NewMultiOptionComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("PickList".equalsIgnoreCase(fieldType)) {

			List<PickListEntry> listEntries = customizableLayoutField
					.getListEntries();

			component = new NewPickListComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("DatePicker".equalsIgnoreCase(fieldType)) {

			String dateType = customizableLayoutField.getDateType();

			component = new NewDatePickerComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("Bool".equalsIgnoreCase(fieldType)
				|| "Boolean".equalsIgnoreCase(fieldType)) { // 布尔值

			component = new NewBooleanComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("Lookup".equalsIgnoreCase(fieldType)) {

			String lookupEntity = customizableLayoutField.getLookupEntity();
			String lookupShowField = customizableLayoutField
					.getLookupShowFields();

			component = new NewLookupComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("referencelist".equalsIgnoreCase(fieldType)) {

			component = new NewLookupMultipleComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("Picture".equalsIgnoreCase(fieldType)) {

			component = new NewPictureComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("Location".equalsIgnoreCase(fieldType)) {

			component = new NewLocationComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("attachment".equalsIgnoreCase(fieldType)) {

			component = new NewAttachmentComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish);

		} else if ("signature".equalsIgnoreCase(fieldType)) {

			// The only component built with the row id.
			component = new NewSignatureComponent(context,
					customizableLayoutField, cell, cell.getDefaultValue(),
					pageMode, distinguish, layoutId);

		}

		// An unknown field type creates nothing but returns true, so the caller still adds a
		// separator.
		if (component == null) {
			return true;
		}

		// Computed fields get the auto-create hint. Editable components, and every component on a
		// read-only page, start with an empty value. A read-only component on a new or edit page
		// gets the hint.
		if (cell.isCompute() || customizableLayoutField.isCompute()) {// 计算字段
			component.setHint(LocaleStrings.getString("autoCreateAfterSave"));
		} else if (!isReadonly || !("NEWPAGE".equals(pageMode))
				&& !("EDITPAGE".equals(pageMode))) {
			component.setValue("");
		} else {// 新增，编辑控件可编辑状态
			component.setHint(LocaleStrings.getString("autoCreateAfterSave"));
		}

		// 将控件加入本地集合中
		if (componentsByLayout.get(layoutId) == null) {
			// Components are registered before the visibility checks below, so hidden cells are
			// still validated and collected with their row.
			componentsByLayout.put(layoutId,
					new ArrayList<NewBaseLayoutComponent>());
		}
		componentsByLayout.get(layoutId).add(component);

		// 如果是Lookup类型的数据，也放到另一个集合里面
		if ("Lookup".equalsIgnoreCase(fieldType)) {
			((NewLookupComponent) component).setIdValue("");
			// Single lookups also go in the lookup map, after their id is cleared, so a 2001
			// result can find them by row and field.
			if (lookupComponentsByLayout.get(layoutId) == null) {
				lookupComponentsByLayout.put(layoutId,
						new HashMap<String, NewLookupComponent>());
			}
			lookupComponentsByLayout.get(layoutId).put(fieldName,
					(NewLookupComponent) component);

			// The field mapping is passed to the lookup screen for writing picked values back.
			bindLookupTouch(layoutId, (NewLookupComponent) component,
					customizableLayoutField.getFieldMapping(), false);
		} else if ("referencelist".equalsIgnoreCase(fieldType)) {
			((NewLookupMultipleComponent) component).setIdValue("");
			if (lookupMultipleComponentsByLayout.get(layoutId) == null) {
				lookupMultipleComponentsByLayout.put(layoutId,
						new HashMap<String, NewLookupMultipleComponent>());
			}
			lookupMultipleComponentsByLayout.get(layoutId).put(fieldName,
					(NewLookupMultipleComponent) component);

			bindLookupTouch(layoutId, (NewLookupMultipleComponent) component,
					customizableLayoutField.getFieldMapping(), true);
		} else if ("Picture".equalsIgnoreCase(fieldType)) {
			// 如果是picture类型的控件，也放到另一个集合里面
			if (pictureComponentsByLayout.get(layoutId) == null) {
				pictureComponentsByLayout.put(layoutId,
						new HashMap<String, NewPictureComponent>());
			}
			pictureComponentsByLayout.get(layoutId).put(fieldName,
					(NewPictureComponent) component);

			// The cell's photograph and upload flags decide whether tapping offers camera,
			// gallery, or both.
			bindPhotoButton(layoutId, (NewPictureComponent) component,
					cell.isAllowPhotograph(), cell.isAllowUpload());

		} else if ("Attachment".equalsIgnoreCase(fieldType)) {
			// 如果是attachment类型的控件，也放到另一个集合里面
			if (attachmentComponentsByLayout.get(layoutId) == null) {
				attachmentComponentsByLayout.put(layoutId,
						new HashMap<String, NewAttachmentComponent>());
			}
			attachmentComponentsByLayout.get(layoutId).put(fieldName,
					(NewAttachmentComponent) component);
			bindAttachmentButton(layoutId, (NewAttachmentComponent) component);

		} else if ("Location".equalsIgnoreCase(fieldType)) {
			// 如果是location类型的控件，也放到另一个集合里面
			if (locationComponentsByLayout.get(layoutId) == null) {
				locationComponentsByLayout.put(layoutId,
						new HashMap<String, NewLocationComponent>());
			}
			locationComponentsByLayout.get(layoutId).put(fieldName,
					(NewLocationComponent) component);

			String[] values = "".split(FileDownloader.LOCATION_SEPARATOR);
			((NewLocationComponent) component).setInputValue(values[0]);
			// isFromView is true, so auto-locating cells start locating as soon as the row is
			// built.
			bindLocationComponent(layoutId, (NewLocationComponent) component,
					cell.isAutoLocation(), true);

		}

		// 如果为只读项目并且是不可读，则不显示控件
		if ("READONLYPAGE".equals(pageMode) && (!cell.isReadable())) {
			// Hidden cases: a read-only page with an unreadable cell, a new page where the cell
			// can neither be created nor read, and an edit page where it can neither be updated
			// nor read. The component stays registered but its view is not added.
			return false;
		}

		// 当页面为新增时，则根据云动作的"readable"://字段对控件是否显示判断
		if (("NEWPAGE".equals(pageMode)) && (!cell.isCanCreate())
				&& !cell.isReadable()) {
			return false;
		}

		// 当页面为编辑时，则根据云动作的"readable"://字段对控件是否显示判断
		if (("EDITPAGE".equals(pageMode)) && (!cell.isCanUpdate())
				&& !cell.isReadable()) {
			return false;
		}

		// 将控件加入容器
		container.addView(component.getView());

		// 调用新加控件的监听，对关联字段进行处理
		if (changeListener != null) {
			// Adding a component can start cascade requests for lookups in the row that already
			// have ids.
			changeListener.onComponentAdded(layoutId);
		}

		return true;
	}

	/**
	 * Read-only location components get no listeners and are not auto-located.
	 */
	private void bindLocationComponent(final Integer layoutId,
			NewLocationComponent component, boolean isAuto,
			final boolean isFromView) {

		// The shared location fields are overwritten for each editable component bound.
		if (!component.getReadonly()) {

			final String fieldName = component.getFieldName();// 当前控件的名称

			// Shared by all location components of this adapter.
			locationEntity = component.getLocationEntity();

			locationEditText = component.getEditText();

			component.getInputSaveField();

			ImageView locationUploadImg = component.getLocationUploadImg();

			// Auto mode starts locating immediately and makes the text field unfocusable, so the
			// address comes only from the locator.
			if (isAuto) {

				// Auto-located components are added to the static list that updateLocationText
				// writes into.
				if (isFromView) {
					locationComponents.add(component);
					startLocating(layoutId, false, fieldName);
				}

				// The text field cannot be focused, so auto-located addresses are not typed by
				// hand.
				locationEditText.setFocusable(false);

			} else {
				// Manual mode starts locating only when the upload image is tapped.
				locationUploadImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						startLocating(layoutId, false, fieldName);

					}
				});

			}
		}

	}

	/**
	 * 获取位置信息
	 * 
	 * @param layoutId
	 * @param isFromRealationView
	 *            是从相关页面的地址传递还是当前页面
	 * @param fieldName
	 */
	public void startLocating(Integer layoutId, boolean isFromRealationView,
			String fieldName) {
		// Saved statically so updateLocationText knows whether to write into components.
		locationFromRelation = isFromRealationView;
		// The listener is told the field and row so the reported location can be routed to that
		// component.
		locationListener.setFieldName(fieldName);
		locationListener.setLayoutId(layoutId);
		// The previous client is stopped first, so each adapter runs only one client at a time.
		if (locationClient != null) {
			locationClient.stop();
		}
		// The application context outlives the screen.
		locationClient = new LocationClient(context.getApplicationContext()); // 声明LocationClient类
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		// The scan interval is 500 ms, so the client keeps reporting until the next call stops it
		// above, or releaseLocating does when the screen is destroyed.
		option.setScanSpan(500);
		// GPS, coordinate type and address type are all set before the client starts.
		locationClient.setLocOption(option);

		// 权限检查：定位需要ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION
		String[] perms = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};
		// Locating starts only if permission is already granted. Otherwise request code 908 is
		// raised, and the configured but unstarted client stays reachable through
		// getLocationClient.
		if (CustomizableLayoutActivity.requestPermissionIfNeeded(
				(android.app.Activity) context, perms,
				Manifest.permission.ACCESS_FINE_LOCATION, 908)) {
			// 启动定位
			locationClient.start();
			locationClient.requestLocation();// 定位更新
		}
	}

	private LocationListener locationListener = new LocationListener(
			"detailAdapter");

	private LocationClient locationClient;

	/**
	 * Static entry point for reported locations; it also keeps the address and coordinates in the
	 * static fields.
	 */
	public static void updateLocationText(Integer layoutId, String fieldName,
			String longAddress, String longitude, String Latitude) {
		// Kept even when nothing is written into components.
		locationValue = longAddress;
		// Stored in "longitude,latitude" order.
		locationAddress = longitude + "," + Latitude;

		// Nothing is written into components when locating was started for the related page, or
		// when the address is null or empty.
		if (!locationFromRelation) {
			if (longAddress != null && !longAddress.equals("")) {
				// Every auto-located component, from all rows and all adapters, gets the same
				// address in both its edit text and its save field.
				for (int i = 0; i < locationComponents.size(); i++) {
					locationComponents.get(i).getEditText()
							.setText(longAddress);
					locationComponents.get(i).getInputSaveField()
							.setText(longAddress);

				}
				// A row removed since the request is left out.
				if (locationComponentsByLayout.get(layoutId) == null) {
					return;
				}
				// The component for this exact row and field is then updated as well. This assumes
				// the field is registered in that row.
				locationComponentsByLayout.get(layoutId).get(fieldName)
						.getEditText().setText(longAddress);

				locationComponentsByLayout.get(layoutId).get(fieldName)
						.getInputSaveField().setText(longAddress);

				if (longitude != "" && longitude != null && Latitude != ""
						&& Latitude != null) {

					locationComponentsByLayout.get(layoutId).get(fieldName)
							.getInputSaveField()
							.setText(longAddress + FileDownloader.LOCATION_JOIN_SEPARATOR + locationAddress);
				}
			}
		}

	}

	/**
	 * Read-only attachment components get no click listener.
	 */
	private void bindAttachmentButton(Integer layoutId,
			NewAttachmentComponent component) {
		if (!component.getReadonly()) {
			String fieldName = component.getFieldName();// 当前控件的名称
			String lookupEntity = component.getLookupEntity();
			component.getAttachmentAddImg().setOnClickListener(
					new AttachmentClickListener(layoutId, fieldName,
							lookupEntity));
		}
	}

	/**
	 * Opens the file picker for one attachment field after storage permission is granted.
	 */
	class AttachmentClickListener implements View.OnClickListener {
		private Integer layoutId;
		private String fieldName;

		public AttachmentClickListener(Integer layoutId, String fieldName,
				String lookupEntity) {
			this.fieldName = fieldName;
			this.layoutId = layoutId;
		}

		@Override
		public void onClick(View v) {
			// 权限检查：附件选择也需要存储权限
			String[] perms = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			// Recorded before the permission request so the host can resume; false marks the
			// request as an attachment request.
			pendingFieldName = fieldName;
			pendingLayoutId = layoutId;
			storagePermissionPending = false;
			// Opens the picker right away only if permission is already granted. Otherwise request
			// code 901 is raised.
			if (CustomizableLayoutActivity.requestPermissionIfNeeded(
					(android.app.Activity) context, perms,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, 901)) {
				openAttachmentPicker(fieldName, layoutId);
			}
		}

	}

	public void setMainRecordId(String mainRecordId) {
		this.mainRecordId = mainRecordId;
	}

	/**
	 * Read-only picture components get no click listener.
	 */
	private void bindPhotoButton(Integer layoutId,
			NewPictureComponent component, boolean isPhoto, boolean isPicture) {

		if (!component.getReadonly()) {

			String fieldName = component.getFieldName();// 当前控件的名称
			String lookupEntity = component.getLookupEntity();

			component.getPhotoAddImg().setOnClickListener(
					new PhotoClickListener(layoutId, fieldName, lookupEntity,
							isPhoto, isPicture));

		}

	}

	/**
	 * Chooses the photo source from the cell's two flags.
	 */
	class PhotoClickListener implements View.OnClickListener {
		private String fieldName;
		private Integer layoutId;
		private boolean allowUpload;
		private boolean allowPhotograph;

		public PhotoClickListener(Integer layoutId, String fieldName,
				String lookupEntity, boolean allowPhotograph, boolean allowUpload) {
			this.fieldName = fieldName;
			this.layoutId = layoutId;
			this.allowUpload = allowUpload;
			this.allowPhotograph = allowPhotograph;
		}

		@Override
		public void onClick(View v) {
			// Both allowed shows the menu, only upload opens the gallery, and only photograph
			// opens the camera. The three cases are mutually exclusive, and with neither flag
			// nothing happens.
			if (allowPhotograph && allowUpload) {// 拍照和图片都有权限，弹出选择菜单
				showPhotoSourceMenu(v, fieldName, layoutId);
			}

			if (!allowPhotograph && allowUpload) {// 拍照无权限，直接打开图片页面
				requestPhotoSource(false, fieldName, layoutId);
			}

			if (allowPhotograph && !allowUpload) {// 上传图片无权限，直接打开相机页面
				requestPhotoSource(true, fieldName, layoutId);
			}
		}
	}

	/**
	 * Set by openCamera and read when the camera result arrives. The file scheme decides how the
	 * picture path is read.
	 */
	private Uri imageUri;

	/**
	 * 检查存储权限后拍照或从相册选择图片
	 * @param useCamera true=拍照, false=从相册选
	 */
	public void requestPhotoSource(boolean useCamera, String fieldName, Integer layoutId) {
		// Storage access is checked first, and then camera access when the camera is used.
		String[] perms = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		
		// Recorded before the permission request so the host can resume; true marks the request as
		// a photo request.
		pendingFieldName = fieldName;
		pendingLayoutId = layoutId;
		storagePermissionPending = true;
		// Storage permission uses request code 903. Only when it is already granted does the flow
		// continue.
		if (CustomizableLayoutActivity.requestPermissionIfNeeded(
				(android.app.Activity) context, perms,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 903)) {
			// The camera needs its own permission, requested with code 904. The gallery does not.
			if (useCamera) {
				String[] cameraPerms = {Manifest.permission.CAMERA};
				if (CustomizableLayoutActivity.requestPermissionIfNeeded(
						(android.app.Activity) context, cameraPerms,
						Manifest.permission.CAMERA, 904)) {
					openCamera(fieldName, layoutId);
				}
			} else {
				openPhotoPicker(fieldName, layoutId);
			}
		}
	}

	/**
	 * Shows a two-item popup over the tapped view.
	 */
	private void showPhotoSourceMenu(final View v, final String fieldName,
			final Integer layoutId) {
		// Rebuilt on each show, so the labels follow the current locale strings.
		menuItems = new ArrayList<String>();
		// 添加从手机相册选择
		menuItems.add(LocaleStrings.getString("uploadMobilePhonePhotos"));
		// 添加拍照并上传选项
		menuItems.add(LocaleStrings.getString("takePictureAndUpload"));

		// The click handler maps the chosen item back through menuItems by position.
		QuickActionPopup.showPopup(v.getContext(), v, menuItems, null,
				new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// Compared by text, so the branches depend on these exact locale strings.
						String selected = menuItems.get(position);
						if (selected
								.equals(LocaleStrings.getString("uploadMobilePhonePhotos"))) {
							// 手机相册
							requestPhotoSource(false, fieldName, layoutId);
						} else if (selected
								.equals(LocaleStrings.getString("takePictureAndUpload"))) {
							// 拍照
							requestPhotoSource(true, fieldName, layoutId);
						}
					}
				});
	}

	/**
	 * Sets the current attachment field and row, then opens the local file chooser.
	 */
	public void openAttachmentPicker(String fieldName, Integer layoutId) {

		// 获取当前控件名称
		currentAttachmentComponent = attachmentComponentsByLayout.get(layoutId)
				.get(fieldName);

		currentFieldName = fieldName;
		currentLayoutId = layoutId;

		// Request code 7001 is shared with the lookup, picture and camera screens.
		// onActivityResult tells them apart mostly by result code.
		Intent intent = new Intent(context, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		((Activity) context).startActivityForResult(intent, 7001);
		ActivityTransition.applyEnterTransition(((Activity) context));
	}

	/**
	 * Opens the image list screen with the field's current photos.
	 */
	public void openPhotoPicker(String fieldName, Integer layoutId) {
		// 获取当前控件名称
		currentPictureComponent = pictureComponentsByLayout.get(layoutId).get(
				fieldName);

		currentFieldName = fieldName;
		currentLayoutId = layoutId;

		StringBuffer photoBuffer = null;
		ArrayList<String> photoList = new ArrayList<String>();
		Intent intent = new Intent();
		String photoStr = "";

		// The saved per-field buffer is used if this field already has one. Otherwise the
		// component's initial buffer is used.
		if (photoBuffers.containsKey(layoutId)
				&& photoBuffers.get(layoutId).containsKey(fieldName)) {
			photoStr = photoBuffers.get(layoutId).get(fieldName).toString();
		} else {
			photoStr = currentPictureComponent.getInitPhotoBuffer().toString();
		}

		// A new buffer holding the saved text, so the stored buffer object is replaced rather than
		// shared.
		photoBuffer = new StringBuffer().append(photoStr);

		// The list is taken as it is, not copied: either the saved one or the component's initial
		// list.
		if (photoLists.containsKey(layoutId)
				&& photoLists.get(layoutId).containsKey(fieldName)) {
			photoList = photoLists.get(layoutId).get(fieldName);
		} else {

			photoList = currentPictureComponent.getInitPhotoList();
		}

		// From here on the saved state for this row and field holds this buffer and list.
		keepPhotos(photoBuffer, photoList);
		intent.setClass(context, EventImgFileListActivity.class); // 传入要迁移的页面参数
		intent.putStringArrayListExtra("photolists", photoList);
		intent.putExtra("photobuffer", photoBuffer.toString());

		((Activity) context).startActivityForResult(intent, 7001); // 进入图片管理页

	}
	/**
	 * Starts the camera with the output written to a new file. The result arrives in
	 * onActivityResult under request code 7001.
	 */
	public void openCamera(String fieldName, Integer layoutId) {
		// 获取当前控件名称
		currentPictureComponent = pictureComponentsByLayout.get(layoutId).get(
				fieldName);

		currentFieldName = fieldName;
		currentLayoutId = layoutId;

		StringBuffer photoBuffer = null;
		ArrayList<String> photoList = new ArrayList<String>();
		// The camera path resets the saved buffer and list to the component's initial ones.
		photoBuffer = currentPictureComponent.getInitPhotoBuffer();
		photoList = currentPictureComponent.getInitPhotoList();
		keepPhotos(photoBuffer, photoList);

		ContentValues values = new ContentValues();
		imageUri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Photos go to a folder under the public DCIM directory, which is created if missing.
		File path = new File(Environment.getExternalStoragePublicDirectory(
				Environment. DIRECTORY_DCIM).getAbsolutePath()+"/WisPhoto");
		if(!path.isDirectory()){
			path.mkdirs();
		}
		// The current time in milliseconds makes each file name unique.
		File file = new File(path,"wis_"+System.currentTimeMillis()+".jpg");
		// A file Uri, so the result branch reads the path directly and asks the media scanner to
		// index the file.
		imageUri = Uri.fromFile(file);
		// The URI passed as EXTRA_OUTPUT comes from FileDownloader.getUriForFile, not from
		// imageUri.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileDownloader.getUriForFile(context, file));
		((Activity) context).startActivityForResult(intent,
				7001);
	
	}
	
	
	/**
	 * Binds a delayed tap handler to the lookup box of an editable single or multi-reference
	 * lookup.
	 */
	private void bindLookupTouch(Integer layoutId, NewBaseLayoutComponent paramComponent, Map<String,String> filedMapping,boolean isMultiple) {
		
		if(!isMultiple){
			NewLookupComponent component = (NewLookupComponent) paramComponent;
			if (!component.getReadonly()) {// 判断只读，只读则禁止点击
				String fieldName = component.getFieldName();// 当前控件的名称
				String lookupEntity = component.getLookupEntity();
				String lookupShowFields = component.getLookupShowFields();
				// 为Text注册点击事件
				component.getLookupBox().setOnTouchListener(
						new LookupTouchListener(component, layoutId, fieldName,
								lookupEntity, lookupShowFields, filedMapping,isMultiple));
			}
		}else{
			
			NewLookupMultipleComponent component = (NewLookupMultipleComponent) paramComponent;
			
			if (!component.getReadonly()) {// 判断只读，只读则禁止点击
				String fieldName = component.getFieldName();// 当前控件的名称
				String lookupEntity = component.getLookupEntity();
				String lookupShowFields = component.getLookupShowFields();
				// 为Text注册点击事件
				component.getLookupBox().setOnTouchListener(
						new LookupTouchListener(component, layoutId, fieldName,
								lookupEntity, lookupShowFields, filedMapping,isMultiple));
			}
		}
	}

	/**
	 * Treats a short, nearly still touch as a tap and opens the matching lookup screen.
	 */
	class LookupTouchListener implements View.OnTouchListener {

		private float downX;
		private float downY;
		private float lastX;
		private float lastY;
		private boolean touchPending;
		private Integer layoutId;
		private String fieldName;
		private String lookupEntity;
		private String lookupShowFields;
		private HashMap<String, String> filedMapping;
		private NewLookupComponent singleComponent;
		private NewLookupMultipleComponent multipleComponent;
		private boolean isMultiple;

		public LookupTouchListener(NewBaseLayoutComponent component,
				Integer layoutId, String fieldName, String lookupEntity,
				String lookupShowFields, Map<String, String> filedMapping,boolean isMultiple) {
			this.layoutId = layoutId;
			this.fieldName = fieldName;
			this.lookupEntity = lookupEntity;
			this.lookupShowFields = lookupShowFields;

			// A separate copy, so later changes to the field definition's mapping do not alter
			// what this listener sends.
			this.filedMapping = new HashMap<String, String>();

			if (filedMapping != null) {
				this.filedMapping.putAll(filedMapping); // 复制一个对象
			}
			
			if(!isMultiple){
				this.singleComponent = (NewLookupComponent) component;
				// Assigns the adapter's entityName field, not a field of this listener.
				entityName = component.getEntityName();
			}else{
				this.multipleComponent = (NewLookupMultipleComponent) component;
				entityName = ((NewLookupMultipleComponent) component).getEntityName();
			}
			
			
			this.isMultiple = isMultiple;
		}

		/**
		 * Returns false, so the box still gets its normal touch handling.
		 */
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			switch (event.getAction()) {
			// The launch is checked 200 ms after the finger goes down.
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				lastX = lastY = 0;
				touchPending = true;
				// The delay lets move events update lastX and lastY before the tap is judged.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						synchronized (context) {

							// Opens if the finger moved under 5 pixels on both axes, or if no move
							// event arrived (both still 0). A down at (100,50) followed by a move
							// to (103,52) opens; a move to (120,50) does not.
							if ((touchPending
									&& Math.abs(downX - lastX) < 5 && Math
										.abs(downY - lastY) < 5)
									|| lastX == 0 && lastY == 0) {
								// Cleared so the pending check launches only once.
								touchPending = false; // 给touch行为设置一个时间限制
								Intent intent = new Intent();
								if(!isMultiple){
									// Single lookups on the "Subject" or "Area" entities use the
									// multi-level screen. All other single lookups use the list
									// screen.
									if ("Subject".equals(lookupEntity)
											|| "Area".equals(lookupEntity)) {
										intent.setClass(v.getContext(),
												MultiLinkageLookupActivity.class);
									} else {
										intent.setClass(v.getContext(),
												LookupEntityListActivity.class);
									}
								}else{
									intent.setClass(v.getContext(),
											MultipleReferenceListActiviry.class);
								}
								
								intent.putExtra("field", fieldName);
								// The row id is sent as text and comes back as "editLayoutId", so
								// the result can find this row again.
								intent.putExtra("editLayoutId",
										String.valueOf(layoutId)); // 布局id
								intent.putExtra("lookupEntity", lookupEntity);
								intent.putExtra("lookupShowFields",
										lookupShowFields);
								// A HashMap is Serializable, so the copied mapping can travel as
								// an intent extra.
								intent.putExtra("fieldMapping", filedMapping); // 传递字段的映射，需要进行回写
								intent.putExtra("EntityName", entityName);
								
								if(!isMultiple){
									intent.putExtra("relationField",
											singleComponent.getRelationField());// 传递关联字段不为null设置
									// 关联字段的值
									intent.putExtra("relationFieldShowValue",
											singleComponent.getRelationFieldShow());
									
									((Activity) context).startActivityForResult(
											intent, 7001);
								}else{
									intent.putExtra("relationField",
											multipleComponent.getRelationField());// 传递关联字段不为null设置
									// 关联字段的值
									intent.putExtra("relationFieldShowValue",
											multipleComponent.getRelationFieldShow());
								
									((Activity) context).startActivityForResult(
											intent, 7001);
								}
								
							}

						}

					}
				}, 200);
				break;

			// Only the latest move position is kept.
			case MotionEvent.ACTION_MOVE: {
				lastX = event.getX();
				lastY = event.getY();
				break;
			}

			default:
				break;
			}
			return false;
		}
	}

	/**
	 * Branches are tried in order. The lookup result codes 2001 and 2031 are checked before the
	 * camera branch, so those results never reach it even though they share request code 7001.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A single lookup pick: the component is found by row id and field, and its id, value and
		// display text are set before dependents are cleared.
		if (resultCode == 2001) {

			// 获取当前的控件
			String fieldName = data.getStringExtra("field");
			String idValue = data.getStringExtra("idValue");
			String fieldValue = data.getStringExtra("fieldValue");
			// The row id sent out by LookupTouchListener comes back as text and is parsed here.
			Integer layoutId = Integer.valueOf(data.getStringExtra("editLayoutId"));
			String listEntityName = data.getStringExtra("entityName");

			NewLookupComponent component = lookupComponentsByLayout
					.get(layoutId).get(fieldName);

			// 需要设置ID的值和name的值
			component.setIdValue(idValue);
			component.setValue(fieldValue);
			component.setValueForDisplay(fieldValue);

			Log.i("LookupFieldIdValue", component.getLookupIdTextView()
					.getText().toString());

			if (changeListener != null) {
				changeListener.onLookupChanged(component, null, layoutId);
			}

			// Extra values from the picked record are written into matching fields of the same
			// row.
			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			if (backfillData != null && backfillData.size() > 0) {
				backfillComponents(layoutId, backfillData, listEntityName);
			}

		}else if(resultCode == 2031){// 更新多参照回调数据
			
			// A multi-reference pick returns parallel lists of ids and names.
			String fieldName = data.getStringExtra("field");
			
			ArrayList<String> idValueList = data.getStringArrayListExtra("idValue");
			
			ArrayList<String> fieldValueList = data.getStringArrayListExtra("fieldValue");
			
			Integer layoutId = Integer.valueOf(data.getStringExtra("editLayoutId"));
			
			String listEntityName = data.getStringExtra("entityName");

			NewLookupMultipleComponent component = lookupMultipleComponentsByLayout
					.get(layoutId).get(fieldName);

			// Joined with a trailing comma: ids "1" and "2" become "1,2,".
			String idValue = "";
			String fieldValue = "";
			
			for (String id : idValueList) {
				idValue += id + ",";
			}
			
			for (String name : fieldValueList) {
				fieldValue += name + ",";
			}
			
			// 需要设置ID的值和name的值
			if (component != null) {
				component.setIdValue(idValue);
				component.setValue(fieldValue);
				component.setValueForDisplay(fieldValue);
			}
			

			if (changeListener != null) {
				changeListener.onLookupChanged(null, component, layoutId);
			}

			HashMap<String, String> backfillData = (HashMap<String, String>) data
					.getSerializableExtra("backfillData");
			if (backfillData != null && backfillData.size() > 0) {
				backfillComponents(layoutId, backfillData, listEntityName);
			}

		} else if (requestCode == 7001 && resultCode == Activity.RESULT_OK) {
				
			// A camera result: the picture path is found, the image compressed, and the file
			// uploaded.
			String picturePath = null;
			// file类型的Uri直接取路径，否则从媒体库查询
			if (ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())) {
				// A file Uri is read directly and then broadcast to the media scanner so the new
				// file is indexed.
				picturePath = imageUri.getPath();
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);  
				context.sendBroadcast(intent); 
				
			} else {
				Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
				cursor.moveToFirst();
				picturePath = cursor.getString(1);
			}

			if (picturePath == null || "".equals(picturePath)) {
				return;
			}	
			
			File uploadFile = new File(picturePath);
			// The original size is taken before compressImage and passed to the upload.
			int fileSize = Long.valueOf(uploadFile.length()).intValue();
			picturePath = BitmapUtil.compressImage(picturePath, uploadFile.getName());
			uploadFile(picturePath, "photo", true, fileSize, -1);
				
		}
		else if (resultCode == 1112) {// 多张图上传
			// Several pictures returned from the image list screen. The component's list is
			// cleared and then rebuilt from them.
			ArrayList<String> pictures = data
					.getStringArrayListExtra("files");

			if (pictures.size() > 0) {

				// The component's list is cleared before the returned paths are added back.
				currentPictureComponent.setClearDataSourceList();

				currentPictureComponent.getPhotoShowLay().setVisibility(
						View.VISIBLE);

				for (String picturePath : pictures) {

					if (picturePath == null || "".equals(picturePath)) {
						continue;
					}

					// A path that is not a local file is added to the picture container as it is,
					// without being uploaded.
					if (!new File(picturePath).exists()) {
						
						if (!picturePath
								.endsWith(FileDownloader.FILE_SEPARATOR)) {
							String pathWithSeparator = picturePath + FileDownloader.FILE_SEPARATOR;
						}
						
						if (picturePath.contains(FileDownloader.FILE_SEPARATOR)) {// 返回的多个图片的fileName用分隔符分割
							String[] fileNames = picturePath.split(FileDownloader.MULTI_VALUE_SEPARATOR);
							for (int i = 0; i < fileNames.length; i++)
							{ // 为每个fileName创建一个photoitempanel
								currentPictureComponent.addPhotoToContainer(
										currentPictureComponent
												.getDragPhotoLayout(),
										fileNames[i], "fileUri");
							}
						} else {// 如果只有一个fileName直接添加
							currentPictureComponent.addPhotoToContainer(
									currentPictureComponent
											.getDragPhotoLayout(), picturePath, "fileUri");
						}
						
						continue;
					}
					
					// Each existing local file is compressed and uploaded on its own; the success
					// callback adds it to the container.
					File uploadFile = new File(picturePath);
					int fileSize = Long.valueOf(uploadFile.length()).intValue();
					picturePath = BitmapUtil.compressImage(picturePath, uploadFile.getName());
					uploadFile(picturePath, "photo", true, fileSize, -1);
				}
			}
		} else if (resultCode == 1004) {
			// A local file chosen for the current attachment field.
			String localFilePath = data.getStringExtra("filepath");

			if (localFilePath == null || "".equals(localFilePath)) {
				return;
			}

			// A path already in the attachment list is rejected with a toast.
			if (currentAttachmentComponent.getInitAttachmentList().contains(
					localFilePath)) {
				ToastUtils.showToast(context,
						LocaleStrings.getString("theAttachmentHasBeenUploadedTips"));
				return;
			}
			
			File file = new File(localFilePath);
			long len = file.length();
			// Sizes from 1 byte up to just below 52428800 bytes (50 × 1024 × 1024) are accepted,
			// so a 1048576-byte file is added. Empty files and larger files get a toast instead.
			// Below that limit the size fits in an int.
			if(len < 52428800){
				if (len >= 1) {
					int fileLength = Long.valueOf(len).intValue();
					currentAttachmentComponent.addAttachToContainer(
							localFilePath, fileLength + "", "localFilePath");
				} else {
					ToastUtils.showToast(context, LocaleStrings.getString("notUploadEmptyFile"));
				}
			}else{
				ToastUtils.showToast(context, LocaleStrings.getString("uploadFileSizeMustNotExceed50M"));
			}
			

		} else if (resultCode == 8004) {

			// A signature result carries the file URL, field, entity and row id.
			String signatureFileUrl = data.getStringExtra("signatureFileUrl");
			String fieldName = data.getStringExtra("fieldName");
			String entityName = data.getStringExtra("entityName");
			Integer layoutID = Integer.valueOf(data.getStringExtra("editLayoutId"));

			// Every component in the row whose field and entity both match gets the signature URL
			// as its value.
			for (NewBaseLayoutComponent component : componentsByLayout.get(layoutID)) {

				if (fieldName.equals(component.getFieldName()) && component.getEntityName().equals(entityName)) {
					component.setValue(signatureFileUrl);
				}
			}

		}
	}

	/**
	 * Writes picked-record values into other fields of the same row.
	 */
	private void backfillComponents(Integer layoutId, HashMap<String, String> backfillData, String listEntityName) {

		// Only components whose field is a key and whose entity equals the picked list's entity
		// are touched.
		for (NewBaseLayoutComponent component : componentsByLayout.get(layoutId)) {
			if (backfillData.containsKey(component.getFieldName()) && listEntityName.equals(component.getEntityName())) {

				// Single lookups take display text from "<field>" and id from "<field>-value".
				if (component instanceof NewLookupComponent) {
					((NewLookupComponent) component).setValue(backfillData.get(component.getFieldName()));
					((NewLookupComponent) component).setIdValue(backfillData.get(component.getFieldName() + "-value"));
					component.setValueForDisplay(backfillData.get(component.getFieldName()));
				} else if (component instanceof NewLookupMultipleComponent) {
					String idValue = backfillData.get(component.getFieldName() + "-value");
					// A blank id clears the multi-reference field's value, id and display text.
					if(idValue == null || "".equals(idValue.trim())){
						((NewLookupMultipleComponent) component).setValue("");
						((NewLookupMultipleComponent) component).setIdValue("");
						component.setValueForDisplay("");
					}else{
						((NewLookupMultipleComponent) component).setValue(backfillData.get(component.getFieldName()));
						((NewLookupMultipleComponent) component).setIdValue(idValue);
						component.setValueForDisplay(backfillData.get(component.getFieldName()));
					}
				} else if (component instanceof NewPickListComponent) {
					((NewPickListComponent) component).setValueForLabel(backfillData.get(component.getFieldName()));
				} else if (component instanceof NewBooleanComponent){ //回填布尔值
					component.setValue(backfillData.get(component.getFieldName() + "-value"));
					component.setValueForDisplay(backfillData.get(component.getFieldName()));
				} else {
					component.setValue(backfillData.get(component.getFieldName()));
				}

			}
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param picturePath
	 * @param photoType
	 * @param isregist
	 * @param fileLength
	 * @param position
	 *            图片在图片管理器中的位置
	 */
	private void uploadFile(final String picturePath,
			final String photoType,final boolean isregist, final int fileLength,
			final int position) {

		// On success a "photo" upload shows the thumbnail and adds the URL to the picture
		// container. The callbacks read currentPictureComponent when they run, not when the upload
		// starts.
		FileDownloader.uploadFile(context, picturePath,
				new UploadSuccessCallback() {
					@Override
					public void onSuccess(String message, String fileurl) {
						// Other upload types skip the thumbnail and only get the success toast.
						if (photoType.equals("photo")) {// 显示第一张图片缩略图
							showPhotoThumbnail(currentPictureComponent
									.getPhotoShowLay(), fileurl);
							// 将图片地址和显示缩略图加入图片管理器
							currentPictureComponent.addPhotoToContainer(
									currentPictureComponent
											.getDragPhotoLayout(), fileurl, "fileUri");

						}

						// The success toast is shown for every upload type.
						ToastUtils.showToast(context, LocaleStrings.getString("uploadSuccess"));
					}
				},

				new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// On failure the progress bar is hidden.
						currentPictureComponent.getProgressBar().setVisibility(
								View.GONE);
						ToastUtils.showToast(context, LocaleStrings.getString("uploadFail"));

					}
				}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int currBytes, int totalBytes) {
						// 根据数据进度，显示进度条
						int progress = currBytes * 100 / totalBytes;
						// The percentage is currBytes × 100 / totalBytes; 512 of 2048 bytes gives
						// 25.
						showUploadProgress(progress, totalBytes);
					}
				}, isregist, fileLength, position);
	}

	/**
	 * 显示图片缩略图
	 * 
	 * @param viewGroup
	 *            显示图片缩略图地方
	 * @param photoPath
	 *            图片资源地址
	 */
	private void showPhotoThumbnail(LinearLayout viewGroup, String photoPath) {

		// Appends an uploaded photo URL to the field's saved buffer and list and sets the
		// component's value.
		if (photoPath != null && !photoPath.equals("")) {

			viewGroup.setVisibility(View.VISIBLE);
			// 隐藏进度条
			currentPictureComponent.getProgressBar()
					.setVisibility(View.GONE);
			// 将上传图片路径存储
			StringBuffer photoBuffer = new StringBuffer();
			// Starts empty and takes the saved list's items when one exists.
			ArrayList<String> photoList = new ArrayList<String>();

			// 添加历史图片列表
			if (photoBuffers.containsKey(currentLayoutId)
					&& photoBuffers.get(currentLayoutId).containsKey(
							currentFieldName)) {
				// The saved text comes first, then the new path with FileDownloader.FILE_SEPARATOR
				// after it.
				photoBuffer.append(photoBuffers.get(currentLayoutId).get(
						currentFieldName));

				Log.i("TAG",
						"picture:---"
								+ photoBuffers.get(currentLayoutId).get(
										currentFieldName));

			}
			// 添加新增图片列表
			photoBuffer.append(photoPath + FileDownloader.FILE_SEPARATOR );

			// 构造存储一条图片(拍照后的缩放图片保存的路径)地址的集合。

			if (photoLists.containsKey(currentLayoutId)
					&& photoLists.get(currentLayoutId).containsKey(
							currentFieldName)) {
				// A copy: the stored list may be the component's own, to which addPhotoToContainer
				// adds the photo as well.
				photoList = new ArrayList<String>(photoLists.get(currentLayoutId).get(
						currentFieldName));
				Log.i("TAG", "photoList:---" + photoList.toString());

			}
			// The new URL is appended after any saved entries.
			photoList.add(photoPath);

			// The component's value becomes the whole joined buffer.
			currentPictureComponent.setValue(photoBuffer.toString());

			// The joined buffer and the list become the saved state for this row and field.
			keepPhotos(photoBuffer, photoList);

		}

	}

	/** Keeps the current picture field's photo buffer and list; the row's other picture fields keep theirs. */
	private void keepPhotos(StringBuffer buffer, ArrayList<String> list) {
		// Each row gets its own inner map the first time a photo is kept for it.
		if (photoBuffers.get(currentLayoutId) == null) {
			photoBuffers.put(currentLayoutId, new HashMap<String, StringBuffer>());
		}
		photoBuffers.get(currentLayoutId).put(currentFieldName, buffer);
		if (photoLists.get(currentLayoutId) == null) {
			photoLists.put(currentLayoutId, new HashMap<String, ArrayList<String>>());
		}
		photoLists.get(currentLayoutId).put(currentFieldName, list);
	}

	/**
	 * Shows the progress bar and sets its maximum to 100.
	 */
	public void showUploadProgress(int progress, int totalBytes) {
		if (progress < totalBytes) {
			currentPictureComponent.getProgressBar().setMax(100);
			currentPictureComponent.getProgressBar()
					.setVisibility(View.VISIBLE);
			currentPictureComponent.getProgressBar().setProgress(progress);
		}
	}
	

	/**
	 * This drops the row's entries from the component, lookup, picture and static location maps,
	 * and its auto-located fields from the static list, after the row's view is removed.
	 */
	private void removeLayoutState(Integer layoutId) {
		// Runs before the row's entry is removed, because it reads that entry's component list.
		locationComponents.removeAll(componentsByLayout.get(layoutId));
		componentsByLayout.remove(layoutId);
		lookupComponentsByLayout.remove(layoutId);
		pictureComponentsByLayout.remove(layoutId);
		locationComponentsByLayout.remove(layoutId);
	}

	/**
	 * Runs before a full rebuild.
	 */
	private void clearComponentState() {
		for (List<NewBaseLayoutComponent> components : componentsByLayout.values()) {
			locationComponents.removeAll(components);
		}
		// Only this adapter's row ids are removed from the static map, so rows of other adapter
		// instances keep their entries.
		locationComponentsByLayout.keySet().removeAll(componentsByLayout.keySet());
		componentsByLayout.clear();
		lookupComponentsByLayout.clear();
		pictureComponentsByLayout.clear();
	}

	/**
	 * dataList must not be null here.
	 */
	public int getItemCount() {
		return dataList.size();
	}

	/**
	 * 获取布局项的Id值
	 * 
	 * @param position
	 * @return
	 */
	public String getItemId(int position) {
		// Returns null when the record has no id key.
		return dataList.get(position).get(idFieldName);
	}

	/**
	 * 构造布局文件内容
	 * 
	 * @param position
	 * @return
	 */
	public View createItemView(final int position) {

		// Components are created and registered first; record values are put into them below.
		View v = createDetailItemView();

		// Read once when the row is built, so the remove button deletes by this id.
		final String itemId = getItemId(position);

		// Empty ids and ids starting with "000-" are treated as new and get the new-row border.
		if (StringUtils.isEmpty(itemId) || itemId.startsWith("000-")) { // new item
			v.setBackgroundResource(R.drawable.edit_list_new_item_border_shape);
		} else {
			// Only existing records are recorded, so collectFormData sends their record id.
			layoutIdsByPosition.put(v.getId(), itemId);
			v.setBackgroundResource(R.drawable.edit_list_old_item_border_shape);
		}

		Map<String, String> record = dataList.get(position);

		// 设置排序值
		TextView tv = (TextView) v
				.findViewById(R.id.customizable_edit_list_section_display_order_tv);
		// Row numbers start at 1, so position 0 shows "#1".
		tv.setText("#" + String.valueOf(position + 1));

		final View itemView = v;

		final ImageView removeButton = (ImageView) v
				.findViewById(R.id.customizable_edit_list_section_remove_btn);
		// The tag holds the row id, so the handler can clear the right row's map entries.
		removeButton.setTag(itemView.getId());
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 提示是否删除
				DialogUtils2
						.createConfirmDialog(context, LocaleStrings.getString("confirmDelete"), null,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The position is read when the delete is confirmed,
										// because earlier removals shift the rows below.
										int removedPosition = container
												.indexOfChild(itemView);
										Integer removedLayoutId = (Integer) removeButton
												.getTag();

										// Any non-empty id, including a "000-" one, is deleted on
										// the server first. The row is removed only after the
										// server reports success.
										if (!TextUtils.isEmpty(itemId)) {

											if (!TextUtils.isEmpty(itemId)) {// 调用后台接口删除布局下的id
												deleteDetailRecord(itemId,
														removedLayoutId,
														removedPosition);
											}
										} else {

											// A row without an id is removed only locally.
											removeItemAt(removedLayoutId,
													removedPosition);
										}

									}
								}).show();

			}
		});

		// 构造控件
		for (NewBaseLayoutComponent component : componentsByLayout.get(itemView
				.getId())) {

			// Records this row's position and the field name whenever a field gains focus.
			component.bindOnGetFocusListener(new NewBaseLayoutComponent.OnGetFocusListener() {

				@Override
				public void onFocus(EditText component, String fieldName) {
					focusedPosition = position;
					focusedFieldName = fieldName;
				}
			});

			if (component instanceof NewLookupComponent) {
				// On a new page a lookup prefers "<field>-dValue" for its text. In both branches
				// the id comes from "<field>-value".
				if ("NEWPAGE".equals(pageMode) && dataList != null
						&& dataList.size() > 0) {

					String value = record.get(component.getFieldName()
							+ "-dValue");

					if (value != null && !"".equals(value.trim())) {
						((NewLookupComponent) component).setValue(value);
						((NewLookupComponent) component)
								.setValueForDisplay(value);
					} else {
						((NewLookupComponent) component)
								.setValue(record.get(component.getFieldName()));
						((NewLookupComponent) component)
								.setValueForDisplay(record.get(component
										.getFieldName()));
					}
					((NewLookupComponent) component).setIdValue(record
							.get(component.getFieldName() + "-value"));

				} else { // 不为空说明时连表编辑
					((NewLookupComponent) component)
							.setValue(record.get(component.getFieldName()));
					((NewLookupComponent) component).setIdValue(record
							.get(component.getFieldName() + "-value"));
					((NewLookupComponent) component)
							.setValueForDisplay(record.get(component
									.getFieldName()));

				}
			} else if (component instanceof NewPickListComponent
					|| component instanceof NewBooleanComponent) {
				// On a new page with a "<field>-dValue" key, display text comes from it and the
				// value from "<field>". Without that key but with "<field>", the value comes from
				// "<field>-value".
				if ("NEWPAGE".equals(pageMode) && dataList != null
						&& dataList.size() > 0) {

					if (record.containsKey(component.getFieldName() + "-dValue")) {

						component.setValueForDisplay(record.get(component
								.getFieldName()
								+ "-dValue"));

						if (record.containsKey(component.getFieldName())) {
							component.setValue(record.get(component
									.getFieldName()));
						}

					} else if (record.containsKey(component.getFieldName())) {
						component.setValue(record.get(component.getFieldName()
								+ "-value"));
						component.setValueForDisplay(record.get(component
								.getFieldName()));

					}

				} else { // 不为空说明时连表编辑
					// Outside a new page, the value comes from "<field>-value" and the display
					// text from "<field>".
					component.setValue(record.get(component.getFieldName()
							+ "-value"));
					component
							.setValueForDisplay(record.get(component
									.getFieldName()));

				}

			} else if (component instanceof NewPictureComponent) {

				// A non-empty picture value is set whole.
				String attachments = record.get(component.getFieldName());
				if (attachments != null && !"".equals(attachments)) {
					((NewPictureComponent) component).setValue(attachments);
					// setIdValue is then called once for each part split by
					// FileDownloader.MULTI_VALUE_SEPARATOR.
					String[] pictures = attachments
							.split(FileDownloader.MULTI_VALUE_SEPARATOR);
					for (int i = 0; i < pictures.length; i++) {
						((NewPictureComponent) component)
								.setIdValue(pictures[i]);
					}

				}

			} else if (component instanceof NewLocationComponent) {

				// Location values are stored as one string.
				String location = record.get(component.getFieldName());

				if (location != null && !"".equals(location)) {

					// The input shows only the first part before
					// FileDownloader.LOCATION_SEPARATOR, while the component's value keeps the
					// whole string.
					String[] values = location.split(FileDownloader.LOCATION_SEPARATOR );
					((NewLocationComponent) component).setInputValue(values[0]);
					location = record.get(component.getFieldName());
					((NewLocationComponent) component).setValue(location);
				}

			} else if (component instanceof NewAttachmentComponent) {

				// On a new page the attachment string itself is passed with true. Otherwise the
				// record id is passed with false.
				String attachments = record.get(component.getFieldName());
				String recordId = record.get(idFieldName);

				if (attachments != null && !"".equals(attachments)) {
					((NewAttachmentComponent) component).setValue(attachments);

					if ("NEWPAGE".equals(pageMode) && dataList != null
							&& dataList.size() > 0) {
						((NewAttachmentComponent) component).setIdValue(
								attachments, true);
					} else {
						((NewAttachmentComponent) component).setIdValue(
								recordId, false);
					}
				}

			} else {

				// Computed fields keep their hint instead of the record value.
				boolean isCompute = false;

				// Matched by exact, case-sensitive field name. If several fields match, the last
				// one decides.
				for (CustomizableLayoutField field : fields) {
					if (field.getFieldName().equals(component.getFieldName())) {
						isCompute = field.isCompute();
					}
				}

				if (!isCompute) {
					component.setValue(record.get(component.getFieldName()));
				}

			}

		}

		// 处理焦点
		for (NewBaseLayoutComponent component : componentsByLayout.get(itemView
				.getId())) {

			// Focus goes back to the last focused field only when the same position is rebuilt.
			if (position == focusedPosition
					&& component.getFieldName().equalsIgnoreCase(
							focusedFieldName)) {
				component.requestFocus();
			}

		}

		return v;
	}

	/**
	 * Appends a new record filled with defaults and builds its row at the end.
	 */
	public void addItem() {

		if (!validateLayout()) {
			return;
		}

		Map<String, String> newRecord = new HashMap<String, String>();
		// The first call also fills the defaults cache that isFieldChanged relies on.
		fillDefaultValues(newRecord);

		getDataList().add(newRecord);
		setDataListOnly(getDataList());
		// The new record is last, so its row is built at position getItemCount() - 1.
		container.addView(createItemView(getItemCount() - 1));
	}

	/**
	 * Removes the record, the view and the map entries for one row, then renumbers.
	 */
	private void removeItemAt(Integer layoutId, int position) {
		dataList.remove(position);
		// The view is removed at the same index as the record.
		container.removeViewAt(position);

		// Map entries are removed after the view is gone.
		removeLayoutState(layoutId);

		refreshOrderNumbers();
	}

	/**
	 * Deletes a stored detail record on the server and removes its row only on success.
	 */
	private void deleteDetailRecord(final String itemId,
			final Integer removedLayoutId, final int removedPosition) {

		RequestParams params = new RequestParams();

		// mainId is whatever setMainRecordId last set, or "" before that.
		params.put("detailId", itemId);
		params.put("mainId", mainRecordId);

		HttpUtils.sendRequest("mobileApp/deleteDetailRecord",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						// An invalid response or an error message leaves the row in place.
						if (!JsonUtils.isValidResponse(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.getJoinedString("delete", "fail"));
						} else {
							// 先判断是否有错误信息
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(context,
										JsonUtils.getErrorMessage(response));
							} else {

								// If the response has an "update" key, the updated main fields are
								// parsed and passed on before the row is removed.
								if (onDetailUpdateListener != null
										&& JsonUtils.hasKey(response, "update")) {
									Map<String, List<UpdatedFieldsEntity>> updatedFields = JsonUtils
											.fromJson(response,
													new TypeToken<Map<String, List<UpdatedFieldsEntity>>>() {
													});

									if (updatedFields != null
											&& updatedFields.size() > 0
											&& updatedFields.containsKey("update")) {
										List<UpdatedFieldsEntity> listData = updatedFields
												.get("update");
										onDetailUpdateListener
												.onFieldsUpdated(listData);

									}
								}

								// The row is removed locally only after a successful server
								// delete.
								removeItemAt(removedLayoutId, removedPosition);

							}
						}
					}
				});

	}

	public void setOnDetailUpdateListener(
			CustomizableLayoutActivity.UpdatedFieldsListener listener) {
		this.onDetailUpdateListener = listener;
	}

	/**
	 * Sets "#1" to "#n" from each row's current index in the container.
	 */
	private void refreshOrderNumbers() {
		// 重新构造序号
		for (int i = 0; i < container.getChildCount(); i++) {
			View detailView = container.getChildAt(i);
			TextView tv = (TextView) detailView
					.findViewById(R.id.customizable_edit_list_section_display_order_tv);
			tv.setText("#" + String.valueOf(i + 1));
		}
	}

	/**
	 * Each call makes a new listener; it is attached to editable number, percent and money fields.
	 */
	private DataChangedListener createComputeListener() {

		return new DataChangedListener() {

			@Override
			public void onDataChanged(final int layoutId) {

				// Each value change in the row sends a new request with the row's current values.
				final List<String> computeFields = getComputeFieldNames(layoutId);

				// A row without computed fields sends no request.
				if (computeFields.size() <= 0) { // 没有字段需要计算
					return;
				}

				// The values of non-computed fields are sent, with lookups sending their ids.
				Map<String, String> values = collectComponentValues(layoutId,
						computeFields);// 指定要计算的字段除外

				RequestParams params = new RequestParams();
				params.put("entityName", getEntityName());
				// Both the field values and the list of computed field names are sent as JSON.
				params.put("entityData", JsonUtils.toJson(values));
				params.put("computeFields", JsonUtils.toJson(computeFields));

				HttpUtils.sendRequest("mobileApp/evalComputeField", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String response) {

								LogUtils.d("computeFields", response);

								if (!JsonUtils.isValidResponse(response)) {
									// TODO: 计算字段失败，是否需要给个提示
								} else {
									// 先判断是否有错误信息
									if (JsonUtils.hasError(response)) {
										// TODO: 计算字段失败，是否需要给个提示
									} else {
										// The response is read as field name to value and written
										// into the row.
										Map<String, String> values = JsonUtils
												.toStringMap(response);
										applyComputedValues(layoutId, values);
									}
								}
							}
						});

			}

		};

	}

	/**
	 * Clears dependents of a changed lookup, and through recursion their dependents, then
	 * optionally loads the new associate values.
	 */
	private void loadLookupCascade(final Integer layoutId,
			final String lookupId, final String fieldName,
			final boolean loadAssociate, final String displayValue) {

		// The entity sent is the adapter's entityName field as it is when this request is made.
		RequestParams params = new RequestParams();
		params.put("id", lookupId);
		params.put("fieldName", fieldName);
		params.put("entity", this.entityName);

		HttpUtils.sendRequest("mobileApp/getCascade", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						// 先判断是否有错误信息
						if (!JsonUtils.isValidResponse(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.getString("requestDataFailed"));
						} else {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(context, JsonUtils
										.getErrorMessageOrDefault(response, ""));
							} else {

								Gson gson = new Gson();

								LookupCascade lookupCascade = gson.fromJson(
										response,
										new TypeToken<LookupCascade>() {
										}.getType());

								List<CascadeItem> cascadeList = lookupCascade
										.getCascade();

								// With a null cascade list nothing is cleared and the associate
								// load below is skipped as well.
								if (cascadeList != null) {
									for (CascadeItem item : cascadeList) {
										// "main" items name the dependent field in their associate
										// field.
										if (item.isMain()) {
											for (NewBaseLayoutComponent component : componentsByLayout
													.get(layoutId)) {
												if (item.getAssociateField()
														.equals(component
																.getFieldName())) { // 设置关联字段的值
													if (component instanceof NewLookupComponent) {
														// 获取之前的关联字段，并清空当前赋值

														NewLookupComponent lookup = (NewLookupComponent) component;

														// The old id is read before clearing, so the
														// dependent's own dependents can be looked up and
														// cleared.
														String oldLookupId = lookup.getIdValue();

														lookup.setRelationField("");
														lookup.setValue("");
														lookup.setIdValue("");

														// loadAssociate is false, so only clearing continues
														// down the chain. When A changes, B is cleared, and
														// a request for B's old id clears C.
														loadLookupCascade(layoutId, oldLookupId, lookup.getFieldName(), false, null);
														
													} else if (component instanceof NewLookupMultipleComponent){
														
														NewLookupMultipleComponent lookup = (NewLookupMultipleComponent) component;

														String oldLookupId = lookup.getIdValue();
														String oldDisplayValue = lookup.getValue();

														lookup.setRelationField("");
														lookup.setValue("");
														lookup.setIdValue("");

														loadLookupCascade(layoutId, oldLookupId, lookup.getFieldName(), false, null);
													}

												}
											}

										}
									}

									// Runs after the response has been processed, for the lookup
									// that changed.
									if (loadAssociate) {
										loadAssociateCascade(layoutId, lookupId,
												fieldName, displayValue);
									}

								}
							}
						}
					}
				});

	}

	/**
	 * Fills fields that take their value from this lookup, sets relation filters on dependent
	 * lookups, and recurses while values change.
	 */
	private void loadAssociateCascade(final Integer layoutId,
			final String lookupId, final String fieldName,
			final String displayValue) {

		RequestParams params = new RequestParams();
		params.put("id", lookupId);
		params.put("fieldName", fieldName);
		params.put("entity", entityName);

		HttpUtils.sendRequest("mobileApp/getCascade", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						// 先判断是否有错误信息
						if (!JsonUtils.isValidResponse(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.getString("requestDataFailed"));
						} else {
							if (JsonUtils.hasError(response)) {
								ToastUtils.showToast(context, JsonUtils
										.getErrorMessageOrDefault(response, ""));
							} else {

								Gson gson = new Gson();

								LookupCascade lookupCascade = gson.fromJson(
										response,
										new TypeToken<LookupCascade>() {
										}.getType());

								// A null cascade list leaves every component untouched.
								List<CascadeItem> cascadeList = lookupCascade
										.getCascade();

								if (cascadeList != null) {
									for (CascadeItem item : cascadeList) {
										// "associate" items name, in their main field, the
										// component to fill from the first result.
										if (item.isAssociate()) {
											for (NewBaseLayoutComponent component : componentsByLayout
													.get(layoutId)) {
												
												if (item.getMainField()
														.equals(component
																.getFieldName())) { // 设置关联字段的值
													
													if (component instanceof NewLookupComponent) {
														
														NewLookupComponent lookup = (NewLookupComponent) component;
														
														List<CascadeResultItem> results = item
																.getResult();
														
														if (!results.isEmpty()) {
															
															String value = results.get(0)
																	.getName();
															String id = results.get(0)
																	.getId();
															
															// The first result's name becomes the value. Since
															// && binds tighter than ||, the id is set and the
															// load repeats when the id differs from a non-null
															// current id, or when the relation field is empty.
															// The chain stops once an id repeats on a component
															// that already has a relation filter.
															lookup.setValue(value);

															// 关联字段为空，或取得的id与当前值不同时，更新并继续查询
															if (!id.equals(lookup.getIdValue())
																	&& lookup.getIdValue() != null
																	|| TextUtils.isEmpty(lookup.getRelationField())) {
																lookup.setIdValue(id);
																loadAssociateCascade(
																		layoutId,
																		lookup.getIdValue(),
																		lookup.getFieldName(),
																		lookup.getValue());
															}
														}
															
															
													} else if (component instanceof NewLookupMultipleComponent){
														
														NewLookupMultipleComponent lookup = (NewLookupMultipleComponent) component;
														
														List<CascadeResultItem> results = item
																.getResult();

														if (!results.isEmpty()) {
															
															String value = results.get(0)
																	.getName();
															String id = results.get(0)
																	.getId();
															
															lookup.setValue(value);

															// 关联字段为空，或取得的id与当前值不同时，更新并继续查询
															if (!id.equals(lookup.getIdValue())
																	&& lookup.getIdValue() != null
																	|| TextUtils.isEmpty(lookup.getRelationField())) {
																lookup.setIdValue(id);
																loadAssociateCascade(
																		layoutId,
																		lookup.getIdValue(),
																		lookup.getFieldName(),
																		lookup.getValue());
															}
														}
												
													}
													// Only the first component with that field name is
													// filled.
													break;
												}
											}

										} else if (item.isMain()) { // 设置查找字段的值
											// "main" items put a relation filter on the dependent
											// lookup, built from the relation field name and this
											// lookup's id. With "parentId" and id "12" the filter
											// is "parentId='12'", and the display filter uses the
											// display value instead.
											for (NewBaseLayoutComponent component : componentsByLayout
													.get(layoutId)) {
												if (item.getAssociateField()
														.equals(component
																.getFieldName())) {
													
													if (component instanceof NewLookupComponent) {
														
														NewLookupComponent lookup = (NewLookupComponent) component;
														// This filter is sent as "relationField" when the
														// dependent lookup screen opens.
														lookup.setRelationField(item
																.getRelationField()
																+ "='"
																+ lookupId
																+ "'");
														lookup.setRelationFieldShow(item
																.getRelationField()
																+ "='"
																+ displayValue
																+ "'");
														
													} else if (component instanceof NewLookupMultipleComponent){
														
														NewLookupMultipleComponent lookup = (NewLookupMultipleComponent) component;
														lookup.setRelationField(item
																.getRelationField()
																+ "='"
																+ lookupId
																+ "'");
														lookup.setRelationFieldShow(item
																.getRelationField()
																+ "='"
																+ displayValue
																+ "'");
													}
													
													// Only the first component with that field name gets
													// the filter.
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
	
	/** 获取待处理的字段名 */
	public String getPendingFieldName() {
		// Field of the last picker that asked for storage access.
		return pendingFieldName;
	}
	
	/** 获取待处理的布局ID */
	public Integer getPendingLayoutId() {
		// Row of the last picker that asked for storage access.
		return pendingLayoutId;
	}
	
	/** 是否有待处理的存储权限请求 */
	public boolean isStoragePermissionPending() {
		// true after a photo request and false after an attachment request.
		return storagePermissionPending;
	}
	
	/** 获取LocationClient */
	public LocationClient getLocationClient() {
		// Null until startLocating runs. After a location permission request the client is
		// configured but not started.
		return locationClient;
	}

	/** Stops locating and drops this adapter's rows from the static location lists, when its screen is destroyed. */
	public void releaseLocating() {
		// Locating stops first, so no more updates are sent for these rows.
		if (locationClient != null) {
			locationClient.stop();
		}
		// The key set is copied, because removeLayoutState removes entries from componentsByLayout
		// while the loop runs.
		for (Integer layoutId : new ArrayList<Integer>(componentsByLayout.keySet())) {
			removeLayoutState(layoutId);
		}
	}
	
}
