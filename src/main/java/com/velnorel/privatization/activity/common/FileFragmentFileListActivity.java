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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择手机上的文件上传到资料库的某个目录（"folderId"）：浏览存储目录，点击文件即上传，
 * 上传后在该目录下建立文件记录，以结果码2007返回
 */
public class FileFragmentFileListActivity extends BaseActivity {

	/** 上传完成后返回给资料库页面的结果码 */
	public static final int RESULT_UPLOADED = 2007;

	private String folderId;
	private File currentDir;
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folderId = getIntent().getStringExtra("folderId");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		pathView = new TextView(this);
		pathView.setPadding(16, 16, 16, 16);
		root.addView(pathView);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f == null) {
					showDir(currentDir.getParentFile());
				} else if (f.isDirectory()) {
					showDir(f);
				} else {
					upload(f);
				}
			}
		});
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		adapter.clear();
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
			files.add(null);
			adapter.add(LocaleStrings.getString("returnToThePreviousDirectory"));
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (!f.isHidden()) {
					files.add(f);
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
	}

	private void upload(final File f) {
		if (f.length() == 0) {
			ToastUtils.showToast(this, LocaleStrings.getString("notUploadEmptyFile"));
			return;
		}
		DialogUtils2.createLoadingDialog(this).show();
		FileDownloader.upload(this, f.getAbsolutePath(), new UploadSuccessCallback() {
			@Override
			public void onSuccess(String localPath, String fileUrl) {
				createDocument(f, fileUrl);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils2.dismissLoadingDialog();
				ToastUtils.showToast(FileFragmentFileListActivity.this, LocaleStrings.getString("uploadFail"));
			}
		}, null, false, f.length(), -1);
	}

	/**
	 * 在目录下建立上传文件的记录
	 */
	private void createDocument(File f, String fileUrl) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("documentFileName", f.getName());
		data.put("documentFileUrl", fileUrl);
		data.put("documentFileSize", String.valueOf(f.length()));
		data.put("documentType", FileOpener.getMimeType(f).startsWith("image/") ? "photo" : "file");
		data.put("folderId", folderId);
		RequestParams params = new RequestParams();
		params.put("entityName", "Document");
		params.put("entityData", JsonUtils.toJson(data));
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DialogUtils2.dismissLoadingDialog();
				if (!JsonUtils.isJson(response) || JsonUtils.hasError(response)) {
					ToastUtils.showToast(FileFragmentFileListActivity.this,
							JsonUtils.getErrorMessage(response, LocaleStrings.getString("uploadFail")));
					return;
				}
				ToastUtils.showToast(FileFragmentFileListActivity.this, LocaleStrings.getString("uploadSuccess"));
				setResult(RESULT_UPLOADED);
				finish();
			}
		});
	}
}
