/*
 * Shows the user's notes, fetched from a server, as a paged and color-coded list, with a
 * long-press selection mode for deleting several notes at once. onResume starts getList on the
 * first load, or getRefresh after the note editor reports a change. Both fill note_list through
 * getJsonArray on a worker thread, and the UI thread then builds or notifies MyAdapter. Stopping a
 * scroll at the last row, or a tap at position note_list.size(), runs GetMore, which asks for the
 * page that starts at the current list size. note_list and checked_list are shared by the UI
 * thread and the tasks' worker threads, while MyAdapter draws only from its own copy taken at each
 * notify.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newnotes;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class noteslist extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	private ListView noteslist_2;
	private View moreview;
	/**
	 * True while selection mode is on: rows show their checkboxes and a tap toggles a row instead
	 * of opening it.
	 */
	private boolean checkmode = false;
	private String Psession;
	private String errlog;
	/**
	 * Note ids of the selected rows, taken from each row's note_id text. A delete sends every id
	 * listed here.
	 */
	private List<String> checked_list = new ArrayList<String>();
	/**
	 * One map per note, keyed note_id, uid, content, color, create_time and edit_time. The first
	 * page fills it and each later page is appended.
	 */
	private List<Map<String, Object>> note_list = new ArrayList<Map<String, Object>>();
	private TextView moretext;
	private LinearLayout layout, datanull;
	private AnimationDrawable anim;
	private TextView textnull;
	private ImageView loadinggif;
	private Button refreshBtn;
	private RelativeLayout deleteLayout;
	private MyAdapter mMyAdapter;
	/**
	 * is_first_load is cleared once getList finishes. hasEdited comes from the editor's result;
	 * once true, every later resume runs a refresh.
	 */
	private boolean is_first_load = true, hasEdited;
	/**
	 * One past the last visible row, kept up to date by onScroll and read when scrolling stops.
	 */
	private int lastVisibleIndex;
	private SharedPreferences Shared;
	/**
	 * Server base from the login preferences and note path from resources. Every request URL is
	 * these two joined.
	 */
	private String OaUrl, weburl;
	private ProgressDialog mpDialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteslist);
			weburl = getString(R.string.url_note);
		// The session id and server base are read from the "login" preferences, with an empty
		// string for a missing entry.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		deleteLayout = (RelativeLayout) this.findViewById(R.id.notes_delete);
		deleteLayout.setOnClickListener(this);
		noteslist_2 = (ListView) findViewById(R.id.noteslist);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		textnull = (TextView) findViewById(R.id.textnull);
		refreshBtn = (Button) findViewById(R.id.refreshbtn);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.linearLayout23);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		InitProgress();
		// The loading image's background must be an AnimationDrawable or the cast throws. Calling
		// stop before start restarts it from its first frame.
		Drawable background = loadinggif.getBackground();
		anim = (AnimationDrawable) background;
		anim.stop();
		anim.start();
		handler=new Handler();
		noteslist_2.setOnItemLongClickListener(new OnLongItemClick());
		noteslist_2.setOnItemClickListener(new OnItemClick());
	}
	
	/**
	 * Builds the spinner dialog that onResume shows while refreshing after an edit. getRefresh
	 * cancels it in every outcome.
	 */
	private void InitProgress() {
		String sending_please_wait = getString(R.string.refreshing_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}

	@Override
	protected void onResume() {
		// Loading on resume rather than on create lets the list reload after returning from the
		// note editor.
		if (is_first_load) {
			new getList().execute();
		} else if (hasEdited) {
			mpDialog.show();
			new getRefresh().execute();
		}
		super.onResume();

	}

	
	/**
	 * Fetches the first page and appends each note to note_list. It returns "OK" on success and ""
	 * otherwise: a non-200 reply, a code of "0" or any exception all leave status empty. It
	 * blocks, so it runs only from the tasks' worker threads.
	 */
	private String getJsonArray() {
		String status = "";
		String myurl = OaUrl + weburl + "?app=mobile&action=get_multi&order_by=0";
		HttpGet hg = new HttpGet(myurl);
	
		// The server session is sent as a PHPSESSID cookie.
		hg.setHeader("Cookie", "PHPSESSID=" + Psession);
		try {
			DefaultHttpClient hc = new DefaultHttpClient();
			HttpResponse ht = hc.execute(hg);
			if (ht.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(ht.getEntity());
				JSONObject json = null;
				json = new JSONObject(result);
				String is_error = json.getString("code");
				String jsonStr = json.getString("data");
				String note_id, uid, content, color, create_time, edit_time;
				if (is_error.equals("0")) {
					status.equals("false");
					errlog.equals(jsonStr);
				} else {
					JSONArray arr = new JSONArray(jsonStr);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject jo = arr.getJSONObject(i);
						note_id = jo.getString("NOTE_ID");
						uid = jo.getString("UID");
						content = jo.getString("CONTENT");
						color = jo.getString("COLOR");
						create_time = jo.getString("CREATE_TIME");
						edit_time = jo.getString("EDIT_TIME");
						// Reformats the time, for example "2015-03-08 14:22:05" becomes
						// "2015年03月08 14:22:05"; the substrings (0,10) and (10,16) then give
						// "2015年03月08日 14:22". A string shorter than 16 characters throws, the
						// catch below swallows it, and status stays empty.
						edit_time = edit_time.replaceFirst("-", "年");
						edit_time = edit_time.replaceFirst("-", "月");
						edit_time = edit_time.substring(0, 10) + "日"
								+ edit_time.substring(10, 16);
						// Turns escaped quotes back into plain quotes first, then doubled
						// backslashes into single ones, so a content of a\"b shows as a"b.
						content = content.replace("\\\"", "\"");
						content = content.replace("\\\\", "\\");
						Map<String, Object> my_map = new HashMap<String, Object>();
						my_map.put("note_id", note_id);
						my_map.put("uid", uid);
						my_map.put("content", content);
						my_map.put("color", color);
						my_map.put("create_time", create_time);
						my_map.put("edit_time", edit_time);
						note_list.add(my_map);
					}
					status = "OK";
				}
			}
		} catch (Exception e) {
		}
		return status;

	}

	/**
	 * Fetches the next page, using the current list size as the offset: with 10 notes loaded it
	 * asks for start=10. Rows are gathered in a local list so this worker thread never writes
	 * note_list; only the UI-thread runnable at the end appends them.
	 */
	public void getMore() {

		String myurl = OaUrl+weburl + "?app=mobile&action=get_multi&order_by=0&start="
				+ note_list.size();
		HttpGet hg = new HttpGet(myurl);
		final List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		hg.setHeader("Cookie", "PHPSESSID=" + Psession);
		try {
			DefaultHttpClient hc = new DefaultHttpClient();
			HttpResponse ht = hc.execute(hg);
			if (ht.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(ht.getEntity());
				JSONObject json = null;
				json = new JSONObject(result);
				String is_error = json.getString("code");
				String jsonStr = json.getString("data");
				String note_id, uid, content, color, create_time, edit_time;
				if (is_error.equals("0")) {
					errlog.equals(jsonStr);
				} else {
					JSONArray arr = new JSONArray(jsonStr);
					// An empty page means every note is loaded. Removing the scroll and click
					// listeners stops any further page requests.
					if (arr.length() == 0) {
						final String all_been_loaded = getString(R.string.all_been_loaded);
						runOnUiThread(new Runnable() {
							public void run() {
								noteslist_2.setOnScrollListener(null);
								moreview.setOnClickListener(null);
								moretext.setText(all_been_loaded);
								moreview.setFadingEdgeLength(0);
							}
						});
					} else {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jo = arr.getJSONObject(i);
							note_id = jo.getString("NOTE_ID");
							uid = jo.getString("UID");
							content = jo.getString("CONTENT");
							color = jo.getString("COLOR");
							create_time = jo.getString("CREATE_TIME");
							edit_time = jo.getString("EDIT_TIME");
							edit_time = edit_time.replaceFirst("-", "年");
							edit_time = edit_time.replaceFirst("-", "月");
							edit_time = edit_time.substring(0, 10) + "日"
									+ edit_time.substring(10, 16);
							content = content.replace("\\\"", "\"");
							content = content.replace("\\\\", "\\");
							Map<String, Object> my_map = new HashMap<String, Object>();
							my_map.put("note_id", note_id);
							my_map.put("uid", uid);
							my_map.put("content", content);
							my_map.put("color", color);
							my_map.put("create_time", create_time);
							my_map.put("edit_time", edit_time);
							page.add(my_map);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both success and failure, so the loading indicator is always hidden. The
		// page joins the shown list on the UI thread, before GetMore announces it.
		runOnUiThread(new Runnable() {
			public void run() {
				note_list.addAll(page);
				anim.stop();
				layout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// In selection mode, Back leaves that mode rather than closing the screen. Rows are
		// redrawn after this handler returns, so they already see checkmode off and the selection
		// cleared.
		case R.id.btn_back:
			if (checkmode) {
				mMyAdapter.notifyDataSetChanged();
				deleteLayout.setVisibility(View.GONE);
				checkmode = false;
				checked_list.clear();
			} else {
				finish();
			}
			break;
		case R.id.btn_add:
			Intent intent = new Intent(this, newnotes.class);
			// Opens the editor with request code 1 for a new note. onActivityResult checks only
			// the result code, not the request code.
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_delete:
			new deleteList().execute();
			break;
		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with first visible row 5 and 8 rows visible, the value is 13, one past the
		// last row shown.
		lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling has stopped with the last row in view. This
		// listener is registered only when a load returns more than 9 notes.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == mMyAdapter.getCount()) {
			layout.setVisibility(View.VISIBLE);
			loadinggif.setVisibility(View.VISIBLE);
			Drawable background = loadinggif.getBackground();
			anim = (AnimationDrawable) background;
			anim.stop();
			anim.start();
			new GetMore().execute();
		}
	}

	/**
	 * Back does the same as btn_back. Every key, Back or not, is reported as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (checkmode) {
				mMyAdapter.notifyDataSetChanged();
				deleteLayout.setVisibility(View.GONE);
				checkmode = false;
				checked_list.clear();
			} else {
				finish();
			}
		}
		return key;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with data carries the flag; any other result keeps the previous
		// hasEdited value.
		if( (data != null) && (resultCode == 1) ){
			hasEdited = data.getBooleanExtra("hasEdited", false);
		}
	}

	/**
	 * Loads the first page on a worker thread, then picks which view to show on the UI thread.
	 */
	private class getList extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			String status = getJsonArray();
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The loading bar is hidden whatever the result.
			anim.stop();
			layout.setVisibility(View.GONE);
			if (result.equals("OK")) {
				// A successful load with no notes shows the empty view without the refresh button.
				// Otherwise the adapter is created here, its first and only creation on this path.
				if (note_list.size() == 0) {
					noteslist_2.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
				} else {
					mMyAdapter = new MyAdapter(noteslist.this);
					noteslist_2.setAdapter(mMyAdapter);
					noteslist_2.setVisibility(View.VISIBLE);
					datanull.setVisibility(View.GONE);
					if (note_list.size() > 9) {
						noteslist_2.setOnScrollListener(noteslist.this);
					}
				}
			} else if( result.equals("") ){
				noteslist_2.setVisibility(View.GONE);
				datanull.setVisibility(View.VISIBLE);
				textnull.setText(getString(R.string.connection_failed));
				refreshBtn.setVisibility(View.VISIBLE);
				refreshBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						anim.start();
						layout.setVisibility(View.VISIBLE);
						// getJsonArray appends, so the list is cleared first to avoid duplicating
						// any rows loaded before the failure.
						note_list.clear();
						new getList().execute();
					}
				});
			}
			// Set in every outcome, so later resumes refresh only after an edit.
			is_first_load = false;
			super.onPostExecute(result);
		}

	}

	/**
	 * Draws each note as a row whose tag and background follow the note's color code, with a
	 * checkbox that shows only in selection mode.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		// The rows shown: note_list as of the last notify, since the tasks change note_list on their worker threads.
		private List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>(note_list);

		@Override
		public void notifyDataSetChanged() {
			// Copies note_list on the UI thread, so the rows drawn change only when a notify
			// happens.
			shown = new ArrayList<Map<String, Object>>(note_list);
			super.notifyDataSetChanged();
		}

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart by the note_id text instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This local shadows the field, so every read below uses the snapshot.
			List<Map<String, Object>> note_list = shown;
			// A new row is inflated for every position. checked_list is the only record of the
			// selection, so a redrawn row takes its checkbox state from it.
			convertView = inflater.inflate(R.layout.notesitem, null);
			TextView note_id = (TextView) convertView.findViewById(R.id.note_id);
			TextView create_time = (TextView) convertView
					.findViewById(R.id.create_time);
			TextView color = (TextView) convertView.findViewById(R.id.color);
			TextView content = (TextView) convertView.findViewById(R.id.content);
			TextView edit_time = (TextView) convertView.findViewById(R.id.edit_time);
			ImageView note_tag = (ImageView) convertView.findViewById(R.id.note_tag);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			LinearLayout notes_layout = (LinearLayout) convertView.findViewById(R.id.notes_layout);
			note_id.setText(note_list.get(position).get("note_id").toString());

			create_time.setText(note_list.get(position).get("create_time")
					.toString());
			// The color must be a whole number, or Integer.valueOf throws. Codes 0 to 4 pick a tag
			// and background; any other value keeps the layout's defaults.
			int color_num = Integer.valueOf(note_list.get(position).get("color")
					.toString());
			color.setText(note_list.get(position).get("color").toString());
			edit_time.setText(note_list.get(position).get("edit_time").toString());
			content.setText(note_list.get(position).get("content").toString());
			// The checkbox state is rebuilt from checked_list, matched by the row's note id.
			check.setChecked(checked_list.contains(note_id.getText().toString()));
			if (checkmode) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}

			switch (color_num) {
			case 0:
				note_tag.setImageResource(R.drawable.tag_blue);
				notes_layout.setBackgroundResource(R.drawable.layoutbg_blue);
				break;
			case 1:
				note_tag.setImageResource(R.drawable.tag_yellow);
				notes_layout.setBackgroundResource(R.drawable.layoutbg_yellow);
				break;
			case 2:
				note_tag.setImageResource(R.drawable.tag_green);
				notes_layout.setBackgroundResource(R.drawable.layoutbg_green);
				break;
			case 3:
				note_tag.setImageResource(R.drawable.tag_pink);
				notes_layout.setBackgroundResource(R.drawable.layoutbg_pink);
				break;
			case 4:
				note_tag.setImageResource(R.drawable.tag_grey);
				notes_layout.setBackgroundResource(R.drawable.layoutbg_gray);
				break;
			}
			return convertView;
		}

	}

	private class OnLongItemClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Enters selection mode without selecting the pressed row. Returning true marks the
			// long press as consumed.
			checkmode = true;
			mMyAdapter.notifyDataSetChanged();
			deleteLayout.setVisibility(View.VISIBLE);
			return true;
		}

	}

	private class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			
			// A position equal to note_list.size() is one past the last note and asks for another
			// page.
			if (position == note_list.size()) {
				new GetMore().execute();
			} else {
				TextView note_id = (TextView) view.findViewById(R.id.note_id);
				String id = note_id.getText().toString();
				if (checkmode) {
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
					// The checkbox and checked_list are changed together, so redrawn rows keep the
					// same selection.
					if (!checkbox.isChecked()) {
						checkbox.setChecked(true);
						checked_list.add(id);
					} else {
						checkbox.setChecked(false);
						for (int i = 0; i < checked_list.size(); i++) {
							String has_id = checked_list.get(i);
							if (id.equals(has_id)) {
								checked_list.remove(i);
							}
						}
					}

				} else {
					// Opens the editor for this note with request code 0.
					Intent intent = new Intent();
					intent.putExtra("note_id", id);
					intent.setClass(noteslist.this, newnotes.class);
					startActivityForResult(intent, 0);
				}
			}
		}

	}

	/**
	 * Asks the server to delete every selected note, then removes those notes locally.
	 */
	private class deleteList extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String status = "";
			String delete_id = "";
			// Joins the ids with commas, so ["3","7","9"] gives "3,7,9". An empty selection gives
			// an empty string.
			for (int i = 0; i < checked_list.size(); i++) {
				delete_id += checked_list.get(i);
				if (i < checked_list.size() - 1) {
					delete_id += ",";
				}
			}
			String myurl = OaUrl+ weburl + "?app=mobile&action=delete&note_id_str="
					+ delete_id;
			HttpGet hg = new HttpGet(myurl);

			hg.setHeader("Cookie", "PHPSESSID=" + Psession);
			try {
				DefaultHttpClient hc = new DefaultHttpClient();
				HttpResponse ht = hc.execute(hg);
				if (ht.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(ht.getEntity());
					JSONObject json = null;
					json = new JSONObject(result);
					String is_error = json.getString("code");
					String jsonStr = json.getString("data");
					if (is_error.equals("0")) {
						status.equals("false");
						errlog.equals(jsonStr);
					} else {
						// On success the deleted notes are dropped from note_list on this worker
						// thread. The rows on screen still show the snapshot until onPostExecute
						// notifies.
						for (int i = 0; i < note_list.size(); i++) {
							for (int j = 0; j < checked_list.size(); j++) {
								String note_id = (String) note_list.get(i).get(
										"note_id");
								if (note_id.equals(checked_list
										.get(j))) {
									note_list.remove(i);
									// the next note now sits at index i, check it again
									i--;
									break;
								}
							}
						}
						status = "OK";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// After a successful delete the selection is cleared but selection mode stays on.
			// After a failure both are left as they were.
			if (result.equals("OK")) {
				checked_list.clear();
				mMyAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Runs getMore on a worker thread, then redraws the rows on the UI thread.
	 */
	public class GetMore extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				getMore();
			} catch (Exception e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			{
				// getMore's runnable was posted before this callback, so the new page is already
				// in note_list when the snapshot is taken.
				mMyAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Reloads the first page after an edit. It replaces the list rather than appending to it.
	 */
	private class getRefresh extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			// Cleared on the worker thread. The rows on screen keep their snapshot until a notify.
			note_list.clear();
			String status = getJsonArray();
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			// If an adapter already exists it is only notified. If the first load was empty or
			// failed, there is none yet, so the adapter is created here and the list is shown.
			if (result.equals("OK") && mMyAdapter != null) {
				mMyAdapter.notifyDataSetChanged();
				if (note_list.size() > 9) {
					noteslist_2.setOnScrollListener(noteslist.this);
				}
			} else if( result.equals("OK") && mMyAdapter == null ){
				mMyAdapter = new MyAdapter(noteslist.this);
				noteslist_2.setAdapter(mMyAdapter);
				if (note_list.size() > 9) {
					noteslist_2.setOnScrollListener(noteslist.this);
				}
				if(noteslist_2.getVisibility() == View.GONE){
					noteslist_2.setVisibility(View.VISIBLE);
					datanull.setVisibility(View.GONE);
				}
			}
			// The dialog is cancelled in every outcome, including a failed refresh.
			mpDialog.cancel();
			super.onPostExecute(result);
		}
	}
}
