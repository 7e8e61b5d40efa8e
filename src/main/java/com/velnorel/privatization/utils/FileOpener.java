/*
 * Opens a local file in another app by sending an ACTION_VIEW intent, with the type guessed from
 * the file extension. open checks the file first, then builds and sends the intent. It reports a
 * missing file or a missing viewer with an optional toast and a false return.
 */
package com.velnorel.privatization.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * 按文件类型用系统中能查看它的应用打开一个已下载的文件（ACTION_VIEW）
 */
public class FileOpener {

	/**
	 * Used only when open is given a null context.
	 */
	private Context context;

	public FileOpener(Context context) {
		this.context = context;
	}

	/**
	 * 文件存在且是普通文件时才可打开
	 */
	public static boolean isOpenable(Context context, File f) {
		// Requires a readable regular file; directories and null fail.
		return f != null && f.isFile() && f.canRead();
	}

	/**
	 * 扩展名对应的媒体类型，未知时为通配类型
	 */
	public static String getMimeType(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "*/*";
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
			return "image/*";
		} else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("wma") || ext.equals("aac") || ext.equals("amr")) {
			return "audio/*";
		} else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("rmvb") || ext.equals("rm") || ext.equals("avi")) {
			return "video/*";
		} else if (ext.equals("pdf")) {
			return "application/pdf";
		} else if (ext.equals("doc") || ext.equals("docx")) {
			// Old and new Office extensions share one type per family; for example, docx also maps
			// to application/msword.
			return "application/msword";
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			return "application/vnd.ms-excel";
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			return "application/vnd.ms-powerpoint";
		} else if (ext.equals("txt") || ext.equals("log") || ext.equals("csv")) {
			return "text/plain";
		} else if (ext.equals("html") || ext.equals("htm")) {
			return "text/html";
		} else if (ext.equals("zip") || ext.equals("rar")) {
			return "application/zip";
		} else if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return "*/*";
	}

	/**
	 * 把文件与其类型放进查看的Intent
	 */
	public static void setIntentDataAndType(Intent intent, File f, String type) {
		// Uri.fromFile gives a file-scheme Uri that points at the file's absolute path.
		intent.setDataAndType(Uri.fromFile(f), type);
	}

	/**
	 * 打开文件
	 *
	 * @param showNotice 文件不存在或没有能打开它的应用时是否提示
	 * @return 是否已交给查看的应用
	 */
	public boolean open(Context context, String filePath, boolean showNotice) {
		if (context == null) {
			context = this.context;
		}
		File f = filePath == null ? null : new File(filePath);
		if (!isOpenable(context, f)) {
			if (showNotice) {
				ToastUtils.showToast(context, LocaleStrings.getString("fileNotExist"));
			}
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets a non-Activity context, such as the application, start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		setIntentDataAndType(intent, f, getMimeType(f));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			if (showNotice) {
				ToastUtils.showToast(context, LocaleStrings.getString("noAppToOpenFile"));
			}
			return false;
		}
	}

	public boolean openFile(Context context, String filePath, boolean showNotice) {
		return open(context, filePath, showNotice);
	}
}
