package com.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView drawn with rounded corners (the attachment list of the diary editor).
 */
public class CornerListView extends ListView {
	private final Path clip = new Path();
	private final RectF rect = new RectF();

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float r = 8 * getResources().getDisplayMetrics().density;
		rect.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(rect, r, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
