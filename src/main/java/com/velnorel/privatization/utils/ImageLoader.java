/*
 * Loads a picture into an ImageView. The loading placeholder is set first, the bytes are fetched
 * through HttpUtils.post (so relative paths resolve against the server and the session cookies go
 * along), and the decoded bitmap or the failure picture is set when the callback runs. The view's
 * tag records the last URL requested for it, and both callbacks compare against it, so a late
 * answer for an older request cannot overwrite a view reused for another picture. loadImage,
 * displayImage and load pass straight to display.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 网络图片加载：先显示加载中的图片，取回后显示解码的图片，失败或地址为空时显示失败图片
 */
public class ImageLoader {

	/**
	 * @param url 完整的图片地址，或相对于服务器地址的路径
	 * @param loadingResId 加载中显示的图片
	 * @param failResId 失败时显示的图片
	 */
	public static void display(Context context, final ImageView imageView, String url,
			int loadingResId, final int failResId) {
		imageView.setImageResource(loadingResId);
		if (url == null || "".equals(url)) {
			imageView.setImageResource(failResId);
			return;
		}
		// Set before the request starts, so a later call for the same view replaces the tag and
		// makes this request's callbacks ignore their result.
		imageView.setTag(url);
		final String requestUrl = url;
		HttpUtils.post(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// 控件已被复用去显示别的图片时不再设置
				if (!requestUrl.equals(imageView.getTag())) {
					return;
				}
				// decodeByteArray returns null for bytes that are not a decodable image, such as
				// an error page, which then shows the failure picture.
				Bitmap bitmap = responseBody == null ? null
						: BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(failResId);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure for an outdated request is ignored as well, so it cannot replace a
				// picture that has already loaded for the newer URL.
				if (requestUrl.equals(imageView.getTag())) {
					imageView.setImageResource(failResId);
				}
			}
		});
	}

	public static void loadImage(Context context, ImageView imageView, String url,
			int loadingResId, int failResId) {
		display(context, imageView, url, loadingResId, failResId);
	}

	public static void displayImage(Context context, ImageView imageView, String url,
			int loadingResId, int failResId) {
		display(context, imageView, url, loadingResId, failResId);
	}

	public static void load(Context context, ImageView imageView, String url, int loadingResId, int failResId) {
		display(context, imageView, url, loadingResId, failResId);
	}
}
