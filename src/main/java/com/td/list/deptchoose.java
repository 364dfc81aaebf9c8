/*
 * Shows the server's department list as a checkable list and returns the users of the ticked
 * departments to the calling screen. onCreate reads OaUrl and Psession from the "login"
 * preferences. GetDeptList then runs getContactList on a worker thread and hands mListItems to
 * MyListAdapter. Row clicks and Chooseall keep mChoosedItems (dept_name and dept_id maps) in step
 * with the adapter's check state. OnOK runs GetChooseList, which posts the joined ids and on
 * success returns the users with result code 2; Back and OnFinish return RESULT_CANCELED with
 * userListItems.
 */
package com.td.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class deptchoose extends BaseActivity {
	private final static int DEPT_CHOOSE_CODE = 0; // 部门选择

	private ListView humanchooselist;
	private MyListAdapter adapter;
	private MyListAdapter firstadapter;

	/**
	 * Department rows, each a map of the strings dept_name, dept_id and rate; list position is the
	 * index used by the adapter, clicks and Chooseall.
	 */
	private ArrayList<Map<String, Object>> mListItems;

	private String weburl; // url技术前缀啊
	private SharedPreferences Shared;
	private String Psession;// session信息
	/**
	 * Shared by getView and onItemClick, each of which overwrites it before use, so it only refers
	 * to the last row touched.
	 */
	private ViewHolder holder = null;
	private ProgressDialog mpDialog;
	private String OaUrl;
	private String Address;
	/**
	 * Ticked departments in the order they were ticked, holding only dept_name and dept_id; its
	 * ids become the Q_ID parameter.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems; // 选取内容
	/**
	 * Users parsed by getChooseList; both the OK path and Finish put this list in the result under
	 * the key "mChoosedItems".
	 */
	private ArrayList<Map<String, Object>> userListItems;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deptchoose);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = this.getString(R.string.url_user_choose);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		// 获得登录信息
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// Both requests post to this one address and differ only in the "A" parameter; the two
		// parts are joined with no separator added.
		this.Address = this.OaUrl + weburl;

		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();
		userListItems = new ArrayList<Map<String, Object>>();
		InitProgress();
		new GetDeptList().execute(Address);
		humanchooselist.setOnItemClickListener(new ClickEvent());

	}

	/**
	 * Posts the session as P with A=get_Dept and parses the body as a JSON array, appending one
	 * map per element to mListItems and returning that same list. A non-200 status or any
	 * exception leaves the list as it was, empty on the first call.
	 */
	public ArrayList<Map<String, Object>> getContactList(String path)
			throws Exception {
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "get_Dept"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are concatenated without separators, which keeps a JSON body intact.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONArray affairsArray = new JSONArray(result);
				int length = affairsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = affairsArray.getJSONObject(i);
					// optString yields "" for a missing key, so absent fields never throw here;
					// the rating is stored as "rate" and drives indentation in getView.
					String rate = item.optString("rating");
					String dept_name = item.optString("dept_name");
					String dept_id = item.optString("dept_id");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dept_name", dept_name);
					map.put("dept_id", dept_id);
					map.put("rate", rate);
					mListItems.add(map);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mListItems;
	}

	public class GetDeptList extends
			AsyncTask<String, String, ArrayList<Map<String, Object>>> {
		/**
		 * Runs on a worker thread; assigning the returned list back to mListItems reassigns the
		 * same object getContactList filled.
		 */
		protected ArrayList<Map<String, Object>> doInBackground(
				String... params) {
			try {
				mListItems = getContactList(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		/**
		 * Runs on the UI thread after the fetch; the adapter wraps mListItems directly, so later
		 * changes to that list show up after a notify.
		 */
		protected void onPostExecute(ArrayList<Map<String, Object>> listItems) {
			adapter = new MyListAdapter(mListItems, deptchoose.this);
			humanchooselist.setAdapter(adapter);
			super.onPostExecute(listItems);
		}

	}

	/** 初始化进度提示 */
	private void InitProgress() {
		String finding_please_wait = getString(R.string.finding_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(finding_please_wait);
		mpDialog.setIndeterminate(false);
	}

	public void InitListView() {

	}

	/**
	 * Tracks checks twice: map (position to checked) drives each CheckBox in getView, while state
	 * lists checked positions in the order they were last checked.
	 */
	public class MyListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Map<Integer, Boolean> map;
		private final List<Integer> state;
		private final ArrayList<Map<String, Object>> list;

		public MyListAdapter(ArrayList<Map<String, Object>> lt,
				Context context) {
			inflater = LayoutInflater.from(context);
			list = lt;
			map = new HashMap<Integer, Boolean>();
			state = new ArrayList<Integer>();
			// Each row starts checked only if its "user_uid" value equals that of some chosen
			// item; with no chosen items every row starts unchecked.
			for (int i = 0; i < lt.size(); i++) {
				if (mChoosedItems.size() != 0) {
					for (int j = 0; j < mChoosedItems.size(); j++) {
						if (lt.get(i)
								.get("user_uid")
								.equals(mChoosedItems.get(j).get("user_uid"))) {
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removing before re-adding keeps each position in state at most once. Example: check 3,
		 * check 5, check 3 again gives [5, 3]; unchecking only removes.
		 */
		public void setCheckItem(int position, Boolean status) {
			map.put(position, status);
			if (state.contains(position)) {
				// The Integer cast selects remove(Object); with an int, position 3 would instead
				// remove the fourth entry of state.
				state.remove((Integer) position);
			}
			if (status) {
				state.add(position);
			}
		}

		/**
		 * Returns checked positions as longs, ordered by when each was last checked.
		 */
		public long[] getCheckItemIds() {
			int count = state.size();
			long[] totals = new long[count];
			for (int i = 0; i < count; i++) {
				totals[i] = state.get(i);
			}
			return totals;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are inflated and their three views looked up only when no recycled view is
			// offered; the holder in the tag serves later reuse.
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
			String rate = (String) list.get(position).get("rate");
			String dept_name = (String) list.get(position).get("dept_name");
			String dept_id = (String) list.get(position).get("dept_id");
			// A missing or empty rate counts as level 1, with no indent; a non-numeric rate makes
			// parseInt throw. Example: rate "3" runs the loop for i=1 and 2, prefixing four
			// spaces.
			int rating = (rate == null || rate.length() == 0) ? 1 : Integer.parseInt(rate);
			// indent sub-departments by their level
			for (int i = 1; i < rating; i++) {
				dept_name = "  " + dept_name;
			}
			holder.deptName.setText(dept_name);
			holder.deptid.setText(dept_id);
			// Set on every bind because a recycled row still shows the previous row's check state.
			holder.checkchoosed.setChecked(map.get(position));
			return convertView;
		}
	}

	/**
	 * Fetches the users of the chosen departments in the background, then returns them and closes
	 * the screen; a failed fetch says so and keeps the screen open.
	 */
	public class GetChooseList extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		/**
		 * Runs the blocking user request off the main thread.
		 */
		protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
			return getChooseList();
		}

		/**
		 * A null list means the request or parsing failed: a toast is shown and the screen stays
		 * open. Otherwise the users go back with result code 2 and the activity finishes.
		 */
		protected void onPostExecute(ArrayList<Map<String, Object>> userListItems) {
			if (userListItems == null) {
				Toast.makeText(deptchoose.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent retIntent = new Intent();
			Bundle retbundle = new Bundle();
			// The raw ArrayList cast lets the list of maps pass the Parcelable element type check
			// at compile time.
			retbundle.putParcelableArrayList("mChoosedItems", (ArrayList) userListItems);
			retIntent.putExtras(retbundle);
			setResult(2, retIntent);
			finish();
			super.onPostExecute(userListItems);
		}
	}

	/**
	 * Click handler for OK; the screen closes only when GetChooseList succeeds.
	 */
	public void OnOK(View view) {
		new GetChooseList().execute();
	}

	/**
	 * Joins the chosen dept_ids with commas only between items, e.g. "2", "5", "9" gives "2,5,9";
	 * an empty selection sends Q_ID as "". Parsed users are appended to userListItems rather than
	 * replacing it.
	 */
	private ArrayList<Map<String, Object>> getChooseList() {
		String receiver = "";
		for (int i = 0; i < mChoosedItems.size(); i++) {
			receiver += mChoosedItems.get(i).get("dept_id");
			if (i < mChoosedItems.size() - 1) {
				receiver += ",";
			}
		}
		HttpPost NewsContentRequest = new HttpPost(Address);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "get_USER"));
		params.add(new BasicNameValuePair("Q_ID", receiver));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONArray affairsArray = new JSONArray(result);
				int length = affairsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = affairsArray.getJSONObject(i);
					// getString throws if any of the five keys is missing, which ends parsing and
					// returns null, though users parsed earlier remain in userListItems.
					String user_uid = item.getString("user_uid");
					String user_name = item.getString("user_name");
					String user_id = item.getString("user_id");
					String priv_name = item.getString("priv_name");
					String dept_name = item.getString("dept_name");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					userListItems.add(map);
				}
				return userListItems;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed request, a non-200 status or malformed data returns null, so the screen stays.
		return null;
	}

	/**
	 * Click handler that cancels via Finish.
	 */
	public void OnFinish(View view) {
		Finish();
	}

	/**
	 * Returns RESULT_CANCELED yet still attaches whatever users userListItems holds.
	 */
	public void Finish() {
		Intent retIntent = new Intent();
		// 进行结果记录
		Bundle retbundle = new Bundle();
		retbundle.putParcelableArrayList("mChoosedItems", (ArrayList) userListItems);
		retIntent.putExtras(retbundle);
		setResult(Activity.RESULT_CANCELED, retIntent);
		finish();
	}

	/**
	 * Clearing first and re-adding every row in list order means pressing this twice leaves one
	 * entry per department, not duplicates.
	 */
	public void Chooseall(View view) {
		if (mChoosedItems.size() > 0) {
			mChoosedItems.clear();
		}
		for (int i = 0; i < humanchooselist.getCount(); i++) {
			adapter.setCheckItem(i, true);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("dept_name", mListItems.get(i).get("dept_name"));
			map.put("dept_id", mListItems.get(i).get("dept_id"));
			mChoosedItems.add(map);
		}
		// Redraws the rows so visible checkboxes read the updated check map.
		adapter.notifyDataSetChanged();

	}

	/**
	 * A first Back press (repeat count 0) cancels via Finish; the method returns true for every
	 * key, so no key reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Finish();
		}
		return bResult;
	}

	/**
	 * Caches a row's views in its tag so getView and clicks skip findViewById.
	 */
	public final class ViewHolder {
		public TextView deptName;
		public TextView deptid;
		public CheckBox checkchoosed;
	}

	/**
	 * Toggles the clicked row's CheckBox directly, then records the new state in the adapter and
	 * mChoosedItems.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			holder = (ViewHolder) view.getTag();
			holder.checkchoosed.toggle();
			if (mListItems.size() == 0) {
				firstadapter.setCheckItem(position, holder.checkchoosed.isChecked());
				mChoosedItems.remove(position);
			} else {
				// Recording the check in the adapter keeps it when the row is scrolled off and
				// rebound.
				adapter.setCheckItem(position, holder.checkchoosed.isChecked());
				if (holder.checkchoosed.isChecked() == true) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dept_name", mListItems.get(position).get("dept_name"));
					map.put("dept_id", mListItems.get(position).get("dept_id"));
					mChoosedItems.add(map);
					System.out.println(mChoosedItems);
				} else {
					// Unchecking removes chosen entries whose dept_id equals the clicked row's
					// dept_id.
					for (int i=0;i<mChoosedItems.size();i++)
					{
						String ChooseId = (String)mChoosedItems.get(i).get("dept_id");
						String ListId = (String)mListItems.get(position).get("dept_id");
						if(ChooseId.equals(ListId))
						{
							mChoosedItems.remove(i);
							System.out.println(mChoosedItems);
						}
					}
				}
			}
		}
	}
}
