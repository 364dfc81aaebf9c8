package com.td.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.td.ispirit2015.R;

/**
 * Stores the chosen theme (a style resource id) in the shared preferences.
 */
public class PreferenceHelper {
	private static final String PREFS = "theme";
	private static final String KEY = "theme";

	public static int getTheme(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
		int theme = sp.getInt(KEY, R.style.AppTheme_Blue);
		if (theme != R.style.AppTheme_Blue && theme != R.style.AppTheme_Red
				&& theme != R.style.AppTheme_Black && theme != R.style.AppTheme_White) {
			// a style id saved by an older build no longer names one of the themes
			theme = R.style.AppTheme_Blue;
		}
		return theme;
	}

	public static void setTheme(Context context, int theme) {
		context.getSharedPreferences(PREFS, 0).edit().putInt(KEY, theme).commit();
	}
}
