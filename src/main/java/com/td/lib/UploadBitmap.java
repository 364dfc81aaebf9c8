package com.td.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads of a handwritten signature (workflow) and of report images and files (multipart form,
 * the file in the part ATTACHMENT). The server's reply text is returned.
 */
public class UploadBitmap {

	public static String uploadBitmap(String url, float density, String P, InputStream image, String flow_id,
			String run_id, String item_id, String bind_data) {
		try {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("P", P);
			fields.put("FLOW_ID", flow_id);
			fields.put("RUN_ID", run_id);
			fields.put("ITEM_ID", item_id);
			fields.put("BIND_DATA", bind_data);
			fields.put("DENSITY", String.valueOf(density));
			return UploadFile.post(url, fields, "ATTACHMENT", "signature.png", image);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String uploadBitmapImg(String url, String P, String add, String time, String other, String path)
			throws Exception {
		return upload(url, P, add, time, other, path);
	}

	public static String uploadBitmapFile(String url, String P, String path, String add, String time, String other)
			throws Exception {
		return upload(url, P, add, time, other, path);
	}

	private static String upload(String url, String P, String add, String time, String other, String path)
			throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("P", P);
		fields.put("add", add);
		fields.put("time", time);
		fields.put("other", other);
		File file = new File(path);
		return UploadFile.post(url, fields, "ATTACHMENT", file.getName(), new FileInputStream(file));
	}
}
