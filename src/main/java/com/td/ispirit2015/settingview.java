/*
 * Lets the user pick one of four colour themes. Each button stores its AppTheme style id through
 * PreferenceHelper.setTheme and then calls reload(); other screens read the stored id with
 * PreferenceHelper.getTheme, as sendmessage does when it picks drawables.
 */
package com.td.ispirit2015;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;

public class settingview extends BaseActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_view);
		
		Button blue = (Button) findViewById(R.id.color_blue);
		Button red = (Button) findViewById(R.id.color_red);
		Button black = (Button) findViewById(R.id.color_black);
		Button white = (Button) findViewById(R.id.color_white);
		
		// All four handlers take the same two steps and differ only in the style id they pass.
		blue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Blue);
				reload();
			}
		});
		
		red.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Red);
				reload();
			}
		});
		
		black.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Black);
				reload();
			}
		});
		
		white.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_White);
				reload();
			}
		});
	}
	
	public void OnBack(View v) {
		finish();
	}
}
