// The stub CRM server: a stand-in for the real CRM back end, for the app's tests and its start command.
// It runs on the JDK HttpServer on loopback, keeps its data in memory (seeded from seed/*.json on the
// class path) and answers each path the app posts to by working on that data.
package com.velnorel.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An area is a class implementing {@link Api}, listed in {@link #areas()}; in register it adds its paths:
 * <pre>
 * s.on("mobileApp/tagOperate", req -> {
 *     Map&lt;String, Object&gt; user = req.requireUser();          // {"error": ...} without a session
 *     String id = req.param("recordId");                      // form, multipart or query parameter
 *     Map&lt;String, Object&gt; account = req.data().record("Account", id);
 *     if (account == null) throw new CrmStubServer.ApiError("记录不存在");
 *     account.put("tags", req.param("tags"));
 *     return CrmStubServer.ok(account);                       // any map/list is sent as JSON
 * });
 * </pre>
 * Seed data of an area goes in stubs/server-data/seed/&lt;area&gt;.json and is merged into {@link Data#root}.
 */
public class CrmStubServer {

	/** An area of the server: registers its paths with {@link #on}. */
	public interface Api {
		void register(CrmStubServer s);
	}

	/**
	 * Answers one path. The returned value is sent as JSON (a String is sent as it is, an
	 * {@link Answer} as its bytes); throwing {@link ApiError} answers {"error": message}.
	 */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	/** An error the server reports to the app as {"error": message}, with HTTP 200. */
	public static class ApiError extends RuntimeException {
		public ApiError(String message) {
			super(message);
		}
	}

	/** A raw answer: bytes of a given content type (a downloaded file, say). */
	public static class Answer {
		public final String contentType;
		public final byte[] bytes;

		public Answer(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** Every area of the server; an area adds its class here with one line. */
	static Api[] areas() {
		return new Api[] {
				new LoginApi(),
				new CustomizableApi(),
				new HomeApi(),
				new AccountApi(),
				new ListApi(),
				new FileApi(),
				new EventApi(),
				new ReportApi(),
				new AttendanceApi(),
		};
	}

	public static final Gson GSON = Data.GSON;

	/** The data the server works on. */
	public final Data data = new Data();

	private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
	private final HttpServer server;

	/** A server on 127.0.0.1:port (0 = a free port), seeded and with every area registered; not yet started. */
	public CrmStubServer(int port) throws IOException {
		data.loadSeed();
		for (Api api : areas()) {
			api.register(this);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::exchange);
	}

	public CrmStubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address the app is pointed at, e.g. http://127.0.0.1:8089 */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** Registers the handler of a path such as "mobileApp/login"; a path is registered once. */
	public void on(String path, Handler handler) {
		if (handlers.put(path, handler) != null) {
			throw new IllegalStateException("path registered twice: " + path);
		}
	}

	/** {"success": value} */
	public static Map<String, Object> ok(Object value) {
		return map("success", value);
	}

	/** {"error": message} */
	public static Map<String, Object> error(String message) {
		return map("error", message);
	}

	/** An ordered map of the given keys and values: map("a", 1, "b", 2). */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return m;
	}

	/** The handler of a request path; a context prefix before the registered path is skipped. */
	private Handler route(String path) {
		String p = path;
		while (true) {
			while (p.startsWith("/")) {
				p = p.substring(1);
			}
			Handler h = handlers.get(p);
			if (h != null || p.indexOf('/') < 0) {
				return h;
			}
			p = p.substring(p.indexOf('/') + 1);
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		int status = 200;
		String contentType = "application/json;charset=UTF-8";
		byte[] out;
		String path = ex.getRequestURI().getPath();
		try {
			Handler h = route(path);
			if (h == null) {
				status = 404;
				out = GSON.toJson(error("no such path: " + path)).getBytes(StandardCharsets.UTF_8);
			} else {
				Request req = new Request(this, ex, readAll(ex.getRequestBody()));
				Object result;
				synchronized (data) {
					try {
						result = h.handle(req);
					} catch (ApiError e) {
						result = error(e.getMessage());
					}
				}
				for (String cookie : req.newCookies) {
					ex.getResponseHeaders().add("Set-Cookie", cookie);
				}
				if (result instanceof Answer) {
					contentType = ((Answer) result).contentType;
					out = ((Answer) result).bytes;
				} else if (result instanceof String) {
					out = ((String) result).getBytes(StandardCharsets.UTF_8);
				} else {
					out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = GSON.toJson(error("server error: " + e)).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("stub-server: " + ex.getRequestMethod() + " " + path + " -> " + status
				+ (status == 200 ? "" : " " + new String(out, StandardCharsets.UTF_8)));
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	/** Starts the server on the port given as first argument (default 8089) and keeps it running. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		CrmStubServer s = new CrmStubServer(port).start();
		System.out.println("stub CRM server listening on " + s.url());
	}
}
