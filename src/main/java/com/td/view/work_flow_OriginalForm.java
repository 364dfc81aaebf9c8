/*
 * Shows a workflow form page in a WebView using the saved login session, and routes whatever the
 * page opens. Before each load on the form's own host, the session is copied into the WebView
 * cookies; links to other hosts go to outside apps. Downloads are split by MIME type: images go to
 * the picture viewer, some go straight to an outside app, and the rest get a choice dialog. That
 * dialog, downloadfile and onActivityResult share the attachment_url, filename and filemimetype
 * fields. The activity is also registered as the page-script object "Android".
 */
package com.td.view;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.XXTEA;
import com.td.utils.DialogUtils;

import java.io.File;

public class work_flow_OriginalForm extends BaseActivity {
	private WebView webview;
	private RelativeLayout layout2;
	private LinearLayout layout;
	private Handler mHandler = new Handler();
	/**
	 * Preferences file "login"; its "Psession" value is the session that synCookies puts into
	 * WebView cookies.
	 */
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	private String Psession;
	private AnimationDrawable anim;
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the office-app install prompt.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private ImageView loadinggif;
	private String attachment_url;
	private String[] itemstring;
	PackageInfo packageInfo;
	private String filename, filemimetype;
	private String data_id, item_id, form_id;
	/**
	 * Request code whose result makes the page reload its image through Forms.loadImage.
	 */
	private final static int WRITESIGNATURE_RESULT_CODE = 2;
	/**
	 * Host of the starting URL, or null if the intent had no "url" extra; isFormHost compares
	 * against it.
	 */
	private String formHost;
	View PopNew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.original_form);
		Shared = this.getSharedPreferences("login", 0);
		// Read before InitWebView runs, because the first cookie sync uses Psession.
		Psession = Shared.getString("Psession", "");
		InitView();
		InitWebView();

	}

	public void InitView() {
		layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) this.findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView() {
		// If the extra is missing, formHost stays null, so isFormHost treats every later link as
		// foreign.
		String detail_url = this.getIntent().getStringExtra("url");
		formHost = detail_url != null ? Uri.parse(detail_url).getHost() : null;
		httprequest = new HttpRequest();
		webview = (WebView) this.findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts can call into this activity through the object named Android.
		webview.addJavascriptInterface(this, "Android");
		// Cookies are synced before loadUrl so the first request already carries the session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());
	}

	public void OnBackToMain(View view) {
		this.finish();
	}

	/**
	 * Compares hosts ignoring case. It returns false when either the URL or formHost is null, or
	 * when the URL has no host.
	 */
	private boolean isFormHost(String url) {
		if (url == null || formHost == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(formHost);
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true, so the WebView never navigates on its own. Form-host links are
			// reloaded here after a fresh cookie sync; any other link is handed to an ACTION_VIEW
			// app.
			if (isFormHost(url)) {
				httprequest.synCookies(work_flow_OriginalForm.this, url, Psession);
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// If no app can open the link, the error is only logged and the page stays as
					// it is.
					e.printStackTrace();
				}
			}
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops loading any page whose certificate fails; no prompt is shown.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable background = loadinggif.getBackground();
			anim = (AnimationDrawable) background;
			// start() has no effect on an animation that is already running, so stopping first
			// restarts it from the first frame.
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			webview.requestFocus();
			webview.requestFocusFromTouch();
			// Relies on onPageStarted having set anim already. layout2 stays visible after loading
			// ends.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// Sub-resources from the form host get the session cookies too; other hosts are left
			// alone.
			if (isFormHost(url)) {
				httprequest.synCookies(work_flow_OriginalForm.this, url, Psession);
			}
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// the file name is cut out of the Content-Disposition header
			if (mimetype.equals("image/x-ms-bmp") || mimetype.equals("image/jpeg") || mimetype.equals("image/png")
					|| mimetype.equals("image/gif")) {
				// Only these four exact image types open in the viewer. For example, "image/webp"
				// falls through to the attachment dialog.
				filename = cutFileName(url, contentDisposition, mimetype);
				ShowPic(url, filename);
			} else if (mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				// These are stored in fields because the dialog's click handler reads them later,
				// after this callback has returned.
				attachment_url = url;
				filename = cutFileName(url, contentDisposition, mimetype);
				filemimetype = mimetype;
				attachshow();
			}

		}

		/**
		 * Takes the text between "filename" and "DownPriv". Example: for attachment;
		 * filename="a.doc"; DownPriv=1, start=12 and end=30, so substring(22, 27) gives a.doc,
		 * skipping =" before the name and "; before DownPriv. If DownPriv is missing (end=-1) or
		 * comes before the name, the name is guessed from the URL instead.
		 */
		private String cutFileName(String url, String contentDisposition, String mimetype) {
			int start = contentDisposition == null ? -1 : contentDisposition.indexOf("filename");
			int end = contentDisposition == null ? -1 : contentDisposition.indexOf("DownPriv");
			if (start < 0 || end - 3 < start + 10) {
				return URLUtil.guessFileName(url, contentDisposition, mimetype);
			}
			return contentDisposition.substring(start + 10, end - 3);
		}
	}

	public void backToList() {
		this.finish();
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Shows the message as a toast, then passes the alert on to the default handling.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress arrives as 0–100, but the window progress scale runs to 10000, so 45
			// becomes 4500.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Shows the given text, then closes the form.
	 */
	public void submitOk(String result) {
		Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		this.finish();
	}

	public void showTips(final String tips) {
		final String strtips = tips;

		// Posting to mHandler builds and shows the toast on the thread that created the activity,
		// even if showTips is called from another thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics metrics = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				View layout = getLayoutInflater().inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
				tv.setText(strtips);
				tv.setTextColor(Color.WHITE);
				// The offset scales with density, so on a 2.0-density screen the toast sits 100 px
				// below the top.
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, ((int) (50 * density)));// 设置toast出现在屏幕的位置
				toast.show();
			}
		});
	}

	/**
	 * The downloadprogress activity fetches the file. Its reply comes back through
	 * onActivityResult with request code 0.
	 */
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, 0);
	}

	@SuppressLint("ShowToast")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This branch is checked first. The signature branch runs only when this one does not
		// match.
		if (resultCode == 0 && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			// An empty path from the download activity means the download failed.
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Opens the local file with the MIME type returned by the download activity,
					// not the one from onDownloadStart.
					intent.setDataAndType(Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					if (e != null) {
						DialogUtils.showDialog(work_flow_OriginalForm.this, getString(R.string.tongdaoa),
								getString(R.string.open_file_alert));
					}
				}
			}
		} else if (WRITESIGNATURE_RESULT_CODE == requestCode) {
			// Builds, for example, javascript:Forms.loadImage('f','d','i') from the three id
			// fields.
			String jsstr = "javascript:Forms.loadImage('" + form_id + "','" + data_id + "','" + item_id + "')";
			webview.loadUrl(jsstr);
		}
	}

	public void attachshow() {

		try {
			// packageInfo ends up non-null if either office package is installed. The second one
			// is checked only when the first is missing.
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
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Positions follow R.array.itemstring: 0 downloads and opens the file in an office
				// app, or prompts to install one; 1 opens the URL in an outside app; 2 just closes
				// the dialog.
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
					Intent inte = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(inte);
					break;
				case 2:
					break;
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogdetail = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:

			final String install = getString(R.string.install);
			final String td_oa = getString(R.string.td_oa);
			final String downloadnow = getString(R.string.downloadnow);
			final String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(install);
			builder1.setTitle(td_oa);
			builder1.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri.parse(url_olivephone);
					Intent inte = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(inte);
				}
			});
			builder1.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogdetail = builder1.create();
			break;
		}
		return dialogdetail;
	}

	/**
	 * Opens the picture in the imageview activity with type "view".
	 */
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);
	}

	/**
	 * Collects phone identifiers into a JSON-style string, encrypts it with XXTEA, and returns the
	 * result as Base64.
	 */
	public String GetAuthCode() {
		TelephonyManager mTelephonyMgr;
		String imei;
		String imsi;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imsi = mTelephonyMgr.getSubscriberId();
		if (imsi == null)
			imsi = "";
		// The "imei" field holds the SIM serial number returned here.
		imei = mTelephonyMgr.getSimSerialNumber();
		if (imei == null)
			imei = "";
		// Unlike the other values, a null device id is not replaced, so it appears as the text
		// null inside the quotes.
		String deviceId = mTelephonyMgr.getDeviceId();
		String phoneNumber = mTelephonyMgr.getLine1Number();
		if (phoneNumber == null)
			phoneNumber = "";
		String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		StringBuffer key = new StringBuffer();
		key.append("{");
		key.append("\"deviceId\":").append("\"" + deviceId + "\"");
		key.append(",");
		key.append("\"phoneNumber\":").append("\"" + phoneNumber + "\"");
		key.append(",");
		key.append("\"imsi\":").append("\"" + imsi + "\"");
		key.append(",");
		key.append("\"imei\":").append("\"" + imei + "\"");
		key.append(",");
		key.append("\"model\":").append("\"" + model + "\"");
		key.append("}");
		String md5 = "XXTEA_KEY_PLACEHOLDER";
		// The key and the text bytes both use the platform default charset.
		byte[] rtnS = XXTEA.encrypt(key.toString().getBytes(), md5.getBytes());
		// DEFAULT encoding breaks lines every 76 characters and ends with a newline.
		return Base64.encodeToString(rtnS, Base64.DEFAULT);
	}

	public void Finish(View view) {
		this.finish();
	}
}
