package com.td.oaserver;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages (url_message: conversation list, one conversation's history, send, read marks), voice
 * and file messages (url_uploadvoice, /ispirit/im/down.php), reminders (sms_url), and the people
 * lookups (url_user_choose: name search, department tree, departments; url_user_info: online
 * users).
 * Tables: messages {id, from_uid, to_uid, content, msg_cate, send_timestamps, read},
 * im_files {id, uid, name, data (base64)}, reminders {id, to_uid, from_uid, content, sms_type,
 * time, read}.
 */
public class MessageApi {
	static final int USER_PAGE = 10;

	public static void register(OaServer s) {
		s.route("url_message", r -> message(s, r));
		s.route("url_uploadvoice", r -> upload(s, r));
		s.route("/ispirit/im/down.php", r -> down(s, r));
		s.route("sms_url", r -> sms(s, r));
		s.route("/mobile/sms/read.php", r -> smsPage(s, r));
		s.route("url_user_choose", r -> userChoose(s, r));
		s.route("url_user_info", r -> userInfo(s, r));
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static String date(String secs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(secs) * 1000));
	}

	static JSONObject user(OaServer s, String uid) {
		return s.store.find("users", "uid", uid);
	}

	static String name(OaServer s, String uid) {
		JSONObject u = user(s, uid);
		return u == null ? uid : u.optString("user_name");
	}

	static String avatar(OaServer s, String uid) {
		JSONObject u = user(s, uid);
		return u == null ? "0" : u.optString("sex", "0");
	}

	static String deptName(OaServer s, String deptId) {
		JSONObject d = s.store.find("depts", "dept_id", deptId);
		return d == null ? "" : d.optString("dept_name");
	}

	static boolean online(OaServer s, String uid) {
		return s.sessions.containsValue(uid);
	}

	/** When the user came online (larger is later; 0 if never). */
	static long since(OaServer s, JSONObject u) {
		return s.cameOnline.getOrDefault(u.optString("uid"), 0L);
	}

	/** What the conversation list shows for a message. */
	static String summary(JSONObject m) {
		switch (m.optString("msg_cate")) {
		case "image":
			return "[图片]";
		case "file":
			return "[文件]";
		case "voice":
			return "[语音]";
		case "location":
			return "[位置]";
		default:
			return m.optString("content");
		}
	}

	static Object message(OaServer s, Req r) throws Exception {
		JSONObject me = r.user();
		if (me == null) {
			// the messagelist logout posts only LOGIN_UID
			return logout(s, r);
		}
		String uid = me.optString("uid");
		String atype = r.param("ATYPE", "");
		if (atype.equals("mutiSend")) {
			String content = r.param("CONTENT", "");
			String to = r.param("TO_UID", "");
			int sent = 0;
			for (String t : to.split(",")) {
				if (t.trim().isEmpty() || user(s, t.trim()) == null)
					continue;
				send(s, uid, t.trim(), content, r.param("MSG_CATE", "text"));
				sent++;
			}
			return sent > 0 ? "+OK" : new Reply(400, "no receiver");
		}
		if (atype.equals("getDialog")) {
			String other = r.param("Q_UID", "");
			JSONArray data = new JSONArray();
			for (JSONObject m : s.store.rows("messages")) {
				boolean fromMe = m.optString("from_uid").equals(uid) && m.optString("to_uid").equals(other);
				boolean toMe = m.optString("from_uid").equals(other) && m.optString("to_uid").equals(uid);
				if (!fromMe && !toMe)
					continue;
				if (toMe)
					m.put("read", "1");
				String from = m.optString("from_uid");
				data.put(new JSONObject().put("q_id", m.optString("id")).put("q_name", name(s, from))
						.put("content", m.optString("content")).put("send_time", date(m.optString("send_timestamps")))
						.put("avatar", avatar(s, from)).put("msg_type_name", "")
						.put("isfromme", fromMe ? "1" : "0").put("msg_cate", m.optString("msg_cate"))
						.put("send_timestamps", m.optString("send_timestamps")));
			}
			return new JSONObject().put("update_time", now()).put("data", data);
		}
		if (atype.equals("refreshList")) {
			// one row per person talked with: the latest message and the unread count
			Map<String, JSONObject> last = new LinkedHashMap<>();
			Map<String, Integer> unread = new LinkedHashMap<>();
			for (JSONObject m : s.store.rows("messages")) {
				String other;
				if (m.optString("from_uid").equals(uid))
					other = m.optString("to_uid");
				else if (m.optString("to_uid").equals(uid))
					other = m.optString("from_uid");
				else
					continue;
				last.put(other, m);
				if (m.optString("to_uid").equals(uid) && !m.optString("read").equals("1"))
					unread.merge(other, 1, Integer::sum);
			}
			if (last.isEmpty())
				return new JSONObject().put("update_time", now()).put("data", "NONEWDATA");
			JSONArray data = new JSONArray();
			for (Map.Entry<String, JSONObject> e : last.entrySet()) {
				JSONObject m = e.getValue();
				int n = unread.getOrDefault(e.getKey(), 0);
				data.put(new JSONObject().put("q_id", e.getKey()).put("read_flag", n > 0 ? "0" : "1")
						.put("q_name", name(s, e.getKey())).put("send_time", date(m.optString("send_timestamps")))
						.put("avatar", avatar(s, e.getKey())).put("content", summary(m))
						.put("unread_num", n > 0 ? String.valueOf(n) : "")
						.put("online", online(s, e.getKey()) ? "1" : "0")
						.put("isfromme", m.optString("from_uid").equals(uid) ? "1" : "0")
						.put("msg_cate", m.optString("msg_cate")).put("send_timestamps", m.optString("send_timestamps")));
			}
			return new JSONObject().put("update_time", now()).put("data", data);
		}
		return null;
	}

	/** The exit of messagelist and TreeView: {LOGIN_UID} ends that user's sessions. */
	static Object logout(OaServer s, Req r) {
		String uid = r.param("LOGIN_UID");
		if (uid == null)
			return new Reply(403, "no session");
		s.sessions.values().removeIf(uid::equals);
		return "+OK";
	}

	static JSONObject send(OaServer s, String from, String to, String content, String cate) throws Exception {
		return s.store.add("messages", new JSONObject().put("from_uid", from).put("to_uid", to).put("content", content)
				.put("msg_cate", cate).put("send_timestamps", now()).put("read", "0"));
	}

	/** A voice or file message: the file is kept, and each receiver gets a message naming it. */
	static Object upload(OaServer s, Req r) throws Exception {
		JSONObject me = r.user();
		if (me == null)
			return "-ERR no session";
		if (r.files.isEmpty())
			return "-ERR no file";
		Req.Upload up = r.files.values().iterator().next();
		String fname = URLDecoder.decode(up.filename, "UTF-8");
		JSONObject f = s.store.add("im_files", new JSONObject().put("uid", me.optString("uid")).put("name", fname)
				.put("data", Base64.getEncoder().encodeToString(up.bytes)));
		String cate = r.param("MSG_CATE", "file");
		String ext = fname.substring(fname.lastIndexOf('.') + 1).toLowerCase();
		String content;
		if (cate.equals("voice")) {
			long secs = Math.max(1, Math.round(Long.parseLong(r.param("DURATION", "0")) / 1000.0));
			content = "[vm]" + f.optString("id") + "|" + fname + "|" + secs + "[/vm]";
		} else if (ext.matches("jpg|jpeg|png|gif")) {
			cate = "image";
			content = "[im]" + f.optString("id") + "|" + fname + "|0[/im]";
		} else {
			content = "[fm]" + f.optString("id") + "|" + java.net.URLEncoder.encode(fname, "UTF-8") + "|"
					+ up.bytes.length + "[/fm]";
		}
		int sent = 0;
		for (String t : r.param("TO_UID", "").split(","))
			if (user(s, t.trim()) != null) {
				send(s, me.optString("uid"), t.trim(), content, cate);
				sent++;
			}
		return sent > 0 ? "+OK" + f.optString("id") : "-ERR no receiver";
	}

	/** The bytes of a message file, to its sender and to the people it was sent to. */
	static Object down(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		JSONObject f = s.store.find("im_files", "id", r.param("ATTACHMENT_ID", ""));
		if (f == null)
			return new Reply(404, "no such file");
		String uid = me.optString("uid");
		boolean allowed = f.optString("uid").equals(uid);
		for (JSONObject m : s.store.where("messages", "to_uid", uid))
			if (m.optString("from_uid").equals(f.optString("uid")) && m.optString("content").length() > 4
					&& m.optString("content").substring(4).startsWith(f.optString("id") + "|"))
				allowed = true;
		if (!allowed)
			return new Reply(403, "not yours");
		return Base64.getDecoder().decode(f.optString("data"));
	}

	static Object sms(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		String uid = me.optString("uid");
		if ("readsms".equals(r.param("ATYPE"))) {
			JSONObject row = s.store.find("reminders", "id", r.param("SMS_ID", ""));
			if (row != null && row.optString("to_uid").equals(uid))
				row.put("read", "1");
			return "+OK";
		}
		JSONArray out = new JSONArray();
		List<JSONObject> rows = new ArrayList<>(s.store.where("reminders", "to_uid", uid));
		java.util.Collections.reverse(rows);
		for (JSONObject row : rows) {
			if (row.optString("read").equals("1"))
				continue;
			out.put(new JSONObject().put("q_id", row.optString("id"))
					.put("sms_url", "/mobile/sms/read.php?SMS_ID=" + row.optString("id"))
					.put("time", row.optString("time")).put("from_name", name(s, row.optString("from_uid")))
					.put("content", row.optString("content")).put("sms_type", row.optString("sms_type"))
					.put("avatar", avatar(s, row.optString("from_uid"))));
		}
		return out;
	}

	static Object smsPage(OaServer s, Req r) throws Exception {
		JSONObject me = r.user();
		JSONObject row = s.store.find("reminders", "id", r.param("SMS_ID", ""));
		if (me == null || row == null || !row.optString("to_uid").equals(me.optString("uid")))
			return new Reply(404, "no such reminder");
		return "<html><body><h3>" + name(s, row.optString("from_uid")) + "</h3><p>" + row.optString("time")
				+ "</p><div>" + row.optString("content") + "</div></body></html>";
	}

	static JSONObject person(OaServer s, JSONObject u) throws Exception {
		return new JSONObject().put("user_uid", u.optString("uid")).put("user_name", u.optString("user_name"))
				.put("user_id", u.optString("user_id")).put("priv_name", u.optString("priv_name"))
				.put("dept_name", deptName(s, u.optString("dept_id")));
	}

	static JSONObject node(String id, String title, boolean hasChild, String rate, int level, String name,
			String uid, String userId, String avatar, String online) throws Exception {
		return new JSONObject().put("rate", rate).put("id", id).put("title", title)
				.put("mhasParent", String.valueOf(!rate.equals("0"))).put("mhasChild", String.valueOf(hasChild))
				.put("level", level).put("expanded", "false").put("user_name", name).put("user_uid", uid)
				.put("user_id", userId).put("avatar", avatar).put("is_online", online);
	}

	static Object userChoose(OaServer s, Req r) throws Exception {
		if (r.user() == null)
			return logout(s, r);
		String a = r.param("A", "");
		JSONArray out = new JSONArray();
		if (a.equals("get_userlist") || a.equals("get_usercontent")) {
			// the department tree: top departments, then a department's sub-departments and people
			String parent = a.equals("get_userlist") ? "0" : r.param("Q_ID", "");
			int level = a.equals("get_userlist") ? 0 : Integer.parseInt(r.param("Q_LEVEL", "0")) + 1;
			for (JSONObject d : s.store.where("depts", "parent", parent))
				out.put(node(d.optString("dept_id"), d.optString("dept_name"), true, parent, level, "", "", "", "0",
						"1"));
			if (!parent.equals("0"))
				for (JSONObject u : s.store.where("users", "dept_id", parent))
					out.put(node("u" + u.optString("uid"), u.optString("user_name"), false, parent, level,
							u.optString("user_name"), u.optString("uid"), u.optString("user_id"),
							u.optString("sex", "0"), online(s, u.optString("uid")) ? "1" : "0"));
			return out;
		}
		if (a.equals("get_Dept")) {
			for (JSONObject d : s.store.rows("depts"))
				out.put(new JSONObject().put("dept_id", d.optString("dept_id")).put("dept_name", d.optString("dept_name"))
						.put("rating", String.valueOf(depth(s, d))));
			return out;
		}
		if (a.equals("get_USER")) {
			for (String dept : r.param("Q_ID", "").split(","))
				for (JSONObject u : s.store.where("users", "dept_id", dept.trim()))
					out.put(person(s, u));
			return out;
		}
		String kword = r.param("KWORD");
		if (kword == null)
			return null;
		kword = kword.trim().toLowerCase();
		if (kword.isEmpty())
			return out;
		for (JSONObject u : s.store.rows("users"))
			if (u.optString("user_name").toLowerCase().contains(kword)
					|| u.optString("user_id").toLowerCase().contains(kword))
				out.put(person(s, u));
		return out;
	}

	/** 1 for a top department, 2 below it, ... */
	static int depth(OaServer s, JSONObject d) {
		int n = 1;
		for (JSONObject p = s.store.find("depts", "dept_id", d.optString("parent")); p != null && n < 20; p = s.store
				.find("depts", "dept_id", p.optString("parent")))
			n++;
		return n;
	}

	/** The users online now (with an open session), newest online first, a page at a time; getNew: those online since LATEST_ID. */
	static Object userInfo(OaServer s, Req r) throws Exception {
		r.requireUser();
		List<JSONObject> on = new ArrayList<>();
		for (JSONObject u : s.store.rows("users"))
			if (online(s, u.optString("uid")))
				on.add(u);
		on.sort((x, y) -> Long.compare(since(s, y), since(s, x))); // newest online first
		String a = r.param("A", "loadList");
		int from = 0;
		if (a.equals("getNew")) {
			// those who came online after the user LATEST_ID (the head of the app's list)
			Long latest = s.cameOnline.get(r.param("LATEST_ID", ""));
			on.removeIf(u -> latest == null || since(s, u) <= latest);
		}
		if (a.equals("getMore")) {
			from = Integer.parseInt(r.param("CURRITERMS", "0"));
			if (from >= on.size())
				return "NOMOREDATA";
		}
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(on.size(), from + USER_PAGE); i++) {
			JSONObject u = on.get(i);
			JSONObject d = s.store.find("depts", "dept_id", u.optString("dept_id"));
			out.put(new JSONObject().put("user_id", u.optString("user_id")).put("user_uid", u.optString("uid"))
					.put("priv_name", u.optString("priv_name")).put("user_name", u.optString("user_name"))
					.put("dept_long_name", d == null ? "" : d.optString("dept_name"))
					.put("sex", u.optString("sex").equals("1") ? "女" : "男"));
		}
		return out;
	}
}
