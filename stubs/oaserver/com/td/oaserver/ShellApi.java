package com.td.oaserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shell's calls: new-item counts (check_new_url), logout (LOGIN_UID), the keep-alive
 * (/mobile/update_online_status.php) and the home grid's tile icons.
 */
public class ShellApi {
	public static void register(OaServer s) {
		s.route("check_new_url", r -> checkNew(s, r));
		s.route("LOGIN_UID", r -> {
			String p = r.param("P");
			if (p != null)
				s.sessions.remove(p);
			return "+OK";
		});
		s.route("/mobile/update_online_status.php", r -> {
			JSONObject user = r.user();
			if (user == null)
				return "-ERR";
			JSONObject row = s.store.find("online", "uid", user.getString("uid"));
			if (row == null)
				row = s.store.add("online", new JSONObject().put("uid", user.getString("uid")));
			row.put("time", System.currentTimeMillis() / 1000).put("client", r.param("CLIENT", ""));
			return "+OK";
		});
		for (JSONObject m : s.store.rows("modules"))
			if (m.optString("APP_ICON").startsWith("/"))
				s.route(m.optString("APP_ICON").replaceAll("[?].*", ""), r -> icon(m.optString("color", "5B8DD9")));
	}

	/** Unread counts of the user's own items, as JSON strings, for the modules the user has a tile of, and messages. */
	static Object checkNew(OaServer s, Req r) throws Exception {
		JSONObject user = r.user();
		if (user == null)
			return new JSONObject().put("last_update", "").put("module", new JSONArray());
		String uid = user.getString("uid"), dept = user.optString("dept_id");
		JSONObject counts = new JSONObject();
		for (JSONObject m : LoginApi.modules(s, user)) {
			String id = m.getString("module");
			int n = -1;
			if (id.equals("email")) {
				n = 0;
				for (JSONObject b : s.store.where("mailbox", "uid", uid))
					if (b.optString("box").equals("inbox") && !b.optString("read_flag").equals("1"))
						n++;
			} else if (id.equals("notify") || id.equals("news")) {
				n = 0;
				for (JSONObject row : s.store.rows(id)) {
					String to = row.optString("to_dept", "ALL");
					boolean mine = to.equals("ALL") || ("," + to + ",").contains("," + dept + ",");
					JSONArray readers = row.optJSONArray("readers");
					boolean read = false;
					for (int i = 0; readers != null && i < readers.length(); i++)
						read |= readers.optString(i).equals(uid);
					if (mine && !read)
						n++;
				}
			} else if (id.equals("calendar")) {
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				n = 0;
				for (JSONObject c : s.store.where("calendar", "uid", uid))
					if (c.optString("cal_date").equals(today))
						n++;
			} else if (id.equals("workflow")) {
				n = 0;
				for (JSONObject p : s.store.where("wf_prcs", "user", uid))
					if (p.optString("prcs_flag").equals("1"))
						n++;
			}
			if (n >= 0)
				counts.put(id, String.valueOf(n));
		}
		int messages = 0;
		for (JSONObject m : s.store.where("messages", "to_uid", uid))
			if (!m.optString("read").equals("1"))
				messages++;
		counts.put("message", String.valueOf(messages));
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		return new JSONObject().put("last_update", now).put("module", new JSONArray().put(counts));
	}

	static byte[] icon(String rgb) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int c = Integer.parseInt(rgb, 16);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
