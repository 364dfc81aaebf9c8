/*
 * Shows a file browser with two tabs that swap fragments in frame_container: a personal file list
 * and a shared file view. action records which tab is active, and key presses and the directory
 * button are routed to the fragment it names. Each switch builds a new fragment instance, so a
 * tab's state is not kept across switches.
 */
package com.td.list;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.view.SharedFileView;

public class NewFileList extends BaseActivity implements OnCheckedChangeListener,OnClickListener{
	private RadioGroup rg;
	/**
	 * Instance fields, so the manager and transaction belong to this activity only.
	 */
	private FragmentManager fm;
	private FragmentTransaction ft;
	/**
	 * Starts as "person" to match the radio button checked in onCreate.
	 */
	private String action = "person";
	private SharedFileView sharedFile;
	private filelist fileList;
	private Button btnbacktomain;
	private Button btnback;
	private Button btnDirectory;
	private TextView tvDirectory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		
		fm = getFragmentManager();
		
		rg = (RadioGroup)findViewById(R.id.file_list_rg);
		btnbacktomain = (Button)findViewById(R.id.btnbacktomain);
		btnback = (Button)findViewById(R.id.btnback);
		btnDirectory = (Button)findViewById(R.id.btn_directory);
		
		// The personal tab is checked before the listener is attached, so changePersional is
		// called directly to show the first fragment.
		rg.check(R.id.file_list_persional);
		changePersional();
		rg.setOnCheckedChangeListener(this);
		btnDirectory.setOnClickListener(this);
	}
	public void changePersional()
	{		
		action = "person";
		ft = fm.beginTransaction();
		fileList =new filelist("person",btnbacktomain,btnback); 
		ft.replace(R.id.frame_container, fileList);
        // commitAllowingStateLoss lets the swap go through even after the activity's state has
        // been saved.
        ft.commitAllowingStateLoss();
        
	}
	public void changeShared()
	{
		action = "share";
		ft = fm.beginTransaction();
        sharedFile = new SharedFileView("persional_share",btnbacktomain,btnback);
        ft.replace(R.id.frame_container, sharedFile);
        ft.commitAllowingStateLoss();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.file_list_persional)
		{
			changePersional();
		}
		else {
			changeShared();
		}

	}

	/**
	 * The directory button reloads the active tab by building a fresh fragment for it.
	 */
	@Override
	public void onClick(View v) {
		if("share".equals(action))
		{
			changeShared();
		}
		else {
			changePersional();
		}

		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean value = true;
		// Key events go to the active fragment first, and the activity's default handling runs
		// only when the fragment returns false. value stays true when the fragment consumed the
		// key.
		if("person".equals(action))
		{
			if(fileList.onKeyDown(keyCode, event)){
				
			}
			else
			{
				value = super.onKeyDown(keyCode, event);
			}
		}
		else {
			System.out.println("true");
			if(sharedFile.onKeyDown(keyCode, event)){
				System.out.println("true");
			}
			else {
				System.out.println("false");
				value = super.onKeyDown(keyCode, event);
			}
		}

		return value;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
