// The stub CRM server (stand-in for the real CRM back end): evaluates the app's list criteria on the
// stored records, e.g. "(accountName like '%acme%' or phone like '%021%') and owningHighSea { is null }
// order by accountName asc", "(exists Activity[activityId=^.objectId and accountId='002-1']) or
// (objectId = '002-1')", "systemTypeCode not in (3,4,5,6)".
package com.velnorel.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RecordQuery {

	/** The records of entity matching criteria, in the criteria's "order by" order. */
	public static List<Map<String, Object>> select(Data data, String entity, String criteria) {
		String where = criteria == null ? "" : criteria.trim();
		String orderField = null;
		boolean desc = false;
		int order = indexOfOrderBy(where);
		if (order >= 0) {
			String[] parts = where.substring(order).trim().split("\\s+");
			orderField = parts.length > 2 ? parts[2] : null;
			desc = parts.length > 3 && "desc".equalsIgnoreCase(parts[3]);
			where = where.substring(0, order).trim();
		}
		Node condition = where.isEmpty() ? null : new Parser(where).parse();
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		// a record's id also answers to its entity's id field (e.g. activityId), as in the list rows
		Map<String, Object> layout = data.layout(entity);
		String idField = layout != null && layout.get("idFieldName") != null ? text(layout.get("idFieldName")) : null;
		for (Map<String, Object> rec : records(data, entity)) {
			Map<String, Object> view = rec;
			if (idField != null && !rec.containsKey(idField)) {
				view = new java.util.LinkedHashMap<String, Object>(rec);
				view.put(idField, rec.get("id"));
			}
			if (condition == null || truth(condition.eval(data, view, null))) {
				out.add(rec);
			}
		}
		if (orderField != null) {
			final String f = orderField;
			Comparator<Map<String, Object>> cmp = (a, b) -> compare(text(a.get(f)), text(b.get(f)));
			out.sort(desc ? cmp.reversed() : cmp);
		}
		return out;
	}

	/**
	 * The stored records behind an entity name. "AccountPool" is the accounts lying in a pool (with an
	 * owningHighSea); "SystemUser" the users; "HighSea" the pools (highSeas), by id and name.
	 */
	public static List<Map<String, Object>> records(Data data, String entity) {
		if ("AccountPool".equals(entity)) {
			List<Map<String, Object>> pool = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : data.records("Account")) {
				if (!text(a.get("owningHighSea")).isEmpty()) {
					pool.add(a);
				}
			}
			return pool;
		}
		if ("Fresh".equals(entity) || "Feed".equals(entity) || "Task".equals(entity)) {
			// work reports and other feeds (the app's "Feed") are the follow-ups of type 6, tasks those of type 4
			List<Map<String, Object>> feeds = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : data.records("Activity")) {
				if (("Task".equals(entity) ? "4" : "6").equals(text(a.get("systemTypeCode")))) {
					feeds.add(a);
				}
			}
			return feeds;
		}
		if ("HighSea".equals(entity)) {
			List<Map<String, Object>> pools = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> h : data.list("highSeas")) {
				Map<String, Object> pool = new java.util.LinkedHashMap<String, Object>(h);
				pool.put("id", h.get("highSeaId"));
				pool.put("name", h.get("highSeaName"));
				pools.add(pool);
			}
			return pools;
		}
		if ("User".equals(entity) || "SystemUser".equals(entity)) {
			// the company's users, as list rows: userId, userName (the name shown), headImg
			List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> u : data.list("users")) {
				Map<String, Object> row = new java.util.LinkedHashMap<String, Object>(u);
				row.remove("password");
				row.put("userId", u.get("id"));
				row.put("userName", u.get("name"));
				row.put("headImg", u.get("avatar"));
				users.add(row);
			}
			return users;
		}
		return data.records(entity);
	}

	/** A record by its id among the stored records behind an entity name (see records), or null. */
	static Map<String, Object> record(Data data, String entity, Object id) {
		return Data.find(records(data, entity), "id", id);
	}

	private static int indexOfOrderBy(String s) {
		java.util.regex.Matcher m = Pattern.compile("(?i)\\border\\s+by\\b").matcher(s);
		int last = -1;
		while (m.find()) {
			last = m.start();
		}
		return last;
	}

	static String text(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
			return String.valueOf(((Double) o).longValue());
		}
		return o.toString();
	}

	static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static boolean truth(Object v) {
		return Boolean.TRUE.equals(v);
	}

	// ---- parsing ----

	interface Node {
		Object eval(Data data, Map<String, Object> rec, Map<String, Object> outer);
	}

	static class Parser {
		private final List<String> tokens = new ArrayList<String>();
		private int pos;

		Parser(String s) {
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'') {
					StringBuilder b = new StringBuilder("'");
					i++;
					while (i < s.length()) {
						if (s.charAt(i) == '\'') {
							if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
								b.append('\'');
								i += 2;
								continue;
							}
							i++;
							break;
						}
						b.append(s.charAt(i++));
					}
					tokens.add(b.toString());
				} else if ("<>!=".indexOf(c) >= 0) {
					int j = i + 1;
					while (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				} else if ("(){}[],".indexOf(c) >= 0) {
					tokens.add(String.valueOf(c));
					i++;
				} else {
					int j = i;
					while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(){}[],'<>!=".indexOf(s.charAt(j)) < 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean is(String word) {
			String t = peek();
			return t != null && t.equalsIgnoreCase(word);
		}

		private String next() {
			return tokens.get(pos++);
		}

		private void expect(String t) {
			if (!is(t)) {
				throw new CrmStubServer.ApiError("criteria: expected " + t + " at " + peek());
			}
			pos++;
		}

		Node parse() {
			Node n = or();
			if (peek() != null) {
				throw new CrmStubServer.ApiError("criteria: unexpected " + peek());
			}
			return n;
		}

		private Node or() {
			Node left = and();
			while (is("or")) {
				next();
				final Node l = left;
				final Node r = and();
				left = (d, rec, o) -> truth(l.eval(d, rec, o)) || truth(r.eval(d, rec, o));
			}
			return left;
		}

		private Node and() {
			Node left = unary();
			while (is("and")) {
				next();
				final Node l = left;
				final Node r = unary();
				left = (d, rec, o) -> truth(l.eval(d, rec, o)) && truth(r.eval(d, rec, o));
			}
			return left;
		}

		private Node unary() {
			if (is("not")) {
				next();
				final Node n = unary();
				return (d, rec, o) -> !truth(n.eval(d, rec, o));
			}
			if (is("(") || is("{")) {
				String close = is("(") ? ")" : "}";
				int save = pos;
				next();
				Node inner = or();
				if (is(close)) {
					next();
					return inner;
				}
				pos = save;
			}
			if (is("exists")) {
				next();
				final String entity = next();
				expect("[");
				final Node cond = or();
				expect("]");
				return (d, rec, o) -> {
					for (Map<String, Object> sub : records(d, entity)) {
						if (truth(cond.eval(d, sub, rec))) {
							return true;
						}
					}
					return false;
				};
			}
			if (is("isNull") || is("isNotNull")) {
				// the follow-up filter's "isNull(reminderTime)" / "isNotNull(reminderTime)"
				final boolean isNull = is("isNull");
				next();
				expect("(");
				final Node field = operand();
				expect(")");
				return (d, rec, o) -> text(field.eval(d, rec, o)).isEmpty() == isNull;
			}
			return comparison();
		}

		private Node comparison() {
			final Node left = operand();
			boolean braces = false;
			if (is("{")) {
				next();
				braces = true;
			}
			Node result;
			if (is("is")) {
				next();
				boolean not = false;
				if (is("not")) {
					next();
					not = true;
				}
				expect("null");
				final boolean isNot = not;
				result = (d, rec, o) -> text(left.eval(d, rec, o)).isEmpty() != isNot;
			} else {
				boolean not = false;
				if (is("not")) {
					next();
					not = true;
				}
				final boolean isNot = not;
				if (is("in")) {
					next();
					expect("(");
					final List<Node> items = new ArrayList<Node>();
					while (!is(")")) {
						items.add(operand());
						if (is(",")) {
							next();
						}
					}
					next();
					result = (d, rec, o) -> {
						String v = text(left.eval(d, rec, o));
						boolean found = false;
						for (Node item : items) {
							if (compare(v, text(item.eval(d, rec, o))) == 0) {
								found = true;
							}
						}
						return found != isNot;
					};
				} else if (is("like")) {
					next();
					final Node pattern = operand();
					result = (d, rec, o) -> {
						String p = text(pattern.eval(d, rec, o));
						String regex = "(?is)" + Pattern.quote(p).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
						return Pattern.matches(regex, text(left.eval(d, rec, o))) != isNot;
					};
				} else {
					final String op = next();
					final Node right = operand();
					result = (d, rec, o) -> {
						int c = compare(text(left.eval(d, rec, o)), text(right.eval(d, rec, o)));
						switch (op) {
						case "=":
							return c == 0;
						case "!=":
						case "<>":
							return c != 0;
						case "<":
							return c < 0;
						case ">":
							return c > 0;
						case "<=":
							return c <= 0;
						case ">=":
							return c >= 0;
						default:
							throw new CrmStubServer.ApiError("criteria: operator " + op);
						}
					};
				}
			}
			if (braces) {
				expect("}");
			}
			return result;
		}

		private Node operand() {
			final String t = next();
			if (t.startsWith("'")) {
				final String value = t.substring(1);
				return (d, rec, o) -> value;
			}
			if (t.matches("-?\\d+(\\.\\d+)?")) {
				return (d, rec, o) -> t;
			}
			if (t.startsWith("^.")) {
				final String field = t.substring(2);
				return (d, rec, o) -> o == null ? null : o.get(field);
			}
			// "&field" is the shown text of a lookup field (the name of the record it points to)
			final boolean shown = t.startsWith("&");
			final String field = shown ? t.substring(1) : t;
			return (d, rec, o) -> {
				Object v = rec.get(field);
				if (shown && v != null) {
					String name = displayNameOf(d, text(v));
					return name != null ? name : v;
				}
				return v;
			};
		}
	}

	/** The name of the record with this id (any entity), or null. */
	@SuppressWarnings("unchecked")
	static String displayNameOf(Data data, String id) {
		if (id.isEmpty()) {
			return null;
		}
		for (Map.Entry<String, Object> e : data.map("records").entrySet()) {
			for (Map<String, Object> r : (List<Map<String, Object>>) e.getValue()) {
				if (id.equals(text(r.get("id")))) {
					Map<String, Object> layout = data.layout(e.getKey());
					String nameField = layout != null && layout.get("nameField") != null ? text(layout.get("nameField")) : "name";
					return text(r.get(nameField));
				}
			}
		}
		Map<String, Object> user = data.user(id);
		if (user != null) {
			return text(user.get("name"));
		}
		Map<String, Object> unit = Data.find(data.list("businessUnits"), "id", id);
		if (unit != null) {
			return text(unit.get("name"));
		}
		Map<String, Object> highSea = Data.find(data.list("highSeas"), "highSeaId", id);
		return highSea != null ? text(highSea.get("highSeaName")) : null;
	}
}
