/*
 * Moves files between the app and the server. Uploads go to the upload path and report the
 * server's file address. Downloads post a file address to the download path and write the bytes
 * into a FileCache tag folder or a given directory. The class also builds direct download and
 * thumbnail URLs that carry the session token, and it records that session parameter in crmParam.
 * Multi-value fields are joined with a comma, and location fields with $$. Results arrive
 * asynchronously through the callback interfaces, and any callback may be null.
 */
package com.velnorel.privatization.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.WiseApplication;

import org.apache.http.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * 与服务器之间的文件传输：上传（mobileFile/upload，返回文件地址）与按文件地址下载
 * （mobileFile/download），下载的文件存入FileCache对应标签的目录.
 * 多个文件地址、图片、位置等值在一个字段里以分隔符连接.
 */
public class FileDownloader {

	/** 多值字段（图片、附件、语音、菜单项 ...）的分隔符，非正则特殊字符，可直接用于split */
	public static final String SEPARATOR = ",";
	/**
	 * Every alias below holds the same comma string.
	 */
	public static final String SEPARATOR_REGEX = SEPARATOR;
	public static final String separator = SEPARATOR;
	public static final String PHOTO_SEPARATOR = SEPARATOR;
	public static final String PHOTO_SEPARATOR_REGEX = SEPARATOR;
	public static final String PHOTO_SPLIT_REGEX = SEPARATOR;
	public static final String PICTURE_SEPARATOR = SEPARATOR;
	public static final String pictureSeparator = SEPARATOR;
	public static final String ATTACHMENT_SEPARATOR = SEPARATOR;
	public static final String ATTACH_SEPARATOR = SEPARATOR;
	public static final String FILE_SEPARATOR = SEPARATOR;
	public static final String URL_SEPARATOR = SEPARATOR;
	public static final String ITEM_SEPARATOR = SEPARATOR;
	public static final String MULTI_VALUE_SEPARATOR = SEPARATOR;
	public static final String PATH_DELIMITER = SEPARATOR;
	public static final String SPLIT_SEPARATOR = SEPARATOR;
	public static final String splitSeparator = SEPARATOR;
	public static final String menuSeparator = SEPARATOR;
	/** 位置字段："地址$$x,y"：地址与坐标之间的分隔符（坐标本身含逗号）；split用LOCATION_SPLIT_REGEX */
	public static final String LOCATION_SEPARATOR = "$$";
	/**
	 * $ is a regex anchor, so split needs the escaped form:
	 * "addr$$x,y".split(LOCATION_SPLIT_REGEX) gives "addr" and "x,y".
	 */
	public static final String LOCATION_SPLIT_REGEX = "\\$\\$";
	public static final String LOCATION_JOIN_SEPARATOR = LOCATION_SEPARATOR;
	public static final String COORDINATE_SEPARATOR = LOCATION_SEPARATOR;
	/**
	 * Unlike the other location names, this one holds the escaped split pattern, not the join
	 * text.
	 */
	public static final String locationSeparator = LOCATION_SPLIT_REGEX;

	/** 上传、下载的服务器路径 */
	public static final String UPLOAD_PATH = "mobileFile/upload";
	public static final String DOWNLOAD_PATH = "mobileFile/download";

	/** 在线查看文件时带给服务器的会话参数，最近一次生成下载地址时更新 */
	public static String crmParam = "";

	/**
	 * 文件地址的完整下载地址（带会话参数），可交给图片加载等直接请求
	 */
	public static String buildDownloadUrl(String serverUrl, String token, String fileUrl) {
		// Absolute addresses are returned untouched and leave crmParam unchanged.
		if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
			return fileUrl;
		}
		// Only one trailing slash is removed.
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		// Overwritten on each call for a relative address, so crmParam reflects the last token
		// used. A null token gives an empty sessionId value.
		crmParam = "sessionId=" + (token == null ? "" : token);
		// Example: server S/, token T and fileUrl "a b.png" give
		// S/mobileFile/download?fileUrl=a+b.png&sessionId=T. fileUrl must not be null.
		return serverUrl + "/" + DOWNLOAD_PATH + "?fileUrl=" + encode(fileUrl) + "&" + crmParam;
	}

	/**
	 * 当前服务器上某个文件地址的完整下载地址
	 */
	public static String getDownloadUrl(String fileUrl) {
		return buildDownloadUrl(WiseApplication.getServerUrlCached(), WiseApplication.getSessionToken(), fileUrl);
	}

	/**
	 * 缩略图地址，size如"w50h50"
	 */
	public static String buildThumbnailUrl(String serverUrl, String token, String fileUrl, String size) {
		// size is appended as given, without encoding.
		return buildDownloadUrl(serverUrl, token, fileUrl) + "&size=" + size;
	}

	/**
	 * 公司文件中图片的缩略图地址，size如"w100h100"；没有图片时为空串
	 */
	public static String getImageUrl(String companyId, String companyName, String fileUrl, String size) {
		// A null or empty address gives an empty string rather than a request URL.
		if (fileUrl == null || fileUrl.length() == 0) {
			return "";
		}
		return buildThumbnailUrl(WiseApplication.getServerUrlCached(), WiseApplication.getSessionToken(), fileUrl, size);
	}

	public static String buildImageUrl(String companyId, String companyName, String fileUrl, String size) {
		return getImageUrl(companyId, companyName, fileUrl, size);
	}

	private static String encode(String s) {
		try {
			// Spaces become + and slashes become %2F. The catch covers
			// UnsupportedEncodingException, a subclass of IOException, and falls back to the raw
			// text.
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	/**
	 * 下载文件到缓存标签目录（或saveDir）下并回调
	 *
	 * @param url      服务器上的文件地址
	 * @param tag      缓存标签
	 * @param fileName 保存的文件名，null时由地址得出
	 * @param isPhoto  是否图片
	 * @param saveDir  保存目录，null时为缓存标签目录
	 */
	public static void download(final Context context, final String url, final String tag, final String fileName,
			final DownloadSuccessCallback successCallback, final DownloadFailureCallback failureCallback,
			final DownloadProgressCallback progressCallback, boolean isPhoto, final String saveDir) {
		RequestParams params = new RequestParams();
		params.put("fileUrl", url);
		params.put("isPhoto", String.valueOf(isPhoto));
		HttpUtils.post(DOWNLOAD_PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A missing body is treated as empty, so the write below still creates the file.
				if (responseBody == null) {
					responseBody = new byte[0];
				}
				String contentType = null;
				if (headers != null) {
					// If the header repeats, the last Content-Type wins.
					for (Header h : headers) {
						if ("Content-Type".equalsIgnoreCase(h.getName())) {
							contentType = h.getValue();
						}
					}
				}
				// 服务器以JSON回答错误（文件不存在、未登录 ...）
				if (contentType != null && contentType.startsWith("application/json")
						&& JsonUtils.hasError(new String(responseBody))) {
					// Routed through this handler's onFailure, so the error is logged before the
					// failure callback runs.
					onFailure(statusCode, headers, responseBody,
							new FileNotFoundException(JsonUtils.getErrorMessage(new String(responseBody))));
					return;
				}
				// saveDir takes priority over the tag folder. With saveDir and fileName both null,
				// the file lands exactly where FileCache.getCachedFilePath(tag, url) looks for it.
				File dir = saveDir != null ? new File(saveDir) : FileCache.getDir(tag);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File f = new File(dir, fileName != null ? fileName : FileCache.getFileName(url));
				try {
					// An existing file is overwritten.
					FileOutputStream out = new FileOutputStream(f);
					try {
						out.write(responseBody);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					// A failed write returns here, so the success callback does not fire for an
					// unwritten file.
					onFailure(statusCode, headers, responseBody, e);
					return;
				}
				if (successCallback != null) {
					successCallback.onSuccess(responseBody, f.getAbsolutePath());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogUtils.error("FileDownloader", "download failed: " + url + " " + error);
				if (failureCallback != null) {
					failureCallback.onFailure(statusCode, headers, responseBody, error);
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// A total of 0 or less means the size is unknown, and no progress is sent. The
				// long values are cast to int.
				if (progressCallback != null && totalSize > 0) {
					progressCallback.onProgress((int) bytesWritten, (int) totalSize);
				}
			}
		});
	}

	/**
	 * 把文件下载到缓存标签"cache"的目录，不需要回调
	 */
	public static void download(String url) {
		// Sends no callbacks; uses the "cache" tag and a name derived from the address.
		download(WiseApplication.getInstance(), url, "cache", null, null, null, null, false, null);
	}

	/**
	 * 上传本地文件，成功时回调本地路径与服务器返回的文件地址
	 *
	 * @param isPhoto  是否图片
	 * @param fileSize 文件大小
	 * @param extra    图片高度、语音时长等附加值，没有时为-1
	 */
	public static void upload(Context context, final String filePath, final UploadSuccessCallback successCallback,
			final DownloadFailureCallback failureCallback, final DownloadProgressCallback progressCallback,
			boolean isPhoto, long fileSize, int extra) {
		RequestParams params = new RequestParams();
		try {
			// A missing file fails at once, before any request, with status 0 and null headers and
			// body.
			params.put("file", new File(filePath));
		} catch (FileNotFoundException e) {
			if (failureCallback != null) {
				failureCallback.onFailure(0, null, null, e);
			}
			return;
		}
		params.put("isPhoto", String.valueOf(isPhoto));
		params.put("fileSize", String.valueOf(fileSize));
		HttpUtils.post(UPLOAD_PATH, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// A reply that is not JSON or carries an error is reported as a failure, with
				// status 200 and the reply text as the body.
				if (!JsonUtils.isJson(response) || JsonUtils.hasError(response)) {
					if (failureCallback != null) {
						failureCallback.onFailure(200, null, response == null ? null : response.getBytes(),
								new IOException(JsonUtils.getErrorMessage(response, "upload failed")));
					}
					return;
				}
				if (successCallback != null) {
					// The server's file address is read from the reply's "success" key.
					successCallback.onSuccess(filePath, JsonUtils.getString(response, "success"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (failureCallback != null) {
					failureCallback.onFailure(statusCode, headers, responseBody, error);
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (progressCallback != null && totalSize > 0) {
					progressCallback.onProgress((int) bytesWritten, (int) totalSize);
				}
			}
		});
	}

	public static void uploadFile(Context context, String filePath, UploadSuccessCallback successCallback,
			DownloadFailureCallback failureCallback, DownloadProgressCallback progressCallback,
			boolean isPhoto, long fileSize, int extra) {
		upload(context, filePath, successCallback, failureCallback, progressCallback, isPhoto, fileSize, extra);
	}

	/**
	 * The Uri another app (the camera) writes the given file through: a content Uri of the app's
	 * FileProvider, which grants that app access to the file.
	 */
	public static android.net.Uri getUriForFile(Context context, File file) {
		// The authority is the package name plus ".fileprovider". It must match a FileProvider
		// declared with that authority, or getUriForFile throws.
		return android.support.v4.content.FileProvider.getUriForFile(context,
				context.getPackageName() + ".fileprovider", file);
	}

	/** 图片地址在本地缓存中的位置 */
	public static String getCachePath(String url) {
		// Uses the fixed "image" tag. The folder is created, but the file need not exist.
		return FileCache.getCacheFile("image", url).getAbsolutePath();
	}

	/** 文件地址对应的本地文件名，作控件标签用 */
	public static String getFileKey(String url) {
		return FileCache.getFileName(url);
	}

	/** 以 SEPARATOR 连接的多个文件地址 */
	public static String[] parseUrls(String urls) {
		// Empty items between commas are kept, but trailing ones are dropped: "a,,b," gives a, an
		// empty string, and b.
		return urls == null || "".equals(urls) ? new String[0] : urls.split(SEPARATOR_REGEX);
	}

	/** 当前服务器、当前会话下的下载地址 */
	public static String buildDownloadUrl(String fileUrl) {
		// Uses getServerUrl, whereas getDownloadUrl uses getServerUrlCached.
		return buildDownloadUrl(WiseApplication.getServerUrl(), WiseApplication.getSessionToken(), fileUrl);
	}

	public static String getCacheKey(String url) {
		return getFileKey(url);
	}

	public static void downloadFile(Context context, String url, String tag, String fileName,
			DownloadSuccessCallback successCallback, DownloadFailureCallback failureCallback,
			DownloadProgressCallback progressCallback, boolean isPhoto, String saveDir) {
		download(context, url, tag, fileName, successCallback, failureCallback, progressCallback, isPhoto, saveDir);
	}
}
