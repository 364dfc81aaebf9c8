package com.td.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread and hands them to a callback on the calling thread. A cached
 * image is returned at once; otherwise null is returned and the callback follows, with the same
 * key the caller tagged its ImageView with (the URL, or the attachment id for thumbnails). The
 * callback gets a null drawable when loading fails.
 */
public class AsyncImageLoader {
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/** An image fetched from imageUrl. */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		return load(imageUrl, imageCallback, new Loader() {
			public Drawable load() throws Exception {
				HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				try {
					if (conn.getResponseCode() != 200) {
						return null;
					}
					InputStream in = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap == null ? null : new BitmapDrawable(bitmap);
				} finally {
					conn.disconnect();
				}
			}
		});
	}

	/** The thumbnail of a message's image attachment; the callback's key is attId. */
	public Drawable loadDrawableThumb(final String OaUrl, final String P, final String attId,
			final String attName, final ImageCallback imageCallback) {
		return load(attId, imageCallback, new Loader() {
			public Drawable load() throws Exception {
				String path = DownloadFile.getImageThumb(OaUrl, P, attId, attName);
				return Drawable.createFromPath(path);
			}
		});
	}

	private interface Loader {
		Drawable load() throws Exception;
	}

	private Drawable load(final String key, final ImageCallback callback, final Loader loader) {
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(key);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		Looper looper = Looper.myLooper();
		final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = null;
				try {
					drawable = loader.load();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (drawable != null) {
					synchronized (cache) {
						cache.put(key, new SoftReference<Drawable>(drawable));
					}
				}
				final Drawable result = drawable;
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(result, key);
					}
				});
			}
		});
		return null;
	}
}
