package com.velnorel.privatization.activity.common;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks a file of the device's storage to attach: folders open, a tapped file goes back with
 * result 1004 and its path ("filepath"). With attachParam "viewGraphAttach" the file is uploaded
 * as an attachment of the record "activityId" instead, and the screen goes back with result 1005.
 */
public class LocalFilesActivity extends StorageBrowserActivity {

	@Override
	protected boolean listsFiles() {
		return true;
	}

	@Override
	protected void onFileClick(File file) {
		if ("viewGraphAttach".equals(getIntent().getStringExtra("attachParam"))) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("objectId", getIntent().getStringExtra("activityId"));
			uploadAsRecord(file, "Attachment", "attachment", data, 1005);
		} else {
			Intent data = new Intent();
			data.putExtra("filepath", file.getAbsolutePath());
			setResult(1004, data);
			finish();
		}
	}
}
