package com.td.oaserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A reply with its own status, content type and headers. */
public class Reply {
	public int status = 200;
	public String type = "text/html; charset=utf-8";
	public final Map<String, String> headers = new LinkedHashMap<>();
	public byte[] body = new byte[0];

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public Reply(int status, String text) {
		this(status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
