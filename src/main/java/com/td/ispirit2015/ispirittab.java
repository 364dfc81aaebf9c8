package com.td.ispirit2015;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.td.lib.PreferenceHelper;
import com.td.list.messagetab;

/**
 * The main shell after a login: a tab bar over home (siximage), messages (messagetab) and settings
 * (moreinfo), each embedded under its tag. The messages tab shows the unread count that
 * "messagepush" broadcasts carry. A child's finish() closes the shell (finishFromChild).
 */
@SuppressWarnings("deprecation")
public class ispirittab extends ActivityGroup implements View.OnClickListener {
	private FrameLayout content;
	private RadioButton tabMessage;
	private BroadcastReceiver pushReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(PreferenceHelper.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ispirittab);
		content = (FrameLayout) findViewById(R.id.tabcontent);
		tabMessage = (RadioButton) findViewById(R.id.tab_message);
		findViewById(R.id.tab_home).setOnClickListener(this);
		tabMessage.setOnClickListener(this);
		findViewById(R.id.tab_settings).setOnClickListener(this);
		findViewById(R.id.tab_home).performClick();
		pushReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String smsnum = intent.getStringExtra("smsnum");
				if (smsnum == null || smsnum.equals("") || smsnum.equals("0"))
					tabMessage.setText(getString(R.string.tab_message));
				else
					tabMessage.setText(getString(R.string.tab_message) + "(" + smsnum + ")");
			}
		};
		registerReceiver(pushReceiver, new IntentFilter("messagepush"));
	}

	@Override
	public void onClick(View v) {
		String tag;
		Class<?> cls;
		if (v.getId() == R.id.tab_message) {
			tag = "message";
			cls = messagetab.class;
		} else if (v.getId() == R.id.tab_settings) {
			tag = "settings";
			cls = moreinfo.class;
		} else {
			tag = "home";
			cls = siximage.class;
		}
		View page = getLocalActivityManager().startActivity(tag, new Intent(this, cls)).getDecorView();
		content.removeAllViews();
		content.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}
}
