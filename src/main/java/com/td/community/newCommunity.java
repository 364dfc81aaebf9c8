package com.td.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Writes a new post ("new") or a comment on a post / a reply to a comment ("comment", "reply",
 * with fid, toid, cid). A comment hands back sendSucess and its position, a new post newSucess.
 */
public class newCommunity extends BaseActivity {
	private String OaUrl, Psession, action, fid, toid, cid;
	private int position;
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_comment);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		fid = intent.getStringExtra("fid");
		toid = intent.getStringExtra("toid");
		cid = intent.getStringExtra("cid");
		position = intent.getIntExtra("position", 0);
		editText = (EditText) findViewById(R.id.editText);
		TextView title = (TextView) findViewById(R.id.textView1);
		if ("reply".equals(action)) {
			title.setText("回复");
		} else if ("new".equals(action)) {
			title.setText(R.string.community_new);
		}
	}

	public void OnBackToMain(View view) {
		finish();
	}

	public void OnSend(View v) {
		String text = editText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, R.string.community_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		new SendTask().execute(text);
	}

	private class SendTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... text) {
			boolean isNew = "new".equals(action);
			HttpPost request = new HttpPost(OaUrl + getString(isNew ? R.string.communityurl_new : R.string.communityurl1));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("action", action));
			if (!isNew) {
				params.add(new BasicNameValuePair("fid", fid));
				params.add(new BasicNameValuePair("toid", toid));
				params.add(new BasicNameValuePair("cid", cid));
			}
			params.add(new BasicNameValuePair("text", text[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			boolean ok = result != null && "ok".equals(result.optString("status"));
			Toast.makeText(newCommunity.this, result == null ? getString(R.string.community_failed)
					: result.optString("msg"), Toast.LENGTH_SHORT).show();
			if (!ok) {
				return;
			}
			Intent data = new Intent();
			if ("new".equals(action)) {
				data.putExtra("newSucess", true);
			} else {
				data.putExtra("sendSucess", true);
				data.putExtra("position", position);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
