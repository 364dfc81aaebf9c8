/*
 * Shows the report records of one report as a pull-to-refresh list, loading them from the server
 * with form POSTs and turning each JSON array into maps of strings. Getlist runs from onResume and
 * after a delete, and fetches the whole list. GetDataTask puts newer rows on top when the list is
 * pulled down, and GetMore appends older rows from the footer or when scrolling stops at the
 * bottom; both send the writetime of the first row. Long-pressing a row enters selection mode, and
 * the delete bar then posts the ticked user ids and writetimes. The static mListItems is shared by
 * the adapter and every task: tasks read the server off the main thread and change the list in
 * onPostExecute or handler posts.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.NewReport;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.report_details_view;

import java.io.BufferedReader;
import java.io.IOException;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to the scrolling of its own inner ListView so that a stop at the last row can load more
 * rows.
 */
public class report_shop_datalist extends BaseActivity implements AbsListView.OnScrollListener {
	private Button btn_delete;
	private RelativeLayout deleteLayout;
	private ReportrecordsAdapter adapter;
	private ListView actualListView;
	private TextView loadingText, moretext;
	private TextView mTitleText;
	private ImageView loadinggif, mTopImageView;
	private AnimationDrawable anim;
	private Button button, btnback, btnbacktomain;
	private View headerView;
	private Handler handler;
	/**
	 * Set in onScroll to the adapter position of the last visible row, leaving out the search
	 * header and the footer. onScrollStateChanged compares it with the row count.
	 */
	private int lastVisibleIndex;
	private LinearLayout layout;
	/**
	 * Rows shown by the adapter, each a map of string fields such as "q_id", "writetime" and
	 * "checkDelete". It is static, so it outlives this instance, and it is null until the first
	 * Getlist result is stored.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private PullToRefreshListView mlistview;
	/**
	 * The value "1" makes the new-report button visible. It comes from the intent and can be
	 * replaced by the second field of a "NODATA:flag:repid" reply.
	 */
	private String isNewAviliavle;
	/**
	 * Repid handed to NewReport and sent as Q_ID by getMore. It starts as the intent's q_id, then
	 * takes the Q_ID of the last record parsed by a full load, or the third field of a
	 * "NODATA:flag:repid" reply.
	 */
	private String strRepid;
	/**
	 * Hold the userid and organid of the last record parsed by a full load; the new-report button
	 * passes them on.
	 */
	String userid, strOrganid;
	String titlename;
	private RelativeLayout morebutton;
	private View moreview;
	private ProgressBar moreprogress;
	private String is_new;
	/**
	 * Raw body of the latest full-list reply, kept so Getlist.onPostExecute can look for the
	 * "NODATA:flag:repid" form.
	 */
	private String report_result;
	/**
	 * Shared by getView and ClickEvent. Each assigns it before reading it, so it only holds the
	 * holder of the row last bound or clicked.
	 */
	private ViewHolder holder = null;
	private int theme;
	/**
	 * path is the list URL from the intent and is used by every load. Q_id becomes the q_id of the
	 * last row ticked in selection mode, and it is the single repid sent for the whole batch
	 * delete.
	 */
	String path, id, Psession, writetime, Q_id, parentid, tabid,
			deleteErpPath;
	String checkRead;
	private String checkEdit;
	/**
	 * Screen density factor. showtoast multiplies it by 50, so at a density of 2.0 the toast sits
	 * 100 px below the top.
	 */
	private float density;
	private int newsnum;
	private String weburl;
	private EditText keyword_edit;
	private float y;
	private int height;
	private LinearLayout datanull, rl_activity;
	/**
	 * True while in selection mode. In that mode rows with checkDelete "1" show a checkbox, and
	 * taps toggle the tick instead of opening details.
	 */
	private boolean ischeck = false;
	/**
	 * Writetimes of the ticked rows. Q_userId and Q_writetime get one entry each whenever this
	 * list does, so the three lists stay index-aligned for the delete request.
	 */
	private List<String> checked_list = new ArrayList<String>();
	private SharedPreferences Shared;
	private String OaUrl;
	List<String> Q_userId = new ArrayList<String>();
	List<String> Q_writetime = new ArrayList<String>();
	/**
	 * Keys are row positions counted without the header. A present key makes getView show that
	 * row's checkbox as ticked.
	 */
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.singlestate_list);
		Intent intent = this.getIntent();// 获取intent
		path = intent.getStringExtra("url");
		isNewAviliavle = intent.getStringExtra("isNewAviliavle");
		id = intent.getStringExtra("q_id");
		strRepid = id;
		Shared = this.getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		parentid = intent.getStringExtra("parentid");
		Psession = intent.getStringExtra("Psession");
		titlename = intent.getStringExtra("titleName");
		btn_delete = (Button) this.findViewById(R.id.btn_report_shop_data_delete);
		deleteLayout = (RelativeLayout)this.findViewById(R.id.report_shop_data_delete);
		mTitleText = (TextView) findViewById(R.id.title);
		button = (Button) this.findViewById(R.id.imageButton1);
		
		// Visible only for the exact extra "1"; a null or other value keeps the layout's own
		// visibility.
		if (isNewAviliavle != null && isNewAviliavle.equals("1")) {
			button.setVisibility(View.VISIBLE);
		}
		rl_activity = (LinearLayout) this
				.findViewById(R.id.rl_activitya);
		mTitleText.setText(titlename);
		// Apart from the title, the extras hold values left by the last record parsed in a full
		// load. Before any such load, strRepid is the intent's q_id and the other fields are null.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent bIntent = null;
				bIntent = new Intent(report_shop_datalist.this, NewReport.class);
				bIntent.putExtra("titlename", titlename);
				bIntent.putExtra("repid", strRepid);
				bIntent.putExtra("tabid", tabid);
				bIntent.putExtra("writetime", writetime);
				bIntent.putExtra("checkRead", checkRead);
				bIntent.putExtra("userid", userid);
				bIntent.putExtra("organid", strOrganid);
				startActivity(bIntent);
			}
		});

	
		layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button) this.findViewById(R.id.btnbacktomain);
		btnback = (Button) this.findViewById(R.id.btnback);
		datanull = (LinearLayout) this.findViewById(R.id.datanull);
		// The footer is inflated once and reused. Getlist removes it before adding it, so reloads
		// never stack a second copy.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		// Hidden until a GetMore finishes, which makes it visible.
		morebutton.setVisibility(View.INVISIBLE);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);

		handler = new Handler();
		mlistview = (PullToRefreshListView) findViewById(R.id.newslist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);
		// The search header added next takes position 0 of this ListView. That is why clicks
		// subtract one from the position and onScroll subtracts two.
		actualListView = mlistview.getRefreshableView();
		LayoutInflater Inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		headerView = (View) Inflater.inflate(R.layout.search_header, null);
		keyword_edit = (EditText) headerView.findViewById(R.id.edit_email);
		actualListView.addHeaderView(headerView);

		keyword_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				y = keyword_edit.getY();
				height = keyword_edit.getHeight();
				// Moves the activity content up by the field's own y offset in pixels over 300 ms.
				// fillAfter keeps it there while the search screen opens.
				final TranslateAnimation animation = new TranslateAnimation(0,
						0, 0, -y);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The search screen opens only after the slide has ended.
						getSearchResult();
						overridePendingTransition(R.anim.animation_2,
								R.anim.animation_1);
					}
				});
				rl_activity.startAnimation(animation);
			}
		});

		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// GetDataTask asks after the newest row this screen shows; before its first rows there is none
				if (adapter != null && mListItems.size() > 0)
					new GetDataTask().execute();
				else
					mlistview.onRefreshComplete();
			}
		});

		morebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);

				// The "more" button waits 2000 ms before loading, so the progress bar stays
				// visible. The request then runs in a GetMore task, off the main thread.
				handler.postDelayed(new Runnable() {

					public void run() {
						new GetMore().execute(false);
					}
				}, 2000);

			}

		});
		actualListView.setOnScrollListener(this);
		// The loading image's background must be an AnimationDrawable or this cast throws.
		// Stopping it before starting makes the animation play again.
		Drawable background = loadinggif.getBackground();
		anim = (AnimationDrawable) background;
		anim.stop();
		anim.start();
		// 计算屏幕密度
		new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;

		// A long press enters selection mode; a plain click either opens the record or toggles its
		// tick.
		actualListView.setOnItemLongClickListener(itemLongClick);
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		// Read once here. getView uses it to pick the row background when a row view is first
		// inflated.
		theme = PreferenceHelper.getTheme(this.getApplicationContext());
		
		btn_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The delete and the reload are separate tasks started back to back. The reload
				// fetches the server's list and replaces mListItems when it finishes.
				new deleteErpList().execute();
				new Getlist().execute();
			}
		});
		
	}

	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate and each return from the
		// detail, search or new-report screens, so the list is fetched from the server each time.
		new Getlist().execute();
		super.onResume();
	}

	/**
	 * Hands the report id, the parent id and a hint text to the search screen.
	 */
	public void getSearchResult() {
		Intent bIntent = new Intent(this, report_data_search.class);
		String hint = getString(R.string.inputtitle1);
		bIntent.putExtra("Q_ID", id);
		bIntent.putExtra("parentid", parentid);
		bIntent.putExtra("hint", hint);
		bIntent.putExtra("titlename", titlename);
		startActivity(bIntent);
	}

	/**
	 * Fetches the full record list for one report. It returns the parsed rows; an empty list on a
	 * non-200 status; the list already held on "NODATA" or "[]"; and, on an exception inside the
	 * try, the rows parsed before it.
	 */
	public LinkedList<Map<String, Object>> getReportrecordsArray(String path,
			String t_id, String parentId) throws Exception {
		LinkedList<Map<String, Object>> reportrecordsLists = new LinkedList<Map<String, Object>>();
		// 定义HttpClient
		HttpClient httpClient = new DefaultHttpClient();
		// 定义HttpPost
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getReportRecord"));
		// A null or empty id sends no Q_ID field at all.
		if (!TextUtils.isEmpty(t_id)) {
			params.add(new BasicNameValuePair("Q_ID", t_id));
		}
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("parentid", "parentid2"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpResponse myResponse = httpClient.execute(NewsContentRequest);
			StringBuilder NewsContents = new StringBuilder();
			// Any other status skips parsing and returns the empty list, which Getlist shows as
			// the no-data view.
			if (myResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(myResponse.getEntity()
								.getContent()));
				String temp = reader.readLine();
				while (temp != null) {
					NewsContents.append(temp);
					temp = reader.readLine();
				}
				report_result = NewsContents.toString();
				// Only the exact bodies "NODATA" and "[]" return early. They return the list
				// already held, which is null before the first successful load. This runs in
				// Getlist's worker, so the toast is shown on the UI thread.
				if (report_result.equals("NODATA")) {
					handler.post(new Runnable() {
						public void run() {
							showtoast();
						}
					});
					return mListItems;
				} else if (report_result.equals("[]")) {
					handler.post(new Runnable() {
						public void run() {
							showtoast();
						}
					});
					return mListItems;
				}
				// This is a local that shadows the field, so a full load leaves the field parentid
				// unchanged.
				String parentid = null;
				JSONArray NewsArray = new JSONArray(report_result);
				int length = NewsArray.length();
				// Besides building each row map, every pass overwrites the fields writetime,
				// userid, is_new, checkRead, checkEdit, tabid, strRepid and strOrganid, so after
				// the loop they hold the last record's values. A record missing any key makes
				// getString throw, and the catch below returns the rows already added. For
				// example, a bad third record of five yields two rows.
				for (int i = 0; i < length; i++) {
					JSONObject reportrecordsObject = NewsArray.getJSONObject(i);
					String q_id = reportrecordsObject.getString("Q_ID");
					writetime = reportrecordsObject.getString("writetime");
					String organid = reportrecordsObject.getString("organid");
					userid = reportrecordsObject.getString("userid");
					String sess_organid = reportrecordsObject.getString("sess_organid");
					String sess_userid = reportrecordsObject.getString("sess_userid");
					String title = reportrecordsObject.getString("title");
					String username = reportrecordsObject
							.getString("username");
					String memo = reportrecordsObject.getString("memo");
					is_new = reportrecordsObject.getString("new_priv");
					checkRead = reportrecordsObject.getString("checkRead");
					checkEdit = reportrecordsObject.getString("checkEdit");
					String checkDelete = reportrecordsObject.getString("checkDelete");
					tabid = reportrecordsObject.getString("tabid");
					parentid = reportrecordsObject.getString("parentid");
					String webtitle = reportrecordsObject.getString("webtitle");
					strRepid = q_id;
					strOrganid = organid;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("writetime", writetime);
					map.put("organid", organid);
					map.put("userid", userid);
					map.put("title", title);
					map.put("memo", memo);
					map.put("checkRead", checkRead);
					map.put("checkEdit", checkEdit);
					map.put("checkDelete", checkDelete);
					map.put("parentid", parentid);
					map.put("tabid", tabid);
					map.put("webtitle", webtitle);
					map.put("sess_organid", sess_organid);
					map.put("sess_userid", sess_userid);
					map.put("username", username);
					reportrecordsLists.add(map);
				}
			
				// The parentid of the last record parsed decides which back button is shown. If it
				// equals the requested id, only the back-to-main button is visible. The buttons
				// switch on the UI thread.
				final boolean top = parentid.equals(t_id);
				handler.post(new Runnable() {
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
		} catch (Exception e) {
			// Failures such as an unreachable server or a body that is not a JSON array end here
			// and are only printed.
			e.printStackTrace();
		}
		return reportrecordsLists;
	}

	/**
	 * Closes this screen.
	 */
	public void OnBackToMain(View v) {
		finish();
	}

	/**
	 * Opens report_shop_list without finishing this screen.
	 */
	public void BackToRoot(View v) {
		Intent bIntent = null;
		bIntent = new Intent(this, report_shop_list.class);
		startActivity(bIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In selection mode any key, not only Back, leaves the mode. The ticks, the three
		// selection lists and the delete bar are cleared, and a fresh adapter is set so every row
		// is rebound without checkboxes.
		if(ischeck == true){
			this.adapter.notifyDataSetChanged();
			this.ischeck = false;
			this.state.clear();
			checked_list.clear();
			Q_userId.clear();
			Q_writetime.clear();
			deleteLayout.setVisibility(View.GONE);
			adapter = new ReportrecordsAdapter(getApplicationContext());
			this.actualListView.setAdapter(adapter);
		}else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The Back key performs a click on whichever back button the last full load made
			// visible. Returning true consumes every key, so the system's own Back handling never
			// runs here.
			if (btnbacktomain.getVisibility() == android.view.View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
		}
		return true;
	}

	/**
	 * Builds a custom toast from the toast layout with the "no new data" text, stretched across
	 * the top of the screen.
	 */
	public void showtoast() {
		String no_new_data = getString(R.string.no_new_data);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toast, null);
		TextView toastinfo = (TextView) view.findViewById(R.id.toastinfo);
		toastinfo.setTextColor(Color.WHITE);
		toastinfo.setText(no_new_data);
		Toast toast = new Toast(this);
		toast.setView(view);
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0,
				(int) (50 * density));
		toast.show();
	}

	/**
	 * Appends older rows. It sends the current row count as CURRITERMS and the writetime of the
	 * first row as LATEST_ID. With an empty or null list, reading the first row throws before any
	 * request is made, and GetMore catches it.
	 */
	public void getMore(String more_path) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost NewsContentRequest = new HttpPost(more_path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getReportRecord"));
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("CURRITERMS", String
				.valueOf(mListItems.size())));
		params.add(new BasicNameValuePair("Q_ID", strRepid));
		params.add(new BasicNameValuePair("LATEST_ID", String.valueOf(mListItems
				.get(0).get("writetime"))));
		final LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpResponse myResponse = httpClient.execute(NewsContentRequest);
			StringBuilder NewsContents = new StringBuilder();
			if (myResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(myResponse.getEntity()
								.getContent()));
				String temp = reader.readLine();
				while (temp != null) {
					NewsContents.append(temp);
					temp = reader.readLine();
				}
				String resultStr = NewsContents.toString();
				// A "NODATA" reply turns off auto-loading by removing the scroll listener and
				// shows the all-loaded text in the footer. Parsing the same body as JSON then
				// throws, so no rows are added.
				if (resultStr.equals("NODATA")) {
					final String all_been_loaded = getString(R.string.all_been_loaded);
					handler.post(new Runnable() {
						public void run() {
							actualListView.setOnScrollListener(null);
							moreview.setOnClickListener(null);
							moretext.setText(all_been_loaded);
							moreview.setFadingEdgeLength(0);
						}
					});
				}
				JSONArray NewsArray = new JSONArray(resultStr);
				int length = NewsArray.length();
				Log.e("length=======", length + "");
				for (int i = 0; i < length; i++) {
					JSONObject reportrecordsObject = NewsArray.getJSONObject(i);
					String q_id = reportrecordsObject.getString("Q_ID");
					String writetime = reportrecordsObject.getString(
							"writetime");
					String organid = reportrecordsObject.getString("organid");
					String userid = reportrecordsObject.getString("userid");
					String tabid = reportrecordsObject.getString("tabid");
					String title = reportrecordsObject.getString("title");
					String username = reportrecordsObject
							.getString("username");
					String memo = reportrecordsObject.getString("memo");
					String checkRead = reportrecordsObject
							.getString("checkRead");
					String checkEdit = reportrecordsObject
							.getString("checkEdit");
					String checkDelete = reportrecordsObject.getString("checkDelete");
					// Unlike the full load, this writes the field parentid.
					parentid = reportrecordsObject.getString("parentid");

					// Rows from this path carry no webtitle, sess_organid or sess_userid keys, so
					// getView binds null to those TextViews.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("writetime", writetime);
					map.put("organid", organid);
					map.put("userid", userid);
					map.put("title", title);
					map.put("memo", memo);
					map.put("checkRead", checkRead);
					map.put("checkEdit", checkEdit);
					map.put("checkDelete", checkDelete);
					map.put("parentid", parentid);
					map.put("tabid", tabid);
					map.put("username", username);
					more.add(map);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted whether or not parsing worked; an empty batch only refreshes the views. It runs
		// on the UI thread because the adapter reads mListItems there.
		handler.post(new Runnable() {
			public void run() {
				mListItems.addAll(more);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Subtracting two leaves out the header and the footer. Example: 10 rows make 12 list
		// items. Scrolled to the end with firstVisibleItem 4 and 8 visible items, the value is 10,
		// equal to getCount.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With nine rows or fewer, the back-to-top arrow is hidden and no automatic load is tried.
		if (adapter.getCount() <= 9) {
			mTopImageView.setVisibility(View.GONE);
		} else {
			// Loads only once scrolling has stopped with the last row on screen. The footer
			// switches to its progress state first.
			if (lastVisibleIndex == adapter.getCount()
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new GetMore().execute(true);
					}
				}, 6);

			}
		}
	}

	/**
	 * The Boolean passed to execute says whether scrolling started the load. It is handed through
	 * doInBackground to onPostExecute, so only scroll loads bring back the back-to-top arrow.
	 */
	private class GetMore extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... fromScroll) {
			try {
				getMore(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fromScroll[0];
		}

		@Override
		protected void onPostExecute(Boolean fromScroll) {
			// Puts the footer back into its idle state on the UI thread after each load.
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			if (fromScroll) {
				mTopImageView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(fromScroll);
		}
	}

	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... params) {

			try {
				// the list the adapter shows is replaced on the UI thread, in onPostExecute
				return getReportrecordsArray(path, id, parentid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On an exception the current list is returned, so what is shown stays the same.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Stores the result as the shared list. If the reply was "NODATA" before any rows were
			// held, the result is null; size() below then throws, and the catch leaves the views
			// as they are.
			mListItems = result;
			anim.stop();
			layout.setVisibility(View.GONE);
			// A "NODATA:flag:repid" reply fails JSON parsing and arrives as an empty list, but its
			// fields still set the button and the repid. For example, "NODATA:1:42" splits into
			// three parts, so isNewAviliavle becomes "1", strRepid becomes "42" and the new-report
			// button is shown.
			if (report_result != null && report_result.split(":").length > 2 && report_result.split(":")[0].equals("NODATA")) {
				String[] spStr = report_result.split(":");
				isNewAviliavle = spStr[1];
				strRepid = spStr[2];
				if (isNewAviliavle.equals("1")) {
					button.setVisibility(View.VISIBLE);
				}
			}
			// is_new is the new_priv value of the last record parsed. It is never reset, so it
			// stays set across later loads that parse nothing.
			if (is_new != null && is_new.equals("1")) {
				button.setVisibility(View.VISIBLE);
			}
			try {
				// An empty list swaps the list view for the no-data view.
				if(mListItems.size() == 0){
					mTopImageView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					actualListView.setVisibility(View.GONE);
				}else{
				actualListView.removeFooterView(moreview);
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				actualListView.setVisibility(View.VISIBLE);
				datanull.setVisibility(View.GONE);
				// The adapter reads mListItems on every call, so once the adapter exists, a notify
				// is enough after the list is swapped.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new ReportrecordsAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The hidden TextViews in the row carry the record fields, so clicks read them from
			// the tag instead of from mListItems. The search header and the "more" footer carry none.
			if (!(view.getTag() instanceof ViewHolder)) return;
			holder = (ViewHolder) view.getTag();
			String sess_organid = (String) holder.sess_organid.getText();
			String sess_userid = (String) holder.sess_userid.getText();
			String q_id = (String) holder.q_idText.getText();
			String organid = (String) holder.organid.getText();
			String userid = (String) holder.userid.getText();
			String tabid = (String) holder.tabid.getText();
			String checkDelete = (String) holder.checkDelete.getText();
			String checkEdit = (String) holder.checkEdit.getText();
			String checkRead = (String) holder.checkRead.getText();
			String writetime = (String) holder.time.getText();
			// Subtracts one for the search header to get the index into mListItems and the state
			// map.
			int p = position - 1;
			if (ischeck == true) {
				CheckBox isCheck = (CheckBox) view.findViewById(R.id.check);
				// The tick is set on any row tapped in this mode, but only rows with checkDelete
				// "1" are recorded for deletion.
				if(isCheck.isChecked() == false){
//					判断此次点击是否为选中    是  执行下面语句                如果是已经选中的再次点击   执行else里的方法
					isCheck.setChecked(true);
					// Records this row's repid even when the row cannot be deleted. The last tap
					// decides the repid sent with the whole batch.
					Q_id = q_id;
					if (isCheck.isChecked() == true && (mListItems.get(p).get("checkDelete").equals("1"))) {
						state.put(p, isCheck.isChecked());
						checked_list.add(writetime);
						Q_userId.add(userid);
						Q_writetime.add(writetime);
					}
				}else{
					// Unticking removes the position from state, and removes the entries whose
					// writetime matches from the three aligned lists.
					isCheck.setChecked(false);
					state.remove(p);
					for (int i = 0; i < checked_list.size(); i++) {
						String has_id = checked_list.get(i);
						if (writetime.equals(has_id)) {
							checked_list.remove(i);
							Q_writetime.remove(i);
							Q_userId.remove(i);
						}
					}
				}
			} else {
				Intent intent = new Intent( report_shop_datalist.this,
						report_details_view.class);
				// The detail URL is OaUrl, then the portal path resource, then a query built from
				// this row's fields, the session and the screen title. The bundle carries the same
				// fields plus the writer's organ and user ids.
				weburl = getString(R.string.url_report_portal1);
				String urlstr = OaUrl
						+weburl
						+ "?" + "P=" + Psession + "&ATYPE="
						+ "getReportDetail" + "&A=" + "loadList" + "&repid="
						+ q_id + "&tabid=" + tabid + "&writetime=" + writetime
						+ "&checkRead=" + checkRead + "&userid=" + userid + "&op=" + "1" + "&organid=" + organid + "&checkEdit=" + checkEdit + "&title=" + titlename;
				Bundle bundle = new Bundle();
				intent.putExtra("url", urlstr);
				intent.putExtra("isDetail", true);
				intent.putExtra("title", titlename);
				bundle.putString("repid", q_id);
				bundle.putString("writetime", writetime);
				bundle.putString("organid", organid);
				bundle.putString("userid", userid);
				bundle.putString("writeorgan", sess_organid);
				bundle.putString("writer", sess_userid);
				bundle.putString("checkDelete", checkDelete);
				bundle.putString("checkEdit", checkEdit);
				bundle.putString("checkRead", checkRead);
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Enters selection mode without ticking the pressed row. Refreshing the adapter makes getView
	 * show checkboxes on deletable rows, and returning true keeps the same press from also firing
	 * the click.
	 */
	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View arg1,
				int position, long id) {
			adapter.notifyDataSetChanged();
			ischeck = true;
			deleteLayout.setVisibility(View.VISIBLE);
			return true;
		}
	};

	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		// the newer rows, put on top of the adapter's list on the UI thread
		private LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... params) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost ContentRequest = new HttpPost(path);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Read outside the try; onRefresh starts this task only when the list has rows.
			String LATEST_ID = (String) mListItems.get(0).get("writetime");
			param.add(new BasicNameValuePair("Q_ID", id));
			param.add(new BasicNameValuePair("P", Psession));
			param.add(new BasicNameValuePair("ATYPE", "getReportRecord"));
			param.add(new BasicNameValuePair("A", "getNew"));
			param.add(new BasicNameValuePair("LATEST_ID", LATEST_ID));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, HTTP.UTF_8);
				ContentRequest.setEntity(entity);
				HttpResponse myResponse = httpClient.execute(ContentRequest);
				StringBuilder sb = new StringBuilder();
				if (myResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(myResponse.getEntity()
									.getContent()));
					String temp = reader.readLine();
					while (temp != null) {
						sb.append(temp);
						temp = reader.readLine();
					}
					String resultStr = sb.toString();

					// "NODATA" returns null, so onPostExecute shows the no-new-data toast.
					if (!resultStr.equals("NODATA")) {
						JSONArray NewsArray = new JSONArray(resultStr);
						newsnum = NewsArray.length();
						// Walking the array backwards and adding each row at the front keeps the
						// server's order. For example, [A, B, C] is added as C, then B, then A,
						// giving [A, B, C]. newsnum keeps the batch size.
						for (int i = newsnum - 1; i + 1 > 0; i--) {
							JSONObject reportrecordsObject = NewsArray
									.getJSONObject(i);
							String q_id = reportrecordsObject.getString("Q_ID");
							String writetime = reportrecordsObject
									.getString("writetime");
							String organid = reportrecordsObject.getString(
									"organid");
							String userid = reportrecordsObject.getString(
									"userid");
							String title = reportrecordsObject.getString("title");
							String memo = reportrecordsObject.getString("memo");
							String checkRead = reportrecordsObject
									.getString("checkRead");
							String checkEdit = reportrecordsObject
									.getString("checkEdit");
							 String checkDelete = reportrecordsObject.getString("checkDelete");
							String tabid = reportrecordsObject.getString(
									"tabid");
							String username = reportrecordsObject
									.getString("username");
							parentid = reportrecordsObject.getString("parentid");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("q_id", q_id);
							map.put("writetime", writetime);
							map.put("organid", organid);
							map.put("userid", userid);
							map.put("title", title);
							map.put("memo", memo);
							map.put("checkRead", checkRead);
							map.put("checkEdit", checkEdit);
							map.put("checkDelete", checkDelete);
							map.put("parentid", parentid);
							map.put("username", username);
							map.put("tabid", tabid);

							fresh.addFirst(map);
						}
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The new rows travel in fresh, not in this return value.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// A null result only comes from "NODATA". fresh is empty then, so the insert below
			// adds nothing.
			if (result == null) {
				showtoast();
				result = mListItems;
			}
			// The new rows go above the existing ones, and the refresh spinner stops after the
			// adapter is notified.
			mListItems.addAll(0, fresh);
			adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * ListView Item设置
	 * */
	public class ReportrecordsAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ReportrecordsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Counts the static list directly, so every change to mListItems must be followed by
			// notifyDataSetChanged on the UI thread.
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
			// A newly inflated row view gets the background for the saved theme and a holder as
			// its tag; recycled views reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.report_record_item,
						null);
				if (theme == R.style.AppTheme_Black) {
					convertView.setBackgroundResource(R.drawable.item_background2);
				} else {
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder = new ViewHolder();
				holder.isCheck = (CheckBox) convertView.findViewById(R.id.check);
				holder.sess_organid = (TextView) convertView
						.findViewById(R.id.sess_organid);
				holder.sess_userid = (TextView) convertView
						.findViewById(R.id.sess_userid);
				holder.userid = (TextView) convertView.findViewById(R.id.userid);
				holder.webtitle = (TextView) convertView.findViewById(R.id.webtitle);
				holder.title = (TextView) convertView.findViewById(R.id.titletext);
				holder.q_idText = (TextView) convertView.findViewById(R.id.q_idText);
				holder.name = (TextView) convertView.findViewById(R.id.nametext);
				holder.time = (TextView) convertView.findViewById(R.id.timetext);
				holder.parent_id = (TextView) convertView.findViewById(R.id.parentid);
				holder.tabid = (TextView) convertView.findViewById(R.id.tabid);
				holder.organid = (TextView) convertView.findViewById(R.id.organid);
				holder.checkRead = (TextView) convertView
						.findViewById(R.id.checkread);
				holder.checkEdit = (TextView) convertView
						.findViewById(R.id.checkedit);
				holder.checkDelete = (TextView) convertView
						.findViewById(R.id.checkdelete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The checkbox shows only in selection mode, and only on rows whose checkDelete is
			// "1".
			if (ischeck == true ) {
				String checkDelete = (String) mListItems.get(position).get("checkDelete");
				 	if(checkDelete.equals("1")){
				 		holder.isCheck.setVisibility(View.VISIBLE);
				 	}else {
						holder.isCheck.setVisibility(View.GONE);
					}
			}else{
				 holder.isCheck.setVisibility(View.GONE);
			}
	//根据多选框状态的不同来确定它的显示样式
			boolean res = false;
			// The tick comes from the state map alone and is set on every bind, so a recycled view
			// never keeps another row's tick.
			if (state.get(position) == null) {
				res = false;
			}else{
				res = true;
			}
			holder.isCheck.setChecked(res);

			// Every field is bound again on each call, because a recycled view may have shown
			// another row.
			holder.webtitle.setText((String) mListItems.get(position).get(
					"webtitle"));
			holder.sess_organid.setText((String) mListItems.get(position).get(
					"sess_organid"));
			holder.sess_userid.setText((String) mListItems.get(position).get(
					"sess_userid"));
			holder.userid.setText((String) mListItems.get(position).get(
					"userid"));
			holder.title.setText((String) mListItems.get(position).get("title"));
			holder.q_idText.setText((String) mListItems.get(position).get("q_id"));
			holder.time.setText((String) mListItems.get(position).get("writetime"));
			holder.parent_id.setText((String) mListItems.get(position).get("parentid"));
			holder.tabid.setText((String) mListItems.get(position).get("tabid"));
			holder.organid.setText((String) mListItems.get(position).get("organid"));
			holder.checkRead.setText((String) mListItems.get(position).get("checkRead"));
			holder.checkEdit.setText((String) mListItems.get(position).get("checkEdit"));
			holder.checkDelete.setText((String) mListItems.get(position).get("checkDelete"));
			// The visible line joins the username, the build_time label and the writetime, with
			// three spaces between each.
			holder.name.setText((String) mListItems.get(position).get(
					"username") + "   "
					+ getString(R.string.build_time) + "   "
					+ (String) mListItems.get(position).get("writetime"));

			return convertView;
		}
	}

	/**
	 * 对象容器类封装
	 * */
	public final class ViewHolder {
		public CheckBox isCheck;
		public TextView title; // 标题
		public TextView webtitle;
		public TextView name; // 发布者
		public TextView sess_organid;
		public TextView sess_userid;
		public TextView organid;
		public TextView time; // 时间
		public TextView checkEdit;
		public TextView checkRead;
		public TextView checkDelete;
		public TextView parent_id;
		public TextView tabid;
		public TextView userid;
		public TextView q_idText;
	}
	//批量删除
	public  class deleteErpList extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// Posts the ticked records for deletion and reports "ok" or an empty string to
			// onPostExecute.
			String statu="";
			String userIdStr = "";
			String writetimeStr = "";
			// Joins the values with commas and no trailing comma, so ["u1", "u2"] becomes "u1,u2".
			// An empty selection sends empty strings.
			for (String str:Q_userId){
				if (userIdStr.equals("")) {
					userIdStr += str;
				}else {
					userIdStr += "," + str;
				}
			}
			for (String str:Q_writetime){
				if (writetimeStr.equals("")) {
					writetimeStr += str;
				}else {
					writetimeStr += "," + str;
				}
			}
			// A fixed path appended to the saved server address.
			deleteErpPath= OaUrl+"/mobile/reportshop/delete_data.php";
			HttpPost httpPost = new HttpPost(deleteErpPath);
			List<NameValuePair> p_erp=new ArrayList<NameValuePair>();
			p_erp.add(new BasicNameValuePair("P", Psession));
			p_erp.add(new BasicNameValuePair("repid", Q_id));
			p_erp.add(new BasicNameValuePair("useridlist", userIdStr));
			p_erp.add(new BasicNameValuePair("writetimelist", writetimeStr));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(p_erp, HTTP.UTF_8);
				httpPost.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// The result is "ok" only on HTTP 200; the body is read and ignored. Any other
				// status, or a caught protocol or I/O failure, returns "", which leaves mListItems
				// unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					EntityUtils.toString(httpResponse.getEntity());
					statu = "ok";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return statu;
		}
		
		 @Override
         protected void onPostExecute(String result) {
				// Rows whose writetime was selected are dropped from the shared list, here on the UI
				// thread. After a removal i steps back and the next pass starts over, so the row that
				// moved into slot i is checked against every selected entry too.
				for(int i=0;"ok".equals(result)&&i<mListItems.size();i++)
				{
				for(int j=0;j<checked_list.size();j++)
				{
					 String note_id=(String) mListItems.get(i).get("writetime");
					if(note_id.equals(checked_list.get(j)))
					{
						mListItems.remove(i);
						i--;
						break;
					}
				}
				}
			 // Selection mode ends whatever the result, and the delete bar is hidden.
			 ischeck = false;
			 state.clear();
			 checked_list.clear();
			 Q_userId.clear();
			 Q_writetime.clear();
			 adapter.notifyDataSetChanged();
			 deleteLayout.setVisibility(View.GONE);
			 super.onPostExecute(result);
         }
	}
}
