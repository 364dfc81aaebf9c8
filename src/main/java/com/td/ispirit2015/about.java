package com.td.ispirit2015;

import android.os.Bundle;
import android.view.View;

import com.td.lib.BaseActivity;

/** A static about screen (from login). */
public class about extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	public void OnBack(View v) {
		finish();
	}
}
