package com.velnorel.privatization.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.account.AccountBusinessInfomationListActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.crm.lookup.MultiLinkageLookupActivity;
import com.velnorel.privatization.activity.crm.lookup.MultipleReferenceListActiviry;
import com.velnorel.privatization.activity.customizable.GenericDetailEditListActivity;
import com.velnorel.privatization.activity.customizable.GenericDetailListActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.GenericSingleDetailActivity;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.adapter.CustomizableListViewAdapter;
import com.velnorel.privatization.adapter.DetailItemClickListener;
import com.velnorel.privatization.adapter.DetailLayoutAdapter;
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
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.ID;
import com.velnorel.privatization.model.MappingDataJsonEntity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.model.generic.UpdatedFieldsEntity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocationListener;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.NoScrollListView;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the dynamic form pages. It has no view of its own until a loadLayoutPage
 * response arrives, and it keeps the built components and the per-field upload, photo and
 * request-code state in instance fields that clearForm resets before the next build.
 */
public class CustomizableLayoutActivity extends BaseActivity{

	/**
	 * 界面布局信息对象
	 */
	protected CustomizableLayout layout;
	
	/**
	 * 字段信息对象
	 */
	private List<CustomizableLayoutField> layoutFields = null;
	
	/**
	 * 界面布局页面状态信息，包括 新建页面（NEWPAGE），修改页面（EDITPAGE），只读页面（READONLYPAGE）
	 */
	private static String pageStatus;
	
	/**
	 * Per-instance copy of the page mode, written by setPageStatus and by the edit button.
	 * onResume copies it back into the static pageStatus, so that returning to this activity after
	 * another instance changed the shared value restores this page's mode.
	 */
	private String ownPageStatus;
	
	/**
	 * Every component kept by buildCell, in section and cell order. Validation, form collection,
	 * focus and every backfill path iterate this list, so a component that buildCell drops before
	 * adding it here is neither validated nor submitted.
	 */
	protected ArrayList<NewBaseLayoutComponent> components = new ArrayList<NewBaseLayoutComponent>();
	
	// 保存查找控件的Map对象
	protected Map<String, NewLookupComponent> lookupComponents = new HashMap<String, NewLookupComponent>();
	/**
	 * Single-value lookups keyed by field name for result routing; the lookup result branch finds
	 * its target by the returned field extra, while the list keeps build order. A second cell with
	 * the same field name replaces the map entry, but both stay in the list.
	 */
	protected ArrayList<NewLookupComponent> lookupComponentList = new ArrayList<NewLookupComponent>(); 
	
	// 保存多查找控件的Map对象
	protected Map<String, NewLookupMultipleComponent> multiLookupComponents = new HashMap<String, NewLookupMultipleComponent>();
	/**
	 * Multi-value reference lookups, kept the same way as lookupComponents and looked up by the
	 * multi-lookup result branch of onActivityResult.
	 */
	protected ArrayList<NewLookupMultipleComponent> multiLookupComponentList = new ArrayList<NewLookupMultipleComponent>(); 


	// 保存图片控件的Map对象
	protected Map<String, NewPictureComponent> pictureComponents = new HashMap<String, NewPictureComponent>();
	/**
	 * Picture components keyed by field name. uploadPhoto and the picture result branch find their
	 * target here, so a picture field missing from this map drops its uploads.
	 */
	protected ArrayList<NewPictureComponent> pictureComponentList = new ArrayList<NewPictureComponent>(); 
	
	/**
	 * Last component passed to focusComponent, assigned when the posted runnable runs rather than
	 * at the call.
	 */
	private NewBaseLayoutComponent focusedComponent;

	// 保存附件控件的Map对象
	protected Map<String, NewAttachmentComponent> attachmentComponents = new HashMap<String, NewAttachmentComponent>();
	
	/**
	 * Attachment components in build order; the map above lets openAttachmentPicker choose the
	 * target by field name.
	 */
	protected ArrayList<NewAttachmentComponent> attachmentComponentList = new ArrayList<NewAttachmentComponent>(); 
	/**
	 * Labels shown in the photo source popup. onItemClick compares the chosen label with the same
	 * localized strings, so both must come from the same LocaleStrings keys.
	 */
	private ArrayList<String> photoOptions;  

	/**
	 * Copied from the layout response and passed to every component constructor on this page.
	 */
	protected boolean distinguish = false;
		
	/**
	 * 整个字段界面构建完毕后的响应事件
	 */
	public interface LayoutLoadListener{
		
		/**
		 * 字段信息加载完毕后的事件回调
		 */
		void onLayoutLoaded(CustomizableLayoutJsonEntity cljEntity);
		
	}
	
	/**
	 * 消息响应事件
	 */
	public interface MessageListener{
		
		/**
		 * Receives the error text when the static read-only loader gets an error response.
		 */
		void onMessage(String message);
		
	}
	
	/**
	 * 单个字段初始化加载完毕后的响应事件
	 */
	public interface FieldInitListener{
		
		/**
		 * Called once per shown read-only field, after its value is filled and before its view is
		 * added to the section.
		 */
		void onFieldInit(Context context,NewBaseLayoutComponent component,CustomizableLayoutField layoutField,Map<String,String> data);
	}
	
	/**
	 * Shared static weight params with MATCH_PARENT width, weight 5 here and 2 below; one instance
	 * may be attached to many views, so changing a field on it affects all of them.
	 */
	public static final LinearLayout.LayoutParams fiveWeightLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
	
	public static final LinearLayout.LayoutParams twoWeightLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
	
	
	// 自定义字段界面布局的主加载线性布局
	protected LinearLayout contentLayout;
	/**
	 * Scroll container for all sections. focusComponent posts to it and measures against it, so a
	 * page must be built before validation runs.
	 */
	protected ScrollView scrollView;
	/**
	 * Root of the built page. Header, detail button, scroll view and footer are positioned inside
	 * it by RelativeLayout rules, and the header and footer button helpers search it by id.
	 */
	protected RelativeLayout rootLayout;
	/**
	 * Inflated header; setHeaderTitle does nothing while it is null, for example before a build or
	 * after clearForm.
	 */
	private View headerView;
	
	
	/**
	 * Parallel to sectionHeaders: buildSection adds one entry to each list per section, with a
	 * null header for an untitled section, so buildLayoutView can pair them by the same index.
	 */
	protected List<LinearLayout> sectionLayouts = new ArrayList<LinearLayout>();
	protected List<View> sectionHeaders = new ArrayList<View>();
	
	/**
	 * Created in loadLayoutPage before the view is built; LookupTouchListener posts its delayed
	 * tap check through it.
	 */
	protected Handler handler;
	
	/**
	 * 实体名称值
	 */
	protected String entityName;
	
	/**
	 * Entity label from the layout response, used to title the detail section bar.
	 */
	private String entityLabel;
	
	/**
	 * 保存实体的数据，名值对结构
	 */
	protected Map<String,String> entityData = new HashMap<String,String>();
	
	/**
	 * 保存对应的子表数据
	 */
	private ArrayList<Map<String,String>> detailData = null;
	
	/**
	 * 子表布局信息的管理器
	 */
	protected DetailLayoutAdapter detailAdapter;
	
	/**
	 * Flag kept for subclasses through isDetailModified and setDetailModified.
	 */
	private boolean detailModified = false;
	
	// 保存图片内容及图片地址
	protected Map<String,StringBuffer> photoBuffers = new HashMap<String,StringBuffer>();
	/**
	 * Per picture field, photoBuffers holds the stored value as one separator-joined string and
	 * photoPaths the same URLs as a list; appendPhotoToLayout updates both together and
	 * openPhotoList passes both to the picker.
	 */
	protected Map<String,ArrayList<String>> photoPaths = new HashMap<String,ArrayList<String>>();
	
	/**
	 * Created by buildLayoutView only on new and edit pages of a main entity with a detail entity,
	 * and null otherwise, which setDetailAddClickListener checks.
	 */
	private Button additionDetailButton;
	
	// 关联主表的ID名称
	private String idFieldName;
	
	/**
	 * 关联主表的主键值
	 */
	protected String entityId;
	
	/**
	 * Activity handed to the open methods. loadLayoutPage, the permission requests and
	 * buildLayoutView's bottom margin use it, so an open method must set it before loadLayoutPage
	 * runs.
	 */
	private Activity activity;
	
	// 图片获取的请求码值
	private int nextPhotoRequestCode = 0;
	/**
	 * Camera request codes start at 20 while photo codes start at 0, and each picture field takes
	 * the next value of both, so the first field gets 0 and 20 and the second 1 and 21; the two
	 * ranges stay apart while a page has fewer than 20 picture fields.
	 */
	private int nextCameraRequestCode = 20;
	/**
	 * Field name to request code maps; onActivityResult scans them to turn an incoming request
	 * code back into the field it belongs to.
	 */
	private Map<String,Integer> photoRequestCodes = new HashMap<String,Integer>();
	private Map<String,Integer> cameraRequestCodes = new HashMap<String,Integer>();
	/**
	 * Target of the last camera capture, set by openCamera and read by the RESULT_OK branch to
	 * find the captured file.
	 */
	private Uri imageUri;
	/**
	 * Attachment component that the next attachment path result is added to; set by
	 * openAttachmentPicker, so that result branch needs a picker to have been opened on this
	 * instance first.
	 */
	private NewAttachmentComponent attachmentComponent;
	
	/**
	 * Upload flag under the single key "fileName": uploadPhoto sets it false when an upload starts
	 * and true when that upload succeeds or fails.
	 */
	protected Map<String,Boolean> uploadStatus = new HashMap<String,Boolean>();
	
	
	/**
	 * Save handler from the last open call, kept so the edit button can reopen the record with the
	 * same handler.
	 */
	private View.OnClickListener pageClickListener;
	private View.OnClickListener backClickListener;
	
	/**
	 * 保存的草稿记录，草稿记录可以编辑并转存为正式记录
	 */
	private DraftRecordEntity draftRecord;
	
	/**
	 * 保存查找控件字段名与显示名称的Map集合对象
	 */
	private HashMap<String, String> lookupDisplayNames = new HashMap<String, String>();
	
	/**
	 * Display text of the most recent single lookup result.
	 */
	private String lastLookupValue = "";
	
	/**
	 * Entity name of the last location component bound by bindLocationField.
	 */
	private String locationEntity; 
	
	// 定位客户端对象
	private LocationClient locationClient;
	/**
	 * One listener reused by every LocationClient that startLocation creates; startLocation resets
	 * its field name on each call.
	 */
	LocationListener locationListener = new LocationListener("customizableLayoutActivity");
	
	/**
	 * Static location state: bindLocationField stores the last bound views here, and the static
	 * updateLocation stores the last address and "x,y" pair that collectFormData falls back to for
	 * empty auto-location fields.
	 */
	private static EditText locationEditText;
	private static TextView locationInputSaveField;
	private static String locationAddress;
	private static String locationLatLng;
	
	
	/**
	 * 是否显示上传结果提示
	 */
	private boolean showUploadTip = true;
	
	/**
	 * Optional hooks told when the page has been built and after each lookup result.
	 */
	private BackfillListener backfillListener;
	
	/**
	 * 接收主表发生变化字段的参数信息接口
	 */
	private UpdatedFieldsListener updatedFieldsListener = new UpdatedFieldsListener(){

		@Override
		public void onFieldsUpdated(List<UpdatedFieldsEntity> updatedList) {
			
			// updatedList 对应这个子表关联字段对应的主表字段信息
			
			for (UpdatedFieldsEntity updatedFieldsEntity : updatedList) {
				String fieldName = updatedFieldsEntity.getName();
				int value = updatedFieldsEntity.getValue();
				
				// Every component whose field name equals the updated name gets the integer as
				// text, for example value 3 becomes "3"; several components with that name are all
				// updated.
				for(NewBaseLayoutComponent component:components){
					
					if(fieldName.equals(component.getFieldName())){
						component.setValue(""+value);
					}
				}
			}
		}
		
	};
	
	/**
	 * 聚焦控件变化时的事件接口
	 */
	private ComponentListener componentListener = new ComponentListener(){

		// Lets the detail adapter mark and scroll to one of its components through the same
		// focusComponent used for main-form validation.
		@Override
		public void onComponentSelected(NewBaseLayoutComponent component) {
			focusComponent(component);
		}
		
	};
	
	/**
	 * Rebuilt from scratch on each getRequiredFieldNames call.
	 */
	private StringBuffer requiredFieldNames;

	/**
	 * Field saved before a storage permission request with code 901, so onRequestPermissionsResult
	 * can resume the same picker once access is granted.
	 */
	private String pendingFieldName;

	/**
	 * True for the photo picker path and false for the attachment picker path of the 901
	 * permission result.
	 */
	private boolean pickFromAlbum;

	/**
	 * Set by startLocation: true for the background request started when a layout loads, false for
	 * requests started for a field. While true, updateLocation only stores the address and does
	 * not write into components.
	 */
	private static boolean locating = false;
	
	/**
	 * Static lists outlive a single page. Components added here by bindLocationField are removed
	 * by clearForm and when the page is destroyed.
	 */
	private static List<NewLocationComponent> autoLocationComponents = new ArrayList<NewLocationComponent>();
	/**
	 * Location components keyed by field name, static so the static updateLocation can reach them;
	 * a later page binding the same field name replaces the entry.
	 */
	protected static Map<String, NewLocationComponent> locationComponents = new HashMap<String, NewLocationComponent>();
	
	/**
	 * Joins the names of components that are required and editable, each prefixed by a comma, then
	 * drops the first comma. For required editable fields name and phone of entity Account,
	 * isNamespaced gives "Account.name,Account.phone" and otherwise "name,phone"; with none it
	 * returns an empty string.
	 */
	protected String getRequiredFieldNames(boolean isNamespaced){
		
		requiredFieldNames = new StringBuffer();
		
		for(NewBaseLayoutComponent component:this.components){
			if(component.getRequired() && !component.getReadonly()){
				requiredFieldNames.append(",");
				if(isNamespaced){
					requiredFieldNames.append(component.getEntityName()+"."+ component.getFieldName());
				}else{
					requiredFieldNames.append(component.getFieldName());
				}
			 }
		}
		
		return StringUtils.isEmpty(requiredFieldNames.toString()) ? "" : requiredFieldNames.substring(1);
	}
	
	/**
	 * Strips an "Account." or "Contact." prefix, then returns the display label of the last
	 * component whose field name equals the rest. For "Contact.mobile" it looks up "mobile", and
	 * without a match it returns the stripped name itself.
	 */
	protected String getFieldDisplayLabel(String fieldName){
		
		if (fieldName.startsWith("Account.")) {
			fieldName = fieldName.replace("Account.", "");
		} else if (fieldName.startsWith("Contact.")) {
			fieldName = fieldName.replace("Contact.", "");
		}
		
		String lable = fieldName;
		
		for(NewBaseLayoutComponent component:this.components){
			lable = component.getFieldName().equals(fieldName) ? component.getDisplayLable() : lable;
		}
		
		return lable;
	}

	/**
	 * 校验必填字段，未填写的字段标红并提示
	 * @return
	 */
	protected boolean validateRequiredFields(){
		
		// Each failing required field adds its label and a "、" separator. Every failure also goes
		// through focusComponent, which turns that label red after this loop has reset all labels
		// to the normal color.
		StringBuffer requiredFieldNames = new StringBuffer();
		
		boolean reqResult = true;
		for(NewBaseLayoutComponent component: components){
			
			// Reset first so a field filled in since the last check loses its red label.
			component.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
			
			// 如果是查找控件
			if(component instanceof NewLookupComponent){
				
				NewLookupComponent lcomponent = ((NewLookupComponent)component);
				
				if(component.getRequired() && !component.getReadonly()){
					
					// Lookups count as empty by their id, so a lookup showing text but holding no
					// id fails.
					if(lcomponent.getIdValue()==null || "".equals(lcomponent.getIdValue().trim())){
						focusComponent(component);
						requiredFieldNames.append(component.getDisplayLable()).append("、");
						reqResult = false;
					}
				}
				
			} else if(component instanceof NewLookupMultipleComponent){
				
				NewLookupMultipleComponent lcomponent = ((NewLookupMultipleComponent)component);
				
				if(component.getRequired() && !component.getReadonly()){
					
					if(lcomponent.getIdValue()==null || "".equals(lcomponent.getIdValue().trim())){
						focusComponent(component);
						requiredFieldNames.append(component.getDisplayLable()).append("、");
						reqResult = false;
					}
				}
				
			}else if(component instanceof NewLocationComponent){
				NewLocationComponent lcomponent = ((NewLocationComponent)component);
				
				if(component.getRequired() && !component.getReadonly()){
					
					// Location components are checked on getValue like plain fields.
					if(lcomponent.getValue()==null || "".equals(lcomponent.getValue().trim())){
						focusComponent(component);
						requiredFieldNames.append(component.getDisplayLable()).append("、");
						reqResult = false;
					}
				}
				
			} else {
				if(component.getRequired() && !component.getReadonly()){
					if(component.getValue()==null || "".equals(component.getValue().trim())){
						focusComponent(component);
						requiredFieldNames.append(component.getDisplayLable()).append("、");
						reqResult = false;
					}
				}
				
				// 如果是文本类的控件，还需要进行校验
				if(component instanceof NewTextComponent){
					// A non-empty text field also runs its linked-field check; a message fails
					// validation with its own toast and does not add the label to the required
					// list.
					if(component.getValue()!=null && !"".equals(component.getValue().trim())){
						String linkErrorMsg = ((NewTextComponent)component).checkLinkedFieldValue();
						if(linkErrorMsg!=null && !"".equals(linkErrorMsg)){
							ToastUtils.showToast(this, linkErrorMsg);
							focusComponent(component);
							reqResult = false;
						}
					}
				}
			}
		}
		
		// 存在未填写的必填字段时进行提示
		if (!reqResult && !TextUtils.isEmpty(requiredFieldNames.toString())){
			// Drops the trailing separator, so labels Name and Phone give "Name、Phone" inside the
			// cannotBeEmpty message. When only a linked-field check failed the list is empty and
			// only that check's toast is shown.
			requiredFieldNames.deleteCharAt(requiredFieldNames.length() - 1);
			ToastUtils.showLongToast(this,String.format(LocaleStrings.get("cannotBeEmpty"),"'"+ requiredFieldNames.toString() + "'"));
		}
		
		return reqResult;
	}

	/**
	 * 判断是否有控件的值发生了变化
	 */
	protected boolean hasChangedValue() {
		// True when any component reports a changed value; the loop does not stop early, so every
		// component is asked.
		boolean isForward = false;

		for (NewBaseLayoutComponent component : this.components) {
			isForward = component.isChangeValue() ? true : isForward;
		}
		return isForward;
	}

	/**
	 * Builds the submit map, keyed by field name or by entity.field when isNamespaced. A lookup
	 * puts its id under both key and key-value, plus its display text under key-dValue when
	 * isForDisplay or returnShowDate is set and the text is not blank. Must run on a built page,
	 * since it reads layoutFields and entityData, which clearForm sets to null.
	 */
	protected HashMap<String,String> collectFormData(boolean isNamespaced, 
			boolean isForDisplay, boolean returnShowDate) {

		HashMap<String, String> formData = new HashMap<String, String>();
		
		// 获取自动定位的位置信息
		for (CustomizableLayoutField layoutField : this.layoutFields) {
			
			// First pass, for auto-location fields: the matching location component's value is
			// used, or when that is empty the stored last location as address, separator and
			// "x,y", or an empty string when no address has arrived yet. This pass runs before the
			// component pass, so a key written by both keeps the component pass value.
			if ((layoutField.getFieldType() != null) && 
					(!"".equals(layoutField.getFieldType())) && 
					("Location".equals(layoutField.getFieldType())) && 
					(layoutField.getAutoLocation())) {
				
				String locationInfo = "";
				for (NewBaseLayoutComponent component : this.components) {
					
					locationInfo = ((component instanceof NewLocationComponent)) && 
							(component.getFieldName() != null) && 
							(component.getFieldName().equals(layoutField.getFieldName())) ? 
									((NewLocationComponent)component).getValue() : locationInfo;
				}
				
				if (isNamespaced) {
					if ((locationInfo == null) || ("".equals(locationInfo))) {
						formData.put(layoutField.getEntityName() + "." + layoutField.getFieldName(), locationAddress == null ? "" : locationAddress + FileDownloader.LOCATION_SEPARATOR + locationLatLng);
					} else {
						formData.put(layoutField.getEntityName() + "." + layoutField.getFieldName(), locationInfo);
					}
				} else if ((locationInfo == null) || ("".equals(locationInfo))) {
					formData.put(layoutField.getFieldName(), locationAddress == null ? "" : locationAddress + FileDownloader.LOCATION_SEPARATOR + locationLatLng);
				} else {
					formData.put(layoutField.getFieldName(), locationInfo);
				}

			}
		}

		// 定位获取完成
		for (NewBaseLayoutComponent component : this.components) {
			
			System.out.println("2 value:" + component.getValue());
			
			// Lookups and reference lists store the id, not the visible text, under the field key.
			if ((component instanceof NewLookupComponent)) {
				
				NewLookupComponent lookupComponent = (NewLookupComponent) component;
				
				if (isNamespaced) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), lookupComponent.getIdValue());
					formData.put(component.getEntityName() + "." + component.getFieldName() + "-value", lookupComponent.getIdValue());
					
					if (((isForDisplay) || (returnShowDate)) && 
							(lookupComponent.getValueForDisplay() != null) && 
							(!"".equals(lookupComponent.getValueForDisplay().trim())))
						formData.put(component.getEntityName() + "." + component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
				} else {
					
					formData.put(component.getFieldName(), lookupComponent.getIdValue());
					formData.put(component.getFieldName() + "-value", lookupComponent.getIdValue());
					
					if (((isForDisplay) || (returnShowDate)) && 
							(lookupComponent.getValueForDisplay() != null) && 
							(!"".equals(lookupComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}
				}
			} else if ((component instanceof NewLookupMultipleComponent)) {
				NewLookupMultipleComponent multSelectsComponent = (NewLookupMultipleComponent) component;
				if (isNamespaced) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), multSelectsComponent.getIdValue());
					formData.put(component.getEntityName() + "." + component.getFieldName() + "-value", multSelectsComponent.getIdValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(multSelectsComponent.getValueForDisplay() != null) && 
							(!"".equals(multSelectsComponent.getValueForDisplay().trim()))) {
						formData.put(component.getEntityName() + "." + component.getFieldName() + "-dValue", multSelectsComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), multSelectsComponent.getIdValue());
					formData.put(component.getFieldName() + "-value", multSelectsComponent.getIdValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(multSelectsComponent.getValueForDisplay() != null) && 
							(!"".equals(multSelectsComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", multSelectsComponent.getValueForDisplay());
					}
				}
			} else if ((component instanceof NewPictureComponent)) {
				// Pictures submit getValue, which appendPhotoToLayout keeps as the
				// separator-joined URL list.
				NewPictureComponent pictureComponent = (NewPictureComponent) component;
				if (isNamespaced) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), pictureComponent.getValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(pictureComponent.getValueForDisplay() != null) && 
							(!"".equals(pictureComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", pictureComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), pictureComponent.getValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(pictureComponent.getValueForDisplay() != null) && 
							(!"".equals(pictureComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", pictureComponent.getValueForDisplay());
					}
				}
			} else if ((component instanceof NewAttachmentComponent)) {
				// Attachments submit the string form of the component's init attachment buffer
				// instead of getValue.
				NewAttachmentComponent attachmentComponent = (NewAttachmentComponent) component;
				if (isNamespaced) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());
					if (((isForDisplay) || (returnShowDate)) && 
							(attachmentComponent.getValueForDisplay() != null) && 
							(!"".equals(attachmentComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", attachmentComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());
					if (((isForDisplay) || (returnShowDate)) && 
							(attachmentComponent.getValueForDisplay() != null) && 
							(!"".equals(attachmentComponent.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", attachmentComponent.getValueForDisplay());
					}
				}
			} else if (((!(component instanceof NewTextComponent)) || (((NewTextComponent) component).isReadable()))) {
				if (isNamespaced) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), component.getValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(component.getValueForDisplay() != null) && 
							(!"".equals(component.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), component.getValue());
					if (((isForDisplay) || (returnShowDate)) && 
							(component.getValueForDisplay() != null) && 
							(!"".equals(component.getValueForDisplay().trim()))) {
						formData.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				}
				// With returnShowDate a date picker's entry is replaced by getShowDateValue after
				// the regular value was written.
				if ((returnShowDate) && ((component instanceof NewDatePickerComponent))) {
					formData.put(component.getFieldName(), ((NewDatePickerComponent) component).getShowDateValue());
				}
			}

		}
		
		// The record id is added last from entityData, and left out when entityData has no entry
		// under the id field name.
		if (isNamespaced) {
			if (this.entityData.get(getIdFieldName()) != null) {
				formData.put(this.entityName + "." + getIdFieldName(),this.entityData.get(getIdFieldName()));
			}
		} else {
			
			if (this.entityData.get(getIdFieldName()) != null) {
				formData.put(getIdFieldName(), this.entityData.get(getIdFieldName()));
			}
		}
		
		return formData;
	}


	/**
	 * Replaces the detail rows; loadLayoutPage only creates a list when this is still null and
	 * then appends draft rows to it.
	 */
	protected void setDetailData(ArrayList<Map<String, String>> detailData2) {
		this.detailData = detailData2;
	}


	protected ArrayList<Map<String, String>> getDetailData() {
		return this.detailData;
	}

	/**
	 * Sets the shared static mode read by createComponent and buildCell, and this instance's copy
	 * restored in onResume.
	 */
	public void setPageStatus(String pageStatus) {
		this.pageStatus = pageStatus;
		this.ownPageStatus = pageStatus;
	}

	/**
	 * Returns the shared static value, which reflects the last instance that set it until onResume
	 * restores this one's.
	 */
	public String getPageStatus() {
		return this.pageStatus;
	}

	/**
	 * Sets the title and relabels both header buttons; when a draft record is loaded the save
	 * button text becomes the transferRecord label.
	 */
	public void setHeaderTitle(String title) {
		if (this.headerView != null) {
			TextView headerTitleView = (TextView) this.headerView
					.findViewById(R.id.customizable_layout_header_title_tv);
			headerTitleView.setText(title);

			TextView rightTopSave = (TextView) this.headerView
					.findViewById(R.id.customizable_layout_header_saveBtn);
			TextView rightTopEdit = (TextView) this.headerView
					.findViewById(R.id.customizable_layout_header_editBtn);

			rightTopSave.setText(LocaleStrings.get("save"));
			rightTopEdit.setText(LocaleStrings.get("edit"));
			if (this.draftRecord != null) {
				Button saveBtn = (Button) this.headerView
						.findViewById(R.id.customizable_layout_header_saveBtn);

				saveBtn.setText(LocaleStrings.get("transferRecord"));
			}
		}
	}

	public String getIdFieldName() {
		return this.idFieldName;
	}

	public String getEntityId() {
		return this.entityId;
	}

	/**
	 * Detail entity name only when the layout is a main entity with a non-empty detail name,
	 * otherwise null; the layout must already be loaded.
	 */
	public String getDetailEntityName2() {
		return ((this.layout.isMainEntity())
				&& (this.layout.getDetailEntityName() != null) && 
				(!this.layout.getDetailEntityName().equals(""))) ? 
						this.layout.getDetailEntityName() : null;
	}

	public boolean isDetailModified() {
		return this.detailModified;
	}

	public void setDetailModified(boolean detailModified) {
		this.detailModified = detailModified;
	}

	protected List<NewBaseLayoutComponent> getComponents() {
		return this.components;
	}

	/**
	 * Case-insensitive match on both entity and field name; the first match wins and null means
	 * none. entityName must not be null.
	 */
	protected NewBaseLayoutComponent findComponent(String entityName, String fieldName) {
		NewBaseLayoutComponent component = null;

		for (NewBaseLayoutComponent itemComponent : getComponents()) {
			if ((entityName.equalsIgnoreCase(itemComponent.getEntityName())) && 
					(fieldName.equalsIgnoreCase(itemComponent.getFieldName()))) {
				component = itemComponent;
				break;
			}
		}

		return component;
	}

	/**
	 * Looks the back button up in rootLayout, so it must run after buildLayoutView; loadLayoutPage
	 * installs a finish() handler, and a later call replaces it.
	 */
	public void setBackClickListener(View.OnClickListener listener) {

		ImageView backBtn = (ImageView) this.rootLayout
				.findViewById(R.id.customizable_layout_header_back_btn);
		if (backBtn != null) {
			this.backClickListener = listener;
			backBtn.setOnClickListener(listener);
		}
	}

	/**
	 * Wraps the listener in SafeClickListener; a null listener leaves a button that does nothing
	 * on click.
	 */
	public void setSaveClickListener(final View.OnClickListener listener) {
		Button saveBtn = (Button) this.rootLayout
				.findViewById(R.id.customizable_layout_header_saveBtn);
		if (saveBtn != null)
			saveBtn.setOnClickListener(new SafeClickListener() {
				@Override
				protected void onSafeClick(View v) {
					if (listener != null)
						listener.onClick(v);
				}
			});
	}

	/**
	 * Takes effect only on new and edit pages where the detail button was built; otherwise the
	 * listener is dropped.
	 */
	public void setDetailAddClickListener(View.OnClickListener listener) {
		if ((("NEWPAGE".equals(this.pageStatus)) || 
				("EDITPAGE".equals(this.pageStatus)))
				&& (this.additionDetailButton != null))
			this.additionDetailButton.setOnClickListener(listener);
	}

	protected void hideSaveButton() {
		Button saveBtn = (Button) this.rootLayout
				.findViewById(R.id.customizable_layout_header_saveBtn);
		if (saveBtn != null)
			saveBtn.setVisibility(View.GONE);
	}

	protected void hideEditButton() {
		Button editBtn = (Button) this.rootLayout
				.findViewById(R.id.customizable_layout_header_editBtn);
		if (editBtn != null)
			editBtn.setVisibility(View.GONE);
	}

	/**
	 * addFooter inflates one of two layouts, so the first id is hidden when found and the other is
	 * tried only when the first is absent.
	 */
	protected void hideFooter() {
		View footer = findViewById(R.id.customizable_layout_footer_layout);
		if (footer != null) {
			footer.setVisibility(View.GONE);
		} else {
			footer = findViewById(R.id.customizable_layout_footer_nd_layout);
			if (footer != null)
				footer.setVisibility(View.GONE);
		}
	}

	/**
	 * Clicking edit rebuilds the page in edit mode. The activity, entity name, id and save
	 * listener are copied before clearForm because clearForm nulls entityName and the views; then
	 * the mode is set and openEditPage reloads the layout, and the extra callback hides the edit
	 * button on the new view.
	 */
	private void bindEditButton() {
		Button editBtn = (Button) this.rootLayout
				.findViewById(R.id.customizable_layout_header_editBtn);
		if (editBtn != null)
			editBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity itemActivity = CustomizableLayoutActivity.this.activity;
					String itemEntityName = CustomizableLayoutActivity.this.entityName;
					String itemEntityId = CustomizableLayoutActivity.this.entityId;
					View.OnClickListener itemPageClickListener = CustomizableLayoutActivity.this.pageClickListener;

					CustomizableLayoutActivity.this.clearForm();

					CustomizableLayoutActivity.pageStatus = "EDITPAGE";
					CustomizableLayoutActivity.this.ownPageStatus = "EDITPAGE";

					CustomizableLayoutActivity.this.openEditPage(itemActivity,
							itemEntityName, itemEntityId, "", "",
							itemPageClickListener,
							new OnViewClickListener() {
								@Override
								public void onViewClick(View view) {
									CustomizableLayoutActivity.this
											.hideEditButton();
								}
							});
				}
			});
	}

	/**
	 * New page seeded from a draft: the request carries only the entity name, and loadLayoutPage
	 * adds the draft's detail rows and overlays its main data on entityData.
	 */
	protected void openNewPageWithDraft(Activity activity, String entityName,
			DraftRecordEntity draftRecord,
			View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;
		this.draftRecord = draftRecord;
		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, null, Boolean.valueOf(false), Boolean.valueOf(true),
				Boolean.valueOf(false), Boolean.valueOf(true),
				LocaleStrings.get("newAdd"));
	}

	/**
	 * Hook with default false; when true, openEditPageWithDraft sends the id as entityId instead
	 * of relativeId and openDetailEdit passes the flag to the detail editor.
	 */
	protected boolean isCopyQuoteEnabled() {
		return false;
	}

	/**
	 * Hook with default null; a non-empty value changes how filterPickListEntries filters the
	 * schedule field of Chance and which value buildCell sets on it.
	 */
	protected String getDisplayFilterFlag() {
		return null;
	}

	/**
	 * The given id is only sent in the request, as entityId or relativeId depending on
	 * isCopyQuoteEnabled, while this.entityId stays null. Null layout ids are sent as empty
	 * strings.
	 */
	protected void openEditPageWithDraft(Activity activity, String entityName,
			String entityId, String listLayoutId, String pageLayoutId,
			DraftRecordEntity draftRecord,
			View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.draftRecord = draftRecord;
		this.entityId = null;

		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		if (isCopyQuoteEnabled())
			params.put("entityId", entityId);
		else {
			params.put("relativeId", entityId);
		}

		params.put("historyId", listLayoutId == null ? "" : listLayoutId);

		params.put("layoutType", pageLayoutId == null ? "" : pageLayoutId);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, null, Boolean.valueOf(false), Boolean.valueOf(true),
				Boolean.valueOf(false), Boolean.valueOf(true),
				LocaleStrings.get("newAdd"));
	}

	/**
	 * Posts the layout query with a progress dialog and, on a valid response, builds the page. A
	 * response that is not JSON or carries an error shows a toast and keeps the current view; a
	 * layout that is null, has no sections, or has one section with no rows shows a toast and
	 * finishes the activity. Data is layered as caller values, then server data, then draft data,
	 * each overwriting the same keys.
	 */
	protected void loadLayoutPage(final Activity activity,
			final View.OnClickListener pageClickLisnterner,
			final OnViewClickListener onViewClickListener,
			RequestParams params, final Map<String, String> entityDatas,
			final Boolean readOnly, final Boolean forcedVisible,
			final Boolean noDividers, final Boolean defaultLocation,
			String pageActionText) {

		// Uses this.activity, so one of the open methods must have set it first.
		if (!this.activity.isFinishing()) {
			DialogUtils2.createProgressDialog(this.activity).show();
		}

		HttpUtils.post("mobileApp/queryCustomizableLayout", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);

						if (!JsonUtils.isJson(response)) {
							DialogUtils2.dismissProgressDialog();
							ToastUtils.showToast(
									CustomizableLayoutActivity.this,
									LocaleStrings.get("requestDataFailed"));
						}
						else if (JsonUtils.hasError(response)) {
							DialogUtils2.dismissProgressDialog();
							ToastUtils.showToast(
									CustomizableLayoutActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							// Starts a background location request with locating true, so results
							// only refresh the stored address and coordinates used by
							// collectFormData and do not write into components.
							startLocation(true, "");

							CustomizableLayoutJsonEntity cljEntity = JsonUtils
									.parseLayoutEntity(response);

							System.out.println("cljEntity:" + cljEntity);

							CustomizableLayoutActivity.this.entityLabel = cljEntity
									.getEntityLabel();

							// Keeps rows set earlier through setDetailData and appends draft rows
							// after them.
							if (detailData == null) {
								detailData = new ArrayList<Map<String, String>>();
							}
							// ======================构建子表草稿信息============================

							if (CustomizableLayoutActivity.this.draftRecord != null) {
								List<Map<String, String>> detailData2 = CustomizableLayoutActivity.this.draftRecord
										.getDetailData();
								if ((detailData2 != null)
										&& (detailData2.size() > 0)) {
									detailData.addAll(detailData2);
								}

							}

							// ======================构建子表草稿信息============================
							CustomizableLayoutActivity.this.layout = cljEntity
									.getLayout();
							CustomizableLayoutActivity.this.distinguish = cljEntity.isDistinguish();
							CustomizableLayoutActivity.this.layoutFields = cljEntity
									.getFields();
							CustomizableLayoutActivity.this.idFieldName = cljEntity
									.getIdFieldName();

							if (CustomizableLayoutActivity.this.layout == null) {
								ToastUtils.showToast(
										CustomizableLayoutActivity.this,
										LocaleStrings.get("checkIfThelayoutComplted"));
								DialogUtils2.dismissProgressDialog();
								CustomizableLayoutActivity.this.finish();
								return;
							}

							if (CustomizableLayoutActivity.this.layout
									.getSections().size() == 0) {
								ToastUtils.showToast(
										CustomizableLayoutActivity.this,
										LocaleStrings.get("checkIfThelayoutComplted"));
								DialogUtils2.dismissProgressDialog();
								CustomizableLayoutActivity.this.finish();
								return;
							}

							if ((CustomizableLayoutActivity.this.layout
									.getSections().size() == 1)
									&& (CustomizableLayoutActivity.this.layout
											.getSections().get(0).getRows()
											.size() == 0)) {
								ToastUtils.showToast(
										CustomizableLayoutActivity.this,
										LocaleStrings.get("checkIfThelayoutComplted"));
								DialogUtils2.dismissProgressDialog();
								CustomizableLayoutActivity.this.finish();
								return;
							}

							// 初始化数据
							if (entityDatas == null) {

								CustomizableLayoutActivity.this.entityData = cljEntity
										.getData();
							} else {

								String fieldName = null;
								String fieldValue = null;

								for (Map.Entry<String, String> entry : entityDatas
										.entrySet()) {

									fieldName = entry.getKey();
									fieldValue = entry.getValue();

									CustomizableLayoutActivity.this.entityData
											.put(fieldName, fieldValue);
								}

								if (cljEntity.getData() != null) {
									CustomizableLayoutActivity.this.entityData
											.putAll(cljEntity.getData());
								}
							}

							// ============================填充草稿记录到记录实体================================
							if (CustomizableLayoutActivity.this.draftRecord != null) {

								String jsonStr = CustomizableLayoutActivity.this.draftRecord
										.getMainData().getEntityData();

								if (jsonStr != null)
									try {
										if (!"".equals(jsonStr)) {
											JSONObject object = new JSONObject(
													new String(jsonStr));

											Map<String, String> draftData = JsonUtils
													.toMap(object.toString());
											if (draftData != null) {
												CustomizableLayoutActivity.this.entityData
														.putAll(draftData);
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
							}
							// ============================填充草稿记录到记录实体================================

							if (CustomizableLayoutActivity.this.handler == null) {
								CustomizableLayoutActivity.this.handler = new Handler();
							}

							// Must follow the data merge, since buildCell reads entityData for
							// every cell's value.
							View contentView = CustomizableLayoutActivity.this
									.buildLayoutView(readOnly, forcedVisible,
											noDividers, defaultLocation);

							CustomizableLayoutActivity.this.bindEditButton();

							activity.setContentView(contentView);

							if (backfillListener != null) {
								backfillListener.onBackfillComplete();
							}
							// Default back behavior finishes the activity; a subclass calling
							// setBackClickListener afterwards, for example from
							// onViewClickListener, replaces it.
							CustomizableLayoutActivity.this
									.setBackClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											CustomizableLayoutActivity.this
													.finish();
										}
									});

							// Title comes from the static page mode, for example the newAdd text
							// followed by the entity label on a new page.
							if ("NEWPAGE".equals(CustomizableLayoutActivity.pageStatus)) {
								setHeaderTitle(LocaleStrings.get("newAdd")
										+ cljEntity.getEntityLabel());
							} else if ("EDITPAGE"
									.equals(CustomizableLayoutActivity.pageStatus)) {
								setHeaderTitle(LocaleStrings.get("edit")
										+ cljEntity.getEntityLabel());
							} else {
								setHeaderTitle(cljEntity.getEntityLabel()
										+ LocaleStrings.get("particulars"));
							}

							// 绑定保存按钮响应
							if (pageClickLisnterner != null) {
								CustomizableLayoutActivity.this
										.setSaveClickListener(pageClickLisnterner);
							}

							// Runs after the view is installed and the default listeners are
							// bound, so it can replace them.
							if (onViewClickListener != null) {
								onViewClickListener.onViewClick(contentView);
							}

							// Binds whatever listener setDeleteClickListener stored before this
							// point; one set after the response arrives is not bound.
							CustomizableLayoutActivity.this.bindDeleteButton();

							DialogUtils2.dismissProgressDialog();
						}
					}
				});
	}

	/**
	 * New page whose entityData starts from the given map, with server values overwriting the same
	 * keys.
	 */
	protected void openNewPageWithData(Activity activity, String entityName,
			Map<String, String> entityData,
			View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;

		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, entityData, Boolean.valueOf(false),
				Boolean.valueOf(true), Boolean.valueOf(false),
				Boolean.valueOf(true), LocaleStrings.get("newAdd"));
	}

	/**
	 * New page linked to another record: relativeId and the two layout selectors go to the server,
	 * null selectors as empty strings.
	 */
	protected void openNewPageWithRelative(Activity activity,
			String entityName, String relativeId, String layoutType,
			String pageLayoutType, Map<String, String> entityData,
			View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;

		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		params.put("relativeId", relativeId);

		params.put("historyId", layoutType == null ? "" : layoutType);

		params.put("layoutType", pageLayoutType == null ? ""
				: pageLayoutType);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, entityData, Boolean.valueOf(false),
				Boolean.valueOf(true), Boolean.valueOf(false),
				Boolean.valueOf(true), LocaleStrings.get("newAdd"));
	}

	/**
	 * Existing record in edit mode; defaultLocation false means auto-location fields are bound
	 * without starting a location request.
	 */
	protected void openEditPage(Activity activity, String entityName,
			String entityId, String listLayoutId, String pageLayoutId,
			View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.entityId = entityId;
		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);

		params.put("historyId", listLayoutId == null ? "" : listLayoutId);

		params.put("layoutType", pageLayoutId == null ? "" : pageLayoutId);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, null, Boolean.valueOf(false), Boolean.valueOf(true),
				Boolean.valueOf(false), Boolean.valueOf(false),
				LocaleStrings.get("edit"));
	}

	/**
	 * Read-only mode: readOnly and noDividers are true, so buildCell skips cells with empty
	 * values, and forcedVisible is false.
	 */
	protected void openReadOnlyPage(final Activity activity, String entityName,
			String entityId, View.OnClickListener pageClickListener,
			final OnViewClickListener onViewClickListener) {

		this.activity = activity;
		this.entityName = entityName;
		this.entityId = entityId;
		this.pageClickListener = pageClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);

		loadLayoutPage(activity, pageClickListener, onViewClickListener,
				params, null, Boolean.valueOf(true), Boolean.valueOf(false),
				Boolean.valueOf(true), Boolean.valueOf(false),
				LocaleStrings.get("btnView"));
	}

	/**
	 * entityName is read before clearForm sets it to null; the home page is started with request
	 * code 2206.
	 */
	protected void openGenericHomePage(String entityId) {

		String entityNameValue = this.entityName;
		clearForm();
		Intent intent = new Intent(this, GenericHomePageActivity.class);
		intent.putExtra("entityName", entityNameValue);
		intent.putExtra("entityId", entityId);
		intent.putExtra("listFragmentReloadRefreshFlag", true);
		intent.putExtra("needAutoShowSubmitAuditFlow", true);
		startActivityForResult(intent, 2206);
	}

	/**
	 * Hook that subclasses can override; by default it opens the generic home page.
	 */
	protected void openHomePage(String entityId) {
		openGenericHomePage(entityId);
	}

	/**
	 * Lays out the page in a RelativeLayout: the header is pinned to the top (rule 10,
	 * ALIGN_PARENT_TOP), the optional detail button to the bottom (12), and the scroll view sits
	 * below the header (3) and above the button (2). Sections are built into sectionLayouts and
	 * sectionHeaders first and then stacked into contentLayout, followed by the detail section
	 * when the layout has one.
	 */
	@SuppressLint("NewApi")
	protected View buildLayoutView(Boolean readOnly, Boolean forcedVisible,
			Boolean noDividers, Boolean defaultLocation) {

		this.rootLayout = new RelativeLayout(this);
		this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,
				-1));
		this.headerView = getLayoutInflater().inflate(
				R.layout.customizable_layout_header_layout, null);

		int headerViewId = ViewIdGenerator.generateViewId();
		this.headerView.setId(headerViewId);

		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				-1, -2);
		headerParams.addRule(10, -1);

		// On API level 19 and above the root gets top padding equal to the status bar height.
		if (Build.VERSION.SDK_INT >= 19) {
			this.rootLayout.setPadding(0, getStatusBarHeight(), 0, 0);
		}

		this.headerView.setLayoutParams(headerParams);
		this.rootLayout.addView(this.headerView);
		this.rootLayout.setFitsSystemWindows(true);

		// Stays 0 when no detail button is built; an ABOVE rule with anchor 0 has no anchor view,
		// so the scroll view then reaches down to its bottom margin.
		int shortcutId = 0;

		// 如果有子表布局信息，则可以添加子表
		if ((this.layout != null) && (this.layout.isMainEntity())
				&& (getDetailEntityName2() != null)
				&& (("NEWPAGE".equals(this.pageStatus)) || 
						("EDITPAGE".equals(this.pageStatus)))) {
			
			reserveLayoutSpace(this.rootLayout);
			
			this.additionDetailButton = new Button(this);
			RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
					-1, -2);
			
			int padding = DensityUtils.dip2px(this, 6.0F);
			addParams.setMargins(0, 0, 0, 0);
			shortcutId = ViewIdGenerator.generateViewId();
			this.additionDetailButton.setId(shortcutId);
			addParams.addRule(12, -1);
			this.additionDetailButton.setLayoutParams(addParams);
			this.additionDetailButton.setText(LocaleStrings.get("additionDetails"));
			this.additionDetailButton.setTextSize(17.0F);
			this.additionDetailButton.setPadding(0, padding, 0, padding);
			this.additionDetailButton
					.setBackgroundResource(R.drawable.save_add_selector);
			this.rootLayout.addView(this.additionDetailButton);
		}

		this.scrollView = new ScrollView(this);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
				-1, -1);
		scrollParams.addRule(3, headerViewId);
		scrollParams.addRule(2, shortcutId);
		// A 40 dp bottom margin leaves room for the footer; it is reset to 0 further down for
		// pages that get no footer.
		scrollParams.setMargins(0, 0, 0, DensityUtils.dip2px(this.activity, 40.0f));
		this.scrollView.setLayoutParams(scrollParams);
		this.scrollView.setFillViewport(true);

		buildSections(readOnly, forcedVisible, noDividers, defaultLocation);

		// 构建放置布局信息的外层容器
		this.contentLayout = new LinearLayout(this);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(
				-1, -2);
		sectionLayoutParams.topMargin = DensityUtils.dip2px(this, 15.0F);

		// Only headers after the first shown one get the 15 dp top margin, so the first section
		// sits directly under the header.
		boolean isFirstSection = true;
		for (int i = 0; i < this.sectionLayouts.size(); i++) {
			// With noDividers, as on read-only pages, section headers are not added at all and
			// only the section bodies are stacked.
			if (!noDividers.booleanValue()) {
				View sectionHeader = this.sectionHeaders.get(i);
				if (sectionHeader != null) {
					if (!isFirstSection) {
						sectionHeader.setLayoutParams(sectionLayoutParams);
					}
					isFirstSection = false;
					this.contentLayout.addView(sectionHeader);
				}
			}
			this.contentLayout.addView(this.sectionLayouts.get(i));
		}

		reserveLayoutSpace(this.rootLayout);

		// The detail section bar is added for any main entity with a detail entity, in every page
		// mode; its rows are filled asynchronously by loadDetailSection.
		if ((this.layout != null) && (this.layout.isMainEntity())
				&& (getDetailEntityName2() != null)) {
			RelativeLayout sectionBarRelativeLayout = new RelativeLayout(this);
			sectionBarRelativeLayout.setLayoutParams(sectionLayoutParams);

			View sectionBarView = getLayoutInflater().inflate(
					R.layout.editable_activity_section_header, null);

			TextView sectionBarTextView = (TextView) sectionBarView
					.findViewById(R.id.section_label_tv);
			sectionBarTextView.setText(this.entityLabel + LocaleStrings.get("detail"));
			sectionBarView.setId(ViewIdGenerator.generateViewId());

			sectionBarRelativeLayout.addView(sectionBarView);
			RelativeLayout.LayoutParams sectionBarParams = new RelativeLayout.LayoutParams(
					-1, -2);
			sectionBarParams.addRule(3, sectionBarView.getId());
			final LinearLayout detailContentlayout = new LinearLayout(this);
			detailContentlayout.setOrientation(LinearLayout.VERTICAL);
			detailContentlayout.setLayoutParams(sectionBarParams);

			final GoogleIconTextView rightControlView = (GoogleIconTextView) sectionBarView
					.findViewById(R.id.section_header_right_icon);

			loadDetailSection(this.scrollView, detailContentlayout,
					rightControlView, getDetailEntityName2(), this.entityId);

			boolean isOpen = true;
			if ((this.layout.getSections() != null)
					&& (this.layout.getSections().size() > 0)) {
				String isSpread = this.layout.getSections().get(0)
						.getIsSpread();
				if ((isSpread != null) && (!"false".equals(isSpread))) {
					isOpen = true;
				}
			}

			// Tapping the bar toggles the detail rows and swaps the header icon.
			sectionBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (detailContentlayout.getVisibility() == View.GONE) {
						detailContentlayout.setVisibility(View.VISIBLE);

						rightControlView.setIconValue("E313");
					} else {
						detailContentlayout.setVisibility(View.GONE);

						rightControlView.setIconValue("E315");
					}
				}
			});
			sectionBarRelativeLayout.addView(detailContentlayout);
			this.contentLayout.addView(sectionBarRelativeLayout);
		}

		this.scrollView.addView(this.contentLayout);
		this.rootLayout.addView(this.scrollView);

		// Read-only pages get a footer, with the detail button when there is a detail entity; new
		// and edit pages drop the reserved bottom margin instead.
		if ((this.layout.isMainEntity()) && (getDetailEntityName2() != null)
				&& ("READONLYPAGE".equals(this.pageStatus))) {
			addFooter(true, readOnly.booleanValue(), this.pageStatus);
		} else if ("READONLYPAGE".equals(this.pageStatus)) {
			addFooter(false, readOnly.booleanValue(), this.pageStatus);
		}
		// 如果是新建和修改页
		else {
			scrollParams.setMargins(0, 0, 0, 0);
			this.scrollView.setLayoutParams(scrollParams);
		}

		return this.rootLayout;
	}

	/**
	 * Posts the detail layout query and creates detailAdapter when it returns. On a new page the
	 * adapter gets the current detail rows, addItem adds one row, and the first section's
	 * packUpDetail decides whether the rows start collapsed; on other pages the adapter is created
	 * without rows. Both paths connect the update and focus listeners.
	 */
	protected void loadDetailSection(ScrollView scrollView,
			final LinearLayout contentLayout,
			final GoogleIconTextView rightControlView,
			final String entityName, final String entityId) {

		RequestParams listParams = new RequestParams();
		listParams.put("entityName", entityName);
		listParams.put("masterDetailId", entityId);

		HttpUtils.post("mobileApp/queryCustomizableEditListLayout", listParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);

						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(
									CustomizableLayoutActivity.this,
									LocaleStrings.get("requestDataFailed"));
						}
						// 请求返回的信息是否含有异常
						else if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(
									CustomizableLayoutActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							CustomizableLayoutJsonEntity cljEntity = JsonUtils
									.parseLayoutEntity(response);

							// 如果是新建页面
							if ("NEWPAGE".equals(CustomizableLayoutActivity.pageStatus)) {

								CustomizableLayoutActivity.this.detailAdapter = new DetailLayoutAdapter(
										CustomizableLayoutActivity.this,
										CustomizableLayoutActivity.this
												.getPageStatus(), entityName,
										CustomizableLayoutActivity.this
												.getDetailData(), cljEntity,
										contentLayout,
										componentListener);
								CustomizableLayoutActivity.this.detailAdapter
										.setMainRecordId(entityId);
								CustomizableLayoutActivity.this.detailAdapter
										.setOnDetailUpdateListener(updatedFieldsListener);
								CustomizableLayoutActivity.this.detailAdapter
										.addItem();

								// 根据第一个分区的设置决定子表是否折叠
								if ((CustomizableLayoutActivity.this.layout
										.getSections() != null)
										&& (CustomizableLayoutActivity.this.layout
												.getSections().size() > 0))
									if (!CustomizableLayoutActivity.this.layout
											.getSections().get(0)
											.getPackUpDetail()) {
										contentLayout.setVisibility(View.VISIBLE);

										rightControlView.setIconValue("E313");
									} else {
										contentLayout.setVisibility(View.GONE);

										rightControlView.setIconValue("E315");
									}
							} else {

								CustomizableLayoutActivity.this.detailAdapter = new DetailLayoutAdapter(
										CustomizableLayoutActivity.this,
										CustomizableLayoutActivity.this
												.getPageStatus(), entityName,
										cljEntity, contentLayout,
										componentListener);
								CustomizableLayoutActivity.this.detailAdapter
										.setMainRecordId(entityId);
								CustomizableLayoutActivity.this.detailAdapter
										.setOnDetailUpdateListener(updatedFieldsListener);
							}

						}
					}
				});
	}

	private void reserveLayoutSpace(RelativeLayout layout) {
		// 目前不需要为布局预留额外空间
	}

	/**
	 * Adds a bottom-aligned footer. With a detail entity its button opens the detail list when
	 * rows exist, or otherwise a detail editor with one new row whose detail id field holds a
	 * fresh ID; its label switches to additionDetails while there are no rows.
	 */
	private void addFooter(boolean hasDetail, final boolean readOnly, final String pageStatus) {

		View footerView = null;

		// 如果有子表
		if (hasDetail) {
			footerView = getLayoutInflater().inflate(
					R.layout.customizable_layout_footer_layout, null);

			TextView showDetailTextView = (TextView) footerView
					.findViewById(R.id.customizable_layout_footer_show_detail_tv);

			if ((this.detailData == null) || (this.detailData.size() <= 0)) {
				showDetailTextView.setText(LocaleStrings.get("additionDetails"));
			}

		}// 如果无子表
		else {
			footerView = getLayoutInflater().inflate(
					R.layout.customizable_layout_footer_nodetail_layout, null);
		}

		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
				-1, -2);
		footerParams.addRule(12, -1);

		footerView.setLayoutParams(footerParams);
		this.rootLayout.addView(footerView);

		RelativeLayout showDetailBtn = (RelativeLayout) footerView
				.findViewById(R.id.customizable_layout_footer_show_detail_btn);

		if (showDetailBtn != null) {
			showDetailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((CustomizableLayoutActivity.this.detailData != null) && 
							(CustomizableLayoutActivity.this.detailData.size() > 0)) {
						openDetailList(readOnly, pageStatus);
					}
					else {
						List<Map<String, String>> detailData = new ArrayList<Map<String, String>>();
						Map<String, String> detailItem = new HashMap<String, String>();
						detailItem.put(CustomizableLayoutActivity.this.layout
								.getDetailIdFieldName(), ID.newID(0).toString());
						detailData.add(detailItem);
						openDetailEdit(detailData, null);
					}
				}
			});
		}
	}

	

	/**
	 * Stored and bound by bindDeleteButton when loadLayoutPage finishes, so it must be set before
	 * the layout response arrives.
	 */
	public void setDeleteClickListener(View.OnClickListener listener) {
		this.deleteClickListener = listener;
	}
	
	
	private View.OnClickListener deleteClickListener;

	private void bindDeleteButton() {
		RelativeLayout deleteBtn = (RelativeLayout) this.rootLayout
				.findViewById(R.id.customizable_layout_footer_delete_btn);
		if (deleteBtn != null)
			deleteBtn.setOnClickListener(deleteClickListener);
	}

	/**
	 * Opens the detail list with request code 9999, passing an empty list when detailData is null.
	 */
	private void openDetailList(boolean readOnly, String pageStatus) {
		Intent intent = new Intent(this, GenericDetailListActivity.class);

		intent.putExtra("entityName", this.layout.getDetailEntityName());
		intent.putExtra("masterEntityName", this.entityName);
		intent.putExtra("masterIdName", this.idFieldName);
		intent.putExtra("masterIdValue", this.entityId);
		intent.putExtra("readonly", readOnly);
		intent.putExtra("pageStatus", pageStatus);
		if (this.detailData == null)
			intent.putExtra("dataList", new ArrayList<String>());
		else
			intent.putExtra("dataList", this.detailData);
		startActivityForResult(intent, 9999);
	}

	/**
	 * Opens the detail editor with request code 2101; the editor gets page status EDITPAGE and
	 * fillDefaultValueFlag true, plus the optional mapping rows.
	 */
	protected void openDetailEdit(List<Map<String, String>> data,
			ArrayList<ArrayList<MappingDataJsonEntity>> mappings) {
		Intent intent = new Intent(this, GenericDetailEditListActivity.class);

		intent.putExtra("entityName", this.layout.getDetailEntityName());
		intent.putExtra("masterEntityName", this.entityName);
		intent.putExtra("masterIdName", this.idFieldName);
		intent.putExtra("masterIdValue", this.entityId);
		intent.putExtra("pageStatus", "EDITPAGE");

		intent.putExtra("fillDefaultValueFlag", "true");

		intent.putExtra("dataList", (Serializable) data);
		intent.putExtra("mappingDatas", mappings);
		intent.putExtra("isCopyQuote", isCopyQuoteEnabled());

		startActivityForResult(intent, 2101);
	}

	/**
	 * Builds the sections in layout order; layout and layoutFields must already be set from the
	 * response.
	 */
	private void buildSections(Boolean readOnly, Boolean forcedVisible,
			Boolean noDividers, Boolean defaultLocation) {

		List<CustomizableLayoutSection> sections = this.layout.getSections();

		for (int i = 0; i < sections.size(); i++) {
			CustomizableLayoutSection sectionLayout = sections
					.get(i);

			buildSection(sectionLayout, layoutFields, readOnly, forcedVisible,
					noDividers, defaultLocation);
		}
	}

	/**
	 * Builds one section body and its header. A null title gives no header and a null entry in
	 * sectionHeaders. A spread value that is null or "false" leaves the body shown; any other
	 * value, such as "true", starts it hidden until the bar is tapped.
	 */
	private void buildSection(final CustomizableLayoutSection section,
			List<CustomizableLayoutField> layoutFields, Boolean readOnly,
			Boolean forcedVisible, Boolean noDividers, Boolean defaultLocation) {

		final LinearLayout sectionLayout = new LinearLayout(this);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(
				-1, -2);
		sectionLayoutParams.setMargins(0, 0, 0, 0);
		sectionLayout.setPadding(0, 0, 0, 0);
		sectionLayout.setLayoutParams(sectionLayoutParams);

		String title = section.getTitle();

		if (title != null) {
			View sectionBarView = getLayoutInflater().inflate(
					R.layout.editable_activity_section_header, null);

			TextView sectionBarTextView = (TextView) sectionBarView
					.findViewById(R.id.section_label_tv);
			sectionBarTextView.setText(title);

			final GoogleIconTextView rightControlView = (GoogleIconTextView) sectionBarView
					.findViewById(R.id.section_header_right_icon);

			String sectionSpread = section.getIsSpread();
			boolean isSpread = ((sectionSpread != null) && (!"false"
					.equals(sectionSpread)));

			if (!isSpread) {
				rightControlView.setIconValue("E313");
			} else {
				sectionLayout.setVisibility(View.GONE);
			}

			sectionBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sectionLayout.getVisibility() == View.GONE) {
						sectionLayout.setVisibility(View.VISIBLE);

						rightControlView.setIconValue("E313");
					} else {
						sectionLayout.setVisibility(View.GONE);

						rightControlView.setIconValue("E315");
					}
				}
			});
			this.sectionHeaders.add(sectionBarView);
		} else {
			this.sectionHeaders.add(null);
		}

		// A leading divider precedes the cells and one follows each cell for which buildCell
		// returns true; cells without a matching field definition are skipped.
		if ((section.obtainCells() != null)
				&& (section.obtainCells().size() > 0)) {
			if (!noDividers.booleanValue()) {
				addDivider(sectionLayout);
			}
			for (Cell cell : section.obtainCells()) {

				CustomizableLayoutField layoutField = findField(layoutFields,
						cell);

				if (layoutField == null) {
					continue;
				}

				boolean isAddDivider = buildCell(sectionLayout, layoutFields,
						cell, readOnly, defaultLocation, forcedVisible,
						noDividers);

				if (isAddDivider) {
					addDivider(sectionLayout);
				}
			}

		}

		this.sectionLayouts.add(sectionLayout);
	}

	/**
	 * One-pixel, full-width line.
	 */
	private void addDivider(LinearLayout mainLayout) {
		// 添加分割线
		TextView divider = new TextView(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));

		divider.setBackgroundColor(-2171170);

		mainLayout.addView(divider);
	}

	/**
	 * Case-insensitive match of entity and field name against the cell; the first match wins and
	 * null means the cell has no field definition.
	 */
	private static CustomizableLayoutField findField(
			List<CustomizableLayoutField> layoutFields, Cell cell) {

		CustomizableLayoutField catchField = null;

		for (CustomizableLayoutField layoutField : layoutFields) {

			if ((layoutField.getEntityName().equalsIgnoreCase(cell.getEntity()))
					&& (layoutField.getFieldName().equalsIgnoreCase(cell
							.getName()))) {
				catchField = layoutField;
				break;
			}
		}

		return catchField;
	}

	/**
	 * Filters the Chance schedule entries by numeric value. With no flag, values 4 to 7 are
	 * removed; with flag "true", 4, 5 and 6 are removed; with any other flag only 4, 5 and 6
	 * remain. For entries 1 to 7 that gives 1,2,3, then 1,2,3,7, then 4,5,6.
	 */
	private List<PickListEntry> filterPickListEntries(
			List<PickListEntry> pickListEntries) {
		List<PickListEntry> locList = new ArrayList<PickListEntry>();
		for (PickListEntry pickListEntry : pickListEntries) {

			if (TextUtils.isEmpty(getDisplayFilterFlag())) {

				if ((4 != pickListEntry.getValue())
						&& (5 != pickListEntry.getValue())
						&& (6 != pickListEntry.getValue())
						&& (7 != pickListEntry.getValue()))
					locList.add(pickListEntry);
			} else {
				boolean flag = (4 == pickListEntry.getValue())
						|| (5 == pickListEntry.getValue())
						|| (6 == pickListEntry.getValue());

				if ("true".equals(getDisplayFilterFlag())) {
					if (!flag)
						locList.add(pickListEntry);
				} else if (flag)
					locList.add(pickListEntry);
			}
		}
		return locList;
	}

	/**
	 * Creates, fills and wires one cell's component and returns whether a divider should follow.
	 * The component is built and given its value before the permission checks, but when the cell
	 * is not readable for this mode it returns false without adding the component to components or
	 * the layout.
	 */
	private boolean buildCell(LinearLayout mainLayout,
			List<CustomizableLayoutField> layoutFields, Cell cell,
			Boolean readOnly, Boolean locationFlag, Boolean forcedVisible,
			Boolean noDividers) {

		CustomizableLayoutField layoutField = findField(layoutFields, cell);

		String fieldName = layoutField.getFieldName();
		String fieldType = layoutField.getFieldType();
		String label = layoutField.getDisplayLabel();
		String fieldDefaultValue = cell.getDefaultValue();

		String value = cell.getReq();
		// A cell is required when its req value is non-blank.
		boolean required = (value != null) && (!"".equals(value.trim()));

		String fieldValue;
		
		// 如果是通道的阶段字段，数据保存进去就是指定的数值，而不是像自定义下拉框，保存进去就是显示的文字，需要进行一道处理
		if ("PickList".equalsIgnoreCase(fieldType)) {
			fieldValue = !this.entityData.containsKey(fieldName + "-value") ? ""
					: this.entityData.get(fieldName + "-value");

			List<PickListEntry> entries = layoutField.getListEntries();

			if ("NEWPAGE".equals(this.pageStatus)) {

				for (PickListEntry entry : entries) {
					if (entry.isDefault()) {
						fieldValue = String.valueOf(entry.getValue());

						break;
					}
				}

				if (this.draftRecord != null) {
					fieldValue = !this.entityData.containsKey(fieldName) ? "": this.entityData.get(fieldName);
				}
			}
			
		} else {
			
			// Other types read the plain field key, and resolveDefaultValue may replace an empty
			// value with a default on a new page.
			fieldValue = resolveDefaultValue(cell, fieldDefaultValue,
					!this.entityData.containsKey(fieldName) ? "" : this.entityData.get(fieldName), this.pageStatus, layoutFields,
					fieldName);
		}

		// 如果内容为空，并且不打算显示空内容的话，不进行任何显示
		if (noDividers
				&& ((fieldValue == null) || ("".equals(fieldValue.trim())))) {
			return false;
		}

		// Read-only if the page is, if the mode forbids create or update for this cell, or if the
		// cell or field is computed.
		boolean thisReadOnly = readOnly.booleanValue();

		// 如果页面是只读型的，则整个界面都是只读状态
		if ("READONLYPAGE".equals(this.pageStatus)) {
			thisReadOnly = true;
		} else if ("NEWPAGE".equals(this.pageStatus)) {

			if ((!cell.isCanCreate()) || (cell.isCompute())
					|| (layoutField.isCompute()))
				thisReadOnly = true;
		} else if (("EDITPAGE".equals(this.pageStatus)) && 
				((!cell.isCanUpdate()) || (cell.isCompute())
				|| (layoutField.isCompute()))) {
			thisReadOnly = true;
		}

		// Schedule entries of Chance are filtered and stored back on the field before the
		// component is built, so the component only sees the kept entries.
		if (("Chance".equals(this.entityName)) && ("schedule".equals(fieldName))) {
			layoutField.setListEntries(filterPickListEntries(layoutField
					.getListEntries()));
		}

		NewBaseLayoutComponent component = createComponent(this, layoutField,
				cell, fieldType, fieldName, label, thisReadOnly, required,
				fieldValue, this.scrollView, distinguish);

		if (component != null) {
			
			// 如果是商机的阶段字段
			if ("Chance".equals(this.entityName)
					&& ("schedule".equals(fieldName))
					&& (!TextUtils.isEmpty(getDisplayFilterFlag()))) {
				
				// With a display filter flag the schedule value is set to "7" for "true" and "4"
				// for any other flag.
				if ("true".equals(getDisplayFilterFlag())) {
					component.setValue("7");
				} else {
					component.setValue("4");
				}
			}

			// Computed fields show the autoCreateAfterSave hint instead of a value; read-only
			// fields on new or edit pages show that hint when empty.
			if ((cell.isCompute()) || (layoutField.isCompute())) {
				// 对于系统自动根据算法创建的数据，需要给予提示，告知其是系统自动创建
				component.setHint(LocaleStrings.get("autoCreateAfterSave"));
			} else {
				
				if ((thisReadOnly) && 
						(("NEWPAGE".equals(this.pageStatus)) || 
								("EDITPAGE".equals(this.pageStatus)))) {
					
					if ((fieldValue == null) || ("".equals(fieldValue))) {
						component.setHint(LocaleStrings.get("autoCreateAfterSave"));
					} else {
						component.setValue(fieldValue);
					}
				}
				else {
					component.setValue(fieldValue);
				}

			}
			
			// 如果是只读页面并且无可读权限
			if (("READONLYPAGE".equals(this.pageStatus)) && (!cell.isReadable())) {
				return false;
			}

			if (("NEWPAGE".equals(this.pageStatus)) && (!cell.isCanCreate())
					&& (!cell.isReadable())) {
				return false;
			}

			if (("EDITPAGE".equals(this.pageStatus)) && (!cell.isCanUpdate())
					&& (!cell.isReadable())) {
				return false;
			}

			this.components.add(component);

			// Lookup text comes from field-dValue when present and the id from field-value; with a
			// draft, no id and a non-empty value, the stored field value itself becomes the id.
			if ("Lookup".equalsIgnoreCase(fieldType)) {

				String displayVal = this.entityData.get(cell.getName()
						+ "-dValue");

				if ((displayVal != null) && (!"".equals(displayVal.trim()))) {
					component.setValue(displayVal);
					component.setValueForDisplay(displayVal);
				} else {
					component.setValueForDisplay(fieldValue);
				}

				String idValue = null;
				if (this.entityData.containsKey(fieldName + "-value")) {
					idValue = this.entityData
							.get(fieldName + "-value");
				} else {
					idValue = "";
				}

				((NewLookupComponent) component).setIdValue(idValue);

				// 如果草稿箱的值存在，表明是根据草稿箱的主键，重新构建引用信息
				if ((this.draftRecord != null) && ("".equals(idValue))
						&& (!"".equals(fieldValue))) {
					idValue = fieldValue;
					((NewLookupComponent) component).setIdValue(idValue);
				}

				// Registered for result routing, and its label is recorded in lookupDisplayNames,
				// which every lookup picker receives.
				this.lookupComponents.put(fieldName,
						(NewLookupComponent) component);
				this.lookupComponentList.add((NewLookupComponent) component);

				this.lookupDisplayNames.put(component.getFieldName(),
						component.getDisplayLable());

				bindLookupTouch((NewLookupComponent) component, null,
						layoutField.getFieldMapping(), false);
			}
			else if ("referencelist".equalsIgnoreCase(fieldType)) {

				String displayVal = this.entityData.get(cell.getName()
						+ "-dValue");

				if ((displayVal != null) && (!"".equals(displayVal.trim()))) {
					component.setValue(displayVal);
					component.setValueForDisplay(displayVal);

				} else {
					component.setValueForDisplay(fieldValue);
				}

				String idValue = null;
				if (this.entityData.containsKey(fieldName + "-value")) {
					idValue = this.entityData
							.get(fieldName + "-value");
				} else {
					idValue = "";
				}

				((NewLookupMultipleComponent) component).setIdValue(idValue);

				// 如果草稿箱的值存在，表明是根据草稿箱的主键，重新构建引用信息
				if ((this.draftRecord != null) && ("".equals(idValue))
						&& (!"".equals(fieldValue))) {
					idValue = fieldValue;
					((NewLookupMultipleComponent) component).setIdValue(idValue);
				}

				this.multiLookupComponents.put(fieldName,
						(NewLookupMultipleComponent) component);
				this.multiLookupComponentList
						.add((NewLookupMultipleComponent) component);

				this.lookupDisplayNames.put(component.getFieldName(),
						component.getDisplayLable());

				bindLookupTouch(null, (NewLookupMultipleComponent) component,
						layoutField.getFieldMapping(), true);
			}
			else if ("Picture".equalsIgnoreCase(fieldType)) {
				// Picture values are separator-joined URLs; each one is shown, and the buffer and
				// path list become the base that appendPhotoToLayout extends.
				String realValue = this.entityData.get(cell.getName());
				
				((NewPictureComponent) component).setValue(realValue);
				
				// Request codes are assigned in build order, so the first picture field gets 0 and
				// 20 and the second 1 and 21.
				photoRequestCodes.put(fieldName, nextPhotoRequestCode);
				cameraRequestCodes.put(fieldName, nextCameraRequestCode);
				nextPhotoRequestCode += 1;
				nextCameraRequestCode += 1;
				
				
				
				if ((realValue != null) && (!"".equals(realValue.trim()))) {
					String[] queueList = realValue.split(FileDownloader.PHOTO_SPLIT_REGEX);

					StringBuffer photoBuffer = new StringBuffer();
					ArrayList<String> photoList = new ArrayList<String>();

					photoBuffer.append(fieldValue);
					this.photoBuffers.put(fieldName, photoBuffer);

					NewPictureComponent photoComponent = (NewPictureComponent) component;

					for (int i = 0; i < queueList.length; i++) {
						photoList.add(queueList[i]);
						this.photoPaths.put(fieldName, photoList);
						photoComponent.addPhotoToContainer(photoComponent.getDragPhotoLayout(), queueList[i], "fileUri");
					}

				}
				this.pictureComponents.put(fieldName,
						(NewPictureComponent) component);
				this.pictureComponentList
						.add((NewPictureComponent) component);
				bindPhotoAdd((NewPictureComponent) component, cell.isAllowPhotograph(), cell.isAllowUpload());
			}
			else if ("attachment".equalsIgnoreCase(fieldType)) {
				// An attachment with a stored value gets its id from that value when a draft is
				// loaded, otherwise from the record id.
				value = this.entityData.get(component.getFieldName());

				if ((value != null) && (!"".equals(value))) {
					((NewAttachmentComponent) component).setValue(value);

					if(draftRecord!=null){

						((NewAttachmentComponent) component).setIdValue(value, true);
					}else{
						((NewAttachmentComponent) component).setIdValue(this.entityId, false);
					}
				}
				this.attachmentComponents.put(fieldName,(NewAttachmentComponent) component);
				this.attachmentComponentList.add(((NewAttachmentComponent) component));
				bindAttachmentAdd((NewAttachmentComponent) component);
			} else if ("Location".equalsIgnoreCase(fieldType)) {
				
				// A stored location is split into the address and the coordinates; a value without
				// the separator gives only the address.
				locationComponents.put(fieldName, (NewLocationComponent) component);
				
				String locationContent[] = fieldValue.split(FileDownloader.LOCATION_SPLIT_REGEX);
				((NewLocationComponent) component).setInputValue(locationContent[0]);
				if (locationContent.length > 1) {
					((NewLocationComponent) component).setInputLatLngValue(locationContent[1]);
				}
				bindLocationField((NewLocationComponent) component,cell.isAutoLocation(),locationFlag.booleanValue());
			}else if ("Text".equalsIgnoreCase(fieldType)) {
				// Only the editable accountName field of Account gets the duplicate check and
				// business lookup buttons.
				if(!thisReadOnly && cell.getEntity().equals("Account") && fieldName.equals("accountName")){
					bindAccountNameCheck(this, (NewTextComponent) component);
				}
			}
			
			
			mainLayout.addView(component.getView());
		}
		return true;
	}

	/**
	 * The repeat icon posts the current name to the duplicate check: a non-JSON response or
	 * failure flag toasts repeatCheckFailed, result true toasts noDuplicateCustomers, and anything
	 * else opens the duplicate list view-only. The business icon, when present, searches business
	 * info by the name and opens the result list with request code 10003, whose result
	 * applyBusinessResponse handles.
	 */
	private void bindAccountNameCheck(final Context context,final NewTextComponent textComponent) {
		textComponent.getRepeatIcon().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("accountName", textComponent.getValue());
				RequestParams params = new RequestParams();
				params.put("entityName", entityName);
				params.put("entityData", JsonUtils.toJson(data));
				HttpUtils.post("mobileRepeat/checkRepeat", params,new JsonResponseHandler() {
					
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);
						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(context, LocaleStrings.get("repeatCheckFailed"));
						} 
						// 请求返回的信息是否含有异常
						else if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(context, JsonUtils.getErrorMessage(response, ""));
						} else if(JsonUtils.getBoolean(response, "checkRepeatError")){
							ToastUtils.showToast(context, LocaleStrings.get("repeatCheckFailed"));
						} else if(JsonUtils.getBoolean(response, "result")){
							ToastUtils.showToast(context, LocaleStrings.get("noDuplicateCustomers"));
						}else{
							Intent intent = new Intent(context,
									RepeatCustomEntitiesActivity.class);
							intent.putExtra("entityName", entityName);
							intent.putExtra("entityRepeatView", response);
							intent.putExtra("isFromAccountContactComposite", true);
							intent.putExtra("isOnlyShow", true);
							startActivity(intent);
						}
					}
				});
				
			}
		});
		
		ImageView businessImg = textComponent.getBusinessImg();
		if (businessImg!=null) {
			businessImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty name is rejected with a toast before any request.
					final String term = textComponent.getValue();
					if (term!=null&&!"".equals(term)) {
						RequestParams params = new RequestParams();
						params.put("term", term);
						HttpUtils.post("MobileBusinessCircle/queryBusinessInfoList", params
								, new JsonResponseHandler() {
									
									@Override
									public void onSuccess(String response) {
										if (JsonUtils.hasError(response)) {
											ToastUtils.showToast(context, JsonUtils.getErrorMessage(response, ""));
										} else {
											List<HashMap<String, String>> businessList = JsonUtils.fromJson(response, new TypeToken<List<HashMap<String, String>>>() {});
											if (businessList!=null&&businessList.size()>0) {
												Intent intent = new Intent(context,AccountBusinessInfomationListActivity.class);
												intent.putExtra("businessResponse",response);
												intent.putExtra("searchVal", term);
												startActivityForResult(intent,10003);
											} else {
												ToastUtils.showToast(context, LocaleStrings.get("notMatchedToBusinessInformation"));
											}
										}
									}
								});
					} else {
						ToastUtils.showToast(context, LocaleStrings.get("customerNameIsEmpty"));
					}
				}
			});
		}
	}
	
	/**
	 * Remembers which attachment component the chosen file goes to, then opens the local file
	 * picker with request code 1; the path comes back through the attachment path branch of
	 * onActivityResult.
	 */
	private void openAttachmentPicker(String fieldName) {
		
		this.attachmentComponent = this.attachmentComponents.get(fieldName);

		Intent intent = new Intent(this, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		startActivityForResult(intent, 1);
		ActivityTransition.applyEnterAnimation(this);
	}

	/**
	 * Read-only attachments get no click handler.
	 */
	private void bindAttachmentAdd(NewAttachmentComponent component) {
		if (!component.getReadonly()) {
			
			String fieldName = component.getFieldName();
			String entityName = component.getLookupEntity();

			ImageView attachmentAddImg = component.getAttachmentAddImg();

			attachmentAddImg.setOnClickListener(new AttachmentAddClickListener(fieldName, entityName));
		}
	}
	
	/**
	 * Saves the field for the 901 permission result before asking, and opens the picker at once
	 * when storage access is already held.
	 */
	class AttachmentAddClickListener implements View.OnClickListener {
		private String fieldName;

		public AttachmentAddClickListener(String fieldName, String entityName) {

			this.fieldName = fieldName;
		}

		@Override
		public void onClick(View v) {
			String[] perms = { "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

			pendingFieldName = this.fieldName;
			pickFromAlbum = false;
			
			if (requestPermissionIfNeeded(activity, perms,"android.permission.WRITE_EXTERNAL_STORAGE", 901))
				openAttachmentPicker(this.fieldName);
		}
	}
	
	/**
	 * Read-only pictures get no add handler; the add button chooses a source for this field using
	 * the cell's photograph and upload permissions.
	 */
	protected void bindPhotoAdd(NewPictureComponent component,boolean isAllowPhotograph,boolean isAllowUpload) {
		if (!component.getReadonly()) {
			
			String fieldName = component.getFieldName();
			String entityName = component.getLookupEntity();
			
			ImageView photoAddImg = component.getPhotoAddImg();
			component.getPhotoShowLay();
			component.getProgressBar();
			component.getPictureUrlField();
			
			photoAddImg.setOnClickListener(new PhotoAddClickListener(fieldName, entityName,isAllowPhotograph,isAllowUpload));
		}
	}

	/**
	 * Both sources allowed shows a menu, one allowed goes straight to it, and neither shows a
	 * no-privilege toast.
	 */
	class PhotoAddClickListener implements View.OnClickListener {
		private String fieldName;
		private String lookupEntity;
		private boolean allowUpload;
		private boolean allowPhotograph;
		public PhotoAddClickListener(String fieldName, String entityName,boolean allowPhotograph,boolean allowUpload) {
			this.fieldName = fieldName;
			this.lookupEntity = entityName;
			this.allowUpload = allowUpload;
			this.allowPhotograph = allowPhotograph;
		}

		@Override
		public void onClick(View v) {
			
			// 如果既允许拍照又允许从相册中上传照片
			if(allowPhotograph && allowUpload){
				showPhotoSourceMenu(v, this.fieldName);
			}// 如果只允许从相册中上传照片
			else if(!allowPhotograph && allowUpload){
				requestPhotoSource(false, this.fieldName);
			}// 如果只允许拍照
			else if(allowPhotograph && !allowUpload){
				requestPhotoSource(true, this.fieldName);
			}// 如果既不允许拍照，也不允许从相册中上传照片
			else{
				ToastUtils.showToast(CustomizableLayoutActivity.this,LocaleStrings.get("noPrivilegeCheckFlowOrder"));
			}
			
		}
	}
	
	
	/**
	 * Shows a popup with the album and camera options and maps the chosen label back to
	 * requestPhotoSource.
	 */
	private void showPhotoSourceMenu(View itemView,final String fieldName){
		photoOptions = new ArrayList<String>();
        photoOptions.add(LocaleStrings.get("uploadMobilePhonePhotos"));
        photoOptions.add(LocaleStrings.get("takePictureAndUpload"));
        
		QuickActionPopup.show(itemView
				.getContext(), itemView, photoOptions, null, new com.popup.menu.listener.ItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	String title = photoOptions.get(position);
                if (title.equals(LocaleStrings.get("uploadMobilePhonePhotos"))) {
                	requestPhotoSource(false, fieldName);
                }
                else if (title.equals(LocaleStrings.get("takePictureAndUpload"))) {
                	requestPhotoSource(true, fieldName);
                }
            }
        });
	}

	/**
	 * Asks for storage first (code 901) and, for the camera, the camera permission next (902);
	 * each step continues only when its permission is already held, otherwise the permission
	 * callback resumes. pickFromAlbum is set true, so a 901 grant opens the photo list.
	 */
	public void requestPhotoSource(boolean hasTakePhoto,String fieldName) {
		
		String[] perms = { "android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE" };
		
		pendingFieldName = fieldName;
		pickFromAlbum = true;
		
		if(requestPermissionIfNeeded(activity, perms, "android.permission.WRITE_EXTERNAL_STORAGE", 901)){
		
			if(hasTakePhoto){
				
				String[] mperms = { "android.permission.CAMERA" };
				 
				if (requestPermissionIfNeeded(activity, mperms,
						"android.permission.CAMERA", 902)){
					openCamera(fieldName);
				}
			}else{
				openPhotoList(fieldName);
			}
		}
	}
	

	/**
	 * Passes the field's current paths and buffer to the picker so existing photos appear, using
	 * that field's photo request code.
	 */
	private void openPhotoList(String fieldName) {
		ArrayList<String> photoList = new ArrayList<String>();
		String photoBuffer = photoBuffers.containsKey(fieldName) ? photoBuffers.get(fieldName).toString() : "";
		Intent intent = new Intent();
		intent.setClass(this, EventImgFileListActivity.class);
		intent.putStringArrayListExtra("photolists",photoPaths.containsKey(fieldName) ? photoPaths.get(fieldName) : photoList);
		intent.putExtra("photobuffer", photoBuffer);
		startActivityForResult(intent, photoRequestCodes.get(fieldName));
	}

	/**
	 * Creates DCIM/WisPhoto if needed and a file named from the current millisecond time; imageUri
	 * is set to that file's URI, and the camera writes to FileDownloader's URI for the same file,
	 * with the field's camera request code.
	 */
	private void openCamera(String fieldName) {
		this.imageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		File path = new File(Environment.getExternalStoragePublicDirectory(
		Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto");
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		File file = new File(path, "wis_" + System.currentTimeMillis() + ".jpg");
		this.imageUri = Uri.fromFile(file);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("orientation", 0);
		intent.putExtra("output", FileDownloader.getUriForFile(this, file));
		startActivityForResult(intent, cameraRequestCodes.get(fieldName));
	}

	/**
	 * Applies to editable location fields only. An auto-location field on a page built with
	 * formType true joins the static auto list and starts a location request for this field, and
	 * its text is made non-focusable; a manual field starts a request for its field name when the
	 * upload image is tapped.
	 */
	protected void bindLocationField(NewLocationComponent component, boolean autoLocation, boolean formType) {
		if(!component.getReadonly()){
			
			final String fieldName = component.getFieldName();
			String lookupEntityName = component.getLocationEntity();
			
			EditText editText = component.getEditText();
			TextView inputSaveField = component.getInputSaveField();
			ImageView locationUploadImg = component.getLocationUploadImg();
			
			locationEntity = lookupEntityName;
			locationEditText =editText;
			locationInputSaveField = inputSaveField;
			if (autoLocation) {
				if (formType) {
					autoLocationComponents.add(component);
					startLocation(false, fieldName);
				}
				editText.setFocusable(false);
			} else {
				locationUploadImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLocation(false, fieldName);
					}
				});
			}
		}
	}

	/**
	 * Exactly one of the two components is used, chosen by isMultiple; read-only ones get no touch
	 * handler.
	 */
	protected void bindLookupTouch(NewLookupComponent component, NewLookupMultipleComponent multiLookupComponent, Map<String, String> cellMapping, boolean isMultiple) {
		if (!isMultiple) {
			if (!component.getReadonly()) {
				String fieldName = component.getFieldName();
				String lookupEntityName = component.getLookupEntity();
				String lookupShowFields = component.getLookupShowFields();
				component.getLookupBox().setOnTouchListener(new LookupTouchListener(component, multiLookupComponent, fieldName, lookupEntityName, lookupShowFields, cellMapping, isMultiple));
			}
		} else {
			if (!multiLookupComponent.getReadonly()) {
				String fieldName = multiLookupComponent.getFieldName();
				String lookupEntityName = multiLookupComponent.getLookupEntity();
				String lookupShowFields = multiLookupComponent.getLookupShowFields();
				multiLookupComponent.getLookupBox().setOnTouchListener(new LookupTouchListener(component, multiLookupComponent, fieldName, lookupEntityName, lookupShowFields, cellMapping, isMultiple));
			}
		}
	}

	/**
	 * Static read-only loader for pages that host the view themselves: it sets the shared mode to
	 * READONLYPAGE, builds the view with buildReadOnlyView and hands it to the view and layout
	 * listeners. On an error response it passes a message to messageListener and finishes the
	 * context, so messageListener must be non-null and the context an Activity.
	 */
	public static void loadReadOnlyPage(final Context context,
			String entityName, String entityIdValue, String listLayoutId,
			String pageLayoutId, OnViewClickListener onViewClickListener,
			final LayoutLoadListener layoutLoadListener,
			final FieldInitListener fieldInitListener,
			final MessageListener messageListener) {

		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityIdValue);
		params.put("historyId", listLayoutId == null ? "" : listLayoutId);
		params.put("layoutType", pageLayoutId == null ? "" : pageLayoutId);

		final String tempEntityId = entityIdValue;
		final OnViewClickListener tempViewClickListener = onViewClickListener;

		HttpUtils.post("mobileApp/queryCustomizableLayout", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);

						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.get("checkIfThelayoutComplted"));
						}
						else if (JsonUtils.hasError(response)) {
							String msg = JsonUtils.getMessage(response);
							// A generic requestDataFailed message is replaced by the
							// layout-incomplete message; other server messages pass through.
							if (!LocaleStrings.get("requestDataFailed").equals(msg)) {
								messageListener.onMessage(msg);
							} else {
								messageListener.onMessage(LocaleStrings.get("checkIfThelayoutComplted"));
							}
							((Activity) context).finish();

							DialogUtils2.dismissProgressDialog();
						} else {

							// 只读页面
							CustomizableLayoutActivity.pageStatus = "READONLYPAGE";

							CustomizableLayoutJsonEntity cljEntity = JsonUtils.parseLayoutEntity(response);

							View contentView = CustomizableLayoutActivity.buildReadOnlyView(context,
									tempEntityId, cljEntity, fieldInitListener);

							if (tempViewClickListener != null) {
								tempViewClickListener.onViewClick(contentView);
							}

							if (layoutLoadListener != null) {
								layoutLoadListener.onLayoutLoaded(cljEntity);
							}

						}
					}
				});
	}

	

	/**
	 * Builds read-only rows for readable fields with non-empty values, each followed by a divider,
	 * and appends a detail list for main entities with a detail entity. The detail list arrives
	 * asynchronously, so it is added at the end of pageLayout after the sections.
	 */
	private static View buildReadOnlyView(Context context, String entityId,
			CustomizableLayoutJsonEntity cljEntity,
			FieldInitListener fieldInitListener) {

		ScrollView packScrollView = new ScrollView(context);
		packScrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		packScrollView.setBackgroundColor(Color.WHITE);

		LinearLayout pageLayout = new LinearLayout(context);
		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(
				-1, -2);
		pageLayout.setLayoutParams(sectionLayoutParams);
		pageLayout.setOrientation(LinearLayout.VERTICAL);

		pageLayout.setBackgroundColor(Color.WHITE);
		Map<String, String> data = cljEntity.getData();
		List<CustomizableLayoutField> layoutFields = cljEntity.getFields();

		if (layoutFields != null) {
			TextView divider;
			LinearLayout.LayoutParams dividerParams;

			LinearLayout.LayoutParams sectionHeaderParams = new LinearLayout.LayoutParams(
					-1, -2);
			sectionHeaderParams.topMargin = DensityUtils.dip2px(context, 15.0F);

			boolean isFirstSection = true;
			for (CustomizableLayoutSection section : cljEntity.getLayout()
					.getSections()) {
				String title = section.getTitle();

				final LinearLayout sectionLayout = new LinearLayout(context);
				sectionLayout.setLayoutParams(sectionLayoutParams);
				sectionLayout.setOrientation(LinearLayout.VERTICAL);
				sectionLayout.setBackgroundColor(Color.WHITE);

				if (title != null) {
					View sectionHeader = LayoutInflater.from(context).inflate(
							R.layout.editable_activity_section_header, null);

					TextView sectionHeaderText = (TextView) sectionHeader
							.findViewById(R.id.section_label_tv);
					
					sectionHeaderText.setText(title);
					if (!isFirstSection) {
						sectionHeader.setLayoutParams(sectionHeaderParams);
					}
					isFirstSection = false;

					final GoogleIconTextView rightControlView = (GoogleIconTextView) sectionHeader
							.findViewById(R.id.section_header_right_icon);

					// Same spread rule as buildSection: null or "false" shows the section, any
					// other value hides it.
					String sectionSpread = section.getIsSpread();
					boolean isSpread = ((sectionSpread != null) && 
							(!"false".equals(sectionSpread)));

					if (!isSpread) {
						rightControlView.setIconValue("E313");
					} else {
						sectionLayout.setVisibility(View.GONE);
					}

					sectionHeader
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (sectionLayout.getVisibility() == View.GONE) {
										sectionLayout.setVisibility(View.VISIBLE);

										rightControlView.setIconValue("E313");
									} else {
										sectionLayout.setVisibility(View.GONE);

										rightControlView.setIconValue("E315");
									}
								}
							});
					pageLayout.addView(sectionHeader);
				}

				// 解析字段信息
				for (Cell cell : section.obtainCells()) {

					CustomizableLayoutField layoutField = findField(
							layoutFields, cell);

					if (layoutField == null || !layoutField.isReadable()) {
						continue;
					}

					String fieldName = layoutField.getFieldName();
					String fieldType = layoutField.getFieldType();
					String label = layoutField.getDisplayLabel();

					String fieldValue = "";
					
					// 如果是通道的阶段进行还原，和其它自定义下拉项相区别开来
					if ("PickList".equalsIgnoreCase(fieldType)) {
						// Pick lists use the stored entry value, other types the plain field
						// value.
						fieldValue = !data.containsKey(fieldName + "-value") ? "" : data.get(fieldName + "-value");

					} else {
						fieldValue = !data.containsKey(fieldName) ? "" : data.get(fieldName);
					}

					if ((fieldValue != null) && (!"".equals(fieldValue.trim()))) {

						NewBaseLayoutComponent component = createComponent(context, layoutField, cell, fieldType, fieldName, label, true, false, fieldValue, packScrollView, cljEntity.isDistinguish());

						if (component == null) {
							continue;
						}

						// 初始化控件的数据
						backfillComponentValue(component, fieldName, fieldType,
								fieldValue, cljEntity.getIdFieldName(), data);

						// Called after the value is filled and before the view is added, so the
						// listener can still change the component.
						if (fieldInitListener != null) {
							fieldInitListener.onFieldInit(context, component,
									layoutField, data);
						}

						sectionLayout.addView(component.getView());

						divider = new TextView(context);
						dividerParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 1);
						divider.setLayoutParams(dividerParams);
						divider.setBackgroundColor(-1907997);

						sectionLayout.addView(divider);
					}
				}
				
				pageLayout.addView(sectionLayout);
				
			}
		}

		// 如果有子表数据，还需要进一步加载子表的布局信息
		final CustomizableLayout rlayout = cljEntity.getLayout();
		if ((rlayout != null) && (rlayout.isMainEntity())
				&& (!TextUtils.isEmpty(rlayout.getDetailEntityName()))) {

			loadDetailListView(context, pageLayout, cljEntity.getEntityName(),
					cljEntity.getData().get(
							cljEntity.getIdFieldName()),
					cljEntity.getIdFieldName(), cljEntity.getLayout()
							.getDetailEntityName(), entityId, false);
		}

		packScrollView.addView(pageLayout);

		return packScrollView;
	}

	/**
	 * Loads up to 99999 detail rows whose master id equals masterDetailId and appends a
	 * collapsible list to container. Tapping a row opens its single detail page with request code
	 * 9999 on the context, which must be an Activity.
	 */
	@SuppressWarnings("unchecked")
	protected static void loadDetailListView(final Context context,
			final LinearLayout container, final String itemMainEntityName,
			final String itemMainIdValue, final String itemMainIdFieldName,
			final String entityName, String masterDetailId,
			final boolean readonly) {

		RequestParams listParams = new RequestParams();
		listParams.put("entityName", entityName);
		listParams.put("criteria", String.format("$masterDetailId$='%s'",
				masterDetailId));
		listParams.put("firstResult", "0");
		listParams.put("maxResults", "99999");

		HttpUtils.post("mobileApp/queryCustomizableListView", listParams,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);

						if (!JsonUtils.isJson(response)) {
							ToastUtils.showToast(context,
									LocaleStrings.get("requestDataFailed"));
						}
						// 请求返回的信息是否含有异常
						else if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(context,
									JsonUtils.getErrorMessage(response, ""));
						} else if (JsonUtils.getBoolean(response, "layoutError")) {
							ToastUtils.showToast(context,
									LocaleStrings.get("checkIfThelayoutComplted"));
						} else {
							final CustomizableListViewJsonEntity listViewEntity = JsonUtils
									.parseCustomizableListView(response);

							final DetailItemClickListener itemClickListener = new DetailItemClickListener() {
								@Override
								public void onClick(View view,
										Map<String, String> item) {
									Intent intent = new Intent(context,
											GenericSingleDetailActivity.class);

									intent.putExtra("detailEntityName",
											listViewEntity.getEntityName());
									intent.putExtra("detailIdValue",
											item.get(listViewEntity.getIdFieldName()));

									intent.putExtra("mainEntityName",
											itemMainEntityName);
									intent.putExtra("mainIdValue",
											itemMainIdValue);
									intent.putExtra("mainIdFieldName",
											itemMainIdFieldName);

									((Activity) context)
											.startActivityForResult(intent,
													9999);
								}
							};
							String isShowFieldName = listViewEntity.getSection()
									.getIsShowFieldName();
							final CustomizableListViewAdapter listAdapter = new CustomizableListViewAdapter(
									context, listViewEntity, itemClickListener,
									null, false, "true".equals(isShowFieldName));

							LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(
									-1, -2);
							sectionLayoutParams.topMargin = DensityUtils.dip2px(
									context, 15.0F);

							View sectionHeader = LayoutInflater.from(context)
									.inflate(
											R.layout.editable_activity_section_header,
											null);

							TextView sectionHeaderText = (TextView) sectionHeader
									.findViewById(R.id.section_label_tv);

							sectionHeaderText.setText(listViewEntity
									.getEntityLabel());
							sectionHeader.setLayoutParams(sectionLayoutParams);

							final GoogleIconTextView rightControlView = (GoogleIconTextView) sectionHeader
									.findViewById(R.id.section_header_right_icon);

							sectionHeader.setTag("detailSectionHeader");

							final ListView listView = new NoScrollListView(
									context);
							listView.setDividerHeight(DensityUtils.dip2px(
									context, 8.0F));
							listView.setPadding(
									DensityUtils.dip2px(
											context, 4.0F), 0, DensityUtils.dip2px(
											context, 4.0F), 0);
							listView.setDivider(null);
							listView.setAdapter(listAdapter);

							// Same spread rule as the form sections: null or "false" shows the
							// list, other values hide it.
							String sectionSpread = listViewEntity.getSection()
									.getIsSpread();
							boolean isSpread = ((sectionSpread != null) && 
									(!"false".equals(sectionSpread)));

							if (!isSpread) {
								rightControlView.setIconValue("E313");
							} else {
								listView.setVisibility(View.GONE);
							}

							sectionHeader
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (listView.getVisibility() == View.GONE) {
												listView.setVisibility(View.VISIBLE);

												rightControlView
														.setIconValue("E313");
											} else {
												listView.setVisibility(View.GONE);

												rightControlView
														.setIconValue("E315");
											}
										}
									});
							container.addView(sectionHeader);
							container.addView(listView);
						}
					}
				});
	}

	/**
	 * Maps the field type name, case-insensitively, to a component class; several contact-like
	 * types share the text component and percent shares the number component. An unknown type
	 * returns null and no component is added. Components get the static page mode, not the
	 * instance copy.
	 */
	private static NewBaseLayoutComponent createComponent(Context context,
			CustomizableLayoutField layoutField, Cell cell, String fieldType,
			String fieldName, String label, boolean readonly, boolean required,
			String fieldValue, ScrollView scrollView,boolean distinguish) {

		NewBaseLayoutComponent component = null;

		if ("Text".equalsIgnoreCase(fieldType)) {
			component = new NewTextComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if (("mobilephone".equalsIgnoreCase(fieldType))
				|| ("phone".equalsIgnoreCase(fieldType))
				|| ("qq".equalsIgnoreCase(fieldType))
				|| ("weibo".equalsIgnoreCase(fieldType))
				|| ("wechat".equalsIgnoreCase(fieldType))
				|| ("url".equalsIgnoreCase(fieldType))
				|| ("email".equalsIgnoreCase(fieldType))
				|| ("autonumber".equalsIgnoreCase(fieldType))) {

			component = new NewTextComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("TextArea".equalsIgnoreCase(fieldType)) {

			if (cell.getRows() > 0) {
				cell.getRows();
			}
			component = new NewTextAreaComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("Number".equalsIgnoreCase(fieldType)) {
			component = new NewNumberComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("percent".equalsIgnoreCase(fieldType)) {
			component = new NewNumberComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("Money".equalsIgnoreCase(fieldType)) {
			component = new NewMoneyComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} 
		else if ("Multi".equalsIgnoreCase(fieldType)) {

			layoutField.getOptionItems();
			component = new NewMultiOptionComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("PickList".equalsIgnoreCase(fieldType)) {

			layoutField.getListEntries();
			component = new NewPickListComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("DatePicker".equalsIgnoreCase(fieldType)) {

			layoutField.getDateType();
			component = new NewDatePickerComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		}
		else if (("Bool".equalsIgnoreCase(fieldType))
				|| ("Boolean".equalsIgnoreCase(fieldType)))
		{
			component = new NewBooleanComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("Lookup".equalsIgnoreCase(fieldType)) {

			layoutField.getLookupEntity();
			layoutField.getLookupShowFields();
			component = new NewLookupComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("referencelist".equalsIgnoreCase(fieldType)) {

			layoutField.getLookupEntity();
			layoutField.getLookupShowFields();
			component = new NewLookupMultipleComponent(context, layoutField,cell, fieldValue, pageStatus,distinguish);
		} else if ("Picture".equalsIgnoreCase(fieldType)) {
			component = new NewPictureComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("Location".equalsIgnoreCase(fieldType)) {
			component = new NewLocationComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		} else if ("attachment".equalsIgnoreCase(fieldType)) {
			component = new NewAttachmentComponent(context, layoutField, cell,
					fieldValue, pageStatus,distinguish);
		}else if("signature".equalsIgnoreCase(fieldType)){
			component = new NewSignatureComponent(context,layoutField,cell,fieldValue,pageStatus,distinguish);
		}

		return component;
	}

	/**
	 * Replaces an empty value with a default only on a new page when the cell default is non-empty
	 * and not "undefined". Date cells turn $NOW$ into the current time formatted by cell length 1
	 * to 6, or cut other defaults to 4, 7, 10, 13, 16 or 19 characters for those lengths, so a
	 * 19-character default with length 3 keeps its first 10. Other types take the default of the
	 * last matching field definition instead of the cell's.
	 */
	private static String resolveDefaultValue(Cell cell, String fieldDefaultValue, String fieldValue,String pageStatus, List<CustomizableLayoutField> layoutFields, String fieldName) {
		if ((StringUtils.isEmpty(fieldValue))
				&& (!StringUtils.isEmpty(fieldDefaultValue))
				&& ("NEWPAGE".equalsIgnoreCase(pageStatus))
				&& (!"undefined".equals(fieldDefaultValue))) {
			if ((cell.getType().equalsIgnoreCase("date"))
					|| (cell.getType().equalsIgnoreCase("datetime"))) {
				if (fieldDefaultValue.equalsIgnoreCase("$NOW$")) {
					if (cell.getLength() == 1) {
						fieldDefaultValue = DateUtils2.formatYear(new Date());
					} else if (cell.getLength() == 2) {
						fieldDefaultValue = DateUtils2.formatYearMonth(new Date());
					} else if (cell.getLength() == 3) {
						fieldDefaultValue = DateUtils2.formatDate(new Date());
					} else if (cell.getLength() == 4) {
						fieldDefaultValue = DateUtils2.formatDateHour(new Date());
					} else if (cell.getLength() == 5) {
						fieldDefaultValue = DateUtils2.formatDateMinute(new Date());
					} else if (cell.getLength() == 6) {
						fieldDefaultValue = DateUtils2.formatDateTime(new Date());
					}
				} else if (cell.getLength() == 1) {
					if (fieldDefaultValue.length() > 4) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 4);
					}
				} else if (cell.getLength() == 2) {
					if (fieldDefaultValue.length() > 7) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 7);
					}
				} else if (cell.getLength() == 3) {
					if (fieldDefaultValue.length() > 10) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 10);
					}
				} else if (cell.getLength() == 4) {
					if (fieldDefaultValue.length() > 13) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 13);
					}
				} else if (cell.getLength() == 5) {
					if (fieldDefaultValue.length() > 16) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 16);
					}
				} else if (cell.getLength() == 6) {
					if (fieldDefaultValue.length() > 19) {
						fieldDefaultValue = fieldDefaultValue.substring(0, 19);
					}
				}
			} else {

				for (CustomizableLayoutField layoutField : layoutFields) {
					if ((layoutField.getFieldName().equals(fieldName))
							&& (layoutField.getEntityName().equals(cell.getEntity()))) {
						fieldDefaultValue = layoutField.getDefaultValue();
					}
				}
			}

			fieldValue = fieldDefaultValue;
		}
		return fieldValue;
	}

	/**
	 * Sets the raw value, then type-specific parts: lookups take the id from field-value or an
	 * empty string, pictures and signatures receive each separator-joined item in turn,
	 * attachments take the value and record id when non-empty, and locations split address and
	 * coordinates.
	 */
	protected static void backfillComponentValue(NewBaseLayoutComponent component,
			String fieldName, String fieldType, String fieldValue,String idFieldName, Map<String, String> mainData) {
		if (component != null) {
			component.setValue(fieldValue);
			if ("Lookup".equalsIgnoreCase(fieldType)) {
				String idValue = null;
				if (mainData.containsKey(fieldName + "-value")) {
					idValue = mainData.get(fieldName + "-value");
				} else {
					idValue = "";
				}

				((NewLookupComponent) component).setIdValue(idValue);
			}// 如果是图片类型
			else if ("Picture".equalsIgnoreCase(fieldType)) {
				
				String[] queueList = fieldValue.split(FileDownloader.PHOTO_SPLIT_REGEX);
				
				for (int j = 0; j < queueList.length; j++) {
					((NewPictureComponent) component).setIdValue(queueList[j]);
				}
				
			} else if ("attachment".equals(fieldType)) {
				
				String attachmentValue = mainData.get(component.getFieldName());
				String idVal = mainData.get(idFieldName);
				
				if ((attachmentValue != null) && (!"".equals(attachmentValue))) {
					((NewAttachmentComponent) component).setValue(attachmentValue);
					((NewAttachmentComponent) component).setIdValue(idVal, false);
				}
			} else if ("Location".equalsIgnoreCase(fieldType)) {
				String inputValue = fieldValue;
				String[] locationContent = inputValue.split(FileDownloader.LOCATION_SPLIT_REGEX);
				((NewLocationComponent) component).setInputValue(locationContent[0]);
				if (locationContent.length > 1) {
					((NewLocationComponent) component).setInputLatLngValue(locationContent[1]);
				}
			}
			else if("signature".equalsIgnoreCase(fieldType)){
				String[] queueList = fieldValue.split(FileDownloader.PHOTO_SPLIT_REGEX);
				for(int i=0;i<queueList.length;i++){
					((NewSignatureComponent) component).setValue(queueList[i]);
				}
			}
		}
	}

	/**
	 * Must be set before the layout response arrives for onBackfillComplete to fire.
	 */
	protected void setBackfillListener(BackfillListener backfillListener) {
		this.backfillListener = backfillListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Restores this instance's mode into the shared static field, since other instances may have
	 * changed it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (ownPageStatus != null) {
			pageStatus = ownPageStatus;
		}
	}

	/**
	 * Stops this page's location client and the adapter's locating, and removes this page's
	 * components from the static location lists so updateLocation no longer writes into them.
	 */
	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		if (detailAdapter != null) {
			detailAdapter.releaseLocating();
		}
		releaseLocationViews();
		super.onDestroy();
	}

	/**
	 * Removes only this page's components, leaving those bound by other instances, and drops the
	 * last bound location views.
	 */
	private void releaseLocationViews() {
		autoLocationComponents.removeAll(components);
		locationComponents.values().removeAll(components);
		locationEditText = null;
		locationInputSaveField = null;
	}

	/**
	 * Routes results mainly by result code, apart from request code 7001, which goes to the detail
	 * adapter first. Lookup, reference list, quick-create, picture, attachment, tags, camera,
	 * business info, account name and signature results each update the components they name.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 7001) {
			if (this.detailAdapter != null) {
				this.detailAdapter.onActivityResult(requestCode, resultCode,
						data);
			}
		} 
		// Lookup data display label requestion
		else if (resultCode == 2001) {
			
			// Single lookup result: the id and text go to the component for the returned field, or
			// with isClearData only the clear flag is set; backfill mappings then update other
			// fields of the returned entity.
			String selectComponent = data.getStringExtra("field");
			String selectComponentValue = data.getStringExtra("idValue");
			String selectComponentDisplay = data.getStringExtra("fieldValue");
			this.lastLookupValue = selectComponentDisplay;
			String entityName = data.getStringExtra("entityName");

			boolean clearData = false;
			if (data.hasExtra("isClearData")) {
				clearData = data
						.getBooleanExtra("isClearData", false);
			}

			NewLookupComponent lookupComponent = this.lookupComponents
					.get(selectComponent);

			if (lookupComponent != null) {
				if (!clearData) {
					// Lookup 的值， 是取idFieldValue字段的值
					lookupComponent.setIdValue(selectComponentValue);

					// Lookup 的显示值，是根据后台返回映射值或是显示字段相对应的值
					lookupComponent.setValue(selectComponentDisplay);

					lookupComponent.setValueForDisplay(selectComponentDisplay);
				} else {
					lookupComponent.setIsClearData(clearData);
				}
			}

			
			HashMap<String, String> mappingDatas = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			
			if (this.backfillListener != null) {
				// The listener receives the component looked up above, which is null when the
				// field is not a single lookup on this page.
				this.backfillListener.onLookupBackfill(lookupComponent, null);
			}
			
			if ((mappingDatas != null) && (mappingDatas.size() > 0)){
				backfillFromMap(mappingDatas, entityName);
			}
		}// 回填查找框多选控件值 2031
		else if (resultCode == 2031) {

			String selectComponent = data.getStringExtra("field");

			ArrayList<String> selectComponentValueArr = data.getStringArrayListExtra("idValue");
			ArrayList<String> selectComponentDisplayArr = data.getStringArrayListExtra("fieldValue");
			String entityName = data.getStringExtra("entityName");

			NewLookupMultipleComponent multiLookupComponent = this.multiLookupComponents.get(selectComponent);

			String retunrValue = "";
			String dispalyVal = "";

			// Ids and labels each get a trailing comma, so ids a and b become "a,b,".
			for (String itemValue : selectComponentValueArr) {
				retunrValue = retunrValue + itemValue + ",";
			}
			for (String displayValue : selectComponentDisplayArr) {
				dispalyVal = dispalyVal + displayValue + ",";
			}

			if (multiLookupComponent != null) {
				// Lookup 的值， 是取idFieldValue字段的值
				multiLookupComponent.setIdValue(retunrValue);

				// Lookup 的显示值，是根据后台返回映射值或是显示字段相对应的值
				multiLookupComponent.setValue(dispalyVal);

				multiLookupComponent.setValueForDisplay(dispalyVal);
			}

			HashMap<String, String> mappingDatas = (HashMap<String, String>) data.getSerializableExtra("backfillData");

			if (this.backfillListener != null) {
				this.backfillListener.onLookupBackfill(null,multiLookupComponent);
			}

			if ((mappingDatas != null) && (mappingDatas.size() > 0)) {
				backfillFromMap(mappingDatas, entityName);
			}

		}// 这里需要判别是否带有快速建立正规客户或潜在客户的报文
		else if (resultCode == 3201) {

			// Opens the combined account and contact creator with request code 9999; a search word
			// goes in as accountName for Account lookups and as contactName in the init map
			// otherwise.
			Intent newAccountIntent = new Intent(this,AccountContactCompositeCreateActivity.class);
			newAccountIntent.putExtra("pageStatus", "NEWPAGE");
			newAccountIntent.putExtra("fieldMapping",data.getSerializableExtra("fieldMapping"));
			
			if (!StringUtils.isEmpty(data.getStringExtra("searchWord"))) {
				
				HashMap<String, String> entityData = new HashMap<String, String>();
				
				if ("Account".equalsIgnoreCase(data.getStringExtra("lookupEntity"))) {
					
					newAccountIntent.putExtra("accountName",data.getStringExtra("searchWord"));
				} else {
					
					entityData.put("contactName",data.getStringExtra("searchWord"));
				}
				
				SerializableMap serMap = new SerializableMap();
				
				serMap.setMap(entityData);
				
				Bundle bundle = new Bundle();
				
				bundle.putSerializable("initData", serMap);
				newAccountIntent.putExtras(bundle);
				
				newAccountIntent.putExtra("initFormWithDataFlag", "true");
			}

			newAccountIntent.putExtra("fromLookupEntityACTFlag", "true");

			startActivityForResult(newAccountIntent, 9999);
		} 
		// 回填快速更新客户或潜在客户控件的信息数值	3202
		else if (resultCode == 3202) {
			backfillLookupFromIntent(data);
		}
		//回填选择图片控件图片信息	1112
		else if (resultCode == 1112) {
			// Finds the picture field whose photo request code matches, then handles each returned
			// path: blank paths are skipped, paths that are not local files are shown as already
			// uploaded values split on the separator, and local files are uploaded.
			Iterator<String> it = this.photoRequestCodes.keySet().iterator();
			while (it.hasNext()) {
				final String fieldName = it.next();
				if (this.photoRequestCodes.get(fieldName).intValue() == requestCode) {
					final NewPictureComponent component = this.pictureComponents.get(fieldName);
					
					ArrayList<String> dataList = data.getStringArrayListExtra("files");
					boolean sendOriginalFlag = data.getBooleanExtra("isOriginal",false);
					
					if (dataList.size() > 0) {
						// The component's data source list is cleared before new photos are added.
						component.setClearDataSourceList();
						
						// 显示出图片排列对齐的布局
						component.getPhotoShowLay().setVisibility(View.VISIBLE);
						
						for (final String photoFile : dataList) {
							if ((photoFile == null) || ("".equals(photoFile)))
								continue;
							if (!new File(photoFile).exists()){
								
								if(!photoFile.endsWith(FileDownloader.PHOTO_SEPARATOR)){
									photoFile.concat(FileDownloader.PHOTO_SEPARATOR);
								}
								
								if(photoFile.contains(FileDownloader.PHOTO_SEPARATOR)){
									String[] queueFileLits = photoFile.split(FileDownloader.PHOTO_SPLIT_REGEX);
									for (int i = 0; i < queueFileLits.length; i++) {
										component.addPhotoToContainer(component.getDragPhotoLayout(), queueFileLits[i], "fileUri");
									}
								}else{
									component.addPhotoToContainer(component.getDragPhotoLayout(), photoFile, "fileUri");
								}
								
								continue;
							}
							

							// Files flagged original, or under /IM/picFile, are uploaded as they
							// are; others are compressed first and the compressed copy is uploaded
							// with the original size.
							final int fileSize = Long.valueOf(new File(photoFile).length()).intValue();
							if ((sendOriginalFlag)
									|| (photoFile.contains("/IM/picFile"))) {
								uploadPhoto(fieldName, photoFile, "photo", true,fileSize, -1);
							} else {
								BitmapUtil.compress(photoFile, new File(photoFile).getName(),
										new BitmapUtil.FileUploadCallback() {
									@Override
									public void onCompressed(String compressedFilePath) {
										CustomizableLayoutActivity.this.uploadPhoto(
												fieldName, compressedFilePath, "photo",
												true, fileSize, -1);
									}
								});
							}
						}
					}
				}
			}
		} 
		//回填附件文件的路径	1004
		else if (resultCode == 1004) {
			// The extra holds the picked file path; a path already in the component's list is
			// rejected with a toast.
			String fieldName = data.getStringExtra("filepath");

			if ((fieldName != null) && (!"".equals(fieldName))) {
				if (this.attachmentComponent.getInitAttachmentList().contains(fieldName)) {
					ToastUtils.showToast(this,LocaleStrings.get("theAttachmentHasBeenUploadedTips"));
				} else {
					File itemFile = new File(fieldName);
					long itemSize = itemFile.length();
					
					// 52428800 bytes is 50 × 1024 × 1024; files of that size or more and empty
					// files are refused with a toast, others are added with their size as text.
					if (itemSize < 52428800L) {
						if (itemSize >= 1L) {
							int fileSize = Long.valueOf(itemFile.length()).intValue();
							this.attachmentComponent.addAttachToContainer(fieldName,fileSize + "","localFilePath");
						} else {
							ToastUtils.showToast(this,LocaleStrings.get("notUploadEmptyFile"));
						}
					} else {
						ToastUtils.showToast(this,LocaleStrings.get("uploadFileSizeMustNotExceed50M"));
					}
				}
			}
		}
		//回填标签 2005
		else if (resultCode == 2005) {
			// Tags result sets every tags component of the returned entity.
			for (NewBaseLayoutComponent component : this.components) {
				if (("tags".equals(component.getFieldName()))
						&& (component.getEntityName().equals(data
								.getStringExtra("entityName")))) {
					component.setValue(data.getStringExtra("tags"));
				}
			}
		}

		else if (resultCode == RESULT_OK) {
			Iterator<String> it = this.cameraRequestCodes.keySet().iterator();
			while (it.hasNext()) {
				
				String fieldName = it.next();
				
				if (this.cameraRequestCodes.get(fieldName).intValue() == requestCode) {
					
					String path = "";
					if ("file".equals(this.imageUri.getScheme())) {
						path = this.imageUri.getPath();

						Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",this.imageUri);
						sendBroadcast(mediaScanIntent);
					} else {
						Cursor cursor = getContentResolver().query(this.imageUri, null, null, null, null);

						cursor.moveToFirst();
						path = cursor.getString(1);
					}

					if ((path != null) && (!"".equals(path))) {
						int fileSize = Long.valueOf(new File(path).length()).intValue();
						uploadPhoto(fieldName, path, "photo", true, fileSize,-1);
					}
				}
			}
		} else if ((requestCode == 10003)
				&& (resultCode == 10004)) {
			String businessResponse = data.getStringExtra("businessResponse");
			applyBusinessResponse(businessResponse);
		} else if (resultCode == 2019) {
			for (NewBaseLayoutComponent component : this.components) {
				if (("accountName".equals(component.getFieldName()))
						&& (component.getEntityName().equals(data
								.getStringExtra("entityName")))) {
					component.setValue(data.getStringExtra("AccountName"));
				}
			}

		}else if (resultCode == 8004) {
			String signatureFileUrl = data.getStringExtra("signatureFileUrl");
			String fieldName = data.getStringExtra("fieldName");
			String entityName = data.getStringExtra("entityName");
			for (NewBaseLayoutComponent component : this.components) {
				if (fieldName.equals(component.getFieldName()) && component.getEntityName().equals(entityName)) {
					component.setValue(signatureFileUrl);
				}
			}
		}
		
	}

	/**
	 * Each mapping item links a response key to a form field name, and each layout item links a
	 * key to a value. For Account components whose field name is a mapping value, the matching
	 * layout value is written, into the input text for location components. For mapping key k1 to
	 * field f1 and layout item k1 with value v, f1 becomes v.
	 */
	private void applyBusinessResponse(String businessResponse) {
		String mappingStr = JsonUtils.getValue(businessResponse, "mappings");
		String layoutStr = JsonUtils.getValue(businessResponse, "layout");
		
		List<HashMap<String, String>> mappingList = JsonUtils.fromJson(mappingStr, new TypeToken<List<HashMap<String, String>>>() {});
		List<HashMap<String, String>> layoutList = JsonUtils.fromJson(layoutStr, new TypeToken<List<HashMap<String, String>>>() {});
		
		for (NewBaseLayoutComponent component : this.components) {
			for (HashMap<String, String> mappingItem : mappingList) {
				String itemKey = mappingItem.get("key");
				if ((mappingItem.get("value").equals(component.getFieldName())) && ("Account".equals(component.getEntityName()))) {
					for (HashMap<String, String> layoutItem : layoutList) {
						if (layoutItem.get("name").equals(itemKey)) {
							String displayVal = layoutItem.get("value");
							if ((component instanceof NewLocationComponent)) {
								((NewLocationComponent) component).setInputValue(displayVal);
							} else {
								component.setValue(displayVal);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads one file for a picture field and does nothing when the field has no picture
	 * component. On success a photo action appends the URL to the field's stored value and shows
	 * it; on failure the progress bar is hidden. Progress is turned into a percentage, 512 of 2048
	 * bytes giving 25.
	 */
	private void uploadPhoto(final String fieldName, final String photopath,final String actionParam, boolean isForwordType,final int fileSize, final int extraParam) {
		
		final NewPictureComponent component = this.pictureComponents.get(fieldName);
		if (component != null) {
			
			this.uploadStatus.put("fileName", Boolean.valueOf(false));
			
			FileDownloader.uploadFile(this, photopath, new UploadSuccessCallback() {
				@Override
				public void onSuccess(String statusText, String url) {
					
					if (actionParam.equals("photo")) {
						
						CustomizableLayoutActivity.this.appendPhotoToLayout(component
								.getPhotoShowLay(), url, component);
						component.addPhotoToContainer(component.getDragPhotoLayout(), url, "fileUri");
					}
					if (CustomizableLayoutActivity.this.showUploadTip) {
						ToastUtils.showToast(CustomizableLayoutActivity.this,LocaleStrings.get("uploadSuccess"));
						CustomizableLayoutActivity.this.showUploadTip = false;
					}
					CustomizableLayoutActivity.this.uploadStatus.put("fileName",Boolean.valueOf(true));
				}
			}, new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					component.getProgressBar().setVisibility(View.GONE);
					if (CustomizableLayoutActivity.this.showUploadTip) {
						ToastUtils.showToast(CustomizableLayoutActivity.this,LocaleStrings.get("uploadFail"));
						CustomizableLayoutActivity.this.showUploadTip = false;
					}
					
					CustomizableLayoutActivity.this.uploadStatus.put("fileName", Boolean.valueOf(true));
				}
			}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
					int currentProgress = bytesWritten * 100 / totalSize;
					CustomizableLayoutActivity.this.updateUploadProgress(currentProgress, totalSize,component);
				}
			}, Boolean.valueOf(isForwordType), fileSize, extraParam);
		}
	}

	
	/**
	 * Appends one URL to the field's stored value with a separator between items, so a buffer u1
	 * becomes u1, separator, u2, separator; list, buffer and component value are updated together.
	 * A null or empty URL changes nothing.
	 */
	private void appendPhotoToLayout(LinearLayout layout,String url,NewPictureComponent component) {
		
		String fieldName = component.getFieldName();
		
		if ((url == null) || (url.equals(""))) {
			return;
		}
		layout.setVisibility(View.VISIBLE);
		
		component.getProgressBar().setVisibility(View.GONE);

		StringBuffer newBuffer = new StringBuffer();
		
		ArrayList<String> photoPathList = new ArrayList<String>();
		
		if (this.photoBuffers.containsKey(fieldName)) {
			
			if (this.photoBuffers.get(fieldName).toString().endsWith(FileDownloader.PHOTO_SEPARATOR)) {
				newBuffer.append(this.photoBuffers.get(fieldName));
			} else {
				newBuffer.append(this.photoBuffers.get(fieldName) + FileDownloader.PHOTO_SEPARATOR);
			}
		}

		newBuffer.append(url + FileDownloader.PHOTO_SEPARATOR);
		
		if (this.photoPaths.containsKey(fieldName)) {
			photoPathList = this.photoPaths.get(fieldName);
		}
		
		photoPathList.add(url);

		component.setValue(newBuffer.toString());

		this.photoBuffers.put(fieldName, newBuffer);
		this.photoPaths.put(fieldName, photoPathList);
	}

	/**
	 * Shows the bar on a 0 to 100 scale while progress is below maxProgress.
	 */
	public void updateUploadProgress(int progress, int maxProgress,
			NewPictureComponent component) {
		if (progress < maxProgress) {
			component.getProgressBar().setMax(100);
			component.getProgressBar().setVisibility(View.VISIBLE);
			component.getProgressBar().setProgress(progress);
		}
	}

	/**
	 * Applies mapped values from a lookup result to components of the given entity that have a key
	 * in the map. Lookups and reference lists take the text and the field-value id, or are cleared
	 * when that id is blank; pick lists are set by label, booleans by field-value with field as
	 * display text, locations only get the address input, and others get the plain value.
	 */
	private void backfillFromMap(HashMap<String, String> mappingResult,String backfillEntityName) {
		for (NewBaseLayoutComponent component : this.components) {
			
			if ((mappingResult.containsKey(component.getFieldName()))
					&& (backfillEntityName.equals(component.getEntityName()))) {
				
				if ((component instanceof NewLookupComponent)) {
					
					// 根据ID是否存在，判定页面上相关关联字段的信息是否相关同步清空
					String idValue = mappingResult.get(component.getFieldName()
							+ "-value");

					if((idValue!= null) && (!"".equals(idValue.trim()))){
						((NewLookupComponent) component).setValue(mappingResult.get(component.getFieldName()));
			
						((NewLookupComponent) component).setIdValue(idValue);
						component.setValueForDisplay(mappingResult.get(component.getFieldName()));
						
					}else{
						((NewLookupComponent) component).setValue("");
						((NewLookupComponent) component).setIdValue("");
						component.setValueForDisplay("");
					}
					
				} else if ((component instanceof NewLookupMultipleComponent)) {
					String idValue = mappingResult.get(component.getFieldName()
							+ "-value");

					if((idValue!= null) && (!"".equals(idValue.trim()))){
						((NewLookupMultipleComponent) component).setValue(mappingResult.get(component.getFieldName()));
			
						((NewLookupMultipleComponent) component).setIdValue(idValue);
						component.setValueForDisplay(mappingResult.get(component.getFieldName()));
						
					}else{
						((NewLookupMultipleComponent) component).setValue("");
						((NewLookupMultipleComponent) component).setIdValue("");
						component.setValueForDisplay("");
					}
					
				}
				else if ((component instanceof NewPickListComponent)) {
					String entryName = mappingResult.get(component.getFieldName());
					((NewPickListComponent) component).setValueForLabel(entryName);
				}
				
				else if ((component instanceof NewBooleanComponent)) {
					// 依据fieldName-value取出复选的值，依据fieldName取显示值
					String value = mappingResult.get(component.getFieldName()
							+ "-value");
					component.setValue(value);
					String displayVal = mappingResult.get(component.getFieldName());
					component.setValueForDisplay(displayVal);
				}
				// 对于定位类型的控件，只回填输入的地址值
				else if(component instanceof NewLocationComponent){
					((NewLocationComponent) component).setInputValue(mappingResult.get(component.getFieldName()));
				}
				else{
					component.setValue(mappingResult.get(component.getFieldName()));
				}
			}
		}
	}

	// 快速对查找控件字段进行回填
	@SuppressWarnings("unchecked")
	private void backfillLookupFromIntent(Intent intent) {
		
		// Quick-create result: every single lookup on Contact takes contactId and contactName,
		// every lookup on Account takes accountId and accountName, and each is cleared when its id
		// is empty. The backfillData extra must be present.
		HashMap<String, String> mappingResult = (HashMap<String, String>) intent.getSerializableExtra("backfillData");

		for (NewBaseLayoutComponent component : this.components) {
			if ((component instanceof NewLookupComponent)) {
				NewLookupComponent lookupComponent = (NewLookupComponent) component;
				if ("Contact".equalsIgnoreCase(lookupComponent.getLookupEntity())) {
					String contactId = mappingResult.get("contactId");

					if (!StringUtils.isEmpty(contactId)) {
						lookupComponent.setValue(mappingResult.get("contactName"));
						
						lookupComponent.setIdValue(contactId);
						
						lookupComponent.setValueForDisplay(mappingResult.get("contactName"));
					} else {
						lookupComponent.setValue("");
						
						lookupComponent.setIdValue("");
						
						lookupComponent.setValueForDisplay("");
					}
				} else if ("Account".equalsIgnoreCase(lookupComponent.getLookupEntity())) {
					String accountId = mappingResult.get("accountId");

					if (!StringUtils.isEmpty(accountId)) {
						lookupComponent.setValue(mappingResult.get("accountName"));
						lookupComponent.setIdValue(accountId);
						lookupComponent.setValueForDisplay(mappingResult.get("accountName"));
					} else {
						lookupComponent.setValue("");
						lookupComponent.setIdValue("");
						lookupComponent.setValueForDisplay("");
					}
				}
			}
		}
	}

	/**
	 * Empties the page so a new layout can be built on this instance: views are detached and
	 * dropped, location views leave the static lists, component maps and photo state are cleared,
	 * and layout, fields, entity name and data are set to null.
	 */
	protected void clearForm() {
		
		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
			this.contentLayout = null;
			this.scrollView = null;
			this.rootLayout = null;
			this.additionDetailButton = null;
		}

		// Must run before components.clear(), since it removes static entries by comparing against
		// this list.
		releaseLocationViews();
		this.components.clear();
		this.lookupComponents.clear();
		this.lookupComponentList.clear();
		this.multiLookupComponents.clear();
		this.multiLookupComponentList.clear();

		this.sectionHeaders.clear();
		this.sectionLayouts.clear();
		this.pictureComponents.clear();
		this.pictureComponentList.clear();
		this.photoBuffers.clear();
		this.photoPaths.clear();

		this.layout = null;
		this.layoutFields = null;
		this.entityName = null;
		this.entityData = null;
		this.headerView = null;
	}

	/**
	 * Reads the platform status_bar_height dimension by name.
	 */
	public int getStatusBarHeight() {

		Resources resources = getResources();

		int resourceId = resources.getIdentifier("status_bar_height", "dimen","android");

		return resources.getDimensionPixelSize(resourceId);
	}

	/**
	 * Implemented by componentListener for the detail adapter.
	 */
	public interface ComponentListener {
		
		public abstract void onComponentSelected(
				NewBaseLayoutComponent component);
	}

	public interface UpdatedFieldsListener {
		
		public abstract void onFieldsUpdated(
				List<UpdatedFieldsEntity> fieldsEntity);
	}

	/**
	 * onBackfillComplete fires after the content view is set, and onLookupBackfill after each
	 * single or multi lookup result, with the other argument null.
	 */
	public static abstract interface BackfillListener {
		
		public abstract void onBackfillComplete();

		public abstract void onLookupBackfill(
				NewLookupComponent paramNewLookupComponent,
				NewLookupMultipleComponent paramNewLookupMultipleComponent);
	}

	/**
	 * Posted to the scroll view so it runs after pending layout: the label turns red, the
	 * component takes focus, and the view scrolls by the gap between the component's screen top
	 * and the scroll view's window top.
	 */
	private void focusComponent(NewBaseLayoutComponent component) {
		final NewBaseLayoutComponent focusComponent = component;

		this.scrollView.post(new Runnable() {
			@Override
			public void run() {
				CustomizableLayoutActivity.this.focusedComponent = focusComponent;
				focusComponent.setLabelTextColor(Color.RED);
				focusComponent.requestFocus();

				int[] componentLocation = new int[2];
				int[] scrollLocation = new int[2];

				focusComponent.getView().getLocationOnScreen(componentLocation);
				CustomizableLayoutActivity.this.scrollView.getLocationInWindow(scrollLocation);

				CustomizableLayoutActivity.this.scrollView.smoothScrollBy(0,	componentLocation[1] - scrollLocation[1]);
			}
		});
	}

	 /**
	  * Codes 901 and 902 resume this page's picker or camera for the saved field, 903 and 904
	  * resume the detail adapter's picker or camera, and 907 and 908 start the page's or adapter's
	  * location client; any denial shows a toast.
	  */
	 @Override
	  public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
	      grantResults) { 
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	      case 901: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	          if (this.pendingFieldName != null){
	        	  // pickFromAlbum chooses between the photo list and the attachment picker for the
	        	  // saved field.
	        	  if(pickFromAlbum){
	        		  openPhotoList(pendingFieldName); 
	        	  }else{
	        		  openAttachmentPicker(pendingFieldName); 
	        	  }  
	          }
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      case 902: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	          
	          openCamera(this.pendingFieldName);
	          
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      case 903: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	          
	          if (this.detailAdapter != null
	              && this.detailAdapter.getPendingFieldName() != null
	          	&& this.detailAdapter.getPendingLayoutId() != null) {
	        	  if(detailAdapter.isStoragePermissionPending()){
	        		  detailAdapter.openPhotoPicker(
	        				  detailAdapter.getPendingFieldName(), detailAdapter.getPendingLayoutId());  
	        	  }else{
	        		  detailAdapter.openAttachmentPicker(
	        				  detailAdapter.getPendingFieldName(), detailAdapter.getPendingLayoutId());
	        	  }
	            
	          }
	          
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      case 904: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	          
	          if (this.detailAdapter != null
	              && this.detailAdapter.getPendingFieldName() != null
	          	&& this.detailAdapter.getPendingLayoutId() != null) {
	            
	            this.detailAdapter.openCamera(
	                detailAdapter.getPendingFieldName(), detailAdapter.getPendingLayoutId());
	          }
	          
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      case 907: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	
	        	// locationClient was created by the startLocation call that requested this
	        	// permission.
	        	locationClient.start();
	    		locationClient.requestLocation();
	        	
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      case 908: {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	if(detailAdapter!=null && detailAdapter.getLocationClient()!=null){
	        		detailAdapter.getLocationClient().start();
	        		detailAdapter.getLocationClient().requestLocation();
	        	}
	        	
	        } else {
	          ToastUtils.showPermissionDeniedToast(this);
	        }
	        break;
	      } 
	      default:
	        break;
	    } 
	  }
	
	/**
	 * Replaces any running client with a new one on the application context, reporting to the
	 * shared listener under the given field name, with GPS on, full address and a 500 ms scan
	 * span. It starts at once when location permission is held; otherwise the 907 permission
	 * result starts it.
	 */
	public void startLocation(boolean autoLocation, String attribute) {
		
		locating = autoLocation;
		locationListener.setFieldName(attribute);
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		
		if (requestPermissionIfNeeded(this, new String[]{
					"android.permission.ACCESS_FINE_LOCATION", 
					"android.permission.ACCESS_COARSE_LOCATION"}, 
					"android.permission.ACCESS_FINE_LOCATION", 907)) {
			locationClient.start();
			locationClient.requestLocation();
		}
	}

	/**
	 * Called with each location result; it stores the address and "x,y" on every call. When not in
	 * background mode and the address is non-empty, it writes the address into every auto-location
	 * component and into the component for the given field, whose saved value gets address,
	 * separator and coordinates when both are given.
	 */
	public static void updateLocation(String attribute,String city, String x, String y) {
		
		locationAddress = city;
		locationLatLng = x + "," + y;
		
		if ((!locating) && (city != null) && (!city.equals(""))) {
			for (int i = 0; i < autoLocationComponents.size(); i++) {
				autoLocationComponents.get(i).getEditText().setText(city);
				autoLocationComponents.get(i).getInputSaveField().setText(city);
				autoLocationComponents.get(i).getEditText().setFocusable(false);
			}
			
			if (locationComponents.get(attribute) == null) {
				return;
			}
			locationComponents.get(attribute).getEditText().setText(city);
			locationComponents.get(attribute).getInputSaveField().setText(city);
			if ((x != "") && (x != null) && (y != "") && (y != null)) {
				locationComponents.get(attribute).getInputSaveField().setText(city + FileDownloader.LOCATION_SEPARATOR + locationLatLng);
				locationComponents.get(attribute).getInputLatLngField().setText(locationLatLng);
			}
		}
	}
	
	/**
	 * Turns a short, steady press on a lookup box into opening its picker. ACTION_DOWN records the
	 * start and schedules a check 200 ms later, and moves update the last position. The picker
	 * opens when no move arrived or the last move stayed within 5 pixels of the start, so a press
	 * at 100,50 ending at 102,51 opens it and one dragged to 100,80 does not.
	 */
	class LookupTouchListener implements View.OnTouchListener {
		private String fieldName;
		private String lookupEntity;
		private NewLookupComponent lookupComponent;
		private NewLookupMultipleComponent multiLookupComponent;
		private String lookupShowFields;
		private float downX;
		private float downY;
		private float moveX;
		private float moveY;
		private boolean eventFire = true;
		private HashMap<String, String> cellMapping;
		private String entityNameValue;
		private boolean isMultiple;

		public LookupTouchListener(NewLookupComponent component, NewLookupMultipleComponent mcomponent,
				String fieldName, String lookupEntityName,
				String lookupShowFields, Map<String, String> cellMapping,
				boolean isMultiple) {
			this.fieldName = fieldName;
			this.lookupEntity = lookupEntityName;
			this.lookupShowFields = lookupShowFields;
			this.lookupComponent = component;
			this.multiLookupComponent  = mcomponent;
			this.cellMapping = new HashMap<String, String>();

			if (cellMapping != null) {
				this.cellMapping.putAll(cellMapping);
			}

			if (!isMultiple)
				this.entityNameValue = component.getEntityName();
			else
				this.entityNameValue = mcomponent.getEntityName();
			this.isMultiple = isMultiple;
		}

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downX = event.getX();
				this.downY = event.getY();
				this.moveX = 0.0F;
				this.moveY = 0.0F;
				this.eventFire = true;

				CustomizableLayoutActivity.this.handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								synchronized (CustomizableLayoutActivity.this) {
									if (((LookupTouchListener.this.eventFire) 
											&& (Math.abs(LookupTouchListener.this.downX - LookupTouchListener.this.moveX) < 5.0F) 
											&& (Math.abs(LookupTouchListener.this.downY - LookupTouchListener.this.moveY) < 5.0F))
											|| 
											((LookupTouchListener.this.moveX == 0.0F) 
											&& (LookupTouchListener.this.moveY == 0.0F))) {
										// Cleared so the same press cannot open a second picker.
										LookupTouchListener.this.eventFire = false;
										Intent intent;
										// Subject and Area lookups use the linkage picker, other
										// single lookups the entity list, and reference lists the
										// multiple picker.
										if(!isMultiple){
										if (("Subject".equals(LookupTouchListener.this.lookupEntity))
												|| ("Area".equals(LookupTouchListener.this.lookupEntity))) {
											intent = new Intent(
													v.getContext(),
													MultiLinkageLookupActivity.class);
										} 
										else
											intent = new Intent(
													v.getContext(),
													LookupEntityListActivity.class);
										}
										else{
											intent = new Intent(
													v.getContext(),
													MultipleReferenceListActiviry.class);
										}

										intent.putExtra("createNameMap",CustomizableLayoutActivity.this.lookupDisplayNames);
										intent.putExtra("field",LookupTouchListener.this.fieldName);
										intent.putExtra("lookupEntity",LookupTouchListener.this.lookupEntity);
										intent.putExtra("lookupShowFields",LookupTouchListener.this.lookupShowFields);
										intent.putExtra("fieldMapping",LookupTouchListener.this.cellMapping);
										intent.putExtra("EntityName",LookupTouchListener.this.entityNameValue);
										
										if(!isMultiple){
										
											intent.putExtra("relationField",LookupTouchListener.this.lookupComponent.getRelationField());
											intent.putExtra("relationFieldShowValue",LookupTouchListener.this.lookupComponent.getRelationFieldShow());
											// Single lookups start their picker with request code
											// 2000.
											startActivityForResult(intent, 2000);
										}
										else{
											intent.putExtra("relationField",LookupTouchListener.this.multiLookupComponent.getRelationField());
											intent.putExtra("relationFieldShowValue",LookupTouchListener.this.multiLookupComponent.getRelationFieldShow());
											// Reference lists start their picker with request code
											// 2030.
											startActivityForResult(intent, 2030);
										}
									}
								}
							}
						}, 200L);
				break;
			case MotionEvent.ACTION_MOVE:
				this.moveX = event.getX();
				this.moveY = event.getY();
				break;
			default:
				break;
			}

			// Returns false so the box still receives its normal touch handling.
			return false;
		}
	}

}
