/*
 * Shows the sent-mail list, filling it first from a local SQLite cache and then from the server.
 * On resume, GetCachelist reads the out_emaillist_table cache into mOutboxListItems. GetOutboxlist
 * then posts to OaUrl plus weburl, writes each row and the server's update_time back to the cache,
 * and rebuilds the list from it. Pull-to-refresh asks for mail newer than the first row's q_id,
 * and the footer button or scrolling to the end asks for older mail after the current count. A
 * long press starts check mode, where taps collect q_id values that the confirm dialog deletes on
 * the server and in the cache. The row list, the checked ids, update_time and the database handles
 * are fields shared by all of these tasks.
 */
package com.td.list;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.Compare_Time;
import com.td.lib.DataBaseHelper;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.lib.lskDialog;
import com.td.utils.DataCacheUtils;
import com.td.view.emailview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the delete button and as the scroll listener of the inner list;
 * initView registers both on views.
 */
public class outBoxList extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener {
	/**
	 * Created anew each time the back-to-top button is pressed, then executed once.
	 */
	private MainFrameTask mMainFrameTask = null;
	/**
	 * Null when no dialog is shown; startProgressDialog creates it on demand and
	 * stopProgressDialog dismisses it and resets it to null.
	 */
	private lskDialog progressDialog = null;
	private PullToRefreshListView mlistview;
	private LinearLayout layout, datanull2;
	private ImageView loadinggif;
	private TextView loadingText, textnull2;
	/**
	 * Holds the loading image's background animation, started in initView and stopped when the
	 * first network load finishes.
	 */
	private AnimationDrawable anim;
	private ListView actualListView;
	/**
	 * Null until InitList or GetOutboxlist creates it, so code that reads it from scrolling or
	 * pull-to-refresh checks for null first.
	 */
	private MyOutboxListAdapter adapterOutbox;
	/**
	 * Adapter position of the last visible row, set on every scroll. onScrollStateChanged compares
	 * it with the row count, so it matches only when the position just past the last data row is
	 * on screen.
	 */
	private int lastVisibleIndex;
	private View moreview;
	private TextView moretext;
	private RelativeLayout morebutton;
	private ProgressBar moreprogress;
	private ImageView mTopImageView;
	private Handler handler;
	private Timer timer;
	/**
	 * Screen density, used to turn the toast's 50 dp top offset into pixels; for example a density
	 * of 2.0 gives 100 px.
	 */
	private float density;
	private HttpRequest httprequest;
	/**
	 * Rows shown by the adapter, newest first, each a map of string values keyed by names such as
	 * q_id, subject and specific_time. InitList and InitArray replace the whole object, and the
	 * adapter reads this field on every call rather than keeping its own reference.
	 */
	private LinkedList<Map<String, Object>> mOutboxListItems;
	/**
	 * Static holder for the last result of getJSONArray; only GetOutboxlist writes it.
	 */
	private static LinkedList<Map<String, Object>> mListItems1;
	/**
	 * Number of rows the last pull-to-refresh returned. showtoast reads it for its message and
	 * then resets it to zero.
	 */
	private static int newsnum;
	/**
	 * Login values from the "login" preferences. Psession goes out as the P form field and as the
	 * PHPSESSID cookie, and OaUrl plus weburl is the endpoint for every list request.
	 */
	private String OaUrl, Psession, Uid, etype,weburl;
	private View view;
	/**
	 * Shared by getView, which points it at each row it binds, and ClickEvent, which sets it from
	 * the tapped row's tag before reading its text views.
	 */
	private ViewHolder holder = null;
	/**
	 * Bar with the delete button; it is visible only while check mode is on, and every path that
	 * leaves check mode hides it again.
	 */
	private RelativeLayout deleteLayout;
	/**
	 * Server time from the last list reply, or the stored time read at start. It goes out as
	 * SEND_TIME when not empty, and getView passes it with each row's time to Compare_Time.
	 * InitList empties it when the cache has no rows, and MainFrameTask sets it to null.
	 */
	private String update_time;
	/**
	 * True between a long press and a delete, cancel or back press. While it is true, taps toggle
	 * checkboxes instead of opening the mail.
	 */
	private boolean isCheckMode = false;
	/**
	 * q_id values of the checked rows, joined by commas for the delete request and used to find
	 * rows to drop from the list and the cache.
	 */
	private final List<String> checked_list = new ArrayList<String>();
	/**
	 * Maps list positions to true for checked rows, so getView can restore each checkbox when row
	 * views are recycled. It is cleared together with checked_list.
	 */
	private final java.util.HashMap<Integer, Boolean> state = new java.util.HashMap<Integer, Boolean>();
	/**
	 * Value stored in the cate column of out_email_time; the refresh time is read and replaced
	 * under this key.
	 */
	private final String cate = "inBoxList";
	private SharedPreferences Shared;
	private DataBaseHelper mDatabaseHelper;
	/**
	 * Database and cursor handles reused by many methods. Each method opens them afresh and closes
	 * them before it returns.
	 */
	private SQLiteDatabase mDbRead, mDbWrite;
	private Cursor mCursor = null;
	private int theme;
	/**
	 * Delete endpoint, rebuilt from OaUrl on each delete run; the comma-joined ids are appended to
	 * it.
	 */
	private String deleteEmailPath;
	private Button refreshBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView looks up views in this inflated layout, so the layout must be inflated first.
		view = inflater.inflate(R.layout.outboxlist, container, false);
		initView();
		return view;
	}

	/**
	 * Reads the login preferences, finds every view, wires the listeners and loads the stored
	 * refresh time. It does no network or list loading; that starts in onResume.
	 */
	public void initView() {
		// Sent as ETYPE by getMore and the refresh task. showtoast picks the outbox wording
		// because this value is not "receive".
		etype = "send";
		httprequest = new HttpRequest();
		theme = PreferenceHelper.getTheme(getActivity());
		Shared = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Uid = Shared.getString("UID", "");
		mDatabaseHelper = DataBaseHelper.getInstance(getActivity()
				.getApplicationContext(), Uid);
		mDatabaseHelper = new DataBaseHelper(getActivity()
				.getApplicationContext(), Uid);
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_email);
		
		deleteLayout = (RelativeLayout) view.findViewById(R.id.email_delete);
		view.findViewById(R.id.btn_emaildelete).setOnClickListener(
				outBoxList.this);
		deleteLayout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) view.findViewById(R.id.imageView2);

		datanull2 = (LinearLayout) view.findViewById(R.id.datanull2);
		refreshBtn = (Button) view.findViewById(R.id.refreshbtn);
		textnull2 = (TextView) view.findViewById(R.id.textnulls);
		// 底部加載更多view
		moreview = getActivity().getLayoutInflater().inflate(
				R.layout.morebar, null);
		// The footer's button, spinner and loading text are switched together: the button is
		// hidden and the spinner shown while GetMore runs, and GetMore's onPostExecute reverses
		// this.
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);

		// 下拉列表
		mlistview = (PullToRefreshListView) view.findViewById(R.id.emaillist);
		mTopImageView = (ImageView) view.findViewById(R.id.btn_backtotop);

		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();

		// The plain ListView inside the pull-to-refresh wrapper; the adapter, footer and item
		// listeners are set on it, not on the wrapper.
		actualListView = mlistview.getRefreshableView();
		mlistview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Refresh needs the list that InitList creates in onResume; before that
						// the list is null and a pull starts no task.
						if (mOutboxListItems != null) {
							new GetOutboxDataTask().execute();
						}
					}

				});

		// 添加底部更多菜单
		morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the button so a second tap cannot start another GetMore while this one
				// runs.
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				new GetMore().execute();
			}
		});

		// The loading image's background must be an AnimationDrawable or this cast throws; calling
		// stop before start makes the animation run from its first frame.
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		// 獲取上一次刷新的時間
		get_updatetime(cate);
		@SuppressWarnings("unused")
		DisplayMetrics dm = new DisplayMetrics();
		// Read once here; showtoast multiplies its 50 dp offset by this value.
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnItemLongClickListener(new OnLongItemClick());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The back-to-top button empties the cache and reloads everything; see listener.
		mTopImageView.setOnClickListener(listener);

	}

	// oncreat中的view创建后才能在onresume中调用该方法
	@Override
	public void onResume() {
		// Runs on each resume, so the list is rebuilt from the cache every time the fragment comes
		// back. The view already exists here because onCreateView has finished.
		new GetCachelist().execute();
		super.onResume();
	}

	// 获取电子邮件的ID主题等信息
	public LinkedList<Map<String, Object>> getJSONArray(String path,
			String etype) throws Exception {
		// Fetches one loadList page, writes each row to the cache and returns the rows in server
		// order. A failed request returns an empty list at once. A non-200 reply leaves result
		// empty, so the JSONObject constructor below throws and the caller receives the exception.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = "";
		HttpPost ContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("ETYPE", "send"));
		// SEND_TIME is sent only when a time is known from the cache or from an earlier reply.
		if (!TextUtils.isEmpty(update_time)) {
			params.add(new BasicNameValuePair("SEND_TIME", update_time));
		}
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			ContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String httpresult = EntityUtils
						.toString(httpResponse.getEntity());
			    result = new StringBuffer(httpresult).toString();
			}
		} catch (Exception e) {
			Log.e("outboxlist",e.getMessage());
			return list;
		}

		// The reply must be an object with update_time and data. The new time is kept in the field
		// and replaces the stored row for cate, since delete_duplicate_time removes any old row
		// and returns false.
		JSONObject jsonobject = new JSONObject(result);
		String str = jsonobject.getString("update_time");
		update_time = str;
		// 保存本次刷新时间
		if (!delete_duplicate_time(cate)) {
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("update_time", update_time);
			values.put("cate", cate);
			mDbWrite.insert("out_email_time", null, values);
			mDbWrite.close();
		}

		String jsonstr = jsonobject.getString("data");
		// data is either a marker string or the text of a JSON array; getString returns an array's
		// text, so an empty array compares equal to "[]" and gives an empty list.
		if (!jsonstr.equals("NONEWDATA") && !jsonstr.equals("[]")) {
			JSONArray emailArray = new JSONArray(jsonstr);
			int length = emailArray.length();
			// getString throws on a missing key, so one incomplete row aborts the whole parse and
			// the method throws instead of returning the rows read so far.
			for (int i = 0; i < length; i++) {
				JSONObject item = emailArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String read_flag = item.getString("read_flag");
				String subject = item.getString("subject");
				String send_time = item.getString("send_time");
				String from_name = item.getString("from_name");
				String has_attachment = item.getString("has_attachment");
				String important_desc = item.getString("important_desc");
				String is_webmail = item.getString("is_webmail");
				String from_user_id = item.getString("from_user_id");
				String content = item.getString("content");
				String specific_time = item.getString("specific_time");
				String copy_to_id = item.getString("copy_to_id");
				String copy_to_name = item.getString("copy_to_name");
				
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("important_desc", important_desc);
				map.put("is_webmail", is_webmail);
				map.put("from_user_id", from_user_id);
				map.put("content", content);
				map.put("specific_time", specific_time);
				map.put("copy_to_id", copy_to_id);
				map.put("copy_to_name", copy_to_name);

				list.add(map);

				// 资讯列表缓存
				if (!delete_duplicate_data(q_id)) {
					// delete_duplicate_data returns false after removing any cached row with this
					// q_id, so this insert runs for every row and replaces the older copy.
					// specific_timestamps stores the parsed time that the cache queries sort by.
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("q_id", q_id);
					values.put("subject", subject);
					values.put("read_flag", read_flag);
					values.put("send_time", send_time);
					values.put("from_name", from_name);
					values.put("has_attachment", has_attachment);
					values.put("important_desc", important_desc);
					values.put("content", content);
					values.put("specific_time", specific_time);
					values.put("copy_to_id", copy_to_id);
					values.put("copy_to_name", copy_to_name);
					values.put("specific_timestamps", Compare_Time
							.parseDateToLong1(specific_time));
					mDbWrite.insert("out_emaillist_table", null, values);
					mDbWrite.close();
				}
			}
		}
		return list;
	}

	// 加載更多開始
	public void getMore(String path) throws Exception {
		// Asks for older mail: CURRITERMS is the count of rows already shown, for example "20"
		// with 20 rows. Parsed rows are appended on the UI thread through the handler and are not
		// written to the cache. Every exception, including the parse failure on the end markers,
		// is printed and dropped.
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("CURRITERMS", String
				.valueOf(mOutboxListItems.size())));
		params.add(new BasicNameValuePair("ETYPE", etype));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			// readLine drops line breaks, so a one-line marker body compares equal to the marker
			// text.
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 读出结果
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);// 添加到字符串缓冲区
					s = buffer.readLine();
				}
				String result = str.toString();
				// The "end of list" markers turn off scroll loading and the footer click and
				// change the footer text, posted to the UI thread. The JSON parse below still
				// runs; on these markers it throws, and the catch at the end swallows it.
				if (result.equals("NOMOREDATA") || result.equals("[]")) {
					handler.post(new Runnable() {
						public void run() {
							actualListView.setOnScrollListener(null);
							moreview.setOnClickListener(null);
							moretext.setText(R.string.all_been_loaded);
						}
					});

				}
				JSONObject jsonobject = new JSONObject(result);
				String jsonstr = jsonobject.getString("data");
				{
					// Rows are collected in a local list and added to mOutboxListItems in one step
					// on the UI thread, since the adapter reads that list there.
					final LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
					JSONArray emailArray = new JSONArray(jsonstr);
					int length = emailArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = emailArray.getJSONObject(i);
						String q_id = item.getString("q_id");
						String read_flag = item.getString("read_flag");
						String subject = item.getString("subject");
						String send_time = item.getString("send_time");
						String from_name = item.getString("from_name");
						String has_attachment = item.getString("has_attachment");
						String important_desc = item
								.getString("important_desc");
						String is_webmail = item.getString("is_webmail");
						String from_user_id = item.getString("from_user_id");
						String content = item.getString("content");
						// The four name fields are put into each map as null values.
						String copy_priv_name = null;
						String copy_dept_name = null;
						String to_priv_name = null;
						String to_dept_name = null;
						String copy_to_id = item.getString("copy_to_id");
						String copy_to_name = item.getString("copy_to_name");
						String specific_time = item.getString("specific_time");
						
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("q_id", q_id);
						map.put("read_flag", read_flag);
						map.put("subject", subject);
						map.put("send_time", send_time);
						map.put("from_name", from_name);
						map.put("has_attachment", has_attachment);
						map.put("important_desc", important_desc);
						map.put("is_webmail", is_webmail);
						map.put("from_user_id", from_user_id);
						map.put("content", content);
						map.put("specific_time", specific_time);
						map.put("copy_to_id", copy_to_id);
						map.put("copy_to_name", copy_to_name);
						map.put("copy_priv_name", copy_priv_name);
						map.put("copy_dept_name", copy_dept_name);
						map.put("to_priv_name", to_priv_name);
						map.put("to_dept_name", to_dept_name);
						more.add(map);

					}
					// Runs on the UI thread through the handler; GetMore's onPostExecute also
					// calls notifyDataSetChanged once this task finishes.
					handler.post(new Runnable() {
						public void run() {
							mOutboxListItems.addAll(more);
							adapterOutbox.notifyDataSetChanged();
						}
					});

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 自定义消息通知
	public void showtoast() {
		// Builds a custom toast pinned to the top edge, 50 dp down. A count of 0 gives the
		// no-new-mail text, the outbox variant here; a count of 3 gives "3" followed by the
		// item_newemail text. newsnum is then reset so the next refresh counts from zero.
		View toastRoot = getActivity().getLayoutInflater().inflate(
				R.layout.toast, null);
		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setView(toastRoot);

		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {
			String no_newemail;
			if (etype.equals("receive")) {
				no_newemail = getString(R.string.no_inbox_newemail);
			} else {
				no_newemail = getString(R.string.no_outbox_newemail);
			}
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();
		} else {
			String item_newemail = getString(R.string.item_newemail);
			String strpop = String.valueOf(newsnum) + item_newemail;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();
		}
		newsnum = 0;
	}

	/**
	 * Network load started by GetCachelist after the cache is on screen. doInBackground fetches
	 * and caches the rows; onPostExecute merges them, then rereads the whole cache so the shown
	 * order follows specific_timestamps.
	 */
	private class GetOutboxlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... param) {
			try {
				// Any exception, including the parse error from a non-200 reply, becomes an empty
				// list, so onPostExecute only sees a result or an empty list.
				mListItems1 = getJSONArray(OaUrl + weburl, etype);
			} catch (Exception e) {
				e.printStackTrace();
				return new LinkedList<Map<String, Object>>();
			}
			return mListItems1;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// The result, not the static mListItems1, which is still null, or an older load, if
			// getJSONArray threw.
			actualListView.setVisibility(View.VISIBLE);
			stopProgressDialog();
			anim.stop();
			layout.setVisibility(View.GONE);
			// Puts the fetched rows ahead of the cached ones, dropping older entries with the same
			// q_id; the merged list only decides which branch runs below.
			contrastList(result);
			try {
				// An empty list shows the no-data placeholder and hides the list and the top
				// button. Otherwise InitArray replaces the merged list with a fresh read of the
				// cache, which now holds the new rows as well.
				if (mOutboxListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					datanull2.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
					textnull2.setText(getString(R.string.outboxnodata));
					mTopImageView.setVisibility(View.GONE);
				} else {
					// 获取缓存列表并在客户端显示
					InitArray();
					// Removing the footer first keeps exactly one footer when this task runs
					// again; removeFooterView does nothing when the footer is absent.
					actualListView.removeFooterView(moreview);
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setVisibility(View.VISIBLE);
					datanull2.setVisibility(View.GONE);
					// The new adapter reads the list that InitArray just created.
					adapterOutbox = new MyOutboxListAdapter(getActivity());
					actualListView.setAdapter(adapterOutbox);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTopImageView.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs getMore off the UI thread, then puts the footer button back and hides the spinner
	 * whether or not rows arrived.
	 */
	private class GetMore extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getMore(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			// adapterOutbox is set by then: the footer is added only after GetOutboxlist sets an
			// adapter, and the scroll path checks for null first.
			adapterOutbox.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}

	/**
	 * Pull-to-refresh task that asks only for mail newer than the first shown row and puts the
	 * result at the top of the list.
	 */
	private class GetOutboxDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... params) {
			HttpPost ContentRequest = new HttpPost(OaUrl
					+ weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Returns null when the list is empty, so onPostExecute gets null. onPostExecute
			// then adds nothing and notifies adapterOutbox only if a list was ever shown.
			if (mOutboxListItems.size() == 0) {
				return null;
			} else {
				// 将最新的第一个的ID传过去
				String LATEST_ID = (String) mOutboxListItems.get(0).get("q_id");
				LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
				param.add(new BasicNameValuePair("P", Psession));
				param.add(new BasicNameValuePair("ATYPE", "refreshList"));
				param.add(new BasicNameValuePair("A", "getNew"));
				param.add(new BasicNameValuePair("LATEST_ID", LATEST_ID));
				param.add(new BasicNameValuePair("ETYPE", etype));
				if (!TextUtils.isEmpty(update_time)) {
					param.add(new BasicNameValuePair("SEND_TIME", update_time));
				}
				try {
					HttpEntity entity = new UrlEncodedFormEntity(param,
							"UTF-8");
					ContentRequest.setEntity(entity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient
							.execute(ContentRequest);
					StringBuilder str = new StringBuilder();
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// 读出结果
						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						String s = buffer.readLine();
						while (s != null) {
							str.append(s);// 添加到字符串缓冲区
							s = buffer.readLine();
						}
						// A NONEWDATA body returns the empty list, leaving newsnum at zero from
						// the last toast, so the toast reports no new mail.
						if (str.toString().equals("NONEWDATA")) {
							return list;
						}
						JSONObject jsonobject = new JSONObject(str.toString());
						String temp = jsonobject.getString("update_time");
						update_time = temp;
						if (!delete_duplicate_time(cate)) {
							mDbWrite = mDatabaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("update_time", update_time);
							values.put("cate", cate);
							mDbWrite.insert("out_email_time", null, values);
							mDbWrite.close();
						}
						String jsonstr = jsonobject.getString("data");
						JSONArray Array = new JSONArray(jsonstr);
						// The row count goes to the toast; for example 3 rows give a message
						// starting with 3.
						newsnum = Array.length();
						/******* 从后向前取最新的 ********/
						for (int i = newsnum - 1; i + 1 > 0; i--) {
							JSONObject item = Array.getJSONObject(i);

							String q_id = item.getString("q_id");
							String read_flag = item.getString("read_flag");
							String subject = item.getString("subject");
							String send_time = item.getString("send_time");
							String from_name = item.getString("from_name");
							String has_attachment = item
									.getString("has_attachment");
							String important_desc = item
									.getString("important_desc");
							String is_webmail = item.getString("is_webmail");
							String from_user_id = item
									.getString("from_user_id");
							String content = item.getString("content");
							String specific_time = item
									.getString("specific_time");
							String copy_to_id = item.getString("copy_to_id");
							String copy_to_name = item
									.getString("copy_to_name");

							
							Map<String, Object> map = new HashMap<String, Object>();

							map.put("q_id", q_id);
							map.put("read_flag", read_flag);
							map.put("subject", subject);
							map.put("send_time", send_time);
							map.put("from_name", from_name);
							map.put("has_attachment", has_attachment);
							map.put("important_desc", important_desc);
							map.put("is_webmail", is_webmail);
							map.put("from_user_id", from_user_id);
							map.put("content", content);
							map.put("specific_time", specific_time);
							map.put("copy_to_id", copy_to_id);
							map.put("copy_to_name", copy_to_name);

							list.addFirst(map);
							// 资讯列表缓存
							if (!delete_duplicate_data(q_id)) {
								mDbWrite = mDatabaseHelper
										.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("q_id", q_id);
								values.put("subject", subject);
								values.put("read_flag", read_flag);
								values.put("send_time", send_time);
								values.put("from_name", from_name);
								values.put("has_attachment", has_attachment);
								values.put("important_desc", important_desc);
								values.put("content", content);
								values.put("specific_time", specific_time);
								values.put("copy_to_id", copy_to_id);
								values.put("copy_to_name", copy_to_name);
								values.put("specific_timestamps", Compare_Time
										.parseDateToLong1(specific_time));
								mDbWrite.insert("out_emaillist_table", null,
										values);
								mDbWrite.close();
							}

						}

					}
				} catch (Exception e) {
					// On a parse or network error the rows parsed so far are still returned, so a
					// partial batch can be shown.
					e.printStackTrace();
				}
				return list;
			}
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if (result != null) {
				// Inserting at index 0 keeps the new batch above the rows already shown.
				mOutboxListItems.addAll(0, result);
			}
			// 通知listview刷新并通知界面刷新
			if (adapterOutbox != null)
				adapterOutbox.notifyDataSetChanged();
			// 刷新完成
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}
	}

	// 处理Listview中item的点击事件。
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// The footer view carries no ViewHolder tag, so tapping it gives null and nothing
			// happens.
			holder = (ViewHolder) view.getTag();
			if (holder != null) {
				String copy_priv_name = null;
				String copy_dept_name = null;
				String to_priv_name = null;
				String to_dept_name = null;
				if (mOutboxListItems != null) {
					// An unread row is replaced by a copy with read_flag "1", so the unread marker
					// disappears on the next bind. Only the in-memory list changes; the cache row
					// keeps its old flag.
					if (mOutboxListItems.get(position).get("read_flag")
							.equals("0")) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", mOutboxListItems.get(position)
								.get("q_id"));
						map.put("subject", mOutboxListItems.get(position).get(
								"subject"));
						map.put("send_time", mOutboxListItems.get(position)
								.get("send_time"));
						map.put("from_name", mOutboxListItems.get(position)
								.get("from_name"));
						map.put("has_attachment", mOutboxListItems
								.get(position).get("has_attachment"));
						map.put("important_desc", mOutboxListItems
								.get(position).get("important_desc"));
						map.put("read_flag", "1");
						map.put("is_webmail", mOutboxListItems.get(position)
								.get("is_webmail"));
						map.put("from_user_id", mOutboxListItems.get(position)
								.get("from_user_id"));
						map.put("content", mOutboxListItems.get(position).get(
								"content"));
						map.put("specific_time", mOutboxListItems
								.get(position).get("specific_time"));
						map.put("copy_to_id", mOutboxListItems.get(position)
								.get("copy_to_id"));
						map.put("copy_to_name", mOutboxListItems
								.get(position).get("copy_to_name"));
						
						mOutboxListItems.set(position, map);
					}
					adapterOutbox.notifyDataSetChanged();
					String from_name = (String) mOutboxListItems.get(position)
							.get("from_name");
					String s = (String) mOutboxListItems.get(position).get(
							"to_id");
					String copy_to_id = (String) mOutboxListItems.get(position)
							.get("copy_to_id");
					String copy_to_name = (String) mOutboxListItems.get(
							position).get("copy_to_name");
					// These values come from the row's text views, which getView filled from the
					// same map.
					String q_id = (String) holder.q_idText.getText();
					String send_time = (String) holder.send_timeText.getText();
					String subject = (String) holder.subjectText.getText();
					String important_desc = (String) holder.importantText
							.getText();
					String is_webmail = (String) holder.is_webmailText
							.getText();
					String from_user_id = (String) holder.from_user_idText
							.getText();
					String specific_time = (String) holder.specific_timeText
							.getText();
					TextView q_idTextView = (TextView) view
							.findViewById(R.id.q_idText);
					String email_ID = q_idTextView.getText().toString();
					// In check mode a tap toggles the row's checkbox and adds or removes its q_id
					// in checked_list and its position in state. Otherwise it opens emailview with
					// the row's fields and etype.
					if (isCheckMode) {
						CheckBox checkBox = (CheckBox) view
								.findViewById(R.id.check);
						if (!checkBox.isChecked()) {
							checkBox.setChecked(true);
							checked_list.add(email_ID);
							if (checkBox.isChecked()) {
								state.put(position, checkBox.isChecked());
							}
						} else {
							checkBox.setChecked(false);
							state.remove(position);
							for (int i = 0; i < checked_list.size(); i++) {
								String has_id = checked_list.get(i);
								if (email_ID.equals(has_id)) {
									checked_list.remove(i);
								}
							}
						}
					} else {
						Intent intent = new Intent(getActivity(),emailview.class);
						intent.putExtra("q_id", q_id);
						intent.putExtra("from_name", from_name);
						intent.putExtra("copy_to_id", copy_to_id);
						intent.putExtra("copy_to_name", copy_to_name);
						intent.putExtra("send_time", send_time);
						intent.putExtra("subject", subject);
						intent.putExtra("important_desc", important_desc);
						intent.putExtra("is_webmail", is_webmail);
						intent.putExtra("from_user_id", from_user_id);
						intent.putExtra("specific_time", specific_time);
						intent.putExtra("etype", etype);
						// The four priv and dept extras are null on every call from here.
						intent.putExtra("copy_priv_name", copy_priv_name);
						intent.putExtra("copy_dept_name", copy_dept_name);
						intent.putExtra("to_priv_name", to_priv_name);
						intent.putExtra("to_dept_name", to_dept_name);
						startActivity(intent);
					}
				}
			}
		}
	}

	// 适配器
	public class MyOutboxListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public MyOutboxListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mOutboxListItems.size();
		}

		public Object getItem(int position) {
			return mOutboxListItems.get(position);
		}

		/**
		 * The id is the position itself, so it changes whenever rows are inserted above.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated only when none is recycled; its ViewHolder goes in the
			// tag to avoid repeated lookups, and the theme picks its background once.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.emailitem, null);
				holder = new ViewHolder();
				if (theme == R.style.AppTheme_Black)
					convertView.setBackgroundResource(R.drawable.item_background2);
				else
					convertView.setBackgroundResource(R.drawable.item_background1);
				holder.from_nameText = (TextView) convertView
						.findViewById(R.id.from_nameText);
				holder.contentText = (TextView) convertView
						.findViewById(R.id.contentText);
				holder.subjectText = (TextView) convertView
						.findViewById(R.id.subjectText);
				holder.send_timeText = (TextView) convertView
						.findViewById(R.id.send_timeText);
				holder.q_idText = (TextView) convertView
						.findViewById(R.id.q_idText);
				holder.importantText = (TextView) convertView
						.findViewById(R.id.importantText);
				holder.from_user_idText = (TextView) convertView
						.findViewById(R.id.from_user_idText);
				holder.attachView = (ImageView) convertView
						.findViewById(R.id.attachView);
				holder.is_webmailText = (TextView) convertView
						.findViewById(R.id.is_webmailText);
				holder.read_flag_imageview = (ImageView) convertView
						.findViewById(R.id.read_flag_imageview);
				holder.specific_timeText = (TextView) convertView
						.findViewById(R.id.specific_timeText);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String from_name = (String) mOutboxListItems.get(position).get(
					"from_name");
			if (isCheckMode) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// Recycled views keep their old check, so every bind sets it from state for this
			// position.
			holder.check.setChecked((state.get(position) == null ? false : true));
			// A from_name that contains a comma is replaced by a fixed label instead of the names.
			if (from_name.contains(",")) {
				holder.from_nameText.setText("群发");
			} else {
				holder.from_nameText.setText(from_name);
			}
			holder.subjectText.setText((String) mOutboxListItems.get(position)
					.get("subject"));

			// update_time, the server time from the last reply, is passed with the row's parsed
			// specific_time to produce the shown time text.
			String str_send_time = Compare_Time.send_time_list(update_time,
					Compare_Time.parseDateToLong1(
							(String) mOutboxListItems.get(position).get(
									"specific_time")).toString());
			holder.send_timeText.setText(str_send_time);
			holder.q_idText.setText((String) mOutboxListItems.get(position)
					.get("q_id"));
			holder.is_webmailText.setText((String) mOutboxListItems.get(
					position).get("is_webmail"));
			holder.from_user_idText.setText((String) mOutboxListItems.get(
					position).get("from_user_id"));
			String read_flag = (String) mOutboxListItems.get(position).get(
					"read_flag");
			String has_attachment = (String) mOutboxListItems.get(position)
					.get("has_attachment");
			String important_desc = (String) mOutboxListItems.get(position)
					.get("important_desc");
			// content is treated as HTML, so its tags are rendered rather than shown as text.
			holder.contentText.setText(Html
					.fromHtml((String) mOutboxListItems.get(position).get(
							"content")));

			holder.specific_timeText.setText((String) mOutboxListItems.get(
					position).get("specific_time"));
			// "1" and "2" show two different red labels; any other value hides the label, and
			// INVISIBLE keeps its space so the row layout does not shift.
			if (important_desc.equals("1")) {
				holder.importantText.setVisibility(View.VISIBLE);
				String important = getString(R.string.important);
				holder.importantText.setText(important);
				holder.importantText.setTextColor(Color.RED);
			} else if (important_desc.equals("2")) {
				holder.importantText.setVisibility(View.VISIBLE);
				String verymuchimportant = getString(R.string.verymuchimportant);
				holder.importantText.setText(verymuchimportant);
				holder.importantText.setTextColor(Color.RED);
			} else {
				holder.importantText.setVisibility(View.INVISIBLE);
			}
			// "0" marks the row unread and shows the marker.
			if (read_flag.equals("0")) {
				holder.read_flag_imageview.setVisibility(View.VISIBLE);
			} else {
				holder.read_flag_imageview.setVisibility(View.INVISIBLE);
			}
			if (has_attachment.equals("1")) {
				holder.attachView.setVisibility(View.VISIBLE);
			} else {
				holder.attachView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	// 长按响应事件
	private class OnLongItemClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			isCheckMode = true;
			adapterOutbox.notifyDataSetChanged();
			deleteLayout.setVisibility(View.VISIBLE);
			return true;
		}
	}

	// 滚动加载更多
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with first position 5 and 8 visible rows, the last visible position is 12.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	// 滚动加载更多
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more when scrolling stops with the position after the data rows on screen; with 20
		// rows that is position 20. The end-of-list branch in getMore removes this listener, which
		// stops further loads.
		if (adapterOutbox != null) {
			if (lastVisibleIndex == adapterOutbox.getCount()) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 开始加载更多
					moreprogress.setVisibility(View.VISIBLE);
					morebutton.setVisibility(View.GONE);
					loadingText.setVisibility(View.VISIBLE);
					new GetMore().execute();
				}
			}
		}

	}

	/**
	 * Views of one emailitem row, stored in its tag by getView and read back by ClickEvent.
	 */
	public final class ViewHolder {
		public TextView q_idText;
		public TextView is_webmailText;
		public TextView from_nameText;
		public TextView user_uid;
		public TextView from_user_idText;
		public TextView dept_name;
		public TextView priv_name;
		public TextView subjectText;
		public CheckBox check;
		public TextView send_timeText;
		public TextView subject_colorText;
		public TextView contentText;
		public TextView click_count;
		public TextView importantText;
		public TextView specific_timeText;
		public ImageView attachView;
		public ImageView read_flag_imageview;
	}

	/**
	 * Deletes the checked mail on the server, then updates the list and cache and leaves check
	 * mode.
	 */
	private class deleteListEmail extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			String status = "";
			String delete_id = "";
			System.out.println("checked_list===" + String.valueOf(checked_list));
			// Joins the ids with commas; for example the ids 12, 15 and 20 give "12,15,20", and a
			// single id gives no comma.
			for (int i = 0; i < checked_list.size(); i++) {
				delete_id = delete_id + checked_list.get(i);
				if (i < checked_list.size() - 1) {
					delete_id = delete_id + ",";
				}
			}
			// The ids go in the query string of a GET, and the session goes out as the PHPSESSID
			// cookie.
			deleteEmailPath = OaUrl
					+ "/general/email/sentbox/delete.php?app=mobile&action=delete&DELETE_STR=";
			HttpGet httpGet = new HttpGet(deleteEmailPath + delete_id);
			httpGet.setHeader("Cookie", "PHPSESSID=" + Psession);
			try {
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpGet);
				// Only HTTP 200 counts as success; the body is read and then ignored.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					EntityUtils.toString(httpResponse.getEntity());
					status = "OK";
					return status;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty string means the request failed. onPostExecute then keeps the rows in the
			// list, but still removes the local cache rows and leaves check mode.
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("OK".equals(result)) {
				// 从后向前移除已删除的邮件
				for (int i = mOutboxListItems.size() - 1; i >= 0; i--) {
					String note_id = (String) mOutboxListItems.get(i)
							.get("q_id");
					if (checked_list.contains(note_id)) {
						mOutboxListItems.remove(i);
					}
				}
			}
			// deleteLocalEmail reads checked_list, so it must run before the list is cleared.
			deleteLocalEmail();
			checked_list.clear();
			state.clear();
			adapterOutbox.notifyDataSetChanged();
			deleteLayout.setVisibility(View.GONE);
			isCheckMode = false;
			super.onPostExecute(result);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the delete button opens the dialog; the delete bar is registered too, but its taps
		// fall to default and do nothing.
		switch (v.getId()) {
		case R.id.btn_emaildelete:
			Dialog();
			break;
		default:
			break;
		}
	}

	/**
	 * OK starts the server delete, and deleteListEmail leaves check mode when it finishes. Cancel
	 * leaves check mode at once and drops the selection.
	 */
	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_email_title);
		builder.setMessage(R.string.delete_email);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new deleteListEmail().execute();
						dialog.dismiss();

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						checked_list.clear();
						state.clear();
						adapterOutbox.notifyDataSetChanged();
						deleteLayout.setVisibility(View.GONE);
						isCheckMode = false;
					}
				});
		builder.create().show();
	}

	/**
	 * Fragment has no key callback of its own, so this runs only when something calls it. It
	 * returns true for every key. Back leaves check mode if it is on, and otherwise finishes the
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (isCheckMode) {
				state.clear();
				checked_list.clear();
				adapterOutbox.notifyDataSetChanged();
				deleteLayout.setVisibility(View.GONE);
				isCheckMode = false;
			} else {
				getActivity().finish();
			}
		}
		return key;
	}

	// 删除本地数据
	public void deleteLocalEmail() {
		// For each checked id, looks up the cached row and deletes it if found; with an empty
		// checked_list nothing is opened.
		for (int i = 0; i < checked_list.size(); i++) {
			String delete_id = checked_list.get(i);
			mDbRead = mDatabaseHelper.getReadableDatabase();
			String sql = "select * from out_emaillist_table where q_id= ? ";
			mCursor = mDbRead.rawQuery(sql, new String[] { delete_id });
			if (mCursor.getCount() == 0) {
				mDbRead.close();
				mCursor.close();

			} else {
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				mDbWrite.delete("out_emaillist_table", "q_id=?",
						new String[] { String.valueOf(delete_id) });
				// 關閉DB的連接
				mDbRead.close();
				// 釋放掉Cursor
				mCursor.close();
				mDbWrite.close();
			}
		}
	}

	/**
	 * Loads the stored refresh time for cate into update_time. If several rows match, the last one
	 * read wins; with none, update_time keeps its value. Saving deletes the old row first, so
	 * normally at most one row matches.
	 */
	public void get_updatetime(String cate) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from out_email_time where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[] { cate });
		while (mCursor != null && mCursor.moveToNext()) { // 保证不为空，并能向下滚动
			map = new HashMap<String, Object>();
			map.put("update_time",
					mCursor.getString(mCursor.getColumnIndex("update_time")));
			map.put("cate", mCursor.getString(mCursor.getColumnIndex("cate")));
			lists.add(map);
		}
		// 关闭游标
		mCursor.close();
		// 关闭数据库的连接
		mDbRead.close();
		for (int i = 0; i < lists.size(); i++) {
			update_time = lists.get(i).get("update_time").toString();
		}
	}

	/**
	 * Does no background work; its onPostExecute runs InitList on the UI thread and then starts
	 * GetOutboxlist, so the cache is on screen before the request goes out.
	 */
	private class GetCachelist extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			InitList();
			new GetOutboxlist().execute();
			super.onPostExecute(result);
		}
	}

	// 读取本地缓存，按时间倒序排列
	public void InitList() {
		// Rebuilds the list from the cache, newest first. With no rows it clears update_time, so
		// the next request sends no SEND_TIME, and shows the placeholder; otherwise it sets a new
		// adapter.
		mOutboxListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead
				.rawQuery(
						"select * from out_emaillist_table order by specific_timestamps desc ",
						null);
		while (mCursor != null && mCursor.moveToNext()) {
			setCachesList(mCursor);
		}
		// 关闭游标
		mCursor.close();
		// 关闭数据库的连接
		mDbRead.close();
		if (mOutboxListItems.size() == 0) {
			update_time = "";
			actualListView.setVisibility(View.GONE);
			datanull2.setVisibility(View.VISIBLE);
		} else {
			if (mOutboxListItems.size() > 0) {
				try {
					// The adapter gets the application context here, while GetOutboxlist uses the
					// activity.
					adapterOutbox = new MyOutboxListAdapter(getActivity()
							.getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				update_time = "";
			}
			actualListView.setAdapter(adapterOutbox);
		}

	}

	// 重新读取本地缓存列表
	public void InitArray() {
		// Same cache read as InitList, but it leaves the views and update_time alone;
		// GetOutboxlist calls it after the network merge.
		mOutboxListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead
				.rawQuery(
						"select * from out_emaillist_table order by specific_timestamps desc ",
						null);
		while (mCursor != null && mCursor.moveToNext()) {
			setCachesList(mCursor);
		}
		// 关闭游标
		mCursor.close();
		// 关闭数据库的连接
		mDbRead.close();
	}

	// 从游标读取
	public void setCachesList(Cursor mCursor) {
		// Copies one cursor row into a map, appended to the end of the list, so the list follows
		// the query's order. The cache table must have every column named here.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
		map.put("read_flag",
				mCursor.getString(mCursor.getColumnIndex("read_flag")));
		map.put("subject", mCursor.getString(mCursor.getColumnIndex("subject")));
		map.put("send_time",
				mCursor.getString(mCursor.getColumnIndex("send_time")));
		map.put("from_name",
				mCursor.getString(mCursor.getColumnIndex("from_name")));
		map.put("has_attachment",
				mCursor.getString(mCursor.getColumnIndex("has_attachment")));
		map.put("important_desc",
				mCursor.getString(mCursor.getColumnIndex("important_desc")));
		map.put("is_webmail",
				mCursor.getString(mCursor.getColumnIndex("is_webmail")));
		map.put("from_user_id",
				mCursor.getString(mCursor.getColumnIndex("from_user_id")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("specific_time",
				mCursor.getString(mCursor.getColumnIndex("specific_time")));
		map.put("to_id", mCursor.getString(mCursor.getColumnIndex("to_id")));
		map.put("to_name", mCursor.getString(mCursor.getColumnIndex("to_name")));
		map.put("user_uid",
				mCursor.getString(mCursor.getColumnIndex("user_uid")));
		map.put("dept_name",
				mCursor.getString(mCursor.getColumnIndex("dept_name")));
		map.put("priv_name",
				mCursor.getString(mCursor.getColumnIndex("priv_name")));
		map.put("to_priv_name",
				mCursor.getString(mCursor.getColumnIndex("to_priv_name")));
		map.put("to_dept_name",
				mCursor.getString(mCursor.getColumnIndex("to_dept_name")));
		map.put("copy_to_id",
				mCursor.getString(mCursor.getColumnIndex("copy_to_id")));
		map.put("copy_to_name",
				mCursor.getString(mCursor.getColumnIndex("copy_to_name")));
		map.put("copy_priv_name",
				mCursor.getString(mCursor.getColumnIndex("copy_priv_name")));
		map.put("copy_dept_name",
				mCursor.getString(mCursor.getColumnIndex("copy_dept_name")));
		// The timestamp is read back as a string, unlike the long value stored on insert.
		map.put("specific_timestamps", mCursor.getString(mCursor
				.getColumnIndex("specific_timestamps")));
		mOutboxListItems.add(map);
	}

	// 删除本地已缓存的同一封邮件
	public boolean delete_duplicate_data(String q_id) {
		// Removes any cached row with this q_id and returns false either way, so callers insert
		// afterwards and the net effect is insert-or-replace by q_id.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = dbRead
				.rawQuery(
						"select * from out_emaillist_table order by specific_timestamps desc ",
						null);
		cursor.close();
		String sql = "select * from out_emaillist_table where q_id= ? ";
		cursor = dbRead.rawQuery(sql, new String[] { q_id });
		// Both branches close the read handle and the cursor; the delete branch closes its write
		// handle too.
		if (cursor.getCount() == 0) {
			// 關閉DB的連接
			dbRead.close();
			// 釋放掉Cursor
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("out_emaillist_table", "q_id=?",
					new String[] { String.valueOf(q_id) });
			// 關閉DB的連接
			dbRead.close();
			// 釋放掉Cursor
			cursor.close();
			dbWrite.close();
		}
		return false;
	}

	// 删除重复的刷新时间记录
	public boolean delete_duplicate_time(String cate) {
		// Same replace step for the refresh time: removes any out_email_time row for cate and
		// returns false, so the caller inserts the new time.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from out_email_time where cate= ? ";
		Cursor cursor = dbRead.rawQuery(sql, new String[] { cate });
		if (cursor.getCount() == 0) {
			// 關閉DB的連接
			dbRead.close();
			// 釋放掉Cursor
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("out_email_time", "cate=?",
					new String[] { String.valueOf(cate) });
			// 關閉DB的連接
			dbRead.close();
			// 釋放掉Cursor
			cursor.close();
			dbWrite.close();
		}
		return false;
	}

	// 数据对比
	public void contrastList(LinkedList<Map<String, Object>> list) {
		// For each fetched row, an old row with the same q_id is removed and the new one put
		// first; an unmatched row is also put first. Each row goes to the front in turn, so
		// fetched A, B end as B, A ahead of the old rows. An empty input changes nothing.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			boolean from_new_user = true;
			String q_id_new = (String) map.get("q_id");
			for (int j = 0; j < mOutboxListItems.size(); j++) {
				String q_id_old = (String) mOutboxListItems.get(j).get("q_id");
				if (q_id_new.equals(q_id_old)) {
					from_new_user = false;
					mOutboxListItems.remove(j);
					mOutboxListItems.addFirst(map);
				}
			}
			if (from_new_user) {
				mOutboxListItems.addFirst(map);
			}
		}
	}

	/**
	 * Reload started by the back-to-top button after the cache table is emptied. It starts
	 * GetOutboxlist, then shows the progress dialog and hides the list; GetOutboxlist's
	 * onPostExecute dismisses the dialog and shows the list again.
	 */
	public class MainFrameTask extends AsyncTask<Integer, String, Integer> {
		private outBoxList list = null;

		public MainFrameTask(outBoxList outBoxList1) {
			this.list = outBoxList1;
		}

		/**
		 * Dismisses the dialog if the task is cancelled before onPostExecute runs.
		 */
		protected void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}

		@Override
		protected Integer doInBackground(Integer... integers) {
			try {
				// TextUtils.isEmpty treats null as empty, so the reload sends no SEND_TIME.
				update_time = null;
				new GetOutboxlist().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			startProgressDialog();
			actualListView.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	/**
	 * Creates the dialog once and reuses it until stopProgressDialog drops it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = lskDialog.createDialog(getActivity());
			progressDialog.setMessage("数据更新中...");
		}
		progressDialog.show();
	}

	/**
	 * Does nothing when no dialog exists; otherwise it dismisses the dialog and clears the field
	 * so the next start builds a new one.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Back-to-top handler: hides the button, deletes all rows of the cache table through
	 * DataCacheUtils, then runs a fresh MainFrameTask.
	 */
	private final View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mMainFrameTask = new MainFrameTask(outBoxList.this);
			mTopImageView.setVisibility(View.GONE);
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			DataCacheUtils.delete_allcate(mDbWrite, "out_emaillist_table");
			mMainFrameTask.execute();
		}
	};
	/**
	 * Each run sends the handler a message whose what field is 1.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
}
