/*
 * Shows a report page from the OA server in a WebView, picked by the "q_id" extra, and lets the
 * user switch its chart type from a popup grid. onCreate reads the server base URL and session id
 * from the "login" preferences, sets the session as a PHPSESSID cookie, then loads the page.
 * MyWebViewClient keeps links on the server's host inside the WebView, setting the cookie again
 * for each one, and sends other links to outside apps; it also shows a loading animation while
 * each page loads. Each grid position matches an entry in the manager_item and manager_nameitem
 * arrays: the second-to-last entry takes a screenshot and opens the e-mail composer, the last
 * entry closes the activity, and every other entry calls change_type in the page. read_url keeps
 * the last URL loaded in the app so the e-mail can include it.
 */
package com.td.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.ScreenShot;
import com.td.utils.CommonUtils;

import java.io.File;
import java.io.IOException;

public class managementCenterView extends BaseActivity {

	private TextView titleName;
	private String weburl;
	private WebView webview;
	private String q_id;
	private SharedPreferences Shared;
	private Button btnOperation, btnSave;
	private String[] itemstring, namestring;
	private PopupWindow mPopupWindow;
	/**
	 * type is set to the text after the last "=" of a read.php?rid URL. read_url is the report URL
	 * at first and then the last URL loaded through shouldOverrideUrlLoading.
	 */
	private String Psession, type = "", OaUrl, read_url;
	/**
	 * Cleared once a chart type is picked from the grid. After that, OnBack closes the activity
	 * instead of stepping back through WebView history.
	 */
	private boolean isWebViewCanGoback = true;
	/**
	 * Button visibility changes are posted through this handler so they run on the thread that
	 * created the activity, whichever thread calls hideOption or showOption.
	 */
	private Handler mHandler = new Handler();
	private RelativeLayout layout2;
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	/**
	 * Screen density, passed to ScreenShot.shoot along with the target file.
	 */
	private float density;
	String attachment_id, attachment_name, has_attachment;
	/**
	 * Static, and rebuilt for each screenshot as ALBUM_PATH plus the current millisecond timestamp
	 * plus ".png".
	 */
	private static String filepath;
	public static String FirstFolder = "TongDa";
	/**
	 * A TongDa folder at the external storage root. It ends with a separator so a file name can be
	 * added straight onto it.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator + FirstFolder + File.separator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_file_view);
		titleName = (TextView) findViewById(R.id.textView1);
		btnOperation = (Button) findViewById(R.id.btnOperation);
		btnSave = (Button) findViewById(R.id.btnOperation);
		Resources res = getResources();
		// Both arrays are read by grid position. namestring supplies the labels and the
		// change_type argument, and itemstring's length decides which positions mean e-mail and
		// close.
		itemstring = res.getStringArray(R.array.manager_item);
		namestring = res.getStringArray(R.array.manager_nameitem);
		titleName.setText(getString(R.string.graphicinformation));
		Shared = getSharedPreferences("login", 0);
		weburl = getString(R.string.url_management_view_center);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		// Both loading overlays stay hidden until onPageStarted shows them.
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);

		webview = (WebView) findViewById(R.id.webView1);
		Intent intentCheck = getIntent();
		q_id = intentCheck.getStringExtra("q_id");
		String sort_id = intentCheck.getStringExtra("sort_id");
		String nameTitle = intentCheck.getStringExtra("nameTitle");
		titleName.setText(nameTitle);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.addJavascriptInterface(this, "Android");
		// The report URL is the server base, then the configured path, then "?rid=" and the id
		// from the intent.
		read_url = OaUrl + weburl + "?rid=" + q_id;
		// The cookie is set before loadUrl so that the first request already carries the session.
		synCookies(this, read_url, Psession);
		webview.loadUrl(read_url);
		webview.setWebViewClient(new MyWebViewClient());
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;

		btnOperation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSheet(managementCenterView.this);
			}
		});
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * Sets "PHPSESSID=" plus the session id as a cookie for url, then syncs it.
	 * CookieSyncManager.createInstance has to run before getInstance, because getInstance throws
	 * if no instance exists.
	 */
	public void synCookies(Context context, String url, String Psession) {

		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "PHPSESSID=" + Psession);
		CookieSyncManager.getInstance().sync();

	}

	/**
	 * True only when url has the same host as OaUrl (ignoring case) and the same port; scheme and
	 * path are not compared. If OaUrl has no host, every URL counts as external. getPort returns
	 * -1 when a URL gives no port, so a URL that names port 80 does not match a base that leaves
	 * the port out.
	 */
	private boolean isOaPage(String url) {
		Uri base = Uri.parse(OaUrl);
		Uri target = Uri.parse(url);
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Shows the alert text as a toast, then returns whatever the default WebChromeClient
			// handling returns.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Scales the 0–100 progress to the window progress bar's 0–10000 range; for example,
			// 50 becomes 5000.
			managementCenterView.this.getWindow().setFeatureInt(
					Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An off-host link is handed to any app that handles ACTION_VIEW. If no app can handle
			// it, the exception is only logged. In both cases true is returned, so the WebView
			// itself never loads the link.
			if (!isOaPage(url)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			// The cookie is set again for the new URL before it loads, so same-host pages on other
			// paths get the session too.
			synCookies(managementCenterView.this, url, Psession);
			view.loadUrl(url);
			read_url = url;
			// For a URL ending in "read.php?rid=42", type becomes "42". For any other URL, type
			// keeps its previous value.
			if (url.contains("read.php?rid")) {
				type = url.substring(url.lastIndexOf("=") + 1);
			}
			Log.v("url", url + type);
			return true;
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of continuing.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The page is hidden behind the overlay while it loads. The loading image's background
			// must be an AnimationDrawable or this cast fails. Calling stop before start makes the
			// animation restart from its first frame.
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
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Only resources from the server's host get the session cookie; resources from other
			// hosts are left as they are.
			if (isOaPage(url)) {
				synCookies(managementCenterView.this, url, Psession);
			}

			super.onLoadResource(view, url);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike OnBack, the hardware back key does not check isWebViewCanGoback. It steps back
		// whenever history exists, shows the button again and closes any open popup.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			showOption();
			if (null != mPopupWindow) {
				mPopupWindow.dismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static final int STARTTIME_DIALOG_ID = 1;
	private static final int ENDTIME_DIALOG_ID = 2;

	/**
	 * The on-screen back action. It steps back in history only until a chart type has been picked;
	 * otherwise it finishes the activity.
	 */
	public void OnBack(View view) {
		if (isWebViewCanGoback && webview.canGoBack()) {
			webview.goBack();

			showOption();
			if (null != mPopupWindow) {
				mPopupWindow.dismiss();
			}
		} else {
			finish();
		}
	}

	/**
	 * Builds a new popup on every call, anchored 5 px below relativeLayout1. A background drawable
	 * is set so that touches outside the popup dismiss it, and focus lets the back key close it
	 * too.
	 */
	public void showSheet(Context mContext) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View PopNew = inflater.inflate(R.layout.actionsheet, null);
		View v = findViewById(R.id.relativeLayout1);
		mPopupWindow = new PopupWindow(PopNew, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setAnimationStyle(R.style.popAnimation);
		mPopupWindow.showAsDropDown(v, 0, 5);
		GridView gridview = (GridView) PopNew.findViewById(R.id.gridview);
		myGridviewAdapter madaper = new myGridviewAdapter(mContext);
		gridview.setAdapter(madaper);
		gridview.setSelector(new ColorDrawable(0));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mPopupWindow.dismiss();
				String str = OaUrl + weburl + "?rid=" + q_id + "&enlarge=1"
						+ "&type=" + itemstring[arg2];
				// second to last item: screenshot and send by e-mail; last item: close
				if (arg2 == itemstring.length - 2) {
					// mkdir creates only the last folder, TongDa, under the storage root. The file
					// name is a millisecond timestamp, so each screenshot gets a new file.
					File imagePath = new File(ALBUM_PATH);
					if (!imagePath.exists()) {
						imagePath.mkdir();
					}
					String currtime = String
							.valueOf(System.currentTimeMillis());
					// The same timestamp is used for filepath and for the file created below, so
					// the path sent to the composer names this screenshot.
					filepath = ALBUM_PATH + currtime + ".png";
					// Without storage available, no screenshot is taken and only a toast is shown.
					if (imagePath != null && CommonUtils.isSdCardStorageAvailable()) {
						File imagefile = new File(imagePath, currtime + ".png");
						try {
							// A failure here is only logged; the screenshot is still written to
							// imagefile.
							imagefile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						ScreenShot.shoot(managementCenterView.this, imagefile,
								density);
						// The e-mail composer gets the screenshot path, the current page URL and
						// the report id, plus a flag marking where the request came from.
						Intent intent = new Intent(managementCenterView.this,
								newemail.class);
						intent.putExtra("filepath", filepath);
						intent.putExtra("url", read_url);
						intent.putExtra("isFromManagementCenter", true);
						intent.putExtra("management_id", q_id);
						startActivity(intent);
					} else {
						// A duration of 1 is the value of Toast.LENGTH_LONG.
						Toast.makeText(managementCenterView.this,
								getString(R.string.no_sdcard), 1).show();
					}
				} else if (arg2 == itemstring.length - 1) {
					// With 15 entries in itemstring, position 13 is the e-mail item and position
					// 14 is close. These match the adapter's email and gohome icons.
					finish();
				}
				else {
					// Runs change_type in the page already loaded, passing the label at this
					// position, so the page is not reloaded. Because the new chart is not a
					// history entry, back is then set to close the activity.
					String str1 = "javascript:change_type(" + "'" + namestring[arg2] + "'" + ")";
					webview.loadUrl(str1);
					isWebViewCanGoback = false;
				}
			}
		});
	}

	/**
	 * The item count and labels come from namestring. Icons are fixed by position from 0 to 14, so
	 * any position above 14 gets a label but no icon.
	 */
	public class myGridviewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public myGridviewAdapter(Context context) {

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return namestring.length;
		}

		@Override
		public Object getItem(int arg0) {
			return namestring[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call; convertView is not reused.
			convertView = inflater.inflate(R.layout.actionsheet_item, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(namestring[position]);
			switch (position) {
			case 0:
				image.setImageResource(R.drawable.mana_grid_selector);
				break;
			case 1:
				image.setImageResource(R.drawable.mana_column_selector);
				break;
			case 2:
				image.setImageResource(R.drawable.mana_stack_column_selector);
				break;
			case 3:
				image.setImageResource(R.drawable.mana_bar_selector);
				break;
			case 4:
				image.setImageResource(R.drawable.mana_stack_bar_selector);
				break;
			case 5:
				image.setImageResource(R.drawable.mana_line_selector);
				break;
			case 6:
				image.setImageResource(R.drawable.mana_area_selector);
				break;
			case 7:
				image.setImageResource(R.drawable.mana_stack_area_selector);
				break;
			case 8:
				image.setImageResource(R.drawable.mana_pie_selector);
				break;
			case 9:
				image.setImageResource(R.drawable.mana_polar_selector);
				break;
			case 10:
				image.setImageResource(R.drawable.mana_gauge_selector);
				break;
			case 11:
				image.setImageResource(R.drawable.mana_scatter_selector);
				break;
			case 12:
				image.setImageResource(R.drawable.mana_bubble_selector);
				break;
			case 13:
				image.setImageResource(R.drawable.mana_email_selector);
				break;
			case 14:
				image.setImageResource(R.drawable.mana_gohome_selector);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Posts the change through mHandler, so it is safe to call from any thread.
	 */
	public void hideOption() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				btnSave.setVisibility(View.GONE);
			}
		});
	}

	public void showOption() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				btnSave.setVisibility(View.VISIBLE);
			}
		});
	}
}
