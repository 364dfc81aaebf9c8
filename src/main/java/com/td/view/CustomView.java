/*
 * Shows a web page in an embedded WebView, building its address from the launching intent's "url"
 * extra and the login data kept in shared preferences. For any address whose host matches the
 * stored server, session cookies are synced and this activity is exposed to page scripts as
 * "Android"; for other hosts that bridge is removed. The nested client repeats this check on every
 * navigation and resource load, and shows a loading animation from page start to page finish.
 * Downloads of some media types go straight to an external viewer. Other downloads record the url,
 * file name and mime type in fields, then offer a choice dialog that either starts a download
 * activity, whose result opens the file, or hands the url to the system.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.utils.DialogUtils;

import java.io.File;

public class CustomView extends BaseActivity {

	private ImageView loadinggif;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private TextView title;
	private RelativeLayout title_rl;
	private WebView webview;
	private String weburl;
	private String Psession;
	private AnimationDrawable anim;
	private SharedPreferences Shared;
	private String OaUrl;
	private String UID;
	private HttpRequest httprequest;
	/**
	 * Set together by the download listener just before attachshow runs; the dialog's click
	 * handler reads them afterwards.
	 */
	private String attachment_url;
	private String filemimetype;
	private String filename;
	private String[] itemstring;
	/**
	 * Filled by attachshow; null means neither office package was found, which sends choice 0 to
	 * the install prompt.
	 */
	PackageInfo packageInfo;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private static final int FILE_DOWNLOAD_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customview);
		// The "login" preferences supply the server base, session and user id used to resolve
		// relative addresses below.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = getString(R.string.url_newsread);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		UID = Shared.getString("UID", "");
		Intent intentCheck = getIntent();
		httprequest = new HttpRequest();
		intentCheck.getStringExtra("q_id");
		String appname = intentCheck.getStringExtra("appname");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		title_rl = (RelativeLayout) findViewById(R.id.title_rl);
		title = (TextView) findViewById(R.id.title_text);
		anim = new AnimationDrawable();
		// Both loading overlays stay hidden until the first page starts loading.
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView) findViewById(R.id.webView1);

		// 把HTML内容的字符串转化WAP界面的内容，适屏
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 说明WebView支持缩放
		webview.getSettings().setSupportZoom(true);
		// 说明WebView支持缩放
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);

		String url = intentCheck.getStringExtra("url");
		if (url.startsWith("http://www")) {
			title_rl.setVisibility(View.VISIBLE);
			title.setText(appname);
		} else if (url.startsWith("/pda")) {
			// 手机版的url
			url = OaUrl + url + "/?P=" + UID + ";" + Psession + ";";
		} else if (url.startsWith("/mobile")) {
			// 手机版的url
			url = OaUrl + url + "?P=" + Psession;
		}
		// Cookies are synced before the first load so that request already carries the session.
		if (isOaHost(url)) {
			httprequest.synCookies(this, url, Psession);
		}
		// The bridge is set before loadUrl so a page on the server host can reach it from its
		// first script.
		updateJavascriptInterface(url);
		webview.loadUrl(url);

		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * Compares hosts case-insensitively. It returns false when the url or OaUrl is null, or when
	 * either has no host, such as a bare relative path.
	 */
	private boolean isOaHost(String url) {
		if (url == null || OaUrl == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		String oaHost = Uri.parse(OaUrl).getHost();
		return host != null && oaHost != null && host.equalsIgnoreCase(oaHost);
	}

	/**
	 * Runs on each navigation, so returning to the server host adds the bridge again after an
	 * outside page removed it.
	 */
	@SuppressLint("NewApi")
	private void updateJavascriptInterface(String url) {
		if (isOaHost(url)) {
			webview.addJavascriptInterface(this, "Android");
		} else {
			webview.removeJavascriptInterface("Android");
		}
	}

	/**
	 * The result comes back through onActivityResult with the downloaded file's path and mime
	 * type.
	 */
	public void downloadfile(String url, String filename) {

		Intent intentfile = new Intent(CustomView.this, downloadprogress.class);
		intentfile.putExtra("url", url);
		intentfile.putExtra("filename", filename);
		startActivityForResult(intentfile, FILE_DOWNLOAD_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An empty "filepath" means the download failed. Otherwise the local file is opened with a
		// view intent of the returned type, and a dialog is shown if starting that activity
		// throws.
		if (resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");

			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,
						Toast.LENGTH_LONG).show();
			} else {
				try {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(filepath)),
							filemimetype);
					startActivity(intent);

				} catch (Exception e) {
					if (e != null) {
						DialogUtils.showDialog(this,
								getString(R.string.tongdaoa),
								getString(R.string.open_file_alert));
					}
				}
			}
		}
	}

	/**
	 * Probes two office package names in order and keeps the first one found. In the list dialog,
	 * item 0 downloads the file only when a package was found and otherwise shows the install
	 * prompt; item 1 opens the attachment url externally.
	 */
	public void attachshow() {
		try {
			packageInfo = getPackageManager().getPackageInfo(
					"cn.wps.moffice_eng", 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"com.olivephone.edit", 0);

			} catch (PackageManager.NameNotFoundException ee) {
				packageInfo = null;
				ee.printStackTrace();
			}
			e.printStackTrace();
		}

		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (packageInfo != null) {
						downloadfile(attachment_url, filename);
					} else {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}
					break;
				case 1:
					Uri uri = Uri.parse(attachment_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				default:
					break;
				}
			}

		});

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The positive button opens the install page url from resources in an
							// external viewer.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

			builder.setNegativeButton(notdownload,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog = builder.create();
			break;
		default:
			break;
		}

		return dialog;
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			// Substring tests on the mime type, so "audio/mp3" also matches; these types skip the
			// choice dialog.
			if (mimetype.contains("mp3") || mimetype.contains("exe")
					|| mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				attachment_url = url;
				// Takes the value after "filename=" up to the next ";", without quotes. For example,
				// filename="a.doc" gives a.doc. A header without a filename falls back to a name
				// guessed from the URL.
				int start = contentDisposition == null ? -1 : contentDisposition.indexOf("filename=");
				filename = start < 0 ? "" : contentDisposition.substring(start + 9)
						.split(";")[0].trim().replace("\"", "");
				if (filename.length() == 0) {
					filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
				}
				filemimetype = mimetype;
				attachshow();
			}
		}
	}

	public void backtomain() {
		finish();
	}

	/**
	 * Opens the image activity in "view" mode for the given picture url and name.
	 */
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(CustomView.this, imageview.class);

		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);

	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isOaHost(url)) {
				httprequest.synCookies(CustomView.this, url, Psession);
			}
			updateJavascriptInterface(url);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling means a page with a certificate error is not loaded.
			handler.cancel();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The page is hidden behind the overlay while loading. The image's background must be
			// an AnimationDrawable or the cast fails, and stop before start restarts it from the
			// first frame.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable ob = loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only layout is hidden here, and the page becomes visible again.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Sub-resources on the server host also get cookies synced. The default text encoding
			// is reset to gbk for content that declares no charset.
			if (isOaHost(url)) {
				httprequest.synCookies(CustomView.this, url, Psession);
			}
			webview.getSettings().setDefaultTextEncodingName("gbk");
			super.onLoadResource(view, url);
		}
	}

	public void OnBack(View view) {
		finish();
	}
}
