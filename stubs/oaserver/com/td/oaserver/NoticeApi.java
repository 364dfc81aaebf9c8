package com.td.oaserver;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notices (url_notify, url_notifyread), news (url_news, url_newsread) and notes (url_note).
 * Tables: notify / news {q_id, subject, content, from_name, time (unix s), to_dept ("ALL" or dept ids),
 * top, subject_color, attachment_name, attachment_text, image_name, image_data (base64), readers [uid], click_count};
 * notes {NOTE_ID, UID, CONTENT, COLOR, CREATE_TIME, EDIT_TIME}.
 */
public class NoticeApi {
	static final int PAGE = 10;

	public static void register(OaServer s) {
		s.route("url_notify", r -> list(s, r, "notify"));
		s.route("url_news", r -> list(s, r, "news"));
		s.route("url_notifyread", r -> read(s, r, "notify", r.param("NOTIFY_ID")));
		s.route("url_newsread", r -> read(s, r, "news", r.param("NEWS_ID")));
		s.route("/mobile/notify/attach.php", r -> attachment(s, r));
		s.route("url_note", r -> notes(s, r));
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static boolean visible(JSONObject row, JSONObject user) throws Exception {
		String to = row.optString("to_dept", "ALL");
		if (to.isEmpty() || to.equals("ALL"))
			return true;
		for (String d : to.split(","))
			if (d.equals(user.optString("dept_id")))
				return true;
		for (String u : row.optString("to_uid", "").split(","))
			if (u.equals(user.optString("uid")))
				return true;
		return false;
	}

	/** The rows the user may see, pinned first (notices), then newest first. */
	static List<JSONObject> visibleRows(OaServer s, String table, JSONObject user) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : s.store.rows(table))
			if (visible(row, user))
				rows.add(row);
		rows.sort(Comparator.<JSONObject>comparingInt(r -> table.equals("notify") ? -r.optInt("top", 0) : 0)
				.thenComparing(r -> -r.optLong("time", 0)));
		return rows;
	}

	static JSONObject item(String table, JSONObject row, JSONObject user) throws Exception {
		JSONObject o = new JSONObject();
		o.put("q_id", row.getString("q_id"));
		boolean read = false;
		JSONArray readers = row.optJSONArray("readers");
		for (int i = 0; readers != null && i < readers.length(); i++)
			read |= readers.getString(i).equals(user.getString("uid"));
		o.put("read_flag", read ? "1" : "0");
		o.put("subject", row.getString("subject"));
		o.put("send_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(row.optLong("time") * 1000)));
		o.put("from_name", row.optString("from_name"));
		o.put("has_attachment", row.optString("attachment_name").isEmpty() ? "0" : "1");
		o.put("subject_color", row.optString("subject_color"));
		o.put("content", row.optString("content"));
		o.put("specific_time", String.valueOf(row.optLong("time")));
		if (table.equals("notify"))
			o.put("top", row.optString("top", "0"));
		else
			o.put("click_count", String.valueOf(row.optInt("click_count", 0)));
		return o;
	}

	/** HttpRequest: P, ATYPE=refreshList, A=loadList|getMore|getNew, FTYPE, SEND_TIME, CURRITERMS, LATEST_ID. */
	static Object list(OaServer s, Req r, String table) throws Exception {
		JSONObject user = r.requireUser();
		List<JSONObject> rows = visibleRows(s, table, user);
		String a = r.param("A", "loadList");
		JSONArray data = new JSONArray();
		if (a.equals("getMore")) {
			int from = Integer.parseInt(r.param("CURRITERMS", "0"));
			for (int i = from; i < rows.size() && i < from + PAGE; i++)
				data.put(item(table, rows.get(i), user));
			if (data.length() == 0)
				return "NOMOREDATA";
			return new JSONObject().put("data", data);
		}
		String since = r.param("SEND_TIME", "");
		int n = 0;
		for (JSONObject row : rows) {
			if (!since.isEmpty() ? row.optLong("time") >= Long.parseLong(since) && !row.getString("q_id").equals(r.param("LATEST_ID")) : n < PAGE) {
				data.put(item(table, row, user));
				n++;
			}
		}
		JSONObject out = new JSONObject().put("update_time", now()).put("data", data);
		if (table.equals("notify")) {
			StringBuilder top = new StringBuilder();
			for (JSONObject row : rows)
				if (row.optString("top").equals("1"))
					top.append(top.length() > 0 ? "," : "").append(row.getString("q_id"));
			out.put("topidstr", top.toString());
		}
		return out;
	}

	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The read page (HTML) of one notice or news item; marks it read and counts the click. */
	static Object read(OaServer s, Req r, String table, String id) throws Exception {
		JSONObject user = r.requireUser();
		JSONObject row = s.store.find(table, "q_id", id);
		if (row == null || !visible(row, user))
			return new Reply(404, "<html><body>记录不存在</body></html>");
		synchronized (row) {
			JSONArray readers = row.optJSONArray("readers");
			if (readers == null)
				row.put("readers", readers = new JSONArray());
			boolean seen = false;
			for (int i = 0; i < readers.length(); i++)
				seen |= readers.getString(i).equals(user.getString("uid"));
			if (!seen)
				readers.put(user.getString("uid"));
			if (table.equals("news"))
				row.put("click_count", row.optInt("click_count", 0) + 1);
		}
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(row.getString("subject")))
				.append("</title></head><body><h3 id=\"subject\">").append(esc(row.getString("subject"))).append("</h3><p>")
				.append(esc(row.optString("from_name"))).append(" ")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(row.optLong("time") * 1000)))
				.append("</p><div id=\"content\">").append(row.optString("content")).append("</div>");
		String name = row.optString("attachment_name");
		if (!name.isEmpty()) {
			String url = "/mobile/notify/attach.php?MODULE=" + table + "&Q_ID=" + id + "&ORG_ATTACHMENT_NAME=" + URLEncoder.encode(name, "GBK");
			html.append("<p><a href=\"").append(url).append("\">").append(esc(name)).append("</a></p>");
		}
		if (!row.optString("image_name").isEmpty())
			html.append("<p><img src=\"/mobile/notify/attach.php?MODULE=").append(table).append("&Q_ID=").append(id)
					.append("&IMAGE=1\" onclick=\"Android.ShowPic(this.src,'").append(esc(row.getString("image_name"))).append("')\"></p>");
		return html.append("</body></html>").toString();
	}

	static Object attachment(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		JSONObject row = s.store.find(r.param("MODULE", "notify"), "q_id", r.param("Q_ID"));
		if (row != null && r.param("IMAGE") != null && !row.optString("image_data").isEmpty())
			return new Reply(200, "image/png", java.util.Base64.getDecoder().decode(row.getString("image_data")));
		if (row == null || row.optString("attachment_name").isEmpty() || (user != null && !visible(row, user)))
			return new Reply(404, "not found");
		return new Reply(200, "application/octet-stream", row.optString("attachment_text").getBytes(java.nio.charset.StandardCharsets.UTF_8))
				.header("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(row.optString("attachment_name"), "UTF-8"));
	}

	static String addslashes(String t) {
		return t.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Notes of the session's user (cookie PHPSESSID): get_multi, get_one, add, update, delete. */
	static Object notes(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONObject().put("code", "0").put("data", "未登录");
		String uid = user.getString("uid");
		String action = r.param("action", "");
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		switch (action) {
		case "get_multi": {
			List<JSONObject> mine = s.store.where("notes", "UID", uid);
			mine.sort(Comparator.comparing((JSONObject n) -> n.optString("EDIT_TIME")).thenComparing(n -> n.optInt("id")).reversed());
			int from = Integer.parseInt(r.param("start", "0"));
			JSONArray data = new JSONArray();
			for (int i = from; i < mine.size() && i < from + PAGE; i++) {
				JSONObject n = mine.get(i);
				data.put(new JSONObject().put("NOTE_ID", n.getString("NOTE_ID")).put("UID", uid).put("CONTENT", addslashes(n.getString("CONTENT")))
						.put("COLOR", n.getString("COLOR")).put("CREATE_TIME", n.getString("CREATE_TIME")).put("EDIT_TIME", n.getString("EDIT_TIME")));
			}
			return new JSONObject().put("code", "1").put("data", data);
		}
		case "get_one": {
			JSONObject n = own(s, uid, r.param("note_id"));
			if (n == null)
				return new JSONObject().put("code", "0").put("data", "便签不存在");
			return new JSONObject().put("code", "1").put("data", new JSONObject().put("CONTENT", addslashes(n.getString("CONTENT")))
					.put("COLOR", n.getString("COLOR")).put("EDIT_TIME", n.getString("EDIT_TIME")));
		}
		case "add": {
			String content = r.param("content", "");
			if (content.isEmpty())
				return new JSONObject().put("code", "0").put("data", "内容为空");
			synchronized (s.store) {
				int id = s.store.nextId("notes");
				s.store.add("notes", new JSONObject().put("id", id).put("NOTE_ID", String.valueOf(id)).put("UID", uid).put("CONTENT", content)
						.put("COLOR", r.param("color", "0")).put("CREATE_TIME", stamp).put("EDIT_TIME", stamp));
			}
			return new JSONObject().put("code", "1");
		}
		case "update": {
			JSONObject n = own(s, uid, r.param("note_id"));
			if (n == null || r.param("content", "").isEmpty())
				return new JSONObject().put("code", "0").put("data", "便签不存在");
			synchronized (n) {
				n.put("CONTENT", r.param("content")).put("COLOR", r.param("color", n.getString("COLOR"))).put("EDIT_TIME", stamp);
			}
			return new JSONObject().put("code", "1");
		}
		case "delete": {
			int count = 0;
			for (String id : r.param("note_id_str", "").split(",")) {
				JSONObject n = own(s, uid, id);
				if (n != null && s.store.remove("notes", n))
					count++;
			}
			return new JSONObject().put("code", "1").put("data", String.valueOf(count));
		}
		default:
			return new JSONObject().put("code", "0").put("data", "未知操作");
		}
	}

	static JSONObject own(OaServer s, String uid, String noteId) throws Exception {
		JSONObject n = s.store.find("notes", "NOTE_ID", noteId);
		return n != null && n.getString("UID").equals(uid) ? n : null;
	}
}
