package com.td.utils;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Sizes a grid of thumbnails to its content.
 */
public class GridViewUtils {

	/** At most maxColumn columns, and the grid just as wide as they are; returns the columns. */
	public static int updateGridViewLayoutParams(GridView gridView, int maxColumn) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return 0;
		}
		int columns = Math.min(adapter.getCount(), maxColumn);
		View cell = adapter.getView(0, null, gridView);
		cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = cell.getMeasuredWidth() * columns + gridView.getHorizontalSpacing() * (columns - 1)
				+ gridView.getPaddingLeft() + gridView.getPaddingRight();
		gridView.setNumColumns(columns);
		gridView.getLayoutParams().width = width;
		gridView.requestLayout();
		return columns;
	}
}
