package com.td.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.td.ispirit2015.R;

/**
 * Small alert dialogs shared by the screens.
 */
public class DialogUtils {

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.common_ok, null).show();
	}
}
