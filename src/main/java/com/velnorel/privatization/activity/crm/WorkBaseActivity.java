/*
 * Shared base for screens that compose a record with a bottom toolbar. It launches pickers for
 * photos, attachments, sharing and tags, and folds their results back into fields that subclasses
 * read at submit time. Picked content is copied to the upload cache, listed in its grid and
 * uploaded at once. Photo URLs collect in photoUrlBuffer, with a pending count driving
 * photoUploadFinished, while attachment URLs go into uploadedAttachmentUrls keyed by local path.
 * Share results replace the shared lists and rewrite the @names in the content box. Views and the
 * tag and location actions come from override chains whose defaults return null or do nothing.
 */
package com.velnorel.privatization.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.widget.WorkToolbar;
import com.velnorel.privatization.widget.quickaction.PhotoDragGridView;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建/编辑活动与工作报告的公共基类：底部工具条（图片、附件、@共享、标签、位置），
 * 图片与附件的上传，共享范围与标签的选择结果。
 * 子类各自沿用了不同的成员名，这里用别名指向同一份数据（见各字段的注释）。
 */
public abstract class WorkBaseActivity extends BaseActivity implements WorkToolbar.OnWorkToolBarListener {

	/**
	 * These are request codes for the pickers this class starts; onActivityResult tells their
	 * results apart by them.
	 */
	private static final int REQUEST_PHOTO = 3001;
	private static final int REQUEST_ATTACHMENT = 3002;
	private static final int REQUEST_SHARE = 3003;
	/**
	 * This pair is the tag picker's request code and the result code it must answer with; tag
	 * results with any other code are ignored.
	 */
	private static final int REQUEST_TAG = 2004;
	private static final int RESULT_TAG = 2005;
	/**
	 * The share screen must return this result code for its data to be applied.
	 */
	private static final int RESULT_SHARE = 1100;

	// 录音、附件：每项带本地路径 "voicePath" / "attachPath"
	protected List<HashMap<String, String>> voiceItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Each alias holds the same object, so a change made through one name shows through all of
	 * them, but assigning a new list to one name detaches it from the rest.
	 */
	protected List<HashMap<String, String>> voiceList = voiceItems;
	protected List<HashMap<String, String>> attachmentItems = new ArrayList<HashMap<String, String>>();
	protected List<HashMap<String, String>> attachList = attachmentItems;
	protected List<HashMap<String, String>> attachItems = attachmentItems;

	// 本地路径 -> 上传后服务器返回的文件地址
	protected Map<String, String> uploadedVoiceUrls = new HashMap<String, String>();
	/**
	 * This class never writes the voice map; only subclasses fill it.
	 */
	protected Map<String, String> uploadedVoices = uploadedVoiceUrls;
	protected Map<String, String> uploadedVoiceFiles = uploadedVoiceUrls;
	protected Map<String, String> voiceUploadedUrls = uploadedVoiceUrls;
	protected Map<String, String> uploadedAttachmentUrls = new HashMap<String, String>();
	protected Map<String, String> uploadedAttachments = uploadedAttachmentUrls;
	protected Map<String, String> uploadedAttachFiles = uploadedAttachmentUrls;
	protected Map<String, String> attachUploadedUrls = uploadedAttachmentUrls;

	// 已上传图片的地址，以 FileDownloader.SEPARATOR 连接
	protected StringBuffer photoUrlBuffer = new StringBuffer();
	protected StringBuffer photoUrls = photoUrlBuffer;
	protected StringBuffer photoFileIds = photoUrlBuffer;
	protected StringBuffer photoFileUrls = photoUrlBuffer;
	/**
	 * This is true while no photo upload is in flight. addPhotoItem clears it before each local
	 * upload, and the upload callbacks set it again once the pending count is back to zero.
	 */
	protected boolean photoUploadFinished = true;
	// 尚未结束的图片上传数
	private int pendingPhotoUploads = 0;
	// 提交时由子类拼出的语音、附件地址
	protected StringBuffer voiceUrlBuffer;
	/**
	 * These buffers start null and nothing here creates them, so a subclass must assign them
	 * before appending.
	 */
	protected StringBuffer voiceUrls;
	protected StringBuffer voiceFileIds;
	protected StringBuffer voiceFileUrls;
	protected StringBuffer attachmentUrlBuffer;
	protected StringBuffer attachmentUrls;
	protected StringBuffer attachFileIds;
	protected StringBuffer attachmentFileUrls;

	// 共享范围（EventShareActivity 的返回）
	protected List<String> sharedUserIds;
	protected List<String> sharedUserNames;
	protected List<String> sharedBizUnitIds;
	protected List<String> sharedBizUnitNames;
	protected List<String> sharedRoleIds;
	protected List<String> sharedRoleNames;
	protected String shareAll;
	// 共享页的配置名
	protected String shareConfigKey;
	/**
	 * Used only when shareConfigKey is null.
	 */
	protected String shareType;

	// 选中的标签
	protected String selectedTags;
	/**
	 * onTagsSelected always sets both tag fields together.
	 */
	protected String tags;

	// 防止重复提交，请求返回前为 false
	protected boolean submitEnabled = true;
	/**
	 * Nothing in this class changes the three submit flags; subclasses own them.
	 */
	protected boolean canSubmit = true;
	protected boolean readyToSubmit = true;

	protected String activityName;
	protected String currentActivityName;

	// 图片栏中的图片（本地路径或服务器地址）
	protected List<String> photoPaths = new ArrayList<String>();

	// ---- 子类提供的控件：getToolbar() 等为基类使用的名字，其后各名为子类沿用的别名 ----

	protected WorkToolbar getToolbar() {
		// Each getter delegates to the next name, and the chain ends in a method that returns
		// null. A subclass may override any link, but overriding an earlier link bypasses
		// overrides further down.
		return getToolBar();
	}

	protected WorkToolbar getToolBar() {
		return getBottomToolbar();
	}

	protected WorkToolbar getBottomToolbar() {
		return getWorkToolbar();
	}

	protected WorkToolbar getWorkToolbar() {
		// The null default means no toolbar; a subclass supplies the real view here or at an
		// earlier link.
		return null;
	}

	protected EditText getContentEdit() {
		return getContentEditText();
	}

	protected EditText getContentEditText() {
		return getInputEditText();
	}

	protected EditText getInputEditText() {
		return null;
	}

	protected PhotoDragGridView getPhotoGrid() {
		return getPhotoContainer();
	}

	protected PhotoDragGridView getPhotoContainer() {
		return null;
	}

	protected PhotoDragGridView getAttachGrid() {
		return getAttachContainer();
	}

	protected PhotoDragGridView getAttachContainer() {
		return null;
	}

	protected PhotoDragGridView getVoiceGrid() {
		return getVoiceContainer();
	}

	protected PhotoDragGridView getVoiceContainer() {
		return null;
	}

	protected ProgressBar getProgressBar() {
		// With a null progress bar, updateProgress does nothing.
		return null;
	}

	// ---- 工具条 ----

	@Override
	public void onToolbarPhoto() {
		// Any picker that handles ACTION_GET_CONTENT may answer; its Uri comes back to
		// onActivityResult under REQUEST_PHOTO.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	public void onToolbarAttachment() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		startActivityForResult(intent, REQUEST_ATTACHMENT);
	}

	@Override
	public void onToolbarShare() {
		Intent intent = new Intent(this, EventShareActivity.class);
		// shareConfigKey takes priority over shareType when both are set.
		intent.putExtra("shareType", shareConfigKey != null ? shareConfigKey : shareType);
		// 已选的先带过去，共享页显示为已选中
		intent.putStringArrayListExtra("userIdsList", (ArrayList<String>) sharedUserIds);
		intent.putStringArrayListExtra("displayNameList", (ArrayList<String>) sharedUserNames);
		intent.putStringArrayListExtra("bizUnitIdsList", (ArrayList<String>) sharedBizUnitIds);
		intent.putStringArrayListExtra("bizUnitNameList", (ArrayList<String>) sharedBizUnitNames);
		intent.putStringArrayListExtra("roleIdsList", (ArrayList<String>) sharedRoleIds);
		intent.putStringArrayListExtra("roleNameList", (ArrayList<String>) sharedRoleNames);
		startActivityForResult(intent, REQUEST_SHARE);
	}

	@Override
	public void onToolbarTag() {
		openTagPicker();
	}

	@Override
	public void onToolbarLocation() {
		onResumeLocation();
	}

	/** 打开标签选择；子类在此启动 SelectTagActivity（请求码 2004） */
	protected void openTagPicker() {
		showTagSelector();
	}

	protected void showTagSelector() {
		openTagSelector();
	}

	protected void openTagSelector() {
		selectTags();
	}

	/**
	 * This is an empty default, so with no override anywhere in the chain the tag button does
	 * nothing.
	 */
	protected void selectTags() {
	}

	/** 标签选好后调用，子类据此显示标签 */
	protected void onTagsChanged(String tags) {
		// The value passes through setTags and showTags before onTagsSelected stores it, so an
		// override in that chain that skips super keeps the tags from being stored.
		setTags(tags);
	}

	protected void setTags(String tags) {
		showTags(tags);
	}

	protected void showTags(String tags) {
		onTagsSelected(tags);
	}

	protected void onTagsSelected(String tags) {
		this.selectedTags = tags;
		this.tags = tags;
	}

	/** 插入位置；子类在此开始定位 */
	protected void onResumeLocation() {
		resumeLocation();
	}

	protected void resumeLocation() {
		showLocationViews();
	}

	protected void showLocationViews() {
		insertLocation();
	}

	/**
	 * This is an empty default, so with no override anywhere in the chain the location button does
	 * nothing.
	 */
	protected void insertLocation() {
	}

	/** 上传进度 */
	public void updateProgress(int progress, int max) {
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			// The values are upload byte counts, and the bar hides once progress reaches max, for
			// example at 4096 of 4096.
			progressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tag and share results need their own result codes rather than RESULT_OK, and results
		// without data are ignored.
		if (requestCode == REQUEST_TAG && resultCode == RESULT_TAG && data != null) {
			onTagsChanged(data.getStringExtra("tags"));
		} else if (requestCode == REQUEST_SHARE && resultCode == RESULT_SHARE && data != null) {
			applyShareResult(data);
		} else if ((requestCode == REQUEST_PHOTO || requestCode == REQUEST_ATTACHMENT)
				&& resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			// Both photos and attachments are first copied to a local file, because the upload
			// works from a path.
			String path = copyToCache(data.getData());
			if (path == null) {
				ToastUtils.showToast(this, LocaleStrings.get("requestDataFailed"));
			} else if (requestCode == REQUEST_PHOTO) {
				addPhoto(path);
			} else {
				addAttachment(path);
			}
		}
	}

	private void applyShareResult(Intent data) {
		// The old names are captured before the lists are replaced, so that removed and newly
		// added names can be compared.
		List<String> before = atNames();
		// Each list is replaced outright; a missing extra leaves it null, and atNames skips nulls.
		sharedUserIds = data.getStringArrayListExtra("userIdsList");
		sharedUserNames = data.getStringArrayListExtra("displayNameList");
		sharedBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
		sharedBizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
		sharedRoleIds = data.getStringArrayListExtra("roleIdsList");
		sharedRoleNames = data.getStringArrayListExtra("roleNameList");
		shareAll = data.getStringExtra("shareAllUser");
		EditText edit = getContentEdit();
		if (edit != null) {
			// 只加新选的名字，去掉取消选择的名字
			List<String> after = atNames();
			String text = edit.getText().toString();
			for (String name : before) {
				if (!after.contains(name)) {
					// Only the exact form "@name " is removed, so a mention that was hand-edited
					// or lost its trailing space stays in the text.
					text = text.replace("@" + name + " ", "");
				}
			}
			StringBuilder at = new StringBuilder(text);
			// The share-all label is appended whenever the extra is non-empty, without checking
			// the previous result.
			if (shareAll != null && !"".equals(shareAll)) {
				at.append("@").append(shareAll).append(" ");
			}
			// For example, with before [Ann, Bob] and after [Bob, Cy], "@Ann " is removed, "@Cy "
			// is appended and Bob's mention is left alone.
			for (String name : after) {
				if (!before.contains(name)) {
					at.append("@").append(name).append(" ");
				}
			}
			edit.setText(at.toString());
			// The cursor moves to the end so typing continues after the new mentions.
			edit.setSelection(at.length());
		}
	}

	private List<String> atNames() {
		List<String> names = new ArrayList<String>();
		// Users, business units and roles are merged in that order, and a name found in two lists
		// appears twice.
		for (List<String> list : Arrays.asList(sharedUserNames, sharedBizUnitNames, sharedRoleNames)) {
			if (list != null) {
				names.addAll(list);
			}
		}
		return names;
	}

	/** 选中的内容复制到缓存目录，返回本地路径 */
	private String copyToCache(Uri uri) {
		// file: Uris are used in place, with no copy.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The timestamp name is used when the provider gives no display name.
		String name = "upload_" + System.currentTimeMillis();
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null) {
				// getName drops any directory part of the display name, keeping the copy inside
				// the cache folder.
				name = new File(cursor.getString(index)).getName();
			}
			cursor.close();
		}
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			// If the cache folder already holds a file of that name, it is overwritten.
			File file = new File(FileCache.getDir("upload"), name);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	private void addPhoto(final String path) {
		// The path is added to photoPaths first because addPhotoItem redraws the grid from that
		// whole list.
		photoPaths.add(path);
		addPhotoItem(getPhotoGrid(), path, "localPath");
	}

	private void addAttachment(final String path) {
		// The size is the file's byte length as text; the "localPath" kind makes addAttachmentItem
		// upload the file.
		addAttachmentItem(getAttachGrid(), path, String.valueOf(new File(path).length()), "localPath");
	}

	/**
	 * 在图片栏显示 photoPaths；kind 为 "fileUri" 的是服务器上已有的图片，直接记入已上传的地址，
	 * 其它为本地图片，先上传
	 */
	protected void addPhotoItem(PhotoDragGridView grid, String path, String kind) {
		// The grid shows all of photoPaths, so callers must add the path to it beforehand.
		showPaths(grid, photoPaths);
		if ("fileUri".equals(kind)) {
			// Images already on the server only record their URL, with no upload and no change to
			// the pending count.
			photoUrlBuffer.append(path).append(FileDownloader.SEPARATOR);
			return;
		}
		photoUploadFinished = false;
		// The flag and count change before the upload starts, so submit code sees
		// photoUploadFinished as false right away.
		pendingPhotoUploads++;
		upload(path, true, new UploadSuccessCallback() {
			@Override
			public void onSuccess(String localPath, String fileUrl) {
				photoUrlBuffer.append(fileUrl).append(FileDownloader.SEPARATOR);
				pendingPhotoUploads--;
				// For example, with two uploads pending, the first success leaves the count at 1
				// and the flag false, and the second brings it to 0 and sets the flag true. URLs
				// are appended in completion order, not in pick order.
				photoUploadFinished = pendingPhotoUploads == 0;
			}
		});
	}

	/**
	 * 附件栏加一项；kind 为 "attachPathUrl" 的是服务器上已有的附件（调用方已记入已上传），
	 * 其它为本地文件，先上传
	 */
	protected void addAttachmentItem(PhotoDragGridView grid, String path, String size, String kind) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("attachPath", path);
		item.put("attachSize", size);
		// Every call adds a new item, so adding the same path twice lists it twice.
		attachmentItems.add(item);
		List<String> paths = new ArrayList<String>();
		for (HashMap<String, String> attach : attachmentItems) {
			paths.add(attach.get("attachPath"));
		}
		showPaths(grid, paths);
		// Attachments already on the server are only listed, while local ones are uploaded and
		// their URL is stored under the local path once the upload succeeds.
		if (!"attachPathUrl".equals(kind)) {
			upload(path, false, new UploadSuccessCallback() {
				@Override
				public void onSuccess(String localPath, String fileUrl) {
					uploadedAttachmentUrls.put(localPath, fileUrl);
				}
			});
		}
	}

	protected void addAttachItem(PhotoDragGridView grid, String path, String size, String kind) {
		addAttachmentItem(grid, path, size, kind);
	}

	/** 语音栏加一项（服务器上已有的语音，调用方已记入已上传） */
	protected void addVoiceItem(PhotoDragGridView grid, String path, String duration, String kind) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("voicePath", path);
		item.put("voiceTime", duration);
		voiceItems.add(item);
		List<String> paths = new ArrayList<String>();
		for (HashMap<String, String> voice : voiceItems) {
			paths.add(voice.get("voicePath"));
		}
		// Voice items are only listed; nothing is uploaded here.
		showPaths(grid, paths);
	}

	private void upload(String path, final boolean isPhoto, UploadSuccessCallback successCallback) {
		FileDownloader.upload(this, path, successCallback, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (isPhoto) {
					// Only a photo failure lowers the pending count, and the flag is then
					// recomputed from that count.
					pendingPhotoUploads--;
				}
				photoUploadFinished = pendingPhotoUploads == 0;
				ToastUtils.showToast(WorkBaseActivity.this, LocaleStrings.get("requestDataFailed"));
			}
		}, new DownloadProgressCallback() {
			@Override
			public void onProgress(int finishedBytes, int totalBytes) {
				// Progress from any upload, photo or attachment, drives the single progress bar.
				updateProgress(finishedBytes, totalBytes);
			}
		}, isPhoto, new File(path).length(), -1);
	}

	/** 在图片或附件栏中列出选中的文件名 */
	private void showPaths(PhotoDragGridView grid, final List<String> paths) {
		// A null grid means the subclass shows no such column, but the caller has already recorded
		// the item.
		if (grid == null) {
			return;
		}
		grid.setVisibility(View.VISIBLE);
		// Each call sets a new adapter over the given list, replacing the previous one.
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public Object getItem(int position) {
				return paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused only if it is a TextView, and each cell shows only the
				// file name.
				TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
				view.setText(new File(paths.get(position)).getName());
				return view;
			}
		});
	}
}
