/*
 * Turns the raw byte response into text using the handler's charset and passes it to
 * onSuccess(String), which callers override to read the answer. Failures are only logged, so a
 * caller that must react to them has to override onFailure as well.
 */
package com.velnorel.privatization.utils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * 以文本形式交付服务器应答的回调：成功时调用onSuccess(String)，失败时调用onFailure.
 */
public class JsonResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * 应答文本
	 */
	public void onSuccess(String content) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		String content = "";
		// A null body reaches onSuccess(String) as "" rather than null.
		if (responseBody != null) {
			try {
				content = new String(responseBody, getCharset());
			} catch (UnsupportedEncodingException e) {
				// Falls back to the platform's default charset when the handler's charset name is
				// not supported.
				content = new String(responseBody);
			}
		}
		onSuccess(content);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		LogUtils.error("AsyncHttpClient", "request failed: " + statusCode + " " + error);
	}
}
