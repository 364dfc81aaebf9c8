/*
 * Screen that takes a search keyword, posts it with the saved session token to a server URL and
 * hands the parsed matches back to the screen that opened it. A click on OK copies the text field
 * into searchtext and starts SearchAsync, whose background step calls getMainManagementList. That
 * method turns a JSON array reply into a list of maps with "q_id" and "name" keys. onPostExecute
 * either returns that list as the activity result under "result" and closes the screen, or shows a
 * failure toast. The static mListItems carries the list from the background step to the result
 * intent.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class managementSearch extends BaseActivity {

	private String hint;
	/**
	 * Starts empty, so the search still runs with an empty keyword if the text field was not
	 * found.
	 */
	private String searchtext="";
	private Button btnBack;
	private Button btnOK;
	 private String OaUrl;
	 private String Psession;
	 private String path;
	 private String weburl;
	 private String Q_ID;
	 private String parentid;
	 private ProgressDialog mpDialog;
	 private EditText editname;
	 private SharedPreferences Shared;
	 private TextView titleName;
	 /**
	  * Static, so the last parsed list is shared by every instance of this screen and outlives it.
	  */
	 private static ArrayList<Map<String, Object>> mListItems;
	 public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		titleName=(TextView)findViewById(R.id.textView1);
		titleName.setText("图谱查询");
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		editname=(EditText)findViewById(R.id.editname);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnOK = (Button)findViewById(R.id.btnOK);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Intent intent=getIntent();
		Q_ID=intent.getStringExtra("Q_ID");
		parentid=intent.getStringExtra("parentid");
		weburl=getString(R.string.url_management_center);
		 // Built once here from the saved base URL plus the string resource; every search posts to
		 // this same address.
		 path=OaUrl+weburl;
		editname.setHint("请输入您要查询的图谱名称");
		btnOK.setOnClickListener(new BeSureOnclickListener());
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
	}
		
	private class BeSureOnclickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
				if(editname != null){
					// Read on the UI thread before the task starts, so the background step only
					// reads the stored string.
					searchtext = editname.getText().toString();
				}
				new SearchAsync().execute();
			}
		}

	
	
	private class SearchAsync extends AsyncTask< Void ,Void ,ArrayList<Map<String,Object>>>
	 {
		
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
		       try {
		    	   // If the call throws, null is returned so the failure is not taken as a result.
		    	   mListItems=getMainManagementList(path,searchtext);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}		
		       return mListItems;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Map<String,Object>> result) {
               
			  // A null result leaves the screen open with an error message; an empty list still counts
			  // as success and closes the screen.
			  if(result!=null)
			{ 
			try {
				
				Intent aintent = new Intent(managementSearch.this,managementCenter.class);
				Bundle bundle = new Bundle();
				// mListItems is the same list doInBackground just returned, so it matches result
				// here.
				bundle.putParcelableArrayList("result", (ArrayList) mListItems);
				aintent.putExtras(bundle);
					// -1 is Activity.RESULT_OK, which tells the opening screen that a result list
					// is attached.
					setResult(-1, aintent);
				 finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			else
			{
				Toast.makeText(managementSearch.this, "查询失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
		
	//获取列表数据
	public ArrayList<Map<String,Object>> getMainManagementList(String path,String Key_Word) throws Exception{		
		ArrayList<Map<String,Object>> mArrayList=new ArrayList<Map<String,Object>>();
		HttpPost NewsContentRequest= new HttpPost(path);
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));//Session
		params.add(new BasicNameValuePair("ATYPE", "getNextList"));
		// Leading and trailing spaces are dropped, so "  abc " is sent as "abc".
		params.add(new BasicNameValuePair("keyword",Key_Word.trim()));
		params.add(new BasicNameValuePair("A", "loadList"));
		try{
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");			
			NewsContentRequest.setEntity(entity);			
			//如下的是建立链接及显示
			HttpClient httpClient=new  DefaultHttpClient();			
			HttpResponse httpResponse=  httpClient.execute(NewsContentRequest);			
			StringBuilder str=new StringBuilder();  
						
			if(httpResponse.getStatusLine().getStatusCode()==200){		
				BufferedReader buffer=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s=buffer.readLine();
				while(s!=null){
					// Lines are joined with no separator, so the reply must parse as one JSON
					// array once the newlines are removed.
					str.append(s);   
					s=buffer.readLine();   
				}				
				String result=str.toString();
				JSONArray affairsArray=new JSONArray(result);
				int length=affairsArray.length();
				for(int i=0 ; i<length;i++){
					JSONObject item=affairsArray.getJSONObject(i);
					// getString throws if an element lacks "Q_ID" or "name"; that aborts the whole
					// parse, and the caller then shows the failure toast.
					String Q_ID=item.getString("Q_ID");
					String name=item.getString("name");
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("q_id", Q_ID);
					map.put("name", name);
					mArrayList.add(map);
				}			
			}else{
				// Any status other than 200, such as 404, becomes an exception carrying the code,
				// and the search counts as failed.
				throw new Exception("HTTP " + httpResponse.getStatusLine().getStatusCode());
			}
		}catch(Exception e){
			e.printStackTrace();		
			// Rethrown after logging so that SearchAsync can return null.
			throw e;
		}
		return mArrayList;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Never changes, so every key is reported as handled and none reaches the default
		// handling. Only the first Back event, with repeat count 0, closes the screen.
		boolean key = true;
		if( (keyCode==KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)  {
		 	finish();
		}
		return key;
		
	}

}
