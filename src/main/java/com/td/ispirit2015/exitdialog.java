package com.td.ispirit2015;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks whether to leave the program. Confirming returns result 1 with the int extra "exit"=1;
 * every other way out (cancel, Back, a touch outside) returns an Intent with "exit"=0.
 */
public class exitdialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exitdialog);
		setResult(RESULT_CANCELED, new Intent().putExtra("exit", 0));
		setFinishOnTouchOutside(true);
		findViewById(R.id.exitdialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1, new Intent().putExtra("exit", 1));
				finish();
			}
		});
		findViewById(R.id.exitdialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
