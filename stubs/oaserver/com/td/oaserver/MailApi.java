package com.td.oaserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal mail. Table "mail" holds one row a message (from_uid, subject, content as HTML,
 * send_time in epoch seconds, to_id / copy_to_id as comma lists of login names, webmail_to,
 * webmail_from for mail from outside, important, attachments [ids]); table "mailbox" holds one row
 * a copy (id = the app's q_id, mail_id, uid of the owner, box "inbox" or "sent", read_flag);
 * table "mail_attach" holds the files (name, base64 data or plain text).
 */
public class MailApi {
	static final int PAGE = 10;

	public static void register(OaServer s) {
		s.route("url_email", r -> list(s, r));
		s.route("url_sendemail", r -> send(s, r));
		s.route("url_emailread", r -> read(s, r, "inbox"));
		s.route("url_webemailread", r -> read(s, r, "inbox"));
		s.route("url_outbox_emailread", r -> read(s, r, "sent"));
		s.route("/general/email/inbox/delete.php", r -> delete(s, r, "inbox"));
		s.route("/general/email/sentbox/delete.php", r -> delete(s, r, "sent"));
		s.route("/mobile/email/attach.php", r -> attachment(s, r));
		s.route("url_user_card", r -> card(s, r));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String fmt(long secs, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(secs * 1000));
	}

	static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		if (list != null)
			for (String x : list.split(","))
				if (!x.trim().isEmpty())
					out.add(x.trim());
		return out;
	}

	static JSONObject userById(OaServer s, String userId) {
		return s.store.find("users", "user_id", userId);
	}

	static String deptName(OaServer s, JSONObject user) {
		JSONObject d = user == null ? null : s.store.find("depts", "dept_id", user.optString("dept_id"));
		return d == null ? "" : d.optString("dept_name");
	}

	/** Names, roles and departments of a comma list of login names, joined by "," without a trailing one. */
	static String[] people(OaServer s, String ids) {
		List<String> names = new ArrayList<>(), privs = new ArrayList<>(), depts = new ArrayList<>();
		for (String id : split(ids)) {
			JSONObject u = userById(s, id);
			names.add(u == null ? id : u.optString("user_name"));
			privs.add(u == null ? "" : u.optString("priv_name"));
			depts.add(u == null ? "" : deptName(s, u));
		}
		return new String[] { String.join(",", names), String.join(",", privs), String.join(",", depts) };
	}

	/** The rows of one user's box, newest first. */
	static List<JSONObject> box(OaServer s, JSONObject user, String box) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject b : s.store.where("mailbox", "uid", user.optString("uid")))
			if (box.equals(b.optString("box")) && s.store.find("mail", "id", b.opt("mail_id")) != null)
				out.add(b);
		out.sort((a, b) -> {
			long ta = mail(s, a).optLong("send_time"), tb = mail(s, b).optLong("send_time");
			return ta != tb ? Long.compare(tb, ta) : Integer.compare(b.optInt("id"), a.optInt("id"));
		});
		return out;
	}

	static JSONObject mail(OaServer s, JSONObject boxRow) {
		return s.store.find("mail", "id", boxRow.opt("mail_id"));
	}

	/** One list item in the form inBoxList / outBoxList read. */
	static JSONObject item(OaServer s, JSONObject b) throws Exception {
		JSONObject m = mail(s, b);
		JSONObject from = s.store.find("users", "uid", m.optString("from_uid"));
		boolean web = m.has("webmail_from");
		String[] to = people(s, m.optString("to_id"));
		String[] copy = people(s, m.optString("copy_to_id"));
		long t = m.optLong("send_time");
		JSONObject o = new JSONObject();
		o.put("q_id", String.valueOf(b.opt("id")));
		o.put("read_flag", b.optString("read_flag", "0"));
		o.put("subject", m.optString("subject"));
		o.put("send_time", fmt(t, "yyyy-MM-dd HH:mm"));
		o.put("has_attachment", m.optJSONArray("attachments") != null && m.optJSONArray("attachments").length() > 0 ? "1" : "0");
		o.put("important_desc", m.optString("important", "0"));
		o.put("is_webmail", web ? "1" : "0");
		o.put("content", m.optString("content"));
		o.put("specific_time", fmt(t, "yyyy-MM-dd HH:mm:ss"));
		o.put("copy_to_id", m.optString("copy_to_id"));
		o.put("copy_to_name", copy[0]);
		if ("sent".equals(b.optString("box"))) {
			List<String> names = new ArrayList<>(Arrays.asList(to[0].isEmpty() ? new String[0] : to[0].split(",")));
			names.addAll(split(m.optString("webmail_to")));
			o.put("from_name", String.join(",", names));
			o.put("from_user_id", from == null ? "" : from.optString("user_id"));
			return o;
		}
		o.put("from_name", web ? m.optString("webmail_from") : from == null ? "" : from.optString("user_name"));
		o.put("from_user_id", web || from == null ? "" : from.optString("user_id"));
		o.put("user_uid", web || from == null ? "" : from.optString("uid"));
		o.put("dept_name", web ? "" : deptName(s, from));
		o.put("priv_name", web || from == null ? "" : from.optString("priv_name"));
		o.put("to_id", m.optString("to_id"));
		o.put("to_name", to[0]);
		o.put("to_priv_name", to[1]);
		o.put("to_dept_name", to[2]);
		o.put("copy_priv_name", copy[1]);
		o.put("copy_dept_name", copy[2]);
		return o;
	}

	static JSONArray items(OaServer s, List<JSONObject> rows) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject b : rows)
			a.put(item(s, b));
		return a;
	}

	static Object list(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		String box = "send".equals(r.param("ETYPE")) ? "sent" : "inbox";
		List<JSONObject> rows = box(s, user, box);
		String a = r.param("A", "loadList");
		if ("queryEmail".equals(r.param("ATYPE"))) {
			String kw = r.param("Kword", "").toLowerCase();
			int size = Integer.parseInt(r.param("PAGE_SIZE", String.valueOf(PAGE)));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject b : rows) {
				JSONObject m = mail(s, b);
				if (found.size() < size && (m.optString("subject").toLowerCase().contains(kw)
						|| m.optString("content").toLowerCase().contains(kw)))
					found.add(b);
			}
			return items(s, found);
		}
		JSONObject out = new JSONObject();
		out.put("update_time", String.valueOf(now()));
		if ("getMore".equals(a)) {
			int from = Integer.parseInt(r.param("CURRITERMS", "0"));
			if (from >= rows.size())
				return "NOMOREDATA";
			out.remove("update_time");
			out.put("data", items(s, rows.subList(from, Math.min(rows.size(), from + PAGE))));
			return out;
		}
		if ("getNew".equals(a)) {
			int latest = Integer.parseInt(r.param("LATEST_ID", "0").isEmpty() ? "0" : r.param("LATEST_ID"));
			List<JSONObject> fresh = new ArrayList<>();
			for (JSONObject b : rows)
				if (b.optInt("id") > latest)
					fresh.add(b);
			out.put("data", items(s, fresh));
			return out;
		}
		String since = r.param("SEND_TIME");
		if (since != null && !since.isEmpty()) {
			long t = Long.parseLong(since);
			List<JSONObject> fresh = new ArrayList<>();
			for (JSONObject b : rows)
				if (mail(s, b).optLong("send_time") >= t)
					fresh.add(b);
			out.put("data", fresh.isEmpty() ? "NONEWDATA" : items(s, fresh));
			return out;
		}
		out.put("data", items(s, rows.subList(0, Math.min(rows.size(), PAGE))));
		return out;
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br>");
	}

	static Object send(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		Set<String> to = new LinkedHashSet<>(split(r.param("TO_ID"))), copy = new LinkedHashSet<>(split(r.param("COPY_TO_ID")));
		copy.removeAll(to);
		List<String> web = split(r.param("TO_WEBMAIL"));
		for (String id : to)
			if (userById(s, id) == null)
				return "-ERR no user " + id;
		for (String id : copy)
			if (userById(s, id) == null)
				return "-ERR no user " + id;
		if (to.isEmpty() && web.isEmpty())
			return "-ERR no recipient";
		String subject = r.param("SUBJECT", "").trim();
		if (subject.isEmpty())
			return "-ERR no subject";
		String content = esc(r.param("CONTENT", ""));
		JSONArray atts = new JSONArray();
		String emailId = r.param("EMAIL_ID");
		if (emailId != null && !emailId.isEmpty()) {
			JSONObject ob = s.store.find("mailbox", "id", emailId);
			if (ob != null && ob.optString("uid").equals(user.optString("uid")) && mail(s, ob) != null) {
				JSONObject om = mail(s, ob);
				JSONObject of = s.store.find("users", "uid", om.optString("from_uid"));
				content += "<br><br>------------------ 原始邮件 ------------------<br>发件人："
						+ esc(om.has("webmail_from") ? om.optString("webmail_from") : of == null ? "" : of.optString("user_name"))
						+ "<br>发送时间：" + fmt(om.optLong("send_time"), "yyyy-MM-dd HH:mm:ss") + "<br>主题："
						+ esc(om.optString("subject")) + "<br><br>" + om.optString("content");
				if ("forward".equals(r.param("SEND_TYPE")) && om.optJSONArray("attachments") != null)
					atts = new JSONArray(om.optJSONArray("attachments").toString());
			}
		}
		for (Req.Upload u : r.files.values()) {
			JSONObject att = new JSONObject().put("name", u.filename).put("data", Base64.getEncoder().encodeToString(u.bytes));
			atts.put(s.store.add("mail_attach", att).opt("id"));
		}
		JSONObject m = new JSONObject();
		m.put("from_uid", user.optString("uid"));
		m.put("subject", subject);
		m.put("content", content);
		m.put("send_time", now());
		m.put("to_id", String.join(",", to));
		m.put("copy_to_id", String.join(",", copy));
		m.put("webmail_to", String.join(",", web));
		m.put("important", r.param("IMPORTANT", "0"));
		m.put("attachments", atts);
		synchronized (s.store) {
			m.put("id", s.store.nextId("mail"));
			s.store.add("mail", m);
			Set<String> all = new LinkedHashSet<>(to);
			all.addAll(copy);
			for (String id : all)
				addBox(s, m, userById(s, id).optString("uid"), "inbox", "0");
			addBox(s, m, user.optString("uid"), "sent", "1");
		}
		return "+OK";
	}

	static void addBox(OaServer s, JSONObject m, String uid, String box, String read) throws Exception {
		JSONObject b = new JSONObject().put("mail_id", m.opt("id")).put("uid", uid).put("box", box).put("read_flag", read);
		b.put("id", s.store.nextId("mailbox"));
		s.store.add("mailbox", b);
	}

	/** The owner's box row of EMAIL_ID, or null. */
	static JSONObject own(OaServer s, JSONObject user, String id, String box) {
		JSONObject b = id == null ? null : s.store.find("mailbox", "id", id);
		if (b == null || user == null || !b.optString("uid").equals(user.optString("uid")) || !box.equals(b.optString("box")))
			return null;
		return mail(s, b) == null ? null : b;
	}

	static Object read(OaServer s, Req r, String box) throws Exception {
		JSONObject user = r.user();
		JSONObject b = own(s, user, r.param("EMAIL_ID"), box);
		if (b == null)
			return new Reply(404, "<html><body>邮件不存在或无权查看</body></html>");
		b.put("read_flag", "1");
		JSONObject m = mail(s, b);
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(m.optString("subject")))
				.append("</title></head><body><h3>").append(esc(m.optString("subject"))).append("</h3><div>")
				.append(m.optString("content")).append("</div>");
		JSONArray atts = m.optJSONArray("attachments");
		if (atts != null && atts.length() > 0) {
			h.append("<hr><div>附件：</div>");
			for (int i = 0; i < atts.length(); i++) {
				JSONObject a = s.store.find("mail_attach", "id", atts.opt(i));
				if (a == null)
					continue;
				h.append("<div><a href=\"/mobile/email/attach.php?P=").append(r.param("P", ""))
						.append("&ATTACHMENT_ID=").append(a.opt("id")).append("&ORG_ATTACHMENT_NAME=")
						.append(URLEncoder.encode(a.optString("name"), "GBK")).append("\">")
						.append(esc(a.optString("name"))).append("</a></div>");
			}
		}
		return h.append("</body></html>").toString();
	}

	static Object attachment(OaServer s, Req r) throws Exception {
		r.requireUser();
		JSONObject a = s.store.find("mail_attach", "id", r.param("ATTACHMENT_ID"));
		if (a == null)
			return new Reply(404, "no such attachment");
		byte[] data = a.has("data") ? Base64.getDecoder().decode(a.optString("data"))
				: a.optString("text").getBytes(StandardCharsets.UTF_8);
		return new Reply(200, "application/octet-stream", data).header("Content-Disposition",
				"attachment; filename=\"" + URLEncoder.encode(a.optString("name"), "UTF-8") + "\"");
	}

	static Object delete(OaServer s, Req r, String box) throws Exception {
		JSONObject user = r.requireUser();
		int n = 0;
		for (String id : split(r.param("DELETE_STR"))) {
			JSONObject b = own(s, user, id, box);
			if (b != null && s.store.remove("mailbox", b))
				n++;
		}
		return "OK " + n;
	}

	static Object card(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		String uid = r.param("USER_UID", ""), id = r.param("USER_ID", "");
		JSONObject u = !uid.isEmpty() ? s.store.find("users", "uid", uid) : !id.isEmpty() ? userById(s, id) : me;
		if (u == null)
			return new Reply(404, "no such user");
		JSONObject o = new JSONObject(u.toString());
		o.remove("password");
		o.put("dept_name", deptName(s, u));
		return o;
	}
}
