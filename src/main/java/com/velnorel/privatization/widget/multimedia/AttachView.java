/*
 * One attachment row: a single-line name that takes the spare width, then a size label, with a
 * type icon in front and a delete label at the end each created on first request. The URL and size
 * are stored for callers and turned into text when set; the name comes from FileCache.getFileName
 * unless setFileName replaces it afterwards. The static helpers format byte counts and pick an
 * icon string by extension for use with setFileIcon.
 */
package com.velnorel.privatization.widget.multimedia;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.utils.FileCache;

/**
 * 一个附件：文件名与大小，点击时由调用方按附件地址下载打开
 */
public class AttachView extends LinearLayout {

	private String attachUrl;
	private long fileSize;
	private TextView nameView;
	private TextView sizeView;

	public AttachView(Context context) {
		super(context);
		init(context);
	}

	public AttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		nameView = new TextView(context);
		nameView.setSingleLine(true);
		// Width 0 with weight 1 lets the name fill whatever the size label leaves, cut off on a
		// single line.
		nameView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		sizeView = new TextView(context);
		addView(nameView);
		addView(sizeView);
	}

	public String getAttachUrl() {
		return attachUrl;
	}

	/**
	 * 附件地址，显示其文件名
	 */
	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
		// A null URL shows an empty name without calling FileCache.
		nameView.setText(attachUrl == null ? "" : FileCache.getFileName(attachUrl));
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
		sizeView.setText(formatSize(fileSize));
	}

	/**
	 * 字节数的可读形式：B、K、M
	 */
	public static String formatSize(long size) {
		// 512 gives 512B, 1536 gives 1.5K, 3145728 gives 3.0M; anything from 1 MB up stays in M,
		// so 2 GB shows as 2048.0M. String.format uses the default locale, so the decimal mark may
		// be a comma.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1fK", size / 1024f);
		}
		return String.format("%.1fM", size / 1024f / 1024f);
	}

	/** 显示的文件名（默认取附件地址的最后一段） */
	public void setFileName(String fileName) {
		nameView.setText(fileName);
	}

	private TextView iconView;
	private TextView deleteView;

	/** 文件类型的图标字（图片、文档、其它） */
	public static String getFileIcon(String fileName) {
		// Lower-casing makes the match case-blind, so PHOTO.JPG counts as an image; null matches
		// no extension and gets the last icon.
		String name = fileName == null ? "" : fileName.toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
			return "\ue3f4";
		} else if (name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".pdf") || name.endsWith(".txt")
				|| name.endsWith(".xls") || name.endsWith(".xlsx")) {
			return "\ue873";
		}
		return "\ue226";
	}

	/** 文件名前的类型图标 */
	public void setFileIcon(String icon) {
		// Created once and inserted at index 0 so it sits before the name; later calls only change
		// its text.
		if (iconView == null) {
			iconView = new TextView(getContext());
			addView(iconView, 0);
		}
		iconView.setText(icon);
	}

	/** 显示删除按钮，点击时交给 listener */
	public void setDeleteOnClickListener(View.OnClickListener listener) {
		// Going through setDeleteVisible first makes sure the label exists before the listener is
		// attached.
		setDeleteVisible(true);
		deleteView.setOnClickListener(listener);
	}

	public void setDeleteVisible(boolean visible) {
		// Created on first use and appended last, so it follows the size label; GONE rather than
		// INVISIBLE means a hidden label takes no space.
		if (deleteView == null) {
			deleteView = new TextView(getContext());
			deleteView.setText("\u00d7");
			addView(deleteView);
		}
		deleteView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
