package com.td.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a recorded voice message or a file as a message to other users (multipart form: P,
 * TO_UID, MSG_CATE, DURATION for voice, and the file in the part ATTACHMENT). The server's reply
 * text is returned; "+OK" at its start means the message was sent.
 */
public class UploadFile {

	public static String uploadVoice(String url, int durMs, String P, String uids, String path) throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("P", P);
		fields.put("TO_UID", uids);
		fields.put("MSG_CATE", "voice");
		fields.put("DURATION", String.valueOf(durMs));
		File file = new File(path);
		return post(url, fields, "ATTACHMENT", file.getName(), new FileInputStream(file));
	}

	public static String uploadattach(String url, String P, String uid, String path) {
		try {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("P", P);
			fields.put("TO_UID", uid);
			fields.put("MSG_CATE", "file");
			File file = new File(path);
			return post(url, fields, "ATTACHMENT", file.getName(), new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Posts fields and one file part; returns the reply body, or throws on a failed request. */
	static String post(String url, Map<String, String> fields, String fileField, String fileName, InputStream data)
			throws Exception {
		String boundary = "---------------------------" + System.currentTimeMillis();
		String lineEnd = "\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> field : fields.entrySet()) {
				dos.writeBytes("--" + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + lineEnd);
				dos.write((lineEnd + (field.getValue() == null ? "" : field.getValue()) + lineEnd).getBytes("UTF-8"));
			}
			dos.writeBytes("--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\";filename=\""
					+ URLEncoder.encode(fileName, "UTF-8") + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = data.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			data.close();
			dos.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
			dos.flush();
			dos.close();
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new java.io.IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}
}
