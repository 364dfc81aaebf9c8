package com.td.cs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * File helpers of the scan screen.
 */
public class Util {
	/** Makes the directory (and its parents) when it is missing. */
	public static void checkDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	/** Decodes the image at path, scaled down to at most about 1024 px on its longer side; null when unreadable. */
	public static Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (Math.max(o.outWidth, o.outHeight) / sample > 1024)
			sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}
}
