package com.td.oaserver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONArray;

/**
 * File cabinet: folders (file_sorts: personal ones with an owner uid and the users they are shared with, or public
 * ones) and the files in them (file_contents: a subject, a text and one attachment, its bytes kept in base64).
 */
public class FileApi {
	static final String DOWN = "/mobile/file_folder/down.php";

	public static void register(OaServer s) {
		Store st = s.store;
		s.route("url_file_folder", r -> folder(st, r));
		s.route("url_file_foldernew", r -> detail(st, r, false));
		s.route("url_file_folderpublic", r -> detail(st, r, true));
		s.route(DOWN, r -> download(st, r));
	}

	static boolean isPublic(JSONObject sort) {
		return "public".equals(sort.optString("kind"));
	}

	static boolean sharedWith(JSONObject sort, String userId) {
		for (String u : sort.optString("shared_with").split(","))
			if (u.trim().equals(userId))
				return true;
		return false;
	}

	/** Whether the user may see the folder: the owner, a user it is shared with (or with a folder above it), public. */
	static boolean canSee(Store st, JSONObject sort, JSONObject user) {
		for (JSONObject f = sort; f != null; f = st.find("file_sorts", "id", f.optString("parent"))) {
			if (isPublic(f) || f.optString("owner").equals(user.optString("uid")) || sharedWith(f, user.optString("user_id")))
				return true;
		}
		return false;
	}

	static JSONObject folderRow(Store st, JSONObject sort) throws Exception {
		boolean full = !st.where("file_sorts", "parent", sort.optString("id")).isEmpty()
				|| !st.where("file_contents", "sort_id", sort.optString("id")).isEmpty();
		return new JSONObject().put("q_id", sort.optString("id")).put("file_type", "folder").put("name", sort.optString("name"))
				.put("send_time", "").put("file_ext", "").put("has_attachment", "0").put("is_file", full ? 1 : 0);
	}

	static String ext(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	static JSONObject fileRow(JSONObject c) throws Exception {
		String att = c.optString("att_name");
		return new JSONObject().put("q_id", c.optString("id")).put("file_type", "file").put("name", c.optString("subject"))
				.put("send_time", c.optString("send_time")).put("file_ext", ext(att)).put("has_attachment", att.isEmpty() ? "0" : "1")
				.put("is_file", 1);
	}

	static Object folder(Store st, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONArray();
		if ("on".equals(r.param("SHARE")))
			return share(st, r, user);
		if ("getListContent".equals(r.param("ATYPE"))) {
			String id = r.param("S_ID") != null ? r.param("S_ID") : r.param("P_ID") != null ? r.param("P_ID") : r.param("Q_ID", "0");
			return content(st, user, id, r.param("S_ID") != null);
		}
		// the root of one cabinet (HttpRequest.getDataList: FTYPE)
		String type = r.param("FTYPE", "person");
		JSONArray out = new JSONArray();
		for (JSONObject sort : st.where("file_sorts", "parent", "0")) {
			boolean mine = sort.optString("owner").equals(user.optString("uid")) && !isPublic(sort);
			if (type.equals("public") ? isPublic(sort)
					: type.equals("persional_share") ? !isPublic(sort) && !mine && sharedWith(sort, user.optString("user_id")) : mine)
				out.put(folderRow(st, sort));
		}
		if (type.equals("persional_share"))
			for (JSONObject sort : st.rows("file_sorts"))
				if (!sort.optString("parent").equals("0") && sharedWith(sort, user.optString("user_id"))
						&& !sort.optString("owner").equals(user.optString("uid")))
					out.put(folderRow(st, sort));
		return out;
	}

	/** A folder's folders and files, each row carrying now_sort (this folder) and parent_sort (its parent, "0" = root). */
	static Object content(Store st, JSONObject user, String id, boolean shared) throws Exception {
		JSONObject sort = st.find("file_sorts", "id", id);
		if (sort == null || !canSee(st, sort, user))
			return "NOMOREDATA";
		String parent = sort.optString("parent");
		// in the shared cabinet the way back ends at the folder that was shared
		if (shared && sharedWith(sort, user.optString("user_id")))
			parent = "0";
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject sub : st.where("file_sorts", "parent", id))
			rows.add(folderRow(st, sub));
		for (JSONObject c : st.where("file_contents", "sort_id", id))
			rows.add(fileRow(c));
		if (rows.isEmpty())
			return "NOMOREDATA";
		JSONArray out = new JSONArray();
		for (JSONObject row : rows)
			out.put(row.put("now_sort", id).put("parent_sort", parent));
		return out;
	}

	/** Shares a personal folder of the user with the users named in SHAREPERSONS; replies with the refreshed root. */
	static Object share(Store st, Req r, JSONObject user) throws Exception {
		JSONObject sort = st.find("file_sorts", "id", r.param("S_ID", ""));
		if (sort == null || !sort.optString("owner").equals(user.optString("uid")))
			return new Reply(403, "只能共享自己的文件夹");
		List<String> to = new ArrayList<>();
		for (String u : sort.optString("shared_with").split(","))
			if (!u.trim().isEmpty())
				to.add(u.trim());
		for (String u : r.param("SHAREPERSONS", "").split(","))
			if (!u.trim().isEmpty() && !to.contains(u.trim()) && st.find("users", "user_id", u.trim()) != null)
				to.add(u.trim());
		sort.put("shared_with", String.join(",", to));
		JSONArray out = new JSONArray();
		for (JSONObject s : st.where("file_sorts", "owner", user.optString("uid")))
			if (s.optString("parent").equals("0"))
				out.put(folderRow(st, s));
		return out;
	}

	/** The file's page: subject, text and its attachment link (self-authorising, ORG_ATTACHMENT_NAME last). */
	static Object detail(Store st, Req r, boolean pub) throws Exception {
		JSONObject user = r.user();
		JSONObject c = st.find("file_contents", "id", r.param("CONTENT_ID", ""));
		JSONObject sort = c == null ? null : st.find("file_sorts", "id", c.optString("sort_id"));
		if (user == null || sort == null || !canSee(st, sort, user))
			return new Reply(404, "文件不存在");
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n");
		h.append("<h3>").append(WorkflowApi.esc(c.optString("subject"))).append("</h3>\n<p>").append(WorkflowApi.esc(c.optString("send_time")))
				.append("</p>\n<div>").append(WorkflowApi.esc(c.optString("content"))).append("</div>\n");
		if (!c.optString("att_name").isEmpty())
			h.append("<p>附件：<a id=\"att\" href=\"").append(WorkflowApi.esc(downUrl(r.param("P", ""), c))).append("\">")
					.append(WorkflowApi.esc(c.optString("att_name"))).append("</a></p>\n");
		return h.append("</body></html>\n").toString();
	}

	static String downUrl(String P, JSONObject c) throws Exception {
		return DOWN + "?P=" + P + "&CONTENT_ID=" + c.optString("id") + "&ACCESS_PRIV=0&ORG_ATTACHMENT_NAME="
				+ URLEncoder.encode(c.optString("att_name"), "GBK");
	}

	static Object download(Store st, Req r) throws Exception {
		JSONObject user = r.user();
		JSONObject c = st.find("file_contents", "id", r.param("CONTENT_ID", ""));
		JSONObject sort = c == null ? null : st.find("file_sorts", "id", c.optString("sort_id"));
		if (user == null || sort == null || !canSee(st, sort, user) || c.optString("att_name").isEmpty())
			return new Reply(404, "文件不存在");
		return new Reply(200, "application/octet-stream", Base64.getDecoder().decode(c.optString("att_data")))
				.header("Content-Disposition", WorkflowApi.headerText("attachment; filename=\"" + c.optString("att_name") + "\"; DownPriv=1"));
	}
}
