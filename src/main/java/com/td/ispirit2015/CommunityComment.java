/*
 * Screen that posts a comment or a reply to the community endpoint. onCreate loads the session
 * token and server base URL from the "login" preferences, and the target ids and action from the
 * launching intent. OnSend runs SearchAsync, which calls getContactList off the main thread to
 * POST the form and parse the JSON reply. It then shows the server's message and closes the
 * screen.
 */
package com.td.ispirit2015;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class CommunityComment extends BaseActivity {
	private TextView reply;
	private String Psession;
	/**
	 * The target ids and the action come from intent extras; the action is sent unchanged and
	 * decides whether the reply's data object is parsed.
	 */
	private String weburl, OaUrl, action, fid, toid, cid;
	private EditText editText;
	private SharedPreferences Shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_comment);
		reply = (TextView) findViewById(R.id.textView1);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Missing values read as empty strings, so the request URL becomes just the relative path
		// from resources.
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		weburl = getString(R.string.communityurl1);
		Intent intent = this.getIntent();
		fid = intent.getStringExtra("fid");
		toid = intent.getStringExtra("toid");
		cid = intent.getStringExtra("cid");
		action = intent.getStringExtra("action");
		editText = (EditText) findViewById(R.id.editText);

		// Only "reply" changes the header text; any other action keeps the layout's label.
		if (action.equals("reply")) {
			reply.setText("回复");
		}
	}

	public void OnSend(View v) {
		new SearchAsync().execute();

	}

	public Map<String, Object> getContactList(String path) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("toid", toid));
		params.add(new BasicNameValuePair("cid", cid));
		// The text is read when the request is built and trimmed of outer whitespace, so what is
		// sent is the box's content at that moment.
		String text = editText.getText().toString().trim();
		params.add(new BasicNameValuePair("text", text));

		HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		NewsContentRequest.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
		StringBuilder str = new StringBuilder();
		// For any other status the map is returned empty.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {

			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));

			// Lines are joined without separators; JSON parsing does not need them.
			for (String s = buffer.readLine(); s != null; s = buffer
					.readLine()) {
				str.append(s);
			}
			String result = str.toString();
			JSONObject Result = new JSONObject(result);

			// getString throws if status or msg is missing, which reaches SearchAsync as an
			// exception and yields no result.
			String status = Result.getString("status");
			String msg = Result.getString("msg");

			if (action.equals("comment")) {
				JSONObject data = Result.getJSONObject("data");
				String commenttext = data.getString("text");
				String uid = data.getString("uid");
				// This local shadows the field; the fid sent in the request is unchanged.
				String fid = data.getString("fid");
				String id = data.getString("id");

				map.put("text", commenttext);
				map.put("uid", uid);

				map.put("id", id);
				map.put("fid", fid);
			}
			map.put("status", status);
			map.put("msg", msg);

		}

		return map;
	}

	public void OnBackToMain(View view) {
		this.finish();
	}

	@SuppressLint("ShowToast")
	private class SearchAsync extends AsyncTask<Void, Void, Map<String, Object>> {
		Map<String, Object> result;

		@Override
		protected Map<String, Object> doInBackground(Void... arg0) {
			try {

				String oaurl = OaUrl + weburl;
				// On any exception result stays null, because each send uses a new task instance.
				result = getContactList(oaurl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;

		}

		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);

			// An empty map from a non-200 reply has no "msg" entry, so nothing is shown and the
			// screen stays open.
			if (result != null && result.get("msg") != null) {
				Toast.makeText(CommunityComment.this, result.get("msg").toString(),
						Toast.LENGTH_SHORT).show();

				CommunityComment.this.finish();
			}
		}
	}
}
