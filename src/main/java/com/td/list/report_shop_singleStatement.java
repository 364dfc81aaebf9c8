/*
 * Shows one level of a report listing and opens the chosen entry. The rows come either from a list
 * passed in the launching intent when the screen is opened from search, or from a form POST whose
 * JSON reply is parsed into maps on an AsyncTask worker. The static mListItems holds the current
 * rows; the adapter, the click listener and the fetch all read or replace it. Tapping a row whose
 * "isquery" value is 1 opens report_shop_datalist for that entry, and any other value opens
 * NewReport. The back key is routed to whichever of the two back buttons the fetch left visible.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.NewReport;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class report_shop_singleStatement extends BaseActivity {
	private LinearLayout layout;
	private LinearLayout datanull;
	private TextView mTitleText;
	private Button btnback;
	private Button btnbacktomain;
	private MyListAdapter adapter;
	private ListView actualListView;
	/**
	 * Static, so every instance of this activity shares one list; onResume or onPostExecute
	 * replaces it, and the adapter and click handler read it by position.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	Intent intent;
	String path, Psession;
	String titlename;
	String id;
	String parentid;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private float density;
	private boolean isFromMainSearch = false;
	/**
	 * Shared by all getView calls: each call points it at the holder of the row being bound.
	 */
	private ViewHolder holder = null;
	private int theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);
		intent = getIntent();
		path = intent.getStringExtra("url");
		id = intent.getStringExtra("q_id");
		titlename = intent.getStringExtra("titleName");
		parentid = intent.getStringExtra("parentid");
		Psession = intent.getStringExtra("Psession");
		isFromMainSearch = intent.getBooleanExtra("isFromMainSearch", false);
		mTitleText = (TextView) findViewById(R.id.textView1);
		mTitleText.setText(titlename);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button) findViewById(R.id.btnbacktomain);
		btnback = (Button) findViewById(R.id.btnback);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		actualListView = (ListView) findViewById(R.id.filelist);
		// The animation is the ImageView's background from the layout, which replaces the
		// AnimationDrawable created above; stop before start makes it restart from its first
		// frame.
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		// Multiple choice mode lets the list mark several rows as checked; the click listener
		// still acts on each tap.
		actualListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		theme = PreferenceHelper.getTheme(getApplicationContext());
	}

	@Override
	protected void onResume() {
		// onResume runs every time the screen comes back to the front, so outside search the list
		// is fetched again, for example after returning from a deeper level.
		if (isFromMainSearch) {
			anim.stop();
			layout.setVisibility(View.GONE);
			Bundle b = intent.getExtras();
			// The search caller supplies the rows as the "result" extra; an empty list shows the
			// empty-data view instead of the list.
			ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) b
					.get("result");
			mListItems = new LinkedList<Map<String, Object>>(result);
			if (mListItems.size() == 0) {
				datanull.setVisibility(View.VISIBLE);
				actualListView.setVisibility(View.GONE);
			} else {
				datanull.setVisibility(View.GONE);
				actualListView.setVisibility(View.VISIBLE);
				adapter = new MyListAdapter(getApplicationContext());
				adapter.notifyDataSetChanged();
				actualListView.setAdapter(adapter);
			}
		} else {
			// The network call runs off the UI thread; Getlist swaps in the rows and hides the
			// loading view when it finishes.
			new Getlist().execute();
		}
		super.onResume();
	}

	/**
	 * Posts the session, the fixed action names, the entry id and the parent id as a UTF-8 form
	 * and returns a new list of row maps; parent_sort is sent under the name parentid.
	 */
	public LinkedList<Map<String, Object>> getSingleStatementArray(
			String mPath, String id, String parent_sort) throws Exception {
		LinkedList<Map<String, Object>> mMailList = new LinkedList<Map<String, Object>>();
		HttpPost NewsContentRequest = new HttpPost(mPath);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getReportList"));
		params.add(new BasicNameValuePair("Q_ID", id));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("parentid", parent_sort));
		HttpEntity httpentity;
		try {
			httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			NewsContentRequest.setEntity(httpentity);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(NewsContentRequest);
			StringBuilder builder = new StringBuilder();
			String parentid = null;
			// A reply with any other status code leaves the list empty.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				// Lines are joined with no separator, so the body is read as one JSON string.
				String s = reader.readLine();
				while (s != null) {
					builder.append(s);
					s = reader.readLine();
				}
				String str = builder.toString();
				// The server answers with the literal text NODATA when this level has no entries.
				if (str.equals("NODATA")) {
					runOnUiThread(new Runnable() {
						public void run() {
							showtoast();
						}
					});
					// keep the list that is already shown
					mMailList = mListItems;
				} else {
					// Each element must carry Q_ID, NAME, parentid, number and list; a missing key
					// throws, and the catch below returns only the rows added before it.
					JSONArray finalResult = new JSONArray(str);
					int len = finalResult.length();
					for (int i = 0; i < len; i++) {
						JSONObject item = finalResult.getJSONObject(i);
						String q_id = item.getString("Q_ID");
						String name = item.getString("NAME");
						parentid = item.getString("parentid");
						String num = item.getString("number");
						// The integer "list" field is stored under "isquery", which the click
						// handler reads to pick the next screen.
						Integer type = item.getInt("list");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("name", name);
						map.put("num", num);
						map.put("isquery", type);
						map.put("parentid", parentid);
						mMailList.add(map);
					}
					// Uses the parentid of the last entry. If it equals the requested id, this is
					// the top level, so the back-to-main button is shown instead of the back
					// button. This runs in Getlist's worker, so the buttons switch on the UI thread.
					final boolean top = parentid.equals(id);
					runOnUiThread(new Runnable() {
						public void run() {
							if (top) {
								btnback.setVisibility(View.GONE);
								btnbacktomain.setVisibility(View.VISIBLE);
							} else {
								btnback.setVisibility(View.VISIBLE);
								btnbacktomain.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; the caller then gets whatever mMailList held at that
			// point.
			e.printStackTrace();
		}
		return mMailList;
	}

	/**
	 * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
	 * streams; a 2500-byte stream is read as 1024, 1024 and 452 bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id, parent id and name come from the row's TextViews that getView filled, while
			// the query type is looked up in mListItems by position.
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();
			TextView parent_id = (TextView) view.findViewById(R.id.parentid);
			String parentid = (String) parent_id.getText();
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			String name = (String) nameText.getText();
			// The value is stored as an Integer, so it is turned into text and parsed back.
			Integer query_type = Integer.valueOf(mListItems.get(position)
					.get("isquery").toString());
			// The Integer is unboxed, so the comparison is by value: 1 opens the data list, any
			// other value opens the report.
			if (query_type == 1) {
				Intent intent = new Intent(report_shop_singleStatement.this,
						report_shop_datalist.class);
				intent.putExtra("q_id", q_id);
				intent.putExtra("url", path);
				intent.putExtra("Psession", Psession);
				intent.putExtra("parentid", parentid);
				// The search flag is passed on, so the next screen knows whether it was opened
				// from search.
				intent.putExtra("isFromMainSearch", isFromMainSearch);
				intent.putExtra("titleName", name);
				startActivity(intent);
			} else {
				Intent intent = new Intent(report_shop_singleStatement.this,
						NewReport.class);
				intent.putExtra("titlename", name);
				intent.putExtra("repid", q_id);
				startActivity(intent);
			}
		}
	}

	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {
			try {
				// path, id and parentid are the values read from the launching intent in onCreate.
				return getSingleStatementArray(path, id, parentid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the shared field when the fetch threw, so the list held stays.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// The shared list the adapter reads is replaced on the UI thread.
			mListItems = result;
			anim.stop();
			// Hides the container that holds the loading image.
			layout.setVisibility(View.GONE);
			try {
				if (mListItems.size() == 0) {
					datanull.setVisibility(View.VISIBLE);
					actualListView.setVisibility(View.GONE);
				} else {
					datanull.setVisibility(View.GONE);
					actualListView.setVisibility(View.VISIBLE);
					// A new adapter is made on each fetch; it reads mListItems directly, so it
					// holds no copy of the rows.
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count is taken from the shared list at the moment of the call, so it follows
			// whichever list was last assigned.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered; its background depends on
			// whether the saved theme is the black one.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.reportshop_singlestatement_item, null);
				if (theme == R.style.AppTheme_Black) {
					convertView
							.setBackgroundResource(R.drawable.item_background2);
				} else {
					convertView
							.setBackgroundResource(R.drawable.item_background1);
				}
				holder.nameText = (TextView) convertView
						.findViewById(R.id.nameText);
				holder.q_idText = (TextView) convertView
						.findViewById(R.id.q_idText);
				holder.hasChild = (TextView) convertView
						.findViewById(R.id.filetypeText);
				holder.filetype = (ImageView) convertView
						.findViewById(R.id.imgfile);
				// holder.num is bound to the view with id hasChildText and holder.hasChild to
				// filetypeText, so the "num" value appears in the hasChildText view.
				holder.num = (TextView) convertView
						.findViewById(R.id.hasChildText);
				holder.parent_id = (TextView) convertView.findViewById(R.id.parentid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText((String) mListItems.get(position).get(
					"name"));
			holder.q_idText.setText((String) mListItems.get(position).get(
					"q_id"));
			holder.hasChild.setText((String) mListItems.get(position).get(
					"hasChild"));
			holder.num.setText((String) mListItems.get(position).get("num"));
			// The parent id is written into a row view so the click handler can read it back from
			// the tapped row.
			holder.parent_id.setText((String) mListItems.get(position).get("parentid"));
			holder.filetype.setBackgroundResource(R.drawable.report_form);
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView nameText;
		public TextView q_idText;
		public TextView hasChild;
		public TextView num;
		public ImageView filetype;
		public TextView parent_id;
	}

	// 返回主界面
	public void OnBackToMain(View v) {
		finish(); // 关闭
	}

	// base_list's back button: this screen goes back to the level it came from
	public void Backs(View v) {
		finish();
	}

	// 返回到初始化目录
	public void BackToRoot(View v) {
		// report_shop_list is started without finishing this screen, so this screen stays on the
		// back stack beneath it.
		Intent intent = new Intent(report_shop_singleStatement.this,
				report_shop_list.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled, so holding the key does not repeat it;
		// performClick runs whatever click handler the visible button has, and returning true
		// consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (btnbacktomain.getVisibility() == View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showtoast() {
		// The text comes from a string resource and is shown in the custom toast layout.
		final String folder = getString(R.string.folder_is_empty);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		TextView v = (TextView) layout.findViewById(R.id.toastinfo);
		v.setTextColor(Color.WHITE);
		v.setText(folder);
		// The toast is placed at the top across the full width, moved down by 50 dp converted to
		// pixels; with a density of 2.0 the offset is 100 pixels.
		toast.setGravity(
				Gravity.TOP | Gravity.RIGHT | Gravity.FILL_HORIZONTAL,
				0,
				(int) (50 * density));
		toast.show();
	}
}
