/*
 * Loads a list of messages from the server and shows them in a pull-to-refresh list, with a
 * loading animation, an empty-state panel and a per-row avatar. Every request is an HTTP POST to a
 * URL built from the stored "OaUrl" plus a string resource, carrying the session value "Psession"
 * read from the "login" preferences in onCreate. onResume starts the first load (getlist) and a
 * new-item check (CheckNew). Pulling down starts GetDataTask, and tapping a row posts a read
 * request before opening smsview. mListItems is the adapter's backing list and is only changed on
 * the UI thread, in onPostExecute or in the click handler.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.AsyncImageLoader;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.smsview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

public class smslist extends BaseActivity{

	private static final int EXIT_DIALOG=1;
	private LinearLayout layout;
	private LinearLayout datanull;
	private ListView actualListView;
	private PullToRefreshListView mlistview;
	/**
	 * This is the single list instance the adapter reads by position. Background work builds
	 * separate lists, and their contents are copied in with clear and addAll so the adapter never
	 * loses its reference.
	 */
	private LinkedList<Map<String,Object>> mListItems;
	private MyListAdapter adapter;
	private AnimationDrawable anim;

	 private SharedPreferences Shared;
	 /**
	  * sms_id is written by the click handler just before ReadSms starts, so readsms sends the
	  * tapped row's id. last_update stays null until GetNewPush parses a response.
	  */
	 private String weburl,OaUrl,Psession,Uid,last_update,weburlout,sms_id;
	 private ImageView loadinggif;
	 private int theme;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.smslist);
	  theme = PreferenceHelper.getTheme(getApplicationContext());
	  Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
	  weburl= getString(R.string.sms_url);
	  OaUrl = Shared.getString("OaUrl", "");
	  Psession = Shared.getString("Psession", "");
	  Uid = Shared.getString("UID", "");
	  weburlout = getString(R.string.LOGIN_UID);
	  
	  layout=(LinearLayout) findViewById(R.id.linearLayout1); 
	  loadinggif = (ImageView) findViewById(R.id.imageView2);
      anim = new AnimationDrawable();
      loadinggif.setVisibility(View.VISIBLE);
      datanull = (LinearLayout) findViewById(R.id.datanull);
      mlistview = (PullToRefreshListView) findViewById(R.id.smslistview);
      actualListView = mlistview.getRefreshableView();
      Drawable animDraw = loadinggif.getBackground();
      // The spinner is the image view's background drawable cast to AnimationDrawable. Calling
      // stop then start restarts it from its first frame, and getlist stops it once the first load
      // finishes.
      anim = (AnimationDrawable) animDraw;
      anim.stop();
      anim.start();
      adapter = new MyListAdapter(this);
      mListItems = new LinkedList<Map<String, Object>>();
      actualListView.setOnItemClickListener(new ClickEvent());
      mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
  		@Override
  		public void onRefresh() {
  			// A new task is created for every pull, because an AsyncTask instance can only be
  			// executed once.
  			new GetDataTask().execute();
  		}
  	});
	 }
	 
	 /**
	  * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. An
	  * empty stream yields a zero-length array.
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
	  * Runs network I/O, so it is only called from AsyncTask background threads. It returns rows
	  * of its own, so any failure (non-200, bad JSON, missing key) gives an empty or partial list
	  * rather than old rows; the caller puts them into mListItems on the UI thread.
	  */
	 public LinkedList<Map<String,Object>> getsmslist(){
		 LinkedList<Map<String,Object>> rows = new LinkedList<Map<String,Object>>();
		 final HttpPost NewsContentRequest;
		 String httpurl = OaUrl+weburl;
		   NewsContentRequest = new HttpPost(httpurl);
		   List<NameValuePair> param = new ArrayList<NameValuePair>();
	       param.add(new BasicNameValuePair("P", Psession));
	       param.add(new BasicNameValuePair("ATYPE", "refreshList"));
           param.add(new BasicNameValuePair("A", "loadList")); 
           try {
			    HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
			    NewsContentRequest.setEntity(entity);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			    StringBuilder str = new StringBuilder();
			    if (httpResponse.getStatusLine().getStatusCode() == 200) {
			    	// readLine strips line breaks, so the body is joined into one line before
			    	// parsing. That is harmless for JSON, whose line breaks are only whitespace.
			    	BufferedReader buffer = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent()));
					String s = buffer.readLine();
					while (s != null) {
						str.append(s);
						s = buffer.readLine();
					}
					String result = str.toString();
					// The body must be a top-level JSON array whose objects each carry seven
					// string keys. For example, if item 2 of 5 lacks "avatar", getString throws
					// and rows keeps items 0 and 1.
					JSONArray newsArray = new JSONArray(result);
					int length = newsArray.length();
					for (int i = 0; i < length; i++) {
				    JSONObject item = newsArray.getJSONObject(i);
				    String q_id = item.getString("q_id");
				    String sms_url = item.getString("sms_url");
				    String time = item.getString("time");
				    String from_name = item.getString("from_name");
				    String content = item.getString("content");
				    String sms_type = item.getString("sms_type");
				    String avatar = item.getString("avatar");
				    Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("sms_url", sms_url);
					map.put("time", time);
					map.put("from_name", from_name);
					map.put("content", content);
					map.put("sms_type", sms_type);
					map.put("avatar", avatar);
					rows.add(map);	  
			    }
			 }
		 } catch (Exception e) {
		   e.printStackTrace();
		 }
		 return rows;
	 }
	 
	 	/**
	 	 * Handles pull-to-refresh and returns the fetched rows directly as its result.
	 	 */
	 	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		// 后台处理部分
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			return getsmslist();
		}
		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItems.clear();
			mListItems.addAll(result);
			adapter.notifyDataSetChanged();
			// Calling onRefreshComplete is what hides the pull header. It runs even when the fetch
			// failed and the list is now empty.
			mlistview.onRefreshComplete(); // 下拉列表的头文件等消失！
			super.onPostExecute(result);
		}
	}
	 
	 @Override 
     protected void onResume() { 
         // Both tasks run on every return to the foreground, so rows removed by a tap are reloaded
         // from the server after coming back from smsview.
         new getlist().execute(); 
         new CheckNew().execute();
         super.onResume(); 
     }
	 
	 private class getlist extends AsyncTask<Void,Void,String>{
		 /**
		  * Rows are handed from doInBackground to onPostExecute through this field, and the String
		  * result is only a marker.
		  */
		 private LinkedList<Map<String,Object>> rows;
		 @Override
		 protected String doInBackground(Void... arg0) {
			 rows = getsmslist();
			 return "OK";
		 }
		 @Override
	     protected void onPostExecute(String result) {
			   mListItems.clear();
			   mListItems.addAll(rows);
			   adapter.notifyDataSetChanged();
			   anim.stop();
			   layout.setVisibility(View.GONE);
			   // An empty result hides the list and shows the datanull panel. The adapter is
			   // attached only when at least one row exists.
			   if(mListItems.size()==0){
				   actualListView.setVisibility(View.GONE);
				   datanull.setVisibility(View.VISIBLE);
			   }else{
			   actualListView.setVisibility(View.VISIBLE);
			   datanull.setVisibility(View.GONE);
			   actualListView.setAdapter(adapter);
			   }
			   super.onPostExecute(result);
	     }
	 }
	 
	 /**
	  * Each getView call reads mListItems directly by position, and getItemId returns that same
	  * position.
	  */
	 public class MyListAdapter extends BaseAdapter {
		    private LayoutInflater inflater;
		    private AsyncImageLoader asyncImageLoader;
		 public MyListAdapter(Context c) {
		   this.inflater = LayoutInflater.from(c);
		   asyncImageLoader = new AsyncImageLoader();
		 }
		 @Override
		 public int getCount() {
		  return mListItems.size();
		 }
		 @Override
		 public Object getItem(int arg0) {
		  return mListItems.get(arg0);
		 }
		 @Override
		 public long getItemId(int arg0) {
		  return arg0;
		 }
		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
		  // A fresh row is inflated on every call and convertView is not reused. This gives each
		  // image callback its own row to search by tag.
		  final View view = inflater.inflate(R.layout.smsitem, null);
		  if(theme==R.style.AppTheme_Black){
		  view.setBackgroundResource(R.drawable.item_background2);
		  }else{
		  view.setBackgroundResource(R.drawable.item_background1);
		  }
		  TextView frome_name  =(TextView) view.findViewById(R.id.from_name);
		  TextView time  =(TextView) view.findViewById(R.id.time);
		  TextView content  =(TextView) view.findViewById(R.id.content);
		  TextView sms_url =(TextView) view.findViewById(R.id.sms_url);
		  TextView sms_typeText =(TextView) view.findViewById(R.id.sms_type);
		  // The sms_url, sms_type and q_idText views hold the row's data, and ClickEvent reads
		  // them back from the tapped view.
		  TextView q_idText =(TextView) view.findViewById(R.id.q_idText);
		  ImageView avatar = (ImageView) view.findViewById(R.id.chatavatar);
		  String avatarurl = (String) mListItems.get(position).get("avatar");
		  time.setText((String) mListItems.get(position).get("time"));
		  content.setText((String) mListItems.get(position).get("content"));
		  frome_name.setText((String) mListItems.get(position).get("from_name"));
		  sms_typeText.setText((String) mListItems.get(position).get("sms_type"));
		  q_idText.setText((String) mListItems.get(position).get("q_id"));
		  sms_url.setText((String) mListItems.get(position).get("sms_url"));
		  // Avatar values "0" and "1" select built-in images. Any other value is treated as a
		  // path: OaUrl is prefixed and "&P=" plus the session is appended.
		  if(!avatarurl.equals("0")&&!avatarurl.equals("1")){
			  avatarurl=OaUrl+avatarurl+"&P="+Psession;
		  }
		  	// The tag lets the image callback find this view
			avatar.setTag(avatarurl);
			if (avatarurl.equals("0")) {
				avatar.setImageResource(R.drawable.avatar0);
			} else if (avatarurl.equals("1")) {
				avatar.setImageResource(R.drawable.avatar1);
			} else {// Asynchronously loaded pictures
				Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								// The callback searches only this row's view for an ImageView
								// tagged with the requested URL. If none is found, the drawable is
								// dropped.
								ImageView imageViewByTag = (ImageView) view
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				 // When loadDrawable returns null, avatar0 is shown until the callback replaces it
				 // with the loaded image.
				 if(cachedImage==null){
					 avatar.setImageResource(R.drawable.avatar0);
				 }else{
				avatar.setImageDrawable(cachedImage);}
			}
		  return view;
		 }
		}
		 
	 /**
	  * Row data is taken from the tapped view's text fields, not from mListItems.
	  */
	 private class ClickEvent implements AdapterView.OnItemClickListener {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
				TextView sms_urlText=(TextView) view.findViewById(R.id.sms_url);
				TextView smsTypeText=(TextView) view.findViewById(R.id.sms_type);
				TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
				String sms_url=(String) sms_urlText.getText();
				// This must be set before ReadSms runs, because readsms reads the sms_id field on
				// its background thread.
				sms_id=(String)q_idText.getText();
				new ReadSms().execute();
				Intent intent=new Intent(smslist.this, smsview.class);
				intent.putExtra("sms_url", sms_url);
				startActivity(intent);
				// The row is removed locally, without waiting for the server, so it disappears
				// from the list immediately. The position argument must still match mListItems at
				// this point.
				mListItems.remove(position);
				adapter.notifyDataSetChanged();
			}		
		}
	 
	 /**
	  * Sends the read request in the background. The response string is not used.
	  */
	 private class ReadSms extends AsyncTask<Void,Void,String>{
		 @Override
		    protected void onPostExecute(String result) {
			 super.onPostExecute(result);
		    }
		 @Override
		    protected String doInBackground(Void... params) {
			String result=readsms();
			return result;
		    }
	 }
	 
	 /**
	  * Posts ATYPE "readsms" with the stored sms_id. It returns the response body, or "" when the
	  * status is not 200 or an exception occurs.
	  */
	 public String readsms(){
		 String result = "";
		 final HttpPost NewsContentRequest;
		 String httpurl = OaUrl+weburl;
		   NewsContentRequest = new HttpPost(httpurl);
		   List<NameValuePair> param = new ArrayList<NameValuePair>();
	       param.add(new BasicNameValuePair("P", Psession));
	       param.add(new BasicNameValuePair("ATYPE", "readsms"));
           param.add(new BasicNameValuePair("SMS_ID", sms_id)); 
           try {
			    HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
			    NewsContentRequest.setEntity(entity);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			    StringBuilder str = new StringBuilder();
			    if (httpResponse.getStatusLine().getStatusCode() == 200) {
			    	BufferedReader buffer = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent()));
					String s = buffer.readLine();
					while (s != null) {
						str.append(s);
						s = buffer.readLine();
					}
					result = str.toString();
			 }
		 } catch (Exception e) {
		   e.printStackTrace();
		 }
		return result;
	 }
	
	 /**
	  * The public void method taking a View fits Android's XML onClick handler signature. It
	  * closes this screen.
	  */
	 public void OnBackToMain(View view)
	 {
	  finish();
	 }
	 
	 /**
	  * Posts the session to the LOGIN_UID URL. It returns the response body, or null on a status
	  * other than 200 or on any exception.
	  */
	 public String logout(){
		 String httpurl = OaUrl+weburlout;
		 final HttpPost NewsContentRequest;
		 NewsContentRequest = new HttpPost(httpurl);
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("P", Psession));
		 try {
			 HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			 NewsContentRequest.setEntity(entity);
			 HttpClient httpClient = new DefaultHttpClient();
			 HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			 StringBuilder str = new StringBuilder();
			 if (httpResponse.getStatusLine().getStatusCode() == 200) {
				 BufferedReader buffer = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent()));
				 String s = buffer.readLine();
				 while (s != null) {
					 str.append(s);
					 s = buffer.readLine();
				}
				String result = str.toString();
				return result;
		 
			 }
		 } catch (Exception e) {
	          e.printStackTrace();
	     }
			return null;
	 }
	 

	 
	 /**
	  * Posts session, UID, the current last_update and the module name. The reply must be an
	  * object with "last_update" and a "module" array.
	  */
	 public void GetNewPush(String module){
		    final HttpPost NewsContentRequest;
			String httpurl = OaUrl+getString(R.string.check_new_url);
			NewsContentRequest = new HttpPost(httpurl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("P", Psession));
	        params.add(new BasicNameValuePair("UID", Uid));
	        params.add(new BasicNameValuePair("LAST_UPDATE", last_update));
	        params.add(new BasicNameValuePair("MODULES", module));
			try{
				HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
				NewsContentRequest.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
				StringBuilder str = new StringBuilder();
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
						BufferedReader buffer = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent()));
						String s = buffer.readLine();
						while (s != null) {
							str.append(s);
							s = buffer.readLine();
						}
						String result = str.toString();
						JSONObject checknewjson=new JSONObject(result);
						last_update=checknewjson.getString("last_update");
						// The new marker is kept in memory for the next call and is also written
						// synchronously to the "login" preferences.
						Shared.edit().putString("last_update", last_update).commit();
						JSONArray check = checknewjson.getJSONArray("module");
						// Only the first element of "module" is read, and its keys are copied into
						// a map.
						JSONObject checknew =check.getJSONObject(0);
						Map<String,Object> map = new HashMap<String, Object>();
						Iterator<String> iter = checknew.keys(); 
						while (iter.hasNext()) { 
						    String key = (String) iter.next(); 
						    map.put(key, checknew.get(key)); 
						}
						if(map.containsKey("message")){
						Intent intent = new Intent(); 
						intent.setAction("messagepush");
						// The "message" value must be a JSON string. Any other type makes this
						// cast throw, the catch swallows it, and no broadcast is sent.
						intent.putExtra("smsnum", (String) map.get("message"));
						sendBroadcast(intent); }
			}
			} catch (Exception e) {
				e.printStackTrace();
			} 			
	 }
	 
	 /**
	  * Runs GetNewPush with module "INIT" off the UI thread. The returned 1 is not used.
	  */
	 private class CheckNew extends AsyncTask<Void,Void,Integer>{
		   @Override
		    protected Integer doInBackground(Void... arg0) {
			   GetNewPush("INIT");
			   return 1;
		    }
		   @Override
		    protected void onPostExecute(Integer result) {
			   super.onPostExecute(result);
		    }
	}

	 /**
	  * Runs logout in the background and does nothing with the returned body.
	  */
	 private class logoutasync extends AsyncTask<Void,Void,String>{
			 @Override
			    protected String doInBackground(Void... arg0) {
				    String result=logout();
					return result;
			    }
			 @Override
			    protected void onPostExecute(String result) {
				 super.onPostExecute(result);
			    }
		 }
	 
	 /**
	  * Same behaviour as OnBackToMain: finishes the activity.
	  */
	 public void OnBack(View view)
	 {
	  finish();
	 }
}
