/*
 * Schedules the end of a timed session: each start command reads a delay in seconds and sets two
 * wake-up alarms for that moment, one broadcasting the ACTION intent and one delivered directly to
 * the Alarm receiver.
 */
package com.td.ispirit2015;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

public class CustomTimeService extends Service {

	private static final String ACTION = "com.android.TongDaAdv.SENDBROADCAST";// 定义广播
	private int specifiedTime;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// With no intent there is no delay to read, so nothing is scheduled.
			return super.onStartCommand(intent, flags, startId);
		}
		// Defaults to 0 seconds, which makes both alarms fire right away.
		specifiedTime = intent.getIntExtra("time", 00);
		getLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	public void getLocation() {
		Intent mIntent = new Intent(ACTION);// 以隐式方式创建Intent
		Intent intent = new Intent(this, Alarm.class);
		mIntent.putExtra("flag", "custom_time");
		intent.putExtra("flag","custom_time");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, mIntent, 0);
		PendingIntent sender_alarm = PendingIntent.getBroadcast(this, 0, intent,
				0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// The zone change does not move the instant, so the trigger is now plus the delay; for
		// example, a time of 90 fires 90 seconds later.
		calendar.add(Calendar.SECOND, specifiedTime);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		AlarmManager amtime = (AlarmManager) getSystemService(ALARM_SERVICE);
		amtime.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				sender_alarm);
		Toast.makeText(this, "时间设置成功!", Toast.LENGTH_SHORT).show();
	}

}
