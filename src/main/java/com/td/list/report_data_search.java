/*
 * Searches report records on the server at the stored OaUrl as the user types, lists the matches,
 * and opens a detail screen for a tapped row. onCreate reads the base URL and session from the
 * "login" preferences, and the column and project IDs from the launching intent. Each text change
 * starts a SearchAsync, whose worker thread calls getReportList to POST the query and turn the
 * JSON array reply into maps. The results live in the static mListItems, which MyListAdapter reads
 * directly. Each row's TextViews also hold the record fields, which ClickEvent reads back to build
 * the detail request.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.view.report_details_view;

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

public class report_data_search extends BaseActivity {

	private EditText keyword_edit;
	private ArrayList<Map<String, Object>> mChoosedItems;
	private ListView mListView;
	/**
	 * Static, so it is shared by every instance of this activity. It stays null until a search
	 * first stores a result, and the adapter reads it on every call instead of keeping its own
	 * copy.
	 */
	private static ArrayList<Map<String, Object>> mListItems;
	private Button btnBack;
	private SharedPreferences Shared;
	private String OaUrl;
	private String weburl,Psession;
	private String path;
	/**
	 * Lowercased current keyword; each SearchAsync compares its own captured text against this to
	 * tell whether it is still the latest search.
	 */
	private String searchtext="";
	private MyListAdapter    adapter  = null;
	/**
	 * Shared slot that getView and onItemClick both overwrite, so it only ever points at the row
	 * handled most recently.
	 */
	private ViewHolder holder=null;
	private LinearLayout datanull;
	private ProgressDialog mpDialog;
	private EditText editname;
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private String parentid;
	private int theme;
	private String Q_ID;
	String titlename;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_data_search);
		Shared = getSharedPreferences("login", 0);
		
		theme = PreferenceHelper.getTheme(this);
		keyword_edit=(EditText)findViewById(R.id.edit_report);
		datanull=(LinearLayout)findViewById(R.id.datanull);
		editname =(EditText)findViewById(R.id.editname);
		mListView=(ListView)findViewById(R.id.reportlist);
		layout=(LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif=(ImageView) findViewById(R.id.imageView2);
		anim=new AnimationDrawable();
		mChoosedItems= new ArrayList<Map<String,Object>>();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intent=getIntent();
		//层级标题
		titlename=intent.getStringExtra("titlename");
		//栏目表唯一ID
		Q_ID=intent.getStringExtra("Q_ID");
		//项目表唯一ID
		parentid=intent.getStringExtra("parentid");

		weburl = getString(R.string.url_report_shop_list); // 获得网络路径
		// path is fixed here, so ClickEvent later reassigning weburl to the detail URL does not
		// change the address used by later searches.
		path = OaUrl + weburl;

		keyword_edit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//根据edittext中的内容向服务器重新搜索listview中的数据
				searchtext = s.toString().toLowerCase();
				// Every keystroke starts a new search task, and nothing cancels the earlier ones.
				// Only a task whose search text is still the current one updates the list.
				mChoosedItems.clear();
				new SearchAsync().execute();

				anim=new AnimationDrawable();
				layout.setVisibility(View.VISIBLE);
				// The ImageView's background must be an animation-list drawable for this cast to
				// work. Calling stop() first makes start() replay from the first frame, since
				// start() does nothing while the animation is already running.
				Drawable drawable = loadinggif.getBackground();    
				anim = (AnimationDrawable)drawable;
				anim.stop();
				anim.start();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mListView.setOnItemClickListener(new ClickEvent());
		
	}

	
	/**
	 * Fetches on a worker thread and applies the result on the UI thread. Several of these can run
	 * at once, one per keystroke.
	 */
	private class SearchAsync extends AsyncTask<Void,Void, ArrayList<Map<String, Object>>>{

		/**
		 * Initialised when the task is constructed on the UI thread, so it freezes the keyword
		 * typed at that moment. It serves both as the request text and as the staleness check.
		 */
		private final String text = searchtext;

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// Runs on a worker thread and only builds a new list; onPostExecute stores it in
				// the static list that the adapter reads. If this throws, mListItems keeps its
				// previous contents and that old list is shown.
				return getReportList(path, text);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return null;
		}
		
		protected void onPostExecute(ArrayList<Map<String, Object>> result) 
		{
			// Example: typing "a" then "ab" starts two tasks; if the "a" task finishes last, "a"
			// differs from searchtext "ab" and it returns here. A stale task also leaves the
			// loading layout visible, since only the latest task hides it.
			if (!text.equals(searchtext)) {
				return;
			}
			// getReportList catches its own request errors, so null only arrives when something
			// outside that try throws, for instance new HttpPost rejecting path. In that case the
			// previous mListItems is kept.
			if (result != null) {
				mListItems = result;
			}
			result = mListItems;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			anim.stop();
			layout.setVisibility(View.GONE);
			int size = 0;
			try 
			{
				// Still null here only when no search has ever stored a list, because the
				// assignment above never clears mListItems.
				if (result == null) 
				{
					mListView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					keyword_edit.setFocusable(true);
					keyword_edit.setFocusableInTouchMode(true);
					keyword_edit.requestFocus();
				}
				else
				{
					// An empty list, which includes a non-200 reply or a failure before the first
					// record, shows the datanull layout instead of the list.
					size = mListItems.size();
					if(size==0)
					{
						mListView.setVisibility(View.GONE);
						datanull.setVisibility(View.VISIBLE);
						keyword_edit.setFocusable(true);
						keyword_edit.setFocusableInTouchMode(true);
						keyword_edit.requestFocus();
					}
					else if(size<10)
					{
						mListView.setVisibility(View.VISIBLE);
						datanull.setVisibility(View.GONE);
						// Every non-empty result gets a fresh adapter over the static list,
						// regardless of size.
						adapter = new MyListAdapter(report_data_search.this);
						mListView.setAdapter(adapter);
						keyword_edit.setFocusable(true);
						keyword_edit.setFocusableInTouchMode(true);
						keyword_edit.requestFocus();
					}
					else
					{			
						mListView.setVisibility(View.VISIBLE);
						datanull.setVisibility(View.GONE);
						adapter = new MyListAdapter(report_data_search.this);
						mListView.setAdapter(adapter);
						keyword_edit.setFocusable(true);
						keyword_edit.setFocusableInTouchMode(true);
						keyword_edit.requestFocus();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Posts the search form and returns one map per JSON object, keyed by lowercase or original
	 * field names that getView expects. Request and parse errors are caught inside, so the caller
	 * receives whatever was parsed before the failure.
	 */
	public ArrayList<Map<String, Object>> getReportList
	(String path, String Key_Word) throws Exception {
		
		
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);

		List<NameValuePair> params = new ArrayList<NameValuePair>();// 把请求参数封装成为一个List对象

		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("ATYPE","getReportRecord"));
		params.add(new BasicNameValuePair("Q_ID",Q_ID));
		params.add(new BasicNameValuePair("parentid",parentid));
		// searchtext was already lowercased, so the server receives lowercased, trimmed text: "
		// Sales " becomes "sales".
		params.add(new BasicNameValuePair("searchName",Key_Word.trim()));
		params.add(new BasicNameValuePair("A", "loadList"));


		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);// 把与服务器连接的参数封装在HttpEntity中

			NewsContentRequest.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);

			StringBuilder builder = new StringBuilder();

			// Any other status skips parsing and returns the empty list.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));

				// Lines are joined without separators, which is harmless for JSON but would merge
				// text across line breaks inside string values.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader

						.readLine()) {
					builder.append(s);

				}

				String result = builder.toString();
				// The reply must be a top-level JSON array; an object or HTML error page throws
				// here and yields an empty list.
				JSONArray array = new JSONArray(result);// 讲JSON转换为Array，注意：是Array，会包含花括号和方括号，方括号中包括的是花括号格式的数据
				
				int len = array.length();

				for (int i = 0; i < len; i++) {
					JSONObject obj = array.getJSONObject(i);// 取出第i个JSONObject对象

					// getString throws when a key is missing, which ends the loop at the catch
					// below. Example: if the third object lacks "memo", only the first two maps
					// are returned.
					String q_id = obj.getString("Q_ID");// 得到键为Q_ID的值
					String writetime= obj.getString("writetime");
					String organid=obj.getString("organid");
					String userid=obj.getString("userid");
					String sess_organid=obj.getString("sess_organid");
					String sess_userid=obj.getString("sess_userid");
					String title= obj.getString("title");
					String memo= obj.getString("memo");
					String checkRead=obj.getString("checkRead");
					String tabid=obj.getString("tabid");
					String webtitle=obj.getString("webtitle");
					// This local shadows the field of the same name; the field was already sent as
					// the request's parentid.
					String parentid=obj.getString("parentid");
					String username=obj.getString("username");
					
					
					Map<String, Object> map = new HashMap<String, Object>();
					// Q_ID is stored under "q_id", the key getView reads.
					map.put("q_id", q_id);
					map.put("writetime", writetime);
					map.put("organid", organid);
					map.put("userid", userid);
					map.put("title", title);
					map.put("memo", memo);
					map.put("checkRead", checkRead);
					map.put("parentid",parentid);
					map.put("tabid", tabid);
					map.put("webtitle", webtitle);
					map.put("sess_userid", sess_userid);
					map.put("sess_organid", sess_organid);
					map.put("username", username);
					list.add(map);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return list;
	}

	/**
	 * Returns true for every key code, so this activity consumes all key-down events it receives.
	 * Only the first, non-repeated Back press finishes it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}


	/**
	 * Binds each record map in mListItems to a report_record_item row; because it reads the static
	 * list live, notifyDataSetChanged after a reassignment shows the new list.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context parent) {
			inflater = LayoutInflater.from(parent);
		}

		/**
		 * 根据数据源list返回项目的个数
		 */
		@Override
		public int getCount() {
			return mListItems.size();

		}

		/**
		 * getItem用来获得指定位置的项
		 */
		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		/**
		 * getItemId获得指定行或列的数据id
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * getView返回相应指定位置的View，在这处引用这个新闻列的样式
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row already carries its ViewHolder in its tag and its theme background,
			// so both are set only when inflating.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.report_record_item, null);
				if(theme == R.style.AppTheme_Black){
					convertView.setBackgroundResource(R.drawable.item_background2);
				}else{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}

				holder = new ViewHolder();

				holder.sess_organid= (TextView) convertView.findViewById(R.id.sess_organid);
				holder.sess_userid= (TextView) convertView.findViewById(R.id.sess_userid);
				holder.userid= (TextView) convertView.findViewById(R.id.userid);
				holder.webtitle= (TextView) convertView.findViewById(R.id.webtitle);
				holder.title = (TextView) convertView.findViewById(R.id.titletext);
				holder.q_idText = (TextView) convertView.findViewById(R.id.q_idText);
				holder.name = (TextView) convertView.findViewById(R.id.nametext);
				holder.time = (TextView) convertView.findViewById(R.id.timetext);
				holder.parent_id = (TextView) convertView.findViewById(R.id.parentid);
				holder.tabid= (TextView) convertView.findViewById(R.id.tabid);
				holder.organid= (TextView) convertView.findViewById(R.id.organid);
				holder.checkRead= (TextView) convertView.findViewById(R.id.checkread);
				holder.checkEdit= (TextView) convertView.findViewById(R.id.checkedit);
				holder.checkDelete= (TextView) convertView.findViewById(R.id.checkdelete);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			// Hidden-looking IDs, users and organisations are written into the row too, because
			// ClickEvent reads them back from these TextViews.
			holder.webtitle.setText((String) mListItems.get(position).get("webtitle"));
			holder.sess_organid.setText((String) mListItems.get(position).get("sess_organid"));
			holder.sess_userid.setText((String) mListItems.get(position).get("sess_userid"));
			holder.userid.setText((String) mListItems.get(position).get("userid"));
			holder.title.setText((String) mListItems.get(position).get("title"));
			holder.q_idText.setText((String) mListItems.get(position).get("q_id"));
			holder.time.setText((String) mListItems.get(position).get("writetime"));
			holder.parent_id.setText((String) mListItems.get(position).get("parentid"));
			holder.tabid.setText((String) mListItems.get(position).get("tabid"));
			holder.organid.setText((String) mListItems.get(position).get("organid"));

				holder.checkRead.setText((String) mListItems.get(position).get("checkRead"));
				holder.checkEdit.setText((String) mListItems.get(position).get("checkEdit"));
				holder.checkDelete.setText((String) mListItems.get(position).get("checkDelete"));

			// Example: username "A" and writetime "T" produce "A   <build_time text>   T", three
			// spaces on each side of the label.
			holder.name.setText( (String) mListItems.get(position)
					.get("username")
					+"   "+getString(R.string.build_time)+
					"   "+(String) mListItems.get(position).get("writetime"));


			return convertView;

		}

	}

	/**
	 * Caches a row's TextViews so getView and onItemClick avoid repeated findViewById calls; it is
	 * stored as the row view's tag.
	 */
	public final class ViewHolder {

		public TextView title;
		public TextView name;
		public TextView time;
		public TextView q_idText;
		public TextView checkRead;
		public TextView checkEdit;
		public TextView checkDelete;
		public TextView parent_id;
		public TextView tabid;
		public TextView organid;
		public TextView sess_userid,sess_organid,userid,webtitle;
	}


	/**
	 * Opens report_details_view for the tapped row, passing a prebuilt detail URL and the row's
	 * permission and author fields.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// Values come from the tapped row's TextViews as bound by getView, not from
			// mListItems, so they match what that row displayed.
			holder = (ViewHolder) view.getTag();
			String sess_organid= (String) holder.sess_organid.getText();
			String sess_userid= (String) holder.sess_userid.getText();
			String q_id=(String) holder.q_idText.getText();
			String organid=(String) holder.organid.getText();
			String userid=(String) holder.userid.getText();
			String tabid= (String) holder.tabid.getText();
			String checkDelete = (String)holder.checkDelete.getText();
			String checkEdit = (String)holder.checkEdit.getText();
			String checkRead = (String)holder.checkRead.getText();
			String writetime = (String)holder.time.getText();

			Intent intent = new Intent(report_data_search.this,report_details_view.class);

			//给url赋值
			weburl = getString(R.string.url_report_shop_list_detail); //获得网络路径
			// Overwrites the weburl field with the detail path; the query values are appended
			// exactly as read from the row.
			String url2 = OaUrl+weburl
					+ "?P="+ Psession
					+ "&ATYPE="	+ "getReportDetail"
					+ "&A=" + "loadList"
					+ "&repid="	+ q_id
					+ "&tabid="	+ tabid
					+ "&writetime="	+ writetime
					+ "&checkRead="	+ checkRead
					+ "&userid="+userid;
			// These fields travel as a Bundle nested under the extra key "bundle", while url,
			// isDetail and title are top-level extras.
			Bundle bundle=new Bundle();
			intent.putExtra("url", url2);	//URL
			intent.putExtra("isDetail", true);
			intent.putExtra("title",titlename);	//标题
			bundle.putString("repid",q_id);
			bundle.putString("writetime", writetime); 		//编写时间
			bundle.putString("organid", organid); 			//本机按钮权限中组织机构
			bundle.putString("userid", userid); 				//本机按钮权限中用户
			// writeorgan and writer take the session organisation and user fields, while organid
			// and userid carry the record's own.
			bundle.putString("writeorgan", sess_organid);	//编写人组织机构
			bundle.putString("writer",sess_userid);		//编写人
			bundle.putString("checkDelete", checkDelete); 	//删除权限
			bundle.putString("checkEdit", checkEdit); 		//编写权限
			bundle.putString("checkRead", checkRead); 		//阅读权限
			intent.putExtra("bundle", bundle);
			startActivity(intent);

		}

	}

}
