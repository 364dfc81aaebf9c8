package com.td.ispirit2015;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The auto-login screen: logs in with the extras username, password and address (as login does),
 * saves the session and the rest as login.saveuser does, then opens ispirittab. On a refused login
 * it goes back to login with "error"=1, on a connection failure with "loginerr"=2.
 */
public class loginprogress extends Activity {
	private String username, password, address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginprogress);
		username = getIntent().getStringExtra("username");
		password = getIntent().getStringExtra("password");
		address = getIntent().getStringExtra("address");
		((TextView) findViewById(R.id.loginprogress_text)).setText(getString(R.string.login_please_wait));
		new LoginTask().execute();
	}

	/** "1" logged in, "0" refused, "2" no connection. */
	private String loginCheck() {
		HttpPost post = new HttpPost(address + getString(R.string.url_login));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME", username));
		params.add(new BasicNameValuePair("PASSWORD", Base64.encodeToString(password.getBytes(), Base64.DEFAULT)));
		params.add(new BasicNameValuePair("SYSTIME", String.valueOf(System.currentTimeMillis())));
		params.add(new BasicNameValuePair("P_VER", "6"));
		params.add(new BasicNameValuePair("C_VER", getString(R.string.C_VER)));
		params.add(new BasicNameValuePair("encode_type", "1"));
		String body;
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() != 200)
				return "2";
			body = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return "2";
		}
		try {
			JSONObject json = new JSONObject(body);
			String webversion = json.getString("td_myoa_version");
			if (!"YES".equals(json.getString("status")) || Integer.parseInt(webversion.substring(0, 1)) < 8)
				return "0";
			String webversionsix = webversion.substring(webversion.lastIndexOf(".") + 1);
			SharedPreferences.Editor editor = getSharedPreferences("login", Activity.MODE_PRIVATE).edit();
			editor.putString("port", String.valueOf(json.getInt("myoa_tdim_port")));
			editor.putString("UID", json.getString("uid"));
			editor.putString("Psession", json.getString("session_id"));
			editor.putString("OaUrl", address);
			editor.putString("login_func_str", json.getString("login_func_str"));
			editor.putString("app_title", json.getString("app_title"));
			editor.putString("Web_version", webversion);
			editor.putString("User_name", json.getString("login_user_name"));
			editor.putInt("MessageView", 0);
			editor.putString("secure_key", json.optString("secure_key"));
			int timer = json.optInt("attendance_mobile_timer", 0);
			editor.putInt("attendance_mobile_timer", timer == 0 ? 600 : timer);
			if (Integer.parseInt(webversionsix) >= Integer.parseInt(getString(R.string.current_webversion))) {
				editor.putString("avatar", json.getString("avatar"));
				editor.putString("photo", json.getString("photo"));
				editor.putBoolean("isNewVersion", true);
			}
			if (Integer.parseInt(webversionsix) > Integer.parseInt(getString(R.string.current_webversion1)))
				editor.putString("myoa_online_ref_sec", json.getString("myoa_online_ref_sec"));
			editor.putString("webversionsix", webversionsix);
			editor.putString("myoa_appstore", json.getString("myoa_appstore"));
			editor.putString("my_app_list", json.getString("my_app_list"));
			editor.putString("components", json.optString("components"));
			editor.commit();
			getSharedPreferences("out", Activity.MODE_PRIVATE).edit().putBoolean("flag", false).commit();
			return "1";
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return loginCheck();
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent();
			if (result.equals("1")) {
				intent.setClass(loginprogress.this, ispirittab.class);
			} else {
				intent.setClass(loginprogress.this, login.class);
				if (result.equals("2")) {
					intent.putExtra("loginerr", 2);
				} else {
					intent.putExtra("error", 1);
					Toast.makeText(loginprogress.this, getString(R.string.login_again), Toast.LENGTH_LONG).show();
				}
			}
			startActivity(intent);
			finish();
		}
	}
}
