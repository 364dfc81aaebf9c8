package com.td.ispirit2015;

import android.widget.Toast;

import com.td.view.write_signature;

import java.io.File;

/** 我的签名 (settings tab): draw the user's own signature and keep it on the device for later forms. */
public class signature extends write_signature {

	@Override
	protected void saved(File file) {
		Toast.makeText(this, R.string.signature_saved, Toast.LENGTH_SHORT).show();
		finish();
	}
}
