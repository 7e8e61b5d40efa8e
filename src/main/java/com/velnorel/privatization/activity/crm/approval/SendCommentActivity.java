/*
 * Lets a user write a comment or a reply on an object, attach photos, voice clips and files, and
 * mark users, business units or roles with @ before posting. Each added item starts uploading at
 * once. When the upload finishes, its server URL is added to a per-type buffer, with a separator
 * after each entry, and uploadedUrls records it under the item's local path. Each type's path
 * list, container views and buffer are kept in step, so a delete removes the matching view, path
 * and URL. On save, the text, the three buffers and the share selections are posted; what happens
 * after a successful post depends on the noComment extra.
 */
package com.velnorel.privatization.activity.crm.approval;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.chat.emoji.EmojiWidget;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.click.SafeClickListener;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.TouchUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.VoiceToolLayout;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.PhotoView;
import com.velnorel.privatization.widget.multimedia.VoiceView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

public class SendCommentActivity extends BaseActivity {

	/**
	 * Read from the "shareFlag" extra, defaulting to false; the @ button only opens the share
	 * screen when this is true.
	 */
	protected boolean sharePrivilege;

	/**
	 * Request code for the camera capture, matched in onActivityResult together with RESULT_OK.
	 */
	private static final int PHOTO_WITH_CAMERA = 0;

	/**
	 * Uploaded photo URLs, each followed by FileDownloader.SEPARATOR, sent as photoFileUrl. For
	 * example, after two uploads it holds "u1<SEP>u2<SEP>". Photos that come back from the picker
	 * as URLs rather than local files are appended directly.
	 */
	private StringBuffer photoBuffer;

	/**
	 * Uploaded attachment URLs in the same separator-ended form, sent as attachmentFileUrl.
	 */
	private StringBuffer attachBuffer;

	/**
	 * Uploaded voice clip URLs in the same separator-ended form, sent as voiceFileUrl.
	 */
	private StringBuffer voiceBuffer;

	// The uploaded URL of each photo, voice clip or attachment, by the path in its list.
	private HashMap<String, String> uploadedUrls = new HashMap<String, String>();

	/**
	 * Photo paths or URLs in the same order as the children of photoContainerLayout.
	 * DeleteClickListener relies on that shared index.
	 */
	private ArrayList<String> photoList;

	/**
	 * Attachment paths in the same order as attachContainerLayout's children; the code accepting
	 * them keeps it at three or fewer.
	 */
	private ArrayList<String> attachList;

	/**
	 * Voice file paths in the same order as voiceContainerLayout's children; addVoice keeps it at
	 * three or fewer.
	 */
	private ArrayList<String> voiceList;

	/**
	 * When non-empty, the title reads as a reply and the comment is sent with parentCommentId set
	 * to this value.
	 */
	private String replyId;

	private ProgressBar progressBar;

	private InputMethodManager inputMethodManager;

	private ImageView backBtn;

	private Button saveBtn;

	private EditText commentEdit;

	private TextView approvalTypeTv;

	private LinearLayout photoLayout;

	private LinearLayout photoContainerLayout;

	private LinearLayout attachLayout;

	private LinearLayout attachContainerLayout;

	private LinearLayout voiceLayout;

	private LinearLayout voiceContainerLayout;

	private LinearLayout shareLayout;

	// 分享的名称
	private TextView shareContentTv;

	// 新加评论时区分
	private String noComment;

	/**
	 * The object the comment belongs to. It is sent in the entity data and passed on as approvalId
	 * when the detail screen is opened.
	 */
	private String objectId;

	/**
	 * Camera output location, read back when the capture returns to find the photo's path.
	 */
	private Uri photoUri;

	/**
	 * Parallel selections returned by the share screen: the id lists are posted with the comment,
	 * and the name lists drive the @ text in the editor.
	 */
	private ArrayList<String> userIds, bizUnitIds, roleIds, displayNames,
			bizUnitNames, roleNames;
	// 作为筛选人员时的特别标识（即全部的）
	private String shareAllUser;

	private LinearLayout atBtnLayout;

	private LinearLayout photoBtnLayout;

	private LinearLayout attachBtnLayout;

	private LinearLayout voiceBtnLayout;

	private ImageView faceBtn;

	private EmojiWidget emojiWidget;

	private RelativeLayout operationLayout;

	private VoiceToolLayout voiceToolLayout;

	/**
	 * True between the recorder's start and stop callbacks; while set, dispatchTouchEvent lets
	 * only action 1 through.
	 */
	private boolean recording;

	private VoicePlayer voicePlayer;

	private ImageLoadTask voiceHelper;

	private String createRelatedUrl = "mobileApp/createRelatedActivity";

	/**
	 * Endpoint that postComment receives from submitComment.
	 */
	private String createActivityAndShareUrl = "mobileApp/createActivityAndShare";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_comment_activity);

		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		progressBar = (ProgressBar) findViewById(R.id.send_comment_activity_progressbar);

		backBtn = (ImageView) findViewById(R.id.send_comment_activity_back_btn);
		saveBtn = (Button) findViewById(R.id.send_comment_activity_save_btn);
		commentEdit = (EditText) findViewById(R.id.send_comment_activity_comment_content);
		approvalTypeTv = (TextView) findViewById(R.id.send_comment_activity_approval_type_tv);
		photoLayout = (LinearLayout) findViewById(R.id.send_comment_activity_photo_Layout);
		photoContainerLayout = (LinearLayout) findViewById(R.id.send_comment_activity_photo_container_layout);
		attachLayout = (LinearLayout) findViewById(R.id.send_comment_activity_attach_layout);
		attachContainerLayout = (LinearLayout) findViewById(R.id.send_comment_activity_attach_container_layout);
		voiceLayout = (LinearLayout) findViewById(R.id.send_comment_activity_voice_Layout);
		voiceContainerLayout = (LinearLayout) findViewById(R.id.send_comment_activity_voice_container_layout);

		shareLayout = (LinearLayout) findViewById(R.id.send_comment_activity_share_layout);

		shareContentTv = (TextView) findViewById(R.id.send_comment_activity_share_content);

		atBtnLayout = (LinearLayout) findViewById(R.id.send_comment_activity_at_btn);
		photoBtnLayout = (LinearLayout) findViewById(R.id.send_comment_activity_photo_btn);
		attachBtnLayout = (LinearLayout) findViewById(R.id.send_comment_activity_attach_btn);
		voiceBtnLayout = (LinearLayout) findViewById(R.id.send_comment_activity_voice_btn);
		faceBtn = (ImageView) findViewById(R.id.send_comment_activity_face_package_btn);
		operationLayout = (RelativeLayout) findViewById(R.id.send_comment_activity_operation_layout);

		emojiWidget = (EmojiWidget) findViewById(R.id.send_comment_activity_more_face_package_lay);
		voiceToolLayout = (VoiceToolLayout) findViewById(R.id.send_comment_activity_more_voice_lay);

		// 点击表情显示表情列表
		faceBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the face button toggles the emoji panel. Opening it binds the panel to
				// the editor, closes the voice panel and hides the keyboard, so only one input
				// surface shows at a time.
				if (emojiWidget.getVisibility() == View.VISIBLE) {
					emojiWidget.setVisibility(View.GONE);
				} else {
					emojiWidget.bindEditText(commentEdit);
					emojiWidget.setVisibility(View.VISIBLE);
					voiceToolLayout.setVisibility(View.GONE);
					initPermissionLabels();
				}
			}
		});

		// A finished recording closes the voice panel and passes the file name and duration to
		// addVoice, which applies the three-clip limit.
		voiceToolLayout
				.setOnRecordingListener(new VoiceToolLayout.VoiceRecordingListener() {

					@Override
					public void onRecordingStart() {
						recording = true;
					}

					@Override
					public void onRecordingStop() {
						recording = false;
					}

					@Override
					public void onRecordingFinish(String fileName, String duration) {
						voiceToolLayout.setVisibility(View.GONE);
						addVoice(fileName, duration);
					}
				});

		Intent approvalIntent = this.getIntent();
		objectId = approvalIntent.getStringExtra("objectId");
		replyId = approvalIntent.getStringExtra("replyId");
		noComment = approvalIntent.getStringExtra("noComment");
		// A missing noComment extra leaves the field null, and postComment reads it with equals
		// after a successful post.
		sharePrivilege = approvalIntent.getBooleanExtra("shareFlag", false);

		// 如果是回复操作
		if (replyId != null && !"".equals(replyId)) {
			approvalTypeTv.setText(LocaleStrings.getString("replyToComment"));
		} else {
			approvalTypeTv.setText(LocaleStrings.getString("sendComment"));
		}

		// The lists and buffers are created before the listeners below can fire, since every add,
		// delete and submit path reads them.
		photoList = new ArrayList<String>();
		attachList = new ArrayList<String>();
		voiceList = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer();
		voiceBuffer = new StringBuffer();

		atBtnLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the share privilege the button only shows a toast.
				if (!sharePrivilege) {
					Toast.makeText(SendCommentActivity.this,
							LocaleStrings.getString("noPrivilegeOperation"),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(SendCommentActivity.this,
							EventShareActivity.class);
					// The current selections are passed in so the share screen starts from them.
					// The result comes back with request code 1019 and result code 1100.
					intent.putExtra("shareType", "NewApprovalShare");
					intent.putExtra("userIdsList", userIds);
					intent.putExtra("bizUnitIdsList", bizUnitIds);
					intent.putExtra("roleIdsList", roleIds);
					intent.putExtra("displayNameList", displayNames);
					intent.putExtra("bizUnitNameList", bizUnitNames);
					intent.putExtra("roleNameList", roleNames);
					startActivityForResult(intent, 1019);
					ActivityTransition.playEnterAnimation(SendCommentActivity.this);
				}

			}
		});

		attachBtnLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] permissions = new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// The file picker opens only when requestPermissionIfNeeded returns true for the
				// storage permissions.
				if (BaseActivity.requestPermissionIfNeeded(SendCommentActivity.this,
						permissions,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						901)) {
					Intent intent = new Intent(SendCommentActivity.this,
							LocalFilesActivity.class);
					intent.putExtra("attachParam", "eventAttach");
					// The chosen file comes back with result code 1004, which onActivityResult
					// matches without checking the request code.
					startActivityForResult(intent, 1);
					ActivityTransition.playEnterAnimation(SendCommentActivity.this);
				}
			}
		});

		photoBtnLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 申请存储和相机权限
				String[] permissions = new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// Storage is checked first and the camera second. The photo source menu opens only
				// when both checks return true.
				if (BaseActivity.requestPermissionIfNeeded(SendCommentActivity.this,
						permissions,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						901)){
					String[] cameraPermission = new String[] {
							Manifest.permission.CAMERA};
					if (BaseActivity.requestPermissionIfNeeded(SendCommentActivity.this, cameraPermission,
							Manifest.permission.CAMERA, 902)){

						clearActivityRef();
					}
				}

			}
		});
		voiceBtnLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] permissions = new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// Recording needs storage and microphone. Once both checks pass, the keyboard is
				// hidden and the voice panel replaces the emoji panel.
				if (BaseActivity.requestPermissionIfNeeded(SendCommentActivity.this,
						permissions,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						901)) {
					String[] recordPermission = new String[] {
							Manifest.permission.RECORD_AUDIO };
					if (BaseActivity.requestPermissionIfNeeded(SendCommentActivity.this,
							recordPermission, Manifest.permission.RECORD_AUDIO,
							905)) {
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(), 2);
						voiceToolLayout.setVisibility(View.VISIBLE);
						emojiWidget.setVisibility(View.GONE);
					}
				}
			}
		});

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SendCommentActivity.this.finish();
			}
		});

		saveBtn.setOnClickListener(new SafeClickListener() {

			@Override
			protected void onSafeClick(View v) {
				// Uses the objectId and replyId fields read from the intent in onCreate.
				submitComment(objectId, replyId);
			}
		});

		commentEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the editor closes the emoji panel, since the keyboard takes over input.
				emojiWidget.setVisibility(View.GONE);
			}
		});
	}

	private void addVoice(String voicePath, String voiceTime) {
		// The recorder reports only a file name; the full path is built under the cache root's
		// temp folder.
		voicePath = FileCache.getRootPath() + File.separator + "temp" + File.separator
				+ voicePath;
		if (voicePath != null && !"".equals(voicePath)) {
			// A fourth clip only shows a toast. Nothing is added or uploaded, because the upload
			// starts inside addVoiceView.
			if (voiceList.size() < 3) {
				voiceList.add(voicePath);
				addVoiceView(voiceContainerLayout, voicePath, voiceTime);
			} else {
				ToastUtils.showToast(this,
						LocaleStrings.getString("uploadMaximumOf3"));
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While recording, every event except action 1 is consumed here without reaching the
		// views, so the record control keeps the gesture.
		boolean globalOrEmoji = true;
		if ((!recording) || 1 == ev.getAction()) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// A touch down outside operationLayout closes the voice panel if it is open,
				// otherwise the emoji panel, and is consumed. For example, tapping the page while
				// the emoji panel shows only hides the panel.
				boolean inRangeOfView = TouchUtils.isInRangeOfView(operationLayout, ev);
				if (!inRangeOfView && voiceToolLayout.getVisibility() == View.VISIBLE) {
					voiceToolLayout.setVisibility(View.GONE);
					return globalOrEmoji;
				}
				if(!inRangeOfView && emojiWidget.getVisibility() == View.VISIBLE) {
					emojiWidget.setVisibility(View.GONE);
					return globalOrEmoji;
				}
				Log.i("TAG", "inRangeOfView---"+inRangeOfView);
			}
			globalOrEmoji = super.dispatchTouchEvent(ev);
		}
		return globalOrEmoji;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both panels are closed whenever the screen loses the foreground.
		voiceToolLayout.setVisibility(View.GONE);
		emojiWidget.setVisibility(View.GONE);
	}

	/*
	 * 提交评论内容
	 */
	private void submitComment(String objectId, String replyId) {
		// Validation runs in order: empty text first, then emoji characters, which
		// StringUtils.containsEmoji rejects with a toast. Only text that passes both is posted.
		String content = commentEdit.getText().toString();

		if ("".equals(content) || content == null) {
			ToastUtils.showToast(this, LocaleStrings.getString("contentCannotEmpty"));
		} else if (StringUtils.containsEmoji(content)) {
			ToastUtils.showToast(this,
					LocaleStrings.getString("thirdPartyEmojisNotSupported"));
		} else {
			// 提示框
			DialogUtils2.createLoadingDialog(this).show();

			RequestParams requestParams = new RequestParams();
			requestParams.add("entityName", "Comment");
			// Comment fields are sent as one JSON string under entityData.
			Map<String, String> entityDataMap = new HashMap<String, String>();
			entityDataMap.put("content", content);
			entityDataMap.put("objectId", objectId);
			if (replyId != null && !replyId.equals("")) {
				entityDataMap.put("parentCommentId", replyId);
			}

			// The buffers go out as they are, trailing separators included. An upload still
			// running when save is pressed has not yet added its URL.
			entityDataMap.put("voiceFileUrl", voiceBuffer.toString());
			entityDataMap.put("photoFileUrl", photoBuffer.toString());
			entityDataMap.put("attachmentFileUrl", attachBuffer.toString());

			requestParams
					.add("entityData", JsonUtils.toJson(entityDataMap));
			// Share lists that were never set are sent as empty strings rather than JSON.
			requestParams.add("sharedUserIds",
							userIds == null ? "" : JsonUtils.toJson(userIds));
			requestParams.add(
							"sharedBizUnitIds",
							bizUnitIds == null ? "" : JsonUtils
									.toJson(bizUnitIds));
			requestParams
					.add("sharedRoleIds",
							roleIds == null ? "" : JsonUtils.toJson(roleIds));

			requestParams.add("shareAll",
					shareAllUser == null ? "" : shareAllUser);
			postComment(createActivityAndShareUrl, requestParams);
		}
	}

	private void postComment(String url, RequestParams requestParams) {
		HttpUtils.post(url, requestParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String rawJsonResponse) {
						// On a server-reported error the toast shows the server message and the
						// loading dialog is closed, while the screen stays open for another try.
						if (JsonUtils.isError(rawJsonResponse)) {
							ToastUtils.showToast(SendCommentActivity.this,
									JsonUtils.getErrorMessage(rawJsonResponse));
							DialogUtils2.dismissLoadingDialog();

						} else {
							// For "yes" the approval detail is opened for objectId; for "no" the
							// text goes back to the caller with result code 2010. Either way the
							// dialog closes and the screen finishes.
							if (SendCommentActivity.this.noComment.equals("yes")) {
								// 回复评论当前页刷新
								Intent approvalDetailIntent = new Intent();
								approvalDetailIntent.setClass(
										SendCommentActivity.this,
										ApprovalDetailActivity.class);
								approvalDetailIntent.putExtra("approvalId",
										objectId);
								approvalDetailIntent.putExtra("approvalParam",
										"ApprovalDetailMsgParam");
								startActivity(approvalDetailIntent);
							} else if (SendCommentActivity.this.noComment
									.equals("no")) {

								String commentContent = commentEdit.getText().toString();
								Intent intent = new Intent();
								intent.putExtra("commentContent", commentContent);
								SendCommentActivity.this.setResult(2010,
										intent);
							}
							DialogUtils2.dismissLoadingDialog();
							SendCommentActivity.this.finish();
							ActivityTransition
									.playExitAnimation(SendCommentActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						super.onFailure(statusCode, headers, errorResponse, e);
					}

				});
	}

	/**
	 * Shows a bottom menu with two entries whose keys and values are both localized labels. The
	 * click handler identifies the entry by comparing the clicked view's tag with those labels.
	 */
	protected void clearActivityRef() {
		LinkedHashMap<String, String> menuMap = new LinkedHashMap<String, String>() {
			{
				put(LocaleStrings.getString("uploadMobilePhonePhotos"),LocaleStrings.getString("uploadMobilePhonePhotos"));
				put(LocaleStrings.getString("takePictureAndUpload"), LocaleStrings.getString("takePictureAndUpload"));

			}
		};
		MaskFloatMenuBuilder.showBottomMaskFloatMenu(
				(ViewGroup) findViewById(R.id.send_comment_activity_layout),
				42, menuMap,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if ((v.getTag()).equals(LocaleStrings.getString("uploadMobilePhonePhotos"))) {
							Intent intent = new Intent();
							intent.setClass(SendCommentActivity.this,
									EventImgFileListActivity.class);
							// The gallery picker receives the current photo list and buffer, and
							// the selection comes back as result code 1112.
							intent.putStringArrayListExtra("photolists",
									SendCommentActivity.this.photoList);
							intent.putExtra("photobuffer",
									SendCommentActivity.this.photoBuffer
											.toString());
							startActivityForResult(
									intent,
									1111);
						} else if ((v.getTag()).equals(LocaleStrings.getString("takePictureAndUpload"))) {
							photoUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new ContentValues());
							File path = new File(
									Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
											.getAbsolutePath() + "/WisPhoto");
							if (!path.isDirectory()) {
								path.mkdirs();
							}
							// The capture target is a timestamped file under DCIM/WisPhoto.
							// photoUri is reassigned to its file Uri, so the capture result takes
							// the "file" branch, while the camera is handed the Uri from
							// FileDownloader.getUriForFile.
							path = new File(path, "wis_"
									+ System.currentTimeMillis() + ".jpg");
							photoUri = Uri.fromFile(path);
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra("orientation", 0);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									FileDownloader.getUriForFile(
											SendCommentActivity.this,
											path));
							startActivityForResult(intent,
									PHOTO_WITH_CAMERA);
						}
						MaskFloatMenuBuilder
								.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 分享相关的操作全用户操作
		if (requestCode == 1019
				&& resultCode == 1100) {

			ArrayList<String> tempDispalyNames = new ArrayList<String>();
			ArrayList<String> tempBizUnitNames = new ArrayList<String>();
			ArrayList<String> tempRoleNames = new ArrayList<String>();

			ArrayList<String> oldDisplayNames = new ArrayList<String>();

			ArrayList<String> oldBizUnitNames = new ArrayList<String>();

			ArrayList<String> oldRoleNames = new ArrayList<String>();

			if (displayNames != null) {
				oldDisplayNames.addAll(displayNames);
			}
			if (bizUnitNames != null) {
				oldBizUnitNames.addAll(bizUnitNames);
			}
			if (roleNames != null) {
				oldRoleNames.addAll(roleNames);
			}

			StringBuffer shareAddNames = new StringBuffer();
			shareAddNames.delete(0, shareAddNames.length());

			userIds = data
					.getStringArrayListExtra("userIdsList");
			displayNames = data
					.getStringArrayListExtra("displayNameList");
			// A non-empty "shareAllUser" value becomes "@value " at the start of the added text;
			// otherwise it is stored as "" so submit sends an empty shareAll.
			shareAllUser = data.getStringExtra("shareAllUser");
			if (shareAllUser != null && !"".equals(shareAllUser)) {
				shareAddNames.append("@" + shareAllUser + " ");
			} else {
				shareAllUser = "";
			}

			// Only names new to the selection are appended, computed as returned minus old. For
			// example, old [A, B] and returned [B, C] append "@C ".
			if (displayNames != null) {
				tempDispalyNames.addAll(displayNames);
			}
			if (oldDisplayNames != null) {
				tempDispalyNames.removeAll(oldDisplayNames);
			}

			if (tempDispalyNames.size() > 0) {
				shareLayout.setVisibility(View.VISIBLE);
				for (String name : tempDispalyNames) {
					shareAddNames.append("@" + name + " ");
				}
			}

			bizUnitIds = data
					.getStringArrayListExtra("bizUnitIdsList");
			bizUnitNames = data
					.getStringArrayListExtra("bizUnitNameList");
			if (bizUnitNames != null) {
				tempBizUnitNames.addAll(bizUnitNames);
			}
			if (oldBizUnitNames != null) {
				tempBizUnitNames.removeAll(oldBizUnitNames);
			}

			if (tempBizUnitNames.size() > 0) {
				shareLayout.setVisibility(View.VISIBLE);
				for (String name : tempBizUnitNames) {
					shareAddNames.append("@" + name + " ");
				}
			}

			roleIds = data
					.getStringArrayListExtra("roleIdsList");
			roleNames = data
					.getStringArrayListExtra("roleNameList");
			if (roleNames != null) {
				tempRoleNames.addAll(roleNames);
			}
			if (oldRoleNames != null) {
				tempRoleNames.removeAll(oldRoleNames);
			}

			if (tempRoleNames.size() > 0) {
				shareLayout.setVisibility(View.VISIBLE);
				for (String name : tempRoleNames) {
					shareAddNames.append("@" + name + " ");
				}
			}

			// Runs after the three loops, so the share row is left hidden whatever they set.
			shareLayout.setVisibility(View.GONE);

			String tempAddNames = shareAddNames.toString();

			String tempComment = commentEdit.getText().toString()
					+ tempAddNames;

			// Names dropped from the selection are stripped from the text. In the example, old
			// minus returned is [A], so "@A " is removed from the editor text.
			oldDisplayNames.removeAll(displayNames);
			for (int i = 0; i < oldDisplayNames.size(); i++) {
				tempComment = tempComment.replace(
						"@" + oldDisplayNames.get(i) + " ", "");
			}

			oldBizUnitNames.removeAll(bizUnitNames);
			for (int j = 0; j < oldBizUnitNames.size(); j++) {
				tempComment = tempComment.replace(
						"@" + oldBizUnitNames.get(j) + " ", "");

			}

			oldRoleNames.removeAll(roleNames);
			for (int k = 0; k < oldRoleNames.size(); k++) {
				tempComment = tempComment.replace(
						"@" + oldRoleNames.get(k) + " ", "");

			}
			// The rebuilt text is re-parsed for emoji and the cursor moved to its end.
			commentEdit.setText(EmojiManager.getInstance().parseEmoji(this,
					tempComment));
			commentEdit.setSelection(commentEdit.getText().length());
		}
		// 照相机拍照
		if (requestCode == PHOTO_WITH_CAMERA
				&& resultCode == Activity.RESULT_OK) {
			String avatarPath = null;
			// A file Uri yields its path directly, and a media scan broadcast is sent so the
			// gallery sees the photo. Any other Uri is queried and column 1 of the first row is
			// used as the path.
			if ("file".equals(photoUri.getScheme())) {
				avatarPath = photoUri.getPath();
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
			} else {
				Cursor actualimagecursor = getContentResolver().query(photoUri,
						null, null, null, null);
				actualimagecursor.moveToFirst();
				avatarPath = actualimagecursor.getString(1);
			}
			// A compressed copy is uploaded, but the size passed is the original file's and the
			// original path is the item key. That path is what the list and the delete handler
			// use.
			if (avatarPath != null && !"".equals(avatarPath)) {
				photoLayout.setVisibility(View.VISIBLE);
				int fileSize = Long.valueOf(new File(avatarPath).length())
						.intValue();
				uploadFile(BitmapUtil.compressImage(avatarPath, new File(
						avatarPath).getName()), "photo", true, fileSize, -1, avatarPath);
				photoList.add(avatarPath);
				addPhotoView(photoContainerLayout, avatarPath,
						"localFilePath");
			}
		} else if (resultCode == 1112) { // 上传照片文件
			photoList.clear();
			photoBuffer.delete(0, photoBuffer.length());
			photoContainerLayout.removeViews(0,
					photoContainerLayout.getChildCount());
			ArrayList<String> photoFilePathList = data
					.getStringArrayListExtra("files");
			if (photoFilePathList.size() > 0) {
				photoLayout.setVisibility(View.VISIBLE);
				for (String photoFilePath : photoFilePathList) {
					if (photoFilePath != null && !"".equals(photoFilePath)) {
						File file = new File(photoFilePath);
						photoList.add(photoFilePath);
						if (file.exists()) {

							int fileSize = Long.valueOf(
									new File(photoFilePath).length()).intValue();

							uploadFile(BitmapUtil
									.compressImage(photoFilePath, new File(
											photoFilePath).getName()),
									"photo", true, fileSize, -1, photoFilePath);
							addPhotoView(photoContainerLayout, photoFilePath,
									"localFilePath");
						} else {
							photoBuffer
									.append(photoFilePath + FileDownloader.SEPARATOR);
							addPhotoView(photoContainerLayout, photoFilePath,
									"fileUri");
						}
					}
				}
			} else {
				photoLayout.setVisibility(View.GONE);
			}
		}
		// An attachment is rejected if its path is already listed, if it is 50 × 1024 × 1024 =
		// 52,428,800 bytes or larger, if it is empty, or if three are already attached. Each
		// rejection shows its own toast.
		if (resultCode == 1004) {
			final String filepath = data.getStringExtra("filepath");
			if (filepath != null && !"".equals(filepath)) {
				if (attachList.contains(filepath)) {
					ToastUtils.showToast(this,
							LocaleStrings.getString("theAttachmentHasBeenUploadedTips"));
				} else {
					File file = new File(filepath);
					if (file.length() < 50 * 1024 * 1024) {
						if (file.length() < 1) {
							ToastUtils.showToast(this,
									LocaleStrings.getString("notUploadEmptyFile"));
						} else {
							if (attachList.size() < 3) {
								attachList.add(filepath);
								addAttachView(attachContainerLayout, filepath);
							} else {
								ToastUtils
										.showToast(
												this,
												LocaleStrings.getString("uploadMaximumOf3"));
							}
						}
					} else {
						ToastUtils.showToast(this,
								LocaleStrings.getString("uploadFileSizeMustNotExceed50M"));
					}
				}
			}
		}
	}

	private void uploadFile(String path, final String uploadType,
			final boolean isZip, final int fileSize, final int duration, final String item) {
		// path is the file actually sent, possibly a compressed copy. item is the entry in the
		// type's list and the key into uploadedUrls.
		final String filePath = path;
		FileDownloader.upload(SendCommentActivity.this, filePath,
				new UploadSuccessCallback() {
					@Override
					public void onSuccess(String fileName, String filePath) {
						// An item deleted while its upload ran is not sent.
						if (!photoList.contains(item) && !voiceList.contains(item)
								&& !attachList.contains(item)) {
							progressBar.setVisibility(View.GONE);
							return;
						}
						// URLs are appended in the order the uploads finish, which can differ from
						// list order. That is why deletion goes through uploadedUrls instead of an
						// index.
						uploadedUrls.put(item, filePath);
						if (uploadType.equals("photo")) {
							appendUploadedUrl(photoLayout, filePath, photoBuffer);
						} else if (uploadType.equals("voice")) {
							appendUploadedUrl(voiceLayout, filePath, voiceBuffer);
						} else if (uploadType.equals("file")) {
							appendUploadedUrl(attachLayout, filePath, attachBuffer);
						}
						ToastUtils.showToast(SendCommentActivity.this,
								LocaleStrings.getString("uploadSuccess"));
					}
				}, new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] body, Throwable e) {
						progressBar.setVisibility(View.GONE);
						ToastUtils.showToast(SendCommentActivity.this,
								LocaleStrings.getString("uploadFail"));
					}
				}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int completed, int total) {
						// The percentage is computed in integers. For example, 512 of 2048 bytes
						// gives 25, and updateProgress(25, 2048) shows the bar at 25 out of 100.
						int progress = (completed * 100 / total);
						updateProgress(progress, total);
					}
				}, isZip, fileSize, duration);
	}

	private void appendUploadedUrl(LinearLayout layout, String filePath,
			StringBuffer fileBuffer) {
		// An empty or null URL changes nothing. Otherwise the section is shown, the progress bar
		// hidden, and the URL appended with its separator.
		if (filePath != null && !filePath.equals("")) {
			layout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			fileBuffer.append(filePath + FileDownloader.SEPARATOR);
		}
	}

	public void updateProgress(int progressNumber, int max) {
		if (progressNumber < max) {
			// The bar's maximum is fixed at 100, since callers pass percentages.
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progressNumber);
		}
	}

	private void addPhotoView(LinearLayout container, String filePath,
			String type) {
		PhotoView photoView = new PhotoView(this);
		if (type.equals("localFilePath")) {
			// Local files are decoded through BitmapUtil.decodeBitmap with 480 and 800 as
			// arguments; URL entries are loaded with setImageUrl.
			photoView.setImageBitmap(BitmapUtil.decodeBitmap(filePath, 480, 800));
		} else if (type.equals("fileUri")) {
			photoView.setImageUrl(filePath);
		}
		// The delete handler is bound to photoContainerLayout, not to the container argument.
		photoView.setOnDeleteClickListener(new DeleteClickListener(
				photoContainerLayout, photoList, photoBuffer, photoLayout));
		container.addView(photoView);
	}

	/**
	 * Rebuilds the buffer from its separated entries, skipping the given URL. Each kept entry
	 * gets the separator appended again, so the trailing-separator format stays the same.
	 */
	private void removeUploadedItem(String url, StringBuffer buffer) {
		String[] urls = buffer.toString().split(FileDownloader.SEPARATOR_REGEX);
		buffer.delete(0, buffer.length());
		for (int i = 0; i < urls.length; i++) {
			if (!urls[i].equals(url)) {
				buffer.append(urls[i]).append(FileDownloader.SEPARATOR);
			}
		}
	}

	private void addVoiceView(LinearLayout container, String path, String length) {
		final VoiceView voiceView = new VoiceView(this);
		voiceView.setVoiceDuration(length);
		// The upload starts as soon as the view is built. The duration string must be decimal
		// integer text, or Integer.parseInt throws.
		uploadFile(path, "voice", false, Long.valueOf(new File(path).length())
				.intValue(), Integer.parseInt(length), path);
		voiceView.setOnClickListener(new VoicePlayListener(path, voiceView
				.getIconImg()));
		voiceView.setDeleteOnClickListener(new DeleteClickListener(
				voiceContainerLayout, voiceList, voiceBuffer, voiceLayout));
		// Appending at the end keeps the view index equal to the clip's index in voiceList.
		container.addView(voiceView, container.getChildCount());
	}

	private void addAttachView(LinearLayout container, String filePath) {
		AttachView attachView = new AttachView(this);
		String fileName = new File(filePath).getName();
		int fileSize = Long.valueOf(new File(filePath).length()).intValue();
		attachView.setFileName(fileName);
		attachView.setFileSize(fileSize);
		attachView.setFileIcon(AttachView.getFileIcon(fileName));
		// Attachments are uploaded uncompressed, keyed by their own path.
		uploadFile(filePath, "file", false, fileSize, -1, filePath);
		attachView.setDeleteOnClickListener(new DeleteClickListener(container,
				attachList, attachBuffer, attachLayout));
		container.addView(attachView);
	}

	// 隐藏软键盘
	private void initPermissionLabels() {
		// Hides the keyboard unless the window's soft input mode equals SOFT_INPUT_STATE_HIDDEN,
		// and only when some view has focus.
		if (getWindow().getAttributes().softInputMode != 
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 2);
		}
	}

	class VoicePlayListener implements OnClickListener {

		private String voicePath = null;
		private ImageView iconView;

		public VoicePlayListener(String voicePath, ImageView iconView) {
			this.voicePath = voicePath;
			this.iconView = iconView;
		}

		@Override
		public void onClick(View v) {
			// Each tap builds a new player and loader bound to the clip's icon and stores them in
			// the activity fields.
			voicePlayer = new VoicePlayer(iconView);
			voiceHelper = new ImageLoadTask(iconView);
			voicePlayer.play(voicePath, voiceHelper);
		}
	}

	class DeleteClickListener implements OnClickListener {

		private LinearLayout container;

		private LinearLayout emptyView;

		private ArrayList<String> itemList;

		private StringBuffer itemBuffer;

		/**
		 * One instance serves each item view, sharing that type's container, list, buffer and
		 * section layout.
		 */
		DeleteClickListener(LinearLayout container,
				ArrayList<String> itemList, StringBuffer itemBuffer,
				LinearLayout emptyView) {
			this.container = container;
			this.itemList = itemList;
			this.itemBuffer = itemBuffer;
			this.emptyView = emptyView;
		}

		@Override
		public void onClick(View v) {
			// The item view is the container's child that holds the delete control (a photo is its
			// own delete control, an attachment's or voice clip's sits inside it). The same index
			// is then used for the view and the path list, which are appended in the same order.
			View parent = v;
			while (parent.getParent() != container) {
				parent = (View) parent.getParent();
			}
			int index = container.indexOfChild(parent);
			container.removeViewAt(index);
			String item = itemList.remove(index);
			// The section layout is hidden once its last item is deleted.
			if (itemList.size() == 0) {
				emptyView.setVisibility(View.GONE);
			}
			// The buffer is rebuilt without this item's own uploaded URL: buffer slots follow
			// upload completion, and a failed upload has none. A photo passed back as a URL
			// (not a local file) is its own URL.
			removeUploadedItem(uploadedUrls.containsKey(item) ? uploadedUrls.remove(item) : item,
					itemBuffer);
		}
	}
}
