package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.list.citylist;
import com.td.list.weathersearch;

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
 * The forecast of one city from the office server (url_weather, TYPE=3). The city is the extra
 * "City" (from weathersearch), else the last one shown; citylist hands back "prov_city_county".
 */
public class weatherview extends BaseActivity {
	private static final int CITY_CODE = 1;
	private String OaUrl, Psession, weburl;
	private String city;
	private TextView cityText, textnull;
	private ListView weatherlist;
	private LinearLayout layout, datanull;
	private AnimationDrawable anim;
	private SharedPreferences weatherShared;
	private ArrayList<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherview);
		SharedPreferences Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_weather);
		weatherShared = getSharedPreferences("weather", 0);
		cityText = (TextView) findViewById(R.id.cityText);
		textnull = (TextView) findViewById(R.id.textnull);
		weatherlist = (ListView) findViewById(R.id.weatherlist);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		ImageView loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = (AnimationDrawable) loadinggif.getBackground();
		city = getIntent().getStringExtra("City");
		if (TextUtils.isEmpty(city)) {
			city = weatherShared.getString("City", getString(R.string.beijing));
		}
		load();
	}

	private void load() {
		weatherShared.edit().putString("City", city).commit();
		cityText.setText(city);
		layout.setVisibility(View.VISIBLE);
		anim.start();
		new GetWeather().execute(city);
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/** Another city by name: the fixed list or typed text of weathersearch. */
	public void OnSearch(View view) {
		startActivity(new Intent(this, weathersearch.class));
		finish();
	}

	/** Another city through the province, city and county lists. */
	public void OnChooseCity(View view) {
		startActivityForResult(new Intent(this, citylist.class), CITY_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// citylist answers RESULT_CANCELED both ways; an empty CurrCity means nothing was picked
		if (requestCode == CITY_CODE && data != null && !TextUtils.isEmpty(data.getStringExtra("CurrCity"))) {
			String[] parts = data.getStringExtra("CurrCity").split("_");
			city = parts[parts.length - 1];
			load();
		}
	}

	private class GetWeather extends AsyncTask<String, Void, ArrayList<Map<String, Object>>> {
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(String... param) {
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("TYPE", "3"));
			params.add(new BasicNameValuePair("CITY", param[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					JSONObject json = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("date", item.getString("date"));
						map.put("weather", item.getString("weather"));
						map.put("temp", item.getString("temp"));
						map.put("wind", item.getString("wind"));
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			mListItems = result;
			if (mListItems.size() == 0) {
				weatherlist.setVisibility(View.GONE);
				datanull.setVisibility(View.VISIBLE);
				textnull.setText(R.string.noweather);
			} else {
				datanull.setVisibility(View.GONE);
				weatherlist.setVisibility(View.VISIBLE);
				weatherlist.setAdapter(new SimpleAdapter(weatherview.this, mListItems, R.layout.weatheritem,
						new String[] { "date", "weather", "temp", "wind" },
						new int[] { R.id.dateText, R.id.weatherText, R.id.tempText, R.id.windText }));
			}
		}
	}
}
