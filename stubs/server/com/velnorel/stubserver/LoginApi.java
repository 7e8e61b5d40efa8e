// The stub CRM server (stand-in for the real CRM back end): log-in and what the app asks right after it —
// the language data, the users' names for the chat cache, the push binding, the keep-alive and the
// role privileges of the logged-in user; and before it, registering a company and finding a password.
package com.velnorel.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.velnorel.stubserver.CrmStubServer.ApiError;
import static com.velnorel.stubserver.CrmStubServer.map;
import static com.velnorel.stubserver.CrmStubServer.ok;

public class LoginApi implements CrmStubServer.Api {

	static final String WRONG_ACCOUNT = "用户名或密码错误";
	static final String NO_COMPANY = "公司代码不存在";
	static final String NO_ACCOUNT = "账号不存在";

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileApp/login", this::login);
		s.on("language/getLanguage", this::language);
		s.on("mobileApp/queryUsersInfo", this::usersInfo);
		s.on("pushChat/bindUserId", this::bindPushUser);
		s.on("mobileApp/noop", this::keepAlive);
		s.on("mobileApp/checkPrivileges", this::checkPrivileges);
		s.on("mobileApp/register", this::registerCompany);
		s.on("mobileApp/findPassword", this::findPassword);
	}

	/** A new company with its first user (its administrator); the account is an e-mail address or a mobile number. */
	Object registerCompany(Request req) {
		Data data = req.data();
		String account = req.param("account", "").trim();
		if (accountUser(data, account) != null) {
			throw new ApiError("该账号已注册");
		}
		String companyId = data.newId("000-");
		data.list("companies").add(map("id", companyId, "code", companyId, "name", req.param("companyName", "").trim()));
		data.list("users").add(map("id", data.newId("027-"), "companyCode", companyId,
				"name", req.param("userName", "").trim(), account.contains("@") ? "emailAddress" : "mobilePhone", account,
				"password", req.param("password", ""), "roleId", "role-admin", "avatar", ""));
		return ok(true);
	}

	/** Notes a password reset for the account and says where the reset goes; an unknown account is refused. */
	Object findPassword(Request req) {
		Map<String, Object> user = accountUser(req.data(), req.param("account", ""));
		if (user == null) {
			throw new ApiError(NO_ACCOUNT);
		}
		user.put("passwordResetOn", Data.now());
		Object email = user.get("emailAddress");
		return ok(email != null && !email.toString().isEmpty() ? "重置密码的邮件已发送至 " + email
				: "重置密码的短信已发送至 " + user.get("mobilePhone"));
	}

	private static Map<String, Object> accountUser(Data data, String account) {
		for (Map<String, Object> u : data.list("users")) {
			if (matches(u, "emailAddress", account) || matches(u, "mobilePhone", account)) {
				return u;
			}
		}
		return null;
	}

	/** The app's keep-alive: notes when the session's user was last seen. */
	Object keepAlive(Request req) {
		req.requireUser().put("lastSeen", Data.now());
		return ok(true);
	}

	/** Checks the account (e-mail, mobile phone or user name) and password; opens a session. */
	Object login(Request req) {
		Data data = req.data();
		String password = req.param("password", "");
		Map<String, Object> user = null;
		for (Map<String, Object> u : data.list("users")) {
			if (matches(u, "emailAddress", req.param("emailAddress"))
					|| matches(u, "mobilePhone", req.param("mobilePhone"))
					|| matches(u, "userName", req.param("userName"))) {
				user = u;
				break;
			}
		}
		if (user == null || !password.equals(user.get("password"))) {
			throw new ApiError(WRONG_ACCOUNT);
		}
		Map<String, Object> company = Data.find(data.list("companies"), "code", user.get("companyCode"));
		String code = req.param("companyCode", req.param("orgCode", req.param("organizationCode")));
		if (company == null || (code != null && !code.equalsIgnoreCase(String.valueOf(company.get("code"))))) {
			throw new ApiError(NO_COMPANY);
		}
		String token = data.openSession(user);
		req.setCookie(Data.SESSION_COOKIE, token);
		user.put("lastLogin", map("time", Data.now(), "ip", req.param("loginedIp", ""),
				"device", req.param("device", ""), "appVersion", req.param("appv-ver", "")));

		Map<String, Object> role = Data.find(data.list("roles"), "id", user.get("roleId"));
		Map<String, Object> unit = Data.find(data.list("businessUnits"), "id", user.get("businessUnitId"));
		String avatar = avatarUrl(req, user);

		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("userId", user.get("id"));
		answer.put("userName", user.get("name"));
		answer.put("roleId", user.get("roleId"));
		answer.put("roleName", role != null ? role.get("name") : "");
		answer.put("businessUnitId", user.get("businessUnitId"));
		answer.put("businessUnitName", unit != null ? unit.get("name") : "");
		answer.put("organizationId", company.get("id"));
		answer.put("organizationName", company.get("name"));
		answer.put("imgBucketDomain", req.baseUrl() + "/");
		answer.put("myAvatarUrl", avatar);
		answer.put("portraitUri", avatar);
		answer.put("sessionId", token);
		answer.put("mobileToken", token);
		answer.put("token", map("token", "im-" + token, "userId", user.get("id")));
		answer.put("useNewLayout", company.get("useNewLayout") != null ? company.get("useNewLayout") : 0);
		answer.put("panelList", data.list("panels"));
		answer.put("allMenu", visibleMenus(data.list("menus"), role));
		answer.put("navMenu3.1", visibleMenus(data.list("extraMenus"), role));
		return answer;
	}

	/** The texts the app shows, by key (LocaleStrings); a request without session is sent to log in. */
	Object language(Request req) {
		if (req.user() == null) {
			throw new ApiError("isRedirect");
		}
		return req.data().map("language");
	}

	/** Name and avatar of each user of "ids" (comma separated); a user that no longer exists is named so. */
	Object usersInfo(Request req) {
		req.requireUser();
		List<Object> answer = new ArrayList<Object>();
		for (String id : req.param("ids", "").split(",")) {
			id = id.trim();
			if (id.isEmpty()) {
				continue;
			}
			Map<String, Object> u = req.data().user(id);
			answer.add(map("userId", id,
					"userName", u != null ? u.get("name") : req.data().text("thisUserHasBeenDeleted", ""),
					"userAvatar", u != null ? avatarUrl(req, u) : ""));
		}
		return answer;
	}

	/** Remembers the push id of the logged-in user's device. */
	Object bindPushUser(Request req) {
		Map<String, Object> user = req.requireUser();
		user.put("jpushUserId", req.param("jpushUserId", ""));
		return ok(true);
	}

	/** For each privilege code of "pCodeList" (a JSON list) whether the user's role grants it. */
	Object checkPrivileges(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> role = Data.find(req.data().list("roles"), "id", user.get("roleId"));
		Object codes = req.jsonParam("pCodeList");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (codes instanceof List) {
			for (Object c : (List<?>) codes) {
				String code = c instanceof Number ? String.valueOf(((Number) c).longValue()) : String.valueOf(c);
				answer.put(code, grants(role, code));
			}
		}
		return answer;
	}

	static boolean grants(Map<String, Object> role, String code) {
		if (role == null) {
			return false;
		}
		if (Boolean.TRUE.equals(role.get("allPrivileges"))) {
			return true;
		}
		Object granted = role.get("privileges");
		if (granted instanceof List) {
			for (Object g : (List<?>) granted) {
				String p = g instanceof Number ? String.valueOf(((Number) g).longValue()) : String.valueOf(g);
				if (p.equals(code)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The menus a role may see: all, or those named in the role's "menus". */
	static List<Map<String, Object>> visibleMenus(List<Map<String, Object>> menus, Map<String, Object> role) {
		Object allowed = role != null ? role.get("menus") : null;
		if (!(allowed instanceof List)) {
			return menus;
		}
		List<Map<String, Object>> visible = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : menus) {
			if (((List<?>) allowed).contains(m.get("menuName"))) {
				visible.add(m);
			}
		}
		return visible;
	}

	static String avatarUrl(Request req, Map<String, Object> user) {
		Object a = user.get("avatar");
		if (a == null || a.toString().isEmpty()) {
			return "";
		}
		return a.toString().startsWith("http") ? a.toString() : req.baseUrl() + "/" + a;
	}

	private static boolean matches(Map<String, Object> user, String key, String value) {
		return value != null && !value.trim().isEmpty() && user.get(key) != null
				&& value.trim().equalsIgnoreCase(user.get(key).toString());
	}
}
