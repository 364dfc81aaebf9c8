package com.td.oaserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address book (url_contact: getPsnList, getAllList, getDetail), the area-code/postcode phone book
 * (url_tel_no) and weather (url_weather: regions by TYPE 0/1/2, a city's forecast by TYPE 3).
 * Tables: contacts {q_id, owner ("" = public, else uid), psn_name, sex, ...detail keys};
 * tel_no {area, tel_no, post_no}; regions {code, name}; weather {city, date, weather, temp, wind}.
 */
public class ContactApi {
	/** getDetail keys in the order the card shows them. */
	static final String[] DETAIL = { "psn_name", "sex", "nick_name", "birthday", "dept_long_name", "dept_name", "ministration", "group_name",
			"mobil_no", "tel_no_dept", "fax_no_dept", "email", "oicq_no", "icq_no", "post_no_dept", "add_dept", "tel_no_home", "add_home",
			"post_no_home", "mate", "child", "notes" };

	public static void register(OaServer s) {
		s.route("url_contact", r -> contact(s, r));
		s.route("url_tel_no", r -> telNo(s, r));
		s.route("url_weather", r -> weather(s, r));
	}

	static List<JSONObject> contacts(OaServer s, JSONObject user, String kword) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : s.store.rows("contacts")) {
			String owner = c.optString("owner", "");
			if ((owner.isEmpty() || owner.equals(user.getString("uid"))) && (kword == null || c.optString("psn_name").contains(kword)))
				out.add(c);
		}
		return out;
	}

	static Object contact(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		String atype = r.param("ATYPE", "");
		if (atype.equals("getDetail")) {
			for (JSONObject c : contacts(s, user, null)) {
				if (!c.getString("q_id").equals(r.param("Q_ID")))
					continue;
				JSONObject o = new JSONObject();
				o.put("avatar", c.optString("sex", "0").equals("1") ? "1" : "0");
				for (String k : DETAIL)
					if (c.has(k))
						o.put(k, k.equals("sex") ? (c.getString(k).equals("1") ? "女" : "男") : c.getString(k));
				return o;
			}
			return new JSONObject();
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : contacts(s, user, r.param("KWORD"))) {
			if (atype.equals("getAllList"))
				out.put(new JSONObject().put("psn_name", c.getString("psn_name")).put("mobil_no", c.optString("mobil_no"))
						.put("tel_no_dept", c.optString("tel_no_dept")));
			else
				out.put(new JSONObject().put("q_id", c.getString("q_id")).put("psn_name", c.getString("psn_name")));
		}
		return out;
	}

	/** Entries matching every field given: area contains AREA, the area code and postcode start with TEL_NO / POST_NO. */
	static Object telNo(OaServer s, Req r) throws Exception {
		r.requireUser();
		String area = r.param("AREA", "").trim(), tel = r.param("TEL_NO", "").trim(), post = r.param("POST_NO", "").trim();
		JSONArray out = new JSONArray();
		if (area.isEmpty() && tel.isEmpty() && post.isEmpty())
			return out;
		for (JSONObject t : s.store.rows("tel_no"))
			if (t.getString("area").contains(area) && t.getString("tel_no").startsWith(tel) && t.getString("post_no").startsWith(post))
				out.put(new JSONObject().put("area", t.getString("area")).put("tel_no", t.getString("tel_no")).put("post_no", t.getString("post_no")));
		return out;
	}

	/** "北京市" and "北京" name one place; so do "海淀区" and "海淀". */
	static String place(String name) {
		name = name.trim();
		return name.length() > 2 && (name.endsWith("市") || name.endsWith("区") || name.endsWith("县")) ? name.substring(0, name.length() - 1) : name;
	}

	static Object weather(OaServer s, Req r) throws Exception {
		r.requireUser();
		String type = r.param("TYPE", "0");
		if (type.equals("3")) {
			String city = r.param("CITY", "");
			JSONArray data = new JSONArray();
			for (JSONObject w : s.store.rows("weather"))
				if (!city.isEmpty() && place(w.getString("city")).equals(place(city)))
					data.put(new JSONObject().put("date", w.getString("date")).put("weather", w.getString("weather"))
							.put("temp", w.getString("temp")).put("wind", w.getString("wind")));
			return new JSONObject().put("city", city).put("data", data);
		}
		// TYPE 0: two-digit province codes; 1 / 2: the four / six-digit codes under CODE
		int len = type.equals("0") ? 2 : type.equals("1") ? 4 : 6;
		String parent = type.equals("0") ? "" : r.param("CODE", "");
		JSONObject out = new JSONObject();
		for (JSONObject g : s.store.rows("regions")) {
			String code = g.getString("code");
			if (code.length() == len && code.startsWith(parent))
				out.put(code, g.getString("name"));
		}
		return out;
	}
}
