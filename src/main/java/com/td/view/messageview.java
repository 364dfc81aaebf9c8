package com.td.view;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.adapter.ChatAdapter;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.ChatEntity;
import com.td.lib.DataBaseHelper;
import com.td.lib.DataContent;
import com.td.utils.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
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
 * The chat with one person: the history from url_message (cached in massagedialog_table), sending
 * a text or a place picked in AddressActivity, and resending a failed message.
 */
public class messageview extends BaseActivity {

	private static final int FILE_DOWNLOAD_CODE = 1007;
	private static final int LOCATION_CODE = 1003;
	private String cate = "messageview";
	private SharedPreferences Shared;
	private String OaUrl, Psession, Uid, weburl, q_uid, q_name, update_time;
	private LinkedList<ChatEntity> list = new LinkedList<ChatEntity>();
	private ChatAdapter adapter;
	private ListView chatlist;
	private EditText editContent;
	private DataBaseHelper mDatabaseHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_message);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		Intent intent = getIntent();
		// messagelist passes the conversation as q_id/q_name (1), the tree passes the person (2)
		if (intent.getIntExtra("chooseintent", 1) == 2) {
			q_uid = intent.getStringExtra("user_uid");
			q_name = intent.getStringExtra("user_name");
		} else {
			q_uid = intent.getStringExtra("q_id");
			q_name = intent.getStringExtra("q_name");
		}
		((TextView) findViewById(R.id.q_nameText)).setText(q_name);
		chatlist = (ListView) findViewById(R.id.chatlist);
		editContent = (EditText) findViewById(R.id.editContent);
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), Uid);
		readCache();
		showList();
		new GetDialog().execute();
	}

	/** The adapter ignores observers, so every change of the list sets it again. */
	private void showList() {
		if (list.size() == 0) {
			return;
		}
		adapter = new ChatAdapter(this, list, Psession, OaUrl,
				getResources().getDisplayMetrics().density,
				getResources().getDisplayMetrics().widthPixels);
		chatlist.setAdapter(adapter);
		chatlist.setSelection(list.size() - 1);
	}

	private ChatEntity entity(String id, String name, String content, String send_time, String face,
			String msg_type_name, boolean fromme, String msg_cate, String send_timestamps) {
		return new ChatEntity(id, name, content, send_time, face, null,
				msg_type_name, fromme ? R.layout.chatb : R.layout.chata, msg_cate,
				send_timestamps, update_time, "", false, false);
	}

	private void readCache() {
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select update_time from message_time where cate=? and q_uid=?",
				new String[] { cate, q_uid });
		if (c.moveToNext()) {
			update_time = c.getString(0);
		}
		c.close();
		c = db.rawQuery("select * from massagedialog_table where q_uid=? and q_myuid=? order by id",
				new String[] { q_uid, Uid });
		while (c.moveToNext()) {
			list.add(entity(c.getString(c.getColumnIndex("q_id")),
					c.getString(c.getColumnIndex("q_name")),
					c.getString(c.getColumnIndex("content")),
					c.getString(c.getColumnIndex("send_time")),
					c.getString(c.getColumnIndex("avatar")),
					c.getString(c.getColumnIndex("msg_type_name")),
					"1".equals(c.getString(c.getColumnIndex("msg_from"))),
					c.getString(c.getColumnIndex("msg_cate")),
					c.getString(c.getColumnIndex("send_timestamps"))));
		}
		c.close();
		db.close();
	}

	private void writeCache(JSONArray rows) throws Exception {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.delete("massagedialog_table", "q_uid=? and q_myuid=?", new String[] { q_uid, Uid });
		db.delete("message_time", "cate=? and q_uid=?", new String[] { cate, q_uid });
		ContentValues time = new ContentValues();
		time.put("cate", cate);
		time.put("q_uid", q_uid);
		time.put("update_time", update_time);
		db.insert("message_time", null, time);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject item = rows.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(DataContent.Q_ID_DIALOG, item.getString("q_id"));
			values.put(DataContent.Q_NAME_DIALOG, item.getString("q_name"));
			values.put(DataContent.CONTENT_DIALOG, item.getString("content"));
			values.put(DataContent.SEND_TIME_DIALOG, item.getString("send_time"));
			values.put(DataContent.AVATAR_DIALOG, item.getString("avatar"));
			values.put(DataContent.MSG_TYPE_NAME_DIALOG, item.getString("msg_type_name"));
			values.put(DataContent.MSG_FROM_DIALOG, item.getString("isfromme"));
			values.put(DataContent.Q_UID_DIALOG, q_uid);
			values.put(DataContent.SEND_TIMESTAMPS_DIALOG, item.getString("send_timestamps"));
			values.put(DataContent.MSG_CATE_DIALOG, item.getString("msg_cate"));
			values.put(DataContent.Q_MYUID_DIALOG, Uid);
			values.put(DataContent.IS_SEND_SUCCESS, "1");
			db.insert("massagedialog_table", null, values);
		}
		db.close();
	}

	private String post(List<NameValuePair> params) throws Exception {
		HttpPost request = new HttpPost(OaUrl + weburl);
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(request);
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			return null;
		}
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}

	/** Loads the whole history with this person; the server marks their messages read. */
	private class GetDialog extends AsyncTask<Void, Void, LinkedList<ChatEntity>> {
		@Override
		protected LinkedList<ChatEntity> doInBackground(Void... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("ATYPE", "getDialog"));
			params.add(new BasicNameValuePair("Q_UID", q_uid));
			try {
				String result = post(params);
				if (result == null) {
					return null;
				}
				JSONObject json = new JSONObject(result);
				update_time = json.getString("update_time");
				JSONArray rows = json.getJSONArray("data");
				LinkedList<ChatEntity> fresh = new LinkedList<ChatEntity>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject item = rows.getJSONObject(i);
					fresh.add(entity(item.getString("q_id"), item.getString("q_name"),
							item.getString("content"), item.getString("send_time"), item.getString("avatar"),
							item.getString("msg_type_name"), "1".equals(item.getString("isfromme")),
							item.getString("msg_cate"), item.getString("send_timestamps")));
				}
				writeCache(rows);
				return fresh;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(LinkedList<ChatEntity> result) {
			if (result != null) {
				// messages still being sent or failed stay below the history
				for (ChatEntity e : list) {
					if (e.isLoading() || e.isHas_send_fault()) {
						result.add(e);
					}
				}
				list = result;
				showList();
			}
		}
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean> {
		private ChatEntity entity;
		private String msg_cate;

		SendTask(ChatEntity entity, String msg_cate) {
			this.entity = entity;
			this.msg_cate = msg_cate;
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("ATYPE", "mutiSend"));
			params.add(new BasicNameValuePair("CONTENT", entity.getContent()));
			params.add(new BasicNameValuePair("TO_UID", q_uid));
			params.add(new BasicNameValuePair("MSG_CATE", msg_cate));
			try {
				return post(params) != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			entity.setLoading(false);
			entity.setHas_send_fault(!ok);
			if (ok) {
				entity.setCurrent_time(new SimpleDateFormat("HH:mm").format(new Date()));
			}
			showList();
		}
	}

	private void send(String content, String msg_cate) {
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		ChatEntity e = new ChatEntity("", "", content, now, "0", null, "", R.layout.chatb,
				msg_cate, now, now, "", true, false);
		list.add(e);
		showList();
		new SendTask(e, msg_cate).execute();
	}

	public void OnSend(View v) {
		String content = editContent.getText().toString();
		if (content.trim().length() == 0) {
			Toast.makeText(this, R.string.enter_sendcontent, Toast.LENGTH_SHORT).show();
			return;
		}
		editContent.setText("");
		send(content, "text");
	}

	/** Called by ChatAdapter from the failure icon of the message at position. */
	public void reSend(String content, int position) {
		ChatEntity e = list.get(position);
		e.setHas_send_fault(false);
		e.setLoading(true);
		showList();
		new SendTask(e, e.getMsg_cate()).execute();
	}

	public void OnLocation(View v) {
		startActivityForResult(new Intent(this, AddressActivity.class), LOCATION_CODE);
	}

	public void OnBackToList(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == LOCATION_CODE && data != null) {
			String latitude = data.getStringExtra("nowlatitude");
			String lontitude = data.getStringExtra("nowlontitude");
			String address = data.getStringExtra("nowaddress");
			if (latitude != null && lontitude != null && latitude.length() > 0) {
				send("[lo]" + latitude + "|" + lontitude + "|" + (address == null ? "" : address)
						+ "[/lo]", "location");
			}
		} else if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath == null || filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setDataAndType(Uri.fromFile(new File(filepath)),
							data.getStringExtra("mimetype"));
					startActivity(intent);
				} catch (Exception e) {
					DialogUtils.showDialog(this, getString(R.string.tongdaoa),
							getString(R.string.open_file_alert));
				}
			}
		}
	}
}
