package com.td.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 签名看大: shows a signature image (extra "picurl") at the density it was written with ("sig_density"). */
public class signatureview extends BaseActivity {

	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signatureview);
		image = (ImageView) findViewById(R.id.sig_image);
		new LoadTask().execute(getIntent().getStringExtra("picurl"), getIntent().getStringExtra("sig_density"));
	}

	public void OnBack(View view) {
		finish();
	}

	private class LoadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setRequestProperty("Cookie", "PHPSESSID=" + getSharedPreferences("login", MODE_PRIVATE).getString("Psession", ""));
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				float written = params[1] == null || params[1].length() == 0 ? 0 : Float.parseFloat(params[1]);
				if (bitmap != null && written > 0) {
					float scale = getResources().getDisplayMetrics().density / written;
					bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
				}
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				Toast.makeText(signatureview.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
			} else {
				image.setImageBitmap(bitmap);
			}
		}
	}
}
