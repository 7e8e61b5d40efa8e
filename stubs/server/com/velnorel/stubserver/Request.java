// The stub CRM server (stand-in for the real CRM back end): one request to it, with its parameters
// from the query string and the form-urlencoded or multipart body, its uploaded files and its session.
package com.velnorel.stubserver;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

	/** A file posted in a multipart body. */
	public static class Upload {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] bytes;

		Upload(String name, String fileName, String contentType, byte[] bytes) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** The server's answer to a request without a valid session. */
	public static final String SESSION_EXPIRED = "登录已失效，请重新登录";

	public final CrmStubServer server;
	public final String method;
	/** The path as requested, e.g. /mobileApp/login */
	public final String path;
	/** Every parameter with its values, in order (query string first, then body). */
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	/** Files of a multipart body, by parameter name. */
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

	final List<String> newCookies = new ArrayList<String>();
	private final HttpExchange exchange;

	Request(CrmStubServer server, HttpExchange ex, byte[] body) {
		this.server = server;
		this.exchange = ex;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getPath();
		parseUrlEncoded(ex.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			parseMultipart(body, type);
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The first value of a parameter, or null. */
	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The first value of a parameter, or def when it is absent or empty. */
	public String param(String name, String def) {
		String v = param(name);
		return v == null || v.isEmpty() ? def : v;
	}

	public int intParam(String name, int def) {
		String v = param(name);
		try {
			return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Every value of a parameter (loopj sends a list as name, name[] or name[0], name[1] ...). */
	public List<String> params(String name) {
		List<String> all = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : params.entrySet()) {
			String k = e.getKey();
			if (k.equals(name) || k.equals(name + "[]") || k.matches(java.util.regex.Pattern.quote(name) + "\\[\\d+\\]")) {
				all.addAll(e.getValue());
			}
		}
		return all;
	}

	/** A parameter holding JSON (an object, array or value), parsed; null when absent or empty. */
	public Object jsonParam(String name) {
		String v = param(name);
		if (v == null || v.trim().isEmpty()) {
			return null;
		}
		return Data.GSON.fromJson(v, Object.class);
	}

	/** A parameter holding a JSON object, as a map; an empty map when absent. */
	public Map<String, Object> mapParam(String name) {
		String v = param(name);
		if (v == null || v.trim().isEmpty()) {
			return new LinkedHashMap<String, Object>();
		}
		return Data.GSON.fromJson(v, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String cookie(String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String h : headers) {
			for (String part : h.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
					return part.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	/** Sets a cookie on the answer (path /). */
	public void setCookie(String name, String value) {
		newCookies.add(name + "=" + value + "; Path=/");
	}

	/** The session token the app sent (the JSESSIONID cookie, or a sessionId / mobileToken parameter). */
	public String sessionToken() {
		String t = cookie(Data.SESSION_COOKIE);
		if (t == null) {
			t = param("sessionId");
		}
		if (t == null) {
			t = param("mobileToken");
		}
		return t;
	}

	/** The logged-in user of this request's session, or null. */
	public Map<String, Object> user() {
		return data().sessionUser(sessionToken());
	}

	/** The logged-in user; without a valid session the request is answered with the server's error. */
	public Map<String, Object> requireUser() {
		Map<String, Object> u = user();
		if (u == null) {
			throw new CrmStubServer.ApiError(SESSION_EXPIRED);
		}
		return u;
	}

	/** The address the app reached the server at, e.g. http://127.0.0.1:8089 */
	public String baseUrl() {
		String host = header("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + server.port());
	}

	public Data data() {
		return server.data;
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void parseUrlEncoded(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private void parseMultipart(byte[] body, String contentType) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				boundary = part.substring("boundary=".length()).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			readPart(body, start, end);
			pos = next;
		}
	}

	private void readPart(byte[] body, int start, int end) {
		String name = null;
		String fileName = null;
		String type = null;
		int p = start;
		while (p < end) {
			int eol = p;
			while (eol < end && body[eol] != '\n') {
				eol++;
			}
			String line = new String(body, p, eol - p, StandardCharsets.UTF_8).trim();
			p = Math.min(eol + 1, end);
			if (line.isEmpty()) {
				break;
			}
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(body, p, Math.max(0, end - p));
		if (fileName != null) {
			files.put(name, new Upload(name, fileName, type, content.toByteArray()));
		} else {
			add(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String header, String attr) {
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(attr + "=")) {
				String v = part.substring(attr.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
