package com.td.ispirit2015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.practice.MyRecord;
import com.td.adapter.AppAdapter;
import com.td.cs.CSActivity;
import com.td.lib.BaseActivity;
import com.td.lib.Compare_Time;
import com.td.lib.EventReceiver;
import com.td.lib.PageControlView;
import com.td.lib.PreferenceHelper;
import com.td.lib.ScrollLayout;
import com.td.lib.ServiceAPI;
import com.td.list.calendarlist;
import com.td.list.contactlist;
import com.td.list.diarylist;
import com.td.list.NewFileList;
import com.td.list.hrlist;
import com.td.list.managementCenter;
import com.td.list.newslist;
import com.td.list.noteslist;
import com.td.list.notifylist;
import com.td.list.publicfilelist;
import com.td.list.smslist;
import com.td.list.tel_nosearch;
import com.td.community.CommunityActivity;
import com.td.list.work_flowlist;
import com.td.utils.ImageAsyncLoader;
import com.td.view.CustomView;
import com.td.view.ReportPortalView;
import com.td.view.weatherview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class siximage extends BaseActivity {
	private ScrollLayout mScrollLayout;
	private String Psession;
	private static final int EXIT_DIALOG = 1;
	private String my_app_list;
	private String myoa_appstore;
	private AppAdapter myadapter1;

	private String components;

	private SharedPreferences Shared;
	private String OaUrl;
	private String weburl;
	private String[] gridtext;
	public MyHandler myHandler;
	private ProgressBar mProgressBar;
	private LinearLayout mProgress_ll;
	private PageControlView pageControl; // 页面pagecontrol
	private DataLoading dataLoad;
	public int n = 0;
	private Button smsbtn; // 主界面导航查看短消息按钮

	private SharedPreferences shared_kill;
	private boolean flag;
	private String foot_end_time;

	private String app_title;

	private TextView title;

	ServiceAPI serviceAPI;

	private String secure_key;

	private class Getlist extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... param) {
			try {
				InitGrid();
				// CheckNew is started only after InitGrid has filled lstImageItem and the int*
				// positions, because GetNewPush writes into those entries.
				new CheckNew().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The handler is created in onPostExecute, so it binds to the main thread's looper.
			// The grid views it builds must be touched only on that thread.
			myHandler = new MyHandler(siximage.this, 1);
			MyThread m = new MyThread();
			// The thread only posts "1" back to myHandler. The grid is therefore built in a later
			// main-loop pass rather than inside onPostExecute.
			new Thread(m).start();
			super.onPostExecute(result);
		}
	}

	class MyHandler extends Handler {
		private siximage mContext;

		public MyHandler(Context conn, int defaultWhat) {
			mContext = ((siximage) conn);
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String rmsg = msg.getData().getString("rmsg");
			// Only "1" triggers the build. This adds one GridView per page to mScrollLayout, so
			// running it twice would duplicate every page.
			if ("1".equals(rmsg)) {
				int pageNo = login_func_strs.length;
				for (int i = 0; i < pageNo; i++) {
					if (i == 0) {
						GridView gridview = new GridView(mContext);
						// Only the first page's adapter is kept in myadapter1, and it is the only
						// one CheckNew refreshes after a badge update.
						myadapter1 = new AppAdapter(mContext, lstImageItems.get(i), i);
						myadapter1.setGridtext(gridtext);
						gridview.setAdapter(myadapter1);
						gridview.setNumColumns(3);
						gridview.setOnItemClickListener(listener);
						gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
						gridview.setBackgroundColor(Color.TRANSPARENT);
						mScrollLayout.addView(gridview);
					} else {
						GridView gridview = new GridView(mContext);
						AppAdapter myadapter = new AppAdapter(mContext, lstImageItems.get(i), i);
						myadapter.setGridtext(gridtext);
						gridview.setAdapter(myadapter);
						gridview.setNumColumns(3);
						gridview.setOnItemClickListener(listener);
						gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
						gridview.setBackgroundColor(Color.TRANSPARENT);
						mScrollLayout.addView(gridview);
					}
				}
				/**
				 * 设置page view
				 */
				pageControl = (PageControlView) findViewById(R.id.pageControl);
				pageControl.bindScrollViewGroup(mScrollLayout);
				// dataLoad is created at the end of onCreate, before this message can arrive.
				// Binding here records the page count only after all pages have been added.
				dataLoad.bindScrollViewGroup(mScrollLayout);
				mProgress_ll.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 页面数据加载
	 */

	class DataLoading {

		private int count;

		public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {
			// count is the child count at bind time, so any page added later is not reflected in
			// it.
			this.count = scrollViewGroup.getChildCount();

			scrollViewGroup.setOnScreenChangeListenerDataLoad(new ScrollLayout.OnScreenChangeListenerDataLoad() {

				@Override
				public void onScreenChange(int currentIndex) {
					generatePageControl(currentIndex);

				}

			});

		}

		private void generatePageControl(int currentIndex) {

		}

	}

	class MyThread implements Runnable {
		@Override
		public void run() {
			String msglist = "1";
			Message msg = new Message();
			Bundle b = new Bundle();// 存放数据
			b.putString("rmsg", msglist);
			msg.setData(b);
			myHandler.sendMessage(msg);

		}

	}

	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>(); // 存放文字、图片信息
	ArrayList<ArrayList<HashMap<String, Object>>> lstImageItems = new ArrayList<ArrayList<HashMap<String, Object>>>();

	private String[] login_func_strs;
	private int intemail = 99;
	private int intnotify = 99;
	private int intnews = 99;
	private int intworkflow = 99;
	private int intcalendar = 99;

	private String CheckNewUrl;
	private String UID;

	private String last_update;

	public siximage() {

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siximage);
		gridtext = getResources().getStringArray(R.array.gridtexts);
		shared_kill = siximage.this.getSharedPreferences("state", 0);
		Shared = this.getSharedPreferences("login", 0);
		OaUrl = (Shared.getString("OaUrl", ""));

		weburl = getString(R.string.LOGIN_UID);
		myoa_appstore = Shared.getString("myoa_appstore", "");
		my_app_list = Shared.getString("my_app_list", "");
		components = Shared.getString("components", "");
		UID = Shared.getString("UID", "");
		secure_key = Shared.getString("secure_key", "");
		app_title = Shared.getString("app_title", "");
		Psession = Shared.getString("Psession", "");
		getKill_state();

		serviceAPI = new ServiceAPI(Psession, OaUrl);
		smsbtn = (Button) findViewById(R.id.smsbtn);
		if (PreferenceHelper.getTheme(getApplicationContext()) == R.style.AppTheme_White) {
			smsbtn.setBackgroundResource(R.drawable.smsbtn_white);
		} else {
			smsbtn.setBackgroundResource(R.drawable.smsbtn);
		}
		if (secure_key.equals("1")) {
			// With secure_key "1", the last 6 characters of the stored password are cut off and
			// written back, once per login session. Example: "abcdefgh" becomes "ab". A password of
			// 6 characters or fewer is left unchanged.
			String password = Shared.getString("password", null);
			if (password != null && password.length() > 6
					&& !Psession.equals(Shared.getString("password_cut_session", null))) {
				password = password.substring(0, password.length() - 6);
				Shared.edit().putString("password", password).putString("password_cut_session", Psession).commit();
			}
		}

		Intent pushintent = new Intent(this, PushServer.class);
		// The push service is stopped before being started so that it restarts with the current
		// login state.
		this.stopService(pushintent);
		this.startService(pushintent);

		Intent onlinetask = new Intent(this, useronlientask.class);

		startService(onlinetask);

		last_update = (Shared.getString("last_update", "INIT"));
		CheckNewUrl = OaUrl + getString(R.string.check_new_url);

		title = (TextView) findViewById(R.id.textView1);
		title.setText(app_title);

		// 应用模块
		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		new Getlist().execute();
		dataLoad = new DataLoading();
	}

	public void InitGrid() {
		showProgress();
		// The bar's maximum counts comma-separated ids across the whole string, and the '|' page
		// separators add none. Example: "a,b|c" gives 2 here, while the loop below loads 3 items.
		int max = my_app_list.split(",").length;
		mProgressBar.setMax(max);
		mProgressBar.setProgress(0);
		int progress = 1;
		// Each '|'-separated segment becomes one grid page. An empty my_app_list still yields one
		// page holding a single id "", which the JSON lookup rejects.
		login_func_strs = my_app_list.split("\\|");
		for (int i = 0; i < login_func_strs.length; i++) {
			String[] ss = login_func_strs[i].split(",");
			int j;
			for (j = 0; j < ss.length; j++) {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// myoa_appstore is parsed again for every id. An id missing from it, or a
					// malformed store, throws JSONException, which skips only that item, so the
					// page ends up shorter.
					JSONObject myJsonObject = new JSONObject(myoa_appstore);
					JSONObject obj = myJsonObject.getJSONObject(ss[j]);
					String temp = ss[j];
					String APP_ID = obj.getString("APP_ID");
					String APP_NAME = obj.getString("APP_NAME");
					String APP_ICON = obj.getString("APP_ICON");
					String APP_TYPE = obj.getString("APP_TYPE");
					String APP_URL = obj.getString("APP_URL");

					// This blocking icon download runs on the AsyncTask worker thread. The session
					// is appended so the server accepts the request.
					Bitmap image = ImageAsyncLoader.loadImageBitFromUrl(getApplicationContext(), OaUrl + APP_ICON + "&P=" + Psession);
					map.put("APP_IMAGE", image);
					map.put("APP_ID", APP_ID);
					map.put("APP_NAME", APP_NAME);
					map.put("APP_ICON", APP_ICON);
					map.put("APP_TYPE", APP_TYPE);
					map.put("APP_URL", APP_URL);
					map.put("temp", temp);
					map.put("PushNum", "0");
					lstImageItem.add(map);
					// The int* fields record positions in lstImageItem, and GetNewPush later uses
					// them to set badge counts. A module that is never listed keeps the 99
					// default, and a later push for it would index past the list.
					if (ss[j].equals("email")) {
						intemail = lstImageItem.size() - 1;
					} else if (ss[j].equals("news")) {
						intnews = lstImageItem.size() - 1;
					} else if (ss[j].equals("calendar")) {
						intcalendar = lstImageItem.size() - 1;
					} else if (ss[j].equals("notify")) {
						intnotify = lstImageItem.size() - 1;
					} else if (ss[j].equals("workflow")) {
						intworkflow = lstImageItem.size() - 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// progress starts at 1 and is raised before it is shown, so the first item already
				// shows 2. The value is kept below max, so the bar never reaches full.
				progress++;
				if (progress < max) {
					mProgressBar.setProgress(progress);
				}
			}
			// Blank entries pad each page to 9 cells, a 3x3 grid. A page with more than 9 ids gets
			// no padding.
			for (j = 0; j < 9 - ss.length; j++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("APP_IMAGE", null);
				map.put("APP_ID", "");
				map.put("APP_NAME", "");
				map.put("APP_ICON", "");
				map.put("APP_TYPE", "");
				map.put("APP_URL", "");
				map.put("temp", "");
				map.put("PushNum", "0");
				lstImageItem.add(map);
			}
			// Every page is added as the same lstImageItem instance, and items keep accumulating
			// across pages. lstImageItems.get(i) therefore returns the full list for every i, and
			// the index i passed to AppAdapter is what tells the pages apart.
			lstImageItems.add(lstImageItem);
		}
	}

	/**
	 * 显示进度条和进度
	 */
	private void showProgress() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress_horizontal_color);
		mProgress_ll = (LinearLayout) findViewById(R.id.progress_ll);
		mProgressBar.setProgress(0);
		mProgressBar.setIndeterminate(false);

	}

	public void getKill_state() {

		flag = shared_kill.getBoolean("state_flag", false);
		foot_end_time = shared_kill.getString("end_time", "");

		if (flag) {
			// end_time is parsed as an absolute time. A positive remaining delay restarts the
			// location service for that many whole seconds. Example: 90500 ms gives 90.
			long foot_end_time_delay = Compare_Time.parseTimeToLong2(foot_end_time) - Compare_Time.getLongSystemTime();

			if (foot_end_time_delay > 0) {
				getAlarmManager((int) (foot_end_time_delay / 1000));

				SharedPreferences.Editor editor_thirty = shared_kill.edit();
				editor_thirty.putBoolean("state_flag", flag);
				editor_thirty.commit();

			} else {
				// An end time that has already passed clears the flag, so the location service is
				// not restarted on later launches.
				SharedPreferences.Editor editor_thirty = shared_kill.edit();
				editor_thirty.putBoolean("state_flag", false);
				editor_thirty.commit();
			}
		}

	}

	/**
	 * 跟踪定位服务启动
	 */
	public void getAlarmManager(int s) {
		Intent intent = new Intent(siximage.this, LocationService.class);
		intent.putExtra("time", s);
		startService(intent);
	}

	/**
	 * module is sent as the MODULES field. The server's last_update is saved so the next call asks
	 * only for changes since then.
	 */
	public void GetNewPush(String module) {
		HttpPost NewsContentRequest = new HttpPost(CheckNewUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("UID", UID));
		params.add(new BasicNameValuePair("LAST_UPDATE", last_update));
		params.add(new BasicNameValuePair("MODULES", module));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpResponse httpResponse = new DefaultHttpClient().execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 把返回的数据转化成字符串
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONObject checknewjson = new JSONObject(result);
				last_update = checknewjson.getString("last_update");
				Shared.edit().putString("last_update", last_update).commit();
				JSONArray check = checknewjson.getJSONArray("module");
				// Only the first element of "module" is read. An empty array throws, and the outer
				// catch drops the whole update, although last_update has already been saved by
				// then.
				JSONObject checknew = check.getJSONObject(0);
				HashMap<String, Object> map = new HashMap<String, Object>();

				@SuppressWarnings("unchecked")
				Iterator<String> iter = checknew.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					map.put(key, checknew.get(key));
				}

				if (map.containsKey("email")) {
					// The old count is replaced by the server value for the tile at the remembered
					// position. This relies on InitGrid having run first.
					lstImageItem.get(intemail).remove("PushNum");
					lstImageItem.get(intemail).put("PushNum", map.get("email"));

				}

				if (map.containsKey("news")) {
					lstImageItem.get(intnews).remove("PushNum");
					lstImageItem.get(intnews).put("PushNum", map.get("news"));

				}
				if (map.containsKey("calendar")) {
					lstImageItem.get(intcalendar).remove("PushNum");
					lstImageItem.get(intcalendar).put("PushNum", map.get("calendar"));

				}
				if (map.containsKey("notify")) {
					lstImageItem.get(intnotify).remove("PushNum");
					lstImageItem.get(intnotify).put("PushNum", map.get("notify"));

				}
				if (map.containsKey("workflow")) {
					lstImageItem.get(intworkflow).remove("PushNum");
					lstImageItem.get(intworkflow).put("PushNum", map.get("workflow"));

				}
				if (map.containsKey("message")) {
					Intent intent = new Intent();
					intent.setAction("messagepush");
					// The message count is not shown on a tile. It is broadcast as "messagepush"
					// for other receivers to handle.
					intent.putExtra("smsnum", (String) map.get("message"));
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private class CheckNew extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			// When there is no network no request is made, but onPostExecute still refreshes the
			// adapter.
			if (EventReceiver.isNetworkUnavailable()) {

			} else {

				GetNewPush("INIT");
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (myadapter1 != null) {
				myadapter1.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}

	private class DataReceiver extends BroadcastReceiver { // iSpirit消息接收器
		@Override
		public void onReceive(Context context, Intent intent) { // 接收到消息后的方法
			String smsnum = intent.getStringExtra("oadata");
			// Only "pushoa" broadcasts whose oadata starts with "n^" trigger a badge refresh. A
			// broadcast with no oadata extra makes smsnum null and throws here.
			if (smsnum.startsWith("n^")) {
				new CheckNew().execute();
			}

		}
	}

	DataReceiver dataReceiver;

	@Override
	protected void onStart() {
		// The receiver is registered in onStart and unregistered in onStop, so it listens only
		// while the activity is visible.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter(); // 新建IntentFilter对象
		filter.addAction("pushoa"); // 为IntentFilter添加action
		registerReceiver(dataReceiver, filter); // 注册消息接收器
		super.onStart();
	}

	@Override
	protected void onStop() {
		// 和registerReceiver()配对使用
		unregisterReceiver(dataReceiver);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		// The "SixImage" flag is set to 1 in the login prefs each time this screen resumes.
		Shared.edit().putInt("SixImage", 1).commit();
		new CheckNew().execute();
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// back事件处理
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent(siximage.this, exitdialog.class); // 显示为对话框
				startActivityForResult(intent, EXIT_DIALOG); // 显示对话框
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;

		}
		return ret;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 处理对话框返回的动作
		switch (requestCode) {
		case EXIT_DIALOG: {
			// data is read without a null check. Leaving the dialog without setting a result may
			// deliver null here.
			int exitcode = data.getIntExtra("exit", 0);
			if (exitcode == 1) {
				logoutasync lt = new logoutasync();
				// Logout is posted in the background while the activity finishes at once, so its
				// result is never read.
				lt.execute();
				finish(); // 退出系统
			}
		}
		}
	}

	/**
	 * Returns the response body on HTTP 200. Any other status, or any exception, returns null.
	 */
	public String logout() {
		String httpurl = OaUrl + weburl;
		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("P", Psession));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 把返回的数据转化成字符串
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class logoutasync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String result = logout();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		}

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void TurnToSms(View view) {
		Intent intent = new Intent(siximage.this, smslist.class);
		startActivity(intent);

	}

	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tiles are identified by the text in the view holder rather than by position, so
			// padding cells are recognised by their empty text.
			AppAdapter.ViewHolder holder = (AppAdapter.ViewHolder) view.getTag();
			String APP_NAME = (String) holder.itemText.getText();
			String APP_URL = (String) holder.itemText2.getText();
			String APP_ID = (String) holder.itemText0.getText();
			// A tile is handled if either its name or its URL is non-empty. Padding cells have
			// both empty, so clicks on them are ignored.
			if (APP_NAME == null || !APP_NAME.equals("") || APP_URL == null || !APP_URL.equals(""))// 如果长度为0
															// 代表该项为空
			{

				// APP_ID is compared with the gridtexts resource in array order. The array
				// therefore needs at least 18 entries, or a lookup past its end throws.
				if (APP_ID.equals(gridtext[0])) { // 内部短信
					Intent intent = new Intent(siximage.this, MainEmail.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[1])) { // 公告通知
					Intent intent = new Intent(siximage.this, notifylist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[2])) { // 新闻
					Intent intent = new Intent(siximage.this, newslist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[3])) { // 日历
					Intent intent = new Intent(siximage.this, calendarlist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[4])) { // 日程
					Intent intent = new Intent(siximage.this, diarylist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[5])) { // 工作流
					Intent intent = new Intent(siximage.this, work_flowlist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[6])) { // 个人文件
					Intent intent = new Intent(siximage.this, NewFileList.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[7])) { // 公共文件
					Intent intent = new Intent(siximage.this, publicfilelist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[8])) { // 通讯簿
					Intent intent = new Intent(siximage.this, contactlist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[9])) { // 电子号码簿
					Intent intent = new Intent(siximage.this, tel_nosearch.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[10])) {
					Intent intent = new Intent(siximage.this, hrlist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[11])) {
					Intent intent = new Intent(siximage.this, weatherview.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[12])) {
					Intent intent = new Intent(siximage.this, noteslist.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[13])) {
					Intent intent = new Intent(siximage.this, managementCenter.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[14])) {
					Intent intent = new Intent(siximage.this, ReportPortalView.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[15])) {
					Intent intent = new Intent(siximage.this, CommunityActivity.class);
					startActivity(intent);
				} else if (APP_ID.equals(gridtext[16])) {
					// This module opens only if the "components" preference contains
					// "attend_mobile". Otherwise the no_buy message is shown.
					if (!TextUtils.isEmpty(components) && components.contains("attend_mobile")) {
						Intent intent = new Intent(siximage.this, MyRecord.class);
						startActivity(intent);
					} else {
						Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
					}

				} else if (APP_ID.equals(gridtext[17])) {
					if (!TextUtils.isEmpty(components) && components.contains("csscan")) {
						Intent intent = new Intent(siximage.this, CSActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
					}

				} else { // 其他应用
					if (APP_URL.contains("@workflow::add")) { // 批量新建工作流
						// The id is the text after the last ':' in the URL. Example:
						// "@workflow::add:12" gives "12".
						String add_flow_id = APP_URL.substring(APP_URL.lastIndexOf(":") + 1);
						Intent intent = new Intent(siximage.this, new_workflow.class);
						intent.putExtra("add_flow_id", add_flow_id);
						intent.putExtra("title", APP_NAME);
						intent.putExtra("isFromSiglgList", true);
						startActivity(intent);
					} else if (APP_URL.contains("@workflow::list")) { // 列表
						String list_flow_id = APP_URL.substring(APP_URL.lastIndexOf(":") + 1);
						Intent intent = new Intent(siximage.this, work_flowlist.class);
						intent.putExtra("list_flow_id", list_flow_id);
						intent.putExtra("title", APP_NAME);
						intent.putExtra("isFromSiglgList", true);
						startActivity(intent);
					} else if (APP_URL.contains("@public_file::")) { // 公共文件
						Intent intent = new Intent(siximage.this, publicfilelist.class);
						String tr_q_id = APP_URL.substring(APP_URL.lastIndexOf(":") + 1);
						intent.putExtra("tr_q_id", tr_q_id);
						intent.putExtra("isFromSiglgList", true);
						intent.putExtra("appname", APP_NAME);
						startActivity(intent);
					} else {
						Intent intent = new Intent(siximage.this, CustomView.class);
						intent.putExtra("url", APP_URL);
						intent.putExtra("appname", APP_NAME);
						startActivity(intent);
					}

				}
			}
		}
	};

}
