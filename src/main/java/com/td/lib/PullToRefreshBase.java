package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.td.ispirit2015.R;

/**
 * A vertical layout holding a pull header above a scrollable view. Pulling down while the view is
 * at its top opens the header; releasing it past the header's height starts a refresh, which
 * lasts until onRefreshComplete. The header is a sibling of the refreshable view, never one of
 * its rows.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float FRICTION = 2.0f;

	private final T refreshableView;
	private final View header;
	private final ImageView headerArrow;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	private int headerHeight;
	private final int touchSlop;

	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private boolean beingDragged = false;
	private float initialY, lastY, initialX;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerArrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		if (headerHeight <= 0) {
			headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		}
		addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		resetHeader();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull may open the header. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/** Shows the refreshing header and asks the listener to refresh, as a full pull does. */
	public final void setRefreshing() {
		if (!refreshing) {
			startRefresh();
		}
	}

	public final void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
		}
		resetHeader();
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderHeight(headerHeight);
		headerArrow.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void resetHeader() {
		setHeaderHeight(0);
		headerArrow.setVisibility(View.VISIBLE);
		headerArrow.setRotation(0);
		headerProgress.setVisibility(View.GONE);
		headerText.setText(R.string.pull_to_refresh_pull_label);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			header.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = lastY = event.getY();
			initialX = event.getX();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - initialY;
			float dx = Math.abs(event.getX() - initialX);
			if (!beingDragged && dy > touchSlop && dy > dx && isReadyForPull()) {
				beingDragged = true;
				// the header opens from here, even when the list only now reached its top
				initialY = lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!isReadyForPull()) {
				return false;
			}
			initialY = lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged) {
				if (event.getY() - initialY > touchSlop && isReadyForPull()) {
					beingDragged = true;
				} else {
					return true;
				}
			}
			lastY = event.getY();
			int pulled = Math.max(0, Math.round((lastY - initialY) / FRICTION));
			setHeaderHeight(pulled);
			boolean release = pulled >= headerHeight;
			headerText.setText(release ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			headerArrow.setRotation(release ? 180 : 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				int pulledAtEnd = Math.round((event.getY() - initialY) / FRICTION);
				if (event.getActionMasked() == MotionEvent.ACTION_UP && pulledAtEnd >= headerHeight) {
					startRefresh();
				} else {
					resetHeader();
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
