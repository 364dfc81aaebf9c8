package com.td.ispirit2015;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.td.lib.BaseActivity;
import com.td.view.emailview;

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

/** Searches the inbox by keyword (queryEmail) and opens a found mail in emailview. */
public class SearchEmailList extends BaseActivity {
	private static final String[] KEYS = { "q_id", "read_flag", "subject", "send_time", "from_name",
			"has_attachment", "important_desc", "is_webmail", "from_user_id", "content", "specific_time",
			"to_name", "to_id", "user_uid", "dept_name", "priv_name", "to_priv_name", "to_dept_name",
			"copy_to_id", "copy_to_name", "copy_priv_name", "copy_dept_name" };
	private EditText keyword_edit;
	private ListView listView;
	private TextView textnull;
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	private String OaUrl, Psession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchemaillist);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		keyword_edit = (EditText) findViewById(R.id.edit_email);
		listView = (ListView) findViewById(R.id.searchlist);
		textnull = (TextView) findViewById(R.id.textnull);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = mListItems.get(position);
				Intent intent = new Intent(SearchEmailList.this, emailview.class);
				for (String key : KEYS) {
					intent.putExtra(key, (String) item.get(key));
				}
				intent.putExtra("etype", "receive");
				startActivity(intent);
			}
		});
	}

	public void OnBack(View v) {
		finish();
	}

	public void OnSearch(View v) {
		String kword = keyword_edit.getText().toString().trim();
		if (kword.length() > 0) {
			new SearchTask().execute(kword);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... kword) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			try {
				HttpPost request = new HttpPost(OaUrl + getString(R.string.url_email));
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("P", Psession));
				params.add(new BasicNameValuePair("Kword", kword[0]));
				params.add(new BasicNameValuePair("ATYPE", "queryEmail"));
				params.add(new BasicNameValuePair("A", "loadList"));
				params.add(new BasicNameValuePair("ETYPE", "receive"));
				params.add(new BasicNameValuePair("PAGE_SIZE", "10"));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					JSONArray array = new JSONArray(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						for (String key : KEYS) {
							map.put(key, item.optString(key, ""));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			mListItems = result;
			textnull.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
			listView.setAdapter(new SimpleAdapter(SearchEmailList.this, mListItems,
					android.R.layout.simple_list_item_2, new String[] { "subject", "from_name" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
