package com.td.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports (url_report_shop_list and its pages, url_reportshop_new_or_search, delete_data.php) and the
 * management centre (url_management_center, url_management_view_center).
 * Tables: report_kinds {id, name, parent ("0" = top), orderno}; reports {id, name, kind_id, repno, reptype,
 * list ("1" = has a data list), new_priv, tabid}; report_records {id, repid, tabid, userid (uid), organid
 * (dept_id), writetime "yyyy-MM-dd HH:mm:ss", title, memo}; mgmt_groups {id, name, parent_id};
 * mgmt_charts {id, group_id, name, rows [[label, value]…]}.
 */
public class ReportApi {
	static final int PAGE = 10;

	public static void register(OaServer s) {
		s.route("url_report_shop_list", r -> reportList(s, r));
		s.route("url_reportshop_new_or_search", r -> save(s, r));
		s.route("url_report_shop_list_detail", r -> detail(s, r));
		s.route("url_report_portal1", r -> detail(s, r));
		s.route("/mobile/reportshop/delete_data.php", r -> delete(s, r));
		s.route("upload_img_url", r -> upload(s, r));
		s.route("url_management_center", r -> management(s, r));
		s.route("url_management_view_center", r -> chart(s, r));
	}


	// ---- the report tree

	static Object reportList(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		String atype = r.param("ATYPE", "");
		String qid = r.param("Q_ID", "");
		switch (atype) {
		case "refreshList":
			return kinds(s, "0", false);
		case "getReportNextList":
		case "getReportLastList": {
			JSONArray a = kinds(s, qid, atype.equals("getReportNextList"));
			return a.length() == 0 ? "NODATA" : a;
		}
		case "getReportList":
			return reports(s, qid);
		case "searchReport": {
			String key = r.param("keyword", "").trim();
			JSONArray a = new JSONArray();
			for (JSONObject rep : s.store.rows("reports"))
				if (rep.optString("name").contains(key))
					a.put(new JSONObject().put("repid", rep.optString("id")).put("repno", rep.optString("repno"))
							.put("repname", rep.optString("name")).put("reptype", rep.optString("reptype"))
							.put("kindid", rep.optString("kind_id")));
			return a;
		}
		case "getReportRecord":
			return records(s, r, user);
		}
		return null;
	}

	/** The folders under parent; each row's parentid is the folder above the listed one (where "back" goes). */
	static JSONArray kinds(OaServer s, String parent, boolean withRepKid) throws Exception {
		JSONObject p = s.store.find("report_kinds", "id", parent);
		String up = p == null ? "0" : p.optString("parent", "0");
		JSONArray a = new JSONArray();
		for (JSONObject k : s.store.where("report_kinds", "parent", parent)) {
			String id = k.optString("id");
			int sub = s.store.where("report_kinds", "parent", id).size();
			JSONObject o = new JSONObject().put("Q_ID", id).put("ORDERNO", k.optString("orderno", id))
					.put("REP_KNAME", k.optString("name")).put("hasChild", sub > 0 ? "1" : "0").put("parentid", up)
					.put("number", String.valueOf(sub > 0 ? sub : s.store.where("reports", "kind_id", id).size()));
			if (withRepKid)
				o.put("rep_kid", id);
			a.put(o);
		}
		return a;
	}

	static Object reports(OaServer s, String kind) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject rep : s.store.where("reports", "kind_id", kind))
			a.put(new JSONObject().put("Q_ID", rep.optString("id")).put("NAME", rep.optString("name"))
					.put("parentid", kind).put("number", String.valueOf(s.store.where("report_records", "repid", rep.optString("id")).size()))
					.put("list", rep.optInt("list", 1)));
		return a.length() == 0 ? "NODATA" : a;
	}

	static boolean mayChange(JSONObject rec, JSONObject user) {
		return rec.optString("userid").equals(user.optString("uid")) || user.optString("uid").equals("1");
	}

	/** The records of report Q_ID, newest first: first page, next page (getMore), newer ones (getNew), or those whose title has searchName. */
	static Object records(OaServer s, Req r, JSONObject user) throws Exception {
		String repid = r.param("Q_ID", "");
		JSONObject rep = s.store.find("reports", "id", repid);
		if (rep == null)
			return "NODATA";
		List<JSONObject> recs = s.store.where("report_records", "repid", repid);
		recs.sort((x, y) -> y.optString("writetime").compareTo(x.optString("writetime")));
		String a = r.param("A", "loadList");
		String search = r.param("searchName");
		List<JSONObject> out = new ArrayList<>();
		if (search != null) {
			for (JSONObject rec : recs)
				if (rec.optString("title").toLowerCase().contains(search.toLowerCase()))
					out.add(rec);
			return recordArray(s, rep, out, user);
		}
		if (a.equals("getNew")) {
			String latest = r.param("LATEST_ID", "");
			for (JSONObject rec : recs)
				if (rec.optString("writetime").compareTo(latest) > 0)
					out.add(rec);
			return out.isEmpty() ? "NODATA" : recordArray(s, rep, out, user);
		}
		int from = a.equals("getMore") ? Integer.parseInt(r.param("CURRITERMS", "0")) : 0;
		out = recs.subList(Math.min(from, recs.size()), Math.min(from + PAGE, recs.size()));
		if (out.isEmpty())
			return a.equals("getMore") ? "NODATA" : "NODATA:" + rep.optString("new_priv", "1") + ":" + repid;
		return recordArray(s, rep, out, user);
	}

	static JSONArray recordArray(OaServer s, JSONObject rep, List<JSONObject> recs, JSONObject user) throws Exception {
		JSONArray arr = new JSONArray();
		for (JSONObject rec : recs) {
			JSONObject writer = s.store.find("users", "uid", rec.optString("userid"));
			String may = mayChange(rec, user) ? "1" : "0";
			arr.put(new JSONObject().put("Q_ID", rep.optString("id")).put("writetime", rec.optString("writetime"))
					.put("organid", rec.optString("organid")).put("userid", rec.optString("userid"))
					.put("sess_organid", rec.optString("organid")).put("sess_userid", rec.optString("userid"))
					.put("title", rec.optString("title")).put("username", writer == null ? "" : writer.optString("user_name"))
					.put("memo", rec.optString("memo")).put("new_priv", rep.optString("new_priv", "1")).put("checkRead", "1")
					.put("checkEdit", may).put("checkDelete", may).put("tabid", rec.optString("tabid", rep.optString("tabid", "1")))
					.put("parentid", rep.optString("id")).put("webtitle", rep.optString("name")));
		}
		return arr;
	}

	/** A new record of report repid by the user (ATYPE=saveReport). */
	static Object save(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		if (!"saveReport".equals(r.param("ATYPE")))
			return null;
		JSONObject rep = s.store.find("reports", "id", r.param("repid", ""));
		String title = r.param("title", "").trim();
		if (rep == null || title.isEmpty())
			return new JSONObject().put("status", "error").put("msg", "缺少报表或标题");
		synchronized (ReportApi.class) {
			long t = System.currentTimeMillis();
			String time;
			// a record is known by its writer and writetime, so two of one writer never share a second
			do {
				time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
				t += 1000;
			} while (!sameWriterAt(s, user.optString("uid"), time).isEmpty());
			s.store.add("report_records", new JSONObject().put("repid", rep.optString("id"))
					.put("tabid", r.param("tabid", rep.optString("tabid", "1"))).put("userid", user.optString("uid"))
					.put("organid", user.optString("dept_id")).put("writetime", time).put("title", title)
					.put("memo", r.param("memo", "")));
			return new JSONObject().put("status", "ok").put("msg", "保存成功").put("writetime", time);
		}
	}

	static List<JSONObject> sameWriterAt(OaServer s, String uid, String time) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject rec : s.store.where("report_records", "userid", uid))
			if (rec.optString("writetime").equals(time))
				out.add(rec);
		return out;
	}

	static Object delete(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		String[] uids = r.param("useridlist", "").split(",");
		String[] times = r.param("writetimelist", "").split(",");
		int n = 0;
		for (int i = 0; i < Math.min(uids.length, times.length); i++)
			for (JSONObject rec : sameWriterAt(s, uids[i], times[i]))
				if (rec.optString("repid").equals(r.param("repid", "")) && mayChange(rec, user) && s.store.remove("report_records", rec))
					n++;
		return new JSONObject().put("status", "ok").put("count", n);
	}

	/** A picture or file a record's page attaches (part ATTACHMENT): kept, and answered as [{id, name, add, time, other}]. */
	static Object upload(OaServer s, Req r) throws Exception {
		r.requireUser();
		Req.Upload f = r.files.get("ATTACHMENT");
		if (f == null)
			return new JSONObject().put("status", "error").put("msg", "没有文件");
		String name = java.net.URLDecoder.decode(f.filename, "UTF-8");
		JSONObject row = s.store.add("report_uploads", new JSONObject().put("name", name).put("size", f.bytes.length)
				.put("uid", r.user().optString("uid")));
		JSONObject o = new JSONObject().put("id", row.optString("id")).put("name", name).put("add", r.param("add", ""))
				.put("time", r.param("time", "")).put("other", r.param("other", ""));
		return "+OK[" + o + "]";
	}

	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A record's page: its fields, and the operations the page offers the app through Android.buildHead. */
	static Object detail(OaServer s, Req r) throws Exception {
		JSONObject user = r.requireUser();
		JSONObject rec = null;
		for (JSONObject x : sameWriterAt(s, r.param("userid", ""), r.param("writetime", "")))
			if (x.optString("repid").equals(r.param("repid", "")))
				rec = x;
		if (rec == null)
			return new Reply(404, "<html><body>记录不存在</body></html>");
		JSONObject rep = s.store.find("reports", "id", rec.optString("repid"));
		JSONObject writer = s.store.find("users", "uid", rec.optString("userid"));
		JSONArray ops = new JSONArray();
		if (mayChange(rec, user))
			ops.put(new JSONObject().put("title", "删除").put("event", "del()"));
		String head = new JSONObject().put("r", ops).toString();
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(rep.optString("name")) + "</title><script>"
				+ "function exit_it(){}"
				+ "function selectDeptCallback(o){document.getElementById('dept').innerText=o.dept_name;}"
				+ "function selectUserCallback(o){document.getElementById('user').innerText=o.user_name;}"
				+ "function addImgCallback(o){}"
				+ "function del(){var x=new XMLHttpRequest();x.open('POST','/mobile/reportshop/delete_data.php');"
				+ "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
				+ "x.onload=function(){Android.submitOk('已删除');};x.send('repid=" + rec.optString("repid")
				+ "&useridlist=" + rec.optString("userid") + "&writetimelist=" + encode(rec.optString("writetime")) + "');}"
				+ "window.onload=function(){if(window.Android&&Android.buildHead)Android.buildHead('" + head + "');};"
				+ "</script></head><body><h3 id=\"title\">" + esc(rec.optString("title")) + "</h3>"
				+ "<p id=\"writer\">" + esc(writer == null ? "" : writer.optString("user_name")) + " " + esc(rec.optString("writetime"))
				+ "</p><div id=\"memo\">" + esc(rec.optString("memo")) + "</div><p id=\"dept\"></p><p id=\"user\"></p></body></html>";
	}

	static String encode(String v) throws Exception {
		return java.net.URLEncoder.encode(v, "UTF-8");
	}

	// ---- the management centre

	static Object management(OaServer s, Req r) throws Exception {
		r.requireUser();
		String atype = r.param("ATYPE", "");
		if (atype.equals("refreshList")) {
			JSONArray a = new JSONArray();
			for (JSONObject g : s.store.rows("mgmt_groups"))
				a.put(new JSONObject().put("Q_ID", g.optString("id"))
						.put("name", g.optString("name") + "(" + s.store.where("mgmt_charts", "group_id", g.optString("id")).size() + ")")
						.put("parent_id", g.optString("parent_id", "0")));
			return a;
		}
		if (atype.equals("getNextList")) {
			JSONArray a = new JSONArray();
			String q = r.param("Q_ID");
			String key = r.param("keyword", "").trim();
			for (JSONObject c : s.store.rows("mgmt_charts"))
				if (q != null ? c.optString("group_id").equals(q) : c.optString("name").contains(key))
					a.put(new JSONObject().put("Q_ID", c.optString("id")).put("name", c.optString("name")));
			return q != null && a.length() == 0 ? "NODATA" : a;
		}
		return null;
	}

	/** A chart's page (rid): its data as a table, and change_type(label) to redraw it as another chart type. */
	static Object chart(OaServer s, Req r) throws Exception {
		r.requireUser();
		JSONObject c = s.store.find("mgmt_charts", "id", r.param("rid", ""));
		if (c == null)
			return new Reply(404, "<html><body>图表不存在</body></html>");
		StringBuilder rows = new StringBuilder();
		JSONArray data = c.optJSONArray("rows");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONArray row = data.getJSONArray(i);
			rows.append("<tr><td>").append(esc(row.optString(0))).append("</td><td>").append(esc(row.optString(1))).append("</td></tr>");
		}
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(c.optString("name")) + "</title><script>"
				+ "function change_type(t){document.getElementById('type').innerText=t;}</script></head><body><h3>"
				+ esc(c.optString("name")) + "</h3><p id=\"type\">" + esc(c.optString("type", "表格"))
				+ "</p><table id=\"data\">" + rows + "</table></body></html>";
	}
}
