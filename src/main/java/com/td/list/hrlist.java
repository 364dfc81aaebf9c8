/*
 * Shows a searchable people list that starts with one list and, as the user types, swaps in rows
 * fetched from the server. Each non-empty edit in the search box starts a background task that
 * POSTs the lowercased text with the saved session and parses the JSON reply into row maps. The
 * task hands its rows back through a shared field under a lock, then copies them into mListItems
 * on the UI thread only if the box still holds its keyword. Tapping a row reads the values back
 * from its views and opens the user detail screen with them.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.view.userview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class hrlist extends BaseActivity {

	/**
	 * Holds one row's views; getView stores it as the row view's tag so later rebinds and the
	 * click listener can reach the views without looking them up again.
	 */
	public final class ViewHolder {
		public CheckBox checkchoosed;
		public TextView textName;
		public TextView textPriv_name;
		public TextView textDept_name;
		public TextView textUid;
		public TextView textUserid;
	}

	private ListView humanchooselist;
	private MyListAdapter adapter;
	private SharedPreferences Shared;
	private String Psession;
	private String OaUrl;
	private String weburl;
	private String Address;
	private EditText editname;

	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private ArrayList<Map<String, Object>> mListItems;
	/**
	 * Shared by getView and ClickEvent; each overwrites it, so it only holds the holder touched
	 * most recently.
	 */
	private ViewHolder holder = null;
	private ArrayList<Map<String, Object>> mChoosedItems;
	private MyListAdapter firstadapter;
	/**
	 * Lowercased current box text; each SearchAsync compares its own keyword to this to decide
	 * whether its result is still wanted.
	 */
	private String searchtext = "";
	/**
	 * Hand-off slot written by getContactList and read back inside the same synchronized block in
	 * SearchAsync.
	 */
	private ArrayList<Map<String, Object>> mFoundItems;
	private LinearLayout nodatalLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrlist);

		// Mode 0 is MODE_PRIVATE; both saved values fall back to empty strings when absent.
		Shared = getSharedPreferences("login", 0);
		weburl = getString(R.string.url_user_choose);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		editname = (EditText) findViewById(R.id.editname);
		nodatalLayout = (LinearLayout) findViewById(R.id.nodata);

		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// The request URL is fixed here, so values changed in the "login" preferences after
		// onCreate are not picked up by later searches.
		Address = OaUrl + weburl;

		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();

		// The list shows mChoosedItems until the first search result arrives.
		firstadapter = new MyListAdapter(mChoosedItems, hrlist.this);

		humanchooselist.setAdapter(firstadapter);

		editname.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				// For example, typing "Li" stores and later sends "li".
				searchtext = arg0.toString().toLowerCase();
				// Clearing here, before the search starts, keeps rows from an earlier keyword off
				// the screen while the new search runs.
				mListItems.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				nodatalLayout.setVisibility(View.GONE);

				// An empty box puts a fresh adapter over mChoosedItems back on the list, replacing
				// any search result.
				if (searchtext.equals("")) {

					firstadapter = new MyListAdapter(mChoosedItems, hrlist.this);
					humanchooselist.setAdapter(firstadapter);

				} else {

					// A new task is started for every non-empty edit; earlier tasks are not
					// cancelled and may finish after later ones, but only the task whose keyword
					// still matches the text is shown.
					new SearchAsync().execute();

					anim = new AnimationDrawable();
					layout.setVisibility(View.VISIBLE);
					// The spinner is the image view's background drawable; stopping before
					// starting makes it restart from its first frame when a search is already
					// animating.
					Drawable d = loadinggif.getBackground();
					anim = (AnimationDrawable) d;
					anim.stop();
					anim.start();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

		});

		// Row taps go to ClickEvent, which reads values from the tapped row's views rather than
		// from the backing list.
		humanchooselist.setOnItemClickListener(new ClickEvent());

	}

	/**
	 * Posts the session token and keyword as UTF-8 form fields and collects one map per JSON array
	 * element, handed over in mFoundItems. Any failure, including a missing key, is printed and
	 * swallowed, and mFoundItems stays null.
	 */
	public void getContactList(String Address, String Key_Word)
			throws Exception {
		mFoundItems = null;
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The search is a single form-encoded POST.
		HttpPost NewsContentRequest = new HttpPost(Address);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("KWORD", Key_Word));
		params.add(new BasicNameValuePair("isuser_info", "1"));
		try {
			// UTF-8 encoding keeps non-ASCII keywords intact in the form body.
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder builder = new StringBuilder();
			// Any status other than 200 leaves mFoundItems null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// The reader uses the platform default charset, and lines are joined without
				// separators, which is harmless for a JSON body.
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));

				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					builder.append(s);
				}

				String result = builder.toString();

				// The reply must be a top-level JSON array; any other shape throws and leaves
				// mFoundItems null.
				JSONArray humanchooselist = new JSONArray(result);

				int listnum = humanchooselist.length();

				for (int i = 0; i < listnum; i++) {
					JSONObject list = humanchooselist.getJSONObject(i);
					// getString throws if any of the five keys is missing, which stops parsing at
					// that element and drops the rows read before it.
					String user_uid = list.getString("user_uid");
					String user_name = list.getString("user_name");
					String user_id = list.getString("user_id");
					String priv_name = list.getString("priv_name");
					String dept_name = list.getString("dept_name");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					items.add(map);
				}
				// The list is only published after every element has parsed, so callers never see
				// a partial result.
				mFoundItems = items;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// The tag was set by getView, so it carries the views of the row that was tapped.
			holder = (ViewHolder) arg1.getTag();

			if (holder != null) {

				// q_id and user_uid are both read from the uid view, so the two extras carry the
				// same text.
				String q_id = (String) holder.textUid.getText();
				String user_name = (String) holder.textName.getText();
				String user_uid = (String) holder.textUid.getText();
				String user_id = (String) holder.textUserid.getText();

				Intent intent = new Intent(hrlist.this, userview.class);
				intent.putExtra("q_id", q_id);
				intent.putExtra("user_name", user_name);
				intent.putExtra("user_uid", user_uid);
				intent.putExtra("user_id", user_id);
				startActivity(intent);

			}

		}

	}

	private class SearchAsync extends AsyncTask<Void, Void, Integer> {
		/**
		 * Initialised when the task is constructed on the UI thread, just after searchtext was
		 * updated, so it keeps the text that started this task.
		 */
		private final String keyword = searchtext;
		private ArrayList<Map<String, Object>> found;

		@Override
		protected Integer doInBackground(Void... arg0) {

			try {
				// Runs on a worker thread; the rows are moved into mListItems in onPostExecute.
				synchronized (hrlist.this) {
					getContactList(Address, keyword);
					found = mFoundItems;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The returned value is not read by onPostExecute.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The spinner stops and hides for every finished task, including ones whose result is
			// then dropped.
			anim.stop();
			layout.setVisibility(View.GONE);

			// A task whose keyword no longer matches the text is dropped. An empty result, whether
			// from no matches, a non-200 status or a swallowed exception, shows the no-data panel
			// and keeps the previous adapter on screen.
			if (keyword.equals(searchtext)) {
				if (found != null) {
					mListItems.clear();
					mListItems.addAll(found);
					adapter = new MyListAdapter(mListItems, hrlist.this);
				}
				if (mListItems.size() > 0){
					humanchooselist.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					nodatalLayout.setVisibility(View.GONE);
				}else{
					nodatalLayout.setVisibility(View.VISIBLE);
				}
			}
			
			super.onPostExecute(result);
		}

	}

	/**
	 * Opens userlist with no extras.
	 */
	public void OnAll(View View) {

		Intent intent = new Intent(this, userlist.class);
		startActivity(intent);

	}
	
	/**
	 * Closes this screen and returns to the one below it.
	 */
	public void OnBackToMain(View view){
		
		finish();
		
	}

	/**
	 * Wraps the given list by reference, so in-place changes such as mListItems.clear() show once
	 * notifyDataSetChanged is called.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> list;

		public MyListAdapter(
				ArrayList<Map<String, Object>> listPersonnel, Context context) {

			inflater = LayoutInflater.from(context);
			list = listPersonnel;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions and change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflation and view lookups happen once per row view; recycled views reuse the holder
			// kept in their tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.humanitem, null);
				holder.textName = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.textPriv_name = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.textDept_name = (TextView) convertView
						.findViewById(R.id.textView5);
				holder.textUid = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.textUserid = (TextView) convertView
						.findViewById(R.id.textView4);
				holder.checkchoosed = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			// For example, a dept_name of "Sales" is shown as the department label followed by
			// "Sales", and a priv_name of "Manager" as "(Manager)".
			String departmentString = getString(R.string.department);
			String user_uid = (String) list.get(position).get("user_uid");
			String user_name = (String) list.get(position).get("user_name");
			String user_id = (String) list.get(position).get("user_id");
			String priv_name = (String) list.get(position).get("priv_name");
			String dept_name = (String) list.get(position).get("dept_name");

			holder.textName.setText(user_name);
			holder.textPriv_name.setText("(" + priv_name + ")");
			holder.textDept_name.setText(departmentString + dept_name);
			holder.textUid.setText(user_uid);
			holder.textUserid.setText(user_id);
			// The checkbox is hidden on every row in this screen.
			holder.checkchoosed.setVisibility(View.GONE);

			return convertView;

		}

	}

}
