/*
 * Shows a paged community feed in a pull-to-refresh list, loaded from the server's sns data
 * endpoint with the server URL and session token kept in the "login" preferences. MyTask loads
 * page 1 into a fresh shared list, installs a new adapter and adds a "more" footer when a full
 * page of 10 came back. When scrolling stops at the end of the list, GetMore runs getMore for the
 * next page, which is appended on the UI thread. The title popup switches between the home and
 * global feeds by setting type and rerunning MyTask. Results from the post screens either bump a
 * comment count or reload page 1.
 */
package com.td.community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.lib.PullToRefreshBase.OnRefreshListener;
import com.td.lib.PullToRefreshListView;
import com.td.utils.AvatarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so onScroll and onScrollStateChanged below drive
 * the loading of further pages.
 */
public class CommunityActivity extends BaseActivity implements OnScrollListener {
	private AnimationDrawable anim;
	private String OaUrl;
	private String Psession;
	private ListView listView;
	private PullToRefreshListView mlistview;
	private Handler handler;
	private View moreview, headerView;
	private RelativeLayout morebutton;
	private ProgressBar moreprogress;
	private TextView moretext, loadingText;
	/**
	 * Set by onScroll and compared with the adapter's item count in onScrollStateChanged to detect
	 * that the end of the list is on screen.
	 */
	private int lastVisibleIndex;
	private MyListAdapter mAdapter;
	private HttpRequest httprequest;
	public static Drawable drawable;
	/**
	 * Shared by every task and the adapter: MyTask swaps in a new instance, getMore appends to it
	 * on the UI thread, and ClickEvent and onActivityResult index into it.
	 */
	ArrayList<CommunityInfo> list = new ArrayList<CommunityInfo>();
	private String weburl, profile_avatar;
	public static final String TAG = "CommunityActivity";
	/**
	 * Page most recently loaded. MyTask resets it to 1, getMore asks for current_page + 1, and
	 * GetMore increments it only after getMore returns normally.
	 */
	private int current_page = 1;
	private boolean isRefresh = false;
	private CircleImageView circleImageView;
	private RelativeLayout home, global;
	/**
	 * An empty string selects the home feed; "global" adds &global=1 to every data request.
	 */
	private String type = "";
	private LinearLayout layout;
	private ImageView loadinggif;
	private LinearLayout nodata;
	private int theme;
	boolean hasClickOptation = false;

	public String getOaUrl() {
		return OaUrl;
	}

	public void setOaUrl(String oaUrl) {
		OaUrl = oaUrl;
	}

	/**
	 * Request codes that onActivityResult tells apart; function starts the new-post screen with
	 * NEW_COMMUNITY_CODE.
	 */
	public static int COMMENT_COMMUNITY_CODE = 1, NEW_COMMUNITY_CODE = 2;

	private SharedPreferences Shared;
	private Button title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community);
		// The image loader must be initialised before any getInstance() user loads images, so this
		// runs before the adapter exists.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		httprequest = new HttpRequest();
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata = (LinearLayout) findViewById(R.id.nodata);
		anim = new AnimationDrawable();
		// The spinner is the ImageView's background, which must be an AnimationDrawable or the
		// cast throws. It keeps running until MyTask's onPostExecute stops it.
		Drawable ob = loadinggif.getBackground();
		anim = (AnimationDrawable) ob;
		anim.stop();
		anim.start();
		theme = PreferenceHelper.getTheme(getApplicationContext());
		// Preferences named "login" supply the server base URL, the session token passed as P on
		// requests, and the user's avatar value.
		Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.communityurl);
		title = (Button) findViewById(R.id.title);
		// Footer row shown below the list only while more pages may exist. Its button, progress
		// bar and loading text are toggled by onScrollStateChanged and GetMore.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		morebutton.setVisibility(View.GONE);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		headerView = getLayoutInflater().inflate(R.layout.community_header, null);// 头部
		circleImageView = (CircleImageView) headerView.findViewById(R.id.avartar);
		profile_avatar = Shared.getString("avatar", "");
		// The avatar values "0" and "1" map to bundled images. Any other non-empty value is turned
		// into a server URL and downloaded off the UI thread, and an empty value shows the default
		// icon.
		if (profile_avatar != null && !profile_avatar.equals("")) {
			if (profile_avatar.equals("0")) {
				circleImageView.setImageResource(R.drawable.avatar0);
			} else if (profile_avatar.equals("1")) {
				circleImageView.setImageResource(R.drawable.avatar1);
			} else {
				profile_avatar = AvatarUtils.getAvatarUrl(OaUrl, Psession, profile_avatar);
				new myTaskOfImage().execute(profile_avatar);
			}
		} else {
			circleImageView.setImageResource(R.drawable.icon);
		}

		handler = new Handler();
		mlistview = (PullToRefreshListView) findViewById(R.id.list);
		listView = mlistview.getRefreshableView();
		// The header sits at list position 0, so item positions are one past their index in list,
		// which ClickEvent corrects. On older Android versions, addHeaderView has to come before
		// setAdapter, which MyTask calls later.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(new ClickEvent());
		listView.setOnScrollListener(this);

		mlistview.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// 刷新
				if (list != null) {
					// The footer is removed before reloading so that MyTask adds it back only when
					// the new first page is full.
					listView.removeFooterView(moreview);
					new MyTask().execute();

				}

			}
		});
		// Initial load of page 1. The loading layout and spinner stay visible until it finishes.
		new MyTask().execute();
		title.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The arrow points up while the popup is open; chooseMethod's dismiss listener
				// sets it back to the down arrow for the same theme.
				if (theme == R.style.AppTheme_White)
					title.setCompoundDrawablesWithIntrinsicBounds(null, null,
							getResources().getDrawable(R.drawable.arrow_up_white), null);
				else
					title.setCompoundDrawablesWithIntrinsicBounds(null, null,
							getResources().getDrawable(R.drawable.arrow_up_blue), null);
				chooseMethod();

			}
		});
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * Returns the raw response text from HttpRequest.getDataList with the session token. Callers
	 * parse it as an object whose "data" holds a "datalist" array.
	 */
	private String getJSONArray(String url) {
		String result = httprequest.getDataList(url, Psession, "community", null);
		return result;
	}

	/**
	 * Fetches the page after current_page, 10 items per page; for example, current_page 1 requests
	 * curpage=2. Because current_page only advances in GetMore after this returns, two calls made
	 * before then fetch the same page twice.
	 */
	public ArrayList getMore(String path) throws Exception {
		String url = OaUrl + "/mobile/sns/data.php?curpage=" + (current_page + 1) + "&pagelimit=10"
				+ (type.equals("global") ? "&global=1" : "");
		String result = getJSONArray(url);
		final ArrayList<CommunityInfo> more = new ArrayList<CommunityInfo>();
		try {
			JSONObject response = new JSONObject(result);
			// "data" is read as a string and parsed again, and datalist is compared as text with
			// "[]", so the end-of-data check only matches an exactly empty array.
			JSONObject json = new JSONObject(response.getString("data"));
			String datalist = json.getString("datalist");
			JSONArray dataArray = new JSONArray(datalist);
			// An empty datalist means there are no more pages. Removing the scroll listener stops
			// further page loads until MyTask puts a new list in place and restores both, and the
			// footer then shows the all-loaded text.
			if (datalist.equals("[]")) {
				handler.post(new Runnable() {
					public void run() {
						listView.setOnScrollListener(null);
						moreview.setOnClickListener(null);
						moretext.setText(getString(R.string.all_been_loaded));
						moreview.setFadingEdgeLength(0);
					}
				});
			}
			// A JSONException part way through leaves the items parsed so far in more, and those
			// are still appended below.
			int length = dataArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = dataArray.getJSONObject(i);
				// getJSONArray and getString throw on a missing field, ending the parse for this
				// and later items. The user fields use optString, which yields "" when absent.
				JSONArray imgsArray = item.getJSONArray("imgs");
				ArrayList<ImgInfo> imglist = new ArrayList<ImgInfo>();
				for (int j = 0; j < imgsArray.length(); j++) {
					JSONObject img = imgsArray.getJSONObject(j);
					String text = img.getString("text");
					String src = img.getString("src");
					// src is appended as is, so the "&P=" session parameter only forms a query
					// parameter when src already carries a query string.
					String imgurl = OaUrl + src + "&P=" + Psession;
					ImgInfo imgInfo = new ImgInfo();
					imgInfo.setSrc(src);
					imgInfo.setText(text);
					imgInfo.setThumb(imgurl);
					imglist.add(imgInfo);
				}
				String fid = item.getString("fid");
				String q_id = item.getString("id");
				String text = item.getString("text");
				String source = item.getString("source");
				String created_at = item.getString("created_at");
				String module = item.getString("module");
				String comments_count = item.getString("comments_count");
				String upvote_count = item.getString("upvote_count");
				String uid = item.getString("uid");
				String is_upvote = item.getString("is_upvote");
				// "user" is read as a string and then parsed, so the field must hold an object or
				// a string containing one.
				JSONObject userObject = new JSONObject(item.getString("user"));
				String uidS = userObject.optString("uid");
				String avatar = userObject.optString("avatar");
				// The raw avatar value is turned into a full URL with the server base and session
				// token before it is stored.
				avatar = AvatarUtils.getAvatarUrl(OaUrl, Psession, avatar);
				String user_name = userObject.optString("user_name");
				String dept_name = userObject.optString("dept_name");
				String user_priv_name = userObject.optString("user_priv_name");
				String short_dept_name = userObject.optString("short_dept_name");
				String dept_id = userObject.optString("dept_id");
				String dept_id_other = userObject.optString("dept_id_other");
				String user_priv_other = userObject.optString("user_priv_other");

				String post_dept = userObject.optString("post_dept");
				String post_priv = userObject.optString("post_priv");
				String user_priv = userObject.optString("user_priv");
				CommunityInfo communityInfo = new CommunityInfo();
				communityInfo.setQ_id(q_id);
				communityInfo.setText(text);
				communityInfo.setSource(source);
				communityInfo.setCreated_at(created_at);
				communityInfo.setModule(module);
				communityInfo.setUidS(uidS);
				communityInfo.setAvatar(avatar);
				communityInfo.setUser_name(user_name);
				communityInfo.setDept_name(dept_name);
				communityInfo.setUser_priv_name(user_priv_name);
				communityInfo.setShort_dept_name(short_dept_name);
				communityInfo.setDept_id(dept_id);
				communityInfo.setDept_id_other(dept_id_other);
				communityInfo.setUser_priv_other(user_priv_other);
				communityInfo.setPost_dept(post_dept);
				communityInfo.setPost_priv(post_priv);
				communityInfo.setUser_priv(user_priv);
				communityInfo.setComments_count(comments_count);
				communityInfo.setUpvote_count(upvote_count);
				communityInfo.setImgInfoList(imglist);
				communityInfo.setFid(fid);
				communityInfo.setUid(uid);
				communityInfo.setIs_upvote(is_upvote);
				more.add(communityInfo);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getMore runs in GetMore's background thread, so the page is appended to the shared list
		// on the UI thread.
		handler.post(new Runnable() {
			public void run() {
				list.addAll(more);
				mAdapter.notifyDataSetChanged();
			}
		});

		// Returns the shared list; the new page is appended to it on the UI thread.
		return list;

	}

	/**
	 * Opens the detail screen for the tapped item, passing the CommunityInfo as a Parcelable under
	 * "community".
	 */
	private class ClickEvent implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position 0 is the list header
			int i = position - 1;
			if (list != null) {
				// This rejects the header, where i is -1, and the footer, where i equals
				// list.size().
				if (i >= 0 && i < list.size()) {
					Intent intent = new Intent(CommunityActivity.this, CommunityDetails.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("community", list.get(i));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reloads page 1 of the current feed into a new list, then rebuilds the adapter and footer on
	 * the UI thread.
	 */
	class MyTask extends AsyncTask<Void, Void, ArrayList<CommunityInfo>> {

		@Override
		protected ArrayList<CommunityInfo> doInBackground(Void... params) {
			// The new list is created on the background thread. The old adapter keeps the previous
			// list until onPostExecute installs a new adapter, so the home and global handlers
			// clear the old list first to blank the screen.
			list = new ArrayList<CommunityInfo>();
			current_page = 1;
			// Always page 1; the global variant only adds the global=1 parameter.
			String url = OaUrl + "/mobile/sns/data.php?curpage=" + 1 + "&pagelimit=10";
			if (type.equals("global"))
				url = OaUrl + "/mobile/sns/data.php?curpage=" + 1 + "&pagelimit=10&global=1";
			String result = getJSONArray(url);
			try {
				JSONObject response = new JSONObject(result);
				JSONObject json = new JSONObject(response.getString("data"));
				String datalist = json.getString("datalist");
				JSONArray dataArray = new JSONArray(datalist);
				int length = dataArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = dataArray.getJSONObject(i);
					JSONArray imgsArray = item.getJSONArray("imgs");
					ArrayList<ImgInfo> imglist = new ArrayList<ImgInfo>();
					for (int j = 0; j < imgsArray.length(); j++) {
						JSONObject img = imgsArray.getJSONObject(j);
						String text = img.getString("text");
						String src = img.getString("src");
						String imgurl = OaUrl + src + "&P=" + Psession;
						ImgInfo imgInfo = new ImgInfo();
						imgInfo.setSrc(src);
						imgInfo.setText(text);
						imgInfo.setThumb(imgurl);
						imglist.add(imgInfo);
					}
					String fid = item.getString("fid");
					String q_id = item.getString("id");
					String text = item.getString("text");
					String source = item.getString("source");
					String created_at = item.getString("created_at");
					String module = item.getString("module");
					String comments_count = item.getString("comments_count");
					String upvote_count = item.getString("upvote_count");
					String uid = item.getString("uid");
					String is_upvote = item.getString("is_upvote");
					JSONObject userObject = new JSONObject(item.getString("user"));
					String uidS = userObject.optString("uid");
					String avatar = userObject.optString("avatar");
					avatar = AvatarUtils.getAvatarUrl(OaUrl, Psession, avatar);
					String user_name = userObject.optString("user_name");
					String dept_name = userObject.optString("dept_name");
					String user_priv_name = userObject.optString("user_priv_name");
					String short_dept_name = userObject.optString("short_dept_name");
					String dept_id = userObject.optString("dept_id");
					String dept_id_other = userObject.optString("dept_id_other");
					String user_priv_other = userObject.optString("user_priv_other");
					String post_dept = userObject.optString("post_dept");
					String post_priv = userObject.optString("post_priv");
					String user_priv = userObject.optString("user_priv");
					CommunityInfo communityInfo = new CommunityInfo();
					communityInfo.setQ_id(q_id);
					communityInfo.setText(text);
					communityInfo.setSource(source);
					communityInfo.setCreated_at(created_at);
					communityInfo.setModule(module);
					communityInfo.setUidS(uidS);
					communityInfo.setAvatar(avatar);
					communityInfo.setUser_name(user_name);
					communityInfo.setDept_name(dept_name);
					communityInfo.setUser_priv_name(user_priv_name);
					communityInfo.setShort_dept_name(short_dept_name);
					communityInfo.setDept_id(dept_id);
					communityInfo.setDept_id_other(dept_id_other);
					communityInfo.setUser_priv_other(user_priv_other);
					communityInfo.setPost_dept(post_dept);
					communityInfo.setPost_priv(post_priv);
					communityInfo.setUser_priv(user_priv);
					communityInfo.setComments_count(comments_count);
					communityInfo.setUpvote_count(upvote_count);
					communityInfo.setImgInfoList(imglist);
					communityInfo.setFid(fid);
					communityInfo.setUid(uid);
					communityInfo.setIs_upvote(is_upvote);
					list.add(communityInfo);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return list;

		}

		@Override
		protected void onPostExecute(ArrayList<CommunityInfo> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			// An empty first page, including one left empty by a parse failure, shows the no-data
			// view.
			if (list.size() == 0) {
				nodata.setVisibility(View.VISIBLE);
			} else {
				nodata.setVisibility(View.GONE);
			}
			// A short page means there is nothing more to fetch, so no footer is added. For
			// example, 7 items get no footer and 10 items get one.
			if (list.size() < 10) {
				mAdapter = new MyListAdapter(CommunityActivity.this, list);
				listView.setAdapter(mAdapter);
			} else {
				listView.addFooterView(moreview);
				listView.setFooterDividersEnabled(false);
				mAdapter = new MyListAdapter(CommunityActivity.this, list);
				listView.setAdapter(mAdapter);
			}
			// This restores the scroll listener and footer text that getMore removes and replaces
			// once it reaches the end of the data.
			listView.setOnScrollListener(CommunityActivity.this);
			moretext.setText(getString(R.string.more));
			// Hides the pull-to-refresh header, whether the load was started by a pull or not.
			mlistview.onRefreshComplete();
		}

	}

	/**
	 * Fetches the next page off the UI thread and then returns the footer from its loading state
	 * to the button.
	 */
	class GetMore extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getMore(OaUrl + weburl);
				// This is skipped when getMore throws, for example when the response cannot be
				// parsed at all, so the same page is requested next time. An empty last page still
				// advances the counter.
				current_page++;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Undoes the loading state set in onScrollStateChanged.
			morebutton.setVisibility(View.VISIBLE);
			moreprogress.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
		}

	}

	/**
	 * Downloads the header avatar. The result is kept in the static drawable field, and
	 * onPostExecute reads that field rather than its argument.
	 */
	class myTaskOfImage extends AsyncTask<String, String, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {
			drawable = loadImageFromUrl(params[0]);
			return drawable;

		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A null result, from a bad URL or an I/O error, falls back to the default icon.
			if (drawable == null) {
				circleImageView.setImageResource(R.drawable.icon);
			} else {
				circleImageView.setImageDrawable(drawable);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fires when scrolling comes to rest with lastVisibleIndex equal to the adapter's count. It
	 * shows the footer's progress and text, then starts GetMore after a one-second delay.
	 */
	public void onScrollStateChanged(AbsListView Abview, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == mAdapter.getCount()) {
			moreprogress.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				public void run() {
					new GetMore().execute();
				}
			}, 1000);
		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// This is the last visible position minus one. Example: firstVisibleItem 3 with
		// visibleItemCount 8 gives position 10 and a value of 9. With one header row, 9 data rows
		// and the footer at position 10, that matches an adapter count of 9 once the footer is on
		// screen.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;

	}

	/**
	 * Opens the new-post screen for a result. onActivityResult reloads page 1 when it reports
	 * "newSucess".
	 */
	public void function(View view) {

		Intent intent = new Intent(this, newCommunity.class);
		intent.putExtra("action", "new");
		startActivityForResult(intent, NEW_COMMUNITY_CODE);
	}

	/**
	 * action and fid reach upvoteTask as params[0] and params[1].
	 */
	public void upvote(String action, String fid) {
		new upvoteTask().execute(action, fid);
	}

	/**
	 * Posts P, action and fid as a UTF-8 form to upvote.php. Exceptions are printed and not passed
	 * on, and onPostExecute changes nothing on screen.
	 */
	class upvoteTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String httpresult = "";
			String url = OaUrl + "/mobile/sns/upvote.php";
			HttpPost ContentRequest = new HttpPost(url);
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("P", Psession));
			params1.add(new BasicNameValuePair("action", params[0]));
			params1.add(new BasicNameValuePair("fid", params[1]));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params1, "UTF-8");
				ContentRequest.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpresult = EntityUtils.toString(httpResponse.getEntity());
					StringBuffer original = new StringBuffer(httpresult);
					original.toString();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Replaced by a new window on each chooseMethod call; the home and global handlers dismiss the
	 * current one.
	 */
	PopupWindow mPopupWindow;

	public void chooseMethod() {
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View PopNew = mLayoutInflater.inflate(R.layout.community_pop, null);
		View v = findViewById(R.id.relativeLayout1);
		// A background drawable is set because, on older Android versions, a PopupWindow needs one
		// for outside touches and the back key to dismiss it.
		mPopupWindow = new PopupWindow(PopNew, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setAnimationStyle(R.style.popAnimation);
		// The popup drops down below relativeLayout1 with a 5-pixel vertical offset.
		mPopupWindow.showAsDropDown(v, 0, 5);
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				if (theme == R.style.AppTheme_White)
					title.setCompoundDrawablesWithIntrinsicBounds(null, null,
							getResources().getDrawable(R.drawable.arrow_down_white), null);
				else title.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(R.drawable.arrow_down_blue), null);
			}
		});
		home = (RelativeLayout) PopNew.findViewById(R.id.home);
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// type is set before MyTask starts, because MyTask reads it on its background
				// thread to build the URL.
				type = "";
				// Clearing the list and notifying the old adapter empties the screen right away,
				// before the new list arrives.
				list.clear();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				listView.removeFooterView(moreview);
				anim.start();
				layout.setVisibility(View.VISIBLE);
				new MyTask().execute();
				mPopupWindow.dismiss();
				hasClickOptation = false;
				title.setText(getString(R.string.home));
			}
		});
		global = (RelativeLayout) PopNew.findViewById(R.id.global);
		global.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				anim.start();
				layout.setVisibility(View.VISIBLE);
				// Same sequence as the home handler, but with type "global" so that MyTask and
				// getMore add global=1.
				type = "global";
				list.clear();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				listView.removeFooterView(moreview);
				new MyTask().execute();
				mPopupWindow.dismiss();
				hasClickOptation = false;
				title.setText(getString(R.string.global));
			}

		});

	}

	/**
	 * Downloads the URL's content as a stream and decodes it into a Drawable. Returns null when
	 * the URL is malformed or an I/O error occurs.
	 */
	public Drawable loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		Drawable d = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
			d = Drawable.createFromStream(i, "src");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adds one to the comment count of the item at "position" (default 0). The position
		// indexes list directly, and the stored count must parse as an integer; for example, "4"
		// becomes "5".
		if (data != null && requestCode == COMMENT_COMMUNITY_CODE) {
			boolean sendSucess = data.getBooleanExtra("sendSucess", false);
			int position = data.getIntExtra("position", 0);
			if (sendSucess) {
				String comments_count = String.valueOf(Integer.parseInt(list.get(position)
						.getComments_count()) + 1);
				list.get(position).setComments_count(comments_count);
				mAdapter.notifyDataSetChanged();
			}
		}
		// After a successful new post, the footer is dropped and page 1 is reloaded so that the
		// new post appears and the footer is decided again.
		if (data != null && requestCode == NEW_COMMUNITY_CODE) {
			boolean newSucess = data.getBooleanExtra("newSucess", false);
			if (newSucess) {
				 if (list==null) {
		               return;
		         }
				 listView.removeFooterView(moreview);
				new MyTask().execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
