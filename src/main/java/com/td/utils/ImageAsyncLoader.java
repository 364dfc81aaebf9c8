/*
 * Loads images through three layers: soft references in memory, files under the TongDa/.avatar
 * folder on external storage, and the network. loadDrawable returns a cached Drawable at once, or
 * returns null and queues a pool task that runs loadImageFromUrl and hands the result, possibly
 * null, to ImageCallback on the caller's Looper thread. Both static loaders derive a file name
 * from the URL, download the file when it is missing or empty, and then decode it. isInFolder
 * keeps that file inside the avatar folder.
 */
package com.td.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageAsyncLoader {

	/**
	 * 外存储卡的常量文件夹名
	 */
	public static String FirstFolder = "TongDa";   

	public static String SecondFolder = ".avatar";
	

    /**
     * Built once when the class loads, so later changes to the public FirstFolder or SecondFolder
     * fields do not move these paths.
     */
    private static final String ALBUM_PATH = Environment
    											.getExternalStorageDirectory()
												+ File.separator
												+ FirstFolder
												+ File.separator  ;
    
    private static final String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
    
	// 软引用集合
	private HashMap<String, SoftReference<Drawable>> cacheMap = null;
	// 任务队列，为ThreadPool服务
	private BlockingQueue<Runnable> queue = null;
	// 可伸缩线程池
	private ThreadPoolExecutor executor = null;

	public ImageAsyncLoader() {
		cacheMap = new HashMap<String, SoftReference<Drawable>>();
		// Because this queue is unbounded, the pool never grows past its two core threads; extra
		// loads wait in the queue.
		queue = new LinkedBlockingQueue<Runnable>();
		// 参数为：核心线程数，最大线程数，终止等待时间，时间单位，工作队列
		executor = new ThreadPoolExecutor(2, 10, 180, TimeUnit.SECONDS, queue);

	}

	/**
	 * 回调接口
	 */
	public interface ImageCallback {
		/**
		 * 图片加载回调，有了此接口，从缓存，服务器加载图片就可以只写一份代码了。
		 * @param imageDrawable 图片drawable
		 * @param imageUrl 当前Url，用来比较，保证多线程复用时ImageView能显示正确的图片，否则会乱
		 */

		void imageLoaded(Drawable imageDrawable, String imageUrl);
		
	}
	
	/**
	 * 图片加载接口
	 * 
	 * @param imageUrl 加载图片的网络端地址
	 * @param imageCallback 回调接口
	 * @return 缓存中的图片，没有则返回 null
	 */
	public Drawable loadDrawable(final Context context,
			final String imageUrl, final ImageCallback imageCallback) {
		// 缓存中是否有该图片，有则直接从缓存读取
		if (cacheMap.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = cacheMap.get(imageUrl);
			// The soft reference may have been cleared under memory pressure; in that case the
			// image is loaded again as if it had never been cached.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The Handler binds to the calling thread's Looper, so loadDrawable must be called on a
		// Looper thread such as the main thread, and the callback runs there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		
		// 如果缓存中没有，则从网络端加载，同步到缓存，并且回调，在handler中把回调方法执行在主线程，即UI Thread，这样在回调中可以直接操作UI。
		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = loadImageFromUrl(context, imageUrl);
				// A failed load is not cached, so the next request tries again; the callback still
				// receives the null.
				if (drawable!=null){
					cacheMap.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	/**
	 * 读取本地缓存的图片
	 * 
	 * @param imageUrl 图片网络地址
	 * @return Drawable 回调drawable
	 */

	public static Drawable loadImageFromUrl(Context context, final String imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		
		String fileName = "";
		if (imageUrl != null && imageUrl.length() != 0) {
			if (imageUrl.contains("ATTACHMENT_NAME")) {
				// 16 is the length of ATTACHMENT_NAME plus its '=', and -1 drops the '&' before
				// DIRECT_VIEW, so ...ATTACHMENT_NAME=a.jpg&DIRECT_VIEW=1 gives a.jpg. DIRECT_VIEW
				// must follow, or substring throws.
				fileName = imageUrl.substring(imageUrl.indexOf("ATTACHMENT_NAME")+16, imageUrl.indexOf("DIRECT_VIEW")-1);
			}
		}
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			// mkdir creates only one level, so the TongDa folder is made before the .avatar folder
			// inside it.
			tongdaroot.mkdir();
		}
		File downloadfilePath = new File(Second_PATH);
		if (!downloadfilePath.exists()) {
			downloadfilePath.mkdir();
		}
		File file = new File(downloadfilePath, fileName);
		// A name that resolves outside the avatar folder, such as one containing ../, returns null
		// instead of writing a file.
		if (!isInFolder(downloadfilePath, file)) {
			return null;
		}
		// In the check below, && binds tighter than ||, and a missing file also has length 0. In
		// effect the file is downloaded when it is missing or empty, so an empty file left by a
		// failed download is fetched again.
		Drawable d;
		// 本地文件不存在或为空时下载，否则直接读取本地缓存
		if (!file.exists() && !file.isDirectory() || file.length() == 0) {
			try {
				final File finalFile = file;
				// The download runs synchronously on the calling thread, so the read below finds
				// the downloaded file on disk.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							FileOutputStream fos = new FileOutputStream(
									finalFile);
							InputStream is = new URL(imageUrl).openStream();
							// 精髓所在，利用文件流保存图片。
							for (int data = is.read(); data != -1; data = is.read()) {
								fos.write(data);
							}
							fos.close();
							is.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).run();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Download errors are only printed, so this decodes whatever is on disk and can return
			// null.
			d = Drawable.createFromPath(file.toString());
		} else {
			d = Drawable.createFromPath(file.toString());
		}
		return d;
	}
	
	
	public static Bitmap loadImageBitFromUrl(Context context, String imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		String fileName = "";
		if (imageUrl != null && imageUrl.length() != 0) {
			if (imageUrl.contains("ATTACHMENT_NAME")) {
				fileName = imageUrl.substring(imageUrl.indexOf("ATTACHMENT_NAME")+16, imageUrl.indexOf("DIRECT_VIEW")-1);
			} else if (imageUrl != null && imageUrl.length() != 0 && imageUrl.contains("static")) {
				// For "static" URLs, everything from "&P" on (the session) is cut so the cached
				// name stays the same across sessions; a missing ".png" throws.
				if (imageUrl.contains("&P")) {
					imageUrl = imageUrl.substring(0, imageUrl.indexOf("&P"));
				}
				// The name is the text between the last '/' and the last .png, without the
				// extension, so .../static/a/b.png gives b.
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.lastIndexOf(".png"));
			}
		}
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdir();
		}
		File downloadfilePath = new File(Second_PATH);
		if (!downloadfilePath.exists()) {
			downloadfilePath.mkdir();
		}
		File file = new File(downloadfilePath, fileName);
		if (!isInFolder(downloadfilePath, file)) {
			return null;
		}
		Bitmap bmp = null;
		// 本地文件不存在或为空时下载，否则直接读取本地缓存
		if (!file.exists() && !file.isDirectory() || file.length() == 0) {
			try {
				FileOutputStream fos = new FileOutputStream(
						file);
				// Here the download runs directly on the calling thread, so this method must not
				// be called on the main thread.
				InputStream is = new URL(imageUrl).openStream();
				// 精髓所在，利用文件流保存图片。
				for (int data = is.read(); data != -1; data = is.read()) {
					fos.write(data);
				}
				fos.close();
				is.close();
				bmp = BitmapFactory.decodeFile(file.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			bmp = BitmapFactory.decodeFile(file.toString());
		}
		return bmp;
	}

	private static boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Both paths are canonical, so .. and links are resolved before the prefix test.
			// Appending the separator stops a sibling such as .avatar2 from matching. Any
			// IOException counts as outside.
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
