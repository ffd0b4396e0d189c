package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.selledor.commondisk.ui.refresh.LoadingLayout;
import com.selledor.commondisk.ui.refresh.OnRefreshListener;

/**
 * A 3-column GridView between a header and a footer. Dragging down at the top of the grid (or up
 * at its bottom) further than 60dp and letting go shows the header's (footer's) refreshing label
 * and calls onRefresh; hasMoreData() is then true for the header and false for the footer.
 */
public class PullToRefreshGridView extends LinearLayout {
	private static final int DRAG_NONE = 0;
	private static final int DRAG_DOWN = 1;
	private static final int DRAG_UP = 2;

	private LoadingLayout header;
	private LoadingLayout footer;
	private GridView gridView;
	private OnRefreshListener listener;

	private int touchSlop;
	private float threshold;
	private int refreshingHeight;
	private float downX;
	private float downY;
	private int dragMode = DRAG_NONE;
	private boolean refreshing = false;
	private boolean headerRefresh = true;

	public PullToRefreshGridView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = 60 * density;
		refreshingHeight = (int) (50 * density);

		header = new LoadingLayout(context);
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		gridView = new GridView(context);
		gridView.setNumColumns(3);
		addView(gridView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		footer = new LoadingLayout(context);
		footer.setLabels("释放加载", "上拉加载更多", "正在加载...");
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	public GridView getRefreshableView() {
		return gridView;
	}

	public LoadingLayout getHeaderLayout() {
		return header;
	}

	public LoadingLayout getFooterLayout() {
		return footer;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * True when the last refresh came from the header (pull down), false when from the footer.
	 */
	public boolean hasMoreData() {
		return headerRefresh;
	}

	/** Hides the header and footer again; safe to call when nothing is refreshing. */
	public void onRefreshComplete() {
		refreshing = false;
		header.reset();
		footer.reset();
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
			if (refreshing) {
				return true;
			}
			if (dragMode == DRAG_NONE) {
				startDrag(ev);
			}
			if (dragMode != DRAG_NONE) {
				float dist = distance(ev);
				LoadingLayout target = dragMode == DRAG_DOWN ? header : footer;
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
				float dist = distance(ev);
				boolean fromHeader = dragMode == DRAG_DOWN;
				dragMode = DRAG_NONE;
				if (dist > threshold) {
					refreshing = true;
					headerRefresh = fromHeader;
					(fromHeader ? header : footer).refreshing(refreshingHeight);
					if (listener != null) {
						listener.onRefresh();
					} else {
						onRefreshComplete();
					}
				} else {
					header.reset();
					footer.reset();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragMode != DRAG_NONE && !refreshing) {
				header.reset();
				footer.reset();
			}
			dragMode = DRAG_NONE;
			return true;
		}
		return true;
	}

	/** Finger distance in the drag direction, never negative. */
	private float distance(MotionEvent ev) {
		float dy = ev.getY() - downY;
		return Math.max(0, dragMode == DRAG_DOWN ? dy : -dy);
	}

	/** Starts a drag on a clearly vertical move at the matching end of the grid. */
	private void startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && isAtTop()) {
			dragMode = DRAG_DOWN;
		} else if (dy < 0 && isAtBottom()) {
			dragMode = DRAG_UP;
		}
		if (dragMode != DRAG_NONE) {
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private boolean isAtTop() {
		if (gridView.getChildCount() == 0) {
			return true;
		}
		return gridView.getFirstVisiblePosition() == 0
				&& gridView.getChildAt(0).getTop() >= gridView.getPaddingTop();
	}

	private boolean isAtBottom() {
		int count = gridView.getChildCount();
		if (count == 0) {
			return true;
		}
		View last = gridView.getChildAt(count - 1);
		return gridView.getLastVisiblePosition() == gridView.getCount() - 1
				&& last.getBottom() <= gridView.getHeight() - gridView.getPaddingBottom();
	}
}
