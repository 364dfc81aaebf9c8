package com.td.ispirit2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress ring: the grey ring is the whole span, the blue arc the part elapsed.
 * setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private volatile long max = 100;
	private volatile long progress;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setMax(long max) {
		this.max = max < 0 ? 0 : max;
		postInvalidate();
	}

	public synchronized void setProgress(long progress) {
		this.progress = progress < 0 ? 0 : Math.min(progress, max);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = 6 * getResources().getDisplayMetrics().density;
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		canvas.drawArc(oval, -90, max == 0 ? 0 : 360f * progress / max, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(r / 2.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		String text = (max == 0 ? 0 : progress * 100 / max) + "%";
		canvas.drawText(text, cx, cy + paint.getTextSize() / 3, paint);
	}
}
