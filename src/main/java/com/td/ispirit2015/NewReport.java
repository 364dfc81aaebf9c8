package com.td.ispirit2015;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
 * Writes a new record of the report "repid" (title and content); the report's data list shows it
 * when it comes back to the front.
 */
public class NewReport extends BaseActivity {
	private String OaUrl, Psession, repid, tabid;
	private EditText editTitle, editMemo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_report);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intent = getIntent();
		repid = intent.getStringExtra("repid");
		tabid = intent.getStringExtra("tabid");
		TextView titleName = (TextView) findViewById(R.id.textView1);
		titleName.setText(intent.getStringExtra("titlename") + " " + getString(R.string.new_report));
		editTitle = (EditText) findViewById(R.id.edit_title);
		editMemo = (EditText) findViewById(R.id.edit_memo);
	}

	public void OnBackToMain(View view) {
		finish();
	}

	public void OnSave(View view) {
		String title = editTitle.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, R.string.inputtitle1, Toast.LENGTH_SHORT).show();
			return;
		}
		new SaveTask().execute(title, editMemo.getText().toString().trim());
	}

	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			HttpPost request = new HttpPost(OaUrl + getString(R.string.url_reportshop_new_or_search));
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("P", Psession));
			list.add(new BasicNameValuePair("ATYPE", "saveReport"));
			list.add(new BasicNameValuePair("repid", repid));
			if (tabid != null) {
				list.add(new BasicNameValuePair("tabid", tabid));
			}
			list.add(new BasicNameValuePair("title", params[0]));
			list.add(new BasicNameValuePair("memo", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
					return "ok".equals(result.optString("status"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			Toast.makeText(NewReport.this, ok ? R.string.report_saved : R.string.report_save_failed,
					Toast.LENGTH_SHORT).show();
			if (ok) {
				finish();
			}
		}
	}
}
