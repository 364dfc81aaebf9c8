/*
 * Lets the user pick people to share a file with: typed text is posted with the saved session to a
 * server address, and a background task turns the JSON array it returns into rows of a checkable
 * list. While the search box is empty the list shows the people already picked, and tapping one of
 * them drops that person. Tapping a search result adds the person to mChoosedItems or removes them
 * from it. People picked in the department chooser are appended to the same list, followed by a
 * pass over repeated user_id values. OK returns mChoosedItems with result code 100, while the
 * finish button and the back key return `choosed` with RESULT_CANCELED.
 */
package com.td.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.list.deptchoose;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFileChoicPeopleView extends BaseActivity {

	private ProgressDialog mpDialog; // 进度加载

	private static final int DEPT_CHOOSE_CODE = 0; // 部门选择回发值

	private TextView title;
	private EditText editname; // 搜索人员
	private Button deptChooseBtn; // 部门选择按钮
	private ListView humanchooselist; // 选择人员列表

	private MyListAdapter adapter; // 搜索到人员适配器
	private MyListAdapter firstadapter; // 第一次初始化适配器
	/**
	 * Read from PreferenceHelper in onCreate and used only to pick the department button's
	 * background.
	 */
	private int theme;

	private final int requestcode = 0;
	private SharedPreferences Shared;
	/**
	 * Address is OaUrl with the user-choose resource path appended, built once in onCreate and
	 * used as the POST target of every search.
	 */
	private String OaUrl, weburl, Address;
	/**
	 * Session value stored under "Psession" in the "login" preferences, sent as form field P on
	 * each search.
	 */
	private String Psession;
	/**
	 * Shared by getView and the click listener, both of which overwrite it, so it holds whichever
	 * row was bound or tapped last.
	 */
	private ViewHolder holder = null;
	/**
	 * Adapters compare user_id against this list to pre-tick rows, and OnOK returns it.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems; // 已选人员数据项
	private ArrayList<Map<String, Object>> mListItems; // 搜索结果数据项
	/**
	 * Kept lower-cased, and SearchAsync compares its own keyword with it to tell whether its reply
	 * is still wanted.
	 */
	private String searchtext = ""; // 搜索框内容
	/**
	 * Written by getContactList while SearchAsync holds the activity lock; null until a request
	 * succeeds.
	 */
	private ArrayList<Map<String, Object>> mFoundItems; // 搜索任务取回的数据项

	/**
	 * Set to an empty list in onCreate and handed back unchanged by Finish.
	 */
	private ArrayList<? extends Parcelable> choosed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_file_choic);

		((TextView) findViewById(R.id.share_file_textView1)).setText("选择共享人");
		// Mode 0 is MODE_PRIVATE, the same store the session and server address are read from.
		Shared = this.getSharedPreferences("login", 0);
		weburl = getString(R.string.url_user_choose);

		deptChooseBtn = (Button) findViewById(R.id.Button01);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);

		title = (TextView) findViewById(R.id.textView1);
		editname = (EditText) findViewById(R.id.editname);

		theme = PreferenceHelper.getTheme(getApplicationContext());
		// Only the blue and white themes replace the button's text with a themed drawable; other
		// themes keep the layout's own text.
		if (theme == R.style.AppTheme_Blue) {
			deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_blue);
			deptChooseBtn.setText("");
			
		} else if (theme == R.style.AppTheme_White) {
			deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_white);
			deptChooseBtn.setText("");
		}
		
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// Plain concatenation: OaUrl must hold the scheme and host, and an empty OaUrl leaves only
		// the path.
		Address = OaUrl + weburl;

		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();

		// 初始化进度条
		InitProgress();

		choosed = new ArrayList<Parcelable>();

		// `choosed` is empty at this point, so the first adapter starts with no rows.
		mChoosedItems = (ArrayList<Map<String, Object>>) choosed.clone();

		firstadapter = new MyListAdapter(mChoosedItems, ShareFileChoicPeopleView.this);
		humanchooselist.setAdapter(firstadapter);

		// 搜索框输入响应事件
		editname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchtext = s.toString().toLowerCase();
				// An empty mListItems is what puts ClickEvent into chosen-list mode, and it stays
				// in that mode until a search result arrives.
				mListItems.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (searchtext.equals("")) {
					// A fresh adapter is built so each picked person is shown ticked again.
					firstadapter = new MyListAdapter(mChoosedItems, ShareFileChoicPeopleView.this);
					humanchooselist.setAdapter(firstadapter);
				} else {
					// Each change in the text starts its own task; onPostExecute lets only the
					// task whose keyword still equals searchtext change the list.
					new SearchAsync().execute();
					mpDialog.show();
				}
			}
		});

		humanchooselist.setOnItemClickListener(new ClickEvent());
	}

	/**
	 * 搜索联系人
	 * 
	 * @param path
	 * @param Key_Word
	 */
	public void getContactList(String path, String Key_Word)
			throws Exception {
		// Cleared first so a failed request leaves null rather than the previous search's rows.
		mFoundItems = null;
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		HttpPost NewsContentRequest = new HttpPost(path);// 新建HttpPost对象
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent as a UTF-8 url-encoded form, with P carrying the session and KWORD the lower-cased
		// search text.
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("KWORD", Key_Word));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			// 发出HTTP request
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出响应字符串
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, which is harmless for JSON.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				// 通过json取出内层所需数据
				JSONArray affairsArray = new JSONArray(result);
				int length = affairsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = affairsArray.getJSONObject(i);

					String user_uid = item.getString("user_uid");
					String user_name = item.getString("user_name");
					String user_id = item.getString("user_id");
					String priv_name = item.getString("priv_name");
					String dept_name = item.getString("dept_name");
					/**
					 * 此处生成map所对应的键值对
					 * */
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					items.add(map);
				}
				// The rows are only handed over on HTTP 200 with parsable JSON. On any other outcome
				// onPostExecute sets whatever adapter the last successful search left, which may
				// be null.
				mFoundItems = items;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化搜索进度条
	 */
	private void InitProgress() {
		String finding_please_wait = getString(R.string.finding_please_wait);

		// Built once and reused: shown when a search starts and cancelled in
		// SearchAsync.onPostExecute.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(finding_please_wait);
		mpDialog.setIndeterminate(false);
	}

	public void OnOK(View view) {
		// Nothing is returned until at least one person is picked; 100 is this screen's own result
		// code, not RESULT_OK.
		if (mChoosedItems.size() != 0) {
			Intent intent = new Intent();
			// 传递数据

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
			intent.putExtras(bundle);

			setResult(100, intent);
			finish();
		} else {
			Toast makeText = Toast.makeText(getApplicationContext(), "请选择分享人",
					Toast.LENGTH_SHORT);
			makeText.show();
		}
	}

	public void OnFinish(View view) {
		// Same path as the back key.
		Finish();
	}

	/**
	 * 部门选择
	 * 
	 * @param view
	 */
	public void OnDeptChoose(View view) {
		Intent intent = new Intent(this, deptchoose.class);
		// The people picked there arrive in onActivityResult under DEPT_CHOOSE_CODE.
		startActivityForResult(intent, DEPT_CHOOSE_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the department chooser's request is handled; its extra "mChoosedItems" is read and
		// appended to the current picks.
		switch (requestCode) {
		case DEPT_CHOOSE_CODE:
			// 获取数据
			ArrayList<Map<String, Object>> choosedeptuser = new ArrayList<Map<String, Object>>();
			ArrayList<? extends Parcelable> choosed = data.getParcelableArrayListExtra("mChoosedItems");
			choosedeptuser = (ArrayList<Map<String, Object>>) choosed.clone();
			for (int i = 0; i < choosedeptuser.size(); i++) {
				Map<String, Object> hmap = new HashMap<String, Object>();
				hmap = choosedeptuser.get(i);
				mChoosedItems.add(hmap);
			}
			// For each entry, the entries sharing its user_id are counted and it is removed once a
			// second one is found. With ids [A, B, A], the pass at i=0 counts A twice and removes
			// the first A, leaving [B, A].
			for (int i = 0; i < mChoosedItems.size(); i++) {
				Map<String, Object> hmap2 = new HashMap<String, Object>();
				hmap2 = mChoosedItems.get(i);
				int time = 0;
				for (int j = 0; j < mChoosedItems.size(); j++) {
					if (mChoosedItems.get(j).get("user_id").equals(hmap2.get("user_id"))) {
						time++;
						if (time > 1) {
							mChoosedItems.remove(hmap2);
						}
					}
				}
			}

			// Clearing mListItems matches ClickEvent's mode to the chosen list now shown.
			mListItems.clear();
			firstadapter = new MyListAdapter(mChoosedItems, this);
			humanchooselist.setAdapter(firstadapter);
			break;
		}
	}

	/**
	 * Lists person maps; `map` holds each position's checked flag, worked out in the constructor,
	 * and `state` holds the positions ticked through setCheckItem, in the order they were ticked.
	 */
	public class MyListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final ArrayList<Map<String, Object>> list;

		private final Map<Integer, Boolean> map;
		private final List<Integer> state;

		public MyListAdapter(ArrayList<Map<String, Object>> list, Context context) {
			inflater = LayoutInflater.from(context);
			this.list = list;

			map = new HashMap<Integer, Boolean>();
			state = new ArrayList<Integer>();
			// Each position is marked true if its user_id matches any picked person. With list ids
			// [A, B] and picked [B], position 0 gets false and position 1 gets true; rows without
			// user_id get false.
			for (int i = 0; i < list.size(); i++) {
				if (mChoosedItems.size() != 0) {
					for (int j = 0; j < mChoosedItems.size(); j++) {
						if (list.get(i).get("user_id") != null) {
							if (list.get(i).get("user_id").equals(mChoosedItems.get(j).get("user_id"))) {
								map.put(i, true);
								break;
							} else {
								map.put(i, false);
							}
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

		public void setCheckItem(int position, Boolean isChecked) {
			map.put(position, isChecked);
			if (state.contains(position)) {
				// The cast makes this remove(Object), so the Integer value is removed, not the
				// element at that index; a re-ticked position is therefore listed once and moves
				// to the end.
				state.remove((Object) position);
			}
			if (isChecked) {
				state.add(position);
			}
		}

		/**
		 * The returned values are list positions in tick order, not user ids.
		 */
		public long[] getCheckItemIds() {
			int count = state.size();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++) {
				ids[i] = (long) state.get(i);
			}
			return ids;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in their tag, so the row layout is
			// inflated only for new views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.humanitem, null);

				holder.textName = (TextView) convertView.findViewById(R.id.textView1);
				holder.textPriv_name = (TextView) convertView.findViewById(R.id.textView2);
				holder.textDept_name = (TextView) convertView.findViewById(R.id.textView5);
				holder.textUid = (TextView) convertView.findViewById(R.id.textView3);
				holder.textUserid = (TextView) convertView.findViewById(R.id.textView4);
				holder.checkchoosed = (CheckBox) convertView.findViewById(R.id.checkBox1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String Department = getString(R.string.department);

			String user_uid = (String) list.get(position).get("user_uid");
			String user_name = (String) list.get(position).get("user_name");
			String user_id = (String) list.get(position).get("user_id");

			// Search rows carry priv_name; maps with only to_priv_name or copy_priv_name fall back
			// to those keys, and if none is present Java's string concatenation shows "(null)".
			if ((String) list.get(position).get("priv_name") != null) {
				String priv_name = (String) list.get(position).get("priv_name");
				holder.textPriv_name.setText("(" + priv_name + ")");
			} else if ((String) list.get(position).get("to_priv_name") != null) {
				String priv_name = (String) list.get(position).get("to_priv_name");
				holder.textPriv_name.setText("(" + priv_name + ")");
			} else {
				String priv_name = (String) list.get(position).get("copy_priv_name");
				holder.textPriv_name.setText("(" + priv_name + ")");
			}

			if ((String) list.get(position).get("dept_name") != null) {
				String dept_name = (String) list.get(position).get("dept_name");
				holder.textDept_name.setText(Department + dept_name);
			} else if ((String) list.get(position).get("to_dept_name") != null) {
				String dept_name = (String) list.get(position).get("to_dept_name");
				holder.textDept_name.setText(Department + dept_name);
			} else {
				String dept_name = (String) list.get(position).get("copy_dept_name");
				holder.textDept_name.setText(Department + dept_name);
			}

			holder.textName.setText(user_name);
			holder.textUid.setText(user_uid);

			holder.textUserid.setText(user_id);

			// Unboxes the flag the constructor stored for this position.
			holder.checkchoosed.setChecked(map.get(position));

			return convertView;
		}
	}

	/**
	 * Cached subviews of one row, kept as the row's tag; textUid and textUserid show the raw id
	 * values.
	 */
	public final class ViewHolder {
		public TextView textName;
		public TextView textPriv_name;
		public TextView textUid;
		public TextView textUserid;
		public TextView textDept_name;
		public CheckBox checkchoosed;
	}

	/**
	 * 返回按钮
	 */
	public void Finish() {
		// `choosed` is still the empty list made in onCreate, so this result carries no picks.
		Intent intent = new Intent();
		// 传递数据
		intent.putExtra("mChoosedItems", choosed);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private class SearchAsync extends AsyncTask<Void, Void, Integer> {
		/**
		 * Taken when the task is constructed on the UI thread, so a later change to searchtext
		 * does not alter what this task searches for.
		 */
		private final String keyword = searchtext;
		private ArrayList<Map<String, Object>> found;

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The activity lock makes the tasks take turns with the shared mFoundItems field;
				// the result is copied into `found` before the lock is released, so another task
				// cannot replace it first.
				synchronized (ShareFileChoicPeopleView.this) {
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
			mpDialog.cancel();
			// Replies for older text are dropped, so typing quickly shows only the latest
			// keyword's rows.
			if (keyword.equals(searchtext)) {
				if (found != null) {
					mListItems.clear();
					mListItems.addAll(found);
					adapter = new MyListAdapter(mListItems, ShareFileChoicPeopleView.this);
				}
				humanchooselist.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}

	};

	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			holder = (ViewHolder) view.getTag();
			// Flips the tapped row's checkbox; what follows depends on which list is showing.
			holder.checkchoosed.toggle();
			if (mListItems.size() == 0) {
				// The chosen list is showing, so tapping removes the person at that position.
				mChoosedItems.remove(position);
				firstadapter.notifyDataSetChanged();
			} else {
				adapter.setCheckItem(position, holder.checkchoosed.isChecked());
				if (holder.checkchoosed.isChecked()) {
					// The five fields are copied into a new map, so the picked entry is kept after
					// mListItems is cleared by the next search.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_name", mListItems.get(position).get("user_name"));
					map.put("user_uid", mListItems.get(position).get("user_uid"));
					map.put("user_id", mListItems.get(position).get("user_id"));
					map.put("priv_name", mListItems.get(position).get("priv_name"));
					map.put("dept_name", mListItems.get(position).get("dept_name"));
					mChoosedItems.add(map);
				} else {
					// Unticking removes picked entries with the same user_uid as the tapped row.
					for (int i = 0; i < mChoosedItems.size(); i++) {
						String chooseduid = (String) mChoosedItems.get(i).get(
								"user_uid");
						String listuid = (String) mListItems.get(position).get(
								"user_uid");

						if (chooseduid.equals(listuid)) {
							mChoosedItems.remove(i);
						}
					}
				}
			}
		}
	}

	// 手机按键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches the default handling; a back press with no
		// repeat closes the screen through Finish.
		boolean key = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Finish();
		}
		return key;
	}

}
