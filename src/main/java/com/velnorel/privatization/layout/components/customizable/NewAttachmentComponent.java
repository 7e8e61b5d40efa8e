/*
 * Edits a field whose value lists attached files. Each added file becomes a row showing its name,
 * and its key is appended to attachmentBuffer, which getValue returns as the saved value. Local
 * files are uploaded through FileDownloader first and join the buffer only when the upload
 * succeeds. setValue rebuilds the list and the buffer from a saved value.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.UploadSuccessCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * A list of attached files. A local file is uploaded when added; the saved value is the uploaded
 * file keys, each followed by ATTACHMENT_SEPARATOR.
 */
public class NewAttachmentComponent extends NewBaseLayoutComponent {

	private StringBuffer attachmentBuffer = new StringBuffer();
	private List<String> attachmentList = new ArrayList<String>();
	private LinearLayout _attachmentListLay;
	private ImageView _attachmentAddImg;
	private String _recordId;

	public NewAttachmentComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_picture_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_picture_view_label_tv);

		_attachmentListLay = new LinearLayout(context);
		_attachmentListLay.setOrientation(LinearLayout.VERTICAL);
		_attachmentAddImg = new ImageView(context);
		_attachmentAddImg.setImageResource(R.drawable.a_generic_button_add);
		// Read-only pages get no add button; the list still shows any files given through
		// setValue.
		if (_readonlyStatus) {
			_attachmentAddImg.setVisibility(View.GONE);
		}
		_layout.addView(_attachmentListLay);
		_layout.addView(_attachmentAddImg);
	}

	/**
	 * Adds one file: "localFilePath" is uploaded first, "fileUri" is an already uploaded key.
	 */
	public void addAttachToContainer(final String path, String fileSize, String type) {
		if ("localFilePath".equals(type)) {
			// The path is listed at once, while the upload runs; the failure callback removes it
			// again.
			attachmentList.add(path);
			FileDownloader.uploadFile(_context, path, new UploadSuccessCallback() {
				@Override
				public void onSuccess(String statusText, String url) {
					// On success the url passed to onSuccess, not the local path, goes into the
					// buffer, while the row shows the local file's name; the field is then marked
					// changed.
					appendAttachment(url, new File(path).getName());
					setIsChangeValue(true);
				}
			}, new DownloadFailureCallback() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					attachmentList.remove(path);
					ToastUtils.showToast(_context, LocaleStrings.getString("uploadFail"));
				}
			}, new DownloadProgressCallback() {
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
				}
			}, Boolean.TRUE, Integer.parseInt(fileSize), -1);
		} else {
			// An already uploaded key is added without marking the field changed.
			attachmentList.add(path);
			appendAttachment(path, new File(path).getName());
		}
	}

	private void appendAttachment(String key, String name) {
		// Every key is followed by the separator, so two files give key1, separator, key2,
		// separator, ending with a trailing separator.
		attachmentBuffer.append(key).append(FileDownloader.ATTACHMENT_SEPARATOR);
		TextView item = new TextView(_context);
		item.setText(name);
		_attachmentListLay.addView(item);
	}

	/**
	 * Returns the live buffer; setValue replaces it with a new one, so a reference taken before
	 * that call no longer tracks the value.
	 */
	public StringBuffer getInitAttachmentBuffter() {
		return attachmentBuffer;
	}

	public List<String> getInitAttachmentList() {
		return attachmentList;
	}

	public ImageView getAttachmentAddImg() {
		return _attachmentAddImg;
	}

	public String getLookupEntity() {
		return _entityName;
	}

	/**
	 * Remembers which record (or, from a draft, which value) the files belong to.
	 */
	public void setIdValue(String idValue, boolean fromDraft) {
		_recordId = idValue;
	}

	@Override
	public void setHint(String hint) {
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public String getValue() {
		return attachmentBuffer.toString();
	}

	/**
	 * Shows the saved file keys as the list.
	 */
	@Override
	public void setValue(String value) {
		// An empty or null value leaves the current files in place rather than clearing them.
		if (value == null || "".equals(value)) {
			return;
		}
		attachmentBuffer = new StringBuffer();
		attachmentList.clear();
		_attachmentListLay.removeAllViews();
		for (String key : value.split(FileDownloader.ATTACHMENT_SEPARATOR)) {
			// Empty pieces, such as those from doubled separators, are skipped so they do not
			// become blank rows.
			if (!"".equals(key)) {
				attachmentList.add(key);
				appendAttachment(key, new File(key).getName());
			}
		}
	}
}
