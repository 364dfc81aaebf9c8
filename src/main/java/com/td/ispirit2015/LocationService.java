/*
 * Schedules location-related alarms each time the service is started with an intent: two one-shot
 * broadcasts a given number of seconds later, and a repeating start of GetLocationService. The
 * repeat interval comes from the login preferences, read once in onCreate. The delay comes from
 * the start intent's time extra.
 */
package com.td.ispirit2015;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.Calendar;
import java.util.TimeZone;

public class LocationService extends Service {
	private static final String ACTION = "com.android.TongDaAdv.SENDBROADCAST";
	private int specifiedTime;//指定时间
	public static LocationClient mLocationClient = null;//定位
	public BDLocationListener myListener;
    private SharedPreferences sharedPreferences;
    /**
     * Repeat interval in seconds; for example, 300 gives an alarm interval of 300000 ms.
     */
    private int attendance_mobile_timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		attendance_mobile_timer = sharedPreferences.getInt("attendance_mobile_timer", 0);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int flag;
		// A null intent means the system restarted the service without a command, so no alarms are
		// scheduled.
		if(intent == null){
			flag = super.onStartCommand(intent, flags, startId);
		}else{
			specifiedTime = intent.getIntExtra("time", 0);
			getLocation();
			getLocation2();
			flag = super.onStartCommand(intent, flags, startId);
		}
		return flag;
	}
	
	  /**
	   * 后台周期定位上报
	   */
    public void getLocation2() {
	    Intent intent2 = new Intent(LocationService.this, GetLocationService.class);
	    PendingIntent pi2 = PendingIntent.getService(LocationService.this, 0, intent2, 0);
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // ELAPSED_REALTIME counts from boot and does not wake the device; the first run is due
	    // immediately.
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), attendance_mobile_timer * 1000, pi2);
    }
    
    /**
     * 在指定时间后发送定位广播
     */
	 public void getLocation() {
		//定位启动部分
		//intent为启动自己的BROADCAST  来实现规定时间后获取地址   intent1为启动广播
		Intent intent = new Intent(ACTION);
		Intent intent1 = new Intent(LocationService.this, Alarm.class);
		// The two PendingIntents share request code 0 but wrap different intents, so they stay
		// separate alarms.
		PendingIntent pi = PendingIntent.getBroadcast(LocationService.this, 0, intent, 0);
		PendingIntent pi1 = PendingIntent.getBroadcast(LocationService.this, 0, intent1, 0);
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// specifiedTime is in seconds; a time extra of 60 makes both alarms fire one minute after
		// this call.
		mCalendar.add(Calendar.SECOND, specifiedTime);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pi);
		// 开始闹钟
		AlarmManager alarm1 = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm1.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pi1);
	}

}
