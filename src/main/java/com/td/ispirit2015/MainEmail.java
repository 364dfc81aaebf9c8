/*
 * Hosts the inbox and outbox list fragments in one container and switches between them from two
 * radio buttons. The theme is chosen before the layout is built. The first list is added only when
 * no fragment was restored, and key presses go to the list whose radio button is checked.
 */
package com.td.ispirit2015;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.td.lib.EventReceiver;
import com.td.lib.PreferenceHelper;
import com.td.list.inBoxList;
import com.td.list.outBoxList;

public class MainEmail extends FragmentActivity{
	private RadioButton radio1,radio2;
	private Fragment fragment;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private inBoxList inBoxList;
	private outBoxList outBoxList;
	public static EventReceiver connectionReceiver=null;
	public IntentFilter intentFilter;
	private int theme;
	
	/**
	 * Default theme until onCreate reads the real one.
	 */
	public int mTheme=R.style.AppTheme_Blue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate and setContentView to affect the inflated views.
		// A restored state supplies its own theme and falls back to the stored preference.
		if (savedInstanceState==null) {
			mTheme=PreferenceHelper.getTheme(this);
		}else{
			mTheme=savedInstanceState.getInt("theme", PreferenceHelper.getTheme(this));
		}
		setTheme(mTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainemail);
		initView();
	}
	public void initView(){
		theme=PreferenceHelper.getTheme(getApplicationContext());
		radio1=(RadioButton) findViewById(R.id.radio1);
		radio2=(RadioButton) findViewById(R.id.radio2);
		// In the white theme, text colours mark the selected tab, and each switch method swaps
		// them.
		if (theme==R.style.AppTheme_White) {
			radio1.setTextColor(Color.parseColor("#FFFFFF"));
			radio2.setTextColor(Color.parseColor("#0079ff"));
		}
		manager=getSupportFragmentManager();
		// After recreation the fragment manager already holds a list. It is kept in the matching
		// field, and the method returns so a second one is not added.
		Fragment current=manager.findFragmentById(R.id.relativeLayout2);
		if (current instanceof com.td.list.inBoxList) {
			inBoxList=(com.td.list.inBoxList) current;
		}
		if (current instanceof com.td.list.outBoxList) {
			outBoxList=(com.td.list.outBoxList) current;
		}
		if (current!=null) {
			return;
		}
		transaction=manager.beginTransaction();
		if (inBoxList==null) {
			inBoxList=new inBoxList();
		}
		// The inbox is added once at first startup, and a restored list is reused; the tab switches
		// below use replace so only one list is ever shown.
		transaction.add(R.id.relativeLayout2, inBoxList);
		transaction.commit();
	}
	/**
	 * Fragment instances are kept in fields, so switching back reuses the same list object instead
	 * of creating a new one.
	 */
	public void inBoxlist(View v){
		if (theme==R.style.AppTheme_White) {
			radio1.setTextColor(Color.parseColor("#FFFFFF"));
			radio2.setTextColor(Color.parseColor("#0079ff"));
		}
		if (inBoxList==null) {
			inBoxList=new inBoxList();
		}
		manager=getSupportFragmentManager();
		transaction=manager.beginTransaction();
		transaction.replace(R.id.relativeLayout2, inBoxList);
		transaction.commit();
	}
	public void outBoxlist(View v){
		if (theme==R.style.AppTheme_White) {
			radio2.setTextColor(Color.parseColor("#FFFFFF"));
			radio1.setTextColor(Color.parseColor("#0079ff"));
		}
		if (outBoxList==null) {
			outBoxList=new outBoxList();
		}
		manager=getSupportFragmentManager();
		transaction=manager.beginTransaction();
		transaction.replace(R.id.relativeLayout2, outBoxList);
		transaction.commit();
	}
	public void OnNewEmail(View v){
		Intent intent=new Intent(MainEmail.this, newemail.class);
		startActivity(intent);
	}
	public void OnBackToMain(View v){
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The visible list's onKeyDown result is returned, so that list decides whether the key is
		// consumed.
		if (radio1.isChecked()) {
			return inBoxList.onKeyDown(keyCode, event);
		}else{
			return outBoxList.onKeyDown(keyCode, event);
		}
	}
	
}
