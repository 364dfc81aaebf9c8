/*
 * Composes and sends a message to one or more chosen recipients, either as typed text posted
 * straight to the server or as a recorded voice clip uploaded afterwards. Recipients live in
 * choosedhuman as maps. onCreate may seed it with a single reply target, AddReceiver and
 * onActivityResult replace it with the picker's result, and initreceiver redraws it as buttons
 * after every change. Text goes out from OnSend on a plain thread. Voice works as long-press to
 * start recording, finger-up to stop, then a confirm dialog whose OK runs UploadVoice while the
 * progress dialog spins.
 */
package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.lib.UploadFile;
import com.td.list.humanchooselist;
import com.td.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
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
import org.apache.http.util.EntityUtils;

public class sendmessage extends BaseActivity {
	
	/**
	 * Id passed to showDialog once a recording stops; onCreateDialog builds the send-confirmation
	 * dialog for it.
	 */
	private static final int DIALOG_SEND_VOICE = 0;
	
	/**
	 * Set from the "chooseintent" extra; the value 1 means the caller supplied one recipient in
	 * the extras, which onCreate adds before the screen shows.
	 */
	private int chooseintent=0;
	private EditText editContent;
	private SharedPreferences Shared;
	/**
	 * Session token read from the "login" preferences and sent as the "P" form field with both
	 * text and voice requests.
	 */
	private String Psession;
	private  LinearLayout receivelayout1;
	private  LinearLayout receivelayout2;
	private  LinearLayout receivelayout3;
	private Button btn;
	/**
	 * When true, onCreate hides button2, and initreceiver then gives the recipient buttons no
	 * remove handler, so the list can't be edited on screen.
	 */
	private boolean isFromEmail;
	/**
	 * Each entry holds user_name, user_uid, user_id, priv_name and dept_name; user_name labels the
	 * buttons and user_uid builds the TO_UID list.
	 */
	ArrayList<Map<String, Object>> choosedhuman=new ArrayList<Map<String, Object>>();
	HashMap<String,String> hmap=new HashMap<String, String>();
	private static final int ADD_RECEIVER_CODE = 2;
	private  Button btnsendvoice;
	/**
	 * Either "talk" or "listen"; setImageButtonBackground reads it to choose between starting and
	 * stopping a recording.
	 */
	private  String flag = "talk";
	
	public static String FirstFolder = "TongDa";
	public static String SecondFolder = "MessageVoice";
	/**
	 * startRecording uses mkdir, which creates one level only, so this folder has to be made
	 * before Second_PATH inside it.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
	private static final String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
	
	private AnimationDrawable anim;
	private ImageView image;
	
	private MediaRecorder mediaRecorder;
    private File audioRecFile;
    /**
     * Clip length in milliseconds measured by stopRecording, 0 when the file could not be opened;
     * it is sent with the upload.
     */
    private int recordduration;
    private String OaUrl;
    private String uploadurl;
    private String weburl;
    private ProgressDialog mpDialog;
    /**
     * Theme style id from PreferenceHelper; compared with the AppTheme styles to pick button
     * drawables and text colours, with unknown values falling back to the blue look.
     */
    private int theme;
    
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessage);
		Shared=getSharedPreferences("login", 0);
		uploadurl = getString(R.string.url_uploadvoice);
		weburl = getString(R.string.url_message);
		OaUrl = Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		btn =(Button) findViewById(R.id.button2);
		receivelayout1=(LinearLayout)findViewById(R.id.linearLayout1);
		receivelayout2=(LinearLayout)findViewById(R.id.linearLayout4);
		receivelayout3=(LinearLayout)findViewById(R.id.linearLayout5);
		editContent=(EditText)findViewById(R.id.editContent);
		btnsendvoice=(Button)findViewById(R.id.btnsendvoice);
		image = (ImageView) this.findViewById(R.id.imageView1);
		// A long press starts a voice message; returning true consumes it so no click follows.
		btnsendvoice.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				flag="talk";
				btnsendvoice.setText(getString(R.string.unpresstalk));
				setImageButtonBackground();
				return true;
			}
		});
		// Finger-up on the same button ends the recording through MyClickListener.
		btnsendvoice.setOnTouchListener(new MyClickListener());

		// Built once here and only shown later, when an upload starts.
		InitProgress();
		
		theme = PreferenceHelper.getTheme(getApplicationContext());
		Intent intent=getIntent();
		chooseintent=intent.getIntExtra("chooseintent", 0);
		isFromEmail = intent.getBooleanExtra("isFromEmail", false);
		if(isFromEmail){
			btn.setVisibility(View.GONE);
		}
		// Reply case: turns the extras into one recipient map with the same keys the picker
		// returns, then draws it.
		if(chooseintent==1)
		{
			Intent intent1=getIntent();
			String user_name=intent1.getStringExtra("user_name");
			String user_uid=intent1.getStringExtra("user_uid");
			String dept_ment=intent1.getStringExtra("department");
			String role=intent1.getStringExtra("role");
			String user_id=intent1.getStringExtra("user_id");
			Map<String , Object> replymap=new HashMap<String,Object>();
			replymap.put("user_name", user_name);
			replymap.put("user_uid", user_uid);
			replymap.put("user_id", user_id);
			replymap.put("priv_name", role);
			replymap.put("dept_name", dept_ment);
			choosedhuman.add(replymap);
			initreceiver();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's list replaces the current one outright. resultCode is not checked, so any
		// return that carries data counts.
		if(requestCode==ADD_RECEIVER_CODE && data != null)
		{
			this.choosedhuman=(ArrayList<Map<String , Object>>) data.getParcelableArrayListExtra("mChoosedItems").clone();
			initreceiver();
		}
	}
	
	public void OnBackToList(View view)
	{
		finish();
	}
	
	public void OnSend(View view)
	{
		// Runs off the UI thread because the HTTP call blocks; toasts are posted back with
		// runOnUiThread. Text with no recipients, text with recipients and empty text each take
		// their own branch.
		new Thread(){
			@Override 
			public void run(){				
				String content=editContent.getText().toString();
				if(content.length()!=0 && choosedhuman.size() == 0)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast=Toast.makeText(sendmessage.this, R.string.select_the_recipient,Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
				else if(content.length()!=0)
				{
					String receiver="";
					// Joins the uids with commas and no trailing comma: uids 5 and 12 give "5,12".
					for(int i=0;i< choosedhuman.size();i++)
					{
						receiver=receiver+choosedhuman.get(i).get("user_uid");
						if(i<choosedhuman.size()-1)
							receiver=receiver+",";						
					}
					
			    	HttpPost NewsContentRequest=new HttpPost(OaUrl+weburl);//创建Http提交对象
			    	List<NameValuePair> paramsContent=new ArrayList<NameValuePair>();
			    	paramsContent.add(new BasicNameValuePair("P",Psession));
			    	paramsContent.add(new BasicNameValuePair("ATYPE","mutiSend"));//注意发微信息进行ATYPE赋值为mutiSend
			    	paramsContent.add(new BasicNameValuePair("CONTENT",content));
			    	paramsContent.add(new BasicNameValuePair("TO_UID",receiver));
			    	paramsContent.add(new BasicNameValuePair("MSG_CATE","text"));
			    	
		    		try{
		    			HttpEntity entity=new UrlEncodedFormEntity(paramsContent,"UTF-8");
			    		NewsContentRequest.setEntity(entity);
			    		HttpClient httpClient=new DefaultHttpClient();//定义HttpClient客户端
			    		HttpResponse httpResponse=httpClient.execute(NewsContentRequest);//获取返回对象	    	
			    		// Only status 200 closes the screen, and the body is read but not checked.
			    		// Other statuses and exceptions leave the screen open with the typed text
			    		// still in place.
			    		if(httpResponse.getStatusLine().getStatusCode()==200){
			    		EntityUtils.toString(httpResponse.getEntity());
						finish();
			    		}
					}catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast=Toast.makeText(sendmessage.this, R.string.enter_sendcontent,Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
			}
		}.start();
	}
	
	private void InitProgress() {
		String sending_please_wait = getString(R.string.sending_please_wait);
		mpDialog = new ProgressDialog(this);			
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}
	
	/**
	 * Rebuilds the recipient rows from scratch so each button's tag equals its current index in
	 * choosedhuman. Indices 0 to 2 go in the first row and 3 to 6 in the second. At index 7 a
	 * "······" label goes in the third row and the loop stops, so with nine recipients seven
	 * buttons and one label appear.
	 */
	public void initreceiver()
	{
		this.receivelayout1.removeAllViews();
		this.receivelayout2.removeAllViews();
		this.receivelayout3.removeAllViews();
	    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	    lp.leftMargin=5;
	    lp.rightMargin=5;
	    lp.topMargin=5;
		Button button;
		for(int i=0;i<choosedhuman.size();i++)
		{
			if(i<3)
			{
				String receivename=(String) choosedhuman.get(i).get("user_name");
				button=new Button(this);
				button.setTag(i);
				button.setText(receivename);
				if(theme ==  R.style.AppTheme_Blue){
				button.setTextColor(Color.BLACK);
				button.setBackgroundResource(R.drawable.sendmessagepress_blue);
				}
				else if(theme ==  R.style.AppTheme_Red ){
					button.setTextColor(Color.WHITE);
					button.setBackgroundResource(R.drawable.sendmessagepress_red);
				}
				else if(theme == R.style.AppTheme_Black){
					button.setTextColor(Color.WHITE);
					button.setBackgroundResource(R.drawable.sendmessagepress_black);
				}
				else{
					button.setTextColor(Color.BLACK);
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
				}
				receivelayout1.addView(button,lp);
				// Removal is offered only while button2 is visible, which isFromEmail turns off.
				if (btn.getVisibility() == View.VISIBLE) {
				button.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						// The tag is the list index, so remove(int) drops that recipient; the full
						// redraw then renumbers the remaining tags, which keeps later taps
						// pointing at the right entry.
						int tag = (Integer) v.getTag(); 
						choosedhuman.remove(tag);
						receivelayout1.removeView(v);
						initreceiver();
					}
				});
				}
			}
			if(i>2&&i<7)
			{
				String receivename=(String) choosedhuman.get(i).get("user_name");
				button=new Button(this);
				button.setTag(i);
				button.setText(receivename);	
				if(theme ==  R.style.AppTheme_Blue){
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
					}
				else if(theme ==  R.style.AppTheme_Red ){
					button.setBackgroundResource(R.drawable.sendmessagepress_red);
					button.setTextColor(Color.WHITE);
				}
				else if(theme == R.style.AppTheme_Black){
					button.setBackgroundResource(R.drawable.sendmessagepress_black);
					button.setTextColor(Color.WHITE);
				}
				else{
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
				}
				receivelayout2.addView(button,lp);
				if (btn.getVisibility() == View.VISIBLE) {
				button.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						int tag = (Integer) v.getTag(); 
						choosedhuman.remove(tag);
						receivelayout2.removeView(v);
						initreceiver();
					}
				});
				}
			}
			if(i>6)
			{
				TextView text=new TextView(this);
				text.setTextSize(14);
				text.setTextColor(Color.rgb(38, 38, 38));
				text.setText("······"); 
				receivelayout3.addView(text,lp);
				return;
			}
		}
	}
	
	/**
	 * Opens the picker with the current list under "choosed"; its answer comes back in
	 * onActivityResult under ADD_RECEIVER_CODE.
	 */
	public  void  AddReceiver(View view)
	{
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putParcelableArrayList("choosed", (ArrayList) choosedhuman);
		intent.putExtras(bundle);
		intent.putExtra("request", 1);
		intent.putExtra("isWeixun", true);
		intent.setClass(sendmessage.this, humanchooselist.class);							
		startActivityForResult(intent, ADD_RECEIVER_CODE);
	}
	
	private void startRecording() {	
		// Without writable external storage no recording starts and only the alert is shown.
		if(CommonUtils.isSdCardAvailable() && !CommonUtils.isSdCardReadOnly()){
			File tongdaroot = new File(ALBUM_PATH);
			if (!tongdaroot.exists())
				tongdaroot.mkdir();

			File audioRecPath = new File(Second_PATH);
			if (!audioRecPath.exists()) {
				audioRecPath.mkdir();
			}
			
	        try {
	            // The file is named R_6_ plus the current time in milliseconds, with an .amr
	            // extension.
	            if(audioRecPath != null && CommonUtils.isSdCardStorageAvailable()){
	            	long time = System.currentTimeMillis();
	            	String recordtime = String.valueOf(time);
	                audioRecFile = new File(audioRecPath.getPath() + "/R_6_"+ recordtime + ".amr");
	                audioRecFile.createNewFile();

	                // MediaRecorder needs source, output format, encoder and output file set in
	                // this order before prepare and start.
	                mediaRecorder = new MediaRecorder();
	                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
	                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	                mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
	                mediaRecorder.prepare();
	                mediaRecorder.start();
	                anim = new AnimationDrawable();

	                image.setVisibility(View.VISIBLE);
	                // The image's background must be an AnimationDrawable; stopping it first
	                // restarts it from its first frame.
	                Drawable background = image.getBackground();
				    anim = (AnimationDrawable) background;
					anim.stop();
					anim.start();
	            }
	        } catch (IOException e) {
	            // On failure the recorder is released and nulled, so the next finger-up finds
	            // mediaRecorder null and stopRecording does nothing.
	            e.printStackTrace();
	            if (mediaRecorder != null) {
	                mediaRecorder.release();
	                mediaRecorder = null;
	            }
	        }
		}
		else
		{	
			sdcardalert();
			return;
		}
	}
	
	private void stopRecording() {
		// A finger-up without a prior long press, or after a failed start, leaves mediaRecorder
		// null and skips everything; audioRecFile keeps the last file between recordings.
		if(audioRecFile != null && mediaRecorder != null){
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			anim.stop();
			image.setVisibility(View.GONE);
			// The file is opened only to read its length; create returns null when it can't be
			// played, which gives 0.
			MediaPlayer mp = MediaPlayer.create(this,
					Uri.parse(audioRecFile.getPath()));
			recordduration = mp == null ? 0 : mp.getDuration();
			if (mp != null)
				mp.release();
			// The managed dialog for this id is built once by onCreateDialog and reused for later
			// recordings.
			showDialog(DIALOG_SEND_VOICE);			
		}
		
	}
	/**
	 * Returns false so the button still gets the events and can report the long press that starts
	 * recording.
	 */
	class MyClickListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				flag="listen";
				setImageButtonBackground();
				break;
			}
			return false;
		}
	}
	/**
	 * In "talk" mode it sets the pressed background and starts recording only if at least one
	 * recipient is chosen; otherwise a toast is shown and nothing records. In "listen" mode it
	 * restores the idle label and background, hides the animation and stops recording.
	 */
	public void setImageButtonBackground() {
		if ("talk".equals(flag)) {
			if(theme == R.style.AppTheme_Blue)
				btnsendvoice.setBackgroundResource(R.drawable.btn_bottom_background_blue2);
			else if(theme == R.style.AppTheme_Red)
				btnsendvoice.setBackgroundResource(R.drawable.btn_background_red2);
			else if(theme == R.style.AppTheme_Black)
				btnsendvoice.setBackgroundResource(R.drawable.btn_background_black2);
			else
				btnsendvoice.setBackgroundResource(R.drawable.btn_bottom_background_blue2);
			if(choosedhuman.size() == 0 )
			{
				Toast toast=Toast.makeText(sendmessage.this, R.string.select_the_messager,Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			image.setVisibility(View.VISIBLE);
			startRecording();
		} else if ("listen".equals(flag)) {
			btnsendvoice.setText(getString(R.string.presstalk));
			if(theme == R.style.AppTheme_Blue)
				btnsendvoice.setBackgroundResource(R.drawable.btn_bottom_background_blue1);
			else if(theme == R.style.AppTheme_Red)
				btnsendvoice.setBackgroundResource(R.drawable.btn_background_red1);
			else if(theme == R.style.AppTheme_Black)
				btnsendvoice.setBackgroundResource(R.drawable.btn_background_black1);
			else 
				btnsendvoice.setBackgroundResource(R.drawable.btn_bottom_background_blue1);
			image.setVisibility(View.GONE);
			stopRecording();
		}		
	}
	/**
	 * Shown by startRecording when storage is missing or read-only; the confirm button just closes
	 * it.
	 */
	public void sdcardalert()
	{
		String recordingfailed = getString(R.string.recordingfailed);
		String checkSD = getString(R.string.checkSD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(recordingfailed); 
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(checkSD);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog tDialog = null;		
		switch(id){
		case DIALOG_SEND_VOICE:
			String install = getString(R.string.voice_send_note);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.ok);
			String notdownload = getString(R.string.cancel);
			AlertDialog.Builder tBuilder = new AlertDialog.Builder(sendmessage.this);
			tBuilder.setMessage(install);
			tBuilder.setTitle(td_oa);
			// OK dismisses, starts the upload in the background and shows the spinner, which
			// onPostExecute cancels.
			tBuilder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new UploadVoice().execute();
					mpDialog.show();
				}
			});
			tBuilder.setNegativeButton(notdownload, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			tDialog = tBuilder.create();
			break;			
		}		
		return tDialog;
	}
	
	/**
	 * Sends the last recorded file with its duration and the comma-joined recipient uids, then
	 * reports the outcome in a toast.
	 */
	private class UploadVoice extends AsyncTask<Void,Void,String>{

		@Override
		protected String doInBackground(Void... arg0) {	
			String receiver="";
			for(int i=0;i< choosedhuman.size();i++)
			{
				receiver=receiver+choosedhuman.get(i).get("user_uid");
				if(i<choosedhuman.size()-1)
					receiver=receiver+",";						
			}
			try {
				// Any exception is printed and "" is returned, which onPostExecute reports as a
				// failure.
				return UploadFile.uploadVoice(OaUrl + uploadurl, recordduration, Psession, receiver,
						audioRecFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			// Success means the reply starts with "+OK"; null, "" or any other text shows the
			// failure message.
			Toast.makeText(sendmessage.this, result != null && result.startsWith("+OK")
					? R.string.sendsuccessfully : R.string.send_failed, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
		
	}
}
