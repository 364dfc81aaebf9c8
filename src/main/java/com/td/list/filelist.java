/*
 * Shows a server's file folders as a list inside a fragment, lets the user open subfolders or
 * files, go back up, and share a folder with people picked on another screen. Getlist loads the
 * root listing and GetFolderArray loads one folder's contents. Both run their network call in the
 * background and then replace the static mListItems, which MyListAdapter reads each time it draws
 * a row. Before GetFolderArray starts, q_id must hold the folder to load, and each folder reply
 * overwrites now_sort and parent_sort, which OnBack and the button toggling rely on. Sharing runs
 * long click, confirm dialog, picker activity (request 100), onActivityResult and then the share
 * task, with sid and urlList passed between these steps through fields.
 */
package com.td.list;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.EventReceiver;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.view.ShareFileChoicPeopleView;
import com.td.view.fileview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment that is its own click, item click and long click listener, so a single onClick
 * dispatches the two host buttons by view id.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class filelist extends Fragment implements OnItemClickListener,
		OnClickListener,OnItemLongClickListener {
	/**
	 * Host-owned navigation buttons; the code shows btnbacktomain at the root and btnback inside a
	 * subfolder, and onKeyDown uses which one is visible to decide what Back does.
	 */
	private final Button btnback;
	private final Button btnbacktomain;
	private LinearLayout layout;
	private ImageView loadinggif;
	private LinearLayout datanull;
	private TextView textnull;
	private Activity activity;
	private Context context;
	private ListView mlistview;
	/**
	 * Static, so every instance shares the list; it stays null until the first load delivers a
	 * result, which is why onItemClick checks for null.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	private AnimationDrawable anim;
	/**
	 * Id of the folder GetFolderArray will load; it is set on the UI thread (row click or OnBack)
	 * just before execute and read in doInBackground.
	 */
	private String q_id;
	/**
	 * Both start at "0", the root; getFolderArray overwrites them with each item it parses, so
	 * after a reply they hold the last item's values, and an empty reply leaves them unchanged.
	 */
	private String now_sort = "0";
	private String parent_sort = "0";
	private String weburl;
	private String Psession;
	private String OaUrl;
	private float density;
	/**
	 * Passed as the third argument of getDataList when the root listing is fetched.
	 */
	private final String type;
	private HttpRequest httprequest;
	private ArrayList<Map<String, Object>> urlList;
	private String sid;
	/**
	 * Picker result; urlList holds the same list viewed as maps, from which joinUserIds reads
	 * "user_id".
	 */
	private ArrayList<? extends Parcelable> choosed;
	private SharedPreferences Shared;
	/**
	 * Compared with R.style.AppTheme_Black in getView to choose the row background.
	 */
	private int theme;

	/**
	 * For the system, which re-creates the fragment after a rotation or a restart; the host's
	 * onCreate replaces it at once with one that holds its buttons.
	 */
	public filelist() {
		this.btnback = null;
		this.btnbacktomain = null;
		this.type = null;
	}

	/**
	 * Both buttons are dereferenced here, so this constructor needs non-null buttons.
	 */
	public filelist(String type, Button btnBacktomain, Button btnBack) {
		super();
		this.btnback = btnBack;
		this.btnbacktomain = btnBacktomain;
		this.type = type;
		btnback.setOnClickListener(this);
		btnbacktomain.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		context = activity;
		// Server base address and session come from the "login" preferences, both defaulting to
		// ""; Psession is sent as parameter P on each request.
		httprequest = new HttpRequest();
		Shared = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = getString(R.string.url_file_folder);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// These lookups go through the activity, which finds the fragment's views because
		// onCreateView has already attached them by this callback.
		layout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) activity.findViewById(R.id.imageView2);
		anim = new AnimationDrawable();

		loadinggif.setVisibility(View.VISIBLE);
		textnull = (TextView) activity.findViewById(R.id.textnull);
		datanull = (LinearLayout) activity.findViewById(R.id.datanull);

		mlistview = (ListView) activity.findViewById(R.id.filelist);

		// The loader's background must be an AnimationDrawable or this cast throws; stop before
		// start makes start run the animation again, since start does nothing while an animation
		// is already running.
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		// 开线程加载根目录数据
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		// Used by showtoast to turn 50 dp into pixels, for example density 2.0 gives a 100 px
		// offset.
		density = getResources().getDisplayMetrics().density;
		mlistview.setOnItemClickListener(this);
		mlistview.setOnItemLongClickListener(this);
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		theme = PreferenceHelper.getTheme(activity.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, and onActivityCreated finds its child views by id afterwards.
		return inflater.inflate(R.layout.filelist, null);
	}

	// 文件列表点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// File type and id come from the hidden TextViews the adapter filled for this row, while
		// is_file is read from mListItems at the same position.
		TextView file_typeText = (TextView) view
				.findViewById(R.id.filetypeText);
		TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
		q_id = (String) q_idText.getText();

		// Example: a "folder" row whose is_file is 0 shows the empty folder toast, and is_file 3
		// loads that folder using the q_id just read; any other type opens fileview with q_id as
		// an extra.
		if (((String) file_typeText.getText()).equals("folder")) {
			// 列表无数据时不做处理
			if (mListItems == null || mListItems.size() <= 0) {
			} else {
				// 判断文件夹是否有数据，无数据给予提示，不打开
				if (Integer.valueOf(mListItems.get(position).get("is_file")
						.toString()) == 0) {
					showtoast();
				} else {
					new GetFolderArray().execute();
				}
			}
		} else {
			Intent intent = new Intent(context, fileview.class);
			intent.putExtra("q_id", q_id);
			startActivity(intent);
		}
	}

	// 拿到json文件中的数据，将其添加到list中
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		// Blocking network call, so it is only run from Getlist.doInBackground; each array element
		// must have all seven keys or a JSONException ends the whole parse.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		// 连接网址
		String result = httprequest.getDataList(path, Psession, type, null);
		// Array order is kept, so rows appear in the order the server sent them; is_file is stored
		// as an Integer and the other values as Strings.
		JSONArray newsArray = new JSONArray(result);
		int length = newsArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = newsArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String file_type = item.getString("file_type");
			String name = item.getString("name");
			String send_time = item.getString("send_time");
			String file_ext = item.getString("file_ext");
			int is_file = item.getInt("is_file");
			String has_attachment = item.getString("has_attachment");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("file_type", file_type);
			map.put("name", name);
			map.put("send_time", send_time);
			map.put("file_ext", file_ext);
			map.put("is_file", is_file);
			map.put("has_attachment", has_attachment);
			list.add(map);
		}
		return list;
	}

	// 获取文件夹中的内容列表
	public LinkedList<Map<String, Object>> getFolderArray(String path,
			String id) throws Exception {
		// Posts P, ATYPE=getListContent and Q_ID as a UTF-8 form to the same URL used for the root
		// listing.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		// 设置要传递的参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getListContent"));
		params.add(new BasicNameValuePair("Q_ID", id));
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(NewsContentRequest);
			// Lines are joined with no separator, so the JSON is parsed from a single string.
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				// The literal NOMOREDATA reply returns the list already shown, so the caller
				// redisplays it instead of clearing the screen.
				if(result.equals("NOMOREDATA")){
					list = mListItems;
					return list;
				}else{
					JSONArray newsArray = new JSONArray(result);
					int length = newsArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = newsArray.getJSONObject(i);
						String q_id = item.getString("q_id");
						String file_type = item.getString("file_type");
						String name = item.getString("name");
						String send_time = item.getString("send_time");
						String file_ext = item.getString("file_ext");
						String has_attachment = item.getString("has_attachment");
						int is_file = item.getInt("is_file");
						// Overwritten on every item, so a folder's listing is expected to carry
						// the same now_sort and parent_sort on each entry.
						now_sort = item.getString("now_sort");
						parent_sort = item.getString("parent_sort");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("file_type", file_type);
						map.put("name", name);
						map.put("send_time", send_time);
						map.put("file_ext", file_ext);
						map.put("has_attachment", has_attachment);
						map.put("is_file", is_file);
						list.add(map);
					}
					return list;
				}
			}
		} catch (Exception e) {
			// Errors are only printed; a non-200 status or a failure before the first item returns
			// an empty list, and a failure midway returns the items parsed so far.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams; for
	 * example 2500 bytes are read as 1024, 1024 and 452.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// 创建一个Buffer字符串
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// 每次读取的字符串长度，如果为-1，代表全部读取完毕
		int len = 0;
		// 使用一个字节数组缓存
		byte[] buffer = new byte[1024];
		// 使用一个输入流从buffer里把数据读取出来
		while ((len = inputStream.read(buffer)) != -1) {
			// 用输出流往buffer里写数据
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		// 把输出流返回成字节数组
		return bout.toByteArray();
	}

	// 返回键的响应事件，返回到home
	public void OnBackToMain() {
		// Closes the host activity, which is what the main-menu button does.
		activity.finish();
	}

	// 返回键的相应事件，返回上一目录
	public void OnBack() {
		// 如果上一目录是0（根目录），执行Getlist()方法，重现阅览根目录的内容
		if (parent_sort.equals("0")) {
			// The task runs in the background, so the size check below reads mListItems as it is
			// now, before onPostExecute swaps in the new list.
			try {
				new Getlist().execute();
				btnback.setVisibility(View.GONE);
				btnbacktomain.setVisibility(View.VISIBLE);
				if (mListItems.size() == 0) {
					datanull.setVisibility(View.VISIBLE);
				} else {
					adapter = new MyListAdapter(context);
					mlistview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 如果上一目录不是根目录，执行GetFolderArray获得上一目录文件夹内容，并显示出来
		else {

			try {
				// The parent id becomes the folder to load, and the reply then sets the new
				// now_sort and parent_sort used by the next Back.
				q_id = parent_sort;
				new GetFolderArray().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mListItems.size() == 0) {
				datanull.setVisibility(View.VISIBLE);
			} else {
				adapter = new MyListAdapter(context);
				mlistview.setAdapter(adapter);
			}
		}
	}

	// 返回键事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first Back press is handled, not auto-repeats; it clicks whichever button is
		// visible, so at the root it finishes the activity and in a subfolder it goes up a level.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if(btnbacktomain.getVisibility() == View.VISIBLE){
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			flag = true;
		}
		// True tells the caller the Back press was consumed.
		return flag;
	}

	// 自定义信息框
	public void showtoast() {
		// Toast with a custom layout, pinned to the top at full width and offset by 50 dp scaled
		// with density.
		String folder_is_empty = getString(R.string.folder_is_empty);
		View toastRoot = activity.getLayoutInflater().inflate(R.layout.toast,
				null);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		tv.setTextColor(Color.WHITE);
		tv.setText(folder_is_empty);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
		toast.show();
	}

	// Home的文件管理点击事件，点击打开根目录
	public void BackToRoot(View view) {
		// Reloads the root listing and puts the button pair into its root state.
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnbacktomain: {
			OnBackToMain();
			break;
		}
		case R.id.btnback: {
			OnBack();
			break;
		}
		}
	}

	/**
	 * Reads the static mListItems directly rather than a copy, so a new adapter is set each time
	 * the list reference is replaced.
	 */
	public class MyListAdapter extends BaseAdapter { // 自定义Adapter

		private final LayoutInflater inflater; // 动态布局映射

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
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
			// A row's id is just its position.
			return arg0;
		}

		@SuppressWarnings("null")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no state carries
			// over from a recycled row.
			View view = this.inflater.inflate(R.layout.fileitem, null); // 获得ListView中的一项
			if(theme == R.style.AppTheme_Black){
				view.setBackgroundResource(R.drawable.item_background2);
			}else{
				view.setBackgroundResource(R.drawable.item_background1);
			}
			LinearLayout file_layout = (LinearLayout) view.findViewById(R.id.file_layout);
			LinearLayout file_layout1 = (LinearLayout) view.findViewById(R.id.file_layout1);
			// Folders use one name layout and files another; only the one that matches is shown.
			if("folder".equals(mListItems.get(position).get("file_type"))){
				file_layout.setVisibility(View.VISIBLE);
				file_layout1.setVisibility(View.GONE);
			} else {
				file_layout.setVisibility(View.GONE);
				file_layout1.setVisibility(View.VISIBLE);
			}
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			TextView nameText1 = (TextView) view.findViewById(R.id.nameText1);
			TextView file_typeText = (TextView) view
					.findViewById(R.id.filetypeText);
			TextView send_timeText = (TextView) view
					.findViewById(R.id.send_timeText);
			// Hidden fields carry the row's type and id so that onItemClick and onItemLongClick
			// can read them from the clicked view.
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView file_extText = (TextView) view
					.findViewById(R.id.fileextText);
			ImageView filetype = (ImageView) view.findViewById(R.id.imgfile);
			ImageView attach = (ImageView) view.findViewById(R.id.imgattach);
			String file_ext = (String) mListItems.get(position).get("file_ext");

			nameText.setText((String) mListItems.get(position).get("name"));
			nameText1.setText((String) mListItems.get(position).get("name"));
			file_typeText.setText((String) mListItems.get(position).get(
					"file_type"));
			send_timeText.setText((String) mListItems.get(position).get(
					"send_time"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			file_extText.setText(file_ext);
			String file_type = (String) file_typeText.getText();
			String has_attachment = (String) mListItems.get(position).get("has_attachment");
			// 根据扩展名设置文件图标
			if (file_ext.equals("") && file_type.equals("folder")) {
				filetype.setBackgroundResource(R.drawable.folder_64);
			} else if (file_ext.equals("doc") | file_ext.equals("docx")) {
				filetype.setBackgroundResource(R.drawable.file_word_64);

			} else if (file_ext.equals("xls") | file_ext.equals("xlsx")) {
				filetype.setBackgroundResource(R.drawable.file_excel_64);
			} else if (file_ext.equals("ppt") | file_ext.equals("pptx")) {
				filetype.setBackgroundResource(R.drawable.file_powerpoint_64);
			} else if (file_ext.equals("pdf")) {
				filetype.setBackgroundResource(R.drawable.file_pdf_64);
			} else if (file_ext.equals("jpg") | file_ext.equals("jpeg")| file_ext.equals("png")| file_ext.equals("gif")) {
				filetype.setBackgroundResource(R.drawable.file_image_64);
			}
			// The attachment mark is shown only for the string "1"; otherwise it keeps the
			// visibility set in the layout.
			if (has_attachment.equals("1")) {
				attach.setVisibility(View.VISIBLE);
				System.out.println(has_attachment);
			}
			return view; // 返回当前加载的布局
		}

	}

	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			// Starts from the current list, so if the request or parse throws, the old list is
			// returned and shown again.
			LinkedList<Map<String, Object>> list = mListItems;
			try {
				Boolean networkStatus = EventReceiver.isNetworkUnavailable();
				// Returning null here is what makes onPostExecute show the connection failed text.
				if (networkStatus) {
					return null;
				}
				// 获取根目录的内容列表
				list = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Runs on the UI thread: it stops the loader, then shows connection failed for null,
			// "no files" for an empty list, or a new adapter otherwise.
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				if (result == null) {
					datanull.setVisibility(View.VISIBLE);
					textnull.setText(getString(R.string.connection_failed));
				} else {
					mListItems = result;
					if (mListItems.size() == 0) {
						textnull.setText(getString(R.string.nofile));
						datanull.setVisibility(View.VISIBLE);
					} else {
						adapter = new MyListAdapter(activity
								.getApplicationContext());
						mlistview.setAdapter(adapter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	public class GetFolderArray extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// Stays null only if getFolderArray throws past its own catch.
			LinkedList<Map<String, Object>> folderArray = null;
			try {
				folderArray = getFolderArray(OaUrl + weburl, q_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return folderArray;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// An empty result leaves the current list and buttons unchanged.
			if (result.size() == 0) {

			} else {
				// Equal values, for example both "0", show the main button; otherwise, for example
				// now_sort "7" and parent_sort "3", btnback is shown so Back goes up to folder 3.
				if(now_sort.equals(parent_sort)){
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
				}else{
					btnback.setVisibility(View.VISIBLE);
					btnbacktomain.setVisibility(View.GONE);
				}
				mListItems = result;
				adapter = new MyListAdapter(context);
				mlistview.setAdapter(adapter);
			}
		}

	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
		TextView file_typeText = (TextView) view
				.findViewById(R.id.filetypeText);
		
		// Only folders can be shared; a folder whose is_file is 0 gets the empty folder toast
		// instead of the dialog.
		if (((String) file_typeText.getText()).equals("folder")) {
			if (mListItems != null && mListItems.size() > 0
					&& Integer.valueOf(mListItems.get(position).get("is_file")
							.toString()) == 0) {
				showtoast();
			} else {
				TextView q_idText = (TextView) view
						.findViewById(R.id.q_idText);
				// Saved for the share task, which sends it as S_ID once the picker returns.
				sid = (String) q_idText.getText();
				AlertDialog.Builder builder = new AlertDialog.Builder(context); // 得到Dialog对象
				builder.setIcon(null);
				builder.setTitle("提示");
				builder.setMessage("是否共享此文件夹");
				// 确认按钮响应事件
				builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							// 打开选择共享人员界面
							Intent in = new Intent(context,ShareFileChoicPeopleView.class);
							// Request code 100 is matched in onActivityResult, which also requires
							// result code 100.
							startActivityForResult(in, 100);
						}
					});
				// 取消按钮响应事件
				builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							di.dismiss();
						}
					});
				builder.create().show();
			}
		} else {
			Toast.makeText(context, "只可分享文件夹", Toast.LENGTH_SHORT).show();
		}
		
		// Returning true consumes the long press, so onItemClick is not also called for it.
		return true;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100 && resultCode == 100) {
			
			// The picker returns its selection under "mChoosedItems"; each element is used as a
			// map holding "user_id".
			choosed = data.getParcelableArrayListExtra("mChoosedItems");
			
			urlList = (ArrayList) choosed;
			new share().execute();
		}
	}
	
	private class share extends AsyncTask<Void, Void, String> {

		// 拼接所选人员的user_id，以逗号分隔
		public String joinUserIds (ArrayList<Map<String, Object>> urlList){
			// Example: maps with user_id 4, 9 and 12 give "4,9,12"; an empty list gives "", and a
			// map without the key adds the text "null".
			String result = "";
			for(int i = 0; i<urlList.size(); i++){
				Map<String, Object> map = (Map<String, Object>) urlList.get(i);
				result += map.get("user_id");
				if(i!=urlList.size()-1){
					result += ",";
				}
			}
			return result;
		}
		@Override
		protected String doInBackground(Void... params) {
			// Posts the share request with the saved folder id, the joined user ids and the
			// session as a UTF-8 form.
			String uriAPI = OaUrl + weburl;
			String result = "";
			HttpPost httpRequst = new HttpPost(uriAPI);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("SHARE", "on"));
			param.add(new BasicNameValuePair("S_ID", sid));
			param.add(new BasicNameValuePair("SHAREPERSONS", joinUserIds(urlList)));
			param.add(new BasicNameValuePair("A", "loadList"));
			param.add(new BasicNameValuePair("FTYPE", "personal"));
			param.add(new BasicNameValuePair("ATYPE", "refreshList"));
			param.add(new BasicNameValuePair("PERSON_FTYPE", "person"));
			param.add(new BasicNameValuePair("P",Psession));
			try {
				httpRequst
						.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequst);
				// On status 200 the body is returned; any other status returns "", and an
				// encoding, protocol or I/O error returns its message.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					result = EntityUtils.toString(httpEntity); 
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				result = e.getMessage().toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = e.getMessage().toString();
			} catch (IOException e) {
				e.printStackTrace();
				result = e.getMessage().toString();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The result is not used beyond the superclass call.
			super.onPostExecute(result);
		}
		
	}

}
