/*
 * Reads a whole file into a byte array and writes a byte array to a path, reporting failure
 * through the return value instead of throwing.
 */
package com.td.dj;

import android.os.Environment;

import com.td.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DocOperate {
	private static final String SDPATH = Environment
			.getExternalStorageDirectory() + "/dianju/";

	/**
	 * Returns null when the file cannot be opened or read.
	 */
	public static byte[] getDoc(String strPath) {
		return openDoc(strPath);
	}

	private static byte[] openDoc(String strPath) {
		byte[] b = null;
		try {
			InputStream in = new FileInputStream(new File(strPath));
			b = FileUtil.getFileByte(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns the string "true" or "false", which callers compare with equals; an existing file is
	 * truncated, so its old bytes are replaced.
	 */
	public static String saveDoc(String filePath, byte[] filedata) {
		String strret = "false";
		try {
			File f = new File(filePath);
			f.createNewFile();
			FileOutputStream out = new FileOutputStream(f);
			out.write(filedata);
			strret = "true";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strret;
	}
}
