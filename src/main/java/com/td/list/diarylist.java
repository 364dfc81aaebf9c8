/*
 * Shows two tabs of entries, the user's own list and a shared list, each backed by an SQLite cache
 * table and filled from a server. On resume the current tab's cache is read into mListItems or
 * mListItemsshare and shown, then Getlist or Getlistshare fetches the full list through
 * getJSONArray, which writes each item and the server's update_time into the cache before the list
 * is rebuilt from the database. Pull-to-refresh prepends items newer than the first one held, and
 * GetMore appends a further page using the list size as offset. Every task reads the ftype field
 * when it runs and shares the list, time and database fields, so switching tabs mid-task changes
 * which tab a running task serves.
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
import android.util.Log;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newdiary;
import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.lib.lskDialog;
import com.td.utils.DataCacheUtils;
import com.td.view.diaryview;
import com.td.view.sharediaryview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class diarylist extends BaseActivity implements AbsListView.OnScrollListener {
	private lskDialog progressDialog = null;
	/**
	 * Rows behind MyListAdapter. InitArray and InitList replace this field with a new list, and
	 * the adapter reads the field on every call, so it follows the replacement once notified.
	 */
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItemsshare = new LinkedList<Map<String, Object>>();
	/**
	 * Result of the last Getlist fetch; it is handed with mListItems to
	 * DataCacheUtils.contrastList before the empty check. On a failed fetch it keeps its previous
	 * value.
	 */
	private LinkedList<Map<String, Object>> mListItems1 = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItemsshare1 = new LinkedList<Map<String, Object>>();
	/**
	 * User records from getDefaultJSONArray, passed to newdiary as the "mListDefaultshare" extra.
	 */
	private ArrayList<Map<String, Object>> mListDefaultshare = new ArrayList<Map<String, Object>>();
	private SharedPreferences Shared;
	/**
	 * Read from the "login" preferences in onCreate; OaUrl joined with weburl is the endpoint for
	 * every request, and Psession is sent as the P parameter.
	 */
	private String OaUrl,Psession,Uid;
	private ImageView loadinggif;

	private LinearLayout layout,datanull1,datanull2;;
	private AnimationDrawable anim;
	private PullToRefreshListView mlistview;
	private ListView actualListView;

	private DataBaseHelper mDatabaseHelper;
	private SQLiteDatabase mDbRead;
	private SQLiteDatabase mDbWrite;
	/**
	 * Shared cursor reused by InitArray, InitList, get_updatetime and their share versions, and
	 * passed to DataCacheUtils.delete_duplicate_time; each user closes it before the next
	 * reassigns it.
	 */
	private Cursor mCursor = null;
	private ImageView mTopImageView;

	/**
	 * Last ViewHolder touched by either adapter or by ClickEvent; it is meaningful only within one
	 * of those calls.
	 */
	private ViewHolder holder;
	private MyListAdapter adapter;
	private ShareListAdapter shareadapter;
	private RadioButton radio1;
	private RadioButton radio2;
	/**
	 * Server update_time for the diary tab, sent with every diary request. get_updatetime loads it
	 * from table_diary, InitList sets it to "" when the cache is empty, and MainFrameTask sets it
	 * to null.
	 */
	private String update_time;
	private String share_update_time;
	/**
	 * Current tab, "diary" or "share"; set by diary() and sharediarylist() and read by every task
	 * at run time.
	 */
	private String ftype = "diary";
	/**
	 * Set true when getMore receives NOMOREDATA for that tab; the tab switches and the list tasks
	 * read these flags to choose between the footer and the scroll listener.
	 */
	private boolean diarynomoredata = false;
	private boolean sharenomoredata = false;
	private String cate = "diarylist";
	private String cate2 = "sharediarylist";
	/**
	 * ListView position of the last visible row, kept by onScroll. Example: firstVisibleItem 5 and
	 * visibleItemCount 6 give 10, which equals getCount() of a ten-row adapter, meaning the row
	 * after the last data row is on screen.
	 */
	private int lastVisibleIndex;
	private Button refreshBtn1;
	private Button refreshBtn2;
	private RelativeLayout morebutton;
	private ProgressBar moreprogress;
	private TextView loadingText;
	private TextView moretext;
	/**
	 * Footer inflated from morebar; it is attached only by Getlist or Getlistshare, and its button
	 * runs GetMore.
	 */
	private View moreview;

	private TextView textnull1;
	private TextView textnull2;
	private String weburl;
	private HttpRequest httprequest;
	private float density;
	private int theme;
	private Handler handler;
	/**
	 * Count of items from the last pull-to-refresh, set in the background and read by showtoast or
	 * showtoastshare, which reset it to 0.
	 */
	private static int newsnum;

	/**
	 * Sends a message with what 1 through handler each time it runs; handler is assigned in
	 * onCreate, so this must not run earlier.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diarylist);

		httprequest=new HttpRequest();
		Shared = getSharedPreferences("login", 0);
		weburl=getString(R.string.url_diary);
		OaUrl = Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid= Shared.getString("UID", "");
		mDatabaseHelper=DataBaseHelper.getInstance(getApplicationContext(), Uid);
		layout=(LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif=(ImageView)findViewById(R.id.imageView2);

		radio1=(RadioButton)findViewById(R.id.radio1);
		radio2=(RadioButton)findViewById(R.id.radio2);
		// The new AnimationDrawable is replaced by loadinggif's background, which must be an
		// AnimationDrawable or the cast throws; stop followed by start restarts its frames from
		// the beginning.
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();

		datanull1=(LinearLayout)findViewById(R.id.datanull1);
		datanull2=(LinearLayout)findViewById(R.id.datanull2);
		textnull1 = (TextView)findViewById(R.id.textnull);
		textnull2 = (TextView)findViewById(R.id.textnulls);
		
		// This helper replaces the one from getInstance above and is the one every later database
		// call uses.
		mDatabaseHelper=new DataBaseHelper(getApplicationContext(), Uid);
		refreshBtn1 = (Button)findViewById(R.id.refreshbtn1);
		refreshBtn2 = (Button)findViewById(R.id.refreshbtn2);
		// Inflated with a null parent so it can be added as a list footer later.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		
		morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		moreprogress = (ProgressBar)moreview.findViewById(R.id.pg);
		moretext = (TextView)moreview.findViewById(R.id.textView1);
		loadingText = (TextView)moreview.findViewById(R.id.loadingText);
		// Created on the main thread, so the Runnables that getMore posts from the background run
		// on the UI thread.
		handler = new Handler();

		mlistview=(PullToRefreshListView)findViewById(R.id.diarylist);
		mTopImageView = (ImageView)findViewById(R.id.btn_backtotop);
		actualListView=mlistview.getRefreshableView();

		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh asks for what is newer than the first item held, so an empty tab loads
				// its first page again instead.
				if(ftype.equals("diary")){
					if(mListItems.size() > 0){
						new GetDataTask().execute();	
					}else{
						mlistview.onRefreshComplete();
						new Getlist().execute();
					}
				}else{
					if(mListItemsshare.size() > 0){
						new GetDataTaskshare().execute();
					}else{
						mlistview.onRefreshComplete();
						new Getlistshare().execute();
					}
				}	
			}
		});
		// A tap on the footer fetches the next page for the current tab.
		morebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetMore().execute();

			}
		});
		// Loads update_time from table_diary rows with cate "diarylist", since the activity opens
		// on the diary tab.
		get_updatetime(cate,"diary");

		DisplayMetrics dm = new DisplayMetrics();
		// Screen density scales the toast's top offset, for example 50 times 2.0 gives 100 pixels.
		density = getResources().getDisplayMetrics().density;

		// Item taps go through ClickEvent; the activity itself reports scrolling for the load-more
		// check.
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
		theme = PreferenceHelper.getTheme(getApplicationContext());
		// In the white theme the selected tab's text is white and the other blue; the diary tab
		// starts selected.
		if(theme==R.style.AppTheme_White){
			radio1.setTextColor(Color.parseColor("#FFFFFF"));
			radio2.setTextColor(Color.parseColor("#0079ff"));		
		}
		mTopImageView.setOnClickListener(listener);
	}

	/**
	 * Back-to-top handler: hides the button, deletes every cached row of the current tab's list
	 * table, and runs a new MainFrameTask, which clears both update times and refetches the whole
	 * list.
	 */
	private android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mMainFrameTask = new MainFrameTask(diarylist.this);
			mTopImageView.setVisibility(View.GONE);
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			if(ftype.equals("diary")){
				DataCacheUtils.delete_allcate(mDbWrite, "table_diary_list");
				mMainFrameTask.execute();
			}else{	
				DataCacheUtils.delete_allcate(mDbWrite, "table_share_diary_list");

				mMainFrameTask.execute();
			}
		}
	};
	@Override
	protected void onResume() {
		// Runs each time the activity comes to the front, for example on return from diaryview or
		// newdiary, reloading the current tab's cache and then fetching from the server.
		if(ftype.equals("diary")){
			new GetCachelist().execute();
		}else{
			new GetShareCachelist().execute();
		}

		super.onResume();
	}
	/**
	 * Runs on a worker thread from Getlist or Getlistshare. It fetches the list with the tab's
	 * update time, stores the returned update_time in table_diary or table_share_diary unless
	 * delete_duplicate_time returns true, then turns each entry of the "data" array into a map and
	 * writes it into the tab's cache table. Any JSON error throws out of the method, leaving the
	 * items already written in the cache.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path,String ftype) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result;
		JSONObject jsonobject;
		if(ftype.equals("diary")){
			result = httprequest.getDataList(path, Psession, "diary", update_time);
			jsonobject= new JSONObject(result);
			// The new time is kept in memory before the items are parsed, so a later parse failure
			// does not restore the old one.
			update_time=jsonobject.getString("update_time");									
			//插入update_time
			if(!DataCacheUtils.delete_duplicate_time(cate, mDbRead, mDbRead, mDatabaseHelper, mCursor,"table_diary")){
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("update_time", update_time);
				values.put("cate", cate);
				mDbWrite.insert("table_diary", null, values);
				mDbWrite.close();
			}
		}else{
			result = httprequest.getDataList(path, Psession, "share", share_update_time);
			jsonobject= new JSONObject(result);
			share_update_time=jsonobject.getString("update_time");
			if(!DataCacheUtils.delete_duplicate_time(cate2, mDbRead, mDbRead, mDatabaseHelper, mCursor,"table_share_diary")){
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("update_time", share_update_time);
				values.put("cate", cate2);
				mDbWrite.insert("table_share_diary", null, values);
				mDbWrite.close();
			}
		}
		// "data" is read as a string and parsed again as a JSON array.
		JSONArray newsArray= new JSONArray(jsonobject.getString("data").toString());
		int length=newsArray.length();
		for (int i = 0; i<length; i++) {
			JSONObject item=newsArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String subject = item.getString("subject");
			String count_all = item.getString("count_all");
			// Content is trimmed only on this path; the refresh and load-more paths store it as
			// received.
			String content = item.getString("content").trim();
			String has_attachment = item.getString("has_attachment");
			String specific_time = item.getString("specific_time");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("content", content);
			map.put("count_all", count_all);
			map.put("has_attachment", has_attachment);
			map.put("specific_time", specific_time);
			// Only share entries carry user_name; getString throws if a share entry lacks it.
			if(ftype.equals("share")){
				map.put("user_name", item.getString("user_name"));	
			}
			list.add(map);
			//删除数据库中重复数据
			if(!delete_duplicate_data(q_id,ftype)){
				//检查数据库，避免重复数据
				mDbWrite = mDatabaseHelper.getWritableDatabase();
				// delete_duplicate_data returns false in every branch, so this insert runs for
				// each item after any older row with the same q_id was deleted, which replaces the
				// cached copy.
				ContentValues values = new ContentValues();
				values.put("q_id", q_id);
				values.put("subject", subject);
				values.put("count_all", count_all);
				values.put("has_attachment", has_attachment);
				values.put("content", content);
				// specific_time is stored as specific_timestamps, the column InitArray and
				// InitList sort on in descending order.
				values.put("specific_timestamps", specific_time);

				if(ftype.equals("share")){
					values.put("user_name", item.getString("user_name"));
					mDbWrite.insert("table_share_diary_list", null, values);
				}else{
					mDbWrite.insert("table_diary_list", null, values);
				}
				mDbWrite.close();
			}

		}
		return list;
	}
	/**
	 * Fetches the next page using the current list size as offset; with 20 items held it sends
	 * "20". It runs on a worker thread from GetMore.
	 */
	public void getMore(String path,String ftype) throws Exception {
		String result;
		if(ftype.equals("diary")){
			result = httprequest.getDataMore(path, Psession, "diary",String.valueOf(mListItems.size()));
		}else{
			result = httprequest.getDataMore(path, Psession, "share",String.valueOf(mListItemsshare.size()));
		}
		// On NOMOREDATA the footer loses its click handler and the list its scroll listener, and
		// the tab's flag is set; the JSON parse below then throws on that text and GetMore catches
		// it, so no items are added.
		if(result.equals("NOMOREDATA")){	
			// The views are changed on the UI thread; this runs in doInBackground of GetMore.
			handler.post(new Runnable() {
				public void run() {
					actualListView.setOnScrollListener(null);
					moreview.setOnClickListener(null);
					moretext.setText(R.string.all_been_loaded);
				}
			});
			if(ftype.equals("diary")){
				diarynomoredata = true;
			}else{
				sharenomoredata = true;
			}
		}
		JSONObject jsonOject = new JSONObject(result);
		JSONArray affairsArray= new JSONArray(jsonOject.getString("data").toString());

		final LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
		int length=affairsArray.length();
		for (int i = 0; i<length; i++) {
			JSONObject item=affairsArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String subject = item.getString("subject");
			// Items from this path get no count_all or specific_time and are not written to the
			// cache, so the next InitArray or InitShareArray rebuild drops them.
			String content = item.getString("content");
			String has_attachment = item.getString("has_attachment");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("content", content);
			map.put("has_attachment", has_attachment);
			if(ftype.equals("share")){
				map.put("user_name", item.getString("user_name"));	
			}
			more.add(map);
		}
		// Added on the UI thread, and the adapter told at once, so no layout sees the list changed
		// unannounced.
		final boolean diary = ftype.equals("diary");
		handler.post(new Runnable() {
			public void run() {
				if (diary) {
					mListItems.addAll(more);
					adapter.notifyDataSetChanged();
				} else {
					mListItemsshare.addAll(more);
					shareadapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Reads the whole stream into memory in 1024-byte chunks and closes both streams; 2500 bytes
	 * arrive as reads of 1024, 1024 and 452.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while( (len=inputStream.read(buffer)) != -1){
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	/**
	 * Pull-to-refresh for the diary tab: posts getNew with the newest held q_id and update_time,
	 * caches the returned items, and returns them in server order. A non-200 reply or any
	 * exception yields the items gathered so far, which may be none.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {

			HttpPost ContentRequest = new HttpPost(OaUrl+weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			// Uses the first cached item's q_id as the newest known id. onRefresh starts this only
			// while mListItems holds at least one item.
			String LATEST_ID=(String)mListItems.get(0).get("q_id");				
			LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>();
			param.add(new BasicNameValuePair("P",Psession));
			param.add(new BasicNameValuePair("ATYPE","refreshList"));
			param.add(new BasicNameValuePair("FTYPE","diary"));
			param.add(new BasicNameValuePair("A","getNew"));
			param.add(new BasicNameValuePair("LATEST_ID", LATEST_ID));
			param.add(new BasicNameValuePair("SEND_TIME", update_time));
			try{
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				ContentRequest.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				StringBuilder str = new StringBuilder();
				if(httpResponse.getStatusLine().getStatusCode()==200){
					BufferedReader buffer = new BufferedReader(new InputStreamReader(
							((org.apache.http.HttpResponse) httpResponse).getEntity().getContent()));
					for(String s=buffer.readLine(); s!=null; s=buffer.readLine()){
						str.append(s);
					}
					JSONObject jsonobject= new JSONObject(str.toString());					
					update_time=jsonobject.getString("update_time");									
					//插入update_time
					if(!DataCacheUtils.delete_duplicate_time(cate, mDbRead, mDbRead, mDatabaseHelper, mCursor,"table_diary")){
						mDbWrite = mDatabaseHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("update_time", update_time);
						values.put("cate", cate);
						mDbWrite.insert("table_diary", null, values);
						mDbWrite.close();
					}
					String jsonstr=jsonobject.getString("data");
					JSONArray Array=new JSONArray(jsonstr);					
					// Set before the items are parsed; showtoast reads it on the UI thread after
					// this task ends.
					newsnum=Array.length();					
					// Walks the array from the end and adds each map at the front, so newItems
					// keeps server order: for [a,b,c] it builds [c], then [b,c], then [a,b,c]. The
					// test i+1>0 is the same as i>=0.
					for(int i=Array.length()-1; i+1>0;i--){
						JSONObject item = Array.getJSONObject(i);	
						String q_id=item.getString("q_id");
						String subject=item.getString("subject");
						String content = item.getString("content");
						String has_attachment = item.getString("has_attachment");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("subject", subject);
						map.put("content", content);
						map.put("has_attachment", has_attachment);
						String specific_time = item.getString("specific_time");
						newItems.addFirst(map);

						//删除数据库中重复数据
						if(!delete_duplicate_data(q_id,ftype)){
							// Same replace-by-q_id write as in getJSONArray; ftype here is the
							// activity field read at run time, and no count_all is stored for
							// these rows.
							mDbWrite = mDatabaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("q_id", q_id);
							values.put("subject", subject);
							values.put("has_attachment", has_attachment);
							values.put("content", content);
							values.put("specific_timestamps", specific_time);

							mDbWrite.insert("table_diary_list", null, values);
							mDbWrite.close();
						}
					}	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return newItems;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// New items go in front of the current ones; GetCachelist then rebuilds the list from
			// the cache and starts a full fetch.
			mListItems.addAll(0, result);
			adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			new GetCachelist().execute();
			showtoast();
			super.onPostExecute(result);
		}
	}
	/**
	 * Pull-to-refresh for the share tab, with the same request, caching and ordering as
	 * GetDataTask but keyed on count_all and share_update_time.
	 */
	private class GetDataTaskshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {

			HttpPost ContentRequest = new HttpPost(OaUrl+weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Sends the first share item's count_all as the refresh marker. onRefresh starts this
			// only while mListItemsshare is non-empty; the value is null for an item that came from
			// getMore, because that path stores no count_all.
			String COUNT_ALL=(String)mListItemsshare.get(0).get("count_all");	
			LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>();
			param.add(new BasicNameValuePair("P",Psession));
			param.add(new BasicNameValuePair("ATYPE","refreshList"));
			param.add(new BasicNameValuePair("A","getNew"));
			param.add(new BasicNameValuePair("FTYPE","share"));									
			param.add(new BasicNameValuePair("COUNT_ALL", COUNT_ALL));
			param.add(new BasicNameValuePair("SEND_TIME", share_update_time));
			try{
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				ContentRequest.setEntity(entity);

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				StringBuilder str = new StringBuilder();
				if(httpResponse.getStatusLine().getStatusCode()==200){
					BufferedReader buffer = new BufferedReader(new InputStreamReader(
							((org.apache.http.HttpResponse) httpResponse).getEntity().getContent()));
					for(String s=buffer.readLine(); s!=null; s=buffer.readLine()){
						str.append(s);
					}
					JSONObject jsonobject= new JSONObject(str.toString());
					share_update_time=jsonobject.getString("update_time");
					if(!DataCacheUtils.delete_duplicate_time(cate2, mDbRead, mDbRead, mDatabaseHelper, mCursor,"table_share_diary")){
						mDbWrite = mDatabaseHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("update_time", share_update_time);
						values.put("cate", cate2);
						mDbWrite.insert("table_share_diary", null, values);
						mDbWrite.close();
					}

					String jsonstr=jsonobject.getString("data");
					JSONArray Array=new JSONArray(jsonstr);

					// Read later by showtoastshare, which resets it.
					newsnum=Array.length();

					// Reverse walk with addFirst keeps server order, as in GetDataTask.
					for(int i=Array.length()-1; i+1>0;i--){
						JSONObject item = Array.getJSONObject(i);
						String q_id=item.getString("q_id");
						String subject=item.getString("subject");
						String count_all = item.getString("count_all");
						String content = item.getString("content");
						String has_attachment = item.getString("has_attachment");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("subject", subject);
						map.put("content", content);
						map.put("count_all", count_all);
						map.put("has_attachment", has_attachment);
						map.put("user_name", item.getString("user_name"));
						newItems.addFirst(map);
						map.put("has_attachment", has_attachment);
						String specific_time = item.getString("specific_time");
						//删除数据库中重复数据
						if(!delete_duplicate_data(q_id,ftype)){
							mDbWrite = mDatabaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("q_id", q_id);
							values.put("subject", subject);
							values.put("count_all", count_all);
							values.put("has_attachment", has_attachment);
							values.put("content", content);
							values.put("user_name", item.getString("user_name"));
							values.put("specific_timestamps", specific_time);
							mDbWrite.insert("table_share_diary_list", null, values);
							mDbWrite.close();
						}
					}
				}	
			}catch(Exception e){
				e.printStackTrace();
			}
			return newItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Unlike the diary refresh, no cache reload or full fetch follows.
			mListItemsshare.addAll(0, result);
			shareadapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoastshare();
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows a custom toast across the top, 50 density-scaled units down: the no-new text when
	 * newsnum is 0, otherwise the count followed by the item text, for example 3 followed by the
	 * string. Resetting newsnum lets the next refresh start from zero.
	 */
	public void showtoast(){
		View toastRoot = (View)this.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
		if(newsnum==0){

			String no_newdiary=getString(R.string.no_newdiary);
			tv.setText(no_newdiary);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0,(int) (density*50));
			toast.show();			
		}else{
			String item_newdiary=getString(R.string.item_newdiary);
			String strpop = newsnum + item_newdiary;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0,(int) (density*50));
			toast.show();
		}
		newsnum=0;
	}
	/**
	 * Share-tab version of showtoast, with the share strings.
	 */
	public void showtoastshare() {
		View toastRoot = (View)this.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
		if(newsnum==0){

			String no_newsharediary=getString(R.string.no_newsharediary);
			tv.setText(no_newsharediary);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0,(int) (density*50));
			toast.show();			
		}else{
			String item_newsharediary=getString(R.string.item_newsharediary);
			String strpop = newsnum + item_newsharediary;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0,(int) (density*50));
			toast.show();
		}
		newsnum=0;	
	}
	/**
	 * Ends the activity.
	 */
	public void OnBackToMain(View view) {
		finish();
	}
	/**
	 * Switches to the share tab. An empty share list shows the loading layout, reads the share
	 * update time and loads the cache followed by a fetch; otherwise shareadapter is attached
	 * again, and when the diary tab has reached its end the scroll listener that getMore removed
	 * is restored and the footer text reset.
	 */
	public void sharediarylist(View view) {
		ftype ="share";
		if(theme==R.style.AppTheme_White){
			radio2.setTextColor(Color.parseColor("#FFFFFF"));
			radio1.setTextColor(Color.parseColor("#0079ff"));	
		}
		if(mListItemsshare==null||mListItemsshare.size()==0){
			anim.start();
			layout.setVisibility(View.VISIBLE);
			get_updatetime(cate2,ftype);
			new GetShareCachelist().execute();
		}else{
			if(diarynomoredata){
				actualListView.setOnScrollListener(this);
				moretext.setText(R.string.lookmorecontent);
				actualListView.setAdapter(shareadapter);
			}else{			
				actualListView.setVisibility(View.VISIBLE);
				datanull1.setVisibility(View.GONE);
				actualListView.setAdapter(shareadapter);
			}
		}
	}
	/**
	 * Switches to the diary tab, choosing by the two end-of-data flags whether to attach the
	 * adapter again or reload.
	 */
	public void diary(View view) {
		ftype ="diary";
		if(theme==R.style.AppTheme_White){
			radio1.setTextColor(Color.parseColor("#FFFFFF"));
			radio2.setTextColor(Color.parseColor("#0079ff"));	
		}
		// With diary items held and the share tab not at its end, the existing adapter is attached
		// again and the empty view hidden.
		if(mListItems.size()>0&&!sharenomoredata){
			if(sharenomoredata){
				actualListView.setOnScrollListener(this);
				moretext.setText(R.string.lookmorecontent);
				actualListView.setAdapter(adapter);
			}else{			
				actualListView.setVisibility(View.VISIBLE);
				datanull2.setVisibility(View.GONE);
				actualListView.setAdapter(adapter);
			}
		}else{
			// Share tab at its end and diary not: the diary update time is read again before the
			// cache reload and fetch.
			if(sharenomoredata&&!diarynomoredata){
				get_updatetime(cate,ftype);
				new GetCachelist().execute();
			}else{
				// Both tabs at their end: the held diary list is shown as is; every remaining case
				// reloads the cache and fetches.
				if(diarynomoredata&&sharenomoredata){
					actualListView.setAdapter(adapter);
				}else{
					new GetCachelist().execute();
				}
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The last visible position in the ListView, which counts header and footer rows as well
		// as data rows.
		lastVisibleIndex = firstVisibleItem+visibleItemCount-1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops with the row after the last data row visible, the next page for the
		// current tab is fetched; a list of 10 rows triggers when lastVisibleIndex is 10.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&&ftype.equals("diary")&&lastVisibleIndex == adapter.getCount()){
			new GetMore().execute();
		}else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&&ftype.equals("share")&&lastVisibleIndex == shareadapter.getCount()){				
			new GetMore().execute();
		}
	}
	/**
	 * Fetches the user list first, then opens newdiary with it.
	 */
	public void OnNewBlog(View view) {
		
		new getDefaultShare().execute();

	}
	/**
	 * Posts ATYPE shareUserNew and expects a top-level JSON array of user objects. A non-200 reply
	 * gives an empty list; an exception is logged and the entries parsed so far are returned.
	 */
	public ArrayList<Map<String, Object>> getDefaultJSONArray(String url) throws Exception {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		//创建HttpPost对象
		HttpPost NewsContentRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("ATYPE","shareUserNew"));
         try
         {
                UrlEncodedFormEntity entity = new  UrlEncodedFormEntity(params, "UTF-8");
                NewsContentRequest.setEntity(entity);

           //发出HTTP请求
                HttpClient httpClient = new DefaultHttpClient();  
                HttpResponse httpResponse =httpClient.execute(NewsContentRequest);
           //用于保存返回数据
                StringBuilder str = new StringBuilder();
                if(httpResponse.getStatusLine().getStatusCode()==200){
               	 BufferedReader buffer = new BufferedReader(new InputStreamReader(((org.apache.http.HttpResponse) httpResponse).getEntity().getContent()));
              //循环取得网络访问返回的字符串，并添加到str中，用于下一步解析
                     for(String s=buffer.readLine();s!=null;s=buffer.readLine()){
                         str.append(s);      
                     }
                     String result = str.toString();
                     //json解析从这里开始
                     Log.d("result", result);
                     JSONArray newsArray= new JSONArray(result);
                     int length=newsArray.length();
                     for (int i = 0; i<length; i++) {
    					JSONObject item=newsArray.getJSONObject(i);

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
                 
         }catch(Exception e)
         {
               e.printStackTrace();
         }
         return list;
	 }
	
	/**
	 * doInBackground stores the result in mListDefaultshare, so a thrown exception leaves the
	 * previous value, which onPostExecute passes on instead of its result argument.
	 */
	private class getDefaultShare extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>>{

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
			try{
				mListDefaultshare= getDefaultJSONArray(OaUrl+weburl);
			}catch(Exception e){
				e.printStackTrace();
			}
			return mListDefaultshare;
		}
		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			anim.stop();
			Intent intent=new Intent(diarylist.this,newdiary.class);
			Bundle bundle = new Bundle();
			// The list of HashMaps is cast to a raw ArrayList to fit putParcelableArrayList.
			bundle.putParcelableArrayList("mListDefaultshare", (ArrayList) mListDefaultshare); 
			intent.putExtras(bundle); 
			startActivity(intent);
		}
	 }
	/**
	 * Diary rows from mListItems. Item ids are positions, so they shift when refresh prepends
	 * items.
	 */
	public class MyListAdapter extends BaseAdapter { 

		private LayoutInflater inflater;

		public MyListAdapter(Context context) { 
			inflater = LayoutInflater.from(context);
		}
		public int getCount() { 
			return mListItems.size(); 
		} 

		public Object getItem(int arg0) { 
			return mListItems.get(arg0); 
		} 

		public long getItemId(int arg0) { 
			return arg0; 
		} 

		public View getView(int position, View convertView, ViewGroup parent) { 
			// New rows are inflated only when no recycled view exists; the theme background is set
			// then, so a theme change does not reach recycled rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.diaryitem, null);
				holder=new ViewHolder();
				if(theme==R.style.AppTheme_Black){
					convertView.setBackgroundResource(R.drawable.item_background2);
				}else{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.contentText=(TextView)convertView.findViewById(R.id.contentText);
				holder.subjectText=(TextView)convertView.findViewById(R.id.subjectText);
				holder.q_idText=(TextView)convertView.findViewById(R.id.q_idText);
				holder.attachView=(ImageView)convertView.findViewById(R.id.attachView);
				convertView.setTag(holder);
			}else{

				holder=(ViewHolder)convertView.getTag();				
			} 
			// Content is rendered as HTML; a has_attachment value of "1" shows the attachment
			// icon, any other value hides it.
			holder.contentText.setText(Html.fromHtml((String)mListItems.get(position).get("content")));
			holder.subjectText.setText((String)mListItems.get(position).get("subject"));
			holder.q_idText.setText((String)mListItems.get(position).get("q_id"));
			if(((String)mListItems.get(position).get("has_attachment")).equals("1")){
				holder.attachView.setVisibility(View.VISIBLE);
			}else{
				holder.attachView.setVisibility(View.GONE);
			}
			return convertView; 
		}

	}
	/**
	 * Share rows from mListItemsshare, laid out like diary rows plus the author's name.
	 */
	public class ShareListAdapter extends BaseAdapter { 
		private LayoutInflater inflater;
		public ShareListAdapter(Context context) { 
			inflater = LayoutInflater.from(context);


		} 
		public int getCount() { 
			return mListItemsshare.size(); 
		} 

		public Object getItem(int arg0) { 
			return mListItemsshare.get(arg0); 
		} 

		public long getItemId(int arg0) { 
			return arg0; 
		} 

		public View getView(int position, View convertView, ViewGroup parent) { 
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.diaryitem, null);
				holder=new ViewHolder();
				if(theme==R.style.AppTheme_Black){
					convertView.setBackgroundResource(R.drawable.item_background2);
				}else{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.contentText=(TextView)convertView.findViewById(R.id.contentText);
				holder.subjectText=(TextView)convertView.findViewById(R.id.subjectText);
				holder.q_idText=(TextView)convertView.findViewById(R.id.q_idText);
				holder.user_nameText=(TextView)convertView.findViewById(R.id.user_nameText);
				holder.attachView=(ImageView)convertView.findViewById(R.id.attachView);

				convertView.setTag(holder);
			}else{

				holder=(ViewHolder)convertView.getTag();		
			} 
			holder.contentText.setText(Html.fromHtml((String)mListItemsshare.get(position).get("content")));
			holder.subjectText.setText((String)mListItemsshare.get(position).get("subject"));
			holder.q_idText.setText((String)mListItemsshare.get(position).get("q_id"));
			// The name view is made visible here because the shared layout is also used by diary
			// rows, which never fill it.
			holder.user_nameText.setVisibility(View.VISIBLE);
			holder.user_nameText.setText((String)mListItemsshare.get(position).get("user_name"));
			if(((String)mListItemsshare.get(position).get("has_attachment")).equals("1")){
				holder.attachView.setVisibility(View.VISIBLE);
			}else{
				holder.attachView.setVisibility(View.GONE);
			}
			return convertView; 
		}
	} 
	/**
	 * Rebuilds mListItems from table_diary_list, newest specific_timestamps first, and closes the
	 * cursor and database. It touches no view or adapter; callers must set or notify the adapter.
	 */
	public void InitArray() {
		mListItems =new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from " + "table_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
		while(mCursor != null && mCursor.moveToNext()){
			setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();

	}
	/**
	 * Share version of InitArray, reading table_share_diary_list.
	 */
	public void InitShareArray() {
		mListItemsshare =new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from " + "table_share_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
		while(mCursor != null && mCursor.moveToNext()){
			setShareCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();
	}
	/**
	 * Reads the stored update time for cate from the tab's table. When several rows match, the
	 * loop leaves the last row's value, so rows t1 then t2 give t2; with no rows the field keeps
	 * its value.
	 */
	public void get_updatetime(String cate,String ftype) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		if(ftype.equals("share")){
			String sql= "select * from " + "table_share_diary" + " where " + "cate"  + "= ? ";
			mCursor = mDbRead.rawQuery(sql, new String[]{cate});
				while(mCursor != null && mCursor.moveToNext()){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("update_time", mCursor.getString(mCursor.getColumnIndex("update_time")));	
				map.put("cate", mCursor.getString(mCursor.getColumnIndex("cate")));
				lists.add(map);
			}
			mCursor.close();
			mDbRead.close();
			for(int i = 0; i < lists.size(); i++){
				share_update_time = lists.get(i).get("update_time").toString();
			}
		}else{
			String sql= "select * from " + "table_diary" + " where " + "cate"  + "= ? ";
			mCursor = mDbRead.rawQuery(sql, new String[]{cate});
			while(mCursor != null && mCursor.moveToNext()){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("update_time", mCursor.getString(mCursor.getColumnIndex("update_time")));	
				map.put("cate", mCursor.getString(mCursor.getColumnIndex("cate")));
				lists.add(map);
			}
			mCursor.close();
			mDbRead.close();
			for(int i = 0; i < lists.size(); i++){
				update_time = lists.get(i).get("update_time").toString();
			}
		}
	}
	
	/**
	 * Like InitArray, then sets the view: an empty cache clears update_time so the next fetch
	 * sends an empty time, hides the list and shows datanull1; otherwise a new MyListAdapter is
	 * attached.
	 */
	public void InitList() {
		mListItems =new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from " + "table_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
		while(mCursor != null && mCursor.moveToNext()){
			setCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();		
		if(mListItems.size() == 0){
			update_time="";
			actualListView.setVisibility(View.GONE);
			datanull1.setVisibility(View.VISIBLE);
		}else{
			if (mListItems.size() > 0) {
            	try {
					adapter = new MyListAdapter(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else {
            	update_time = "";
            }		
			actualListView.setAdapter(adapter);
				
		}

	}
	/**
	 * Share version of InitList; an empty cache clears share_update_time and also shows datanull1.
	 */
	public void ShareInitList() {
		mListItemsshare =new LinkedList<Map<String, Object>>();
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from " + "table_share_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
		while(mCursor != null && mCursor.moveToNext()){
			setShareCachesList(mCursor);
		}
		mCursor.close();
		mDbRead.close();	
		if(mListItemsshare.size()==0){
			share_update_time="";
			actualListView.setVisibility(View.GONE);
			datanull1.setVisibility(View.VISIBLE);
		}else{
			if (mListItemsshare.size() > 0) {
            	try {
					shareadapter = new ShareListAdapter(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else {
            	share_update_time = "";
            }				
			actualListView.setAdapter(shareadapter);	
		}
	}
	/**
	 * Maps one cached row into mListItems. The key is specific_timestamps here but specific_time
	 * in maps built from the network.
	 */
	public void setCachesList(Cursor mCursor) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
		map.put("subject", mCursor.getString(mCursor.getColumnIndex("subject")));
		map.put("has_attachment", mCursor.getString(mCursor.getColumnIndex("has_attachment")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("count_all", mCursor.getString(mCursor.getColumnIndex("count_all")));
		map.put("specific_timestamps", mCursor.getString(mCursor.getColumnIndex("specific_timestamps")));
		mListItems.add(map);
	}
	/**
	 * Same as setCachesList but includes user_name and fills mListItemsshare.
	 */
	public void setShareCachesList(Cursor mCursor) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q_id", mCursor.getString(mCursor.getColumnIndex("q_id")));
		map.put("user_name", mCursor.getString(mCursor.getColumnIndex("user_name")));
		map.put("subject", mCursor.getString(mCursor.getColumnIndex("subject")));
		map.put("has_attachment", mCursor.getString(mCursor.getColumnIndex("has_attachment")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("content", mCursor.getString(mCursor.getColumnIndex("content")));
		map.put("count_all", mCursor.getString(mCursor.getColumnIndex("count_all")));
		map.put("specific_timestamps", mCursor.getString(mCursor.getColumnIndex("specific_timestamps")));
		mListItemsshare.add(map);
	}
	/**
	 * Deletes any cached row with this q_id from the tab's list table and returns false in every
	 * case, so callers always go on to insert. The readable and writable databases are closed
	 * before returning.
	 */
	public boolean delete_duplicate_data(String q_id,String ftype) {
		SQLiteDatabase dbRead = mDatabaseHelper.getReadableDatabase();
		if(ftype.equals("share")){		
			Cursor cursor = dbRead.rawQuery("select * from " + "table_share_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
			cursor.close();
			String sql= "select * from " + "table_share_diary_list" + " where " + "q_id"  + "= ? ";
			cursor = dbRead.rawQuery(sql, new String[]{String.valueOf(q_id)});
			if(cursor.getCount() == 0){
				//说明表中没有这条数据
				dbRead.close();
				cursor.close();
			}else{
				//说明表中已有这条数据
				SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
				dbWrite.delete("table_share_diary_list", "q_id=?", new String[]{String.valueOf(q_id)});
				dbRead.close();
				cursor.close();
				dbWrite.close();
			}
		}else{
			Cursor cursor = dbRead.rawQuery("select * from " + "table_diary_list" + " order by " + "specific_timestamps" + " desc ", null);
			cursor.close();
			String sql= "select * from " + "table_diary_list" + " where " + "q_id"  + "= ? ";
			cursor = dbRead.rawQuery(sql, new String[]{String.valueOf(q_id)});
			if(cursor.getCount() == 0){
				//说明表中没有这条数据
				dbRead.close();
				cursor.close();
				} else {
					//说明表中已有这条数据
					SQLiteDatabase dbWrite = mDatabaseHelper.getWritableDatabase();
					dbWrite.delete("table_diary_list", "q_id=?", new String[]{String.valueOf(q_id)});
					dbRead.close();
					cursor.close();
					dbWrite.close();
				}
		}
		return false;
	}

	/**
	 * Views of one row, kept as the row's tag; user_nameText is set only by ShareListAdapter.
	 */
	public final class ViewHolder{
		public TextView subjectText;
		public TextView user_nameText;
		public TextView contentText;
		public TextView q_idText;
		public ImageView attachView;
	}
	/**
	 * Reads q_id from the tapped row's holder and opens diaryview or sharediaryview for the
	 * current tab. The footer has no holder tag, so a tap on it does nothing here.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			holder =(ViewHolder)view.getTag();
			if(holder != null){
				String q_id = (String) holder.q_idText.getText();
				if(ftype.equals("diary")){
					Intent intent=new Intent(diarylist.this,diaryview.class);
					intent.putExtra("q_id", q_id);
					startActivity(intent);
				}else{
					Intent intent=new Intent(diarylist.this,sharediaryview.class);
					intent.putExtra("q_id", q_id);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Loads the next page for the current tab; getMore itself adds the items on the UI thread.
	 */
	public class GetMore extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				getMore(OaUrl+weburl,ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The toggles below end with the button visible and the progress bar and loading text
			// hidden, then the current tab's adapter is notified.
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			if(ftype.equals("diary")){
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.VISIBLE);
				moreprogress.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}else{
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.VISIBLE);
				moreprogress.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				shareadapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Full fetch for the diary tab. The background step fills mListItems1 through getJSONArray;
	 * the UI step hides the loading views, calls contrastList, then rebuilds mListItems from the
	 * cache with InitArray and picks the layout.
	 */
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try{
				mListItems1= getJSONArray(OaUrl+weburl,ftype);
			}catch(Exception e){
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
			DataCacheUtils.contrastList( mListItems1, mListItems);
			try{
				// An empty list shows the no-diary message and hides the refresh button.
				if(mListItems.size()==0){
					actualListView.setVisibility(View.GONE);
					datanull2.setVisibility(View.GONE);
					datanull1.setVisibility(View.VISIBLE);
					textnull1.setText(getString(R.string.nodiary));
					refreshBtn1.setVisibility(View.GONE);

				}else{
					InitArray();
					// Under 10 rows the list is shown with a new adapter and no footer change.
					if (mListItems.size() < 10) {
						actualListView.setVisibility(View.VISIBLE);
						datanull1.setVisibility(View.GONE);
						adapter = new MyListAdapter(getApplicationContext());
						adapter.notifyDataSetChanged();
						actualListView.setAdapter(adapter);
					} else {
						// With 10 or more rows, a share tab at its end restores the scroll
						// listener and footer text; otherwise, while the share list holds under 10
						// rows, the footer is attached. Example: 12 diary rows and 4 share rows
						// add the footer.
						if(sharenomoredata){
							actualListView.setOnScrollListener(diarylist.this);
							moretext.setText(R.string.lookmorecontent);
						}else{
							// The footer is added here only while the share list is still short.
							// It is removed first, so repeated runs keep one footer.
							if(mListItemsshare.size() < 10){
								// Removing first keeps repeated runs from stacking a second
								// footer.
								actualListView.removeFooterView(moreview);
								actualListView.addFooterView(moreview);
								actualListView.setFooterDividersEnabled(true);	
								datanull1.setVisibility(View.GONE);
							}
						}
						actualListView.setVisibility(View.VISIBLE);
						datanull2.setVisibility(View.GONE);
						adapter = new MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					}
					// The back-to-top button is shown whenever the list has rows.
					mTopImageView.setVisibility(View.VISIBLE);
				}


			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Full fetch for the share tab, with the same steps as Getlist using the share fields and
	 * InitShareArray.
	 */
	private class Getlistshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try{
				mListItemsshare1 = getJSONArray(OaUrl+weburl,ftype);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			return mListItemsshare1;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			actualListView.setVisibility(View.GONE);
			stopProgressDialog();
			anim.stop();
			layout.setVisibility(View.GONE);
			DataCacheUtils.contrastList(mListItemsshare1,mListItemsshare);
			try{
				if(mListItemsshare.size()==0){
					actualListView.setVisibility(View.GONE);
					refreshBtn2.setVisibility(View.GONE);
					datanull1.setVisibility(View.GONE);
					datanull2.setVisibility(View.VISIBLE);	
					textnull2.setText(getString(R.string.nosharediary));
				}else{

					InitShareArray();
					// The footer is skipped only while the share list is short and the diary tab
					// has not reached its end.
					if(mListItemsshare.size()<10&&!diarynomoredata){
						actualListView.setVisibility(View.VISIBLE);
						datanull1.setVisibility(View.GONE);
						shareadapter = new ShareListAdapter(getApplicationContext());
						actualListView.setAdapter(shareadapter);
					}else{
						// The footer is added while the diary list holds under 10 rows; otherwise
						// a diary tab at its end restores the scroll listener and footer text.
						if (mListItems.size()<10){
							actualListView.removeFooterView(moreview);
							actualListView.addFooterView(moreview);
							actualListView.setFooterDividersEnabled(true);	
						}else{
							if(diarynomoredata){
								actualListView.setOnScrollListener(diarylist.this);
								moretext.setText(R.string.lookmorecontent);
							}
						}
						actualListView.setVisibility(View.VISIBLE);
						datanull1.setVisibility(View.GONE);
						shareadapter = new ShareListAdapter(getApplicationContext());
						actualListView.setAdapter(shareadapter);
					}
					mTopImageView.setVisibility(View.VISIBLE);				
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}


	/**
	 * Has no background work; onPostExecute loads the cache on the UI thread, so cached rows
	 * appear before the network fetch it then starts.
	 */
	private class GetCachelist extends AsyncTask<Void, Void, String>{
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
	 * Share version of GetCachelist.
	 */
	private class GetShareCachelist extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... param) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			ShareInitList();
			new Getlistshare().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * A new task is built on each back-to-top tap, since an AsyncTask instance can run only once.
	 */
	private MainFrameTask mMainFrameTask = null;

	/**
	 * Used by the back-to-top button: clears both update times, starts a full fetch for the
	 * current tab, then hides the list and shows the progress dialog, which the fetch's
	 * onPostExecute dismisses.
	 */
	public class MainFrameTask extends AsyncTask<Integer, String, Integer> {
		private diarylist list = null;
		public MainFrameTask(diarylist list){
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
				// With null times the next getJSONArray call sends null as the update time.
				update_time=null;
				share_update_time=null;
				if(ftype.equals("diary")){
					new Getlist().execute();
				}else{
					new Getlistshare().execute();
				}
			}catch(Exception e){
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
	 * Creates the dialog on first use and reuses it until stopProgressDialog drops it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = lskDialog.createDialog(this);
			progressDialog.setMessage("数据更新中...");
		}
		progressDialog.show();
	}

	/**
	 * 停止网络状态指示条
	 */
	private void stopProgressDialog() {
		// Setting the field to null makes the next startProgressDialog build a new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
