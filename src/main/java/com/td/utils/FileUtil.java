package com.td.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileUtil {

	/** Reads the stream to its end and closes it. */
	public static byte[] getFileByte(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
