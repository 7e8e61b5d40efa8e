// The stub CRM server (stand-in for the real CRM back end): accounts and contacts. Tags, quick words,
// the progress axis of an account, the account pools (pick up, release, move into my customers, move
// into a pool), nearby accounts (distances worked out from the stored positions), the organization
// tree, an account created together with its contact (or covering a duplicate), business cards, the
// registered information of businesses; the contacts that come with an account list (see ListApi).
// Seed: seed/accounts.json.
package com.velnorel.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileApp/tagOperate", this::tagOperate);
		s.on("mobileApp/quickWordOperate", this::quickWordOperate);
		s.on("mobileProgressAxis/getProgressAxis", this::progressAxis);
		s.on("mobileAccountPool/getOwnHighSeas", this::highSeas);
		s.on("mobileAccountPool/pickup", this::pickup);
		s.on("mobileAccountPool/release", this::release);
		s.on("mobileAccountPool/retweet", this::retweet);
		s.on("mobileAccountPool/transAccoutPool", this::transferToPool);
		s.on("mobileNearAccount/nearBy", this::nearBy);
		s.on("mobileApp/getAccountMap", this::accountMap);
		s.on("mobileApp/newCreateAccountAndContact", this::createAccountAndContact);
		s.on("mobileApp/coverRecord", this::coverRecord);
		s.on("MobileBusinessCircle/getEnableBusinessInfo", this::businessInfoEnabled);
		s.on("MobileBusinessCircle/queryBusinessInfoList", this::businesses);
		s.on("mobileApp/getBusinessInfo", this::businessInfo);
		s.on("MobileBusinessCircle/queryBusinessInfo", this::businessForForm);
		s.on("mobileApp/searchAccountByName", this::searchAccountByName);
		s.on("mobileApp/discernBusinessCard", this::discernBusinessCard);
		s.on("mobileApp/checkPrivilegesOn", this::checkPrivilegesOn);
		s.on("mobileCheck/createRelate", this::createRelate);
	}

	static String str(Object o) {
		return RecordQuery.text(o);
	}

	private static CrmStubServer.ApiError error(Request req, String key, String def) {
		return new CrmStubServer.ApiError(req.data().text(key, def));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> fields(Map<String, Object> layout) {
		Object f = layout == null ? null : layout.get("fields");
		return f == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) f;
	}

	private static Map<String, Object> fieldOf(Map<String, Object> layout, String name) {
		for (Map<String, Object> f : fields(layout)) {
			if (name.equals(f.get("fieldName"))) {
				return f;
			}
		}
		return null;
	}

	/** The layout behind an entity name ("AccountPool" rows are accounts). */
	private static Map<String, Object> layoutOf(Data data, String entity) {
		return data.layout("AccountPool".equals(entity) ? "Account" : entity);
	}

	/** The field that carries a record's id in the app: layouts.<entity>.idFieldName, else entityId. */
	private static String idField(Data data, String entity) {
		Map<String, Object> layout = layoutOf(data, entity);
		if (layout != null && layout.get("idFieldName") != null) {
			return str(layout.get("idFieldName"));
		}
		if ("SystemUser".equals(entity)) {
			return "userId";
		}
		return Character.toLowerCase(entity.charAt(0)) + entity.substring(1) + "Id";
	}

	private static Map<String, Object> account(Request req, String id) {
		Map<String, Object> a = req.data().record("Account", id);
		if (a == null) {
			throw error(req, "recordNotExistOrDelete", "record not found");
		}
		return a;
	}

	// ---- list rows ----

	/**
	 * A record as a list row: its id under the entity's id field, each asked field as text; lookups
	 * give the shown name and put the id under "<field>-value".
	 */
	private static Map<String, String> row(Data data, String entity, Map<String, Object> rec, List<String> names) {
		Map<String, Object> layout = layoutOf(data, entity);
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("id", str(rec.get("id")));
		row.put(idField(data, entity), str(rec.get("id")));
		List<String> wanted = names.isEmpty() ? new ArrayList<String>(rec.keySet()) : names;
		for (String name : wanted) {
			if (name.equals(idField(data, entity))) {
				continue;
			}
			Object v = rec.get(name);
			Map<String, Object> f = fieldOf(layout, name);
			if (f != null && "Lookup".equalsIgnoreCase(str(f.get("fieldType")))) {
				String shown = RecordQuery.displayNameOf(data, str(v));
				row.put(name + "-value", str(v));
				row.put(name, shown == null ? "" : shown);
			} else if ("owningHighSea".equals(name) || "applyStatus".equals(name)) {
				String shown = "owningHighSea".equals(name) ? RecordQuery.displayNameOf(data, str(v)) : null;
				row.put(name + "-value", str(v));
				row.put(name, shown == null ? str(v) : shown);
			} else {
				row.put(name, str(v));
			}
		}
		return row;
	}

	private static List<String> names(String fieldNames) {
		List<String> out = new ArrayList<String>();
		if (fieldNames != null) {
			for (String n : fieldNames.split("@@@")) {
				if (!n.trim().isEmpty()) {
					out.add(n.trim());
				}
			}
		}
		return out;
	}


	private static final List<String> CONTACT_ROW_FIELDS = java.util.Arrays.asList("contactName", "accountId",
			"jobTitle", "mobilePhone", "phone", "email");

	/**
	 * An account list (queryListView of "Account") carries, beside its rows, each account's contacts
	 * ("contacts": account id -> contact rows; an empty list when it has none), and each row its
	 * number of contacts ("contactNum").
	 */
	@SuppressWarnings("unchecked")
	static void addContacts(Data data, String entity, Map<String, Object> answer) {
		if (!"Account".equals(entity)) {
			return;
		}
		Map<String, Object> contacts = new LinkedHashMap<String, Object>();
		for (Map<String, String> r : (List<Map<String, String>>) answer.get("data")) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, Object> c : data.records("Contact")) {
				if (r.get("id").equals(str(c.get("accountId")))) {
					list.add(row(data, "Contact", c, CONTACT_ROW_FIELDS));
				}
			}
			r.put("contactNum", String.valueOf(list.size()));
			contacts.put(r.get("id"), list);
		}
		answer.put("contacts", contacts);
	}

	// ---- tags ----

	Object tagOperate(Request req) {
		req.requireUser();
		Data data = req.data();
		String entity = req.param("entityName", "");
		String action = req.param("action", "");
		List<Map<String, Object>> tags = data.list("tags");
		if ("queryTag".equals(action)) {
			List<Object> records = new ArrayList<Object>();
			for (Map<String, Object> t : tags) {
				if (entity.equals(t.get("entityName"))) {
					records.add(CrmStubServer.map("fields",
							Collections.singletonList(CrmStubServer.map("fieldName", "tagName", "value", t.get("tagName")))));
				}
			}
			return records;
		} else if ("createTag".equals(action)) {
			for (String name : req.param("tags", "").split(",")) {
				name = name.trim();
				if (!name.isEmpty() && findTag(tags, entity, name) == null) {
					tags.add(CrmStubServer.map("entityName", entity, "tagName", name));
				}
			}
			return CrmStubServer.ok(true);
		} else if ("isCanDeleteTag".equals(action)) {
			String tag = req.param("tag", "");
			for (Map<String, Object> r : data.records(entity)) {
				for (String t : str(r.get("tags")).split(",")) {
					if (t.trim().equals(tag)) {
						throw error(req, "tagInUse", "The tag is in use");
					}
				}
			}
			return CrmStubServer.ok(true);
		} else if ("deleteTag".equals(action)) {
			Map<String, Object> t = findTag(tags, entity, req.param("tag", ""));
			if (t == null) {
				throw error(req, "recordNotExistOrDelete", "record not found");
			}
			tags.remove(t);
			return CrmStubServer.ok(true);
		}
		return "tagOperate::action error";
	}

	private static Map<String, Object> findTag(List<Map<String, Object>> tags, String entity, String name) {
		for (Map<String, Object> t : tags) {
			if (entity.equals(t.get("entityName")) && name.equals(t.get("tagName"))) {
				return t;
			}
		}
		return null;
	}

	// ---- quick words ----

	Object quickWordOperate(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String entity = req.param("entityName", "");
		String action = req.param("action", "");
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : data.records("QuickWord")) {
			if (entity.equals(q.get("entityName")) && str(user.get("id")).equals(str(q.get("createdBy")))) {
				mine.add(q);
			}
		}
		if ("updataQuickWord".equals(action)) {
			String content = req.param("content", "");
			if (content.trim().isEmpty()) {
				throw error(req, "shortcutPhraseCannotBeEmpty", "The quick word cannot be empty");
			}
			Map<String, Object> q = Data.find(mine, "content", req.param("oldContent", ""));
			if (q == null) {
				throw error(req, "recordNotExistOrDelete", "record not found");
			}
			q.put("content", content);
			q.put("modifiedOn", Data.now());
			return CrmStubServer.ok(true);
		} else if ("deleteQuickWord".equals(action)) {
			int removed = 0;
			for (String content : req.param("content", "").split("@@@")) {
				Map<String, Object> q = Data.find(mine, "content", content);
				if (q != null) {
					data.records("QuickWord").remove(q);
					mine.remove(q);
					removed++;
				}
			}
			return CrmStubServer.ok(removed);
		}
		throw new CrmStubServer.ApiError("quickWordOperate::action error");
	}

	// ---- progress axis ----

	/** The account's history as points in time: its creation and each contact added, oldest first. */
	Object progressAxis(Request req) {
		req.requireUser();
		Data data = req.data();
		String id = req.param("id", "");
		Map<String, Object> rec = data.record("Account", id);
		if (rec == null) {
			rec = data.record("Contact", id);
		}
		if (rec == null) {
			throw error(req, "recordNotExistOrDelete", "record not found");
		}
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		String name = str(rec.containsKey("accountName") ? rec.get("accountName") : rec.get("contactName"));
		events.add(CrmStubServer.map("title", str(rec.get("createdOn")), "content",
				"<b>" + data.text("newAdd", "Created") + "</b> " + name, "objectId", id, "entityName",
				rec.containsKey("accountName") ? "Account" : "Contact"));
		for (Map<String, Object> c : data.records("Contact")) {
			if (id.equals(str(c.get("accountId")))) {
				events.add(CrmStubServer.map("title", str(c.get("createdOn")), "content",
						"<b>" + data.text("newAddContact", "New contact") + "</b> " + str(c.get("contactName")),
						"objectId", str(c.get("id")), "entityName", "Contact"));
			}
		}
		events.sort((a, b) -> str(a.get("title")).compareTo(str(b.get("title"))));
		Object direction = data.map("progressAxis").get("direction");
		return CrmStubServer.map("direction", direction == null ? "X" : direction, "points", events);
	}

	// ---- account pools ----

	Object highSeas(Request req) {
		req.requireUser();
		return req.data().list("highSeas");
	}

	private static Map<String, Object> poolAccount(Request req) {
		Map<String, Object> a = account(req, req.param("id", ""));
		if (str(a.get("owningHighSea")).isEmpty()) {
			throw error(req, "accountNotInPool", "The account is not in a pool");
		}
		return a;
	}

	/** Claims a pool account for the user: it stays in the pool, marked as picked up by the user. */
	Object pickup(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> a = poolAccount(req);
		if ("1".equals(str(a.get("applyStatus")))) {
			throw error(req, "accountAlreadyPickedUp", "The account was already picked up");
		}
		a.put("applyStatus", "1");
		a.put("owningUser", user.get("id"));
		a.put("lastConvertDate", Data.now());
		return CrmStubServer.ok(req.data().text("pickupSucceeded", "Picked up"));
	}

	/** Gives a picked-up pool account back to the pool. */
	Object release(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> a = poolAccount(req);
		if (!"1".equals(str(a.get("applyStatus"))) || !str(user.get("id")).equals(str(a.get("owningUser")))) {
			throw error(req, "noPrivilegeOperation", "Not picked up by you");
		}
		a.put("applyStatus", "");
		a.put("owningUser", "");
		a.put("lastConvertDate", Data.now());
		return CrmStubServer.ok(req.data().text("releaseSucceeded", "Released"));
	}

	/** Moves a pool account out of the pool into the user's customers. */
	Object retweet(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> a = poolAccount(req);
		a.put("owningHighSea", "");
		a.put("applyStatus", "");
		a.put("owningUser", user.get("id"));
		a.put("lastConvertDate", Data.now());
		return CrmStubServer.ok(req.data().text("assignShareType_transAccount", "Moved into my customers"));
	}

	/** Moves one of the user's customers into a pool; answers the message the account page shows. */
	Object transferToPool(Request req) {
		req.requireUser();
		Map<String, Object> a = account(req, req.param("id", ""));
		String pool = req.param("highSea", "");
		Map<String, Object> highSea = Data.find(req.data().list("highSeas"), "highSeaId", pool);
		if (highSea == null) {
			throw error(req, "recordNotExistOrDelete", "record not found");
		}
		a.put("owningHighSea", pool);
		a.put("applyStatus", "");
		a.put("owningUser", "");
		a.put("lastConvertDate", Data.now());
		return CrmStubServer.ok(String.format(req.data().text("movedIntoPool", "Moved into %s"), highSea.get("highSeaName")));
	}

	// ---- nearby accounts ----

	/** Great-circle distance in metres between two "longitude,latitude" points. */
	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double r = 6378137;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	/** The customers within "distance" km of "location" (longitude,latitude), nearest first. */
	Object nearBy(Request req) {
		Map<String, Object> user = req.requireUser();
		String[] at = req.param("location", "").split(",");
		if (at.length != 2) {
			throw error(req, "locationFailed", "No position given");
		}
		double lng = Double.parseDouble(at[0].trim());
		double lat = Double.parseDouble(at[1].trim());
		double radius = Double.parseDouble(req.param("distance", "5")) * 1000;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : req.data().records("Account")) {
			String[] pos = str(a.get("location")).split(",");
			if (pos.length != 2 || !str(a.get("owningHighSea")).isEmpty()) {
				continue;
			}
			double d = distance(lng, lat, Double.parseDouble(pos[0].trim()), Double.parseDouble(pos[1].trim()));
			if (d <= radius) {
				Map<String, Object> item = CrmStubServer.map("accountId", a.get("id"), "accountName",
						a.get("accountName"), "location", a.get("location"), "address", str(a.get("address")), "phone",
						str(a.get("phone")), "active", str(user.get("id")).equals(str(a.get("owningUser"))),
						"distance", Math.round(d));
				found.add(item);
			}
		}
		found.sort((x, y) -> Long.compare((Long) x.get("distance"), (Long) y.get("distance")));
		return found;
	}

	// ---- organization tree ----

	Object accountMap(Request req) {
		req.requireUser();
		Data data = req.data();
		Map<String, Object> a = account(req, req.param("accountId", ""));
		Map<String, Object> root = a;
		for (int guard = 0; guard < 50 && !str(root.get("parentAccountId")).isEmpty(); guard++) {
			Map<String, Object> parent = data.record("Account", str(root.get("parentAccountId")));
			if (parent == null) {
				break;
			}
			root = parent;
		}
		return tree(data, root, 0);
	}

	private static Map<String, Object> tree(Data data, Map<String, Object> a, int depth) {
		List<Object> children = new ArrayList<Object>();
		if (depth < 50) {
			for (Map<String, Object> c : data.records("Account")) {
				if (str(a.get("id")).equals(str(c.get("parentAccountId")))) {
					children.add(tree(data, c, depth + 1));
				}
			}
		}
		return CrmStubServer.map("id", a.get("id"), "name", a.get("accountName"), "children", children);
	}

	// ---- an account and its contact in one form ----

	/**
	 * entityData holds "Account.x" and "Contact.y" values. With repeatType "check" an account of the same
	 * name is reported as a duplicate; otherwise the account is created and, when a contact name is
	 * given, its contact.
	 */
	Object createAccountAndContact(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> account = new LinkedHashMap<String, Object>();
		Map<String, Object> contact = new LinkedHashMap<String, Object>();
		split(req.mapParam("entityData"), account, contact);
		String name = str(account.get("accountName")).trim();
		if (name.isEmpty()) {
			throw new CrmStubServer.ApiError(data.text("accountName", "Account name") + " "
					+ data.text("cannotBeEmpty", "cannot be empty"));
		}
		if ("check".equals(req.param("repeatType"))) {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> a : data.records("Account")) {
				if (name.equalsIgnoreCase(str(a.get("accountName")))) {
					Map<String, String> r = row(data, "Account", a, names("accountName@@@phone@@@address"));
					r.put("recordId", str(a.get("id")));
					rows.add(r);
				}
			}
			if (!rows.isEmpty()) {
				List<Object> title = Collections.singletonList(
						CrmStubServer.map("name", "accountName", "label", data.text("accountName", "Account name")));
				return CrmStubServer.map("repeat", CrmStubServer.map("forbidSave", false, "save", true, "create", true,
						"cover", true, "rem", CrmStubServer.map("title", title, "data", rows)));
			}
		}
		account.put("createdOn", Data.now());
		account.put("modifiedOn", Data.now());
		account.put("owningUser", user.get("id"));
		account.put("createdBy", user.get("id"));
		account.put("owningHighSea", "");
		data.insert("Account", account);
		addContact(data, user, account, contact);
		return CrmStubServer.map("success", true, "entityId", account.get("id"), "accountName", name);
	}

	/** The form's "Account.x" and "Contact.y" values, without their "-value"/"-dValue" companions. */
	private static void split(Map<String, Object> form, Map<String, Object> account, Map<String, Object> contact) {
		for (Map.Entry<String, Object> e : form.entrySet()) {
			String k = e.getKey();
			if (k.endsWith("-value") || k.endsWith("-dValue")) {
				continue;
			}
			if (k.startsWith("Account.")) {
				account.put(k.substring(8), e.getValue() == null ? "" : e.getValue());
			} else if (k.startsWith("Contact.")) {
				contact.put(k.substring(8), e.getValue() == null ? "" : e.getValue());
			}
		}
	}

	/** The form's contact, when it has a name, becomes a contact of the account. */
	private static void addContact(Data data, Map<String, Object> user, Map<String, Object> account,
			Map<String, Object> contact) {
		if (!str(contact.get("contactName")).trim().isEmpty()) {
			contact.put("accountId", account.get("id"));
			contact.put("createdOn", Data.now());
			contact.put("modifiedOn", Data.now());
			contact.put("owningUser", user.get("id"));
			contact.put("createdBy", user.get("id"));
			data.insert("Contact", contact);
		}
	}

	/**
	 * mobileApp/coverRecord: the form covers the duplicates chosen on the duplicates screen: each
	 * account of coverIds takes the form's account values; the form's contact joins the first one.
	 */
	Object coverRecord(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		Map<String, Object> contact = new LinkedHashMap<String, Object>();
		split(req.mapParam("entityData"), values, contact);
		List<Map<String, Object>> covered = new ArrayList<Map<String, Object>>();
		for (String id : req.param("coverIds", "").split(",")) {
			Map<String, Object> a = data.record("Account", id.trim());
			if (a != null) {
				a.putAll(values);
				a.put("modifiedOn", Data.now());
				covered.add(a);
			}
		}
		if (covered.isEmpty()) {
			throw error(req, "recordNotExistOrDelete", "record not found");
		}
		addContact(data, user, covered.get(0), contact);
		return CrmStubServer.map("success", true, "entityId", covered.get(0).get("id"), "accountName",
				covered.get(0).get("accountName"));
	}

	/** Existing accounts whose name contains the typed text, as records of fields. */
	Object searchAccountByName(Request req) {
		req.requireUser();
		String text = req.param("name", "").toLowerCase();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : req.data().records("Account")) {
			if (!text.isEmpty() && str(a.get("accountName")).toLowerCase().contains(text)) {
				List<Object> fields = new ArrayList<Object>();
				fields.add(CrmStubServer.map("fieldName", "accountId", "value", a.get("id")));
				for (String f : new String[] { "accountName", "phone", "address", "websiteURL", "fax" }) {
					fields.add(CrmStubServer.map("fieldName", f, "value", str(a.get(f))));
				}
				out.add(CrmStubServer.map("fields", fields));
			}
		}
		return out;
	}

	/**
	 * Reads the card: the app posts the photo re-encoded as JPEG and uploads the photo file itself
	 * beside it (mobileFile/upload), so the card is read from that upload: the vCard text
	 * (BEGIN:VCARD ... END:VCARD) it carries. A picture without one is not recognized.
	 */
	Object discernBusinessCard(Request req) {
		req.requireUser();
		byte[] photo = req.data().uploadedPhotos.remove(req.sessionToken());
		String text = photo == null ? "" : new String(photo, StandardCharsets.ISO_8859_1);
		int begin = text.indexOf("BEGIN:VCARD");
		int end = text.indexOf("END:VCARD");
		if (begin < 0 || end < begin) {
			return CrmStubServer.map("message", req.data().text("businessCardIdentificationFailed", "not recognized"));
		}
		text = new String(text.substring(begin, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String key = line.substring(0, colon).toUpperCase();
			String value = line.substring(colon + 1).trim();
			if (key.equals("FN")) {
				card.put("NAME", value);
			} else if (key.equals("TITLE")) {
				card.put("TITLE", value);
			} else if (key.equals("EMAIL")) {
				card.put("EMAIL", value);
			} else if (key.equals("URL")) {
				card.put("URL", value);
			} else if (key.equals("ORG")) {
				card.put("COMPANY", value.split(";")[0]);
			} else if (key.startsWith("TEL") && key.contains("FAX")) {
				card.put("FAX", value);
			} else if (key.startsWith("TEL") && key.contains("CELL")) {
				card.put("MOBILE", value);
			} else if (key.startsWith("TEL")) {
				card.put(card.containsKey("TEL") ? "TEL2" : "TEL", value);
			} else if (key.equals("LABEL") || key.equals("ADR")) {
				card.putIfAbsent("ADDR", value.replace(";", " ").trim());
			}
		}
		return CrmStubServer.map("data", card);
	}

	// ---- business information (the registry of businesses: records "Business") ----

	/** Whether the user's company looks businesses up (its enableBusinessInfo). */
	Object businessInfoEnabled(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> company = Data.find(req.data().list("companies"), "code", user.get("companyCode"));
		return CrmStubServer.map("enableBusinessInfo", company != null && Boolean.TRUE.equals(company.get("enableBusinessInfo")));
	}

	/** The registered businesses whose name holds the term, as {label: name, value: id}. */
	Object businesses(Request req) {
		req.requireUser();
		String term = req.param("term", "").toLowerCase();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> b : req.data().records("Business")) {
			if (!term.isEmpty() && str(b.get("name")).toLowerCase().contains(term)) {
				out.add(CrmStubServer.map("label", b.get("name"), "value", b.get("id")));
			}
		}
		return out;
	}

	/** A registered business (businessId): each of its entries under its label from the language data. */
	Object businessInfo(Request req) {
		req.requireUser();
		Map<String, Object> b = req.data().record("Business", req.param("businessId", ""));
		if (b == null) {
			throw error(req, "notMatchedToBusinessInformation", "no such business");
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : b.entrySet()) {
			if (!"id".equals(e.getKey())) {
				out.put(req.data().text("business." + e.getKey(), e.getKey()), str(e.getValue()));
			}
		}
		return out;
	}

	/**
	 * A registered business (businessId) for the account form: its entries as layout [{name, label,
	 * value}] and the account layout's businessMappings [{key: entry, value: account field}].
	 */
	Object businessForForm(Request req) {
		req.requireUser();
		Map<String, Object> b = req.data().record("Business", req.param("businessId", ""));
		if (b == null) {
			throw error(req, "notMatchedToBusinessInformation", "no such business");
		}
		List<Object> layout = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : b.entrySet()) {
			layout.add(CrmStubServer.map("name", e.getKey(), "label", req.data().text("business." + e.getKey(), e.getKey()),
					"value", str(e.getValue())));
		}
		return CrmStubServer.map("layout", layout, "mappings", req.data().layout("Account").get("businessMappings"));
	}

	// ---- privileges on a record, related records ----

	/** The user's privileges (pCodeList) on one record: the role's privileges. */
	Object checkPrivilegesOn(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> role = Data.find(req.data().list("roles"), "id", user.get("roleId"));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		Object codes = req.jsonParam("pCodeList");
		if (codes instanceof List) {
			for (Object c : (List<?>) codes) {
				String code = c instanceof Number ? String.valueOf(((Number) c).longValue()) : String.valueOf(c);
				boolean granted = role != null && (Boolean.TRUE.equals(role.get("allPrivileges"))
						|| (role.get("privileges") instanceof List && ((List<?>) role.get("privileges")).stream()
								.anyMatch(p -> code.equals(str(p)))));
				answer.put(code, granted);
			}
		}
		return answer;
	}

	/** Whether a related record may be created under the record (of any entity): the record must exist. */
	Object createRelate(Request req) {
		req.requireUser();
		ListApi.anyRecord(req.data(), req.param("id", ""));
		return CrmStubServer.ok(true);
	}


}
