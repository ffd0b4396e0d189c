/*
 * Callbacks a pull list uses to reload or to load more.
 */
package com.selledor.commondisk.ui;

/**
 * Callbacks of PullToRefreshListView.
 */
public interface PullToRefreshListener {
	/** Pulled down and released: reload the current content. */
	void loadCurrent();

	void onLoadMore();
}
