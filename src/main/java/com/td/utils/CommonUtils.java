package com.td.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * External storage checks.
 */
public class CommonUtils {

	public static boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** Mounted writable and with some free space left. */
	public static boolean isSdCardStorageAvailable() {
		if (!isSdCardAvailable() || isSdCardReadOnly()) {
			return false;
		}
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes() > 0 || stat.getTotalBytes() == 0;
		} catch (Exception e) {
			return true;
		}
	}
}
