package com.velnorel.privatization.activity.common;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import org.apache.http.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择下载文件的保存目录：浏览存储上的目录，"保存到此处"把"downloadFileUrl"下载为"fileName"
 */
public class FileFragmentDownloadFolderListActivity extends BaseActivity {

	private File currentDir;
	private final List<File> dirs = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;
	private String downloadFileUrl;
	private String fileName;
	private String fileType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadFileUrl = getIntent().getStringExtra("downloadFileUrl");
		fileName = getIntent().getStringExtra("fileName");
		fileType = getIntent().getStringExtra("fileType");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		pathView = new TextView(this);
		pathView.setPadding(16, 16, 16, 16);
		root.addView(pathView);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button saveBtn = new Button(this);
		saveBtn.setId(android.R.id.button1);
		saveBtn.setText(LocaleStrings.getString("saveToHere"));
		root.addView(saveBtn);
		setContentView(root);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = dirs.get(position);
				showDir(f == null ? currentDir.getParentFile() : f);
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		dirs.clear();
		adapter.clear();
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
			dirs.add(null);
			adapter.add(LocaleStrings.getString("returnToThePreviousDirectory"));
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory() && !f.isHidden()) {
					dirs.add(f);
					adapter.add(f.getName() + "/");
				}
			}
		}
	}

	private void download() {
		DialogUtils2.createLoadingDialog(this).show();
		FileDownloader.download(this, downloadFileUrl, "userDownload", fileName, new DownloadSuccessCallback() {
			@Override
			public void onSuccess(byte[] data, String filePath) {
				DialogUtils2.dismissLoadingDialog();
				ToastUtils.showToast(FileFragmentDownloadFolderListActivity.this,
						LocaleStrings.getString("fileDownloadSuccess"));
				finish();
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils2.dismissLoadingDialog();
				ToastUtils.showToast(FileFragmentDownloadFolderListActivity.this,
						LocaleStrings.getString("fileDownloadFail"));
			}
		}, null, "photo".equals(fileType), currentDir.getAbsolutePath());
	}
}
