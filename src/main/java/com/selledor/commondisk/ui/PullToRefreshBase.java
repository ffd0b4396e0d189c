/*
 * Detects a vertical pull at either end of the list a subclass supplies, and drives the
 * LoadingLayout labels from it. onInterceptTouchEvent takes the gesture from the list once
 * startDrag sees a clear vertical move at the matching end. onTouchEvent then sizes the header or
 * footer at half the finger distance. On release it either enters the refreshing state and calls
 * onPulled, or resets. refreshing blocks new drags until onRefreshComplete is called. Subclasses
 * add the list, may set footer, and implement onPulled.
 */
package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.selledor.commondisk.ui.refresh.LoadingLayout;

/**
 * The pull gesture of PullToRefreshListView and PullToRefreshGridView: a list under a header (and
 * over a footer, when the subclass adds one). Dragging down at the top of the list (or up at its
 * bottom) further than 60dp and letting go shows the header's (footer's) refreshing label and
 * calls onPulled until onRefreshComplete().
 */
public abstract class PullToRefreshBase extends LinearLayout {
	/**
	 * Which end a drag pulls: none yet, the header from the top, or the footer from the bottom.
	 */
	private static final int DRAG_NONE = 0;
	private static final int DRAG_DOWN = 1;
	private static final int DRAG_UP = 2;

	protected LoadingLayout header;
	/** Null when the list is not pulled up. */
	protected LoadingLayout footer;

	/**
	 * System distance a finger must move before it counts as a drag rather than a tap.
	 */
	private int touchSlop;
	/**
	 * 60dp in pixels; at density 2 a pull must pass 120 px to trigger a refresh.
	 */
	private float threshold;
	/**
	 * Height the header or footer keeps while refreshing: 50dp in pixels.
	 */
	private int refreshingHeight;
	private float downX;
	private float downY;
	/**
	 * Set only by startDrag; reset on every down, up and cancel.
	 */
	private int dragMode = DRAG_NONE;
	/**
	 * True from a release past threshold until onRefreshComplete.
	 */
	private boolean refreshing = false;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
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
		// Added first with height 0, so it sits above the list and starts hidden.
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	public abstract AbsListView getRefreshableView();

	/** A pull was let go past the threshold, at the header or at the footer. */
	protected abstract void onPulled(boolean fromHeader);

	/** Hides the header and footer again; safe to call when nothing is refreshing. */
	public void onRefreshComplete() {
		refreshing = false;
		resetLabels();
	}

	private void resetLabels() {
		header.reset();
		if (footer != null) {
			footer.reset();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragMode = DRAG_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// No new drag while a refresh is shown.
			if (dragMode == DRAG_NONE && !refreshing) {
				startDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragMode = DRAG_NONE;
			break;
		}
		// Returning true takes the rest of the gesture away from the list and sends it to
		// onTouchEvent.
		return dragMode != DRAG_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragMode = DRAG_NONE;
			// Kept so the rest of the gesture arrives here when no child took the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves are consumed but change nothing.
			if (refreshing) {
				return true;
			}
			if (dragMode == DRAG_NONE) {
				startDrag(ev);
			}
			if (dragMode != DRAG_NONE) {
				float dist = distance(ev);
				LoadingLayout target = dragMode == DRAG_DOWN ? header : footer;
				// The layout follows at half the finger distance. A 150 px drag at density 2 shows
				// a 75 px header and, being past 120 px, the release label.
				int height = (int) (dist / 2);
				if (dist > threshold) {
					target.releaseToRefresh(height);
				} else {
					target.pull(height);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragMode != DRAG_NONE && !refreshing) {
				// Distance and direction are read before dragMode is cleared, because both depend
				// on it.
				float dist = distance(ev);
				boolean fromHeader = dragMode == DRAG_DOWN;
				dragMode = DRAG_NONE;
				if (dist > threshold) {
					// Set before the call: a listener may finish synchronously and call
					// onRefreshComplete() from inside it.
					refreshing = true;
					(fromHeader ? header : footer).refreshing(refreshingHeight);
					onPulled(fromHeader);
				} else {
					// A short pull springs back with both labels reset.
					resetLabels();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragMode != DRAG_NONE && !refreshing) {
				resetLabels();
			}
			dragMode = DRAG_NONE;
			return true;
		}
		return true;
	}

	/** Finger distance in the drag direction, never negative. */
	private float distance(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// Moving back past the start point gives 0, never a negative height.
		return Math.max(0, dragMode == DRAG_DOWN ? dy : -dy);
	}

	/** Starts a drag on a clearly vertical move at the matching end of the list. */
	private void startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// Ignores moves inside the slop and moves more sideways than vertical; dx 30 with dy 20
		// starts no drag.
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && isAtTop()) {
			dragMode = DRAG_DOWN;
		} else if (dy < 0 && footer != null && isAtBottom()) {
			dragMode = DRAG_UP;
		}
		if (dragMode != DRAG_NONE) {
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps parents such as a scrolling container from taking the gesture once the
				// pull has begun.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private boolean isAtTop() {
		AbsListView list = getRefreshableView();
		// An empty list counts as being at the top and at the bottom, so it can be pulled either
		// way.
		if (list.getChildCount() == 0) {
			return true;
		}
		// The first row must be fully shown, with its top at or below the top padding.
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isAtBottom() {
		AbsListView list = getRefreshableView();
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		View last = list.getChildAt(count - 1);
		// The last adapter item must be visible, with its bottom inside the bottom padding.
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
