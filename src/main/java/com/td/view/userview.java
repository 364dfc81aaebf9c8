package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newemail;
import com.td.ispirit2015.sendmessage;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A person's card (from userlist, hrlist and emailview by user_uid/user_id/user_name; from
 * moreinfo with isProfile=true for the signed-in user). Offers a message or a mail to the person.
 */
public class userview extends BaseActivity {
	private TextView nameText, deptText, privText, mobileText, telText, mailText;
	private String OaUrl, Psession;
	private String user_id, user_uid, user_name, dept_name = "", priv_name = "";
	private boolean isFromEmail, isProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userview);
		nameText = (TextView) findViewById(R.id.user_name);
		deptText = (TextView) findViewById(R.id.user_dept);
		privText = (TextView) findViewById(R.id.user_priv);
		mobileText = (TextView) findViewById(R.id.user_mobile);
		telText = (TextView) findViewById(R.id.user_tel);
		mailText = (TextView) findViewById(R.id.user_mail);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intent = getIntent();
		isProfile = intent.getBooleanExtra("isProfile", false);
		isFromEmail = intent.getBooleanExtra("isFromEmail", false);
		user_id = intent.getStringExtra("user_id");
		user_uid = intent.getStringExtra("user_uid");
		user_name = intent.getStringExtra("user_name");
		if (isProfile) {
			user_uid = Shared.getString("UID", "");
			user_name = Shared.getString("User_name", "");
			findViewById(R.id.user_buttons).setVisibility(View.GONE);
		}
		nameText.setText(user_name);
		new CardTask().execute();
	}

	public void OnBack(View v) {
		finish();
	}

	public void OnSendMessage(View v) {
		Intent intent = new Intent(this, sendmessage.class);
		intent.putExtra("chooseintent", 1);
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_uid", user_uid);
		intent.putExtra("user_id", user_id);
		intent.putExtra("department", dept_name);
		intent.putExtra("role", priv_name);
		intent.putExtra("isFromEmail", isFromEmail);
		startActivity(intent);
	}

	public void OnSendEmail(View v) {
		Intent intent = new Intent(this, newemail.class);
		intent.putExtra("chooseintent", 1);
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_uid", user_uid);
		intent.putExtra("priv_name", priv_name);
		intent.putExtra("dept_name", dept_name);
		startActivity(intent);
	}

	private class CardTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				HttpPost request = new HttpPost(OaUrl + getString(R.string.url_user_card));
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("P", Psession));
				param.add(new BasicNameValuePair("USER_UID", user_uid == null ? "" : user_uid));
				param.add(new BasicNameValuePair("USER_ID", user_id == null ? "" : user_id));
				request.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject card) {
			if (card == null) {
				return;
			}
			user_uid = card.optString("user_uid", user_uid);
			user_id = card.optString("user_id", user_id);
			user_name = card.optString("user_name", user_name);
			dept_name = card.optString("dept_name");
			priv_name = card.optString("priv_name");
			nameText.setText(user_name);
			deptText.setText(getString(R.string.user_dept) + dept_name);
			privText.setText(getString(R.string.user_priv) + priv_name);
			mobileText.setText(getString(R.string.user_mobile) + card.optString("mobil_no"));
			telText.setText(getString(R.string.user_tel) + card.optString("tel_no_dept"));
			mailText.setText(getString(R.string.user_mail) + card.optString("email"));
		}
	}
}
