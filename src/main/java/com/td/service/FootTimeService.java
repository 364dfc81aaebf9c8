/*
 * An IntentService whose work is a Timer started in onStart; onHandleIntent does nothing with the
 * intents it receives.
 */
package com.td.service;

import android.app.IntentService;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 签到轨迹
 */
public class FootTimeService extends IntentService {
	
	private Timer timer;

	public FootTimeService() {
		super("FootTimeService");
	}

	public FootTimeService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each call to onStart cancels the previous Timer and schedules a new one.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// The task first runs 1000 ms after scheduling and then every 3000 ms, on the Timer's own
		// thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				System.out.println("正在定位。。。");
			}
		}, 1000, 3000);
		super.onStart(intent, startId);
	}
	
}
