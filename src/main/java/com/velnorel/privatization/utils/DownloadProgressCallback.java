/*
 * Reports transfer progress in bytes; the callers here only send a positive total.
 */
package com.velnorel.privatization.utils;

/**
 * 文件下载（或上传）进度的回调：已完成的字节数与总字节数
 */
public interface DownloadProgressCallback {

	void onProgress(int finishedBytes, int totalBytes);
}
