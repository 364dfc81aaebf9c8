/*
 * Shows the results of a workflow search as a paged list and opens a chosen entry in a detail
 * screen. onCreate reads the session and server address from the "login" preferences and the
 * search terms from the launching Intent, starts a loading animation and runs SearchAsync, which
 * fetches the first page and installs MyListAdapter over the static mListItems list. Later pages
 * come from GetMore, started either by the footer button or when scrolling stops at the end of the
 * list, and getMore appends them to that same list on the UI thread. Every request posts the same
 * form fields to OaUrl plus the query path, and each JSON object becomes a map of string fields.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PullToRefreshListView;
import com.td.view.work_flowview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

/**
 * 工作流查询结果列表
 *
 */
public class work_flow_searchresult extends BaseActivity implements AbsListView.OnScrollListener {
	private View moreview;
	private TextView moretext;
	private ProgressBar moreprogress;
	private TextView loadingText;
	private ImageView loadinggif;//加载动画
	private AnimationDrawable anim;//动画对象
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the background requests
	 * run where views and the shared list can be touched.
	 */
	private Handler handler;//加载更多
	private LinearLayout layout; //加载动画
	private RelativeLayout morebutton;
	/**
	 * Recomputed on every scroll callback and read only when scrolling stops.
	 */
	private int lastVisibleIndex;
	private MyListAdapter adapter;
	/**
	 * Static, so it is shared by every instance of this screen. SearchAsync replaces it with the
	 * first page, getMore appends to it, and the adapter and the click handler index into it by
	 * position, so it must be set before the adapter is created.
	 */
	private static LinkedList<Map<String, Object>> mListItems;//数据源
	private ListView actualListView;//实际的ListView对象
	private PullToRefreshListView mlistview;
	private Button imageButton1; //标题栏按钮
	private LinearLayout datanull;
	private ImageView mTopImageView;
	private TextView textView1;
	private String Psession;
	private String weburl;
	private String run_id;
	private String run_name;
	private String OaUrl;
	private String list_flow_id;
	private SharedPreferences Shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowslist);
		imageButton1 = (Button) findViewById(R.id.imageButton1);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setText("查询结果");
		imageButton1.setVisibility(View.GONE);
		// Mode 0 opens the preferences privately; the session token and base URL stored there are
		// sent with every request below.
		Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		weburl = getString(R.string.url_query_workflow);
		Psession = Shared.getString("Psession", "");
		Intent intent = getIntent();
		run_id = intent.getStringExtra("run_id");
		run_name = intent.getStringExtra("run_name");
		// May be absent from the Intent; the requests then leave out the FLOW_ID field.
		list_flow_id = intent.getStringExtra("flow_id");
		// Inflated here but attached to the list only when the first page holds 10 or more rows.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);// 初始化底部加载更多
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);// 初始化加载动画
		mlistview = (PullToRefreshListView) findViewById(R.id.notifylist);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		datanull = (LinearLayout) findViewById(R.id.nodata);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		anim = new AnimationDrawable();
		handler = new Handler();
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreprogress.setVisibility(View.VISIBLE); //显示加载进度条
				morebutton.setVisibility(View.GONE); //隐藏加载事件
				loadingText.setVisibility(View.VISIBLE); //显示正在加载
				// The next page is requested after a 2000 ms delay, in a GetMore task. The footer
				// controls are restored after the request, whether it succeeded or failed.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new GetMore().execute();  //加载下一页数据
					}
				}, 2000);
			}
		});
		// The cast requires the loading image's background to be an AnimationDrawable; stop
		// followed by start restarts it from its first frame, and SearchAsync stops it once the
		// first page arrives.
		Drawable background = loadinggif.getBackground();//显示加载动画
		anim = (AnimationDrawable) background;
		anim.stop();
		anim.start();
		// The first page loads in the background; the item and scroll listeners are attached right
		// after, before any rows exist.
		new SearchAsync().execute();
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * 加载更多
	 *
	 * @throws Exception
	 */
	public void getMore(String affairsUrl) throws Exception {
		HttpPost NewsContentRequest = new HttpPost(affairsUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair param = new BasicNameValuePair("P", Psession);
		params.add(param);
		param = new BasicNameValuePair("start_pos", String.valueOf(mListItems.size()));
		params.add(param);
		param = new BasicNameValuePair("RUN_ID", run_id);
		params.add(param);
		param = new BasicNameValuePair("RUN_NAME", run_name);
		params.add(param);
		if (list_flow_id != null) {
			param = new BasicNameValuePair("FLOW_ID", list_flow_id);
			params.add(param);
		}
		// Filled off the UI thread and added to mListItems only inside the posted runnable, so the
		// list the adapter reads is never changed from the background thread.
		final LinkedList<Map<String, Object>> more = new LinkedList<>();
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(formEntity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			// A status other than 200 leaves more empty; the append at the end still runs and adds
			// nothing.
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));

				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String strResult = str.toString();
				// On either end marker the scroll listener is removed, so reaching the bottom no
				// longer starts a load, and the footer text says everything is loaded.
				// "NOMOREDATA" then makes the JSON parse below throw, which the catch logs; "[]"
				// parses to zero rows.
				if (strResult.equals("NOMOREDATA") || strResult.equals("[]")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							actualListView.setOnScrollListener(null);// 如果没有更多数据，取消滚动事件
							moreview.setOnClickListener(null);
							moretext.setText(getString(R.string.all_been_loaded));
							moreview.setFadingEdgeLength(0);
						}
					});
				}
				/*解析JSON*/
				JSONArray affairsArray = new JSONArray(strResult);
				int count = affairsArray.length();
				// Each object needs all ten keys, because getString throws on a missing one. The
				// catch then stops the loop, but rows parsed before it are already in more and are
				// still appended.
				for (int i = 0; i < count; i++) {
					JSONObject jsonStu = affairsArray.getJSONObject(i);
					String run_id = jsonStu.getString("run_id");
					String run_name = jsonStu.getString("run_name");
					String prcs_key_id = jsonStu.getString("prcs_key_id");
					String flow_id = jsonStu.getString("flow_id");
					String work_step = jsonStu.getString("work_step");
					String flow_prcs = jsonStu.getString("flow_prcs");
					String prcs_id = jsonStu.getString("prcs_id");
					String prcs_flag = jsonStu.getString("prcs_flag");
					String op_flag = jsonStu.getString("op_flag");
					String edit_flag = jsonStu.getString("edit_flag");
					Map<String, Object> map = new HashMap<>();
					map.put("run_id", run_id);
					map.put("run_name", run_name);
					map.put("prcs_key_id", prcs_key_id);
					map.put("flow_id", flow_id);
					map.put("work_step", work_step);
					map.put("prcs_id", prcs_id);
					map.put("flow_prcs", flow_prcs);
					map.put("op_flag", op_flag);
					map.put("prcs_flag", prcs_flag);
					map.put("edit_flag", edit_flag);
					more.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// New rows are appended, on the UI thread, to the shared list that the adapter reads from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mListItems.addAll(more);
				adapter.notifyDataSetChanged();//跟新UI
			}
		});
	}

	/**
	 * 查询工作流
	 *
	 * @return LinkedList<Map<String, Object>>
	 * @throws Exception
	 */
	public LinkedList<Map<String, Object>> getSearchResultList(String start_pos) throws Exception {
		LinkedList<Map<String, Object>> AffairsList = new LinkedList<>();
		// Same endpoint and form fields as getMore, except the offset is passed in rather than
		// taken from the list size.
		HttpPost NewsContentRequest = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair param = new BasicNameValuePair("P", Psession);
		params.add(param);
		param = new BasicNameValuePair("start_pos", start_pos);
		params.add(param);
		param = new BasicNameValuePair("RUN_ID", run_id);
		params.add(param);
		param = new BasicNameValuePair("RUN_NAME", run_name);
		params.add(param);
		if (list_flow_id != null) {
			param = new BasicNameValuePair("FLOW_ID", list_flow_id);
			params.add(param);
		}
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(formEntity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String strResult = str.toString();
				/*解析JSON*/
				JSONArray newsArray = new JSONArray(strResult);
				int count = newsArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonStu = newsArray.getJSONObject(i);
					String run_id = jsonStu.getString("run_id");
					String run_name = jsonStu.getString("run_name");
					String prcs_key_id = jsonStu.getString("prcs_key_id");
					String flow_id = jsonStu.getString("flow_id");
					String work_step = jsonStu.getString("work_step");
					String flow_prcs = jsonStu.getString("flow_prcs");
					String prcs_id = jsonStu.getString("prcs_id");
					String prcs_flag = jsonStu.getString("prcs_flag");
					String op_flag = jsonStu.getString("op_flag");
					String edit_flag = jsonStu.getString("edit_flag");
					Map<String, Object> map = new HashMap<>();
					/*把解析的数据加入Map*/
					map.put("run_id", run_id);
					map.put("run_name", run_name);
					map.put("prcs_key_id", prcs_key_id);
					map.put("flow_id", flow_id);
					map.put("work_step", work_step);
					map.put("prcs_id", prcs_id);
					map.put("flow_prcs", flow_prcs);
					map.put("op_flag", op_flag);
					map.put("prcs_flag", prcs_flag);
					map.put("edit_flag", edit_flag);
					AffairsList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AffairsList;
	}

	/**
	 * Runs getMore off the UI thread. Because getMore catches its own request and parse failures,
	 * onPostExecute is reached after every attempt and puts the footer back into its idle state.
	 */
	private class GetMore extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				getMore(OaUrl + weburl);  //加载下一页数据
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载第一页查询结果
	 */
	private class SearchAsync extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				// getSearchResultList catches its own failures, so mListItems receives a list here
				// even when the request fails.
				mListItems = getSearchResultList("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		//当任务执行完后调用这个方法，使用这个方法中的数据更新UI
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// Checked before any adapter exists; the adapter is created only in the two
				// branches that have rows.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (mListItems.size() < 10) {
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				} else {
					actualListView.addFooterView(moreview);// 添加底部视图 必须在setAdapter前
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

	/*点击事件*/
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView q_flow_idText = (TextView) view.findViewById(R.id.q_flow_idText);
			TextView q_prcs_idText = (TextView) view.findViewById(R.id.q_prcs_idText);
			TextView q_flow_prcsText = (TextView) view.findViewById(R.id.q_flow_prcsText);
			TextView edit_flagText = (TextView) view.findViewById(R.id.edit_flagText);
			String q_id = (String) q_idText.getText();
			String flow_id = (String) q_flow_idText.getText();
			String prcs_id = (String) q_prcs_idText.getText();
			String flow_prcs = (String) q_flow_prcsText.getText();
			String edit_flag = (String) edit_flagText.getText();
			String prcs_key_id = mListItems.get(position).get("prcs_key_id").toString();
			q_id = q_id.replace("[", "").replace("]", "");
			String detail_url = OaUrl + getString(R.string.url_native_workflow) + "?P=" + Psession + "&" + "RUN_ID=" + q_id + "&" + "FLOW_ID=" + flow_id + "&" + "PRCS_ID=" + prcs_id + "&" + "FLOW_PRCS=" + flow_prcs + "&" + "EDIT_FLAG=" + edit_flag + "&" + "PRCS_KEY_ID=" + prcs_key_id;
			Intent intent = new Intent(work_flow_searchresult.this, work_flowview.class);
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("OaUrl", OaUrl);
			startActivity(intent);
		}
	}

	/**
	 * Reads mListItems live for the count and the items, so calling notifyDataSetChanged after an
	 * append is enough to show the new rows.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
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
			final View view = inflater.inflate(R.layout.work_flows_search_item, null);
			TextView prcs_flagText = (TextView) view.findViewById(R.id.prcs_flagText);
			TextView work_name = (TextView) view.findViewById(R.id.work_name);
			TextView work_step = (TextView) view.findViewById(R.id.work_step);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView q_flow_idText = (TextView) view.findViewById(R.id.q_flow_idText);
			TextView q_prcs_idText = (TextView) view.findViewById(R.id.q_prcs_idText);
			TextView q_flow_prcsText = (TextView) view.findViewById(R.id.q_flow_prcsText);
			TextView edit_flagText = (TextView) view.findViewById(R.id.edit_flagText);
			String content = ((String) mListItems.get(position).get("run_name"));
			SpannableStringBuilder style = new SpannableStringBuilder(content);
			// 标红查询关键字
			if (content.indexOf(run_name) >= 0) style.setSpan(new ForegroundColorSpan(Color.RED)
					, content.indexOf(run_name)
					, content.indexOf(run_name) + run_name.length()
					, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
			);
			work_name.setText(style);
			work_step.setText((String) mListItems.get(position).get("work_step"));
			// Shown wrapped in brackets; ClickEvent removes them before building the detail URL.
			q_idText.setText("[" + (String) mListItems.get(position).get("run_id") + "]");
			q_flow_idText.setText((String) mListItems.get(position).get("flow_id"));
			q_prcs_idText.setText((String) mListItems.get(position).get("prcs_id"));
			q_flow_prcsText.setText((String) mListItems.get(position).get("flow_prcs"));
			String prcs_flag = (String) mListItems.get(position).get("prcs_flag");
			edit_flagText.setText((String) mListItems.get(position).get("edit_flag"));
			// Sets the status label and its colour from prcs_flag: 1 not received, 2 in progress,
			// 3 or 4 completed, 6 hung up. Any other value, for example 5, leaves the label as the
			// layout inflated it.
			if (prcs_flag.equals("1")) {
				prcs_flagText.setTextColor(Color.parseColor("#FF1014"));
				prcs_flagText.setText(work_flow_searchresult.this.getString(R.string.workflow_not_received));
			} else if (prcs_flag.equals("2")) {
				prcs_flagText.setTextColor(Color.parseColor("#33CC66"));
				prcs_flagText.setText(work_flow_searchresult.this.getString(R.string.workflow_doing));
			} else if (prcs_flag.equals("3") || prcs_flag.equals("4")) {
				prcs_flagText.setTextColor(Color.parseColor("#ff69b4"));
				prcs_flagText.setText(work_flow_searchresult.this.getString(R.string.workflow_completed));
			} else if (prcs_flag.equals("6")) {
				prcs_flagText.setTextColor(Color.parseColor("#0000FF"));
				prcs_flagText.setText(work_flow_searchresult.this.getString(R.string.workflow_hangup));
			}
			return view;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// For example, with first visible position 5 and 6 visible rows the value is 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starts the next load only after scrolling stops with the last visible position equal to
		// the adapter's row count, for example position 10 with 10 rows. This waits 1000 ms before
		// the request, against 2000 ms for the footer button.
		if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()) {
			moreprogress.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					new GetMore().execute();  //加载下一页数据
				}
			}, 1000);

		}
	}

	/**
	 * Closes this screen; the View parameter lets it be used as a click handler.
	 */
	public void OnBackToMain(View v) {
		finish();
	}

}
