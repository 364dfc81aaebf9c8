package com.td.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar events (url_calendar, url_newcalendar). Table calendar {id, uid, cal_date "yyyy-MM-dd",
 * cal_time, end_time "HH:mm", cal_type "1"|"2", cal_level ""|"1".."4", content}.
 */
public class CalendarApi {
	static final String[] LEVELS = { "", "重要/紧急", "重要/不紧急", "不重要/紧急", "不重要/不紧急" };
	static final String[] COLORS = { "", "#FF0000", "#FF8800", "#0088FF", "#00AA00" };
	/** Days before today that the list still shows. */
	static final int PAST_DAYS = 7;

	public static void register(OaServer s) {
		s.route("url_calendar", r -> list(s, r));
		s.route("url_newcalendar", r -> save(s, r));
	}

	static String day(Calendar c) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** "yyyy-M-d" (or padded) → "yyyy-MM-dd"; null when it is not a date. */
	static String pad(String date) throws Exception {
		String[] p = date.trim().split("-");
		try {
			return String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (Exception e) {
			return null;
		}
	}

	static JSONObject event(JSONObject e) throws Exception {
		int level = 0;
		try {
			level = Integer.parseInt(e.optString("cal_level"));
		} catch (NumberFormatException x) {
			// "" = not specified
		}
		if (level < 0 || level >= LEVELS.length)
			level = 0;
		return new JSONObject().put("q_id", String.valueOf(e.optInt("id"))).put("cal_time", e.optString("cal_time"))
				.put("end_time", e.optString("end_time")).put("cal_level_desc", LEVELS[level])
				.put("cal_level_color", COLORS[level]).put("content", e.optString("content"))
				.put("cal_type", e.optString("cal_type").equals("2") ? "个人事务" : "工作事务");
	}

	/** The user's events by day, from a week ago on; today and the next two days always appear. */
	static Object list(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -PAST_DAYS);
		String from = day(c);
		TreeMap<String, List<JSONObject>> days = new TreeMap<>();
		c = Calendar.getInstance();
		for (int i = 0; i < 3; i++, c.add(Calendar.DAY_OF_MONTH, 1))
			days.put(day(c), new ArrayList<>());
		for (JSONObject e : s.store.where("calendar", "uid", user.optString("uid")))
			if (e.optString("cal_date").compareTo(from) >= 0)
				days.computeIfAbsent(e.optString("cal_date"), k -> new ArrayList<>()).add(e);
		JSONArray out = new JSONArray();
		for (String d : days.keySet()) {
			List<JSONObject> events = days.get(d);
			events.sort(Comparator.comparing(e -> e.optString("cal_time")));
			JSONArray content = new JSONArray();
			for (JSONObject e : events)
				content.put(event(e));
			if (events.isEmpty())
				content.put(new JSONObject().put("q_id", "").put("cal_time", "").put("end_time", "").put("cal_level_desc", "")
						.put("cal_level_color", "").put("content", "nodata").put("cal_type", ""));
			out.put(new JSONObject().put("cal_date", d).put("cal_content", content));
		}
		return out;
	}

	/** One new or edited event; or, with cal_type "0", the device events sent as comma-joined fields. */
	static Object save(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		if (r.param("cal_type", "").equals("0") && r.param("q_id") == null) {
			String[] times = r.param("cal_time", "").split(",", -1), ends = r.param("end_time", "").split(",", -1),
					contents = r.param("content", "").split(",", -1), dates = r.param("cal_date", "").split(",", -1);
			int n = 0;
			for (int i = 0; i < dates.length && i < times.length && i < ends.length && i < contents.length; i++) {
				if (pad(dates[i]) == null || contents[i].trim().isEmpty())
					continue;
				s.store.add("calendar", new JSONObject().put("uid", user.optString("uid")).put("cal_date", pad(dates[i]))
						.put("cal_time", times[i]).put("end_time", ends[i]).put("cal_type", "1").put("cal_level", "")
						.put("content", contents[i]));
				n++;
			}
			return new JSONObject().put("status", "1").put("count", n);
		}
		String date = pad(r.param("cal_date", ""));
		String content = r.param("content", "").trim();
		if (date == null || content.isEmpty())
			return new JSONObject().put("status", "0").put("msg", "日期和内容不能为空");
		JSONObject e;
		String id = r.param("q_id", "");
		if (id.isEmpty()) {
			e = s.store.add("calendar", new JSONObject().put("uid", user.optString("uid")));
		} else {
			e = s.store.find("calendar", "id", id);
			if (e == null || !e.optString("uid").equals(user.optString("uid")))
				return new JSONObject().put("status", "0").put("msg", "日程不存在");
		}
		synchronized (e) {
			e.put("cal_date", date).put("cal_time", r.param("cal_time", "")).put("end_time", r.param("end_time", ""))
					.put("cal_type", r.param("cal_type", "1").equals("2") ? "2" : "1").put("cal_level", r.param("cal_level", ""))
					.put("content", content);
		}
		return new JSONObject().put("status", "1").put("q_id", String.valueOf(e.optInt("id")));
	}
}
