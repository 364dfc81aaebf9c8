package com.td.lib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.td.ispirit2015.R;

/**
 * ActivityGroup base with BaseActivity's theme and network broadcast handling.
 */
@SuppressWarnings("deprecation")
public class BaseActivityGroup extends ActivityGroup {
	public int mTheme = R.style.AppTheme_Blue;
	private EventReceiver connectionReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			mTheme = PreferenceHelper.getTheme(this);
		} else {
			mTheme = savedInstanceState.getInt("theme", PreferenceHelper.getTheme(this));
		}
		setTheme(mTheme);
		networkRegister();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTheme != PreferenceHelper.getTheme(this)) {
			reload();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("theme", mTheme);
	}

	protected void reload() {
		if (BaseActivity.restartShell(this))
			return;
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		networkUnregister();
	}

	public void networkRegister() {
		connectionReceiver = new EventReceiver(getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, intentFilter);
	}

	public void networkUnregister() {
		try {
			if (connectionReceiver != null) {
				unregisterReceiver(connectionReceiver);
				connectionReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			Log.d("logout", "unregisterReceiver == 未注册广播");
		}
	}
}
