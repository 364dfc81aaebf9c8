/*
 * Posts URL-encoded forms over Apache HttpClient to a workflow server and turns the JSON replies
 * into Java values. The constructor stores a server base URL per instance and a session token in a
 * static field. Every request except getAPPDesc sends that token as the P parameter, so
 * getFlowRunName, though static, depends on a ServiceAPI having been built first. A typical flow
 * is getFlowRunName for a flow's run name, then CreateWork with that map, which on success opens
 * work_flowview. Each request runs on the calling thread, and failures are printed and turned into
 * empty or null results.
 */
package com.td.lib;

import android.app.Activity;
import android.content.Intent;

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

public class ServiceAPI {

	private String OaUrl;
	/**
	 * Static, so each new ServiceAPI replaces the session used by all instances and by
	 * getFlowRunName.
	 */
	private static String Psession ;


	public ServiceAPI(String psession, String oaurl) {
		Psession = psession;
		OaUrl=oaurl;
	}

	/**
	 * Sends FLOW_ID and the session, then copies run_name, flow_name, auto_edit and force_pre_set
	 * from the JSON reply into the map. All four keys are read before any put, so a missing key, a
	 * non-200 status or a network error leaves the map empty rather than partial. Callers get an
	 * empty map, never null.
	 */
	public static Map<String, String> getFlowRunName(String flowId,String url) {
		 
		 Map<String, String> map = new HashMap<String, String>();
		 
		HttpPost NewsContentRequest = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("FLOW_ID",flowId));
		params.add(new BasicNameValuePair("P", Psession));

	
			try {

				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				NewsContentRequest.setEntity(entity);

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);

				
				StringBuilder builder = new StringBuilder();
			
				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					BufferedReader buffer = new BufferedReader(new InputStreamReader(
									httpResponse.getEntity().getContent()));

					// Lines are joined without separators; the JSON parser does not need the line
					// breaks.
					String line = buffer.readLine();

					while (line != null) {
						builder.append(line);
						line = buffer.readLine();
					}
				
					String result = builder.toString();
					  
					JSONObject obj = new JSONObject(result);  
				    String run_name = obj.getString("run_name");
				    String flow_name = obj.getString("flow_name");
				    String auto_edit = obj.getString("auto_edit");
				    String force_pre_set =  obj.getString("force_pre_set");
				    
				    map.put("run_name", run_name);
				    map.put("flow_name", flow_name);
				    map.put("auto_edit", auto_edit);
				    map.put("force_pre_set", force_pre_set);

					return map;
				

				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	
	/**
	 * Starts a new run of flowId named by RunName's run_name entry. Returns null when the server
	 * answers status OK, after the detail screen has been started, and also on a non-200 reply or
	 * any exception. Otherwise it returns detail_url, which is "" when the reply lacked it.
	 */
	public String CreateWork(Activity activity,String XXXurl,String flowId,Map<String, String> RunName){
	
		 
		 String detail_url = "";
		 String run_id = "";
		 String prcs_id = "";
		 String flow_prcs = "";
		 String status = "";
		 String EDIT_FLAG = "";
		 String actionType = "";

		 
		HttpPost ContentRequest = new HttpPost(XXXurl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("FLOW_ID",flowId));
		params.add(new BasicNameValuePair("RUN_NAME",RunName.get("run_name")));
		params.add(new BasicNameValuePair("P", Psession));

	
			try {

				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				ContentRequest.setEntity(entity);

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(ContentRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String httpresult = EntityUtils.toString(httpResponse
							.getEntity());
					
					StringBuffer buffer = new StringBuffer(httpresult);
					String result= buffer.toString();
					JSONObject json;
					// The JSONException is caught here, so fields read before a missing key keep
					// their values. If status itself is missing it stays "" and the not-OK branch
					// runs.
					try {
						
						json = new JSONObject(result);
						 status = json.getString("status");
						 detail_url = json.getString("detail_url");
						 run_id = json.getString("run_id");
						 prcs_id = json.getString("prcs_id");
						 flow_prcs = json.getString("flow_prcs");
						 EDIT_FLAG = json.getString("EDIT_FLAG");
						 actionType = json.getString("actionType");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
					if(status.equals("OK")){
						 
						String feedbackUrl = OaUrl+detail_url+"&P="+Psession+"&EDIT_FLAG=1";
						
							Intent intent = new Intent(activity,work_flowview.class);
							
							intent.putExtra("detail_url", feedbackUrl);
							
							// The run, flow and step ids plus the base URL travel as string extras
							// alongside the composed detail URL.
							intent.putExtra("run_id", run_id);
							intent.putExtra("detail_url", feedbackUrl);
							intent.putExtra("flow_id", flowId);
							intent.putExtra("prcs_id", prcs_id);
							intent.putExtra("flow_prcs", flow_prcs);
							intent.putExtra("OaUrl", OaUrl);
							activity.startActivity(intent);		
							
					return null;
						
					}else{
						
							return detail_url;
							
						
						
					}

				
				

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Posts an empty form to a fixed app-info address and returns the whole parsed JSON object. It
	 * returns null on a non-200 status, bad JSON or a network error. It uses neither OaUrl nor the
	 * session.
	 */
	public JSONObject getAPPDesc() {
		HttpPost NewsContentRequest = new HttpPost("http://appinfo.example/login/app.php");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
	
			try {

				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				NewsContentRequest.setEntity(entity);

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);

				
				StringBuilder builder = new StringBuilder();
			
				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					BufferedReader buffer = new BufferedReader(new InputStreamReader(
									httpResponse.getEntity().getContent()));

					String line = buffer.readLine();

					while (line != null) {
						builder.append(line);
						line = buffer.readLine();
					}
				
					String result = builder.toString();
					  
					JSONObject obj = new JSONObject(result);  
				  
					return obj;
				

				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


}
