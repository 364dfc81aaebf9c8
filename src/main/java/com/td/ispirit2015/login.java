/*
 * Drives the sign-in screen: it fills the form and a spinner of server addresses from the "login"
 * preferences, posts the credentials to the chosen server on a background AsyncTask, and turns the
 * status string that LoginCheck returns into an alert, a version dialog or a jump to ispirittab.
 * State passes between steps through fields and SharedPreferences rather than parameters.
 * WriteConfig must store the spinner position before LoginCheck, saveuser or Login run, since all
 * three read it back, and saveuser copies what LoginCheck parsed from the JSON reply into
 * preferences for later screens. ReadConfig also uploads device details on a first run or once
 * seven days have passed, and that upload task records the time when it ends. A connectivity
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.td.ispirit2015;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.td.lib.EventReceiver;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("WorldWriteableFiles")
public class login extends Activity {

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog, and the activity keeps
	 * each one after its first build, so its text is fixed from the first display.
	 */
	private final static int DIALOG_LOGOUT_ID = 0;
	private final static int DIALOG_UPDATE_ID = 1;
	private final static int DIALOG_WEBVERSION_LOWER_ID = 2;
	private final static int DIALOG_LOCALVERSION_LOWER_ID = 3;
	/**
	 * Request code for the address editor; onActivityResult does not check it and reloads on
	 * result code 1 alone.
	 */
	private final static int EDIT_ADDRESS_CODE = 0;

	/**
	 * Set to the newest screen in onCreate and never cleared in this class.
	 */
	public static login instance = null;

	/**
	 * Shown by OnLoginClick while LoginThread runs and cancelled first thing in its onPostExecute.
	 */
	private ProgressDialog mpDialog;

	private CheckBox Autologin;

	private CheckBox Savepwd;

	private Button login_2;

	private EditText Password;

	private EditText Username;

	private String avatar;

	private String photo;

	private TextView onLineTextView;

	/**
	 * Address of the selected spinner entry. The selection listener sets it, and LoginCheck,
	 * saveuser and Login overwrite it from the stored position; OnLoginClick refuses to start
	 * while it is blank.
	 */
	private String StrAddress;

	private Spinner Address;

	private String weburl;

	/**
	 * Session id from the last reply, kept only when that reply's status was YES.
	 */
	private String pSession;

	private String uid;

	private String app_title;

	private String username = "";

	private String login_func_str;

	private int ismessageview;

	private String C_VER;

	private String P_VER;

	private SharedPreferences Shared;

	/**
	 * Server base URL with a scheme ensured, set by LoginCheck and later used by the upgrade
	 * dialogs to build the download link.
	 */
	private String strURL;

	/**
	 * Spinner labels; the label at index i belongs to the map at index i in AddressList2, which
	 * holds the p_name and p_address pair for that entry.
	 */
	private List<String> AddressList;

	/**
	 * Creation time of this screen, sent as SYSTIME with every login attempt it makes.
	 */
	private Long systime;

	private String webversion = "";
	private String im_port = "";
	private String my_app_list;
	private String myoa_appstore;
	private String download_url = "";
	private String has_newversion = "";
	private String mobile_API;// android版本
	private String mobile_model;
	private String device;
	private String height;
	private String width;
	private String device_id;
	private String mobile_manufacturer;// 厂商
	/**
	 * Taken from the intent; 2 shows the timeout alert in onCreate, and 1 or 2 both skip auto
	 * login.
	 */
	private int loginerr;// 网络错误标记
	private String secure_key;
	private String myoa_online_ref_sec;// http接口启动题，生成的轮询时间
	/**
	 * Text after the last dot of the server version; it keeps this initial value until a reply is
	 * parsed, and it is compared as a number against the current_webversion resources.
	 */
	private String webversionsix = "0815";
	private String components;// 切换组织机构
	private String first_userName;
	private SharedPreferences shared_firstName;
	private String td_time;
	/**
	 * Stays 0 when the reply had no such key; saveuser then stores 600 instead.
	 */
	private int attendance_mobile_timer;
	private SharedPreferences jpush;
	private ArrayList<Map<String, String>> AddressList2;

	/**
	 * Static receiver for connectivity changes; onDestroy unregisters it and sets it back to null.
	 */
	public static EventReceiver connectionReceiver;

	/**
	 * Becomes true only when a reply's version suffix reaches current_webversion and avatar and
	 * photo were read.
	 */
	private boolean isNewVersion = false;

	public IntentFilter intentFilter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);// 极光推送

		// The layout must be set before the findViewById calls below, and the receiver is
		// registered before any login can start.
		setContentView(R.layout.login2);
		networkRegister();
		instance = this;

		Intent intentCheck = getIntent();

		// Path appended to the server base URL in LoginCheck.
		weburl = getString(R.string.url_login);
		C_VER = getString(R.string.C_VER);
		Address = (Spinner) findViewById(R.id.address);
		Username = (EditText) findViewById(R.id.Username);
		Password = (EditText) findViewById(R.id.Password);
		Savepwd = (CheckBox) findViewById(R.id.savepwd);
		Autologin = (CheckBox) findViewById(R.id.autologin);
		login_2 = (Button) findViewById(R.id.imageButton1);
		onLineTextView = (TextView) findViewById(R.id.onlineText);
		// Protocol version sent as P_VER with each login request.
		P_VER = "6";

		systime = System.currentTimeMillis();
		// The progress dialog has to exist before any login starts, because OnLoginClick shows it.
		InitProgress();

		// Missing extras default to 0 or null, which allows auto login below.
		int err = intentCheck.getIntExtra("error", 0);
		String strRelogin = intentCheck.getStringExtra("RELOGIN");
		loginerr = intentCheck.getIntExtra("loginerr", 0);

		// Fills the form, the checkboxes and the spinner from stored preferences; it must run
		// before the auto-login check reads Autologin.
		ReadConfig();

		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		Shared.edit().putBoolean("first_login", false).commit();

		// loginerr 1 leaves the form as it is, 2 reports a timeout, and any other value may
		// auto-login.
		if (loginerr == 1) {

		} else if (loginerr == 2) {
			addresserr();
		} else {

			// Auto login needs the saved checkbox on, no RELOGIN extra and error other than 1.
			// WriteConfig stores the spinner position first because saveuser and Login read it
			// back from preferences; Login then hands off to loginprogress and finishes this
			// screen.
			if (Autologin.isChecked() && strRelogin == (null) && err != 1) {
				WriteConfig();
				saveuser();
				Login();
			}

			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
		}

	}

	/**
	 * Checks the form, then starts the network login; a blank user name or address shows an alert
	 * and nothing is sent.
	 */
	public void OnLoginClick(View view) {
		if ("".equals(Username.getText().toString().trim())) {
			usernamealert();
		} else if (isBlank(StrAddress)) {
			addressalert();
		} else {
			ShareSDK.initSDK(this);
			mpDialog.show();
			// WriteConfig must run before the task starts, because LoginCheck picks the server
			// from the stored spinnerposition and not from the spinner itself.
			WriteConfig();
			LoginThread loginthread = new LoginThread();
			loginthread.execute();
		}

	}

	/**
	 * Hides the keyboard that the user name field opened.
	 */
	public void OnBackClick(View view) {
		EditText user = (EditText) findViewById(R.id.Username);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(user.getWindowToken(), 0);
	}

	// 读入用户名密码
	private void ReadConfig() {
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		shared_firstName = getSharedPreferences("loginfirst_name", Activity.MODE_PRIVATE);
		// last_time is written only when a device upload task finishes, so an empty value means
		// none has finished yet, and this counts as a first run.
		td_time = Shared.getString("last_time", "");
		if (td_time.equals("") || td_time == null) {

			// The welcome dialog appears whenever both last_time and a saved user name are
			// missing.
			String strusername = Shared.getString("username", null);
			if (strusername == null) {
				// 第一次进入，添加dialog
				dialog(getString(R.string.online_text2));
			}
			Editor editor = shared_firstName.edit();

			// Math.random() lies in [0,1), so random falls in [1,1001) and the cast gives 1 to
			// 1000; %04d pads it, so 42 becomes "0042" and 1000 stays "1000". The name is stored
			// for the trial entry and generated again on every run that still lacks last_time.
			double random = (Math.random() * 1000) + 1;
			int ranunum = (int) random;
			// (2)取位
			first_userName = String.format("%04d", ranunum);
			editor.putString("firstname", first_userName);
			editor.commit();

			// Puts the OS release, screen size and tablet flag into fields before the upload task
			// reads them on its worker thread.
			mobile_API = Build.VERSION.RELEASE; // 版本号
			get_Mobile_Display(); // 获得窗口属性
			device = isTabletDevice();
			new sendDeviceTask().execute();
		} else {
			// Whole days since the last upload, by integer division: 7.9 days gives 7 and triggers
			// another upload, while 6.9 gives 6 and does not.
			Long nowtime = System.currentTimeMillis();
			Long time_1 = Long.valueOf(td_time);
			Long day_to_day = nowtime - time_1;
			Long days = day_to_day / 1000 / 60 / 60 / 24;
			if (days >= 7) {
				mobile_API = Build.VERSION.RELEASE; // 版本号
				get_Mobile_Display(); // 获得窗口属性
				device = isTabletDevice();
				device = isTabletDevice();
				new sendDeviceTask().execute();
			}
		}
		// The stored password is an empty string whenever savepwd was off at the last save.
		Username.setText(Shared.getString("username", null));
		Password.setText(Shared.getString("password", null));
		Savepwd.setChecked(Shared.getBoolean("savepwd", false));
		Autologin.setChecked(Shared.getBoolean("autologin", false));

		// Only saved slots 1 to 3 with a non-blank address are listed, in slot order, and the
		// trial entry always comes last; with no saved slots the spinner holds just the trial
		// entry at index 0.
		AddressList = new ArrayList<String>();
		AddressList2 = new ArrayList<Map<String, String>>();// 存储地址的
		// "p_address"/"p_name"
		String p_name, p_address;

		for (int i = 1; i < 4; i++) {
			p_name = Shared.getString("p_name" + String.valueOf(i), null);
			p_address = Shared.getString("p_address" + String.valueOf(i), null);

			if (!isBlank(p_address)) {
				AddressList.add(p_name);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p_name", p_name);
				map.put("p_address", p_address);
				AddressList2.add(map);
			}
		}
		AddressList.add(getString(R.string.online_try));
		Map<String, String> maptemp = new HashMap<String, String>();
		maptemp.put("p_name", getString(R.string.online_try));
		maptemp.put("p_address", getString(R.string.online_try_address));
		AddressList2.add(maptemp);

		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				(List<String>) AddressList);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String select_the_network_environment = getString(R.string.select_the_network_environment);
		Address.setPrompt(select_the_network_environment);
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();

		// Restores the position saved by WriteConfig.
		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));

		// Keeps StrAddress and the button label in step with the selection; choosing the trial
		// entry also fills the user name with the generated name stored under firstname.
		Address.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				StrAddress = AddressList2.get(position).get("p_address");
				if (getString(R.string.online_try_address).equals(
						AddressList2.get(position).get("p_address").toString())) {

					Username.setText(shared_firstName.getString("firstname", ""));
					login_2.setText(getString(R.string.login_online_try));
				} else {
					login_2.setText(getString(R.string.login));
				}
				Log.d("StrAddress", StrAddress);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With no selection StrAddress is empty, so OnLoginClick shows the address alert.
				StrAddress = "";

			}
		});

	}

	// 读取配置，用于addressedit返回后
	private void ReadConfigForAddress() {
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);

		// Rebuilds both lists in the same way as ReadConfig, without touching the form fields or
		// the device upload, so edited slots show up once the editor returns.
		AddressList = new ArrayList<String>();
		AddressList2 = new ArrayList<Map<String, String>>();// 存储地址的
		// "p_address"/"p_name"
		String p_name, p_address;
		for (int i = 1; i < 4; i++) {
			p_name = Shared.getString("p_name" + String.valueOf(i), null);
			p_address = Shared.getString("p_address" + String.valueOf(i), null);
			if (!isBlank(p_address)) {
				AddressList.add(p_name);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p_name", p_name);
				map.put("p_address", p_address);
				AddressList2.add(map);
			}
		}
		AddressList.add(getString(R.string.online_try));
		Map<String, String> maptemp = new HashMap<String, String>();
		maptemp.put("p_name", getString(R.string.online_try));
		maptemp.put("p_address", getString(R.string.online_try_address));
		AddressList2.add(maptemp);

		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				AddressList);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String select_the_network_environment = getString(R.string.select_the_network_environment);
		Address.setPrompt(select_the_network_environment);
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();

		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));

		Address.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				StrAddress = AddressList2.get(position).get("p_address");
				if (getString(R.string.online_try_address).equals(
						AddressList2.get(position).get("p_address").toString())) {
					Username.setText(shared_firstName.getString("firstname", ""));
					login_2.setText(getString(R.string.login_online_try));
				} else {
					login_2.setText(getString(R.string.login));
				}
				Log.d("StrAddress", StrAddress);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				StrAddress = "";

			}
		});

	}

	/**
	 * Builds the spinner-style wait dialog once; touching outside does not dismiss it, so it stays
	 * up until LoginThread cancels it.
	 */
	private void InitProgress() {
		String login_please_wait = getString(R.string.login_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(login_please_wait);
		mpDialog.setIndeterminate(false);
	}

	// 保存用户名密码
	@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
	private void WriteConfig() {
		// Each value is committed on its own. The password is stored only when Savepwd is checked
		// and replaced with an empty string otherwise, so unchecking it clears a saved password at
		// the next save.
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		Shared.edit().putString("username", Username.getText().toString()).commit();

		if (Savepwd.isChecked())
			Shared.edit().putString("password", Password.getText().toString()).commit();
		else
			Shared.edit().putString("password", "").commit();

		// The position saved here is what LoginCheck, saveuser and Login read to choose the
		// server.
		Shared.edit().putInt("spinnerposition", Address.getSelectedItemPosition()).commit();
		Shared.edit().putBoolean("savepwd", Savepwd.isChecked()).commit();
		Shared.edit().putBoolean("autologin", Autologin.isChecked()).commit();
	}

	// login check
	@SuppressLint("InlinedApi")
	private String LoginCheck() {

		// Runs on LoginThread's worker thread and returns a status string: "1" for success, "0"
		// for a NO reply, "2" when the request throws or the reply is not HTTP 200, "5" when the
		// server version starts below 8, and otherwise whatever the reply's status field held.
		// Parsed reply values stay in fields for saveuser and the dialogs.
		String strName = Username.getText().toString();
		String strPassword = Password.getText().toString();
		strURL = "";

		// Uses the stored position and falls back to the first entry when that position is past
		// the list end. With four entries and stored position 3, if the editor then removes two
		// slots, the list has two entries and index 0 is used.
		if (AddressList2.size() > Shared.getInt("spinnerposition", 0)) {
			StrAddress = AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");
		} else {
			StrAddress = AddressList2.get(0).get("p_address");
		}

		strURL = StrAddress;

		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);

		if (matcher1.matches()) {
			strURL = "http://" + strURL;
		}

		HttpPost NewsContentRequest = new HttpPost(strURL + weburl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME", strName));
		// The password is sent Base64-encoded with DEFAULT flags, which end the text with a
		// newline; getBytes uses the platform charset.
		String s = Base64.encodeToString(strPassword.getBytes(), Base64.DEFAULT);
		params.add(new BasicNameValuePair("PASSWORD", s));
		params.add(new BasicNameValuePair("SYSTIME", String.valueOf(systime)));
		params.add(new BasicNameValuePair("P_VER", P_VER));
		params.add(new BasicNameValuePair("C_VER", C_VER));

		params.add(new BasicNameValuePair("encode_type", "1"));

		try {
			// 发出HTTP request
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);

			// 取得HTTP response
			HttpClient httpClient = new DefaultHttpClient();
			// 20-second limits for connecting and for waiting on data; a timeout throws, is caught
			// below and yields "2".
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);

			// 若狀態碼為200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// 取出回應字串
				String result = EntityUtils.toString(httpResponse.getEntity());

				StringBuffer original = new StringBuffer(result);

				String resultcontent = original.toString();

				String status = "";
				String sessionid = "";

				try {
					// Keys are read in order, and a missing key or a bad number throws into the
					// catch below. Values read before that point keep their new values and status
					// is still checked afterwards, so a YES reply that lacks session_id still
					// returns "1", with an empty session id.
					JSONObject jsonObject = new JSONObject(resultcontent);

					status = jsonObject.getString("status");

					uid = jsonObject.getString("uid");
					username = jsonObject.getString("login_user_name");

					webversion = jsonObject.getString("td_myoa_version");
					// Only the first character is compared: a version text starting with 7 returns
					// "5" before the session id is read, while one starting with 9 carries on.
					int temp = Integer.parseInt(webversion.substring(0, 1));
					if (temp < 8) {
						return "5";
					}

					sessionid = jsonObject.getString("session_id");
					int port = jsonObject.getInt("myoa_tdim_port");
					im_port = String.valueOf(port);

					login_func_str = jsonObject.getString("login_func_str");
					Log.d("======", login_func_str);
					my_app_list = jsonObject.getString("my_app_list");
					myoa_appstore = jsonObject.getString("myoa_appstore");
					app_title = jsonObject.getString("app_title");
					if (jsonObject.has("attendance_mobile_timer")) {
						attendance_mobile_timer = jsonObject.getInt("attendance_mobile_timer");
					} else {
						attendance_mobile_timer = 0;
					}

					// optString gives an empty string for a missing key; a JSON null comes back as
					// the text "null", which is cleared below.
					has_newversion = jsonObject.optString("has_newversion");

					// Keeps the text after the last dot, so a version 9.1.0815 gives 0815, which
					// parses to 815 for the comparisons below; with no dot the whole string is
					// kept.
					webversionsix = webversion.substring(webversion.lastIndexOf(".") + 1);// 截取最后一个点之后的部分
					int current_webversion = Integer.parseInt(getString(R.string.current_webversion));// 判断最新版本是否解析avatar与photo
					int current_webversion1 = Integer.parseInt(getString(R.string.current_webversion1));// 判断版本切换组织机构，http接口启动题版本

					download_url = jsonObject.optString("download_url");

					secure_key = jsonObject.optString("secure_key");
					components = jsonObject.optString("components");
					if (has_newversion.equals("null")) {
						has_newversion = "";
					}

					// avatar and photo are read only when the suffix reaches current_webversion,
					// and myoa_online_ref_sec only when it exceeds current_webversion1; otherwise
					// those fields keep their earlier values.
					if (Integer.parseInt(webversionsix) >= current_webversion) {
						avatar = jsonObject.getString("avatar");
						photo = jsonObject.getString("photo");
						System.out.println("------photo-------" + photo);
						System.out.println("------avatar-------" + avatar);
						isNewVersion = true;
					}

					if (Integer.parseInt(webversionsix) > current_webversion1) {
						myoa_online_ref_sec = jsonObject.getString("myoa_online_ref_sec");
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Only a YES reply clears the flag in the "out" preferences and keeps the session
				// id.
				if (status.equals("YES")) {
					SharedPreferences sp = getSharedPreferences("out", Activity.MODE_PRIVATE);
					Editor editor = sp.edit();
					editor.putBoolean("flag", false);
					editor.commit();
					pSession = sessionid;
					return "1";
				}
				// NO becomes "0"; any other status, including an empty one after a failed parse,
				// is returned unchanged and shown by onPostExecute.
				if (status.equals("NO")) {
					// 密码不正确
					status = "0";
				}

				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "2";
	}

	// 保存全角色需要的参数
	@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
	public void saveuser() {
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		Shared.edit().putString("port", im_port).commit();
		if (AddressList2.size() > Shared.getInt("spinnerposition", 0)) {
			StrAddress = AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");
		} else {
			StrAddress = AddressList2.get(0).get("p_address");
		}

		String strURL = StrAddress;

		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);

		if (matcher1.matches()) {
			strURL = "http://" + strURL;
		}
		Shared.edit().putString("UID", uid).commit();
		Shared.edit().putString("Psession", pSession).commit();
		Shared.edit().putString("OaUrl", strURL).commit();
		Shared.edit().putString("login_func_str", login_func_str).commit();
		Shared.edit().putString("app_title", app_title).commit();
		Shared.edit().putString("Web_version", webversion).commit();
		Shared.edit().putString("User_name", username).commit();
		Shared.edit().putInt("MessageView", ismessageview).commit();
		Shared.edit().putString("secure_key", secure_key).commit();
		if (avatar != null) {// 头像、企业号用户logo
			Shared.edit().putString("avatar", avatar).commit();
		}
		// A timer of 0, meaning the reply had none, is stored as 600; the comments give the unit
		// as seconds.
		if (attendance_mobile_timer == 0) {
			Shared.edit().putInt("attendance_mobile_timer", 600).commit();// 默认为10分钟
		} else {
			Shared.edit().putInt("attendance_mobile_timer", attendance_mobile_timer).commit();// 正常获取后台的，单位为秒
		}

		if (photo != null) {// 头像-从手机端登录oa生成的、企业号用户头像
			Shared.edit().putString("photo", photo).commit();
		}
		Shared.edit().putBoolean("isNewVersion", isNewVersion).commit();// 保存判断是否最新版本号
		Shared.edit().putString("myoa_online_ref_sec", myoa_online_ref_sec).commit();// 当前http接口启动题，生成的轮询时间
		Shared.edit().putString("webversionsix", webversionsix).commit();
		Shared.edit().putString("myoa_appstore", myoa_appstore).commit();// 获取应用商店开关
		Shared.edit().putString("my_app_list", my_app_list).commit();// 我的应用列表
		Shared.edit().putString("components", components).commit();// 公司切换
	}

	// 以保存的地址打开登录进度页面
	public void Login() {

		String strURL = "";
		if (AddressList2.size() > Shared.getInt("spinnerposition", 0)) {
			StrAddress = AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");
		} else {
			StrAddress = AddressList2.get(0).get("p_address");
		}
		String strName = Username.getText().toString();
		String strPassword = Password.getText().toString();

		strURL = StrAddress;

		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);

		if (matcher1.matches()) {
			strURL = "http://" + strURL;
		}

		Intent intent = new Intent();
		intent.putExtra("username", strName);
		intent.putExtra("password", strPassword);
		intent.putExtra("address", strURL);
		intent.setClass(login.this, loginprogress.class);
		startActivity(intent);

		finish();
	}

	public void usernamealert() {
		// Modal notice whose single confirm button only closes it.
		String login_failed = getString(R.string.login_failed);
		String inputusername = getString(R.string.inputusername);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputusername);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void addressalert() {
		String login_failed = getString(R.string.login_failed);
		String inputOAaddress = getString(R.string.inputOAaddress);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputOAaddress);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	// 当登录check 返回不为1 的时候 进行错误弹出
	public void erroralert(String str) {
		// Uses the given text as the message, so an unknown status such as an empty string gives
		// an empty message.
		String login_failed = getString(R.string.login_failed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(str);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void loginerroralert() {
		// Shown for status "0", which comes from a NO reply.
		String login_failed = getString(R.string.login_failed);
		String login_again = getString(R.string.login_again);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(login_again);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void addresserr() {

		// Shown both for loginerr 2 from the intent and for status "2" from LoginThread.
		String login_failed = getString(R.string.login_failed);
		String connection_timed_out = getString(R.string.connection_timed_out);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(connection_timed_out);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so the system never handles them; a first Back press opens
		// the exit dialog and repeats are ignored.
		boolean key = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			showDialog(DIALOG_LOGOUT_ID);
		}

		return key;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves the result null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT_ID: {

			String exitnote = getString(R.string.exitnote);
			String prompt = getString(R.string.prompt);

			AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
			builder.setMessage(exitnote);
			builder.setTitle(prompt);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					// Open home screen
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);

				}

			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});
			dialog = builder.create();

			break;
		}

		case DIALOG_UPDATE_ID: {// 是否升级提示

			String whether_to_upgrade = getString(R.string.whether_to_upgrade);
			String update_immediately = getString(R.string.update_immediately);
			String td_oa = getString(R.string.td_oa);
			AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
			builder.setMessage(whether_to_upgrade);
			builder.setTitle(td_oa);

			builder.setPositiveButton(update_immediately, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Opens the download path joined to the server URL that LoginCheck built; the
					// dialog closes but this screen stays.
					Uri uri = Uri.parse(strURL + "/" + download_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.not_to_upgrade, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining continues just like a login with no update: save the form and
					// reply data, then open ispirittab.
					dialog.dismiss();
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent = new Intent();
					intent.setClass(login.this, ispirittab.class);
					startActivity(intent);
					finish();
				}
			});

			dialog = builder.create();

			break;
		}
		case DIALOG_WEBVERSION_LOWER_ID: {// webversion_lower低版本提示
			// Status "3" leads here; its only button saves the data and proceeds into ispirittab.
			String webversion_lower = getString(R.string.webversion_lower);

			Builder builder = new AlertDialog.Builder(login.this);
			builder.setMessage(webversion_lower);
			builder.setTitle(getString(R.string.prompt));
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent = new Intent();
					intent.setClass(login.this, ispirittab.class);
					startActivity(intent);
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		case DIALOG_LOCALVERSION_LOWER_ID: {// loacl版本低提示
			// Status "4" leads here; the update button opens the download link, while the know
			// button saves the data and proceeds.
			String localversion_lower = getString(R.string.localversion_lower);
			Builder builder = new AlertDialog.Builder(login.this);
			builder.setMessage(localversion_lower);
			builder.setTitle(getString(R.string.prompt));
			builder.setIcon(android.R.drawable.ic_dialog_info);

			builder.setPositiveButton(getString(R.string.update_immediately), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri.parse(strURL + "/" + download_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(getString(R.string.know), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent = new Intent();
					intent.setClass(login.this, ispirittab.class);

					startActivity(intent);
					finish();
				}
			});
			dialog = builder.create();
			break;
		}

		}

		return dialog;
	}

	public static boolean isBlank(String str) {
		// Null and whitespace-only text count alike, so "  " is blank.
		return (str == null || "".equals(str.trim()));
	}

	// 编辑地址
	public void editaddress(View view) {
		// The editor's result comes back through onActivityResult.
		Intent intent = new Intent(this, addressedit.class);
		startActivityForResult(intent, EDIT_ADDRESS_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any request code with result code 1 reloads the address spinner from preferences; other
		// results leave it unchanged.
		if (resultCode == 1)
			ReadConfigForAddress();

	}

	public void onAboutClick(View V) {
		Intent intent = new Intent(login.this, about.class);
		startActivity(intent);
	}

	public void HideSoftInput(View v) {
		// Hides the keyboard for whichever view has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void get_Mobile_Display() {
		// Stores the display size in pixels as decimal strings for sendDeviceMes, for example 720
		// and 1280.
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		width = new StringBuilder().append(mDisplayMetrics.widthPixels).toString();
		height = new StringBuilder().append(mDisplayMetrics.heightPixels).toString();
	}

	// 返回 "4" 表示平板，"3" 表示手机，无法判断时返回 ""
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private String isTabletDevice() {
		// Below API 11 the empty default is returned. From 11 on, isLayoutSizeAtLeast is called
		// through reflection with SCREENLAYOUT_SIZE_XLARGE, and any reflection failure also
		// returns the empty string.
		String s = "";
		if (android.os.Build.VERSION.SDK_INT >= 11) { // only 3.0 and up
			Configuration con = getResources().getConfiguration();
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				System.err.println("pad");
				if (r) {
					s = "4";
				} else {
					s = "3";
				}
			} catch (Exception x) {
				x.printStackTrace();
				System.err.println("not pad");
				return "";
			}
		}
		return s;
	}

	public String getDeviceId_2() {
		// Reads the telephony device id and turns null into an empty string.
		String deviceId = "";

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = mTelephonyMgr.getDeviceId();

		if (deviceId == null) {
			deviceId = "";
		}

		return deviceId;
	}

	public static String md5s(String s) {
		// Hex MD5 of the string. Each char is cut to its low eight bits before hashing, so only
		// Latin-1 text hashes as its bytes. Each digest byte becomes two lowercase hex digits,
		// 0x0a giving "0a", for 32 characters in all, and an empty string is returned when MD5 is
		// unavailable.
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = s.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = m.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * Posts device details as a form and returns the response body on HTTP 200, or an empty string
	 * on any other status or an error.
	 */
	private String sendDeviceMes() {// API 是手机系统版本 device设备是否平板
									// device_id；device_id作为唯一识别值。

		String URL = "http://stat.vendor.example/device.php";
		HttpPost NewsContentRequest = new HttpPost(URL);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The major and minor OS digits are single characters of the release string: 4.4.2 gives 4
		// and 4, 5.0 gives 5 and 0, and a two-character release such as 10 gives 1 and an empty
		// minor.
		String l_osver = mobile_API.substring(0, 1);
		String s_osver = mobile_API.length() > 2 ? mobile_API.substring(2, 3) : "";
		// 接收参数设置
		String key = C_VER + device + l_osver + s_osver + height + width;
		String tempStr = md5s(key);

		params.add(new BasicNameValuePair("type", "mobile"));
		params.add(new BasicNameValuePair("device", device));// 版本类型
		params.add(new BasicNameValuePair("l_osver", l_osver));// android版本
		params.add(new BasicNameValuePair("s_osver", s_osver));// android子版本
		params.add(new BasicNameValuePair("c_ver", C_VER));// 手机客户端版本
		params.add(new BasicNameValuePair("width", width));// 宽度
		params.add(new BasicNameValuePair("height", height));// 高度
		params.add(new BasicNameValuePair("device_id", device_id));// 设备id
		params.add(new BasicNameValuePair("key", tempStr));// md5
		params.add(new BasicNameValuePair("api", "2"));// 上传方式为 2 :android
		try {
			// 发出HTTP request
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);

			// 取得HTTP response
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);

			// 若狀態碼為200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// 取出回應字串
				String s = EntityUtils.toString(httpResponse.getEntity());
				if (s != null) {
					return s;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	/**
	 * Custom modal message box that Back cannot dismiss; tapping the online_back area cancels it.
	 */
	@SuppressLint("ResourceAsColor")
	public void dialog(String message) {

		final AlertDialog dialog = new AlertDialog.Builder(login.this).create();
		dialog.setCancelable(false);// 表示不能系统返回键
		// The window is changed only after show(), so the layout set below replaces the one the
		// alert installs when it first shows.
		dialog.show();

		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams lp = window.getAttributes();

		// 获取屏幕的高宽
		WindowManager manager = this.getWindowManager();
		Display display = manager.getDefaultDisplay();

		// Both sides are 70% of the screen width, giving a square box: a 1080-pixel-wide screen
		// gives 756 by 756, and with density 3 the vertical offset is 45 pixels.
		lp.width = (int) (display.getWidth() * 0.7);
		lp.height = (int) (display.getWidth() * 0.7);

		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();

		lp.x = 0;
		lp.y = (int) (15 * dm.density);

		window.setAttributes(lp);

		window.setContentView(R.layout.online_dialog);

		RelativeLayout onlineBack = (RelativeLayout) window.findViewById(R.id.online_back);
		TextView textView2 = (TextView) window.findViewById(R.id.textView2);
		textView2.setText(message);

		onlineBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.cancel();
			}
		});

	}

	/**
	 * Runs LoginCheck off the main thread, then maps its status string to the next step on the
	 * main thread, cancelling the progress dialog first.
	 */
	private class LoginThread extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String LoginStatus = "";
			// When EventReceiver.isNetworkUnavailable() returns true, status "2" is produced
			// without any request.
			if (EventReceiver.isNetworkUnavailable()) {
				LoginStatus = "2";
			} else {
				LoginStatus = LoginCheck();
				System.out.println(LoginStatus + "/////////////////////////////////////////////");
			}
			return LoginStatus;

		}

		@Override
		protected void onPostExecute(String result) {

			mpDialog.cancel();
			if (result.equals("1")) {
				// has_newversion is "true" only when the reply said so; the update prompt then
				// shows and its buttons decide whether to continue.
				if (has_newversion.equals("true")) {// 有新版本时提示升级
					showDialog(DIALOG_UPDATE_ID);
				} else {
					// Save order matters: WriteConfig stores the form, saveuser copies the parsed
					// reply, and only then does the next screen start and this one finish.
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent = new Intent();
					intent.setClass(login.this, ispirittab.class);
					startActivity(intent);
					finish();
				}
			} else if (result.equals("2")) {
				addresserr();
			} else if (result.equals("0")) {
				loginerroralert();// 登录失败请重新登录
			} else if (result.equals("3")) {
				showDialog(DIALOG_WEBVERSION_LOWER_ID);// 版本低提醒
			} else if (result.equals("4")) {
				showDialog(DIALOG_LOCALVERSION_LOWER_ID);// 版本低提醒
			} else if (result.equals("5")) {
				dialog(getString(R.string.wrongversion_message));
			} else {
				// Any other status string from the server is shown word for word.
				erroralert(result);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Gathers the device id and uploads device data in the background. When it ends, whatever the
	 * result, it stamps last_time, which lets ReadConfig skip the upload for the next seven days.
	 */
	private class sendDeviceTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Reads the device id on the worker thread and keeps it in the field that
			// sendDeviceMes puts in the form.
			device_id = getDeviceId_2();

			String result = sendDeviceMes();// API 是手机系统版本 device设备是否平板 device_id；device_id作为唯一识别值。

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			Shared.edit().putString("last_time", String.valueOf(System.currentTimeMillis())).commit();
		}
	}

	public void networkRegister() {
		// Keeps the receiver in the static field and registers it for connectivity changes with
		// this activity as the context; onDestroy undoes this.
		connectionReceiver = new EventReceiver(getApplicationContext());
		intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, intentFilter);
		Log.d("login", "networkRegister() == 注册network广播");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters once and nulls the static field so a later call skips the step; an
		// IllegalArgumentException from a receiver that is not registered is only logged.
		try {
			if (connectionReceiver != null) {
				Log.d("logout", "unregisterReceiver == 注消network广播");
				unregisterReceiver(connectionReceiver);
				connectionReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			Log.d("logout", "unregisterReceiver == 未注册广播");
		}

	}
}
