/*
 * Records which end of the home grid was pulled and asks HomeHandler to react half a second later.
 */
package com.selledor.commondisk;

import com.selledor.commondisk.ui.refresh.OnRefreshListener;

class HomeRefreshListener implements OnRefreshListener {
	final HomeFragment owner;
	HomeRefreshListener(HomeFragment owner) {
		
		this.owner = owner;
	}

	@Override
	public void onRefresh() {
		owner.fromHeader = owner.refreshView.isFromHeader();
		owner.handler.sendEmptyMessageDelayed(0, 500);
	}
}
