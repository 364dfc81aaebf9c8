package com.td.view;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results of the phone-book search of tel_nosearch: the entries of the office server's phone book
 * (area, area code, postcode) that match every field given.
 */
public class tel_noview extends BaseActivity {
	private String OaUrl, Psession, weburl;
	private String strArea, strTel_no, strPost_no;
	private ListView resultlist;
	private LinearLayout layout, datanull;
	private TextView textnull;
	private AnimationDrawable anim;
	private ArrayList<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_noview);
		SharedPreferences Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_tel_no);
		strArea = getIntent().getStringExtra("strArea");
		strTel_no = getIntent().getStringExtra("strTel_no");
		strPost_no = getIntent().getStringExtra("strPost_no");
		resultlist = (ListView) findViewById(R.id.resultlist);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		textnull = (TextView) findViewById(R.id.textnull);
		ImageView loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.start();
		new GetList().execute();
	}

	public void OnBackToMain(View view) {
		finish();
	}

	private class GetList extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("AREA", strArea == null ? "" : strArea));
			params.add(new BasicNameValuePair("TEL_NO", strTel_no == null ? "" : strTel_no));
			params.add(new BasicNameValuePair("POST_NO", strPost_no == null ? "" : strPost_no));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					return "";
				}
				JSONArray array = new JSONArray(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("area", item.getString("area"));
					map.put("tel_no", getString(R.string.area_code) + item.getString("tel_no"));
					map.put("post_no", getString(R.string.postcode) + item.getString("post_no"));
					mListItems.add(map);
				}
				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			if (mListItems.size() == 0) {
				resultlist.setVisibility(View.GONE);
				datanull.setVisibility(View.VISIBLE);
				textnull.setText(result.equals("OK") ? R.string.tel_no_none : R.string.connection_failed);
			} else {
				datanull.setVisibility(View.GONE);
				resultlist.setVisibility(View.VISIBLE);
				resultlist.setAdapter(new SimpleAdapter(tel_noview.this, mListItems, R.layout.tel_noitem,
						new String[] { "area", "tel_no", "post_no" },
						new int[] { R.id.areaText, R.id.telText, R.id.postText }));
			}
		}
	}
}
