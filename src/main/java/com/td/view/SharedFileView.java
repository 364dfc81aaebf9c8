/*
 * Shows a server-side file listing in a ListView: the root list loads in the background when the
 * fragment starts, and tapping a folder descends into it. Getlist fetches the root through
 * HttpRequest.getDataList, and GetFolderArray posts a form to the same URL to get one folder's
 * contents. Both hand their result to the static mListItems, which MyListAdapter reads on every
 * getView. A tapped row is identified by the hidden q_id and file-type text views the adapter
 * fills, and files open in another activity. The now_sort and parent_sort values from the last
 * folder reply decide which of the two host buttons is visible and where OnBack goes.
 */
package com.td.view;

import android.app.Activity;
import android.app.Fragment;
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

public class SharedFileView extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
	private String OaUrl;
	private String Psession;
	private SharedPreferences Shared;
	private MyListAdapter adapter;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private LinearLayout layout;
	private ListView mlistview;
	/**
	 * Static, so every instance shares it. Each map holds the keys q_id, file_type, name,
	 * send_time, file_ext, has_attachment and is_file, and both list loaders and the adapter work
	 * on this one list.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private HttpRequest httprequest;
	private LinearLayout datanull;
	private TextView textnull;
	private int theme;
	private String weburl;
	private final Button btnback, btnbacktomain;
	private float density;
	private final String type;
	private Activity activity;
	private Context context;
	/**
	 * Starts at "0" and is overwritten by every kept row of a folder reply, so the last kept row
	 * decides its value; OnBack treats a parent_sort of "0" as the root.
	 */
	private String now_sort = "0";
	private String parent_sort = "0";
	/**
	 * Folder id sent as S_ID by getFolderArray; set from the tapped row in onItemClick and from
	 * parent_sort in OnBack.
	 */
	private String s_id;
	/**
	 * q_id of the most recently tapped row; it is also read by GetFolderArray.
	 */
	String q_id = "";

	/**
	 * For the system, which re-creates the fragment after a rotation or a restart; the host's
	 * onCreate replaces it at once with one that holds its buttons.
	 */
	public SharedFileView() {
		this.btnback = this.btnbacktomain = null;
		this.type = null;
	}

	/**
	 * Both buttons are registered here with this fragment as their click listener, so passing null
	 * for either one throws a NullPointerException at once.
	 */
	public SharedFileView(String type, Button btnBacktomain, Button btnBack) {
		this.btnback = btnBack;
		this.btnbacktomain = btnBacktomain;
		this.type = type;
		this.btnback.setOnClickListener(this);
		this.btnbacktomain.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity, after onCreateView has inflated the layout, so
		// every id must exist in the inflated tree.
		context = activity = getActivity();
		httprequest = new HttpRequest();
		// Base server URL and session token saved under "login"; a missing key yields an empty
		// string, not null.
		Shared = activity.getSharedPreferences("login", 0);
		weburl = getString(R.string.url_file_folder);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) activity.findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		textnull = (TextView) activity.findViewById(R.id.textnull);
		datanull = (LinearLayout) activity.findViewById(R.id.datanull);
		mlistview = (ListView) activity.findViewById(R.id.filelist);
		mlistview.setOnItemLongClickListener(this);
		Drawable ob = loadinggif.getBackground();
		// The drawable created above is replaced by the view's own background, which must be an
		// AnimationDrawable or this cast throws.
		anim = (AnimationDrawable) ob;
		// Stopping before starting restarts the animation from its first frame.
		anim.stop();
		anim.start();
		// density and theme are set below this call but are only read in onPostExecute and
		// getView, which run on the UI thread after this method has returned.
		new Getlist().execute();
		new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;
		mlistview.setOnItemClickListener(this);
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		theme = PreferenceHelper.getTheme(activity.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filelist, null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Type and id are read back from the hidden text views the adapter filled, not from
		// mListItems.
		TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
		TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
		String file_type = (String) file_typeText.getText();
		q_id = (String) q_idText.getText();
		s_id = q_id;
		if (file_type.equals("folder")) {
			try {
				if (mListItems != null) {
					if (mListItems.size() > 0) {
						// A folder row whose is_file is 0 shows the empty-folder toast and loads
						// nothing; position indexes mListItems, the same list the adapter drew the
						// row from.
						if (Integer.valueOf(
								mListItems.get(position).get("is_file")
										.toString()) == 0) {
							showtoast();
							return;
						} else {
							// Runs asynchronously; the new folder contents reach the list later,
							// in GetFolderArray.onPostExecute.
							new GetFolderArray().execute();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This rebuilds the adapter straight away with the list as it stands now, before the
			// folder request has returned.
			if (mListItems.size() != 0) {
				adapter = new MyListAdapter(context);
				mlistview.setAdapter(adapter);
			}
		} else {
			// Any row that is not a folder opens fileview with the row's q_id.
			Intent intent = new Intent(context, fileview.class);
			intent.putExtra("q_id", q_id);
			startActivity(intent);
		}
	}

	/**
	 * Expects the reply to be a JSON array; a missing key in any object makes getString or getInt
	 * throw, which discards the whole list.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(path, Psession, type, null);
		JSONArray newsArray = new JSONArray(result);
		int length = newsArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = newsArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String file_type = item.getString("file_type");
			String name = item.getString("name");
			String send_time = item.getString("send_time");
			String file_ext = item.getString("file_ext");
			String has_attachment = (item.getString("has_attachment"));
			int is_file = item.getInt("is_file");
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

	/**
	 * Posts the session, an ATYPE of getListContent, S_ID taken from the s_id field, and Q_ID and
	 * P_ID of "0" as a UTF-8 form body.
	 */
	public LinkedList<Map<String, Object>> getFolderArray(String path, String id,
			String s_id) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getListContent"));
		params.add(new BasicNameValuePair("S_ID", this.s_id));
		params.add(new BasicNameValuePair("Q_ID", "0"));
		params.add(new BasicNameValuePair("P_ID", "0"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// Any status other than 200 returns the empty list.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				// On the "NOMOREDATA" reply the current shared list is returned unchanged, so the
				// caller simply redisplays what is already shown.
				if (result.equals("NOMOREDATA")) {
					return mListItems;
				} else {
					JSONArray newsArray = new JSONArray(result);
					int length = newsArray.length();
					// Only adjacent repeats are dropped: the q_ids 5,5,7,5 yield 5,7,5. Because
					// tempId starts at "0", a first row whose q_id is "0" is also skipped.
					String tempId = "0";
					for (int i = 0; i < length; i++) {
						JSONObject item = newsArray.getJSONObject(i);
						String q_id = item.getString("q_id");
						if (!tempId.equals(q_id)) {
							tempId = q_id;
							String file_type = item.getString("file_type");
							String name = item.getString("name");
							String send_time = item.getString("send_time");
							String file_ext = item.getString("file_ext");
							String has_attachment = (item
									.getString("has_attachment"));
							now_sort = item.getString("now_sort");
							parent_sort = item.getString("parent_sort");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("q_id", q_id);
							map.put("file_type", file_type);
							map.put("name", name);
							map.put("send_time", send_time);
							map.put("file_ext", file_ext);
							map.put("is_file", item.getInt("is_file"));
							map.put("has_attachment", has_attachment);
							list.add(map);
						} else {
							continue;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		return list;
	}

	public class GetFolderArray extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// 在这里返回一个list数据
			LinkedList<Map<String, Object>> mListItems = null;
			try {
				// The local mListItems shadows the static field, so the shared list stays
				// unchanged until onPostExecute assigns the result.
				mListItems = getFolderArray(OaUrl + weburl, "0", q_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// An empty result leaves both the list and the buttons as they were.
			if (result.size() != 0) {
				// Equal sort values are taken to mean the top level, so only the back-to-main
				// button is shown.
				if (now_sort.equals(parent_sort)) {
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
				} else {
					btnback.setVisibility(View.VISIBLE);
					btnbacktomain.setVisibility(View.GONE);
				}
				mListItems = result;
				adapter = new MyListAdapter(context);
				mlistview.setAdapter(adapter);
			}
		}
	}

	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			// Starts from the current list, so an exception during the fetch returns the existing
			// contents instead of null.
			LinkedList<Map<String, Object>> list = mListItems;
			try {
				// Null here is the signal onPostExecute reports as a connection failure.
				if (EventReceiver.isNetworkUnavailable())
					return null;
				list = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			if (result != null) {
				mListItems = result;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// Hides the loading layout whatever the outcome.
			layout.setVisibility(View.GONE);
			try {
				if (result == null) {
					datanull.setVisibility(View.VISIBLE);
					textnull.setText(getString(R.string.connection_failed));
				} else if (mListItems.size() == 0) {
					textnull.setText(getString(R.string.nofile));
					datanull.setVisibility(View.VISIBLE);
				} else {
					// A fresh adapter is set whenever a non-empty list arrives.
					adapter = new MyListAdapter(activity.getApplicationContext());
					mlistview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the shared static list live, so its count and rows follow whatever list the field
	 * holds at the moment.
	 */
	public class MyListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so each row
			// starts from the layout's defaults.
			View view = inflater.inflate(R.layout.fileitem, null);
			if (theme == R.style.AppTheme_Black) {
				view.setBackgroundResource(R.drawable.item_background2);
			} else {
				view.setBackgroundResource(R.drawable.item_background1);
			}
			LinearLayout file_layout = (LinearLayout) view
					.findViewById(R.id.file_layout);
			LinearLayout file_layout1 = (LinearLayout) view
					.findViewById(R.id.file_layout1);
			// Folder rows show file_layout and all other rows show file_layout1; both name views
			// are filled, so either layout has its text.
			if ("folder".equals(mListItems.get(position).get("file_type")))  {
				file_layout.setVisibility(View.VISIBLE);
				file_layout1.setVisibility(View.GONE);
			} else {
				file_layout.setVisibility(View.GONE);
				file_layout1.setVisibility(View.VISIBLE);
			}
			TextView nameText = (TextView) view
					.findViewById(R.id.nameText);
			TextView nameText1 = (TextView) view
					.findViewById(R.id.nameText1);
			TextView file_typeText = (TextView) view
					.findViewById(R.id.filetypeText);
			TextView send_timeText = (TextView) view
					.findViewById(R.id.send_timeText);
			TextView q_idText = (TextView) view
					.findViewById(R.id.q_idText);
			TextView file_extText = (TextView) view
					.findViewById(R.id.fileextText);
			ImageView filetype = (ImageView) view.findViewById(R.id.imgfile);
			ImageView attach = (ImageView) view.findViewById(R.id.imgattach);
			String file_ext = (String) mListItems.get(position).get("file_ext");
			nameText.setText((String) mListItems.get(position).get("name"));
			nameText1.setText((String) mListItems.get(position).get("name"));
			file_typeText.setText((String) mListItems.get(position).get("file_type"));
			send_timeText.setText((String) mListItems.get(position).get("send_time"));
			// These hidden values are what onItemClick reads to identify the row.
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			file_extText.setText(file_ext);
			String file_type = (String) file_typeText.getText();
			String has_attachment = (String) mListItems.get(position).get("has_attachment");
			// Extensions are matched exactly and in lower case, so an extension such as "PDF" or
			// "txt" keeps the layout's default icon.
			if (file_ext.equals("") && file_type.equals("folder")) {
				filetype.setBackgroundResource(R.drawable.folder_64);
			} else if (file_ext.equals("doc") || file_ext.equals("docx")) {
				filetype.setBackgroundResource(R.drawable.file_word_64);
			} else if (file_ext.equals("xls") || file_ext.equals("xlsx")) {
				filetype.setBackgroundResource(R.drawable.file_excel_64);
			} else if (file_ext.equals("ppt") || file_ext.equals("pptx")) {
				filetype.setBackgroundResource(R.drawable.file_powerpoint_64);
			} else if (file_ext.equals("pdf")) {
				filetype.setBackgroundResource(R.drawable.file_pdf_64);
			} else if (file_ext.equals("jpg") | file_ext.equals("jpeg")
					| file_ext.equals("png") | file_ext.equals("gif")) {
				filetype.setBackgroundResource(R.drawable.file_image_64);
			}
			// The attachment icon is shown only for the string "1"; a fresh row per call means it
			// never needs hiding again.
			if (has_attachment.equals("1")) {
				attach.setVisibility(View.VISIBLE);
				System.out.println(has_attachment);
			}
			return view;
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();

	}

	public void OnBackToMain() {
		activity.finish();
	}

	/**
	 * A parent_sort of "0" means the parent is the root, so the root is reloaded; otherwise the
	 * parent folder is requested by setting s_id to parent_sort.
	 */
	public void OnBack() {
		if (parent_sort.equals("0")) {
			try {
				new Getlist().execute();
				btnback.setVisibility(View.GONE);
				btnbacktomain.setVisibility(View.VISIBLE);
				// Checked at once against the current list, before the task started above has
				// returned.
				if (mListItems.size() == 0) {
					datanull.setVisibility(View.VISIBLE);
				} else {
					adapter = new MyListAdapter(context);
					mlistview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				s_id = parent_sort;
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

	/**
	 * Fragment does not receive key events itself, so this runs only when something calls it. The
	 * first Back press clicks whichever button is visible: the main button finishes the activity,
	 * and the back button goes up one level.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (btnbacktomain.getVisibility() == View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			// Returning true consumes the key.
			return true;
		}
		return false;
	}

	/**
	 * Shows a custom toast layout across the top of the screen, offset 50 dp converted to pixels;
	 * a density of 2.0 gives 100 px.
	 */
	public void showtoast() {
		String folder_is_empty = this.getString(R.string.folder_is_empty);
		View toastRoot = (View) activity.getLayoutInflater().inflate(
				R.layout.toast, null);
		Toast toast = new Toast(activity.getApplicationContext());// 获取Toast实例
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		tv.setTextColor(Color.WHITE); // 设置Toast字体颜色
		tv.setText(folder_is_empty);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
				(int) (50 * density)); // 设置Toast位置
		toast.show();// 显示Toast
	}

	/**
	 * Reloads the root list and shows only the back-to-main button.
	 */
	public void BackToRoot(View view) {
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			OnBack();
			break;
		case R.id.btnbacktomain:
			OnBackToMain();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}

}
