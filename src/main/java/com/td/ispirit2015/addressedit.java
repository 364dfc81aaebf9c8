package com.td.ispirit2015;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.td.lib.BaseActivity;

/** Edits the three saved servers (prefs "login": p_name1..3, p_address1..3); saving returns result 1. */
public class addressedit extends BaseActivity {
	private static final int[] NAMES = { R.id.name1, R.id.name2, R.id.name3 };
	private static final int[] ADDRESSES = { R.id.address1, R.id.address2, R.id.address3 };
	private SharedPreferences Shared;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressedit);
		Shared = getSharedPreferences("login", 0);
		for (int i = 0; i < 3; i++) {
			((EditText) findViewById(NAMES[i])).setText(Shared.getString("p_name" + (i + 1), ""));
			((EditText) findViewById(ADDRESSES[i])).setText(Shared.getString("p_address" + (i + 1), ""));
		}
	}

	public void OnSave(View v) {
		SharedPreferences.Editor editor = Shared.edit();
		for (int i = 0; i < 3; i++) {
			String name = ((EditText) findViewById(NAMES[i])).getText().toString().trim();
			String address = ((EditText) findViewById(ADDRESSES[i])).getText().toString().trim();
			editor.putString("p_name" + (i + 1), name.equals("") ? address : name);
			editor.putString("p_address" + (i + 1), address);
		}
		editor.commit();
		Toast.makeText(this, getString(R.string.address_saved), Toast.LENGTH_SHORT).show();
		setResult(1);
		finish();
	}

	public void OnBack(View v) {
		finish();
	}
}
