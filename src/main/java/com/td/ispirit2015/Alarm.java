/*
 * Ends a timed location session when its alarm fires: the broadcast, which CustomTimeService
 * schedules to reach this receiver, clears "state_flag" in the "state" preferences, stops
 * LocationService, and cancels and stops GetLocationService.
 */
package com.td.ispirit2015;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Alarm extends BroadcastReceiver {
	private SharedPreferences shared;
	@Override
	public void onReceive(Context context, Intent intent) {
		saveState(context);
	    Intent intent1 = new Intent(context, LocationService.class); 
	    context.stopService(intent1);
	    Intent sintent = new Intent(context,GetLocationService.class);     
		// cancel only removes an alarm whose PendingIntent matches this one's target component and
		// request code 0; extras play no part in the match.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, sintent, 
	            0);
		AlarmManager alarmManager = (AlarmManager) context
	            .getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		context.stopService(sintent);
	}
	public void saveState(Context context){
		shared=context.getSharedPreferences("state", Context.MODE_PRIVATE);
		SharedPreferences.Editor  thirty = shared.edit();
		thirty.putBoolean("state_flag", false);
		thirty.commit();		
	}
}
