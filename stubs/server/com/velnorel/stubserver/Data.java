// The stub CRM server (stand-in for the real CRM back end): the data it keeps in memory.
// One tree of maps and lists, filled from every seed/*.json on the class path (core.json first; objects
// are merged key by key, lists appended), plus the sessions of logged-in users.
package com.velnorel.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Data {

	/** Reads whole numbers as Long (not 1.0), writes no HTML escapes. */
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/** The cookie that carries the session. */
	public static final String SESSION_COOKIE = "JSESSIONID";

	/** Everything the seed files hold, and what the areas add. */
	public final Map<String, Object> root = new LinkedHashMap<String, Object>();

	/** Session token -> user id. */
	public final Map<String, String> sessions = new LinkedHashMap<String, String>();

	/** Session token -> the last photo the session uploaded (mobileFile/upload with isPhoto), until a card is read from it. */
	public final Map<String, byte[]> uploadedPhotos = new LinkedHashMap<String, byte[]>();

	private long lastId = 1000;

	/** A top-level list, e.g. list("users"); created empty when absent. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) root.computeIfAbsent(name, k -> new ArrayList<Object>());
	}

	/** A top-level object, e.g. map("language"); created empty when absent. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> map(String name) {
		return (Map<String, Object>) root.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
	}

	/** The records of an entity (records.<entity> in the seed). */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> records(String entity) {
		return (List<Map<String, Object>>) map("records").computeIfAbsent(entity, k -> new ArrayList<Object>());
	}

	/** A record of an entity by its "id", or null. */
	public Map<String, Object> record(String entity, String id) {
		return find(records(entity), "id", id);
	}

	/** Adds a record to an entity, giving it an "id" (prefix from entityPrefixes.<entity>) when it has none. */
	public Map<String, Object> insert(String entity, Map<String, Object> record) {
		if (record.get("id") == null) {
			Object prefix = map("entityPrefixes").get(entity);
			record.put("id", newId(prefix != null ? prefix.toString() : entity + "-"));
		}
		records(entity).add(record);
		return record;
	}

	/** The layout of an entity (layouts.<entity> in the seed), or null; a "Feed" is a work report (Fresh). */
	@SuppressWarnings("unchecked")
	public Map<String, Object> layout(String entity) {
		return (Map<String, Object>) map("layouts").get("Feed".equals(entity) ? "Fresh" : entity);
	}

	/** The first item whose key has the given value (compared as text), or null. */
	public static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
		for (Map<String, Object> item : items) {
			Object v = item.get(key);
			if (v != null && value != null && v.toString().equals(value.toString())) {
				return item;
			}
		}
		return null;
	}

	/** A new id such as "002-0000001001". */
	public String newId(String prefix) {
		return prefix + String.format("%010d", ++lastId);
	}

	/** The current time as the server writes it: yyyy-MM-dd HH:mm:ss */
	public static String now() {
		return time(System.currentTimeMillis());
	}

	/** A time in milliseconds as the server writes it: yyyy-MM-dd HH:mm:ss */
	public static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** A text of the language data, or def. */
	public String text(String key, String def) {
		Object v = map("language").get(key);
		return v != null ? v.toString() : def;
	}

	/** A user by id, or null. */
	public Map<String, Object> user(String id) {
		return find(list("users"), "id", id);
	}

	/** Opens a session for the user and returns its token. */
	public String openSession(Map<String, Object> user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, String.valueOf(user.get("id")));
		return token;
	}

	/** The user of a session, or null. */
	public Map<String, Object> sessionUser(String token) {
		return token == null ? null : user(sessions.get(token));
	}

	/** Copies a JSON value (maps and lists) so the stored one stays as it is. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T value) {
		return (T) GSON.fromJson(GSON.toJson(value), Object.class);
	}

	/** Merges one seed document into the data. */
	@SuppressWarnings("unchecked")
	public void load(Reader json) {
		Map<String, Object> doc = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
		merge(root, doc);
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object old = into.get(e.getKey());
			Object add = e.getValue();
			if (old instanceof Map && add instanceof Map) {
				merge((Map<String, Object>) old, (Map<String, Object>) add);
			} else if (old instanceof List && add instanceof List) {
				((List<Object>) old).addAll((List<Object>) add);
			} else {
				into.put(e.getKey(), add);
			}
		}
	}

	/** Loads every seed/*.json of the class path, core.json first, then by name. */
	void loadSeed() throws IOException {
		ClassLoader cl = CrmStubServer.class.getClassLoader();
		TreeMap<String, URL> files = new TreeMap<String, URL>((a, b) -> {
			if (a.equals(b)) {
				return 0;
			}
			return a.equals("core.json") ? -1 : b.equals("core.json") ? 1 : a.compareTo(b);
		});
		Enumeration<URL> dirs = cl.getResources("seed");
		while (dirs.hasMoreElements()) {
			URL dir = dirs.nextElement();
			if ("file".equals(dir.getProtocol())) {
				File[] list;
				try {
					list = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
				if (list != null) {
					for (File f : list) {
						files.putIfAbsent(f.getName(), f.toURI().toURL());
					}
				}
			} else if ("jar".equals(dir.getProtocol())) {
				JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String n = entries.nextElement().getName();
					if (n.startsWith("seed/") && n.endsWith(".json") && n.indexOf('/', 5) < 0) {
						files.putIfAbsent(n.substring(5), cl.getResource(n));
					}
				}
			}
		}
		for (URL url : files.values()) {
			try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				load(r);
			}
		}
	}
}
