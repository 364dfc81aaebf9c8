/*
 * Lets the user switch location tracking on for a preset span or until a chosen clock time, and
 * switch it off again. onCreate wires the views, restores the saved on/off state from the "state"
 * preferences, and registers for the ACTION broadcast that turns tracking off. Confirming through
 * FootOK starts LocationService with a duration in seconds, records the start, end and duration in
 * preferences, and closes the screen. Unchecking foot_btn, by hand or through the broadcast, runs
 * closeService, which cancels the pending alarms and stops both location services. It also
 * persists the "off" state.
 */
package com.td.ispirit2015;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.td.lib.BaseActivity;
import com.td.lib.Compare_Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * All toggles and checkboxes share the single onCheckedChanged handler, which dispatches on the
 * view id.
 */
@SuppressLint("HandlerLeak")
public class Footprint extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	private ToggleButton foot_time,custom_time;
	/**
	 * Static, so it holds the button of the most recently created instance.
	 */
	public static ToggleButton foot_btn;
	private String Psession,OaUrl,footPrints,endtimecache;
	SharedPreferences sharedPreferences;
	private Button editendtime,editstarttime;
	private LinearLayout timeslot,custom,rl_end_time,foot_set_time;
	private TextView tv_time,tv_time2;
	/**
	 * Mirrors the "state_flag" preference; translationState writes it back.
	 */
	private boolean flag=false;
	private static final int ENDTIME_DIALOG_ID = 2;
	/**
	 * Set by the end-time button click and cleared after one accepted callback, so only the first
	 * onTimeSet per click is handled.
	 */
	private boolean count;
	/**
	 * Seconds elapsed since tracking began; getState computes it and getProgressBar counts it up.
	 */
	private long diff_time ;
	/**
	 * Reused in getState as the current time, read from the same clock as bar_time.
	 */
	private long progress = 150;
	private long sum = 0;
	private SharedPreferences shared;
	/**
	 * Zero-pads the picked time, so 9 and 5 become "09:05". It then accepts it only if it lies
	 * after now: picking 08:00 at 09:30 gives -5400 and shows the error toast. Picking 11:00 gives
	 * 5400 seconds, stored in timeDiff_result.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if(count){
				String endhour;
				if(hourOfDay >= 10){
					endhour = String.valueOf(hourOfDay);
				}else {
					endhour = "0"+String.valueOf(hourOfDay);
				}
	            String endminute;
	            if(minute >= 10){
	            	endminute = String.valueOf(minute);
				}else {
					endminute = "0"+String.valueOf(minute);
				}
	            endtimecache = endhour+":"+endminute;
	            // Both times are parsed on the same day, so an end time past midnight comes out
	            // negative and is rejected.
	            int diff = getTimeDiff(getNowDate(), endtimecache);
	            if (diff <= 0) {
	    			Toast.makeText(getApplicationContext(), getString(R.string.error_time), Toast.LENGTH_SHORT).show();
	    		} else {
	       			timeDiff_result = diff;
	       			editendtime.setText(endtimecache);
	       		}
	            count=false;
			}
		}
	};
	private CheckBox thirty_m,one_h,three_h;
	/**
	 * timeDiff_result holds the seconds from now until the accepted end time and is used by
	 * FootOK's custom branch.
	 */
	private int intendhour,intendminute,timeDiff_result;
	private int attendance_mobile_timer;
	private RoundProgressBar mProgressBar;
	private long max;
	private static final String ACTION = "com.android.TongDaAdv.SENDBROADCAST";
	/**
	 * setChecked(false) fires the off branch of onCheckedChanged, which already calls closeService
	 * and clears the saved state. That happens only if the button was on, and closeService then
	 * runs again here.
	 */
	private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			foot_btn.setChecked(false);
			closeService();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.footprint);
		// initView must run first: getState reads the shared preferences and views it assigns.
		initView();
		getState();
		getReceiver();
	}
	
	/**
	 * commit writes synchronously, so getState in a later onCreate sees the new value.
	 */
	public void translationState(boolean flag){ 
		SharedPreferences.Editor editor_thirty = shared.edit();
		editor_thirty.putBoolean("state_flag", flag); 
		editor_thirty.commit();
	}
	
	/**
	 * If tracking started at 1,000,000 ms and now is 1,090,000 ms, diff_time becomes 90 seconds.
	 */
	public void getState(){
		progress = Compare_Time.getLongSystemTime();
		flag = shared.getBoolean("state_flag", false);
		sum = shared.getLong("bar_time", 0 );
		max = shared.getLong("diff", 0);
		diff_time = (progress - sum)/1000;
		
		if (flag) {
			// This fires the on branch of onCheckedChanged, which checks and enables the
			// sub-toggles. The resets below then disable and hide them again, so a restored
			// session shows only its start and end times.
			foot_btn.setChecked(true);
			foot_set_time.setVisibility(View.GONE);
			rl_end_time.setVisibility(View.VISIBLE);
			tv_time.setText(getString(R.string.start_time)+shared.getString("start_time", ""));
			tv_time2.setText(getString(R.string.end_time)+shared.getString("end_time", ""));
		}else {
			foot_btn.setChecked(false);
			foot_set_time.setVisibility(View.VISIBLE);
			rl_end_time.setVisibility(View.GONE);
		}
		foot_time.setEnabled(false);
		custom_time.setEnabled(false);
		thirty_m.setChecked(false);
		three_h.setChecked(false);
		one_h.setChecked(false);
		timeslot.setVisibility(View.GONE);
		custom.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("static-access")
	public void initView(){
		// Two preference files are used: "state" for the tracking session and "login" for the
		// session key, server URL and timer value.
		shared = this.getSharedPreferences("state", this.MODE_PRIVATE);
		sharedPreferences = this.getSharedPreferences("login", this.MODE_PRIVATE);
		Psession = sharedPreferences.getString("Psession", "");
		OaUrl = sharedPreferences.getString("OaUrl", "");
		attendance_mobile_timer = sharedPreferences.getInt("attendance_mobile_timer", 0);
		footPrints = OaUrl+getString(R.string.footprints_url);
		foot_btn = (ToggleButton) findViewById(R.id.foot_btn);
		foot_time = (ToggleButton) findViewById(R.id.foot_time);
		custom_time = (ToggleButton) findViewById(R.id.custom_time);
		thirty_m = (CheckBox) findViewById(R.id.thirty_m);
		one_h = (CheckBox) findViewById(R.id.one_h);
		three_h = (CheckBox) findViewById(R.id.three_h);
		editstarttime = (Button) findViewById(R.id.editStart);
		rl_end_time = (LinearLayout) findViewById(R.id.end_time);
		foot_set_time = (LinearLayout) findViewById(R.id.foot_set_time);
		editstarttime.isEnabled();
		timeslot = (LinearLayout) findViewById(R.id.timeslot);
		custom = (LinearLayout) findViewById(R.id.custom);
		editendtime = (Button) findViewById(R.id.editEnd);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time2 = (TextView) findViewById(R.id.tv_time2);
		foot_btn.setOnCheckedChangeListener(this);
		foot_time.setOnCheckedChangeListener(this);
		custom_time.setOnCheckedChangeListener(this);
		thirty_m.setOnCheckedChangeListener(this);
		one_h.setOnCheckedChangeListener(this);
		three_h.setOnCheckedChangeListener(this);
		// count is raised before the dialog opens so the time listener accepts this one selection.
		editendtime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				count=true;
				showDialog(ENDTIME_DIALOG_ID);
			}
		});
	}
	
	/**
	 * The three presets are mutually exclusive, so at most one preset branch runs. finish does not
	 * return, so the custom branch is also tested. A preset goes through getFootSetOK, which
	 * empties editendtime, so the custom branch is skipped after it.
	 */
	public void FootOK(View v){
	   	if(thirty_m.isChecked()){
	   		getFootSetOK(10800);
	   		getBarTime(10800);
	   		finish();
	   	}
	   	if (one_h.isChecked()) {
	   		getFootSetOK(18000);
	   		getBarTime(18000);
	   		finish();
		}
	   	if (three_h.isChecked()) {
	   		getFootSetOK(28800);
	   		getBarTime(28800);
	   		finish();
		}
	   	// editendtime is non-empty only after the picker accepted a future time. Checking
	   	// foot_time or confirming a preset clears it.
	   	if (!editendtime.getText().toString().equals("")) {
	   		getAlarmManager(timeDiff_result);
	   		getBarTime(timeDiff_result);
	   		thirty_m.setChecked(false);
	   		one_h.setChecked(false);
	   		three_h.setChecked(false);
	   		 flag = true;
	   		 translationState(flag);
	   		finish();
	   	}
	}
	/**
	 * Stores the duration in seconds under "diff", the start time in ms under "bar_time", and
	 * formatted start and end strings. For time = 10800 the end is now plus 10,800,000 ms. Each
	 * key gets its own commit.
	 */
	public void getBarTime(long time){
		SharedPreferences.Editor diff = shared.edit();
		diff.putLong("diff", time);
		diff.commit();
		SharedPreferences.Editor bar_time = shared.edit();
		bar_time.putLong("bar_time", Compare_Time.getLongSystemTime());
		bar_time.commit();
		String now_time = Compare_Time.getSystemTime();
		SharedPreferences.Editor start_time = shared.edit();
		start_time.putString("start_time", now_time);
		start_time.commit();
		long system_time = Compare_Time.getLongSystemTime()+(time*1000);
		String system_time_end=Long.toString(system_time);
		String end_time = Compare_Time.formatDate3(system_time_end);
		SharedPreferences.Editor time_diff = shared.edit();
		time_diff.putString("end_time", end_time);
		time_diff.commit();
	}
	
	/**
	 * Starts the service for the given seconds, persists the "on" state, and clears the custom end
	 * time.
	 */
	public void getFootSetOK(int time){
		getAlarmManager(time);
   		 flag = true;
   		 translationState(flag);
   		editendtime.setText("");
	}
	
	/**
	 * Managed-dialog callback behind showDialog. The picker opens at the hour and minute captured
	 * when custom_time was checked, and any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		TimePickerDialog tpDialog = null;
		switch (id) {
		case ENDTIME_DIALOG_ID:
			tpDialog = new MyTimePickerDialog(
					Footprint.this, 
					endTimeSetListener2, 
					intendhour,
					intendminute,
					true);
			break;
		default:
			break;
		}
		return tpDialog;
	}
	/**
	 * The empty onStop skips the superclass's stop handling. endTimeSetListener2 also guards
	 * against repeated callbacks through count.
	 */
	public class MyTimePickerDialog extends TimePickerDialog {

		public MyTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		@Override
		protected void onStop() {
		}

	}
	public void OnBackToMain(View view){
		finish();
	}
	


	/**
	 * Schedules nothing itself: it starts LocationService with the duration in seconds and the
	 * timer value read from the "login" preferences.
	 */
	public void getAlarmManager(int specifiedTime){
		Intent intent = new Intent(this,LocationService.class);
		intent.putExtra("time", specifiedTime);
		intent.putExtra("attendance_mobile_timer", attendance_mobile_timer);
		startService(intent);
		
	}

	/**
	 * foot_time and custom_time exclude each other. Checking one unchecks the other, whose off
	 * branch hides its panel. The three duration checkboxes behave like radio buttons.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.foot_btn:
			if(isChecked){
				foot_btn.setBackgroundResource(R.drawable.toggle_sliding2);
				foot_btn.setGravity(Gravity.CENTER);
				foot_time.setChecked(true);
				foot_time.setEnabled(true);
				custom_time.setEnabled(true);
				
			}else{
				// Setting diff_time past max ends the counting loop in getProgressBar.
				closeService();
				diff_time = max+1;
				foot_set_time.setVisibility(View.VISIBLE);
				rl_end_time.setVisibility(View.GONE);
				foot_time.setChecked(false);
				custom_time.setChecked(false);
				foot_btn.setBackgroundResource(R.drawable.toggle_sliding1);
				foot_btn.setGravity(Gravity.CENTER); 
				foot_time.setEnabled(false);
				custom_time.setEnabled(false);
				thirty_m.setChecked(false);
				three_h.setChecked(false);
				one_h.setChecked(false);
				editendtime.setText("");
				flag = false;
				translationState(flag);
			}
			break;
		case R.id.foot_time:
			if(isChecked){
				editendtime.setText("");
				timeslot.setVisibility(View.VISIBLE);
				custom_time.setChecked(false);
				foot_time.setBackgroundResource(R.drawable.toggle_sliding2);
				foot_time.setGravity(Gravity.CENTER);
			}else{
				timeslot.setVisibility(View.GONE);
				foot_time.setBackgroundResource(R.drawable.toggle_sliding1);
				foot_time.setGravity(Gravity.CENTER);
			}
			break;
		case R.id.thirty_m:
			if(isChecked){
				one_h.setChecked(false);
				three_h.setChecked(false);
			}
			break;
		case R.id.one_h:
			if (isChecked) {
				thirty_m.setChecked(false);
				three_h.setChecked(false);
			}
			break;
		case R.id.three_h:
			if (isChecked) {
				thirty_m.setChecked(false);
				one_h.setChecked(false);
			}
			break;
		case R.id.custom_time:
			if (isChecked) {
				custom.setVisibility(View.VISIBLE);
				foot_time.setChecked(false);
				custom_time.setBackgroundResource(R.drawable.toggle_sliding2);
				custom_time.setGravity(Gravity.CENTER);
				editstarttime.setText(getNowDate());
				// Seeds the picker with the current hour and minute.
				final long time = System.currentTimeMillis();
				final Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTimeInMillis(time);
				intendhour = mCalendar.get(Calendar.HOUR_OF_DAY);
				intendminute = mCalendar.get(Calendar.MINUTE);
				thirty_m.setChecked(false);
				one_h.setChecked(false);
				three_h.setChecked(false);
			}else {
				custom.setVisibility(View.GONE);
				custom_time.setBackgroundResource(R.drawable.toggle_sliding1);
				custom_time.setGravity(Gravity.CENTER);
			}
			break;
		}
	}
	/**
	 * Paired with unregisterReceiver in onDestroy.
	 */
	public void getReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(AlarmReceiver, filter);
	}
	
	/**
	 * Cancels three PendingIntents built with request code 0 and no flags. Each cancel matches
	 * only an alarm registered with an equal intent. The cancels cover the ACTION broadcast, the
	 * Alarm broadcast and the GetLocationService start, and both services are then stopped.
	 */
	public void closeService(){
		Intent intent =new Intent(ACTION);
		PendingIntent sender=PendingIntent.getBroadcast(Footprint.this, 0, intent, 0);
		AlarmManager am = (AlarmManager )getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		Intent intentService = new Intent(this,LocationService.class);
		Intent intent2 =new Intent(this,Alarm.class);
		PendingIntent sender2 = PendingIntent.getBroadcast(this, 0, intent2, 0);
		AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alm.cancel(sender2);
		stopService(intentService);
		Intent getLocationIntent = new Intent(this,GetLocationService.class);
		PendingIntent senderGetLocation = PendingIntent.getService(this, 0, getLocationIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(senderGetLocation);
		
		stopService(getLocationIntent);
	}
	
	@SuppressLint("SimpleDateFormat")
	public  String getNowDate() {
		// The pattern ends in a space. getTimeDiff still parses it, because
		// DateFormat.parse(String) need not consume the whole text.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm ");       
        Date curDate = new Date(System.currentTimeMillis());
        String     str = formatter.format(curDate);       
        return str;
	}
	/**
	 * Kept between calls, so a failed parse returns the previous result (0 before any success).
	 */
	private int result_time;

	// Difference in seconds between two "HH:mm" times
	public int getTimeDiff(String begin, String end) {
		// Both strings parse to that time on the same base day in the default zone, so "09:30" to
		// "11:00" gives 5400.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date starDate;
		Date endDate;
		try {
			
			starDate = df.parse(begin);
		
		     endDate = df.parse(end);
			 long diff = (endDate.getTime() - starDate.getTime()) / 1000;
			result_time = new Long(diff).intValue();
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return result_time;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(AlarmReceiver);
	}
	
	/**
	 * Counts diff_time up once per second on a background thread until it exceeds max.
	 */
	public void  getProgressBar(){
		mProgressBar.setMax(max);
		   new Thread(new Runnable() {
	            @Override
	            public void run() {
	                while (diff_time <= max) {
	                    diff_time++;
	                    mProgressBar.setProgress(diff_time);
	                    try {
	                        Thread.sleep(1000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }

	            }
	        }).start();
	}
	/**
	 * Click handler that flips this box and clears the other two, the same rule onCheckedChanged
	 * applies.
	 */
	public void thirty_m(View v){
		if(thirty_m.isChecked()){
			thirty_m.setChecked(false);
		}else if(!thirty_m.isChecked()){
			thirty_m.setChecked(true);
			one_h.setChecked(false);
			three_h.setChecked(false);
		}
	}
	public void one_h(View v){
		if (one_h.isChecked()) {
			one_h.setChecked(false);
		}else if (!one_h.isChecked()) {
			one_h.setChecked(true);
			thirty_m.setChecked(false);
			three_h.setChecked(false);
		}
	}
	public void three_h(View v){
		if (three_h.isChecked()) {
			three_h.setChecked(false);
		}else if (!three_h.isChecked()) {
			three_h.setChecked(true);
			thirty_m.setChecked(false);
			one_h.setChecked(false);
		}
	}
}
