/*
 * Finishes a pull gesture on the home grid: closes the refresh indicator, then opens search for a
 * header pull and the disk list otherwise.
 */
package com.selledor.commondisk;

import android.os.Handler;
import android.os.Message;

class HomeHandler extends Handler {
	final HomeFragment owner;
	HomeHandler(HomeFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.refreshView.onRefreshComplete();
		if (owner.fromHeader) {
			owner.startFragment(SearchFragment.class, null);
		} else {
			owner.startFragment(DiskListFragment.class, null);
		}
	}
}
