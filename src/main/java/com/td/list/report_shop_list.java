/*
 * Shows a drill-down list of shop reports, fetched from the OA server whose address and session
 * come from the "login" preferences. onCreate starts Getlist, which loads the top level through
 * HttpRequest and fills the static mListItems. MyListAdapter renders whatever mListItems holds and
 * writes each row's ids into hidden text views, which ClickEvent reads back. Tapping a leaf opens
 * report_shop_singleStatement; tapping a folder calls fetchFolderArray, which runs getFolderArray
 * on a worker thread and waits for it. firstClick tracks depth and parent_sort keeps the last
 * parsed parentid; Backs, BackToRoot and onKeyDown use both to climb back up.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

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
 * 门店报表列表
 */
public class report_shop_list extends BaseActivity {

	private LinearLayout layout;
	private ImageView loadinggif;
	private Button btn;
	private SharedPreferences Shared;
	private LinearLayout datanull;
	private AnimationDrawable anim;
	private String weburl;
	private String Psession;
	/**
	 * Overwritten for every parsed row in getJSONArray and getFolderArray, so it ends up holding
	 * the parentid of the last row of the latest list. Backs treats "0" as meaning the top level.
	 */
	private String parent_sort;
	/**
	 * Name of the first-level folder, which Backs restores as the title when it climbs back to
	 * that level.
	 */
	private String secondName;
	/**
	 * Static, so every instance of this activity shares it. The adapter reads it on each call, so
	 * every level change works by replacing this list and setting a new adapter.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private TextView textnull;
	private TextView mTitleText;
	private String OaUrl;
	private String userName;
	private Handler mHandler;
	/**
	 * Depth counter: 0 at the top level, 1 after the first folder tap, above 1 deeper down.
	 * getFolderArray reads it to decide whether rows keep rep_kid, and ClickEvent reads it to pick
	 * the ATYPE.
	 */
	private int firstClick = 0;
	private ListView mlistview;
	private MyListAdapter adapter;
	private Button btnbacktomain;
	private Button btnback;
	private Button searchButton;
	private float density; // 屏幕密度
	private int theme; // 切换主题用的
	private HttpRequest httprequest; // 提交数据请求
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httprequest = new HttpRequest();
		setContentView(R.layout.base_list);
		// OaUrl, Psession and username default to empty strings when the login preferences lack
		// them. Every request URL is OaUrl followed by url_report_shop_list.
		Shared = getSharedPreferences("login", 0);
		weburl = getString(R.string.url_report_shop_list);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		userName = Shared.getString("username", "");
		mTitleText = (TextView) findViewById(R.id.textView1);
		searchButton = (Button) findViewById(R.id.imageButton1);
		searchButton.setVisibility(View.VISIBLE);
		mTitleText.setText(R.string.reportshop);
		title = getIntent().getStringExtra("title");
		// The intent title replaces the default set just above; Getlist falls back to the default
		// again if the extra is empty.
		mTitleText.setText(title);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button) findViewById(R.id.btnbacktomain);
		btnback = (Button) findViewById(R.id.btnback);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		textnull = (TextView) findViewById(R.id.textnull);
		mlistview = (ListView) findViewById(R.id.filelist);

		Drawable background = loadinggif.getBackground();
		// The loading view's background must be an AnimationDrawable, otherwise this cast throws
		// and the activity fails to start.
		anim = (AnimationDrawable) background;

		// Calling stop before start restarts the animation from its first frame.
		anim.stop();
		anim.start();
		// Loads the top level off the main thread; the list stays empty until onPostExecute sets
		// the adapter.
		new Getlist().execute();

		DisplayMetrics metric = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(report_shop_list.this,
						report_shop_Search.class);
				intent.putExtra("isFromMain", true);
				startActivity(intent);
			}
		});
		mlistview.setOnItemClickListener(new ClickEvent());
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		theme = PreferenceHelper.getTheme(getApplicationContext());

		// Created on the main thread, so runnables posted from Backs run there.
		mHandler = new Handler();
	}

	/**
	 * Chooses between opening a report and drilling into a folder, using the values MyListAdapter
	 * wrote into the tapped row's hidden text views.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView file_typeText = (TextView) view
					.findViewById(R.id.filetypeText);
			String hasChild = (String) file_typeText.getText();
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();
			TextView parent_id = (TextView) view.findViewById(R.id.parentid);
			String parentid = (String) parent_id.getText();
			TextView rep_kid_Text = (TextView) view
					.findViewById(R.id.firstclick);
			String rep_kid = (String) rep_kid_Text.getText();
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			String titleName = nameText.getText().toString();
			// "0" marks a leaf report; any other value is treated as a folder.
			if (hasChild.equals("0")) {
				Intent intent = new Intent(report_shop_list.this,
						report_shop_singleStatement.class);
				intent.putExtra("q_id", q_id);
				// The report screen gets the same endpoint and session as this list, plus the
				// row's id, parent id and name.
				intent.putExtra("url", OaUrl + weburl);
				intent.putExtra("Psession", Psession);
				intent.putExtra("userName", userName);
				intent.putExtra("parentid", parentid);
				intent.putExtra("titleName", titleName);
				startActivity(intent);
			} else {
				try {
					searchButton.setVisibility(View.GONE);
					// Incremented before the fetch so getFolderArray sees the new depth. On the
					// first tap firstClick becomes 1, so each returned row keeps its rep_kid.
					firstClick = firstClick + 1;
					LinkedList<Map<String, Object>> items;
					// Deeper levels send getReportLastList with the tapped row's rep_kid; the
					// first level sends getReportNextList without one. Both pass parent_sort, the
					// parentid of the last row currently loaded.
					if (firstClick > 1) {
						items = fetchFolderArray(OaUrl + weburl, q_id,
								"getReportLastList", parent_sort, rep_kid);
						mTitleText.setText(titleName);
					} else {
						items = fetchFolderArray(OaUrl + weburl, q_id,
								"getReportNextList", parent_sort, null);
						mTitleText.setText(titleName);
						secondName = titleName;
					}
					// An empty result, from a failed request or a non-200 status, leaves the
					// current rows shown even though the title has already changed. For "NODATA"
					// getFolderArray returns mListItems itself, so the same rows are set again.
					if (items.size() != 0) {
						mListItems = items;
						adapter = new MyListAdapter(report_shop_list.this);
						adapter.notifyDataSetChanged();
						mlistview.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 判断网络并加载列表
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... params) {
			// Starts from the current list, so an exception while fetching returns the rows
			// already shown instead of null.
			LinkedList<Map<String, Object>> list = mListItems;
			try {
				if (EventReceiver.isNetworkUnavailable()) {
					// null is the value onPostExecute reads as a connection failure.
					return null;
				} else {
					list = getJSONArray(OaUrl + weburl);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		// 获取从doInBackground传递过来的数据
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if (result != null)
				mListItems = result;
			anim.stop();
			layout.setVisibility(View.GONE); // Loading条的隐藏
			if (TextUtils.isEmpty(title)) {
				mTitleText.setText(getString(R.string.reportshop));
			} else {
				mTitleText.setText(title);
			}

			try {
				// There are three outcomes: null shows the connection-failed text, an empty list
				// shows the no-report text, and anything else is shown in the list.
				if (result == null) {
					datanull.setVisibility(View.VISIBLE);
					textnull.setText(getString(R.string.connection_failed));
				} else if (mListItems.size() == 0) {
					textnull.setText(getString(R.string.noreportfile));
					datanull.setVisibility(View.VISIBLE);
				} else {
					adapter = new MyListAdapter(getApplicationContext());
					mlistview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Parses the top-level reply, a JSON array of objects. Each object must carry Q_ID, ORDERNO,
	 * REP_KNAME, hasChild, parentid and number, because getString throws on a missing key and the
	 * whole load then fails. These rows carry no rep_kid.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {

		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String type = "report";
		String result = httprequest.getDataList(path, Psession, type, null);
		JSONArray newsArray = new JSONArray(result);
		for (int i = 0, size = newsArray.length(); i < size; i++) {
			JSONObject item = newsArray.getJSONObject(i);
			String q_id = item.getString("Q_ID");
			String order = item.getString("ORDERNO");
			String name = item.getString("REP_KNAME");
			String hasChild = item.getString("hasChild");
			parent_sort = item.getString("parentid");
			String num = item.getString("number");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("name", name);
			map.put("order", order);
			map.put("hasChild", hasChild);
			map.put("parentid", parent_sort);
			map.put("num", num);
			list.add(map);
		}

		return list;
	}

	/**
	 * getFolderArray on a worker thread, as the platform refuses network on the main thread; the
	 * click or back press that asks for a level waits for it.
	 */
	private LinkedList<Map<String, Object>> fetchFolderArray(final String path, final String id,
			final String ATYPE, final String parentid, final String rep_kid) throws Exception {
		// get() blocks the calling thread until the request finishes. An exception escaping
		// getFolderArray reaches the caller wrapped in an ExecutionException.
		FutureTask<LinkedList<Map<String, Object>>> request = new FutureTask<LinkedList<Map<String, Object>>>(
				new Callable<LinkedList<Map<String, Object>>>() {
					public LinkedList<Map<String, Object>> call() throws Exception {
						return getFolderArray(path, id, ATYPE, parentid, rep_kid);
					}
				});
		new Thread(request).start();
		return request.get();
	}

	// 获取下级列表
	public LinkedList<Map<String, Object>> getFolderArray(String path,
			String id, String ATYPE, String parentid, String rep_kid)
			throws Exception {
		// Posts a form request for one level of the tree and parses the reply into row maps. Any
		// failure after the request is built is caught, and whatever rows were parsed so far are
		// returned.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// P carries the session, Q_ID the folder to open and ATYPE the kind of listing. parentid
		// and rep_kid are sent only when non-null, so the request from Backs has neither.
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", ATYPE));
		params.add(new BasicNameValuePair("Q_ID", id));
		params.add(new BasicNameValuePair("A", "loadList"));
		if (parentid != null) {
			params.add(new BasicNameValuePair("parentid", parentid));
		}
		if (rep_kid != null) {
			params.add(new BasicNameValuePair("rep_kid", rep_kid));
		}
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// Any status other than 200 returns an empty list.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, which suits a body that is a single JSON
				// array or the word NODATA.
				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					str.append(s);
				}
				String result = str.toString();
				// NODATA shows the empty-folder toast and returns the current list, so callers
				// keep showing it.
				if (result.equals("NODATA")) {
					showtoast();
					return mListItems;
				}
				JSONArray newsArray = new JSONArray(result);
				for (int i = 0, size = newsArray.length(); i < size; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject item = newsArray.getJSONObject(i);
					String q_id = item.getString("Q_ID");
					String name = item.getString("REP_KNAME");
					String order = item.getString("ORDERNO");
					String hasChild = item.getString("hasChild");
					String num = item.getString("number");
					parent_sort = item.getString("parentid");
					// Only first-level rows keep rep_kid; ClickEvent reads it back when one of
					// them is tapped at a depth above 1.
					if (firstClick == 1) {
						String rep_kid1 = item.getString("rep_kid");
						map.put("rep_kid", rep_kid1);
					}
					map.put("q_id", q_id);
					map.put("name", name);
					map.put("order", order);
					map.put("hasChild", hasChild);
					map.put("parentid", parent_sort);
					map.put("num", num);
					list.add(map);
				}
				// Reaching this point means a level below the top is being shown, so the back
				// button replaces the back-to-main button.
				btnback.setVisibility(View.VISIBLE);
				btnbacktomain.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// 列表的list
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);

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

		/**
		 * A new row is inflated on every call rather than reusing convertView. The hidden rep_kid,
		 * q_id, hasChild and parentid texts are the only link from a tapped view back to its data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			convertView = inflater.inflate(R.layout.reportshop_file_item, null);
			// The black theme gets item_background2; every other theme gets item_background1.
			if (theme == R.style.AppTheme_Black) {
				convertView.setBackgroundResource(R.drawable.item_background2);
			} else {
				convertView.setBackgroundResource(R.drawable.item_background1);
			}
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			TextView rep_kid = (TextView) convertView.findViewById(R.id.firstclick);
			TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);
			TextView hasChild = (TextView) convertView.findViewById(R.id.filetypeText);
			TextView parentid = (TextView) convertView.findViewById(R.id.parentid);
			ImageView filetype = (ImageView) convertView
					.findViewById(R.id.imgfile);
			nameText.setText((String) mListItems.get(position).get("name"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			hasChild.setText((String) mListItems.get(position).get("hasChild"));
			rep_kid.setText((String) mListItems.get(position).get("rep_kid"));
			parentid.setText((String) mListItems.get(position).get("parentid"));
			// Every row gets the folder icon, leaves included.
			filetype.setBackgroundResource(R.drawable.report_form_folder);

			return convertView;
		}
	}

	// 获取流中的数据
	public static byte[] readStream(InputStream inputStream) throws Exception {

		// Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
		// For example, a 2500-byte stream takes reads of 1024, 1024 and 452 bytes.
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

	public void OnBackToMain(View view) {
		// Closes this screen.
		finish();
	}

	/**
	 * Reloads the top level and restores the root buttons. firstClick is reset to the top level.
	 */
	public void BackToRoot(View view) {
		firstClick = 0;
		// Depth is reset before the reload, so the next folder tap is handled as a first-level
		// tap.
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);

	}

	public void Backs(View view) {
		// parent_sort comes from the last row loaded. "0" means that level hangs directly under
		// the top, so the top level is reloaded and the root buttons come back.
		if (parent_sort.equals("0")) {
			firstClick = 0;
			new Getlist().execute();
			btnback.setVisibility(View.GONE);
			btnbacktomain.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);

		} else {
			LinkedList<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
			try {
				// Otherwise the parent is reopened as a first-level folder. Depth becomes 1 and
				// getReportNextList is sent with parent_sort as Q_ID and no parentid or rep_kid,
				// so the rows again keep rep_kid.
				firstClick = 1;
				items = fetchFolderArray(OaUrl + weburl, parent_sort,
						"getReportNextList", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty result only shows the empty-data view; the old rows stay in the list.
			if (items.size() == 0) {
				datanull.setVisibility(View.VISIBLE);
			} else {
				mListItems = items;
				// The title goes back to secondName, the name of the first folder opened.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mTitleText.setText(secondName);
					}
				});

				adapter = new MyListAdapter(this);// 更新ListView
				mlistview.setAdapter(adapter);
			}

		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first event of a held back key acts. It clicks whichever of the two back
		// buttons is visible and consumes the key, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (btnbacktomain.getVisibility() == View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void showtoast() {
		String folder_is_empty = getString(R.string.folder_is_empty);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
				null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
		// Opaque white text.
		tv.setTextColor(0xFFFFFFFF);
		tv.setText(folder_is_empty);
		// The toast sits at the top, filling the width, 50 density-independent pixels down; on a
		// screen with density 2.0 that is 100 pixels.
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
		toast.show();
	}

}
