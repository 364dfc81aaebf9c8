/*
 * Shows the workflow pages of the OA server in a WebView, opening them with the server address and
 * session token saved in the "login" preferences. The page's link clicks, downloads, alerts and
 * loading state all come back through the nested client classes. A download is sent one of two
 * ways by its MIME type: images open in the image viewer, and other attachments get a choice
 * between the external editor and the browser. For the editor path, downloadprogress fetches the
 * file and hands its path back through onActivityResult. The attachment URL, file name and MIME
 * type are kept in fields between the download callback and the later dialog choice.
 */
package com.td.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.XXTEA;
import com.td.lib.isAppAvailible;
import com.td.view.downloadprogress;
import com.td.view.imageview;

import java.io.File;

public class work_flow extends Activity {
	WebView webview;

	private String attachment_url;
	private String filename;
	private String filemimetype;
	private String weburl;
	private String OaUrl;
	private String Psession;
	/**
	 * Labels for the attachment choice dialog; attachshow reloads them on each call.
	 */
	private String[] itemstring;
	private SharedPreferences Shared;

	/**
	 * Replaced in onPageStarted by the loading image's background. The empty instance set in
	 * onCreate keeps onPageFinished from hitting null if it runs first.
	 */
	private AnimationDrawable anim;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private ImageView loadinggif;
	

	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private static final int FILE_DOWNLOAD_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.work_flow);
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		weburl = getString(R.string.url_work_flow);
		// Both values default to empty when nothing is saved, which gives a relative start URL.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// Starts with both overlays hidden; onPageStarted shows them while a page loads.
		anim = new AnimationDrawable();

		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);

		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.requestFocus();

		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// Registers this activity with page script under the name "Android".
		webview.addJavascriptInterface(this, "Android");
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		StringBuilder URL = new StringBuilder().append(OaUrl).append(weburl).append("/?P=").append(Psession);
		webview.loadUrl(URL.toString());
		webview.setDownloadListener(new MyWebViewDownLoadListener());

	}

	/**
	 * Image types go straight to the viewer. Any other type is stored in the fields and then shown
	 * as a choice in attachshow.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			if (mimetype.equals("image/x-ms-bmp") || mimetype.equals("image/jpeg") ||
					mimetype.equals("image/png") || mimetype.equals("image/gif")) {
				filename = parseFilename(url, contentDisposition, mimetype);
				ShowPic(url, filename);				
			} else {
				attachment_url = url;
				filename = parseFilename(url, contentDisposition, mimetype);
				filemimetype = mimetype;
			    attachshow();
			}
		}
	}

	/**
	 * Takes the name after `filename="` and drops the last character. For `attachment;
	 * filename="a.doc"`, idx is 12, so the name starts at 22, and substring(22, 27) gives "a.doc".
	 * A missing header, or a value too short to hold a name, falls back to URLUtil.guessFileName.
	 */
	private String parseFilename(String url, String contentDisposition, String mimetype) {
		int idx = contentDisposition == null ? -1 : contentDisposition.indexOf("filename");
		if (idx < 0 || idx + 10 > contentDisposition.length() - 1) {
			return URLUtil.guessFileName(url, contentDisposition, mimetype);
		}
		return contentDisposition.substring(idx + 10, contentDisposition.length() - 1);
	}

	public void downloadfile(String DOWNLOADURL, String FILENAME) { // 开始下载文件
		Intent intent = new Intent(work_flow.this, downloadprogress.class);
		intent.putExtra("url", DOWNLOADURL);
		intent.putExtra("filename", FILENAME);
		// Request code 0; onActivityResult does not check the request code.
		startActivityForResult(intent, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only for result code 0 with data. An empty filepath means the download failed;
		// otherwise the file is opened in the external editor with the returned MIME type.
		if (resultCode == 0 && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			}else {
				Intent intent = new Intent();
				intent.setAction("com.olivephone.edit");
				intent.setDataAndType(Uri.fromFile(new File(filepath)),filemimetype);
				startActivity(intent);
			}
		}

	}

	public void attachshow() {
		// Checked once when the dialog is built, so the choice uses this value even if the editor
		// is installed while the dialog is open.
		boolean isavailible = isAppAvailible.isAvilible(this,
				"com.olivephone.edit");
		itemstring=getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Item 0 downloads and opens in the editor, or offers to install the editor if it
				// is missing. Item 1 hands the raw attachment URL to whatever app handles
				// ACTION_VIEW.
				case 0:
					if (isavailible) {
						downloadfile(attachment_url, filename);
					} else {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}
					break;
				case 1:
					Uri uri = Uri.parse(attachment_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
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
	           String install=getString(R.string.install);
	           String td_oa=getString(R.string.td_oa);
	           String downloadnow=getString(R.string.downloadnow);
	           String notdownload=getString(R.string.notdownload);
	           String url_olivephone=getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(work_flow.this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri
							.parse(url_olivephone);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							uri);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 直接关闭对话框
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isOaUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			}
			return true;
		}

		/**
		 * Same server means a case-insensitive host match and an equal port. Uri.getPort gives -1
		 * when no port is written, so an explicit default port and an implied one count as
		 * different.
		 */
		private boolean isOaUrl(String url) {
			if (url == null || OaUrl == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(OaUrl);
			String host = base.getHost();
			return host != null && host.equalsIgnoreCase(target.getHost())
					&& base.getPort() == target.getPort();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops any page with a certificate error from loading.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			webview.setVisibility(View.GONE); 
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			// The loading image's background must be an AnimationDrawable or this cast throws.
			// Calling stop before start makes each page load restart the animation from its first
			// frame.
			Drawable ob = loadinggif.getBackground();//取出背景
			anim = (AnimationDrawable)ob;
			anim.stop();
			anim.start();	
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();		
			// Only the first overlay is hidden here; layout2 stays visible after the first load.
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE); 
			webview.requestFocus();
		}

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url); // 页面资源加载时的回调
		}

	}

	public class MyWebChromeClient extends WebChromeClient {

		/**
		 * Returning true means this dialog replaces the WebView's own alert. The page stays
		 * blocked until the button confirms or a cancel (such as Back) cancels the result.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {   
			String dialog=getString(R.string.dialog);
			AlertDialog.Builder b2 = new AlertDialog.Builder(work_flow.this).setTitle(
					dialog).setMessage(message).setPositiveButton(
					R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							result.confirm();
						}
					});
			b2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					result.cancel();
				}
			});
			b2.create().show();
			return true;

		}

		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {

			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// The window progress scale runs 0 to 10000 and WebView reports 0 to 100, so 45
			// percent becomes 4500.
			work_flow.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}


	}

	public void backtomain() {
		finish();
	}

	public void ShowPic(String picurl,String filename){
		Intent mIntent = new Intent(work_flow.this, imageview.class);
		mIntent.putExtra("picurl", picurl);
		mIntent.putExtra("filename", filename);
		mIntent.putExtra("type", "view");
		startActivity(mIntent);
	}
	
	/**
	 * Builds a JSON-like string of telephony values and encrypts it with XXTEA under a fixed key
	 * string. It returns the result as Base64, where DEFAULT adds line breaks. Null values become
	 * empty strings, except deviceId, which string concatenation turns into the text null. The SIM
	 * serial is stored under the "imei" key. Values are put in without escaping.
	 */
	public String GetAuthCode() {
	    TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
	    String imsi = mTelephonyMgr.getSubscriberId();
	    if(imsi == null){
	    	imsi = "";
	    }
	    String simSerial = mTelephonyMgr.getSimSerialNumber();
	    if(simSerial == null){
	    	simSerial = "";
	    }
	    String deviceId = mTelephonyMgr.getDeviceId();
	    String phoneNumber = mTelephonyMgr.getLine1Number();
	    if(phoneNumber == null){
	    	phoneNumber = "";
	    }
	    String model = Build.MANUFACTURER + " " + Build.MODEL;
	    StringBuffer sb = new StringBuffer();
	    sb.append("{\"deviceId\":").append("\""+deviceId+"\"").append(",");
	    sb.append("\"phoneNumber\":").append("\""+phoneNumber+"\"").append(",");
        sb.append("\"imsi\":").append("\""+imsi+"\"").append(",");
        sb.append("\"imei\":").append("\""+simSerial+"\"").append(",");
        sb.append("\"model\":").append("\""+model+"\"");
        sb.append("}");
        String key = "XXTEA_KEY_PLACEHOLDER";
        byte[] bstr = XXTEA.encrypt(sb.toString().getBytes(),key.getBytes());
        return Base64.encodeToString(bstr, Base64.DEFAULT);
	}
}
