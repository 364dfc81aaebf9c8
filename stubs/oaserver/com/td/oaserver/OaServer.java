package com.td.oaserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The small working replacement of the office web server that the app calls.
 * Paths are the app's own URL string resources (read from src/main/res/values) and the paths written in the code;
 * it answers from an in-memory store seeded from stubs/oaserver/data.txt.
 * Start alone: mvn -q test-compile exec:java -Doaserver.port=PORT
 */
public class OaServer {
	private static final String[] APIS = { "LoginApi", "ShellApi", "MailApi", "MessageApi", "NoticeApi", "ContactApi",
			"CalendarApi", "DiaryApi", "FootprintApi", "WorkflowApi", "FileApi", "ReportApi", "CommunityApi" };

	public final Store store = new Store();
	/** session id → uid */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** uid → when the user came online (a count of logins that found no open session of the user); larger is later */
	public final Map<String, Long> cameOnline = new ConcurrentHashMap<>();
	private long logins;
	/** The paid modules the login answers; none unless a test's own call sets them. */
	public volatile String components;
	private final Map<String, List<Handler>> routes = new HashMap<>();
	private final Map<String, String> urlStrings = new LinkedHashMap<>();
	private HttpServer http;

	public static OaServer start(int port) throws Exception {
		OaServer s = new OaServer();
		s.store.load(Paths.get(System.getProperty("oaserver.data", "stubs/oaserver/data.txt")));
		s.readUrlStrings(Paths.get(System.getProperty("oaserver.res", "src/main/res/values")));
		for (String api : APIS) {
			try {
				Class.forName("com.td.oaserver." + api).getMethod("register", OaServer.class).invoke(null, s);
			} catch (ClassNotFoundException e) {
				// that area's endpoints are not written yet
			}
		}
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		s.http.setExecutor(Executors.newFixedThreadPool(8));
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		OaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("oaserver.port", 8080));
		System.out.println("OaServer listening on 127.0.0.1:" + s.port());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Opens a session for the user row and returns its id. */
	public synchronized String newSession(JSONObject user) {
		String id = UUID.randomUUID().toString().replace("-", "");
		if (!sessions.containsValue(user.optString("uid")))
			cameOnline.put(user.optString("uid"), ++logins);
		sessions.put(id, user.optString("uid"));
		return id;
	}

	private void readUrlStrings(Path dir) throws IOException {
		Pattern p = Pattern.compile("<string name=\"([^\"]+)\"[^>]*>([^<]*)</string>");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
			for (Path f : files) {
				Matcher m = p.matcher(Files.readString(f, StandardCharsets.UTF_8));
				while (m.find())
					urlStrings.put(m.group(1), m.group(2).trim().replace("&amp;", "&"));
			}
		}
	}

	/** The value of one of the app's string resources. */
	public String urlString(String name) {
		String v = urlStrings.get(name);
		if (v == null)
			throw new IllegalArgumentException("no string resource " + name);
		return v;
	}

	/** Routes a literal path ("/x.php") or the path of the app's URL string resource of that name. */
	public void route(String pathOrName, Handler h) {
		String value = pathOrName.startsWith("/") ? pathOrName : urlString(pathOrName);
		Handler handler = h;
		int q = value.indexOf('?');
		if (q >= 0) {
			String fixed = value.substring(q + 1);
			handler = r -> {
				for (String pair : fixed.split("&")) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq);
					if (!k.isEmpty() && !r.params.containsKey(k))
						r.params.put(k, eq < 0 ? "" : pair.substring(eq + 1));
				}
				return h.handle(r);
			};
			value = value.substring(0, q);
		}
		routes.computeIfAbsent(normalize(value), k -> new ArrayList<>()).add(handler);
	}

	private static String normalize(String path) {
		return path.replaceAll("/+", "/");
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = normalize(ex.getRequestURI().getPath());
			Req req = new Req(this, ex, path, Req.readAll(ex.getRequestBody()));
			Object out = null;
			for (Handler h : routes.getOrDefault(path, List.of())) {
				out = h.handle(req);
				if (out != null)
					break;
			}
			reply = toReply(out);
		} catch (Req.NoSession e) {
			reply = new Reply(403, "no session");
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, String.valueOf(e));
		}
		reply.headers.forEach(ex.getResponseHeaders()::set);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body);
		}
	}

	private static Reply toReply(Object out) {
		if (out == null)
			return new Reply(404, "not found");
		if (out instanceof Reply)
			return (Reply) out;
		if (out instanceof byte[])
			return new Reply(200, "application/octet-stream", (byte[]) out);
		if (out instanceof JSONObject || out instanceof JSONArray || out instanceof String)
			return new Reply(200, out.toString());
		throw new IllegalArgumentException("cannot send " + out.getClass());
	}
}
