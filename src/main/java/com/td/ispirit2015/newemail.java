package com.td.ispirit2015;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.list.humanchooselist;
import com.td.view.MyFileManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Writes a mail: new (no chooseintent), reply (1), forward (3) or reply to all (5). Recipients
 * come from humanchooselist (request 1 → result 2 for "to", request 2 → result 3 for "copy"),
 * attachments from LocalFile, managementCenterView or MyFileManager.
 */
public class newemail extends BaseActivity {
	private static final int ADD_RECEIVER_CODE = 1;
	private static final int ADD_COPY_CODE = 2;
	private static final int ADD_ATTACH_CODE = 3;
	private ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> choosedcopy = new ArrayList<Map<String, Object>>();
	private ArrayList<String> attachList = new ArrayList<String>();
	private LinearLayout receiverlayout, copylayout;
	private EditText editWebmail, editSubject, editContent;
	private TextView attachText;
	private SharedPreferences Shared;
	private String OaUrl, Psession, myUserId, q_id;
	private int chooseintent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newemail);
		receiverlayout = (LinearLayout) findViewById(R.id.receiverlayout);
		copylayout = (LinearLayout) findViewById(R.id.copylayout);
		editWebmail = (EditText) findViewById(R.id.editWebmail);
		editSubject = (EditText) findViewById(R.id.editSubject);
		editContent = (EditText) findViewById(R.id.editContent);
		attachText = (TextView) findViewById(R.id.attachText);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		myUserId = Shared.getString("username", "");

		Intent intent = getIntent();
		chooseintent = intent.getIntExtra("chooseintent", 0);
		q_id = intent.getStringExtra("q_id");
		if (intent.getStringExtra("subject") != null) {
			editSubject.setText(intent.getStringExtra("subject"));
		}
		if (intent.getStringExtra("webmail") != null) {
			editWebmail.setText(intent.getStringExtra("webmail"));
		}
		if ((chooseintent == 1 || chooseintent == 5) && intent.getStringExtra("user_id") != null) {
			choosedhuman.add(human(intent.getStringExtra("user_id"), intent.getStringExtra("user_name"),
					intent.getStringExtra("user_uid"), intent.getStringExtra("priv_name"),
					intent.getStringExtra("dept_name")));
		}
		if (chooseintent == 5) {
			addList(choosedhuman, intent.getStringExtra("to_id"), intent.getStringExtra("to_name"),
					intent.getStringExtra("to_priv_name"), intent.getStringExtra("to_dept_name"));
			addList(choosedcopy, intent.getStringExtra("copy_to_id"), intent.getStringExtra("copy_to_name"),
					intent.getStringExtra("copy_priv_name"), intent.getStringExtra("copy_dept_name"));
		}
		if (intent.getBooleanExtra("isFromLocalFile", false)) {
			attachList.add(intent.getStringExtra("filePath"));
		}
		if (intent.getBooleanExtra("isFromManagementCenter", false)) {
			attachList.add(intent.getStringExtra("filepath"));
			editContent.setText(intent.getStringExtra("url"));
		}
		initreceiver();
	}

	private Map<String, Object> human(String user_id, String user_name, String user_uid,
			String priv_name, String dept_name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("user_id", user_id);
		map.put("user_name", user_name);
		map.put("user_uid", user_uid);
		map.put("priv_name", priv_name);
		map.put("dept_name", dept_name);
		return map;
	}

	/** Adds the people of comma lists (ids, names, roles, departments), skipping myself and repeats. */
	private void addList(ArrayList<Map<String, Object>> list, String ids, String names,
			String privs, String depts) {
		if (TextUtils.isEmpty(ids)) {
			return;
		}
		String[] id = ids.split(",");
		String[] name = names == null ? new String[0] : names.split(",");
		String[] priv = privs == null ? new String[0] : privs.split(",");
		String[] dept = depts == null ? new String[0] : depts.split(",");
		for (int i = 0; i < id.length; i++) {
			if (id[i].length() == 0 || id[i].equals(myUserId) || indexOf(list, id[i]) >= 0) {
				continue;
			}
			list.add(human(id[i], i < name.length ? name[i] : id[i], null,
					i < priv.length ? priv[i] : null, i < dept.length ? dept[i] : null));
		}
	}

	private int indexOf(ArrayList<Map<String, Object>> list, String user_id) {
		for (int i = 0; i < list.size(); i++) {
			if (user_id.equals(list.get(i).get("user_id"))) {
				return i;
			}
		}
		return -1;
	}

	/** Shows one button per chosen person; a tap takes the person off the list. */
	public void initreceiver() {
		fill(receiverlayout, choosedhuman);
		fill(copylayout, choosedcopy);
		String names = "";
		for (int i = 0; i < attachList.size(); i++) {
			names += new File(attachList.get(i)).getName() + (i < attachList.size() - 1 ? "\n" : "");
		}
		attachText.setText(names);
	}

	private void fill(LinearLayout layout, final ArrayList<Map<String, Object>> list) {
		layout.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			Button button = new Button(this);
			button.setTag(i);
			button.setText((String) list.get(i).get("user_name"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					list.remove(((Integer) v.getTag()).intValue());
					initreceiver();
				}
			});
			layout.addView(button);
		}
	}

	public void AddReceiver(View view) {
		choose(choosedhuman, ADD_RECEIVER_CODE);
	}

	public void AddCopy(View view) {
		choose(choosedcopy, ADD_COPY_CODE);
	}

	private void choose(ArrayList<Map<String, Object>> list, int request) {
		Intent intent = new Intent(this, humanchooselist.class);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("choosed", (ArrayList) list);
		intent.putExtras(bundle);
		intent.putExtra("request", request);
		intent.putExtra("isEmail", true);
		startActivityForResult(intent, request);
	}

	public void AddAttach(View view) {
		startActivityForResult(new Intent(this, MyFileManager.class), ADD_ATTACH_CODE);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		if (requestCode == ADD_RECEIVER_CODE && resultCode == 2) {
			choosedhuman = new ArrayList<Map<String, Object>>(
					(ArrayList<Map<String, Object>>) (ArrayList) data.getParcelableArrayListExtra("mChoosedItems"));
		} else if (requestCode == ADD_COPY_CODE && resultCode == 3) {
			choosedcopy = new ArrayList<Map<String, Object>>(
					(ArrayList<Map<String, Object>>) (ArrayList) data.getParcelableArrayListExtra("mChoosedItems"));
		} else if (requestCode == ADD_ATTACH_CODE && data.getStringExtra("file") != null) {
			attachList.add(data.getStringExtra("file"));
		}
		initreceiver();
	}

	public void OnBackToList(View view) {
		finish();
	}

	private String ids(ArrayList<Map<String, Object>> list) {
		String ids = "";
		for (int i = 0; i < list.size(); i++) {
			ids += list.get(i).get("user_id");
			if (i < list.size() - 1) {
				ids += ",";
			}
		}
		return ids;
	}

	public void OnSend(View view) {
		if (choosedhuman.size() == 0 && editWebmail.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.select_email_recipient, Toast.LENGTH_SHORT).show();
			return;
		}
		if (editSubject.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.input_subject, Toast.LENGTH_SHORT).show();
			return;
		}
		new SendTask().execute();
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean> {
		private String to_id, copy_to_id, webmail, subject, content;

		@Override
		protected void onPreExecute() {
			to_id = ids(choosedhuman);
			copy_to_id = ids(choosedcopy);
			webmail = editWebmail.getText().toString().trim();
			subject = editSubject.getText().toString();
			content = editContent.getText().toString();
			mpDialog.setMessage(getString(R.string.email_sending));
			mpDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.RFC6532);
				builder.addTextBody("P", Psession, text);
				builder.addTextBody("TO_ID", to_id, text);
				builder.addTextBody("COPY_TO_ID", copy_to_id, text);
				builder.addTextBody("TO_WEBMAIL", webmail, text);
				builder.addTextBody("SUBJECT", subject, text);
				builder.addTextBody("CONTENT", content, text);
				if (q_id != null) {
					// reply and reply-all quote the mail, forward also carries its attachments
					builder.addTextBody("EMAIL_ID", q_id, text);
					builder.addTextBody("SEND_TYPE", chooseintent == 3 ? "forward" : "reply", text);
				}
				for (int i = 0; i < attachList.size(); i++) {
					String path = attachList.get(i);
					File file = new File(path);
					if (file.exists()) {
						builder.addBinaryBody("ATTACHMENT" + i, file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
					}
				}
				HttpPost post = new HttpPost(OaUrl + getString(R.string.url_sendemail));
				post.setEntity(builder.build());
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(post);
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				return httpResponse.getStatusLine().getStatusCode() == 200 && result.startsWith("+OK");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			mpDialog.dismiss();
			if (ok) {
				Toast.makeText(newemail.this, R.string.email_sent, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(newemail.this, R.string.email_send_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
