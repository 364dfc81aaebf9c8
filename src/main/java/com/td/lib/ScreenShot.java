package com.td.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves what the activity's window shows as a PNG file.
 */
public class ScreenShot {

	/** Draws the window below the status bar (25dp at the given density) into file. */
	public static boolean shoot(Activity activity, File file, float density) {
		View view = activity.getWindow().getDecorView();
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int top = Math.min((int) (25 * density), height - 1);
		Bitmap shot = Bitmap.createBitmap(bitmap, 0, top, width, height - top);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
