/*
 * One-method callback telling a page it may now close.
 */
package com.selledor.commondisk.ui;

/**
 * Told by ScrollRelativeLayout when a swipe to the right was long enough to close the page.
 */
public interface ScrollCanFinishCallback {
	void onScrollCanFinish();
}
