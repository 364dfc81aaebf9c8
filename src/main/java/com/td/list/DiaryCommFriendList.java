/*
 * Lets the user pick a friend's name from a searchable list backed by local SQLite tables and
 * returns it to the caller. On create, a background task rewrites weixun_friendlist_table with
 * three fixed names. Then onPostExecute reads the table into alllist (the full set) and mlist (the
 * shown rows) and fetches the last contact from last_contact_table. Typing filters mlist from
 * alllist, and the side bar jumps to the first row whose initials start with the touched letter. A
 * tap records the name as last contact and finishes with result 1; back finishes with result 0.
 */
package com.td.list;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.adapter.DiaryCommFriendAdapter;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.SideBar;
import com.td.lib.SideBar.OnTouchingLetterChangedListener;
import com.td.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiaryCommFriendList extends BaseActivity implements   OnTouchingLetterChangedListener {

	private SharedPreferences Shared;
	private ListView mainLv;
	private SideBar sideBar;
	private TextView letterTv;
	private String OaUrl;
	private String weburl;
	private String Psession;
	private String myUid;
	private DiaryCommFriendAdapter adapter;
	private ArrayList<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> alllist = new ArrayList<Map<String, Object>>();
	private EditText edit;
	private SQLiteDatabase mDbWrite;
	private DataBaseHelper mDatabaseHelper;
	private SQLiteDatabase mDbRead;
	private Cursor mCursor = null;
	private LinearLayout loadingglayout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private String theLastContact;
	private LinearLayout datanull;

	
	/**
	 * Recreates the adapter around the current mlist. This is needed after the search box is
	 * cleared, because mlist then points to a new list the old adapter does not hold.
	 */
	private Handler listViewHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			adapter = new DiaryCommFriendAdapter(DiaryCommFriendList.this,
					mlist);
			adapter.setInit(true);
			adapter.setTheLastContact(theLastContact);
			mainLv.setAdapter(adapter);
			super.handleMessage(msg);
		}

	} ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weibo_friend_list);
		
		// Each missing preference key reads as an empty string; myUid also selects the database
		// opened through DataBaseHelper.
		this.Shared = getSharedPreferences("login", 0);
		this.weburl = this.getString(R.string.url_message);
		this.OaUrl = this.Shared.getString("OaUrl", "");
		this.Psession = this.Shared.getString("Psession", "");
		this.myUid = this.Shared.getString("UID", "");
		
		mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(), myUid);
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);

		this.initWidget();

		 edit = (EditText) findViewById(R.id.editText1);

		 loadingglayout = (LinearLayout) findViewById(R.id.linearLayout1);
		
			loadinggif = (ImageView)findViewById(R.id.imageView2);
			anim = new AnimationDrawable();
			loadinggif.setVisibility(View.VISIBLE);
			
			// The loading image's background must already be an AnimationDrawable; stop then start
			// restarts it from its first frame.
			Drawable mDrawable = loadinggif.getBackground();
			anim = (AnimationDrawable) mDrawable;
			 anim.stop();
			 anim.start();
		
		 // The list loads asynchronously, so the search listener below can fire before any adapter
		 // exists.
		 new getlist().execute();
		 
		 
		 
		
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				String searchtext = s.toString();
				int length = searchtext.length();
				
	
				
				// Filtering rebuilds mlist in place from alllist. A row matches when its
				// lowercased PinyinUtils initials contain the typed text, or its name does. The
				// typed text is not lowercased, so only lowercase letters match through the
				// initials.
				if (length != 0) {
					mlist.clear();
	
					for (int i = 0; i < alllist.size(); i++) {
						Map<String, Object> map = alllist.get(i);
						String name_py = map.get("q_name").toString();
						String nameItem = PinyinUtils.converterToFirstSpell(name_py);
						String name = map.get("q_name").toString();

						if (nameItem.toLowerCase().contains(searchtext)||name.contains(searchtext)) {
							
							mlist.add(map);
						}
					}
					// setInit(false) hides the last-contact header while a filter is active. Before
					// the list has loaded there is no adapter yet.
					if (adapter != null) {
						adapter.setInit(false);
						adapter.notifyDataSetChanged();
					}
					
				} else {
					// Clearing the box restores every row as a fresh shallow copy of alllist.
					mlist.clear();
					mlist=(ArrayList<Map<String, Object>>)alllist.clone();
					// The duplicate first row mirrors what onPostExecute adds when a last contact
					// exists, keeping the same row layout after a search is cleared.
					if (!TextUtils.isEmpty(theLastContact) && !mlist.isEmpty()) {
						mlist.add(0, mlist.get(0));
					}
					listViewHandler.sendEmptyMessage(0);

				}

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}

	/**
	 * Runs getFriendList off the UI thread, then builds the list on the UI thread. The result
	 * handed to onPostExecute is ignored; rows are always reread from the database.
	 */
	private class getlist extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... arg0) {
			
			ArrayList<Map<String, Object>> list = getFriendList();
			

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {

			loadingglayout.setVisibility(View.GONE);
			anim.stop();
			 mlist=InitList();	
			 // alllist is cloned before the last-contact row is added, so the full set used for
			 // filtering holds no duplicate.
			 alllist = ((ArrayList<Map<String, Object>>) mlist.clone());
			 
			adapter = new DiaryCommFriendAdapter(DiaryCommFriendList.this,
					mlist);
			adapter.setInit(true);
			
			theLastContact = getLastContact();
			
			adapter.setTheLastContact(theLastContact);
			if(!TextUtils.isEmpty(theLastContact))
			{
				// With a last contact, the first row is inserted again at index 0, so a table of 3
				// names yields 4 rows.
				mlist.add(0, mlist.get(0));
			}
			mainLv.setAdapter(adapter);
	
			
			super.onPostExecute(result);
		}
	}

	private void initWidget() {
		this.mainLv = (ListView) findViewById(R.id.mainLv);
		this.mainLv.setTextFilterEnabled(true);
		this.letterTv = (TextView) findViewById(R.id.letterTv);

		this.sideBar = (SideBar) findViewById(R.id.mySideBar);
		this.sideBar.setOnTouchingLetterChangedListener(this);

		this.mainLv.setOnItemClickListener(new ClickEvent());
	}

	/**
	 * Reads every q_name from weixun_friendlist_table into one map per row; an empty table gives
	 * an empty list. The database is closed before returning, so each call opens it again.
	 */
	public ArrayList<Map<String, Object>> InitList() {
				
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery("select * from weixun_friendlist_table",
				null);
		ArrayList<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = null;
		while (null != mCursor && mCursor.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("q_name",
					mCursor.getString(mCursor.getColumnIndex("q_name")));
			lists.add(map);
		}

		mDbRead.close();
		mCursor.close();
		return lists;
	}
	
	/**
	 * Keeps the q_name of the last row the cursor visits, and no ORDER BY is given. With no rows,
	 * the field keeps its previous value, which is null on first use.
	 */
	public String getLastContact() {
		
		mDbRead = mDatabaseHelper.getReadableDatabase();

		mCursor = mDbRead.rawQuery("select * from last_contact_table",
				null);
		

		while (null != mCursor && mCursor.moveToNext()) {
			
			theLastContact = mCursor.getString(mCursor.getColumnIndex("q_name"));
			
			
		}
	
		mDbRead.close();
		mCursor.close();
		return theLastContact;
	}
	
	/**
	 * Runs on the background thread. It clears the table through delete_table, then inserts three
	 * fixed names through one writable handle, and always returns null.
	 */
	public  ArrayList<Map<String, Object>> getFriendList() {
		delete_table();
		
		mDbWrite = mDatabaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		ContentValues cv1 = new ContentValues();
		ContentValues cv2 = new ContentValues();
		
		cv.put("q_name", "路飞");
		cv1.put("q_name", "乔巴");
		cv2.put("q_name", "艾斯");
		
		mDbWrite.insert("weixun_friendlist_table", null, cv);
		mDbWrite.insert("weixun_friendlist_table", null, cv1);
		mDbWrite.insert("weixun_friendlist_table", null, cv2);
		mDbWrite.close();
		
		return null;
	}

	private Handler _handler = new Handler();

	@Override
	public void onTouchingLetterChanged(String s) {
		this.letterTv.setText(s);
		this.letterTv.setVisibility(View.VISIBLE);

		// Removing the pending hide before posting it again keeps the letter visible until 1000 ms
		// after the last touch.
		_handler.removeCallbacks(this.letterThread);
		_handler.postDelayed(this.letterThread, 1000);

		// alphaIndexer returns 0 both for no match and for a match at row 0, so only matches at
		// index 1 or later scroll the list.
		if (this.alphaIndexer(s) > 0) {
			int position = this.alphaIndexer(s);
			this.mainLv.setSelection(position);
		}
	}

	private Runnable letterThread = new Runnable() {
		public void run() {
			letterTv.setVisibility(View.GONE);
		}
	};

	/**
	 * Scans the rows currently shown, so with an active filter the index refers to the filtered
	 * list. The letter and the initials are compared in upper case.
	 */
	public int alphaIndexer(String s) {
		int position = 0;

		for (int i = 0; i < this.mlist.size(); i++) {
			// Rows from InitList have no "py" entry, so the initials are derived from q_name.
			String py = PinyinUtils.converterToFirstSpell(this.mlist.get(i).get("q_name").toString());
			if (py.toUpperCase().startsWith(s.toUpperCase())) {
				position = i;
				break;
			}
		}

		return position;
	}

	private class ClickEvent implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id)
		{
			// The name is read from the tapped row's cityname view, so it is whatever the adapter
			// displayed in that row.
			TextView nameText = (TextView) view.findViewById(R.id.cityname);
			String name = (String) nameText.getText();
			
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();	
			
			cv.put("q_name", name);
			
			// Each tap appends a new row, and earlier last contacts stay in the table.
			mDbWrite.insert("last_contact_table", null, cv);
			
			mDbWrite.close();
			
			Intent data = new Intent();
			data.putExtra("friendName", name);
			// Result code 1 with a friendName extra signals a selection; the back paths use 0.
			setResult(1, data);
			finish();
		}
	}

	/**
	 * Deletes all friend rows only when the table is non-empty, opening a read handle just to
	 * count them. Returns false in both branches.
	 */
	public boolean delete_table(){
		mDbRead = mDatabaseHelper.getReadableDatabase();
	    String sql = "select * from weixun_friendlist_table";
	    mCursor = mDbRead.rawQuery(sql, null); 
	    
	    if(mCursor.getCount()==0){
				mDbRead.close();
				mCursor.close();
			return false;
		}
		else{				
			mDbWrite = mDatabaseHelper.getWritableDatabase();
			String sql1 = "Delete from weixun_friendlist_table";					
			mDbWrite.execSQL(sql1);
			mDbRead.close();
			mCursor.close();
			mDbWrite.close();
		}		
	         return false;
	}
	
	//返回按钮
	public void OnBack(View view) {
		// toggleSoftInput flips the keyboard's state rather than only hiding it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
		Intent data = new Intent();
		setResult(0, data);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press finishes. true is returned for every key, so no
		// key event reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent data = new Intent();
			// 需要传回去的数据
			data.putExtra("CurrCity", "");
			setResult(0, data);
			finish();
		}
		return true;
	}

}
