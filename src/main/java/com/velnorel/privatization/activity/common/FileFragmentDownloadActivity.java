/*
 * Downloads one file whose URL, name and type come from the launching intent. The save-to row
 * downloads into the "userDownload" location and reports progress, success or failure; if the file
 * is already cached under that tag, it only shows a toast and closes. The custom save-to text
 * instead passes the same details to FileFragmentDownloadFolderListActivity and closes this
 * screen.
 */
package com.velnorel.privatization.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;

import org.apache.http.Header;

public class FileFragmentDownloadActivity extends BaseActivity {
	private RelativeLayout saveToLayout;
	private TextView customSaveToText;
	private String downloadFileUrl;
	private String downloadFileName;
	private ProgressBar progressBar;
	private String downloadType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_fragment_download_activity);

		// The title bar is made fully transparent.
		titleBar.setBackgroundColor(Color.parseColor("#00000000"));

		saveToLayout = (RelativeLayout) findViewById(R.id.file_fragment_download_activity_saveto);
		customSaveToText = (TextView) findViewById(R.id.file_fragment_download_activity_custom_saveto);
		progressBar = (ProgressBar) findViewById(R.id.file_fragment_download_activity_progressbar);

		Intent intent = getIntent();
		// All three values are read from the extras, so the launching intent must provide them; a
		// missing "type" makes the equals call in the click handler throw.
		downloadFileUrl = intent.getExtras().getString("downloadFileUrl");
		downloadFileName = intent.getExtras().getString("downloadFileName");
		downloadType = intent.getExtras().getString("type");

		saveToLayout.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SdCardPath")
			@Override
			public void onClick(View v) {
				if (downloadType.equals("photo")) {
					// Only type "photo" sets the photo flag; every other type downloads as a plain
					// file.
					downloadFile("userDownload", downloadFileUrl, true);
				} else {
					downloadFile("userDownload", downloadFileUrl, false);
				}
			}
		});

		customSaveToText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FileFragmentDownloadActivity.this,
						FileFragmentDownloadFolderListActivity.class);
				intent.putExtra("downloadFileUrl", downloadFileUrl);
				// The folder list screen reads these under different keys than this screen:
				// "fileName" and "fileType" instead of "downloadFileName" and "type".
				intent.putExtra("fileName", downloadFileName);
				intent.putExtra("fileType", downloadType);
				startActivity(intent);

				finish();
			}
		});

	}

	/**
	 * Skips the download when FileCache already holds an entry for this tag and URL, and otherwise
	 * starts FileDownloader with success, failure and progress callbacks.
	 */
	private void downloadFile(String tag, String downloadFileUrl, Boolean isPhoto) {
		// 判断文件是否存在
		if (FileCache.getCachedFile(tag, downloadFileUrl) == null) {
			DialogUtils2.createLoadingDialog(this).show();

			FileDownloader.download(this, downloadFileUrl, tag, null,
					new DownloadSuccessCallback() {

						@Override
						public void onSuccess(byte[] data, String filePath) {
							DialogUtils2.dismissLoadingDialog();
							progressBar.setVisibility(View.GONE);
							Toast.makeText(
									FileFragmentDownloadActivity.this,
									LocaleStrings
											.getLocaleString("fileDownloadSuccess"),
									Toast.LENGTH_SHORT).show();
							// The screen closes only on success; after a failure it stays open so
							// the row can be tapped again.
							finish();
						}
					}, new DownloadFailureCallback() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorReponse, Throwable e) {
							DialogUtils2.dismissLoadingDialog();
							progressBar.setVisibility(View.GONE);

							Toast.makeText(
									FileFragmentDownloadActivity.this,
									LocaleStrings
											.getLocaleString("fileDownloadFail"),
									Toast.LENGTH_SHORT).show();
						}
					}, new DownloadProgressCallback() {

						@Override
						public void onProgress(int downloadFinishedByte,
								int totalByte) {
							// Multiplying as a long keeps large byte counts from overflowing
							// before the division; for example 512 of 2048 bytes gives 51200 /
							// 2048 = 25.
							int progress = (int) (downloadFinishedByte * 100L
									/ totalByte);
							// Passes the percentage as progress and the total byte count as max.
							updateProgress(progress, totalByte);

						}
					}, isPhoto, null);
		} else {
			Toast.makeText(this, LocaleStrings.getLocaleString("fileAlreadyExists"),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 更新进度
	 */
	public void updateProgress(int progress, int max) {

		// The bar is shown and updated only while the percentage is below the max argument, and
		// its scale is always fixed at 100.
		if (progress < max) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

}
