/*
 * Lets the user pick people and hands the picks back to the calling activity. The starting
 * selection comes in the "choosed" extra and is shown first. Typing in the box runs a SearchAsync
 * task, which posts the keyword to OaUrl plus the configured path and shows the matching users
 * with check boxes. Ticking or unticking search rows, tapping rows of the selection list, and
 * results from the department chooser all edit mChoosedItems. OnOK returns mChoosedItems with a
 * result code picked from the "request" extra, while Finish and the back key return the original
 * "choosed" list. Search rows travel from getContactList through mFoundItems and SearchAsync.found
 * into mListItems and then the adapter.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class humanchooselist extends BaseActivity
{
	private ListView humanchooselist_2;
	private EditText editname;
	private TextView title;
	/**
	 * Current search results. This list is empty whenever the selection list is on screen, and
	 * ClickEvent uses that to tell which list was tapped.
	 */
	private ArrayList<Map<String, Object>> mListItems ;
	/**
	 * The working selection. Each entry is a map holding user_uid, user_name, user_id, priv_name
	 * and dept_name, or the to_ or copy_ variants when the caller passes them in.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
	/**
	 * The list received in the Intent. It is kept unchanged so Finish can hand it back as if
	 * nothing had been picked.
	 */
	private ArrayList<? extends Parcelable> choosed;
	/**
	 * adapter wraps mListItems (search results) and firstadapter wraps mChoosedItems; only one of
	 * them is attached to the ListView at a time.
	 */
	private MyListAdapter adapter;
	private MyListAdapter firstadapter;
	private ProgressDialog mpDialog;
	private Button deptChooseBtn;
	/**
	 * onActivityResult handles only this request code.
	 */
	private static final int DEPT_CHOOSE_CODE = 0;
	private boolean isemail;
	/**
	 * Shared by getView and ClickEvent; after a tap it holds the holder of the tapped row.
	 */
	private ViewHolder holder = null;
	private SharedPreferences Shared;    
	private String Psession;
	private String OaUrl;
	private String Address;
	private String weburl;
	/**
	 * The lower-cased text of the search box. SearchAsync captures it when it is created and
	 * compares it again when it finishes.
	 */
	private String searchtext = "";
	/**
	 * Hands results from getContactList to SearchAsync; it is written and read inside the same
	 * lock.
	 */
	private ArrayList<Map<String, Object>> mFoundItems;
	private int theme;
	private boolean isWeixun;
	/**
	 * Read from the "request" extra. It picks the result code: 1 gives 2, 2 gives 3, 3 gives 8,
	 * and 6 gives 2 in OnOK but no result at all in Finish.
	 */
	private int requestcode = 0;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.humanchoose);
        Shared = getSharedPreferences("login", 0);
        weburl =  getString(R.string.url_user_choose);
        deptChooseBtn = (Button)findViewById(R.id.Button01);
        humanchooselist_2 = (ListView)findViewById(R.id.humanchooselist);
        title = (TextView)findViewById(R.id.textView1);
        editname = (EditText)findViewById(R.id.editname);
        
        // Only the blue and white themes swap the button image and clear its text; other themes
        // keep the layout's look.
        theme = PreferenceHelper.getTheme(getApplicationContext());
        if(theme == R.style.AppTheme_Blue){
        	deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_blue);
        	deptChooseBtn.setText("");
        }else if(theme == R.style.AppTheme_White){
        	deptChooseBtn.setBackgroundResource(R.drawable.dept_choose_white);
        	deptChooseBtn.setText("");
        }
        
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        // With no stored OaUrl, this is just the relative path.
        Address = OaUrl+weburl;
        mListItems = new ArrayList<Map<String, Object>>();
        mChoosedItems = new ArrayList<Map<String, Object>>();
        // This must run before the text watcher is added, because the watcher calls
        // mpDialog.show().
        InitProgress();
        Intent intent = getIntent();
        isemail = intent.getBooleanExtra("isEmail", false);
        isWeixun = intent.getBooleanExtra("isWeixun", false);
        requestcode = intent.getIntExtra("request", 0);
        if(requestcode == 3){
        	title.setText(getString(R.string.select_pepople));
        }
        choosed = new ArrayList<Parcelable>();
        // The caller must supply a "choosed" list; the clone below would throw
        // NullPointerException if it were absent.
        choosed = intent.getParcelableArrayListExtra("choosed");        
        // ArrayList.clone is shallow, so adding or removing entries leaves choosed untouched, but
        // both lists share the same map objects.
        mChoosedItems = (ArrayList<Map<String, Object>>)choosed.clone();
        System.out.println("mChoosedItems==="+mChoosedItems);
        firstadapter = new MyListAdapter(mChoosedItems,humanchooselist.this);
        humanchooselist_2.setAdapter(firstadapter);
        editname.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The keyword is sent lower-cased as well as compared lower-cased.
				searchtext = s.toString().toLowerCase();
				// Clearing first stops the old results from showing, and it puts ClickEvent back
				// into selection-list mode until new results arrive.
				mListItems.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// An empty box brings back the selection list. The adapter is rebuilt so each
				// chosen row with a non-null user_uid shows as checked.
				if ( searchtext.equals("") ) {
					firstadapter = new MyListAdapter(mChoosedItems, humanchooselist.this);
					humanchooselist_2.setAdapter(firstadapter);
				}else{
					// Each edit starts its own task; results for any keyword that is no longer in
					// the box are dropped in onPostExecute.
					new SearchAsync().execute();
					mpDialog.show();
				}
			}
		});
        humanchooselist_2.setOnItemClickListener(new ClickEvent());
    }
	
	/**
	 * Posts the session, the keyword and two "1"/"0" flags. Each element of the JSON array must
	 * carry all five keys, or getString throws and the remaining rows are lost. The rows are
	 * handed over in mFoundItems only on status 200 with a parseable body; otherwise it stays null.
	 */
	public void getContactList(String path,String Key_Word) throws Exception {
		// Reset first, so any failure below leaves null and SearchAsync can spot it.
		mFoundItems = null;
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("KWORD",Key_Word));
		// Both flags are always sent, as "1" or "0".
		if (isemail) {
			params.add(new BasicNameValuePair("isemail", "1"));
		}else{
			params.add(new BasicNameValuePair("isemail", "0"));
		}
		if(isWeixun){
			params.add(new BasicNameValuePair("is_message", "1"));//选微讯联系人
		}else{
			params.add(new BasicNameValuePair("is_message", "0"));
		}
		try
		{
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// Any other status skips parsing and leaves mFoundItems null.
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{

				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// Lines are joined without separators. That is harmless for JSON, whose line
				// breaks are only whitespace.
				for (String s = buffer.readLine();s != null;s = buffer.readLine())
				{
					str.append(s);
				}
				
				String result = str.toString();
				// The body must be a top-level JSON array; anything else throws JSONException,
				// which the catch below swallows.
				JSONArray affairsArray = new JSONArray(result);
				int length = affairsArray.length();
				for (int i = 0; i < length; i++)
				{

					JSONObject item = affairsArray.getJSONObject(i);
					String user_uid = item.getString("user_uid");
					String user_name = item.getString("user_name");
					String user_id = item.getString("user_id");
					String priv_name = item.getString("priv_name");
					String dept_name = item.getString("dept_name");					
					
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("user_id", user_id);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					items.add(map);

				}
				// This runs on the background thread. The rows are moved into mListItems and the
				// adapter is built in onPostExecute, on the UI thread.
				mFoundItems = items;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Runs one search off the UI thread and shows its rows only if the box still holds the same
	 * keyword.
	 */
	private class SearchAsync extends AsyncTask<Void, Void, Integer> {
		/**
		 * Captured on the UI thread when the task is created, so later typing cannot change what
		 * this task searches for.
		 */
		private final String keyword = searchtext;
		private ArrayList<Map<String, Object>> found;
		
    
   		protected Integer doInBackground(Void... params){
   			try{
   				// Locking on the activity keeps the write of mFoundItems and the read into found
   				// together, so another task cannot swap in its rows in between.
   				synchronized (humanchooselist.this) {
   					getContactList(Address, keyword);
   					found = mFoundItems;
   				}
   			}catch (Exception e){
   				e.printStackTrace();
   			}
   			// The value is only passed on to super.
   			return 1;
            
       	}
       	
   		protected void onPostExecute(Integer result) {
   			
   			mpDialog.cancel();
   			// For example, if the user typed "li" and then "lin", the "li" task sees a mismatch
   			// here and discards its rows.
   			if (keyword.equals(searchtext)) {
   				// On failure mListItems stays empty and the previous adapter, which wraps that
   				// same list, is attached again. If no search has ever succeeded, adapter is null
   				// and the list shows nothing.
   				if (found != null) {
   					mListItems.clear();
   					mListItems.addAll(found);
   					// A fresh adapter is built each time so its check marks are computed against
   					// the current mChoosedItems.
   					adapter = new MyListAdapter(mListItems, humanchooselist.this);
   				}
   				humanchooselist_2.setAdapter(adapter);
   			}
   			super.onPostExecute(result);
    	}
   	}
	
	private void InitProgress() {
        String parent_dir = getString(R.string.finding_please_wait);
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(parent_dir);
        mpDialog.setIndeterminate(false);
    }
	  /**
	   * Handles taps on either list, using mListItems being empty as the sign that the selection
	   * list is shown.
	   */
	  private class ClickEvent implements AdapterView.OnItemClickListener {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            // Flipping the check box first lets the branches below read the new state from it.
	            holder = (ViewHolder) v.getTag();
	            holder.checkchoosed.toggle();
				// In the selection list, a tap drops that person outright. For example, with three
				// chosen, tapping row 1 leaves two and the list redraws.
				if(mListItems.size() == 0){
					mChoosedItems.remove(position);
					firstadapter.notifyDataSetChanged();
					
				}else{
					// Stores the state in the adapter too, so recycled rows show it correctly when
					// getView redraws them.
					adapter.setCheckItem(position, holder.checkchoosed.isChecked());
					if(holder.checkchoosed.isChecked()){
						// Copies the five fields into a new map, so the selection entry is
						// independent of the search result map.
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("user_name", mListItems.get(position).get("user_name"));
						map.put("user_uid", mListItems.get(position).get("user_uid"));
						map.put("user_id", mListItems.get(position).get("user_id"));
						map.put("priv_name", mListItems.get(position).get("priv_name"));
						map.put("dept_name", mListItems.get(position).get("dept_name"));
						mChoosedItems.add(map);
					}else{
						// Unticking removes the selection entries whose user_uid matches the
						// tapped row.
						for(int i = 0;i<mChoosedItems.size();i++){
							String chooseduid = (String) mChoosedItems.get(i).get("user_uid");
							String listuid = (String) mListItems.get(position).get("user_uid");
							if(chooseduid.equals(listuid)){
								mChoosedItems.remove(i);
							}
						}
					}
				
				}
				
	        }
	    }
	  public void InitListView() {
	  }
	  
	  /**
	   * Row adapter for either list. Check state is kept per position and starts from whether a
	   * row's user_uid appears in mChoosedItems.
	   */
	  public class MyListAdapter extends BaseAdapter {

	        private LayoutInflater inflater;
	        private ArrayList<Map<String, Object>> list;
	        /**
	         * map is position to checked; state lists the checked positions in the order
	         * setCheckItem last ticked them.
	         */
	        private Map<Integer, Boolean> map;
	        private List<Integer> state;

	        public MyListAdapter(ArrayList<Map<String, Object>> list, Context context) {

	            inflater = LayoutInflater.from(context);
	            this.list = list;
	            map = new HashMap<Integer, Boolean>();
	            state = new ArrayList<Integer>();
	            // For example, rows with uid "5" and "7" against a selection holding "7" give
	            // {0:false, 1:true}. Rows with a null user_uid are always false.
	            for(int i=0;i<list.size();i++){
		            if(mChoosedItems.size() != 0){
		            	for(int j=0;j<mChoosedItems.size();j++){
			            	if(list.get(i).get("user_uid")!=null && list.get(i).get("user_uid").equals(mChoosedItems.get(j).get("user_uid"))){
			            		map.put(i, true);
			            		break;
			            	}
			            	// Written for each non-matching entry, then overwritten with true if a
			            	// later entry matches.
			            	map.put(i, false);
			            }
		            }else{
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
	         * Removing before adding keeps each position in state at most once, and moves it to
	         * the end when it is ticked again.
	         */
	        public void setCheckItem(int position, Boolean isChecked) {
	            map.put(position, isChecked);

	            if (state.contains(position))
	                state.remove((Integer) position);

	            if (isChecked)
	                state.add(position);
	        }
	        
	        /**
	         * Returns the ticked positions, not user ids, in the order of state.
	         */
	        public long[] getCheckItemIds() {
	            int count = state.size();
	            long[] id = new long[count];
	            for (int i = 0; i < count; i++) {
	                id[i] = state.get(i);
	            }
	            return id;
	        }
	        
	        @Override
	        public View getView(int position, View v, ViewGroup viewgroup) {
	            String departmentstring = "";
	            // A recycled row keeps its holder in the tag, so the view lookups happen only when
	            // a row is first inflated.
	            if (v == null) {
	                holder = new ViewHolder();
	                v = inflater.inflate(R.layout.humanitem, null);
	                holder.textName = (TextView) v.findViewById(R.id.textView1);
	                holder.textPriv_name = (TextView) v.findViewById(R.id.textView2);
	                holder.textDept_name = (TextView) v.findViewById(R.id.textView5);
	                holder.textUid = (TextView) v.findViewById(R.id.textView3);
	                holder.textUserid = (TextView) v.findViewById(R.id.textView4);
	                holder.checkchoosed = (CheckBox)v.findViewById(R.id.checkBox1);
	                v.setTag(holder);
	            } else {
	                holder = (ViewHolder) v.getTag();
	            }
	            departmentstring = getString(R.string.department);	    
	            String user_uid = (String) list.get(position).get("user_uid");
	            String user_name = (String) list.get(position).get("user_name");
	            String user_id = (String) list.get(position).get("user_id");
	            String priv_name = "";
	            String dept_name = "";
	            // Falls back to to_priv_name and then copy_priv_name, so lists passed in with
	            // those keys still display. If all three are absent, the text reads "(null)".
	            if(list.get(position).get("priv_name")!=null){
	            	 priv_name = (String) list.get(position).get("priv_name");
		             holder.textPriv_name.setText("("+priv_name+")");
	            }else if(list.get(position).get("to_priv_name")!=null){
	            	priv_name = (String) list.get(position).get("to_priv_name");
		            holder.textPriv_name.setText("("+priv_name+")");
	            }else{
	            	priv_name = (String) list.get(position).get("copy_priv_name");
		            holder.textPriv_name.setText("("+priv_name+")");
	            }
	            // Same fallback for the department; with none present the label is followed by
	            // "null".
	            if(list.get(position).get("dept_name")!=null){
	            	dept_name = (String) list.get(position).get("dept_name");
	            	holder.textDept_name.setText(departmentstring+dept_name);
	            }else if(list.get(position).get("to_dept_name")!=null){
	            	dept_name = (String) list.get(position).get("to_dept_name");
	            	holder.textDept_name.setText(departmentstring+dept_name);
	            }else{
	            	dept_name = (String) list.get(position).get("copy_dept_name");
	            	holder.textDept_name.setText(departmentstring+dept_name);
	            }
	            
	            holder.textName.setText(user_name);
	            holder.textUid.setText(user_uid);
	            holder.textUserid.setText(user_id);
	            // Every position from 0 to size-1 got an entry in the constructor, so the unboxing
	            // here has a value to read.
	            holder.checkchoosed.setChecked(map.get(position));
	            
	            return v;
	        }

	    }
	  
	  public final class ViewHolder {
		  public TextView textName;
		  public TextView textPriv_name;
		  public TextView textDept_name;
		  public TextView textUid;
		  public TextView textUserid;
		  public CheckBox checkchoosed;
	  }
	  
	  /**
	   * Returns the working selection only when it is not empty and the request code is 1, 2, 3 or
	   * 6; any other code leaves the activity open. An empty selection shows a toast asking the
	   * user to pick recipients.
	   */
	  public void OnOK(View v){
		  if(mChoosedItems.size() != 0){
			      if (requestcode == 1) {
			    	  Intent intent = new Intent();
			    	  Bundle bundle = new Bundle();
			    	  bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
			    	  intent.putExtras(bundle);
			    	  this.setResult(2, intent);
			    	  this.finish();
			      }
			      if (requestcode == 2) {
			    	  Intent intent = new Intent();
			    	  Bundle bundle = new Bundle();
			    	  bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
			    	  intent.putExtras(bundle);
			    	  this.setResult(3, intent);
			    	  this.finish();
			      }
			      if(requestcode == 3){
			    	  Intent intent = new Intent();
			    	  Bundle bundle = new Bundle();
			    	  bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
			    	  intent.putExtras(bundle);
			    	  this.setResult(8, intent);
			    	  this.finish();
			      }
			      if(requestcode == 6){
			    	  Intent intent = new Intent();
			    	  Bundle bundle = new Bundle();
			    	  bundle.putParcelableArrayList("mChoosedItems", (ArrayList) mChoosedItems);
			    	  intent.putExtras(bundle);
			    	  this.setResult(2, intent);
			    	  this.finish();
			      }
		  }else{
			  Toast.makeText(this.getApplicationContext(), "请选择收件人", Toast.LENGTH_SHORT).show();
		  }
	  }
	  
	  public void OnFinish(View v){
		  Finish();
	  }
    
    /**
     * The chosen department users come back through onActivityResult.
     */
    public void OnDeptChoose(View v) {
        Intent intent = new Intent(this,deptchoose.class);
        startActivityForResult(intent, DEPT_CHOOSE_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked, so data must carry an "mChoosedItems" list whenever this
        // request returns.
        if (requestCode == DEPT_CHOOSE_CODE) {

        	ArrayList<? extends Parcelable> choosedeptuser = new ArrayList<Parcelable>();
        	choosedeptuser = data.getParcelableArrayListExtra("mChoosedItems");
        	ArrayList<Map<String, Object>> choosedeptuser2 = new ArrayList<Map<String, Object>>();
        	choosedeptuser2 = (ArrayList<Map<String, Object>>) choosedeptuser.clone();
        	// Appends every returned user, then the loop below removes repeats by user_id.
        	for(int i = 0;i<choosedeptuser2.size();i++){
        		Map<String, Object> hmap = new HashMap<String, Object>();
        		hmap = choosedeptuser2.get(i);
        		mChoosedItems.add(hmap);	
        	}
        	// drop users that now appear more than once
        	for(int j = 0;j < mChoosedItems.size();j++){
        		Map<String, Object> hmap = new HashMap<String, Object>();
        		hmap = mChoosedItems.get(j);
        		// Counts the entries sharing entry j's user_id. From the second match on,
        		// remove(Object) takes out the first map in the list that equals hmap.
        		int time = 0;
        		for(int k = 0;k < mChoosedItems.size();k++){    		
	        		if(mChoosedItems.get(k).get("user_id").equals(hmap.get("user_id"))){
	        			time++;				
	        				if(time > 1){
	        					mChoosedItems.remove(hmap);
	        				}	        				
	        		}
	        		
        		}
        	
	        }
        	// Clearing the search results puts ClickEvent back into selection-list mode, matching
        	// the firstadapter shown next. The search box text is left as it was.
        	mListItems.clear();
        	firstadapter = new MyListAdapter(mChoosedItems,humanchooselist.this);
			humanchooselist_2.setAdapter(firstadapter);
        }
        
    } 
    
  /**
   * Hands back the list received at start, so the caller's selection is unchanged. For code 6 it
   * finishes without setting a result, and for other codes it stays open.
   */
  public void Finish(){
    if (requestcode== 1) {
  	  Intent intent = new Intent();
	  Bundle bundle = new Bundle();
	  bundle.putParcelableArrayList("mChoosedItems", (ArrayList<? extends Parcelable>) choosed);
	  intent.putExtras(bundle);
	  this.setResult(2, intent);
    	  this.finish();
    }
    if (requestcode == 2) {
    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("mChoosedItems", (ArrayList<? extends Parcelable>) choosed);
        intent.putExtras(bundle);
        this.setResult(3, intent);
    	  this.finish();
    }
    if(requestcode == 3){
  	  Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("mChoosedItems", (ArrayList<? extends Parcelable>) choosed);
        intent.putExtras(bundle);
        this.setResult(8, intent);
    	  this.finish();
    }
    
    if(requestcode == 6){
    	this.finish();
    }

  }
  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first back press, not auto-repeats, closes through Finish; every key event
        // reaching this method is reported as handled.
        if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
        	Finish();
        	return true;        	
        }
		return true;  
    }  
}
