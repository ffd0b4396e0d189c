package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.ui.refresh.LoadingLayout;

/**
 * A ListView under a pull header, with an "暂无文件" text over the list when it is empty. Dragging
 * down at the top of the list further than 60dp and letting go shows "正在刷新..." and calls
 * loadCurrent() until onRefreshComplete().
 */
public class PullToRefreshListView extends LinearLayout {
	private LoadingLayout header;
	private ListView listView;
	private TextView emptyView;
	private PullToRefreshListener listener;

	private int touchSlop;
	private float threshold;
	private int refreshingHeight;
	private float downX;
	private float downY;
	private boolean dragging = false;
	private boolean refreshing = false;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = 60 * density;
		refreshingHeight = (int) (50 * density);

		// Labels: 下拉刷新 / 释放刷新 / 正在刷新...
		header = new LoadingLayout(context);
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		FrameLayout content = new FrameLayout(context);
		listView = new ListView(context);
		content.addView(listView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView = new TextView(context);
		emptyView.setText("暂无文件");
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(GONE);
		content.addView(emptyView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public ListView getRefreshableView() {
		return listView;
	}

	public void showEmptyView() {
		emptyView.setVisibility(VISIBLE);
	}

	public void hideEmptyView() {
		emptyView.setVisibility(GONE);
	}

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		this.listener = listener;
	}

	/** Hides the header again; safe to call when nothing is refreshing. */
	public void onRefreshComplete() {
		refreshing = false;
		header.reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && !refreshing) {
				startDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// Kept so the rest of the gesture arrives here when no child took the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (refreshing) {
				return true;
			}
			if (!dragging) {
				startDrag(ev);
			}
			if (dragging) {
				float dist = Math.max(0, ev.getY() - downY);
				if (dist > threshold) {
					header.releaseToRefresh((int) (dist / 2));
				} else {
					header.pull((int) (dist / 2));
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging && !refreshing) {
				dragging = false;
				if (ev.getY() - downY > threshold) {
					// Set before the call: a listener may finish synchronously and call
					// onRefreshComplete() from inside loadCurrent().
					refreshing = true;
					header.refreshing(refreshingHeight);
					if (listener != null) {
						listener.loadCurrent();
					} else {
						onRefreshComplete();
					}
				} else {
					header.reset();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging && !refreshing) {
				header.reset();
			}
			dragging = false;
			return true;
		}
		return true;
	}

	/** Starts a drag on a clearly vertical downward move while the list is at its top. */
	private void startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (dy > touchSlop && dy > Math.abs(dx) && isAtTop()) {
			dragging = true;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private boolean isAtTop() {
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}
}
