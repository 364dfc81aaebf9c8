package com.td.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The community (microblog): /mobile/sns/data.php (pages of posts: home = mine and my department's,
 * global=1 = all), get_comment.php, upvote.php, communityurl1 (comment / reply), communityurl_new (new post),
 * and the pictures and avatars the feed shows.
 * Tables: sns_posts {id, uid, text, created (unix s), source, upvoters [uid], imgs [{text, src}]};
 * sns_comments {id, fid, uid, text, type comment|reply, toid, created}; sns_imgs {id, data (base64 PNG)}.
 */
public class CommunityApi {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR42mOwr9//Hx9mGBkKALHHnwFrJTp+AAAAAElFTkSuQmCC";

	public static void register(OaServer s) {
		s.route("/mobile/sns/data.php", r -> feed(s, r));
		s.route("/mobile/sns/get_comment.php", r -> comments(s, r));
		s.route("/mobile/sns/upvote.php", r -> upvote(s, r));
		s.route("communityurl1", r -> comment(s, r));
		s.route("communityurl_new", r -> newPost(s, r));
		s.route("/mobile/sns/img.php", r -> image(s, r.param("id", "")));
		s.route("/mobile/sns/avatar.php", r -> Base64.getDecoder().decode(PNG));
	}

	static String time(long secs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(secs * 1000));
	}

	/** The user part of a post or comment; avatarPath is how the screen that shows it builds the URL. */
	static JSONObject user(OaServer s, String uid, String avatarPath) throws Exception {
		JSONObject u = s.store.find("users", "uid", uid);
		JSONObject d = u == null ? null : s.store.find("depts", "dept_id", u.optString("dept_id"));
		String dept = d == null ? "" : d.optString("dept_name");
		return new JSONObject().put("uid", uid).put("avatar", avatarPath + uid)
				.put("user_name", u == null ? "" : u.optString("user_name")).put("dept_name", dept)
				.put("user_priv_name", u == null ? "" : u.optString("priv_name")).put("short_dept_name", dept)
				.put("dept_id", u == null ? "" : u.optString("dept_id")).put("dept_id_other", "").put("user_priv_other", "")
				.put("post_dept", "").put("post_priv", "").put("user_priv", "").put("user_priv_no", "");
	}

	static boolean upvoted(JSONObject post, String uid) {
		JSONArray a = post.optJSONArray("upvoters");
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optString(i).equals(uid))
				return true;
		return false;
	}

	static JSONObject postJson(OaServer s, JSONObject p, JSONObject me) throws Exception {
		String id = p.optString("id");
		JSONArray ups = p.optJSONArray("upvoters");
		return new JSONObject().put("fid", id).put("id", id).put("text", p.optString("text"))
				.put("source", p.optString("source", "手机")).put("created_at", time(p.optLong("created")))
				.put("module", "weibo").put("comments_count", String.valueOf(s.store.where("sns_comments", "fid", id).size()))
				.put("upvote_count", String.valueOf(ups == null ? 0 : ups.length())).put("uid", p.optString("uid"))
				.put("is_upvote", upvoted(p, me.optString("uid")) ? "1" : "0")
				.put("imgs", p.optJSONArray("imgs") == null ? new JSONArray() : p.getJSONArray("imgs"))
				.put("user", user(s, p.optString("uid"), "/mobile/sns/avatar.php?uid="));
	}

	/** A page (curpage, pagelimit) of posts, newest first: global=1 all, else mine and my department's. */
	static Object feed(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		boolean global = "1".equals(r.param("global"));
		List<JSONObject> posts = new ArrayList<>();
		for (JSONObject p : s.store.rows("sns_posts")) {
			JSONObject author = s.store.find("users", "uid", p.optString("uid"));
			if (global || p.optString("uid").equals(me.optString("uid"))
					|| (author != null && author.optString("dept_id").equals(me.optString("dept_id"))))
				posts.add(p);
		}
		posts.sort((a, b) -> a.optLong("created") != b.optLong("created") ? Long.compare(b.optLong("created"), a.optLong("created"))
				: Integer.compare(b.optInt("id"), a.optInt("id")));
		int page = Math.max(1, Integer.parseInt(r.param("curpage", "1")));
		int limit = Math.max(1, Integer.parseInt(r.param("pagelimit", "10")));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * limit; i < Math.min(posts.size(), page * limit); i++)
			list.put(postJson(s, posts.get(i), me));
		return new JSONObject().put("status", "ok").put("msg", "")
				.put("data", new JSONObject().put("curpage", String.valueOf(page)).put("datalist", list));
	}

	static Object comments(OaServer s, Req r) throws Exception {
		r.requireUser();
		List<JSONObject> cs = s.store.where("sns_comments", "fid", r.param("fid", ""));
		JSONArray list = new JSONArray();
		for (JSONObject c : cs) {
			JSONObject o = new JSONObject().put("fid", c.optString("fid")).put("id", c.optString("id"))
					.put("text", c.optString("text")).put("created_at", time(c.optLong("created")))
					.put("type", c.optString("type")).put("uid", c.optString("uid"))
					.put("created_timestamp", String.valueOf(c.optLong("created")))
					.put("user", user(s, c.optString("uid"), "/sns/avatar.php?uid="));
			if (c.optString("type").equals("reply")) {
				JSONObject to = s.store.find("users", "uid", c.optString("toid"));
				o.put("to", to == null ? "" : to.optString("user_name") + ":");
			}
			list.put(o);
		}
		return new JSONObject().put("status", "ok").put("msg", "").put("data", new JSONObject().put("curpage", "1")
				.put("start", "0").put("totalpage", "1").put("datalist", list));
	}

	static Object upvote(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		JSONObject post = s.store.find("sns_posts", "id", r.param("fid", ""));
		if (post == null)
			return new JSONObject().put("status", "error").put("msg", "微博不存在");
		synchronized (post) {
			JSONArray ups = post.optJSONArray("upvoters");
			JSONArray next = new JSONArray();
			String uid = me.optString("uid");
			for (int i = 0; ups != null && i < ups.length(); i++)
				if (!ups.optString(i).equals(uid))
					next.put(ups.optString(i));
			if ("upvote".equals(r.param("action")))
				next.put(uid);
			post.put("upvoters", next);
			return new JSONObject().put("status", "ok").put("msg", "").put("upvote_count", next.length());
		}
	}

	/** A comment on post fid, or (reply) an answer to comment cid of user toid. */
	static Object comment(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		String action = r.param("action", "");
		String text = r.param("text", "").trim();
		if (!action.equals("comment") && !action.equals("reply"))
			return null;
		if (text.isEmpty() || s.store.find("sns_posts", "id", r.param("fid", "")) == null)
			return new JSONObject().put("status", "error").put("msg", text.isEmpty() ? "内容不能为空" : "微博不存在");
		JSONObject c = s.store.add("sns_comments", new JSONObject().put("fid", r.param("fid")).put("uid", me.optString("uid"))
				.put("text", text).put("type", action).put("toid", r.param("toid", "")).put("cid", r.param("cid", ""))
				.put("created", System.currentTimeMillis() / 1000));
		return new JSONObject().put("status", "ok").put("msg", action.equals("reply") ? "回复成功" : "评论成功")
				.put("data", new JSONObject().put("text", text).put("uid", me.optString("uid"))
						.put("fid", c.optString("fid")).put("id", c.optString("id")));
	}

	static Object newPost(OaServer s, Req r) throws Exception {
		JSONObject me = r.requireUser();
		String text = r.param("text", "").trim();
		if (text.isEmpty())
			return new JSONObject().put("status", "error").put("msg", "内容不能为空");
		JSONObject p = s.store.add("sns_posts", new JSONObject().put("uid", me.optString("uid")).put("text", text)
				.put("created", System.currentTimeMillis() / 1000).put("source", "手机").put("upvoters", new JSONArray())
				.put("imgs", new JSONArray()));
		return new JSONObject().put("status", "ok").put("msg", "发布成功").put("data", new JSONObject().put("id", p.optString("id")));
	}

	static Object image(OaServer s, String id) {
		JSONObject img = s.store.find("sns_imgs", "id", id);
		return img == null ? new Reply(404, "no image") : Base64.getDecoder().decode(img.optString("data", PNG));
	}
}
