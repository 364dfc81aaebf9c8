/*
 * Shows one diary entry in a WebView and fetches the same entry's fields as JSON for the edit
 * screen. onCreate loads the page and starts DiaryDetailsTask, which fills str_data and the
 * attachment fields. Downloads the page triggers go through MyWebViewDownLoadListener to
 * attachshow. From there the file is either opened through downloadprogress and onActivityResult,
 * or saved. OnEdit fetches the default share users, splits the attachment lists and hands
 * everything to editdiary.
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
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.editdiary;
import com.td.lib.BaseActivity;
import com.td.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class diaryview extends BaseActivity {
	private SharedPreferences Shared;
	/**
	 * Psession is the session id sent as the P form field and as the PHPSESSID cookie.
	 * attachment_url, filename and filemimetype are set by the download listener and read when the
	 * attachment menu is used.
	 */
	private String OaUrl, Psession, weburl, attachment_url, filename, filemimetype;
	private String[] itemstring;
	String dia_date, content, subject, q_id;
	PackageInfo packageInfo;
	private ArrayList<Map<String, Object>> mListDefaultshare = new ArrayList<Map<String, Object>>();//默认共享人员的     
	String has_attachment = "", attachment_id = "", attachment_name = "";
	String dia_type_desc = "";
	private Button editButton;
	private static final int FILE_DOWNLOAD_CODE = 0;// 文件请求策码
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;// 请求Office下载Dialog
	/**
	 * Set by ShowPic and cleared in onResume, so page downloads that fire while the picture viewer
	 * is open are ignored.
	 */
	private boolean isPhoto = false;
	/**
	 * Filled on a background thread by getStringData, then read on the UI thread by
	 * DiaryDetailsTask and getDefaultShare; it stays empty if the request fails.
	 */
	private Map<String, String> str_data = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diaryview);
		Shared = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = this.getString(R.string.url_diaryread);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		q_id = this.getIntent().getStringExtra("q_id");
		editButton = (Button) findViewById(R.id.editButton);

		WebView webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.setInitialScale(100);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// The diary id is appended unencoded to the read URL, so q_id must already be URL-safe.
		String dia_url = OaUrl + weburl + "?dia_id=" + q_id + "&state=fromClient";
		// The session cookie has to be stored before loadUrl so that the first page request
		// carries it.
		synCookies(diaryview.this, dia_url, Psession);
		webview.loadUrl(dia_url);
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebViewClient(new MyWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");

		DiaryDetailsTask diaryDetailsTask = new DiaryDetailsTask();
		diaryDetailsTask.execute();
	}

	class DiaryDetailsTask extends AsyncTask<Void, Void, Map<String, String>> {

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			return getStringData();
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			// String.valueOf turns a missing key into the text "null", so after a failed fetch
			// has_attachment is "null" rather than "1". The edit task then builds no attachment
			// list.
			has_attachment = String.valueOf(str_data.get("has_attachment"));
			attachment_id = String.valueOf(str_data.get("attachment_id"));
			attachment_name = String.valueOf(str_data.get("attachment_name"));
			// The edit button stays hidden unless the server reports editable as exactly "1".
			if ("1".equals(str_data.get("editable"))) {
				editButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Posts P, ATYPE=getDiaryContent and Q_ID to the diary endpoint and copies the JSON fields
	 * into str_data. The attachment id and name are URL-decoded as UTF-8. A non-200 status, a
	 * parse error or a missing key is only logged, so the caller can get a partly filled or empty
	 * map.
	 */
	public Map<String, String> getStringData() {
		String httpurl = OaUrl + getString(R.string.url_diary);
		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getDiaryContent"));
		params.add(new BasicNameValuePair("Q_ID", q_id));
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsoncontent = new JSONObject(strResult);
				str_data.put("dia_type_desc", jsoncontent.getString("dia_type_desc"));
				str_data.put("dia_date", jsoncontent.getString("dia_date"));
				str_data.put("dia_time", jsoncontent.getString("dia_time"));
				str_data.put("subject", jsoncontent.getString("subject"));
				str_data.put("has_attachment", jsoncontent.getString("has_attachment"));
				str_data.put("content", jsoncontent.getString("content"));
				str_data.put("editable", jsoncontent.getString("editable"));
				str_data.put("attachment_id", URLDecoder.decode(jsoncontent.getString("attachment_id"), "UTF-8"));
				str_data.put("attachment_name", URLDecoder.decode(jsoncontent.getString("attachment_name"), "UTF-8"));
				str_data.put("editable", jsoncontent.getString("editable"));
				str_data.put("editable", jsoncontent.getString("editable"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str_data;
	}

	@Override
	protected void onResume() {
		isPhoto = false;
		super.onResume();
	}

	/**
	 * Puts PHPSESSID=<session> in the WebView cookie store for the given URL and syncs it so the
	 * WebView sees it right away.
	 */
	public void synCookies(Context context, String url, String cookie) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "PHPSESSID=" + cookie);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams before
	 * returning the bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	public void OnBack(View v) {
		this.finish();
	}

	public class MyWebViewClient extends WebViewClient {

		/**
		 * URLs on the same host as OaUrl (compared case-insensitively) stay in this WebView.
		 * Anything else is handed to the system with ACTION_VIEW, and a missing handler is only
		 * logged. Returning true means the WebView never navigates on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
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
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels that load rather than proceeding.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Uses the "reader" folder and a request code, so the result comes back to onActivityResult,
	 * which opens the file.
	 */
	public void downloadfile(String url, String filename) {
		// 打开文件下载界面
		Intent dopen = new Intent(diaryview.this, downloadprogress.class);
		dopen.putExtra("url", url);
		dopen.putExtra("filename", filename);
		dopen.putExtra("location_folder", "reader");
		startActivityForResult(dopen, FILE_DOWNLOAD_CODE);
	}

	// Web界面文件下载监听
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// MIME types containing mp3, exe or swf go straight to the system viewer instead of
			// the attachment menu.
			if (mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent dintent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(dintent);
			} else {
				if (isPhoto) {

				} else {
					attachment_url = url;
					filemimetype = mimetype;
					try {
						// The display name is the text after ORG_ATTACHMENT_NAME= in the URL,
						// decoded as GBK. For example, a URL ending ORG_ATTACHMENT_NAME=a.doc
						// gives filename a.doc. Without that marker str[1] throws, the exception
						// is logged, and filename keeps its previous value.
						String[] str = attachment_url.split("ORG_ATTACHMENT_NAME=");
						filename = URLDecoder.decode(str[1], "GBK");
					} catch (Exception e) {
						e.printStackTrace();
					}
					attachshow();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// downloadprogress always finishes with result code 0; an empty filepath is how it reports
		// a failed or cancelled download.
		if (resultCode == 0 && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			if (filepath.equals("")) {
				Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
			} else {
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The MIME type comes from downloadprogress's guess by file extension, not
					// from the server. If no installed app accepts it, a dialog is shown instead.
					intent.setDataAndType(Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					DialogUtils.showDialog(this, getString(R.string.tongdaoa), getString(R.string.open_file_alert));
				}
			}
		}
	}

	public void attachshow() {
		// Checks for either of two office-reader packages; packageInfo ends up null only when
		// neither is installed, and that decides what "open" does in the menu below.
		try {
			packageInfo = this.getPackageManager().getPackageInfo("cn.wps.moffice_eng", 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				packageInfo = this.getPackageManager().getPackageInfo("com.olivephone.edit", 0);
			} catch (PackageManager.NameNotFoundException e1) {
				packageInfo = null;
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		itemstring = this.getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = this.getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 打开文件
					// With a reader installed, the file is fetched into the cache folder and
					// opened on return. Otherwise the install prompt from onCreateDialog is shown.
					if (packageInfo != null) {
						downloadfile(attachment_url, filename);
					} else {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}
					break;
				case 1://下载
					// 进入下载界面
					Intent downloadpage = new Intent(diaryview.this, downloadprogress.class);
					downloadpage.putExtra("url", attachment_url);
					downloadpage.putExtra("filename", filename);
					downloadpage.putExtra("location_folder", "down");
					startActivity(downloadpage);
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
			// 提醒是否需要Office下载进行文件读取
			String install = this.getString(R.string.install);
			String td_oa = this.getString(R.string.td_oa);
			String downloadnow = this.getString(R.string.downloadnow);
			String notdownload = this.getString(R.string.notdownload);
			final String url_olivephone = this.getString(R.string.url_olivephone);
			AlertDialog.Builder downLoadDialog = new AlertDialog.Builder(this);
			downLoadDialog.setMessage(install);
			downLoadDialog.setTitle(td_oa);
			downLoadDialog.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Uri uri = Uri.parse(url_olivephone);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			});
			downLoadDialog.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialog = downLoadDialog.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	public void OnEdit(View v) {
		new getDefaultShare().execute();
	}

	/**
	 * Fetches the default share users in the background, then builds the extras for editdiary,
	 * starts it and finishes this activity. The edit screen therefore receives the data as it was
	 * when the edit began.
	 */
	private class getDefaultShare extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
			try {
				mListDefaultshare = getDefaultJSONArray(OaUrl + getString(R.string.url_diary));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListDefaultshare;
		}

		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			Intent editIntent = new Intent(diaryview.this, editdiary.class);
			Bundle bundleshare = new Bundle();
			bundleshare.putParcelableArrayList("mListDefaultshare", (ArrayList) mListDefaultshare);
			ArrayList<Map<String, Object>> attachlist = new ArrayList<Map<String, Object>>();
			int attach_num = 0;
			// attach_id and attach_name are copied before the trailing comma is stripped, so the
			// loop below walks the unstripped strings while attachment_id is only used for
			// counting.
			String attach_id = attachment_id;
			String attach_name = attachment_name;
			if (has_attachment.equals("1")) {
				String temp = attachment_id.substring(attachment_id.length() - 1);
				if (",".equals(temp)) {
					attachment_id = attachment_id.substring(0, (attachment_id.length() - 1));
				}
				// One more entry than there are commas. For example, "12,34," is stripped to
				// "12,34" with one comma, which gives two entries.
				for (int i = 0; i < attachment_id.length(); i++) {
					if (attachment_id.charAt(i) == ',') {
						attach_num += 1;
					}
				}
				for (int i = 0; i <= attach_num; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					// Ids are separated by ',' and names by '*', consumed in parallel. With ids
					// "12,34," and names "a.doc*b.xls*", the first pass yields 12/a.doc and leaves
					// "34,"/"b.xls*" for the second pass.
					int position1 = attach_id.indexOf(",");
					int position2 = attach_name.indexOf("*");
					String attachid = "";
					String attachname = "";
					if (position1 != -1) {
						attachid = attach_id.substring(0, position1);
						attachname = attach_name.substring(0, position2);
					} else {
						attachid = attach_id;
						attachname = attach_name;
					}
					map.put("fileId", attachid);
					map.put("fileName", attachname);
					// When no comma is left, position1 is -1 and substring(0) keeps the string
					// unchanged; the loop ends on the count anyway.
					attach_id = attach_id.substring(position1 + 1);
					attach_name = attach_name.substring(position2 + 1);
					attachlist.add(map);
				}
			}
			bundleshare.putParcelableArrayList("existattachlist", (ArrayList) attachlist);
			editIntent.putExtras(bundleshare);
			editIntent.putExtra("q_id", q_id);
			// The text fields come from str_data as fetched by getStringData. A key that was never
			// filled is passed on as null.
			editIntent.putExtra("dia_type_desc", str_data.get("dia_type_desc"));
			editIntent.putExtra("dia_date", str_data.get("dia_date"));
			editIntent.putExtra("content", str_data.get("content"));
			editIntent.putExtra("subject", str_data.get("subject"));
			startActivity(editIntent);
			diaryview.this.finish();
		}
	}

	// 图片放大
	public void ShowPic(String picurl, String filename) {
		// isPhoto is set before the viewer starts so that onDownloadStart ignores downloads until
		// this activity resumes.
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		isPhoto = true;
		startActivity(intent);
	}

	/**
	 * Posts ATYPE=shareUserEdit for this diary and expects a JSON array of users. Each user
	 * becomes a map with user_id, user_name, user_uid, dept_name and priv_name. Errors are logged,
	 * so the method returns whatever was collected, possibly an empty list.
	 */
	public ArrayList<Map<String, Object>> getDefaultJSONArray(String url) throws Exception {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "shareUserEdit"));
		params.add(new BasicNameValuePair("Q_ID", q_id));
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line = reader.readLine();
				while (line != null) {
					str.append(line);
					line = reader.readLine();
				}
				String result = str.toString();
				Log.d("result", result);
				JSONArray newsArray = new JSONArray(result);
				int length = newsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = newsArray.getJSONObject(i);
					String user_id = item.getString("user_id");
					String user_name = item.getString("user_name");
					String user_uid = item.getString("user_uid");
					String dept_name = item.getString("dept_name");
					String priv_name = item.getString("priv_name");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_id", user_id);
					map.put("user_name", user_name);
					map.put("user_uid", user_uid);
					map.put("dept_name", dept_name);
					map.put("priv_name", priv_name);
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
