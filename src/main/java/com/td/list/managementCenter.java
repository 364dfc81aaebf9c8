/*
 * Shows the management center screen. On start, a background task fetches the top-level categories
 * as a JSON array into the static mListItems, which the home grid adapter lays out three to a row.
 * Tapping a grid cell runs a second task that posts that category's Q_ID to the same URL; if items
 * come back, they replace mListItems and a flat list takes the grid's place. Tapping a row there
 * opens managementCenterView with the row's name and q_id, and the search button opens
 * managementSearch, whose result also replaces mListItems. Both adapters, both tasks and
 * onActivityResult share that one list, so whichever wrote last decides what each adapter shows.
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
import com.td.lib.BaseActivity;
import com.td.lib.EventReceiver;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.view.managementCenterView;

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

//行政中心
public class managementCenter  extends BaseActivity{
	/**
	 * Static, so it is shared by every instance of this screen and outlives it. It stays null
	 * until the first fetch or search result assigns it, and both adapters index into it directly.
	 */
	private static LinkedList<Map<String,Object>> mListItems= null;
	private ListView mlistview,mlistview_home;
	private ImageView loadinggif;
	private HttpRequest httprequest;
	private String weburl;
	private String OaUrl,Psession;
	private SharedPreferences Shared;
	private Button btnback,searchButton,btnbacktomain;
	/**
	 * Theme resource read from preferences in onCreate; MyListAdapter compares it against the
	 * black theme to pick each row's background.
	 */
	private int theme;
	private MyHomeAdapter myHomeAdapter;
	private LinearLayout layout;
	private AnimationDrawable anim ;
	/**
	 * Screen density used to turn the toast's 50dp top offset into pixels.
	 */
	private float density;
	private MyListAdapter adapter;
	private TextView mTitleText,textnull;
	//获取父类ID
	private String parent_sort;
	//用参数传递当前父类名称
	private String temp_name;
	TextView now_sort_Text;
	int click=0;
	private LinearLayout datanull;
	/**
	 * True while the flat list shows search results. GetSecondList then leaves the views alone,
	 * and BackToRoot clears the flag.
	 */
	private boolean isFromMain = false;
	/**
	 * Reads the server base URL and session from the "login" preferences before starting the
	 * fetch, because Getlist's worker builds its request from OaUrl and Psession.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_center_list);
		httprequest=new HttpRequest();
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		weburl=getString(R.string.url_management_center);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		
		mTitleText=(TextView)findViewById(R.id.textView1);
		mTitleText.setText(R.string.management_center);
		
		searchButton=(Button)findViewById(R.id.imageButton1);
		searchButton.setVisibility(View.VISIBLE);
		
		layout=(LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif=(ImageView)findViewById(R.id.imageView2);
		anim=new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain=(Button) findViewById(R.id.btnbacktomain);
		btnback=(Button) findViewById(R.id.btnback);
		//获取列表
		new Getlist().execute();
		// These views are looked up after Getlist has started, which still works: onPostExecute is
		// posted to the UI thread and cannot run until onCreate has returned.
		mlistview_home=(ListView)findViewById(R.id.lv);
		mlistview=(ListView)findViewById(R.id.filelist);
		// The spinner animation is the loading image's background drawable, so the cast requires
		// the layout to give it an animation-list background. Calling stop before start restarts
		// it from the first frame.
		Drawable background = loadinggif.getBackground();
		anim = (AnimationDrawable)background;
		anim.stop();
		anim.start();
		
		datanull=(LinearLayout)findViewById(R.id.datanull);
		textnull=(TextView)findViewById(R.id.textnull);
		textnull.setText(getString(R.string.nomanagerdata));
		
		DisplayMetrics dm = new DisplayMetrics(); 
		density  = getResources().getDisplayMetrics().density;
		
		
		//设置监听
		mlistview_home.setOnItemClickListener(new ClickEvent());
		// Both lists share one click handler, which opens the detail screen for a tapped row.
		mlistview.setOnItemClickListener( new ClickEvent() );
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		theme = PreferenceHelper.getTheme(getApplicationContext());
		// Search opens managementSearch with request code 0; its chosen items come back through
		// onActivityResult.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(managementCenter.this, managementSearch.class);
				intent.putExtra("isFromMain", true);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	//解析json-管理中心列表
	public LinkedList<Map<String,Object>> getJSONArray(String path) throws Exception{
		// Gets the top-level categories through HttpRequest with the session and the "management"
		// type, then turns each JSON object into a map keyed q_id, name and parent_id. A missing
		// key or a non-array reply throws to the caller, Getlist, which catches it.
		LinkedList<Map<String,Object>> list=new LinkedList<Map<String,Object>>();
		String result=httprequest.getDataList(path,Psession, "management", null);
		JSONArray news=new JSONArray(result);
		int jsonArrSize=news.length();
		for(int i=0;i<jsonArrSize;i++){
			//获取Json数组中的元素.
			JSONObject newsName = news.getJSONObject(i);
			String q_id=newsName.getString("Q_ID");
			String name=newsName.getString("name");
			// Writes the shared field on each pass, so after the loop parent_sort holds the last
			// element's parent_id; GetSecondList later resets it to an empty string.
			parent_sort = newsName.getString("parent_id");
			//创建一个Map.
			Map<String,Object> map=new HashMap<String,Object>();
			//在Map中添加一组关键字-对值.
			map.put("q_id",q_id);
			map.put("name",name);
			map.put("parent_id", parent_sort);
			list.add(map);
		}
		return list;
	}
	

	
	
	/**
	 * Fetches the children of one category by posting the session P, ATYPE=getNextList, A=loadList
	 * and Q_ID=id as a UTF-8 form to path. A non-200 status returns an empty list. Any exception
	 * is printed and swallowed, so the caller gets whatever maps were added before the failure,
	 * possibly none.
	 */
	public LinkedList<Map<String, Object>> getNextArray(String path,String id)throws Exception{
		//新建请求
				LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
				HttpPost NewsContentRequest=new HttpPost(path);
				//新建传值list
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("P",Psession));
				params.add(new BasicNameValuePair("ATYPE","getNextList"));
				params.add(new BasicNameValuePair("A","loadList"));
				params.add(new BasicNameValuePair("Q_ID",id));
				try{
					HttpEntity httpentity=new UrlEncodedFormEntity(params,"UTF-8");
					NewsContentRequest.setEntity(httpentity);
					HttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpReSponse = httpClient.execute(NewsContentRequest);
					StringBuilder builder = new StringBuilder();
					//获取响应流
					if (httpReSponse.getStatusLine().getStatusCode() == 200) {
						// Reads the body line by line and joins the lines without separators, so
						// any line breaks in the reply are dropped before the NODATA check and the
						// JSON parse.
						BufferedReader buffer = new BufferedReader( new InputStreamReader(
								httpReSponse.getEntity().getContent()));
						String s = buffer.readLine();
						while (s != null) {
							builder.append(s);
							s = buffer.readLine();
						}
						String result=builder.toString();
						
				// The server answers "NODATA" as a literal string instead of an empty JSON array,
				// so it must be checked before parsing. This runs in GetSecondList's worker, so the
				// empty-data panel is shown on the UI thread.
				if(result.equals("NODATA")){
					runOnUiThread(new Runnable() {
						public void run() {
							datanull.setVisibility(View.VISIBLE);
							mlistview.setVisibility(View.GONE);
						}
					});
					return list;
				}else{	
					//转换为JSon
					JSONArray news=new JSONArray(result);
					int jsonArrSize=news.length();
					
					for(int i=0;i<jsonArrSize;i++){
						//获取Json数组中的元素.
						JSONObject newsName = news.getJSONObject(i);
						// The child maps carry only q_id and name, with no parent_id, unlike the
						// top-level maps.
						String q_id=newsName.getString("Q_ID");
						String name=newsName.getString("name");
						//创建一个Map.
						Map<String,Object> map=new HashMap<String,Object>();
						//在Map中添加一组关键字-对值.
						map.put("q_id",q_id);
						map.put("name",name);
						list.add(map);
					}
				}
			}
				}catch(Exception e){
					// Errors are only logged here, so GetSecondList's own catch sees no exception
					// from this call.
					e.printStackTrace();
				}	
				return list;		
	}
	
	 /**
	  * Copies the whole stream into a byte array in 1024-byte chunks until read returns -1. It
	  * closes the input stream before returning, so the caller must not reuse it.
	  */
	 public static byte[] readStream(InputStream inStream) throws Exception{
			//准备一个输出流
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			//准备一个缓存区
			byte[] buffer = new byte[1024];
			//循环开始读取
			
			for(int len=0; (len=inStream.read(buffer))!=-1;){
				//写入到输出流
				bout.write(buffer,0,len);
			}
			//关闭输入流
			bout.close();
			inStream.close();
			//输出数组
			return bout.toByteArray();
			
		}
	 /**
	  * Leaves the screen. Resetting the search button and counter just before finish has no effect
	  * after the activity closes.
	  */
	 public void OnBackToMain(View v){
			searchButton.setVisibility(View.VISIBLE);
			click = 0;
			finish();
		}
	 
	 /**
	  * Returns to the top level by clearing the search flag and fetching the categories again.
	  * Getlist replaces mListItems and puts the grid back, and the buttons switch back to the
	  * main-exit button.
	  */
	 public void BackToRoot(View v)
	 {
		 isFromMain=false;
		 click=0;
		 new Getlist().execute();
		 datanull.setVisibility(View.GONE);
		 searchButton.setVisibility(View.VISIBLE);
		 btnback.setVisibility(View.GONE);
		 btnbacktomain.setVisibility(View.VISIBLE);
	 }
	 /**
	  * Same as BackToRoot; resetting click here is repeated by BackToRoot itself.
	  */
	 public void Backs(View v){
		 
			click=0;
			BackToRoot(v);
				}
	 /**
	  * Only the first back event of a press is handled (repeat count 0), and it is consumed by
	  * returning true. The visible button decides the action: at the top level btnbacktomain
	  * shows, and in a sub-list or search result btnback shows. performClick runs whatever click
	  * handler that button has.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {

	 	boolean result = false;
	 	if (keyCode == KeyEvent.KEYCODE_BACK
	 			&& event.getRepeatCount() == 0) {
	 		
	 		if (btnbacktomain.getVisibility() == View.VISIBLE) {
	 			btnbacktomain.performClick();
	 		}
	 		else {
	 			btnback.performClick();
	 		}
	 		
	 		result = true;
	 	}
	 	else
	 		result = super.onKeyDown(keyCode, event);
	 	return result;
	}
	 
	//提示toast空文件夹
	public void							showtoast(){
		String folder_is_empty = getString(R.string.folder_is_empty);
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null); // 自定义view
		Toast toast = new Toast( getApplicationContext() );  //创建Toast对象
		toast.setView(toastRoot);  //设置Toast的View对象
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		tv.setTextColor(Color.WHITE);//设置文本颜色
		tv.setText(folder_is_empty);
		// The top offset is 50dp in pixels; for example, at density 2.0 the toast sits 100 pixels
		// below the top, stretched across the width.
		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(50*density)); //设置Toast的显示位置
		toast.show();       //显示Toast 
	}

	//item的单击处理
		private class ClickEvent implements AdapterView.OnItemClickListener {
			/**
			 * The position is checked against mListItems before the row is used. The id and title
			 * come from the row's own TextViews (q_idText holds the id) rather than from the list.
			 * Rows without those views, such as grid rows, are ignored.
			 */
			public void onItemClick( AdapterView< ? > arg0,View arg1,int position,long lon ) {
				if(mListItems!=null&&position<mListItems.size()){
					TextView nameText=(TextView)arg1.findViewById(R.id.nameText);
					TextView q_idText=(TextView)arg1.findViewById(R.id.q_idText);
					if(q_idText==null||nameText==null){
						return;
					} else {
						String q_id=(String)q_idText.getText();
						String nameTitle=nameText.getText().toString();
						Intent intent=new Intent(managementCenter.this,managementCenterView.class);
						intent.putExtra("nameTitle", nameTitle);
						intent.putExtra("q_id", q_id);
						startActivity(intent);
					}
				} 
			}
		}
		
	// 获取下一级列表
		public class GetSecondList extends AsyncTask<String, String, LinkedList<Map<String, Object>>> {
			/**
			 * Expects params in the order URL, Q_ID and display name. An empty child list is
			 * returned as is, so the caller can tell that nothing was found. Otherwise the shared
			 * list is replaced and returned; if an exception escapes, the previous mListItems
			 * comes back instead.
			 */
			@Override
			protected LinkedList<Map<String, Object>> doInBackground(String... params) {
				try {
					LinkedList<Map<String, Object>> next = getNextArray(params[0],params[1]);
					// Kept in a field because onPostExecute uses it for the title.
					temp_name=params[2].toString();
					// An empty group keeps the list the grid's adapter shows.
					if (next.size() == 0) return next;
					mListItems = next;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return mListItems;
			}

			@Override
			protected void onPostExecute(LinkedList<Map<String, Object>> result) {
				
				// No children: only the back buttons swap, and the grid stays on screen with its
				// old items, so a second back press rebuilds the top level.
				if(result.size()==0){
					
					btnbacktomain.setVisibility(View.GONE);
					btnback.setVisibility(View.VISIBLE);
				}else{
					searchButton.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.GONE);
					btnback.setVisibility(View.VISIBLE);
					parent_sort="";
					// When showing search results, the views and title are left as they are even
					// though mListItems has just been replaced.
					if (!isFromMain) {
						// The title drops everything from the first "(", for example "Sales(12)"
						// becomes "Sales".
						if(temp_name.contains("(")){
							mTitleText.setText(temp_name.substring(0,temp_name.indexOf("(")));
						}else{
							mTitleText.setText(temp_name);
						}
						mlistview_home.setVisibility(View.GONE);
						mlistview.setVisibility(View.VISIBLE);
						adapter = new MyListAdapter(managementCenter.this);
						mlistview.setAdapter(adapter);
					}
				super.onPostExecute(result);
			}
			}
			
		}
		//获取列表
		private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
			/**
			 * A null result means no network, and onPostExecute shows the connection-failed text.
			 * If parsing throws, the previous mListItems is returned instead, which is still null
			 * on a first failed run.
			 */
			@Override
			protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
				try {
					if(EventReceiver.isNetworkUnavailable()){
						return null;
					}
					//解析JSON
					mListItems =getJSONArray(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return mListItems;
			}

			@Override
			protected void onPostExecute(LinkedList<Map<String, Object>> result) {
				// Stops the spinner and hides the loading layout before choosing between the empty
				// panel and the grid.
				anim.stop();
				layout.setVisibility(View.GONE);				
				mTitleText.setText(R.string.management_center);
				
				try{

					if(result==null){
					datanull.setVisibility(View.VISIBLE);
					textnull.setText(getString(R.string.connection_failed));
					}else{
						// Reads the shared field rather than result; on success both refer to the
						// same list.
						if(mListItems.size() == 0){
							datanull.setVisibility(View.VISIBLE);
							mlistview.setVisibility(View.GONE);
							textnull.setText(getString(R.string.nomanagerdata));
						}else{
									mlistview_home.setVisibility(View.VISIBLE);
									mlistview.setVisibility(View.GONE);
									// A new grid adapter is built on each fetch; it reads
									// mListItems directly instead of keeping its own copy.
									myHomeAdapter = new MyHomeAdapter(getApplicationContext());
									mlistview_home.setAdapter(myHomeAdapter);
								}
						}
				}catch(Exception e){
					e.printStackTrace();
				}
				super.onPostExecute(result);
				}


		}
		
		
		
		/**
		 * Packs mListItems into rows of three cells; row r shows items 3r, 3r+1 and 3r+2 when they
		 * exist. Tapping a cell starts GetSecondList for that item.
		 */
		class MyHomeAdapter extends BaseAdapter {
			private LayoutInflater li = getLayoutInflater();
			
			public MyHomeAdapter(Context context) {
				li = LayoutInflater.from(context);
			}


			// 每行显示三项
			public int getCount() {
				
				// The row count is the item count divided by three, rounded up. For example, 0
				// items give 0 rows, 2 give 1, 6 give 2 and 7 give 3.
				return (mListItems.size() > 0 && mListItems.size() < 3) ?
							1 : ((mListItems.size() % 3) == 0 ?
							mListItems.size() / 3 : mListItems.size() / 3 + 1);

			}
			public Object getItem(int position) {
				return mListItems.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			/**
			 * Recycled rows keep their ViewHolder in the view tag, so the twelve lookups run only
			 * when a row is first inflated.
			 */
			public View getView(int position, View contentView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				if (contentView == null) {
					contentView = li.inflate(R.layout.managetment_cell, null);
					viewHolder = new ViewHolder();
					viewHolder.ll1 = (LinearLayout) contentView.findViewById(R.id.ll1);
					viewHolder.ll2 = (LinearLayout) contentView.findViewById(R.id.ll2);
					viewHolder.ll3 = (LinearLayout) contentView.findViewById(R.id.ll3);
					
					viewHolder.iv1 = (ImageView) contentView.findViewById(R.id.ItemImage1);
					viewHolder.iv2 = (ImageView) contentView.findViewById(R.id.ItemImage2);
					viewHolder.iv3 = (ImageView) contentView.findViewById(R.id.ItemImage3);
					
					viewHolder.title1 = (TextView) contentView.findViewById(R.id.nameText1);
					viewHolder.title2 = (TextView) contentView.findViewById(R.id.nameText2);
					viewHolder.title3 = (TextView) contentView.findViewById(R.id.nameText3);
					
					viewHolder.tv1 = (TextView) contentView.findViewById(R.id.q_idText1);
					viewHolder.tv2 = (TextView) contentView.findViewById(R.id.q_idText2);
					viewHolder.tv3 = (TextView) contentView.findViewById(R.id.q_idText3);
					contentView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder) contentView.getTag();
				}
				// Each cell is filled only if its index exists. With 7 items, row 2 holds index 6
				// in the first cell only.
				if(position*3 < mListItems.size()){
					viewHolder.ll1.setVisibility(View.VISIBLE);
					final String name_text1 = mListItems.get(position*3).get("name").toString();
					final String q_id1 = mListItems.get(position*3).get("q_id").toString();
					viewHolder.title1.setText(name_text1);
					viewHolder.tv1.setText(q_id1);
					viewHolder.ll1.setTag(position*3);
					// Only the text before "(" is matched against the icon names; a name with no
					// "(" passes an empty string.
					String name1 = "";
					if(name_text1.contains("(")){
						name1 = name_text1.substring(0, name_text1.indexOf("("));
					}
					getIcon(name1, viewHolder.iv1);
					viewHolder.ll1.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	// The id and name are captured as finals when the row is bound, so the
				        	// click uses the values of the item shown at that moment.
				        	new GetSecondList().execute(new String[] {OaUrl+weburl, q_id1, name_text1});
				        }
				    }); 
				}
				if(position*3 + 1 < mListItems.size()){
					viewHolder.ll2.setVisibility(View.VISIBLE);
					final String name_text2 = mListItems.get(position*3+1).get("name").toString();
					final String q_id2 = mListItems.get(position*3+1).get("q_id").toString();
					viewHolder.title2.setText(name_text2);
					viewHolder.tv2.setText(q_id2);
					viewHolder.ll2.setTag(position*3+1);

					String name2 = "";
					if(name_text2.contains("(")){
						name2 = name_text2.substring(0, name_text2.indexOf("("));
					}
					getIcon(name2, viewHolder.iv2);
					viewHolder.ll2.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	new GetSecondList().execute(new String[] {OaUrl+weburl, q_id2, name_text2});
				        }
				    }); 
				}
				if(position*3 + 2 < mListItems.size()){
					viewHolder.ll3.setVisibility(View.VISIBLE);
					final String name_text3 = mListItems.get(position*3+2).get("name").toString();
					final String q_id3 = mListItems.get(position*3+2).get("q_id").toString();
					viewHolder.title3.setText(name_text3);
					viewHolder.tv3.setText(q_id3);
					viewHolder.ll3.setTag(position*3+2);
					String name3 = "";
					if(name_text3.contains("(")){
						name3 = name_text3.substring(0, name_text3.indexOf("("));
					}
					
					getIcon(name3, viewHolder.iv3);
					viewHolder.ll3.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	new GetSecondList().execute(new String[] {OaUrl+weburl, q_id3, name_text3});
				        }
				    }); 
				}

				
				return contentView;
			}
			
			/**
			 * Picks the icon by comparing the name with nine localized category names in order. A
			 * null name or any other name gets the default icon.
			 */
			public void getIcon(String name, ImageView filetype){
				if(name != null && name.equals(getString(R.string.managecenter_home))){
					filetype.setBackgroundResource(R.drawable.managecenter_home);
				}else if(name != null && name.equals(getString(R.string.managecenter_financial_affairs))){
					filetype.setBackgroundResource(R.drawable.managecenter_financial_affairs);
				}else if(name != null && name.equals(getString(R.string.managecenter_administration))){
					filetype.setBackgroundResource(R.drawable.managecenter_administration);
				}else if(name != null && name.equals(getString(R.string.managecenter_human_resources))){
					filetype.setBackgroundResource(R.drawable.managecenter_human_resources);
				}else if(name != null && name.equals(getString(R.string.managecenter_sales))){
					filetype.setBackgroundResource(R.drawable.managecenter_sales);
				}else if(name != null && name.equals(getString(R.string.managecenter_purchase))){
					filetype.setBackgroundResource(R.drawable.managecenter_purchase);
				}else if(name != null && name.equals(getString(R.string.managecenter_stock))){
					filetype.setBackgroundResource(R.drawable.managecenter_stock);
				}else if(name != null && name.equals(getString(R.string.managecenter_production))){
					filetype.setBackgroundResource(R.drawable.managecenter_production);
				}else if(name != null && name.equals(getString(R.string.managecenter_knowledge))){
					filetype.setBackgroundResource(R.drawable.managecenter_knowledge);
				}else{
					filetype.setBackgroundResource(R.drawable.managecenter_default);
				}
			}
			
			/**
			 * Holds the three cells' containers, titles, hidden id views and icons for one grid
			 * row.
			 */
			class ViewHolder{
				LinearLayout ll1;
				LinearLayout ll2;
				LinearLayout ll3;
				
				TextView title1;
				TextView title2;
				TextView title3;
				
				TextView tv1;
				TextView tv2;
				TextView tv3;
				
				ImageView iv1;
				ImageView iv2;
				ImageView iv3;
			}
		}
		
		
		/**
		 * Shows one row per item of mListItems, in list order, for sub-categories and search
		 * results. The row's q_idText is what ClickEvent reads to open the detail screen.
		 */
		public class MyListAdapter extends BaseAdapter {
			private LayoutInflater inflater;
			public MyListAdapter(Context context) {
				inflater=LayoutInflater.from(context);
			}

			public int getCount() {
				return mListItems.size();
			}

			public Object getItem(int position) {
				return mListItems.get( position);
			}

			public long getItemId(int position) {
			
				return position;
			}

			/**
			 * Inflates a fresh row on every call and never reuses convertView. The background
			 * depends on whether the saved theme is the black one.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				View layout = inflater.inflate(R.layout.managementcenter_file_item,
						null);
				if(theme == R.style.AppTheme_Black){
					layout.setBackgroundResource(R.drawable.item_background2);
				}else {
					layout.setBackgroundResource(R.drawable.item_background1);
				}
				//获得子项中文本的标签
				TextView nameText =(TextView)layout.findViewById(R.id.nameText);
				TextView q_idText =(TextView)layout.findViewById(R.id.q_idText);
				
				nameText.setText((String)mListItems.get(position).get("name"));
				q_idText.setText((String)mListItems.get(position).get("q_id"));
				
				return layout;
			}
		}
		
		/**
		 * Only RESULT_OK is handled, so a cancelled search leaves the current list and buttons
		 * unchanged.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch(resultCode)
			{
				case RESULT_OK:
				{
					// The search screen must return an ArrayList of maps under the "result" extra.
					// It is copied into a new LinkedList that replaces the shared list.
					ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) data.getExtras().get("result");
					mListItems = new LinkedList<Map<String, Object>>(result);
					mTitleText.setText(R.string.search_result);
					searchButton.setVisibility(View.GONE);
					// An empty result only shows the empty panel and leaves isFromMain and the
					// list views unchanged.
					if (mListItems.size() == 0) {
						datanull.setVisibility(View.VISIBLE);
					}
					else {
						// Marks the list as search results, so a later GetSecondList leaves the
						// flat list alone until BackToRoot clears the flag.
						isFromMain = true;
						mlistview.setVisibility(View.VISIBLE);
						mlistview_home.setVisibility(View.GONE);
						datanull.setVisibility(View.GONE);
						adapter = new MyListAdapter(this);
						adapter.notifyDataSetChanged();
						mlistview.setAdapter(adapter);
					}
					btnbacktomain.setVisibility(View.GONE);
					btnback.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		
}
