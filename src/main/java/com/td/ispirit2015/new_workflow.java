/*
 * Screen that creates a new workflow run on the OA server from a name the user types. onCreate
 * reads the server address and session from the "login" preferences and sets up the name field
 * from intent extras. In single-list mode it instead fetches those settings with getFlowRunName
 * and waits for the result. OnOK shows a spinner and runs CreateWork through CreateAsync, which
 * checks prefix, suffix and name, joins them and posts the form. An "OK" reply opens work_flowview
 * with the run's detail URL and closes this screen; any other outcome returns a message that
 * erralert shows.
 */
package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.lib.BaseActivity;
import com.td.view.work_flowview;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class new_workflow extends BaseActivity {
	private TextView title;
	private String OaUrl;
	private String Psession;
	private String weburl;
	private String category_id;
	private SharedPreferences Shared;
	private EditText editname;
	private ProgressDialog mpDialog;
	/**
	 * Starts empty and changes only in single-list mode, where it becomes the FLOW_ID sent to
	 * getFlowRunName.
	 */
	private String flow_id = "";
	private String force_pre_set;
	private String auto_edit;
	private String auto_month;
	private String auto_num;
	private String auto_year;
	private TextView prefixName;
	private TextView suffixName;
	private LinearLayout prefix_ll;
	private LinearLayout suffix_ll;
	/**
	 * When true, onCreate takes the run name, auto_edit and force_pre_set from the server instead
	 * of from the intent extras.
	 */
	private boolean isFromSiglgList=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_work_flow);
		weburl = this.getString(R.string.url_create_workflow);
		// OaUrl is put in front of every request path, and Psession is sent as "P" with every
		// request and in the detail URL.
		Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		editname = (EditText) findViewById(R.id.editName);
		prefix_ll = (LinearLayout) findViewById(R.id.prefix_ll);
		suffix_ll = (LinearLayout) findViewById(R.id.suffix_ll);
		title = (TextView) findViewById(R.id.title);
		prefixName = (TextView) findViewById(R.id.prefixName);
		suffixName = (TextView) findViewById(R.id.suffixName);
		Intent intent = getIntent();
		String defaultname = intent.getStringExtra("q_name");
		force_pre_set = intent.getStringExtra("force_pre_set");
		auto_edit = intent.getStringExtra("auto_edit");
		auto_month = intent.getStringExtra("auto_month");
		auto_num = intent.getStringExtra("auto_num");
		auto_year = intent.getStringExtra("auto_year");
		String run_name = intent.getStringExtra("run_name");
		title.setText(defaultname);
		category_id = intent.getStringExtra("q_id");
		isFromSiglgList = intent.getBooleanExtra("isFromSiglgList", false);
		//如果是从single_list过来的创建事件就重新获取一次auto_edit等标记为
		if(isFromSiglgList){
			String list_flow_id = intent.getStringExtra("list_flow_id");
			String add_flow_id = intent.getStringExtra("add_flow_id");
			// add_flow_id is assigned after list_flow_id, so it wins when both are present; if
			// neither is present, flow_id stays "".
			if(list_flow_id != null){
				flow_id = list_flow_id;
			}
			if(add_flow_id != null){
				flow_id = add_flow_id;
			}
			final String getFlowRunNamepath = this.getString(R.string.url_getrunname_workflow);
			// In single-list mode the run name, auto_edit and force_pre_set come from this
			// request instead of the intent extras. It runs on a worker thread, as the platform
			// refuses network on the main thread, and the screen waits for it; on any failure the
			// map is empty, so all three become null and the name field stays enabled with no text.
			final Map<String,String> result = new HashMap<String,String>();
			Thread request = new Thread(new Runnable() {
				public void run() {
					result.putAll(getFlowRunName(flow_id,OaUrl+getFlowRunNamepath));
				}
			});
			request.start();
			try {
				request.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// CreateWork sends category_id as FLOW_ID, so in this mode the flow id replaces the
			// q_id extra.
			category_id = flow_id;
			run_name = result.get("run_name");
			auto_edit = result.get("auto_edit");
			force_pre_set = result.get("force_pre_set");
		}
		// auto_edit must hold an integer string, or parseInt throws; 0 locks the name field, 1
		// leaves it editable, 2 to 4 lock it and show the prefix row, the suffix row or both, and
		// other values leave the layout as it is.
		if(auto_edit!=null){
			int auto_edit_int = Integer.parseInt(auto_edit);
			switch (auto_edit_int) {
			case 0:
				editname.setEnabled(false);
				break;
			case 1:
				editname.setEnabled(true);
				break;
			case 2://前缀固定，手动输入
				prefix_ll.setVisibility(View.VISIBLE);
				editname.setEnabled(false);
				break;
			case 3://后缀固定，手动输入
				suffix_ll.setVisibility(View.VISIBLE);
				editname.setEnabled(false);
				break;
			case 4://前后缀固定，手动输入
				prefix_ll.setVisibility(View.VISIBLE);
				suffix_ll.setVisibility(View.VISIBLE);
				editname.setEnabled(false);
				break;
			default:
				break;
			}
		}
		// run_name comes from the "run_name" extra, or from the server in single-list mode.
		editname.setText(run_name);
	    InitProgress();
	}

	public void OnBackToList(View v) {
			finish();
	}

	/**
	 * The task is started before the dialog is shown; onPostExecute cancels the dialog whether or
	 * not an error came back.
	 */
	public void OnOK(View v) {
		new CreateAsync().execute();
		mpDialog.show();
	}
	private void InitProgress() {
		String sending_please_wait  = this.getString(R.string.creating_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}

	/**
	 * CreateWork runs off the main thread here. A null result means the run was created and the
	 * next screen has already started; a non-null string is a message for erralert.
	 */
	private class CreateAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String result = CreateWork();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			if (result!=null) {
				erralert(result);
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 验证
	 */
	public String verification(){
		// Returns "" when nothing is missing, otherwise the message to show, and it checks only
		// when force_pre_set is "1". For example, auto_edit "4" with an empty prefix returns
		// prefix_not_null before the suffix is looked at.
		if(force_pre_set!=null && force_pre_set.equals("1")){//需要填写前后缀
			if(auto_edit!=null){
				int auto_edit_int = Integer.parseInt(auto_edit);
				switch (auto_edit_int) {
				   case 2://前缀固定，手动输入
					    if(TextUtils.isEmpty(prefixName.getText().toString())){
					    	return getString(R.string.prefix_not_null);
					    }
				        break;
				   case 3://后缀固定，手动输入
					   if(TextUtils.isEmpty(suffixName.getText().toString())){
						   return getString(R.string.suffix_not_null);
					   }
					   break;
				   case 4://前后缀固定，手动输入
					   if(TextUtils.isEmpty(prefixName.getText().toString())){
						   return getString(R.string.prefix_not_null);
					   }
					   if(TextUtils.isEmpty(suffixName.getText().toString())){
						   return getString(R.string.suffix_not_null);
					   }
					   break;
				   default:
					   break;
				}
			}
		}
		return "";
	}

	/**
	 * Returns null on success, otherwise the text for the error dialog.
	 */
	public String CreateWork() {
		HttpPost ContentRequest = new HttpPost(OaUrl+weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("FLOW_ID", category_id));
		String RUN_NAME = editname.getText().toString();
		//非空验证
		String errMessage = verification();
		if(TextUtils.isEmpty(errMessage)){
			if (TextUtils.isEmpty(RUN_NAME)) {
				return getString(R.string.runname_not_null);
			}
		}else{
			return errMessage;
		}
		
		// The prefix and suffix text are always joined on, so prefix "A-", name "Trip" and suffix
		// "-01" give the RUN_NAME "A-Trip-01".
		if(prefixName.getText()!=null){
			RUN_NAME = prefixName.getText().toString() + RUN_NAME;
		}
		if(suffixName.getText()!=null){
			RUN_NAME += suffixName.getText().toString();
		}
		params.add(new BasicNameValuePair("RUN_NAME", RUN_NAME));
		params.add(new BasicNameValuePair("P", Psession));
		// These three come only from the intent extras; single-list mode does not refresh them.
		params.add(new BasicNameValuePair("AUTO_NUM_MONTH", auto_month));
		params.add(new BasicNameValuePair("AUTO_NUM", auto_num));
		params.add(new BasicNameValuePair("AUTO_NUM_YEAR", auto_year));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			ContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(ContentRequest);//发出HTTP request，取得HTTP response
			// Only a 200 reply is parsed; any other status falls through to the connection-failed
			// message.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String httpresult = EntityUtils.toString(httpResponse.getEntity());
				StringBuffer original = new StringBuffer(httpresult);
				String result = original.toString();
				String status = "";
				String detail_url = "";
				// If parsing fails, status stays "", so the check below returns whatever
				// detail_url held, possibly "", as the error text.
				try {
					JSONObject json = new JSONObject(result);
					status = json.getString("status");
					detail_url = json.getString("detail_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// When the status is not "OK", the server's detail_url is shown to the user as the
				// error message.
				if (!status.equals("OK")) {
					return detail_url;
				}
				// The parameters are added with "&", so the server's path must already carry a
				// query string: "/view?RUN_ID=5" becomes OaUrl + "/view?RUN_ID=5&P=" + session +
				// "&EDIT_FLAG=1".
				detail_url = OaUrl + detail_url + "&P=" + Psession
						+ "&EDIT_FLAG=1";

				 Intent intent;
				 intent = new Intent(new_workflow.this,
						work_flowview.class);
				 intent.putExtra("detail_url", detail_url);
				 intent.putExtra("OaUrl", OaUrl);
				 startActivity(intent);
				 // Closing this screen means going back from work_flowview skips the creation
				 // form.
				 finish();
				 // Null means no error to show.
				 return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A request that fails, throws or gives a non-200 status shows the connection failure.
		return getString(R.string.connection_failed);
	}

	/**
	 * The dialog is titled with the save-failed text, and its single confirm button has no
	 * listener, so it only dismisses the dialog.
	 */
	public void erralert(String result) {
		String savefailed = this.getString(R.string.savefailed);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(result);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	/*
	 * 获取新建流程所需要的字段
	 */
	public Map<String,String> getFlowRunName(String flow_id,String path){
		// The map gets all four keys only on a 200 reply whose JSON has every key. getString
		// throws on a missing key before any put runs, so the map is then left empty, and the same
		// happens on any network failure.
		Map<String,String> map = new HashMap<String,String>();
		HttpPost NewsContentRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("FLOW_ID", flow_id));// 传送流程ID
		params.add(new BasicNameValuePair("P", Psession));// 传送session
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);// 设置参数的编码
			NewsContentRequest.setEntity(httpentity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);// 发出HTTP request，取得HTTP response
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The body is read line by line with the platform default charset, and line breaks
				// are dropped, which JSON parsing does not need.
				BufferedReader buffer=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s=buffer.readLine();
				while (s!=null) {
					str.append(s);
					s=buffer.readLine();
				}
				String result = str.toString();//JSON格式的字符串
				JSONObject item = new JSONObject(result);//json 解析器
				String run_name = item.getString("run_name");
				String flow_name = item.getString("flow_name");
				String auto_edit = item.getString("auto_edit");
				String force_pre_set = item.getString("force_pre_set");
				map.put("run_name", run_name);
				map.put("flow_name", flow_name);
				map.put("auto_edit", auto_edit);
				map.put("force_pre_set", force_pre_set);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

}
