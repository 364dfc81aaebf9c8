/*
 * Shows a report's detail page in a WebView and connects that page to native pickers, uploads and
 * downloads. onCreate reads the session and server address from the "login" preferences, and the
 * page URL and report fields from the intent. InitWebView then syncs cookies and loads the page.
 * Page script calls the methods exposed as "Android", which start pickers under fixed request
 * codes. onActivityResult turns each answer into a script call back into the page, such as
 * selectUserCallback or addImgCallback. addString, timeString, otherString and id_report carry
 * context from a page call to its later result.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.DeptList;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyDialog;
import com.td.lib.UploadBitmap;
import com.td.list.humanchooselist;
import com.td.utils.DialogUtils;
import com.td.utils.PictureUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class report_details_view extends BaseActivity {
	private TextView titleName;
	/**
	 * The "login" preferences, read once in onCreate for the session string and the server base
	 * address.
	 */
	private SharedPreferences Shared;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private WebView webview;
	private RelativeLayout relativeLayout;
	/**
	 * The header layout's height as given by its layout params, not its measured size.
	 */
	public int height;
	private float density;
	private Handler mHandler;
	String attachment_name, attachment_id;
	String has_attachment;
	MyDialog dia;
	private String url, title, Psession, OaUrl;
	/**
	 * Labels for the attachment dialog: index 0 downloads and opens the file, index 1 only saves
	 * it.
	 */
	private String[] itemstring;
	/**
	 * Set by the download listener for the current attachment; filemimetype is overwritten again
	 * by the download screen's result.
	 */
	private String attachment_url, filename, filemimetype;
	/**
	 * Set from the time argument of selectAddress or selectDept, and sent back to the page as "id"
	 * in the picker callbacks.
	 */
	private String id_report;
	PackageInfo packageInfo;
	private HttpRequest httprequest;
	/**
	 * Chooses which weburl resource is used and whether the workflow fields are read from the
	 * bundle.
	 */
	private boolean isDetail = false;
	/**
	 * Used as the request code for downloadfile, and compared with the result code in
	 * onActivityResult.
	 */
	private final static int FILE_DOWNLOAD_CODE = 0;
	/**
	 * Dialog id passed to showDialog and built in onCreateDialog.
	 */
	private final static int DIALOG_OFFICE_DOWNLOAD = 1;

	// scan
	String writetime;
	String writeorgan;
	String writer;
	String organid;
	String workflow;
	String u_list_str;
	String repid;
	/**
	 * The last user selection, handed back to the picker as "choosed" so it reopens with those
	 * users marked, then replaced by the picker's answer.
	 */
	ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> chooseddept = new ArrayList<Map<String, Object>>();
	String webtitle;

	String weburl;
	String userid;
	@SuppressWarnings("unused")
	private Button btnOperation;
	/**
	 * Operation buttons filled by buildHead and shown by function; buildHead never clears it, so
	 * repeated calls append.
	 */
	private List<Map<String, Object>> buttonList = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_file_view);

		titleName = (TextView) findViewById(R.id.textView1);
		btnOperation = (Button) findViewById(R.id.btnOperation);
		// Both values fall back to empty strings when the user has never logged in.
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		height = relativeLayout.getLayoutParams().height;
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		no_photo = getString(R.string.no_photo); //无照片
		anim = new AnimationDrawable();

		// The loading panels stay hidden until onPageStarted shows them.
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView) findViewById(R.id.webView1);
		Intent intentCheck = getIntent();
		url = intentCheck.getStringExtra("url");
		title = intentCheck.getStringExtra("title");
		isDetail = intentCheck.getBooleanExtra("isDetail", false);


		// The intent must carry a "bundle" extra, because every bundle.getString below runs on it
		// without a null check.
		Bundle bundle = intentCheck.getBundleExtra("bundle");
		// Outside detail mode the page needs workflow and u_list_str; in detail mode both stay
		// null.
		if (!isDetail) {
			weburl = getString(R.string.url_scan_or_deal);
			workflow = bundle.getString("workflow");
			u_list_str = bundle.getString("u_list_str");

		} else {
			weburl = getString(R.string.url_reportshop_new_or_search);

		}

		writeorgan = bundle.getString("writeorgan");

		organid = bundle.getString("organid");


		writer = bundle.getString("writer");
		writetime = bundle.getString("writetime");
		repid = bundle.getString("repid");

		webtitle = bundle.getString("webtitle");
		userid = bundle.getString("userid");


		checkRead = bundle.getString("checkRead");
		checkEdit = bundle.getString("checkEdit");
		checkDelete = bundle.getString("checkDelete");

		titleName.setText(title + " " + getString(R.string.reportshopdetail));//回报详情

		// Created on the UI thread, so runnables posted by detailClick run there and may touch
		// views.
		mHandler = new Handler();
		InitWebView();
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		height = relativeLayout.getLayoutParams().height;

		// The density is read here and written again by each upload task.
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		density = dm.density;
	}

	// 返回
	public void OnBackToMain(View view) {
		finish();
	}


	// Initial WebView
	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView() {
		httprequest = new HttpRequest();
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// JavaScript has to be on for the page to call the bridge methods and for the javascript:
		// URLs this class loads to run.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");
		// Session cookies are synced for the start URL before the first load, as MyWebViewClient
		// does again for later server URLs.
		httprequest.synCookies(this, url, Psession);
		webview.loadUrl(url);

		webview.setWebViewClient(new MyWebViewClient());
		// 下载和存储网页图片
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webview.loadUrl("javascript:exit_it()");
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
		}
		return true;
	}

	public void detailClick() {
		// Posted through mHandler so the title view is changed on the handler's thread, whatever
		// thread the caller is on.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				titleName.setText(title + " " + getString(R.string.detailed_information));//详细信息
			}
		});
	}

	/**
	 * Same as the back key, but it also puts back the report-detail title after stepping back.
	 */
	public void OnBack(View view) {
		webview.loadUrl("javascript:exit_it()");

		if (webview.canGoBack()) {
			webview.goBack();
			titleName.setText(title + " " + getString(R.string.reportshopdetail));//回报详情
		} else {
			finish();
		}
	}


	/**
	 * Saves into the "reader" folder and waits for a result under FILE_DOWNLOAD_CODE, so
	 * onActivityResult can open the file afterwards.
	 */
	public void downloadfile(String url, String filename) {
		Intent intent2 = new Intent(this, downloadprogress.class);
		intent2.putExtra("url", url);
		intent2.putExtra("filename", filename);
		intent2.putExtra("location_folder", "reader");
		startActivityForResult(intent2, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// FileName is restored so a camera result can still find its photo if the activity was
		// recreated while the camera was open.
		FileName = savedInstanceState.getString("FileName");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("FileName", FileName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Taken when the result code equals FILE_DOWNLOAD_CODE (0) and data is present; the
		// download screen is expected to return "filepath" and "mimetype".
		if (resultCode== FILE_DOWNLOAD_CODE&&data != null) {
			String filepath = data.getStringExtra("filepath").toString();
			filemimetype = data.getStringExtra("mimetype");
			// An empty path means the download produced no file, so only a failure toast is shown.
			if (!filepath.equals("") && filepath != null) {
				try {
					// The file is opened by any app that views its MIME type; if the launch
					// throws, an alert is shown instead.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// 判断要打开的文件，做INTENT操作
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(filepath)),// 这里定义了要打开的这个文件
							filemimetype);
					// 把这个要打开的文件放到intent里面去
					startActivity(intent);// 真正打开这个文件
				} catch (Exception e) {
					if(e!=null){
					DialogUtils.showDialog(this, getString(R.string.tongdaoa), getString(R.string.open_file_alert));
					}
				}
			} else {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();//下载失败
			}
		}
		// Result code 9 is the department picker's answer. For example, two depts with ids 3 and 7
		// give dept_id "3,7," with a trailing comma. The page then gets
		// selectDeptCallback({"id":…,"dept_id":"3,7,","dept_name":…}), with key order set by the
		// HashMap.
		if (resultCode == 9) {
			List<String> list = new ArrayList<String>();
			List<String> liststr = new ArrayList<String>();
			chooseddept = (ArrayList) data.getParcelableArrayListExtra("mChoosedItems").clone();

			Map<String, String> ingredients = new HashMap<String, String>();
			ingredients.put("id", id_report);

			String dept_id = "", dept_name = "";
			for (int i = 0; i < chooseddept.size(); i++) {
				dept_id = dept_id + chooseddept.get(i).get("dept_id").toString() + ",";
				dept_name = dept_name + chooseddept.get(i).get("dept_name").toString() + ",";

			}
			ingredients.put("dept_id", dept_id);
			ingredients.put("dept_name", dept_name);
			list.add(mapToJson(ingredients));
			String json = null;
			json = listToString(list);
			String jsfunc = "javascript:selectDeptCallback(" + json + ")";
			webview.loadUrl(jsfunc);
		}
		// Result code 8 is the user picker's answer. It is built like the department case, but
		// with three comma-terminated fields and sent to selectUserCallback.
		if (resultCode == 8) {

			List<String> list = new ArrayList<String>();
			List<String> liststr = new ArrayList<String>();
			choosedhuman = (ArrayList) data.getParcelableArrayListExtra("mChoosedItems").clone();

			Map<String, String> ingredients = new HashMap<String, String>();
			ingredients.put("id", id_report);

			String user_id = "", user_name = "", user_uid = "";
			for (int i = 0; i < choosedhuman.size(); i++) {
				user_id = user_id + choosedhuman.get(i).get("user_id").toString() + ",";
				user_name = user_name + choosedhuman.get(i).get("user_name").toString() + ",";
				user_uid = user_uid + choosedhuman.get(i).get("user_uid").toString() + ",";
			}
			ingredients.put("user_id", user_id);
			ingredients.put("user_name", user_name);
			ingredients.put("user_uid", user_uid);
			list.add(mapToJson(ingredients));
			String json = null;
			json = listToString(list);
			String jsfunc = "javascript:selectUserCallback(" + json + ")";
			webview.loadUrl(jsfunc);

		}

		// The camera returns no data, so the photo is found again from PHOTO_DIR and the FileName
		// chosen in selectimg, and is uploaded only if the file was written.
		if (CAMERA_WITH_DATA == requestCode) {
			File f = new File(PHOTO_DIR, FileName);
			if (f.exists()) {
				String picturePath = PHOTO_DIR + "/" + FileName;
				new imagUploadTask().execute(picturePath);
			} else {
				Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();//文件不存在
			}

		} else if (PHOTO_PICKED_WITH_DATA == requestCode && data != null) {
			// The gallery returns a content Uri, which PictureUtils resolves to a file path for
			// the upload.
			Uri selectedImageUri = data.getData();
			String photoPath = PictureUtils.getPath(this, selectedImageUri);
			new imagUploadTask().execute(photoPath);
		} else if (data != null) {

			if (FILE_RESULT_CODE == requestCode && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Map<String, Object> attachMap = new HashMap<String, Object>();
					String filePath = bundle.getString("file");
					// The file name is the text after the last "/", e.g. "/sdcard/a/b.pdf" gives
					// "b.pdf"; only filePath is passed on to the upload.
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);// 获取文件名称
					attachMap.put("fileName", fileName);
					attachMap.put("filePath", filePath);
					new fileUploadTask().execute(filePath);
				}

			}

		}

	}

	// 同步副本的SESSION到客户端
	public class MyWebViewClient extends WebViewClient {

		/**
		 * Server URLs get the session cookies and load inside the WebView. Any other URL is handed
		 * to an outside app, and a missing handler is only logged. Returning true means the
		 * WebView never loads a URL by itself here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (isServerUrl(url)) {
				httprequest.synCookies(report_details_view.this, url, Psession);
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					report_details_view.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			Log.v("url", url);
			return true;

		}

		/**
		 * Every certificate error cancels the load, so such a page never shows.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 拒绝无效证书
			handler.cancel();
		}

		/**
		 * The WebView is hidden behind the loading panels, and the animation is restarted from
		 * loadinggif's background, which must be an AnimationDrawable for the cast to work.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { // 网页开始进入
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			// 加载动画
			Drawable ob = loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			anim.stop();
			anim.start();

		}

		/**
		 * Only layout is hidden again; layout2 stays visible after the first page load.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {// 网页结束进入
			super.onPageFinished(view, url);
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Resources fetched from the server hosts get the session cookies too, not only page
			// navigations.
			if (isServerUrl(url)) {
				httprequest.synCookies(report_details_view.this, url, Psession);
			}
			super.onLoadResource(view, url);
		}

	}

	/**
	 * True when the target's host equals, ignoring case, the host of OaUrl or of the start URL. A
	 * relative URL has no host and returns false. An empty OaUrl has a null host, which never
	 * matches.
	 */
	private boolean isServerUrl(String target) {
		if (target == null) {
			return false;
		}
		String host = Uri.parse(target).getHost();
		if (host == null) {
			return false;
		}
		String oaHost = OaUrl == null ? null : Uri.parse(OaUrl).getHost();
		String pageHost = url == null ? null : Uri.parse(url).getHost();
		return host.equalsIgnoreCase(oaHost) || host.equalsIgnoreCase(pageHost);
	}

	/**
	 * 加载进度
	 * 
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Page alerts are also shown as a toast before the default alert handling runs.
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
			// The window progress feature runs from 0 to 10000, so the page's 0–100 progress is
			// scaled by 100; e.g. 50 becomes 5000.
			report_details_view.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);

			super.onProgressChanged(view, newProgress);
		}

	}

	/**
	 * WebView下载
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// MIME types containing mp3, exe or swf go straight to an outside viewer. Other types
			// go through the attachment dialog.
			if (mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				report_details_view.this.startActivity(intent);
			} else {
				attachment_url = url;
				try {
					// The file name is the URL text after its first "_", decoded as UTF-8; e.g.
					// "…get_a%20b.doc" gives "a b.doc". With no "_", indexOf gives -1, so the
					// whole URL is decoded.
					filename = URLDecoder.decode(attachment_url.substring(attachment_url.indexOf("_") + 1), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				filemimetype = mimetype;
				attachshow();
			}

		}
	}

	/**
	 * Looks up two office-viewer package names in turn; packageInfo stays null only when neither
	 * is installed, and option 0 then offers the install dialog instead.
	 */
	public void attachshow() {
		try {
			packageInfo = getPackageManager().getPackageInfo("cn.wps.moffice_eng", 0);

		} catch (final PackageManager.NameNotFoundException e) {
			try {
				packageInfo = getPackageManager().getPackageInfo("com.olivephone.edit", 0);
			} catch (final PackageManager.NameNotFoundException e1) {
				packageInfo = null;
				e1.printStackTrace();
			}
			e.printStackTrace();
			
		}
		itemstring = getResources().getStringArray(R.array.itemstring);// "附件类型"

		String attachweb_tosee = getString(R.string.attachweb_tosee);//这是网络附件，要如何处理
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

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
					// Option 1 saves into the "down" folder and does not wait for a result, so
					// nothing is opened afterwards.
					Intent intent = new Intent(report_details_view.this, downloadprogress.class);
					intent.putExtra("url", attachment_url);
					intent.putExtra("filename", filename);
					intent.putExtra("location_folder", "down");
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
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
				String install = getString(R.string.install);
				String td_oa = getString(R.string.td_oa);
				String downloadnow = getString(R.string.downloadnow);
				String notdownload = getString(R.string.notdownload);

				// 未安装office抓取office程序

				String url_olivephone=getString(R.string.url_olivephone);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(install);
				builder.setTitle(td_oa);

				builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri = Uri.parse(url_olivephone);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}

				});

				builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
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



	/**
	 * Request codes kept apart from 0, 8 and 9, so onActivityResult can tell the sources apart.
	 */
	private static final int CAMERA_WITH_DATA = 1001;
	private static final int PHOTO_PICKED_WITH_DATA = 1002;
	private static final int FILE_RESULT_CODE = 1004;
	
	private File mCurrentPhotoFile;// 照相机拍照得到的图片
	private String FileName;
	private String addString, timeString, otherString;
	// 存放照片的文件夹
	private final static File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/ASoohue/CameraCache");

	/**
	 * 查看图片
	 */
	public void ShowPic(String picurl, String filename) {
		// Opens the image screen in "view" mode for the given picture URL and name.
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);

	}

	// 选择人员
	@JavascriptInterface
	public void selectAddress(String id, String time) {

		// The time value becomes id_report, which comes back to the page as "id" in
		// selectUserCallback.
		id_report = "" + time;

		Intent intent = new Intent(this, humanchooselist.class);
		Bundle b = new Bundle();
		// The earlier choice is passed along so the picker starts from it; the answer comes back
		// with result code 8.
		b.putParcelableArrayList("choosed", (ArrayList) choosedhuman);
		intent.putExtras(b);
		intent.putExtra("request", 3);
		intent.putExtra("id", id_report);
		startActivityForResult(intent, 8);

	}

	/**
	 * Builds a flat JSON object with keys and values escaped by JSONObject.quote, and skips blank
	 * keys. The trailing comma is cut only when something was added, so an empty map gives "{}".
	 * For example, id→"5" gives {"id":"5"}.
	 */
	public static String mapToJson(Map<String, String> param) {
		StringBuffer json = new StringBuffer();
		json.append("{");
		Set<String> keys = param.keySet();
		int isAppend = 0;// 标志位，是否有参数可以添加进json
		for (String key : keys) {
			if (!isNullorEmpty(key)) {
				json.append(JSONObject.quote(key)).append(":").append(JSONObject.quote(param.get(key))).append(",");
				isAppend++;
			}
		}
		if (isAppend > 0) {// 如果有参数添加进行，需要将json尾部的","去掉
			json.deleteCharAt(json.length() - 1);
		}
		json.append("}");
		return json.toString();
	}

	public static boolean isNullorEmpty(String str) {
		boolean isNull = true;
		// Whitespace-only strings count as empty, because of the trim.
		if (str == null || str.trim().length() < 1) {
			isNull = true;
		} else {
			isNull = false;
		}
		return isNull;
	}

	/**
	 * Joins the elements with commas and no surrounding brackets, so a one-element list yields
	 * just that element and an empty list yields "".
	 */
	public String listToString(List list) {
		// StringBuilder定义了一些字符中的操作方法
		StringBuilder str = new StringBuilder();

		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				// 如果是最后一个元素，不需要加逗号,自然退出
				str.append(list.get(i));
			} else {
				// 如果不是最后一个元素，需要在后面家一个逗号
				str.append(list.get(i));
				str.append(",");
			}
		}
		return str.toString();
	}

	/**
	 * 选择图片
	 */
	@JavascriptInterface
	public void selectimg(String add, String time, String other) {

		// Kept in fields because the upload happens later in onActivityResult, after the picker
		// returns.
		addString = add;
		timeString = "" + time;
		otherString = other;

		final String[] photosStyle = {

		getString(R.string.str_takephoto),

		getString(R.string.str_choosephoto)

		};
		// 对话框标题
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("上传图片");

		// 装配选择项
		builder.setItems(photosStyle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0: {

					try {
						if (!PHOTO_DIR.exists()) {
							boolean iscreat = PHOTO_DIR.mkdirs();
							Log.e("YAO", iscreat + "");
						}
						// A millisecond timestamp name keeps each photo distinct; FileName is
						// saved with the instance state so the result handler can rebuild the
						// path.
						FileName = System.currentTimeMillis() + ".jpg";
						mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
						Intent intent = getTakePickIntent(mCurrentPhotoFile);
						startActivityForResult(intent, CAMERA_WITH_DATA);

					} catch (ActivityNotFoundException e) {
						Toast.makeText(report_details_view.this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
					}
					break;
				}

				case 1:
					doPickPhotoFromGallery();
					break;
				default:
					dialog.dismiss();

				}
			}
		});
		builder.show();

	}

	public static Intent getTakePickIntent(File f) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera write the full image to f, which is why the camera result
		// is read from disk, not from the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;

	}

	protected void doPickPhotoFromGallery() {

		String choosepic = getString(R.string.choosepic);

		Intent localIntent = new Intent();
		localIntent.setType("image/*");
		localIntent.setAction("android.intent.action.GET_CONTENT");
		// A chooser wraps the GET_CONTENT request so the user picks the app; the answer arrives
		// under PHOTO_PICKED_WITH_DATA.
		Intent localIntent2 = Intent.createChooser(localIntent, choosepic);
		startActivityForResult(localIntent2, PHOTO_PICKED_WITH_DATA);
	}

	public static Intent getPhotoPickIntent() {
		// A plain image GET_CONTENT request with no chooser wrapped around it.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	@JavascriptInterface
	public void selectfile(String add, String time, String other) {

		// Same context fields as selectimg; the chosen file comes back under FILE_RESULT_CODE and
		// is sent with these values.
		addString = add;
		timeString = "" + time;
		otherString = other;

		Intent intent = new Intent(report_details_view.this, MyFileManager.class);

		startActivityForResult(intent, FILE_RESULT_CODE);

	}

	@JavascriptInterface
	public void selectDept(String type, String time) {
		// Unlike selectAddress, the type is stored in addString; the department picker answers
		// with result code 9.
		addString = type;
		id_report = "" + time;

		Intent intent = new Intent(report_details_view.this, DeptList.class);

		startActivityForResult(intent, 9);

	}

	// JavaScript Interface
	@JavascriptInterface
	public void submitOk(String result) {
		// Shows the server's message and closes the detail screen.
		Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * 上传图片附件
	 */
	private class imagUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			density = dm.density;
			String result = "";
			try {
				// Sends the image with the session and the stored page context to OaUrl plus the
				// upload path; any exception leaves the result as "".
				result = UploadBitmap.uploadBitmapImg(OaUrl + getString(R.string.upload_img_url), Psession,
						addString, timeString, otherString, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {

			// The JSON is taken between the last "[" and the last "]"; e.g. ok[{"id":1}] gives
			// {"id":1}, which is passed to addImgCallback. Otherwise the raw reply is toasted.
			if (result != null && result.contains("[")) {

				String jsonstr = result.substring(result.lastIndexOf("[") + 1, result.lastIndexOf("]"));

				String jsstr = "javascript:addImgCallback(" + jsonstr + ")";
				webview.loadUrl(jsstr);
				super.onPostExecute(result);
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 上传附件
	 */
	private class fileUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			density = dm.density;
			String result = "";
			try {
				// Same endpoint as the image upload, but uploadBitmapFile takes the file path
				// first.
				result = UploadBitmap.uploadBitmapFile(OaUrl + getString(R.string.upload_img_url), Psession,
						params[0], addString, timeString, otherString);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			System.out.println("result===" + result);
			if (result != null && result.contains("[")) {

				String jsonstr = result.substring(result.lastIndexOf("[") + 1, result.lastIndexOf("]"));
				// File uploads report back through the same addImgCallback as images.
				String jsstr = "javascript:addImgCallback(" + jsonstr + ")";
				webview.loadUrl(jsstr);

				super.onPostExecute(result);
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private String no_photo ;
	/**
	 * Opens the operation menu built by buildHead, or toasts that there are no operations when the
	 * list is empty.
	 */
	public void function(View view) {
		if(buttonList.size() > 0){
			MyDialog.createDialog(this, R.style.MyDialogStyle, buttonList, webview).show();
		} else {
			Toast.makeText(getApplicationContext(), "没有任何操作", Toast.LENGTH_SHORT).show();
		}
		
	}
	String checkRead,checkEdit,checkDelete;
	/**
	 * Expects {"r":[{"title":…,"event":…},…]}. An empty array hides the operation button. On a
	 * JSON error, entries parsed before the bad one stay in buttonList.
	 */
	public void buildHead(String o_post) {
		try {
			JSONObject object = new JSONObject(o_post);
			JSONArray array = object.getJSONArray("r");
			if (array.length() == 0) {
				btnOperation.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < array.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject o = array.getJSONObject(i);
					String titleName = o.getString("title");
					String event = o.getString("event");
					map.put("title", titleName);
					map.put("event", event);
					buttonList.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
