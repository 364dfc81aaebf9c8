/*
 * Shows a public-folder file entry from the OA server in a WebView, picked by the sort_id and q_id
 * extras, and handles the attachments the page offers. MyWebViewClient keeps same-host links in
 * the WebView and shows a loading animation during each load. The download listener sends some
 * MIME types to the system and records the URL, name and type of every other attachment in fields.
 * It then reads the ACCESS_PRIV value from the URL: "1" opens the file at once through openAttach,
 * and anything else shows attachshow's menu. Both paths call isWPSExsit first, then start
 * downloadprogress for a result or show the install prompt from onCreateDialog.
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

public class publicfileview extends BaseActivity {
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
	 * attachment_url, filename and filemimetype hold the last attachment seen by the download
	 * listener; the menu handler and openAttach read them later.
	 */
	private String attachment_url;
	private String content_downPriv;
	private String filename;
	private String filemimetype;
	private SharedPreferences Shared;
	/**
	 * Written by isWPSExsit; null means neither checked package is installed.
	 */
	PackageInfo packageInfo;
	String attachment_name,attachment_id,has_attachment;
	
	private static final int FILE_DOWNLOAD_CODE = 0; //文件下载请求码
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicfileview);
		Shared = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// Missing login preferences become empty strings, so the URL then starts with the resource
		// path.
		weburl=getString(R.string.url_file_folderpublic);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView) findViewById(R.id.webView1);
		Intent intentCheck = this.getIntent();
		String q_id = intentCheck.getStringExtra("q_id");
		String sort_id = intentCheck.getStringExtra("sort_id");
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Makes this activity reachable from page script as the object named Android.
		webview.addJavascriptInterface(this, "Android"); // JS调用控制
		// Extras are appended unencoded, and an absent one appears as the text "null" in SORT_ID
		// or CONTENT_ID.
		String url = OaUrl + weburl + "?P="
				+ Psession+"&SORT_ID="+sort_id+"&CONTENT_ID="+q_id;
		webview.loadUrl(url);

		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	public void OnBackToMain(View view) {
		finish();
	}

	public void downloadfile(String url,String filename){
		// The "reader" folder is used only for files meant to be opened after download; the result
		// comes back to onActivityResult.
		Intent intent=new Intent(this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("location_folder", "reader");
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code, not requestCode, is compared with FILE_DOWNLOAD_CODE (0), and data is
		// expected to hold "filepath" and "mimetype".
		if(resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			// An empty path is how downloadprogress signals failure; a toast is shown and nothing
			// opens.
			if(filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else { //下载成功
				Intent intent;
				try {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// filemimetype is replaced with the type that downloadprogress returns.
					intent.setDataAndType(Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					DialogUtils.showDialog(publicfileview.this,getString(R.string.tongdaoa),getString(R.string.open_file_alert));
				}
			}
		}
	}
	
	public class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			// Links load here only when their host equals OaUrl's host, ignoring case; hostless
			// URLs go to the system.
			if (host != null && host.equalsIgnoreCase(Uri.parse(OaUrl).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.v("url", url);
			// Always true, so the WebView itself never follows a link.
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Loading stops on any certificate error.
			handler.cancel();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The page stays hidden behind the loading overlays until onPageFinished.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable ob = loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			// stop then start restarts the animation from frame one if a load was already
			// animating.
			anim.stop();
			anim.start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			// layout2 is left visible; only layout and the animation are turned off.
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	/**
	 * mp3、exe、swf 交给系统打开，其它附件按 ACCESS_PRIV 直接打开或弹出附件菜单。
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url,String userAgent,String contentDisposition,
				String mimetype,long contentLength) {
			// Substring matches on the MIME type; these types open in the system by URL, skipping
			// download and menu.
			if(mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			} else {
				attachment_url = url;
	              try {
	            	// The text after ORG_ATTACHMENT_NAME= is decoded as GBK and reduced to its
	            	// last path part, so "x%2Fy.pdf" gives "y.pdf"; with no marker the platform
	            	// guesses the name.
	            	String[] nameParts = attachment_url.split("ORG_ATTACHMENT_NAME=");
	            	if (nameParts.length > 1) {
	            		String encodeString=URLDecoder.decode(nameParts[1], "GBK");
	  					filename=new File(encodeString).getName();
	            	} else {
	            		filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
	            	}
				} catch (UnsupportedEncodingException e) {
					// filename is left unchanged if decoding throws.
					e.printStackTrace();
				}
				filemimetype = mimetype;
				//附件可以查看not下载
				content_downPriv = url.substring(url.indexOf("ACCESS_PRIV")+ 12,url.indexOf("ACCESS_PRIV") + 13);
				// The code takes the one character 12 places past the start of "ACCESS_PRIV", just
				// after "ACCESS_PRIV=". For "...ACCESS_PRIV=1&..." that is "1", which opens the
				// attachment without the menu; any other character shows the menu.
				if (content_downPriv!=null&&content_downPriv.equals("1")) {	
					openAttach(url, filename);
				} else {
					attachshow();
				}
			}
		}
	}
	/**
	 * Sets packageInfo from the first of two packages found installed, or to null when neither is.
	 */
	public void isWPSExsit(){
		try {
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
	}
	/*------------------------------显示附件菜单(查看，附件下载)--------------------------------------*/
	public void attachshow() {
		// Refreshes packageInfo each time, so an app installed while this screen is open is seen.
		isWPSExsit();
		itemstring = getResources().getStringArray(R.array.itemstring);// 获取字符串数据
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(publicfileview.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring,
				new DialogInterface.OnClickListener() { // 提供项目数组
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Index 0 of the itemstring array downloads for viewing when a viewer
						// package exists and otherwise prompts an install.
						case 0:
							if (packageInfo !=null) {
								downloadfile(attachment_url, filename);
							} else {								
								showDialog(DIALOG_OFFICE_DOWNLOAD);
							}							
							break;
						case 1:
							Intent intent=new Intent(publicfileview.this,downloadprogress.class);
							intent.putExtra("url", attachment_url);
							intent.putExtra("filename", filename);
							// Index 1 saves to the "down" folder with no result, so the file is
							// not opened.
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
	 * Backs showDialog(DIALOG_OFFICE_DOWNLOAD); the activity caches the dialog by id, and unknown
	 * ids get null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install=getString(R.string.install);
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
							// The positive button opens the address in the url_olivephone string
							// resource.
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
		// Opens imageview for the given picture URL and name with type "view".
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		this.startActivity(intent);
	}
	/**
	 * Uses the attachment_url field rather than picurl; the listener sets that field from the same
	 * URL just before calling here.
	 */
	public void openAttach(String picurl,String filename) {	
		isWPSExsit();
		if (packageInfo !=null) {
			downloadfile(attachment_url, filename);
		} else {								
			showDialog(DIALOG_OFFICE_DOWNLOAD);
		}						
	}

}
