/*
 * Shows the user's message conversations as a pull-to-refresh list, backed by a per-user SQLite
 * cache and refreshed from the OA server. onCreate reads the login preferences, registers a
 * receiver for "pushmsg_list" broadcasts, and shows cached rows through GetCachelist and InitList.
 * A one-shot timer then posts to a main-thread handler, which starts Getlist. Getlist's background
 * step (getJSONArray) posts to the server and writes each returned conversation into
 * messagelist_table and the update time into message_time; its main-thread step merges the batch
 * into the static mListItems that MyListAdapter reads. Tapping a row marks it read in memory and
 * in the database, then opens messageview; the database and cursor fields are shared by every
 * helper method.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.td.ispirit2015.R;
import com.td.ispirit2015.exitdialog;
import com.td.lib.ActivityCallBridge;
import com.td.lib.Compare_Time;
import com.td.lib.DataBaseHelper;
import com.td.lib.EventReceiver;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.utils.ImageAsyncLoader;
import com.td.view.messageview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the anonymous Handler subclass that onCreate creates to carry
 * timer ticks onto the main thread.
 */
@SuppressLint("HandlerLeak")
public class messagelist extends Activity {

	/**
	 * Database helper built from the logged-in UID, so each user gets separate messagelist_table
	 * and message_time data.
	 */
	private DataBaseHelper mDatabaseHelper;
	/**
	 * Rows the adapter renders, newest first; each entry is a map with the string keys q_id,
	 * read_flag, q_name, send_time, avatar, content, unread_num, online, isfromme, msg_cate and
	 * send_timestamps. It is static, so every instance of this activity shares it.
	 */
	static private LinkedList<Map<String, Object>> mListItems;
	/**
	 * Latest server batch; Getlist writes it on its background thread and reads it back in
	 * onPostExecute.
	 */
	static private LinkedList<Map<String, Object>> mListItems1;

	private ListView actualListView;
	/**
	 * update_time is the server time that row send times are formatted against, and last_update is
	 * the cursor that GetNewPush sends and then replaces from each response.
	 */
	private String weburl, OaUrl, Psession, Uid, update_time, last_update;
	/**
	 * Key of this screen's row in the message_time table.
	 */
	private String cate = "messagelist";
	private SharedPreferences Shared;
	private PullToRefreshListView mlistview;
	/**
	 * Empty-state layout, shown in place of the list when there are no conversations.
	 */
	private LinearLayout datanull;
	/**
	 * Caches one row's child views; getView stores it as the row's tag, and ClickEvent reads it
	 * back from the tapped view.
	 */
	public final class ViewHolder {
		public TextView read_flagText;
		public TextView q_nameText;
		public TextView contentText;
		public TextView send_timeText;
		public TextView q_idText;
		public TextView unread_numText;
		public TextView click_count;
		public TextView msg_cateText;
		public ImageView avatar;
		public ImageView attachView;
	}

	/**
	 * Shared database handles; each method that uses them opens and closes them within the same
	 * call, so none stays open between calls.
	 */
	private Cursor mCursor = null;
	private SQLiteDatabase mDbRead, mDbWrite;
	private Timer timer;
	private Handler handler;
	private MyListAdapter adapter;
	/**
	 * Becomes true after the first Getlist completes; onResume refreshes only after that, so the
	 * first resume does not duplicate the timer-driven initial load.
	 */
	private boolean has_already_load = false;
	/**
	 * Shared by getView and ClickEvent; it always points at whichever row was bound or clicked
	 * last.
	 */
	private ViewHolder holder = null;
	DataReceiver dataReceiver;
	private int theme;
	private ActivityCallBridge mBridge;
	/**
	 * Request code for the exit dialog; the parent activity starts that dialog, and its result is
	 * handled in handleActivityResult.
	 */
	private static final int EXIT_DIALOG = Menu.FIRST + 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_message);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		mDatabaseHelper = DataBaseHelper.getInstance(
				getApplicationContext(), Uid);
		// Getting the preferences first is required, because the helper and both URLs below are
		// built from the stored OaUrl, Psession and UID values.
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), Uid);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		// 广播接收者，用来接收新消息推送
		dataReceiver = new DataReceiver();
		// 动态注册广播接收者
		IntentFilter filter = new IntentFilter();
		// 过滤条件
		filter.addAction("pushmsg_list");
		// Each matching broadcast reaches DataReceiver, which starts a list refresh and a
		// new-message check.
		registerReceiver(dataReceiver, filter);

		mlistview = (PullToRefreshListView) findViewById(R.id.messagelist);
		actualListView = mlistview.getRefreshableView();
		// A pull gesture starts the same Getlist refresh, and Getlist calls onRefreshComplete when
		// it finishes, whether or not it succeeded.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new Getlist().execute();
			}
		});
		// 获取存储的上次刷新时间
		get_updatetime(cate);

		// 第一次加载
		new GetCachelist().execute();

		// A TimerTask runs on the timer's own thread, so it only posts message 1; the handler then
		// starts Getlist on the main thread, where AsyncTask.execute must be called.
		timer = new Timer();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					new Getlist().execute();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// Fires once, one second after creation, which gives the cached list time to appear before
		// the network refresh.
		timer.schedule(task, 1000);
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The theme is read before any row is bound, because GetCachelist's onPostExecute is
		// queued on the main thread and cannot run until onCreate has returned.
		theme = PreferenceHelper.getTheme(getApplicationContext());
	}

	/**
	 * Created when the activity is constructed, but it only runs after onCreate has assigned
	 * handler, so the handler is never null when the task fires.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	// 解析json数据
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		// Sends P, ATYPE=refreshList and A=loadList with 10-second connect and read timeouts. Any
		// exception or a non-200 status is caught and yields the list built so far, which may be
		// empty; an empty result makes Getlist report NONEWDATA.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONObject jsonobject = new JSONObject(result);
				// The server's update_time becomes the reference that getView uses to format every
				// row's send time.
				update_time = jsonobject.getString("update_time");
				// delete_duplicate_time removes any existing row for this cate and returns false
				// in every case, so the insert below always runs and message_time keeps one row
				// per cate.
				boolean has_updatetime = delete_duplicate_time(cate);
				if (!has_updatetime) {
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("update_time", update_time);
					values.put("cate", cate);
					mDbWrite.insert("message_time", null, values);
					mDbWrite.close();
				}
				// 返回json的数组
				String jsonstr = jsonobject.getString("data");
				// The server sends the string NONEWDATA in place of an array when nothing changed,
				// and that returns an empty list.
				if (jsonstr.equals("NONEWDATA")) {
					return list;
				} else {
					JSONArray json = new JSONArray(jsonstr);
					// If any item lacks one of these keys, getString throws and the catch below
					// returns the items already added; those items have already been written to
					// the database.
					for (int j = 0; j < json.length(); j++) {
						JSONObject item2 = json.getJSONObject(j);

						String q_id = item2.getString("q_id");
						String read_flag = item2.getString("read_flag");
						String q_name = item2.getString("q_name");
						String send_time = item2.getString("send_time");
						String avatar = item2.getString("avatar");
						String content = item2.getString("content");
						String unread_num = item2.getString("unread_num");
						String online = item2.getString("online");
						String isfromme = item2.getString("isfromme");
						String msg_cate = item2.getString("msg_cate");
						String send_timestamps = item2
								.getString("send_timestamps");

						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("q_id", q_id);
						map2.put("read_flag", read_flag);
						map2.put("q_name", q_name);
						map2.put("send_time", send_time);
						map2.put("avatar", avatar);
						map2.put("content", content);
						map2.put("unread_num", unread_num);
						map2.put("online", online);
						map2.put("isfromme", isfromme);
						map2.put("msg_cate", msg_cate);
						map2.put("send_timestamps", send_timestamps);
						list.add(map2);
						// delete_duplicate_data deletes any stored row with this q_id and always
						// returns false, so each conversation keeps exactly one row, holding its
						// latest data.
						boolean has_q = delete_duplicate_data(q_id);
						if (!has_q) {
							mDbWrite = mDatabaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("q_id", q_id);
							values.put("read_flag", read_flag);
							values.put("q_name", q_name);
							values.put("send_time", send_time);
							values.put("avatar", avatar);
							values.put("content", content);
							values.put("unread_num", unread_num);
							values.put("online", online);
							values.put("isfromme", isfromme);
							values.put("msg_cate", msg_cate);
							values.put("send_timestamps", send_timestamps);
							mDbWrite.insert("messagelist_table", null, values);
							mDbWrite.close();
						}
					}
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 增量刷新和历史刷新的数据比对
	 * 
	 * @param list
	 */
	public void contrastList(LinkedList<Map<String, Object>> list) {
		// Moves each incoming conversation to the front, replacing any existing entry with the
		// same q_id. For example, [A,B,C] merged with [B',D] becomes [B',A,C] after B' and
		// [D,B',A,C] after D, so the last item of the batch ends up first. Getlist then calls
		// InitArray, which rebuilds the list from the database in send_timestamps order.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			String q_id_new = (String) map.get("q_id");
			boolean from_new_user = true;
			for (int j = 0; j < mListItems.size(); j++) {
				String q_id_old = (String) mListItems.get(j).get("q_id");
				if (q_id_new.equals(q_id_old)) {
					from_new_user = false;
					mListItems.remove(j);
					mListItems.addFirst(map);
				}
			}
			if (from_new_user) {
				mListItems.addFirst(map);
			}
		}
	}

	/**
	 * Copies the whole stream in 1024-byte chunks until read returns -1, closes both streams, and
	 * returns the collected bytes.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}

	public void OnBackToMain(View v) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Writes 0 to the SixImage preference on every resume.
		Shared.edit().putInt("SixImage", 0).commit();
		// Only later resumes refresh here; the first load comes from the timer in onCreate.
		if (has_already_load) {
			new Getlist().execute();
			new CheckNew().execute();
		}
		super.onResume();
	}

	/*
	 * 实现弹出退出对话框功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (repeat count 0) opens exitdialog through the parent activity and
		// returns true, which consumes the key so the default back handling does not run. All
		// other keys fall through to the default handling.
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(messagelist.this, exitdialog.class);
			getParent().startActivityForResult(intent, EXIT_DIALOG);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/*
	 * 退出程序，销毁程序
	 */
	public void handleActivityResult(int requestCode, int resultCode,
									 Intent intent) {
		// Only result code 1 carrying exit=1 logs out, stops the SDK in logoutasync and finishes;
		// any other result is ignored.
		if (resultCode == 1) {
			int exitcode = intent.getIntExtra("exit", 0);
			switch (exitcode) {
				case 1:
					new logoutasync().execute();
					finish();
					break;
			}
		}
	}

	public void logout() {
		// Posts only LOGIN_UID to the same endpoint the list uses and writes the response body to
		// the log. It is run off the main thread by logoutasync.
		String httpurl = OaUrl + weburl;
		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LOGIN_UID", Uid));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				Log.d("d", result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化ListView
	public void InitList() {
		// Loads every cached row, newest first, into a fresh mListItems. An adapter is attached
		// only when rows exist; otherwise the views stay as they are, and the first Getlist
		// creates the adapter and chooses between the list and the empty view.
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from messagelist_table order by send_timestamps desc ";
		mCursor = mDbRead.rawQuery(sql, null);
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
			map.put("read_flag",
					mCursor.getString(mCursor.getColumnIndex("read_flag")));
			map.put("q_name",
					mCursor.getString(mCursor.getColumnIndex("q_name")));
			map.put("send_time",
					mCursor.getString(mCursor.getColumnIndex("send_time")));
			String avatar = mCursor.getString(mCursor.getColumnIndex("avatar"));
			map.put("avatar", avatar);
			map.put("content",
					mCursor.getString(mCursor.getColumnIndex("content")));
			map.put("unread_num",
					mCursor.getString(mCursor.getColumnIndex("unread_num")));
			map.put("online",
					mCursor.getString(mCursor.getColumnIndex("online")));
			map.put("isfromme",
					mCursor.getString(mCursor.getColumnIndex("isfromme")));
			map.put("msg_cate",
					mCursor.getString(mCursor.getColumnIndex("msg_cate")));
			map.put("send_timestamps",
					mCursor.getString(mCursor.getColumnIndex("send_timestamps")));
			mListItems.add(map);
		}
		mCursor.close();
		mDbRead.close();
		if (mListItems.size() > 0) {
			try {
				adapter = new MyListAdapter(getApplicationContext());
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
				} else {
					actualListView.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The same database load as InitList without touching the adapter. Getlist calls it after
	 * contrastList so that the shown order matches send_timestamps order, and the adapter sees the
	 * new list object because it reads the static field on every call.
	 */
	public void InitArray() {
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from messagelist_table order by send_timestamps desc ";
		mCursor = mDbRead.rawQuery(sql, null);
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
			map.put("read_flag",
					mCursor.getString(mCursor.getColumnIndex("read_flag")));
			map.put("q_name",
					mCursor.getString(mCursor.getColumnIndex("q_name")));
			map.put("send_time",
					mCursor.getString(mCursor.getColumnIndex("send_time")));
			String avatar = mCursor.getString(mCursor.getColumnIndex("avatar"));
			map.put("avatar", avatar);
			map.put("content",
					mCursor.getString(mCursor.getColumnIndex("content")));
			map.put("unread_num",
					mCursor.getString(mCursor.getColumnIndex("unread_num")));
			map.put("online",
					mCursor.getString(mCursor.getColumnIndex("online")));
			map.put("isfromme",
					mCursor.getString(mCursor.getColumnIndex("isfromme")));
			map.put("msg_cate",
					mCursor.getString(mCursor.getColumnIndex("msg_cate")));
			map.put("send_timestamps",
					mCursor.getString(mCursor.getColumnIndex("send_timestamps")));
			mListItems.add(map);
		}
		mCursor.close();
		mDbRead.close();
	}


	/**
	 * 从数据库里获取上次刷新时间
	 * 
	 * @param cate
	 */
	public void get_updatetime(String cate) {
		// Keeps the update_time of the last matching row. If no row exists, update_time keeps its
		// previous value, which is null before any refresh has succeeded.
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from message_time where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[]{String.valueOf(cate)});
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("update_time",
					mCursor.getString(mCursor.getColumnIndex("update_time")));
			map.put("cate", mCursor.getString(mCursor.getColumnIndex("cate")));
			map.put("q_uid", mCursor.getString(mCursor.getColumnIndex("q_uid")));
			lists.add(map);
		}
		mCursor.close();
		mDbRead.close();
		for (int i = 0; i < lists.size(); i++) {
			update_time = lists.get(i).get("update_time").toString();
		}
	}

	/**
	 * @param q_id
	 * @return 删除重复数据，依据q_id删除，messagelist_table表
	 */
	public boolean delete_duplicate_data(String q_id) {
		// Deletes every row with this q_id when at least one exists. The method returns false
		// whether or not anything was deleted, so callers always insert afterwards.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql1 = "select * from messagelist_table order by send_timestamps desc ";
		Cursor cursor = dbRead.rawQuery(sql1, null);
		cursor.close();
		String sql = "select * from messagelist_table where q_id= ? ";
		cursor = dbRead.rawQuery(sql, new String[]{String.valueOf(q_id)});
		if (cursor.getCount() == 0) {
			dbRead.close();
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();

			dbWrite.delete("messagelist_table", "q_id=?",
					new String[]{String.valueOf(q_id)});
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		// 返回刷新标志
		return false;
	}

	/**
	 * @param cate
	 * @return 删除重复数据，依据cate删除 ，message_time表
	 */
	public boolean delete_duplicate_time(String cate) {
		// Same pattern as delete_duplicate_data, keyed on cate in message_time, and it likewise
		// returns false in every case.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from message_time where cate= ? ";
		Cursor cursor = dbRead.rawQuery(sql, new String[]{String.valueOf(cate)});
		if (cursor.getCount() == 0) {
			dbRead.close();
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();

			dbWrite.delete("message_time", "cate=?",
					new String[]{String.valueOf(cate)});
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		// 返回刷新标志
		return false;
	}

	/**
	 * Clears read_flag and unread_num to empty strings for this q_id. In getView, an empty
	 * unread_num hides the badge, and an empty read_flag is not "0", so the row is not
	 * highlighted. On IllegalStateException the method calls itself again with the same q_id, and
	 * in all other cases it returns true.
	 */
	public boolean update_unreadnum(String q_id) {
		mDbWrite = mDatabaseHelper.getWritableDatabase();
		String sql = "select * from messagelist_table where q_id= ? ";
		try {
			mCursor = mDbWrite.rawQuery(sql, new String[]{String.valueOf(q_id)});
			ContentValues values = new ContentValues();
			// 要更新的参数
			values.put("read_flag", "");
			values.put("unread_num", "");
			// 更新参数（表名称，values,条件语句）
			mDbWrite.update("messagelist_table", values, "q_id=?",
					new String[]{String.valueOf(q_id)});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			update_unreadnum(q_id);
		}
		mDbWrite.close();
		mCursor.close();
		return true;
	}

	public void GetNewPush(String module) {
		// Posts P, UID, LAST_UPDATE and MODULES, then saves the returned last_update both in the
		// field and in the preferences. If the first object of the "module" array has a "message"
		// key, it broadcasts "messagepush" with that value as smsnum. A non-string value there
		// throws ClassCastException, which is caught, so no broadcast is sent.
		String httpurl = OaUrl + getString(R.string.check_new_url);
		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("UID", Uid));
		params.add(new BasicNameValuePair("LAST_UPDATE", last_update));
		params.add(new BasicNameValuePair("MODULES", module));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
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
				JSONObject checknew = check.getJSONObject(0);
				HashMap<String, Object> map = new HashMap<String, Object>();
				Iterator<String> iter = checknew.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					map.put(key, checknew.get(key));
				}
				if (map.containsKey("message")) {
					Intent intent = new Intent();
					intent.setAction("messagepush");
					intent.putExtra("smsnum", (String) map.get("message"));
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The background step does no work; the task only defers InitList to a main-thread callback
	 * that runs after onCreate, and the database reads inside InitList still run on the main
	 * thread.
	 */
	private class GetCachelist extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			InitList();
			super.onPostExecute(result);
		}
	}

	private class Getlist extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			try {
				// The fetch also writes to the database before returning, so the rows are already
				// stored when onPostExecute runs InitArray.
				mListItems1 = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String result;
			// A non-empty batch reports OK, and an empty one reports NONEWDATA, including the case
			// where the request failed.
			if (mListItems1.size() != 0) {
				result = "OK";
			} else {
				result = "NONEWDATA";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result.equals("OK")) {
					// With rows already shown, the batch is merged and then the list is reloaded
					// from the database; with nothing shown, the batch is appended as-is in server
					// order.
					if (mListItems.size() > 0) {
						contrastList(mListItems1);
						InitArray();
					} else {
						mListItems.addAll(mListItems1);
					}
					// The first successful refresh creates the adapter if InitList did not, and it
					// also decides between the list and the empty view.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new MyListAdapter(getApplicationContext());
						if (mListItems.size() == 0) {
							actualListView.setVisibility(View.GONE);
							datanull.setVisibility(View.VISIBLE);
						} else {
							actualListView.setVisibility(View.VISIBLE);
							datanull.setVisibility(View.GONE);
							actualListView.setAdapter(adapter);
						}
					}
				} else {
					// A refresh with no new data shows the empty view only when nothing is listed;
					// existing rows stay on screen.
					if (mListItems.size() == 0) {
						actualListView.setVisibility(View.GONE);
						datanull.setVisibility(View.VISIBLE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// These steps run after every refresh, successful or not, so the pull indicator always
			// stops and later resumes are allowed to refresh.
			mBridge = ActivityCallBridge.getInstance();
			mBridge.invokeMethod();
			has_already_load = true;
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Every method reads the static mListItems on each call, so changes and replacements become
	 * visible after notifyDataSetChanged. Each item's id is its position.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated only when there is no recycled view; recycled rows reuse the
		 * ViewHolder from their tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.messageitem, null);
				holder = new ViewHolder();

				// The theme background set here is replaced on every bind by the read_flag branch
				// near the end of this method.
				if (theme == R.style.AppTheme_Black) {
					convertView.setBackgroundResource(R.drawable.item_background2);
				} else {
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.q_nameText = (TextView) convertView
						.findViewById(R.id.q_nameText);
				holder.contentText = (TextView) convertView
						.findViewById(R.id.contentText);
				holder.send_timeText = (TextView) convertView
						.findViewById(R.id.send_timeText);
				holder.q_idText = (TextView) convertView
						.findViewById(R.id.q_idText);

				holder.unread_numText = (TextView) convertView
						.findViewById(R.id.unread_numText);
				holder.read_flagText = (TextView) convertView
						.findViewById(R.id.read_flagText);
				holder.msg_cateText = (TextView) convertView
						.findViewById(R.id.msg_cateText);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.chatavatar);

				// 将holder绑定到convertView
				convertView.setTag(holder);
			} else {
				// 从convertView中获得holder
				holder = (ViewHolder) convertView.getTag();
			}
			holder.q_nameText
					.setText((String) ((Map) mListItems.get(position))
							.get("q_name"));
			String content = (String) ((Map) mListItems.get(position))
					.get("content");
			holder.contentText.setText(Html.fromHtml(content));
			// 发送时间的判断
			String send_time = (String) ((Map) mListItems.get(position))
					.get("send_timestamps");
			// Compare_Time.send_time_list takes the server update_time and this row's
			// send_timestamps to build the displayed time text.
			String str_send_time = Compare_Time.send_time_list(update_time,
					send_time);
			holder.send_timeText.setText(str_send_time);
			holder.msg_cateText.setText((String) ((Map) mListItems
					.get(position)).get("msg_cate"));
			holder.q_idText
					.setText((String) ((Map) mListItems.get(position))
							.get("q_id"));
			holder.unread_numText
					.setText((String) ((Map) mListItems.get(position))
							.get("unread_num"));
			holder.read_flagText
					.setText((String) ((Map) mListItems.get(position))
							.get("read_flag"));
			String read_flag = (String) ((Map) mListItems.get(position))
					.get("read_flag");

			// 加载图片
			String avatarurl = (String) ((Map) mListItems.get(position))
					.get("avatar");
			String unread_num = (String) ((Map) mListItems.get(position))
					.get("unread_num");
			// An empty unread_num, which is the state after a row is opened, hides the unread
			// badge.
			if (unread_num.length() > 0) {
				holder.unread_numText.setVisibility(View.VISIBLE);
			} else {
				holder.unread_numText.setVisibility(View.GONE);
			}
			// "0" 和 "1" 表示默认头像，其余为相对地址
			if (!avatarurl.equals("0") && !avatarurl.equals("1")) {
				// A server-relative address becomes absolute with the session added; for example,
				// avatar "u" becomes OaUrl + "u&P=" + Psession.
				avatarurl = OaUrl + avatarurl + "&P=" + Psession;
			}
			holder.avatar.setTag(avatarurl);
			if (avatarurl.equals("0")) {
				holder.avatar.setImageResource(R.drawable.avatar0);
			} else if (avatarurl.equals("1")) {
				holder.avatar.setImageResource(R.drawable.avatar1);
			} else {
				// The loader's return value is used immediately, and a null result falls back to
				// the avatar0 drawable.
				Drawable image = ImageAsyncLoader.loadImageFromUrl(
						messagelist.this, avatarurl);
				holder.avatar.setImageDrawable(image);
				if (image == null) {
					holder.avatar.setImageResource(R.drawable.avatar0);
				}
			}
			// Unread rows ("0") get a yellow rgb(251,221,85) background; every other row gets
			// item_background1, whatever the theme.
			if (read_flag.equals("0")) {
				convertView.setBackgroundColor(Color.rgb(251, 221, 85));
			} else {
				convertView
						.setBackgroundResource(R.drawable.item_background1);
			}
			return convertView;
		}
	}

	/**
	 * Runs the logout request off the main thread, then stops ShareSDK on the main thread once it
	 * returns.
	 */
	private class logoutasync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... voids) {
			logout();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ShareSDK.stopSDK(getApplicationContext());
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs a new-message check for the INIT module off the main thread, which may send a
	 * "messagepush" broadcast.
	 */
	private class CheckNew extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... voids) {
			GetNewPush("INIT");
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes only for payloads that start with "n^message", and only while
			// EventReceiver reports the network as available.
			String msgdata = intent.getStringExtra("msgdata");
			if (msgdata.startsWith("n^message")
					&& !EventReceiver.isNetworkUnavailable()){
				new Getlist().execute();
				new CheckNew().execute();
			}
		}

	}
	/**
	 * Handles a row tap: it marks the row read in memory and in the database, then opens the
	 * conversation.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Rows without a ViewHolder tag are ignored.
			holder = (ViewHolder) view.getTag();
			if (holder != null) {
				holder.q_idText = (TextView) view
						.findViewById(R.id.q_idText);
				holder.q_nameText = (TextView) view
						.findViewById(R.id.q_nameText);
				String avatar = (String) ((Map) mListItems.get(position))
						.get("avatar");
				// An unread entry is replaced by a copy with read_flag "1" and an empty
				// unread_num, so the redraw below drops both the highlight and the badge.
				if (((Map) mListItems.get(position)).get("read_flag").equals(
						"0")) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", ((Map) mListItems.get(position))
							.get("q_id"));
					map.put("q_name",
							((Map) mListItems.get(position)).get("q_name"));
					map.put("send_time",
							((Map) mListItems.get(position)).get("send_time"));
					map.put("avatar",
							((Map) mListItems.get(position)).get("avatar"));
					map.put("online",
							((Map) mListItems.get(position)).get("online"));
					map.put("content",
							((Map) mListItems.get(position)).get("content"));
					map.put("unread_num", "");
					map.put("read_flag", "1");
					map.put("isfromme",
							((Map) mListItems.get(position)).get("isfromme"));
					map.put("send_timestamps",
							((Map) mListItems.get(position))
									.get("send_timestamps"));
					map.put("msg_cate",
							((Map) mListItems.get(position)).get("msg_cate"));
					mListItems.set(position, map);
				}
				adapter.notifyDataSetChanged();
				// 跳转到详情页面
				String q_id = (String) holder.q_idText.getText();
				boolean update = update_unreadnum(q_id);
				// update_unreadnum returns true whenever it completes, so the detail screen opens
				// on every handled tap and receives q_id, q_name, avatar and chooseintent=1.
				if (update) {
					String q_name = (String) holder.q_nameText.getText();
					Intent intent = new Intent(messagelist.this,
							messageview.class);
					// 要传递的参数
					intent.putExtra("q_id", q_id);
					intent.putExtra("q_name", q_name);
					intent.putExtra("avatar", avatar);
					intent.putExtra("chooseintent", 1);
					startActivity(intent);
				}
			}
		}
	}
}
