/*
 * Gives a downloaded file's bytes and the absolute path it was saved to.
 */
package com.velnorel.privatization.utils;

/**
 * 文件下载成功的回调：文件内容与保存到本地的路径
 */
public interface DownloadSuccessCallback {

	void onSuccess(byte[] data, String filePath);
}
