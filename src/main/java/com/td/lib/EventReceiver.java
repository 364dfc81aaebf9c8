package com.td.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Follows the connectivity broadcasts. The network counts as unavailable only after a broadcast
 * said so; until the first broadcast it is taken as available.
 */
public class EventReceiver extends BroadcastReceiver {
	private static volatile boolean networkUnavailable = false;

	public EventReceiver(Context context) {
	}

	public EventReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if (!noConnectivity) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null) {
				noConnectivity = !info.isConnected();
			}
		}
		networkUnavailable = noConnectivity;
		Log.d("EventReceiver", "network unavailable: " + networkUnavailable);
	}

	public static boolean isNetworkUnavailable() {
		return networkUnavailable;
	}
}
