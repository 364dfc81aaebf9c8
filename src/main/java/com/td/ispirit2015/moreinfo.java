/*
 * Settings screen that reads the saved login data in onCreate and, on every resume, polls the
 * server in the background for new items, broadcasting a "messagepush" intent when a message count
 * comes back. Its buttons open other screens, follow a Weibo account or clear the per-user
 * database. Logout and exit share a teardown: clear state_flag, stop the location services and
 * cancel the location alarm. Logout then opens the login screen and runs logoutasync, which posts
 * the session to the server only when the stored server version is newer than the app's. The
 * logout field records which path started the teardown, and logoutasync reads it when it finishes.
 */
package com.td.ispirit2015;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.td.lib.BaseActivityGroup;
import com.td.lib.DataBaseHelper;
import com.td.view.userview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

//设置页面
public class moreinfo extends BaseActivityGroup{
	/**
	 * Shared is the "login" store that holds the server URL, user id, session and feature flags;
	 * shared_state is the "state" store, whose state_flag picks the logout message and is cleared
	 * by saveState.
	 */
	private SharedPreferences Shared,shared_state;
	private String OaUrl;
	private String UID;
	private String Psession;
	/**
	 * Read from "imserverconfig"; ReLogin sets logout to 0 when this is zero and to 1 otherwise.
	 */
	private int imservercheck;
	private String weburl;
	PopupWindow mPopupWindow;
	private DataBaseHelper mDatabaseHelper;
	/**
	 * Dialog id passed to showDialog; EXIT_DIALOG below is the request code used to match the exit
	 * screen's result.
	 */
	private final static int APP_LOGOUT=0; //注销程序
	private final static int EXIT_DIALOG=1; //退出提醒
	private MyHandler handler;
	/**
	 * 0 or 1 is set by ReLogin and 2 by a confirmed exit; logoutasync.onPostExecute acts only on
	 * 2.
	 */
	private int logout;
	private String webversionsix="";//返回服务器是否为新版本（手机考勤定位）
	private int current_webversion1;//本app手机考勤定位是否为新版本
	private String components;
	/**
	 * Starts null, so the first check-new request sends no stored timestamp; GetNewPush sets it
	 * from each response.
	 */
	private String last_update;
	/**
	 * Stays null if the package lookup throws, because the exception is only printed.
	 */
	String version;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfo);
		Shared = getSharedPreferences("login", 0);
		shared_state = getSharedPreferences("state", 0);
		OaUrl = Shared.getString("OaUrl", "");
		UID = Shared.getString("UID","");
		Psession = Shared.getString("Psession","");
		imservercheck=Shared.getInt("imserverconfig",0);
		components = Shared.getString("components", "");
		handler=new MyHandler();
		mDatabaseHelper=new DataBaseHelper(getApplicationContext(), UID);
		weburl = this.getString(R.string.LOGIN_UID);
		PackageManager packageManager = this.getPackageManager();
		webversionsix=Shared.getString("webversionsix", "");
		// The resource must hold a decimal integer, or parseInt throws and onCreate fails.
		current_webversion1=Integer.parseInt(getString(R.string.current_webversion1));
			try {
				PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(),0);
		 		version = packInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	protected void onResume() {
		Shared.edit().putInt("SixImage",1).commit();
		// Runs on each resume, so returning to this screen polls the server again off the main
		// thread.
		new CheckNew().execute();
		super.onResume();
	}
	/**
	 * Called through showDialog(APP_LOGOUT); the message depends on state_flag when the dialog is
	 * built, and any other id gets null.
	 */
	protected Dialog onCreateDialog(int id){
		String LogoutNote;
		if(shared_state.getBoolean("state_flag", false)==true){
			 LogoutNote=getString(R.string.logoutnote2);
		}else{
			 LogoutNote=getString(R.string.logoutnote);
		}
		String prompt=getString(R.string.prompt);
	switch(id){
	
	case APP_LOGOUT: 
		return new AlertDialog.Builder(this)
		.setMessage(LogoutNote)
		.setTitle(prompt)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ReLogin();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		})
		.create();	
	}return null;
	}
	public void OnLogout(View v) {
		showDialog(APP_LOGOUT);
	}
	public void OnExit(View v){
		Intent intent = new Intent(moreinfo.this,exitdialog.class);
		startActivityForResult(intent, EXIT_DIALOG);
	}
	/**
	 * Teardown order: clear state_flag, stop LocationService, cancel the repeating location alarm,
	 * then stop GetLocationService and the online-status service before leaving.
	 */
	public void ReLogin(){
		saveState();
		Intent intentservice = new Intent(this, LocationService.class);
		stopService(intentservice);//GPS上传位置信息
		Intent getLocationIntent = new Intent(this, GetLocationService.class);
		// Built with the same component and request code 0, so it matches the PendingIntent the
		// alarm was set with, which lets cancel remove that alarm.
		PendingIntent senderGetLocation = PendingIntent.getService(this, 0, getLocationIntent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(senderGetLocation);
		stopService(getLocationIntent);//定时定位
		stopService(new Intent(this, useronlientask.class));//在线状态（旧会话）
		if(imservercheck==0){
			logout=0;
			Intent pushintent = new Intent(this, PushServer.class);
			stopService(pushintent);
			Intent intent=new Intent();
			intent.putExtra("RELOGIN","TRUE");
			intent.setClass(moreinfo.this, login.class);
			startActivity(intent);
			// The activity finishes before logoutasync starts; the task still runs and reads this
			// instance's fields.
			finish();
			ShareSDK.stopSDK(getApplicationContext());
			new logoutasync().execute();
		}else{
			logout=1;
			Intent pushintent = new Intent(this, PushServer.class);
			stopService(pushintent);//手机推送
			Intent intent=new Intent();
			intent.putExtra("RELOGIN","TRUE");
			intent.setClass(moreinfo.this, login.class);
			startActivity(intent);
			finish();
			ShareSDK.stopSDK(getApplicationContext());
			new logoutasync().execute();//退出登陆
		}
	}
	
	/**
	 * Posts the session as P to OaUrl plus LOGIN_UID with 5-second connect and read timeouts. It
	 * returns the body lines joined without newlines on status 200, and null on any other status
	 * or any exception. It does network I/O, so call it only off the main thread.
	 */
	public String logout() {
		 String httpurl = OaUrl + weburl;
		HttpPost NewsContentRequest = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			NewsContentRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
			HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200){
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String s = buffer.readLine();
					 while (s != null) {
					 		str.append(s);
					 		s = buffer.readLine();
					 }
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean result;
		// Only the first back press opens the exit confirmation; auto-repeated presses from a held
		// key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent intent = new Intent(moreinfo.this,exitdialog.class);
			startActivityForResult(intent, EXIT_DIALOG);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EXIT_DIALOG) {
			// data is null when the exit screen closes without setting a result; that counts as
			// code 0.
			int exitcode = data == null ? 0 : data.getIntExtra("exit", 0);
			// Exit code 1 runs the teardown without stopping PushServer or calling the server
			// logout, then finishes.
			if (exitcode == 1) {
				logout=2;
				saveState();
				Intent intentservice = new Intent(this, LocationService.class);
				stopService(intentservice);
				Intent getLocationIntent = new Intent(this, GetLocationService.class);
				PendingIntent senderGetLocation = PendingIntent.getService(this, 0, getLocationIntent, 0);
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.cancel(senderGetLocation);
				stopService(getLocationIntent);
				finish();
			}
		}
	}
	public void Function(View v){
		Intent intent = new Intent(moreinfo.this, settingview.class);
		startActivity(intent);	
	}
	/**
	 * Opens Footprint only when the components string contains "attend_mobile"; an empty or
	 * missing list shows the no_buy toast. Duration 1 is Toast.LENGTH_LONG.
	 */
	public void myFoot(View view) {
		if (!TextUtils.isEmpty(components)) {
			if (components.contains("attend_mobile")) {
				Intent intent = new Intent(moreinfo.this, Footprint.class);
				startActivity(intent);
			}
			else {
				Toast.makeText(moreinfo.this, getString(R.string.no_buy), 1).show();
			}
		}
		else {
			Toast.makeText(moreinfo.this, getString(R.string.no_buy), 1).show();
		}
	}
	public void LocalFile(View v){
		boolean isExitsdcard = ExistSDCard();
		if (isExitsdcard) {			
			Intent intent = new Intent(moreinfo.this, LocalFile.class);
			startActivity(intent);
		} else {
			Toast.makeText(this, "无SD卡", Toast.LENGTH_SHORT).show();
	}
	}
	private boolean ExistSDCard() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {// 判断是否有sd卡
			return true;
		} else
			return false;
	}
	public void SettingNet(View v){
		Intent intent = new Intent(moreinfo.this, addressedit.class);
		startActivity(intent);	
	}
	public void Signature(View v){
		Intent intent = new Intent(moreinfo.this, signature.class);
		startActivity(intent);	
	}

	public void DeleteDatabase(View v){
		// Calls the no-argument overload, which builds and shows a new dialog on each tap instead
		// of going through showDialog.
		onCreateDialog();
	}
	public void AboutTongda(View v){
		Intent intent=new Intent(moreinfo.this,helpview.class);
		startActivity(intent);
	}
	public void Profile(View v){
		Intent intent = new Intent(moreinfo.this, userview.class);
		intent.putExtra("isProfile", true);
		startActivity(intent);
	}
	//点击关注官方微博账号
	public void ClickAt(View v){
		// On confirm, fetches the Sina Weibo platform, turns SSO on and follows the account named
		// in tongdaoa; paListener reports the outcome.
		String weibonote=getString(R.string.weibonote);
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.td_oa))
		.setMessage(weibonote)
		.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String account = moreinfo.this.getString(R.string.tongdaoa);
				Platform weibo = ShareSDK.getPlatform(moreinfo.this,SinaWeibo.NAME);
		        weibo.setPlatformActionListener(new paListener());
		        weibo.SSOSetting(true);
		        weibo.followFriend(account);//关注官方微博账号
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		})
		.create().show();
	}
	/**
	 * The callbacks send their text to handler so the toast is shown on the thread that created it
	 * in onCreate. Cancel and success use what = 1, error uses 2, and the handler ignores what.
	 */
	private class paListener implements PlatformActionListener{

		@Override
		public void onCancel(Platform arg0, int arg1) {
			String msgStr = getString(R.string.cancel);
			Message m=handler.obtainMessage(1, 1, 1,msgStr);
			handler.sendMessage(m);
		}

		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			String msgStr = getString(R.string.weibo_success);
			Message m=handler.obtainMessage(1, 1, 1,msgStr);
			handler.sendMessage(m);
		}

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			String msgStr = getString(R.string.weibo_finished);
			Message m=handler.obtainMessage(2, 1, 1,msgStr);
			handler.sendMessage(m);
		}
		
	}
	/**
	 * Shows msg.obj as a long toast with the ends trimmed.
	 */
	private class MyHandler extends Handler{
		public void handleMessage(Message msg) {
			Toast.makeText(moreinfo.this,msg.obj.toString().trim(),Toast.LENGTH_LONG).show();
		}
	}
	//注销
	private class logoutasync extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// webversionsix defaults to an empty string, which counts as no newer server version;
			// the server logout request is only sent when the
			// server version is above this app's value, and otherwise "+OK" is returned without a
			// request.
			if(!TextUtils.isEmpty(webversionsix) && Integer.parseInt(webversionsix)>current_webversion1){
				// Can return null when the request fails, and onPostExecute then does nothing.
				return logout();
			}else{
				return "+OK";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			// Only a "+OK" result with logout equal to 2 stops PushServer, finishes and stops
			// ShareSDK here; ReLogin already did these for 0 and 1.
			if(result!=null){
				if(result.equals("+OK")){
					switch(logout){
					case 2:
						Intent pushintent = new Intent(moreinfo.this, PushServer.class);
						stopService(pushintent);
						finish();
						 ShareSDK.stopSDK(getApplicationContext());
						break;
					}
				}
				
			}
			super.onPostExecute(result);
		}		
	}
	/**
	 * The positive button is labelled with the ok string; it deletes this user's local database
	 * through DataBaseHelper.
	 */
	protected Dialog onCreateDialog(){
		String td_oa=getString(R.string.td_oa);
		String downloadnow = getString(R.string.ok);
		String notdownload = getString(R.string.cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_cache_note));
		builder.setTitle(td_oa);
		builder.setPositiveButton(downloadnow,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mDatabaseHelper.deleteDatabase(getApplicationContext(),UID);
					}
				});
		builder.setNegativeButton(notdownload,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	/**
	 * Posts P, UID, LAST_UPDATE and MODULES to the check-new URL, then reads the JSON reply and
	 * saves its last_update. It copies the keys of the first module entry into a map. If the map
	 * has "message", that value is broadcast as smsnum. Every failure, including a non-200 status,
	 * is swallowed.
	 */
	public void GetNewPush(String Module) {
		HttpPost CheckNewRequest = new HttpPost(OaUrl
				+ this.getString(R.string.check_new_url));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
		params.add(new BasicNameValuePair("UID", UID));
		params.add(new BasicNameValuePair("LAST_UPDATE",last_update));
		params.add(new BasicNameValuePair("MODULES", Module));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			CheckNewRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(CheckNewRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONObject checknewjson = new JSONObject(result);
				// Saved before the module array is read, so an empty array or a missing key still
				// moves the timestamp forward.
				last_update=checknewjson.getString("last_update");
				Shared.edit().putString("last_update",last_update).commit();
				JSONArray checknew = checknewjson.getJSONArray("module");
				JSONObject object = checknew.getJSONObject(0);
				HashMap<String,Object> map = new HashMap<String,Object>();
				Iterator<String> iter = object.keys();
				while(iter.hasNext()){
					String key = iter.next();
					 map.put(key,object.get(key));
				}
				if(map.containsKey("message")){
					Intent intent = new Intent();
					intent.setAction("messagepush");
					// The cast needs a JSON string value; a number throws ClassCastException,
					// which the catch below swallows, so no broadcast is sent.
					intent.putExtra("smsnum", (String) map.get("message"));
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs GetNewPush("INIT") off the main thread; the result is always 1 and onPostExecute does
	 * nothing more.
	 */
	private class CheckNew extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			GetNewPush("INIT");
			return 1;
		}
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Sets state_flag to false, which makes the next logout dialog show logoutnote instead of
	 * logoutnote2.
	 */
	public void saveState(){
		SharedPreferences.Editor editor_thirty=shared_state.edit();
		editor_thirty.putBoolean("state_flag",false);
		editor_thirty.commit();
	}
}
