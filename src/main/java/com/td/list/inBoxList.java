/*
 * Shows the signed-in user's received mail as a list, kept in a local SQLite cache and synced with
 * a server through form-encoded HTTP POSTs. Each onResume runs GetCachelist, which loads cached
 * rows with InitList and then starts Getlist; Getlist fetches with getJSONArray, writes the rows
 * to the database, and reloads the list from it. Pull-to-refresh (GetDataTask) puts newer mail in
 * front, and the footer or reaching the bottom (GetMore) appends older mail. A long press turns on
 * a check mode whose selection is deleted on the server and locally by deleteListEmail. The static
 * mListItems, read by MyListAdapter, and the update_time cursor, also stored in the email_time
 * table, are shared by all of these tasks.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.SearchEmailList;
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
 * Acts as the click listener for the delete button and as the list's scroll listener, so the
 * scroll callbacks below drive automatic paging.
 */
public class inBoxList extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private View view;

	/**
	 * Emptied at the start of each getContactList call.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
	/**
	 * The "login" preferences file, which supplies the server base URL, the user id and the
	 * session token.
	 */
	private SharedPreferences Shared;
	// ---listview
	private ListView actualListView;
	/**
	 * Static, so every instance of this fragment shares one list and it outlives the view.
	 * MyListAdapter reads this field on each call, so InitList and InitArray can swap in a new
	 * list without building a new adapter.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/**
	 * The latest result of getJSONArray as stored by Getlist. When the fetch throws, it keeps its
	 * previous value.
	 */
	private static LinkedList<Map<String, Object>> mListItems1;
	private MyListAdapter adapter;
	/**
	 * Count of items returned by the last getNew request. showtoast reports it and then sets it
	 * back to 0.
	 */
	private static int newsnum;
	// ----data
	private String weburl;
	private RelativeLayout deleteLayout;
	/**
	 * Session token, sent as parameter P in POSTs and as the PHPSESSID cookie on the delete GET.
	 */
	private String Psession;
	/**
	 * Server base URL. Every request path starts with it.
	 */
	private String OaUrl;
	/**
	 * Sent as ETYPE by GetDataTask and getMore. getJSONArray and getContactList send the literal
	 * "receive" instead.
	 */
	private String etype = "receive";

	// ----control
	private LinearLayout layout;
	/**
	 * Its background must be an AnimationDrawable, because initView casts it to one.
	 */
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private TextView loadingText;
	/**
	 * Empty-state panel, shown in place of the list when there is nothing to display.
	 */
	private LinearLayout datanull;

	private TextView textnull1;
	/**
	 * Hidden by Getlist when the list turns out empty.
	 */
	private Button refreshBtn;
	/**
	 * Pull-to-refresh wrapper. The real ListView is taken from it in initView.
	 */
	private PullToRefreshListView mlistview;
	/**
	 * Shared by getView, which leaves it on the last row bound, and by ClickEvent, which sets it
	 * to the tapped row. It is only meaningful right after one of them assigns it.
	 */
	private ViewHolder holder = null;
	/**
	 * Screen density, used to place the toast 50 density-independent pixels below the top.
	 */
	private float density;
	/**
	 * Created in initView on the main thread, so runnables that getMore posts from a background
	 * thread run on the UI thread.
	 */
	private Handler handler;
	/** my index of the last item of the current visible page */
	private int lastVisibleIndex;
	/**
	 * The "more" footer button. It is hidden while a page loads and shown again by
	 * GetMore.onPostExecute.
	 */
	private RelativeLayout morebutton;
	/*get more*/
	private View moreview;
	private TextView moretext;
	private ProgressBar moreprogress;
	/*是否处于检查模式*/
	private boolean isCheckMode = false;
	/**
	 * Built fresh in each deleteListEmail run from OaUrl; the comma-joined ids are appended to it.
	 */
	private String deleteEmailPath;//删除邮件路径
	/**
	 * q_id strings of the checked rows. They feed the delete request, the removal from mListItems,
	 * and deleteLocalEmail.
	 */
	private List<String> checked_list = new ArrayList<String>();//获取选中的item
	/**
	 * Maps an mListItems index to true for each checked row. getView only tests whether a key is
	 * present. It is cleared together with checked_list whenever check mode ends.
	 */
	private HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

	/**
	 * Search header. initView never sets a tag on it, which is how ClickEvent tells it apart from
	 * mail rows.
	 */
	private View headerView;
	// query
	private EditText keyword_edit;
	/**
	 * Container slid up before the search screen opens and slid back in onActivityResult.
	 */
	private LinearLayout rl_activity;
	/**
	 * Vertical position of the search box at the moment it was tapped. It is reused as the
	 * distance of the return animation.
	 */
	private float y;
	/**
	 * Theme id, used by getView to pick the row background.
	 */
	private int theme;
	/**
	 * Passed to DataBaseHelper along with the application context.
	 */
	private String Uid;
	private DataBaseHelper mDatabaseHelper;
	private SQLiteDatabase mDbWrite, mDbRead;
	/**
	 * Created anew on each tap of the back-to-top button.
	 */
	private MainFrameTask mMainFrameTask = null;
	/**
	 * One cursor field reused by InitArray, InitList, get_updatetime, update_unreadnum and
	 * deleteLocalEmail. Each of them closes it before returning.
	 */
	private Cursor mCursor = null;
	/**
	 * Server-issued sync cursor, sent as SEND_TIME when it is not empty. It is loaded from
	 * email_time, replaced by every successful refresh, and cleared to force a full reload.
	 */
	private String update_time;
	/**
	 * Key of this list's row in the email_time table.
	 */
	private String cate = "inBoxList";
	private ImageView mTopImageView;
	private HttpRequest httprequest;
	/**
	 * Created on first use and discarded on dismiss.
	 */
	private lskDialog progressDialog = null;

	/**
	 * Only inflates the layout and wires the views. Data loading starts in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.inboxlist, container, false);
		initView();
		return view;
	}

	/**
	 * Preferences are read first because every URL and request built later depends on OaUrl,
	 * Psession and Uid. The stored update_time is loaded before onResume runs the first fetch.
	 */
	public void initView() {

		httprequest = new HttpRequest();
		// Compared in getView against the dark theme to choose the row background.
		theme = PreferenceHelper.getTheme(getActivity());
		Shared = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Uid = Shared.getString("UID", "");
		mDatabaseHelper = DataBaseHelper.getInstance(getActivity()
				.getApplicationContext(), Uid);
		mDatabaseHelper = new DataBaseHelper(getActivity()
				.getApplicationContext(), Uid);
		Psession = Shared.getString("Psession", "");
		// Endpoint path shared by the list, refresh and paging requests.
		weburl = getString(R.string.url_email);
		deleteLayout = (RelativeLayout) view.findViewById(R.id.email_delete);
		view.findViewById(R.id.btn_emaildelete).setOnClickListener(this);
		// Taps on the panel itself reach onClick and hit its default branch. Only the button
		// inside triggers deletion.
		deleteLayout.setOnClickListener(this);
		// find
		layout = (LinearLayout) view.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) view.findViewById(R.id.imageView2);

		datanull = (LinearLayout) view.findViewById(R.id.datanull1);
		textnull1 = (TextView) view.findViewById(R.id.textnull);
		refreshBtn = (Button) view.findViewById(R.id.refreshbtn);

		// more bar init
		moreview = getActivity().getLayoutInflater().inflate(R.layout.morebar,
				null);
		// The footer is inflated once and reused; Getlist removes it and adds it again on every
		// successful load.
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		// ---listview---
		mlistview = (PullToRefreshListView) view.findViewById(R.id.emaillist);

		mTopImageView = (ImageView) view.findViewById(R.id.btn_backtotop);
		rl_activity = (LinearLayout) view.findViewById(R.id.rl_activitya);
		anim = new AnimationDrawable();
		// ----load
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();

		// Header and footer views are attached to this inner ListView, not to the pull-to-refresh
		// wrapper.
		actualListView = mlistview.getRefreshableView();

		mChoosedItems = new ArrayList<Map<String, Object>>();
		// *******query************
		headerView = ((LayoutInflater) getActivity().getSystemService(
				getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.search_header, null);
		keyword_edit = (EditText) headerView.findViewById(R.id.edit_email);
		// The header is added here, before InitList or Getlist call setAdapter, because older
		// platforms reject addHeaderView after an adapter is set.
		actualListView.addHeaderView(headerView);
		keyword_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved so onActivityResult can slide the container back by the same amount.
				y = keyword_edit.getY();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-y);
				animation.setDuration(300);
				// fillAfter keeps the container shifted after the animation, until the return
				// animation in onActivityResult.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								SearchEmailList.class);
						// Request code 100. onActivityResult runs the return animation whatever
						// the code or result.
						startActivityForResult(intent, 100);
						getActivity().overridePendingTransition(
								R.anim.animation_2, R.anim.animation_1);

					}
				});
				rl_activity.startAnimation(animation);
			}
		});

		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// GetDataTask needs a list to take LATEST_ID from, so a refresh before the first
				// load does nothing.
				if (null != mListItems) {
					new GetDataTask().execute();
				}
			}
		});
		morebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the spinner and hides the button, then waits 2000 ms before starting
				// GetMore. GetMore.onPostExecute restores the bar.
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				/* 延时加载 */
				handler.postDelayed(new Runnable() {
					public void run() {
						new GetMore().execute();
					}
				}, 2000);
			}
		});

		// The cast only works if the layout gives this ImageView an AnimationDrawable background.
		// Calling stop before start restarts the animation from its first frame.
		Drawable drawable1 = loadinggif.getBackground();
		anim = (AnimationDrawable) drawable1;
		anim.stop();
		anim.start();

		// Loads the stored cursor so the first fetch can send SEND_TIME and get only changes.
		get_updatetime(cate);// get update_time in db

		// *****获取分辨率
		final DisplayMetrics dm = new DisplayMetrics();
		// Example: on a density-2.0 screen the toast offset of 50 * density is 100 px.
		density = getResources().getDisplayMetrics().density;

		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnItemLongClickListener(new OnLongItemClick());
		actualListView.setOnScrollListener(this);
		// The checkbox selection is not read from the ListView's choice state. It is tracked in
		// state and checked_list.
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The back-to-top button starts a full reload (see listener).
		mTopImageView.setOnClickListener(listener);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning to the fragment always reloads the cache and fetches
		// from the server again.
		new GetCachelist().execute();
		super.onResume();
	}

	/**
	 * POSTs a loadList/refreshList request and expects a JSON object with "update_time" and
	 * "data". The new update_time is stored in the field and in email_time. Each item in the data
	 * array becomes a map in the returned list and replaces any emaillist_table row with the same
	 * q_id. Transport errors return an empty list. Parse errors are thrown to the caller.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = "";
		HttpPost ContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("ETYPE", "receive"));
		// TextUtils.isEmpty is true for both null and "", so a cleared cursor leaves SEND_TIME out
		// and asks for the full list.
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
			e.printStackTrace();
			// Network or encoding failures end the call here, before update_time or the database
			// is touched.
			return list;
		}
		// A non-200 status leaves result as "", which JSONObject rejects. The exception leaves the
		// method and Getlist catches it.
		JSONObject jsonobject = new JSONObject(result);
		// Set before "data" is checked, so even a response with no new data moves the cursor
		// forward.
		update_time = jsonobject.getString("update_time");
		// delete_duplicate_time removes any existing row for this cate and always returns false.
		// The insert therefore always runs, and the table ends up with exactly one row for the
		// cate.
		if (!delete_duplicate_time(cate)) {
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("update_time", update_time);
			values.put("cate", cate);
			mDbWrite.insert("email_time", null, values);
			mDbWrite.close();
		}
		String jsonstr = jsonobject.getString("data");
		// Either marker means there are no items. The cursor has already been saved at this point.
		if (jsonstr.equals("NONEWDATA") || jsonstr.equals("[]")) {
			return list;
		}
		JSONArray emailArray = new JSONArray(jsonstr);
		int length = emailArray.length();
		// getString throws if a key is missing. The loop then stops, and the rows already inserted
		// stay in the database.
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
			String to_name = item.getString("to_name");
			String user_uid = item.getString("user_uid");
			String dept_name = item.getString("dept_name");
			String priv_name = item.getString("priv_name");
			String to_priv_name = item.getString("to_priv_name");
			String to_dept_name = item.getString("to_dept_name");
			String copy_to_id = item.getString("copy_to_id");
			String copy_to_name = item.getString("copy_to_name");
			String to_id = item.getString("to_id");
			String copy_priv_name = item.getString("copy_priv_name");
			String copy_dept_name = item.getString("copy_dept_name");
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

			if (to_name != null) {
				map.put("to_name", to_name);
				map.put("to_id", to_id);
				map.put("user_uid", user_uid);
				map.put("dept_name", dept_name);
				map.put("priv_name", priv_name);
			}
			// The returned list keeps the server's order.
			list.add(map);
			// Same replace pattern as for update_time: any row with this q_id is deleted and a
			// fresh one is inserted.
			if (!delete_duplicate_data(q_id)) {
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("q_id", q_id);
				values.put("from_user_id", from_user_id);
				values.put("is_webmail", is_webmail);
				values.put("subject", subject);
				values.put("read_flag",
						read_flag);
				values.put("send_time",
						send_time);
				values.put("from_name",
						from_name);
				values.put("has_attachment",
						has_attachment);
				values.put("important_desc",
						important_desc);
				values.put("content", content);
				values.put("specific_time",
						specific_time);
				values.put("to_id", to_id);
				values.put("to_name", to_name);
				values.put("user_uid", user_uid);
				values.put("dept_name", dept_name);
				values.put("priv_name", priv_name);
				values.put("to_priv_name", to_priv_name);
				values.put("to_dept_name", to_dept_name);
				values.put("copy_to_id", copy_to_id);
				values.put("copy_to_name",
						copy_to_name);
				values.put("copy_priv_name",
						copy_priv_name);
				values.put("copy_dept_name",
						copy_dept_name);
				// Numeric form of specific_time. InitArray and InitList sort by it, newest first.
				values.put(
						"specific_timestamps",
						Compare_Time.parseDateToLong1(specific_time));
				mDbWrite.insert("emaillist_table", null,
						values);
				mDbWrite.close();
			}
		}
		return list;
	}

	// ----toast
	public void showtoast() {
		// The toast uses a custom layout. With newsnum 0 it shows the no-new-mail string.
		// Otherwise it shows the count followed by item_newemail, for example 3 followed by that
		// string. It is pinned across the top, offset by 50 * density pixels.
		View toastRoot = getActivity().getLayoutInflater().inflate(
				R.layout.toast, null);
		Toast toast = new Toast(getActivity());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {
			String no_newemail = getString(R.string.no_inbox_newemail);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		} else {
			String item_newemail = getString(R.string.item_newemail);
			String strpop = String.valueOf(newsnum) + item_newemail;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		// Reset so a later refresh that fails or is skipped reports no new mail instead of
		// repeating this count.
		newsnum = 0;
	}

	// more
	public void getMore(String path) throws Exception {
		// Asks the server for the next page of older mail and appends it to mListItems on the UI
		// thread. Every exception, including the parse failure on the end-of-list marker, is
		// caught and printed.
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));

		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "getMore"));
		// The current list size is the paging offset. Example: with 20 items loaded, CURRITERMS is
		// "20".
		params.add(new BasicNameValuePair("CURRITERMS", String
				.valueOf(mListItems.size())));
		params.add(new BasicNameValuePair("ETYPE", etype));

		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder builder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// readLine drops line breaks, so the body is joined without separators. That is
				// harmless for JSON.
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					builder.append(s);
					s = buffer.readLine();
				}
				// 转换成字符串
				String result = builder.toString();
				// NOMOREDATA is not JSON, so the JSONObject parse right after this throws. The
				// catch below swallows that exception, and only the listener and label changes
				// posted here take effect.
				if (result.equals("NOMOREDATA")) {
					// With the scroll listener removed, reaching the bottom no longer starts
					// GetMore.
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

				// Built off the UI thread and handed over in a posted runnable, so mListItems is
				// only changed on the UI thread.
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
					String important_desc = item.getString("important_desc");
					String is_webmail = item.getString("is_webmail");
					String from_user_id = item.getString("from_user_id");
					String content = item.getString("content");
					String copy_to_id = item.getString("copy_to_id");
					String copy_to_name = item.getString("copy_to_name");
					String to_name = item.getString("to_name");
					String to_id = item.getString("to_id");
					String copy_priv_name = item.getString("copy_priv_name");
					String copy_dept_name = item.getString("copy_dept_name");
					String to_priv_name = item.getString("to_priv_name");
					String to_dept_name = item.getString("to_dept_name");

					String user_uid = item.getString("user_uid");
					String dept_name = item.getString("dept_name");
					String priv_name = item.getString("priv_name");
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

					if (to_name != null) {
						map.put("to_name", to_name);
						map.put("to_id", to_id);
						map.put("user_uid", user_uid);
						map.put("dept_name", dept_name);
						map.put("priv_name", priv_name);

					}
					more.add(map);
				}
				// Runs on the handler's main thread. The list grows and the adapter is notified in
				// the same step.
				handler.post(new Runnable() {
					public void run() {
						mListItems.addAll(more);
						adapter.notifyDataSetChanged();
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// more
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible position 8 and 10 visible rows give 16. onScrollStateChanged
		// compares this value with the adapter's item count.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter does not exist until the first successful load.
		if ((adapter != null)) {
			// Paging starts only once scrolling has stopped, so a fling past the end triggers one
			// request when it settles.
			if (lastVisibleIndex == adapter.getCount()
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				new GetMore().execute();
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		// Only the delete button inside the delete panel opens the confirmation.
		switch (arg0.getId()) {
		case R.id.btn_emaildelete:
			Dialog();
			break;

		default:
			break;
		}
	}

	/**
	 * Asks for confirmation before deleting the checked mail.
	 */
	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_email_title);
		builder.setMessage(R.string.delete_email2);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// deleteListEmail reads checked_list in the background and clears it when it
				// finishes.
				new deleteListEmail().execute();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				// Cancelling leaves check mode the same way a finished delete does: selection
				// cleared, checkboxes hidden on redraw, panel hidden.
				checked_list.clear();
				state.clear();
				adapter.notifyDataSetChanged();
				deleteLayout.setVisibility(View.GONE);
				isCheckMode = false;
			}
		});
		builder.create().show();
	}

	// *******search*******
	public LinkedList<Map<String, Object>> getContactList(String path,
			String Key_Word) throws Exception {
		// Searches received mail for Key_Word, at most 10 results, and returns them as maps with
		// the same keys as the list items. Unlike getJSONArray, it writes nothing to the database,
		// and network errors are thrown to the caller.
		if (mChoosedItems.size() != 0) {
			mChoosedItems.clear();
		}
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("Kword", Key_Word));
		params.add(new BasicNameValuePair("ATYPE", "queryEmail"));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("ETYPE", "receive"));
		// Page size 10 limits the number of matches returned.
		params.add(new BasicNameValuePair("PAGE_SIZE", "10"));

		HttpEntity entity = null;
		entity = new UrlEncodedFormEntity(params, "UTF-8");
		NewsContentRequest.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
		StringBuilder builder = new StringBuilder();
		// A non-200 status returns an empty list.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String s = buffer.readLine();
			while (s != null) {
				builder.append(s);
				s = buffer.readLine();
			}
			// 转换成字符串
			String result = builder.toString();
			// The search response is a bare JSON array, not the object with update_time and data
			// that the list requests return.
			JSONArray affairsArray = new JSONArray(result);
			int length = affairsArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = affairsArray.getJSONObject(i);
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
				String to_name = item.getString("to_name");
				String to_id = item.getString("to_id");
				String copy_priv_name = item.getString("copy_priv_name");
				String copy_dept_name = item.getString("copy_dept_name");
				String to_priv_name = item.getString("to_priv_name");
				String to_dept_name = item.getString("to_dept_name");

				String user_uid = item.getString("user_uid");
				String dept_name = item.getString("dept_name");
				String priv_name = item.getString("priv_name");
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
				map.put("copy_priv_name", copy_priv_name);
				map.put("copy_dept_name", copy_dept_name);
				map.put("to_priv_name", to_priv_name);
				map.put("to_dept_name", to_dept_name);

				if (to_name != null) {
					map.put("to_name", to_name);
					map.put("to_id", to_id);
					map.put("user_uid", user_uid);
					map.put("dept_name", dept_name);
					map.put("priv_name", priv_name);
				}
				list.add(map);
			}
		}
		return list;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Slides the container from -y back to 0, undoing the slide-up started when the search box
		// was tapped.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -this.y, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		rl_activity.startAnimation(animation);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true for every key. Only a first (non-repeated) Back press acts: in check mode it
	 * drops the selection and leaves the mode, otherwise it finishes the host activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (isCheckMode) {
				// Clearing state unchecks every row on redraw.
				state.clear();
				checked_list.clear();
				adapter.notifyDataSetChanged();
				deleteLayout.setVisibility(View.GONE);
				isCheckMode = false;
			} else {
				getActivity().finish();
			}
		}
		return key;
	}

	/************* listView中每项的短按 *******************/
	private class ClickEvent implements AdapterView.OnItemClickListener {
		/**
		 * A tap in check mode toggles the row's checkbox and selection. Otherwise it marks the
		 * mail read in memory and in the database, then opens emailview with the row's fields.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, final long id) {
			// MyListAdapter ids are indices into mListItems, so i indexes mListItems and not the
			// ListView position, which header rows shift.
			if (id >= -1) {
				int i = (int) id;
				holder = (ViewHolder) view.getTag();
				// The search header carries no ViewHolder tag, so taps on it end here.
				if (null == holder || null == mListItems) {
					return;
				}
				// Unread rows are replaced by a copy with read_flag "1", so the notify below hides
				// the unread marker. The copy does not carry specific_timestamps.
				if (mListItems.get(i).get("read_flag").equals("0")) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", mListItems.get(i).get("q_id"));
					map.put("subject", mListItems.get(i).get("subject"));
					map.put("send_time", mListItems.get(i).get("send_time"));
					map.put("from_name", mListItems.get(i).get("from_name"));
					map.put("has_attachment", mListItems.get(i)
							.get("has_attachment"));
					map.put("important_desc", mListItems.get(i)
							.get("important_desc"));
					map.put("read_flag", "1");
					map.put("is_webmail", mListItems.get(i).get("is_webmail"));
					map.put("from_user_id", mListItems.get(i)
							.get("from_user_id"));
					map.put("to_name", mListItems.get(i).get("to_name"));
					map.put("content", mListItems.get(i).get("content"));
					map.put("specific_time", mListItems.get(i)
							.get("specific_time"));

					map.put("priv_name", mListItems.get(i).get("priv_name"));
					map.put("dept_name", mListItems.get(i).get("dept_name"));
					map.put("user_uid", mListItems.get(i).get("user_uid"));

					map.put("copy_to_id", mListItems.get(i).get("copy_to_id"));
					map.put("copy_to_name",
							mListItems.get(i).get("copy_to_name"));
					map.put("to_id", mListItems.get(i).get("to_id"));
					map.put("copy_priv_name",
							mListItems.get(i).get("copy_priv_name"));
					map.put("copy_dept_name",
							mListItems.get(i).get("copy_dept_name"));
					map.put("to_dept_name", mListItems.get(i)
							.get("to_dept_name"));
					map.put("to_priv_name", mListItems.get(i)
							.get("to_priv_name"));

					mListItems.set(i, map);
				}
				adapter.notifyDataSetChanged();
				String to_id = (String) mListItems.get(i).get("to_id");
				String copy_to_id = (String) mListItems.get(i).get("copy_to_id");

				String copy_to_name = (String) mListItems.get(i).get(
						"copy_to_name");
				String from_name = (String) mListItems.get(i).get("from_name");
				String to_name = (String) mListItems.get(i).get("to_name");
				String copy_priv_name = (String) mListItems.get(i).get(
						"copy_priv_name");
				String copy_dept_name = (String) mListItems.get(i).get(
						"copy_dept_name");
				String to_priv_name = (String) mListItems.get(i).get(
						"to_priv_name");
				String to_dept_name = (String) mListItems.get(i).get(
						"to_dept_name");
				// These come from the row's TextViews. send_time is the relative string getView
				// displays, not the raw server value.
				String q_id = (String) holder.q_idText.getText();
				String send_time = (String) holder.send_timeText.getText();
				String subject = (String) holder.subjectText.getText();
				String important_desc = (String) holder.importantText.getText();
				String is_webmail = (String) holder.is_webmailText.getText();
				String from_user_id = (String) holder.from_user_idText.getText();
				String specific_time = (String) holder.specific_timeText
						.getText();
				TextView q_idTextView = (TextView) view
						.findViewById(R.id.q_idText);
				// This is the q_id shown in the row. It is the value stored in checked_list.
				String email_ID = q_idTextView.getText().toString();
				// 检查模式
				if (isCheckMode) {
					// The checkbox is toggled by hand here. The row itself is not focusable as a
					// checkbox.
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.check);

					if (!checkBox.isChecked())// 未勾选时单击
					{

						checkBox.setChecked(true);// 勾选
						checked_list.add(email_ID);

						if (checkBox.isChecked()) {
							// Keyed by the mListItems index, so getView re-checks the same row
							// when views are recycled.
							state.put(i, checkBox.isChecked());// 保存勾选状态

						}
					} else // 已勾选时单击
					{
						checkBox.setChecked(false);// 不勾选
						state.remove(i);// 清除保存的状态

						// Removes every entry equal to this q_id from the selection.
						for (int j = 0; j < checked_list.size(); j++) {
							String has_id = checked_list.get(j);
							if (email_ID.equals(has_id)) {
								checked_list.remove(j);
							}
						}
					}
					// 不在批量模式
				} else {
					// update_unreadnum always returns true, so the view always opens after the
					// database update.
					if (update_unreadnum(q_id)) {
						Intent intent = new Intent(getActivity(),
								emailview.class);
						intent.putExtra("q_id", q_id);
						intent.putExtra("from_name", from_name);

						// to_name comes from the in-memory map, while the user, role and
						// department values come from the row's TextViews.
						if (to_name != null) {
							intent.putExtra("to_id", to_id);
							intent.putExtra("to_name", to_name);
							String user_uid = (String) holder.user_uid
									.getText();
							String priv_name = (String) holder.priv_name
									.getText();
							String dept_name = (String) holder.dept_name
									.getText();
							intent.putExtra("user_uid", user_uid);
							intent.putExtra("priv_name", priv_name);
							intent.putExtra("dept_name", dept_name);
						}
						intent.putExtra("copy_to_id", copy_to_id);
						intent.putExtra("copy_to_name", copy_to_name);
						intent.putExtra("send_time", send_time);
						intent.putExtra("subject", subject);
						intent.putExtra("important_desc", important_desc);
						intent.putExtra("is_webmail", is_webmail);
						intent.putExtra("from_user_id", from_user_id);
						intent.putExtra("specific_time", specific_time);
						// emailview is told this message comes from the receive box.
						intent.putExtra("etype", "receive");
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

	/** 长按事件 */
	private class OnLongItemClick implements AdapterView.OnItemLongClickListener {
		/**
		 * A long press only enters check mode and shows the delete panel. The pressed row is not
		 * checked. Returning true consumes the event, so no short tap follows.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			isCheckMode = true;
			adapter.notifyDataSetChanged();
			deleteLayout.setVisibility(View.VISIBLE);
			return true;
		}

	}

	// get data
	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		/**
		 * Requests mail newer than the first list item and returns it in server order. New rows
		 * also replace matching cached rows, and update_time is advanced. When the list is empty
		 * it returns null without fetching.
		 */
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			LinkedList<Map<String, Object>> list = null;
			HttpPost ContentRequest = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// With no cached items there is no LATEST_ID to send, so nothing is fetched.
			// onPostExecute then receives null and adds nothing.
			if (mListItems.size() == 0) {
				return list;
			} else {
				// The first item is the newest, because list reloads sort by specific_timestamps
				// in descending order.
				String LATEST_ID = (String) mListItems.get(0).get("q_id");
				list = new LinkedList<Map<String, Object>>();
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
					StringBuilder builder = new StringBuilder();
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));

						String s = buffer.readLine();
						while (s != null) {
							builder.append(s);
							s = buffer.readLine();
						}
						System.out.println(builder.toString() + "//////////////");
						JSONObject jsonobject = new JSONObject(
								builder.toString());
						// The cursor is advanced and saved with the same replace pattern as in
						// getJSONArray.
						update_time = jsonobject.getString("update_time");
						if (!delete_duplicate_time(cate)) {
							mDbWrite = mDatabaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("update_time", update_time);
							values.put("cate", cate);
							mDbWrite.insert("email_time",
									null, values);
							mDbWrite.close();
						}
						String jsonstr = jsonobject.getString("data");
						// A data value that is not an array throws into the catch below. The list
						// then comes back empty and newsnum keeps its old value.
						JSONArray emailArray = new JSONArray(jsonstr);
						// Counts the new items for the toast shown in onPostExecute.
						newsnum = emailArray.length();
						// Walks the array backwards and prepends, which keeps server order.
						// Example: items a, b, c are added as c, then b, then a, giving [a, b, c].
						for (int i = newsnum - 1; i + 1 > 0; i--) {
							JSONObject item = emailArray.getJSONObject(i);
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
							String to_name = item.getString("to_name");
							String to_id = item.getString("to_id");
							String copy_priv_name = item
									.getString("copy_priv_name");
							String copy_dept_name = item
									.getString("copy_dept_name");
							String to_priv_name = item
									.getString("to_priv_name");
							String to_dept_name = item.getString("to_dept_name");
							String user_uid = item.getString("user_uid");
							String dept_name = item.getString("dept_name");
							String priv_name = item.getString("priv_name");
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
							// In this parser the copy and recipient-role fields are only put into
							// the map inside this branch.
							if (to_name != null) {
								map.put("to_name", to_name);
								map.put("to_id", to_id);
								map.put("user_uid", user_uid);
								map.put("dept_name", dept_name);
								map.put("priv_name", priv_name);
								map.put("copy_to_id", copy_to_id);
								map.put("copy_to_name", copy_to_name);
								map.put("copy_priv_name", copy_priv_name);
								map.put("copy_dept_name", copy_dept_name);
								map.put("to_priv_name", to_priv_name);
								map.put("to_dept_name", to_dept_name);
							}
							map.put("specific_time", specific_time);
							list.addFirst(map);

							// Replace any cached row with this q_id, as in getJSONArray.
							if (!delete_duplicate_data(q_id)) {
								mDbWrite = mDatabaseHelper
										.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("q_id", q_id);
								values.put("is_webmail", is_webmail);
								values.put("from_user_id", from_user_id);
								values.put("subject", subject);
								values.put("read_flag",
										read_flag);
								values.put("send_time",
										send_time);
								values.put("from_name",
										from_name);
								values.put("has_attachment",
										has_attachment);
								values.put("important_desc",
										important_desc);
								values.put("content", content);
								values.put("specific_time",
										specific_time);
								values.put("to_id", to_id);
								values.put("to_name", to_name);
								values.put("user_uid", user_uid);
								values.put("dept_name", dept_name);
								values.put("priv_name", priv_name);
								values.put("to_priv_name",
										to_priv_name);
								values.put("to_dept_name",
										to_dept_name);

								values.put("copy_to_id",
										copy_to_id);
								values.put("copy_to_name",
										copy_to_name);
								values.put("copy_priv_name",
										copy_priv_name);
								values.put("copy_dept_name",
										copy_dept_name);
								values.put(
										"specific_timestamps",
										Compare_Time
												.parseDateToLong1(specific_time));
								mDbWrite.insert("emaillist_table",
										null, values);
								mDbWrite.close();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}// -----
			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if (result != null) {
				// New mail goes before the existing items, in server order.
				mListItems.addAll(0, result);
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// Ends the pull-to-refresh animation whether or not the request succeeded.
			mlistview.onRefreshComplete();
			// Shown even when the fetch failed or was skipped. With newsnum at 0, it reports no
			// new mail.
			showtoast();
			super.onPostExecute(result);
		}
	}

	// Init Array
	public void InitArray() {
		// Replaces mListItems with every cached row, newest first, without touching visibility or
		// the adapter. Getlist calls it after getJSONArray has written the database.
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from emaillist_table order by specific_timestamps desc ", null);
		while (null != mCursor && mCursor.moveToNext()) {
			setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();
	}

	// init listView
	public void InitList() {
		// Loads the cache the same way as InitArray and then sets up the view. An empty cache
		// shows the empty panel. Otherwise the adapter is created and attached.
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from emaillist_table order by specific_timestamps desc ", null);
		while (null != mCursor && mCursor.moveToNext()) {
			setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();
		if (mListItems.size() == 0) {
			// With nothing cached, the cursor is cleared so the next fetch leaves out SEND_TIME
			// and gets the full list.
			update_time = "";
			actualListView.setVisibility(View.GONE);
			datanull.setVisibility(View.VISIBLE);
		} else {
			try {
				if (mListItems.size() > 0) {
					adapter = new MyListAdapter(getActivity()
							.getApplicationContext());
				} else {
					update_time = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			actualListView.setAdapter(adapter);
		}
	}

	// get update_time in db
	public void get_updatetime(String cate) {
		// Reads every email_time row for cate. When there are several rows the last one wins, and
		// with none update_time keeps its current value.
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from email_time where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[] { String.valueOf(cate) });
		while (null != mCursor && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("update_time", mCursor.getString(mCursor
					.getColumnIndex("update_time")));
			map.put(
					"cate",
					mCursor.getString(mCursor.getColumnIndex("cate")));
			lists.add(map);
		}
		mCursor.close();
		mDbRead.close();
		for (int i = 0; i < lists.size(); i++) {
			update_time = lists.get(i).get("update_time").toString();
		}
	}

	// delete existing update_time of this category in db
	public boolean delete_duplicate_time(String cate) {
		// Deletes every email_time row for cate, opening a write handle only when there is a row
		// to remove. It always returns false, so the caller's insert always runs.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();

		String sql = "select * from email_time where cate= ? ";
		Cursor cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(cate) });
		if (cursor.getCount() == 0) {
			dbRead.close();
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite
					.delete("email_time", "cate"
							+ "=?", new String[] { String.valueOf(cate) });
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		return false;
	}

	// set array list
	public void setCachesList(Cursor mCursor) {
		// Copies the cursor's current row into a map and appends it to mListItems. The caller must
		// have created the list first.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id", mCursor.getString(mCursor
				.getColumnIndex("q_id")));
		map.put("read_flag", mCursor.getString(mCursor
				.getColumnIndex("read_flag")));
		map.put("subject", mCursor.getString(mCursor
				.getColumnIndex("subject")));
		map.put("send_time", mCursor.getString(mCursor
				.getColumnIndex("send_time")));
		map.put("from_name", mCursor.getString(mCursor
				.getColumnIndex("from_name")));
		map.put("has_attachment", mCursor.getString(mCursor
				.getColumnIndex("has_attachment")));
		map.put("important_desc", mCursor.getString(mCursor
				.getColumnIndex("important_desc")));
		map.put("is_webmail", mCursor.getString(mCursor
				.getColumnIndex("is_webmail")));
		map.put("from_user_id", mCursor.getString(mCursor
				.getColumnIndex("from_user_id")));

		map.put("content", mCursor.getString(mCursor
				.getColumnIndex("content")));
		map.put("specific_time", mCursor.getString(mCursor
				.getColumnIndex("specific_time")));
		map.put("to_id", mCursor.getString(mCursor
				.getColumnIndex("to_id")));
		map.put("to_name", mCursor.getString(mCursor
				.getColumnIndex("to_name")));
		map.put("user_uid", mCursor.getString(mCursor
				.getColumnIndex("user_uid")));
		map.put("dept_name", mCursor.getString(mCursor
				.getColumnIndex("dept_name")));
		map.put("priv_name", mCursor.getString(mCursor
				.getColumnIndex("priv_name")));
		map.put("to_priv_name", mCursor.getString(mCursor
				.getColumnIndex("to_priv_name")));
		map.put("to_dept_name", mCursor.getString(mCursor
				.getColumnIndex("to_dept_name")));
		map.put("copy_to_id", mCursor.getString(mCursor
				.getColumnIndex("copy_to_id")));
		map.put("copy_to_name", mCursor.getString(mCursor
				.getColumnIndex("copy_to_name")));
		map.put("copy_priv_name", mCursor.getString(mCursor
				.getColumnIndex("copy_priv_name")));
		map.put("copy_dept_name", mCursor.getString(mCursor
				.getColumnIndex("copy_dept_name")));

		// Kept as the string read from the database.
		map.put("specific_timestamps", mCursor.getString(mCursor
				.getColumnIndex("specific_timestamps")));
		mListItems.add(map);
	}

	// delete duplicate in db
	public boolean delete_duplicate_data(String q_id) {
		// Deletes every emaillist_table row with this q_id and always returns false. Callers use
		// it to turn each insert into a replacement.
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from emaillist_table where q_id= ? ";
		Cursor cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(q_id) });
		if (cursor.getCount() == 0) {
			dbRead.close();
			cursor.close();
		} else {
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("emaillist_table",
					"q_id" + "=?",
					new String[] { String.valueOf(q_id) });
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		return false;
	}

	// update status in db
	public boolean update_unreadnum(String q_id) {
		// Sets read_flag to "1" for this q_id in emaillist_table and always returns true. On
		// IllegalStateException it calls itself again before closing.
		mDbWrite = mDatabaseHelper.getWritableDatabase();
		String sql = "select * from emaillist_table where q_id= ? ";
		try {
			mCursor = mDbWrite.rawQuery(sql, new String[] { String.valueOf(q_id) });
			ContentValues values = new ContentValues();
			values.put("read_flag", "1");
			mDbWrite.update("emaillist_table", values,
					"q_id" + "=?",
					new String[] { String.valueOf(q_id) });
		} catch (IllegalStateException e) {
			e.printStackTrace();
			update_unreadnum(q_id);
		}
		mDbWrite.close();
		mCursor.close();
		return true;
	}
	
	/**
	 * Deletes the cached row for each q_id in checked_list. Ids with no row are skipped.
	 */
	public void deleteLocalEmail() {
		for (int i = 0; i < checked_list.size(); i++) {
			String delete_id = checked_list.get(i);
			mDbRead = mDatabaseHelper.getReadableDatabase();

			String sql = "select * from emaillist_table where q_id= ? ";
			mCursor = mDbRead.rawQuery(sql, new String[] { String.valueOf(delete_id) });
			if (mCursor.getCount() == 0) {
				mDbRead.close();
				mCursor.close();
			} else {
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				mDbWrite.delete("emaillist_table", "q_id"
						+ "=?", new String[] { String.valueOf(delete_id) });
				mDbRead.close();
				mCursor.close();
				mDbWrite.close();
			}
		}
	}

	/**
	 * Cached views of one row. Several of these TextViews also carry the row's q_id and other
	 * fields, which ClickEvent reads back.
	 */
	public final class ViewHolder {
		public TextView from_nameText;
		public TextView subjectText;
		public TextView contentText;
		public TextView send_timeText;
		public TextView importantText;
		public TextView q_idText;
		public TextView from_user_idText;
		public ImageView attachView;
		public ImageView read_flag_imageview;
		public TextView is_webmailText;
		public TextView specific_timeText;
		public TextView dept_name;
		public TextView priv_name;
		public CheckBox check;

		public TextView click_count;

		public TextView user_uid;

		public TextView subject_colorText;
	}

	/**
	 * Full reload started by the back-to-top button. Clearing update_time makes the next fetch
	 * leave out SEND_TIME. Getlist is started from here, and its onPostExecute dismisses the
	 * dialog shown in this task's onPostExecute.
	 */
	public class MainFrameTask extends AsyncTask<Integer, String, Integer> {
		private inBoxList list = null;

		public MainFrameTask(inBoxList inBoxList) {
			this.list = inBoxList;
		}

		@Override
		protected void onCancelled() {
			// Cancelling dismisses the progress dialog.
			this.list.stopProgressDialog();
			super.onCancelled();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			try {
				// A null cursor counts as empty, so getJSONArray leaves out SEND_TIME.
				update_time = null;
				new Getlist().execute();
			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Shows the progress dialog and hides the list until Getlist shows it again.
			this.list.startProgressDialog();
			actualListView.setVisibility(View.GONE);

			super.onPostExecute(result);
		}
	}

	/**
	 * Binds rows directly from the static mListItems field, so every reassignment of that field
	 * appears on the next notify. Item ids equal positions.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			// ClickEvent relies on this: the id it receives is the index into mListItems.
			return position;
		}

		/**
		 * Inflates a row and its holder only when no recycled view is available. Each call rebinds
		 * every field and indicator, because a recycled view still shows the previous item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.emailitem, null);
				// This assigns the fragment's shared holder field, not a local variable.
				holder = new ViewHolder();

				// Rows get the dark or light background depending on the theme.
				if (theme == R.style.AppTheme_Black) {
					convertView
							.setBackgroundResource(R.drawable.item_background2);
				} else {
					convertView
							.setBackgroundResource(R.drawable.item_background1);
				}
				holder.from_nameText = (TextView) convertView
						.findViewById(R.id.from_nameText);

				holder.subjectText = (TextView) convertView
						.findViewById(R.id.subjectText);

				holder.contentText = (TextView) convertView
						.findViewById(R.id.contentText);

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
				holder.user_uid = (TextView) convertView
						.findViewById(R.id.user_uid);
				holder.dept_name = (TextView) convertView
						.findViewById(R.id.dept_name);
				holder.priv_name = (TextView) convertView
						.findViewById(R.id.priv_name);

				holder.check = (CheckBox) convertView.findViewById(R.id.check);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String from_name = mListItems.get(position).get("from_name")
					.toString();
			if (isCheckMode) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// The check state is restored from state by position, because recycled rows would
			// otherwise keep another row's checkbox state.
			holder.check.setChecked(state.get(position) != null ? true : false);
			// Keeps only the text before "<". Example: "Ops <ops@host>" becomes "Ops ". A name
			// that starts with "<" is left whole.
			if (from_name.contains("<")) {
				String temp = from_name
						.substring(0, from_name.indexOf("<"));
				if (!temp.equals("")) {
					from_name = temp;
				}
			}

			holder.from_nameText.setText(from_name);

			holder.subjectText.setText((String) mListItems.get(position).get(
					"subject"));

			String content = mListItems.get(position).get("content")
					.toString();
			// Content is parsed as HTML, so tags are rendered or stripped instead of shown as
			// text.
			holder.contentText.setText(Html.fromHtml(content));

			holder.specific_timeText.setText((String) mListItems.get(position)
					.get("specific_time"));

			String str_send_time = null;
			// The label is computed from the current update_time and the row's specific_time as a
			// timestamp, so it can change after each refresh.
			str_send_time = Compare_Time
					.send_time_list(update_time, Compare_Time
							.parseDateToLong1(
									(String) mListItems.get(position).get(
											"specific_time")).toString());
			holder.send_timeText.setText(str_send_time);

			holder.q_idText.setText((String) mListItems.get(position).get(
					"q_id"));

			holder.is_webmailText.setText((String) mListItems.get(position)
					.get("is_webmail"));
			holder.from_user_idText.setText((String) mListItems.get(position)
					.get("from_user_id"));
			holder.user_uid.setText((String) mListItems.get(position).get(
					"user_uid"));
			holder.dept_name.setText((String) mListItems.get(position).get(
					"dept_name"));
			holder.priv_name.setText((String) mListItems.get(position).get(
					"priv_name"));
			String read_flag = (String) mListItems.get(position).get(
					"read_flag");

			String has_attachment = (String) mListItems.get(position).get(
					"has_attachment");
			String important_desc = (String) mListItems.get(position).get(
					"important_desc");

			// "1" and "2" show the two importance labels in red. Any other value hides the label
			// but keeps its space.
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
			// The unread marker shows only when read_flag is "0". It keeps its space when hidden.
			if (read_flag.equals("0")) {
				holder.read_flag_imageview.setVisibility(View.VISIBLE);
			} else {
				holder.read_flag_imageview.setVisibility(View.INVISIBLE);
			}
			// The attachment icon shows only when has_attachment is "1".
			if (has_attachment.equals("1")) {
				holder.attachView.setVisibility(View.VISIBLE);
			} else {
				holder.attachView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Runs getMore off the UI thread, then restores the footer bar.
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
			// Puts the footer back in its idle state once the page request has ended, successfully
			// or not.
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	}

	/**
	 * Does no background work. onPostExecute runs on the UI thread, so InitList reads the database
	 * there before Getlist starts the network fetch.
	 */
	private class GetCachelist extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			return "";
		}

		@Override
		protected void onPostExecute(String Item) {
			// The cache is shown first and the server fetch follows.
			InitList();
			new Getlist().execute();
			super.onPostExecute(Item);
		}
	}

	/**
	 * Sends the checked ids to the server's delete endpoint in one GET, then updates the list, the
	 * cache and the check-mode UI.
	 */
	private class deleteListEmail extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			String status = "";
			String delete_id = "";
			System.out.println("checked_list===" + String.valueOf(checked_list));
			for (int i = 0; i < checked_list.size(); i++) {
				// Ids are joined with commas. Example: ["12", "15", "20"] gives "12,15,20".
				delete_id += checked_list.get(i);
				if (i < checked_list.size() - 1) {
					delete_id += ",";
				}
			}
			deleteEmailPath = OaUrl
					+ "/general/email/inbox/delete.php?app=mobile&action=delete&DELETE_STR=";

			HttpGet httpGet = new HttpGet(deleteEmailPath + delete_id);
			// The session is passed as a cookie here, not as a form parameter.
			httpGet.setHeader("Cookie", "PHPSESSID=" + Psession);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					// The body is read and discarded. Any 200 response counts as "OK".
					EntityUtils.toString(httpResponse
							.getEntity());
					status = "OK";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a successful request removes the checked items from the in-memory list.
			if ("OK".equals(result)) {
				// 从list中删掉选中的item
				for (int i = 0; i < mListItems.size(); i++) {
					for (int j = 0; j < checked_list.size(); j++) {
						String note_id = (String) mListItems.get(i).get(
								"q_id");
						if (note_id.equals(checked_list.get(j))) {
							mListItems.remove(i);
							// re-examine the item that moved into index i
							i--;
							break;
						}
					}
				}
			}
			// Database rows are deleted whether or not the server request succeeded, since this
			// call does not check the status string.
			deleteLocalEmail();
			checked_list.clear();
			state.clear();
			adapter.notifyDataSetChanged();
			deleteLayout.setVisibility(View.GONE);
			isCheckMode = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * Does the main server fetch. On success it reloads the list from the freshly written cache
	 * and sets up the footer and adapter. Otherwise it shows the empty panel.
	 */
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// getJSONArray has already written the fetched rows to the database before this
				// field is set.
				mListItems1 = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure a new empty list is returned, and mListItems1 keeps its previous
				// value.
				return new LinkedList<Map<String, Object>>();
			}
			return mListItems1;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> Item) {
			actualListView.setVisibility(View.VISIBLE);
			stopProgressDialog();
			anim.stop();
			layout.setVisibility((View.GONE));
			DataCacheUtils.contrastList(mListItems1, mListItems);
			try {
				// mListItems here is still the list loaded before the fetch.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					textnull1.setText(getString(R.string.inboxnodata));
					mTopImageView.setVisibility(View.GONE);
				} else {
					// Reloads from the database, so the screen shows the cache, newest first,
					// including the rows just fetched.
					InitArray();
					// Removing before adding keeps exactly one footer across repeated loads.
					actualListView.removeFooterView(moreview);
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setVisibility(View.VISIBLE);
					datanull.setVisibility(View.GONE);
					// The adapter is created on the first non-empty load. After that, notifying it
					// is enough, because it reads mListItems directly.
					if (null == adapter) {
						adapter = new MyListAdapter(getActivity());
						actualListView.setVisibility(View.VISIBLE);
						actualListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTopImageView.setVisibility(View.VISIBLE);
			super.onPostExecute(Item);
		}
	}

	/**
	 * Creates the dialog only when none exists, so repeated calls show the same instance.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = lskDialog.createDialog(getActivity());
			progressDialog.setMessage("数据更新中...");
		}
		progressDialog.show();
	}

	/**
	 * The field is set to null after dismissing, so the next start builds a new dialog for the
	 * current activity.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The back-to-top button forces a full reload: it hides itself, deletes all rows in
	 * emaillist_table, and runs MainFrameTask.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mMainFrameTask = new MainFrameTask(inBoxList.this);
			mTopImageView.setVisibility(View.GONE);
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			DataCacheUtils.delete_allcate(mDbWrite, "emaillist_table");  // 删除全部列表已有数据
			mMainFrameTask.execute();
		}
	};
	/**
	 * Each run sends a new Message with what set to 1 to handler.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

}
