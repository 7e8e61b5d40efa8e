/*
 * One-method callback; implementers receive the local path and the resulting file URL.
 */
package com.velnorel.privatization.utils;

/**
 * 文件上传成功的回调：上传的本地文件路径与服务器返回的文件地址
 */
public interface UploadSuccessCallback {

	void onSuccess(String localPath, String fileUrl);
}
