/*
 * Reports a failed download or upload: status, headers, body and cause.
 */
package com.velnorel.privatization.utils;

import org.apache.http.Header;

/**
 * 文件下载（或上传）失败的回调
 */
public interface DownloadFailureCallback {

	void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
