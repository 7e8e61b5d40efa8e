package com.velnorel.privatization.activity.common;

import android.os.Bundle;

import com.loopj.android.http.RequestParams;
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
import java.util.HashMap;
import java.util.Map;

/**
 * 选择手机上的文件上传到资料库的某个目录（"folderId"）：浏览存储目录，点击文件即上传，
 * 上传后在该目录下建立文件记录，以结果码2007返回
 */
public class FileFragmentFileListActivity extends StorageBrowserActivity {

	/** 上传完成后返回给资料库页面的结果码 */
	public static final int RESULT_UPLOADED = 2007;

	private String folderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folderId = getIntent().getStringExtra("folderId");
	}

	@Override
	protected boolean listsFiles() {
		return true;
	}

	@Override
	protected void onFileClick(File f) {
		upload(f);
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
