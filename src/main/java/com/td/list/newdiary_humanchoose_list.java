/*
 * Lets the user build a list of chosen people, starting from the list the caller passes in, and
 * returns it as an activity result. Typing in the search box starts a background POST carrying the
 * session and keyword, and the JSON reply is shown as checkable rows. The ListView switches
 * between the chosen list (firstadapter) and the search results (adapter), and an empty mListItems
 * marks the chosen-list mode. People picked on the department screen are merged in. OK returns the
 * working selection with RESULT_OK and the default flag; cancel or back returns the untouched
 * incoming list with result code 2.
 */
package com.td.list;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;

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

public class newdiary_humanchoose_list extends BaseActivity {
	
	/**
	 * Request code for the department screen; onActivityResult merges its result only when this
	 * code comes back.
	 */
	private static final int DEPT_CHOOSE_CODE = 0;
	private CheckBox defaultBtn;
	private Button deptChooseBtn;
	private TextView title;
	private ListView humanchooselist;
	private MyListAdapter adapter;
	private MyListAdapter firstadapter;
	private SharedPreferences Shared;
	/**
	 * Shared by getView and ClickEvent: the click handler overwrites it with the tapped row's
	 * holder before using it.
	 */
	private ViewHolder holder = null;
	/**
	 * Current search results. An empty list means the screen shows the chosen list.
	 */
	private ArrayList<Map<String, Object>> mListItems;
	/**
	 * Working selection that OK returns. Search picks and department picks are added here, and
	 * taps in chosen-list mode remove from it.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
    /**
     * Selection as received from the caller; Finish returns it so a cancel discards all changes.
     */
    private ArrayList<? extends Parcelable> choosed;
	private String OaUrl;
	private String Psession;
	private String weburl;
	private String Address;
	private ProgressDialog mpDialog;
	private EditText editname;
	private String searchtext = "";
	private int requestcode = 0;
	/**
	 * Sent back as the "isChecked" extra: "1" while the default checkbox is ticked, otherwise "0".
	 */
	private String isChecked = "0";
	private boolean isFromEditDiary;
	/**
	 * Hand-off between getContactList on the background thread and SearchAsync, which copies it
	 * into its own field under the activity lock.
	 */
	private ArrayList<Map<String, Object>> mSearchResult = new ArrayList<Map<String, Object>>();
	
	/**
	 * Reads the server base URL and session from the "login" preferences and joins the base with
	 * the user-choose path to form the request address. It then shows the caller's chosen list and
	 * wires up search, the default checkbox and row clicks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.humanchoose);
		title = (TextView) findViewById(R.id.textView1);
		deptChooseBtn = (Button) findViewById(R.id.Button01);
		title.setText(getString(R.string.select_the_sharepeople));
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_user_choose);
		defaultBtn = (CheckBox) findViewById(R.id.btnDefaultChoose);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		editname = (EditText) findViewById(R.id.editname);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Address = OaUrl + weburl;
		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<>();
		InitProgress();
		

		
		// 获取上一 activity 传过来的数据
		Intent intent = getIntent();
		
		requestcode = intent.getIntExtra("request", 0);
		
		isFromEditDiary = intent.getBooleanExtra("isFromEditDiary", false);
		// The default-choose checkbox is made visible only when the caller did not set
		// isFromEditDiary.
		if (!isFromEditDiary) {
			defaultBtn.setVisibility(View.VISIBLE);
		}
		
		// 获取选择好的主送人员list
		choosed = new ArrayList<>();
		
		choosed = intent.getParcelableArrayListExtra("choosed");
		
		// ArrayList.clone gives a separate list holding the same maps, so adding or removing here
		// leaves choosed intact for Finish.
		mChoosedItems = (ArrayList<Map<String, Object>>) choosed.clone();
		
		// 初始化choosed ListView
		firstadapter = new MyListAdapter(mChoosedItems, this);
		
		humanchooselist.setAdapter(firstadapter);
		
		editname.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// The query is lower-cased before it is sent as KWORD.
				searchtext = s.toString().toLowerCase();
				
				// Results from the previous query are cleared first. It also makes ClickEvent
				// treat the screen as the chosen list until new results arrive.
				mListItems.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				if (searchtext.equals("")) {
					
					// A new adapter is built so its checkbox map is recomputed from mChoosedItems,
					// which may now hold people picked during the search.
					firstadapter = new MyListAdapter(mChoosedItems, newdiary_humanchoose_list.this);
					
					humanchooselist.setAdapter(firstadapter);
				}else {
				// A new task is started on every text change; each builds its own list, and only
				// the one whose query still matches the text is shown.
				SearchAsync mSearchAsync = new SearchAsync();
				mSearchAsync.execute();
				// The spinner shows on every keystroke and is cancelled in each task's
				// onPostExecute.
				mpDialog.show();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		defaultBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
	        	
	        	defaultChoose(isChecked);
	        
	        }
	    });
		humanchooselist.setOnItemClickListener(new ClickEvent());
		
		// 换肤功能 start
		int theme = com.td.lib.PreferenceHelper.getTheme(getApplicationContext());

		// Only the blue and white themes swap in an icon background and clear the button text; any
		// other theme keeps the layout's default look.
		if (theme == R.style.AppTheme_Blue) {
			deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_blue);
			deptChooseBtn.setText("");
		} else if (theme == R.style.AppTheme_White) {
			deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_white);
			deptChooseBtn.setText("");
		}
		// 换肤功能 end
		
	}
	/**
	 * Posts the session as P and the keyword as KWORD, form-encoded in UTF-8, and joins the reply
	 * lines without separators. The result is expected to be a JSON array of objects. Every
	 * failure is caught here, so the declared exception is never thrown by this code.
	 */
	public void getContactList(String path,String Key_Word) throws Exception{
		// 请求HttpPost 
		HttpPost NewsContentRequest = new HttpPost(path);
		// 发送HTTP数据 
		List<NameValuePair> params=new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("P", Psession)); 
		params.add(new BasicNameValuePair("KWORD", Key_Word)); 
		try{ 
			HttpEntity entity=new UrlEncodedFormEntity(params, HTTP.UTF_8); 
			NewsContentRequest.setEntity(entity); 
			// 使用HttpClient判断发起请求 
			HttpClient Client =new DefaultHttpClient(); 
			HttpResponse httpResponse =Client.execute(NewsContentRequest); 
			StringBuilder Builder =new StringBuilder();
			// 判断返回是否成功 
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				// 取得返回的数据 
				BufferedReader buffer=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent())); 
				// A non-200 status skips parsing, so mSearchResult keeps the empty list
				// SearchAsync set just before the call.
				for(String s=buffer.readLine();s!=null;s=buffer.readLine()){ 
					Builder.append(s); 
				} 
				String result= Builder.toString(); 
				
				// 将内容转JSON
		        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		        JSONArray affairsArray = new JSONArray(result); 
		        int len=affairsArray.length(); 
		        for(int i=0;i<len;i++) { 
		        	JSONObject item= affairsArray.getJSONObject(i); 
		        	// getString throws if any of the five keys is missing. The catch below then
		        	// drops the whole reply, because mSearchResult is only assigned after the loop
		        	// ends.
		        	String user_uid = item.getString("user_uid"); 
		        	String user_name = item.getString("user_name"); 
		        	String user_id = item.getString("user_id");
		        	String priv_name = item.getString("priv_name");
		        	String dept_name = item.getString("dept_name");
					// 准备一个Map用于存取一条记录
					Map<String, Object> map = new HashMap<String, Object>();
					// 将一条记录存入Map
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					// 最后将该Map记录存入到List
					items.add(map);
		        }
		        
		        // Only the result is stored here because this runs on the background thread.
		        // onPostExecute builds the adapter and attaches it to the ListView on the main thread.
		        mSearchResult = items;
		       
		     }
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
	}
	private void InitProgress() {
		String finding_please_wait = getString(R.string.finding_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(finding_please_wait);
		mpDialog.setIndeterminate(false);
	}
	
	public void InitListView() {
	}
	public void OnOK(View v) {
		Intent intent=new Intent();
		Bundle bundle = new Bundle();
		
        // The working list goes back under the key "mChoosedItems", with the default flag as a
        // separate extra.
        bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);

		intent.putExtras(bundle);  
        intent.putExtra("isChecked", isChecked);
		setResult(RESULT_OK, intent);
		finish();
	}
	public void OnFinish(View v) {
		Finish();
	}	
	/**
	 * Stores the checkbox state as the string "1" or "0" for OnOK.
	 */
	public void defaultChoose(boolean isChecked) {
		if (isChecked) {
			this.isChecked = "1";
		} else {
			this.isChecked = "0";
		}
	}
	
	/**
	 * Opens the department picker; its "mChoosedItems" result is handled in onActivityResult.
	 */
	public void OnDeptChoose(View v) {
		
		Intent intent = new Intent(this, deptchoose.class);
		this.startActivityForResult(intent, DEPT_CHOOSE_CODE);
	}
	
	/**
	 * Appends every person returned by the department screen to mChoosedItems. A nested count then
	 * removes entries whose user_id appears more than once. Any search results are cleared and the
	 * chosen list is shown again with a fresh adapter.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DEPT_CHOOSE_CODE) {
			
			ArrayList<Map<String, Object>> choosedeptuser = new ArrayList<Map<String,Object>>();
			
			ArrayList<? extends Parcelable> choosed = data.getParcelableArrayListExtra("mChoosedItems");
			
			choosedeptuser = (ArrayList<Map<String, Object>>) choosed.clone();
			// choosedept 合并 choosed
			
			for (int i = 0; i < choosedeptuser.size(); i++) {
				
				Map<String, Object> hmap = new HashMap<String, Object>();
				hmap = choosedeptuser.get(i);
				
				mChoosedItems.add(hmap);
			}
			
			// mChoosedItems按user_id去重
			for (int i = 0; i < mChoosedItems.size(); i++) {
				
				Map<String, Object> hmap = new HashMap<String, Object>();
				 hmap = mChoosedItems.get(i);
				 int time = 0;
				 for (int j = 0; j < mChoosedItems.size(); j++) {
					if (mChoosedItems.get(j).get("user_id").equals(hmap.get("user_id"))) {
						time ++;
						if (time > 1) {
							mChoosedItems.remove(hmap);
						}
					}
				}
				 
			}
			
			mListItems.clear();
	        firstadapter = new MyListAdapter(mChoosedItems, this);
			
			humanchooselist.setAdapter(firstadapter);
		}
	}
	
	/**
	 * Cancel path: returns the caller's original list with result code 2, not RESULT_OK, so the
	 * caller can tell it apart from OK.
	 */
	public void Finish() {
		Intent intent=new Intent();
		Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("mChoosedItems", choosed);

		intent.putExtras(bundle);   
		setResult(2, intent);
		finish();
	}
	
	/**
	 * Only the first back-key event (repeat count 0) triggers Finish. The method returns true for
	 * every key code.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			Finish();
		}
		return key;

	}
	
	/**
	 * Handles row taps in both modes, telling them apart by whether mListItems is empty.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The row's holder is taken from its tag, set in getView, and its checkbox is toggled
			// before the mode is checked.
			holder = (ViewHolder) view.getTag();
			holder.checkchoosed.toggle();
			if (mListItems.size() == 0) {
				
				// In chosen-list mode a tap removes that person from the selection and the row
				// disappears on refresh.
				mChoosedItems.remove(position);
				
				firstadapter.notifyDataSetChanged();
			}else {
			// The check state is stored in the adapter so getView restores it when rows are
			// recycled.
			adapter.setCheckItem(position,holder.checkchoosed.isChecked());
			
			if (holder.checkchoosed.isChecked()) {
				// A new map with the five fields is appended, so later edits to search results do
				// not touch the selection.
				Map<String, Object> map = new HashMap<>();
				map.put("user_name", (String)mListItems.get(position).get("user_name"));
				map.put("user_uid", (String)mListItems.get(position).get("user_uid"));
				map.put("user_id", (String)mListItems.get(position).get("user_id"));
				map.put("priv_name", (String)mListItems.get(position).get("priv_name"));
				map.put("dept_name", (String)mListItems.get(position).get("dept_name"));
				
				mChoosedItems.add(map);
				System.out.println(mChoosedItems);
			}else {
				// Unchecking removes the chosen entries that have the same user_uid as the tapped
				// row.
				for (int i = 0; i < mChoosedItems.size(); i++) {
					String chooseduid = (String) mChoosedItems.get(i).get("user_uid");
					String listuid = (String) mListItems.get(position).get("user_uid");
					if (chooseduid.equals(listuid)) {
						mChoosedItems.remove(i);
					}
				}
				
			}
			}
		}
	}
	
	/**
	 * Holds the given list by reference, so after a notifyDataSetChanged call it shows changes
	 * made to that list elsewhere. Check marks are kept per position in map.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Integer> state;
		private Map<Integer, Boolean> map;
		private ArrayList<Map<String, Object>> list;

		/**
		 * Every row index from 0 to size-1 gets an entry, which getView relies on when it unboxes
		 * map.get(position). For example, if the chosen list holds uid "7" and the search returns
		 * uids "3" then "7", the map becomes {0: false, 1: true}.
		 */
		public MyListAdapter(ArrayList<Map<String, Object>> list, Context context) {
			inflater = LayoutInflater.from(context);
			this.list = list;			
			map = new HashMap<Integer, Boolean>();
			state = new ArrayList<Integer>();
			
			for (int i = 0; i < list.size(); i++) {// mChoosedItems为空直接put false,否则遍历list.get(i).get("user_uid")和mChoosedItems.get(j).get("user_uid")比较		
				
				if (mChoosedItems.size() != 0) {
				
				// A match stores true and breaks; each earlier mismatch stores false, so the final
				// value is true exactly when some chosen entry has the same user_uid.
				for (int j = 0; j < mChoosedItems.size(); j++) {
					if (list.get(i).get("user_uid").equals(mChoosedItems.get(j).get("user_uid"))) {
						map.put(i, true);// 勾选选定的项
						break;// put true赋值完成直接跳出内层循环
					}
					map.put(i, false);
				}
				}else {
					map.put(i, false);
				}
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The position is removed from state before it is re-added, so it appears at most once;
		 * unchecking leaves it out.
		 */
		public void setCheckItem(int position, Boolean value) {
			map.put(position, value);
			if (state.contains(position))
				state.remove(Integer.valueOf(position));
			if (value)
				state.add(Integer.valueOf(position));
		}

		/**
		 * Returns the checked positions, widened to long, in the order they were last checked.
		 */
		public long[] getCheckItemIds() {
			int count = state.size();
			long[] itemIds = new long[count];
			for (int i = 0; i < count; i++) {
				itemIds[i] = state.get(i);
			}
			return itemIds;
		}

		/**
		 * A row view is inflated only when there is no recycled one; its child views are looked up
		 * once and kept in a ViewHolder stored as the view's tag.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			
			if (convertView == null) {
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.humanitem, null);
				// 初始化文本信息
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
			String department = getString(R.string.department);
				String user_uid = (String) list.get(position).get("user_uid");
				String user_name = (String) list.get(position).get("user_name");
				String user_id = (String) list.get(position).get("user_id");
				String priv_name = (String) list.get(position).get("priv_name");
				String dept_name = (String) list.get(position).get("dept_name");

				// 绑定数据
				holder.textName.setText(user_name);
				holder.textPriv_name.setText("(" + priv_name + ")");
				holder.textDept_name.setText(department + dept_name);
				holder.textUid.setText(user_uid);
				holder.textUserid.setText(user_id);
				// The checkbox is always set from map, so a recycled view never keeps the previous
				// row's tick.
				holder.checkchoosed.setChecked(map.get(position));
			
			return convertView;
		}

	}

	/**
	 * Caches one row's views so getView and the click handler reach them through the row's tag
	 * without more lookups.
	 */
	public final class ViewHolder {
		public TextView textName;
		public TextView textPriv_name;
		public TextView textDept_name;
		public TextView textUid;
		public TextView textUserid;
		public CheckBox checkchoosed;
	}
	
	/**
	 * Always returns 1. Any network or parse failure is only printed, and an empty list is shown.
	 */
	private class SearchAsync extends AsyncTask<Void, Void, Integer> {
		/**
		 * Captured when the task is created on the main thread, so onPostExecute can compare it
		 * with the text present when the reply arrives.
		 */
		private final String query = searchtext;
		private ArrayList<Map<String, Object>> items;

		/**
		 * The activity lock keeps the reset, fill and read of the shared mSearchResult together,
		 * so two tasks cannot read each other's results.
		 */
		protected Integer doInBackground(Void... params) {
			
			// 在后台获取数据，界面更新放在onPostExecute中处理
			try {
				synchronized (newdiary_humanchoose_list.this) {
					mSearchResult = new ArrayList<Map<String, Object>>();
					getContactList(Address,query);
					items = mSearchResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
		// onPostExecute在主线程执行，完成数据更新后刷新ListView
		@Override
		protected void onPostExecute(Integer currentTempId) {
			// Stale replies are dropped. For example, a task for "l" that finishes after the text
			// has become "li" (or been cleared) leaves the screen unchanged.
			mpDialog.cancel();
			if (query.equals(searchtext)) {
				mListItems = items;
				adapter = new MyListAdapter(mListItems, newdiary_humanchoose_list.this);
				humanchooselist.setAdapter(adapter);
			}
			super.onPostExecute(currentTempId);
		}

	}
}
