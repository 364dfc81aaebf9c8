package com.td.ispirit2015;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.td.lib.BaseActivity;

/** The user's personal signature line, kept in prefs "login" under "signature". */
public class signature extends BaseActivity {
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		text = (EditText) findViewById(R.id.signature_text);
		text.setText(getSharedPreferences("login", 0).getString("signature", ""));
	}

	public void OnSave(View v) {
		getSharedPreferences("login", 0).edit().putString("signature", text.getText().toString()).commit();
		Toast.makeText(this, getString(R.string.signature_saved), Toast.LENGTH_SHORT).show();
		finish();
	}

	public void OnBack(View v) {
		finish();
	}
}
