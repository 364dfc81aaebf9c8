package com.td.ispirit2015;

import android.os.Bundle;
import android.view.View;

import com.td.lib.BaseActivity;

/** A static help and about screen (from the settings tab). */
public class helpview extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
	}

	public void OnBack(View v) {
		finish();
	}
}
