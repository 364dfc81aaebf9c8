/*
 * Shows a list of notices from the OA server, backed by a local SQLite cache. Each resume first
 * shows the rows cached in table_notify_list. Getlist then fetches from the server using the saved
 * update_time, stores every row plus the new update_time and topidstr, and reloads the list from
 * the cache sorted by the top flag and then by timestamp. Pull-to-refresh asks only for items
 * newer than the newest unpinned cached id and puts them at the head of the list. Reaching the
 * bottom, or tapping the footer, pages in more rows using the current list size as the offset.
 * Background tasks fill newItems and moreItems, and only their onPostExecute moves those rows into
 * mListItems, which the adapter reads; tapping a row marks it read and opens the detail screen.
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
import com.td.lib.DataBaseHelper;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.lib.lskDialog;
import com.td.utils.DataCacheUtils;
import com.td.view.notifyview;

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
 * Registers itself as the ListView's scroll listener, so that stopping with the footer in view
 * starts the next page load.
 */
public class notifylist extends BaseActivity  implements AbsListView.OnScrollListener{
	private HttpRequest httprequest;
	/**
	 * Notice path from resources, appended to OaUrl for every request.
	 */
	private String weburl;
	
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;	
	private LinearLayout datanull;
	private TextView textnull;
	private Button refreshBtn;
	private View moreview;
	private TextView moretext;
	private TextView loadingText;
	
	private RelativeLayout morebutton;
	private ProgressBar moreprogress;
	private lskDialog progressDialog = null;
	private Handler handler;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private MainFrameTask  mMainFrameTask = null;
	private ImageView mTopImageView;
	private ViewHolder holder = null;
	private MyListAdapter adapter;
	/**
	 * Each map holds one notice's fields as strings under keys such as q_id, read_flag, top and
	 * subject_color. MyListAdapter and ClickEvent index into this list by position.
	 */
	private LinkedList<Map<String, Object>> mListItems;// 布局所需要的字符串数据
	/**
	 * Set by Getlist from the last full fetch. Because it is static, every instance of this
	 * activity shares it.
	 */
	private static LinkedList<Map<String, Object>> mListItems1;// 服务器返回的数据
	/**
	 * Staging lists that background threads fill. They are emptied into mListItems on the UI
	 * thread in onPostExecute.
	 */
	private LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>(), moreItems = new LinkedList<Map<String, Object>>();
	
	private SQLiteDatabase mDbRead;
	private SQLiteDatabase mDbWrite;
	private DataBaseHelper mDatabaseHelper;
	private String Uid;
	/**
	 * Sent to the server so it can answer relative to the last sync. It is restored from
	 * table_notify in onCreate, replaced by every successful fetch, set to "" when the cache is
	 * empty, and set to null by MainFrameTask.
	 */
	private String update_time;
	/**
	 * Comma-separated q_ids that the server flags as top. Each one gets top = "1" in the cache.
	 */
	private String topidstr;
	/**
	 * Key of this screen's single row in table_notify.
	 */
	private String cate = "notifylist";
	private Cursor mCursor = null;
	/**
	 * Count of rows returned by the last pull-to-refresh. showtoast reports it and then resets it
	 * to 0.
	 */
	private static int newsnum;
	private float density;
	/**
	 * Last visible adapter position, updated on every scroll callback. onScrollStateChanged
	 * compares it with the row count.
	 */
	private int lastVisibleIndex;
	private int theme;
	
	private String OaUrl;
	private String Psession;
	private SharedPreferences Shared;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifylist);
		
		httprequest = new HttpRequest();
		weburl = getString(R.string.url_notify);
        Shared = getSharedPreferences("login", 0);
        OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		
		mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(), Uid); 
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), Uid);
		
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE); 
		
		datanull = (LinearLayout) findViewById(R.id.datanull);
		textnull = (TextView) findViewById(R.id.textnull);
		refreshBtn = (Button) findViewById(R.id.refreshbtn);
		// Footer with the "more" button. Getlist attaches it only once the list has at least 10
		// rows.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);

		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		moreprogress=(ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		
		
		handler = new Handler();
		mlistview = (PullToRefreshListView) findViewById(R.id.notifylist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		actualListView = mlistview.getRefreshableView();
		// A non-empty list gets an incremental GetDataTask. An empty list closes the refresh
		// header at once and runs a full Getlist instead.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if(mListItems!= null && mListItems.size() > 0){
					new GetDataTask().execute();
				}else{
					mlistview.onRefreshComplete();
					new Getlist().execute();
				}

			}
		});
		// The button hides itself and shows the progress views. GetMore.onPostExecute swaps them
		// back when the page arrives.
		morebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
                
				new GetMore().execute();//获取更多数据
				}
		});
		Drawable background = loadinggif.getBackground();
        anim = (AnimationDrawable) background;
        // Stopping first lets start() restart the frame animation even if it is already running.
        anim.stop();
        anim.start();
        
        // Runs before any fetch, so the first Getlist sends the cached update_time rather than
        // null.
        get_updatetime(cate);//获取缓存的update_time
        
        DisplayMetrics metric = new DisplayMetrics();
        // Screen density, which showtoast uses to turn its 50 dp top offset into pixels.
        density = getResources().getDisplayMetrics().density;
        
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Read once per onCreate. The adapter chooses each row's background from it.
		theme = PreferenceHelper.getTheme(getApplicationContext());
		mTopImageView.setOnClickListener(listener);
	}   
	/**
	 * Back-to-top button. It hands table_notify_list to DataCacheUtils.delete_allcate and runs
	 * MainFrameTask, which clears update_time and starts a full Getlist.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mMainFrameTask =  new MainFrameTask(notifylist.this);
			mTopImageView.setVisibility(View.GONE);
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			DataCacheUtils.delete_allcate(mDbWrite, "table_notify_list");
			mMainFrameTask.execute();
		}
	};
	
	/**
	 * Every resume reloads. GetCachelist does nothing in the background, so its onPostExecute runs
	 * InitList on the UI thread and then starts Getlist.
	 */
	@Override
	public void onResume() {
		new GetCachelist().execute();
		super.onResume();
	}
	
	/**
	 * Runs on Getlist's background thread. The new update_time and topidstr replace the old
	 * table_notify row for cate. Each element of "data" becomes a map of ten strings that is added
	 * to the result and inserted into table_notify_list after any row with the same q_id is
	 * removed. A missing key makes getString throw, and Getlist then returns an empty list.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {//拿JSON网络数据
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        String result= httprequest.getDataList(path,Psession,"notify", update_time);
		JSONObject jsonobject = new JSONObject(result);
		update_time  = jsonobject.getString("update_time");
		topidstr = jsonobject.getString("topidstr");
		// delete_duplicate_time always returns false, so this insert always runs, leaving one
		// table_notify row for cate.
		if(!delete_duplicate_time(cate)){
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("update_time", update_time);
            values.put("topidstr", topidstr);
            values.put("cate", cate);
			mDbWrite.insert("table_notify", null, values);
			mDbWrite.close();
			}
		String jsonstr = jsonobject.get("data").toString();
		JSONArray notifyArray = new JSONArray(jsonstr);
		int length = notifyArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject jsonobj = notifyArray.getJSONObject(i);
			String q_id = jsonobj.getString("q_id"); 
			String read_flag = jsonobj.getString("read_flag"); 
			String subject = jsonobj.getString("subject");
			String send_time = jsonobj.getString("send_time");
			String from_name = jsonobj.getString("from_name");
			String has_attachment = jsonobj.getString("has_attachment");
			String top = jsonobj.getString("top");
			String subject_color = jsonobj.getString("subject_color");
			String content = jsonobj.getString("content");
			String specific_time = jsonobj.getString("specific_time");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("top", top);
			map.put("subject_color", subject_color);
			map.put("content", content);
			map.put("specific_time", specific_time);
			list.add(map);
			//存储本地数据库
			if(!delete_duplicate_data(q_id)){//存储数据之前，判断本地数据库是否存在相同数据 存在则删除其数据
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("q_id", q_id);
				values.put("subject", subject);
				values.put("read_flag",read_flag);
				values.put("send_time", send_time);
				values.put("from_name", from_name);
				values.put("has_attachment", has_attachment);
				values.put("content", content);
				values.put("top", top);
				values.put("subject_color", subject_color);
				// The server's specific_time is stored as specific_timestamps, the column that
				// InitList and InitArray sort by.
				values.put("specific_timestamps", specific_time);
				mDbWrite.insert("table_notify_list", null, values);
				mDbWrite.close();
			}
		}
		//更新缓存表里的top
		for(int k=0;k<mListItems.size();k++){
			String q_id_local = mListItems.get(k).get("q_id").toString();
			update_topid(q_id_local, "0");
		}
		// For example, topidstr "5,9" splits into "5" and "9", and both of those rows get top =
		// "1".
		String[] id_server = topidstr.split(",");
		for(int j=0;j<id_server.length;j++){
			update_topid(id_server[j], "1");
		}
		return list;
	}	
	/**
	 * Runs on GetMore's background thread. The offset is the number of rows shown, so with 20 rows
	 * the server is asked for items from 20 on. Parsed rows go only into moreItems, are not
	 * written to the cache, and carry no specific_time key.
	 */
	public void getMore(String path) throws Exception{//获取更多数据
        String result= httprequest.getDataMore(path,Psession,"notify",String.valueOf(mListItems.size()));
        try {
				// On this sentinel the footer turns into the all-loaded text and scroll paging is
				// switched off, on the UI thread. The JSON parse that follows then throws, and the
				// catch below swallows it, so no rows are added.
				if(result.equals("NOMOREDATA")){
					final String all_been_loaded = getString(R.string.all_been_loaded);
					handler.post(new Runnable() {
						public void run() {
							actualListView.setOnScrollListener(null);
							moreview.setOnClickListener(null);
							moretext.setText(all_been_loaded);//no more data
							moreview.setFadingEdgeLength(0);
						}
					});
				}
				JSONObject jsonobject = new JSONObject(result);
				String jsonstr = jsonobject.getString("data");
				JSONArray notifyArray = new JSONArray(jsonstr);
				int length = notifyArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonobj = notifyArray.getJSONObject(i);
				String q_id = jsonobj.getString("q_id"); 
				String read_flag = jsonobj.getString("read_flag"); 
				String subject = jsonobj.getString("subject");
				String send_time = jsonobj.getString("send_time");
				String from_name = jsonobj.getString("from_name");
				String has_attachment = jsonobj.getString("has_attachment");
				String top = jsonobj.getString("top");
				String subject_color = jsonobj.getString("subject_color");
				String content = jsonobj.getString("content");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("top", top);
				map.put("subject_color", subject_color);
				map.put("content", content);
				moreItems.add(map);// added to the list on the UI thread
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
	}	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes the stream, and returns
	 * every byte read.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception{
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
	 * newsnum 0 shows the no-new-notices text. Otherwise the count is put in front of
	 * item_newnotify, so 3 gives "3" followed by that string.
	 */
	public void showtoast(){
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null); 
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
		
		if(newsnum == 0){
			String no_newnotify = getString(R.string.no_newnotify);
			tv.setText(no_newnotify);
			tv.setTextColor(Color.WHITE);
			// 50 dp in pixels, rounded: with density 2.0, (int)(100 + 0.5) = 100.
			int heiht = (int) (50 * density + 0.5f);
			toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, heiht);
			toast.show();
		}else {
	        String item_newnotify = getString(R.string.item_newnotify);
	        String strpop =newsnum+item_newnotify;
	        tv.setText(strpop);
	        tv.setTextColor(Color.WHITE);
	        int heiht = (int) (50 * density + 0.5f);
	        toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, heiht);
			toast.show();
		}
        newsnum = 0;
       }
	public void OnBackToMain(View view) {//点返回回到主界面 刷新
		finish();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// 滑动到最底部 为下一页
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The index equals the row count when the position just past the data rows is visible, as
		// when the footer sits at index count. With 20 rows, index 20 triggers GetMore. This stops
		// firing once the NOMOREDATA path removes the scroll listener.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && adapter != null && lastVisibleIndex == adapter.getCount())
		{
				
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
                new GetMore().execute();
		}
	}
	/**
	 * Reads every table_notify row for cate, and the loop leaves update_time at the last row's
	 * value. With no rows, update_time keeps whatever it already held.
	 */
	public void get_updatetime(String cate){//获取缓存的update_time
		List< Map<String, Object> >lists = new ArrayList<Map<String, Object>>();//存储 Map<String, Object> map 集合的 list
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from table_notify where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[] { String.valueOf(cate)});
		while (mCursor != null && mCursor.moveToNext()) {
			Map< String, Object> map = new HashMap<String, Object>();
			map.put("update_time",mCursor.getString(mCursor.getColumnIndex("update_time")));
			map.put("cate",mCursor.getString(mCursor.getColumnIndex("cate")));
			lists.add(map); 	                
		}
				mCursor.close();
				mDbRead.close();
				for (int i = 0; i < lists.size(); i++) {
				update_time =(lists.get(i).get("update_time")).toString();
				}
	}
	/**
	 * Same query as get_updatetime, but it keeps topidstr. String.valueOf turns a null column into
	 * the text "null".
	 */
	public void get_topidstr(String cate){//获取缓存的topidstr
		List< Map<String, Object> >lists = new ArrayList<Map<String, Object>>();//存储 Map<String, Object> map 集合的 list
		mDbRead = mDatabaseHelper.getReadableDatabase();
		String sql = "select * from table_notify where cate= ? ";
		mCursor = mDbRead.rawQuery(sql, new String[] { String.valueOf(cate)});
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("update_time",mCursor.getString(mCursor.getColumnIndex("update_time")));
			map.put("cate",mCursor.getString(mCursor.getColumnIndex("cate")));
			map.put("topidstr",mCursor.getString(mCursor.getColumnIndex("topidstr")));
			lists.add(map); 	                
		}
				mCursor.close();
				mDbRead.close();
				for (int i = 0; i < lists.size(); i++) {
				topidstr =String.valueOf(lists.get(i).get("topidstr"));
				}
	}

	/**
	 * Loads the cache in display order: rows with top "1" come first, then the rest by
	 * specific_timestamps descending. An empty cache clears update_time and topidstr, so the next
	 * fetch is not relative to a sync, and shows the empty view instead of the list.
	 */
	public void InitList(){
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from table_notify_list order by top desc, specific_timestamps desc ",null);
		while (mCursor != null && mCursor.moveToNext()) {
				setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();
		if(mListItems.size() == 0){
			update_time = "";
			topidstr = "";
			actualListView.setVisibility(View.GONE);
			datanull.setVisibility(View.VISIBLE);
		}else{
			if(mListItems.size()>0){
				try {
					adapter = new MyListAdapter(getApplicationContext());
				} catch (Exception e) {
	        		e.printStackTrace();
	        	}
				
			}else{
				update_time = "";
				topidstr = "";
			}
		actualListView.setAdapter(adapter);
		}
		
	}
/**
 * If table_notify holds any row for cate, every one of those rows is deleted. Both branches return
 * false.
 */
public boolean delete_duplicate_time(String cate){
		
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		String sql ="select * from table_notify where cate= ? " ;
		Cursor cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(cate)});
		if(cursor.getCount() == 0){//未在table_notify表中发现相同数据
			dbRead.close();
			cursor.close();
		}else{//在table_notify表中发现相同数据，根据cate删除已有的数据
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("table_notify", "cate=?",new String[] { String.valueOf(cate)});
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		return false;
	}

	/**
	 * Same ordered query as InitList, but it only rebuilds mListItems. The caller must set a new
	 * adapter or notify the current one.
	 */
	public void InitArray(){
		mListItems = new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from table_notify_list order by top desc, specific_timestamps desc ",null);
		while (mCursor != null && mCursor.moveToNext()) {
					setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();
	}
    /**
     * Reads columns by name from the current cursor row. Cached maps carry specific_timestamps,
     * while maps built from the server carry specific_time.
     */
    public void setCachesList(Cursor mCursor) { 
    	Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
		map.put("read_flag", mCursor.getString(mCursor.getColumnIndex("read_flag")));
		map.put("subject", mCursor.getString(mCursor.getColumnIndex("subject")));
		map.put("send_time", mCursor.getString(mCursor.getColumnIndex("send_time")));
		map.put("from_name",mCursor.getString(mCursor.getColumnIndex("from_name")));
		map.put("has_attachment", mCursor.getString(mCursor.getColumnIndex("has_attachment")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("top", mCursor.getString(mCursor.getColumnIndex("top")));
		map.put("subject_color", mCursor.getString(mCursor.getColumnIndex("subject_color")));
		map.put("specific_timestamps",mCursor.getString(mCursor.getColumnIndex("specific_timestamps")));
		mListItems.add(map);
	}
    /**
     * Removes any row with this q_id, so the insert that follows leaves a single row per q_id.
     * Both branches return false.
     */
    public boolean delete_duplicate_data(String q_id){
		
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = dbRead.rawQuery("select * from table_notify_list order by specific_timestamps desc ",null);
		cursor.close();
		String sql ="select * from table_notify_list where q_id= ? " ;
		cursor = dbRead.rawQuery(sql, new String[] { String.valueOf(q_id)});
		if(cursor.getCount() == 0){//未在table_notify_list表中发现相同数据
			dbRead.close();
			cursor.close();
		}else{//在table_notify_list表中发现相同数据，根据q_id删除已有的数据
			SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
			dbWrite.delete("table_notify_list", "q_id=?",new String[] { String.valueOf(q_id)});
			dbRead.close();
			cursor.close();
			dbWrite.close();
		}
		return false;
	}
    /**
     * Sets read_flag to "1" for the q_id. An IllegalStateException makes it call itself again with
     * the same q_id. It always returns true, so ClickEvent always opens the detail screen.
     */
    public boolean update_unreadnum(String q_id){
		// A tap runs this on the UI thread: its own handle and cursor, so the list load's are left alone.
		SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
		String sql ="select * from table_notify_list where q_id= ? " ;
		try {
			Cursor cursor = dbWrite.rawQuery(sql, new String[] { String.valueOf(q_id)});
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("read_flag", "1");
			dbWrite.update("table_notify_list", values, "q_id=?",new String[] { String.valueOf(q_id)});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			update_unreadnum(q_id);
		}

			dbWrite.close();
			
		return true;
	}
    /**
     * Writes the top column for one q_id through the shared mDbWrite and mCursor fields. It is
     * called from getJSONArray on the background thread, and its catch hands the q_id to
     * update_unreadnum.
     */
    public boolean update_topid(String q_id, String value){
		
		mDbWrite = mDatabaseHelper.getWritableDatabase();
		String sql ="select * from table_notify_list where q_id= ? " ;
		try {
			mCursor = mDbWrite.rawQuery(sql, new String[] { String.valueOf(q_id)});
			ContentValues values = new ContentValues();
			values.put("top", value);
			mDbWrite.update("table_notify_list", values, "q_id=?",new String[] { String.valueOf(q_id)});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			update_unreadnum(q_id);
		}

			mDbWrite.close();
			mCursor.close();
			
		return true;
	}
	/**
	 * Reads mListItems directly, so every change to that list has to be followed by
	 * notifyDataSetChanged on the UI thread. Item ids are simply positions.
	 */
	public class MyListAdapter extends BaseAdapter  {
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
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The background is set only when a row is inflated. Recycled rows keep theirs and
			// reuse the ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.notifyitem, null);
				holder = new ViewHolder();
				if(theme == R.style.AppTheme_Black){
					convertView.setBackgroundResource(R.drawable.item_background2);
				}else{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.from_nameText = (TextView) convertView.findViewById(R.id.from_nameText);// 发布人
				holder.subjectText = (TextView) convertView.findViewById(R.id.subjectText);// 标题
				holder.send_timeText = (TextView) convertView.findViewById(R.id.send_timeText);// 发布时间
				holder.q_idText = (TextView) convertView.findViewById(R.id.q_idText);// q_id
				holder.attachView = (ImageView) convertView.findViewById(R.id.attachView);// 附件
				holder.subject_colorText = (TextView) convertView.findViewById(R.id.subject_colorText);// 颜色值
				holder.contentText = (TextView) convertView.findViewById(R.id.contentText);// 内容
				holder.read_flag_imageview = (ImageView) convertView.findViewById(R.id.read_flag_imageview);//未读标志
				holder.topView = (ImageView) convertView.findViewById(R.id.imgtop);//topid
				convertView.setTag(holder);// 绑定ViewHolder对象

			} else {
				holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
			}
			// 设置textView控件的文本值，imageView的显示状态在后面处理
			holder.from_nameText.setText((String) mListItems.get(position).get("from_name"));
			holder.subjectText.setText((String) mListItems.get(position).get("subject"));
			holder.send_timeText.setText((String) mListItems.get(position).get("send_time"));
			holder.q_idText.setText((String) mListItems.get(position).get("q_id"));
			
			String read_flag = (String)mListItems.get(position).get("read_flag");
			String subject_color =(String)mListItems.get(position).get("subject_color");
			String has_attachment = (String)mListItems.get(position)
					.get("has_attachment");
			String top = (String)mListItems.get(position).get("top");
			String content = (String)mListItems.get(position).get("content");
			holder.subject_colorText.setText(subject_color);
			holder.contentText.setText(Html.fromHtml(content));
			// read_flag "0" shows the unread marker. INVISIBLE hides it while keeping its space,
			// so rows stay aligned.
			if(read_flag.equals("0")){
				holder.read_flag_imageview.setVisibility(View.VISIBLE);
			}else{
				holder.read_flag_imageview.setVisibility(View.INVISIBLE);
			}
			if(top.equals("1")){
				holder.topView.setVisibility(View.VISIBLE);
			}else{
				holder.topView.setVisibility(View.INVISIBLE);
			}
			
			// Empty subject_color gives #333333. Otherwise the tokenizer drops the '#', and the
			// first six characters form red, green and blue: "#ff0000" becomes "ff0000", which
			// gives rgb(255, 0, 0).
			if(subject_color.equals("")){
				holder.subjectText.setTextColor(Color.parseColor("#333333"));
			}else{
				String jinghao = "#";
				StringTokenizer token=new StringTokenizer(subject_color,jinghao);
				String color=token.nextToken();
				holder.subjectText.setTextColor(Color.rgb
			        	(Integer.valueOf(color.substring(0, 2), 16).intValue(), 
				         Integer.valueOf(color.substring(2, 4), 16).intValue(), 
				         Integer.valueOf(color.substring(4, 6), 16).intValue()  
				         ));				
			}

			if (has_attachment.equals("1")) {
				holder.attachView.setVisibility(View.VISIBLE);
			}else{
				holder.attachView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		private LayoutInflater inflater;
	}

	/**
	 * Full fetch. If it fails, it returns an empty list while mListItems1 keeps the previous
	 * result. onPostExecute ends the loading views and the dialog, then rebuilds the list from the
	 * cache.
	 */
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... param) {
				try {
					mListItems1 = getJSONArray(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
					return new LinkedList<Map<String, Object>>();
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
				// This looks at mListItems as InitList left it, before InitArray reloads it from
				// the cache.
				if (mListItems!=null&&mListItems.size() == 0 ) {
					actualListView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					textnull.setText(getString(R.string.nonotify));
					refreshBtn.setVisibility(View.GONE);
					mTopImageView.setVisibility(View.GONE);
				}else{
					InitArray();
					actualListView.setVisibility(View.VISIBLE);
					datanull.setVisibility(View.GONE);
					// Lists shorter than 10 rows get no footer. The footer-count check keeps
					// repeated loads from adding it twice.
					if(mListItems.size()<10){
						adapter = new MyListAdapter(
								getApplicationContext()); 
						actualListView.setAdapter(adapter);
					}else{
						if(actualListView.getFooterViewsCount() == 0) actualListView.addFooterView(moreview, null, false);// 设置列表底部视图
						actualListView.setFooterDividersEnabled(false);
						adapter = new MyListAdapter(
								getApplicationContext()); // 创建数据适配器
						actualListView.setAdapter(adapter);
	           }
		 }
		} catch (Exception e) {
    		e.printStackTrace();
    	}
			// The back-to-top button is shown after every load, whichever branch ran.
			mTopImageView.setVisibility(View.VISIBLE);
			
			super.onPostExecute(result);
		}

	}

	
	/**
	 * The background step returns "" at once. The task only moves InitList and Getlist onto the UI
	 * thread after the current message.
	 */
	private class GetCachelist extends
			AsyncTask<Void, Void, String > {
		@Override
		protected String doInBackground(Void...param) {
			String result = "";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			InitList();
			new Getlist().execute();
			super.onPostExecute(result);
		}

	}
	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {

			// The newest cached q_id is the head of the list once the pinned notices that the cache
			// puts first are passed over, and the server is asked only for items after it.
			// onRefresh starts this only on a non-empty list.
			String LATEST_ID = (String) mListItems.get(0).get(
					"q_id");
			for (Map<String, Object> item : mListItems) {
				if (!"1".equals(item.get("top"))) {
					LATEST_ID = (String) item.get("q_id");
					break;
				}
			}
				// Sends the newest unpinned q_id together with the saved update_time. The new
				// values are saved the same way getJSONArray saves them.
				String result = httprequest.getDataRefresh(OaUrl+weburl,Psession,"notify", LATEST_ID,update_time);
				try {
					JSONObject jsonobject = new JSONObject(result);
					update_time = jsonobject.getString("update_time");
					topidstr = jsonobject.getString("topidstr");
					if(!delete_duplicate_time(cate)){//存储update_time
						
						mDbWrite = mDatabaseHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("update_time", update_time);
			            values.put("topidstr", topidstr);
			            values.put("cate", cate);
						mDbWrite.insert("table_notify", null, values);
						mDbWrite.close();
					}
					String jsonstr = jsonobject.getString("data");
					JSONArray Array = new JSONArray(jsonstr);
					// newsnum is set before parsing, so the toast reports the array length even if
					// a later element fails.
					newsnum = Array.length();
				// Walking from the last index down with addFirst keeps the server's order: [a, b,
				// c] adds c, then b, then a, giving [a, b, c].
				for (int i = newsnum-1 ; i+1  > 0; i--) {
				JSONObject jsonobj = Array.getJSONObject(i);
				String q_id = jsonobj.getString("q_id");
				String read_flag = jsonobj.getString("read_flag");
				String subject = jsonobj.getString("subject");
				String send_time = jsonobj.getString("send_time");
				String from_name = jsonobj.getString("from_name");
				String has_attachment = jsonobj.getString("has_attachment");
				String top = jsonobj.getString("top");
				String subject_color = jsonobj.getString("subject_color");
				String content = jsonobj.getString("content");
				String specific_time = jsonobj.getString("specific_time");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("top", top);
				map.put("subject_color", subject_color);
				map.put("content", content);
				map.put("specific_time", specific_time);

				// 在指定位置加入数据
				newItems.addFirst(map);// added to the list on the UI thread
				if(!delete_duplicate_data(q_id)){//存储数据之前，判断本地数据库是否存在相同数据 存在则删除其数据
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("q_id", q_id);
					values.put("subject", subject);
					values.put("read_flag",read_flag);
					values.put("send_time", send_time);
					values.put("from_name", from_name);
					values.put("has_attachment", has_attachment);
					values.put("content", content);
					values.put("top", top);
					values.put("subject_color", subject_color);
					values.put("specific_timestamps", specific_time);
					mDbWrite.insert("table_notify_list", null, values);
					mDbWrite.close();
				}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return mListItems;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// New rows go ahead of every existing row, pinned ones included. They are not
			// re-sorted until the next full load.
			mListItems.addAll(0, newItems);
			newItems.clear();
			adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
showtoast();
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Paging. After a NOMOREDATA reply moreItems stays empty, so onPostExecute just restores the
	 * footer views.
	 */
	public class GetMore extends AsyncTask<Void, Void, Void> {

	    @Override
	    protected Void doInBackground(Void... params) {
	    	
				try {
					getMore(OaUrl+weburl);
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
	 * The dialog is created lazily and reused until stopProgressDialog clears it. MainFrameTask
	 * shows it and Getlist.onPostExecute dismisses it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = lskDialog.createDialog(this);
			progressDialog.setMessage("数据更新中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Child views of one row, kept in the row's tag so getView looks them up only on inflate.
	 */
	public final class ViewHolder {
		public TextView from_nameText;
		public TextView q_idText;
		public TextView send_timeText;
		public TextView subjectText;
		public TextView subject_colorText;
		public TextView contentText;
		public ImageView attachView;
		public ImageView read_flag_imageview;
		public ImageView topView;
	}
	private class ClickEvent implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The q_id is read from the row's q_idText view, not from the map.
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			// An unread row is replaced by a copy with read_flag "1". The copy has nine keys; the
			// timestamp key is not carried over.
			if(mListItems.get(position).get("read_flag").equals("0")){

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", mListItems.get(position).get("q_id"));
				map.put("subject", mListItems.get(position).get("subject"));
				map.put("send_time", mListItems.get(position).get("send_time"));
				map.put("from_name", mListItems.get(position).get("from_name"));
				map.put("has_attachment", mListItems.get(position).get("has_attachment"));
				map.put("top", mListItems.get(position).get("top"));
				map.put("subject_color", mListItems.get(position).get("subject_color"));
				map.put("read_flag", "1");
				map.put("content", mListItems.get(position).get("content"));
				mListItems.set(position, map);
				
			}
			adapter.notifyDataSetChanged();
			String q_id = (String)q_idText.getText();
			if(update_unreadnum(q_id)){
				Intent intent = new Intent(notifylist.this, notifyview.class);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
			}
		}
	}
	//定时任务 向handler发送消息
	TimerTask task = new TimerTask(){
		@Override
		public void run() {
			// Posts a Message with what = 1 to the activity's Handler from whatever thread runs
			// the task.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
	/**
	 * Used by the back-to-top button. The background step clears update_time and starts Getlist,
	 * and onPostExecute hides the list and shows the progress dialog until Getlist finishes.
	 */
	public class MainFrameTask extends AsyncTask<Integer, String, Integer> 
	{
		private  notifylist list = null;
		public MainFrameTask(notifylist notifylist)
		{
			list = notifylist;
		
		}
		 @Override
		protected void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}
		 
		@Override
		protected Integer doInBackground(Integer... integers) 
		{
				try {
					update_time = null;
					new Getlist().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			return null;
		}
		 
		@Override
		protected void onPostExecute(Integer result)
		{
			actualListView.setVisibility(View.GONE);
			startProgressDialog();
			super.onPostExecute(result);
		}
	}


}
