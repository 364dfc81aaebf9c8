package com.td.oaserver;

/** One endpoint of the replacement office server: returns a String, JSONObject/JSONArray, byte[] or Reply; null passes on. */
public interface Handler {
	Object handle(Req req) throws Exception;
}
