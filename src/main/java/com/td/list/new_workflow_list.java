/*
 * Shows a browsable list of workflow categories and flows from the server at OaUrl, and opens
 * new_workflow for a chosen flow. onCreate reads OaUrl and Psession from the "login" preferences
 * and runs Getlist, which posts Q_ID "0" and fills the static mListItems that MyListAdapter reads.
 * Tapping a "category" row stores its q_id in root_id and runs GetFolder to reload the list for
 * that folder. Tapping any other row runs getMap, which fetches run details and passes them as
 * Intent extras. Requests run in AsyncTask background threads, and the shared list and views
 * change only in onPostExecute.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.new_workflow;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

public class new_workflow_list extends BaseActivity{
	
	private ListView actualListView;
	/**
	 * Static, so it is shared by all instances of this activity and outlives any one of them.
	 * Getlist and GetFolder replace it on the main thread, and MyListAdapter reads it on every
	 * getCount and getView.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/**
	 * Written by getFolderArray on the background thread. It is null after a marker reply or a
	 * failure before the new list is made; otherwise it holds the new, possibly partial, list.
	 */
	private LinkedList<Map<String, Object>> mFolderItems;
	private String weburl;
	private Button btnback,btnbacktomain;
	private ListView mlistview;
	private SharedPreferences Shared;
	private String OaUrl,Psession;
	private MyListAdapter adapter;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	/**
	 * Holds the last non-empty category_id seen in a folder reply. GetFolder uses it to choose
	 * which of the two buttons to show, and Getlist never resets it.
	 */
	private String now_sort="0";
	private final String parent_sort = "0";
	private final String parent_id = "0";
	/**
	 * Q_ID sent by GetFolder; ClickEvent sets it from the tapped category row before each run.
	 */
	private String root_id;
	private TextView textnull;
	/**
	 * Display density factor, used to convert the toast's 50 dp top offset to pixels.
	 */
	private float density;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_workflow_list);
		// Mode 0 is Context.MODE_PRIVATE; a missing OaUrl or Psession reads as an empty string.
		Shared=getSharedPreferences("login", 0);
		weburl = getString(R.string.url_work_category);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button)findViewById(R.id.btnbacktomain);
		btnback = (Button)findViewById(R.id.btnback);
		textnull = (TextView)findViewById(R.id.textnull);
		mlistview = (ListView) this.findViewById(R.id.filelist);
		// The loading image's background must be an AnimationDrawable or the cast below throws
		// ClassCastException.
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		// Stopping before starting makes the animation run again from its first frame.
		anim.stop();
		anim.start();
		// Loads the top level; the list view has no adapter until Getlist's onPostExecute sets
		// one.
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		// ClickEvent reads the tapped row's own text views rather than the list data.
		mlistview.setOnItemClickListener(new ClickEvent());
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	/**
	 * Blocking POST of FLOW_ID and P, so it must run off the main thread; getMap calls it from
	 * doInBackground. Every getString runs before any put, so the map holds either all seven
	 * fields or none. It is empty on a non-200 status or on any exception, including a missing
	 * key.
	 */
	public Map<String, String> getFlowRunName(String id){
		Map<String, String> map = new HashMap<String, String>();
		String path = getString(R.string.url_getrunname_workflow);
		HttpPost NewsContentRequest = new HttpPost(OaUrl + path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("FLOW_ID",id));
		params.add(new BasicNameValuePair("P",Psession));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	BufferedReader buffer = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                str = new StringBuilder();
                // Lines are joined with their line breaks dropped, which JSON parsing does not
                // need between tokens.
                for (String s = buffer.readLine(); s != null; s = buffer
                        .readLine()) {
                    str.append(s);
                }
                String result = str.toString();
                JSONObject item = new JSONObject(result);
                String run_name = item.getString("run_name");
                String flow_name = item.getString("flow_name");
                String auto_edit = item.getString("auto_edit");
                String force_pre_set = item.getString("force_pre_set");
                String auto_num = item.getString("auto_num");
                String auto_month = item.getString("auto_num_month");
                String auto_year = item.getString("auto_num_year");
                map.put("auto_num", auto_num);
                map.put("auto_month", auto_month);
                map.put("auto_year", auto_year);
                map.put("run_name", run_name);
                map.put("flow_name", flow_name);
                map.put("auto_edit", auto_edit);
                map.put("force_pre_set", force_pre_set);
                return map;
              }
		}catch(Exception e){
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Blocking POST of P and Q_ID to the full URL in path, expecting a JSON array of objects with
	 * q_id, file_type and name. Exceptions are caught inside, and the rows added before a failure
	 * are kept: if the third of five objects lacks name, the list holds the first two.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path, String id) throws Exception{
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("Q_ID",id));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	BufferedReader buffer = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                str = new StringBuilder();
                for (String s = buffer.readLine(); s != null; s = buffer
                        .readLine()) {
                    str.append(s);
                }
                String result = str.toString();
                JSONArray newsArray = new JSONArray(result);
                int length = newsArray.length();
                for(int i=0;i<length;i++){
                		JSONObject item = newsArray.getJSONObject(i);
	                    String q_id = item.getString("q_id");
	                    String file_type = item.getString("file_type"); 
	                    String name = item.getString("name");
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    map.put("q_id", q_id);
	                    map.put("file_type", file_type);
	                    map.put("name", name);
	                    list.add(map);
                }
                return list;
              }
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Fetches the folder root_id for the shared list. Returns a server marker when the folder is
	 * empty, otherwise "OK".
	 */
	public String getFolderArray(String path, String id) throws Exception{
		// Cleared first, so a marker reply, a non-200 status or a network error leaves it null.
		// GetFolder then keeps the rows already shown.
		mFolderItems = null;
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("Q_ID",id));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	BufferedReader buffer = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                str = new StringBuilder();
                for (String s = buffer.readLine(); s != null; s = buffer
                        .readLine()) {
                    str.append(s);
                }
                String result = str.toString();
                // Compared against the whole body; a marker skips JSON parsing entirely.
                if(result.equals("NODATA") || result.equals("NOMOREDATA")){
                	return result;
                }
                // The new list is built only after the empty-folder check. It is filled from the
                // new response and swapped into the shared list on the main thread.
                LinkedList<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
                // Published before parsing, so a parse error after this point still leaves a
                // non-null empty or partial list that GetFolder will display.
                mFolderItems = items;
                JSONArray newsArray = new JSONArray(result);
                int length = newsArray.length();
                for(int i=0;i<length;i++){
                		JSONObject item = newsArray.getJSONObject(i);
	                    String q_id = item.getString("q_id");
	                    String file_type = item.getString("file_type"); 
	                    String name = item.getString("name");
	                    // optString gives "" for a missing key, so only objects carrying
	                    // category_id change now_sort; with several such objects, the last one
	                    // wins.
	                    String tempstr = item.optString("category_id");
	                    if(tempstr.length()>0){
	                    now_sort = tempstr;
	                    }
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    map.put("q_id", q_id);
	                    map.put("file_type", file_type);
	                    map.put("name", name);
	                    items.add(map);
                }
              }
		}catch(Exception e){
			e.printStackTrace();
		}
		// Every path that does not return a marker ends here, including non-200 replies and caught
		// exceptions.
		return "OK";
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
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
	 * Closes this activity; onKeyDown also clicks this button while it is visible.
	 */
	public void OnBackToMain(View v) {
		finish();
	}

	public void OnBack(View v) {
		if(parent_id .equals("0")){
			// Returns to the top level by reloading it, then shows btnbacktomain in place of
			// btnback.
			new Getlist().execute();
			btnback.setVisibility(View.GONE);
			btnbacktomain.setVisibility(View.VISIBLE);
		}else{
			root_id = parent_id;
			new GetFolder().execute();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Only the first press is handled; repeats from holding the key fall through to super.
        // Returning true stops the default back action, so the key acts like whichever of the two
        // buttons is visible.
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) { 
        	if(btnbacktomain.getVisibility() == View.VISIBLE){
        		btnbacktomain.performClick();
        	}else{
        		btnback.performClick();
        	}
        	return true;
        } else{
        	return super.onKeyDown(keyCode, event); 
        }
    } 
	
    public void showtoast(){
    	String folder_is_empty = this.getString(R.string.work_flow_folder_is_empty);
        LayoutInflater inflater = getLayoutInflater();
        
        // Uses a custom toast layout so the text colour and full-width top placement can be set.
        View toastRoot = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastRoot);
        TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
        tv.setTextColor(Color.WHITE);
        tv.setText(folder_is_empty);
        
        // The offset is 50 dp in pixels, and the int cast drops the fraction: density 2.0 gives
        // 100, and 1.33 gives 66.5, which becomes 66.
        toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(50 * density));
        toast.show();  
    }

	/**
	 * Reads the static mListItems directly, so its callers set a new adapter after replacing that
	 * list to make the view redraw.
	 */
	public class MyListAdapter extends BaseAdapter {
		   private final LayoutInflater inflater;
		  
		  public MyListAdapter(Context context) {
		   inflater = LayoutInflater.from(context);
		  }
		  public int getCount() {
		   return mListItems.size();
		  }

		  public Object getItem(int arg0) {
		   return mListItems.get(arg0);
		  }

		  /**
		   * The row position doubles as its id.
		   */
		  public long getItemId(int arg0) {
		   return arg0;
		  }

		  public View getView(int position, View convertView, ViewGroup parent) {
		   // Inflates a fresh row on every call, without reusing convertView.
		   View view = inflater.inflate(R.layout.new_workflow_item, null);
		   TextView nameText = (TextView) view.findViewById(R.id.nameText);
		   TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
		   // q_id and file_type are written into the row's views so that ClickEvent can read them
		   // back from the tapped view.
		   TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
		   ImageView filetype = (ImageView)view.findViewById(R.id.imgfile);
		   nameText.setText((String)mListItems.get(position).get("name"));
		   file_typeText.setText((String)mListItems.get(position).get("file_type"));
		   q_idText.setText((String)mListItems.get(position).get("q_id"));
		   // Only category rows get the folder icon; other rows keep the layout's own image.
		   if(((String)file_typeText.getText()).equals("category")){
			   filetype.setBackgroundResource(R.drawable.folder_64); 
		   }
		   return view;
		  }

		 }
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {


		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			// If the call throws, the current rows are returned unchanged.
			LinkedList<Map<String, Object>> list = mListItems;
			try {
				// The result replaces the static list the adapter reads in onPostExecute.
				// getJSONArray returns an empty list on a non-200 reply or a parse error, so
				// failures show the "empty" text rather than stale rows.
				list = getJSONArray(OaUrl + weburl, "0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Replaced on the main thread before any adapter is set, so the adapter never reads a
			// list mid-change.
			mListItems = result;
			anim.stop();
			// Hides the loading panel; no later load shows it again.
			layout.setVisibility(View.GONE);
			try{
				// An empty reply shows textnull and hides the list instead of setting an adapter.
				if(mListItems.size()==0){
					textnull.setVisibility(View.VISIBLE);
					mlistview.setVisibility(View.GONE);
				}else{
		   		  adapter= new MyListAdapter(getApplicationContext());
	   		     mlistview.setAdapter(adapter);
				}
	   		   }catch(Exception e){
	   		    e.printStackTrace();
	   		   }
			super.onPostExecute(result);
		}
	}
	
	private class ClickEvent implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			  TextView file_typeText = (TextView)view.findViewById(R.id.filetypeText);
			  TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
			  TextView q_nameText = (TextView)view.findViewById(R.id.nameText);
			  String file_type = (String)file_typeText.getText();
			  String q_id = (String)q_idText.getText();
			  String q_name = (String) q_nameText.getText();
			  // A category row opens that folder, and any other row is treated as a flow and
			  // opened in new_workflow.
			  if(file_type.equals("category")){
				  root_id = q_id;
				  new GetFolder().execute();
			  }else{
				 new getMap().execute(q_id,q_name);
			  }
		}
		
	}
	
	/**
	 * Takes q_id and q_name as its two params, fetches the flow's run details off the main thread,
	 * then starts new_workflow.
	 */
	public class getMap extends AsyncTask<String,String,Map<String,String>>{
		
		Map<String,String> map = null;
		String q_id = "";
		String q_name = "";

		@Override
		protected Map<String, String> doInBackground(String... params) {
			// If the request fails the map is empty, so every detail extra below is null.
			map = getFlowRunName(params[0]);
			q_id = params[0];
			q_name = params[1];
			return map;
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result) {
			Intent intent = new Intent(new_workflow_list.this,new_workflow.class);
			intent.putExtra("q_id", q_id);
			intent.putExtra("q_name", q_name);
			intent.putExtra("force_pre_set", map.get("force_pre_set"));
			intent.putExtra("auto_edit", map.get("auto_edit"));
			intent.putExtra("run_name", map.get("run_name"));
			intent.putExtra("auto_num", map.get("auto_num"));
			intent.putExtra("auto_year", map.get("auto_year"));
			intent.putExtra("auto_month", map.get("auto_month"));
			startActivity(intent);
			// Closes the list once the flow screen has been started.
			finish();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Loads the folder in root_id. The result is a marker, "OK", or "" if getFolderArray throws.
	 */
	private class GetFolder extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			String result = "";
			try {
				result = getFolderArray(OaUrl + weburl, root_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A marker only shows the toast; the current rows and buttons stay as they are.
			if(result.equals("NODATA") || result.equals("NOMOREDATA")){
				showtoast();
			}else{
	   		  	// A now_sort of "0" shows btnbacktomain, and any other value shows btnback.
	   		  	if(now_sort.equals("0")){
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
	   		  	}else{
					btnback.setVisibility(View.VISIBLE);
					btnbacktomain.setVisibility(View.GONE);
	   		  	}
	   		  		// A new adapter is set after each folder load so the list redraws from the
	   		  		// replaced shared list.
	   		  		if(mFolderItems != null){
	   		  			// Null means no new list was built, for example after a non-200 reply, so
	   		  			// the current rows are redrawn unchanged.
	   		  			mListItems = mFolderItems;
	   		  		}
	   		  		adapter= new MyListAdapter(getApplicationContext());
	   		  		mlistview.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Same steps as the top-level branch of OnBack: reload the top level and restore
	 * btnbacktomain.
	 */
	public void BackToRoot(View v){
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
	}
	
}
