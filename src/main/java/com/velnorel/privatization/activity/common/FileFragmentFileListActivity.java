/*
 * Uploads a tapped storage file as a Document record in the "folderId" folder and finishes with
 * result 2007; the browsing comes from the shared storage browser.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;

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
		Map<String, String> data = new HashMap<String, String>();
		data.put("folderId", folderId);
		// The prefix "document" makes the upload add documentFileName, documentFileUrl,
		// documentFileSize and documentType next to folderId.
		uploadAsRecord(f, "Document", "document", data, RESULT_UPLOADED);
	}
}
