/*
 * A single callback with no arguments; the receiver asks the grid which end was pulled.
 */
package com.selledor.commondisk.ui.refresh;

/**
 * Called by PullToRefreshGridView when a pull on the header or the footer was released past its
 * threshold. PullToRefreshGridView.isFromHeader() tells which one it was.
 */
public interface OnRefreshListener {
	void onRefresh();
}
