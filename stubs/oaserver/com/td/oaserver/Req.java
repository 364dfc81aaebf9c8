package com.td.oaserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/** One request: its path, parameters (query, form, multipart text parts), uploaded files and cookies. */
public class Req {
	public static class Upload {
		public final String name, filename;
		public final byte[] bytes;

		Upload(String name, String filename, byte[] bytes) {
			this.name = name;
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	public final String method, path;
	public final Map<String, String> params = new LinkedHashMap<>();
	public final Map<String, Upload> files = new LinkedHashMap<>();
	final HttpExchange exchange;
	final OaServer server;

	Req(OaServer server, HttpExchange ex, String path, byte[] body) {
		this.server = server;
		this.exchange = ex;
		this.method = ex.getRequestMethod();
		this.path = path;
		parseQuery(ex.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
		else if (body.length > 0)
			parseQuery(new String(body, StandardCharsets.ISO_8859_1));
	}

	private void parseQuery(String q) {
		if (q == null || q.isEmpty())
			return;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0 || start >= body.length)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (filename != null)
				files.put(name, new Upload(name, filename, data));
			else if (name != null)
				params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0)
			i = head.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String fallback) {
		String v = params.get(name);
		return v == null ? fallback : v;
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String cookie(String name) {
		List<String> all = exchange.getRequestHeaders().get("Cookie");
		if (all == null)
			return null;
		for (String line : all)
			for (String c : line.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && c.substring(0, eq).trim().equals(name))
					return c.substring(eq + 1).trim();
			}
		return null;
	}

	/** The logged-in user: the session given in param P, param PHPSESSID or cookie PHPSESSID; null if none. */
	public JSONObject user() {
		for (String s : new String[] { param("P"), param("PHPSESSID"), cookie("PHPSESSID") })
			if (s != null && server.sessions.containsKey(s))
				return server.store.find("users", "uid", server.sessions.get(s));
		return null;
	}

	/** Thrown by requireUser(): the server answers 403. */
	public static class NoSession extends RuntimeException {
	}

	/** user(), or a 403 reply when there is no session. */
	public JSONObject requireUser() {
		JSONObject user = user();
		if (user == null)
			throw new NoSession();
		return user;
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
