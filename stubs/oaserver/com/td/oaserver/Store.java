package com.td.oaserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The server's data: tables of JSON rows in memory, seeded from one plain data file ("TABLE {json}" a line). */
public class Store {
	private final Map<String, List<JSONObject>> tables = new HashMap<>();

	public synchronized void load(Path file) throws Exception {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int sp = line.indexOf(' ');
			add(line.substring(0, sp), new JSONObject(line.substring(sp + 1).trim()));
		}
	}

	private List<JSONObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public synchronized List<JSONObject> rows(String name) {
		return new ArrayList<>(table(name));
	}

	public synchronized int nextId(String name) {
		int max = 0;
		for (JSONObject row : table(name))
			max = Math.max(max, row.optInt("id", 0));
		return max + 1;
	}

	public synchronized JSONObject add(String name, JSONObject row) {
		if (!row.has("id"))
			try {
				row.put("id", nextId(name));
			} catch (org.json.JSONException e) {
				throw new IllegalArgumentException(e);
			}
		table(name).add(row);
		return row;
	}

	public synchronized JSONObject find(String name, String key, Object value) {
		List<JSONObject> found = where(name, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Rows whose field equals the value, compared as text (so 2 and "2" match). */
	public synchronized List<JSONObject> where(String name, String key, Object value) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject row : table(name))
			if (row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value)))
				found.add(row);
		return found;
	}

	public synchronized boolean remove(String name, JSONObject row) {
		return table(name).remove(row);
	}
}
