/*
 * Keeps files under a crm folder in the app's files directory, with one subfolder per tag. It maps
 * a file address to a file name, so the same address always lands on the same path. Folders are
 * created on demand by getRootPath and getDir, which every path method goes through.
 */
package com.velnorel.privatization.utils;

import com.velnorel.privatization.activity.WiseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 本地文件缓存：按标签（tempVoice、tempPhoto、tempAttachment、userDownload ...）分目录，
 * 文件名由文件地址得出，同一地址下载一次后即可从缓存读取
 */
public class FileCache {

	/**
	 * 缓存根目录
	 */
	public static String getRootPath() {
		File root = new File(WiseApplication.getInstance().getFilesDir(), "crm");
		if (!root.exists()) {
			root.mkdirs();
		}
		return root.getAbsolutePath();
	}

	/**
	 * 某个标签的缓存目录，不存在时创建
	 */
	public static File getDir(String tag) {
		File dir = new File(getRootPath(), tag);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 地址对应的本地文件名：取地址最后一段，去掉参数
	 */
	public static String getFileName(String url) {
		// Example: the query value fileUrl=upload/a.png&sessionId=x gives upload/a.png, then its
		// last segment, a.png. The value is used as it appears and is not URL-decoded.
		String name = url;
		int q = name.indexOf('?');
		if (q >= 0) {
			String query = name.substring(q + 1);
			name = name.substring(0, q);
			// 下载地址以参数带出文件地址时，取参数中的文件名
			int p = query.indexOf("fileUrl=");
			if (p >= 0) {
				name = query.substring(p + "fileUrl=".length());
				int amp = name.indexOf('&');
				if (amp >= 0) {
					name = name.substring(0, amp);
				}
			}
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		// An address ending in a slash leaves no name, so the address's hash code is used instead.
		return name.length() == 0 ? String.valueOf(url.hashCode()) : name;
	}

	/**
	 * 地址在某个标签下的缓存位置（不论是否已下载）
	 */
	public static File getCacheFile(String tag, String url) {
		return new File(getDir(tag), getFileName(url));
	}

	/**
	 * 已缓存文件的路径，没有缓存时返回null
	 */
	public static String getCachedFilePath(String tag, String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		File f = getCacheFile(tag, url);
		// An empty file counts as not cached.
		return f.exists() && f.length() > 0 ? f.getAbsolutePath() : null;
	}

	public static String getCachedFile(String tag, String url) {
		return getCachedFilePath(tag, url);
	}

	public static String getCachedPath(String tag, String url) {
		return getCachedFilePath(tag, url);
	}

	public static String getLocalFilePath(String tag, String url) {
		return getCachedFilePath(tag, url);
	}

	public static String get(String tag, String url) {
		return getCachedFilePath(tag, url);
	}

	/**
	 * 把内容保存到标签目录下的某个文件，返回其路径
	 */
	public static String saveFile(String tag, String fileName, byte[] data) throws IOException {
		// An existing file with the same name is overwritten.
		File f = new File(getDir(tag), fileName);
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return f.getAbsolutePath();
	}

	public static String saveFile(String tag, String fileName, String content) {
		try {
			// Writes UTF-8 bytes. On failure the error is logged and null is returned instead of
			// an exception.
			return saveFile(tag, fileName, content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogUtils.error("FileCache", e.toString());
			return null;
		}
	}
}
