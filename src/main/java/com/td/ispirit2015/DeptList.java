/*
 * Department picker that searches the server by keyword and lets the user check departments across
 * searches. Each keystroke starts a SearchAsync, which posts the keyword and builds a
 * MyListAdapter in getContactList under the activity lock. It hands the adapter back only if it is
 * still the newest search. Taps toggle a row's checkbox, record it in the adapter, and add or
 * remove the department in mChoosedItems, which persists across searches and pre-checks rows. OnOK
 * and OnFinish both return the chosen list with result code 9.
 */
package com.td.ispirit2015;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.TextView;

import com.td.lib.BaseActivity;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeptList extends BaseActivity {
	
	/**
	 * The adapter on screen; it is replaced only by the newest search that produced one.
	 */
	private MyListAdapter adapter;
	private ArrayList<Map<String, Object>> mListItems;
	private String Psession;
	private ListView deptListView;
	private String OaUrl;
	private SharedPreferences Shared;
	private String searchtext = "";
	private EditText editname;
	/**
	 * Shared by getView and the click handler; it holds whichever row was last bound or tapped.
	 */
	private ViewHolder holder = null;

	/**
	 * Chosen departments as {dept_name, dept_id} maps, matched by dept_id; they are kept across
	 * searches so a new adapter can pre-check them.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
	/**
	 * Adapter built by the running search; guarded by this activity.
	 */
	private MyListAdapter loadedAdapter;
	/**
	 * The most recently started search; only its results are shown.
	 */
	private SearchAsync lastSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dept_list);

		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		deptListView = (ListView) findViewById(R.id.humanchooselist);
		editname = (EditText) findViewById(R.id.editname);
		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();

		lastSearch = new SearchAsync();
		lastSearch.execute();

		editname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Lowercased here, before the new task captures it.
				searchtext = arg0.toString().toLowerCase();
				// Each search replaces the list when it completes, so results are not appended
				// to the old ones. A new task starts on every keystroke, and only the latest one
				// is shown.
				lastSearch = new SearchAsync();
				lastSearch.execute();
			}
		});
		deptListView.setOnItemClickListener(new ClickEvent());

	}

	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			holder = (ViewHolder) view.getTag();
			// The adapter map is updated too, because getView resets every checkbox from it when
			// rows are rebound.
			holder.checkchoosed.toggle();
			if (mListItems.size() == 0) {

				adapter.setCheckItem(position, holder.checkchoosed.isChecked());
				mChoosedItems.remove(position);
			} else {
				adapter.setCheckItem(position, holder.checkchoosed.isChecked());
				if (holder.checkchoosed.isChecked()) {
					Map<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("dept_name", mListItems.get(position)
							.get("dept_name").toString());
					hashmap.put("dept_id", mListItems.get(position).get("dept_id")
							.toString());
					mChoosedItems.add(hashmap);
					System.out.println(mChoosedItems);
				} else {
					// Unchecking removes the entry whose dept_id equals the tapped row's.
					for (int i = 0; i < mChoosedItems.size(); i++) {
						String choosedid = mChoosedItems.get(i).get("dept_id")
								.toString();
						String listid = mListItems.get(position).get("dept_id")
								.toString();
						if (choosedid.equals(listid)) {
							mChoosedItems.remove(i);
							System.out.println(mChoosedItems);
						}
					}

				}
			}

		}

	}

	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> list;
		/**
		 * Maps each position to its checked flag. The constructor puts an entry for every
		 * position, and getView needs that because it unboxes the value for each row.
		 */
		private Map<Integer, Boolean> map;

		public MyListAdapter(ArrayList<Map<String, Object>> arrayList,
				Context context) {

			this.inflater = LayoutInflater.from(context);
			list = arrayList;
			map = new HashMap<Integer, Boolean>();
			state = new ArrayList<Integer>();

			for (int i = 0; i < arrayList.size(); i++) {

				if (mChoosedItems.size() != 0) {
					// A row is checked if any chosen item shares its dept_id. A mismatch puts
					// false, and a match overwrites it and stops the scan: with chosen [A, B], row
					// B gets false at j=0, then true at j=1.
					for (int j = 0; j < mChoosedItems.size(); j++) {
						if (arrayList.get(i).get("dept_id")
								.equals(mChoosedItems.get(j).get("dept_id"))) {
							map.put(i, true);
							break;
						} else {

							map.put(i, false);
						}
					}
				} else {

					map.put(i, false);
				}
			}
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int arg0) {

			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {

			return arg0;
		}

		/**
		 * Checked positions, in the order they were checked.
		 */
		private List<Integer> state;

		public void setCheckItem(int position, Boolean isChecked) {

			map.put(position, isChecked);
			if (state.contains(position)) {
				// The cast makes this remove the value rather than the element at that index;
				// together with the re-add below, a position appears at most once.
				state.remove((Integer) position);// 移除元素
			}
			if (isChecked) {
				state.add(position);
			}
		}

		public long[] getCheckItemIds() {

			int count = state.size();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++) {
				// Copies the positions in check order; for example, checking 3 then 1 gives [3,
				// 1].
				ids[i] = (int) state.get(i);
			}
			return ids;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Views are recycled; only a new one is inflated and gets a holder.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.deptitem, null);
				holder.deptName = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.deptid = (TextView) convertView
						.findViewById(R.id.textView4);
				holder.checkchoosed = (CheckBox) convertView
						.findViewById(R.id.checkBox1);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			String username = list.get(position).get("dept_name").toString();
			String userid = list.get(position).get("dept_id").toString();
			holder.deptName.setText(username);
			holder.deptid.setText(userid);
			// Set on every bind so that a recycled view does not keep the previous row's checkbox
			// state.
			holder.checkchoosed.setChecked(map.get(position));
			return convertView;
		}

	}

	public final class ViewHolder {

		public TextView deptName;
		public TextView deptid;
		public CheckBox checkchoosed;
	}

	/**
	 * Reads a JSON array of {dept_id, dept_name, rating} into a new list and builds a new adapter.
	 * Runs on a worker thread, and errors are only logged.
	 */
	public void getContactList(String path, String Key_Word) throws Exception {

		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("KEYWORD", Key_Word));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// For any other status loadedAdapter stays null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					str.append(s);
				}
				String result = str.toString();
				ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				// The body must be a top-level array; if any element lacks one of the three
				// fields, getString throws and no adapter is built for this search.
				JSONArray affairArray = new JSONArray(result);
				int l = affairArray.length();
				for (int i = 0; i < l; i++) {
					JSONObject News = affairArray.getJSONObject(i);
					String dept_id = News.getString("dept_id");
					String dept_name = News.getString("dept_name");
					String rating = News.getString("rating");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dept_id", dept_id);
					map.put("rating", rating);
					map.put("dept_name", dept_name);
					items.add(map);
				}
				// Built on the worker thread; its constructor reads mChoosedItems to pre-check
				// rows.
				loadedAdapter = new MyListAdapter(items, DeptList.this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class SearchAsync extends AsyncTask<Void, Void, Integer> {

		/**
		 * Field initializers run when the task is constructed on the main thread, so this is the
		 * text at that keystroke, not at the time the request runs.
		 */
		private final String keyword = searchtext;
		private MyListAdapter found;

		@Override
		protected Integer doInBackground(Void... arg0) {
			try {
				String oaurl = OaUrl + getString(R.string.url_dept_signature);
				// loadedAdapter is a shared out-slot: clearing, filling and reading it inside one
				// lock stops another search from swapping in its adapter between these steps.
				// found stays null if the request failed.
				synchronized (DeptList.this) {
					loadedAdapter = null;
					getContactList(oaurl, keyword);
					found = loadedAdapter;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mpDialog.cancel();
			super.onPostExecute(result);
			// Results of older searches are dropped: typing "a" then "ab" makes the "ab" task
			// lastSearch, so the "a" task returns here whenever it finishes.
			if (this != lastSearch) {
				return;
			}
			// If the newest search got nothing, the previous adapter and rows stay.
			if (found != null) {
				adapter = found;
				mListItems = found.list;
			}
			deptListView.setAdapter(adapter);
		}

	}

	public void OnFinish(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
		intent.putExtras(bundle);
		setResult(9, intent);
		DeptList.this.finish();
	}

	public void OnOK(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
		intent.putExtras(bundle);
		setResult(9, intent);
		DeptList.this.finish();

	}

}
