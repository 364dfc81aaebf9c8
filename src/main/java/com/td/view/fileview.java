/*
 * Shows a server content page in a WebView and handles the links and downloads that come from it.
 * onCreate builds the page URL from the server address and session saved in preferences plus the
 * incoming q_id. It also exposes this activity to page scripts as "Android", so pages can call
 * ShowPic. MyWebViewClient keeps same-origin links inside the WebView, sends all other links to
 * the system, and shows a loading animation around each page load. MyWebViewDownLoadListener
 * either opens a download directly or stores its URL, file name and type in fields and calls
 * attachshow; that menu then reads those fields to start downloadprogress, and onActivityResult
 * opens the finished file.
 */
package com.td.view;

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
import android.webkit.JavascriptInterface;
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

public class fileview extends BaseActivity{
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private WebView webview;
	private String weburl;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private final static int FILE_DOWNLOAD_CODE = 0;
	private String attachment_url;
	private String filename;
	private String filemimetype;
	private String[] itemstring;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	PackageInfo packageInfo;
	String attachment_id;
	String attachment_name;
	String has_attachment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileview);
		// Server address and session come from the "login" preferences; missing keys yield empty
		// strings, so the URL would then begin with the folder path itself.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = this.getString(R.string.url_file_foldernew);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();

		// Both loading layouts start hidden; onPageStarted shows them.
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);

		webview = (WebView) findViewById(R.id.webView1);

		Intent intent = getIntent();
		String q_id = intent.getStringExtra("q_id");

		WebSettings webSettings = webview.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// Registers this activity under the name "Android", so page scripts can call its
		// @JavascriptInterface method ShowPic.
		webview.addJavascriptInterface(this, "Android");
		// The URL has the form server address + folder path + "?P=" + session + "&CONTENT_ID=" +
		// q_id; a missing q_id extra is concatenated as the text "null".
		String url = OaUrl + weburl + "?P=" + Psession + "&CONTENT_ID=" + q_id;
		webview.loadUrl(url);
		webview.setWebViewClient(
				new MyWebViewClient()
				);
		webview.setDownloadListener(
				new MyWebViewDownLoadListener()
				);
	}

	/**
	 * Takes a View so it can act as a click handler; finishing returns to the previous screen.
	 */
	public void OnBackToMain(View v) {
		finish();
	}

	private boolean isOaPage(String url) {
		Uri base = Uri.parse(OaUrl);
		Uri target = Uri.parse(url);
		return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getPort() == target.getPort();
	}
	/**
	 * Drives navigation and the loading indicator for the WebView.
	 */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("url", url);
			if (isOaPage(url)) {
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling the handler stops loading any page whose certificate check fails.
			handler.cancel();
		}

		// 开始加载
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// While a page loads, the WebView is hidden and both loading layouts are shown. The
			// cast requires the imageView2 background to be an AnimationDrawable, otherwise it
			// throws ClassCastException. Stopping before starting makes the animation restart from
			// its first frame.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable drawable = loadinggif.getBackground();
			anim = (AnimationDrawable) drawable;
			anim.stop();
			anim.start();
			
			
		}

		// 页面加载完毕
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only layout is hidden here; layout2 stays visible once a page has started loading.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);

		}

		// 每次加载一项执行
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

	/**
	 * Decides for each download from the page whether to open it directly or offer the attachment
	 * menu.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// MIME types containing "mp3", "exe" or "swf" are handed to the system by URL; every
			// other type goes through the attachment menu.
			if (mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent  = new Intent(Intent.ACTION_VIEW, uri);      
				startActivity(intent);
			} else {
				attachment_url = url;
				try {
					// When the URL contains "ORG_ATTACHMENT_NAME=", the text after it is decoded
					// as GBK to form the name, so "ORG_ATTACHMENT_NAME=a%20b.doc" yields "a
					// b.doc". Otherwise the name is guessed from the URL, Content-Disposition and
					// MIME type.
					String[] parts = attachment_url.split("ORG_ATTACHMENT_NAME=");
					filename = parts.length > 1 ? URLDecoder.decode(parts[1], "GBK")
							: URLUtil.guessFileName(url, contentDisposition, mimetype);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				filemimetype = mimetype;
				// The fields must be set first, because the menu handlers read attachment_url and
				// filename later, when an item is tapped.
				attachshow();
			}
		}}

	/**
	 * Downloads into the "reader" folder through downloadprogress and waits for a result, so that
	 * onActivityResult can open the file.
	 */
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("location_folder", "reader");
		this.startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case FILE_DOWNLOAD_CODE:
			if (data == null) {
				break;
			}
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.setDataAndType(Uri.fromFile(new File(filepath)),
							filemimetype);
					startActivity(it);
				} catch (Exception e) {
					// Any exception from startActivity, such as when no installed app handles the
					// MIME type, shows an alert instead of opening the file.
					if (e != null) {
						DialogUtils.showDialog(this,
								this.getString(R.string.tongdaoa), this.getString(R.string.open_file_alert));
					}
				} 
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Looks up two app packages in turn; packageInfo holds the first one found, or null when
	 * neither is installed. Menu labels come from R.array.itemstring. Item 0 opens the file
	 * through downloadfile when a package was found, and otherwise shows the install prompt. Item
	 * 1 downloads into the "down" folder without waiting for a result.
	 */
	public void attachshow() {
		try {
			packageInfo = getPackageManager().getPackageInfo(
					"cn.wps.moffice_eng", 0);
		} catch (PackageManager.NameNotFoundException e1) {
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"com.olivephone.edit", 0);
			} catch (PackageManager.NameNotFoundException e2) {
				packageInfo = null;
				e2.printStackTrace();
			}
			e1.printStackTrace();
		}
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = this.getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0://wps
					if(packageInfo == null){
						// showDialog builds the dialog through onCreateDialog the first time and
						// reuses it on later calls.
						showDialog(DIALOG_OFFICE_DOWNLOAD);
						
					} else {
						downloadfile(attachment_url, filename);
						
					}
					
					break;
				case 1://下载
					Intent intent = new Intent(fileview.this, downloadprogress.class);
					intent.putExtra("url", attachment_url);
					intent.putExtra("filename", filename);
					intent.putExtra("location_folder", "down");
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
			String install = this.getString(R.string.install);
			String td_oa = this.getString(R.string.td_oa);
			String downloadnow = this.getString(R.string.downloadnow);
			String notdownload = this.getString(R.string.notdownload);
			final String url_olivephone = this.getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse(url_olivephone); 
							Intent it = new Intent(Intent.ACTION_VIEW, uri); 
							startActivity(it);     
						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);
	}
}
