/*
 * Shows a news item from the OA server in a WebView and sends its attachments to a viewer.
 * onCreate builds the URL from the OaUrl and Psession entries in the "login" preferences plus the
 * "q_id" extra, passing the session as the P query parameter. MyWebViewClient keeps same-host
 * links inside the view and shows a loading animation while a page loads. Downloads go to
 * MyWebViewDownLoadListener: mp3, exe and swf types go straight to an outside viewer, while any
 * other type has its URL, name and MIME type saved and opens attachshow's choice dialog. Opening
 * an attachment locally starts downloadprogress, and onActivityResult then opens the saved file
 * with a viewer app.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.utils.DialogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class newsview extends BaseActivity {
	/**
	 * attachment_url, filename and filemimetype are set by the download listener and read later by
	 * the attachshow dialog and onActivityResult. Each new download overwrites them.
	 */
	private String weburl, attachment_url;
	private WebView webview;
	private SharedPreferences Shared;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private String OaUrl, Psession;
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	/**
	 * Request code sent with downloadprogress. onActivityResult compares the result code against
	 * this same value.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private String filename, filemimetype;
	private String[] itemstring;
	/**
	 * Non-null when either of the two packages checked in attachshow is installed.
	 */
	PackageInfo packageInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsview);
		Shared = getSharedPreferences("login", 0);
		weburl = getString(R.string.url_newsread);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		Intent intentCheck = getIntent();
		String q_id = intentCheck.getStringExtra("q_id");
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");
		// Here the session is sent as the P query parameter, not as a cookie.
		String url = OaUrl + weburl + "?P=" + Psession + "&NEWS_ID=" + q_id;
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * True only when url has the same host as OaUrl (ignoring case) and the same port. If OaUrl
	 * has no host, every URL counts as external.
	 */
	private boolean isOaPage(String url) {
		Uri base = Uri.parse(OaUrl);
		Uri target = Uri.parse(url);
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Off-host links go to an outside app and are never loaded here. If no app can open
			// them, the exception is only logged.
			if (!isOaPage(url)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			// The loading image's background must be an AnimationDrawable for this cast to work.
			// Calling stop before start restarts it from the first frame.
			Drawable ob = loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			anim.stop();
			anim.start();

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Sets GBK as the default text encoding on every resource load; it applies to pages
			// that do not declare their own charset.
			webview.getSettings().setDefaultTextEncodingName("gbk");
			super.onLoadResource(view, url);
		}

	}

	/**
	 * Starts downloadprogress for a result, saving into its "reader" folder. The saved path comes
	 * back through onActivityResult.
	 */
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("location_folder", "reader");
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// audio, executables and flash are handed to an external viewer
			if (mimetype.contains("mp3") || mimetype.contains("exe")
					|| mimetype.contains("swf")) {
				// The check is a substring match on the MIME type, so any type that contains one
				// of the three strings takes this branch.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				attachment_url = url;
				try {
					// The name after ORG_ATTACHMENT_NAME= is preferred and decoded as GBK; for
					// example, "a%2Etxt" becomes "a.txt". Without that marker, the name is guessed
					// from the URL, the content disposition and the type. If decoding throws,
					// filename keeps its old value.
					String[] nameParts = attachment_url.split("ORG_ATTACHMENT_NAME=");
					if (nameParts.length > 1) {
						filename = URLDecoder.decode(nameParts[1], "GBK");
					} else {
						filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				filemimetype = mimetype;
				attachshow();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 0, the value of FILE_DOWNLOAD_CODE, is handled. An empty filepath extra
		// means the download failed.
		switch (resultCode) {
		case FILE_DOWNLOAD_CODE: if (data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG)
						.show();

			} else {
				try {
					// Opens the file with ACTION_VIEW and the returned MIME type. Any exception,
					// such as no app for that type, shows the open-file alert.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(new File(filepath));
					intent.setDataAndType(uri, filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					if (e != null) {
						DialogUtils.showDialog(newsview.this, getString(R.string.tongdaoa), getString(R.string.open_file_alert));
					}
				}
			}
		}

			break;
		}
	}

	/**
	 * The first package is checked first; the second is checked only if the first is missing.
	 * packageInfo ends up null only when neither is installed.
	 */
	public void attachshow() {
		try {
			packageInfo = getPackageManager().getPackageInfo(
					"cn.wps.moffice_eng", 0);

		} catch (PackageManager.NameNotFoundException e) {
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"com.olivephone.edit", 0);
			} catch (PackageManager.NameNotFoundException e1) {
				packageInfo = null;
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		// Choice 0 downloads and opens the file locally, choice 1 opens the attachment URL in an
		// outside app, and any other choice does nothing.
		itemstring = this.getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:

							if (packageInfo != null) {
								downloadfile(attachment_url, filename);
							} else {
								// A managed dialog: onCreateDialog builds it on the first
								// showDialog call, and later calls reuse that same instance.
								showDialog(DIALOG_OFFICE_DOWNLOAD);
							}
							break;
						case 1:
							Uri uri = Uri.parse(attachment_url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							break;
						}

					}

				});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogtest = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD: {
			String install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The positive button opens the configured install URL in an outside
							// app.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogtest = builder.create();
			break;
		}
		}
		return dialogtest;
	}

	/**
	 * Opens the image viewer activity in "view" mode for the given image URL and file name.
	 */
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);
	}
}
