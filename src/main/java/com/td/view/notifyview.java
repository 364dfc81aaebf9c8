/*
 * Shows a notice page from the OA server in a WebView and handles the attachments that page offers
 * for download. onCreate builds the page URL from the login preferences and the q_id extra.
 * MyWebViewClient keeps links on the server's host inside the WebView and shows a loading
 * animation while each page loads. MyWebViewDownLoadListener hands some MIME types straight to the
 * system. For every other type it stores the attachment's URL, name and type in fields and opens
 * attachshow's menu. The menu's reader choice starts downloadprogress for a result, which
 * onActivityResult opens, or shows the install prompt from onCreateDialog.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.utils.DialogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class notifyview extends BaseActivity {
	private WebView webview;
	private String weburl;
	private String OaUrl;
	private String Psession;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private String[] itemstring;
	/**
	 * attachment_url, filename and filemimetype are written by the download listener and read
	 * later by the menu click handler, so they always describe the most recent attachment.
	 */
	private String attachment_url;
	private String filename;
	private String filemimetype;
	
	private static final int FILE_DOWNLOAD_CODE = 0; //文件下载请求码
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	
	private SharedPreferences Shared;
	/**
	 * Set by attachshow; null when neither checked package is installed, which makes menu item 0
	 * show the install prompt instead of downloading.
	 */
	PackageInfo packageInfo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifyview);
		// Missing preferences default to empty strings, so without a stored login the URL begins
		// with the resource path alone.
		Shared = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		weburl=getString(R.string.url_notifyread);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// A placeholder so anim is never null; onPageStarted replaces it with the loading image's
		// background.
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		Intent intentCheck = this.getIntent();
		String q_id = intentCheck.getStringExtra("q_id");
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page script under the object name Android.
		webview.addJavascriptInterface(this, "Android"); // JS调用控制
		// The values are concatenated without encoding: OaUrl + url_notifyread + "?P=" + session +
		// "&NOTIFY_ID=" + q_id, and a missing extra becomes the text "null".
		String url = OaUrl + weburl + "?P="
				+ Psession+"&NOTIFY_ID="+q_id;
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}
	
	public void OnBackToMain(View view) {
		finish();
	}
// 公告通知附件下载handler
	public void downloadfile(String url,String filename){
		// The "reader" folder marks a download meant to be opened afterwards; it is the only path
		// started for a result, which returns to onActivityResult.
		Intent intent=new Intent(this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("location_folder", "reader");
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is compared with FILE_DOWNLOAD_CODE (0); requestCode is not
		// checked, and data must carry the "filepath" and "mimetype" extras.
		if(resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			// downloadprogress reports failure with an empty path, which shows a toast instead of
			// opening anything.
			if(filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else { //下载成功
				Intent intent;
				try {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The MIME type returned by downloadprogress overwrites the one stored by the
					// download listener.
					intent.setDataAndType(Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					if (e!=null) {
						DialogUtils.showDialog(notifyview.this,getString(R.string.tongdaoa),getString(R.string.open_file_alert));
					}
				}
			}
		}
	}
	
	public class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only URLs whose host matches OaUrl's host, ignoring case, load in this WebView; if
			// OaUrl has no host, every link goes to the system.
			String oaHost = Uri.parse(OaUrl).getHost();
			if (oaHost != null && oaHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			Log.v("url", url);
			// Returning true means the WebView never navigates on its own; the branch above has
			// already chosen where the URL goes.
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// A page with a certificate error is not loaded.
			handler.cancel();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The WebView stays hidden and both overlay layouts are shown until onPageFinished.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable ob = loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			// Stopping before starting restarts the animation from its first frame when a previous
			// load is still animating.
			anim.stop();
			anim.start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			// Only layout is hidden again; layout2 stays visible after the first load.
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	
	/**
	 * mp3、exe、swf 交给系统打开，其它附件弹出附件菜单。
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
			// A plain substring test on the MIME type, so "audio/mp3" matches; these types are
			// handed to the system by URL and skip the menu.
			if(mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			} else {
				attachment_url = url;
	              try {
	            	// The name follows ORG_ATTACHMENT_NAME= and is decoded as GBK. getName keeps
	            	// only the last path part: "dir%2Fa.doc" decodes to "dir/a.doc", giving
	            	// "a.doc". Without the marker the platform guesses a name from the URL,
	            	// disposition and type.
	            	String[] urlParts = attachment_url.split("ORG_ATTACHMENT_NAME=");
	            	filename = urlParts.length > 1 ? new File(URLDecoder.decode(urlParts[1], "GBK")).getName()
	            			: URLUtil.guessFileName(url, contentDisposition, mimetype);
				} catch (UnsupportedEncodingException e) {
					// On this exception filename keeps its previous value.
					e.printStackTrace();
				}
				filemimetype = mimetype;
				attachshow();
			
			}
		}
	}
	
	/*------------------------------显示附件菜单(查看，附件下载)--------------------------------------*/
	public void attachshow() {

		try {
			// The second package is tried only when the first is missing; packageInfo ends up null
			// only if both are absent.
			packageInfo = getPackageManager().getPackageInfo("cn.wps.moffice_eng", 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				packageInfo = getPackageManager().getPackageInfo("com.olivephone.edit", 0);
			} catch (PackageManager.NameNotFoundException e1) {
				packageInfo = null;
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		itemstring = getResources().getStringArray(R.array.itemstring);// 获取字符串数据
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(notifyview.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring,
				new DialogInterface.OnClickListener() { // 提供项目数组
					public void onClick(DialogInterface dialog, int which) {
						// which is the position in the itemstring resource array: 0 opens the file
						// through the reader flow, 1 downloads it.
						switch (which) {
						case 0:
							if (packageInfo !=null) {
								downloadfile(attachment_url, filename);
							} else {								
								showDialog(DIALOG_OFFICE_DOWNLOAD);
							}							
							break;
						case 1:
							Intent intent=new Intent(notifyview.this,downloadprogress.class);
							intent.putExtra("url", attachment_url);
							intent.putExtra("filename", filename);
							// Saves into the "down" folder and expects no result, so nothing is
							// opened afterwards.
							intent.putExtra("location_folder", "down");
							startActivity(intent);
							break;
						}
					}					
				});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
		
	}
	
	/**
	 * Builds the install prompt for DIALOG_OFFICE_DOWNLOAD; showDialog caches the dialog per id,
	 * so this runs once, and other ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);
			String td_oa=getString(R.string.td_oa);
			String downloadnow=getString(R.string.downloadnow);
			String notdownload=getString(R.string.notdownload);
			final String url_olivephone=getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The install address comes from the url_olivephone string resource
							// and opens in whatever app handles it.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							startActivity(intent);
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
	
	/*-----图片显示---*/
	public void ShowPic(String picurl,String filename) {
		// Opens imageview with the picture URL and name, using type "view".
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		this.startActivity(intent);
	}	
}
