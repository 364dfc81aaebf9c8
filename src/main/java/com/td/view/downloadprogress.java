/*
 * Downloads the URL given in the starting intent into a folder on external storage while showing a
 * progress bar. onCreate works out the target folder from location_folder and starts a thread
 * running down_file. That thread posts codes 0 (start), 1 (progress), 2 (done) and -1 (failure)
 * through sendMsg to a handler on the UI thread. The handler updates the bar and text, then
 * finishes with a result intent holding filepath and mimetype. The byte counters fileSize and
 * downLoadFileSize are shared between the two threads.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

public class downloadprogress extends Activity {

	private ProgressBar pb;
	private TextView tv;
	String fileEx, fileNa;
	public static String FirstFolder = "TongDa";
	/**
	 * SecondFolder is static, but every onCreate sets it again from location_folder before the
	 * paths are built.
	 */
	public static String SecondFolder = "DownloadFiles";
	private String ALBUM_PATH, Second_PATH;
	int downLoadFileSize;
	private String url, filename, location_folder, filepath;
	private Thread downloadthread;
	int fileSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadprogress);

		Intent intentcheck = this.getIntent();
		url = intentcheck.getStringExtra("url");
		location_folder = intentcheck.getStringExtra("location_folder");
		if ((location_folder != null) && (location_folder.equals("reader"))) {
			// "reader" downloads, which are opened right away, go to a separate cache subfolder;
			// every other value, including null, uses the downloads subfolder.
			SecondFolder = "TongDaCaChe";
		} else {
			SecondFolder = "DownloadFiles";
		}
		ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
		Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
		filename = intentcheck.getStringExtra("filename");
		pb = (ProgressBar) findViewById(R.id.down_pb);
		tv = (TextView) findViewById(R.id.tv);
		// Checked I/O errors become a -1 message, so the caller always gets a result with an empty
		// filepath on failure.
		downloadthread = new Thread() {
			public void run() {
				try {
					down_file(url);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					sendMsg(-1);
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg(-1);
				}
			}
		};
		downloadthread.start();
	}

	public void down_file(String url) throws IOException {
		String unable_get_filesize = getString(R.string.unable_get_filesize);
		// 看SD卡中是否存在TongDa文件夹
		File tongdaroot = new File(ALBUM_PATH);
		// mkdir creates one level only, so the root folder must exist before the subfolder is
		// created.
		if (!tongdaroot.exists())
			tongdaroot.mkdir();
		// 判断是否存在下载文件夹
		File downloadfilePath = new File(Second_PATH);
		if (!downloadfilePath.exists())
			downloadfilePath.mkdir();
		filepath = downloadfilePath + "/" + filename;
		// Rejects any filename that resolves outside the download folder. For example, "../x"
		// canonicalizes to a path outside the folder and throws before anything is opened.
		String baseCanonical = downloadfilePath.getCanonicalPath() + File.separator;
		if (!new File(filepath).getCanonicalPath().startsWith(baseCanonical)) {
			throw new IOException("invalid file name: " + filename);
		}

		// 下载函数
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		// Asks for an uncompressed body so the reported content length matches the bytes written
		// and the progress can reach 100%.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.connect();
		InputStream is = conn.getInputStream();
		this.fileSize = conn.getContentLength();// 根据响应获取文件大小
		// An unknown (-1) or zero length fails the download, since the bar and the percentage both
		// divide by fileSize.
		if (this.fileSize <= 0)
			throw new IOException(unable_get_filesize);
		if (is == null)
			throw new RuntimeException("stream is null");
		FileOutputStream fos = new FileOutputStream(filepath);
		// 把数据存入路径+文件名
		byte buf[] = new byte[1024];
		downLoadFileSize = 0;
		sendMsg(0);
		do {
			// 循环读取
			int numread = is.read(buf);
			if (numread == -1) {
				break;
			}

			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			sendMsg(1);// 更新进度条
		} while (true);

		sendMsg(2);// 下载完成
		try {
			fos.close();
			is.close();
		} catch (Exception ex) {
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendMsg(-1);
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 deliberately falls through into case 1 so the bar gets its maximum and an
			// initial 0% in one pass.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pb.setMax(fileSize);
					// 继续执行进度更新
				case 1:
					String loading_has_beencompleted = getString(R.string.loading_has_beencompleted);
					pb.setProgress(downLoadFileSize);
					// Widened to long before multiplying so large files do not overflow. For
					// example, 30,000,000 bytes × 100 exceeds int range, while 512000 of 1024000
					// bytes gives 50.
					int result = (int) ((long) downLoadFileSize * 100 / fileSize);
					tv.setText(loading_has_beencompleted + result + "%");// 更新tv中的内容
					break;
				case 2:
					FileNameMap fileNameMap = URLConnection.getFileNameMap();
					// The MIME type is guessed from the file extension only and can be null when
					// the extension is not known.
					String filemimetype = fileNameMap.getContentTypeFor(filepath);
					Intent intent = new Intent();
					intent.putExtra("filepath", filepath);
					intent.putExtra("mimetype", filemimetype);
					setResult(0, intent);
					if ((location_folder != null) && (location_folder.equals("down"))) {
						Toast.makeText(downloadprogress.this, getString(R.string.file_down), Toast.LENGTH_SHORT).show();
					}
					downloadprogress.this.finish();
					break;
				case -1:
					Intent intenterr = new Intent();
					intenterr.putExtra("filepath", "");
					// No mimetype is sent; the empty filepath alone marks the failure for the
					// caller.
					setResult(0, intenterr);
					downloadprogress.this.finish();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	// 从文件中读取数据到字节数组
	public static byte[] getBytesFromFile(File f) {
		if (f == null) {
			return null;
		}
		try {
			FileInputStream stream = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = stream.read(b)) != -1)
				out.write(b, 0, n);
			stream.close();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}
}
