package com.td.community;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

/**
 * A post's pictures full screen, from "image_urls" starting at "image_index"; a swipe goes to the
 * next or previous one, a tap closes.
 */
public class ImagePagerActivity extends BaseActivity {
	private String[] urls;
	private int index;
	private ImageView image;
	private TextView indicator;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		urls = getIntent().getStringArrayExtra("image_urls");
		index = getIntent().getIntExtra("image_index", 0);
		if (urls == null || urls.length == 0) {
			finish();
			return;
		}
		image = (ImageView) findViewById(R.id.image);
		indicator = (TextView) findViewById(R.id.indicator);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				finish();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				show(index + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		show(index);
	}

	/** Shows picture i, kept within the list. */
	void show(int i) {
		index = Math.max(0, Math.min(urls.length - 1, i));
		ImageLoader.getInstance().displayImage(urls[index], image);
		indicator.setText((index + 1) + "/" + urls.length);
	}
}
