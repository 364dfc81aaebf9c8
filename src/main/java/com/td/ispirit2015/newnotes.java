/*
 * Lets the user write or edit one note, choose one of five background colours, and save it to a
 * server when leaving the screen. With a note_id extra, onCreate fetches the note in getNote and
 * only then sets the colour and builds the colour popup; without one it picks a random colour code
 * from 0 to 3. The content field holds the last loaded or saved text, and together with
 * has_color_changed it decides on back whether addNote posts the note. Both network tasks send the
 * session id from the "login" preferences as a PHPSESSID cookie. The result code 1, with a
 * hasEdited flag, tells the caller whether anything was saved.
 */
package com.td.ispirit2015;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class newnotes extends BaseActivity{
	
	/**
	 * Preferences file "login" supplies the server base URL and session id; both default to empty
	 * strings when absent.
	 */
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String weburl;
	private String errlog;
	private String color;
	private Button btn;
	private LinearLayout rlout;
	private EditText etcontent;
	/**
	 * Baseline text: the loaded note, or empty for a new one. Back compares the editor against it
	 * to detect edits, and a failed save clears it.
	 */
	private String content="";
	private TextView time;
	/**
	 * Null means a new note; it also switches addNote between the add and update actions.
	 */
	private String note_id;
	private String edit_time;
	private ProgressDialog mpDialog;
	/**
	 * Set only by the colour popup's listener, so choosing a colour counts as an edit even when
	 * the text is unchanged.
	 */
	private boolean has_color_changed;	
	@SuppressLint({ "CutPasteId", "SimpleDateFormat" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newnotes);
		weburl = getString(R.string.url_note);
		Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		note_id = getIntent().getStringExtra("note_id");
		btn = (Button)findViewById(R.id.notesstyle);
		rlout = (LinearLayout)findViewById(R.id.notescolor_layout);
		etcontent = (EditText)findViewById(R.id.notes);
		time = (TextView)findViewById(R.id.timeofnotes);
		InitProgress();
		// An existing note is fetched first; its colour and the popup are set up in getNote's
		// onPostExecute once the server reply is in.
		if(note_id != null)
		{
			new getNote().execute();		
		}else{
			// Math.random() is below 1, so num is 0 to 3; grey (4) is never picked for a new note.
			int num = (int)(Math.random()*4);
			color = num+"";
			
			// initPopupwindow reads color, so color must be assigned before this call.
			initPopupwindow();
			setBackground(Integer.valueOf(color));
		}
	}
	/**
	 * The dialog is created once here and shown by the back handlers while addNote runs.
	 */
	private void InitProgress(){
		String sending_please_wait = getString(R.string.saving_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(mpDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}
	/**
	 * Click handler bound from the layout, with the same logic as the hardware back key in
	 * onKeyDown. A note is saved only when its text is non-empty and the text or colour differs
	 * from the baseline; otherwise the screen closes with hasEdited false. An emptied note is
	 * therefore never sent.
	 */
	public void OnBack(View view){
		boolean hasedited;
		if(content.equals(etcontent.getText().toString()) && !has_color_changed)
			hasedited = false;
		else
			hasedited = true;
		if(etcontent.getText().toString().length()>0 && hasedited){
			content=etcontent.getText().toString();
			// content is updated before the task starts because addNote posts this field, not the
			// editor text.
			new addNote().execute();
			mpDialog.show();
		}else{
			Intent intent = new Intent();
			intent.putExtra("hasEdited", false);
			setResult(1, intent);
			finish();
		}

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event is handled here; key repeats from holding back, and all other
		// keys, go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean hasedited;
			if(content.equals(etcontent.getText().toString()) && !has_color_changed)
				hasedited = false;
			else
				hasedited = true;
			if(etcontent.getText().toString().length()>0 && hasedited){
				content=etcontent.getText().toString();
				new addNote().execute();
				mpDialog.show();
			}else{
				Intent intent = new Intent();
				intent.putExtra("hasEdited", false);
				setResult(1, intent);
				finish();
			}
		} else
			return super.onKeyDown(keyCode, event);
		// Returning true consumes the back press, so the default back action does not close the
		// activity while a save is running.
		return true;
	}
	private class addNote extends AsyncTask<Void,Void,String>{

		@Override
		protected String doInBackground(Void... param) {
			String result;
			result = addNote();
			return result;
		}
		@Override
		protected void onPostExecute(String result){
			// On failure the screen stays open with the dialog closed. Clearing content makes the
			// next back press see the text as edited, so leaving again retries the save.
			mpDialog.cancel();
			if(!result.equals("1"))
				content="";
			if(result.equals("1")){
				Intent intent = new Intent();
				intent.putExtra("hasEdited", true);
				setResult(1, intent);
				
				finish();
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Runs on the background thread. Posts the note as a UTF-8 form and returns the JSON "code"
	 * field, where "1" is treated as success. A non-200 status, a network error or malformed JSON
	 * returns an empty string.
	 */
	public String addNote(){
		String status = "";
		HttpPost ContentRequest = new HttpPost(OaUrl+weburl);//创建HTTP对象，传递URL地址
		ContentRequest.setHeader("Cookie", "PHPSESSID="+Psession+"");//设置Cookies
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
        params.add(new BasicNameValuePair("app","mobile"));
        params.add(new BasicNameValuePair("content",content));
        params.add(new BasicNameValuePair("color", color));
        // An update needs note_id; a new note is sent with action add and no id.
        if(note_id != null){
        	params.add(new BasicNameValuePair("note_id", note_id));
        	params.add(new BasicNameValuePair("action", "update"));
        }else{
        	params.add(new BasicNameValuePair("action", "add"));
        }
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params,"UTF-8");
			ContentRequest.setEntity(entity);
			HttpClient httpClient =new DefaultHttpClient();
			HttpResponse httpResponse =  httpClient.execute(ContentRequest);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				String httpresult = EntityUtils.toString(httpResponse.getEntity());
	            StringBuffer sb = new StringBuffer(httpresult);
	            String result = sb.toString();
	            JSONObject jsonResult = new JSONObject(result);
	            status = jsonResult.getString("code");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
}
	/**
	 * Precondition: color is non-null, or color.length() throws. The radio buttons are pre-checked
	 * before the listener is attached, so this initial check does not set has_color_changed. Codes
	 * 0 to 3 check blue, yellow, green and pink; any other non-empty code checks grey.
	 */
	public void initPopupwindow(){
		final View popnew = LayoutInflater.from(this).inflate(R.layout.changenotesback, null);
		final PopupWindow pop = new PopupWindow(popnew, LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,true);
		// The background drawable, together with outside touchable, lets a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		RadioGroup radioGroup = (RadioGroup)popnew.findViewById(R.id.radioGroup);
		RadioButton color_pink = (RadioButton)popnew.findViewById(R.id.color_pink);
		RadioButton color_blue = (RadioButton)popnew.findViewById(R.id.color_blue);
		RadioButton color_yellow = (RadioButton)popnew.findViewById(R.id.color_yellow);
		RadioButton color_green = (RadioButton)popnew.findViewById(R.id.color_green);
		RadioButton color_grey = (RadioButton)popnew.findViewById(R.id.color_grey);	
		if(color.length()>0){
			if(color.equals("0")){
				color_blue.setChecked(true);
			}else{
				if(color.equals("1")){
					color_yellow.setChecked(true);
				}else{
					if(color.equals("2")){
						color_green.setChecked(true);
					}else{
						if(color.equals("3")){
							color_pink.setChecked(true);
						}else{
							color_grey.setChecked(true);
						}
					}
				}
			}
			
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(RadioGroup group, int checkedid) {
	           // Each case stores the colour code that addNote sends, repaints both views with the
	           // same RGB as setBackground uses for that code, and closes the popup.
	           switch (checkedid) {
	                case R.id.color_blue:
	                	
	                	color="0";
	                	has_color_changed=true;
	                	rlout.setBackgroundColor(Color.rgb(121, 193, 252));
						etcontent.setBackgroundColor(Color.rgb(121, 193, 252));
	                	pop.dismiss();
	                	break;
           
	                case R.id.color_yellow:
	                	color="1";
	                	has_color_changed=true;
	                	rlout.setBackgroundColor(Color.rgb(255, 243, 141));
						etcontent.setBackgroundColor(Color.rgb(255, 243, 141));
	                	pop.dismiss();
	                	break;
	                case R.id.color_green:
	                	color="2";
	                	has_color_changed=true;
	                	rlout.setBackgroundColor(Color.rgb(175, 242, 137));
						etcontent.setBackgroundColor(Color.rgb(175, 242, 137));
	                	pop.dismiss();
	                	break;
	                case R.id.color_pink:
	                	color="3";
	                	has_color_changed=true;
	                	rlout.setBackgroundColor(Color.rgb(253, 129, 140));
						etcontent.setBackgroundColor(Color.rgb(253, 129, 140));
	                	pop.dismiss();
	                	break;
	                case R.id.color_grey:
	                	color="4";
	                	has_color_changed=true;
	                	rlout.setBackgroundColor(Color.rgb(235, 235, 235));
						etcontent.setBackgroundColor(Color.rgb(235, 235, 235));
	                	pop.dismiss();
	                	break;
	               
	                }
	           }
	          });

		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles the popup, dropping it 22 pixels below the button.
				if(pop.isShowing()){
					pop.dismiss();
				}else{
					pop.showAsDropDown(v,0,22);
				}
			}
		});
	}
	/**
	 * Codes 0 to 4 map to the same colours as the popup; any other number leaves the backgrounds
	 * unchanged.
	 */
	public void setBackground(int num){
		switch(num)
		{
			case 0://蓝色
				rlout.setBackgroundColor(Color.rgb(121, 193, 252));
				etcontent.setBackgroundColor(Color.rgb(121, 193, 252));
				break;
			case 1://黄色
				rlout.setBackgroundColor(Color.rgb(255, 243, 141));
				etcontent.setBackgroundColor(Color.rgb(255, 243, 141));
				break;
			case 2://绿色
				rlout.setBackgroundColor(Color.rgb(175, 242, 137));
				etcontent.setBackgroundColor(Color.rgb(175, 242, 137));
				break;
			case 3://粉色
				rlout.setBackgroundColor(Color.rgb(253, 129, 140));
				etcontent.setBackgroundColor(Color.rgb(253, 129, 140));
				break;
			case 4://灰色
				rlout.setBackgroundColor(Color.rgb(235, 235, 235));
				etcontent.setBackgroundColor(Color.rgb(235, 235, 235));
				break;
		}
 	} 
	/**
	 * Loads one note by id with a GET; the returned string is "OK" on success and empty otherwise.
	 */
	private class getNote extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			String status = "";
			HttpGet httpGet=new HttpGet(OaUrl+weburl+"?app=mobile&action=get_one&note_id="+note_id+"");
			httpGet.setHeader("Cookie", "PHPSESSID="+Psession+"");//设置Cookies
	        try { 
	            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
	            if(httpResponse.getStatusLine().getStatusCode()==200){
					String httpresult = EntityUtils.toString(httpResponse.getEntity());
		            JSONObject jsonResult = new JSONObject(httpresult);
		            String code = jsonResult.getString("code");
		            String data = jsonResult.getString("data");
		          	// A code of "0" leaves status empty, so onPostExecute takes the failure path.
		          	if(code.equals("0")){
	            		status.equals("false");
	            		errlog.equals(data);
	            	}else{
	            		JSONObject json = new JSONObject(data);
	            		content = json.getString("CONTENT");
	            		color = json.getString("COLOR");
	            		// Undoes the escaping in the stored text: \" becomes " first, and then \\
	            		// becomes \.
	            		content= content.replace("\\\"", "\"");    
	            		content= content.replace("\\\\", "\\"); 
	            		edit_time = json.getString("EDIT_TIME");
	            		// Reformats EDIT_TIME, assuming a "YYYY-MM-DD hh:mm:ss" shape. The first
	            		// two hyphens become 年 and 月, which keeps the length, then 日 is inserted
	            		// after the date and the seconds are dropped, giving "YYYY年MM月DD日 hh:mm".
	            		// A value shorter than 16 characters throws; the exception is caught and
	            		// the load is reported as failed.
	            		edit_time = edit_time.replaceFirst("-", "年");
	            		edit_time = edit_time.replaceFirst("-", "月");
	            		edit_time = edit_time.substring(0,10)+"日"+edit_time.substring(10,16);
	            		status="OK";
	            	}
				}
	        } catch (Exception e) { 
	            e.printStackTrace(); 
	        }		
			return status;
		}
		@Override
		protected void onPostExecute(String result){
			if(result.equals("OK")){
           		etcontent.setText(content);
           		time.setText(edit_time);
           		setBackground(Integer.valueOf(color));
           		// The popup is built only after the colour is known, so the matching radio button
           		// starts checked. If the load fails, it shows an error and closes unsaved.
           		initPopupwindow();
           	}else{
           		Toast.makeText(newnotes.this, getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
           		Intent intent = new Intent();
           		intent.putExtra("hasEdited", false);
           		setResult(1, intent);
           		finish();
           	}
			super.onPostExecute(result);
		}
		
	}
}
