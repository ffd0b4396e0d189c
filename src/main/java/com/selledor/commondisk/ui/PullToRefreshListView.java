/*
 * Puts a ListView and an empty-state text in one frame under the pull header. There is no footer,
 * so only pulling down works. Callers switch the empty text with showEmptyView and hideEmptyView.
 * A pull calls the listener's loadCurrent; this class never calls onLoadMore.
 */
package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView under a pull header, with an "暂无文件" text over the list when it is empty. Pulling
 * down at the top calls loadCurrent().
 */
public class PullToRefreshListView extends PullToRefreshBase {
	private ListView listView;
	private TextView emptyView;
	private PullToRefreshListener listener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		FrameLayout content = new FrameLayout(context);
		listView = new ListView(context);
		content.addView(listView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView = new TextView(context);
		emptyView.setText("暂无文件");
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(GONE);
		// Added after the list, so it draws over the list inside the frame.
		content.addView(emptyView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Weight 1 with height 0 gives the frame all the height left below the header.
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	@Override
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

	@Override
	protected void onPulled(boolean fromHeader) {
		// fromHeader is always true here, since this class never sets a footer.
		if (listener != null) {
			listener.loadCurrent();
		} else {
			// With no listener the header resets at once, so later pulls still work.
			onRefreshComplete();
		}
	}
}
