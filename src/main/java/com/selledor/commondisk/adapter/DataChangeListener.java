/*
 * Callback that DiskListAdapter invokes after each notifyDataSetChanged call on it.
 */
package com.selledor.commondisk.adapter;

public interface DataChangeListener{
	public void onDataChanged();
}
