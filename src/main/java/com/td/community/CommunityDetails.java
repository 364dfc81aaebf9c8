/*
 * Shows one community post passed in through the Intent and loads its comments from the server.
 * onCreate reads the server base URL and session from the "login" preferences, fills the post
 * header in getDate, then starts MyTask, which fetches and parses the comments off the UI thread
 * into the shared list field. onPostExecute binds that list to the ListView, and tapping a comment
 * opens newCommunity to reply, reading the same list by position. Emoticon codes in the post text
 * become inline images through imageGetter, and tapping a thumbnail opens ImagePagerActivity.
 */
package com.td.community;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.adapter.Communtiy_DetailsAdapter;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.Expressions;
import com.td.lib.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityDetails extends BaseActivity {
	private TextView name, create_at;
	TextView content;
	private ImageView avator;
	private ListView lv_details;
	NoScrollGridView gridView;
	private LinearLayout link_layout;
	private TextView upvote_count,comment_count;
	private ImageView comment;
	private TextView content_text;
	private SharedPreferences Shared;
	private String OaUrl,Psession;
	private HttpRequest httprequest;
	private Communtiy_DetailsAdapter mAdapter;
	/**
	 * Parallel lists: the code at index i of emo_name is replaced by the drawable resource id at
	 * index i of emo_image, so both must stay the same length and order.
	 */
	private ArrayList<String> emo_name = new ArrayList<>();
	private ArrayList<Integer> emo_image =new ArrayList<>();
	private CommunityInfo communityInfo;
	/**
	 * Filled by MyTask on a background thread, then read on the UI thread by onPostExecute and by
	 * ClickEvent, whose row positions index it directly.
	 */
	ArrayList<CommunityInfo> list = new ArrayList<CommunityInfo>();
	/**
	 * Thumbnail URLs of the post's images, in the order of its image list, shared with the grid
	 * click handler.
	 */
	private String[] imgurl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_details);
		

		httprequest = new HttpRequest();
		// OaUrl and Psession must be read before MyTask runs, since its request URL is built from
		// them; missing keys yield empty strings.
		Shared = getSharedPreferences("login", Activity.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		gridView = (NoScrollGridView) findViewById(R.id.gridView);
		content_text = (TextView) findViewById(R.id.content_text);
		link_layout = (LinearLayout) findViewById(R.id.link_layout);
		avator = (ImageView) findViewById(R.id.avator);
		create_at = (TextView) findViewById(R.id.created_at);
		lv_details = (ListView) findViewById(R.id.lv_details);
		upvote_count = (TextView) findViewById(R.id.upvote_count);
		comment_count = (TextView) findViewById(R.id.comment_count);
		comment = (ImageView) findViewById(R.id.comment);
		
		lv_details.setOnItemClickListener(new ClickEvent());
		// getDate must run before MyTask starts because doInBackground reads
		// communityInfo.getFid().
		getDate();
		new MyTask().execute();
		

		
	}
	/**
	 * Fills the post header from the "community" Parcelable extra; the extra and its text must be
	 * non-null, or the calls below throw.
	 */
	public void getDate(){
		Intent intent = getIntent();
		communityInfo = intent.getParcelableExtra("community");
		String uid = communityInfo.getUid();
		String text = communityInfo.getText();
		String source = communityInfo.getSource();
		String created_at = communityInfo.getCreated_at();
		String module = communityInfo.getModule();
		String avatar = communityInfo.getAvatar();
		String user_name = communityInfo.getUser_name();
		ArrayList<ImgInfo> mgInfolist = communityInfo.getImgInfoList();
		// One slot per image; a post with no images gives a zero-length array, which hides the
		// grid further down.
		imgurl = new String[mgInfolist.size()];
		for (int j = 0; j < mgInfolist.size(); j++) {
			String thumb = mgInfolist.get(j).getThumb();
			imgurl[j] = thumb;
		}
		String comments_count = communityInfo.getComments_count();
		String upvote_count = communityInfo.getUpvote_count();
		
		ImageLoader.getInstance().displayImage(avatar, avator);
		name.setText(user_name);
		content.setMovementMethod(LinkMovementMethod.getInstance());		
		// Emoticon replacement runs only when the text has both brackets and no "[]" anywhere, so
		// a text containing "[]" is rendered with none of its codes replaced.
		if(text.contains("[")&&(text.contains("]"))&&(!text.contains("[]"))){
			emo_name = Expressions.getEmo_Name();
			emo_image = Expressions.getEmo_Image();
			for(int i=0;i<emo_name.size();i++){
				if(text.contains(emo_name.get(i))){
					// Each match becomes <img src='N'/> with N the decimal resource id, which
					// imageGetter parses back into a drawable; replace swaps every occurrence of
					// the code.
					text = text.replace(emo_name.get(i), "<img src='"+emo_image.get(i)+"'/>");
				}
			}
			// The second table is tried only if the text still contains "[sina" after the first
			// pass.
			if(text.contains("[sina")&&(text.contains("]"))){
				emo_name = Expressions.getSinaEmo_Name();
				emo_image = Expressions.getSinaEmo_Image();
				for(int i=0;i<emo_name.size();i++){
					if(text.contains(emo_name.get(i))){
						text = text.replace(emo_name.get(i), "<img src='"+emo_image.get(i)+"'/>");
					}
				}
			}
			String text1 = "<html><body>"+text+"</body></html>";
			
			// Only this branch supplies imageGetter, so inline images are resolved only here.
			content.setText(Html.fromHtml(text1,imageGetter,null));
		}else{
			String text1 = "<html><body>"+text+"</body></html>";
			content.setText(Html.fromHtml(text1));
		}
		create_at.setText(created_at);
		// Counts are shown verbatim in parentheses, so "5" displays as "(5)".
		comment_count.setText("("+comments_count+")");
		this.upvote_count.setText("("+upvote_count+")");
		if (imgurl == null || imgurl.length<=0) {
			isVisible(View.GONE);
		}else {
			// 有图片
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(new MyGridAdapter(imgurl, this));
			// The link layout is hidden whenever the post has images.
			link_layout.setVisibility(View.GONE);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Opens the viewer with every thumbnail URL and the tapped index, so paging
					// starts at that image.
					imageBrower(position, imgurl);
				}
			});
		}

	}
	ImageGetter imageGetter = new ImageGetter() {
		@Override
		public Drawable getDrawable(String s) {
			// The src attribute must be a decimal resource id produced by the replacements above.
			// Any other <img> src gets no drawable and renders as a placeholder.
			int id;
			try {
				id = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return null;
			}
			Drawable drawable = getResources().getDrawable(id);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	};
	/**
	 * Called when the post has no images; hides the grid and the link layout together.
	 */
	private void isVisible(int gone) {
		link_layout.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		
	}
	
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	/**
	 * Returns the raw response string for url from HttpRequest with the session; parsing happens
	 * in MyTask.
	 */
	private String getJSONArray(String url) {
		String result = httprequest.getDataList(url, Psession, "",null);
		return result;
	}
	class MyTask extends AsyncTask<Void, Void, ArrayList<CommunityInfo>> {

		@Override
		protected ArrayList<CommunityInfo> doInBackground(Void... params) {
			// The session goes both in the P query parameter and to getDataList; fid selects which
			// post's comments are fetched.
			String url = OaUrl + "/mobile/sns/get_comment.php?P=" + Psession + "&fid="
					+ communityInfo.getFid();
			String result = getJSONArray(url);
			try {
				// Expected shape is {status, msg, data}, where data is itself a JSON object
				// holding paging fields and a datalist array; getString throws on a missing key,
				// which ends parsing early.
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				String msg = jsonObject.getString("msg");
				String datalistString = jsonObject.getString("data");
				JSONObject jsonObject2 = new JSONObject(datalistString);
				String curpage = jsonObject2.getString("curpage");
				String start = jsonObject2.getString("start");
				String totalpage = jsonObject2.getString("totalpage");
				String datalist = jsonObject2.getString("datalist");
				JSONArray jsonArray = new JSONArray(datalist);
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					JSONObject jsonObject3 = jsonArray.getJSONObject(i);
					String fid = jsonObject3.getString("fid");
					String q_id = jsonObject3.getString("id");
					String text = jsonObject3.getString("text");
					String created_at = jsonObject3.getString("created_at");
					String module = jsonObject3.getString("type");
					String uid = jsonObject3.getString("uid");
					String created_timestamp = jsonObject3.getString("created_timestamp");
					// The user field is parsed as a nested object whose fields use optString, so
					// missing keys become empty strings instead of aborting.
					JSONObject jsonObject4 = new JSONObject(jsonObject3.getString("user"));
					String uidS = jsonObject4.optString("uid");
					// For example, an avatar path "/a.php?u=7" gives OaUrl +
					// "/mobile/a.php?u=7&P=" + session.
					String avatar = OaUrl + "/mobile" + jsonObject4.optString("avatar") + "&P=" + Psession;
					String user_name = jsonObject4.optString("user_name");
					String dept_name = jsonObject4.optString("dept_name");
					String user_priv_name = jsonObject4.optString("user_priv_name");
					String short_dept_name = jsonObject4.optString("short_dept_name");
					String dept_id = jsonObject4.optString("dept_id");
					String user_priv_no = jsonObject4.optString("user_priv_no");
					String dept_id_other = jsonObject4.optString("dept_id_other");
					String user_priv_other = jsonObject4.optString("user_priv_other");
					String post_dept = jsonObject4.optString("post_dept");
					String post_priv = jsonObject4.optString("post_priv");
					String user_priv = jsonObject4.optString("user_priv");
					// This local shadows the activity's communityInfo field; the field was already
					// used for the URL above.
					CommunityInfo communityInfo = new CommunityInfo();
					// "to" is optional and set only when present, so it stays null for comments
					// without it.
					if (jsonObject3.has("to")) {
						String to = jsonObject3.getString("to");
						communityInfo.setTo(to);
					}
					
					communityInfo.setQ_id(q_id);
					communityInfo.setText(text);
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
					communityInfo.setFid(fid);
					communityInfo.setUid(uid);
					list.add(communityInfo);
				}
			} catch (JSONException e) {
				// On a JSON error the stack trace is printed and the comments parsed so far are
				// still returned.
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(ArrayList<CommunityInfo> result) {
			// An empty result hides the list instead of showing an empty ListView.
			if(result.size()!=0){
				lv_details.setVisibility(View.VISIBLE);
				// The adapter wraps the same list field that ClickEvent indexes, so list positions
				// match row positions.
				mAdapter = new Communtiy_DetailsAdapter(CommunityDetails.this, list);
				lv_details.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}else{
				lv_details.setVisibility(View.GONE);
			}
		}
	}
	public void OnBackToMain(View v) {
		finish();
	}
	/**
	 * Starts newCommunity in reply mode for the tapped comment, passing its post fid, the comment
	 * author's uid as toid and the comment id as cid.
	 */
	private class ClickEvent implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(CommunityDetails.this, newCommunity.class);
			intent.putExtra("action", "reply");
			intent.putExtra("fid", list.get(position).getFid());
			intent.putExtra("toid", list.get(position).getUid());
			intent.putExtra("cid", list.get(position).getQ_id());
			startActivity(intent);
		}

	}
}
