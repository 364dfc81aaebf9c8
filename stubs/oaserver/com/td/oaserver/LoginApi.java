package com.td.oaserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

/**
 * The login (url_login): USERNAME, PASSWORD (Base64 when encode_type=1) checked against the users
 * table; status YES with the session and the fields the app reads, NO otherwise. The home grid
 * (my_app_list pages of 9, myoa_appstore) is built from the "modules" rows the user may see.
 */
public class LoginApi {
	public static final String VERSION = "9.2.150815";

	public static void register(OaServer s) {
		s.route("url_login", r -> login(s, r));
	}

	static Object login(OaServer s, Req r) throws Exception {
		JSONObject user = s.store.find("users", "user_id", r.param("USERNAME", ""));
		String pw = r.param("PASSWORD", "");
		if ("1".equals(r.param("encode_type"))) {
			try {
				pw = new String(Base64.getMimeDecoder().decode(pw.trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				pw = null;
			}
		}
		if (user == null || pw == null || !user.optString("password").equals(pw))
			return new JSONObject().put("status", "NO");
		List<JSONObject> apps = modules(s, user);
		StringBuilder list = new StringBuilder(), all = new StringBuilder();
		JSONObject store = new JSONObject();
		for (int i = 0; i < apps.size(); i++) {
			JSONObject m = apps.get(i);
			list.append(i == 0 ? "" : i % 9 == 0 ? "|" : ",").append(m.getString("module"));
			all.append(i == 0 ? "" : ",").append(m.getString("module"));
			store.put(m.getString("module"), new JSONObject().put("APP_ID", m.optString("APP_ID"))
					.put("APP_NAME", m.optString("APP_NAME")).put("APP_ICON", m.optString("APP_ICON"))
					.put("APP_TYPE", m.optString("APP_TYPE")).put("APP_URL", m.optString("APP_URL")));
		}
		JSONObject title = s.store.find("app_titles", "dept_id", user.optString("dept_id"));
		JSONObject o = new JSONObject().put("status", "YES").put("uid", user.getString("uid"))
				.put("login_user_name", user.optString("user_name")).put("td_myoa_version", VERSION)
				.put("session_id", s.newSession(user)).put("myoa_tdim_port", 1188).put("login_func_str", all.toString())
				.put("my_app_list", list.toString()).put("myoa_appstore", store)
				.put("app_title", title == null ? "移动OA" : title.optString("app_title"))
				.put("attendance_mobile_timer", 600).put("has_newversion", "false").put("download_url", "")
				.put("secure_key", "0").put("avatar", user.optString("avatar", "0")).put("photo", user.optString("photo", ""))
				.put("myoa_online_ref_sec", "60");
		if (s.components != null)
			o.put("components", s.components);
		return o;
	}

	/** The modules rows the user may see ("users": ALL or login names separated by commas), in order. */
	static List<JSONObject> modules(OaServer s, JSONObject user) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : s.store.rows("modules")) {
			String users = m.optString("users", "ALL");
			if (users.equals("ALL") || ("," + users + ",").contains("," + user.optString("user_id") + ","))
				out.add(m);
		}
		return out;
	}
}
