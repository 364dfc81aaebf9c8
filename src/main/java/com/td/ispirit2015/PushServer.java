package com.td.ispirit2015;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.td.lib.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the server for the new-item counts now and then. When a count grows it tells the home grid
 * ("pushoa", oadata "n^module,...") and the message list ("pushmsg_list", msgdata "n^message").
 */
public class PushServer extends Service {
	private Timer timer;
	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				poll();
			}
		}, 5000, 30000);
	}

	/** One round: fetch the counts and broadcast what grew. */
	void poll() {
		SharedPreferences shared = getSharedPreferences("login", 0);
		String oaUrl = shared.getString("OaUrl", "");
		if (oaUrl.equals("") || EventReceiver.isNetworkUnavailable())
			return;
		HttpPost post = new HttpPost(oaUrl + getString(R.string.check_new_url));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", shared.getString("Psession", "")));
		params.add(new BasicNameValuePair("UID", shared.getString("UID", "")));
		params.add(new BasicNameValuePair("LAST_UPDATE", shared.getString("last_update", "INIT")));
		params.add(new BasicNameValuePair("MODULES", "INIT"));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() != 200)
				return;
			JSONObject module = new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8))
					.getJSONArray("module").getJSONObject(0);
			StringBuilder grown = new StringBuilder();
			boolean message = false;
			for (Iterator<?> it = module.keys(); it.hasNext();) {
				String key = (String) it.next();
				int count = Integer.parseInt(module.getString(key));
				Integer before = counts.put(key, count);
				if (count > (before == null ? 0 : before)) {
					if (key.equals("message"))
						message = true;
					else
						grown.append(grown.length() == 0 ? "" : ",").append(key);
				}
			}
			if (grown.length() > 0)
				sendBroadcast(new Intent("pushoa").putExtra("oadata", "n^" + grown));
			if (message)
				sendBroadcast(new Intent("pushmsg_list").putExtra("msgdata", "n^message"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}
