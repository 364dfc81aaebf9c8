/*
 * Runs as a started service that reports the device's position to the server once per start.
 * onCreate reads the session key and server URL from the "login" preferences. Each start command
 * replaces the location client and asks for fixes with GPS and address lookup. A fix that carries
 * an address is copied into fields and posted by a getResult task, which stops the client when
 * done. Fixes without an address restart the client to try again.
 */
package com.td.ispirit2015;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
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
import org.json.JSONObject;

public class GetLocationService extends Service{

	private String Psession,OaUrl;
	LocationClient mLocClient;
	/**
	 * Written by the listener and then read by the getResult task on its background thread.
	 */
	private String latitude ,longitude,myLocation,status,Province,foot_url;
	private SharedPreferences shared;
	public MyLocationListenner myListener = new MyLocationListenner();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = shared.getString("Psession", "");
		OaUrl = shared.getString("OaUrl", "");
		foot_url= OaUrl+getString(R.string.footprints_url);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//LocationClient
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		
		// Location client option parameter settings

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(100); // Location request interval in ms
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		// Start the location services
		mLocClient.start();
		System.out.println("开始定位");
		// Returns the superclass's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * A null fix, type code 63, or a fix with an empty address restarts the client. Only a fix
		 * with an address leads to a post.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null){
				mLocClient.start();
			}else if(location.getLocType()==63){
				mLocClient.start();
			}else if(location.getAddrStr() != null && location.getAddrStr().length()>0) {
				 LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				longitude =  ll.longitude+"";
				latitude = ll.latitude+"";
				myLocation = location.getAddrStr().toString();
				Province = location.getProvince();
				MapStatusUpdateFactory.newLatLng(ll);
				// A new task starts for each fix with an address, so several posts can happen
				// before the client is stopped.
				new getResult().execute();
			}else {
				mLocClient.start();
			}
		}
		
	}
	
	public class getResult extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			return sendResult(foot_url, Psession,longitude,latitude,myLocation,Province);
		}
		@Override
		protected void onPostExecute(String result) {
			// Stopping here ends location updates once a post has finished.
			mLocClient.stop();
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Posts form fields P, LNG, LAT, LOCATION and PROVINCE, UTF-8 encoded. On HTTP 200 it reads
	 * "status" from the JSON body. Any exception is logged, and the method returns the status
	 * field, which keeps its earlier value (null at first) on failure or another status code.
	 */
	public String sendResult(String path, String Psession,String LNG,String LAT,String location,String Province) {
		HttpPost httpPost = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession)); 
        params.add(new BasicNameValuePair("LNG", LNG));
        params.add(new BasicNameValuePair("LAT", LAT));
        params.add(new BasicNameValuePair("LOCATION", location));
        params.add(new BasicNameValuePair("PROVINCE", Province));
        try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(params,"utf-8");
			httpPost.setEntity(httpEntity);  
            HttpClient httpClient = new DefaultHttpClient();  
            HttpResponse response = httpClient.execute(httpPost); 
            if (response.getStatusLine().getStatusCode() == 200) {
            	String result = EntityUtils.toString(response.getEntity());
            	JSONObject jsonObject=new JSONObject(result);
            	status = jsonObject.getString("status");
            }
		} catch (Exception e) {
			Log.e("GetLocationService.class", String.valueOf(e.getMessage()));
		}  

		return status;
	}
	@Override
	public void onDestroy() {
		mLocClient.stop();
		super.onDestroy();
	}
}
