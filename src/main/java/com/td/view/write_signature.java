package com.td.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.UploadBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** 手写签名: draw a signature and upload it for a form's signature item (extras flow_id, run_id, item_id, bind_data). */
public class write_signature extends BaseActivity {

	protected SignaturePad pad;
	protected float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_signature);
		density = getResources().getDisplayMetrics().density;
		pad = new SignaturePad(this);
		((FrameLayout) findViewById(R.id.sig_pad)).addView(pad);
	}

	public void OnBack(View view) {
		finish();
	}

	public void OnClear(View view) {
		pad.clear();
	}

	public void OnSave(View view) {
		if (pad.isEmpty()) {
			Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "TongDa/Signature");
			dir.mkdirs();
			File file = new File(dir, "img.png");
			FileOutputStream out = new FileOutputStream(file);
			pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			saved(file);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.savefailed, Toast.LENGTH_SHORT).show();
		}
	}

	/** Uploads the saved image to the form; "OK" closes the screen so the form reloads the image. */
	protected void saved(final File file) {
		SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
		final String url = shared.getString("OaUrl", "") + getString(R.string.url_upload_signature);
		final String P = shared.getString("Psession", "");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return UploadBitmap.uploadBitmap(url, density, P, new FileInputStream(file), getIntent().getStringExtra("flow_id"),
							getIntent().getStringExtra("run_id"), getIntent().getStringExtra("item_id"), getIntent().getStringExtra("bind_data"));
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if ("OK".equals(result)) {
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(write_signature.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/** The drawing surface: strokes follow the finger in black on white. */
	public static class SignaturePad extends View {

		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean empty = true;

		public SignaturePad(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
			paint.setStrokeCap(Paint.Cap.ROUND);
			setBackgroundColor(Color.WHITE);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				empty = false;
				break;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		public boolean isEmpty() {
			return empty;
		}

		public void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		public Bitmap getBitmap() {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
