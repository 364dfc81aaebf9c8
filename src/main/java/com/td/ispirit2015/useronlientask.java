/*
 * Keeps the user's session marked online by posting the saved session token to the chosen server
 * on a repeating timer. onCreate builds the server list from the "login" preferences, takes the
 * entry at "spinnerposition", adds a scheme if it lacks one and schedules the task. onDestroy
 * clears serviceonline and cancels the timer. onBind returns null, so the service runs only while
 * started.
 */
package com.td.ispirit2015;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.td.lib.EventReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/* 用户上线保持会话在线状态的服务类
 * 
 */
public class useronlientask extends Service{
	/**
	 * Up to three saved servers in slot order, followed by the trial server, so its size is 1 to
	 * 4.
	 */
	private ArrayList<Map<String, String>> AddressList2;
	private boolean serviceonline;
	private String Psession;
	private Timer timer;
	/**
	 * Stays "" when spinnerposition is not a valid index, and the requests then go to the bare
	 * path.
	 */
	private String strurl = "";
	private SharedPreferences Shared;
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}

	@Override
	public void onCreate() {
		serviceonline=true;
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		AddressList2=new ArrayList<Map<String, String>>();
		// Slots with a null or empty address are skipped, so later entries shift down and
		// spinnerposition indexes this compacted list.
		for(int j=1;j<4;j++)
		{
			String p_name=Shared.getString("p_name"+String.valueOf(j),null);
			String p_address=Shared.getString("p_address"+String.valueOf(j),null);
			if((p_address!=null)&&(p_address.length()>0))
			{
				Map<String, String> map=new HashMap<String, String>();
				map.put("p_name",p_name );
				map.put("p_address", p_address);
				AddressList2.add(map);
			}
		}
		
		//增加试用服务器,放在末尾
		Map<String, String> map=new HashMap<String, String>();
		map.put("p_name",getString(R.string.online_try));
		map.put("p_address", getString(R.string.online_try_address));
		AddressList2.add(map);
		
		if(AddressList2.size()> Shared.getInt("spinnerposition",0))
		{
			strurl=AddressList2.get( Shared.getInt("spinnerposition",0)).get("p_address");
			Pattern pp1=Pattern.compile("(?:(?!^(http://|https://)).)*");
			Matcher pm1=pp1.matcher(strurl);
			if(pm1.matches())
			   strurl = "http://"+strurl;
		}
		
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		Psession=Shared.getString("Psession", "");
		// The first run comes 10 seconds after creation, then one every myoa_online_ref_sec
		// seconds, read once here: "30" gives 30000 ms, and a non-numeric value throws in onCreate
		// before anything is scheduled.
		timer = new Timer();  
		//定时向服务器更新在线状态
		timer.scheduleAtFixedRate(new TimerTask()  
        {  
            public void run()
            {  
            	if(!serviceonline){
            		return;
            	}
            	// Ticks with no network send nothing and wait for the next period.
            	if (EventReceiver.isNetworkUnavailable()) {
					return;
				}
				
		    	HttpPost NewsContentRequest=new HttpPost(strurl+"/mobile/update_online_status.php");//创建Http提交对象
		    	List<NameValuePair> paramsContent=new ArrayList<NameValuePair>();
		    	paramsContent.add(new BasicNameValuePair("P",Psession));
		    	// CLIENT carries the fixed value 6 on every request.
		    	paramsContent.add(new BasicNameValuePair("CLIENT","6"));	
	    		try{
	    			HttpEntity entity=new UrlEncodedFormEntity(paramsContent,"UTF-8");
		    		NewsContentRequest.setEntity(entity);
		    		HttpClient httpClient=new DefaultHttpClient();//定义HttpClient客户端
		    		HttpResponse httpResponse=httpClient.execute(NewsContentRequest);//获取返回对象	    	
		    		StringBuilder str=new StringBuilder() ; 
		    		// Only a 200 reply has its body read. Other statuses pass silently and
		    		// exceptions are logged, and the next tick tries again either way.
		    		if(httpResponse.getStatusLine().getStatusCode()==200)
		    		{
		    			BufferedReader buffer=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));//获取网页内容
		    			String s=buffer.readLine();
		    			while(s!=null){
		    				str.append(s);
		    				s= buffer.readLine();					
		    			}	
		    			str.toString();
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					Log.e("useronlientask", "网络连接失败");							
					
				}	
		    	
            }
        },10000,Integer.parseInt(Shared.getString("myoa_online_ref_sec", "6"))*1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The timer is cancelled here. Clearing this flag turns any run already under way into a no-op.
		serviceonline=false;
		timer.cancel();
	}

}
