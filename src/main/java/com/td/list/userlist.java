/*
 * Loads a list of users from the server as JSON and shows it in a pull-to-refresh list with a
 * "more" footer. onCreate reads the server base (OaUrl) and session (Psession) from the "login"
 * preferences and starts Getlist. Getlist fills the static mListItems and creates the adapter.
 * Pulling down runs GetDataTask, which puts newer rows in front and shows a toast with their
 * count. Tapping the footer, or scrolling onto it, runs GetMore after a 2000 ms delay to append
 * rows. GetDataTask and GetMore read mListItems and the adapter, so both depend on Getlist having
 * finished first.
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
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.userview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Implements the scroll listener itself so that reaching the footer position can start an
 * automatic load of more rows.
 */
public class userlist extends BaseActivity implements AbsListView.OnScrollListener{

	
	   /**
	    * Static, so it is shared by every instance of the activity. Getlist replaces it, and the
	    * other tasks add to it. Each map holds six string keys: user_id, user_uid, priv_name,
	    * user_name, dept_long_name and sex. The adapter reads it directly.
	    */
	   private static LinkedList<Map<String, Object>> mListItems;
       private SharedPreferences Shared;
       private String OaUrl;
       private String Psession;
       private String weburl;
       private View moreview;
       private RelativeLayout morebutton;
       private ProgressBar moreprogress;
       private TextView moretext;
       private TextView loadingText;
       /**
        * Index of the last visible ListView row, set in onScroll and compared with
        * adapter.getCount() in onScrollStateChanged.
        */
       private int lastVisibleIndex;
       private PullToRefreshListView mlistview;
       private ListView actualListView;
       private MyListAdapter adapter;
       /**
        * Shared by getView and ClickEvent; each call overwrites it with the holder of the row it
        * is handling.
        */
       private ViewHolder holder = null;
       /**
        * Count of rows returned by the last refresh. It is written on GetDataTask's background
        * thread, read by showtoast, and reset to 0 there.
        */
       private static int newsnum;
       private Handler handler;
       private ImageView loadinggif;
       private AnimationDrawable anim;
       private LinearLayout layout;
       private ImageView mTopImageView;
       private LinearLayout datanull;
       /**
        * Screen density, used to place the toast 50 dp below the top; at density 2.0 the offset is
        * 100 px.
        */
       private float density;
       /**
        * Theme resource read once in onCreate; getView compares it with AppTheme_Black to pick the
        * row background.
        */
       private int theme;
	 
	    @Override
	     public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.userlist);
	        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
	        weburl = getString(R.string.url_user_info);
	        // Every request is posted to OaUrl + weburl and carries Psession as the P parameter.
	        OaUrl = Shared.getString("OaUrl", "");
		    Psession = Shared.getString("Psession", "");
		    layout = (LinearLayout) findViewById(R.id.linearLayout1);
	        loadinggif = (ImageView) findViewById(R.id.imageView2);
	        anim = new AnimationDrawable();
	        loadinggif.setVisibility(ImageView.VISIBLE);
	        datanull = (LinearLayout) findViewById(R.id.datanull);
		    	
		    
		    // Footer bar, inflated once. Getlist attaches it only when the first load returns 10
		    // or more rows.
		    moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		    morebutton = (RelativeLayout) moreview.findViewById(R.id. relativeLayout2);
		    moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		    moretext = (TextView) moreview.findViewById(R.id.textView1);
		    loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		    handler = new Handler();
		    mlistview = (PullToRefreshListView) findViewById(R.id.userlist);
		    mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
			mlistview.setBackToTopView(mTopImageView);
		    actualListView = mlistview.getRefreshableView();
		    // GetDataTask reads the first row's user_uid, so a refresh needs at least one loaded
		    // row.
		    mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
			
		    // Hides the button and shows the progress bar and loading text; GetMore.onPostExecute
		    // reverses this when the load ends.
		    morebutton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					moreprogress.setVisibility(ProgressBar.VISIBLE);
					morebutton.setVisibility(View.GONE);
					loadingText.setVisibility(TextView.VISIBLE);
					// getMore runs in a GetMore task after the 2000 ms delay, off the main thread.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							new GetMore().execute();
						}
			        }, 2000);	
				}
			});
		    //动画开始
	    	Drawable ob = loadinggif.getBackground();
	    	// The ImageView background must be an AnimationDrawable, or this cast throws. Calling
	    	// stop before start makes the animation play from the beginning.
	    	anim = (AnimationDrawable) ob;
	    	anim.stop();
	    	anim.start();
		  //开始获取用户信息
		  new Getlist().execute();
		    
		  actualListView.setOnItemClickListener(new ClickEvent());
		  actualListView.setOnScrollListener(this);
		  // Multiple choice mode lets list rows keep a checked state.
		  actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		  
		  //获取密度
	      DisplayMetrics dm = new DisplayMetrics();
	      density=getResources().getDisplayMetrics().density;
	      // Read before any row is built, because getView uses it for every row it inflates.
	      theme=PreferenceHelper.getTheme(getApplicationContext());
	    }
	 
	    /**
	     * Posts ATYPE=refreshList and A=loadList and parses the body as a JSON array of user
	     * objects. A status other than 200 returns an empty list. Any exception is caught and
	     * printed, and the method returns the rows collected up to that point. It never returns
	     * null.
	     */
	    public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception{
	    	
	    	//创建一个List集合，保存从网络上获取的json数据，键值对
	    	LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
			//根据地址创建HttpPost对象
			HttpPost NewsContentRequest = new HttpPost(path);
			//设置POST请求参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P",Psession));
			params.add(new BasicNameValuePair("ATYPE","refreshList"));
			params.add(new BasicNameValuePair("A","loadList"));
			try{
				//设置请求参数编码
				HttpEntity entity =new UrlEncodedFormEntity(params,"UTF-8");
				//添加请求参数实体到HttpPost对象
				NewsContentRequest.setEntity(entity);
				
				//创建一个HttpClient对象
				HttpClient httpClient = new DefaultHttpClient();
				//获取执行请求返回的相关信息
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
				StringBuilder str = new StringBuilder();
				//判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode()==200) {
					
				            BufferedReader buffer = new BufferedReader(new InputStreamReader(
			                         httpResponse.getEntity().getContent()));
			                 String s;
			                 
			                 // readLine strips line breaks, so the body is joined into one string
			                 // before it is parsed.
			                 while ((s = buffer.readLine()) != null) {
			                     str.append(s);
			                 }                 
			                 //解析json
			            
			                 String result = str.toString();
			                 JSONArray newsArray = new JSONArray(result);
			                 int length = newsArray.length();
			            
			         		// getString throws if a key is missing, which ends the loop; rows
			         		// already added are kept and returned.
			         		for (int i = 0; i < length; i++) {
			         			//获取Item子标签对象
			         			JSONObject item = newsArray.getJSONObject(i);
			         			String user_id = item.getString("user_id");
			         			String user_uid = item.getString("user_uid");
			         			String priv_name = item.getString("priv_name");
			         			String user_name = item.getString("user_name");
			         			String dept_long_name = item.getString("dept_long_name");
			         			String sex = item.getString("sex");
			         			
			         			
			         			//创建键值对对象
			         			Map<String, Object> map = new HashMap<String, Object>();
			         			//将数据添加到map中
			         			map.put("user_id",user_id);
			         			map.put("user_uid",user_uid);
			         			map.put("priv_name",priv_name);
			         			map.put("dept_long_name",dept_long_name);
			         			map.put("user_name",user_name);
			         			map.put("sex",sex);
			         			//将Map对象放到list列表中
			         			list.add(map);
			         		}
						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			 return list;	
	    }
	    
	     
	    /**
	     * Runs on GetMore's background thread. It sends the current row count as CURRITERMS and
	     * parses the reply the same way as getJSONArray. The rows are appended on the main thread
	     * through handler.
	     */
	    public void getMore(String path) throws Exception{
	    	
	    	//根据地址创建HttpPost对象
			HttpPost NewsContentRequest = new HttpPost(path);
			//设置POST请求参数
			String MinId = String.valueOf((mListItems.size()));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P",Psession));
			params.add(new BasicNameValuePair("ATYPE","refreshList"));
			params.add(new BasicNameValuePair("A","getMore"));
			params.add(new BasicNameValuePair("CURRITERMS",MinId));
			final LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
			
			try{
				//设置请求参数编码
				HttpEntity entity =new UrlEncodedFormEntity(params,"UTF-8");
				//添加请求参数实体到HttpPost对象
				NewsContentRequest.setEntity(entity);
				
				//创建一个HttpClient对象
				HttpClient httpClient = new DefaultHttpClient();
				//获取执行请求返回的相关信息
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
				StringBuilder str = new StringBuilder();
				//判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode()==200) {
					
				            BufferedReader buffer = new BufferedReader(new InputStreamReader(
			                         httpResponse.getEntity().getContent()));
			                 String s;
			                 
			                 while ((s = buffer.readLine()) != null) {
			                     str.append(s);
			                 }                    
			                 //解析json
			            
			                 String result = str.toString();
			                 //将加载完的提醒
			                 if (result.equals("NOMOREDATA")) {
			                	 	final String all_been_loaded = getString(R.string.all_been_loaded);
									handler.post(new Runnable(){
										public void run() {
											// Removing the scroll listener stops the automatic
											// load at the footer, and the footer text changes to
											// the all-loaded message.
											actualListView.setOnScrollListener(null);
											moreview.setOnClickListener(null);
											moretext.setText(all_been_loaded);
											moreview.setFadingEdgeLength(0);
										}
									});
			                 }
			                 
			                 JSONArray affairsArray = new JSONArray(result);
			                 int length = affairsArray.length();
			            
			         		for (int i = 0; i < length; i++) {
			         			//获取Item子标签对象
			         			JSONObject item = affairsArray.getJSONObject(i);
			         			String user_id = item.getString("user_id");
			         			String user_uid = item.getString("user_uid");
			         			String priv_name = item.getString("priv_name");
			         			String user_name = item.getString("user_name");
			         			String dept_long_name = item.getString("dept_long_name");
			         			String sex = item.getString("sex");
			         			
			         			//创建键值对对象
			         			Map<String, Object> map = new HashMap<String, Object>();
			         			//将数据添加到map中
			         			map.put("user_id",user_id);
			         			map.put("user_uid",user_uid);
			         			map.put("priv_name",priv_name);
			         			map.put("dept_long_name",dept_long_name);
			         			map.put("user_name",user_name);
			         			map.put("sex",sex);
			         			
			         			//将Map对象放到list列表中
			         			more.add(map);
			         		}
						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// getMore runs in GetMore's background thread, so the rows are added on the
				// main thread.
				handler.post(new Runnable(){
					public void run() {
						mListItems.addAll(more);
						adapter.notifyDataSetChanged();
					}
				});
	    }
	    
	    /**
	     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams,
	     * including the caller's.
	     */
	    public static byte[] readStream(InputStream inputStream) throws Exception{
	 	   	
	    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	 	   	byte[] buffer = new byte[1024];
	 	   	int len = 0;
	 	   	
	 	   	while((len = inputStream.read(buffer)) != -1){
	 		   bout.write(buffer,0, len);
	 	   }
	 	   	bout.close();
	 	   	inputStream.close();
	 	   	
	 	   	return bout.toByteArray();
	    }
	    
	    /**
	     * Shows a custom toast from R.layout.toast at the top, full width, 50 dp down. With
	     * newsnum 0 it shows the no-new message; otherwise the count comes first, so 3 gives "3"
	     * followed by item_newusercontent.
	     */
	    public void showtoast(){
	      	  
		    	LayoutInflater inflater1 = getLayoutInflater();
		   	    View toastRoot = inflater1.inflate(R.layout.toast,null);
		   	    Toast toast = new Toast(getApplicationContext()); 
		         toast.setView(toastRoot);
		   	    TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		   	    if(newsnum==0){
		   	    	String no_newusercontent = getString(R.string.no_newusercontent);	    		
	   	    		tv.setText(no_newusercontent);
	        		tv.setTextColor(Color.WHITE);
	             	toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int) (50*density));
			    	toast.show();	
		    	}
		    	else{
	   	    		String item_newusercontent = getString(R.string.item_newusercontent);	    		
		    		String strpop = String.valueOf(newsnum) + item_newusercontent;
	        		tv.setText(strpop);
	        		tv.setTextColor(Color.WHITE);
	    	   	    toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int) (50*density));
					toast.show();
		    	}
		   	    // Reset so the next refresh counts its own rows only.
		   	    newsnum=0;
	       }
	   	  
	  public void OnBackToMain(View view) {
	  	      finish();
	 }
	    
	    
	    /**
	     * Pull-to-refresh task. It asks for rows newer than the top one and puts them in front of
	     * the list on the main thread.
	     */
	    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>> > {
	    
			@Override
			protected LinkedList<Map<String, Object>>  doInBackground(Void... params) {
				
				HttpPost ContentRequest = new HttpPost(OaUrl + weburl);
				//获取LIST
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>();
				// Runs outside the try, so an empty mListItems throws here and is not caught.
				String LATEST_ID = (String) mListItems.get(0).get("user_uid");
				
				param.add(new BasicNameValuePair("P",Psession));
				param.add(new BasicNameValuePair("ATYPE","refreshList"));
				param.add(new BasicNameValuePair("A","getNew"));
				param.add(new BasicNameValuePair("LATEST_ID",LATEST_ID));
			
		    	try {
					HttpEntity entity;
					entity = new UrlEncodedFormEntity(param,"UTF-8");
					
					ContentRequest.setEntity(entity);
					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse;
					httpResponse = client.execute(ContentRequest);
					StringBuilder str = new StringBuilder();
					
					if(httpResponse.getStatusLine().getStatusCode() == 200){
			            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			                 String s;
			                
			                 while ((s = buffer.readLine()) != null) {
			                     str.append(s);
			                 }
			                 
			                 JSONArray Array = new JSONArray(str.toString());
			                 // If the request fails before this line, newsnum keeps the 0 left by
			                 // the last showtoast, and the no-new toast appears.
			                 newsnum = Array.length();
			                 						 
							// Walks the array from the last index down to 0 and adds each row at
							// the front, which keeps the array's order. For [a,b,c]: c gives [c],
							// b gives [b,c], a gives [a,b,c].
							for (int i = (newsnum-1); i+1 > 0; i -- ) {
								JSONObject item = Array.getJSONObject(i);
								String user_id = item.getString("user_id");
			         			String user_uid = item.getString("user_uid");
			         			String priv_name = item.getString("priv_name");
			         			String user_name = item.getString("user_name");
			         			String dept_long_name = item.getString("dept_long_name");
			         			String sex = item.getString("sex");
			         			
			         			//创建键值对对象
			         			Map<String, Object> map = new HashMap<String, Object>();
			         			//将数据添加到map中
			         			map.put("user_id",user_id);
			         			map.put("user_uid",user_uid);
			         			map.put("priv_name",priv_name);
			         			map.put("dept_long_name",dept_long_name);
			         			map.put("user_name",user_name);
			         			map.put("sex",sex);
			         			// Collected here; merged into the adapter's backing list in
			         			// onPostExecute.
			         			newItems.addFirst(map);			
		         			
							}
					}
		    
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				return newItems;
			}
	    	
				@Override
				protected void onPostExecute(LinkedList<Map<String, Object>>  result) {
					// Inserting at index 0 keeps the new rows in server order above the existing
					// ones.
					mListItems.addAll(0, result);
					adapter.notifyDataSetChanged();
					mlistview.onRefreshComplete();
					// Called after onRefreshComplete so the toast reports the count this refresh
					// just stored in newsnum.
					showtoast();
					
					 super.onPostExecute(result);
				 }	  
	    }
	    
	    private class ClickEvent implements AdapterView.OnItemClickListener{
	       	   
	    	@Override
	  	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  	    	
	    		// Reads ids from the row views instead of from mListItems. The footer row has no
	    		// ViewHolder tag, so a tap on it is ignored.
	    		holder = (ViewHolder) view.getTag();
	    		if (holder == null) {
	    			return;
	    		}
	            	
	    		String user_id = (String) holder.textUser_id.getText();
    	    	String user_uid = (String) holder.textUser_uid.getText();
    	    	String user_name = (String) holder.textName.getText();
    	    	// userview receives the row's user_id, user_uid and user_name as string extras.
    	    	Intent intent = new Intent(userlist.this,userview.class);
    	    	intent.putExtra("user_id", user_id);
    	    	intent.putExtra("user_uid", user_uid);
    	    	intent.putExtra("user_name", user_name);
            	startActivity(intent);
            
	    	}
	    }
	    
	    /**
	     * Wraps getMore in a background task and restores the footer afterwards, including when
	     * nothing was appended.
	     */
	    private class GetMore extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					getMore(OaUrl + weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// getMore's handler.post was queued on the main looper before this callback, so
				// any appended rows are already in the adapter when the footer button returns.
				morebutton.setVisibility(View.VISIBLE);
				moreprogress.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
	    }
	    
	    /**
	     * First load. It replaces the static list and chooses which view to show based on how many
	     * rows came back.
	     */
	    private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>> > {
	    	
			
				@Override
				protected LinkedList<Map<String, Object>>  doInBackground(Void... param) {
				  
				  try {
					mListItems = getJSONArray(OaUrl + weburl);
				  } catch (Exception e) {
					e.printStackTrace();
				  } 
	 		        	 
	    		   return mListItems; 
	    	}
	    	
				@Override
				protected void onPostExecute(LinkedList<Map<String, Object>>  result) {
				   //停止动画
				   anim.stop();
				   // Hides the loading animation's container whatever the outcome.
				   layout.setVisibility(LinearLayout.GONE);
				   try {
					//开始显示listview 
					if(mListItems.size()==0){
						 actualListView.setVisibility(View.GONE);
						 datanull.setVisibility(LinearLayout.VISIBLE);
						 mTopImageView.setVisibility(View.GONE);
					}
					else if(mListItems.size()<10){
						   adapter = new MyListAdapter(getApplicationContext());
						   actualListView.setAdapter(adapter);
					}
					else{
						   // The footer is added before setAdapter, which older Android versions
						   // require for footer views.
						   actualListView.addFooterView(moreview);
						   actualListView.setFooterDividersEnabled(false);
						   adapter = new MyListAdapter(getApplicationContext());
						   actualListView.setAdapter(adapter);
			
					}
				} catch (Exception e) {
						e.printStackTrace();
					}
				   super.onPostExecute(result);
				 }
			}
	    
	    /**
	     * Caches the six TextViews of one row and is stored as the row's tag. ClickEvent later
	     * reads the user id, uid and name back from it.
	     */
	    public final class ViewHolder{
	    	public TextView textDept_name;
	    	public TextView textName;
	    	public TextView textPriv_name;
	    	public TextView textUser_id;
        	public TextView textUser_uid;
        	public TextView textSex;
	    }
	    
	    /**
	     * Reads the static mListItems directly. Every change to that list must happen on the main
	     * thread and be followed by notifyDataSetChanged. Item ids are row positions.
	     */
	    public class MyListAdapter extends BaseAdapter{
	    	
	    	private LayoutInflater inflater;
	    	
	    	public MyListAdapter(Context context){
	    		this.inflater = LayoutInflater.from(context);
	    	}

			@Override
			public int getCount() {
				return mListItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mListItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				//判断是否为空，如果convertView为空实例化布局文件useritem
				if (convertView == null) {
					
					// A new holder is built only for a freshly inflated row; recycled rows reuse
					// the holder in their tag.
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.useritem, null);
					// The row background follows the theme captured in onCreate: item_background2
					// for the black theme, item_background1 otherwise.
					if(theme== R.style.AppTheme_Black){
						convertView.setBackgroundResource(R.drawable.item_background2);
					}	
					else{
						convertView.setBackgroundResource(R.drawable.item_background1);
					}
					
		            holder.textName = (TextView) convertView.findViewById(R.id.textView1);//用户名称
		            holder.textPriv_name = (TextView) convertView.findViewById(R.id.textView2);//角色名称
		            holder.textDept_name = (TextView) convertView.findViewById(R.id.textView5);//部门名称
		            holder.textUser_id = (TextView) convertView.findViewById(R.id.textView3);//用户ID
			    	holder.textUser_uid = (TextView) convertView.findViewById(R.id.textView6);//用户uid
			    	holder.textSex = (TextView) convertView.findViewById(R.id.textView7);//用户性别
		            
		            //将holder保存到convertView中
		            convertView.setTag(holder);
	            }else{
	            	holder = (ViewHolder) convertView.getTag();
	            }
				
		       String user_id = (String) mListItems.get(position).get("user_id");//用户ID
		       String user_uid = (String) mListItems.get(position).get("user_uid");//用户uid
		       String user_name = (String) mListItems.get(position).get("user_name");//用户名称
		       String sex = (String) mListItems.get(position).get("sex");//用户性别
		       String priv_name = (String) mListItems.get(position).get("priv_name");//角色名称
		       String dept_long_name = (String) mListItems.get(position).get("dept_long_name");//部门名称
		       
		       //设置显示的内容
		       holder.textName.setText(user_name);
	    	   // The sex value is shown in parentheses; a value X appears as "(X)".
	    	   holder.textSex.setText("(" + sex + ")");
	    	   holder.textPriv_name.setText(priv_name);
	    	   holder.textDept_name.setText(dept_long_name);
	    	   holder.textUser_id.setText(user_id);
	    	   holder.textUser_uid.setText(user_uid);

			return convertView;
		  }
	    }

		
		/**
		 * With firstVisibleItem 15 and visibleItemCount 6, lastVisibleIndex becomes 20.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			//计算最后可见条目的索引
			lastVisibleIndex=firstVisibleItem+visibleItemCount-1;
		}

		/**
		 * getCount counts data rows only, so the check passes when the visible index reaches one
		 * past the last data row. The footer UI then switches to loading, and GetMore starts after
		 * 2000 ms.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//滚动到最后一条的时候加载更多
			if(lastVisibleIndex==adapter.getCount()){	
				moreprogress.setVisibility(ProgressBar.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(TextView.VISIBLE);
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						new GetMore().execute();
					}
		        }, 2000);
			}
		}
}
