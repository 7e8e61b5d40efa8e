/*
 * Reuses the storage browser to pick a folder and adds a "save to here" button. The button
 * downloads the file named by the intent into the folder being shown. A loading dialog covers the
 * download; success shows a toast and closes, and failure shows a toast and leaves the screen open
 * so another folder or a retry is possible.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import org.apache.http.Header;

/**
 * 选择下载文件的保存目录：浏览存储上的目录，"保存到此处"把"downloadFileUrl"下载为"fileName"
 */
public class FileFragmentDownloadFolderListActivity extends StorageBrowserActivity {

	private String downloadFileUrl;
	private String fileName;
	private String fileType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here and used by every press of the save button.
		downloadFileUrl = getIntent().getStringExtra("downloadFileUrl");
		fileName = getIntent().getStringExtra("fileName");
		fileType = getIntent().getStringExtra("fileType");
	}

	@Override
	protected boolean listsFiles() {
		return false;
	}

	@Override
	protected void addBottomViews(LinearLayout root) {
		Button saveBtn = new Button(this);
		saveBtn.setId(android.R.id.button1);
		saveBtn.setText(LocaleStrings.getString("saveToHere"));
		root.addView(saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
	}

	private void download() {
		DialogUtils2.createLoadingDialog(this).show();
		// Saves into the folder the browser is showing now, under the name from the intent; the
		// flag before the path is true only when fileType is exactly photo, and a missing type
		// gives false.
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
