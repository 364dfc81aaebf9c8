package com.td.lib;

import android.content.Context;
import android.content.pm.PackageManager;

public class isAppAvailible {

	/** True when the package is installed on the device. */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
