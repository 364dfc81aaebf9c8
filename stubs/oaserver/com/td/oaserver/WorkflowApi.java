package com.td.oaserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow: flows in folders (wf_sorts, wf_flows with their steps), runs (wf_runs) and the steps of a run handed
 * from user to user (wf_prcs), attachments uploaded to a step (wf_files) and handwritten signatures (wf_signs).
 * The step, original form and list control pages are HTML that drive the app through its "Android" bridge.
 */
public class WorkflowApi {
	static final String UPLOAD = "/mobile/work_flow/upload.php";
	static final String DOWN = "/mobile/work_flow/down.php";
	static final String SIGN_IMG = "/mobile/work_flow/sign_img.php";
	static final int PAGE = 10;

	public static void register(OaServer s) {
		Store st = s.store;
		s.route("url_work_flow", r -> myWork(s, r));
		s.route("url_native_workflow", r -> "POST".equals(r.method) && "turn".equals(r.param("actionType")) ? turn(st, r) : stepPage(s, r));
		s.route("url_work_category", r -> category(st, r));
		s.route("url_getrunname_workflow", r -> runName(st, r));
		s.route("url_create_workflow", r -> create(s, r));
		s.route("url_query_workflow", r -> query(st, r));
		s.route("url_originalform_workflow", r -> originalForm(s, r));
		s.route("url_listview_workflow", r -> listView(st, r));
		s.route(UPLOAD, r -> upload(st, r));
		s.route(DOWN, r -> download(st, r));
		s.route("url_upload_signature", r -> uploadSignature(st, r));
		s.route(SIGN_IMG, r -> signImage(st, r));
	}

	// ---- helpers -------------------------------------------------------------------------------------------

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A header value carried as UTF-8 bytes (the server writes one byte per char). */
	static String headerText(String s) {
		return new String(s.getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON text to be put inside a single-quoted JavaScript string. */
	static String js(Object json) {
		return json.toString().replace("\\", "\\\\").replace("'", "\\'");
	}

	static String userName(Store st, String uid) {
		JSONObject u = st.find("users", "uid", uid);
		return u == null ? "" : u.optString("user_name");
	}

	static JSONArray steps(Store st, String flowId) {
		JSONObject flow = st.find("wf_flows", "id", flowId);
		return flow == null ? new JSONArray() : flow.optJSONArray("steps");
	}

	static String stepName(Store st, String flowId, int flowPrcs) {
		JSONArray steps = steps(st, flowId);
		return flowPrcs >= 1 && flowPrcs <= steps.length() ? steps.optJSONObject(flowPrcs - 1).optString("name") : "";
	}

	static String workStep(Store st, JSONObject p) {
		return "第" + p.optString("prcs_id") + "步：" + stepName(st, p.optString("flow_id"), p.optInt("flow_prcs"));
	}

	static int startPos(Req r) {
		try {
			return Integer.parseInt(r.param("start_pos", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One page of rows; the end of paging is "NOMOREDATA" after the first page. */
	static Object page(List<JSONObject> rows, int start) {
		JSONArray out = new JSONArray();
		for (int i = start; i < rows.size() && i < start + PAGE; i++)
			out.put(rows.get(i));
		return out.length() == 0 && start > 0 ? "NOMOREDATA" : out;
	}

	/** The step row this request is about: PRCS_KEY_ID, or the run's step PRCS_ID of the user. */
	static JSONObject findStep(Store st, Req r, JSONObject user) {
		String key = r.param("PRCS_KEY_ID");
		if (key != null && !key.isEmpty() && !"null".equals(key))
			return st.find("wf_prcs", "id", key);
		for (JSONObject p : st.where("wf_prcs", "run_id", r.param("RUN_ID", "")))
			if (p.optString("prcs_id").equals(r.param("PRCS_ID", "1")) && p.optString("user").equals(user.optString("uid")))
				return p;
		return null;
	}

	// ---- my work -------------------------------------------------------------------------------------------

	static Object myWork(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONArray();
		Store st = s.store;
		String flowId = r.param("FLOW_ID");
		List<JSONObject> rows = new ArrayList<>();
		List<JSONObject> mine = st.where("wf_prcs", "user", user.optString("uid"));
		for (int i = mine.size() - 1; i >= 0; i--) {
			JSONObject p = mine.get(i);
			String flag = p.optString("prcs_flag");
			if (!flag.equals("1") && !flag.equals("2"))
				continue;
			if (flowId != null && !flowId.isEmpty() && !flowId.equals(p.optString("flow_id")))
				continue;
			JSONObject run = st.find("wf_runs", "id", p.optString("run_id"));
			JSONObject flow = st.find("wf_flows", "id", p.optString("flow_id"));
			rows.add(new JSONObject().put("run_id", p.optString("run_id")).put("read_flag", flag.equals("1") ? "0" : "1")
					.put("work_type", flow == null ? "" : flow.optString("name")).put("work_name", run == null ? "" : run.optString("run_name"))
					.put("work_step", workStep(st, p)).put("flow_id", p.optString("flow_id")).put("prcs_id", p.optString("prcs_id"))
					.put("flow_prcs", p.optString("flow_prcs")).put("op_flag", "1").put("create_time", p.optString("create_time"))
					.put("prcs_key_id", p.optString("id")));
		}
		return page(rows, startPos(r));
	}

	// ---- new work ------------------------------------------------------------------------------------------

	static Object category(Store st, Req r) throws Exception {
		if (r.user() == null)
			return new JSONArray();
		String q = r.param("Q_ID", "0");
		JSONArray out = new JSONArray();
		for (JSONObject sort : st.where("wf_sorts", "parent", q))
			out.put(new JSONObject().put("q_id", sort.optString("id")).put("file_type", "category").put("name", sort.optString("name"))
					.put("category_id", q));
		for (JSONObject flow : st.where("wf_flows", "sort_id", q))
			out.put(new JSONObject().put("q_id", flow.optString("id")).put("file_type", "flow").put("name", flow.optString("name"))
					.put("category_id", q));
		return out.length() == 0 && !q.equals("0") ? "NODATA" : out;
	}

	static Object runName(Store st, Req r) throws Exception {
		JSONObject flow = st.find("wf_flows", "id", r.param("FLOW_ID", ""));
		if (r.user() == null || flow == null)
			return new JSONObject();
		int num = st.where("wf_runs", "flow_id", flow.optString("id")).size() + 1;
		Date d = new Date();
		return new JSONObject().put("run_name", flow.optString("name") + "(" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d) + ")")
				.put("flow_name", flow.optString("name")).put("auto_edit", flow.optString("auto_edit", "1"))
				.put("force_pre_set", flow.optString("force_pre_set", "0")).put("auto_num", String.valueOf(num))
				.put("auto_num_month", new SimpleDateFormat("MM").format(d)).put("auto_num_year", new SimpleDateFormat("yyyy").format(d));
	}

	static Object create(OaServer s, Req r) throws Exception {
		Store st = s.store;
		JSONObject user = r.user();
		if (user == null)
			return new JSONObject().put("status", "ERROR").put("detail_url", "用户未登录");
		JSONObject flow = st.find("wf_flows", "id", r.param("FLOW_ID", ""));
		if (flow == null)
			return new JSONObject().put("status", "ERROR").put("detail_url", "流程不存在");
		String name = r.param("RUN_NAME", "").trim();
		if (name.isEmpty())
			return new JSONObject().put("status", "ERROR").put("detail_url", "工作名称不能为空");
		for (JSONObject run : st.where("wf_runs", "flow_id", flow.optString("id")))
			if (run.optString("run_name").equals(name))
				return new JSONObject().put("status", "ERROR").put("detail_url", "工作名称已存在");
		String time = now();
		JSONObject run = st.add("wf_runs", new JSONObject().put("id", st.nextId("wf_runs")).put("flow_id", flow.optString("id"))
				.put("run_name", name).put("begin_user", user.optString("uid")).put("create_time", time).put("data", new JSONObject()));
		JSONObject p = st.add("wf_prcs", new JSONObject().put("id", st.nextId("wf_prcs")).put("run_id", run.optString("id"))
				.put("flow_id", flow.optString("id")).put("prcs_id", "1").put("flow_prcs", "1").put("user", user.optString("uid"))
				.put("prcs_flag", "2").put("create_time", time));
		return new JSONObject().put("status", "OK").put("detail_url", s.urlString("url_native_workflow") + "?RUN_ID=" + run.optString("id")
				+ "&FLOW_ID=" + flow.optString("id") + "&PRCS_ID=1&FLOW_PRCS=1&PRCS_KEY_ID=" + p.optString("id") + "&actionType=handle");
	}

	// ---- the step page and its submit ----------------------------------------------------------------------

	static Object stepPage(OaServer s, Req r) throws Exception {
		Store st = s.store;
		JSONObject user = r.requireUser();
		JSONObject p = findStep(st, r, user);
		if (p == null || !p.optString("user").equals(user.optString("uid")))
			return new Reply(404, "工作不存在或已转交");
		if (p.optString("prcs_flag").equals("1"))
			p.put("prcs_flag", "2");
		JSONObject run = st.find("wf_runs", "id", p.optString("run_id"));
		String runId = run.optString("id"), flowId = p.optString("flow_id"), prcsKey = p.optString("id");
		boolean active = p.optString("prcs_flag").equals("2");
		JSONArray steps = steps(st, flowId);
		int next = p.optInt("flow_prcs") + 1;
		String turnTitle = next <= steps.length() ? "转交下一步：" + steps.optJSONObject(next - 1).optString("name") : "结束流程";
		JSONObject head = new JSONObject().put("c", new JSONObject().put("title", run.optString("run_name")))
				.put("l", new JSONObject().put("title", "返回").put("event", "Android.backToList()"));
		if (active)
			head.put("r", new JSONObject().put("title", "操作").put("event", "showFunc()"));
		String P = r.param("P", "");
		JSONArray funcs = new JSONArray()
				.put(new JSONObject().put("title", turnTitle).put("event", "turnNext()"))
				.put(new JSONObject().put("title", "原始表单").put("event",
						"Android.showOriginalForm('" + P + "','" + runId + "','" + flowId + "','" + p.optString("prcs_id") + "','"
								+ p.optString("flow_prcs") + "','1')"))
				.put(new JSONObject().put("title", "手写签名").put("event",
						"Android.WriteSignature('" + flowId + "','" + runId + "','SIGN1','" + prcsKey + "')"))
				.put(new JSONObject().put("title", "上传附件").put("event", "Android.uploadFiles('{\"id\":\"ATTACH1\"}')"));
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(run.optString("run_name"))).append("</title>\n");
		h.append("<script>\n");
		h.append("window.onload = function () { Android.buildHead('").append(js(head)).append("'); };\n");
		h.append("function showFunc() { Android.buildFunc('").append(js(funcs)).append("'); }\n");
		h.append("function turnNext() {\n var f = document.getElementById('turn'); var data = [];\n"
				+ " for (var i = 0; i < f.elements.length; i++) { var e = f.elements[i]; if (e.name) data.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value)); }\n"
				+ " var x = new XMLHttpRequest(); x.open('POST', f.action, true);\n"
				+ " x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
				+ " x.onload = function () { if (x.status == 200) Android.submitOk(x.responseText); else Android.showTips(x.responseText); };\n"
				+ " x.send(data.join('&'));\n}\n");
		h.append("var Forms = { loadImage: function (flowId, runId, itemId) { var img = document.getElementById('sign_' + itemId);"
				+ " img.src = '" + SIGN_IMG + "?RUN_ID=' + runId + '&ITEM_ID=' + itemId + '&t=' + new Date().getTime(); img.style.display = ''; } };\n");
		h.append("function uploadTempShow(s) { var f = JSON.parse(s); var li = document.createElement('li'); li.textContent = f.file_name;"
				+ " document.getElementById('temp_' + f.id).appendChild(li); }\n");
		h.append("function uploadEnd(x) { if (!x) { Android.showTips('上传失败'); return; } document.getElementById('temp_ATTACH1').innerHTML = '';"
				+ " for (var i = 0; i < x.length; i++) { var a = document.createElement('a'); a.href = x[i].url; a.textContent = x[i].name;"
				+ " document.getElementById('files').appendChild(a); } }\n");
		h.append("</script></head><body>\n");
		h.append("<h3>").append(esc(run.optString("run_name"))).append("</h3>\n");
		h.append("<p>流水号：").append(runId).append("　").append(esc(workStep(st, p))).append("　发起人：")
				.append(esc(userName(st, run.optString("begin_user")))).append("</p>\n");
		h.append("<form id=\"turn\" method=\"post\" action=\"").append(s.urlString("url_native_workflow")).append("\">\n");
		for (String[] kv : new String[][] { { "P", P }, { "actionType", "turn" }, { "RUN_ID", runId }, { "PRCS_KEY_ID", prcsKey } })
			h.append("<input type=\"hidden\" name=\"").append(kv[0]).append("\" value=\"").append(esc(kv[1])).append("\">\n");
		h.append("<p>办理意见：<textarea name=\"CONTENT\"></textarea></p>\n</form>\n");
		h.append("<div>签名：<img id=\"sign_SIGN1\" alt=\"签名\"").append(st.where("wf_signs", "run_id", runId).isEmpty() ? " style=\"display:none\"" : "")
				.append(" src=\"").append(SIGN_IMG).append("?RUN_ID=").append(runId).append("&amp;ITEM_ID=SIGN1\" onclick=\"Android.ShowSignature('")
				.append(SIGN_IMG).append("?RUN_ID=").append(runId).append("&ITEM_ID=SIGN1").append("','").append(signDensity(st, runId)).append("')\"></div>\n");
		h.append("<div id=\"files\">附件：");
		for (JSONObject f : st.where("wf_files", "run_id", runId))
			h.append("<a href=\"").append(esc(downUrl(P, f))).append("\">").append(esc(f.optString("name"))).append("</a> ");
		h.append("</div><ul id=\"temp_ATTACH1\"></ul>\n");
		h.append("<p><a href=\"#\" onclick=\"Android.uploadStart('").append(runId).append("','").append(flowId).append("','")
				.append(p.optString("prcs_id")).append("','").append(p.optString("flow_prcs")).append("','").append(prcsKey)
				.append("');return false;\">开始上传</a></p>\n");
		h.append("</body></html>\n");
		return h.toString();
	}

	static String signDensity(Store st, String runId) {
		List<JSONObject> signs = st.where("wf_signs", "run_id", runId);
		return signs.isEmpty() ? "" : signs.get(signs.size() - 1).optString("density");
	}

	static String downUrl(String P, JSONObject f) throws Exception {
		return DOWN + "?P=" + P + "&ATTACHMENT_ID=" + f.optString("id") + "&ACCESS_PRIV=1&ORG_ATTACHMENT_NAME="
				+ URLEncoder.encode(f.optString("name"), "GBK");
	}

	/** The page's submit: the step is done and the run goes to the next step's user (or ends at the last step). */
	static Object turn(Store st, Req r) throws Exception {
		JSONObject user = r.requireUser();
		JSONObject p = findStep(st, r, user);
		if (p == null || !p.optString("user").equals(user.optString("uid")) || !p.optString("prcs_flag").matches("[12]"))
			return new Reply(409, "该步骤已办理");
		JSONObject run = st.find("wf_runs", "id", p.optString("run_id"));
		String content = r.param("CONTENT", "");
		if (!content.isEmpty())
			run.getJSONObject("data").put("step" + p.optString("prcs_id"), content);
		p.put("prcs_flag", "3").put("deliver_time", now());
		JSONArray steps = steps(st, p.optString("flow_id"));
		int next = p.optInt("flow_prcs") + 1;
		if (next > steps.length()) {
			p.put("prcs_flag", "4");
			run.put("end_time", now());
			return "流程已结束";
		}
		String to = steps.getJSONObject(next - 1).optString("user");
		if (to.isEmpty())
			to = run.optString("begin_user");
		st.add("wf_prcs", new JSONObject().put("id", st.nextId("wf_prcs")).put("run_id", run.optString("id")).put("flow_id", p.optString("flow_id"))
				.put("prcs_id", String.valueOf(p.optInt("prcs_id") + 1)).put("flow_prcs", String.valueOf(next)).put("user", to)
				.put("prcs_flag", "1").put("create_time", now()));
		return "已转交：" + steps.getJSONObject(next - 1).optString("name") + "（" + userName(st, to) + "）";
	}

	// ---- search --------------------------------------------------------------------------------------------

	static Object query(Store st, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONArray();
		String uid = user.optString("uid"), runId = r.param("RUN_ID", "").trim(), name = r.param("RUN_NAME", "").trim();
		String flowId = r.param("FLOW_ID");
		List<JSONObject> rows = new ArrayList<>();
		List<JSONObject> runs = st.rows("wf_runs");
		for (int i = runs.size() - 1; i >= 0; i--) {
			JSONObject run = runs.get(i);
			if (!runId.isEmpty() && !runId.equals(run.optString("id")) || !run.optString("run_name").contains(name))
				continue;
			if (flowId != null && !flowId.isEmpty() && !flowId.equals(run.optString("flow_id")))
				continue;
			JSONObject last = null, mine = null;
			for (JSONObject p : st.where("wf_prcs", "run_id", run.optString("id"))) {
				last = p;
				if (p.optString("user").equals(uid))
					mine = p;
			}
			if (mine == null)
				continue;
			boolean mineActive = mine.optString("prcs_flag").matches("[12]");
			JSONObject shown = mineActive ? mine : last;
			rows.add(new JSONObject().put("run_id", run.optString("id")).put("run_name", run.optString("run_name"))
					.put("prcs_key_id", mine.optString("id")).put("flow_id", run.optString("flow_id")).put("work_step", workStep(st, shown))
					.put("flow_prcs", mine.optString("flow_prcs")).put("prcs_id", mine.optString("prcs_id"))
					.put("prcs_flag", shown.optString("prcs_flag")).put("op_flag", "1").put("edit_flag", mineActive ? "1" : "0"));
		}
		return page(rows, startPos(r));
	}

	// ---- original form and list control --------------------------------------------------------------------

	static Object originalForm(OaServer s, Req r) throws Exception {
		Store st = s.store;
		JSONObject user = r.user();
		JSONObject run = st.find("wf_runs", "id", r.param("RUN_ID", ""));
		if (user == null || run == null)
			return new Reply(404, "工作不存在");
		String P = r.param("P", "");
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n");
		h.append("<h3>").append(esc(run.optString("run_name"))).append("</h3>\n<table>\n");
		for (JSONObject p : st.where("wf_prcs", "run_id", run.optString("id")))
			h.append("<tr><td>").append(esc(workStep(st, p))).append("</td><td>").append(esc(userName(st, p.optString("user"))))
					.append("</td><td>").append(esc(run.getJSONObject("data").optString("step" + p.optString("prcs_id")))).append("</td></tr>\n");
		h.append("</table>\n<div>附件：");
		for (JSONObject f : st.where("wf_files", "run_id", run.optString("id")))
			h.append("<a href=\"").append(esc(downUrl(P, f))).append("\">").append(esc(f.optString("name"))).append("</a> ");
		h.append("</div>\n<p><a href=\"#\" onclick=\"Android.backToList();return false;\">返回</a></p></body></html>\n");
		return h.toString();
	}

	static Object listView(Store st, Req r) throws Exception {
		JSONObject run = st.find("wf_runs", "id", r.param("RUN_ID", ""));
		if (r.user() == null || run == null)
			return new Reply(404, "工作不存在");
		JSONArray rows = run.getJSONObject("data").optJSONArray("list_" + r.param("LISTITEM", ""));
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n<h3>")
				.append(esc(r.param("LISTNAME", ""))).append("</h3>\n<table>\n");
		for (int i = 0; rows != null && i < rows.length(); i++)
			h.append("<tr><td>").append(esc(rows.optString(i))).append("</td></tr>\n");
		return h.append("</table></body></html>\n").toString();
	}

	// ---- attachments and signatures ------------------------------------------------------------------------

	/** Files of the step's attachment controls; the reply is a JSON array (a JavaScript literal for uploadEnd), in GBK as the app reads it. */
	static Object upload(Store st, Req r) throws Exception {
		JSONObject user = r.user();
		JSONObject run = st.find("wf_runs", "id", r.param("RUN_ID", ""));
		if (user == null || run == null || r.files.isEmpty())
			return "";
		JSONArray out = new JSONArray();
		for (Req.Upload u : r.files.values()) {
			String[] parts = u.name.split("_");
			String name = URLDecoder.decode(u.filename, "UTF-8");
			JSONObject f = st.add("wf_files", new JSONObject().put("id", st.nextId("wf_files")).put("run_id", run.optString("id"))
					.put("prcs_key_id", r.param("PRCS_KEY_ID", "")).put("item", parts.length > 1 ? parts[1] : "").put("name", name)
					.put("user", user.optString("uid")).put("data", Base64.getEncoder().encodeToString(u.bytes)));
			out.put(new JSONObject().put("id", f.optString("id")).put("item", f.optString("item")).put("name", name)
					.put("url", downUrl(r.param("P", ""), f)));
		}
		return new Reply(200, "text/html; charset=GBK", out.toString().getBytes("GBK"));
	}

	static Object download(Store st, Req r) throws Exception {
		JSONObject f = st.find("wf_files", "id", r.param("ATTACHMENT_ID", ""));
		if (r.user() == null || f == null)
			return new Reply(404, "文件不存在");
		return new Reply(200, "application/octet-stream", Base64.getDecoder().decode(f.optString("data")))
				.header("Content-Disposition", WorkflowApi.headerText("attachment; filename=\"" + f.optString("name") + "\"; DownPriv=1"));
	}

	static Object uploadSignature(Store st, Req r) throws Exception {
		JSONObject user = r.user();
		JSONObject run = st.find("wf_runs", "id", r.param("RUN_ID", ""));
		if (user == null || run == null || r.files.isEmpty())
			return "ERROR";
		Req.Upload png = r.files.values().iterator().next();
		for (JSONObject old : st.where("wf_signs", "run_id", run.optString("id")))
			if (old.optString("item_id").equals(r.param("ITEM_ID", "")))
				st.remove("wf_signs", old);
		st.add("wf_signs", new JSONObject().put("id", st.nextId("wf_signs")).put("run_id", run.optString("id"))
				.put("flow_id", r.param("FLOW_ID", "")).put("item_id", r.param("ITEM_ID", "")).put("bind_data", r.param("BIND_DATA", ""))
				.put("density", r.param("DENSITY", "")).put("user", user.optString("uid")).put("data", Base64.getEncoder().encodeToString(png.bytes)));
		return "OK";
	}

	static Object signImage(Store st, Req r) throws Exception {
		r.requireUser();
		for (JSONObject sg : st.where("wf_signs", "run_id", r.param("RUN_ID", "")))
			if (sg.optString("item_id").equals(r.param("ITEM_ID", "")))
				return new Reply(200, "image/png", Base64.getDecoder().decode(sg.optString("data")));
		return new Reply(404, "没有签名");
	}
}
