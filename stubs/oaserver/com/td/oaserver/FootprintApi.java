package com.td.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Footprints (footprints_url) and attendance records (attendance_url). Tables: footprints {id, uid,
 * lng, lat, location, province, time "yyyy-MM-dd HH:mm:ss"}; attend (clock-ins) {id, uid, time
 * "yyyy-MM-dd HH:mm:ss", register_type (odd = on duty, even = off duty, 0 = outside duty),
 * register_time (the duty's time), duty_type, attend_location "address|name", attend_result}.
 */
public class FootprintApi {
	public static void register(OaServer s) {
		s.route("footprints_url", r -> footprint(s, r));
		s.route("attendance_url", r -> attendance(s, r));
	}

	static Object footprint(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONObject().put("status", "0");
		if (r.param("LAT") == null || r.param("LNG") == null)
			return new JSONObject().put("status", "0");
		s.store.add("footprints", new JSONObject().put("uid", user.optString("uid")).put("lng", r.param("LNG"))
				.put("lat", r.param("LAT")).put("location", r.param("LOCATION", "")).put("province", r.param("PROVINCE", ""))
				.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return new JSONObject().put("status", "1");
	}

	/** The user's clock-ins whose time starts with the day ("yyyy-MM-dd"), earliest first. */
	static List<JSONObject> day(OaServer s, JSONObject user, String day) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : s.store.where("attend", "uid", user.optString("uid")))
			if (a.optString("time").startsWith(day))
				rows.add(a);
		rows.sort(Comparator.comparing(a -> a.optString("time")));
		return rows;
	}

	static JSONArray rows(List<JSONObject> list) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : list)
			out.put(new JSONObject().put("register_type", a.optString("register_type", "0"))
					.put("register_time", a.optString("register_time")).put("duty_type", a.optString("duty_type"))
					.put("attend_time", a.optString("time").length() >= 16 ? a.optString("time").substring(11, 16) : "")
					.put("attend_location", a.optString("attend_location")).put("attend_result", a.optString("attend_result")));
		return out;
	}

	/** "2015-3-5" or "2015-03-05" → "2015-03-05". */
	static String pad(String y, String m, String d) throws Exception {
		return String.format("%04d-%02d-%02d", Integer.parseInt(y.trim()), Integer.parseInt(m.trim()), Integer.parseInt(d.trim()));
	}

	static Object attendance(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONObject().put("status", "0").put("tips", "未登录");
		String atype = r.param("ATYPE", "");
		if (atype.equals("getMyAttend")) {
			String month = pad(r.param("YEAR", "0"), r.param("MONTH", "0"), "1").substring(0, 8);
			TreeSet<String> days = new TreeSet<>();
			for (JSONObject a : s.store.where("attend", "uid", user.optString("uid")))
				if (a.optString("time").startsWith(month))
					days.add(a.optString("time").substring(0, 10));
			JSONObject data = new JSONObject().put("month", new JSONArray(days));
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (today.startsWith(month))
				data.put("today", rows(day(s, user, today)));
			return new JSONObject().put("status", "1").put("data", data);
		}
		if (atype.equals("getDayAttend")) {
			String[] p = r.param("DAY", "").split("-");
			if (p.length != 3)
				return new JSONObject().put("status", "0").put("tips", "日期有误");
			List<JSONObject> list = day(s, user, pad(p[0], p[1], p[2]));
			if (list.isEmpty())
				return new JSONObject().put("status", "0").put("tips", "当天没有打卡记录");
			return new JSONObject().put("status", "1").put("data", rows(list));
		}
		return null;
	}
}
