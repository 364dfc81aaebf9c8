/*
 * Lists the server's public files and folders, lets the user step into folders and back out, and
 * opens a viewer screen when a non-folder row is tapped. onCreate reads the server address and
 * session from the "login" preferences and starts Getlist, which loads either the root list or,
 * when launched with isFromSiglgList, the folder named by tr_q_id. Folder taps run publicFileAsyn
 * and the back button runs Backs, both fetching through getFolderArray, which also records
 * now_sort and parent_sort. The tasks replace the static mListItems on the UI thread and then set
 * a fresh MyListAdapter, which reads that list directly.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.td.lib.BaseActivity;
import com.td.lib.EventReceiver;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.view.publicfileview;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class publicfilelist extends BaseActivity {

	/**
	 * Static, so the rows are shared across instances of this screen; MyListAdapter reads it
	 * directly, and the tasks only reassign it in onPostExecute, on the UI thread.
	 */
	static private LinkedList<Map<String,Object>> mListItems;
	private ImageView loadinggif;
	private AnimationDrawable  anim;

	
	private HttpRequest  httprequest;
	private TextView textnull;
	private String OaUrl;//服务器地址
	private String Psession ;//登录信息
	private LinearLayout layout;
	private LinearLayout datanull;
	private ListView mlistview;
	private String weburl;
	private MyListAdapter adapter;
	private Button btnbacktomain;
	private Button btnback;
	/**
	 * Sort ids of the folder being shown and of its parent, copied from each getFolderArray
	 * response; both start at "0", and a parent of "0" makes Backs reload the root list.
	 */
	private String now_sort = "0";
	private String parent_sort = "0";
	private String tr_q_id;
	private SharedPreferences Shared;
	private boolean isFromSiglgList = false;
	private Button footBtn;
	private TextView title;
	/**
	 * Folder depth: raised on each folder-open result and lowered on each parent fetch in Backs;
	 * at 0 with isFromSiglgList, back closes the screen.
	 */
	private int page = 0;
	private float density;
	private int theme;
	private ListView actualListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.publicfilelist);
		 httprequest = new HttpRequest();
		 Shared =  getSharedPreferences("login", 0);
		 weburl = getString(R.string.url_file_folder);
		 // Both fall back to empty strings when the login preferences lack them; OaUrl is prefixed
		 // to weburl for every request.
		 OaUrl = Shared.getString("OaUrl", "");
		 Psession = Shared.getString("Psession", "");
		 Intent intent = getIntent();
		 isFromSiglgList = intent.getBooleanExtra("isFromSiglgList", false);
		 footBtn = (Button) findViewById(R.id.imageButton1);
		 title = (TextView) findViewById(R.id.textView1);
		 // Opened from a single-app list: the footer button is hidden and the title comes from the
		 // appname extra.
		 if(isFromSiglgList){
			 footBtn.setVisibility(View.GONE);
			 String appname = intent.getStringExtra("appname");
			 title.setText(appname);
		 }
		 tr_q_id = intent.getStringExtra("tr_q_id");
		 layout = (LinearLayout)findViewById(R.id.linearLayout1);
         loadinggif = (ImageView) findViewById(R.id.imageView2);
         anim = new AnimationDrawable();
         loadinggif.setVisibility(View.VISIBLE);
         btnbacktomain = (Button) findViewById(R.id.btnbacktomain);
         btnback = (Button) findViewById(R.id.btnback);
		 textnull = (TextView) findViewById(R.id.textnull);
		 datanull = (LinearLayout) findViewById(R.id.datanull);
		 mlistview = (ListView) findViewById(R.id.filelist);
		 actualListView = mlistview;
		 // The loading image's background is cast to AnimationDrawable, replacing the instance
		 // created above; stop then start restarts it from its first frame.
		 Drawable d = loadinggif.getBackground();
		 anim = (AnimationDrawable)d;
		 anim.stop();
	     anim.start();
		 // Runs the first load off the UI thread; its onPostExecute stops the animation and hides
		 // the loading area.
		 new Getlist().execute();
		 DisplayMetrics dm = new DisplayMetrics();
			// Kept for showtoast, which converts its 50dp offset to pixels with it.
			density = this.getResources().getDisplayMetrics().density;
		 mlistview.setOnItemClickListener(new ClickEvent());
		 mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);  
		 theme = PreferenceHelper.getTheme(this.getApplicationContext());    
	}
	
	/**
	 * Fetches the root list through getDataList with the session and the "public" type, turning
	 * each JSON object into a map with six string keys. A missing key, malformed JSON or failed
	 * request throws, and Getlist then keeps the list it already had. Unlike getFolderArray, it
	 * leaves now_sort and parent_sort unchanged.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String URL) throws Exception {
		LinkedList<Map<String, Object>> mlistItems = new LinkedList<Map<String, Object>>();
		String ListResult = httprequest.getDataList(URL, Psession, "public",null);
		JSONArray jsona = new JSONArray(ListResult);
		int count = jsona.length();
		for(int i = 0;i < count;i++){
		JSONObject jsonObj = jsona.getJSONObject(i);
		String q_id = jsonObj.getString("q_id");
		String file_type = jsonObj.getString("file_type");
		String name = jsonObj.getString("name");
		String send_time = jsonObj.getString("send_time");
		String file_ext = jsonObj.getString("file_ext");
		String has_attachment = jsonObj.getString("has_attachment");
		
		Map<String,Object> mlistItem = new HashMap<String, Object>();// 建立HashMap对像
        mlistItem.put("q_id", q_id);
        mlistItem.put("file_type", file_type);
        mlistItem.put("name", name);
        mlistItem.put("send_time", send_time);
        mlistItem.put("file_ext", file_ext);
        mlistItem.put("has_attachment", has_attachment);
	
        mlistItems.add(mlistItem);
		}
		return mlistItems;
	}
	
	/**
	 * Posts the session, ATYPE=getListContent and the folder id as a UTF-8 form and builds the
	 * same six-key maps as getJSONArray. It returns an empty list for a non-200 status or any
	 * exception, and the shared mListItems itself for a NOMOREDATA reply, so callers can tell that
	 * case by reference.
	 */
	public LinkedList<Map<String, Object>> getFolderArray(String URL,String P_ID) {
		LinkedList<Map<String, Object>> mlisttItems = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(URL);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();// 封装参数数组       
		nameValuePairs.add(new BasicNameValuePair("P", Psession));
		nameValuePairs.add(new BasicNameValuePair("ATYPE", "getListContent"));
		nameValuePairs.add(new BasicNameValuePair("P_ID", P_ID));
		HttpEntity httpEntity; 
		try {
		    httpEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");     
		    NewsContentRequest.setEntity(httpEntity);     
		    HttpResponse httpResponse = new DefaultHttpClient().execute(NewsContentRequest);
	        StringBuilder builder = new StringBuilder(); 
	        if (httpResponse.getStatusLine().getStatusCode() == 200) {  
	        	 BufferedReader buffer = new BufferedReader(new InputStreamReader(
	                     httpResponse.getEntity().getContent()));
	        	  // Lines are joined without separators, which is enough for JSON parsing and for
	        	  // the exact NOMOREDATA match.
	        	  for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
	                builder.append(s);
	                }
	                String retCode = builder.toString();							              
	            if (retCode.equals("NOMOREDATA")) {
	            	 // This method runs on a background thread, so the toast is posted to the UI
	            	 // thread.
	            	 runOnUiThread(new Runnable() {
	                     public void run() {
	                    	 showtoast();
	                     }
	            	 	}); 
					return mListItems;
				}
	            JSONArray jsona = new JSONArray(retCode);
	            int count = jsona.length();
		        for(int i = 0;i < count;i++){
			    	Map<String, Object> map = new HashMap<String, Object>();
		        	JSONObject jsonObj = jsona.getJSONObject(i);
			        String q_id = jsonObj.getString("q_id");
			        String file_type = jsonObj.getString("file_type");
			        String name = jsonObj.getString("name");
			        String send_time = jsonObj.getString("send_time");
			        String file_ext = jsonObj.getString("file_ext");
			        String has_attachment = jsonObj.getString("has_attachment");
			        // Overwritten for each object, so the last item's values win; an empty array
			        // leaves both as they were.
			        now_sort = jsonObj.getString("now_sort");
			        parent_sort = jsonObj.getString("parent_sort");
			        
			    
			        map.put("q_id", q_id);
			        map.put("file_type", file_type);
			        map.put("name", name);
			        map.put("send_time", send_time);
			        map.put("file_ext", file_ext);
			        map.put("has_attachment", has_attachment);
			        mlisttItems.add(map);
	        	}
		        return mlisttItems;
		        } 
		    }catch (Exception e) {
		        e.printStackTrace();
		    }
		return mlisttItems;
	}
	 
	  /**
	   * Copies the stream into a byte array up to 1024 bytes per read until read returns -1, then
	   * closes both streams; a 2500-byte stream typically arrives as 1024, 1024 and 452 bytes.
	   */
	  public static byte[] readStream(InputStream inStream) throws Exception{
	    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    	byte[] buffer = new byte[1024];
	    	int len = -1;
	    	while( (len = inStream.read(buffer)) != -1){
	    		outStream.write(buffer, 0, len);  		
		    }
	    	outStream.close();
	    	inStream.close();
	    	return outStream.toByteArray();
	    }

		/**
		 * Builds rows straight from mListItems; the count and items follow that list, and an
		 * item's id is its position.
		 */
		public class MyListAdapter extends BaseAdapter {
			private final LayoutInflater inflater;

			public MyListAdapter(Context pContext) {
				inflater = LayoutInflater.from(pContext);
			}
			
			public int getCount() {
				return mListItems.size();
			}

			public Object getItem(int position) {
				return mListItems.get(position);
			}

			public long getItemId(int position) {
				return position;
			}
			
			public View getView(int position, View pConvertView,
					ViewGroup pParent) {
				// A new row is inflated on every call; pConvertView is not reused.
				pConvertView = inflater.inflate(R.layout.fileitem, null);
				if(theme==R.style.AppTheme_Black){
					pConvertView.setBackgroundResource(R.drawable.item_background2);
				}
				else{
					pConvertView.setBackgroundResource(R.drawable.item_background1);
				}					
			    LinearLayout file_layout = (LinearLayout) pConvertView.findViewById(R.id.file_layout);
			    LinearLayout file_layout1 = (LinearLayout) pConvertView.findViewById(R.id.file_layout1);
			    // Folders show file_layout and everything else file_layout1; both name fields are
			    // filled, so either layout shows the name.
			    if("folder".equals(mListItems.get(position).get("file_type"))){
			    	file_layout.setVisibility(View.VISIBLE);
			        file_layout1.setVisibility(View.GONE);
			    }else{
			    	file_layout.setVisibility(View.GONE);
			        file_layout1.setVisibility(View.VISIBLE);
			    }
			    
				TextView nameText = (TextView) pConvertView
						.findViewById(R.id.nameText);
				TextView nameText1 = (TextView) pConvertView
						.findViewById(R.id.nameText1);
				TextView file_typeText = (TextView) pConvertView
						.findViewById(R.id.filetypeText);
				TextView send_timeText = (TextView) pConvertView
						.findViewById(R.id.send_timeText);
				// The type and id are also written into the row's own TextViews; ClickEvent reads
				// them back from the tapped view rather than from the list.
				TextView q_idText = (TextView) pConvertView
						.findViewById(R.id.q_idText);
				TextView file_extText = (TextView) pConvertView
						.findViewById(R.id.fileextText);
				
				ImageView filetype = (ImageView) pConvertView.findViewById(R.id.imgfile); 
				ImageView attach = (ImageView) pConvertView.findViewById(R.id.imgattach);
				 
    	        String file_ext = (String)mListItems.get(position).get("file_ext");
    	        nameText.setText((String) mListItems.get(position).get("name"));
    	        nameText1.setText((String) mListItems.get(position).get("name"));
				file_typeText.setText((String) mListItems.get(position).get("file_type"));
				send_timeText.setText((String) mListItems.get(position).get("send_time"));
				q_idText.setText((String) mListItems.get(position).get("q_id"));
				file_extText.setText(file_ext);
		
				String file_type = (String)file_typeText.getText();
   				String has_attachment = (String)mListItems.get(position).get("has_attachment");
				// Extension checks are exact and case-sensitive: "PDF" or an unlisted extension
				// sets no icon, leaving whatever the layout defines.
				if(file_ext.equals("")&&file_type.equals("folder")){
					filetype.setBackgroundResource(R.drawable.folder_64);
				}
				else if(file_ext.equals("doc")||file_ext.equals("docx")){
					filetype.setBackgroundResource(R.drawable.file_word_64);
				}
				else if(file_ext.equals("xls")||file_ext.equals("xlsx")){
					filetype.setBackgroundResource(R.drawable.file_excel_64);
				}
				else if(file_ext.equals("ppt")||file_ext.equals("pptx"))
				{
					filetype.setBackgroundResource(R.drawable.file_powerpoint_64);
				}
				else if(file_ext.equals("pdf"))
				{
					filetype.setBackgroundResource(R.drawable.file_pdf_64);
				}
				else if(file_ext.equals("jpg")|file_ext.equals("jpeg")|file_ext.equals("png")|file_ext.equals("gif"))
				{
					filetype.setBackgroundResource(R.drawable.file_image_64);
				}
				// Only the string "1" shows the attachment icon; any other value leaves the view
				// as the layout defines it.
				if(has_attachment.equals("1")){
					attach.setVisibility(View.VISIBLE);
					System.out.println(has_attachment);
				}
				return pConvertView;
			}
		}
 
		public void OnBackToMain(View view){
	        	this.finish();
		}
		
		/**
		 * Reloads through Getlist, so this gives the root list, or the tr_q_id folder when
		 * isFromSiglgList, and swaps the buttons back to the top-level state.
		 */
		public void BackToRoot(View view){
	        	new Getlist().execute();
	        	btnback.setVisibility(View.GONE);
	        	btnbacktomain.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Steps up one level. With isFromSiglgList at depth 0 the screen closes; a parent_sort of
		 * "0" means the parent is the root, so Getlist reloads it; otherwise the parent folder is
		 * fetched by its sort id.
		 */
		public void Backs(View view){
	        	if(isFromSiglgList&& page ==0){
	        		this.finish();
	        	}else{
	        		if(parent_sort.equals("0")){
		        		new Getlist().execute();
		        		btnback.setVisibility(View.GONE);
		        		btnbacktomain.setVisibility(View.VISIBLE);
		        	}else{
		    	        new AsyncTask<Void, Void, LinkedList<Map<String, Object>>>() {
		    	        protected LinkedList<Map<String, Object>> doInBackground(Void... unused) {
		    	        	return getFolderArray(OaUrl+weburl, parent_sort);
		    	        }
		    	        protected void onPostExecute(LinkedList<Map<String, Object>> result) {
		    	        try {
			  			// The network request runs in an AsyncTask, like the other fetches.
			  			mListItems = result;
			  			// getFolderArray catches its own exceptions, so the depth drops whenever
			  			// this line is reached.
			  			page--;
			  			} catch (Exception e) {
			  				e.printStackTrace();
			  			}	
		  				 // An empty result shows the empty-data view instead of the list.
		  				 if (mListItems.size() == 0){
				   				 //当获取数据为空时	
					  				 actualListView.setVisibility(View.GONE);
			  			 		 	 datanull.setVisibility(View.VISIBLE);
					   			}else{
					   				datanull.setVisibility(View.GONE);
					   				actualListView.setVisibility(View.VISIBLE);
					  			 		adapter = new MyListAdapter(publicfilelist.this);    
					  			 		mlistview.setAdapter(adapter);
			 				   }
		    	        }
		    	        }.execute();
		        	}
	        	}
    }
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the first press of the back key is handled; it clicks whichever of the two
			// buttons is visible.
			boolean flag;
	        if ((keyCode == KeyEvent.KEYCODE_BACK) 
	                && (event.getRepeatCount() == 0)) {
	        	if(btnbacktomain.getVisibility()==View.VISIBLE)
	            	btnbacktomain.performClick();
				else
					btnback.performClick();//返回键有效
					// Outside the else, so both branches reach it and the back key is always
					// reported as consumed.
					flag = true;
	            }
	        
	    	else {
	    		flag = super.onKeyDown(keyCode, event);
			}
			return flag;
	    }
		
		/**
		 * Handles row taps using the hidden type and id fields that getView writes into each row.
		 */
		private class ClickEvent implements AdapterView.OnItemClickListener {
			//重写OnItemClickListener接口一定要带上泛型,否则为obj
			public  void onItemClick(AdapterView<?> arg0,//输入参数 
		             View view,//控件本身
		             int position,//位置
		             long id){//子元素（item）的id
					 
						TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
						TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
						String file_type = (String) file_typeText.getText();
						String q_id = (String) q_idText.getText();
						// Folders open in place through publicFileAsyn; files open publicfileview
						// with the item id and the now_sort of the folder currently listed.
						if(file_type.equals("folder"))
						{	
							new publicFileAsyn().execute(OaUrl+weburl,q_id);
						}
						else{
		 					Intent intent = new Intent(publicfilelist.this,publicfileview.class);
		 					intent.putExtra("q_id", q_id);
		 					intent.putExtra("sort_id", now_sort);
		 					startActivity(intent);
						}
						
			}

		}
		
		/**
		 * Shows the folder-is-empty message in the custom toast layout, pinned to the top and
		 * stretched across the width. The Y offset is 50dp in pixels: with density 1.5 it is
		 * (int)75.0 = 75, with density 2.0 it is 100.
		 */
		public void showtoast(){
        	String folder_is_empty = getString(R.string.folder_is_empty);
     		//inflate获取在当前窗口内的布局  
            LayoutInflater inflater = getLayoutInflater();  
             //获取自定义布局文件toast.xml的视图  
            View layout = inflater.inflate(R.layout.toast, null);  
             //显示自定义的Toast  
           	Toast toast = new Toast(this.getApplicationContext());
            toast.setView(layout); 
            TextView tv = (TextView) layout.findViewById(R.id.toastinfo);  
    		//设置字体颜色为白色  
    		tv.setTextColor(0xFFFFFFFF);  
    		tv.setText(folder_is_empty);
             //设置Toast的显示位置，顶部横向铺满，Y轴偏移50dp  
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50.0f * this.density));  
            toast.show();  
     		}

		 /**
		  * Opens the folder whose id is params[1], posting to the URL in params[0].
		  */
		 public class publicFileAsyn extends AsyncTask <String,String,LinkedList<Map<String,Object>>>{
			  //后台运行
			  @Override
			  protected LinkedList<Map<String, Object>> doInBackground(String... params) {
				 
				    // Only fetches here; the shared list the adapter reads is assigned in
				    // onPostExecute.
				    LinkedList<Map<String, Object>> items = getFolderArray(params[0],params[1]);
		  			return items;
			     }
			  
			//运行完成显示
			 @Override
			 protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			 // Raised for every result, empty or not.
			 page++;
				 // An empty list, from a non-200 reply or a failure, leaves the screen unchanged.
				 if (result.size() != 0){
			   	 			// An empty folder gives back the list now shown; the depth stays as is.
			   	 			if (result != mListItems) {
			   	 				btnback.setVisibility(View.VISIBLE);
			   	 				btnbacktomain.setVisibility(View.GONE);
			   	 			}
			   	 			mListItems = result;
			   	 			adapter = new MyListAdapter(publicfilelist.this);
			   	 			mlistview.setAdapter(adapter);
			   	 			adapter.notifyDataSetChanged();
	            super.onPostExecute(result);
	           }
			}
    }
		
		  /**
		   * Loads the first list: null when the network is reported unavailable, otherwise the
		   * tr_q_id folder when isFromSiglgList, or else the root list. If the fetch throws, it
		   * falls back to the current static mListItems, which is null before any list has been
		   * loaded in this process.
		   */
		  private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String,Object>>> {
		  	 protected LinkedList<Map<String, Object>> doInBackground(Void... unused) {
		  		LinkedList<Map<String, Object>> list = mListItems;
		  		try {
		  			if(EventReceiver.isNetworkUnavailable())
		  				return null;
		   		if(isFromSiglgList){
		   			list = getFolderArray(OaUrl+weburl,tr_q_id);
		   		}
		   		else{
		  			 list = getJSONArray(OaUrl+weburl);
		  		 }
		  			}	catch (Exception e) {
		  				e.printStackTrace();
		  			}
	  			return list;
		  	 }
		  		    protected void onPostExecute(LinkedList<Map<String,Object>> result) {
		  		    	// A null result keeps the old list in mListItems.
		  		    	if (result != null)
		  		    		mListItems = result;
		  		    	anim.stop();
		  			    // Hides the loading area whatever the outcome.
		  			    layout.setVisibility(View.GONE);
		  				try {
		  					 if (result == null)			  					 
		  					 	 {
		  					 		// Null means no network or a failed first load, so the empty
		  					 		// view shows the connection-failed text instead.
		  					 		datanull.setVisibility(View.VISIBLE);
			  					 	  textnull.setText(getString(R.string.connection_failed));
		  					 	 }
		  		    		 else if ( mListItems.size() == 0)
		   			  		 {	
		   			 			 // An empty list shows the empty view with its default text.
		   			 			 datanull.setVisibility(View.VISIBLE);
		   			 			 actualListView.setVisibility(View.GONE);
		   			 		 }else{
		   			 			 datanull.setVisibility(View.GONE);
		   			 			 actualListView.setVisibility(View.VISIBLE);
		   			 			 // A new adapter is set rather than notifying the old one, because
		   			 			 // mListItems was just replaced.
		   			 			 adapter = new MyListAdapter(publicfilelist.this);    
				  			 	 mlistview.setAdapter(adapter);
		   			 		 }
		   				} catch (Exception e) {
		   					e.printStackTrace();
		   				}
		   		super.onPostExecute(result);
		  		  }
		  	}
	}
