package com.td.ispirit2015;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.td.lib.PreferenceHelper;
import com.td.list.messagetab;

/**
 * The main shell after a login: tabs home (siximage), messages (messagetab) and settings
 * (moreinfo). The messages tab shows the unread count that "messagepush" broadcasts carry.
 */
@SuppressWarnings("deprecation")
public class ispirittab extends TabActivity {
	private TabHost tabHost;
	private BroadcastReceiver pushReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(PreferenceHelper.getTheme(this));
		super.onCreate(savedInstanceState);
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(getString(R.string.tab_home))
				.setContent(new Intent(this, siximage.class)));
		tabHost.addTab(tabHost.newTabSpec("message").setIndicator(getString(R.string.tab_message))
				.setContent(new Intent(this, messagetab.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(getString(R.string.tab_settings))
				.setContent(new Intent(this, moreinfo.class)));
		pushReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String smsnum = intent.getStringExtra("smsnum");
				TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
				if (smsnum == null || smsnum.equals("") || smsnum.equals("0"))
					title.setText(getString(R.string.tab_message));
				else
					title.setText(getString(R.string.tab_message) + "(" + smsnum + ")");
			}
		};
		registerReceiver(pushReceiver, new IntentFilter("messagepush"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}
}
