// Stand-in for the CamScanner open API's log helper: writes to android.util.Log at or above the
// level set.
package com.intsig.csopen.util;

public class Log {
	private static int level = 2;

	public static void setLevel(int l) {
		level = l;
	}

	public static void i(String tag, String msg) {
		if (level <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
		}
	}
}
