/*
 * Shows a pull-to-refresh list of news items for the logged-in user, backed by a local SQLite
 * cache. Each resume first fills the rows from table_news_list and then fetches the server list
 * with the stored update marker. The fetch saves every item and the new marker back to the
 * database before the rows are reloaded from the cache. Pulling down asks only for items newer
 * than the first row and prepends them; reaching the end of the list or tapping the footer asks
 * for more, using the current row count as offset, and appends them. Background tasks stage their
 * results in separate lists that are merged into the shared row list only on the UI thread, and
 * the adapter is then notified.
 */
package com.td.list;

import android.content.ContentValues;
import android.content.Context;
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.Compare_Time;
import com.td.lib.DataBaseHelper;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.lib.lskDialog;
import com.td.utils.DataCacheUtils;
import com.td.view.newsview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener so it can track the last visible row and start paging
 * when scrolling stops at the end.
 */
public class newslist extends BaseActivity implements AbsListView.OnScrollListener {

	private HttpRequest httprequest;
	private String weburl;
	/**
	 * Login preferences, read once in onCreate for the server base URL, the session value sent
	 * with each request and the user id passed to the database helper.
	 */
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String Uid;
	private DataBaseHelper mDatabaseHelper;
	private SQLiteDatabase mDbWrite;

	/**
	 * Rows the adapter shows. Being static, the list is shared by every instance of this screen;
	 * InitList and InitArray replace it, and the tasks only change it in onPostExecute.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/**
	 * Latest batch returned by getJSONArray, compared against the shown rows in
	 * Getlist.onPostExecute.
	 */
	private static LinkedList<Map<String, Object>> mListItems1;
	/**
	 * Staging buffers filled on background threads by GetDataTask and getMore; their onPostExecute
	 * merges them into mListItems and clears them, so the adapter's list is never changed off the
	 * UI thread.
	 */
	private LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>(), moreItems = new LinkedList<Map<String, Object>>();
	private PullToRefreshListView mlistview;

	/**
	 * Server-issued update marker sent with list and refresh requests; loaded from table_news,
	 * replaced from each reply, and null until one is loaded or received.
	 */
	private String update_time;
	private SQLiteDatabase mDbRead;
	private Handler handler;

	/**
	 * Number of items the last refresh returned; showtoast reads it and resets it to 0.
	 */
	private static int newsnum;
	private float density;

	/**
	 * Footer holding the load-more button, inflated once and attached only when the list holds at
	 * least ten rows.
	 */
	private View moreview;

	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout datanull;
	private TextView textnull;
	private ImageView mTopImageView;
	private Button refreshBtn;
	private TextView moretext;
	private RelativeLayout morebutton;

	private MainFrameTask mMainFrameTask = null;
	private lskDialog progressDialog = null;
	/**
	 * Shared by getView and the click handler, each of which overwrites it, so it only refers to
	 * the last bound or clicked row.
	 */
	private ViewHolder holder = null;

	private MyListAdapter adapter;
	private ListView actualListView;

	private ProgressBar moreprogress;
	private TextView loadingText;
	/**
	 * Key under which this screen's update marker is stored in table_news.
	 */
	private final String cate = "newslist";

	private Cursor mCursor=null;
	/**
	 * Theme resource id, compared in getView to pick the row background.
	 */
	private int theme;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newslist);
		httprequest=new HttpRequest();
		weburl = getString(R.string.url_news);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		mDatabaseHelper=DataBaseHelper.getInstance(getApplicationContext(), Uid);
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), Uid);

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// Placeholder only; it is replaced by the loading image's own background further down.
		anim = new AnimationDrawable();

		loadinggif.setVisibility(View.VISIBLE);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		textnull = (TextView) findViewById(R.id.textnull);
		refreshBtn = (Button) findViewById(R.id.refreshbtn);

		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		moreprogress = (ProgressBar) moreview
				.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);

		handler = new Handler();

		mlistview = (PullToRefreshListView) findViewById(R.id.newslist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);

		actualListView = mlistview.getRefreshableView();
		// With rows present a pull fetches incrementally, anchored on the first row's q_id; with
		// no rows there is no anchor, so the pull ends at once and a full fetch runs instead.
		mlistview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if(mListItems!=null && mListItems.size() > 0){
						new GetDataTask().execute();
						}else{
						mlistview.onRefreshComplete();
						new Getlist().execute();
						}
					}
				});
	
		// The button hides itself and shows the spinner and loading text while GetMore runs;
		// GetMore.onPostExecute restores them.
		morebutton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moreprogress.setVisibility(View.VISIBLE);
						morebutton.setVisibility(View.GONE);
						loadingText.setVisibility(View.VISIBLE);
						new GetMore().execute();
					}
				});
		

		Drawable ob = loadinggif.getBackground();
		// The cast needs the ImageView's background to be an AnimationDrawable, or it throws
		// ClassCastException; stopping before starting restarts the animation from its first
		// frame.
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		// Loads the saved marker before any fetch, so the first Getlist sends it.
		get_updatetime(cate);
		DisplayMetrics metrics = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		theme=PreferenceHelper.getTheme(getApplicationContext());
		mTopImageView.setOnClickListener(listener);
	}
	@Override
	public void onResume(){
		// Runs on every resume, so coming back from the detail screen reloads the cache and
		// fetches again.
		new GetCachelist().execute();
		super.onResume();
	}
	

	/**
	 * Runs on a background thread. It fetches the server list newer than update_time, stores the
	 * reply's marker, and writes each returned item to table_news_list, replacing any cached row
	 * with the same q_id. It returns the items in server order, or an empty list when data is
	 * "NONEWDATA" or "[]". Network and JSON errors propagate to Getlist, which catches them.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(path,Psession,"news",update_time);
		JSONObject jsonobject = new JSONObject(result);
		// The marker is taken before the data is parsed, so a later parse failure still leaves the
		// new marker in the field and the database.
		update_time = jsonobject.getString("update_time");
		// delete_duplicate_time removes the old row and returns false, so this branch always runs
		// and the category keeps one marker row.
		if(!delete_duplicate_time("newslist"))
		{
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			ContentValues values=new ContentValues();
			values.put("update_time",update_time);
			values.put("cate", "newslist");
			mDbWrite.insert("table_news", null,values);
			mDbWrite.close();
		}
		String jsonstr = jsonobject.getString("data");
		if (!jsonstr.equals("NONEWDATA")&& !jsonstr.equals("[]")) {
			JSONArray newsArray = new JSONArray(jsonstr);
			int length = newsArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = newsArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String read_flag = item.getString("read_flag");
				String subject = item.getString("subject");
				String send_time = item.getString("send_time");
				String from_name = item.getString("from_name");
				String has_attachment = item.getString("has_attachment");
				String click_count = item.getString("click_count");
				String subject_color = item.getString("subject_color");
				String content=item.getString("content");
				String specific_time = item.getString("specific_time");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("click_count", click_count);
				map.put("subject_color", subject_color);
				map.put("content", content);
				// These maps use the key specific_time, while rows read back from the cache use
				// specific_timestamps, the only key getView formats a relative time from.
				map.put("specific_time",specific_time);
			
				list.add(map);
				// Delete-then-insert, keeping one cached row per q_id.
				if(!delete_duplicate_data(q_id)) 
				{
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					ContentValues values=new ContentValues();
					values.put("q_id",q_id);
					values.put("subject", subject);
					values.put("read_flag",read_flag);
					values.put("send_time", send_time);
					values.put("from_name", from_name);
					values.put("has_attachment", has_attachment);
					values.put("content", content);
					values.put("specific_timestamps", specific_time);
					values.put("subject_color", subject_color);
					values.put("click_count", click_count);
					mDbWrite.insert("table_news_list", null,values);
					mDbWrite.close();
				}
			}

		}
		return list;
	}

	/**
	 * Requests the next page, passing the current row count as the offset: with 20 rows shown,
	 * "20" is sent. Parsed items go to moreItems and are merged by GetMore.onPostExecute. These
	 * items are not written to the cache and carry no timestamp, so getView shows their send_time.
	 * Errors are logged, and moreItems keeps whatever was parsed before the failure.
	 */
	public void getMore(String path) throws Exception {
		String result = httprequest.getDataMore(path,Psession,"news",String.valueOf(mListItems.size()));
		try {
			// The "NOMOREDATA" reply is not JSON, so the JSONObject parse below throws and the
			// catch ends the method. The footer changes posted here to the UI thread still run.
			if (result.equals("NOMOREDATA")) {
				final String all_been_loaded = getString(R.string.all_been_loaded);
				// Views may only be touched on the UI thread. Removing the scroll listener stops
				// reaching the end of the list from starting GetMore again, and the footer text
				// reports that everything is loaded.
				handler.post(new Runnable() {
					public void run() {
						actualListView.setOnScrollListener(null);
						moreview.setOnClickListener(null);
						moretext.setText(all_been_loaded);
						moreview.setFadingEdgeLength(0);
					}
				});
			}
			JSONObject jsonobject = new JSONObject(result);
			String jsonstr = jsonobject.getString("data");
			JSONArray affairsArray = new JSONArray(jsonstr);
			int length = affairsArray.length();

			for (int i = 0; i < length; i++) {
				JSONObject item = affairsArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String read_flag = item.getString("read_flag");
				String subject = item.getString("subject");
				String send_time = item.getString("send_time");
				String from_name = item.getString("from_name");
				String has_attachment = item.getString("has_attachment");
				String click_count = item.getString("click_count");
				String subject_color = item.getString("subject_color");
				String content=item.getString("content");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("click_count", click_count);
				map.put("subject_color", subject_color);
				map.put("content", content);
				moreItems.add(map);// added to the list on the UI thread

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Copies the stream to a byte array in 1024-byte chunks until read returns -1, then closes
	 * both streams.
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

	/**
	 * Shows a custom toast across the top of the screen. With newsnum 3 the text is "3" followed
	 * by the item_newnews string; with 0 it is no_newnews. The offset is 50 density-independent
	 * pixels, so with density 2.0 it is 100 pixels. newsnum is reset so the next refresh counts
	 * from 0.
	 */
	public void showtoast() {
		View toastRoot = this.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {
			String no_newnews = getString(R.string.no_newnews);
			tv.setText(no_newnews);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50f * density));
			toast.show();
		} else {
			String item_newnews = getString(R.string.item_newnews);
			String strpop = String.valueOf(newsnum) + item_newnews;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50f * density));
			toast.show();
		}
		newsnum = 0;
	}

	public void OnBackToMain(View view) {
		finish();
	}

	private int lastVisibleIndex;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row, counting any header or footer rows: firstVisibleItem 5
		// with 6 visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the last visible index equal to the item count, one past
		// the last data row. With 10 items, lastVisibleIndex 10 starts GetMore.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& adapter != null
				&& lastVisibleIndex == adapter.getCount()) {
			moreprogress.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			new GetMore().execute();
		}
	}
	

	/**
	 * Does no background work; it only defers InitList and the network fetch to a later turn on
	 * the UI thread.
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
			new Getlist().execute();
			super.onPostExecute(result);
		}
	}
	

	/**
	 * Back-to-top button. It clears the cached items, then MainFrameTask sets update_time to null
	 * and starts a full Getlist, while a progress dialog covers the hidden list.
	 * Getlist.onPostExecute dismisses the dialog and reloads the rows.
	 */
	private final View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainFrameTask = new MainFrameTask(newslist.this);
			mTopImageView.setVisibility(View.GONE);
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			DataCacheUtils.delete_allcate(mDbWrite, "table_news_list");
			mMainFrameTask.execute();
		}
	};

	
	/**
	 * Reads every marker row of the category; the loop below leaves the last row's value in
	 * update_time. With no rows, update_time keeps its current value.
	 */
	public void get_updatetime(String cate) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from table_news where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[] { String.valueOf(cate) });
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// This local shadows the field; the field is only set in the loop below.
			String update_time = mCursor.getString(mCursor.getColumnIndex("update_time"));
			String cate1 = mCursor.getString(mCursor.getColumnIndex("cate"));		
			map.put("update_time", update_time);
			map.put("cate", cate1);
			lists.add(map);
		}
		mCursor.close();
		mDbRead.close();
		for(int i=0;i<lists.size();i++)
		{
			update_time=lists.get(i).get("update_time").toString();	
		}

	}
	

	/**
	 * Rebuilds the rows from the cache, newest first by specific_timestamps, and attaches a new
	 * adapter when any exist. Otherwise it shows the empty view and clears update_time, so the
	 * next fetch sends an empty marker. It does not make the list visible again; Getlist does.
	 */
	public void InitList() {
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor=mDbRead.rawQuery("select * from table_news_list order by specific_timestamps desc ",null);
		while (mCursor != null && mCursor.moveToNext()) {
			setCachesList(mCursor);
        }
		mCursor.close();
		mDbRead.close();
	
		if (mListItems.size() > 0) {
			try {
				adapter = new  MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			actualListView.setVisibility(View.GONE);
			datanull.setVisibility(View.VISIBLE);
			update_time="";
			
		}

	}
	
	/**
	 * Deletes all marker rows of the category when any exist. It returns false in every case, so
	 * callers always insert the new marker, and the net effect is a replace.
	 */
	public boolean delete_duplicate_time(String cate) {
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from table_news where cate= ? ";
		Cursor cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(cate) });
		if(cursor.getCount()==0)
		{
			dbRead.close();
			cursor.close();
		}
		else
		{
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("table_news", "cate=?",new String[] { String.valueOf(cate) });
			dbRead.close();
			cursor.close();
			dbWrite.close();
			
		}
		return false;
	
	}
	
	/**
	 * Same cache reload as InitList without touching views; Getlist calls it after the server data
	 * is saved, so rows come back sorted and carrying their stored timestamps.
	 */
	public void InitArray() {
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor=mDbRead.rawQuery("select * from table_news_list order by specific_timestamps desc ",null);
		while (mCursor != null && mCursor.moveToNext()) {
			setCachesList(mCursor);
        }
		mCursor.close();
		mDbRead.close();
	}
	

	/**
	 * Copies the cursor's current row into a map keyed by column name and appends it to
	 * mListItems; the caller must already have moved the cursor onto a row.
	 */
	public void setCachesList(Cursor mCursor)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id",mCursor.getString(mCursor.getColumnIndex("q_id")));
		map.put("read_flag",mCursor.getString(mCursor.getColumnIndex("read_flag")));
		map.put("subject",mCursor.getString(mCursor.getColumnIndex("subject")));			
		map.put("send_time",mCursor.getString(mCursor.getColumnIndex("send_time")));
		map.put("from_name",mCursor.getString(mCursor.getColumnIndex("from_name")));
		map.put("has_attachment",mCursor.getString(mCursor.getColumnIndex("has_attachment")));					
		map.put("content",mCursor.getString(mCursor.getColumnIndex("content")));		
		map.put("click_count",mCursor.getString(mCursor.getColumnIndex("click_count")));			
		map.put("subject_color",mCursor.getString(mCursor.getColumnIndex("subject_color")));
		map.put("specific_timestamps",mCursor.getString(mCursor.getColumnIndex("specific_timestamps")));
		mListItems.add(map);
	}
	
	/**
	 * Removes any cached row with this q_id and returns false, so the caller inserts the fresh
	 * copy and each q_id keeps one row.
	 */
	public boolean delete_duplicate_data(String q_id)
	{
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = dbRead.rawQuery("select * from table_news_list order by specific_timestamps desc ", null);
		cursor.close();
		String sql = "select * from table_news_list where q_id= ? ";
		cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(q_id) });
		if(cursor.getCount()==0)
		{
			dbRead.close();
			cursor.close();
		}
		else
		{				
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("table_news_list", "q_id=?",new String[] { String.valueOf(q_id) });
			dbRead.close();
			cursor.close();		
			dbWrite.close();
		}		
		return false;
		
	}
	

	/**
	 * Sets read_flag to "1" for this q_id in the cache. The result is true, so the click handler
	 * always opens the detail screen.
	 */
	public boolean update_unreadnum(String q_id) {
		SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
		String sql="select * from table_news_list where q_id= ? ";
		try{
			Cursor cursor = dbWrite.rawQuery(sql, new String[] { String.valueOf(q_id) });
			cursor.close();
			ContentValues values=new ContentValues();
			values.put("read_flag","1");
			dbWrite.update("table_news_list",values,"q_id=?",new String[] { String.valueOf(q_id) });
		}catch(IllegalStateException e){
			e.printStackTrace();
			update_unreadnum(q_id);	
		}
		dbWrite.close();
		return true;
	}
	/**
	 * For an unread row, replaces its map with a copy flagged "1", so the unread marker hides when
	 * the adapter redraws. The copy has no timestamp key, so that row then shows send_time. The
	 * values sent to the detail screen come from the tapped row's text views, not from the map.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			if (((Map<String, Object>) mListItems.get(position))
					.get("read_flag").equals("0")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id",(String) ((Map<String, Object>) mListItems.get(position)).get("q_id"));
				map.put("subject", (String) ((Map<String, Object>) mListItems.get(position)).get("subject"));
				map.put("send_time",(String) ((Map<String, Object>) mListItems.get(position)).get("send_time"));
				map.put("from_name", (String) ((Map<String, Object>) mListItems.get(position)).get("from_name"));
				map.put("has_attachment",(String) ((Map<String, Object>) mListItems.get(position)).get("has_attachment"));
				map.put("click_count",(String) ((Map<String, Object>) mListItems.get(position)).get("click_count"));
				map.put("subject_color", (String) ((Map<String, Object>) mListItems.get(position)).get("subject_color"));
				map.put("read_flag","1");
				map.put("content", (String) ((Map<String, Object>) mListItems.get(position)).get("content"));
				mListItems.set(position, map);
			}
			adapter.notifyDataSetChanged();
			holder = (ViewHolder) view.getTag();
			if (holder != null) {
				String q_id = (String) holder.q_idText.getText();
				String from_name = (String) holder.from_nameText.getText();
				String send_time = (String) holder.send_timeText.getText();
				String subject = (String) holder.subjectText.getText();
				// Only lasts until the row is bound again, when getView sets the subject color
				// from subject_color.
				holder.subjectText.setTextColor(Color.WHITE);
				String click_count=(String) holder.click_count.getText();
				String subject_color=(String) holder.subject_colorText.getText();
			
				if (update_unreadnum(q_id)) {
					Intent intent = new Intent(newslist.this,
							newsview.class);
					intent.putExtra("q_id", q_id);
					intent.putExtra("from_name", from_name);
					intent.putExtra("send_time", send_time);
					intent.putExtra("subject", subject);
					intent.putExtra("click_count", click_count);
					intent.putExtra("subject_color", subject_color);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * doInBackground sets update_time to null and starts Getlist. onPostExecute hides the list and
	 * shows the progress dialog, and cancelling the task dismisses the dialog.
	 */
	public class MainFrameTask extends AsyncTask<Integer, String, Integer> {
		private newslist list = null;

		public MainFrameTask(newslist list) {
			super();
			this.list = list;
		}
		@Override
		protected void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}
		@Override
		protected Integer doInBackground(Integer... integers) {
			try{
				update_time=null;
				new Getlist().execute();
		
			}catch (Exception e){
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			actualListView.setVisibility(View.GONE);
			startProgressDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * Incremental refresh. It sends the first row's q_id and update_time, stores the new marker,
	 * records the item count in newsnum and saves each item to the cache. On a parse failure
	 * newsnum keeps its last value, 0 after the previous toast, so the toast reports no new news.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... params) {
			String LATEST_ID = (String) ((Map<String, Object>) mListItems.get(0)).get("q_id");
			String result = httprequest.getDataRefresh(OaUrl+ weburl,
					Psession,"news", LATEST_ID,update_time);
			try {
				JSONObject jsonobject = new JSONObject(result);
				update_time=jsonobject.getString("update_time");
				if(!delete_duplicate_time("newslist"))
				{
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					ContentValues values=new ContentValues();
					values.put("update_time",update_time);
					values.put("cate", "newslist");
					mDbWrite.insert("table_news", null,values);
					mDbWrite.close();
				}
				String jsonstr = jsonobject.getString("data");

				JSONArray Array = new JSONArray(jsonstr);
				newsnum = Array.length();
				// Walk backwards so the newest item ends up first in the list
				for (int i = newsnum - 1; i + 1 > 0; i--) {
					JSONObject item = Array.getJSONObject(i);
					String q_id = item.getString("q_id");
					String read_flag = item.getString("read_flag");
					String subject = item.getString("subject");
					String send_time = item.getString("send_time");
					String from_name = item.getString("from_name");
					String has_attachment = item.getString("has_attachment");
					String click_count = item.getString("click_count");
					String subject_color = item.getString("subject_color");
					String content=item.getString("content");
					String specific_time = item.getString("specific_time");
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("read_flag", read_flag);
					map.put("subject", subject);
					map.put("send_time", send_time);
					map.put("from_name", from_name);
					map.put("has_attachment", has_attachment);
					map.put("click_count", click_count);
					map.put("content", content);
					map.put("subject_color", subject_color);
					map.put("specific_time", specific_time);
					newItems.addFirst(map);// added to the list on the UI thread
				
					if(!delete_duplicate_data(q_id)) 
					{
						mDbWrite = mDatabaseHelper.getWritableDatabase();
						ContentValues values=new ContentValues();
						values.put("q_id",q_id);
						values.put("subject", subject);
						values.put("read_flag",read_flag);
						values.put("send_time", send_time);
						values.put("from_name", from_name);
						values.put("has_attachment", has_attachment);
						values.put("content", content);
						values.put("specific_timestamps", specific_time);
						values.put("subject_color", subject_color);
						values.put("click_count", click_count);
						mDbWrite.insert("table_news_list", null,values);
						mDbWrite.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the shown rows unchanged; the new items reach them only through newItems in
			// onPostExecute.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Index 0 puts the whole batch ahead of the existing rows while keeping its order.
			mListItems.addAll(0, newItems);
			newItems.clear();
			adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}

	}

	/**
	 * Reads the static mListItems directly, so any change to it shows once notifyDataSetChanged is
	 * called.
	 */
	public class MyListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

					return mListItems.size();
			}

		

		@Override
		public Object getItem(int arg0) {
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The id is just the position.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Only new row views are inflated and have their child views looked up; recycled views
			// reuse the ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.newsitem, null);
				holder = new ViewHolder();
				if(theme==R.style.AppTheme_Black)
				{
					convertView.setBackgroundResource(R.drawable.item_background2);
				}
				else
				{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.from_nameText = (TextView) convertView
						.findViewById(R.id.from_nameText);
				holder.subjectText = (TextView) convertView
						.findViewById(R.id.subjectText);
				holder.send_timeText = (TextView) convertView
						.findViewById(R.id.send_timeText);
				holder.q_idText = (TextView) convertView
						.findViewById(R.id.q_idText);
				holder.click_count = (TextView) convertView
						.findViewById(R.id.click_countText);
				holder.attachView = (ImageView) convertView.findViewById(R.id.attachView);
				holder.subject_colorText = (TextView) convertView
						.findViewById(R.id.subject_colorText);
				holder.contentText = (TextView) convertView
							.findViewById(R.id.contentText);
				holder.read_flag_imageview = (ImageView) convertView
						.findViewById(R.id.read_flag_imageview);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String str_send_time;
			String hit_count=getString(R.string.hit_count);
			holder.from_nameText.setText((String) ((Map<String, Object>) mListItems.get(position)).get("from_name"));
			holder.subjectText.setText((String) ((Map<String, Object>) mListItems.get(position)).get("subject"));
			// Rows loaded from the cache carry specific_timestamps and get a time text from
			// Compare_Time relative to update_time; rows from a refresh, from paging or from a
			// click have no such key and show the raw send_time.
			if (((Map<String, Object>) mListItems.get(position)).get("specific_timestamps")!=null)
			{
				str_send_time = Compare_Time.send_time_list(update_time, (String) ((Map<String, Object>) mListItems.get(position)).get("specific_timestamps"));
				holder.send_timeText.setText(str_send_time);
			}
			else
			{
				holder.send_timeText.setText((String) ((Map<String, Object>) mListItems.get(position)).get("send_time"));
			}
			holder.q_idText.setText((String) ((Map<String, Object>) mListItems.get(position)).get("q_id"));
			holder.click_count.setText(hit_count+(String) ((Map<String, Object>) mListItems.get(position)).get("click_count"));
					
			String read_flag=(String) ((Map<String, Object>) mListItems.get(position)).get("read_flag");
			String subject_color=(String) ((Map<String, Object>) mListItems.get(position)).get("subject_color");
			String has_attachment=(String) ((Map<String, Object>) mListItems.get(position)).get("has_attachment");
			String content=(String)((Map<String, Object>) mListItems.get(position)).get("content");
			// The content is rendered as HTML markup rather than plain text.
			holder.contentText.setText(Html.fromHtml(content));
			holder.subject_colorText.setText(subject_color);
					
			if(read_flag.equals("0"))
			{
				holder.read_flag_imageview.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.read_flag_imageview.setVisibility(View.INVISIBLE);
			}
			// An empty color falls back to dark grey; otherwise the value is read as six hex
			// digits.
			if(subject_color.equals(""))
			{
				holder.subjectText.setTextColor(Color.parseColor("#333333"));
			}
			else
			{
				String jinghao="#";
				// The tokenizer drops the leading "#": "#FF8000" gives "FF8000", which becomes
				// rgb(255, 128, 0). The substring calls need at least six characters.
				StringTokenizer st = new StringTokenizer(subject_color, jinghao);  
				String initScore = st.nextToken(); 
					
				holder.subjectText.setTextColor(Color.rgb(Integer.valueOf(initScore.substring(0,2), 16), 
						Integer.valueOf(initScore.substring(2, 4), 16), Integer.valueOf(initScore.substring(4, 6), 16)));
			}
			// The attachment icon shows only when has_attachment is "1".
			if(has_attachment.equals("1"))
			{
				holder.attachView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.attachView.setVisibility(View.INVISIBLE);
			}
					
					
							
			return convertView;
		}

	}

	/**
	 * View references for one row, kept in the row view's tag so getView skips repeated lookups.
	 */
	public final class ViewHolder {
		public TextView from_nameText;
		public TextView subjectText;
		public TextView send_timeText;
		public TextView q_idText;
		public TextView click_count;
		public ImageView attachView;
		public TextView subject_colorText;
		public TextView contentText;
		public ImageView read_flag_imageview;
		
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	/**
	 * Runs getMore off the UI thread and logs any failure. onPostExecute restores the footer
	 * button, appends the staged items, clears the buffer and notifies the adapter.
	 */
	public class GetMore extends
			AsyncTask<Void, Void, Void> {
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
			mListItems.addAll(moreItems);
			moreItems.clear();
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Creates the dialog on first use with a fixed loading message and shows it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = lskDialog.createDialog(this);
			progressDialog.setMessage("数据更新中...");
		}
		progressDialog.show();
	}

	/**
	 * Does nothing when no dialog exists; setting it to null makes the next start build a new one.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Full fetch. doInBackground stores the server batch in mListItems1 and returns null if
	 * getJSONArray throws. onPostExecute ends the loading state, compares the batch with the shown
	 * rows, then shows either the empty view or the rows reloaded from the cache.
	 */
	private class Getlist extends
	AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... param) {
					try {
						mListItems1 = getJSONArray(OaUrl + weburl);
					} catch (Exception e) {
						e.printStackTrace();
					return null;
			}
			return mListItems1;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			actualListView.setVisibility(View.VISIBLE);
			stopProgressDialog();
			anim.stop();
			layout.setVisibility(View.GONE);
			DataCacheUtils.contrastList(mListItems1, mListItems);
			try {
				// When no rows are shown, the empty view hides the refresh and back-to-top
				// buttons.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					textnull.setText(getString(R.string.nonews));
					datanull.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
					mTopImageView.setVisibility(View.GONE);
				} else {
					InitArray();
					actualListView.setVisibility(View.VISIBLE);
					datanull.setVisibility(View.GONE);
					// The load-more footer appears only from ten rows up: with 9 rows the list has
					// no footer, with 10 the footer is added.
					if(mListItems.size()<10)
					{
						adapter = new  MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					}
					else
					{
						// The count check keeps repeated fetches, one per resume, from adding the
						// footer twice; it is added before the new adapter is set.
						if(actualListView.getFooterViewsCount() == 0) actualListView.addFooterView(moreview, null, false);
						actualListView.setFooterDividersEnabled(false);
						adapter = new  MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					}
					mTopImageView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			super.onPostExecute(result);
		}
	}

}
