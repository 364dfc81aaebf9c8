/*
 * On device boot, starts the push service only when the saved login settings have imserverconfig
 * set to 1; otherwise it does nothing.
 */
package com.td.ispirit2015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION = "android.intent.action.BOOT_COMPLETED"; 
	private SharedPreferences Shared;
	@Override
	public void onReceive(Context context, Intent intent) {
		Shared = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		       
				if (intent.getAction().equals(ACTION)) { 

					int imserverconfig;

					// A missing key reads as 0, so a device that never stored the setting does not
					// start the service on boot.
					imserverconfig=Shared.getInt("imserverconfig", 0);

					if(imserverconfig==1)

			        {
			            Intent myIntent = new Intent();  
			            // The action names the service; the package makes the intent explicit enough for startService.
			            myIntent.setAction("com.td.ispirit.PushServer"); 
			            myIntent.setPackage(context.getPackageName());
			            context.startService(myIntent);  
			        }
					
				} 
	}

}
