package com.velnorel.privatization.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.velnorel.privatization.activity.WiseApplication;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * 与CRM服务器的HTTP通讯：请求路径相对于当前服务器地址，POST表单参数，应答交给回调.
 * 会话由登录时服务器下发的Cookie维持.
 */
public class HttpUtils {

	/**
	 * Static, so the cookies it collects last as long as the process; every helper except
	 * postWithTimeout and postSync uses it.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		// An in-memory store, so cookies the server sets (the session after login) go out with
		// later requests, but nothing keeps them once the process ends.
		client.setCookieStore(new BasicCookieStore());
	}

	/**
	 * 设置连接超时（毫秒）
	 */
	public static void setTimeout(int timeout) {
		// Changes the shared client, so it affects every later request made through it, not just
		// the next one.
		client.setTimeout(timeout);
	}

	/**
	 * 完整的请求地址：以http开头的地址原样使用，否则接在服务器地址之后
	 */
	public static String buildUrl(String path) {
		// A null path throws here; callers must pass a non-null path.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		String server = WiseApplication.getServerUrlCached();
		// A trailing slash on the server value and a leading slash on the path are each dropped
		// before one "/" joins them: a server ending in "/crm/" plus the path "/mobileApp/x" gives
		// ".../crm/mobileApp/x", with no double slash.
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + "/" + (path.startsWith("/") ? path.substring(1) : path);
	}

	public static void post(String path, RequestParams params, ResponseHandlerInterface handler) {
		client.post(buildUrl(path), params, handler);
	}

	public static void request(String path, RequestParams params, ResponseHandlerInterface handler) {
		post(path, params, handler);
	}

	public static void sendRequest(String path, RequestParams params, ResponseHandlerInterface handler) {
		post(path, params, handler);
	}

	public static void send(String path, RequestParams params, ResponseHandlerInterface handler) {
		post(path, params, handler);
	}

	public static void postRequest(String path, RequestParams params, ResponseHandlerInterface handler) {
		post(path, params, handler);
	}

	/**
	 * @param newSession 登录请求：丢弃上一个会话的Cookie
	 */
	public static void postRequest(String path, RequestParams params, boolean newSession, ResponseHandlerInterface handler) {
		// An empty store drops the previous session's cookies before the login request, so the
		// cookies in its response start a clean session; a client built earlier by postWithTimeout
		// keeps the store it was given.
		if (newSession) {
			client.setCookieStore(new BasicCookieStore());
		}
		post(path, params, handler);
	}

	public static void postRequest(Context context, String path, RequestParams params, ResponseHandlerInterface handler) {
		// The context is passed on to the library, which ties the request to it; the URL is built
		// the same way as in post.
		client.post(context, buildUrl(path), params, handler);
	}

	public static void postWithContext(Context context, String path, RequestParams params, ResponseHandlerInterface handler) {
		postRequest(context, path, params, handler);
	}

	/** The shared client's cookie store, which holds the session, for a client of its own. */
	private static org.apache.http.client.CookieStore sharedCookies() {
		return (org.apache.http.client.CookieStore) client.getHttpContext()
				.getAttribute(org.apache.http.client.protocol.ClientContext.COOKIE_STORE);
	}

	public static void postWithTimeout(String path, RequestParams params, int timeout, ResponseHandlerInterface handler) {
		// A client of its own, so the timeout does not change the shared client's timeout for
		// other requests.
		AsyncHttpClient timed = new AsyncHttpClient();
		timed.setCookieStore(sharedCookies());
		timed.setTimeout(timeout);
		timed.post(buildUrl(path), params, handler);
	}

	/**
	 * 同步POST（在后台线程中调用，例如输入联想的过滤线程），带着当前会话的Cookie；
	 * 返回应答文本，失败时返回null
	 */
	public static String postSync(String path, RequestParams params) {
		com.loopj.android.http.SyncHttpClient sync = new com.loopj.android.http.SyncHttpClient();
		sync.setCookieStore(sharedCookies());
		// A one-element array, because the anonymous handler can only capture effectively final
		// locals but still needs to write the result.
		final String[] answer = new String[1];
		// SyncHttpClient runs the handler on the calling thread before post returns, so answer[0]
		// is filled in by the time it is read; on failure it stays null.
		sync.post(buildUrl(path), params, new com.loopj.android.http.TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
				answer[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
		return answer[0];
	}
}
