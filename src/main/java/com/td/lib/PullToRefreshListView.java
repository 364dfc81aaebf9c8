package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The pull header sits above the list, so list positions are
 * the caller's own rows (plus only the headers and footers the caller adds).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private ImageView backToTopView;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		InternalListView list = new InternalListView(context, attrs);
		// the layout's id stays with this view; the inner list gets the framework's list id
		list.setId(android.R.id.list);
		list.setPadding(0, 0, 0, 0);
		list.setVisibility(View.VISIBLE);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		if (list.getAdapter() == null || list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		if (list.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = list.getChildAt(0);
		return first.getTop() >= list.getPaddingTop();
	}

	public void setEmptyView(View emptyView) {
		((InternalListView) getRefreshableView()).setEmptyViewInternal(emptyView);
	}

	/**
	 * The view is shown while the list is scrolled away from its first row; a click on it scrolls
	 * back to the top. Callers keep the list's own OnScrollListener for themselves, so the view
	 * follows the list through the view tree's scroll notifications.
	 */
	public void setBackToTopView(ImageView view) {
		backToTopView = view;
		if (view == null) {
			return;
		}
		view.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRefreshableView().setSelection(0);
				backToTopView.setVisibility(View.GONE);
			}
		});
		getRefreshableView().getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						updateBackToTop();
					}
				});
	}

	private void updateBackToTop() {
		if (backToTopView == null) {
			return;
		}
		ListView list = getRefreshableView();
		int wanted = list.getFirstVisiblePosition() > 0 ? View.VISIBLE : View.GONE;
		if (backToTopView.getVisibility() != wanted) {
			backToTopView.setVisibility(wanted);
		}
	}

	private class InternalListView extends ListView implements EmptyViewMethodAccessor {

		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			updateBackToTop();
		}
	}
}
