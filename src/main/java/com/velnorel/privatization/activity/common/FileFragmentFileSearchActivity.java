/*
 * Searches library files or attachments by name on the server, then downloads and opens a tapped
 * hit. The "entity" extra picks the mode once in onCreate. The search button calls search, whose
 * response refills results and the adapter in the same order, so one list position indexes both. A
 * tap reads that row's file URL from results and hands it to downloadAndOpen, which shows a
 * loading dialog until the download succeeds or fails.
 */
package com.velnorel.privatization.activity.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按文件名搜索资料库的文件（"entity"为附件页签名称时搜索附件），点击结果下载并打开
 */
public class FileFragmentFileSearchActivity extends BaseActivity {

	private EditText searchBox;
	private ArrayAdapter<String> adapter;
	/**
	 * Raw rows of the last search, parallel to the adapter's labels; cleared and refilled on each
	 * successful response.
	 */
	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	/**
	 * True when the "entity" extra equals the localized "attachment" string; it picks the entity
	 * name, the field list and which URL a tap downloads.
	 */
	private boolean searchAttachments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String entity = getIntent().getStringExtra("entity");
		searchAttachments = LocaleStrings.getString("attachment").equals(entity);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		LinearLayout bar = new LinearLayout(this);
		searchBox = new EditText(this);
		searchBox.setId(android.R.id.edit);
		searchBox.setSingleLine(true);
		searchBox.setHint(LocaleStrings.getString("search") + " " + (entity == null ? "" : entity));
		bar.addView(searchBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button searchBtn = new Button(this);
		searchBtn.setId(android.R.id.button1);
		searchBtn.setText(LocaleStrings.getString("search"));
		bar.addView(searchBtn);
		root.addView(bar);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		TextView empty = new TextView(this);
		empty.setText(LocaleStrings.getString("temporarilyNoData"));
		// The empty text sits above the weighted list and is set as its empty view, so it shows
		// while the adapter holds no rows.
		root.addView(empty);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setEmptyView(empty);
		setContentView(root);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are trimmed, so a query of only spaces counts as
				// empty.
				search(searchBox.getText().toString().trim());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> row = results.get(position);
				downloadAndOpen(row.get(searchAttachments ? "attachmentFileUrl" : "documentFileUrl"));
			}
		});
	}

	private void search(String keyword) {
		// An empty keyword shows a prompt and sends no request.
		if (keyword.length() == 0) {
			ToastUtils.showToast(this, LocaleStrings.getString("pleaseInputSearchContent"));
			return;
		}
		RequestParams params = new RequestParams();
		// Only the first 50 matches are requested, starting at row 0.
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		String nameField = searchAttachments ? "attachmentFileName" : "documentFileName";
		if (searchAttachments) {
			params.put("entityName", "Attachment");
			params.put("fieldNames", "attachmentId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize");
		} else {
			params.put("entityName", "Document");
			params.put("fieldNames", "documentId@@@documentFileName@@@documentFileUrl@@@documentFileSize@@@folderId");
		}
		// Quotes are doubled and %% gives a literal %, so for keyword O'Brien in document mode the
		// criteria is: documentFileName like '%O''Brien%' order by documentFileName.
		params.put("criteria", String.format("%s like '%%%s%%' order by %s", nameField, keyword.replace("'", "''"),
				nameField));
		// Copied into a final local so the anonymous handler can read it.
		final String labelField = nameField;
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				// Non-JSON replies and server errors each show a toast and leave the previous
				// results on screen.
				if (!JsonUtils.isJson(result)) {
					ToastUtils.showToast(FileFragmentFileSearchActivity.this, LocaleStrings.getString("requestDataFailed"));
					return;
				}
				if (JsonUtils.hasError(result)) {
					ToastUtils.showToast(FileFragmentFileSearchActivity.this, JsonUtils.getErrorMessage(result));
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtils.parseListViewEntity(result);
				results.clear();
				results.addAll(entity.getData());
				adapter.clear();
				// Each label is the row's file-name field, the same field the server sorts by.
				for (Map<String, String> row : results) {
					adapter.add(row.get(labelField));
				}
			}
		});
	}

	private void downloadAndOpen(String fileUrl) {
		// The dialog from createLoadingDialog is closed by dismissLoadingDialog in both callbacks.
		DialogUtils2.createLoadingDialog(this).show();
		// Saves the download under the name "tempAttachment", then opens the saved path with
		// FileOpener; a failure only shows the "fileLoadFailed" toast.
		FileDownloader.download(this, fileUrl, "tempAttachment", null, new DownloadSuccessCallback() {
			@Override
			public void onSuccess(byte[] data, String filePath) {
				DialogUtils2.dismissLoadingDialog();
				new FileOpener(FileFragmentFileSearchActivity.this).open(FileFragmentFileSearchActivity.this, filePath, true);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils2.dismissLoadingDialog();
				ToastUtils.showToast(FileFragmentFileSearchActivity.this, LocaleStrings.getString("fileLoadFailed"));
			}
		}, null, false, null);
	}
}
