package com.td.oaserver;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work diaries: lists and details (url_diary), the read page (url_diaryread), new and edited
 * diaries (url_newdiary, multipart), comments, default sharers, and the department search
 * (url_dept_signature). Tables: diary {id, uid, dia_date, dia_type "1"|"2", subject, content,
 * time (unix s of the last change), to_id (login names, comma)}; diary_attach {id, diary_id, name,
 * data (base64)}; diary_comment {id, diary_id, uid, to_name, content, time}; diary_share_default
 * {uid, to_id}.
 */
public class DiaryApi {
	static final int PAGE = 10;

	public static void register(OaServer s) {
		s.route("url_diary", r -> diary(s, r));
		s.route("url_diaryread", r -> read(s, r));
		s.route("url_newdiary", r -> save(s, r));
		s.route("/mobile/diary/attach.php", r -> attachment(s, r));
		s.route("url_dept_signature", r -> depts(s, r));
	}

	static String now() throws Exception {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static boolean sharedWith(JSONObject d, JSONObject user) throws Exception {
		for (String id : d.optString("to_id").split(","))
			if (id.trim().equals(user.optString("user_id")))
				return true;
		return false;
	}

	static boolean mayRead(JSONObject d, JSONObject user) throws Exception {
		return d.optString("uid").equals(user.optString("uid")) || sharedWith(d, user);
	}

	static String name(OaServer s, String uid) throws Exception {
		JSONObject u = s.store.find("users", "uid", uid);
		return u == null ? "" : u.optString("user_name");
	}

	static List<JSONObject> listRows(OaServer s, JSONObject user, boolean share) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject d : s.store.rows("diary"))
			if (share ? sharedWith(d, user) && !d.optString("uid").equals(user.optString("uid"))
					: d.optString("uid").equals(user.optString("uid")))
				rows.add(d);
		rows.sort(Comparator.comparingLong(d -> -d.optLong("time")));
		return rows;
	}

	static List<JSONObject> attachments(OaServer s, JSONObject d) throws Exception {
		return s.store.where("diary_attach", "diary_id", d.optInt("id"));
	}

	static JSONObject item(OaServer s, JSONObject d, boolean share, int count) throws Exception {
		JSONObject o = new JSONObject().put("q_id", String.valueOf(d.optInt("id"))).put("subject", d.optString("subject"))
				.put("content", d.optString("content")).put("count_all", String.valueOf(count))
				.put("has_attachment", attachments(s, d).isEmpty() ? "0" : "1")
				.put("specific_time", String.valueOf(d.optLong("time")));
		if (share)
			o.put("user_name", name(s, d.optString("uid")));
		return o;
	}

	static JSONObject person(OaServer s, String userId) throws Exception {
		JSONObject u = s.store.find("users", "user_id", userId.trim());
		if (u == null)
			return null;
		JSONObject dept = s.store.find("depts", "dept_id", u.optString("dept_id"));
		return new JSONObject().put("user_id", u.optString("user_id")).put("user_name", u.optString("user_name"))
				.put("user_uid", u.optString("uid")).put("dept_name", dept == null ? "" : dept.optString("dept_name"))
				.put("priv_name", u.optString("priv_name"));
	}

	static JSONArray people(OaServer s, String ids) throws Exception {
		JSONArray out = new JSONArray();
		for (String id : ids.split(","))
			if (!id.trim().isEmpty() && person(s, id) != null)
				out.put(person(s, id));
		return out;
	}

	static Object diary(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		String atype = r.param("ATYPE", "");
		if (atype.equals("refreshList")) {
			boolean share = r.param("FTYPE", "diary").equals("share");
			List<JSONObject> rows = listRows(s, user, share);
			String a = r.param("A", "loadList");
			JSONArray data = new JSONArray();
			if (a.equals("getMore")) {
				int from = Integer.parseInt(r.param("CURRITERMS", "0"));
				for (int i = from; i < rows.size() && i < from + PAGE; i++)
					data.put(item(s, rows.get(i), share, rows.size()));
				return data.length() == 0 ? "NOMOREDATA" : new JSONObject().put("data", data);
			}
			String since = r.param("SEND_TIME", "");
			for (JSONObject d : rows)
				if (since.isEmpty() ? data.length() < PAGE : d.optLong("time") >= Long.parseLong(since))
					data.put(item(s, d, share, rows.size()));
			return new JSONObject().put("update_time", now()).put("data", data);
		}
		if (atype.equals("shareUserNew")) {
			JSONObject def = s.store.find("diary_share_default", "uid", user.optString("uid"));
			return people(s, def == null ? "" : def.optString("to_id"));
		}
		JSONObject d = s.store.find("diary", "id", Integer.parseInt(r.param("Q_ID", "0")));
		if (d == null || !mayRead(d, user))
			return new Reply(404, "no diary");
		if (atype.equals("shareUserEdit"))
			return people(s, d.optString("to_id"));
		if (atype.equals("getDiaryContent")) {
			StringBuilder ids = new StringBuilder(), names = new StringBuilder();
			for (JSONObject a : attachments(s, d)) {
				ids.append(a.optInt("id")).append(",");
				names.append(a.optString("name")).append("*");
			}
			boolean mine = d.optString("uid").equals(user.optString("uid"));
			return new JSONObject().put("dia_type_desc", d.optString("dia_type").equals("2") ? "个人日志" : "工作日志")
					.put("dia_date", d.optString("dia_date"))
					.put("dia_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(d.optLong("time") * 1000)))
					.put("subject", d.optString("subject")).put("has_attachment", ids.length() > 0 ? "1" : "0")
					.put("content", d.optString("content")).put("editable", mine ? "1" : "0")
					.put("attachment_id", URLEncoder.encode(ids.toString(), "UTF-8"))
					.put("attachment_name", URLEncoder.encode(names.toString(), "UTF-8"));
		}
		if (atype.equals("addComment")) {
			String content = r.param("CONTENT", "").trim();
			if (content.isEmpty())
				return new JSONObject().put("status", "0").put("msg", "评论内容为空");
			s.store.add("diary_comment", new JSONObject().put("diary_id", d.optInt("id")).put("uid", user.optString("uid"))
					.put("to_name", r.param("TO_NAME", "")).put("content", content).put("time", Long.parseLong(now())));
			return new JSONObject().put("status", "1").put("msg", "评论成功");
		}
		return null;
	}

	static String esc(String t) throws Exception {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean isImage(String name) throws Exception {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
	}

	/** The read page of a diary: text, attachments (pictures open in the app's viewer), comments. */
	static Object read(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		JSONObject d = s.store.find("diary", "id", Integer.parseInt(r.param("dia_id", "0").replaceAll("\\D", "0")));
		if (d == null || !mayRead(d, user))
			return new Reply(404, "<html><body>日志不存在</body></html>");
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(d.optString("subject")))
				.append("</title></head><body><h3>").append(esc(d.optString("subject"))).append("</h3><p>")
				.append(esc(name(s, d.optString("uid")))).append(" ").append(esc(d.optString("dia_date"))).append("</p><div>")
				.append(esc(d.optString("content")).replace("\n", "<br>")).append("</div>");
		for (JSONObject a : attachments(s, d)) {
			String url = "/mobile/diary/attach.php?ATTACHMENT_ID=" + a.optInt("id") + "&ORG_ATTACHMENT_NAME="
					+ URLEncoder.encode(a.optString("name"), "GBK");
			if (isImage(a.optString("name")))
				h.append("<p><img src=\"").append(url).append("\" width=\"120\" onclick=\"Android.ShowPic(this.src,'")
						.append(esc(a.optString("name"))).append("')\"></p>");
			else
				h.append("<p><a href=\"").append(url).append("\">").append(esc(a.optString("name"))).append("</a></p>");
		}
		h.append("<h4>评论</h4><ul id=\"comments\">");
		for (JSONObject c : s.store.where("diary_comment", "diary_id", d.optInt("id"))) {
			h.append("<li>").append(esc(name(s, c.optString("uid"))));
			if (!c.optString("to_name").isEmpty())
				h.append(" @").append(esc(c.optString("to_name")));
			h.append("：").append(esc(c.optString("content"))).append("</li>");
		}
		return h.append("</ul></body></html>").toString();
	}

	static Object attachment(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		JSONObject a = s.store.find("diary_attach", "id", Integer.parseInt(r.param("ATTACHMENT_ID", "0")));
		if (a == null)
			return new Reply(404, "no attachment");
		JSONObject d = s.store.find("diary", "id", a.optInt("diary_id"));
		if (user == null || d == null || !mayRead(d, user))
			return new Reply(403, "no access");
		return Base64.getDecoder().decode(a.optString("data"));
	}

	/** New diary, or (with DIA_ID) the owner's edit of one; "OK" when stored. */
	static Object save(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return "未登录";
		String subject = r.param("subject", "").trim();
		if (subject.isEmpty())
			return "日志标题不能为空";
		String date = r.param("dia_date", "").trim();
		String[] p = date.split("-");
		if (p.length == 3)
			date = String.format("%s-%02d-%02d", p[0], Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
		else
			date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String to = r.param("TO_ID", "").trim();
		JSONObject d;
		String dia = r.param("DIA_ID", "");
		if (!dia.isEmpty()) {
			d = s.store.find("diary", "id", Integer.parseInt(dia));
			if (d == null || !d.optString("uid").equals(user.optString("uid")))
				return "无权编辑该日志";
			List<String> kept = List.of(r.param("ATTACHMENT_ID_OLD", "").split(","));
			for (JSONObject a : attachments(s, d))
				if (!kept.contains(String.valueOf(a.optInt("id"))))
					s.store.remove("diary_attach", a);
		} else {
			d = s.store.add("diary", new JSONObject().put("uid", user.optString("uid")));
		}
		synchronized (d) {
			d.put("dia_date", date).put("dia_type", r.param("dia_type", "1").equals("2") ? "2" : "1").put("subject", subject)
					.put("content", r.param("content", "")).put("to_id", to).put("time", Long.parseLong(now()));
		}
		for (Req.Upload f : r.files.values())
			s.store.add("diary_attach", new JSONObject().put("diary_id", d.optInt("id"))
					.put("name", java.net.URLDecoder.decode(f.filename, "UTF-8"))
					.put("data", Base64.getEncoder().encodeToString(f.bytes)));
		if (r.param("isChecked", "0").equals("1")) {
			JSONObject def = s.store.find("diary_share_default", "uid", user.optString("uid"));
			if (def == null)
				s.store.add("diary_share_default", new JSONObject().put("uid", user.optString("uid")).put("to_id", to));
			else
				synchronized (def) {
					def.put("to_id", to);
				}
		}
		return "OK";
	}

	/** 1 for a top department, 2 for one below it, and so on. */
	static int level(OaServer s, JSONObject d) throws Exception {
		int n = 1;
		for (JSONObject p = s.store.find("depts", "dept_id", d.optString("parent", "0")); p != null && n < 20; n++)
			p = s.store.find("depts", "dept_id", p.optString("parent", "0"));
		return n;
	}

	/** Departments whose name holds KEYWORD (all for an empty one). */
	static Object depts(OaServer s, Req r) throws Exception {
		String kw = r.param("KEYWORD", "").trim();
		JSONArray out = new JSONArray();
		for (JSONObject d : s.store.rows("depts"))
			if (d.optString("dept_name").contains(kw))
				out.put(new JSONObject().put("dept_id", d.optString("dept_id")).put("dept_name", d.optString("dept_name"))
						.put("rating", String.valueOf(level(s, d))));
		return out;
	}
}
