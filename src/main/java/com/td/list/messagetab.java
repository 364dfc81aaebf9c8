/*
 * Tab host that shows one of two child activities, the messagelist screen or TreeView, inside the
 * contentlist layout through the LocalActivityManager. Clicks on the two radio buttons choose the
 * child. onCreate registers this screen as the ActivityCallBridge callback and starts a loading
 * animation, and doMethod stops it and hides the loading views when the bridge calls back. Results
 * with request code 1 are passed to whichever child is current.
 */
package com.td.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.sendmessage;
import com.td.lib.ActivityCallBridge;
import com.td.lib.BaseActivityGroup;
import com.td.lib.PreferenceHelper;

public class messagetab extends BaseActivityGroup implements android.view.View.OnClickListener,ActivityCallBridge.OnMethodCallback{
    private TextView receive;
    private AnimationDrawable anim;
    private ImageView loadinggif;
    /**
     * Holds the theme from PreferenceHelper; only the white theme changes the radio text colours.
     */
    private int theme;
    private float density ;
	private RelativeLayout contentlist = null;
	private RelativeLayout.LayoutParams params = null;
	private TextView tab_contact = null;
	private TextView tab_user = null;
	private RadioButton radio1;
	private RadioButton radio2;
	private int startX = 0;
	private Intent mIntent = null;
	private View tab = null;
	private ActivityCallBridge mBridge;
	private final static int EXIT_DIALOG=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagetab);
		receive=(TextView) findViewById(R.id.receive);
		loadinggif=(ImageView)findViewById(R.id.imageView22);
		DisplayMetrics metrics = new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;
		mBridge=ActivityCallBridge.getInstance();
		mBridge.setOnMethodCallback(this);
		anim = new AnimationDrawable();
        Drawable ob = loadinggif.getBackground();
        // The ImageView background must be an AnimationDrawable or this cast throws; the drawable
        // created just above is replaced.
        anim = (AnimationDrawable)ob;
        anim.stop();
        // Stopping first makes start run the animation even if it was already marked as running.
        anim.start();
		initeViews();
	}


	private void initeViews() {
	    radio2 = (RadioButton)findViewById(R.id.radio2);
	    radio1 = (RadioButton) findViewById(R.id.radio1);
	    contentlist = (RelativeLayout) findViewById(R.id.contentlist);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    radio2.setOnClickListener(this);
	    radio1.setOnClickListener(this);
	    theme = PreferenceHelper.getTheme(this.getApplicationContext());
	    if(theme==R.style.AppTheme_White)
		{
	    	// In the white theme the selected tab text is white and the other is blue; radio1 is
	    	// selected first.
	    	radio1.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
	    	radio2.setTextColor(android.graphics.Color.parseColor("#0079ff"));
		    
		}
		mIntent = new Intent(this, messagelist.class);
		// Runs onClick at once so the messagelist child is showing when the screen opens; mIntent
		// must be set first.
		radio1.performClick();
		
	}
	/**
	 * Returns the display width in pixels through the deprecated Display.getWidth.
	 */
	private int getScreenWidth() {
		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		return width;
	}
	
	@Override
	public void onClick(View v) {
		contentlist.removeAllViews();
		switch(v.getId()) {
		case R.id.radio1:
		    if(theme==R.style.AppTheme_White)
		    {
		    	radio1.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
		    	radio2.setTextColor(android.graphics.Color.parseColor("#0079ff"));
			    
		    }
			mIntent.setClass(messagetab.this, messagelist.class);
			// Each tab uses its own id, so the LocalActivityManager keeps the two children apart.
			tab = messagetab.this.getLocalActivityManager().startActivity("TopicNews", mIntent).getDecorView();
			contentlist.addView(tab,params);
			break;

		case R.id.radio2:
		    if(theme==R.style.AppTheme_White)
		    {
		    	radio2.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
		    	radio1.setTextColor(android.graphics.Color.parseColor("#0079ff"));
			    
		    }
			mIntent.setClass(messagetab.this, TreeView.class);
			tab = messagetab.this.getLocalActivityManager().startActivity("InfoNews", mIntent).getDecorView();
			contentlist.addView(tab, params);
			break;

		
		
		}
		// Clearing again after the switch leaves the container holding only the view of the last
		// chosen child.
		contentlist.removeAllViews();
		contentlist.addView(tab, params);
	}
	
	
	//发布消息的点击事件
	public void OnNewMessage(View view){
		
		// Opens the sendmessage screen without asking for a result.
		Intent intent=new Intent(messagetab.this,sendmessage.class);
		startActivity(intent);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			// Other request codes are dropped here, and the superclass handler is not called.
			if(requestCode==1)
			{

					Activity currview=getLocalActivityManager().getCurrentActivity();
					// Any current child whose local class name differs from this string is cast to
					// TreeView, so only these two children may be hosted.
					if(currview.getLocalClassName().equals("com.td.list.messagelist"))
					{
						messagelist mlist=(messagelist)getLocalActivityManager().getCurrentActivity();
						mlist.handleActivityResult(requestCode, resultCode, data);
					}
					else
					{
						TreeView treeview=(TreeView)getLocalActivityManager().getCurrentActivity();
						treeview.handleActivityResult(requestCode, resultCode, data);
					
					}
					
				
				

			}
	}


	@Override
	public void doMethod() {
		// Called through ActivityCallBridge to end the loading state: the animation stops and both
		// the spinner image and the receive label are removed from the layout.
		anim.stop();
    	loadinggif.setVisibility(android.view.View.GONE);
    	receive.setVisibility(android.view.View.GONE);
		
	}
}
