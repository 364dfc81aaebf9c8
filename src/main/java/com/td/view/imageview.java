/*
 * Displays one image with pinch zoom and can save it as a JPEG. onCreate reads the intent extras
 * and starts GetImageview. In "message" mode that task gets a local path from DownloadFile and
 * decodes the file; in "view" mode it fetches picurl over HTTP into memory and decodes the bytes.
 * GetImageview fills the shared bitmap field on a background thread and shows it with a
 * PhotoViewAttacher in onPostExecute. SaveIamgeview later compresses that same bitmap into a file
 * named by timestamp under ALBUM_PATH.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadFile;
import com.td.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class imageview extends BaseActivity implements View.OnClickListener {
	public static int screenWidth;

	private Button returnl;
	private Button save;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private ImageView imageView;
	private Bitmap bitmap;
	private String picurl;
	private String filepath;
	/**
	 * ALBUM_PATH is computed once when the class initializes, so a later change to FirstFolder
	 * does not change where images are saved.
	 */
	public static String FirstFolder = "TongDa/DownloadFiles";
	/**
	 * Ends with a separator, giving external storage root + "/TongDa/DownloadFiles/".
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + File.separator + FirstFolder
			+ File.separator;
	private String Psession;
	private String str_imgid;
	private String str_imgname;
	private String type;
	public ProgressDialog mpDialog;
	PhotoViewAttacher mAttacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);

		returnl = (Button) findViewById(R.id.returnl);
		save = (Button) findViewById(R.id.save);
		imageView = (ImageView) findViewById(R.id.imageView1);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		save.setOnClickListener(this);
		returnl.setOnClickListener(this);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		picurl = intent.getStringExtra("picurl");
		str_imgid = intent.getStringExtra("str_imgid");
		str_imgname = intent.getStringExtra("str_imgname");
		Psession = intent.getStringExtra("Psession");
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The progress dialog is created up front so the save button can show it straight away.
		InitProgress();
		// The imageView2 background must be an AnimationDrawable for this cast; stopping before
		// starting restarts it from its first frame.
		Drawable drawable = loadinggif.getBackground();
		anim = (AnimationDrawable) drawable;
		anim.stop();
		anim.start();
		new GetImageview().execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnl:
			// Recycling frees the bitmap's pixel memory before the activity closes; the view is
			// cleared so it no longer refers to the recycled bitmap.
			if (bitmap == null) {
				finish();
			} else {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
					imageView.setImageBitmap(bitmap);
				}
				finish();
			}
			break;
		case R.id.save:
			// Saving runs only when storage is mounted and writable; otherwise an alert is shown.
			if (CommonUtils.isSdCardAvailable() && !CommonUtils.isSdCardReadOnly()) {
				mpDialog.show();
				new SaveIamgeview().execute();
			} else {
				sdcardalert();
			}
			break;

		default:
			break;
		}
	}

	public void InitProgress() {
		String saving_please_wait = this.getString(R.string.saving_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(saving_please_wait);
		mpDialog.setIndeterminate(false);
	}

	public void sdcardalert() {
		String recordingfailed = this.getString(R.string.recordingfailed);
		String checkSD = this.getString(R.string.checkSD);
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(recordingfailed);
		builder1.setIcon(android.R.drawable.ic_dialog_info);
		builder1.setMessage(checkSD);
		builder1.setPositiveButton(R.string.confirm, null);
		builder1.create().show();
	}

	private class GetImageview extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// A null type throws NullPointerException, which the Exception catch turns into
				// "false".
				if (type.equals("message")) {
					String str_imgpath = DownloadFile.getmessagefile(picurl, Psession, str_imgid, str_imgname);
					bitmap = BitmapFactory.decodeFile(str_imgpath);
				} else if (type.equals("view")) {
					URL url = new URL(picurl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// Connecting gives up after 5 seconds.
					conn.setConnectTimeout(5 * 1000);
					conn.connect();
					InputStream in = conn.getInputStream();
					// The whole response is buffered in memory in 1 KB reads before decoding; a
					// 300 KB image takes at least 300 reads.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					byte[] dataImage = bos.toByteArray();
					bos.close();
					in.close();
					try {
						bitmap = BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);
					} catch (java.lang.OutOfMemoryError e) {
						bitmap = showimageview.compressImage(bitmap);
					}
				}
				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
				return "false";
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and hides the loading layout on success or failure; only on
			// success is the zoom attacher created.
			anim.stop();
			layout.setVisibility(View.GONE);
			if (result.equals("OK")) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				mAttacher = new PhotoViewAttacher(imageView);
			} else {
				Toast.makeText(getApplicationContext(), 
						R.string.failed_to_load, Toast.LENGTH_LONG)
				.show();
			}
			super.onPostExecute(result);
		}
	}

	private class SaveIamgeview extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// If loading failed and bitmap is null, compress throws NullPointerException, which is
			// caught below and reported as "NO".
			Bitmap bmp = bitmap;
			File imagePath = new File(ALBUM_PATH);
			if (!imagePath.exists()) {
				imagePath.mkdirs();
			}
			// The file is named by the current time in milliseconds, so a time of 123456 gives
			// "123456.jpg".
			String currtime = String.valueOf(System.currentTimeMillis());
			filepath = imagePath + "/" + currtime + ".jpg";
			if (imagePath != null) {
				try {
					File imagefile = null;
					if (CommonUtils.isSdCardStorageAvailable()) {
						imagefile = new File(imagePath, currtime + ".jpg");
						imagefile.createNewFile();
						FileOutputStream fos = new FileOutputStream(imagefile);
						if (fos != null) {
							// JPEG quality 50 on the 0 to 100 scale.
							bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
							fos.flush();
							fos.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return "NO";
				} catch (NullPointerException e) {
					e.printStackTrace();
					return "NO";
				}
			}
			return "imageView";
		}

		@Override
		protected void onPostExecute(String result) {
			// "imageView" marks success; in both cases the progress dialog is cancelled first, and
			// on success the toast shows the saved path in quotes.
			if (result.equals("imageView")) {
				mpDialog.cancel();
				Toast.makeText(imageview.this,
						getString(R.string.pictures_saved_successfully) + "\""
								+ filepath + "\"", Toast.LENGTH_SHORT).show();
			} else {
				mpDialog.cancel();
				Toast.makeText(imageview.this,
						getString(R.string.pictures_saved_failed),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
