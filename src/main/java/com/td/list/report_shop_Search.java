/*
 * Runs a report search screen. It reads the server address and session from the "login"
 * preferences and its mode from the launching intent. When OK is tapped, a background task posts
 * the typed keyword to the report list URL and parses the JSON reply into a list of maps, which it
 * stores in a shared static field. Back on the main thread, a successful result is either
 * forwarded to a new result screen (home-page mode) or handed back to the caller as the activity
 * result. In both cases the search screen then closes.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class report_shop_Search extends BaseActivity {
	
	/**
	 * Opened once in onCreate from the "login" file and read only there, for OaUrl and Psession.
	 */
	private SharedPreferences Shared;
	// 控件
	private LinearLayout examplell;
    private EditText editname;
    private Button btnBack,btnOK;
    
	// 变量
    private String OaUrl,searchtext = "",parentid,Psession,weburl,path,Q_ID,hint;
    /**
     * This one flag chooses three things: the hint text, which request is sent (getMainReportList
     * or getReportList), and whether results open a new screen or go back to the caller.
     */
    private boolean isFromMain;// 是否来自首页的搜索按钮
    private ProgressDialog mpDialog;
	/**
	 * Written by SearchAsync on its background thread and read by OnFinish on the main thread.
	 * Because the field is static, every instance of this screen shares it.
	 */
	private static ArrayList<Map<String, Object>> mListItems;// 列表数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		Shared = getSharedPreferences("login", 0);
		
		examplell = (LinearLayout) findViewById(R.id.examplell);
	    editname = (EditText) findViewById(R.id.editname);
	    btnBack = (Button) findViewById(R.id.btnBack);
	    btnOK = (Button) findViewById(R.id.btnOK);
	    
	    // Both values default to an empty string when missing, so path then holds only the
	    // relative weburl.
	    OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		
		Intent intent = getIntent();
		this.hint = intent.getStringExtra("hint");
		this.isFromMain =intent.getBooleanExtra("isFromMain", false);
		Q_ID=intent.getStringExtra("Q_ID");
		parentid= intent.getStringExtra("parentid");
		
		weburl = getString(R.string.url_report_shop_list);
		// This one path is used by both search requests, and in home-page mode it is also passed
		// to the result screen.
		path = OaUrl + weburl;
		
		// Only list mode shows examplell and uses the caller's hint; home-page mode uses a fixed
		// string resource.
		if (isFromMain) {// 首页搜索
			editname.setHint(getString(R.string.search_report_hint));
		} else {
			editname.setHint(hint);
			examplell.setVisibility(View.VISIBLE);
		}
		
		btnOK.setOnClickListener(new BeSureOnclickListener());
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Copies the field text into searchtext on the main thread, because the background task reads
	 * searchtext and not the view.
	 */
	private class BeSureOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (editname != null) {
				searchtext = editname.getText().toString();
			}
			// Every tap starts a new task, so quick repeated taps run several requests, and each
			// successful one finishes the screen when it is done.
			new SearchAsync().execute();
		}
	}
	
	/**
	 * Runs the network request off the main thread; onPostExecute then passes the list, or null,
	 * to OnFinish.
	 */
	private class SearchAsync extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
			try {
			    if(isFromMain){
			    	mListItems = getMainReportList(path,searchtext);
			    }else{
			    	mListItems = getReportList(path,searchtext);
			    }
			} catch (Exception e) {
				e.printStackTrace();
				// A failed search returns null, so it is not taken as an empty result.
				return null;
			}
			return mListItems;
		}
		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			try {
				// Any exception thrown while building the intent or starting the next screen is
				// only printed, so the task itself never fails here.
				OnFinish(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the home-page search, a keyword search on ATYPE searchReport, and turns each returned
	 * report into a map. It builds the post, checks for status 200, reads the whole body, and
	 * parses it as a JSON array. Any exception is printed and rethrown, and the caller turns it
	 * into a null result.
	 */
	public ArrayList<Map<String, Object>> getMainReportList(String path,String Key_Word) throws Exception {
		
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE","searchReport"));
	    // Key_Word is trimmed, so "  sales " is sent as "sales". It must not be null, or trim
	    // throws.
	    params.add(new BasicNameValuePair("keyword", Key_Word.trim()));
		params.add(new BasicNameValuePair("A", "loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder builder = new StringBuilder();
			// Any status other than 200 throws, and the search is reported as failed.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// readLine removes line breaks, so the lines are joined with nothing between them.
				// That is harmless for JSON, but it would merge words split across lines in a
				// string.
				for (String s = buffer.readLine(); s != null; s = buffer.readLine())
				builder.append(s);
				String result = builder.toString();
				
				// The body must be a JSON array of objects; a missing key makes getString throw,
				// and the catch below passes it on, so the search is reported as failed.
				JSONArray affairsArray = new JSONArray(result);
				int jsSize = affairsArray.length();
				for (int i = 0; i < jsSize; i++) {
					JSONObject jsObject = affairsArray.getJSONObject(i);
					String repid = jsObject.getString("repid");
					String repno = jsObject.getString("repno");
					String repname = jsObject.getString("repname");
					String reptype = jsObject.getString("reptype");
					String kindid = jsObject.getString("kindid");
					
					Map<String, Object> map = new HashMap<String, Object>();
					// repid is stored under "q_id", the same key that getReportList uses for its
					// entries.
					map.put("q_id",repid);
					map.put("repno",repno);
					map.put("name",repname);
					map.put("reptype",reptype);
					map.put("kindid",kindid);
					// Two fixed values are added to every entry. hasChild is the String "0", but
					// isquery is the Integer 1, so code that reads it must not cast it to String.
					map.put("hasChild","0");
					map.put("isquery", 1);
					
					list.add(map);
                  
				}
			} else {
				throw new Exception("HTTP " + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return list;
	}
	/**
	 * Sends the list-mode search (ATYPE getReportRecord), limited by the Q_ID and parentid passed
	 * in the intent, with the keyword sent as searchName. It uses the same post, status check,
	 * reading and rethrow steps as getMainReportList, but maps a wider set of fields from each
	 * row.
	 */
	public ArrayList<Map<String, Object>> getReportList(String path,String Key_Word) throws Exception {
		
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE","getReportRecord"));
		params.add(new BasicNameValuePair("Q_ID", Q_ID));
		params.add(new BasicNameValuePair("parentid", parentid));
	    params.add(new BasicNameValuePair("searchName", Key_Word.trim()));
		params.add(new BasicNameValuePair("A", "loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder builder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine())
				builder.append(s);
				String result = builder.toString();
				
				JSONArray affairsArray = new JSONArray(result);
				int jsSize = affairsArray.length();
				for (int i = 0; i < jsSize; i++) {
					JSONObject jsObject = affairsArray.getJSONObject(i);
					// The JSON key is "Q_ID" while the map key is "q_id", matching the key used by
					// home-page results.
					String q_id = jsObject.getString("Q_ID");
					String writetime = jsObject.getString("writetime");
					String organid = jsObject.getString("organid");
					String userid = jsObject.getString("userid");
					String sess_organid = jsObject.getString("sess_organid");
					String sess_userid = jsObject.getString("sess_userid");
					String title = jsObject.getString("title");
					String memo = jsObject.getString("memo");
					String checkRead = jsObject.getString("checkRead");
					String tabid = jsObject.getString("tabid");
					String webtitle = jsObject.getString("webtitle");
					// This local parentid hides the field of the same name. The map gets the row's
					// own parentid, and the field sent in the request is not changed.
					String parentid = jsObject.getString("parentid");
					String username = jsObject.getString("username");
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id",q_id);
					map.put("writetime",writetime);
					map.put("organid",organid);
					map.put("userid",userid);
					map.put("title",title);
					map.put("memo",memo);
					map.put("checkRead",checkRead);
					map.put("parentid",parentid);
					map.put("tabid",tabid);
					map.put("webtitle",webtitle);
					map.put("sess_userid",sess_userid);
					map.put("sess_organid",sess_organid);
					map.put("username",username);
					
					list.add(map);
                  
				}
			} else {
				throw new Exception("HTTP " + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return list;
	}
    // 搜索结束
	public void OnFinish(ArrayList<Map<String, Object>> result) {
		// result is null when the search failed (network, status or parse error). In that case
		// no result is sent, a message is shown and the screen stays open.
		if (result != null) {
			Bundle bundle = new Bundle();
			// mListItems is the same list that doInBackground just returned as result, so the
			// bundle carries this search's rows under "result".
			bundle.putParcelableArrayList("result", (ArrayList) mListItems);
			Intent aintent;
			if (isFromMain) {// 首页搜索
				aintent = new Intent(report_shop_Search.this, report_shop_singleStatement.class);
				aintent.putExtra("titleName", getString(R.string.search_result));
				aintent.putExtra("isFromMainSearch", true);
				// The result screen receives the session and URL along with the rows.
				aintent.putExtra("Psession", Psession);
				aintent.putExtra("url", path);
				aintent.putExtras(bundle);
				startActivity(aintent);
			} else {// 列表点击搜索
				// In list mode this intent is never started. It only carries the bundle back to
				// the screen that launched this one, through setResult.
				aintent = new Intent(report_shop_Search.this, report_shop_datalist.class);
				aintent.putExtras(bundle);
				setResult(RESULT_OK, aintent);
			}
		} else {
			Toast.makeText(report_shop_Search.this, "查询失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// finish() runs after every successful search, so one tap of OK closes the search screen.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press closes the screen, not repeats from holding the key. Because
		// the method returns true for every key code, all other key presses are also consumed
		// here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}

}
