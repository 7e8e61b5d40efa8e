/*
 * Shared base for screens that browse device storage from the external storage root. showDir fills
 * files and the adapter in step, with a null entry for a back row. A tap on that row goes to the
 * parent, a tap on a folder opens it, and a tap on a file calls onFileClick. Subclasses decide
 * through listsFiles whether files are listed and may add views below the list. uploadAsRecord
 * uploads a file, then createRecord posts a record with the file's fields and finishes with the
 * given result code.
 */
package com.velnorel.privatization.activity.common;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.UploadSuccessCallback;

import org.apache.http.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 浏览手机存储上的目录（从存储根目录起，可返回上一级）；选下载的保存目录、选要上传的文件共用。
 * 选中的文件可上传并记为一条记录（资料库的文件、记录的附件）
 */
public abstract class StorageBrowserActivity extends BaseActivity {

	/**
	 * The folder shown now; the back row moves to its parent.
	 */
	File currentDir;
	/** 列表各行对应的目录或文件；"返回上一级"一行为null */
	private final List<File> files = new ArrayList<File>();
	/**
	 * Holds the labels, index for index with files.
	 */
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	/** 是否也列出文件（否则只列目录） */
	protected abstract boolean listsFiles();

	/** 点中一个文件 */
	protected void onFileClick(File f) {
	}

	/** 在列表下方另加的视图 */
	protected void addBottomViews(LinearLayout root) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		pathView = new TextView(this);
		pathView.setPadding(16, 16, 16, 16);
		root.addView(pathView);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// Called before setContentView, so subclass views are laid out below the weighted list.
		addBottomViews(root);
		setContentView(root);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f == null) {
					// The back row is added only when a parent exists, so getParentFile is not
					// null here.
					showDir(currentDir.getParentFile());
				} else if (f.isDirectory()) {
					showDir(f);
				} else {
					onFileClick(f);
				}
			}
		});
		// Browsing starts at the external storage root.
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		adapter.clear();
		// No back row at the storage root or at a filesystem root, so this list never climbs above
		// the storage root.
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
			files.add(null);
			adapter.add(LocaleStrings.getString("returnToThePreviousDirectory"));
		}
		// listFiles returns null for an unreadable folder, which leaves only the back row.
		File[] list = dir.listFiles();
		if (list != null) {
			// Sorted by File's natural order, that is by path name; hidden entries are skipped,
			// only folders remain when listsFiles is false, and folders get a trailing "/".
			Arrays.sort(list);
			for (File f : list) {
				if (!f.isHidden() && (f.isDirectory() || listsFiles())) {
					files.add(f);
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
	}

	/**
	 * 上传文件（空文件不传），再在 entityName 下建立记录：data 的 prefix + FileName/FileUrl/FileSize/Type
	 * 字段由文件补上；建好后以 resultCode 返回
	 */
	protected void uploadAsRecord(final File f, final String entityName, final String prefix,
			final Map<String, String> data, final int resultCode) {
		// A zero-length file, or a missing one since its length is then 0, only shows a toast.
		if (f.length() == 0) {
			ToastUtils.showToast(this, LocaleStrings.getString("notUploadEmptyFile"));
			return;
		}
		DialogUtils2.createLoadingDialog(this).show();
		FileDownloader.upload(this, f.getAbsolutePath(), new UploadSuccessCallback() {
			@Override
			public void onSuccess(String localPath, String fileUrl) {
				// With prefix "document" this adds documentFileName, documentFileUrl,
				// documentFileSize and documentType, where the type is "photo" for an image/ MIME
				// type and "file" otherwise.
				data.put(prefix + "FileName", f.getName());
				data.put(prefix + "FileUrl", fileUrl);
				data.put(prefix + "FileSize", String.valueOf(f.length()));
				data.put(prefix + "Type", FileOpener.getMimeType(f).startsWith("image/") ? "photo" : "file");
				createRecord(entityName, data, resultCode);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On upload failure the dialog closes here; on success it stays open until
				// createRecord's reply.
				DialogUtils2.dismissLoadingDialog();
				ToastUtils.showToast(StorageBrowserActivity.this, LocaleStrings.getString("uploadFail"));
			}
		}, null, false, f.length(), -1);
	}

	private void createRecord(String entityName, Map<String, String> data, final int resultCode) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityData", JsonUtils.toJson(data));
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DialogUtils2.dismissLoadingDialog();
				// A non-JSON or error reply shows the server message or the "uploadFail" text and
				// keeps the screen open.
				if (!JsonUtils.isJson(response) || JsonUtils.hasError(response)) {
					ToastUtils.showToast(StorageBrowserActivity.this,
							JsonUtils.getErrorMessage(response, LocaleStrings.getString("uploadFail")));
					return;
				}
				ToastUtils.showToast(StorageBrowserActivity.this, LocaleStrings.getString("uploadSuccess"));
				// Success returns resultCode with no data intent.
				setResult(resultCode);
				finish();
			}
		});
	}
}
