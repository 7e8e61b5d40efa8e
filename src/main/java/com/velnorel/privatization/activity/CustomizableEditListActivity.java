/*
 * Builds editable form rows from a server-described layout and reads the user's entries back out.
 * loadLayout or loadEditListLayout fetches the layout, the field definitions and the data, then
 * calls the caller's listener; only after that can createLayoutView build a row, whose generated
 * id keys every per-row component map. Lookup, picture, attachment and location components get
 * handlers that open other screens, the camera or the location client. Their replies return
 * through onActivityResult, onRequestPermissionsResult or applyLocationResult to the component
 * named by the stored row id and field name. validateRequiredFields and collectFormData walk all
 * rows, and location state is static, so every instance shares it.
 */
package com.velnorel.privatization.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.popup.menu.listener.ItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.lookup.MultiLinkageLookupActivity;
import com.velnorel.privatization.adapter.DataChangedListener;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayout;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.NewAttachmentComponent;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewBooleanComponent;
import com.velnorel.privatization.layout.components.customizable.NewDatePickerComponent;
import com.velnorel.privatization.layout.components.customizable.NewLocationComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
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
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Instance maps hold one entry per built row, keyed by the root view id from createLayoutView. Of
 * the static fields below, the location list and location map are cleared per row only through
 * removeLayoutComponents.
 */
public class CustomizableEditListActivity extends BaseActivity {
  /**
   * Static, so a single params object with weight 5 serves every view it is set on, and changing
   * it changes all of them.
   */
  public static final LinearLayout.LayoutParams layoutParamsWeight5 = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5f);
  /**
   * Weight 2 counterpart of layoutParamsWeight5, shared the same way.
   */
  public static final LinearLayout.LayoutParams layoutParamsWeight2 = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
  /**
   * Static, so location components collected by one screen stay in the list until their layout is
   * removed or the screen is destroyed; applyLocationResult writes the address into all of them.
   */
  private static List<NewLocationComponent> locationComponents = new ArrayList<NewLocationComponent>();
  /**
   * Last address passed to applyLocationResult, stored even when no view is updated.
   */
  private static String locationAddress;
  /**
   * Built as latitude + "," + longitude on every result, so a null input shows up as the text
   * "null".
   */
  private static String locationCoordinates;
  /**
   * The text and save-field views of the last non-read-only location component passed to
   * setupLocationComponent; each call overwrites both.
   */
  private static TextView locationSaveView;
  private static EditText locationEditText;
  /**
   * When true, applyLocationResult stores the values and returns before touching any view;
   * startLocating sets it from its argument on every call.
   */
  private static boolean locationAutoFill = false;
  /**
   * Sections and cells from the last successful load; createLayoutView and setDefaultValues read
   * it, so they must run after the load callback.
   */
  protected CustomizableLayout layout;
  /**
   * Static map from row id to field name to location component; applyLocationResult looks its
   * target up here.
   */
  protected static Map<Integer, Map<String, NewLocationComponent>> locationComponentMap = new HashMap<Integer, Map<String, NewLocationComponent>>();
  /**
   * Root id of each row built by createLayoutView, appended in build order and shared across
   * instances.
   */
  protected static ArrayList<Integer> sectionIds = new ArrayList<Integer>();
  /**
   * Location entity of the component handled last by setupLocationComponent.
   */
  private String locationEntity;
  /**
   * Field definitions from the last load; cells and components are matched to them by entity and
   * field name, ignoring case.
   */
  private List<CustomizableLayoutField> fields;
  private String entityName;
  /**
   * Record data: the server's list for an edit list, or a one-element list holding the single
   * record when loadLayout is used.
   */
  private List<Map<String, String>> dataList;
  /**
   * Expected to be "READONLYPAGE", "NEWPAGE" or "EDITPAGE"; any other value leaves initFormData as
   * passed and skips the visibility rules in addCellComponent.
   */
  private String pageMode;
  private String idFieldName;
  /**
   * Receives the first required component found empty by validateRequiredFields.
   */
  private CustomizableLayoutActivity.ComponentListener componentListener;
  /**
   * Every component built for a row, in build order, including ones whose view is hidden;
   * validation and data collection walk this map.
   */
  protected Map<Integer, List<NewBaseLayoutComponent>> layoutComponents = new HashMap<Integer, List<NewBaseLayoutComponent>>();
  /**
   * Per-row lookup components by field name; onActivityResult finds the target of a lookup reply
   * here.
   */
  protected Map<Integer, Map<String, NewLookupComponent>> lookupComponents = new HashMap<Integer, Map<String, NewLookupComponent>>();
  /**
   * Per-row picture components by field name, from which the photo pickers take their target.
   */
  protected Map<Integer, Map<String, NewPictureComponent>> pictureComponents = new HashMap<Integer, Map<String, NewPictureComponent>>();
  /**
   * Per-row attachment components by field name, read by openLocalFilePicker.
   */
  protected Map<Integer, Map<String, NewAttachmentComponent>> attachmentComponents = new HashMap<Integer, Map<String, NewAttachmentComponent>>();
  /**
   * Server record id per row, emitted as "id" by collectFormData when not empty.
   */
  protected Map<Integer, String> recordIds = new HashMap<Integer, String>();

  /**
   * Flag from the layout response, handed to every component constructor.
   */
  private boolean distinguish = false;

  /**
   * Listener kept from the last successful load, attached to number, percent and money components
   * that stay editable on the current page.
   */
  private DataChangedListener adapter = null;
  /**
   * At most one client runs: startLocating stops the previous one before creating the next, and
   * onDestroy stops the last.
   */
  private LocationClient locationClient;
  /**
   * Field, row and choice saved before a permission request so onRequestPermissionsResult can
   * resume; photoPickerRequested tells a photo request from an attachment one.
   */
  private String pendingFieldName;
  private Integer pendingLayoutId;
  private boolean photoPickerRequested;
  private boolean pendingPhotograph;
  /**
   * Set by openLocalFilePicker, openPhotoPicker and takePhoto and read when an upload or picker
   * reply arrives, so the most recent launch decides the target.
   */
  private String currentFieldName; // 判断是哪个图片控件
  private Integer currentLayoutId; // 判断是哪个id
  /**
   * Created in the load callbacks; LookupTouchListener posts its delayed open to it.
   */
  private Handler handler;
  /**
   * Per row and field, the photo keys as text; showUploadedPhoto appends each new key followed by
   * FileDownloader.PHOTO_SEPARATOR and keepPhotos stores the result.
   */
  protected Map<Integer, Map<String, StringBuffer>> photoBuffers = new HashMap<Integer, Map<String, StringBuffer>>();
  /**
   * The same keys as a list; a list fetched from here is the stored object, so adding to it
   * changes the stored state too.
   */
  protected Map<Integer, Map<String, ArrayList<String>>> photoLists = new HashMap<Integer, Map<String, ArrayList<String>>>();
  /**
   * Labels of the last popup; the item click reads them back by position.
   */
  private ArrayList<String> pickOptions;
  /**
   * Targets of the last attachment or photo launch; onActivityResult and the upload callbacks act
   * on these.
   */
  private NewAttachmentComponent attachmentComponent;
  private NewPictureComponent pictureComponent;
  /**
   * Where the camera writes; read when request code 0 returns.
   */
  private Uri photoUri;
  /**
   * One listener shared by every client; startLocating sets its field name and row id before each
   * start.
   */
  LocationListener mybdLocationListener = new LocationListener(
      "customizableEditListActivity");

  /**
   * Returns false at the first required component whose value is null or blank after trimming,
   * after a toast and a listener callback; lookups are judged by their hidden id, not their shown
   * text. Rows are visited in HashMap order, not screen order.
   */
  protected boolean validateRequiredFields() {
    for (List<NewBaseLayoutComponent> layoutComponentList : layoutComponents
        .values()) {
      for (NewBaseLayoutComponent component : layoutComponentList) {
        if (component instanceof NewLookupComponent) {
          NewLookupComponent lookupComponent = (NewLookupComponent) component;
          if (component.getRequired()
              && (null == lookupComponent.getIdValue() || "".equals(lookupComponent
                  .getIdValue().trim()))) {
            ToastUtils.showToast(CustomizableEditListActivity.this, String
                .format(LocaleStrings.getString("cannotBeEmpty"),
                    component.getDisplayLable()));

            if (null != componentListener) {
              componentListener.onComponentSelected(component);
            }

            return false;
          }
        } else {
          if (component.getRequired()
              && (null == component.getValue() || ""
                  .equals(component.getValue().trim()))) {
            ToastUtils.showToast(CustomizableEditListActivity.this, String
                .format(LocaleStrings.getString("cannotBeEmpty"),
                    component.getDisplayLable()));

            if (null != componentListener) {
              componentListener.onComponentSelected(component);
            }

            return false;
          }
        }
      }
    }
    return true;
  }

  // 为每个布局收集字段值
  protected List<Map<String, String>> collectFormData(boolean isDistinguish) {
    // One map per row, in HashMap key order. Lookups give their id under both the field name and
    // name + "-value", pictures give their id value, attachments give their buffer text, text and
    // text areas are URL-encoded so "a b" becomes "a%20b", and the rest give the raw value. With
    // isDistinguish, a non-blank display text is also added under name + "-dValue".
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    for (Integer layoutId : layoutComponents.keySet()) {
      List<NewBaseLayoutComponent> components = layoutComponents.get(layoutId);

      Map<String, String> dataMap = new HashMap<String, String>();

      for (NewBaseLayoutComponent component : components) {
        if (component instanceof NewLookupComponent) {
          NewLookupComponent lookupComponent = (NewLookupComponent) component;
          dataMap.put(component.getFieldName(), lookupComponent.getIdValue()); // 通过
                                                                               // 字段名：获取id值
          dataMap.put(component.getFieldName() + "-value",
              lookupComponent.getIdValue());

          // E.g. a lookup "owner" with id "42" and display "Sales" yields owner=42, owner-value=42
          // and owner-dValue=Sales.
          if (isDistinguish == true) {
            if (null != lookupComponent.getValueForDisplay()
                && !"".equals(lookupComponent.getValueForDisplay().trim())) {
              dataMap.put(component.getFieldName() + "-dValue",
                  lookupComponent.getValueForDisplay());

            }
          }
        } else if (component instanceof NewPictureComponent) {
          NewPictureComponent pictureComponent = (NewPictureComponent) component;

          dataMap.put(component.getFieldName(), pictureComponent.getIdValue());
          if (isDistinguish == true) {
            if (null != pictureComponent.getValueForDisplay()
                && !"".equals(pictureComponent.getValueForDisplay().trim())) {
              dataMap.put(component.getFieldName() + "-dValue",
                  pictureComponent.getValueForDisplay());

            }
          }
        } else if (component instanceof NewAttachmentComponent) {
          NewAttachmentComponent attachmentComponent = (NewAttachmentComponent) component;

          // The attachment entry is the component's whole attachment buffer as text, not a single
          // id.
          dataMap.put(component.getFieldName(), attachmentComponent
              .getInitAttachmentBuffter().toString());
          if (isDistinguish == true) {
            if (null != attachmentComponent.getValueForDisplay()
                && !"".equals(attachmentComponent.getValueForDisplay().trim())) {
              dataMap.put(component.getFieldName() + "-dValue",
                  attachmentComponent.getValueForDisplay());

            }
          }

        } else {
          // Only these two free-text kinds pass through Uri.encode; numbers, dates, pick lists and
          // the other types are stored unencoded.
          if (component instanceof NewTextComponent
              || component instanceof NewTextAreaComponent) {
            dataMap.put(component.getFieldName(),
                Uri.encode(component.getValue()));
          } else {
            dataMap.put(component.getFieldName(), component.getValue());
          }

          if (isDistinguish == true) {
            if (null != component.getValueForDisplay()
                && !"".equals(component.getValueForDisplay().trim())) {
              dataMap.put(component.getFieldName() + "-dValue",
                  component.getValueForDisplay());

            }
          }
        }

      }

      // A row whose record id is missing or empty is sent without "id".
      String recordId = recordIds.get(layoutId);
      if (!TextUtils.isEmpty(recordId)) {
        dataMap.put("id", recordId);
      }

      list.add(dataMap);
    }
    return list;
  }

  /**
   * 得到该布局中所有计算字段
   */
  protected List<String> getComputedFieldNames(int layoutId) {
    // Keeps the names of the row's components whose field definition is marked compute; a
    // component with no matching definition is left out. layoutId must already have components
    // built, since its list is iterated directly.
    List<String> comFields = new ArrayList<String>();
    List<NewBaseLayoutComponent> components = getLayoutComponents().get(
        layoutId);
    for (NewBaseLayoutComponent component : components) {
      CustomizableLayoutField layoutField = findField(fields,
          component.getEntityName(), component.getFieldName());

      if (layoutField != null && layoutField.isCompute()) {
        comFields.add(component.getFieldName());
      }
    }
    return comFields;
  }

  /**
   * 除了该布局中自传来的字段名，其他字段的值
   */
  protected Map<String, String> getFieldValuesExcluding(int layoutId,
      List<String> filedNames) {
    // Collects every component of the row except those named in filedNames, lookups by id and the
    // rest by value; e.g. excluding ["total"] from price, qty and total gives a map of price and
    // qty only. The row must already have components.
    Map<String, String> result = new HashMap<String, String>();
    List<NewBaseLayoutComponent> components = getLayoutComponents().get(
        layoutId);
    for (NewBaseLayoutComponent component : components) {
      if (!filedNames.contains(component.getFieldName())) {
        if (component instanceof NewLookupComponent) {
          NewLookupComponent lookupComponent = (NewLookupComponent) component;
          result.put(component.getFieldName(), lookupComponent.getIdValue());
        } else {
          result.put(component.getFieldName(), component.getValue());
        }
      }
    }
    return result;
  }

  /**
   * 根据传来的值，设置该布局中的默认值
   */
  protected void fillComponentValues(int layoutId, Map<String, String> result) {
    // Only names present as keys are set, so absent fields keep their values; a key mapped to null
    // passes null to setValue.
    List<NewBaseLayoutComponent> components = getLayoutComponents().get(
        layoutId);
    for (NewBaseLayoutComponent component : components) {
      if (result.containsKey(component.getFieldName())) {
        component.setValue(result.get(component.getFieldName()));
      }
    }

  }

  public String getEntityName() {
    return entityName;
  }

  /**
   * Must be set before rows are built, since addCellComponent reads it for every cell.
   */
  public void setPageMode(String pageMode) {
    this.pageMode = pageMode;
  }

  public String getIdFieldName() {
    return idFieldName;
  }

  public List<Map<String, String>> getDataList() {
    return dataList;
  }

  public Map<Integer, List<NewBaseLayoutComponent>> getLayoutComponents() {
    return layoutComponents;
  }

  protected void setComponentListener(
      CustomizableLayoutActivity.ComponentListener componentListener) {
    this.componentListener = componentListener;
  }

  /**
   * 加载可编辑列表布局
   */
  protected void loadEditListLayout(final String entityName,
      final String entityId, final DataChangedListener changedListener,
      final OnViewClickListener listener) {
    // entityName is set before the request returns; getEntityName and the lookup intents read it.
    this.entityName = entityName;
    RequestParams params = new RequestParams();
    params.put("entityName", this.entityName);
    params.put("masterDetailId", entityId);
    // On a valid reply without an error, stores the layout, definitions, id field name, flag and
    // data list, then calls listener.onViewClick(null) so the caller can build rows; on failure
    // only a toast shows and no state changes.
    HttpUtils.request("mobileApp/queryCustomizableEditListLayout",
        params, new JsonResponseHandler() {
          @Override
          public void onSuccess(String response) {
            Log.d("response:", response);
            // 判断是否请求
            if (!JsonUtils.isValidResponse(response)) {
              // 未请求到数据。
              ToastUtils.showToast(CustomizableEditListActivity.this,
                  LocaleStrings.getString("requestDataFailed"));
            } else {

              // 判断是否有错误消息
              if (JsonUtils.hasError(response)) {
                ToastUtils.showToast(CustomizableEditListActivity.this,
                    JsonUtils.getErrorMessage(response, ""));
              } else {

                // Created on the first success and kept; LookupTouchListener posts its delayed
                // open to it.
                if (null == handler) {
                  handler = new Handler();
                }
                // 解析数据
                CustomizableLayoutJsonEntity jsonEntity = JsonUtils
                    .parseLayoutEntity(response);

                layout = jsonEntity.getLayout();
                fields = jsonEntity.getFields();
                idFieldName = jsonEntity.getIdFieldName();
                distinguish = jsonEntity.isDistinguish();
                dataList = jsonEntity.getDataList();

                // changedListener is kept only when the load succeeds.
                adapter = changedListener;
                if (null != listener) {
                  listener.onViewClick(null);
                }
              }
            }
          }
        });
  }

  /**
   * 加载布局
   */
  protected void loadLayout(final String entityName, final String entityId,
      final DataChangedListener changedListener,
      final OnViewClickListener listener) {
    this.entityName = entityName;
    RequestParams params = new RequestParams();
    params.put("entityName", entityName);
    params.put("entityId", entityId);
    // Same flow as loadEditListLayout for one record, posted with entityId; the failure paths also
    // dismiss the shared progress dialog.
    HttpUtils.request("mobileApp/queryCustomizableLayout",
        params, new JsonResponseHandler() {
          @Override
          public void onSuccess(String response) {
            // 判断是否请求
            if (!JsonUtils.isValidResponse(response)) {
              // 未请求到数据。
              DialogUtils2.dismiss();
              ToastUtils.showToast(CustomizableEditListActivity.this,
                  LocaleStrings.getString("checkIfThelayoutComplted"));
            } else {

              // 判断是否有错误消息
              if (JsonUtils.hasError(response)) {
                DialogUtils2.dismiss();
                ToastUtils.showToast(CustomizableEditListActivity.this,
                    LocaleStrings.getString("requestDataFailed"));
              } else {

                if (null == handler) {
                  handler = new Handler();
                }
                // 解析数据
                CustomizableLayoutJsonEntity jsonEntity = JsonUtils
                    .parseLayoutEntity(response);

                layout = jsonEntity.getLayout();
                fields = jsonEntity.getFields();
                idFieldName = jsonEntity.getIdFieldName();
                distinguish = jsonEntity.isDistinguish();
                // Wraps the single record so getDataList has the same shape as for an edit list.
                dataList = new ArrayList<Map<String, String>>();
                dataList.add(jsonEntity.getData());
                adapter = changedListener;

                if (null != listener) {
                  listener.onViewClick(null);
                }
              }
            }
          }
        });
  }

  /**
   * Builds one row: a header inflated from resources, then a vertical panel with one view per
   * section. Each call takes a fresh id from ViewIdGenerator as the row key, so two calls yield
   * two independent rows. AbsListView.LayoutParams is the params type a list view expects of its
   * item views.
   */
  protected ViewGroup createLayoutView() {
    LinearLayout pageLayout = new LinearLayout(this);
    Integer rootId = ViewIdGenerator.generateId();
    pageLayout.setId(rootId);
    pageLayout.setOrientation(LinearLayout.VERTICAL);
    AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(
        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    pageLayout.setLayoutParams(rootLayoutParams);
    View sectionHeadView = getLayoutInflater().inflate(
        R.layout.customizable_edit_list_section_header, null);
    pageLayout.addView(sectionHeadView);

    // 加载section
    LinearLayout sectionLayout = new LinearLayout(this);
    sectionLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams panelsParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    sectionLayout.setLayoutParams(panelsParams);

    // The id is recorded before the sections are built, and every component built below registers
    // under the same id.
    sectionIds.add(rootId);
    // Built with initFormData false, limitMode true and attachment deletion allowed;
    // addCellComponent may still force initFormData from the page mode.
    List<LinearLayout> sectionViews = buildSectionViews(rootId, false, true,
        true);
    for (int i = 0; i < sectionViews.size(); i++) {
      sectionLayout.addView(sectionViews.get(i));
    }

    pageLayout.addView(sectionLayout);

    return pageLayout;
  }

  /**
   * 构建section视图示例
   */
  private List<LinearLayout> buildSectionViews(final Integer currentLayoutId,
      Boolean initFormData, Boolean limitMode, boolean isAttachmentDelete) {
    // One view per section, in layout order; every section shares the row id, so their components
    // land in one row entry.
    List<LinearLayout> layouts = new ArrayList<LinearLayout>();

    List<CustomizableLayoutSection> sections = layout.getSections();

    for (int i = 0; i < sections.size(); i++) {
      CustomizableLayoutSection section = sections.get(i);

      LinearLayout sectionLayout = buildSectionView(currentLayoutId, section,
          fields, initFormData, limitMode, isAttachmentDelete);

      layouts.add(sectionLayout);
    }

    return layouts;
  }

  /**
   * Walks the section's cells; a cell with no matching field definition gets no view and no
   * separator. Whether a separator follows a cell is decided by addCellComponent's return value.
   */
  private LinearLayout buildSectionView(final Integer currentLayoutId,
      CustomizableLayoutSection section, List<CustomizableLayoutField> fields,
      Boolean initFormData, Boolean limitMode, boolean isAttachmentDelete) {
    LinearLayout sectionLayout = new LinearLayout(this);
    sectionLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    sectionParams.setMargins(0, 0, 0, 0);
    sectionLayout.setPadding(0, 0, 0, 0);
    sectionLayout.setLayoutParams(sectionParams);

    List<Cell> cells = section.obtainCells();
    int i = 0;
    for (; i < cells.size(); i++) {
      Cell cell = cells.get(i);

      CustomizableLayoutField layoutField = findFieldForCell(fields, cell);

      if (layoutField == null)
        continue;
      if (addCellComponent(currentLayoutId, sectionLayout, fields, cell,
          initFormData, limitMode)) {
        addSeparator(sectionLayout);
      }
    }

    return sectionLayout;
  }

  /**
   * Full-width line one pixel high, appended by buildSectionView after a cell.
   */
  private void addSeparator(LinearLayout panel) {
    TextView separator = new TextView(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 1);
    separator.setLayoutParams(lp);
    separator.setBackgroundColor(0xFFDEDEDE);
    panel.addView(separator);
  }

  /**
   * First definition whose entity and field name equal the cell's, ignoring case; null when none
   * matches.
   */
  private CustomizableLayoutField findFieldForCell(
      List<CustomizableLayoutField> fields, Cell cell) {
    CustomizableLayoutField filedObj = null;
    for (CustomizableLayoutField f : fields) {
      if (f.getEntityName().equalsIgnoreCase(cell.getEntity())
          && f.getFieldName().equalsIgnoreCase(cell.getName())) {
        filedObj = f;
        break;
      }
    }
    return filedObj;
  }

  /**
   * Same match as findFieldForCell, with the names given directly.
   */
  private CustomizableLayoutField findField(
      List<CustomizableLayoutField> fields, String entityName, String fieldName) {
    CustomizableLayoutField filedObj = null;
    for (CustomizableLayoutField f : fields) {
      if (f.getEntityName().equalsIgnoreCase(entityName)
          && f.getFieldName().equalsIgnoreCase(fieldName)) {
        filedObj = f;
        break;
      }
    }
    return filedObj;
  }

  /**
   * Fills defaultValues in place with one entry per cell that has a usable default, across every
   * section of the loaded layout.
   */
  protected void setDefaultValues(Map<String, String> defaultValues) {
    List<CustomizableLayoutSection> sections = this.layout.getSections();

    for (CustomizableLayoutSection section : sections) {
      for (Cell cell : section.obtainCells()) {
        putDefaultValue(cell, defaultValues);
      }
    }
  }

  /**
   * A pick list with a default entry contributes name + "-value" and stops, so the cell's own
   * default is ignored; with no default entry it falls through. Empty or "undefined" defaults add
   * nothing. For date and datetime cells, $NOW$ becomes the current time at the precision chosen
   * by cell length 1 to 6, and other values are cut to 4, 7, 10, 13, 16 or 19 characters; e.g. a
   * 19-character value in a length-3 cell keeps its first 10.
   */
  private void putDefaultValue(Cell cell, Map<String, String> defaultValues) {
    // 处理选项字段
    if ("picklist".equalsIgnoreCase(cell.getType())) {
      CustomizableLayoutField field = findFieldForCell(this.fields, cell);
      List<PickListEntry> entries = field.getListEntries();
      for (PickListEntry e : entries) {
        if (e.isDefault()) {
          defaultValues.put(cell.getName() + "-value", String.valueOf(e
              .getValue()));
          return;
        }
      }
    }

    String defaultValue = cell.getDefaultValue();

    if (StringUtils.isEmpty(defaultValue))
      return;
    if (!"undefined".equals(defaultValue)) {
      if (cell.getType().equalsIgnoreCase("date")
          || cell.getType().equalsIgnoreCase("datetime")) {
        if (defaultValue.equalsIgnoreCase("$NOW$")) {

          // A length outside 1 to 6 leaves "$NOW$" as literal text, and in the branch below leaves
          // the value uncut.
          if (cell.getLength() == 1) {
            defaultValue = DateUtils2.formatYear(new Date());
          } else if (cell.getLength() == 2) {
            defaultValue = DateUtils2.formatYearMonth(new Date());
          } else if (cell.getLength() == 3) {
            defaultValue = DateUtils2.formatDate(new Date());
          } else if (cell.getLength() == 4) {
            defaultValue = DateUtils2.formatDateHour(new Date());
          } else if (cell.getLength() == 5) {
            defaultValue = DateUtils2.formatDateMinute(new Date());
          } else if (cell.getLength() == 6) {
            defaultValue = DateUtils2.formatDateTime(new Date());
          }

        } else {
          if (cell.getLength() == 1) {
            if (defaultValue.length() > 4) {
              defaultValue = defaultValue.substring(0, 4);
            }
          } else if (cell.getLength() == 2) {
            if (defaultValue.length() > 7) {
              defaultValue = defaultValue.substring(0, 7);
            }
          } else if (cell.getLength() == 3) {
            if (defaultValue.length() > 10) {
              defaultValue = defaultValue.substring(0, 10);
            }

          } else if (cell.getLength() == 4) {
            if (defaultValue.length() > 13) {
              defaultValue = defaultValue.substring(0, 13);
            }
          } else if (cell.getLength() == 5) {
            if (defaultValue.length() > 16) {
              defaultValue = defaultValue.substring(0, 16);
            }
          } else if (cell.getLength() == 6) {
            if (defaultValue.length() > 19) {
              defaultValue = defaultValue.substring(0, 19);
            }
          }

        }

      }
      defaultValues.put(cell.getName(), defaultValue);
    }
  }

  /**
   * Builds, registers and maybe shows one cell's component. Page mode first recomputes
   * initFormData: a read-only page always sets it, and a new or edit page sets it unless the cell
   * may be created or updated there and neither cell nor field is computed. E.g. on NEWPAGE a
   * creatable, non-computed cell whose field is computed still gets true. Returns false when the
   * page mode hides the cell, true otherwise.
   */
  private boolean addCellComponent(final Integer currentLayoutId,
      LinearLayout sectionLayout, List<CustomizableLayoutField> fields,
      Cell cell, Boolean initFormData, Boolean limitMode) {
    CustomizableLayoutField field = findFieldForCell(fields, cell);

    String fieldName = field.getFieldName();
    String fieldType = field.getFieldType();
    String displayLabel = field.getDisplayLabel();
    if (null == cell.getReq() || "".equals(cell.getReq().trim())) {

    } else {

    }
    if ("READONLYPAGE".equals(pageMode)) {
      initFormData = true;
    } else if ("NEWPAGE".equals(pageMode)) {
      if (cell.isCanCreate() && !cell.isCompute()) {
        if (field.isCompute()) {
          initFormData = true;
        }
      } else {
        initFormData = true;
      }
    } else if ("EDITPAGE".equals(pageMode)) {
      if (cell.isCanUpdate() && !cell.isCompute()) {
        if (field.isCompute()) {
          initFormData = true;
        }
      } else {
        initFormData = true;
      }
    }

    // The field type picks the class, ignoring case, and several contact-like types share the text
    // component; every constructor gets the field, cell, cell default, page mode and flag.
    NewBaseLayoutComponent component = null;

    if ("Text".equalsIgnoreCase(fieldType)) {
      component = new NewTextComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("phone".equalsIgnoreCase(fieldType)
        || "qq".equalsIgnoreCase(fieldType)
        || "weibo".equalsIgnoreCase(fieldType)
        || "wechat".equalsIgnoreCase(fieldType)
        || "url".equalsIgnoreCase(fieldType)
        || "email".equalsIgnoreCase(fieldType)) {
      component = new NewTextComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("TextArea".equalsIgnoreCase(fieldType)) {
      int rows = 1;
      if (cell.getRows() > 0) {
        rows = cell.getRows();
      }
      component = new NewTextAreaComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("Number".equalsIgnoreCase(fieldType)) {
      component = new NewNumberComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
      // 设置监听
      if (!initFormData && null != adapter) {
        component.setDataChangedListener(currentLayoutId, adapter);
      }

    } else if ("percent".equalsIgnoreCase(fieldType)) {
      component = new NewNumberComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
      // 设置监听
      if (!initFormData && null != adapter) {
        component.setDataChangedListener(currentLayoutId, adapter);
      }
    } else if ("Money".equalsIgnoreCase(fieldType)) {
      component = new NewMoneyComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
      // 设置监听
      if (!initFormData && null != adapter) {
        component.setDataChangedListener(currentLayoutId, adapter);
      }
    } else if ("Multi".equalsIgnoreCase(fieldType)) {// 多选
      List<Option> optionItems = field.getOptionItems();
      component = new NewMultiOptionComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("PickList".equalsIgnoreCase(fieldType)) {
      List<PickListEntry> entries = field.getListEntries();
      component = new NewPickListComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);

    } else if ("DatePicker".equalsIgnoreCase(fieldType)) {
      String dateType = field.getDateType();
      component = new NewDatePickerComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("Bool".equalsIgnoreCase(fieldType)
        || "Boolean".equalsIgnoreCase(fieldType)) {
      component = new NewBooleanComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("Lookup".equalsIgnoreCase(fieldType)) {
      String lookupEntity = field.getLookupEntity();
      String lookupShowFields = field.getLookupShowFields();

      component = new NewLookupComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("Picture".equalsIgnoreCase(fieldType)) {
      component = new NewPictureComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("Location".equalsIgnoreCase(fieldType)) {
      component = new NewLocationComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("attachment".equalsIgnoreCase(fieldType)) {
      component = new NewAttachmentComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    } else if ("signature".equalsIgnoreCase(fieldType)) {
      component = new NewSignatureComponent(this, field, cell,
          cell.getDefaultValue(), pageMode, distinguish);
    }

    // An unknown type registers nothing and returns true.
    if (component == null) {
      return true;
    }

    // Computed cells or fields always show the "autoCreateAfterSave" hint; other forced cells show
    // it only on new or edit pages, and the rest, including every cell on a read-only page, start
    // with an empty value.
    if (cell.isCompute() || field.isCompute()) {
      component.setHint(LocaleStrings.getString("autoCreateAfterSave"));
    } else {
      if (initFormData && ("NEWPAGE".equals(pageMode) || "EDITPAGE".equals(pageMode))) {
        component.setHint(LocaleStrings.getString("autoCreateAfterSave"));
      } else {
        component.setValue("");
      }
    }

    // Registered before the visibility check below, so hidden components still take part in
    // validation and collectFormData.
    if (null == layoutComponents.get(currentLayoutId)) {
      layoutComponents.put(currentLayoutId,
          new ArrayList<NewBaseLayoutComponent>());
    }

    layoutComponents.get(currentLayoutId).add(component);

    // Lookups start with an empty hidden id, are indexed by field name for onActivityResult, and
    // get the touch listener that opens the lookup screen.
    if ("Lookup".equalsIgnoreCase(fieldType)) {
      // 查找控件需要初始化隐藏控件值
      ((NewLookupComponent) component).setIdValue("");
      if (null == lookupComponents.get(currentLayoutId)) {
        lookupComponents
            .put(currentLayoutId, new HashMap<String, NewLookupComponent>());
      }
      lookupComponents.get(currentLayoutId).put(fieldName,
          (NewLookupComponent) component);

      setupLookupClick(currentLayoutId, (NewLookupComponent) component,
          field.getFieldMapping());
    } else if ("Picture".equalsIgnoreCase(fieldType)) {
      // 图片控件
      if (null == pictureComponents.get(currentLayoutId)) {
        // Picture and attachment components are indexed by field name because the pickers and
        // onActivityResult find their target by row id and field name.
        pictureComponents.put(currentLayoutId,
            new HashMap<String, NewPictureComponent>());
      }

      pictureComponents.get(currentLayoutId).put(fieldName,
          (NewPictureComponent) component);
      setupPictureClick(currentLayoutId, (NewPictureComponent) component,
          cell.isAllowPhotograph(), cell.isAllowUpload());
    } else if ("Attachment".equalsIgnoreCase(fieldType)) {
      // 附件控件
      if (null == attachmentComponents.get(currentLayoutId)) {
        attachmentComponents.put(currentLayoutId,
            new HashMap<String, NewAttachmentComponent>());
      }

      attachmentComponents.get(currentLayoutId).put(fieldName,
          (NewAttachmentComponent) component);
      setupAttachmentClick(currentLayoutId, (NewAttachmentComponent) component);
    } else if ("Location".equalsIgnoreCase(fieldType)) {
      // 地址控件
      if (null == locationComponentMap.get(currentLayoutId)) {
        locationComponentMap.put(currentLayoutId,
            new HashMap<String, NewLocationComponent>());
      }
      locationComponentMap.get(currentLayoutId).put(fieldName,
          (NewLocationComponent) component);
      // Splitting an empty string yields one empty element, so the input starts blank until
      // locating fills it.
      final String autoData = "";
      String[] inputValue = autoData.split(FileDownloader.LOCATION_SEPARATOR);
      ((NewLocationComponent) component).setInputValue(inputValue[0]);
      // isInit true lets an auto-location cell start locating as soon as it is built.
      setupLocationComponent(currentLayoutId, (NewLocationComponent) component,
          cell.isAutoLocation(), true);
    }

    // A cell that is not readable on a read-only page, or neither readable nor creatable or
    // updatable on a new or edit page, stays registered above but gets no view, and false means no
    // separator follows.
    if ("READONLYPAGE".equals(pageMode) && !cell.isReadable()) {
      return false;
    } else if ("NEWPAGE".equals(pageMode) && !cell.isCanCreate()
        && !cell.isReadable()) {
      return false;
    } else if ("EDITPAGE".equals(pageMode) && !cell.isCanUpdate()
        && !cell.isReadable()) {
      return false;
    }

    sectionLayout.addView(component.getView());

    return true;
  }

  /**
   * 设置自动/手动定位控件事件
   * 
   * @param currentLayoutId
   * @param locationComponent
   * @param isAutoLocation
   */
  protected void setupLocationComponent(final Integer currentLayoutId,
      final NewLocationComponent locationComponent,
      final boolean isAutoLocation, boolean isInit) {
    // 未设置readonly
    if (!locationComponent.getReadonly()) {

      final String fieldName = locationComponent.getFieldName();
      // These fields take the values of the component handled last, so with several location cells
      // they refer to the final one.
      locationEntity = locationComponent.getLocationEntity();
      locationEditText = locationComponent.getEditText();
      locationSaveView = locationComponent.getInputSaveField();
      final ImageView locationUploadImg = locationComponent
          .getLocationUploadImg();

      // An auto-location component joins the static list and is located at once when built, and
      // its text cannot take focus, so only results fill it; a manual one locates when its upload
      // image is tapped. Read-only components get neither.
      if (isAutoLocation) {
        if (isInit) {
          locationComponents.add(locationComponent);
          // Both paths pass false, so a result is written into the views.
          startLocating(currentLayoutId, false, fieldName);
        }
        locationEditText.setFocusable(false);
      }

      else {

        locationUploadImg.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startLocating(currentLayoutId, false, fieldName);
          }
        });
      }
    }
  }

  /**
   * 启动百度地图模块定位服务
   * 
   * @param currentLayoutId
   */
  public void startLocating(final Integer currentLayoutId,
      boolean isAutoLocation, final String fieldName) {
    // Each call replaces the client: the old one is stopped and a fresh one is registered with the
    // shared listener, which now carries this field and row so the result is routed there. If
    // location permission is missing, request code 907 defers the start to
    // onRequestPermissionsResult.
    locationAutoFill = isAutoLocation;
    // 用于回调
    mybdLocationListener.setFieldName(fieldName);
    mybdLocationListener.setLayoutId(currentLayoutId);
    if (locationClient != null) {
      locationClient.stop();
    }
    locationClient = new LocationClient(getApplicationContext());
    locationClient
        .registerLocationListener(mybdLocationListener);
    LocationClientOption option = new LocationClientOption();
    option.setOpenGps(true);// 打开gps

    option.setCoorType("bd09ll"); // 设置坐标类型
    option.setAddrType("all");// 返回的定位结果包含地址信息
    // Requests repeated fixes every 500 ms rather than a single one, until the next call stops the
    // client above or onDestroy does.
    option.setScanSpan(500);
    locationClient.setLocOption(option);

    String[] perions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Starts at once only when the permission is already held.
    if (requestPermissionIfNeeded(CustomizableEditListActivity.this, perions,
        Manifest.permission.ACCESS_FINE_LOCATION, 907)) {
      locationClient.start();
      locationClient.requestLocation();
    }

  }

  /**
   * Called back by the location listener with the layout id and field captured in startLocating.
   * It stores the address and a "lat,lng" string, then writes the address into every auto-location
   * component and into the target component. The saved field gets the coordinates appended when
   * both are present. An empty or null address changes no views, and a layout removed since the
   * request is left out.
   */
  public static void applyLocationResult(Integer currentLayoutId,
      String fieldName, String address, String latitude, String longitude) {
    // Stored before the early return, so the last address and coordinates are kept even when no
    // view changes.
    locationAddress = address; // 位置信息
    locationCoordinates = latitude + "," + longitude;
    if (locationAutoFill || address == null || address.equals("")) {
      // 自动填充时不调用
      return;
    }
    // Every auto-location component in the static list gets the same address, whichever row it
    // belongs to.
    for (int i = 0; i < locationComponents.size(); i++) {
      locationComponents.get(i).getEditText().setText(address);
      locationComponents.get(i).getInputSaveField().setText(address);
    }
    // A removed row has no map entry, so only the shared list above is updated for it.
    if (locationComponentMap.get(currentLayoutId) == null) {
      return;
    }
    // 取值赋值进布局
    locationComponentMap.get(currentLayoutId).get(fieldName).getEditText()
        .setText(address);
    locationComponentMap.get(currentLayoutId).get(fieldName)
        .getInputSaveField().setText(address);

    // The coordinates are appended with FileDownloader.COORDINATE_SEPARATOR to the save field
    // only; the visible text keeps the bare address.
    if (latitude != "" && latitude != null && longitude != ""
        && longitude != null) {
      locationComponentMap
          .get(currentLayoutId)
          .get(fieldName)
          .getInputSaveField()
          .setText(address + FileDownloader.COORDINATE_SEPARATOR + locationCoordinates);
    }
  }

  /**
   * 向该附件控件添加点击事件
   * 
   * @param currentLayoutId
   * @param attachmentComponent
   */
  private void setupAttachmentClick(final Integer currentLayoutId,
      final NewAttachmentComponent attachmentComponent) {
    // 未设置readonly
    if (!attachmentComponent.getReadonly()) {

      // Read-only attachments get no listener; the listener keeps the row id and field name so the
      // permission flow and file picker can find this component later.
      final String fieldName = attachmentComponent.getFieldName();
      final String lookupEntity = attachmentComponent.getLookupEntity();
      final ImageView attachImgView = attachmentComponent.getAttachmentAddImg();
      attachImgView.setOnClickListener(new AttachmentClickListener(
          currentLayoutId, fieldName, lookupEntity));

    }
  }

  /**
   * 向该图片控件添加点击事件
   * 
   * @param currentLayoutId
   * @param pictureComponent
   */
  protected void setupPictureClick(final Integer currentLayoutId,
      final NewPictureComponent pictureComponent, boolean photograph,
      boolean upLoad) {
    // 未设置readonly
    if (!pictureComponent.getReadonly()) {

      // Read-only pictures get no listener; the two flags decide whether a tap offers a menu, the
      // gallery or the camera.
      final String fieldName = pictureComponent.getFieldName();
      final String lookupEntity = pictureComponent.getLookupEntity();
      final ImageView addPhotoImgView = pictureComponent.getPhotoAddImg();
      addPhotoImgView.setOnClickListener(new PhotoClickListener(
          currentLayoutId, fieldName, lookupEntity, photograph, upLoad));
    }
  }

  /**
   * Records the pending field, layout and choice (camera or photos) so onRequestPermissionsResult
   * can resume after an asynchronous grant. Storage permission is checked first under 901; the
   * camera is checked under 902 only after storage is already granted.
   */
  public void choosePhotoSource(boolean photograph, String fieldName,
      Integer currentLayoutId) {
    String[] perions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    pendingFieldName = fieldName;
    pendingLayoutId = currentLayoutId;
    photoPickerRequested = true;
    pendingPhotograph = photograph;

    if (requestPermissionIfNeeded(CustomizableEditListActivity.this, perions,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, 901)) {
      if (photograph) {
        if (requestPermissionIfNeeded(CustomizableEditListActivity.this,
            new String[] {
                Manifest.permission.CAMERA
            },
            Manifest.permission.CAMERA, 902)) {
          // Reached only when both permissions are already held; otherwise
          // onRequestPermissionsResult re-enters this method or calls takePhoto.
          takePhoto(fieldName, currentLayoutId);
        }
      } else {
        openPhotoPicker(fieldName, currentLayoutId);
      }
    }
  }

  /**
   * 处理图片布局点击事件
   */
  private void showPhotoMenu(View v, final String fieldName,
      final Integer currentLayoutId) {

    // Rebuilt on each show; the click maps a position back to its label and compares it with the
    // same localized strings, so the order of these two adds sets the menu order.
    pickOptions = new ArrayList<String>();
    pickOptions.add(LocaleStrings.getString("uploadMobilePhonePhotos"));
    pickOptions.add(LocaleStrings.getString("takePictureAndUpload"));

    QuickActionPopup
        .show(v.getContext(), v, pickOptions, null,
            new ItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {
                String selectedItem = pickOptions.get(position);

                if (selectedItem.equals(LocaleStrings
                    .getString("uploadMobilePhonePhotos"))) {
                  choosePhotoSource(false, fieldName, currentLayoutId);
                } else if (selectedItem.equals(LocaleStrings
                    .getString("takePictureAndUpload"))) {
                  choosePhotoSource(true, fieldName, currentLayoutId);
                }
              }
            });
  }

  /**
   * 打开文件列表页面
   */
  private void openLocalFilePicker(String fieldName, Integer currentLayoutId) {
    // Requires an attachment component registered for this row and field; it, the row and the
    // field become the target for result code 1004.
    attachmentComponent = attachmentComponents.get(currentLayoutId).get(
        fieldName);

    currentFieldName = fieldName;
    this.currentLayoutId = currentLayoutId;

    Intent intent = new Intent(this, LocalFilesActivity.class);
    intent.putExtra("attachParam", "eventAttach");
    // Request code 1; the file screen's reply is recognized by its result code 1004.
    startActivityForResult(intent, 1);
    ActivityTransition.applyOpenTransition(this);
  }

  /**
   * Opens the photo list screen seeded with the field's saved photos, or the component's initial
   * ones when nothing is saved yet, and records the component, row and field as the target for
   * result code 1112. Both are stored through keepPhotos before the launch, so a later upload
   * appends to them.
   */
  private void openPhotoPicker(String fieldName, Integer currentLayoutId) {
    // 选取控件
    pictureComponent = pictureComponents.get(currentLayoutId).get(fieldName);

    // 获取文件名
    currentFieldName = fieldName;
    this.currentLayoutId = currentLayoutId;

    // 初始图片buffer 、list
    final StringBuffer initPhotoBuffer = new StringBuffer();
    // A field with no saved state yet starts from the component's photos, in the buffer and the
    // list alike.
    final ArrayList<String> initPhotoList;

    if (photoBuffers.containsKey(currentLayoutId)) {
      Map<String, StringBuffer> photoMap = photoBuffers.get(currentLayoutId);
      if (photoMap.containsKey(currentFieldName)) {
        StringBuffer photoBuffer = photoMap.get(currentFieldName);
        initPhotoBuffer.append(photoBuffer.toString());
      } else {
        initPhotoBuffer.append(pictureComponent.getInitPhotoBuffer().toString());
      }
    } else {
      initPhotoBuffer.append(pictureComponent.getInitPhotoBuffer().toString());
    }

    if (photoLists.containsKey(currentLayoutId)) {
      Map<String, ArrayList<String>> photoList = photoLists
          .get(currentLayoutId);
      if (photoList.containsKey(currentFieldName)) {
        initPhotoList = photoList.get(currentFieldName);
      } else {
        initPhotoList = pictureComponent.getInitPhotoList();
      }
    } else {
      initPhotoList = pictureComponent.getInitPhotoList();
    }

    keepPhotos(currentLayoutId, currentFieldName, initPhotoBuffer, initPhotoList);

    Intent intent = new Intent();
    intent.setClass(this, EventImgFileListActivity.class);
    intent.putStringArrayListExtra("photolists", initPhotoList); // 向图片Activity中传递初始的
                                                                 // 图片信息
    intent.putExtra("photobuffer", initPhotoBuffer.toString());
    // Request code 1111; the reply is matched by result code 1112 in onActivityResult.
    startActivityForResult(intent, 1111);
  }

  /**
   * 使用相机拍照,并保存在手机内存卡中
   */
  private void takePhoto(String fieldName, Integer currentLayoutId) {
    // 选取控件
    pictureComponent = pictureComponents.get(currentLayoutId).get(fieldName);
    // 获取文件名
    currentFieldName = fieldName;
    this.currentLayoutId = currentLayoutId;
    // Unlike openPhotoPicker, the camera path resets the saved buffer and list to the component's
    // initial ones before shooting.
    final StringBuffer initPhotoBuffer = pictureComponent.getInitPhotoBuffer();
    final ArrayList<String> initPhotoList = pictureComponent.getInitPhotoList();
    keepPhotos(currentLayoutId, currentFieldName, initPhotoBuffer, initPhotoList);
    // 使用uri
    photoUri = getContentResolver().insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    File rootDir = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    File imageDir = new File(rootDir.getAbsolutePath() + "/WisPhoto");
    if (!imageDir.isDirectory()) {
      imageDir.mkdirs();
    }
    // The name carries the current time in milliseconds, e.g. wis_<millis>.jpg, inside a WisPhoto
    // folder under the public DCIM directory that is created when missing.
    String name = "wis_" + System.currentTimeMillis() + ".jpg";
    File fileDir = new File(imageDir, name);
    // The file Uri is kept for onActivityResult, while the camera receives the Uri built by
    // FileDownloader.getUriForFile for the same file.
    photoUri = Uri.fromFile(fileDir);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
    intent.putExtra(MediaStore.EXTRA_OUTPUT,
        FileDownloader.getUriForFile(this, fileDir));
    // Request code 0, answered with RESULT_OK when a photo was taken.
    startActivityForResult(intent, 0);
  }

  /**
   * 设置查询控件事件
   * 
   * @param currentLayoutId
   * @param lookupComponent
   */
  protected void setupLookupClick(final Integer currentLayoutId,
      final NewLookupComponent lookupComponent,
      final Map<String, String> fieldMapping) {
    // 未设置readonly
    if (!lookupComponent.getReadonly()) {

      // Read-only lookups get no listener; a touch listener is used so the delayed test in
      // LookupTouchListener does not take a moving finger as a tap.
      final String fieldName = lookupComponent.getFieldName();
      final String lookupEntity = lookupComponent.getLookupEntity();
      final String lookupShowFields = lookupComponent.getLookupShowFields();
      View lookupBoxView = lookupComponent.getLookupBox();
      lookupBoxView
          .setOnTouchListener(new LookupTouchListener(currentLayoutId,
              fieldName, lookupEntity, lookupShowFields, fieldMapping));

    }
  }

  /**
   * Opens the lookup screen 200 ms after a finger goes down if, by then, the last move is under 5
   * pixels from the down point on both axes, or no move arrived at all. E.g. down at (100, 40) and
   * a move to (102, 41) opens; a move to (130, 40) does not. onTouch returns false, so the event
   * is not consumed.
   */
  class LookupTouchListener implements View.OnTouchListener {
    private float downX; // 记住第一次按下的位置,
    private float downY;
    private float moveX; // 滑动时的位置
    private float moveY;
    private String fieldName;
    private String lookupEntity;
    private String lookupShowFields;
    private HashMap<String, String> fieldMapping;
    private boolean pressPending;
    private Integer currentLayoutId;

    /**
     * The mapping is copied into a HashMap so it can travel as a serializable extra.
     */
    public LookupTouchListener(Integer currentLayoutId, String fieldName,
        String lookupEntity, String lookupShowFields, Map<String, String> map) {
      this.currentLayoutId = currentLayoutId;
      this.fieldName = fieldName;
      this.lookupEntity = lookupEntity;
      this.lookupShowFields = lookupShowFields;
      fieldMapping = new HashMap<String, String>();
      fieldMapping.putAll(map);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      final View temp_v = v;
      switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
          downX = event.getX(); // 记住此时的位置
          downY = event.getY();
          // Move coordinates are reset so the delayed check sees this press alone.
          moveX = 0;
          moveY = 0;
          pressPending = true;
          // 延迟200ms后，手指未明显移动才打开查找页面
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Runs on the handler's thread, locked on the activity itself.
              synchronized (CustomizableEditListActivity.this) {
                if ((pressPending && Math.abs(downX - moveX) < 5 && Math
                    .abs(downY - moveY) < 5)
                    || (moveX == 0 && moveY == 0)) {
                  pressPending = false;
                  try {
                    Intent intent = new Intent();
                    // Subject and Area use the multi-linkage lookup screen; every other entity
                    // loads the list screen by class name.
                    if ("Subject".equals(lookupEntity)
                        || "Area".equals(lookupEntity)) {
                      intent.setClass(temp_v.getContext(),
                          MultiLinkageLookupActivity.class);
                    } else {
                      intent.setClass(temp_v.getContext(),
                          Class.forName("com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity"));
                    }
                    intent.putExtra("field", fieldName);
                    // The row id travels as text and is parsed back in onActivityResult to find
                    // the component.
                    intent.putExtra("editLayoutId",
                        String.valueOf(currentLayoutId));
                    intent.putExtra("lookupEntity", lookupEntity);
                    intent.putExtra("lookupShowFields", lookupShowFields);
                    intent.putExtra("fieldMapping", fieldMapping);
                    intent.putExtra("EntityName", entityName);
                    // Request code 2000; the reply is recognized by result code 2001.
                    startActivityForResult(intent, 2000);
                  } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }, 200);
          Log.i("TAG", "ACTION_DOWN");
          break;
        case MotionEvent.ACTION_MOVE:
          moveX = event.getX();
          moveY = event.getY();
          Log.i("TAG", "ACTION_MOVE");
          break;
        case MotionEvent.ACTION_UP:
          Log.i("TAG", "ACTION_UP");
          break;
      }
      return false;
    }
  }

  /**
   * 处理接受返回数据或图片或拍照
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Replies are routed mostly by result code, so 2001, 1112 and 1004 are handled whatever
    // request code opened the screen; only the camera is matched by request code 0 with RESULT_OK.
    // Each branch acts on the target recorded when the screen was opened.
    super.onActivityResult(requestCode, resultCode, data);
    String fieldName;
    String fieldValue;
    String idValue;
    HashMap<String, String> hashMap;
    if (resultCode == 2001) {

      // The reply names the field and row, and both must still be registered, because the lookup
      // component is read from lookupComponents directly.
      fieldName = data.getStringExtra("field");
      idValue = data
          .getStringExtra("idValue");
      fieldValue = data
          .getStringExtra("fieldValue");
      String lookupLayoutId = data
          .getStringExtra("editLayoutId");
      Integer currentLayoutId = Integer.valueOf(lookupLayoutId);
      NewLookupComponent lookupComponent = lookupComponents
          .get(currentLayoutId).get(fieldName);
      lookupComponent.setIdValue(idValue);
      lookupComponent.setValue(fieldValue);
      lookupComponent.setValueForDisplay(fieldValue);
      Log.i("LookupFieldIdValue", lookupComponent.getLookupIdTextView()
          .getText().toString());
      // Backfill copies related values into the row's other components by field name; e.g.
      // {"city": "North", "city-value": "7"} gives a lookup city the text North and id 7. Pick
      // lists take the text as a label, and booleans take their value from name + "-value" and
      // their display from the name.
      hashMap = (HashMap<String, String>) data
          .getSerializableExtra("backfillData");// 用键值对的形式
      List<NewBaseLayoutComponent> components = layoutComponents
          .get(currentLayoutId);
      for (NewBaseLayoutComponent component : components) {
        if (hashMap.containsKey(component.getFieldName())) {
          if (component instanceof NewLookupComponent) {
            ((NewLookupComponent) component).setValue(hashMap.get(component
                .getFieldName())); // 实体名
            ((NewLookupComponent) component).setIdValue(hashMap.get(component
                .getFieldName() + "-value")); // Id
            component.setValueForDisplay(hashMap.get(component.getFieldName()));
          } else if (component instanceof NewPickListComponent) {
            ((NewPickListComponent) component).setValueForLabel(hashMap
                .get(component.getFieldName()));
          } else if (component instanceof NewBooleanComponent) {
            component.setValue(hashMap.get(component.getFieldName() + "-value"));
            component.setValueForDisplay(hashMap.get(component.getFieldName()));
          } else {
            component.setValue(hashMap.get(component.getFieldName()));
          }

        }
      }
    }
    // 处理拍照
    else if (requestCode == 0 && resultCode == RESULT_OK) {
      // 文件UIR 存储照片的地址
      String fkey;
      // A file Uri gives its path directly and is announced to the media scanner so galleries list
      // it; otherwise the path is read from the first row of a MediaStore query.
      if ("file".equals(photoUri.getScheme())) {
        fkey = photoUri.getPath();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            photoUri));
      } else {
        Cursor cursor = getContentResolver().query(photoUri, null, null, null,
            null);
        cursor.moveToFirst();
        fkey = cursor.getString(1);// 图片文件路径
      }
      if (fkey == null || "".equals(fkey)) {
        return;
      }
      // The original size is measured before compression and passed as an int.
      int length = Long.valueOf(new File(fkey).length()).intValue();
      String fileName = new File(fkey).getName();
      // 对传递文件的前期压缩
      String dealPhotoPath = BitmapUtil.compressImage(fkey, fileName);

      // Uploaded with force true and height -1; on success the key is added to the current picture
      // target.
      uploadFile(dealPhotoPath, "photo", true, length, -1);
    }
    // 多文件选择后的回调
    else if (resultCode == 1112) {
      ArrayList<String> photoList = data
          .getStringArrayListExtra("files");
      // A non-empty reply calls setClearDataSourceList and shows the photo area before the entries
      // are added back one by one.
      if (photoList.size() > 0) {
        pictureComponent.setClearDataSourceList();
        pictureComponent.getPhotoShowLay().setVisibility(View.VISIBLE);
      }
      for (String fkey : photoList) {
        if (fkey == null || "".equals(fkey)) {
          continue;
        }
        // A path to an existing local file is a new photo, compressed and uploaded; anything else
        // is handled as an already uploaded key.
        if (new File(fkey).exists()) {
          int length = Long.valueOf(new File(fkey).length()).intValue();
          String fileName = new File(fkey).getName();
          // 对传递文件的前期压缩
          String dealPhotoPath = BitmapUtil
              .compressImage(fkey, fileName);

          uploadFile(dealPhotoPath, "photo", true, length, -1);

        } else if (!Arrays.asList(pictureComponent.getIdValue().split(
            FileDownloader.PHOTO_SEPARATOR_REGEX)).contains(fkey)) {
          // The picker hands back the field's photos it was given; one the field still holds (its
          // list is emptied only on a new page) is not added again.
          if (!fkey.endsWith(FileDownloader.PHOTO_SEPARATOR)) {
            String photoKey = fkey + FileDownloader.PHOTO_SEPARATOR;
          }
          // A key holding several photos joined by the separator is split, and each piece is
          // added.
          if (fkey.contains(FileDownloader.PHOTO_SEPARATOR)) {
            String[] arrs = fkey.split(FileDownloader.PHOTO_SEPARATOR_REGEX);
            for (int i = 0; i < arrs.length; i++) {
              pictureComponent.addPhotoToContainer(
                  pictureComponent.getDragPhotoLayout(), arrs[i],
                  "fileUri");
            }
          } else {
            pictureComponent.addPhotoToContainer(
                pictureComponent.getDragPhotoLayout(), fkey,
                "fileUri");
          }
        }
      }
    }
    // 本地上传文件
    else if (resultCode == 1004) {
      // Checks run in order: empty path, path already in the component's list, size of 52428800
      // bytes or more, then an empty file; every failure but the empty path ends with a toast.
      String fkey = data.getStringExtra("filepath");
      if (fkey == null || "".equals(fkey)) {
        return;
      } else if (attachmentComponent.getInitAttachmentList().contains(fkey)) {
        ToastUtils.showToast(this,
            LocaleStrings.getString("theAttachmentHasBeenUploadedTips"));
        return;
      }

      File uploadTargetFile = new File(fkey);
      if (uploadTargetFile.length() >= 52428800L) {
        ToastUtils.showToast(this,
            LocaleStrings.getString("uploadFileSizeMustNotExceed50M"));
        return;
      }
      long temLength = new File(fkey).length();
      if (temLength < 1) {
        ToastUtils.showToast(this,
            LocaleStrings.getString("notUploadEmptyFile"));
        return;
      }
      int length = Long.valueOf(temLength).intValue();

      // The file is only added to the component as a local path with its length; no upload happens
      // here.
      attachmentComponent.addAttachToContainer(fkey, "" + length,
          "localFilePath");

    }
  }

  /**
   * 文件上传
   * 
   * @param photoUri
   *            文件uri
   * @param fileType
   *            文件类型（照片、附件等）
   */
  private void uploadFile(String photoUri, final String fileType, boolean force,
      final int length, final int height) {

    // On success a photo is first recorded through showUploadedPhoto and then added to the drag
    // layout, while other file types only get the toast; on failure the picture target's progress
    // bar is hidden.
    FileDownloader.upload(this, photoUri,
        new UploadSuccessCallback() {
          @Override
          public void onSuccess(String downloadURL, final String fkey) {
            if (fileType.equals("photo")) {

              showUploadedPhoto(pictureComponent.getPhotoShowLay(), fkey);
              // 设置图片view

              pictureComponent.addPhotoToContainer(
                  pictureComponent.getDragPhotoLayout(), fkey,
                  "fileUri");
            }
            ToastUtils.showToast(CustomizableEditListActivity.this, LocaleStrings
                .getString("uploadSuccess"));
          }
        }, new DownloadFailureCallback() {
      @Override
      public void onFailure(int statusCode, Header[] header,
          byte[] responseBody, Throwable error) {
        pictureComponent.getProgressBar().setVisibility(View.GONE);
        ToastUtils.showToast(CustomizableEditListActivity.this,
            LocaleStrings.getString("uploadFail"));
      }
    }, new DownloadProgressCallback() {
      @Override
      public void onProgress(int bytesWritten, int totalSize) {
        // Integer percent, e.g. 512 of 2048 bytes gives 25.
        int currentProgress = (bytesWritten * 100 / totalSize);
        updateUploadProgress(currentProgress, totalSize);
      }
    }, force, length, height);
  }

  /**
   * 图片上传成功展示视图
   */
  private void showUploadedPhoto(LinearLayout photoShowLay, String fkey) {

    // Builds a new buffer from the saved one for the current row and field and appends the key and
    // separator, while the saved list, or a new one, gets the key. E.g. saved "k1" plus separator
    // and key k2 gives k1, separator, k2, separator. The buffer text goes into the URL field and
    // both are saved; a null or empty key changes nothing.
    if (fkey != null && !fkey.equals("")) {
      photoShowLay.setVisibility(View.VISIBLE);
      pictureComponent.getProgressBar().setVisibility(View.GONE);

      final StringBuffer initPhotoBuffer = new StringBuffer();
      ArrayList<String> initPhotoList = new ArrayList<String>();

      if (photoBuffers.containsKey(currentLayoutId)) {
        Map<String, StringBuffer> photoMap = photoBuffers.get(currentLayoutId);
        if (photoMap.containsKey(currentFieldName)) {
          StringBuffer photoBuffer = photoMap.get(currentFieldName);
          initPhotoBuffer.append(photoBuffer);
          Log.i("TAG", "picture:---"
              + String.valueOf(photoBuffers.get(currentLayoutId).get(
                  currentFieldName)));
        }
      }
      initPhotoBuffer.append(fkey + FileDownloader.PHOTO_SEPARATOR);

      if (photoLists.containsKey(currentLayoutId)) {
        Map<String, ArrayList<String>> photoMap = photoLists
            .get(currentLayoutId);
        if (photoMap.containsKey(currentFieldName)) {
          initPhotoList = photoMap.get(currentFieldName);
          Log.i("TAG", "photoList:---" + initPhotoList.toString());
        }
      }

      initPhotoList.add(fkey);

      pictureComponent.getPictureUrlField().setText(initPhotoBuffer);
      keepPhotos(currentLayoutId, currentFieldName, initPhotoBuffer, initPhotoList);
    }

  }

  /** Keeps a picture field's photo buffer and list; the layout's other picture fields keep theirs. */
  private void keepPhotos(Integer layoutId, String fieldName, StringBuffer buffer,
      ArrayList<String> list) {
    if (photoBuffers.get(layoutId) == null) {
      photoBuffers.put(layoutId, new HashMap<String, StringBuffer>());
    }
    photoBuffers.get(layoutId).put(fieldName, buffer);
    if (photoLists.get(layoutId) == null) {
      photoLists.put(layoutId, new HashMap<String, ArrayList<String>>());
    }
    photoLists.get(layoutId).put(fieldName, list);
  }

  /**
   * Updates the bar only when currentProgress is below totalSize; e.g. 25 with a totalSize of 2048
   * updates it. The max of 100 matches the percent from uploadFile.
   */
  public void updateUploadProgress(int currentProgress, int totalSize) {
    if (currentProgress < totalSize) {
      pictureComponent.getProgressBar().setMax(100);
      pictureComponent.getProgressBar().setVisibility(View.VISIBLE);
      pictureComponent.getProgressBar().setProgress(currentProgress);
    }
  }

  /**
   * 清空指定布局组件
   */
  protected void removeLayoutComponents(Integer layoutId) {
    // Static location state outlives this activity, so the row's components are removed from the
    // shared list here, with removeAll checking the list against every component of the row.
    if (layoutComponents.get(layoutId) != null) {
      locationComponents.removeAll(layoutComponents.get(layoutId));
    }
    layoutComponents.remove(layoutId);
    lookupComponents.remove(layoutId);
    pictureComponents.remove(layoutId);
    locationComponentMap.remove(layoutId);
  }

  class PhotoClickListener implements View.OnClickListener {
    private Integer currentLayoutId;
    private String fieldName;
    private boolean allowPhotograph;
    private boolean allowUpload;

    public PhotoClickListener(Integer currentLayoutId, String fieldName,
        String lookupEntity, boolean photograph, boolean upLoad) {
      this.fieldName = fieldName;
      this.currentLayoutId = currentLayoutId;
      this.allowUpload = upLoad;
      this.allowPhotograph = photograph;
    }

    @Override
    public void onClick(View v) {
      // The three checks exclude one another, and with neither flag set a tap does nothing.
      if (allowPhotograph && allowUpload) {
        // 拍照或上传
        showPhotoMenu(v, fieldName, currentLayoutId);
      }
      if (!allowPhotograph && allowUpload) {
        // 上传图片
        choosePhotoSource(false, fieldName, currentLayoutId);
      }
      if (allowPhotograph && !allowUpload) {
        // 拍照
        choosePhotoSource(true, fieldName, currentLayoutId);
      }
    }
  }

  class AttachmentClickListener implements View.OnClickListener {

    private String fieldName;
    private Integer currentLayoutId;

    public AttachmentClickListener(Integer currentLayoutId, String fieldName,
        String lookupEntity) {
      this.fieldName = fieldName;
      this.currentLayoutId = currentLayoutId;
    }

    @Override
    public void onClick(View v) {

      String[] perions = {
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

      // photoPickerRequested false makes a 901 grant resume the file picker rather than the photo
      // flow.
      pendingFieldName = fieldName;
      pendingLayoutId = currentLayoutId;
      photoPickerRequested = false;

      if (requestPermissionIfNeeded(CustomizableEditListActivity.this, perions,
          Manifest.permission.WRITE_EXTERNAL_STORAGE, 901)) {
        openLocalFilePicker(fieldName, currentLayoutId);
      }

    }
  }

  @Override
  protected void onDestroy() {
    if (locationClient != null) {
      locationClient.stop();
    }
    // The keys are copied first because removeLayoutComponents removes from layoutComponents,
    // which would break iteration over the live key set.
    for (Integer layoutId : new ArrayList<Integer>(layoutComponents.keySet())) {
      removeLayoutComponents(layoutId);
    }
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 901 resumes the storage-gated choice recorded by photoPickerRequested and pendingPhotograph
    // (the camera asks for its own permission next); 902 resumes the camera;
    // 907 starts the location client built in startLocating. Only the first grant result is
    // checked.
    switch (requestCode) {
      case 901:
        if (grantResults.length <= 0 ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          ToastUtils.showPermissionDeniedToast(CustomizableEditListActivity.this);
          return;
        }

        // No pending field means nothing was waiting on this grant.
        if (pendingFieldName == null) {
          return;
        }

        if (photoPickerRequested) {
          // Re-entering choosePhotoSource now passes the storage check, so a camera choice moves
          // on to its own request under 902.
          choosePhotoSource(pendingPhotograph, pendingFieldName, pendingLayoutId);
        } else {
          openLocalFilePicker(pendingFieldName, pendingLayoutId);
        }
        break;
      case 902:
        if (grantResults.length <= 0 ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          ToastUtils.showPermissionDeniedToast(CustomizableEditListActivity.this);
          return;
        }

        // Uses the field and row saved before the request.
        takePhoto(pendingFieldName, pendingLayoutId);
        break;
      case 907:
        if (grantResults.length <= 0 ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          ToastUtils.showPermissionDeniedToast(CustomizableEditListActivity.this);
          return;
        }

        // Starts the client created by the latest startLocating.
        locationClient.start();
        locationClient.requestLocation();
        break;
      default:
        break;
    }
  }
}
