/*
 * Displays a single mail message. The header rows list the sender, recipients and copy recipients
 * from intent extras, and a WebView loads the message body from the OA server using the session
 * stored in the "login" preferences. Names without "@" are looked up through getContactList, which
 * posts the name to the server and opens a user profile for the first match. Attachments reach
 * MyWebViewDownLoadListener, which offers open or download through attachshow, hands the transfer
 * to downloadprogress and opens the finished file in onActivityResult. OnReply and OnForward start
 * newemail with the message's subject, URL, id and people.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newemail;
import com.td.lib.BaseActivity;
import com.td.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one message; it is also the click listener for every name, "more" and collapse
 * control registered in onCreate, all routed through onClick by view id.
 */
public class emailview extends BaseActivity implements View.OnClickListener {
	private LinearLayout header_ll;
	private RelativeLayout put_away_rl;
	private ImageView put_away;
	/**
	 * Frame animation taken from the loading image's background; restarted each time a page starts
	 * and stopped when it finishes.
	 */
	private AnimationDrawable anim;
	private View view;
	private WebView webview;
	/**
	 * Server path of the message page, picked in onCreate from is_webmail and etype and appended
	 * to OaUrl.
	 */
	private String weburl;
	private String is_webmail, user_id, user_name, user_uid, priv_name,
			dept_name;
	private Button mForward, reviewBtn;
	private TextView senderText, title, send_name, receive_name,
			subjectText, send_timeText;
	private TextView sender_text1, sender_text2, sender_text3, sender_text4,
			recipient_text1, recipient_text2, recipient_text3, recipient_text4,
			copy_text1, copy_text2, copy_text3, copy_text4;
	private RelativeLayout sender_rl, recipient_rl, copy_rl;
	private TextView recipient_text, recipient_more, sender_more, copy_more;
	private GridView recipient_gridview, sender_gridview, copy_gridview;
	private LinearLayout layout;
	private RelativeLayout layout2, relativelayout5;
	private ImageView loadinggif;
	private SharedPreferences Shared;
	/**
	 * Psession is the session token sent as P in both the page URL and the contact lookup; OaUrl
	 * is the server base every request starts from.
	 */
	private String Psession, OaUrl, url, subject;
	private String etype;
	private String q_id;
	private String from_name = "";
	private String from_user_id;
	private String to_name = "";
	private String send_time = "";
	private String to_id = "";
	private String copy_to_name = "";
	private String copy_to_id = "";
	private String copy_priv_name = "";
	private String copy_dept_name = "";
	private String to_priv_name;
	private String to_dept_name;
	private TextView copy_text;
	private View copy_view;
	/**
	 * Items of the OnReply dialog: three entries (reply, forward, cancel), or four with reply-all
	 * inserted before cancel, chosen in onCreate by server version.
	 */
	private String[] emailOpt;
	/**
	 * Attachment dialog items; index 0 opens and index 1 downloads, as handled in attachshow.
	 */
	private String[] itemstring;
	/**
	 * Decoded attachment name from the last download URL; it keeps the previous attachment's value
	 * if decoding fails.
	 */
	private String filename;
	private String attachment_url;
	/**
	 * Set by attachshow to the first installed office viewer found, or null; read later when the
	 * open item is chosen.
	 */
	PackageInfo packageInfo;
	/**
	 * Request code for the open-after-download flow; onActivityResult compares the returned result
	 * code with this value.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	/**
	 * Id of the managed dialog built in onCreateDialog, which offers to install a viewer.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private String filemimetype;
	/**
	 * Server version read from preferences, empty when unknown; compared numerically with
	 * current_webversion1 to decide whether reply-all is offered.
	 */
	private String webversionsix = "";
	private int current_webversion1;
	/**
	 * Target folder name passed to downloadprogress when opening a file; the download item uses
	 * "down" instead.
	 */
	private String reader = "reader";

	/**
	 * Builds the header from intent extras and starts loading the message body. etype and
	 * is_webmail must be present, because equals is called on them directly; to_name must also be
	 * non-null in receive mode, and from_name in the other mode.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailview);
		mForward = (Button) findViewById(R.id.forward_btn);
		reviewBtn = (Button) findViewById(R.id.imageButton1);
		view = findViewById(R.id.View00);
		relativelayout5 = (RelativeLayout) findViewById(R.id.relativelayout5);
		copy_view = findViewById(R.id.copy_view);
		send_name = (TextView) findViewById(R.id.sender);
		receive_name = (TextView) findViewById(R.id.recipient);
		senderText = (TextView) findViewById(R.id.senderText);
		copy_text = (TextView) findViewById(R.id.copy_text);
		recipient_text = (TextView) findViewById(R.id.recipient_text);
		recipient_rl = (RelativeLayout) findViewById(R.id.recipient_rl);
		sender_rl = (RelativeLayout) findViewById(R.id.sender_rl);
		copy_rl = (RelativeLayout) findViewById(R.id.copy_rl);
		recipient_more = (TextView) findViewById(R.id.recipient_more);
		sender_more = (TextView) findViewById(R.id.sender_more);
		copy_more = (TextView) findViewById(R.id.copy_more);
		recipient_gridview = (GridView) findViewById(R.id.recipient_gridview);
		sender_gridview = (GridView) findViewById(R.id.sender_girdview);
		copy_gridview = (GridView) findViewById(R.id.copy_gridview);
		send_timeText = (TextView) findViewById(R.id.send_timeText);
		subjectText = (TextView) findViewById(R.id.subjectText);
		title = (TextView) findViewById(R.id.textView1);
		sender_text1 = (TextView) findViewById(R.id.sender_text1);
		sender_text2 = (TextView) findViewById(R.id.sender_text2);
		sender_text3 = (TextView) findViewById(R.id.sender_text3);
		sender_text4 = (TextView) findViewById(R.id.sender_text4);
		recipient_text1 = (TextView) findViewById(R.id.recipient_text1);
		recipient_text2 = (TextView) findViewById(R.id.recipient_text2);
		recipient_text3 = (TextView) findViewById(R.id.recipient_text3);
		recipient_text4 = (TextView) findViewById(R.id.recipient_text4);
		copy_text1 = (TextView) findViewById(R.id.copy_text1);
		copy_text2 = (TextView) findViewById(R.id.copy_text2);
		copy_text3 = (TextView) findViewById(R.id.copy_text3);
		copy_text4 = (TextView) findViewById(R.id.copy_text4);
		put_away = (ImageView) findViewById(R.id.put_away);
		put_away_rl = (RelativeLayout) findViewById(R.id.put_away_rl);
		header_ll = (LinearLayout) findViewById(R.id.linearLayout2);
		// An absent key yields an empty string, which leaves OaUrl or the session token empty in
		// every URL built below.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		webversionsix = Shared.getString("webversionsix", "");
		// The resource string must hold a plain integer, or parseInt throws and onCreate fails.
		current_webversion1 = Integer.parseInt(getString(R.string.current_webversion1));
		Intent intentCheck = getIntent();
		etype = intentCheck.getStringExtra("etype");
		q_id = intentCheck.getStringExtra("q_id");
		from_name = intentCheck.getStringExtra("from_name");
		to_name = intentCheck.getStringExtra("to_name");
		send_time = intentCheck.getStringExtra("specific_time");
		// The reply target is the message's sender; user_name is what OnReply passes on.
		user_name = from_name;
		subject = intentCheck.getStringExtra("subject");
		is_webmail = intentCheck.getStringExtra("is_webmail");
		from_user_id = intentCheck.getStringExtra("from_user_id");
		user_uid = intentCheck.getStringExtra("user_uid");
		priv_name = intentCheck.getStringExtra("priv_name");
		dept_name = intentCheck.getStringExtra("dept_name");
		to_name = intentCheck.getStringExtra("to_name");
		to_id = intentCheck.getStringExtra("to_id");
		copy_to_name = intentCheck.getStringExtra("copy_to_name");
		copy_to_id = intentCheck.getStringExtra("copy_to_id");
		copy_dept_name = intentCheck.getStringExtra("copy_dept_name");
		copy_priv_name = intentCheck.getStringExtra("copy_priv_name");
		to_priv_name = intentCheck.getStringExtra("to_priv_name");
		to_dept_name = intentCheck.getStringExtra("to_dept_name");
		senderText.setText(from_name);
		// A single entry containing "@" is drawn black on white, setting it apart from names that
		// can be looked up.
		if(from_name !=null && !from_name.contains(",") && from_name.contains("@")){
			senderText.setBackgroundResource(R.color.white);
			senderText.setTextColor(Color.BLACK);
		}
		send_timeText.setText(send_time);
		subjectText.setText(subject);
		user_id = intentCheck.getStringExtra("from_user_id");
		// Receive mode hides forward, shows reply and fills the recipient row from to_name; any
		// other etype is treated as the sent view.
		if (etype.equals("receive")) {
			mForward.setVisibility(View.GONE);
			title.setText(getString(R.string.inbox));
			reviewBtn.setVisibility(View.VISIBLE);
			// For a comma-separated list, the first three names go into fixed text views and the
			// full list backs the grid shown by "more". For "a,b,c,d" the views get a, b and c,
			// and the fourth view and "more" become visible. "a," splits to one element, so text2
			// gets the empty string.
			if (to_name.contains(",")) {
				String[] ss = to_name.split(",");
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < ss.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", ss[i]);
					list.add(map);
				}
				recipient_text.setVisibility(View.GONE);
				recipient_rl.setVisibility(View.VISIBLE);
				recipient_text1.setText(ss[0]);
				recipient_text2.setText(ss.length > 1 ? ss[1] : "");
				if (ss.length >= 3) {
					recipient_text3.setVisibility(View.VISIBLE);
					recipient_text3.setText(ss[2]);
					recipient_text3.setOnClickListener(this);

				}
				recipient_text1.setOnClickListener(this);
				recipient_text2.setOnClickListener(this);
				if (list.size() <= 3) {
					recipient_more.setVisibility(View.GONE);
				} else {
					recipient_text4.setVisibility(View.VISIBLE);
					recipient_more.setVisibility(View.VISIBLE);

				}
				// Each map holds one name under "name", bound to receiverText in receiver_item.
				recipient_gridview.setAdapter(new SimpleAdapter(emailview.this,
						list, R.layout.receiver_item,
						new String[] { "name" },
						new int[] { R.id.receiverText }));
				recipient_gridview.setSelector(new ColorDrawable(
						Color.TRANSPARENT));
				recipient_gridview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								// The item view is cast directly to TextView, which holds only
								// while receiver_item's root is that text view. Addresses with "@"
								// are shown in a dialog; other names go to getContactList.
								String name = ((TextView) arg1).getText()
										.toString();
								if (name.contains("@")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(emailview.this,AlertDialog.THEME_HOLO_LIGHT);
									builder.setMessage(name);
									builder.create().show();
								} else {
									getContactList(name);
								}
							}

						});

			} else {
				// A single recipient uses the plain text view and no grid.
				recipient_text.setVisibility(View.VISIBLE);
				recipient_rl.setVisibility(View.GONE);
				recipient_text.setText(to_name);
				if (to_name != null && to_name.contains("@")) {
					recipient_text.setBackgroundResource(R.color.white);
					recipient_text.setTextColor(Color.BLACK);
				}
			}

		} else {
			// In the sent view the sender row is reused for the names in from_name under a fixed
			// heading, while the separate recipient row, its divider and the reply button are
			// hidden and forward is shown.
			send_name.setText("收  件  人：");
			receive_name.setVisibility(View.GONE);
			recipient_text.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			mForward.setVisibility(View.VISIBLE);
			title.setText(getString(R.string.outbox));
			reviewBtn.setVisibility(View.GONE);
			if (from_name.contains(",")) {
				String[] ss = from_name.split(",");
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < ss.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", ss[i]);
					list.add(map);
				}
				senderText.setVisibility(View.GONE);
				sender_rl.setVisibility(View.VISIBLE);
				// Here the second and third entries each get the address style when they contain
				// "@"; the first entry is not checked.
				if(ss.length > 1 && ss[1].contains("@")){
					sender_text2.setBackgroundResource(R.color.white);
					sender_text2.setTextColor(Color.BLACK);
				}
				sender_text1.setText(ss[0]);
				sender_text2.setText(ss.length > 1 ? ss[1] : "");
				if (ss.length >= 3) {
					if(ss[2] != null && ss[2].contains("@")){
						sender_text3.setBackgroundResource(R.color.white);
						sender_text3.setTextColor(Color.BLACK);
					}
					sender_text3.setVisibility(View.VISIBLE);
					sender_text3.setText(ss[2]);
					sender_text3.setOnClickListener(this);

				}
				sender_text1.setOnClickListener(this);
				sender_text2.setOnClickListener(this);
				if (list.size() <= 3) {
					sender_more.setVisibility(View.GONE);
				} else {
					sender_text4.setVisibility(View.VISIBLE);
					sender_more.setVisibility(View.VISIBLE);
				}
				sender_gridview.setAdapter(new SimpleAdapter(emailview.this,
						list, R.layout.receiver_item,
						new String[] { "name" },
						new int[] { R.id.receiverText }));
				sender_gridview.setSelector(new ColorDrawable(
						Color.TRANSPARENT));
				sender_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						String name = ((TextView) arg1).getText().toString();
						if (name.contains("@")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									emailview.this , AlertDialog.THEME_HOLO_LIGHT);
							builder.setMessage(name);
							builder.create().show();
						} else {
							getContactList(name);
						}
					}

				});
			} else {
				// senderText was already filled from from_name above, so only visibility changes
				// here.
				senderText.setVisibility(View.VISIBLE);
				sender_rl.setVisibility(View.GONE);

			}
		}

		// isEmpty covers both null and empty, so the copy row and its divider vanish when there
		// are no copy recipients.
		if (TextUtils.isEmpty(copy_to_name)) {
			relativelayout5.setVisibility(View.GONE);
			copy_view.setVisibility(View.GONE);
		} else {
			// Same layout as the recipient row: three fixed views, a fourth plus "more" beyond
			// three names, and the full list in the grid.
			if (copy_to_name != null && copy_to_name.contains(",")) {
				String[] ss = copy_to_name.split(",");
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < ss.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", ss[i]);
					list.add(map);
				}
				copy_text.setVisibility(View.GONE);
				copy_rl.setVisibility(View.VISIBLE);
				copy_text1.setText(ss[0]);
				copy_text2.setText(ss.length > 1 ? ss[1] : "");
				if (ss.length >= 3) {
					copy_text3.setVisibility(View.VISIBLE);
					copy_text3.setText(ss[2]);
					copy_text3.setOnClickListener(this);
				}

				copy_text1.setOnClickListener(this);
				copy_text2.setOnClickListener(this);

				if (list.size() <= 3) {
					copy_more.setVisibility(View.GONE);
				} else {
					copy_text4.setVisibility(View.VISIBLE);
					copy_more.setVisibility(View.VISIBLE);
				}
				copy_gridview.setAdapter(new SimpleAdapter(emailview.this,
						list, R.layout.receiver_item,
						new String[] { "name" },
						new int[] { R.id.receiverText }));
				copy_gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				copy_gridview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								String name = ((TextView) arg1).getText()
										.toString();
								if (name.contains("@")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(emailview.this,AlertDialog.THEME_HOLO_LIGHT);
									builder.setMessage(name);
									builder.create().show();
								} else {
									getContactList(name);
								}
							}

						});
			} else {
				copy_text.setVisibility(View.VISIBLE);
				copy_rl.setVisibility(View.GONE);
				copy_text.setText(copy_to_name);
				if (copy_to_name != null && copy_to_name.contains("@")) {
					copy_text.setBackgroundResource(R.color.white);
					copy_text.setTextColor(Color.BLACK);
				}
			}
		}
		// Registered in every mode; views that stay hidden never receive clicks.
		recipient_text.setOnClickListener(this);
		recipient_more.setOnClickListener(this);
		sender_more.setOnClickListener(this);
		senderText.setOnClickListener(this);
		copy_more.setOnClickListener(this);
		copy_text.setOnClickListener(this);
		put_away.setOnClickListener(this);
		put_away_rl.setOnClickListener(this);

		webview = (WebView) findViewById(R.id.webView1);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout4);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// Webmail and internal mail read from different receive pages, while the sent view uses
		// one page for both.
		if (is_webmail.equals("1")) {
			if (etype.equals("receive")) {
				weburl = getString(R.string.url_webemailread);
			} else {
				weburl = getString(R.string.url_outbox_emailread);
			}
		} else {
			if (etype.equals("receive")) {
				weburl = getString(R.string.url_emailread);
			} else {
				weburl = getString(R.string.url_outbox_emailread);
			}
		}
		// The loading image's background must be an AnimationDrawable; the new instance is
		// replaced by that background at once. Calling stop before start makes the frames restart
		// from the beginning.
		anim = new AnimationDrawable();
		Drawable ob = (Drawable) loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		// Single-column layout, wide viewport and zoom controls let full-width mail HTML be read
		// and zoomed on a small screen.
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts under the name Android.
		webview.addJavascriptInterface(this, "Android");
		// The initial scale is a percentage, so 50 starts the page at half size.
		webview.setInitialScale(50);// 50%
		// The body URL is the server base, the page path, the session token as P and the message
		// id as EMAIL_ID.
		url = OaUrl + weburl + "?P=" + Psession + "&EMAIL_ID=" + q_id;
		System.out.println(OaUrl + weburl + "///////////////////////////////////////////");
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());
		// A long press that would open a context menu on the page starts text selection instead.
		webview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				enterTextSelection();
				
			}});
		// Reply-all is offered only when the stored version is non-empty and strictly greater than
		// the built-in number; an equal value gives the three-item menu, and a non-numeric value
		// makes parseInt throw.
		if (!TextUtils.isEmpty(webversionsix) && Integer.parseInt(webversionsix)>current_webversion1) {
			emailOpt = new String[] { getString(R.string.reply), getString(R.string.forward), getString(R.string.reply_all), getString(R.string.cancel) };
		}else {
			emailOpt = new String[] { getString(R.string.reply), getString(R.string.forward), getString(R.string.cancel) };
		}
	}

	/**
	 * Closes this screen and returns to the previous activity.
	 */
	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * Decides by MIME type: types containing mp3, exe or swf go straight to another app through
	 * ACTION_VIEW on the URL, and everything else is remembered and offered through attachshow.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLengt) {
			if (mimetype.contains("mp3") || mimetype.contains("exe")
					|| mimetype.contains("swf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				// attachment_url and filename are kept in fields because the dialog choice in
				// attachshow reads them later.
				attachment_url = url;
				try {
					// The name is everything after ORG_ATTACHMENT_NAME=, percent-decoded as GBK,
					// so any later query parameters stay in it; a%20b.doc gives "a b.doc". Without
					// the marker, index 1 throws, the error is printed and filename keeps its
					// earlier value.
					filename = URLDecoder.decode(
							attachment_url.split("ORG_ATTACHMENT_NAME=")[1],
							"GBK");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stored for the download flow, though onActivityResult overwrites it with the
				// type that downloadprogress returns.
				filemimetype = mimetype;
				attachshow();
			}
		}
	}

	/**
	 * Starts downloadprogress into the reader folder and waits for its result, so onActivityResult
	 * can open the file.
	 */
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("location_folder", reader);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the result code equals FILE_DOWNLOAD_CODE and an intent came back;
		// requestCode is not checked. An empty filepath means the download failed, and a missing
		// filepath extra would make equals throw.
		if (resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype = data.getStringExtra("mimetype");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				try {
					// Opens the local file in whichever app handles its MIME type, in a new task;
					// if none can, the thrown exception leads to the alert dialog.
					Intent intent = new Intent(
							"android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(new File(filepath));
					intent.setDataAndType(uri, filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					if (e != null) {
						DialogUtils.showDialog(this, getString(R.string.tongdaoa),
								getString(R.string.open_file_alert));
					}
				}
			}
		}
	}

	/**
	 * Shows emailOpt as a list and starts newemail for the chosen action; the chooseintent codes
	 * 1, 3 and 5 tell newemail which kind of message to build.
	 */
	public void OnReply(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.email));
		builder.setItems(emailOpt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 由于item的索引是从0开始的，因此which为0，代表选中第一个，为1表示选中第二个，以此类推
				Intent intent;
				// without reply-all, item 2 is "cancel"
				switch (emailOpt.length == 3 && which == 2 ? 3 : which) {
				// With three items, tapping index 2 maps to case 3 and dismisses. With four items,
				// index 2 stays case 2 (reply-all) and index 3 dismisses.
				case 0:// 回复
					intent = new Intent(emailview.this, newemail.class);
					intent.putExtra("subject", "Re:" + subject);
					// Webmail replies address the sender by its name string alone; internal
					// replies pass the sender's ids, plus role, department and uid only when each
					// is present.
					if (is_webmail.equals("1")) {
					
						intent.putExtra("webmail", user_name);
					} else {
						
						intent.putExtra("user_id", user_id);
						intent.putExtra("user_name", user_name);
						if (user_uid != null)
							intent.putExtra("user_uid", user_uid);
						if (priv_name != null)
							intent.putExtra("priv_name", priv_name);
						if (dept_name != null)
							intent.putExtra("dept_name", dept_name);
					}
					intent.putExtra("chooseintent", 1);
					intent.putExtra("url", url);
					intent.putExtra("q_id", q_id);
					startActivity(intent);
					break;
				case 1:// 转发
					// Forward carries only the sender and the message, not the recipient or copy
					// lists.
					intent = new Intent(emailview.this, newemail.class);
					intent.putExtra("subject", "Fw:" + subject);
					intent.putExtra("user_id", user_id);
					intent.putExtra("user_name", user_name);
					intent.putExtra("chooseintent", 3);
					intent.putExtra("url", url);
					intent.putExtra("q_id", q_id);
					startActivity(intent);
					break;
				case 2:// 回复所有
					// Reply-all passes the full to and copy lists with their roles and
					// departments, so newemail can fill every recipient field.
					intent = new Intent(emailview.this, newemail.class);
					intent.putExtra("subject", "Re:" + subject);
					if (is_webmail.equals("1")) {
						intent.putExtra("webmail", user_name);
					} else {
						intent.putExtra("user_id", user_id);
						intent.putExtra("user_name", user_name);
						intent.putExtra("copy_to_id", copy_to_id);
						intent.putExtra("priv_name", priv_name);
						intent.putExtra("dept_name", dept_name);
						intent.putExtra("copy_to_name", copy_to_name);
						intent.putExtra("to_name", to_name);
						intent.putExtra("to_id", to_id);
						intent.putExtra("copy_priv_name", copy_priv_name);
						intent.putExtra("copy_dept_name", copy_dept_name);
						intent.putExtra("to_priv_name", to_priv_name);
						intent.putExtra("to_dept_name", to_dept_name);
						if (user_uid != null) {
							intent.putExtra("user_uid", user_uid);
						}
						if (priv_name != null) {
							intent.putExtra("priv_name", priv_name);
						}
						if (dept_name != null) {
							intent.putExtra("dept_name", dept_name);
						}
					}
					intent.putExtra("chooseintent", 5);
					intent.putExtra("url", url);
					intent.putExtra("q_id", q_id);
					startActivity(intent);
					break;
				case 3:
					dialog.dismiss();
					break;
				default:
					dialog.dismiss();
					break;
				}

			}
		});
		builder.show();

	}

	/**
	 * Sends the same extras as the forward menu item plus forward=true; it serves the forward
	 * button shown in the sent view.
	 */
	public void OnForward(View view) {
		Intent intent = new Intent(emailview.this, newemail.class);
		intent.putExtra("subject", "Fw:" + subject);
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		intent.putExtra("chooseintent", 3);
		intent.putExtra("url", url);
		intent.putExtra("forward", true);
		intent.putExtra("q_id", q_id);
		startActivity(intent);
	}

	/**
	 * Opens imageview in view mode for the given picture URL and file name.
	 */
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);
	}

	/**
	 * Checks two office viewer packages in order, leaving packageInfo as the first one found or
	 * null, then shows the open or download choice. Open downloads to the reader folder only when
	 * a viewer was found and otherwise offers installation; download saves to the down folder
	 * without waiting for a result.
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

		if (packageInfo == null) {
			System.out.println("没有安装");
		} else {
			System.out.println("已经安装");
		}

		// The order in R.array.itemstring must match the cases below: 0 opens, 1 downloads, and
		// any other index does nothing.
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		// 设置一个下拉的列表选择项
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 打开

					if (packageInfo != null) {
						downloadfile(attachment_url, filename);
					} else {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}
					break;
				case 1: // 下载
					Intent intent = new Intent(emailview.this,
							downloadprogress.class);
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

	/**
	 * Builds the install-offer dialog for showDialog, which calls this once per id and reuses the
	 * result; any other id returns null.
	 */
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
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Opens the install page URL from resources in an external app.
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
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Not cancelable, so OK is the only way out, and OK confirms the JsResult; an
			// unconfirmed result would keep the page script waiting. Returning true tells WebView
			// the alert was handled here.
			String dialog = getString(R.string.dialog);
			AlertDialog.Builder alert = new AlertDialog.Builder(emailview.this);
			alert.setTitle(dialog);
			alert.setCancelable(false);
			alert.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
			alert.create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Confirm and prompt dialogs keep the default WebView behavior.
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports 0 to 100 and window progress runs 0 to 10000, so 50 becomes 5000.
			emailview.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

	}

	// Old WebViews have no built-in text selection, so it is triggered by hand
	private void enterTextSelection() {
		// Acts only below GINGERBREAD_MR1; newer versions do nothing here. It tries selectText,
		// then emulateShiftHeld, both found by reflection, and if both throw it dispatches a
		// synthetic left-shift key-down to the web view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				WebView.class.getMethod("selectText").invoke(this);
			} catch (Exception e) {
				try {
					WebView.class.getMethod("emulateShiftHeld").invoke(this);
				} catch (Exception e1) {
					KeyEvent shiftPressEvent = new KeyEvent(0, 0,
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT,
							0, 0);
					shiftPressEvent.dispatch(webview);
				}
			}
		}
	}

	/**
	 * Keeps server pages inside the view, sends other links out, and swaps between the loading
	 * overlay and the page.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("url", url);
			// Returning true in every case means WebView never navigates by itself. Links on the
			// OA server are reloaded here by loadUrl; others go to an external app, and if none
			// can open them the error is printed and the page stays.
			if (isOaUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		private boolean isOaUrl(String link) {
			Uri base = Uri.parse(OaUrl);
			Uri target = Uri.parse(link);
			// Matches when host and scheme equal OaUrl's, ignoring case, and the ports are equal.
			// getPort gives -1 when no port is written, so a base without a port does not match a
			// link that names the default port, and a hostless link never matches.
			return base.getHost() != null
					&& base.getHost().equalsIgnoreCase(target.getHost())
					&& base.getScheme() != null
					&& base.getScheme().equalsIgnoreCase(target.getScheme())
					&& base.getPort() == target.getPort();
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Any certificate error cancels that load without asking the user.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page start hides the web view behind the loading overlay and restarts the
			// animation; onPageFinished undoes this.
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			Drawable ob = (Drawable) loadinggif.getBackground();
			anim = (AnimationDrawable) ob;
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// anim is the drawable fetched in onPageStarted, so this stops the same frames.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Looks up a display name synchronously on the calling thread. It posts the session as P and
	 * the name as KWORD, UTF-8 form-encoded, reads the whole reply and parses it as a JSON array.
	 * A non-200 status does nothing; network errors, non-JSON text or an empty array throw, the
	 * error is printed, and nothing opens.
	 */
	public void getContactList(final String Key_Word) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost NewsContentRequest = new HttpPost(OaUrl
				+ getString(R.string.url_user_choose));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("KWORD", Key_Word));
		try {

			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, which JSON parsing does not need.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONArray affairsArray;
				affairsArray = new JSONArray(result);
				affairsArray.length();
				// A bound of 1 takes the first match only, even when several users match the
				// keyword.
				for (int i = 0; i < 1; i++) {
					// All five keys must be present, or getString throws and the lookup ends
					// without opening a profile.
					JSONObject item = affairsArray.getJSONObject(i);
					String user_uid = item.getString("user_uid");
					String user_name = item.getString("user_name");
					String user_id = item.getString("user_id");
					String priv_name = item.getString("priv_name");
					String dept_name = item.getString("dept_name");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					// Opens the profile with the matched user's ids and name, the message id and
					// isFromEmail set to true.
					Intent intent = new Intent(emailview.this, userview.class);
					intent.putExtra("q_id", q_id);
					intent.putExtra("user_name", user_name);
					intent.putExtra("user_uid", user_uid);
					intent.putExtra("user_id", user_id);
					intent.putExtra("isFromEmail", true);
					startActivity(intent);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Dispatches by view id. Name views start a contact lookup only when their text lacks "@", so
	 * addresses do nothing here. Each "more" toggle compares its label with R.string.more to
	 * decide which way to switch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Restores the header block collapsed by put_away and hides this bar again.
		case R.id.put_away_rl:
			header_ll.setVisibility(View.VISIBLE);
			put_away_rl.setVisibility(View.GONE);
			break;
		case R.id.senderText:
			if(!senderText.getText().toString().contains("@")){
				getContactList(senderText.getText().toString());
			}
			break;
		case R.id.sender_text1:
			if(!sender_text1.getText().toString().contains("@")){
				getContactList(sender_text1.getText().toString());
			}
			break;
		case R.id.sender_text2:
			if(!sender_text2.getText().toString().contains("@")){
			getContactList(sender_text2.getText().toString());
			}
			break;
		case R.id.sender_text3:
			if(!sender_text3.getText().toString().contains("@")){
				getContactList(sender_text3.getText().toString());
			}
			break;
		// Expanding shows the full grid, hides the three-name row and the loading overlay, and
		// relabels the control as hide. Collapsing reverses this but leaves the overlay INVISIBLE,
		// which still takes space.
		case R.id.sender_more:
			if (sender_more.getText().equals(getString(R.string.more))) {
				layout.setVisibility(View.GONE);
				sender_gridview.setVisibility(View.VISIBLE);
				sender_more.setText(getString(R.string.hide));
				sender_rl.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.INVISIBLE);
				sender_gridview.setVisibility(View.GONE);
				sender_more.setText(getString(R.string.more));
				sender_rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.recipient_text:
			if(!recipient_text.getText().toString().contains("@")){
				getContactList(recipient_text.getText().toString());
			}
			break;
		case R.id.recipient_text1:
			if(!recipient_text1.getText().toString().contains("@")){
				getContactList(recipient_text1.getText().toString());
			}
			break;
		case R.id.recipient_text2:
			if(!recipient_text2.getText().toString().contains("@")){
				getContactList(recipient_text2.getText().toString());
			}
			break;
		case R.id.recipient_text3:
			if(!recipient_text3.getText().toString().contains("@")){
				getContactList(recipient_text3.getText().toString());
			}
			break;
		// Same expand and collapse toggle, for the recipient list.
		case R.id.recipient_more:
			if (recipient_more.getText().equals(getString(R.string.more))) {
				layout.setVisibility(View.GONE);
				recipient_gridview.setVisibility(View.VISIBLE);
				recipient_more.setText(getString(R.string.hide));
				recipient_rl.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.INVISIBLE);
				recipient_gridview.setVisibility(View.GONE);
				recipient_more.setText(getString(R.string.more));
				recipient_rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.copy_text:
			if(!copy_text.getText().toString().contains("@")){
				getContactList(copy_text.getText().toString());
			}
			break;
		case R.id.copy_text1:
			if(!copy_text1.getText().toString().contains("@")){
				getContactList(copy_text1.getText().toString());
			}
			break;
		case R.id.copy_text2:
			if(!copy_text2.getText().toString().contains("@")){
			getContactList(copy_text2.getText().toString());
			}
			break;
		case R.id.copy_text3:
			if(!copy_text3.getText().toString().contains("@")){
				getContactList(copy_text3.getText().toString());
			}
			break;
		// Same expand and collapse toggle, for the copy list.
		case R.id.copy_more:
			if (copy_more.getText().equals(getString(R.string.more))) {
				layout.setVisibility(View.GONE);
				copy_gridview.setVisibility(View.VISIBLE);
				copy_more.setText(getString(R.string.hide));
				copy_rl.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.INVISIBLE);
				copy_gridview.setVisibility(View.GONE);
				copy_more.setText(getString(R.string.more));
				copy_rl.setVisibility(View.VISIBLE);
			}
			break;
		// Collapses the header block; put_away_rl is then the only way to bring it back.
		case R.id.put_away:
			header_ll.setVisibility(View.GONE);
			put_away_rl.setVisibility(View.VISIBLE);
			break;
		}
	}
}
