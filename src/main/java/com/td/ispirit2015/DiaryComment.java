package com.td.ispirit2015;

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
import com.td.list.DiaryCommFriendList;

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
 * Comment on a shared diary (extra "q_id"). An addressee may be picked with DiaryCommFriendList
 * (result 1 with "friendName"). Posts P, ATYPE=addComment, Q_ID, TO_NAME, CONTENT to url_diary;
 * the reply {status, msg} is toasted and status "1" closes the screen.
 */
public class DiaryComment extends BaseActivity {
	private static final int FRIEND_CODE = 1;
	private String OaUrl, Psession, q_id, toName = "";
	private EditText editText;
	private TextView toText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_comment);
		SharedPreferences Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		q_id = getIntent().getStringExtra("q_id");
		editText = (EditText) findViewById(R.id.editText);
		toText = (TextView) findViewById(R.id.toName);
	}

	public void OnChooseFriend(View v) {
		startActivityForResult(new Intent(this, DiaryCommFriendList.class), FRIEND_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FRIEND_CODE && resultCode == 1 && data != null) {
			toName = data.getStringExtra("friendName");
			toText.setText("@" + toName);
		}
	}

	public void OnSend(View v) {
		if (editText.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.input_comment), Toast.LENGTH_SHORT).show();
			return;
		}
		new SendTask().execute(editText.getText().toString().trim());
	}

	public void OnBackToMain(View v) {
		finish();
	}

	private class SendTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... text) {
			try {
				HttpPost post = new HttpPost(OaUrl + getString(R.string.url_diary));
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("P", Psession));
				params.add(new BasicNameValuePair("ATYPE", "addComment"));
				params.add(new BasicNameValuePair("Q_ID", q_id));
				params.add(new BasicNameValuePair("TO_NAME", toName));
				params.add(new BasicNameValuePair("CONTENT", text[0]));
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == 200)
					return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Toast.makeText(DiaryComment.this, getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(DiaryComment.this, result.optString("msg"), Toast.LENGTH_SHORT).show();
			if ("1".equals(result.optString("status")))
				finish();
		}
	}
}
