package com.td.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Scaling and compression of pictures before they are uploaded or shown.
 */
public class showimageview {

	/** The file name's extension without the dot ("a.JPG" gives "JPG"); "" when there is none. */
	public static String getExtensionName(String filename) {
		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			if (dot > -1 && dot < filename.length() - 1) {
				return filename.substring(dot + 1);
			}
		}
		return "";
	}

	/**
	 * The picture at path scaled to fit 480x800 and compressed to a JPEG of at most 100 KB, as a
	 * stream to upload.
	 */
	public static InputStream smallPicByPath(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		int be = 1;
		if (w > h && w > 480) {
			be = w / 480;
		} else if (w <= h && h > 800) {
			be = h / 800;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = Math.max(1, be);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		return new ByteArrayInputStream(compress(bitmap));
	}

	/** The bitmap compressed as a JPEG of at most 100 KB and decoded again; null stays null. */
	public static Bitmap compressImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		byte[] data = compress(image);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap != null ? bitmap : image;
	}

	private static byte[] compress(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() / 1024 > 100 && quality > 10) {
			quality -= 10;
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return baos.toByteArray();
	}
}
