/*
 * Shows a user directory as an expandable tree in a list and opens a chat screen for a picked
 * user. On start, Getlist posts get_userlist with the session from the "login" preferences and
 * fills mPdfOutlinesCount, which the adapter displays directly. Tapping a collapsed branch runs
 * Getuser, which posts get_usercontent for that node and splices its children in after it; tapping
 * an expanded branch removes the deeper rows beneath it. Both lists are filled by doInBackground
 * on a worker thread and edited by the click handler and by onPostExecute on the UI thread. Back
 * opens an exit dialog through the parent activity, and confirming it logs out and finishes.
 */
package com.td.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.exitdialog;
import com.td.lib.BaseActivity;
import com.td.lib.PDFOutlineElement;
import com.td.view.messageview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class TreeView extends BaseActivity {
	/**
	 * Compared against the result code, not the request code, in handleActivityResult.
	 */
	private static final int EXIT_DIALOG = 1;
	private TreeViewAdapter adapter;
	private ListView mlistview;
	private SharedPreferences Shared;
	/**
	 * Rows currently shown, in display order; the adapter holds this same list object, so every
	 * add or remove here must be followed by notifyDataSetChanged.
	 */
	private ArrayList<PDFOutlineElement> mPdfOutlinesCount = new ArrayList<PDFOutlineElement>();
	/**
	 * Children fetched by getUsercontent; it grows across expansions, and collapsing removes rows
	 * from it as well as from the shown list.
	 */
	private ArrayList<PDFOutlineElement> mPdfOutlines = new ArrayList<PDFOutlineElement>();
	/**
	 * q_level and q_id are the query values for the next get_usercontent request, set from the
	 * tapped row just before Getuser starts.
	 */
	private String q_level;
	private String q_id;
	/**
	 * Row index of the node being expanded. It is set on click and read when the expand task is
	 * created.
	 */
	private int currposition;
	private ImageView loadinggif;// 加载动画
	private AnimationDrawable anim;// 加载动画
	private LinearLayout layout;
	/**
	 * Endpoint path from a string resource, joined to OaUrl to form Address, which the list,
	 * children and logout requests all post to.
	 */
	private String weburl;
	private String Address;
	private String OaUrl;
	private String Uid;
	private String Psession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treeview);
		mlistview = (ListView) this.findViewById(R.id.treeviewlist);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);// 加载动画
		// Server base URL, session and user id come from the "login" preferences; missing keys
		// become empty strings.
		Shared = this.getSharedPreferences("login", 0);

		weburl = getString(R.string.url_user_choose);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		Address = OaUrl + weburl;
		// The new AnimationDrawable is replaced at once by the ImageView's background, which must
		// be an AnimationDrawable or the cast fails.
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		Drawable background = loadinggif.getBackground();
		anim = (AnimationDrawable) (background);
		// Stopping first makes start take effect even if the frame animation was already running.
		anim.stop();
		anim.start();

		mlistview.setOnItemClickListener(new ClickEvent());
		mlistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);// 设置多选
		// Runs off the UI thread; the adapter is created only in Getlist.onPostExecute, so the
		// list stays empty until then.
		new Getlist().execute();
	}

	/**
	 * Posts the session and action get_userlist to path and appends one element per JSON array
	 * item to mPdfOutlinesCount. Any failure (network, non-200 status, bad JSON, a missing key) is
	 * printed and swallowed, keeping whatever items were added before it. The returned list is
	 * mPdfOutlines, not the one filled here.
	 */
	public ArrayList<PDFOutlineElement> getContactList(String path)
			throws Exception {
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "get_userlist"));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			String result = "";
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined with no separator, which the JSON parser tolerates.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				result = str.toString();
				JSONArray affairsArray = new JSONArray(result);

				int length = affairsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = affairsArray.getJSONObject(i);
					String rate = item.getString("rate");
					String id = item.getString("id");
					String title = item.getString("title");
					// The flags arrive as strings; parseBoolean gives true only for "true" in any
					// case, so anything else, including "1", is false.
					boolean hasParent = Boolean.parseBoolean(item
							.getString("mhasParent"));
					boolean hasChild = Boolean.parseBoolean(item
							.getString("mhasChild"));
					// getInt throws if level is missing or not numeric, which ends parsing of the
					// rest of the array.
					int level = item.getInt("level");
					boolean expand = Boolean.parseBoolean(item
							.getString("expanded"));
					String user_name = item.getString("user_name");
					String user_uid = item.getString("user_uid");
					String user_id = item.getString("user_id");
					String avatar = item.getString("avatar");
					String online = item.getString("is_online");

					PDFOutlineElement pdf = null;

					pdf = new PDFOutlineElement(id, title, hasParent, hasChild,
							rate, level, expand, user_name, user_uid, user_id,
							avatar, online);

					mPdfOutlinesCount.add(pdf);
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return mPdfOutlines;
	}

	/**
	 * Posts get_usercontent with q_id and q_level, appends the returned children to mPdfOutlines,
	 * then reverses that whole list. An empty body returns early with no change, and errors are
	 * printed and swallowed, so the caller always gets mPdfOutlines back.
	 */
	public ArrayList<PDFOutlineElement> getUsercontent() throws Exception {
		HttpPost NewsContentRequest = new HttpPost(Address);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("A", "get_usercontent"));
		params.add(new BasicNameValuePair("Q_ID", q_id));
		params.add(new BasicNameValuePair("Q_LEVEL", q_level));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			String result = "";
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				result = str.toString();
				if (result.equals("")) {
					return mPdfOutlines;
				}
				JSONArray affairsArray = new JSONArray(result);

				int length = affairsArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = affairsArray.getJSONObject(i);
					String rate = item.getString("rate");
					String id = item.getString("id");
					String title = item.getString("title");
					boolean hasParent = Boolean.parseBoolean(item
							.getString("mhasParent"));
					boolean hasChild = Boolean.parseBoolean(item
							.getString("mhasChild"));
					int level = item.getInt("level");
					boolean expand = Boolean.parseBoolean(item
							.getString("expanded"));
					String user_name = item.getString("user_name");
					String user_uid = item.getString("user_uid");
					String user_id = item.getString("user_id");
					String avatar = item.getString("avatar");
					String online = item.getString("is_online");

					PDFOutlineElement pdf = null;

					if (avatar.length() > 1) {
						// 字符串转换
						if (OaUrl.startsWith("http://")) {
							String address1 = OaUrl.substring(7);
							String url = "http://" + address1 + avatar + "&P="
									+ Psession;
							avatar = url;
						} else if (OaUrl.startsWith("https://")) {
							String address1 = OaUrl.substring(8);
							String url = "https://" + address1 + avatar + "&P="
									+ Psession;
							avatar = url;
						}
					}
					pdf = new PDFOutlineElement(id, title, hasParent, hasChild,
							rate, level, expand, user_name, user_uid, user_id,
							avatar, online);

					mPdfOutlines.add(pdf);

				}
				// Getuser inserts each child directly below its parent, which flips their order;
				// reversing here first lets them end up in server order.
				Collections.reverse(mPdfOutlines);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return mPdfOutlines;
	}

	/**
	 * Fetches the top-level list; onPostExecute binds the adapter to mPdfOutlinesCount whether or
	 * not the fetch succeeded.
	 */
	private class Getlist extends AsyncTask<Void, Void, ArrayList<PDFOutlineElement>> {

		@Override
		protected ArrayList<PDFOutlineElement> doInBackground(Void... param) {
			try {
				getContactList(Address);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mPdfOutlines;
		}

		@Override
		protected void onPostExecute(ArrayList<PDFOutlineElement> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			adapter = new TreeViewAdapter(getApplicationContext(), R.layout.messageuseritem,
					mPdfOutlinesCount);
			mlistview.setAdapter(adapter);
			super.onPostExecute(result);

		}
	}

	private class Getuser extends AsyncTask<Void, Void, String> {

		/**
		 * A field initializer runs when the task is constructed, so currposition must be set
		 * before new Getuser(). Keeping the element rather than the index finds the right parent
		 * even if rows move before the result arrives.
		 */
		private final PDFOutlineElement parentNode = mPdfOutlinesCount.get(currposition);

		@Override
		protected String doInBackground(Void... param) {
			try {
				mPdfOutlines = getUsercontent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returned even when the request failed, so the real guard in onPostExecute is pos.
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// pos is -1 if the parent row was removed meanwhile, e.g. by collapsing an ancestor;
			// then nothing is inserted.
			int pos = mPdfOutlinesCount.indexOf(parentNode);
			if (result.equals("OK") && pos >= 0) {
				mPdfOutlinesCount.get(pos).setExpanded(true);
				int level = mPdfOutlinesCount.get(pos).getLevel();
				level = level + 1;
				// 插入子节点（列表已倒序，每项都插在父节点之后）
				for (PDFOutlineElement pdfOutline : mPdfOutlines) {
					// Only children whose rate equals the parent's id are inserted, each at pos +
					// 1, pushing earlier ones down. With server order A, B, C reversed to C, B, A,
					// inserting C, then B, then A leaves A, B, C below the parent.
					int j = 1;
					if (pdfOutline.getrate().equals(
							mPdfOutlinesCount.get(pos).getid())) {
						// The level is forced to the parent's level plus one whatever the server
						// sent; it drives the adapter's indent and the collapse scan.
						pdfOutline.setLevel(level);
						pdfOutline.setExpanded(false);
						mPdfOutlinesCount.add(pos + j, pdfOutline);
						j++;
					}
				}
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View convertView,
				final int position, long id) {
			// Leaf: uid and name are read from the row's TextViews, which getView filled from this
			// same element.
			if (mPdfOutlinesCount.get(position).isMhasChild() == false) {
				String avatar = mPdfOutlinesCount.get(position)
						.getAvatar();
				TextView q_idText = (TextView) convertView
						.findViewById(R.id.user_uid);
				TextView q_nameText = (TextView) convertView
						.findViewById(R.id.user_name);
				String q_uid = (String) q_idText.getText();
				String q_name = (String) q_nameText.getText();
				Intent it = new Intent(TreeView.this, messageview.class);
				it.putExtra("user_uid", q_uid);
				it.putExtra("user_name", q_name);
				it.putExtra("avatar", avatar);
				int intentnum = 2;// 聊天
				it.putExtra("chooseintent", intentnum);
				TreeView.this.startActivity(it);
			} else {
				if (mPdfOutlinesCount.get(position).isExpanded()) {
					// 收起，移除子布局
					mPdfOutlinesCount.get(position).setExpanded(false);
					PDFOutlineElement pdfOutlineElement = mPdfOutlinesCount.get(position);
					ArrayList<PDFOutlineElement> temp = new ArrayList<PDFOutlineElement>();
					// Rows after the tapped one with a greater level are its descendants; the scan
					// stops at the first row of equal or lower level. E.g. levels 0,1,2,1,0 with
					// the first tapped removes the next three rows.
					for (int i = position + 1; i < mPdfOutlinesCount.size(); i++) {
						if (pdfOutlineElement.getLevel() < mPdfOutlinesCount.get(i).getLevel()) {
							temp.add(mPdfOutlinesCount.get(i));
						} else {
							break;
						}
					}
					mPdfOutlinesCount.removeAll(temp);
					mPdfOutlines.removeAll(temp);
					adapter.notifyDataSetChanged();
				} else {
					// 展开，添加子目录
					TextView qidText = (TextView) convertView
							.findViewById(R.id.id);
					// The id comes from the row's id TextView, which getView set from the
					// element's id.
					int qlevels = mPdfOutlinesCount.get(position).getLevel();
					q_id = (String) qidText.getText();
					q_level = String.valueOf(qlevels);
					currposition = position;
					new Getuser().execute();
				}
			}
		}

	}

	/**
	 * Only the first back press, not auto-repeats, opens exitdialog, and it is started through the
	 * parent activity, so this activity must have a parent; the dialog's result goes to that
	 * parent.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent iExit = new Intent(this, exitdialog.class);
			this.getParent().startActivityForResult(iExit, EXIT_DIALOG);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * An "exit" extra of 1 starts logout in the background and finishes at once without waiting
	 * for it; data must be non-null when resultCode equals EXIT_DIALOG.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (resultCode) {
		case EXIT_DIALOG:
			int exitcode = data.getIntExtra("exit", 0);
			if (exitcode == 1) {
				new logoutasync().execute();
				finish();

			}
			break;
		}
	}

	/**
	 * Runs logout off the UI thread; its result is not used.
	 */
	private class logoutasync extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... arg0) {
			logout();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Posts LOGIN_UID to the same address as the list requests and logs the body on status 200;
	 * errors are printed and ignored.
	 */
	public void logout() {
		String httpurl = OaUrl + weburl;

		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("LOGIN_UID", Uid));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			String result = "";
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				result = str.toString();
				Log.d("d", result);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
