/*
 * Shows the comments on one record and lets the user write a new comment or reply, with emoji,
 * @-mentions that share the comment with users, business units and roles, up to three voice clips,
 * photos and attachments. Each voice clip, photo or attachment starts uploading as soon as it is
 * picked, and its returned URL is appended to a separator-joined buffer (photoFileUrls,
 * attachFileUrls or voiceFileUrls). The local path lists, the uploadedUrls map and the buffers
 * move together, and DeleteClickListener takes an item out of each of them. sendComment posts the
 * text, the buffers and the share lists. When the launching intent's noComment is "no", a
 * successful post reloads the list through loadComments and clears the composer with
 * clearActivityRef. Other screens report back through onActivityResult, which is matched on
 * request and result codes.
 */
package com.velnorel.privatization.activity.customizable;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.chat.emoji.EmojiWidget;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.PopupItemClickListener;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.BitmapUtil.FileUploadCallback;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.TouchUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.VoiceToolLayout;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.PhotoView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 
 * 回复
 * 
 */
public class GenericCommentActivity extends BaseActivity {

	private RelativeLayout contentLayout;
	private ImageView faceButton, atButton, voiceButton, photoButton, attachButton;
	private LinearLayout photoLayout, photoContainer, attachLayout, attachContainer, voiceLayout, voiceContainer,
			bottomLayout;
	private VoiceToolLayout voiceTool;
	private EmojiWidget emojiWidget;
	private ListView listView;
	private TextView emptyText;
	/**
	 * Replaced by a file Uri just before the camera starts, so by the time the camera returns it
	 * normally takes the "file" branch in onActivityResult.
	 */
	private Uri photoUri;// 用于获得拍照后的原图
	/**
	 * Set when the camera returns with request code 0. It is read again when the preview screen
	 * answers with 1114, and it is also the key used to find this photo in photoPaths.
	 */
	private String cameraImagePath; // 相机拍照图片保存的路径
	/**
	 * Local paths of attachments and voice clips that have been added. addAttachView checks
	 * attachUrls for duplicates, and addVoiceFile stops voiceUrls at three entries.
	 */
	private ArrayList<String> attachUrls, voiceUrls;
	/**
	 * Filled from the mention picker's result (1019/1100) and passed back to that picker so it
	 * opens with the current choices. These stay null until the first pick, and sendComment sends
	 * "" for a null list.
	 */
	private ArrayList<String> bizUnitIds, bizUnitNames, displayNames, userIds, roleIds, roleNames;
	/**
	 * The share-all choice from the mention picker, or "" when none was made. sendComment also
	 * sends "" while it is still null.
	 */
	private String shareAllUser;
	/**
	 * Uploaded voice URLs, each followed by FileDownloader.SEPARATOR. For two clips it holds
	 * u1+SEP+u2+SEP.
	 */
	private StringBuffer voiceFileUrls;
	private InputMethodManager inputMethodManager;
	/**
	 * Labels of the photo-source popup. The click handler reads the label at the clicked position
	 * and compares it with the localized text.
	 */
	private ArrayList<String> popupItems;
	/**
	 * Set and cleared by the voice tool's listener. While it is true, dispatchTouchEvent forwards
	 * only ACTION_UP events.
	 */
	private boolean recording;

	/**
	 * Local paths, or URLs handed back by the photo list, of the photos in the current selection.
	 * uploadFile compares its size with photoCount to tell when a batch has finished.
	 */
	protected ArrayList<String> photoPaths;
	protected ArrayList<String> selectedIds;
	protected StringBuffer attachFileUrls, photoFileUrls;
	// The uploaded URL of each photo, voice clip or attachment, by the path in its list.
	private HashMap<String, String> uploadedUrls = new HashMap<String, String>();

	private DynamicListViewJsonEntity commentList;

	private Dialog loadingDialog; // 加载对话框

	private VoicePlayer voiceFileLoader;// 声音加载器

	private ImageLoadTask voiceLoadCallback;// 声音加载回调

	/**
	 * 请求服务器回调的字段列表，用@@@分隔
	 */
	private String fieldNames = "content@@@createdOn@@@createdBy@@@parentCommentId.createdBy"
			+ "@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl";

	// 相关表
	private String entityName = "";

	// 相关表记录的ID
	private String objectId = "", replyId = "";

	// 界面控件
	private ImageView backButton;
	private Button saveButton;
	private EditText commentInput;
	private TextView titleText;
	private ProgressBar progressBar;

	// 预设为空
	private String noComment = "";
	
	/**
	 * Counts the photos of the current batch that are already handled. Example: three files are
	 * picked, so photoCount is 1. The first success makes it 2 and the second makes it 3. On the
	 * third, 3 < 3 fails, so the batch is marked finished and the loading dialog is dismissed.
	 */
	private int photoCount = 1;
	
	/**
	 * True from the start of each upload until a photo batch completes or an upload fails. The
	 * failure callback only toasts while it is true, so several failures in a row give one toast.
	 */
	private boolean uploading = false;
	/**
	 * Cleared before photo uploads start, and set again when a batch completes, when an upload
	 * fails and in clearActivityRef.
	 */
	protected boolean uploadFinished = true;
	
	/**
	 * Stays false until the privilege request answers. Replying and deleting both check it.
	 */
	protected boolean hasCommentPrivilege = false;
	/**
	 * Read from the launching intent and passed on unchanged to the reply editor.
	 */
	protected boolean shareFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before bindViews, or every findViewById returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_comment_list_item_activity);

		// Kept for hideSoftKeyboard.
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		// objectId identifies the record whose comments are listed and is the value sent with
		// every new comment. replyId, when set, becomes parentCommentId.
		this.objectId = intent.getStringExtra("objectId");// 记录ID
		this.entityName = intent.getStringExtra("entityName");// 实体名称
		this.replyId = intent.getStringExtra("replyId");
		// Only the value "no" makes a successful post show a toast, reload the list and clear the
		// composer.
		this.noComment = intent.getStringExtra("noComment");
		this.shareFlag=intent.getBooleanExtra("shareFlag", false);

		// These collections have to exist before any picker result or upload callback can add to
		// them.
		photoPaths = new ArrayList<String>();
		attachUrls = new ArrayList<String>();
		voiceUrls = new ArrayList<String>();
		photoFileUrls = new StringBuffer();
		attachFileUrls = new StringBuffer();
		voiceFileUrls = new StringBuffer();
		
		// Runs after the extras are read, because the request sends objectId.
		loadPrivileges();
		// Views are looked up before initPermissionLabels attaches listeners to them.
		bindViews();
		initPermissionLabels();

		// 开始加载评论列表
		String criteria = String.format(" (objectId='%s') order by createdOn asc ", quoteLiteral(objectId));
		// quoteLiteral doubles single quotes, so an objectId of a'b gives the criteria "
		// (objectId='a''b') order by createdOn asc ". Comments are listed oldest first.
		loadComments("Comment", criteria, fieldNames);
	}

	/**
	 * 初始化点击、触摸和录音监听
	 */
	private void initPermissionLabels() {
		// Back and the toolbar icons go to onClick. Save goes through SafeClickListener, whose
		// onSafeClick calls sendComment.
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(new SafeClickListener() {

			@Override
			protected void onSafeClick(View v) {
				sendComment();
			}
		});
		faceButton.setOnClickListener(this);
		attachButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		atButton.setOnClickListener(this);
		contentLayout.setOnClickListener(this);

		// For a view with the matched id, the parent is told not to intercept the gesture until
		// ACTION_UP, so the text can scroll inside a scrolling parent. It returns false, so the
		// view still handles the event itself.
		commentInput.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {
				case R.id.generic_audit_flow_list_activity_approval_describe:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					return false;
				}
				return false;
			}
		});

		// The recording flag set here decides which touches dispatchTouchEvent lets through.
		voiceTool.setOnRecordingListener(new VoiceToolLayout.VoiceRecordingListener() {

			@Override
			public void onRecordingStart() {
				recording = true;
			}

			@Override
			public void onRecordingStop() {
				recording = false;
			}

			@Override
			public void onRecordingComplete(String voiceUrl, String lengthMillis) {
				// When a recording completes, the tool is hidden and the clip is handed to
				// addVoiceFile, which turns the reported name into a full path under the temp
				// folder.
				voiceTool.setVisibility(View.GONE);
				addVoiceFile(voiceUrl, lengthMillis);

			}
		});

		// Tapping the text field closes the emoji panel, so the panel and the keyboard are not
		// both open.
		commentInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emojiWidget.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's handler runs first, then the view id picks an action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.generic_comment_list_item_activity_back_img:
			// The screen closes with RESULT_OK and an empty intent.
			Intent intent = new Intent();
			this.setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.generic_comment_list_item_activity_comment_content_layout:
			focusCommentInput();
			break;
		case R.id.generic_comment_list_item_activity_face_img:
			// The emoji panel toggles. Opening it binds it to the text field first, so picked
			// emoji go into the comment, and it closes the voice tool and the keyboard.
			if (emojiWidget.getVisibility() == View.VISIBLE) {
				emojiWidget.setVisibility(View.GONE);
			} else {
				emojiWidget.bindEditText(commentInput);
				emojiWidget.setVisibility(View.VISIBLE);

				voiceTool.setVisibility(View.GONE);

				hideSoftKeyboard();
			}
			break;
		case R.id.generic_comment_list_item_activity_at_img:
			// The current ids and names are passed so the picker opens with the earlier choices.
			// The reply comes back to onActivityResult as request 1019 with result 1100.
			Intent atIntent = new Intent(this, EventShareActivity.class);
			atIntent.putExtra("shareType", "AuditFlowAt");
			atIntent.putExtra("userIdsList", userIds);
			atIntent.putExtra("roleIdsList", roleIds);
			atIntent.putExtra("bizUnitIdsList", bizUnitIds);
			atIntent.putExtra("displayNameList", displayNames);
			atIntent.putExtra("displayNameList", displayNames);
			atIntent.putExtra("roleNameList", roleNames);
			startActivityForResult(atIntent, 1019);
			ActivityTransition.playEnterAnimation(this);
			break;
		case R.id.generic_comment_list_item_activity_voice_img:
			// The storage permission is checked first (901) and the microphone (905) only when
			// that call returns true. The voice tool opens only when both calls return true.
			if (requestPermissionIfNeeded(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					901)) {
				if (requestPermissionIfNeeded(this, new String[] { Manifest.permission.RECORD_AUDIO },
						Manifest.permission.RECORD_AUDIO, 905)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					voiceTool.setVisibility(View.VISIBLE);
					emojiWidget.setVisibility(View.GONE);
				}
			}

			break;
		case R.id.generic_comment_list_item_activity_photo_img:
			// Same nesting as voice: storage first, then the camera (902), then the photo-source
			// popup.
			if (requestPermissionIfNeeded(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					901)) {
				if (requestPermissionIfNeeded(this, new String[] { Manifest.permission.CAMERA },
						Manifest.permission.CAMERA, 902)) {
					showPhotoSourceMenu(v);
				}
			}

			break;
		case R.id.generic_comment_list_item_activity_attachment_img:
			// Attachments need only the storage permission before the file list opens.
			if (requestPermissionIfNeeded(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					901)) {
				openFilePicker();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * 发表评论
	 */
	private void sendComment() {
		// 读取输入框
		String commentContent = commentInput.getText().toString();

		// Empty text is refused, and so is text with emoji from outside EmojiManager's set. Voice
		// clips, photos or attachments alone cannot be sent.
		if ("".equals(commentContent) || commentContent == null) {
			ToastUtils.showToast(this, LocaleStrings.get("contentCannotEmpty"));
			return;
		} else if (StringUtils.containsThirdPartyEmoji(commentContent)) {
			ToastUtils.showToast(this, LocaleStrings.get("thirdPartyEmojisNotSupported"));
			return;
		}

		// 显示正在保存对话框
		DialogUtils2.createLoadingDialog(this).show();
		// The comment is created as a Comment entity. Its fields travel as one JSON string under
		// entityData.
		RequestParams params = new RequestParams();
		params.add("entityName", "Comment");

		// 设置解析的值
		Map<String, String> map = new HashMap<String, String>();

		map.put("content", commentContent);
		map.put("objectId", objectId);
		// parentCommentId is added only for a non-empty replyId, which makes the new comment a
		// reply.
		if (replyId != null && !replyId.equals("")) {
			map.put("parentCommentId", replyId);
		}
		// Each buffer is sent as it stands, for example u1+SEP+u2+SEP, or "" when nothing was
		// uploaded. The list screen trims and splits this format again when it displays comments.
		map.put("voiceFileUrl", voiceFileUrls.toString());
		map.put("photoFileUrl", photoFileUrls.toString());
		map.put("attachmentFileUrl", attachFileUrls.toString());

		String jsonMap = JsonUtils.toJson(map);
		params.add("entityData", jsonMap);

		// Share lists go as JSON arrays, or "" while no mention has ever been picked.
		params.add("sharedUserIds", userIds == null ? "" : JsonUtils.toJson(userIds));
		params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));
		params.add("sharedRoleIds", roleIds == null ? "" : JsonUtils.toJson(roleIds));
		params.add("shareAll", shareAllUser == null ? "" : shareAllUser);

		String url = "mobileApp/createActivityAndShare";

		// The loading dialog shown above is dismissed in both success branches of the response
		// handler.
		postActivityRequest(url, params);
	}

	private void postActivityRequest(String url, RequestParams params) {
		HttpUtils.post(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// A server-reported error shows its message and leaves the composer as it is, so
				// the user can try again.
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(GenericCommentActivity.this, JsonUtils.getErrorMessage(content));
					DialogUtils2.dismissLoadingDialog();
				} else {
					// Reload and clearing happen only when noComment is "no". Otherwise only the
					// dialog is dismissed.
					if ("no".equals(noComment)) {

						ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.getJoined("comment", "success"));
						String criteria = String.format(" (objectId='%s') order by createdOn asc ", quoteLiteral(objectId));
						// The list is fetched again so the new comment appears in createdOn order.
						loadComments("Comment", criteria, fieldNames);
						clearActivityRef();
					}
					DialogUtils2.dismissLoadingDialog();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				// Transport failures go to JsonResponseHandler's own handling.
				super.onFailure(statusCode, headers, body, error);
			}
		});
	}

	/**
	 * Resets the composer after a successful post. The lists and buffers are replaced with new
	 * instances, and the preview views that held the old ones through DeleteClickListener are
	 * removed below.
	 */
	protected void clearActivityRef() {
		attachUrls = new ArrayList<String>();
		photoPaths = new ArrayList<String>();
		voiceUrls = new ArrayList<String>();
		selectedIds = new ArrayList<String>();
		bizUnitIds = new ArrayList<String>();
		bizUnitNames = new ArrayList<String>();
		roleIds = new ArrayList<String>();
		roleNames = new ArrayList<String>();
		displayNames = new ArrayList<String>();
		userIds = new ArrayList<String>();
		shareAllUser = null;
		voiceFileUrls = new StringBuffer();
		attachFileUrls = new StringBuffer();
		photoFileUrls = new StringBuffer();
		uploading  = false;
		uploadFinished = true;
		// Empties the text field, removes the previews and hides the three preview sections.
		commentInput.setText("");
		photoContainer.removeAllViews();
		attachContainer.removeAllViews();
		voiceContainer.removeAllViews();
		photoLayout.setVisibility(View.GONE);
		attachLayout.setVisibility(View.GONE);
		voiceLayout.setVisibility(View.GONE);
	}

	private void focusCommentInput() {
		// The field is made focusable in touch mode before requestFocus, so the keyboard can be
		// shown for it.
		commentInput.setFocusableInTouchMode(true);
		commentInput.requestFocus();
		InputMethodManager im = (InputMethodManager) commentInput.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(commentInput, 0);
	}
	
	private void loadPrivileges() {
		// Asks the server whether the user holds the ALLOW_COMMENT privilege on this record. The
		// answer is a JSON map from privilege code to Boolean.
		List<Integer> pCodes = new ArrayList<Integer>();

		pCodes.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodes));
		params.put("objectId", objectId);

		HttpUtils.post("mobileApp/checkPrivilegesOn", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				LogUtils.d("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(GenericCommentActivity.this, JsonUtils.getErrorMessageOrDefault(content, ""));
				} else {
					Map<Integer, Boolean> privilegesListMap = JsonUtils.fromJson(content,
							new TypeToken<Map<Integer, Boolean>>() {
							});

					// Reads the entry under key 307. A null map leaves the flag false.
					hasCommentPrivilege = privilegesListMap != null
							? privilegesListMap.get(307) : false;
				}
			}
		});
	}

	private void bindViews() {
		// Every view is looked up once here. The other methods use these fields directly.
		backButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_back_img);
		saveButton = (Button) findViewById(R.id.generic_comment_list_item_activity_save_btn);
		titleText = (TextView) findViewById(R.id.generic_comment_list_item_activity_title_tv);
		commentInput = (EditText) findViewById(R.id.generic_comment_list_item_activity_comment_describe);
		progressBar = (ProgressBar) findViewById(R.id.generic_comment_list_item_activity_progressbar);
		contentLayout = (RelativeLayout) findViewById(R.id.generic_comment_list_item_activity_comment_content_layout);
		faceButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_face_img);
		atButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_at_img);
		voiceButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_voice_img);
		photoButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_photo_img);
		attachButton = (ImageView) findViewById(R.id.generic_comment_list_item_activity_attachment_img);
		photoLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_photo_Layout);
		photoContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_photo_container_layout);
		attachLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_attach_layout);
		attachContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_attach_container_layout);
		voiceLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_voice_Layout);
		voiceContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_voice_container_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_bottom_layout);
		voiceTool = (VoiceToolLayout) findViewById(R.id.generic_comment_list_item_activity_more_voice_lay);
		emojiWidget = (EmojiWidget) findViewById(R.id.generic_comment_list_item_activity_more_face_package_lay);
		listView = (ListView) findViewById(R.id.generic_comment_list_item_activity_lv);
		emptyText = (TextView) findViewById(R.id.generic_comment_list_item_activity_emptyText);
	}

	private void loadComments(String entityName, String criteria, String fieldNames) {
		RequestParams params = new RequestParams();
		// One page starting at row 0 with up to 9999 rows is effectively the whole comment list.
		params.put("firstResult", "0");
		params.put("maxResults", "9999");
		params.put("entityName", entityName);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.d("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(GenericCommentActivity.this, JsonUtils.getErrorMessageOrDefault(content, ""));
				} else {
					// Every successful response builds a new adapter, so a reload after posting,
					// deleting or replying replaces the whole list.
					commentList = JsonUtils.toListViewEntity(content);

					// 设置ListView的Adapter
					OnGetViewListener viewListener = new OnGetViewListener() {

						@Override
						public void onGetView(int position, View view, ViewGroup parent, Map<String, String> items) {
							// Each row is a map from field name to string value, keyed by the
							// names requested in fieldNames and the other keys read here.
							String createdOn = items.get("createdOn");
							String content = items.get("content");
							String createdByAvatar = items.get("myAvatar");

							final ImageView imageview = (ImageView) view
									.findViewById(R.id.event_phone_content_adapter_head);
							TextView createdOnText = (TextView) view.findViewById(R.id.event_phone_content_adapter_CreatedOn);
							AtAndFaceTextView contentView = (AtAndFaceTextView) view
									.findViewById(R.id.event_phone_content_adapter_Content);
							TextView parentCommentCreatedByText = (TextView) view
									.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);
							LinearLayout attachGridView = (LinearLayout) view
									.findViewById(R.id.event_detail_activity_comment_attach_gridview);
							GridView photoGridView = (GridView) view
									.findViewById(R.id.event_detail_activity_comment_photo_gridview);
							LinearLayout voiceGridView = (LinearLayout) view
									.findViewById(R.id.event_detail_activity_comment_voice_gridview);

							// 回复人名称
							String replyTo = items.get("parentCommentId.createdBy");
							if (items.get("parentCommentId.createdBy") != null
									&& !items.get("parentCommentId.createdBy").equals("")) {
								replyTo = items.get("parentCommentId.createdBy");
							} else {
								replyTo = items.get("createdBy");
							}

							if (items.get("parentCommentId.createdBy") != null
									&& !items.get("parentCommentId.createdBy").equals("")) {
								parentCommentCreatedByText.setText(LocaleStrings.get("replyTo") + replyTo);
							} else {
								parentCommentCreatedByText.setText("");
							}

							// 显示内容和照片
							contentView.setTextColor(getResources().getColor(R.color.deep_dark_gray));
							// setContentWithAt gets the row's sharingAt value along with the text.
							contentView.setContentWithAt(content, items.get("sharingAt"));

							// Each media field has one leading and one trailing separator removed
							// first. For example, SEP+"a"+SEP+"b"+SEP becomes "a"+SEP+"b".
							// trimSeparator calls startsWith, so each of these fields must be
							// non-null in the row.
							String voiceFileUrlTempStr = trimSeparator(items.get("voiceFileUrl"));
							String voiceFileUrlStr = StringUtils.normalize(voiceFileUrlTempStr, "|||");

							String voiceDurationsTempStr = trimSeparator(items.get("voiceDurations"));
							String voiceDurationsStr = StringUtils.normalize(voiceDurationsTempStr, "|||");

							String photoFileUrlTempStr = trimSeparator(items.get("photoFileUrl"));
							String photoFileUrlStr = StringUtils.normalize(photoFileUrlTempStr, "|||");

							String attachFileUrlTempStr = trimSeparator(items.get("attachmentFileUrl"));
							String attachFileUrlStr = StringUtils.normalize(attachFileUrlTempStr, "|||");

							String attachFileSizesTempStr = trimSeparator(items.get("attachmentFileSizes"));
							String attachFileSizesStr = StringUtils.normalize(attachFileSizesTempStr, "|||");

							// 加载显示附件
							if (attachFileUrlStr != null && !"".equals(attachFileUrlStr)) {
								attachGridView.setVisibility(View.VISIBLE);
								String[] fileUrls = attachFileUrlStr.split(FileDownloader.SEPARATOR_REGEX);
								String[] fileSizes = attachFileSizesStr.split(FileDownloader.SEPARATOR_REGEX);
								addAttachViews(fileUrls, fileSizes, attachGridView);
							} else {
								attachGridView.setVisibility(View.GONE);
							}

							// Photo URLs feed a grid whose taps open the full-screen viewer.
							if (photoFileUrlStr != null && !"".equals(photoFileUrlStr)) {
								photoGridView.setVisibility(View.VISIBLE);
								String[] fileUrls = photoFileUrlStr.split(FileDownloader.SEPARATOR_REGEX);
								showPhotoGrid(fileUrls, photoGridView);
							} else {
								photoGridView.setVisibility(View.GONE);
							}

							// Voice URLs and durations are paired by index, so there must be at
							// least as many durations as URLs.
							if (voiceFileUrlStr != null && !"".equals(voiceFileUrlStr)) {
								voiceGridView.setVisibility(View.VISIBLE);
								String[] voiceFileUrls = voiceFileUrlStr.split(FileDownloader.SEPARATOR_REGEX);
								String[] voiceDurations = voiceDurationsStr.split(FileDownloader.SEPARATOR_REGEX);
								addVoiceViews(voiceFileUrls, voiceDurations, voiceGridView);
							} else {
								voiceGridView.setVisibility(View.GONE);
							}

							// 显示日期
							if (!createdOn.equals("")) {
								String dateStr = createdOn;
								DateUtils.setRelativeTime(createdOnText, dateStr, createdOn.substring(10, 11));
							}

							// 加载头像
							if (createdByAvatar != null && !createdByAvatar.equals("")) {
								// Rows without an avatar URL get the default avatar, which also
								// clears any image a recycled row still shows.
								loadAvatar(createdByAvatar, imageview);
							} else {
								imageview.setImageResource(R.drawable.default_avatar);
							}
						}
					};

					// The adapter finds the row's views through the "event_phone_content_adapter_"
					// prefix and then calls viewListener for each row.
					DynamicListViewAdapter listViewAdapter = new DynamicListViewAdapter(GenericCommentActivity.this,
							commentList, "event_phone_content_adapter_",
							R.layout.event_phone_content_adapter, null, null, viewListener);

					listViewAdapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View view, Map<String, String> items) {
							// The menu uses the author's id under "createdBy-value" and the
							// comment id. entityName here is loadComments' parameter, which is
							// "Comment" at every call in this class.
							String createdBy = items.get("createdBy-value");
							String commentId = items.get("commentId");
							showCommentMenu(commentId, entityName, createdBy);
						}
					});

					listView.setAdapter(listViewAdapter);
					// The empty view with the "no data" text is used only when the list has no
					// rows.
					emptyText.setText(LocaleStrings.get("temporarilyNoData"));
					listView.setEmptyView(emptyText);
				}
			}
		});
	}

	private static String quoteLiteral(String value) {
		// Doubles each single quote so the value stays inside the quoted literal in the criteria.
		// A null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Removes at most one separator from the start and one from the end. For "x"+SEP, only the end
	 * check matches, so the result is "x". Both checks test the original string.
	 */
	private String trimSeparator(String str) {
		String separator = FileDownloader.SEPARATOR;
		String trimmed = str;

		if (str.startsWith(separator)) {
			trimmed = str.substring(separator.length());
		}

		if (str.endsWith(separator)) {
			trimmed = trimmed.substring(0, trimmed.length() - separator.length());
		}

		return trimmed;
	}

	private void showCommentMenu(final String commentId, final String entityName, final String createdBy) {
		// Insertion order puts "reply" first. Each entry uses the localized label as both key and
		// value, and the click handler compares the tapped view's tag with these labels.
		final LinkedHashMap<String, String> itemsMap = new LinkedHashMap<String, String>();
		itemsMap.put(LocaleStrings.get("replyToComment"), LocaleStrings.get("replyToComment")); // 回复评论
		// Only the author of a comment is offered "delete".
		if (WiseApplication.getUserId().equals(createdBy)) {
			itemsMap.put(LocaleStrings.get("delete"), LocaleStrings.get("delete"));
		}
		OnClickListener maskOnclickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getTag().equals(LocaleStrings.get("replyToComment"))) { // 回复评论
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Replying to your own comment is refused with a toast.
					if (!WiseApplication.getUserId().equals(createdBy)) {
						openReplyEditor(commentId);
					} else {
						ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("unableToReplyToMyself"));
					}
				} else if (view.getTag().equals(LocaleStrings.get("delete"))) {
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Deleting needs the privilege and authorship. Each failing check has its own
					// toast.
					if (hasCommentPrivilege) {
						if (WiseApplication.getUserId().equals(createdBy)) {
							deleteComment(commentId, entityName);
						} else {
							ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("userIsNotAuthorizedToDelete"));
						}
					} else {
						ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("noPrivilegeOperation"));
					}
				}
			}
		};
		MaskFloatMenuBuilder.showCenterMaskFloatMenu(GenericCommentActivity.this, 42, itemsMap, maskOnclickListener);
	}

	private void deleteComment(final String entityId, final String entityName) {
		// The delete request is sent only from the confirmation dialog's button.
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				params.add("entityName", entityName);
				params.add("entityId", entityId);
				HttpUtils.post("mobileApp/deleteRelatedActivity", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// Success reloads the list without checking the response for an error.
						String criteria = String.format(" (objectId='%s') order by createdOn asc ", quoteLiteral(objectId));
						loadComments("Comment", criteria, fieldNames);
					}
				});
			}
		};

		Dialog deleteConfirmationDialog = DialogUtils2.createConfirmDialog(this, LocaleStrings.get("sureWantToDelete"),
				null, listener);

		deleteConfirmationDialog.show();
	}

	private void openReplyEditor(String replyId) {
		// The reply editor opens with noComment "no" and request code 2010. A result code of 2010
		// from it reloads the list in onActivityResult.
		if (hasCommentPrivilege) {
			Intent intent = new Intent(this, SendCommentActivity.class);
			intent.putExtra("objectId", objectId);
			// A null reply id is sent as "".
			intent.putExtra("replyId", replyId == null ? "" : replyId);
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", shareFlag);
			startActivityForResult(intent, 2010);
			ActivityTransition.playEnterAnimation(this);
		} else {
			ToastUtils.showToast(this, LocaleStrings.get("permissionDenied"));
		}
	}

	/**
	 * 显示图片列表
	 * 
	 * @param fileUris
	 *            路径列表
	 * @param gridView
	 */
	private void showPhotoGrid(String[] fileUris, GridView gridView) {
		// The grid shows the URLs as given. A tap opens the viewer at the tapped index with the
		// full array, so the user can swipe through the other images.
		EventListPhotoGridViewAdapter phototGridAdapter = new EventListPhotoGridViewAdapter(this, fileUris);
		gridView.setAdapter(phototGridAdapter);

		// 添加监听器
		OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Intent bigIntent = new Intent(GenericCommentActivity.this, EventBigImgsActivity.class);
				bigIntent.putExtra("position", position);
				bigIntent.putExtra("photoUrls", fileUris);
				startActivity(bigIntent);
			}
		};

		gridView.setOnItemClickListener(listener);
	}

	/**
	 * 添加显示附件列表
	 * 
	 * @param fileUrls
	 *            附件URL列表
	 * @param fileSizeStr
	 *            文件大小
	 * @param attachLayout
	 *            显示布局
	 */
	private void addAttachViews(final String[] fileUrls, String[] fileSizeStr, LinearLayout attachLayout) {
		// 清空原有视图，以免图片重复
		if (attachLayout != null) {
			// Recycled row views keep the children of earlier rows, so the old attachment views
			// are removed before new ones are added.
			attachLayout.removeAllViews();
		}

		// 初始化附件点击监听
		OnClickListener attachOnclickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				AttachView attachView = (AttachView) view;
				// Each attachment view carries its own URL, so one listener serves every
				// attachment in the row.
				String attachUrl = attachView.getAttachUrl();
				downloadAttachment(attachUrl);
			}
		};

		// 为每个url文件帖上控件,添加点击事件
		for (int i = 0; i < fileUrls.length; i++) {
			AttachView attachView = new AttachView(this);
			attachView.setAttachUrl(fileUrls[i]);
			// Long.parseLong throws NumberFormatException on a size that is not numeric.
			attachView.setFileSize(Long.parseLong(fileSizeStr[i]));
			attachView.setOnClickListener(attachOnclickListener);
			attachLayout.addView(attachView);
		}
	}

	/**
	 * 下载附件并显示
	 */
	protected void downloadAttachment(String urlStr) {
		String folder = "tempAttachment";
	
		// Files are saved under "tempAttachment". The progress dialog is created lazily on the
		// first progress callback, so a download that reports no progress shows no dialog.
		FileDownloader.download(this, urlStr, folder, null, new DownloadSuccessCallback() {
	
			@Override
			public void onSuccess(byte[] binaryData, String filePath) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					// Clearing the field lets the next download's progress create a new dialog.
					loadingDialog = null;
				}
	
				// true asks FileOpener to delete the downloaded copy when the screen pauses.
				openAttachment(filePath, true);
			}
		}, new DownloadFailureCallback() {
	
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
	
				ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("fileDownloadFailed"));
			}
		}, new DownloadProgressCallback() {
	
			@Override
			public void onProgress(int progress, int total) {
				if (loadingDialog == null) {
					loadingDialog = DialogUtils2.createProgressDialog(GenericCommentActivity.this,
							false);
				}
			}
		}, false, null);
	}

	protected void openAttachment(String localPath, boolean deleteWhenPause) {
		FileOpener fileOpener = new FileOpener(this);

		fileOpener.open(this, localPath, deleteWhenPause);
	}

	private void addVoiceViews(final String[] fileUrls, String[] durations, LinearLayout voiceLayout) {
		// 清空原有视图，以免视图重复
		if (voiceLayout != null) {
			// Same reuse guard as addAttachViews: old voice views are removed first.
			voiceLayout.removeAllViews();
		}

		// 为每个url文件帖上控件,添加点击事件
		for (int i = 0; i < fileUrls.length; i++) {
			final VoiceView voiceView = new VoiceView(this);
			voiceView.setVoiceDuration(durations[i]);
			voiceView.setVoiceUrl(fileUrls[i]);

			voiceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Playback uses the URL stored on the tapped view, and the view's icon shows
					// the playback state.
					loadVoiceIntoView(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});
			voiceLayout.addView(voiceView);
		}
	}

	protected void loadVoiceIntoView(String voiceUrl, ImageView iconView) {
		// A copy already cached under "tempVoice" plays without downloading.
		String voiceLocalPath = FileCache.getCachedFilePath("tempVoice", voiceUrl);

		// The player is built only when none exists yet and is reused after that.
		// voiceLoadCallback is replaced on every call so it follows the tapped icon.
		if (voiceFileLoader == null) {
			voiceFileLoader = new VoicePlayer(iconView);
		}
		voiceLoadCallback = new ImageLoadTask(iconView);

		if (voiceLocalPath != null) {
			voiceFileLoader.play(voiceLocalPath, voiceLoadCallback);
		} else {
			// With no cached copy, the clip downloads into "tempVoice" and plays when the download
			// succeeds. Failure and progress callbacks are not given.
			FileDownloader.download(this, voiceUrl, "tempVoice", null, new DownloadSuccessCallback() {

				@Override
				public void onSuccess(byte[] binaryData, String localPath) {
					voiceFileLoader.play(localPath, voiceLoadCallback);
				}
			}, null, null, false, null);
		}
	}

	/**
	 * 打开文件选择器
	 */
	private void openFilePicker() {
		// Request code 1. The picked file comes back through result code 1004, which
		// onActivityResult matches without looking at the request code.
		Intent intent = new Intent(this, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		startActivityForResult(intent, 1);
		ActivityTransition.playEnterAnimation(this);
	}

	/**
	 * 显示photo快捷菜单
	 * 
	 * @param anchor
	 */
	private void showPhotoSourceMenu(View anchor) {
		// Two choices: pick photos from the device, or take a new one.
		popupItems = new ArrayList<String>();
		popupItems.add(LocaleStrings.get("uploadMobilePhonePhotos"));
		popupItems.add(LocaleStrings.get("takePictureAndUpload"));

		QuickActionPopup.show(anchor.getContext(), anchor, popupItems, null, new PopupItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String clevel = popupItems.get(position);
				// The photo list gets the current paths and URL buffer so it can show them as
				// already chosen. It answers with result code 1112.
				if (clevel.equals(LocaleStrings.get("uploadMobilePhonePhotos"))) {
					Intent intent = new Intent();
					intent.setClass(GenericCommentActivity.this, EventImgFileListActivity.class);
					intent.putStringArrayListExtra("photolists", photoPaths);
					intent.putExtra("photobuffer", photoFileUrls.toString());
					startActivityForResult(intent, 1111);
				} else if (clevel.equals(LocaleStrings.get("takePictureAndUpload"))) {
					photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new ContentValues());
					// Camera pictures go to a WisPhoto folder under the public DCIM directory,
					// which is created when missing. Each file is named with the current time in
					// milliseconds.
					File savePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto");
					if (!savePath.isDirectory())
						savePath.mkdirs();
					File imgFile = new File(savePath, "wis_" + System.currentTimeMillis() + ".jpg");

					photoUri = Uri.fromFile(imgFile);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					// The camera writes the picture to imgFile through the Uri from
					// FileDownloader.getUriForFile. photoUri keeps the plain file Uri for reading
					// it back.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileDownloader.getUriForFile(GenericCommentActivity.this, imgFile));

					startActivityForResult(intent, 0);
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Camera result (request 0): the picture's path is found and shown in the preview screen
		// as "newTake". That screen's "done" returns as request 1113 with result 1114.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			if ("file".equals(photoUri.getScheme())) {
				cameraImagePath = photoUri.getPath();// 这里得到原图片的路径
				// A file-scheme picture is announced to the media scanner so it appears in the
				// gallery.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
			} else {
				// For a content Uri, the path comes from column 1 of the first row of the query.
				Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
				cursor.moveToFirst();
				cameraImagePath = cursor.getString(1);
			}

			Intent intent = new Intent(this, EventBigImgsActivity.class);
			final String[] fateUrls = { cameraImagePath }; // 把拍照后的图片构成String数组
			intent.putExtra("photoUrls", fateUrls);
			intent.putExtra("state", "newTake");
			startActivityForResult(intent, 1113);
		} else if (requestCode == 1113 // 拍照后的大图界面点击“完成”
				&& resultCode == 1114) {

			// The isOriginal flag decides whether the picture is uploaded as it is or compressed
			// first.
			final boolean isOriginal = data.getBooleanExtra("isOriginal", false); // 是否为原图

			// photoCount becomes size+1 so this single photo finishes the batch. Example: with two
			// photos already there, photoCount is 3. Adding this one makes the size 3, and on
			// success 3 < 3 fails, which ends the batch.
			if (photoPaths.size() > 0)
				photoCount = photoPaths.size() + 1;
			if (cameraImagePath != null && !"".equals(cameraImagePath)) {
				// File length is cast to int for the upload call.
				final int fileSize = Long.valueOf(new File(cameraImagePath).length()).intValue();
				photoPaths.add(cameraImagePath);
				if (isOriginal) {
					uploadFinished = false;
					uploadFile(cameraImagePath, "photo", true, fileSize, -1, cameraImagePath);
				} else {
					// The compressed copy is uploaded, but the original path stays the item key,
					// so a delete still finds the photo in photoPaths and uploadedUrls.
					BitmapUtil.compress(cameraImagePath, new File(cameraImagePath).getName(),
							new FileUploadCallback() {
								@Override
								public void onCompressed(String fileUrl) {
									uploadFinished = false;
									uploadFile(fileUrl, "photo", true, fileSize, -1, cameraImagePath);
								}
							});
				}
			}
		} else if (resultCode == 1112) { // 本地照片列表返回
			final boolean isOriginal = data.getBooleanExtra("isOriginal", false); // 是否为原图
			
			photoCount = 1;
			
			// Picking from the local list replaces the whole selection. The old paths, uploaded URLs
			// and previews are dropped and then rebuilt from the returned "files".
			photoPaths.clear();
			photoFileUrls.setLength(0);
			photoContainer.removeViews(0, photoContainer.getChildCount());

			ArrayList<String> photoFiles = data.getStringArrayListExtra("files");
			// Entries that are existing files are uploaded. Other entries are treated as URLs that
			// were already uploaded: they go straight into the buffer and the previews and count
			// toward photoCount.
			if (photoFiles.size() > 0) {
				DialogUtils2.createLoadingDialog(this).show();
				photoLayout.setVisibility(View.VISIBLE);
				for(int i=0; i<photoFiles.size(); i++) {
					String filePath = photoFiles.get(i);
					// Empty entries are skipped before they are added to photoPaths, so they do
					// not count toward the batch size.
					if(filePath==null || "".equals(filePath)) {
						continue;
					}
					File file = new File(filePath);
					photoPaths.add(filePath);
					if(file.exists()) {
						uploadFinished = false;
						final int fileSize = Long.valueOf(new File(filePath).length()).intValue();
						if (isOriginal) {
							uploadFile(filePath, "photo", true, fileSize, -1, filePath);
						} else {
							BitmapUtil.compress(filePath, new File(filePath).getName(),
									new FileUploadCallback() {
										@Override
										public void onCompressed(String fileUrl) {
											uploadFile(fileUrl, "photo", true, fileSize, -1, filePath);
										}
									});
						}
					}else {
						addUploadedUrl(photoLayout, filePath, photoFileUrls);
						addPhotoView(photoContainer, filePath, "fileUri", filePath);
						photoCount++;
					}
				}
				// The dialog is closed here only when nothing is left to upload. Example: two URLs
				// and no files make photoCount 3 against a size of 2. With one URL and one file,
				// photoCount is 2 against a size of 2, so the upload's success callback closes the
				// batch.
				if (photoCount > photoPaths.size()) {
					DialogUtils2.dismissLoadingDialog();
				}
			} else {
				// An empty selection hides the photo section.
				photoLayout.setVisibility(View.GONE);
			}
		}

		// A file from the local file list comes back with result code 1004.
		if (resultCode == 1004) {
			String attachPath = data.getStringExtra("filepath");

			if (attachPath != null && !"".equals(attachPath)) {
				// The same path cannot be added twice. Files of 50 * 1024 * 1024 = 52428800 bytes
				// or more, and empty files, are refused, and the early return ends this method.
				if (!attachUrls.contains(attachPath)) {
					File attachFile = new File(attachPath);
					if (attachFile.length() >= 50 * 1024 * 1024) { // 限制单个文件不能大于50M
						ToastUtils.showToast(this, LocaleStrings.get("uploadFileSizeMustNotExceed50M"));
						return;
					} else if (attachFile.length() < 1) { // 不能是空文件
						ToastUtils.showToast(this, LocaleStrings.get("notUploadEmptyFile"));
						return;
					}

					String fileSize = String.valueOf(Long.valueOf(attachFile.length()).intValue());
					// addAttachView records the path, shows the preview and starts the upload.
					addAttachView(attachContainer, attachPath, fileSize, "localAttachPath");
				} else {
					ToastUtils.showToast(this, LocaleStrings.get("theAttachmentHasBeenUploadedTips"));
				}
			}
		} else if (requestCode == 1019
				&& resultCode == 1100) {
			ArrayList<String> oldDisplayNamesTemp = new ArrayList<String>();
			ArrayList<String> oldBizUnitNamesTemp = new ArrayList<String>();
			ArrayList<String> oldRoleNamesTemp = new ArrayList<String>();
			ArrayList<String> newDisplayNamesTemp = new ArrayList<String>();
			ArrayList<String> newBizUnitNamesTemp = new ArrayList<String>();
			ArrayList<String> newRoleNamesTemp = new ArrayList<String>();

			if (displayNames != null)
				oldDisplayNamesTemp.addAll(displayNames);
			if (bizUnitNames != null)
				oldBizUnitNamesTemp.addAll(bizUnitNames);
			if (roleNames != null)
				oldRoleNamesTemp.addAll(roleNames);

			StringBuffer sb = new StringBuffer();
			sb.delete(0, sb.length());
			// The id lists are replaced outright. Lists the picker does not return become null,
			// which sendComment sends as "".
			userIds = data.getStringArrayListExtra("userIdsList");
			displayNames = data.getStringArrayListExtra("displayNameList");

			shareAllUser = data.getStringExtra("shareAllUser");
			// A share-all choice is always appended as "@name ". Otherwise shareAllUser is stored
			// as "".
			if (shareAllUser != null && !"".equals(shareAllUser)) {
				sb.append("@" + shareAllUser + " ");
			} else {
				shareAllUser = "";
			}

			// Only names that are new compared with the copy get an "@name " token, so names
			// already in the text are not doubled.
			if (displayNames != null)
				newDisplayNamesTemp.addAll(displayNames);
			if (oldDisplayNamesTemp != null)
				newDisplayNamesTemp.removeAll(oldDisplayNamesTemp);
			if (newDisplayNamesTemp.size() > 0) {
				for (String u : newDisplayNamesTemp) {
					sb.append("@" + u + " ");
				}
			}

			// 通过@同时分享至业务单位
			bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			bizUnitNames = data.getStringArrayListExtra("bizUnitNameList");

			if (bizUnitNames != null)
				newBizUnitNamesTemp.addAll(bizUnitNames);
			if (oldBizUnitNamesTemp != null)
				newBizUnitNamesTemp.removeAll(oldBizUnitNamesTemp);
			if (newBizUnitNamesTemp.size() > 0) {
				for (String u : newBizUnitNamesTemp) {
					sb.append("@" + u + " ");
				}
			}

			// 通过@同时分享至角色
			roleIds = data.getStringArrayListExtra("roleIdsList");
			roleNames = data.getStringArrayListExtra("roleNameList");

			if (roleNames != null)
				newRoleNamesTemp.addAll(roleNames);
			if (newRoleNamesTemp != null)
				newRoleNamesTemp.removeAll(oldRoleNamesTemp);
			if (newRoleNamesTemp.size() > 0) {
				for (String u : newRoleNamesTemp) {
					sb.append("@" + u + " ");
				}
			}

			// Example: old names [A, B], new names [B, C], text "hi @A @B ". Adding gives "hi @A
			// @B @C ", and removing A below gives "hi @B @C ".
			String oldTemp = "";
			oldTemp = commentInput.getText().toString();
			String newTemp = oldTemp + sb.toString();
			
			/**去掉被删除的的人名*/
			if (displayNames != null)
				oldDisplayNamesTemp.removeAll(displayNames);
			for(int i=0;i<oldDisplayNamesTemp.size();i++){
				newTemp=newTemp.replace("@"+oldDisplayNamesTemp.get(i)+" ", "");
			}
			if (bizUnitNames != null)
				oldBizUnitNamesTemp.removeAll(bizUnitNames);
			for(int j=0;j<oldBizUnitNamesTemp.size();j++){
				newTemp=newTemp.replace("@"+oldBizUnitNamesTemp.get(j)+" ", "");
			}
			if (roleNames != null)
				oldRoleNamesTemp.removeAll(roleNames);
			for(int m=0;m<oldRoleNamesTemp.size();m++){
				newTemp=newTemp.replace("@"+oldRoleNamesTemp.get(m)+" ", "");
			}
			
			// Emoji codes in the rebuilt text are turned back into images, and the cursor moves to
			// the end.
			commentInput.setText(EmojiManager.getInstance().parseEmoji(this, newTemp));
			commentInput.setSelection(commentInput.getText().length());
		} else if (resultCode == 2010) {
			String criteria = String.format(" (objectId='%s') order by createdOn asc ", quoteLiteral(objectId));
			loadComments("Comment", criteria, fieldNames);
		}
	}

	/**
	 * 上传预览图, 上传成功，添加
	 * 
	 * @param fileUri
	 *            文件URI
	 * @param type
	 *            “photo”、“file”或“voice”
	 */
	private void uploadFile(final String fileUri, final String type, boolean deleteWhenFinished, final int fileSize,
			final int fileDuration, final String item) {

		// item is the key the entry was added under: the original path for photos, attachments and
		// voice clips. fileUri can be a compressed copy.
		uploading = true;
		FileDownloader.upload(this, fileUri, new UploadSuccessCallback() {
			@Override
			public void onSuccess(String latestPhotoPath, String fileUrl) {
				// An item deleted while its upload ran is not sent.
				if (!photoPaths.contains(item) && !attachUrls.contains(item) && !voiceUrls.contains(item)) {
					progressBar.setVisibility(View.GONE);
					return;
				}
				// Remembering item -> URL lets DeleteClickListener remove the right URL from the
				// buffer later.
				uploadedUrls.put(item, fileUrl);
				if (type.equals("photo")) {
					// A photo's preview is added only when its upload succeeds. Attachments and
					// voice clips get their preview when they are picked.
					addUploadedUrl(photoLayout, fileUrl, photoFileUrls);
					addPhotoView(photoContainer, fileUrl, "fileUri", item);
					Log.i("TAG", photoCount+"=======" + photoPaths.size());
					// Until photoCount reaches the number of photos, each success only advances
					// the counter. The last one marks the batch finished, shows the success toast
					// and clears uploading.
					if(photoCount < photoPaths.size())
						photoCount++;
					else {
						uploadFinished = true;
						ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("uploadSuccess"));
						DialogUtils2.dismissLoadingDialog();
						uploading = false;
					}
				} else if (type.equals("file")) {
					addUploadedUrl(attachLayout, fileUrl, attachFileUrls);
				} else if (type.equals("voice")) {
					addUploadedUrl(voiceLayout, fileUrl, voiceFileUrls);
				}
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				progressBar.setVisibility(View.GONE);

				// Only the first failure after an upload starts shows a toast and resets the
				// flags. Later failures only hide the bar.
				if (uploading) {
					ToastUtils.showToast(GenericCommentActivity.this, LocaleStrings.get("uploadFail"));
					DialogUtils2.dismissLoadingDialog();
					uploading = false;
					uploadFinished = true;
				}

			}
		}, new DownloadProgressCallback() {
			@Override
			public void onProgress(int progress, int total) {
				// The percentage is computed in integer arithmetic: 512 of 2048 bytes gives 25.
				// The loading dialog is closed at the first progress report, so the bar takes
				// over.
				int pec = progress * 100 / total;
				updateUploadProgress(pec, total);
				DialogUtils2.dismissLoadingDialog();
			}
		}, deleteWhenFinished, fileSize, fileDuration);
	}

	/**
	 * 更新上传进度
	 * 
	 * @param process
	 * @param total
	 */
	public void updateUploadProgress(int process, int total) {
		// The bar is shown only while the first argument is below the second. uploadFile passes
		// the percentage and the byte total.
		if (process < total) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(process);
		}
	}

	/**
	 * 上传成功回调
	 */
	private void addUploadedUrl(LinearLayout container, String url, StringBuffer fileUrls) {
		// Empty URLs add nothing, so the buffer never gets a bare separator.
		if (url == null || url.equals("")) {
			return;
		}
		container.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// 保存文件URL
		fileUrls.append(url + FileDownloader.SEPARATOR);
	}

	/**
	 * 添加图片预览
	 * 
	 * @param url
	 *            文件URL
	 */
	protected void addPhotoView(LinearLayout photoContainer, String url, String sourceType, String item) {
		final PhotoView photoView = new PhotoView(this);
		// "localFilePath" decodes the file bounded by 480x800 to limit memory. "fileUri" loads the
		// image from its URL. Any other type leaves the preview without an image.
		if (sourceType.equals("localFilePath")) {
			Bitmap bitmap = BitmapUtil.decodeBitmap(url, 480, 800);
			photoView.setImageBitmap(bitmap);
		} else if (sourceType.equals("fileUri")) {
			photoView.setImageUrl(url);
		}
		// The delete handler gets the photo lists and item, the key under which the photo was
		// added to photoPaths.
		photoView.setOnDeleteClickListener(new DeleteClickListener(photoContainer, photoPaths, photoFileUrls,
				photoLayout, null, item));
		photoContainer.addView(photoView);

	}

	/**
	 * 添加附件预览
	 * 
	 * @param localAttachPath
	 *            为附件本地路径
	 */
	protected void addAttachView(LinearLayout attachContainer, String localAttachPath, String fileSizeStr,
			String sourceType) {
		// The path is added before the upload starts, because the upload's success callback
		// discards any item that is not in one of the lists.
		attachUrls.add(localAttachPath);
		AttachView attachView = new AttachView(this);
		attachView.setDeleteVisible(true);

		// Integer.parseInt needs a numeric size string. onActivityResult builds it from the file
		// length.
		int fileSize = Integer.parseInt(fileSizeStr);

		attachView.setAttachUrl(localAttachPath);
		attachView.setFileSize(fileSize);

		// Only "localAttachPath" triggers an upload. Any other source type only shows the view.
		if (sourceType.equals("localAttachPath")) {
			uploadFile(localAttachPath, "file", false, fileSize, -1, localAttachPath);
		}

		attachView.setDeleteOnClickListener(new DeleteClickListener(attachContainer, attachUrls, attachFileUrls,
				attachLayout, null, localAttachPath));

		attachContainer.addView(attachView);
	}

	/**
	 * 删除指定的url
	 */
	private void removeUrl(String url, StringBuffer urlsBuffer) {
		// Rebuilds the buffer without every entry equal to url and keeps the separator format.
		// Example: "a"+SEP+"b"+SEP without "a" becomes "b"+SEP.
		String[] photoFileUrlStrs = urlsBuffer.toString().split(FileDownloader.SEPARATOR_REGEX);
		urlsBuffer.delete(0, urlsBuffer.length());
		for (int i = 0; i < photoFileUrlStrs.length; i++) {
			if (!photoFileUrlStrs[i].equals(url)) {
				urlsBuffer.append(photoFileUrlStrs[i]).append(FileDownloader.SEPARATOR);
			}
		}
	}

	/**
	 * 加载头像
	 * 
	 * @param url
	 *            头像URL
	 * @param imageView
	 *            显示的图片
	 */
	private void loadAvatar(String url, ImageView imageView) {
		if (url != null && !"".equals(url)) {
			// The tag holds the download URL that belongs to this image view.
			imageView.setTag(FileDownloader.getDownloadUrl(url));

			// The default avatar is used as the placeholder and when loading fails.
			ImageLoader.loadImage(this, imageView, url, R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			imageView.setImageResource(R.drawable.default_avatar);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean r = true;
		// While recording, every event except ACTION_UP (1) is consumed without dispatch, so the
		// recording gesture is not disturbed. ACTION_UP always passes, so recording can end.
		if (!recording || 1 == ev.getAction()) {
			switch (ev.getAction()) {
			case 0:
				// An ACTION_DOWN (0) outside the bottom bar closes an open voice tool or emoji
				// panel and consumes that touch. Otherwise control falls through to normal
				// dispatch.
				boolean inRangeOfView = TouchUtils.isInRangeOfView(bottomLayout, ev);
				if (!inRangeOfView && voiceTool.getVisibility() == View.VISIBLE) {
					voiceTool.setVisibility(View.GONE);
					return r;
				}
				if (!inRangeOfView && emojiWidget.getVisibility() == View.VISIBLE) {
					emojiWidget.setVisibility(View.GONE);
					return r;
				}
				Log.i("TAG", "inRangeOfView---" + inRangeOfView);
			case 1:
			}
			r = super.dispatchTouchEvent(ev);
		}
		return r;
	}

	private void addVoiceFile(String localPath, String fileDuration) {
		// The recorder reports a file name, which is joined under the cache root's temp folder.
		localPath = FileCache.getRootPath() + File.separator + "temp" + File.separator + localPath;
		if (localPath != null && !"".equals(localPath)) {
			// At most three voice clips per comment. A fourth is refused with a toast.
			if (voiceUrls.size() < 3) {
				voiceUrls.add(localPath);
				addVoiceView(voiceContainer, localPath, fileDuration);
			} else {
				ToastUtils.showToast(this, LocaleStrings.get("uploadMaximumOf3"));
			}
		}
	}

	private void addVoiceView(LinearLayout voiceContainer, String localPath, String fileDuration) {
		final VoiceView voiceView = new VoiceView(this);
		voiceView.setVoiceDuration(fileDuration);
		// Upload starts right away. Integer.parseInt requires the duration string to be numeric.
		uploadFile(localPath, "voice", false, Long.valueOf(new File(localPath).length()).intValue(),
				Integer.parseInt(fileDuration), localPath);
		// Tapping plays the local file. The delete control shares DeleteClickListener with the
		// other media kinds.
		voiceView.setOnClickListener(new VoicePlayListener(localPath, voiceView.getIconImg()));
		voiceView.setDeleteOnClickListener(new DeleteClickListener(voiceContainer, voiceUrls, voiceFileUrls,
				voiceLayout, null, localPath));

		voiceContainer.addView(voiceView, voiceContainer.getChildCount());
	}

	class VoicePlayListener implements OnClickListener {

		private String voiceUrl = null;
		private ImageView iconView;

		VoicePlayListener(String voiceUrl, ImageView iconView) {
			super();
			this.voiceUrl = voiceUrl;
			this.iconView = iconView;
		}

		@Override
		public void onClick(View view) {
			// Each tap builds a new player and callback bound to this clip's icon, and both
			// replace the shared fields.
			voiceFileLoader = new VoicePlayer(iconView);
			voiceLoadCallback = new ImageLoadTask(iconView);
			voiceFileLoader.play(voiceUrl, voiceLoadCallback);
		}
	}

	class DeleteClickListener implements OnClickListener {

		private LinearLayout container;
		private ArrayList<String> urlList;
		private StringBuffer urlBuffer;
		private LinearLayout emptyLayout;
		private String item;

		DeleteClickListener(LinearLayout container, ArrayList<String> urlList, StringBuffer urlBuffer,
				LinearLayout emptyLayout, ImageView image, String item) {
			this.container = container;
			this.urlList = urlList;
			this.urlBuffer = urlBuffer;
			this.emptyLayout = emptyLayout;
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			// The preview view is the container's child that holds the delete control (a photo is its
			// own delete control, an attachment's or voice clip's sits inside it).
			View parent = view;
			// Walks up from the tapped view until it reaches the container's direct child.
			while (parent.getParent() != container) {
				parent = (View) parent.getParent();
			}
			int delIn = container.indexOfChild(parent);
			container.removeViewAt(delIn);
			// The list and the buffer lose this item's own path and uploaded URL: photos are shown as
			// their uploads finish, the buffer follows upload completion, and a failed upload has
			// none. A photo passed back as a URL (not a local file) is its own URL.
			urlList.remove(item);
			// The section is hidden once its list is empty.
			if (urlList.size() == 0) {
				emptyLayout.setVisibility(View.GONE);
			}
			// When the item's upload finished, its URL is taken out of the map and the buffer.
			// Otherwise the item itself is removed, which covers photos passed back as URLs.
			removeUrl(uploadedUrls.containsKey(item) ? uploadedUrls.remove(item) : item, urlBuffer);
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyboard() {
		// The keyboard is hidden only when the window's soft input state is not already HIDDEN and
		// a view has focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both panels are closed when the screen pauses.
		voiceTool.setVisibility(View.GONE);
		emojiWidget.setVisibility(View.GONE);
	}
}
