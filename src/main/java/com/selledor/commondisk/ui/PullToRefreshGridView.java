/*
 * A three-column grid fills the space between the header and the footer, and one OnRefreshListener
 * serves both ends. onPulled records which end was pulled before calling onRefresh, so the
 * listener can read isFromHeader to choose between a reload and loading more. The header and
 * footer layouts are exposed so callers can reach them.
 */
package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selledor.commondisk.ui.refresh.LoadingLayout;
import com.selledor.commondisk.ui.refresh.OnRefreshListener;

/**
 * A 3-column GridView between a header and a footer. Pulling down at the top or up at the bottom
 * calls onRefresh; isFromHeader() is then true for the header and false for the footer.
 */
public class PullToRefreshGridView extends PullToRefreshBase {
	private GridView gridView;
	private OnRefreshListener listener;
	/**
	 * Starts true, so isFromHeader reports the header before any pull.
	 */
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
		gridView = new GridView(context);
		gridView.setNumColumns(3);
		// Height 0 with weight 1 gives the grid all the height the header and footer do not use.
		addView(gridView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		footer = new LoadingLayout(context);
		footer.setLabels("释放加载", "上拉加载更多", "正在加载...");
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	@Override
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
	public boolean isFromHeader() {
		return headerRefresh;
	}

	@Override
	protected void onPulled(boolean fromHeader) {
		// Stored before onRefresh so the listener can read it from inside that call.
		headerRefresh = fromHeader;
		if (listener != null) {
			listener.onRefresh();
		} else {
			// Without a listener the refresh ends at once; otherwise refreshing would stay set and
			// block every later pull.
			onRefreshComplete();
		}
	}
}
